package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Dialog declaration
 *
 */
public class XAMDomainOverview extends Dialog 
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

		Assign lAssign = newAssign();
		lAssign.setDefault("true");
		lAssign.start();
		lAssign.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%",ESCAPING.NONE) + ""); 
		// LOCK_USERMANAGEMENT takes its value from EXTERNAL_USERMANAGEMENT, not from a variable of
		// its own name.
		lAssign.assign("LOCK_USERMANAGEMENT", "" + resolve("%EXTERNAL_USERMANAGEMENT%",ESCAPING.NONE) + ""); 
		lAssign.finish();

		Sql lSqlDomains = newSql();
		lSqlDomains.setId("stmt_4");
		lSqlDomains.start();
		lSqlDomains.append("SELECT LIB_DOMAIN_ID, LIB_DOMAIN_NAME, LIB_ORGANISATION,\n"); 
		lSqlDomains.append("LIB_VERSION FROM XAM_LIB_DOMAIN\n"); 
		lSqlDomains.finish();
	}


	/** 
	 * code section from which HTML is created
	 */
	protected void dialogSection() 
	{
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
		print("<diag revision=\"$Revision: 1.2 $\" klantlogo=\"");
		print(resolve("%COMM_LOGO%"));
		print("\" id=\"");
		print(resolve("%cddid%"));
		print("\" css=\"");
		// The mode is resolved first and then used to build the key, so mode "X" reads %X_CSS%.
		print(resolve("%" + resolve("%cmode%") + "_CSS%"));
		print("\" user=\"");
		print(resolve("%cusername%"));
		print("\" name=\"" + cTranslations[0][iLanguageIdx] + "\" base=\"");
		print(resolve("%DD_PUB_BASE_URL%"));
		print("/\" sub_base=\"");
		print(resolve("%DD_SUB_NAME%"));
		print("\">");

		print("<attrset>");
		// feedback id=\"FDBACK_OK\" align=\"center\"
		print("<attr id=\"FDBACK_OK\" fieldtype=\"feedbackoktext\" fspan=\"1\" align=\"center\">");
		print("<content>");print(resolve("%FEEDBACK_OK%"));print("</content>");
		print("</attr>");
		// feedback id=\"FDBACK_ERROR\" align=\"center\"
		print("<attr id=\"FDBACK_ERROR\" fieldtype=\"feedbackerrortext\" fspan=\"1\" align=\"center\">");
		print("<content>");print(resolve("%FEEDBACK_ERROR%"));print("</content>");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		// table_list id=\"F_DOMAINGROUP\"
		print("<attr fieldtype=\"table_list\" id=\"F_DOMAINGROUP\" fspan=\"1\">");
		// table header sequence = 1
		print("<header>");
		print("" + cTranslations[1][iLanguageIdx] + "");
		print("</header>");
		// table header sequence = 2
		print("<header>");
		print("" + cTranslations[2][iLanguageIdx] + "");
		print("</header>");
		// table action header sequence = 3
		print("<header>");
		print("</header>");
		// table action header sequence = 4
		print("<header>");
		print("</header>");
		// table action header sequence = 5
		print("<header>");
		print("</header>");
		// one row per library domain of stmt_4
		Loop lLoopDomains = newLoop();
		lLoopDomains.setOver("stmt_4");
		lLoopDomains.start();
		while (lLoopDomains.isTrue()) {
			print("<item value=\"");
			print(resolve("%LIB_DOMAIN_ID%"));
			print("\">");
			print("<label>");
			print(resolve("%LIB_DOMAIN_NAME%"));
			print("</label>");
			print("</item>");
		}
		lLoopDomains.finish();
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
    // Submitting repeats only the role check and language lookup; nothing is written here.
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
		{ "XAMDomain.sn", "Domein", "Domain" }
		,{ "Name.sn", "Naam", "Name" }
		,{ "Description.sn", "Omschrijving", "Description" }	};


} // of class
