/*
 * Builds a paged list of report templates as dialog XML, with edit and delete links for each row.
 * Each section first checks the active role against the comma-separated "role" annotation, then
 * picks the translation column. loadSection sets default lock flags, page size and page index,
 * then prepares query stmt_10 for one page of XAM_REPORTTEMPLATE. It also runs a PL/SQL block that
 * turns the row count into total, previous, next and pager-window page numbers. dialogSection
 * relies on what loadSection set: it loops over stmt_10 and prints the pager from the variables
 * the block wrote.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Dialog for the report template overview; the engine calls initialize and the section methods.
 */
public class XAMReportTemplateOverview extends Dialog {

	/**
	 * Column index into cTranslations, recomputed at the start of each section; column 0 holds the
	 * key, so cLanguages keeps null in slot 0 to line its codes up with the Dutch and English
	 * columns.
	 */
	private int iLanguageIdx;
	/**
	 * Comma-separated allowed roles from the "role" annotation; a null annotation skips the role
	 * check entirely.
	 */
	private String iAuthRoles;
	private static Logger log4j = Log4jUtil.createLogger();

	@Override
	protected void initialize() {
		setLegacyMode(false);
	}

	@Override
	protected void loadSection() {
		// Wrapping both sides in commas matches whole entries only: with roles "admin,sysadm",
		// role "adm" becomes ",adm,", which is not in ",admin,sysadm,", while "sysadm" matches.
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			} else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		iLanguageIdx = getLanguageIdx(cLanguages);

		// LOCK_LIB and LOCK_USERMANAGEMENT are copied from their settings in one Assign block
		// whose default is "true".
		Assign lAssign1 = newAssign();
		lAssign1.setDefault("true");
		lAssign1.start();
		lAssign1.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%", ESCAPING.NONE) + "");
		lAssign1.assign("LOCK_USERMANAGEMENT", "" + resolve("%EXTERNAL_USERMANAGEMENT%", ESCAPING.NONE) + "");
		lAssign1.finish();

		Assign lAssign2 = newAssign();
		// Page size and page index get defaults of 10 and 1 here, before the paging query below
		// binds them.
		lAssign2.setDefault("10");
		lAssign2.start();
		lAssign2.assign("ITEMS_PER_PAGE", "" + resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE) + "");
		lAssign2.finish();

		Assign lAssign3 = newAssign();
		lAssign3.setDefault("1");
		lAssign3.start();
		lAssign3.assign("PAGE_INDEX", "" + resolve("%PAGE_INDEX%", ESCAPING.NONE) + "");
		lAssign3.finish();

		Assign lAssign4 = newAssign();
		lAssign4.setDefault("%");
		lAssign4.start();
		lAssign4.assign("P_SEARCH", "" + resolve("%P_SEARCH%", ESCAPING.NONE) + "");
		lAssign4.finish();

		// The id stmt_10 is what the Loop in dialogSection iterates over; the inner select numbers
		// rows by name and then id, and attaches the total row count to every row through COUNT(*)
		// OVER ().
		Sql lSql5 = newSql();
		lSql5.setId("stmt_10");
		lSql5.start();
		lSql5.append("SELECT TABLESEL.* FROM ( SELECT REPORTTEMPLATE_ID\n");
		lSql5.append("REPORTTEMPLATE_ID_S, REPORTTEMPLATE_NAME REPORTTEMPLATE_NAME_S,\n");
		lSql5.append("REPORTTEMPLATE_URL REPORTTEMPLATE_URL_S, ROW_NUMBER() OVER (ORDER BY REPORTTEMPLATE_NAME, REPORTTEMPLATE_ID) RNUM,COUNT (*) OVER () countall FROM\n");
		lSql5.append("XAM_REPORTTEMPLATE ORDER BY REPORTTEMPLATE_NAME_S ) TABLESEL\n");
		// Each addParameters call binds the next ? in text order, so every call has to come before
		// the append holding its placeholder. The four binds give RNUM from
		// (PAGE_INDEX-1)*ITEMS_PER_PAGE+1 to PAGE_INDEX*ITEMS_PER_PAGE: page 3 at 10 per page
		// keeps rows 21 through 30.
		lSql5.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
		lSql5.append("WHERE TABLESEL.RNUM >= ((? -\n");
		lSql5.addParameters(resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), Sql.InOutType.IN);
		lSql5.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
		lSql5.addParameters(resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), Sql.InOutType.IN);
		lSql5.append("1)*?+1) AND TABLESEL.RNUM <= (?*?) ORDER BY TABLESEL.RNUM\n");
		lSql5.finish();

		// An anonymous PL/SQL block; its OUT parameters name the dialog variables it writes, which
		// dialogSection later resolves.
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
		// Divides the first comma-separated element of %COUNTALL% by the page size and rounds up:
		// 23 rows at 10 per page give 3 pages. nvl turns a null result into 1 page.
		lSql6.append("totalpages := nvl(CEIL(TO_NUMBER(LIST_ELEMENT(?, 1, ','))/?),1);\n");
		lSql6.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
		lSql6.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
		// Previous page is clamped at 1, so page 1 links back to itself.
		lSql6.append("if(? > 1) then prevpage := ?-1; else prevpage := 1; end if;\n");
		lSql6.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
		lSql6.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
		// Next page is clamped at totalpages: on page 3 of 3 the next link stays on 3.
		lSql6.append("if(? < totalpages) then nextpage := ?+1; else nextpage := totalpages; end if;\n");
		lSql6.addParameters(resolve("%COUNTALL%", ESCAPING.NONE), Sql.InOutType.IN);
		// A null %COUNTALL% sets LOCK_DATA to 'true' and LOCK_NODATA to 'false'; any other value
		// swaps the two.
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
		// Picks a window of up to five page links. With five pages or fewer it shows them all.
		// Pages 1 and 2 show 1 to 5, and the last two pages show the final five. Otherwise the
		// window centres on the current page: page 7 of 20 gives 5 to 9, and page 19 of 20 gives
		// 16 to 20.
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
		// The window bounds are written to FIRST_PAGE and LAST_PAGE.
		lSql6.addParameters("FIRST_PAGE", Sql.InOutType.OUT);
		lSql6.append("? := pagerstart;\n");
		lSql6.addParameters("LAST_PAGE", Sql.InOutType.OUT);
		lSql6.append("? := pagerend;\n");
		lSql6.append("END;\n");
		lSql6.finish();

	}

	@Override
	protected void dialogSection() {
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			} else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		iLanguageIdx = getLanguageIdx(cLanguages);
		// Row 0 of cTranslations supplies the dialog caption in the chosen language.
		print("<diag revision=\"$Revision: 1.2 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" klantlogo=\"");
		print(resolve("%COMM_LOGO%"));
		print("\" id=\"");
		print(resolve("%cddid%"));
		print("\" css=\"");
		// Nested resolve: the inner call yields the cmode value, and the outer one then looks up
		// the variable named by that value followed by _CSS.
		print(resolve("%" + resolve("%cmode%") + "_CSS%"));
		print("\" user=\"");
		print(resolve("%cusername%"));
		print("\" base=\"");
		print(resolve("%DD_PUB_BASE_URL%"));
		print("/\" sub_base=\"");
		print(resolve("%DD_SUB_NAME%"));
		print("\">");
		print("<attrset>");
		print("<attr fieldtype=\"stripe\" id=\"streep\" lspan=\"1\">");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		// Page info label built from translation rows 1 and 2 around the current PAGE_INDEX and
		// TOTAL_PAGES.
		print("<attr fieldtype=\"labelfield\" label=\"" + cTranslations[1][iLanguageIdx] + " ");
		print(resolve("%PAGE_INDEX%"));
		print(" " + cTranslations[2][iLanguageIdx] + " ");
		print(resolve("%TOTAL_PAGES%"));
		print("\" id=\"table info\">");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		// page_call points back at this same dialog, so paging reloads it and loadSection rebinds
		// the query with the new page index.
		print("<attr fieldtype=\"table_list\" id=\"F_REPORT\" page_call=\"");
		print(resolve("%DD_URL%"));
		print("=");
		print(resolve("%COREPREFIX%"));
		print("XAMReportTemplateOverview\" page_index=\"PAGE_INDEX\" fspan=\"1\">");
		// Five headers for five labels per item: three translated titles, then two empty ones
		// above the edit and delete links.
		print("<header>");
		print("" + cTranslations[3][iLanguageIdx] + "");
		print("</header>");
		print("<header>");
		print("" + cTranslations[4][iLanguageIdx] + "");
		print("</header>");
		print("<header>");
		print("" + cTranslations[5][iLanguageIdx] + "");
		print("</header>");
		print("<header>");
		print("</header>");
		print("<header>");
		print("</header>");
		// Iterates the rows of stmt_10 from loadSection; inside the loop, the _S variables resolve
		// to the current row's columns.
		Loop lLoop33 = newLoop();
		lLoop33.setOver("stmt_10");
		lLoop33.start();
		while (lLoop33.isTrue()) {
			print("<item value=\"");
			print(resolve("%REPORTTEMPLATE_ID_S%"));
			print("\">");
			print("<label>");
			print(resolve("%REPORTTEMPLATE_ID_S%"));
			print("</label>");
			print("<label>");
			print(resolve("%REPORTTEMPLATE_NAME_S%"));
			print("</label>");
			print("<label>");
			print(resolve("%REPORTTEMPLATE_URL_S%"));
			print("</label>");
			// The edit link passes the row's REPORTTEMPLATE_ID_S to XAMReportTemplateEdit as
			// P_REPORTTEMPLATE_ID; the delete link below does the same for
			// XAMReportTemplateDelete.
			print("<label detailscall=\"");
			print(resolve("%DD_URL%"));
			print("=");
			print(resolve("%COREPREFIX%"));
			// &amp; is the escaped ampersand required inside an XML attribute value.
			print("XAMReportTemplateEdit&amp;P_REPORTTEMPLATE_ID=");
			print(resolve("%REPORTTEMPLATE_ID_S%"));
			print("\">");
			print("" + cTranslations[6][iLanguageIdx] + "");
			print("</label>");
			print("<label detailscall=\"");
			print(resolve("%DD_URL%"));
			print("=");
			print(resolve("%COREPREFIX%"));
			print("XAMReportTemplateDelete&amp;P_REPORTTEMPLATE_ID=");
			print(resolve("%REPORTTEMPLATE_ID_S%"));
			print("\">");
			print("" + cTranslations[7][iLanguageIdx] + "");
			print("</label>");
			print("</item>");
		}
		lLoop33.finish();
		// The first-page link is fixed at 1. The previous, next and last links use PREV_PAGE,
		// NEXT_PAGE and TOTAL_PAGES from the PL/SQL block, and their labels come from translation
		// rows 8 to 11.
		print("<pager index=\"PAGE_INDEX\" position=\"both\">");
		print("<page page_index=\"1\" label=\"" + cTranslations[8][iLanguageIdx] + "\">");
		print("</page>");
		print("<page page_index=\"");
		print(resolve("%PREV_PAGE%"));
		print("\" label=\"" + cTranslations[9][iLanguageIdx] + "\">");
		print("</page>");
		print("<page page_index=\"");
		print(resolve("%NEXT_PAGE%"));
		print("\" label=\"" + cTranslations[10][iLanguageIdx] + "\">");
		print("</page>");
		print("<page page_index=\"");
		print(resolve("%TOTAL_PAGES%"));
		print("\" label=\"" + cTranslations[11][iLanguageIdx] + "\">");
		print("</page>");
		print("</pager>");
		print("</attr>");
		print("</attrset>");
		print("</diag>");
	}

	@Override
	protected void submitSection() {
		// Repeats only the role check and language lookup; no submitted values are processed.
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			} else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		iLanguageIdx = getLanguageIdx(cLanguages);
	}

	/* code for translations */

	private static final String[] cLanguages = { null, "nl", "en", };

	/**
	 * Each row holds a key, then its Dutch and English text, in cLanguages order. dialogSection
	 * reads rows by position, so inserting or reordering rows shifts every label after the change.
	 */
	private static final String[][] cTranslations = { { "XAMReportTemplateOverview.cap", "Rapport template overzicht", "Report template overview", }, { "Page",
			"Pagina", "Page", }, { "PageFrom", "\u0076\u0061\u006e", "\u006f\u0066", }, { "Number.sn", "Nummer", "Number", }, { "Name.sn", "Naam", "Name", }, {
			"Description.sn", "Omschrijving", "Description", }, { "Edit.cmd", "Wijzig", "Edit", }, { "Delete.cmd", "Verwijder", "Delete", }, { "PageFirst.cmd",
			"\u0026\u006c\u0074\u003b\u0026\u006c\u0074\u003b", "\u0026\u006c\u0074\u003b\u0026\u006c\u0074\u003b", }, { "PagePrevious.cmd", "\u0026\u006c\u0074\u003b",
			"\u0026\u006c\u0074\u003b", }, { "PageNext.cmd", "\u0026\u0067\u0074\u003b", "\u0026\u0067\u0074\u003b", }, { "PageLast.cmd",
			"\u0026\u0067\u0074\u003b\u0026\u0067\u0074\u003b", "\u0026\u0067\u0074\u003b\u0026\u0067\u0074\u003b", }, };

}
