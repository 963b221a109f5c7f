package nl.evlavel.chyapp.chy.admin;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Admin navigation bar dialog. Only the roles sysadm, admin and beheerder may open it, and all
 * items except the first are shown only to sysadm.
 */
public class menu_form extends Dialog
{
	private int iLanguageIdx;
    private String iAuthRoles;
    private static Logger log4j = Log4jUtil.createLogger();

    /**
     * Initialize annotation like role(s) for authorization
     */
	protected void initialize()
	{
                setLegacyMode(false);
                
                // Set required roles in the dialogue, use comma separated list for multiple roles example: setAnnotation("role", "ROLE1,ROLE2,ROLE3");  
                setAnnotation("role", "sysadm,admin,beheerder");                

	}
	
	/**
	 * Add authorization check
	 * First, get the required roles set in the initialize method
	 * Secondly check if any have been defined
	 * If defined, check if the current user has a role
	 * If the user has a role check if the current role allows entry in the dialogue
	 * Unauthorized?  throw new CheyenneAuthorizationException("<Display a message here>")
	 */
	protected void loadSection()
	{
		iAuthRoles = getAnnotation("role");
		if(iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			// A null or empty role is refused here, so it never reaches the list match below.
			if(lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			// Commas on both sides make this an exact match on a whole entry. For example, "admin"
			// finds ",admin," inside ",sysadm,admin,beheerder,", but "adm" does not. A space after
			// a comma in the annotation would stop that entry from matching.
			if(!(","+iAuthRoles +",").contains(","+lRole+",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}		
		// The index selects a column of cTranslations, so cLanguages and every row must keep the
		// same order. Column 0 holds the key, 1 the Dutch text and 2 the English text.
		iLanguageIdx = getLanguageIdx(cLanguages);
	}

    protected void dialogSection()
    {
        /*
         * Add authorization check
         */
        iAuthRoles = getAnnotation("role");
		if(iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if(lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			if(!(","+iAuthRoles +",").contains(","+lRole+",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}		
		// This section repeats the role check so it refuses output on its own, whichever section
		// runs first.
		iLanguageIdx = getLanguageIdx(cLanguages);
                   
        
        /*
         * Navigation bar with one active button; the other items are for sysadm only
         */
        
            print ("<diag revision=\"$Revision: 1.4 $\" "
                + "name=\"" + "" + "\" "
                + "id=\"" + resolve("%cddid%") + "\" "
                + "debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\" "
                + "css=\"" + resolve("%%cmode%_CSS%") + "\" "
                + "user=\"" + resolve("%cusername%") + "\" "
                + "base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" "
                + "sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
            print("<attrset>");
            print("<attr fieldtype=\"navbar\">");
            // The contexts item is always shown and is marked as the active item.
            print("<item id=\"xam.context_list\" target=\"kpwindowb2\" url=\"" + resolve("%DD_URL%")+ "=xam.context_list\" label=\""+cTranslations[0][iLanguageIdx]+"\" class=\"active\">");
            print("</item>");
        // This matches the role "sysadm" exactly. A null role becomes ",null," and never matches.
        if (",sysadm,".contains(","+getRole()+",")) { 
            print("<item id=\"xam.named_sets\" target=\"kpwindowb2\" url=\"" + resolve("%DD_URL%")+ "=xam.named_sets\" label=\""+cTranslations[1][iLanguageIdx]+"\" role=\"sysadm\">");
            print("</item>");
        }
        
        if (",sysadm,".contains(","+getRole()+",")) { 
            print("<item id=\"xam.sequence_list\" target=\"kpwindowb2\" url=\"" + resolve("%DD_URL%")+ "=xam.sequence_list\" label=\""+cTranslations[2][iLanguageIdx]+"\" role=\"sysadm\">");
            print("</item>");
        }
        
        if (",sysadm,".contains(","+getRole()+",")) { 
            print("<item id=\"xam.jobdef_list\" target=\"kpwindowb2\" url=\"" + resolve("%DD_URL%")+ "=xam.jobdef_list\" label=\""+cTranslations[3][iLanguageIdx]+"\" role=\"sysadm\">");
            print("</item>");        
        }
        if (",sysadm,".contains(","+getRole()+",")) { 
            print("<item id=\"xam.docstructure\" target=\"kpwindowb2\" url=\"" + resolve("%DD_URL%")+ "=xam.docstructure\" label=\""+cTranslations[4][iLanguageIdx]+"\" role=\"sysadm\">");
            print("</item>");        
        }

            print("</attr>");
            print("</attrset>");
            print("</diag>");
    }
	
	/**
	 * Add authorization check before any data is submitted
	 */
	protected void submitSection()
	{
		iAuthRoles = getAnnotation("role");
		if(iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if(lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			if(!(","+iAuthRoles +",").contains(","+lRole+",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}		
		iLanguageIdx = getLanguageIdx(cLanguages);
	}
    
	// Default set of languages to use in design messages
	private static final String[] cLanguages = new String[] {null, "nl", "en"};
    /**
     * Rows are used by position: rows 0 to 4 label the items in the order they are printed.
     * Inserting or reordering rows changes which label each item shows.
     */
    private static final String[][] cTranslations = new String[][]
        {
        // Berichten
            {"mnuFormList.lbl", "contexts", ""},
            {"mnuNamedSets.lbl", "named sets", ""},
        
            {"mnuSequence.lbl", "sequences", ""},
            {"mnuJobs.lbl", "job List", ""},
            {"mnuDocStructure.lbl", "Documenten structuur", "Document structure"}
            
        };            
        
}
