/*
 * Builds a dialog around one task row in XAM_TASK, keyed by %TASK_ID%. Each section first enforces
 * the optional role annotation and then sets the language index. loadSection prepares the task
 * lookup and an LCK_CANCEL flag derived from the task's ALLOW_CANCEL. submitSection prepares the
 * same lookup, a call to xam_rules.evaluateDialog and two deletes of the task. Statements exchange
 * values through %NAME% placeholders: column aliases such as THIS_TASK_ID name the values that
 * later statements resolve, so the lookup has to be built before the statements that use them.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.evlavel.cheyenne.engine.components.Sql.InOutType;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class xam_incl_task extends Dialog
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
    	// A null annotation skips the check entirely, so any user, even one with no active role,
    	// may open the dialog.
    	iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null)
        {
        	String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            
            // An absent or empty role is rejected before the list test; otherwise an empty role
            // would be tested as ",," against the list.
            if (lRole == null || lRole.equals("")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            // Padding both sides with commas makes only whole entries match: with roles
            // ADMIN,USER, the role USER is found in ",ADMIN,USER," but USE is not. Entries written
            // with a space after the comma never match.
            if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
        }

        iLanguageIdx = getLanguageIdx (cLanguages);

      {                   // Retrieve task info by task id
          Sql              lSql1 = newSql();
          {
              lSql1.setId ("tasks");
              lSql1.start();
              lSql1.append ("SELECT TASK_ID THIS_TASK_ID, JOBDEF_ID THIS_JOBDEF_ID,\n");
              lSql1.append ("SUBJECT_ID THIS_SUBJECT_ID, HANDLER_ID THIS_HANDLER_ID,\n");
              lSql1.append ("INTAKE_ID THIS_INTAKE_ID, TASK_EXEC_ONE THIS_TASK_EXEC_ONE,\n");
              lSql1.append ("FORM_ID THIS_FORM_ID, RULE_ID THIS_RULE_ID, SEQUENCE_ID\n");
              lSql1.append ("THIS_SEQUENCE_ID, ACTIVE_DATE THIS_ACTIVE_DATE, LABEL\n");
              lSql1.append ("THIS_LABEL, DESCRIPTION THIS_DESCRIPTION, ALLOW_CANCEL\n");
              lSql1.append ("THIS_ALLOW_CANCEL, EXPIRE_DATE THIS_EXPIRE_DATE,\n");
              lSql1.append ("INTAKE_ANSWER_ID THIS_INTAKE_ANSWER_ID, OWNER_ID\n");
              lSql1.append ("THIS_OWNER_ID, ROLE_ID THIS_ROLE_ID, HAS_SEEN THIS_HAS_SEEN\n");
              // Parameters are bound to the ? placeholders in the order they are added, wherever
              // the append calls fall; here the one parameter is the task id used in the WHERE
              // clause below.
              lSql1.addParameters (resolve ("%TASK_ID%", ESCAPING.NONE), InOutType.IN);
              lSql1.append ("FROM XAM_TASK WHERE TASK_ID = ?\n");
              lSql1.finish();
              ;
          }
      }

        {                   // Resolve if this allows to cancel
            Sql              lSql2 = newSql();
            {
                lSql2.setId ("lck_cancel");
                lSql2.start();
                // %THIS_ALLOW_CANCEL% is the alias supplied by the tasks query, so this statement
                // must follow it. An ALLOW_CANCEL of 1 gives LCK_CANCEL 'false'; 0, any other
                // value or NULL falls to ELSE and gives 'true', because NULL = 1 is not true in
                // SQL.
                lSql2.addParameters (resolve ("%THIS_ALLOW_CANCEL%", ESCAPING.NONE), InOutType.IN);
                lSql2.append ("SELECT CASE WHEN ? = 1 THEN 'false' ELSE\n");
                lSql2.append ("'true' END \"LCK_CANCEL\" FROM DUAL\n");
                lSql2.finish();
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

      {                   // retrieve task info
          // Same lookup as in loadSection under a different id; it supplies the THIS_ values that
          // the rule call and the deletes below resolve.
          Sql              lSql3 = newSql();
          {
              lSql3.setId ("getTaskInfo");
              lSql3.start();
              lSql3.append ("SELECT TASK_ID THIS_TASK_ID, JOBDEF_ID THIS_JOBDEF_ID,\n");
              lSql3.append ("SUBJECT_ID THIS_SUBJECT_ID, HANDLER_ID THIS_HANDLER_ID,\n");
              lSql3.append ("INTAKE_ID THIS_INTAKE_ID, TASK_EXEC_ONE THIS_TASK_EXEC_ONE,\n");
              lSql3.append ("FORM_ID THIS_FORM_ID, RULE_ID THIS_RULE_ID, SEQUENCE_ID\n");
              lSql3.append ("THIS_SEQUENCE_ID, ACTIVE_DATE THIS_ACTIVE_DATE, LABEL\n");
              lSql3.append ("THIS_LABEL, DESCRIPTION THIS_DESCRIPTION, ALLOW_CANCEL\n");
              lSql3.append ("THIS_ALLOW_CANCEL, EXPIRE_DATE THIS_EXPIRE_DATE,\n");
              lSql3.append ("INTAKE_ANSWER_ID THIS_INTAKE_ANSWER_ID, OWNER_ID\n");
              lSql3.append ("THIS_OWNER_ID, ROLE_ID THIS_ROLE_ID, HAS_SEEN THIS_HAS_SEEN\n");
              lSql3.addParameters (resolve ("%TASK_ID%", ESCAPING.NONE), InOutType.IN);
              lSql3.append ("FROM XAM_TASK WHERE TASK_ID = ?\n");
              lSql3.finish();
              ;
          }
      }

      {                   // rules
          Sql              lSql4 = newSql();
          {
              lSql4.setId ("evaluateDialog");
              lSql4.start();
              lSql4.addParameters (resolve ("%cddid%", ESCAPING.NONE), InOutType.IN);
              // The first five placeholders are inputs (cddid, subject, sequence, task and
              // P_RESULT, in that order); the sixth receives the procedure's output under the name
              // EVAL_RESULT.
              lSql4.append ("BEGIN xam_rules.evaluateDialog(?,\n");
              lSql4.addParameters (resolve ("%THIS_SUBJECT_ID%", ESCAPING.NONE), InOutType.IN);
              lSql4.addParameters (resolve ("%THIS_SEQUENCE_ID%", ESCAPING.NONE), InOutType.IN);
              lSql4.addParameters (resolve ("%THIS_TASK_ID%", ESCAPING.NONE), InOutType.IN);
              lSql4.addParameters (resolve ("%P_RESULT%", ESCAPING.NONE), InOutType.IN);
              lSql4.append ("?,?,?,?,\n");
              lSql4.addParameters ("EVAL_RESULT", InOutType.OUT);
              lSql4.append ("?); END;\n");
              lSql4.finish();
              ;
          }
      }

      {                   // Delete the task (cancel)
          // cancelTask and cleanUpTask are the same DELETE keyed by THIS_TASK_ID and differ only
          // in their ids; either one removes the task row.
          Sql              lSql5 = newSql();
          {
              lSql5.setId ("cancelTask");
              lSql5.start();
              lSql5.addParameters (resolve ("%THIS_TASK_ID%", ESCAPING.NONE), InOutType.IN);
              lSql5.append ("DELETE FROM XAM_TASK WHERE TASK_ID = ?\n");
              lSql5.finish();
              ;
          }
      }

      {                   // Delete the task (clean up)
          Sql              lSql6 = newSql();
          {
              lSql6.setId ("cleanUpTask");
              lSql6.start();
              lSql6.addParameters (resolve ("%THIS_TASK_ID%", ESCAPING.NONE), InOutType.IN);
              lSql6.append ("DELETE FROM XAM_TASK WHERE TASK_ID = ?\n");
              lSql6.finish();
              ;
          }
      }
    }

    /**
     * Language codes handed to getLanguageIdx; the first slot is null, followed by nl and en.
     */
    private static final String[] cLanguages    = { null, "nl", "en" };

    private static final String[][] cTranslations = { };


}
