/*
 * A Cheyenne dialog that adds a model record or edits an existing one, depending on whether
 * P_MOD_ID is empty. loadSection copies P_MOD_ID and P_PARENT_ID into variables. When an id is
 * present, it also fetches that model and the named "listmod" result set of models. dialogSection
 * prints the form as XML, adding a parent popup and hidden fields only in edit mode. submitSection
 * calls DMO_MODELS.MODELADDEDIT with an argument list that depends on the same mode, then
 * redirects with the ids and mode. Each section sets iAuthRoles and iLanguageIdx itself, so none
 * relies on fields left by another.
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

public class DMOModelAddEdit extends Dialog {
  @Override
  protected void initialize() {
    setLegacyMode(false);
  }

  @Override
  protected void loadSection() {
    // A null role annotation means no restriction. Otherwise the current role must be one of the
    // comma-separated names. Both sides are wrapped in commas so only whole names match: with
    // roles "admin,editor", role "editor" finds ",editor," in ",admin,editor," but role "edit"
    // does not. An empty annotation gives ",,", which matches no non-empty role.
    iAuthRoles = getAnnotation("role");
    // iAuthRoles has a comma separated list of rolenames, possibly empty.
    if (iAuthRoles != null) {
      String lRole =  getRole();
      log4j.info("Current role: "+ getRole());
      log4j.info("Required roles: "+ iAuthRoles);

      // A null or empty role fails here with its own message, before the list lookup runs.
      if (lRole == null || lRole.equals("")){
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      }
      else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }
    // The index selects a column of cTranslations. Column 0 holds the keys and lines up with the
    // null entry of cLanguages; columns 1 and 2 hold the nl and en texts.
    iLanguageIdx = getLanguageIdx(cLanguages);
    // Both values are resolved without escaping and concatenated with empty strings, so each is
    // stored as a String.
    Assign lAssign1 = newAssign();
    lAssign1.start();
    lAssign1.assign("P_MOD_ID", ""+resolve("%P_MOD_ID%", Dialog.ESCAPING.NONE)+"");
    lAssign1.assign("P_PARENT_ID", ""+resolve("%P_PARENT_ID%", Dialog.ESCAPING.NONE)+"");
    lAssign1.finish();
    // Edit mode only. The first query's column names match variables that dialogSection prints,
    // such as MODEL_NAME, PARENT_ID, OWNER, DESCRIPTION and DEFAULT_DOCUMENT_ID.
    if (!resolve("%P_MOD_ID%").equals("")) {
      Sql lSql2 = newSql();
      lSql2.start();
      lSql2.append("SELECT	MODEL_ID, MODEL_NAME, PARENT_ID, OWNER, CREATED_BY, CREATED_DATE, MODIFIED_DATE,\n");
      lSql2.append("ORG_ID, DESCRIPTION, DEFAULT_DOCUMENT_ID\n");
      // Parameters bind in the order added, so the model id fills the first ? and the user id the
      // second.
      lSql2.addParameters(resolve("%P_MOD_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql2.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql2.append("FROM TABLE(DMO_MODELS.MODELBYID(?, ?))\n");
      lSql2.finish();
      Sql lSql3 = newSql();
      // The id "listmod" is what the Loop in dialogSection iterates with setOver. The LST_ aliases
      // keep these columns distinct from MODEL_ID and MODEL_NAME of the first query.
      lSql3.setId("listmod");
      lSql3.start();
      lSql3.append("SELECT	MODEL_ID \"LST_MODEL_ID\",\n");
      lSql3.append("MODEL_NAME \"LST_MODEL_NAME\"\n");
      lSql3.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql3.append("FROM TABLE(DMO_MODELS.MODELLIST(?))\n");
      lSql3.finish();
    }
  }

  @Override
  protected void dialogSection() {
    iAuthRoles = getAnnotation("role");
    // iAuthRoles has a comma separated list of rolenames, possibly empty.
    if (iAuthRoles != null) {
      String lRole =  getRole();
      log4j.info("Current role: "+ getRole());
      log4j.info("Required roles: "+ iAuthRoles);

      if (lRole == null || lRole.equals("")){
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      }
      else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }
    iLanguageIdx = getLanguageIdx(cLanguages);
    // The diag root carries the translated caption from row 0 and page settings resolved from
    // variables.
    print("<diag revision=\"$Revision: 1.4 $\" name=\""+cTranslations[0][iLanguageIdx]+"\" klantlogo=\"");
    print(resolve("%COMM_LOGO%"));
    print("\" id=\"");
    print(resolve("%cddid%"));
    print("\" debug=\"");
    print(resolve("%DD_DIAG_DEBUG%"));
    print("\" css=\"");
    // The CSS variable name is built from cmode: with cmode "X", this resolves "%X_CSS%".
    print(resolve("%"+resolve("%cmode%")+"_CSS%"));
    print("\" user=\"");
    print(resolve("%cusername%"));
    print("\" base=\"");
    print(resolve("%DD_PUB_BASE_URL%"));
    print("/\" sub_base=\"");
    print(resolve("%DD_SUB_NAME%"));
    print("\">");
    print("<attrset>");
    print("<attr id=\"FDBACK_OK\" fieldtype=\"label\" subtype=\"feedbackoktext\" fspan=\"2\" align=\"center\">");
    print("<content>");
    print(resolve("%FEEDBACK_OK%"));
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr id=\"FDBACK_ERROR\" fieldtype=\"label\" subtype=\"feedbackerrortext\" fspan=\"2\" align=\"center\">");
    print("<content>");
    print(resolve("%FEEDBACK_ERROR%"));
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    // The save button's id CMD_SAVE is the target that submitSection checks before calling the
    // procedure.
    print("<attr id=\"CMD_SAVE\" fieldtype=\"submit_button\" button_label=\""+cTranslations[1][iLanguageIdx]+"\" fspan=\"1\">");
    print("</attr>");
    print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\""+cTranslations[2][iLanguageIdx]+"\" fspan=\"1\">");
    print("<content>");
    // The back button's content is the DD_URL value with "=endstream" appended directly after it.
    print(resolve("%DD_URL%"));
    print("=endstream");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr fieldtype=\"whitespace\" lspan=\"2\">");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr fieldtype=\"thinstripe\" lspan=\"2\">");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr fieldtype=\"text\" id=\"MODEL_NAME\" label=\""+cTranslations[3][iLanguageIdx]+"\">");
    print("<content>");
    print(resolve("%MODEL_NAME%"));
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr fieldtype=\"textarea\" id=\"DESCRIPTION\" cols=\"60\" rows=\"4\" max_length=\"250\" label=\""+cTranslations[4][iLanguageIdx]+"\">");
    print("<content>");
    print(resolve("%DESCRIPTION%"));
    print("</content>");
    print("</attr>");
    print("</attrset>");
    // Edit mode. The popup lists a fixed item with value 0 (row 6 label), then one item per
    // listmod row. Its content is the model's current PARENT_ID.
    if (!resolve("%P_MOD_ID%").equals("")) {
      print("<attrset>");
      print("<attr id=\"P_PARENT_ID\" fieldtype=\"popup\" label=\""+cTranslations[5][iLanguageIdx]+"\">");
      print("<item value=\"0\" label=\""+cTranslations[6][iLanguageIdx]+"\">");
      print("</item>");
      Loop lLoop34 = newLoop();
      lLoop34.setOver("listmod");
      lLoop34.start();
      while (lLoop34.isTrue()) {
        print("<item value=\"");
        print(resolve("%LST_MODEL_ID%"));
        print("\" label=\"");
        print(resolve("%LST_MODEL_NAME%"));
        print("\">");
        print("</item>");
      }
      lLoop34.finish();
      print("<content>");
      print(resolve("%PARENT_ID%"));
      print("</content>");
      print("</attr>");
      print("</attrset>");
      // These hidden fields carry P_MOD_ID, OWNER and DEFAULT_DOCUMENT_ID through to
      // submitSection, which passes them to the edit call.
      print("<attrset>");
      print("<attr fieldtype=\"hidden\" id=\"P_MOD_ID\">");
      print("<content>");
      print(resolve("%P_MOD_ID%"));
      print("</content>");
      print("</attr>");
      print("<attr fieldtype=\"hidden\" id=\"OWNER\">");
      print("<content>");
      print(resolve("%OWNER%"));
      print("</content>");
      print("</attr>");
      print("<attr fieldtype=\"hidden\" id=\"DEFAULT_DOCUMENT_ID\">");
      print("<content>");
      print(resolve("%DEFAULT_DOCUMENT_ID%"));
      print("</content>");
      print("</attr>");
      print("</attrset>");
    }
    else {
      // Add mode has no popup, so the incoming P_PARENT_ID is only passed through as a hidden
      // field.
      print("<attr fieldtype=\"hidden\" id=\"P_PARENT_ID\">");
      print("<content>");
      print(resolve("%P_PARENT_ID%"));
      print("</content>");
      print("</attr>");
    }
    print("</diag>");
  }

  @Override
  protected void submitSection() {
    iAuthRoles = getAnnotation("role");
    // iAuthRoles has a comma separated list of rolenames, possibly empty.
    if (iAuthRoles != null) {
      String lRole =  getRole();
      log4j.info("Current role: "+ getRole());
      log4j.info("Required roles: "+ iAuthRoles);

      if (lRole == null || lRole.equals("")){
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      }
      else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }
    iLanguageIdx = getLanguageIdx(cLanguages);
    // Add mode. The procedure runs only when the target is exactly CMD_SAVE. A null target gives
    // ",null,", which does not match.
    if (resolve("%P_MOD_ID%").equals("")) {
      if (",CMD_SAVE,".contains("," + getTarget() + ",")) {
        Sql lSql50 = newSql();
        lSql50.start();
        lSql50.append("BEGIN\n");
        lSql50.append("DMO_MODELS.MODELADDEDIT(\n");
        // In add mode the first argument is an OUT parameter named P_MOD_ID rather than an input
        // value.
        lSql50.addParameters("P_MOD_ID", Sql.InOutType.OUT);
        lSql50.append("?,\n");
        lSql50.addParameters(resolve("%MODEL_NAME%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql50.append("?,\n");
        // The user id fills both the third and fourth positions here. The sixth position is NULL.
        lSql50.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql50.append("?,\n");
        lSql50.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql50.append("?,\n");
        lSql50.addParameters(resolve("%DESCRIPTION%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql50.append("?,\n");
        lSql50.append("NULL,\n");
        lSql50.addParameters(resolve("%P_PARENT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql50.append("?,\n");
        lSql50.addParameters("P_RESULT", Sql.InOutType.OUT);
        lSql50.append("?\n");
        lSql50.append(");\n");
        lSql50.append("END;\n");
        lSql50.finish();
      }
    }
    else {
      // Edit mode, also gated on CMD_SAVE. Compared with add mode, position three takes OWNER,
      // position four is NULL, and position six takes DEFAULT_DOCUMENT_ID.
      if (",CMD_SAVE,".contains("," + getTarget() + ",")) {
        Sql lSql51 = newSql();
        lSql51.start();
        lSql51.append("BEGIN\n");
        lSql51.append("DMO_MODELS.MODELADDEDIT(\n");
        lSql51.addParameters(resolve("%P_MOD_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql51.append("?,\n");
        lSql51.addParameters(resolve("%MODEL_NAME%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql51.append("?,\n");
        lSql51.addParameters(resolve("%OWNER%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql51.append("?,\n");
        lSql51.append("NULL,\n");
        lSql51.addParameters(resolve("%DESCRIPTION%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql51.append("?,\n");
        lSql51.addParameters(resolve("%DEFAULT_DOCUMENT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql51.append("?,\n");
        lSql51.addParameters(resolve("%P_PARENT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql51.append("?,\n");
        // P_RESULT is an OUT parameter in the last position in both modes.
        lSql51.addParameters("P_RESULT", Sql.InOutType.OUT);
        lSql51.append("?\n");
        lSql51.append(");\n");
        lSql51.append("END;\n");
        lSql51.finish();
      }
    }
    // The redirect runs whatever the target was, including when no procedure call was made. Each
    // value is URL-escaped before being joined into the query string.
    Redirect lRedirect52 = newRedirect();
    lRedirect52.start();
    lRedirect52.append("cddid="+resolve("%cddid%", Dialog.ESCAPING.URL)+"&P_PARENT_ID="+resolve("%P_PARENT_ID%", Dialog.ESCAPING.URL)+"&P_MOD_ID="+resolve("%P_MOD_ID%", Dialog.ESCAPING.URL)+"&cmode="+resolve("%cmode%", Dialog.ESCAPING.URL)+"");
    lRedirect52.finish();
  }

  /**
   * Set at the start of each section from getLanguageIdx and used as the column of cTranslations.
   */
  private int iLanguageIdx;
  /**
   * Holds the "role" annotation, read again at the start of each section.
   */
  private String iAuthRoles;
  private static Logger log4j = Log4jUtil.createLogger();

  private static final String[] cLanguages = {null,"nl","en"};
  /**
   * Rows are indexed by the numbers in the row comments. Row 0 holds the same caption key in every
   * column.
   */
  private static final String[][] cTranslations = {
    //        #						Dutch					English
    /* 0 */ {"DMOModelAddEdit.cap", "DMOModelAddEdit.cap", "DMOModelAddEdit.cap"},
    /* 1 */ {"DMOSave.btn",			"Opslaan",				"Save"},
    /* 2 */ {"DMOCancel.btn",		"Annuleer",				"Cancel"},
    /* 3 */ {"DMOModelName.lbl",	"Naam",					"Name"},
    /* 4 */ {"DMOModelDescr.lbl",	"Omschrijving",	"Description"},
    /* 5 */ {"DMOParent.lbl",		"Bovenliggend",	"Parent"},
    /* 6 */ {"Select.cmd",      "Selecteer",   "Select"}
  };
}
