/*
 * Lays out four equal-width divframe fields, each on its own attrset row, and on submit redirects
 * to the top dialog with the current mode. Each section begins with the same role check, which
 * compares the active role against the comma-separated role annotation and throws
 * CheyenneAuthorizationException when the role is absent or not listed. The XML is printed
 * fragment by fragment, with resolve filling in the logo, stylesheet, user, base URL and each
 * frame's content address. The language index is recomputed from cLanguages in every section.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
* Dialog handling.<br>
*/

public class frames_bar extends Dialog {
  
/**
 * Reassigned from cLanguages in each section.
 */
private int iLanguageIdx;
/**
 * Role list from the role annotation. When it is null, no role is required.
 */
private String iAuthRoles;

  private static Logger log4j = Log4jUtil.createLogger();

  /**
  * Initializes the dialog.
  */
  @Override
  protected void initialize() {
    setLegacyMode(false);
  }
  
  /**
  * loadSection method<br>
  * This method authorizes the dialog and determines the language index.
  */
  @Override
  protected void loadSection() {      
    // Authorize this dialog
    iAuthRoles = getAnnotation("role");
    // The check runs in load, dialog and submit alike. Both the list and the role are
    // comma-wrapped so that partial names do not match. For example, roles "x,yz" accept "yz" but
    // not "y".
    if (iAuthRoles != null){
        String lRole = getRole();
        log4j.info("Current role: " + getRole());
        log4j.info("Required roles: " + iAuthRoles);
        // An empty or null role throws before the list lookup.
        if (lRole == null || lRole.equals("")) {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
        }
        else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
        }
    }        
    // load section code
    iLanguageIdx = getLanguageIdx(cLanguages);

    
  }
  
  /**
  * dialog method<br>
  * This method contains the XML generation for layout dialogues.
  */
  @Override
  protected void dialogSection() {
    // Authorize this dialog
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null){
        String lRole = getRole();
        log4j.info("Current role: " + getRole());
        log4j.info("Required roles: " + iAuthRoles);
        if (lRole == null || lRole.equals("")) {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
        }
        else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
        }
    }        
    // dialog section code
          iLanguageIdx = getLanguageIdx(cLanguages);
      // Opens diag with the logo, fixed id, stylesheet, user and base attributes, and then one
      // attrset per frame.
      print("<diag revision=\"$Revision: 1.1 $\"");
      print(" name=\"Frames Bar\"");
      print(" klantlogo=\"");
      print(resolve("%COMM_LOGO%"));
      // The id is the fixed string frames_bar rather than a resolved cddid.
      print("\" id=\"frames_bar\"");
      print(" css=\"");
      // Nested resolve: the mode value picks which "_CSS" token is read. For example, mode "m1"
      // reads "%m1_CSS%".
      print(resolve("%" + resolve("%cmode%") + "_CSS%"));
      print("\" user=\"");
      print(resolve("%cusername%"));
      print("\" base=\"");
      print(resolve("%DD_PUB_BASE_URL%"));
      print("/\" sub_base=\"");
      print(resolve("%DD_SUB_NAME%"));
      print("\">");
      print("<attrset>");
      print("<attr");
      // Each of the four frames gets width 25%, and 4 × 25% = 100% fills the row.
      print(" fieldtype=\"divframe\"");
      print(" id=\"divframe1\"");
      print(" width=\"25%\">");
      print("<content>");
      // Frame content is the resolved DD_URL with "=divframe1" appended. For example, a DD_URL
      // ending in "cddid" yields "...cddid=divframe1". The other frames append divframe2,
      // divframe3 and divframe4 in the same way.
      print(resolve("%DD_URL%"));
      print("=divframe1");
      print("</content>");
      print("</attr>");
      print("</attrset>");
      print("<attrset>");
      print("<attr");
      // The second frame is built the same way; only the id and the appended suffix change.
      print(" fieldtype=\"divframe\"");
      print(" id=\"divframe2\"");
      print(" width=\"25%\">");
      print("<content>");
      print(resolve("%DD_URL%"));
      print("=divframe2");
      print("</content>");
      print("</attr>");
      print("</attrset>");
      print("<attrset>");
      print("<attr");
      print(" fieldtype=\"divframe\"");
      print(" id=\"divframe3\"");
      print(" width=\"25%\">");
      print("<content>");
      print(resolve("%DD_URL%"));
      print("=divframe3");
      print("</content>");
      print("</attr>");
      print("</attrset>");
      print("<attrset>");
      print("<attr");
      print(" fieldtype=\"divframe\"");
      print(" id=\"divframe4\"");
      print(" width=\"25%\">");
      print("<content>");
      print(resolve("%DD_URL%"));
      print("=divframe4");
      print("</content>");
      print("</attr>");
      print("</attrset>");
      // Closes diag after all four attrset blocks have been printed.
      print("</diag>");
  }
  
  /**
  * submit method<br>
  * This method is part of the layout dialog.<br>
  * It redirects to the next dialog.
  */
  @Override
  protected void submitSection() {
    // Authorize this dialog
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null){
        String lRole = getRole();
        log4j.info("Current role: " + getRole());
        log4j.info("Required roles: " + iAuthRoles);
        if (lRole == null || lRole.equals("")) {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
        }
        else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
        }
    }        
    // submit section code
      
   iLanguageIdx = getLanguageIdx(cLanguages);
  // The redirect must be started, appended to and finished in this order. The query targets the
  // top dialog and passes the mode URL-escaped so that reserved characters stay within the
  // parameter.
  Redirect lRedirect = newRedirect();
 lRedirect.start();
 lRedirect.append("cddid=top;cmode="+ resolve("%cmode%", ESCAPING.URL) + "");
 lRedirect.finish();
  }

  /**
   * Element 0 is null. cTranslations holds no rows.
   */
  private static final String[] cLanguages = {null,"nl","en"};
  private static final String[][] cTranslations = {
  };
}
