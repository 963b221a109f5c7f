/*
 * Renders the full top bar dialog. After the role check, dialogSection writes a diag XML with a
 * settings box (reset windows, border toggle, logout) and a menu box whose HOME, ABOUT US and
 * RANKING buttons load dialogs into kpwindowa2. The embedded scripts pair this dialog with
 * top_minimal. When the page flag KPWindowRemoveBorders is set, the onload script loads
 * top_minimal into kpwindowbordertop, and top_minimal does the reverse when the flag is clear.
 * submitSection answers a submit with a redirect to dialog top that carries the current cmode.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class top extends Dialog {

    private int         iLanguageIdx;
    /**
     * Read again from the "role" annotation at the start of every section; null means no role is
     * required.
     */
    private String      iAuthRoles;

    private static Logger   log4j = Log4jUtil.createLogger();

    protected void initialize () {
        setLegacyMode(false);
    }

    protected void loadSection () {
        iAuthRoles = getAnnotation("role");
        // The comma wrapping turns the test into a whole-entry match. With roles "editor,viewer",
        // role "viewer" passes, but "view" fails because ",view," is not in ",editor,viewer,".
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            // This test runs first so that an empty role cannot match an empty entry such as the
            // ",," in ",a,,b,".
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
        print("\" id=\"top\" css=\"");
        // The stylesheet key is built from cmode in two steps. If %cmode% resolves to
        // kpwindow_dialogborder_plain, the outer call resolves %kpwindow_dialogborder_plain_CSS%,
        // so each cmode value selects its own _CSS setting.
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
        // The script runs on load. If borders are switched off, it replaces this dialog with
        // top_minimal in kpwindowbordertop. The &amp; is XML escaping and reads as & once the
        // document is parsed.
        print("<attr id=\"component_onload\" fieldtype=\"kpwindows\" width=\"auto\">");
        print("<content>");
        print("if(KPWindowRemoveBorders){KPWindowLoad(\"cheyenne?cddid=top_minimal&amp;cmode=kpwindow_dialogborder_plain\", \"kpwindowbordertop\");}");
        print("</content>");
        print("</attr>");
        print("<attr fieldtype=\"onclick_button\" button_label=\"Reset Windows\" class=\"button small\" width=\"auto\">");
        print("<content>");
        print("KPWindowsResetWindows();");
        print("</content>");
        print("</attr>");
        print("<attr fieldtype=\"onclick_button\" button_label=\"Hide Borders\" class=\"button small\" width=\"auto\">");
        print("<content>");
        // KPWindowBordersSwitch runs before the flag is read, so the dialog loaded matches the new
        // state: top_minimal when borders are now off, and top when they are on.
        print("KPWindowBordersSwitch();if(KPWindowRemoveBorders){KPWindowLoad(\"cheyenne?cddid=top_minimal&amp;cmode=kpwindow_dialogborder_plain\", \"kpwindowbordertop\");}else{KPWindowLoad(\"cheyenne?cddid=top&amp;cmode=kpwindow_dialogborder_plain\", \"kpwindowbordertop\");}");
        print("</content>");
        print("</attr>");
        // Unlike the menu links, logout targets _self and is built from DD_PUB_BASE_URL rather
        // than DD_URL.
        print("<attr fieldtype=\"hard_url_button\" id=\"logout_link\" button_label=\"Logout\" class=\"button small\" width=\"auto\">");
        print("<content target=\"_self\">");
        print(resolve("%DD_PUB_BASE_URL%"));
        print("/jsp/logout.jsp");
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset class=\"menuBox\">");
        // All three menu links target kpwindowa2, so each replaces whatever that window shows.
        // This box uses class menuBox with full-size buttons.
        print("<attr fieldtype=\"hard_url_button\" id=\"home_link\" button_label=\"HOME\" width=\"auto\" class=\"menuitem button\">");
        print("<content target=\"kpwindowa2\">");
        print(resolve("%DD_URL%"));
        print("=home");
        print("</content>");
        print("</attr>");
        print("<attr fieldtype=\"hard_url_button\" id=\"about_us_link\" button_label=\"ABOUT US\" width=\"auto\" class=\"menuitem button\">");
        print("<content target=\"kpwindowa2\">");
        print(resolve("%DD_URL%"));
        print("=about_us");
        print("</content>");
        print("</attr>");
        print("<attr fieldtype=\"hard_url_button\" id=\"ranking_link\" button_label=\"RANKING\" width=\"auto\" class=\"menuitem button\">");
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
        lRedirect.append("cddid=top;cmode=" + resolve("%cmode%", Dialog.ESCAPING.URL) + "");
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
