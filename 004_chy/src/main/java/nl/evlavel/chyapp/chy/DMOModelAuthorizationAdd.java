/*
 * Lets a user grant a model entity's permission to user groups, across the three sections of one
 * dialog. loadSection checks the role and fills LOCK_LIB, LOCK_USERMANAGEMENT and SEARCHMODE. On
 * target SEARCH it also runs the ug_list query for groups that neither have an ACL row for
 * P_MOD_ID nor own it. dialogSection prints the dialog as XML: a back button, a search bar and, on
 * SEARCH, a multi-select table of ug_list rows with an add button. submitSection either writes one
 * permission per selected D_USER_ID and returns to DMOModelAuthorization, or turns a search into a
 * redirect with target=SEARCH that re-enters this dialog.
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

@SuppressWarnings("PMD.AppendCharacterWithChar")
public class DMOModelAuthorizationAdd extends Dialog {

  /**
   * Index 0 is null so these slots line up with the cTranslations columns, where column 0 holds
   * the key and columns 1 and 2 hold the Dutch and English text.
   */
  private static final String[] cLanguages = { null, "nl", "en"

};


  /**
   * dialogSection reads rows by fixed row number, so inserting or reordering rows shifts every
   * label; iLanguageIdx picks the column.
   */
  private static final String[][] cTranslations = {
      { "DMOModelAuthorizationAdd.cap", "Toevoegen authorizatie", "Add authoriation"

  }, { "DMOBack.btn", "Terug", "Back"

  }, { "DMOName.lbl", "Naam", "Name"

  }, { "DMONickname.lbl", "Verkorte naam", "Nickname"

  }, { "DMOGroup.lbl", "Groep", "Group"

  }, { "DMOOrganization.lbl", "Organisatie", "Organization"

  }, { "DMOStartsWith.lbl", "begint met", "starts with"

  }, { "DMODisplayName.lbl", "DMODisplayName.lbl", "DMODisplayName.lbl"

  }, { "DMOLogin.lbl", "DMOLogin.lbl", "DMOLogin.lbl"

  }, { "DMOAdd.btn", "Toevoegen", "Add"

  }

};
  /**
   * Set from getLanguageIdx at the start of each section and used as the column index into
   * cTranslations.
   */
  private int iLanguageIdx;
  /**
   * Comma-separated role list from the dialog's "role" annotation; null means no role check is
   * done.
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
    // The same role gate opens each of the three sections: with no annotation anyone passes,
    // otherwise the current role must be non-empty and appear as a whole entry in the list.
    this.iAuthRoles = this.getAnnotation("role");
    if (this.iAuthRoles != null) {
      String lRole = this.getRole();
      log4j.info("Current role: " + this.getRole());
      log4j.info("Required roles: " + this.iAuthRoles);
      if (lRole == null || lRole.equals("")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      }
      // Wrapping both sides in commas forces whole-entry matches: with roles "admin,editor", role
      // "editor" finds ",editor," in ",admin,editor," but role "edit" finds nothing and is
      // refused.
      if (!("," + this.iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }

    this.iLanguageIdx = this.getLanguageIdx(cLanguages);

    Assign lAssign1 = newAssign();
    lAssign1.setDefault("true");
    lAssign1.start();

    lAssign1.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%", ESCAPING.NONE) + "");
    // LOCK_USERMANAGEMENT takes its value from EXTERNAL_USERMANAGEMENT, not from a variable of its
    // own name.
    lAssign1.assign("LOCK_USERMANAGEMENT", ""
        + resolve("%EXTERNAL_USERMANAGEMENT%", ESCAPING.NONE)
        + "");

    lAssign1.finish();

    Assign lAssign2 = newAssign();
    // The default "0!UG_NAME" matches the value of the first popup item in dialogSection.
    lAssign2.setDefault("0!UG_NAME");
    lAssign2.start();
    lAssign2.assign("SEARCHMODE", "" + resolve("%SEARCHMODE%", ESCAPING.NONE) + "");
    lAssign2.finish();

    // The comma-wrapped test matches only a target of exactly SEARCH, which the CMD_SEARCH
    // redirect in submitSection puts in the URL.
    if (",SEARCH,".contains("," + this.getTarget() + ",")) {

      // Each addParameters call comes before the text holding its placeholder, so the bind order
      // equals the order of the six question marks: user id, SEARCHMODE twice, SEARCHTERM, then
      // P_MOD_ID twice.
      Sql lSql3 = newSql();
      lSql3.setId("ug_list");
      lSql3.start();
      lSql3.append("select *\n");
      // Values use ESCAPING.NONE because they go in as bind parameters, not as SQL text.
      lSql3.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
      lSql3.append("from table(dmo_authorization.search(CAST(? AS NUMBER),\n");
      // SEARCHMODE has the form number!column; for "1!UG_NAME" element 1 with '!' as separator is
      // passed through TO_NUMBER, giving 1, and element 2 gives UG_NAME.
      lSql3.addParameters(resolve("%SEARCHMODE%", ESCAPING.NONE), Sql.InOutType.IN);
      lSql3.append("TO_NUMBER(LIST_ELEMENT(CAST(? AS VARCHAR2(30)),1,'!')),\n");
      lSql3.addParameters(resolve("%SEARCHMODE%", ESCAPING.NONE), Sql.InOutType.IN);
      lSql3.append("LIST_ELEMENT(CAST(? AS VARCHAR2(30)),2,'!'),\n");
      lSql3.addParameters(resolve("%SEARCHTERM%", ESCAPING.NONE), Sql.InOutType.IN);
      lSql3.append("CAST(? AS VARCHAR2(256))\n");
      lSql3.append(")) u\n");
      // The two NOT EXISTS clauses drop groups that already have an ACL row on this entity and the
      // group that owns it, so only groups still to be added are listed.
      lSql3.append("WHERE ( NOT EXISTS (SELECT 1\n");
      lSql3.append("FROM dmo_entity_acl a\n");
      lSql3.addParameters(resolve("%P_MOD_ID%", ESCAPING.NONE), Sql.InOutType.IN);
      lSql3.append("WHERE a.ug_id = u.ug_id AND a.entity_id = ?)\n");
      lSql3.append("AND NOT EXISTS (SELECT 1\n");
      lSql3.append("FROM dmo_entity e\n");
      lSql3.addParameters(resolve("%P_MOD_ID%", ESCAPING.NONE), Sql.InOutType.IN);
      lSql3.append("WHERE e.owner = u.ug_id AND e.entity_id = ?)\n");
      lSql3.append(")\n");
      lSql3.append("order by ug_name\n");
      lSql3.finish();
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

    print("<diag revision=\"$Revision: 1.5 $\" name=\"" + cTranslations[0][this.iLanguageIdx] + "\" klantlogo=\"");
    print(resolve("%COMM_LOGO%"));
    print("\" id=\"");
    print(resolve("%cddid%"));
    print("\" debug=\"");
    print(resolve("%DD_DIAG_DEBUG%"));
    print("\" css=\"");
    // The stylesheet variable name is built from cmode: with cmode "X" the inner resolve yields
    // "%X_CSS%", which is then resolved again.
    print(resolve("%" + resolve("%cmode%") + "_CSS%"));
    print("\" user=\"");
    print(resolve("%cusername%"));
    print("\" base=\"");
    print(resolve("%DD_PUB_BASE_URL%"));
    print("/\" sub_base=\"");
    print(resolve("%DD_SUB_NAME%"));
    print("\">");

    print("<attrset>");
    print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\""
        + cTranslations[1][this.iLanguageIdx]
        + "\" fspan=\"1\">");
    print("<content>");
    print(resolve("%DD_URL%"));
    // The ampersand is written as &amp; because the URL sits inside XML content.
    print("=DMOModelAuthorization&amp;P_MOD_ID=");
    print(resolve("%P_MOD_ID%"));
    print("</content>");
    print("</attr>");
    print("</attrset>");

    print("<attrset>");
    // P_MOD_ID travels as a hidden field so submitSection can resolve it for the permission calls
    // and the redirects.
    print("<attr fieldtype=\"hidden\" id=\"P_MOD_ID\">");
    print("<content>");
    print(resolve("%P_MOD_ID%"));
    print("</content>");
    print("</attr>");
    print("</attrset>");

    print("<attrset>");
    // Item values use the number!column form that the ug_list query splits, and the content
    // preselects the current SEARCHMODE.
    print("<attr fieldtype=\"popup\" id=\"SEARCHMODE\">");
    print("<item value=\"0!UG_NAME\" label=\""
        + cTranslations[2][this.iLanguageIdx]
        + "\">");
    print("</item>");
    print("<item value=\"0!DISPLAYNAME\" label=\""
        + cTranslations[3][this.iLanguageIdx]
        + "\">");
    print("</item>");
    print("<item value=\"1!UG_NAME\" label=\"" + cTranslations[4][this.iLanguageIdx] + "\">");
    print("</item>");
    print("<item value=\"3!UG_NAME\" label=\"" + cTranslations[5][this.iLanguageIdx] + "\">");
    print("</item>");
    print("<content>");
    print(resolve("%SEARCHMODE%"));
    print("</content>");
    print("</attr>");
    print("<attr fieldtype=\"text\" id=\"SEARCHTERM\" label=\""
        + cTranslations[6][this.iLanguageIdx]
        + "\">");
    print("<content>");
    print(resolve("%SEARCHTERM%"));
    print("</content>");
    print("</attr>");
    // Its id CMD_SEARCH is the target value submitSection tests for the search redirect.
    print("<attr fieldtype=\"graph_submit_button\" id=\"CMD_SEARCH\" href=\"");
    print(resolve("%DD_PUB_BASE_URL%"));
    print("/images/icons/magnifier.png\" fspan=\"1\" align=\"right\">");
    print("</attr>");
    print("</attrset>");
    // Uses equals where loadSection uses the comma test; both select the SEARCH target, so this
    // table prints only on the pass where ug_list was queried.
    if (this.getTarget().equals("SEARCH")) {
      // Print result of SQL result set "ug_list"
      print("<attrset>");
      print("<attr fieldtype=\"whitespace\" lspan=\"2\">");
      print("</attr>");
      print("</attrset>");

      print("<attrset>");
      print("<attr fieldtype=\"thinstripe\" fspan=\"3\">");
      print("</attr>");
      print("</attrset>");

      print("<attrset>");
      // submitSection loops over D_USER_ID, so each selected item value, a UG_ID, feeds one
      // set_permission call.
      print("<attr fieldtype=\"table_multi_sel\" id=\"D_USER_ID\" fspan=\"3\">");
      print("<header>");
      print(""
          + cTranslations[7][this.iLanguageIdx]
          + "");
      print("</header>");
      print("<header>");
      print("" + cTranslations[8][this.iLanguageIdx] + "");
      print("</header>");

      Loop lLoop40 = newLoop();
      lLoop40.setOver("ug_list");
      lLoop40.start();
      // Each pass prints one ug_list row: the value is UG_ID, the first label shows UG_ICON beside
      // DISPLAYNAME and the second shows UG_NAME, matching the order of the two headers.
      while (lLoop40.isTrue()) {
        print("<item value=\"");
        print(resolve("%UG_ID%"));
        print("\">");
        print("<label image=\"images/icons/");
        print(resolve("%UG_ICON%"));
        print("\">");
        print(resolve("%DISPLAYNAME%"));
        print("</label>");
        print("<label>");
        print(resolve("%UG_NAME%"));
        print("</label>");
        print("</item>");
      }

      lLoop40.finish();

      print("</attr>");
      print("</attrset>");

      print("<attrset>");
      // CMD_ADD is the target that makes submitSection write the permissions.
      print("<attr fieldtype=\"submit_button\" id=\"CMD_ADD\" button_label=\""
          + cTranslations[9][this.iLanguageIdx]
          + "\" fspan=\"1\">");
      print("</attr>");
      print("</attrset>");
    }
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

    if (",CMD_ADD,".contains("," + this.getTarget() + ",")) {

      // One anonymous block runs per D_USER_ID value; the literal 1 is fixed in the call text and
      // P_RESULT comes back as an OUT parameter.
      Loop lLoop44 = newLoop();
      lLoop44.setOver("D_USER_ID");
      lLoop44.start();
      while (lLoop44.isTrue()) {

        Sql lSql43 = newSql();
        lSql43.start();
        lSql43.append("BEGIN\n");
        // Bind order must follow the three placeholders: entity id, group id, then the OUT result.
        lSql43.addParameters(resolve("%P_MOD_ID%", ESCAPING.NONE), Sql.InOutType.IN);
        lSql43.addParameters(resolve("%D_USER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
        lSql43.addParameters("P_RESULT", Sql.InOutType.OUT);
        lSql43.append("dmo_entities.set_permission(?,?,1,?);\n");
        lSql43.append("END;\n");
        lSql43.finish();
      }

      lLoop44.finish();
    }

    // A second CMD_ADD test after the loop means the redirect back to DMOModelAuthorization comes
    // only after all permissions are written; return ends the section there.
    if (",CMD_ADD,".contains("," + this.getTarget() + ",")) {
      Redirect lRedirect45 = newRedirect();
      lRedirect45.start();
      lRedirect45.append("cddid=DMOModelAuthorization&P_MOD_ID="
          + resolve("%P_MOD_ID%", ESCAPING.URL)
          + "");
      lRedirect45.finish();
      return;
    }

    // A search is not answered directly: the redirect reloads this dialog with SEARCHMODE,
    // SEARCHTERM and target=SEARCH URL-escaped in the query, which makes loadSection run ug_list.
    if (",CMD_SEARCH,".contains("," + this.getTarget() + ",")) {
      Redirect lRedirect46 = newRedirect();
      lRedirect46.start();
      lRedirect46.append("cddid="
          + resolve("%cddid%", ESCAPING.URL)
          + "&P_MOD_ID="
          + resolve("%P_MOD_ID%", ESCAPING.URL)
          + "&SEARCHMODE="
          + resolve("%SEARCHMODE%", ESCAPING.URL)
          + "&SEARCHTERM="
          + resolve("%SEARCHTERM%", ESCAPING.URL)
          + "&target=SEARCH");
      lRedirect46.finish();
      return;
    }
  }
}
