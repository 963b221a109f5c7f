/*
 * Lets a user pick a user or group to become owner of the entity identified by P_PRC_ID. A search
 * submit (CMD_SEARCH) redirects back to this same dialogue with the search fields and
 * target=SEARCH in the URL. On that request, loadSection runs the ug_list query and dialogSection
 * shows the results as a selection table. A change submit (CMD_CHANGE) selects the entity row,
 * saves the chosen D_USER_ID through dmo_entities.entityaddedit and redirects to
 * PRCProcessAuthorization for the same P_PRC_ID. Each section method first repeats the role check
 * and the language lookup.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class PRCProcessSelectOwner extends Dialog {
    // Transient variables
    private int iLanguageIdx; 
    /**
     * Role list read from the annotation on every section call; a null value lets every caller
     * through.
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
          if (lRole==null || lRole.equals("")) {
              throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
          }
          // Only whole names match: a current role "user" against required "superuser,admin"
          // fails, because ",superuser,admin," lacks ",user,".
          if (!(","+iAuthRoles+",").contains(","+lRole+",")) { 
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
          }
      }
      iLanguageIdx =  getLanguageIdx(cLanguages);
    // Initialize variables
      Assign lAssign1 = newAssign();
      lAssign1.setDefault("true");
      lAssign1.start();
        // LOCK_LIB and LOCK_USERMANAGEMENT are taken from the LOCK_LIB and EXTERNAL_USERMANAGEMENT
        // variables, with "true" set as this Assign's default.
        lAssign1.assign("LOCK_LIB", "" + resolve ("%LOCK_LIB%",ESCAPING.NONE) + "");
        lAssign1.assign("LOCK_USERMANAGEMENT", "" + resolve ("%EXTERNAL_USERMANAGEMENT%",ESCAPING.NONE) + "");
      lAssign1.finish();
      Assign lAssign2 = newAssign();
      // The default 0!UG_NAME is the value of the first SEARCHMODE popup item.
      lAssign2.setDefault("0!UG_NAME");
      lAssign2.start();
        lAssign2.assign("SEARCHMODE", "" + resolve ("%SEARCHMODE%",ESCAPING.NONE) + "");
      lAssign2.finish();
      // The search runs only when the target is SEARCH, which the CMD_SEARCH redirect sets; on
      // other requests ug_list is not built, and dialogSection also skips the result table.
      if (",SEARCH,".contains(","+getTarget()+",")) {
        Sql lSql3 = newSql();
        lSql3.setId("ug_list");
        lSql3.start();
          lSql3.append("select *\n");
          // Four parameters fill the four ? in order: the current user id, SEARCHMODE twice, then
          // SEARCHTERM.
          lSql3.addParameters ( resolve("%THIS_USER_ID%",ESCAPING.NONE), Sql.InOutType.IN );
          lSql3.append("from table(dmo_authorization.search(CAST(? AS NUMBER),\n");
          lSql3.addParameters ( resolve("%SEARCHMODE%",ESCAPING.NONE), Sql.InOutType.IN );
          // SEARCHMODE is split on '!' by LIST_ELEMENT: element 1 is converted to a number and
          // element 2 passed as text, so the popup value 0!DISPLAYNAME gives 0 and DISPLAYNAME.
          lSql3.append("TO_NUMBER(LIST_ELEMENT(CAST(? AS VARCHAR2(30)),1,'!')),\n");
          lSql3.addParameters ( resolve("%SEARCHMODE%",ESCAPING.NONE), Sql.InOutType.IN );
          lSql3.append("LIST_ELEMENT(CAST(? AS VARCHAR2(30)),2,'!'),\n");
          lSql3.addParameters ( resolve("%SEARCHTERM%",ESCAPING.NONE), Sql.InOutType.IN );
          lSql3.append("CAST(? AS VARCHAR2(256))\n");
          lSql3.append(")) u\n");
          // Leaves out every candidate whose ug_id is already the owner of the dmo_entity row with
          // entity_id P_PRC_ID, so the current owner is not offered.
          lSql3.append("WHERE ( NOT EXISTS (SELECT 1\n");
          lSql3.append("FROM dmo_entity e\n");
          lSql3.addParameters ( resolve("%P_PRC_ID%",ESCAPING.NONE), Sql.InOutType.IN );
          lSql3.append("WHERE e.owner = u.ug_id AND e.entity_id = ?)\n");
          lSql3.append(")\n");
          lSql3.append("order by ug_name\n");
        lSql3.finish();
      }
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
      print("<diag revision=\"$Revision: 1.1 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" klantlogo=\"");
      print (resolve("%COMM_LOGO%"));
      print("\" id=\"");
      print (resolve("%cddid%"));
      print("\" debug=\"");
      print (resolve("%DD_DIAG_DEBUG%"));
      print("\" css=\"");
      print (resolve("%"+resolve("%cmode%")+"_CSS%"));
      print("\" user=\"");
      print (resolve("%cusername%"));
      print("\" base=\"");
      print (resolve("%DD_PUB_BASE_URL%"));
      print("/\" sub_base=\"");
      print (resolve("%DD_SUB_NAME%"));
      print("\">");
        print("<attrset>");
          print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" + cTranslations[1][iLanguageIdx] + "\" fspan=\"1\">");
            print("<content>");
              print (resolve("%DD_URL%"));
              // "&amp;" is used because this link sits inside XML content; it leads back to
              // PRCProcessAuthorization for the same process.
              print("=PRCProcessAuthorization&amp;P_PRC_ID=");
              print (resolve("%P_PRC_ID%"));
            print("</content>");
          print("</attr>");
        print("</attrset>");
        print("<attrset>");
          // The hidden field sends P_PRC_ID back with the form, where submitSection and both
          // redirects resolve it.
          print("<attr fieldtype=\"hidden\" id=\"P_PRC_ID\">");
            print("<content>");
              print (resolve("%P_PRC_ID%"));
            print("</content>");
          print("</attr>");
        print("</attrset>");
        print("<attrset>");
          print("<attr fieldtype=\"popup\" id=\"SEARCHMODE\">");
            // Item values use the number!name form that the search query splits; the labels come
            // from translation rows 2 and 3.
            print("<item value=\"0!UG_NAME\" label=\"" + cTranslations[2][iLanguageIdx] + "\">");
            print("</item>");
            print("<item value=\"0!DISPLAYNAME\" label=\"" + cTranslations[3][iLanguageIdx] + "\">");
            print("</item>");
            print("<content>");
              print (resolve("%SEARCHMODE%"));
            print("</content>");
          print("</attr>");
          print("<attr fieldtype=\"text\" id=\"SEARCHTERM\" label=\"" + cTranslations[4][iLanguageIdx] + "\">");
            print("<content>");
              print (resolve("%SEARCHTERM%"));
            print("</content>");
          print("</attr>");
          print("<attr fieldtype=\"submit_button\" id=\"CMD_SEARCH\" button_label=\"" + cTranslations[5][iLanguageIdx] + "\" fspan=\"1\">");
          print("</attr>");
        print("</attrset>");
        // This uses the same SEARCH target that loadSection checks, so the table is printed only
        // on the request for which ug_list was queried.
        if (getTarget().equals("SEARCH")) {
            print("<attrset>");
              print("<attr fieldtype=\"whitespace\" lspan=\"4\">");
              print("</attr>");
            print("</attrset>");
            print("<attrset>");
              print("<attr fieldtype=\"thinstripe\" lspan=\"4\">");
              print("</attr>");
            print("</attrset>");
            print("<attrset>");
              // Each item's value is UG_ID, so the chosen row is submitted as D_USER_ID and passed
              // as the fourth argument of entityaddedit.
              print("<attr fieldtype=\"table_sel\" id=\"D_USER_ID\" fspan=\"4\">");
                print("<header>");
                  print("" + cTranslations[6][iLanguageIdx] + "");
                print("</header>");
                print("<header>");
                  print("" + cTranslations[7][iLanguageIdx] + "");
                print("</header>");
                Loop lLoop38 = newLoop();
                lLoop38.setOver("ug_list");
                lLoop38.start();
                  while (lLoop38.isTrue()) {
                    print("<item value=\"");
                      print (resolve("%UG_ID%"));
                      print("\">");
                      // UG_ICON is a file name under images/icons/, shown with DISPLAYNAME in the
                      // first column; UG_NAME fills the second column.
                      print("<label image=\"images/icons/");
                        print (resolve("%UG_ICON%"));
                        print("\">");
                        print (resolve("%DISPLAYNAME%"));
                      print("</label>");
                      print("<label>");
                        print (resolve("%UG_NAME%"));
                      print("</label>");
                    print("</item>");
                  }
                lLoop38.finish();
              print("</attr>");
            print("</attrset>");
            print("<attrset>");
              print("<attr fieldtype=\"submit_button\" id=\"CMD_CHANGE\" button_label=\"" + cTranslations[8][iLanguageIdx] + "\" fspan=\"1\">");
              print("</attr>");
            print("</attrset>");
        }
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
      // CMD_CHANGE runs three steps in order, each behind the same target test: select the entity
      // row, call entityaddedit, then redirect.
      if (",CMD_CHANGE,".contains(","+getTarget()+",")) {
        Sql lSql41 = newSql();
        lSql41.start();
          lSql41.addParameters( resolve("%P_PRC_ID%",ESCAPING.NONE), Sql.InOutType.IN );
          // Runs before the call below, which resolves ENTITYTYPE_ID, ENTITY_NAME and CREATED_BY;
          // none of these come from this dialogue's own fields.
          lSql41.append("SELECT * FROM DMO_ENTITY WHERE entity_id=?\n");
        lSql41.finish();
      }
      if (",CMD_CHANGE,".contains(","+getTarget()+",")) {
        Sql lSql42 = newSql();
        lSql42.start();
          lSql42.append("BEGIN\n");
          lSql42.addParameters( resolve("%P_PRC_ID%",ESCAPING.NONE), Sql.InOutType.IN );
          lSql42.addParameters( resolve("%ENTITYTYPE_ID%",ESCAPING.NONE), Sql.InOutType.IN );
          lSql42.addParameters( resolve("%ENTITY_NAME%",ESCAPING.NONE), Sql.InOutType.IN );
          lSql42.addParameters( resolve("%D_USER_ID%",ESCAPING.NONE), Sql.InOutType.IN );
          lSql42.addParameters( resolve("%CREATED_BY%",ESCAPING.NONE), Sql.InOutType.IN );
          // The six ? map in order to P_PRC_ID, ENTITYTYPE_ID, ENTITY_NAME, D_USER_ID, CREATED_BY
          // and the OUT parameter P_RESULT.
          lSql42.addParameters( "P_RESULT", Sql.InOutType.OUT );
          lSql42.append("dmo_entities.entityaddedit(?,?,?,?,?,?);\n");
          lSql42.append("END;\n");
        lSql42.finish();
      }
      if (",CMD_CHANGE,".contains(","+getTarget()+",")) {
        Redirect lRedirect43 = newRedirect();
        lRedirect43.start();
          // A raw '&' is used here because this is a URL, not XML, and P_PRC_ID is URL-escaped;
          // the return ends the submit, so the CMD_SEARCH branch is skipped.
          lRedirect43.append("cddid=PRCProcessAuthorization&P_PRC_ID=" + resolve("%P_PRC_ID%",ESCAPING.URL) + "");
        lRedirect43.finish();
        return;
      }
      if (",CMD_SEARCH,".contains(","+getTarget()+",")) {
        Redirect lRedirect44 = newRedirect();
        lRedirect44.start();
          // Redirects to the current dialogue (cddid) with the search state in the query string;
          // target=SEARCH makes the next load run ug_list and the dialogue print the results.
          lRedirect44.append("cddid=" + resolve("%cddid%",ESCAPING.URL) + "&P_PRC_ID=" + resolve("%P_PRC_ID%",ESCAPING.URL) + "&SEARCHMODE=" + resolve("%SEARCHMODE%",ESCAPING.URL) + "&SEARCHTERM=" + resolve("%SEARCHTERM%",ESCAPING.URL) + "&target=SEARCH");
        lRedirect44.finish();
        return;
      }
    }

  // Predefined language constants and string constants
    private final static String[] cLanguages = { null, "nl", "en" };
    /**
     * Rows are addressed by index in dialogSection: 0 title, 1 back, 2 and 3 search-mode labels, 4
     * term label, 5 search button, 6 and 7 table headers, 8 change button.
     */
    private final static String[][] cTranslations = {
      { "DMOModelSelectOwner.cap", "DMOModelSelectOwner.cap", "DMOModelSelectOwner.cap" },
      { "DMOBack.btn", "Terug", "Back" },
      { "DMOName.lbl", "Naam", "Name" },
      { "DMONickname.lbl", "Verkorte naam", "Nickname" },
      { "DMOStartsWith.lbl", "begint met", "starts with" },
      { "DMOSearch.btn", "Zoeken", "Search" },
      { "DMODisplayName.lbl", "DMODisplayName.lbl", "DMODisplayName.lbl" },
      { "DMOLogin.lbl", "DMOLogin.lbl", "DMOLogin.lbl" },
      { "DMOChange.btn", "Wijzigen", "Change" }
    };

}
