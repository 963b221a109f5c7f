/*
 * Lets a user add many rules to one report in a single submit. dialogSection writes a form with a
 * command, a variable and a multi-line rules field, and keeps P_REPORT_ID in a hidden field. For
 * target "add", submitSection passes these values to the stored procedure XAM_REPORTRULE_BULKADD
 * and then redirects to the XAMReportRule list for the same report; for "cancel" it returns to
 * XAMReportOverview. Each section runs the same role check as XAMReportRule before doing anything
 * else.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class XAMReportRuleBulk extends Dialog {

    @Override
    protected void initialize() {
        setLegacyMode(false);
    }

    @Override
    protected void loadSection() {
        // The check is repeated in every section so each entry point enforces it by itself; with
        // no "role" annotation it is skipped.
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if ((lRole == null) || (lRole.equals(""))) {
                throw new CheyenneAuthorizationException(
                        "Unauthorized for this dialogue. No active role found...");
            }
            // Comma-wrapping gives exact token matching: with roles "admin,user" a role "adm"
            // fails because ",adm," does not occur in ",admin,user,".
            if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new CheyenneAuthorizationException(
                        "Unauthorized for this dialogue");
            }
        }

        // Unlike XAMReportRule, this dialog runs no query before rendering; only the language
        // index is prepared.
        iLanguageIdx = getLanguageIdx(cLanguages);
    }

    @Override
    protected void dialogSection() {
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if ((lRole == null) || (lRole.equals(""))) {
                throw new CheyenneAuthorizationException(
                        "Unauthorized for this dialogue. No active role found...");
            }
            if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new CheyenneAuthorizationException(
                        "Unauthorized for this dialogue");
            }
        }

        iLanguageIdx = getLanguageIdx(cLanguages);
        print("<diag revision=\"$Revision: 1.2 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" klantlogo=\"");
        print(resolve("%COMM_LOGO%"));
        print("\" id=\"");
        print(resolve("%cddid%"));
        print("\" css=\"");
        // If cmode resolves to "print", the inner resolve builds the key %print_CSS%, whose value
        // is printed.
        print(resolve("%" + resolve("%cmode%") + "_CSS%"));
        print("\" user=\"");
        print(resolve("%cusername%"));
        print("\" base=\"");
        print(resolve("%DD_PUB_BASE_URL%"));
        print("/\" sub_base=\"");
        print(resolve("%DD_SUB_NAME%"));
        print("\">");
        print("<attrset>");
        // The id "add" is the target submitSection tests for both the procedure call and the
        // redirect.
        print("<attr fieldtype=\"submit_button\" id=\"add\" button_label=\"" + cTranslations[1][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">");
        print("</attr>");
        print("<attr fieldtype=\"submit_button\" id=\"cancel\" button_label=\"" + cTranslations[2][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr fieldtype=\"hidden\" id=\"P_REPORT_ID\">");
        print("<content>");
        // Echoing the report ID here lets it come back with the form for the procedure call and
        // the redirect.
        print(resolve("%P_REPORT_ID%"));
        print("</content>");
        print("</attr>");

        print("</attrset>");

        print("<attrset>");
        print("<attr fieldtype=\"stripe\" id=\"streep\" lspan=\"2\">");
        print("</attr>");

        print("</attrset>");

        print("<attrset>");
        print("<attr fieldtype=\"stripe\" id=\"streep\" lspan=\"2\">");
        print("</attr>");

        print("</attrset>");

        print("<attrset>");
        // F_COMMAND, F_VARIABLE and F_CONTENT become the second, third and fourth procedure
        // arguments in submitSection.
        print("<attr fieldtype=\"text\" id=\"F_COMMAND\" lspan=\"1\" label=\"" + cTranslations[3][iLanguageIdx] + "\">");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr fieldtype=\"text\" id=\"F_VARIABLE\" lspan=\"1\" label=\"" + cTranslations[4][iLanguageIdx] + "\">");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        // The hint text in cTranslations row 5 shows the expected shape: entries ended by ';',
        // each a name and a value split by '|'.
        print("<attr fieldtype=\"textarea\" rows=\"30\" cols=\"45\" id=\"F_CONTENT\" lspan=\"1\" label=\"" + cTranslations[5][iLanguageIdx] + "\">");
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
            if ((lRole == null) || (lRole.equals(""))) {
                throw new CheyenneAuthorizationException(
                        "Unauthorized for this dialogue. No active role found...");
            }
            if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new CheyenneAuthorizationException(
                        "Unauthorized for this dialogue");
            }
        }

        iLanguageIdx = getLanguageIdx(cLanguages);
        if (",add,".contains("," + getTarget() + ",")) {
            Sql sql = newSql();
            sql.start();
            // Parameters bind in the order added, not where the text is appended: P_REPORT_ID,
            // F_COMMAND, F_VARIABLE, F_CONTENT and the OUT slot P_RESULT fill the five ? marks
            // from left to right.
            sql.addParameters(
                    resolve("%P_REPORT_ID%", Dialog.ESCAPING.NONE),
                    Sql.InOutType.IN);
            sql.addParameters(
                    resolve("%F_COMMAND%", Dialog.ESCAPING.NONE),
                    Sql.InOutType.IN);
            sql.append("BEGIN XAM_REPORTRULE_BULKADD( ?, ?,\n");
            sql.addParameters(
                    resolve("%F_VARIABLE%", Dialog.ESCAPING.NONE),
                    Sql.InOutType.IN);
            sql.addParameters(
                    resolve("%F_CONTENT%", Dialog.ESCAPING.NONE),
                    Sql.InOutType.IN);
            sql.addParameters("P_RESULT", Sql.InOutType.OUT);
            // The literals ';' and '|' are passed as fixed arguments between the content and the
            // result, the same characters the F_CONTENT hint uses.
            sql.append("?, ?, ';', '|', ?); END;\n");
            sql.finish();
        }
        // Same condition as the block above, so the redirect follows the procedure call; it lands
        // on the rule list of the same report, with the ID URL-escaped.
        if (",add,".contains("," + getTarget() + ",")) {
            Redirect redirect = newRedirect();
            redirect.start();
            redirect.append("cddid=XAMReportRule&P_REPORT_ID=" + resolve("%P_REPORT_ID%", Dialog.ESCAPING.URL) + "&");
            redirect.finish();
            return;
        }
        // Cancel skips the procedure call; a target other than "add" or "cancel" leaves the method
        // without any redirect.
        if (",cancel,".contains("," + getTarget() + ",")) {
            Redirect redirect = newRedirect();
            redirect.start();
            redirect.append("cddid=XAMReportOverview");
            redirect.finish();
            return;
        }
    }

    private int iLanguageIdx;
    private String iAuthRoles;
    private static Logger log4j = Log4jUtil.createLogger();

    /**
     * Lines up with the cTranslations columns: position 1 is "nl", 2 is "en", and slot 0 sits
     * beside the key column.
     */
    private static final String[] cLanguages = { null, "nl", "en" };

    /**
     * Rows 3 to 5 carry sample input in their labels, showing users the format each field expects.
     */
    private static final String[][] cTranslations = { new String[] { "XAMReportRules.sn", "Rapport regels", "Report rules" }, // 0
            new String[] { "Add.cmd", "Toevoegen", "Add" }, // 1
            new String[] { "Cancel.cmd", "Annuleer", "Cancel" }, // 2
            new String[] { "XAMReportRuleCommand.sn", "Commando (bijv.: GRID)", "Command (example: GRID)" }, // 3
            new String[] { "XAMReportRuleVariable.sn", "Variabele (bijv.: {SUBJECT_ID})", "Variable (example: {SUBJECT_ID})" }, // 4
            new String[] { "XAMReportRuleRule.pl", "Regels (bijv.: naam|1111; naam2|2222;)", "Rules (example: name|1234; name2|2222;)" }, // 5
    };
}
