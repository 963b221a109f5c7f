/*
 * Searches models by name and lists each match as a link to the model management dialog.
 * loadSection registers the query "modellist", which lists the current user's models whose names
 * contain MODEL_NAME_S, ignoring case. dialogSection prints a search box and then loops over
 * "modellist", printing one button per row for the roles admin, beheerder and modman. On
 * CMD_SEARCH, submitSection redirects back to this same dialog with the id and search term in the
 * URL, so the page is built again for the new term.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class DMOModelSearch extends Dialog {

    /**
     * Column index into cTranslations, set at the start of each handler from cLanguages. Column 0
     * holds the keys, and columns 1 and 2 hold the nl and en texts.
     */
    private int iLanguageIdx;

    //
    // BEGIN: Custom fields
    //

    private String iAuthRoles;
    /**
     * Static, so one logger serves every instance of this dialog.
     */
    private static Logger log4j = Log4jUtil.createLogger();

    //
    // END: Custom fields
    //

    protected void initialize ()
    {
        //
        // BEGIN: Custom initialization
        //
        setLegacyMode(false);
        //
        // END: Custom initialization
        //
    }

// load event handler

    protected void loadSection()
    {
        // cheyenne:getRole()
        iAuthRoles = getAnnotation("role");
        // A missing "role" annotation skips the role restriction entirely.
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: "+getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            } else {
                // Comma wrapping makes only whole entries match. For example, required
                // "admin,modman" accepts "admin" but rejects "adm".
                if (!(","+iAuthRoles+",").contains(","+lRole+",")) {
                    throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
                }
            }
        }
        iLanguageIdx = getLanguageIdx(cLanguages);
        Sql lSql1 = newSql();
        // This id is the name dialogSection passes to the Loop's setOver, tying the printed rows
        // to this query.
        lSql1.setId("modellist");
        lSql1.start();
        lSql1.append("SELECT     model_id,\n");
        lSql1.append("model_name\n");
        lSql1.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        // The user id arrives as a string, so the cast converts it to a number for the function's
        // argument.
        lSql1.append("FROM TABLE (dmo_models.modellist (CAST(? AS NUMBER)))\n");
        lSql1.addParameters(resolve("%MODEL_NAME_S%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        // Case-insensitive substring match: a search for "abc" matches "XABCY". Any % or _ typed
        // by the user also act as LIKE wildcards.
        lSql1.append("WHERE upper(model_name) like upper('%' || ? || '%')\n");
        lSql1.append("ORDER BY model_name\n");
        lSql1.finish();
    }

// dialog event handler

    protected void dialogSection()
    {
        // cheyenne:getRole()
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: "+getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            } else {
                if (!(","+iAuthRoles+",").contains(","+lRole+",")) {
                    throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
                }
            }
        }
        iLanguageIdx = getLanguageIdx(cLanguages);
        // Opens the diag element with the same header attributes as the other dialogs, starting
        // with the translated caption followed by ROOT_MOD_NAME.
        print("<diag revision=\"$Revision: 1.3 $\" name=\""+cTranslations[0][iLanguageIdx]+" ");
        print(resolve("%ROOT_MOD_NAME%"));
        print("\" klantlogo=\"");
        print(resolve("%COMM_LOGO%"));
        print("\" id=\"");
        print(resolve("%cddid%"));
        print("\" debug=\"");
        print(resolve("%DD_DIAG_DEBUG%"));
        print("\" css=\"");
        print(resolve("%"+resolve("%cmode%")+"_CSS%"));
        print("\" user=\"");
        print(resolve("%cusername%"));
        print("\" base=\"");
        print(resolve("%DD_PUB_BASE_URL%"));
        print("/\" sub_base=\"");
        print(resolve("%DD_SUB_NAME%"));
        print("\">");
        print("<attrset>");
        print("<attr fieldtype=\"hidden\" id=\"P_MOD_ID\">");
        print("<content>");
        print(resolve("%P_MOD_ID%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        // Each decorative element is printed only for these three roles. The surrounding attrset
        // tags are printed either way, so other roles get empty sets.
        if (",admin,beheerder,modman,".contains(","+getRole()+",")) {
            print("<attr fieldtype=\"whitespace\" role=\"admin,beheerder,modman\">");
            print("</attr>");
        }
        print("</attrset>");
        print("<attrset>");
        if (",admin,beheerder,modman,".contains(","+getRole()+",")) {
            print("<attr fieldtype=\"label\" subtype=\"subheader\" label=\""+cTranslations[1][iLanguageIdx]+"\" role=\"admin,beheerder,modman\">");
            print("</attr>");
        }
        print("</attrset>");
        print("<attrset>");
        if (",admin,beheerder,modman,".contains(","+getRole()+",")) {
            print("<attr fieldtype=\"thinstripe\" role=\"admin,beheerder,modman\">");
            print("</attr>");
        }
        print("</attrset>");
        print("<attrset>");
        // Pre-fills the search box with the current term, so it stays visible after the redirect.
        print("<attr fieldtype=\"text\" id=\"MODEL_NAME_S\">");
        print("<content>");
        print(resolve("%MODEL_NAME_S%"));
        print("</content>");
        print("</attr>");
        print("<attr fieldtype=\"submit_button\" id=\"CMD_SEARCH\" button_label=\""+cTranslations[2][iLanguageIdx]+"\" fspan=\"1\">");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        if (",admin,beheerder,modman,".contains(","+getRole()+",")) {
            print("<attr fieldtype=\"thinstripe\" role=\"admin,beheerder,modman\">");
            print("</attr>");
        }
        print("</attrset>");
        // Prints one attrset per "modellist" row. Inside the loop, %MODEL_NAME% and %MODEL_ID% are
        // resolved once for each row.
        Loop lLoop24 = newLoop();
        lLoop24.setOver("modellist");
        lLoop24.start();
        while (lLoop24.isTrue()) {
            print("<attrset>");
            // Lists the same three roles as the checks above, in a different order. Because
            // matching is by whole entry, the order does not matter.
            if (",admin,modman,beheerder,".contains(","+getRole()+",")) {
                print("<attr fieldtype=\"hard_url_button\" button_label=\"");
                print(resolve("%MODEL_NAME%"));
                // The button id joins "model_" and the model id, so model 7 gives "model_7".
                print("\" id=\"model_");
                print(resolve("%MODEL_ID%"));
                print("\" role=\"admin,modman,beheerder\">");
                print("<content target=\"kpwindowb2\">");
                print(resolve("%DD_URL%"));
                // The ampersand is written as &amp; because it sits inside XML content.
                print("=DMOModelManagement&amp;P_MOD_ID=");
                // Passes the row's model id as P_MOD_ID to DMOModelManagement, which opens in the
                // window named kpwindowb2.
                print(resolve("%MODEL_ID%"));
                print("</content>");
                print("</attr>");
            }
            print("</attrset>");
        }
        lLoop24.finish();
        print("</diag>");
    }

// submit event handler

    protected void submitSection()
    {
        // cheyenne:getRole()
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: "+getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            } else {
                if (!(","+iAuthRoles+",").contains(","+lRole+",")) {
                    throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
                }
            }
        }
        iLanguageIdx = getLanguageIdx(cLanguages);
        // Comma wrapping matches the target exactly, so only CMD_SEARCH redirects.
        if (",CMD_SEARCH,".contains(","+getTarget()+",")) {
            Redirect lRedirect25 = newRedirect();
            lRedirect25.start();
            // Both values are URL-escaped because they go into a query string. A term like "a&b"
            // would otherwise be split into a separate parameter.
            lRedirect25.append("cddid=DMOModelSearch&P_MOD_ID="+resolve("%P_MOD_ID%", Dialog.ESCAPING.URL)+"&MODEL_NAME_S="+resolve("%MODEL_NAME_S%", Dialog.ESCAPING.URL)+"");
            lRedirect25.finish();
            return;
        }
    }

    /**
     * Position in this array picks the cTranslations column, so it must stay in step with the
     * table's columns.
     */
    private static final String[] cLanguages = {
        null, "nl", "en"};

    /**
     * Rows are read by fixed index (0 to 2) in dialogSection, so their order must not change.
     */
    private static final String[][] cTranslations = {
        {"DMOBeheerderMenu.cap", "Overzicht", "Overview"},
        {"DMOOrganizationModel.lbl", "Modelbeheer", "Model management"},
        {"DMOSearch.btn", "Zoeken", "Search"}    };
}
