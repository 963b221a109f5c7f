/*
 * A dialog that first checks the caller's role against the "role" annotation, then registers SQL
 * for a window title and the user's default dashboard in loadSection. dialogSection writes an XML
 * diag element with an attrset whose content entries point window targets such as kpwindowa2 and
 * kpwindowb2 at other dialog URLs, chosen by the caller's role. The placeholders it resolves, such
 * as DIAG_TITLE, U_DASHBOARD_ID, LINK and VISIBLE, match column aliases of those queries. Each of
 * the three sections repeats the same role check and sets iLanguageIdx from cLanguages, so none of
 * them depends on another having run first.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

@SuppressWarnings("unused")
public class DMOMain extends Dialog {

    /**
     * Index of the active language in cLanguages, set at the start of each section.
     */
    private int iLanguageIdx;

    /**
     * Annotation with authorization roles.
     */
    private String iAuthRoles;

    /**
     * Definition of the log4j logger
     */
    private static Logger log4j = Log4jUtil.createLogger();


    /** Initialization of the dialog's processes. */
    @Override
    protected void initialize() {
        // choose strict or legacy mode
        setLegacyMode(false);
    }

    /** Loading of the dialog's database elements. */
    protected void loadSection() {

        // Check the authorization role(s)
        iAuthRoles = getAnnotation("role");
        // A null annotation means the dialog sets no role requirement, so the whole check is
        // skipped and any role, even none, may continue.
        if (iAuthRoles != null) {
            final String lRole = getRole();
            log4j.info( "Current role: " + getRole() );
            log4j.info( "Required roles: " + iAuthRoles );

            // A missing or empty role is rejected before the list test, because an empty role
            // would otherwise be tested as the entry ",," and give a less clear message.
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            // Wrapping both sides in commas makes each list entry match exactly: "admin,user"
            // becomes ",admin,user,", so role "user" matches but "use" does not; entries written
            // with spaces, as in "admin, user", would not match.
            if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

        // initialize values based on the selected languages, this is needed for a few
        // language specific items
        iLanguageIdx = getLanguageIdx(cLanguages);



        /* Dialog title query */
        final Sql lSql1 = newSql();
        // The id "stmt_1" names this title statement; its column alias DIAG_TITLE is what
        // dialogSection later resolves for the name attribute.
        lSql1.setId("stmt_1");
        lSql1.start();
        lSql1.append("SELECT\n");
        lSql1.append("CASE\n");
        // Parameters are added before the text holding their placeholders, and their order must
        // follow the order of ? in the final SQL: debug flag, user name and application name for
        // WHEN, then the application name again for ELSE.
        lSql1.addParameters(resolve("%DD_DIAG_DEBUG%", ESCAPING.NONE), Sql.InOutType.IN);
        lSql1.addParameters(resolve("%cusername%", ESCAPING.NONE), Sql.InOutType.IN);
        lSql1.addParameters(resolve("%DD_APPLNAME%", ESCAPING.NONE), Sql.InOutType.IN);
        // With debug "true", user "demo" and application "App", the title is "demo App"; any other
        // debug value gives just "App".
        lSql1.append("WHEN ? = 'true' THEN ? || ' ' || ?\n");
        lSql1.addParameters(resolve("%DD_APPLNAME%", ESCAPING.NONE), Sql.InOutType.IN);
        lSql1.append("ELSE ?\n");
        lSql1.append("END DIAG_TITLE\n");
        lSql1.append("FROM DUAL\n");
        lSql1.finish();

        /* User's default dashboard query, per database type */
        switch (getDatabaseType()) {
            case 2: {
                final Sql lSql2 = newSql();
                // Both branches register the id "userdash" with the aliases u_dashboard_id and
                // u_dashboarditem_id, so the dialog output reads the same names whichever branch
                // ran.
                lSql2.setId("userdash");
                lSql2.start();
                lSql2.append("SELECT\n");
                lSql2.append("i.dashboard_id u_dashboard_id,\n");
                lSql2.append("i.dashboarditem_id u_dashboarditem_id,\n");
                lSql2.append("l.LINK,\n");
                lSql2.append("i.VISIBLE\n");
                lSql2.append("FROM dmo_dashboarditem i\n");
                lSql2.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
                lSql2.append("inner join dmo_ug u on u.DEFAULT_DASHBOARD=i.DASHBOARD_ID AND u.UG_ID=?::numeric\n");
                // The left outer join keeps dashboard items that have no link, giving LINK a null
                // value for them instead of dropping the row.
                lSql2.append("left outer join dmo_dashboard_link l on l.link_id = i.link_id\n");
                lSql2.append("WHERE i.POSITION = 'CONTENT'\n");
                // Only one matching content item is kept, and since there is no ORDER BY the
                // choice among several is not fixed.
                lSql2.append("LIMIT 1\n");
                lSql2.finish();

                break;
            }
            default: {
                final Sql lSql3 = newSql();
                lSql3.setId("userdash");
                lSql3.start();
                // This branch selects neither LINK nor VISIBLE, unlike the branch for value 2.
                lSql3.append("SELECT i.dashboard_id u_dashboard_id, i.dashboarditem_id u_dashboarditem_id\n");
                lSql3.append("FROM dmo_dashboarditem i, dmo_ug u\n");
                lSql3.append("WHERE i.POSITION = 'CONTENT'\n");
                lSql3.append("AND u.DEFAULT_DASHBOARD=i.DASHBOARD_ID\n");
                lSql3.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
                lSql3.append("AND u.UG_ID=?\n");
                lSql3.append("AND rownum=1\n");
                lSql3.finish();

                break;
            }
        }

    }

    /** Processing of the dialog's components. */
    protected void dialogSection() {

        // Check the authorization role(s)
        iAuthRoles = getAnnotation("role");
        // The same role check as in loadSection is repeated here, so output is refused even when
        // this section is called on its own.
        if (iAuthRoles != null) {
            final String lRole = getRole();
            log4j.info( "Current role: " + getRole() );
            log4j.info( "Required roles: " + iAuthRoles );

            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

        // initialize values based on the selected languages, this is needed for a few
        // language specific items
        iLanguageIdx = getLanguageIdx(cLanguages);



        /* TAG: DIAG */
        print("<diag");
        // The two literals join into the text "$Revision: 1.1 $" in the revision attribute.
        print(" revision=\"$" + "Revision: 1.1 $\"");
        print(" name=\"");
        print(resolve("%DIAG_TITLE%"));
        print("\"");
        print(" id=\"");
        print(resolve("%cddid%"));
        print("\"");
        print(" debug=\"");
        print(resolve("%DD_DIAG_DEBUG%"));
        print("\"");
        // If %cmode% resolves to "kpwindow", the attribute value comes from %kpwindow_CSS%.
        print(" css=\"");
        // the css variable name depends on the current mode
        print(resolve("%" + resolve("%cmode%") + "_CSS%"));
        print("\"");
        print(" user=\"");
        print(resolve("%cusername%"));
        print("\"");
        print(" base=\"");
        print(resolve("%DD_PUB_BASE_URL%"));
        // A slash is always written after the resolved base URL, so base ends in "/".
        print("/\"");
        print(" sub_base=\"");
        print(resolve("%DD_SUB_NAME%"));
        print("\">");

        /* TAG: ATTRSET */
        print("<attrset>");


        /* TAG: ATTR */
        if (",sysadm,admin,modman,".contains("," + getRole() + ",")) {


            /* TAG: ATTR */
            print("<attr");
            print(" id=\"component_forward\"");
            print(" fieldtype=\"kpwindows\"");
            print(" role=\"sysadm,admin,modman\">");

            /* TAG: CONTENT */
            print("<content");
            print(" target=\"kpwindowbordertop\">");
            // Each target URL is formed by appending "=DialogName" and any further parameters to
            // the resolved DD_URL.
            print(resolve("%DD_URL%"));
            // The ampersand is written as &amp; because it sits inside XML content.
            print("=DMOMenuTop&amp;cmode=kpwindow_topbar");
            print("</content>");

            /* TAG: CONTENT */
            print("<content");
            print(" target=\"kpwindowa2\">");
            print(resolve("%DD_URL%"));
            print("=DMOSettingsMenu");
            print("</content>");
            print("</attr>");

        }

        // Check the authorization role(s)
        /* TAG: ATTR */
        if (",user,prcuser,beheerder,".contains("," + getRole() + ",")) {


            /* TAG: ATTR */
            print("<attr");
            print(" id=\"component_forward\"");
            print(" fieldtype=\"kpwindows\"");
            print(" role=\"user,prcuser,beheerder\">");

            /* TAG: CONTENT */
            print("<content");
            print(" target=\"kpwindowbordertop\">");
            print(resolve("%DD_URL%"));
            print("=DMOMenuTop&amp;cmode=kpwindow_topbar");
            print("</content>");

            /* TAG: CONTENT */
            print("<content");
            print(" target=\"kpwindowa2\">");
            print(resolve("%DD_URL%"));
            // The left bar and the right bar (kpwindowc2) call the same dialog with the same
            // dashboard id and differ only in MODE and target.
            print("=DMODashboardBar");
            print("&amp;MODE=LEFT");
            print("&amp;cmode=kpwindow_dialogborder_divframe_parent");
            print("&amp;P_DASHBOARD_ID=");
            print(resolve("%U_DASHBOARD_ID%"));
            print("</content>");

            // The raw LINK is used only when VISIBLE is exactly "2" and LINK is not empty;
            // otherwise the middle window shows the default dashboard item through
            // DMODashboardItem.
            if (resolve("%VISIBLE%").equals("2") && !resolve("%LINK%").equals("")) {

                /* TAG: CONTENT */
                print("<content");
                print(" target=\"kpwindowb2\">");
                // LINK is printed as it stands, with no ampersand escaping, unlike the literal
                // &amp; pieces written for the other URLs.
                print(resolve("%LINK%"));
                print("</content>");
            } else {

                /* TAG: CONTENT */
                print("<content");
                print(" target=\"kpwindowb2\">");
                print(resolve("%DD_URL%"));
                print("=DMODashboardItem");
                print("&amp;P_DASHBOARDITEM_ID=");
                print(resolve("%U_DASHBOARDITEM_ID%"));
                print("</content>");
            }


            /* TAG: CONTENT */
            print("<content");
            print(" target=\"kpwindowc2\">");
            print(resolve("%DD_URL%"));
            print("=DMODashboardBar");
            print("&amp;MODE=RIGHT");
            print("&amp;cmode=kpwindow_dialogborder_divframe_parent");
            print("&amp;P_DASHBOARD_ID=");
            print(resolve("%U_DASHBOARD_ID%"));
            print("</content>");
            print("</attr>");

        }
        print("</attrset>");
        print("</diag>"); // finalize output
    }

    /** Execution of the dialog's SQL or script statements. */
    protected void submitSection() {

        // Check the authorization role(s)
        iAuthRoles = getAnnotation("role");
        // Again the same role check and language index run, though this section adds no statements
        // after them.
        if (iAuthRoles != null) {
            final String lRole = getRole();
            log4j.info( "Current role: " + getRole() );
            log4j.info( "Required roles: " + iAuthRoles );

            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

        // initialize values based on the selected languages, this is needed for a few
        // language specific items
        iLanguageIdx = getLanguageIdx(cLanguages);



    }

    /* Constants */
    private static final String[] cLanguages = { null, "nl", "en" };
    /**
     * The translation table has no entries, so nothing in this dialog is looked up by
     * iLanguageIdx.
     */
    private static final String[][] cTranslations = {};

} // end class
