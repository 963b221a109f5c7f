/*
 * Runs a role-guarded search over model objects and renders one page of the results as a diag XML
 * table with a pager. The request must reach loadSection before dialogSection, because loadSection
 * fills the named result sets that dialogSection loops over: listobject, one <ATTR_ID>_content
 * text set per attribute, and listpagenumber, plus the pager variables. loadSection runs the
 * object search for the current user, question and answer. It sorts and slices the rows to one
 * page, then works out the page window in a PL/SQL block. dialogSection prints rows and pager from
 * those values, and submitSection only repeats the role check.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.evlavel.cheyenne.engine.components.Textfile;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class DMOObjectSearch extends Dialog {

	/**
	 * Row index into cTranslations' columns, recomputed from cLanguages at the start of each
	 * section before any translation is printed.
	 */
	private int iLanguageIdx;

	/**
	 * Comma-separated role list from the "role" annotation; null means the dialog is open to any
	 * role.
	 */
	private String iAuthRoles;

	private static Logger log4j = Log4jUtil.createLogger();

	@Override
	protected void initialize() {
		setLegacyMode(false);
	}

	/**
	 * Each role check wraps both the required list and the current role in commas, so only whole
	 * entries match: roles "editor,admin" give ",editor,admin,", which contains ",admin," but not
	 * ",min,".
	 */
	@Override
	protected void loadSection() {

		// The same role check opens every section, so no section can be reached on its own without
		// it.
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if ((lRole == null) || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			} else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		// The position returned here selects the matching column of each cTranslations row.
		iLanguageIdx = getLanguageIdx(cLanguages);

		// Copies both feedback values into dialog variables unescaped, so later resolves read them
		// as plain variables.
		Assign lAssign1 = newAssign();
		lAssign1.start();
		lAssign1.assign("FEEDBACK_OK", ""+resolve("%FEEDBACK_OK%", Dialog.ESCAPING.NONE)+"");
		lAssign1.assign("FEEDBACK_ERROR", ""+resolve("%FEEDBACK_ERROR%", Dialog.ESCAPING.NONE)+"");
		lAssign1.finish();

		// Each of these twelve queries selects one QUESTIONTYPE_ID under its own column alias,
		// looked up by type name. All twelve share the id questiontypes_l.
		Sql lSql2 = newSql();
		lSql2.setId("questiontypes_l");
		lSql2.start();
		lSql2.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
		lSql2.finish();

		Sql lSql3 = newSql();
		lSql3.setId("questiontypes_l");
		lSql3.start();
		lSql3.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
		lSql3.finish();

		Sql lSql4 = newSql();
		lSql4.setId("questiontypes_l");
		lSql4.start();
		lSql4.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
		lSql4.finish();

		Sql lSql5 = newSql();
		lSql5.setId("questiontypes_l");
		lSql5.start();
		lSql5.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
		lSql5.finish();

		Sql lSql6 = newSql();
		lSql6.setId("questiontypes_l");
		lSql6.start();
		lSql6.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
		lSql6.finish();

		Sql lSql7 = newSql();
		lSql7.setId("questiontypes_l");
		lSql7.start();
		lSql7.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
		lSql7.finish();

		Sql lSql8 = newSql();
		lSql8.setId("questiontypes_l");
		lSql8.start();
		lSql8.append("SELECT QUESTIONTYPE_ID  \"QT_ASSESSMENT\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'assessment'\n");
		lSql8.finish();

		Sql lSql9 = newSql();
		lSql9.setId("questiontypes_l");
		lSql9.start();
		lSql9.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
		lSql9.finish();

		Sql lSql10 = newSql();
		lSql10.setId("questiontypes_l");
		lSql10.start();
		lSql10.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
		lSql10.finish();

		Sql lSql11 = newSql();
		lSql11.setId("questiontypes_l");
		lSql11.start();
		lSql11.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
		lSql11.finish();

		Sql lSql12 = newSql();
		lSql12.setId("questiontypes_l");
		lSql12.start();
		lSql12.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
		lSql12.finish();

		Sql lSql13 = newSql();
		lSql13.setId("questiontypes_l");
		lSql13.start();
		lSql13.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
		lSql13.finish();

		// On a session's first visit ctxSORT is empty, so it is seeded with the default sort
		// expression UPPER(ATTR1_VALUE).
		if(resolve("%ctxSORT%").equals("")){
			Assign lAssign15 = newAssign();
			lAssign15.setScope("session");
			lAssign15.start();
			lAssign15.assign("ctxSORT", "UPPER(ATTR1_VALUE)");
			lAssign15.finish();
		}

		// SORT comes from the request, with the session's ctxSORT as its default. The next assign
		// writes the result back to ctxSORT, so a chosen sort persists for later requests that
		// send none.
		Assign lAssign16 = newAssign();
		lAssign16.setDefault(""+resolve("%ctxSORT%", Dialog.ESCAPING.NONE)+"");
		lAssign16.start();
		lAssign16.assign("SORT", ""+resolve("%SORT%", Dialog.ESCAPING.NONE)+"");
		lAssign16.finish();

		Assign lAssign17 = newAssign();
		lAssign17.setScope("session");
		lAssign17.start();
		lAssign17.assign("ctxSORT", ""+resolve("%SORT%", Dialog.ESCAPING.NONE)+"");
		lAssign17.finish();

		// A request without PAGE_INDEX gets page 1.
		Assign lAssign18 = newAssign();
		lAssign18.setDefault("1");
		lAssign18.start();
		lAssign18.assign("PAGE_INDEX", ""+resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE)+"");
		lAssign18.finish();

		// Page size flows in a cycle: the request's P_ITEMS_PER_PAGE falls back to the session
		// ITEMS_PER_PAGE. The result is then stored back in the session, which falls back to 25
		// when both are empty.
		Assign lAssign19 = newAssign();
		lAssign19.setDefault(""+resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE)+"");
		lAssign19.start();
		lAssign19.assign("P_ITEMS_PER_PAGE", ""+resolve("%P_ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE)+"");
		lAssign19.finish();

		Assign lAssign20 = newAssign();
		lAssign20.setScope("session");
		lAssign20.setDefault("25");
		lAssign20.start();
		lAssign20.assign("ITEMS_PER_PAGE", ""+resolve("%P_ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE)+"");
		lAssign20.finish();

		// Uses the ROWNUM paging pattern. The innermost select is ordered first, the middle layer
		// numbers the ordered rows as rnum, and the outer layer keeps one page. ROWNUM is assigned
		// before ORDER BY within a single query block, which is why it is filtered only in an
		// outer layer.
		Sql lSql21 = newSql();
		lSql21.setId("listobject");
		lSql21.start();
		lSql21.append("SELECT t.* FROM (\n");
		lSql21.append("SELECT\n");
		lSql21.append("s.*,\n");
		lSql21.append("ROWNUM rnum FROM (\n");
		lSql21.append("SELECT\n");
		lSql21.append("e.entity_id\t\tMODEL_ID,\n");
		lSql21.append("e.entity_name\tMODEL_NAME,\n");
		lSql21.append("o.OBJECT_ID,\n");
		lSql21.append("o.OBJECT_NAME,\n");
		lSql21.append("o.OWNER,\n");
		// decode maps a stored 0 to 'true' and every other value to 'false'. dialogSection tests
		// these strings.
		lSql21.append("decode(o.perm_edit, 0, 'true', 'false')\tPERM_EDIT,\n");
		lSql21.append("decode(o.perm_delete, 0, 'true', 'false')\tPERM_DELETE,\n");
		lSql21.append("decode(o.perm_permission, 0, 'true', 'false')\tPERM_PERMISSION,\n");
		// Objects without an ATTR1_VALUE fall back to their OBJECT_NAME, so the default sort on
		// UPPER(ATTR1_VALUE) still has a value for them.
		lSql21.append("nvl(o.ATTR1_VALUE,o.OBJECT_NAME) ATTR1_VALUE,\n");
		lSql21.append("o.ATTR1_ID,\n");
		lSql21.append("o.ATTR2_ID,\n");
		lSql21.append("o.ATTR3_ID,\n");
		lSql21.append("o.ATTR4_ID,\n");
		lSql21.append("o.ATTR5_ID,\n");
		lSql21.append("attr2_value ATTR2_VALUE,\n");
		lSql21.append("attr3_value ATTR3_VALUE,\n");
		lSql21.append("attr4_value ATTR4_VALUE,\n");
		lSql21.append("attr5_value ATTR5_VALUE,\n");
		lSql21.append("o.CREATED_BY,\n");
		lSql21.append("o.CREATED_DATE,\n");
		lSql21.append("o.MODIFIED_DATE,\n");
		lSql21.append("o.ORG_ID,\n");
		lSql21.append("o.DEFAULT_DOCUMENT_ID,\n");
		// The analytic count gives every row the total number of matches before paging. The pager
		// block reads this total through COUNTALL.
		lSql21.append("COUNT (*) OVER () countall\n");
		// Each addParameters call comes just before the text holding its placeholder. Parameters
		// therefore bind in the order the ? marks appear: user id, question id, then answer id.
		lSql21.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		lSql21.addParameters(resolve("%P_QUESTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		lSql21.addParameters(resolve("%P_ANSWER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		lSql21.append("FROM table(dmo_objects.objectsearch(CAST(? AS NUMBER), CAST(? AS NUMBER), CAST(? AS NUMBER))) o, dmo_object m, dmo_entity e\n");
		lSql21.append("where o.object_id = m.entity_id\n");
		lSql21.append("and e.entity_id = m.model_id\n");
		// SORT and the paging values go into the SQL text through resolveColumnName rather than as
		// bound parameters, because ORDER BY takes an expression and not a bind value.
		lSql21.append("ORDER BY "+resolveColumnName("SORT")+"\n");
		lSql21.append(") s\n");
		lSql21.append(") t\n");
		// Keeps rows (PAGE_INDEX-1)*ITEMS_PER_PAGE+1 through PAGE_INDEX*ITEMS_PER_PAGE. For
		// example, page 3 with 25 per page keeps rnum 51 to 75.
		lSql21.append("WHERE t.RNUM >= (("+resolveColumnName("PAGE_INDEX")+" - 1)*"+resolveColumnName("ITEMS_PER_PAGE")+"+1) AND t.RNUM <= ("+resolveColumnName("PAGE_INDEX")+"*"+resolveColumnName("ITEMS_PER_PAGE")+")\n");
		lSql21.finish();

		// For each result row, registers up to five text sets. Each set's id is the attribute id
		// plus "_content" and its file name is the attribute id plus "_xam_intake_answer".
		// dialogSection loops over exactly these ids to append CONTENT after each attribute value.
		Loop lLoop27 = newLoop();
		lLoop27.setOver("listobject");
		lLoop27.start();
		while(lLoop27.isTrue()) {
			Textfile lTextfile22 = newTextfile();
			lTextfile22.setId(""+resolve("%ATTR1_ID%", Dialog.ESCAPING.NONE)+"_content");
			lTextfile22.setFilename(""+resolve("%ATTR1_ID%", Dialog.ESCAPING.NONE)+"_xam_intake_answer");
			lTextfile22.start();
			lTextfile22.finish();

			Textfile lTextfile23 = newTextfile();
			lTextfile23.setId(""+resolve("%ATTR2_ID%", Dialog.ESCAPING.NONE)+"_content");
			lTextfile23.setFilename(""+resolve("%ATTR2_ID%", Dialog.ESCAPING.NONE)+"_xam_intake_answer");
			lTextfile23.start();
			lTextfile23.finish();

			Textfile lTextfile24 = newTextfile();
			lTextfile24.setId(""+resolve("%ATTR3_ID%", Dialog.ESCAPING.NONE)+"_content");
			lTextfile24.setFilename(""+resolve("%ATTR3_ID%", Dialog.ESCAPING.NONE)+"_xam_intake_answer");
			lTextfile24.start();
			lTextfile24.finish();

			Textfile lTextfile25 = newTextfile();
			lTextfile25.setId(""+resolve("%ATTR4_ID%", Dialog.ESCAPING.NONE)+"_content");
			lTextfile25.setFilename(""+resolve("%ATTR4_ID%", Dialog.ESCAPING.NONE)+"_xam_intake_answer");
			lTextfile25.start();
			lTextfile25.finish();

			Textfile lTextfile26 = newTextfile();
			lTextfile26.setId(""+resolve("%ATTR5_ID%", Dialog.ESCAPING.NONE)+"_content");
			lTextfile26.setFilename(""+resolve("%ATTR5_ID%", Dialog.ESCAPING.NONE)+"_xam_intake_answer");
			lTextfile26.start();
			lTextfile26.finish();
		}
		lLoop27.finish();

		// Pager arithmetic. Every IN and OUT parameter is declared just before its ? in the text,
		// so the binding order follows the text, and moving a line shifts all later bindings.
		Sql lSql28 = newSql();
		lSql28.start();
		lSql28.append("DECLARE\n");
		lSql28.append("nextpage number;\n");
		lSql28.append("prevpage number;\n");
		lSql28.append("totalpages number;\n");
		lSql28.append("totalitems number;\n");
		lSql28.append("pagerstart number;\n");
		lSql28.append("pagerend number;\n");
		lSql28.append("currentlast number;\n");
		lSql28.append("currentfirst number;\n");
		lSql28.append("BEGIN\n");
		lSql28.addParameters(resolve("%COUNTALL%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		// LIST_ELEMENT is given the COUNTALL value, position 1 and a comma separator. nvl turns a
		// missing result into 0 items.
		lSql28.append("totalitems := nvl(TO_NUMBER(LIST_ELEMENT(?, 1, ',')),0);\n");
		lSql28.addParameters(resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		// GREATEST with 1 keeps at least one page. For example, 130 items at 25 per page give
		// CEIL(5.2) = 6 pages, while 0 items give 1 page.
		lSql28.append("totalpages := nvl(GREATEST(CEIL(totalitems/?),1),1);\n");
		lSql28.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		lSql28.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		// The previous page stops at 1 and the next page stops at totalpages. On page 4 of 6 they
		// are 3 and 5; on page 6 the next page stays 6.
		lSql28.append("if(? > 1) then prevpage := ?-1; else prevpage := 1; end if;\n");
		lSql28.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		lSql28.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		lSql28.append("if(? < totalpages) then nextpage := ?+1; else nextpage := totalpages; end if;\n");
		lSql28.addParameters("TOTAL_ITEMS", Sql.InOutType.OUT);
		lSql28.append("? := totalitems;\n");
		lSql28.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		lSql28.addParameters(resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		// Gives the 1-based number of the first row shown, for example (4-1)*25+1 = 76. It is set
		// to 0 when nothing matched, so the label reads 0-0.
		lSql28.append("currentfirst := (? - 1)*?+1;\n");
		lSql28.append("if totalitems = 0 then\n");
		lSql28.append("currentfirst := totalitems;\n");
		lSql28.append("end if;\n");
		lSql28.addParameters("CURRENTFIRST", Sql.InOutType.OUT);
		lSql28.append("? := currentfirst;\n");
		lSql28.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		lSql28.addParameters(resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		// Gives the last row shown, capped at the total. Page 6 of 130 items at 25 per page gives
		// 150, capped to 130.
		lSql28.append("currentlast := (?*?);\n");
		lSql28.append("if totalitems < currentlast  then\n");
		lSql28.append("currentlast := totalitems;\n");
		lSql28.append("end if;\n");
		lSql28.addParameters("CURRENTLAST", Sql.InOutType.OUT);
		lSql28.append("? := currentlast;\n");
		lSql28.addParameters("TOTAL_PAGES", Sql.InOutType.OUT);
		lSql28.append("? := totalpages;\n");
		lSql28.addParameters("PREV_PAGE", Sql.InOutType.OUT);
		lSql28.append("? := prevpage;\n");
		lSql28.addParameters("NEXT_PAGE", Sql.InOutType.OUT);
		lSql28.append("? := nextpage;\n");
		// Picks a window of at most five page numbers around the current page. With 6 pages: page
		// 1 or 2 shows 1 to 5, page 5 or 6 shows 2 to 6, and page 4 shows 2 to 6 through the
		// centred else branch (4-2 to 4+2).
		lSql28.append("if (totalpages <= 5) then\n");
		lSql28.append("pagerstart := 1;\n");
		lSql28.append("pagerend := totalpages;\n");
		lSql28.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		lSql28.append("elsif(? <= 2) then\n");
		lSql28.append("pagerstart := 1;\n");
		lSql28.append("pagerend := 5;\n");
		lSql28.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		lSql28.append("elsif (? >= (totalpages-1)) then\n");
		lSql28.append("pagerstart := totalpages-4;\n");
		lSql28.append("pagerend := totalpages;\n");
		lSql28.append("else\n");
		lSql28.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		lSql28.append("pagerstart := ?-2;\n");
		lSql28.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		lSql28.append("pagerend := ?+2;\n");
		lSql28.append("end if;\n");
		lSql28.addParameters("FIRST_PAGE", Sql.InOutType.OUT);
		lSql28.append("? := pagerstart;\n");
		lSql28.addParameters("LAST_PAGE", Sql.InOutType.OUT);
		lSql28.append("? := pagerend;\n");
		lSql28.append("END;\n");
		lSql28.finish();

		// Expands FIRST_PAGE through LAST_PAGE into one PAGER row per page number for the pager
		// loop. It therefore depends on the OUT values of the block above.
		Sql lSql29 = newSql();
		lSql29.setId("listpagenumber");
		lSql29.start();
		lSql29.append("SELECT\n");
		lSql29.append("COLUMN_VALUE\tPAGER\n");
		lSql29.addParameters(resolve("%FIRST_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		lSql29.addParameters(resolve("%LAST_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		lSql29.append("FROM TABLE(LIST_NUMBER(?, ?))\n");
		lSql29.finish();
	}

	@Override
	protected void dialogSection() {

		iAuthRoles = getAnnotation("role");
		if  (iAuthRoles != null)
		{
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if ((lRole == null) || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			} else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		iLanguageIdx = getLanguageIdx(cLanguages);

		// The css attribute is resolved in two steps: the value of cmode names the variable to
		// read. A cmode of X reads X_CSS.
		print("<diag revision=\"$Revision: 1.1 $\" name=\"Search results\" klantlogo=\"");
		print(resolve("%COMM_LOGO%"));
		print("\" id=\"");
		print(resolve("%cddid%"));
		print("\" debug=\"");
		print(resolve("%DD_DIAG_DEBUG%"));
		print("\" css=\"");
		print(resolve("%"+resolve("%cmode%")+"_CSS%"));
		print("\" user=\"");
		print(resolve("%cusername%"));
		print("\" base=\"");
		print(resolve("%DD_PUB_BASE_URL%"));
		print("/\" sub_base=\"");
		print(resolve("%DD_SUB_NAME%"));
		print("\">");
		print("<attrset>");
		// sortcall and pagecall both carry P_QUESTION_ID and P_ANSWER_ID, so re-sorting or paging
		// re-runs the same search.
		print("<attr fieldtype=\"table_list\" id=\"F_OBJ_ID\" width=\"100%\" sortcall=\"");
		print(resolve("%DD_URL%"));
		print("=");
		print(resolve("%cddid%"));
		print("&amp;P_QUESTION_ID=");
		print(resolve("%P_QUESTION_ID%"));
		print("&amp;P_ANSWER_ID=");
		print(resolve("%P_ANSWER_ID%"));
		print("\" sort=\"");
		print(resolve("%SORT%"));
		print("\">");

		// Prints one item per row of the current page. The first label is the model name; the
		// second links to the object details and appends that attribute's text-set content.
		Loop lLoop59 = newLoop();
		lLoop59.setOver("listobject");
		lLoop59.start();
		while(lLoop59.isTrue())
		{
			print("<item value=\"");
			print(resolve("%OBJECT_ID%"));
			print("\">");

			print("<label>");
			print(resolve("%MODEL_NAME%"));
			print("</label>");


			print("<label detailscall=\"");
			print(resolve("%DD_URL%"));
			print("=DMOObjectDetails&amp;P_MOD_ID=");
			print(resolve("%MODEL_ID%"));
			print("&amp;P_OBJ_ID=");
			print(resolve("%OBJECT_ID%"));
			print("\">");
			print(resolve("%ATTR1_VALUE%"));
			// The set id is built the same way as in loadSection; a different suffix here would
			// find no set and print no content.
			Loop lLoop39 = newLoop();
			lLoop39.setOver(""+resolve("%ATTR1_ID%")+"_content");
			lLoop39.start();
			while(lLoop39.isTrue())
			{
				print(resolve("%CONTENT%"));
			}
			lLoop39.finish();

			print("</label>");


			print("<label>");
			print(resolve("%ATTR2_VALUE%"));
			Loop lLoop43 = newLoop();
			lLoop43.setOver(""+resolve("%ATTR2_ID%")+"_content");
			lLoop43.start();
			while(lLoop43.isTrue())
			{
				print(resolve("%CONTENT%"));
			}
			lLoop43.finish();

			print("</label>");


			print("<label>");
			print(resolve("%ATTR3_VALUE%"));
			Loop lLoop47 = newLoop();
			lLoop47.setOver(""+resolve("%ATTR3_ID%")+"_content");
			lLoop47.start();
			while(lLoop47.isTrue())
			{
				print(resolve("%CONTENT%"));
			}
			lLoop47.finish();

			print("</label>");


			print("<label>");
			print(resolve("%ATTR4_VALUE%"));
			Loop lLoop51 = newLoop();
			lLoop51.setOver(""+resolve("%ATTR4_ID%")+"_content");
			lLoop51.start();
			while(lLoop51.isTrue())
			{
				print(resolve("%CONTENT%"));
			}
			lLoop51.finish();

			print("</label>");


			print("<label>");
			print(resolve("%ATTR5_VALUE%"));
			Loop lLoop55 = newLoop();
			lLoop55.setOver(""+resolve("%ATTR5_ID%")+"_content");
			lLoop55.start();
			while(lLoop55.isTrue())
			{
				print(resolve("%CONTENT%"));
			}
			lLoop55.finish();

			print("</label>");

			// The edit, delete and permission icons are each printed only when the flag is not
			// "true". Through the query's decode, that is when the stored perm value is not 0.
			if (!resolve("%PERM_EDIT%").equals("true")) {

				print("<label image=\"images/icons/edit.png\" target=\"kpwindowoverlay\" detailscall=\"");
				print(resolve("%DD_URL%"));
				print("=DMOObjectAddEdit&amp;P_MOD_ID=");
				print(resolve("%MODEL_ID%"));
				print("&amp;P_OBJ_ID=");
				print(resolve("%OBJECT_ID%"));
				print("\">");
				print("</label>");
			}
			if (!resolve("%PERM_DELETE%").equals("true")) {

				print("<label image=\"images/icons/delete.png\" target=\"kpwindowoverlay\" detailscall=\"");
				print(resolve("%DD_URL%"));
				print("=DMOObjectDelete&amp;P_MOD_ID=");
				print(resolve("%MODEL_ID%"));
				print("&amp;P_OBJ_ID=");
				print(resolve("%OBJECT_ID%"));
				print("\">");
				print("</label>");
			}
			if (!resolve("%PERM_PERMISSION%").equals("true")) {

				// The permission link passes the object as P_OBJECT_ID, with the display value as
				// P_OBJECT_NAME, rather than as P_OBJ_ID.
				print("<label image=\"images/icons/lock.png\" detailscall=\"");
				print(resolve("%DD_URL%"));
				print("=DMOObjectAuthorization&amp;P_MOD_ID=");
				print(resolve("%MODEL_ID%"));
				print("&amp;P_OBJECT_ID=");
				print(resolve("%OBJECT_ID%"));
				print("&amp;P_OBJECT_NAME=");
				print(resolve("%ATTR1_VALUE%"));
				print("\">");
				print("</label>");
			}

			print("</item>");
		}
		lLoop59.finish();

		// The pager names PAGE_INDEX and P_ITEMS_PER_PAGE as its request fields, the same names
		// loadSection reads. The label reads, for example, "76-100 of 130 total" in English.
		print("<pager index=\"PAGE_INDEX\" position=\"bottom\" pagecall=\"");
		print(resolve("%DD_URL%"));
		print("=");
		print(resolve("%cddid%"));
		print("&amp;P_QUESTION_ID=");
		print(resolve("%P_QUESTION_ID%"));
		print("&amp;P_ANSWER_ID=");
		print(resolve("%P_ANSWER_ID%"));
		print("\" pageindex=\"PAGE_INDEX\" current=\"");
		print(resolve("%PAGE_INDEX%"));
		print("\" pagesize=\"P_ITEMS_PER_PAGE\" pagerlabel=\"");
		print(resolve("%CURRENTFIRST%"));
		print("-");
		print(resolve("%CURRENTLAST%"));
		print(" "+cTranslations[0][iLanguageIdx]+" ");
		print(resolve("%TOTAL_ITEMS%"));
		print(" "+cTranslations[1][iLanguageIdx]+"\">");

		// The first and last buttons point to page 1 and to TOTAL_PAGES, around the previous,
		// numbered and next buttons.
		print("<page page_index=\"1\" label=\""+cTranslations[2][iLanguageIdx]+"\">");
		print("</page>");

		print("<page page_index=\"");
		print(resolve("%PREV_PAGE%"));
		print("\" label=\""+cTranslations[3][iLanguageIdx]+"\">");
		print("</page>");

		Loop lLoop64 = newLoop();
		lLoop64.setOver("listpagenumber");
		lLoop64.start();
		while(lLoop64.isTrue())
		{
			print("<page page_index=\"");
			print(resolve("%PAGER%"));
			print("\" label=\"");
			print(resolve("%PAGER%"));
			print("\">");
			print("</page>");
		}
		lLoop64.finish();

		print("<page page_index=\"");
		print(resolve("%NEXT_PAGE%"));
		print("\" label=\""+cTranslations[4][iLanguageIdx]+"\">");
		print("</page>");

		print("<page page_index=\"");
		print(resolve("%TOTAL_PAGES%"));
		print("\" label=\""+cTranslations[5][iLanguageIdx]+"\">");
		print("</page>");

		// These page sizes are offered as choices; a size set on the request is kept in the
		// session by loadSection.
		print("<pagesize prefix=\""+cTranslations[6][iLanguageIdx]+"\">");
		print("<item value=\"10\">");
		print("10");
		print("</item>");
		print("<item value=\"25\">");
		print("25");
		print("</item>");
		print("<item value=\"50\">");
		print("50");
		print("</item>");
		print("<item value=\"100\">");
		print("100");
		print("</item>");
		print("</pagesize>");
		print("</pager>");
		print("</attr>");
		print("</attrset>");
		print("</diag>");
	}

	/**
	 * Posts do nothing beyond the role check and language lookup.
	 */
	@Override
	protected void submitSection() {

		iAuthRoles = getAnnotation("role");
		if  (iAuthRoles != null)
		{
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if ((lRole == null) || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			} else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		iLanguageIdx = getLanguageIdx(cLanguages);

	}

	/**
	 * Slot 0 is null so the language positions line up with cTranslations, where column 0 holds
	 * the key, column 1 Dutch and column 2 English.
	 */
	private static final String[] cLanguages = {null, "nl", "en"};

	/**
	 * Rows are read by fixed index in dialogSection, so their order must not change. The arrow
	 * labels are already XML-escaped because they are printed straight into attribute values.
	 */
	private static final String[][] cTranslations = {
		new String[] {"PageFrom", "van", "of"},
		new String[] {"PageTotal", "totaal", "total"},
		new String[] {"PageFirst.cmd", "&lt;&lt;", "&lt;&lt;"},
		new String[] {"PagePrevious.cmd", "&lt;", "&lt;"},
		new String[] {"PageNext.cmd", "&gt;", "&gt;"},
		new String[] {"PageLast.cmd", "&gt;&gt;", "&gt;&gt;"},
		new String[] {"PageSize", "Aantal items per pagina:", "Number of entries per page:"},
	};

}
