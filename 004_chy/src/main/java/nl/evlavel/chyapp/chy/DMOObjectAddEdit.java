/*
 * Shows and saves a questionnaire form for an object, creating the object first when no P_OBJ_ID
 * is given. loadSection checks the role and sets up the object, intake, subject, task and
 * question-type ids. It then runs named queries: the question list, the answers per question, the
 * option lists and the text files. dialogSection loops over those named results to print the form
 * markup. submitSection either deletes the new object on back, or stores the posted answers
 * through a temporary table, evaluates rules, refreshes the object and redirects according to a
 * computed target. The sections share values only through resolved placeholders, several of them
 * kept in flash scope.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.evlavel.cheyenne.engine.components.Textfile;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Overrides the Dialog hooks. loadSection, dialogSection and submitSection each start with the
 * same role check and language lookup before doing any other work.
 */
public class DMOObjectAddEdit extends Dialog {

    /**
     * Column index into every cTranslations row. It is recomputed from cLanguages at the start of
     * each section, before any caption or button label is printed.
     */
    private int iLanguageIdx;

    /**
     * Comma-separated list of allowed roles, read from the "role" annotation. When it is null, the
     * role check is skipped completely and any user may use the dialog.
     */
    private String iAuthRoles;

    /**
     * Shared logger. The sections use it only to log the current role and the required roles
     * during authorization.
     */
    private static Logger log4j = Log4jUtil.createLogger();

    /**
     * Runs before the sections. Passing false to setLegacyMode is the only setup this dialog does;
     * the existing comment says to pass true for legacy mode.
     */
    @Override
    protected void initialize() {
        // change following line to true if legacy mode is to be used
        setLegacyMode(false);
    }

    /**
     * Prepares every result set the form needs. Order matters. P_OBJ_ID must exist before the
     * intake and subject lookups. P_CONTEXT_ID, P_SUBJECT_ID and ROLE_POS must be set before the
     * questions query. The "questions" result must exist before the comment, selection and answer
     * queries that are built by looping over it.
     */
    @Override
    protected void loadSection() {
        // Optionally authorize user for this Dialog. Throws
        // CheyenneAuthorizationException
        iAuthRoles = getAnnotation("role");
        // A role is required only when the annotation is present. Otherwise execution goes
        // straight to the language lookup.
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            // A missing or empty active role is rejected with its own message, before the list
            // match is tried.
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            // Both sides are wrapped in commas so that only whole entries match. Example: required
            // "admin,editor" and role "editor": ",admin,editor," contains ",editor," and the user
            // passes. Role "edit" fails, because ",edit," is not in the list, although "edit" is a
            // substring of "editor".
            if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
        // determine admin language
        iLanguageIdx = getLanguageIdx(cLanguages);

        // Copies the incoming object and model ids into flash scope, so that the later submit
        // request can still resolve P_OBJ_ID and P_MOD_ID.
        Assign lAssign1 = newAssign();
        lAssign1.setScope("flash");
        lAssign1.start();
        lAssign1.assign("P_OBJ_ID", "" + resolve("%P_OBJ_ID%", Dialog.ESCAPING.NONE) + "");
        lAssign1.assign("P_MOD_ID", "" + resolve("%P_MOD_ID%", Dialog.ESCAPING.NONE) + "");
        lAssign1.finish();

        // P_OWNER falls back to the current user id through setDefault. The creation call below
        // and the object refresh in submitSection both bind P_OWNER.
        Assign lAssign2 = newAssign();
        lAssign2.setScope("flash");
        lAssign2.setDefault("" + resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE) + "");
        lAssign2.start();
        lAssign2.assign("P_OWNER", "" + resolve("%P_OWNER%", Dialog.ESCAPING.NONE) + "");
        lAssign2.finish();

        // An empty P_OBJ_ID means a new object: it is created now, before the form is shown. An
        // existing object instead gets its latest intake looked up.
        if (resolve("%P_OBJ_ID%").equals("")) {
            // nieuw object aanmaken
            Sql lSql3 = newSql();
            // Each addParameters call binds the next "?" in text order, so every parameter call
            // must stay just before the placeholder it fills. The first bind is OUT: the procedure
            // writes the new object id into P_OBJ_ID.
            lSql3.start();
            lSql3.append("BEGIN\n");
            lSql3.append("DMO_OBJECTS.objectaddedit (\n");
            lSql3.addParameters("P_OBJ_ID", Sql.InOutType.OUT);
            lSql3.append("?,\n");
            lSql3.addParameters(resolve("%P_MOD_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql3.append("?,\n");
            // P_MOD_ID is bound a second time, here as the name argument. The SQL prefixes it, so
            // model id 42 gives the object the name "new 42" until submitSection rebuilds the name
            // from its attributes.
            lSql3.addParameters(resolve("%P_MOD_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql3.append("'new ' || ?,\n");
            lSql3.addParameters(resolve("%P_OWNER%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql3.append("?,\n");
            lSql3.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql3.append("?,\n");
            // This slot is passed as null here. The refresh in submitSection fills the same slot
            // with the object's DEFAULT_DOCUMENT_ID.
            lSql3.append("null,\n");
            lSql3.addParameters("P_RESULT", Sql.InOutType.OUT);
            lSql3.append("?\n");
            lSql3.append(");\n");
            lSql3.append("END;\n");
            lSql3.finish();

            // Stores the P_OBJ_ID just produced by the procedure back into flash scope. The later
            // steps of this request and the submit then use the new id instead of the empty one.
            Assign lAssign4 = newAssign();
            lAssign4.setScope("flash");
            lAssign4.start();
            lAssign4.assign("P_OBJ_ID", "" + resolve("%P_OBJ_ID%", Dialog.ESCAPING.NONE) + "");
            lAssign4.finish();

        } else {
            // Read the intake_id
            Sql lSql5 = newSql();
            // Finds the latest intake (intake_islast = 1) of the OBJECT-type subject whose EXT_ID
            // is this object, limited to the context of the object's model. The INTAKE_ID it
            // returns becomes P_INTAKE_ID.
            lSql5.start();
            lSql5.append("SELECT\n");
            lSql5.append("i.INTAKE_ID\n");
            lSql5.append("FROM XAM_INTAKE i, DMO_MODEL m, DMO_OBJECT o, XAM_SUBJECT s\n");
            lSql5.append("WHERE i.SUBJECT_ID = s.SUBJECT_ID\n");
            lSql5.append("AND m.ENTITY_ID = o.MODEL_ID\n");
            lSql5.append("AND s.TYPE = 'OBJECT'\n");
            lSql5.addParameters(resolve("%P_OBJ_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql5.append("AND o.ENTITY_ID = ?\n");
            lSql5.append("AND s.EXT_ID = o.ENTITY_ID\n");
            lSql5.append("and i.intake_islast = 1\n");
            lSql5.append("AND i.context_id = m.context_id\n");
            lSql5.finish();

            // assign
            Assign lAssign6 = newAssign();
            // This assign has no flash scope. Because P_INTAKE_ID stays empty for a newly created
            // object, dialogSection offers a submitting back button, and that button deletes the
            // object.
            lAssign6.start();
            lAssign6.assign("P_INTAKE_ID", "" + resolve("%INTAKE_ID%", Dialog.ESCAPING.NONE) + "");
            lAssign6.finish();
        }

        // A relation is created only when both the related object id and P_MM_ID are non-empty. If
        // either is empty, the call is skipped.
        if (!resolve("%P_RELATED_OBJ_ID%").equals("") && !resolve("%P_MM_ID%").equals("")) {

            // koppel link
            Sql lSql7 = newSql();
            lSql7.start();
            lSql7.append("DECLARE\n");
            lSql7.append("p_result number;\n");
            lSql7.append("p_relation_id number;\n");
            lSql7.append("BEGIN\n");
            // All four binds are added before the SQL text. The order still matches the four
            // placeholders: related object, this object, P_MM_ID, then the OUT result. The local
            // p_relation_id is declared without a value and passed as the first argument.
            lSql7.addParameters(resolve("%P_RELATED_OBJ_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql7.addParameters(resolve("%P_OBJ_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql7.addParameters(resolve("%P_MM_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql7.addParameters("P_RES", Sql.InOutType.OUT);
            lSql7.append("dmo_objects.objectrelationaddedit(p_relation_id, ?,?, ?, ?);\n");
            lSql7.append("END;\n");
            lSql7.finish();

        }

        // Lees de modelgegevens voor de vragenlijst

        Sql lSql8 = newSql();
        // Reads the model name and context for the model id on behalf of the current user.
        // CONTEXT_ID feeds the questions query and the intake creation in submitSection.
        lSql8.start();
        lSql8.append("/*Haal vragenlijst gegevens*/\n");
        lSql8.append("SELECT\n");
        lSql8.append("MODEL_NAME,CONTEXT_ID\n");
        lSql8.addParameters(resolve("%P_MOD_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql8.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql8.append("FROM TABLE(DMO_MODELS.MODELBYID(?, ?))\n");
        lSql8.finish();

        // Assign
        Assign lAssign9 = newAssign();
        // P_CONTEXT_ID goes into flash scope because submitSection binds it in INTAKEADDEDIT.
        lAssign9.setScope("flash");
        lAssign9.start();
        lAssign9.assign("P_CONTEXT_ID", "" + resolve("%CONTEXT_ID%", Dialog.ESCAPING.NONE) + "");
        lAssign9.finish();

        // Get the subjectid
        Sql lSql10 = newSql();
        // Looks up the OBJECT subject linked to this object. It becomes the default P_SUBJECT_ID,
        // which the task data below can still replace.
        lSql10.start();
        lSql10.append("SELECT\n");
        lSql10.append("SUBJECT_ID\n");
        lSql10.append("FROM XAM_SUBJECT\n");
        lSql10.append("WHERE TYPE= 'OBJECT'\n");
        lSql10.addParameters(resolve("%P_OBJ_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql10.append("AND EXT_ID = ?\n");
        lSql10.finish();

        // Assign
        Assign lAssign11 = newAssign();
        lAssign11.setScope("flash");
        lAssign11.start();
        lAssign11.assign("P_SUBJECT_ID", "" + resolve("%SUBJECT_ID%", Dialog.ESCAPING.NONE) + "");
        lAssign11.finish();

        // Both lock flags fall back to "true" through setDefault. LOCK_USERMANAGEMENT takes its
        // value from EXTERNAL_USERMANAGEMENT, not from a placeholder of its own name.
        Assign lAssign12 = newAssign();
        lAssign12.setDefault("true");
        lAssign12.start();
        lAssign12.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE) + "");
        lAssign12.assign("LOCK_USERMANAGEMENT", "" + resolve("%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE) + "");
        lAssign12.finish();

        // These twelve one-row queries share the id questiontypes_l. Each aliases QUESTIONTYPE_ID
        // to one name, such as QT_TEXT or QT_COMMENT, and the later queries and type comparisons
        // resolve those names. The aliases must match the placeholder names used further down.
        Sql lSql13 = newSql();
        lSql13.setId("questiontypes_l");
        lSql13.start();
        lSql13.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
        lSql13.finish();

        Sql lSql14 = newSql();
        lSql14.setId("questiontypes_l");
        lSql14.start();
        lSql14.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
        lSql14.finish();

        Sql lSql15 = newSql();
        lSql15.setId("questiontypes_l");
        lSql15.start();
        lSql15.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
        lSql15.finish();

        Sql lSql16 = newSql();
        lSql16.setId("questiontypes_l");
        lSql16.start();
        lSql16.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
        lSql16.finish();

        Sql lSql17 = newSql();
        lSql17.setId("questiontypes_l");
        lSql17.start();
        lSql17.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
        lSql17.finish();

        Sql lSql18 = newSql();
        lSql18.setId("questiontypes_l");
        lSql18.start();
        lSql18.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
        lSql18.finish();

        Sql lSql19 = newSql();
        lSql19.setId("questiontypes_l");
        lSql19.start();
        lSql19.append("SELECT QUESTIONTYPE_ID  \"QT_ASSESSMENT\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'assessment'\n");
        lSql19.finish();

        Sql lSql20 = newSql();
        lSql20.setId("questiontypes_l");
        lSql20.start();
        lSql20.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
        lSql20.finish();

        Sql lSql21 = newSql();
        lSql21.setId("questiontypes_l");
        lSql21.start();
        lSql21.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
        lSql21.finish();

        Sql lSql22 = newSql();
        lSql22.setId("questiontypes_l");
        lSql22.start();
        lSql22.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
        lSql22.finish();

        Sql lSql23 = newSql();
        lSql23.setId("questiontypes_l");
        lSql23.start();
        lSql23.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
        lSql23.finish();

        Sql lSql24 = newSql();
        lSql24.setId("questiontypes_l");
        lSql24.start();
        lSql24.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
        lSql24.finish();

        // get current userid
        Sql lSql26 = newSql();
        // Maps the logged-in user name to that user's subject. CURR_SUBJECT_ID_S is the viewer in
        // the role and question queries, and it is the fallback subject.
        lSql26.setId("stmt_10");
        lSql26.start();
        lSql26.append("/*Haal huidige gebruiker*/\n");
        lSql26.append("SELECT\n");
        lSql26.append("SUBJECT_ID CURR_SUBJECT_ID_S\n");
        lSql26.append("FROM XAM_SUBJECT_USER\n");
        lSql26.addParameters(resolve("%cusername%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql26.append("WHERE SUBJECT_DESCRIPTION = ?\n");
        lSql26.finish();

        // Assign
        Assign lAssign27 = newAssign();
        lAssign27.setScope("flash");
        lAssign27.start();
        lAssign27.assign("CURR_SUBJECT_ID_S", "" + resolve("%CURR_SUBJECT_ID_S%", Dialog.ESCAPING.NONE) + "");
        lAssign27.finish();

        // NEXTURL is passed on unchanged. dialogSection writes it into the hidden NEXTURL_F field,
        // and the submit uses that field to redirect.
        Assign lAssign28 = newAssign();
        lAssign28.start();
        lAssign28.assign("NEXTURL", "" + resolve("%NEXTURL%", Dialog.ESCAPING.NONE) + "");
        lAssign28.finish();

        // Stap 1
        // Haal task gegevens op
        Sql lSql29 = newSql();
        // Reads the task for P_TASK_ID. The aliases give the task's subject, label source intake
        // and answer, and owner, all later used by the questions query and the subject choice.
        lSql29.setId("stmt_14");
        lSql29.start();
        lSql29.append("/*Haal task gegevens*/\n");
        lSql29.append("SELECT\n");
        lSql29.append("TASK_ID \"TASK_ID_S\",\n");
        lSql29.append("SEQUENCE_ID \"SEQUENCE_ID_S\",\n");
        lSql29.append("SUBJECT_ID \"P_SUBJECT_ID_S\",\n");
        lSql29.append("LABEL \"LABEL_S\",\n");
        lSql29.append("INTAKE_ID \"SRC_INTAKE_ID\",\n");
        lSql29.append("INTAKE_ANSWER_ID \"SRC_INTAKE_ANSWER_ID\",\n");
        lSql29.append("OWNER_ID \"OWNER_ID_S\"\n");
        lSql29.append("FROM XAM_TASK\n");
        lSql29.addParameters(resolve("%P_TASK_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql29.append("WHERE TASK_ID = ?\n");
        lSql29.finish();

        // TASK_ID and SEQUENCE_ID go into flash scope because submitSection uses them for rule
        // evaluation and for deleting the task.
        Assign lAssignTask = newAssign();
        lAssignTask.setScope("flash");
        lAssignTask.start();
        lAssignTask.assign("TASK_ID", "" + resolve("%TASK_ID_S%", Dialog.ESCAPING.NONE) + "");
        lAssignTask.assign("SEQUENCE_ID", "" + resolve("%SEQUENCE_ID_S%", Dialog.ESCAPING.NONE) + "");
        lAssignTask.finish();

        // Als P_SUBJECT_ID_S is ingevuld dan gaan we deze vragenlijst vullen o.b.v.
        // het subject van de taak
        if (!resolve("%P_SUBJECT_ID_S%").equals("")) {
            // With a task subject present, P_SUBJECT_ID is taken from the task. CURR_SUBJECT_ID_S
            // is the default in case that value resolves empty.
            Assign lAssign30 = newAssign();
            lAssign30.setDefault("" + resolve("%CURR_SUBJECT_ID_S%", Dialog.ESCAPING.NONE) + "");
            lAssign30.start();
            lAssign30.assign("P_SUBJECT_ID", "" + resolve("%P_SUBJECT_ID_S%", Dialog.ESCAPING.NONE) + "");
            lAssign30.finish();
        } else {
            // Without a task subject, P_SUBJECT_ID keeps its own value (the object subject set
            // above). It falls back to the current user's subject only if that value is empty.
            Assign lAssign31 = newAssign();
            lAssign31.setDefault("" + resolve("%CURR_SUBJECT_ID_S%", Dialog.ESCAPING.NONE) + "");
            lAssign31.start();
            lAssign31.assign("P_SUBJECT_ID", "" + resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE) + "");
            lAssign31.finish();
        }

        // bepaal de positie van de huidige gebruiker t.o.v. het subject via het role id
        Sql lSql32 = newSql();
        // Looks up the position of the role that the viewer has toward P_SUBJECT_ID. ROLE_POS
        // selects one bit in the question rights masks.
        lSql32.setId("roleposition");
        lSql32.start();
        lSql32.append("SELECT\n");
        lSql32.append("P.POSITION \"ROLE_POS\"\n");
        lSql32.append("FROM XAM_ROLE_POSITION P\n");
        lSql32.addParameters(resolve("%CURR_SUBJECT_ID_S%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql32.addParameters(resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql32.append("WHERE P.ROLE_ID = XAM_GET_ROLE_ID(?,?)\n");
        lSql32.finish();

        // zonder gevonden positie wordt 0 gebruikt
        Assign lAssign33 = newAssign();
        lAssign33.setDefault("0");
        lAssign33.start();
        lAssign33.assign("ROLE_POS", "" + resolve("%ROLE_POS%", Dialog.ESCAPING.NONE) + "");
        lAssign33.finish();

        // Builds one row per question in the context. The row holds the type, set, label text,
        // help, display type, validation format, sizes, read-only flag, default value and label
        // span. dialogSection prints each row as one form item. Binds are listed in the order the
        // placeholders appear in the SQL text.
        Sql lSql34 = newSql();
        lSql34.setId("questions");
        lSql34.start();
        lSql34.append("select\n");
        lSql34.append("/*First part get from information*/\n");
        lSql34.append("mq.QUESTION_ID,\n");
        lSql34.append("mq.QUESTIONTYPE_ID,\n");
        lSql34.append("mq.MULTIPLE QUESTION_MULTIPLE,\n");
        lSql34.append("mq.SET_ID,\n");
        lSql34.append("CASE\n");
        // Label text, in priority order: dynamic-label questions get XAM_GETDYNAMICLABEL for the
        // subject and task. Otherwise a task parameter label is evaluated through
        // get_answer_by_grid after its {SUBJECT_ID} token is replaced. Otherwise the stored
        // question text is used.
        lSql34.addParameters(resolve("%QT_DYNAMICLABEL%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql34.append("WHEN mq.QUESTIONTYPE_ID = ? then\n");
        lSql34.addParameters(resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql34.addParameters(resolve("%P_TASK_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql34.append("XAM_GETDYNAMICLABEL(mq.QUESTION_TEXT, ?, ?)\n");
        lSql34.append("WHEN T.LABEL IS NOT NULL then\n");
        lSql34.addParameters(resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql34.addParameters(resolve("%SRC_INTAKE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql34.addParameters(resolve("%SRC_INTAKE_ANSWER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql34.append("XAM_GRID.get_answer_by_grid(replace(T.LABEL,'{SUBJECT_ID}',?),?, ?, ',', 'dd-mm-yyyy')\n");
        lSql34.append("else\n");
        lSql34.append("mq.QUESTION_TEXT END \"QUESTION_TEXT\",\n");
        lSql34.append("/*Second general display*/\n");
        lSql34.addParameters(resolve("%ROLE_POS%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        // The viewer's role position selects bit 2^(ROLE_POS-1) of RIGHTS_VIEW. Example: ROLE_POS
        // 3 gives mask 4. RIGHTS_VIEW 5 (binary 101) keeps the help text and display type.
        // RIGHTS_VIEW 2 (binary 010) gives empty help and display "hidden".
        lSql34.append("decode(bitand(mq.RIGHTS_VIEW,power(2,? -1)),0, '', mq.QUESTION_HELP) \"QUESTION_HELP\",\n");
        lSql34.addParameters(resolve("%ROLE_POS%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql34.append("decode(bitand(mq.RIGHTS_VIEW,power(2,? -1)), 0,'hidden', d.DISPLAYTYPE_CODE) \"QUESTION_DISPLAY\",\n");
        lSql34.append("d.DISPLAYTYPE_MULTISELECT \"QUESTION_MULTISELECT\",\n");
        lSql34.append("d.DISPLAYTYPE_MAXLENGTH \"QUESTION_MAXLENGTH\",\n");
        lSql34.append("case\n");
        // Makes the validation format agree with MANDATORY by adding or removing the "|bok"
        // suffix. A mandatory "number|bok" becomes "number", and an optional "number" becomes
        // "number|bok". A mandatory question without a format gets a default from its display
        // code; for example a checkbox gets "checkbox|1".
        lSql34.append("when mq.MANDATORY=1 and d.DISPLAYTYPE_FORMAT like '%|bok' then\n");
        lSql34.append("replace(d.DISPLAYTYPE_FORMAT, '|bok')\n");
        lSql34.append("when mq.MANDATORY=1 and d.DISPLAYTYPE_FORMAT is null and d.DISPLAYTYPE_CODE like 'checkbox%' then 'checkbox|1'\n");
        lSql34.append("when mq.MANDATORY=1 and d.DISPLAYTYPE_FORMAT is null and d.DISPLAYTYPE_CODE like 'radio%' then 'radio'\n");
        lSql34.append("when mq.MANDATORY=1 and d.DISPLAYTYPE_FORMAT is null and d.DISPLAYTYPE_CODE = 'date_picker' then 'date|dd/mm/yyyy|-'\n");
        lSql34.append("when mq.MANDATORY=1 and d.DISPLAYTYPE_FORMAT is null and d.DISPLAYTYPE_CODE = 'popup' then 'select'\n");
        lSql34.append("when mq.MANDATORY=1 and d.DISPLAYTYPE_FORMAT is null then 'blank'\n");
        lSql34.append("when mq.MANDATORY=0 and (d.DISPLAYTYPE_FORMAT is not null and d.DISPLAYTYPE_FORMAT not like '%|bok') then\n");
        lSql34.append("d.DISPLAYTYPE_FORMAT || '|bok'\n");
        lSql34.append("when mq.MANDATORY=0 and d.DISPLAYTYPE_FORMAT is null then\n");
        lSql34.append("''\n");
        lSql34.append("else\n");
        lSql34.append("d.DISPLAYTYPE_FORMAT\n");
        lSql34.append("end \"QUESTION_FORMAT\",\n");
        lSql34.append("d.DISPLAYTYPE_ROWS \"QUESTION_ROWS\",\n");
        lSql34.append("d.DISPLAYTYPE_COLS \"QUESTION_COLS\",\n");
        lSql34.append("decode(d.DISPLAYTYPE_LINEBREAK, 1, 'true', 'false')\n");
        lSql34.append("QUESTION_LINEBREAK,\n");
        lSql34.append("CASE\n");
        lSql34.addParameters(resolve("%ROLE_POS%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql34.addParameters(resolve("%ROLE_POS%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        // A question is read-only only when the role's bit is clear in both RIGHTS_CREATE and
        // RIGHTS_EDIT. If either right is set, READONLY is "false".
        lSql34.append("WHEN bitand(mq.RIGHTS_CREATE,power(2,? -1)) = 0 AND bitand(mq.RIGHTS_EDIT,power(2,? -1)) = 0 then\n");
        lSql34.append("'true'\n");
        lSql34.append("else\n");
        lSql34.append("'false'\n");
        lSql34.append("END \"READONLY\",\n");
        lSql34.append("/*Third part additional display*/\n");
        lSql34.append("CASE\n");
        lSql34.addParameters(resolve("%QT_DYNAMICLABEL%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        // Default value: dynamic labels with a task label use the grid answer with its own
        // separator argument. Other task labels use the grid answer joined by commas. Otherwise
        // the stored default goes through GETDEFAULTVALUE.
        lSql34.append("WHEN mq.QUESTIONTYPE_ID = ? AND T.LABEL IS NOT NULL then\n");
        lSql34.addParameters(resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql34.addParameters(resolve("%SRC_INTAKE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql34.addParameters(resolve("%SRC_INTAKE_ANSWER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql34.append("XAM_GRID.get_answer_by_grid(replace(T.LABEL,'{SUBJECT_ID}',?),?, ?, '_LT_br/_GT_','dd-mm-yyyy')\n");
        lSql34.append("WHEN T.LABEL IS NOT NULL THEN\n");
        lSql34.addParameters(resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql34.addParameters(resolve("%SRC_INTAKE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql34.addParameters(resolve("%SRC_INTAKE_ANSWER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql34.append("XAM_GRID.get_answer_by_grid(replace(T.LABEL,'{SUBJECT_ID}',?),?, ?, ',', 'dd-mm-yyyy')\n");
        lSql34.append("ELSE\n");
        // Each "#" in the stored default is turned into "%". For example, "#X#" comes out as
        // "%X%", in the placeholder form the engine resolves.
        lSql34.append("replace(xam_intakes.GETDEFAULTVALUE(mq.DEFAULT_VALUE), '#', '%')\n");
        lSql34.append("END \"DEFAULT_VALUE\",\n");
        lSql34.addParameters(resolve("%QT_COMMENT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        // Comment questions get a label span of 2, and every other type gets 1.
        lSql34.append("decode(mq.QUESTIONTYPE_ID, ?, 2, 1) \"QUESTION_LSPAN\"\n");
        lSql34.append("from\n");
        lSql34.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql34.addParameters(resolve("%P_INTAKE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql34.addParameters(resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql34.addParameters(resolve("%CURR_SUBJECT_ID_S%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        // The question source is a table function of context, intake, subject and viewer. So the
        // question set and its answers depend on all four, which is why P_CONTEXT_ID and
        // P_SUBJECT_ID must be set first.
        lSql34.append("table(xam_intakes.context_questions(?,?,?,?)) mq,\n");
        lSql34.append("xam_displaytype d,\n");
        lSql34.append("XAM_TASK_PARAM T\n");
        // Outer joins to the task parameters, so questions without a parameter for this task still
        // appear, with T.LABEL null. Without a task id, no parameter matches.
        lSql34.append("WHERE T.QUESTION_ID (+)= mq.QUESTION_ID\n");
        lSql34.addParameters(resolve("%P_TASK_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql34.append("AND T.TASK_ID (+)= ?\n");
        lSql34.append("and mq.displaytype_id = d.DISPLAYTYPE_ID\n");
        // Items follow DISPLAY_ORDER, and within that SET_ORDER. Questions without a set order
        // come first.
        lSql34.append("ORDER BY mq.DISPLAY_ORDER, mq.SET_ORDER NULLS FIRST\n");
        lSql34.finish();

        Sql lSql35 = newSql();
        lSql35.setId("comments");
        lSql35.start();
        lSql35.append("SELECT\n");
        lSql35.append("q.QUESTION_ID COMMENT_ID\n");
        lSql35.append("FROM XAM_QUESTION q\n");
        // Starts the filter with the always-false "1=0", so each looped "or" clause can be
        // appended as is. An empty questions result leaves the condition false and returns no
        // rows.
        lSql35.append("WHERE (1=0\n");
        Loop lSqlLoop150Loop = newLoop();
        lSqlLoop150Loop.setOver("questions");
        lSqlLoop150Loop.start();
        while (lSqlLoop150Loop.isTrue()) {
            lSql35.addParameters(resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql35.append("or q.QUESTION_ID = ?\n");
        }
        lSql35.append(")\n");
        // Of the listed questions, only the ones whose type is QT_COMMENT are kept.
        lSql35.addParameters(resolve("%QT_COMMENT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql35.append("AND q.QUESTIONTYPE_ID = ?\n");
        lSql35.finish();

        Loop lLoop37 = newLoop();
        lLoop37.setOver("comments");
        lLoop37.start();
        while (lLoop37.isTrue()) {

            // Loads one text file per comment question, named and identified as comment_<id>.
            // dialogSection prints its CONTENT as the label of that question.
            Textfile lTextfile36 = newTextfile();
            lTextfile36.setId("comment_" + resolve("%COMMENT_ID%", Dialog.ESCAPING.NONE) + "");
            lTextfile36.setFilename("comment_" + resolve("%COMMENT_ID%", Dialog.ESCAPING.NONE) + "");
            lTextfile36.start();
            lTextfile36.finish();
        }
        lLoop37.finish();

        Sql lSql38 = newSql();
        // Collects the single-select and multi-select questions among the shown questions, using
        // the same 1=0 pattern. Each row gets a fixed answer list below.
        lSql38.setId("sel_questions");
        lSql38.start();
        lSql38.append("SELECT\n");
        lSql38.append("q.QUESTION_ID SELECTION_ID\n");
        lSql38.append("FROM XAM_QUESTION q\n");
        lSql38.append("WHERE (1=0\n");
        Loop lSqlLoop152Loop = newLoop();
        lSqlLoop152Loop.setOver("questions");
        lSqlLoop152Loop.start();
        while (lSqlLoop152Loop.isTrue()) {
            lSql38.addParameters(resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql38.append("or q.QUESTION_ID = ?\n");
        }
        lSql38.append(")\n");
        lSql38.addParameters(resolve("%QT_SINGLE_SEL%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql38.addParameters(resolve("%QT_MULTI_SEL%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql38.append("AND q.QUESTIONTYPE_ID IN (?, ?)\n");
        lSql38.finish();

        /* Enkele keuze / multi select vragen */
        Loop lLoop40 = newLoop();
        lLoop40.setOver("sel_questions");
        lLoop40.start();
        while (lLoop40.isTrue()) {

            Sql lSql39 = newSql();
            // The result id is the question id plus "_questionanswers", for example
            // "17_questionanswers". dialogSection rebuilds exactly this name from QUESTION_ID to
            // print the options.
            String lId = "" + resolve("%SELECTION_ID%", Dialog.ESCAPING.NONE) + "_questionanswers";
            lSql39.setId(lId);
            lSql39.start();
            lSql39.append("SELECT\n");
            lSql39.append("QUESTIONANSWER_ID \"ANSWER_ID_S\",\n");
            lSql39.append("QUESTIONANSWER_VALUE \"ANSWER_VALUE_S\",\n");
            lSql39.append("CASE WHEN\n");
            lSql39.append("QUESTIONANSWER_HASMANUALINPUT = 1 then 'true' else 'false'\n");
            lSql39.append("END \"ANSWER_HASMANUALINPUT_S\"\n");
            lSql39.append("FROM XAM_QUESTIONANSWER\n");
            lSql39.addParameters(resolve("%SELECTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql39.append("WHERE QUESTION_ID = ?\n");
            lSql39.append("ORDER BY QUESTION_ID,QUESTIONANSWER_ORDER, QUESTIONANSWER_ID, QUESTIONANSWER_VALUE\n");
            lSql39.finish();

        }
        lLoop40.finish();

        Sql lSql41 = newSql();
        // Collects the questions of type QT_SINGLE_SEL_Q, whose options come from a query and not
        // from a stored answer list.
        lSql41.setId("sel_queries");
        lSql41.start();
        lSql41.append("SELECT\n");
        lSql41.append("q.QUESTION_ID SELECTION_ID\n");
        lSql41.append("FROM XAM_QUESTION q\n");
        lSql41.append("WHERE (1=0\n");
        Loop lSqlLoop155Loop = newLoop();
        lSqlLoop155Loop.setOver("questions");
        lSqlLoop155Loop.start();
        while (lSqlLoop155Loop.isTrue()) {
            lSql41.addParameters(resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql41.append("or q.QUESTION_ID = ?\n");
        }
        lSql41.append(")\n");
        lSql41.addParameters(resolve("%QT_SINGLE_SEL_Q%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql41.append("AND q.QUESTIONTYPE_ID IN (?)\n");
        lSql41.finish();

        /* Keuzevragen met waarden uit een query */
        Loop lLoop43 = newLoop();
        lLoop43.setOver("sel_queries");
        lLoop43.start();
        while (lLoop43.isTrue()) {

            Sql lSql42 = newSql();
            String lId = "" + resolve("%SELECTION_ID%", Dialog.ESCAPING.NONE) + "_queryanswers";
            lSql42.setId(lId);
            lSql42.start();
            lSql42.append("SELECT\n");
            // The option value joins id and text with "^^", for example "12^^Amsterdam". On save,
            // list_element splits the posted value back: element 1 becomes the answer and element
            // 2 the else-text.
            lSql42.append("RES_ID ||'^^'||RES_VALUE \"ANSWER_ID_S\",\n");
            lSql42.append("RES_VALUE \"ANSWER_VALUE_S\",\n");
            lSql42.append("'false' \"ANSWER_HASMANUALINPUT_S\" FROM\n");
            lSql42.addParameters(resolve("%SELECTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql42.addParameters(resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql42.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql42.append("table(xam_queries.getvalues(?,?,?))\n");
            lSql42.finish();
        }
        lLoop43.finish();

        /* Antwoorden per vraag */
        Loop lLoop49 = newLoop();
        lLoop49.setOver("questions");
        lLoop49.start();
        while (lLoop49.isTrue()) {

            // Non-repeating questions read their last answers through XAM_GRID.GET_ANSWERS for the
            // subject. Repeating questions read the rows of this intake directly. Both produce the
            // same column names under the id <question>_answers.
            if (!resolve("%QUESTION_MULTIPLE%").equals("1")) {
                Sql lSql44 = newSql();
                lSql44.setId("" + resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE) + "_answers");
                lSql44.start();
                lSql44.append("SELECT\n");
                lSql44.append("INTAKE_ANSWER_ID\t\t\"INTAKE_ANSWER_ID_S\",\n");
                lSql44.append("CASE\n");
                lSql44.addParameters(resolve("%QT_SINGLE_SEL_Q%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                // CONTENT_S gives one value to compare against the options. Query-based selections
                // produce "number^^text", stored choices their answer id, numbers and dates their
                // text form (dates as DD-MM-YYYY), and anything else the plain text.
                lSql44.append("WHEN QUESTIONTYPE_ID = ? THEN ANSWER_NUMBER ||'^^'|| ANSWER_TEXT\n");
                lSql44.append("WHEN QUESTIONANSWER_ID IS NOT NULL THEN TO_CHAR(QUESTIONANSWER_ID)\n");
                lSql44.append("WHEN ANSWER_NUMBER IS NOT NULL THEN TO_CHAR(ANSWER_NUMBER)\n");
                lSql44.append("WHEN ANSWER_DATE IS NOT NULL THEN TO_CHAR(ANSWER_DATE, 'DD-MM-YYYY')\n");
                lSql44.append("ELSE ANSWER_TEXT\n");
                lSql44.append("END\t\t\t\t\t\t\"CONTENT_S\",\n");
                lSql44.append("ANSWER_TEXT\t\t\t\t\"TEXT_S\",\n");
                lSql44.append("NVL(SET_SEQUENCE,1) \t\t\t\"CONTENT_SEQ_S\",\n");
                lSql44.append("CASE\n");
                lSql44.addParameters(resolve("%QT_TEXT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql44.addParameters(resolve("%QT_ASSESSMENT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                // Text and assessment answers name their stored file, "<answer
                // id>_xam_intake_answer". For assessments only, DIFFCONTENT_S names the "_clean"
                // variant.
                lSql44.append("WHEN ia.QUESTIONTYPE_ID = ? OR ia.QUESTIONTYPE_ID = ? THEN TO_CHAR(ia.INTAKE_ANSWER_ID || '_xam_intake_answer')\n");
                lSql44.append("END \t\t\t\t\t\"FILECONTENT_S\",\n");
                lSql44.append("CASE\n");
                lSql44.addParameters(resolve("%QT_ASSESSMENT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql44.append("WHEN ia.QUESTIONTYPE_ID = ? THEN TO_CHAR(ia.INTAKE_ANSWER_ID || '_xam_intake_answer_clean')\n");
                lSql44.append("END \t\t\t\t\t\"DIFFCONTENT_S\"\n");
                lSql44.addParameters(resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql44.addParameters(resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql44.append("FROM table(XAM_GRID.GET_ANSWERS(?,?,'last')) ia\n");
                lSql44.finish();

            } else {
                Sql lSql45 = newSql();
                lSql45.setId("" + resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE) + "_answers");
                lSql45.start();
                lSql45.append("SELECT\n");
                lSql45.append("INTAKE_ANSWER_ID\t\t\"INTAKE_ANSWER_ID_S\",\n");
                lSql45.append("CASE\n");
                lSql45.addParameters(resolve("%QT_SINGLE_SEL_Q%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql45.append("WHEN QUESTIONTYPE_ID = ? THEN ANSWER_NUMBER ||'^^'|| ANSWER_TEXT\n");
                lSql45.append("WHEN QUESTIONANSWER_ID IS NOT NULL THEN TO_CHAR(QUESTIONANSWER_ID)\n");
                lSql45.append("WHEN ANSWER_NUMBER IS NOT NULL THEN TO_CHAR(ANSWER_NUMBER)\n");
                lSql45.append("WHEN ANSWER_DATE IS NOT NULL THEN TO_CHAR(ANSWER_DATE, 'DD-MM-YYYY')\n");
                lSql45.append("ELSE ANSWER_TEXT\n");
                lSql45.append("END\t\t\t\t\t\t\"CONTENT_S\",\n");
                lSql45.append("ANSWER_TEXT\t\t\t\t\"TEXT_S\",\n");
                lSql45.append("NVL(SET_SEQUENCE,1) \t\t\t\"CONTENT_SEQ_S\",\n");
                lSql45.append("CASE\n");
                lSql45.addParameters(resolve("%QT_TEXT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql45.addParameters(resolve("%QT_ASSESSMENT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql45.append("WHEN ia.QUESTIONTYPE_ID = ? OR ia.QUESTIONTYPE_ID = ? THEN TO_CHAR(ia.INTAKE_ANSWER_ID || '_xam_intake_answer')\n");
                lSql45.append("END \t\t\t\t\t\"FILECONTENT_S\",\n");
                lSql45.append("CASE\n");
                lSql45.addParameters(resolve("%QT_ASSESSMENT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql45.append("WHEN ia.QUESTIONTYPE_ID = ? THEN TO_CHAR(ia.INTAKE_ANSWER_ID || '_xam_intake_answer_clean')\n");
                lSql45.append("END \t\t\t\t\t\"DIFFCONTENT_S\"\n");
                // For repeating questions, answers are limited to the intake in P_INTAKE_ID and to
                // this question. Every set row is returned, with its SET_SEQUENCE defaulting to 1.
                lSql45.append("FROM XAM_INTAKE_ANSWER ia\n");
                lSql45.addParameters(resolve("%P_INTAKE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql45.append("WHERE ia.INTAKE_ID = ?\n");
                lSql45.addParameters(resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql45.append("AND ia.QUESTION_ID = ?\n");
                lSql45.finish();

            }

            // The "files" id is reused for every question, so each pass replaces the previous
            // list. It holds the answer ids of this question whose type is QT_TEXT or
            // QT_ASSESSMENT.
            Sql lSql46 = newSql();
            lSql46.setId("files");
            lSql46.start();
            lSql46.append("SELECT\n");
            lSql46.append("INTAKE_ANSWER_ID\n");
            lSql46.addParameters(resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql46.addParameters(resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql46.append("FROM TABLE(XAM_GRID.GET_ANSWERS(?, ?, 'last'))\n");
            lSql46.addParameters(resolve("%QT_TEXT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql46.addParameters(resolve("%QT_ASSESSMENT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql46.append("WHERE  (QUESTIONTYPE_ID = ? OR QUESTIONTYPE_ID = ?)\n");
            lSql46.finish();

            Loop lLoop48 = newLoop();
            lLoop48.setOver("files");
            lLoop48.start();
            while (lLoop48.isTrue()) {

                Textfile lTextfile47 = newTextfile();
                // Loads the answer text under the id "<answer id>_content". dialogSection looks up
                // that exact id inside the content of text and assessment answers.
                String lId = "" + resolve("%INTAKE_ANSWER_ID%", Dialog.ESCAPING.NONE) + "_content";
                lTextfile47.setId(lId);
                lTextfile47.setFilename("" + resolve("%INTAKE_ANSWER_ID%", Dialog.ESCAPING.NONE) + "_xam_intake_answer");
                lTextfile47.start();
                lTextfile47.finish();
                // QUESTIONTYPE_ID here comes from the current question row, because the files
                // query selects only INTAKE_ANSWER_ID. Only assessment questions also load the
                // "_clean" file as "<answer id>_diffcontent".
                if (resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_ASSESSMENT%"))) {
                    Textfile lTextfileDiff = newTextfile();
                    lTextfileDiff.setId("" + resolve("%INTAKE_ANSWER_ID%", Dialog.ESCAPING.NONE) + "_diffcontent");
                    lTextfileDiff.setFilename("" + resolve("%INTAKE_ANSWER_ID%", Dialog.ESCAPING.NONE) + "_xam_intake_answer_clean");
                    lTextfileDiff.start();
                    lTextfileDiff.finish();
                }
            }
            lLoop48.finish();

        }
        lLoop49.finish();

    }

    /**
     * Prints the form markup from the results of loadSection. Every placeholder and loop name used
     * here must match an id or alias set there.
     */
    @Override
    protected void dialogSection() {
        // optionally authorize user for this Dialog. Throws
        // CheyenneAuthorizationException
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
        // determine admin language
        iLanguageIdx = getLanguageIdx(cLanguages);

        // The caption is row 0 of cTranslations in the current language. With index 1 it prints
        // "Vragenlijst", and with index 2 "Intake".
        print("<diag revision=\"$Revision: 1.15 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" klantlogo=\"");

        print(resolve("%COMM_LOGO%"));
        print("\" id=\"");
        print(resolve("%cddid%"));
        print("\" css=\"");
        // Two-step lookup: the mode value names the style placeholder. For example, cmode "web"
        // resolves %web_CSS%.
        print(resolve("%" + resolve("%cmode%") + "_CSS%"));
        print("\" user=\"");
        print(resolve("%cusername%"));
        print("\" base=\"");
        print(resolve("%DD_PUB_BASE_URL%"));
        print("/\" sub_base=\"");
        print(resolve("%DD_SUB_NAME%"));
        print("\">");

        print("<attrset>");
        // The save button's lock attribute joins LCK_XAM_SAVE and P_READONLY with a comma.
        print("<attr fieldtype=\"submit_button\" id=\"save\" button_label=\"" + cTranslations[1][iLanguageIdx]
                + "\" fspan=\"1\" mode=\"bottom\" lock=\"");
        print(resolve("%LCK_XAM_SAVE%"));
        print(",");
        print(resolve("%P_READONLY%"));
        print("\">");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        // The questionnaire field has id FORM_F, and its orderid is "ordergroup". submitSection
        // loops over FORM_F and reads the posted "_else" and "_ordergroup" companions of each
        // entry.
        print("<attr fieldtype=\"questionnaire\" fspan=\"1\" id=\"FORM_F\" orderid=\"ordergroup\" readonly=\"");
        print(resolve("%P_READONLY%"));
        print("\">");

        // One item is printed per questions row, in the query's display order. The attributes come
        // straight from the aliases of that row.
        Loop lLoop74 = newLoop();
        lLoop74.setOver("questions");
        lLoop74.start();
        while (lLoop74.isTrue()) {

            print("<item helpText=\"");
            print(resolve("%QUESTION_HELP%"));
            print("\" img=\"");
            print(resolve("%QUESTION_IMAGE%"));
            print("\" group_id=\"");
            print(resolve("%SET_ID%"));
            print("\" id=\"");
            print(resolve("%QUESTION_ID%"));
            print("\" fieldtype=\"q_");
            print(resolve("%QUESTION_DISPLAY%"));
            print("\" lalign=\"left\" lvalign=\"top\" lwidth=\"");
            print(resolve("%QUESTION_LWIDTH%"));
            print("\" lspan=\"");
            print(resolve("%QUESTION_LSPAN%"));
            print("\" wrap=\"true\" align=\"left\" validate=\"");
            print(resolve("%QUESTION_FORMAT%"));
            print("\" linebreak=\"");
            print(resolve("%QUESTION_LINEBREAK%"));
            print("\" maxlength=\"");
            print(resolve("%QUESTION_MAXLENGTH%"));
            print("\" repeatable=\"");
            print(resolve("%QUESTION_MULTISELECT%"));
            print("\" rows=\"");
            print(resolve("%QUESTION_ROWS%"));
            print("\" cols=\"");
            print(resolve("%QUESTION_COLS%"));
            print("\" size=\"");
            print(resolve("%QUESTION_COLS%"));
            print("\" showValue=\"false\" minvalue=\"0\" maxvalue=\"100\" default=\"");
            print(resolve("%DEFAULT_VALUE%"));
            print("\" lock=\"");
            print(resolve("%HIDE%"));
            print("\" readonly=\"");
            print(resolve("%READONLY%"));
            print("\" elseItemId=\"_else\">");
            print("<label>");
            // Comment questions take their label from the comment_<id> text file. Every other type
            // prints the computed QUESTION_TEXT.
            if (resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_COMMENT%"))) {
                Loop lLoop58 = newLoop();
                lLoop58.setOver("comment_" + resolve("%QUESTION_ID%") + "");
                lLoop58.start();
                while (lLoop58.isTrue()) {

                    print(resolve("%CONTENT%"));
                }
                lLoop58.finish();
            } else {
                print(resolve("%QUESTION_TEXT%"));
            }
            print("</label>");
            // Single-select and multi-select questions list their stored answers from
            // "<id>_questionanswers" as options.
            if (resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_SINGLE_SEL%"))
                    || resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_MULTI_SEL%"))) {
                Loop lLoop61 = newLoop();
                lLoop61.setOver("" + resolve("%QUESTION_ID%") + "_questionanswers");
                lLoop61.start();
                while (lLoop61.isTrue()) {
                    print("<option value=\"");
                    print(resolve("%ANSWER_ID_S%"));
                    print("\" label=\"");
                    print(resolve("%ANSWER_VALUE_S%"));
                    print("\" elseItem=\"");
                    print(resolve("%ANSWER_HASMANUALINPUT_S%"));
                    print("\">");
                    print("</option>");

                }
                lLoop61.finish();
            }
            // Query-based selections first get an option with an empty value and label. This adds
            // a no-choice entry before the query results.
            if (resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_SINGLE_SEL_Q%"))) {
                /* Standaard lege optie */
                print("<option value=\"\" label=\"\" elseItem=\"false\">");
                print("</option>");
            }

            // The query-based options come from "<id>_queryanswers". Their values carry the
            // id^^text form that the save step splits.
            if (resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_SINGLE_SEL_Q%"))) {
                Loop lLoop64 = newLoop();
                lLoop64.setOver("" + resolve("%QUESTION_ID%") + "_queryanswers");
                lLoop64.start();
                while (lLoop64.isTrue()) {
                    print("<option value=\"");
                    print(resolve("%ANSWER_ID_S%"));
                    print("\" label=\"");
                    print(resolve("%ANSWER_VALUE_S%"));
                    print("\" elseItem=\"");
                    print(resolve("%ANSWER_HASMANUALINPUT_S%"));
                    print("\">");
                    print("</option>");
                }
                lLoop64.finish();
            }

            // Prints each existing answer of the question from "<id>_answers", with its set
            // sequence as group_order.
            Loop lLoop73 = newLoop();
            lLoop73.setOver("" + resolve("%QUESTION_ID%") + "_answers");
            lLoop73.start();
            while (lLoop73.isTrue()) {
                print("<content group_order=\"");
                print(resolve("%CONTENT_SEQ_S%"));
                print("\">");

                // Answers of types other than text and assessment print CONTENT_S directly. Text
                // and assessment answers print the file content loaded under "<answer
                // id>_content".
                if (!resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_TEXT%"))
                        && !resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_ASSESSMENT%"))) {
                    print(resolve("%CONTENT_S%"));
                } else {
                    Loop lLoop67 = newLoop();
                    lLoop67.setOver("" + resolve("%INTAKE_ANSWER_ID_S%") + "_content");
                    lLoop67.start();
                    while (lLoop67.isTrue()) {

                        print(resolve("%CONTENT%"));
                    }
                    lLoop67.finish();
                }
                print("</content>");
                // Assessment answers additionally print the "_diffcontent" file right after the
                // closing content tag.
                if (resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_ASSESSMENT%"))) {

                    Loop lLoop70 = newLoop();
                    lLoop70.setOver("" + resolve("%INTAKE_ANSWER_ID_S%") + "_diffcontent");
                    lLoop70.start();
                    while (lLoop70.isTrue()) {

                        print(resolve("%CONTENT%"));
                    }
                    lLoop70.finish();
                }
                // The else-content carries CONTENT_S as its id and the raw answer text, so an
                // answer's manual input can be shown next to the chosen option.
                print("<elseContent id=\"");
                print(resolve("%CONTENT_S%"));

                print("\">");
                print(resolve("%TEXT_S%"));
                print("</elseContent>");

            }
            lLoop73.finish();

            print("</item>");
        }
        lLoop74.finish();

        print("</attr>");

        // These hidden fields post the viewer subject, the intake id and the next URL back to
        // submitSection. The save reads INTAKE_ID and NEXTURL_F from them.
        print("<attr id=\"CURR_SUBJECT_ID_F\" fieldtype=\"hidden\">");
        print("<content>");
        print(resolve("%CURR_SUBJECT_ID_S%"));
        print("</content>");
        print("</attr>");
        print("<attr id=\"INTAKE_ID\" fieldtype=\"hidden\">");
        print("<content>");
        print(resolve("%P_INTAKE_ID%"));
        print("</content>");
        print("</attr>");
        print("<attr id=\"NEXTURL_F\" fieldtype=\"hidden\">");
        print("<content>");
        print(resolve("%NEXTURL%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");

        // Without an intake, which is the case for an object created in this request, back is a
        // submitting button, and submitSection deletes the object. With an intake, back is a plain
        // link to endstream, and nothing is deleted.
        if (resolve("%P_INTAKE_ID%").equals("")) {
            print("<attrset>");
            print("<attr fieldtype=\"submit_button\" id=\"back\" button_label=\"" + cTranslations[2][iLanguageIdx]
                    + "\" fspan=\"1\" mode=\"bottom\" validation=\"off\">");
            print("</attr>");
            print("</attrset>");
        } else {
            print("<attrset>");
            print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" + cTranslations[2][iLanguageIdx]
                    + "\" fspan=\"1\" mode=\"bottom\">");
            print("<content>");
            print(resolve("%DD_URL%"));
            print("=endstream");
            print("</content>");
            print("</attr>");
            print("</attrset>");
        }
        print("</diag>");

    }

    /**
     * Handles the posted button. "back" deletes and leaves. "save" stores the answers, files and
     * rules, picks a redirect, refreshes the object and redirects. Most steps repeat the ",save,"
     * test, so every database and file write below is skipped when the target is not save.
     */
    @Override
    protected void submitSection() {
        // optionally authorize user for this Dialog. Throws
        // CheyenneAuthorizationException
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
        // determine admin language
        iLanguageIdx = getLanguageIdx(cLanguages);

        // The object is deleted with a fixed flag of 1 and the current user id. The commas make
        // only the exact target "back" match.
        if (",back,".contains("," + getTarget() + ",")) {
            // bij terug wordt het object verwijderd
            Sql lSql90 = newSql();
            lSql90.start();
            lSql90.append("begin\n");
            lSql90.addParameters(resolve("%P_OBJ_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql90.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql90.addParameters("P_RESULT", Sql.InOutType.OUT);
            lSql90.append("dmo_objects.objectdelete(?, ?, 1, ?);\n");
            lSql90.append("end;\n");
            lSql90.finish();
        }
        // After the back deletion, the request redirects to endstream and ends, so none of the
        // save steps run.
        if (",back,".contains("," + getTarget() + ",")) {
            Redirect lRedirect91 = newRedirect();
            lRedirect91.start();
            lRedirect91.append("cddid=endstream");
            lRedirect91.finish();
            return;
        }

        /* Vraagtypes inlezen */
        Sql lSql92 = newSql();
        // The same twelve question-type lookups are run again under the id questiontypes_s,
        // because this submit step needs the QT_* values as well.
        lSql92.setId("questiontypes_s");
        lSql92.start();
        lSql92.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
        lSql92.finish();

        Sql lSql93 = newSql();
        lSql93.setId("questiontypes_s");
        lSql93.start();
        lSql93.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
        lSql93.finish();

        Sql lSql94 = newSql();
        lSql94.setId("questiontypes_s");
        lSql94.start();
        lSql94.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
        lSql94.finish();
        Sql lSql95 = newSql();
        lSql95.setId("questiontypes_s");
        lSql95.start();
        lSql95.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
        lSql95.finish();

        Sql lSql96 = newSql();
        lSql96.setId("questiontypes_s");
        lSql96.start();
        lSql96.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
        lSql96.finish();

        Sql lSql97 = newSql();
        lSql97.setId("questiontypes_s");
        lSql97.start();
        lSql97.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
        lSql97.finish();

        Sql lSql98 = newSql();
        lSql98.setId("questiontypes_s");
        lSql98.start();
        lSql98.append("SELECT QUESTIONTYPE_ID  \"QT_ASSESSMENT\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'assessment'\n");
        lSql98.finish();

        Sql lSql99 = newSql();
        lSql99.setId("questiontypes_s");
        lSql99.start();
        lSql99.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
        lSql99.finish();

        Sql lSql100 = newSql();
        lSql100.setId("questiontypes_s");
        lSql100.start();
        lSql100.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
        lSql100.finish();

        Sql lSql101 = newSql();
        lSql101.setId("questiontypes_s");
        lSql101.start();
        lSql101.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
        lSql101.finish();

        Sql lSql102 = newSql();
        lSql102.setId("questiontypes_s");
        lSql102.start();
        lSql102.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
        lSql102.finish();

        Sql lSql103 = newSql();
        lSql103.setId("questiontypes_s");
        lSql103.start();
        lSql103.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
        lSql103.finish();

        // Resolves the saving user's subject for INTAKEADDEDIT and XAM_GET_TASKS, and copies the
        // posted FORM_ID_F into FORM_ID.
        if (",save,".contains("," + getTarget() + ",")) {
            // get current userid
            Sql lSql104 = newSql();
            lSql104.start();
            lSql104.append("SELECT\n");
            lSql104.append("SUBJECT_ID USER_SUBJECT_ID\n");
            lSql104.append("FROM XAM_SUBJECT_USER\n");
            lSql104.addParameters(resolve("%cusername%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql104.append("WHERE SUBJECT_DESCRIPTION = ?\n");
            lSql104.finish();

            Assign lAssign105 = newAssign();
            lAssign105.start();
            lAssign105.assign("CURR_SUBJECT_ID", "" + resolve("%USER_SUBJECT_ID%", Dialog.ESCAPING.NONE) + "");
            lAssign105.assign("FORM_ID", "" + resolve("%FORM_ID_F%", Dialog.ESCAPING.NONE) + "");
            lAssign105.finish();
        }

        if (",save,".contains("," + getTarget() + ",")) {
            // intake aanmaken of bijwerken
            Sql lSql106 = newSql();
            // Starts from the intake id posted in the hidden INTAKE_ID field. INTAKEADDEDIT
            // receives the context, the subject and the saving user.
            lSql106.start();
            lSql106.append("DECLARE\n");
            lSql106.append("p_intake_id number;\n");
            lSql106.append("BEGIN\n");
            lSql106.addParameters(resolve("%INTAKE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql106.append("p_intake_id := ?;\n");
            lSql106.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql106.addParameters(resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql106.addParameters(resolve("%CURR_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql106.addParameters("P_RESULT", Sql.InOutType.OUT);
            lSql106.append("xam_intakes.INTAKEADDEDIT(p_intake_id,?, ?, ?, NULL,?);\n");
            lSql106.addParameters("P_INTAKE_ID", Sql.InOutType.OUT);
            // The final value of p_intake_id is bound OUT to P_INTAKE_ID. All later inserts,
            // queries and redirects use this value, not the posted one.
            lSql106.append("? := p_intake_id;\n");
            lSql106.append("END;\n");
            lSql106.finish();
        }

        // alles uit de temp table wissen
        if (",save,".contains("," + getTarget() + ",")) {
            // Empties the staging table, so it holds only this form's answers when the insert loop
            // fills it.
            Sql lSql107 = newSql();
            lSql107.start();
            lSql107.append("TRUNCATE TABLE XAM_TMP_ANSWER\n");
            lSql107.finish();
        }

        // nieuwe gegevens invoegen
        Loop lLoop109 = newLoop();
        // Runs once per posted FORM_F entry. Each entry names one answer field, possibly with a
        // set suffix.
        lLoop109.setOver("FORM_F");
        lLoop109.start();
        while (lLoop109.isTrue()) {
            if (",save,".contains("," + getTarget() + ",")) {

                Sql lSql108 = newSql();
                lSql108.start();
                lSql108.append("INSERT INTO XAM_TMP_ANSWER\n");
                lSql108.append("(INTAKE_ID, ANSWER, ANSWER_ELSE, SET_SEQUENCE, QUESTION_ID)\n");
                lSql108.append("(SELECT\n");
                lSql108.addParameters(resolve("%P_INTAKE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql108.append("?,\n");
                // The nested placeholder reads the posted value of the current entry, cut to 256
                // characters. Element 1 of a "^^" list is the answer. Example: "12^^Amsterdam"
                // stores answer 12.
                lSql108.addParameters(resolve("%%FORM_F%%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql108.append("list_element(substr(?,1,256), 1,'^^'),\n");
                // The else-text is the posted "<entry>_else" field when it has a value. Otherwise
                // it is element 2 of the "^^" list, so "12^^Amsterdam" gives "Amsterdam".
                lSql108.addParameters(resolve("%%FORM_F%_else%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql108.append("nvl(substr(?,1,256),\n");
                lSql108.addParameters(resolve("%%FORM_F%%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql108.append("list_element(substr(?,1,256), 2,'^^')),\n");
                // The set sequence comes from the "<entry>_ordergroup" field that the
                // questionnaire posts alongside each entry.
                lSql108.addParameters(resolve("%%FORM_F%_ordergroup%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql108.append("?,\n");
                lSql108.append("CASE\n");
                // The question id is the entry name up to its first underscore, for grid rows.
                // "105_2" stores 105, and "105" stores 105.
                lSql108.addParameters(resolve("%FORM_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql108.append("WHEN INSTR(?, '_') != 0 then\n");
                // in case of number that appears in grid
                lSql108.addParameters(resolve("%FORM_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql108.addParameters(resolve("%FORM_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql108.append("TO_NUMBER(SUBSTR(?, 1, INSTR(?, '_')-1))\n");
                lSql108.append("else\n");
                lSql108.addParameters(resolve("%FORM_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql108.append("TO_NUMBER(?)\n");
                lSql108.append("END\n");
                lSql108.addParameters(resolve("%FORM_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                // Entries whose name contains "#templateid" produce no row, because the WHERE
                // clause makes the SELECT return nothing for them.
                lSql108.append("FROM DUAL WHERE INSTR(?,'#templateid') = 0 )\n");
                lSql108.finish();
            }
        }
        lLoop109.finish();

        if (",save,".contains("," + getTarget() + ",")) {
            Sql lSql110 = newSql();
            lSql110.setId("IntakeShow_05");
            lSql110.start();
            lSql110.append("DECLARE\n");
            // Copies every staged row into a DIALOG_ANSWER_T collection and saves it in one
            // save_intake call. This is done only when P_INTAKE_ID converts to a non-null number.
            lSql110.append("p_answer XAM_intakes.DIALOG_ANSWER_T := XAM_intakes.DIALOG_ANSWER_T();\n");
            lSql110.append("p_result NUMBER;\n");
            lSql110.append("p_intake_id NUMBER;\n");
            lSql110.append("p_return varchar2(100);\n");
            lSql110.append("BEGIN\n");
            lSql110.addParameters(resolve("%P_INTAKE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql110.append("p_intake_id := to_number(?);\n");
            lSql110.append("if p_intake_id is not null then\n");
            lSql110.append("for qa in (select intake_id, answer, answer_else, set_sequence,question_id from xam_tmp_answer) loop\n");
            lSql110.append("p_answer.EXTEND;\n");
            lSql110.append("p_answer(p_answer.LAST).INTAKE_ID := qa.intake_id;\n");
            lSql110.append("p_answer(p_answer.LAST).ANSWER := qa.answer;\n");
            lSql110.append("p_answer(p_answer.LAST).ANSWER_ELSE := qa.answer_else;\n");
            lSql110.append("p_answer(p_answer.LAST).SET_SEQUENCE := qa.set_sequence;\n");
            lSql110.append("p_answer(p_answer.LAST).QUESTION_ID := qa.question_id;\n");
            lSql110.append("end loop;\n");
            lSql110.append("xam_intakes.save_intake(p_answer, 'DD-MM-YYYY', p_result);\n");
            lSql110.append("end if;\n");
            // A positive p_result rolls back and reports "error". When the intake id was null,
            // save_intake is not called, p_result stays null, the test is not true, and the return
            // is empty.
            lSql110.append("IF p_result > 0 then\n");
            lSql110.append("ROLLBACK;\n");
            lSql110.append("p_return := 'error';\n");
            lSql110.append("else\n");
            lSql110.append("p_return := '';\n");
            lSql110.append("END IF;\n");
            lSql110.addParameters("P_RETURN", Sql.InOutType.OUT);
            lSql110.append("? := p_return;\n");
            // COMMIT runs on both branches; after a rollback nothing is left to commit. P_RETURN
            // is read back right after this block.
            lSql110.append("COMMIT;\n");
            lSql110.append("END;\n");
            lSql110.finish();
        }

        /* Selecteer de opgeslagen bestanden */
        if (",save,".contains("," + getTarget() + ",")) {
            // Lists the text and assessment answers now stored for the intake. Each row has the
            // file name and the name of the posted field that holds its text.
            Sql lSql111 = newSql();
            lSql111.setId("files");
            lSql111.start();
            lSql111.append("SELECT\n");
            lSql111.append("INTAKE_ANSWER_ID \"FILE_NAME\",\n");
            // TEXT_FIELD rebuilds the form field name: question id alone, or question id,
            // underscore and set sequence. Example: question 105, set 2 gives "105_2".
            lSql111.append("NVL2(SET_SEQUENCE, QUESTION_ID || '_' || SET_SEQUENCE, QUESTION_ID) \"TEXT_FIELD\"\n");
            lSql111.append("FROM XAM_INTAKE_ANSWER\n");
            lSql111.addParameters(resolve("%P_INTAKE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql111.append("WHERE INTAKE_ID = ?\n");
            lSql111.addParameters(resolve("%QT_TEXT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql111.addParameters(resolve("%QT_ASSESSMENT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql111.append("AND (QUESTIONTYPE_ID = ? OR QUESTIONTYPE_ID = ?)\n");
            lSql111.finish();
        }

        Loop lLoop113 = newLoop();
        lLoop113.setOver("files");
        lLoop113.start();
        while (lLoop113.isTrue()) {

            if (",save,".contains("," + getTarget() + ",")) {
                Textfile lTextfile112 = newTextfile();
                // Writes "<answer id>_xam_intake_answer", the same file name that loadSection
                // reads back as "<answer id>_content".
                lTextfile112.setFilename("" + resolve("%FILE_NAME%", Dialog.ESCAPING.NONE) + "_xam_intake_answer");
                lTextfile112.setAction("save");
                lTextfile112.start();
                // The nested placeholder resolves the posted value of the field that TEXT_FIELD
                // names.
                lTextfile112.setData("" + resolve("%%TEXT_FIELD%%", Dialog.ESCAPING.NONE) + "");
                lTextfile112.finish();
            }

        }
        lLoop113.finish();

        if (",save,".contains("," + getTarget() + ",")) {
            // Lists only the assessment answers. The two loops below write their extra "_clean"
            // and "_comment" files.
            Sql lSql114 = newSql();
            lSql114.setId("assess");
            lSql114.start();
            lSql114.append("SELECT\n");
            lSql114.append("INTAKE_ANSWER_ID \"ASSESS_FILENAME\",\n");
            lSql114.append("NVL2(SET_SEQUENCE,QUESTION_ID || '_' || SET_SEQUENCE, QUESTION_ID) \"ASSESS_TEXT_FIELD\"\n");
            lSql114.append("FROM XAM_INTAKE_ANSWER\n");
            lSql114.addParameters(resolve("%P_INTAKE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql114.append("WHERE INTAKE_ID = ?\n");
            lSql114.addParameters(resolve("%QT_ASSESSMENT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql114.append("AND QUESTIONTYPE_ID = ?\n");
            lSql114.finish();
        }
        // sla voor een beoordeling het schone bestand op
        Loop lLoop116 = newLoop();
        lLoop116.setOver("assess");
        lLoop116.start();
        while (lLoop116.isTrue()) {
            if (",save,".contains("," + getTarget() + ",")) {
                Textfile lTextfile115 = newTextfile();
                // The "_clean" file gets the same posted text as the main file. loadSection shows
                // it as the diff content.
                lTextfile115.setFilename("" + resolve("%ASSESS_FILENAME%", Dialog.ESCAPING.NONE)
                        + "_xam_intake_answer_clean");
                lTextfile115.setAction("save");
                lTextfile115.start();
                lTextfile115.setData("" + resolve("%%ASSESS_TEXT_FIELD%%", Dialog.ESCAPING.NONE) + "");
                lTextfile115.finish();
            }
        }
        lLoop116.finish();

        Loop lLoop118 = newLoop();
        lLoop118.setOver("assess");
        lLoop118.start();
        while (lLoop118.isTrue()) {
            if (",save,".contains("," + getTarget() + ",")) {
                Textfile lTextfile117 = newTextfile();
                lTextfile117.setFilename("" + resolve("%ASSESS_FILENAME%", Dialog.ESCAPING.NONE)
                        + "_xam_intake_answer_comment");
                lTextfile117.setAction("save");
                lTextfile117.start();
                // The "_comment" file is written with whatever %empty% resolves to.
                lTextfile117.setData("" + resolve("%empty%", Dialog.ESCAPING.NONE) + "");
                lTextfile117.finish();
            }
        }
        lLoop118.finish();

        // target becomes P_RETURN, with the current target as its default. An "error" from the
        // save block sends the user back to the form; an empty return leaves target as "save".
        Assign lAssign119 = newAssign();
        lAssign119.setDefault("" + resolve("%target%", Dialog.ESCAPING.NONE) + "");
        lAssign119.start();
        lAssign119.assign("target", "" + resolve("%P_RETURN%", Dialog.ESCAPING.NONE) + "");
        lAssign119.finish();
        // On error, the form is redirected to again with the object, the model and the next URL,
        // all escaped for URL use.
        if (",error,".contains("," + getTarget() + ",")) {
            Redirect lRedirect120 = newRedirect();
            lRedirect120.start();
            lRedirect120.append("cddid=" + resolve("%cddid%", Dialog.ESCAPING.URL) + "&P_OBJ_ID="
                    + resolve("%P_OBJ_ID%", Dialog.ESCAPING.URL) + "&P_MOD_ID=" + resolve("%P_MOD_ID%", Dialog.ESCAPING.URL) + "&NEXTURL="
                    + resolve("%NEXTURL_F%", Dialog.ESCAPING.URL) + "");
            lRedirect120.finish();
            return;
        }
        if (",save,".contains("," + getTarget() + ",")) {
            // Evaluates the rules for the saved intake, subject, sequence and task. The result
            // goes to P_RESULT.
            Sql lSql121 = newSql();
            lSql121.setId("IntakeShow_06");
            lSql121.start();
            lSql121.append("BEGIN\n");
            lSql121.addParameters(resolve("%P_INTAKE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql121.addParameters(resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql121.addParameters(resolve("%SEQUENCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql121.addParameters(resolve("%TASK_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql121.addParameters("P_RESULT", Sql.InOutType.OUT);
            lSql121.append("XAM_RULES.evaluate(?,?,?, ?, ?);\n");
            lSql121.append("END;\n");
            lSql121.finish();
        }
        // The task and its parameters are deleted only after a save that came from a task. The
        // parameter rows are removed first, in the same block.
        if (!resolve("%TASK_ID%").equals("") && ",save,".contains("," + getTarget() + ",")) {

            // verwijder de task en zijn parameters
            Sql lSql122 = newSql();
            lSql122.setId("IntakeShow_07");
            lSql122.start();
            lSql122.append("BEGIN\n");
            lSql122.addParameters(resolve("%TASK_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql122.append("DELETE FROM XAM_TASK_PARAM WHERE TASK_ID = ?; DELETE\n");
            lSql122.addParameters(resolve("%TASK_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql122.append("FROM XAM_TASK WHERE TASK_ID = ?;\n");
            lSql122.append("END;\n");
            lSql122.finish();
        }
        if (",save,".contains("," + getTarget() + ",")) {
            // Picks the next step from the open tasks for the subject, user, sequence and intake.
            // Any task gives LOAD_SPLIT. No task and a non-null NEXTURL_F gives LOAD_CUSTOM_URL.
            // Otherwise it is LOAD_XAM_URL.
            Sql lSql123 = newSql();
            lSql123.start();
            lSql123.append("/*set lock for redirect */\n");
            lSql123.append("SELECT\n");
            lSql123.append("CASE\n");
            lSql123.append("WHEN COUNT(*) > 0 then 'LOAD_SPLIT'\n");
            lSql123.addParameters(resolve("%NEXTURL_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql123.append("WHEN COUNT(*) = 0 AND ? IS NOT NULL then 'LOAD_CUSTOM_URL'\n");
            lSql123.append("else 'LOAD_XAM_URL'\n");
            lSql123.append("END \"NEXT_TARGET\"\n");
            lSql123.addParameters(resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql123.addParameters(resolve("%CURR_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql123.addParameters(resolve("%SEQUENCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql123.addParameters(resolve("%P_INTAKE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql123.append("FROM TABLE(XAM_GET_TASKS(?,?,?,?))\n");
            lSql123.finish();
        }

        if (",save,".contains("," + getTarget() + ",")) {
            // bepaal het volgende doel: openstaande taken, eigen url of standaard
            Assign lAssign124 = newAssign();
            // target takes NEXT_TARGET, with LOAD_XAM_URL as the default, which the target checks
            // below use to choose the redirect.
            lAssign124.setDefault("LOAD_XAM_URL");
            lAssign124.start();
            lAssign124.assign("target", "" + resolve("%NEXT_TARGET%", Dialog.ESCAPING.NONE) + "");
            lAssign124.finish();
        }

        // Voer de wijzingen door zodat deze werkelijkheid worden
        Sql lSql125 = newSql();
        // Runs for every target that reaches this point, not only for save. It reads the object's
        // attributes, document and owner, and writes them back through objectaddedit with a
        // rebuilt name.
        lSql125.start();
        lSql125.append("DECLARE\n");
        lSql125.append("p_objectname varchar2(256);\n");
        lSql125.append("p_object_id number;\n");
        lSql125.append("p_owner number;\n");
        lSql125.append("p_doc_id number;\n");
        lSql125.append("BEGIN\n");
        lSql125.addParameters(resolve("%P_OBJ_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql125.append("p_object_id := ?;\n");
        lSql125.append("SELECT\n");
        // The name joins the non-null attributes with single spaces and is cut to 256 characters.
        // Example: ATTR1 "Jan", ATTR2 null, ATTR3 "Smit" gives "Jan Smit", which replaces the "new
        // <model>" name set at creation.
        lSql125.append("substr(ATTR1_VALUE || nvl2(ATTR2_VALUE, ' ' || ATTR2_VALUE, '') || nvl2(ATTR3_VALUE, ' ' || ATTR3_VALUE, '') || nvl2(ATTR4_VALUE, ' ' || ATTR4_VALUE, '') || nvl2(ATTR5_VALUE, ' ' || ATTR5_VALUE, ''),1,256),\n");
        lSql125.append("DEFAULT_DOCUMENT_ID, OWNER\n");
        lSql125.append("into p_objectname, p_doc_id, p_owner\n");
        lSql125.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql125.append("FROM TABLE(DMO_OBJECTS.objectbyid(p_object_id, ?));\n");
        lSql125.append("DMO_OBJECTS.objectaddedit (\n");
        lSql125.append("p_object_id,\n");
        lSql125.addParameters(resolve("%P_MOD_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql125.append("?,\n");
        lSql125.append("p_objectname,\n");
        lSql125.addParameters(resolve("%P_OWNER%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql125.append("?,\n");
        lSql125.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql125.append("?,\n");
        lSql125.append("p_doc_id,\n");
        lSql125.addParameters("P_RESULT", Sql.InOutType.OUT);
        lSql125.append("?\n");
        lSql125.append(");\n");
        lSql125.append("EXCEPTION\n");
        // Any error in this block ends it without raising, so the redirects below still run.
        lSql125.append("WHEN OTHERS THEN NULL;\n");
        lSql125.append("END;\n");
        lSql125.finish();

        // LOAD_XAM_URL
        if (",LOAD_XAM_URL,".contains("," + getTarget() + ",")) {
            // The default target ends the flow at endstream.
            Redirect lRedirect126 = newRedirect();
            lRedirect126.start();
            lRedirect126.append("cddid=endstream");
            lRedirect126.finish();
            return;
        }

        // LOAD_CUSTOM_URL
        if (",LOAD_CUSTOM_URL,".contains("," + getTarget() + ",")) {
            // The next URL posted with the form is used as the dialog id, and the object id is
            // passed along. Both are URL-escaped.
            Redirect lRedirect127 = newRedirect();
            lRedirect127.start();
            lRedirect127.append("cddid=" + resolve("%NEXTURL_F%", Dialog.ESCAPING.URL) + "&P_OBJ_ID="
                    + resolve("%P_OBJ_ID%", Dialog.ESCAPING.URL) + "");
            lRedirect127.finish();
            return;
        }
        // LOAD_SPLIT
        if (",LOAD_SPLIT,".contains("," + getTarget() + ",")) {
            // Open tasks lead to the split dialog, with the subject, the saving user, the
            // sequence, the intake and the next URL as escaped parameters.
            Redirect lRedirect128 = newRedirect();
            lRedirect128.start();
            lRedirect128.append("cddid=XAMIntakeSplit&P_SUBJECT_ID="
                    + resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.URL) + "&" + "P_CURR_SUBJECT_ID="
                    + resolve("%CURR_SUBJECT_ID%", Dialog.ESCAPING.URL) + "&" + "P_SEQUENCE_ID="
                    + resolve("%SEQUENCE_ID%", Dialog.ESCAPING.URL) + "&" + "P_INTAKE_ID="
                    + resolve("%P_INTAKE_ID%", Dialog.ESCAPING.URL) + "&" + "NEXTURL="
                    + resolve("%NEXTURL_F%", Dialog.ESCAPING.URL) + "");
            lRedirect128.finish();
            return;
        }

    }

    // possible languages
    private static final String[] cLanguages = { null, "nl", "en" };
    // translations: first index is text name, second is language,
    // e.g. cTranslations[1][2] is the English (2) translation of the second
    // entry
    private static final String[][] cTranslations = { {"XAMIntakeForm.cap", "Vragenlijst", "Intake" },
            {"Save.cmd", "Opslaan", "Save" }, {"Cancel.cmd", "Annuleer", "Cancel" } };
}
