/*
 * Renders the compact variant of the top bar dialog. It shares top's header, settings buttons and
 * menu targets, but its menu uses class menuBoxMinimal with small buttons. Its onload script is
 * the inverse of top's: when KPWindowRemoveBorders is clear, it loads top back into
 * kpwindowbordertop, so the two dialogs swap according to that flag. Every section first applies
 * the role check from the "role" annotation. submitSection redirects to dialog top with the
 * current cmode.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class top_minimal extends Dialog {

    private int         iLanguageIdx;
    /**
     * Comma-separated roles from the "role" annotation, re-read in every section; null skips the
     * check for any user.
     */
    private String      iAuthRoles;

    private static Logger   log4j = Log4jUtil.createLogger();

    protected void initialize () {
        setLegacyMode(false);
    }

    protected void loadSection () {
        iAuthRoles = getAnnotation("role");
        // Both the list and the role get surrounding commas, so only whole entries match. For
        // roles "a,b", role "b" finds ",b," in ",a,b,", while "ab" finds nothing and is refused.
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            // Null and "" are rejected first, because "" would otherwise match any list holding an
            // empty entry.
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            } else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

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
        print("<diag revision=\"$Revision: 1.2 $\" name=\"Top\" klantlogo=\"");
        print(resolve("%COMM_LOGO%"));
        // The header attributes match top's exactly, including id "top" and name "Top". The two
        // dialogs differ only in the onload condition and the menu styling.
        print("\" id=\"top\" css=\"");
        // The inner resolve yields the cmode value, and the outer resolve looks up that value plus
        // "_CSS". For example, cmode "m" gives %m_CSS%.
        print(resolve("%" + resolve("%cmode%") + "_CSS%"));
        print("\" user=\"");
        print(resolve("%cusername%"));
        print("\" base=\"");
        print(resolve("%DD_PUB_BASE_URL%"));
        print("/\" sub_base=\"");
        print(resolve("%DD_SUB_NAME%"));
        print("\">");
        print("<grid mode=\"none\">");
        print("<attrset class=\"settingsBox\">");
        print("<attr id=\"component_onload\" fieldtype=\"kpwindows\" width=\"auto\">");
        print("<content>");
        // This is the reverse of top's onload. With borders on (flag false), it loads top into
        // kpwindowbordertop, and with borders off it stays as it is.
        print("if(!KPWindowRemoveBorders){KPWindowLoad(\"cheyenne?cddid=top&amp;cmode=kpwindow_dialogborder_plain\", \"kpwindowbordertop\");}");
        print("</content>");
        print("</attr>");
        print("<attr fieldtype=\"onclick_button\" button_label=\"Reset Windows\" class=\"button small\" width=\"auto\">");
        print("<content>");
        print("KPWindowsResetWindows();");
        print("</content>");
        print("</attr>");
        print("<attr fieldtype=\"onclick_button\" button_label=\"Hide Borders\" class=\"button small\" width=\"auto\">");
        print("<content>");
        // This is the same script as top's Hide Borders button, so the toggle behaves identically
        // whichever of the two dialogs fills kpwindowbordertop.
        print("KPWindowBordersSwitch();if(KPWindowRemoveBorders){KPWindowLoad(\"cheyenne?cddid=top_minimal&amp;cmode=kpwindow_dialogborder_plain\", \"kpwindowbordertop\");}else{KPWindowLoad(\"cheyenne?cddid=top&amp;cmode=kpwindow_dialogborder_plain\", \"kpwindowbordertop\");}");
        print("</content>");
        print("</attr>");
        print("<attr fieldtype=\"hard_url_button\" id=\"logout_link\" button_label=\"Logout\" class=\"button small\" width=\"auto\">");
        print("<content target=\"_self\">");
        print(resolve("%DD_PUB_BASE_URL%"));
        print("/jsp/logout.jsp");
        print("</content>");
        print("</attr>");
        print("</attrset>");
        // menuBoxMinimal and the extra "small" class on each button are what set this menu apart
        // from top's. The targets and links are unchanged.
        print("<attrset class=\"menuBoxMinimal\">");
        print("<attr fieldtype=\"hard_url_button\" id=\"home_link\" button_label=\"HOME\" width=\"auto\" class=\"menuitem button small\">");
        print("<content target=\"kpwindowa2\">");
        print(resolve("%DD_URL%"));
        print("=home");
        print("</content>");
        print("</attr>");
        print("<attr fieldtype=\"hard_url_button\" id=\"about_us_link\" button_label=\"ABOUT US\" width=\"auto\" class=\"menuitem button small\">");
        print("<content target=\"kpwindowa2\">");
        print(resolve("%DD_URL%"));
        print("=about_us");
        print("</content>");
        print("</attr>");
        print("<attr fieldtype=\"hard_url_button\" id=\"ranking_link\" button_label=\"RANKING\" width=\"auto\" class=\"menuitem button small\">");
        print("<content target=\"kpwindowa2\">");
        print(resolve("%DD_URL%"));
        print("=ranking");
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("</grid>");
        print("</diag>");
        // ##end printcode
    }

    /**
     * The role check and language lookup are repeated here, as in the other sections, before the
     * redirect is built.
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

        // ##start submitcode
        Redirect lRedirect = newRedirect();
        lRedirect.start();
        lRedirect.append("cddid=top;cmode=" + resolve("%cmode%", ESCAPING.URL) + "");
        lRedirect.finish();
        // ##end submitcode
    }

    // ##start translations
    private static final String[] cLanguages = {
        null, "nl", "en"
    };
    private static final String[][] cTranslations = {
    };
    // ##end translations


}
