/*
 * Lets a user edit one filter's name and description. Each of the three sections first rejects a
 * caller whose role is not listed in the "role" annotation, then finds its language column. The
 * load section reads the XAM_FILTER row for %P_FILTER_ID% into columns aliased FILTER_*_S. The
 * dialog section prints those values into an XML form. The submit section handles target "save":
 * it passes the form fields to XAM_FILTERMODIFY, turns the procedure's P_RESULT into a RES_n
 * target with a translated message, and redirects to the overview on RES_0 or back to this edit
 * dialog on RES_1 to RES_3.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class XAMFilterEdit extends Dialog {

    /**
     * language index in translation array
     */
    private int iLanguageIdx;
    /*
     * -----authorization variables
     */
    private String iAuthRoles;
    private static Logger log4j = Log4jUtil.createLogger();

    @Override
    protected void initialize() {
        setLegacyMode(false);
    }

    @Override
    protected void loadSection() {
        // No "role" annotation means no check at all. Wrapping both the list and the role in
        // commas matches only whole entries. With roles "admin,editor", role "editor" is found in
        // ",admin,editor,", but role "edit" is rejected because ",edit," does not occur. An empty
        // or null role is rejected before the list is tested.
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException(
                        "Unauthorized for this dialogue. No active role found...");
            }
            if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new CheyenneAuthorizationException(
                        "Unauthorized for this dialogue");
            }
        }

        // The index selects a column in cTranslations, where column 0 holds the key and lines up
        // with the null at cLanguages[0]. "nl" is column 1 and "en" is column 2.
        iLanguageIdx = getLanguageIdx(cLanguages);

        Assign lAssign1 = newAssign();
        lAssign1.setDefault("true");
        lAssign1.start();
        // Both values are resolved without escaping and copied as strings; the empty-string
        // concatenations do not change them.
        lAssign1.assign("LOCK_LIB", ""
                + resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE) + "");
        lAssign1.assign("LOCK_USERMANAGEMENT", ""
                + resolve("%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE)
                + "");
        lAssign1.finish();
        // The column aliases match the %FILTER_ID_S%, %FILTER_NAME_S% and %FILTER_DESC_S% names
        // that dialogSection prints into the form.
        Sql lSql2 = newSql();
        lSql2.setId("stmt_4");
        lSql2.start();
        lSql2.append("SELECT FILTER_ID FILTER_ID_S,\n");
        lSql2.append("FILTER_NAME FILTER_NAME_S, FILTER_DESCRIPTION FILTER_DESC_S FROM\n");
        // This single value fills the only ? placeholder, in the WHERE clause that is appended
        // after it.
        lSql2.addParameters(resolve("%P_FILTER_ID%", Dialog.ESCAPING.NONE),
                Sql.InOutType.IN);
        lSql2.append("XAM_FILTER WHERE FILTER_ID = ?\n");
        lSql2.finish();
    }

    @Override
    protected void dialogSection() {
        // Same role check as loadSection, repeated so that this section cannot run for an
        // unauthorized role either.
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException(
                        "Unauthorized for this dialogue. No active role found...");
            }
            if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new CheyenneAuthorizationException(
                        "Unauthorized for this dialogue");
            }
        }

        iLanguageIdx = getLanguageIdx(cLanguages);

        print("<diag revision=\"$Revision: 1.2 $\" name=\""
                + cTranslations[0][iLanguageIdx] + "\" klantlogo=\"");
        print(resolve("%COMM_LOGO%"));
        print("\" id=\"");
        print(resolve("%cddid%"));
        print("\" css=\"");
        // The inner resolve runs first and builds a variable name from the mode. For example,
        // cmode "print" resolves "%print_CSS%".
        print(resolve("%" + resolve("%cmode%") + "_CSS%"));
        print("\" user=\"");
        print(resolve("%cusername%"));
        print("\" base=\"");
        print(resolve("%DD_PUB_BASE_URL%"));
        print("/\" sub_base=\"");
        print(resolve("%DD_SUB_NAME%"));
        print("\">");
        print("<attrset>");
        // The id "save" is the target value that submitSection compares getTarget() against.
        print("<attr fieldtype=\"submit_button\" id=\"save\" "
                + "button_label=\"" + cTranslations[1][iLanguageIdx]
                + "\" fspan=\"1\" mode=\"bottom\">");
        print("</attr>");
        print("<attr fieldtype=\"hard_url_button\" id=\"back\" "
                + "button_label=\"" + cTranslations[2][iLanguageIdx]
                + "\" fspan=\"1\" mode=\"bottom\">");
        print("<content>");
        // The back link is the resolved %DD_URL% followed by "=XAMFilterOverview". It only
        // navigates and runs no submit logic.
        print(resolve("%DD_URL%"));
        print("=XAMFilterOverview");
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        // This hidden field carries the loaded filter id back as FILTER_ID_F. Submit uses it both
        // for the procedure call and for the error redirect.
        print("<attr id=\"FILTER_ID_F\" fieldtype=\"hidden\">");
        print("<content>");
        print(resolve("%FILTER_ID_S%"));
        print("</content>");
        print("</attr>");
        // Names must be 1 to 50 characters long; if not, translation row 4 is shown.
        print("<attr fieldtype=\"text\" id=\"FILTER_NAME_F\" "
                + "label=\"" + cTranslations[3][iLanguageIdx]
                + "\" lspan=\"1\" fspan=\"1\" lalign=\"right\" "
                + "validate=\"length|1|50\" "
                + "errortext=\"" + cTranslations[4][iLanguageIdx]
                + "\">");
        print("<content>");
        print(resolve("%FILTER_NAME_S%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr fieldtype=\"textarea\" cols=\"45\" rows=\"4\" "
                + "id=\"DESCRIPTION_F\" "
                + "label=\"" + cTranslations[5][iLanguageIdx]
                + "\" lspan=\"1\" fspan=\"1\" lalign=\"right\" size=\"50\">");
        print("<content>");
        print(resolve("%FILTER_DESC_S%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("</diag>");
    }

    @Override
    protected void submitSection() {
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException(
                        "Unauthorized for this dialogue. No active role found...");
            }
            if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new CheyenneAuthorizationException(
                        "Unauthorized for this dialogue");
            }
        }

        iLanguageIdx = getLanguageIdx(cLanguages);

        // Putting commas around both sides makes this an exact match on the target. A null target
        // becomes ",null," and does not match.
        if (",save,".contains("," + getTarget() + ",")) {
            Sql lSql20 = newSql();
            lSql20.start();
            // The parameters are added in the same order as the procedure's arguments: id, name,
            // description, then the OUT value named P_RESULT. Together they fill the four ?
            // placeholders in the BEGIN ... END block.
            lSql20.addParameters(resolve("%FILTER_ID_F%",
                    Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql20.addParameters(resolve("%FILTER_NAME_F%",
                    Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql20.append("BEGIN XAM_FILTERMODIFY( ?, ?,\n");
            lSql20.addParameters(resolve("%DESCRIPTION_F%",
                    Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql20.addParameters("P_RESULT", Sql.InOutType.OUT);
            lSql20.append("?, ? ); END;\n");
            lSql20.finish();
        }

        if (",save,".contains("," + getTarget() + ",")) {
            Assign lAssign21 = newAssign();
            lAssign21.setDefault("RES_1");
            lAssign21.start();
            // The procedure result becomes the new target. For example, P_RESULT 2 gives target
            // "RES_2", which the checks below then match. The Assign is given "RES_1" as its
            // default.
            lAssign21.assign("target",
                    "RES_" + resolve("%P_RESULT%", Dialog.ESCAPING.NONE) + "");
            lAssign21.finish();
        }
        // Each result code picks one message row: RES_0 uses row 6, RES_1 row 7, RES_2 row 8 and
        // RES_3 row 9.
        if (",RES_0,".contains("," + getTarget() + ",")) {
            Assign lAssign22 = newAssign();
            lAssign22.start();
            lAssign22.assign("MSG", ""
                    + cTranslations[6][iLanguageIdx] + "");
            lAssign22.finish();
        }
        if (",RES_1,".contains("," + getTarget() + ",")) {
            Assign lAssign23 = newAssign();
            lAssign23.start();
            lAssign23.assign("MSG", ""
                    + cTranslations[7][iLanguageIdx] + "");
            lAssign23.finish();
        }
        if (",RES_2,".contains("," + getTarget() + ",")) {
            Assign lAssign24 = newAssign();
            lAssign24.start();
            lAssign24.assign("MSG", ""
                    + cTranslations[8][iLanguageIdx] + "");
            lAssign24.finish();
        }
        if (",RES_3,".contains("," + getTarget() + ",")) {
            Assign lAssign25 = newAssign();
            lAssign25.start();
            lAssign25.assign("MSG", ""
                    + cTranslations[9][iLanguageIdx] + "");
            lAssign25.finish();
        }

        // Error results return to this edit dialog with the same filter id and the message as
        // FEEDBACK_ERROR. Both values are URL-escaped, unlike the SQL parameters. A target
        // matching none of these cases falls through without any redirect.
        if (",RES_1,RES_2,RES_3,".contains("," + getTarget() + ",")) {
            Redirect lRedirect26 = newRedirect();
            lRedirect26.start();
            lRedirect26.append("cddid=XAMFilterEdit&P_FILTER_ID="
                    + resolve("%FILTER_ID_F%", Dialog.ESCAPING.URL)
                    + "&FEEDBACK_ERROR="
                    + resolve("%MSG%", Dialog.ESCAPING.URL)
                    + "&");
            lRedirect26.finish();
            return;
        } else if (",RES_0,".contains("," + getTarget() + ",")) {
            // Only result 0 counts as success; it goes to the overview with the message as
            // FEEDBACK_OK.
            Redirect lRedirect27 = newRedirect();
            lRedirect27.start();
            lRedirect27.append("cddid=XAMFilterOverview&FEEDBACK_OK="
                    + resolve("%MSG%", Dialog.ESCAPING.URL)
                    + "&");
            lRedirect27.finish();
            return;
        }
    }
    /**
     * The order here must match the columns of cTranslations.
     */
    private static final String[] cLanguages = new String[]{
        null, "nl", "en"
    };
    /**
     * The code reads these rows by fixed index, 0 to 9. Reordering or inserting rows would change
     * which label or message each place shows.
     */
    private static final String[][] cTranslations = new String[][]{
        {
            "XAMFilterEdit.cap", "Wijzig filter", "Edit filter"},
        {
            "Save.cmd", "Opslaan", "Save"},
        {
            "Cancel.cmd", "Annuleer", "Cancel"},
        {
            "Name.sn", "Naam", "Name"},
        {
            "XAM_MES_006", "form Name moet ingevuld worden, maximaal 50 karakters", "form Name moet ingevuld worden, maximaal 50 karakters"},
        {
            "Description.sn", "Omschrijving", "Description"},
        {
            "XAM_MES_010", "Filter opgeslagen", "Filter opgeslagen"},
        {
            "XAM_MES_013", "Fout! Question nog in gebruik bij forms en/of filters", "Fout! Question nog in gebruik bij forms en/of filters"},
        {
            "XAM_MES_018", "Fout! Doelgroep niet opgeslagen", "Fout! Doelgroep niet opgeslagen"},
        {
            "XAM_MES_016", "Geef het aantal rijen op, moet een nummer zijn", "Geef het aantal rijen op, moet een nummer zijn"}
    };
}
