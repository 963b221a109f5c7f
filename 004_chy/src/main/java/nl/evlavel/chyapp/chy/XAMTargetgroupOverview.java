/*
 * Lists target groups in a searchable, paged table, with per-row links to their persons, forms, a
 * new task, edit and delete. loadSection sets defaults for the search pattern, page size and page
 * index, then builds stmt_6 to fetch one page of groups with their person and form counts. It then
 * runs a PL/SQL block that turns the total row count into total pages, previous and next pages, a
 * five-page pager window and data/no-data flags. dialogSection prints the diag XML, looping over
 * stmt_6 rows for the table, and submitSection redirects back with the typed search term so the
 * query is rebuilt.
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

public class XAMTargetgroupOverview extends Dialog {
	private int iLanguageIdx;

	private String iAuthRoles;
	private static Logger log4j = Log4jUtil.createLogger();

	protected void initialize() {
		setLegacyMode(false);
	}

	protected void loadSection() {
		// When the "role" annotation is set, the current role must be non-empty and appear as a
		// whole element of that comma list, or the dialog throws.
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. " + "No active role found...");
			}
			if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		iLanguageIdx = getLanguageIdx(cLanguages);
		Assign lAssign1 = newAssign();
		lAssign1.setDefault("true");
		lAssign1.start();
		lAssign1.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%", ESCAPING.NONE) + "");

		lAssign1.assign("LOCK_USERMANAGEMENT", "" + resolve("%EXTERNAL_USERMANAGEMENT%", ESCAPING.NONE) + "");

		lAssign1.finish();
		// P_SEARCH defaults to "%", the SQL LIKE wildcard, so with no search term every name
		// matches.
		Assign lAssign2 = newAssign();
		lAssign2.setDefault("%");
		lAssign2.start();
		lAssign2.assign("P_SEARCH", "" + resolve("%P_SEARCH%", ESCAPING.NONE) + "");

		lAssign2.finish();
		// Page size 10 and page 1 are the defaults used by the paging arithmetic in both
		// statements below.
		Assign lAssign3 = newAssign();
		lAssign3.setDefault("10");
		lAssign3.start();
		lAssign3.assign("ITEMS_PER_PAGE", "" + resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE) + "");

		lAssign3.finish();
		Assign lAssign4 = newAssign();
		lAssign4.setDefault("1");
		lAssign4.start();
		lAssign4.assign("PAGE_INDEX", "" + resolve("%PAGE_INDEX%", ESCAPING.NONE) + "");

		lAssign4.finish();
		// Oracle ROWNUM paging: the inner query sorts by upper-cased name, the middle one numbers
		// the sorted rows, and the outer one keeps one page. The (+) marks make both joins outer,
		// so a group with no persons or forms still appears with counts of 0. COUNT(DISTINCT)
		// keeps the two joins from inflating each other's counts, and COUNT(*) OVER () puts the
		// number of matching groups into every row as countall, before the page cut.
		Sql lSql5 = newSql();
		lSql5.setId("stmt_6");
		lSql5.start();
		lSql5.append("SELECT TABLESEL.* FROM ( SELECT T.*, ROWNUM RNUM FROM ( SELECT\n");
		lSql5.append("GRP.TARGETGROUP_ID TARGETGROUP_ID_S, GRP.TARGETGROUP_NAME\n");
		lSql5.append("TARGETGROUP_NAME_S, GRP.TARGETGROUP_DESCRIPTION\n");
		lSql5.append("TARGETGROUP_DESC_S, COUNT(DISTINCT SUBJ.SUBJECT_ID)\n");
		lSql5.append("TARGETGROUP_SUBJECT_S, COUNT(DISTINCT VRGL.FORM_ID)\n");
		lSql5.append("TARGETGROUP_FORM_S,COUNT (*) OVER () countall FROM XAM_TARGETGROUP GRP,\n");
		lSql5.append("XAM_SUBJECT_TARGETGROUP SUBJ, XAM_FORM_TARGETGROUP VRGL WHERE\n");
		lSql5.append("SUBJ.TARGETGROUP_ID (+)= GRP.TARGETGROUP_ID AND\n");
		lSql5.append("VRGL.TARGETGROUP_ID (+)= GRP.TARGETGROUP_ID AND\n");
		// Each addParameters call comes just before the text holding its ?, so binds follow
		// placeholder order; adding or moving a ? means moving its call too.
		lSql5.addParameters(resolve("%P_SEARCH%", ESCAPING.NONE), Sql.InOutType.IN);
		lSql5.append("GRP.TARGETGROUP_NAME LIKE ? GROUP BY\n");
		lSql5.append("GRP.TARGETGROUP_ID, GRP.TARGETGROUP_NAME,\n");
		lSql5.append("GRP.TARGETGROUP_DESCRIPTION ORDER BY UPPER(TARGETGROUP_NAME_S) )\n");
		// These five binds fill, in order, RNUM from (PAGE_INDEX - 1) * ITEMS_PER_PAGE + 1 to
		// PAGE_INDEX * ITEMS_PER_PAGE; page 3 at 10 per page keeps RNUM 21 to 30.
		lSql5.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
		lSql5.append("T ) TABLESEL WHERE TABLESEL.RNUM >= ((? -\n");
		lSql5.addParameters(resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), Sql.InOutType.IN);
		lSql5.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
		lSql5.addParameters(resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), Sql.InOutType.IN);
		lSql5.append("1)*?+1) AND TABLESEL.RNUM <= (?*?)\n");
		lSql5.finish();
		// Derives the paging values from COUNTALL, the name stmt_6 selects as countall, and hands
		// them back through the OUT binds LOCK_DATA, LOCK_NODATA, TOTAL_PAGES, PREV_PAGE,
		// NEXT_PAGE, FIRST_PAGE and LAST_PAGE.
		Sql lSql6 = newSql();
		lSql6.start();
		lSql6.append("DECLARE\n");
		lSql6.append("nextpage number;\n");
		lSql6.append("prevpage number;\n");
		lSql6.append("totalpages number;\n");
		lSql6.append("pagerstart number;\n");
		lSql6.append("pagerend number;\n");
		lSql6.append("BEGIN\n");
		lSql6.addParameters(resolve("%COUNTALL%", ESCAPING.NONE), Sql.InOutType.IN);
		lSql6.addParameters(resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), Sql.InOutType.IN);
		// Uses the first comma-separated element of COUNTALL: 23 rows at 10 per page gives
		// CEIL(2.3) = 3. If COUNTALL is null, the division is null and nvl makes it 1 page.
		lSql6.append("totalpages := nvl(CEIL(TO_NUMBER(LIST_ELEMENT(?, 1, ','))/?),1);\n");
		lSql6.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
		lSql6.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
		// prevpage never drops below 1 and nextpage never passes totalpages, so the pager arrows
		// stay in range on the first and last page.
		lSql6.append("if(? > 1) then prevpage := ?-1; else prevpage := 1; end if;\n");
		lSql6.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
		lSql6.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
		lSql6.append("if(? < totalpages) then nextpage := ?+1; else nextpage := totalpages; end if;\n");
		lSql6.addParameters(resolve("%COUNTALL%", ESCAPING.NONE), Sql.InOutType.IN);
		// A null COUNTALL sets LOCK_DATA to 'true' and LOCK_NODATA to 'false'; any other value
		// sets the reverse.
		lSql6.append("if(? is null) then\n");
		lSql6.addParameters("LOCK_DATA", Sql.InOutType.OUT);
		lSql6.append("? := 'true';\n");
		lSql6.addParameters("LOCK_NODATA", Sql.InOutType.OUT);
		lSql6.append("? := 'false';\n");
		lSql6.append("else\n");
		lSql6.addParameters("LOCK_DATA", Sql.InOutType.OUT);
		lSql6.append("? := 'false';\n");
		lSql6.addParameters("LOCK_NODATA", Sql.InOutType.OUT);
		lSql6.append("? := 'true';\n");
		lSql6.append("end if;\n");
		lSql6.addParameters("TOTAL_PAGES", Sql.InOutType.OUT);
		lSql6.append("? := totalpages;\n");
		lSql6.addParameters("PREV_PAGE", Sql.InOutType.OUT);
		lSql6.append("? := prevpage;\n");
		lSql6.addParameters("NEXT_PAGE", Sql.InOutType.OUT);
		lSql6.append("? := nextpage;\n");
		// Picks a window of five page numbers around the current page, clamped to the ends. With
		// 12 pages, page 1 or 2 gives 1 to 5, page 7 gives 5 to 9, and page 11 or 12 gives 8 to
		// 12; with 5 or fewer pages it spans them all.
		lSql6.append("if (totalpages <= 5) then\n");
		lSql6.append("pagerstart := 1;\n");
		lSql6.append("pagerend := totalpages;\n");
		lSql6.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
		lSql6.append("elsif(? <= 2) then\n");
		lSql6.append("pagerstart := 1;\n");
		lSql6.append("pagerend := 5;\n");
		lSql6.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
		lSql6.append("elsif (? >= (totalpages-1)) then\n");
		lSql6.append("pagerstart := totalpages-4;\n");
		lSql6.append("pagerend := totalpages;\n");
		lSql6.append("else\n");
		lSql6.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
		lSql6.append("pagerstart := ?-2;\n");
		lSql6.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
		lSql6.append("pagerend := ?+2;\n");
		lSql6.append("end if;\n");
		lSql6.addParameters("FIRST_PAGE", Sql.InOutType.OUT);
		lSql6.append("? := pagerstart;\n");
		lSql6.addParameters("LAST_PAGE", Sql.InOutType.OUT);
		lSql6.append("? := pagerend;\n");
		lSql6.append("END;\n");
		lSql6.finish();

	}

	protected void dialogSection() {
		// Same role check as in loadSection, repeated so this section enforces it on its own.
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. " + "No active role found...");
			}
			if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		iLanguageIdx = getLanguageIdx(cLanguages);
		print("<diag revision=\"$Revision: 1.2 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" klantlogo=\"");
		print(resolve("%COMM_LOGO%"));
		print("\" id=\"");
		print(resolve("%cddid%"));
		print("\" css=\"");
		print(resolve("%" + resolve("%cmode%") + "_CSS%"));
		print("\" user=\"");
		print(resolve("%cusername%"));
		print("\" base=\"");
		print(resolve("%DD_PUB_BASE_URL%"));
		print("/\" sub_base=\"");
		print(resolve("%DD_SUB_NAME%"));
		print("\">");
		print("<attrset>");
		print("<attr id=\"FDBACK_OK\" fieldtype=\"feedbackoktext\" fspan=\"3\" align=\"center\">");
		print("<content>");
		print(resolve("%FEEDBACK_OK%"));
		print("</content>");
		print("</attr>");
		print("<attr id=\"FDBACK_ERROR\" fieldtype=\"feedbackerrortext\" fspan=\"3\" align=\"center\">");
		print("<content>");
		print(resolve("%FEEDBACK_ERROR%"));
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		print("<attr fieldtype=\"text\" id=\"F_SEARCH\" label=\"");
		print(cTranslations[1][iLanguageIdx]);
		print("\" lspan=\"1\" fspan=\"1\" lalign=\"right\">");
		print("<content>");
		// Shows the current pattern, so with no search term the field holds the "%" default.
		print(resolve("%P_SEARCH%"));
		print("</content>");
		print("</attr>");
		print("<attr fieldtype=\"submit_button\" id=\"search\" button_label=\"");
		print(cTranslations[2][iLanguageIdx]);
		print("\" fspan=\"1\">");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		print("<attr fieldtype=\"stripe\" id=\"streep\" lspan=\"3\">");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		// Builds a label such as "Page 2 of 3" from PAGE_INDEX and the TOTAL_PAGES output of the
		// PL/SQL block.
		print("<attr fieldtype=\"labelfield\" label=\"");
		print(cTranslations[3][iLanguageIdx]);
		print(" ");
		print(resolve("%PAGE_INDEX%"));
		print(" ");
		print(cTranslations[4][iLanguageIdx]);
		print(" ");
		print(resolve("%TOTAL_PAGES%"));
		print("\" id=\"table info\">");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		// The page_call URL carries P_SEARCH URL-escaped so that paging keeps the current filter;
		// page_index names the variable the pager sets.
		print("<attr fieldtype=\"table_list\" id=\"F_TARGETGROUP\" page_call=\"");
		print(resolve("%DD_URL%"));
		print("=");
		print(resolve("%COREPREFIX%"));
		print("XAMTargetgroupOverview&amp;P_SEARCH=");
		print(resolve("%P_SEARCH%", ESCAPING.URL));
		print("\" page_index=\"PAGE_INDEX\" fspan=\"3\">");
		print("<header>");
		print("");
		print(cTranslations[5][iLanguageIdx]);
		print("</header>");
		print("<header>");
		print("");
		print(cTranslations[6][iLanguageIdx]);
		print("</header>");
		print("<header>");
		print("</header>");
		print("<header>");
		print("</header>");
		print("<header>");
		print("</header>");
		// Iterates over the rows of stmt_6, resolving the column aliases TARGETGROUP_ID_S and the
		// rest for each item.
		Loop lLoop48 = newLoop();
		lLoop48.setOver("stmt_6");
		lLoop48.start();
		while (lLoop48.isTrue()) {
			print("<item value=\"");
			print(resolve("%TARGETGROUP_ID_S%"));
			print("\">");
			print("<label>");
			print(resolve("%TARGETGROUP_NAME_S%"));
			print("</label>");
			print("<label>");
			print(resolve("%TARGETGROUP_DESC_S%"));
			print("</label>");
			// Each detail link calls a dialog whose id is COREPREFIX followed by the name, passing
			// the group's id as P_TARGETGROUP_ID; this one shows the person count in brackets.
			print("<label detailscall=\"");
			print(resolve("%DD_URL%"));
			print("=");
			print(resolve("%COREPREFIX%"));
			print("XAMTargetgroupSubject&amp;P_TARGETGROUP_ID=");
			print(resolve("%TARGETGROUP_ID_S%"));
			print("\">");
			print("");
			print(cTranslations[7][iLanguageIdx]);
			print(" (");
			print(resolve("%TARGETGROUP_SUBJECT_S%"));
			print(")");
			print("</label>");
			print("<label detailscall=\"");
			print(resolve("%DD_URL%"));
			print("=");
			print(resolve("%COREPREFIX%"));
			print("XAMTargetgroupForm&amp;P_TARGETGROUP_ID=");
			print(resolve("%TARGETGROUP_ID_S%"));
			print("\">");
			print("");
			print(cTranslations[8][iLanguageIdx]);
			print(" (");
			print(resolve("%TARGETGROUP_FORM_S%"));
			print(")");
			print("</label>");
			print("<label detailscall=\"");
			print(resolve("%DD_URL%"));
			print("=");
			print(resolve("%COREPREFIX%"));
			print("XAMTargetgroupCreateTask&amp;P_TARGETGROUP_ID=");
			print(resolve("%TARGETGROUP_ID_S%"));
			print("\">");
			print("");
			print(cTranslations[9][iLanguageIdx]);
			print("</label>");
			print("<label detailscall=\"");
			print(resolve("%DD_URL%"));
			print("=");
			print(resolve("%COREPREFIX%"));
			print("XAMTargetgroupEdit&amp;P_TARGETGROUP_ID=");
			print(resolve("%TARGETGROUP_ID_S%"));
			print("\">");
			print("");
			print(cTranslations[10][iLanguageIdx]);
			print("</label>");
			print("<label detailscall=\"");
			print(resolve("%DD_URL%"));
			print("=");
			print(resolve("%COREPREFIX%"));
			print("XAMTargetgroupDelete&amp;P_TARGETGROUP_ID=");
			print(resolve("%TARGETGROUP_ID_S%"));
			print("\">");
			print("");
			print(cTranslations[11][iLanguageIdx]);
			print("</label>");
			print("</item>");

		}
		lLoop48.finish();
		// The first-page link is fixed at 1 and the last at TOTAL_PAGES, while previous and next
		// use the clamped PREV_PAGE and NEXT_PAGE.
		print("<pager index=\"PAGE_INDEX\" position=\"both\">");
		print("<page page_index=\"1\" label=\"");
		print(cTranslations[12][iLanguageIdx]);
		print("\">");
		print("</page>");
		print("<page page_index=\"");
		print(resolve("%PREV_PAGE%"));
		print("\" label=\"");
		print(cTranslations[13][iLanguageIdx]);
		print("\">");
		print("</page>");
		print("<page page_index=\"");
		print(resolve("%NEXT_PAGE%"));
		print("\" label=\"");
		print(cTranslations[14][iLanguageIdx]);
		print("\">");
		print("</page>");
		print("<page page_index=\"");
		print(resolve("%TOTAL_PAGES%"));
		print("\" label=\"");
		print(cTranslations[15][iLanguageIdx]);
		print("\">");
		print("</page>");
		print("</pager>");
		print("</attr>");
		print("</attrset>");
		print("</diag>");
	}

	protected void submitSection() {
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. " + "No active role found...");
			}
			if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		iLanguageIdx = getLanguageIdx(cLanguages);
		// Runs for the search button, whose id is "search", and for a target named Submit. The
		// redirect reopens the dialog with the typed F_SEARCH, URL-escaped, as P_SEARCH, and
		// passes no PAGE_INDEX.
		if (",search,Submit,".contains("," + getTarget() + ",")) {
			Redirect lRedirect54 = newRedirect();
			lRedirect54.start();
			lRedirect54.append("cddid=XAMTargetgroupOverview&P_SEARCH=" + resolve("%F_SEARCH%", ESCAPING.URL) + "&");

			lRedirect54.finish();
			return;
		}
	}

	/**
	 * The null first entry lines up with the key column of cTranslations, and the other two line
	 * up with its Dutch and English columns.
	 */
	private static final String[] cLanguages = { null, "nl", "en" };

	/**
	 * dialogSection addresses rows by fixed index: 0 caption, 1 to 4 search and page label, 5 and
	 * 6 headers, 7 to 11 row links, 12 to 15 pager arrows. Inserting a row shifts every later
	 * index.
	 */
	private static final String[][] cTranslations = {
			{ "XAMTargetgroupOverview.cap", "Doelgroep overzicht", "Targetgroup overview" },
			{ "Keyword.sn", "Zoekterm", "Search" }, { "Search.cmd", "Zoek", "Search" }, { "Page", "Pagina", "Page" },
			{ "PageFrom", "van", "of" }, { "Name.sn", "Naam", "Name" },
			{ "Description.sn", "Omschrijving", "Description" }, { "XAMSubjects.sn", "Personen", "Persons" },
			{ "XAMForm.sn", "Formulieren", "Forms" }, { "XAMCreateTask.sn", "Nieuwe taak", "New task" },
			{ "Edit.cmd", "Wijzig", "Edit" }, { "Delete.cmd", "Verwijder", "Delete" },
			{ "PageFirst.cmd", "&lt;&lt;", "&lt;&lt;" }, { "PagePrevious.cmd", "&lt;", "&lt;" },
			{ "PageNext.cmd", "&gt;", "&gt;" }, { "PageLast.cmd", "&gt;&gt;", "&gt;&gt;" } };
}
