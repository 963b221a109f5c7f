/*
 * Builds an XML dialogue that lists each step of a process with the user groups attached to it as
 * actors, and lets users with edit rights delete an actor. loadSection runs the queries and fills
 * named result sets: process rights, the step list "liststeps" and one actor list per step.
 * dialogSection walks those same sets by name to print the page. submitSection handles the
 * CMD_DELETE sub call by checking rights again, running the delete procedure and redirecting back
 * to this dialogue. Each section repeats the role check, and values from Assign and Sql steps are
 * read back through resolve with %NAME% placeholders.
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

/**
 * Process actor dialogue class
 */
public class PRCProcessActors extends Dialog {
	
	/** Translation: language index */
	private int iLanguageIdx;
	/** Comma separated list of roles needed to access this dialogue */
	private String iAuthRoles;

	/** Logging */
	private static Logger log4j = Log4jUtil.createLogger();

    /**
     * Initialize this dialogue
     */
    protected void initialize()
    {
        setLegacyMode(false);
    }
    
    /**
    * Load the data model
    */
    protected void loadSection()
    {
        // A null annotation means no role restriction. Wrapping both sides in commas makes this a
        // whole-entry match: with roles "admin,editor" and role "edit", ",admin,editor," does not
        // contain ",edit,", so access is refused, although a plain contains would have matched
        // "editor".
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null)
        {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            // An empty or null role is refused before the list test, because ",," would otherwise
            // be searched for.
            if ((lRole == null) || lRole.equals(""))
            {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
            {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

        iLanguageIdx = getLanguageIdx(cLanguages);
        // Copies the feedback texts into variables so dialogSection can print them only when they
        // are not empty.
        Assign lAssign1 = newAssign();
        lAssign1.start();
        lAssign1.assign("FEEDBACK_OK", "" + resolve("%FEEDBACK_OK%", Dialog.ESCAPING.NONE) + "");
        lAssign1.assign("FEEDBACK_ERROR", "" + resolve("%FEEDBACK_ERROR%", Dialog.ESCAPING.NONE) + "");
        lAssign1.finish();
        Assign lAssign2 = newAssign();
        // Both lock variables use "true" as their default, so they fall back to locked.
        // LOCK_USERMANAGEMENT takes its value from EXTERNAL_USERMANAGEMENT.
        lAssign2.setDefault("true");
        lAssign2.start();
        lAssign2.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE) + "");
        lAssign2.assign("LOCK_USERMANAGEMENT", "" + resolve("%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE) + "");
        lAssign2.finish();
        Assign lAssign3 = newAssign();
        // P_PRC_ID falls back to the context value ctxP_PRC_ID when the request does not supply
        // it.
        lAssign3.setDefault("" + resolve("%ctxP_PRC_ID%", Dialog.ESCAPING.NONE) + "");
        lAssign3.start();
        lAssign3.assign("P_PRC_ID", "" + resolve("%P_PRC_ID%", Dialog.ESCAPING.NONE) + "");
        lAssign3.finish();
        // Without a process id, no rights, steps or actors are queried.
        if (!resolve("%P_PRC_ID%").equals(""))
        {
            // Runs before the step queries so that PROCESS_NAME and ACL_LOCK_EDIT are set for
            // dialogSection and for the lock attributes it prints.
            processRights();
            Sql lSql5 = newSql();
            lSql5.setId("liststeps");
            lSql5.start();
            lSql5.append("select\n");
            lSql5.append("step_id \t\t\tlst_step_id,\n");
            lSql5.append("step_name \t\t\tlst_step_name,\n");
            lSql5.append("step_deadlinetype_l lst_deadlinetype,\n");
            lSql5.append("step_deadline \t\tlst_deadline,\n");
            lSql5.append("step_amount_process lst_step_inuse,\n");
            // The analytic count puts the total number of rows on every row. It is used below only
            // to tell whether the table function returned anything.
            lSql5.append("COUNT (*) OVER () counttraced\n");
            // Parameters are bound in the order of the "?" placeholders: process id first, then
            // language.
            lSql5.addParameters(resolve("%P_PRC_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql5.addParameters(resolve("%clanguage%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql5.append("from table(prc_processes.liststepbyprocess(?,?))\n");
            lSql5.finish();
            // An empty COUNTTRACED means the table function returned no rows. The direct join then
            // reloads "liststeps" under the same id, without the lst_step_inuse column.
            if (resolve("%COUNTTRACED%").equals(""))
            {
                Sql lSql6 = newSql();
                lSql6.setId("liststeps");
                lSql6.start();
                lSql6.append("select\n");
                lSql6.append("s.step_id \t\t\tlst_step_id,\n");
                lSql6.append("s.step_name \t\t\tlst_step_name,\n");
                lSql6.append("s.step_deadlinetype \tlst_deadlinetype,\n");
                lSql6.append("s.step_deadline \t\tlst_deadline\n");
                lSql6.append("from prc_process_step ps, prc_step s\n");
                lSql6.append("where ps.step_id = s.step_id\n");
                lSql6.addParameters(resolve("%P_PRC_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql6.append("and ps.process_id = ?\n");
                lSql6.finish();
            }
            // For each step, the actor list is stored under the step id plus "_listactors". For
            // example, step 12 gives "12_listactors", and dialogSection builds the same name to
            // find it.
            Loop lLoop8 = newLoop();
            lLoop8.setOver("liststeps");
            lLoop8.start();
            while (lLoop8.isTrue())
            {
                Sql lSql7 = newSql();
                lSql7.setId("" + resolve("%LST_STEP_ID%", Dialog.ESCAPING.NONE) + "_listactors");
                lSql7.start();
                lSql7.append("select\n");
                lSql7.append("ug_id,\n");
                lSql7.append("ug_name,\n");
                lSql7.append("ug_type_id,\n");
                lSql7.append("ug_type_name,\n");
                // Prefixes the stored icon file name with the icon folder, so the value can be
                // used directly as the image path.
                lSql7.append("'images/icons/' ||  ug_icon ug_icon\n");
                lSql7.addParameters(resolve("%P_PRC_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql7.addParameters(resolve("%LST_STEP_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql7.append("from table(prc_processes.liststepactors(?,?))\n");
                lSql7.finish();
            }
            lLoop8.finish();
        }
    }
    
    /**
     * Print this dialogue
     */
    protected void dialogSection()
    {
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null)
        {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if ((lRole == null) || lRole.equals(""))
            {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
            {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

        iLanguageIdx = getLanguageIdx(cLanguages);
        // The name attribute joins the translated "Process:" caption and the process name, with a
        // space between them.
        print("<diag revision=\"$Revision: 1.7 $\" name=\"" + cTranslations[0][iLanguageIdx] + " ");
        print(resolve("%PROCESS_NAME%"));
        print("\" klantlogo=\"");
        print(resolve("%COMM_LOGO%"));
        print("\" id=\"");
        print(resolve("%cddid%"));
        print("\" debug=\"");
        print(resolve("%DD_DIAG_DEBUG%"));
        print("\" css=\"");
        // Two-level resolve: the value of cmode picks which CSS variable to use. For example, a
        // mode of "WEB" resolves %WEB_CSS%.
        print(resolve("%" + resolve("%cmode%") + "_CSS%"));
        print("\" user=\"");
        print(resolve("%cusername%"));
        print("\" base=\"");
        print(resolve("%DD_PUB_BASE_URL%"));
        print("/\" sub_base=\"");
        print(resolve("%DD_SUB_NAME%"));
        print("\">");
        print("<attrset id=\"DMOFeedback\" base=\"file:///D:/kp/rubr_src/dmoChy1.0/dialogs/dmo_incl.xml\">");
        // Each feedback label is printed only when its text is non-empty, so a normal page shows
        // neither label.
        if (!resolve("%FEEDBACK_OK%").equals(""))
        {
            print("<attr id=\"FDBACK_OK\" fieldtype=\"label\" subtype=\"feedbackoktext\" fspan=\"1\">");
            print("<content>");
            print(resolve("%FEEDBACK_OK%"));
            print("</content>");
            print("</attr>");
        }
        if (!resolve("%FEEDBACK_ERROR%").equals(""))
        {
            print("<attr id=\"FDBACK_ERROR\" fieldtype=\"label\" subtype=\"feedbackerrortext\" fspan=\"1\">");
            print("<content>");
            print(resolve("%FEEDBACK_ERROR%"));
            print("</content>");
            print("</attr>");
        }
        print("</attrset>");
        print("<attrset>");
        // The cancel button points to the dialogue URL with "=endstream" appended.
        print("<attr id=\"CMD_CANCEL\" fieldtype=\"hard_url_button\" button_label=\"" + cTranslations[1][iLanguageIdx]
                + "\" fspan=\"1\">");
        print("<content>");
        print(resolve("%DD_URL%"));
        print("=endstream");
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr fieldtype=\"whitespace\" lspan=\"1\">");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr fieldtype=\"label\" lspan=\"1\">");
        print("<content>");
        print("" + cTranslations[2][iLanguageIdx] + "");
        print("</content>");
        print("</attr>");
        // The add-step button is always printed; its lock attribute carries the raw ACL_LOCK_EDIT
        // value for the client to apply.
        print("<attr id=\"CMD_ADDSTEP\" fieldtype=\"hard_url_button\" button_label=\"" + cTranslations[3][iLanguageIdx]
                + "\" fspan=\"1\" lock=\"");
        print(resolve("%ACL_LOCK_EDIT%"));
        print("\">");
        print("<content target=\"kpwindowoverlay\">");
        print(resolve("%DD_URL%"));
        // "&amp;" is used because the URL is written into XML output.
        print("=PRCProcessAddEditStep&amp;P_PRC_ID=");
        print(resolve("%P_PRC_ID%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");
        // Walks the same "liststeps" set that loadSection filled, printing one header, actor table
        // and stripe per step.
        Loop lLoop47 = newLoop();
        lLoop47.setOver("liststeps");
        lLoop47.start();
        while (lLoop47.isTrue())
        {
            print("<attrset>");
            print("<attr fieldtype=\"label\" id=\"");
            print(resolve("%LST_STEP_NAME%"));
            print("\" class=\"subheader\" lspan=\"1\" label=\"");
            print(resolve("%LST_STEP_NAME%"));
            print("\">");
            print("</attr>");
            // Only an exact "true" hides the add-actor button; any other value, including an empty
            // one, shows it.
            if (!resolve("%ACL_LOCK_EDIT%").equals("true"))
            {
                print("<attr fieldtype=\"hard_url_button\" button_label=\"" + cTranslations[4][iLanguageIdx] + "\">");
                print("<content target=\"kpwindowoverlay\">");
                print(resolve("%DD_URL%"));
                print("=PRCProcessActorsAdd&amp;P_PRC_ID=");
                print(resolve("%P_PRC_ID%"));
                print("&amp;P_STEP_ID=");
                print(resolve("%LST_STEP_ID%"));
                print("</content>");
                print("</attr>");
            }
            print("</attrset>");
            print("<attrset>");
            print("<attr fieldtype=\"table_list\" id=\"SELECT_STEP_ID\" fspan=\"2\">");
            print("<header>");
            print("" + cTranslations[5][iLanguageIdx] + "");
            print("</header>");
            // The extra empty header matches the delete icon column that each item gets under the
            // same condition, keeping headers and cells aligned.
            if (!resolve("%ACL_LOCK_EDIT%").equals("true"))
            {
                print("<header>");
                print("</header>");
            }
            Loop lLoop44 = newLoop();
            lLoop44.setOver("" + resolve("%LST_STEP_ID%") + "_listactors");
            lLoop44.start();
            while (lLoop44.isTrue())
            {
                // The item value combines step id and group id with "_", for example "12_7". On
                // delete, submitSection splits it on "_" into position 1 (step) and position 2
                // (group).
                print("<item value=\"");
                print(resolve("%LST_STEP_ID%"));
                print("_");
                print(resolve("%UG_ID%"));
                print("\">");
                print("<label image=\"");
                print(resolve("%UG_ICON%"));
                print("\">");
                print(resolve("%UG_NAME%"));
                print("</label>");
                if (!resolve("%ACL_LOCK_EDIT%").equals("true"))
                {
                    // Clicking the delete icon fires the CMD_DELETE sub call with this item
                    // selected in SELECT_STEP_ID.
                    print("<label image=\"images/icons/delete.png\" details_sub_call=\"CMD_DELETE\">");
                    print("</label>");
                }
                print("</item>");
            }
            lLoop44.finish();
            print("</attr>");
            print("</attrset>");
            print("<attrset>");
            print("<attr fieldtype=\"thinstripe\" fspan=\"2\">");
            print("</attr>");
            print("</attrset>");
        }
        lLoop47.finish();
        print("</diag>");
    }

    /** The process name and the current user's rights on the process, as ACL_LOCK_* flags. */
    private void processRights()
    {
        // DECODE turns each permission into a lock flag: 0 gives 'true' (locked) and any other
        // value gives 'false'. For example, perm_edit = 0 gives acl_lock_edit 'true'. Rows are
        // looked up by process id and current user id.
        Sql lSql4 = newSql();
        lSql4.start();
        lSql4.append("SELECT\n");
        lSql4.append("PROCESS_NAME,\n");
        lSql4.append("DECODE (perm_view, 0, 'true', 'false') acl_lock_view,\n");
        lSql4.append("DECODE (perm_add, 0, 'true', 'false') acl_lock_add,\n");
        lSql4.append("DECODE (perm_edit, 0, 'true', 'false') acl_lock_edit,\n");
        lSql4.append("DECODE (perm_delete, 0, 'true', 'false') acl_lock_delete,\n");
        lSql4.append("DECODE (perm_copy, 0, 'true', 'false') acl_lock_copy,\n");
        lSql4.append("DECODE (perm_move, 0, 'true', 'false') acl_lock_move,\n");
        lSql4.append("DECODE (perm_permission, 0, 'true', 'false') acl_lock_permission,\n");
        lSql4.append("DECODE (perm_document, 0, 'true', 'false') acl_lock_document\n");
        lSql4.addParameters(resolve("%P_PRC_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql4.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql4.append("FROM TABLE(PRC_PROCESSES.PROCESSBYID(?, ?))\n");
        lSql4.finish();
    }

    /**
     * Submit the form
     */
    protected void submitSection()
    {
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null)
        {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if ((lRole == null) || lRole.equals(""))
            {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
            {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

        iLanguageIdx = getLanguageIdx(cLanguages);
        // The target is wrapped in commas and matched against a one-entry list, so only the exact
        // name CMD_DELETE matches.
        if (",CMD_DELETE,".contains("," + getTarget() + ","))
        {
            // Rights are queried again before deleting, and only an exact "false" passes. An empty
            // or missing lock value is refused, unlike the display test, which only hides buttons
            // on "true".
            processRights();
            if (!resolve("%ACL_LOCK_EDIT%").equals("false"))
            {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
            Sql lSql48 = newSql();
            lSql48.start();
            lSql48.append("declare\n");
            lSql48.append("p_result number;\n");
            lSql48.append("begin\n");
            // SELECT_STEP_ID is bound twice because the call splits it twice. For "12_7",
            // list_element gives step 12 and group 7. p_result is a local variable of the block
            // and is not read back.
            lSql48.addParameters(resolve("%P_PRC_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql48.addParameters(resolve("%SELECT_STEP_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql48.addParameters(resolve("%SELECT_STEP_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql48.append("prc_processes.step_deleteactor(?,list_element(?,1, '_'), list_element(?,2, '_'),p_result);\n");
            lSql48.append("end;\n");
            lSql48.finish();
        }
        // After a delete, the browser is sent back to this dialogue with the dialogue id, process
        // id and mode, each URL-escaped. The return ends the submit there.
        if (",CMD_DELETE,".contains("," + getTarget() + ","))
        {
            Redirect lRedirect49 = newRedirect();
            lRedirect49.start();
            lRedirect49.append("cddid=" + resolve("%cddid%", Dialog.ESCAPING.URL) + "&P_PRC_ID="
                    + resolve("%P_PRC_ID%", Dialog.ESCAPING.URL) + "&cmode=" + resolve("%cmode%", Dialog.ESCAPING.URL)
                    + "");
            lRedirect49.finish();
            return;
        }
    }
    
    /** Translations */
    private static final String[] cLanguages = { null, "nl", "en" };
	/**
	 * Each row is referenced by index in the code: 0 is the caption, 1 cancel, 2 the steps label,
	 * 3 new step, 4 add actor and 5 the actor column header. Adding a language means adding a
	 * column here and an entry at the same position in cLanguages.
	 */
	private static final String[][] cTranslations =
	{
	    { "PRCProcessInfo.cap", "Proces:", "Process:" },
	    { "DMOCancel.btn", "Annuleer", "Cancel" },
	    { "PRCProcessSteps.lbl", "Processtappen", "Processsteps" },
	    { "PRCProcessAddStep.btn", "Nieuwe stap", "New step" },
	    { "DMONew.btn", "Toevoegen", "Add" },
	    { "PRCStepActorName.lbl", "Uitvoerder:", "Actor:" } 
	};
}
