/*
 * Builds a paged, sortable list of model objects filtered by one chosen answer to a fixed
 * question, then renders it as dialog markup. loadSection runs first: it checks the role, fills
 * variables, and registers queries. Their result columns become variables that later queries and
 * dialogSection read through resolve, so the order of those blocks matters. dialogSection prints
 * the dropdown, the table rows and the pager from those variables. submitSection turns the
 * dropdown's search or Submit action into a redirect that carries the chosen value back as
 * P_KRING.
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

/**
 * Each of the three section methods repeats the same role check and language lookup before doing
 * its own work, so each section can run on its own request.
 */
public class NGKPaRpt01 extends Dialog {
	/**
	 * The index for the current language. Language index is the poition of the
	 * language code in the array cLanguages. The default language has index 0.
	 */
	private int iLanguageIdx;

	/** authorized roles */
	private String iAuthRoles;

	/** Logger. */
	private static Logger log4j = Log4jUtil.createLogger();

	/**
	 * Runs before the sections, and only sets the engine mode.
	 */
	@Override
	protected void initialize() {
		setLegacyMode(false);
	}

	/**
	 * Sectioname loadSection.
	 */

	@Override
	protected void loadSection() {
		// Check authorization.
		iAuthRoles = getAnnotation("role");
		// A null role annotation turns off the check entirely; a present annotation requires a
		// non-empty current role that appears in it.
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException(
						"Unauthorized for this dialogue. No active role found...");
			}
			// Wrapping both sides in commas forces a whole-entry match: for roles "admin,user",
			// role "user" is found in ",admin,user,", while role "use" is rejected because ",use,"
			// does not occur.
			if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException(
						"Unauthorized for this dialogue");
			}
		}

		// Language settings
		iLanguageIdx = getLanguageIdx(cLanguages);

		// Copies the feedback variables into themselves, so later templates can read them under
		// the same names.
		Assign lAssign1 = newAssign();
		lAssign1.start();
		lAssign1.assign("FEEDBACK_OK", ""
				+ resolve("%FEEDBACK_OK%", ESCAPING.NONE) + "");
		lAssign1.assign("FEEDBACK_ERROR", ""
				+ resolve("%FEEDBACK_ERROR%", ESCAPING.NONE) + "");
		lAssign1.finish();

		// The model id and question id are fixed values. The queries below read them back through
		// resolve, so these assigns must run before those queries.
		Assign lAssign2 = newAssign();
		lAssign2.start();
		lAssign2.assign("P_MOD_ID", "1817");
		lAssign2.finish();

		Assign lAssign3 = newAssign();
		lAssign3.start();
		lAssign3.assign("P_QUESTION_ID", "35425");
		lAssign3.finish();

		// The empty default lets an absent P_KRING resolve to "", which the check before the
		// object query relies on to skip that query.
		Assign lAssign4 = newAssign();
		lAssign4.setDefault("");
		lAssign4.start();
		lAssign4.assign("P_KRING", "" + resolve("%P_KRING%", ESCAPING.NONE)
				+ "");
		lAssign4.finish();

		// Rows of LST_KRING are the options of the popup in dialogSection. Its single placeholder
		// is bound to the fixed question id.
		Sql lSql5 = newSql();
		lSql5.setId("LST_KRING");
		lSql5.start();
		lSql5.addParameters(resolve("%P_QUESTION_ID%", ESCAPING.NONE),
				Sql.InOutType.IN);
		lSql5.append("SELECT QUESTIONANSWER_ID \"LST_KRING_ID\", QUESTIONANSWER_VALUE \"LST_KRING_VALUE\" FROM XAM_QUESTIONANSWER WHERE QUESTION_ID= ?\n");
		lSql5.finish();

		// This query has no id, so its single row's columns appear to become plain variables.
		// Among them are MODEL_NAME, HEADER1 to HEADER5, and HEADER2_TYPE to HEADER5_TYPE, which
		// the object query and the dialog header read. Each scalar subquery takes the max display
		// type name for one attribute question.
		Sql lSql6 = newSql();
		lSql6.start();
		lSql6.append("SELECT\n");
		lSql6.append("decode(perm_view, 0, 'true', 'false')	PERM_VIEW,\n");
		lSql6.append("decode(perm_add, 0, 'true', 'false')	PERM_ADD,\n");
		lSql6.append("model_name,\n");
		lSql6.append("attr1_value HEADER1,\n");
		lSql6.append("(select max(d.displaytype_name) from xam_displaytype d, xam_context_question c, dmo_model m\n");
		lSql6.append("where m.context_id = c.context_id and d.displaytype_id = c.displaytype_id\n");
		lSql6.append("and c.question_id = attr1_id) header1_type,\n");
		lSql6.append("attr2_value HEADER2,\n");
		lSql6.append("(select max(d.displaytype_name) from xam_displaytype d, xam_context_question c, dmo_model m\n");
		lSql6.append("where m.context_id = c.context_id and d.displaytype_id = c.displaytype_id\n");
		lSql6.append("and c.question_id = attr2_id) header2_type,\n");
		lSql6.append("attr3_value HEADER3,\n");
		lSql6.append("(select max(d.displaytype_name) from xam_displaytype d, xam_context_question c, dmo_model m\n");
		lSql6.append("where m.context_id = c.context_id and d.displaytype_id = c.displaytype_id\n");
		lSql6.append("and c.question_id = attr3_id) header3_type,\n");
		lSql6.append("attr4_value HEADER4,\n");
		lSql6.append("(select max(d.displaytype_name) from xam_displaytype d, xam_context_question c, dmo_model m\n");
		lSql6.append("where m.context_id = c.context_id and d.displaytype_id = c.displaytype_id\n");
		lSql6.append("and c.question_id = attr4_id) header4_type,\n");
		lSql6.append("attr5_value HEADER5,\n");
		lSql6.append("(select max(d.displaytype_name) from xam_displaytype d, xam_context_question c, dmo_model m\n");
		lSql6.append("where m.context_id = c.context_id and d.displaytype_id = c.displaytype_id\n");
		lSql6.append("and c.question_id = attr5_id) header5_type\n");
		// Parameters are added in the same order as the ? placeholders they fill. Here the model
		// id and then the user id feed the two placeholders in the FROM line that follows.
		lSql6.addParameters(resolve("%P_MOD_ID%", ESCAPING.NONE), Sql.InOutType.IN);
		lSql6.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE),
				Sql.InOutType.IN);
		lSql6.append("FROM TABLE(DMO_MODELS.modeldetailsbyid(?, ?))\n");
		lSql6.finish();

		// The default sort is the upper-cased first attribute. The value is spliced verbatim into
		// ORDER BY further down.
		Assign lAssign7 = newAssign();
		lAssign7.setDefault("UPPER(ATTR1_VALUE)");
		lAssign7.start();
		lAssign7.assign("SORT", "" + resolve("%SORT%", ESCAPING.NONE) + "");
		lAssign7.finish();

		// The page index defaults to 1, so the paging arithmetic starts at the first row when no
		// page is requested.
		Assign lAssign8 = newAssign();
		lAssign8.setDefault("1");
		lAssign8.start();
		lAssign8.assign("PAGE_INDEX", ""
				+ resolve("%PAGE_INDEX%", ESCAPING.NONE) + "");
		lAssign8.finish();

		// P_ITEMS_PER_PAGE falls back to the session value ITEMS_PER_PAGE. This must run before
		// the next assign overwrites that session value.
		Assign lAssign9 = newAssign();
		lAssign9.setDefault(""
				+ resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE) + "");
		lAssign9.start();
		lAssign9.assign("P_ITEMS_PER_PAGE", ""
				+ resolve("%P_ITEMS_PER_PAGE%", ESCAPING.NONE) + "");
		lAssign9.finish();

		// Stores the page size in session scope with 25 as the default. A size picked once is
		// therefore kept by later requests that send none.
		Assign lAssign10 = newAssign();
		lAssign10.setScope("session");
		lAssign10.setDefault("25");
		lAssign10.start();
		lAssign10.assign("ITEMS_PER_PAGE", ""
				+ resolve("%P_ITEMS_PER_PAGE%", ESCAPING.NONE) + "");
		lAssign10.finish();

		// The object query is registered only once a value has been chosen. Without it, the list
		// and COUNTALL stay empty.
		if (!resolve("%P_KRING%").equals("")) {
			Sql lSql11 = newSql();
			lSql11.setId("listobject");
			lSql11.start();
			// The outer two SELECTs number rows after the inner ORDER BY has been applied. This
			// way ROWNUM follows the sort order and the RNUM filter picks a page of sorted rows.
			lSql11.append("SELECT t.* FROM (\n");
			lSql11.append("SELECT\n");
			lSql11.append("s.*,\n");
			lSql11.append("ROWNUM rnum FROM (\n");
			lSql11.append("SELECT\n");
			lSql11.append("obj.OBJECT_ID,\n");
			lSql11.append("obj.OBJECT_NAME,\n");
			lSql11.append("obj.OWNER,\n");
			lSql11.append("decode(obj.perm_edit, 0, 'true', 'false')	PERM_EDIT,\n");
			lSql11.append("decode(obj.perm_delete, 0, 'true', 'false')	PERM_DELETE,\n");
			lSql11.append("decode(obj.perm_permission, 0, 'true', 'false')	PERM_PERMISSION,\n");
			lSql11.append("nvl(obj.ATTR1_VALUE,obj.OBJECT_NAME) ATTR1_VALUE,\n");
			// Each attribute 2 to 5 is formatted with two decimals only when its header type,
			// found by the header query, equals 'Valuta'. Otherwise the raw value is shown
			// unchanged.
			lSql11.addParameters(resolve("%HEADER2_TYPE%", ESCAPING.NONE),
					Sql.InOutType.IN);
			lSql11.append("decode(?, 'Valuta', trim(to_char(to_number(obj.ATTR2_VALUE),'99999999999.99')),attr2_value) ATTR2_VALUE,\n");
			lSql11.addParameters(resolve("%HEADER3_TYPE%", ESCAPING.NONE),
					Sql.InOutType.IN);
			lSql11.append("decode(?, 'Valuta', trim(to_char(to_number(obj.ATTR3_VALUE),'99999999999.99')),attr3_value) ATTR3_VALUE,\n");
			lSql11.addParameters(resolve("%HEADER4_TYPE%", ESCAPING.NONE),
					Sql.InOutType.IN);
			lSql11.append("decode(?, 'Valuta', trim(to_char(to_number(obj.ATTR4_VALUE),'99999999999.99')),attr4_value) ATTR4_VALUE,\n");
			lSql11.addParameters(resolve("%HEADER5_TYPE%", ESCAPING.NONE),
					Sql.InOutType.IN);
			lSql11.append("decode(?, 'Valuta', trim(to_char(to_number(obj.ATTR5_VALUE),'99999999999.99')),attr5_value) ATTR5_VALUE,\n");
			lSql11.append("obj.CREATED_BY,\n");
			lSql11.append("obj.CREATED_DATE,\n");
			lSql11.append("obj.MODIFIED_DATE,\n");
			lSql11.append("obj.ORG_ID,\n");
			lSql11.append("obj.DEFAULT_DOCUMENT_ID,\n");
			// The analytic count is repeated on every row and gives the total before paging. The
			// pager block reads it as COUNTALL.
			lSql11.append("COUNT (*) OVER () countall\n");
			lSql11.append("FROM\n");
			lSql11.addParameters(resolve("%P_QUESTION_ID%", ESCAPING.NONE),
					Sql.InOutType.IN);
			lSql11.append("TABLE (xam_grid.get_answers ('*', CAST(? AS VARCHAR2(1024)), 'last')) grid,\n");
			lSql11.addParameters(resolve("%P_MOD_ID%", ESCAPING.NONE),
					Sql.InOutType.IN);
			lSql11.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE),
					Sql.InOutType.IN);
			lSql11.append("xam_subject xs, TABLE(DMO_OBJECTS.OBJECTLIST(CAST(? AS NUMBER), CAST(? AS NUMBER))) obj\n");
			lSql11.addParameters(resolve("%P_KRING%", ESCAPING.NONE),
					Sql.InOutType.IN);
			// The placeholder is bound to the chosen P_KRING. The joins tie grid answers to
			// subjects and subjects to objects through ext_id.
			lSql11.append("WHERE questionanswer_id = ? and (not questionanswer_id is null) and grid.subject_id = xs.subject_id and xs.ext_id = obj.object_id\n");
			// The sort column comes from the SORT variable. The list header sends ATTR1_VALUE to
			// ATTR5_VALUE as sort values.
			lSql11.append("ORDER BY " + resolveColumnName("SORT") + "\n");
			lSql11.append(") s\n");
			lSql11.append(") t\n");
			// Keeps rows (PAGE_INDEX-1)*ITEMS_PER_PAGE+1 up to PAGE_INDEX*ITEMS_PER_PAGE. For
			// example, page 3 with 25 per page gives rows 51 to 75.
			lSql11.append("WHERE t.RNUM >= ((" + resolveColumnName("PAGE_INDEX")
					+ " - 1)*" + resolveColumnName("ITEMS_PER_PAGE")
					+ "+1) AND t.RNUM <= (" + resolveColumnName("PAGE_INDEX")
					+ "*" + resolveColumnName("ITEMS_PER_PAGE") + ")\n");
			lSql11.finish();
		}

		// Compute the pager values for the current page
		Sql lSql12 = newSql();
		// The anonymous PL/SQL block binds IN values and OUT targets in the order of its ? marks.
		// The OUT names become the pager variables printed by dialogSection.
		lSql12.start();
		lSql12.append("DECLARE\n");
		lSql12.append("nextpage number;\n");
		lSql12.append("prevpage number;\n");
		lSql12.append("totalpages number;\n");
		lSql12.append("totalitems number;\n");
		lSql12.append("pagerstart number;\n");
		lSql12.append("pagerend number;\n");
		lSql12.append("currentlast number;\n");
		lSql12.append("currentfirst number;\n");
		lSql12.append("BEGIN\n");
		lSql12.addParameters(resolve("%COUNTALL%", ESCAPING.NONE),
				Sql.InOutType.IN);
		// Only the first comma-separated element of COUNTALL is used, with nvl turning a missing
		// count into 0. For instance, no chosen value means no object query ran, giving 0 items.
		lSql12.append("totalitems := nvl(TO_NUMBER(LIST_ELEMENT(?, 1, ',')),0);\n");
		lSql12.addParameters(resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE),
				Sql.InOutType.IN);
		// Pages are rounded up with a floor of 1. For example, 57 items at 25 per page give
		// ceil(2.28) = 3 pages, and 0 items still give 1 page.
		lSql12.append("totalpages := nvl(GREATEST(CEIL(totalitems/?),1),1);\n");
		lSql12.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE),
				Sql.InOutType.IN);
		lSql12.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE),
				Sql.InOutType.IN);
		// Previous and next are clamped to the range 1 to totalpages. On page 2 of 3, prev is 1
		// and next is 3; on page 3, next stays 3.
		lSql12.append("if(? > 1) then prevpage := ?-1; else prevpage := 1; end if;\n");
		lSql12.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE),
				Sql.InOutType.IN);
		lSql12.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE),
				Sql.InOutType.IN);
		lSql12.append("if(? < totalpages) then nextpage := ?+1; else nextpage := totalpages; end if;\n");
		lSql12.addParameters("TOTAL_ITEMS", Sql.InOutType.OUT);
		lSql12.append("? := totalitems;\n");
		lSql12.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE),
				Sql.InOutType.IN);
		lSql12.addParameters(resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE),
				Sql.InOutType.IN);
		// First shown item number, forced to 0 when the list is empty. For example, page 2 at 25
		// per page gives 26.
		lSql12.append("currentfirst := (? - 1)*?+1;\n");
		lSql12.append("if totalitems = 0 then\n");
		lSql12.append("currentfirst := totalitems;\n");
		lSql12.append("end if;\n");
		lSql12.addParameters("CURRENTFIRST", Sql.InOutType.OUT);
		lSql12.append("? := currentfirst;\n");
		lSql12.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE),
				Sql.InOutType.IN);
		lSql12.addParameters(resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE),
				Sql.InOutType.IN);
		// Last shown item is capped at the total. For example, page 3 at 25 per page with 57 items
		// gives 75, which is capped to 57.
		lSql12.append("currentlast := (?*?);\n");
		lSql12.append("if totalitems < currentlast  then\n");
		lSql12.append("currentlast := totalitems;\n");
		lSql12.append("end if;\n");
		lSql12.addParameters("CURRENTLAST", Sql.InOutType.OUT);
		lSql12.append("? := currentlast;\n");
		lSql12.addParameters("TOTAL_PAGES", Sql.InOutType.OUT);
		lSql12.append("? := totalpages;\n");
		lSql12.addParameters("PREV_PAGE", Sql.InOutType.OUT);
		lSql12.append("? := prevpage;\n");
		lSql12.addParameters("NEXT_PAGE", Sql.InOutType.OUT);
		lSql12.append("? := nextpage;\n");
		// Picks a window of up to five page links around the current page. With 3 pages, the
		// window is 1 to 3. With 10 pages, page 2 gives 1 to 5, page 9 gives 6 to 10, and page 5
		// gives 3 to 7.
		lSql12.append("if (totalpages <= 5) then\n");
		lSql12.append("pagerstart := 1;\n");
		lSql12.append("pagerend := totalpages;\n");
		lSql12.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE),
				Sql.InOutType.IN);
		lSql12.append("elsif(? <= 2) then\n");
		lSql12.append("pagerstart := 1;\n");
		lSql12.append("pagerend := 5;\n");
		lSql12.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE),
				Sql.InOutType.IN);
		// This branch is reached only with more than five pages, so totalpages-4 is at least 2.
		lSql12.append("elsif (? >= (totalpages-1)) then\n");
		lSql12.append("pagerstart := totalpages-4;\n");
		lSql12.append("pagerend := totalpages;\n");
		lSql12.append("else\n");
		lSql12.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE),
				Sql.InOutType.IN);
		lSql12.append("pagerstart := ?-2;\n");
		lSql12.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE),
				Sql.InOutType.IN);
		lSql12.append("pagerend := ?+2;\n");
		lSql12.append("end if;\n");
		lSql12.addParameters("FIRST_PAGE", Sql.InOutType.OUT);
		lSql12.append("? := pagerstart;\n");
		lSql12.addParameters("LAST_PAGE", Sql.InOutType.OUT);
		lSql12.append("? := pagerend;\n");
		lSql12.append("END;\n");
		lSql12.finish();

		// Expands FIRST_PAGE and LAST_PAGE into rows for the page-link loop. It depends on the
		// pager block above having set both values.
		Sql lSql13 = newSql();
		lSql13.setId("listpagenumber");
		lSql13.start();
		lSql13.append("SELECT\n");
		lSql13.append("COLUMN_VALUE	PAGER\n");
		lSql13.addParameters(resolve("%FIRST_PAGE%", ESCAPING.NONE),
				Sql.InOutType.IN);
		lSql13.addParameters(resolve("%LAST_PAGE%", ESCAPING.NONE),
				Sql.InOutType.IN);
		lSql13.append("FROM TABLE(LIST_NUMBER(?, ?))\n");
		lSql13.finish();

	}

	/**
	 * Sectionname dialogSection.
	 */

	@Override
	protected void dialogSection() {
		// Check authorization.
		iAuthRoles = getAnnotation("role");
		// Same role and language steps as in loadSection.
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException(
						"Unauthorized for this dialogue. No active role found...");
			}
			if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException(
						"Unauthorized for this dialogue");
			}
		}

		// Language settings
		iLanguageIdx = getLanguageIdx(cLanguages);

		// Translation rows are indexed as [text][language]. The language index picks column 0, 1
		// or 2 to match cLanguages.
		print("<diag revision=\"$Revision: 1.4 $\" name=\"" + cTranslations[0][iLanguageIdx] + " ");
		print(resolve("%MODEL_NAME%"));
		print("\" klantlogo=\"");
		print(resolve("%COMM_LOGO%"));
		print("\" id=\"");
		print(resolve("%cddid%"));
		print("\" debug=\"");
		print(resolve("%DD_DIAG_DEBUG%"));
		print("\" css=\"");
		// Two-step lookup: cmode is resolved first, and its value forms the name of the CSS
		// variable that is then resolved.
		print(resolve("%"+resolve("%cmode%")+"_CSS%"));
		print("\" user=\"");
		print(resolve("%cusername%"));
		print("\" base=\"");
		print(resolve("%DD_PUB_BASE_URL%"));
		print("/\" sub_base=\"");
		print(resolve("%DD_SUB_NAME%"));
		print("\">");
		print("<attrset>");
		// The popup's change call reloads this dialog with P_KRING taken from the field. The
		// backslash-escaped percent signs keep F_KRING a literal placeholder in the output.
		print("<attr fieldtype=\"popup\" id=\"F_KRING\" label=\"" + cTranslations[1][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" lalign=\"right\" onchange=\"");
		print(resolve("%DD_URL%"));
		print("=");
		print(resolve("%cddid%"));
		print("&amp;NGKPaRpt01&amp;P_KRING=\\%F_KRING\\%\">");
		print("<item value=\"\" label=\"" + cTranslations[2][iLanguageIdx] + "\">");
		print("</item>");

		// One option per LST_KRING row, after a fixed empty option that stands for no choice.
		Loop lLoop19 = newLoop();
		lLoop19.setOver("LST_KRING");
		lLoop19.start();
		while (lLoop19.isTrue()) {
			print("<item value=\"");
			print(resolve("%LST_KRING_ID%"));
			print("\" label=\"");
			print(resolve("%LST_KRING_VALUE%"));
			print("\">");
			print("</item>");
		}
		lLoop19.finish();

		print("<content>");
		print(resolve("%P_KRING%"));
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		print("<attr fieldtype=\"thinstripe\" width=\"100%\">");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		// Sort and page calls carry P_KRING along, so the chosen filter survives sorting and
		// paging.
		print("<attr fieldtype=\"table_list\" id=\"F_OBJ_ID\" width=\"100%\" sortcall=\"");
		print(resolve("%DD_URL%"));
		print("=");
		print(resolve("%cddid%"));
		print("&amp;P_KRING=");
		print(resolve("%P_KRING%"));
		print("\" sort=\"");
		print(resolve("%SORT%"));
		print("\">");
		// The leading 16px header lines up with the magnifier icon label that starts each row.
		print("<header width=\"16px\">");
		print("</header>");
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
		// Decode maps a stored 0 to 'true'. So an extra icon column appears only when that
		// permission value is not 'true'. The row loop uses the same tests, which keeps header and
		// label counts equal.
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
		// Rows are printed only when OBJECT_ID resolves to a non-empty value. That value is a
		// column of the listobject query.
		if (!resolve("%OBJECT_ID%").equals("")) {

			Loop lLoop54 = newLoop();
			lLoop54.setOver("listobject");
			lLoop54.start();
			while (lLoop54.isTrue()) {
				print("<item value=\"");
				print(resolve("%OBJECT_ID%"));
				print("\">");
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
				print("=NGKObjectDetails&amp;P_MOD_ID=");
				print(resolve("%P_MOD_ID%"));
				print("&amp;P_OBJ_ID=");
				print(resolve("%OBJECT_ID%"));
				// Passes the page index and chosen value to the details dialog, apparently so it
				// can link back to the same page of this list.
				print("&amp;RPT=PaRpt01&amp;PAGE_INDEX=");
				print(resolve("%PAGE_INDEX%"));
				print("&amp;P_KRING=");
				print(resolve("%P_KRING%"));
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
				// Edit, delete and lock icons follow the same permission tests as the header, so
				// each row gets the same number of labels as there are headers.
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
			lLoop54.finish();
		}
		// The pager label reads "first-last <from> total <of>". For example, 26-50 of 57 uses
		// CURRENTFIRST, CURRENTLAST and TOTAL_ITEMS from the pager block.
		print("<pager index=\"PAGE_INDEX\" position=\"bottom\" pagecall=\"");
		print(resolve("%DD_URL%"));
		print("=");
		print(resolve("%cddid%"));
		print("&amp;P_KRING=");
		print(resolve("%P_KRING%"));
		print("\" pageindex=\"PAGE_INDEX\" current=\"");
		print(resolve("%PAGE_INDEX%"));
		print("\" pagesize=\"P_ITEMS_PER_PAGE\" pagerlabel=\"");
		print(resolve("%CURRENTFIRST%"));
		print("-");
		print(resolve("%CURRENTLAST%"));
		// Translation rows 3 and 4 supply the words placed between the numbers.
		print(" " + cTranslations[3][iLanguageIdx] + " ");
		print(resolve("%TOTAL_ITEMS%"));
		print(" " + cTranslations[4][iLanguageIdx] + "\">");
		print("<page page_index=\"1\" label=\"" + cTranslations[5][iLanguageIdx] + "\">");
		print("</page>");
		print("<page page_index=\"");
		print(resolve("%PREV_PAGE%"));
		print("\" label=\"" + cTranslations[6][iLanguageIdx] + "\">");
		print("</page>");

		// One link per page number from listpagenumber, set between the first/previous and
		// next/last links.
		Loop lLoop59 = newLoop();
		lLoop59.setOver("listpagenumber");
		lLoop59.start();
		while (lLoop59.isTrue()) {
			print("<page page_index=\"");
			print(resolve("%PAGER%"));
			print("\" label=\"");
			print(resolve("%PAGER%"));
			print("\">");
			print("</page>");
		}
		lLoop59.finish();

		print("<page page_index=\"");
		print(resolve("%NEXT_PAGE%"));
		print("\" label=\"" + cTranslations[7][iLanguageIdx] + "\">");
		print("</page>");
		print("<page page_index=\"");
		print(resolve("%TOTAL_PAGES%"));
		print("\" label=\"" + cTranslations[8][iLanguageIdx] + "\">");
		print("</page>");
		print("<pagesize prefix=\"" + cTranslations[9][iLanguageIdx] + "\">");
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
	 * Sectionname submitSection.
	 */

	@Override
	protected void submitSection() {
		// Check authorization.
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException(
						"Unauthorized for this dialogue. No active role found...");
			}
			if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException(
						"Unauthorized for this dialogue");
			}
		}

		// Language settings
		iLanguageIdx = getLanguageIdx(cLanguages);

		// Only the search and Submit targets redirect; any other target falls through and does
		// nothing here.
		if ( ",search,Submit,".contains("," + getTarget() + ",") ) {

			Redirect lRedirect71 = newRedirect();
			lRedirect71.start();
			// Both values are URL-escaped. F_KRING, the popup's field, becomes P_KRING for the
			// next load, which then runs the object query.
			lRedirect71.append("cddid=" + resolve("%cddid%", ESCAPING.URL) + "&P_KRING=" + resolve("%F_KRING%", ESCAPING.URL) + "");
			lRedirect71.finish();

			return;
		}

	}

	/**
	 * Index 0 is the default language with a null code; the other positions must match the columns
	 * of cTranslations.
	 */
	private static final String[] cLanguages = { null, "nl", "en"};
	/**
	 * Each row holds a key, then the Dutch text, then the English text, ordered as in cLanguages.
	 */
	private static final String[][] cTranslations = {
		{ "DMOObjectInfo.cap", "Info", "" }, // Info::
		{ "NGKKring.sn", "Kring", "Circle" }, // Kring::
		{ "NGKKiesKring.sn", "Kies een kring", "Select a circle" }, // Kies een kring::
		{ "PageFrom", "van", "of" }, // van::
		{ "PageTotal", "totaal", "total" }, // totaal::
		{ "PageFirst.cmd", "&lt;&lt;", "&lt;&lt;" }, // <<::
		{ "PagePrevious.cmd", "&lt;", "&lt;" }, // <::
		{ "PageNext.cmd", "&gt;", "&gt;" }, // >::
		{ "PageLast.cmd", "&gt;&gt;", "&gt;&gt;" }, // >>::
		{ "PageSize", "Aantal items per pagina:", "Number of entries per page:" } // Aantal items per pagina:::
	};

}
