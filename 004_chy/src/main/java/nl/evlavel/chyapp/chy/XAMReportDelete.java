/*
 * Deletes a report after showing it for confirmation, with each section repeating the same role
 * check and language lookup. loadSection sets two lock flags and runs stmt_4 for the report and
 * stmt_6 for its rules, both keyed on P_REPORT_ID. dialogSection prints label fields from the
 * stmt_4 aliases and a rule table by looping over stmt_6. On target delete, submitSection removes
 * the report's rule rows, then the report row itself, both using REPORT_ID_F, and redirects to
 * XAMReportOverview.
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
 * <pre>--- Technische informatie :
 *     Scherm : XAMReportDelete
 *     Omschrijving : Verwijderen van een Rapport.
 * 
 * --- Technical information :
 *     Screen : XAMReportDelete
 *     Description : Delete a Report.
 * </pre>
 */
public class XAMReportDelete extends Dialog
{
    /**
     * Column index into cTranslations, recomputed in every section before a label is read.
     */
    private int iLanguageIdx;
    /**
     * Comma-separated allowed roles from the "role" annotation; null disables the check.
     */
    private String iAuthRoles;
    /*
     * Logging.
     */
    private static Logger log4j = Log4jUtil.createLogger();


    protected void initialize() {
        setLegacyMode(false);
    }

    //[SC] start loadsection

    protected void loadSection() {
        // get roles
        iAuthRoles = getAnnotation("role");
        // With roles "admin,editor", role "editor" passes because ",admin,editor," contains
        // ",editor,"; "edit" fails, and a null or empty role throws before the list is even
        // consulted.
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            } else if (!(("," + iAuthRoles + ",").contains("," + lRole + ","))) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

        // Positions in cLanguages match cTranslations columns: 0 the key, 1 Dutch, 2 English.
        iLanguageIdx = getLanguageIdx(cLanguages);

        // Copies LOCK_LIB and EXTERNAL_USERMANAGEMENT into LOCK_LIB and LOCK_USERMANAGEMENT, with
        // "true" set as the default for this assignment.
        Assign lAssign1 = newAssign();
        lAssign1.setDefault("true");
        lAssign1.start();
            lAssign1.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%", ESCAPING.NONE) + "");
            lAssign1.assign("LOCK_USERMANAGEMENT", "" + resolve("%EXTERNAL_USERMANAGEMENT%", ESCAPING.NONE) + "");
        lAssign1.finish();

        // de lees querysectie
        Sql lSql2 = newSql();
        // The id stmt_4 names this result; its column aliases REPORT_ID_S, REPORT_NAME_S and
        // REPORT_DESC_S are the variables dialogSection resolves.
        lSql2.setId("stmt_4");
        lSql2.start();
        lSql2.append("SELECT REPORT_ID REPORT_ID_S, REPORT_NAME REPORT_NAME_S,\n");
        lSql2.append("REPORT_DESCRIPTION REPORT_DESC_S FROM XAM_REPORT WHERE REPORT_ID\n");
        // The single ? in "= ?" is bound to P_REPORT_ID, so exactly one report id selects the row.
        lSql2.addParameters(resolve("%P_REPORT_ID%", ESCAPING.NONE), Sql.InOutType.IN);
        lSql2.append("= ?\n");
        lSql2.finish();

        // de query voor elk rapportregel
        Sql lSql3 = newSql();
        // The id stmt_6 is what the loop in dialogSection iterates; ordering by
        // UPPER(REPORTRULE_LABEL) sorts the rules by label regardless of case.
        lSql3.setId("stmt_6");
        lSql3.start();
        lSql3.append("SELECT REPORTRULE_ID REPORTRULE_ID_S, REPORTRULE_TEXT\n");
        lSql3.append("REPORTRULE_TEXT_S, REPORTRULE_LABEL REPORTRULE_LABEL_S FROM\n");
        // This is the only parameter in the statement, so binding it before the WHERE text still
        // fills its one ?.
        lSql3.addParameters(resolve("%P_REPORT_ID%", ESCAPING.NONE), Sql.InOutType.IN);
        lSql3.append("XAM_REPORTRULE WHERE REPORT_ID = ? ORDER BY\n");
        lSql3.append("UPPER(REPORTRULE_LABEL)\n");
        lSql3.finish();
    }
    //[SC] finish loadsection

    /**
     * Begin formuliersectie.
     * <p>Deze functie schrijft uit:
     * <p>De feedbackelementen
     * <p>Een sectie voor de buttons
     * <p>ReportId
     * <p>Naam
     * <p>Omschrijving
     */
    //[SC] start dialogsection

    protected void dialogSection() {
        // get roles
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            } else if (!(("," + iAuthRoles + ",").contains("," + lRole + ","))) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

        iLanguageIdx = getLanguageIdx(cLanguages);

        // The caption comes from row 0 of cTranslations; the other root attributes come from
        // resolved variables.
        print("<diag revision=\"$Revision: 1.2 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" klantlogo=\"");
        print(resolve("%COMM_LOGO%"));
        print("\" id=\"");
        print(resolve("%cddid%"));
        print("\" css=\"");
        // cmode is resolved first to build the name of the CSS variable, so a cmode of "x" reads
        // "%x_CSS%".
        print(resolve("%" + resolve("%cmode%") + "_CSS%"));
        print("\" user=\"");
        print(resolve("%cusername%"));
        print("\" base=\"");
        print(resolve("%DD_PUB_BASE_URL%"));
        print("/\" sub_base=\"");
        print(resolve("%DD_SUB_NAME%"));
        print("\">");

        // step: buttons maken
        print("<attrset>");
        // The id "delete" is the target value every branch of submitSection tests.
        print("<attr fieldtype=\"submit_button\" id=\"delete\" button_label=\"" + cTranslations[1][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">");
        print("</attr>");

        // The back link is DD_URL plus "=XAMReportOverview", which leaves the page without
        // submitting.
        print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" + cTranslations[2][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">");
        print("<content>");
        print(resolve("%DD_URL%"));
        print("=XAMReportOverview");
        print("</content>");
        print("</attr>");
        print("</attrset>");

        // step: feedback maken
        print("<attrset>");
        print("<attr id=\"FDBACK_OK\" fieldtype=\"feedbackoktext\" fspan=\"2\" align=\"center\">");
        print("<content>");
        print(resolve("%FEEDBACK_OK%"));
        print("</content>");
        print("</attr>");

        print("<attr id=\"FDBACK_ERROR\" fieldtype=\"feedbackerrortext\" fspan=\"2\" align=\"center\">");
        print("<content>");
        print(resolve("%FEEDBACK_ERROR%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");

        // step: labelveld
        print("<attrset>");
        // The id REPORT_ID_F is the name submitSection resolves for both DELETE statements; the
        // field shows REPORT_ID_S from stmt_4.
        print("<attr fieldtype=\"labelfield\" id=\"REPORT_ID_F\" label=\"" + cTranslations[3][iLanguageIdx] + "\" fspan=\"1\">");
        print("<content>");
        print(resolve("%REPORT_ID_S%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");

        print("<attrset>");
        // The name is shown as a label field from REPORT_NAME_S, yet it still carries the 1 to 50
        // length rule and the row 5 message.
        print("<attr fieldtype=\"labelfield\" id=\"REPORT_NAME_F\" label=\"" + cTranslations[4][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" lalign=\"right\" validate=\"length|1|50\" errortext=\"" + cTranslations[5][iLanguageIdx] + "\">");
        print("<content>");
        print(resolve("%REPORT_NAME_S%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");

        print("<attrset>");
        // Shows REPORT_DESC_S from stmt_4 under the row 6 Description label.
        print("<attr fieldtype=\"labelfield\" cols=\"45\" rows=\"4\" id=\"REPORT_F\" label=\"" + cTranslations[6][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" lalign=\"right\" size=\"50\">");
        print("<content>");
        print(resolve("%REPORT_DESC_S%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");

        // step: rapportregeloverzicht maken
        print("<attrset>");
        // Two headers, rows 7 and 8, set the column order: label first, then command text,
        // matching the two labels printed in each item.
        print("<attr fieldtype=\"table_list\" id=\"F_REPORTRULE\" fspan=\"2\">");
        print("<header>");
        print("" + cTranslations[7][iLanguageIdx] + "");
        print("</header>");
        print("<header>");
        print("" + cTranslations[8][iLanguageIdx] + "");
        print("</header>");
        // Iterates the rows of stmt_6, so each pass resolves the REPORTRULE_*_S variables of one
        // rule.
        Loop lLoop40 = newLoop();
        lLoop40.setOver("stmt_6");
        lLoop40.start();
        while (lLoop40.isTrue()) {
            // Each item's value is the rule id, followed by its label and its text in header
            // order.
            print("<item value=\"");
            print(resolve("%REPORTRULE_ID_S%"));
            print("\">");
            print("<label>");
            print(resolve("%REPORTRULE_LABEL_S%"));
            print("</label>");
            print("<label>");
            print(resolve("%REPORTRULE_TEXT_S%"));
            print("</label>");
            print("</item>");
        }
        // Closes the loop before the attr and attrset that wrap the table are closed.
        lLoop40.finish();
        print("</attr>");
        print("</attrset>");

        print("</diag>");
    }
    //[SC] finish dialogsection

    /**
     * Begin verwerksectie voor formuliersubmit.
     * <p>Deze functie voert uit:
     * <p>Verwijdert van de subtabellen
     * <p>Verwijdert van de tabel
     * <p>Zet de redirectie naar het overzicht.
     */
    //[SC] start submitsection

    protected void submitSection() {
        // get roles
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            } else if (!(("," + iAuthRoles + ",").contains("," + lRole + ","))) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

        iLanguageIdx = getLanguageIdx(cLanguages);

        // step: actie "Verwijder" geselecteerd
        if (",delete,".contains("," + getTarget() + ",")) {
            // verwijder subtabellen
            Sql lSql41 = newSql();
            // Rule rows go first so that no XAM_REPORTRULE row is left referring to a report that
            // has already been deleted.
            lSql41.start();
            // REPORT_ID_F is the report id from the form, and it fills the one ? in this
            // statement.
            lSql41.addParameters(resolve("%REPORT_ID_F%", ESCAPING.NONE), Sql.InOutType.IN);
            lSql41.append("DELETE FROM XAM_REPORTRULE WHERE REPORT_ID = ?\n");
            lSql41.finish();
        }

        // step: actie "Verwijder" geselecteerd
        if (",delete,".contains("," + getTarget() + ",")) {
            // Runs only under the same delete target, after the rules are gone, and removes the
            // report row keyed on the same REPORT_ID_F.
            Sql lSql42 = newSql();
            lSql42.start();
            lSql42.addParameters(resolve("%REPORT_ID_F%", ESCAPING.NONE), Sql.InOutType.IN);
            lSql42.append("DELETE FROM XAM_REPORT WHERE REPORT_ID = ?\n");
            lSql42.finish();
        }

        if (",delete,".contains("," + getTarget() + ",")) {
        }

        // step: redirect
        if (",delete,".contains("," + getTarget() + ",")) {
            // The delete target is tested again here, so the redirect follows only the delete
            // branches.
            Redirect lRedirect44 = newRedirect();
            lRedirect44.start();
            // Unlike the add dialog, no FEEDBACK_OK message is passed on to the overview.
            lRedirect44.append("cddid=XAMReportOverview");
            lRedirect44.finish();
            // Returning ends submitSection once the redirect is set.
            return;
        }

    }
    //[SC] finish submitsection

    /*
     * Vertalingsregels t.b.v. labels die op het scherm worden getoond.
     * ************************************************************************* */
    private static final String[] cLanguages = { null, "nl", "en" };
    /**
     * Each row holds a key followed by its Dutch and English text; rows run from the caption (0),
     * Delete (1) and Cancel (2) through the report number, name, error, description, rule label
     * and rule command entries (3 to 8).
     */
    private static final String[][] cTranslations = { { "XAMFormEdit.sn", "Wijzigen", "Edit" },
        { "Delete.cmd", "Verwijder", "Delete" }, { "Cancel.cmd", "Annuleer", "Cancel" },
        { "XAMReportId.sn", "Rapportnr.", "Reportno." }, { "Name.sn", "Naam", "Name" },
        { "XAM_MES_006", "form Name moet ingevuld worden, maximaal 50 karakters", "form Name moet ingevuld worden, maximaal 50 karakters" },
        { "Description.sn", "Omschrijving", "Description" }, { "XAMReportRuleLabel.sn", "Label", "Label" },
        { "XAMReportRuleText.sn", "Commando", "Commando" } };
}
