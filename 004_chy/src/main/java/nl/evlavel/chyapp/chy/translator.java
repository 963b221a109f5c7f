/*
 * Renders a dialog holding a single translator field, protected by the same role check as the
 * other dialogs in this package. Each section method checks the "role" annotation and reads the
 * language index first. dialogSection then prints the markup, and submitSection redirects to the
 * caltest dialog.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class translator extends Dialog {
  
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
		// A role check runs only when the dialog carries a role annotation; otherwise anyone
		// reaches the rest of the method.
		if (iAuthRoles != null) {
			final String lRole = getRole();
			
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);

			if ((lRole == null) || lRole.equals(""))
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");

			// The role must equal one whole comma-separated entry. Surrounding commas stop a
			// partial match, so "adm" does not pass against "admin".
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

		print("<diag revision=\"$Revision: 1.1 $\" name=\"Translator\" klantlogo=\"");
		print(resolve("%COMM_LOGO%"));
		print("\" id=\"");
		// The id comes from the current %cddid% rather than a fixed name, so the markup carries
		// whatever dialog id was requested.
		print(resolve("%cddid%"));
		print("\" css=\"");
		// The current mode picks the stylesheet key; for example, mode "bank_dialogborder_plain"
		// resolves %bank_dialogborder_plain_CSS%.
		print(resolve("%" + resolve("%cmode%") + "_CSS%"));
		print("\" user=\"");
		print(resolve("%cusername%"));
		print("\" base=\"");
		print(resolve("%DD_PUB_BASE_URL%"));
		print("/\" sub_base=\"");
		print(resolve("%DD_SUB_NAME%"));
		print("\">");

		print("<attrset>");
		  // A single field of type translator with no content; this dialog prints nothing else.
		  print("<attr fieldtype=\"translator\" id=\"translator\">");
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

		// Submitting always leads to caltest, whatever dialog was shown, and keeps the URL-escaped
		// current mode.
		redirect.append("cddid=caltest;cmode=" + resolve("%cmode%",Dialog.ESCAPING.URL) + "");

		redirect.finish();
	}

  private static final String[] cLanguages = {null, "nl", "en" };
	private static final String[][] cTranslations = {};
}
