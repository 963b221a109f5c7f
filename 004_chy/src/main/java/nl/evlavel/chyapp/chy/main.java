/*
 * Guards a dialog by role and, in its dialog section, prints an XML diag element whose attributes
 * and frame URLs come from resolved placeholders. Each of the three section overrides (load,
 * dialog, submit) first reads the "role" annotation and compares it with the current role,
 * throwing CheyenneAuthorizationException on a mismatch. Each then stores a language index looked
 * up from cLanguages. Only dialogSection produces output.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class main extends Dialog {
    // Variable declaration
    private int iLanguageIdx;
    /**
     * Holds the comma-separated role list from the "role" annotation; each section rereads it, and
     * null means the section runs without a role check.
     */
    private String iAuthRoles;
    private static Logger log4j = Log4jUtil.createLogger();

    // Methods
    @Override
    protected void initialize() {
        setLegacyMode(false);
    }
    @Override

    protected void loadSection() {

        // Retrieve authorizations
        this.iAuthRoles = getAnnotation("role");

        // Check authorizations
        if (this.iAuthRoles != null) {
            String lRole = getRole();

            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + this.iAuthRoles);

            // A null or empty role is rejected before the membership test. The test wraps both
            // sides in commas so only whole entries match: with roles "admin,user", role "user"
            // finds ",user," in ",admin,user,", but role "adm" does not. The list must be written
            // without spaces, since "admin, user" would not match "user".
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            } else if (!("," + this.iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

        // Language index
        iLanguageIdx = getLanguageIdx(cLanguages);

    }

    /**
     * Repeats the same role check as loadSection, so this section is guarded on its own whatever
     * ran before it.
     */
    @Override
    protected void dialogSection() {

        // Retrieve authorizations
        this.iAuthRoles = getAnnotation("role");

        // Check authorizations
        if (this.iAuthRoles != null) {
            String lRole = getRole();

            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + this.iAuthRoles);

            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            } else if (!("," + this.iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

        // Language index
        iLanguageIdx = getLanguageIdx(cLanguages);

        // Dialog
        print("<diag revision=\"$Revision: 1.1 $\" name=\"Startpagina\" id=\""); // Showing file version

        // Resolved values are printed straight into the attribute quotes, so they end up in the
        // XML exactly as resolve returns them.
        print(resolve("%cddid%"));
        print("\" css=\"css/kpwindow/");
        print(resolve("%cmodeprefix%"));
        print(".css\" user=\"");
        print(resolve("%cusername%"));
        print("\" base=\"");
        print(resolve("%DD_PUB_BASE_URL%"));
        // The "/" printed here makes the base attribute end in a slash after the resolved base
        // URL.
        print("/\" sub_base=\"");
        print(resolve("%DD_SUB_NAME%"));
        print("\">");

        // A single hidden attribute carries four content entries, each pairing a target name with
        // a URL built from the same %DD_URL% prefix.
        print("<attrset>");
        print("<attr id=\"component_forward\" fieldtype=\"hidden2\">");

        print("<content target=\"kpwindowbordertop\">");
        // The resolved URL must end in a parameter name so that "=top" supplies its value. "&amp;"
        // is the escaped ampersand this XML output needs.
        print(resolve("%DD_URL%"));
        print("=top&amp;cmode=kpwindow_topbar");
        print("</content>");

        print("<content target=\"kpwindowb1\">");
        print(resolve("%DD_URL%"));
        // Unlike the other three entries, this URL sets no cmode parameter.
        print("=my_insurance");
        print("</content>");

        print("<content target=\"kpwindowc1\">");
        print(resolve("%DD_URL%"));
        print("=frames_bar2&amp;cmode=kpwindow_dialogborder_divframe_parent");
        print("</content>");

        print("<content target=\"kpwindowa1\">");
        print(resolve("%DD_URL%"));
        print("=frames_bar&amp;cmode=kpwindow_dialogborder_divframe_parent");
        print("</content>");

        print("</attr>");
        print("</attrset>");

        print("</diag>");
    }

    /**
     * Runs the same role check and language lookup as the other sections and prints nothing.
     */
    @Override
    protected void submitSection() {

        // Retrieve authorizations
        this.iAuthRoles = getAnnotation("role");

        // Check authorizations
        if (this.iAuthRoles != null) {
            String lRole = getRole();

            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + this.iAuthRoles);

            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            } else if (!("," + this.iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

        // Language index
        iLanguageIdx = getLanguageIdx(cLanguages);

    }

    // Static declarations
    private static final String cLanguages[] = {null, "nl", "en"};
    private static final String cTranslations[][] = {
    };
}
