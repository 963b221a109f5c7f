/*
 * Renders a page with one gmaps field, centred at fixed coordinates with a zoom, map type and two
 * markers, and on submit redirects to the caltest dialog with the current mode. Each section first
 * checks the active role against the comma-separated role annotation and throws
 * CheyenneAuthorizationException if the role is missing or not listed. The XML is printed in
 * fragments, with the logo, dialog id, stylesheet, user and base paths resolved from percent
 * tokens. The language index is recomputed from cLanguages in each section.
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

public class gmaps extends Dialog {
  
/**
 * Reassigned from cLanguages at the start of each section's own code.
 */
private int iLanguageIdx;
/**
 * Role list from the role annotation. When it is null, the dialog is open to any role.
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
    // Identical in all three sections. Comma-wrapping forces whole-item matches, so roles "ab,c"
    // accept "c" but reject "b". Spaces after commas would stop a match.
    if (iAuthRoles != null){
        String lRole = getRole();
        log4j.info("Current role: " + getRole());
        log4j.info("Required roles: " + iAuthRoles);
        // An empty or null role is rejected before the list is searched.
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
      // The diag id is resolved from cddid, so it reflects the requested dialog id.
      print("<diag revision=\"$Revision: 1.3 $\"");
      print(" name=\"Google Maps\"");
      print(" klantlogo=\"");
      print(resolve("%COMM_LOGO%"));
      print("\" id=\"");
      print(resolve("%cddid%"));
      print("\" css=\"");
      // The inner resolve yields the mode and the outer reads that mode's "_CSS" token. For
      // example, mode "x" reads "%x_CSS%".
      print(resolve("%" + resolve("%cmode%") + "_CSS%"));
      print("\" user=\"");
      print(resolve("%cusername%"));
      print("\" base=\"");
      print(resolve("%DD_PUB_BASE_URL%"));
      print("/\" sub_base=\"");
      print(resolve("%DD_SUB_NAME%"));
      print("\">");
      // The maxheight class is set both on this attrset and on the gmaps attr below.
      print("<attrset class=\"maxheight\">");
      print("<attr");
      print(" fieldtype=\"gmaps\"");
      print(" id=\"map_canvas\"");
      // The map centre uses the same latitude and longitude as the first marker, so that marker
      // sits at the centre.
      print(" latitude=\"52.189595\"");
      print(" longitude=\"5.989403\"");
      // The zoom is the fixed integer 15.
      print(" zoom=\"15\"");
      print(" maptype=\"HYBRID\""); // ROADMAP (default), SATELLITE, HYBRID en TERRAIN
      print(" class=\"maxheight\">");
      // Each marker is a child element of the gmaps attr with its own coordinates and title. This
      // one also carries an image attribute.
      print("<marker");
      print(" latitude=\"52.189595\"");
      print(" longitude=\"5.989403\"");
      print(" title=\"Example Company B.V.\"");
      print(" image=\"http://company.example/template/images/logo.png\"");
      print(">");
      print("</marker>");
      // The second marker shares the first one's latitude but uses longitude 6, which places it
      // due east of the centre, and it has no image attribute.
      print("<marker");
      print(" latitude=\"52.189595\"");
      print(" longitude=\"6\"");
      print(" title=\"Test\"");
      print(">");
      print("</marker>");
      // Closes the map attr only after both markers have been printed inside it.
      print("</attr>");
      print("</attrset>");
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
  // The redirect is built in start, append, finish order. The query names caltest and passes the
  // mode URL-escaped.
  Redirect lRedirect = newRedirect();
 lRedirect.start();
 lRedirect.append("cddid=caltest;cmode="+ resolve("%cmode%", ESCAPING.URL) + "");
 lRedirect.finish();
  }

  /**
   * Element 0 is null. cTranslations holds no rows.
   */
  private static final String[] cLanguages = {null,"nl","en"};
  private static final String[][] cTranslations = {
  };
}
