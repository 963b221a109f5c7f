/*
 * Builds a paged report of model objects whose event date falls between two entered dates,
 * described as an XML dialog. loadSection checks the caller's role, then fills engine variables
 * with fixed ids and defaults. It runs the queries that produce the model headers, the page of
 * matching objects and the pager numbers. dialogSection checks the role again and prints the
 * dialog from those %NAME% values: two date pickers, a search button, a sortable object table with
 * per-row action icons, and a pager. submitSection turns a refresh or Submit into a redirect to
 * the same dialog, carrying the entered dates as P_NA and P_VOOR.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.evlavel.cheyenne.engine.components.Sql.InOutType;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Overrides the Dialog hooks initialize, loadSection, dialogSection and submitSection; the three
 * section methods each repeat the same role check before doing anything else.
 */
public class NGKGeRpt04 extends Dialog {
	/**
	 * Used as the column index into cTranslations, whose columns follow the order of cLanguages;
	 * each section sets it again before printing translated text.
	 */
	private int iLanguageIdx;	
	/**
	 * Holds the value of the "role" annotation as a comma-separated list of allowed roles; when it
	 * is null, the role check is skipped.
	 */
	private String iAuthRoles;	
	/**
	 * Static, so every instance of this dialog shares the same logger.
	 */
	private static Logger log4j = Log4jUtil.createLogger();

	@Override
	protected void initialize() {
		setLegacyMode(false);
	}	

	@Override
	protected void loadSection() {
		// Authorization runs first, so no query or assignment below happens for a caller that
		// lacks the role.
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			// A null or empty role is rejected here, before the membership test, with a message of
			// its own.
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");				
			}
			// Wrapping both sides in commas matches whole entries only: with roles "admin,editor",
			// the role "edit" becomes ",edit," and is not found in ",admin,editor,". A space after
			// a comma counts as part of the role name.
			if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");				
			}			
		}
		
		this.iLanguageIdx = getLanguageIdx(this.cLanguages);
		Assign lAssign1 = this.newAssign();
		lAssign1.start();
		// Copies each feedback value into the variable of the same name, resolved without
		// escaping.
		lAssign1.assign("FEEDBACK_OK", "" + "" + this.resolve("%FEEDBACK_OK%", ESCAPING.NONE) + "" + "");
		lAssign1.assign("FEEDBACK_ERROR", "" + "" + this.resolve("%FEEDBACK_ERROR%", ESCAPING.NONE) + "" + "");
		lAssign1.finish();
		Sql lSql2 = this.newSql();
		// The result is stored under the id VANDAAG; the default dates below resolve %VANDAAG% to
		// today's date in DD-MM-YYYY form.
		lSql2.setId("VANDAAG");
		lSql2.start();
		lSql2.append("SELECT TO_CHAR(SYSDATE, 'DD-MM-YYYY')  \"VANDAAG\" FROM DUAL\n");
		lSql2.finish();
		
		// Model ID
		Assign lAssign3 = this.newAssign();
		lAssign3.start();
		// The model id is bound into modeldetailsbyid and OBJECTLIST and is also written into
		// every detail and action link.
		lAssign3.assign("P_MOD_ID", "1818");
		lAssign3.finish();
		
		// Question ID - first question by which can be filtered
		Assign lAssign4 = this.newAssign();
		lAssign4.start();
		lAssign4.assign("P_QUESTION_ID_GEBEURTENIS", "35594");
		lAssign4.finish();
		
		// Answer ID - first answer by which can be filtered
		Assign lAssign5 = this.newAssign();
		lAssign5.start();
		// Compared with grid1.questionanswer_id, so only objects that gave this answer are listed.
		lAssign5.assign("P_ANSWER_ID_GEBEURTENIS", "20502");
		lAssign5.finish();
		
		// Question ID - second question by which can be filtered
		Assign lAssign6 = this.newAssign();
		lAssign6.start();
		// grid2 holds the answers to this question; its answer_date is the event date that is
		// filtered, shown as EVENT_DATE and used as the default sort.
		lAssign6.assign("P_QUESTION_ID_DATUM", "35598");
		lAssign6.finish();
		
		// ***** Standaard waarden *****	
		Assign lAssign7 = this.newAssign();
		lAssign7.setDefault("" + "" + this.resolve("%VANDAAG%", ESCAPING.NONE) + "" + "");
		lAssign7.start();
		lAssign7.assign("P_NA", "" + "" + this.resolve("%P_NA%", ESCAPING.NONE) + "" + "");
		lAssign7.finish();
		Assign lAssign8 = this.newAssign();
		lAssign8.setDefault("" + "" + this.resolve("%VANDAAG%", ESCAPING.NONE) + "" + "");
		lAssign8.start();
		lAssign8.assign("P_VOOR", "" + "" + this.resolve("%P_VOOR%", ESCAPING.NONE) + "" + "");
		lAssign8.finish();
		
		// Get model details
		Sql lSql9 = this.newSql();
		lSql9.start();
		lSql9.append("SELECT\n");
		// decode turns a stored 0 into the string 'true' and any other value into 'false'.
		lSql9.append("decode(perm_view, 0, 'true', 'false')	PERM_VIEW,\n");
		lSql9.append("decode(perm_add, 0, 'true', 'false')	PERM_ADD,\n");
		lSql9.append("model_name,\n");
		lSql9.append("attr1_value HEADER1,\n");
		// Each scalar subquery looks up the display type name of the question behind one header
		// column; max() collapses several matches into the single value a select-list subquery
		// must return. The HEADERn_TYPE values are later bound into the list query to decide on
		// currency formatting.
		lSql9.append("(select max(d.displaytype_name) from xam_displaytype d, xam_context_question c, dmo_model m\n");
		lSql9.append("where m.context_id = c.context_id and d.displaytype_id = c.displaytype_id\n");
		lSql9.append("and c.question_id = attr1_id) header1_type,\n");
		lSql9.append("attr2_value HEADER2,\n");
		lSql9.append("(select max(d.displaytype_name) from xam_displaytype d, xam_context_question c, dmo_model m\n");
		lSql9.append("where m.context_id = c.context_id and d.displaytype_id = c.displaytype_id\n");
		lSql9.append("and c.question_id = attr2_id) header2_type,\n");
		lSql9.append("attr3_value HEADER3,\n");
		lSql9.append("(select max(d.displaytype_name) from xam_displaytype d, xam_context_question c, dmo_model m\n");
		lSql9.append("where m.context_id = c.context_id and d.displaytype_id = c.displaytype_id\n");
		lSql9.append("and c.question_id = attr3_id) header3_type,\n");
		lSql9.append("attr4_value HEADER4,\n");
		lSql9.append("(select max(d.displaytype_name) from xam_displaytype d, xam_context_question c, dmo_model m\n");
		lSql9.append("where m.context_id = c.context_id and d.displaytype_id = c.displaytype_id\n");
		lSql9.append("and c.question_id = attr4_id) header4_type,\n");
		lSql9.append("attr5_value HEADER5,\n");
		lSql9.append("(select max(d.displaytype_name) from xam_displaytype d, xam_context_question c, dmo_model m\n");
		lSql9.append("where m.context_id = c.context_id and d.displaytype_id = c.displaytype_id\n");
		lSql9.append("and c.question_id = attr5_id) header5_type\n");
		// Each addParameters call comes just before the text that holds its ?, so the binding
		// order follows the order of the placeholders: model id first, then user id.
		lSql9.addParameters(this.resolve("%P_MOD_ID%", ESCAPING.NONE), InOutType.IN);
		lSql9.addParameters(this.resolve("%THIS_USER_ID%", ESCAPING.NONE), InOutType.IN);
		lSql9.append("FROM TABLE(DMO_MODELS.modeldetailsbyid(?, ?))\n");
		lSql9.finish();
		Assign lAssign10 = this.newAssign();
		// When no SORT is given, the list is ordered by event date.
		lAssign10.setDefault("grid2.answer_date");
		lAssign10.start();
		lAssign10.assign("SORT", "" + "" + this.resolve("%SORT%", ESCAPING.NONE) + "" + "");
		lAssign10.finish();
		Assign lAssign11 = this.newAssign();
		// Page numbers start at 1; the row window and the pager arithmetic both assume this.
		lAssign11.setDefault("1");
		lAssign11.start();
		lAssign11.assign("PAGE_INDEX", "" + "" + this.resolve("%PAGE_INDEX%", ESCAPING.NONE) + "" + "");
		lAssign11.finish();
		Assign lAssign12 = this.newAssign();
		// P_ITEMS_PER_PAGE falls back to the current ITEMS_PER_PAGE, and the next assignment
		// stores the result back in session scope with 25 as the fallback. A page size picked in
		// the pager therefore stays in effect on later requests.
		lAssign12.setDefault("" + "" + this.resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE) + "" + "");
		lAssign12.start();
		lAssign12.assign("P_ITEMS_PER_PAGE", "" + "" + this.resolve("%P_ITEMS_PER_PAGE%", ESCAPING.NONE) + "" + "");
		lAssign12.finish();
		Assign lAssign13 = this.newAssign();
		lAssign13.setScope("session");
		lAssign13.setDefault("25");
		lAssign13.start();
		lAssign13.assign("ITEMS_PER_PAGE", "" + "" + this.resolve("%P_ITEMS_PER_PAGE%", ESCAPING.NONE) + "" + "");
		lAssign13.finish();
		// The object list query runs only when P_NA is non-empty; P_VOOR is not checked here.
		if (!this.resolve("%P_NA%").equals("")) {
			Sql lSql14 = this.newSql();
			// Stored under the id listobject, which the row loop in dialogSection iterates over.
			lSql14.setId("listobject");
			lSql14.start();
			// Three levels are needed: the inner query filters and sorts, the middle one numbers
			// the sorted rows with ROWNUM, and the outer one keeps one page. ROWNUM at the same
			// level as ORDER BY would number rows before sorting.
			lSql14.append("SELECT t.* FROM (\n");
			lSql14.append("SELECT\n");
			lSql14.append("s.*,\n");
			lSql14.append("ROWNUM rnum FROM (\n");
			lSql14.append("SELECT\n");
			lSql14.append("obj.OBJECT_ID,\n");
			lSql14.append("obj.OBJECT_NAME,\n");
			lSql14.append("obj.OWNER,\n");
			lSql14.append("TO_CHAR(grid2.answer_date,'DD-MM-YYYY') \"EVENT_DATE\",\n");
			lSql14.append("decode(obj.perm_edit, 0, 'true', 'false')	PERM_EDIT,\n");
			lSql14.append("decode(obj.perm_delete, 0, 'true', 'false')	PERM_DELETE,\n");
			lSql14.append("decode(obj.perm_permission, 0, 'true', 'false')	PERM_PERMISSION,\n");
			// When the first attribute is null, the object name is shown instead.
			lSql14.append("nvl(obj.ATTR1_VALUE,obj.OBJECT_NAME) ATTR1_VALUE,\n");
			lSql14.addParameters(this.resolve("%HEADER2_TYPE%", ESCAPING.NONE), InOutType.IN);
			// When the header type is 'Valuta', the value is converted to a number and shown with
			// two decimals, so '1234.5' becomes '1234.50'. trim removes the leading sign position
			// that to_char adds. Other types pass the raw text through.
			lSql14.append("decode(?, 'Valuta', trim(to_char(to_number(obj.ATTR2_VALUE),'99999999999.99')),attr2_value) ATTR2_VALUE,\n");
			lSql14.addParameters(this.resolve("%HEADER3_TYPE%", ESCAPING.NONE), InOutType.IN);
			lSql14.append("decode(?, 'Valuta', trim(to_char(to_number(obj.ATTR3_VALUE),'99999999999.99')),attr3_value) ATTR3_VALUE,\n");
			lSql14.addParameters(this.resolve("%HEADER4_TYPE%", ESCAPING.NONE), InOutType.IN);
			lSql14.append("decode(?, 'Valuta', trim(to_char(to_number(obj.ATTR4_VALUE),'99999999999.99')),attr4_value) ATTR4_VALUE,\n");
			lSql14.addParameters(this.resolve("%HEADER5_TYPE%", ESCAPING.NONE), InOutType.IN);
			lSql14.append("decode(?, 'Valuta', trim(to_char(to_number(obj.ATTR5_VALUE),'99999999999.99')),attr5_value) ATTR5_VALUE,\n");
			lSql14.append("obj.CREATED_BY,\n");
			lSql14.append("obj.CREATED_DATE,\n");
			lSql14.append("obj.MODIFIED_DATE,\n");
			lSql14.append("obj.ORG_ID,\n");
			lSql14.append("obj.DEFAULT_DOCUMENT_ID,\n");
			// The analytic count repeats the total number of matching rows, counted before the
			// page window is applied, on every row; the pager block reads it back as %COUNTALL%.
			lSql14.append("COUNT (*) OVER () countall\n");
			lSql14.append("FROM\n");
			lSql14.addParameters(this.resolve("%P_QUESTION_ID_GEBEURTENIS%", ESCAPING.NONE), InOutType.IN);
			lSql14
					.append("TABLE (xam_grid.get_answers ('*', CAST(? AS VARCHAR2(1024)), 'last')) grid1,\n");
			lSql14.addParameters(this.resolve("%P_QUESTION_ID_DATUM%", ESCAPING.NONE), InOutType.IN);
			lSql14
					.append("TABLE (xam_grid.get_answers ('*', CAST(? AS VARCHAR2(1024)), 'last')) grid2,\n");
			// OBJECTLIST takes the model id and the user id, both cast to NUMBER.
			lSql14.addParameters(this.resolve("%P_MOD_ID%", ESCAPING.NONE), InOutType.IN);
			lSql14.addParameters(this.resolve("%THIS_USER_ID%", ESCAPING.NONE), InOutType.IN);
			lSql14
					.append("xam_subject xs, TABLE(DMO_OBJECTS.OBJECTLIST(CAST(? AS NUMBER), CAST(? AS NUMBER))) obj\n");
			lSql14.addParameters(this.resolve("%P_ANSWER_ID_GEBEURTENIS%", ESCAPING.NONE), InOutType.IN);
			lSql14.append("WHERE grid1.questionanswer_id = ?\n");
			lSql14.addParameters(this.resolve("%P_NA%", ESCAPING.NONE), InOutType.IN);
			// Both date comparisons are strict and the dates convert to midnight, so equal P_NA
			// and P_VOOR values, such as both defaulting to today, match no rows.
			lSql14.append("AND grid2.answer_date > TO_DATE(?,'DD-MM-YYYY')\n");
			lSql14.addParameters(this.resolve("%P_VOOR%", ESCAPING.NONE), InOutType.IN);
			lSql14.append("AND grid2.answer_date < TO_DATE(?,'DD-MM-YYYY')\n");
			// The (+) marks grid2 as the outer side, but the next condition requires a non-null
			// answer_date, so grid1 rows without a date are still dropped.
			lSql14.append("AND grid1.set_sequence = grid2.set_sequence(+)\n");
			lSql14.append("AND (NOT grid2.answer_date is null)\n");
			lSql14
					.append("and grid1.intake_id = grid2.intake_id and grid1.subject_id = xs.subject_id and xs.ext_id = obj.object_id\n");
			// The column name is written into the SQL text, not bound, because ORDER BY cannot
			// take a bind value for a column.
			lSql14.append("ORDER BY " + this.resolveColumnName("SORT") + "\n");
			lSql14.append(") s\n");
			lSql14.append(") t\n");
			// The four values fill the four ? marks of the window below in order: page, size,
			// page, size.
			lSql14.addParameters(this.resolve("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
			lSql14.addParameters(this.resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), InOutType.IN);
			lSql14.addParameters(this.resolve("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
			lSql14.addParameters(this.resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), InOutType.IN);
			// Example: page 3 at 25 items per page keeps RNUM 51 through 75.
			lSql14.append("WHERE t.RNUM >= ((? - 1)*?+1) AND t.RNUM <= (?*?)\n");
			lSql14.finish();
		}
		// An anonymous PL/SQL block computes the pager values; each OUT parameter, such as
		// TOTAL_ITEMS or FIRST_PAGE, names the variable that dialogSection later resolves.
		Sql lSql15 = this.newSql();
		lSql15.start();
		lSql15.append("DECLARE\n");
		lSql15.append("nextpage number;\n");
		lSql15.append("prevpage number;\n");
		lSql15.append("totalpages number;\n");
		lSql15.append("totalitems number;\n");
		lSql15.append("pagerstart number;\n");
		lSql15.append("pagerend number;\n");
		lSql15.append("currentlast number;\n");
		lSql15.append("currentfirst number;\n");
		lSql15.append("BEGIN\n");
		// Takes element 1 of the COUNTALL value split on commas; nvl turns a null result into 0
		// items.
		lSql15.addParameters(this.resolve("%COUNTALL%", ESCAPING.NONE), InOutType.IN);
		lSql15.append("totalitems := nvl(TO_NUMBER(LIST_ELEMENT(?, 1, ',')),0);\n");
		lSql15.addParameters(this.resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), InOutType.IN);
		// Example: 51 items at 25 per page gives CEIL(2.04) = 3 pages. With 0 items GREATEST
		// makes it 1 page.
		lSql15.append("totalpages := nvl(GREATEST(CEIL(totalitems/?),1),1);\n");
		// Example: page 3 gives prevpage 2, while page 1 stays at 1.
		lSql15.addParameters(this.resolve("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
		lSql15.addParameters(this.resolve("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
		lSql15.append("if(? > 1) then prevpage := ?-1; else prevpage := 1; end if;\n");
		// nextpage stops at the last page: page 3 of 3 gives 3, and page 2 of 3 gives 3.
		lSql15.addParameters(this.resolve("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
		lSql15.addParameters(this.resolve("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
		lSql15.append("if(? < totalpages) then nextpage := ?+1; else nextpage := totalpages; end if;\n");
		lSql15.addParameters("TOTAL_ITEMS", InOutType.OUT);
		lSql15.append("? := totalitems;\n");
		lSql15.addParameters(this.resolve("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
		lSql15.addParameters(this.resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), InOutType.IN);
		// Example: page 2 at 25 per page starts at item 26.
		lSql15.append("currentfirst := (? - 1)*?+1;\n");
		// With no items, the first item is set to 0 so that the label reads 0-0.
		lSql15.append("if totalitems = 0 then\n");
		lSql15.append("currentfirst := totalitems;\n");
		lSql15.append("end if;\n");
		lSql15.addParameters("CURRENTFIRST", InOutType.OUT);
		lSql15.append("? := currentfirst;\n");
		lSql15.addParameters(this.resolve("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
		lSql15.addParameters(this.resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), InOutType.IN);
		// Example: page 3 at 25 per page gives 75, which the next step lowers to 51 when there are
		// only 51 items.
		lSql15.append("currentlast := (?*?);\n");
		lSql15.append("if totalitems < currentlast  then\n");
		lSql15.append("currentlast := totalitems;\n");
		lSql15.append("end if;\n");
		lSql15.addParameters("CURRENTLAST", InOutType.OUT);
		lSql15.append("? := currentlast;\n");
		lSql15.addParameters("TOTAL_PAGES", InOutType.OUT);
		lSql15.append("? := totalpages;\n");
		lSql15.addParameters("PREV_PAGE", InOutType.OUT);
		lSql15.append("? := prevpage;\n");
		lSql15.addParameters("NEXT_PAGE", InOutType.OUT);
		lSql15.append("? := nextpage;\n");
		// Chooses a window of up to five page numbers around the current page. With 10 pages: page
		// 2 gives 1 to 5, page 9 gives 6 to 10, and page 6 gives 4 to 8. With 4 pages in total,
		// the window is 1 to 4.
		lSql15.append("if (totalpages <= 5) then\n");
		lSql15.append("pagerstart := 1;\n");
		lSql15.append("pagerend := totalpages;\n");
		lSql15.addParameters(this.resolve("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
		lSql15.append("elsif(? <= 2) then\n");
		lSql15.append("pagerstart := 1;\n");
		lSql15.append("pagerend := 5;\n");
		lSql15.addParameters(this.resolve("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
		lSql15.append("elsif (? >= (totalpages-1)) then\n");
		lSql15.append("pagerstart := totalpages-4;\n");
		lSql15.append("pagerend := totalpages;\n");
		lSql15.append("else\n");
		lSql15.addParameters(this.resolve("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
		lSql15.append("pagerstart := ?-2;\n");
		lSql15.addParameters(this.resolve("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
		lSql15.append("pagerend := ?+2;\n");
		lSql15.append("end if;\n");
		lSql15.addParameters("FIRST_PAGE", InOutType.OUT);
		lSql15.append("? := pagerstart;\n");
		lSql15.addParameters("LAST_PAGE", InOutType.OUT);
		lSql15.append("? := pagerend;\n");
		lSql15.append("END;\n");
		lSql15.finish();
		Sql lSql16 = this.newSql();
		// Stored under the id listpagenumber; the rows returned for the FIRST_PAGE to LAST_PAGE
		// window are read as PAGER by the page-link loop.
		lSql16.setId("listpagenumber");
		lSql16.start();
		lSql16.append("SELECT\n");
		lSql16.append("COLUMN_VALUE	PAGER\n");
		lSql16.addParameters(this.resolve("%FIRST_PAGE%", ESCAPING.NONE), InOutType.IN);
		lSql16.addParameters(this.resolve("%LAST_PAGE%", ESCAPING.NONE), InOutType.IN);
		lSql16.append("FROM TABLE(LIST_NUMBER(?, ?))\n");
		lSql16.finish();
	}

	@Override
	protected void dialogSection() {
		// Same comma-delimited role check as in loadSection, enforced again in this section.
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");				
			}
			if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");				
			}			
		}	
		
		iLanguageIdx = getLanguageIdx(this.cLanguages);
		// The dialog name is the text of translation row 0, then the model name, then the text of
		// row 1.
		this.print(
				"<diag revision=\"$Revision: 1.4 $\" name=\""
				+ this.cTranslations[0][iLanguageIdx]
				+ " ");
		this.print(this.resolve("%MODEL_NAME%"));
		this.print(" " + this.cTranslations[1][iLanguageIdx] + "\" klantlogo=\"");
		this.print(this.resolve("%COMM_LOGO%"));
		this.print("\" id=\"");
		this.print(this.resolve("%cddid%"));
		this.print("\" debug=\"");
		this.print(this.resolve("%DD_DIAG_DEBUG%"));
		this.print("\" css=\"");
		// The resolve is nested: it first resolves cmode, then the variable named by that value
		// plus _CSS. A cmode of X reads %X_CSS%.
		this.print(this.resolve("%" + this.resolve("%cmode%") + "_CSS%"));
		this.print("\" user=\"");
		this.print(this.resolve("%cusername%"));
		this.print("\" base=\"");
		this.print(this.resolve("%DD_PUB_BASE_URL%"));
		this.print("/\" sub_base=\"");
		this.print(this.resolve("%DD_SUB_NAME%"));
		this.print("\">");
		this.print("<attrset>");
		// The field is named F_NA but shows the current P_NA value; submitSection copies F_NA back
		// into P_NA.
		this.print(
				"<attr fieldtype=\"date_picker\" id=\"F_NA\" lspan=\"1\" fspan=\"1\" lalign=\"right\" validate=\"date|dd/mm/yyyy|-|0\" errortext=\""
				+ this.cTranslations[2][iLanguageIdx]
				+ "\" label=\"" + this.cTranslations[3][iLanguageIdx] + "\">");
		this.print("<content>");
		this.print(this.resolve("%P_NA%"));
		this.print("</content>");
		this.print("</attr>");
		this.print("</attrset>");
		this.print("<attrset>");
		this.print(
				"<attr fieldtype=\"date_picker\" id=\"F_VOOR\" lalign=\"right\" validate=\"date|dd/mm/yyyy|-|0\" errortext=\""
				+ this.cTranslations[2][iLanguageIdx]
				+ "\" label=\"" + this.cTranslations[4][iLanguageIdx] + "\">");
		this.print("<content>");
		this.print(this.resolve("%P_VOOR%"));
		this.print("</content>");
		this.print("</attr>");
		this.print("</attrset>");
		this.print("<attrset>");
		// The id "refresh" is one of the two targets that submitSection turns into a redirect.
		this.print(
				"<attr fieldtype=\"submit_button\" id=\"refresh\" button_label=\""
				+ this.cTranslations[5][iLanguageIdx]
				+ "\" fspan=\"1\" lspan=\"1\" align=\"right\">");
		this.print("</attr>");
		this.print("</attrset>");
		this.print("<attrset>");
		this.print("<attr fieldtype=\"thinstripe\" width=\"100%\">");
		this.print("</attr>");
		this.print("</attrset>");
		this.print("<attrset>");
		this.print(
				"<attr fieldtype=\"table_list\" id=\"F_OBJ_ID\" width=\"100%\" sortcall=\"");
		this.print(this.resolve("%DD_URL%"));
		this.print("=");
		this.print(this.resolve("%cddid%"));
		// The Java literal \\% prints \%, so \%F_NA\% and \%F_VOOR\% go out as literal text and
		// are not resolved here.
		this.print("&amp;P_NA=\\%F_NA\\%&amp;P_VOOR=\\%F_VOOR\\%" + "\" sort=\"");
		this.print(this.resolve("%SORT%"));
		this.print("\">");
		this.print("<header>");
		// The first column has a translated title and no sort attribute; every row fills it with
		// EVENT_DATE.
		this.print("" + this.cTranslations[6][iLanguageIdx] + "");
		this.print("</header>");
		this.print("<header sort=\"ATTR1_VALUE\">");
		this.print(this.resolve("%HEADER1%"));
		this.print("</header>");
		this.print("<header sort=\"ATTR2_VALUE\">");
		this.print(this.resolve("%HEADER2%"));
		this.print("</header>");
		this.print("<header sort=\"ATTR3_VALUE\">");
		this.print(this.resolve("%HEADER3%"));
		this.print("</header>");
		this.print("<header sort=\"ATTR4_VALUE\">");
		this.print(this.resolve("%HEADER4%"));
		this.print("</header>");
		this.print("<header sort=\"ATTR5_VALUE\">");
		this.print(this.resolve("%HEADER5%"));
		this.print("</header>");
		// An empty 16px header is added for each icon column (edit, delete, permission) that the
		// rows print when the flag is not "true". The headers and the row labels must follow the
		// same order, or the columns will not line up.
		if (!this.resolve("%PERM_EDIT%").equals("true")) {
			this.print("<header width=\"16px\">");
			this.print("</header>");
		}
		if (!this.resolve("%PERM_DELETE%").equals("true")) {
			this.print("<header width=\"16px\">");
			this.print("</header>");
		}
		if (!this.resolve("%PERM_PERMISSION%").equals("true")) {
			this.print("<header width=\"16px\">");
			this.print("</header>");
		}
		// The row loop is skipped entirely when %OBJECT_ID% resolves empty.
		if (!this.resolve("%OBJECT_ID%").equals("")) {
			// Inside the loop, each %column% placeholder reads the current listobject row.
			Loop lLoop62 = this.newLoop();
			lLoop62.setOver("listobject");
			lLoop62.start();
			while (lLoop62.isTrue()) {
				this.print("<item value=\"");
				this.print(this.resolve("%OBJECT_ID%"));
				this.print("\">");
				this.print("<label>");
				this.print(this.resolve("%EVENT_DATE%"));
				this.print("</label>");
				this.print("<label detailscall=\"");
				this.print(this.resolve("%DD_URL%"));
				// The detail link carries the model, object, report name, date range, P_NGKSTAT
				// and current page index.
				this.print("=NGKObjectDetails&amp;P_MOD_ID=");
				this.print(this.resolve("%P_MOD_ID%"));
				this.print("&amp;P_OBJ_ID=");
				this.print(this.resolve("%OBJECT_ID%"));
				this.print("&amp;RPT=GeRpt04&amp;P_NA=");
				this.print(this.resolve("%P_NA%"));
				this.print("&amp;P_VOOR=");
				this.print(this.resolve("%P_VOOR%"));
				this.print("&amp;P_NGKSTAT=");
				this.print(this.resolve("%P_NGKSTAT%"));
				this.print("&amp;PAGE_INDEX=");
				this.print(this.resolve("%PAGE_INDEX%"));
				this.print("\">");
				this.print(this.resolve("%ATTR1_VALUE%"));
				this.print("</label>");
				this.print("<label>");
				this.print(this.resolve("%ATTR2_VALUE%"));
				this.print("</label>");
				this.print("<label>");
				this.print(this.resolve("%ATTR3_VALUE%"));
				this.print("</label>");
				this.print("<label>");
				this.print(this.resolve("%ATTR4_VALUE%"));
				this.print("</label>");
				this.print("<label>");
				this.print(this.resolve("%ATTR5_VALUE%"));
				this.print("</label>");
				// The icon is printed when PERM_EDIT is anything other than "true", that is, when
				// decode saw a nonzero perm_edit.
				if (!this.resolve("%PERM_EDIT%").equals("true")) {
					this.print(
							"<label image=\"images/icons/edit.png\" target=\"kpwindowoverlay\" detailscall=\"");
					this.print(this.resolve("%DD_URL%"));
					this.print("=DMOObjectAddEdit&amp;P_MOD_ID=");
					this.print(this.resolve("%P_MOD_ID%"));
					this.print("&amp;P_OBJ_ID=");
					this.print(this.resolve("%OBJECT_ID%"));
					this.print("\">");
					this.print("</label>");
				}
				if (!this.resolve("%PERM_DELETE%").equals("true")) {
					this.print(
							"<label image=\"images/icons/delete.png\" target=\"kpwindowoverlay\" detailscall=\"");
					this.print(this.resolve("%DD_URL%"));
					this.print("=DMOObjectDelete&amp;P_MOD_ID=");
					this.print(this.resolve("%P_MOD_ID%"));
					this.print("&amp;P_OBJ_ID=");
					this.print(this.resolve("%OBJECT_ID%"));
					this.print("\">");
					this.print("</label>");
				}
				if (!this.resolve("%PERM_PERMISSION%").equals("true")) {
					this.print(
							"<label image=\"images/icons/lock.png\" detailscall=\"");
					this.print(this.resolve("%DD_URL%"));
					this.print("=DMOObjectAuthorization&amp;P_MOD_ID=");
					this.print(this.resolve("%P_MOD_ID%"));
					this.print("&amp;P_OBJECT_ID=");
					this.print(this.resolve("%OBJECT_ID%"));
					// ATTR1_VALUE already falls back to the object name, so the object name
					// parameter is filled even when the first attribute is empty.
					this.print("&amp;P_OBJECT_NAME=");
					this.print(this.resolve("%ATTR1_VALUE%"));
					this.print("\">");
					this.print("</label>");
				}
				this.print("</item>");
			}
			lLoop62.finish();
		}
		// The pager reuses the sortcall URL pattern, and its pagesize attribute names
		// P_ITEMS_PER_PAGE, the variable that loadSection stores into the session.
		this.print(
				"<pager index=\"PAGE_INDEX\" position=\"bottom\" pagecall=\"");
		this.print(this.resolve("%DD_URL%"));
		this.print("=");
		this.print(this.resolve("%cddid%"));
		this.print(
				"&amp;P_NA=\\%F_NA\\%&amp;P_VOOR=\\%F_VOOR\\%\" pageindex=\"PAGE_INDEX" + "\" current=\"");
		this.print(this.resolve("%PAGE_INDEX%"));
		this.print("\" pagesize=\"P_ITEMS_PER_PAGE" + "\" pagerlabel=\"");
		// The label reads first-last, then row 7, then the total, then row 8; for 51 items on page
		// 2 at 25 per page it gives "26-50 van 51 totaal" in Dutch.
		this.print(this.resolve("%CURRENTFIRST%"));
		this.print("-");
		this.print(this.resolve("%CURRENTLAST%"));
		this.print(" " + this.cTranslations[7][iLanguageIdx] + " ");
		this.print(this.resolve("%TOTAL_ITEMS%"));
		this.print(" " + this.cTranslations[8][iLanguageIdx] + "\">");
		// The fixed page 1 link and the TOTAL_PAGES link below frame the previous link, the window
		// of numbers and the next link.
		this.print("<page page_index=\"1\" label=\"" + this.cTranslations[9][iLanguageIdx] + "\">");
		this.print("</page>");
		this.print("<page page_index=\"");
		this.print(this.resolve("%PREV_PAGE%"));
		this.print("\" label=\"" + this.cTranslations[10][iLanguageIdx] + "\">");
		this.print("</page>");
		// Prints one page link for each row of listpagenumber, using the number as both index and
		// label.
		Loop lLoop67 = this.newLoop();
		lLoop67.setOver("listpagenumber");
		lLoop67.start();
		while (lLoop67.isTrue()) {
			this.print("<page page_index=\"");
			this.print(this.resolve("%PAGER%"));
			this.print("\" label=\"");
			this.print(this.resolve("%PAGER%"));
			this.print("\">");
			this.print("</page>");
		}
		lLoop67.finish();
		this.print("<page page_index=\"");
		this.print(this.resolve("%NEXT_PAGE%"));
		this.print("\" label=\"" + this.cTranslations[11][iLanguageIdx] + "\">");
		this.print("</page>");
		this.print("<page page_index=\"");
		this.print(this.resolve("%TOTAL_PAGES%"));
		this.print("\" label=\"" + this.cTranslations[12][iLanguageIdx] + "\">");
		this.print("</page>");
		// The four choices include 25, the size the session falls back to in loadSection.
		this.print("<pagesize prefix=\"" + this.cTranslations[13][iLanguageIdx] + "\">");
		this.print("<item value=\"10\">");
		this.print("10");
		this.print("</item>");
		this.print("<item value=\"25\">");
		this.print("25");
		this.print("</item>");
		this.print("<item value=\"50\">");
		this.print("50");
		this.print("</item>");
		this.print("<item value=\"100\">");
		this.print("100");
		this.print("</item>");
		this.print("</pagesize>");
		this.print("</pager>");
		this.print("</attr>");
		this.print("</attrset>");
		this.print("</diag>");
	}

	@Override
	protected void submitSection() {
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");				
			}
			if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");				
			}			
		}	
		
		iLanguageIdx = getLanguageIdx(this.cLanguages);
		// The surrounding commas make this an exact match on "refresh" or "Submit"; any other
		// target leaves the method without a redirect.
		if (",refresh,Submit,".contains("," + this.getTarget() + ",")) {
			Redirect lRedirect79 = this.newRedirect();
			lRedirect79.start();
			// The form fields F_NA and F_VOOR become P_NA and P_VOOR, escaped for URLs; PAGE_INDEX
			// and SORT are not included, so the reloaded dialog uses their defaults.
			lRedirect79.append("cddid=" + this.resolve("%cddid%", ESCAPING.URL)
					+ "&P_NA=" + this.resolve("%F_NA%", ESCAPING.URL)
					+ "&P_VOOR=" + this.resolve("%F_VOOR%", ESCAPING.URL) + "");
			lRedirect79.finish();
			// Returns right after the redirect, so nothing else runs for this submit.
			return;
		}
	}
	
	// Languages array, first entry is always null !!!
	private static final String[] cLanguages = {
		null,
		"nl",
		"en"
		};

	// Translations array,
	// Index corresponds with entries for languages
	private static final String[][] cTranslations = {
		{"DMOObjectInfo.cap", "Info", ""},
		{"NGKOverleden.cap", "- overleden in aangegeven periode", "- deceased in specified period"},
		{"PeriodeEindDatum.err", "PeriodeEindDatum.err", "PeriodeEindDatum.err"},
		{"NGKOverledenDatumNa.sn", "Overleden na", "Deceased after"},
		{"NGKOverledenDatumVoor.sn", "Overleden voor", "Deceased before"},
		{"DMOSearch.btn", "Zoeken", "Search"},
		{"NGKDatum.sn", "Datum", "Date"},
		{"PageFrom", "van", "of"},
		{"PageTotal", "totaal", "total"},
		{"PageFirst.cmd", "&lt;&lt;", "&lt;&lt;"},
		{"PagePrevious.cmd", "&lt;", "&lt;"},
		{"PageNext.cmd", "&gt;", "&gt;"},
		{"PageLast.cmd", "&gt;&gt;", "&gt;&gt;"},
		{"PageSize", "Aantal items per pagina:", "Number of entries per page:"}
	};


}
