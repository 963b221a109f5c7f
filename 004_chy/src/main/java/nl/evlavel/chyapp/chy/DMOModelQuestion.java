/*
 * Builds a screen that lists the questions attached to one model's context, lets the user drag
 * them into a new order, edit per-question settings and save. loadSection runs queries whose
 * result sets are stored under names given by setId, and it assigns values that later code reads
 * back through %NAME% placeholders. dialogSection loops over those named sets to write the XML
 * form. submitSection attaches a dropped question, updates each posted row, deletes rows that were
 * not posted, and then redirects back to this dialog. Each of the three section methods first
 * repeats the same role check and sets iLanguageIdx, which selects the column of cTranslations.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.evlavel.cheyenne.engine.components.Sql.InOutType;
import nl.evlavel.cheyenne.engine.components.Textfile;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

@SuppressWarnings("unused")
public class DMOModelQuestion extends Dialog {
	/**
	 * Set at the start of each section from getLanguageIdx(cLanguages) and used as the column
	 * index into cTranslations; with index 2, row 1 gives "Save".
	 */
	private int iLanguageIdx;
	/**
	 * Comma-separated role list read from the "role" annotation; when it is null, the role check
	 * is skipped entirely.
	 */
	private String iAuthRoles;
	private static Logger log4j = Log4jUtil.createLogger();

	/**
	 * Only turns legacy mode off; all data loading happens in loadSection.
	 */
	protected void initialize() {
		setLegacyMode(false);
	}

	protected void loadSection() {
		{
			// Role guard, identical in all three sections, so a request is rejected before any
			// query or output runs.
			iAuthRoles = getAnnotation("role");
			if (iAuthRoles != null) {
				String lRole = getRole();
				log4j.info("Current role: " + getRole());
				log4j.info("Required roles: " + iAuthRoles);
				// A missing or empty role is refused outright, before the list is matched.
				if (lRole == null || lRole.equals("")) {
					throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
				}
				// Add comma's for perfect matching
				if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
					// Example: roles "admin,editor" become ",admin,editor,"; role "edit" tests
					// ",edit,", which is absent, so it is refused, whereas a bare contains would
					// have matched inside "editor".
					throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
				}
			}
		}
		{
			iLanguageIdx = getLanguageIdx(cLanguages);
		}
		{
			// Puts P_MOD_ID in the flash scope from the request value, with %ctxP_MOD_ID% passed
			// as the default; the redirect at the end of submitSection sends it back.
			final Assign lAssign1 = newAssign();
			lAssign1.setScope("flash");
			lAssign1.setDefault("" + resolve("%ctxP_MOD_ID%", ESCAPING.NONE) + "");
			lAssign1.start();
			lAssign1.assign("P_MOD_ID", "" + resolve("%P_MOD_ID%", ESCAPING.NONE) + "");
			lAssign1.finish();
		}
		{
			// Fetches MODEL_NAME and CONTEXT_ID through a table function; the two addParameters
			// calls bind the model id and the user id to the two ? marks in the order they were
			// added.
			final Sql lSql2 = newSql();
			lSql2.start();
			lSql2.append("/*get form*/\n");
			lSql2.append("SELECT\n");
			lSql2.append("MODEL_NAME, CONTEXT_ID\n");
			lSql2.addParameters(resolve("%P_MOD_ID%", ESCAPING.NONE), InOutType.IN);
			lSql2.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), InOutType.IN);
			lSql2.append("FROM TABLE(DMO_MODELS.MODELBYID(?, ?))\n");
			lSql2.finish();
		}
		{
			// Copies the CONTEXT_ID just selected into P_CONTEXT_ID in the flash scope; every
			// later query, the hidden form field and submitSection key on P_CONTEXT_ID.
			final Assign lAssign3 = newAssign();
			lAssign3.setScope("flash");
			lAssign3.start();
			lAssign3.assign("P_CONTEXT_ID", "" + resolve("%CONTEXT_ID%", ESCAPING.NONE) + "");
			lAssign3.finish();
		}
		{
			final Assign lAssign4 = newAssign();
			lAssign4.start();
			lAssign4.assign("LCK_DASHBOARDORDER", "false");
			lAssign4.finish();
		}
		{
			// Both values default to "true"; LOCK_USERMANAGEMENT is taken from
			// EXTERNAL_USERMANAGEMENT, not from a value of its own name.
			final Assign lAssign5 = newAssign();
			lAssign5.setDefault("true");
			lAssign5.start();
			lAssign5.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%", ESCAPING.NONE) + "");
			lAssign5.assign("LOCK_USERMANAGEMENT", "" + resolve("%EXTERNAL_USERMANAGEMENT%", ESCAPING.NONE) + "");
			lAssign5.finish();
		}
		{
			// This and the following eleven queries each look up one question-type id by name
			// under the shared id "questiontypes_l"; the column aliases (QT_OPEN, QT_COMMENT and
			// so on) are the %QT_...% names resolved later in this class.
			final Sql lSql6 = newSql();
			lSql6.setId("questiontypes_l");
			lSql6.start();
			lSql6.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
			lSql6.finish();
		}
		{
			final Sql lSql7 = newSql();
			lSql7.setId("questiontypes_l");
			lSql7.start();
			lSql7.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
			lSql7.finish();
		}
		{
			final Sql lSql8 = newSql();
			lSql8.setId("questiontypes_l");
			lSql8.start();
			lSql8.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
			lSql8.finish();
		}
		{
			final Sql lSql9 = newSql();
			lSql9.setId("questiontypes_l");
			lSql9.start();
			lSql9.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
			lSql9.finish();
		}
		{
			final Sql lSql10 = newSql();
			lSql10.setId("questiontypes_l");
			lSql10.start();
			lSql10.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
			lSql10.finish();
		}
		{
			final Sql lSql11 = newSql();
			lSql11.setId("questiontypes_l");
			lSql11.start();
			lSql11.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
			lSql11.finish();
		}
		{
			final Sql lSql12 = newSql();
			lSql12.setId("questiontypes_l");
			lSql12.start();
			lSql12.append("SELECT QUESTIONTYPE_ID  \"QT_ASSESSMENT\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'assessment'\n");
			lSql12.finish();
		}
		{
			final Sql lSql13 = newSql();
			lSql13.setId("questiontypes_l");
			lSql13.start();
			lSql13.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
			lSql13.finish();
		}
		{
			final Sql lSql14 = newSql();
			lSql14.setId("questiontypes_l");
			lSql14.start();
			lSql14.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
			lSql14.finish();
		}
		{
			final Sql lSql15 = newSql();
			lSql15.setId("questiontypes_l");
			lSql15.start();
			lSql15.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
			lSql15.finish();
		}
		{
			final Sql lSql16 = newSql();
			lSql16.setId("questiontypes_l");
			lSql16.start();
			lSql16.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
			lSql16.finish();
		}
		{
			final Sql lSql17 = newSql();
			lSql17.setId("questiontypes_l");
			lSql17.start();
			lSql17.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
			lSql17.finish();
		}
		{
			// Re-resolves LCK_DASHBOARDORDER with "true" as the default, after the question-type
			// lookups and before the questions query.
			final Assign lAssign19 = newAssign();
			lAssign19.setDefault("true");
			lAssign19.start();
			lAssign19.assign("LCK_DASHBOARDORDER", "" + resolve("%LCK_DASHBOARDORDER%", ESCAPING.NONE) + "");
			lAssign19.finish();
		}
		{
			// Main list for the dialog, stored as "questions": one row per question attached to
			// the current context, with display settings, the lock flags LCK_REMOVE and LCK_TYPE,
			// and the tag text.
			final Sql lSql20 = newSql();
			lSql20.setId("questions");
			lSql20.start();
			lSql20.append("SELECT\n");
			lSql20.append("cq.QUESTION_ID \"QUESTION_ID\",\n");
			lSql20.append("CASE\n");
			lSql20.append("WHEN cq.SET_ID IS NOT NULL THEN ' - ' || Q.QUESTION_TEXT\n");
			lSql20.append("else Q.QUESTION_TEXT\n");
			lSql20.append("END \"QUESTION_TEXT\",\n");
			lSql20.append("q.QUESTIONTYPE_ID,\n");
			lSql20.append("CASE WHEN cq.SET_ID IS NOT NULL THEN 'true' ELSE 'false' END LCK_REMOVE,\n");
			lSql20.append("Q.QUESTION_NAME \"QUESTION_NAME\",\n");
			lSql20.append("D.DISPLAYTYPE_ID \"QUESTION_DISPLAY\",\n");
			lSql20.append("cq.DEFAULT_VALUE \"QUESTION_DEFAULT_VALUE\",\n");
			lSql20.append("cq.MANDATORY \"QUESTION_MANDATORY\",\n");
			lSql20.append("cq.DISPLAY_ORDER \"QUESTION_DISPLAY_ORDER\",\n");
			lSql20.append("cq.DASHBOARD_ORDER,\n");
			lSql20.append("cq.MULTIPLE,\n");
			// decode yields LCK_TYPE "true" when the question type equals any of the six bound QT
			// ids, else "false"; each addParameters call sits just before its ? so that the
			// binding order matches, e.g. a comment-type question gives "true" and locks its
			// dashboard-order and tag fields.
			lSql20.append("decode(q.questiontype_id,\n");
			lSql20.addParameters(resolve("%QT_TEXT%", ESCAPING.NONE), InOutType.IN);
			lSql20.append("?, 'true',\n");
			lSql20.addParameters(resolve("%QT_ASSESSMENT%", ESCAPING.NONE), InOutType.IN);
			lSql20.append("?, 'true',\n");
			lSql20.addParameters(resolve("%QT_SET%", ESCAPING.NONE), InOutType.IN);
			lSql20.append("?, 'true',\n");
			lSql20.addParameters(resolve("%QT_COMMENT%", ESCAPING.NONE), InOutType.IN);
			lSql20.append("?, 'true',\n");
			lSql20.addParameters(resolve("%QT_DYNAMICLABEL%", ESCAPING.NONE), InOutType.IN);
			lSql20.append("?, 'true',\n");
			lSql20.addParameters(resolve("%QT_DOCUMENT%", ESCAPING.NONE), InOutType.IN);
			lSql20.append("?, 'true',\n");
			lSql20.append("'false') LCK_TYPE,\n");
			// Scalar subquery; TAG is null when the row has no tag_id or no matching tag.
			lSql20.append("(select t.tag from xam_tag t where t.tag_id = cq.tag_id) \tTAG\n");
			lSql20.append("FROM XAM_CONTEXT_QUESTION cq, XAM_QUESTION Q, XAM_DISPLAYTYPE D\n");
			lSql20.append("WHERE cq.QUESTION_ID = Q.QUESTION_ID\n");
			lSql20.append("AND D.DISPLAYTYPE_ID = cq.DISPLAYTYPE_ID\n");
			// The context id is bound last because its ? is the last one in the statement.
			lSql20.addParameters(resolve("%P_CONTEXT_ID%", ESCAPING.NONE), InOutType.IN);
			lSql20.append("AND cq.CONTEXT_ID = ?\n");
			lSql20.append("and cq.set_id is null\n");
			// The final filter keeps only rows with no SET_ID; rows are ordered by display order,
			// with a null SET_ORDER sorting first among equal display orders.
			lSql20.append("ORDER BY cq.DISPLAY_ORDER, cq.SET_ORDER NULLS FIRST\n");
			lSql20.finish();
		}
		{
			// Comment texts are loaded only when the comment question type was found, since
			// QT_COMMENT is bound as the type filter below.
			if (!resolve("%QT_COMMENT%").equals("")) {
				{
					final Sql lSql21 = newSql();
					lSql21.setId("stmt_14");
					lSql21.start();
					lSql21.append("SELECT q.QUESTION_ID COMMENT_ID FROM XAM_QUESTION q WHERE\n");
					lSql21.addParameters(resolve("%QT_COMMENT%", ESCAPING.NONE), InOutType.IN);
					lSql21.append("q.QUESTIONTYPE_ID = ?\n");
					// "1=0" seeds the OR chain, so an empty "questions" set still gives valid SQL
					// that matches nothing; each pass then adds "or question_id = ?" bound to that
					// row's id.
					lSql21.append("AND (1=0\n");
					{
						final Loop lSqlLoop125Loop = newLoop();
						lSqlLoop125Loop.setOver("questions");
						lSqlLoop125Loop.start();
						// Inside the loop, %QUESTION_ID% resolves to the current row of
						// "questions".
						while (lSqlLoop125Loop.isTrue()) {
							lSql21.addParameters(resolve("%QUESTION_ID%", ESCAPING.NONE), InOutType.IN);
							lSql21.append("or question_id = ?\n");
						}
					}
					lSql21.append(")\n");
					lSql21.finish();
				}
				{
					// For each comment id, a text file is opened under the same id and filename,
					// e.g. COMMENT_ID 42 gives "comment_42"; dialogSection loops over
					// "comment_<id>" and prints its CONTENT in place of the question text.
					final Loop lLoop23 = newLoop();
					lLoop23.setOver("stmt_14");
					lLoop23.start();
					while (lLoop23.isTrue()) {
						{
							final Textfile lTextfile22 = newTextfile();
							lTextfile22.setId("comment_" + resolve("%COMMENT_ID%", ESCAPING.NONE) + "");
							lTextfile22.setFilename("comment_" + resolve("%COMMENT_ID%", ESCAPING.NONE) + "");
							lTextfile22.start();
							lTextfile22.finish();
						}
					}
					lLoop23.finish();
				}
			}
		}
		{
			// Loads the display types allowed for each question's type under the id
			// "<QUESTION_ID>_displaytypes", e.g. "17_displaytypes"; dialogSection builds the same
			// name to fill that question's popup.
			final Loop lLoop25 = newLoop();
			lLoop25.setOver("questions");
			lLoop25.start();
			while (lLoop25.isTrue()) {
				{
					final Sql lSql24 = newSql();
					lSql24.setId("" + resolve("%QUESTION_ID%", ESCAPING.NONE) + "_displaytypes");
					lSql24.start();
					lSql24.append("SELECT\n");
					lSql24.append("DISPLAYTYPE_ID,\n");
					lSql24.append("DISPLAYTYPE_NAME\n");
					lSql24.addParameters(resolve("%QUESTIONTYPE_ID%", ESCAPING.NONE), InOutType.IN);
					lSql24.append("FROM XAM_DISPLAYTYPE WHERE QUESTIONTYPE_ID = ?\n");
					lSql24.finish();
				}
			}
			lLoop25.finish();
		}
	}

	/**
	 * Writes the form as XML using the values and named result sets that loadSection prepared; it
	 * must run after loadSection for the same request.
	 */
	protected void dialogSection() {
		{
			iAuthRoles = getAnnotation("role");
			if (iAuthRoles != null) {
				String lRole = getRole();
				log4j.info("Current role: " + getRole());
				log4j.info("Required roles: " + iAuthRoles);
				if (lRole == null || lRole.equals("")) {
					throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
				}
				// Add comma's for perfect matching
				if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
					throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
				}
			}
		}
		{
			iLanguageIdx = getLanguageIdx(cLanguages);
		}
		// The dialog name is the translated caption followed by MODEL_NAME from the model query.
		print("<diag revision=\"" + "$Revision: 1.7 $" + "\" name=\"" + cTranslations[0][iLanguageIdx] + " ");
		print(resolve("%MODEL_NAME%"));
		print("\" klantlogo=\"");
		print(resolve("%COMM_LOGO%"));
		print("\" id=\"");
		print(resolve("%cddid%"));
		print("\" css=\"");
		// Nested lookup: the inner %cmode% is resolved first and then used to build the variable
		// name, e.g. cmode "web" reads %web_CSS%.
		print(resolve("%" + resolve("%cmode%") + "_CSS%"));
		print("\" user=\"");
		print(resolve("%cusername%"));
		print("\" base=\"");
		print(resolve("%DD_PUB_BASE_URL%"));
		print("/\" sub_base=\"");
		print(resolve("%DD_SUB_NAME%"));
		print("\">");
		// POST is empty only on a first visit, because submitSection redirects with POST=true;
		// only then is the search panel forwarded into kpwindowc2.
		if (resolve("%POST%").equals("")) {
			print("<attrset>");
			print("<attr id=\"component_forward\" fieldtype=\"kpwindows\">");
			print("<content target=\"kpwindowc2\">");
			print(resolve("%DD_URL%"));
			print("=XAMQuestionSearch");
			print("</content>");
			print("</attr>");
			print("</attrset>");
		}
		print("<attrset>");
		// Save submits with target "save", which gates the update and delete steps in
		// submitSection; Cancel clears kpwindowc2 and links to DMOModelManagement.
		print("<attr fieldtype=\"submit_button\" id=\"save\" button_label=\"" + cTranslations[1][iLanguageIdx] + "\" fspan=\"1\">");
		print("</attr>");
		print("<attr fieldtype=\"hard_url_button\" id=\"cancel\" button_label=\"" + cTranslations[2][iLanguageIdx] + "\" fspan=\"1\" onclick=\"KPWindowClearElement(&apos;kpwindowc2&apos;);\">");
		print("<content>");
		print(resolve("%DD_URL%"));
		print("=DMOModelManagement");
		print("</content>");
		print("</attr>");
		// Posts the context id back so submitSection can key its statements on P_CONTEXT_ID.
		print("<attr id=\"P_CONTEXT_ID\" fieldtype=\"hidden\">");
		print("<content>");
		print(resolve("%P_CONTEXT_ID%"));
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		print("<attr fieldtype=\"stripe\" id=\"streep\" lspan=\"5\" fspan=\"5\">");
		print("</attr>");
		print("</attrset>");
		// Column headers; their widths line up with the per-question fields written inside the
		// loop below.
		print("<attrset>");
		print("<attr fieldtype=\"label\" subtype=\"subheader\" width=\"20%\">");
		print("<content>");
		print("Text");
		print("</content>");
		print("</attr>");
		print("<attr fieldtype=\"label\" subtype=\"subheader\" width=\"20%\">");
		print("<content>");
		print("Display");
		print("</content>");
		print("</attr>");
		print("<attr fieldtype=\"label\" subtype=\"subheader\" width=\"20%\">");
		print("<content>");
		print("Default");
		print("</content>");
		print("</attr>");
		print("<attr fieldtype=\"label\" subtype=\"subheader\" width=\"10%\">");
		print("<content>");
		print("Mandatory");
		print("</content>");
		print("</attr>");
		print("<attr fieldtype=\"label\" subtype=\"subheader\" width=\"10%\">");
		print("<content>");
		print("Order");
		print("</content>");
		print("</attr>");
		print("<attr fieldtype=\"label\" subtype=\"subheader\" width=\"10%\">");
		print("<content>");
		print("Tag");
		print("</content>");
		print("</attr>");
		print("<attr fieldtype=\"label\" subtype=\"subheader\" width=\"10%\">");
		print("<content>");
		print("Delete");
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		// Drop area that accepts items from SEARCH and from itself; submitSection reads
		// %QUESTIONS% and %QUESTIONS_order%, which are named after this field's id.
		print("<attr width=\"100%\" ondroppedon=\"handleOnDroppedOn2\" id=\"QUESTIONS\" fieldtype=\"dragabletext\" dragdrop=\"true\" allowdropfrom=\"SEARCH,QUESTIONS\" class=\"droparea\" containertext=\"No items. Drop search results here.\" fspan=\"5\">");
		{
			final Loop lLoop105 = newLoop();
			lLoop105.setOver("questions");
			lLoop105.start();
			while (lLoop105.isTrue()) {
				// One draggable item per row of "questions", identified as
				// "questions_<QUESTION_ID>".
				print("<dragitem itemid=\"questions_");
				print(resolve("%QUESTION_ID%"));
				print("\" ondrop=\"handleDropEvent1\">");
				print("<attrset>");
				// Each item posts its id under QUESTION_ID, so submitSection loops over all posted
				// QUESTION_ID values.
				print("<attr fieldtype=\"hidden\" id=\"QUESTION_ID\">");
				print("<content>");
				print(resolve("%QUESTION_ID%"));
				print("</content>");
				print("</attr>");
				print("<attr width=\"20%\" fieldtype=\"labelfield\" nowrap=\"false\">");
				print("<content>");
				print(resolve("%QUESTION_ID%"));
				print(" -");
				// For a comment-type question, the text loaded as "comment_<id>" is shown instead
				// of QUESTION_TEXT.
				if (resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_COMMENT%"))) {
					{
						final Loop lLoop74 = newLoop();
						lLoop74.setOver("comment_" + resolve("%QUESTION_ID%") + "");
						lLoop74.start();
						while (lLoop74.isTrue()) {
							print(resolve("%CONTENT%"));
						}
						lLoop74.finish();
					}
				} else {
					print(resolve("%QUESTION_TEXT%"));
				}
				print("</content>");
				print("</attr>");
				// The popup id "<id>_DISPLAYTYPE" is what submitSection reads back; a blank
				// "-select-" option comes first, and the content preselects the stored display
				// type.
				print("<attr width=\"20%\" fieldtype=\"popup\" id=\"");
				print(resolve("%QUESTION_ID%"));
				print("_DISPLAYTYPE\">");
				print("<item value=\"\" label=\"-select-\">");
				print("</item>");
				{
					final Loop lLoop79 = newLoop();
					lLoop79.setOver("" + resolve("%QUESTION_ID%") + "_displaytypes");
					lLoop79.start();
					while (lLoop79.isTrue()) {
						print("<item value=\"");
						print(resolve("%DISPLAYTYPE_ID%"));
						print("\" label=\"");
						print(resolve("%DISPLAYTYPE_NAME%"));
						print("\">");
						print("</item>");
					}
					lLoop79.finish();
				}
				print("<content>");
				print(resolve("%QUESTION_DISPLAY%"));
				print("</content>");
				print("</attr>");
				print("<attr width=\"20%\" fieldtype=\"text\" id=\"");
				print(resolve("%QUESTION_ID%"));
				print("_DEFAULT_VALUE\" maxlength=\"256\">");
				print("<content>");
				print(resolve("%QUESTION_DEFAULT_VALUE%"));
				print("</content>");
				print("</attr>");
				// The checkbox value is 1; when it comes back empty, nvl(?,0) in submitSection
				// stores 0.
				print("<attr width=\"10%\" fieldtype=\"checkbox\" id=\"");
				print(resolve("%QUESTION_ID%"));
				print("_MANDATORY\">");
				print("<item value=\"1\" label=\" \">");
				print("</item>");
				print("<content>");
				print(resolve("%QUESTION_MANDATORY%"));
				print("</content>");
				print("</attr>");
				print("<attr width=\"10%\" fieldtype=\"popup\" id=\"");
				print(resolve("%QUESTION_ID%"));
				// The lock attribute is the plain concatenation of the two flags, e.g. "false" and
				// "true" give "falsetrue".
				print("_DASHBOARDORDER\" lock=\"");
				print(resolve("%LCK_DASHBOARDORDER%"));
				print(resolve("%LCK_TYPE%"));
				// Changing the dashboard order submits with target "save" at once; the options are
				// blank ("nvt") or 1 to 5.
				print("\" onchange_submit=\"save\">");
				print("<item value=\"\" label=\"nvt\">");
				print("</item>");
				print("<item value=\"1\" label=\"1\">");
				print("</item>");
				print("<item value=\"2\" label=\"2\">");
				print("</item>");
				print("<item value=\"3\" label=\"3\">");
				print("</item>");
				print("<item value=\"4\" label=\"4\">");
				print("</item>");
				print("<item value=\"5\" label=\"5\">");
				print("</item>");
				print("<content>");
				print(resolve("%DASHBOARD_ORDER%"));
				print("</content>");
				print("</attr>");
				print("<attr width=\"10%\" fieldtype=\"text\" size=\"8\" id=\"");
				print(resolve("%QUESTION_ID%"));
				// The tag field is locked by LCK_TYPE alone, and its length is limited to 20.
				print("_TAG\" lock=\"");
				print(resolve("%LCK_TYPE%"));
				print("\" maxlength=\"20\">");
				print("<content>");
				print(resolve("%TAG%"));
				print("</content>");
				print("</attr>");
				// The delete button is locked for set members through LCK_REMOVE; it only removes
				// the item on the client, and the DELETE in submitSection later drops any context
				// row whose id is no longer posted.
				print("<attr width=\"10%\" fieldtype=\"graph_onclick_button\" id=\"delete_button\" href=\"images/icons/delete.png\" lock=\"");
				print(resolve("%LCK_REMOVE%"));
				print("\">");
				print("<content>");
				print("DragDrop.deleteItem(this);");
				print("</content>");
				print("</attr>");
				print("</attrset>");
				print("<content>");
				print("</content>");
				print("</dragitem>");
			}
			lLoop105.finish();
		}
		print("</attr>");
		print("</attrset>");
		print("</diag>");
	}

	/**
	 * Steps run in a fixed order: attach a dropped question, update the posted rows, delete the
	 * unposted rows, then redirect; the update and delete steps run only for target "save".
	 */
	protected void submitSection() {
		{
			iAuthRoles = getAnnotation("role");
			if (iAuthRoles != null) {
				String lRole = getRole();
				log4j.info("Current role: " + getRole());
				log4j.info("Required roles: " + iAuthRoles);
				if (lRole == null || lRole.equals("")) {
					throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
				}
				// Add comma's for perfect matching
				if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
					throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
				}
			}
		}
		{
			iLanguageIdx = getLanguageIdx(cLanguages);
		}
		{
			// For target AddNode, the PL/SQL block picks one display type for the dropped
			// question's type (ROWNUM = 1), attaches the question to the context, then renumbers
			// all rows; the five ? marks are bound in the order QUESTIONS, P_CONTEXT_ID,
			// QUESTIONS, QUESTIONS_order, P_CONTEXT_ID.
			if (",AddNode,".contains("," + getTarget() + ",")) {
				{
					final Sql lSql106 = newSql();
					lSql106.start();
					lSql106.append("DECLARE\n");
					lSql106.append("displaytypeid number;\n");
					lSql106.append("displayorder number;\n");
					lSql106.append("BEGIN\n");
					lSql106.append("SELECT\n");
					lSql106.append("D.DISPLAYTYPE_ID into displaytypeid\n");
					lSql106.append("FROM XAM_DISPLAYTYPE D, XAM_QUESTION Q\n");
					lSql106.append("WHERE Q.QUESTIONTYPE_ID = D.QUESTIONTYPE_ID\n");
					lSql106.addParameters(resolve("%QUESTIONS%", ESCAPING.NONE), InOutType.IN);
					lSql106.append("AND Q.QUESTION_ID = ?\n");
					lSql106.append("AND ROWNUM = 1;\n");
					lSql106.append("xam_contexts.context_question_attach(\n");
					lSql106.addParameters(resolve("%P_CONTEXT_ID%", ESCAPING.NONE), InOutType.IN);
					lSql106.append("?,\n");
					lSql106.addParameters(resolve("%QUESTIONS%", ESCAPING.NONE), InOutType.IN);
					lSql106.append("?,\n");
					lSql106.append("displaytypeid,\n");
					lSql106.append("null,\n");
					lSql106.append("null,\n");
					lSql106.append("0,\n");
					lSql106.append("null,\n");
					lSql106.append("null\n");
					lSql106.append(");\n");
					lSql106.addParameters(resolve("%QUESTIONS_order%", ESCAPING.NONE), InOutType.IN);
					// QUESTIONS_order is split on commas and ROWNUM gives each id's position; the
					// CASE has no ELSE, so positions above 5 get a null dashboard_order, e.g. in
					// "12,7,30,9,4,8" id 8 gets display_order 6 and dashboard_order null.
					lSql106.append("FOR rec IN (SELECT ROWNUM rnum, to_number(TRIM (COLUMN_VALUE)) val FROM TABLE (SPLIT (?, ','))) LOOP\n");
					lSql106.append("UPDATE xam_context_question\n");
					lSql106.append("SET display_order = rec.rnum,\n");
					lSql106.append("dashboard_order = case when rec.rnum <=5 then rec.rnum end\n");
					lSql106.append("WHERE question_id = rec.val\n");
					lSql106.addParameters(resolve("%P_CONTEXT_ID%", ESCAPING.NONE), InOutType.IN);
					lSql106.append("AND context_id = ?;\n");
					lSql106.append("END LOOP;\n");
					lSql106.append("END;\n");
					lSql106.finish();
				}
			}
		}
		{
			// Runs only when both an order string and at least one QUESTION_ID were posted; the
			// target check sits inside the loop, so it is tested once per posted id.
			if (!resolve("%QUESTIONS_order%").equals("")) {
				{
					if (!resolve("%QUESTION_ID%").equals("")) {
						{
							final Loop lLoop108 = newLoop();
							lLoop108.setOver("QUESTION_ID");
							lLoop108.start();
							while (lLoop108.isTrue()) {
								{
									if (",save,".contains("," + getTarget() + ",")) {
										{
											final Sql lSql107 = newSql();
											lSql107.start();
											lSql107.append("DECLARE\n");
											lSql107.append("displayorder number;\n");
											lSql107.append("res number;\n");
											lSql107.append("BEGIN\n");
											// displayorder is the position of this id in
											// QUESTIONS_order, e.g. "5,9,3" and id 9 give 2;
											// SELECT INTO raises NO_DATA_FOUND if the id is not in
											// the list.
											lSql107.append("SELECT RNUM into displayorder FROM\n");
											lSql107.addParameters(resolve("%QUESTIONS_order%", ESCAPING.NONE), InOutType.IN);
											lSql107.append("(SELECT ROWNUM RNUM, TRIM(COLUMN_VALUE) VAL FROM TABLE(SPLIT(?, ',')))\n");
											lSql107.addParameters(resolve("%QUESTION_ID%", ESCAPING.NONE), InOutType.IN);
											lSql107.append("WHERE VAL = ?;\n");
											lSql107.append("UPDATE XAM_CONTEXT_QUESTION SET\n");
											lSql107.append("DISPLAY_ORDER = displayorder,\n");
											// The field names match those printed in
											// dialogSection, e.g. for question 9 these read
											// 9_DASHBOARDORDER, 9_DISPLAYTYPE, 9_DEFAULT_VALUE and
											// 9_MANDATORY.
											lSql107.addParameters(resolve("%%QUESTION_ID%_DASHBOARDORDER%", ESCAPING.NONE), InOutType.IN);
											lSql107.append("dashboard_order = ?,\n");
											lSql107.addParameters(resolve("%%QUESTION_ID%_DISPLAYTYPE%", ESCAPING.NONE), InOutType.IN);
											lSql107.append("DISPLAYTYPE_ID = ?,\n");
											lSql107.addParameters(resolve("%%QUESTION_ID%_DEFAULT_VALUE%", ESCAPING.NONE), InOutType.IN);
											lSql107.append("DEFAULT_VALUE = ?,\n");
											lSql107.addParameters(resolve("%%QUESTION_ID%_MANDATORY%", ESCAPING.NONE), InOutType.IN);
											lSql107.append("MANDATORY = nvl(?,0)\n");
											lSql107.addParameters(resolve("%P_CONTEXT_ID%", ESCAPING.NONE), InOutType.IN);
											lSql107.append("WHERE CONTEXT_ID= ?\n");
											lSql107.addParameters(resolve("%QUESTION_ID%", ESCAPING.NONE), InOutType.IN);
											lSql107.append("AND QUESTION_ID=?;\n");
											// A blank tag clears tag_id directly; otherwise
											// context_question_set_tag receives context, question
											// and tag, bound just before its three ? marks in that
											// order.
											lSql107.addParameters(resolve("%%QUESTION_ID%_TAG%", ESCAPING.NONE), InOutType.IN);
											lSql107.append("if ? is null then\n");
											lSql107.append("UPDATE XAM_CONTEXT_QUESTION SET  tag_id = null\n");
											lSql107.addParameters(resolve("%P_CONTEXT_ID%", ESCAPING.NONE), InOutType.IN);
											lSql107.append("WHERE CONTEXT_ID= ?\n");
											lSql107.addParameters(resolve("%QUESTION_ID%", ESCAPING.NONE), InOutType.IN);
											lSql107.append("AND QUESTION_ID=?;\n");
											lSql107.append("else\n");
											lSql107.addParameters(resolve("%P_CONTEXT_ID%", ESCAPING.NONE), InOutType.IN);
											lSql107.addParameters(resolve("%QUESTION_ID%", ESCAPING.NONE), InOutType.IN);
											lSql107.addParameters(resolve("%%QUESTION_ID%_TAG%", ESCAPING.NONE), InOutType.IN);
											lSql107.append("xam_contexts.context_question_set_tag (?, ?, ?, res);\n");
											lSql107.append("end if;\n");
											lSql107.append("END;\n");
											lSql107.finish();
										}
									}
								}
							}
							lLoop108.finish();
						}
					}
				}
			}
		}
		{
			// On save, deletes context rows that are top-level and whose QUESTION_ID was not
			// posted, or whose SET_ID is not among the posted ids; a null SET_ID makes NOT IN
			// unknown, so top-level rows are judged only by the first branch.
			if (!resolve("%QUESTION_ID%").equals("")) {
				{
					if (",save,".contains("," + getTarget() + ",")) {
						{
							final Sql lSql109 = newSql();
							lSql109.start();
							lSql109.append("DELETE FROM XAM_CONTEXT_QUESTION\n");
							lSql109.addParameters(resolve("%P_CONTEXT_ID%", ESCAPING.NONE), InOutType.IN);
							lSql109.append("WHERE CONTEXT_ID = ?\n");
							lSql109.append("AND (\n");
							// The leading 0 keeps the list non-empty, e.g. posted ids 4 and 9 give
							// "NOT IN (0,?,?)" bound to 4 and 9.
							lSql109.append("( QUESTION_ID NOT IN (0\n");
							{
								final Loop lSqlLoop130Loop = newLoop();
								lSqlLoop130Loop.setOver("QUESTION_ID");
								lSqlLoop130Loop.start();
								while (lSqlLoop130Loop.isTrue()) {
									lSql109.addParameters(resolve("%QUESTION_ID%", ESCAPING.NONE), InOutType.IN);
									lSql109.append(",?\n");
								}
							}
							lSql109.append(") and set_id is null)\n");
							lSql109.append("OR\n");
							// The second loop binds the same posted ids again, so set members
							// survive while their set's id is posted.
							lSql109.append("SET_ID NOT IN (0\n");
							{
								final Loop lSqlLoop130Loop1 = newLoop();
								lSqlLoop130Loop1.setOver("QUESTION_ID");
								lSqlLoop130Loop1.start();
								while (lSqlLoop130Loop1.isTrue()) {
									lSql109.addParameters(resolve("%QUESTION_ID%", ESCAPING.NONE), InOutType.IN);
									lSql109.append(",?\n");
								}
							}
							lSql109.append(")\n");
							lSql109.append(")\n");
							lSql109.finish();
						}
					}
				}
			}
		}
		{
			// Reloads this dialog for the same model, with the id URL-escaped; POST=true keeps the
			// search panel from being forwarded again.
			final Redirect lRedirect110 = newRedirect();
			lRedirect110.start();
			lRedirect110.append("cddid=DMOModelQuestion&P_MOD_ID=" + resolve("%P_MOD_ID%", ESCAPING.URL) + "&POST=true");
			lRedirect110.finish();
		}
	}

	/**
	 * Index 0 is null and the others are language codes; getLanguageIdx receives this array.
	 */
	private final static String[] cLanguages = new String[] { null, "nl", "en" };
	/**
	 * Rows are the caption, Save and Cancel; column 0 holds a key, and columns 1 and 2 hold the
	 * texts for "nl" and "en", matching the positions in cLanguages.
	 */
	private final static String[][] cTranslations = new String[][] {
		new String[] { "DMOModelQuestion.cap", "Attributen voor:", "Attributes for:" },
		new String[] { "Save.cmd", "Opslaan", "Save" },
		new String[] { "Cancel.cmd", "Annuleer", "Cancel" }
	};
}
