/*
 * Serves a page for listing, viewing and saving stored queries in the XAM_QUERY table, and runs in
 * three sections that share the role check and the chosen language column. loadSection fills the
 * feedback and lock variables and defines two statements: stmt_4 lists every query, and stmt_6
 * fetches the one named by P_QUERY_ID. dialogSection prints the page markup from those results,
 * with one list row per query linking back to this page with that query's id. submitSection, on
 * the save target, calls XAM_QUERIES.ADD or MODIFY, turns the returned code into a RES_ target and
 * redirects back here with the id and any error code.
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

public class XAMQueries
extends Dialog
{
    /**
     * Column of cTranslations used for every label; each section recomputes it from cLanguages
     * before reading the table.
     */
    private int     iLanguageIdx;
    /**
     * Comma-separated role list read from the "role" annotation; null means the section performs
     * no role check.
     */
    private String  iAuthRoles;

    /**
     * One logger shared by all instances, used only to record the current and required roles.
     */
    private static Logger log4j = Log4jUtil.createLogger();

    /**
     * Legacy mode is switched off before any section runs.
     */
    protected void initialize()
    {
        setLegacyMode(false);
    }

    protected void loadSection()
    {
        // The same role check opens all three sections, so each one refuses an unauthorized role
        // by itself.
        iAuthRoles = getAnnotation("role");

        if (iAuthRoles != null)
        {
            String lRole = getRole();

            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);

            // A missing or empty role fails before the list is searched.
            if (lRole == null || lRole.equals(""))
            {
                throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException(
                    "Unauthorized for this dialogue. No active role found...");
            }

            else if (!(("," + iAuthRoles + ",").contains("," + lRole + ",")))
            {
                // The role must equal one whole entry of the list: with roles "admin,editor",
                // "editor" passes because ",admin,editor," contains ",editor,", while "edit"
                // fails, and so would "editor" if the list were written "admin, editor" with a
                // space.
                throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException(
                    "Unauthorized for this dialogue");
            }
        }

        // Must run before any cTranslations lookup below, since the SQL text embeds translated
        // labels.
        this.iLanguageIdx = this.getLanguageIdx(cLanguages);

        // Copies the two lock settings into LOCK_LIB and LOCK_USERMANAGEMENT, with "true" given as
        // the default; the "+ """ turns each resolved value into a string.
        Assign lockAssign = newAssign();
        lockAssign.setDefault("true");
        lockAssign.start();
        lockAssign.assign("LOCK_LIB", (this.resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE)) + "");
        lockAssign.assign("LOCK_USERMANAGEMENT", (this.resolve("%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE)) + "");
        lockAssign.finish();

        // FEEDBACK_OK and FEEDBACK_ERROR are copied into variables so that dialogSection can print
        // them; FEEDBACK_ERROR is filled by the error redirect in submitSection.
        Assign feedbackOkAssign = newAssign();
        feedbackOkAssign.start();
        feedbackOkAssign.assign("FEEDBACK_OK", (this.resolve("%FEEDBACK_OK%", Dialog.ESCAPING.NONE)) + "");
        feedbackOkAssign.finish();

        Assign feedbackErrorAssign = newAssign();
        feedbackErrorAssign.start();
        feedbackErrorAssign.assign("FEEDBACK_ERROR", (this.resolve("%FEEDBACK_ERROR%", Dialog.ESCAPING.NONE)) + "");
        feedbackErrorAssign.finish();

        // stmt_4 drives the list loop in dialogSection; the _L column aliases are the names that
        // loop resolves.
        Sql queryListSql = newSql();
        queryListSql.setId("stmt_4");
        queryListSql.start();
        queryListSql.append("SELECT QUERY_ID QUERY_ID_L, QUERY_NAME QUERY_NAME_L," + "\n");
        // The decode maps type 2 to the row 0 label and '1' to the row 1 label, so the list shows
        // the same words as the type popup in the form.
        queryListSql.append("decode(QUERY_TYPE, 2, '" + cTranslations[0][iLanguageIdx] + "', '1'," + "\n");
        queryListSql.append("'" + cTranslations[1][iLanguageIdx] + "') QUERY_TYPE_L FROM XAM_QUERY ORDER BY" + "\n");
        queryListSql.append("QUERY_NAME" + "\n");
        queryListSql.finish();

        // stmt_6 supplies the _S values for the edit form; P_QUERY_ID arrives on the list links
        // and on both redirects after a save.
        Sql querySql = newSql();
        querySql.setId("stmt_6");
        querySql.start();
        querySql.append("SELECT QUERY_ID QUERY_ID_S, QUERY_NAME QUERY_NAME_S, QUERY_TEXT" + "\n");
        querySql.append("QUERY_TEXT_S, QUERY_TYPE QUERY_TYPE_S FROM XAM_QUERY WHERE" + "\n");
        // The parameter is registered just before the text holding its ?, the same ordering used
        // in the save statement.
        querySql.addParameters(this.resolve("%P_QUERY_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        querySql.append("QUERY_ID = ?" + "\n");
        querySql.finish();

    } //loadSection()

    /**
     * Prints the page as one diag element: a save button, the feedback texts, the query list, the
     * edit form and the add and back buttons.
     */
    protected void dialogSection()
    {
        iAuthRoles = getAnnotation("role");

        if (iAuthRoles != null)
        {
            String lRole = getRole();

            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);

            if (lRole == null || lRole.equals(""))
            {
                throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException(
                    "Unauthorized for this dialogue. No active role found...");
            }

            else if (!(("," + iAuthRoles + ",").contains("," + lRole + ",")))
            {
                throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException(
                    "Unauthorized for this dialogue");
            }
        }

        this.iLanguageIdx = this.getLanguageIdx(cLanguages);

        // The dialogue name comes from row 2 of cTranslations; the other attributes are session
        // and configuration variables.
        print("<diag revision=\"$Revision: 1.3 $\" name=\"" + cTranslations[2][iLanguageIdx] + "\" klantlogo=\"");
        print(this.resolve("%COMM_LOGO%"));
        print("\" id=\"");
        print(this.resolve("%cddid%"));
        print("\" css=\"");
        // Resolves twice: %cmode% is resolved first and its value picks the stylesheet variable,
        // so a cmode of X prints %X_CSS%.
        print(this.resolve("%" + this.resolve("%cmode%") + "_CSS%"));
        print("\" user=\"");
        print(this.resolve("%cusername%"));
        print("\" base=\"");
        print(this.resolve("%DD_PUB_BASE_URL%"));
        print("/\" sub_base=\"");
        print(this.resolve("%DD_SUB_NAME%"));
        print("\">");
        print("<attrset>");
        print("<attr fieldtype=\"submit_button\" id=\"save\" button_label=\"" + cTranslations[3][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr id=\"FDBACK_OK\" fieldtype=\"feedbackoktext\" fspan=\"2\" align=\"center\">");
        print("<content>");
        print(this.resolve("%FEEDBACK_OK%"));
        print("</content>");
        print("</attr>");
        print("<attr id=\"FDBACK_ERROR\" fieldtype=\"feedbackerrortext\" fspan=\"2\" align=\"center\">");
        print("<content>");
        print(this.resolve("%FEEDBACK_ERROR%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr fieldtype=\"thinstripe\" id=\"streep\" fspan=\"2\">");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr fieldtype=\"table_list\" id=\"QUERY_L\" fspan=\"2\">");
        print("<header>");
        print("" + cTranslations[4][iLanguageIdx] + "");
        print("</header>");
        print("<header>");
        print("" + cTranslations[5][iLanguageIdx] + "");
        print("</header>");
        // Prints one item per row of stmt_4; the loop must be finished before the list's closing
        // markup.
        Loop queryLoop = newLoop();
        queryLoop.setOver("stmt_4");
        queryLoop.start();
        while (queryLoop.isTrue())
        {
            print("<item value=\"");
            print(this.resolve("%QUERY_ID_L%"));
            print("\">");
            // Each row's detail link reopens this page with that row's id as P_QUERY_ID, which is
            // the parameter stmt_6 reads.
            print("<label detailscall=\"");
            print(this.resolve("%DD_URL%"));
            print("=");
            print(this.resolve("%COREPREFIX%"));
            print(this.resolve("%cddid%"));
            print("&amp;P_QUERY_ID=");
            print(this.resolve("%QUERY_ID_L%"));
            print("\">");
            print(this.resolve("%QUERY_NAME_L%"));
            print("</label>");
            print("<label>");
            print(this.resolve("%QUERY_TYPE_L%"));
            print("</label>");
            print("</item>");
        }
        queryLoop.finish();
        // The list's content is the currently loaded id, so the open query can be marked in the
        // list.
        print("<content>");
        print(this.resolve("%QUERY_ID_S%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr fieldtype=\"thinstripe\" id=\"streep\" fspan=\"2\">");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr fieldtype=\"text\" id=\"QUERY_NAME\" label=\"" + cTranslations[4][iLanguageIdx] + "\" lalign=\"right\" size=\"50\">");
        print("<content>");
        print(this.resolve("%QUERY_NAME_S%"));
        print("</content>");
        print("</attr>");
        // The hidden QUERY_ID sends the loaded id back on save, and the save statement uses it to
        // choose between adding and modifying.
        print("<attr fieldtype=\"hidden\" id=\"QUERY_ID\">");
        print("<content>");
        print(this.resolve("%QUERY_ID_S%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr fieldtype=\"textarea\" cols=\"45\" rows=\"4\" id=\"QUERY_TEXT\" label=\"" + cTranslations[6][iLanguageIdx] + "\" lalign=\"right\" size=\"50\" validate=\"length|1|500\">");
        print("<content>");
        print(this.resolve("%QUERY_TEXT_S%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        // Popup values 1 and 2 use the same labels as the decode in stmt_4; the loaded type
        // selects one of them.
        print("<attr id=\"QUERY_TYPE\" fieldtype=\"popup\" lalign=\"right\" label=\"" + cTranslations[5][iLanguageIdx] + "\">");
        print("<item value=\"1\" label=\"" + cTranslations[1][iLanguageIdx] + "\">");
        print("</item>");
        print("<item value=\"2\" label=\"" + cTranslations[0][iLanguageIdx] + "\">");
        print("</item>");
        print("<content>");
        print(this.resolve("%QUERY_TYPE_S%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        // Both buttons point at this page without P_QUERY_ID.
        print("<attr fieldtype=\"hard_url_button\" id=\"new\" button_label=\"" + cTranslations[7][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">");
        print("<content>");
        print(this.resolve("%DD_URL%"));
        print("=XAMQueries");
        print("</content>");
        print("</attr>");
        print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" + cTranslations[8][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">");
        print("<content>");
        print(this.resolve("%DD_URL%"));
        print("=XAMQueries");
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("</diag>");
        
    } //dialogSection()

    /**
     * Handles the save target and then the RES_ targets that follow from its result code.
     */
    protected void submitSection()
    {
        iAuthRoles = getAnnotation("role");

        if (iAuthRoles != null)
        {
            String lRole = getRole();

            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);

            if (lRole == null || lRole.equals(""))
            {
                throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException(
                    "Unauthorized for this dialogue. No active role found...");
            }

            else if (!(("," + iAuthRoles + ",").contains("," + lRole + ",")))
            {
                throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException(
                    "Unauthorized for this dialogue");
            }
        }

        this.iLanguageIdx = this.getLanguageIdx(cLanguages);

        // Only the save target runs the PL/SQL block; every other target skips straight to the
        // RES_ checks.
        if ((",save,".contains("," + this.getTarget() + ",")))
        {
            Sql saveSql = newSql();
            saveSql.start();
            // Each addParameters call lines up, in order, with the next ? in the text: QUERY_ID,
            // name, text, type, QUERY_ID, name, text and type as inputs, then two outputs, ten in
            // all.
            saveSql.addParameters(this.resolve("%QUERY_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            // A null QUERY_ID means a new query and calls ADD, which returns the new id in p_id;
            // otherwise p_id takes the submitted id and MODIFY updates that row.
            saveSql.append("DECLARE p_res number; p_id number; BEGIN IF ?" + " IS NULL" + "\n");
            saveSql.addParameters(this.resolve("%QUERY_NAME%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            saveSql.addParameters(this.resolve("%QUERY_TEXT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            saveSql.append("THEN XAM_QUERIES.ADD(?, ?," + "\n");
            saveSql.addParameters(this.resolve("%QUERY_TYPE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            saveSql.addParameters(this.resolve("%QUERY_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            saveSql.append("?, p_res, p_id); ELSE p_id := ?;" + "\n");
            saveSql.addParameters(this.resolve("%QUERY_NAME%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            saveSql.addParameters(this.resolve("%QUERY_TEXT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            saveSql.append("XAM_QUERIES.MODIFY(p_id, ?, ?," + "\n");
            saveSql.addParameters(this.resolve("%QUERY_TYPE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            saveSql.append("?, p_res); END IF;" + "\n");
            // The result code and the id come back as P_RESULT and P_ID, which the redirects below
            // read.
            saveSql.addParameters("P_RESULT", Sql.InOutType.OUT);
            saveSql.addParameters("P_ID", Sql.InOutType.OUT);
            saveSql.append("? := p_res; ? := p_id; END;" + "\n");
            saveSql.finish();
        }
        if ((",save,".contains("," + this.getTarget() + ",")))
        {
            // Writes the result code into target as RES_<code>, with RES_1 given as the default,
            // so a code of 0 yields RES_0.
            Assign targetAssign = newAssign();
            targetAssign.setDefault("RES_1");
            targetAssign.start();
            targetAssign.assign("target", "RES_" + (this.resolve("%P_RESULT%", Dialog.ESCAPING.NONE)) + "");
            targetAssign.finish();
        }
        // Codes 1 to 3 redirect back to the same query and pass the code as FEEDBACK_ERROR; any
        // other code, such as 4, matches neither branch and ends without a redirect.
        if ((",RES_1,RES_2,RES_3,".contains("," + this.getTarget() + ",")))
        {
            Redirect errorRedirect = newRedirect();
            errorRedirect.start();
            errorRedirect.append("cddid=XAMQueries&P_QUERY_ID=" + (this.resolve("%P_ID%", Dialog.ESCAPING.URL)) + "&FEEDBACK_ERROR=" + (this.resolve("%P_RESULT%", Dialog.ESCAPING.URL)) + "&");
            errorRedirect.finish();
            return;
        }
        // Success reopens the saved query through P_ID, which for an added query is the new id
        // returned by ADD.
        if ((",RES_0,".contains("," + this.getTarget() + ",")))
        {
            Redirect okRedirect = newRedirect();
            okRedirect.start();
            okRedirect.append("cddid=XAMQueries&P_QUERY_ID=" + (this.resolve("%P_ID%", Dialog.ESCAPING.URL)) + "");
            okRedirect.finish();
            return;
        }
    } //submitSection()

    /**
     * Language codes whose position gives the cTranslations column; position 0 is null.
     */
    private static final String[] cLanguages = {
         null, "nl", "en"};
    /**
     * One row per label, read as cTranslations[row][iLanguageIdx]: column 0 holds the message key,
     * columns 1 and 2 the nl and en texts.
     */
    private static final String[][] cTranslations = {
        { "XAMQueryTypeGrid.sn", "grid command", "grid command"},
        { "XAMQueryTypeQuery.sn", "sql query", "sql query"},
        { "XAMQueries.cap", "Queries", "Queries"},
        { "Save.cmd", "Opslaan", "Save"},
        { "XAMQueryName.sn", "Naam", "Name"},
        { "XAMQuerytype.sn", "Type", "Type"},
        { "XAMQueryText.sn", "Query", "Query"},
        { "Add.cmd", "Toevoegen", "Add"},
        { "Cancel.cmd", "Annuleer", "Cancel"}};

} //Class XAMQueries
