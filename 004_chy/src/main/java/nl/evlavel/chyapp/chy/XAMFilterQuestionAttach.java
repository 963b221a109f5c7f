/*
 * A database-backed dialog that attaches questions to a filter. loadSection checks the role, sets
 * paging defaults and queues four SQL statements: keywords, the filter's own row, one page of
 * questions that can still be attached, and pager numbers. dialogSection then prints an XML form
 * from the columns those statements expose: a keyword popup, a multi-select question table with a
 * pager, and two attach buttons. submitSection repeats the role check, calls XAM_FILTER_SCORE_ADD
 * once for each selected question, and redirects either back to this dialog or to XAMFilterShow,
 * depending on the button pressed.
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

public class XAMFilterQuestionAttach extends Dialog {
    // =========================================================================
    // Attributes
    // =========================================================================

    // Language index of current dialog
    private int iLanguageIdx;

    /**
     * Comma-separated role list from the "role" annotation. When it is null, no role check is
     * done.
     */
    private String iAuthRoles;

    private static Logger log4j = Log4jUtil.createLogger();

    /* Init method for Dialog. */
    protected void initialize() {
        setLegacyMode(false);
    }

    protected void loadSection() {
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            // A missing or blank role is refused before the list match, so an empty role can never
            // match an empty entry such as the one in "admin,,editor".
            if (lRole == null || "".equals(lRole)) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            } else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

        iLanguageIdx = getLanguageIdx(cLanguages);

        // LOCK_LIB and LOCK_USERMANAGEMENT are copied from their resolved values, with "true" set
        // as the Assign default.
        Assign lAssign1 = newAssign();
        lAssign1.setDefault("true");
        lAssign1.start();
        lAssign1.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%", ESCAPING.NONE) + "");
        lAssign1.assign("LOCK_USERMANAGEMENT", "" + resolve("%EXTERNAL_USERMANAGEMENT%", ESCAPING.NONE) + "");
        lAssign1.finish();

        // ITEMS_PER_PAGE gets 10 and PAGE_INDEX gets 1 as defaults, because stmt_8 and stmt_9 do
        // arithmetic on both values.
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

        // Keyword list for the popup in dialogSection. Each column is aliased with an _S suffix so
        // the loop there can read it as %KEYWORD_ID_S% and similar names.
        Sql stmt_4 = newSql();
        stmt_4.setId("stmt_4");
        stmt_4.start();
        stmt_4.append("/*Haal alle onderwerpen*/ SELECT KEYWORD_ID KEYWORD_ID_S,\n");
        stmt_4.append("KEYWORD_NAME KEYWORD_NAME_S, KEYWORD_DESCRIPTION\n");
        stmt_4.append("KEYWORD_DESCRIPTION_S FROM XAM_KEYWORD ORDER BY KEYWORD_NAME\n");
        stmt_4.finish();

        // Loads the filter named by P_FILTER_ID. This fills FILTER_ID_S and FILTER_NAME_S, which
        // the form shows and also reuses in its reload URLs.
        Sql stmt_6 = newSql();
        stmt_6.setId("stmt_6");
        stmt_6.start();
        stmt_6.append("/*Haal filtergegevens*/ SELECT FILTER_ID FILTER_ID_S,\n");
        stmt_6.append("FILTER_NAME FILTER_NAME_S FROM XAM_FILTER WHERE FILTER_ID =\n");
        // Each addParameters call comes just before the text holding its "?". The bind order
        // therefore follows the order of the placeholders in the SQL, and moving a call breaks the
        // binding.
        stmt_6.addParameters(resolve("%P_FILTER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
        stmt_6.append("?\n");
        stmt_6.finish();

        Sql stmt_8 = newSql();
        stmt_8.setId("stmt_8");
        stmt_8.start();
        // ROWNUM numbers the ordered inner rows. COUNT(*) OVER () repeats the total row count on
        // every row as countall, so one query returns both a single page and the overall size.
        stmt_8.append("SELECT * FROM ( SELECT T.*, ROWNUM RNUM, COUNT (*) OVER () countall FROM ( SELECT DISTINCT\n");
        // DISTINCT is needed because a question joined through XAM_QUESTION_KEYWORD appears once
        // per keyword.
        stmt_8.append("VRG.QUESTION_ID QUESTION_ID_S, VRG.QUESTION_TEXT\n");
        stmt_8.append("QUESTION_TEXT_S, VRG.QUESTION_NAME QUESTION_NAME_S,\n");
        stmt_8.append("VRG.QUESTIONTYPE_ID QUESTIONTYPE_ID_S FROM XAM_QUESTION VRG,\n");
        stmt_8.append("XAM_QUESTIONTYPE TYP, XAM_QUESTION_KEYWORD O WHERE\n");
        stmt_8.append("VRG.QUESTIONTYPE_ID = TYP.QUESTIONTYPE_ID AND VRG.QUESTION_ID =\n");
        // Leaves out questions that already have a XAM_FILTER_SCORE row for this filter, so only
        // questions not yet attached are offered; number and date questions stay on offer, as each
        // may be weighed for several ranges. Open questions are never listed.
        stmt_8.append("O.QUESTION_ID AND VRG.QUESTION_ID NOT IN (SELECT VRG.QUESTION_ID\n");
        stmt_8.append("FROM XAM_QUESTION VRG,XAM_FILTER_SCORE F_A, XAM_QUESTIONTYPE TYP\n");
        stmt_8.append("WHERE VRG.QUESTIONTYPE_ID = TYP.QUESTIONTYPE_ID AND\n");
        stmt_8.addParameters(resolve("%P_FILTER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
        stmt_8.append("F_A.QUESTION_ID = VRG.QUESTION_ID AND FILTER_ID=?\n");
        stmt_8.append("AND TYP.QUESTIONTYPE_NAME != 'number' AND TYP.QUESTIONTYPE_NAME\n");
        // P_KEYWORD_ID is bound twice for "O.KEYWORD_ID = ? OR ? = 0". The value 0, which the
        // popup's first item sends, drops the keyword condition and lists questions under every
        // keyword.
        stmt_8.addParameters(resolve("%P_KEYWORD_ID%", ESCAPING.NONE), Sql.InOutType.IN);
        stmt_8.addParameters(resolve("%P_KEYWORD_ID%", ESCAPING.NONE), Sql.InOutType.IN);
        stmt_8.append("!= 'date') AND ( O.KEYWORD_ID = ? OR ?\n");
        stmt_8.append("= 0) AND TYP.QUESTIONTYPE_NAME != 'open' ORDER BY\n");
        stmt_8.append("VRG.QUESTION_ID) T ) TABLESEL WHERE TABLESEL.RNUM BETWEEN\n");
        // The page window runs from (PAGE_INDEX-1)*ITEMS_PER_PAGE+1 to PAGE_INDEX*ITEMS_PER_PAGE.
        // For page 3 with 10 per page, that is rows 21 to 30.
        stmt_8.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
        stmt_8.addParameters(resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), Sql.InOutType.IN);
        stmt_8.append("((? - 1)*?+1) AND\n");
        stmt_8.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
        stmt_8.addParameters(resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), Sql.InOutType.IN);
        stmt_8.append("(?*?)\n");
        stmt_8.finish();

        // PL/SQL block that turns COUNTALL, PAGE_INDEX and ITEMS_PER_PAGE into pager values. It
        // returns them through OUT parameters named TOTAL_PAGES, PREV_PAGE, NEXT_PAGE, FIRST_PAGE,
        // LAST_PAGE, LOCK_DATA and LOCK_NODATA.
        Sql stmt_9 = newSql();
        stmt_9.start();
        stmt_9.append("DECLARE\n");
        stmt_9.append("nextpage number;\n");
        stmt_9.append("prevpage number;\n");
        stmt_9.append("totalpages number;\n");
        stmt_9.append("pagerstart number;\n");
        stmt_9.append("pagerend number;\n");
        stmt_9.append("BEGIN\n");
        stmt_9.addParameters(resolve("%COUNTALL%", ESCAPING.NONE), Sql.InOutType.IN);
        stmt_9.addParameters(resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), Sql.InOutType.IN);
        // Rounds up the first LIST_ELEMENT entry of COUNTALL divided by the page size. For 23 rows
        // at 10 per page, CEIL(2.3) gives 3 pages. A null count gives null, which nvl turns into 1
        // page.
        stmt_9.append("totalpages := nvl(CEIL(TO_NUMBER(LIST_ELEMENT(?, 1, ','))/?),1);\n");
        stmt_9.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
        stmt_9.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
        // The previous page is never below 1 and the next page never goes past totalpages, so the
        // arrows stay on the first or last page instead of leaving the range.
        stmt_9.append("if(? > 1) then prevpage := ?-1; else prevpage := 1; end if;\n");
        stmt_9.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
        stmt_9.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
        stmt_9.append("if(? < totalpages) then nextpage := ?+1; else nextpage := totalpages; end if;\n");
        stmt_9.addParameters(resolve("%COUNTALL%", ESCAPING.NONE), Sql.InOutType.IN);
        // A null COUNTALL sets LOCK_DATA to 'true' and LOCK_NODATA to 'false'. Any other count
        // sets the opposite pair.
        stmt_9.append("if(? is null) then\n");
        stmt_9.addParameters("LOCK_DATA", Sql.InOutType.OUT);
        stmt_9.append("? := 'true';\n");
        stmt_9.addParameters("LOCK_NODATA", Sql.InOutType.OUT);
        stmt_9.append("? := 'false';\n");
        stmt_9.append("else\n");
        stmt_9.addParameters("LOCK_DATA", Sql.InOutType.OUT);
        stmt_9.append("? := 'false';\n");
        stmt_9.addParameters("LOCK_NODATA", Sql.InOutType.OUT);
        stmt_9.append("? := 'true';\n");
        stmt_9.append("end if;\n");
        stmt_9.addParameters("TOTAL_PAGES", Sql.InOutType.OUT);
        stmt_9.append("? := totalpages;\n");
        stmt_9.addParameters("PREV_PAGE", Sql.InOutType.OUT);
        stmt_9.append("? := prevpage;\n");
        stmt_9.addParameters("NEXT_PAGE", Sql.InOutType.OUT);
        stmt_9.append("? := nextpage;\n");
        // Picks a pager window of at most five page numbers. With 10 pages, page 6 gives 4 to 8,
        // page 9 gives 6 to 10, page 2 gives 1 to 5, and 4 total pages give 1 to 4.
        stmt_9.append("if (totalpages <= 5) then\n");
        stmt_9.append("pagerstart := 1;\n");
        stmt_9.append("pagerend := totalpages;\n");
        stmt_9.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
        stmt_9.append("elsif(? <= 2) then\n");
        stmt_9.append("pagerstart := 1;\n");
        stmt_9.append("pagerend := 5;\n");
        stmt_9.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
        // This branch is reached only when totalpages is above 5, so totalpages-4 is at least 2
        // and the window never starts below page 1.
        stmt_9.append("elsif (? >= (totalpages-1)) then\n");
        stmt_9.append("pagerstart := totalpages-4;\n");
        stmt_9.append("pagerend := totalpages;\n");
        stmt_9.append("else\n");
        stmt_9.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
        stmt_9.append("pagerstart := ?-2;\n");
        stmt_9.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
        stmt_9.append("pagerend := ?+2;\n");
        stmt_9.append("end if;\n");
        stmt_9.addParameters("FIRST_PAGE", Sql.InOutType.OUT);
        stmt_9.append("? := pagerstart;\n");
        stmt_9.addParameters("LAST_PAGE", Sql.InOutType.OUT);
        stmt_9.append("? := pagerend;\n");
        stmt_9.append("END;\n");
        stmt_9.finish();
    }

    protected void dialogSection() {
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole == null || "".equals(lRole)) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            } else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

        iLanguageIdx = getLanguageIdx(cLanguages);
        // The caption is translation row 0. The css attribute resolves a variable whose name is
        // built from cmode: a cmode value of X reads %X_CSS%.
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
        // The two submit buttons share the "attach" label. Their ids, attach and attach_en_weging,
        // become the target that submitSection tests, so renaming an id breaks that dispatch.
        print("<attr fieldtype=\"submit_button\" id=\"attach\" button_label=\"" + cTranslations[1][iLanguageIdx]
                + "\" fspan=\"1\" mode=\"bottom\">");
        print("</attr>");
        print("<attr fieldtype=\"submit_button\" id=\"attach_en_weging\" button_label=\""
                + cTranslations[1][iLanguageIdx] + " en ga naar weging\" fspan=\"1\" mode=\"bottom\">");
        print("</attr>");
        // A hard URL button that goes straight to XAMFilterOverview, so nothing on the form is
        // saved.
        print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" + cTranslations[2][iLanguageIdx]
                + "\" fspan=\"1\" mode=\"bottom\">");
        print("<content>");
        print(resolve("%DD_URL%"));
        print("=XAMFilterOverview");
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr fieldtype=\"feedbackerrortext\" id=\"err\" fspan=\"2\">");
        print("<content>");
        print(resolve("%MSG%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr id=\"FILTER_ID_F\" fieldtype=\"labelfield\" lalign=\"right\" label=\""
                + cTranslations[3][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\">");
        print("<content>");
        print(resolve("%FILTER_ID_S%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr id=\"FILTER_NAME_F\" fieldtype=\"labelfield\" lalign=\"right\" label=\""
                + cTranslations[4][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\">");
        print("<content>");
        print(resolve("%FILTER_NAME_S%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        // Changing the keyword reloads this dialog with the same P_FILTER_ID and the new
        // P_KEYWORD_ID. stmt_8 then filters the question list again.
        print("<attr id=\"KEYWORD_ID_F\" fieldtype=\"popup\" lalign=\"right\" label=\"" + cTranslations[5][iLanguageIdx]
                + "\" lspan=\"1\" fspan=\"1\" onchange=\"");
        print(resolve("%DD_URL%"));
        print("=");
        print(resolve("%COREPREFIX%"));
        print("XAMFilterQuestionAttach&amp;P_FILTER_ID=");
        print(resolve("%FILTER_ID_S%"));
        // The backslash-escaped %KEYWORD_ID_F% is printed as text and not passed to resolve, so it
        // is not replaced with a value in this method.
        print("&amp;P_KEYWORD_ID=\\%KEYWORD_ID_F\\%\">");
        // Item value 0 is the "choose keyword" entry. Because of the "? = 0" test in stmt_8, it
        // shows questions for all keywords.
        print("<item value=\"0\" label=\"" + cTranslations[6][iLanguageIdx] + "\">");
        print("</item>");
        // Adds one popup item per stmt_4 row, labelled as name followed by the description in
        // brackets. The content element preselects the current P_KEYWORD_ID.
        Loop loop32 = newLoop();
        loop32.setOver("stmt_4");
        loop32.start();
        while (loop32.isTrue()) {
            print("<item value=\"");
            print(resolve("%KEYWORD_ID_S%"));
            print("\" label=\"");
            print(resolve("%KEYWORD_NAME_S%"));
            print(" (");
            print(resolve("%KEYWORD_DESCRIPTION_S%"));
            print(")\">");
            print("</item>");
        }
        loop32.finish();
        print("<content>");
        print(resolve("%P_KEYWORD_ID%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr fieldtype=\"stripe\" id=\"streep\" lspan=\"2\">");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        // The "Page X of Y" line uses PAGE_INDEX together with TOTAL_PAGES from stmt_9.
        print("<attr fieldtype=\"labelfield\" label=\"" + cTranslations[7][iLanguageIdx] + " ");
        print(resolve("%PAGE_INDEX%"));
        print(" " + cTranslations[8][iLanguageIdx] + " ");
        print(resolve("%TOTAL_PAGES%"));
        print("\" id=\"table info\">");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        // Each pager click calls page_call with the filter and keyword kept in the URL, and
        // page_index names PAGE_INDEX as the variable that receives the new page. Stepping through
        // pages therefore keeps the same list.
        print("<attr fieldtype=\"table_multi_sel\" id=\"FORM_F\" page_call=\"");
        print(resolve("%DD_URL%"));
        print("=");
        print(resolve("%COREPREFIX%"));
        print("XAMFilterQuestionAttach&amp;P_FILTER_ID=");
        print(resolve("%FILTER_ID_S%"));
        print("&amp;P_KEYWORD_ID=");
        print(resolve("%P_KEYWORD_ID%"));
        print("\" page_index=\"PAGE_INDEX\" fspan=\"2\">");
        print("<header>");
        print("" + cTranslations[9][iLanguageIdx] + "");
        print("</header>");
        print("<header>");
        print("" + cTranslations[10][iLanguageIdx] + "");
        print("</header>");
        print("<header>");
        print("" + cTranslations[11][iLanguageIdx] + "");
        print("</header>");
        // Adds one table row per stmt_8 result. The question id is the submitted value and also
        // the first shown column. The text and name follow, under headers 9 to 11.
        Loop loop54 = newLoop();
        loop54.setOver("stmt_8");
        loop54.start();
        while (loop54.isTrue()) {
            print("<item value=\"");
            print(resolve("%QUESTION_ID_S%"));
            print("\">");
            print("<label>");
            print(resolve("%QUESTION_ID_S%"));
            print("</label>");
            print("<label>");
            print(resolve("%QUESTION_TEXT_S%"));
            print("</label>");
            print("<label>");
            print(resolve("%QUESTION_NAME_S%"));
            print("</label>");
            print("</item>");
        }
        loop54.finish();
        // First, previous, next and last buttons point to page 1, PREV_PAGE, NEXT_PAGE and
        // TOTAL_PAGES. All of these come from stmt_9.
        print("<pager index=\"PAGE_INDEX\" position=\"both\">");
        print("<page page_index=\"1\" label=\"" + cTranslations[12][iLanguageIdx] + "\">");
        print("</page>");
        print("<page page_index=\"");
        print(resolve("%PREV_PAGE%"));
        print("\" label=\"" + cTranslations[13][iLanguageIdx] + "\">");
        print("</page>");
        print("<page page_index=\"");
        print(resolve("%NEXT_PAGE%"));
        print("\" label=\"" + cTranslations[14][iLanguageIdx] + "\">");
        print("</page>");
        print("<page page_index=\"");
        print(resolve("%TOTAL_PAGES%"));
        print("\" label=\"" + cTranslations[15][iLanguageIdx] + "\">");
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
            if (lRole == null || "".equals(lRole)) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            } else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

        iLanguageIdx = getLanguageIdx(cLanguages);
        // Only the two attach buttons run stmt_60. It sets TARGET to 'nothing_selected' when
        // FORM_F is empty. Otherwise TARGET gets the subButton value.
        if (",attach,attach_en_weging,".contains("," + getTarget() + ",")) {
            Sql stmt_60 = newSql();
            stmt_60.start();
            stmt_60.addParameters(resolve("%FORM_F%", ESCAPING.NONE), Sql.InOutType.IN);
            // In Oracle an empty string is null and '*' || NULL gives '*'. The test therefore
            // catches both a null and an empty selection.
            stmt_60.append("SELECT CASE WHEN '*' || ? = '*' then 'nothing_selected' else\n");
            stmt_60.addParameters(resolve("%subButton%", ESCAPING.NONE), Sql.InOutType.IN);
            stmt_60.append("? END \"TARGET\" FROM DUAL\n");
            stmt_60.finish();
        }
        // Replaces the target with the computed TARGET when the current target is in the subButton
        // list. This lets an empty selection become nothing_selected before the checks below.
        if (("," + resolve("%subButton%", ESCAPING.NONE) + ",").contains("," + getTarget() + ",")) {
            Assign lAssign61 = newAssign();
            lAssign61.start();
            lAssign61.assign("target", "" + resolve("%TARGET%", ESCAPING.NONE) + "");
            lAssign61.finish();
        }

        // Runs XAM_FILTER_SCORE_ADD once for each value in FORM_F, each paired with FILTER_ID_F.
        // The target test inside the loop stops any insert when the target became
        // nothing_selected.
        Loop loop63 = newLoop();
        loop63.setOver("FORM_F");
        loop63.start();
        while (loop63.isTrue()) {
            if (",attach,attach_en_weging,".contains("," + getTarget() + ",")) {
                Sql stmt_62 = newSql();
                stmt_62.start();
                stmt_62.addParameters(resolve("%FILTER_ID_F%", ESCAPING.NONE), Sql.InOutType.IN);
                stmt_62.addParameters(resolve("%FORM_F%", ESCAPING.NONE), Sql.InOutType.IN);
                stmt_62.append("BEGIN XAM_FILTER_SCORE_ADD( P_FILTER_ID => ?,P_QUESTION_ID => ? ); END;\n");
                stmt_62.finish();
            }
        }
        loop63.finish();
        // MSG is set before the redirect below so that it can be URL-encoded into the link back to
        // this dialog.
        if (",nothing_selected,".contains("," + getTarget() + ",")) {
            Assign lAssign64 = newAssign();
            lAssign64.start();
            lAssign64.assign("MSG", "" + cTranslations[16][iLanguageIdx] + "");
            lAssign64.finish();
        }
        // nothing_selected and attach both return to this dialog for the same filter, carrying
        // MSG. The return stops the attach_en_weging check from running as well.
        if (",nothing_selected,attach,".contains("," + getTarget() + ",")) {
            Redirect lRedirect65 = newRedirect();
            lRedirect65.start();
            lRedirect65.append("cddid=XAMFilterQuestionAttach&P_FILTER_ID="
                    + resolve("%FILTER_ID_F%", ESCAPING.URL) + "&MSG=" + resolve("%MSG%", ESCAPING.URL)
                    + "");
            lRedirect65.finish();
            return;
        }
        // attach_en_weging goes to XAMFilterShow for the same filter after the questions are
        // attached.
        if (",attach_en_weging,".contains("," + getTarget() + ",")) {
            Redirect lRedirect66 = newRedirect();
            lRedirect66.start();
            lRedirect66.append("cddid=XAMFilterShow&P_FILTER_ID=" + resolve("%FILTER_ID_F%", ESCAPING.URL)
                    + "");
            lRedirect66.finish();
            return;
        }
    }

    // =========================================================================
    // Constants
    // =========================================================================

    // Languages used in this dialog
    private static final String cLanguages[] = {null, "nl", "en"};

    // The dialogtext translations
    private static final String cTranslations[][] = {{"XAMFilterQuestionAttach.cap", "Filter vragen toevoegen",
            "Filter add questions"},
            // 1
            {"Attach.cmd", "Koppel", "Attach"},
            // 2
            {"Cancel.cmd", "Annuleer", "Cancel"},
            // 3
            {"XAMFilterId.sn", "Filternummer", "Filterno."},
            // 4
            {"XAMFilterName.sn", "Filternaam", "Filtername"},
            // 5
            {"XAMKeyword.sn", "Trefwoord", "Keyword"},
            // 6
            {"XAMChooseKeyword.sn", "-kies trefwoord-", "-choose keyword-"},
            // 7
            {"Page", "Pagina", "Page"},
            // 8
            {"PageFrom", "van", "of"},
            // 9
            {"XAMQuestionId.sn", "Vraag id", "Question id"},
            // 10
            {"XAMQuestiontext.sn", "Formulering van de vraag", "Formulate question"},
            // 11
            {"Name.sn", "Naam", "Name"},
            // 12
            {"PageFirst.cmd", "&lt;&lt;", "&lt;&lt;"},
            // 13
            {"PagePrevious.cmd", "&lt;", "&lt;"},
            // 14
            {"PageNext.cmd", "&gt;", "&gt;"},
            // 15
            {"PageLast.cmd", "&gt;&gt;", "&gt;&gt;"},
            // 16
            {"XAM_MES_022", "Niks geselecteerd!", "Nothing selected!"},
    };
}
