/*
 * Prints a settings menu of link buttons that open other dialogs in the kpwindowb2 target. Every
 * section checks the active role against the "role" annotation, as in the other dialogs.
 * loadSection copies LOCK_LIB and LOCK_USERMANAGEMENT from their settings. dialogSection reads
 * them for the lock attributes on the domain and user-management buttons. Each button is printed
 * only for the role its test names: seven for admin and one, the queries button, for sysadm.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Dialog for the settings menu; the engine calls initialize and the section methods.
 */
public class XAMSettingsMenu extends Dialog {

	/**
	 * Translation column chosen from cLanguages; index 0 of each cTranslations row is the key, not
	 * a language.
	 */
	private int iLanguageIdx;
	/**
	 * Allowed roles from the "role" annotation, comma-separated; null disables the check.
	 */
	private String iAuthRoles;
	private static Logger log4j = Log4jUtil.createLogger();

	@Override
	protected void initialize() {
		setLegacyMode(false);
	}

	@Override
	protected void loadSection() {
		// Comma wrapping makes the contains test match whole role names, so "adm" does not pass
		// for an "admin" annotation.
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			} else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		iLanguageIdx = getLanguageIdx(cLanguages);

		// Both lock flags get "true" as this Assign block's default; the domain and
		// user-management buttons read them.
		Assign lAssign1 = newAssign();
		lAssign1.setDefault("true");
		lAssign1.start();
		lAssign1.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%", ESCAPING.NONE) + "");
		lAssign1.assign("LOCK_USERMANAGEMENT", "" + resolve("%EXTERNAL_USERMANAGEMENT%", ESCAPING.NONE) + "");
		lAssign1.finish();

	}

	@Override
	protected void dialogSection() {
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			} else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		iLanguageIdx = getLanguageIdx(cLanguages);
		print("<diag revision=\"$Revision: 1.1 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" klantlogo=\"");
		print(resolve("%COMM_LOGO%"));
		print("\" id=\"");
		print(resolve("%cddid%"));
		print("\" css=\"");
		// The inner resolve yields cmode, and the outer one looks up the variable named by it plus
		// _CSS.
		print(resolve("%" + resolve("%cmode%") + "_CSS%"));
		print("\" user=\"");
		print(resolve("%cusername%"));
		print("\" base=\"");
		print(resolve("%DD_PUB_BASE_URL%"));
		print("/\" sub_base=\"");
		print(resolve("%DD_SUB_NAME%"));
		print("\">");
		print("<attrset id=\"XAMSettingsMenu\">");
		// The role test compares against a single name: ",admin," contains ",admin," only for role
		// admin, so a sysadm user sees none of these buttons. A null role becomes ",null," and
		// matches nothing. The attrset tags around each test are printed regardless, so hidden
		// buttons leave empty attrsets.
		if (",admin,".contains("," + getRole() + ",")) {
			print("<attr fieldtype=\"hard_url_button\" id=\"XAMSettingsKeyword\" button_label=\"" + cTranslations[1][iLanguageIdx] + "\" lspan=\"1\" fspan=\"2\" role=\"admin\">");
			print("<content target=\"kpwindowb2\">");
			print(resolve("%DD_URL%"));
			print("=");
			print(resolve("%COREPREFIX%"));
			// The first four buttons and the domain button open XAMSettings and differ only in
			// P_SETTING_TYPE; &amp; escapes the ampersand inside the XML content.
			print("XAMSettings&amp;P_SETTING_TYPE=KEYWORD");
			print("</content>");
			print("</attr>");
		}
		print("</attrset>");
		print("<attrset>");
		if (",admin,".contains("," + getRole() + ",")) {
			print("<attr fieldtype=\"hard_url_button\" id=\"XAMSettingsQuestionType\" button_label=\"" + cTranslations[2][iLanguageIdx] + "\" lspan=\"1\" fspan=\"2\" role=\"admin\">");
			print("<content target=\"kpwindowb2\">");
			print(resolve("%DD_URL%"));
			print("=");
			print(resolve("%COREPREFIX%"));
			print("XAMSettings&amp;P_SETTING_TYPE=QUESTIONTYPE");
			print("</content>");
			print("</attr>");
		}
		print("</attrset>");
		print("<attrset>");
		if (",admin,".contains("," + getRole() + ",")) {
			print("<attr fieldtype=\"hard_url_button\" id=\"XAMSettingsCondition\" button_label=\"" + cTranslations[3][iLanguageIdx] + "\" lspan=\"1\" fspan=\"2\" role=\"admin\">");
			print("<content target=\"kpwindowb2\">");
			print(resolve("%DD_URL%"));
			print("=");
			print(resolve("%COREPREFIX%"));
			print("XAMSettings&amp;P_SETTING_TYPE=CONDITION");
			print("</content>");
			print("</attr>");
		}
		print("</attrset>");
		print("<attrset>");
		if (",admin,".contains("," + getRole() + ",")) {
			print("<attr fieldtype=\"hard_url_button\" id=\"XAMSettingsDisplayType\" button_label=\"" + cTranslations[4][iLanguageIdx] + "\" lspan=\"1\" fspan=\"2\" role=\"admin\">");
			print("<content target=\"kpwindowb2\">");
			print(resolve("%DD_URL%"));
			print("=");
			print(resolve("%COREPREFIX%"));
			print("XAMSettings&amp;P_SETTING_TYPE=DISPLAYTYPE");
			print("</content>");
			print("</attr>");
		}
		print("</attrset>");
		print("<attrset>");
		if (",admin,".contains("," + getRole() + ",")) {
			// This button's lock attribute carries LOCK_LIB as assigned in loadSection.
			print("<attr fieldtype=\"hard_url_button\" id=\"XAMSettingsLibDomain\" button_label=\"" + cTranslations[5][iLanguageIdx] + "\" lspan=\"1\" fspan=\"2\" role=\"admin\" lock=\"");
			print(resolve("%LOCK_LIB%"));
			print("\">");
			print("<content target=\"kpwindowb2\">");
			print(resolve("%DD_URL%"));
			print("=");
			print(resolve("%COREPREFIX%"));
			print("XAMSettings&amp;P_SETTING_TYPE=LIB_DOMAIN");
			print("</content>");
			print("</attr>");
		}
		print("</attrset>");
		print("<attrset>");
		if (",admin,".contains("," + getRole() + ",")) {
			print("<attr fieldtype=\"hard_url_button\" id=\"XAMSubjectRoleAssign\" button_label=\"" + cTranslations[6][iLanguageIdx] + "\" lspan=\"1\" fspan=\"2\" role=\"admin\">");
			print("<content target=\"kpwindowb2\">");
			print(resolve("%DD_URL%"));
			print("=");
			print(resolve("%COREPREFIX%"));
			print("XAMSubjectRoleAssign");
			print("</content>");
			print("</attr>");
		}
		print("</attrset>");
		print("<attrset>");
		// The only button shown for sysadm instead of admin; its label is left empty.
		if (",sysadm,".contains("," + getRole() + ",")) {
			print("<attr fieldtype=\"hard_url_button\" id=\"XAMQueries\" button_label=\"" + cTranslations[7][iLanguageIdx] + "\" label=\"\" lspan=\"1\" fspan=\"1\" role=\"sysadm\">");
			print("<content target=\"kpwindowb2\">");
			print(resolve("%DD_URL%"));
			print("=");
			print(resolve("%COREPREFIX%"));
			print("XAMQueries");
			print("</content>");
			print("</attr>");
		}
		print("</attrset>");
		print("<attrset>");
		if (",admin,".contains("," + getRole() + ",")) {
			// Both the lock attribute and the opened dialog come from one setting:
			// LOCK_USERMANAGEMENT was copied from EXTERNAL_USERMANAGEMENT, which also names the
			// target after COREPREFIX. The button label is a fixed string, not a translation row.
			print("<attr fieldtype=\"hard_url_button\" id=\"UserManagement\" button_label=\"Gebruikersbeheer\" lspan=\"1\" fspan=\"2\" role=\"admin\" lock=\"");
			print(resolve("%LOCK_USERMANAGEMENT%"));
			print("\">");
			print("<content target=\"kpwindowb2\">");
			print(resolve("%DD_URL%"));
			print("=");
			print(resolve("%COREPREFIX%"));
			print(resolve("%EXTERNAL_USERMANAGEMENT%"));
			print("</content>");
			print("</attr>");
		}
		print("</attrset>");
		print("</diag>");
	}

	@Override
	protected void submitSection() {
		// Only re-checks the role and language; the menu submits nothing of its own.
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			} else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		iLanguageIdx = getLanguageIdx(cLanguages);
	}

	/* code for translations */

	private static final String[] cLanguages = { null, "nl", "en", };

	/**
	 * Rows follow the key, Dutch, English layout and are read by position in dialogSection, so
	 * their order must match the button indices 0 to 7.
	 */
	private static final String[][] cTranslations = { { "XAMSettingsMenu.cap", "Instellingen", "Settings", }, { "XAMKeyword.sn", "Trefwoord", "Keyword", }, {
			"XAMQuestionType.sn", "Questiontype", "Questiontype", }, { "XAMCondition.sn", "Condition", "Condition", }, { "XAMDisplaytype.sn", "Presentatietypes",
			"Display", }, { "XAMLibDomain.sn", "Domein", "Domain", }, { "XAMSubjectRoleAssign.sn", "Rollen toekenning", "Role assignment", }, {
			"XAMQueries.sn", "Queries", "Queries", }, };

}
