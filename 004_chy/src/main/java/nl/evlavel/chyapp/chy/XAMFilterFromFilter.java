/*
 * Shows a paged list of the rows in XAM_FILTER and a form with a name and description, and saves
 * the entered values together with the chosen filter id through the XAM_FILTER_FILTERADD
 * procedure. loadSection sets paging defaults, runs the paged query stmt_6 and a PL/SQL block that
 * fills the pager variables. dialogSection prints the form as XML and loops over stmt_6. On the
 * save target, submitSection calls the procedure, turns its result code into a RES_n target and
 * redirects back to this dialog with feedback. All three sections start with the same role check
 * and set iLanguageIdx, which picks the text column of cTranslations.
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

public class XAMFilterFromFilter extends Dialog {

    /**
     * Column index into cTranslations, recomputed at the start of every section before any
     * translated text is used.
     */
    private int iLanguageIdx;
    /**
     * Comma-separated role list from the "role" annotation; when the annotation is absent it is
     * null and no role check is made.
     */
    private String iAuthRoles;
    private static Logger log4j = Log4jUtil.createLogger();

    protected void initialize() {
        setLegacyMode(false);
    }

    protected void loadSection() {
        // The role must match one list entry exactly: the list and the role are both wrapped in
        // commas before the contains test.
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if ((lRole == null) || (lRole.equals(""))) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            // Example: roles "admin,editor" become ",admin,editor,"; role "edit" gives ",edit,"
            // and is rejected, while "editor" is accepted.
            if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
        iLanguageIdx = getLanguageIdx(cLanguages);
        // LOCK_LIB and LOCK_USERMANAGEMENT are copied from LOCK_LIB and EXTERNAL_USERMANAGEMENT,
        // with "true" set as the Assign default.
        Assign lAssign1 = newAssign();
        lAssign1.setDefault("true");
        lAssign1.start();
        lAssign1.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%", ESCAPING.NONE) + "");
        lAssign1.assign("LOCK_USERMANAGEMENT", "" + resolve("%EXTERNAL_USERMANAGEMENT%", ESCAPING.NONE) + "");
        lAssign1.finish();
        // ITEMS_PER_PAGE (default 10) and PAGE_INDEX (default 1) are assigned here because both
        // SQL statements below bind them.
        Assign lAssign2 = newAssign();
        lAssign2.setDefault("10");
        lAssign2.start();
        lAssign2.assign("ITEMS_PER_PAGE", "" + resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE) + "");
        lAssign2.finish();
        Assign lAssign3 = newAssign();
        lAssign3.setDefault("1");
        lAssign3.start();
        lAssign3.assign("PAGE_INDEX", "" + resolve("%PAGE_INDEX%", ESCAPING.NONE) + "");
        lAssign3.finish();
        // The id stmt_6 is the name the Loop in dialogSection iterates over, so the two must stay
        // equal. ROW_NUMBER numbers the rows by FILTER_NAME and COUNT(*) OVER () puts the total
        // row count on every row as countall.
        Sql lSql4 = newSql();
        lSql4.setId("stmt_6");
        lSql4.start();
        lSql4.append("SELECT * FROM (\n");
        lSql4.append("SELECT\n");
        lSql4.append("FILTER_ID FILTER_ID_S,\n");
        lSql4.append("FILTER_NAME FILTER_NAME_S,\n");
        lSql4.append("FILTER_DESCRIPTION FILTER_DESCRIPTION_S,\n");
        lSql4.append("ROW_NUMBER() OVER (ORDER BY FILTER_NAME) RNUM,\n");
        lSql4.append("COUNT (*) OVER () countall\n");
        lSql4.append("FROM XAM_FILTER ORDER BY FILTER_NAME )\n");
        // Parameters bind to the ? marks in the order they are added, so each
        // PAGE_INDEX/ITEMS_PER_PAGE pair is added before the line holding its two marks and must
        // keep this order.
        lSql4.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
        lSql4.addParameters(resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), InOutType.IN);
        // The window keeps RNUM from (page-1)*size+1 to page*size; for page 3 with 10 per page
        // that is rows 21 to 30.
        lSql4.append("TABLESEL WHERE TABLESEL.RNUM  >= ((? - 1)*?+1)\n");
        lSql4.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
        lSql4.addParameters(resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), InOutType.IN);
        lSql4.append("AND TABLESEL.RNUM <= (?*?)\n");
        lSql4.finish();
        // Computes the pager values and writes them into named variables through the OUT
        // parameters. The OUT values are assigned inside the block, so their ? marks are also
        // positional and must follow the IN marks that come before them.
        Sql lSql5 = newSql();
        lSql5.start();
        lSql5.append("DECLARE\n");
        lSql5.append("nextpage number;\n");
        lSql5.append("prevpage number;\n");
        lSql5.append("totalpages number;\n");
        lSql5.append("pagerstart number;\n");
        lSql5.append("pagerend number;\n");
        lSql5.append("BEGIN\n");
        lSql5.addParameters(resolve("%COUNTALL%", ESCAPING.NONE), InOutType.IN);
        lSql5.addParameters(resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), InOutType.IN);
        // Takes the first comma-separated element of COUNTALL and divides it by the page size,
        // rounding up; 47 rows at 10 per page give 5 pages. nvl makes the result 1 when COUNTALL
        // is null.
        lSql5.append("totalpages := nvl(CEIL(TO_NUMBER(LIST_ELEMENT(?, 1, ','))/?),1);\n");
        lSql5.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
        lSql5.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
        // prevpage never drops below 1, and nextpage below stops at totalpages, so the pager links
        // never leave the valid page range.
        lSql5.append("if(? > 1) then prevpage := ?-1; else prevpage := 1; end if;\n");
        lSql5.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
        lSql5.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
        lSql5.append("if(? < totalpages) then nextpage := ?+1; else nextpage := totalpages; end if;\n");
        lSql5.addParameters(resolve("%COUNTALL%", ESCAPING.NONE), InOutType.IN);
        // A null COUNTALL sets LOCK_DATA to 'true' and LOCK_NODATA to 'false'; any other value
        // swaps the two.
        lSql5.append("if(? is null) then\n");
        lSql5.addParameters("LOCK_DATA", InOutType.OUT);
        lSql5.append("? := 'true';\n");
        lSql5.addParameters("LOCK_NODATA", InOutType.OUT);
        lSql5.append("? := 'false';\n");
        lSql5.append("else\n");
        lSql5.addParameters("LOCK_DATA", InOutType.OUT);
        lSql5.append("? := 'false';\n");
        lSql5.addParameters("LOCK_NODATA", InOutType.OUT);
        lSql5.append("? := 'true';\n");
        lSql5.append("end if;\n");
        lSql5.addParameters("TOTAL_PAGES", InOutType.OUT);
        lSql5.append("? := totalpages;\n");
        lSql5.addParameters("PREV_PAGE", InOutType.OUT);
        lSql5.append("? := prevpage;\n");
        lSql5.addParameters("NEXT_PAGE", InOutType.OUT);
        lSql5.append("? := nextpage;\n");
        // Picks a five-page window around the current page. With 12 pages, page 7 gives 5 to 9,
        // page 2 gives 1 to 5 and page 12 gives 8 to 12; with 5 or fewer pages the window is all
        // pages.
        lSql5.append("if (totalpages <= 5) then\n");
        lSql5.append("pagerstart := 1;\n");
        lSql5.append("pagerend := totalpages;\n");
        lSql5.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
        lSql5.append("elsif(? <= 2) then\n");
        lSql5.append("pagerstart := 1;\n");
        lSql5.append("pagerend := 5;\n");
        lSql5.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
        lSql5.append("elsif (? >= (totalpages-1)) then\n");
        lSql5.append("pagerstart := totalpages-4;\n");
        lSql5.append("pagerend := totalpages;\n");
        lSql5.append("else\n");
        lSql5.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
        lSql5.append("pagerstart := ?-2;\n");
        lSql5.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
        lSql5.append("pagerend := ?+2;\n");
        lSql5.append("end if;\n");
        lSql5.addParameters("FIRST_PAGE", InOutType.OUT);
        lSql5.append("? := pagerstart;\n");
        lSql5.addParameters("LAST_PAGE", InOutType.OUT);
        lSql5.append("? := pagerend;\n");
        lSql5.append("END;\n");
        lSql5.finish();
    }

    protected void dialogSection() {
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if ((lRole == null) || (lRole.equals(""))) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
        iLanguageIdx = getLanguageIdx(cLanguages);
        // Row 0 of cTranslations is the caption; every text row is read in the column chosen by
        // iLanguageIdx.
        print("<diag revision=\"$Revision: 1.2 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" klantlogo=\"");
        print(resolve("%COMM_LOGO%"));
        print("\" id=\"");
        print(resolve("%cddid%"));
        print("\" css=\"");
        // Two-step resolve: %cmode% is resolved first and its value names the CSS variable, so
        // cmode "X" reads %X_CSS%.
        print(resolve("%" + resolve("%cmode%") + "_CSS%"));
        print("\" user=\"");
        print(resolve("%cusername%"));
        print("\" base=\"");
        print(resolve("%DD_PUB_BASE_URL%"));
        print("/\" sub_base=\"");
        print(resolve("%DD_SUB_NAME%"));
        print("\">");
        print("<attrset>");
        // The id "save" is the target that submitSection tests for before it calls the save
        // procedure.
        print("<attr fieldtype=\"submit_button\" id=\"save\" button_label=\"" + cTranslations[1][iLanguageIdx]
                + "\" fspan=\"1\" mode=\"bottom\">");
        print("</attr>");
        print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" + cTranslations[2][iLanguageIdx]
                + "\" fspan=\"1\" mode=\"bottom\">");
        print("<content>");
        print(resolve("%DD_URL%"));
        // The back button links to the XAMFilterBank dialog, built from DD_URL.
        print("=XAMFilterBank");
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr id=\"FDBACK_OK\" fieldtype=\"feedbackoktext\" fspan=\"2\" align=\"center\">");
        print("<content>");
        print(resolve("%FEEDBACK_OK%"));
        print("</content>");
        print("</attr>");
        print("<attr id=\"FDBACK_ERROR\" fieldtype=\"feedbackerrortext\" fspan=\"2\" align=\"center\">");
        print("<content>");
        print(resolve("%FEEDBACK_ERROR%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        // The field is checked for a length of 1 to 50. It is filled from P_FILTER_NAME, which the
        // error redirect in submitSection sets, so typed input comes back after a failed save.
        print("<attr fieldtype=\"text\" id=\"FILTER_NAME_F\" label=\"" + cTranslations[3][iLanguageIdx]
                + "\" lspan=\"1\" fspan=\"1\" lalign=\"right\" validate=\"length|1|50\" errortext=\""
                + cTranslations[4][iLanguageIdx] + "\">");
        print("<content>");
        print(resolve("%P_FILTER_NAME%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        // Filled from P_DESCRIPTION, which the error redirect also passes back.
        print("<attr fieldtype=\"textarea\" cols=\"45\" rows=\"4\" id=\"DESCRIPTION_F\" label=\""
                + cTranslations[5][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" lalign=\"right\" size=\"50\">");
        print("<content>");
        print(resolve("%P_DESCRIPTION%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr fieldtype=\"stripe\" id=\"streep\" lspan=\"2\">");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr fieldtype=\"labelfield\" label=\"" + cTranslations[6][iLanguageIdx] + " ");
        print(resolve("%PAGE_INDEX%"));
        print(" " + cTranslations[7][iLanguageIdx] + " ");
        // The count shown is TOTAL_PAGES, not LAST_PAGE, the end of the pager window.
        print(resolve("%TOTAL_PAGES%"));
        print("\" id=\"table info\">");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        // Its id FILTER_ID_F is the variable submitSection reads as the selected filter id.
        // page_call points back to this dialog, and PAGE_INDEX carries the requested page into the
        // next loadSection.
        print("<attr fieldtype=\"table_sel\" id=\"FILTER_ID_F\" page_call=\"");
        print(resolve("%DD_URL%"));
        print("=");
        print(resolve("%COREPREFIX%"));
        print("XAMFilterFromFilter\" page_index=\"PAGE_INDEX\" fspan=\"2\">");
        print("<header>");
        // The three headers must match the three labels each item prints below: id, name and
        // description.
        print("" + cTranslations[8][iLanguageIdx] + "");
        print("</header>");
        print("<header>");
        print("" + cTranslations[9][iLanguageIdx] + "");
        print("</header>");
        print("<header>");
        print("" + cTranslations[5][iLanguageIdx] + "");
        print("</header>");
        // Each pass makes one stmt_6 row current, so %FILTER_ID_S% and the other column aliases
        // resolve to that row's values.
        Loop lLoop46 = newLoop();
        lLoop46.setOver("stmt_6");
        lLoop46.start();
        while (lLoop46.isTrue()) {
            // The item value is the filter id, which becomes FILTER_ID_F when the row is selected;
            // the id is also shown as the first column.
            print("<item value=\"");
            print(resolve("%FILTER_ID_S%"));
            print("\">");
            print("<label>");
            print(resolve("%FILTER_ID_S%"));
            print("</label>");
            print("<label>");
            print(resolve("%FILTER_NAME_S%"));
            print("</label>");
            print("<label>");
            print(resolve("%FILTER_DESCRIPTION_S%"));
            print("</label>");
            print("</item>");
        }
        lLoop46.finish();
        // First links to page 1, previous and next use the values clamped in loadSection, and last
        // uses TOTAL_PAGES.
        print("<pager index=\"PAGE_INDEX\" position=\"both\">");
        print("<page page_index=\"1\" label=\"" + cTranslations[10][iLanguageIdx] + "\">");
        print("</page>");
        print("<page page_index=\"");
        print(resolve("%PREV_PAGE%"));
        print("\" label=\"" + cTranslations[11][iLanguageIdx] + "\">");
        print("</page>");
        print("<page page_index=\"");
        print(resolve("%NEXT_PAGE%"));
        print("\" label=\"" + cTranslations[12][iLanguageIdx] + "\">");
        print("</page>");
        print("<page page_index=\"");
        print(resolve("%TOTAL_PAGES%"));
        print("\" label=\"" + cTranslations[13][iLanguageIdx] + "\">");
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
            if ((lRole == null) || (lRole.equals(""))) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
        iLanguageIdx = getLanguageIdx(cLanguages);
        // Binds the name, description, selected filter id and the OUT value P_RESULT to the four ?
        // marks in that order; the first mark is in the first appended line and the other three in
        // the second.
        if (",save,".contains("," + getTarget() + ",")) {
            Sql lSql52 = newSql();
            lSql52.start();
            lSql52.addParameters(resolve("%FILTER_NAME_F%", ESCAPING.NONE), InOutType.IN);
            lSql52.append("BEGIN /*Sla filter op*/ XAM_FILTER_FILTERADD( ?,\n");
            lSql52.addParameters(resolve("%DESCRIPTION_F%", ESCAPING.NONE), InOutType.IN);
            lSql52.addParameters(resolve("%FILTER_ID_F%", ESCAPING.NONE), InOutType.IN);
            lSql52.addParameters("P_RESULT", InOutType.OUT);
            lSql52.append("?, ?, ? ); END;\n");
            lSql52.finish();
        }
        // Replaces the target with "RES_" plus the procedure result, with RES_1 set as the Assign
        // default; a result of 2 gives RES_2. The checks below compare getTarget against these
        // names, so they act on the value assigned here.
        if (",save,".contains("," + getTarget() + ",")) {
            Assign lAssign53 = newAssign();
            lAssign53.setDefault("RES_1");
            lAssign53.start();
            lAssign53.assign("target", "RES_" + resolve("%P_RESULT%", ESCAPING.NONE) + "");
            lAssign53.finish();
        }
        // Result codes 0 to 3 choose translation rows 14 to 17 as the message: saved, not saved,
        // values too long and filter still in use.
        if (",RES_0,".contains("," + getTarget() + ",")) {
            Assign lAssign54 = newAssign();
            lAssign54.start();
            lAssign54.assign("MSG", "" + cTranslations[14][iLanguageIdx] + "");
            lAssign54.finish();
        }
        if (",RES_1,".contains("," + getTarget() + ",")) {
            Assign lAssign55 = newAssign();
            lAssign55.start();
            lAssign55.assign("MSG", "" + cTranslations[15][iLanguageIdx] + "");
            lAssign55.finish();
        }
        if (",RES_2,".contains("," + getTarget() + ",")) {
            Assign lAssign56 = newAssign();
            lAssign56.start();
            lAssign56.assign("MSG", "" + cTranslations[16][iLanguageIdx] + "");
            lAssign56.finish();
        }
        if (",RES_3,".contains("," + getTarget() + ",")) {
            Assign lAssign57 = newAssign();
            lAssign57.start();
            lAssign57.assign("MSG", "" + cTranslations[17][iLanguageIdx] + "");
            lAssign57.finish();
        }
        // Errors redirect back with the name and description URL-escaped so the form is refilled,
        // and MSG is shown as FEEDBACK_ERROR. A target outside RES_0 to RES_3 matches neither
        // redirect and the method ends without one.
        if (",RES_1,RES_2,RES_3,".contains("," + getTarget() + ",")) {
            Redirect lRedirect58 = newRedirect();
            lRedirect58.start();
            lRedirect58.append("cddid=XAMFilterFromFilter&P_FILTER_NAME="
                    + resolve("%FILTER_NAME_F%", ESCAPING.URL) + "&P_DESCRIPTION="
                    + resolve("%DESCRIPTION_F%", ESCAPING.URL) + "&FEEDBACK_ERROR="
                    + resolve("%MSG%", ESCAPING.URL) + "&");
            lRedirect58.finish();
            return;
        }
        // Success redirects with only FEEDBACK_OK, so the form opens empty with the saved message.
        if (",RES_0,".contains("," + getTarget() + ",")) {
            Redirect lRedirect59 = newRedirect();
            lRedirect59.start();
            lRedirect59.append("cddid=XAMFilterFromFilter&FEEDBACK_OK="
                    + resolve("%MSG%", ESCAPING.URL) + "&");
            lRedirect59.finish();
            return;
        }
    }
    /**
     * Positions match the columns of cTranslations: column 0 holds the key, 1 Dutch and 2 English.
     */
    private static final String[] cLanguages = { null, "nl", "en" };
    /**
     * Rows are addressed by fixed index across all sections, so inserting or reordering rows
     * changes which text each index shows.
     */
    private static final String[][] cTranslations = {
            { "XAMFilterFromFilter.cap", "Maak filter van filter", "Create filter from filter" },
            { "Save.cmd", "Opslaan", "Save" },
            { "Cancel.cmd", "Annuleer", "Cancel" },
            { "Name.sn", "Naam", "Name" },
            { "XAM_MES_006", "form Name moet ingevuld worden, maximaal 50 karakters",
                    "form Name moet ingevuld worden, maximaal 50 karakters" },
            { "Description.sn", "Omschrijving", "Description" },
            { "Page", "Pagina", "Page" },
            { "PageFrom", "van", "of" },
            { "XAMFilterId.sn", "Filternummer", "Filterno." },
            { "XAMFilterName.sn", "Filternaam", "Filtername" },
            { "PageFirst.cmd", "&lt;&lt;", "&lt;&lt;" },
            { "PagePrevious.cmd", "&lt;", "&lt;" },
            { "PageNext.cmd", "&gt;", "&gt;" },
            { "PageLast.cmd", "&gt;&gt;", "&gt;&gt;" },
            { "XAM_MES_010", "Filter opgeslagen", "Filter opgeslagen" },
            { "XAM_MES_011", "Fout! Filter niet opgeslagen", "Fout! Filter niet opgeslagen" },
            { "XAM_MES_004", "Fout! Ingevoerde waarden te lang.", "Fout! Ingevoerde waarden te lang." },
            { "XAM_MES_012", "Fout! Filter nog in gebruik", "Fout! Filter nog in gebruik" } };
}
