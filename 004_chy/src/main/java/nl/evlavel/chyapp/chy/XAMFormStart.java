/*
 * Shows a fixed start page for form management. In every section it checks the active role against
 * the "role" annotation and looks up the language index. dialogSection then prints a diag element
 * holding a localized title and two localized text labels. loadSection and submitSection only do
 * the check and the lookup, so no data is read, stored or redirected.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class XAMFormStart extends Dialog {
    private int iLanguageIdx;
    private String iAuthRoles;

    private static Logger log4j = Log4jUtil.createLogger();    

    public XAMFormStart() {

    }

    /*
    * Disable legacy mode
    */ 
    protected void initialize()
    {
        setLegacyMode(false);
    }

	protected void loadSection()
	{
        /* 
         * Authorization rule by role.
         * Forbid access when no active role is found, or wrong role is found
         */
        iAuthRoles = getAnnotation("role");
        // A null annotation leaves the page open to any role. Otherwise an empty role fails, and
        // the role must match a whole comma-separated entry: in "ADMIN,EDITOR", "EDITOR" matches
        // but "EDIT" does not.
        if (iAuthRoles!=null) {
            String lRole = this.getRole();
            log4j.info("Current role: " + this.getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole==null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

        // Chooses the cTranslations column from cLanguages.
        iLanguageIdx = getLanguageIdx(cLanguages);
        
    }

	protected void dialogSection() {

        /** 
         * Authorization rule by role.
         * Forbid access when no active role is found, or wrong role is found
         */
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles!=null) {
            String lRole = this.getRole();
            log4j.info("Current role: " + this.getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole==null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

        iLanguageIdx = getLanguageIdx(cLanguages);
        
        // The css attribute nests one placeholder in another: if cmode is "X", the value of
        // %X_CSS% is printed.
        print("<diag revision=\"$Revision: 1.2 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" klantlogo=\"");
        print(resolve("%COMM_LOGO%"));
        print("\" id=\"");
        print(resolve("%cddid%"));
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
        // The two labels print texts 1 and 2 of cTranslations in the current language.
        print("<attr fieldtype=\"labelfield\" id=\"user\" lalign=\"right\">");
        print("<content>");
        print("" + cTranslations[1][iLanguageIdx] +"");
        print("</content>");
        print("</attr>");
        print("<attr fieldtype=\"labelfield\" id=\"user\" lalign=\"right\">");
        print("<content>");
        print("" + cTranslations[2][iLanguageIdx] +"");
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("</diag>");

	}

	/**
	 * The submit only repeats the role check and the language lookup.
	 */
	protected void submitSection() {
        /* 
            * Authorization rule by role.
            * Forbid access when no active role is found, or wrong role is found
            */
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles!=null) {
            String lRole = this.getRole();
            log4j.info("Current role: " + this.getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole==null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

        iLanguageIdx = getLanguageIdx(cLanguages);
        
	}

    /**
     * Entries 1 and 2 are Dutch and English, and they match columns 1 and 2 of each translation
     * row. Column 0 holds a key.
     */
    private final static String[] cLanguages = { null, "nl" , "en"};
    private final static String cTranslations[][] = {
                                                    {"XAMFormStart.cap","Startpagina","Startpage"}, //0
                                                    {"XAMFormStart.sn","Vragenlijsten beheren","Form management"}, //1
                                                    {"XAMFormIntro.blk","Toevoegen / wijzigen / verwijderen vragenlijsten en templates","Create / edit / delete forms and templates"} //2
                                                 };

}
