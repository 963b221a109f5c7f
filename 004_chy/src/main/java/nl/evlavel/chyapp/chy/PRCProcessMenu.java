/*
 * Builds a process-management menu page: a role gate, then a query for the current user's process
 * list, then XML markup with two fixed link buttons and one link button per listed process. Each
 * of the three section methods repeats the same role check and language lookup before doing its
 * own work. The rows reach the markup by id: the Sql named processlist in loadSection is the one
 * the Loop in dialogSection is set over, so renaming one without the other empties the list.
 * submitSection does nothing beyond the check and the lookup.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class PRCProcessMenu extends Dialog {
    // Transient variables
    private int iLanguageIdx; 
    /**
     * Comma-separated role names from the role annotation; when it is null, no role check is made.
     */
    private String iAuthRoles;
  // Implicit loggers

    private static Logger log4j=Log4jUtil.createLogger();

  // Overridable protected methods  
    protected void initialize () {
      // Here you can initialize state variables used later on
      setLegacyMode (false);
    }
    protected void loadSection () {
      iAuthRoles = getAnnotation("role");
      if (iAuthRoles!=null) {
          String lRole = getRole();
          log4j.info("Current role: " + getRole());
          log4j.info("Required roles: " + iAuthRoles);
          // When roles are required, a missing or empty current role is refused before the list is
          // searched.
          if (lRole==null || lRole.equals("")) {
              throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
          }
          // Wrapping both sides in commas makes the match whole-name only: with roles
          // "admin,editor" and role "edit", ",admin,editor," does not contain ",edit,", while a
          // plain contains would match. A space after a comma in the annotation stops the next
          // name from matching.
          if (!(","+iAuthRoles+",").contains(","+lRole+",")) { 
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
          }
      }
      // The index selects a column of cTranslations, where column 0 holds a key and columns 1 and
      // 2 hold the texts for nl and en, in line with cLanguages.
      iLanguageIdx =  getLanguageIdx(cLanguages);
    // Load database content
      Sql lSql1 = newSql();
      lSql1.setId("processlist");
      lSql1.start();
        lSql1.append("SELECT\n");
                  lSql1.append("PROCESS_ID,\n");
                  lSql1.append("PROCESS_NAME,\n");
                  lSql1.append("PROCESS_DESCRIPTION,\n");
                  lSql1.append("OWNER,\n");
                  lSql1.append("CREATE_DATE,\n");
                  lSql1.append("MODIFY_DATE\n");
        // This value fills the only ? in the FROM line appended next; it is resolved without
        // escaping because it is bound as a parameter, not pasted into the SQL text.
        lSql1.addParameters ( resolve("%THIS_USER_ID%",ESCAPING.NONE), Sql.InOutType.IN );
        lSql1.append("FROM TABLE(PRC_PROCESSES.processlist(CAST(? AS NUMBER)))\n");
      lSql1.finish();
    }
    protected void dialogSection () {
      iAuthRoles = getAnnotation("role");
      if (iAuthRoles!=null) {
          String lRole = getRole();
          log4j.info("Current role: " + getRole());
          log4j.info("Required roles: " + iAuthRoles);
          if (lRole==null || lRole.equals("")) {
              throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
          }
          if (!(","+iAuthRoles+",").contains(","+lRole+",")) { 
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
          }
      }
      iLanguageIdx =  getLanguageIdx(cLanguages);
    // ------ BEGIN Process contents ------
      print("<diag revision=\"$Revision: 1.7 $\" name=\"" + cTranslations[0][iLanguageIdx] + " ");
      print (resolve("%ROOT_MOD_NAME%"));
      print("\" klantlogo=\"");
      print (resolve("%COMM_LOGO%"));
      print("\" id=\"");
      print (resolve("%cddid%"));
      print("\" debug=\"");
      print (resolve("%DD_DIAG_DEBUG%"));
      print("\" css=\"");
      // The CSS variable name is built from cmode: if cmode resolves to X, the stylesheet comes
      // from %X_CSS%.
      print (resolve("%"+resolve("%cmode%")+"_CSS%"));
      print("\" user=\"");
      print (resolve("%cusername%"));
      print("\" base=\"");
      print (resolve("%DD_PUB_BASE_URL%"));
      print("/\" sub_base=\"");
      print (resolve("%DD_SUB_NAME%"));
      print("\">");
        print("<attrset>");
          print("<attr fieldtype=\"hard_url_button\" class=\"linkbutton\" button_label=\"" + cTranslations[1][iLanguageIdx] + "\" id=\"process_0\">");
            print("<content target=\"kpwindowoverlay\">");
              print (resolve("%DD_URL%"));
              print("=PRCProcessAddEdit");
            print("</content>");
          print("</attr>");
        print("</attrset>");
        print("<attrset>");
          print("<attr fieldtype=\"hard_url_button\" class=\"linkbutton\" button_label=\"" + cTranslations[2][iLanguageIdx] + "\" id=\"process_steps\">");
            print("<content target=\"kpwindowb2\">");
              print (resolve("%DD_URL%"));
              print("=PRCStepInfo");
            print("</content>");
          print("</attr>");
        print("</attrset>");
        Loop lLoop15 = newLoop();
        lLoop15.setOver("processlist");
        lLoop15.start();
          // One button per processlist row, with id process_ plus PROCESS_ID (for example
          // process_42 for id 42), each opening PRCProcessInfo for that id.
          while (lLoop15.isTrue()) {
            print("<attrset>");
              print("<attr fieldtype=\"hard_url_button\" class=\"linkbutton\" button_label=\"");
                print (resolve("%PROCESS_NAME%"));
                print("\" id=\"process_");
                print (resolve("%PROCESS_ID%"));
                print("\">");
                print("<content target=\"kpwindowb2\">");
                  print (resolve("%DD_URL%"));
                  // The '&' is written as "&amp;" because it sits inside XML content.
                  print("=PRCProcessInfo&amp;P_PRC_ID=");
                  print (resolve("%PROCESS_ID%"));
                print("</content>");
              print("</attr>");
            print("</attrset>");
          }
        lLoop15.finish();
      print("</diag>");
    // ------ END Process contents ------
    }
    protected void submitSection () {
      iAuthRoles = getAnnotation("role");
      if (iAuthRoles!=null) {
          String lRole = getRole();
          log4j.info("Current role: " + getRole());
          log4j.info("Required roles: " + iAuthRoles);
          if (lRole==null || lRole.equals("")) {
              throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
          }
          if (!(","+iAuthRoles+",").contains(","+lRole+",")) { 
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
          }
      }
      iLanguageIdx =  getLanguageIdx(cLanguages);
    }

  // Predefined language constants and string constants
    private final static String[] cLanguages = { null, "nl", "en" };
    /**
     * Row order is tied to the indexes used in dialogSection: row 0 the page title, row 1 the
     * new-process button, row 2 the steps button.
     */
    private final static String[][] cTranslations = {
      { "PrcProcessList.lbl", "Procesbeheer", "Processmanagement" },
      { "PRCProcessNew.btn", "Nieuwe proces", "New process" },
      { "PRCProcessSteps.btn", "PRCProcessSteps.btn", "PRCProcessSteps.btn" }
    };

}
