/*
 * Builds a role-guarded menu dialog of report buttons for a dialog engine. Each section method
 * (load, dialog, submit) rereads the "role" annotation and throws CheyenneAuthorizationException
 * when that list is set and the current role is empty or absent from it. Each then picks a
 * language index into cLanguages. loadSection assigns two lock flags, dialogSection prints a
 * "diag" XML element whose attrsets carry one URL button per report screen, and submitSection only
 * repeats the check and the lookup.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class XAMReportMenu extends Dialog {
  // ===========================================================================
  protected void initialize() {
    setLegacyMode(false);
  } //   initialize

  // ===========================================================================
  protected void loadSection() {
    final Assign lAssign;

    // The annotation is reread in every section rather than cached across them; a null result
    // skips the role check entirely, so the dialog is then open to any role.
    this.iAuthRoles = this.getAnnotation("role");

    if(this.iAuthRoles != null) {
      final String lRole = this.getRole();

      XAMReportMenu.log4j.info("Current role: " + this.getRole());
      XAMReportMenu.log4j.info("Required roles: " + this.iAuthRoles);

      // Null and empty roles are rejected first, with their own message, before the list match is
      // tried.
      if((lRole == null) || (lRole.equals(""))) {
        throw(new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found..."));
      }
      else if(("," + this.iAuthRoles + ",").contains("," + lRole + ",") == false) {
        throw(new CheyenneAuthorizationException("Unauthorized for this dialogue"));
      }
    }

    // cLanguages and every cTranslations row both have three entries, so the index returned here
    // is reused as the column into cTranslations; column 0 pairs with the null language entry and
    // holds the key text.
    this.iLanguageIdx = getLanguageIdx(XAMReportMenu.cLanguages);
    lAssign = this.newAssign();
    // The default is set before start(), so it is in place before the two assignments.
    lAssign.setDefault("true");
    lAssign.start();
      // Concatenating with "" turns a null resolve result into the text "null" instead of passing
      // null to assign.
      lAssign.assign("LOCK_LIB", resolve("%LOCK_LIB%", ESCAPING.NONE) + "");
      lAssign.assign("LOCK_USERMANAGEMENT", resolve("%EXTERNAL_USERMANAGEMENT%", ESCAPING.NONE) + "");
    lAssign.finish();
  } // loadSection

  // ===========================================================================
  protected void dialogSection() {
    this.iAuthRoles = this.getAnnotation("role");

    if(this.iAuthRoles != null) {
      final String lRole = this.getRole();

      XAMReportMenu.log4j.info("Current role: " + this.getRole());
      XAMReportMenu.log4j.info("Required roles: " + this.iAuthRoles);

      if((lRole == null) || (lRole.equals(""))) {
        throw(new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found..."));
      }
      else if(("," + this.iAuthRoles + ",").contains("," + lRole + ",") == false) {
        throw(new CheyenneAuthorizationException("Unauthorized for this dialogue"));
      }
    }

    this.iLanguageIdx = getLanguageIdx(XAMReportMenu.cLanguages);
    // The dialog name comes from row 0 of cTranslations in the chosen language column.
    print("<diag revision=\"$Revision: 1.1 $\"" + " name=\"" + XAMReportMenu.cTranslations[0][this.iLanguageIdx] + "" + "\"" + " klantlogo=\"");
    print(this.resolve("%COMM_LOGO%"));
    print("\"" + " id=\"");
    print(this.resolve("%cddid%"));
    print("\"" + " css=\"");
    // The inner resolve yields the mode, which then names the variable to resolve: a mode of "x"
    // looks up "%x_CSS%".
    print(this.resolve("%" + this.resolve("%cmode%") + "_CSS%"));
    print("\"" + " user=\"");
    print(this.resolve("%cusername%"));
    print("\"" + " base=\"");
    print(this.resolve("%DD_PUB_BASE_URL%"));
    // A slash is printed right after the resolved base URL, before the attribute's closing quote.
    print("/\"" + " sub_base=\"");
    print(this.resolve("%DD_SUB_NAME%"));
    print("\"" + ">");

    // Each attrset's open and close tags are printed whatever the role, so a non-admin role gets
    // six empty attrsets.
    print("<" + "attrset>");
    // Because ",admin," is the haystack, only the exact role "admin" matches; a null role becomes
    // ",null," and never matches.
    if(",admin,".contains("," + this.getRole() + ",")) {
      print("<attr fieldtype=\"hard_url_button\" id=\"XAMReportTask\" button_label=\"" + XAMReportMenu.cTranslations[1][this.iLanguageIdx] + "\" lspan=\"1\" fspan=\"2\" role=\"admin\">");
      print("<content target=\"kpwindowb2\">");
        // The button target is the DD_URL value, "=", the COREPREFIX value and the dialog name,
        // printed back to back.
        print(this.resolve("%DD_URL%"));
        print("=");
        print(this.resolve("%COREPREFIX%"));
        print("XAMReportTask");
        print("</content>");
      print("</attr>");
    }
    print("</attrset>");

    print("<" + "attrset>");
    if(",admin,".contains("," + this.getRole() + ",")) {
      // This button's id is XAMReportCompare, but the dialog name placed in its content is
      // XAMIntakeCompare.
      print("<attr fieldtype=\"hard_url_button\" id=\"XAMReportCompare\" button_label=\"" + XAMReportMenu.cTranslations[2][this.iLanguageIdx] + "\" lspan=\"1\" fspan=\"2\" role=\"admin\">");
      print("<content target=\"kpwindowb2\">");
        print(this.resolve("%DD_URL%"));
        print("=");
        print(this.resolve("%COREPREFIX%"));
        print("XAMIntakeCompare");
        print("</content>");
      print("</attr>");
    }
    print("</attrset>");

    print("<" + "attrset>");
    if(",admin,".contains("," + this.getRole() + ",")) {
      print("<attr fieldtype=\"hard_url_button\" id=\"XAMReportAdd\" button_label=\"" + XAMReportMenu.cTranslations[3][this.iLanguageIdx] + "\" lspan=\"1\" fspan=\"2\" role=\"admin\">");
      print("<content target=\"kpwindowb2\">");
        print(this.resolve("%DD_URL%"));
        print("=");
        print(this.resolve("%COREPREFIX%"));
        print("XAMReportAdd");
        print("</content>");
      print("</attr>");
    }
    print("</attrset>");

    print("<" + "attrset>");
    if(",admin,".contains("," + this.getRole() + ",")) {
      print("<attr fieldtype=\"hard_url_button\" id=\"XAMReportOverview\" button_label=\"" + XAMReportMenu.cTranslations[4][this.iLanguageIdx] + "\" lspan=\"1\" fspan=\"2\" role=\"admin\">");
      print("<content target=\"kpwindowb2\">");
        print(this.resolve("%DD_URL%"));
        print("=");
        print(this.resolve("%COREPREFIX%"));
        print("XAMReportOverview");
        print("</content>");
      print("</attr>");
    }
    print("</attrset>");

    print("<" + "attrset>");
    if(",admin,".contains("," + this.getRole() + ",")) {
      print("<attr fieldtype=\"hard_url_button\" id=\"XAMReportTemplateNew\" button_label=\"" + XAMReportMenu.cTranslations[5][this.iLanguageIdx] + "\" lspan=\"1\" fspan=\"2\" role=\"admin\">");
      print("<content target=\"kpwindowb2\">");
        print(this.resolve("%DD_URL%"));
        print("=");
        print(this.resolve("%COREPREFIX%"));
        print("XAMReportTemplateNew");
        print("</content>");
      print("</attr>");
    }
    print("</attrset>");

    print("<" + "attrset>");
    if(",admin,".contains("," + this.getRole() + ",")) {
      print("<attr fieldtype=\"hard_url_button\" id=\"XAMReportTemplateOverview\" button_label=\"" + XAMReportMenu.cTranslations[6][this.iLanguageIdx] + "\" lspan=\"1\" fspan=\"2\" role=\"admin\">");
      print("<content target=\"kpwindowb2\">");
        print(this.resolve("%DD_URL%"));
        print("=");
        print(this.resolve("%COREPREFIX%"));
        print("XAMReportTemplateOverview");
        print("</content>");
      print("</attr>");
    }
    print("</attrset>");

    // Closes the diag element opened at the top of this method.
    print("</" + "diag>");
  } // dialogSection

  // ===========================================================================
  protected void submitSection() {
    // The same role check runs again at submit, so a role that passed at load time is rechecked
    // here.
    this.iAuthRoles = this.getAnnotation("role");

    if(this.iAuthRoles != null) {
      final String lRole = this.getRole();

      XAMReportMenu.log4j.info("Current role: " + this.getRole());
      XAMReportMenu.log4j.info("Required roles: " + this.iAuthRoles);

      if((lRole == null) || (lRole.equals(""))) {
        throw(new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found..."));
      }
      else if(("," + this.iAuthRoles + ",").contains("," + lRole + ",") == false) {
        throw(new CheyenneAuthorizationException("Unauthorized for this dialogue"));
      }
    }

    // The language index is recomputed here even though nothing else in this method reads it.
    this.iLanguageIdx = getLanguageIdx(XAMReportMenu.cLanguages);
  } // submitSection

  // ===========================================================================
  private String iAuthRoles;

  private int iLanguageIdx;

  private static final String[] cLanguages = new String[] { null, "nl", "en" };

  /**
   * Row order is fixed: dialogSection reads row 0 for the dialog name and rows 1 to 6 for the
   * buttons in print order, so inserting a row shifts every label after it.
   */
  private static final String[][] cTranslations = new String[][] {
    { "XAMReportMenu.cap", "Rapporten", "Reports" },
    { "XAMReportTask.sn", "Openstaande taken", "Open tasks" },
    { "XAMReportCompare.sn", "Vergelijk afnames", "Compare intakes" },
    { "XAMReportAdd.sn", "Nieuwe rapport", "Add report" },
    { "XAMReportOverview.sn", "Overzicht rapport", "Overview report" },
    { "XAMReportTemplateNew.sn", "Nieuwe template", "Add template" },
    { "XAMReportTemplateOverview.sn", "Overzicht templates", "Overview templates" }
  };

  // ===========================================================================
  private static Logger log4j = Log4jUtil.createLogger();
}
