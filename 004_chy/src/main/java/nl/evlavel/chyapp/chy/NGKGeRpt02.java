/*
 * Renders a filtered, sorted and paged list of objects whose event date falls strictly between two
 * dates, on top of the Dialog engine. loadSection sets variables and runs queries, and their
 * results are read back by name through resolve("%NAME%"); a query given an id with setId becomes
 * a row set that a Loop in dialogSection walks with setOver. dialogSection prints the dialog as
 * XML text: two date pickers, a sortable table whose headers come from the model query, icon links
 * per row, and a pager fed by the PL/SQL block's OUT values. submitSection turns a refresh or
 * Submit into a redirect that carries the picked dates. All three sections repeat the same role
 * check and recompute iLanguageIdx before doing anything else.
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

public class NGKGeRpt02 extends Dialog {

	/**
	 * Column index into cTranslations, set at the start of each section.
	 */
	private int iLanguageIdx;
	/**
	 * Comma-separated role list from the role annotation; null means no role is required.
	 */
	private String iAuthRoles;

	private static Logger log4j = Log4jUtil.createLogger();

	@Override
	protected void initialize() {
		setLegacyMode(false);
	}

	@Override
	protected void loadSection() {
		iAuthRoles = getAnnotation("role");
		// The active role must be non-empty and equal one whole entry of the list. Wrapping both
		// sides in commas makes the match whole-entry, so role "edit" fails against "admin,editor"
		// while "editor" passes.
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals("")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		}
		// Index into cLanguages, used as the cTranslations column for every translated label.
		iLanguageIdx = getLanguageIdx(cLanguages);

		Assign lAssign1 = newAssign();
		lAssign1.start();
		lAssign1.assign("FEEDBACK_OK", "" + resolve("%FEEDBACK_OK%", Dialog.ESCAPING.NONE) + "");
		lAssign1.assign("FEEDBACK_ERROR", "" + resolve("%FEEDBACK_ERROR%", Dialog.ESCAPING.NONE) + "");
		lAssign1.finish();

		// VANDAAG holds today's database date in DD-MM-YYYY, the same mask listobject uses in
		// TO_DATE. It must run before the two date assigns that take it as their default.
		Sql lSql2 = newSql();
		lSql2.setId("VANDAAG");
		lSql2.start();
		lSql2.append("SELECT TO_CHAR(SYSDATE, 'DD-MM-YYYY')  \"VANDAAG\" FROM DUAL\n");
		lSql2.finish();

		Assign lAssign3 = newAssign();
		lAssign3.start();
		// The literal IDs are stored as variables. P_MOD_ID feeds the model query and the detail,
		// edit, delete and lock links, and P_ANSWER_ID_GEBEURTENIS binds the grid1 answer filter.
		lAssign3.assign("P_MOD_ID", "1818");
		lAssign3.finish();

		Assign lAssign4 = newAssign();
		lAssign4.start();
		lAssign4.assign("P_QUESTION_ID_GEBEURTENIS", "35594");
		lAssign4.finish();

		Assign lAssign5 = newAssign();
		lAssign5.start();
		lAssign5.assign("P_ANSWER_ID_GEBEURTENIS", "20498");
		lAssign5.finish();

		Assign lAssign6 = newAssign();
		lAssign6.start();
		lAssign6.assign("P_QUESTION_ID_DATUM", "35598");
		lAssign6.finish();

		Assign lAssign7 = newAssign();
		// P_NA and P_VOOR take their request values, with VANDAAG passed to setDefault. They
		// become the exclusive lower and upper bounds on grid2.answer_date in listobject.
		lAssign7.setDefault("" + resolve("%VANDAAG%", Dialog.ESCAPING.NONE) + "");
		lAssign7.start();
		lAssign7.assign("P_NA", "" + resolve("%P_NA%", Dialog.ESCAPING.NONE) + "");
		lAssign7.finish();

		Assign lAssign8 = newAssign();
		lAssign8.setDefault("" + resolve("%VANDAAG%", Dialog.ESCAPING.NONE) + "");
		lAssign8.start();
		lAssign8.assign("P_VOOR", "" + resolve("%P_VOOR%", Dialog.ESCAPING.NONE) + "");
		lAssign8.finish();

		Sql lSql9 = newSql();
		lSql9.setId("LST_KRING");
		lSql9.start();
		lSql9.addParameters(resolve("%P_QUESTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		lSql9.append("SELECT QUESTIONANSWER_ID \"LST_KRING_ID\", QUESTIONANSWER_VALUE \"LST_KRING_VALUE\" FROM XAM_QUESTIONANSWER WHERE QUESTION_ID= ?\n");
		lSql9.finish();

		// Runs without an id, so the columns of its row are read directly. MODEL_NAME and HEADER1
		// to HEADER5 label the table in dialogSection, and HEADERn_TYPE is the largest display
		// type name of the question behind attribute n. It must run before listobject, which binds
		// HEADER2_TYPE to HEADER5_TYPE. decode turns a 0 permission into 'true' and any other
		// value into 'false'.
		Sql lSql10 = newSql();
		lSql10.start();
		lSql10.append("SELECT\n");
		lSql10.append("decode(perm_view, 0, 'true', 'false')	PERM_VIEW,\n");
		lSql10.append("decode(perm_add, 0, 'true', 'false')	PERM_ADD,\n");
		lSql10.append("model_name,\n");
		lSql10.append("attr1_value HEADER1,\n");
		lSql10.append("(select max(d.displaytype_name) from xam_displaytype d, xam_context_question c, dmo_model m\n");
		lSql10.append("where m.context_id = c.context_id and d.displaytype_id = c.displaytype_id\n");
		lSql10.append("and c.question_id = attr1_id) header1_type,\n");
		lSql10.append("attr2_value HEADER2,\n");
		lSql10.append("(select max(d.displaytype_name) from xam_displaytype d, xam_context_question c, dmo_model m\n");
		lSql10.append("where m.context_id = c.context_id and d.displaytype_id = c.displaytype_id\n");
		lSql10.append("and c.question_id = attr2_id) header2_type,\n");
		lSql10.append("attr3_value HEADER3,\n");
		lSql10.append("(select max(d.displaytype_name) from xam_displaytype d, xam_context_question c, dmo_model m\n");
		lSql10.append("where m.context_id = c.context_id and d.displaytype_id = c.displaytype_id\n");
		lSql10.append("and c.question_id = attr3_id) header3_type,\n");
		lSql10.append("attr4_value HEADER4,\n");
		lSql10.append("(select max(d.displaytype_name) from xam_displaytype d, xam_context_question c, dmo_model m\n");
		lSql10.append("where m.context_id = c.context_id and d.displaytype_id = c.displaytype_id\n");
		lSql10.append("and c.question_id = attr4_id) header4_type,\n");
		lSql10.append("attr5_value HEADER5,\n");
		lSql10.append("(select max(d.displaytype_name) from xam_displaytype d, xam_context_question c, dmo_model m\n");
		lSql10.append("where m.context_id = c.context_id and d.displaytype_id = c.displaytype_id\n");
		lSql10.append("and c.question_id = attr5_id) header5_type\n");
		// Each addParameters call binds the next ? in the text, so these two fill
		// modeldetailsbyid's placeholders in order. Calls must stay in the same order as their
		// placeholders.
		lSql10.addParameters(resolve("%P_MOD_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		lSql10.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		lSql10.append("FROM TABLE(DMO_MODELS.modeldetailsbyid(?, ?))\n");
		lSql10.finish();

		Assign lAssign11 = newAssign();
		// SORT defaults to the event date column and is spliced into ORDER BY by listobject. The
		// header sort attributes in dialogSection name the ATTRn_VALUE columns of that query.
		lAssign11.setDefault("grid2.answer_date");
		lAssign11.start();
		lAssign11.assign("SORT", "" + resolve("%SORT%", Dialog.ESCAPING.NONE) + "");
		lAssign11.finish();

		Assign lAssign12 = newAssign();
		// PAGE_INDEX is 1-based and defaults to page 1.
		lAssign12.setDefault("1");
		lAssign12.start();
		lAssign12.assign("PAGE_INDEX", "" + resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE) + "");
		lAssign12.finish();

		Assign lAssign13 = newAssign();
		// P_ITEMS_PER_PAGE uses ITEMS_PER_PAGE as its default. The next assign writes the result
		// back into ITEMS_PER_PAGE in session scope, with 25 as fallback, so a size picked once
		// stays the default for later requests in the session.
		lAssign13.setDefault("" + resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE) + "");
		lAssign13.start();
		lAssign13.assign("P_ITEMS_PER_PAGE", "" + resolve("%P_ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE) + "");
		lAssign13.finish();

		Assign lAssign14 = newAssign();
		lAssign14.setScope("session");
		lAssign14.setDefault("25");
		lAssign14.start();
		lAssign14.assign("ITEMS_PER_PAGE", "" + resolve("%P_ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE) + "");
		lAssign14.finish();

		// listobject runs only when P_NA resolves non-empty.
		if(!resolve("%P_NA%").equals("")) {
			Sql lSql15 = newSql();
			lSql15.setId("listobject");
			lSql15.start();
			// There are three nested selects. The innermost filters, counts and sorts; the middle
			// numbers the sorted rows with ROWNUM; the outer keeps one page. ROWNUM is taken a
			// level above the ORDER BY so that numbering follows the sort, and the RNUM range is
			// tested a further level up because Oracle assigns ROWNUM as rows are returned.
			lSql15.append("SELECT t.* FROM (\n");
			lSql15.append("SELECT\n");
			lSql15.append("s.*,\n");
			lSql15.append("ROWNUM rnum FROM (\n");
			lSql15.append("SELECT\n");
			lSql15.append("obj.OBJECT_ID,\n");
			lSql15.append("obj.OBJECT_NAME,\n");
			lSql15.append("obj.OWNER,\n");
			lSql15.append("TO_CHAR(grid2.answer_date,'DD-MM-YYYY') \"EVENT_DATE\",\n");
			lSql15.append("decode(obj.perm_edit, 0, 'true', 'false')	PERM_EDIT,\n");
			lSql15.append("decode(obj.perm_delete, 0, 'true', 'false')	PERM_DELETE,\n");
			lSql15.append("decode(obj.perm_permission, 0, 'true', 'false')	PERM_PERMISSION,\n");
			// ATTR1_VALUE falls back to OBJECT_NAME when the attribute is null.
			lSql15.append("nvl(obj.ATTR1_VALUE,obj.OBJECT_NAME) ATTR1_VALUE,\n");
			// For each of attributes 2 to 5, the bound header type chooses the format. 'Valuta'
			// turns the value into a number with two decimals, so 1234.5 becomes 1234.50 once trim
			// strips the sign blank; any other type keeps the raw value. A non-numeric value under
			// 'Valuta' makes to_number raise an error.
			lSql15.addParameters(resolve("%HEADER2_TYPE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			lSql15.append("decode(?, 'Valuta', trim(to_char(to_number(obj.ATTR2_VALUE),'99999999999.99')),attr2_value) ATTR2_VALUE,\n");
			lSql15.addParameters(resolve("%HEADER3_TYPE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			lSql15.append("decode(?, 'Valuta', trim(to_char(to_number(obj.ATTR3_VALUE),'99999999999.99')),attr3_value) ATTR3_VALUE,\n");
			lSql15.addParameters(resolve("%HEADER4_TYPE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			lSql15.append("decode(?, 'Valuta', trim(to_char(to_number(obj.ATTR4_VALUE),'99999999999.99')),attr4_value) ATTR4_VALUE,\n");
			lSql15.addParameters(resolve("%HEADER5_TYPE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			lSql15.append("decode(?, 'Valuta', trim(to_char(to_number(obj.ATTR5_VALUE),'99999999999.99')),attr5_value) ATTR5_VALUE,\n");
			lSql15.append("obj.CREATED_BY,\n");
			lSql15.append("obj.CREATED_DATE,\n");
			lSql15.append("obj.MODIFIED_DATE,\n");
			lSql15.append("obj.ORG_ID,\n");
			lSql15.append("obj.DEFAULT_DOCUMENT_ID,\n");
			// COUNT(*) OVER () counts every row matching the filter before the page cut, so each
			// row on the page carries the full total, which is read later as COUNTALL.
			lSql15.append("COUNT (*) OVER () countall\n");
			lSql15.append("FROM\n");
			// The grid question values and the model value appear here as literals equal to
			// P_QUESTION_ID_GEBEURTENIS, P_QUESTION_ID_DATUM and P_MOD_ID assigned above. Those
			// three variables are not read in this query.
			lSql15.append("TABLE (xam_grid.get_answers ('*', CAST('35594' AS VARCHAR2(1024)), 'last')) grid1,\n");
			lSql15.append("TABLE (xam_grid.get_answers ('*', CAST('35598' AS VARCHAR2(1024)), 'last')) grid2,\n");
			lSql15.append("xam_subject xs,\n");
			lSql15.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			lSql15.append("TABLE(DMO_OBJECTS.OBJECTLIST(CAST('1818' AS NUMBER), CAST(? AS NUMBER))) obj\n");
			lSql15.append("WHERE\n");
			lSql15.addParameters(resolve("%P_ANSWER_ID_GEBEURTENIS%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			lSql15.append("grid1.questionanswer_id = ?\n");
			lSql15.addParameters(resolve("%P_NA%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			// Both bounds are strict, so an event dated exactly on P_NA or P_VOOR is left out.
			// Both dates must follow the DD-MM-YYYY mask.
			lSql15.append("and grid2.answer_date > TO_DATE(?,'DD-MM-YYYY')\n");
			lSql15.addParameters(resolve("%P_VOOR%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			lSql15.append("and grid2.answer_date < TO_DATE(?,'DD-MM-YYYY')\n");
			// Rows are paired by set sequence and intake, so a grid1 answer meets the date from
			// the same answer set. Rows with no date are dropped.
			lSql15.append("and grid1.set_sequence = grid2.set_sequence(+)\n");
			lSql15.append("and (not grid2.answer_date is null)\n");
			lSql15.append("and grid1.intake_id = grid2.intake_id\n");
			// Links the answer's subject to the object through xam_subject.ext_id.
			lSql15.append("and grid1.subject_id = xs.subject_id and xs.ext_id = obj.object_id\n");
			// SORT goes in as text because ORDER BY needs a column name, which a bind value cannot
			// supply.
			lSql15.append("ORDER BY " + resolveColumnName("SORT") + "\n");
			lSql15.append(") s\n");
			lSql15.append(") t\n");
			// Restrict the rows to the current page
			lSql15.append("WHERE t.RNUM >= ((" + resolveColumnName("PAGE_INDEX") + " - 1)*" + resolveColumnName("ITEMS_PER_PAGE") + "+1) AND t.RNUM <= (" + resolveColumnName("PAGE_INDEX") + "*" + resolveColumnName("ITEMS_PER_PAGE") + ")\n");
			// For example, PAGE_INDEX 3 at 25 items per page keeps RNUM 51 to 75.
			lSql15.finish();

		}

		// Computes the pager values in one anonymous PL/SQL block and returns them through OUT
		// parameters named TOTAL_ITEMS, CURRENTFIRST, CURRENTLAST, TOTAL_PAGES, PREV_PAGE,
		// NEXT_PAGE, FIRST_PAGE and LAST_PAGE, which dialogSection and listpagenumber read. It
		// must follow listobject, whose COUNTALL it reads.
		Sql lSql16 = newSql();
		lSql16.start();
		lSql16.append("DECLARE\n");
		lSql16.append("nextpage number;\n");
		lSql16.append("prevpage number;\n");
		lSql16.append("totalpages number;\n");
		lSql16.append("totalitems number;\n");
		lSql16.append("pagerstart number;\n");
		lSql16.append("pagerend number;\n");
		lSql16.append("currentlast number;\n");
		lSql16.append("currentfirst number;\n");
		lSql16.append("BEGIN\n");
		lSql16.addParameters(resolve("%COUNTALL%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		// A null result from COUNTALL becomes 0 items.
		lSql16.append("totalitems := nvl(TO_NUMBER(LIST_ELEMENT(?, 1, ',')),0);\n");
		lSql16.addParameters(resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		// 51 items at 25 per page gives 3 pages. GREATEST makes zero items one page.
		lSql16.append("totalpages := nvl(GREATEST(CEIL(totalitems/?),1),1);\n");
		// PAGE_INDEX is bound twice because the line has two ?. The previous page is PAGE_INDEX-1,
		// held at 1 on the first page.
		lSql16.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		lSql16.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		lSql16.append("if(? > 1) then prevpage := ?-1; else prevpage := 1; end if;\n");
		// The next page is PAGE_INDEX+1, held at totalpages on the last page; with 3 pages, page 3
		// gives next 3.
		lSql16.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		lSql16.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		lSql16.append("if(? < totalpages) then nextpage := ?+1; else nextpage := totalpages; end if;\n");
		lSql16.addParameters("TOTAL_ITEMS", Sql.InOutType.OUT);
		lSql16.append("? := totalitems;\n");
		lSql16.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		lSql16.addParameters(resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		// First item number of the page: page 3 at 25 per page gives 51, and an empty list shows
		// 0.
		lSql16.append("currentfirst := (? - 1)*?+1;\n");
		lSql16.append("if totalitems = 0 then\n");
		lSql16.append("currentfirst := totalitems;\n");
		lSql16.append("end if;\n");
		lSql16.addParameters("CURRENTFIRST", Sql.InOutType.OUT);
		lSql16.append("? := currentfirst;\n");
		lSql16.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		lSql16.addParameters(resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		// Last item number, capped at the total. Page 3 at 25 per page with 60 items gives 75,
		// capped to 60, so the label reads 51-60.
		lSql16.append("currentlast := (?*?);\n");
		lSql16.append("if totalitems < currentlast  then\n");
		lSql16.append("currentlast := totalitems;\n");
		lSql16.append("end if;\n");
		lSql16.addParameters("CURRENTLAST", Sql.InOutType.OUT);
		lSql16.append("? := currentlast;\n");
		lSql16.addParameters("TOTAL_PAGES", Sql.InOutType.OUT);
		lSql16.append("? := totalpages;\n");
		lSql16.addParameters("PREV_PAGE", Sql.InOutType.OUT);
		lSql16.append("? := prevpage;\n");
		lSql16.addParameters("NEXT_PAGE", Sql.InOutType.OUT);
		lSql16.append("? := nextpage;\n");
		// Picks a window of at most five page numbers around the current page. With 10 pages, page
		// 1 or 2 gives 1 to 5, page 9 or 10 gives 6 to 10, and page 5 gives 3 to 7. With 5 or
		// fewer pages, all of them are shown.
		lSql16.append("if (totalpages <= 5) then\n");
		lSql16.append("pagerstart := 1;\n");
		lSql16.append("pagerend := totalpages;\n");
		// Each branch binds only its own ? so the bind count keeps matching the placeholders in
		// the text.
		lSql16.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		lSql16.append("elsif(? <= 2) then\n");
		lSql16.append("pagerstart := 1;\n");
		lSql16.append("pagerend := 5;\n");
		lSql16.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		lSql16.append("elsif (? >= (totalpages-1)) then\n");
		lSql16.append("pagerstart := totalpages-4;\n");
		lSql16.append("pagerend := totalpages;\n");
		lSql16.append("else\n");
		lSql16.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		lSql16.append("pagerstart := ?-2;\n");
		lSql16.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		lSql16.append("pagerend := ?+2;\n");
		lSql16.append("end if;\n");
		lSql16.addParameters("FIRST_PAGE", Sql.InOutType.OUT);
		lSql16.append("? := pagerstart;\n");
		lSql16.addParameters("LAST_PAGE", Sql.InOutType.OUT);
		lSql16.append("? := pagerend;\n");
		lSql16.append("END;\n");
		lSql16.finish();

		// Turns FIRST_PAGE and LAST_PAGE into one PAGER row per page number for the pager loop. It
		// has to run after the block above sets both values.
		Sql lSql17 = newSql();
		lSql17.setId("listpagenumber");
		lSql17.start();
		lSql17.append("SELECT\n");
		lSql17.append("COLUMN_VALUE	PAGER\n");
		lSql17.addParameters(resolve("%FIRST_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		lSql17.addParameters(resolve("%LAST_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		lSql17.append("FROM TABLE(LIST_NUMBER(?, ?))\n");
		lSql17.finish();
	}

	@Override
	protected void dialogSection() {
		// Same role check as in loadSection; each section enforces it on its own.
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals("")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		}
		iLanguageIdx = getLanguageIdx(cLanguages);

		// The diag title joins translation rows 0 and 1 around MODEL_NAME from the model query.
		print("<diag revision=\"$Revision: 1.4 $\" name=\"" + cTranslations[0][iLanguageIdx] + " ");
		print(resolve("%MODEL_NAME%"));
		print(" " + cTranslations[1][iLanguageIdx] + "\" klantlogo=\"");
		print(resolve("%COMM_LOGO%"));
		print("\" id=\"");
		print(resolve("%cddid%"));
		print("\" debug=\"");
		print(resolve("%DD_DIAG_DEBUG%"));
		print("\" css=\"");
		// Resolves in two steps: cmode picks the variable name, so a cmode of X prints the value
		// of X_CSS.
		print(resolve("%" + resolve("%cmode%") + "_CSS%"));
		print("\" user=\"");
		print(resolve("%cusername%"));
		print("\" base=\"");
		print(resolve("%DD_PUB_BASE_URL%"));
		print("/\" sub_base=\"");
		print(resolve("%DD_SUB_NAME%"));
		print("\">");

		// Print date picker start
		print("<attrset>");
		// Row 3 labels the lower-bound picker and row 2 is its error text; the picker shows the
		// current P_NA.
		print("<attr fieldtype=\"date_picker\" id=\"F_NA\" lspan=\"1\" fspan=\"1\" lalign=\"right\" validate=\"date|dd/mm/yyyy|-|0\" errortext=\""+cTranslations[2][iLanguageIdx] + 
		    			    "\" label=\"" + cTranslations[3][iLanguageIdx] + "\">");
		print("<content>");
		print(resolve("%P_NA%"));
		print("</content>");
		print("</attr>");
		print("</attrset>");

		print("<attrset>");
		// The upper-bound picker, labelled by row 4, shows the current P_VOOR. submitSection reads
		// both pickers as F_NA and F_VOOR.
		print("<attr fieldtype=\"date_picker\" id=\"F_VOOR\" lalign=\"right\" validate=\"date|dd/mm/yyyy|-|0\" errortext=\""+cTranslations[2][iLanguageIdx] + 
		    			    "\" label=\"" + cTranslations[4][iLanguageIdx] + "\">");
		print("<content>");
		print(resolve("%P_VOOR%"));
		print("</content>");
		print("</attr>");
		print("</attrset>");

		// Print date picker end

		print("<attrset>");
		print("<attr fieldtype=\"submit_button\" id=\"refresh\" button_label=\""+ cTranslations[5][iLanguageIdx] + 
			"\" fspan=\"1\" lspan=\"1\" align=\"right\">");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		print("<attr fieldtype=\"thinstripe\" width=\"100%\">");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		// sortcall reopens this dialog with the current P_NA and P_VOOR in the link, so a re-sort
		// keeps the date filter.
		print("<attr fieldtype=\"table_list\" id=\"F_OBJ_ID\" width=\"100%\" sortcall=\"");
		print(resolve("%DD_URL%"));
		print("=");
		print(resolve("%cddid%"));
		print("&amp;P_NA=");
		print(resolve("%P_NA%"));
		print("&amp;P_VOOR=");
		print(resolve("%P_VOOR%"));
		print("\" sort=\"");
		print(resolve("%SORT%"));
		print("\">");
		// Header row Start
		print("<header>");
		// The first column has no sort attribute; each row fills it with EVENT_DATE.
		print(cTranslations[6][iLanguageIdx] + "");
		print("</header>");

		print("<header sort=\"");
		print("ATTR1_VALUE");
		print("\">");
		print(resolve("%HEADER1%"));
		print("</header>");

		print("<header sort=\"");
		print("ATTR2_VALUE");
		print("\">");
		print(resolve("%HEADER2%"));
		print("</header>");

		print("<header sort=\"");
		print("ATTR3_VALUE");
		print("\">");
		print(resolve("%HEADER3%"));
		print("</header>");

		print("<header sort=\"");
		print("ATTR4_VALUE");
		print("\">");
		print(resolve("%HEADER4%"));
		print("</header>");

		print("<header sort=\"");
		print("ATTR5_VALUE");
		print("\">");
		print(resolve("%HEADER5%"));
		print("</header>");

		// These header conditions mirror the icon conditions in the item rows below. Keep them in
		// step so header and row cells line up.
		if (!resolve("%PERM_EDIT%").equals("true")) {
			print("<header width=\"16px\">");
			print("</header>");
			}
		if (!resolve("%PERM_DELETE%").equals("true")) {
			print("<header width=\"16px\">");
			print("</header>");
			}
		if (!resolve("%PERM_PERMISSION%").equals("true")) {
			print("<header width=\"16px\">");
			print("</header>");
			}
		// Header row end

		//items row start
		if(!resolve("%OBJECT_ID%").equals("")) {
			Loop lLoop63 = newLoop();
			lLoop63.setOver("listobject");
			lLoop63.start();
			while (lLoop63.isTrue()) {
				print("<item value=\"");
				print(resolve("%OBJECT_ID%"));
				print("\">");
				print("<label>");
				// EVENT Value
				print(resolve("%EVENT_DATE%"));
				print("</label>");

				// The second column links to NGKObjectDetails, passing the model, the object, the
				// RPT value, the date filter and the page index.
				print("<label detailscall=\"");
				print(resolve("%DD_URL%"));
				print("=NGKObjectDetails&amp;P_MOD_ID=");
				print(resolve("%P_MOD_ID%"));
				print("&amp;P_OBJ_ID=");
				print(resolve("%OBJECT_ID%"));
				print("&amp;RPT=GeRpt02");
				print("&amp;P_NA=");
				print(resolve("%P_NA%"));
				print("&amp;P_VOOR=");
				print(resolve("%P_VOOR%"));
				print("&amp;P_NGKSTAT=");
				print(resolve("%P_NGKSTAT%"));
				print("&amp;PAGE_INDEX=");
				print(resolve("%PAGE_INDEX%"));
				print("\">");
				// Business attributes value data
				print(resolve("%ATTR1_VALUE%"));
				print("</label>");

				print("<label>");
				// Business attributes value data
				print(resolve("%ATTR2_VALUE%"));
				print("</label>");

				print("<label>");
				// Business attributes value data
				print(resolve("%ATTR3_VALUE%"));
				print("</label>");

				print("<label>");
				// Business attributes value data
				print(resolve("%ATTR4_VALUE%"));
				print("</label>");

				print("<label>");
				// Business attributes value data
				print(resolve("%ATTR5_VALUE%"));
				print("</label>");

				// Each icon is printed when its PERM value is anything but 'true'. listobject's
				// decode gives 'true' for a 0 permission column, so the icon appears for a
				// non-zero one.
				if (!resolve("%PERM_EDIT%").equals("true")) {
				print("<label image=\"images/icons/edit.png\" target=\"kpwindowoverlay\" detailscall=\"");
				print(resolve("%DD_URL%"));
				print("=DMOObjectAddEdit&amp;P_MOD_ID=");
				print(resolve("%P_MOD_ID%"));
				print("&amp;P_OBJ_ID=");
				print(resolve("%OBJECT_ID%"));
				print("\">");
				print("</label>");
				}
				if (!resolve("%PERM_DELETE%").equals("true")) {
				print("<label image=\"images/icons/delete.png\" target=\"kpwindowoverlay\" detailscall=\"");
				print(resolve("%DD_URL%"));
				print("=DMOObjectDelete&amp;P_MOD_ID=");
				print(resolve("%P_MOD_ID%"));
				print("&amp;P_OBJ_ID=");
				print(resolve("%OBJECT_ID%"));
				print("\">");
				print("</label>");
				}

				if (!resolve("%PERM_PERMISSION%").equals("true")) {
				// The lock link names the object parameter P_OBJECT_ID rather than P_OBJ_ID, and
				// passes ATTR1_VALUE as the object name.
				print("<label image=\"images/icons/lock.png\" detailscall=\"");
				print(resolve("%DD_URL%"));
				print("=DMOObjectAuthorization&amp;P_MOD_ID=");
				print(resolve("%P_MOD_ID%"));
				print("&amp;P_OBJECT_ID=");
				print(resolve("%OBJECT_ID%"));
				print("&amp;P_OBJECT_NAME=");
				print(resolve("%ATTR1_VALUE%"));
				print("\">");
				print("</label>");
				}
				print("</item>");
			}
			lLoop63.finish();
		}
		// Items row end
		// Pager Details START
		print("<pager index=\"PAGE_INDEX\" position=\"bottom\" pagecall=\"");
		print(resolve("%DD_URL%"));
		print("=");
		print(resolve("%cddid%"));
		// Emits the text \%F_NA\% and \%F_VOOR\% as written instead of values resolved here,
		// unlike sortcall, which embeds the current P_NA and P_VOOR.
		print("&amp;P_NA=\\%F_NA\\%&amp;P_VOOR=\\%F_VOOR\\%");
		print("\" pageindex=\"PAGE_INDEX\" current=\"");
		print(resolve("%PAGE_INDEX%"));
		print("\" pagesize=\"P_ITEMS_PER_PAGE\" pagerlabel=\"");
		print(resolve("%CURRENTFIRST%"));
		print("-");
		print(resolve("%CURRENTLAST%"));
		print(" " + cTranslations[7][iLanguageIdx] + " ");
		print(resolve("%TOTAL_ITEMS%"));
		print(" " + cTranslations[8][iLanguageIdx] + "\">");
		// The first and last buttons point at page 1 and TOTAL_PAGES, and previous and next point
		// at PREV_PAGE and NEXT_PAGE. The numbered pages from listpagenumber sit between them.
		print("<page page_index=\"" + "1" + "\" label=\"" + cTranslations[9][iLanguageIdx] + "\">");
		print("</page>");
		print("<page page_index=\"" + resolve("%PREV_PAGE%") + "\" label=\"" + cTranslations[10][iLanguageIdx] + "\">");
		print("</page>");
		Loop lLoop68 = newLoop();
		lLoop68.setOver("listpagenumber");
		lLoop68.start();
		while (lLoop68.isTrue()) {
			print("<page page_index=\"");
			print(resolve("%PAGER%"));
			print("\" label=\"");
			print(resolve("%PAGER%"));
			print("\">");
			print("</page>");
		}
		lLoop68.finish();
		print("<page page_index=\"" + resolve("%NEXT_PAGE%") + "\" label=\"" + cTranslations[11][iLanguageIdx] + "\">");
		print("</page>");
		print("<page page_index=\"" + resolve("%TOTAL_PAGES%") + "\" label=\"" + cTranslations[12][iLanguageIdx] + "\">");
		print("</page>");

		// Fixed page-size choices; 25 matches the session fallback for ITEMS_PER_PAGE.
		print("<pagesize prefix=\"" + cTranslations[13][iLanguageIdx] + "\">");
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

	@Override
	protected void submitSection() {
		// Same role check as in loadSection.
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals("")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		}
		iLanguageIdx = getLanguageIdx(cLanguages);

		// Only a target of exactly refresh or Submit redirects, since comma wrapping stops partial
		// matches. Any other target returns with no action.
		if(",refresh,Submit,".contains("," + getTarget() + ",")) {
			Redirect lRedirect80 = newRedirect();
			lRedirect80.start();
			// Reloads this dialog with the picked dates, URL-escaped, as P_NA and P_VOOR, which
			// loadSection reads as the filter. PAGE_INDEX and SORT are not carried.
			lRedirect80.append("cddid=" + resolve("%cddid%", Dialog.ESCAPING.URL) + "&P_NA=" + resolve("%F_NA%", Dialog.ESCAPING.URL) + "&P_VOOR=" + resolve("%F_VOOR%", Dialog.ESCAPING.URL) + "");
			lRedirect80.finish();
		return;
		}
	}

	/**
	 * Position in this array matches the column of cTranslations: 1 is Dutch and 2 is English.
	 * Slot 0 is null and lines up with column 0, which holds each entry's name.
	 */
	private static final String[] cLanguages = {	null, "nl", "en"	};
	/**
	 * dialogSection reads these rows by index, so inserting or reordering a row shifts every later
	 * label.
	 */
	private static final String[][] cTranslations = {
		{"DMOObjectInfo.cap", "Info", "", },
		{"NGKGeboren.cap", "- geboren in aangegeven periode", "- born in specified period", },
		{"PeriodeEindDatum.err", "PeriodeEindDatum.err", "PeriodeEindDatum.err", },
		{"NGKGeborenDatumNa.sn", "Geboren na", "Born after", },
		{"NGKGeborenDatumVoor.sn", "Geboren voor", "Born before", },
		{"DMOSearch.btn", "Zoeken", "Search", },
		{"NGKDatum.sn", "Datum", "Date", },
		{"PageFrom", "van", "of", },
		{"PageTotal", "totaal", "total", },
		{"PageFirst.cmd", "&lt;&lt;", "&lt;&lt;", },
		{"PagePrevious.cmd", "&lt;", "&lt;", },
		{"PageNext.cmd", "&gt;", "&gt;", },
		{"PageLast.cmd", "&gt;&gt;", "&gt;&gt;", },
		{"PageSize", "Aantal items per pagina:", "Number of entries per page:", },
	};
}
