/*
 * Edits the name and description of one XAM_REPORT row through three dialog phases. loadSection
 * selects the row for P_REPORT_ID, with columns aliased as P_NAME and P_DESCRIPTION. dialogSection
 * prints a diag XML form that shows those values beside a hidden report id, and submitSection runs
 * an UPDATE for that id, then redirects to XAMReportOverview. Each phase repeats the same role
 * check and recomputes iLanguageIdx before it uses any translated text.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class XAMReportEdit extends Dialog
{
	/**
	 * Column index into each cTranslations row; every phase sets it before it prints or looks up
	 * any label.
	 */
	private int iLanguageIdx;
	private String iAuthRoles;
	private   static Logger log4j = Log4jUtil.createLogger();
	protected void initialize()
	{
		setLegacyMode(false);

	}

	protected void loadSection()
	{
		// The "role" annotation holds a comma-separated list of allowed roles, and a null
		// annotation skips the check. Wrapping both sides in commas makes the test match whole
		// entries only: for roles "admin,editor", role "edit" gives ",edit,", which is not in
		// ",admin,editor,", so it throws, while "editor" passes.
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null)
		{
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			// A missing or empty role is rejected before the list test, which otherwise would pass
			// for a list with an empty entry such as "a,,b".
			if (lRole == null || lRole.equals(""))
			{
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			else if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
			{
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		iLanguageIdx = getLanguageIdx(cLanguages);
        Assign lAssign1 = newAssign();
        lAssign1.setDefault("true");
        lAssign1.start();
        // Both values are resolved without escaping and stored under new names;
        // LOCK_USERMANAGEMENT takes its value from EXTERNAL_USERMANAGEMENT.
        lAssign1.assign("LOCK_LIB","" + resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE) + "");
        lAssign1.assign("LOCK_USERMANAGEMENT","" + resolve("%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE) + "");
        lAssign1.finish();
        Sql lSql2 = newSql();
        lSql2.setId("stmt_2");
        lSql2.start();
        lSql2.append("SELECT REPORT_ID \"P_REPORT_ID\", REPORT_NAME \"P_NAME\",\n");
        lSql2.append("REPORT_DESCRIPTION \"P_DESCRIPTION\" FROM XAM_REPORT WHERE\n");
        // The parameter is registered before its "?" is appended, so addParameters calls must stay
        // in the same order as the placeholders.
        lSql2.addParameters(resolve("%P_REPORT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql2.append("REPORT_ID = ?\n");
        lSql2.finish();
	}
	protected void dialogSection()
	{
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null)
		{
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals(""))
			{
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			else if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
			{
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		iLanguageIdx = getLanguageIdx(cLanguages);
        // Rows of cTranslations hold a key, then Dutch, then English, which lines up with the
        // null, "nl", "en" entries of cLanguages, so the index from getLanguageIdx selects the
        // column.
        print("<diag revision=\"$Revision: 1.2 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" klantlogo=\"");
        print(resolve("%COMM_LOGO%"));
        print("\" id=\"");
        print(resolve("%cddid%"));
        print("\" css=\"");
        // Two-step lookup: if cmode resolves to "x", the outer call resolves %x_CSS%.
        print(resolve("%" + resolve("%cmode%") + "_CSS%"));
        print("\" user=\"");
        print(resolve("%cusername%"));
        print("\" base=\"");
        print(resolve("%DD_PUB_BASE_URL%"));
        print("/\" sub_base=\"");
        print(resolve("%DD_SUB_NAME%"));
        print("\">");
        print("<attrset>");
        print("<attr fieldtype=\"submit_button\" id=\"save\" button_label=\"" + cTranslations[1][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">");
        print("</attr>");
        print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" + cTranslations[2][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">");
        print("<content>");
        print(resolve("%DD_URL%"));
        // The back button's URL is DD_URL followed directly by "=XAMReportOverview".
        print("=XAMReportOverview");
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
        // This hidden field sends the report id back with the form, and submitSection uses it in
        // the UPDATE's WHERE clause.
        print("<attr fieldtype=\"hidden\" id=\"REPORT_ID_F\">");
        print("<content>");
        print(resolve("%P_REPORT_ID%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        // The field must hold between 1 and 50 characters; the error text comes from translation
        // row 4.
        print("<attr fieldtype=\"text\" id=\"NAME_F\" label=\"" + cTranslations[3][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" lalign=\"right\" validate=\"length|1|50\" errortext=\"" + cTranslations[4][iLanguageIdx] + "\">");
        print("<content>");
        print(resolve("%P_NAME%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr fieldtype=\"textarea\" cols=\"45\" rows=\"4\" id=\"DESCRIPTION_F\" label=\"" + cTranslations[5][iLanguageIdx] + "\" lspan=\"1\" lalign=\"right\" size=\"50\">");
        print("<content>");
        print(resolve("%P_DESCRIPTION%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");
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
			if (lRole == null || lRole.equals(""))
			{
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			else if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
			{
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		iLanguageIdx = getLanguageIdx(cLanguages);
        // The comma wrapping matches only the exact target "save", so any other target updates
        // nothing and does not redirect.
        if (",save,".contains("," + getTarget() + ","))
        {
            Sql lSql28 = newSql();
            lSql28.start();
            // Parameters are added in placeholder order: name, then description, then report id.
            lSql28.addParameters(resolve("%NAME_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql28.append("UPDATE XAM_REPORT SET REPORT_NAME = ?,\n");
            lSql28.addParameters(resolve("%DESCRIPTION_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql28.append("REPORT_DESCRIPTION = ? WHERE REPORT_ID =\n");
            lSql28.addParameters(resolve("%REPORT_ID_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql28.append("?\n");
            lSql28.finish();
        }
        // Runs only after the UPDATE above, so the overview is loaded after the change is made.
        if (",save,".contains("," + getTarget() + ","))
        {
            Redirect lRedirect29 = newRedirect();
            lRedirect29.start();
            // MSG is URL-escaped because it is placed inside a query string as FEEDBACK_OK.
            lRedirect29.append("cddid=XAMReportOverview&FEEDBACK_OK=" + resolve("%MSG%", Dialog.ESCAPING.URL) + "&");
            lRedirect29.finish();
            return;
        }
	}

	/**
	 * Index 0 is null, which keeps positions aligned with the translation columns, where column 0
	 * holds the key.
	 */
	private static final String[] cLanguages = {null,"nl","en"};
	private static final String[][] cTranslations = {{"XAMReportEdit.cap","Rapport wijzigen","Edit report"},{"Save.cmd","Opslaan","Save"},{"Cancel.cmd","Annuleer","Cancel"},{"Name.sn","Naam","Name"},{"XAM_MES_006","form Name moet ingevuld worden, maximaal 50 karakters","form Name moet ingevuld worden, maximaal 50 karakters"},{"Description.sn","Omschrijving","Description"}};
}
