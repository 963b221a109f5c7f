/*
 * Shows the upload-failure popup: a feedback error label and a Close button whose script closes
 * the window. loadSection, dialogSection and submitSection each only repeat the role check and the
 * language lookup, and only dialogSection prints markup. The diag element has no action or enctype
 * and declares no input fields, so this dialog gathers no data.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class DMODocumentUploadError
	extends Dialog {

  protected void initialize() {
    setLegacyMode(false);
  }

 
  protected void loadSection() {
    // A null annotation means no role is required. With an annotation present, a null or empty
    // current role is refused outright.
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null) {
      String lRole = getRole();

      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);

      if (lRole == null
          || lRole.equals("")) {
        throw new CheyenneAuthorizationException(
            "Unauthorized for this dialogue. No active role found...");
      }

      // Surrounding commas make the match exact. The role "admin" against the list "admins" fails,
      // because ",admins," does not contain ",admin,".
      if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException(
            "Unauthorized for this dialogue");
      }
    }

    // The result indexes the columns of cTranslations, which has three, so only 0 to 2 work.
    iLanguageIdx = getLanguageIdx(cLanguages);
  }


  protected void dialogSection() {
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null) {
      String lRole = getRole();

      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);

      if (lRole == null
          || lRole.equals("")) {
        throw new CheyenneAuthorizationException(
            "Unauthorized for this dialogue. No active role found...");
      }

      if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException(
            "Unauthorized for this dialogue");
      }
    }

    iLanguageIdx = getLanguageIdx(cLanguages);
    
    print("<diag revision=\"$Revision: 1.2 $\"");
    print(" klantlogo=\"");
    print(resolve("%COMM_LOGO%"));
    print("\"");
    print(" id=\"");
    print(resolve("%cddid%"));
    print("\"");
    print(" debug=\"");
    print(resolve("%DD_DIAG_DEBUG%"));
    print("\"");
    print(" css=\"");
    // For example, cmode "popup" makes the inner resolve yield the key "%popup_CSS%".
    print(resolve( "%" + resolve("%cmode%") + "_CSS%"));
    print("\"");
    print(" user=\"");
    print(resolve("%cusername%"));
    print("\"");
    print(" name=\"" + cTranslations[0][iLanguageIdx] + "\"");
    print(" base=\"");
    print(resolve("%DD_PUB_BASE_URL%"));
    print("/\"");
    print(" sub_base=\"");
    print(resolve("%DD_SUB_NAME%"));
    print("\"");
    print(">");

    print("<attrset>");
    print("<attr id=\"feedbackerrortext\" fieldtype=\"label\" subtype=\"feedbackerrortext\">");
    print("<content>");
    // Row 1 holds the same text in all three columns, so this label does not change with the
    // language index.
    print(""+ cTranslations[1][iLanguageIdx] +"");
    print("</content>");
    print("</attr>");
    print("</attrset>");

    print("<attrset>");
    print("<attr id=\"close\" fieldtype=\"onclick_button\" button_label=\"" + cTranslations[2][iLanguageIdx] + "\" fspan=\"1\">");
    print("<content>");
    // The content is browser script; clicking the button only closes the popup window.
    print("window.close();");
    print("</content>");
    print("</attr>");
    print("</attrset>");

    print("</diag>");
  }


  protected void submitSection() {
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null) {
      String lRole = getRole();

      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);

      if (lRole == null
          || lRole.equals("")) {
        throw new CheyenneAuthorizationException(
            "Unauthorized for this dialogue. No active role found...");
      }

      if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException(
            "Unauthorized for this dialogue");
      }
    }

    iLanguageIdx = getLanguageIdx(cLanguages);
  }

 
  /**
   * Both are reset at the start of each section call.
   */
  private String iAuthRoles;
  private int iLanguageIdx;

 
  /**
   * Position 0 is null and pairs with the key column of cTranslations; 1 and 2 pair with the nl
   * and en columns.
   */
  private static final String[] cLanguages = {
      null, "nl", "en"
  };

  /**
   * Rows are the caption, the error message and the close-button label, each as key, nl, en.
   */
  private static final String[][] cTranslations = {
      {
          "DMODocumentUploadError.cap", "Document upload fout", ""
      },
      {
          "DocumentUploadFailed.msg", "DocumentUploadFailed.msg", "DocumentUploadFailed.msg"
      },
      {
          "DMOClose.btn", "Afsluiten", "Close"
      }
  };

  /**
   * Static, so one logger serves every instance; each section logs the current and required roles
   * at info level.
   */
  private static Logger log4j = Log4jUtil.createLogger();

}
