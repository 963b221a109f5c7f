/*
 * Builds an upload form with a number of file fields and closes the dialog on submit. loadSection
 * stores the path, sets num_files to 5, or to 1 when is_single is "1", and runs the "num" query
 * with num_files bound as its parameter. dialogSection then loops over the "num" rows, printing
 * one inline-file field plus a hidden document id for each row, followed by a close button.
 * submitSection acts only on the "close" target and redirects to endstream. Each section starts
 * with the same role check and sets iLanguageIdx, so the check applies whichever section is
 * entered.
 */
package nl.evlavel.chyapp.chy.documents;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class add extends Dialog 
{
    /**
     * Column index into cTranslations for the active language, recomputed from cLanguages at the
     * start of every section.
     */
    private int iLanguageIdx;
    /**
     * Comma-separated list of roles allowed to use this dialog, read back from the "role"
     * annotation.
     */
    private String iAuthRoles;
    private static Logger log4j = Log4jUtil.createLogger();

    protected void initialize()
    {
         setLegacyMode( false );
         // Only a session whose role is exactly "user" passes the check at the start of each
         // section.
         setAnnotation("role", "user" );    
         return;
    }

    protected void loadSection()
    {
         iAuthRoles = getAnnotation("role" );
         if ( iAuthRoles != null ) {
             String l_role = getRole();
             log4j.info("Current role: "+getRole());
             log4j.info("Required roles: "+iAuthRoles);
             if (l_role == null || l_role.equals(""))
                 throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
             // Both sides are padded with commas, so only whole entries match: a role of "use"
             // looks for ",use," in ",user," and is rejected. A null or empty role has already
             // failed above with its own message.
             if (!("," + iAuthRoles + ",").contains("," + l_role + ","))      
                 throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
         }    
         iLanguageIdx = getLanguageIdx(cLanguages);
         Assign pathAssign =  newAssign();
              pathAssign.start();
              // Set before the is_single check, so num_files is 5 unless the later assign makes it 1.
              pathAssign.assign("path",""+resolve("%path%", Dialog.ESCAPING.NONE)+"");
              pathAssign.assign("num_files","5");
              pathAssign.finish();
         if ( resolve("%is_single%").equals( "1" )) {
             Assign singleAssign =  newAssign();
                  singleAssign.start();
                  singleAssign.assign("num_files","1");
                  singleAssign.finish();
         }
         Sql numSql =  newSql();
             numSql.setId( "num" );
             numSql.start();
             numSql.append("select\n");
             numSql.append("num\n");
             // The value is passed raw as a bound parameter and is not spliced into the SQL text.
             // It binds to the ? in the next appended line.
             numSql.addParameters(resolve("%num_files%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
             // num_files goes through kp_util.sanatizenumber before kp_util.list_number, and each
             // returned row later becomes one file field.
             numSql.append("from kp_util.list_number(1,kp_util.sanatizenumber(?)) num\n");
             numSql.finish();
    }

    protected void dialogSection()
    {
         iAuthRoles = getAnnotation("role" );
         if ( iAuthRoles != null ) {
             String l_role = getRole();
             log4j.info("Current role: "+getRole());
             log4j.info("Required roles: "+iAuthRoles);
             if (l_role == null || l_role.equals(""))
                 throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
             if (!("," + iAuthRoles + ",").contains("," + l_role + ","))      
                 throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
         }    
         iLanguageIdx = getLanguageIdx(cLanguages);
         print("<diag revision=\""+"$Revision: 1.8 $"+"\" name=\""+"Documenten toevoegen "+resolve("%path%")+"\" klantlogo=\""+resolve("%COMM_LOGO%")+"\" id=\""+resolve("%cddid%")+"\" debug=\""+resolve("%DD_DIAG_DEBUG%")+"\" css=\""+resolve("%%cmode%_CSS%")+"\" user=\""+resolve("%cusername%")+"\" base=\""+resolve("%DD_PUB_BASE_URL%")+"/\" sub_base=\""+resolve("%DD_SUB_NAME%")+"\" class=\""+"explorer_tool"+"\">");
         print("<grid class=\"explorer_tool\">");
         Loop numLoop =  newLoop();
         numLoop.setOver( "num" );
         numLoop.start();
        // Emits one attrset per row of "num". The row's %num% supplies both the field label
        // "Bestand <num>" and the id file_<num>.
        while ( numLoop.isTrue() ) {
         print("<attrset>");
         print("<attr fieldtype=\"inline_file\" label=\""+"Bestand "+resolve("%num%")+"\" id=\"file_"+resolve("%num%")+"\" session_id=\""+resolve("%SESSIONID%")+"\" base=\""+resolve("%DOCSTORE_BASE%")+"\">");
         print("<fileid>");
         print("</fileid>");
         print("<filename>");
         print("</filename>");
         print("<filebase>");
         print("</filebase>");
         print("<app_path>");
         print(""+resolve("%path%")+"");
         print("</app_path>");
         print("<filesize>");
         print(""+resolve("%filesize%")+"");
         print("</filesize>");
         print("<errormsg>");
         // Row 0 holds the upload-failed message. With the English language its text is the empty
         // string.
         print(""+cTranslations[0][iLanguageIdx]+"");
         print("</errormsg>");
         print("</attr>");
         print("<attr fieldtype=\"hidden\" id=\"P_DOC_ID\">");
         print("<content>");
         print(""+resolve("%%num%_docid%")+"");
         print("</content>");
         print("</attr>");
         print("</attrset>");
        }
         numLoop.finish();
         print("</grid>");
         print("<attrset>");
         // While uploadsdone() is false, the pre_submit script re-enables the button and returns
         // false instead of letting the close submit go ahead.
         print("<attr fieldtype=\"submit_button\" id=\"close\" button_label=\""+cTranslations[1][iLanguageIdx]+"\" pre_submit=\""+"if(!uploadsdone()) { this.disabled=false; return false;  };"+"\" fspan=\"1\" mode=\""+resolve("%BUTTON_MODE%")+"\">");
         print("</attr>");
         print("</attrset>");
         print("</diag>");
    }

    protected void submitSection()
    {
         iAuthRoles = getAnnotation("role" );
         if ( iAuthRoles != null ) {
             String l_role = getRole();
             log4j.info("Current role: "+getRole());
             log4j.info("Required roles: "+iAuthRoles);
             if (l_role == null || l_role.equals(""))
                 throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
             if (!("," + iAuthRoles + ",").contains("," + l_role + ","))      
                 throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
         }    
         iLanguageIdx = getLanguageIdx(cLanguages);
        // Wraps the target in commas and matches it against the comma list of handled targets. An
        // empty or unknown target matches nothing, so the method ends without output.
        if ( ("," +
                    "close,"
                    ).contains( "," + getTarget() + "," )) {
             Redirect closeRedirect =  newRedirect();
                  closeRedirect.start();
                  // cmode is URL-escaped because it is appended to the redirect's query string.
                  closeRedirect.append("cddid=endstream&cmode="+resolve("%cmode%", Dialog.ESCAPING.URL));
                  closeRedirect.finish();
             return;
        }
    }


    /**
     * Index 0 is null, matching column 0 of cTranslations, which holds the message key. "nl" and
     * "en" select columns 1 and 2.
     */
    private final static String[] cLanguages = {null, "nl", "en"};

    /**
     * Each row holds a key, the Dutch text and the English text, in that order.
     */
    private final static String[][] cTranslations = {{"XAMFileEmpty.msg", "upload is mislukt, probeer het nogmaals", ""}, {"Close.cmd", "Afsluiten", "Close"}};

} // eof Dialog: add
