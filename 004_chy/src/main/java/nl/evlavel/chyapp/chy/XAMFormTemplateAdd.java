/*
 * Renders and processes a form for creating a new form template. Each section first repeats the
 * role check and picks the language column. dialogSection then prints the dialog XML with a name
 * field, a description area, save and back buttons and two feedback slots. On a save submit,
 * submitSection calls XAM_FORM_TEMPLATEADD, turns its P_RESULT into a RES_n target and sets MSG
 * from the matching translation. RES_0 moves on to XAMFormTemplateQuestion with the new id; RES_1
 * to RES_3 reopen this dialog with the entered values and the error.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class XAMFormTemplateAdd extends Dialog {
    /**
     * Column into cTranslations for the current language, set at the start of each section before
     * any translation is read.
     */
    private int iLanguageIdx;
    /**
     * Comma-separated role list from the role annotation; when the annotation is null, the role
     * check is skipped entirely.
     */
    private String iAuthRoles;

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
          // An annotated dialog with no active role is rejected before the list is consulted.
          if (lRole == null || lRole.equals("")) {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
          }
          // Wrapping both sides in commas matches whole entries only: with roles "admin,editor",
          // the role "edit" becomes ",edit," and is not found, while "editor" is. An empty
          // annotation yields ",," and rejects every role.
          if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
          }
        }
        // cLanguages positions line up with the cTranslations columns: column 0 holds a key, 1
        // Dutch and 2 English.
        iLanguageIdx = getLanguageIdx(cLanguages);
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
        // The css attribute resolves twice: the inner %cmode% value names the outer variable, so a
        // mode of X reads %X_CSS%.
        print("<diag revision=\"$Revision: 1.3 $\" name=\""+ cTranslations[0][iLanguageIdx]+"\" klantlogo=\""+ resolve("%COMM_LOGO%")+"\" id=\""+ resolve("%cddid%")+"\" css=\""+ resolve("%"+ resolve("%cmode%")+"_CSS%")+"\" user=\""+ resolve("%cusername%")+"\" base=\""+ resolve("%DD_PUB_BASE_URL%")+"/\" sub_base=\""+ resolve("%DD_SUB_NAME%")+"\">");
        print("<attrset>");
        print("<attr fieldtype=\"submit_button\" id=\"save\" button_label=\""+ cTranslations[1][iLanguageIdx]+"\" fspan=\"1\" mode=\"bottom\">");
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
        // The length|1|50 rule pairs with the error text in row 4. P_NAME refills the field after
        // a failed save redirects back here.
        print("<attr fieldtype=\"text\" id=\"FORM_NAME_F\" label=\""+ cTranslations[3][iLanguageIdx]+"\" lspan=\"1\" fspan=\"1\" lalign=\"right\" validate=\"length|1|50\" errortext=\""+ cTranslations[4][iLanguageIdx]+"\">");
        print("<content>"+ resolve("%P_NAME%")+"</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr fieldtype=\"textarea\" cols=\"45\" rows=\"4\" id=\"DESCRIPTION_F\" label=\""+ cTranslations[5][iLanguageIdx]+"\" lspan=\"1\" lalign=\"right\" size=\"50\">");
        print("<content>"+ resolve("%P_DESCRIPTION%")+"</content>");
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
            // Targets are tested as whole comma-delimited tokens, the same way as roles.
            if(",save,".contains(","+ getTarget()+",") ) {
                Sql lSql =  newSql();
                lSql.start();
                // IN values are added ahead of the text holding their placeholders, in placeholder
                // order: name and description first, then the OUT slots P_RESULT and P_NEW_ID.
                // They go unescaped because they are bound to ?, not spliced into the SQL text.
                lSql.addParameters(resolve("%FORM_NAME_F%", ESCAPING.NONE), Sql.InOutType.IN);
                lSql.addParameters(resolve("%DESCRIPTION_F%", ESCAPING.NONE), Sql.InOutType.IN);
                lSql.append( "BEGIN XAM_FORM_TEMPLATEADD( ?, ?,\n" );
                lSql.addParameters("P_RESULT", Sql.InOutType.OUT );
                lSql.addParameters("P_NEW_ID", Sql.InOutType.OUT );
		        lSql.append( "?, ? ); END;\n" );
                lSql.finish();
            }
        }
        {
            if(",save,".contains(","+ getTarget()+",") ) {
                Assign lAssign =  newAssign();
                lAssign.setDefault( "RES_1" );
                lAssign.start();
                // Rewrites the target to RES_ plus the procedure's result code, with RES_1 given
                // as the default. For example, a result of 3 yields RES_3, which the blocks below
                // map to row 9 and a redirect back here. The later checks depend on getTarget
                // returning this new value.
                lAssign.assign("target", "RES_"+ resolve("%P_RESULT%", ESCAPING.NONE)+"");
                lAssign.finish();
            }
        }
        {
            // MSG is set ahead of the redirect blocks because both redirects read %MSG%. A code
            // outside 0 to 3 matches no block, so the method ends with no message and no redirect.
            if(",RES_0,".contains(","+ getTarget()+",") ) {
                Assign lAssign =  newAssign();
                lAssign.start();
                lAssign.assign("MSG", ""+ cTranslations[6][iLanguageIdx]+"");
                lAssign.finish();
            }
        }
        {
            if(",RES_1,".contains(","+ getTarget()+",") ) {
                Assign lAssign =  newAssign();
                lAssign.start();
                lAssign.assign("MSG", ""+ cTranslations[7][iLanguageIdx]+"");
                lAssign.finish();
            }
        }
        {
            if(",RES_2,".contains(","+ getTarget()+",") ) {
                Assign lAssign =  newAssign();
                lAssign.start();
                lAssign.assign("MSG", ""+ cTranslations[8][iLanguageIdx]+"");
                lAssign.finish();
            }
        }
        {
            if(",RES_3,".contains(","+ getTarget()+",") ) {
                Assign lAssign =  newAssign();
                lAssign.start();
                lAssign.assign("MSG", ""+ cTranslations[9][iLanguageIdx]+"");
                lAssign.finish();
            }
        }
        {
            if(",RES_1,RES_2,RES_3,".contains(","+ getTarget()+",") ) {
                Redirect lRedirect =  newRedirect();
                lRedirect.start();
                // URL escaping keeps an & or = in the entered name, description or message from
                // splitting the query string. The values return as P_NAME and P_DESCRIPTION to
                // refill the form.
                lRedirect.append("cddid=XAMFormTemplateAdd&P_NAME="+ resolve("%FORM_NAME_F%", ESCAPING.URL)+"&P_DESCRIPTION="+ resolve("%DESCRIPTION_F%", ESCAPING.URL)+"&FEEDBACK_ERROR="+ resolve("%MSG%", ESCAPING.URL)+"&");
                lRedirect.finish();
                return;
            }
        }
        {
            if(",RES_0,".contains(","+ getTarget()+",") ) {
                Redirect lRedirect =  newRedirect();
                lRedirect.start();
                // P_NEW_ID, the second OUT value, is passed on as P_FORM_ID to the question
                // dialog.
                lRedirect.append("cddid=XAMFormTemplateQuestion&P_FORM_ID="+ resolve("%P_NEW_ID%", ESCAPING.URL)+"&FEEDBACK_OK="+ resolve("%MSG%", ESCAPING.URL)+"&");
                lRedirect.finish();
                return;
            }
        }
    }
    
    /**
     * The null entry lines up with the key column of cTranslations.
     */
    final private static String[] cLanguages = {null, "nl", "en"};
    /**
     * Rows are addressed by fixed index in the sections above, so inserting or reordering a row
     * shifts every later lookup.
     */
    final private static String[][] cTranslations = {
        {"XAMFormTemplateAdd.sn", "Nieuwe template", "New template", }, // 0
        {"Save.cmd", "Opslaan", "Save", }, // 1
        {"Cancel.cmd", "Annuleer", "Cancel", }, // 2
        {"Name.sn", "Naam", "Name", }, // 3
        {"XAM_MES_006", "form Name moet ingevuld worden, maximaal 50 karakters", "form Name moet ingevuld worden, maximaal 50 karakters", }, // 4
        {"Description.sn", "Omschrijving", "Description", }, // 5
        {"XAM_MES_007", "form succesvol opgeslagen.", "form succesvol opgeslagen.", }, // 6
        {"XAM_MES_008", "Fout! form niet opgeslagen.", "Fout! form niet opgeslagen.", }, // 7
        {"XAM_MES_004", "Fout! Ingevoerde waarden te lang.", "Fout! Ingevoerde waarden te lang.", }, // 8
        {"XAM_MES_009", "Fout! form nog in gebruik.", "Fout! form nog in gebruik.", }, // 9
    };
}
