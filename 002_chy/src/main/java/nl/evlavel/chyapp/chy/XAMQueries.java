/*
 * Defines a Cheyenne dialog that lists, shows, adds and edits rows of the XAM_QUERY table.
 * loadSection checks the caller's role, copies a few variables and registers two SQL statements.
 * dialogSection repeats the role check and prints an XML dialog description: it loops over stmt_4
 * to build the list, and fills the edit form from the %..._S% variables that match stmt_6's column
 * aliases. submitSection repeats the check, calls xam_queries.add or xam_queries.MODIFY depending
 * on whether QUERY_ID is empty, turns the numeric result into a target RES_n and redirects back to
 * this dialog. Each section recomputes the shared iLanguageIdx and iAuthRoles before using them.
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
 * Each section overrides a Dialog hook and builds its work from engine components (Assign, Sql,
 * Loop, Redirect) created through the base class.
 */
public class XAMQueries extends Dialog {

    /**
     * Column index into every cTranslations row, taken from getLanguageIdx over cLanguages at the
     * start of each section.
     */
    private int iLanguageIdx;
    private String iAuthRoles; // comma delimited list of required roles for
                               // this chey file...
    private static Logger log4j = Log4jUtil.createLogger();

    /**
     * Turns legacy mode off through the Dialog base class for this dialog.
     */
    protected void initialize() {
        setLegacyMode(false);
    }

    protected void loadSection() {
        // Without a "role" annotation iAuthRoles is null and the whole authorization block is
        // skipped.
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            // A null or empty current role is rejected with its own message, before any list match
            // is tried.
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException(
                        "Unauthorized for this dialogue. No active role found...");
            } else if (!(("," + iAuthRoles + ",").contains("," + lRole + ","))) {
                throw new CheyenneAuthorizationException(
                        "Unauthorized for this dialogue");
            }
        }

        // Columns of cTranslations line up with cLanguages: index 1 is "nl", index 2 is "en", and
        // index 0 pairs with the null entry.
        iLanguageIdx = getLanguageIdx(cLanguages);

        Assign lAssign1 = newAssign();
        // The default "true" is set before start; LOCK_USERMANAGEMENT takes its value from
        // EXTERNAL_USERMANAGEMENT, not from a variable of its own name.
        lAssign1.setDefault("true");
        lAssign1.start();
        lAssign1.assign("LOCK_LIB", ""
                + resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE) + "");
        lAssign1.assign("LOCK_USERMANAGEMENT", ""
                + resolve("%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE)
                + "");
        lAssign1.finish();

        // FEEDBACK_OK and FEEDBACK_ERROR are reassigned from their own resolved values so that
        // dialogSection can test them for an empty string.
        Assign lAssign2 = newAssign();
        lAssign2.start();
        lAssign2.assign("FEEDBACK_OK", ""
                + resolve("%FEEDBACK_OK%", Dialog.ESCAPING.NONE) + "");
        lAssign2.finish();

        Assign lAssign3 = newAssign();
        lAssign3.start();
        lAssign3.assign("FEEDBACK_ERROR", ""
                + resolve("%FEEDBACK_ERROR%", Dialog.ESCAPING.NONE) + "");
        lAssign3.finish();

        // stmt_4 feeds the list loop in dialogSection through its _L aliases; decode maps
        // QUERY_TYPE 2 to the grid-command label and 1 to the sql-query label in the current
        // language.
        Sql lSql4 = newSql();
        lSql4.setId("stmt_4");
        lSql4.start();
        lSql4.append("SELECT QUERY_ID QUERY_ID_L, QUERY_NAME QUERY_NAME_L,\n");
        lSql4.append("decode(QUERY_TYPE, 2::numeric, '"
                + cTranslations[0][iLanguageIdx]
                + "', 1::numeric,\n");
        lSql4.append("'" + cTranslations[1][iLanguageIdx] + "') QUERY_TYPE_L FROM\n");
        lSql4.append("XAM_QUERY ORDER BY QUERY_NAME\n");
        lSql4.finish();

        Sql lSql5 = newSql();
        // Parameters bind to the ? marks in the order they are added, so the id is added before
        // the WHERE text that holds its ?.
        lSql5.setId("stmt_6");
        lSql5.start();
        lSql5.append("SELECT QUERY_ID QUERY_ID_S, QUERY_NAME QUERY_NAME_S, QUERY_TEXT\n");
        lSql5.append("QUERY_TEXT_S, QUERY_TYPE QUERY_TYPE_S FROM XAM_QUERY WHERE\n");
        lSql5.addParameters(resolve("%P_QUERY_ID%", Dialog.ESCAPING.NONE),
                Sql.InOutType.IN);
        // The P_QUERY_ID value from the request is bound as a parameter and passed to
        // kp_util.sanatizenumber inside the WHERE clause.
        lSql5.append("QUERY_ID = kp_util.sanatizenumber(?)\n");
        lSql5.finish();
    } // loadSection

    protected void dialogSection() {
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException(
                        "Unauthorized for this dialogue. No active role found...");
            } else if (!(("," + iAuthRoles + ",").contains("," + lRole + ","))) {
                throw new CheyenneAuthorizationException(
                        "Unauthorized for this dialogue");
            }
        }

        iLanguageIdx = getLanguageIdx(cLanguages);

        // The root diag element carries the caption, logo, dialog id, CSS, user and base URLs as
        // attributes.
        print("<diag revision=\"$Revision: 1.1 $\" name=\""
                + cTranslations[2][iLanguageIdx] + "\" klantlogo=\"");
        print(resolve("%COMM_LOGO%"));
        print("\" id=\"");
        print(resolve("%cddid%"));
        print("\" css=\"");
        // The nested resolve picks the CSS variable by mode: when cmode resolves to "edit", this
        // prints the value of %edit_CSS%.
        print(resolve("%" + resolve("%cmode%") + "_CSS%"));
        print("\" user=\"");
        print(resolve("%cusername%"));
        print("\" base=\"");
        print(resolve("%DD_PUB_BASE_URL%"));
        print("/\" sub_base=\"");
        print(resolve("%DD_SUB_NAME%"));
        print("\">");
        print("<attrset>");
        // The button id "save" is the target that submitSection compares against.
        print("<attr fieldtype=\"submit_button\" id=\"save\" button_label=\""
                + cTranslations[3][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">");
        print("</attr>");
        print("</attrset>");
        // Each feedback block is printed only when its variable is non-empty.
        if (!resolve("%FEEDBACK_OK%").equals("")) {
            print("<attrset>");
            print("<attr id=\"FDBACK_OK\" fieldtype=\"feedbackoktext\" fspan=\"2\" align=\"center\">");
            print("<content>");
            print(resolve("%FEEDBACK_OK%"));
            print("</content>");
            print("</attr>");
            print("</attrset>");
        }
        if (!resolve("%FEEDBACK_ERROR%").equals("")) {
            print("<attrset>");
            print("<attr id=\"FDBACK_ERROR\" fieldtype=\"feedbackerrortext\" fspan=\"2\" align=\"center\">");
            print("<content>");
            print(resolve("%FEEDBACK_ERROR%"));
            print("</content>");
            print("</attr>");
            print("</attrset>");
        }
        print("<attrset>");
        // The table_list has two columns, headed by name and type.
        print("<attr fieldtype=\"table_list\" id=\"QUERY_L\" fspan=\"2\">");
        print("<header>");
        print("" + cTranslations[4][iLanguageIdx] + "");
        print("</header>");
        print("<header>");
        print("" + cTranslations[5][iLanguageIdx] + "");
        print("</header>");
        // Prints one item per stmt_4 row. The label link reopens this dialog with that row's id,
        // for example "...&amp;P_QUERY_ID=7", which stmt_6 then reads; &amp; is needed because the
        // URL sits inside an XML attribute.
        Loop lLoop28 = newLoop();
        lLoop28.setOver("stmt_4");
        lLoop28.start();
        while (lLoop28.isTrue()) {
            print("<item value=\"");
            print(resolve("%QUERY_ID_L%"));
            print("\">");
            print("<label detailscall=\"");
            print(resolve("%DD_URL%"));
            print("=");
            print(resolve("%COREPREFIX%"));
            print(resolve("%cddid%"));
            print("&amp;P_QUERY_ID=");
            print(resolve("%QUERY_ID_L%"));
            print("\">");
            print(resolve("%QUERY_NAME_L%"));
            print("</label>");
            print("<label>");
            print(resolve("%QUERY_TYPE_L%"));
            print("</label>");
            print("</item>");
        }
        lLoop28.finish();
        // The list's content is the id of the record that is open, so the list can mark that row.
        print("<content>");
        print(resolve("%QUERY_ID_S%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr fieldtype=\"text\" id=\"QUERY_NAME\" label=\""
                + cTranslations[4][iLanguageIdx] + "\" lalign=\"right\" size=\"50\">");
        print("<content>");
        print(resolve("%QUERY_NAME_S%"));
        print("</content>");
        print("</attr>");
        // The hidden QUERY_ID returns the open record's id on submit, and an empty value makes
        // submitSection add a new row.
        print("<attr fieldtype=\"hidden\" id=\"QUERY_ID\">");
        print("<content>");
        print(resolve("%QUERY_ID_S%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        // The validate attribute requires query text of 1 to 500 characters.
        print("<attr fieldtype=\"textarea\" cols=\"45\" rows=\"4\" id=\"QUERY_TEXT\" label=\""
                + cTranslations[6][iLanguageIdx] + "\" lalign=\"right\" size=\"50\" validate=\"length|1|500\">");
        print("<content>");
        print(resolve("%QUERY_TEXT_S%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        // Popup values 1 and 2 use the same labels that the decode in stmt_4 gives to types 1 and
        // 2.
        print("<attr id=\"QUERY_TYPE\" fieldtype=\"popup\" lalign=\"right\" label=\""
                + cTranslations[5][iLanguageIdx] + "\">");
        print("<item value=\"1\" label=\"" + cTranslations[1][iLanguageIdx] + "\">");
        print("</item>");
        print("<item value=\"2\" label=\"" + cTranslations[0][iLanguageIdx] + "\">");
        print("</item>");
        print("<content>");
        print(resolve("%QUERY_TYPE_S%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        // Both buttons link to XAMQueries without P_QUERY_ID, which reopens an empty form; the
        // "back" button takes its label from the Cancel row.
        print("<attr fieldtype=\"hard_url_button\" id=\"new\" button_label=\""
                + cTranslations[7][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">");
        print("<content>");
        print(resolve("%DD_URL%"));
        print("=XAMQueries");
        print("</content>");
        print("</attr>");
        print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\""
                + cTranslations[8][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">");
        print("<content>");
        print(resolve("%DD_URL%"));
        print("=XAMQueries");
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("</diag>");
    } // dialogSection

    protected void submitSection() {
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException(
                        "Unauthorized for this dialogue. No active role found...");
            } else if (!(("," + iAuthRoles + ",").contains("," + lRole + ","))) {
                throw new CheyenneAuthorizationException(
                        "Unauthorized for this dialogue");
            }
        }

        iLanguageIdx = getLanguageIdx(cLanguages);

        // An empty QUERY_ID means the form holds a new record, so add is called; otherwise MODIFY
        // is called for that id.
        if (resolve("%QUERY_ID%").equals("")) {
            // The comma-wrapped test is true only when the target is exactly "save".
            if (",save,".contains("," + getTarget() + ",")) {
                Sql lSql55 = newSql();
                lSql55.start();
                // Parameters are added in ? order: P_RESULT for the return value, then name, text
                // and type, then P_ID as a second OUT value holding the new id.
                lSql55.addParameters("P_RESULT", Sql.InOutType.OUT,
                        Sql.SqlOutType.NUM);
                lSql55.addParameters(
                        resolve("%QUERY_NAME%", Dialog.ESCAPING.NONE),
                        Sql.InOutType.IN);
                lSql55.addParameters(
                        resolve("%QUERY_TEXT%", Dialog.ESCAPING.NONE),
                        Sql.InOutType.IN);
                lSql55.addParameters(
                        resolve("%QUERY_TYPE%", Dialog.ESCAPING.NONE),
                        Sql.InOutType.IN);
                lSql55.addParameters("P_ID", Sql.InOutType.OUT,
                        Sql.SqlOutType.NUM);
                lSql55.append("{ ? = call xam_queries.add(?, ?, kp_util.sanatizenumber(?), ?) }\n");
                lSql55.finish();
            }
        } else {
            if (",save,".contains("," + getTarget() + ",")) {
                Sql lSql56 = newSql();
                lSql56.start();
                lSql56.addParameters("P_RESULT", Sql.InOutType.OUT,
                        Sql.SqlOutType.NUM);
                // addParameters calls are interleaved with the appends, but the binding order
                // (result, id, name, text, type) still matches the five ? marks in the finished
                // call text.
                lSql56.addParameters(
                        resolve("%QUERY_ID%", Dialog.ESCAPING.NONE),
                        Sql.InOutType.IN);
                lSql56.append("{ ? = call xam_queries.MODIFY(kp_util.sanatizenumber(?),\n");
                lSql56.addParameters(
                        resolve("%QUERY_NAME%", Dialog.ESCAPING.NONE),
                        Sql.InOutType.IN);
                lSql56.addParameters(
                        resolve("%QUERY_TEXT%", Dialog.ESCAPING.NONE),
                        Sql.InOutType.IN);
                lSql56.addParameters(
                        resolve("%QUERY_TYPE%", Dialog.ESCAPING.NONE),
                        Sql.InOutType.IN);
                lSql56.append("?, ?, kp_util.sanatizenumber(?)) }\n");
                lSql56.finish();
            }
            if (",save,".contains("," + getTarget() + ",")) {
                // Copies the existing id into P_ID so the redirects below have an id in both
                // branches.
                Assign lAssign57 = newAssign();
                lAssign57.start();
                lAssign57.assign("P_ID", ""
                        + resolve("%QUERY_ID%", Dialog.ESCAPING.NONE) + "");
                lAssign57.finish();
            }
        }

        if (",save,".contains("," + getTarget() + ",")) {
            Assign lAssign58 = newAssign();
            // Turns the result code into a target, for example P_RESULT 0 gives "RES_0"; "RES_1"
            // is set as the default.
            lAssign58.setDefault("RES_1");
            lAssign58.start();
            lAssign58.assign("target", "RES_"
                    + resolve("%P_RESULT%", Dialog.ESCAPING.NONE) + "");
            lAssign58.finish();
        }

        // Results 1 to 3 redirect with the code passed as FEEDBACK_ERROR; result 0 redirects
        // without feedback. Any other target gets no redirect from this method.
        if (",RES_1,RES_2,RES_3,".contains("," + getTarget() + ",")) {
            Redirect lRedirect59 = newRedirect();
            lRedirect59.start();
            lRedirect59.append("cddid=XAMQueries&P_QUERY_ID="
                    + resolve("%P_ID%", Dialog.ESCAPING.URL)
                    + "&FEEDBACK_ERROR="
                    + resolve("%P_RESULT%", Dialog.ESCAPING.URL)
                    + "&");
            lRedirect59.finish();
        } else if (",RES_0,".contains("," + getTarget() + ",")) {
            Redirect lRedirect60 = newRedirect();
            lRedirect60.start();
            lRedirect60.append("cddid=XAMQueries&P_QUERY_ID="
                    + resolve("%P_ID%", Dialog.ESCAPING.URL) + "");
            lRedirect60.finish();
        }

    } // submitSection

    /**
     * The position of each language code here is the column index that getLanguageIdx returns.
     */
    private static final String[] cLanguages = { null, "nl", "en" };
    /**
     * Rows are used by index: 0 and 1 are type labels, 2 the caption, 3 save, 4 name, 5 type, 6
     * text, 7 add, 8 the back button; reordering the rows breaks every lookup.
     */
    private static final String[][] cTranslations = {
            { "XAMQueryTypeGrid.sn", "grid command", "grid command" },
            { "XAMQueryTypeQuery.sn", "sql query", "sql query" },
            { "XAMQueries.cap", "Queries", "Queries" },
            { "Save.cmd", "Opslaan", "Save" },
            { "XAMQueryName.sn", "Naam", "Name" },
            { "XAMQuerytype.sn", "Type", "Type" },
            { "XAMQueryText.sn", "Query", "Query" },
            { "Add.cmd", "Toevoegen", "Add" },
            { "Cancel.cmd", "Annuleer", "Cancel" } };

} // XAMQueries
