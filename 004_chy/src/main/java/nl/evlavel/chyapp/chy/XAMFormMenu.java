/*
 * Renders a settings menu of four link buttons, to add or list question forms and to add or list
 * templates. Each button is printed only when the current role is exactly admin; otherwise the
 * four attrsets are printed empty. Each section repeats the role-annotation check and recomputes
 * the language index. loadSection also sets the lock variables, and submitSection does nothing
 * beyond the check.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * The four button labels are cTranslations rows 1 to 4 in printing order, and row 0 is the
 * caption; the positions must stay in step with the indexes used in dialogSection.
 */
public class XAMFormMenu extends Dialog {
	// Ondersteunde talen; de index uit getLanguageIdx is de kolom in
	// cTranslations.
	private static final String[] cLanguages = { null, "nl", "en" };

	// Vertalingen per tekst: sleutel, Nederlands, Engels.
	private static final String[][] cTranslations = {
			// caption
			{ "XAMSettingsMenu.cap", "Instellingen", "Settings" },
			// Labels
			{ "XAMFormAdd.sn", "Nieuwe vragenlijst", "New questionform" },
			{ "XAMFormOverview.sn", "Overzicht vragenlijst",
					"Overview questionform" },
			{ "XAMFormTemplateAdd.sn", "Nieuwe template", "New template" },
			{ "XAMFormTemplateOverview.sn", "Overzicht templates",
					"Overview templates" }, };

	/* PRIVATE DATA */
	private int iLanguageIdx;
	private String iAuthRoles;
	private static Logger log4j = Log4jUtil.createLogger();

	/* INIT METHODS */
	protected void initialize() {
		setLegacyMode(false);
	}

	/* SECTION METHODS */
	protected void loadSection() {
		// Controle toegang
		iAuthRoles = getAnnotation("role");
		// Same check as the other sections: a null annotation skips it, an empty role throws, and
		// the role must be a whole entry of the comma list.
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals(""))
				throw new CheyenneAuthorizationException(
						"Unauthorized for this dialogue. No active role found...");
			if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
				throw new CheyenneAuthorizationException(
						"Unauthorized for this dialogue");
		}

		// Bereken het language index
		iLanguageIdx = getLanguageIdx(cLanguages);
		// Copies LOCK_LIB and EXTERNAL_USERMANAGEMENT into LOCK_LIB and LOCK_USERMANAGEMENT, with
		// "true" as the Assign default.
		Assign fnLockAssign = newAssign();
		fnLockAssign.setDefault("true");
		fnLockAssign.start();
		fnLockAssign.assign("LOCK_LIB",
				"" + resolve("%LOCK_LIB%", ESCAPING.NONE) + "");
		fnLockAssign.assign("LOCK_USERMANAGEMENT", ""
				+ resolve("%EXTERNAL_USERMANAGEMENT%", ESCAPING.NONE) + "");
		fnLockAssign.finish();
	}

	protected void dialogSection() {
		// Controle toegang
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals(""))
				throw new CheyenneAuthorizationException(
						"Unauthorized for this dialogue. No active role found...");
			if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
				throw new CheyenneAuthorizationException(
						"Unauthorized for this dialogue");
		}

		// Bereken het language index
		iLanguageIdx = getLanguageIdx(cLanguages);
		print("<diag revision=\"$Revision: 1.1 $\" name=\""
				+ cTranslations[0][iLanguageIdx] + "\" klantlogo=\"");
		{
			print(resolve("%COMM_LOGO%"));
			print("\" id=\"");
			print(resolve("%cddid%"));
			print("\" css=\"");
			// The stylesheet variable name is built from cmode: a mode "abc" reads %abc_CSS%.
			print(resolve("%" + resolve("%cmode%") + "_CSS%"));
			print("\" user=\"");
			print(resolve("%cusername%"));
			print("\" base=\"");
			print(resolve("%DD_PUB_BASE_URL%"));
			print("/");
			print("\" sub_base=\"");
			print(resolve("%DD_SUB_NAME%"));
			print("\">");
			print("<attrset>");
				// The test passes only for role "admin": an empty role gives ",," and a null role
				// gives ",null,", and neither is found in ",admin,".
				if (",admin,".contains("," + getRole() + ",")) {
					print("<attr fieldtype=\"hard_url_button\""
							+ " "
							+ "id=\"XAMFormAdd\""
							+ " "
							+ "class=\"linkbutton\" button_label=\""
							+ cTranslations[1][iLanguageIdx]
							+ "\" lspan=\"1\" fspan=\"2\" role=\"admin\">");
					{
						// The link is DD_URL, then "=", then COREPREFIX followed by the dialog
						// name, and it opens in the window kpwindowb2.
						print("<content target=\"kpwindowb2\">");
						print(resolve("%DD_URL%"));
						print("=");
						print(resolve("%COREPREFIX%"));
						print("XAMFormAdd");
						print("</content>");
					}
					print("</attr>");
				}
			print("</attrset>");
			print("<attrset>");
				if (",admin,".contains("," + getRole() + ",")) {
					print("<attr fieldtype=\"hard_url_button\""
							+ " "
							+ "id=\"XAMFormOverview\""
							+ " "
							+ "class=\"linkbutton\" button_label=\""
							+ cTranslations[2][iLanguageIdx]
							+ "\" lspan=\"1\" fspan=\"2\" role=\"admin\">");
					{
						print("<content target=\"kpwindowb2\">");
						print(resolve("%DD_URL%"));
						print("=");
						print(resolve("%COREPREFIX%"));
						print("XAMFormOverview");
						print("</content>");
					}
					print("</attr>");
				}
			print("</attrset>");
			print("<attrset>");
				if (",admin,".contains("," + getRole() + ",")) {
					print("<attr fieldtype=\"hard_url_button\""
							+ " "
							+ "id=\"XAMFormTemplateAdd\""
							+ " "
							+ "class=\"linkbutton\" button_label=\""
							+ cTranslations[3][iLanguageIdx]
							+ "\" lspan=\"1\" fspan=\"2\" role=\"admin\">");
					{
						print("<content target=\"kpwindowb2\">");
						print(resolve("%DD_URL%"));
						print("=");
						print(resolve("%COREPREFIX%"));
						print("XAMFormTemplateAdd");
						print("</content>");
					}
					print("</attr>");
				}
			print("</attrset>");
			print("<attrset>");
				if (",admin,".contains("," + getRole() + ",")) {
					print("<attr fieldtype=\"hard_url_button\""
							+ " "
							+ "id=\"XAMFormTemplateOverview\""
							+ " "
							+ "class=\"linkbutton\" button_label=\""
							+ cTranslations[4][iLanguageIdx]
							+ "\" lspan=\"1\" fspan=\"2\" role=\"admin\">");
					{
						print("<content target=\"kpwindowb2\">");
						print(resolve("%DD_URL%"));
						print("=");
						print(resolve("%COREPREFIX%"));
						print("XAMFormTemplateOverview");
						print("</content>");
					}
					print("</attr>");
				}
			print("</attrset>");
		}
		print("</diag>");
	}

	/**
	 * No buttons submit here, so this section only repeats the access check and the language
	 * index.
	 */
	protected void submitSection() {
		// Controle toegang
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals(""))
				throw new CheyenneAuthorizationException(
						"Unauthorized for this dialogue. No active role found...");
			if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
				throw new CheyenneAuthorizationException(
						"Unauthorized for this dialogue");
		}

		// Bereken het language index
		iLanguageIdx = getLanguageIdx(cLanguages);
	}
}
