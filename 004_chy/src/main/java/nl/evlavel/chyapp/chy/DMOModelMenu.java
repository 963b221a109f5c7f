package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * This dialog shows the model tree and can be used to search Models
 */
public class DMOModelMenu extends Dialog {

	/**
	 * Loads roles defined in this annotation for role-based authorization
	 */
	private String iAuthRoles;

	// use this logger to write log messages.
	private static Logger log4j = Log4jUtil.createLogger();

	// This is the current language as an array index. Initialized by the
	// getLanguageIdx function
	private int iLanguageIdx;

	// These are the legal languages. The zero index is null, i.e. no language
	// code. The first language has index 1. This is used by the getLanguageIdx
	// function.
	private static final String[] cLanguages = { null, "nl", "en" };

	// These are the translations for this dialog. The first index refers to the
	// specific translation. The second index refers to the index in the above
	// given languages. [0][2] = "Overview" ([Translation id.][English])
	private static final String[][] cTranslations = { { "DMOBeheerderMenu.cap", "Overzicht", "Overview" }, /*0*/
	{ "DMOOrganizationModel.lbl", "Modelbeheer", "Model management" } };/*1*/

	/**
	 * Turns legacy mode off for this dialog.
	 */
	@Override
	protected void initialize() {
		setLegacyMode(false);
	}

	/**
	 * Load-time SQL. Called at the moment the dialog is initially loaded.
	 */
	@Override
	protected void loadSection() {
		// This is the same comma-delimited role check as in the other sections.
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);

			if (lRole == null || lRole.equals(""))
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");

			if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		}

		iLanguageIdx = getLanguageIdx(cLanguages);

		// SQL TO show models
		Sql lModels = newSql();
		// The id "modellist" is the name the Loop in dialogSection iterates over.
		lModels.setId("modellist");
		lModels.start();
		// r holds the models returned for this user that have a parent. Rows with a null parent_id
		// are dropped here.
		lModels.append("WITH r AS\n");
		lModels.append("(SELECT *\n");
		lModels.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		lModels.append("FROM TABLE (dmo_models.modellist (CAST(? AS NUMBER)))\n");
		lModels.append("WHERE parent_id IS NOT NULL)\n");
		lModels.append("SELECT     model_id,\n");
		// A parent that is not in r is reported as 0, the id of the fixed "Models" root item
		// printed in dialogSection. For example, if model 5 has parent 1 and 1 is not in r, model
		// 5 is shown under root 0.
		lModels.append("CASE WHEN parent_id NOT IN (SELECT model_id\n");
		lModels.append("FROM r) THEN 0 ELSE parent_id END parent_id,\n");
		lModels.append("model_name\n");
		lModels.append("FROM r\n");
		// The walk starts at models whose parent is outside r, so those become the top level under
		// the root.
		lModels.append("START WITH parent_id NOT IN (SELECT model_id\n");
		lModels.append("FROM r)\n");
		lModels.append("CONNECT BY PRIOR model_id = parent_id\n");
		// ORDER SIBLINGS keeps the hierarchy and sorts names only among children of the same
		// parent.
		lModels.append("ORDER SIBLINGS BY model_name\n");
		lModels.finish();
	}

	/**
	 * Prints the dialog XML.
	 */
	@Override
	protected void dialogSection() {
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);

			if (lRole == null || lRole.equals(""))
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");

			if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		}

		iLanguageIdx = getLanguageIdx(cLanguages);

		print("<diag revision=\"$Revision: 1.6 $\" name=\"" + cTranslations[0][iLanguageIdx] + " ");
		print(resolve("%ROOT_MOD_NAME%"));
		print("\" klantlogo=\"");
		print(resolve("%COMM_LOGO%"));
		print("\" id=\"");
		print(resolve("%cddid%"));
		print("\" debug=\"");
		print(resolve("%DD_DIAG_DEBUG%"));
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
		print("<attr fieldtype=\"hidden\" id=\"P_MOD_ID\">");
		print("<content>");
		print(resolve("%P_MOD_ID%"));
		print("</content>");
		print("</attr>");
		print("</attrset>");

		print("<attrset>");
		// If getRole() returns null, the test string becomes ",null,", which matches none of the
		// listed roles.
		if (",admin,beheerder,modman,".contains("," + (getRole()) + ",")) {
			print("<attr fieldtype=\"whitespace\" role=\"admin,beheerder,modman\">");
			print("</attr>");
		}
		print("</attrset>");

		print("<attrset>");
		if (",admin,beheerder,modman,".contains("," + (getRole()) + ",")) {
			print("<attr fieldtype=\"label\" subtype=\"subheader\" label=\"" + cTranslations[1][iLanguageIdx]
					+ "\" role=\"admin,beheerder,modman\" lspan=\"2\">");
			print("</attr>");
		}
		print("</attrset>");

		print("<attrset>");
		if (",admin,beheerder,modman,".contains("," + (getRole()) + ",")) {
			print("<attr fieldtype=\"thinstripe\" role=\"admin,beheerder,modman\" fspan=\"2\">");
			print("</attr>");
		}
		print("</attrset>");

		print("<attrset>");
		print("<attr fieldtype=\"text\" id=\"MODEL_NAME_S\" fspan=\"1\">");
		print("<content>");
		print(resolve("%MODEL_NAME_S%"));
		print("</content>");
		print("</attr>");
		print("<attr fieldtype=\"graph_submit_button\" id=\"CMD_SEARCH\" href=\"");
		print(resolve("%DD_PUB_BASE_URL%"));
		print("/images/icons/magnifier.png\" fspan=\"1\" align=\"right\">");
		print("</attr>");
		print("</attrset>");

		print("<attrset>");
		if (",admin,beheerder,modman,".contains("," + (getRole()) + ",")) {
			print("<attr fieldtype=\"thinstripe\" role=\"admin,beheerder,modman\" fspan=\"2\">");
			print("</attr>");
		}
		print("</attrset>");

		print("<attrset>");
		// root_id 0 and the item with id 0 and parent_id -1 form the root that the SQL maps
		// orphaned parents to.
		print("<attr fieldtype=\"treeinput\" id=\"boom\" root_id=\"0\" fspan=\"2\">");
		print("<item id=\"0\" parent_id=\"-1\" label=\"Models\">");
		print("</item>");

		Loop lLLIST = newLoop();
		lLLIST.setOver("modellist");
		lLLIST.start();
		while (lLLIST.isTrue()) {

			print("<item id=\"");
			print(resolve("%MODEL_ID%"));
			print("\" parent_id=\"");
			print(resolve("%PARENT_ID%"));
			print("\" label=\"");
			print(resolve("%MODEL_NAME%"));
			print("\" url=\"");
			print(resolve("%DD_URL%"));
			// The ampersand is written as &amp; because it sits inside an XML attribute.
			print("=DMOModelManagement&amp;P_MOD_ID=");
			print(resolve("%MODEL_ID%"));
			print("\" target=\"kpwindowb2\">");
			print("</item>");
		}
		lLLIST.finish();
		print("</attr>");
		print("</attrset>");

		print("</diag>");
	}

	/**
	 * Submit-time SQL. Called each time a button is pressed or value is
	 * selected.
	 */
	@Override
	protected void submitSection() {
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);

			if (lRole == null || lRole.equals(""))
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");

			if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		}

		iLanguageIdx = getLanguageIdx(cLanguages);

		// DO CMD SEARCH with redirect
		if (",CMD_SEARCH,".contains("," + getTarget() + ",")) {
			Redirect lCMDSearch = newRedirect();
			lCMDSearch.start();
			// URL escaping keeps spaces or & in the search text from breaking the query string.
			lCMDSearch.append("cddid=DMOModelSearch&P_MOD_ID=" + resolve("%P_MOD_ID%", Dialog.ESCAPING.URL) + "&MODEL_NAME_S=" + resolve("%MODEL_NAME_S%", Dialog.ESCAPING.URL) + "");
			lCMDSearch.finish();
			// Returning right after the redirect stops any further processing of this submit.
			return;
		}
	}
}
