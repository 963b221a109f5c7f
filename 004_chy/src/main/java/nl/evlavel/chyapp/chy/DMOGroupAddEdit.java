/*
 * Shows a form for adding or editing a user group and saves it through a database procedure.
 * loadSection copies the feedback texts into named values, loads the group when P_UG_ID is given,
 * and registers the organization list query under the id "listorg". dialogSection prints the form
 * markup from those names, and its organization loop reads the "listorg" rows. submitSection runs
 * only for the CMD_SAVE target: it calls the save procedure, turns its result into a RES_n target
 * and redirects on it. Each section first repeats the same role check and picks the language
 * column for the translation table.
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

/**
 * This is generated code.
 */

public class DMOGroupAddEdit extends Dialog {

  /**
   * Column index into cTranslations, recomputed at the start of every section rather than carried
   * over between them.
   */
  private int iLanguageIdx;
  /**
   * Comma-separated role list from the "role" annotation; null means the dialog is open to any
   * role.
   */
  private String iAuthRoles;

  private static Logger log4j = Log4jUtil.createLogger ();

  @Override
  protected void initialize () {
    setLegacyMode (false);
  };

  @Override
  protected void loadSection () {
// roles, if defined,  and role are determined
    iAuthRoles = this.getAnnotation ("role");
    // The list and the role are both wrapped in commas, so only a whole entry matches: for roles
    // "admin,editor" the role "edit" is rejected because ",admin,editor," has no ",edit,". Spaces
    // are not trimmed, so "admin, editor" does not match "editor".
    if (iAuthRoles != null) {
      String lRole = this.getRole ();
      log4j.info("Current role: " + this.getRole());
      log4j.info("Required roles: "+iAuthRoles);
      if (lRole == null || lRole.equals("")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      } else if (! ("," + iAuthRoles + ",").contains("," + lRole + ",") ) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }

    // The index picks a column of every cTranslations row, in step with cLanguages: 0 is the key
    // column, 1 Dutch and 2 English.
    iLanguageIdx = getLanguageIdx (cLanguages);

    // Stores the unescaped feedback texts under the same names, so the form's two feedback labels
    // print them.
    Assign lAssign1 = newAssign ();
    lAssign1.start ();
    lAssign1.assign ("FEEDBACK_OK", "" + resolve("%FEEDBACK_OK%", ESCAPING.NONE) + "");
    lAssign1.assign ("FEEDBACK_ERROR", "" + resolve("%FEEDBACK_ERROR%", ESCAPING.NONE) + "");
    lAssign1.finish ();

    // The group is loaded only when P_UG_ID is non-empty, which is the edit case; with an empty
    // P_UG_ID the form opens without a group lookup, for a new group.
    if ( ! resolve("%P_UG_ID%").equals("")) {
      Sql lSql2 = newSql ();
      lSql2.start ();
      lSql2.append ("SELECT\n");
      lSql2.append ("UG_ID			GROUP_ID,\n");
      lSql2.append ("UG_NAME			GROUP_NAME,\n");
      lSql2.append ("DISPLAYNAME		GROUP_DISPLAYNAME,\n");
      lSql2.append ("ORG_ID			GROUP_ORG_ID\n");
      // Parameters bind to the "?" marks in the order they are added, so the user id must come
      // before the group id to match groupbyid(?,?).
      lSql2.addParameters (resolve("%THIS_USER_ID%", ESCAPING.NONE), Sql.InOutType.IN);

      lSql2.addParameters (resolve("%P_UG_ID%", ESCAPING.NONE), Sql.InOutType.IN);
      lSql2.append ("FROM TABLE(DMO_AUTHORIZATION.groupbyid(?,?))\n");
      lSql2.finish ();
    }

    Sql lSql3 = newSql ();
    // The id "listorg" is the name that the organization loop in dialogSection iterates over.
    lSql3.setId ("listorg");
    lSql3.start ();
    lSql3.append ("SELECT\n");
    lSql3.append ("ORG_ID 		LST_ORG_ID,\n");
    lSql3.append ("ORG_NAME 	LST_ORG_NAME\n");
    lSql3.append ("FROM DMO_ORGANIZATION\n");
    lSql3.finish ();

  }

  @Override
  protected void dialogSection () {
// roles, if defined,  and role are determined
    iAuthRoles = this.getAnnotation ("role");
    if (iAuthRoles != null) {
      String lRole = this.getRole ();
      log4j.info("Current role: " + this.getRole());
      log4j.info("Required roles: "+iAuthRoles);
      if (lRole == null || lRole.equals("")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      } else if (! ("," + iAuthRoles + ",").contains("," + lRole + ",") ) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }

    iLanguageIdx = getLanguageIdx (cLanguages);

    print ("<diag revision=\"$Revision: 1.4 $\" name=\"" + cTranslations[0][iLanguageIdx] + " "); //title translation
    print (resolve ("%GROUP_NAME%"));
    print ("\" klantlogo=\"");
    print (resolve ("%COMM_LOGO%"));
    print ("\" id=\"");
    print (resolve ("%cddid%"));
    print ("\" debug=\"");
    print (resolve ("%DD_DIAG_DEBUG%"));
    print ("\" css=\"");
    // Two-step lookup: the value of cmode names the stylesheet variable. For example, a cmode of
    // "X" resolves "%X_CSS%".
    print (resolve ("%" + resolve ("%cmode%") + "_CSS%"));
    print ("\" user=\"");
    print (resolve ("%cusername%"));
    print ("\" base=\"");
    print (resolve ("%DD_PUB_BASE_URL%"));
    print ("/\" sub_base=\"");
    print (resolve ("%DD_SUB_NAME%"));
    print ("\">");
    print ("<attrset>");
    print ("<attr id=\"FDBACK_OK\" fieldtype=\"label\" subtype=\"feedbackoktext\" fspan=\"2\" align=\"center\">");
    print ("<content>");
    print (resolve ("%FEEDBACK_OK%"));
    print ("</content>");
    print ("</attr>");
    print ("</attrset>");
    print ("<attrset>");
    print ("<attr id=\"FDBACK_ERROR\" fieldtype=\"label\" subtype=\"feedbackerrortext\" fspan=\"2\" align=\"center\">");
    print ("<content>");
    print (resolve ("%FEEDBACK_ERROR%"));
    print ("</content>");
    print ("</attr>");
    print ("</attrset>");
    print ("<attrset>");
    // The group name must be 1 to 50 characters long.
    print ("<attr id=\"GROUP_NAME\" fieldtype=\"text\" label=\"" + cTranslations[1][iLanguageIdx] + ":\"" + " validate=\"length|1|50|bok\">"); //label translation
    print ("<content>");
    print (resolve ("%GROUP_NAME%"));
    print ("</content>");
    print ("</attr>");
    print ("<attr fieldtype=\"hidden\" id=\"GROUP_ID\">");
    print ("<content>");
    print (resolve ("%GROUP_ID%"));
    print ("</content>");
    print ("</attr>");
    print ("</attrset>");
    print ("<attrset>");
    print ("<attr id=\"ORG_ID\" fieldtype=\"popup\" label=\"" + cTranslations[2][iLanguageIdx] + ":\"" + " validate=\"select\">"); //label translation
    // The empty-value first entry, combined with validate="select", means an organization has to
    // be picked.
    print ("<item value=\"\" label=\"" + cTranslations[3][iLanguageIdx] + "\">"); //header translation
    print ("</item>");
    // Adds one option per "listorg" row, taking the value from LST_ORG_ID and the label from
    // LST_ORG_NAME.
    Loop lLoop24 = newLoop ();
    lLoop24.setOver ("listorg");
    lLoop24.start ();
    while (lLoop24.isTrue ()) {
      print ("<item value=\"");
      print (resolve ("%LST_ORG_ID%"));
      print ("\" label=\"");
      print (resolve ("%LST_ORG_NAME%"));
      print ("\">");
      print ("</item>");
    }
    lLoop24.finish ();
    // The current GROUP_ORG_ID is written as the field content. When no group was loaded, it is
    // whatever that name resolves to.
    print ("<content>");
    print (resolve ("%GROUP_ORG_ID%"));
    print ("</content>");
    print ("</attr>");
    print ("</attrset>");
    print ("<attrset>");
    print ("<attr id=\"DISPLAYNAME\" fieldtype=\"text\" label=\"" + cTranslations[4][iLanguageIdx] + ":\"" + ">"); //label translation
    print ("<content>");
    print (resolve ("%GROUP_DISPLAYNAME%"));
    print ("</content>");
    print ("</attr>");
    print ("</attrset>");
    print ("<attrset>");
    print ("<attr id=\"CMD_SAVE\" fieldtype=\"submit_button\" button_label=\"" + cTranslations[5][iLanguageIdx] + "\"" + " fspan=\"1\" mode=\"bottom\">"); //button translation
    print ("</attr>");
    print ("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" + cTranslations[6][iLanguageIdx] + "\"" + " fspan=\"1\" mode=\"bottom\">"); //button translation
    print ("<content>");
    // The back button points to DD_URL with "=endstream" appended.
    print (resolve ("%DD_URL%"));
    print ("=endstream");
    print ("</content>");
    print ("</attr>");
    print ("</attrset>");
    print ("</diag>");
  }

  @Override
  protected void submitSection () {
// roles, if defined,  and role are determined
    iAuthRoles = this.getAnnotation ("role");
    if (iAuthRoles != null) {
      String lRole = this.getRole ();
      log4j.info("Current role: " + this.getRole());
      log4j.info("Required roles: "+iAuthRoles);
      if (lRole == null || lRole.equals("")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      } else if (! ("," + iAuthRoles + ",").contains("," + lRole + ",") ) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }

    iLanguageIdx = getLanguageIdx (cLanguages);

    // The target list holds a single entry, so this is an exact match on CMD_SAVE.
    if (("," + "CMD_SAVE" + ",").contains("," + getTarget () + ",")) {

      Sql lSql36 = newSql ();
      lSql36.start ();
      lSql36.append ("BEGIN\n");
      lSql36.append ("DMO_AUTHORIZATION.GROUPADDEDIT(\n");
      // Four IN values bind in the order id, name, display name, organization, followed by the OUT
      // value P_RESULT. The append order of the "?" marks must stay the same.
      lSql36.addParameters (resolve("%GROUP_ID%", ESCAPING.NONE), Sql.InOutType.IN);
      lSql36.append ("?,\n");
      lSql36.addParameters (resolve("%GROUP_NAME%", ESCAPING.NONE), Sql.InOutType.IN);
      lSql36.append ("?,\n");
      lSql36.addParameters (resolve("%DISPLAYNAME%", ESCAPING.NONE), Sql.InOutType.IN);
      lSql36.append ("?,\n");
      lSql36.addParameters (resolve("%ORG_ID%", ESCAPING.NONE), Sql.InOutType.IN);
      lSql36.append ("?,\n");
      lSql36.addParameters ("P_RESULT", Sql.InOutType.OUT);
      lSql36.append ("?\n");
      lSql36.append (");\n");
      lSql36.append ("END;\n");
      lSql36.finish ();
    }


    // Replaces the target with "RES_" plus the procedure result, with RES_1 given as the default.
    // For example, a P_RESULT of 0 yields the target "RES_0".
    if (("," + "CMD_SAVE" + ",").contains("," + getTarget () + ",")) {
      Assign lAssign37 = newAssign ();
      lAssign37.setDefault ("RES_1");
      lAssign37.start ();
      lAssign37.assign ("target", "RES_" + resolve("%P_RESULT%", ESCAPING.NONE) + "");
      lAssign37.finish ();
    }

    // RES_0 ends the stream. RES_1 to RES_3 reopen the form with an error. Any other result
    // matches neither branch, so no redirect is made.
    if (("," + "RES_0" + ",").contains("," + getTarget () + ",")) {
      Redirect lRedirect38 = newRedirect ();
      lRedirect38.start ();
      lRedirect38.append ("cddid=endstream");
      lRedirect38.finish ();
    } else if (("," + "RES_1" + "," + "RES_2" + "," + "RES_3" + ",").contains("," + getTarget () + ",")) {
      Redirect lRedirect39 = newRedirect ();
      lRedirect39.start ();
      // Passing GROUP_ID back as P_UG_ID makes loadSection reload the group when the form reopens.
      // The error text is the row 7 entry, which is the same in every column and is not
      // URL-escaped.
      lRedirect39.append ("cddid=DMOGroupAddEdit&P_UG_ID=" + resolve("%GROUP_ID%", ESCAPING.URL) + "&FEEDBACK_ERROR=" + cTranslations[7][iLanguageIdx] + "");
      lRedirect39.finish ();
    }

  }

  /**
   * Order must match the columns of cTranslations.
   */
  private static final String[] cLanguages = { null, "nl", "en" };

  /**
   * Each row holds a key and then the Dutch and English texts. The dialog refers to rows by
   * position: 0 is the title, 1 to 4 are field labels, 5 and 6 are buttons, and 7 is the save
   * error.
   */
  private static final String[][] cTranslations = {
    { "DMOGroupAdd.cap", "Groep", "Group" },
    { "DMOGroupname.lbl", "Groep", "Group" },
    { "DMOOrganizationName.lbl", "Organisatie", "Organization" },
    { "DMOSelect.lbl", "Selekteer", "Select" },
    { "DMOGroupDisplayname.lbl", "Weergave naam", "Displayname" },
    { "DMOSave.btn", "Opslaan", "Save" },
    { "DMOCancel.btn", "Annuleer", "Cancel" },
    { "DMOGroupAddEditError", "DMOGroupAddEditError", "DMOGroupAddEditError" }
  };
}
