/*
 * Shows one questionnaire form and stores the answers posted for it, in three phases. loadSection
 * gathers ids, question type ids, subject, role rights, the question list and per-question
 * options, answers and text files into named results. dialogSection walks those results and prints
 * them as a diag markup document. The two phases are tied by result ids such as questions,
 * <question id>_answers and <intake answer id>_content, so a name changed in one must change in
 * the other. submitSection loads the type ids, then runs its saving steps only when the target is
 * exactly save: it creates or updates an intake, stages each FORM_F entry in XAM_TMP_ANSWER, saves
 * it through xam_intakes.save_intake, writes long answers to files, evaluates rules, removes the
 * task and picks the next target. Each phase first throws CheyenneAuthorizationException when a
 * role annotation is present and the active role is empty or not in its comma list.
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
 * Subclass of the engine's Dialog that overrides initialize and the three section hooks; both
 * instance fields are set again at the start of each section rather than carried from one section
 * to the next.
 */
public class DMOObjectForm extends Dialog
{
    /**
     * Column index into cTranslations, computed from cLanguages by getLanguageIdx before any
     * translated caption is printed.
     */
    private int iLanguageIdx;
    /**
     * Comma-separated role list read from the role annotation; null means the role check is
     * skipped entirely.
     */
    private String iAuthRoles;
    /**
     * Class-level logger whose only calls in this class are the info messages written during the
     * role checks.
     */
    private static Logger log4j = Log4jUtil.createLogger();

    
    /**
     * Turns the engine's legacy mode off for this dialog; nothing else is configured here.
     */
    @Override
    protected void initialize()
    {
        setLegacyMode(false);
    }
    

    /**
     * Builds every named result that dialogSection reads, in dependency order: request ids,
     * subject and form, question type ids, current user, task, role position, the question list,
     * and then lookups keyed by question id. Each Sql, Assign, Loop and Textfile follows start,
     * body, finish, and later steps reach earlier results through their setId value or their
     * selected column aliases.
     */
    @Override
    @SuppressWarnings("unused")
    protected void loadSection()
    {
        // The role gate is repeated word for word in all three sections. Wrapping both sides in
        // commas makes the match whole-entry: with roles admin,editor the role editor gives
        // ,editor, and passes, while edit gives ,edit, and throws. A null or empty role throws the
        // No active role variant before the list is checked.
        iAuthRoles = this.getAnnotation("role");
        
        if (iAuthRoles != null)
        {
            String lRole = this.getRole();
            log4j.info("Current role: " + this.getRole());
            log4j.info("Required roles: " + iAuthRoles);
    
            if (lRole == null || lRole.equals(""))
            {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            else if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
            {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }   

        iLanguageIdx = getLanguageIdx(cLanguages);

        // Stores the resolved P_OBJ_ID, P_OO_ID and P_FORM_ID under their own names with
        // ESCAPING.NONE before the branch below reads P_OO_ID; the surrounding empty-string
        // concatenation only turns each result into a String.
        Assign lAssign1 = newAssign();
        lAssign1.start();
        lAssign1.assign("P_OBJ_ID", ""+resolve("%P_OBJ_ID%", Dialog.ESCAPING.NONE)+"");
        lAssign1.assign("P_OO_ID", ""+resolve("%P_OO_ID%", Dialog.ESCAPING.NONE)+"");
        lAssign1.assign("P_FORM_ID", ""+resolve("%P_FORM_ID%", Dialog.ESCAPING.NONE)+"");
        lAssign1.finish();
        
        // P_OO_ID takes precedence: when it is non-empty the subject is looked up as an
        // OBJECTRELATION by that id, otherwise as an OBJECT by P_OBJ_ID. Both branches select the
        // same SUBJECT_ID column, so the Assign after the branch works for either.
        if (!resolve("%P_OO_ID%").equals("")) {
            Sql lSql2 = newSql();
            lSql2.start();
            lSql2.append("SELECT\n");
            lSql2.append("SUBJECT_ID\n");
            lSql2.append("FROM XAM_SUBJECT\n");
            lSql2.append("WHERE TYPE= 'OBJECTRELATION'\n");
            // The parameter is added before the append that holds its marker; every statement in
            // this class keeps its addParameters calls in the same order as the ? markers in its
            // text.
            lSql2.addParameters(this.resolve("%P_OO_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql2.append("AND EXT_ID = ?\n");
            lSql2.finish();
        }else {
            Sql lSql3 = newSql();
            lSql3.start();
            lSql3.append("SELECT\n");
            lSql3.append("SUBJECT_ID\n");
            lSql3.append("FROM XAM_SUBJECT\n");
            lSql3.append("WHERE TYPE= 'OBJECT'\n");
            lSql3.addParameters(this.resolve("%P_OBJ_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql3.append("AND EXT_ID = ?\n");
            lSql3.finish();
        }
        // Copies the SUBJECT_ID found above into P_SUBJECT_ID with flash scope; it is assigned
        // again further down once the task has been read.
        Assign lAssign4 = newAssign();
        lAssign4.setScope("flash");
        lAssign4.start();
        lAssign4.assign("P_SUBJECT_ID", ""+resolve("%SUBJECT_ID%", Dialog.ESCAPING.NONE)+"");
        lAssign4.finish();
        // Reads the form's header columns under their _S aliases; CONTEXT_ID is the value copied
        // into P_CONTEXT_ID just below.
        Sql lSql5 = newSql();
        lSql5.setId("stmt_20");
        lSql5.start();
        lSql5.append("/*Haal vragenlijst gegevens*/\n");
        lSql5.append("SELECT FORM_ID FORM_ID_S,CONTEXT_ID,\n");
        lSql5.append("FORM_NAME FORM_NAME_S, FORM_DESCRIPTION FORM_DESCRIPTION_S,\n");
        lSql5.addParameters(this.resolve("%P_FORM_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql5.append("FORM_ISMULTIPLE ISMULTIPLE_S FROM XAM_FORM WHERE FORM_ID = ?\n");
        lSql5.finish();
        Assign lAssign6 = newAssign();
        lAssign6.setScope("flash");
        lAssign6.start();
        // P_CONTEXT_ID is the name read by the question query and by the INTAKEADDEDIT call in
        // submitSection.
        lAssign6.assign("P_CONTEXT_ID", ""+resolve("%CONTEXT_ID%", Dialog.ESCAPING.NONE)+"");
        lAssign6.finish();
        // LOCK_LIB and LOCK_USERMANAGEMENT get "true" as their default; LOCK_USERMANAGEMENT is
        // filled from EXTERNAL_USERMANAGEMENT, not from a name of its own.
        Assign lAssign7 = newAssign();
        lAssign7.setDefault("true");
        lAssign7.start();
        lAssign7.assign("LOCK_LIB", ""+resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE)+"");
        lAssign7.assign("LOCK_USERMANAGEMENT", ""+resolve("%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE)+"");
        lAssign7.finish();
        // Twelve one-row lookups, all under id questiontypes_l, each select one question type id
        // under a QT_ alias. Every later type test compares QUESTIONTYPE_ID against these names
        // rather than against fixed numbers, so a QUESTIONTYPE_NAME that does not exist in the
        // database leaves its QT_ name without a row.
        Sql lSql8 = newSql();
        lSql8.setId("questiontypes_l");
        lSql8.start();
        lSql8.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
        lSql8.finish();
        Sql lSql9 = newSql();
        lSql9.setId("questiontypes_l");
        lSql9.start();
        lSql9.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
        lSql9.finish();
        Sql lSql10 = newSql();
        lSql10.setId("questiontypes_l");
        lSql10.start();
        lSql10.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
        lSql10.finish();
        Sql lSql11 = newSql();
        lSql11.setId("questiontypes_l");
        lSql11.start();
        lSql11.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
        lSql11.finish();
        Sql lSql12 = newSql();
        lSql12.setId("questiontypes_l");
        lSql12.start();
        lSql12.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
        lSql12.finish();
        Sql lSql13 = newSql();
        lSql13.setId("questiontypes_l");
        lSql13.start();
        lSql13.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
        lSql13.finish();
        Sql lSql14 = newSql();
        lSql14.setId("questiontypes_l");
        lSql14.start();
        lSql14.append("SELECT QUESTIONTYPE_ID  \"QT_ASSESSMENT\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'assessment'\n");
        lSql14.finish();
        Sql lSql15 = newSql();
        lSql15.setId("questiontypes_l");
        lSql15.start();
        lSql15.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
        lSql15.finish();
        Sql lSql16 = newSql();
        lSql16.setId("questiontypes_l");
        lSql16.start();
        lSql16.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
        lSql16.finish();
        Sql lSql17 = newSql();
        lSql17.setId("questiontypes_l");
        lSql17.start();
        // DynamicLabel is matched with the mixed case written here, unlike the other names, which
        // are all lower case.
        lSql17.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
        lSql17.finish();
        Sql lSql18 = newSql();
        lSql18.setId("questiontypes_l");
        lSql18.start();
        lSql18.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
        lSql18.finish();
        Sql lSql19 = newSql();
        lSql19.setId("questiontypes_l");
        lSql19.start();
        lSql19.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
        lSql19.finish();
        // Maps the logged-in user name cusername to its subject id. CURR_SUBJECT_ID_S then serves
        // as the default subject, the first argument of the role lookup, a question query argument
        // and a hidden field printed by dialogSection.
        Sql lSql21 = newSql();
        lSql21.setId("stmt_10");
        lSql21.start();
        lSql21.append("/*Haal huidige gebruiker*/\n");
        lSql21.append("SELECT\n");
        lSql21.append("SUBJECT_ID CURR_SUBJECT_ID_S\n");
        lSql21.append("FROM XAM_SUBJECT_USER\n");
        lSql21.addParameters(this.resolve("%cusername%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql21.append("WHERE SUBJECT_DESCRIPTION = ?\n");
        lSql21.finish();
        Assign lAssign22 = newAssign();
        lAssign22.setScope("flash");
        lAssign22.start();
        // Stored again with flash scope under the same name, the name submitSection reads when it
        // builds CURR_SUBJECT_ID.
        lAssign22.assign("CURR_SUBJECT_ID_S", ""+resolve("%CURR_SUBJECT_ID_S%", Dialog.ESCAPING.NONE)+"");
        lAssign22.finish();
        Assign lAssign23 = newAssign();
        lAssign23.start();
        // NEXTURL is kept under its own name so dialogSection can print it into the hidden
        // NEXTURL_F field.
        lAssign23.assign("NEXTURL", ""+resolve("%NEXTURL%", Dialog.ESCAPING.NONE)+"");
        lAssign23.finish();
        // Reads the task named by P_TASK_ID. Its SUBJECT_ID, INTAKE_ID and INTAKE_ANSWER_ID come
        // back as P_SUBJECT_ID_S, SRC_INTAKE_ID and SRC_INTAKE_ANSWER_ID, which the question query
        // uses for labels and defaults taken from an earlier intake.
        Sql lSql24 = newSql();
        lSql24.setId("stmt_14");
        lSql24.start();
        lSql24.append("/*Haal task gegevens*/\n");
        lSql24.append("SELECT\n");
        lSql24.append("TASK_ID \"TASK_ID_S\",\n");
        lSql24.append("SEQUENCE_ID \"SEQUENCE_ID_S\",\n");
        lSql24.append("SUBJECT_ID \"P_SUBJECT_ID_S\",\n");
        lSql24.append("LABEL \"LABEL_S\",\n");
        lSql24.append("INTAKE_ID \"SRC_INTAKE_ID\",\n");
        lSql24.append("INTAKE_ANSWER_ID \"SRC_INTAKE_ANSWER_ID\",\n");
        lSql24.append("OWNER_ID \"OWNER_ID_S\"\n");
        lSql24.append("FROM XAM_TASK\n");
        lSql24.addParameters(this.resolve("%P_TASK_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql24.append("WHERE TASK_ID = ?\n");
        lSql24.finish();
        // TASK_ID and SEQUENCE_ID are stored in flash scope; submitSection passes them to
        // XAM_RULES.evaluate and deletes the task by TASK_ID.
        Assign lAssignTask = newAssign();
        lAssignTask.setScope("flash");
        lAssignTask.start();
        lAssignTask.assign("TASK_ID", ""+resolve("%TASK_ID_S%", Dialog.ESCAPING.NONE)+"");
        lAssignTask.assign("SEQUENCE_ID", ""+resolve("%SEQUENCE_ID_S%", Dialog.ESCAPING.NONE)+"");
        lAssignTask.finish();
        // Picks the subject: a subject from the task wins; otherwise P_SUBJECT_ID keeps the value
        // from the XAM_SUBJECT lookup. Both branches set CURR_SUBJECT_ID_S as the default value of
        // P_SUBJECT_ID.
        if (!resolve("%P_SUBJECT_ID_S%").equals(""))
        {
            Assign lAssign25 = newAssign();
            lAssign25.setDefault(""+resolve("%CURR_SUBJECT_ID_S%", Dialog.ESCAPING.NONE)+"");
            lAssign25.start();
            lAssign25.assign("P_SUBJECT_ID", ""+resolve("%P_SUBJECT_ID_S%", Dialog.ESCAPING.NONE)+"");
            lAssign25.finish();
        }
        else
        {
            Assign lAssign26 = newAssign();
            lAssign26.setDefault(""+resolve("%CURR_SUBJECT_ID_S%", Dialog.ESCAPING.NONE)+"");
            lAssign26.start();
            lAssign26.assign("P_SUBJECT_ID", ""+resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE)+"");
            lAssign26.finish();
        }
        // Turns the pair of current user subject and target subject into a role through
        // XAM_GET_ROLE_ID and reads that role's POSITION. The question query uses this position as
        // a 1-based bit number in the rights masks.
        Sql lSql27 = newSql();
        lSql27.setId("roleposition");
        lSql27.start();
        lSql27.append("SELECT\n");
        lSql27.append("P.POSITION \"ROLE_POS\"\n");
        lSql27.append("FROM XAM_ROLE_POSITION P\n");
        // Bind order matters here: the current user's subject first, then the target subject,
        // matching the two markers of XAM_GET_ROLE_ID.
        lSql27.addParameters(this.resolve("%CURR_SUBJECT_ID_S%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql27.addParameters(this.resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql27.append("WHERE P.ROLE_ID = XAM_GET_ROLE_ID(?,?)\n");
        lSql27.finish();
        // ROLE_POS gets "0" as its default before the rights masks below use it.
        Assign lAssign28 = newAssign();
        lAssign28.setDefault("0");
        lAssign28.start();
        lAssign28.assign("ROLE_POS", ""+resolve("%ROLE_POS%", Dialog.ESCAPING.NONE)+"");
        lAssign28.finish();
        // Main question list, stored under id questions and iterated by several loops here and in
        // dialogSection. Its 23 markers are bound in text order, so any edit to the SQL must move
        // the matching addParameters call with it. Rows come from the context_questions table
        // function joined to xam_displaytype and outer-joined to XAM_TASK_PARAM.
        Sql lSql29 = newSql();
        lSql29.setId("questions");
        lSql29.start();
        lSql29.append("select\n");
        lSql29.append("/*First part get from information*/\n");
        lSql29.append("mq.QUESTION_ID,\n");
        lSql29.append("mq.QUESTIONTYPE_ID,\n");
        lSql29.append("mq.MULTIPLE QUESTION_MULTIPLE,\n");
        lSql29.append("mq.SET_ID,\n");
        // QUESTION_TEXT: dynamic-label questions are rendered by XAM_GETDYNAMICLABEL with subject
        // and task. Other questions that have a task label show the grid answer named by that
        // label, after the literal {SUBJECT_ID} in the label is replaced by the subject id, so
        // label X{SUBJECT_ID} with subject 42 becomes X42. All remaining questions keep their
        // stored text.
        lSql29.append("CASE\n");
        lSql29.addParameters(this.resolve("%QT_DYNAMICLABEL%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql29.append("WHEN mq.QUESTIONTYPE_ID = ? then\n");
        lSql29.addParameters(this.resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql29.addParameters(this.resolve("%P_TASK_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql29.append("XAM_GETDYNAMICLABEL(mq.QUESTION_TEXT, ?, ?)\n");
        lSql29.append("WHEN T.LABEL IS NOT NULL then\n");
        lSql29.addParameters(this.resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql29.addParameters(this.resolve("%SRC_INTAKE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql29.addParameters(this.resolve("%SRC_INTAKE_ANSWER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql29.append("XAM_GRID.get_answer_by_grid(replace(T.LABEL,'{SUBJECT_ID}',?),?, ?, ',', 'dd-mm-yyyy')\n");
        lSql29.append("else\n");
        lSql29.append("mq.QUESTION_TEXT END \"QUESTION_TEXT\",\n");
        lSql29.append("/*Second general display*/\n");
        lSql29.addParameters(this.resolve("%ROLE_POS%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        // Rights are bit masks in which bit ROLE_POS, counted from 1, grants the right. With
        // ROLE_POS 3 the mask is power(2,2) = 4, so RIGHTS_VIEW 5 (binary 101) keeps the help text
        // and the display code, while RIGHTS_VIEW 3 (binary 011) gives bitand 0, an empty help
        // text and the display hidden.
        lSql29.append("decode(bitand(mq.RIGHTS_VIEW,power(2,? -1)),0, '', mq.QUESTION_HELP) \"QUESTION_HELP\",\n");
        lSql29.addParameters(this.resolve("%ROLE_POS%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql29.append("decode(bitand(mq.RIGHTS_VIEW,power(2,? -1)), 0,'hidden', d.DISPLAYTYPE_CODE) \"QUESTION_DISPLAY\",\n");
        lSql29.append("d.DISPLAYTYPE_MULTISELECT \"QUESTION_MULTISELECT\",\n");
        lSql29.append("d.DISPLAYTYPE_MAXLENGTH \"QUESTION_MAXLENGTH\",\n");
        // QUESTION_FORMAT adds or strips the |bok suffix according to MANDATORY: a mandatory
        // number|bok becomes number, and an optional number becomes number|bok. Mandatory
        // questions without a format get one from their display code (checkbox, radio,
        // date_picker, popup) or blank; optional ones without a format get an empty string.
        // dialogSection prints the result as the item's validate attribute.
        lSql29.append("case\n");
        lSql29.append("when mq.MANDATORY=1 and d.DISPLAYTYPE_FORMAT like '%|bok' then\n");
        lSql29.append("replace(d.DISPLAYTYPE_FORMAT, '|bok')\n");
        lSql29.append("when mq.MANDATORY=1 and d.DISPLAYTYPE_FORMAT is null and d.DISPLAYTYPE_CODE like 'checkbox%' then 'checkbox|1'\n");
        lSql29.append("when mq.MANDATORY=1 and d.DISPLAYTYPE_FORMAT is null and d.DISPLAYTYPE_CODE like 'radio%' then 'radio'\n");
        lSql29.append("when mq.MANDATORY=1 and d.DISPLAYTYPE_FORMAT is null and d.DISPLAYTYPE_CODE = 'date_picker' then 'date|dd/mm/yyyy|-'\n");
        lSql29.append("when mq.MANDATORY=1 and d.DISPLAYTYPE_FORMAT is null and d.DISPLAYTYPE_CODE = 'popup' then 'select'\n");
        lSql29.append("when mq.MANDATORY=1 and d.DISPLAYTYPE_FORMAT is null then 'blank'\n");
        lSql29.append("when mq.MANDATORY=0 and (d.DISPLAYTYPE_FORMAT is not null and d.DISPLAYTYPE_FORMAT not like '%|bok') then\n");
        lSql29.append("d.DISPLAYTYPE_FORMAT || '|bok'\n");
        lSql29.append("when mq.MANDATORY=0 and d.DISPLAYTYPE_FORMAT is null then\n");
        lSql29.append("''\n");
        lSql29.append("else\n");
        lSql29.append("d.DISPLAYTYPE_FORMAT\n");
        lSql29.append("end \"QUESTION_FORMAT\",\n");
        lSql29.append("d.DISPLAYTYPE_ROWS \"QUESTION_ROWS\",\n");
        lSql29.append("d.DISPLAYTYPE_COLS \"QUESTION_COLS\",\n");
        // Linebreak flag 1 becomes 'true' and any other value 'false', ready for the item's
        // linebreak attribute.
        lSql29.append("decode(d.DISPLAYTYPE_LINEBREAK, 1, 'true', 'false')\n");
        lSql29.append("QUESTION_LINEBREAK,\n");
        // A question is read-only for this role only when neither its create bit nor its edit bit
        // at ROLE_POS is set; either bit alone makes it editable.
        lSql29.append("CASE\n");
        lSql29.addParameters(this.resolve("%ROLE_POS%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql29.addParameters(this.resolve("%ROLE_POS%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql29.append("WHEN bitand(mq.RIGHTS_CREATE,power(2,? -1)) = 0 AND bitand(mq.RIGHTS_EDIT,power(2,? -1)) = 0 then\n");
        lSql29.append("'true'\n");
        lSql29.append("else\n");
        lSql29.append("'false'\n");
        lSql29.append("END \"READONLY\",\n");
        lSql29.append("/*Third part additional display*/\n");
        // DEFAULT_VALUE prefers a task label answer: dynamic-label questions join several grid
        // answers with their own separator string, while other labelled questions join them with a
        // comma. Without a task label, the stored default is passed through GETDEFAULTVALUE and
        // every # in the result becomes %.
        lSql29.append("CASE\n");
        lSql29.addParameters(this.resolve("%QT_DYNAMICLABEL%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql29.append("WHEN mq.QUESTIONTYPE_ID = ? AND T.LABEL IS NOT NULL then\n");
        lSql29.addParameters(this.resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql29.addParameters(this.resolve("%SRC_INTAKE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql29.addParameters(this.resolve("%SRC_INTAKE_ANSWER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql29.append("XAM_GRID.get_answer_by_grid(replace(T.LABEL,'{SUBJECT_ID}',?),?, ?, '_LT_br/_GT_','dd-mm-yyyy')\n");
        lSql29.append("WHEN T.LABEL IS NOT NULL THEN\n");
        lSql29.addParameters(this.resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql29.addParameters(this.resolve("%SRC_INTAKE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql29.addParameters(this.resolve("%SRC_INTAKE_ANSWER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql29.append("XAM_GRID.get_answer_by_grid(replace(T.LABEL,'{SUBJECT_ID}',?),?, ?, ',', 'dd-mm-yyyy')\n");
        lSql29.append("ELSE\n");
        lSql29.append("replace(xam_intakes.GETDEFAULTVALUE(mq.DEFAULT_VALUE), '#', '%')\n");
        lSql29.append("END \"DEFAULT_VALUE\",\n");
        // Comment questions get a label span of 2 and every other type gets 1.
        lSql29.addParameters(this.resolve("%QT_COMMENT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql29.append("decode(mq.QUESTIONTYPE_ID, ?, 2, 1) \"QUESTION_LSPAN\"\n");
        lSql29.append("from\n");
        // context_questions receives context, intake, subject and current user, in that order.
        lSql29.addParameters(this.resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql29.addParameters(this.resolve("%P_INTAKE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql29.addParameters(this.resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql29.addParameters(this.resolve("%CURR_SUBJECT_ID_S%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql29.append("table(xam_intakes.context_questions(?,?,?,?)) mq,\n");
        lSql29.append("xam_displaytype d,\n");
        lSql29.append("XAM_TASK_PARAM T\n");
        // (+) marks the outer-joined XAM_TASK_PARAM side. The task id filter carries (+) as well,
        // so it only limits which param rows join and keeps questions that have none, with T.LABEL
        // null.
        lSql29.append("WHERE T.QUESTION_ID (+)= mq.QUESTION_ID\n");
        lSql29.addParameters(this.resolve("%P_TASK_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql29.append("AND T.TASK_ID (+)= ?\n");
        lSql29.append("and mq.displaytype_id = d.DISPLAYTYPE_ID\n");
        // NULLS FIRST applies only to SET_ORDER, so within one display order the rows without a
        // set order come before set members.
        lSql29.append("ORDER BY mq.DISPLAY_ORDER, mq.SET_ORDER NULLS FIRST\n");
        lSql29.finish();
        // Narrows the question list to comment questions. The WHERE opens with 1=0 so that every
        // appended or-clause has a left operand and an empty question list matches nothing. For
        // questions 5 and 7 the text becomes WHERE (1=0 or q.QUESTION_ID = ? or q.QUESTION_ID = ?)
        // AND q.QUESTIONTYPE_ID = ?, bound to 5, 7 and QT_COMMENT.
        Sql lSql30 = newSql();
        lSql30.setId("comments");
        lSql30.start();
        lSql30.append("SELECT\n");
        lSql30.append("q.QUESTION_ID COMMENT_ID\n");
        lSql30.append("FROM XAM_QUESTION q\n");
        lSql30.append("WHERE (1=0\n");
        Loop lSqlLoop136Loop = newLoop();
        lSqlLoop136Loop.setOver("questions");
        lSqlLoop136Loop.start();
        // Each pass adds one bind and one or-clause for the current row of questions.
        while (lSqlLoop136Loop.isTrue())
        {
        lSql30.addParameters(this.resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql30.append("or q.QUESTION_ID = ?\n");
        }
        lSql30.append(")\n");
        lSql30.addParameters(this.resolve("%QT_COMMENT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql30.append("AND q.QUESTIONTYPE_ID = ?\n");
        lSql30.finish();
        // Loads one text file per comment question, with both id and filename set to
        // comment_<question id>; dialogSection prints its CONTENT as the item label instead of
        // QUESTION_TEXT.
        Loop lLoop32 = newLoop();
        lLoop32.setOver("comments");
        lLoop32.start();
        while (lLoop32.isTrue())
        {
            Textfile lTextfile31 = newTextfile();
            lTextfile31.setId("comment_"+resolve("%COMMENT_ID%", Dialog.ESCAPING.NONE)+"");
            lTextfile31.setFilename("comment_"+resolve("%COMMENT_ID%", Dialog.ESCAPING.NONE)+"");
            lTextfile31.start();
            lTextfile31.finish();
        }
        lLoop32.finish();
        // Same 1=0 construction, this time keeping the single- and multi-select questions, which
        // each get their own option list below.
        Sql lSql33 = newSql();
        lSql33.setId("sel_questions");
        lSql33.start();
        lSql33.append("SELECT\n");
        lSql33.append("q.QUESTION_ID SELECTION_ID\n");
        lSql33.append("FROM XAM_QUESTION q\n");
        lSql33.append("WHERE (1=0\n");
        Loop lSqlLoop138Loop = newLoop();
        lSqlLoop138Loop.setOver("questions");
        lSqlLoop138Loop.start();
        while (lSqlLoop138Loop.isTrue())
        {
        lSql33.addParameters(this.resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql33.append("or q.QUESTION_ID = ?\n");
        }
        lSql33.append(")\n");
        lSql33.addParameters(this.resolve("%QT_SINGLE_SEL%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql33.addParameters(this.resolve("%QT_MULTI_SEL%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql33.append("AND q.QUESTIONTYPE_ID IN (?, ?)\n");
        lSql33.finish();
        Loop lLoop35 = newLoop();
        lLoop35.setOver("sel_questions");
        lLoop35.start();
        // Each option list is stored under <question id>_questionanswers, the id dialogSection
        // rebuilds from QUESTION_ID. HASMANUALINPUT 1 becomes 'true' and is printed as the
        // option's elseItem attribute.
        while (lLoop35.isTrue())
        {
            Sql lSql34 = newSql();
            lSql34.setId(""+resolve("%SELECTION_ID%", Dialog.ESCAPING.NONE)+"_questionanswers");
            lSql34.start();
            lSql34.append("SELECT\n");
            lSql34.append("QUESTIONANSWER_ID \"ANSWER_ID_S\",\n");
            lSql34.append("QUESTIONANSWER_VALUE \"ANSWER_VALUE_S\",\n");
            lSql34.append("CASE WHEN\n");
            lSql34.append("QUESTIONANSWER_HASMANUALINPUT = 1 then 'true' else 'false'\n");
            lSql34.append("END \"ANSWER_HASMANUALINPUT_S\"\n");
            lSql34.append("FROM XAM_QUESTIONANSWER\n");
            lSql34.addParameters(this.resolve("%SELECTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql34.append("WHERE QUESTION_ID = ?\n");
            // Ordered by the configured answer order, then by id and value, so options with equal
            // order still come out in a fixed sequence.
            lSql34.append("ORDER BY QUESTION_ID,QUESTIONANSWER_ORDER, QUESTIONANSWER_ID, QUESTIONANSWER_VALUE\n");
            lSql34.finish();
        }
        lLoop35.finish();
        // Questions of type single_sel_q take their options from a query function instead of
        // XAM_QUESTIONANSWER; the single marker in IN (?) is QT_SINGLE_SEL_Q.
        Sql lSql36 = newSql();
        lSql36.setId("sel_queries");
        lSql36.start();
        lSql36.append("SELECT\n");
        lSql36.append("q.QUESTION_ID SELECTION_ID\n");
        lSql36.append("FROM XAM_QUESTION q\n");
        lSql36.append("WHERE (1=0\n");
        Loop lSqlLoop141Loop = newLoop();
        lSqlLoop141Loop.setOver("questions");
        lSqlLoop141Loop.start();
        while (lSqlLoop141Loop.isTrue())
        {
        lSql36.addParameters(this.resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql36.append("or q.QUESTION_ID = ?\n");
        }
        lSql36.append(")\n");
        lSql36.addParameters(this.resolve("%QT_SINGLE_SEL_Q%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql36.append("AND q.QUESTIONTYPE_ID IN (?)\n");
        lSql36.finish();
        Loop lLoop38 = newLoop();
        lLoop38.setOver("sel_queries");
        lLoop38.start();
        while (lLoop38.isTrue())
        {
            Sql lSql37 = newSql();
            lSql37.setId(""+resolve("%SELECTION_ID%", Dialog.ESCAPING.NONE)+"_queryanswers");
            lSql37.start();
            lSql37.append("SELECT\n");
            // Option values are built as RES_ID^^RES_VALUE. submitSection splits the posted value
            // on ^^, storing element 1 as the answer and element 2 as fallback else text; RES_ID 9
            // with RES_VALUE Red posts as 9^^Red.
            lSql37.append("RES_ID ||'^^'||RES_VALUE \"ANSWER_ID_S\",\n");
            lSql37.append("RES_VALUE \"ANSWER_VALUE_S\",\n");
            lSql37.append("'false' \"ANSWER_HASMANUALINPUT_S\" FROM\n");
            lSql37.addParameters(this.resolve("%SELECTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql37.addParameters(this.resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql37.addParameters(this.resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql37.append("table(xam_queries.getvalues(?,?,?))\n");
            lSql37.finish();
        }
        lLoop38.finish();
        // For each question, stores its existing answers under <question id>_answers and loads the
        // text files of its text and assessment answers. Both answer variants below select the
        // same columns, so dialogSection handles them alike.
        Loop lLoop44 = newLoop();
        lLoop44.setOver("questions");
        lLoop44.start();
        while (lLoop44.isTrue())
        {
            // A string comparison: only the exact value "1" selects the intake branch, and every
            // other value reads the latest grid answers for the subject.
            if (!resolve("%QUESTION_MULTIPLE%").equals("1"))
            {
                Sql lSql39 = newSql();
                lSql39.setId(""+resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE)+"_answers");
                lSql39.start();
                lSql39.append("SELECT\n");
                lSql39.append("INTAKE_ANSWER_ID\t\t\"INTAKE_ANSWER_ID_S\",\n");
                // CONTENT_S takes the first filled form of the answer: query-select answers as
                // number^^text (the same shape as their option values), then the chosen option id,
                // then a number, a DD-MM-YYYY date, and finally the text.
                lSql39.append("CASE\n");
                lSql39.addParameters(this.resolve("%QT_SINGLE_SEL_Q%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql39.append("WHEN QUESTIONTYPE_ID = ? THEN ANSWER_NUMBER ||'^^'|| ANSWER_TEXT\n");
                lSql39.append("WHEN QUESTIONANSWER_ID IS NOT NULL THEN TO_CHAR(QUESTIONANSWER_ID)\n");
                lSql39.append("WHEN ANSWER_NUMBER IS NOT NULL THEN TO_CHAR(ANSWER_NUMBER)\n");
                lSql39.append("WHEN ANSWER_DATE IS NOT NULL THEN TO_CHAR(ANSWER_DATE, 'DD-MM-YYYY')\n");
                lSql39.append("ELSE ANSWER_TEXT\n");
                lSql39.append("END\t\t\t\t\t\t\"CONTENT_S\",\n");
                lSql39.append("ANSWER_TEXT\t\t\t\t\"TEXT_S\",\n");
                // Answers outside a set get sequence 1 through NVL; dialogSection prints it as the
                // content's group_order.
                lSql39.append("NVL(SET_SEQUENCE,1) \t\t\t\"CONTENT_SEQ_S\",\n");
                // FILECONTENT_S and DIFFCONTENT_S name the files for text and assessment answers,
                // <intake answer id>_xam_intake_answer and <intake answer
                // id>_xam_intake_answer_clean; other types get null.
                lSql39.append("CASE\n");
                lSql39.addParameters(this.resolve("%QT_TEXT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql39.addParameters(this.resolve("%QT_ASSESSMENT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql39.append("WHEN ia.QUESTIONTYPE_ID = ? OR ia.QUESTIONTYPE_ID = ? THEN TO_CHAR(ia.INTAKE_ANSWER_ID || '_xam_intake_answer')\n");
                lSql39.append("END \t\t\t\t\t\"FILECONTENT_S\",\n");
                lSql39.append("CASE\n");
                lSql39.addParameters(this.resolve("%QT_ASSESSMENT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql39.append("WHEN ia.QUESTIONTYPE_ID = ? THEN TO_CHAR(ia.INTAKE_ANSWER_ID || '_xam_intake_answer_clean')\n");
                lSql39.append("END \t\t\t\t\t\"DIFFCONTENT_S\"\n");
                lSql39.addParameters(this.resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql39.addParameters(this.resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                // GET_ANSWERS is asked for the 'last' answers of this subject and question,
                // without reference to the current intake.
                lSql39.append("FROM table(XAM_GRID.GET_ANSWERS(?,?,'last')) ia\n");
                lSql39.finish();
            }
            else
            {
                Sql lSql40 = newSql();
                lSql40.setId(""+resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE)+"_answers");
                lSql40.start();
                lSql40.append("SELECT\n");
                lSql40.append("INTAKE_ANSWER_ID\t\t\"INTAKE_ANSWER_ID_S\",\n");
                lSql40.append("CASE\n");
                lSql40.addParameters(this.resolve("%QT_SINGLE_SEL_Q%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql40.append("WHEN QUESTIONTYPE_ID = ? THEN ANSWER_NUMBER ||'^^'|| ANSWER_TEXT\n");
                lSql40.append("WHEN QUESTIONANSWER_ID IS NOT NULL THEN TO_CHAR(QUESTIONANSWER_ID)\n");
                lSql40.append("WHEN ANSWER_NUMBER IS NOT NULL THEN TO_CHAR(ANSWER_NUMBER)\n");
                lSql40.append("WHEN ANSWER_DATE IS NOT NULL THEN TO_CHAR(ANSWER_DATE, 'DD-MM-YYYY')\n");
                lSql40.append("ELSE ANSWER_TEXT\n");
                lSql40.append("END\t\t\t\t\t\t\"CONTENT_S\",\n");
                lSql40.append("ANSWER_TEXT\t\t\t\t\"TEXT_S\",\n");
                lSql40.append("NVL(SET_SEQUENCE,1) \t\t\t\"CONTENT_SEQ_S\",\n");
                lSql40.append("CASE\n");
                lSql40.addParameters(this.resolve("%QT_TEXT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql40.addParameters(this.resolve("%QT_ASSESSMENT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql40.append("WHEN ia.QUESTIONTYPE_ID = ? OR ia.QUESTIONTYPE_ID = ? THEN TO_CHAR(ia.INTAKE_ANSWER_ID || '_xam_intake_answer')\n");
                lSql40.append("END \t\t\t\t\t\"FILECONTENT_S\",\n");
                lSql40.append("CASE\n");
                lSql40.addParameters(this.resolve("%QT_ASSESSMENT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql40.append("WHEN ia.QUESTIONTYPE_ID = ? THEN TO_CHAR(ia.INTAKE_ANSWER_ID || '_xam_intake_answer_clean')\n");
                lSql40.append("END \t\t\t\t\t\"DIFFCONTENT_S\"\n");
                // Unlike the grid branch, this one reads XAM_INTAKE_ANSWER rows of the current
                // P_INTAKE_ID directly.
                lSql40.append("FROM XAM_INTAKE_ANSWER ia\n");
                lSql40.addParameters(this.resolve("%P_INTAKE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql40.append("WHERE ia.INTAKE_ID = ?\n");
                lSql40.addParameters(this.resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql40.append("AND ia.QUESTION_ID = ?\n");
                lSql40.finish();
            }
            // Lists this subject's latest text and assessment answers for the question. The id
            // files is reused on every question pass, and submitSection uses the same id for a
            // different query.
            Sql lSql41 = newSql();
            lSql41.setId("files");
            lSql41.start();
            lSql41.append("SELECT\n");
            lSql41.append("INTAKE_ANSWER_ID\n");
            lSql41.addParameters(this.resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql41.addParameters(this.resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql41.append("FROM TABLE(XAM_GRID.GET_ANSWERS(?, ?, 'last'))\n");
            lSql41.addParameters(this.resolve("%QT_TEXT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql41.addParameters(this.resolve("%QT_ASSESSMENT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql41.append("WHERE  (QUESTIONTYPE_ID = ? OR QUESTIONTYPE_ID = ?)\n");
            lSql41.finish();
            Loop lLoop43 = newLoop();
            lLoop43.setOver("files");
            lLoop43.start();
            // Each answer's text is loaded from <id>_xam_intake_answer under id <id>_content, the
            // name dialogSection loops over to print the answer body.
            while (lLoop43.isTrue())
            {
                Textfile lTextfile42 = newTextfile();
                lTextfile42.setId(""+resolve("%INTAKE_ANSWER_ID%", Dialog.ESCAPING.NONE)+"_content");
                lTextfile42.setFilename(""+resolve("%INTAKE_ANSWER_ID%", Dialog.ESCAPING.NONE)+"_xam_intake_answer");
                lTextfile42.start();
                lTextfile42.finish();
                // Only assessment answers also load the _clean file as <id>_diffcontent. The type
                // compared is whatever %QUESTIONTYPE_ID% resolves to at this point, since the
                // files query selects only INTAKE_ANSWER_ID.
                if (resolve("%QUESTIONTYPE_ID%").equals(this.resolve("%QT_ASSESSMENT%")))
                {
                    Textfile lTextfileDiff = newTextfile();
                    lTextfileDiff.setId(""+resolve("%INTAKE_ANSWER_ID%", Dialog.ESCAPING.NONE)+"_diffcontent");
                    lTextfileDiff.setFilename(""+resolve("%INTAKE_ANSWER_ID%", Dialog.ESCAPING.NONE)+"_xam_intake_answer_clean");
                    lTextfileDiff.start();
                    lTextfileDiff.finish();
                }
            }
            lLoop43.finish();
        }
        lLoop44.finish();
    }
    

    /**
     * Writes the page as a diag markup document from the results prepared in loadSection: a save
     * button, the questionnaire field with one item per question, three hidden fields and a back
     * button. Captions come from cTranslations at iLanguageIdx; the other values come from
     * resolve.
     */
    @Override
    @SuppressWarnings("unused")
    protected void dialogSection()
    {
        iAuthRoles = this.getAnnotation("role");

        if (iAuthRoles != null)
        {
            String lRole = this.getRole();
            log4j.info("Current role: " + this.getRole());
            log4j.info("Required roles: " + iAuthRoles);
    
            if (lRole == null || lRole.equals(""))
            {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            else if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
            {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

        iLanguageIdx = getLanguageIdx(cLanguages);

        // The css attribute resolves twice: the value of %cmode% forms the outer name, so a cmode
        // of edit reads %edit_CSS%. The base attribute gets a / appended after DD_PUB_BASE_URL.
        print("<diag revision=\"$Revision: 1.5 $\" name=\""+cTranslations[0][iLanguageIdx]+"\" klantlogo=\""); print(resolve("%COMM_LOGO%")); print("\" id=\""); print(resolve("%cddid%")); print("\" css=\""); print(resolve("%"+resolve("%cmode%")+"_CSS%")); print("\" user=\""); print(resolve("%cusername%")); print("\" base=\""); print(resolve("%DD_PUB_BASE_URL%")); print("/\" sub_base=\""); print(resolve("%DD_SUB_NAME%")); print("\">");
        print("<attrset>");
        // The save button's lock attribute joins LCK_XAM_SAVE and P_READONLY with a comma.
        print("<attr fieldtype=\"submit_button\" id=\"save\" button_label=\""+cTranslations[1][iLanguageIdx]+"\" fspan=\"1\" mode=\"bottom\" lock=\""); print(resolve("%LCK_XAM_SAVE%")); print(","); print(resolve("%P_READONLY%")); print("\">");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        // The orderid ordergroup set here and the elseItemId _else on each item are the suffixes
        // that submitSection appends to a posted entry name to read its set sequence and its else
        // text.
        print("<attr fieldtype=\"questionnaire\" fspan=\"1\" id=\"FORM_F\" orderid=\"ordergroup\" readonly=\""); print(resolve("%P_READONLY%")); print("\">");
        Loop lLoop69 = newLoop();
        lLoop69.setOver("questions");
        lLoop69.start();
        while (lLoop69.isTrue())
        {
            // One item per row of questions. fieldtype is q_ followed by QUESTION_DISPLAY, so a
            // question the role may not view becomes q_hidden. size repeats QUESTION_COLS, and
            // showValue, minvalue and maxvalue are the same fixed values for every item.
            print("<item helpText=\""); print(resolve("%QUESTION_HELP%")); print("\" img=\""); print(resolve("%QUESTION_IMAGE%")); print("\" group_id=\""); print(resolve("%SET_ID%")); print("\" id=\""); print(resolve("%QUESTION_ID%")); print("\" fieldtype=\"q_"); print(resolve("%QUESTION_DISPLAY%")); print("\" lalign=\"left\" lvalign=\"top\" lwidth=\""); print(resolve("%QUESTION_LWIDTH%")); print("\" lspan=\""); print(resolve("%QUESTION_LSPAN%")); print("\" wrap=\"true\" align=\"left\" validate=\""); print(resolve("%QUESTION_FORMAT%")); print("\" linebreak=\""); print(resolve("%QUESTION_LINEBREAK%")); print("\" maxlength=\""); print(resolve("%QUESTION_MAXLENGTH%")); print("\" repeatable=\""); print(resolve("%QUESTION_MULTISELECT%")); print("\" rows=\""); print(resolve("%QUESTION_ROWS%")); print("\" cols=\""); print(resolve("%QUESTION_COLS%")); print("\" size=\""); print(resolve("%QUESTION_COLS%")); print("\" showValue=\"false\" minvalue=\"0\" maxvalue=\"100\" default=\""); print(resolve("%DEFAULT_VALUE%")); print("\" lock=\""); print(resolve("%HIDE%")); print("\" readonly=\""); print(resolve("%READONLY%")); print("\" elseItemId=\"_else\">");
            print("<label>");
            // Comment questions take their label from the comment_<question id> file loaded
            // earlier; all others print QUESTION_TEXT.
            if (resolve("%QUESTIONTYPE_ID%").equals(this.resolve("%QT_COMMENT%")))
            {
                Loop lLoop53 = newLoop();
                lLoop53.setOver("comment_"+resolve("%QUESTION_ID%")+"");
                lLoop53.start();
                while (lLoop53.isTrue())
                {
                    print(resolve("%CONTENT%"));
                }
                lLoop53.finish();
            }
            else
            {
                print(resolve("%QUESTION_TEXT%"));
            }
            print("</label>");
            // Single- and multi-select questions list their fixed options from <question
            // id>_questionanswers.
            if (resolve("%QUESTIONTYPE_ID%").equals(this.resolve("%QT_SINGLE_SEL%")) || resolve("%QUESTIONTYPE_ID%").equals(this.resolve("%QT_MULTI_SEL%")))
            {
                Loop lLoop56 = newLoop();
                lLoop56.setOver(""+resolve("%QUESTION_ID%")+"_questionanswers");
                lLoop56.start();
                while (lLoop56.isTrue())
                {
                    print("<option value=\""); print(resolve("%ANSWER_ID_S%")); print("\" label=\""); print(resolve("%ANSWER_VALUE_S%")); print("\" elseItem=\""); print(resolve("%ANSWER_HASMANUALINPUT_S%")); print("\">");
                    print("</option>");
                }
                lLoop56.finish();
            }
            // Query-select questions get an empty option printed ahead of their query rows, so the
            // list begins with a blank value.
            if (resolve("%QUESTIONTYPE_ID%").equals(this.resolve("%QT_SINGLE_SEL_Q%")))
            {
                print("<option value=\"\" label=\"\" elseItem=\"false\">");
                print("</option>");
            }
            // The query rows follow from <question id>_queryanswers, with values still in the
            // RES_ID^^RES_VALUE form.
            if (resolve("%QUESTIONTYPE_ID%").equals(this.resolve("%QT_SINGLE_SEL_Q%")))
            {
                Loop lLoop59 = newLoop();
                lLoop59.setOver(""+resolve("%QUESTION_ID%")+"_queryanswers");
                lLoop59.start();
                while (lLoop59.isTrue())
                {
                    print("<option value=\""); print(resolve("%ANSWER_ID_S%")); print("\" label=\""); print(resolve("%ANSWER_VALUE_S%")); print("\" elseItem=\""); print(resolve("%ANSWER_HASMANUALINPUT_S%")); print("\">");
                    print("</option>");
                }
                lLoop59.finish();
            }
            // Each existing answer becomes a content element, with its set sequence as
            // group_order.
            Loop lLoop68 = newLoop();
            lLoop68.setOver(""+resolve("%QUESTION_ID%")+"_answers");
            lLoop68.start();
            while (lLoop68.isTrue())
            {
                print("<content group_order=\""); print(resolve("%CONTENT_SEQ_S%")); print("\">");
                // Text and assessment answers print the file body loaded under <intake answer
                // id>_content; every other type prints CONTENT_S directly.
                if (!resolve("%QUESTIONTYPE_ID%").equals(this.resolve("%QT_TEXT%")) && !resolve("%QUESTIONTYPE_ID%").equals(this.resolve("%QT_ASSESSMENT%")))
                {
                    print(resolve("%CONTENT_S%"));
                }
                else
                {
                    Loop lLoop62 = newLoop();
                    lLoop62.setOver(""+resolve("%INTAKE_ANSWER_ID_S%")+"_content");
                    lLoop62.start();
                    while (lLoop62.isTrue())
                    {
                        print(resolve("%CONTENT%"));
                    }
                    lLoop62.finish();
                }
                print("</content>");
                // Assessment answers also print the _diffcontent file body, placed after the
                // closing content tag.
                if (resolve("%QUESTIONTYPE_ID%").equals(this.resolve("%QT_ASSESSMENT%")))
                {
                    Loop lLoop65 = newLoop();
                    lLoop65.setOver(""+resolve("%INTAKE_ANSWER_ID_S%")+"_diffcontent");
                    lLoop65.start();
                    while (lLoop65.isTrue())
                    {
                        print(resolve("%CONTENT%"));
                    }
                    lLoop65.finish();
                }
                // elseContent uses CONTENT_S as its id and TEXT_S, the raw ANSWER_TEXT, as its
                // body.
                print("<elseContent id=\""); print(resolve("%CONTENT_S%")); print("\">");
                print(resolve("%TEXT_S%"));
                print("</elseContent>");
            }
            lLoop68.finish();
            print("</item>");
        }
        lLoop69.finish();
        print("</attr>");
        // Hidden fields carry values into the post: submitSection reads INTAKE_ID as the starting
        // intake id and NEXTURL_F for the error redirect and the next-target choice.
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
        print("<attrset>");
        // The back button's content is DD_URL followed by =endstream.
        print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\""+cTranslations[2][iLanguageIdx]+"\" fspan=\"1\" mode=\"bottom\">");
        print("<content>");
        print(resolve("%DD_URL%")); print("="); print("endstream");
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("</diag>");
    }
    

    /**
     * Stores the posted questionnaire. The steps run in this order because each reads names the
     * step before it set: P_INTAKE_ID from INTAKEADDEDIT, the staged rows, P_RETURN from saving,
     * then rules, task removal and NEXT_TARGET. Every saving step tests the target with comma
     * wrapping, so save matches while an empty target (,,) or saves does not.
     */
    @Override
    @SuppressWarnings("unused")
    protected void submitSection()
    {
        iAuthRoles = this.getAnnotation("role");

        if (iAuthRoles != null)
        {
            String lRole = this.getRole();
            log4j.info("Current role: " + this.getRole());
            log4j.info("Required roles: " + iAuthRoles);
    
            if (lRole == null || lRole.equals(""))
            {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            else if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
            {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

        iLanguageIdx = getLanguageIdx(cLanguages);

        // The twelve type lookups are repeated under id questiontypes_s and run for every target;
        // the file queries below compare QUESTIONTYPE_ID against QT_TEXT and QT_ASSESSMENT.
        Sql lSql83 = newSql();
        lSql83.setId("questiontypes_s");
        lSql83.start();
        lSql83.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
        lSql83.finish();
        Sql lSql84 = newSql();
        lSql84.setId("questiontypes_s");
        lSql84.start();
        lSql84.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
        lSql84.finish();
        Sql lSql85 = newSql();
        lSql85.setId("questiontypes_s");
        lSql85.start();
        lSql85.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
        lSql85.finish();
        Sql lSql86 = newSql();
        lSql86.setId("questiontypes_s");
        lSql86.start();
        lSql86.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
        lSql86.finish();
        Sql lSql87 = newSql();
        lSql87.setId("questiontypes_s");
        lSql87.start();
        lSql87.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
        lSql87.finish();
        Sql lSql88 = newSql();
        lSql88.setId("questiontypes_s");
        lSql88.start();
        lSql88.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
        lSql88.finish();
        Sql lSql89 = newSql();
        lSql89.setId("questiontypes_s");
        lSql89.start();
        lSql89.append("SELECT QUESTIONTYPE_ID  \"QT_ASSESSMENT\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'assessment'\n");
        lSql89.finish();
        Sql lSql90 = newSql();
        lSql90.setId("questiontypes_s");
        lSql90.start();
        lSql90.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
        lSql90.finish();
        Sql lSql91 = newSql();
        lSql91.setId("questiontypes_s");
        lSql91.start();
        lSql91.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
        lSql91.finish();
        Sql lSql92 = newSql();
        lSql92.setId("questiontypes_s");
        lSql92.start();
        lSql92.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
        lSql92.finish();
        Sql lSql93 = newSql();
        lSql93.setId("questiontypes_s");
        lSql93.start();
        lSql93.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
        lSql93.finish();
        Sql lSql94 = newSql();
        lSql94.setId("questiontypes_s");
        lSql94.start();
        lSql94.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
        lSql94.finish();
        if (",save,".contains(","+getTarget()+","))
        {
            // CURR_SUBJECT_ID comes from the CURR_SUBJECT_ID_S stored during load, and FORM_ID
            // from the posted FORM_ID_F.
            Assign lAssign96 = newAssign();
            lAssign96.start();
            lAssign96.assign("CURR_SUBJECT_ID", ""+resolve("%CURR_SUBJECT_ID_S%", Dialog.ESCAPING.NONE)+"");
            lAssign96.assign("FORM_ID", ""+resolve("%FORM_ID_F%", Dialog.ESCAPING.NONE)+"");
            lAssign96.finish();
        }
        if (",save,".contains(","+getTarget()+","))
        {
            // Creates or updates the intake: p_intake_id starts from the posted hidden INTAKE_ID,
            // and INTAKEADDEDIT receives it with context, subject and current user. The resulting
            // id is returned as P_INTAKE_ID, the name every later step uses, and the call's result
            // goes to P_RESULT.
            Sql lSql97 = newSql();
            lSql97.start();
            lSql97.append("DECLARE\n");
            lSql97.append("p_intake_id number;\n");
            lSql97.append("BEGIN\n");
            lSql97.addParameters(this.resolve("%INTAKE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql97.append("p_intake_id := ?;\n");
            lSql97.addParameters(this.resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql97.addParameters(this.resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql97.addParameters(this.resolve("%CURR_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql97.addParameters("P_RESULT", Sql.InOutType.OUT);
            lSql97.append("xam_intakes.INTAKEADDEDIT(p_intake_id,?, ?, ?, NULL,?);\n");
            lSql97.addParameters("P_INTAKE_ID", Sql.InOutType.OUT);
            lSql97.append("? := p_intake_id;\n");
            lSql97.append("END;\n");
            lSql97.finish();
        }
        if (",save,".contains(","+getTarget()+","))
        {
            // Empties the staging table before this request's answers are inserted; in Oracle
            // TRUNCATE is DDL and commits pending work implicitly.
            Sql lSql98 = newSql();
            lSql98.start();
            lSql98.append("TRUNCATE TABLE XAM_TMP_ANSWER\n");
            lSql98.finish();
        }
        // One pass per entry posted in the questionnaire field FORM_F; each entry stages at most
        // one row.
        Loop lLoop100 = newLoop();
        lLoop100.setOver("FORM_F");
        lLoop100.start();
        while (lLoop100.isTrue())
        {
            if (",save,".contains(","+getTarget()+","))
            {
                Sql lSql99 = newSql();
                lSql99.start();
                lSql99.append("INSERT INTO XAM_TMP_ANSWER\n");
                lSql99.append("(INTAKE_ID, ANSWER, ANSWER_ELSE, SET_SEQUENCE, QUESTION_ID)\n");
                lSql99.append("(SELECT\n");
                lSql99.addParameters(this.resolve("%P_INTAKE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql99.append("?,\n");
                // %%FORM_F%% nests the current FORM_F entry inside a second lookup and so reads
                // the value posted under that entry's name; %%FORM_F%_else% and
                // %%FORM_F%_ordergroup% read its companion fields. Answer and else text are both
                // cut to 256 characters, and the answer keeps only the first ^^ element, with the
                // second element as fallback else text.
                lSql99.addParameters(this.resolve("%%FORM_F%%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql99.append("list_element(substr(?,1,256), 1,'^^'),\n");
                lSql99.addParameters(this.resolve("%%FORM_F%_else%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql99.append("nvl(substr(?,1,256),\n");
                lSql99.addParameters(this.resolve("%%FORM_F%%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql99.append("list_element(substr(?,1,256), 2,'^^')),\n");
                lSql99.addParameters(this.resolve("%%FORM_F%_ordergroup%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql99.append("?,\n");
                // The question id is the entry name up to the first underscore: entry 12_3 gives
                // 12 with set sequence 3, and entry 12 is converted unchanged.
                lSql99.append("CASE\n");
                lSql99.addParameters(this.resolve("%FORM_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql99.append("WHEN INSTR(?, '_') != 0 then\n");
                lSql99.addParameters(this.resolve("%FORM_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql99.addParameters(this.resolve("%FORM_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql99.append("TO_NUMBER(SUBSTR(?, 1, INSTR(?, '_')-1))\n");
                lSql99.append("else\n");
                lSql99.addParameters(this.resolve("%FORM_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql99.append("TO_NUMBER(?)\n");
                lSql99.append("END\n");
                // An entry name containing #templateid makes the SELECT return no row, so nothing
                // is staged for it.
                lSql99.addParameters(this.resolve("%FORM_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql99.append("FROM DUAL WHERE INSTR(?,'#templateid') = 0 )\n");
                lSql99.finish();
            }
        }
        lLoop100.finish();
        if (",save,".contains(","+getTarget()+","))
        {
            // Copies every staged row into a DIALOG_ANSWER_T collection and saves it with
            // save_intake. A positive p_result rolls back and returns 'error' in P_RETURN;
            // otherwise P_RETURN is set empty and the block commits. With a null intake id
            // save_intake is skipped, p_result stays null, the test null > 0 is not true, and the
            // empty return is taken.
            Sql lSql101 = newSql();
            lSql101.setId("IntakeShow_05");
            lSql101.start();
            lSql101.append("DECLARE\n");
            lSql101.append("p_answer XAM_intakes.DIALOG_ANSWER_T := XAM_intakes.DIALOG_ANSWER_T();\n");
            lSql101.append("p_result NUMBER;\n");
            lSql101.append("p_intake_id NUMBER;\n");
            lSql101.append("p_return varchar2(100);\n");
            lSql101.append("BEGIN\n");
            lSql101.addParameters(this.resolve("%P_INTAKE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql101.append("p_intake_id := to_number(?);\n");
            lSql101.append("if p_intake_id is not null then\n");
            lSql101.append("for qa in (select intake_id, answer, answer_else, set_sequence,question_id from xam_tmp_answer) loop\n");
            lSql101.append("p_answer.EXTEND;\n");
            lSql101.append("p_answer(p_answer.LAST).INTAKE_ID := qa.intake_id;\n");
            lSql101.append("p_answer(p_answer.LAST).ANSWER := qa.answer;\n");
            lSql101.append("p_answer(p_answer.LAST).ANSWER_ELSE := qa.answer_else;\n");
            lSql101.append("p_answer(p_answer.LAST).SET_SEQUENCE := qa.set_sequence;\n");
            lSql101.append("p_answer(p_answer.LAST).QUESTION_ID := qa.question_id;\n");
            lSql101.append("end loop;\n");
            lSql101.append("xam_intakes.save_intake(p_answer, 'DD-MM-YYYY', p_result);\n");
            lSql101.append("end if;\n");
            lSql101.append("IF p_result > 0 then\n");
            lSql101.append("ROLLBACK;\n");
            lSql101.append("p_return := 'error';\n");
            lSql101.append("else\n");
            lSql101.append("p_return := '';\n");
            lSql101.append("END IF;\n");
            lSql101.addParameters("P_RETURN", Sql.InOutType.OUT);
            lSql101.append("? := p_return;\n");
            lSql101.append("COMMIT;\n");
            lSql101.append("END;\n");
            lSql101.finish();
        }
        if (",save,".contains(","+getTarget()+","))
        {
            // Reuses the id files for this intake's saved text and assessment answers. TEXT_FIELD
            // rebuilds the posted entry name: question 12 with set sequence 3 gives 12_3, and
            // without a sequence it gives 12.
            Sql lSql102 = newSql();
            lSql102.setId("files");
            lSql102.start();
            lSql102.append("SELECT\n");
            lSql102.append("INTAKE_ANSWER_ID \"FILE_NAME\",\n");
            lSql102.append("NVL2(SET_SEQUENCE, QUESTION_ID || '_' || SET_SEQUENCE, QUESTION_ID) \"TEXT_FIELD\"\n");
            lSql102.append("FROM XAM_INTAKE_ANSWER\n");
            lSql102.addParameters(this.resolve("%P_INTAKE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql102.append("WHERE INTAKE_ID = ?\n");
            lSql102.addParameters(this.resolve("%QT_TEXT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql102.addParameters(this.resolve("%QT_ASSESSMENT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql102.append("AND (QUESTIONTYPE_ID = ? OR QUESTIONTYPE_ID = ?)\n");
            lSql102.finish();
        }
        Loop lLoop104 = newLoop();
        lLoop104.setOver("files");
        lLoop104.start();
        // Writes each answer's posted text, read through the nested %%TEXT_FIELD%% lookup, into
        // <intake answer id>_xam_intake_answer, the file loadSection reads back.
        while (lLoop104.isTrue())
        {
            if (",save,".contains(","+getTarget()+","))
            {
                Textfile lTextfile103 = newTextfile();
                lTextfile103.setFilename(""+this.resolve("%FILE_NAME%", Dialog.ESCAPING.NONE)+"_xam_intake_answer");
                lTextfile103.setAction("save");
                lTextfile103.start();
                lTextfile103.setData(""+this.resolve("%%TEXT_FIELD%%", Dialog.ESCAPING.NONE)+"");
                lTextfile103.finish();
            }
        }
        lLoop104.finish();
        // Same pairing for assessment answers only, under the ASSESS_ names; it drives the two
        // loops that follow.
        if (",save,".contains(","+getTarget()+","))
        {
            Sql lSql105 = newSql();
            lSql105.setId("assess");
            lSql105.start();
            lSql105.append("SELECT\n");
            lSql105.append("INTAKE_ANSWER_ID \"ASSESS_FILENAME\",\n");
            lSql105.append("NVL2(SET_SEQUENCE,QUESTION_ID || '_' || SET_SEQUENCE, QUESTION_ID) \"ASSESS_TEXT_FIELD\"\n");
            lSql105.append("FROM XAM_INTAKE_ANSWER\n");
            lSql105.addParameters(this.resolve("%P_INTAKE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql105.append("WHERE INTAKE_ID = ?\n");
            lSql105.addParameters(this.resolve("%QT_ASSESSMENT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql105.append("AND QUESTIONTYPE_ID = ?\n");
            lSql105.finish();
        }
        Loop lLoop107 = newLoop();
        lLoop107.setOver("assess");
        lLoop107.start();
        // Assessment text is also saved to the _clean file, which dialogSection shows as the diff
        // content.
        while (lLoop107.isTrue())
        {
            if (",save,".contains(","+getTarget()+","))
            {
                Textfile lTextfile106 = newTextfile();
                lTextfile106.setFilename(""+this.resolve("%ASSESS_FILENAME%", Dialog.ESCAPING.NONE)+"_xam_intake_answer_clean");
                lTextfile106.setAction("save");
                lTextfile106.start();
                lTextfile106.setData(""+this.resolve("%%ASSESS_TEXT_FIELD%%", Dialog.ESCAPING.NONE)+"");
                lTextfile106.finish();
            }
        }
        lLoop107.finish();
        Loop lLoop109 = newLoop();
        lLoop109.setOver("assess");
        lLoop109.start();
        // A third file per assessment answer, ending in _comment, is written with the value
        // resolved from %empty%.
        while (lLoop109.isTrue())
        {
            if (",save,".contains(","+getTarget()+","))
            {
                Textfile lTextfile108 = newTextfile();
                lTextfile108.setFilename(""+this.resolve("%ASSESS_FILENAME%", Dialog.ESCAPING.NONE)+"_xam_intake_answer_comment");
                lTextfile108.setAction("save");
                lTextfile108.start();
                lTextfile108.setData(""+this.resolve("%empty%", Dialog.ESCAPING.NONE)+"");
                lTextfile108.finish();
            }
        }
        lLoop109.finish();
        // Sets target to P_RETURN with the current target as default. The checks below call
        // getTarget() after this assignment, so an error returned by the save block sends the
        // request back.
        Assign lAssign110 = newAssign();
        lAssign110.setDefault(""+resolve("%target%", Dialog.ESCAPING.NONE)+"");
        lAssign110.start();
        lAssign110.assign("target", ""+resolve("%P_RETURN%", Dialog.ESCAPING.NONE)+"");
        lAssign110.finish();
        // On error the request is redirected with cddid, P_OBJ_ID and the posted NEXTURL_F, each
        // URL-escaped, and the section returns before rules, task deletion and the final redirect.
        if (",error,".contains(","+getTarget()+","))
        {
            Redirect lRedirect111 = newRedirect();
            lRedirect111.start();
            lRedirect111.append("cddid="+this.resolve("%cddid%", Dialog.ESCAPING.URL)+"&P_OBJ_ID="+this.resolve("%P_OBJ_ID%", Dialog.ESCAPING.URL)+"&NEXTURL="+this.resolve("%NEXTURL_F%", Dialog.ESCAPING.URL)+"");
            lRedirect111.finish();
            return;
        }
        if (",save,".contains(","+getTarget()+","))
        {
            // Evaluates rules for the saved intake, subject, sequence and task; the outcome goes
            // to P_RESULT.
            Sql lSql112 = newSql();
            lSql112.setId("IntakeShow_06");
            lSql112.start();
            lSql112.append("BEGIN\n");
            lSql112.addParameters(this.resolve("%P_INTAKE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql112.addParameters(this.resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql112.addParameters(this.resolve("%SEQUENCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql112.addParameters(this.resolve("%TASK_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql112.addParameters("P_RESULT", Sql.InOutType.OUT);
            lSql112.append("XAM_RULES.evaluate(?,?,?, ?, ?);\n");
            lSql112.append("END;\n");
            lSql112.finish();
        }
        // Runs only when a TASK_ID was loaded: the task's XAM_TASK_PARAM rows are deleted before
        // its XAM_TASK row, both in one anonymous block.
        if (!resolve("%TASK_ID%").equals("") && ",save,".contains(","+getTarget()+","))
        {
            Sql lSql113 = newSql();
            lSql113.setId("IntakeShow_07");
            lSql113.start();
            lSql113.append("BEGIN\n");
            lSql113.addParameters(this.resolve("%TASK_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN); lSql113.append("DELETE FROM XAM_TASK_PARAM WHERE TASK_ID = ?; DELETE\n");
            lSql113.addParameters(this.resolve("%TASK_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN); lSql113.append("FROM XAM_TASK WHERE TASK_ID = ?;\n");
            lSql113.append("END;\n");
            lSql113.finish();
        }
        if (",save,".contains(","+getTarget()+","))
        {
            // Chooses NEXT_TARGET from the tasks returned for subject, current user, sequence and
            // intake: any row gives LOAD_SPLIT, none with a posted NEXTURL_F gives
            // LOAD_CUSTOM_URL, and none without it gives LOAD_XAM_URL.
            Sql lSql114 = newSql();
            lSql114.start();
            lSql114.append("/*set lock for redirect */\n");
            lSql114.append("SELECT\n");
            lSql114.append("CASE\n");
            lSql114.append("WHEN COUNT(*) > 0 then 'LOAD_SPLIT'\n");
            lSql114.addParameters(this.resolve("%NEXTURL_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql114.append("WHEN COUNT(*) = 0 AND ? IS NOT NULL then 'LOAD_CUSTOM_URL'\n");
            lSql114.append("else 'LOAD_XAM_URL'\n");
            lSql114.append("END \"NEXT_TARGET\"\n");
            lSql114.addParameters(this.resolve("%SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql114.addParameters(this.resolve("%CURR_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql114.addParameters(this.resolve("%SEQUENCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql114.addParameters(this.resolve("%P_INTAKE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql114.append("FROM TABLE(XAM_GET_TASKS(?,?,?,?))\n");
            lSql114.finish();
        }
        if (",save,".contains(","+getTarget()+","))
        {
            // target becomes NEXT_TARGET, with LOAD_XAM_URL as its default.
            Assign lAssign115 = newAssign();
            lAssign115.setDefault("LOAD_XAM_URL");
            lAssign115.start();
            lAssign115.assign("target", ""+resolve("%NEXT_TARGET%", Dialog.ESCAPING.NONE)+"");
            lAssign115.finish();
        }
        // Every path that did not return on error ends here with a redirect to cddid=endstream,
        // whatever the target holds.
        Redirect lRedirect116 = newRedirect();
        lRedirect116.start();
        lRedirect116.append("cddid=endstream");
        lRedirect116.finish();
    }
    

    /*
     * Translations
     */
    
	private final static String[] cLanguages = new String[] {null, "nl", "en"};
	/**
	 * Captions are indexed [row][iLanguageIdx]: row 0 is the form title, row 1 the save label and
	 * row 2 the back label. Columns line up with cLanguages, so column 1 holds the Dutch text for
	 * nl, column 2 the English text for en, and column 0, beside the null entry, holds a key such
	 * as Save.cmd.
	 */
	private final static String[][] cTranslations = new String[][] {{"XAMIntakeForm.cap", "Vragenlijst", "Intake"}, {"Save.cmd", "Opslaan", "Save"}, {"Cancel.cmd", "Annuleer", "Cancel"}};
}
