/*
 * Builds and edits a question set: it shows the set's current members, searches for standalone
 * questions, and attaches or detaches the ones selected. loadSection registers the lookups:
 * question type ids, the set's own rows (stmt_4) and search results (stmt_18). dialogSection loops
 * over stmt_4 and stmt_18 to print an XML dialog with two multi-select tables and buttons named
 * search, detach and attach. submitSection reads the pressed target, calls a stored procedure once
 * per selected row, and redirects back to this dialog. Each of the three sections repeats the same
 * role check and recomputes iLanguageIdx, storing them in fields shared across the class.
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
 * Dialog XAMQuestionDefineSet<BR>
 */
public class XAMQuestionDefineSet
extends Dialog
{
    /**
     * Index into cLanguages and column index into cTranslations; column 0 of each translation row
     * holds the resource name, so 1 selects Dutch and 2 English, while 0 would print resource
     * names such as "Name.sn".
     */
    private int iLanguageIdx;
    /**
     * Raw value of the "role" annotation, read as a comma-separated list of allowed roles; null
     * turns the role check off.
     */
    private String iAuthRoles;
private static Logger log4j = Log4jUtil.createLogger();

//####################################################################
// setup
//####################################################################

// <methods>
    /**
     * initialize
     * Dialog attribute now only specifies legacymode
     **/

    protected void initialize()
    {
        setLegacyMode( false);
    }


    /**
     * Runs the role check, then registers the assignment and SQL statements whose results the
     * dialog prints; the question type lookups must be registered before stmt_18, which reads two
     * of their values.
     */
    @Override
    protected void loadSection()
    {
        // Eventueel authorisatiecheck
        iAuthRoles = getAnnotation("role");
        // With no "role" annotation the whole check is skipped and any caller, with or without a
        // role, may open the dialog.
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            // A missing or empty role is rejected before the list test, so an empty role can never
            // match an empty entry such as one produced by ",," in the annotation.
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            // Wrapping both sides in commas matches whole entries only; with roles "admin,editor"
            // the role "edit" is rejected because ",admin,editor," does not contain ",edit,".
            // Entries must match exactly, spaces included: in "admin, editor" only "admin" would
            // pass.
            if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
        // Calculate the language index
        iLanguageIdx = getLanguageIdx(cLanguages);

        // <assignment>
        Assign assign = newAssign();
        assign.setDefault("true");
        assign.start();
        // Copies the unescaped values of %LOCK_LIB% and %EXTERNAL_USERMANAGEMENT% into LOCK_LIB
        // and LOCK_USERMANAGEMENT; the empty-string concatenation turns the resolved result into a
        // String.
        assign.assign("LOCK_LIB", ""+ resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE) +"");
        assign.assign("LOCK_USERMANAGEMENT", ""+ resolve("%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE) +"");
        assign.finish();
        // </assignment>


        Sql qtOpenSql = newSql();
        // All twelve type lookups share the id "questiontypes_l" and each selects one column under
        // its own alias, so the values can be told apart by name; stmt_18 below resolves two of
        // them, %QT_COMMENT% and %QT_SET%.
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
        // Unlike the other names, this literal is mixed-case, so the stored QUESTIONTYPE_NAME must
        // be spelled 'DynamicLabel' for the row to be found.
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

        Sql detachListSql = newSql();
        // stmt_4 holds the rows of the set named by P_QUESTION_ID, and detachLoop in dialogSection
        // iterates over it by this id.
        detachListSql.setId("stmt_4");
        // <sql>
        // kan ook vraagsets zijn!!
        detachListSql.start();
        detachListSql.append("SELECT\n");
        detachListSql.append("fq.question_id \"QUESTION_ID_S\",\n");
        // Derives a file name per row, e.g. question 42 gives 'comment_42'.
        detachListSql.append("'comment_' || q.question_id comment_file_s,\n");
        // Rows found through set_id are members and get a ' - ' prefix, so they print indented
        // beneath the set's own row.
        detachListSql.append("CASE\n");
        detachListSql.append("WHEN fq.set_id IS NOT NULL\n");
        detachListSql.append("THEN ' - ' || q.question_text\n");
        detachListSql.append("ELSE q.question_text\n");
        detachListSql.append("END \"QUESTION_TEXT_S\",\n");
        // A row without set_id gets 'true', which dialogSection prints as the item's disable
        // attribute. For set 10 with members 11 and 12, row 10 gets 'true' and cannot be ticked
        // for detaching, while 11 and 12 get 'false'.
        detachListSql.append("CASE\n");
        detachListSql.append("WHEN fq.set_id IS NULL\n");
        detachListSql.append("THEN 'true'\n");
        detachListSql.append("ELSE 'false'\n");
        detachListSql.append("END lck_remove,\n");
        detachListSql.append("q.question_name \"QUESTION_NAME_S\",\n");
        detachListSql.append("fq.set_order \"QUESTION_SET_ORDER_S\"\n");
        // The self-join on the same question_id makes fq and q refer to one row; fq supplies the
        // set columns and q the display columns.
        detachListSql.append("FROM xam_question fq, xam_question q\n");
        detachListSql.append("WHERE fq.question_id = q.question_id\n");
        // Both placeholders in the next condition take P_QUESTION_ID, bound in order: the first
        // matches the set's own row, the second its members.
        detachListSql.addParameters(resolve("%P_QUESTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        detachListSql.addParameters(resolve("%P_QUESTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        detachListSql.append("AND (fq.question_id = ? OR fq.set_id = ?\n");
        detachListSql.append(")\n");
        // Rows with a null set_order come first, then the members in ascending set_order.
        detachListSql.append("ORDER BY fq.set_order NULLS FIRST\n");
        detachListSql.finish();
        // </sql>


        Sql attachListSql = newSql();
        // stmt_18 lists candidates to attach, and attachLoop iterates over it. Each addParameters
        // call comes just before the text holding its placeholder, because bind order must follow
        // placeholder order.
        attachListSql.setId("stmt_18");
        // <sql>
        attachListSql.start();
        attachListSql.append("SELECT\n");
        attachListSql.append("q.QUESTION_ID QUESTION_ID,\n");
        attachListSql.append("'comment_' || q.QUESTION_ID COMMENT_FILE,\n");
        attachListSql.append("q.QUESTION_TEXT QUESTION_TEXT,\n");
        attachListSql.append("q.QUESTION_NAME QUESTION_NAME,\n");
        attachListSql.append("q.QUESTIONTYPE_ID QUESTIONTYPE_ID\n");
        attachListSql.append("FROM XAM_QUESTION q\n");
        // Comments and sets are excluded as candidates, using the type ids looked up above.
        attachListSql.addParameters(resolve("%QT_COMMENT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        attachListSql.append("WHERE q.QUESTIONTYPE_ID != ?\n");
        attachListSql.addParameters(resolve("%QT_SET%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        attachListSql.append("AND q.QUESTIONTYPE_ID != ?\n");
        // Only questions that are not already in a set are offered.
        attachListSql.append("and q.set_id is null\n");
        attachListSql.append("AND\n");
        attachListSql.append("(\n");
        attachListSql.addParameters(resolve("%P_SEARCH%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        // Case-insensitive substring search on text and name: searching "age" finds a question
        // text "Average income".
        attachListSql.append("upper(Q.QUESTION_TEXT) LIKE '%'||upper(?)||'%' OR\n");
        attachListSql.addParameters(resolve("%P_SEARCH%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        attachListSql.append("upper(Q.QUESTION_NAME) LIKE '%'||upper(?)||'%' OR\n");
        attachListSql.addParameters(resolve("%P_SEARCH%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        // Matches when the search term starts with the question id: searching "123" lists
        // questions 1, 12 and 123, because '123' LIKE '1%', '12%' and '123%' all hold.
        attachListSql.append("? like to_char(q.question_id) || '%'\n");
        attachListSql.append(")\n");
        // Leaves out questions linked in xam_context_question without a set_id.
        attachListSql.append("and not exists (select 1 from xam_context_question c where c.question_id = q.question_id and c.set_id is null)\n");
        attachListSql.addParameters(resolve("%P_SEARCH%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        // Without this guard, a null search term in Oracle turns '%' || upper(NULL) || '%' into
        // '%%', which matches every question. With it, the list stays empty until a term is given,
        // and Oracle treats an empty string as null here.
        attachListSql.append("AND ? IS NOT NULL\n");
        attachListSql.append("ORDER BY q.QUESTION_ID\n");
        attachListSql.finish();
        // </sql>

    }


// </methods>

//####################################################################
// body
//####################################################################

// <methods>

    /**
     * Output the diagDiagram chhXAMQuestionDefineSet.chy
     * Calculate the language index then do the diagDiagram rest
     */

    protected void dialogSection()
    {

        // Eventueel authorisatiecheck
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
        // Calculate the language index
        iLanguageIdx = getLanguageIdx(cLanguages);

        // Opens the diag element; its name comes from translation row 0 in the current language.
        print("<diag revision=\"$Revision: 1.3 $\" name=\"" + cTranslations[0][iLanguageIdx]
            + "\" klantlogo=\"");
        print(resolve("%COMM_LOGO%"));
        print("\" id=\"");
        print(resolve("%cddid%"));
        print("\" css=\"");
        // Resolves in two steps: the value of %cmode% builds a second placeholder name, so cmode
        // "X" prints the value of %X_CSS%.
        print(resolve("%" + resolve("%cmode%") + "_CSS%"));
        print("\" user=\"");
        print(resolve("%cusername%"));
        print("\" base=\"");
        print(resolve("%DD_PUB_BASE_URL%"));
        print("/\" sub_base=\"");
        print(resolve("%DD_SUB_NAME%"));
        print("\">");



        // hidden question id
        print("<attrset>");
        // Carries the set id as a hidden field, so submitSection can resolve %P_QUESTION_ID% after
        // a post.
        print("<attr fieldtype=\"hidden\" id=\"P_QUESTION_ID\">");
        print("<content>");
        print(resolve("%P_QUESTION_ID%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");


        // thinstripe
        print("<attrset>");
        print("<attr fieldtype=\"thinstripe\" id=\"streep\">");
        print("</attr>");
        print("</attrset>");


        // whitespace
        print("<attrset>");
        print("<attr fieldtype=\"whitespace\">");
        print("</attr>");
        print("</attrset>");


        // <attrset>
        print("<attrset>");
        // <attr fieldtype=table_multi_sel>
        print("<attr fieldtype=\"table_multi_sel\" id=\"QUESTION_DETACH\">");

        // <header>
        print("<header>");
        // The three headers use translation rows 1 to 3, one for each label printed per item; the
        // table id QUESTION_DETACH is the name submitSection loops over.
        print("" + cTranslations[1][iLanguageIdx] + "");
        print("</header>");
        // </header>



        // <header>
        print("<header>");
        print("" + cTranslations[2][iLanguageIdx] + "");
        print("</header>");
        // </header>



        // <header>
        print("<header>");
        print("" + cTranslations[3][iLanguageIdx] + "");
        print("</header>");
        // </header>



        // <loop>
        Loop detachLoop = newLoop();
        // Each pass makes the current stmt_4 row's columns resolvable, so %QUESTION_ID_S% and the
        // others change per item.
        detachLoop.setOver("stmt_4");
        detachLoop.start();
        while (detachLoop.isTrue()) {
            // <item>
            print("<item value=\"");
            print(resolve("%QUESTION_ID_S%"));
            print("\" disable=\"");
            // The SQL alias lck_remove is unquoted, so Oracle returns it uppercased and it
            // resolves as %LCK_REMOVE%.
            print(resolve("%LCK_REMOVE%"));
            print("\">");
            // <label>
            print("<label nowrap=\"nowrap\">");
            print(resolve("%QUESTION_ID_S%"));
            print("</label>");
            // </label>



            // <label>
            print("<label>");
            print(resolve("%QUESTION_TEXT_S%"));
            print("</label>");
            // </label>



            // <label>
            print("<label nowrap=\"nowrap\">");
            print(resolve("%QUESTION_NAME_S%"));
            print("</label>");
            // </label>



            print("</item>");
            // </item>

        }


        // Closes the loop only after the last row; the closing attr and attrset tags follow it.
        detachLoop.finish();
        // </loop>


        print("</attr>");
        // </attr>


        print("</attrset>");
        // </attrset>



        // <attrset>
        print("<attrset>");
        // <attr fieldtype=submit_button>
        print("<attr fieldtype=\"submit_button\" id=\"detach\" button_label=\"" + cTranslations[4][iLanguageIdx]
            + "\" fspan=\"1\">");
        // The button id "detach" is one of the target names that submitSection compares against
        // getTarget().
        print("</attr>");
        // </attr>


        print("</attrset>");
        // </attrset>



        // thinstripe
        print("<attrset>");
        print("<attr fieldtype=\"thinstripe\" id=\"streep\">");
        print("</attr>");
        print("</attrset>");


        // whitespace
        print("<attrset>");
        print("<attr fieldtype=\"whitespace\">");
        print("</attr>");
        print("</attrset>");


        // <attrset>
        print("<attrset>");
        // <attr fieldtype=text>
        print("<attr id=\"P_SEARCH\" fieldtype=\"text\" label=\"" + cTranslations[5][iLanguageIdx] + "\" lspan=\"1\">");
        // P_SEARCH is the text field whose value stmt_18 binds four times; its label reuses row 5,
        // the same text as the search button.
        print("</attr>");


        // </attr>
        // <attr fieldtype=submit_button>
        print("<attr fieldtype=\"submit_button\" id=\"search\" button_label=\"" + cTranslations[5][iLanguageIdx]
            + "\" fspan=\"1\" default=\"true\">");
        // Marked default, so the search button is the default one; its target "search" makes
        // submitSection redirect with the term.
        print("</attr>");
        // </attr>


        print("</attrset>");
        // </attrset>



        // thinstripe
        print("<attrset>");
        print("<attr fieldtype=\"thinstripe\" id=\"streep\">");
        print("</attr>");
        print("</attrset>");


        // whitespace
        print("<attrset>");
        print("<attr fieldtype=\"whitespace\">");
        print("</attr>");
        print("</attrset>");



        // <attrset>
        print("<attrset>");
        // <attr fieldtype=submit_button>
        print("<attr fieldtype=\"submit_button\" id=\"attach\" button_label=\"" + cTranslations[6][iLanguageIdx]
            + "\" fspan=\"1\">");
        // Target "attach" sends the ticked rows of QUESTION_ATTACH to the attach branch in
        // submitSection.
        print("</attr>");
        // </attr>


        print("</attrset>");
        // </attrset>



        // <attrset>
        print("<attrset>");
        // <attr fieldtype=table_multi_sel>
        print("<attr fieldtype=\"table_multi_sel\" id=\"QUESTION_ATTACH\">");

        // <header>
        print("<header>");
        print("" + cTranslations[1][iLanguageIdx] + "");
        print("</header>");
        // </header>



        // <header>
        print("<header>");
        print("" + cTranslations[2][iLanguageIdx] + "");
        print("</header>");
        // </header>



        // <header>
        print("<header>");
        print("" + cTranslations[3][iLanguageIdx] + "");
        print("</header>");
        // </header>



        // <loop>
        Loop attachLoop = newLoop();
        // Iterates over stmt_18, so this table is empty whenever the search term resolved to null
        // in loadSection.
        attachLoop.setOver("stmt_18");
        attachLoop.start();
        while (attachLoop.isTrue()) {
            // <item>
            print("<item value=\"");
            print(resolve("%QUESTION_ID%"));
            print("\">");
            // <label>
            print("<label>");
            print(resolve("%QUESTION_ID%"));
            print("</label>");
            // </label>



            // <label>
            print("<label chopSize=\"");
            // The question text label gets a chopSize taken from %CHOP_LENGTH%, while the id and
            // name labels get none.
            print(resolve("%CHOP_LENGTH%"));
            print("\">");
            print(resolve("%QUESTION_TEXT%"));
            print("</label>");
            // </label>



            // <label>
            print("<label>");
            print(resolve("%QUESTION_NAME%"));
            print("</label>");
            // </label>



            print("</item>");
            // </item>

        }


        attachLoop.finish();
        // </loop>


        print("</attr>");
        // </attr>


        print("</attrset>");
        // </attrset>




        // sluit chhXAMQuestionDefineSet.chy
        print("</diag>");
        // </diag>

    }


/**
 * Submit the diagDiagram chhXAMQuestionDefineSet.chy
 * process information received
 */

    protected void submitSection()
    {

        // Eventueel authorisatiecheck
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
        // Calculate the language index
        iLanguageIdx = getLanguageIdx(cLanguages);

        // search: redirect back to this dialog with the search term
        if(",search,Submit,".contains("," + getTarget() + ",")) {
            // The targets "search" and "Submit" reload this dialog with the search term, set id
            // and cmode, each URL-escaped so that a term like "a&b" stays one parameter.
            Redirect searchRedirect = newRedirect();
            searchRedirect.start();
            searchRedirect.append("cddid=XAMQuestionDefineSet&P_SEARCH=" + resolve("%P_SEARCH%", Dialog.ESCAPING.URL) + "&P_QUESTION_ID=" + resolve("%P_QUESTION_ID%", Dialog.ESCAPING.URL) + "&cmode=" + resolve("%cmode%", Dialog.ESCAPING.URL) + "");
            searchRedirect.finish();
            // Returning here skips the detach and attach branches for a search post.
            return;
        }



        // detach each selected question from the set
        if (!resolve("%QUESTION_DETACH%").equals("") && ",detach,".contains("," + getTarget() + ",")) {
            // <loop>
        Loop detachItemsLoop = newLoop();
        // The outer test checks that QUESTION_DETACH resolves to a non-empty value; inside the
        // loop, each pass makes %QUESTION_DETACH% resolve to one selected question id.
        detachItemsLoop.setOver("QUESTION_DETACH");
        detachItemsLoop.start();
        while (detachItemsLoop.isTrue()) {
            if (",detach,".contains("," + getTarget() + ",")) {
                // <sql>
                Sql detachSql = newSql();
                detachSql.start();
                // Bind order matches question_detach_sub(?,?): the selected question first, then
                // the set id.
                detachSql.addParameters(resolve("%QUESTION_DETACH%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                detachSql.addParameters(resolve("%P_QUESTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                detachSql.append("BEGIN xam_questions.question_detach_sub (?,?); END;\n");
                detachSql.finish();
                // </sql>

            }


        }


        // The procedure runs once per selected row, so ticking three members makes three calls.
        detachItemsLoop.finish();
            // </loop>

        }


        // attach each selected question to the set
        if (!resolve("%QUESTION_ATTACH%").equals("") && ",attach,".contains("," + getTarget() + ",")) {
            // <loop>
        Loop attachItemsLoop = newLoop();
        // Same pattern as the detach branch, iterating over the rows ticked in the QUESTION_ATTACH
        // table.
        attachItemsLoop.setOver("QUESTION_ATTACH");
        attachItemsLoop.start();
        while (attachItemsLoop.isTrue()) {
            if (",attach,".contains("," + getTarget() + ",")) {
                // <sql>
                Sql attachSql = newSql();
                attachSql.start();
                attachSql.addParameters(resolve("%QUESTION_ATTACH%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                attachSql.addParameters(resolve("%P_QUESTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                // Binds the selected question and the set id; the procedure's third argument is
                // passed as a literal null.
                attachSql.append("BEGIN xam_questions.question_attach_sub (?,?,null); END;\n");
                attachSql.finish();
                // </sql>

            }


        }


        attachItemsLoop.finish();
            // </loop>

        }



        // After a detach or attach, the dialog reloads under the current cddid with the set id and
        // cmode. P_SEARCH is not passed here, unlike in the search redirect.
        if(",detach,attach,".contains("," + getTarget() + ",")) {
            Redirect finishRedirect = newRedirect();
            finishRedirect.start();
            finishRedirect.append("cddid=" + resolve("%cddid%", Dialog.ESCAPING.URL) + "&P_QUESTION_ID=" + resolve("%P_QUESTION_ID%", Dialog.ESCAPING.URL) + "&cmode=" + resolve("%cmode%", Dialog.ESCAPING.URL) + "");
            finishRedirect.finish();
            // Returning ends processing once the redirect is built; any other target falls through
            // without a redirect.
            return;
        }


    }


// </methods>




//####################################################################
// trailer
//####################################################################

// <variables>

    /**
     * cLanguages -
     * iLanguageIdx 1 = Nederlands
     * iLanguageIdx 2 = Engels
     */

    private static final String[] cLanguages =
    {
         null,                        // iLanguageIdx 0 - always null
         "nl",                        // iLanguageIdx 1
         "en"                         // iLanguageIdx 2
    };


    /**
     * List of translatable elements indexed by iLanguageIdx.
     * If you have more languages then extend the null value in the
     * cLanguages list and extend each translation-list with a new entry.
     */

    private static final String[][] cTranslations =
    {
                                     // resource name        nl                   en
                                     // -------------        --------------------------------------
        { "XAMQuestionDefineSet.sn", "Set samenstellen",     "Define set"                        }, // 0
        { "XAMQuestionId.sn",        "Vraag id",                 "Question id"           }, // 1
        { "XAMQuestiontext.sn",      "Formulering van de vraag",            "Formulate question"           }, // 2
        { "Name.sn",                 "Naam",                 "Name"           }, // 3
        { "Dettach.cmd",             "Ontkoppel",                 "Dettach"           }, // 4
        { "Search.cmd",              "Zoek",                 "Search"           }, // 5
        { "Attach.cmd",              "Koppel",                 "Attach"           }  // 6
    };
// </variables>

} // end-of-diagram
