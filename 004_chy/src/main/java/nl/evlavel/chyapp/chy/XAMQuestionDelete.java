/*
 * Renders a read-only view of one question with its predefined answers, and on submit deletes that
 * question through a stored procedure and redirects to the question overview with a result
 * message. loadSection runs three queries: the question joined to its type, its answer rows, and a
 * lock flag that depends on the first query's HASANSWERS_S value. dialogSection then builds the
 * diag XML from %...% placeholders whose names match those queries' column aliases. submitSection
 * turns the procedure's P_RESULT into a target RES_<n>, and later blocks pick a message and
 * redirect from that target. Each section repeats the same role check and recomputes iLanguageIdx
 * before using cTranslations.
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
 * Formulier voor verwijderen vraag
 */
public class XAMQuestionDelete extends Dialog {

    /**
     * Index of the current language
     */
    private int iLanguageIdx;

    /**
     * Allowed roles (annotation 'role')
     */
    private String iAuthRoles;

    /**
     * log4j
     */
    private static Logger log4j = Log4jUtil.createLogger();

    /**
     * Programma basis initialisatie
     */
    protected void initialize() {
        setLegacyMode(false);
    }

    /**
     * Data section
     */
    protected void loadSection() {

        // Check role from annotations
        iAuthRoles = getAnnotation("role");
        // A null 'role' annotation skips the check entirely, so the dialog is open to any role.
        // The allowed roles are a comma-separated list, and both sides are wrapped in commas so
        // only whole entries match: roles "ADMIN,EDITOR" become ",ADMIN,EDITOR," and role "EDIT"
        // becomes ",EDIT,", which is not contained. Spaces count as well, so "ADMIN, EDITOR" does
        // not admit "EDITOR".
        if (iAuthRoles != null) {
            String lRole = getRole();
            // Both values are logged before any decision is made, so refused requests leave the
            // same two info lines as accepted ones.
            log4j.info(
                "Current role: " +
                getRole()
            );
            log4j.info(
                "Required roles: " +
                iAuthRoles
            );
            // A missing or empty role is refused before the list test. Without it, a null role
            // would be concatenated as ",null," and could match a list entry spelled null.
            if (
                lRole == null ||
                lRole.equals("")
            ) {
                throw new CheyenneAuthorizationException(
                    "Unauthorized for this dialogue. No active role found..."
                );
            };
            if (!(
                "," +
                iAuthRoles +
                "," ).contains(
                "," +
                lRole +
                ","
            )) {
                throw new CheyenneAuthorizationException(
                    "Unauthorized for this dialogue"
                );
            };
        }

        // Get current language index
        iLanguageIdx = getLanguageIdx(
            cLanguages
        );

        // Copies two settings into the dialog variables LOCK_LIB and LOCK_USERMANAGEMENT, resolved
        // with no escaping. The Assign is given "true" as its default, and the surrounding empty
        // strings only concatenate the resolved value into the assigned text.
        Assign lAssign1 = newAssign();
            lAssign1.setDefault(
                "true" );
            lAssign1.start();
                lAssign1.assign(
                    "LOCK_LIB", /* DICT-ATTR : LOCK_LIB */
                    "" +
                    resolve(
                        "%LOCK_LIB%",
                        Dialog.ESCAPING.NONE
                    ) +
                    "" );
                lAssign1.assign(
                    "LOCK_USERMANAGEMENT", /* DICT-ATTR : LOCK_USERMANAGEMENT */
                    "" +
                    resolve(
                        "%EXTERNAL_USERMANAGEMENT%",
                        Dialog.ESCAPING.NONE
                    ) +
                    "" );
            lAssign1.finish();

        // stmt_4 loads the question with its type. The aliases QUESTION_ID_S, HASANSWERS_S and
        // QUESTION_TEXT_S are the placeholder names resolved later: HASANSWERS_S by stmt_8, the
        // other two by dialogSection.
        Sql lSql2 = newSql();
            lSql2.setId(
                "stmt_4" ); /* DICT-ATTR : sql_copy_roxml */
            lSql2.start();
                lSql2.append( /* DICT-ATTR : doSelectSql */
                    "/*Haal vraaggegevens*/ SELECT Q.QUESTION_ID QUESTION_ID_S,\n"
                );
                lSql2.append(
                    "TYP.QUESTIONTYPE_HASANSWERS HASANSWERS_S, TYP.QUESTIONTYPE_ID\n"
                );
                lSql2.append(
                    "TYPE_ID_S, Q.QUESTION_TEXT QUESTION_TEXT_S, Q.QUESTION_HELP\n"
                );
                lSql2.append(
                    "QUESTION_HELP_S FROM XAM_QUESTION Q, XAM_QUESTIONTYPE TYP\n"
                );
                lSql2.append(
                    "/*joining*/ WHERE Q.QUESTIONTYPE_ID = TYP.QUESTIONTYPE_ID\n"
                );
                // The parameter is registered before the fragment holding its "?" is appended.
                // Parameters bind in the order addParameters is called, and this is the only
                // placeholder in stmt_4.
                lSql2.addParameters(
                    resolve("%P_QUESTION_ID%", Dialog.ESCAPING.NONE), /* DICT-ATTR : P_QUESTION_ID */
                    Sql.InOutType.IN
                );
                lSql2.append( /* DICT-ATTR : doSelectSql */
                    "/*filtering*/ AND Q.QUESTION_ID=?\n"
                );
            lSql2.finish();

        // stmt_6 lists the question's answer options in QUESTIONANSWER_ORDER. Its id "stmt_6" is
        // what the Loop in dialogSection iterates, so renaming one requires renaming the other.
        Sql lSql3 = newSql();
            lSql3.setId(
                "stmt_6" ); /* DICT-ATTR : sql_copy_roxml */
            lSql3.start();
                lSql3.append( /* DICT-ATTR : doSelectSql */
                    "/*Haal alle voorgedefineerde antwoorden*/ SELECT\n"
                );
                lSql3.append(
                    "QUESTIONANSWER_ID ANSWER_ID_S, QUESTIONANSWER_VALUE\n"
                );
                lSql3.append(
                    "ANSWER_VALUE_S, QUESTIONANSWER_ORDER ANSWER_ORDER_S FROM\n"
                );
                // Registered between fragments, but the "?" it fills only arrives in the next
                // append. Binding is positional, so there is exactly one parameter for the one
                // placeholder.
                lSql3.addParameters(
                    resolve("%P_QUESTION_ID%", Dialog.ESCAPING.NONE), /* DICT-ATTR : P_QUESTION_ID */
                    Sql.InOutType.IN
                );
                lSql3.append( /* DICT-ATTR : doSelectSql */
                    "XAM_QUESTIONANSWER WHERE QUESTION_ID = ? ORDER BY\n"
                );
                lSql3.append(
                    "QUESTIONANSWER_ORDER\n"
                );
            lSql3.finish();

        // stmt_8 must run after stmt_4 because it binds %HASANSWERS_S% from that query. It yields
        // one row from DUAL with LOCK_OPTIES set to 'true' when HASANSWERS_S is 0, so a value of 0
        // gives 'true' and 1 gives 'false'. dialogSection prints that value as the answer table's
        // lock attribute.
        Sql lSql4 = newSql();
            lSql4.setId(
                "stmt_8" ); /* DICT-ATTR : sql_copy_roxml */
            lSql4.start();
                lSql4.addParameters(
                    resolve("%HASANSWERS_S%", Dialog.ESCAPING.NONE), /* DICT-ATTR : HASANSWERS_S */ // QUESTIONTYPE_HASANSWERS
                    Sql.InOutType.IN
                );
                lSql4.append( /* DICT-ATTR : doSelectSql */
                    "/*Lock antwoordopties*/ SELECT CASE WHEN ? = 0 THEN\n"
                );
                lSql4.append(
                    "'true' ELSE 'false' END \"LOCK_OPTIES\" FROM DUAL\n"
                );
            lSql4.finish();
    }

    /**
     * Presentation section
     */
    protected void dialogSection() {

        // Check role from annotations
        iAuthRoles = getAnnotation("role");
        // The same comma-delimited role check as in loadSection, applied again before any XML is
        // printed.
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info(
                "Current role: " +
                getRole()
            );
            log4j.info(
                "Required roles: " +
                iAuthRoles
            );
            if (
                lRole == null ||
                lRole.equals("")
            ) {
                throw new CheyenneAuthorizationException(
                    "Unauthorized for this dialogue. No active role found..."
                );
            };
            if (!(
                "," +
                iAuthRoles +
                "," ).contains(
                "," +
                lRole +
                ","
            )) {
                throw new CheyenneAuthorizationException(
                    "Unauthorized for this dialogue"
                );
            };
        }

        // Get current language index
        iLanguageIdx = getLanguageIdx(
            cLanguages
        );

        // Opens the diag root element. Attribute values are split across several print calls, so a
        // quote opened at the end of one call is closed at the start of the next. The name comes
        // from translation row 0. Column 0 of each row is the key and cLanguages has null at index
        // 0, so a language index of 2 ("en") selects "Delete question".
        print(
            "<diag " +
            "revision=\"$Revision: 1.2 $\" " +
            "name=\"" +
            /* TRANSLATION : XAMQuestionDelete.cap */
            cTranslations[
                0
            ][
                iLanguageIdx
            ] +
            "\" " +
            "klantlogo=\""
        );
            print(
                resolve(
                    "%COMM_LOGO%" /* DICT-ATTR : COMM_LOGO */ // Logo variabele
                )
            );
        print(
            "\" " +
            "id=\"" );
        print(
            resolve(
                "%cddid%"
            )
        );
        print(
            "\" " +
            "css=\"" );
        // Two-step lookup: %cmode% is resolved first and its value is used to build a second
        // placeholder name. For example, mode "web" yields "%web_CSS%", and that placeholder is
        // then resolved for the css attribute.
        print(
            resolve(
                "%" +
                resolve(
                    "%cmode%"
                ) +
                "_CSS%"
            )
        );
        print(
            "\" user=\"" );
        print(
            resolve(
                "%cusername%"
            )
        );
        print(
            "\" " +
            "base=\"" );
        print(
            resolve(
                "%DD_PUB_BASE_URL%"
            )
        );
        // The slash is printed right after the resolved base URL, so DD_PUB_BASE_URL is expected
        // without a trailing slash if a double slash is to be avoided.
        print(
            "/\" " +
            "sub_base=\"" );
            print(
                resolve("%DD_SUB_NAME%") ); /* DICT-ATTR : DD_SUB_NAME */ // Naam van huidige submap
        print("\">" );

            // The submit button's id "delete" is the target value submitSection tests for, so that
            // is what triggers the stored procedure. Cancel is a hard URL button and does not
            // submit.
            print( /* DICT-ATTR : doButtonbar */
                "<attrset>" +
                "<attr fieldtype=\"submit_button\" " +
                "id=\"delete\" " +
                "button_label=\"" +
                /* TRANSLATION : Delete.cmd */
                cTranslations[
                    1
                ][
                    iLanguageIdx
                ] +
                "\" " +
                "fspan=\"1\" " +
                "mode=\"bottom\">" );
                print(
                    "</attr>"
                );
                print(
                    "<attr fieldtype=\"hard_url_button\" " +
                    "id=\"back\" " +
                    "button_label=\"" +
                    /* TRANSLATION : Cancel.cmd */
                    cTranslations[
                        2
                    ][
                        iLanguageIdx
                    ] +
                    "\" " +
                    "fspan=\"1\" " +
                    "mode=\"bottom\">" );
                    print(
                        "<content>"
                    );
                        // The button URL is DD_URL followed directly by
                        // "=XAMQuestionOverview&amp;". The dialog name is therefore attached to
                        // whatever DD_URL ends with, with no separator added here.
                        print(
                            resolve("%DD_URL%") ); /* DICT-ATTR : DD_URL */ // Url van huidige dialogue
                    // The "&" is written as "&amp;" because the URL sits inside XML content.
                    print( /* DICT-ATTR : doUrlButton */
                        "=XAMQuestionOverview&amp;"
                    );
                    print( /* DICT-ATTR : doUrlButton */
                        "</content>"
                    );
                print( /* DICT-ATTR : doButtonbar */
                    "</attr>"
                );
            print( /* DICT-ATTR : doButtonbar */
                "</attrset>"
            );

            print("<attrset>");
                // The field id QUESTION_ID_F matches the %QUESTION_ID_F% placeholder that
                // submitSection binds to the delete call and to both usage queries. It shows the
                // id loaded by stmt_4.
                print(
                    "<attr fieldtype=\"labelfield\" " +
                    "id=\"QUESTION_ID_F\" " +
                    "label=\"" +
                    /* TRANSLATION : XAMQuestionId.sn */
                    cTranslations[
                        3
                    ][
                        iLanguageIdx
                    ] +
                    "\">"
                );
                    print(
                        "<content>"
                    );
                        print(
                            resolve(
                                "%QUESTION_ID_S%" /* DICT-ATTR : QUESTION_ID_S */
                            )
                        );
                    print(
                        "</content>"
                    );
                print(
                    "</attr>"
                );
            print("</attrset>");

            print("<attrset>");
                // A label field showing the question text from stmt_4, with display size 45 by 4
                // and a length rule of 0 to 50 characters declared in its validate attribute.
                print(
                    "<attr fieldtype=\"labelfield\" " +
                    "cols=\"45\" " +
                    "rows=\"4\" " +
                    "id=\"QUESTION_TEXT_F\" " +
                    "label=\"" +
                    /* TRANSLATION : XAMQuestiontext.sn */
                    cTranslations[
                        4
                    ][
                        iLanguageIdx
                    ] +
                    "\" " +
                    "lalign=\"right\" " +
                    "size=\"50\" " +
                    "validate=\"length|0|50\">"
                );
                    print(
                        "<content>"
                    );
                        print(
                            resolve(
                                "%QUESTION_TEXT_S%" /* DICT-ATTR : QUESTION_TEXT_S */
                            )
                        );
                    print(
                        "</content>"
                    );
                print(
                    "</attr>"
                );
            print("</attrset>");

            print("<attrset>");
                print(
                    "<attr fieldtype=\"stripe\" " +
                    "id=\"streep\" " +
                    "lspan=\"2\">"
                );
                print(
                    "</attr>"
                );
            print("</attrset>");

            print("<attrset>");
                // The table's lock attribute is the LOCK_OPTIES value from stmt_8, so it prints
                // 'true' when the question type reports zero answers and 'false' otherwise.
                print(
                    "<attr fieldtype=\"table_list\" " +
                    "id=\"ANSWER\" " +
                    "fspan=\"2\" " +
                    "lock=\""
                );
                    print(
                        resolve(
                            "%LOCK_OPTIES%" /* DICT-ATTR : LOCK_OPTIES */
                        )
                    );
                print(
                    "\">"
                );
                    print("<header>");
                        print(
                            /* TRANSLATION : XAMQuestionAnswerId.sn */
                            cTranslations[
                                5
                            ][
                                iLanguageIdx
                            ] );
                    print("</header>");
                    print("<header>");
                        print(
                            /* TRANSLATION : XAMQuestionAnswerValue.sn */
                            cTranslations[
                                6
                            ][
                                iLanguageIdx
                            ] );
                    print("</header>");
                    // Iterates the rows of stmt_6. Inside the loop, ANSWER_ID_S and ANSWER_VALUE_S
                    // resolve to the current row's values. A question with no answers produces no
                    // item elements, but the table and its two headers are still written.
                    Loop lLoop33 = newLoop();
                        lLoop33.setOver(
                            "stmt_6" );
                        lLoop33.start();
                            while(lLoop33.isTrue()) {
                                // The answer id is used both as the item value and as the first
                                // label, which fills the "answer number" column.
                                print("<item value=\"");
                                    print(
                                        resolve(
                                            "%ANSWER_ID_S%" /* DICT-ATTR : ANSWER_ID_S */
                                        )
                                    );
                                print(
                                    "\">"
                                );
                                    print("<label>");
                                        print(
                                            resolve("%ANSWER_ID_S%") ); /* DICT-ATTR : ANSWER_ID_S */
                                    print("</label>");
                                    print("<label>");
                                        print(
                                            resolve("%ANSWER_VALUE_S%") ); /* DICT-ATTR : ANSWER_VALUE_S */
                                    print("</label>");
                                print("</item>");
                            }
                        lLoop33.finish();
                    print("</attr>");
            print("</attrset>");

        // Closes the root element opened at the start of dialogSection. Every attrset and attr
        // printed above has already been closed by this point.
        print("</diag>");
    }

    /**
     * Submit section
     */
    protected void submitSection() {

        // Check role from annotations
        iAuthRoles = getAnnotation("role");
        // The same role check as the other sections, so a submit is refused on the same terms as
        // viewing.
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info(
                "Current role: " +
                getRole()
            );
            log4j.info(
                "Required roles: " +
                iAuthRoles
            );
            if (
                lRole == null ||
                lRole.equals("")
            ) {
                throw new CheyenneAuthorizationException(
                    "Unauthorized for this dialogue. No active role found..."
                );
            };
            if (!(
                "," +
                iAuthRoles +
                "," ).contains(
                "," +
                lRole +
                ","
            )) {
                throw new CheyenneAuthorizationException(
                    "Unauthorized for this dialogue"
                );
            };
        }

        // Get current language index
        iLanguageIdx = getLanguageIdx(
            cLanguages
        );

        // The comma wrapping means only a target exactly equal to "delete" matches, so ",del," or
        // ",deleted," is not contained. The procedure receives the question id as an IN parameter
        // and returns its outcome in P_RESULT.
        if (",delete,".contains(
            "," +
            getTarget() +
            "," )) {

            Sql lSql34 = newSql();
                lSql34.start();
                    lSql34.addParameters(
                        resolve("%QUESTION_ID_F%", Dialog.ESCAPING.NONE), /* DICT-ATTR : QUESTION_ID_F */ // QUESTION_ID
                        Sql.InOutType.IN
                    );
                    // Registered as OUT under the name P_RESULT, so its value can be read
                    // afterwards as %P_RESULT%.
                    lSql34.addParameters(
                        "P_RESULT", /* DICT-ATTR : P_RESULT */
                        Sql.InOutType.OUT
                    );
                    lSql34.append( /* DICT-ATTR : doSelectSql */
                        "BEGIN XAM_QUESTIONs.questiondelete( ?, ? ); END;\n"
                    );
                lSql34.finish();
        }

        // This runs after the procedure, under the same "delete" condition, and overwrites target
        // with "RES_" plus P_RESULT, with "RES_1" set as the Assign's default. A result of 3
        // becomes RES_3. Every later block tests getTarget() against RES_ values, so they act on
        // the value written here.
        if (",delete,".contains(
                "," +
                getTarget() +
                "," )) {

            // Route to RES_<result> of the delete procedure
            Assign lAssign35 = newAssign();
                lAssign35.setDefault(
                    "RES_1" );
                lAssign35.start();
                    lAssign35.assign(
                        "target", /* DICT-ATTR : target */
                        "RES_" +
                        resolve(
                            "%P_RESULT%", /* DICT-ATTR : P_RESULT */
                            Dialog.ESCAPING.NONE
                        ) +
                        ""
                    );
                lAssign35.finish();
        }

        // The result codes map to message rows as follows: RES_0 uses translation row 7, RES_1 row
        // 8, RES_2 row 9, and RES_3 row 10, each in the current language.
        if (",RES_0,".contains(
                "," +
                getTarget() +
                "," )) {

            Assign lAssign36 = newAssign();
                lAssign36.start();
                    lAssign36.assign(
                        "MSG", /* DICT-ATTR : MSG */
                        "" +
                        cTranslations[
                            7
                        ][
                            iLanguageIdx
                        ] +
                        ""
                    );
                lAssign36.finish();
        }

        if (",RES_1,".contains(
                "," +
                getTarget() +
                "," )) {

            Assign lAssign37 = newAssign();
                lAssign37.start();
                    lAssign37.assign(
                        "MSG", /* DICT-ATTR : MSG */
                        "" +
                        cTranslations[
                            8
                        ][
                            iLanguageIdx
                        ] +
                        ""
                    );
                lAssign37.finish();
        }

        if (",RES_2,".contains(
                "," +
                getTarget() +
                "," )) {

            Assign lAssign38 = newAssign();
                lAssign38.start();
                    lAssign38.assign(
                        "MSG", /* DICT-ATTR : MSG */
                        "" +
                        cTranslations[
                            9
                        ][
                            iLanguageIdx
                        ] +
                        ""
                    );
                lAssign38.finish();
        }

        // RES_3 sets the row 10 message first. The blocks below then run two queries and append a
        // further token to MSG.
        if (",RES_3,".contains(
                "," +
                getTarget() +
                "," )) {

            Assign lAssign39 = newAssign();
                lAssign39.start();
                    lAssign39.assign(
                        "MSG", /* DICT-ATTR : MSG */
                        "" +
                        cTranslations[
                            10
                        ][
                            iLanguageIdx
                        ] +
                        ""
                    );
                lAssign39.finish();
        }

        if (",RES_3,".contains(
                "," +
                getTarget() +
                "," )) {

            // For RES_3, aggregates the names of the forms whose context includes this question
            // into the single column VRL. The question id again comes from QUESTION_ID_F.
            Sql lSql40 = newSql();
                lSql40.start();
                    lSql40.append( /* DICT-ATTR : doSelectSql */
                        "SELECT\n"
                    );
                    lSql40.append(
                        "stringagg(VRL.FORM_NAME) \"VRL\"\n"
                    );
                    lSql40.append(
                        "FROM XAM_context_QUESTION Q, XAM_FORM VRL\n"
                    );
                    lSql40.append(
                        "WHERE VRL.context_ID = Q.context_ID\n"
                    );
                    lSql40.addParameters(
                        resolve("%QUESTION_ID_F%", Dialog.ESCAPING.NONE), /* DICT-ATTR : QUESTION_ID_F */ // QUESTION_ID
                        Sql.InOutType.IN
                    );
                    lSql40.append( /* DICT-ATTR : doSelectSql */
                        "AND Q.QUESTION_ID = ?\n"
                    );
                lSql40.finish();
        }

        if (",RES_3,".contains(
                "," +
                getTarget() +
                "," )) {

            // Same pattern for filters that hold a score for this question. DISTINCT keeps a
            // filter from being listed more than once when it has several score rows for the
            // question.
            Sql lSql41 = newSql();
                lSql41.start();
                    lSql41.append( /* DICT-ATTR : doSelectSql */
                        "SELECT\n"
                    );
                    lSql41.append(
                        "stringagg(DISTINCT FIL.FILTER_NAME) \"FIL\"\n"
                    );
                    lSql41.append(
                        "FROM XAM_FILTER_SCORE Q, XAM_FILTER FIL\n"
                    );
                    lSql41.append(
                        "WHERE FIL.FILTER_ID = Q.FILTER_ID\n"
                    );
                    lSql41.addParameters(
                        resolve("%QUESTION_ID_F%", Dialog.ESCAPING.NONE), /* DICT-ATTR : QUESTION_ID_F */ // QUESTION_ID
                        Sql.InOutType.IN
                    );
                    lSql41.append( /* DICT-ATTR : doSelectSql */
                        "AND Q.QUESTION_ID = ?\n"
                    );
                lSql41.finish();
        }

        if (",RES_3,".contains(
                "," +
                getTarget() +
                "," )) {
        }

        if (",RES_3,".contains(
                "," +
                getTarget() +
                "," )) {

            // Reads MSG back as it was set in the RES_3 block above and appends " @XAM_MES_023".
            // It therefore depends on that earlier assignment having run first.
            Assign lAssign43 = newAssign();
                lAssign43.start();
                    lAssign43.assign(
                        "MSG", /* DICT-ATTR : MSG */
                        "" +
                        resolve("%MSG%" /* DICT-ATTR : MSG */, Dialog.ESCAPING.NONE) +
                        " @XAM_MES_023"
                    );
                lAssign43.finish();
        }

        // For RES_1 to RES_3, redirects to XAMQuestionOverview with MSG URL-escaped so spaces and
        // symbols survive the query string. The return stops the method, so the RES_0 block below
        // is not reached.
        if (",RES_1,RES_2,RES_3,".contains(
                "," +
                getTarget() +
                "," )) {

            Redirect lRedirect44 = newRedirect();
                lRedirect44.start();
                    lRedirect44.append(
                        "cddid=" + /* DICT-ATTR : cddid */
                        "XAMQuestionOverview&MSG=" +
                        resolve(
                            "%MSG%", /* DICT-ATTR : MSG */
                            Dialog.ESCAPING.URL
                        ) +
                        ""
                    );
                lRedirect44.finish();
            return;
        }
        // RES_0 redirects the same way, to the same dialog with its own message. Any other target,
        // such as RES_4 from an unexpected result, sets no message and performs no redirect, and
        // the method simply ends.
        if (",RES_0,".contains(
                "," +
                getTarget() +
                "," )) {

            Redirect lRedirect45 = newRedirect();
                lRedirect45.start();
                    lRedirect45.append(
                        "cddid=" + /* DICT-ATTR : cddid */
                        "XAMQuestionOverview&MSG=" +
                        resolve(
                            "%MSG%", /* DICT-ATTR : MSG */
                            Dialog.ESCAPING.URL
                        ) +
                        ""
                    );
                lRedirect45.finish();
            return;
        }
    }

    /**
     * Languages
     */
    private static final String[] cLanguages = {
        null
        ,"nl" // Dutch
        ,"en" // English
    };

    /**
     * Translations
     */
    private static final String[][] cTranslations = {
        /* TRANSLATIONNO: 0 */ {
            "XAMQuestionDelete.cap" // [key]
            ,"Verwijder vraag" // [nl]
            ,"Delete question" // [en]
        }
        /* TRANSLATIONNO: 1 */ ,{
            "Delete.cmd" // [key]
            ,"Verwijder" // [nl]
            ,"Delete" // [en]
        }
        /* TRANSLATIONNO: 2 */ ,{
            "Cancel.cmd" // [key]
            ,"Annuleer" // [nl]
            ,"Cancel" // [en]
        }
        /* TRANSLATIONNO: 3 */ ,{
            "XAMQuestionId.sn" // [key]
            ,"Vraag id" // [nl]
            ,"Question id" // [en]
        }
        /* TRANSLATIONNO: 4 */ ,{
            "XAMQuestiontext.sn" // [key]
            ,"Formulering van de vraag" // [nl]
            ,"Formulate question" // [en]
        }
        /* TRANSLATIONNO: 5 */ ,{
            "XAMQuestionAnswerId.sn" // [key]
            ,"Antwoordnummer" // [nl]
            ,"Answerno." // [en]
        }
        /* TRANSLATIONNO: 6 */ ,{
            "XAMQuestionAnswerValue.sn" // [key]
            ,"Antwoordoptie" // [nl]
            ,"Question answer" // [en]
        }
        /* TRANSLATIONNO: 7 */ ,{
            "XAM_MES_007" // [key]
            ,"form succesvol opgeslagen." // [nl]
            ,"form succesvol opgeslagen." // [en]
        }
        /* TRANSLATIONNO: 8 */ ,{
            "XAM_MES_008" // [key]
            ,"Fout! form niet opgeslagen." // [nl]
            ,"Fout! form niet opgeslagen." // [en]
        }
        /* TRANSLATIONNO: 9 */ ,{
            "XAM_MES_004" // [key]
            ,"Fout! Ingevoerde waarden te lang." // [nl]
            ,"Fout! Ingevoerde waarden te lang." // [en]
        }
        /* TRANSLATIONNO: 10 */ ,{
            "XAM_MES_013" // [key]
            ,"Fout! Question nog in gebruik bij forms en/of filters" // [nl]
            ,"Fout! Question nog in gebruik bij forms en/of filters" // [en]
        }
    };
}
