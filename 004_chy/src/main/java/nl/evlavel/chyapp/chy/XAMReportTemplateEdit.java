/*
 * Shows and saves an edit form for one XAM_REPORTTEMPLATE row. loadSection checks the role and
 * selects the row by P_REPORTTEMPLATE_ID, naming its columns P_NAME and P_URL. dialogSection
 * prints the form as diag XML, fills the fields from those names and carries the id in a hidden
 * field. submitSection handles only the save target: it writes NAME_F and URL_F back to the row
 * named by REPORTTEMPLATE_ID_F, then redirects to XAMReportTemplateOverview. Each section repeats
 * the role check and sets iLanguageIdx itself, so none relies on another having run first.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class XAMReportTemplateEdit extends Dialog
{
	/**
	 * Column index into the cTranslations rows. Each section sets it before reading any label.
	 */
	private int iLanguageIdx;
	private String iAuthRoles;

	private static Logger log4j = Log4jUtil.createLogger();

	/**
	 * language management
	 */
	private static final String[] cLanguages =
	{ null, "nl", "en" }; // never use the first
	/**
	 * Column 0 of each row is a key, and columns 1 and 2 hold the Dutch and English texts, so
	 * column i lines up with cLanguages[i]. dialogSection reads rows by fixed index: 0 title, 1
	 * save, 2 cancel, 3 name label, 4 error text, 5 url label. Reordering the rows swaps those
	 * labels.
	 */
	private static final String[][] cTranslations =
	{
			{
					"XAMRapportageTemplateWijzig.sn", "Wijzig", "Edit"
			},
			{
					"Save.cmd", "Opslaan", "Save"
			},
			{
					"Cancel.cmd", "Annuleer", "Cancel"
			},
			{
					"Name.sn", "Naam", "Name"
			},
			{
					"XAM_MES_006",
					"form Name moet ingevuld worden, maximaal 50 karakters",
					"form Name moet ingevuld worden, maximaal 50 karakters"
			},
			{
					"XAMTemplateURL.sn", "Template url", "Template url"
			} };

	/**
	 * configuration
	 */
	protected void initialize()
	{
		this.setLegacyMode(false);
	}

	protected void loadSection()
	{
		// A role annotation is a comma-separated list. Wrapping both sides in commas forces
		// whole-entry matches: with "admin,editor", the role "editor" passes, but "edit" fails
		// because ",admin,editor," does not contain ",edit,". A null or empty role is rejected
		// first, with its own message.
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null)
		{
			String lRole = getRole();

			log4j.info("Current role: " + this.getRole());
			log4j.info("Required roles: " + iAuthRoles);

			if (lRole == null || lRole.equals(""))
			{
				throw new CheyenneAuthorizationException(
						"Unauthorized for this dialogue. No active role found...");
			}
			else if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
			{
				throw new CheyenneAuthorizationException(
						"Unauthorized for this dialogue");
			}
		}

		iLanguageIdx = getLanguageIdx(cLanguages);

		Assign lAssign1 = newAssign();
		lAssign1.setDefault("true");
		lAssign1.start();
		lAssign1.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%", ESCAPING.NONE)
				+ "");
		lAssign1.assign("LOCK_USERMANAGEMENT", ""
				+ resolve("%EXTERNAL_USERMANAGEMENT%", ESCAPING.NONE) + "");
		lAssign1.finish();

		Sql lSql2 = newSql();
		lSql2.setId("stmt_2");
		lSql2.start();
		// The aliases P_REPORTTEMPLATE_ID, P_NAME and P_URL match the %P_NAME% and %P_URL%
		// placeholders that dialogSection resolves into the field contents.
		lSql2
				.append("SELECT REPORTTEMPLATE_ID \"P_REPORTTEMPLATE_ID\",\n");
		lSql2
				.append("REPORTTEMPLATE_NAME \"P_NAME\", REPORTTEMPLATE_URL \"P_URL\" FROM\n");
		lSql2.append("XAM_REPORTTEMPLATE WHERE REPORTTEMPLATE_ID =\n");
		// The parameter is added just before its "?" is appended, so the one bind value lines up
		// with the one marker.
		lSql2.addParameters(resolve("%P_REPORTTEMPLATE_ID%", ESCAPING.NONE),
				Sql.InOutType.IN);
		lSql2.append("?\n");

		lSql2.finish();
	}

	protected void dialogSection()
	{

		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null)
		{
			String lRole = getRole();

			log4j.info("Current role: " + this.getRole());
			log4j.info("Required roles: " + iAuthRoles);

			if (lRole == null || lRole.equals(""))
			{
				throw new CheyenneAuthorizationException(
						"Unauthorized for this dialogue. No active role found...");
			}
			else if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
			{
				throw new CheyenneAuthorizationException(
						"Unauthorized for this dialogue");
			}
		}

		iLanguageIdx = getLanguageIdx(cLanguages);

		print("<diag revision=\"$Revision: 1.2 $\" name=\"");
		print(cTranslations[0][iLanguageIdx]);
		print("\" klantlogo=\"");
		print(resolve("%COMM_LOGO%"));
		print("\" id=\"");
		print(resolve("%cddid%"));
		print("\" css=\"");
		// The resolve is nested: %cmode% is resolved first and its value builds the outer key. If
		// it gives "X", the key becomes %X_CSS%.
		print(resolve("%" + resolve("%cmode%") + "_CSS%"));
		print("\" user=\"");
		print(resolve("%cusername%"));
		print("\" base=\"");
		print(resolve("%DD_PUB_BASE_URL%"));
		print("/\" sub_base=\"");
		print(resolve("%DD_SUB_NAME%"));
		print("\">");
		// begin submitbuttons
		print("<attrset>");
		print("<attr fieldtype=\"submit_button\" id=\"save\" button_label=\"");
		print(cTranslations[1][iLanguageIdx]);
		print("\" fspan=\"1\" mode=\"bottom\">");
		print("</attr>");
		print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"");
		print(cTranslations[2][iLanguageIdx]);
		print("\" fspan=\"1\" mode=\"bottom\">");
		print("<content>");
		// The cancel button links to DD_URL followed by "=XAMReportTemplateOverview". It leaves
		// the dialog without submitting.
		print(resolve("%DD_URL%"));
		print("=XAMReportTemplateOverview");
		print("</content>");
		print("</attr>");
		
		print("</attrset>");
		// end submitbuttons

		// begin feedback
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
		// end feedback

		// begin hidden ID
		print("<attrset>");
		// This hidden field carries the row id into the submit, where submitSection resolves
		// %REPORTTEMPLATE_ID_F% for the WHERE clause.
		print("<attr fieldtype=\"hidden\" id=\"REPORTTEMPLATE_ID_F\">");
		print("<content>");
		print(resolve("%P_REPORTTEMPLATE_ID%"));
		print("</content>");
		print("</attr>");
		print("</attrset>");
		// end hidden ID

		// begin name
		print("<attrset>");
		print("<attr fieldtype=\"text\" id=\"NAME_F\" label=\"");
		print(cTranslations[3][iLanguageIdx]);
		// validate="length|1|50" requires the name to be 1 to 50 characters long.
		print("\" lspan=\"1\" fspan=\"1\" lalign=\"right\" validate=\"length|1|50\" errortext=\"");
		print(cTranslations[4][iLanguageIdx]);
		print("\">");
		// obtain by using id name
		print("<content>");
		print(resolve("%P_NAME%"));
		print("</content>");
		print("</attr>");
		print("</attrset>");
		// end name
		
		// begin url
		print("<attrset>");
		print("<attr fieldtype=\"text\" id=\"URL_F\" label=\"");
		print(cTranslations[5][iLanguageIdx]);
		print("\" ");
		
		print ("lspan=\"1\" fspan=\"1\" lalign=\"right\" size=\"150\" validate=\"length|1|250\" errortext=\"");
		print(cTranslations[4][iLanguageIdx]);
		print("\">");
		// obtain by using id name
		print("<content>");
		print(resolve("%P_URL%"));
		print("</content>");
		print("</attr>");
		print("</attrset>");
		// end url

		print("</diag>");
	}

	protected void submitSection()
	{

		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null)
		{
			String lRole = getRole();

			log4j.info("Current role: " + this.getRole());
			log4j.info("Required roles: " + iAuthRoles);

			if (lRole == null || lRole.equals(""))
			{
				throw new CheyenneAuthorizationException(
						"Unauthorized for this dialogue. No active role found...");
			}
			else if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
			{
				throw new CheyenneAuthorizationException(
						"Unauthorized for this dialogue");
			}
		}

		iLanguageIdx = getLanguageIdx(cLanguages);

		// update name and url
		if (",save,".contains("," + getTarget() + ","))
		{
			Sql lSql28 = newSql();
			lSql28.start();
			// Each parameter is added right before the text holding its "?", so the bind order is
			// name, url, id. This must follow the marker order in the statement.
			lSql28.addParameters(resolve("%NAME_F%", ESCAPING.NONE),
					Sql.InOutType.IN);
			lSql28
					.append("UPDATE XAM_REPORTTEMPLATE SET REPORTTEMPLATE_NAME = ?,\n");
			lSql28.addParameters(resolve("%URL_F%", ESCAPING.NONE),
					Sql.InOutType.IN);
			lSql28.append("REPORTTEMPLATE_URL = ? WHERE REPORTTEMPLATE_ID =\n");
			lSql28.addParameters(resolve("%REPORTTEMPLATE_ID_F%",
					ESCAPING.NONE), Sql.InOutType.IN);
			lSql28.append("?\n");
			lSql28.finish();
		}

		// feedback
		if (",save,".contains("," + getTarget() + ","))
		{
			Redirect lRedirect29 = newRedirect();
			lRedirect29.start();
			lRedirect29
					.append("cddid=XAMReportTemplateOverview&FEEDBACK_OK="
							+ resolve("%MSG%", ESCAPING.URL) + "&");
			lRedirect29.finish();
			return;
		}
	}
}
