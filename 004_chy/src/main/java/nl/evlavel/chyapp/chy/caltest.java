/*
 * Shows a test dialog with one date picker field preset to 01-01-2005, and on submit redirects
 * back to itself. Each of the three engine sections first repeats the role check from the "role"
 * annotation and sets the language index, so no section relies on another having run.
 * dialogSection then prints the dialog XML, taking its name from the translation table.
 * submitSection builds a redirect that carries the current cmode.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class caltest extends Dialog {
	private int iLanguageIdx;
	private String iAuthRoles;
	/**
	 * Static, so every instance shares it; each role check logs the current and the required roles
	 * through it.
	 */
	private static Logger log4j = Log4jUtil.createLogger();

	protected void initialize () {
		setLegacyMode(false);
	}

	protected void loadSection () {
		// Authorization for this Dialog are specified in Annotations
		iAuthRoles = this.getAnnotation("role");
		// A null annotation means no role is required and the check is skipped; otherwise a null
		// or empty current role is rejected before the list is matched.
		if (iAuthRoles != null) {
			String lRole = getRole();
				log4j.info("Current role: "+ this.getRole());
				log4j.info("Required roles: "+iAuthRoles);
				if (lRole == null || lRole.equals("")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
				// Both the list and the role are wrapped in commas so only whole entries match:
				// with roles "admin,editor", role "editor" finds ",editor," but "edit" does not.
				// Entries are not trimmed, so the annotation must list roles without spaces.
				if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		}
		iLanguageIdx = getLanguageIdx(cLanguages);
	}

	protected void dialogSection () {
		// Authorization for this Dialog are specified in Annotations
		iAuthRoles = this.getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
				log4j.info("Current role: "+ this.getRole());
				log4j.info("Required roles: "+iAuthRoles);
				if (lRole == null || lRole.equals("")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
				if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		}
		iLanguageIdx = getLanguageIdx(cLanguages);
        // The css attribute resolves twice: first %cmode%, then the name built from it, so cmode
        // "web" gives %web_CSS%. The dialog name is row 0 of cTranslations at the current language
        // index.
        print ("<diag revision=\"" + "$Revision: 1.1 $" + "\" " +
                        "name=\"" + cTranslations[0][iLanguageIdx] + "\" " +
                        "klantlogo=\"" + resolve ("%COMM_LOGO%") + "\" " +
                        "id=\"" + resolve ("%cddid%") + "\" " +
                        "css=\"" + resolve ("%" + resolve ("%cmode%") + "_CSS%") + "\" " +
                        "user=\"" + resolve ("%cusername%") + "\" " +
                        "base=\"" + resolve ("%DD_PUB_BASE_URL%") + "/\" " +
                        "sub_base=\"" + resolve ("%DD_SUB_NAME%") + "\"" +
                        ">");
        print ("<attrset>");
        print ("<attr fieldtype=\"date_picker\" id=\"date2\" label=\"Date_Picker:\">");
        print ("<content>");
        print ("01-01-2005");
        print ("</content>");
        print ("</attr>");
        print ("</attrset>");
        print ("</diag>");
	}

	protected void submitSection () {
		// Authorization for this Dialog are specified in Annotations
		iAuthRoles = this.getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
				log4j.info("Current role: "+ this.getRole());
				log4j.info("Required roles: "+iAuthRoles);
				if (lRole == null || lRole.equals("")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
				if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		}
		iLanguageIdx = getLanguageIdx(cLanguages);
        // Redirects to the same dialog id; cmode is resolved with URL escaping because it is
        // placed inside the redirect's parameter string.
        Redirect lRedirect = this.newRedirect();
        lRedirect.start();
        lRedirect.append("cddid=caltest;cmode=" + resolve ("%cmode%", Dialog.ESCAPING.URL) + "");
        lRedirect.finish();
	}

	/**
	 * One row per translated text and one column per cLanguages entry, so the language index must
	 * stay below 3.
	 */
	private static final String cTranslations[][] = {
		{
			"XAMStart.cap",
			"XAMStart.cap",
			"XAMStart.cap"
		}
	};
	private static final String cLanguages[] = {null, "nl", "en"};
}
