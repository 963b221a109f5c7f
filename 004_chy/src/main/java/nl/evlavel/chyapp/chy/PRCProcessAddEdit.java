/*
 * Drives a web dialog that adds or edits one process record. loadSection fetches the stored name
 * and description when a process id is present. dialogSection writes the form as XML-like markup,
 * with its labels taken from a translation table. submitSection calls the
 * PRC_PROCESSES.PROCESSADDEDIT procedure and then redirects. Each section repeats the role check
 * and the language lookup itself, so none relies on fields set by another section. An empty
 * P_PRC_ID selects the add path, and any other value selects the edit path.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.evlavel.cheyenne.engine.components.Sql.InOutType;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class PRCProcessAddEdit extends Dialog {
    
    /**
     * Column index into each cTranslations row, taken from getLanguageIdx over cLanguages, whose
     * entries line up with those columns.
     */
    private int iLanguageIdx;
    /**
     * Comma-separated list of allowed roles from the "role" annotation; when it is null, every
     * section skips the role check.
     */
    private String iAuthRoles;
    private static Logger log4j = Log4jUtil.createLogger();
        
    protected void initialize() {

        setLegacyMode(false);
    }

    protected void loadSection() {
        
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            // A null or empty current role is rejected before the list is searched.
            if (lRole==null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            // Wrapping both sides in commas matches whole entries only: with roles "ADMIN,EDITOR",
            // role "EDIT" gives ",EDIT," which is not found, while "EDITOR" is found. Spaces after
            // the commas in the annotation would stop the entries after them from matching.
            if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

        iLanguageIdx = getLanguageIdx(cLanguages);
        Assign lAssign1 = newAssign();
        lAssign1.start();
          // Reassigns P_PRC_ID from its own resolved value, with no escaping.
          lAssign1.assign("P_PRC_ID", "" + resolve("%P_PRC_ID%", ESCAPING.NONE) + "");
        lAssign1.finish();
        // Runs only on the edit path; on the add path nothing is loaded and the form fields
        // resolve without stored values.
        if (!resolve("%P_PRC_ID%").equals("")) {
            // The selected column names match the %PROCESS_NAME% and %PROCESS_DESCRIPTION%
            // variables that dialogSection prints.
            Sql lSql2 = newSql();
            lSql2.start();
            lSql2.append("SELECT\n");
            lSql2.append("PROCESS_NAME,\n");
            lSql2.append("PROCESS_DESCRIPTION\n");
            // Parameters bind to the ? placeholders in the order they are added: process id first,
            // user id second.
            lSql2.addParameters(resolve("%P_PRC_ID%", ESCAPING.NONE), InOutType.IN);
            lSql2.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), InOutType.IN);
            lSql2.append("FROM TABLE(PRC_PROCESSES.PROCESSBYID(?, ?))\n");
            lSql2.finish();
        }
    }

    protected void dialogSection() {
        
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole==null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

        iLanguageIdx = getLanguageIdx(cLanguages);
        print("<diag revision=\"$Revision: 1.5 $\" name=\"");
        // Row 0 is the caption, so with language index 2 this prints "Process".
        print(cTranslations[0][iLanguageIdx]);
        print("\" klantlogo=\"");
        print(resolve("%COMM_LOGO%"));
        print("\" id=\"");
        print(resolve("%cddid%"));
        print("\" debug=\"");
        print(resolve("%DD_DIAG_DEBUG%"));
        print("\" css=\"");
        // Nested resolve: the value of cmode builds the variable name, so a cmode of "X" looks up
        // %X_CSS%.
        print(resolve("%" + resolve("%cmode%") + "_CSS%"));
        print("\" user=\"");
        print(resolve("%cusername%"));
        print("\" base=\"");
        print(resolve("%DD_PUB_BASE_URL%"));
        print("/\" sub_base=\"");
        print(resolve("%DD_SUB_NAME%"));
        print("\">");
        print("<attrset>");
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
        print("<attr id=\"CMD_SAVE\" fieldtype=\"submit_button\" button_label=\"");
        print(cTranslations[1][iLanguageIdx]);
        print("\" fspan=\"1\">");
        print("</attr>");
        print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"");
        print(cTranslations[2][iLanguageIdx]);
        print("\" fspan=\"1\">");
        print("<content>");
        print(resolve("%DD_URL%"));
        // The back button leads to the same endstream target that submitSection redirects to.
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
        // The ids NAME and DESCRIPTION are the names submitSection reads back as %NAME% and
        // %DESCRIPTION%.
        print("<attr fieldtype=\"text\" id=\"NAME\" label=\"");
        print(cTranslations[3][iLanguageIdx]);
        print("\" validate=\"blank\">");
        print("<content>");
        print(resolve("%PROCESS_NAME%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        // Input is capped at 250 characters, and blank input fails validation.
        print("<attr fieldtype=\"textarea\" id=\"DESCRIPTION\" cols=\"60\" rows=\"4\" validate=\"blank\" max_length=\"250\" label=\"");
        print(cTranslations[4][iLanguageIdx]);
        print("\">");
        print("<content>");
        print(resolve("%PROCESS_DESCRIPTION%"));
        print("</content>");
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
            if (lRole==null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

        iLanguageIdx = getLanguageIdx(cLanguages);
        // Add path: no id exists yet, so the procedure returns one through an OUT parameter.
        if (resolve("%P_PRC_ID%").equals("")) {
            // Only the CMD_SAVE target saves; any other target skips the SQL but still reaches the
            // session assign and the redirect below.
            if (",CMD_SAVE,".contains("," + getTarget() + ",")) {
                Sql lSql29 = newSql();
                lSql29.start();
                lSql29.append("BEGIN\n");
                lSql29.append("PRC_PROCESSES.PROCESSADDEDIT(\n");
                // The five parameters follow the placeholder order: id, name, description, user,
                // result. Here the id is OUT, while the edit path passes it IN.
                lSql29.addParameters("P_PRC_ID", InOutType.OUT);
                lSql29.append("?,\n");
                lSql29.addParameters(resolve("%NAME%", ESCAPING.NONE), InOutType.IN);
                lSql29.append("?,\n");
                lSql29.addParameters(resolve("%DESCRIPTION%", ESCAPING.NONE), InOutType.IN);
                lSql29.append("?,\n");
                lSql29.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), InOutType.IN);
                lSql29.append("?,\n");
                lSql29.addParameters("P_RESULT", InOutType.OUT);
                lSql29.append("?\n");
                lSql29.append(");\n");
                lSql29.append("END;\n");
                lSql29.finish();
            }
            // Copies the new id into session scope as ctxP_PRC_ID; when the save was skipped,
            // P_PRC_ID is still empty at this point.
            Assign lAssign30 = newAssign();
            lAssign30.setScope("session");
            lAssign30.start();
              lAssign30.assign("ctxP_PRC_ID", "" + resolve("%P_PRC_ID%", ESCAPING.NONE) + "");
            lAssign30.finish();
        } else {
            if (",CMD_SAVE,".contains("," + getTarget() + ",")) {
                Sql lSql31 = newSql();
                lSql31.start();
                lSql31.append("BEGIN\n");
                lSql31.append("PRC_PROCESSES.PROCESSADDEDIT(\n");
                // Edit path: the existing id is passed in so that the procedure updates that
                // record.
                lSql31.addParameters(resolve("%P_PRC_ID%", ESCAPING.NONE), InOutType.IN);
                lSql31.append("?,\n");
                lSql31.addParameters(resolve("%NAME%", ESCAPING.NONE), InOutType.IN);
                lSql31.append("?,\n");
                lSql31.addParameters(resolve("%DESCRIPTION%", ESCAPING.NONE), InOutType.IN);
                lSql31.append("?,\n");
                lSql31.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), InOutType.IN);
                lSql31.append("?,\n");
                // P_RESULT is filled by the procedure but is not read anywhere in this class.
                lSql31.addParameters("P_RESULT", InOutType.OUT);
                lSql31.append("?\n");
                lSql31.append(");\n");
                lSql31.append("END;\n");
                lSql31.finish();
            }
        }
        // Both paths end here, ending the dialog stream whether or not a save ran.
        Redirect lRedirect32 = newRedirect();
        lRedirect32.start();
        lRedirect32.append("cddid=endstream");
        lRedirect32.finish();
    }

    /**
     * The null first entry lines up with the key column of cTranslations, so index 1 is Dutch and
     * index 2 is English.
     */
    private static final String[] cLanguages = {null, "nl", "en"};
    /**
     * Each row holds a key, the Dutch text and the English text. Rows 0 to 4 are the caption, the
     * save button, the cancel button, the name label and the description label.
     */
    private static final String[][] cTranslations = {{"PRCProcessAddEdit.cap", "Proces", "Process"},
        {"DMOSave.btn", "Opslaan", "Save"}, {"DMOCancel.btn", "Annuleer", "Cancel"},
        {"PRCProcessName.lbl", "Naam:", "Name:"}, {"PRCProcessDescr.lbl", "Beschrijving:", "Description:"}};
}
