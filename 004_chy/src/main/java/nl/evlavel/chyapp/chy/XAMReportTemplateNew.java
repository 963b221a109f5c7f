/*
 * Shows and processes an add form that inserts a new XAM_REPORTTEMPLATE row. loadSection only runs
 * the role check and sets the language index; nothing is read from the database before the form is
 * shown. dialogSection prints the same diag layout as XAMReportTemplateEdit, but without the
 * hidden id field. submitSection handles only the save target: it inserts NAME_F and URL_F under a
 * new id from XAM_SEQ_REPORTTEMPLATE_ID.NEXTVAL, then redirects to XAMReportTemplateOverview.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class XAMReportTemplateNew extends Dialog
{
	private int iLanguageIdx;
	private String iAuthRoles;

	private static Logger log4j = Log4jUtil.createLogger();

	/**
	 * language management
	 */
	private static final String[] cLanguages =
	{ null, "nl", "en" }; // never use the first
	/**
	 * Column 0 of each row is a key, and columns 1 and 2 follow cLanguages. Rows are read by fixed
	 * index in dialogSection, so their order matters.
	 */
	private static final String[][] cTranslations =
	{
			{
					"XAMReportTemplateNew.sn", "Nieuwe template", "Add template"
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

		// The comma wrapping makes the role match a whole entry of the annotation list. For
		// example, the role "edit" fails against "admin,editor". A null or empty role is rejected
		// before the list is searched.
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
		// The inner resolve of %cmode% yields the prefix of the outer key. A value "X" yields
		// %X_CSS%.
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

		print("<attrset>");
		print("<attr fieldtype=\"text\" id=\"NAME_F\" label=\"");
		print(cTranslations[3][iLanguageIdx]);
		// validate="length|1|100" requires the name to be 1 to 100 characters long.
		print("\" lspan=\"1\" fspan=\"1\" lalign=\"right\" validate=\"length|1|100\" errortext=\"");
		print(cTranslations[4][iLanguageIdx]);
		print("\">");
		// obtain by using id name
		print("<content>");
		// Nothing in this class sets P_NAME or P_URL. The fields start with whatever resolve
		// returns for those names.
		print(resolve("%P_NAME%"));
		print("</content>");
		print("</attr>");
		print("</attrset>");
		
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

		// insert
		if (",save,".contains("," + getTarget() + ","))
		{
			Sql lSql22 = newSql();
			lSql22.start();
			lSql22
					.append("INSERT INTO XAM_REPORTTEMPLATE(REPORTTEMPLATE_ID,\n");
			lSql22.append("REPORTTEMPLATE_NAME, REPORTTEMPLATE_URL)\n");
			// Both parameters are added before the VALUES text, in the order name then url. This
			// is the order of the two "?" markers.
			lSql22.addParameters(resolve("%NAME_F%", ESCAPING.NONE),
					Sql.InOutType.IN);
			lSql22.addParameters(resolve("%URL_F%", ESCAPING.NONE),
					Sql.InOutType.IN);
			// The id comes from the sequence, so the form never supplies one.
			lSql22.append("VALUES(XAM_SEQ_REPORTTEMPLATE_ID.NEXTVAL, ?, ?)\n");
			lSql22.finish();
		}

		// feedback
		if (",save,".contains("," + getTarget() + ","))
		{
			Redirect lRedirect23 = newRedirect();
			lRedirect23.start();
			lRedirect23
					.append("cddid=XAMReportTemplateOverview&FEEDBACK_OK="
							+ resolve("%MSG%", ESCAPING.URL) + "&");
			lRedirect23.finish();
			return;
		}
	}
}
