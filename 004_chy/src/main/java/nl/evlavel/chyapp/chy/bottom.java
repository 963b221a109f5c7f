package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class bottom extends Dialog {

private int iLanguageIdx;
	private String iAuthRoles;

	private static Logger log4j = Log4jUtil.createLogger();

	private static final String[] cLanguages = {null, "nl", "en"};
	private static final String[][] cTranslations = new String[][] {};

	protected void initialize() {
		setLegacyMode(false);
	}

	protected void loadSection() {
		iAuthRoles = getAnnotation("role");
    	// With no "role" annotation the check is skipped and anyone may proceed.
    	if (iAuthRoles != null) {
    		String role = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            // A missing or empty role is rejected before the list lookup, even if the annotation
            // lists an empty entry.
            if (role == null || role.equals("")) {
            	throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            // Wrapping both sides in commas forces whole-entry matches: with required
            // "admin,editor", role "edit" becomes ",edit," and is not found in ",admin,editor,",
            // so it throws.
            if (!("," + iAuthRoles + ",").contains("," + role + ",")) {
            	throw new  CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
    	}
		iLanguageIdx = getLanguageIdx(cLanguages);
	}

	protected void dialogSection() {
		// The check is repeated here and in submitSection, so each section enforces it itself.
		iAuthRoles = getAnnotation("role");
    	if (iAuthRoles != null) {
    		String role = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (role == null || role.equals("")) {
            	throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            if (!("," + iAuthRoles + ",").contains("," + role + ",")) {
            	throw new  CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
    	}
		iLanguageIdx = getLanguageIdx(cLanguages);
		print("<diag revision=\"");
		print("$Revision: 1.2 $");
		print("\" name=\"");
		print("Bottom");
		print("\" klantlogo=\"");
		print(resolve("%COMM_LOGO%", ESCAPING.NONE));
		print("\" id=\"");
		print("bottom");
		print("\" css=\"");
		// Two-step lookup: the inner call gives the mode name, and the outer call resolves that
		// mode's CSS key, so mode "print" reads %print_CSS%.
		print(resolve("%" + resolve("%cmode%", ESCAPING.NONE) + "_CSS%", ESCAPING.NONE));
		print("\" user=\"");
		print(resolve("%cusername%", ESCAPING.NONE));
		print("\" base=\"");
		print(resolve("%DD_PUB_BASE_URL%", ESCAPING.NONE));
		// A slash is added after the resolved base URL.
		print("/\" sub_base=\"");
		print(resolve("%DD_SUB_NAME%", ESCAPING.NONE));
		print("\">");
		print("<attrset>");
		print("<attr fieldtype=\"");
		print("label");
		print("\" label=\"");
		print("Copyright 2010 Example Vendor");
		print("\" class=\"");
		print("small");
		print("\">");
		print("</attr>");
		print("</attrset>");
		print("</diag>");
	}

	protected void submitSection() {
		iAuthRoles = getAnnotation("role");
    	if (iAuthRoles != null) {
    		String role = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (role == null || role.equals("")) {
            	throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            if (!("," + iAuthRoles + ",").contains("," + role + ",")) {
            	throw new  CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
    	}
		iLanguageIdx = getLanguageIdx(cLanguages);
		Redirect redirect = newRedirect();
		redirect.start();
		// Points back to "bottom", the same id written in dialogSection.
		redirect.append("cddid=bottom");
		redirect.finish();
	}
}
