/*
 * Shows one stored document in a frame and lets the user delete its record. loadSection copies
 * P_DOC_ID and return_url forward and builds stmt_1, which reads the document's docstore id,
 * title, width and height by P_DOC_ID. dialogSection prints a title header, a delete button, a
 * hidden P_DOC_ID and a frame sized and addressed from those same names. submitSection deletes the
 * DMO_OBJDOC row only when the target is exactly "delete". Each section first repeats the role
 * check and the language lookup.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class DMODocumentView
	extends Dialog {

  protected void initialize() {
    setLegacyMode(false);
  }


  protected void loadSection() {
    // If there is no role annotation, every caller passes; if there is one, a null or empty
    // current role throws first.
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

      // The commas stop partial matches: "view" is not accepted by the list "viewer,admin".
      if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException(
            "Unauthorized for this dialogue");
      }
    }

    // This index must stay within 0 to 2 for the cTranslations lookups.
    iLanguageIdx = getLanguageIdx(cLanguages);
    
    // P_DOC_ID and return_url are each read unescaped and assigned back under their own names,
    // each in its own start/assign/finish block.
    Assign lAssign1 = newAssign();
    lAssign1.start();
    lAssign1.assign( "P_DOC_ID", "" + resolve("%P_DOC_ID%", ESCAPING.NONE) + "");
    lAssign1.finish();

    Assign lAssign2 = newAssign();
    lAssign2.start();
    lAssign2.assign( "return_url", "" + resolve("%return_url%", ESCAPING.NONE) + "");
    lAssign2.finish();
    
    Sql lSql3 = newSql();
    lSql3.setId("stmt_1");
    lSql3.start();
    lSql3.append("SELECT DOC_DOCSTORE_ID, DOC_TITLE, DOC_WIDTH, DOC_HEIGHT\n");
    // addParameters sits between the two append calls, yet its single value still pairs with the
    // one ? placeholder in the FROM line.
    lSql3.addParameters(resolve("%P_DOC_ID%", ESCAPING.NONE), Sql.InOutType.IN );
    lSql3.append("FROM DMO_OBJDOC WHERE DOC_ID = ?\n");
    lSql3.finish();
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
    // The inner resolve supplies the mode, so cmode "popup" looks up "%popup_CSS%".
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
    print("<attr fieldtype=\"label\" subtype=\"subheader\" label=\"");
	// DOC_TITLE becomes the header's label text.
	print(resolve("%DOC_TITLE%"));
	print("\" lspan=\"5\">");
    print("</attr>");
    // The button's id is delete, the same word the target check in submitSection looks for.
    print("<attr fieldtype=\"submit_button\" id=\"delete\" button_label=\"" + cTranslations[1][iLanguageIdx] + "\" fspan=\"1\" diag_mode=\"DELETE\">");
    print("</attr>");
    // Unlike the hidden2 fields of the upload dialog, which wrap their value in a content element,
    // this hidden field holds the value as direct text.
    print("<attr fieldtype=\"hidden\" id=\"P_DOC_ID\">");
    print(resolve("%P_DOC_ID%"));
    print("</attr>");
    print("</attrset>");

    print("<attrset>");
    print("<attr fieldtype=\"whitespace\">");
    print("</attr>");
    print("</attrset>");
    
    print("<attrset>");
    print("<attr fieldtype=\"frame\" id=\"");
    print(resolve("%DOC_DOCSTORE_ID%"));
    print("\" width=\"");
    print(resolve("%DOC_WIDTH%"));
    print("\" height=\"");
    print(resolve("%DOC_HEIGHT%"));
    print("\">");
    print("<content>");
    // The address is DOCSTORE_FOLDER followed directly by DOC_DOCSTORE_ID, with no separator
    // added, then ?sid= and P_DOC_ID joined by &amp; as XML requires.
    print(resolve("%DOCSTORE_FOLDER%"));
    print(resolve("%DOC_DOCSTORE_ID%"));
    print("?sid=");
    print(resolve("%SESSIONID%"));
    print("&amp;P_DOC_ID=");
    print(resolve("%P_DOC_ID%"));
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
   
    // The commas make this an exact, case-sensitive match. The target "delete" runs the delete,
    // while "Delete", "del" or a null target (",null,") does not.
    if (",delete,".contains("," + getTarget() + ",")) {
      Sql lSql16 = newSql();
      lSql16.start();
      // One parameter pairs with the single ? in the DELETE statement.
      lSql16.addParameters(resolve("%P_DOC_ID%", ESCAPING.NONE), Sql.InOutType.IN );
      lSql16.append("DELETE FROM DMO_OBJDOC WHERE DOC_ID = ?\n");
      lSql16.finish();
    }
  }

  /**
   * Both are rewritten in every section before use.
   */
  private String iAuthRoles;
  private int iLanguageIdx;

  private static final String[] cLanguages = {
      null, "nl", "en"
  };

  /**
   * Only two rows exist, the caption and the delete label, so dialogSection reads no row above 1.
   */
  private static final String[][] cTranslations = {
      {
          "DMODocumentView.cap", "Toon document", ""
      },
      {
          "DMOdelete.btn", "DMOdelete.btn", "DMOdelete.btn"
      }
  };

  /**
   * A static logger shared by all instances of this dialog.
   */
  private static Logger log4j = Log4jUtil.createLogger();

}
