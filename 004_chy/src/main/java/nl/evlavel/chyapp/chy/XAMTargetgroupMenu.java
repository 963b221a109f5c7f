/*
 * Renders a settings menu for target groups as a diag XML document, and each of the three section
 * methods first applies the same role check. The check re-reads the "role" annotation, rejects the
 * caller when the annotation is set and their role is missing, and then sets the language index
 * that picks a column of cTranslations. loadSection copies two lock flags into variables.
 * dialogSection prints the diag with two link buttons shown only to the admin role, and
 * submitSection does nothing beyond the check.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class XAMTargetgroupMenu extends Dialog {
	private int iLanguageIdx;

	private String iAuthRoles;
	private static Logger log4j = Log4jUtil.createLogger();

	protected void initialize() {
		setLegacyMode(false);
	}

	protected void loadSection() {
		// The annotation is a comma-separated list of allowed roles, and no check is made when it
		// is absent. Wrapping both sides in commas makes the match whole-element only: with roles
		// "admin,editor", role "edit" gives ",edit,", which is not in ",admin,editor,", so the
		// dialog throws.
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. " + "No active role found...");
			}
			if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		// Index into the inner arrays of cTranslations, aligned with cLanguages, whose null first
		// slot lines up with the key column.
		iLanguageIdx = getLanguageIdx(cLanguages);
		// Copies the unescaped LOCK_LIB and EXTERNAL_USERMANAGEMENT values into LOCK_LIB and
		// LOCK_USERMANAGEMENT, with "true" set as this Assign's default.
		Assign lAssign1 = newAssign();
		lAssign1.setDefault("true");
		lAssign1.start();
		lAssign1.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%", ESCAPING.NONE) + "");

		lAssign1.assign("LOCK_USERMANAGEMENT", "" + resolve("%EXTERNAL_USERMANAGEMENT%", ESCAPING.NONE) + "");

		lAssign1.finish();

	}

	protected void dialogSection() {
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. " + "No active role found...");
			}
			if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		iLanguageIdx = getLanguageIdx(cLanguages);
		print("<diag revision=\"$Revision: 1.1 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" klantlogo=\"");
		print(resolve("%COMM_LOGO%"));
		print("\" id=\"");
		print(resolve("%cddid%"));
		print("\" css=\"");
		// Two-step resolution: if cmode resolves to X, the css attribute becomes the value of
		// X_CSS.
		print(resolve("%" + resolve("%cmode%") + "_CSS%"));
		print("\" user=\"");
		print(resolve("%cusername%"));
		print("\" base=\"");
		print(resolve("%DD_PUB_BASE_URL%"));
		print("/\" sub_base=\"");
		print(resolve("%DD_SUB_NAME%"));
		print("\">");
		print("<attrset>");
		// Only a role of exactly "admin" shows this button; a null role becomes ",null," and an
		// empty one ",,", neither of which matches, and the attrset is still printed empty.
		if (",admin,".contains("," + getRole() + ",")) {
			print("<attr fieldtype=\"hard_url_button\" id=\"XAMTargetgroupAdd\" button_label=\"");
			print(cTranslations[1][iLanguageIdx]);
			print("\" lspan=\"1\" fspan=\"2\" role=\"admin\">");
			print("<content target=\"kpwindowb2\">");
			print(resolve("%DD_URL%"));
			print("=XAMTargetgroupAdd");
			print("</content>");
			print("</attr>");
		}
		print("</attrset>");
		print("<attrset>");
		if (",admin,".contains("," + getRole() + ",")) {
			print("<attr fieldtype=\"hard_url_button\" id=\"XAMTargetgroupOverview\" button_label=\"");
			print(cTranslations[2][iLanguageIdx]);
			print("\" lspan=\"1\" fspan=\"2\" role=\"admin\">");
			print("<content target=\"kpwindowb2\">");
			print(resolve("%DD_URL%"));
			print("=XAMTargetgroupOverview");
			print("</content>");
			print("</attr>");
		}
		print("</attrset>");
		print("</diag>");
	}

	protected void submitSection() {
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. " + "No active role found...");
			}
			if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		iLanguageIdx = getLanguageIdx(cLanguages);
	}

	private static final String[] cLanguages = { null, "nl", "en" };

	/**
	 * Each row holds a key, then the Dutch and English text; row 0 is the caption and rows 1 and 2
	 * are the button labels.
	 */
	private static final String[][] cTranslations = {
			{ "XAMSettingsMenu.cap", "Instellingen", "Settings" }, { "XAMTargetgroupAdd.sn", "Toevoegen", "Add" },
			{ "XAMTargetgroupOverview.sn", "Alle doelgroepen", "All target groups" } };
}
