/*
 * Shows a fixed intro screen for filling in intake forms. No SQL runs; dialogSection only writes a
 * diag header and two right-aligned label fields taken from the translation table. Every section
 * first applies the same role gate from the "role" annotation, then recomputes the language index.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class XAMIntakeStart extends Dialog {
    
    /**
     * Column of cTranslations for the active language, refreshed in each section.
     */
    private int iLanguageIdx;
    private String iAuthRoles;
   
    private static Logger log4j = Log4jUtil.createLogger();
    
    protected void initialize() {
        setLegacyMode(false);
    }
    
    /**
     * Only the role gate and the language lookup run; nothing is registered for dialogSection to
     * read.
     */
    protected void loadSection() {
	
	    iAuthRoles = getAnnotation("role");
		if (iAuthRoles!=null) {
			String lRole = getRole();
			log4j.info("Current role: "+getRole());
			log4j.info("Required roles: "+iAuthRoles);
			
			// The role must equal one whole entry of the comma-separated list. Wrapping both sides
			// in commas stops a partial match such as "in" against "intake". A null or empty role
			// always throws.
			if ((lRole!=null && !lRole.equals(""))
				&& (("," + iAuthRoles + ",").contains("," + lRole + ","))
				) {
			// proceed
			} else {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue"+(lRole==null||lRole.equals("")?". No active role found...":""));
			}
		}
        
		iLanguageIdx = getLanguageIdx(cLanguages);
    }
    
    protected void dialogSection() {
	
	    iAuthRoles = getAnnotation("role");
		if (iAuthRoles!=null) {
			String lRole = getRole();
			log4j.info("Current role: "+getRole());
			log4j.info("Required roles: "+iAuthRoles);
			
			if ((lRole!=null && !lRole.equals(""))
				&& (("," + iAuthRoles + ",").contains("," + lRole + ","))
				) {
			// proceed
			} else {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue"+(lRole==null||lRole.equals("")?". No active role found...":""));
			}
		}

        iLanguageIdx = getLanguageIdx(cLanguages);
        // The dialog name comes from row 0, and the css attribute resolves a variable named after
        // the current mode.
        print("<diag revision=\"$Revision: 1.2 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" klantlogo=\"");
        print(resolve("%COMM_LOGO%"));
        print("\" id=\"");
        print(resolve("%cddid%"));
        print("\" css=\"");
        print(resolve("%" + resolve("%cmode%") + "_CSS%"));
        print("\" user=\"");
        print(resolve("%cusername%"));
        print("\" base=\"");
        print(resolve("%DD_PUB_BASE_URL%"));
        print("/\" sub_base=\"");
        print(resolve("%DD_SUB_NAME%"));
        print("\">");
        print("<attrset>");
        // Both fields share the id "user" and show fixed text from rows 1 and 2, not the username.
        print("<attr fieldtype=\"labelfield\" id=\"user\" lalign=\"right\">");
        print("<content>");
        print("" + cTranslations[1][iLanguageIdx] + "");
        print("</content>");
        print("</attr>");
        print("<attr fieldtype=\"labelfield\" id=\"user\" lalign=\"right\">");
        print("<content>");
        print("" + cTranslations[2][iLanguageIdx] + "");
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("</diag>");
    }
    
    /**
     * Nothing is submitted; only the gate and the language index run.
     */
    protected void submitSection() {
	
	    iAuthRoles = getAnnotation("role");
		if (iAuthRoles!=null) {
			String lRole = getRole();
			log4j.info("Current role: "+getRole());
			log4j.info("Required roles: "+iAuthRoles);
			
			if ((lRole!=null && !lRole.equals(""))
				&& (("," + iAuthRoles + ",").contains("," + lRole + ","))
				) {
			// proceed
			} else {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue"+(lRole==null||lRole.equals("")?". No active role found...":""));
			}
		}

        iLanguageIdx = getLanguageIdx(cLanguages);
    }
    
    /**
     * Slots line up with the cTranslations columns: null with the key column, "nl" with Dutch,
     * "en" with English.
     */
    private static final String[] cLanguages = {null, "nl", "en"};
    
    /**
     * Row 0 is the caption; rows 1 and 2 fill the two label fields.
     */
    private static final String[][] cTranslations = {
        {"XAMIntakeStart.cap", "Vragenlijsten invullen", "Intake forms"},
        {"XAMIntakeStart.sn", "Invullen vragenbank", "intakes start"},
        {"XAMIntakeIntro.blk", "Vragenlijsten invullen", "Intakes"}
    };
    
}
