/*
 * Shows a form template with its questions for confirmation and deletes it on submit. loadSection
 * checks the role, copies the lock flags and runs two queries keyed on P_FORM_ID: stmt_4 reads the
 * template row and stmt_6 reads its questions in display order. dialogSection prints read-only
 * fields from the first query and loops over stmt_6 by its id to fill a question table. On a
 * delete submit, submitSection calls XAM_FORM_TEMPLATEDELETE with the shown id and maps P_RESULT
 * to a RES_n target and message. It then redirects to XAMFormTemplateOverview with FEEDBACK_OK for
 * RES_0 or FEEDBACK_ERROR for RES_1 to RES_3.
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

public class XAMFormTemplateDelete extends Dialog {
    /**
     * Language column into cTranslations, recomputed at the top of every section.
     */
    private int iLanguageIdx;
    /**
     * Comma-separated roles from the role annotation; a null value turns the role check off.
     */
    private String iAuthRoles;

    /**
     * Records the current and required roles at info level each time a section runs the check.
     */
    private static Logger log4j = Log4jUtil.createLogger();

    protected void initialize() {
        setLegacyMode(false);
    }

    protected void loadSection() {
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
          String lRole = getRole();
          log4j.info("Current role: " + getRole());
          log4j.info("Required roles: " + iAuthRoles);
          // A role annotation with no active role fails here, whatever roles are listed.
          if (lRole == null || lRole.equals("")) {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
          }
          // Comma wrapping makes this a whole-entry match: role "ed" is not accepted by the list
          // "editor", and an empty annotation accepts no role.
          if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
          }
        }
        // Column 0 of cTranslations holds keys, 1 Dutch and 2 English, matching the null, nl and
        // en positions of cLanguages.
        iLanguageIdx = getLanguageIdx(cLanguages);
        {
            Assign lAssign =  newAssign();
            // The default true is given for both flags, which copy LOCK_LIB and
            // EXTERNAL_USERMANAGEMENT under the names LOCK_LIB and LOCK_USERMANAGEMENT.
            lAssign.setDefault( "true" );
            lAssign.start();
            lAssign.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%", ESCAPING.NONE)+"");
            lAssign.assign("LOCK_USERMANAGEMENT", "" + resolve("%EXTERNAL_USERMANAGEMENT%", ESCAPING.NONE)+"");
            lAssign.finish();
        }
        {
            Sql lTemplateSql =  newSql();
            // dialogSection resolves this query's FORM_TEMPLATE_NAME and FORM_TEMPLATE_DESCRIPTION
            // columns by name.
            lTemplateSql.setId( "stmt_4" );
            lTemplateSql.start();
            lTemplateSql.append( "/*Haal vragenlijstgegevens*/ SELECT FORM_TEMPLATE_ID,\n" );
            lTemplateSql.append( "FORM_TEMPLATE_NAME, FORM_TEMPLATE_DESCRIPTION FROM\n" );
            // The parameter is added just before the text holding its placeholder, so the single ?
            // binds P_FORM_ID.
            lTemplateSql.addParameters(resolve("%P_FORM_ID%", ESCAPING.NONE), Sql.InOutType.IN);
		    lTemplateSql.append( "XAM_FORM_TEMPLATE WHERE FORM_TEMPLATE_ID = ?\n" );
            lTemplateSql.finish();
        }
        {
            Sql lQuestionSql =  newSql();
            // dialogSection loops over this id, so renaming it here breaks the question table.
            lQuestionSql.setId( "stmt_6" );
            lQuestionSql.start();
            // The _S aliases are the names the loop resolves for each row, and ORDER BY
            // DISPLAY_ORDER fixes the row order of the table.
            lQuestionSql.append( "/*Haal vragenlijst vragen*/ SELECT Q.QUESTION_ID QUESTION_ID_S,\n" );
            lQuestionSql.append( "Q.QUESTION_TEXT QUESTION_TEXT_S, D.DISPLAYTYPE_NAME\n" );
            lQuestionSql.append( "QUESTION_DISPLAY_S, F_Q.DISPLAY_ORDER QUESTION_ORDER_S FROM\n" );
            lQuestionSql.append( "XAM_FORM_TEMPLATE_QUESTION F_Q, XAM_QUESTION Q, XAM_DISPLAYTYPE\n" );
            lQuestionSql.addParameters(resolve("%P_FORM_ID%", ESCAPING.NONE), Sql.InOutType.IN);
		    lQuestionSql.append( "D WHERE F_Q.FORM_TEMPLATE_ID = ? AND F_Q.QUESTION_ID =\n" );
            lQuestionSql.append( "Q.QUESTION_ID AND F_Q.DISPLAYTYPE_ID = D.DISPLAYTYPE_ID ORDER BY\n" );
            lQuestionSql.append( "F_Q.DISPLAY_ORDER\n" );
            lQuestionSql.finish();
        }
    }

    protected void dialogSection() {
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
        iLanguageIdx = getLanguageIdx(cLanguages);
        // The css value comes from a nested lookup: %cmode% yields a mode such as X, and %X_CSS%
        // is then resolved.
        print("<diag revision=\"$Revision: 1.2 $\" name=\""+ cTranslations[0][iLanguageIdx]+"\" klantlogo=\""+ resolve("%COMM_LOGO%")+"\" id=\""+ resolve("%cddid%")+"\" css=\""+ resolve("%"+ resolve("%cmode%")+"_CSS%")+"\" user=\""+ resolve("%cusername%")+"\" base=\""+ resolve("%DD_PUB_BASE_URL%")+"/\" sub_base=\""+ resolve("%DD_SUB_NAME%")+"\">");
        print("<attrset>");
        print("<attr fieldtype=\"submit_button\" id=\"delete\" button_label=\""+ cTranslations[1][iLanguageIdx]+"\" fspan=\"1\" mode=\"bottom\">");
        print("</attr>");
        print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\""+ cTranslations[2][iLanguageIdx]+"\" fspan=\"1\" mode=\"bottom\">");
        print("<content>"+ resolve("%DD_URL%")+ "=XAMFormTemplateOverview"+"</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr id=\"FDBACK_OK\" fieldtype=\"feedbackoktext\" fspan=\"2\" align=\"center\">");
        print("<content>"+ resolve("%FEEDBACK_OK%")+"</content>");
        print("</attr>");
        print("<attr id=\"FDBACK_ERROR\" fieldtype=\"feedbackerrortext\" fspan=\"2\" align=\"center\">");
        print("<content>"+ resolve("%FEEDBACK_ERROR%")+"</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        // The FORM_ID_F field shows P_FORM_ID, and submitSection reads it back as the id to
        // delete.
        print("<attr fieldtype=\"labelfield\" id=\"FORM_ID_F\" label=\""+ cTranslations[3][iLanguageIdx]+"\" fspan=\"1\">");
        print("<content>"+ resolve("%P_FORM_ID%")+"</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        // The name shown comes from stmt_4; the field is a labelfield that still carries the
        // length rule and error text of the add form.
        print("<attr fieldtype=\"labelfield\" id=\"FORM_TEMPLATE_NAME_F\" label=\""+ cTranslations[4][iLanguageIdx]+"\" lspan=\"1\" fspan=\"1\" lalign=\"right\" validate=\"length|1|50\" errortext=\""+ cTranslations[5][iLanguageIdx]+"\">");
        print("<content>"+ resolve("%FORM_TEMPLATE_NAME%")+"</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr fieldtype=\"labelfield\" cols=\"45\" rows=\"4\" id=\"DESCRIPTION_F\" label=\""+ cTranslations[6][iLanguageIdx]+"\" lspan=\"1\" fspan=\"1\" lalign=\"right\" size=\"50\">");
        print("<content>"+ resolve("%FORM_TEMPLATE_DESCRIPTION%")+"</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr fieldtype=\"table_list\" id=\"FORM_F\" fspan=\"2\">");
        print("<header>"+ ""+ cTranslations[7][iLanguageIdx]+"</header>");
        print("<header>"+ ""+ cTranslations[8][iLanguageIdx]+"</header>");
        print("<header>"+ ""+ cTranslations[9][iLanguageIdx]+"</header>");
        {
            // Each pass exposes the current stmt_6 row, so QUESTION_ID_S serves as both the item
            // value and the first label, and the three labels follow the three headers in order.
            Loop lLoop =  newLoop();
            lLoop.setOver( "stmt_6" );
            lLoop.start();
            while ( lLoop.isTrue() ) {
                print("<item value=\""+ resolve("%QUESTION_ID_S%")+"\">");
                print("<label>"+ resolve("%QUESTION_ID_S%")+"</label>");
                print("<label>"+ resolve("%QUESTION_TEXT_S%")+"</label>");
                print("<label>"+ resolve("%QUESTION_DISPLAY_S%")+"</label>");
                print("</item>");
            }
            lLoop.finish();
        }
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
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
          }
          if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
          }
        }
        iLanguageIdx = getLanguageIdx(cLanguages);
        {
            // Only the delete button's target runs the procedure; the back button is a plain URL.
            if(",delete,".contains(","+ getTarget()+",") ) {
                Sql lSql =  newSql();
                lSql.start();
                // The id comes from the FORM_ID_F label field printed by dialogSection, and
                // P_RESULT is the single OUT slot, matching the two placeholders.
                lSql.addParameters(resolve("%FORM_ID_F%", ESCAPING.NONE), Sql.InOutType.IN);
                lSql.addParameters("P_RESULT", Sql.InOutType.OUT );
		        lSql.append( "BEGIN XAM_FORM_TEMPLATEDELETE( ?, ? ); END;\n" );
                lSql.finish();
            }
        }
        {
            if(",delete,".contains(","+ getTarget()+",") ) {
                Assign lAssign =  newAssign();
                lAssign.setDefault( "RES_1" );
                lAssign.start();
                // Rewrites the target to RES_ plus the result code, with RES_1 given as the
                // default. For example, a result of 2 yields RES_2, which selects row 12 and the
                // error redirect. The blocks below rely on getTarget returning this value.
                lAssign.assign("target", "RES_"+ resolve("%P_RESULT%", ESCAPING.NONE)+"");
                lAssign.finish();
            }
        }
        {
            // Messages are assigned before the redirects, which read %MSG%. A result code outside
            // 0 to 3 matches nothing, and the method ends without a redirect.
            if(",RES_0,".contains(","+ getTarget()+",") ) {
                Assign lAssign =  newAssign();
                lAssign.start();
                lAssign.assign("MSG", ""+ cTranslations[10][iLanguageIdx]+"");
                lAssign.finish();
            }
        }
        {
            if(",RES_1,".contains(","+ getTarget()+",") ) {
                Assign lAssign =  newAssign();
                lAssign.start();
                lAssign.assign("MSG", ""+ cTranslations[11][iLanguageIdx]+"");
                lAssign.finish();
            }
        }
        {
            if(",RES_2,".contains(","+ getTarget()+",") ) {
                Assign lAssign =  newAssign();
                lAssign.start();
                lAssign.assign("MSG", ""+ cTranslations[12][iLanguageIdx]+"");
                lAssign.finish();
            }
        }
        {
            if(",RES_3,".contains(","+ getTarget()+",") ) {
                Assign lAssign =  newAssign();
                lAssign.start();
                lAssign.assign("MSG", ""+ cTranslations[13][iLanguageIdx]+"");
                lAssign.finish();
            }
        }
        {
            if(",RES_1,RES_2,RES_3,".contains(","+ getTarget()+",") ) {
                Redirect lRedirect =  newRedirect();
                lRedirect.start();
                // Failure and success both land on the overview. Only the parameter differs:
                // FEEDBACK_ERROR here and FEEDBACK_OK below, with MSG URL-escaped so its text
                // survives the query string.
                lRedirect.append("cddid=XAMFormTemplateOverview&FEEDBACK_ERROR="+ resolve("%MSG%", ESCAPING.URL)+"&");
                lRedirect.finish();
                return;
            }
        }
        {
            if(",RES_0,".contains(","+ getTarget()+",") ) {
                Redirect lRedirect =  newRedirect();
                lRedirect.start();
                lRedirect.append("cddid=XAMFormTemplateOverview&FEEDBACK_OK="+ resolve("%MSG%", ESCAPING.URL)+"&");
                lRedirect.finish();
                return;
            }
        }
    }
    
    final private static String[] cLanguages = {null, "nl", "en"};
    /**
     * Rows are looked up by fixed index in all three sections, so adding or reordering a row
     * shifts every later reference.
     */
    final private static String[][] cTranslations = {
        {"XAMFormTemplateDelete.cap", "Template verwijderen", "Delete template", }, // 0
        {"Delete.cmd", "Verwijder", "Delete", }, // 1
        {"Cancel.cmd", "Annuleer", "Cancel", }, // 2
        {"XAMFormId.sn", "Vragenlijstnr.", "Formno.", }, // 3
        {"Name.sn", "Naam", "Name", }, // 4
        {"XAM_MES_006", "form Name moet ingevuld worden, maximaal 50 karakters", "form Name moet ingevuld worden, maximaal 50 karakters", }, // 5
        {"Description.sn", "Omschrijving", "Description", }, // 6
        {"XAMQuestionId.sn", "Vraag id", "Question id", }, // 7
        {"XAMQuestiontext.sn", "Formulering van de vraag", "Formulate question", }, // 8
        {"XAMDisplaytype.sn", "Presentatietypes", "Display", }, // 9
        {"XAM_MES_007", "form succesvol opgeslagen.", "form succesvol opgeslagen.", }, // 10
        {"XAM_MES_008", "Fout! form niet opgeslagen.", "Fout! form niet opgeslagen.", }, // 11
        {"XAM_MES_004", "Fout! Ingevoerde waarden te lang.", "Fout! Ingevoerde waarden te lang.", }, // 12
        {"XAM_MES_009", "Fout! form nog in gebruik.", "Fout! form nog in gebruik.", }, // 13
    };
}
