/*
 * Builds, renders and saves one questionnaire intake for a subject, with optional role checks and
 * Dutch or English captions. loadSection first collects the request parameters, the form, the
 * current user, any task and the role position. It then runs a series of queries and text-file
 * reads, each stored under an id that dialogSection later loops over by that same id to print the
 * XML form. submitSection only acts when the target is "save": it stages each submitted answer in
 * XAM_TMP_ANSWER, saves them in one PL/SQL call, writes the long text answers to files, evaluates
 * rules and redirects. All three sections begin with the same role check and language lookup, and
 * they pass values between requests through flash-scoped assignments and hidden fields.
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
 * Each section builds statements in the same way: start, append the SQL text, bind a parameter
 * just before the line holding its "?", then finish. Binds are positional, so moving an append
 * above its addParameters call, or the other way round, shifts every later value onto the wrong
 * placeholder.
 */
public class XAMIntakeShow extends Dialog {	

	/**
	 * Column index into cTranslations, set again at the start of every section from the result of
	 * getLanguageIdx(cLanguages).
	 */
	private int iLanguageIdx;

	/**
	 * Entry 0 is null so that entries 1 and 2 line up with the Dutch and English columns of
	 * cTranslations.
	 */
	private static final String[] cLanguages =
			{
			null,
			"nl",
			"en"
			};

	/**
	 * Each row holds a key followed by the Dutch and English caption, so
	 * cTranslations[row][iLanguageIdx] picks a caption; index 0 would return the key itself. Rows
	 * are addressed by position (0 title, 1 save button, 2 cancel button), so reordering them
	 * changes the labels in dialogSection.
	 */
	private static final String[][] cTranslations =
			{
			{
			"XAMIntakeForm.cap",
			"Vragenlijst",
			"Intake",
			},
			{
			"Save.cmd",
			"Opslaan",
			"Save",
			},
			{
			"Cancel.cmd",
			"Annuleer",
			"Cancel",
			},
			};
	/**
	 * Comma-separated list of allowed roles, read again from the "role" annotation by each
	 * section; when null, no role check is made.
	 */
	private String iAuthRoles;
	    /**
	     * Logs the current role and the required roles on every section call that has a role
	     * annotation.
	     */
	    private static Logger log4j =
	            Log4jUtil.createLogger();	

    /**
     * Turns legacy mode off before any section runs.
     */
    protected void initialize()
    {	
		setLegacyMode(false);
    }

    /**
     * Gathers every value and result set that dialogSection prints. The order matters: the form
     * query provides CONTEXT_ID, the task query provides the subject, the subject feeds the role
     * position, and the question list drives all the later per-question queries and files.
     */
    protected void loadSection()
    {
        // Allows access only when the annotation is absent, or when a non-empty current role
        // appears as a whole item in the list; otherwise it throws CheyenneAuthorizationException
        // before any query runs.
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();

            log4j.info("Current role: "+ getRole());
            log4j.info("Required roles: "+ iAuthRoles);
            // A null or empty role fails before the list match, because an empty role would test
            // for ",," and match nothing.
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException(
                    "Unauthorized for this dialogue. No active role found...");
            }
            // Wrapping both sides in commas forces a whole-item match. For example, with
            // "admin,editor" the role "editor" finds ",editor," and passes, but "edit" looks for
            // ",edit," and is rejected.
            if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new CheyenneAuthorizationException(
                    "Unauthorized for this dialogue");
            }
        }
		iLanguageIdx = getLanguageIdx(cLanguages);

		{
			// Copies the four incoming request parameters into flash scope, so they are still
			// available under the same names in submitSection.
			Assign lAssign = newAssign(); 
			lAssign.setScope("flash");
			lAssign.start();
			lAssign.assign("P_FORM_ID", ""+resolve("%P_FORM_ID%",Dialog.ESCAPING.NONE)+"");
			lAssign.assign("P_SUBJECT_ID", ""+resolve("%P_SUBJECT_ID%",Dialog.ESCAPING.NONE)+"");
			lAssign.assign("P_INTAKE_ID", ""+resolve("%P_INTAKE_ID%",Dialog.ESCAPING.NONE)+"");
			lAssign.assign("P_TASK_ID", ""+resolve("%P_TASK_ID%",Dialog.ESCAPING.NONE)+"");
			lAssign.finish();
		}
		{
			// Loads the form row named by P_FORM_ID. Its CONTEXT_ID column is what the next
			// assignment stores as P_CONTEXT_ID for the question query and for the save in
			// submitSection.
			Sql stmt_20 = newSql(); 
			stmt_20.setId("stmt_20");
			stmt_20.start();
			stmt_20.append("/*Haal vragenlijst gegevens*/\n");
			stmt_20.append("SELECT FORM_ID FORM_ID_S,CONTEXT_ID,\n");
			stmt_20.append("FORM_NAME FORM_NAME_S, FORM_DESCRIPTION FORM_DESCRIPTION_S,\n");
			// The binding sits just before the line with "?" and matches it by position.
			stmt_20.addParameters(resolve("%P_FORM_ID%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			stmt_20.append("FORM_ISMULTIPLE ISMULTIPLE_S FROM XAM_FORM WHERE FORM_ID = ?\n");
			stmt_20.finish();
		}
		{
			Assign lAssign = newAssign(); 
			lAssign.setScope("flash");
			lAssign.start();
			lAssign.assign("P_CONTEXT_ID", ""+resolve("%CONTEXT_ID%",Dialog.ESCAPING.NONE)+"");
			lAssign.finish();
		}
		{
			// A default of "true" is supplied for both lock flags, and LOCK_USERMANAGEMENT takes
			// its value from EXTERNAL_USERMANAGEMENT.
			Assign lAssign = newAssign(); 
			lAssign.setDefault("true");
			lAssign.start();
			lAssign.assign("LOCK_LIB", ""+resolve("%LOCK_LIB%",Dialog.ESCAPING.NONE)+"");
			lAssign.assign("LOCK_USERMANAGEMENT", ""+resolve("%EXTERNAL_USERMANAGEMENT%",Dialog.ESCAPING.NONE)+"");
			lAssign.finish();
		}
		{
			// Each query in this run returns the id of one question type under its own column
			// alias (QT_OPEN, QT_NUMBER and so on). They all share the id questiontypes_l. Later
			// steps compare QUESTIONTYPE_ID against these resolved names instead of fixed numbers,
			// so a type name absent from XAM_QUESTIONTYPE leaves that comparison with nothing to
			// match.
			Sql questiontypes_l = newSql(); 
			questiontypes_l.setId("questiontypes_l");
			questiontypes_l.start();
			questiontypes_l.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
			questiontypes_l.finish();
		}
		{
			Sql questiontypes_l = newSql(); 
			questiontypes_l.setId("questiontypes_l");
			questiontypes_l.start();
			questiontypes_l.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
			questiontypes_l.finish();
		}
		{
			Sql questiontypes_l = newSql(); 
			questiontypes_l.setId("questiontypes_l");
			questiontypes_l.start();
			questiontypes_l.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
			questiontypes_l.finish();
		}
		{
			Sql questiontypes_l = newSql(); 
			questiontypes_l.setId("questiontypes_l");
			questiontypes_l.start();
			questiontypes_l.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
			questiontypes_l.finish();
		}
		{
			Sql questiontypes_l = newSql(); 
			questiontypes_l.setId("questiontypes_l");
			questiontypes_l.start();
			questiontypes_l.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
			questiontypes_l.finish();
		}
		{
			Sql questiontypes_l = newSql(); 
			questiontypes_l.setId("questiontypes_l");
			questiontypes_l.start();
			questiontypes_l.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
			questiontypes_l.finish();
		}
		{
			Sql questiontypes_l = newSql(); 
			questiontypes_l.setId("questiontypes_l");
			questiontypes_l.start();
			questiontypes_l.append("SELECT QUESTIONTYPE_ID  \"QT_ASSESSMENT\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'assessment'\n");
			questiontypes_l.finish();
		}
		{
			Sql questiontypes_l = newSql(); 
			questiontypes_l.setId("questiontypes_l");
			questiontypes_l.start();
			questiontypes_l.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
			questiontypes_l.finish();
		}
		{
			Sql questiontypes_l = newSql(); 
			questiontypes_l.setId("questiontypes_l");
			questiontypes_l.start();
			questiontypes_l.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
			questiontypes_l.finish();
		}
		{
			Sql questiontypes_l = newSql(); 
			questiontypes_l.setId("questiontypes_l");
			questiontypes_l.start();
			questiontypes_l.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
			questiontypes_l.finish();
		}
		{
			Sql questiontypes_l = newSql(); 
			questiontypes_l.setId("questiontypes_l");
			questiontypes_l.start();
			questiontypes_l.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
			questiontypes_l.finish();
		}
		{
			Sql questiontypes_l = newSql(); 
			questiontypes_l.setId("questiontypes_l");
			questiontypes_l.start();
			questiontypes_l.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
			questiontypes_l.finish();
		}
		{
			// Finds the subject linked to the logged-in user name. CURR_SUBJECT_ID_S is the
			// fallback subject and is also passed to the role and question lookups.
			Sql stmt_10 = newSql(); 
			stmt_10.setId("stmt_10");
			stmt_10.start();
			stmt_10.append("/*Haal huidige gebruiker*/\n");
			stmt_10.append("SELECT\n");
			stmt_10.append("SUBJECT_ID CURR_SUBJECT_ID_S\n");
			stmt_10.append("FROM XAM_SUBJECT_USER\n");
			stmt_10.addParameters(resolve("%cusername%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			stmt_10.append("WHERE SUBJECT_DESCRIPTION = ?\n");
			stmt_10.finish();
		}
		{
			Assign lAssign = newAssign(); 
			lAssign.setScope("flash");
			lAssign.start();
			lAssign.assign("CURR_SUBJECT_ID_S", ""+resolve("%CURR_SUBJECT_ID_S%",Dialog.ESCAPING.NONE)+"");
			lAssign.finish();
		}
		{
			// Re-assigns NEXTURL to its own resolved value, without flash scope, before it is
			// printed into the hidden field NEXTURL_F.
			Assign lAssign = newAssign(); 
			lAssign.start();
			lAssign.assign("NEXTURL", ""+resolve("%NEXTURL%",Dialog.ESCAPING.NONE)+"");
			lAssign.finish();
		}
		{
			// Reads the task named by P_TASK_ID. Its subject, label source intake and sequence
			// feed the subject choice below, the question labels, and the flash values TASK_ID and
			// SEQUENCE_ID that submitSection uses to evaluate rules and delete the task.
			Sql stmt_14 = newSql(); 
			stmt_14.setId("stmt_14");
			stmt_14.start();
			stmt_14.append("/*Haal task gegevens*/\n");
			stmt_14.append("SELECT\n");
			stmt_14.append("TASK_ID \"TASK_ID_S\",\n");
			stmt_14.append("SEQUENCE_ID \"SEQUENCE_ID_S\",\n");
			stmt_14.append("SUBJECT_ID \"P_SUBJECT_ID_S\",\n");
			stmt_14.append("LABEL \"LABEL_S\",\n");
			stmt_14.append("INTAKE_ID \"SRC_INTAKE_ID\",\n");
			stmt_14.append("INTAKE_ANSWER_ID \"SRC_INTAKE_ANSWER_ID\",\n");
			stmt_14.append("OWNER_ID \"OWNER_ID_S\"\n");
			stmt_14.append("FROM XAM_TASK\n");
			stmt_14.addParameters(resolve("%P_TASK_ID%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			stmt_14.append("WHERE TASK_ID = ?\n");
			stmt_14.finish();
		}
		// A task's subject wins over the request's P_SUBJECT_ID. When there is no task row,
		// P_SUBJECT_ID_S resolves empty and the else branch keeps the request value; both branches
		// pass the current user's subject as the default.
		if (!resolve("%P_SUBJECT_ID_S%").equals(""))
		{
			Assign lAssign = newAssign(); 
			lAssign.setDefault(""+resolve("%CURR_SUBJECT_ID_S%",Dialog.ESCAPING.NONE)+"");
			lAssign.start();
			lAssign.assign("P_SUBJECT_ID", ""+resolve("%P_SUBJECT_ID_S%",Dialog.ESCAPING.NONE)+"");
			lAssign.finish();
		}
		else
		{
			Assign lAssign = newAssign(); 
			lAssign.setDefault(""+resolve("%CURR_SUBJECT_ID_S%",Dialog.ESCAPING.NONE)+"");
			lAssign.start();
			lAssign.assign("P_SUBJECT_ID", ""+resolve("%P_SUBJECT_ID%",Dialog.ESCAPING.NONE)+"");
			lAssign.finish();
		}
		{
			// Publishes the chosen subject under both P_SUBJECT_ID and SUBJECT_ID, together with
			// the task and sequence, in flash scope. submitSection reads these when it saves,
			// evaluates rules and redirects.
			Assign lAssign = newAssign(); 
			lAssign.setScope("flash");
			lAssign.start();
			lAssign.assign("P_SUBJECT_ID", ""+resolve("%P_SUBJECT_ID%",Dialog.ESCAPING.NONE)+"");
			lAssign.assign("SUBJECT_ID", ""+resolve("%P_SUBJECT_ID%",Dialog.ESCAPING.NONE)+"");
			lAssign.assign("TASK_ID", ""+resolve("%TASK_ID_S%",Dialog.ESCAPING.NONE)+"");
			lAssign.assign("SEQUENCE_ID", ""+resolve("%SEQUENCE_ID_S%",Dialog.ESCAPING.NONE)+"");
			lAssign.finish();
		}
		{
			// Looks up the position of the role that XAM_GET_ROLE_ID gives for the current user
			// against the chosen subject. That position selects the bit tested in the rights masks
			// of the question query.
			Sql roleposition = newSql(); 
			roleposition.setId("roleposition");
			roleposition.start();
			roleposition.append("SELECT\n");
			roleposition.append("P.POSITION \"ROLE_POS\"\n");
			roleposition.append("FROM XAM_ROLE_POSITION P\n");
			roleposition.addParameters(resolve("%CURR_SUBJECT_ID_S%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			roleposition.addParameters(resolve("%P_SUBJECT_ID%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			roleposition.append("WHERE P.ROLE_ID = XAM_GET_ROLE_ID(?,?)\n");
			roleposition.finish();
		}
		{
			// Supplies "0" as the default for ROLE_POS before it is bound into the question query.
			Assign lAssign = newAssign(); 
			lAssign.setDefault("0");
			lAssign.start();
			lAssign.assign("ROLE_POS", ""+resolve("%ROLE_POS%",Dialog.ESCAPING.NONE)+"");
			lAssign.finish();
		}
		{
			// Returns one row per question of the context, with its text, help, display type,
			// validation format, read-only flag and default, and task parameters outer-joined onto
			// it. Every later per-question query, file and the dialog items loop over this result
			// by the id "questions".
			Sql questions = newSql(); 
			questions.setId("questions");
			questions.start();
			questions.append("select\n");
			questions.append("/*First part get from information*/\n");
			questions.append("mq.QUESTION_ID,\n");
			questions.append("mq.QUESTIONTYPE_ID,\n");
			questions.append("mq.MULTIPLE QUESTION_MULTIPLE,\n");
			questions.append("mq.SET_ID,\n");
			// For a DynamicLabel question the text comes from XAM_GETDYNAMICLABEL. Otherwise, if
			// the task has a label for the question, the text is an earlier answer found through
			// XAM_GRID with {SUBJECT_ID} replaced by the subject, joined with commas and with
			// dates as dd-mm-yyyy. Otherwise the plain question text is used.
			questions.append("CASE\n");
			questions.addParameters(resolve("%QT_DYNAMICLABEL%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			questions.append("WHEN mq.QUESTIONTYPE_ID = ? then\n");
			questions.addParameters(resolve("%P_SUBJECT_ID%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			questions.addParameters(resolve("%P_TASK_ID%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			questions.append("XAM_GETDYNAMICLABEL(mq.QUESTION_TEXT, ?, ?)\n");
			questions.append("WHEN T.LABEL IS NOT NULL then\n");
			questions.addParameters(resolve("%P_SUBJECT_ID%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			questions.addParameters(resolve("%SRC_INTAKE_ID%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			questions.addParameters(resolve("%SRC_INTAKE_ANSWER_ID%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			questions.append("XAM_GRID.get_answer_by_grid(replace(T.LABEL,'{SUBJECT_ID}',?),?, ?, ',', 'dd-mm-yyyy')\n");
			questions.append("else\n");
			questions.append("mq.QUESTION_TEXT END \"QUESTION_TEXT\",\n");
			questions.append("/*Second general display*/\n");
			// The role position picks one bit of the view mask: power(2, pos-1). For example,
			// position 3 gives 4; a RIGHTS_VIEW of 5 (binary 101) keeps the help text and the
			// display type, while 2 (binary 010) gives 0, which empties the help and makes the
			// display "hidden".
			questions.addParameters(resolve("%ROLE_POS%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			questions.append("decode(bitand(mq.RIGHTS_VIEW,power(2,? -1)),0, '', mq.QUESTION_HELP) \"QUESTION_HELP\",\n");
			questions.addParameters(resolve("%ROLE_POS%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			questions.append("decode(bitand(mq.RIGHTS_VIEW,power(2,? -1)), 0,'hidden', d.DISPLAYTYPE_CODE) \"QUESTION_DISPLAY\",\n");
			questions.append("d.DISPLAYTYPE_MULTISELECT \"QUESTION_MULTISELECT\",\n");
			questions.append("d.DISPLAYTYPE_MAXLENGTH \"QUESTION_MAXLENGTH\",\n");
			// Works out the validation string from MANDATORY and the display format. The format is
			// read as a list separated by "|", and a trailing "|bok" marks an optional field.
			questions.append("case\n");
			// Mandatory fields lose the "|bok" suffix, for example "number|bok" becomes "number".
			// Mandatory fields without a format get a default based on the display code, such as
			// "checkbox|1", "radio", a date pattern, "select" or "blank".
			questions.append("when mq.MANDATORY=1 and d.DISPLAYTYPE_FORMAT like '%|bok' then\n");
			questions.append("replace(d.DISPLAYTYPE_FORMAT, '|bok')\n");
			questions.append("when mq.MANDATORY=1 and d.DISPLAYTYPE_FORMAT is null and d.DISPLAYTYPE_CODE like 'checkbox%' then 'checkbox|1'\n");
			questions.append("when mq.MANDATORY=1 and d.DISPLAYTYPE_FORMAT is null and d.DISPLAYTYPE_CODE like 'radio%' then 'radio'\n");
			questions.append("when mq.MANDATORY=1 and d.DISPLAYTYPE_FORMAT is null and d.DISPLAYTYPE_CODE = 'date_picker' then 'date|dd/mm/yyyy|-'\n");
			questions.append("when mq.MANDATORY=1 and d.DISPLAYTYPE_FORMAT is null and d.DISPLAYTYPE_CODE = 'popup' then 'select'\n");
			questions.append("when mq.MANDATORY=1 and d.DISPLAYTYPE_FORMAT is null then 'blank'\n");
			// Optional fields gain "|bok" when it is missing, so "number" becomes "number|bok",
			// and get an empty string when there is no format. Any other case, such as an optional
			// field that already ends in "|bok", keeps the format unchanged.
			questions.append("when mq.MANDATORY=0 and (d.DISPLAYTYPE_FORMAT is not null and d.DISPLAYTYPE_FORMAT not like '%|bok') then\n");
			questions.append("d.DISPLAYTYPE_FORMAT || '|bok'\n");
			questions.append("when mq.MANDATORY=0 and d.DISPLAYTYPE_FORMAT is null then\n");
			questions.append("''\n");
			questions.append("else\n");
			questions.append("d.DISPLAYTYPE_FORMAT\n");
			questions.append("end \"QUESTION_FORMAT\",\n");
			questions.append("d.DISPLAYTYPE_ROWS \"QUESTION_ROWS\",\n");
			questions.append("d.DISPLAYTYPE_COLS \"QUESTION_COLS\",\n");
			questions.append("decode(d.DISPLAYTYPE_LINEBREAK, 1, 'true', 'false')\n");
			questions.append("QUESTION_LINEBREAK,\n");
			// The item is read-only only when the role's bit is clear in both RIGHTS_CREATE and
			// RIGHTS_EDIT; a single grant in either mask leaves it editable.
			questions.append("CASE\n");
			questions.addParameters(resolve("%ROLE_POS%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			questions.addParameters(resolve("%ROLE_POS%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			questions.append("WHEN bitand(mq.RIGHTS_CREATE,power(2,? -1)) = 0 AND bitand(mq.RIGHTS_EDIT,power(2,? -1)) = 0 then\n");
			questions.append("'true'\n");
			questions.append("else\n");
			questions.append("'false'\n");
			questions.append("END \"READONLY\",\n");
			questions.append("/*Third part additional display*/\n");
			// The default comes from the same task label lookup as the question text. For a
			// DynamicLabel question it uses a different separator string instead of the comma;
			// without a task label it uses GETDEFAULTVALUE.
			questions.append("CASE\n");
			questions.addParameters(resolve("%QT_DYNAMICLABEL%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			questions.append("WHEN mq.QUESTIONTYPE_ID = ? AND T.LABEL IS NOT NULL then\n");
			questions.addParameters(resolve("%P_SUBJECT_ID%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			questions.addParameters(resolve("%SRC_INTAKE_ID%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			questions.addParameters(resolve("%SRC_INTAKE_ANSWER_ID%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			questions.append("XAM_GRID.get_answer_by_grid(replace(T.LABEL,'{SUBJECT_ID}',?),?, ?, '_LT_br/_GT_','dd-mm-yyyy')\n");
			questions.append("WHEN T.LABEL IS NOT NULL THEN\n");
			questions.addParameters(resolve("%P_SUBJECT_ID%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			questions.addParameters(resolve("%SRC_INTAKE_ID%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			questions.addParameters(resolve("%SRC_INTAKE_ANSWER_ID%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			questions.append("XAM_GRID.get_answer_by_grid(replace(T.LABEL,'{SUBJECT_ID}',?),?, ?, ',', 'dd-mm-yyyy')\n");
			questions.append("ELSE\n");
			// Every "#" in the stored default becomes "%".
			questions.append("replace(xam_intakes.GETDEFAULTVALUE(mq.DEFAULT_VALUE), '#', '%')\n");
			questions.append("END \"DEFAULT_VALUE\",\n");
			// Comment-type questions get a label span of 2, and all other types a span of 1.
			questions.addParameters(resolve("%QT_COMMENT%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			questions.append("decode(mq.QUESTIONTYPE_ID, ?, 2, 1) \"QUESTION_LSPAN\"\n");
			questions.append("from\n");
			// The four context_questions arguments are bound in the order context, intake,
			// subject, current user, which must match the function's parameter order.
			questions.addParameters(resolve("%P_CONTEXT_ID%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			questions.addParameters(resolve("%P_INTAKE_ID%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			questions.addParameters(resolve("%P_SUBJECT_ID%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			questions.addParameters(resolve("%CURR_SUBJECT_ID_S%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			questions.append("table(xam_intakes.context_questions(?,?,?,?)) mq,\n");
			questions.append("xam_displaytype d,\n");
			questions.append("XAM_TASK_PARAM T\n");
			// The (+) outer join keeps questions that have no parameter for this task; for them
			// T.LABEL is null, so the label CASE branches fall through to the plain text and
			// default.
			questions.append("WHERE T.QUESTION_ID (+)= mq.QUESTION_ID\n");
			questions.addParameters(resolve("%P_TASK_ID%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			questions.append("AND T.TASK_ID (+)= ?\n");
			questions.append("and mq.displaytype_id = d.DISPLAYTYPE_ID\n");
			questions.append("ORDER BY mq.DISPLAY_ORDER, mq.SET_ORDER NULLS FIRST\n");
			questions.finish();
		}
		{
			// Selects which of the listed questions are comment questions, so that their text can
			// be read from files named after them.
			Sql comments = newSql(); 
			comments.setId("comments");
			comments.start();
			comments.append("SELECT\n");
			comments.append("q.QUESTION_ID COMMENT_ID\n");
			comments.append("FROM XAM_QUESTION q\n");
			// The "1=0" seed makes the OR chain valid even when no question ids are added. For
			// questions 11 and 12 the filter reads "(1=0 or q.QUESTION_ID = ? or q.QUESTION_ID =
			// ?)"; with no questions it matches nothing.
			comments.append("WHERE (1=0\n");
			{
				// Walks the questions result and binds one id for each added OR line, so the
				// number of binds always equals the number of placeholders.
				Loop commentsLoop = newLoop();
				commentsLoop.setOver("questions");
				commentsLoop.start();
				while(commentsLoop.isTrue()){
			comments.addParameters(resolve("%QUESTION_ID%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			comments.append("or q.QUESTION_ID = ?\n");
				}
			}
			comments.append(")\n");
			comments.addParameters(resolve("%QT_COMMENT%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			comments.append("AND q.QUESTIONTYPE_ID = ?\n");
			comments.finish();
		}
		{
			// Opens one text file per comment question. The id "comment_<id>" is what the label
			// loop in dialogSection iterates to print CONTENT as the label.
			Loop commentsLoop = newLoop();
			commentsLoop.setOver("comments");
			commentsLoop.start();
			while(commentsLoop.isTrue()){
			{
				Textfile comment = newTextfile();
				comment.setId("comment_"+resolve("%COMMENT_ID%",Dialog.ESCAPING.NONE)+"");
				comment.setFilename("comment_"+resolve("%COMMENT_ID%",Dialog.ESCAPING.NONE)+"");
				comment.start();
				comment.finish();
			}
			}
			commentsLoop.finish();
		}
		{
			// Picks out the single-select and multi-select questions, using the same "1=0" OR
			// chain as the comments query.
			Sql sel_questions = newSql(); 
			sel_questions.setId("sel_questions");
			sel_questions.start();
			sel_questions.append("SELECT\n");
			sel_questions.append("q.QUESTION_ID SELECTION_ID\n");
			sel_questions.append("FROM XAM_QUESTION q\n");
			sel_questions.append("WHERE (1=0\n");
			{
				Loop commentsLoop = newLoop();
				commentsLoop.setOver("questions");
				commentsLoop.start();
				while(commentsLoop.isTrue()){
			sel_questions.addParameters(resolve("%QUESTION_ID%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			sel_questions.append("or q.QUESTION_ID = ?\n");
				}
			}
			sel_questions.append(")\n");
			sel_questions.addParameters(resolve("%QT_SINGLE_SEL%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			sel_questions.addParameters(resolve("%QT_MULTI_SEL%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			sel_questions.append("AND q.QUESTIONTYPE_ID IN (?, ?)\n");
			sel_questions.finish();
		}
		{
			// Loads the fixed answer options for each selection question under the id "<question
			// id>_questionanswers", which dialogSection loops over to print the option elements.
			// The order is QUESTIONANSWER_ORDER, then id and value to break ties.
			Loop sel_questionsLoop = newLoop();
			sel_questionsLoop.setOver("sel_questions");
			sel_questionsLoop.start();
			while(sel_questionsLoop.isTrue()){
			{
				Sql questionanswers = newSql(); 
				questionanswers.setId(""+resolve("%SELECTION_ID%",Dialog.ESCAPING.NONE)+"_questionanswers");
				questionanswers.start();
				questionanswers.append("SELECT\n");
				questionanswers.append("QUESTIONANSWER_ID \"ANSWER_ID_S\",\n");
				questionanswers.append("QUESTIONANSWER_VALUE \"ANSWER_VALUE_S\",\n");
				questionanswers.append("CASE WHEN\n");
				// The flag is turned into the string "true" or "false" because it is printed
				// straight into the elseItem attribute.
				questionanswers.append("QUESTIONANSWER_HASMANUALINPUT = 1 then 'true' else 'false'\n");
				questionanswers.append("END \"ANSWER_HASMANUALINPUT_S\"\n");
				questionanswers.append("FROM XAM_QUESTIONANSWER\n");
				questionanswers.addParameters(resolve("%SELECTION_ID%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				questionanswers.append("WHERE QUESTION_ID = ?\n");
				questionanswers.append("ORDER BY QUESTION_ID,QUESTIONANSWER_ORDER, QUESTIONANSWER_ID, QUESTIONANSWER_VALUE\n");
				questionanswers.finish();
			}
			}
			sel_questionsLoop.finish();
		}
		{
			// Picks out the questions of type single_sel_q, whose options come from a query
			// function instead of fixed answers.
			Sql sel_queries = newSql(); 
			sel_queries.setId("sel_queries");
			sel_queries.start();
			sel_queries.append("SELECT\n");
			sel_queries.append("q.QUESTION_ID SELECTION_ID\n");
			sel_queries.append("FROM XAM_QUESTION q\n");
			sel_queries.append("WHERE (1=0\n");
			{
				Loop commentsLoop = newLoop();
				commentsLoop.setOver("questions");
				commentsLoop.start();
				while(commentsLoop.isTrue()){
			sel_queries.addParameters(resolve("%QUESTION_ID%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			sel_queries.append("or q.QUESTION_ID = ?\n");
				}
			}
			sel_queries.append(")\n");
			sel_queries.addParameters(resolve("%QT_SINGLE_SEL_Q%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			sel_queries.append("AND q.QUESTIONTYPE_ID IN (?)\n");
			sel_queries.finish();
		}
		{
			// Loads the option rows returned by xam_queries.getvalues for each query question,
			// under the id "<question id>_queryanswers".
			Loop sel_queriesLoop = newLoop();
			sel_queriesLoop.setOver("sel_queries");
			sel_queriesLoop.start();
			while(sel_queriesLoop.isTrue()){
			{
				Sql queryanswers = newSql(); 
				queryanswers.setId(""+resolve("%SELECTION_ID%",Dialog.ESCAPING.NONE)+"_queryanswers");
				queryanswers.start();
				queryanswers.append("SELECT\n");
				// The option value joins the result id and value with "^^". On save,
				// list_element(...,1,'^^') takes back the id and element 2 supplies the text when
				// no else input is given.
				queryanswers.append("RES_ID ||'^^'||RES_VALUE \"ANSWER_ID_S\",\n");
				queryanswers.append("RES_VALUE \"ANSWER_VALUE_S\",\n");
				// These options never offer manual input, so elseItem is always printed as
				// "false".
				queryanswers.append("'false' \"ANSWER_HASMANUALINPUT_S\" FROM\n");
				queryanswers.addParameters(resolve("%SELECTION_ID%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				queryanswers.addParameters(resolve("%P_SUBJECT_ID%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				queryanswers.addParameters(resolve("%THIS_USER_ID%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				queryanswers.append("table(xam_queries.getvalues(?,?,?))\n");
				queryanswers.finish();
			}
			}
			sel_queriesLoop.finish();
		}
		{
			// For each question this loads its current answers as "<question id>_answers" and
			// opens its stored long text files. The CONTENT_S, TEXT_S, CONTENT_SEQ_S and file-name
			// columns feed the content loop in dialogSection.
			Loop questionsLoop = newLoop();
			questionsLoop.setOver("questions");
			questionsLoop.start();
			while(questionsLoop.isTrue()){
			// A QUESTION_MULTIPLE other than "1", including an empty one, takes the subject-wide
			// latest answer from XAM_GRID.GET_ANSWERS. Exactly "1" reads only the answers of this
			// intake from XAM_INTAKE_ANSWER.
			if(!resolve("%QUESTION_MULTIPLE%").equals("1"))
			{
				Sql answers = newSql(); 
				answers.setId(""+resolve("%QUESTION_ID%",Dialog.ESCAPING.NONE)+"_answers");
				answers.start();
				answers.append("SELECT\n");
				answers.append("INTAKE_ANSWER_ID\t\t\"INTAKE_ANSWER_ID_S\",\n");
				answers.append("CASE\n");
				answers.addParameters(resolve("%QT_SINGLE_SEL_Q%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				// Picks one display value per answer: the id "^^" text pair for query questions,
				// which matches the option values, then the chosen answer id, the number, the date
				// as DD-MM-YYYY, and finally the text.
				answers.append("WHEN QUESTIONTYPE_ID = ? THEN ANSWER_NUMBER ||'^^'|| ANSWER_TEXT\n");
				answers.append("WHEN QUESTIONANSWER_ID IS NOT NULL THEN TO_CHAR(QUESTIONANSWER_ID)\n");
				answers.append("WHEN ANSWER_NUMBER IS NOT NULL THEN TO_CHAR(ANSWER_NUMBER)\n");
				answers.append("WHEN ANSWER_DATE IS NOT NULL THEN TO_CHAR(ANSWER_DATE, 'DD-MM-YYYY')\n");
				answers.append("ELSE ANSWER_TEXT\n");
				answers.append("END\t\t\t\t\t\t\"CONTENT_S\",\n");
				answers.append("ANSWER_TEXT\t\t\t\t\"TEXT_S\",\n");
				// A missing set sequence counts as group 1.
				answers.append("NVL(SET_SEQUENCE,1) \t\t\t\"CONTENT_SEQ_S\",\n");
				answers.append("CASE\n");
				answers.addParameters(resolve("%QT_TEXT%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				answers.addParameters(resolve("%QT_ASSESSMENT%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				// Text and assessment answers name their file "<answer id>_xam_intake_answer", the
				// same pattern that submitSection writes and the files loop below reads.
				answers.append("WHEN ia.QUESTIONTYPE_ID = ? OR ia.QUESTIONTYPE_ID = ? THEN TO_CHAR(ia.INTAKE_ANSWER_ID || '_xam_intake_answer')\n");
				answers.append("END \t\t\t\t\t\"FILECONTENT_S\",\n");
				answers.append("CASE\n");
				answers.addParameters(resolve("%QT_ASSESSMENT%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				// Only assessment answers have the extra "_xam_intake_answer_clean" file.
				answers.append("WHEN ia.QUESTIONTYPE_ID = ? THEN TO_CHAR(ia.INTAKE_ANSWER_ID || '_xam_intake_answer_clean')\n");
				answers.append("END \t\t\t\t\t\"DIFFCONTENT_S\"\n");
				answers.addParameters(resolve("%P_SUBJECT_ID%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				answers.addParameters(resolve("%QUESTION_ID%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				answers.append("FROM table(XAM_GRID.GET_ANSWERS(?,?,'last')) ia\n");
				answers.finish();
			}
			else
			{
				Sql answers = newSql(); 
				answers.setId(""+resolve("%QUESTION_ID%",Dialog.ESCAPING.NONE)+"_answers");
				answers.start();
				answers.append("SELECT\n");
				answers.append("INTAKE_ANSWER_ID\t\t\"INTAKE_ANSWER_ID_S\",\n");
				answers.append("CASE\n");
				answers.addParameters(resolve("%QT_SINGLE_SEL_Q%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				answers.append("WHEN QUESTIONTYPE_ID = ? THEN ANSWER_NUMBER ||'^^'|| ANSWER_TEXT\n");
				answers.append("WHEN QUESTIONANSWER_ID IS NOT NULL THEN TO_CHAR(QUESTIONANSWER_ID)\n");
				answers.append("WHEN ANSWER_NUMBER IS NOT NULL THEN TO_CHAR(ANSWER_NUMBER)\n");
				answers.append("WHEN ANSWER_DATE IS NOT NULL THEN TO_CHAR(ANSWER_DATE, 'DD-MM-YYYY')\n");
				answers.append("ELSE ANSWER_TEXT\n");
				answers.append("END\t\t\t\t\t\t\"CONTENT_S\",\n");
				answers.append("ANSWER_TEXT\t\t\t\t\"TEXT_S\",\n");
				answers.append("NVL(SET_SEQUENCE,1) \t\t\t\"CONTENT_SEQ_S\",\n");
				answers.append("CASE\n");
				answers.addParameters(resolve("%QT_TEXT%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				answers.addParameters(resolve("%QT_ASSESSMENT%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				answers.append("WHEN ia.QUESTIONTYPE_ID = ? OR ia.QUESTIONTYPE_ID = ? THEN TO_CHAR(ia.INTAKE_ANSWER_ID || '_xam_intake_answer')\n");
				answers.append("END \t\t\t\t\t\"FILECONTENT_S\",\n");
				answers.append("CASE\n");
				answers.addParameters(resolve("%QT_ASSESSMENT%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				answers.append("WHEN ia.QUESTIONTYPE_ID = ? THEN TO_CHAR(ia.INTAKE_ANSWER_ID || '_xam_intake_answer_clean')\n");
				answers.append("END \t\t\t\t\t\"DIFFCONTENT_S\"\n");
				answers.append("FROM XAM_INTAKE_ANSWER ia\n");
				answers.addParameters(resolve("%P_INTAKE_ID%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				answers.append("WHERE ia.INTAKE_ID = ?\n");
				answers.addParameters(resolve("%QUESTION_ID%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				answers.append("AND ia.QUESTION_ID = ?\n");
				answers.finish();
			}
			// Lists the latest text and assessment answers of this question for the subject, so
			// that their stored files can be opened. The result reuses the id "files" for every
			// question.
			Sql files = newSql(); 
			files.setId("files");
			files.start();
			files.append("SELECT\n");
			files.append("INTAKE_ANSWER_ID\n");
			files.addParameters(resolve("%P_SUBJECT_ID%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			files.addParameters(resolve("%QUESTION_ID%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			files.append("FROM TABLE(XAM_GRID.GET_ANSWERS(?, ?, 'last'))\n");
			files.addParameters(resolve("%QT_TEXT%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			files.addParameters(resolve("%QT_ASSESSMENT%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			files.append("WHERE  (QUESTIONTYPE_ID = ? OR QUESTIONTYPE_ID = ?)\n");
			files.finish();
			{
				Loop filesLoop = newLoop();
				filesLoop.setOver("files");
				filesLoop.start();
				while(filesLoop.isTrue()){
			{
				// The id "<answer id>_content" is what the content loop in dialogSection iterates,
				// through INTAKE_ANSWER_ID_S, to print the stored text.
				Textfile file = newTextfile();
				file.setId(""+resolve("%INTAKE_ANSWER_ID%",Dialog.ESCAPING.NONE)+"_content");
				file.setFilename(""+resolve("%INTAKE_ANSWER_ID%",Dialog.ESCAPING.NONE)+"_xam_intake_answer");
				file.start();
				file.finish();
			}
			// The files query selects no QUESTIONTYPE_ID, so this comparison uses the value from
			// the questions row being iterated; only assessment questions open the "_clean" file
			// as "<answer id>_diffcontent".
			if(resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_ASSESSMENT%")))
			{
				Textfile diffFile = newTextfile();
				diffFile.setId(""+resolve("%INTAKE_ANSWER_ID%",Dialog.ESCAPING.NONE)+"_diffcontent");
				diffFile.setFilename(""+resolve("%INTAKE_ANSWER_ID%",Dialog.ESCAPING.NONE)+"_xam_intake_answer_clean");
				diffFile.start();
				diffFile.finish();
			}
				}
			filesLoop.finish();
			}
			}
			questionsLoop.finish();
		}
    }

    /**
     * Prints the dialog as XML. It iterates the result ids prepared in loadSection ("questions",
     * "comment_<id>", "<id>_questionanswers", "<id>_queryanswers", "<id>_answers", "<answer
     * id>_content" and "<answer id>_diffcontent"), so loadSection must have run first for the same
     * request.
     */
    protected void dialogSection()
    {
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();

            log4j.info("Current role: "+ getRole());
            log4j.info("Required roles: "+ iAuthRoles);
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException(
                    "Unauthorized for this dialogue. No active role found...");
            }
            if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new CheyenneAuthorizationException(
                    "Unauthorized for this dialogue");
            }
        }
		iLanguageIdx = getLanguageIdx(cLanguages);

		// The name attribute takes the title caption from cTranslations row 0 in the chosen
		// language.
		print("<diag revision=\"$Revision: 1.5 $\" name=\""+cTranslations[0][iLanguageIdx]+"\" klantlogo=\"");
		print(resolve("%COMM_LOGO%"));
		print("\" id=\"");
		print(resolve("%cddid%"));
		print("\" css=\"");
		// The inner resolve builds the variable name from the mode: for example, a cmode of
		// "print" resolves "%print_CSS%".
		print(resolve("%"+resolve("%cmode%")+"_CSS%"));
		print("\" user=\"");
		print(resolve("%cusername%"));
		print("\" base=\"");
		print(resolve("%DD_PUB_BASE_URL%"));
		print("/\" sub_base=\"");
		print(resolve("%DD_SUB_NAME%"));
		print("\">");
		print("<attrset>");
		// The save button's lock joins LCK_XAM_SAVE and P_READONLY with a comma.
		print("<attr fieldtype=\"submit_button\" id=\"save\" button_label=\""+cTranslations[1][iLanguageIdx]+"\" fspan=\"1\" mode=\"bottom\" lock=\"");
		print(resolve("%LCK_XAM_SAVE%"));
		print(",");
		print(resolve("%P_READONLY%"));
		print("\">");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		// The field id FORM_F, together with its orderid "ordergroup", is what submitSection loops
		// over and reads back as "%FORM_F%_ordergroup" and "%FORM_F%_else".
		print("<attr fieldtype=\"questionnaire\" fspan=\"1\" id=\"FORM_F\" orderid=\"ordergroup\" readonly=\"");
		print(resolve("%P_READONLY%"));
		print("\">");
		{
			// Prints one item per question row, in the DISPLAY_ORDER then SET_ORDER order of the
			// query.
			Loop itemsLoop = newLoop();
			itemsLoop.setOver("questions");
			itemsLoop.start();
			while(itemsLoop.isTrue()){
		// The fieldtype is "q_" followed by the display code, so questions hidden by the view mask
		// print as "q_hidden".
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
		// showValue, minvalue and maxvalue are fixed as false, 0 and 100 for every item.
		print("\" showValue=\"false\" minvalue=\"0\" maxvalue=\"100\" default=\"");
		print(resolve("%DEFAULT_VALUE%"));
		print("\" lock=\"");
		print(resolve("%HIDE%"));
		print("\" readonly=\"");
		print(resolve("%READONLY%"));
		print("\" elseItemId=\"_else\">");
		print("<label>");
		// Comment questions print the text read from their "comment_<id>" file as the label; every
		// other type prints QUESTION_TEXT.
		if(resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_COMMENT%"))){
			{
				Loop commentLoop = newLoop();
				commentLoop.setOver("comment_"+resolve("%QUESTION_ID%")+"");
				commentLoop.start();
				while(commentLoop.isTrue()){
		print(resolve("%CONTENT%"));
				}
			commentLoop.finish();
			}
		}
		else
		{
		print(resolve("%QUESTION_TEXT%"));
		}
		print("</label>");
		// Single-select and multi-select questions list their fixed options; the value is the
		// answer id and elseItem marks an option that allows manual input.
		if(resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_SINGLE_SEL%"))||resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_MULTI_SEL%"))){
			{
				Loop optionsLoop = newLoop();
				optionsLoop.setOver(""+resolve("%QUESTION_ID%")+"_questionanswers");
				optionsLoop.start();
				while(optionsLoop.isTrue()){
		print("<option value=\"");
		print(resolve("%ANSWER_ID_S%"));
		print("\" label=\"");
		print(resolve("%ANSWER_VALUE_S%"));
		print("\" elseItem=\"");
		print(resolve("%ANSWER_HASMANUALINPUT_S%"));
		print("\">");
		print("</option>");
				}
			optionsLoop.finish();
			}
		}
		// Query questions start with an empty option before the query results.
		if(resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_SINGLE_SEL_Q%"))){
		print("<option value=\"\" label=\"\" elseItem=\"false\">");
		print("</option>");
		}
		if(resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_SINGLE_SEL_Q%"))){
			{
				Loop optionsLoop = newLoop();
				optionsLoop.setOver(""+resolve("%QUESTION_ID%")+"_queryanswers");
				optionsLoop.start();
				while(optionsLoop.isTrue()){
		print("<option value=\"");
		print(resolve("%ANSWER_ID_S%"));
		print("\" label=\"");
		print(resolve("%ANSWER_VALUE_S%"));
		print("\" elseItem=\"");
		print(resolve("%ANSWER_HASMANUALINPUT_S%"));
		print("\">");
		print("</option>");
				}
			optionsLoop.finish();
			}
		}
			{
				// Prints one content element per stored answer, with group_order taken from the
				// set sequence.
				Loop contentLoop = newLoop();
				contentLoop.setOver(""+resolve("%QUESTION_ID%")+"_answers");
				contentLoop.start();
				while(contentLoop.isTrue()){
		print("<content group_order=\"");
		print(resolve("%CONTENT_SEQ_S%"));
		print("\">");
		// Text and assessment answers print the stored file content instead of CONTENT_S.
		if(resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_TEXT%"))||resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_ASSESSMENT%"))){
			{
				Loop contentTextLoop = newLoop();
				contentTextLoop.setOver(""+resolve("%INTAKE_ANSWER_ID_S%")+"_content");
				contentTextLoop.start();
				while(contentTextLoop.isTrue()){
		print(resolve("%CONTENT%"));
				}
			contentTextLoop.finish();
			}
		}
		else
		{
		print(resolve("%CONTENT_S%"));
		}
		print("</content>");
		// Assessment answers also print the "_clean" file content directly after the content
		// element.
		if(resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_ASSESSMENT%"))){
			{
				Loop diffContentLoop = newLoop();
				diffContentLoop.setOver(""+resolve("%INTAKE_ANSWER_ID_S%")+"_diffcontent");
				diffContentLoop.start();
				while(diffContentLoop.isTrue()){
		print(resolve("%CONTENT%"));
				}
			diffContentLoop.finish();
			}
		}
				// elseContent carries the answer's display value as its id and the answer text as
				// its body.
				print("<elseContent id=\"");
				print(resolve("%CONTENT_S%"));
				print("\">");
				print(resolve("%TEXT_S%"));
				print("</elseContent>");
				}
			contentLoop.finish();
			}
			print("</item>");
			}
			itemsLoop.finish();
		}
		print("</attr>");
		// These hidden fields carry the current subject, the intake and the next URL into the
		// submit; submitSection reads INTAKE_ID and NEXTURL_F from them.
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
		// The back button links to DD_URL followed by "=endstream".
		print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\""+cTranslations[2][iLanguageIdx]+"\" fspan=\"1\" mode=\"bottom\">");
		print("<content>");
		print(resolve("%DD_URL%"));
		print("=endstream");
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("</diag>");
    }

    /**
     * Acts only on the targets save, error and the three LOAD_ targets. Saving runs in a fixed
     * order: intake row, staging table, save call, files, result check, rules, task removal, then
     * the next-page choice. Every redirect returns at once, so no later step runs after one.
     */
    protected void submitSection()
    {
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();

            log4j.info("Current role: "+ getRole());
            log4j.info("Required roles: "+ iAuthRoles);
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException(
                    "Unauthorized for this dialogue. No active role found...");
            }
            if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new CheyenneAuthorizationException(
                    "Unauthorized for this dialogue");
            }
        }
		iLanguageIdx = getLanguageIdx(cLanguages);

		{
			// Loads the question type ids again under the id questiontypes_s, because the save and
			// file steps below compare against QT_TEXT and QT_ASSESSMENT.
			Sql questiontypes_s = newSql(); 
			questiontypes_s.setId("questiontypes_s");
			questiontypes_s.start();
			questiontypes_s.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
			questiontypes_s.finish();
		}
		{
			Sql questiontypes_s = newSql(); 
			questiontypes_s.setId("questiontypes_s");
			questiontypes_s.start();
			questiontypes_s.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
			questiontypes_s.finish();
		}
		{
			Sql questiontypes_s = newSql(); 
			questiontypes_s.setId("questiontypes_s");
			questiontypes_s.start();
			questiontypes_s.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
			questiontypes_s.finish();
		}
		{
			Sql questiontypes_s = newSql(); 
			questiontypes_s.setId("questiontypes_s");
			questiontypes_s.start();
			questiontypes_s.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
			questiontypes_s.finish();
		}
		{
			Sql questiontypes_s = newSql(); 
			questiontypes_s.setId("questiontypes_s");
			questiontypes_s.start();
			questiontypes_s.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
			questiontypes_s.finish();
		}
		{
			Sql questiontypes_s = newSql(); 
			questiontypes_s.setId("questiontypes_s");
			questiontypes_s.start();
			questiontypes_s.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
			questiontypes_s.finish();
		}
		{
			Sql questiontypes_s = newSql(); 
			questiontypes_s.setId("questiontypes_s");
			questiontypes_s.start();
			questiontypes_s.append("SELECT QUESTIONTYPE_ID  \"QT_ASSESSMENT\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'assessment'\n");
			questiontypes_s.finish();
		}
		{
			Sql questiontypes_s = newSql(); 
			questiontypes_s.setId("questiontypes_s");
			questiontypes_s.start();
			questiontypes_s.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
			questiontypes_s.finish();
		}
		{
			Sql questiontypes_s = newSql(); 
			questiontypes_s.setId("questiontypes_s");
			questiontypes_s.start();
			questiontypes_s.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
			questiontypes_s.finish();
		}
		{
			Sql questiontypes_s = newSql(); 
			questiontypes_s.setId("questiontypes_s");
			questiontypes_s.start();
			questiontypes_s.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
			questiontypes_s.finish();
		}
		{
			Sql questiontypes_s = newSql(); 
			questiontypes_s.setId("questiontypes_s");
			questiontypes_s.start();
			questiontypes_s.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
			questiontypes_s.finish();
		}
		{
			Sql questiontypes_s = newSql(); 
			questiontypes_s.setId("questiontypes_s");
			questiontypes_s.start();
			questiontypes_s.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
			questiontypes_s.finish();
		}
		// The comma wrapping gives an exact match: the target "save" finds ",save,", while
		// "saveAll" or an empty target does not.
		if(",save,"
		.contains(","+getTarget()+","))
		{
			// Finds the submitting user's subject again. The next assignment stores it as
			// CURR_SUBJECT_ID and FORM_ID_F as FORM_ID.
			Sql curr_subject = newSql(); 
			curr_subject.setId("curr_subject");
			curr_subject.start();
			curr_subject.append("/*Haal huidige gebruiker*/\n");
			curr_subject.append("SELECT\n");
			curr_subject.append("SUBJECT_ID CURR_SUBJECT_ID_S\n");
			curr_subject.append("FROM XAM_SUBJECT_USER\n");
			curr_subject.addParameters(resolve("%cusername%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			curr_subject.append("WHERE SUBJECT_DESCRIPTION = ?\n");
			curr_subject.finish();
		}
		if(",save,"
		.contains(","+getTarget()+","))
		{
			Assign lAssign = newAssign(); 
			lAssign.start();
			lAssign.assign("CURR_SUBJECT_ID", ""+resolve("%CURR_SUBJECT_ID_S%",Dialog.ESCAPING.NONE)+"");
			lAssign.assign("FORM_ID", ""+resolve("%FORM_ID_F%",Dialog.ESCAPING.NONE)+"");
			lAssign.finish();
		}
		if(",save,"
		.contains(","+getTarget()+","))
		{
			// Creates or updates the intake row. The hidden INTAKE_ID goes into the local
			// p_intake_id, which INTAKEADDEDIT receives first, and its value after the call is
			// returned as P_INTAKE_ID for every later step.
			Sql IntakeShow_02 = newSql(); 
			IntakeShow_02.start();
			IntakeShow_02.append("DECLARE\n");
			IntakeShow_02.append("p_intake_id number;\n");
			IntakeShow_02.append("BEGIN\n");
			IntakeShow_02.addParameters(resolve("%INTAKE_ID%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			IntakeShow_02.append("p_intake_id := ?;\n");
			IntakeShow_02.addParameters(resolve("%P_CONTEXT_ID%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			IntakeShow_02.addParameters(resolve("%P_SUBJECT_ID%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			IntakeShow_02.addParameters(resolve("%CURR_SUBJECT_ID%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			// The OUT markers bind by position like the inputs: P_RESULT is the fifth argument,
			// after the literal NULL, and P_INTAKE_ID is the final assignment target.
			IntakeShow_02.addParameters("P_RESULT", Sql.InOutType.OUT);
			IntakeShow_02.append("xam_intakes.INTAKEADDEDIT(p_intake_id,?, ?, ?, NULL,?);\n");
			IntakeShow_02.addParameters("P_INTAKE_ID", Sql.InOutType.OUT);
			IntakeShow_02.append("? := p_intake_id;\n");
			IntakeShow_02.append("END;\n");
			IntakeShow_02.finish();
		}
		if(",save,"
		.contains(","+getTarget()+","))
		{
			// Empties the staging table before the rows of this submit are inserted, so the save
			// call below only sees the current answers.
			Sql IntakeShow_04 = newSql(); 
			IntakeShow_04.start();
			IntakeShow_04.append("TRUNCATE TABLE XAM_TMP_ANSWER\n");
			IntakeShow_04.finish();
		}
		{
			// Iterates the submitted questionnaire items; each FORM_F value is an item key such as
			// "42" or "42_2".
			Loop formLoop = newLoop();
			formLoop.setOver("FORM_F");
			formLoop.start();
			while(formLoop.isTrue()){
			if(",save,"
			.contains(","+getTarget()+","))
			{
				Sql IntakeShow_06 = newSql(); 
				IntakeShow_06.start();
				IntakeShow_06.append("INSERT INTO XAM_TMP_ANSWER\n");
				IntakeShow_06.append("(INTAKE_ID, ANSWER, ANSWER_ELSE, SET_SEQUENCE, QUESTION_ID)\n");
				IntakeShow_06.append("(SELECT\n");
				IntakeShow_06.addParameters(resolve("%P_INTAKE_ID%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				IntakeShow_06.append("?,\n");
				// The nested name resolves twice: for the key "42_2", "%%FORM_F%%" first becomes
				// "%42_2%", the submitted answer. The first "^^" element, cut to 256 characters,
				// is the answer.
				IntakeShow_06.addParameters(resolve("%%FORM_F%%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				IntakeShow_06.append("list_element(substr(?,1,256), 1,'^^'),\n");
				// The else text is "<key>_else" when it is present, otherwise the second "^^"
				// element of the answer, such as the label half of a query option.
				IntakeShow_06.addParameters(resolve("%%FORM_F%_else%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				IntakeShow_06.append("nvl(substr(?,1,256),\n");
				IntakeShow_06.addParameters(resolve("%%FORM_F%%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				IntakeShow_06.append("list_element(substr(?,1,256), 2,'^^')),\n");
				IntakeShow_06.addParameters(resolve("%%FORM_F%_ordergroup%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				IntakeShow_06.append("?,\n");
				IntakeShow_06.append("CASE\n");
				// The question id is the part of the key before the first "_": "42_2" gives 42,
				// and "42" has no "_" and is converted whole.
				IntakeShow_06.addParameters(resolve("%FORM_F%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				IntakeShow_06.append("WHEN INSTR(?, '_') != 0 then\n");
				IntakeShow_06.addParameters(resolve("%FORM_F%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				IntakeShow_06.addParameters(resolve("%FORM_F%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				IntakeShow_06.append("TO_NUMBER(SUBSTR(?, 1, INSTR(?, '_')-1))\n");
				IntakeShow_06.append("else\n");
				IntakeShow_06.addParameters(resolve("%FORM_F%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				IntakeShow_06.append("TO_NUMBER(?)\n");
				IntakeShow_06.append("END\n");
				// Keys containing "#templateid" fail the WHERE clause, so no row is inserted for
				// them.
				IntakeShow_06.addParameters(resolve("%FORM_F%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				IntakeShow_06.append("FROM DUAL WHERE INSTR(?,'#templateid') = 0 )\n");
				IntakeShow_06.finish();
			}
			}
			formLoop.finish();
		}
		if(",save,"
		.contains(","+getTarget()+","))
		{
			// Copies every staged row into a DIALOG_ANSWER_T collection and saves it with
			// save_intake. A positive p_result rolls back and returns "error"; any other outcome
			// returns an empty string. The block then commits.
			Sql IntakeShow_05 = newSql(); 
			IntakeShow_05.setId("IntakeShow_05");
			IntakeShow_05.start();
			IntakeShow_05.append("DECLARE\n");
			IntakeShow_05.append("p_answer XAM_intakes.DIALOG_ANSWER_T := XAM_intakes.DIALOG_ANSWER_T();\n");
			IntakeShow_05.append("p_result NUMBER;\n");
			IntakeShow_05.append("p_intake_id NUMBER;\n");
			IntakeShow_05.append("p_return varchar2(100);\n");
			IntakeShow_05.append("BEGIN\n");
			IntakeShow_05.addParameters(resolve("%P_INTAKE_ID%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			IntakeShow_05.append("p_intake_id := to_number(?);\n");
			// With a null intake id no save is attempted; p_result stays null, "null > 0" is not
			// true, and P_RETURN comes back empty.
			IntakeShow_05.append("if p_intake_id is not null then\n");
			IntakeShow_05.append("for qa in (select intake_id, answer, answer_else, set_sequence,question_id from xam_tmp_answer) loop\n");
			IntakeShow_05.append("p_answer.EXTEND;\n");
			IntakeShow_05.append("p_answer(p_answer.LAST).INTAKE_ID := qa.intake_id;\n");
			IntakeShow_05.append("p_answer(p_answer.LAST).ANSWER := qa.answer;\n");
			IntakeShow_05.append("p_answer(p_answer.LAST).ANSWER_ELSE := qa.answer_else;\n");
			IntakeShow_05.append("p_answer(p_answer.LAST).SET_SEQUENCE := qa.set_sequence;\n");
			IntakeShow_05.append("p_answer(p_answer.LAST).QUESTION_ID := qa.question_id;\n");
			IntakeShow_05.append("end loop;\n");
			IntakeShow_05.append("xam_intakes.save_intake(p_answer, 'DD-MM-YYYY', p_result);\n");
			IntakeShow_05.append("end if;\n");
			IntakeShow_05.append("IF p_result > 0 then\n");
			IntakeShow_05.append("ROLLBACK;\n");
			IntakeShow_05.append("p_return := 'error';\n");
			IntakeShow_05.append("else\n");
			IntakeShow_05.append("p_return := '';\n");
			IntakeShow_05.append("END IF;\n");
			IntakeShow_05.addParameters("P_RETURN", Sql.InOutType.OUT);
			IntakeShow_05.append("? := p_return;\n");
			IntakeShow_05.append("COMMIT;\n");
			IntakeShow_05.append("END;\n");
			IntakeShow_05.finish();
		}
		// Lists the text and assessment answers of the intake that was just saved, naming both the
		// file and the submitted field that holds the full text.
		if(",save,"
		.contains(","+getTarget()+","))
		{
			Sql files = newSql(); 
			files.setId("files");
			files.start();
			files.append("SELECT\n");
			files.append("INTAKE_ANSWER_ID \"FILE_NAME\",\n");
			// The field name is the question id, with the set sequence appended when there is one:
			// question 42 in set 2 gives "42_2", and with no sequence it gives "42".
			files.append("NVL2(SET_SEQUENCE, QUESTION_ID || '_' || SET_SEQUENCE, QUESTION_ID) \"TEXT_FIELD\"\n");
			files.append("FROM XAM_INTAKE_ANSWER\n");
			files.addParameters(resolve("%P_INTAKE_ID%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			files.append("WHERE INTAKE_ID = ?\n");
			files.addParameters(resolve("%QT_TEXT%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			files.addParameters(resolve("%QT_ASSESSMENT%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			files.append("AND (QUESTIONTYPE_ID = ? OR QUESTIONTYPE_ID = ?)\n");
			files.finish();
		}
		{
			Loop filesLoop = newLoop();
			filesLoop.setOver("files");
			filesLoop.start();
			while(filesLoop.isTrue()){
			if(",save,"
			.contains(","+getTarget()+","))
			{
				Textfile file = newTextfile();
				file.setFilename(""+resolve("%FILE_NAME%",Dialog.ESCAPING.NONE)+"_xam_intake_answer");
				file.setAction("save");
				file.start();
				// The nested resolve writes the submitted value of the field named by TEXT_FIELD
				// into "<answer id>_xam_intake_answer", the file that loadSection reads back.
				file.setData(""+resolve("%%TEXT_FIELD%%",Dialog.ESCAPING.NONE)+"");
				file.finish();
			}
			}
			filesLoop.finish();
		}
		// Lists only the assessment answers, with their file name and the submitted field that
		// holds their text.
		if(",save,"
		.contains(","+getTarget()+","))
		{
			Sql assess = newSql(); 
			assess.setId("assess");
			assess.start();
			assess.append("SELECT\n");
			assess.append("INTAKE_ANSWER_ID \"ASSESS_FILENAME\",\n");
			assess.append("NVL2(SET_SEQUENCE,QUESTION_ID || '_' || SET_SEQUENCE, QUESTION_ID) \"ASSESS_TEXT_FIELD\"\n");
			assess.append("FROM XAM_INTAKE_ANSWER\n");
			assess.addParameters(resolve("%P_INTAKE_ID%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			assess.append("WHERE INTAKE_ID = ?\n");
			assess.addParameters(resolve("%QT_ASSESSMENT%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			assess.append("AND QUESTIONTYPE_ID = ?\n");
			assess.finish();
		}
		{
			// Writes the submitted assessment text into the "_clean" file that loadSection opens
			// as "<answer id>_diffcontent".
			Loop assessLoop = newLoop();
			assessLoop.setOver("assess");
			assessLoop.start();
			while(assessLoop.isTrue()){
			if(",save,"
			.contains(","+getTarget()+","))
			{
				Textfile assessFile = newTextfile();
				assessFile.setFilename(""+resolve("%ASSESS_FILENAME%",Dialog.ESCAPING.NONE)+"_xam_intake_answer_clean");
				assessFile.setAction("save");
				assessFile.start();
				assessFile.setData(""+resolve("%%ASSESS_TEXT_FIELD%%",Dialog.ESCAPING.NONE)+"");
				assessFile.finish();
			}
			}
			assessLoop.finish();
		}
		{
			// Writes the value of %empty% into a third "_xam_intake_answer_comment" file for each
			// assessment answer.
			Loop assessLoop = newLoop();
			assessLoop.setOver("assess");
			assessLoop.start();
			while(assessLoop.isTrue()){
			if(",save,"
			.contains(","+getTarget()+","))
			{
				Textfile assessFile = newTextfile();
				assessFile.setFilename(""+resolve("%ASSESS_FILENAME%",Dialog.ESCAPING.NONE)+"_xam_intake_answer_comment");
				assessFile.setAction("save");
				assessFile.start();
				assessFile.setData(""+resolve("%empty%",Dialog.ESCAPING.NONE)+"");
				assessFile.finish();
			}
			}
			assessLoop.finish();
		}
		{
			// Sets target from P_RETURN, with the current target as the default. The later
			// save-only steps only run if target still reads save after this assignment.
			Assign lAssign = newAssign(); 
			lAssign.setDefault(""+resolve("%target%",Dialog.ESCAPING.NONE)+"");
			lAssign.start();
			lAssign.assign("target", ""+resolve("%P_RETURN%",Dialog.ESCAPING.NONE)+"");
			lAssign.finish();
		}
		// After a failed save this reopens the same dialog with the form, task and subject
		// parameters and the next URL, all URL-escaped, and stops.
		if(",error,"
		.contains(","+getTarget()+","))
		{
			Redirect lRedirect = newRedirect();
			lRedirect.start();
			lRedirect.append("cddid="+resolve("%cddid%",Dialog.ESCAPING.URL)+"&P_FORM_ID="+resolve("%P_FORM_ID%",Dialog.ESCAPING.URL)+"&P_TASK_ID="+resolve("%P_TASK_ID%",Dialog.ESCAPING.URL)+"&P_SUBJECT_ID="+resolve("%P_SUBJECT_ID%",Dialog.ESCAPING.URL)+"&NEXTURL="+resolve("%NEXTURL_F%",Dialog.ESCAPING.URL)+"");
			lRedirect.finish();
			return;
		}
		// Evaluates rules for the saved intake with the subject, sequence and task that
		// loadSection stored in flash scope; P_RESULT is bound as the fifth argument.
		if(",save,"
		.contains(","+getTarget()+","))
		{
			Sql IntakeShow_06 = newSql(); 
			IntakeShow_06.setId("IntakeShow_06");
			IntakeShow_06.start();
			IntakeShow_06.append("BEGIN\n");
			IntakeShow_06.addParameters(resolve("%P_INTAKE_ID%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			IntakeShow_06.addParameters(resolve("%P_SUBJECT_ID%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			IntakeShow_06.addParameters(resolve("%SEQUENCE_ID%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			IntakeShow_06.addParameters(resolve("%TASK_ID%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			IntakeShow_06.addParameters("P_RESULT", Sql.InOutType.OUT);
			IntakeShow_06.append("XAM_RULES.evaluate(?,?,?, ?, ?);\n");
			IntakeShow_06.append("END;\n");
			IntakeShow_06.finish();
		}
		// Runs only when a task id exists: it removes the task's parameters first and then the
		// task itself.
		if(!resolve("%TASK_ID%").equals("")&&",save,"
		.contains(","+getTarget()+","))
		{
			Sql IntakeShow_07 = newSql(); 
			IntakeShow_07.setId("IntakeShow_07");
			IntakeShow_07.start();
			IntakeShow_07.append("BEGIN\n");
			IntakeShow_07.addParameters(resolve("%TASK_ID%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			IntakeShow_07.append("DELETE FROM XAM_TASK_PARAM WHERE TASK_ID = ?; DELETE\n");
			IntakeShow_07.addParameters(resolve("%TASK_ID%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			IntakeShow_07.append("FROM XAM_TASK WHERE TASK_ID = ?;\n");
			IntakeShow_07.append("END;\n");
			IntakeShow_07.finish();
		}
		// Chooses the next page: LOAD_SPLIT when XAM_GET_TASKS returns any row, otherwise
		// LOAD_CUSTOM_URL when NEXTURL_F is set, otherwise LOAD_XAM_URL.
		if(",save,"
		.contains(","+getTarget()+","))
		{
			Sql stmt_10 = newSql(); 
			stmt_10.start();
			stmt_10.append("/*set lock for redirect */\n");
			stmt_10.append("SELECT\n");
			stmt_10.append("CASE\n");
			stmt_10.append("WHEN COUNT(*) > 0 then 'LOAD_SPLIT'\n");
			stmt_10.addParameters(resolve("%NEXTURL_F%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			stmt_10.append("WHEN COUNT(*) = 0 AND ? IS NOT NULL then 'LOAD_CUSTOM_URL'\n");
			stmt_10.append("else 'LOAD_XAM_URL'\n");
			stmt_10.append("END \"NEXT_TARGET\"\n");
			stmt_10.addParameters(resolve("%SUBJECT_ID%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			stmt_10.addParameters(resolve("%CURR_SUBJECT_ID%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			stmt_10.addParameters(resolve("%SEQUENCE_ID%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			stmt_10.addParameters(resolve("%P_INTAKE_ID%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			stmt_10.append("FROM TABLE(XAM_GET_TASKS(?,?,?,?))\n");
			stmt_10.finish();
		}
		if(",save,"
		.contains(","+getTarget()+","))
		{
			// Copies NEXT_TARGET into target, with LOAD_XAM_URL as the default, so that exactly
			// one of the redirects below can match.
			Assign lAssign = newAssign(); 
			lAssign.setDefault("LOAD_XAM_URL");
			lAssign.start();
			lAssign.assign("target", ""+resolve("%NEXT_TARGET%",Dialog.ESCAPING.NONE)+"");
			lAssign.finish();
		}
		// Ends the stream when there is neither a pending task nor a next URL.
		if(",LOAD_XAM_URL,"
		.contains(","+getTarget()+","))
		{
			Redirect lRedirect = newRedirect();
			lRedirect.start();
			lRedirect.append("cddid=endstream");
			lRedirect.finish();
			return;
		}
		// Sends the user to the next URL carried in the hidden NEXTURL_F field.
		if(",LOAD_CUSTOM_URL,"
		.contains(","+getTarget()+","))
		{
			Redirect lRedirect = newRedirect();
			lRedirect.start();
			lRedirect.append("cddid="+resolve("%NEXTURL_F%",Dialog.ESCAPING.URL)+"");
			lRedirect.finish();
			return;
		}
		// Passes the subject, current user, sequence, intake and next URL to the XAMIntakeSplit
		// dialog, all URL-escaped, when more tasks are waiting.
		if(",LOAD_SPLIT,"
		.contains(","+getTarget()+","))
		{
			Redirect lRedirect = newRedirect();
			lRedirect.start();
			lRedirect.append("cddid=XAMIntakeSplit&P_SUBJECT_ID="+resolve("%SUBJECT_ID%",Dialog.ESCAPING.URL)+"&P_CURR_SUBJECT_ID="+resolve("%CURR_SUBJECT_ID%",Dialog.ESCAPING.URL)+"&P_SEQUENCE_ID="+resolve("%SEQUENCE_ID%",Dialog.ESCAPING.URL)+"&P_INTAKE_ID="+resolve("%P_INTAKE_ID%",Dialog.ESCAPING.URL)+"&NEXTURL="+resolve("%NEXTURL_F%",Dialog.ESCAPING.URL)+"");
			lRedirect.finish();
			return;
		}
    }

}
