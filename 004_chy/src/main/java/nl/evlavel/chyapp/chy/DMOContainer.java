/*
 * Wraps a named dialog in a frame inside its own diag. loadSection checks the "role" annotation
 * against the current role. It then copies the resolved DIALOG and P_DOC_ID values into variables
 * of the same names through an Assign. dialogSection prints a frame whose URL opens that dialog
 * with the document id, or an error label when DIALOG is empty. submitSection only repeats the
 * check and the language lookup.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class DMOContainer extends Dialog
{
	private int iLanguageIdx;
	private String iAuthRoles;

	// Log4J logger
	private static Logger log4j = Log4jUtil.createLogger();

	protected void initialize()
	{
		setLegacyMode(false);
	}

	protected void loadSection()
	{
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null)
		{
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals("")) { throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found..."); }

			// Roles are matched as whole comma-separated entries; a role that is only part of a
			// listed name does not pass.
			if (!(("," + iAuthRoles + ",").contains("," + lRole + ",")))
				{ throw new CheyenneAuthorizationException("Unauthorized for this dialogue"); }
		}

		iLanguageIdx = getLanguageIdx(cLanguages);

		Assign lAssign1 = newAssign();
		lAssign1.start();
		// Concatenating with "" turns a null resolve result into the text "null" before it is
		// assigned.
		lAssign1.assign("DIALOG", "" + resolve("%DIALOG%",ESCAPING.NONE) + "");
		lAssign1.assign("P_DOC_ID", "" + resolve("%P_DOC_ID%",ESCAPING.NONE) + "");
		lAssign1.finish();
	}

	protected void dialogSection()
	{
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null)
		{
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals("")) { throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found..."); }

			if (!(("," + iAuthRoles + ",").contains("," + lRole + ",")))
				{ throw new CheyenneAuthorizationException("Unauthorized for this dialogue"); }
		}

		iLanguageIdx = getLanguageIdx(cLanguages);

		// With an empty cTranslations, the title comes only from %DIAG_TITLE%.
		print("<diag revision=\"$Revision: 1.5 $\" name=\"");
		print(resolve("%DIAG_TITLE%"));
		print("\" id=\"");
		print(resolve("%cddid%"));
		print("\" debug=\"");
		print(resolve("%DD_DIAG_DEBUG%"));
		print("\" css=\"");
		print(resolve("%"+resolve("%cmode%")+"_CSS%"));
		print("\" user=\"");
		print(resolve("%cusername%"));
		print("\" base=\"");
		print(resolve("%DD_PUB_BASE_URL%"));
		print("/\" sub_base=\"");
		print(resolve("%DD_SUB_NAME%"));
		print("\">");
		// An empty DIALOG picks the error label branch instead of the frame.
		if (!resolve("%DIALOG%").equals(""))
		{
			print("<attrset>");
			print("<attr fieldtype=\"frame\" id=\"");
			print(resolve("%DIALOG%"));
			print("\" width=\"500\" height=\"300\">");
			print("<content>");
			// For DIALOG "X" and P_DOC_ID 12, the content becomes
			// "<DD_URL>=X&amp;P_DOC_ID=12&amp;cmode=kpwindow_framecontent", with XML-escaped
			// ampersands.
			print(resolve("%DD_URL%"));
			print("=");
			print(resolve("%DIALOG%"));
			print("&amp;P_DOC_ID=");
			print(resolve("%P_DOC_ID%"));
			// A framed dialog that builds its css attribute the same way will look up
			// %kpwindow_framecontent_CSS%.
			print("&amp;cmode=kpwindow_framecontent");
			print("</content>");
			print("</attr>");
			print("</attrset>");
		} else {
			print("<attrset>");
			print("<attr fieldtype=\"label\" subtype=\"feedbackerrortext\">");
			print("<content>");
			print("Developer error, dialog not specified. Use parameter DIALOG");
			print("</content>");
			print("</attr>");
			print("</attrset>");
		}
		print("</diag>");
	}

	protected void submitSection()
	{
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null)
		{
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals("")) { throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found..."); }

			if (!(("," + iAuthRoles + ",").contains("," + lRole + ",")))
				{ throw new CheyenneAuthorizationException("Unauthorized for this dialogue"); }
		}

		iLanguageIdx = getLanguageIdx(cLanguages);
	}

	private static final String[] cLanguages =
	{ null, "nl","en" };
	/**
	 * No translations are defined, so iLanguageIdx is computed but never used here.
	 */
	private static final String[][] cTranslations =
	{
	};
}
