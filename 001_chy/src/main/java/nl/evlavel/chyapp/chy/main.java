/*
 * Builds the start page dialog for the kpwindow layout. Each section method first runs the same
 * role check against the dialog's "role" annotation and then stores a language index. Only
 * dialogSection writes output: a diag XML element whose hidden component_forward attribute pairs
 * each kpwindow target with a URL built from DD_URL. iAuthRoles is read again in every section, so
 * each section enforces the roles without relying on another having run.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class main extends Dialog {

    private int         iLanguageIdx;
    /**
     * Comma-separated role list from the "role" annotation, or null when the dialog sets none; in
     * that case the check is skipped and any user passes.
     */
    private String      iAuthRoles;

    private static Logger   log4j = Log4jUtil.createLogger();

    protected void initialize () {
        setLegacyMode(false);
    }

    protected void loadSection () {
        iAuthRoles = getAnnotation("role");
        // Wrapping both sides in commas makes the test match whole entries only. With roles
        // "admin,user", role "user" finds ",user," inside ",admin,user," and passes, while "use"
        // does not. Entries are compared exactly, so a space after a comma becomes part of the
        // next name.
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            // An empty or missing role is refused before the list test. Otherwise "" would match
            // any list with an empty entry, since ",a,,b," contains ",,".
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            } else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

        // The index depends on cLanguages, so reordering that table changes the stored value.
        iLanguageIdx = getLanguageIdx(cLanguages);
    }

    protected void dialogSection () {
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

        // ##start printcode
        print("<diag revision=\"$Revision: 1.1 $\" name=\"Startpagina\" id=\"");
        // The opening tag is assembled piece by piece, with each resolve result printed between
        // the quotes of an attribute. For example, a cmodeprefix of "x" gives
        // css="css/kpwindow/x.css".
        print(resolve("%cddid%"));
        print("\" css=\"css/kpwindow/");
        print(resolve("%cmodeprefix%"));
        print(".css\" user=\"");
        print(resolve("%cusername%"));
        print("\" base=\"");
        // The slash after base is added here, so a DD_PUB_BASE_URL that already ends in one yields
        // a double slash.
        print(resolve("%DD_PUB_BASE_URL%"));
        print("/\" sub_base=\"");
        print(resolve("%DD_SUB_NAME%"));
        print("\">");
        print("<attrset>");
        // Border targets get cmode kpwindow_dialogborder_plain, the a and c targets get
        // kpwindow_dialogborder_frame, and kpwindowb1 gets no cmode at all.
        print("<attr id=\"component_forward\" fieldtype=\"hidden2\">");
        print("<content target=\"kpwindowbordertop\">");
        // Each target URL is DD_URL followed directly by "=name", so DD_URL must resolve to text
        // that ends where that value belongs. Ampersands are written as &amp; because the output
        // is XML.
        print(resolve("%DD_URL%"));
        print("=top&amp;cmode=kpwindow_dialogborder_plain");
        print("</content>");
        print("<content target=\"kpwindowborderbottom\">");
        print(resolve("%DD_URL%"));
        print("=bottom&amp;cmode=kpwindow_dialogborder_plain");
        print("</content>");
        print("<content target=\"kpwindowb1\">");
        print(resolve("%DD_URL%"));
        print("=my_insurance");
        print("</content>");
        // The a and c columns load the same three frames: a1 and c1 get divframe1, a2 and c2 get
        // divframe2, and a3 and c3 get divframe3.
        print("<content target=\"kpwindowa2\">");
        print(resolve("%DD_URL%"));
        print("=divframe2&amp;cmode=kpwindow_dialogborder_frame");
        print("</content>");
        print("<content target=\"kpwindowa3\">");
        print(resolve("%DD_URL%"));
        print("=divframe3&amp;cmode=kpwindow_dialogborder_frame");
        print("</content>");
        print("<content target=\"kpwindowc1\">");
        print(resolve("%DD_URL%"));
        print("=divframe1&amp;cmode=kpwindow_dialogborder_frame");
        print("</content>");
        print("<content target=\"kpwindowc2\">");
        print(resolve("%DD_URL%"));
        print("=divframe2&amp;cmode=kpwindow_dialogborder_frame");
        print("</content>");
        print("<content target=\"kpwindowc3\">");
        print(resolve("%DD_URL%"));
        print("=divframe3&amp;cmode=kpwindow_dialogborder_frame");
        print("</content>");
        print("<content target=\"kpwindowa1\">");
        print(resolve("%DD_URL%"));
        print("=divframe1&amp;cmode=kpwindow_dialogborder_frame");
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("</diag>");
        // ##end printcode
    }

    /**
     * Performs only the role check and the language lookup; no output and no redirect are produced
     * here.
     */
    protected void submitSection () {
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

    // ##start translations
    private static final String[] cLanguages = {
        null, "nl", "en"
    };
    private static final String[][] cTranslations = {
    };
    // ##end translations


}
