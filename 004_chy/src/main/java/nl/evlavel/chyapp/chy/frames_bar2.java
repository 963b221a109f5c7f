/*
 * Prints the same four-frame layout of 25%-wide divframe fields and, on submit, redirects to the
 * top dialog with the current mode. Each section starts with a role check that wraps the role
 * annotation and the active role in commas and throws CheyenneAuthorizationException when the role
 * is missing or not in the list. The frame ids are divframe21 to divframe24, while each frame's
 * content is DD_URL followed by "=divframe1" to "=divframe4". The language index is refreshed from
 * cLanguages in every section.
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

public class frames_bar2 extends Dialog {
  
/**
 * Recomputed in each section from cLanguages.
 */
private int iLanguageIdx;
/**
 * Role list from the annotation. When it is null, every role is allowed.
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
    // Repeated identically in every section. For example, roles "a,bc" become ",a,bc,", which
    // accepts "bc" but rejects "b", because ",b," does not occur in it.
    if (iAuthRoles != null){
        String lRole = getRole();
        log4j.info("Current role: " + getRole());
        log4j.info("Required roles: " + iAuthRoles);
        // No active role means immediate rejection, with a message distinct from the not-listed
        // case.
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
      // Opens diag with the fixed id frames_bar, the same value the other frames dialog prints.
      print("<diag revision=\"$Revision: 1.1 $\"");
      print(" name=\"Frames Bar\"");
      print(" klantlogo=\"");
      print(resolve("%COMM_LOGO%"));
      print("\" id=\"frames_bar\"");
      print(" css=\"");
      // The mode value selects which stylesheet token is resolved. For example, mode "m" looks up
      // "%m_CSS%".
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
      print(" fieldtype=\"divframe\"");
      // The attr id here is divframe21, but the content printed below ends in "=divframe1". The
      // same id-to-content offset holds for all four frames: ids 21 to 24 carry contents 1 to 4.
      print(" id=\"divframe21\"");
      // The four 25% widths add up to 100%.
      print(" width=\"25%\">");
      print("<content>");
      // The content is the resolved DD_URL with a frame suffix appended directly, with no
      // separator other than "=".
      print(resolve("%DD_URL%"));
      print("=divframe1");
      print("</content>");
      print("</attr>");
      print("</attrset>");
      print("<attrset>");
      print("<attr");
      print(" fieldtype=\"divframe\"");
      print(" id=\"divframe22\"");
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
      print(" id=\"divframe23\"");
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
      print(" id=\"divframe24\"");
      print(" width=\"25%\">");
      print("<content>");
      print(resolve("%DD_URL%"));
      print("=divframe4");
      print("</content>");
      print("</attr>");
      print("</attrset>");
      // Closes diag after the fourth frame.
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
  // Redirect calls must run start, append, finish. The query names the top dialog and passes the
  // mode URL-escaped.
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
