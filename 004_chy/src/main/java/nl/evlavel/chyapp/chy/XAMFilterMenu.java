/*
 * Renders a filter menu dialog as XML markup, with one button per filter action that links to
 * another dialog of the application. Each of the three section hooks first runs the same role
 * gate. The gate rejects the request when a "role" annotation is present and the current role is
 * not among its entries, then picks the language index used to read labels from the translation
 * table. The load hook copies two settings through an Assign component, the dialog hook prints the
 * diag element, and the submit hook does nothing past the gate.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class XAMFilterMenu extends Dialog {

  /**
   * Column index into cTranslations, recomputed in every section from cLanguages so that labels
   * follow the current language.
   */
  private int iLanguageIdx;
  /**
   * Comma-separated list of allowed roles read from the "role" annotation; when it is null, no
   * role check is made.
   */
  private String iAuthRoles;

  private static Logger log4j = Log4jUtil.createLogger();

  @Override
  protected void initialize() {
    setLegacyMode(false);
  }

  @Override
  protected void loadSection() {
    iAuthRoles = getAnnotation("role");

    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);

      // A null or empty role fails before the list is searched, so it is refused whenever the
      // annotation exists.
      if (lRole == null || lRole.equals(""))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      // Padding both sides with commas forces a whole-entry match: with roles "admin,editor", the
      // role "edit" gives ",edit,", which is not found, while "editor" is. Entries written with
      // spaces around them never match.
      if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
    }

    iLanguageIdx = getLanguageIdx(cLanguages);
    // Copies the resolved LOCK_LIB and EXTERNAL_USERMANAGEMENT values, unescaped, into the
    // variables LOCK_LIB and LOCK_USERMANAGEMENT between start and finish.
    Assign lAssign1 = newAssign();
    lAssign1.setDefault("true");
    lAssign1.start();
    lAssign1.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE) + "");
    lAssign1.assign("LOCK_USERMANAGEMENT", "" + resolve("%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE) + "");
    lAssign1.finish();
  }

  @Override
  protected void dialogSection() {
    // Same gate as in loadSection, repeated so this section refuses access on its own.
    iAuthRoles = getAnnotation("role");

    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);

      if (lRole == null || lRole.equals(""))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
    }

      iLanguageIdx = getLanguageIdx(cLanguages);
    // The caption comes from row 0 of the table, and the remaining header attributes are filled by
    // resolving dialog variables between the quoted fragments.
    print("<diag revision=\"$Revision: 1.1 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" klantlogo=\"");
    print(resolve("%COMM_LOGO%"));
    print("\" id=\"");
    print(resolve("%cddid%"));
    print("\" css=\"");
    // Two-step lookup: the inner resolve yields the mode, which names the style variable, so a
    // mode of "x" reads %x_CSS%.
    print(resolve("%" + resolve("%cmode%") + "_CSS%"));
    print("\" user=\"");
    print(resolve("%cusername%"));
    print("\" base=\"");
    print(resolve("%DD_PUB_BASE_URL%"));
    print("/\" sub_base=\"");
    print(resolve("%DD_SUB_NAME%"));
    print("\">");
    print("<attrset>");
    // Each button is printed only when the current role is exactly "admin". A null or empty role
    // becomes ",null," or ",,", which never matches, so the attrset is left empty.
    if (("," + "admin" + ",").contains("," + getRole() + ",")) {
    print("<attr fieldtype=\"hard_url_button\" id=\"XAMFilterAdd\" button_label=\"" + cTranslations[1][iLanguageIdx] + "\" lspan=\"1\" fspan=\"2\" role=\"admin\">");
    print("<content target=\"kpwindowb2\">");
    // The link is built from DD_URL, "=", COREPREFIX and the target dialog name, and it opens in
    // the kpwindowb2 target.
    print(resolve("%DD_URL%"));
    print("=");
    print(resolve("%COREPREFIX%"));
    print("XAMFilterAdd");
    print("</content>");
    print("</attr>");
    }
    print("</attrset>");
    print("<attrset>");
    if (("," + "admin" + ",").contains("," + getRole() + ",")) {
    print("<attr fieldtype=\"hard_url_button\" id=\"XAMFilterFromFilter\" button_label=\"" + cTranslations[2][iLanguageIdx] + "\" lspan=\"1\" fspan=\"2\" role=\"admin\">");
    print("<content target=\"kpwindowb2\">");
    print(resolve("%DD_URL%"));
    print("=");
    print(resolve("%COREPREFIX%"));
    print("XAMFilterFromFilter");
    print("</content>");
    print("</attr>");
    }
    print("</attrset>");
    print("<attrset>");
    if (("," + "admin" + ",").contains("," + getRole() + ",")) {
    print("<attr fieldtype=\"hard_url_button\" id=\"XAMFilterFromForm\" button_label=\"" + cTranslations[3][iLanguageIdx] + "\" lspan=\"1\" fspan=\"2\" role=\"admin\">");
    print("<content target=\"kpwindowb2\">");
    print(resolve("%DD_URL%"));
    print("=");
    print(resolve("%COREPREFIX%"));
    print("XAMFilterFromForm");
    print("</content>");
    print("</attr>");
    }
    print("</attrset>");
    print("<attrset>");
    if (("," + "admin" + ",").contains("," + getRole() + ",")) {
    print("<attr fieldtype=\"hard_url_button\" id=\"XAMFilterFromIntake\" button_label=\"" + cTranslations[4][iLanguageIdx] + "\" lspan=\"1\" fspan=\"2\" role=\"admin\">");
    print("<content target=\"kpwindowb2\">");
    print(resolve("%DD_URL%"));
    print("=");
    print(resolve("%COREPREFIX%"));
    print("XAMFilterFromIntake");
    print("</content>");
    print("</attr>");
    }
    print("</attrset>");
    print("<attrset>");
    if (("," + "admin" + ",").contains("," + getRole() + ",")) {
    print("<attr fieldtype=\"hard_url_button\" id=\"XAMFilterOverview\" button_label=\"" + cTranslations[5][iLanguageIdx] + "\" lspan=\"1\" fspan=\"2\" role=\"admin\">");
    print("<content target=\"kpwindowb2\">");
    print(resolve("%DD_URL%"));
    print("=");
    print(resolve("%COREPREFIX%"));
    print("XAMFilterOverview");
    print("</content>");
    print("</attr>");
    }
    print("</attrset>");
    print("</diag>");
  }

  @Override
  protected void submitSection() {
    // Gate repeated for submits; apart from refreshing the language index, nothing else happens
    // here.
    iAuthRoles = getAnnotation("role");

    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);

      if (lRole == null || lRole.equals(""))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
    }

    iLanguageIdx = getLanguageIdx(cLanguages);
  }

  /**
   * Position 0 is null, lined up with column 0 of cTranslations, which holds a key rather than
   * display text; positions 1 and 2 select the "nl" and "en" columns.
   */
  private static final String[] cLanguages = { null, "nl", "en" };

  /**
   * Rows are indexed by the numbers used in dialogSection: 0 is the caption, and 1 to 5 are the
   * five buttons in printed order.
   */
  private static final String[][] cTranslations = { { "XAMSettingsMenu.cap", "Instellingen", "Settings" },
      { "XAMFilterAdd.sn", "Nieuwe filter", "New filter" }, { "XAMFilterFromFilter.sn", "Kopieer filter", "Copy filter" },
      { "XAMFilterFromForm.sn", "Vragenlijst als filter", "Filter from form" },
      { "XAMFilterFromIntake.sn", "Afname als filter", "Filter from intake" },
      { "XAMFilterOverview.sn", "Overzicht filters", "Overview filters" } };

}
