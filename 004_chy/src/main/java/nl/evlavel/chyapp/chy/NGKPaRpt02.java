/*
 * Renders an XML list dialog. A user picks a quarter from a popup, and the dialog shows the
 * objects linked to that quarter's answer, with sortable columns, per-row action links and a
 * pager. loadSection sets engine variables and runs SQL whose named result sets and OUT values are
 * later read back as %NAME% placeholders. dialogSection reads those placeholders while printing
 * the XML. submitSection answers the search and Submit targets with a redirect that carries the
 * chosen quarter. All three sections first repeat the same role check and language lookup. Inside
 * loadSection the block order matters: header types come before the object list, and the paging
 * block's FIRST_PAGE/LAST_PAGE come before listpagenumber.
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

public class NGKPaRpt02 extends Dialog {
	/**
	 * Column index into cTranslations for the current language. It is recomputed at the start of
	 * every section, before any translated text is used.
	 */
	private int iLanguageIdx;
	
	/**
	 * Comma-separated role list taken from the "role" annotation. When it is null, the sections
	 * skip the role check entirely.
	 */
	private String iAuthRoles;
	private static Logger log4j = Log4jUtil.createLogger();

	
	/**
	 *  begin static part  
	 */
	private static final String cLanguages[] = new String[] {
		null, "nl", "en"
	};

	/**
	 * Column 0 is the lookup key, and columns 1 and 2 hold the texts for the "nl" and "en" entries
	 * of cLanguages at the same positions. For example, with index 2, cTranslations[1][2] yields
	 * "Quarter".
	 */
	private static final String cTranslations[][] = new String[][] {
		{ "DMOObjectInfo.cap"      , "Info", ""},
		{ "NGKWijk.sn"                   , "Wijk", "Quarter"},
		{ "NGKKiesWijk.sn"   , "Kies een wijk", "Select a quarter"},
		{ "PageFrom"          , "van", "of"},
		{ "PageTotal"         , "totaal", "total"},
		{ "PageFirst.cmd"     , "&lt;&lt;", "&lt;&lt;"},
		{ "PagePrevious.cmd"  , "&lt;", "&lt;"},
		{ "PageNext.cmd"      , "&gt;", "&gt;"},
		{ "PageLast.cmd"      , "&gt;&gt;", "&gt;&gt;"},
		{ "PageSize"          , "Aantal items per pagina:", "Number of entries per page:"},
	};
	/**
	 * end static part  
	 */

	@Override
	protected void initialize () {
		this.setLegacyMode(false);
	}
	
	@Override
	protected void loadSection () {
		// Both the annotation list and the current role are wrapped in commas so only whole
		// entries match. For example, role "view" against "editor,viewer" tests ",editor,viewer,"
		// for ",view," and fails.
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = this.getRole();
			log4j.info("Current role: "+this.getRole());
			log4j.info("Required roles: "+iAuthRoles);
			// A missing or empty role is rejected with its own message before the list is
			// searched.
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		// Must run before any cTranslations lookup, because the index selects the text column.
		iLanguageIdx = getLanguageIdx(cLanguages);
		// start block
		{
			Assign assign = newAssign();
			assign.start();
			assign.assign("FEEDBACK_OK", "" + resolve("%FEEDBACK_OK%", ESCAPING.NONE) + "");
			assign.assign("FEEDBACK_ERROR", "" + resolve("%FEEDBACK_ERROR%", ESCAPING.NONE) + "");
			assign.finish();
		}

		// start block
		{
			Assign assign = newAssign();
			assign.start();
			// Fixed model id. It is bound into the header query and the object query, and printed
			// into every row link.
			assign.assign("P_MOD_ID", "1817");
			assign.finish();
		}

		// start block
		{
			Assign assign = newAssign();
			assign.start();
			// Fixed question id. It drives both the quarter popup options (LST_WIJK) and the grid
			// answers in the object query.
			assign.assign("P_QUESTION_ID", "35424");
			assign.finish();
		}

		// start block
		{
			Assign assign = newAssign();
			// With an empty default, a request without P_WIJK leaves it as "", which later
			// suppresses the object query.
			assign.setDefault("");
			assign.start();
			assign.assign("P_WIJK", "" + resolve("%P_WIJK%", ESCAPING.NONE) + "");
			assign.finish();
		}

		// start block
		{
			Sql sql = newSql();
			// Named result set whose LST_WIJK_ID/LST_WIJK_VALUE rows become the popup items in
			// dialogSection.
			sql.setId("LST_WIJK");
			sql.start();
			sql.addParameters(resolve("%P_QUESTION_ID%", ESCAPING.NONE), Sql.InOutType.IN);
			sql.append("SELECT QUESTIONANSWER_ID \"LST_WIJK_ID\", QUESTIONANSWER_VALUE \"LST_WIJK_VALUE\" FROM XAM_QUESTIONANSWER WHERE QUESTION_ID= ?"+"\n");
			sql.finish();
		}

		// start block
		{
			// Unnamed query for the model's header row. Its aliases (PERM_VIEW, PERM_ADD,
			// MODEL_NAME, HEADER1..HEADER5, HEADER1_TYPE..HEADER5_TYPE) are resolved later as
			// placeholders. decode maps a stored 0 to 'true' and any other value to 'false'.
			Sql sql = newSql();
			sql.start();
			sql.append("SELECT"+"\n");
			sql.append("decode(perm_view, 0, 'true', 'false')	PERM_VIEW,"+"\n");
			sql.append("decode(perm_add, 0, 'true', 'false')	PERM_ADD,"+"\n");
			sql.append("model_name,"+"\n");
			sql.append("attr1_value HEADER1,"+"\n");
			// Each subquery picks the display type name of the question behind an attribute
			// column. HEADER2_TYPE..HEADER5_TYPE decide the number formatting in the object query.
			sql.append("(select max(d.displaytype_name) from xam_displaytype d, xam_context_question c, dmo_model m"+"\n");
			sql.append("where m.context_id = c.context_id and d.displaytype_id = c.displaytype_id"+"\n");
			sql.append("and c.question_id = attr1_id) header1_type,"+"\n");
			sql.append("attr2_value HEADER2,"+"\n");
			sql.append("(select max(d.displaytype_name) from xam_displaytype d, xam_context_question c, dmo_model m"+"\n");
			sql.append("where m.context_id = c.context_id and d.displaytype_id = c.displaytype_id"+"\n");
			sql.append("and c.question_id = attr2_id) header2_type,"+"\n");
			sql.append("attr3_value HEADER3,"+"\n");
			sql.append("(select max(d.displaytype_name) from xam_displaytype d, xam_context_question c, dmo_model m"+"\n");
			sql.append("where m.context_id = c.context_id and d.displaytype_id = c.displaytype_id"+"\n");
			sql.append("and c.question_id = attr3_id) header3_type,"+"\n");
			sql.append("attr4_value HEADER4,"+"\n");
			sql.append("(select max(d.displaytype_name) from xam_displaytype d, xam_context_question c, dmo_model m"+"\n");
			sql.append("where m.context_id = c.context_id and d.displaytype_id = c.displaytype_id"+"\n");
			sql.append("and c.question_id = attr4_id) header4_type,"+"\n");
			sql.append("attr5_value HEADER5,"+"\n");
			sql.append("(select max(d.displaytype_name) from xam_displaytype d, xam_context_question c, dmo_model m"+"\n");
			sql.append("where m.context_id = c.context_id and d.displaytype_id = c.displaytype_id"+"\n");
			sql.append("and c.question_id = attr5_id) header5_type"+"\n");
			// Parameters are added just before the text holding their ? markers, so the call order
			// follows the marker order: model id, then user id.
			sql.addParameters(resolve("%P_MOD_ID%", ESCAPING.NONE), Sql.InOutType.IN);
			sql.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
			sql.append("FROM TABLE(DMO_MODELS.modeldetailsbyid(?, ?))"+"\n");
			sql.finish();
		}

		// start block
		{
			Assign assign = newAssign();
			// The default is an SQL expression rather than a bare column, because SORT is placed
			// into the ORDER BY of the object query.
			assign.setDefault("UPPER(ATTR1_VALUE)");
			assign.start();
			assign.assign("SORT", "" + resolve("%SORT%", ESCAPING.NONE) + "");
			assign.finish();
		}

		// start block
		{
			Assign assign = newAssign();
			// Pages are 1-based; the RNUM window and the paging block both assume PAGE_INDEX
			// starts at 1.
			assign.setDefault("1");
			assign.start();
			assign.assign("PAGE_INDEX", "" + resolve("%PAGE_INDEX%", ESCAPING.NONE) + "");
			assign.finish();
		}

		// start block
		{
			Assign assign = newAssign();
			// An incoming P_ITEMS_PER_PAGE wins; otherwise the current ITEMS_PER_PAGE serves as
			// default.
			assign.setDefault("" + resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE) + "");
			assign.start();
			assign.assign("P_ITEMS_PER_PAGE", "" + resolve("%P_ITEMS_PER_PAGE%", ESCAPING.NONE) + "");
			assign.finish();
		}

		// start block
		{
			Assign assign = newAssign();
			// Writes the chosen size back at session scope, with 25 as the fallback. A size picked
			// in the pagesize list therefore stays in effect on later requests that do not send
			// it.
			assign.setScope("session");
			assign.setDefault("25");
			assign.start();
			assign.assign("ITEMS_PER_PAGE", "" + resolve("%P_ITEMS_PER_PAGE%", ESCAPING.NONE) + "");
			assign.finish();
		}

		// start block
		if (!(resolve("%P_WIJK%").equals("")))
		{
			// Runs only when a quarter was chosen. With P_WIJK empty, listobject produces no rows
			// and COUNTALL stays unresolved for the paging block.
			Sql sql = newSql();
			sql.setId("listobject");
			sql.start();
			// Three-level Oracle paging. The inner query sorts, the middle one numbers the sorted
			// rows with ROWNUM, and the outer one keeps one page, so numbering follows the sort
			// order.
			sql.append("SELECT t.* FROM ("+"\n");
			sql.append("SELECT"+"\n");
			sql.append("s.*,"+"\n");
			sql.append("ROWNUM rnum FROM ("+"\n");
			sql.append("SELECT"+"\n");
			sql.append("obj.OBJECT_ID,"+"\n");
			sql.append("obj.OBJECT_NAME,"+"\n");
			sql.append("obj.OWNER,"+"\n");
			sql.append("decode(obj.perm_edit, 0, 'true', 'false')	PERM_EDIT,"+"\n");
			sql.append("decode(obj.perm_delete, 0, 'true', 'false')	PERM_DELETE,"+"\n");
			sql.append("decode(obj.perm_permission, 0, 'true', 'false')	PERM_PERMISSION,"+"\n");
			// Objects without a first attribute value fall back to their name, so the first column
			// is still filled.
			sql.append("nvl(obj.ATTR1_VALUE,obj.OBJECT_NAME) ATTR1_VALUE,"+"\n");
			// For a 'Valuta' header type the value is reformatted with two decimals, and trim
			// drops to_char's leading blank, so 1234.5 becomes "1234.50". Other types pass the raw
			// value through.
			sql.addParameters(resolve("%HEADER2_TYPE%", ESCAPING.NONE), Sql.InOutType.IN);
			sql.append("decode(?, 'Valuta', trim(to_char(to_number(obj.ATTR2_VALUE),'99999999999.99')),attr2_value) ATTR2_VALUE,"+"\n");
			sql.addParameters(resolve("%HEADER3_TYPE%", ESCAPING.NONE), Sql.InOutType.IN);
			sql.append("decode(?, 'Valuta', trim(to_char(to_number(obj.ATTR3_VALUE),'99999999999.99')),attr3_value) ATTR3_VALUE,"+"\n");
			sql.addParameters(resolve("%HEADER4_TYPE%", ESCAPING.NONE), Sql.InOutType.IN);
			sql.append("decode(?, 'Valuta', trim(to_char(to_number(obj.ATTR4_VALUE),'99999999999.99')),attr4_value) ATTR4_VALUE,"+"\n");
			sql.addParameters(resolve("%HEADER5_TYPE%", ESCAPING.NONE), Sql.InOutType.IN);
			sql.append("decode(?, 'Valuta', trim(to_char(to_number(obj.ATTR5_VALUE),'99999999999.99')),attr5_value) ATTR5_VALUE,"+"\n");
			sql.append("obj.CREATED_BY,"+"\n");
			sql.append("obj.CREATED_DATE,"+"\n");
			sql.append("obj.MODIFIED_DATE,"+"\n");
			sql.append("obj.ORG_ID,"+"\n");
			sql.append("obj.DEFAULT_DOCUMENT_ID,"+"\n");
			// The analytic count is computed before the outer RNUM filter, so every returned row
			// carries the full match count, not the page size.
			sql.append("COUNT (*) OVER () countall"+"\n");
			sql.append("FROM"+"\n");
			sql.addParameters(resolve("%P_QUESTION_ID%", ESCAPING.NONE), Sql.InOutType.IN);
			// The question id is cast to VARCHAR2 for the grid function call.
			sql.append("TABLE (xam_grid.get_answers ('*', CAST(? AS VARCHAR2(1024)), 'last'))  grid,"+"\n");
			sql.addParameters(resolve("%P_MOD_ID%", ESCAPING.NONE), Sql.InOutType.IN);
			sql.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
			// The casts make the model id and user id numeric for DMO_OBJECTS.OBJECTLIST.
			sql.append("xam_subject xs, TABLE(DMO_OBJECTS.OBJECTLIST(CAST(? AS NUMBER), CAST(? AS NUMBER))) obj"+"\n");
			sql.addParameters(resolve("%P_WIJK%", ESCAPING.NONE), Sql.InOutType.IN);
			// Joins grid answers to subjects, and subjects to objects through ext_id, keeping only
			// answers equal to the selected quarter.
			sql.append("WHERE questionanswer_id = ? and (not questionanswer_id is null) and grid.subject_id = xs.subject_id and xs.ext_id = obj.object_id"+"\n");
			sql.append("ORDER BY "+resolveColumnName("SORT")+"\n");
			sql.append(") s"+"\n");
			sql.append(") t"+"\n");
			// With PAGE_INDEX 3 and ITEMS_PER_PAGE 25, this keeps rows 51 through 75.
			sql.append("WHERE t.RNUM >= ((" + resolveColumnName("PAGE_INDEX") + " - 1)*" + resolveColumnName("ITEMS_PER_PAGE") + "+1) AND t.RNUM <= (" + resolveColumnName("PAGE_INDEX") + "*" + resolveColumnName("ITEMS_PER_PAGE") + ")"+"\n");
			sql.finish();
		}
		// end block

		// start block
		{
			// Anonymous PL/SQL block that computes the pager values from the total count, the
			// current page and the page size, and returns them through OUT parameters.
			Sql sql = newSql();
			sql.start();
			sql.append("DECLARE"+"\n");
			sql.append("nextpage number;"+"\n");
			sql.append("prevpage number;"+"\n");
			sql.append("totalpages number;"+"\n");
			sql.append("totalitems number;"+"\n");
			sql.append("pagerstart number;"+"\n");
			sql.append("pagerend number;"+"\n");
			sql.append("currentlast number;"+"\n");
			sql.append("currentfirst number;"+"\n");
			sql.append("BEGIN"+"\n");
			// A null result from LIST_ELEMENT is turned into 0 items by nvl.
			sql.addParameters(resolve("%COUNTALL%", ESCAPING.NONE), Sql.InOutType.IN);
			sql.append("totalitems := nvl(TO_NUMBER(LIST_ELEMENT(?, 1, ',')),0);"+"\n");
			sql.addParameters(resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), Sql.InOutType.IN);
			// A total of 60 items at 25 per page gives 3 pages. With 0 items CEIL gives 0, and
			// GREATEST raises it to 1.
			sql.append("totalpages := nvl(GREATEST(CEIL(totalitems/?),1),1);"+"\n");
			// The same page index fills both markers. Page 4 gives a previous page of 3, while
			// page 1 stays at 1.
			sql.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
			sql.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
			sql.append("if(? > 1) then prevpage := ?-1; else prevpage := 1; end if;"+"\n");
			// On the last page the next page is held at totalpages. For example, page 3 of 3 gives
			// 3.
			sql.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
			sql.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
			sql.append("if(? < totalpages) then nextpage := ?+1; else nextpage := totalpages; end if;"+"\n");
			// OUT values are stored under these names and are read back in dialogSection as
			// %TOTAL_ITEMS% and the like.
			sql.addParameters("TOTAL_ITEMS", Sql.InOutType.OUT);
			sql.append("? := totalitems;"+"\n");
			// For example, page 2 at 25 per page gives 26. With zero items it is forced to 0, so
			// the label reads "0-0".
			sql.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
			sql.addParameters(resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), Sql.InOutType.IN);
			sql.append("currentfirst := (? - 1)*?+1;"+"\n");
			sql.append("if totalitems = 0 then"+"\n");
			sql.append("currentfirst := totalitems;"+"\n");
			sql.append("end if;"+"\n");
			sql.addParameters("CURRENTFIRST", Sql.InOutType.OUT);
			sql.append("? := currentfirst;"+"\n");
			// The end of the page is clamped to the total. For example, page 3 at 25 per page with
			// 60 items gives 75, which is cut to 60.
			sql.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
			sql.addParameters(resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), Sql.InOutType.IN);
			sql.append("currentlast := (?*?);"+"\n");
			sql.append("if totalitems < currentlast  then"+"\n");
			sql.append("currentlast := totalitems;"+"\n");
			sql.append("end if;"+"\n");
			sql.addParameters("CURRENTLAST", Sql.InOutType.OUT);
			sql.append("? := currentlast;"+"\n");
			sql.addParameters("TOTAL_PAGES", Sql.InOutType.OUT);
			sql.append("? := totalpages;"+"\n");
			sql.addParameters("PREV_PAGE", Sql.InOutType.OUT);
			sql.append("? := prevpage;"+"\n");
			sql.addParameters("NEXT_PAGE", Sql.InOutType.OUT);
			sql.append("? := nextpage;"+"\n");
			// At most five pager links are centred on the current page. With 10 pages, page 1
			// gives 1..5, page 6 gives 4..8, and page 10 gives 6..10. With 5 or fewer pages, all
			// of them are shown.
			sql.append("if (totalpages <= 5) then"+"\n");
			sql.append("pagerstart := 1;"+"\n");
			sql.append("pagerend := totalpages;"+"\n");
			sql.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
			sql.append("elsif(? <= 2) then"+"\n");
			sql.append("pagerstart := 1;"+"\n");
			sql.append("pagerend := 5;"+"\n");
			sql.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
			sql.append("elsif (? >= (totalpages-1)) then"+"\n");
			sql.append("pagerstart := totalpages-4;"+"\n");
			sql.append("pagerend := totalpages;"+"\n");
			sql.append("else"+"\n");
			sql.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
			sql.append("pagerstart := ?-2;"+"\n");
			sql.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
			sql.append("pagerend := ?+2;"+"\n");
			sql.append("end if;"+"\n");
			sql.addParameters("FIRST_PAGE", Sql.InOutType.OUT);
			sql.append("? := pagerstart;"+"\n");
			sql.addParameters("LAST_PAGE", Sql.InOutType.OUT);
			sql.append("? := pagerend;"+"\n");
			sql.append("END;"+"\n");
			sql.finish();
		}

		// start block
		{
			// Must follow the paging block, since it reads FIRST_PAGE and LAST_PAGE from it. Each
			// PAGER row becomes one numbered page link.
			Sql sql = newSql();
			sql.setId("listpagenumber");
			sql.start();
			sql.append("SELECT"+"\n");
			sql.append("COLUMN_VALUE	PAGER"+"\n");
			sql.addParameters(resolve("%FIRST_PAGE%", ESCAPING.NONE), Sql.InOutType.IN);
			sql.addParameters(resolve("%LAST_PAGE%", ESCAPING.NONE), Sql.InOutType.IN);
			sql.append("FROM TABLE(LIST_NUMBER(?, ?))"+"\n");
			sql.finish();
		}
	}

	@Override
	protected void dialogSection () {
		// Repeats the role check of loadSection, so rendering also fails with
		// CheyenneAuthorizationException for a missing or unlisted role.
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = this.getRole();
			log4j.info("Current role: "+this.getRole());
			log4j.info("Required roles: "+iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		iLanguageIdx = getLanguageIdx(cLanguages);
		// start block
		{
			// The translated caption is followed by a space and the model name. In English the
			// caption is empty, so the name starts with that space.
			print("<diag revision=\"$Revision: 1.4 $\" name=\"" + cTranslations[0][iLanguageIdx] + " ");
			print(resolve("%MODEL_NAME%"));
			print("\" klantlogo=\"");
			print(resolve("%COMM_LOGO%"));
			print("\" id=\"");
			print(resolve("%cddid%"));
			print("\" debug=\"");
			print(resolve("%DD_DIAG_DEBUG%"));
			print("\" css=\"");
			// Two-stage lookup. The value of cmode picks which variable to read; for example,
			// cmode "abc" reads %abc_CSS%.
			print(resolve("%" + resolve("%cmode%") + "_CSS%"));
			print("\" user=\"");
			print(resolve("%cusername%"));
			print("\" base=\"");
			print(resolve("%DD_PUB_BASE_URL%"));
			print("/\" sub_base=\"");
			print(resolve("%DD_SUB_NAME%"));
			print("\">");
			{
				// attributes
				print("<attrset>");
				{
					// attribute
					print("<attr fieldtype=\"popup\" id=\"F_WIJK\" label=\"" + cTranslations[1][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" lalign=\"right\" onchange=\"");
					// On change, the popup's own value is inserted into the URL through the
					// escaped \%F_WIJK\% token.
					print(resolve("%DD_URL%"));
					print("=");
					print(resolve("%cddid%"));
					print("&amp;NGKPaRpt01&amp;P_WIJK=\\%F_WIJK\\%\">");
					{
						// item
						print("<item value=\"\" label=\"" + cTranslations[2][iLanguageIdx] + "\">");
						print("</item>");
					}
					{
						// loop start
						Loop loop = newLoop();
						// After the fixed empty "select a quarter" item, one item is printed per
						// LST_WIJK row. Choosing the empty item sends an empty P_WIJK.
						loop.setOver("LST_WIJK");
						loop.start();
						while (loop.isTrue()) {
							// item
							print("<item value=\"");
							print(resolve("%LST_WIJK_ID%"));
							print("\" label=\"");
							print(resolve("%LST_WIJK_VALUE%"));
							print("\">");
							print("</item>");
						}
						loop.finish();
						// loop end
					}
					print("<content>");
					// The current selection is printed as content, so the popup reopens on the
					// chosen quarter.
					print(resolve("%P_WIJK%"));
					print("</content>");
					print("</attr>");
				}
				print("</attrset>");
			}
			{
				// attributes
				print("<attrset>");
				{
					// attribute
					print("<attr fieldtype=\"thinstripe\" width=\"100%\">");
					print("</attr>");
				}
				print("</attrset>");
			}
			{
				// attributes
				print("<attrset>");
				{
					// attribute
					print("<attr fieldtype=\"table_list\" id=\"F_OBJ_ID\" width=\"100%\" sortcall=\"");
					// The sort link carries P_WIJK, so re-sorting keeps the selected quarter's
					// list.
					print(resolve("%DD_URL%"));
					print("=");
					print(resolve("%cddid%"));
					print("&amp;P_WIJK=");
					print(resolve("%P_WIJK%"));
					print("\" sort=\"");
					print(resolve("%SORT%"));
					print("\">");
					print("<header width=\"16px\">");
					print("</header>");
					// The sort keys match the column aliases of the object query, so a chosen
					// header can be used directly in its ORDER BY.
					print("<header sort=\"ATTR1_VALUE\">");
					print(resolve("%HEADER1%"));
					print("</header>");
					print("<header sort=\"ATTR2_VALUE\">");
					print(resolve("%HEADER2%"));
					print("</header>");
					print("<header sort=\"ATTR3_VALUE\">");
					print(resolve("%HEADER3%"));
					print("</header>");
					print("<header sort=\"ATTR4_VALUE\">");
					print(resolve("%HEADER4%"));
					print("</header>");
					print("<header sort=\"ATTR5_VALUE\">");
					print(resolve("%HEADER5%"));
					print("</header>");
					// These header cells are emitted under the same conditions as the edit,
					// delete and lock cells of each row, so the header and row column counts stay aligned.
					if (!(resolve("%PERM_EDIT%").equals("true"))) {
						print("<header width=\"16px\">");
						print("</header>");
					}
					if (!(resolve("%PERM_DELETE%").equals("true"))) {
						print("<header width=\"16px\">");
						print("</header>");
					}
					if (!(resolve("%PERM_PERMISSION%").equals("true"))) {
						print("<header width=\"16px\">");
						print("</header>");
					}
					// Rows are looped only when OBJECT_ID resolves to a non-empty value at this
					// point. Otherwise only the headers and the pager are printed.
					if (!(resolve("%OBJECT_ID%").equals(""))) {
						// loop start
						Loop loop = newLoop();
						loop.setOver("listobject");
						loop.start();
						while (loop.isTrue()) {
							// item
							print("<item value=\"");
							print(resolve("%OBJECT_ID%"));
							print("\">");
							// The magnifier icon opens the generic object details for this row's
							// object.
							print("<label image=\"images/icons/page_white_magnify.png\" detailscall=\"");
							print(resolve("%DD_URL%"));
							print("=DMOObjectDetails&amp;P_MOD_ID=");
							print(resolve("%P_MOD_ID%"));
							print("&amp;P_OBJ_ID=");
							print(resolve("%OBJECT_ID%"));
							print("\">");
							print("</label>");
							print("<label detailscall=\"");
							print(resolve("%DD_URL%"));
							// The name link also passes the current page and quarter along with
							// this object.
							print("=NGKObjectDetails&amp;P_MOD_ID=");
							print(resolve("%P_MOD_ID%"));
							print("&amp;P_OBJ_ID=");
							print(resolve("%OBJECT_ID%"));
							print("&amp;RPT=PaRpt02&amp;PAGE_INDEX=");
							print(resolve("%PAGE_INDEX%"));
							print("&amp;P_WIJK=");
							print(resolve("%P_WIJK%"));
							print("\">");
							print(resolve("%ATTR1_VALUE%"));
							print("</label>");
							print("<label>");
							print(resolve("%ATTR2_VALUE%"));
							print("</label>");
							print("<label>");
							print(resolve("%ATTR3_VALUE%"));
							print("</label>");
							print("<label>");
							print(resolve("%ATTR4_VALUE%"));
							print("</label>");
							print("<label>");
							print(resolve("%ATTR5_VALUE%"));
							print("</label>");
							// The edit icon appears only when PERM_EDIT is anything other than
							// "true", which by the decode is a stored value other than 0. The
							// delete and lock icons below follow the same rule.
							if (!(resolve("%PERM_EDIT%").equals("true"))) {
								print("<label image=\"images/icons/edit.png\" target=\"kpwindowoverlay\" detailscall=\"");
								print(resolve("%DD_URL%"));
								print("=DMOObjectAddEdit&amp;P_MOD_ID=");
								print(resolve("%P_MOD_ID%"));
								print("&amp;P_OBJ_ID=");
								print(resolve("%OBJECT_ID%"));
								print("\">");
								print("</label>");
							}
							if (!(resolve("%PERM_DELETE%").equals("true"))) {
								print("<label image=\"images/icons/delete.png\" target=\"kpwindowoverlay\" detailscall=\"");
								print(resolve("%DD_URL%"));
								print("=DMOObjectDelete&amp;P_MOD_ID=");
								print(resolve("%P_MOD_ID%"));
								print("&amp;P_OBJ_ID=");
								print(resolve("%OBJECT_ID%"));
								print("\">");
								print("</label>");
							}
							if (!(resolve("%PERM_PERMISSION%").equals("true"))) {
								print("<label image=\"images/icons/lock.png\" detailscall=\"");
								print(resolve("%DD_URL%"));
								print("=DMOObjectAuthorization&amp;P_MOD_ID=");
								print(resolve("%P_MOD_ID%"));
								print("&amp;P_OBJECT_ID=");
								print(resolve("%OBJECT_ID%"));
								print("&amp;P_OBJECT_NAME=");
								// The object name is URL-escaped because it is placed into a query
								// string.
								print(resolve("%ATTR1_VALUE%", ESCAPING.URL));
								print("\">");
								print("</label>");
							}
							print("</item>");
						}
						loop.finish();
						// loop end
					}
					// The pager tells the client which request parameter holds the page index
					// (PAGE_INDEX) and which one holds the page size (P_ITEMS_PER_PAGE).
					print("<pager index=\"PAGE_INDEX\" position=\"bottom\" pagecall=\"");
					print(resolve("%DD_URL%"));
					print("=");
					print(resolve("%cddid%"));
					print("&amp;P_WIJK=");
					print(resolve("%P_WIJK%"));
					print("\" pageindex=\"PAGE_INDEX\" current=\"");
					print(resolve("%PAGE_INDEX%"));
					print("\" pagesize=\"P_ITEMS_PER_PAGE\" pagerlabel=\"");
					// For example, page 2 of 60 items at 25 per page prints "26-50 of 60 total" in
					// English.
					print(resolve("%CURRENTFIRST%"));
					print("-");
					print(resolve("%CURRENTLAST%"));
					print(" " + cTranslations[3][iLanguageIdx] + " ");
					print(resolve("%TOTAL_ITEMS%"));
					print(" " + cTranslations[4][iLanguageIdx] + "\">");
					{
						// page first
						print("<page page_index=\"1\" label=\"" + cTranslations[5][iLanguageIdx] + "\">");
						print("</page>");
					}
					{
						// page prev
						print("<page page_index=\"");
						// The previous-page target is already clamped to page 1 by the paging
						// block.
						print(resolve("%PREV_PAGE%"));
						print("\" label=\"" + cTranslations[6][iLanguageIdx] + "\">");
						print("</page>");
					}
					{
						// loop start
						Loop loop = newLoop();
						// Numbered links span FIRST_PAGE to LAST_PAGE, as computed by the paging
						// block.
						loop.setOver("listpagenumber");
						loop.start();
						while (loop.isTrue()) {
							// page
							print("<page page_index=\"");
							print(resolve("%PAGER%"));
							print("\" label=\"");
							print(resolve("%PAGER%"));
							print("\">");
							print("</page>");
						}
						loop.finish();
						// loop end
					}
					{
						// page next
						print("<page page_index=\"");
						print(resolve("%NEXT_PAGE%"));
						print("\" label=\"" + cTranslations[7][iLanguageIdx] + "\">");
						print("</page>");
					}
					{
						// page last
						print("<page page_index=\"");
						// The last-page link targets TOTAL_PAGES, which is at least 1 even when
						// the list is empty.
						print(resolve("%TOTAL_PAGES%"));
						print("\" label=\"" + cTranslations[8][iLanguageIdx] + "\">");
						print("</page>");
					}
					{
						// page size
						print("<pagesize prefix=\"" + cTranslations[9][iLanguageIdx] + "\">");
						{
							// item
							print("<item value=\"10\">");
							// The chosen size comes back as P_ITEMS_PER_PAGE and is stored in the
							// session by loadSection.
							print("10");
							print("</item>");
						}
						{
							// item
							print("<item value=\"25\">");
							print("25");
							print("</item>");
						}
						{
							// item
							print("<item value=\"50\">");
							print("50");
							print("</item>");
						}
						{
							// item
							print("<item value=\"100\">");
							print("100");
							print("</item>");
						}
						print("</pagesize>");
					}
					print("</pager>");
					print("</attr>");
				}
				print("</attrset>");
			}
			print("</diag>");
		}
	}

	@Override
	protected void submitSection () {
		// Same role check as in the other sections, so a submit without a listed role is rejected
		// before any redirect.
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = this.getRole();
			log4j.info("Current role: "+this.getRole());
			log4j.info("Required roles: "+iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		iLanguageIdx = getLanguageIdx(cLanguages);
		// Wrapping in commas limits the match to the exact targets "search" and "Submit". Other
		// targets fall through and nothing is done.
		if (",search,Submit,".contains("," + getTarget() + ",")) {
			// start block
			{
				Redirect redirect = newRedirect();
				redirect.start();
				// The popup field F_WIJK is passed on as P_WIJK. Both values are URL-escaped,
				// since they form a query string.
				redirect.append("cddid=" + resolve("%cddid%", ESCAPING.URL) + "&P_WIJK=" + resolve("%F_WIJK%", ESCAPING.URL) + "");
				redirect.finish();
			}
			// Ends submit handling right after the redirect is built.
			return;
		}
	}
}
