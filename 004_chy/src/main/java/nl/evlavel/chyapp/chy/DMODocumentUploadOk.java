/*
 * Shows the upload-success popup and hands the document's name back to the window that opened it.
 * loadSection builds stmt_1, which looks up DOC_NAME by the P_DOC_ID value. dialogSection prints a
 * success label and a Close button whose script copies %DOC_NAME% into the opener's P_DOC_NAME
 * field before closing. jsLiteral escapes that name so it can sit inside both the quoted script
 * string and the XML markup. Every section first repeats the role check and the language lookup.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class DMODocumentUploadOk
	extends Dialog {

  protected void initialize() {
    setLegacyMode(false);
  }

 
  /**
   * With no role annotation the check is skipped; with one, a missing or empty current role is
   * refused.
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

      // Whole-entry test: the role "ed" against "editor,ed" builds ",ed," and finds it in
      // ",editor,ed,", while "edit" would not be found.
      if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException(
            "Unauthorized for this dialogue");
      }
    }

    // This must be 0, 1 or 2, the only columns cTranslations has.
    iLanguageIdx = getLanguageIdx(cLanguages);
    
    Sql lSql = newSql();
    lSql.setId("stmt_1");
    lSql.start();
    // The one parameter pairs with the single ? in the statement. Adding another ? needs another
    // addParameters call in the same order.
    lSql.addParameters(resolve("%P_DOC_ID%", ESCAPING.NONE), Sql.InOutType.IN );
    lSql.append("SELECT DOC_NAME FROM DMO_OBJDOC WHERE DOC_ID = ?\n");
    lSql.finish();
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
    print(resolve( "%" + resolve("%cmode%") + "_CSS%"));
    print("\"");
    print(" user=\"");
    print(resolve("%cusername%"));
    print("\"");
    // The caption is taken from row 0 of cTranslations.
    print(" name=\"" + cTranslations[0][iLanguageIdx] + "\"");
    print(" base=\"");
    print(resolve("%DD_PUB_BASE_URL%"));
    print("/\"");
    print(" sub_base=\"");
    print(resolve("%DD_SUB_NAME%"));
    print("\"");
    print(">");

    print("<attrset>");
    print("<attr id=\"feedbackoktext\" fieldtype=\"label\" subtype=\"feedbackoktext\">");
    print("<content>");
    print(""+ cTranslations[1][iLanguageIdx] +"");
    print("</content>");
    print("</attr>");
    print("</attrset>");

    print("<attrset>");
    print("<attr id=\"close\" fieldtype=\"onclick_button\" button_label=\"" + cTranslations[2][iLanguageIdx] + "\" fspan=\"1\">");
    print("<content>");
    // &apos; is the XML form of a single quote. Once parsed, the script reads if('name' !=
    // ''){window.opener…value='name';} window.close(); so an empty name leaves the opener's field
    // untouched.
    print("if(&apos;");
    // The name is fetched unescaped, so jsLiteral alone does the escaping for this spot.
    print(jsLiteral(resolve("%DOC_NAME%", ESCAPING.NONE)));
    print("&apos; != &apos;&apos;)");
    // This writes to the first element named P_DOC_NAME in the opener's page. If there is no such
    // element, the [0] lookup yields undefined and setting .value throws in the browser.
    print("\t\t\t\t\t\t{window.opener.document.getElementsByName(&apos;P_DOC_NAME&apos;)[0].value=&apos;");
    print(jsLiteral(resolve("%DOC_NAME%", ESCAPING.NONE)));
    print("&apos;;}");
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
   * Both are rewritten at the start of every section call.
   */
  private String iAuthRoles;
  private int iLanguageIdx;

  private static String jsLiteral(String aValue) {
    if (aValue == null) {
      return "";
    }
    StringBuilder lSb = new StringBuilder();
    for (char c : aValue.toCharArray()) {
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || " ._-".indexOf(c) >= 0) {
        lSb.append(c);
      } else {
        lSb.append(String.format("\\u%04x", (int) c));
      }
    }
    return lSb.toString();
  }

 
  /**
   * Indexes match the columns of cTranslations: 0 is the key column, 1 Dutch, 2 English.
   */
  private static final String[] cLanguages = {
      null, "nl", "en"
  };

  /**
   * Rows are the caption, the success message and the close-button label.
   */
  private static final String[][] cTranslations = {
      {
          "DMODocumentUpload.cap", "Document upload", ""
      },
      {
          "DMODocumentFileUploadOk.msg", "Document upload succesvol", "Document upload succeeded"
      },
      {
          "DMOClose.btn", "Afsluiten", "Close"
      }
  };

  /**
   * One static logger is shared by all instances.
   */
  private static Logger log4j = Log4jUtil.createLogger();

}
