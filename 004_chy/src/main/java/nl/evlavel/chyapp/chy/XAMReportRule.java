/*
 * Shows and edits the rules of one report, the report being chosen by the request value
 * P_REPORT_ID. loadSection checks the caller's role, copies two lock settings and runs query
 * stmt_4, which lists that report's rules. dialogSection then writes an XML form: a multi-select
 * table filled by looping over stmt_4's rows, and inputs for a new rule's label and text.
 * submitSection inserts a rule for target "add" and deletes each selected rule for "delete", then
 * redirects back here with the same report ID; for "cancel" it redirects to XAMReportOverview. The
 * fields iLanguageIdx and iAuthRoles are set again at the start of each section.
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

public class XAMReportRule extends Dialog {

    @Override
    protected void initialize() {
        setLegacyMode(false);
    }

    @Override
    protected void loadSection() {
        // Authorization runs only when the dialog carries a "role" annotation; when getAnnotation
        // returns null the whole check is skipped.
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if ((lRole == null) || (lRole.equals(""))) {
                throw new CheyenneAuthorizationException(
                        "Unauthorized for this dialogue. No active role found...");
            }
            // Wrapping both sides in commas makes this a whole-token match: roles "admin,editor"
            // become ",admin,editor,", which contains ",editor," but not ",edit,", so a role that
            // is only a prefix of an allowed one is rejected.
            if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new CheyenneAuthorizationException(
                        "Unauthorized for this dialogue");
            }
        }

        // The index selects a column of cTranslations; positions in cLanguages line up with those
        // columns, slot 0 being null beside the column of resource keys.
        iLanguageIdx = getLanguageIdx(cLanguages);
        {
            Assign assign = newAssign();
            assign.setDefault("true");
            assign.start();
            // Both values are resolved without escaping; LOCK_USERMANAGEMENT takes its value from
            // EXTERNAL_USERMANAGEMENT, not from a key of the same name.
            assign.assign(
                    "LOCK_LIB",
                    ""
                            + resolve("%LOCK_LIB%",
                                    Dialog.ESCAPING.NONE) + "");
            assign.assign(
                    "LOCK_USERMANAGEMENT",
                    ""
                            + resolve("%EXTERNAL_USERMANAGEMENT%",
                                    Dialog.ESCAPING.NONE) + "");
            assign.finish();
        }
        {
            Sql sql = newSql();
            // The Loop in dialogSection names this id in setOver, so the two must change together;
            // the column aliases RULE_ID_S, RULE_LABEL_S, RULE_TEXT_S and REPORTRULE_VALID are the
            // keys that loop resolves for each row.
            sql.setId("stmt_4");
            sql.start();
            sql.append("SELECT REPORTRULE_ID RULE_ID_S, REPORTRULE_TEXT RULE_TEXT_S,\n");
            sql.append("REPORTRULE_LABEL RULE_LABEL_S, case when\n");
            // Each row gets an image file name instead of a flag: isvalid_grid returning 0 maps to
            // 'OK.gif', any other result to the second image, which dialogSection appends to the
            // public base URL under /images/.
            sql.append("xam_grid.isvalid_grid(REPORTRULE_TEXT, 1) = 0 THEN 'OK.gif' else\n");
            sql.append("'0roodkruis.gif' END REPORTRULE_VALID FROM XAM_REPORTRULE WHERE\n");
            // The parameter is registered before its placeholder text is appended and binds to the
            // single ? in "REPORT_ID = ?"; ordering by upper(label) sorts the list
            // case-insensitively.
            sql.addParameters(
                    resolve("%P_REPORT_ID%",
                            Dialog.ESCAPING.NONE),
                    Sql.InOutType.IN);
            sql.append("REPORT_ID = ? ORDER BY upper(REPORTRULE_LABEL)\n");
            sql.finish();
        }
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
        // The inner resolve picks the mode, which names the stylesheet key: if cmode resolves to
        // "print", this prints the value of %print_CSS%.
        print(resolve("%" + resolve("%cmode%") + "_CSS%"));
        print("\" user=\"");
        print(resolve("%cusername%"));
        print("\" base=\"");
        print(resolve("%DD_PUB_BASE_URL%"));
        print("/\" sub_base=\"");
        print(resolve("%DD_SUB_NAME%"));
        print("\">");
        print("<attrset>");
        // The ids "delete" and "cancel" are the targets submitSection compares with getTarget().
        print("<attr fieldtype=\"submit_button\" id=\"delete\" button_label=\"" + cTranslations[1][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">");
        print("</attr>");
        print("<attr fieldtype=\"submit_button\" id=\"cancel\" button_label=\"" + cTranslations[2][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        // The report ID is written into a hidden field so it comes back with the form, where
        // submitSection uses it for the insert and for the redirects.
        print("<attr fieldtype=\"hidden\" id=\"P_REPORT_ID\">");
        print("<content>");
        print(resolve("%P_REPORT_ID%"));
        print("</content>");
        print("</attr>");

        print("</attrset>");

        print("<attrset>");
        print("<attr fieldtype=\"stripe\" id=\"streep\" lspan=\"2\">");
        print("</attr>");

        print("</attrset>");
        print("<attrset>");
        // The table id F_REPORT is the name submitSection loops over to find the selected rules;
        // each item's value is a REPORTRULE_ID.
        print("<attr fieldtype=\"table_multi_sel\" id=\"F_REPORT\" fspan=\"2\">");
        {
            print("<header>");
            print("" + cTranslations[3][iLanguageIdx] + "");
            print("</header>");
            print("<header>");
            print("" + cTranslations[4][iLanguageIdx] + "");
            print("</header>");
            // The third, empty header sits above the column that holds the validity image.
            print("<header>");
            print("</header>");
            Loop loop = newLoop();
            loop.setOver("stmt_4");
            loop.start();
            // Each pass exposes the current stmt_4 row, so the %..._S% keys and %REPORTRULE_VALID%
            // resolve to that row's values; a report with no rules yields a table with headers
            // only.
            while (loop.isTrue()) {
                print("<item value=\"");
                print(resolve("%RULE_ID_S%"));
                print("\">");
                {
                    print("<label>");
                    print(resolve("%RULE_LABEL_S%"));
                    print("</label>");
                    print("<label>");
                    print(resolve("%RULE_TEXT_S%"));
                    print("</label>");
                    print("<label image=\"");
                    print(resolve("%DD_PUB_BASE_URL%"));
                    print("/images/");
                    print(resolve("%REPORTRULE_VALID%"));
                    print("\">");
                    print("</label>");
                }
                print("</item>");
            }
            loop.finish();
        }
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr fieldtype=\"stripe\" id=\"streep\" lspan=\"2\">");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        // Rows 3 and 4 of cTranslations serve both as table headers and as labels of these inputs;
        // on insert F_NAME becomes REPORTRULE_LABEL and F_RULE becomes REPORTRULE_TEXT.
        print("<attr fieldtype=\"text\" id=\"F_NAME\" lspan=\"1\" label=\"" + cTranslations[3][iLanguageIdx] + "\">");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr fieldtype=\"text\" id=\"F_RULE\" lspan=\"1\" label=\"" + cTranslations[4][iLanguageIdx] + "\">");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr fieldtype=\"submit_button\" align=\"center\" id=\"add\" button_label=\"Opslaan\" fspan=\"1\">");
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
        // The target is wrapped in commas so only the exact id "add" matches; an empty target
        // gives ",," and matches nothing.
        if (",add,".contains("," + getTarget() + ",")) {
            Sql sql = newSql();
            sql.start();
            sql.append("INSERT INTO XAM_REPORTRULE (REPORTRULE_ID, REPORT_ID,\n");
            sql.append("REPORTRULE_TEXT, REPORTRULE_LABEL) VALUES\n");
            // Parameters bind in the order added, so P_REPORT_ID, F_RULE and F_NAME fill the three
            // ? marks as REPORT_ID, REPORTRULE_TEXT and REPORTRULE_LABEL, while the new rule's ID
            // comes from the sequence.
            sql.addParameters(
                    resolve("%P_REPORT_ID%", Dialog.ESCAPING.NONE),
                    Sql.InOutType.IN);
            sql.addParameters(
                    resolve("%F_RULE%", Dialog.ESCAPING.NONE),
                    Sql.InOutType.IN);
            sql.append("(XAM_SEQ_REPORTRULE_ID.NEXTVAL, ?, ?,\n");
            sql.addParameters(
                    resolve("%F_NAME%", Dialog.ESCAPING.NONE),
                    Sql.InOutType.IN);
            sql.append("?)\n");
            sql.finish();
        }
        {
            Loop _loop = newLoop();
            // Inside this loop %F_REPORT% resolves to one selected rule ID at a time, so with
            // target "delete" three selected rules produce three DELETE statements.
            _loop.setOver("F_REPORT");
            _loop.start();
            while (_loop.isTrue()) {
                if (",delete,".contains("," + getTarget() + ",")) {
                    Sql sql = newSql();
                    sql.start();
                    sql.addParameters(
                            resolve("%F_REPORT%", Dialog.ESCAPING.NONE),
                            Sql.InOutType.IN);
                    sql.append("DELETE FROM XAM_REPORTRULE WHERE REPORTRULE_ID = ?\n");
                    sql.finish();
                }
            }
            _loop.finish();
        }
        // After add or delete the dialog redirects to itself with the report ID URL-escaped, so
        // the list is read again through stmt_4; a target matching none of the ids tested here
        // gets no redirect.
        if (",add,delete,".contains("," + getTarget() + ",")) {
            Redirect redirect = newRedirect();
            redirect.start();
            redirect.append("cddid=XAMReportRule&P_REPORT_ID=" + resolve("%P_REPORT_ID%", Dialog.ESCAPING.URL) + "&");
            redirect.finish();
            return;
        }
        if (",cancel,".contains("," + getTarget() + ",")) {
            Redirect redirect = newRedirect();
            redirect.start();
            redirect.append("cddid=XAMReportOverview");
            redirect.finish();
            return;
        }
    }

    /**
     * Set from getLanguageIdx at the start of each section, before any translation lookup.
     */
    private int iLanguageIdx;
    /**
     * Holds the comma-separated "role" annotation, read again by each section.
     */
    private String iAuthRoles;
    private static Logger log4j = Log4jUtil.createLogger();

    private static final String[] cLanguages = { null, "nl", "en" };

    /**
     * The row index is the message number used in the print calls; column 0 is a resource key,
     * columns 1 and 2 hold the texts for the cLanguages entries "nl" and "en".
     */
    private static final String[][] cTranslations = { new String[] { "XAMReportRule.cap", "Rapport regels", "Report rules" }, // 0
            new String[] { "Delete.cmd", "Verwijder", "Delete" }, // 1
            new String[] { "Cancel.cmd", "Annuleer", "Cancel" }, // 2
            new String[] { "XAMReportRuleLabel.sn", "Label", "Label" }, // 3
            new String[] { "XAMReportRuleText.sn", "Commando", "Commando" }, // 4
    };
}
