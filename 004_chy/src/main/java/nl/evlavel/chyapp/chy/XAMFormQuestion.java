/*
 * Builds a dialogue for editing the questions attached to one form's context. loadSection runs the
 * queries. They look up question type ids, the form row, the context's top-level questions,
 * per-question display types and comment text files. dialogSection prints XML markup from those
 * results: a drag-and-drop list with one editable row per question. submitSection applies
 * additions, reordering, per-question edits and deletions, then redirects back to this dialogue
 * with POST=true. Values pass between steps as %NAME% placeholders read through resolve. For
 * example, CONTEXT_ID from FORM_F is copied into flash scope as P_CONTEXT_ID and later bound in
 * every write.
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

public class XAMFormQuestion extends nl.evlavel.cheyenne.engine.Dialog {

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void initialize() {
		setLegacyMode(false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadSection() {
		// The "role" annotation is a comma list, and wrapping both sides in commas matches whole
		// entries only. With roles "admin,editor", role "edit" gives ",edit," and is not found in
		// ",admin,editor,", so it is rejected; role "editor" passes. A null annotation skips the
		// check, and an empty role throws the first message.
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
		    String lRole = getRole();
		    log4j.info("Current role: "+getRole());
		    log4j.info("Required roles: "+iAuthRoles);
		    if (lRole == null || lRole.equals("")) {
		        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
		    } else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
		        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		    }
		}
		// The index chosen here picks the column of cTranslations used for captions in
		// dialogSection.
		iLanguageIdx = getLanguageIdx(cLanguages);
		{
			// LOCK_LIB is assigned from its own value, and LOCK_USERMANAGEMENT is copied from
			// EXTERNAL_USERMANAGEMENT; both assignments are marked as defaults.
			final Assign lAssign1_001 = newAssign(); 

			lAssign1_001.setDefault("true");
			lAssign1_001.start();
			lAssign1_001.assign("LOCK_LIB", ""+resolve("%LOCK_LIB%", ESCAPING.NONE)+"");
			lAssign1_001.assign("LOCK_USERMANAGEMENT", ""+resolve("%EXTERNAL_USERMANAGEMENT%", ESCAPING.NONE)+"");
			lAssign1_001.finish();
		}
		{
			// Each of the following single-row queries exposes one QUESTIONTYPE_ID under a QT_*
			// alias, looked up by literal type name. All of them share the id questiontypes_l.
			// They must run before the "questions" query and the QT_COMMENT test below, which bind
			// or compare these values.
			final Sql lSql2_002 = newSql();

			lSql2_002.setId("questiontypes_l");
			lSql2_002.start();
			lSql2_002.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
			lSql2_002.finish();
		}
		{
			final Sql lSql3_003 = newSql();

			lSql3_003.setId("questiontypes_l");
			lSql3_003.start();
			lSql3_003.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
			lSql3_003.finish();
		}
		{
			final Sql lSql4_004 = newSql();

			lSql4_004.setId("questiontypes_l");
			lSql4_004.start();
			lSql4_004.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
			lSql4_004.finish();
		}
		{
			final Sql lSql5_005 = newSql();

			lSql5_005.setId("questiontypes_l");
			lSql5_005.start();
			lSql5_005.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
			lSql5_005.finish();
		}
		{
			final Sql lSql6_006 = newSql();

			lSql6_006.setId("questiontypes_l");
			lSql6_006.start();
			lSql6_006.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
			lSql6_006.finish();
		}
		{
			final Sql lSql7_007 = newSql();

			lSql7_007.setId("questiontypes_l");
			lSql7_007.start();
			lSql7_007.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
			lSql7_007.finish();
		}
		{
			final Sql lSql8_008 = newSql();

			lSql8_008.setId("questiontypes_l");
			lSql8_008.start();
			lSql8_008.append("SELECT QUESTIONTYPE_ID  \"QT_ASSESSMENT\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'assessment'\n");
			lSql8_008.finish();
		}
		{
			final Sql lSql9_009 = newSql();

			lSql9_009.setId("questiontypes_l");
			lSql9_009.start();
			lSql9_009.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
			lSql9_009.finish();
		}
		{
			final Sql lSql10_010 = newSql();

			lSql10_010.setId("questiontypes_l");
			lSql10_010.start();
			lSql10_010.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
			lSql10_010.finish();
		}
		{
			final Sql lSql11_011 = newSql();

			lSql11_011.setId("questiontypes_l");
			lSql11_011.start();
			lSql11_011.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
			lSql11_011.finish();
		}
		{
			final Sql lSql12_012 = newSql();

			lSql12_012.setId("questiontypes_l");
			lSql12_012.start();
			lSql12_012.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
			lSql12_012.finish();
		}
		{
			final Sql lSql13_013 = newSql();

			lSql13_013.setId("questiontypes_l");
			lSql13_013.start();
			lSql13_013.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
			lSql13_013.finish();
		}
		{
			// Reads the form by P_FORM_ID. FORM_NAME_S goes into the dialogue title, and
			// CONTEXT_ID feeds the flash assignment that follows.
			final Sql lSql15_014 = newSql();

			lSql15_014.setId("FORM_F");
			lSql15_014.start();
			lSql15_014.append("/*get form*/\n");
			lSql15_014.append("SELECT\n");
			lSql15_014.append("FORM_ID FORM_ID_S,\n");
			lSql15_014.append("FORM_NAME FORM_NAME_S,\n");
			lSql15_014.append("CONTEXT_ID\n");
			lSql15_014.append("FROM XAM_FORM\n");
			lSql15_014.addParameters(resolve("%P_FORM_ID%", ESCAPING.NONE), Sql.InOutType.IN);
			lSql15_014.append("WHERE FORM_ID = ?\n");
			lSql15_014.finish();
		}
		{
			// Flash scope carries P_CONTEXT_ID and P_FORM_ID into the following request.
			// P_CONTEXT_ID is also echoed as a hidden field, and P_FORM_ID is used in the closing
			// redirect.
			final Assign lAssign16_015 = newAssign(); 

			lAssign16_015.setScope("flash");
			lAssign16_015.start();
			lAssign16_015.assign("P_CONTEXT_ID", ""+resolve("%CONTEXT_ID%", ESCAPING.NONE)+"");
			lAssign16_015.assign("P_FORM_ID", ""+resolve("%P_FORM_ID%", ESCAPING.NONE)+"");
			lAssign16_015.finish();
		}
		{
			// LCK_DASHBOARDORDER is printed later at the front of each row's dashboard-order lock
			// attribute.
			final Assign lAssign17_016 = newAssign(); 

			lAssign17_016.setDefault("true");
			lAssign17_016.start();
			lAssign17_016.assign("LCK_DASHBOARDORDER", ""+resolve("%LCK_DASHBOARDORDER%", ESCAPING.NONE)+"");
			lAssign17_016.finish();
		}
		{
			// Lists only top-level questions of the context (set_id is null), ordered by
			// DISPLAY_ORDER. Its columns drive every row printed in dialogSection.
			final Sql lSql18_017 = newSql();

			lSql18_017.setId("questions");
			lSql18_017.start();
			lSql18_017.append("SELECT\n");
			lSql18_017.append("cq.QUESTION_ID \"QUESTION_ID\",\n");
			lSql18_017.append("CASE\n");
			lSql18_017.append("WHEN cq.SET_ID IS NOT NULL THEN ' - ' || Q.QUESTION_TEXT\n");
			lSql18_017.append("else Q.QUESTION_TEXT\n");
			lSql18_017.append("END \"QUESTION_TEXT\",\n");
			lSql18_017.append("q.QUESTIONTYPE_ID,\n");
			lSql18_017.append("CASE WHEN cq.SET_ID IS NOT NULL THEN 'true' ELSE 'false' END LCK_REMOVE,\n");
			lSql18_017.append("Q.QUESTION_NAME \"QUESTION_NAME\",\n");
			lSql18_017.append("D.DISPLAYTYPE_ID \"QUESTION_DISPLAY\",\n");
			lSql18_017.append("cq.DEFAULT_VALUE \"QUESTION_DEFAULT_VALUE\",\n");
			lSql18_017.append("cq.MANDATORY \"QUESTION_MANDATORY\",\n");
			lSql18_017.append("cq.DISPLAY_ORDER \"QUESTION_DISPLAY_ORDER\",\n");
			lSql18_017.append("cq.DASHBOARD_ORDER,\n");
			lSql18_017.append("cq.MULTIPLE,\n");
			// decode yields LCK_TYPE 'true' when the question type equals any of the six bound
			// QT_* ids, and 'false' otherwise. Each addParameters call precedes the "?" it fills,
			// so bind order follows text order. For example, a question of type QT_SET gets
			// 'true', which is later written into its tag and dashboard-order lock attributes.
			lSql18_017.append("decode(q.questiontype_id,\n");
			lSql18_017.addParameters(resolve("%QT_TEXT%", ESCAPING.NONE), Sql.InOutType.IN);
			lSql18_017.append("?, 'true',\n");
			lSql18_017.addParameters(resolve("%QT_ASSESSMENT%", ESCAPING.NONE), Sql.InOutType.IN);
			lSql18_017.append("?, 'true',\n");
			lSql18_017.addParameters(resolve("%QT_SET%", ESCAPING.NONE), Sql.InOutType.IN);
			lSql18_017.append("?, 'true',\n");
			lSql18_017.addParameters(resolve("%QT_COMMENT%", ESCAPING.NONE), Sql.InOutType.IN);
			lSql18_017.append("?, 'true',\n");
			lSql18_017.addParameters(resolve("%QT_DYNAMICLABEL%", ESCAPING.NONE), Sql.InOutType.IN);
			lSql18_017.append("?, 'true',\n");
			lSql18_017.addParameters(resolve("%QT_DOCUMENT%", ESCAPING.NONE), Sql.InOutType.IN);
			lSql18_017.append("?, 'true',\n");
			lSql18_017.append("'false') LCK_TYPE,\n");
			// The scalar subquery returns null when the context question has no tag_id.
			lSql18_017.append("(select t.tag from xam_tag t where t.tag_id = cq.tag_id) \tTAG\n");
			lSql18_017.append("FROM XAM_CONTEXT_QUESTION cq, XAM_QUESTION Q, XAM_DISPLAYTYPE D\n");
			lSql18_017.append("WHERE cq.QUESTION_ID = Q.QUESTION_ID\n");
			lSql18_017.append("AND D.DISPLAYTYPE_ID = cq.DISPLAYTYPE_ID\n");
			lSql18_017.addParameters(resolve("%P_CONTEXT_ID%", ESCAPING.NONE), Sql.InOutType.IN);
			lSql18_017.append("AND cq.CONTEXT_ID = ?\n");
			lSql18_017.append("and cq.set_id is null\n");
			lSql18_017.append("ORDER BY cq.DISPLAY_ORDER, cq.SET_ORDER NULLS FIRST\n");
			lSql18_017.finish();
		}
		// Runs only when a comment type id was found. The "1=0" seed keeps the OR list valid when
		// it is empty. With no questions the clause is "AND (1=0)", which matches nothing; with
		// questions 7 and 9 it becomes "AND (1=0 or question_id = ? or question_id = ?)", bound to
		// 7 and 9.
		if (!resolve("%QT_COMMENT%").equals("")){
			final Sql lSql19_018 = newSql();

			lSql19_018.setId("stmt_14");
			lSql19_018.start();
			lSql19_018.append("SELECT q.QUESTION_ID COMMENT_ID FROM XAM_QUESTION q WHERE\n");
			lSql19_018.addParameters(resolve("%QT_COMMENT%", ESCAPING.NONE), Sql.InOutType.IN);
			lSql19_018.append("q.QUESTIONTYPE_ID = ?\n");
			lSql19_018.append("AND (1=0\n");
			final Loop lSqlLoop123_018 = newLoop();
			lSqlLoop123_018.setOver("questions");
			lSqlLoop123_018.start();
			while(lSqlLoop123_018.isTrue()) {
			lSql19_018.addParameters(resolve("%QUESTION_ID%", ESCAPING.NONE), Sql.InOutType.IN);
			lSql19_018.append("or question_id = ?\n");
			}
			lSql19_018.append(")\n");
			lSql19_018.finish();
			// For each comment question found, loads a text file whose id and filename are
			// "comment_" plus the question id. dialogSection loops over that same id to print its
			// CONTENT.
			final Loop lLoop21_019 = newLoop(); 

			lLoop21_019.setOver("stmt_14");
			lLoop21_019.start();
			while (lLoop21_019.isTrue()){ 

				final Textfile lTextfile20_019 = newTextfile(); 

				lTextfile20_019.setId("comment_"+resolve("%COMMENT_ID%", ESCAPING.NONE)+"");
				lTextfile20_019.setFilename("comment_"+resolve("%COMMENT_ID%", ESCAPING.NONE)+"");
				lTextfile20_019.start();
				lTextfile20_019.finish();
			}
			lLoop21_019.finish();
		}
		// Builds one display-type list per question under the id "<QUESTION_ID>_displaytypes", for
		// example "42_displaytypes". The row's popup in dialogSection loops over that exact id, so
		// both id expressions must stay in step.
		final Loop lLoop23_018 = newLoop(); 

		lLoop23_018.setOver("questions");
		lLoop23_018.start();
		while (lLoop23_018.isTrue()){ 

			final Sql lSql22_021 = newSql();

			lSql22_021.setId(""+resolve("%QUESTION_ID%", ESCAPING.NONE)+"_displaytypes");
			lSql22_021.start();
			lSql22_021.append("SELECT\n");
			lSql22_021.append("DISPLAYTYPE_ID,\n");
			lSql22_021.append("DISPLAYTYPE_NAME\n");
			lSql22_021.addParameters(resolve("%QUESTIONTYPE_ID%", ESCAPING.NONE), Sql.InOutType.IN);
			lSql22_021.append("FROM XAM_DISPLAYTYPE WHERE QUESTIONTYPE_ID = ?\n");
			lSql22_021.finish();
		}
		lLoop23_018.finish();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void dialogSection() {
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
		    String lRole = getRole();
		    log4j.info("Current role: "+getRole());
		    log4j.info("Required roles: "+iAuthRoles);
		    if (lRole == null || lRole.equals("")) {
		        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
		    } else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
		        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		    }
		}
		iLanguageIdx = getLanguageIdx(cLanguages);
		// The title is caption row 0 in the chosen language, followed by the form name.
		print("<diag revision=\"$Revision: 1.7 $\" name=\""+cTranslations[0][iLanguageIdx] + " ");
		print(resolve("%FORM_NAME_S%"));
		print("\" klantlogo=\"");
		print(resolve("%COMM_LOGO%"));
		print("\" id=\"");
		print(resolve("%cddid%"));
		print("\" css=\"");
		// Nested resolve: if %cmode% resolves to m, the css attribute takes the value of %m_CSS%.
		print(resolve("%" + resolve("%cmode%") + "_CSS%"));
		print("\" user=\"");
		print(resolve("%cusername%"));
		print("\" base=\"");
		print(resolve("%DD_PUB_BASE_URL%"));
		print("/\" sub_base=\"");
		print(resolve("%DD_SUB_NAME%"));
		print("\">");
		// POST is empty on first display but "true" after the submit redirect. So the question
		// search is loaded into kpwindowc2 only on first display.
		if (resolve("%POST%").equals("")){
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
		// The id "save" is the target that submitSection compares against getTarget() to apply
		// edits and deletions.
		print("<attr fieldtype=\"submit_button\" id=\"save\" button_label=\"" + cTranslations[1][iLanguageIdx] + "\" fspan=\"1\">");
		print("</attr>");
		print("<attr fieldtype=\"hard_url_button\" id=\"cancel\" button_label=\"" + cTranslations[2][iLanguageIdx] + "\" fspan=\"1\" onclick=\"KPWindowClearElement(&apos;kpwindowc2&apos;);\">");
		print("<content>");
		print(resolve("%DD_URL%"));
		print("=XAMFormOverview");
		print("</content>");
		print("</attr>");
		// Echoes the context id back so submitSection can bind %P_CONTEXT_ID% in its writes.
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
		// submitSection reads %QUESTIONS% and %QUESTIONS_order%, names that share this field's id.
		// It accepts drops from the SEARCH list and from itself.
		print("<attr width=\"100%\" ondroppedon=\"handleOnDroppedOn2\" id=\"QUESTIONS\" fieldtype=\"dragabletext\" dragdrop=\"true\" allowdropfrom=\"SEARCH,QUESTIONS\" class=\"droparea\" containertext=\"No items. Drop search results here.\" fspan=\"5\">");
		
		final Loop lLoop103_101 = newLoop();
		lLoop103_101.setOver("questions");
		lLoop103_101.start();
		while (lLoop103_101.isTrue()){ 

			// Field ids in each row are prefixed with the question id, for example 42_DISPLAYTYPE.
			// submitSection reads them back through nested placeholders such as
			// %%QUESTION_ID%_DISPLAYTYPE%.
			print("<dragitem itemid=\"questions_");
			print(resolve("%QUESTION_ID%"));
			print("\" ondrop=\"handleDropEvent1\">");
			print("<attrset>");
			// Each row posts its QUESTION_ID. submitSection loops over these values to update rows
			// and deletes context questions whose ids are absent.
			print("<attr fieldtype=\"hidden\" id=\"QUESTION_ID\">");
			print("<content>");
			print(resolve("%QUESTION_ID%"));
			print("</content>");
			print("</attr>");
			print("<attr width=\"20%\" fieldtype=\"labelfield\" nowrap=\"false\">");
			print("<content>");
			print(resolve("%QUESTION_ID%"));
			print(" -");
			// Comment questions show the content of their comment_<id> text file loaded in
			// loadSection instead of QUESTION_TEXT.
			if (resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_COMMENT%"))){
				
				final Loop lLoop72_022 = newLoop(); 	

				lLoop72_022.setOver("comment_"+resolve("%QUESTION_ID%")+"");
				lLoop72_022.start();
				while (lLoop72_022.isTrue()){ 	
					print(resolve("%CONTENT%"));
				}
				lLoop72_022.finish();
			} else {
				print(resolve("%QUESTION_TEXT%"));
			}
			print("</content>");
			print("</attr>");
			print("<attr width=\"20%\" fieldtype=\"popup\" id=\"");
			print(resolve("%QUESTION_ID%"));
			print("_DISPLAYTYPE\">");
			// The blank first option lets the popup show no selection when QUESTION_DISPLAY
			// matches none of the listed display types.
			print("<item value=\"\" label=\"-select-\">");
			print("</item>");
			 	
			final Loop lLoop77_024 = newLoop(); 	

			lLoop77_024.setOver(""+resolve("%QUESTION_ID%")+"_displaytypes");
			lLoop77_024.start();
			while (lLoop77_024.isTrue()){ 	
				print("<item value=\"");
				print(resolve("%DISPLAYTYPE_ID%"));
				print("\" label=\"");
				print(resolve("%DISPLAYTYPE_NAME%"));
				print("\">");
				print("</item>");
			}
			lLoop77_024.finish();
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
			// The checkbox posts 1 when ticked. The save update stores nvl(?,0), so a null value
			// becomes 0.
			print("<attr width=\"10%\" fieldtype=\"checkbox\" id=\"");
			print(resolve("%QUESTION_ID%"));
			print("_MANDATORY\">");
			print("<item value=\"1\" label=\" \">");
			print("</item>");
			print("<content>");
			print(resolve("%QUESTION_MANDATORY%"));
			print("</content>");
			print("</attr>");
			// The lock attribute is two values concatenated with no separator. For example, "true"
			// and "false" give "truefalse", and an empty LCK_DASHBOARDORDER with "true" gives
			// "true". Positions 1 to 5 mirror the AddNode rule that gives a dashboard order only
			// to the first five display positions.
			print("<attr width=\"10%\" fieldtype=\"popup\" id=\"");
			print(resolve("%QUESTION_ID%"));
			print("_DASHBOARDORDER\" lock=\"");
			print(resolve("%LCK_DASHBOARDORDER%"));
			print(resolve("%LCK_TYPE%"));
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
			// The tag field is locked by LCK_TYPE alone, so the same question types that lock the
			// dashboard order also lock the tag.
			print("<attr width=\"10%\" fieldtype=\"text\" size=\"8\" id=\"");
			print(resolve("%QUESTION_ID%"));
			print("_TAG\" lock=\"");
			print(resolve("%LCK_TYPE%"));
			print("\" maxlength=\"20\">");
			print("<content>");
			print(resolve("%TAG%"));
			print("</content>");
			print("</attr>");
			// Deletion here only removes the row in the page. The database row is deleted on save
			// because its QUESTION_ID is no longer posted.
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
		lLoop103_101.finish();
		print("</attr>");
		print("</attrset>");

		
		print("</diag>");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void submitSection() {
		// Same comma-wrapped role check as in loadSection, repeated so a submit cannot skip it.
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
		    String lRole = getRole();
		    log4j.info("Current role: "+getRole());
		    log4j.info("Required roles: "+iAuthRoles);
		    if (lRole == null || lRole.equals("")) {
		        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
		    } else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
		        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		    }
		}
		iLanguageIdx = getLanguageIdx(cLanguages);
		// When the target is AddNode, the dropped question gets the first display type of its
		// question type; a type with no display types makes SELECT INTO raise NO_DATA_FOUND. The
		// question is then attached to the context, and the whole list is renumbered from
		// QUESTIONS_order. For example, "12,7,30" sets display orders 1, 2 and 3 and the same
		// dashboard orders. A sixth position gets display order 6 and a null dashboard order.
		if (",AddNode,".contains("," + getTarget() + ",")) {
			final Sql lSql104_029 = newSql();

			lSql104_029.start();
			lSql104_029.append("DECLARE\n");
			lSql104_029.append("displaytypeid number;\n");
			lSql104_029.append("displayorder number;\n");
			lSql104_029.append("BEGIN\n");
			lSql104_029.append("SELECT\n");
			lSql104_029.append("D.DISPLAYTYPE_ID into displaytypeid\n");
			lSql104_029.append("FROM XAM_DISPLAYTYPE D, XAM_QUESTION Q\n");
			lSql104_029.append("WHERE Q.QUESTIONTYPE_ID = D.QUESTIONTYPE_ID\n");
			lSql104_029.addParameters(resolve("%QUESTIONS%", ESCAPING.NONE), Sql.InOutType.IN);
			lSql104_029.append("AND Q.QUESTION_ID = ?\n");
			lSql104_029.append("AND ROWNUM = 1;\n");
			lSql104_029.append("xam_contexts.context_question_attach(\n");
			lSql104_029.addParameters(resolve("%P_CONTEXT_ID%", ESCAPING.NONE), Sql.InOutType.IN);
			lSql104_029.append("?,\n");
			lSql104_029.addParameters(resolve("%QUESTIONS%", ESCAPING.NONE), Sql.InOutType.IN);
			lSql104_029.append("?,\n");
			lSql104_029.append("displaytypeid,\n");
			lSql104_029.append("null,\n");
			lSql104_029.append("null,\n");
			lSql104_029.append("0,\n");
			lSql104_029.append("null,\n");
			lSql104_029.append("null\n");
			lSql104_029.append(");\n");
			lSql104_029.addParameters(resolve("%QUESTIONS_order%", ESCAPING.NONE), Sql.InOutType.IN);
			lSql104_029.append("FOR rec IN (SELECT ROWNUM rnum, to_number(TRIM (COLUMN_VALUE)) val FROM TABLE (SPLIT (?, ','))) LOOP\n");
			lSql104_029.append("UPDATE xam_context_question\n");
			lSql104_029.append("SET display_order = rec.rnum,\n");
			lSql104_029.append("dashboard_order = case when rec.rnum <=5 then rec.rnum end\n");
			lSql104_029.append("WHERE question_id = rec.val\n");
			lSql104_029.addParameters(resolve("%P_CONTEXT_ID%", ESCAPING.NONE), Sql.InOutType.IN);
			lSql104_029.append("AND context_id = ?;\n");
			lSql104_029.append("END LOOP;\n");
			lSql104_029.append("END;\n");
			lSql104_029.finish();
		}
		// Needs both an order list and posted question ids, and repeats the update once per posted
		// QUESTION_ID when the target is save.
		if (!resolve("%QUESTIONS_order%").equals("") && !resolve("%QUESTION_ID%").equals("")){
			
			final Loop lLoop106_030 = newLoop();
			lLoop106_030.setOver("QUESTION_ID");
			lLoop106_030.start();
			while (lLoop106_030.isTrue()){ 

				if (",save,".contains("," + getTarget() + ",")) {
					final Sql lSql105_031 = newSql();

					lSql105_031.start();
					lSql105_031.append("DECLARE\n");
					lSql105_031.append("displayorder number;\n");
					lSql105_031.append("res number;\n");
					lSql105_031.append("BEGIN\n");
					// The display order is the question's position in QUESTIONS_order. SELECT INTO
					// raises NO_DATA_FOUND if the id is missing from the list and TOO_MANY_ROWS if
					// it appears twice.
					lSql105_031.append("SELECT RNUM into displayorder FROM\n");
					lSql105_031.addParameters(resolve("%QUESTIONS_order%", ESCAPING.NONE), Sql.InOutType.IN);
					lSql105_031.append("(SELECT ROWNUM RNUM, TRIM(COLUMN_VALUE) VAL FROM TABLE(SPLIT(?, ',')))\n");
					lSql105_031.addParameters(resolve("%QUESTION_ID%", ESCAPING.NONE), Sql.InOutType.IN);
					lSql105_031.append("WHERE VAL = ?;\n");
					lSql105_031.append("UPDATE XAM_CONTEXT_QUESTION SET\n");
					lSql105_031.append("DISPLAY_ORDER = displayorder,\n");
					// Nested placeholders first resolve the inner %QUESTION_ID%, say 42, then read
					// %42_DASHBOARDORDER%, the field printed for that row.
					lSql105_031.addParameters(resolve("%%QUESTION_ID%_DASHBOARDORDER%", ESCAPING.NONE), Sql.InOutType.IN);
					lSql105_031.append("dashboard_order = ?,\n");
					lSql105_031.addParameters(resolve("%%QUESTION_ID%_DISPLAYTYPE%", ESCAPING.NONE), Sql.InOutType.IN);
					lSql105_031.append("DISPLAYTYPE_ID = ?,\n");
					lSql105_031.addParameters(resolve("%%QUESTION_ID%_DEFAULT_VALUE%", ESCAPING.NONE), Sql.InOutType.IN);
					lSql105_031.append("DEFAULT_VALUE = ?,\n");
					lSql105_031.addParameters(resolve("%%QUESTION_ID%_MANDATORY%", ESCAPING.NONE), Sql.InOutType.IN);
					lSql105_031.append("MANDATORY = nvl(?,0)\n");
					lSql105_031.addParameters(resolve("%P_CONTEXT_ID%", ESCAPING.NONE), Sql.InOutType.IN);
					lSql105_031.append("WHERE CONTEXT_ID= ?\n");
					lSql105_031.addParameters(resolve("%QUESTION_ID%", ESCAPING.NONE), Sql.InOutType.IN);
					lSql105_031.append("AND QUESTION_ID=?;\n");
					// An empty tag clears tag_id. Otherwise the tag is set through
					// xam_contexts.context_question_set_tag, whose three "?" are bound by the
					// three addParameters calls before it, in context, question, tag order.
					lSql105_031.addParameters(resolve("%%QUESTION_ID%_TAG%", ESCAPING.NONE), Sql.InOutType.IN);
					lSql105_031.append("if ? is null then\n");
					lSql105_031.append("UPDATE XAM_CONTEXT_QUESTION SET  tag_id = null\n");
					lSql105_031.addParameters(resolve("%P_CONTEXT_ID%", ESCAPING.NONE), Sql.InOutType.IN);
					lSql105_031.append("WHERE CONTEXT_ID= ?\n");
					lSql105_031.addParameters(resolve("%QUESTION_ID%", ESCAPING.NONE), Sql.InOutType.IN);
					lSql105_031.append("AND QUESTION_ID=?;\n");
					lSql105_031.append("else\n");
					lSql105_031.addParameters(resolve("%P_CONTEXT_ID%", ESCAPING.NONE), Sql.InOutType.IN);
					lSql105_031.addParameters(resolve("%QUESTION_ID%", ESCAPING.NONE), Sql.InOutType.IN);
					lSql105_031.addParameters(resolve("%%QUESTION_ID%_TAG%", ESCAPING.NONE), Sql.InOutType.IN);
					lSql105_031.append("xam_contexts.context_question_set_tag (?, ?, ?, res);\n");
					lSql105_031.append("end if;\n");
					lSql105_031.append("END;\n");
					lSql105_031.finish();
				}
			}
			lLoop106_030.finish();
		}
		// On save, deletes this context's rows not covered by the posted ids. That means top-level
		// rows whose QUESTION_ID is not posted, and rows whose SET_ID is not posted. The seed 0
		// keeps each IN list non-empty; with posted 7 and 9 each list reads (0,7,9). Rows with a
		// null SET_ID fail "SET_ID NOT IN" under SQL null rules, so only the first branch can
		// delete them. When no QUESTION_ID is posted, nothing is deleted.
		if (!resolve("%QUESTION_ID%").equals("")){
			if (",save,".contains("," + getTarget() + ",")) {
				final Sql lSql107_032 = newSql();

				lSql107_032.start();
				lSql107_032.append("DELETE FROM XAM_CONTEXT_QUESTION\n");
				lSql107_032.addParameters(resolve("%P_CONTEXT_ID%", ESCAPING.NONE), Sql.InOutType.IN);
				lSql107_032.append("WHERE CONTEXT_ID = ?\n");
				lSql107_032.append("AND (\n");
				lSql107_032.append("( QUESTION_ID NOT IN (0\n");
				final Loop lSqlLoop128_032 = newLoop();
				lSqlLoop128_032.setOver("QUESTION_ID");
				lSqlLoop128_032.start();
				while(lSqlLoop128_032.isTrue()) {
				lSql107_032.addParameters(resolve("%QUESTION_ID%", ESCAPING.NONE), Sql.InOutType.IN);
				lSql107_032.append(",?\n");
				}
				lSql107_032.append(") and set_id is null)\n");
				lSql107_032.append("OR\n");
				lSql107_032.append("SET_ID NOT IN (0\n");
				final Loop lSqlLoop128_032_1 = newLoop();
				lSqlLoop128_032_1.setOver("QUESTION_ID");
				lSqlLoop128_032_1.start();
				while(lSqlLoop128_032_1.isTrue()) {
				lSql107_032.addParameters(resolve("%QUESTION_ID%", ESCAPING.NONE), Sql.InOutType.IN);
				lSql107_032.append(",?\n");
				}
				lSql107_032.append(")\n");
				lSql107_032.append(")\n");
				lSql107_032.finish();
			}
		}
		// Returns to this dialogue for the same form. POST=true suppresses the search forward, and
		// P_FORM_ID is URL-escaped because it is placed in a query string.
		final Redirect lRedirect108_032 = newRedirect(); 

		lRedirect108_032.start();
		lRedirect108_032.append("cddid=XAMFormQuestion&P_FORM_ID="+resolve("%P_FORM_ID%", ESCAPING.URL)+"&POST=true");
		lRedirect108_032.finish();
	}
	
	/**
	 * Set at the start of each section. It indexes the columns of cTranslations, whose column 0
	 * holds a key and whose columns 1 and 2 line up with the "nl" and "en" entries of cLanguages.
	 */
	private int iLanguageIdx;
	/**
	 * Holds the "role" annotation read by each section before its authorization check; null means
	 * no check.
	 */
	private String iAuthRoles;

	// Languages.
	private static final String[] cLanguages = new String[] {null, "nl", "en"};

	// Language translations.
	private static final String[][] cTranslations = new String[][] {
		{"XAMFormQuestion.cap", "Vragenlijst vragen", "Form questions"},
		{"Save.cmd", "Opslaan", "Save"},
		{"Cancel.cmd", "Annuleer", "Cancel"},
	};
	
	private static Logger log4j = Log4jUtil.createLogger();

}
