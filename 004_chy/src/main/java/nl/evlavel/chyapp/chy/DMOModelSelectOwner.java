/*
 * Shows a form for choosing a new owner for the entity named by P_MOD_ID, then stores the choice.
 * Each of the three sections first repeats the same role check against the comma-separated "role"
 * annotation and then picks the language column. loadSection sets defaults and, only when the
 * target is SEARCH, runs the ug_list query. dialogSection prints the XML form and, on SEARCH, a
 * selection table built by looping over ug_list. submitSection on CMD_SEARCH redirects back here
 * with target=SEARCH so that the next load runs the search; on CMD_CHANGE it reads the entity,
 * calls the stored procedure with the picked D_USER_ID and redirects to DMOModelAuthorization.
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

public class DMOModelSelectOwner extends Dialog {

  /**
   * Column index into cTranslations, recomputed at the start of every section rather than kept
   * between them.
   */
  private int iLanguageIdx;
  private String iAuthRoles;
  private static Logger log4j                = Log4jUtil.createLogger();

  protected void initialize() {
    setLegacyMode(false);
  }

  protected void loadSection() {

    // A null annotation means the dialog has no role restriction. Wrapping both sides in commas
    // matches whole entries only: with roles "admin,editor", the role "edit" gives ",edit,", which
    // is not found, so it is rejected.
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      // A missing or empty role is refused before the list match, with its own message.
      if (lRole == null || lRole.equals("")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      }
      if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }
    iLanguageIdx = getLanguageIdx(cLanguages); 

    // LOCK_LIB and LOCK_USERMANAGEMENT are copied from the resolved variables, and "true" is
    // passed to setDefault for this assign.
    Assign lAssign1 = newAssign(); 
    lAssign1.setDefault("true"); 
    lAssign1.start(); 
    lAssign1.assign("LOCK_LIB", ""+resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE)+""); 
    lAssign1.assign("LOCK_USERMANAGEMENT", ""+resolve("%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE)+""); 
    lAssign1.finish();

    Assign lAssign2 = newAssign(); 
    // The default "0!UG_NAME" equals the first popup item in dialogSection, in the number!column
    // form that the query splits.
    lAssign2.setDefault("0!UG_NAME"); 
    lAssign2.start(); 
    lAssign2.assign("SEARCHMODE", ""+resolve("%SEARCHMODE%", Dialog.ESCAPING.NONE)+""); 
    lAssign2.finish();

    // The comma test is an exact match on the target. ug_list is therefore built only for SEARCH,
    // which is also the only case in which dialogSection loops over it.
    if (",SEARCH,".contains(","+getTarget()+",")) {
      Sql lSql3 = newSql(); 
      lSql3.setId("ug_list"); 
      lSql3.start(); 
      lSql3.append("select *\n"); 
      // Each parameter is added before the text that holds its ?, so the binding order
      // THIS_USER_ID, SEARCHMODE, SEARCHMODE, SEARCHTERM, P_MOD_ID must follow the order of the
      // placeholders.
      lSql3.addParameters(resolve("%THIS_USER_ID%" , Dialog.ESCAPING.NONE),  Sql.InOutType.IN);
      lSql3.append("from table(dmo_authorization.search(CAST(? AS NUMBER),\n"); 
      lSql3.addParameters(resolve("%SEARCHMODE%" , Dialog.ESCAPING.NONE),  Sql.InOutType.IN);
      // SEARCHMODE is split on '!': "0!UG_NAME" gives the number 0 here and "UG_NAME" as the
      // second element.
      lSql3.append("TO_NUMBER(LIST_ELEMENT(CAST(? AS VARCHAR2(30)),1,'!')),\n"); 
      lSql3.addParameters(resolve("%SEARCHMODE%" , Dialog.ESCAPING.NONE),  Sql.InOutType.IN);
      lSql3.append("LIST_ELEMENT(CAST(? AS VARCHAR2(30)),2,'!'),\n"); 
      lSql3.addParameters(resolve("%SEARCHTERM%" , Dialog.ESCAPING.NONE),  Sql.InOutType.IN);
      lSql3.append("CAST(? AS VARCHAR2(256))\n"); 
      lSql3.append(")) u\n"); 
      // Drops every row whose ug_id already owns entity P_MOD_ID, so the current owner is never
      // offered.
      lSql3.append("WHERE ( NOT EXISTS (SELECT 1\n"); 
      lSql3.append("FROM dmo_entity e\n"); 
      lSql3.addParameters(resolve("%P_MOD_ID%" , Dialog.ESCAPING.NONE),  Sql.InOutType.IN);
      lSql3.append("WHERE e.owner = u.ug_id AND e.entity_id = ?)\n"); 
      lSql3.append(")\n"); 
      lSql3.append("order by ug_name\n"); 
      lSql3.finish();
    }
  }

  protected void dialogSection() {
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if (lRole == null || lRole.equals("")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      }
      if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }
    iLanguageIdx = getLanguageIdx(cLanguages); 

    // Values are resolved without an escaping argument here, unlike the NONE used for bound SQL
    // parameters.
    print("<diag revision=\"$Revision: 1.3 $\" "); 
    print("name=\""); 
    print(cTranslations[0][iLanguageIdx]); 
    print("\" ");
    print("klantlogo=\""); 
    print(resolve("%COMM_LOGO%")); 
    print("\" ");
    print("id=\""); 
    print(resolve("%cddid%")); 
    print("\" ");
    print("debug=\""); 
    print(resolve("%DD_DIAG_DEBUG%")); 
    print("\" ");
    print("css=\""); 
    // A two-step lookup: %cmode% is resolved first and then inserted into the name, so a mode of M
    // reads %M_CSS%.
    print(resolve("%"+resolve("%cmode%")+"_CSS%")); 
    print("\" ");
    print("user=\""); 
    print(resolve("%cusername%")); 
    print("\" ");
    print("base=\""); 
    print(resolve("%DD_PUB_BASE_URL%")); 
    print("/\" ");
    print("sub_base=\""); 
    print(resolve("%DD_SUB_NAME%")); 
    print("\">" );
    /* BACK BUTTON */
    print("<attrset>" );
    print("<attr fieldtype=\"hard_url_button\" id=\"back\" ");
    print("button_label=\""); 
    print(cTranslations[1][iLanguageIdx]); 
    print("\" ");
    print("fspan=\"1\">" );
    print("<content>" );
    print(resolve("%DD_URL%")); 
    // Written as &amp; because it sits inside XML content. The Redirect URLs use a plain &
    // instead.
    print("=DMOModelAuthorization&amp;P_MOD_ID=");
    print(resolve("%P_MOD_ID%")); 
    print("</content>" );
    print("</attr>" );
    print("</attrset>" );

    print("<attrset>" );
    // Keeps P_MOD_ID in the form so that it is still available to resolve in submitSection.
    print("<attr fieldtype=\"hidden\" id=\"P_MOD_ID\">" );
    print("<content>" );
    print(resolve("%P_MOD_ID%")); 
    print("</content>" );
    print("</attr>" );
    print("</attrset>" );

    print("<attrset>" );
    /* SEARCHMODE TYPE */
    print("<attr fieldtype=\"popup\" id=\"SEARCHMODE\">" );
    // Both item values use the number!column form that the ug_list query splits on '!'.
    print("<item value=\"0!UG_NAME\" ");
    print("label=\""); 
    print(cTranslations[2][iLanguageIdx]); 
    print("\">" );
    print("</item>" );
    print("<item value=\"0!DISPLAYNAME\" ");
    print("label=\""); 
    print(cTranslations[3][iLanguageIdx]); 
    print("\">" );
    print("</item>" );
    print("<content>" );
    print(resolve("%SEARCHMODE%")); 
    print("</content>" );
    print("</attr>" );
    /* SEARCHTERM */
    print("<attr fieldtype=\"text\" id=\"SEARCHTERM\" ");
    print("label=\""); 
    print(cTranslations[4][iLanguageIdx]); 
    print("\">" );
    print("<content>" );
    print(resolve("%SEARCHTERM%")); 
    print("</content>" );
    print("</attr>" );
    /* SEARCH BUTTON */
    print("<attr fieldtype=\"submit_button\" id=\"CMD_SEARCH\" ");
    print("button_label=\""); 
    print(cTranslations[5][iLanguageIdx]); 
    print("\" ");
    print("fspan=\"1\">" );
    print("</attr>" );
    print("</attrset>" );
    // Same exact-match condition as the query in loadSection, so the table is shown only when
    // ug_list has been built.
    if (getTarget().equals("SEARCH")) {
      /* NEW ROW */
      print("<attrset>" );
      print("<attr fieldtype=\"whitespace\" lspan=\"4\">" );
      print("</attr>" );
      print("</attrset>" );
      /* LINE SPACE */
      print("<attrset>" );
      print("<attr fieldtype=\"thinstripe\" lspan=\"4\">" );
      print("</attr>" );
      print("</attrset>" );
      /* USER SELECTION TABLE */
      print("<attrset>" );
      print("<attr fieldtype=\"table_sel\" id=\"D_USER_ID\" fspan=\"4\">" );
      print("<header>" );
      print(cTranslations[6][iLanguageIdx]); 
      print("</header>" );

      print("<header>" );
      print(cTranslations[7][iLanguageIdx]); 
      print("</header>" );

      // Inside the loop, %UG_ID%, %UG_ICON%, %DISPLAYNAME% and %UG_NAME% resolve against the
      // current ug_list row. The item value UG_ID is what the D_USER_ID table submits.
      Loop lLoop38 = newLoop(); 
      lLoop38.setOver("ug_list"); 
      lLoop38.start(); 
      while (lLoop38.isTrue()) {
        print("<item value=\""); 
        print(resolve("%UG_ID%")); 
        print("\">" );
        print("<label image=\"images/icons/");
        print(resolve("%UG_ICON%")); 
        print("\">" );
        print(resolve("%DISPLAYNAME%")); 
        print("</label>" );
        print("<label>" );
        print(resolve("%UG_NAME%")); 
        print("</label>" );
        print("</item>" );
      }
      lLoop38.finish();
      print("</attr>" );
      print("</attrset>" );
      /* UPDATE BUTTON */
      print("<attrset>" );
      print("<attr fieldtype=\"submit_button\" id=\"CMD_CHANGE\" ");
      print("button_label=\""); 
      print(cTranslations[8][iLanguageIdx]); 
      print("\" ");
      print("fspan=\"1\">" );
      print("</attr>" );
      print("</attrset>" );
    }
    print("</diag>" );
  }

  protected void submitSection() {
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if (lRole == null || lRole.equals("")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      }
      if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }
    iLanguageIdx = getLanguageIdx(cLanguages); 

    // Three separate CMD_CHANGE blocks run in order: load the entity row, call the procedure,
    // redirect.
    if (",CMD_CHANGE,".contains(","+getTarget()+",")) {
      // Runs before the procedure call, which resolves ENTITYTYPE_ID, ENTITY_NAME and CREATED_BY;
      // no code in this class assigns those itself.
      Sql lSql41 = newSql(); 
      lSql41.start(); 
      lSql41.addParameters(resolve("%P_MOD_ID%" , Dialog.ESCAPING.NONE),  Sql.InOutType.IN);
      lSql41.append("SELECT * FROM DMO_ENTITY WHERE entity_id=?\n"); 
      lSql41.finish();
    }

    if (",CMD_CHANGE,".contains(","+getTarget()+",")) {
      Sql lSql42 = newSql(); 
      lSql42.start(); 
      lSql42.append("BEGIN\n"); 
      // Six parameters for six placeholders, in call order. D_USER_ID is the picked owner, and the
      // sixth is the OUT value P_RESULT.
      lSql42.addParameters(resolve("%P_MOD_ID%" , Dialog.ESCAPING.NONE),  Sql.InOutType.IN);
      lSql42.addParameters(resolve("%ENTITYTYPE_ID%" , Dialog.ESCAPING.NONE),  Sql.InOutType.IN);
      lSql42.addParameters(resolve("%ENTITY_NAME%" , Dialog.ESCAPING.NONE),  Sql.InOutType.IN);
      lSql42.addParameters(resolve("%D_USER_ID%" , Dialog.ESCAPING.NONE),  Sql.InOutType.IN);
      lSql42.addParameters(resolve("%CREATED_BY%" , Dialog.ESCAPING.NONE),  Sql.InOutType.IN);
      lSql42.addParameters("P_RESULT", Sql.InOutType.OUT);
      lSql42.append("dmo_entities.entityaddedit(?,?,?,?,?,?);\n"); 
      lSql42.append("END;\n"); 
      lSql42.finish();
    }

    if (",CMD_CHANGE,".contains(","+getTarget()+",")) {

      Redirect lRedirect43 = newRedirect(); 
      lRedirect43.start(); 
      // URL escaping is used here because the value goes into a query string; the SQL values use
      // NONE because they are bound parameters.
      lRedirect43.append("cddid=DMOModelAuthorization&P_MOD_ID=" + resolve("%P_MOD_ID%", Dialog.ESCAPING.URL)+""); 
      lRedirect43.finish();
      // Returning here ends the submit, so the CMD_SEARCH check that follows never runs after a
      // change.
      return;
    }

    if (",CMD_SEARCH,".contains(","+getTarget()+",")) {

      Redirect lRedirect44 = newRedirect(); 
      lRedirect44.start(); 
      // Carries the current search values and adds target=SEARCH, so the next load runs the query
      // and shows the table. %cddid% is the same value that is printed as the diag id.
      lRedirect44.append("cddid=" + resolve("%cddid%", Dialog.ESCAPING.URL)+"&P_MOD_ID=" + resolve("%P_MOD_ID%", Dialog.ESCAPING.URL)+"&SEARCHMODE=" + resolve("%SEARCHMODE%", Dialog.ESCAPING.URL)+"&SEARCHTERM=" + resolve("%SEARCHTERM%", Dialog.ESCAPING.URL)+"&target=SEARCH");
      lRedirect44.finish();
      return;
    }
  }
  /**
   * Index 0 is null and lines up with column 0 of cTranslations, which holds the keys; "nl" and
   * "en" select columns 1 and 2.
   */
  private static final String[] cLanguages = {
         null, "nl", "en"
  };


  /**
   * Rows are read by their number in dialogSection. Rows 0, 6 and 7 repeat the key in every
   * column.
   */
  private static final String[][] cTranslations = {
         {"DMOModelSelectOwner.cap", "DMOModelSelectOwner.cap", "DMOModelSelectOwner.cap"}   //=0
        ,{"DMOBack.btn", "Terug", "Back"}   //=1
        ,{"DMOName.lbl", "Naam", "Name"}   //=2
        ,{"DMONickname.lbl", "Verkorte naam", "Nickname"}   //=3
        ,{"DMOStartsWith.lbl", "begint met", "starts with"}   //=4
        ,{"DMOSearch.btn", "Zoeken", "Search"}   //=5
        ,{"DMODisplayName.lbl", "DMODisplayName.lbl", "DMODisplayName.lbl"}   //=6
        ,{"DMOLogin.lbl", "DMOLogin.lbl", "DMOLogin.lbl"}   //=7
        ,{"DMOChange.btn", "Wijzigen", "Change"}   //=8
  };


}
