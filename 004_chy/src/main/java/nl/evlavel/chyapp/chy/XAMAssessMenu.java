/*
 * Renders an assessment menu with two buttons that open XAMAssessNew and XAMAssessExisting, each
 * with P_TARGETGROUP_ID=0, which XAMAssessExisting's group query treats as no group filter. Every
 * section first checks the current role against the comma-separated "role" annotation and sets the
 * language index. loadSection also copies the two lock settings the same way XAMAssessExisting
 * does. The buttons are printed only for the role "docent"; for any other role, the two attrsets
 * are emitted empty.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class XAMAssessMenu extends Dialog {

  /**
   * Column index into cTranslations, recomputed at the start of each section.
   */
  private int iLanguageIdx;
  
  /**
   * Raw "role" annotation; null skips the check.
   */
  private String iAuthRoles;
  
  private static Logger log4j = Log4jUtil.createLogger();

  protected void initialize() {
    setLegacyMode(false);
  }

  protected void loadSection() {
    // Roles
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if ((lRole == null || lRole.equals("")))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      // The comma-wrapped test matches whole role names only, so "doc" does not pass for "docent".
      if (!(("," + iAuthRoles + ",").contains("," + lRole + ",")))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
    }
    iLanguageIdx = getLanguageIdx(cLanguages);
    // component: assign
    Assign lAssign1 = newAssign();
    lAssign1.setDefault("true");
    lAssign1.start();
      // Copies EXTERNAL_USERMANAGEMENT into LOCK_USERMANAGEMENT and LOCK_LIB onto itself, both
      // unescaped.
      lAssign1.assign("LOCK_LIB",
         ""+resolve("%LOCK_LIB%",ESCAPING.NONE)+"");
      lAssign1.assign("LOCK_USERMANAGEMENT",
         ""+resolve("%EXTERNAL_USERMANAGEMENT%",ESCAPING.NONE)+"");
    lAssign1.finish();
  }

  protected void dialogSection() {
    // Roles
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if ((lRole == null || lRole.equals("")))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      if (!(("," + iAuthRoles + ",").contains("," + lRole + ",")))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
    }
    iLanguageIdx = getLanguageIdx(cLanguages);
    print("<diag revision=\"$Revision: 1.1 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" klantlogo=\"");
    print(resolve("%COMM_LOGO%"));
    print("\" id=\"");
    print(resolve("%cddid%"));
    print("\" css=\"");
    print(resolve("%" + resolve("%cmode%") + "_CSS%"));
    print("\" user=\"");
    print(resolve("%cusername%"));
    print("\" base=\"");
    print(resolve("%DD_PUB_BASE_URL%"));
    print("/\" sub_base=\"");
    print(resolve("%DD_SUB_NAME%"));
    print("\">");
    print("<attrset>");
    {
    // Exact match on "docent": a null role becomes ",null," and fails, leaving this attrset empty.
    if (",docent,".contains("," + getRole() + ","))
    {
    print("<attr fieldtype=\"hard_url_button\" id=\"XAMAssessNew\" button_label=\"" + cTranslations[1][iLanguageIdx]
        + "\" lspan=\"1\" fspan=\"2\" role=\"docent\">");
    print("<content target=\"kpwindowb2\">");
    print(resolve("%DD_URL%"));
    // Passing 0 makes the target dialog start without a group filter.
    print("=XAMAssessNew&amp;P_TARGETGROUP_ID=0");
    print("</content>");
    print("</attr>");
    }
    }
    print("</attrset>");
    print("<attrset>");
    {
    // Same docent-only test as the first button, applied separately to the second attrset.
    if (",docent,".contains("," + getRole() + ","))
    {
    print("<attr fieldtype=\"hard_url_button\" id=\"XAMAssessExisting\" button_label=\"" + cTranslations[2][iLanguageIdx]
        + "\" lspan=\"1\" fspan=\"2\" role=\"docent\">");
    print("<content target=\"kpwindowb2\">");
    print(resolve("%DD_URL%"));
    print("=XAMAssessExisting&amp;P_TARGETGROUP_ID=0");
    print("</content>");
    print("</attr>");
    }
    }
    print("</attrset>");
    print("</diag>");
  }

  /**
   * Only the role check and language index; no output.
   */
  protected void submitSection() {
    // Roles
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if ((lRole == null || lRole.equals("")))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      if (!(("," + iAuthRoles + ",").contains("," + lRole + ",")))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
    }
    iLanguageIdx = getLanguageIdx(cLanguages);
  }

  /**
   * Entry 0 is null, paired with the key column of each cTranslations row; entries 1 and 2 match
   * the Dutch and English columns.
   */
  private static final String[] cLanguages = new String[]{ 
    null, "nl", "en" 
  };

  /**
   * Rows are key, Dutch, English, picked by index 0 to 2 in dialogSection.
   */
  private static final String[][] cTranslations = new String[][]{ 
    {  "XAMAssessMenu.cap","Beoordelingsmenu","Assessment menu" }
	  , {  "XAMAssessNew.sn","Nieuwe beoordeling","New assessment" }
	  , {  "XAMAssessExisting.sn","Bestaande beoordeling","Existing assessment" }
  };

}
