/*
 * Shows a confirmation page for deleting one report template, and deletes the template when the
 * delete button is posted. loadSection reads the template's name and URL by P_REPORTTEMPLATE_ID,
 * and dialogSection prints them along with the id in a hidden field. submitSection uses that
 * posted hidden field to delete the row and then redirects to the template overview. Every section
 * first runs the same role check and picks the caption language.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class XAMReportTemplateDelete extends Dialog
{
	private int iLanguageIdx;

	/**
	 * Comma-separated allowed roles from the "role" annotation; null skips the check.
	 */
	private String iAuthRoles;

	private static Logger log4j = Log4jUtil.createLogger();

	@Override
	protected void initialize()
	{
		setLegacyMode(false);
	}

	@Override
	protected void loadSection()
	{
		iAuthRoles = getAnnotation("role");
		// Same whole-item role test in all three sections: the role must be non-empty and appear
		// between commas in the wrapped list, so "editor" passes ",admin,editor," but "edit" does
		// not.
		if (iAuthRoles != null)
		{
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole != null && !lRole.equals(""))
			{
				if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
				{
					throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
				}
			}
			else
			{
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
		}
		iLanguageIdx = getLanguageIdx(cLanguages);
		// Registers the template row under "stmt_2"; the aliases P_NAME and P_URL are what
		// dialogSection resolves for the two fields.
		Sql templateSql = newSql();
		templateSql.setId("stmt_2");
		templateSql.start();
		templateSql.append("SELECT REPORTTEMPLATE_ID \"P_REPORTTEMPLATE_ID\",\n");
		templateSql.append("REPORTTEMPLATE_NAME \"P_NAME\", REPORTTEMPLATE_URL \"P_URL\" FROM\n");
		templateSql.append("XAM_REPORTTEMPLATE WHERE REPORTTEMPLATE_ID =\n");
		// The parameter is added just before its ? so the two stay aligned.
		templateSql.addParameters(resolve("%P_REPORTTEMPLATE_ID%", Dialog.ESCAPING.NONE),
			Sql.InOutType.IN);
		templateSql.append("?\n");
		templateSql.finish();
	}

	@Override
	protected void dialogSection()
	{
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null)
		{
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole != null && !lRole.equals(""))
			{
				if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
				{
					throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
				}
			}
			else
			{
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
		}
		iLanguageIdx = getLanguageIdx(cLanguages);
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
		// The button id "delete" is the target that submitSection tests for; the back button links
		// straight to XAMReportTemplateOverview without submitting.
		print("<attr fieldtype=\"submit_button\" id=\"delete\" button_label=\"" + cTranslations[1][iLanguageIdx]
			+ "\" fspan=\"1\" mode=\"bottom\">");
		print("</attr>");
		print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" + cTranslations[2][iLanguageIdx]
			+ "\" fspan=\"1\" mode=\"bottom\">");
		print("<content>");
		print(resolve("%DD_URL%"));
		print("=XAMReportTemplateOverview");
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		print("<attr id=\"FDBACK_OK\" fieldtype=\"feedbackoktext\" fspan=\"2\" align=\"center\">");
		print("<content>");
		print(resolve("%FEEDBACK_OK%"));
		print("</content>");
		print("</attr>");
		print("<attr id=\"FDBACK_ERROR\" fieldtype=\"feedbackerrortext\" fspan=\"2\" align=\"center\">");
		print("<content>");
		print(resolve("%FEEDBACK_ERROR%"));
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		// Carries the template id into the submission, where it is read back as
		// %REPORTTEMPLATE_ID_F% for the DELETE.
		print("<attr fieldtype=\"hidden\" id=\"REPORTTEMPLATE_ID_F\">");
		print("<content>");
		print(resolve("%P_REPORTTEMPLATE_ID%"));
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		// Row 4 supplies the error text for both fields' length checks: 1 to 50 characters for the
		// name and 1 to 250 for the URL.
		print("<attr fieldtype=\"labelfield\" id=\"NAME_F\" label=\"" + cTranslations[3][iLanguageIdx]
			+ "\" lspan=\"1\" fspan=\"1\" lalign=\"right\" validate=\"length|1|50\" errortext=\""
			+ cTranslations[4][iLanguageIdx] + "\">");
		print("<content>");
		print(resolve("%P_NAME%"));
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		print("<attr fieldtype=\"labelfield\" id=\"URL_F\" label=\"" + cTranslations[5][iLanguageIdx]
			+ "\" lspan=\"1\" fspan=\"1\" lalign=\"right\" size=\"150\" validate=\"length|1|250\" errortext=\""
			+ cTranslations[4][iLanguageIdx] + "\">");
		print("<content>");
		print(resolve("%P_URL%"));
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("</diag>");
	}

	@Override
	protected void submitSection()
	{
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null)
		{
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole != null && !lRole.equals(""))
			{
				if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
				{
					throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
				}
			}
			else
			{
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
		}
		iLanguageIdx = getLanguageIdx(cLanguages);
		// Wrapping the target in commas means only an exact "delete" target matches; a null target
		// becomes ",null," and does nothing.
		if (",delete,".contains("," + getTarget() + ","))
		{
			Sql deleteSql = newSql();
			deleteSql.start();
			deleteSql.append("DELETE FROM XAM_REPORTTEMPLATE WHERE REPORTTEMPLATE_ID =\n");
			deleteSql.addParameters(resolve("%REPORTTEMPLATE_ID_F%", Dialog.ESCAPING.NONE),
				Sql.InOutType.IN);
			deleteSql.append("?\n");
			deleteSql.finish();
		}

		// Placed after the DELETE so the redirect is built only once the statement has been
		// issued; it sends the user to the overview with MSG, URL-escaped, as FEEDBACK_OK.
		if (",delete,".contains("," + getTarget() + ","))
		{
			Redirect redirect = newRedirect();
			redirect.start();
			redirect.append("cddid=XAMReportTemplateOverview&FEEDBACK_OK="
				+ resolve("%MSG%", Dialog.ESCAPING.URL) + "&");
			redirect.finish();
			return;
		}
	}

	private static final String[] cLanguages = { null, "nl", "en" };

	/**
	 * Column 0 holds a key, and columns 1 and 2 hold the Dutch and English texts; row 4 is the
	 * same in both languages.
	 */
	private static final String[][] cTranslations =
	{
		{ "XAMReportTemplateDelete.cap", "Rapport template verwijderen", "Delete report template" },
		{ "Delete.cmd", "Verwijder", "Delete" }, { "Cancel.cmd", "Annuleer", "Cancel" },
		{ "Name.sn", "Naam", "Name" },
		{ "XAM_MES_006", "form Name moet ingevuld worden, maximaal 50 karakters",
			"form Name moet ingevuld worden, maximaal 50 karakters" },
		{ "XAMTemplateURL.sn", "Template url", "Template url" }
	};
}
