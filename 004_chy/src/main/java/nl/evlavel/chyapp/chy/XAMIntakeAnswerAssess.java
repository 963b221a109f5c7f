/*
 * Lets a reviewer assess one participant's intake answer. loadSection uses P_INTAKE_ANSWER_ID to
 * look up the answer's intake, form and display size, and sets up three Textfile components named
 * after that id. dialogSection prints the XML dialog: the stored and current answers side by side,
 * a diff view, a comment box, and accept, reject, edited and back buttons. submitSection writes
 * the chosen text back under the same three names and redirects to the intake overview. Each
 * section first checks the caller's role against the role annotation, and hidden F_ fields carry
 * the P_ values from the dialog to submitSection.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.evlavel.cheyenne.engine.components.Textfile;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/** Beoordeel het antwoord op de vraag,van een deelnemer. */
public class XAMIntakeAnswerAssess extends Dialog {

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
     * Runs the role check, picks the language, copies lock and request values into named
     * variables, then queries the answer's context and names its three text files. The
     * P_INTAKE_ID, P_FORM_ID, ROWS_S and COLS_S columns of stmt_6 are what dialogSection later
     * resolves for the back link, the hidden fields and the textarea sizes.
     */
    protected void loadSection() {

        // Without a role annotation the whole check is skipped; otherwise a null or empty current
        // role is refused before the list is searched.
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
           String lRole = getRole();
           log4j.info("Current role: " + getRole());
           log4j.info("Required roles: " + iAuthRoles);

           if ((lRole == null) || (lRole.equals("")))
           {
              throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
           }

           // Wrapping both sides in commas makes the match whole-entry only: role admin against
           // admin,editor tests whether ",admin,editor," contains ",admin," and passes, while role
           // adm looks for ",adm," and is refused.
           String currRole = "," + lRole + ",";
           String requiredRoles = "," + iAuthRoles + ",";
           if (!requiredRoles.contains(currRole))
           {
              throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
           }

        }    

        // The returned index picks a column of cTranslations: column 1 holds Dutch, column 2
        // English and column 0 the key text, matching the positions in cLanguages.
        this.iLanguageIdx = this.getLanguageIdx(cLanguages);

        Assign assign_1 = this.newAssign();
        assign_1.setDefault("true");
        assign_1.start();

        // LOCK_USERMANAGEMENT is taken from EXTERNAL_USERMANAGEMENT, not from a variable of its
        // own name.
        assign_1.assign("LOCK_LIB", "" + this.resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE) + "");
        assign_1.assign("LOCK_USERMANAGEMENT", "" + this.resolve("%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE) + "");

        assign_1.finish();

        // Carries the request parameters into assigned variables; NEXTURL is later echoed in a
        // hidden field so submitSection can pass it on in the redirect.
        Assign assign_2 = this.newAssign();
        assign_2.start();

        assign_2.assign("P_INTAKE_ANSWER_ID", "" + this.resolve("%P_INTAKE_ANSWER_ID%", Dialog.ESCAPING.NONE) + "");
        assign_2.assign("NEXTURL", "" + this.resolve("%NEXTURL%", Dialog.ESCAPING.NONE) + "");

        assign_2.finish();

        // The id stmt_6 names this result. The three-table join keeps a row only when the answer's
        // form and question match a form question whose display type exists, so an unknown answer
        // id yields no row.
        Sql sql_3 = this.newSql();
        sql_3.setId("stmt_6");
        sql_3.start();

        sql_3.append("SELECT ia.INTAKE_ID \"P_INTAKE_ID\", ia.FORM_ID \"P_FORM_ID\",\n");
        sql_3.append("d.DISPLAYTYPE_ROWS \"ROWS_S\", d.DISPLAYTYPE_COLS \"COLS_S\" FROM\n");
        sql_3.append("XAM_INTAKE_ANSWER ia, XAM_FORM_QUESTION fq, XAM_DISPLAYTYPE d\n");
        sql_3.append("WHERE ia.FORM_ID = fq.FORM_ID AND ia.QUESTION_ID =\n");
        sql_3.append("fq.QUESTION_ID AND fq.DISPLAYTYPE_ID = d.DISPLAYTYPE_ID AND\n");
        // The parameter is registered before the line holding its placeholder; the statement has a
        // single ? and so takes exactly this one value.
        sql_3.addParameters(this.resolve("%P_INTAKE_ANSWER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        sql_3.append("ia.INTAKE_ANSWER_ID = ?\n");

        sql_3.finish();

        Textfile textfile_4 = this.newTextfile();
        textfile_4.start();

        // File names are the answer id plus a suffix: id 42 gives 42_xam_intake_answer here, then
        // 42_xam_intake_answer_clean and 42_xam_intake_answer_comment below. submitSection saves
        // under the same three names.
        textfile_4.setData("" + this.resolve("%P_INTAKE_ANSWER_ID%", Dialog.ESCAPING.NONE) + "_xam_intake_answer");

        textfile_4.finish();

        Textfile textfile_5 = this.newTextfile();
        textfile_5.start();

        textfile_5.setData("" + this.resolve("%P_INTAKE_ANSWER_ID%", Dialog.ESCAPING.NONE) + "_xam_intake_answer_clean");

        textfile_5.finish();

        Textfile textfile_6 = this.newTextfile();
        textfile_6.start();

        textfile_6.setData("" + this.resolve("%P_INTAKE_ANSWER_ID%", Dialog.ESCAPING.NONE) + "_xam_intake_answer_comment");

        textfile_6.finish();

    }

    /**
     * Prints the whole dialog as one XML document; each print appends in order, so tags must open
     * and close in the sequence shown.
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

        this.print("<diag revision=\"$Revision: 1.2 $\" name=\"" + XAMIntakeAnswerAssess.cTranslations[0][this.iLanguageIdx] + "\" klantlogo=\"");
        this.print(this.resolve("%COMM_LOGO%"));
        this.print("\" id=\"");
        this.print(this.resolve("%cddid%"));
        this.print("\" css=\"");
        // The stylesheet is resolved in two steps: cmode is resolved first and used to build a
        // variable name, so a cmode of print would look up print_CSS.
        this.print(this.resolve(("%" + this.resolve("%cmode%") + "_CSS%")));
        this.print("\" user=\"");
        this.print(this.resolve("%cusername%"));
        this.print("\" base=\"");
        this.print(this.resolve("%DD_PUB_BASE_URL%"));
        this.print("/\" sub_base=\"");
        this.print(this.resolve("%DD_SUB_NAME%"));
        this.print("\">");
        this.print("<attrset>");
        // The ids accept, reject and edited are the targets submitSection tests; all three buttons
        // share the LOCK_KNOPPEN lock value.
        this.print("<attr fieldtype=\"submit_button\" id=\"accept\" button_label=\"" + XAMIntakeAnswerAssess.cTranslations[1][this.iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\" lock=\"");
        this.print(this.resolve("%LOCK_KNOPPEN%"));
        this.print("\">");
        this.print("</attr>");
        this.print("<attr fieldtype=\"submit_button\" id=\"reject\" button_label=\"" + XAMIntakeAnswerAssess.cTranslations[2][this.iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\" lock=\"");
        this.print(this.resolve("%LOCK_KNOPPEN%"));
        this.print("\">");
        this.print("</attr>");
        this.print("<attr fieldtype=\"submit_button\" id=\"edited\" button_label=\"" + XAMIntakeAnswerAssess.cTranslations[3][this.iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\" lock=\"");
        this.print(this.resolve("%LOCK_KNOPPEN%"));
        this.print("\">");
        this.print("</attr>");
        // Back is a plain link rather than a submit button, so it never reaches submitSection.
        this.print("<attr fieldtype=\"hard_url_button\" id=\"terug\" button_label=\"" + XAMIntakeAnswerAssess.cTranslations[4][this.iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">");
        this.print("<content>");
        this.print(this.resolve("%DD_URL%"));
        // &amp; is needed because the URL sits inside XML content; the redirect in submitSection
        // uses a bare &.
        this.print("=XAMIntakeShow&amp;P_FORM_ID=");
        this.print(this.resolve("%P_FORM_ID%"));
        this.print("&amp;P_INTAKE_ID=");
        this.print(this.resolve("%P_INTAKE_ID%"));
        this.print("</content>");
        this.print("</attr>");
        this.print("</attrset>");
        this.print("<attrset>");
        // These hidden fields hand the load-time P_ values to submitSection, which reads them back
        // as F_FORM_ID, F_INTAKE_ID and F_INTAKE_ANSWER_ID.
        this.print("<attr fieldtype=\"hidden\" id=\"F_FORM_ID\">");
        this.print("<content>");
        this.print(this.resolve("%P_FORM_ID%"));
        this.print("</content>");
        this.print("</attr>");
        this.print("<attr fieldtype=\"hidden\" id=\"F_INTAKE_ID\">");
        this.print("<content>");
        this.print(this.resolve("%P_INTAKE_ID%"));
        this.print("</content>");
        this.print("</attr>");
        this.print("<attr fieldtype=\"hidden\" id=\"F_INTAKE_ANSWER_ID\">");
        this.print("<content>");
        this.print(this.resolve("%P_INTAKE_ANSWER_ID%"));
        this.print("</content>");
        this.print("</attr>");
        this.print("<attr fieldtype=\"hidden\" id=\"NEXTURL\">");
        this.print("<content>");
        this.print(this.resolve("%NEXTURL%"));
        this.print("</content>");
        this.print("</attr>");
        this.print("</attrset>");
        this.print("<attrset>");
        // Both answer textareas take their size from the ROWS_S and COLS_S columns of stmt_6. This
        // one, labelled Answer, shows TEXT_CLEAN and sits inside TD_DIFF_ANSWER, which the diff
        // field below uses as its destination.
        this.print("<attr fieldtype=\"textarea\" parentid=\"TD_DIFF_ANSWER\" id=\"DIFF_ANSWER\" label=\"" + XAMIntakeAnswerAssess.cTranslations[5][this.iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" rows=\"");
        this.print(this.resolve("%ROWS_S%"));
        this.print("\" cols=\"");
        this.print(this.resolve("%COLS_S%"));
        this.print("\">");
        this.print("<content>");
        this.print(this.resolve("%TEXT_CLEAN%"));
        this.print("</content>");
        this.print("</attr>");
        // Keeps a copy of TEXT_CLEAN, which submitSection writes back when the answer is rejected.
        this.print("<attr fieldtype=\"hidden\" id=\"PREV_ANSWER\">");
        this.print("<content>");
        this.print(this.resolve("%TEXT_CLEAN%"));
        this.print("</content>");
        this.print("</attr>");
        this.print("</attrset>");
        this.print("<attrset>");
        // F_ANSWER, labelled Current answer, holds TEXT_ANSWER and is the text saved on accept or
        // edited.
        this.print("<attr fieldtype=\"textarea\" id=\"F_ANSWER\" label=\"" + XAMIntakeAnswerAssess.cTranslations[6][this.iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" rows=\"");
        this.print(this.resolve("%ROWS_S%"));
        this.print("\" cols=\"");
        this.print(this.resolve("%COLS_S%"));
        this.print("\">");
        this.print("<content>");
        this.print(this.resolve("%TEXT_ANSWER%"));
        this.print("</content>");
        this.print("</attr>");
        this.print("</attrset>");
        this.print("<attrset>");
        // The comment box has a fixed size of 60 by 5 instead of the question's display type.
        this.print("<attr fieldtype=\"textarea\" id=\"F_COMMENT\" label=\"" + XAMIntakeAnswerAssess.cTranslations[7][this.iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" cols=\"60\" rows=\"5\">");
        this.print("<content>");
        this.print(this.resolve("%TEXT_COMMENT%"));
        this.print("</content>");
        this.print("</attr>");
        this.print("</attrset>");
        this.print("<attrset>");
        // Compares DIFF_ANSWER with F_ANSWER and places the result in TD_DIFF_ANSWER.
        this.print("<attr fieldtype=\"textareadiff\" id=\"diffarea\" lspan=\"1\" fspan=\"1\" textarea1=\"DIFF_ANSWER\" textarea2=\"F_ANSWER\" destId=\"TD_DIFF_ANSWER\">");
        this.print("</attr>");
        this.print("</attrset>");
        this.print("<attrset>");
        this.print("<attr id=\"FDBACK_ERROR\" fieldtype=\"feedbackerrortext\" fspan=\"2\" align=\"center\" lock=\"");
        this.print(this.resolve("%LOCK_MESSAGE%"));
        this.print("\">");
        this.print("<content>");
        this.print(this.resolve("%FEEDBACK_ERROR%"));
        this.print("</content>");
        this.print("</attr>");
        this.print("</attrset>");
        this.print("</diag>");

    }

    /**
     * Repeats the role check, then saves text files according to the pressed button and redirects
     * back to XAMIntakeShow. Accept writes F_ANSWER to the answer and clean files and writes the
     * EMPTY variable to the comment file. Edited writes F_ANSWER to the answer file and F_COMMENT
     * to the comment file, leaving the clean file alone. Reject writes PREV_ANSWER to the answer
     * and clean files, leaving the comment alone.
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

        Sql sql_1 = this.newSql();
        sql_1.start();

        // Binds the submitted answer id as the single selected value, returned under the column
        // name FILE.
        sql_1.addParameters(this.resolve("%F_INTAKE_ANSWER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        sql_1.append("SELECT? \"FILE\" from dual\n");

        sql_1.finish();

        // Each target test wraps the target in commas and searches a comma list: target accept
        // gives ",accept,", which is found; an empty target gives ",," and matches no block.
        if (",accept,".contains("," + this.getTarget() + ",")) {

            Textfile textfile_2 = this.newTextfile();
            textfile_2.setAction("save");
            textfile_2.start();

            // Save data is the file name, then a space, then the text; here the answer file
            // receives the reviewed text from F_ANSWER.
            textfile_2.setData("" + this.resolve("%F_INTAKE_ANSWER_ID%", Dialog.ESCAPING.NONE) + "_xam_intake_answer " + this.resolve("%F_ANSWER%", Dialog.ESCAPING.NONE) + "");

            textfile_2.finish();

        }

        if (",accept,".contains("," + this.getTarget() + ",")) {

            Textfile textfile_3 = this.newTextfile();
            textfile_3.setAction("save");
            textfile_3.start();

            textfile_3.setData("" + this.resolve("%F_INTAKE_ANSWER_ID%", Dialog.ESCAPING.NONE) + "_xam_intake_answer_clean " + this.resolve("%F_ANSWER%", Dialog.ESCAPING.NONE) + "");

            textfile_3.finish();

        }

        if (",accept,".contains("," + this.getTarget() + ",")) {

            Textfile textfile_4 = this.newTextfile();
            textfile_4.setAction("save");
            textfile_4.start();

            // On accept the comment file is overwritten with the value of the EMPTY variable.
            textfile_4.setData("" + this.resolve("%F_INTAKE_ANSWER_ID%", Dialog.ESCAPING.NONE) + "_xam_intake_answer_comment " + this.resolve("%EMPTY%", Dialog.ESCAPING.NONE) + "");

            textfile_4.finish();

        }

        // Edited saves the new answer but, unlike accept, leaves the clean file as it was loaded.
        if (",edited,".contains("," + this.getTarget() + ",")) {

            Textfile textfile_5 = this.newTextfile();
            textfile_5.setAction("save");
            textfile_5.start();

            textfile_5.setData("" + this.resolve("%F_INTAKE_ANSWER_ID%", Dialog.ESCAPING.NONE) + "_xam_intake_answer " + this.resolve("%F_ANSWER%", Dialog.ESCAPING.NONE) + "");

            textfile_5.finish();

        }

        // Only edited keeps the reviewer's comment; accept replaces it and reject leaves it
        // untouched.
        if (",edited,".contains("," + this.getTarget() + ",")) {

            Textfile textfile_6 = this.newTextfile();
            textfile_6.setAction("save");
            textfile_6.start();

            textfile_6.setData("" + this.resolve("%F_INTAKE_ANSWER_ID%", Dialog.ESCAPING.NONE) + "_xam_intake_answer_comment " + this.resolve("%F_COMMENT%", Dialog.ESCAPING.NONE) + "");

            textfile_6.finish();

        }

        // Reject writes PREV_ANSWER, the TEXT_CLEAN value the dialog was shown with, to both the
        // answer and clean files.
        if (",reject,".contains("," + this.getTarget() + ",")) {

            Textfile textfile_7 = this.newTextfile();
            textfile_7.setAction("save");
            textfile_7.start();

            textfile_7.setData("" + this.resolve("%F_INTAKE_ANSWER_ID%", Dialog.ESCAPING.NONE) + "_xam_intake_answer " + this.resolve("%PREV_ANSWER%", Dialog.ESCAPING.NONE) + "");

            textfile_7.finish();

        }

        if (",reject,".contains("," + this.getTarget() + ",")) {

            Textfile textfile_8 = this.newTextfile();
            textfile_8.setAction("save");
            textfile_8.start();

            textfile_8.setData("" + this.resolve("%F_INTAKE_ANSWER_ID%", Dialog.ESCAPING.NONE) + "_xam_intake_answer_clean " + this.resolve("%PREV_ANSWER%", Dialog.ESCAPING.NONE) + "");

            textfile_8.finish();

        }

        // Any of the three submit targets ends here; any other target falls through without a
        // redirect.
        if (",accept,reject,edited,".contains("," + this.getTarget() + ",")) {

            Redirect redirect_9 = this.newRedirect();
            redirect_9.start();

            // Values are URL-escaped because they go into a query string; NEXTURL is passed on
            // from the hidden field.
            redirect_9.append("cddid=XAMIntakeShow&P_FORM_ID=" + this.resolve("%F_FORM_ID%", Dialog.ESCAPING.URL) + "&P_INTAKE_ID=" + this.resolve("%F_INTAKE_ID%", Dialog.ESCAPING.URL) + "&NEXTURL=" + this.resolve("%NEXTURL%", Dialog.ESCAPING.URL) + "");

            redirect_9.finish();

            return;
        }

    }


    /** Languages. */
    private static final String[] cLanguages = {null, "nl", "en"};

    /** Translations [HEADER][iLanguageIdx]. */
    private static final String[][] cTranslations = {
        {"XAMAnswerAssess.cap","Beoordeel","Assess"},
        {"Accept.cmd","Accepteren","Accept"},
        {"Reject.cmd","Afwijzen","Reject"},
        {"Edited.cmd","Gewijzigd","Edited"},
        {"Back.cmd","Terug","Back"},
        {"XAMAnswer.sn","Antwoord","Answer"},
        {"XAMCurrentAnswer.sn","Huidige antwoord","Current answer"},
        {"XAMAnswerComment.sn","Commentaar","Comment"},
    };


}
