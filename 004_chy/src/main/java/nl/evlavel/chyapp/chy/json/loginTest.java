/*
 * Answers a caller who passes the role check with a fixed success message. Each of the load,
 * dialog and submit sections checks the active role against the dialog's role annotation and
 * computes the language index. Only the dialog section prints output: a json element holding a
 * login element with the text Succes!.
 */
package nl.evlavel.chyapp.chy.json;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class loginTest extends Dialog {
	//---------------------------------------------------------------------------
	//-- Constants                                                             --
	//---------------------------------------------------------------------------
	private static final String[] cLanguages = new String[] { null, "nl", "en" };
	/**
	 * No captions are defined, so the language index computed in each section is not used for any
	 * text.
	 */
	private static final String[][] cTranslations = new String[][] {};

	//---------------------------------------------------------------------------
	//-- Instance vars                                                         --
	//---------------------------------------------------------------------------
	private int iLanguageIdx;
	/**
	 * Roles from the role annotation, reread at the start of each section. A null value skips the
	 * role check.
	 */
	private String iAuthRoles;
		
	//---------------------------------------------------------------------------
	//-- Logger                                                                --
	//---------------------------------------------------------------------------
	private static Logger log4j = Log4jUtil.createLogger();

	//---------------------------------------------------------------------------
	//-- Methods                                                               --
	//---------------------------------------------------------------------------
	protected void initialize() {
		setLegacyMode( false );
	}
	// Here starts de load section.
	protected void loadSection() {
		// If a user role is set and if a role has been found, then authorize
		iAuthRoles = getAnnotation("role");
		// A missing or empty active role throws, and so does a role that is not a whole
		// comma-separated entry of the annotation. For example, roles "admin,editor" accept
		// "editor" but not "edit" or "admin,editor" as a single role.
		if (iAuthRoles != null) {
			
			String lRole = getRole();
			log4j.info("Current role: "+ getRole());
			log4j.info("Required roles: "+ iAuthRoles);

			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			
			if (! ("," + iAuthRoles + ",").contains("," + lRole+ ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		iLanguageIdx = getLanguageIdx( cLanguages );
	}
	// Here starts de dialog section.
	protected void dialogSection() {
		// If a user role is set and if a role has been found, then authorize
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: "+ getRole());
			log4j.info("Required roles: "+ iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			
			if (! ("," + iAuthRoles + ",").contains("," + lRole+ ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		iLanguageIdx = getLanguageIdx( cLanguages );
		// This line is reached only after the role check has passed, so the fixed Succes! text
		// confirms that the call was accepted.
		print( "<json>");
		print( "<login>");
		print( "Succes!");
		print( "</login>");
		print( "</json>");
	}
	// Here starts de submit section.
	protected void submitSection() {
		// If a user role is set and if a role has been found, then authorize
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: "+ getRole());
			log4j.info("Required roles: "+ iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			
			if (! ("," + iAuthRoles + ",").contains("," + lRole+ ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		// Submit performs the same check and lookup as the other sections and produces no output.
		iLanguageIdx = getLanguageIdx( cLanguages );
	}
}
