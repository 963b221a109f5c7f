/*
 * Lets a user view and edit how the questions of one form are shown and ordered, using the
 * Cheyenne dialog engine. loadSection runs named queries: the form, its questions, and one list of
 * display types per question. dialogSection reads those result sets back by name to print an XML
 * dialog with one table row per question. submitSection reads the edited fields back through field
 * ids built from each question id, and updates XAM_FORM_QUESTION in two passes: questions outside
 * a set first, then set members. It then redirects to this same dialog. Each section repeats the
 * same role check before doing anything.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class XAMFormQuestionOrder
	extends Dialog {
	
	/**
	 * Column index into cTranslations. It lines up with cLanguages, which has a null at index 0 to
	 * match the key column. So 1 picks the Dutch column and 2 the English one. It is recomputed at
	 * the start of every section.
	 */
	private int iLanguageIdx;
	/**
	 * Comma-separated list of allowed roles from the "role" annotation. It is re-read in every
	 * section, so each entry point enforces the check on its own.
	 */
	private String iAuthRoles;
	private static Logger log4j = Log4jUtil.createLogger();
	
	@Override
	protected void initialize() {
		setLegacyMode(false);
	} //initialize
	
	@Override
	protected void loadSection() {
		//Start AccessControl
		//only execute when an authorized role is needed
		iAuthRoles = getAnnotation("role");
		// A missing annotation means the dialog is open to any role, and the whole check is
		// skipped.
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			// A null or empty role is rejected before the membership test. Otherwise an empty role
			// would search for ",," in the wrapped list.
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			//check role (put , before and after iAuthRoles in case of multiple roles)
			else if (! ("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				// Example: with roles "admin,editor", the wrapped list is ",admin,editor,". Role
				// "edit" looks for ",edit," and is rejected here, while "editor" matches and
				// passes.
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			} //else if
		} //if
		// End AccessControl

		iLanguageIdx = getLanguageIdx(cLanguages);
		// Sets LOCK_LIB and LOCK_USERMANAGEMENT from the resolved LOCK_LIB and
		// EXTERNAL_USERMANAGEMENT variables, with "true" set as the assignment's default.
		// Concatenating with "" only turns the resolved value into a string.
		Assign assign = newAssign();
		assign.setDefault("true");
		assign.start();
		assign.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%", ESCAPING.NONE) + "");
		assign.assign("LOCK_USERMANAGEMENT", "" + resolve("%EXTERNAL_USERMANAGEMENT%", ESCAPING.NONE) + "");
		assign.finish();
		// Twelve queries follow, each giving the id of one question type under its own QT_ alias.
		// All of them register under the same id "questiontypes_l". Each matches the type name
		// exactly, so a name with other letter case, such as 'DynamicLabel', only matches that
		// exact spelling.
		Sql openTypeSql = newSql();
		openTypeSql.setId("questiontypes_l");
		openTypeSql.start();
		openTypeSql.append(
			"SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
		openTypeSql.finish();
		Sql numberTypeSql = newSql();
		numberTypeSql.setId("questiontypes_l");
		numberTypeSql.start();
		numberTypeSql.append(
			"SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
		numberTypeSql.finish();
		Sql dateTypeSql = newSql();
		dateTypeSql.setId("questiontypes_l");
		dateTypeSql.start();
		dateTypeSql.append(
			"SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
		dateTypeSql.finish();
		Sql textTypeSql = newSql();
		textTypeSql.setId("questiontypes_l");
		textTypeSql.start();
		textTypeSql.append(
			"SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
		textTypeSql.finish();
		Sql singleSelTypeSql = newSql();
		singleSelTypeSql.setId("questiontypes_l");
		singleSelTypeSql.start();
		singleSelTypeSql.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
		singleSelTypeSql.finish();
		Sql multiSelTypeSql = newSql();
		multiSelTypeSql.setId("questiontypes_l");
		multiSelTypeSql.start();
		multiSelTypeSql.append(
			"SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
		multiSelTypeSql.finish();
		Sql assessmentTypeSql = newSql();
		assessmentTypeSql.setId("questiontypes_l");
		assessmentTypeSql.start();
		assessmentTypeSql.append("SELECT QUESTIONTYPE_ID  \"QT_ASSESSMENT\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'assessment'\n");
		assessmentTypeSql.finish();
		Sql setTypeSql = newSql();
		setTypeSql.setId("questiontypes_l");
		setTypeSql.start();
		setTypeSql.append(
			"SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
		setTypeSql.finish();
		Sql commentTypeSql = newSql();
		commentTypeSql.setId("questiontypes_l");
		commentTypeSql.start();
		commentTypeSql.append(
			"SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
		commentTypeSql.finish();
		Sql dynamicLabelTypeSql = newSql();
		dynamicLabelTypeSql.setId("questiontypes_l");
		dynamicLabelTypeSql.start();
		dynamicLabelTypeSql.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
		dynamicLabelTypeSql.finish();
		Sql documentTypeSql = newSql();
		documentTypeSql.setId("questiontypes_l");
		documentTypeSql.start();
		documentTypeSql.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
		documentTypeSql.finish();
		Sql singleSelQTypeSql = newSql();
		singleSelQTypeSql.setId("questiontypes_l");
		singleSelQTypeSql.start();
		singleSelQTypeSql.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
		singleSelQTypeSql.finish();
		// Loads FORM_ID_S and FORM_NAME_S, which the dialog shows at the top. The parameter is
		// added between the two appends, but only the position of the single ? matters for
		// binding.
		Sql formSql = newSql();
		formSql.setId("stmt_4");
		formSql.start();
		formSql.append("/*Haal vragenlijstgegevens*/ SELECT FORM_ID FORM_ID_S, FORM_NAME\n");
		formSql.addParameters(resolve("%P_FORM_ID%", ESCAPING.NONE), Sql.InOutType.IN);
		formSql.append("FORM_NAME_S FROM XAM_FORM WHERE FORM_ID = ?\n");
		formSql.finish();
		// One row per question on the form, joined with the question text. Set members (SET_ID not
		// null) get their text prefixed with " - ". They also get LOCK_DISPLAYORDER 'true' and
		// LOCK_SETORDER 'false', and other questions get the reverse. So each row has exactly one
		// order field that is not locked.
		Sql questionsSql = newSql();
		questionsSql.setId("questions");
		questionsSql.start();
		questionsSql.append("SELECT\n");
		questionsSql.append("F_Q.QUESTION_ID \"QUESTION_ID_S\",\n");
		questionsSql.append("CASE\n");
		questionsSql.append("WHEN F_Q.SET_ID IS NOT NULL THEN ' - ' || Q.QUESTION_TEXT else Q.QUESTION_TEXT END \"QUESTION_TEXT_S\",\n");
		questionsSql.append("F_Q.DISPLAYTYPE_ID \"QUESTION_DISPLAY_S\",\n");
		questionsSql.append("CASE\n");
		questionsSql.append("WHEN F_Q.SET_ID IS NOT NULL THEN 'true' ELSE 'false' END LOCK_DISPLAYORDER,\n");
		questionsSql.append("CASE WHEN F_Q.SET_ID IS NULL THEN 'true' ELSE 'false' END LOCK_SETORDER,\n");
		questionsSql.append("F_Q.DISPLAY_ORDER QUESTION_DISPLAY_ORDER_S,\n");
		questionsSql.append("F_Q.SET_ORDER QUESTION_SET_ORDER_S,\n");
		questionsSql.append("F_Q.DEFAULT_VALUE QUESTION_DEFAULT_VALUE_S,\n");
		questionsSql.append("F_Q.MANDATORY QUESTION_MANDATORY_S,\n");
		questionsSql.append("F_Q.MULTIPLE QUESTION_MULTIPLE_S\n");
		questionsSql.append("FROM XAM_FORM_QUESTION F_Q, XAM_QUESTION Q\n");
		questionsSql.addParameters(resolve("%P_FORM_ID%", ESCAPING.NONE), Sql.InOutType.IN);
		questionsSql.append("WHERE F_Q.FORM_ID = ? AND F_Q.QUESTION_ID =\n");
		// Rows are sorted by display order first, with a null set order first within each display
		// order. Submit gives set members their set's display order and clears SET_ORDER on the
		// set question. Example: set question 10 at display order 3, and members 11 and 12 with
		// set orders 1 and 2, all at display order 3. They come out as 10, 11, 12.
		questionsSql.append("Q.QUESTION_ID ORDER BY F_Q.DISPLAY_ORDER, F_Q.SET_ORDER NULLS\n");
		questionsSql.append("FIRST\n");
		questionsSql.finish();
		// Runs one display-type query per question, named "displaytypes_" plus the question id.
		// For example, question 42 gives "displaytypes_42", the same name the dialog loop looks up
		// for that row. Each query lists only the display types that belong to the question's own
		// question type.
		Loop questionsLoop = newLoop();
		questionsLoop.setOver("questions");
		questionsLoop.start();
		while (questionsLoop.isTrue()) {
			Sql displayTypesSql = newSql();
			displayTypesSql.setId("displaytypes_" + resolve("%QUESTION_ID_S%", ESCAPING.NONE) + "");
			displayTypesSql.start();
			displayTypesSql.append("SELECT P.DISPLAYTYPE_ID \"DISPLAYTYPE_ID_S\",\n");
			displayTypesSql.append("P.DISPLAYTYPE_NAME \"DISPLAYTYPE_NAME_S\" FROM XAM_DISPLAYTYPE\n");
			displayTypesSql.append("P, XAM_QUESTION V WHERE V.QUESTIONTYPE_ID =\n");
			// The bound value is the current row's question id, the same value used in the query's
			// name.
			displayTypesSql.addParameters(resolve("%QUESTION_ID_S%", ESCAPING.NONE), Sql.InOutType.IN);
			displayTypesSql.append("P.QUESTIONTYPE_ID AND V.QUESTION_ID = ?\n");
			displayTypesSql.finish();
		}
		questionsLoop.finish();
	} //loadSection
	
	@Override
	protected void dialogSection() {
		//Start AccessControl
		//only execute when an authorized role is needed
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			//check role (put , before and after iAuthRoles in case of multiple roles)
			else if (! ("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			} //else if
		} //if
		// End AccessControl

		iLanguageIdx = getLanguageIdx(cLanguages);
		// Opens the dialog element, using row 0 of cTranslations as the caption. Attribute values
		// come from session variables resolved with default escaping.
		print("<diag revision=\"$Revision: 1.2 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" klantlogo=\"");
		print(resolve("%COMM_LOGO%"));
		print("\" id=\"");
		print(resolve("%cddid%"));
		print("\" css=\"");
		// Nested resolve: the value of cmode forms the variable name. For example, cmode "web"
		// looks up "%web_CSS%".
		print(resolve("%" + resolve("%cmode%") + "_CSS%"));
		print("\" user=\"");
		print(resolve("%cusername%"));
		print("\" base=\"");
		print(resolve("%DD_PUB_BASE_URL%"));
		print("/\" sub_base=\"");
		print(resolve("%DD_SUB_NAME%"));
		print("\">");
		print("<attrset>");
		// The button id "order" is the target that submitSection checks. Any other submit target
		// skips both update passes.
		print("<attr fieldtype=\"submit_button\" id=\"order\" button_label=\"" +cTranslations[1][iLanguageIdx]+"\" fspan=\"1\" mode=\"bottom\">");
		print("</attr>");
		// The back link is DD_URL followed by "=XAMFormOverview", printed as the button's content.
		print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" +cTranslations[2][iLanguageIdx]+"\" fspan=\"1\" mode=\"bottom\">");
		print("<content>");
		print(resolve("%DD_URL%"));
		print("=XAMFormOverview");
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		// Shows the form id as a label field named FORM_ID_F. Submit reads %FORM_ID_F% back for
		// its WHERE clauses and for the redirect.
		print("<attr id=\"FORM_ID_F\" fieldtype=\"labelfield\" lalign=\"right\" label=\"" +cTranslations[3][iLanguageIdx]+"\" lspan=\"1\" fspan=\"1\">");
		print("<content>");
		print(resolve("%FORM_ID_S%"));
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		print("<attr id=\"FORM_NAME_F\" fieldtype=\"plaintext\" lalign=\"right\" label=\"" +cTranslations[4][iLanguageIdx]+"\" lspan=\"1\" fspan=\"1\">");
		print("<content>");
		print(resolve("%FORM_NAME_S%"));
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		print("<attr fieldtype=\"stripe\" id=\"streep\" lspan=\"2\">");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		// Table field FORM_F with one item per question. The first six headers take translation
		// rows 5 to 10. The last three headers are printed with no text.
		print("<attr fieldtype=\"table_list\" id=\"FORM_F\" fspan=\"2\">");
		print("<header>");
		print("" + cTranslations[5][iLanguageIdx] + "");
		print("</header>");
		print("<header>");
		print("" + cTranslations[6][iLanguageIdx] + "");
		print("</header>");
		print("<header>");
		print("" + cTranslations[7][iLanguageIdx] + "");
		print("</header>");
		print("<header>");
		print("" + cTranslations[8][iLanguageIdx] + "");
		print("</header>");
		print("<header>");
		print("" + cTranslations[9][iLanguageIdx] + "");
		print("</header>");
		print("<header>");
		print("" + cTranslations[10][iLanguageIdx] + "");
		print("</header>");
		print("<header>");
		print("</header>");
		print("<header>");
		print("</header>");
		print("<header>");
		print("</header>");
		Loop questionLoop = newLoop();
		questionLoop.setOver("questions");
		questionLoop.start();
		while (questionLoop.isTrue()) {
			// The item value is the question id. During the submit loop over FORM_F, %FORM_F%
			// resolves to that id. That is how "%%FORM_F%_DISPLAYORDER_F%" finds a field named,
			// for example, "42_DISPLAYORDER_F".
			print("<item value=\"");
			print(resolve("%QUESTION_ID_S%"));
			print("\">");
			print("<label>");
			print(resolve("%QUESTION_ID_S%"));
			print("</label>");
			print("<label>");
			print(resolve("%QUESTION_TEXT_S%"));
			print("</label>");
			print("<label attrset=\"true\">");
			// A popup whose options come from this question's own displaytypes_ result set, so it
			// only offers display types valid for its question type.
			print("<attr fieldtype=\"popup\" id=\"");
			print(resolve("%QUESTION_ID_S%"));
			print("_DISPLAYTYPE_F\" lock=\"");
			print(resolve("%LOCK_QUESTION%"));
			print("\">");
			Loop displayTypeLoop = newLoop();
			displayTypeLoop.setOver("displaytypes_" + resolve("%QUESTION_ID_S%") + "");
			displayTypeLoop.start();
			while (displayTypeLoop.isTrue()) {
				print("<item value=\"");
				print(resolve("%DISPLAYTYPE_ID_S%"));
				print("\" label=\"");
				print(resolve("%DISPLAYTYPE_NAME_S%"));
				print("\">");
				print("</item>");
			}
			displayTypeLoop.finish();
			// The current DISPLAYTYPE_ID becomes the popup's content, which is the value initially
			// selected.
			print("<content>");
			print(resolve("%QUESTION_DISPLAY_S%"));
			print("</content>");
			print("</attr>");
			print("</label>");
			print("<label attrset=\"true\">");
			print("<attr fieldtype=\"text\" id=\"");
			print(resolve("%QUESTION_ID_S%"));
			// Default value field, limited to 256 characters in the dialog.
			print("_DEFAULT_VALUE_F\" maxlength=\"256\">");
			print("<content>");
			print(resolve("%QUESTION_DEFAULT_VALUE_S%"));
			print("</content>");
			print("</attr>");
			print("</label>");
			print("<label attrset=\"true\">");
			print("<attr fieldtype=\"checkbox\" id=\"");
			print(resolve("%QUESTION_ID_S%"));
			print("_MANDATORY_F\">");
			// Each checkbox has a single option with value 1. Its content is the stored MANDATORY
			// value, and in the next block the stored MULTIPLE value.
			print("<item value=\"1\" label=\"\">");
			print("</item>");
			print("<content>");
			print(resolve("%QUESTION_MANDATORY_S%"));
			print("</content>");
			print("</attr>");
			print("</label>");
			print("<label attrset=\"true\">");
			print("<attr fieldtype=\"checkbox\" id=\"");
			print(resolve("%QUESTION_ID_S%"));
			print("_MULTIPLE_F\">");
			print("<item value=\"1\" label=\"\">");
			print("</item>");
			print("<content>");
			print(resolve("%QUESTION_MULTIPLE_S%"));
			print("</content>");
			print("</attr>");
			print("</label>");
			// Display order cell: the text field is locked by LOCK_DISPLAYORDER. A hidden "empty"
			// field beside it is locked by LOCK_SETORDER, the opposite flag, so within the cell
			// the two fields have opposite locks.
			print("<label attrset=\"true\">");
			print("<attr fieldtype=\"text\" id=\"");
			print(resolve("%QUESTION_ID_S%"));
			print("_DISPLAYORDER_F\" lock=\"");
			print(resolve("%LOCK_DISPLAYORDER%"));
			print("\">");
			print("<content>");
			print(resolve("%QUESTION_DISPLAY_ORDER_S%"));
			print("</content>");
			print("</attr>");
			print("<attr fieldtype=\"hidden2\" id=\"empty\" lock=\"");
			print(resolve("%LOCK_SETORDER%"));
			print("\">");
			print("<content>");
			print("</content>");
			print("</attr>");
			print("</label>");
			// Set order cell, with the same pairing reversed: the text field follows LOCK_SETORDER
			// and the hidden field follows LOCK_DISPLAYORDER.
			print("<label attrset=\"true\">");
			print("<attr fieldtype=\"text\" id=\"");
			print(resolve("%QUESTION_ID_S%"));
			print("_SETORDER_F\" lock=\"");
			print(resolve("%LOCK_SETORDER%"));
			print("\">");
			print("<content>");
			print(resolve("%QUESTION_SET_ORDER_S%"));
			print("</content>");
			print("</attr>");
			print("<attr fieldtype=\"hidden2\" id=\"empty\" lock=\"");
			print(resolve("%LOCK_DISPLAYORDER%"));
			print("\">");
			print("<content>");
			print("</content>");
			print("</attr>");
			print("</label>");
			print("</item>");
		}
		questionLoop.finish();
		print("</attr>");
		print("</attrset>");
		print("</diag>");
	} //dialogSection
	
	@Override
	protected void submitSection() {
		//Start AccessControl
		//only execute when an authorized role is needed
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			//check role (put , before and after iAuthRoles in case of multiple roles)
			else if (! ("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			} //else if
		} //if
		// End AccessControl

		iLanguageIdx = getLanguageIdx(cLanguages);
		// First pass over the submitted table rows. It only writes questions outside a set, taking
		// their display order from the edited field and resetting SET_ORDER to NULL.
		Loop displayOrderLoop = newLoop();
		displayOrderLoop.setOver("FORM_F");
		displayOrderLoop.start();
		while (displayOrderLoop.isTrue()) {
			// Same wrapped-comma membership test as the role check, applied to the submit target.
			// It is evaluated on every row, and only the "order" button passes.
			if (",order,".contains("," + getTarget() + ",")) {
				Sql updateDisplaySql = newSql();
				updateDisplaySql.start();
				updateDisplaySql.append("UPDATE XAM_FORM_QUESTION SET\n");
				// Parameters are added in the order of the ? marks: display order, display type,
				// default value, mandatory, multiple, form id, question id. Reordering either the
				// parameters or the appends would bind values to the wrong columns.
				updateDisplaySql.addParameters(resolve("%%FORM_F%_DISPLAYORDER_F%", ESCAPING.NONE), Sql.InOutType.IN);
				updateDisplaySql.append("DISPLAY_ORDER = ?,\n");
				updateDisplaySql.append("SET_ORDER = NULL,\n");
				updateDisplaySql.addParameters(resolve("%%FORM_F%_DISPLAYTYPE_F%", ESCAPING.NONE), Sql.InOutType.IN);
				updateDisplaySql.append("DISPLAYTYPE_ID = ?,\n");
				updateDisplaySql.addParameters(resolve("%%FORM_F%_DEFAULT_VALUE_F%", ESCAPING.NONE), Sql.InOutType.IN);
				updateDisplaySql.append("DEFAULT_VALUE = ?,\n");
				updateDisplaySql.addParameters(resolve("%%FORM_F%_MANDATORY_F%", ESCAPING.NONE), Sql.InOutType.IN);
				updateDisplaySql.append("MANDATORY = ?,\n");
				updateDisplaySql.addParameters(resolve("%%FORM_F%_MULTIPLE_F%", ESCAPING.NONE), Sql.InOutType.IN);
				updateDisplaySql.append("MULTIPLE = ?\n");
				updateDisplaySql.addParameters(resolve("%FORM_ID_F%", ESCAPING.NONE), Sql.InOutType.IN);
				updateDisplaySql.append("WHERE FORM_ID= ?\n");
				updateDisplaySql.addParameters(resolve("%FORM_F%", ESCAPING.NONE), Sql.InOutType.IN);
				updateDisplaySql.append("AND QUESTION_ID=?\n");
				// Keeps this pass from touching set members. Their display order is derived in the
				// second pass instead of being read from their locked field.
				updateDisplaySql.append("AND SET_ID IS NULL\n");
				updateDisplaySql.finish();
			}
		}
		displayOrderLoop.finish();
		// Second pass, for set members only. It has to run after the first pass, because each
		// member's DISPLAY_ORDER is copied from its set question's row as just saved. Example: if
		// set question 10 is saved with display order 5, every member whose SET_ID is 10 also gets
		// 5.
		Loop setOrderLoop = newLoop();
		setOrderLoop.setOver("FORM_F");
		setOrderLoop.start();
		while (setOrderLoop.isTrue()) {
			if (",order,".contains("," + getTarget() + ",")) {
				Sql updateSetSql = newSql();
				updateSetSql.start();
				updateSetSql.append("UPDATE XAM_FORM_QUESTION F_Q\n");
				updateSetSql.addParameters(resolve("%FORM_ID_F%", ESCAPING.NONE), Sql.InOutType.IN);
				// The form id for the subquery is the first ? in this statement, so its parameter
				// is added before the set order. If the form has no row for the set question, MAX
				// yields NULL.
				updateSetSql.append("SET DISPLAY_ORDER = (SELECT MAX(DISPLAY_ORDER) FROM XAM_FORM_QUESTION F_Q2 WHERE F_Q2.FORM_ID= ? AND F_Q2.QUESTION_ID = F_Q.SET_ID),\n");
				updateSetSql.addParameters(resolve("%%FORM_F%_SETORDER_F%", ESCAPING.NONE), Sql.InOutType.IN);
				updateSetSql.append("SET_ORDER = ?,\n");
				updateSetSql.addParameters(resolve("%%FORM_F%_DISPLAYTYPE_F%", ESCAPING.NONE), Sql.InOutType.IN);
				updateSetSql.append("DISPLAYTYPE_ID = ?,\n");
				updateSetSql.addParameters(resolve("%%FORM_F%_DEFAULT_VALUE_F%", ESCAPING.NONE), Sql.InOutType.IN);
				updateSetSql.append("DEFAULT_VALUE = ?,\n");
				updateSetSql.addParameters(resolve("%%FORM_F%_MANDATORY_F%", ESCAPING.NONE), Sql.InOutType.IN);
				updateSetSql.append("MANDATORY = ?,\n");
				updateSetSql.addParameters(resolve("%%FORM_F%_MULTIPLE_F%", ESCAPING.NONE), Sql.InOutType.IN);
				updateSetSql.append("MULTIPLE = ?\n");
				updateSetSql.addParameters(resolve("%FORM_ID_F%", ESCAPING.NONE), Sql.InOutType.IN);
				updateSetSql.append("WHERE FORM_ID= ?\n");
				updateSetSql.addParameters(resolve("%FORM_F%", ESCAPING.NONE), Sql.InOutType.IN);
				updateSetSql.append("AND QUESTION_ID=?\n");
				updateSetSql.append("AND SET_ID IS NOT NULL\n");
				updateSetSql.finish();
			}
		}
		setOrderLoop.finish();
		// Reloads this dialog for the same form. FORM_ID_F and MSG are URL-escaped because they
		// are placed into query parameters.
		Redirect redirect = newRedirect();
		redirect.start();
		redirect.append("cddid=XAMFormQuestionOrder&P_FORM_ID=" + resolve("%FORM_ID_F%", ESCAPING.URL) + "&MSG=" + resolve("%MSG%", ESCAPING.URL) + "");
		redirect.finish();
	} //submitSection
	
	/**
	 * Language codes indexed to match the cTranslations columns. The null at index 0 stands in the
	 * place of the key column.
	 */
	private static final String cLanguages[] = {null, "nl", "en"};
	
	/**
	 * Each row holds a key followed by its Dutch and English text. Rows are addressed by position
	 * in dialogSection: 0 is the caption, 1 and 2 are the buttons, 3 and 4 are the form labels,
	 * and 5 to 10 are the table headers.
	 */
	private static final String cTranslations[][] = {
		{"XAMFormQuestionOrder.cap", "Vragenlijst presentatie  details", "Form display details"},
		{"Save.cmd", "Opslaan", "Save"},
		{"Cancel.cmd", "Annuleer", "Cancel"},
		{"XAMFormId.sn", "Vragenlijstnr.", "Formno."},
		{"Name.sn", "Naam", "Name"},
		{"XAMQuestionId.sn", "Vraag id", "Question id"},
		{"XAMQuestiontext.sn", "Formulering van de vraag", "Formulate question"},
		{"XAMDisplaytype.sn", "Presentatietypes", "Display"},
		{"XAMDefaultValue.sn", "Standaard waarde", "Default value"},
		{"XAMMandatory.sn", "Verplicht", "Mandatory"},
		{"XAMFormQuestionMultiple.sn", "XAMFormQuestionMultiple.sn", "XAMFormQuestionMultiple.sn"},
	};
	
}
