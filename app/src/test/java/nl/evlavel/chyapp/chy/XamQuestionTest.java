/*
 * Drives the question screens end to end as an admin Browser session, checking each step twice:
 * once through the redirect location or page body, and once through SQL on the xam_question
 * tables. The add helper posts XAMQuestionAdd and reads the new id back by its text. The long
 * first test chains add, answers, edit, overview, keywords, copy, set, translations and delete on
 * the same rows, so each later step relies on the rows the earlier ones left. The other tests
 * write the usage links straight into the database, then check that the edit screen and
 * xam_questions.questiondelete react to them.
 */
package nl.evlavel.chyapp.chy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The question library, and the result codes of XAM_QUESTIONS it rests on. */
class XamQuestionTest
{
    /**
     * A field rather than a static, so under JUnit Jupiter's default per-method lifecycle each
     * test gets its own admin session.
     */
    private final Browser admin = Browser.admin();
    /**
     * Shared by all tests of a run and put into texts, names and keywords so that rows from
     * earlier runs are not matched; for example a remainder of 123456789 becomes "21i3v9" in base
     * 36.
     */
    private static final String SUFFIX = Long.toString(System.nanoTime() % 1000000000L, 36);

    /** Adds a question through XAMQuestionAdd and answers its new id. */
    private String add(String type, String text, String... more)
    {
        // Alternating field name and value pairs; every question added through this helper in one
        // run gets the same name "n" + SUFFIX.
        String[] f = { "target", "save", "F_QUESTIONTYPE_ID", type, "F_QUESTIONTEXT", text, "F_QUESTION_NAME", "n" + SUFFIX,
            "F_QUESTION_HELP", "help" };
        // The fixed pairs come first and the caller's extra pairs are appended after them, so more
        // is expected to hold whole name/value pairs as well.
        String[] all = new String[f.length + more.length];
        System.arraycopy(f, 0, all, 0, f.length);
        System.arraycopy(more, 0, all, f.length, more.length);
        Browser.Answer a = admin.post("XAMQuestionAdd", all);
        // A 303 redirect is how the screen signals a stored question; on failure the page body is
        // shown as the message.
        assertEquals(303, a.status(), a.body());
        // max() picks the newest question with this text, which is the one just added when a text
        // repeats.
        return Browser.rows("SELECT max(question_id) FROM xam_question WHERE question_text = ?", text).get(0);
    }

    /**
     * Forwards to Browser.rows so the test body can call rows(...) unqualified.
     */
    private static List<String> rows(String sql, Object... p)
    {
        return Browser.rows(sql, p);
    }

    @Test
    void x5QuestionsAddEditAnswersCopyKeywordsTranslateDelete()
    {
        assertTrue(admin.get("cddid=XAMQuestionMenu").body().contains("=XAMQuestionAdd"));
        // Two keywords made through the settings screen; their ids are then read back by name.
        admin.post("XAMSettings", "target", "newKEYWORD", "SETTING_TYPE", "KEYWORD", "F_SETTING_NAME", "K" + SUFFIX);
        admin.post("XAMSettings", "target", "newKEYWORD", "SETTING_TYPE", "KEYWORD", "F_SETTING_NAME", "L" + SUFFIX);
        String k1 = rows("SELECT keyword_id FROM xam_keyword WHERE keyword_name = ?", "K" + SUFFIX).get(0);
        String k2 = rows("SELECT keyword_id FROM xam_keyword WHERE keyword_name = ?", "L" + SUFFIX).get(0);
        assertTrue(admin.get("cddid=XAMQuestionAdd").body().contains("single_sel [Enkele keuze]"));

        // a single choice question goes on to its answers
        String text = "Kleur " + SUFFIX;
        // No help text is posted here, unlike in add, and the keyword k1 is chosen on the add form
        // itself.
        Browser.Answer added = admin.post("XAMQuestionAdd", "target", "save", "F_QUESTIONTYPE_ID", "5", "F_QUESTIONTEXT", text,
                "F_QUESTION_NAME", "kleur", "F_KEYWORD_ID", k1);
        String q = rows("SELECT question_id FROM xam_question WHERE question_text = ?", text).get(0);
        // startsWith because the feedback text after FEEDBACK_OK= is not fixed here; the id in the
        // redirect must be the one the database assigned.
        assertTrue(added.location().startsWith("cheyenne?cddid=XAMQuestionEdit&P_QUESTION_ID=" + q + "&FEEDBACK_OK=Opgeslagen"), added.location());
        assertTrue(admin.follow(added).body().contains(text));
        // Ids are carried as strings, so the parameter is cast to numeric to compare with the id
        // column.
        assertEquals(List.of(k1), rows("SELECT keyword_id FROM xam_question_keyword WHERE question_id = ?::numeric", q));

        // Each answer save returns to the same edit screen with no feedback parameter.
        for (String v : new String[] { "rood", "groen", "blauw" })
        {
            Browser.Answer a = admin.post("XAMQuestionEdit", "target", "saveanswer", "QUESTION_ID_F", q, "QUESTIONANSWER_VALUE_F", v);
            assertEquals("cheyenne?cddid=XAMQuestionEdit&P_QUESTION_ID=" + q, a.location());
        }
        String blue = rows("SELECT questionanswer_id FROM xam_questionanswer WHERE question_id = ?::numeric AND questionanswer_value = 'blauw'", q).get(0);
        // Answers are deleted by their own id, looked up by value; the edit page must then show
        // the other two and not blauw.
        admin.post("XAMQuestionEdit", "target", "deleteanswer", "QUESTION_ID_F", q, "QUESTIONANSWER", blue);
        String edit = admin.get("cddid=XAMQuestionEdit&P_QUESTION_ID=" + q).body();
        assertTrue(edit.contains("rood") && edit.contains("groen") && !edit.contains("blauw"), edit);

        // Saves new text and name while keeping the type at 5, which the later translation and
        // copy steps build on.
        Browser.Answer saved = admin.post("XAMQuestionEdit", "target", "save", "QUESTION_ID_F", q, "QUESTION_TEXT_F", text + "?",
                "QUESTION_NAME_F", "kleur2", "QUESTIONTYPE_F", "5");
        assertEquals("cheyenne?cddid=XAMQuestionEdit&P_QUESTION_ID=" + q, saved.location());
        assertEquals(List.of("kleur2"), rows("SELECT question_name FROM xam_question WHERE question_id = ?::numeric", q));

        // an open question goes to the overview, which lists both
        String open = add("1", "Opmerking " + SUFFIX);
        // Filtered on k1, the overview shows the edited question (now ending in "?") but not the
        // open one, which got no keyword.
        String overview = admin.get("cddid=XAMQuestionOverview&P_KEYWORD_ID=" + k1).body();
        assertTrue(overview.contains(text + "?") && !overview.contains("Opmerking " + SUFFIX), overview);
        assertTrue(admin.get("cddid=XAMQuestionById&P_QUESTION_ID=" + open).body().contains("Opmerking " + SUFFIX));
        // The search text holds a space, so it is URL-encoded before it goes into the query
        // string.
        assertTrue(admin.get("cddid=XAMQuestionSearch&P_SEARCH=" + Browser.enc("Opmerking " + SUFFIX)).body().contains("Opmerking " + SUFFIX));

        // keywords: drag one in, keep only it, attach another
        admin.post("XAMQuestionKeyword", "target", "AddNode", "P_QUESTION_ID", q, "KEYWORDS", k2);
        assertEquals(List.of(k1, k2), rows("SELECT keyword_id FROM xam_question_keyword WHERE question_id = ?::numeric ORDER BY 1", q));
        admin.post("XAMQuestionKeyword", "target", "save", "P_QUESTION_ID", q, "KEYWORD_ID_S", k2);
        assertEquals(List.of(k2), rows("SELECT keyword_id FROM xam_question_keyword WHERE question_id = ?::numeric", q));
        assertTrue(admin.get("cddid=XAMQuestionKeywordAttach&P_QUESTION_ID=" + q).body().contains(text + "?"));
        // Attach re-adds k1 and sends the browser back to the keyword screen, leaving two links.
        Browser.Answer attached = admin.post("XAMQuestionKeywordAttach", "target", "attach", "QUESTION_ID_F", q, "KEYWORD_F", k1);
        assertEquals("cheyenne?cddid=XAMQuestionKeyword&P_QUESTION_ID=" + q, attached.location());
        assertEquals(2, rows("SELECT 1 FROM xam_question_keyword WHERE question_id = ?::numeric", q).size());

        // a copy takes the answers and keywords along and forwards to its edit screen
        String copyScreen = admin.get("cddid=XAMQuestionCopy&P_QUESTION_ID=" + q).body();
        String copy = rows("SELECT max(question_id) FROM xam_question WHERE question_text = ?", text + "?").get(0);
        // The link in the page body is HTML-escaped, hence &amp; between the parameters.
        assertTrue(!copy.equals(q) && copyScreen.contains("XAMQuestionEdit&amp;P_QUESTION_ID=" + copy), copyScreen);
        // Only groen and rood are copied, since blauw was deleted above; ORDER BY 1 sorts them by
        // value.
        assertEquals(List.of("groen", "rood"), rows("SELECT questionanswer_value FROM xam_questionanswer WHERE question_id = ?::numeric ORDER BY 1", copy));
        assertEquals(2, rows("SELECT 1 FROM xam_question_keyword WHERE question_id = ?::numeric", copy).size());
        // saved with no keyword left, the copy keeps none
        admin.post("XAMQuestionKeyword", "target", "save", "P_QUESTION_ID", copy);
        assertEquals(0, rows("SELECT 1 FROM xam_question_keyword WHERE question_id = ?::numeric", copy).size());

        // a set holds the open question and the copy
        String set = add("8", "Set " + SUFFIX);
        // QUESTION_ATTACH is posted twice to attach two questions; set_order follows the order
        // they were posted in, open first.
        Browser.Answer a = admin.post("XAMQuestionDefineSet", "target", "attach", "P_QUESTION_ID", set, "QUESTION_ATTACH", open,
                "QUESTION_ATTACH", copy);
        assertEquals("cheyenne?cddid=XAMQuestionDefineSet&P_QUESTION_ID=" + set + "&cmode=", a.location());
        assertEquals(List.of(open, copy), rows("SELECT question_id FROM xam_question WHERE set_id = ?::numeric ORDER BY set_order", set));
        assertTrue(admin.follow(a).body().contains(" - Opmerking " + SUFFIX));
        admin.post("XAMQuestionDefineSet", "target", "detach", "P_QUESTION_ID", set, "QUESTION_DETACH", open);
        assertEquals(List.of(copy), rows("SELECT question_id FROM xam_question WHERE set_id = ?::numeric", set));

        // translations: English kept apart, Dutch (the default language) written into the question
        assertTrue(admin.get("cddid=XAMQuestionLang&P_QUESTION_ID=" + q).body().contains("rood"));
        String red = rows("SELECT questionanswer_id FROM xam_questionanswer WHERE question_id = ?::numeric AND questionanswer_value = 'rood'", q).get(0);
        // Fields are keyed per language as <lang>_TEXT, _NAME and _HELP, and answer translations
        // as <lang>_<answer id>_value.
        Browser.Answer lang = admin.post("XAMQuestionLang", "target", "save", "P_QUESTION_ID", q, "en_TEXT", "Colour?", "en_NAME", "colour",
                "en_HELP", "", "nl_TEXT", "Kleur?", "nl_NAME", "kleur", "nl_HELP", "", "en_" + red + "_value", "red");
        assertTrue(lang.location().startsWith("cheyenne?cddid=XAMQuestionOverview&FEEDBACK_OK="), lang.location());
        assertEquals(List.of("Colour?"), rows("SELECT question_text FROM xam_question_lang WHERE question_id = ?::numeric AND lang = 'en'", q));
        // The Dutch text lands in xam_question itself, while the English text goes to
        // xam_question_lang.
        assertEquals(List.of("Kleur?"), rows("SELECT question_text FROM xam_question WHERE question_id = ?::numeric", q));
        assertEquals(List.of("red"), rows("SELECT questionanswer_value FROM xam_questionanswer_lang WHERE questionanswer_id = ?::numeric AND lang = 'en'", red));

        // delete: the open question goes, with its keywords
        Browser.Answer deleted = admin.post("XAMQuestionDelete", "target", "delete", "QUESTION_ID_F", open);
        assertTrue(deleted.location().startsWith("cheyenne?cddid=XAMQuestionOverview&MSG="), deleted.location());
        assertEquals(List.of(), rows("SELECT 1 FROM xam_question WHERE question_id = ?::numeric", open));
    }

    /**
     * An empty question name is refused, and the posted text comes back in the redirect so the
     * form can show it again.
     */
    @Test
    void addRefusesAnEmptyNameAndKeepsTheInput()
    {
        // a keyword chosen: no link is written for the refused question
        String keyword = rows("INSERT INTO xam_keyword (keyword_name) VALUES (?) RETURNING keyword_id", "Zonder " + SUFFIX).get(0);
        Browser.Answer a = admin.post("XAMQuestionAdd", "target", "save", "F_QUESTIONTYPE_ID", "1", "F_QUESTIONTEXT", "Zonder naam",
                "F_QUESTION_NAME", "", "F_KEYWORD_ID", keyword);
        assertTrue(a.location().startsWith("cheyenne?cddid=XAMQuestionAdd&P_QUESTIONTEXT=Zonder"), a.location());
        assertTrue(a.location().contains("FEEDBACK_ERROR=Fout"), a.location());
        assertTrue(admin.follow(a).body().contains("Zonder naam"));
        // The refused save must not write a keyword link, even though a keyword was posted.
        assertEquals(List.of(), rows("SELECT 1 FROM xam_question_keyword WHERE keyword_id = ?::numeric", keyword));
    }

    /** The type of a question on a form stays; a question in a filter cannot be deleted; a delete detaches its set. */
    @Test
    void questionsInUseKeepTheirTypeAndStay()
    {
        // The question is linked to a context directly in SQL, which is what puts it on a form.
        String q = add("5", "In gebruik " + SUFFIX);
        String context = rows("INSERT INTO xam_context (context_name) VALUES ('xam1') RETURNING context_id").get(0);
        rows("INSERT INTO xam_context_question (context_id, question_id) VALUES (?::numeric, ?::numeric)", context, q);
        // Changing the type from 5 to 6 is refused with an error text in the redirect, and the
        // stored type stays 5.
        Browser.Answer a = admin.post("XAMQuestionEdit", "target", "save", "QUESTION_ID_F", q, "QUESTION_TEXT_F", "x",
                "QUESTION_NAME_F", "x", "QUESTIONTYPE_F", "6");
        assertTrue(a.location().contains("&FEEDBACKERRORTEXT=De vraag wordt al gebruikt in een formulier"), a.location());
        assertEquals(List.of("5"), rows("SELECT questiontype_id FROM xam_question WHERE question_id = ?::numeric", q));
        // Called directly, questiondelete returns 3 for this question, which is linked to a
        // context.
        assertEquals(List.of("3"), rows("SELECT p_result FROM xam_questions.questiondelete(?::numeric)", q));

        String filter = rows("INSERT INTO xam_filter (filter_name) VALUES ('xam1') RETURNING filter_id").get(0);
        String loose = add("1", "Filtervraag " + SUFFIX);
        // A filter score row blocks the delete: the screen post leaves the question in place.
        rows("INSERT INTO xam_filter_score (filter_id, question_id) VALUES (?::numeric, ?::numeric)", filter, loose);
        admin.post("XAMQuestionDelete", "target", "delete", "QUESTION_ID_F", loose);
        assertEquals(1, rows("SELECT 1 FROM xam_question WHERE question_id = ?::numeric", loose).size());

        String set = add("8", "Losse set " + SUFFIX);
        String member = add("1", "Lid " + SUFFIX);
        // question_attach_sub puts the member into the set; deleting the set returns 0 and leaves
        // the member with a NULL set_id.
        rows("SELECT xam_questions.question_attach_sub(?::numeric, ?::numeric, NULL)", member, set);
        assertEquals(List.of("0"), rows("SELECT p_result FROM xam_questions.questiondelete(?::numeric)", set));
        assertEquals(1, rows("SELECT 1 FROM xam_question WHERE question_id = ?::numeric AND set_id IS NULL", member).size());
    }
}
