/*
 * Shows, for one questionnaire, a table of the answers of several compared subjects, paged a few
 * subjects at a time. loadSection checks the role, sets paging defaults and registers named
 * queries: stmt_12 for the subjects on the current page, a paging query for the previous and next
 * indexes, stmt_14 for the form's questions, and one stmt_20_<question id> per question for the
 * answers. dialogSection loops over those same statement ids, so it needs loadSection's queries,
 * and prints the dialog XML with back, previous and next buttons and a table with one column per
 * subject and one row per question. submitSection only repeats the role check and language lookup.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Intake Compare Detail
 * Show for 1 questionnaire the results of the compared subjects
 */
public class XAMIntakeCompareDetail extends Dialog {

    /**
     * Index into cLanguages, and so into the columns of cTranslations, computed again at the start
     * of each section.
     */
    private int iLanguageIdx;
    /**
     * Comma-separated roles taken from the dialog's role annotation; when it is null no role check
     * is made.
     */
    private String iAuthRoles;
    private static Logger log4j = Log4jUtil.createLogger();

    /**
     * Id's of the compared subjects are passed in parameter COMPARE_SUBJECT.
     * Id of questionnaire to be displayed is passed in parameter COMPARE_FORM.
     */
    protected void initialize() {

        setLegacyMode(false);

    }

    protected void loadSection() {

        // When a role annotation is present, the caller's role must be non-empty and must be one
        // whole entry of the comma list. Both sides are wrapped in commas so that, with roles
        // "admin,clerk", role "clerk" matches ",admin,clerk," while "adm" does not. Each section
        // repeats the same check.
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

                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");

            }
        }

        iLanguageIdx = getLanguageIdx(cLanguages);

        // lock flags, defaulting to true
        Assign lockAssign = newAssign();
        lockAssign.setDefault("true");
        lockAssign.start();
        lockAssign.assign("LOCK_LIB",
                "" + this.resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE) + "");
        lockAssign.assign("LOCK_USERMANAGEMENT",
                "" + this.resolve("%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE) + "");
        lockAssign.finish();

        // Each of these queries looks up one question type id by its name and returns it as a
        // single column named by its alias, QT_OPEN through QT_SINGLE_SEL_Q. All of them share the
        // statement id questiontypes_l.
        Sql qtOpenSql = newSql();
        qtOpenSql.setId("questiontypes_l");
        qtOpenSql.start();
        qtOpenSql.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
        qtOpenSql.finish();

        Sql qtNumberSql = newSql();
        qtNumberSql.setId("questiontypes_l");
        qtNumberSql.start();
        qtNumberSql.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
        qtNumberSql.finish();

        Sql qtDateSql = newSql();
        qtDateSql.setId("questiontypes_l");
        qtDateSql.start();
        qtDateSql.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
        qtDateSql.finish();

        Sql qtTextSql = newSql();
        qtTextSql.setId("questiontypes_l");
        qtTextSql.start();
        qtTextSql.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
        qtTextSql.finish();

        Sql qtSingleSelSql = newSql();
        qtSingleSelSql.setId("questiontypes_l");
        qtSingleSelSql.start();
        qtSingleSelSql.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
        qtSingleSelSql.finish();

        Sql qtMultiSelSql = newSql();
        qtMultiSelSql.setId("questiontypes_l");
        qtMultiSelSql.start();
        qtMultiSelSql.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
        qtMultiSelSql.finish();

        Sql qtAssessmentSql = newSql();
        qtAssessmentSql.setId("questiontypes_l");
        qtAssessmentSql.start();
        qtAssessmentSql.append("SELECT QUESTIONTYPE_ID  \"QT_ASSESSMENT\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'assessment'\n");
        qtAssessmentSql.finish();

        Sql qtSetSql = newSql();
        qtSetSql.setId("questiontypes_l");
        qtSetSql.start();
        qtSetSql.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
        qtSetSql.finish();

        Sql qtCommentSql = newSql();
        qtCommentSql.setId("questiontypes_l");
        qtCommentSql.start();
        qtCommentSql.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
        qtCommentSql.finish();

        Sql qtDynamicLabelSql = newSql();
        qtDynamicLabelSql.setId("questiontypes_l");
        qtDynamicLabelSql.start();
        qtDynamicLabelSql.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
        qtDynamicLabelSql.finish();

        Sql qtDocumentSql = newSql();
        qtDocumentSql.setId("questiontypes_l");
        qtDocumentSql.start();
        qtDocumentSql.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
        qtDocumentSql.finish();

        Sql qtSingleSelQSql = newSql();
        qtSingleSelQSql.setId("questiontypes_l");
        qtSingleSelQSql.start();
        qtSingleSelQSql.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
        qtSingleSelQSql.finish();

        Assign itemsAssign = newAssign();
        // ITEMS_PER_PAGE defaults to 2 and ITEM_INDEX to 1, so a first call starts at the first
        // subject row.
        itemsAssign.setDefault("2");
        itemsAssign.start();
        itemsAssign.assign("ITEMS_PER_PAGE",
                "" + this.resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE) + "");
        itemsAssign.finish();

        Assign indexAssign = newAssign();
        indexAssign.setDefault("1");
        indexAssign.start();
        indexAssign.assign("ITEM_INDEX",
                "" + this.resolve("%ITEM_INDEX%", Dialog.ESCAPING.NONE) + "");
        indexAssign.finish();

        // COMPARE_SUBJECT and COMPARE_FORM have no default; the previous and next buttons pass
        // both back so the same comparison is kept while paging.
        Assign subjectAssign = newAssign();
        subjectAssign.start();
        subjectAssign.assign("COMPARE_SUBJECT",
                "" + this.resolve("%COMPARE_SUBJECT%", Dialog.ESCAPING.NONE) + "");
        subjectAssign.finish();

        Assign formAssign = newAssign();
        formAssign.start();
        formAssign.assign("COMPARE_FORM",
                "" + this.resolve("%COMPARE_FORM%", Dialog.ESCAPING.NONE) + "");
        formAssign.finish();

        // Pages the compared subjects by ROWNUM over the list ordered by SUBJECT_ID, keeping rows
        // from ITEM_INDEX up to ITEM_INDEX plus ITEMS_PER_PAGE inclusive; with the defaults 1 and
        // 2 that is rows 1 to 3. Parameters are bound in the order they are added, so each
        // addParameters call comes just before the fragment holding its ?: COMPARE_SUBJECT, then
        // ITEM_INDEX for the lower bound, then ITEM_INDEX and ITEMS_PER_PAGE for the upper bound.
        Sql subjectPageSql = newSql();
        subjectPageSql.setId("stmt_12");
        subjectPageSql.start();
        subjectPageSql.append("SELECT * FROM (SELECT T1.*, ROWNUM RNUM FROM ( SELECT\n");
        subjectPageSql.append("s.SUBJECT_ID SUBJECT_ID_S, s.SUBJECT_FULLNAME SUBJECT_FULLNAME_S\n");
        subjectPageSql.addParameters(this.resolve("%COMPARE_SUBJECT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        subjectPageSql.append("FROM XAM_SUBJECT s WHERE s.SUBJECT_ID IN (?)\n");
        subjectPageSql.addParameters(this.resolve("%ITEM_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        subjectPageSql.append("ORDER BY SUBJECT_ID ) T1 ) TABLESEL WHERE TABLESEL.RNUM >= ?\n");
        subjectPageSql.addParameters(this.resolve("%ITEM_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        subjectPageSql.addParameters(this.resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        subjectPageSql.append("AND TABLESEL.RNUM <= (?+(?))\n");
        subjectPageSql.finish();

        // Computes the ITEM_INDEX values for the next and previous buttons, moving one subject at
        // a time. NEXT_PAGE stays at ITEM_INDEX once ITEM_INDEX equals the subject count minus
        // ITEMS_PER_PAGE, else it is ITEM_INDEX plus 1; PREV_PAGE stays at ITEM_INDEX when that is
        // 1, else it is ITEM_INDEX minus 1. With 5 subjects and 2 per page, index 2 gives next 3
        // and previous 1, and index 3 gives next 3. The eight parameters follow the order of the
        // eight ? marks.
        Sql pagingSql = newSql();
        pagingSql.start();
        pagingSql.addParameters(this.resolve("%ITEM_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        pagingSql.addParameters(this.resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        pagingSql.append("SELECT CASE WHEN ? = (COUNT(*)-to_number(?)) then\n");
        pagingSql.addParameters(this.resolve("%ITEM_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        pagingSql.addParameters(this.resolve("%ITEM_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        pagingSql.append("to_number(?) else to_number(?) + 1 END NEXT_PAGE, CASE WHEN\n");
        pagingSql.addParameters(this.resolve("%ITEM_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        pagingSql.addParameters(this.resolve("%ITEM_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        pagingSql.addParameters(this.resolve("%ITEM_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        pagingSql.append("to_number(?) = 1 then to_number(?) else to_number(?) - 1 END\n");
        pagingSql.append("PREV_PAGE FROM XAM_SUBJECT s WHERE s.SUBJECT_ID IN\n");
        pagingSql.addParameters(this.resolve("%COMPARE_SUBJECT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        pagingSql.append("(?)\n");
        pagingSql.finish();

        // Lists the form's questions by DISPLAY_ORDER, then SET_ORDER with nulls first. Questions
        // with a SET_ID get a ' - ' prefix so they stand apart in the list. The id stmt_14 is
        // looped here and again in dialogSection.
        Sql questionSql = newSql();
        questionSql.setId("stmt_14");
        questionSql.start();
        questionSql.append("SELECT F_Q.QUESTION_ID \"QUESTION_ID_S\", CASE WHEN F_Q.SET_ID IS\n");
        questionSql.append("NOT NULL THEN ' - ' || Q.QUESTION_TEXT else Q.QUESTION_TEXT END\n");
        questionSql.append("\"QUESTION_TEXT_S\" FROM XAM_FORM_QUESTION F_Q, XAM_QUESTION Q\n");
        questionSql.append("WHERE F_Q.QUESTION_ID = Q.QUESTION_ID AND F_Q.FORM_ID =\n");
        questionSql.addParameters(this.resolve("%COMPARE_FORM%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        questionSql.append("? ORDER BY F_Q.DISPLAY_ORDER, F_Q.SET_ORDER NULLS\n");
        questionSql.append("FIRST\n");
        questionSql.finish();

        // SUBJECT_LIST takes the SUBJECT_ID_S value resolved from stmt_12 at this point, and the
        // answer queries bind it as their subject filter.
        Assign subjectListAssign = newAssign();
        subjectListAssign.start();
        subjectListAssign.assign("SUBJECT_LIST",
                "" + this.resolve("%SUBJECT_ID_S%", Dialog.ESCAPING.NONE) + "");
        subjectListAssign.finish();

        // One answer query is registered per question, with the question id in its statement id,
        // so that dialogSection can find each row's result set by building the same id.
        Loop questionLoop = newLoop();
        questionLoop.setOver("stmt_14");
        questionLoop.start();
        while (questionLoop.isTrue()) {
            Sql answerSql = newSql();
            answerSql.setId("stmt_20_" + this.resolve("%QUESTION_ID_S%", Dialog.ESCAPING.NONE));
            answerSql.start();
            // For each subject, this takes the answers that XAM_GRID.GET_ANSWERS returns for this
            // question with 'last' and folds them into one string. Numbers go through TO_CHAR,
            // dates are written as DD-MM-YYYY and anything else uses the text, and CR LF pairs are
            // replaced by the marker _LT_BR/_GT_. The (+) outer joins keep a row for a subject
            // without an answer, so every subject still gets a cell, and ordering by SUBJECT_ID
            // follows the same order as the subject headers.
            answerSql.append("SELECT REPLACE( STRINGAGG( CASE WHEN ANSWER_NUMBER IS NOT\n");
            answerSql.append("NULL THEN TO_CHAR(ANSWER_NUMBER) WHEN ANSWER_DATE IS NOT NULL\n");
            answerSql.append("THEN TO_CHAR(ANSWER_DATE, 'DD-MM-YYYY') ELSE ANSWER_TEXT END ),\n");
            // The first parameter fills the ? inside the alias, which names the column <question
            // id>_ANSWER_S. The other three bind the question id, SUBJECT_LIST and the question id
            // again, giving four parameters for four ? marks.
            answerSql.addParameters(this.resolve("%QUESTION_ID_S%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            answerSql.append("CHR(13)||CHR(10), '_LT_BR/_GT_') \"?_ANSWER_S\" FROM\n");
            answerSql.append("XAM_SUBJECT s, TABLE(XAM_GRID.GET_ANSWERS(s.SUBJECT_ID,\n");
            answerSql.addParameters(this.resolve("%QUESTION_ID_S%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            answerSql.append("?, 'last')) ia WHERE ia.SUBJECT_ID (+)=\n");
            answerSql.addParameters(this.resolve("%SUBJECT_LIST%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            answerSql.append("s.SUBJECT_ID AND s.SUBJECT_ID IN (?) AND\n");
            answerSql.addParameters(this.resolve("%QUESTION_ID_S%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            answerSql.append("ia.QUESTION_ID (+)= ? GROUP BY s.SUBJECT_ID ORDER\n");
            answerSql.append("BY s.SUBJECT_ID\n");
            answerSql.finish();

        }
        questionLoop.finish();

    }

    protected void dialogSection() {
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

                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");

            }
        }

        iLanguageIdx = getLanguageIdx(cLanguages);

        // The root element carries the caption, logo, dialog id, stylesheet, user and base URLs.
        // The stylesheet needs two resolves, first cmode and then the variable named by its value
        // plus _CSS, so a mode value M reads M_CSS.
        print("<diag revision=\"$Revision: 1.1 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" klantlogo=\"");
        print(resolve("%COMM_LOGO%"));
        print("\" id=\"");
        print(resolve("%cddid%"));
        print("\" css=\"");
        print(resolve("%" + resolve("%cmode%") + "_CSS%"));
        print("\" user=\"");
        print(resolve("%cusername%"));
        print("\" base=\"");
        print(resolve("%DD_PUB_BASE_URL%"));
        print("/\" sub_base=\"");
        print(resolve("%DD_SUB_NAME%"));
        print("\">");
        print("<attrset>");
        // Translation texts are printed without escaping. That is why the previous and next labels
        // are stored as &lt; and &gt;, because they sit inside an XML attribute.
        print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" + cTranslations[1][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">");
        print("<content>");
        print(resolve("%DD_URL%"));
        print("=XAMIntakeCompare");
        print("</content>");
        print("</attr>");
        // Previous and next reopen this dialog with the same form and subjects, and with the
        // ITEM_INDEX that the paging query computed as PREV_PAGE or NEXT_PAGE.
        print("<attr fieldtype=\"hard_url_button\" id=\"prev\" button_label=\"" + cTranslations[2][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">");
        print("<content>");
        print(resolve("%DD_URL%"));
        // The & in the URL is written as &amp; because the URL sits in XML content.
        print("=XAMIntakeCompareDetail&amp;COMPARE_FORM=");
        print(resolve("%COMPARE_FORM%"));
        print("&amp;COMPARE_SUBJECT=");
        print(resolve("%COMPARE_SUBJECT%"));
        print("&amp;ITEM_INDEX=");
        print(resolve("%PREV_PAGE%"));
        print("</content>");
        print("</attr>");
        print("<attr fieldtype=\"hard_url_button\" id=\"next\" button_label=\"" + cTranslations[3][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">");
        print("<content>");
        print(resolve("%DD_URL%"));
        print("=XAMIntakeCompareDetail&amp;COMPARE_FORM=");
        print(resolve("%COMPARE_FORM%"));
        print("&amp;COMPARE_SUBJECT=");
        print(resolve("%COMPARE_SUBJECT%"));
        print("&amp;ITEM_INDEX=");
        print(resolve("%NEXT_PAGE%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        // The table's first header is the questions caption, and each further header is one
        // subject from stmt_12, so the columns follow the current page.
        print("<attr fieldtype=\"table_list\" id=\"compare\">");
        print("<header>");
        print("" + cTranslations[4][iLanguageIdx] + "");
        print("</header>");
        Loop subjectLoop = newLoop();
        subjectLoop.setOver("stmt_12");
        subjectLoop.start();
        while (subjectLoop.isTrue()) {
            print("<header>");
            print(resolve("%SUBJECT_FULLNAME_S%"));
            print("</header>");
        }
        subjectLoop.finish();
        Loop questionItemLoop = newLoop();
        questionItemLoop.setOver("stmt_14");
        questionItemLoop.start();
        // Each question becomes one row: its text as the first label, then one label for each row
        // of its own answer query, which returns one row per subject.
        while (questionItemLoop.isTrue()) {
            print("<item value=\"");
            print(resolve("%QUESTION_ID_S%"));
            print("\">");
            print("<label>");
            print(resolve("%QUESTION_TEXT_S%"));
            print("</label>");
            Loop answerLoop = newLoop();
            answerLoop.setOver("stmt_20_" + resolve("%QUESTION_ID_S%"));
            answerLoop.start();
            // The label printed is the value of the column <question id>_ANSWER_S, the alias
            // pattern produced by stmt_20.
            while (answerLoop.isTrue()) {
                print("<label>");
                print(resolve("%" + resolve("%QUESTION_ID_S%") + "_ANSWER_S%"));
                print("</label>");
            }
            answerLoop.finish();
            print("</item>");
        }
        questionItemLoop.finish();
        print("</attr>");
        print("</attrset>");
        print("</diag>");
    }

    /**
     * Nothing is processed on submit; this section only repeats the role check and language
     * lookup.
     */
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

                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");

            }
        }

        iLanguageIdx = getLanguageIdx(cLanguages);

    }

    /**
     * Language codes whose positions match the columns of cTranslations: column 0, paired with
     * null, holds the translation key, and columns 1 and 2 hold the nl and en texts.
     */
    private static final String[] cLanguages = {
        null,
        "nl",
        "en"
    };

    /**
     * dialogSection reads the rows by index: 0 caption, 1 back, 2 previous, 3 next, 4 questions
     * header.
     */
    private static final String[][] cTranslations = {
            {
                    "XAMIntakeForm.cap",
                    "Vragenlijst",
                    "Intake"
            },
            {
                    "Back.cmd",
                    "Terug",
                    "Back"
            },
            {
                    "PagePrevious.cmd",
                    "&lt;",
                    "&lt;"
            },
            {
                    "PageNext.cmd",
                    "&gt;",
                    "&gt;"
            },
            {
                    "XAMQuestion.pl",
                    "Vragen",
                    "Questions"
            }};

}
