/*
 * Fills session state for the logged-in user when the dialog loads. After the optional role check,
 * loadSection tests %cuserrole%. While it resolves empty, the code looks the user up by
 * %cusername%, fetches the user's groups with the USER_ID that lookup returns, and copies user,
 * role and organisation values into session variables, cuserrole among them; it also sets
 * clanguage from the user's language. Because cuserrole receives ROLE_CODE, later loads skip the
 * lookup once a non-empty role code is stored. The lock flags are assigned on every load, whether
 * or not the lookup ran.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.evlavel.cheyenne.engine.components.Sql.InOutType;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class xam_init extends Dialog
{
    /**
     * Position of the session language in cLanguages, set again in every section after the role
     * check.
     */
    private int         iLanguageIdx = 0;
    private String      iAuthRoles = null; //role_id's to which access is granted

    // Declare & initialize the logger
    private static Logger log4j = Log4jUtil.createLogger();

    protected void initialize()
    {
        setLegacyMode (false);          // explicitly set it to false
    }

    protected void loadSection()
    {
    	// Same role gate as every section: a null annotation skips it, an empty active role fails,
    	// and otherwise the role must equal one whole comma-separated entry.
    	iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null)
        {
        	String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            
            if (lRole == null || lRole.equals("")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
        }

        iLanguageIdx = getLanguageIdx (cLanguages);

      // If the user's ROLE_CODE itself resolves empty, cuserrole stays empty and this whole lookup
      // repeats on each load.
      if ("".equals(resolve("%cuserrole%")))                   // query authorizations when not stored yet
      {
          // The user lookup comes first because every later statement in this block resolves the
          // USER_ID, ROLE_ and ORG_ names its aliases supply.
          Sql              lSql1 = newSql();
          {
              lSql1.start();
              lSql1.append ("SELECT\n");
              lSql1.append ("U.UG_ID\t\t\t\tUSER_ID,\n");
              lSql1.append ("U.UG_NAME\t\t\tUSER_NAME,\n");
              lSql1.append ("U.DISPLAYNAME\t\tDISPLAYNAME,\n");
              lSql1.append ("U.ROLE_ID\t\t\tROLE_ID,\n");
              lSql1.append ("U.ROLE_DESCRIPTION\tROLE_NAME,\n");
              lSql1.append ("U.ROLE_CODE\t\t\tROLE_CODE,\n");
              lSql1.append ("U.ORG_ID\t\t\tORG_ID,\n");
              lSql1.append ("U.ORG_NAME\t\t\tORG_NAME,\n");
              lSql1.append ("U.LANG\t\t\t\tUSER_LANG\n");
              lSql1.addParameters (resolve ("%cusername%", ESCAPING.NONE), InOutType.IN);
              lSql1.append ("FROM TABLE(DMO_AUTHORIZATION.userbyusername(?)) U\n");
              lSql1.finish();
              ;
          }

          Sql              lSqlGroups = newSql();
          {
              lSqlGroups.start();
              // One row per group of the user: GROUP_ID resolves to their ids joined by commas.
              lSqlGroups.append ("SELECT G.UG_ID GROUP_ID\n");
              // The same USER_ID fills both placeholders of groupsbyuser.
              lSqlGroups.addParameters (resolve ("%USER_ID%", ESCAPING.NONE), InOutType.IN);
              lSqlGroups.addParameters (resolve ("%USER_ID%", ESCAPING.NONE), InOutType.IN);
              lSqlGroups.append ("FROM TABLE(DMO_AUTHORIZATION.groupsbyuser(?, ?)) G\n");
              lSqlGroups.finish();
          }

          Assign           lAssign2 = newAssign();
          {
        	  // Both user assigns use session scope, unlike the lock assign below, which sets no
        	  // scope.
        	  lAssign2.setScope ("session");
        	  lAssign2.start();
              // cuserrole gets ROLE_CODE, the value the guard above tests, so a lookup that
              // returns a role code keeps later loads from repeating it.
              lAssign2.assign ("cuserrole", "" + resolve ("%ROLE_CODE%", ESCAPING.NONE) + "");
              lAssign2.assign ("THIS_USER_ID", "" + resolve ("%USER_ID%", ESCAPING.NONE) + "");
              // The employee whose activities the calendar shows is the user; the groups are those
              // the user is a member of.
              lAssign2.assign ("THIS_MEDEWERKER_ID", "" + resolve ("%USER_ID%", ESCAPING.NONE) + "");
              lAssign2.assign ("THIS_GROUP_ID", "" + resolve ("%GROUP_ID%", ESCAPING.NONE) + "");
              lAssign2.assign ("THIS_USER_NAME", "" + resolve ("%USER_NAME%", ESCAPING.NONE) + "");
              lAssign2.assign ("THIS_DISPLAYNAME", "" + resolve ("%DISPLAYNAME%", ESCAPING.NONE) + "");
              lAssign2.assign ("THIS_ROLE_ID", "" + resolve ("%ROLE_ID%", ESCAPING.NONE) + "");
              lAssign2.assign ("THIS_ROLE_NAME", "" + resolve ("%ROLE_NAME%", ESCAPING.NONE) + "");
              lAssign2.assign ("THIS_ROLE_CODE", "" + resolve ("%ROLE_CODE%", ESCAPING.NONE) + "");
              lAssign2.assign ("THIS_ORG_ID", "" + resolve ("%ORG_ID%", ESCAPING.NONE) + "");
              lAssign2.assign ("THIS_ORG_NAME", "" + resolve ("%ORG_NAME%", ESCAPING.NONE) + "");
              lAssign2.finish();
              ;
          }

          Assign           lAssign3 = newAssign();
          {
        	  lAssign3.setScope ("session");
              // The default is the language already in clanguage, taken from its current value
              // rather than a constant; USER_LANG is the language the user lookup returned.
              lAssign3.setDefault ("" + resolve ("%clanguage%", ESCAPING.NONE) + "");
              lAssign3.start();
              lAssign3.assign ("clanguage", "" + resolve ("%USER_LANG%", ESCAPING.NONE) + "");
              lAssign3.finish();
              ;
          }
      }

      {                   // library and user management locks
          Assign           lAssign4 = newAssign();
          {
              // Both locks get the default "true". LOCK_LIB is assigned from its own name, while
              // LOCK_USERMANAGEMENT is read from EXTERNAL_USERMANAGEMENT.
              lAssign4.setDefault ("true");
              lAssign4.start();
              lAssign4.assign ("LOCK_LIB", "" + resolve ("%LOCK_LIB%", ESCAPING.NONE) + "");
              lAssign4.assign ("LOCK_USERMANAGEMENT", "" + resolve ("%EXTERNAL_USERMANAGEMENT%", ESCAPING.NONE) + "");
              lAssign4.finish();
              ;
          }
      }
    }

    protected void dialogSection()
    {
    	iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null)
        {
        	String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            
            if (lRole == null || lRole.equals("")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
        }

        iLanguageIdx = getLanguageIdx (cLanguages);
    }

    protected void submitSection()
    {
    	iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null)
        {
        	String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            
            if (lRole == null || lRole.equals("")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
        }

        iLanguageIdx = getLanguageIdx (cLanguages);
    }

    /**
     * Language codes handed to getLanguageIdx; the first slot is null, followed by nl and en.
     */
    private static final String[] cLanguages    = { null, "nl", "en" };

    private static final String[][] cTranslations = { };


}
