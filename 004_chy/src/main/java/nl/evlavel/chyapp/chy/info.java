/*
 * Shows a page with a single label field styled with the title class and, on submit, redirects to
 * the top dialog with the current mode. Each of the three sections first runs a role check,
 * comparing the active role with the comma-separated role annotation and throwing
 * CheyenneAuthorizationException when the role is absent or not listed. The page is printed as XML
 * with its logo, stylesheet, user and base paths resolved from percent tokens. The language index
 * is recomputed from cLanguages in every section.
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

public class info extends Dialog {
  
/**
 * Refreshed from cLanguages in each section.
 */
private int iLanguageIdx;
/**
 * Role list read from the role annotation. When it is null, no role restriction applies.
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
    // Repeated in load, dialog and submit. Both sides are wrapped in commas, so roles "u,uv"
    // accept "uv" and "u" but not "v".
    if (iAuthRoles != null){
        String lRole = getRole();
        log4j.info("Current role: " + getRole());
        log4j.info("Required roles: " + iAuthRoles);
        // A null or empty role throws with the no-active-role message.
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
      print("<diag revision=\"$Revision: 1.2 $\"");
      print(" name=\"Info\"");
      print(" klantlogo=\"");
      print(resolve("%COMM_LOGO%"));
      // Fixed id info, not resolved from cddid.
      print("\" id=\"info\"");
      print(" css=\"");
      // The mode picks the stylesheet token. For example, mode "k" resolves "%k_CSS%".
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
      // The label text is a fixed literal, printed as is rather than looked up in cTranslations.
      print(" fieldtype=\"label\"");
      print(" label=\"Info voorbeeld opleiding\"");
      print(" class=\"title\"");
      print(">");
      print("</attr>");
      print("</attrset>");
      print("</diag>");
  }
  
  /**
  * submit method<br>
  * This method is part of the layout dialog.<br>
  * It redirects to the next dialog.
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
  // The redirect calls run start, append, finish. The query names the top dialog and passes the
  // mode URL-escaped so that it stays a single parameter.
  Redirect lRedirect = newRedirect();
 lRedirect.start();
 lRedirect.append("cddid=top;cmode="+ resolve("%cmode%", ESCAPING.URL) + "");
 lRedirect.finish();
  }

  /**
   * Element 0 is null. cTranslations holds no rows.
   */
  private static final String[] cLanguages = {null,"nl","en"};
  private static final String[][] cTranslations = {
  };
}
