/*
 * Shows and handles a form that links subjects to one chosen subject, with a role, through rows in
 * XAM_SUBJECT_ROLE. loadSection copies request values into variables and registers four queries
 * under ids. dialogSection prints XML that loops over those ids to fill a subject popup, a table
 * of subjects already linked to the chosen one, and a table of the remaining subjects, each with
 * its own role popup. submitSection inserts or deletes link rows depending on the pressed button,
 * then redirects back to this dialog for the same subject. Each of the three section methods first
 * runs the same role check and sets the language index.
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
 * Dialog whose load, dialog and submit sections each run independently and start with an identical
 * authorization block.
 */
public class XAMSubjectRoleAssign extends Dialog {
    /**
     * Column index into cTranslations, recomputed at the start of every section from cLanguages.
     */
    private int iLanguageIdx;
    /**
     * Comma-separated list of allowed roles from the "role" annotation; when it is null, no role
     * check is made.
     */
    private String  iAuthRoles;
    private static Logger log4j = Log4jUtil.createLogger();


    protected void initialize() {
        setLegacyMode(false);
    }
    protected void loadSection() {

        // A missing annotation lets anyone through, while an empty or null current role is refused
        // before the list is consulted.
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if ((lRole == null) || (lRole.equals(""))) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            } else {
                // Wrapping both sides in commas forces a whole-entry match: with roles
                // "admin,editor", role "edit" gives ",edit," which is absent from ",admin,editor,"
                // and is refused, while "editor" passes.
                if (!(","+iAuthRoles+(",")).contains(","+lRole+",")) {
                    throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
                }
            }
        }

        iLanguageIdx = getLanguageIdx(cLanguages);
        
Assign
        lAssign1 = newAssign();
        lAssign1.setDefault("true");
        lAssign1.start();
        // Copies two configuration values into dialog variables before the queries are set up.
        lAssign1.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%", ESCAPING.NONE) + "");
        lAssign1.assign("LOCK_USERMANAGEMENT", "" + resolve("%EXTERNAL_USERMANAGEMENT%", ESCAPING.NONE) + "");
        lAssign1.finish();
Assign
        lAssign2 = newAssign();
        lAssign2.start();
        // The subject currently chosen in the popup, carried on the URL by its onchange and by the
        // submit redirect.
        lAssign2.assign("P_SUBJECT_ID", "" + resolve("%P_SUBJECT_ID%", ESCAPING.NONE) + "");
        lAssign2.finish();
Sql
        lSql3 = newSql();
        // The id "stmt_4" is what the first Loop in dialogSection iterates; the column aliases
        // become placeholders such as %SUBJECT_ID_S% inside that loop.
        lSql3.setId("stmt_4");
        lSql3.start();
        lSql3.append("/*Get all subjects*/\n");
        lSql3.append("SELECT\n");
        lSql3.append("SUBJECT_ID \"SUBJECT_ID_S\",\n");
        lSql3.append("SUBJECT_FULLNAME \"SUBJECT_DESC_S\",\n");
        lSql3.append("SUBJECT_ROLE_ID \"SUBJECT_ROLE_ID_S\",\n");
        lSql3.append("SUBJECT_ROLE_NAME \"SUBJECT_ROLE_NAME_S\"\n");
        lSql3.append("FROM XAM_SUBJECT_USER\n");
        lSql3.append("ORDER BY SUBJECT_DESCRIPTION\n");
        lSql3.finish();
Sql
        lSql4 = newSql();
        lSql4.setId("stmt_6");
        lSql4.start();
        lSql4.append("/*Get all subjects*/\n");
        lSql4.append("SELECT s.SUBJECT_ID \"ASSIGN_SUBJECT_ID_S\",\n");
        lSql4.append("s.SUBJECT_FULLNAME \"ASSIGN_SUBJECT_DESC_S\", r.ROLE_NAME\n");
        lSql4.append("\"ASSIGN_SUBJECT_ROLE_S\" FROM XAM_SUBJECT_USER s, XAM_SUBJECT_ROLE sr,\n");
        lSql4.append("XAM_ROLES r WHERE sr.SUBJECT_ID = s.SUBJECT_ID AND\n");
        // The parameter is added just before the text holding its single ?, binding the chosen
        // subject id; the result is each subject linked to it together with the linked role name.
        lSql4.addParameters(resolve("%P_SUBJECT_ID%", ESCAPING.NONE), Sql.InOutType.IN);
        lSql4.append("sr.RELATED_SUBJECT_ID = ? AND sr.ROLE_ID =\n");
        lSql4.append("r.ROLE_ID ORDER BY upper(SUBJECT_FULLNAME)\n");
        lSql4.finish();
Sql
        lSql5 = newSql();
        lSql5.setId("stmt_8");
        lSql5.start();
        lSql5.append("/*Get all subjects*/ SELECT SUBJECT_ID \"AVAILABLE_SUBJECT_ID_S\",\n");
        lSql5.append("SUBJECT_FULLNAME \"AVAILABLE_SUBJECT_DESC_S\", SUBJECT_ROLE_ID\n");
        // Selects subjects that have no XAM_SUBJECT_ROLE row pointing at the chosen subject; the ?
        // is bound to P_SUBJECT_ID added on the line before it.
        lSql5.append("\"AVAILABLE_SUBJECT_ROLE_S\" FROM XAM_SUBJECT_USER s WHERE NOT EXISTS\n");
        lSql5.append("(SELECT 1 FROM XAM_SUBJECT_ROLE sr WHERE SUBJECT_ID =\n");
        lSql5.addParameters(resolve("%P_SUBJECT_ID%", ESCAPING.NONE), Sql.InOutType.IN);
        lSql5.append("s.SUBJECT_ID AND sr.RELATED_SUBJECT_ID = ?) ORDER\n");
        lSql5.append("BY upper(SUBJECT_FULLNAME)\n");
        lSql5.finish();
Sql
        lSql6 = newSql();
        lSql6.setId("stmt_10");
        lSql6.start();
        // Roles are joined to XAM_ROLE_POSITION, so only roles with a position row are listed, and
        // a role with several position rows appears once per row.
        lSql6.append("/*Get all roles for available */ SELECT r.ROLE_ID\n");
        lSql6.append("\"AVAIL_ROLE_ID\", r.ROLE_NAME \"AVAIL_ROLE_NAME\" FROM XAM_ROLES r,\n");
        lSql6.append("XAM_ROLE_POSITION p WHERE R.ROLE_ID = p.ROLE_ID ORDER BY\n");
        lSql6.append("r.ROLE_NAME\n");
        lSql6.finish();
    }
    protected void dialogSection() {

        // Same check as in loadSection, applied again because output is produced here.
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if ((lRole == null) || (lRole.equals(""))) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            } else {
                if (!(","+iAuthRoles+(",")).contains(","+lRole+",")) {
                    throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
                }
            }
        }

        iLanguageIdx = getLanguageIdx(cLanguages);
        
// Root element; row 0 of cTranslations gives the caption, and the revision string is written out
// literally.
print("<diag revision=\"$Revision: 1.2 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" klantlogo=\"");
 print(resolve("%COMM_LOGO%")); 
print("\" id=\"");
 print(resolve("%cddid%")); 
print("\" css=\"");
 // Two-step lookup: if %cmode% resolves to X, the stylesheet value comes from %X_CSS%.
 print(resolve("%" + resolve("%cmode%") + "_CSS%")); 
print("\" user=\"");
 print(resolve("%cusername%")); 
print("\" base=\"");
 print(resolve("%DD_PUB_BASE_URL%")); 
print("/\" sub_base=\"");
 print(resolve("%DD_SUB_NAME%")); 
print("\">");
print("<attrset>");
// Changing the popup reloads this dialog with the selected subject as P_SUBJECT_ID.
print("<attr id=\"SUBJECT_ID_F\" fieldtype=\"popup\" lalign=\"right\" label=\"" + cTranslations[1][iLanguageIdx] + "\" onchange=\"");
 print(resolve("%DD_URL%")); 
print("=");
 print(resolve("%COREPREFIX%")); 
 print(resolve("%cddid%")); 
// The escaped backslashes put \%SUBJECT_ID_F\% into the printed text rather than a resolved value.
print("&amp;P_SUBJECT_ID=\\%SUBJECT_ID_F\\%\">");
{
Loop 
        lLoop11 = newLoop(); 
        // One popup item per stmt_4 row, labelled as "name [role]".
        lLoop11.setOver("stmt_4");
        lLoop11.start();
        while (lLoop11.isTrue()) {
print("<item value=\"");
 print(resolve("%SUBJECT_ID_S%")); 
print("\" label=\"");
 print(resolve("%SUBJECT_DESC_S%")); 
print(" [");
 print(resolve("%SUBJECT_ROLE_NAME_S%")); 
print("]\">");
print("</item>"); }
        lLoop11.finish();
}
print("<content>");
 // Preselects the subject the page was opened for.
 print(resolve("%P_SUBJECT_ID%")); 
print("</content>");
print("</attr>");
print("</attrset>");
print("<attrset>");
print("<attr fieldtype=\"thinstripe\" id=\"streep\" fspan=\"2\">");
print("</attr>");
print("</attrset>");
print("<attrset>");
print("<attr fieldtype=\"labelfield\" id=\"instr\" label=\"" + cTranslations[2][iLanguageIdx] + "\" lspan=\"2\" lalign=\"center\">");
print("</attr>");
print("</attrset>");
print("<attrset>");
// Multi-select table of linked subjects; item values are subject ids, and the posted selection is
// looped over as ASSIGN_SUBJ on submit.
print("<attr id=\"ASSIGN_SUBJ\" fieldtype=\"table_multi_sel\" lalign=\"right\" fspan=\"2\">");
print("<header>");
print("" + cTranslations[3][iLanguageIdx] + "");
print("</header>");
print("<header>");
print("" + cTranslations[4][iLanguageIdx] + "");
print("</header>");
{
Loop 
        lLoop29 = newLoop(); 
        lLoop29.setOver("stmt_6");
        lLoop29.start();
        while (lLoop29.isTrue()) {
print("<item value=\"");
 print(resolve("%ASSIGN_SUBJECT_ID_S%")); 
print("\">");
print("<label>");
 print(resolve("%ASSIGN_SUBJECT_DESC_S%")); 
print("</label>");
print("<label>");
 print(resolve("%ASSIGN_SUBJECT_ROLE_S%")); 
print("</label>");
print("</item>"); }
        lLoop29.finish();
}
print("</attr>");
print("</attrset>");
print("<attrset>");
print("<attr fieldtype=\"thinstripe\" id=\"streep\" fspan=\"2\">");
print("</attr>");
print("</attrset>");
print("<attrset>");
// The button ids "attach" and "dettach" are the targets tested by getTarget in submitSection.
print("<attr fieldtype=\"submit_button\" id=\"attach\" button_label=\"" + cTranslations[5][iLanguageIdx] + "\" fspan=\"1\" align=\"right\">");
print("</attr>");
print("<attr fieldtype=\"submit_button\" id=\"dettach\" button_label=\"" + cTranslations[6][iLanguageIdx] + "\" fspan=\"1\" align=\"left\">");
print("</attr>");
print("</attrset>");
print("<attrset>");
print("<attr fieldtype=\"thinstripe\" id=\"streep\" fspan=\"2\">");
print("</attr>");
print("</attrset>");
print("<attrset>");
print("<attr fieldtype=\"labelfield\" id=\"instr\" label=\"" + cTranslations[7][iLanguageIdx] + "\" lspan=\"2\" lalign=\"center\">");
print("</attr>");
print("</attrset>");
print("<attrset>");
// Multi-select table of unlinked subjects, posted back as AVAILABLE_SUBJ.
print("<attr id=\"AVAILABLE_SUBJ\" fieldtype=\"table_multi_sel\" lalign=\"right\" fspan=\"2\">");
print("<header>");
print("" + cTranslations[3][iLanguageIdx] + "");
print("</header>");
print("<header>");
print("" + cTranslations[4][iLanguageIdx] + "");
print("</header>");
{
Loop 
        lLoop54 = newLoop(); 
        lLoop54.setOver("stmt_8");
        lLoop54.start();
        while (lLoop54.isTrue()) {
print("<item value=\"");
 print(resolve("%AVAILABLE_SUBJECT_ID_S%")); 
print("\">");
print("<label>");
 print(resolve("%AVAILABLE_SUBJECT_DESC_S%")); 
print("</label>");
// This label carries an attrset so that each row can embed its own role popup.
print("<label attrset=\"true\">");
print("<attr fieldtype=\"popup\" id=\"");
 print(resolve("%AVAILABLE_SUBJECT_ID_S%")); 
// The popup id is the subject id plus "_ROLE", e.g. subject 42 gives "42_ROLE", which
// submitSection reads back per selected subject.
print("_ROLE\">");
{
Loop 
        lLoop51 = newLoop(); 
        // The role query is iterated again for every available subject, so each row gets the full
        // role list.
        lLoop51.setOver("stmt_10");
        lLoop51.start();
        while (lLoop51.isTrue()) {
print("<item value=\"");
 print(resolve("%AVAIL_ROLE_ID%")); 
print("\" label=\"");
 print(resolve("%AVAIL_ROLE_NAME%")); 
print("\">");
print("</item>"); }
        lLoop51.finish();
}
print("<content>");
 // Preselects the role already stored on the subject itself.
 print(resolve("%AVAILABLE_SUBJECT_ROLE_S%")); 
print("</content>");
print("</attr>");
print("</label>");
print("</item>"); }
        lLoop54.finish();
}
print("</attr>");
print("</attrset>");
print("</diag>");
    }
    protected void submitSection() {

        // Same check again, so a submit is refused before any SQL runs.
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if ((lRole == null) || (lRole.equals(""))) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            } else {
                if (!(","+iAuthRoles+(",")).contains(","+lRole+",")) {
                    throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
                }
            }
        }

        iLanguageIdx = getLanguageIdx(cLanguages);
{
Loop 
        lLoop56 = newLoop(); 
        // Iterates the subjects selected in the available table; %AVAILABLE_SUBJ% is resolved
        // inside each pass.
        lLoop56.setOver("AVAILABLE_SUBJ");
        lLoop56.start();
        while (lLoop56.isTrue()) {
// The comma wrapping makes the pressed button id match "attach" exactly, so one insert runs per
// selected subject only for that button.
if(",attach,".contains("," + getTarget() + ",")) {
Sql
        lSql55 = newSql();
        lSql55.start();
        lSql55.append("/*koppen vraag-vragenlijst + geselecteerde presentatietype*/\n");
        lSql55.append("INSERT INTO XAM_SUBJECT_ROLE (SUBJECT_ID, RELATED_SUBJECT_ID,\n");
        // Parameters are added in placeholder order: selected subject, then chosen subject, then
        // role.
        lSql55.addParameters(resolve("%AVAILABLE_SUBJ%", ESCAPING.NONE), Sql.InOutType.IN);
        lSql55.addParameters(resolve("%SUBJECT_ID_F%", ESCAPING.NONE), Sql.InOutType.IN);
        lSql55.append("ROLE_ID) VALUES (?,?,\n");
        // The inner %AVAILABLE_SUBJ% is replaced by the subject id to form a name such as
        // %42_ROLE%, which points to that row's role popup.
        lSql55.addParameters(resolve("%%AVAILABLE_SUBJ%_ROLE%", ESCAPING.NONE), Sql.InOutType.IN);
        lSql55.append("?)\n");
        lSql55.finish();
}
        }
        lLoop56.finish();
}
{
Loop 
        lLoop58 = newLoop(); 
        // Iterates the rows selected in the linked table; deletion runs only when the target is
        // "dettach".
        lLoop58.setOver("ASSIGN_SUBJ");
        lLoop58.start();
        while (lLoop58.isTrue()) {
if(",dettach,".contains("," + getTarget() + ",")) {
Sql
        lSql57 = newSql();
        lSql57.start();
        lSql57.append("/*koppen vraag-vragenlijst + geselecteerde presentatietype*/\n");
        // Binds one selected subject id per pass, followed by the chosen subject for the second ?.
        lSql57.addParameters(resolve("%ASSIGN_SUBJ%", ESCAPING.NONE), Sql.InOutType.IN);
        lSql57.append("DELETE FROM XAM_SUBJECT_ROLE WHERE SUBJECT_ID IN (?)\n");
        lSql57.addParameters(resolve("%SUBJECT_ID_F%", ESCAPING.NONE), Sql.InOutType.IN);
        lSql57.append("AND RELATED_SUBJECT_ID = ?\n");
        lSql57.finish();
}
        }
        lLoop58.finish();
}
Redirect
        lRedirect59 = newRedirect();
        lRedirect59.start();
        // Reopens this dialog for the same subject; here the id is URL-escaped because it goes
        // into a query string.
        lRedirect59.append("cddid=XAMSubjectRoleAssign&P_SUBJECT_ID=" + resolve("%SUBJECT_ID_F%", ESCAPING.URL) + "");
        lRedirect59.finish();
    }
    /**
     * Language codes whose positions are the cTranslations column indexes; the null at index 0
     * pairs with the key column.
     */
    private static final String[] cLanguages = {null, "nl", "en"};


    /**
     * Each row holds a key followed by its Dutch and English text, matching the three cLanguages
     * positions; the rows are read by index in dialogSection.
     */
    private static final String[][] cTranslations = {
        {"XAMQuestionKeywordAttach.cap", "Vraag trefwoorden koppelen", "Question attach keywords"},
        {"XAMSubject.pl", "Personen", "Subjects"},
        {"XAMAssignedSubject.pl", "Gekoppelde personen", "Assigned subjects"},
        {"XAMName.sn", "Naam", "Name"},
        {"XAMRole.sn", "Rol", "Role"},
        {"Attach.cmd", "Koppel", "Attach"},
        {"Dettach.cmd", "Ontkoppel", "Dettach"},
        {"XAMAvailableSubject.pl", "Beschikbare personen", "Available subjects"}
    };
}
