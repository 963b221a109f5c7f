/*
 * Guards a dialog with a role check and renders an error dialog as XML markup. Each of the load,
 * dialog and submit sections reads the "role" annotation, throws an authorization exception when
 * the current role is absent or not listed, and then picks a language index from cLanguages. Only
 * the dialog section prints output: a diag element with one error text and one reload button, both
 * looked up in cTranslations by that index.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class DMOError extends Dialog
  {
  // iLanguageIdx = 0  null
  // iLanguageIdx = 1  nl
  // iLanguageIdx = 2  en
  private int     iLanguageIdx;
  /**
   * Comma-separated role list read from the "role" annotation; when it is null the role checks are
   * skipped.
   */
  private String  iAuthRoles;

  private static Logger log4j = Log4jUtil.createLogger();
  
  protected void initialize()
    {
    setLegacyMode(false);

    }

  protected void loadSection()
    {   
    // Check authorization

    iAuthRoles = getAnnotation("role");

    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: "+getRole());
      log4j.info("Required roles: "+iAuthRoles);
      if (lRole == null || lRole.equals("")) {
         // No active role --> deny
         throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
   }
   // Wrapping both sides in commas makes only whole entries match: with roles "admin,user", role
   // "user" tests ",admin,user," for ",user," and passes, while "use" fails; entries are compared
   // verbatim, so a space after a comma becomes part of the name.
   if (!(","+iAuthRoles+",").contains(","+lRole+",")){
         throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }
    
    iLanguageIdx = getLanguageIdx(cLanguages);
    }

  protected void dialogSection()
    {
    //check authorization
    
    iAuthRoles = getAnnotation("role");

    // Same check as in loadSection, repeated so this section also refuses an unauthorized role.
    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: "+getRole());
      log4j.info("Required roles: "+iAuthRoles);
      if (lRole == null || lRole.equals("")) {
         // No active role --> deny
         throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
   }
   if (!(","+iAuthRoles+",").contains(","+lRole+",")){
         throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }
    
    iLanguageIdx = getLanguageIdx(cLanguages);
    print("<diag revision=\"$Revision: 1.1 $\" name=\"Error\" id=\"");
    print(resolve("%cddid%"));
    print("\" debug=\"");
    print(resolve("%DD_DIAG_DEBUG%"));
    print("\" css=\"");
    // Two-step lookup: cmode is resolved first and its value names the variable, so a mode of X
    // reads %X_CSS%.
    print(resolve("%" + resolve("%cmode%")  + "_CSS%"));
    print("\" user=\"");
    print(resolve("%cusername%"));
    print("\" base=\"");
    print(resolve("%DD_PUB_BASE_URL%"));
    print("/\" sub_base=\"");
    print(resolve("%DD_SUB_NAME%"));    
    print("\">");    
    print("<attrset>");    
    print("<attr fieldtype=\"feedbackerrortext\">");    
    print("<content>");    
    // Rows of cTranslations are entries and columns follow cLanguages order, so this reads the
    // error text key for the chosen language.
    print("" + cTranslations[0][iLanguageIdx] + "");    
    print("</content>");    
    print("</attr>");    
    print("</attrset>");    
    print("<attrset>");    
    print("<attr fieldtype=\"hard_url_button\" button_label=\"" + cTranslations[1][iLanguageIdx] + "\" fspan=\"1\">");    
    print("<content>");    
    // The button target is the resolved DD_URL with "=endstream" appended.
    print(resolve("%DD_URL%"));    
    print("=endstream");    
    print("</content>");    
    print("</attr>");    
    print("</attrset>");    
    print("</diag>");    
    }

  protected void submitSection()
    {   
    // Check authorization

    iAuthRoles = getAnnotation("role");

    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: "+getRole());
      log4j.info("Required roles: "+iAuthRoles);
      if (lRole == null || lRole.equals("")) {
         // No active role --> deny
         throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
   }
   // Same check again, so submitting is refused under the same roles as loading and display.
   if (!(","+iAuthRoles+",").contains(","+lRole+",")){
         throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }
    
    iLanguageIdx = getLanguageIdx(cLanguages);
    }

  // data arrays    
  private static final String[] cLanguages = new String[]
    {
    null,
    "nl",
    "en"
    };
    
  /**
   * Row 0 is the error message and row 1 the reload button label; each row needs one entry per
   * element of cLanguages, or the lookups above go out of bounds.
   */
  private static final String[][] cTranslations = new String[][]
    {
    {
    "DMOGeneralError.msg",
    "DMOGeneralError.msg",
    "DMOGeneralError.msg"
    },
      {
    "DMOReload.btn",
    "DMOReload.btn",
    "DMOReload.btn"
    }
    };
  }
