/*
 * Shows a start page with a single Forward submit button and, when that button triggered the
 * submit, redirects to the sudoku dialog. Each section first checks the current role against the
 * comma-separated role annotation and throws CheyenneAuthorizationException on a mismatch. The
 * page is printed as XML with its id, stylesheet, user and base paths resolved from percent
 * tokens. The language index is recomputed from cLanguages in each section.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
* Dialog handling.<br>
*/

public class forwardtest extends Dialog {
  
/**
 * Set again in each section from cLanguages.
 */
private int iLanguageIdx;
/**
 * Required roles read from the role annotation. When it is null, the role check is skipped
 * entirely.
 */
private String iAuthRoles;

  private static Logger log4j = Log4jUtil.createLogger();

  /**
  * Initializes the dialog.
  */
  @Override
  protected void initialize() {
    setLegacyMode(false);
  }
  
  /**
  * loadSection method<br>
  * This method authorizes the dialog and determines the language index.
  */
  @Override
  protected void loadSection() {      
    // Authorize this dialog
    iAuthRoles = getAnnotation("role");
    // Same check in all three sections, so a submit is still authorized even if no other section
    // ran for this request. For example, with roles "a,b", role "b" passes because ",b," occurs in
    // ",a,b,".
    if (iAuthRoles != null){
        String lRole = getRole();
        log4j.info("Current role: " + getRole());
        log4j.info("Required roles: " + iAuthRoles);
        // A missing role fails here with the no-active-role message.
        if (lRole == null || lRole.equals("")) {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
        }
        else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
        }
    }        
    // load section code
    iLanguageIdx = getLanguageIdx(cLanguages);

    
  }
  
  /**
  * dialog method<br>
  * This method contains the XML generation for layout dialogues.
  */
  @Override
  protected void dialogSection() {
    // Authorize this dialog
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null){
        String lRole = getRole();
        log4j.info("Current role: " + getRole());
        log4j.info("Required roles: " + iAuthRoles);
        if (lRole == null || lRole.equals("")) {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
        }
        else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
        }
    }        
    // dialog section code
          iLanguageIdx = getLanguageIdx(cLanguages);
      // The id attribute comes from the cddid token, so the page reports whichever dialog id the
      // request carries.
      print("<diag revision=\"$Revision: 1.1 $\"");
      print(" name=\"Startpagina\"");
      print(" id=\"");
      print(resolve("%cddid%"));
      print("\" css=\"");
      // The inner resolve gives the mode name and the outer one looks up "%<mode>_CSS%". For
      // example, mode "web" reads "%web_CSS%".
      print(resolve("%" + resolve("%cmode%") + "_CSS%"));
      print("\" user=\"");
      print(resolve("%cusername%"));
      print("\" base=\"");
      print(resolve("%DD_PUB_BASE_URL%"));
      print("/\" sub_base=\"");
      print(resolve("%DD_SUB_NAME%"));
      print("\">");
      print("<attrset>");
      print("<attr");
      print(" id=\"Forward\"");
      print(" button_label=\"Forward\"");
      // This attr's id, "Forward", is the value that submitSection compares against getTarget.
      print(" fieldtype=\"submit_button\">");
      print("</attr>");
      print("</attrset>");
      print("</diag>");
  }
  
  /**
  * submit method<br>
  * This method is part of the layout dialog.<br>
  * It redirects when the Forward button was pressed.
  */
  @Override
  protected void submitSection() {
    // Authorize this dialog
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null){
        String lRole = getRole();
        log4j.info("Current role: " + getRole());
        log4j.info("Required roles: " + iAuthRoles);
        if (lRole == null || lRole.equals("")) {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
        }
        else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
        }
    }        
    // submit section code
      
   iLanguageIdx = getLanguageIdx(cLanguages);
 // The target is wrapped in commas and looked up in ",Forward,", so only an exact "Forward"
 // matches. A null target gives ",null," and an empty one gives ",,", and neither matches. Any
 // other target leaves the method without redirecting.
 if (",Forward,".contains("," + getTarget() + ",")) {
  Redirect lRedirect = newRedirect();
 lRedirect.start();
 // Unlike the other dialogs, no cmode parameter is passed along here.
 lRedirect.append("cddid=sudoku");
 lRedirect.finish();
 // Ends the method right after the redirect is finished.
 return;
 }
  }

  /**
   * Element 0 is null. cTranslations holds no rows.
   */
  private static final String[] cLanguages = {null,"nl","en"};
  private static final String[][] cTranslations = {
  };
}
