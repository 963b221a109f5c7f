/*
 * Builds the top menu of a Cheyenne-engine dialog. Each of the three section methods first rejects
 * a caller whose active role is not in the dialog's "role" annotation, then works out a language
 * index. loadSection registers named queries for the content dashboards, the user's default
 * dashboard and the link of that dashboard's item, using SQL syntax chosen by database type. When
 * a new language is requested, it also stores that language in the session and calls a stored
 * procedure. dialogSection prints the menu as XML, filling in placeholders whose names match those
 * query columns, and shows each button only to the roles it lists.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class DMOMenuTop extends Dialog {
  /**
   * Column index into cTranslations, taken from getLanguageIdx over cLanguages, so it has to stay
   * within 0..2 because every translation row has three entries.
   */
  private int iLanguageIdx;
  /**
   * Comma-separated role list from the "role" annotation, or null when the dialog has no role
   * requirement.
   */
  private String iAuthRoles;
  private static Logger log4j = Log4jUtil.createLogger();

  protected void initialize() {
    setLegacyMode(false);
  }

  protected void loadSection() {
    // Check required role (if applicable)
    iAuthRoles = getAnnotation("role");

    // A null annotation skips the whole check, so any role, even none, may open the dialog.
    if (iAuthRoles != null) {
      String lRole = getRole();

      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);

      // Null or empty roles are rejected first with their own message. After that, wrapping both
      // sides in commas makes the test match whole names: required "admin,modman" becomes
      // ",admin,modman,", which contains ",modman," but not ",man,". Spaces are not trimmed, so
      // "admin, modman" would not accept modman.
      if ((lRole == null) || (lRole.equals(""))) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      } else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }

    // Only the index is computed here; loadSection prints nothing, so it is not used in this
    // method.
    iLanguageIdx = getLanguageIdx(cLanguages);

    // Query "dashboards" holds every item placed at CONTENT; dialogSection's loop walks it by this
    // id to print one admin button per row.
    Sql dashboardsSql = newSql();
    dashboardsSql.setId("dashboards");
    dashboardsSql.start();
    dashboardsSql.append("SELECT i.dashboard_id, i.dashboarditem_id\n");
    dashboardsSql.append("FROM dmo_dashboarditem i\n");
    dashboardsSql.append("WHERE i.POSITION = 'CONTENT'\n");
    dashboardsSql.append("order by position\n");
    dashboardsSql.finish();

    // Type 2 uses the ::numeric cast and LIMIT, while every other type uses rownum, so a new
    // database type falls into the default branch.
    switch (getDatabaseType()) {
    case 2:
      // The u_ aliases keep this row's values apart from the DASHBOARD_ID and DASHBOARDITEM_ID
      // columns of the dashboards query, so dialogSection can read %U_DASHBOARD_ID% outside the
      // loop.
      Sql userDashSql = newSql();
      userDashSql.setId("userdash");
      userDashSql.start();
      userDashSql.append("SELECT i.dashboard_id u_dashboard_id, i.dashboarditem_id u_dashboarditem_id\n");
      userDashSql.append("FROM dmo_dashboarditem i, dmo_ug u\n");
      userDashSql.append("WHERE i.POSITION = 'CONTENT'\n");
      userDashSql.append("AND u.DEFAULT_DASHBOARD=i.DASHBOARD_ID\n");
      // The parameter is bound to the next "?" appended, so addParameters calls must follow the
      // order of the placeholders in the text.
      userDashSql.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      userDashSql.append("AND u.UG_ID=?::numeric\n");
      // Returns at most one row, even when the user's default dashboard has several CONTENT items.
      userDashSql.append("LIMIT 1\n");
      userDashSql.finish();
      break;
    default:
      userDashSql = newSql();
      userDashSql.setId("userdash");
      userDashSql.start();
      userDashSql.append("SELECT i.dashboard_id u_dashboard_id, i.dashboarditem_id u_dashboarditem_id\n");
      userDashSql.append("FROM dmo_dashboarditem i, dmo_ug u\n");
      userDashSql.append("WHERE i.POSITION = 'CONTENT'\n");
      userDashSql.append("AND u.DEFAULT_DASHBOARD=i.DASHBOARD_ID\n");
      userDashSql.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      userDashSql.append("AND u.UG_ID=?\n");
      userDashSql.append("AND rownum=1\n");
      userDashSql.finish();
      break;
    }

    // Looks up the user's default item by its id. The outer join (ANSI form for type 2, "(+)"
    // otherwise) still returns the item when it has no link, with LINK empty, and dialogSection
    // reads LINK and VISIBLE from this row.
    switch (getDatabaseType()) {
    case 2:
      Sql dashboardItemSql = newSql();
      dashboardItemSql.setId("dashboard_item");
      dashboardItemSql.start();
      dashboardItemSql.append("SELECT\n");
      dashboardItemSql.append("i.DASHBOARDITEM_ID,\n");
      dashboardItemSql.append("l.LINK,\n");
      dashboardItemSql.append("i.VISIBLE\n");
      dashboardItemSql.append("FROM DMO_DASHBOARDITEM i LEFT OUTER JOIN dmo_dashboard_link l ON\n");
      dashboardItemSql.append("(l.link_id = i.link_id)\n");
      // The value comes from %U_DASHBOARDITEM_ID%, whose name matches the alias in the userdash
      // query. Type 2 passes it through kp_util.sanatizenumber, while the default branch compares
      // it directly.
      dashboardItemSql.addParameters(resolve("%U_DASHBOARDITEM_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      dashboardItemSql.append("WHERE i.DASHBOARDITEM_ID = kp_util.sanatizenumber(?)\n");
      dashboardItemSql.finish();
      break;
    default:
      dashboardItemSql = newSql();
      dashboardItemSql.setId("dashboard_item");
      dashboardItemSql.start();
      dashboardItemSql.append("SELECT\n");
      dashboardItemSql.append("i.DASHBOARDITEM_ID,\n");
      dashboardItemSql.append("l.LINK,\n");
      dashboardItemSql.append("i.VISIBLE\n");
      dashboardItemSql.append("FROM DMO_DASHBOARDITEM i,dmo_dashboard_link l\n");
      dashboardItemSql.append("WHERE l.link_id (+)= i.link_id\n");
      dashboardItemSql.addParameters(resolve("%U_DASHBOARDITEM_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      dashboardItemSql.append("AND i.DASHBOARDITEM_ID = ?\n");
      dashboardItemSql.finish();
      break;
    }

    // Runs only on a request that carries LANG while NO_RELOAD is empty. For example, LANG=en with
    // NO_RELOAD empty sets clanguage to en, sets NO_RELOAD to "true" and calls userchangelang. A
    // later request takes the else branch, which empties NO_RELOAD again. dialogSection tests the
    // same condition to add its refresh flag.
    if (!resolve("%LANG%").equals("") && resolve("%NO_RELOAD%").equals("")) {
      Assign langAssign = newAssign();
      langAssign.setScope("session");
      // The current session language is given as the Assign default, next to the new value from
      // LANG.
      langAssign.setDefault("" + resolve("%clanguage%", Dialog.ESCAPING.NONE) + "");
      langAssign.start();
      langAssign.assign("clanguage", "" + resolve("%LANG%", Dialog.ESCAPING.NONE) + "");
      langAssign.finish();

      Assign reloadAssign = newAssign();
      reloadAssign.setScope("session");
      reloadAssign.start();
      reloadAssign.assign("NO_RELOAD", "true");
      reloadAssign.finish();

      // Both forms pass the user id and language to dmo_authorization.userchangelang and receive
      // P_RESULT. With the call escape, the result is the first "?", so the OUT parameter is added
      // first. The block form takes the result as the third argument, so it is added last.
      switch (getDatabaseType()) {
      case 2:
        Sql changeLangSql = newSql();
        changeLangSql.start();
        changeLangSql.addParameters("P_RESULT", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
        changeLangSql.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        changeLangSql.addParameters(resolve("%clanguage%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        changeLangSql.append("{ ? = call dmo_authorization.userchangelang(?::numeric, ?) }\n");
        changeLangSql.finish();
        break;
      default:
        changeLangSql = newSql();
        changeLangSql.start();
        changeLangSql.append("BEGIN\n");
        changeLangSql.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        changeLangSql.addParameters(resolve("%clanguage%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        changeLangSql.addParameters("P_RESULT", Sql.InOutType.OUT);
        changeLangSql.append("dmo_authorization.userchangelang(?, ?, ?);\n");
        changeLangSql.append("END;\n");
        changeLangSql.finish();
        break;
      }
    } else {
      // Clearing NO_RELOAD lets the next request that carries LANG switch the language again.
      Assign reloadAssign = newAssign();
      reloadAssign.setScope("session");
      reloadAssign.start();
      reloadAssign.assign("NO_RELOAD", "" + resolve("%EMPTY%", Dialog.ESCAPING.NONE) + "");
      reloadAssign.finish();
    }
  }

  /**
   * Each section repeats the role check and the language index on its own, so none of them depends
   * on another section having run.
   */
  protected void dialogSection() {
    // Check required role (if applicable)
    iAuthRoles = getAnnotation("role");

    if (iAuthRoles != null) {
      String lRole = getRole();

      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);

      if ((lRole == null) || (lRole.equals(""))) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      } else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }

    iLanguageIdx = getLanguageIdx(cLanguages);

    // Output is XML, so attribute values are quoted and every "&" inside URLs below is written as
    // "&amp;".
    print("<diag revision=\"$Revision: 1.1 $\" name=\"CUE\" klantlogo=\"");
    // Values are printed as resolved into attribute text, so the XML stays well formed only if
    // they contain no quotes or unescaped ampersands.
    print(resolve("%COMM_LOGO%"));
    print("\" id=\"");
    print(resolve("%cddid%"));
    print("\" debug=\"");
    print(resolve("%DD_DIAG_DEBUG%"));
    print("\" css=\"");
    // Resolved in two steps: if %cmode% gives "kpwindow", the stylesheet comes from
    // %kpwindow_CSS%.
    print(resolve("%" + resolve("%cmode%") + "_CSS%"));
    print("\" user=\"");
    print(resolve("%cusername%"));
    print("\" base=\"");
    print(resolve("%DD_PUB_BASE_URL%"));
    // A slash is always added after the base URL.
    print("/\" sub_base=\"");
    print(resolve("%DD_SUB_NAME%"));
    print("\">");

    // Same condition as the language switch in loadSection; it adds a hidden component_refresh
    // flag set to true.
    if (!resolve("%LANG%").equals("") && resolve("%NO_RELOAD%").equals("")) {
      print("<attrset>");
      print("<attr fieldtype=\"hidden\" id=\"component_refresh\">");
      print("<content>");
      print("true");
      print("</content>");
      print("</attr>");
      print("</attrset>");
    }
    // A non-empty L_DASHBOARD_ID forwards three panes to DMODashboardBar for that dashboard: LEFT
    // into kpwindowa2, CONTENT into kpwindowb2 and RIGHT into kpwindowc2.
    if (!resolve("%L_DASHBOARD_ID%").equals("")) {
      print("<attrset>");
      print("<attr id=\"component_forward\" fieldtype=\"kpwindows\">");
      print("<content target=\"kpwindowa2\">");
      print(resolve("%DD_URL%"));
      print("=DMODashboardBar&amp;P_DASHBOARD_ID=");
      print(resolve("%L_DASHBOARD_ID%"));
      print("&amp;MODE=LEFT&amp;cmode=kpwindow_dialogborder_divframe_parent");
      print("</content>");
      print("<content target=\"kpwindowb2\">");
      print(resolve("%DD_URL%"));
      print("=DMODashboardBar&amp;P_DASHBOARD_ID=");
      print(resolve("%L_DASHBOARD_ID%"));
      print("&amp;MODE=CONTENT&amp;cmode=kpwindow_dialogborder_divframe_parent");
      print("</content>");
      print("<content target=\"kpwindowc2\">");
      print(resolve("%DD_URL%"));
      print("=DMODashboardBar&amp;P_DASHBOARD_ID=");
      print(resolve("%L_DASHBOARD_ID%"));
      print("&amp;MODE=RIGHT&amp;cmode=kpwindow_dialogborder_divframe_parent");
      print("</content>");
      print("</attr>");
      print("</attrset>");
    }
    // Printed for every role: a change-password button that opens in the overlay, and a logout
    // button whose label includes the user name.
    print("<menuset>");
    print("<attr fieldtype=\"hard_url_button\" id=\"change_password\" class=\"linkbutton\" button_label=\"wachtwoord wijzigen\" lspan=\"1\" fspan=\"1\">");
    print("<content target=\"kpwindowoverlay\">");
    print(resolve("%DD_URL%"));
    print("=DMOChangePassword");
    print("</content>");
    print("</attr>");
    print(
        "<attr fieldtype=\"hard_url_button\" id=\"XAM_LOGOUT\" class=\"linkbutton\" button_label=\"uitloggen (");
    print(resolve("%cusername%"));
    print(")\" lspan=\"1\" fspan=\"1\">");
    print("<content target=\"_self\">");
    print("jsp/logout.jsp");
    print("</content>");
    print("</attr>");
    print("</menuset>");
    print("<topmenuset id=\"XAMMainMenu\">");

    // Role tests below use fixed comma-wrapped lists, so only an exact name matches; a null role
    // becomes ",null," and matches none of them. This button loads the user's default dashboard
    // bars into a2 and c2.
    if (",beheerder,".contains("," + getRole() + ",")) {
      // Row 0 of cTranslations holds the same key string in every column, so the label does not
      // change with the language.
      print("<attr fieldtype=\"hard_url_button\" button_label=\"" + cTranslations[0][iLanguageIdx]
          + "\" lspan=\"1\" fspan=\"1\" role=\"beheerder\" mode=\"top\">");
      print(
          "<content target=\"kpwindowa2\" onclick=\"KPWindowClearElement(&apos;kpwindowc2&apos;);\">");
      print(resolve("%DD_URL%"));
      print(
          "=DMODashboardBar&amp;MODE=LEFT&amp;cmode=kpwindow_dialogborder_divframe_parent&amp;P_DASHBOARD_ID=");
      print(resolve("%U_DASHBOARD_ID%"));
      print("</content>");

      // Puts the item's own LINK into the middle pane only when VISIBLE is exactly "2" and LINK is
      // not empty. Otherwise DMODashboardItem is opened for the default item.
      if (resolve("%VISIBLE%").equals("2") && !resolve("%LINK%").equals("")) {
        print("<content target=\"kpwindowb2\">");
        print(resolve("%LINK%"));
        print("</content>");
      } else {
        print("<content target=\"kpwindowb2\">");
        print(resolve("%DD_URL%"));
        print("=DMODashboardItem&amp;P_DASHBOARDITEM_ID=");
        print(resolve("%U_DASHBOARDITEM_ID%"));
        print("</content>");
      }

      print("<content target=\"kpwindowc2\">");
      print(resolve("%DD_URL%"));
      print(
          "=DMODashboardBar&amp;MODE=RIGHT&amp;cmode=kpwindow_dialogborder_divframe_parent&amp;P_DASHBOARD_ID=");
      print(resolve("%U_DASHBOARD_ID%"));
      print("</content>");
      print("</attr>");
    }

    if (",beheerder,".contains("," + getRole() + ",")) {
      // Clears b2 and c2 and loads DMOBeheerderMenu into a2.
      print("<attr fieldtype=\"hard_url_button\" button_label=\"" + cTranslations[1][iLanguageIdx]
          + "\" lspan=\"1\" fspan=\"1\" mode=\"top\" role=\"beheerder\" onclick=\"KPWindowClearElement(&apos;kpwindowb2&apos;);KPWindowClearElement(&apos;kpwindowc2&apos;);\">");
      print("<content target=\"kpwindowa2\">");
      print(resolve("%DD_URL%"));
      print("=DMOBeheerderMenu");
      print("</content>");
      print("</attr>");
    }

    // The only button shared by admin, sysadm and modman; it loads DMOSettingsMenu into a2 and
    // clears a1 and c2 on click.
    if (",admin,sysadm,modman,".contains("," + getRole() + ",")) {
      print("<attr fieldtype=\"hard_url_button\" id=\"XAMStart\" button_label=\""
          + cTranslations[2][iLanguageIdx]
          + "\" lspan=\"1\" fspan=\"1\" mode=\"top\" role=\"admin,sysadm,modman\">");
      print(
          "<content target=\"kpwindowa2\" onclick=\"KPWindowClearElement(&apos;kpwindowa1&apos;);KPWindowClearElement(&apos;kpwindowc2&apos;);\">");
      print(resolve("%DD_URL%"));
      print("=DMOSettingsMenu");
      print("</content>");
      print("</attr>");
    }

    // Opens the forms overview in b2 and the XAM menu in a2.
    if (",admin,modman,".contains("," + getRole() + ",")) {
      print("<attr fieldtype=\"hard_url_button\" id=\"XAMMenu\" button_label=\""
          + cTranslations[3][iLanguageIdx]
          + "\" lspan=\"1\" fspan=\"1\" mode=\"top\" role=\"admin,modman\" onclick=\"KPWindowClearElement(&apos;kpwindowa1&apos;);KPWindowClearElement(&apos;kpwindowc2&apos;);\">");
      print("<content target=\"kpwindowb2\">");
      print(resolve("%DD_URL%"));
      print("=XAMFormOverview");
      print("</content>");
      print("<content target=\"kpwindowa2\">");
      print(resolve("%DD_URL%"));
      print("=XAMMenu");
      print("</content>");
      print("</attr>");
    }

    // Same layout as the forms button, pointing to the flow overview and flow menu.
    if (",admin,modman,".contains("," + getRole() + ",")) {
      print("<attr fieldtype=\"hard_url_button\" id=\"FlowMenu\" button_label=\""
          + cTranslations[4][iLanguageIdx]
          + "\" lspan=\"1\" fspan=\"1\" mode=\"top\" role=\"admin,modman\" onclick=\"KPWindowClearElement(&apos;kpwindowa1&apos;);KPWindowClearElement(&apos;kpwindowc2&apos;);\">");
      print("<content target=\"kpwindowb2\">");
      print(resolve("%DD_URL%"));
      print("=XAMFlowOverview");
      print("</content>");
      print("<content target=\"kpwindowa2\">");
      print(resolve("%DD_URL%"));
      print("=XAMFlowMenu");
      print("</content>");
      print("</attr>");
    }

    if (",admin,modman,".contains("," + getRole() + ",")) {
      print("<attr fieldtype=\"hard_url_button\" button_label=\""
          + cTranslations[5][iLanguageIdx]
          + "\" lspan=\"1\" fspan=\"1\" role=\"admin,modman\" mode=\"top\" onclick=\"KPWindowClearElement(&apos;kpwindowa1&apos;);KPWindowClearElement(&apos;kpwindowc2&apos;);\">");
      print("<content target=\"kpwindowa2\">");
      print(resolve("%DD_URL%"));
      // The model menu always opens with P_MOD_ID=0.
      print("=DMOModelMenu&amp;P_MOD_ID=0");
      print("</content>");
      print("</attr>");
    }

    if (",admin,modman,".contains("," + getRole() + ",")) {
      print("<attr fieldtype=\"hard_url_button\" button_label=\""
          + cTranslations[6][iLanguageIdx]
          + "\" lspan=\"1\" fspan=\"1\" role=\"admin,modman\" mode=\"top\" onclick=\"KPWindowClearElement(&apos;kpwindowa1&apos;);KPWindowClearElement(&apos;kpwindowc2&apos;);\">");
      // Loads the process menu into a2 and process info into b2.
      print("<content target=\"kpwindowa2\">");
      print(resolve("%DD_URL%"));
      print("=PRCProcessMenu");
      print("</content>");
      print("<content target=\"kpwindowb2\">");
      print(resolve("%DD_URL%"));
      print("=PRCProcessInfo");
      print("</content>");
      print("</attr>");
    }

    // Walks the rows of the "dashboards" query; inside the loop, %DASHBOARD_ID% and
    // %DASHBOARDITEM_ID% give the values of the current row.
    Loop dashboardLoop = newLoop();
    dashboardLoop.setOver("dashboards");
    dashboardLoop.start();

    while (dashboardLoop.isTrue()) {
      // The role test sits inside the loop, so for non-admin roles every row is still visited but
      // nothing is printed.
      if (",admin,".contains("," + getRole() + ",")) {
        // The label joins the translated text, a space and the dashboard id, for example
        // "DMODashboard.lbl 7".
        print("<attr fieldtype=\"hard_url_button\" button_label=\""
            + cTranslations[0][iLanguageIdx] + " ");
        print(resolve("%DASHBOARD_ID%"));
        print(
            "\" lspan=\"1\" fspan=\"1\" role=\"admin\" mode=\"top\" onclick=\"KPWindowClearElement(&apos;kpwindowc2&apos;);\">");
        print("<content target=\"kpwindowa2\">");
        print(resolve("%DD_URL%"));
        print(
            "=DMODashboardBar&amp;MODE=LEFT&amp;cmode=kpwindow_dialogborder_divframe_parent&amp;P_DASHBOARD_ID=");
        print(resolve("%DASHBOARD_ID%"));
        print("</content>");

        print("<content target=\"kpwindowb2\">");
        print(resolve("%DD_URL%"));
        print("=DMODashboardItem&amp;P_DASHBOARDITEM_ID=");
        print(resolve("%DASHBOARDITEM_ID%"));
        print("&amp;P_DASHBOARD_ID=");
        print(resolve("%DASHBOARD_ID%"));
        print("</content>");

        print("<content target=\"kpwindowc2\">");
        print(resolve("%DD_URL%"));
        print(
            "=DMODashboardBar&amp;MODE=RIGHT&amp;cmode=kpwindow_dialogborder_divframe_parent&amp;P_DASHBOARD_ID=");
        print(resolve("%DASHBOARD_ID%"));
        print("</content>");

        print("</attr>");
      }
    }

    // The loop is closed before the closing tags, which must follow every button.
    dashboardLoop.finish();
    print("</topmenuset>");
    print("</diag>");
  }

  /**
   * Handles no form input; it only repeats the role check and works out the language index.
   */
  protected void submitSection() {
    // Check required role (if applicable)
    iAuthRoles = getAnnotation("role");

    if (iAuthRoles != null) {
      String lRole = getRole();

      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);

      if ((lRole == null) || (lRole.equals(""))) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      } else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }

    iLanguageIdx = getLanguageIdx(cLanguages);
  }

  /**
   * Positions line up with the columns of cTranslations: entry 0 (null) pairs with the key-like
   * strings, 1 with Dutch and 2 with English text.
   */
  private static final String[] cLanguages = { null, "nl", "en" };

  /**
   * One row per button: 0 the dashboard buttons (top and each loop row), 1 overview, 2 settings, 3
   * questions and forms, 4 flows, 5 model management, 6 process management. A new language needs
   * one more entry in cLanguages and in every row.
   */
  private static final String[][] cTranslations = {
      { "DMODashboard.lbl", "DMODashboard.lbl", "DMODashboard.lbl" },
      { "DMOOverview.lbl", "DMOOverview.lbl", "DMOOverview.lbl" },
      { "XAMAdministration.sn", "Instellingen", "Administration" },
      { "XAMMenu.lbl", "Vragen en vragenlijsten", "Questions and forms" },
      { "XAMFlow.pl", "Flows", "Flows" },
      { "DMOModelManagement.lbl", "DMOModelManagement.lbl", "DMOModelManagement.lbl" },
      { "PRCProcessManagement.lbl", "PRCProcessManagement.lbl", "PRCProcessManagement.lbl" } };

}
