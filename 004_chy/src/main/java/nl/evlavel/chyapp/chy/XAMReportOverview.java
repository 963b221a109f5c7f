/*
 * Builds a paged, searchable overview of the rows in XAM_REPORT for a dialog engine. loadSection
 * runs first: it checks the caller's role, stores request values with defaults, and queries the
 * current page with stmt_6. Its stmt_7 then computes page counts, navigation targets and data
 * locks as named values. dialogSection checks the role again and writes XML, with table rows from
 * stmt_6 and pager links from stmt_7's values. submitSection turns a search submit into a redirect
 * back to this dialog with the keyword as P_SEARCH.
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
 * Each of the three section methods repeats the same role check, so a dialog with a "role"
 * annotation rejects callers at every entry point.
 */
public class XAMReportOverview extends Dialog
{
    /**
     * Column index into each cTranslations row, refreshed at the start of every section before any
     * label is read.
     */
    private int                   iLanguageIdx;
    /**
     * Comma-separated list of allowed roles from the "role" annotation; null means the dialog has
     * no role restriction.
     */
    private String                iAuthRoles;
    private static Logger         log4j       =
                                                      Log4jUtil.createLogger ();

    protected void initialize ()
    {
        setLegacyMode (false);
    }

    protected void loadSection ()
    {
        iAuthRoles = getAnnotation ("role");
        if (iAuthRoles != null)
        {
            String lRole = getRole ();
            log4j.info ("Current role: " + getRole ());
            log4j.info ("Required roles: " + iAuthRoles);
            // A missing or empty role is rejected before the membership test, which would
            // otherwise look for ",," in the list.
            if (lRole == null || lRole.equals (""))
                throw new CheyenneAuthorizationException (
                                                          "Unauthorized for this dialogue. No active role found...");
            // Wrapping both sides in commas matches whole entries only: with roles "admin,editor",
            // the role "edit" searches ",admin,editor," for ",edit," and is rejected.
            if (("," + iAuthRoles + ",").indexOf ("," + lRole + ",") < 0)
                throw new CheyenneAuthorizationException (
                                                          "Unauthorized for this dialogue");
        }
        iLanguageIdx = getLanguageIdx (cLanguages);
        // The values assigned here are later read back through resolve by both SQL statements and
        // by dialogSection.
        Assign lAssign1 = newAssign ();
        lAssign1.setDefault ("true");
        lAssign1.start ();
        lAssign1.assign ("LOCK_LIB", "" + resolve ("%LOCK_LIB%", ESCAPING.NONE)
                + "");
        lAssign1.assign ("LOCK_USERMANAGEMENT",
                "" + resolve ("%EXTERNAL_USERMANAGEMENT%", ESCAPING.NONE) + "");
        lAssign1.finish ();
        {
            Assign lAssign2 = newAssign ();
            // The default "%" is the SQL LIKE wildcard, so a search with no keyword matches every
            // non-null REPORT_NAME.
            lAssign2.setDefault ("%");
            lAssign2.start ();
            // P_SEARCH goes to LIKE unchanged, so wildcards come from the user; "abc" matches only
            // a name equal to "abc".
            lAssign2.assign ("P_SEARCH", "" + resolve ("%P_SEARCH%", ESCAPING.NONE) + "");
            lAssign2.finish ();
        }
        Assign lAssign3 = newAssign ();
        lAssign3.setDefault ("10");
        lAssign3.start ();
        lAssign3.assign ("ITEMS_PER_PAGE", ""
                + resolve ("%ITEMS_PER_PAGE%", ESCAPING.NONE) + "");
        lAssign3.finish ();
        {
            Assign lAssign4 = newAssign ();
            lAssign4.setDefault ("1");
            lAssign4.start ();
            lAssign4.assign ("PAGE_INDEX", ""
                    + resolve ("%PAGE_INDEX%", ESCAPING.NONE) + "");
            lAssign4.finish ();
        }
        // Selects one page of matching reports. Parameters are bound in the order they are added,
        // so each addParameters call must stay in step with the ? it precedes.
        Sql stmt_6 = newSql ();
        stmt_6.setId ("stmt_6");
        stmt_6.start ();
        stmt_6.append ("SELECT TABLESEL.* FROM ( SELECT REPORT_ID REPORT_ID_S,\n");
        stmt_6.append ("REPORT_NAME REPORT_NAME_S, REPORT_DESCRIPTION\n");
        // Ordering by REPORT_NAME and then REPORT_ID gives equal names a fixed RNUM, so pages
        // don't overlap; COUNT(*) OVER () repeats the total match count on every returned row.
        stmt_6.append ("REPORT_DESCRIPTION_S, ROW_NUMBER () OVER (ORDER BY REPORT_NAME, REPORT_ID) RNUM,COUNT (*) OVER () countall FROM XAM_REPORT WHERE\n");
        // Values are passed with ESCAPING.NONE because they are bound as parameters rather than
        // spliced into the SQL text.
        stmt_6.addParameters (resolve ("%P_SEARCH%", ESCAPING.NONE), InOutType.IN);
        stmt_6.append ("REPORT_NAME LIKE ? ORDER BY REPORT_NAME_S ) TABLESEL\n");
        stmt_6.addParameters (resolve ("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
        // The window is RNUM from (PAGE_INDEX-1)*ITEMS_PER_PAGE+1 to PAGE_INDEX*ITEMS_PER_PAGE;
        // page 3 with 10 items keeps rows 21 to 30.
        stmt_6.append ("WHERE TABLESEL.RNUM >= ((? -\n");
        // The three values bound here fill, in order, the multiplier of the lower bound and the
        // two factors of the upper bound written below.
        stmt_6.addParameters (resolve ("%ITEMS_PER_PAGE%", ESCAPING.NONE), InOutType.IN);
        stmt_6.addParameters (resolve ("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
        stmt_6.addParameters (resolve ("%ITEMS_PER_PAGE%", ESCAPING.NONE), InOutType.IN);
        stmt_6.append ("1)*?+1) AND TABLESEL.RNUM <= (?*?)\n");
        stmt_6.finish ();

        // Derives the pager state (page numbers and data locks) from the row count
        Sql stmt_7 = newSql ();
        stmt_7.start ();
        stmt_7.append ("DECLARE\n");
        stmt_7.append ("nextpage number;\n");
        stmt_7.append ("prevpage number;\n");
        stmt_7.append ("totalpages number;\n");
        stmt_7.append ("pagerstart number;\n");
        stmt_7.append ("pagerend number;\n");

        stmt_7.append ("BEGIN\n");

        // COUNTALL is passed through LIST_ELEMENT with index 1 and a comma separator before
        // division.
        stmt_7.addParameters (resolve ("%COUNTALL%", ESCAPING.NONE), InOutType.IN);
        stmt_7.addParameters (resolve ("%ITEMS_PER_PAGE%", ESCAPING.NONE), InOutType.IN);
        // With 47 matches and 10 per page, CEIL(4.7) gives 5 pages; a null count makes the
        // division null, and nvl turns it into 1.
        stmt_7.append ("totalpages := nvl(CEIL(TO_NUMBER(LIST_ELEMENT(?, 1, ','))/?),1);\n");

        stmt_7.addParameters (resolve ("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
        stmt_7.addParameters (resolve ("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
        // Both ? here take PAGE_INDEX: page 3 gives prevpage 2, while page 1 stays at 1.
        stmt_7.append ("if(? > 1) then prevpage := ?-1; else prevpage := 1; end if;\n");

        stmt_7.addParameters (resolve ("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
        stmt_7.addParameters (resolve ("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
        // nextpage stops at the last page: page 5 of 5 keeps nextpage at 5, and page 2 of 5 gives
        // 3.
        stmt_7.append ("if(? < totalpages) then nextpage := ?+1; else nextpage := totalpages; end if;\n");

        stmt_7.addParameters (resolve ("%COUNTALL%", ESCAPING.NONE), InOutType.IN);
        // A null COUNTALL is treated as no data: LOCK_DATA becomes 'true' and LOCK_NODATA 'false',
        // and a non-null count reverses both.
        stmt_7.append ("if(? is null) then\n");
        stmt_7.addParameters ("LOCK_DATA", InOutType.OUT);
        stmt_7.append ("? := 'true';\n"); // LOCK_DATA
        stmt_7.addParameters ("LOCK_NODATA", InOutType.OUT);
        stmt_7.append ("? := 'false';\n"); // LOCK_NODATA
        stmt_7.append ("else\n");
        // Each branch binds its own OUT placeholders, so both names are added again here to match
        // the ? in this branch.
        stmt_7.addParameters ("LOCK_DATA", InOutType.OUT);
        stmt_7.append ("? := 'false';\n");
        stmt_7.addParameters ("LOCK_NODATA", InOutType.OUT);
        stmt_7.append ("? := 'true';\n");
        stmt_7.append ("end if;\n");

        // These OUT values are the ones dialogSection reads back as %TOTAL_PAGES%, %PREV_PAGE% and
        // %NEXT_PAGE%.
        stmt_7.addParameters ("TOTAL_PAGES", InOutType.OUT);
        stmt_7.append ("? := totalpages;\n");
        stmt_7.addParameters ("PREV_PAGE", InOutType.OUT);
        stmt_7.append ("? := prevpage;\n");
        stmt_7.addParameters ("NEXT_PAGE", InOutType.OUT);
        stmt_7.append ("? := nextpage;\n");

        // Chooses a pager window of at most five page numbers. With up to five pages, every page
        // is shown.
        stmt_7.append ("if (totalpages <= 5) then\n");
        stmt_7.append ("pagerstart := 1;\n");
        stmt_7.append ("pagerend := totalpages;\n");

        stmt_7.addParameters (resolve ("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
        // Near the start, the window is fixed at 1 to 5 so it never begins below page 1.
        stmt_7.append ("elsif(? <= 2) then\n");
        stmt_7.append ("pagerstart := 1;\n");
        stmt_7.append ("pagerend := 5;\n");

        stmt_7.addParameters (resolve ("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
        // Near the end, the window ends at the last page: 12 pages with page 12 gives 8 to 12.
        stmt_7.append ("elsif (? >= (totalpages-1)) then\n");
        stmt_7.append ("pagerstart := totalpages-4;\n");
        stmt_7.append ("pagerend := totalpages;\n");
        stmt_7.append ("else\n");
        stmt_7.addParameters (resolve ("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
        // Otherwise the window is centred on the current page: 12 pages with page 7 gives 5 to 9.
        stmt_7.append ("pagerstart := ?-2;\n");

        stmt_7.addParameters (resolve ("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
        stmt_7.append ("pagerend := ?+2;\n");
        stmt_7.append ("end if;\n");

        // FIRST_PAGE and LAST_PAGE are bound last, after the branches above have set pagerstart
        // and pagerend.
        stmt_7.addParameters ("FIRST_PAGE", InOutType.OUT);
        stmt_7.append ("? := pagerstart;\n");
        stmt_7.addParameters ("LAST_PAGE", InOutType.OUT);
        stmt_7.append ("? := pagerend;\n");
        stmt_7.append ("END;\n");
        stmt_7.finish ();

    }

    protected void dialogSection ()
    {
        iAuthRoles = getAnnotation ("role");
        if (iAuthRoles != null)
        {
            String lRole = getRole ();
            log4j.info ("Current role: " + getRole ());
            log4j.info ("Required roles: " + iAuthRoles);
            if (lRole == null || lRole.equals (""))
                throw new CheyenneAuthorizationException (
                                                          "Unauthorized for this dialogue. No active role found...");
            if (("," + iAuthRoles + ",").indexOf ("," + lRole + ",") < 0)
                throw new CheyenneAuthorizationException (
                                                          "Unauthorized for this dialogue");
        }
        iLanguageIdx = getLanguageIdx (cLanguages);
        // Translations are read as cTranslations[row][iLanguageIdx]; the revision text is written
        // as a literal attribute value.
        print ("<diag revision=\"$Revision: 1.2 $\" name=\"" + cTranslations[0][iLanguageIdx]
                + "\" klantlogo=\"");
        print (resolve ("%COMM_LOGO%"));
        print ("\" id=\"");
        print (resolve ("%cddid%"));
        print ("\" css=\"");
        // Resolves in two steps: the value of cmode builds the name of a second variable, so a
        // mode "X" reads %X_CSS%.
        print (resolve ("%" + resolve ("%cmode%") + "_CSS%"));
        print ("\" user=\"");
        print (resolve ("%cusername%"));
        print ("\" base=\"");
        print (resolve ("%DD_PUB_BASE_URL%"));
        print ("/\" sub_base=\"");
        print (resolve ("%DD_SUB_NAME%"));
        print ("\">");
        print ("<attrset>");
        print ("<attr fieldtype=\"text\" id=\"F_SEARCH\" label=\"" + cTranslations[1][iLanguageIdx]
                + "\" lspan=\"1\" fspan=\"1\" lalign=\"right\">");
        print ("<content>");
        // The current search text is put back in the field so it stays visible after a search or a
        // page change.
        print (resolve ("%P_SEARCH%"));
        print ("</content>");
        print ("</attr>");
        print ("<attr fieldtype=\"submit_button\" id=\"search\" button_label=\"" + cTranslations[2][iLanguageIdx]
                + "\" fspan=\"1\">");
        print ("</attr>");
        print ("</attrset>");
        print ("<attrset>");
        print ("<attr fieldtype=\"stripe\" id=\"streep\" lspan=\"3\">");
        print ("</attr>");
        print ("</attrset>");
        print ("<attrset>");
        print ("<attr fieldtype=\"labelfield\" label=\"" + cTranslations[3][iLanguageIdx]
                + " ");
        // Builds a label such as "Page 2 of 5" from PAGE_INDEX and the TOTAL_PAGES value set by
        // stmt_7 in loadSection.
        print (resolve ("%PAGE_INDEX%"));
        print (" " + cTranslations[4][iLanguageIdx] + " ");
        print (resolve ("%TOTAL_PAGES%"));
        print ("\" id=\"table info\">");
        print ("</attr>");
        print ("</attrset>");
        print ("<attrset>");
        // The page_call URL keeps the URL-escaped search term, so page links stay within the
        // filtered result; page_index names the variable that carries the chosen page.
        print ("<attr fieldtype=\"table_list\" id=\"F_REPORT\" page_call=\"");
        print (resolve ("%DD_URL%"));
        print ("=");
        print (resolve ("%COREPREFIX%"));
        // The separator is written as &amp; because this URL sits inside an XML attribute.
        print ("XAMReportOverview&amp;P_SEARCH=");
        print (resolve ("%P_SEARCH%", ESCAPING.URL));
        print ("\" page_index=\"PAGE_INDEX\" fspan=\"3\">");
        print ("<header>");
        print (""+cTranslations[5][iLanguageIdx]+"");
        print ("</header>");
        print ("<header>");
        print (""+cTranslations[6][iLanguageIdx]+"");
        print ("</header>");
        print ("<header>");
        print (""+cTranslations[7][iLanguageIdx]+"");
        print ("</header>");
        print ("<header>");
        print ("</header>");
        print ("<header>");
        print ("</header>");
        print ("<header>");
        print ("</header>");
        print ("<header>");
        print ("</header>");
        // Iterates over the rows of stmt_6; inside the loop, %REPORT_ID_S% and the other column
        // aliases resolve to the current row's values.
        Loop lLoop18 = newLoop ();
        lLoop18.setOver ("stmt_6");
        lLoop18.start ();
        while (lLoop18.isTrue ())
        {
            print ("<item value=\"");
            print (resolve ("%REPORT_ID_S%"));
            print ("\">");
            print ("<label>");
            print (resolve ("%REPORT_ID_S%"));
            print ("</label>");
            print ("<label>");
            print (resolve ("%REPORT_NAME_S%"));
            print ("</label>");
            print ("<label>");
            print (resolve ("%REPORT_DESCRIPTION_S%"));
            print ("</label>");
            // Each action link passes the row's REPORT_ID_S as P_REPORT_ID to another dialog, with
            // &amp; as the XML-escaped separator.
            print ("<label detailscall=\"");
            print (resolve ("%DD_URL%"));
            print ("=");
            print (resolve ("%COREPREFIX%"));
            print ("XAMReportShow&amp;P_REPORT_ID=");
            print (resolve ("%REPORT_ID_S%"));
            print ("\">");
            print (""+cTranslations[8][iLanguageIdx]+"");
            print ("</label>");
            print ("<label detailscall=\"");
            print (resolve ("%DD_URL%"));
            print ("=");
            print (resolve ("%COREPREFIX%"));
            print ("XAMReportRule&amp;P_REPORT_ID=");
            print (resolve ("%REPORT_ID_S%"));
            print ("\">");
            print (""+cTranslations[9][iLanguageIdx]+"");
            print ("</label>");
            print ("<label detailscall=\"");
            print (resolve ("%DD_URL%"));
            print ("=");
            print (resolve ("%COREPREFIX%"));
            print ("XAMReportRuleBulk&amp;P_REPORT_ID=");
            print (resolve ("%REPORT_ID_S%"));
            print ("\">");
            print (""+cTranslations[10][iLanguageIdx]+"");
            print ("</label>");
            print ("<label detailscall=\"");
            print (resolve ("%DD_URL%"));
            print ("=");
            print (resolve ("%COREPREFIX%"));
            print ("XAMReportEdit&amp;P_REPORT_ID=");
            print (resolve ("%REPORT_ID_S%"));
            print ("\">");
            print (""+cTranslations[11][iLanguageIdx]+"");
            print ("</label>");
            print ("<label detailscall=\"");
            print (resolve ("%DD_URL%"));
            print ("=");
            print (resolve ("%COREPREFIX%"));
            print ("XAMReportDelete&amp;P_REPORT_ID=");
            print (resolve ("%REPORT_ID_S%"));
            print ("\">");
            print (""+cTranslations[12][iLanguageIdx]+"");
            print ("</label>");
            print ("</item>");
        }
        lLoop18.finish ();
        // The first-page link is always 1, and the other three use PREV_PAGE, NEXT_PAGE and
        // TOTAL_PAGES, which stmt_7 keeps within 1 to totalpages.
        print ("<pager index=\"PAGE_INDEX\" position=\"both\">");
        print ("<page page_index=\"1\" label=\""+cTranslations[13][iLanguageIdx]+"\">");
        print ("</page>");
        print ("<page page_index=\"");
        print (resolve ("%PREV_PAGE%"));
        print ("\" label=\""+cTranslations[14][iLanguageIdx]+"\">");
        print ("</page>");
        print ("<page page_index=\"");
        print (resolve ("%NEXT_PAGE%"));
        print ("\" label=\""+cTranslations[15][iLanguageIdx]+"\">");
        print ("</page>");
        print ("<page page_index=\"");
        print (resolve ("%TOTAL_PAGES%"));
        print ("\" label=\""+cTranslations[16][iLanguageIdx]+"\">");
        print ("</page>");
        print ("</pager>");
        print ("</attr>");
        print ("</attrset>");
        print ("</diag>");
    }

    protected void submitSection ()
    {
        iAuthRoles = getAnnotation ("role");
        if (iAuthRoles != null)
        {
            String lRole = getRole ();
            log4j.info ("Current role: " + getRole ());
            log4j.info ("Required roles: " + iAuthRoles);
            if (lRole == null || lRole.equals (""))
                throw new CheyenneAuthorizationException (
                                                          "Unauthorized for this dialogue. No active role found...");
            if (("," + iAuthRoles + ",").indexOf ("," + lRole + ",") < 0)
                throw new CheyenneAuthorizationException (
                                                          "Unauthorized for this dialogue");
        }
        iLanguageIdx = getLanguageIdx (cLanguages);
        // Comma wrapping makes this an exact match on "search" or "Submit"; for any other target
        // the method returns without a redirect.
        if (",search,Submit,".indexOf ("," + getTarget () + ",") >= 0)
        {
            Redirect lRedirect116 = newRedirect ();
            lRedirect116.start ();
            // Starts a new search by sending the URL-escaped keyword as P_SEARCH and no
            // PAGE_INDEX.
            lRedirect116.append ("cddid=XAMReportOverview&P_SEARCH="
                    + resolve ("%F_SEARCH%", ESCAPING.URL) + "&");
            lRedirect116.finish ();
            return;
        }
    }

    /**
     * Entries line up with the columns of each cTranslations row: column 0 holds the key and pairs
     * with null, then Dutch and English.
     */
    private static final String   cLanguages[]    = { null, "nl", "en" };
    /**
     * Each row is one label, and its position is the fixed row index used in dialogSection;
     * inserting a row shifts every later index.
     */
    private static final String   cTranslations[][] =
                                                          {
            { "XAMReportOverview.cap", "Rapport overzicht",
                    "Report overview" },
            { "Keyword.sn", "Zoekterm", "Search" },
            { "Search.cmd", "Zoek", "Search" },
            { "Page", "Pagina", "Page" },
            { "PageFrom", "van", "of" },
            { "Number.sn", "Nummer", "Number" },
            { "Name.sn", "Naam", "Name" },
            { "Description.sn", "Omschrijving", "Description" },
            { "Show.cmd", "Tonen", "Show" },
            { "XAMReportRule.sn", "Rapport regel", "Report rule" },
            { "XAMReportRuleBulk.sn", "Bulk toevoegen", "Bulk add" },
            { "Edit.cmd", "Wijzig", "Edit" },
            { "Delete.cmd", "Verwijder", "Delete" },
            { "PageFirst.cmd", "&lt;&lt;", "&lt;&lt;" },
            { "PagePrevious.cmd", "&lt;", "&lt;" },
            { "PageNext.cmd", "&gt;", "&gt;" },
            { "PageLast.cmd", "&gt;&gt;", "&gt;&gt;" }    };
}
