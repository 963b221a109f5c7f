/*
 * Renders one dashboard item with its ordered list of links as an XML dialog description, and on
 * submit redirects to the edit dialog for that item. loadSection registers two named queries,
 * "dashboard_item" and "links", both filtered by the P_DASHBOARDITEM_ID placeholder. dialogSection
 * prints the markup, resolving placeholders that share names with the selected columns and looping
 * over the rows of "links". Each of the three sections repeats the same role check against the
 * "role" annotation and recomputes the language index before doing its own work, so any one of
 * them can run first.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class DMODashboardItem extends Dialog {

    protected void initialize() {
        setLegacyMode(false);
    }

    /**
     * Set at the start of every section from cLanguages and used as the column index into
     * cTranslations, so the two arrays must stay aligned.
     */
    private int iLanguageIdx;

    /**
     * Comma-separated role names from the "role" annotation; when the annotation is absent (null)
     * no role check is made.
     */
    private String iAuthRoles; // required roles....
    private static Logger log4j = Log4jUtil.createLogger();

    protected void loadSection() {

        // Session control
        iAuthRoles = getAnnotation("role");
        // Both sides are wrapped in commas so only whole entries match: with required "admin,user"
        // and role "user", ",admin,user," contains ",user," and passes, while role "use" looks for
        // ",use," and throws. A null or empty role fails first with the "no active role" message.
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
        // cLanguages holds null at index 0, matching the key column of cTranslations, so real
        // languages map to columns 1 and 2.
        iLanguageIdx = getLanguageIdx(cLanguages);

        // dashboard_item:
        Sql lSql1 = this.newSql();
        lSql1.setId("dashboard_item");
        lSql1.start();
        lSql1.append("SELECT\n");
        lSql1.append("i.DASHBOARDITEM_ID,\n");
        // When TITLE is null the query returns the translated "no title" text instead, inlined as
        // an SQL string literal.
        lSql1.append("nvl(i.TITLE,'" + cTranslations[0][iLanguageIdx] + "') TITLE,\n");
        lSql1.append("i.DESCRIPTION,\n");
        lSql1.append("i.IMAGE\n");

        lSql1.append("FROM DMO_DASHBOARDITEM i\n");
        // The parameter is added before the WHERE text but is bound to the single placeholder in
        // this statement, so the item id goes in as a bind value, not as SQL text.
        lSql1.addParameters(resolve("%P_DASHBOARDITEM_ID%",ESCAPING.NONE), Sql.InOutType.IN);
        lSql1.append("WHERE i.DASHBOARDITEM_ID = ?\n");
        lSql1.finish();

        // links:
        Sql lSql2 = this.newSql();
        lSql2.setId("links");
        lSql2.start();
        lSql2.append("SELECT\n");
        lSql2.append("il.DASHBOARD_ITEM_LINK_ID,\n");
        lSql2.append("il.LINK_ID,\n");
        lSql2.append("il.LINK LINK_VALUE,\n");
        lSql2.append("dl.LINK,\n");
        // An item link without its own display name falls back to the description of the shared
        // link it points to.
        lSql2.append("nvl(il.DISPLAY_NAME,dl.link_description) DISPLAY_NAME,\n");
        lSql2.append("dl.LINK_TYPE\n");


        // The join in the WHERE clause drops item links whose LINK_ID has no row in
        // DMO_DASHBOARD_LINK; the rows come back in LINK_ORDER so the buttons print in that order.
        lSql2.append("FROM DMO_DASHBOARDITEM_LINK il, DMO_DASHBOARD_LINK dl\n");
        lSql2.append("WHERE il.LINK_ID = dl.LINK_ID\n");
        lSql2.addParameters(resolve("%P_DASHBOARDITEM_ID%",ESCAPING.NONE), Sql.InOutType.IN);
        lSql2.append("AND il.DASHBOARDITEM_ID = ?\n");
        lSql2.append("ORDER BY LINK_ORDER\n");
        lSql2.finish();

    }

    protected void dialogSection() {
        // Session control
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

        print("<diag revision=\"");
        // internal CVS data:
        print("$Revision: 1.5 $");
        print("\" name=\"");
        print(resolve("%TITLE%"));
        print("\" klantlogo=\"");
        print(resolve("%COMM_LOGO%"));
        print("\" id=\"");
        print(resolve("%cddid%"));
        print("\" debug=\"");
        print(resolve("%DD_DIAG_DEBUG%"));
        print("\" css=\"");
        // Two-step lookup: the value of cmode picks which CSS variable is read, so a cmode of "X"
        // prints the value of %X_CSS%.
        print(resolve("%" + resolve("%cmode%") + "_CSS%"));
        print("\" user=\"");
        print(resolve("%cusername%"));
        print("\" base=\"");
        print(resolve("%DD_PUB_BASE_URL%"));
        print("/\" sub_base=\"");
        print(resolve("%DD_SUB_NAME%"));
        print("\">");
        // SUPER attrset:
        print("<attrset>");
        // An empty description is replaced by the translated text in row 1 of cTranslations.
        if (resolve("%DESCRIPTION%").equals("")) {
            print("<attr fieldtype=\"label\">");
            print("<content>");
            print("" + cTranslations[1][iLanguageIdx] + "");
            print("</content>");
            print("</attr>");
        } else {
            print("<attr fieldtype=\"label\">");
            print("<content>");
            print(resolve("%DESCRIPTION%"));
            print("</content>");
            print("</attr>");
        }
        // Without an image only the exact role "admin" gets a placeholder picture; every other
        // role gets no image attribute at all.
        if (resolve("%IMAGE%").equals("")) {
            if (",admin,".contains("," + getRole() + ",")) {
                print("<attr fieldtype=\"image\" align=\"right\" rowspan=\"1\" role=\"admin\" height=\"75px\">");
                print("<content>");
                print("images/dashboard/no_image.jpg");
                print("</content>");
                print("</attr>");
            }
        } else {
            print("<attr fieldtype=\"image\" align=\"right\" rowspan=\"1\" height=\"75px\">");
            print("<content>");
            print(resolve("%IMAGE%"));
            print("</content>");
            print("</attr>");
        }
        print("</attrset>");

        // attrset_27 is the loop:
        Loop lLoop27 = this.newLoop();
        // The loop runs over the rows of the query registered as "links", and the placeholders
        // inside the body read the link columns selected there.
        lLoop27.setOver("links");
        lLoop27.start();
        while (lLoop27.isTrue()) {
            print("<attrset>");
            // EXTERN links open in a new window for every role. All other link types target the
            // kpwindowb2 window and are printed only for the user, prcuser and beheerder roles or
            // for admin; any other role gets an empty attrset for that row.
            if (resolve("%LINK_TYPE%").equals("EXTERN")) {
                print("<attr fieldtype=\"hard_url_button\" class=\"dashboardlink\" fspan=\"2\" button_label=\"");
                print(resolve("%DISPLAY_NAME%"));
                print("\" id=\"link_");
                print(resolve("%DASHBOARD_ITEM_LINK_ID%"));
                print("\">");
                print("<content target=\"_blank\">");
                print(resolve("%LINK_VALUE%"));
                print("</content>");
                print("</attr>");
            } else {
                if (",user,prcuser,beheerder,".contains("," + getRole() + ",")) {
                    print("<attr fieldtype=\"hard_url_button\" class=\"dashboardlink\" fspan=\"2\" button_label=\"");
                    print(resolve("%DISPLAY_NAME%"));
                    print("\" id=\"link_");
                    print(resolve("%DASHBOARD_ITEM_LINK_ID%"));
                    print("\" role=\"user,prcuser,beheerder\">");
                    print("<content target=\"kpwindowb2\">");
                    print(resolve("%LINK_VALUE%"));
                    print("</content>");
                    print("</attr>");
                }
                if (",admin,".contains("," + getRole() + ",")) {
                    print("<attr fieldtype=\"hard_url_button\" class=\"dashboardlink\" fspan=\"2\" button_label=\"");
                    print(resolve("%DISPLAY_NAME%"));
                    print("\" id=\"link_");
                    print(resolve("%DASHBOARD_ITEM_LINK_ID%"));
                    print("\" role=\"admin\">");
                    print("<content target=\"kpwindowb2\">");
                    print(resolve("%LINK_VALUE%"));
                    print("</content>");
                    print("</attr>");
                }
            }
            print("</attrset>");
        }

        lLoop27.finish();

        // This admin-only whitespace attrset separates the link buttons from the edit controls
        // below.
        if (",admin,".contains("," + getRole() + ",")) {
            print("<attrset role=\"admin\">");
            print("<attr fieldtype=\"whitespace\" fspan=\"2\">");
            print("</attr>");
            print("</attrset>");
        }

        // The edit button submits the dialog, and the hidden DASHBOARDITEM_ID field carries the
        // item id that submitSection reads back.
        if (",admin,".contains("," + getRole() + ",")) {
            print("<attrset role=\"admin\">");
            print("<attr id=\"EDIT\" fieldtype=\"graph_submit_button\" href=\"images/icons/edit.png\" fspan=\"1\">");
            print("</attr>");

            print("<attr fieldtype=\"hidden\" id=\"DASHBOARDITEM_ID\">");
            print("<content>");
            print(resolve("%P_DASHBOARDITEM_ID%"));
            print("</content>");
            print("</attr>");
            print("</attrset>");
        }
        print("</diag>");
    }

    /**
     * Runs after the edit button is pressed, and only passes once the same role check is met.
     */
    protected void submitSection() {
        // Session control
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
        Redirect lRedirect35 = this.newRedirect();
        lRedirect35.start();
        // The id is read from the hidden field and URL-escaped before it is placed in the query
        // string of the redirect to DMODashboardItemEdit.
        lRedirect35.append("cddid=DMODashboardItemEdit&P_DASHBOARDITEM_ID="
                + resolve("%DASHBOARDITEM_ID%", ESCAPING.URL) + "");

        lRedirect35.finish();

    }

    private static final String[] cLanguages = { null, "nl", "en" };

    /**
     * Each row holds a label key and then the Dutch and English texts, so its columns line up with
     * the entries of cLanguages.
     */
    private static final String[][] cTranslations = {
            { "DMODashboardNoTitle.lbl", "Geen titel", "No titel" },
            { "DMODashboardNoDescription.lbl", "Geen beschrijving", "No description" } };

}
