/*
 * Renders a test form with one required text field and a submit button, and on submit redirects
 * back to the same dialog. Each section method first applies the shared role check and reads the
 * language index.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class validatetest extends Dialog {
  
  private int iLanguageIdx;
  //role
  private String iAuthRoles;

  private static Logger log4j = Log4jUtil.createLogger();

	protected void initialize() {
		setLegacyMode(false);
	}

	protected void loadSection() {
		//role
		iAuthRoles = getAnnotation("role");
		// A null role annotation skips the check. Any other value requires a non-empty current
		// role that equals one of its comma-separated entries.
		if (iAuthRoles != null) {
			final String lRole = getRole();
			
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);

			if ((lRole == null) || lRole.equals(""))
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");

			// Both the list and the role are wrapped in commas, so only whole entries match. With
			// roles "a,bc", role "b" searches ",a,bc," for ",b," and is refused.
			if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");

		}
    //language parameter
    iLanguageIdx = getLanguageIdx(cLanguages);
	}

	protected void dialogSection() {
		//role
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			final String lRole = getRole();
			
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);

			if ((lRole == null) || lRole.equals(""))
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");

			if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");

		}
    //language parameter
    iLanguageIdx = getLanguageIdx(cLanguages);

		// Unlike the other dialogs, this header prints no klantlogo attribute, and its id comes
		// from the current %cddid%.
		print("<diag revision=\"$Revision: 1.1 $\" name=\"Startpagina\" id=\"");
		print(resolve("%cddid%"));
		print("\" css=\"");
		// The stylesheet key is built from the resolved mode, so each mode needs its own _CSS
		// value.
		print(resolve("%" + resolve("%cmode%") + "_CSS%"));
		print("\" user=\"");
		print(resolve("%cusername%"));
		print("\" base=\"");
		print(resolve("%DD_PUB_BASE_URL%"));
		print("/\" sub_base=\"");
		print(resolve("%DD_SUB_NAME%"));
		print("\">");

		
		  print("<attrset>");
		
		    // The field valitest carries validate="blank" along with its message and help texts as
		    // plain attributes; the check itself is not done in this class.
		    print("<attr fieldtype=\"text\" id=\"valitest\" validate=\"blank\" validatemsg=\"Vul in\" validatehelp=\"Vul mij in\" label=\"test1\">");
		    print("</attr>");
		  print("</attrset>");
		
		  print("<attrset>");
		
		    // A submit_button posts the form, which leads to submitSection below.
		    print("<attr fieldtype=\"submit_button\" button_label=\"send\" id=\"send\">");
		    print("</attr>");
		  print("</attrset>");
		

		
		print("</diag>");
	}

	protected void submitSection() {
		//role
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			final String lRole = getRole();
			
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);

			if ((lRole == null) || lRole.equals(""))
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");

			if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");

		}
    //language parameter
    iLanguageIdx = getLanguageIdx(cLanguages);

		final Redirect redirect = newRedirect();
		redirect.start();

		// Only cddid is put in the redirect, URL-escaped, so the browser returns to the dialog
		// just submitted. Unlike in the other dialogs, cmode is not carried along.
		redirect.append("cddid=" + resolve("%cddid%",Dialog.ESCAPING.URL) + "");

		redirect.finish();
	}

  /**
   * The same language table as the other dialogs, with null in slot 0, passed to getLanguageIdx.
   */
  private static final String[] cLanguages = {null, "nl", "en" };
	private static final String[][] cTranslations = {};
}
