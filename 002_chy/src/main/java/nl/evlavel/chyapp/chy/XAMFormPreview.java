/*
 * Builds a preview of a questionnaire form and lets the user clone it. loadSection runs the
 * database reads in a fixed order: question type ids, the current subject, the form header, its
 * questions, comment texts and answer lists. Each result set is stored under an id that
 * dialogSection later loops over: "questions", "comment_<id>", "<id>_questionanswers" and
 * "<id>_queryanswers". dialogSection turns those rows into diag XML through print calls.
 * submitSection handles only the "clone" target: it calls a stored procedure and then redirects.
 * All three sections first repeat the same role check and set the two instance fields they share,
 * iAuthRoles and iLanguageIdx.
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
 * Dialog subclass whose work is split over the loadSection, dialogSection and submitSection
 * overrides; no state is kept between them except the two instance fields.
 */
public class XAMFormPreview extends Dialog {

	// Constructors --------------------------------------------------------

	/**
	 * Create a new instance of XAMFormPreview
	 */
	public XAMFormPreview() {
	}

	/**
	 * Only turns legacy mode off; the instance fields are not set here but at the start of each
	 * section.
	 */
	protected void initialize() {
		this.setLegacyMode(false);

	}

	/**
	 * Statement order matters because later statements bind values produced earlier: QT_COMMENT,
	 * QT_SINGLE_SEL, QT_MULTI_SEL and QT_SINGLE_SEL_Q come from the type reads, and
	 * CURR_SUBJECT_ID_S comes from the subject read.
	 */
	protected void loadSection() {
		String lRole;

		// Check authorization ---------------------------------------------
		if (true) {
			// A null annotation skips the whole check, so a dialog without a role annotation is
			// open to any role, including none.
			this.iAuthRoles = this.getAnnotation("role");
			if (this.iAuthRoles != null) {
				lRole = this.getRole();
				log4j.info((("Current role: " + this.getRole())));
				log4j.info(("Required roles: " + this.iAuthRoles));
				// An absent or empty role is rejected before the list test, so it can never match
				// an empty entry in the list.
				if (((lRole==null)||lRole.equals(""))) {
					throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
				}
				// Wrapping both sides in commas turns the test into a whole-entry match: with
				// roles "admin,editor", role "editor" finds ",editor," and passes, but role "edit"
				// finds nothing and throws. Spaces count as text here, so "admin, editor" does not
				// admit "editor".
				if (!(("," + this.iAuthRoles + ",").contains(((("," + lRole) + ","))))) {
					throw new CheyenneAuthorizationException(("Unauthorized for this dialogue"));
				}
			}
		}
		// The returned index is used as the column of cTranslations, so it must stay within the
		// three positions of cLanguages, where position 0 is the null default.
		this.iLanguageIdx = this.getLanguageIdx(XAMFormPreview.cLanguages);

		// Assign global-db variables ---------------------------------------------------------------
		if (true) {
			// Copies the global values into new names; EXTERNAL_USERMANAGEMENT is stored as
			// LOCK_USERMANAGEMENT. The "" + value + "" concatenation turns a null result into the
			// text "null".
			Assign lAssign = this.newAssign();
			lAssign.setDefault("true");
			lAssign.start();
			lAssign.assign("LOCK_LIB", ("" + this.resolve("%LOCK_LIB%",
					Dialog.ESCAPING.NONE) + ""));
			lAssign.assign("LOCK_USERMANAGEMENT", ("" + this.resolve("%EXTERNAL_USERMANAGEMENT%",
					Dialog.ESCAPING.NONE) + ""));
			lAssign.finish();
		}

		// Read question type details -----------------------------------------------------------
		if (true) {
			{ // Read questiontype details 'open'
				// Each of these blocks shares the id questiontypes_l but selects one differently
				// aliased column, QT_<TYPE>, for a single type name. Of these, this class resolves
				// QT_COMMENT, QT_SINGLE_SEL, QT_MULTI_SEL and QT_SINGLE_SEL_Q.
				Sql lSql = this.newSql();
				lSql.setId("questiontypes_l");
				lSql.start();
				lSql.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
				lSql.finish();
			} // Read questiontype details 'open' done
			{ // Read questiontype details 'number'
				Sql lSql = this.newSql();
				lSql.setId("questiontypes_l");
				lSql.start();
				lSql.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
				lSql.finish();
			} // Read questiontype details 'number' done
			{ // Read questiontype details 'date'
				Sql lSql = this.newSql();
				lSql.setId("questiontypes_l");
				lSql.start();
				lSql.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
				lSql.finish();
			} // Read questiontype details 'date' done
			{ // Read questiontype details 'text'
				Sql lSql = this.newSql();
				lSql.setId("questiontypes_l");
				lSql.start();
				lSql.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
				lSql.finish();
			} // Read questiontype details 'text' done
			{ // Read questiontype details 'single_sel'
				Sql lSql = this.newSql();
				lSql.setId("questiontypes_l");
				lSql.start();
				lSql.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
				lSql.finish();
			} // Read questiontype details 'single_sel' done
			{ // Read questiontype details 'multi_sel'
				Sql lSql = this.newSql();
				lSql.setId("questiontypes_l");
				lSql.start();
				lSql.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
				lSql.finish();
			} // Read questiontype details 'multi_sel' done
			{ // Read questiontype details 'assessment'
				Sql lSql = this.newSql();
				lSql.setId("questiontypes_l");
				lSql.start();
				lSql.append("SELECT QUESTIONTYPE_ID  \"QT_ASSESSMENT\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'assessment'\n");
				lSql.finish();
			} // Read questiontype details 'assessment' done
			{ // Read questiontype details 'set'
				Sql lSql = this.newSql();
				lSql.setId("questiontypes_l");
				lSql.start();
				lSql.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
				lSql.finish();
			} // Read questiontype details 'set' done
			{ // Read questiontype details 'comment'
				Sql lSql = this.newSql();
				lSql.setId("questiontypes_l");
				lSql.start();
				lSql.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
				lSql.finish();
			} // Read questiontype details 'comment' done
			{ // Read questiontype details 'DynamicLabel'
				// The name literal is mixed case and must match the stored QUESTIONTYPE_NAME
				// exactly, because Oracle string comparison is case sensitive.
				Sql lSql = this.newSql();
				lSql.setId("questiontypes_l");
				lSql.start();
				lSql.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
				lSql.finish();
			} // Read questiontype details 'DynamicLabel' done
			{ // Read questiontype details 'document'
				Sql lSql = this.newSql();
				lSql.setId("questiontypes_l");
				lSql.start();
				lSql.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
				lSql.finish();
			} // Read questiontype details 'document' done
			{ // Read questiontype details 'single_sel_q'
				Sql lSql = this.newSql();
				lSql.setId("questiontypes_l");
				lSql.start();
				lSql.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
				lSql.finish();
			} // Read questiontype details 'single_sel_q' done
		}

		// Read-subject------------------------------------------------------------------------
		if (true) {
			// Has no id; its column CURR_SUBJECT_ID_S is the subject that the questions query
			// binds twice for the logged-in user name.
			Sql lSqlCurrentSubject = this.newSql();
			lSqlCurrentSubject.start();
			lSqlCurrentSubject.append("/*Haal huidige gebruiker*/\n");
			lSqlCurrentSubject.append("SELECT\n");
			lSqlCurrentSubject.append("SUBJECT_ID CURR_SUBJECT_ID_S\n");
			lSqlCurrentSubject.append("FROM XAM_SUBJECT_USER\n");
			// Throughout the file, addParameters is called in the same order as the ? markers
			// appear in the appended text, so moving one line alone shifts every binding after it.
			lSqlCurrentSubject.addParameters(this.resolve("%cusername%",
					Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			lSqlCurrentSubject.append("WHERE SUBJECT_DESCRIPTION = ?\n");
			lSqlCurrentSubject.finish();
		}

		// form --------------------------------------------------
		if (true) {
			{ // form
				// FORM_NAME_S prefers the translated name. DSP_FORM_NAME takes the translated
				// description when a language row has one, otherwise the base description, and
				// falls back to the row 0 caption when the chosen text is empty (is_empty not 0).
				// For example, with language index 2, no language row and a blank base
				// description, the result is 'Intake'.
				Sql lSqlForm = this.newSql();
				lSqlForm.setId("stmt_20");
				lSqlForm.start();
				lSqlForm.append("select\n");
				lSqlForm.append("f.FORM_ID FORM_ID_S,CONTEXT_ID,\n");
				lSqlForm.append("nvl(fl.form_name, f.form_name) FORM_NAME_S,\n");
				lSqlForm.append("case\n");
				lSqlForm.append("when fl.form_description is null then\n");
				// The caption is spliced into a quoted SQL literal rather than bound, so the row 0
				// entries of cTranslations must contain no single quote.
				lSqlForm
						.append("decode(kp_util.is_empty(f.form_description),0,f.form_description,'"
								+ XAMFormPreview.cTranslations[0][this.iLanguageIdx]
								+ "')\n");
				lSqlForm.append("else\n");
				lSqlForm
						.append("decode(kp_util.is_empty(fl.form_description),0,fl.form_description,'"
								+ XAMFormPreview.cTranslations[0][this.iLanguageIdx]
								+ "')\n");
				lSqlForm.append("end DSP_FORM_NAME,\n");
				lSqlForm.append("FORM_ISMULTIPLE ISMULTIPLE_S\n");
				lSqlForm.append("from xam_form f\n");
				lSqlForm.addParameters(this.resolve("%clanguage%",
						Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				// A left outer join keeps the form row when no translation exists for the bound
				// language; the fl columns are then null and the nvl and case fallbacks apply.
				lSqlForm
						.append("left outer join xam_form_lang fl on fl.form_id = f.form_id and lang = ?\n");
				lSqlForm.addParameters(this.resolve("%P_FORM_ID%",
						Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				// The form id is passed through kp_util.sanatizenumber before it is compared, just
				// like every numeric parameter in this class.
				lSqlForm.append("where f.form_id = kp_util.sanatizenumber(?)\n");
				lSqlForm.finish();
			} // form done
			{ // Pass context and form id on in flash scope
				// Copies the form's CONTEXT_ID, read by stmt_20 above, and the incoming P_FORM_ID
				// into flash scope as P_CONTEXT_ID and P_FORM_ID.
				Assign lAssign = this.newAssign();
				lAssign.setScope("flash");
				lAssign.start();
				lAssign.assign("P_CONTEXT_ID", ("" + this.resolve(
						"%CONTEXT_ID%", Dialog.ESCAPING.NONE) + ""));
				lAssign.assign("P_FORM_ID", ("" + this.resolve("%P_FORM_ID%",
						Dialog.ESCAPING.NONE) + ""));
				lAssign.finish();
			} // Pass context and form id on in flash scope done
		}

		// questions --------------------------------------------------
		if (true) {
			{ // questions
				// Column aliases here are the names that dialogSection resolves per row, so
				// renaming an alias means renaming the matching %NAME% there too.
				Sql lSqlQuestions = this.newSql();
				lSqlQuestions.setId("questions");
				lSqlQuestions.start();
				lSqlQuestions.append("select\n");
				lSqlQuestions.append("/*First part get from information*/\n");
				lSqlQuestions.append("mq.QUESTION_ID,\n");
				lSqlQuestions.append("mq.QUESTIONTYPE_ID,\n");
				lSqlQuestions.append("mq.MULTIPLE QUESTION_MULTIPLE,\n");
				lSqlQuestions.append("mq.SET_ID,\n");
				lSqlQuestions
						.append("mq.QUESTION_TEXT \"QUESTION_TEXT\",\n");
				lSqlQuestions.append("/*Second general display*/\n");
				lSqlQuestions
						.append("mq.QUESTION_HELP \"QUESTION_HELP\",\n");
				lSqlQuestions
						.append("d.DISPLAYTYPE_CODE \"QUESTION_DISPLAY\",\n");
				lSqlQuestions
						.append("d.DISPLAYTYPE_MULTISELECT \"QUESTION_MULTISELECT\",\n");
				lSqlQuestions
						.append("d.DISPLAYTYPE_MAXLENGTH \"QUESTION_MAXLENGTH\",\n");
				lSqlQuestions.append("case\n");
				// Marks optional questions with a '|bok' suffix and mandatory ones without it.
				// Mandatory with 'date|bok' gives 'date', mandatory with null gives 'blank',
				// optional with 'date' gives 'date|bok', and optional with null gives ''. Any
				// other combination keeps the stored format. The result becomes the item's
				// validate attribute.
				lSqlQuestions.append("when mq.MANDATORY=1 and d.DISPLAYTYPE_FORMAT like '%|bok' then\n");
				lSqlQuestions.append("replace(d.DISPLAYTYPE_FORMAT, '|bok', '')\n");
				lSqlQuestions.append("when mq.MANDATORY=1 and d.DISPLAYTYPE_FORMAT is null\n");
				lSqlQuestions.append("then 'blank'\n");
				lSqlQuestions.append("when mq.MANDATORY=0 and (d.DISPLAYTYPE_FORMAT is not null and d.DISPLAYTYPE_FORMAT not like '%|bok') then\n");
				lSqlQuestions.append("d.DISPLAYTYPE_FORMAT || '|bok'\n");
				lSqlQuestions.append("when mq.MANDATORY=0 and d.DISPLAYTYPE_FORMAT is null then\n");
				lSqlQuestions.append("''\n");
				lSqlQuestions.append("else\n");
				lSqlQuestions.append("d.DISPLAYTYPE_FORMAT\n");
				lSqlQuestions.append("end \"QUESTION_FORMAT\",\n");
				lSqlQuestions
						.append("d.DISPLAYTYPE_ROWS \"QUESTION_ROWS\",\n");
				lSqlQuestions
						.append("d.DISPLAYTYPE_COLS \"QUESTION_COLS\",\n");
				// Only the value 1 gives 'true'; 0 and null both give 'false'.
				lSqlQuestions
						.append("case when d.DISPLAYTYPE_LINEBREAK = 1 then 'true' else 'false' end QUESTION_LINEBREAK,\n");
				// Constant columns: every previewed item is printed as not read-only and with an
				// empty default.
				lSqlQuestions.append("'false' \"READONLY\",\n");
				lSqlQuestions
						.append("/*Third part additional display*/\n");
				lSqlQuestions.append("'' \"DEFAULT_VALUE\",\n");
				// Binds QT_COMMENT for the QUESTION_LSPAN case, so comment questions get lspan 2
				// and all others get 1.
				lSqlQuestions
						.addParameters(this.resolve("%QT_COMMENT%",
								Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				lSqlQuestions
						.append("case when mq.QUESTIONTYPE_ID = kp_util.sanatizenumber(?) then '2' else '1' end \"QUESTION_LSPAN\"\n");
				lSqlQuestions.append("from\n");
				// The four parameters fill the four ? markers of context_questions in order:
				// context id, subject id, subject id again, and language. The second argument is
				// the literal null and takes no parameter.
				lSqlQuestions.addParameters(this.resolve("%P_CONTEXT_ID%",
						Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				lSqlQuestions.addParameters(this.resolve(
						"%CURR_SUBJECT_ID_S%", Dialog.ESCAPING.NONE),
						Sql.InOutType.IN);
				lSqlQuestions.addParameters(this.resolve(
						"%CURR_SUBJECT_ID_S%", Dialog.ESCAPING.NONE),
						Sql.InOutType.IN);
				lSqlQuestions.addParameters(this.resolve("%clanguage%",
						Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				lSqlQuestions
						.append("xam_intakes.context_questions(kp_util.sanatizenumber(?),null,kp_util.sanatizenumber(?),kp_util.sanatizenumber(?),?) mq,\n");
				lSqlQuestions.append("xam_displaytype d\n");
				lSqlQuestions.append("WHERE mq.displaytype_id = d.DISPLAYTYPE_ID\n");
				// NULLS FIRST applies to SET_ORDER only, so within one DISPLAY_ORDER the rows
				// without a set order come before those with one.
				lSqlQuestions.append("ORDER BY mq.DISPLAY_ORDER, mq.SET_ORDER NULLS FIRST\n");
				lSqlQuestions.finish();
			} // questions done
		}

		// Load comments -----------------------------------------------------------
		if (true) {
			// Lists the comment-type questions of the context. The loop below registers one
			// Textfile per question under "comment_<COMMENT_ID>", the same string dialogSection
			// loops over to print CONTENT.
			Sql lSqlComments = this.newSql();
			lSqlComments.setId("comments");
			lSqlComments.start();
			lSqlComments.append("SELECT\n");
			lSqlComments.append("q.QUESTION_ID COMMENT_ID\n");
			lSqlComments.append("FROM XAM_QUESTION q, XAM_CONTEXT_QUESTION mq\n");
			lSqlComments.append("WHERE mq.QUESTION_ID = q.QUESTION_ID\n");
			lSqlComments.addParameters(this.resolve("%P_CONTEXT_ID%",
					Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			lSqlComments.append("AND mq.CONTEXT_ID = kp_util.sanatizenumber(?)\n");
			lSqlComments.addParameters(this.resolve("%QT_COMMENT%",
					Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			lSqlComments.append("AND q.QUESTIONTYPE_ID = kp_util.sanatizenumber(?)\n");
			lSqlComments.finish();
			{ // Loop over comments
				Loop lLoop = this.newLoop();
				lLoop.setOver("comments");
				lLoop.start();
				// %COMMENT_ID% is resolved inside the loop body, so each iteration uses the
				// current row's id; question 42 gives id and filename "comment_42".
				while (lLoop.isTrue()) {
					{ // Create comment file
						Textfile lTextfile = this.newTextfile();
						lTextfile.setId(("comment_" + this.resolve("%COMMENT_ID%",
								Dialog.ESCAPING.NONE) + ""));
						lTextfile.setFilename(("comment_" + this.resolve(
								"%COMMENT_ID%", Dialog.ESCAPING.NONE) + ""));
						lTextfile.start();
						lTextfile.finish();
					} // Create comment file done
				}
				lLoop.finish();
			} // Loop over comments done
		} // Load comments done

		// Load select questions-----------------------------------------------------------
		if (true) {
			// Selects single-select and multi-select questions. For each one the loop registers an
			// answer query whose id is "<SELECTION_ID>_questionanswers", for example
			// "42_questionanswers", which the option loop in dialogSection resolves from
			// QUESTION_ID.
			Sql lSqlSelQuestions = this.newSql();
			lSqlSelQuestions.setId("sel_questions");
			lSqlSelQuestions.start();
			lSqlSelQuestions.append("SELECT\n");
			lSqlSelQuestions.append("q.QUESTION_ID SELECTION_ID\n");
			lSqlSelQuestions.append("FROM XAM_QUESTION q, XAM_CONTEXT_QUESTION mq\n");
			lSqlSelQuestions.append("WHERE mq.QUESTION_ID = q.QUESTION_ID\n");
			lSqlSelQuestions.addParameters(this.resolve("%P_CONTEXT_ID%",
					Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			lSqlSelQuestions.append("AND mq.CONTEXT_ID = kp_util.sanatizenumber(?)\n");
			lSqlSelQuestions.addParameters(this.resolve("%QT_SINGLE_SEL%",
					Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			lSqlSelQuestions.addParameters(this.resolve("%QT_MULTI_SEL%",
					Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			lSqlSelQuestions.append("AND (q.QUESTIONTYPE_ID = kp_util.sanatizenumber(?) or q.QUESTIONTYPE_ID = kp_util.sanatizenumber(?))\n");
			lSqlSelQuestions.finish();
			{ // Loop over select questions
				Loop lLoop = this.newLoop();
				lLoop.setOver("sel_questions");
				lLoop.start();
				while (lLoop.isTrue()) {
					{ // Load question answers --------------------------------------------------
						Sql lSqlQuestionanswers = this.newSql();
						lSqlQuestionanswers.setId(("" + this.resolve(
								"%SELECTION_ID%", Dialog.ESCAPING.NONE)
								+ "_questionanswers"));
						lSqlQuestionanswers.start();
						{ // Construct SQL
							lSqlQuestionanswers.append("select\n");
							lSqlQuestionanswers.append("q.questionanswer_id \"ANSWER_ID_S\",\n");
							// The translated answer text is used when the left join finds one for
							// the bound language, otherwise the base value.
							lSqlQuestionanswers.append("nvl(ql.questionanswer_value, q.questionanswer_value) \"ANSWER_VALUE_S\",\n");
							lSqlQuestionanswers.append("CASE WHEN\n");
							// Only the value 1 gives 'true'; the result is printed as the option's
							// elseItem flag.
							lSqlQuestionanswers.append("q.QUESTIONANSWER_HASMANUALINPUT = 1 then 'true' else 'false'\n");
							lSqlQuestionanswers.append("END \"ANSWER_HASMANUALINPUT_S\"\n");
							lSqlQuestionanswers.append("from xam_questionanswer q\n");
							lSqlQuestionanswers.addParameters(this.resolve(
									"%clanguage%", Dialog.ESCAPING.NONE),
									Sql.InOutType.IN);
							lSqlQuestionanswers.append("left outer join xam_questionanswer_lang ql on ql.questionanswer_id = q.questionanswer_id and ql.lang = ?\n");
							lSqlQuestionanswers.addParameters(this.resolve(
									"%SELECTION_ID%", Dialog.ESCAPING.NONE),
									Sql.InOutType.IN);
							lSqlQuestionanswers.append("where q.question_id = kp_util.sanatizenumber(?)\n");
							// The query is limited to one question, so QUESTION_ID is constant
							// here; the order actually comes from QUESTIONANSWER_ORDER, with id
							// and value breaking ties.
							lSqlQuestionanswers.append("ORDER BY q.QUESTION_ID,q.QUESTIONANSWER_ORDER, q.QUESTIONANSWER_ID, q.QUESTIONANSWER_VALUE\n");
						} // Construct SQL done
						lSqlQuestionanswers.finish();
					} // Load question answers -------------------------------------------------- done
				}
				lLoop.finish();
			} // Loop over select questions done
		} // Load select questions done

		// Load select query -----------------------------------------
		if (true) {
			// Does the same for single-select-query questions, registering
			// "<SELECTION_ID>_queryanswers" per question.
			Sql lSqlSelQueries = this.newSql();
			lSqlSelQueries.setId("sel_queries");
			lSqlSelQueries.start();
			lSqlSelQueries.append("SELECT\n");
			lSqlSelQueries.append("q.QUESTION_ID SELECTION_ID\n");
			lSqlSelQueries.append("FROM XAM_QUESTION q, XAM_CONTEXT_QUESTION mq\n");
			lSqlSelQueries.append("WHERE mq.QUESTION_ID = q.QUESTION_ID\n");
			lSqlSelQueries.addParameters(this.resolve("%P_CONTEXT_ID%",
					Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			lSqlSelQueries.append("AND mq.CONTEXT_ID = kp_util.sanatizenumber(?)\n");
			lSqlSelQueries.addParameters(this.resolve("%QT_SINGLE_SEL_Q%",
					Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			lSqlSelQueries.append("AND q.QUESTIONTYPE_ID = kp_util.sanatizenumber(?)\n");
			lSqlSelQueries.finish();
			{ // Loop over select queries
				Loop lLoop = this.newLoop();
				lLoop.setOver("sel_queries");
				lLoop.start();
				while (lLoop.isTrue()) {
					{ // Load query answers --------------------------------------------------
						Sql lSqlQueryanswers = this.newSql();
						lSqlQueryanswers.setId(("" + this.resolve("%SELECTION_ID%",
								Dialog.ESCAPING.NONE) + "_queryanswers"));
						lSqlQueryanswers.start();
						{ // Construct SQL
							lSqlQueryanswers.append("SELECT\n");
							// The option value joins id and text, for example RES_ID 7 and
							// RES_VALUE 'Utrecht' give '7^^Utrecht'. The three columns carry the
							// same aliases as the question-answer query, so the same option markup
							// can print both.
							lSqlQueryanswers.append("RES_ID ||'^^'||RES_VALUE \"ANSWER_ID_S\",\n");
							lSqlQueryanswers.append("RES_VALUE \"ANSWER_VALUE_S\",\n");
							lSqlQueryanswers.append("'false' \"ANSWER_HASMANUALINPUT_S\" FROM\n");
							lSqlQueryanswers.addParameters(this.resolve(
									"%SELECTION_ID%", Dialog.ESCAPING.NONE),
									Sql.InOutType.IN);
							lSqlQueryanswers.addParameters(this.resolve(
									"%clanguage%", Dialog.ESCAPING.NONE),
									Sql.InOutType.IN);
							// Arguments are the question id, a fixed 0 and the language, bound in
							// the order of the two addParameters calls above.
							lSqlQueryanswers.append("xam_queries.getvalues(kp_util.sanatizenumber(?),to_number('0'),?)\n");
						} // Construct SQL done
						lSqlQueryanswers.finish();
					} // Load query answers -------------------------------------------------- done
				}
				lLoop.finish();
			} // Loop over select queries done
		} // Load select query done
	}

	/**
	 * Writes the diag XML that previews the form. It reads the result sets that loadSection stored
	 * by id and repeats the role check and language lookup, because this section sets those fields
	 * itself.
	 */
	protected void dialogSection() {
		String lRole;

		// Check authorization ---------------------------------------------
		if (true) {
			this.iAuthRoles = this.getAnnotation("role");
			if (this.iAuthRoles != null) {
				lRole = this.getRole();
				log4j.info((("Current role: " + this.getRole())));
				log4j.info(("Required roles: " + this.iAuthRoles));
				if (((lRole==null)||lRole.equals(""))) {
					throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
				}
				if (!(("," + this.iAuthRoles + ",").contains(((("," + lRole) + ","))))) {
					throw new CheyenneAuthorizationException(("Unauthorized for this dialogue"));
				}
			}
		}
		this.iLanguageIdx = this.getLanguageIdx(XAMFormPreview.cLanguages);

		// Open main dialog ------------------------------------------------
		{
			// Opens the root element, which must be closed by the final print of this method; the
			// name attribute is the row 0 caption.
			this.print("<diag revision=\"$Revision: 1.1 $\" name=\"");
			this.print(XAMFormPreview.cTranslations[0][this.iLanguageIdx]);
			this.print("\" klantlogo=\"");
			this.print(this.resolve("%COMM_LOGO%"));
			this.print("\" id=\"");
			this.print(this.resolve("%cddid%"));
			this.print("\" css=\"");
			// Resolves twice: the value of cmode builds the key of the second lookup, so a cmode
			// of "PRINT" reads %PRINT_CSS%.
			this.print(this.resolve(("%" + this.resolve("%cmode%") + "_CSS%")));
			this.print("\" user=\"");
			this.print(this.resolve("%cusername%"));
			this.print("\" base=\"");
			this.print(this.resolve("%DD_PUB_BASE_URL%"));
			// A slash is added after the base URL here, so DD_PUB_BASE_URL is printed without one
			// of its own.
			this.print("/\" sub_base=\"");
			this.print(this.resolve("%DD_SUB_NAME%"));
			this.print("\">");
		}
		if (true) {
			{ // menu - Create menu
				this.print("<attrset>");
				// The button id "clone" is the target that submitSection tests, so the two must
				// stay equal.
				this.print("<attr fieldtype=\"submit_button\" id=\"clone\" button_label=\"");
				this.print(XAMFormPreview.cTranslations[2][this.iLanguageIdx]);
				this.print("\" fspan=\"1\" mode=\"bottom\">");
				this.print("</attr>");
				this.print("</attrset>");
			} // menu - Create menu done
		}
		if (true) {

			// questions - Loop over questions
			this.print("<attrset>");
			// The readonly of the whole questionnaire comes from P_READONLY, separate from the
			// per-item READONLY column.
			this.print("<attr fieldtype=\"questionnaire\" fspan=\"1\" id=\"FORM_F\" orderid=\"ordergroup\" readonly=\"");
			this.print(this.resolve("%P_READONLY%"));
			this.print("\">");
			{
				Loop lLoop = this.newLoop();
				lLoop.setOver("questions");
				lLoop.start();
				// Prints one item per row of the questions result, in the query's display order.
				while (lLoop.isTrue()) {
					// General item details -------------------------------------------------------------------------
					this.print("<item helpText=\"");
					this.print(this.resolve("%QUESTION_HELP%"));
					this.print("\" img=\"");
					this.print(this.resolve("%QUESTION_IMAGE%"));
					this.print("\" group_id=\"");
					this.print(this.resolve("%SET_ID%"));
					this.print("\" id=\"");
					this.print(this.resolve("%QUESTION_ID%"));
					// The field type is "q_" followed by the display code, for example 'text'
					// becomes 'q_text'.
					this.print("\" fieldtype=\"q_");
					this.print(this.resolve("%QUESTION_DISPLAY%"));
					this.print("\" lalign=\"left\" lvalign=\"top\" lwidth=\"");
					this.print(this.resolve("%QUESTION_LWIDTH%"));
					this.print("\" lspan=\"");
					this.print(this.resolve("%QUESTION_LSPAN%"));
					this.print("\" wrap=\"true\" align=\"left\" validate=\"");
					this.print(this.resolve("%QUESTION_FORMAT%"));
					this.print("\" linebreak=\"");
					this.print(this.resolve("%QUESTION_LINEBREAK%"));
					this.print("\" maxlength=\"");
					this.print(this.resolve("%QUESTION_MAXLENGTH%"));
					this.print("\" repeatable=\"");
					this.print(this.resolve("%QUESTION_MULTISELECT%"));
					this.print("\" rows=\"");
					this.print(this.resolve("%QUESTION_ROWS%"));
					this.print("\" cols=\"");
					this.print(this.resolve("%QUESTION_COLS%"));
					// size repeats QUESTION_COLS, the same value that is printed as cols.
					this.print("\" size=\"");
					this.print(this.resolve("%QUESTION_COLS%"));
					// showValue, minvalue and maxvalue are fixed for every item, whatever its
					// type.
					this.print("\" showValue=\"false\" minvalue=\"0\" maxvalue=\"100\" default=\"");
					this.print(this.resolve("%DEFAULT_VALUE%"));
					this.print("\" lock=\"");
					this.print(this.resolve("%HIDE%"));
					this.print("\" readonly=\"");
					this.print(this.resolve("%READONLY%"));
					this.print("\" elseItemId=\"_else\">");

					// Question label details ------------------------------------------------------------------
					this.print("<label>");
					// Comment questions take their label from the CONTENT rows of
					// "comment_<QUESTION_ID>"; every other type prints QUESTION_TEXT. The test
					// compares the resolved values as strings.
					if (this.resolve("%QUESTIONTYPE_ID%").equals(
							this.resolve("%QT_COMMENT%"))) {
						{ // comment_content
							Loop lSubLoop = this.newLoop();
							lSubLoop.setOver(("comment_"
									+ this.resolve("%QUESTION_ID%") + ""));
							lSubLoop.start();
							while (lSubLoop.isTrue()) {
								this.print(this.resolve("%CONTENT%"));
							}
							lSubLoop.finish();
						}
					} else {
						this.print(this.resolve("%QUESTION_TEXT%"));
					}
					this.print("</label>");
					// Only single-select and multi-select items get options, read from
					// "<QUESTION_ID>_questionanswers".
					if (this.resolve("%QUESTIONTYPE_ID%").equals(
							this.resolve("%QT_SINGLE_SEL%"))
							|| this.resolve("%QUESTIONTYPE_ID%").equals(
									this.resolve("%QT_MULTI_SEL%"))) {
						{ // Loop over question answers
							Loop lSubLoop = this.newLoop();
							lSubLoop.setOver(("" + this
									.resolve("%QUESTION_ID%") + "_questionanswers"));
							lSubLoop.start();
							while (lSubLoop.isTrue()) {
								this.print("<option value=\"");
								this.print(this.resolve("%ANSWER_ID_S%"));
								this.print("\" label=\"");
								this.print(this.resolve("%ANSWER_VALUE_S%"));
								this.print("\" elseItem=\"");
								this.print(this
										.resolve("%ANSWER_HASMANUALINPUT_S%"));
								this.print("\">");
								this.print("</option>");
							}
							lSubLoop.finish();
						} // Loop over question answers done
					}
					// A blank option is printed before the query answers, so a single-select-query
					// list starts with an empty choice. This check is kept separate from the next
					// one with the same condition only so that it comes first.
					if (this.resolve("%QUESTIONTYPE_ID%").equals(
							this.resolve("%QT_SINGLE_SEL_Q%"))) {
						{ // Create empty option for single select query
							this.print("<option value=\"\" label=\"\" elseItem=\"false\">");
							this.print("</option>");
						} // Create empty option for single select query done
					}
					if (this.resolve("%QUESTIONTYPE_ID%").equals(
							this.resolve("%QT_SINGLE_SEL_Q%"))) {
						{ // Loop over answers
							Loop lSubLoop = this.newLoop();
							lSubLoop
									.setOver(("" + this.resolve("%QUESTION_ID%") + "_queryanswers"));
							lSubLoop.start();
							while (lSubLoop.isTrue()) {
								this.print("<option value=\"");
								this.print(this.resolve("%ANSWER_ID_S%"));
								this.print("\" label=\"");
								this.print(this.resolve("%ANSWER_VALUE_S%"));
								this.print("\" elseItem=\"");
								this.print(this
										.resolve("%ANSWER_HASMANUALINPUT_S%"));
								this.print("\">");
								this.print("</option>");
							}
							lSubLoop.finish();
						} // Loop over answers done
					}
					// Closes the item after its label and any options, once per question row.
					this.print("</item>");
				}
				lLoop.finish();
			}
			this.print("</attr>");
			this.print("</attrset>");
		} // questions - Loop over questions done
		if (true) {
			{ // button
				this.print("<attrset>");
				// The back button's content is the DD_URL value followed by "=endstream".
				this.print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"");
				this.print(XAMFormPreview.cTranslations[3][this.iLanguageIdx]);
				this.print("\" fspan=\"1\" mode=\"bottom\">");
				this.print("<content>");
				this.print(this.resolve("%DD_URL%"));
				this.print("=endstream");
				this.print("</content>");
				this.print("</attr>");
				this.print("</attrset>");
			} // button done
		}
		// Closes the diag opened at the top; every element printed in between is opened and closed
		// within this method.
		this.print("</diag>");
	}

	/**
	 * Handles submission; after the same role check it acts only when the target is "clone", and
	 * any other target returns without doing anything.
	 */
	protected void submitSection() {
		String lRole;

		// Check authorization ---------------------------------------------
		if (true) {
			this.iAuthRoles = this.getAnnotation("role");
			if (this.iAuthRoles != null) {
				lRole = this.getRole();
				log4j.info((("Current role: " + this.getRole())));
				log4j.info(("Required roles: " + this.iAuthRoles));
				if (((lRole==null)||lRole.equals(""))) {
					throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
				}
				if (!(("," + this.iAuthRoles + ",").contains(((("," + lRole) + ","))))) {
					throw new CheyenneAuthorizationException(("Unauthorized for this dialogue"));
				}
			}
		}
		this.iLanguageIdx = this.getLanguageIdx(XAMFormPreview.cLanguages);

		// Clone form -----------------------------------------------------
		if (("," + "clone" + ",").contains(("," + this.getTarget() + ","))) {
			{ // Clone
				Sql lSqlFormClone = this.newSql();
				lSqlFormClone.start();
				// The three ? markers of FORMCLONE are bound in order as the form id (IN), then
				// P_RESULT and P_NEWFORM_ID (OUT, given by name).
				lSqlFormClone.addParameters(this.resolve("%P_FORM_ID%",
						Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				lSqlFormClone.addParameters("P_RESULT", Sql.InOutType.OUT);
				lSqlFormClone.addParameters("P_NEWFORM_ID", Sql.InOutType.OUT);
				lSqlFormClone.append("BEGIN XAM_FORMS.FORMCLONE( ?, ?, ? );\n");
				lSqlFormClone.append("END;\n");
				lSqlFormClone.finish();
			} // Clone done
		}

		// Redirect if clone  ------------------------------------------------------
		if (true) {
			// Repeats the target test, so the redirect to cddid=endstream follows only a clone
			// call.
			if (("," + "clone" + ",").contains(("," + this.getTarget()
					+ ",")))

			{ // Redirect
				Redirect lRedirect = this.newRedirect();
				lRedirect.start();
				lRedirect.append("cddid=endstream");
				lRedirect.finish();
				return;
			}
		}
	}

	// Private class variables ---------------------------------------------
	private int iLanguageIdx;
	/**
	 * Filled from the "role" annotation at the start of each section and read as a comma-separated
	 * list; null means no role restriction.
	 */
	private String iAuthRoles;
	/**
	 * Logs the current and required roles at info level on every section call that has a role
	 * annotation.
	 */
	private static Logger log4j = Log4jUtil.createLogger();

	/**
	 * The position of each language is the column index used in every cTranslations row; index 0,
	 * null, is the default column.
	 */
	private static final String[] cLanguages = new String[] {
			null, // Default language
			"nl", "en" };
	/**
	 * Each row holds one text per cLanguages position. Row 0 is the dialog caption and the
	 * empty-description fallback, row 2 is the clone button label and row 3 is the back button
	 * label.
	 */
	private static final String[][] cTranslations = {
			new String[] { "XAMIntakeForm.cap", "Vragenlijst", "Intake" },
			new String[] { "Show.cmd", "Tonen", "Show" },
			new String[] { "Clone.cmd", "Klonen", "Clone" },
			new String[] { "Back.cmd", "Terug", "Back" } };
}
