/*
 * Shows one report's details and lets the user pick an export template and a subject, then
 * redirects to the export dialog or back to the overview. loadSection copies request values into
 * dialog variables and registers three queries under the ids stmt_4, stmt_6 and stmt_8.
 * dialogSection prints the dialog as XML: it reads the report columns and loops over the template
 * and subject queries by those ids. submitSection reacts to the pressed button. Each of the three
 * sections first repeats the role check and sets the language index.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class XAMReportShow extends Dialog {
    
    protected void initialize() {        
        /* --------------- */
        /* Initialize body */
        /* --------------- */
        
        setLegacyMode(false);
    }
    
    protected void loadSection() {
        // The role annotation is a comma-separated list of roles; when it is absent no check is
        // made and any user may load the page.
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            // A missing or empty role is rejected with its own message before the list is
            // searched.
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            } else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
        
        // Determine language index        
        iLanguageIdx = getLanguageIdx(cLanguages);

        Assign assign1 = newAssign();
        assign1.setDefault("true");
        assign1.start();
        {
            assign1.assign("LOCK_LIB",
                "" + resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE) 
                + "");
            // The value read from EXTERNAL_USERMANAGEMENT is stored under the name
            // LOCK_USERMANAGEMENT, so later lookups must use the new name.
            assign1.assign("LOCK_USERMANAGEMENT",
                "" + resolve("%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE) 
                + "");
        }
        assign1.finish();

        Assign assign2 = newAssign();
        assign2.setDefault("1");
        assign2.start();
        {
            // stmt_4 resolves %P_REPORT_ID% again below, so this assignment is made before the
            // query is built.
            assign2.assign("P_REPORT_ID",
                "" + resolve("%P_REPORT_ID%", Dialog.ESCAPING.NONE) 
                + "");
        }
        assign2.finish();

        Sql stmt_4 = newSql();
        stmt_4.setId("stmt_4");
        stmt_4.start();
        {
            // REPORT_NAME, REPORT_ID and REPORT_DESCRIPTION are resolved by name in dialogSection,
            // so renaming a column here breaks the header and the report label.
            stmt_4.append("SELECT REPORT_ID, REPORT_NAME, REPORT_DESCRIPTION FROM\n");
            // The report id goes in as a bound IN parameter for the single ? appended on the next
            // line, not as SQL text, so no escaping is applied to it.
            stmt_4.addParameters(resolve("%P_REPORT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            stmt_4.append("XAM_REPORT WHERE REPORT_ID = ?\n");
        }
        stmt_4.finish();

        Sql stmt_6 = newSql();
        // The ids stmt_6 and stmt_8 are the names that the loops in dialogSection pass to setOver;
        // renaming one here means renaming it there too.
        stmt_6.setId("stmt_6");
        stmt_6.start();
        {
            stmt_6.append("SELECT SUBJECT_ID SUBJECT_ID_S,\n");
            // NVL shows the full name when present and falls back to the description when it is
            // null; ordering by the alias sorts subjects by the text that is shown.
            stmt_6.append("NVL(SUBJECT_FULLNAME,SUBJECT_DESCRIPTION) SUBJECT_DESCRIPTION_S,\n");
            stmt_6.append("SUBJECT_ROLE_NAME SUBJECT_ROLE_S FROM XAM_SUBJECT ORDER BY\n");
            stmt_6.append("SUBJECT_DESCRIPTION_S\n");
        }
        stmt_6.finish();

        Sql stmt_8 = newSql();
        stmt_8.setId("stmt_8");
        stmt_8.start();
        {
            // All template rows are read, unfiltered and unordered; each URL becomes an option
            // value and each name its label in the TEMPLATE popup.
            stmt_8.append("SELECT REPORTTEMPLATE_ID, REPORTTEMPLATE_NAME,\n");
            stmt_8.append("REPORTTEMPLATE_URL FROM XAM_REPORTTEMPLATE\n");
        }
        stmt_8.finish();

        Assign assign3 = newAssign();
        assign3.start();
        {
            // OKMSG and ERRMSG are carried over from their current values into dialog variables,
            // which dialogSection prints in the two feedback fields.
            assign3.assign("OKMSG",
                "" + resolve("%OKMSG%", Dialog.ESCAPING.NONE) 
                + "");
        }
        assign3.finish();

        Assign assign4 = newAssign();
        assign4.start();
        {
            assign4.assign("ERRMSG",
                "" + resolve("%ERRMSG%", Dialog.ESCAPING.NONE) 
                + "");
        }
        assign4.finish();
    }
    
    protected void dialogSection() {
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
        
        // Determine language index        
        iLanguageIdx = getLanguageIdx(cLanguages);

        // The dialog is printed as one XML document; the header name uses %REPORT_NAME%, which
        // matches a column of stmt_4.
        print("<diag revision=\"$Revision: 1.2 $\" name=\"");
        print(resolve("%REPORT_NAME%"));
        print("\" klantlogo=\"");
        print(resolve("%COMM_LOGO%"));
        print("\" id=\"");
        print(resolve("%cddid%"));
        print("\" css=\"");
        // The stylesheet name is resolved twice: if cmode resolves to "print", the inner call
        // yields "%print_CSS%", which is then resolved to the actual value.
        print(resolve("%" + resolve("%cmode%") + "_CSS%"));
        print("\" user=\"");
        print(resolve("%cusername%"));
        print("\" base=\"");
        print(resolve("%DD_PUB_BASE_URL%"));
        print("/\" sub_base=\"");
        print(resolve("%DD_SUB_NAME%"));
        print("\">");
        print("<attrset>");
        print("<attr id=\"export\" fieldtype=\"submit_button\" button_label=\"Export\" mode=\"bottom\">");
        print("</attr>");
        // The cancel label comes from row 0 of cTranslations, for example "Terug" at index 1 or
        // "Back" at index 2; index 0 would print the key "Back.cmd".
        print("<attr id=\"cancel\" fieldtype=\"submit_button\" button_label=\"" + cTranslations[0][iLanguageIdx] + "\" mode=\"bottom\">");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr id=\"feedbackok\" fieldtype=\"feedbackoktext\" align=\"center\">");
        print("<content>");
        print(resolve("%OKMSG%"));
        print("</content>");
        print("</attr>");
        print("<attr id=\"feedbackerror\" fieldtype=\"feedbackerrortext\" align=\"center\">");
        print("<content>");
        print(resolve("%ERRMSG%"));
        print("</content>");
        print("</attr>");
        // The hidden P_REPORT_ID field is filled from the REPORT_ID column, so the id is posted
        // back and used in the export redirect in submitSection.
        print("<attr id=\"P_REPORT_ID\" fieldtype=\"hidden\">");
        print("<content>");
        print(resolve("%REPORT_ID%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr id=\"REPORT\" fieldtype=\"labelfield\" label=\"" + cTranslations[1][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" lalign=\"right\">");
        print("<content>");
        print(resolve("%REPORT_NAME%"));
        print(" - ");
        print(resolve("%REPORT_DESCRIPTION%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr id=\"TEMPLATE\" fieldtype=\"popup\" label=\"" + cTranslations[2][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" lalign=\"right\">");
        Loop loop1 = newLoop();
        // setOver takes an Sql id registered in loadSection; each pass of the while loop prints
        // one option from the current row.
        loop1.setOver("stmt_8");
        loop1.start();
            while (loop1.isTrue()) {
        print("<item value=\"");
        print(resolve("%REPORTTEMPLATE_URL%"));
        print("\" label=\"");
        print(resolve("%REPORTTEMPLATE_NAME%"));
        print("\">");
        print("</item>");
        }
        loop1.finish();
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr fieldtype=\"thinstripe\" lspan=\"2\">");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr id=\"SUBJECT_SEL\" fieldtype=\"popup\" label=\"Subject\" lspan=\"1\" fspan=\"1\" lalign=\"right\">");
        Loop loop2 = newLoop();
        loop2.setOver("stmt_6");
        loop2.start();
            while (loop2.isTrue()) {
        print("<item value=\"");
        print(resolve("%SUBJECT_ID_S%"));
        print("\" label=\"");
        print(resolve("%SUBJECT_DESCRIPTION_S%"));
        // Each subject option reads as "description (role)".
        print(" (");
        print(resolve("%SUBJECT_ROLE_S%"));
        print(")\">");
        print("</item>");
        }
        loop2.finish();
        print("</attr>");
        print("</attrset>");
        print("</diag>");
    }

    protected void submitSection() {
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
        
        // Determine language index        
        iLanguageIdx = getLanguageIdx(cLanguages);
        // The target is wrapped in commas and tested against one-entry lists, so only the exact
        // button ids export and cancel match; any other target ends the section without a
        // redirect.
        if (",export,".contains("," + getTarget() + ",")) {
            Redirect redirect1 = newRedirect();
            redirect1.start();
            // Every value is URL-escaped before it goes into the query string. TEMPLATE carries
            // the chosen template URL from the popup, and SUBJECT carries the chosen subject id.
            redirect1.append("cddid=XAMReportExport&TEMPLATE=" + resolve("%TEMPLATE%", Dialog.ESCAPING.URL) + "&P_REPORT_ID=" + resolve("%P_REPORT_ID%", Dialog.ESCAPING.URL) + "&P_VAR_ID=" + resolve("%VAR_ID%", Dialog.ESCAPING.URL) + "&SUBJECT=" + resolve("%SUBJECT_SEL%", Dialog.ESCAPING.URL) + "");
            redirect1.finish();
            return;
        } else if (",cancel,".contains("," + getTarget() + ",")) {
            Redirect redirect2 = newRedirect();
            redirect2.start();
            redirect2.append("cddid=XAMReportOverview");
            redirect2.finish();
            return;
        }
    }    
    
    // Index of the current language in the translation table
    private int iLanguageIdx;

    // Allows a user with specified role to view this page
    private String iAuthRoles;
    
    // Logger for this class
    private static Logger log4j = Log4jUtil.createLogger();

    // Definition of translations
    private static final String[] cLanguages = { null, "nl", "en" };
    /**
     * Each row holds a key in column 0, then the Dutch and English text, matching positions 0, 1
     * and 2 of cLanguages. Rows are picked by fixed index: 0 for the cancel button, 1 for the
     * report label, 2 for the template label.
     */
    private static final String[][] cTranslations = { { "Back.cmd",
            "Terug", "Back" }, { "XAMReport.sn",
            "Rapport", "Report" }, { "XAMTemplate.sn",
            "Template", "Template" }};    
}
