/*
 * Lets a user manage which questions are attached to a deliverable's context, shown as an XML
 * dialog. loadSection runs the queries, dialogSection prints the question rows as a drag-and-drop
 * list, and submitSection attaches, saves, reorders and deletes questions, then redirects back
 * here with POST=true. Each section repeats the same role check and language lookup. Data moves
 * between sections as named result sets and %NAME% variables read through resolve. So the ids
 * given to setId or Textfile ("questions", "stmt_14", "comment_<id>", "<id>_displaytypes") must
 * match the names later loops pass to setOver.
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
 * Each section sets iAuthRoles and iLanguageIdx itself, so none of them depends on another section
 * having filled these fields first.
 */
public class PRCDeliverableQuestion extends Dialog {

	// Class attributes
	private int iLanguageIdx;				// The language index into the Translation array
	/**
	 * Comma-separated role list read from the "role" annotation; null means the dialog applies no
	 * role check.
	 */
	private String iAuthRoles;

    // Log4j standard definitions
    private static Logger log4j 					= Log4jUtil.createLogger();


	// Dialog initializer
	protected void initialize() {
		setLegacyMode(false);
	}


	// Fetch data for the dialog
	protected void loadSection() {

		// check for role authorization?
		iAuthRoles = getAnnotation("role");
		// Without a "role" annotation every caller passes, including one with no active role.
		if (iAuthRoles != null) {

			String lRole = getRole();

			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);

			// An absent or empty role is rejected outright. Otherwise both sides are wrapped in
			// commas so that only whole entries match: with roles "admin,editor", role "editor"
			// finds ",editor," in ",admin,editor,", while "edit" finds nothing and is refused.
			if ((lRole == null) || (lRole.equals(""))) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			// else; validate active role
			else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}


		// internationalisation; check initial language
		iLanguageIdx = getLanguageIdx(cLanguages);


		// Default lock flags
		Assign lockAssign = newAssign();
		// Both lock flags are copied from their source variables, with "true" set as this assign's
		// default.
		lockAssign.setDefault("true");
		lockAssign.start();
			lockAssign.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%", ESCAPING.NONE) + "");
			lockAssign.assign("LOCK_USERMANAGEMENT", "" + resolve("%EXTERNAL_USERMANAGEMENT%", ESCAPING.NONE) + "");
		lockAssign.finish();


		// Each question-type query returns one column whose alias (QT_TEXT, QT_COMMENT and so on)
		// is the name later resolve calls read. These queries must therefore run before
		// questionsSql, which binds several of them as parameters.
		Sql qtOpenSql	= newSql();
		qtOpenSql.setId("questiontypes_l");
		qtOpenSql.start();
		qtOpenSql.append(
		  "SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             " +
		  "FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n"
		);
		qtOpenSql.finish();

		Sql qtNumberSql	= newSql();
		qtNumberSql.setId("questiontypes_l");
		qtNumberSql.start();
		qtNumberSql.append(
		  "SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           " +
		  "FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n"
		);
		qtNumberSql.finish();

		Sql qtDateSql	= newSql();
		qtDateSql.setId("questiontypes_l");
		qtDateSql.start();
		qtDateSql.append(
		  "SELECT QUESTIONTYPE_ID  \"QT_DATE\"             " +
		  "FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n"
		);
		qtDateSql.finish();

		Sql qtTextSql	= newSql();
		qtTextSql.setId("questiontypes_l");
		qtTextSql.start();
		qtTextSql.append(
		  "SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             " +
		  "FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n"
		);
		qtTextSql.finish();

		Sql qtSingleSelSql	= newSql();
		qtSingleSelSql.setId("questiontypes_l");
		qtSingleSelSql.start();
		qtSingleSelSql.append(
		  "SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       " +
		  "FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n"
		);
		qtSingleSelSql.finish();

		Sql qtMultiSelSql	= newSql();
		qtMultiSelSql.setId("questiontypes_l");
		qtMultiSelSql.start();
		qtMultiSelSql.append(
		  "SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        " +
		  "FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n"
		);
		qtMultiSelSql.finish();

		Sql qtAssessmentSql	= newSql();
		qtAssessmentSql.setId("questiontypes_l");
		qtAssessmentSql.start();
		qtAssessmentSql.append(
		  "SELECT QUESTIONTYPE_ID  \"QT_ASSESSMENT\"       " +
		  "FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'assessment'\n"
		);
		qtAssessmentSql.finish();

		Sql qtSetSql	= newSql();
		qtSetSql.setId("questiontypes_l");
		qtSetSql.start();
		qtSetSql.append(
		  "SELECT QUESTIONTYPE_ID  \"QT_SET\"              " +
		  "FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n"
		);
		qtSetSql.finish();

		Sql qtCommentSql	= newSql();
		qtCommentSql.setId("questiontypes_l");
		qtCommentSql.start();
		qtCommentSql.append(
		  "SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          " +
		  "FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n"
		);
		qtCommentSql.finish();

		Sql qtDynamicLabelSql	= newSql();
		qtDynamicLabelSql.setId("questiontypes_l");
		qtDynamicLabelSql.start();
		qtDynamicLabelSql.append(
		  "SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     " +
		  "FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n"
		);
		qtDynamicLabelSql.finish();

		Sql qtDocumentSql	= newSql();
		qtDocumentSql.setId("questiontypes_l");
		qtDocumentSql.start();
		qtDocumentSql.append(
		  "SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         " +
		  "FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n"
		);
		qtDocumentSql.finish();

		Sql qtSingleSelQSql	= newSql();
		qtSingleSelQSql.setId("questiontypes_l");
		qtSingleSelQSql.start();
		qtSingleSelQSql.append(
		  "SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     " +
		  "FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n"
		);
		qtSingleSelQSql.finish();

		// Reads the deliverable's name and context for the current user. DELIVERABLE_NAME appears
		// in the dialog title, and CONTEXT_ID is copied into P_CONTEXT_ID just below.
		Sql deliverableSql = newSql();
		deliverableSql.start();
			deliverableSql.append("SELECT\n");
			deliverableSql.append("DELIVERABLE_NAME, CONTEXT_ID\n");
			// Parameters are bound in the order they are added, matching the two ? placeholders:
			// the deliverable id first, then the user id.
			deliverableSql.addParameters(resolve("%P_DELIVERABLE_ID%", ESCAPING.NONE), Sql.InOutType.IN);
			deliverableSql.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
			deliverableSql.append("FROM TABLE(PRC_PROCESSES.DELIVERABLEBYID(?, ?))\n");
		deliverableSql.finish();

		// This must follow deliverableSql, because CONTEXT_ID comes from that query. Both values
		// are kept in flash scope and read back as %P_CONTEXT_ID% and %P_DELIVERABLE_ID% by the
		// question query, the hidden field and submitSection.
		Assign contextAssign = newAssign();
		contextAssign.setScope("flash");
		contextAssign.start();
			contextAssign.assign("P_CONTEXT_ID", "" + resolve("%CONTEXT_ID%", ESCAPING.NONE) + "");
			contextAssign.assign("P_DELIVERABLE_ID", "" + resolve("%P_DELIVERABLE_ID%", ESCAPING.NONE) + "");
		contextAssign.finish();

		// LCK_DASHBOARDORDER is printed straight into the lock attribute of each dashboard-order
		// popup, joined with LCK_TYPE.
		Assign dashboardAssign = newAssign();
		dashboardAssign.setDefault("true");
		dashboardAssign.start();
			dashboardAssign.assign("LCK_DASHBOARDORDER", "" + resolve("%LCK_DASHBOARDORDER%", ESCAPING.NONE) + "");
		dashboardAssign.finish();

		// Loads only the context's top-level questions (set_id is null), ordered by display order.
		// Each row supplies QUESTION_ID, QUESTIONTYPE_ID, the lock flags and the field values that
		// dialogSection prints per row.
		Sql questionsSql = newSql();
		questionsSql.setId("questions");
		questionsSql.start();
			questionsSql.append("SELECT\n");
				questionsSql.append("cq.QUESTION_ID \"QUESTION_ID\",\n");
				questionsSql.append("CASE\n");
					questionsSql.append("WHEN cq.SET_ID IS NOT NULL THEN ' - ' || Q.QUESTION_TEXT\n");
					questionsSql.append("else Q.QUESTION_TEXT\n");
				questionsSql.append("END \"QUESTION_TEXT\",\n");
				questionsSql.append("q.QUESTIONTYPE_ID,\n");
				 questionsSql.append("CASE WHEN cq.SET_ID IS NOT NULL THEN 'true' ELSE 'false' END LCK_REMOVE,\n");
				questionsSql.append("Q.QUESTION_NAME \"QUESTION_NAME\",\n");
				questionsSql.append("D.DISPLAYTYPE_ID \"QUESTION_DISPLAY\",\n");
				questionsSql.append("cq.DEFAULT_VALUE \"QUESTION_DEFAULT_VALUE\",\n");
				questionsSql.append("cq.MANDATORY \"QUESTION_MANDATORY\",\n");
				questionsSql.append("cq.DISPLAY_ORDER \"QUESTION_DISPLAY_ORDER\",\n");
				questionsSql.append("cq.DASHBOARD_ORDER,\n");
				questionsSql.append("cq.MULTIPLE,\n");
				// decode yields LCK_TYPE 'true' for the six bound type ids and 'false' for every
				// other type. Each ? gets the parameter added just before it, so pairs must stay
				// in order. For example, a comment-type question gets 'true', which locks its
				// dashboard-order and tag fields, while an open question gets 'false'.
				questionsSql.append("decode(q.questiontype_id,\n");
				questionsSql.addParameters(resolve("%QT_TEXT%", ESCAPING.NONE), Sql.InOutType.IN);
				questionsSql.append("?, 'true',\n");
				questionsSql.addParameters(resolve("%QT_ASSESSMENT%", ESCAPING.NONE), Sql.InOutType.IN);
				questionsSql.append("?, 'true',\n");
				questionsSql.addParameters(resolve("%QT_SET%", ESCAPING.NONE), Sql.InOutType.IN);
				questionsSql.append("?, 'true',\n");
				questionsSql.addParameters(resolve("%QT_COMMENT%", ESCAPING.NONE), Sql.InOutType.IN);
				questionsSql.append("?, 'true',\n");
				questionsSql.addParameters(resolve("%QT_DYNAMICLABEL%", ESCAPING.NONE), Sql.InOutType.IN);
				questionsSql.append("?, 'true',\n");
				questionsSql.addParameters(resolve("%QT_DOCUMENT%", ESCAPING.NONE), Sql.InOutType.IN);
				questionsSql.append("?, 'true',\n");
				questionsSql.append("'false') LCK_TYPE,\n");
				// The scalar subquery returns null when the row has no tag_id, so TAG prints
				// empty.
				questionsSql.append("(select t.tag from xam_tag t where t.tag_id = cq.tag_id) \tTAG\n");
			questionsSql.append("FROM XAM_CONTEXT_QUESTION cq, XAM_QUESTION Q, XAM_DISPLAYTYPE D\n");
			questionsSql.append("WHERE cq.QUESTION_ID = Q.QUESTION_ID\n");
			questionsSql.append("AND D.DISPLAYTYPE_ID = cq.DISPLAYTYPE_ID\n");
			questionsSql.addParameters(resolve("%P_CONTEXT_ID%", ESCAPING.NONE), Sql.InOutType.IN);
			questionsSql.append("AND cq.CONTEXT_ID = ?\n");
			questionsSql.append("and cq.set_id is null\n");
			questionsSql.append("ORDER BY cq.DISPLAY_ORDER, cq.SET_ORDER NULLS FIRST\n");
		questionsSql.finish();


		// Runs only when the comment type id resolved to a non-empty value. It finds which of the
		// loaded questions are comments, so that their text can be loaded from files.
		if (!resolve("%QT_COMMENT%").equals("")) {

			Sql commentIdSql = newSql();
			commentIdSql.setId("stmt_14");
			commentIdSql.start();
				commentIdSql.append("SELECT q.QUESTION_ID COMMENT_ID FROM XAM_QUESTION q WHERE\n");
				commentIdSql.addParameters(resolve("%QT_COMMENT%", ESCAPING.NONE), Sql.InOutType.IN);
				commentIdSql.append("q.QUESTIONTYPE_ID = ?\n");
				// "1=0" seeds the OR chain, so an empty question set still gives valid SQL, "AND
				// (1=0)", which matches nothing. Questions 7 and 9 give "AND (1=0 or question_id =
				// ? or question_id = ?)", bound to 7 and 9.
				commentIdSql.append("AND (1=0\n");
				Loop commentIdSqlLoop = newLoop();
				commentIdSqlLoop.setOver("questions");
				commentIdSqlLoop.start();
				// Inside the loop, %QUESTION_ID% resolves to the current row of "questions", so
				// one bind and one OR term are added per question.
				while (commentIdSqlLoop.isTrue()) {
					commentIdSql.addParameters(resolve("%QUESTION_ID%", ESCAPING.NONE), Sql.InOutType.IN);
					commentIdSql.append("or question_id = ?\n");
				}
				commentIdSql.append(")\n");
			commentIdSql.finish();

			// For each comment question, a Textfile named and keyed "comment_<COMMENT_ID>" is
			// loaded. dialogSection loops over the same key and prints its CONTENT, so both names
			// must stay identical.
			Loop commentIdLoop = newLoop();
			commentIdLoop.setOver("stmt_14");
			commentIdLoop.start();
			while (commentIdLoop.isTrue()) {

				Textfile commentTextfile = newTextfile();
				commentTextfile.setId("comment_" + resolve("%COMMENT_ID%", ESCAPING.NONE) + "");
				commentTextfile.setFilename("comment_" + resolve("%COMMENT_ID%", ESCAPING.NONE) + "");
				commentTextfile.start();
				commentTextfile.finish();
			}
			commentIdLoop.finish();
		}

		// Builds one display-type query per question, keyed "<QUESTION_ID>_displaytypes". For
		// question 42 the key is "42_displaytypes", which is the name the popup loop in
		// dialogSection iterates over.
		Loop questionsLoop = newLoop();
		questionsLoop.setOver("questions");
		questionsLoop.start();
		while (questionsLoop.isTrue()) {

			Sql displayTypesSql = newSql();
			displayTypesSql.setId("" + resolve("%QUESTION_ID%", ESCAPING.NONE) + "_displaytypes");
			displayTypesSql.start();
				displayTypesSql.append("SELECT\n");
				displayTypesSql.append("DISPLAYTYPE_ID,\n");
				displayTypesSql.append("DISPLAYTYPE_NAME\n");
				displayTypesSql.addParameters(resolve("%QUESTIONTYPE_ID%", ESCAPING.NONE), Sql.InOutType.IN);
				displayTypesSql.append("FROM XAM_DISPLAYTYPE WHERE QUESTIONTYPE_ID = ?\n");
			displayTypesSql.finish();
		}
		questionsLoop.finish();
	}

	protected void dialogSection() {
		// check for role authorization?
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {

			String lRole = getRole();

			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);

			if ((lRole == null) || (lRole.equals(""))) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			// else; validate active role
			else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		// internationalisation; check initial language
		iLanguageIdx = getLanguageIdx(cLanguages);

		// The rows of cTranslations are indexed by iLanguageIdx in the same column order as
		// cLanguages: default, nl, en. The title is the caption key followed by a space and the
		// deliverable name.
		print("<diag revision=\"$Revision: 1.4 $\" name=\"" + cTranslations[0][iLanguageIdx] + " ");
		print(resolve("%DELIVERABLE_NAME%"));
		print("\" klantlogo=\"");
		print(resolve("%COMM_LOGO%"));
		print("\" id=\"");
		print(resolve("%cddid%"));
		print("\" css=\"");
		// The lookup resolves in two steps. First cmode is resolved, then the key built from it;
		// cmode "dark" would read %dark_CSS%.
		print(resolve("%" + resolve("%cmode%") + "_CSS%"));
		print("\" user=\"");
		print(resolve("%cusername%"));
		print("\" base=\"");
		print(resolve("%DD_PUB_BASE_URL%"));
		print("/\" sub_base=\"");
		print(resolve("%DD_SUB_NAME%"));
		print("\">");
		// POST is empty only on a first open. submitSection's redirect adds POST=true, so after a
		// submit the forward to XAMQuestionSearch in kpwindowc2 is not emitted again.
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
		print("<attr fieldtype=\"submit_button\" id=\"save\" button_label=\"" + cTranslations[1][iLanguageIdx]
				+ "\" fspan=\"1\">");
		print("</attr>");
		// The &apos; entities keep the quotes around kpwindowc2 valid inside the double-quoted XML
		// attribute. The button also links back to PRCProcessInfo.
		print("<attr fieldtype=\"hard_url_button\" id=\"cancel\" button_label=\"" + cTranslations[2][iLanguageIdx]
				+ "\" fspan=\"1\" onclick=\"KPWindowClearElement(&apos;kpwindowc2&apos;);\">");
		print("<content>");
		print(resolve("%DD_URL%"));
		print("=PRCProcessInfo");
		print("</content>");
		print("</attr>");
		// Posts the context id back with the form, so submitSection can bind %P_CONTEXT_ID% in its
		// statements.
		print("<attr id=\"P_CONTEXT_ID\" fieldtype=\"hidden\">");
		print("<content>");
		print(resolve("%P_CONTEXT_ID%"));
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		print("<attr fieldtype=\"thinstripe\" id=\"streep\" fspan=\"5\">");
		print("</attr>");
		print("</attrset>");
		// Header labels for the row columns. The widths add up to 100% and line up with the widths
		// of the per-question fields printed below.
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
		// The drop area accepts items from SEARCH and from itself. Its id matches the %QUESTIONS%
		// and %QUESTIONS_order% names that submitSection reads when a question is added or
		// reordered.
		print("<attr width=\"100%\" ondroppedon=\"handleOnDroppedOn2\" id=\"QUESTIONS\" fieldtype=\"dragabletext\" dragdrop=\"true\" allowdropfrom=\"SEARCH,QUESTIONS\" class=\"droparea\" containertext=\"No items. Drop search results here.\" fspan=\"5\">");
		Loop questionsDialogLoop = newLoop();
		questionsDialogLoop.setOver("questions");
		questionsDialogLoop.start();
		while (questionsDialogLoop.isTrue()) {
			print("<dragitem itemid=\"questions_");
			print(resolve("%QUESTION_ID%"));
			print("\" ondrop=\"handleDropEvent1\">");
			print("<attrset>");
			// Every row prints a hidden field with the same id QUESTION_ID. submitSection loops
			// over these values, and treats any question whose id no longer comes back as deleted.
			print("<attr fieldtype=\"hidden\" id=\"QUESTION_ID\">");
			print("<content>");
			print(resolve("%QUESTION_ID%"));
			print("</content>");
			print("</attr>");
			print("<attr width=\"20%\" fieldtype=\"labelfield\" nowrap=\"false\">");
			print("<content>");
			print(resolve("%QUESTION_ID%"));
			print(" -");

			// Comment questions show the text loaded from their comment_<id> file instead of
			// QUESTION_TEXT. If that file was never loaded, the loop simply prints nothing.
			if (resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_COMMENT%"))) {

				Loop commentLoop = newLoop();
				commentLoop.setOver("comment_" + resolve("%QUESTION_ID%") + "");
				commentLoop.start();
				while (commentLoop.isTrue()) {
					print(resolve("%CONTENT%"));
				}
				commentLoop.finish();
			}
			else {
				print(resolve("%QUESTION_TEXT%"));
			}
			print("</content>");
			print("</attr>");
			// The field id is "<QUESTION_ID>_DISPLAYTYPE", for example 42_DISPLAYTYPE, which is
			// the key submitSection reads for this row. The first option is an empty "-select-"
			// entry, and the content holds the current display type.
			print("<attr width=\"20%\" fieldtype=\"popup\" id=\"");
			print(resolve("%QUESTION_ID%"));
			print("_DISPLAYTYPE\">");
				print("<item value=\"\" label=\"-select-\">");
				print("</item>");
				// Iterates the per-question query built in loadSection under the same
				// "<id>_displaytypes" key.
				Loop displayTypeLoop = newLoop();
				displayTypeLoop.setOver("" + resolve("%QUESTION_ID%") + "_displaytypes");
				displayTypeLoop.start();
				while (displayTypeLoop.isTrue()) {
					print("<item value=\"");
					print(resolve("%DISPLAYTYPE_ID%"));
					print("\" label=\"");
					print(resolve("%DISPLAYTYPE_NAME%"));
					print("\">");
					print("</item>");
				}
				displayTypeLoop.finish();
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
			// The checkbox carries value 1. When no value comes back, MANDATORY = nvl(?,0) in
			// submitSection stores 0.
			print("<attr width=\"10%\" fieldtype=\"checkbox\" id=\"");
			print(resolve("%QUESTION_ID%"));
			print("_MANDATORY\">");
				print("<item value=\"1\" label=\" \">");
				print("</item>");
				print("<content>");
				print(resolve("%QUESTION_MANDATORY%"));
				print("</content>");
			print("</attr>");
			// Choosing a value submits the form with target save. The lock is the two flags
			// concatenated: LCK_DASHBOARDORDER "" and LCK_TYPE "true" print lock="true".
			print("<attr width=\"10%\" fieldtype=\"popup\" id=\"");
			print(resolve("%QUESTION_ID%"));
			print("_DASHBOARDORDER\" lock=\"");
			print(resolve("%LCK_DASHBOARDORDER%"));
			print(resolve("%LCK_TYPE%"));
			print("\" onchange_submit=\"save\">");
				// The options are empty ("nvt") or 1 to 5, matching the at most five dashboard
				// positions that AddNode assigns from the order.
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
			// Tag input, up to 20 characters, locked for the same question types as the dashboard
			// order.
			print("<attr width=\"10%\" fieldtype=\"text\" size=\"8\" id=\"");
			print(resolve("%QUESTION_ID%"));
			print("_TAG\" lock=\"");
			print(resolve("%LCK_TYPE%"));
			print("\" maxlength=\"20\">");
			print("<content>");
			print(resolve("%TAG%"));
			print("</content>");
			print("</attr>");
			// The delete button is locked for questions inside a set (LCK_REMOVE). Removing an
			// item only takes effect on save, when deleteSql drops context questions whose ids are
			// no longer posted.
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
		questionsDialogLoop.finish();
		print("</attr>");
		print("</attrset>");
		print("</diag>");
	}

	protected void submitSection() {
		// check for role authorization?
				iAuthRoles = getAnnotation("role");
				if (iAuthRoles != null) {

					String lRole = getRole();

					log4j.info("Current role: " + getRole());
					log4j.info("Required roles: " + iAuthRoles);

					if ((lRole == null) || (lRole.equals(""))) {
						throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
					}
					// else; validate active role
					else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
						throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
					}
				}
				// internationalisation; check initial language
				iLanguageIdx = getLanguageIdx(cLanguages);


				// AddNode attaches the single dropped question %QUESTIONS% to the context and then
				// renumbers all questions from %QUESTIONS_order%.
				if (",AddNode,".contains("," + getTarget() + ",")) {

					Sql addNodeSql = newSql();
					addNodeSql.start();
						addNodeSql.append("DECLARE\n");
						addNodeSql.append("displaytypeid number;\n");
						addNodeSql.append("displayorder number;\n");
					addNodeSql.append("BEGIN\n");
					    // Takes the first display type for the question's type (ROWNUM = 1). If
					    // the type has none, SELECT INTO raises NO_DATA_FOUND and the whole block
					    // fails before the attach.
					    addNodeSql.append("SELECT\n");
					    addNodeSql.append("D.DISPLAYTYPE_ID into displaytypeid\n");
					    addNodeSql.append("FROM XAM_DISPLAYTYPE D, XAM_QUESTION Q\n");
					    addNodeSql.append("WHERE Q.QUESTIONTYPE_ID = D.QUESTIONTYPE_ID\n");
					    addNodeSql.addParameters(resolve("%QUESTIONS%", ESCAPING.NONE), Sql.InOutType.IN);
					    addNodeSql.append("AND Q.QUESTION_ID = ?\n");
					    addNodeSql.append("AND ROWNUM = 1;\n");
					    addNodeSql.append("xam_contexts.context_question_attach(\n");
					    addNodeSql.addParameters(resolve("%P_CONTEXT_ID%", ESCAPING.NONE), Sql.InOutType.IN);
					    addNodeSql.append("?,\n");
					    addNodeSql.addParameters(resolve("%QUESTIONS%", ESCAPING.NONE), Sql.InOutType.IN);
					    addNodeSql.append("?,\n");
					    addNodeSql.append("displaytypeid,\n");
					    addNodeSql.append("null,\n");
					    addNodeSql.append("null,\n");
					    addNodeSql.append("0,\n");
					    addNodeSql.append("null,\n");
					    addNodeSql.append("null\n");
					    addNodeSql.append(");\n");
					    // Positions follow the comma-separated order list. For "12, 7,30,4,9,15",
					    // question 12 gets display_order 1 and dashboard_order 1, while 15 gets
					    // display_order 6 and dashboard_order null, because only the first five
					    // positions get one. TRIM and to_number absorb the spaces.
					    addNodeSql.addParameters(resolve("%QUESTIONS_order%", ESCAPING.NONE), Sql.InOutType.IN);
					    addNodeSql.append("FOR rec IN (SELECT ROWNUM rnum, to_number(TRIM (COLUMN_VALUE)) val FROM TABLE (SPLIT (?, ','))) LOOP\n");
					    addNodeSql.append("UPDATE xam_context_question\n");
					    addNodeSql.append("SET display_order = rec.rnum,\n");
					    addNodeSql.append("dashboard_order = case when rec.rnum <=5 then rec.rnum end\n");
					    addNodeSql.append("WHERE question_id = rec.val\n");
					    addNodeSql.addParameters(resolve("%P_CONTEXT_ID%", ESCAPING.NONE), Sql.InOutType.IN);
					    addNodeSql.append("AND context_id = ?;\n");
					    addNodeSql.append("END LOOP;\n");
					    addNodeSql.append("END;\n");
					addNodeSql.finish();
				}
				// Runs only when both an order list and at least one QUESTION_ID were posted. It
				// then visits each posted QUESTION_ID value in turn.
				if (!resolve("%QUESTIONS_order%").equals("") && !resolve("%QUESTION_ID%").equals("")) {

					Loop questionIdLoop = newLoop();
					questionIdLoop.setOver("QUESTION_ID");
					questionIdLoop.start();
					while (questionIdLoop.isTrue()) {

						// Only the save target writes anything. Under any other target the loop
						// still iterates but does nothing.
						if (",save,".contains("," + getTarget() + ",")) {

							Sql saveQuestionSql = newSql();
							saveQuestionSql.start();
								saveQuestionSql.append("DECLARE\n");
									saveQuestionSql.append("displayorder number;\n");
									saveQuestionSql.append("res number;\n");
								saveQuestionSql.append("BEGIN\n");
									// The display order is the 1-based position of this id in the
									// order list, compared as trimmed text. With "12,7,30",
									// question 7 gets 2. An id missing from the list raises
									// NO_DATA_FOUND, and an id listed twice raises TOO_MANY_ROWS.
									saveQuestionSql.append("SELECT RNUM into displayorder FROM\n");
									saveQuestionSql.addParameters(resolve("%QUESTIONS_order%", ESCAPING.NONE), Sql.InOutType.IN);
									saveQuestionSql.append("(SELECT ROWNUM RNUM, TRIM(COLUMN_VALUE) VAL FROM TABLE(SPLIT(?, ',')))\n");
									saveQuestionSql.addParameters(resolve("%QUESTION_ID%", ESCAPING.NONE), Sql.InOutType.IN);
									saveQuestionSql.append("WHERE VAL = ?;\n");
									saveQuestionSql.append("UPDATE XAM_CONTEXT_QUESTION SET\n");
									saveQuestionSql.append("DISPLAY_ORDER = displayorder,\n");
									// The inner %QUESTION_ID% is expanded first, so the key names
									// this row's own field. For question 42 it reads
									// 42_DASHBOARDORDER, the popup id printed in dialogSection.
									saveQuestionSql.addParameters(resolve("%%QUESTION_ID%_DASHBOARDORDER%", ESCAPING.NONE), Sql.InOutType.IN);
									saveQuestionSql.append("dashboard_order = ?,\n");
									saveQuestionSql.addParameters(resolve("%%QUESTION_ID%_DISPLAYTYPE%", ESCAPING.NONE), Sql.InOutType.IN);
									saveQuestionSql.append("DISPLAYTYPE_ID = ?,\n");
									saveQuestionSql.addParameters(resolve("%%QUESTION_ID%_DEFAULT_VALUE%", ESCAPING.NONE), Sql.InOutType.IN);
									saveQuestionSql.append("DEFAULT_VALUE = ?,\n");
									saveQuestionSql.addParameters(resolve("%%QUESTION_ID%_MANDATORY%", ESCAPING.NONE), Sql.InOutType.IN);
									saveQuestionSql.append("MANDATORY = nvl(?,0)\n");
									saveQuestionSql.addParameters(resolve("%P_CONTEXT_ID%", ESCAPING.NONE), Sql.InOutType.IN);
									saveQuestionSql.append("WHERE CONTEXT_ID= ?\n");
									saveQuestionSql.addParameters(resolve("%QUESTION_ID%", ESCAPING.NONE), Sql.InOutType.IN);
									saveQuestionSql.append("AND QUESTION_ID=?;\n");
									// An empty tag clears tag_id. Otherwise
									// context_question_set_tag is called with context, question
									// and tag, and its outcome lands in res.
									saveQuestionSql.addParameters(resolve("%%QUESTION_ID%_TAG%", ESCAPING.NONE), Sql.InOutType.IN);
									saveQuestionSql.append("if ? is null then\n");
									saveQuestionSql.append("UPDATE XAM_CONTEXT_QUESTION SET  tag_id = null\n");
									saveQuestionSql.addParameters(resolve("%P_CONTEXT_ID%", ESCAPING.NONE), Sql.InOutType.IN);
									saveQuestionSql.append("WHERE CONTEXT_ID= ?\n");
									saveQuestionSql.addParameters(resolve("%QUESTION_ID%", ESCAPING.NONE), Sql.InOutType.IN);
									saveQuestionSql.append("AND QUESTION_ID=?;\n");

									saveQuestionSql.append("else\n");
									// Binds follow placeholder order in the final text. The three
									// values for the else branch are added just before the call
									// line that holds their three ? placeholders.
									saveQuestionSql.addParameters(resolve("%P_CONTEXT_ID%", ESCAPING.NONE), Sql.InOutType.IN);
									saveQuestionSql.addParameters(resolve("%QUESTION_ID%", ESCAPING.NONE), Sql.InOutType.IN);
									saveQuestionSql.addParameters(resolve("%%QUESTION_ID%_TAG%", ESCAPING.NONE), Sql.InOutType.IN);
							  		saveQuestionSql.append("xam_contexts.context_question_set_tag (?, ?, ?, res);\n");



										saveQuestionSql.append("end if;\n");
								saveQuestionSql.append("END;\n");
							saveQuestionSql.finish();
							}
						}
					questionIdLoop.finish();
					}
				// On save, removes context questions that were dropped from the list. These are
				// top-level rows whose QUESTION_ID is not among the posted ids, and set members
				// whose SET_ID is not among them. Each NOT IN list starts with 0, so it is never
				// empty. Posted ids 12 and 7 give NOT IN (0,?,?), bound to 12 and 7.
				if (!resolve("%QUESTION_ID%").equals("") && ",save,".contains("," + getTarget() + ",")) {

					Sql deleteSql = newSql();
					deleteSql.start();
					deleteSql.append("DELETE FROM XAM_CONTEXT_QUESTION\n");
					deleteSql.addParameters(resolve("%P_CONTEXT_ID%", ESCAPING.NONE), Sql.InOutType.IN);
					deleteSql.append("WHERE CONTEXT_ID = ?\n");
					deleteSql.append("AND (\n");
				    	deleteSql.append("( QUESTION_ID NOT IN (0\n");
							Loop notInLoop = newLoop();
							notInLoop.setOver("QUESTION_ID");
							notInLoop.start();
							while (notInLoop.isTrue()) {
								deleteSql.addParameters(resolve("%QUESTION_ID%", ESCAPING.NONE), Sql.InOutType.IN);
								deleteSql.append(",?\n");
							}
						deleteSql.append(") and set_id is null)\n");
				    deleteSql.append("OR\n");
					// A top-level row has a null SET_ID, which makes this NOT IN unknown rather
					// than true. Such rows can therefore only be deleted through the first clause.
					deleteSql.append("SET_ID NOT IN (0\n");
						Loop setNotInLoop = newLoop();
						setNotInLoop.setOver("QUESTION_ID");
						setNotInLoop.start();
						while (setNotInLoop.isTrue()) {
							deleteSql.addParameters(resolve("%QUESTION_ID%", ESCAPING.NONE), Sql.InOutType.IN);
							deleteSql.append(",?\n");
						}
						deleteSql.append(")\n");
					deleteSql.append(")\n");
					deleteSql.finish();
				}
				// Every submit ends here, whatever its target. It reopens this dialog for the same
				// deliverable, with the id URL-escaped and POST=true so the search forward is
				// skipped.
				Redirect redirect = newRedirect();
				redirect.start();
					redirect.append(
							"cddid=PRCDeliverableQuestion" +
									"&P_DELIVERABLE_ID=" + resolve("%P_DELIVERABLE_ID%", ESCAPING.URL) + "&POST=true"
							);
				redirect.finish();

	}


	// Supported languages; index 0 is the default
	private static final String[] cLanguages = {
		null,
		"nl",
		"en"
	};


	// Strings for internationalisation
	private static final String[][] cTranslations = {
		{	// 0: Dialog title
		"PRCDeliverableQuestion.cap",
		"PRCDeliverableQuestion.cap",
		"PRCDeliverableQuestion.cap"
		},
		{
		// 1: Save
		"Save.cmd",
		"Opslaan",
		"Save"
		},
		{
		// 2: Cancel
		"Cancel.cmd",
		"Annuleer",
		"Cancel"
		}
	};
}
