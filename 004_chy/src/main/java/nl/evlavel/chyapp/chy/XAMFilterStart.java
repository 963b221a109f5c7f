/*
 * Shows the filter management start page: a caption and two label fields, each taken from
 * cTranslations for the current language. Each of the three sections first checks the current role
 * against the comma-separated role annotation and throws on a missing or unlisted role.
 * loadSection and submitSection do nothing beyond that check and choosing the language index, so
 * submitting stores nothing.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class XAMFilterStart extends Dialog {
	private int iLanguageIdx;
	private String iAuthRoles;
	private static Logger log4j=Log4jUtil.createLogger(); 

	protected void initialize() {
		setLegacyMode(false);
	}

	protected void loadSection() {
		iAuthRoles = this.getAnnotation("role");
		// The comma wrapping matches whole roles only, so with required roles ADMIN,EDITOR the
		// role EDIT is refused.
		if (iAuthRoles != null) {
			String lRole = this.getRole();
			log4j.info("Current role: " + this.getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if ((lRole == null) || (lRole.equals(""))) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			} else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		// Column index into cTranslations; column 0 of each row is the key, aligned with the null
		// first entry of cLanguages.
		iLanguageIdx = getLanguageIdx(cLanguages);
	}

	protected void dialogSection() {
		iAuthRoles = this.getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = this.getRole();
			log4j.info("Current role: " + this.getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if ((lRole == null) || (lRole.equals(""))) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			} else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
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
		// Both labels use the id user; rows 1 and 2 of cTranslations supply their texts.
		print("<attr fieldtype=\"labelfield\" id=\"user\" lalign=\"right\">");
		print("<content>");
		print("" + cTranslations[1][iLanguageIdx] + "");
		print("</content>");
		print("</attr>");
		print("<attr fieldtype=\"labelfield\" id=\"user\" lalign=\"right\">");
		print("<content>");
		print("" + cTranslations[2][iLanguageIdx] + "");
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("</diag>");
	}

	protected void submitSection() {
		iAuthRoles = this.getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = this.getRole();
			log4j.info("Current role: " + this.getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if ((lRole == null) || (lRole.equals(""))) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			} else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		iLanguageIdx = getLanguageIdx(cLanguages);
	}
	private static final String[] cLanguages = {null, "nl", "en"};
	private static final String[][] cTranslations = { 
		{"XAMFilterStart.cap", "Filter beheer", "Filter management"}, 
		{"XAMFilterStart.sn", "Filters", "Filters"}, 
		{"XAMFilterIntro.blk", "Over de filterbank", "Introduction of filters"}};
}
