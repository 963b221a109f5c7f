/*
 * Prints a role-filtered top menu and two feedback message blocks, and registers lookup queries
 * for question-type ids. Each of the three section methods first repeats the same role check
 * against the dialog's "role" annotation and stores a language column index, then does its own
 * work. The load section sets dialog variables through two Assign blocks and registers twelve
 * one-column question-type queries under one id, plus a role-position query bound to two subject
 * variables. The dialog section prints a topmenuset of URL buttons chosen by the current role, a
 * logout button and two feedback attrsets resolved from the same FEEDBACKOKTEXT and
 * FEEDBACKERRORTEXT names the load section assigns. The submit section registers the same twelve
 * question-type queries again under a second id.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * The only instance state is the two fields below, and each section method overwrites both before
 * reading them, so no section relies on another having run first.
 */
public class xam_incl extends Dialog {

    //Attributes --------------------------------------------------------------
    private int iLanguageIdx;
    /**
     * Comma-separated role list read from the "role" annotation; null means the section runs with
     * no role check at all.
     */
    private String iAuthRoles;

    //Translations ------------------------------------------------------------
    private final static String[] cLanguages = {null, "nl", "en"};
    /**
     * Rows are read by position from the dialog section, so row order must stay in step with the
     * hard-coded indexes 0 to 10 there; column 0 is the key, column 1 the "nl" text and column 2
     * the "en" text, matching the slots of cLanguages where slot 0 is null.
     */
    private final static String[][] cTranslations = {
        {"XAMAdministration.sn", "Instellingen", "Administration"},
        {"XAMTargetgroup.sn", "Doelgroep", "Target group"},
        {"XAMQuestion.pl", "Vragen", "Questions"},
        {"XAMForm.pl", "Vragenlijsten", "Forms"},
        {"XAMFlow.pl", "Flows", "Flows"},
        {"XAMFilter.sn", "Filters", "Filters"},
        {"XAMMatch.pl", "Matchen", "Matching"},
        {"XAMAssess.pl", "Beoordeling vragenlijsten", "Assessments"},
        {"XAMIntakeStart.sn", "Invullen vragenbank", "intakes start"},
        {"XAMReport.pl", "Rapportages", "Reports"},
        {"Logout.cmd", "Afmelden", "Logout"}
    };

    //Logger ------------------------------------------------------------------
    private static Logger log4j = Log4jUtil.createLogger();

    // Methods ----------------------------------------------------------------
    protected void initialize() {
        // Only switches legacy mode off; all other setup happens inside the section methods.
        setLegacyMode(false);
    }
    //section: load

    protected void loadSection() {
        // Authorization
        iAuthRoles = getAnnotation("role");
        // When the annotation is absent the whole check is skipped, so the section runs for any
        // role or for none.
        if (iAuthRoles != null) {
            String lRole = getRole();
            // Both the current role and the required list are logged at info level on every call,
            // whether or not the check then passes.
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            // A null or empty role is rejected here with its own message before the membership
            // test is reached.
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            } else {
                // Wrapping both sides in commas turns a substring search into whole-entry
                // matching: with annotation "admin,docent", role "docent" gives ",docent," which
                // ",admin,docent," contains, while role "doc" gives ",doc," which is not found.
                // Entries are not trimmed, so "admin, docent" would not match role "docent".
                if ( ("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                    // user with correct role. Proceed with dialogue.
                } else {
                    throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
                }
            }
        }
        //Translations ------------------------------------------------------------
        iLanguageIdx = getLanguageIdx(cLanguages);
        { // Assign
            // Copies two resolved variables into dialog variables, storing EXTERNAL_USERMANAGEMENT
            // under the different name LOCK_USERMANAGEMENT. The empty-string concatenation makes
            // each value a String, and a null result from resolve would become the text "null".
            Assign lAssign1 = newAssign();
            lAssign1.setDefault("true");
            lAssign1.start();
            lAssign1.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%",Dialog.ESCAPING.NONE) + "");
            lAssign1.assign("LOCK_USERMANAGEMENT", "" + resolve("%EXTERNAL_USERMANAGEMENT%",Dialog.ESCAPING.NONE) + "");
            lAssign1.finish();
        }
        { // Sql
            // This and the next eleven blocks each select one QUESTIONTYPE_ID by its
            // QUESTIONTYPE_NAME into its own column alias, and all share the id questiontypes_l.
            // Adding a question type means adding a block with a new alias and the name written
            // exactly as stored (note 'DynamicLabel' is mixed case), and doing the same in
            // submitSection so both lists stay in step.
            Sql lSql2 = newSql();
            lSql2.setId("questiontypes_l");
            lSql2.start();
            lSql2.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
            lSql2.finish();
        }
        { // Sql
            Sql lSql3 = newSql();
            lSql3.setId("questiontypes_l");
            lSql3.start();
            lSql3.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
            lSql3.finish();
        }
        { // Sql
            Sql lSql4 = newSql();
            lSql4.setId("questiontypes_l");
            lSql4.start();
            lSql4.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
            lSql4.finish();
        }
        { // Sql
            Sql lSql5 = newSql();
            lSql5.setId("questiontypes_l");
            lSql5.start();
            lSql5.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
            lSql5.finish();
        }
        { // Sql
            Sql lSql6 = newSql();
            lSql6.setId("questiontypes_l");
            lSql6.start();
            lSql6.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
            lSql6.finish();
        }
        { // Sql
            Sql lSql7 = newSql();
            lSql7.setId("questiontypes_l");
            lSql7.start();
            lSql7.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
            lSql7.finish();
        }
        { // Sql
            Sql lSql8 = newSql();
            lSql8.setId("questiontypes_l");
            lSql8.start();
            lSql8.append("SELECT QUESTIONTYPE_ID  \"QT_ASSESSMENT\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'assessment'\n");
            lSql8.finish();
        }
        { // Sql
            Sql lSql9 = newSql();
            lSql9.setId("questiontypes_l");
            lSql9.start();
            lSql9.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
            lSql9.finish();
        }
        { // Sql
            Sql lSql10 = newSql();
            lSql10.setId("questiontypes_l");
            lSql10.start();
            lSql10.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
            lSql10.finish();
        }
        { // Sql
            Sql lSql11 = newSql();
            lSql11.setId("questiontypes_l");
            lSql11.start();
            lSql11.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
            lSql11.finish();
        }
        { // Sql
            Sql lSql12 = newSql();
            lSql12.setId("questiontypes_l");
            lSql12.start();
            lSql12.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
            lSql12.finish();
        }
        { // Sql
            Sql lSql13 = newSql();
            lSql13.setId("questiontypes_l");
            lSql13.start();
            lSql13.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
            lSql13.finish();
        }
        { // Sql
            // Reads the position of the role that XAM_GET_ROLE_ID returns for two subject ids;
            // each appended fragment ends with a newline so the pieces stay separated in the final
            // statement.
            Sql lSql15 = newSql();
            lSql15.setId("roleposition");
            lSql15.start();
            lSql15.append("SELECT\n");
            lSql15.append("P.POSITION \"ROLE_POS\"\n");
            lSql15.append("FROM XAM_ROLE_POSITION P\n");
            // The two parameters are added in the same order as the two ? placeholders in the
            // WHERE line: CURR_SUBJECT_ID_S first, P_SUBJECT_ID second.
            lSql15.addParameters(resolve("%CURR_SUBJECT_ID_S%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
            lSql15.addParameters(resolve("%P_SUBJECT_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
            lSql15.append("WHERE P.ROLE_ID = XAM_GET_ROLE_ID(?,?)\n");
            lSql15.finish();
        }
        { // Assign
            // Assigns each feedback variable the resolved value of its own name; the dialog
            // section later prints these same two names inside the feedback attrsets.
            Assign lAssign16 = newAssign();
            lAssign16.start();
            lAssign16.assign("FEEDBACKOKTEXT", "" + resolve("%FEEDBACKOKTEXT%",Dialog.ESCAPING.NONE) + "");
            lAssign16.assign("FEEDBACKERRORTEXT", "" + resolve("%FEEDBACKERRORTEXT%",Dialog.ESCAPING.NONE) + "");
            lAssign16.finish();
        }
    }    //loadSection

    /**
     * Emits markup and runs no queries. After the shared role check, each menu button is printed
     * only when getRole() is in that button's hard-coded list, using the same comma-wrapping match
     * as the annotation check, and the role attribute printed on the button repeats that list.
     */
    protected void dialogSection() {
        // Authorization
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            } else {
                if ( ("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                    // user with correct role. Proceed with dialogue.
                } else {
                    throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
                }
            }
        }

        //Translations ------------------------------------------------------------
        iLanguageIdx = getLanguageIdx(cLanguages);

        //Topmenu ------------------------------------------------------------
        print("<topmenuset id=\"XAMMainMenu\">");

        //Admin menu option ------------------------------------------------------------
        if (("," + "admin" + "," + "sysadm" + ",").contains("," + getRole() + ",")) {
        // Row 0 gives the label in the chosen language column; the content is the resolved DD_URL
        // followed by "=XAMStart", printed as separate pieces inside one content element. Example:
        // role "sysadm" gives ",sysadm,", which ",admin,sysadm," contains, so this button appears.
        print("<attr fieldtype=\"hard_url_button\" id=\"XAMStart\" button_label=\"" + cTranslations[0][iLanguageIdx] +
                "\" lspan=\"1\" fspan=\"1\" mode=\"top\" role=\"admin,sysadm\">");
            print("<content>");
            print(resolve("%DD_URL%"));
            print("=XAMStart");
            print("</content>");
        print("</attr>");
        }

        //Target group menu option -----------------------------------------------------
        if (("," + "admin" + ",").contains("," + getRole() + ",")) {
            // Target group, questions and forms each require exactly "admin"; with a one-entry
            // list the test is the same as comparing getRole() with "admin". A null role becomes
            // ",null," through string concatenation and matches none of these lists.
            print("<attr fieldtype=\"hard_url_button\" id=\"XAMTargetgroupStart\" button_label=\"" + cTranslations[1][iLanguageIdx] +
                    "\" lspan=\"1\" fspan=\"1\" mode=\"top\" role=\"admin\">");
            print("<content>");
            print(resolve("%DD_URL%"));
            print("=XAMTargetgroupStart");
            print("</content>");
            print("</attr>");
        }

        //Question menu options --------------------------------------------------------
        if (("," + "admin" + ",").contains("," + getRole() + ",")) {
            print("<attr fieldtype=\"hard_url_button\" id=\"XAMQuestionStart\" button_label=\"" + cTranslations[2][iLanguageIdx] +
                    "\" lspan=\"1\" fspan=\"1\" mode=\"top\" role=\"admin\">");
            print("<content>");
            print(resolve("%DD_URL%"));
            print("=XAMQuestionStart");
            print("</content>");
            print("</attr>");
        }

        //Form menu option -------------------------------------------------------------
        if (("," + "admin" + ",").contains("," + getRole() + ",")) {
            print("<attr fieldtype=\"hard_url_button\" id=\"XAMFormStart\" button_label=\"" + cTranslations[3][iLanguageIdx] +
                    "\" lspan=\"1\" fspan=\"1\" mode=\"top\" role=\"admin\">");
            print("<content>");
            print(resolve("%DD_URL%"));
            print("=XAMFormStart");
            print("</content>");
            print("</attr>");
        }

        //Flow menu option -------------------------------------------------------------
        if (("," + "sysadm" + ",").contains("," + getRole() + ",")) {
            // Offered to sysadm only, so an admin sees the Administration button but not this one;
            // the label is row 4.
            print("<attr fieldtype=\"hard_url_button\" id=\"XAMFlowStart\" button_label=\"" + cTranslations[4][iLanguageIdx] +
                    "\" lspan=\"1\" fspan=\"1\" mode=\"top\" role=\"sysadm\">");
            print("<content>");
            print(resolve("%DD_URL%"));
            print("=XAMFlowStart");
            print("</content>");
            print("</attr>");
        }

        //Filter menu option -----------------------------------------------------------
        if (("," + "admin" + "," + "docent" + ",").contains("," + getRole() + ",")) {
            // Filters and, further down, Reports share the admin,docent list; labels come from
            // rows 5 and 9.
            print("<attr fieldtype=\"hard_url_button\" id=\"XAMFilterStart\" button_label=\"" + cTranslations[5][iLanguageIdx] +
                    "\" lspan=\"1\" fspan=\"1\" mode=\"top\" role=\"admin,docent\">");
            print("<content>");
            print(resolve("%DD_URL%"));
            print("=XAMFilterStart");
            print("</content>");
            print("</attr>");
        }

        //Match menu option ------------------------------------------------------------
        if (("," + "docent" + "," + "user" + ",").contains("," + getRole() + ",")) {
            // Role "user" gives ",user,", which ",docent,user," contains, so both docent and user
            // see this button; the label is row 6.
            print("<attr fieldtype=\"hard_url_button\" id=\"XAMMatchStart\" button_label=\"" + cTranslations[6][iLanguageIdx] +
                    "\" lspan=\"1\" fspan=\"1\" mode=\"top\" role=\"docent,user\">");
            print("<content>");
            print(resolve("%DD_URL%"));
            print("=XAMMatchStart");
            print("</content>");
            print("</attr>");
        }

        //Assessment menu option -------------------------------------------------------
        if (("," + "docent" + ",").contains("," + getRole() + ",")) {
            // Only docent sees the assessment button, labelled from row 7.
            print("<attr fieldtype=\"hard_url_button\" id=\"XAMAssessStart\" button_label=\"" + cTranslations[7][iLanguageIdx] +
                    "\" lspan=\"1\" fspan=\"1\" mode=\"top\" role=\"docent\">");
            print("<content>");
            print(resolve("%DD_URL%"));
            print("=XAMAssessStart");
            print("</content>");
            print("</attr>");
        }
        //User menu option -------------------------------------------------------------
        if (("," + "user" + ",").contains("," + getRole() + ",")) {
            // Only the user role sees the intake start button; its label comes from row 8.
            print("<attr fieldtype=\"hard_url_button\" id=\"XAMIntakeStart\" button_label=\"" + cTranslations[8][iLanguageIdx] +
                    "\" lspan=\"1\" fspan=\"1\" mode=\"top\" role=\"user\">");
            print("<content>");
            print(resolve("%DD_URL%"));
            print("=XAMIntakeStart");
            print("</content>");
            print("</attr>");
        }
        //Reports menu option -------------------------------------------------------------
        if (("," + "admin" + "," + "docent" + ",").contains("," + getRole() + ",")) {
            print("<attr fieldtype=\"hard_url_button\" id=\"XAMReportStart\" button_label=\"" + cTranslations[9][iLanguageIdx] +
                    "\" lspan=\"1\" fspan=\"1\" mode=\"top\" role=\"admin,docent\">");
            print("<content>");
            print(resolve("%DD_URL%"));
            print("=XAMReportStart");
            print("</content>");
            print("</attr>");
        }

        //Logout option ----------------------------------------------------------------
        print("<attr fieldtype=\"hard_url_button\" id=\"XAM_LOGOUT\" button_label=\"" + cTranslations[10][iLanguageIdx] +
                "\" lspan=\"1\" fspan=\"1\" mode=\"top\">");
        // The logout button is printed for every role, carries no role attribute and points at the
        // fixed relative path jsp/logout.jsp instead of a DD_URL address; its label is row 10.
        print("<content>");
        print("jsp/logout.jsp");
        print("</content>");
        print("</attr>");
        // Closes the menu; the two attrsets after it are printed whatever the role, including when
        // no menu button matched.
        print("</topmenuset>");
        print("<attrset id=\"feedbackoktext\">");
        print("<attr fieldtype=\"feedbackoktext\">");
        print("<content>");
        // Uses the one-argument resolve, unlike the load section's calls that pass ESCAPING.NONE.
        print(resolve("%FEEDBACKOKTEXT%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset id=\"feedbackerrortext\">");
        print("<attr fieldtype=\"feedbackerrortext\">");
        print("<content>");
        print(resolve("%FEEDBACKERRORTEXT%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");
    }    //dialogSection

    /**
     * Produces no output and no Assign: after the same role check it registers the twelve
     * question-type queries again, this time under the id questiontypes_s.
     */
    protected void submitSection() {
        // Authorization
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            } else {
                if ( ("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                    // user with correct role. Proceed with dialogue.
                } else {
                    throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
                }
            }
        }

        //Translations ------------------------------------------------------------
        iLanguageIdx = getLanguageIdx(cLanguages);
        { // Sql
            // Block order, column aliases and name literals match the load section's list one to
            // one; only the Sql id differs, so a change to one list needs the same change to the
            // other.
            Sql lSql59 = newSql();
            lSql59.setId("questiontypes_s");
            lSql59.start();
            lSql59.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
            lSql59.finish();
        }
        { // Sql
            Sql lSql60 = newSql();
            lSql60.setId("questiontypes_s");
            lSql60.start();
            lSql60.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
            lSql60.finish();
        }
        { // Sql
            Sql lSql61 = newSql();
            lSql61.setId("questiontypes_s");
            lSql61.start();
            lSql61.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
            lSql61.finish();
        }
        { // Sql
            Sql lSql62 = newSql();
            lSql62.setId("questiontypes_s");
            lSql62.start();
            lSql62.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
            lSql62.finish();
        }
        { // Sql
            Sql lSql63 = newSql();
            lSql63.setId("questiontypes_s");
            lSql63.start();
            lSql63.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
            lSql63.finish();
        }
        { // Sql
            Sql lSql64 = newSql();
            lSql64.setId("questiontypes_s");
            lSql64.start();
            lSql64.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
            lSql64.finish();
        }
        { // Sql
            Sql lSql65 = newSql();
            lSql65.setId("questiontypes_s");
            lSql65.start();
            lSql65.append("SELECT QUESTIONTYPE_ID  \"QT_ASSESSMENT\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'assessment'\n");
            lSql65.finish();
        }
        { // Sql
            Sql lSql66 = newSql();
            lSql66.setId("questiontypes_s");
            lSql66.start();
            lSql66.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
            lSql66.finish();
        }
        { // Sql
            Sql lSql67 = newSql();
            lSql67.setId("questiontypes_s");
            lSql67.start();
            lSql67.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
            lSql67.finish();
        }
        { // Sql
            Sql lSql68 = newSql();
            lSql68.setId("questiontypes_s");
            lSql68.start();
            lSql68.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
            lSql68.finish();
        }
        { // Sql
            Sql lSql69 = newSql();
            lSql69.setId("questiontypes_s");
            lSql69.start();
            lSql69.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
            lSql69.finish();
        }
        { // Sql
            Sql lSql70 = newSql();
            lSql70.setId("questiontypes_s");
            lSql70.start();
            lSql70.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
            lSql70.finish();
        }
    }    //submitSection

}
