/*
 * Renders a searchable, paged list of forms as dialog XML, and sends search submissions back to
 * the same dialog. loadSection fills in defaults for the paging and search variables. It then
 * registers the query "stmt_10", which reads one page of XAM_FORM rows filtered by name,
 * organisation and domain. A PL/SQL block follows that derives the pager values, and then the
 * query "listpagenumber", which lists the page numbers the pager shows. dialogSection loops over
 * those two named statements and resolves the variables set by the PL/SQL block, so it depends on
 * loadSection having run first. All three sections repeat the same role check and recompute the
 * language index before doing anything else.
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

public class XAMFormOverview
    extends Dialog
{

    /**
     * Column index into each cTranslations row, chosen by getLanguageIdx from cLanguages; every
     * section sets it again before printing or redirecting.
     */
    private int iLanguageIdx;

    /**
     * Comma-separated role list from the "role" annotation; when it is null, the role check in
     * each section is skipped.
     */
    private String iAuthRoles;

    private static Logger log4j = Log4jUtil.createLogger();

    protected void initialize() {
        this.setLegacyMode(false);
    }

    /**
     * Checks the role, then builds the variables and statements that dialogSection consumes by
     * name.
     */
    protected void loadSection() {
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + this.getRole());
            log4j.info("Required roles: " + iAuthRoles);
            // An empty or missing role is rejected with its own message before the list match is
            // tried.
            if ((lRole == null) || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            // Wrapping both sides in commas matches whole list entries only: with roles
            // "admin,editor", role "edit" gives ",edit,", which is not in ",admin,editor,", so it
            // is rejected, while "editor" passes.
            if (!(("," + iAuthRoles + ",").contains(("," + lRole + ","))))
            {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
        iLanguageIdx = getLanguageIdx(XAMFormOverview.cLanguages);
        // Each Assign block carries its own default: "true" for the lock flags, "10" for
        // ITEMS_PER_PAGE, "1" for PAGE_INDEX and "%" for P_SEARCH.
        Assign lAssign1 = newAssign();
        lAssign1.setDefault("true");
        lAssign1.start();
        lAssign1.assign("LOCK_LIB", ("" + resolve("%LOCK_LIB%", ESCAPING.NONE)+ ""));
        lAssign1.assign("LOCK_USERMANAGEMENT", ("" + resolve("%EXTERNAL_USERMANAGEMENT%", ESCAPING.NONE)+ ""));
        lAssign1.finish();
        Assign lAssign2 = newAssign();
        lAssign2.setDefault("10");
        lAssign2.start();
        lAssign2.assign("ITEMS_PER_PAGE", ("" + resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE)+ ""));
        lAssign2.finish();
        Assign lAssign3 = newAssign();
        lAssign3.setDefault("1");
        lAssign3.start();
        lAssign3.assign("PAGE_INDEX", ("" + resolve("%PAGE_INDEX%", ESCAPING.NONE)+ ""));
        lAssign3.finish();
        // A P_SEARCH of "%" makes the LIKE in stmt_10 match every form name.
        Assign lAssign4 = newAssign();
        lAssign4.setDefault("%");
        lAssign4.start();
        lAssign4.assign("P_SEARCH", ("" + resolve("%P_SEARCH%", ESCAPING.NONE)+ ""));
        lAssign4.finish();
        // Oracle ROWNUM paging: the inner select is ordered by name, ROWNUM is assigned over that
        // ordered set, and the outer filter keeps one window. Parameters are added in the same
        // order as the ? marks they fill, so any reordering of the SQL text must move its
        // addParameters calls with it.
        Sql lSql5 = newSql();
        lSql5.setId("stmt_10");
        lSql5.start();
        lSql5.append("SELECT * FROM ( SELECT TABLESEL.*, ROWNUM RNUM FROM ( SELECT\n");
        lSql5.append("FORM_ID FORM_ID_S, FORM_NAME FORM_NAME_S, FORM_DESCRIPTION\n");
        // READONLY is computed per row from the form's organisation, and dialogSection copies it
        // into the lock attribute of the action labels.
        lSql5.append("FORM_DESCRIPTION_S, CASE WHEN LIB_ORGANISATION IS NULL OR\n");
        lSql5.addParameters(resolve("%XAM_ORGANISATION%", ESCAPING.NONE), Sql.InOutType.IN);
        lSql5.append("LIB_ORGANISATION = ? then 'false' else 'true'\n");
        // COUNT(*) OVER () is evaluated before the ROWNUM window is applied, so every returned row
        // carries the total number of matching forms; the next block resolves %COUNTALL% for its
        // item total.
        lSql5.append("END \"READONLY\",COUNT (*) OVER () countall FROM XAM_FORM WHERE UPPER(FORM_NAME) LIKE\n");
        lSql5.addParameters(resolve("%P_SEARCH%", ESCAPING.NONE), Sql.InOutType.IN);
        lSql5.append("UPPER(?) AND (LIB_ORGANISATION IS NULL OR\n");
        lSql5.addParameters(resolve("%XAM_ORGANISATION%", ESCAPING.NONE), Sql.InOutType.IN);
        lSql5.append("LIB_ORGANISATION = ?)\n");
        // The domain id is bound twice because the condition uses it twice; a null domain id turns
        // the condition true, so no domain filter is applied.
        lSql5.addParameters(resolve("%SESS_LIB_DOMAIN_ID%", ESCAPING.NONE), Sql.InOutType.IN);
        lSql5.addParameters(resolve("%SESS_LIB_DOMAIN_ID%", ESCAPING.NONE), Sql.InOutType.IN);
        lSql5.append("AND (? IS NULL OR LIB_DOMAIN_ID = ?)\n");
        lSql5.append("ORDER BY FORM_NAME_S )\n");
        lSql5.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
        // With PAGE_INDEX 3 and ITEMS_PER_PAGE 10, the window is RNUM 21 to 30.
        lSql5.append("TABLESEL ) TABLERNUM WHERE TABLERNUM.RNUM >= ((? -\n");
        lSql5.addParameters(resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), Sql.InOutType.IN);
        lSql5.append("1)*?+1) AND TABLERNUM.RNUM <=\n");
        lSql5.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
        lSql5.addParameters(resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), Sql.InOutType.IN);
        lSql5.append("(?*?)\n");
        lSql5.finish();
        // Anonymous PL/SQL block with no id; it writes its results into the named OUT variables
        // that dialogSection resolves for the pager.
        Sql lSql6 = newSql();
        lSql6.start();
        lSql6.append("DECLARE\n");
        lSql6.append("nextpage number;\n");
        lSql6.append("prevpage number;\n");
        lSql6.append("totalpages number;\n");
        lSql6.append("totalitems number;\n");
        lSql6.append("pagerstart number;\n");
        lSql6.append("pagerend number;\n");
        lSql6.append("currentlast number;\n");
        lSql6.append("currentfirst number;\n");
        lSql6.append("BEGIN\n");
        lSql6.addParameters(resolve("%COUNTALL%", ESCAPING.NONE), Sql.InOutType.IN);
        // Takes the first comma-separated element of the resolved COUNTALL value; nvl turns an
        // empty result, such as no matching rows, into 0.
        lSql6.append("totalitems := nvl(TO_NUMBER(LIST_ELEMENT(?, 1, ',')),0);\n");
        lSql6.addParameters(resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), Sql.InOutType.IN);
        // For example, 25 items at 10 per page gives CEIL(2.5) = 3. With no items GREATEST
        // makes it 1.
        lSql6.append("totalpages := nvl(GREATEST(CEIL(totalitems/?),1),1);\n");
        lSql6.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
        lSql6.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
        // Page 1 keeps prevpage at 1; page 4 gives 3.
        lSql6.append("if(? > 1) then prevpage := ?-1; else prevpage := 1; end if;\n");
        lSql6.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
        lSql6.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
        // nextpage stops at the last page: page 3 of 3 gives 3.
        lSql6.append("if(? < totalpages) then nextpage := ?+1; else nextpage := totalpages; end if;\n");
        lSql6.addParameters("TOTAL_ITEMS", Sql.InOutType.OUT);
        lSql6.append("? := totalitems;\n");
        lSql6.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
        lSql6.addParameters(resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), Sql.InOutType.IN);
        // Page 3 at 10 per page starts at item 21; with no items it is forced to 0, so the label
        // reads "0-0".
        lSql6.append("currentfirst := (? - 1)*?+1;\n");
        lSql6.append("if totalitems = 0 then\n");
        lSql6.append("currentfirst := totalitems;\n");
        lSql6.append("end if;\n");
        lSql6.addParameters("CURRENTFIRST", Sql.InOutType.OUT);
        lSql6.append("? := currentfirst;\n");
        lSql6.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
        lSql6.addParameters(resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), Sql.InOutType.IN);
        // Page 3 at 10 per page ends at 30, trimmed to the item total, for example 25, giving
        // "21-25".
        lSql6.append("currentlast := (?*?);\n");
        lSql6.append("if totalitems < currentlast  then\n");
        lSql6.append("currentlast := totalitems;\n");
        lSql6.append("end if;\n");
        lSql6.addParameters("CURRENTLAST", Sql.InOutType.OUT);
        lSql6.append("? := currentlast;\n");
        lSql6.addParameters("TOTAL_PAGES", Sql.InOutType.OUT);
        lSql6.append("? := totalpages;\n");
        lSql6.addParameters("PREV_PAGE", Sql.InOutType.OUT);
        lSql6.append("? := prevpage;\n");
        lSql6.addParameters("NEXT_PAGE", Sql.InOutType.OUT);
        lSql6.append("? := nextpage;\n");
        // Picks a window of up to five page numbers. With 4 pages it shows 1-4. With 10 pages,
        // page 1 or 2 shows 1-5, page 9 or 10 shows 6-10, and page 5 shows 3-7.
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
        // Produces one PAGER row for each number that LIST_NUMBER returns for FIRST_PAGE and
        // LAST_PAGE; the page loop in dialogSection reads these rows.
        Sql lSql7 = newSql();
        lSql7.setId("listpagenumber");
        lSql7.start();
        lSql7.append("SELECT\n");
        lSql7.append("COLUMN_VALUE\tPAGER\n");
        lSql7.addParameters(resolve("%FIRST_PAGE%", ESCAPING.NONE), Sql.InOutType.IN);
        lSql7.addParameters(resolve("%LAST_PAGE%", ESCAPING.NONE), Sql.InOutType.IN);
        lSql7.append("FROM TABLE(LIST_NUMBER(?, ?))\n");
        lSql7.finish();
    }

    /**
     * Prints the dialog XML, so the print calls must stay in order to keep the elements properly
     * nested.
     */
    protected void dialogSection() {
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + this.getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if ((lRole == null) || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            if (!(("," + iAuthRoles + ",").contains(("," + lRole + ","))))
            {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
        iLanguageIdx = getLanguageIdx(XAMFormOverview.cLanguages);
        print("<diag revision=\"$Revision: 1.2 $\" name=\"");
        print(XAMFormOverview.cTranslations[0] [iLanguageIdx]);
        print("\" klantlogo=\"");
        print(resolve("%COMM_LOGO%"));
        print("\" id=\"");
        print(resolve("%cddid%"));
        print("\" css=\"");
        // Nested resolve: the value of cmode forms the variable name, so a cmode of "print"
        // resolves %print_CSS%.
        print(resolve(("%" + resolve("%cmode%") + "_CSS%")));
        print("\" user=\"");
        print(resolve("%cusername%"));
        print("\" base=\"");
        print(resolve("%DD_PUB_BASE_URL%"));
        print("/\" sub_base=\"");
        print(resolve("%DD_SUB_NAME%"));
        print("\">");
        print("<attrset>");
        // Button whose content is a link to the form-add dialog, built from DD_URL, "=" and
        // COREPREFIX in front of the dialog name.
        print("<attr fieldtype=\"hard_url_button\" id=\"add\" fspan=\"1\" button_label=\"");
        print(XAMFormOverview.cTranslations[1] [iLanguageIdx]);
        print("\">");
        print("<content>");
        print(resolve("%DD_URL%"));
        print("=");
        print(resolve("%COREPREFIX%"));
        print("XAMFormAdd");
        print("</content>");
        print("</attr>");
        // Search box prefilled with the current P_SEARCH; on submit, its value comes back as
        // F_SEARCH, which submitSection reads.
        print("<attr fieldtype=\"text\" id=\"F_SEARCH\" label=\"");
        print(XAMFormOverview.cTranslations[2] [iLanguageIdx]);
        print("\" lspan=\"1\" fspan=\"1\" lalign=\"right\">");
        print("<content>");
        print(resolve("%P_SEARCH%"));
        print("</content>");
        print("</attr>");
        // The id "search" is one of the targets submitSection acts on.
        print("<attr fieldtype=\"graph_submit_button\" id=\"search\" href=\"");
        print(resolve("%DD_PUB_BASE_URL%"));
        print("/images/icons/magnifier.png\" fspan=\"1\" align=\"right\">");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr fieldtype=\"thinstripe\" id=\"streep\" fspan=\"4\">");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        // Eight headers, only the first two labelled; each item below prints eight labels, so
        // headers and labels must change together.
        print("<attr fieldtype=\"table_list\" id=\"F_FORM\" fspan=\"4\">");
        print("<header>");
        print(XAMFormOverview.cTranslations[3] [iLanguageIdx]);
        print("</header>");
        print("<header>");
        print(XAMFormOverview.cTranslations[4] [iLanguageIdx]);
        print("</header>");
        print("<header>");
        print("</header>");
        print("<header>");
        print("</header>");
        print("<header>");
        print("</header>");
        print("<header>");
        print("</header>");
        print("<header>");
        print("</header>");
        print("<header>");
        print("</header>");
        // Walks the rows of stmt_10; inside the loop, resolving a column alias such as %FORM_ID_S%
        // gives the current row's value.
        Loop lLoop48 = newLoop();
        lLoop48.setOver("stmt_10");
        lLoop48.start();
        while (lLoop48.isTrue()) {
            print("<item value=\"");
            print(resolve("%FORM_ID_S%"));
            print("\">");
            print("<label>");
            print(resolve("%FORM_NAME_S%"));
            print("</label>");
            print("<label>");
            print(resolve("%FORM_DESCRIPTION_S%"));
            print("</label>");
            // The "show" label opens the preview in the named overlay target and carries no lock
            // attribute.
            print("<label target=\"kpwindowoverlay\" detailscall=\"");
            print(resolve("%DD_URL%"));
            print("=");
            print(resolve("%COREPREFIX%"));
            // "&amp;" is needed because this URL sits inside an XML attribute.
            print("XAMFormPreview&amp;P_FORM_ID=");
            print(resolve("%FORM_ID_S%"));
            print("\">");
            print(XAMFormOverview.cTranslations[5] [iLanguageIdx]);
            print("</label>");
            // The next five action labels (questions, rights, import, edit, delete) each take the
            // row's READONLY value as their lock.
            print("<label lock=\"");
            print(resolve("%READONLY%"));
            print("\" detailscall=\"");
            print(resolve("%DD_URL%"));
            print("=");
            print(resolve("%COREPREFIX%"));
            print("XAMFormQuestion&amp;P_FORM_ID=");
            print(resolve("%FORM_ID_S%"));
            print("\">");
            print(XAMFormOverview.cTranslations[6] [iLanguageIdx]);
            print("</label>");
            print("<label lock=\"");
            print(resolve("%READONLY%"));
            print("\" detailscall=\"");
            print(resolve("%DD_URL%"));
            print("=");
            print(resolve("%COREPREFIX%"));
            print("XAMFormQuestionRights&amp;P_FORM_ID=");
            print(resolve("%FORM_ID_S%"));
            print("\">");
            print(XAMFormOverview.cTranslations[7] [iLanguageIdx]);
            print("</label>");
            print("<label lock=\"");
            print(resolve("%READONLY%"));
            print("\" detailscall=\"");
            print(resolve("%DD_URL%"));
            print("=");
            print(resolve("%COREPREFIX%"));
            print("XAMFormImportTemplate&amp;P_FORM_ID=");
            print(resolve("%FORM_ID_S%"));
            print("\">");
            print(XAMFormOverview.cTranslations[8] [iLanguageIdx]);
            print("</label>");
            print("<label lock=\"");
            print(resolve("%READONLY%"));
            print("\" image=\"images/icons/edit.png\" detailscall=\"");
            print(resolve("%DD_URL%"));
            print("=");
            print(resolve("%COREPREFIX%"));
            print("XAMFormEdit&amp;P_FORM_ID=");
            print(resolve("%FORM_ID_S%"));
            print("\">");
            print(XAMFormOverview.cTranslations[9] [iLanguageIdx]);
            print("</label>");
            print("<label lock=\"");
            print(resolve("%READONLY%"));
            print("\" image=\"images/icons/delete.png\" detailscall=\"");
            print(resolve("%DD_URL%"));
            print("=");
            print(resolve("%COREPREFIX%"));
            print("XAMFormDelete&amp;P_FORM_ID=");
            print(resolve("%FORM_ID_S%"));
            print("\">");
            print(XAMFormOverview.cTranslations[10] [iLanguageIdx]);
            print("</label>");
            print("</item>");
        }
        lLoop48.finish();
        // The page URL carries cddid and the URL-escaped search term, so the filter stays in place
        // when the page changes.
        print("<pager index=\"PAGE_INDEX\" position=\"bottom\" pagecall=\"");
        print(resolve("%DD_URL%"));
        print("=");
        print(resolve("%cddid%"));
        print("&amp;P_SEARCH=");
        print(resolve("%P_SEARCH%", ESCAPING.URL));
        print("\" pageindex=\"PAGE_INDEX\" current=\"");
        print(resolve("%PAGE_INDEX%"));
        // The label reads, in English for example, "21-25 of 25 total".
        print("\" pagesize=\"ITEMS_PER_PAGE\" pagerlabel=\"");
        print(resolve("%CURRENTFIRST%"));
        print("-");
        print(resolve("%CURRENTLAST%"));
        print(" ");
        print(XAMFormOverview.cTranslations[11] [iLanguageIdx]);
        print(" ");
        print(resolve("%TOTAL_ITEMS%"));
        print(" ");
        print(XAMFormOverview.cTranslations[12] [iLanguageIdx]);
        print("\">");
        // Navigation order: first (always page 1), previous, the numbered window, next, and last
        // (TOTAL_PAGES).
        print("<page page_index=\"1\" label=\"");
        print(XAMFormOverview.cTranslations[13] [iLanguageIdx]);
        print("\">");
        print("</page>");
        print("<page page_index=\"");
        print(resolve("%PREV_PAGE%"));
        print("\" label=\"");
        print(XAMFormOverview.cTranslations[14] [iLanguageIdx]);
        print("\">");
        print("</page>");
        // One page link per listpagenumber row, with the page number used as both index and label.
        Loop lLoop53 = newLoop();
        lLoop53.setOver("listpagenumber");
        lLoop53.start();
        while (lLoop53.isTrue()) {
            print("<page page_index=\"");
            print(resolve("%PAGER%"));
            print("\" label=\"");
            print(resolve("%PAGER%"));
            print("\">");
            print("</page>");
        }
        lLoop53.finish();
        print("<page page_index=\"");
        print(resolve("%NEXT_PAGE%"));
        print("\" label=\"");
        print(XAMFormOverview.cTranslations[15] [iLanguageIdx]);
        print("\">");
        print("</page>");
        print("<page page_index=\"");
        print(resolve("%TOTAL_PAGES%"));
        print("\" label=\"");
        print(XAMFormOverview.cTranslations[16] [iLanguageIdx]);
        print("\">");
        print("</page>");
        // Fixed page-size choices offered to the pager, separate from the ITEMS_PER_PAGE default
        // of 10.
        print("<pagesize prefix=\"");
        print(XAMFormOverview.cTranslations[17] [iLanguageIdx]);
        print("\">");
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
     * Rechecks the role before acting on the submit.
     */
    protected void submitSection() {
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + this.getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if ((lRole == null) || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            if (!(("," + iAuthRoles + ",").contains(("," + lRole + ","))))
            {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
        iLanguageIdx = getLanguageIdx(XAMFormOverview.cLanguages);
        // Comma wrapping matches only the exact targets "search" and "Submit"; any other target
        // falls through and nothing happens.
        if (",search,Submit,".contains(("," + getTarget() + ","))) {
            Redirect lRedirect65 = newRedirect();
            lRedirect65.start();
            // Redirects to this dialog with the typed term as P_SEARCH; PAGE_INDEX is not carried
            // along.
            lRedirect65.append("cddid=XAMFormOverview&P_SEARCH=" + resolve("%F_SEARCH%", ESCAPING.URL) + "&");
            lRedirect65.finish();
            return;
        }
    }

    /**
     * Entry 0 is null and pairs with column 0 of cTranslations, which holds keys; each language's
     * position here must equal its column in every translation row.
     */
    private final static String[] cLanguages = {
        null,
        "nl",
        "en"
    };

    /**
     * Rows are indexed by number from dialogSection: key, then Dutch, then English. The pager
     * symbols are stored already escaped as entities because they are printed into attribute
     * values.
     */
    private final static String[][] cTranslations = {
        {
            "XAMFormOverview.cap",
            "Vragenlijsten",
            "Forms"
        }
        ,
        {
            "Add.cmd",
            "Toevoegen",
            "Add"
        }
        ,
        {
            "Keyword.sn",
            "Zoekterm",
            "Search"
        }
        ,
        {
            "Name.sn",
            "Naam",
            "Name"
        }
        ,
        {
            "Description.sn",
            "Omschrijving",
            "Description"
        }
        ,
        {
            "Show.cmd",
            "Tonen",
            "Show"
        }
        ,
        {
            "XAMQuestion.pl",
            "Vragen",
            "Questions"
        }
        ,
        {
            "XAMQuestionRights.cmd",
            "Rechten",
            "Rechten"
        }
        ,
        {
            "XAMImportTemplate.sn",
            "Importeer template",
            "Import template"
        }
        ,
        {
            "Edit.cmd",
            "Wijzig",
            "Edit"
        }
        ,
        {
            "Delete.cmd",
            "Verwijder",
            "Delete"
        }
        ,
        {
            "PageFrom",
            "van",
            "of"
        }
        ,
        {
            "PageTotal",
            "totaal",
            "total"
        }
        ,
        {
            "PageFirst.cmd",
            "&lt;&lt;",
            "&lt;&lt;"
        }
        ,
        {
            "PagePrevious.cmd",
            "&lt;",
            "&lt;"
        }
        ,
        {
            "PageNext.cmd",
            "&gt;",
            "&gt;"
        }
        ,
        {
            "PageLast.cmd",
            "&gt;&gt;",
            "&gt;&gt;"
        }
        ,
        {
            "PageSize",
            "Aantal items per pagina:",
            "Number of entries per page:"
        }

    }
    ;

}
