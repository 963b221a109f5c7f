/*
 * Serves one screen through three lifecycle hooks. Each hook repeats the same check of an optional
 * "role" annotation against the current role and recomputes the language index, so no hook relies
 * on another having run first. The load hook assigns two values from resolved placeholders and
 * queues twelve queries under one shared id, each reading a single question type id into its own
 * QT_ column. The dialog hook writes an XML description: header attributes from placeholders,
 * role-specific forward targets when the mode prefix is "kpwindows", and role-specific intro text
 * from the translation table. The two instance fields are overwritten on every hook call.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class XAMStart extends Dialog {
    /**
     * Column index into cTranslations, where column 0 is a key and columns 1 and 2 line up with
     * the "nl" and "en" entries at positions 1 and 2 of cLanguages.
     */
    private int iLanguageIdx;
    /**
     * Comma-separated role list from the "role" annotation; null means the hook skips the role
     * check entirely.
     */
    private String iAuthRoles;
    /**
     * Static, so every instance of this dialog writes to one logger.
     */
    private static Logger log4j = Log4jUtil.createLogger();

    @Override
    protected void initialize() {
        setLegacyMode(false);
    }

    @Override
    protected void loadSection() {
        // The check runs only when the annotation exists. It then rejects a null or empty role and
        // otherwise needs an exact list member. For example, "admin,sysadm" with role "sysadm"
        // matches ",sysadm,", while role "adm" fails because ",adm," is not in ",admin,sysadm,".
        // Spaces after commas break matching: "admin, sysadm" never accepts "sysadm".
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            // Logs the value of a second getRole call, not lRole.
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if ((lRole == null) || (lRole.equals(""))) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
        // Set before any translated text is read; the load hook itself reads no translations.
        iLanguageIdx = getLanguageIdx(cLanguages);
        {
            // The Assign block is bracketed by start and finish, with "true" as its default. Both
            // values are resolved without escaping. LOCK_USERMANAGEMENT takes its value from the
            // EXTERNAL_USERMANAGEMENT placeholder, not from a placeholder of its own name.
            Assign lAssign = newAssign();
            lAssign.setDefault("true");
            lAssign.start();
            lAssign.assign("LOCK_LIB",
                    "" + resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE) + "");
            lAssign.assign("LOCK_USERMANAGEMENT",
                    "" + resolve("%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE) + "");
            lAssign.finish();
        }
        {
            // All twelve queries share the id "questiontypes_l" and follow the same setId, start,
            // append, finish order. Each selects the id for one QUESTIONTYPE_NAME under a distinct
            // column alias. A new type needs another block of the same shape with the same id.
            Sql lQtOpenSql = newSql();
            lQtOpenSql.setId("questiontypes_l");
            lQtOpenSql.start();
            lQtOpenSql.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
            lQtOpenSql.finish();
            Sql lQtNumberSql = newSql();
            lQtNumberSql.setId("questiontypes_l");
            lQtNumberSql.start();
            lQtNumberSql.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
            lQtNumberSql.finish();
            Sql lQtDateSql = newSql();
            lQtDateSql.setId("questiontypes_l");
            lQtDateSql.start();
            lQtDateSql.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
            lQtDateSql.finish();
            Sql lQtTextSql = newSql();
            lQtTextSql.setId("questiontypes_l");
            lQtTextSql.start();
            lQtTextSql.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
            lQtTextSql.finish();
            Sql lQtSingleSelSql = newSql();
            lQtSingleSelSql.setId("questiontypes_l");
            lQtSingleSelSql.start();
            lQtSingleSelSql.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
            lQtSingleSelSql.finish();
            Sql lQtMultiSelSql = newSql();
            lQtMultiSelSql.setId("questiontypes_l");
            lQtMultiSelSql.start();
            lQtMultiSelSql.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
            lQtMultiSelSql.finish();
            Sql lQtAssessmentSql = newSql();
            lQtAssessmentSql.setId("questiontypes_l");
            lQtAssessmentSql.start();
            lQtAssessmentSql.append("SELECT QUESTIONTYPE_ID  \"QT_ASSESSMENT\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'assessment'\n");
            lQtAssessmentSql.finish();
            Sql lQtSetSql = newSql();
            lQtSetSql.setId("questiontypes_l");
            lQtSetSql.start();
            lQtSetSql.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
            lQtSetSql.finish();
            Sql lQtCommentSql = newSql();
            lQtCommentSql.setId("questiontypes_l");
            lQtCommentSql.start();
            lQtCommentSql.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
            lQtCommentSql.finish();
            Sql lQtDynamicLabelSql = newSql();
            lQtDynamicLabelSql.setId("questiontypes_l");
            lQtDynamicLabelSql.start();
            // This name is compared in mixed case as written, unlike the lowercase names of the
            // other types.
            lQtDynamicLabelSql.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
            lQtDynamicLabelSql.finish();
            Sql lQtDocumentSql = newSql();
            lQtDocumentSql.setId("questiontypes_l");
            lQtDocumentSql.start();
            lQtDocumentSql.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
            lQtDocumentSql.finish();
            Sql lQtSingleSelQSql = newSql();
            lQtSingleSelQSql.setId("questiontypes_l");
            lQtSingleSelQSql.start();
            lQtSingleSelQSql.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
            lQtSingleSelQSql.finish();
        }
    }

    @Override
    protected void dialogSection() {
        // Repeats the load hook's role check, so rendering is refused on its own terms even if the
        // load hook did not run.
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if ((lRole == null) || (lRole.equals(""))) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
        iLanguageIdx = getLanguageIdx(cLanguages);

        // Row 0 of cTranslations supplies the dialog name in the current language. The remaining
        // header attributes come from placeholders, written between literal attribute fragments.
        print("<diag revision=\"$Revision: 1.3 $\" name=\""
                + cTranslations[ 0][ iLanguageIdx] + "\" klantlogo=\"");
        print(resolve("%COMM_LOGO%"));
        print("\" id=\"");
        print(resolve("%cddid%"));
        print("\" css=\"");
        // Resolves twice: the inner call yields the mode, which is spliced into a second
        // placeholder name. A mode of "kpwindow" gives "%kpwindow_CSS%".
        print(resolve("%" + resolve("%cmode%") + "_CSS%"));
        print("\" user=\"");
        print(resolve("%cusername%"));
        print("\" base=\"");
        print(resolve("%DD_PUB_BASE_URL%"));
        // Adds a trailing slash after the resolved base URL.
        print("/\" sub_base=\"");
        print(resolve("%DD_SUB_NAME%"));
        print("\">");
        // The Java test and the "if" expression written into the attrset check the same mode
        // prefix. The branch is emitted only on an exact match with "kpwindows".
        if (resolve("%cmodeprefix%").equals("kpwindows")) {
            print("<attrset if=\"j~:");
            print(resolve("%cmodeprefix%"));
            // Quotes inside the attribute value are written as &apos; so the surrounding
            // double-quoted attribute stays well formed.
            print(".equals(&apos;kpwindows&apos;)\">");
            // Each block wraps the role in commas and matches it against a fixed list. Admin and
            // sysadm get the settings menu, user gets the intake menu and docent gets the assess
            // menu. The lists do not overlap, so at most one block is written; any other role
            // leaves the attrset empty.
            if (",admin,sysadm,".contains(","+getRole()+",")) {
                print("<attr id=\"component_forward\" fieldtype=\"kpwindows\" role=\"admin,sysadm\">");
                print("<content target=\"kpwindowbordertop\">");
                print(resolve("%DD_URL%"));
                // The ampersand is written as &amp; because the URL sits inside XML text.
                print("=XAMMenuTop&amp;cmode=kpwindow_topbar");
                print("</content>");
                print("<content target=\"kpwindowa2\">");
                print(resolve("%DD_URL%"));
                print("=XAMSettingsMenu");
                print("</content>");
                print("</attr>");
            }
            if (",user,".contains(","+getRole()+",")) {
                print("<attr id=\"component_forward\" fieldtype=\"kpwindows\" role=\"user\">");
                print("<content target=\"kpwindowbordertop\">");
                print(resolve("%DD_URL%"));
                print("=XAMMenuTop&amp;cmode=kpwindow_topbar");
                print("</content>");
                print("<content target=\"kpwindowa2\">");
                print(resolve("%DD_URL%"));
                print("=XAMIntakeMenu");
                print("</content>");
                print("</attr>");
            }
            if (",docent,".contains(","+getRole()+",")) {
                print("<attr id=\"component_forward\" fieldtype=\"kpwindows\" role=\"docent\">");
                print("<content target=\"kpwindowbordertop\">");
                print(resolve("%DD_URL%"));
                print("=XAMMenuTop&amp;cmode=kpwindow_topbar");
                print("</content>");
                print("<content target=\"kpwindowa2\">");
                print(resolve("%DD_URL%"));
                print("=XAMAssessMenu");
                print("</content>");
                print("</attr>");
            }
            print("</attrset>");
        }
        // This second attrset holds intro text for sysadm and admin only. Both use row 1 as the
        // heading and differ only in the body row.
        print("<attrset>");
        if (",sysadm,".contains(","+getRole()+",")) {
            print("<attr fieldtype=\"plaintext\" id=\"user\" lalign=\"right\" role=\"sysadm\">");
            print("<par>");
            print("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\">");
            print("<tr>");
            print("<td valign=\"top\" width=\"400px\">");
            print("<p style=\"font-family: ariel,verdana; font-size: 10px;\">");
            print("<span style=\"color: #DD012F; font-weight: bold;\">");
            // Row 1 heading, shown in the current language.
            print("" + cTranslations[ 1][ iLanguageIdx] + "");
            print("</span>");
            // Each line break is written as an opening and closing pair, which keeps the output
            // well-formed XML.
            print("<br>");
            print("</br>");
            print("<br>");
            print("</br>");
            // Row 2 is the sysadm intro body.
            print("" + cTranslations[ 2][ iLanguageIdx] + "");
            print("</p>");
            print("</td>");
            print("</tr>");
            print("</table>");
            print("</par>");
            print("</attr>");

        }
        if (",admin,".contains(","+getRole()+",")) {
            print("<attr fieldtype=\"plaintext\" id=\"user\" lalign=\"right\" role=\"admin\">");
            print("<par>");
            print("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\">");
            print("<tr>");
            print("<td valign=\"top\" width=\"400px\">");
            print("<p style=\"font-family: ariel,verdana; font-size: 10px;\">");
            print("<span style=\"color: #DD012F; font-weight: bold;\">");
            print("" + cTranslations[ 1][ iLanguageIdx] + "");
            print("</span>");
            print("<br>");
            print("</br>");
            print("<br>");
            print("</br>");
            // Row 3 is the admin intro body.
            print("" + cTranslations[ 3][ iLanguageIdx] + "");
            print("</p>");
            print("</td>");
            print("</tr>");
            print("</table>");
            print("</par>");
            print("</attr>");

        }
        print("</attrset>");
        print("</diag>");
    }

    @Override
    protected void submitSection() {
        // On submit, the hook only re-checks the role and resets the language index; it writes
        // nothing and runs no queries.
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if ((lRole == null) || (lRole.equals(""))) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
        iLanguageIdx = getLanguageIdx(cLanguages);
    }

    /**
     * Position 0 is null and has no matching language, so the language entries line up with
     * translation columns 1 and 2.
     */
    private final static String cLanguages[] = { null, "nl", "en" };
    /**
     * One row per text: column 0 is the key, column 1 Dutch and column 2 English. dialogSection
     * reads rows by position (0 to 3), so reordering rows changes which text appears where.
     */
    private final static String cTranslations[][] = {
        { "XAMStart.cap", "Instellingen", "Administration" }
        , { "XAMStart.sn", "Instellingen", "Administration" }
        , { "XAMStartIntro_sysadm.blk", "Mogelijkheid tot instellen van diverse zaken", "Option to setup application settings" }
        , { "XAMStartIntro_admin.blk", "Mogelijkheid tot instellen trefwoorden", "Option to setup keywords" } 
    };
}
