/*
 * Shows a report-management start page: a header named with the translated caption and two label
 * fields with translated text, with no queries or variables. Each section first checks the user's
 * role against the comma-separated role annotation, then sets the language index that selects a
 * column of cTranslations. submitSection does only those two steps and issues no redirect.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class XAMReportStart extends Dialog {
    
    protected void initialize() {        
        /* --------------- */
        /* Initialize body */
        /* --------------- */
        
        setLegacyMode(false);
    }
    
    protected void loadSection() {
        // With no role annotation the check is skipped; otherwise an empty role or one not listed
        // throws before anything is printed.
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

        // The name attribute is the translated caption from row 0, for example "Report management"
        // at index 2.
        print("<diag revision=\"$Revision: 1.2 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" klantlogo=\"");
        print(resolve("%COMM_LOGO%"));
        print("\" id=\"");
        print(resolve("%cddid%"));
        print("\" css=\"");
        // The inner resolve yields the mode name, which forms the variable name for the
        // stylesheet, such as "%print_CSS%" for mode "print".
        print(resolve("%" + resolve("%cmode%") + "_CSS%"));
        print("\" user=\"");
        print(resolve("%cusername%"));
        print("\" base=\"");
        print(resolve("%DD_PUB_BASE_URL%"));
        print("/\" sub_base=\"");
        print(resolve("%DD_SUB_NAME%"));
        print("\">");
        print("<attrset>");
        print("<attr fieldtype=\"labelfield\" id=\"user\" lalign=\"right\">");
        print("<content>");
        // Rows 1 and 2 of cTranslations supply the contents of the two label fields.
        print(cTranslations[1][iLanguageIdx]);
        print("</content>");
        print("</attr>");
        print("<attr fieldtype=\"labelfield\" id=\"user\" lalign=\"right\">");
        print("<content>");
        print(cTranslations[2][iLanguageIdx]);
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("</diag>");
    }

    protected void submitSection() {
        // A submit runs the same role check as loading and showing; nothing else happens on
        // submit.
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
     * Column 0 of each row is a key and columns 1 and 2 are the Dutch and English texts, in the
     * order of cLanguages.
     */
    private static final String[][] cTranslations = { { "XAMReportStart.cap", "Rapportage beheer", "Report management" }, { "XAMReportStart.sn", "Rapportage beheer", "Report management" }, { "XAMReportIntro.blk", "Rapport beheer", "Report management" } };    
}
