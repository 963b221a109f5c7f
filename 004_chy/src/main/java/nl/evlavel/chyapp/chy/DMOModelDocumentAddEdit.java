/*
 * Adds a document to a model or edits an existing one, through a form posted as multipart data.
 * loadSection checks the role and settles P_MOD_ID and P_RESULT. It then either draws a new id
 * from DMO_SEQ_DOCUMENT_ID with METHOD post, or loads the stored name, title, width and height
 * with METHOD put. dialogSection prints the file field, hidden ids and three text fields, and adds
 * a script that refreshes the parent and hides the overlay when P_RESULT is 0. submitSection
 * passes the fields to DMO_MODELS.modeldocumentaddedit and redirects back to this dialog carrying
 * the routine's result.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

@SuppressWarnings("PMD.AppendCharacterWithChar")
public class DMOModelDocumentAddEdit extends Dialog {

  /**
   * Slot 0 is null so the language slots line up with cTranslations columns 1 and 2, column 0
   * being the key.
   */
  private static final String[] cLanguages = { null, "nl", "en"

};


  /**
   * Rows are addressed by fixed index in dialogSection; the error-message rows sit right after the
   * label of the field they belong to.
   */
  private static final String[][] cTranslations = {
      { "DMODocumentInterface.cap", "Document interface", "Document interface"

  }, { "DocumentFile.lbl", "Bestand:", "File:"

  }, { "DMOTitle.lbl", "Titel", "Title"

  }, { "ErrNoTitle.msg", "ErrNoTitle.msg", "ErrNoTitle.msg"

  }, { "DMODocWidth.lbl", "Breedte", "Width"

  }, { "ErrNoWidth.msg", "ErrNoWidth.msg", "ErrNoWidth.msg"

  }, { "DMODocHeight.lbl", "Hoogte", "Height"

  }, { "ErrNoHeight.msg", "ErrNoHeight.msg", "ErrNoHeight.msg"

  }, { "DMOSave.btn", "Opslaan", "Save"

  }, { "DMOCancel.btn", "Annuleer", "Cancel"

  }

};
  /**
   * Column index into cTranslations, recomputed at the start of each section.
   */
  private int iLanguageIdx;
  /**
   * Comma-separated roles from the "role" annotation; null skips the check.
   */
  private String iAuthRoles;
  private static Logger log4j = Log4jUtil.createLogger();

  @Override
  protected void initialize() {
    // This dialog does not run in legacy mode
    setLegacyMode(false);
  }

  @Override
  protected void loadSection() {
    // Same role gate as in the other sections: a null annotation skips it, and an empty role or
    // one not found as a whole comma-separated entry throws.
    this.iAuthRoles = this.getAnnotation("role");
    if (this.iAuthRoles != null) {
      String lRole = this.getRole();
      log4j.info("Current role: " + this.getRole());
      log4j.info("Required roles: " + this.iAuthRoles);
      if (lRole == null || lRole.equals("")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      }
      if (!("," + this.iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }

    this.iLanguageIdx = this.getLanguageIdx(cLanguages);

    Assign lAssign1 = newAssign();
    lAssign1.setDefault("" + resolve("%ctxP_MOD_ID%", ESCAPING.NONE) + "");
    lAssign1.start();
    lAssign1.assign("P_MOD_ID", "" + resolve("%P_MOD_ID%", ESCAPING.NONE) + "");
    lAssign1.finish();

    Assign lAssign2 = newAssign();
    lAssign2.start();
    // Copies P_RESULT so dialogSection can test it. The save redirect passes the routine's P_RESULT.
    lAssign2.assign("P_RESULT", "" + resolve("%P_RESULT%", ESCAPING.NONE) + "");
    lAssign2.finish();

    // An empty P_DOC_ID marks a new document; the branch chooses both where the id comes from and
    // which METHOD goes into the form action.
    if (resolve("%P_DOC_ID%").equals("")) {

      Sql lSql3 = newSql();
      lSql3.setId("docid");
      lSql3.start();
      // The sequence value is aliased NEW_DOC_ID so the next assign can resolve it into P_DOC_ID;
      // the hidden P_DOC_ID field then already holds the id the save will use.
      lSql3.append("SELECT DMO_SEQ_DOCUMENT_ID.NEXTVAL \"NEW_DOC_ID\" FROM DUAL\n");
      lSql3.finish();

      Assign lAssign4 = newAssign();
      lAssign4.start();
      lAssign4.assign("P_DOC_ID", "" + resolve("%NEW_DOC_ID%", ESCAPING.NONE) + "");
      lAssign4.finish();

      Assign lAssign5 = newAssign();
      lAssign5.start();
      // METHOD is post for a new document and put for an existing one; dialogSection appends it to
      // the form action.
      lAssign5.assign("METHOD", "post");
      lAssign5.finish();
    } else {

      // Loads DOC_NAME, TITLE, WIDTH and HEIGHT for dialogSection; the lookup binds the document
      // id and then the current user id.
      Sql lSql6 = newSql();
      lSql6.setId("docname");
      lSql6.start();
      lSql6.append("SELECT\n");
      lSql6.append("NAME DOC_NAME,\n");
      lSql6.append("TITLE,\n");
      lSql6.append("WIDTH,\n");
      lSql6.append("HEIGHT\n");
      lSql6.addParameters(resolve("%P_DOC_ID%", ESCAPING.NONE), Sql.InOutType.IN);
      lSql6.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
      lSql6.append("FROM TABLE(DMO_DOCUMENTS.documentbyid(?, ?))\n");
      lSql6.finish();

      Assign lAssign7 = newAssign();
      lAssign7.start();
      lAssign7.assign("METHOD", "put");
      lAssign7.finish();
    }
  }

  @Override
  protected void dialogSection() {
    this.iAuthRoles = this.getAnnotation("role");
    if (this.iAuthRoles != null) {
      String lRole = this.getRole();
      log4j.info("Current role: " + this.getRole());
      log4j.info("Required roles: " + this.iAuthRoles);
      if (lRole == null || lRole.equals("")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      }
      if (!("," + this.iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }

    this.iLanguageIdx = this.getLanguageIdx(cLanguages);

    // multipart/form-data is the encoding a browser needs to send the P_DOC_FILE upload.
    print("<diag revision=\"$Revision: 1.7 $\" klantlogo=\"");
    print(resolve("%COMM_LOGO%"));
    print("\" enctype=\"multipart/form-data\" id=\"");
    print(resolve("%cddid%"));
    print("\" debug=\"");
    print(resolve("%DD_DIAG_DEBUG%"));
    print("\" css=\"");
    print(resolve("%" + resolve("%cmode%") + "_CSS%"));
    print("\" user=\"");
    print(resolve("%cusername%"));
    // The form action carries DOC_NAME and METHOD in its query string, and &amp; keeps the XML
    // well formed.
    print("\" name=\""
        + cTranslations[0][this.iLanguageIdx]
        + "\" action=\"cheyenne?P_DOC_NAME=");
    print(resolve("%DOC_NAME%"));
    print("&amp;METHOD=");
    print(resolve("%METHOD%"));
    print("\" base=\"");
    print(resolve("%DD_PUB_BASE_URL%"));
    print("/\" sub_base=\"");
    print(resolve("%DD_SUB_NAME%"));
    print("\">");

    // A P_RESULT of 0 adds the same script the cancel button runs; any other value, including
    // empty on a first load, leaves the form without it.
    if (resolve("%P_RESULT%").equals("0")) {
      print("<attrset>");
      print("<attr fieldtype=\"plain\">");
      print("<script type=\"text/javascript\">");
      print("parent.KPWindowRefresh();parent.KPWindowHideOverlay();");
      print("</script>");
      print("</attr>");
      print("</attrset>");
    }

    print("<attrset>");
    print("<attr fieldtype=\"file\" id=\"P_DOC_FILE\" label=\""
        + cTranslations[1][this.iLanguageIdx]
        + "\">");
    print("</attr>");
    // Hidden fields send the document id, model id and session id back with the post, so the
    // submit pass gets them again.
    print("<attr fieldtype=\"hidden\" id=\"P_DOC_ID\">");
    print("<content>");
    print(resolve("%P_DOC_ID%"));
    print("</content>");
    print("</attr>");
    print("<attr fieldtype=\"hidden\" id=\"P_MOD_ID\">");
    print("<content>");
    print(resolve("%P_MOD_ID%"));
    print("</content>");
    print("</attr>");
    print("<attr fieldtype=\"hidden\" id=\"sid\">");
    print("<content>");
    print(resolve("%SESSIONID%"));
    print("</content>");
    print("</attr>");
    print("</attrset>");

    print("<attrset>");
    // validate blank pairs the field with its error row in cTranslations; TITLE is filled only
    // when the docname query ran.
    print("<attr id=\"DOC_TITLE\" fieldtype=\"text\" label=\""
        + cTranslations[2][this.iLanguageIdx]
        + "\" size=\"60\" validate=\"blank\" errortext=\""
        + cTranslations[3][this.iLanguageIdx]
        + "\">");
    print("<content>");
    print(resolve("%TITLE%"));
    print("</content>");
    print("</attr>");
    print("</attrset>");

    print("<attrset>");
    // Width and height default to 300 in the form and show the stored values when an existing
    // document is edited.
    print("<attr id=\"DOC_WIDTH\" fieldtype=\"text\" label=\""
        + cTranslations[4][this.iLanguageIdx]
        + "\" size=\"60\" validate=\"blank\" default=\"300\" errortext=\""
        + cTranslations[5][this.iLanguageIdx]
        + "\">");
    print("<content>");
    print(resolve("%WIDTH%"));
    print("</content>");
    print("</attr>");
    print("</attrset>");

    print("<attrset>");
    print("<attr id=\"DOC_HEIGHT\" fieldtype=\"text\" label=\""
        + cTranslations[6][this.iLanguageIdx]
        + "\" size=\"60\" validate=\"blank\" default=\"300\" errortext=\""
        + cTranslations[7][this.iLanguageIdx]
        + "\">");
    print("<content>");
    print(resolve("%HEIGHT%"));
    print("</content>");
    print("</attr>");
    print("</attrset>");

    print("<attrset>");
    // Its id save_doc is the target submitSection tests before calling the save routine.
    print("<attr fieldtype=\"submit_button\" id=\"save_doc\" button_label=\""
        + cTranslations[8][this.iLanguageIdx]
        + "\" fspan=\"1\" mode=\"bottom\">");
    print("</attr>");
    // Cancel runs the same refresh-and-hide script as the success case, in the parent window.
    print("<attr fieldtype=\"onclick_button\" id=\"cancel\" button_label=\""
        + cTranslations[9][this.iLanguageIdx]
        + "\" fspan=\"1\" mode=\"bottom\">");
    print("<content>");
    print("parent.KPWindowRefresh();parent.KPWindowHideOverlay();");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("</diag>");
  }

  @Override
  protected void submitSection() {
    this.iAuthRoles = this.getAnnotation("role");
    if (this.iAuthRoles != null) {
      String lRole = this.getRole();
      log4j.info("Current role: " + this.getRole());
      log4j.info("Required roles: " + this.iAuthRoles);
      if (lRole == null || lRole.equals("")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      }
      if (!("," + this.iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }

    this.iLanguageIdx = this.getLanguageIdx(cLanguages);

    if (",save_doc,".contains("," + this.getTarget() + ",")) {

      // Six placeholders are bound in order: model id, document id, title, width, height, then
      // P_RESULT as an OUT parameter.
      Sql lSql41 = newSql();
      lSql41.start();
      lSql41.append("BEGIN\n");
      lSql41.append("DMO_MODELS.modeldocumentaddedit (\n");
      lSql41.addParameters(resolve("%P_MOD_ID%", ESCAPING.NONE), Sql.InOutType.IN);
      lSql41.append("?,\n");
      lSql41.addParameters(resolve("%P_DOC_ID%", ESCAPING.NONE), Sql.InOutType.IN);
      lSql41.append("?,\n");
      // Field values use ESCAPING.NONE because they are bound as parameters, not written into the
      // SQL text.
      lSql41.addParameters(resolve("%DOC_TITLE%", ESCAPING.NONE), Sql.InOutType.IN);
      lSql41.append("?,\n");
      lSql41.addParameters(resolve("%DOC_WIDTH%", ESCAPING.NONE), Sql.InOutType.IN);
      lSql41.append("?,\n");
      lSql41.addParameters(resolve("%DOC_HEIGHT%", ESCAPING.NONE), Sql.InOutType.IN);
      lSql41.append("?,\n");
      lSql41.addParameters("P_RESULT", Sql.InOutType.OUT);
      lSql41.append("?\n");
      lSql41.append(");\n");
      lSql41.append("END;\n");
      lSql41.finish();
    }

    // The redirect is a separate test after the call, so it runs only once the routine has
    // returned and P_RESULT is set; return stops the section.
    if (",save_doc,".contains("," + this.getTarget() + ",")) {
      Redirect lRedirect42 = newRedirect();
      lRedirect42.start();
      // The redirect sends the routine's P_RESULT and keeps cmode, so on 0 the reload runs the close
      // script in the same mode.
      lRedirect42.append("cddid="
          + resolve("%cddid%", ESCAPING.URL)
          + "&P_MOD_ID="
          + resolve("%P_MOD_ID%", ESCAPING.URL)
          + "&P_RESULT=" + resolve("%P_RESULT%", ESCAPING.URL) + "&cmode="
          + resolve("%cmode%", ESCAPING.URL)
          + "");
      lRedirect42.finish();
      return;
    }
  }
}
