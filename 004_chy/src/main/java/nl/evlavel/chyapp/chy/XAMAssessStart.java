package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Dialog declaration
 *
 */
public class XAMAssessStart extends Dialog 
{  
  private int iLanguageIdx;
  private String iAuthRoles;

  /** 
   * Log4j logger instance 
   */
  private static Logger log4j = Log4jUtil.createLogger();

  /**
   * In this method annotations and variables can be initialized
   */
  protected void initialize() {
    setLegacyMode(false);
  }


	/** 
   * code section in which components can be created and statements can be prepared 
   */
	protected void loadSection() {

    // get the Subject roles that may use this subsystem
    // In case of no access, an CheyenneAuthorizationException is thrown
    iAuthRoles = getAnnotation("role");
    // Without a "role" annotation every role may use this dialog. A null or empty role is refused
    // once one is set.
    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: "+getRole());
      log4j.info("Required roles: "+iAuthRoles);
      
      if ((lRole == null) || (lRole.equals(""))) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      }
      // Commas around both sides make only whole list entries match, so "user" does not pass on
      // "users". Entries must not contain spaces.
      if (!(","+iAuthRoles+",").contains(","+lRole+",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      } 
    }

    // The index is used as a column of cTranslations, so cLanguages must keep the order key,
    // Dutch, English.
    iLanguageIdx = getLanguageIdx(cLanguages);

	}


	/** 
	 * code section from which HTML is created
	 */
	protected void dialogSection() 
	{
		// The same role check opens every section. Changing the rule means changing it in all
		// three.
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
		  String lRole = getRole();
		  log4j.info("Current role: "+getRole());
		  log4j.info("Required roles: "+iAuthRoles);
		  
		  if ((lRole == null) || (lRole.equals(""))) {
		    throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
		  }
		  if (!(","+iAuthRoles+",").contains(","+lRole+",")) {
		    throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		  } 
		}


		iLanguageIdx = getLanguageIdx(cLanguages);


		// begin ID of this diag
		print("<diag revision=\"$Revision: 1.2 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" klantlogo=\"");
		print(resolve("%COMM_LOGO%"));
		print("\" id=\"");
		print(resolve("%cddid%"));
		print("\" css=\"");
		print(resolve("%" + resolve("%cmode%") + "_CSS%"));
		print("\" user=\"");
		print(resolve("%cusername%"));
		print("\" base=\"");
		print(resolve("%DD_PUB_BASE_URL%"));
		print("/\" sub_base=\"");
		print(resolve("%DD_SUB_NAME%"));
		print("\">");

		// Both label fields show fixed translated text only; nothing is resolved from request
		// values.
		print("<attrset>");
		// labelfield user
		print("<attr fieldtype=\"labelfield\" id=\"user\" lalign=\"right\">");
		print("<content>");
		print("" + cTranslations[1][iLanguageIdx] + "");
		print("</content>");
		print("</attr>");
		print("<attr fieldtype=\"labelfield\" id=\"user\" lalign=\"right\">");
		print("<content>");
		print("" + cTranslations[2][iLanguageIdx] + "");
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("</diag>");


	}


	/** 
   * code section run when the dialog is submitted
   */
	protected void submitSection()
	{

    // get the Subject roles that may use this subsystem
    // In case of no access, an CheyenneAuthorizationException is thrown
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: "+getRole());
      log4j.info("Required roles: "+iAuthRoles);
      
      if ((lRole == null) || (lRole.equals(""))) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      }
      if (!(","+iAuthRoles+",").contains(","+lRole+",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      } 
    }

    iLanguageIdx = getLanguageIdx(cLanguages);

  	}


  // languages
	private static final String[] cLanguages = { null, "nl", "en" };


  // translations
	private static final String cTranslations[][] = { 
		{ "XAMAssessStart.cap", "Beoordelingen", "Assessments" }
		,{ "XAMIntakeStart.sn", "Invullen vragenbank", "intakes start" }
		,{ "XAMAssessIntro.blk", "Beoordelingen", "Assessments" }	};


} // of class
