package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Tells the client a component stream has ended and should refresh. This class defines no submit
 * section.
 */
public class endstream extends Dialog
{
  private int iLanguageIdx;
  private String iAuthRoles;

  private static Logger log4j = Log4jUtil.createLogger();
  
  /**
  *  Use this method to add initializing that holds for dialog and all sections,
  * exit and slowsubmit.<br>This method will be called directly after creating
  * the dialog instance.<br>When this dialog is used as component, this method
  * will be called prior to param and output parsing.<br><strong>Notice</strong>:
  * When overriding this method make sure this method is called before any other
  * code.
  */
  protected void initialize()
  {
    setLegacyMode(false);
  }

  /**
   * initialise parameters for '_LOAD_' section.
   */
  protected void loadSection()
  {
    // Without a "role" annotation there is no check at all. Otherwise the active role must be one
    // entry of the comma-separated list.
    iAuthRoles = getAnnotation("role");
    if(iAuthRoles != null)
    {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if (lRole == null || lRole.equals("")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      // Wrapping both sides in commas matches whole entries only. Roles "admin,editor" accept
      // "editor" but reject "edit". Entries must not have spaces around the commas.
      if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
    }
    iLanguageIdx = getLanguageIdx(cLanguages);
  }

  /** Dialog section. */
  protected void dialogSection()
  {

    iAuthRoles = getAnnotation("role");
    if(iAuthRoles != null)
    {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if (lRole == null || lRole.equals("")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
    }


    iLanguageIdx = getLanguageIdx(cLanguages);
    print("<diag revision=\"$Revision: 1.2 $\" name=\"\" klantlogo=\"");
    print(resolve("%COMM_LOGO%"));
    print("\" id=\"");
    // The id is taken from the current cddid value rather than fixed, unlike the frame dialogs.
    print(resolve("%cddid%"));
    print("\" debug=\"");
    print(resolve("%DD_DIAG_DEBUG%"));
    print("\" css=\"");
    // This is a two-step lookup: a cmode of "edit" resolves the key "%edit_CSS%".
    print(resolve("%"+resolve("%cmode%")+"_CSS%"));
    print("\" user=\"");
    print(resolve("%cusername%"));
    print("\" base=\"");
    print(resolve("%DD_PUB_BASE_URL%"));
    print("/\" sub_base=\"");
    print(resolve("%DD_SUB_NAME%"));
    print("\">");
    /** Hidden endstream and refresh flags for the client */
    print("<attrset>");
    // Each flag sits in its own attrset with the fixed value "true". Nothing here ever sends
    // false.
    print("<attr fieldtype=\"hidden\" id=\"component_endstream\">");
    print("<content>");
    print("true");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr fieldtype=\"hidden\" id=\"component_refresh\">");
    print("<content>");
    print("true");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr fieldtype=\"label\">");
    print("<content>");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("</diag>");
  }

  private static final String[] cLanguages = {null, "nl", "en"};
  private static final String[][] cTranslations = {
};
}
