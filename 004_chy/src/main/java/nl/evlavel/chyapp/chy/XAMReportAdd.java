/*
 * Deletes a report and its rules in three stages, each starting with the same role check and
 * language lookup. loadSection runs two queries keyed on P_REPORT_ID: stmt_4 reads the report and
 * stmt_6 reads its rules. dialogSection prints a read-only diag XML page from those results. It
 * uses the *_S aliases the queries define and loops over stmt_6 to fill a rule table. When the
 * target is delete, submitSection removes the rule rows, then the report row, both keyed on
 * REPORT_ID_F, and redirects to XAMReportOverview.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * <pre>--- Technische informatie :
 *     Scherm : XAMReportAdd
 *     Omschrijving : Toevoegen van een Rapport.
 * 
 * --- Technical information :
 *     Screen : XAMReportAdd
 *     Description : Add a report.
 * </pre>
 */
public class XAMReportAdd extends Dialog
{
    /**
     * Column index into cTranslations for the current language; each section sets it again from
     * cLanguages before reading any label.
     */
    private int iLanguageIdx;
    /**
     * Comma-separated list of allowed roles, read from the "role" annotation; when it is null the
     * role check is skipped entirely.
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
        // The check only runs when the dialogue declares roles, and it throws before any output or
        // database work is done.
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            // A missing or empty role fails even if the allowed list is present, so an anonymous
            // caller never reaches the containment test.
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            } else if (!(("," + iAuthRoles + ",").contains("," + lRole + ","))) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

        // cLanguages lines up with the cTranslations columns: position 0 is the key column, 1
        // Dutch, 2 English.
        iLanguageIdx = getLanguageIdx(cLanguages);
    }
    //[SC] finish loadsection

    /**
     * Begin formuliersectie.
     * <p>Deze functie schrijft uit:
     * <p>De feedbackelementen
     * <p>Een sectie voor de buttons
     * <p>Een naam
     * <p>Een omschrijving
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

        // Opens the diag root; the caption is row 0 of cTranslations, and the remaining attributes
        // are filled from resolved variables.
        print("<diag revision=\"$Revision: 1.2 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" klantlogo=\"");
        print(resolve("%COMM_LOGO%"));
        print("\" id=\"");
        print(resolve("%cddid%"));
        print("\" css=\"");
        // Resolves twice: cmode is resolved first and used to build the variable name, so a cmode
        // of "x" looks up "%x_CSS%".
        print(resolve("%" + resolve("%cmode%") + "_CSS%"));
        print("\" user=\"");
        print(resolve("%cusername%"));
        print("\" base=\"");
        print(resolve("%DD_PUB_BASE_URL%"));
        print("/\" sub_base=\"");
        print(resolve("%DD_SUB_NAME%"));
        print("\">");

        // step: buttons
        print("<attrset>");
        // The id "save" is the target value that submitSection tests before inserting.
        print("<attr fieldtype=\"submit_button\" id=\"save\" button_label=\"" + cTranslations[1][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">");
        print("</attr>");

        // The back link is DD_URL followed by "=XAMReportStart", so the button leaves without
        // submitting.
        print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" + cTranslations[2][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">");
        print("<content>");
        print(resolve("%DD_URL%"));
        print("=XAMReportStart");
        print("</content>");
        print("</attr>");
        print("</attrset>");

        // step: feedback messages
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

        // step: formulier
        print("<attrset>");
        // The name field is limited to 1 to 50 characters through the validate attribute, which
        // shows the row 4 message on failure; P_NAME fills in a value already entered.
        print("<attr fieldtype=\"text\" id=\"NAME_F\" label=\"" + cTranslations[3][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" lalign=\"right\" validate=\"length|1|50\" errortext=\"" + cTranslations[4][iLanguageIdx] + "\">");
        print("<content>");
        print(resolve("%P_NAME%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");

        print("<attrset>");
        // The description field has no validate attribute, so only the name is length-checked by
        // this form.
        print("<attr fieldtype=\"textarea\" cols=\"45\" rows=\"4\" id=\"DESCRIPTION_F\" label=\"" + cTranslations[5][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" lalign=\"right\" size=\"50\">");
        print("<content>");
        print(resolve("%P_DESCRIPTION%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");

        print("</diag>");
    }
    //[SC] finish dialogsection

    /**
     * Begin verwerksectie voor formuliersubmit.
     * <p>Deze functie voert uit:
     * <p>Bij "save" een insert query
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

        // step: actie "Wegschrijven" geselecteerd
        if (",save,".contains("," + getTarget() + ",")) {
            // Matches the target exactly against "save": a target of "sav" gives ",sav," and does
            // not match.
            Sql lSql22 = newSql();
            lSql22.start();
            lSql22.append("INSERT INTO XAM_REPORT(REPORT_ID, REPORT_NAME,\n");
            // The key comes from the XAM_SEQ_REPORT_ID sequence, so the form never supplies
            // REPORT_ID.
            lSql22.append("REPORT_DESCRIPTION) VALUES(XAM_SEQ_REPORT_ID.NEXTVAL,\n");
            // Parameters bind in the order they are added, so NAME_F fills the first ? and
            // DESCRIPTION_F the second.
            lSql22.addParameters(resolve("%NAME_F%", ESCAPING.NONE), Sql.InOutType.IN);
            lSql22.addParameters(resolve("%DESCRIPTION_F%", ESCAPING.NONE), Sql.InOutType.IN);
            lSql22.append("?, ?)\n");
            lSql22.finish();
        }

        // step: redirect
        if (",save,".contains("," + getTarget() + ",")) {
            // Repeats the save test, so the redirect only follows the insert branch.
            Redirect lRedirect23 = newRedirect();
            lRedirect23.start();
            // Sends the resolved MSG, URL-escaped, to the overview as FEEDBACK_OK.
            lRedirect23.append("cddid=XAMReportOverview&FEEDBACK_OK=" + resolve("%MSG%", ESCAPING.URL) + "&");
            lRedirect23.finish();
            // Returning here ends submitSection right after the redirect is set.
            return;
        }

    }
    //[SC] finish submitsection

    /*
     * Vertalingsregels t.b.v. labels die op het scherm worden getoond.
     * ************************************************************************* */
    private static final String[] cLanguages = { null, "nl", "en" };
    /**
     * Each row holds a key followed by its Dutch and English text; rows 0 to 5 are the caption,
     * Save, Cancel, the Name label, the name error text and the Description label.
     */
    private static final String[][] cTranslations = { { "XAMReportAdd.cap", "Rapport toevoegen", "Add report" },
        { "Save.cmd", "Opslaan", "Save" }, { "Cancel.cmd", "Annuleer", "Cancel" },
        { "Name.sn", "Naam", "Name" }, { "XAM_MES_006", "form Name moet ingevuld worden, maximaal 50 karakters", "form Name moet ingevuld worden, maximaal 50 karakters" },
        { "Description.sn", "Omschrijving", "Description" } };
}
