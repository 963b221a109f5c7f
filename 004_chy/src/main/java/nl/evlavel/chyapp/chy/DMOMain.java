/*
 * Start page that builds a window layout chosen by the user's role. loadSection defines two
 * statements: stmt_1 computes DIAG_TITLE, which becomes the dialog name, and userdash finds the
 * first CONTENT item of the user's default dashboard. dialogSection prints one kpwindows attr
 * whose contents load other dialogs into named panes; the user-type roles get a dashboard layout
 * built from U_DASHBOARD_ID and U_DASHBOARDITEM_ID from userdash. submitSection only repeats the
 * role check and language lookup and sends nothing back.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Startpagina voor gebruikers
 *
 * @chy.version $Revision: 1.9 $
 *
 */
@SuppressWarnings("serial")
public class DMOMain
   extends Dialog
{
   private static Logger log4j = Log4jUtil.createLogger();
   private int iLanguageIdx;
   /**
    * Comma-separated roles from the "role" annotation; when it is null the role check is skipped.
    */
   private String iAuthRoles;

   @Override
   protected void initialize () {
      // Legacy mode off
      setLegacyMode(false);
   }

   @Override
   protected void loadSection () {
      // Retrieve role annotation
      iAuthRoles = getAnnotation("role");
      if (iAuthRoles != null) {
         String lRole = getRole();
         log4j.info("Current role: "+ getRole());
         log4j.info("Required roles: "+ iAuthRoles);
         if (lRole == null || lRole.equals("")) {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
         }
         else if (! ("," + iAuthRoles + ",").contains
                              ("," + lRole + ",")) {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
         }
      }
      // compute language index
      iLanguageIdx = this.getLanguageIdx(cLanguages);
      {
         Sql titleSql = newSql();
         titleSql.setId("stmt_1");
         titleSql.start();
         titleSql.append("SELECT\n");
         titleSql.append("CASE\n");
         // The three parameters are added in the order of the three "?" in the WHEN line that
         // follows, and the fourth belongs to ELSE.
         titleSql.addParameters(this.resolve("%DD_DIAG_DEBUG%", ESCAPING.NONE), Sql.InOutType.IN);
         titleSql.addParameters(this.resolve("%cusername%", ESCAPING.NONE), Sql.InOutType.IN);
         titleSql.addParameters(this.resolve("%DD_APPLNAME%", ESCAPING.NONE), Sql.InOutType.IN);
         // In debug mode the title is user, space, application name: with DD_DIAG_DEBUG "true",
         // user "u1" and application "App" DIAG_TITLE is "u1 App"; any other debug value gives
         // just "App".
         titleSql.append("WHEN ? = 'true' THEN ? || ' ' || ?\n");
         titleSql.addParameters(this.resolve("%DD_APPLNAME%", ESCAPING.NONE), Sql.InOutType.IN);
         titleSql.append("ELSE ?\n");
         titleSql.append("END DIAG_TITLE\n");
         titleSql.append("FROM DUAL\n");
         titleSql.finish();
      }
      {
         Sql dashboardSql = newSql();
         dashboardSql.setId("userdash");
         dashboardSql.start();
         // Joins the group row of THIS_USER_ID with the items of its DEFAULT_DASHBOARD, keeping
         // only CONTENT items.
         dashboardSql.append("SELECT i.dashboard_id u_dashboard_id, i.dashboarditem_id u_dashboarditem_id\n");
         dashboardSql.append("FROM dmo_dashboarditem i, dmo_ug u\n");
         dashboardSql.append("WHERE i.POSITION = 'CONTENT'\n");
         dashboardSql.append("AND u.DEFAULT_DASHBOARD=i.DASHBOARD_ID\n");
         dashboardSql.addParameters(this.resolve("%THIS_USER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
         dashboardSql.append("AND u.UG_ID=?\n");
         // rownum=1 keeps a single row, so with several CONTENT items only one of them, in no set
         // order, supplies U_DASHBOARDITEM_ID.
         dashboardSql.append("AND rownum=1\n");
         dashboardSql.finish();
      }

   }

   @Override
   protected void dialogSection () {
      // Retrieve role annotation
      iAuthRoles = getAnnotation("role");
      if (iAuthRoles != null) {
         String lRole = getRole();
         log4j.info("Current role: "+ getRole());
         log4j.info("Required roles: "+ iAuthRoles);
         if (lRole == null || lRole.equals("")) {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
         }
         else if (! ("," + iAuthRoles + ",").contains
                              ("," + lRole + ",")) {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
         }
      }
      // compute language index
      iLanguageIdx = this.getLanguageIdx(cLanguages);
      // open dialog
      print("<diag revision=\"");print("$Revision: 1.9 $");print("\"");
      // The name comes from DIAG_TITLE selected by stmt_1, not from cTranslations, which is empty
      // here.
      print(" name=\"");print(this.resolve("%DIAG_TITLE%")); print("\""); // stmt_1.DIAG_TITLE
      print(" id=\""); print(this.resolve("%cddid%"));
         print("\""); // co_id
      print(" debug=\""); print(this.resolve("%DD_DIAG_DEBUG%"));
         print("\""); // DD_DIAG_DEBUG
      // The inner resolve supplies cmode, which forms the outer name, so cmode "kpwindow" reads
      // %kpwindow_CSS%.
      print(" css=\""); print(this.resolve("%" + this.resolve("%cmode%") + "_CSS%"));
         print("\""); // cmode_CSS
      print(" user=\""); print(this.resolve("%cusername%"));
         print("\""); // cusername
      print(" base=\""); print(this.resolve("%DD_PUB_BASE_URL%") + "/");
         print("\""); // base
      print(" sub_base=\""); print(this.resolve("%DD_SUB_NAME%"));
         print("\""); // sub_base
      print(">");
      {
          // Detail form for stmt_1
          print("<attrset>");
          // The two role lists share no entry, so at most one kpwindows attr is printed; for any
          // other role the attrset stays empty.
          if(",sysadm,admin,modman,".contains("," + getRole() + ",")){
            {
               // Component forward
               print("<attr"); // id
                  print(" id=\"component_forward\"");
                  print(" fieldtype=\"kpwindows\"");
                  print(" role=\"sysadm,admin,modman\"");
               print(">");
                  {
                     // MainPage component content for page component_forward
                     
                     print("<content");
                        print(" target=\"kpwindowbordertop\"");
                     print(">");
                       // &amp; is used because the URL sits in XML output.
                       print(this.resolve("%DD_URL%") + "=DMOMenuTop&amp;cmode=kpwindow_topbar");
                     print("</content>");
                  }
                    {
                     // MainPage component content for page component_forward
                     
                     print("<content");
                        print(" target=\"kpwindowa2\"");
                     print(">");
                       print(this.resolve("%DD_URL%") + "=DMOSettingsMenu");
                     print("</content>");
                  }
               print("</attr>");
             }
          }
          if(",user,prcuser,beheerder,".contains("," + getRole() + ",")){{
                // Component forward
                print("<attr"); // id
                   print(" id=\"component_forward\"");
                   print(" fieldtype=\"kpwindows\"");
                   print(" role=\"user,prcuser,beheerder\"");
                print(">");
                   {
                      // MainPage component content for page component_forward
                      
                      print("<content");
                         print(" target=\"kpwindowbordertop\"");
                      print(">");
                        print(this.resolve("%DD_URL%") + "=DMOMenuTop&amp;cmode=kpwindow_topbar");
                      print("</content>");
                   }
                     {
                      // MainPage component content for page component_forward
                      
                      print("<content");
                         print(" target=\"kpwindowa2\"");
                      print(">");
                        // Left dashboard bar for the dashboard found by userdash; the right bar
                        // below uses the same id with MODE=RIGHT.
                        print(this.resolve("%DD_URL%") + "=DMODashboardBar&amp;MODE=LEFT&amp;cmode=kpwindow_dialogborder_divframe_parent&amp;P_DASHBOARD_ID="+this.resolve("%U_DASHBOARD_ID%"));
                      print("</content>");
                   }
                     {
                      // MainPage component content for page component_forward
                      if (this.resolve("%VISIBLE%").equals("2") && !this.resolve("%LINK%").equals("")){
                         print("<content");
                            print(" target=\"kpwindowb2\"");
                         print(">");
                           print(this.resolve("%LINK%"));
                         print("</content>");
                      }
                      else{
                         print("<content");
                            print(" target=\"kpwindowb2\"");
                         print(">");
                           print(this.resolve("%DD_URL%") + "=DMODashboardItem&amp;P_DASHBOARDITEM_ID="+this.resolve("%U_DASHBOARDITEM_ID%"));
                         print("</content>");
                      }
                  }
                     {
                        // MainPage component content for page component_forward
                        
                        print("<content");
                           print(" target=\"kpwindowc2\"");
                        print(">");
                          print(this.resolve("%DD_URL%") + "=DMODashboardBar&amp;MODE=RIGHT&amp;cmode=kpwindow_dialogborder_divframe_parent&amp;P_DASHBOARD_ID="+this.resolve("%U_DASHBOARD_ID%"));
                        print("</content>");
                     }
                   print("</attr>");

            }
          }   
          print("</attrset>");
      }
      print("</diag>");
   }

   /**
    * Only checks the role and sets the language index; there is no target handling or redirect.
    */
   @Override
   protected void submitSection () {
      // Retrieve role annotation
      iAuthRoles = getAnnotation("role");
      if (iAuthRoles != null) {
         String lRole = getRole();
         log4j.info("Current role: "+ getRole());
         log4j.info("Required roles: "+ iAuthRoles);
         if (lRole == null || lRole.equals("")) {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
         }
         else if (! ("," + iAuthRoles + ",").contains
                              ("," + lRole + ",")) {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
         }
      }
      // compute language index
      iLanguageIdx = this.getLanguageIdx(cLanguages);

   }

   // define language constants

   private static final String[] cLanguages = new String[] {
      null, "nl", "en"
   };

   // define translation

   private static final String[][] cTranslations = new String[][] {
   };

}
