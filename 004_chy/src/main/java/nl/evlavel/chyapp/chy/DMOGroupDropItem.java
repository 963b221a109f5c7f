/*
 * Renders one user group as a draggable item. loadSection looks the group up for the current user,
 * and dialogSection prints its id, name and display name inside a dragitem element. The group id
 * is taken from ITEMID through a database expression. submitSection performs only the role check
 * and the language lookup and writes nothing.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * This is generated code.
 */

public class DMOGroupDropItem extends Dialog {

  private int iLanguageIdx;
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
    // Same comma-wrapped check as in the other dialogs: the current role has to equal one whole
    // entry of the annotation list.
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

    // Selects the cTranslations column. Since there is only row 0, any new translated text needs a
    // new row.
    iLanguageIdx = getLanguageIdx (cLanguages);

    Assign lAssign1 = newAssign ();
    lAssign1.start ();
    // Writes the unescaped ITEMID back under its own name before the query reads it.
    lAssign1.assign ("ITEMID", "" + resolve("%ITEMID%", ESCAPING.NONE) + "");
    lAssign1.finish ();

    Sql lSql2 = newSql ();
    lSql2.start ();
    lSql2.append ("SELECT\n");
    lSql2.append ("UG_ID			GROUP_ID,\n");
    lSql2.append ("UG_NAME			GROUP_NAME,\n");
    lSql2.append ("DISPLAYNAME		GROUP_DISPLAYNAME\n");
    lSql2.addParameters (resolve("%THIS_USER_ID%", ESCAPING.NONE), Sql.InOutType.IN);

    lSql2.addParameters (resolve("%ITEMID%", ESCAPING.NONE), Sql.InOutType.IN);
    // Instead of passing ITEMID directly as the group id, it is passed to LIST_ELEMENT with
    // position 3 and separator '_'. The user id must stay the first parameter added.
    lSql2.append ("FROM TABLE(DMO_AUTHORIZATION.groupbyid(?,LIST_ELEMENT(?, 3, '_')))\n");
    lSql2.finish ();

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

    print ("<diag revision=\"$Revision: 1.3 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" klantlogo=\""); //title translation
    print (resolve ("%COMM_LOGO%"));
    print ("\" id=\"");
    print (resolve ("%cddid%"));
    print ("\" debug=\"");
    print (resolve ("%DD_DIAG_DEBUG%"));
    print ("\" css=\"");
    print (resolve ("%" + resolve ("%cmode%") + "_CSS%"));
    print ("\" user=\"");
    print (resolve ("%cusername%"));
    print ("\" base=\"");
    print (resolve ("%DD_PUB_BASE_URL%"));
    print ("/\" sub_base=\"");
    print (resolve ("%DD_SUB_NAME%"));
    print ("\">");
    // The item id is "group_" followed by the group id, and drops on it are handled by
    // handleDropEvent1.
    print ("<dragitem itemid=\"group_");
    print (resolve ("%GROUP_ID%"));
    print ("\" onDrop=\"handleDropEvent1\">");
    print ("<attrset>");
    // Carries the group id as a hidden field next to the two visible label fields.
    print ("<attr fieldtype=\"hidden\" id=\"GROUP_ID\">");
    print ("<content>");
    print (resolve ("%GROUP_ID%"));
    print ("</content>");
    print ("</attr>");
    print ("<attr width=\"100px\" fieldtype=\"labelfield\" nowrap=\"false\">");
    print ("<content>");
    print (resolve ("%GROUP_NAME%"));
    print ("</content>");
    print ("</attr>");
    print ("<attr width=\"100px\" fieldtype=\"labelfield\" nowrap=\"false\">");
    print ("<content>");
    print (resolve ("%GROUP_DISPLAYNAME%"));
    print ("</content>");
    print ("</attr>");
    print ("</attrset>");
    print ("</dragitem>");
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

    // The section ends after the role check and the language lookup. It neither calls the database
    // nor redirects.
    iLanguageIdx = getLanguageIdx (cLanguages);

  }

  /**
   * Kept in step with the single cTranslations row: key, then Dutch, then English.
   */
  private static final String[] cLanguages = { null, "nl", "en" };

  private static final String[][] cTranslations = {
    { "DMOUserAdd.cap", "Gebruiker toevoegen", "" }
  };
}
