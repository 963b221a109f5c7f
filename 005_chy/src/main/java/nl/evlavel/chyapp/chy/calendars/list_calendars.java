package nl.evlavel.chyapp.chy.calendars;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Emits one calendar entry with an ETag and the current user's permissions on the ACT context.
 * Only the role "user" may open it.
 */
public class list_calendars extends Dialog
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
                setAnnotation("role", "user");                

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
			if(lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			// Exact whole-entry match: the role must equal one comma-separated entry of the
			// annotation.
			if(!(","+iAuthRoles +",").contains(","+lRole+",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}		
		iLanguageIdx = getLanguageIdx(cLanguages);
		
        //determine ETag for the active calendar. 
        Sql lSql1 = newSql();
        lSql1.start();
        // The alias last_intake matches %last_intake%, which dialogSection resolves as the ETag,
        // so renaming one requires renaming the other. The value changes when a higher intake id
        // appears among the readable ACT instances owned by this employee.
        lSql1.append("select max(ia.intake_id) last_intake\n");
        lSql1.append("from xam_instance i\n");
        lSql1.append("join bp_act_vw a on i.instance_id=a.instance_id\n");
        lSql1.append("join xam_context c on c.context_id = i.context_id and c.context_code = 'ACT'\n");
        lSql1.append("join xam_intake_answer_actual ia on i.instance_id = ia.instance_id\n");
        lSql1.append("join xam_context_question cq on ia.question_id = cq.question_id and cq.display_order = 1\n");
        // Each parameter is added just before the text holding its "?". Parameters bind in the
        // order they are added, so moving these lines swaps the user id and the employee id.
        lSql1.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        // Values go in unescaped as bind parameters and are converted to numbers by
        // kp_util.sanatizenumber.
        lSql1.append("where xam_contexts.get_read_permission(kp_util.sanatizenumber(?), c.context_id, ia.instance_id) = 1 and\n");
        lSql1.addParameters(resolve("%THIS_MEDEWERKER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql1.append("a.w_eigenaar=kp_util.sanatizenumber(?)\n");
        lSql1.finish();

        // permissions of the current user on the ACT context
        Sql lSql2 = newSql();
        lSql2.start();
        lSql2.append("select\n");
        lSql2.append("auth_create,\n");
        lSql2.append("auth_read,\n");
        lSql2.append("auth_update,\n");
        lSql2.append("auth_delete\n");
        lSql2.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        // The ACT context id comes from a subquery on context_code. The columns above must keep
        // the names read back as %auth_create% through %auth_delete%.
        lSql2.append("from xam_contexts.get_permissions(kp_util.sanatizenumber(?),(select context_id from xam_context c where c.context_code='ACT'))\n");
        lSql2.finish();

	}

    protected void dialogSection()
    {
        /*
         * Add authorization check
         */
        iAuthRoles = getAnnotation("role");
		// The check is repeated so this section refuses output even when it runs without
		// loadSection.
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
        
            print("<calendars>");
            print("<calendar name=\"Default\""
                    + " view=\"activiteiten.my_activities\""
                    + " etag=\"" + resolve("%last_intake%") + "\""
                    + " auth_create=\"" + resolve("%auth_create%") + "\"" 
                    + " auth_read=\"" + resolve("%auth_read%") + "\"" 
                    + " auth_update=\"" + resolve("%auth_update%") + "\"" 
                    + " auth_delete=\"" + resolve("%auth_delete%") + "\"" 
                    +">");
            print("</calendar>");
            print("</calendars>");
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
     * Empty here, because nothing in this dialog reads a translation.
     */
    private static final String[][] cTranslations = new String[][]
        {
        };            
        
}
