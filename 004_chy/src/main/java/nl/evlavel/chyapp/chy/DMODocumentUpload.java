/*
 * Builds the upload popup: a multipart form with a file field and hidden P_DOC_ID, P_OBJ_ID,
 * P_MOD_ID and session id fields that posts to the DOCSTORE_FOLDER address. The form also carries
 * a redirectUrl that names the DMODocumentUploadOk dialog and passes on the same document and
 * module ids. loadSection, dialogSection and submitSection each repeat the same role check and
 * language lookup before doing their own work. The markup comes from successive print calls, so
 * their order is the order of the output.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class DMODocumentUpload
	extends Dialog {

  protected void initialize() {
    setLegacyMode(false);
  }

 
  /**
   * When the role annotation is null, no check is made and every caller passes. Otherwise a null
   * or empty current role is refused before the list is searched.
   */
  protected void loadSection() {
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

      // Wrapping both sides in commas forces a whole-entry match. With roles "admin,editor", the
      // role "edit" gives ",edit,", which is not in ",admin,editor,", so it is refused. Spaces
      // count as characters, so the list "admin, editor" refuses "editor".
      if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException(
            "Unauthorized for this dialogue");
      }
    }

    // This index picks the cTranslations column used below, so it must be 0, 1 or 2 or the caption
    // lookups throw.
    iLanguageIdx = getLanguageIdx(cLanguages);
    
    // P_DOC_ID is read unescaped and assigned back under the same name, wrapped in start and
    // finish.
    Assign lAssign1 = newAssign();
    lAssign1.start();
    lAssign1.assign( "P_DOC_ID", "" + resolve("%P_DOC_ID%", ESCAPING.NONE) + "");
    lAssign1.finish();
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
	print(" action=\"");
	print(resolve("%DOCSTORE_FOLDER%"));
	print("\"");
	// multipart/form-data is needed for the file field's contents to be sent with the post.
	print(" enctype=\"multipart/form-data\"");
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
    // Two-step lookup: %cmode% is resolved first and spliced into a new key, so cmode "popup"
    // reads "%popup_CSS%".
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
    print("<attr fieldtype=\"file\" id=\"file\" label=\"" + cTranslations[1][iLanguageIdx] + "\">");
    print("</attr>");
    print("</attrset>");
    
    print("<attrset>");
    print("<attr fieldtype=\"hidden2\" id=\"redirectUrl\">");
    print("<content>");
    print(resolve("%DD_URL%"));
    // &amp; is the XML form of "&". Once parsed, the text after DD_URL reads
    // "=DMODocumentUploadOk&P_DOC_ID=…&P_MOD_ID=…&cmode=popup".
    print("=DMODocumentUploadOk&amp;P_DOC_ID=");
    print(resolve("%P_DOC_ID%"));
    print("&amp;P_MOD_ID=");
    print(resolve("%P_MOD_ID%"));
    print("&amp;cmode=popup");
    print("</content>");
    print("</attr>");
    
    // These hidden fields put the ids and the session id into the multipart post itself.
    print("<attr fieldtype=\"hidden2\" id=\"P_DOC_ID\">");
    print("<content>");
    print(resolve("%P_DOC_ID%"));
    print("</content>");
    print("</attr>");

    print("<attr fieldtype=\"hidden2\" id=\"P_OBJ_ID\">");
    print("<content>");
    print(resolve("%P_OBJ_ID%"));
    print("</content>");
    print("</attr>");

    print("<attr fieldtype=\"hidden2\" id=\"P_MOD_ID\">");
    print("<content>");
    print(resolve("%P_MOD_ID%"));
    print("</content>");
    print("</attr>");
    
    print("<attr fieldtype=\"hidden2\" id=\"sid\">");
    print("<content>");
    print(resolve("%SESSIONID%"));
    print("</content>");
    print("</attr>");
    
    print("</attrset>");

    print("<attrset>");
    print("<attr fieldtype=\"submit_button\" id=\"Upload\" button_label=\"" + cTranslations[2][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\" target=\"\">");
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
   * Both fields are rewritten at the start of every section, so nothing carries over from an
   * earlier section.
   */
  private String iAuthRoles;
  private int iLanguageIdx;

 
  private static final String[] cLanguages = {
      null, "nl", "en"
  };

  /**
   * Each row is one text: a key in column 0, then the nl and en texts, matching cLanguages
   * positions. The rows are the caption, the file label and the button label.
   */
  private static final String[][] cTranslations = {
      {
          "DMODocumentUpload.cap", "Document upload", ""
      },
      {
          "DMODocumentFile.lbl", "Document", "Document"
      },
      {
          "DMODocumentUpload.btn", "Document upload", "Add document"
      }
  };

  private static Logger log4j = Log4jUtil.createLogger();

}
