/*
 * Builds the question administration menu: loadSection checks the role and copies the lock flags,
 * dialogSection prints three buttons that open the add, by-id and overview dialogs, and
 * submitSection only repeats the role check. Each section checks the role against the
 * comma-separated "role" annotation on its own before it does anything else. The buttons are
 * printed only when the current role is exactly "admin".
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class XAMQuestionMenu extends Dialog {
	private int iLanguageIdx;
    private String iAuthRoles;
    private static Logger log4j = Log4jUtil.createLogger();

	@Override
	protected void initialize() {
        setLegacyMode(false);
	}
	
	@Override
	protected void loadSection() {
        // authorization check
        iAuthRoles = this.getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = this.getRole();
            log4j.info("Current role: " + this.getRole());
            log4j.info("Required roles: " + iAuthRoles);
            // A null or empty role is refused outright whenever a role list is set.
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            // The commas on both sides make this a whole-entry match, so "admin" does not match
            // inside a list like "superadmin".
            if (!(","+iAuthRoles+",").contains(","+lRole+",")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

		iLanguageIdx = getLanguageIdx(cLanguages);

		// Copies LOCK_LIB and EXTERNAL_USERMANAGEMENT into the lock variables, with "true" as this
		// block's default.
		Assign lAssign1 = newAssign();
		lAssign1.setDefault("true");
		lAssign1.start();
		lAssign1.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE) + "");
		lAssign1.assign("LOCK_USERMANAGEMENT", "" + resolve("%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE) + "");
		lAssign1.finish();

	}

	@Override
	protected void dialogSection() {
        // authorization check
        iAuthRoles = this.getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = this.getRole();
            log4j.info("Current role: " + this.getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            if (!(","+iAuthRoles+",").contains(","+lRole+",")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

		iLanguageIdx = getLanguageIdx(cLanguages);
		// The css attribute is found in two steps: cmode is resolved first, then %<cmode>_CSS% is
		// resolved.
		print("<diag revision=\"$Revision: 1.1 $\" name=\""); print(cTranslations[0][iLanguageIdx]); print("\" klantlogo=\""); print(resolve("%COMM_LOGO%")); print("\" id=\""); print(resolve("%cddid%")); print("\" css=\""); print(resolve("%" + resolve("%cmode%") + "_CSS%")); print("\" user=\""); print(resolve("%cusername%")); print("\" base=\""); print(resolve("%DD_PUB_BASE_URL%")); print("/"); print("\" sub_base=\""); print(resolve("%DD_SUB_NAME%")); print("\">");  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$//$NON-NLS-5$//$NON-NLS-6$//$NON-NLS-7$//$NON-NLS-8$//$NON-NLS-9$
		print("<attrset>"); 
		// Only the exact role "admin" passes. The surrounding attrset tags are printed anyway, so
		// other roles get three empty attrsets.
		if (",admin,".contains("," + getRole() + ",")) {
		print("<attr fieldtype=\"hard_url_button\" id=\"XAMQuestionAdd\" class=\"linkbutton\" button_label=\""); print(cTranslations[1][iLanguageIdx]);print("\" lspan=\"1\" fspan=\"2\" role=\"admin\">"); 
		// Each button opens its dialog in the kpwindowb2 target window instead of replacing this
		// menu.
		print("<content target=\"kpwindowb2\">"); 
		print(resolve("%DD_URL%")); 
		print("=XAMQuestionAdd"); 
		print("</content>"); 
		print("</attr>");
		}
		print("</attrset>"); 
		print("<attrset>"); 
		if (",admin,".contains("," + getRole() + ",")) {
		print("<attr fieldtype=\"hard_url_button\" id=\"XAMQuestionById\" class=\"linkbutton\" button_label=\""); print(cTranslations[2][iLanguageIdx]);print("\" lspan=\"1\" fspan=\"2\" role=\"admin\">"); 
		print("<content target=\"kpwindowb2\">"); 
		print(resolve("%DD_URL%")); 
		print("=XAMQuestionById"); 
		print("</content>"); 
		print("</attr>");
		}
		print("</attrset>"); 
		print("<attrset>"); 
		if (",admin,".contains("," + getRole() + ",")) {
		print("<attr fieldtype=\"hard_url_button\" id=\"XAMQuestionOverview\" class=\"linkbutton\" button_label=\""); print(cTranslations[3][iLanguageIdx]);print("\" lspan=\"1\" fspan=\"2\" role=\"admin\">"); 
		print("<content target=\"kpwindowb2\">"); 
		print(resolve("%DD_URL%")); 
		print("=XAMQuestionOverview"); 
		print("</content>"); 
		print("</attr>");
		}
		print("</attrset>"); 
		print("</diag>"); 
	}
	
	@Override
	protected void submitSection() {
        // authorization check
        iAuthRoles = this.getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = this.getRole();
            log4j.info("Current role: " + this.getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            if (!(","+iAuthRoles+",").contains(","+lRole+",")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

		// The menu has nothing to submit, so after the role check this section only sets the
		// language index.
		iLanguageIdx = getLanguageIdx(cLanguages);
	}
	
	// Definities voor meertaligheid
	private static final String[] cLanguages = { null, "nl", "en" };  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
	/**
	 * Row n is the label for cTranslations[n] above; columns follow cLanguages, with the key in
	 * column 0.
	 */
	private static final String[][] cTranslations = {
		{ "XAMSettingsMenu.cap", "Instellingen", "Settings" },  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
		{ "XAMQuestionAdd.sn", "Nieuwe vraag", "New Question" },  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
		{ "XAMQuestionById.sn", "Vraag bij id", "Question by id" },  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
		{ "XAMQuestionOverview.sn", "Vragen overzicht", "Overview questions" }  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
	};

}
