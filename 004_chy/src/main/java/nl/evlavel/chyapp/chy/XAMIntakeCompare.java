/*
 * Lets a user choose one form and several subjects to compare their intakes. loadSection fetches
 * all forms as stmt_2 and all subjects as stmt_4. dialogSection loops over both results to fill a
 * form popup and a multi-select subject table. On the COMPARE button, submitSection redirects to
 * XAMIntakeCompareDetail with the chosen form and subjects. Each section first checks the caller's
 * role against the role annotation using the same comma-list match.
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

/** Selecteer formulier en deelnemers om afnames te vergelijken. */
public class XAMIntakeCompare extends Dialog {

    /** Huidige taal. */
    private int iLanguageIdx;

    /** Lijst geautoriseerde rollen. */
    private String iAuthRoles;

     /** Included for access to Log4j functionality */
    private static Logger log4j = Log4jUtil.createLogger();

    protected void initialize() {
        setLegacyMode(false);
    }

    /**
     * Runs the role check, picks the language index for cTranslations, assigns the lock variables
     * and prepares both lookup queries; the ids set here are what the loops in dialogSection refer
     * to.
     */
    protected void loadSection() {
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
           String lRole = getRole();
           log4j.info("Current role: " + getRole());
           log4j.info("Required roles: " + iAuthRoles);

           if ((lRole == null) || (lRole.equals("")))
           {
              throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
           }

           // Commas around both sides restrict the match to whole list entries: role user in
           // user,admin finds ",user," inside ",user,admin," and passes, while role use is
           // refused.
           String currRole = "," + lRole + ",";
           String requiredRoles = "," + iAuthRoles + ",";
           if (!requiredRoles.contains(currRole))
           {
              throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
           }

        }    



        this.iLanguageIdx = this.getLanguageIdx(cLanguages);

        Assign assign_1 = this.newAssign();
        assign_1.setDefault("true");
        assign_1.start();

        assign_1.assign("LOCK_LIB", "" + this.resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE) + "");
        // LOCK_USERMANAGEMENT takes its value from EXTERNAL_USERMANAGEMENT.
        assign_1.assign("LOCK_USERMANAGEMENT", "" + this.resolve("%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE) + "");

        assign_1.finish();

        Sql sql_2 = this.newSql();
        sql_2.setId("stmt_2");
        sql_2.start();

        // The _S aliases are the names dialogSection resolves for each row; forms come back sorted
        // by name.
        sql_2.append("SELECT FORM_ID FORM_ID_S, FORM_NAME FORM_NAME_S,\n");
        sql_2.append("FORM_DESCRIPTION FORM_DESCRIPTION_S, ROWNUM RNUM FROM XAM_FORM\n");
        sql_2.append("ORDER BY FORM_NAME_S\n");

        sql_2.finish();

        Sql sql_4 = this.newSql();
        sql_4.setId("stmt_4");
        sql_4.start();

        // Subjects are sorted by full name, so the table lists them in that order.
        sql_4.append("SELECT SUBJECT_ID SUBJECT_ID_S, SUBJECT_DESCRIPTION\n");
        sql_4.append("SUBJECT_DESC_S, SUBJECT_FULLNAME SUBJECT_FULLNAME_S FROM\n");
        sql_4.append("XAM_SUBJECT ORDER BY SUBJECT_FULLNAME\n");

        sql_4.finish();

    }

    /**
     * Prints the selection dialog as XML. Each loop emits one item per row of its query, and an
     * empty result leaves the popup or table with no items.
     */
    protected void dialogSection() {
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
           String lRole = getRole();
           log4j.info("Current role: " + getRole());
           log4j.info("Required roles: " + iAuthRoles);

           if ((lRole == null) || (lRole.equals("")))
           {
              throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
           }

           String currRole = "," + lRole + ",";
           String requiredRoles = "," + iAuthRoles + ",";
           if (!requiredRoles.contains(currRole))
           {
              throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
           }

        }    



        this.iLanguageIdx = this.getLanguageIdx(cLanguages);

        this.print("<diag revision=\"$Revision: 1.2 $\" name=\"" + XAMIntakeCompare.cTranslations[0][this.iLanguageIdx] + "\" klantlogo=\"");
        this.print(this.resolve("%COMM_LOGO%"));
        this.print("\" id=\"");
        this.print(this.resolve("%cddid%"));
        this.print("\" css=\"");
        // The stylesheet variable name is built from cmode, so a cmode of print resolves
        // print_CSS.
        this.print(this.resolve(("%" + this.resolve("%cmode%") + "_CSS%")));
        this.print("\" user=\"");
        this.print(this.resolve("%cusername%"));
        this.print("\" base=\"");
        this.print(this.resolve("%DD_PUB_BASE_URL%"));
        this.print("/\" sub_base=\"");
        this.print(this.resolve("%DD_SUB_NAME%"));
        this.print("\">");
        this.print("<attrset>");
        // COMPARE is the only target submitSection acts on.
        this.print("<attr fieldtype=\"submit_button\" id=\"COMPARE\" button_label=\"" + XAMIntakeCompare.cTranslations[1][this.iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">");
        this.print("</attr>");
        // Back is a hard URL link to XAMReportStart and does not submit; its label comes from the
        // Cancel row.
        this.print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" + XAMIntakeCompare.cTranslations[2][this.iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">");
        this.print("<content>");
        this.print(this.resolve("%DD_URL%"));
        this.print("=XAMReportStart");
        this.print("</content>");
        this.print("</attr>");
        this.print("</attrset>");
        this.print("<attrset>");
        this.print("<attr id=\"FDBACK_OK\" fieldtype=\"feedbackoktext\" fspan=\"1\" align=\"center\">");
        this.print("<content>");
        this.print(this.resolve("%FEEDBACK_OK%"));
        this.print("</content>");
        this.print("</attr>");
        this.print("<attr id=\"FDBACK_ERROR\" fieldtype=\"feedbackerrortext\" fspan=\"1\" align=\"center\">");
        this.print("<content>");
        this.print(this.resolve("%FEEDBACK_ERROR%"));
        this.print("</content>");
        this.print("</attr>");
        this.print("</attrset>");
        this.print("<attrset>");
        this.print("<attr fieldtype=\"popup\" id=\"FORM_ID_F\" fspan=\"1\">");
        Loop loop_1 = this.newLoop();
        // setOver ties this loop to the query given id stmt_2 in loadSection; inside the loop
        // FORM_ID_S and FORM_NAME_S resolve to the current row.
        loop_1.setOver("stmt_2");
        loop_1.start();

        while (loop_1.isTrue()) {

            this.print("<item value=\"");
            this.print(this.resolve("%FORM_ID_S%"));
            this.print("\" label=\"");
            this.print(this.resolve("%FORM_NAME_S%"));
            this.print("\">");
            this.print("</item>");

        }

        loop_1.finish();

        this.print("</attr>");
        this.print("</attrset>");
        this.print("<attrset>");
        this.print("<attr fieldtype=\"stripe\" id=\"streep\" lspan=\"1\">");
        this.print("</attr>");
        this.print("</attrset>");
        this.print("<attrset>");
        // Each item's value is SUBJECT_ID_S, shown with the description and full name under the
        // Username and Name headers; these headers are fixed English text, not taken from
        // cTranslations.
        this.print("<attr fieldtype=\"table_multi_sel\" id=\"SUBJECTS\" fspan=\"1\">");
        this.print("<header>");
        this.print("Username");
        this.print("</header>");
        this.print("<header>");
        this.print("Name");
        this.print("</header>");
        Loop loop_3 = this.newLoop();
        loop_3.setOver("stmt_4");
        loop_3.start();

        while (loop_3.isTrue()) {

            this.print("<item value=\"");
            this.print(this.resolve("%SUBJECT_ID_S%"));
            this.print("\">");
            this.print("<label>");
            this.print(this.resolve("%SUBJECT_DESC_S%"));
            this.print("</label>");
            this.print("<label>");
            this.print(this.resolve("%SUBJECT_FULLNAME_S%"));
            this.print("</label>");
            this.print("</item>");

        }

        loop_3.finish();

        this.print("</attr>");
        this.print("</attrset>");
        this.print("</diag>");

    }

    /**
     * Repeats the role check and redirects to the detail dialog only for the COMPARE target; any
     * other target returns without a redirect.
     */
    protected void submitSection() {
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
           String lRole = getRole();
           log4j.info("Current role: " + getRole());
           log4j.info("Required roles: " + iAuthRoles);

           if ((lRole == null) || (lRole.equals("")))
           {
              throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
           }

           String currRole = "," + lRole + ",";
           String requiredRoles = "," + iAuthRoles + ",";
           if (!requiredRoles.contains(currRole))
           {
              throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
           }

        }    

        this.iLanguageIdx = this.getLanguageIdx(cLanguages);

        // With target COMPARE the test finds ",COMPARE," in ",COMPARE,"; String.contains is case
        // sensitive, so a target of compare would not match.
        if (",COMPARE,".contains("," + this.getTarget() + ",")) {

            Redirect redirect_1 = this.newRedirect();
            redirect_1.start();

            // FORM_ID_F and SUBJECTS are the submitted popup and table values, URL-escaped because
            // they go into a query string.
            redirect_1.append("cddid=XAMIntakeCompareDetail&COMPARE_FORM=" + this.resolve("%FORM_ID_F%", Dialog.ESCAPING.URL) + "&COMPARE_SUBJECT=" + this.resolve("%SUBJECTS%", Dialog.ESCAPING.URL) + "");

            redirect_1.finish();

            return;
        }

    }


    /** Languages. */
    private static final String[] cLanguages = {null, "nl", "en"};

    /** Translations [HEADER][iLanguageIdx]. */
    private static final String[][] cTranslations = {
        {"XAMFilterFromForm.cap","Maak filter van vragenlijst","Create filter from form"},
        {"XAMReportCompare.sn","Vergelijk afnames","Compare intakes"},
        {"Cancel.cmd","Annuleer","Cancel"},
    };


}
