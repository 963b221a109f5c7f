/*
 * Deletes a process once the user has confirmed. loadSection keeps P_PRC_ID in flash scope and
 * fetches the process name and description for the current user. dialogSection prints feedback
 * labels, a Delete button, a Cancel link, the process details and a CONFIRM checkbox. When the
 * process id is non-empty and CONFIRM is "1", submitSection calls PRC_PROCESSES.PROCESSDELETE, but
 * only for CMD_DELETE, and clears the session value ctxP_PRC_ID. It then redirects to endstream
 * whether or not anything was deleted.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * diagram:
 *      PRCProcessDelete [cddid="PRCProcessDelete"]
 *
 * definition:
 *      PRCProcessDelete. Verwijdert een bestaande proces.
 *
 */
public class PRCProcessDelete
        extends Dialog
{
    /**
     * Column index into cTranslations, recomputed at the start of every section.
     */
    private int iLanguageIdx;

    private String iAuthRoles;
    private static Logger log4j = Log4jUtil.createLogger();

    protected void initialize()
    {
        setLegacyMode(false);
    } // initialize



    protected void loadSection()
    {
        iAuthRoles = getAnnotation("role");
        if(iAuthRoles!=null)
        {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if(lRole==null || lRole.equals("")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            // Same whole-entry role match as in the other sections: the role must equal one
            // comma-separated entry of the annotation.
            if(!(","+iAuthRoles+",").contains(","+lRole+",")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
        }
        iLanguageIdx = getLanguageIdx(cLanguages);
        Assign lAssign1 = newAssign();
        // The process id is stored in "flash" scope, unlike the session-scoped ctxP_PRC_ID that
        // submitSection clears.
        lAssign1.setScope("flash");
        lAssign1.start();
        lAssign1.assign("P_PRC_ID", "" + resolve("%P_PRC_ID%", Dialog.ESCAPING.NONE) + "");
        lAssign1.finish();

        // The selected columns are read in dialogSection as %PROCESS_NAME% and
        // %PROCESS_DESCRIPTION%. The binds follow the order of the "?" marks: process id, then the
        // current user id.
        Sql lSql2 = newSql();
        lSql2.start();
        lSql2.append("SELECT\n");
        lSql2.append("PROCESS_NAME,\n");
        lSql2.append("PROCESS_DESCRIPTION\n");
        lSql2.addParameters(resolve("%P_PRC_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql2.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql2.append("FROM TABLE(PRC_PROCESSES.PROCESSBYID(?, ?))\n");
        lSql2.finish();

    } // loadSection()



    protected void dialogSection()
    {
        iAuthRoles = getAnnotation("role");
        if(iAuthRoles!=null)
        {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if(lRole==null || lRole.equals("")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            if(!(","+iAuthRoles+",").contains(","+lRole+",")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
        }
        iLanguageIdx = getLanguageIdx(cLanguages);
        print("<diag revision=\"$Revision: 1.2 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" klantlogo=\"");
        print(resolve("%COMM_LOGO%"));
        print("\" id=\"");
        print(resolve("%cddid%"));
        print("\" debug=\"");
        print(resolve("%DD_DIAG_DEBUG%"));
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
        // Shows whatever FEEDBACK_OK and FEEDBACK_ERROR resolve to; the error label sits directly
        // below the OK label.
        print("<attr id=\"FDBACK_OK\" fieldtype=\"label\" subtype=\"feedbackoktext\" fspan=\"2\" align=\"center\">");
        print("<content>");
        print(resolve("%FEEDBACK_OK%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");

        print("<attrset>");
        print("<attr id=\"FDBACK_ERROR\" fieldtype=\"label\" subtype=\"feedbackerrortext\" fspan=\"2\" align=\"center\">");
        print("<content>");
        print(resolve("%FEEDBACK_ERROR%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");

        print("<attrset>");
        // The button id matches the CMD_DELETE check in submitSection.
        print("<attr id=\"CMD_DELETE\" fieldtype=\"submit_button\" button_label=\"" + cTranslations[1][iLanguageIdx] + "\" fspan=\"1\">");
        print("</attr>");
        // Cancel links to endstream, the same place submitSection redirects to after a submit.
        print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" + cTranslations[2][iLanguageIdx] + "\" fspan=\"1\">");
        print("<content>");
        print(resolve("%DD_URL%"));
        print("=endstream");
        print("</content>");
        print("</attr>");
        print("</attrset>");

        print("<attrset>");
        print("<attr fieldtype=\"whitespace\" lspan=\"2\">");
        print("</attr>");
        print("</attrset>");

        print("<attrset>");
        print("<attr fieldtype=\"thinstripe\" fspan=\"2\">");
        print("</attr>");
        print("</attrset>");

        print("<attrset>");
        print("<attr fieldtype=\"labelfield\" id=\"NAME\" label=\"" + cTranslations[3][iLanguageIdx] + "\">");
        print("<content>");
        print(resolve("%PROCESS_NAME%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");

        print("<attrset>");
        print("<attr fieldtype=\"labelfield\" id=\"DESCRIPTION\" label=\"" + cTranslations[4][iLanguageIdx] + "\">");
        print("<content>");
        print(resolve("%PROCESS_DESCRIPTION%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");

        print("<attrset>");
        print("<attr fieldtype=\"thinstripe\" fspan=\"2\">");
        print("</attr>");
        print("</attrset>");

        print("<attrset>");
        // The only item's value "1" is the exact value submitSection requires before it deletes
        // anything.
        print("<attr fieldtype=\"checkbox\" id=\"CONFIRM\" label=\"" + cTranslations[5][iLanguageIdx] + "\">");
        print("<item value=\"1\" label=\"\">");
        print("</item>");
        print("</attr>");
        print("</attrset>");


        print("</diag>");

    } // dialogSection()



    protected void submitSection()
    {
        iAuthRoles = getAnnotation("role");
        if(iAuthRoles!=null)
        {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if(lRole==null || lRole.equals("")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            if(!(","+iAuthRoles+",").contains(","+lRole+",")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
        }
        iLanguageIdx = getLanguageIdx(cLanguages);
        // An empty process id or an unticked box skips both the delete and the clearing of
        // ctxP_PRC_ID.
        if(!resolve("%P_PRC_ID%").equals("") && resolve("%CONFIRM%").equals("1")) {
            if(",CMD_DELETE,".contains(","+getTarget()+",")) // iff target is CMD_DELETE
            {
                Sql lSql34 = newSql();
                lSql34.start();
                lSql34.append("BEGIN\n");
                lSql34.append("PRC_PROCESSES.PROCESSDELETE(\n");
                // Binds in order: process id, current user id, then P_RESULT as the output
                // parameter.
                lSql34.addParameters(resolve("%P_PRC_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql34.append("?,\n");
                lSql34.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql34.append("?,\n");
                lSql34.addParameters("P_RESULT", Sql.InOutType.OUT);
                lSql34.append("?\n");
                lSql34.append(");\n");
                lSql34.append("END;\n");
                lSql34.finish();
            } // if

            // Runs when the id and confirmation pass, even if the target was not CMD_DELETE. It
            // sets the session value ctxP_PRC_ID, which PRCProcessAuthorizationAdd uses as its
            // default process id, to the resolved %EMPTY% value.
            Assign lAssign35 = newAssign();
            lAssign35.setScope("session");
            lAssign35.start();
            lAssign35.assign("ctxP_PRC_ID", "" + resolve("%EMPTY%", Dialog.ESCAPING.NONE) + "");
            lAssign35.finish();
        }

        // Reached on every submit that passes the role check, whether or not a delete ran.
        Redirect lRedirect36 = newRedirect();
        lRedirect36.start();
        lRedirect36.append("cddid=endstream");
        lRedirect36.finish();

    } // submitSection()




    private static final String[] cLanguages =
            {
                    null,
                    "nl",
                    "en",
            }; // cLanguages

    /**
     * Rows are read by position (0 caption, 1 delete, 2 cancel, 3 name, 4 description, 5 confirm).
     * Rows 0 and 5 repeat the key in every column, so those labels show the key itself.
     */
    private static final String cTranslations[][] =
            {
                    {"PRCProcessDelete.cap", "PRCProcessDelete.cap", "PRCProcessDelete.cap"}, 
                    {"DMODelete.btn", "Verwijderen", "Delete"}, 
                    {"DMOCancel.btn", "Annuleer", "Cancel"}, 
                    {"PRCProcessName.lbl", "Naam:", "Name:"}, 
                    {"PRCProcessDescr.lbl", "Beschrijving:", "Description:"}, 
                    {"DMOProcessConfirmDelete.lbl","DMOProcessConfirmDelete.lbl","DMOProcessConfirmDelete.lbl"}
            }; // cTranslations

} // class PRCProcessDelete
