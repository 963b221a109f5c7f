/*
 * Shows a confirmation page for deleting one questionnaire form, and deletes the form when the
 * page is submitted. loadSection checks the caller's role. It then prepares stmt_4, which reads
 * the form by P_FORM_ID, and stmt_6, which lists the questions for the context_id that stmt_4
 * selects. dialogSection repeats the role check and prints a diag XML document with the form
 * details, feedback fields, a delete button, a back link to XAMFormOverview and one table row per
 * stmt_6 result. submitSection repeats the check and, for the delete target, calls
 * xam_forms.formdelete. It turns the procedure's result code into a RES_n target, picks a
 * translated message for it and redirects to XAMFormOverview with that message as FEEDBACK_OK or
 * FEEDBACK_ERROR.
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

public class XAMFormDelete extends Dialog {
    /**
     * Column index into each cTranslations row, recomputed at the start of every section before
     * any label is looked up.
     */
    private int iLanguageIdx;
    /**
     * Comma-separated list of allowed roles from the role annotation; when it is null, no role
     * check is made in that section.
     */
    private String iAuthRoles;
    private static Logger log4j = Log4jUtil.createLogger();

    @Override
    protected void initialize() {
        this.setLegacyMode(false);
    }

    @Override
    protected void loadSection() {
        iAuthRoles = getAnnotation("role");
        // Without a role annotation the section runs for any caller; otherwise a null or empty
        // active role is refused before the list is searched.
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if ((lRole == null) || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            // Both the list and the role are wrapped in commas, so only whole entries match: with
            // roles admin,editor the role editor passes and edit fails, and a space after a comma,
            // as in admin, editor, makes editor fail.
            if (!(("," + iAuthRoles + ",").contains("," + lRole + ","))) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

        // Positions in cLanguages line up with the text columns of cTranslations (1 Dutch, 2
        // English), while position 0 is null like the key column.
        iLanguageIdx = getLanguageIdx(cLanguages);
        Assign lAssign = null;
        lAssign = newAssign();
        lAssign.setDefault("true");
        lAssign.start();
        {
            // Both values are resolved with no escaping; the second is read from
            // EXTERNAL_USERMANAGEMENT but stored under the name LOCK_USERMANAGEMENT.
            lAssign.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%", ESCAPING.NONE) + "");
            lAssign.assign("LOCK_USERMANAGEMENT", "" + resolve("%EXTERNAL_USERMANAGEMENT%", ESCAPING.NONE) + "");
        }
        lAssign.finish();
        Sql lStmt4 = null;
        lStmt4 = newSql();
        lStmt4.setId("stmt_4");
        lStmt4.start();
        {
            lStmt4.append("/*Haal vragenlijstgegevens*/\n");
            lStmt4.append("SELECT\n");
            // The _S aliases are the names dialogSection resolves, such as %FORM_NAME_S% and
            // %FORM_DESCRIPTION_S%; context_id keeps its own name because stmt_6 resolves it.
            lStmt4.append("FORM_ID FORM_ID_S,\n");
            lStmt4.append("FORM_NAME FORM_NAME_S,\n");
            lStmt4.append("FORM_DESCRIPTION FORM_DESCRIPTION_S,\n");
            lStmt4.append("context_id\n");
            // The parameter is added before the FROM line but binds to the single ? on it; the id
            // is passed unescaped because it goes in as a bind value.
            lStmt4.addParameters(resolve("%P_FORM_ID%", ESCAPING.NONE), Sql.InOutType.IN);
            lStmt4.append("FROM XAM_FORM WHERE FORM_ID = ?\n");
        }
        lStmt4.finish();
        Sql lStmt6 = null;
        lStmt6 = newSql();
        lStmt6.setId("stmt_6");
        lStmt6.start();
        {
            lStmt6.append("/*Haal vragenlijst vragen*/\n");
            lStmt6.append("SELECT\n");
            lStmt6.append("F_Q.QUESTION_ID \"QUESTION_ID_S\",\n");
            // Questions that belong to a set get a ' - ' prefix so they read as sub-items under
            // the question before them.
            lStmt6.append("CASE WHEN F_Q.SET_ID IS NOT NULL THEN ' - ' || Q.QUESTION_TEXT else Q.QUESTION_TEXT END \"QUESTION_TEXT_S\",\n");
            lStmt6.append("Q.QUESTION_NAME \"QUESTION_NAME_S\",\n");
            lStmt6.append("D.DISPLAYTYPE_NAME \"QUESTION_DISPLAY_S\",\n");
            lStmt6.append("F_Q.DISPLAY_ORDER \"QUESTION_DISPLAY_ORDER_S\"\n");
            lStmt6.append("FROM XAM_context_QUESTION F_Q, XAM_QUESTION Q, XAM_DISPLAYTYPE D\n");
            lStmt6.append("WHERE F_Q.QUESTION_ID = Q.QUESTION_ID\n");
            lStmt6.append("AND D.DISPLAYTYPE_ID = F_Q.DISPLAYTYPE_ID\n");
            // context_id is a column selected by stmt_4, so this statement has to be prepared
            // after stmt_4.
            lStmt6.addParameters(resolve("%context_id%", ESCAPING.NONE), Sql.InOutType.IN);
            lStmt6.append("and f_q.context_id = ?\n");
            // NULLS FIRST puts a question with no set ahead of the set members that share its
            // DISPLAY_ORDER: rows (5, null, Q) and (5, 1, Sub) list as Q, then ' - Sub'.
            lStmt6.append("ORDER BY F_Q.DISPLAY_ORDER, F_Q.SET_ORDER NULLS FIRST\n");
        }
        lStmt6.finish();
    }

    @Override
    protected void dialogSection() {
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if ((lRole == null) || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            if (!(("," + iAuthRoles + ",").contains("," + lRole + ","))) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

        iLanguageIdx = getLanguageIdx(cLanguages);
        // The XML is built by plain concatenation; values here go through the one-argument resolve
        // rather than the ESCAPING.NONE form used for SQL and assignments.
        print("<diag revision=\"$Revision: 1.2 $\" name=\"");
        print(cTranslations[0][iLanguageIdx]);
        print("\" klantlogo=\"");
        print(resolve("%COMM_LOGO%"));
        print("\" id=\"");
        print(resolve("%cddid%"));
        print("\" css=\"");
        // The stylesheet variable name is built from cmode: a cmode of web makes the outer call
        // resolve %web_CSS%.
        print(resolve("%" + resolve("%cmode%") + "_CSS%"));
        print("\" user=\"");
        print(resolve("%cusername%"));
        print("\" base=\"");
        print(resolve("%DD_PUB_BASE_URL%"));
        print("/\" sub_base=\"");
        print(resolve("%DD_SUB_NAME%"));
        print("\">");
        print("<attrset>");
        // The id delete is the target value that submitSection tests before it calls the delete
        // procedure.
        print("<attr fieldtype=\"submit_button\" id=\"delete\" button_label=\"");
        print(cTranslations[1][iLanguageIdx]);
        print("\" fspan=\"1\" mode=\"bottom\">");
        print("</attr>");
        print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"");
        print(cTranslations[2][iLanguageIdx]);
        print("\" fspan=\"1\" mode=\"bottom\">");
        print("<content>");
        // The back button's content is the %DD_URL% value followed by =XAMFormOverview, so leaving
        // this way submits nothing.
        print(resolve("%DD_URL%"));
        print("=XAMFormOverview");
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        // These fields show FEEDBACK_OK and FEEDBACK_ERROR, the same parameter names the submit
        // redirects put in their query strings.
        print("<attr id=\"FDBACK_OK\" fieldtype=\"feedbackoktext\" fspan=\"1\" align=\"center\">");
        print("<content>");
        print(resolve("%FEEDBACK_OK%"));
        print("</content>");
        print("</attr>");
        print("<attr id=\"FDBACK_ERROR\" fieldtype=\"feedbackerrortext\" fspan=\"1\" align=\"center\">");
        print("<content>");
        print(resolve("%FEEDBACK_ERROR%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr fieldtype=\"labelfield\" id=\"FORM_ID_F\" label=\"");
        print(cTranslations[3][iLanguageIdx]);
        print("\" fspan=\"1\">");
        print("<content>");
        // Shows the P_FORM_ID request value, the one stmt_4 is bound to, rather than FORM_ID_S;
        // submitSection reads the id back as %FORM_ID_F%.
        print(resolve("%P_FORM_ID%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr fieldtype=\"labelfield\" id=\"FORM_NAME_F\" label=\"");
        print(cTranslations[4][iLanguageIdx]);
        print("\" lspan=\"1\" fspan=\"1\" lalign=\"right\">");
        print("<content>");
        print(resolve("%FORM_NAME_S%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr fieldtype=\"labelfield\" id=\"DESCRIPTION_F\" label=\"");
        print(cTranslations[5][iLanguageIdx]);
        print("\" lspan=\"1\" fspan=\"1\" lalign=\"right\">");
        print("<content>");
        print(resolve("%FORM_DESCRIPTION_S%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr fieldtype=\"thinstripe\" id=\"streep\" fspan=\"2\">");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr fieldtype=\"table_list\" id=\"FORM_F\" fspan=\"2\">");
        // Three headers, matching the three label elements each item prints below.
        print("<header>");
        print("" + cTranslations[6][iLanguageIdx] + "");
        print("</header>");
        print("<header>");
        print("" + cTranslations[7][iLanguageIdx] + "");
        print("</header>");
        print("<header>");
        print("" + cTranslations[8][iLanguageIdx] + "");
        print("</header>");
        // Prints one item per stmt_6 row, with the question id as the item value and as its first
        // label.
        Loop lStmt6Loop = newLoop();
        lStmt6Loop.setOver("stmt_6");
        lStmt6Loop.start();
        while (lStmt6Loop.isTrue()) {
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
            print(resolve("%QUESTION_DISPLAY_S%"));
            print("</label>");
            print("</item>");
        }
        lStmt6Loop.finish();
        print("</attr>");
        print("</attrset>");
        print("</diag>");
    }

    @Override
    protected void submitSection() {
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if ((lRole == null) || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            if (!(("," + iAuthRoles + ",").contains("," + lRole + ","))) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

        iLanguageIdx = getLanguageIdx(cLanguages);
        // The procedure runs only for the delete target; P_RESULT is registered as the OUT
        // parameter that takes the procedure's result code.
        if (",delete,".contains("," + getTarget() + ",")) {
            Sql lFormDelete = null;
            lFormDelete = newSql();
            lFormDelete.start();
            {
                // The id comes from the FORM_ID_F field and is bound first, then P_RESULT second,
                // in the order of the two ? marks.
                lFormDelete.addParameters(resolve("%FORM_ID_F%", ESCAPING.NONE), Sql.InOutType.IN);
                lFormDelete.addParameters("P_RESULT", Sql.InOutType.OUT);
                lFormDelete.append("BEGIN xam_forms.formdelete( ?, ? ); END;\n");
            }
            lFormDelete.finish();
        }
        if (",delete,".contains("," + getTarget() + ",")) {
            // Route on the procedure's result code: RES_0 is success, anything else an error
            Assign lAction = null;
            lAction = newAssign();
            // RES_1 is the default for this assignment, and RES_1 leads to the generic error
            // message. P_RESULT 0 makes the target RES_0, and P_RESULT 3 makes it RES_3, which
            // selects cTranslations[12].
            lAction.setDefault("RES_1");
            lAction.start();
            {
                lAction.assign("target", "RES_" + resolve("%P_RESULT%", ESCAPING.NONE) + "");
            }
            lAction.finish();
        }
        // Each RES_n branch only sets MSG; the redirects below read %MSG%, so these branches must
        // run first. A code outside 0 to 3, such as RES_7, matches no branch and the method ends
        // with no redirect.
        if (",RES_0,".contains("," + getTarget() + ",")) {
            Assign lFdbkok = null;
            lFdbkok = newAssign();
            lFdbkok.start();
            {
                lFdbkok.assign("MSG", "" + cTranslations[9][iLanguageIdx] + "");
            }
            lFdbkok.finish();
        }
        if (",RES_1,".contains("," + getTarget() + ",")) {
            Assign lFdbkErr1st1 = null;
            lFdbkErr1st1 = newAssign();
            lFdbkErr1st1.start();
            {
                lFdbkErr1st1.assign("MSG", "" + cTranslations[10][iLanguageIdx] + "");
            }
            lFdbkErr1st1.finish();
        }
        if (",RES_2,".contains("," + getTarget() + ",")) {
            Assign lFdbkErr1st2 = null;
            lFdbkErr1st2 = newAssign();
            lFdbkErr1st2.start();
            {
                lFdbkErr1st2.assign("MSG", "" + cTranslations[11][iLanguageIdx] + "");
            }
            lFdbkErr1st2.finish();
        }
        if (",RES_3,".contains("," + getTarget() + ",")) {
            Assign lFdbkErr3rd = null;
            lFdbkErr3rd = newAssign();
            lFdbkErr3rd.start();
            {
                lFdbkErr3rd.assign("MSG", "" + cTranslations[12][iLanguageIdx] + "");
            }
            lFdbkErr3rd.finish();
        }
        // Error codes are checked before success, and each redirect returns, so at most one
        // redirect is issued. MSG is URL-escaped because it becomes a query-string value.
        if (",RES_1,RES_2,RES_3,".contains("," + getTarget() + ",")) {
            Redirect lRedirError = null;
            lRedirError = newRedirect();
            lRedirError.start();
            {
                lRedirError.append("cddid=XAMFormOverview&FEEDBACK_ERROR=" + resolve("%MSG%", ESCAPING.URL) + "&");
            }
            lRedirError.finish();
            return;
        }
        if (",RES_0,".contains("," + getTarget() + ",")) {
            Redirect lRedirOK = null;
            lRedirOK = newRedirect();
            lRedirOK.start();
            {
                lRedirOK.append("cddid=XAMFormOverview&FEEDBACK_OK=" + resolve("%MSG%", ESCAPING.URL) + "&");
            }
            lRedirOK.finish();
            return;
        }
    }

    /**
     * Position 0 is null, lining up with the key column of cTranslations; positions 1 and 2 pick
     * the Dutch and English columns.
     */
    private static final String[] cLanguages = {
        null,
        "nl",
        "en"
    };

    /**
     * Each row holds a message key, then Dutch text, then English text. The sections address rows
     * by fixed index, so inserting a row shifts every later lookup.
     */
    private static final String[][] cTranslations = {
        {
            "XAMFormEdit.sn",
            "Wijzigen",
            "Edit"
        },
        {
            "Delete.cmd",
            "Verwijder",
            "Delete"
        },
        {
            "Cancel.cmd",
            "Annuleer",
            "Cancel"
        },
        {
            "XAMFormId.sn",
            "Vragenlijstnr.",
            "Formno."
        },
        {
            "Name.sn",
            "Naam",
            "Name"
        },
        {
            "Description.sn",
            "Omschrijving",
            "Description"
        },
        {
            "XAMQuestionId.sn",
            "Vraag id",
            "Question id"
        },
        {
            "XAMQuestiontext.sn",
            "Formulering van de vraag",
            "Formulate question"
        },
        {
            "XAMDisplaytype.sn",
            "Presentatietypes",
            "Display"
        },
        {
            "XAM_MES_007",
            "form succesvol opgeslagen.",
            "form succesvol opgeslagen."
        },
        {
            "XAM_MES_008",
            "Fout! form niet opgeslagen.",
            "Fout! form niet opgeslagen."
        },
        {
            "XAM_MES_004",
            "Fout! Ingevoerde waarden te lang.",
            "Fout! Ingevoerde waarden te lang."
        },
        {
            "XAM_MES_009",
            "Fout! form nog in gebruik.",
            "Fout! form nog in gebruik."
        }
    };
}
