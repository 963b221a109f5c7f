/*
 * Produces a feedback block, an attrset with id DMOFeedback, that can show an OK message, an error
 * message or both. The load section copies the resolved FEEDBACK_OK and FEEDBACK_ERROR values into
 * variables of the same names through an Assign. The dialog section then prints a label attribute
 * for each message that resolves to a non-empty string. Every section first applies the optional
 * "role" annotation check, which throws CheyenneAuthorizationException on a mismatch, and then
 * sets the language index.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class dmo_incl extends Dialog
{
  private int iLanguageIdx;
  /**
   * Comma-separated role list from the "role" annotation. When it is null the role check is
   * skipped.
   */
  private String iAuthRoles;

  private static Logger log4j = Log4jUtil.createLogger();
  
  /**
  *  Use this method to add initializing that holds for dialog and all sections,
  * exit and slowsubmit.<br>This method will be called directly after creating
  * the dialog instance.<br>When this dialog is used as component, this method
  * will be called prior to param and output parsing.<br><strong>Notice</strong>:
  * When overriding this method make sure this method is called before any other
  * code.
  */
  protected void initialize()
  {
    setLegacyMode(false);
  }

  /**
   * initialise parameters for '_LOAD_' section.
   */
  protected void loadSection()
  {
    iAuthRoles = getAnnotation("role");
    if(iAuthRoles != null)
    {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      // An empty or null active role is rejected up front, so it cannot match an empty list entry
      // such as the one in "a,,b".
      if (lRole == null || lRole.equals("")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      // Commas around both strings make only whole entries match. With "admin,user", role "user"
      // passes through ",user," and "use" throws.
      if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
    }
    iLanguageIdx = getLanguageIdx(cLanguages);
    Assign lAssign1 = newAssign();
    lAssign1.start();
    // ESCAPING.NONE passes the resolved message text on unescaped. Both assign calls must sit
    // between start and finish.
    lAssign1.assign("FEEDBACK_OK", "" + resolve("%FEEDBACK_OK%", Dialog.ESCAPING.NONE) + "");
    lAssign1.assign("FEEDBACK_ERROR", "" + resolve("%FEEDBACK_ERROR%", Dialog.ESCAPING.NONE) + "");
    lAssign1.finish();
  }

  /** Datamodel section - Include fragment for model=dmo_incl */
  protected void dialogSection()
  {

    iAuthRoles = getAnnotation("role");
    if(iAuthRoles != null)
    {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if (lRole == null || lRole.equals("")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
    }


    iLanguageIdx = getLanguageIdx(cLanguages);
    print("<attrset id=\"DMOFeedback\">");
    // Each message is printed only when it resolves to non-empty text. With both messages empty,
    // the output is an empty DMOFeedback attrset.
    if ( !resolve("%FEEDBACK_OK%").equals("") )
    {
      print("<attr id=\"FDBACK_OK\" fieldtype=\"label\" subtype=\"feedbackoktext\" fspan=\"1\">");
      print("<content>");
      print(resolve("%FEEDBACK_OK%"));
      print("</content>");
      print("</attr>");
    }
    // This test is independent of the OK branch, so an OK and an error message can both appear in
    // the same attrset.
    if ( !resolve("%FEEDBACK_ERROR%").equals("") )
    {
      print("<attr id=\"FDBACK_ERROR\" fieldtype=\"label\" subtype=\"feedbackerrortext\" fspan=\"1\">");
      print("<content>");
      print(resolve("%FEEDBACK_ERROR%"));
      print("</content>");
      print("</attr>");
    }
    print("</attrset>");
  }

  /**
   * Runs only the role check and the language lookup. It prints nothing and makes no redirect.
   */
  protected void submitSection()
  {

    iAuthRoles = getAnnotation("role");
    if(iAuthRoles != null)
    {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if (lRole == null || lRole.equals("")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
    }


    iLanguageIdx = getLanguageIdx(cLanguages);
  }

  /**
   * Passed to getLanguageIdx. Slot 0 is null and the remaining slots are "nl" and "en".
   */
  private static final String[] cLanguages = {null, "nl", "en"};
  private static final String[][] cTranslations = {
};
}
