/*
 * Shows the questions attached to one form and lets the user detach selected ones. loadSection
 * sets two lock flags and prepares two queries: stmt_2 fetches the form's id and name, and stmt_6
 * lists the form's top-level questions with a count per question. dialogSection turns those
 * results into dialog XML, with a paged multi-select table whose ticked question ids are posted as
 * FORM_F next to the FORM_ID_F label field. submitSection reads those two fields, deletes the
 * matching form-question links and redirects to XAMFormQuestion. Each section repeats the same
 * role check before doing anything else.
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

public class XAMFormQuestionIntakes extends Dialog {

    /**
     * Column index into cTranslations for the active language. It is recomputed at the start of
     * each section rather than once.
     */
    private int iLanguageIdx;
    /**
     * Comma separated role list from the "role" annotation, reloaded in each section. When it is
     * null the role check is skipped.
     */
    private String iAuthRoles;

    private static Logger log4j = Log4jUtil.createLogger();

    protected void initialize() {
        setLegacyMode(false);
    }

    protected void loadSection() {
        // the active role must be one of the comma separated roles in the "role" annotation
        iAuthRoles=getAnnotation("role");
        // A missing annotation turns the whole role check off, so any caller gets through.
        if(iAuthRoles!=null) {
            String lRole=getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            // An absent or empty role is rejected with its own message before the list comparison
            // runs.
            if(lRole==null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            // Wrapping both sides in commas makes this an exact-entry match. With roles
            // "admin,editor" the role "editor" matches as ",editor,", but "edit" does not, because
            // ",edit," is not in ",admin,editor,".
            if(!(","+iAuthRoles+",").contains((","+lRole+","))) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

        // Column 0 of each cTranslations row holds the key, so an index that lines up with
        // cLanguages picks Dutch at 1 and English at 2.
        iLanguageIdx = getLanguageIdx(cLanguages);
        Assign lAssign1 = newAssign();
        lAssign1.setDefault("true");
        lAssign1.start();
        lAssign1.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE) + "");
        lAssign1.assign("LOCK_USERMANAGEMENT", "" + resolve("%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE) + "");
        lAssign1.finish();
        // stmt_2 yields FORM_ID_S and FORM_NAME_S, which dialogSection prints in the two label
        // fields and reuses in the attach and paging links.
        Sql lSql2 = newSql();
        lSql2.setId("stmt_2");
        lSql2.start();
        lSql2.append("/*get form*/ SELECT FORM_ID FORM_ID_S, FORM_NAME FORM_NAME_S\n");
        // Parameters bind in the order they are added, so each addParameters call has to stay in
        // step with the position of its '?' in the appended text. ESCAPING.NONE fits because the
        // value is bound, not spliced into the SQL.
        lSql2.addParameters(resolve("%P_FORM_ID%",   Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql2.append("FROM XAM_FORM WHERE FORM_ID = ?\n");
        lSql2.finish();
        // stmt_6 drives the table rows in dialogSection. Its aliases QUESTION_ID_S,
        // QUESTION_TEXT_S, QUESTION_NAME_S, QUESTION_DISPLAY_S and INTAKE_QUESTION are the names
        // resolved inside that loop.
        Sql lSql3 = newSql();
        lSql3.setId("stmt_6");
        lSql3.start();
        lSql3.append("SELECT F_Q.QUESTION_ID \"QUESTION_ID_S\", CASE WHEN F_Q.SET_ID IS\n");
        lSql3.append("NOT NULL THEN ' - ' || Q.QUESTION_TEXT else Q.QUESTION_TEXT END\n");
        lSql3.append("\"QUESTION_TEXT_S\", Q.QUESTION_NAME \"QUESTION_NAME_S\",\n");
        lSql3.append("D.DISPLAYTYPE_NAME \"QUESTION_DISPLAY_S\", F_Q.DISPLAY_ORDER\n");
        // INTAKE_QUESTION counts this form's intakes that have no answer row for the question.
        // With 5 intakes of which 3 answered it, the value is 2.
        lSql3.append("\"QUESTION_DISPLAY_ORDER_S\", (SELECT COUNT(INTAKE_ID) FROM\n");
        lSql3.append("XAM_INTAKE ia WHERE ia.FORM_ID = F_Q.FORM_ID AND NOT EXISTS\n");
        lSql3.append("(SELECT 1 FROM XAM_INTAKE_ANSWER ia2 WHERE ia.INTAKE_ID =\n");
        lSql3.append("ia2.INTAKE_ID AND ia2.QUESTION_ID = F_Q.QUESTION_ID))\n");
        lSql3.append("INTAKE_QUESTION FROM XAM_FORM_QUESTION F_Q, XAM_QUESTION Q,\n");
        lSql3.append("XAM_DISPLAYTYPE D WHERE F_Q.QUESTION_ID = Q.QUESTION_ID AND\n");
        // Only rows without a SET_ID are kept, so questions that belong to a set get no row of
        // their own.
        lSql3.append("D.DISPLAYTYPE_ID = F_Q.DISPLAYTYPE_ID AND F_Q.SET_ID IS NULL AND\n");
        lSql3.append("Q.QUESTION_ID IN (SELECT QUESTION_ID FROM XAM_QUESTION_KEYWORD\n");
        // The keyword is bound twice for "KEYWORD_ID = ? OR ? is null". When the bound keyword is
        // null the second test is true and every question passes; otherwise only questions tagged
        // with that keyword remain.
        lSql3.addParameters(resolve("%P_KEYWORD_ID%",   Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql3.addParameters(resolve("%P_KEYWORD_ID%",   Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql3.append("WHERE (KEYWORD_ID = ? OR ? is null)) AND\n");
        lSql3.addParameters(resolve("%P_FORM_ID%",   Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        // Rows come in display order. Within the same DISPLAY_ORDER, a null SET_ORDER sorts ahead
        // of set members.
        lSql3.append("F_Q.FORM_ID = ? ORDER BY F_Q.DISPLAY_ORDER,\n");
        lSql3.append("F_Q.SET_ORDER NULLS FIRST\n");
        lSql3.finish();
    }

    /**
     * Builds the dialog XML purely through print calls in document order, so every opening tag
     * must be closed later in the same sequence. The form values and the stmt_6 rows it reads are
     * those prepared in loadSection.
     */
    protected void dialogSection() {
        iAuthRoles=getAnnotation("role");
        if(iAuthRoles!=null) {
            String lRole=getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if(lRole==null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            if(!(","+iAuthRoles+",").contains((","+lRole+","))) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

        iLanguageIdx = getLanguageIdx(cLanguages);
        // Row 0 of cTranslations supplies the dialog caption.
        print("<diag revision=\"$Revision: 1.2 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" klantlogo=\"");
        print(resolve("%COMM_LOGO%"));
        print("\" id=\"");
        print(resolve("%cddid%"));
        print("\" css=\"");
        // The CSS setting is looked up in two steps: %cmode% is resolved first and its value names
        // the setting, so a mode of X reads %X_CSS%.
        print(resolve("%" + resolve("%cmode%") + "_CSS%"));
        print("\" user=\"");
        print(resolve("%cusername%"));
        print("\" base=\"");
        print(resolve("%DD_PUB_BASE_URL%"));
        print("/\" sub_base=\"");
        print(resolve("%DD_SUB_NAME%"));
        print("\">");
        print("<attrset>");
        // submitSection only acts when the target is "detach", which matches this button's id.
        print("<attr fieldtype=\"submit_button\" id=\"detach\" button_label=\"" + cTranslations[1][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">");
        print("</attr>");
        // Attach opens XAMFormQuestionAttach for the same form id. Unlike the table links, this
        // URL has no %COREPREFIX% before the dialog name.
        print("<attr fieldtype=\"hard_url_button\" id=\"attach\" button_label=\"" + cTranslations[2][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">");
        print("<content>");
        print(resolve("%DD_URL%"));
        // Inside the XML attribute content, '&' has to be written as "&amp;".
        print("=XAMFormQuestionAttach&amp;P_FORM_ID=");
        print(resolve("%FORM_ID_S%"));
        print("</content>");
        print("</attr>");
        print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" + cTranslations[3][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">");
        print("<content>");
        print(resolve("%DD_URL%"));
        print("=XAMFormOverview");
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        // The err field shows %MSG%, which submitSection fills with the "nothing selected" text
        // and passes back through the redirect.
        print("<attr fieldtype=\"feedbackerrortext\" id=\"err\" fspan=\"4\">");
        print("<content>");
        print(resolve("%MSG%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        // The form id is emitted as field FORM_ID_F. submitSection reads that name back as the
        // form to delete from and to redirect to.
        print("<attr id=\"FORM_ID_F\" fieldtype=\"labelfield\" lalign=\"right\" label=\"" + cTranslations[4][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\">");
        print("<content>");
        print(resolve("%FORM_ID_S%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr id=\"FORM_NAME_F\" fieldtype=\"labelfield\" lalign=\"right\" label=\"" + cTranslations[5][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\">");
        print("<content>");
        print(resolve("%FORM_NAME_S%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr fieldtype=\"stripe\" id=\"streep\" lspan=\"2\">");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        // Builds the "Page n of m" line from rows 6 and 7 with PAGE_INDEX and LAST_PAGE.
        print("<attr fieldtype=\"labelfield\" label=\"" + cTranslations[6][iLanguageIdx] + " ");
        print(resolve("%PAGE_INDEX%"));
        print(" " + cTranslations[7][iLanguageIdx] + " ");
        print(resolve("%LAST_PAGE%"));
        print("\" id=\"table info\">");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        // Every page link targets XAMFormQuestion with the form and keyword, so paging keeps the
        // keyword filter. The table id FORM_F is the field whose selected item values
        // submitSection loops over.
        print("<attr fieldtype=\"table_multi_sel\" id=\"FORM_F\" page_call=\"");
        print(resolve("%DD_URL%"));
        print("=");
        print(resolve("%COREPREFIX%"));
        print("XAMFormQuestion&amp;P_FORM_ID=");
        print(resolve("%FORM_ID_S%"));
        print("&amp;P_KEYWORD_ID=");
        print(resolve("%P_KEYWORD_ID%"));
        // Five headers follow. Row 5 ("Name") is reused for the question name column, and row 11's
        // label heads the unanswered-intake count column.
        print("\" page_index=\"PAGE_INDEX\" fspan=\"2\">");
        print("<header>");
        print("" + cTranslations[8][iLanguageIdx] + "");
        print("</header>");
        print("<header>");
        print("" + cTranslations[9][iLanguageIdx] + "");
        print("</header>");
        print("<header>");
        print("" + cTranslations[5][iLanguageIdx] + "");
        print("</header>");
        print("<header>");
        print("" + cTranslations[10][iLanguageIdx] + "");
        print("</header>");
        print("<header>");
        print("" + cTranslations[11][iLanguageIdx] + "");
        print("</header>");
        // Emits one item per stmt_6 row. The item value is the question id, which is what FORM_F
        // carries when the row is ticked.
        Loop lLoop52 = newLoop();
        lLoop52.setOver("stmt_6");
        lLoop52.start();
        while (lLoop52.isTrue()) {
            print("<item value=\"");
            print(resolve("%QUESTION_ID_S%"));
            print("\">");
            // The id cell links to XAMQuestionEdit for that question.
            print("<label nowrap=\"nowrap\" detailscall=\"");
            print(resolve("%DD_URL%"));
            print("=");
            print(resolve("%COREPREFIX%"));
            print("XAMQuestionEdit&amp;P_QUESTION_ID=");
            print(resolve("%QUESTION_ID_S%"));
            print("\">");
            print(resolve("%QUESTION_ID_S%"));
            print("</label>");
            print("<label>");
            print(resolve("%QUESTION_TEXT_S%"));
            print("</label>");
            print("<label nowrap=\"nowrap\">");
            print(resolve("%QUESTION_NAME_S%"));
            print("</label>");
            print("<label nowrap=\"nowrap\">");
            print(resolve("%QUESTION_DISPLAY_S%"));
            print("</label>");
            // The count cell links back to XAMFormQuestionIntakes with both the form id and the
            // question id.
            print("<label align=\"right\" detailscall=\"");
            print(resolve("%DD_URL%"));
            print("=");
            print(resolve("%COREPREFIX%"));
            print("XAMFormQuestionIntakes&amp;P_FORM_ID=");
            print(resolve("%FORM_ID_S%"));
            print("&amp;P_QUESTION_ID=");
            print(resolve("%QUESTION_ID_S%"));
            print("\">");
            print(resolve("%INTAKE_QUESTION%"));
            print("</label>");
            print("</item>");
        }
        lLoop52.finish();
        // The four pager entries jump to page 1, PREV_PAGE, NEXT_PAGE and TOTAL_PAGES, labelled
        // with the pre-escaped arrows in rows 12 to 15.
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
        // Closes the FORM_F table attr, so the pager sits inside the table.
        print("</attr>");
        print("</attrset>");
        print("</diag>");
    }

    /**
     * Runs on a posted form: it checks the selection, deletes the links for each chosen id and
     * ends in a redirect to XAMFormQuestion.
     */
    protected void submitSection() {
        iAuthRoles=getAnnotation("role");
        if(iAuthRoles!=null) {
            String lRole=getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if(lRole==null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            if(!(","+iAuthRoles+",").contains((","+lRole+","))) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

        iLanguageIdx = getLanguageIdx(cLanguages);
        // decide whether anything was selected; the result becomes the new target
        if (",detach,".contains(("," + getTarget() + ","))) {
            Sql lSql58 = newSql();
            lSql58.start();
            lSql58.addParameters(resolve("%FORM_F%",   Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            // When the bound FORM_F adds nothing to '*', as with an empty selection, TARGET
            // becomes 'nothing_selected'; otherwise it stays 'detach'.
            lSql58.append("SELECT CASE WHEN '*' || ? = '*' then 'nothing_selected' else\n");
            lSql58.append("'detach' END \"TARGET\" FROM DUAL\n");
            lSql58.finish();
        }
        // The target still reads "detach" here, so the query's TARGET value is copied into target.
        // This switches the flow to nothing_selected when no row was ticked.
        if (",detach,".contains(("," + getTarget() + ","))) {
            Assign lAssign59 = newAssign();
            lAssign59.start();
            lAssign59.assign("target", "" + resolve("%TARGET%", Dialog.ESCAPING.NONE) + "");
            lAssign59.finish();
        }
        // detach every selected question (or question set) from the form
        Loop lLoop61 = newLoop();
        lLoop61.setOver("FORM_F");
        lLoop61.start();
        while (lLoop61.isTrue()) {
            // The target is tested inside the loop, so after a switch to nothing_selected no
            // delete is issued.
            if (",detach,".contains(("," + getTarget() + ","))) {
                Sql lSql60 = newSql();
                lSql60.start();
                lSql60.addParameters(resolve("%FORM_ID_F%",   Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql60.addParameters(resolve("%FORM_F%",   Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql60.addParameters(resolve("%FORM_F%",   Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                // The same selected id is bound to both QUESTION_ID and SET_ID. Selecting 12
                // therefore deletes the row for question 12 and also every row of this form with
                // SET_ID 12.
                lSql60.append("DELETE FROM XAM_FORM_QUESTION WHERE FORM_ID=? AND (QUESTION_ID=? OR SET_ID = ?)\n");
                lSql60.finish();
            }
        }
        lLoop61.finish();
        // MSG is set from row 16 before the redirect, so the URL-escaped message reaches the next
        // page's err field.
        if (",nothing_selected,".contains(("," + getTarget() + ","))) {
            Assign lAssign62 = newAssign();
            lAssign62.start();
            lAssign62.assign("MSG", "" + cTranslations[16][iLanguageIdx] + "");
            lAssign62.finish();
        }
        if (",nothing_selected,".contains(("," + getTarget() + ","))) {
            Redirect lRedirect63 = newRedirect();
            lRedirect63.start();
            lRedirect63.append("cddid=XAMFormQuestion&P_FORM_ID=" + resolve("%FORM_ID_F%", Dialog.ESCAPING.URL)   + "&MSG=" + resolve("%MSG%",   Dialog.ESCAPING.URL) + "");
            lRedirect63.finish();
            // Returning here keeps the second redirect from being appended after this one.
            return;
        }
        // After detaching, the XAMFormQuestion page is reloaded for FORM_ID_F, carrying whatever
        // MSG resolves to at this point.
        Redirect lRedirect64 = newRedirect();
        lRedirect64.start();
        lRedirect64.append("cddid=XAMFormQuestion&P_FORM_ID=" + resolve("%FORM_ID_F%",   Dialog.ESCAPING.URL)   + "&MSG=" + resolve("%MSG%", Dialog.ESCAPING.URL) + "");
        lRedirect64.finish();
    }

    /**
     * Position 0 is null to line up with the key column of cTranslations. Positions 1 and 2 are
     * the codes for the Dutch and English columns.
     */
    private static final String[] cLanguages = { null, "nl", "en" };

    /**
     * Each row is {key, Dutch, English} and is addressed by its row number in the sections above.
     * Inserting or reordering rows shifts every label that follows, and the pager labels are
     * stored already escaped for XML.
     */
    private static final String[][] cTranslations = { { "XAMFormQuestion.cap", "Vragenlijst vragen", "Form questions" }, { "Dettach.cmd", "Ontkoppel", "Dettach" }, { "Attach.cmd", "Koppel", "Attach" }, { "Cancel.cmd", "Annuleer", "Cancel" }, { "XAMFormId.sn", "Vragenlijstnr.", "Formno." }, { "Name.sn", "Naam", "Name" }, { "Page", "Pagina", "Page" }, { "PageFrom", "van", "of" }, { "XAMQuestionId.sn", "Vraag id", "Question id" }, { "XAMQuestiontext.sn", "Formulering van de vraag", "Formulate question" }, { "XAMDislaytype.sn", "Type weergave", "Display type" }, { "XAMState.sn", "Status", "State" }, { "PageFirst.cmd", "&lt;&lt;", "&lt;&lt;" }, { "PagePrevious.cmd", "&lt;", "&lt;" }, { "PageNext.cmd", "&gt;", "&gt;" }, { "PageLast.cmd", "&gt;&gt;", "&gt;&gt;" }, { "XAM_MES_022", "Niks geselecteerd!", "Nothing selected!" } };

}
