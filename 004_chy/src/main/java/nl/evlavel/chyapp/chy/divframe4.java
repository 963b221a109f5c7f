/*
 * Renders a fixed "Frame 4" title dialog and, on submit, redirects to the dialog with id top,
 * keeping the current cmode. In the load, dialog and submit sections the first step is a role
 * check against the optional "role" annotation, and a role not in the list throws
 * CheyenneAuthorizationException. Each section then derives the language index from cLanguages.
 * The dialog section assembles its diag element from resolved logo, stylesheet, user name and base
 * URL variables.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class divframe4 extends Dialog
{
  private int iLanguageIdx;
  /**
   * Allowed roles as a comma-separated string taken from the "role" annotation. Null means the
   * check does not run.
   */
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

    iAuthRoles = getAnnotation("role");
    if(iAuthRoles != null)
    {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      // A null or empty active role fails immediately, before the list search, so it cannot match
      // an empty entry in "a,,b".
      if (lRole == null || lRole.equals("")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      // Only complete comma-bounded entries count. For "admin,user", role "user" matches ",user,"
      // and passes, while role "admi" finds no match and throws.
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
    print("<diag revision=\"$Revision: 1.2 $\" name=\"Frame 4\" klantlogo=\"");
    print(resolve("%COMM_LOGO%"));
    print("\" id=\"frame4\" css=\"");
    // The stylesheet variable name is built from the resolved cmode. If cmode resolves to X, the
    // outer resolve looks up %X_CSS%.
    print(resolve("%"+resolve("%cmode%")+"_CSS%"));
    print("\" user=\"");
    print(resolve("%cusername%"));
    print("\" base=\"");
    print(resolve("%DD_PUB_BASE_URL%"));
    print("/\" sub_base=\"");
    print(resolve("%DD_SUB_NAME%"));
    print("\">");
    print("<attrset>");
    print("<attr fieldtype=\"label\" label=\"Frame 4\" class=\"title\">");
    print("</attr>");
    print("</attrset>");
    print("</diag>");
  }

  /** Slowsubmit section. */
  protected void submitSection()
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
    Redirect lRedirect4 = newRedirect();
    lRedirect4.start();
    // The cmode value is URL-escaped since it goes into the semicolon-separated redirect
    // parameters added between start and finish.
    lRedirect4.append("cddid=top;cmode="+resolve("%cmode%", Dialog.ESCAPING.URL)+"");
    lRedirect4.finish();
  }

  /**
   * Array handed to getLanguageIdx. Its first slot is null, followed by "nl" and "en".
   */
  private static final String[] cLanguages = {null, "nl", "en"};
  private static final String[][] cTranslations = {
};
}
