/*
 * Builds the top menu page as markup and handles a language switch requested through the LANG
 * parameter. Each section first checks the current role against the dialog's "role" annotation and
 * sets the column used to pick labels from cTranslations. loadSection declares three named queries
 * whose column names match the placeholders that dialogSection resolves. On a request carrying
 * LANG, it also stores the new language in the session, sets NO_RELOAD and calls a stored
 * procedure for the user. dialogSection then prints the page: header attributes, an optional
 * refresh flag, an optional dashboard forward, language and logout buttons, role-gated top
 * buttons, and for admins one button per row of the dashboards query.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * <p>Cheyenne Dialog Description:
 * <pre>
 * The top menu.
 * </pre>
 *
 */
public class DMOMenuTop extends Dialog
{
  /**
   * Column index into each cTranslations row for the current language, set by
   * getLanguageIdx(cLanguages) at the start of every section; position 0 of cLanguages is null and
   * position 0 of each row is the token key, so the Dutch and English labels sit at 1 and 2.
   */
  private int iLanguageIdx;
  /**
   * Comma-separated role list read from the "role" annotation; when it is null the section checks
   * apply no role restriction.
   */
  private String iAuthRoles;
  /**
   * Shared by all instances and used only to log the current and required roles during the
   * authorization check.
   */
  private static Logger                         log4j = Log4jUtil.createLogger();

  @Override
  protected void initialize()
  {
    setLegacyMode(false);
  }

  @Override
  protected void loadSection()
  {
    // Same authorization check as in dialogSection and submitSection, repeated so each section
    // refuses to run for a role outside the annotation's list.
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null)
    {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      // The role is rejected before the list test because string concatenation would turn a null
      // role into the text "null" and test that instead.
      if (lRole == null || lRole.equals(""))
      {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      }
      // Wrapping both sides in commas makes this a whole-token match: with roles "admin,modman",
      // role "modman" finds ",modman," and passes, while role "man" looks for ",man," and is
      // refused.
      if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
      {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }
// Set current language
    iLanguageIdx = getLanguageIdx(cLanguages);

    // Lists the CONTENT dashboard items; dialogSection loops over this result by its id
    // "dashboards" to add one admin button per row.
    Sql lSql1 = newSql();
    lSql1.setId("dashboards");
    lSql1.start();
    lSql1.append("SELECT i.dashboard_id, i.dashboarditem_id\n");
    lSql1.append("FROM dmo_dashboarditem i\n");
    lSql1.append("WHERE i.POSITION = 'CONTENT'\n");
    lSql1.append("order by position\n");
    lSql1.finish();

    // Picks the CONTENT item of the dashboard set as default for the group matching the current
    // user id, and rownum=1 keeps at most one row; its aliases carry the U_ prefix that the next
    // query and dialogSection resolve.
    Sql lSql2 = newSql();
    lSql2.setId("userdash");
    lSql2.start();
    lSql2.append("SELECT i.dashboard_id u_dashboard_id, i.dashboarditem_id u_dashboarditem_id\n");
    lSql2.append("FROM dmo_dashboarditem i, dmo_ug u\n");
    lSql2.append("WHERE i.POSITION = 'CONTENT'\n");
    lSql2.append("AND u.DEFAULT_DASHBOARD=i.DASHBOARD_ID\n");
    // Resolved with no escaping because the value is bound to the ? below as a parameter rather
    // than pasted into the SQL text.
    lSql2.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
    lSql2.append("AND u.UG_ID=?\n");
    lSql2.append("AND rownum=1\n");
    lSql2.finish();

    // Fetches the visibility flag and optional link of the user's default item; the (+) marks an
    // Oracle outer join, so an item with no link row still comes back, with a null LINK.
    Sql lSql3 = newSql();
    lSql3.setId("dashboard_item");
    lSql3.start();
    lSql3.append("SELECT\n");
    lSql3.append("i.DASHBOARDITEM_ID,\n");
    lSql3.append("l.LINK,\n");
    lSql3.append("i.VISIBLE\n");
    lSql3.append("FROM DMO_DASHBOARDITEM i,dmo_dashboard_link l\n");
    lSql3.append("WHERE l.link_id (+)= i.link_id\n");
    lSql3.addParameters(resolve("%U_DASHBOARDITEM_ID%", ESCAPING.NONE), Sql.InOutType.IN);
    lSql3.append("AND i.DASHBOARDITEM_ID = ?\n");
    lSql3.finish();

    // Runs the switch only when LANG is given and NO_RELOAD is empty. On a request with LANG=en,
    // NO_RELOAD becomes "true" and dialogSection emits the refresh flag. If the reload still
    // carries LANG, it lands in the else branch, which clears NO_RELOAD, so no second refresh flag
    // is printed and the loop stops.
    if (!resolve("%LANG%").equals("") && resolve("%NO_RELOAD%").equals(""))
      {

        Assign lAssign4 = newAssign();
        lAssign4.setScope("session");
        lAssign4.setDefault("" + resolve("%clanguage%", ESCAPING.NONE) + "");
        lAssign4.start();
        lAssign4.assign("clanguage", "" + resolve("%LANG%", ESCAPING.NONE) + "");
        lAssign4.finish();

        Assign lAssign5 = newAssign();
        lAssign5.setScope("session");
        lAssign5.start();
        // Marks the switch as done; dialogSection tests for exactly "true" to print the refresh
        // flag.
        lAssign5.assign("NO_RELOAD", "true");
        lAssign5.finish();

        // Records the new language for the user through a PL/SQL block. It comes after the Assign
        // steps so %clanguage% is resolved after being set from LANG. P_RESULT is registered as
        // the OUT parameter for the third ?.
        Sql lSql6 = newSql();
        lSql6.start();
        lSql6.append("BEGIN\n");
        lSql6.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
        lSql6.addParameters(resolve("%clanguage%", ESCAPING.NONE), Sql.InOutType.IN);
        lSql6.addParameters("P_RESULT", Sql.InOutType.OUT);
        lSql6.append("dmo_authorization.userchangelang(?, ?, ?);\n");
        lSql6.append("END;\n");
        lSql6.finish();
      } else {
        Assign lAssign7 = newAssign();
        lAssign7.setScope("session");
        lAssign7.start();
        // Clears NO_RELOAD with the value of %EMPTY%, so a later request with LANG can switch the
        // language again.
        lAssign7.assign("NO_RELOAD", "" + resolve("%EMPTY%", ESCAPING.NONE) + "");
        lAssign7.finish();

      }
  }

  @Override
  protected void dialogSection()
  {
    // Repeats the role check of loadSection before any markup is printed.
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null)
    {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if (lRole == null || lRole.equals(""))
      {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      }
      if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
      {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }
// Set current language
    iLanguageIdx = getLanguageIdx(cLanguages);
    // Attribute values are printed unescaped into this markup, and link separators are written as
    // &amp; for the same reason.
    print("<diag revision=\"$Revision: 1.19 $\" name=\"CUE\" klantlogo=\"");
    print(resolve("%COMM_LOGO%"));
    print("\" id=\"");
    print(resolve("%cddid%"));
    print("\" debug=\"");
    print(resolve("%DD_DIAG_DEBUG%"));
    print("\" css=\"");
    // The nested resolve picks a stylesheet per mode: with cmode "kpwindow" the outer lookup
    // becomes %kpwindow_CSS%.
    print(resolve("%" + resolve("%cmode%") + "_CSS%"));
    print("\" user=\"");
    print(resolve("%cusername%"));
    print("\" base=\"");
    print(resolve("%DD_PUB_BASE_URL%"));
    print("/\" sub_base=\"");
    print(resolve("%DD_SUB_NAME%"));
    print("\">");
    // True right after the language switch in loadSection set NO_RELOAD; it adds a hidden refresh
    // flag to the page, and the reload it causes clears NO_RELOAD.
    if (!resolve("%LANG%").equals("") && resolve("%NO_RELOAD%").equals("true"))
    {
      print("<attrset>");
      print("<attr fieldtype=\"hidden\" id=\"component_refresh\">");
      print("<content>");
      print("true");
      print("</content>");
      print("</attr>");
      print("</attrset>");
    }
    // When a dashboard id is present, tells the page to load panes a2, b2 and c2 with the LEFT,
    // CONTENT and RIGHT parts of that dashboard.
    if (!resolve("%L_DASHBOARD_ID%").equals(""))
    {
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
    print("<menuset>");
    // The two language buttons link back to this same dialog id and mode with LANG set, which
    // triggers the switch branch in loadSection on the next request.
    print("<attr fieldtype=\"hard_url_button\" id=\"CHANGE_LANG\" image=\"images/icons/icon_nl.png\" class=\"linkbutton\" button_label=\"uitloggen\" lspan=\"1\" fspan=\"1\">");
    print("<content>");
    print(resolve("%DD_URL%"));
    print("=");
    print(resolve("%cddid%"));
    print("&amp;cmode=");
    print(resolve("%cmode%"));
    print("&amp;LANG=nl");
    print("</content>");
    print("</attr>");
    print("<attr fieldtype=\"hard_url_button\" id=\"CHANGE_LANG\" image=\"images/icons/icon_en.png\" class=\"linkbutton\" button_label=\"uitloggen\" lspan=\"1\" fspan=\"1\">");
    print("<content>");
    print(resolve("%DD_URL%"));
    print("=");
    print(resolve("%cddid%"));
    print("&amp;cmode=");
    print(resolve("%cmode%"));
    print("&amp;LANG=en");
    print("</content>");
    print("</attr>");
    print("<attr fieldtype=\"hard_url_button\" id=\"XAM_LOGOUT\" class=\"linkbutton\" button_label=\"uitloggen\" lspan=\"1\" fspan=\"1\">");
    print("<content target=\"_self\">");
    print("jsp/logout.jsp");
    print("</content>");
    print("</attr>");
    print("</menuset>");
    // Each top button below is printed only for the roles in its literal list, using the same
    // comma-wrapped whole-token test as the annotation check; a null role becomes ",null," and
    // matches none of them.
    print("<topmenuset id=\"XAMMainMenu\">");
    if (",user,beheerder,".contains("," + getRole() + ","))
      {
        // The label comes from cTranslations row 0 in the current language column; the U_ values
        // used here match the columns of the userdash and dashboard_item queries.
        print("<attr fieldtype=\"hard_url_button\" button_label=\"" + cTranslations[0][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" role=\"user,beheerder\" mode=\"top\">");
        print("<content target=\"kpwindowa2\" onclick=\"KPWindowClearElement(&apos;kpwindowc2&apos;);\">");
        print(resolve("%DD_URL%"));
        print("=DMODashboardBar&amp;MODE=LEFT&amp;cmode=kpwindow_dialogborder_divframe_parent&amp;P_DASHBOARD_ID=");
        print(resolve("%U_DASHBOARD_ID%"));
        print("</content>");
        // The centre pane shows the item's own link only when VISIBLE is "2" and LINK is
        // non-empty; VISIBLE "2" with an empty LINK, or any other VISIBLE, falls back to
        // DMODashboardItem for the default item.
        if (resolve("%VISIBLE%").equals("2") && !resolve("%LINK%").equals(""))
        {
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
        print("=DMODashboardBar&amp;MODE=RIGHT&amp;cmode=kpwindow_dialogborder_divframe_parent&amp;P_DASHBOARD_ID=");
        print(resolve("%U_DASHBOARD_ID%"));
        print("</content>");
        print("</attr>");

      }
    if (",user,beheerder,".contains("," + getRole() + ","))
      {
        // This button loads only pane a2, so its onclick clears b2 and c2 to avoid leaving stale
        // content beside the new menu.
        print("<attr fieldtype=\"hard_url_button\" button_label=\"" + cTranslations[1][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" mode=\"top\" role=\"user,beheerder\" onclick=\"KPWindowClearElement(&apos;kpwindowb2&apos;);KPWindowClearElement(&apos;kpwindowc2&apos;);\">");
        print("<content target=\"kpwindowa2\">");
        print(resolve("%DD_URL%"));
        print("=DMOBeheerderMenu");
        print("</content>");
        print("</attr>");

      }
    // Settings is the only top button also shown to sysadm; the buttons that follow list only
    // admin and modman.
    if (",admin,sysadm,modman,".contains("," + getRole() + ","))
      {
        print("<attr fieldtype=\"hard_url_button\" id=\"XAMStart\" button_label=\"" + cTranslations[2][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" mode=\"top\" role=\"admin,sysadm,modman\">");
        print("<content target=\"kpwindowa2\" onclick=\"KPWindowClearElement(&apos;kpwindowa1&apos;);KPWindowClearElement(&apos;kpwindowc2&apos;);\">");
        print(resolve("%DD_URL%"));
        print("=DMOSettingsMenu");
        print("</content>");
        print("</attr>");

      }
    if (",admin,modman,".contains("," + getRole() + ","))
      {
        // Loads a menu into a2 and its overview into b2 together; the onclick clears a1 and c2,
        // the panes this button does not fill.
        print("<attr fieldtype=\"hard_url_button\" id=\"XAMMenu\" button_label=\"" + cTranslations[3][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" mode=\"top\" role=\"admin,modman\" onclick=\"KPWindowClearElement(&apos;kpwindowa1&apos;);KPWindowClearElement(&apos;kpwindowc2&apos;);\">");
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
    if (",admin,modman,".contains("," + getRole() + ","))
      {
        print("<attr fieldtype=\"hard_url_button\" id=\"FlowMenu\" button_label=\"" + cTranslations[4][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" mode=\"top\" role=\"admin,modman\" onclick=\"KPWindowClearElement(&apos;kpwindowa1&apos;);KPWindowClearElement(&apos;kpwindowc2&apos;);\">");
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
    if (",admin,modman,".contains("," + getRole() + ","))
      {
        print("<attr fieldtype=\"hard_url_button\" button_label=\"" + cTranslations[5][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" role=\"admin,modman\" mode=\"top\" onclick=\"KPWindowClearElement(&apos;kpwindowa1&apos;);KPWindowClearElement(&apos;kpwindowc2&apos;);\">");
        print("<content target=\"kpwindowa2\">");
        print(resolve("%DD_URL%"));
        print("=DMOModelMenu&amp;P_MOD_ID=0");
        print("</content>");
        print("<content target=\"kpwindowb2\">");
        print(resolve("%DD_URL%"));
        print("=DMOModelManagement&amp;P_MOD_ID=0");
        print("</content>");
        print("</attr>");

      }
    if (",admin,modman,".contains("," + getRole() + ","))
      {
        print("<attr fieldtype=\"hard_url_button\" button_label=\"" + cTranslations[6][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" role=\"admin,modman\" mode=\"top\" onclick=\"KPWindowClearElement(&apos;kpwindowa1&apos;);KPWindowClearElement(&apos;kpwindowc2&apos;);\">");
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


    // Walks the rows of the dashboards query declared in loadSection; the role test sits inside
    // the loop, so for other roles it steps through every row and prints nothing.
    Loop lLoop74 = newLoop();
    lLoop74.setOver("dashboards");
    lLoop74.start();
    while (lLoop74.isTrue())
{
      if (",admin,".contains("," + getRole() + ","))
        {
          // The label joins the row 0 translation and the row's DASHBOARD_ID, so dashboard 3 in
          // English reads "Change dashboard 3".
          print("<attr fieldtype=\"hard_url_button\" button_label=\"" + cTranslations[0][iLanguageIdx] + " ");
          print(resolve("%DASHBOARD_ID%"));
          print("\" lspan=\"1\" fspan=\"1\" role=\"admin\" mode=\"top\" onclick=\"KPWindowClearElement(&apos;kpwindowc2&apos;);\">");
          print("<content target=\"kpwindowa2\">");
          print(resolve("%DD_URL%"));
          print("=DMODashboardBar&amp;MODE=LEFT&amp;cmode=kpwindow_dialogborder_divframe_parent&amp;P_DASHBOARD_ID=");
          print(resolve("%DASHBOARD_ID%"));
          print("</content>");
          // Unlike the default dashboard button, this centre pane always opens DMODashboardItem,
          // also passes P_DASHBOARD_ID, and never uses a LINK.
          print("<content target=\"kpwindowb2\">");
          print(resolve("%DD_URL%"));
          print("=DMODashboardItem&amp;P_DASHBOARDITEM_ID=");
          print(resolve("%DASHBOARDITEM_ID%"));
          print("&amp;P_DASHBOARD_ID=");
          print(resolve("%DASHBOARD_ID%"));
          print("</content>");
          print("<content target=\"kpwindowc2\">");
          print(resolve("%DD_URL%"));
          print("=DMODashboardBar&amp;MODE=RIGHT&amp;cmode=kpwindow_dialogborder_divframe_parent&amp;P_DASHBOARD_ID=");
          print(resolve("%DASHBOARD_ID%"));
          print("</content>");
          print("</attr>");

        }
    }
    // The loop is finished before the closing tags are printed, so the last dashboard button stays
    // inside topmenuset.
    lLoop74.finish();
    print("</topmenuset>");
    print("</diag>");
  }

  @Override
  protected void submitSection()
  {
    // Submissions only repeat the authorization check and set the language index; nothing is
    // printed, queried or stored here.
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null)
    {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if (lRole == null || lRole.equals(""))
      {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      }
      if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
      {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }
// Set current language
    iLanguageIdx = getLanguageIdx(cLanguages);
  }

  /**
   * Languages to be supported by this dialog.
   */
  private static final String[]   cLanguages    =
  { null, "nl", "en"
  };
  /**
   * Token translations for all supported languages.
   */
  private static final String[][] cTranslations =
  {
    { "DMODashboard.lbl",             "Andere dashboard",     "Change dashboard" },
    { "DMOOverview.lbl",              "Overzicht",            "Overview" },
    { "XAMAdministration.sn",         "Instellingen",         "Administration" },
    { "XAMMenu.lbl",                  "Vragen en vragenlijsten", "Questions and forms" },
    { "XAMFlow.pl",                   "Flows",                "Flows" },
    { "DMOModelManagement.lbl",       "Modelbeheer",          "Model management" },
    { "PRCProcessManagement.lbl",     "Proces management",    "Process management" },

  };
}
