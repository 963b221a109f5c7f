/*
 * Renders a page holding one facebooklivestream field and, on submit, redirects to the caltest
 * dialog with the current mode carried along. Each of the three sections first runs the same role
 * check against the dialog's role annotation, and throws CheyenneAuthorizationException before
 * doing any work if it fails. The page is written as XML piece by piece through print, with
 * attribute values filled in by resolving percent-wrapped tokens. Every section also recomputes
 * the language index from cLanguages.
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

public class facebooklivestream extends Dialog {
  
/**
 * Recomputed at the start of every section's own code, so its value does not depend on which
 * section ran before.
 */
private int iLanguageIdx;
/**
 * Comma-separated list taken from the role annotation and fetched again in each section. When it
 * is null, the dialog has no role restriction and every role passes.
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
    // The role must match a whole list item because both sides are wrapped in commas. For example,
    // required "admin,editor" becomes ",admin,editor,", so role "editor" finds ",editor," and
    // passes, while "edit" does not. Spaces count, so a list written as "admin, editor" does not
    // match role "editor".
    if (iAuthRoles != null){
        String lRole = getRole();
        log4j.info("Current role: " + getRole());
        log4j.info("Required roles: " + iAuthRoles);
        // A null or empty role is rejected with its own message before the list lookup is tried.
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
      // Opens the diag element. Each resolved value is printed between two literal fragments that
      // carry its surrounding quotes.
      print("<diag revision=\"$Revision: 1.1 $\"");
      print(" name=\"Facebook Livestream\"");
      print(" klantlogo=\"");
      print(resolve("%COMM_LOGO%"));
      print("\" id=\"");
      print(resolve("%cddid%"));
      print("\" css=\"");
      // Two-step lookup: the inner resolve yields the mode, say "print", and the outer then
      // resolves "%print_CSS%", so each mode selects its own stylesheet token.
      print(resolve("%" + resolve("%cmode%") + "_CSS%"));
      print("\" user=\"");
      print(resolve("%cusername%"));
      print("\" base=\"");
      print(resolve("%DD_PUB_BASE_URL%"));
      // The slash after the base URL comes from this literal and not from DD_PUB_BASE_URL itself.
      print("/\" sub_base=\"");
      print(resolve("%DD_SUB_NAME%"));
      print("\">");
      print("<attrset>");
      print("<attr");
      print(" fieldtype=\"facebooklivestream\"");
      print(" id=\"facebooklivestream\"");
      print(" app_id=\"YOUR_FACEBOOK_APP_ID\">");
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
  // The redirect is built in start, append, finish order. The appended query names the next dialog
  // and passes the mode URL-escaped, so that reserved characters in the mode stay inside that one
  // parameter.
  Redirect lRedirect = newRedirect();
 lRedirect.start();
 lRedirect.append("cddid=caltest;cmode="+ resolve("%cmode%", ESCAPING.URL) + "");
 lRedirect.finish();
  }

  /**
   * Element 0 is null and is passed along with the others to getLanguageIdx. cTranslations below
   * holds no rows.
   */
  private static final String[] cLanguages = {null,"nl","en"};
  private static final String[][] cTranslations = {
  };
}
