/*
 * Shows a start page for question management. Each of the three sections first checks the caller's
 * role against the comma-separated "role" annotation. dialogSection then prints an XML dialog with
 * a caption and two label fields taken from cTranslations in the current language; loadSection and
 * submitSection do nothing beyond the check.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class XAMQuestionStart extends Dialog {

	@SuppressWarnings("unused")
	private int iLanguageIdx;
	private String iAuthRoles;

	private static Logger log4j = Log4jUtil.createLogger();

	protected void initialize() {
		setLegacyMode(false);
	}

	protected void loadSection() {
		// ***************
		// AUTHENTICATION
		// ***************
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);

			// Authorised only when role is active
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}

			// Commas around both sides match whole role names only, so "edit" does not pass for
			// "editor".
			if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		iLanguageIdx = getLanguageIdx(cLanguages);
	}

	protected void dialogSection() {
		//**************** 
		// AUTHENTICATION 
		//**************** 
		iAuthRoles = getAnnotation("role"); 
		if (iAuthRoles != null) { 
			String lRole = getRole(); 
			log4j.info("Current role: "+getRole()); 
			log4j.info("Required roles: "+iAuthRoles); 
			
			//Authorised only when role is active 
			if (lRole==null || lRole.equals("") ) {
				throw new CheyenneAuthorizationException ("Unauthorized for this dialogue. No active role found...");
			}
			
			if (!(","+iAuthRoles+",").contains(","+lRole+",")) {
				throw new CheyenneAuthorizationException ("Unauthorized for this dialogue"); 
			} 	
		}
		
		iLanguageIdx = getLanguageIdx(cLanguages);

		// Caption comes from row 0 of cTranslations, in the column chosen by iLanguageIdx.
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
		print("<attrset>");
		print("<attr fieldtype=\"labelfield\" id=\"user\" lalign=\"right\">");
		print("<content>");
		print(cTranslations[1][iLanguageIdx] + "");
		print("</content>");
		print("</attr>");
		print("<attr fieldtype=\"labelfield\" id=\"user\" lalign=\"right\">");
		print("<content>");
		print(cTranslations[2][iLanguageIdx] + "");
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("</diag>");
	}

	/**
	 * Only the role check and language lookup run here; no redirect or data changes follow.
	 */
	protected void submitSection() {
		//**************** 
		// AUTHENTICATION 
		//**************** 
		iAuthRoles = getAnnotation("role"); 
		if (iAuthRoles != null) { 
			String lRole = getRole(); 
			log4j.info("Current role: "+getRole()); 
			log4j.info("Required roles: "+iAuthRoles); 
			
			//Authorised only when role is active 
			if (lRole==null || lRole.equals("") ) {
				throw new CheyenneAuthorizationException ("Unauthorized for this dialogue. No active role found...");
			}
			
			if (!(","+iAuthRoles+",").contains(","+lRole+",")) {
				throw new CheyenneAuthorizationException ("Unauthorized for this dialogue"); 
			} 	
		}
		
		iLanguageIdx = getLanguageIdx(cLanguages);
	}

	private static final String[] cLanguages = new String[] { null, "nl", "en" };

	/**
	 * Rows are key, Dutch, English, matching cLanguages indexes 0, 1 and 2.
	 */
	private static final String[][] cTranslations = new String[][] { { "XAMQuestionStart.cap", "Startpagina", "Startpage" },
		{ "XAMQuestionStart.sn", "Vragen beheer", "Questions management" },
		{ "XAMQuestionIntro.blk", "Toevoegen / wijzigen / verwijderen van vragen", "Create / edit / delete questions" } };

}
