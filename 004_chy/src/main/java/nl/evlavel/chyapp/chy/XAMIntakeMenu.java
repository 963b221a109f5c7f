/*
 * Renders the intake menu: two buttons that open the new-intake dialog and the existing-intake
 * dialog in the kpwindowb2 target. As in the other dialogs, each section method first checks the
 * current role against the "role" annotation and then picks the language column of cTranslations.
 * loadSection only copies the two lock settings into dialog variables, dialogSection prints the
 * XML, and submitSection does nothing beyond the checks.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class XAMIntakeMenu extends Dialog {

  private int iLanguageIdx;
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
      if ((lRole == null) || lRole.equals("")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      } // if
      // Comma wrapping makes the test match whole list entries only, so role "user" passes against
      // ",admin,user," but role "us" does not.
      if (!(("," + iAuthRoles + ",").contains("," + lRole + ","))) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      } // if
    } // if
    iLanguageIdx = getLanguageIdx(cLanguages);
    Assign lAssign1 = newAssign();
    lAssign1.setDefault("true");
    lAssign1.start();
    lAssign1.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE) + "");
    lAssign1.assign("LOCK_USERMANAGEMENT", "" + resolve("%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE) + "");
    lAssign1.finish();
  } // loadSection

  protected void dialogSection() {
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if ((lRole == null) || lRole.equals("")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      } // if
      if (!(("," + iAuthRoles + ",").contains("," + lRole + ","))) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      } // if
    } // if
    iLanguageIdx = getLanguageIdx(cLanguages);
    // Prints the caption and the shared header attributes; the CSS key is built from the current
    // mode as %<mode>_CSS%.
    print("<diag revision=\"$Revision: 1.1 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" klantlogo=\"");
    print(resolve("%COMM_LOGO%"));
    print("\" id=\"");
    print(resolve("%cddid%"));
    print("\" css=\"");
    print(resolve("%" + resolve("%cmode%") + "_CSS%"));
    print("\" user=\"");
    print(resolve("%cusername%"));
    print("\" base=\"");
    print(resolve("%DD_PUB_BASE_URL%"));
    print("/\" sub_base=\"");
    print(resolve("%DD_SUB_NAME%"));
    print("\">");
    print("<attrset>");
    // The button is printed only when the role is exactly user; a null role becomes ",null,",
    // which misses like any other role, and leaves an empty attrset.
    if (",user,".contains("," + getRole() + ",")) {
      print("<attr fieldtype=\"hard_url_button\" id=\"XAMIntakeNew\" button_label=\"" + cTranslations[1][iLanguageIdx] + "\" lspan=\"1\" fspan=\"2\" role=\"user\">");
      print("<content target=\"kpwindowb2\">");
      // The content is the link the button opens: DD_URL, "=", COREPREFIX and then the target
      // dialog name.
      print(resolve("%DD_URL%"));
      print("=");
      print(resolve("%COREPREFIX%"));
      print("XAMIntakeNew");
      print("</content>");
      print("</attr>");
    } // if
    print("</attrset>");
    print("<attrset>");
    // Same rule as the first button, with getRole() called again.
    if (",user,".contains("," + getRole() + ",")) {
      print("<attr fieldtype=\"hard_url_button\" id=\"XAMIntakeExisting\" button_label=\"" + cTranslations[2][iLanguageIdx] + "\" lspan=\"1\" fspan=\"2\" role=\"user\">");
      print("<content target=\"kpwindowb2\">");
      print(resolve("%DD_URL%"));
      print("=");
      print(resolve("%COREPREFIX%"));
      print("XAMIntakeExisting");
      print("</content>");
      print("</attr>");
    } // if
    print("</attrset>");
    print("</diag>");
  } // dialogSection



  /**
   * Submit performs only the role check and the language lookup.
   */
  protected void submitSection() {
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if ((lRole == null) || lRole.equals("")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      } // if
      if (!(("," + iAuthRoles + ",").contains("," + lRole + ","))) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      } // if
    } // if
    iLanguageIdx = getLanguageIdx(cLanguages);
  } // submitSection

  /**
   * Positions match the columns of each cTranslations row: key, Dutch, English.
   */
  private final static String[] cLanguages = {null, "nl", "en"};
  private final static String[][] cTranslations = {
    // [0]:XAMSettingsMenu
    {"XAMSettingsMenu.cap", "Instellingen", "Settings"},
    // [1]:XAMIntakeNew
    {"XAMIntakeNew.sn", "New", "New"},
    // [2]:XAMIntakeExisting
    {"XAMIntakeExisting.sn", "Bestaand", "Existing"}
  };

} // XAMIntakeMenu
