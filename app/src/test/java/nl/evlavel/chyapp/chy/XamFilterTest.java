/*
 * Walks the filter screens end to end as admin and as a docent. Private helpers insert the
 * questions, forms, subjects and intakes straight into the database and return the new ids as
 * strings. They run in the order question, form, subject, intake, because an intake needs both the
 * form's context and the subject. Each test then drives a screen with get or post and checks the
 * redirect location or the rows left behind. Score rows are read as one joined string per row,
 * ordered by filter_score_id, so the order they were inserted in is the order compared.
 */
package nl.evlavel.chyapp.chy;

import static nl.evlavel.chyapp.chy.Browser.one;
import static nl.evlavel.chyapp.chy.Browser.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Filters, matching subjects against a filter, and the scoring rules. */
class XamFilterTest
{
    /**
     * Every screen here runs as admin except in matchJob, which signs in a docent and a user of
     * its own.
     */
    private final Browser admin = Browser.admin();
    /**
     * The nanosecond clock in base 36; JUnit builds a fresh instance per test method, so each test
     * suffixes its names with its own tag and can find its rows by name in a database shared with
     * earlier runs.
     */
    private final String tag = Long.toString(System.nanoTime(), 36);

    /**
     * Follows one filter through its whole life: add, attach questions, weigh them, detach one,
     * rename and delete, checking the redirect after each post and the xam_filter_score rows it
     * leaves.
     */
    @Test
    void filterJob()
    {
        assertTrue(admin.get("cddid=XAMMenuTop").body().contains("=XAMFilterMenu"));
        String menu = admin.get("cddid=XAMFilterMenu").body();
        assertTrue(menu.contains("XAMFilterAdd") && menu.contains("XAMFilterOverview"), menu);
        // The shared keyword lets the attach screen, opened with P_KEYWORD_ID, offer both
        // questions.
        String keyword = one("INSERT INTO xam_keyword (keyword_name) VALUES (?) RETURNING keyword_id", "kw" + tag);
        String colour = question(5, "Kleur " + tag, keyword, "Rood", "Blauw");
        String age = question(2, "Leeftijd " + tag, keyword);

        Browser.Answer added = admin.post("XAMFilterAdd", "target", "save", "F_FILTER_NAME", "Fi " + tag, "F_DESCRIPTION", "d");
        // The new id is read back by name and description, because the redirect can only be
        // compared once the id is known.
        String filter = one("SELECT filter_id FROM xam_filter WHERE filter_name = ? AND filter_description = 'd'", "Fi " + tag);
        // Saving redirects to the attach screen for the new id, with the feedback form-encoded and
        // a trailing '&'.
        assertEquals("cheyenne?cddid=XAMFilterQuestionAttach&P_FILTER_ID=" + filter + "&FEEDBACK_OK=Filter+succesvol+opgeslagen&",
            added.location());
        String screen = "XAMFilterQuestionAttach&P_FILTER_ID=" + filter + "&P_KEYWORD_ID=" + keyword;
        String offered = admin.get("cddid=" + screen).body();
        assertTrue(offered.contains("Kleur " + tag) && offered.contains("Leeftijd " + tag), offered);

        // attach both questions, posted as the screen prints its form: the choice question gives a row per
        // option; nothing ticked is refused
        assertEquals("cheyenne?cddid=XAMFilterQuestionAttach&P_FILTER_ID=" + filter + "&MSG=", admin.post(screen,
            "target", "attach", "FILTER_ID_F", filter, "FORM_F", colour, "FORM_F", age).location());
        // With no FORM_F ticked, the same redirect carries a MSG text instead of an empty one, and
        // nothing is attached, as the three rows below show.
        assertEquals("cheyenne?cddid=XAMFilterQuestionAttach&P_FILTER_ID=" + filter + "&MSG=Niks+geselecteerd%21",
            admin.post(screen, "target", "attach", "FILTER_ID_F", filter).location());
        // The three ids in insertion order: Rood, Blauw, then the age row.
        List<String> scores = rows("SELECT filter_score_id FROM xam_filter_score WHERE filter_id = ? ORDER BY filter_score_id", filter);
        // The choice question got one row per option, in option order, with the option as its
        // primary answer; the open age question got a single row with no primary answer.
        assertEquals(List.of(colour + ":Rood", colour + ":Blauw", age + ":"), rows("SELECT question_id || ':' || coalesce(primary_answer, '') "
            + "FROM xam_filter_score WHERE filter_id = ? ORDER BY filter_score_id", filter));

        // weigh them: Blauw 3, age between 18 and 30 worth 5
        String show = admin.get("cddid=XAMFilterShow&P_FILTER_ID=" + filter).body();
        // Only the age row offers a secondary answer field, which the between condition uses, and
        // conditions default to 1.
        assertTrue(show.contains("Rood") && show.contains(scores.get(2) + "_SECONDARY_ANSWER") && show.contains("default=\"1\""), show);
        // Only the Blauw and age rows are posted. FILTER_SCORE_ID_S lists the rows to save, and
        // each field is named by its row id plus a suffix; condition 7 with 18 and 30 sets the age
        // range.
        assertEquals("cheyenne?cddid=XAMFilterOverview&MSG=&", admin.post("XAMFilterShow", "target", "save",
            "FILTER_SCORE_ID_S", scores.get(1), scores.get(1) + "_PRIMARY_ANSWER", "Blauw", scores.get(1) + "_SCORE", "3",
            scores.get(1) + "_CONDITION", "1", scores.get(1) + "_SECONDARY_ANSWER", "",
            "FILTER_SCORE_ID_S", scores.get(2), scores.get(2) + "_PRIMARY_ANSWER", "18", scores.get(2) + "_SCORE", "5",
            scores.get(2) + "_CONDITION", "7", scores.get(2) + "_SECONDARY_ANSWER", "30").location());
        // Rood was not posted, so it keeps score 0, the default condition 1 and no secondary
        // answer.
        assertEquals(List.of("Rood:0:1:", "Blauw:3:1:", "18:5:7:30"), rows("SELECT coalesce(primary_answer, '') || ':' || score || ':' "
            + "|| condition_id || ':' || coalesce(secondary_answer, '') FROM xam_filter_score WHERE filter_id = ? ORDER BY filter_score_id", filter));
        String overview = admin.get("cddid=XAMFilterOverview").body();
        assertTrue(overview.contains("Fi " + tag) && overview.contains("XAMFilterShow&amp;P_FILTER_ID=" + filter), overview);

        // the filter's questions; detach the option Rood
        assertTrue(admin.get("cddid=XAMFilterQuestion&P_FILTER_ID=" + filter).body().contains("ligt tussen"));
        // FILTER_F names a score row, not a question, so only the Rood option goes and the Blauw
        // and age rows stay, which the count of 2 confirms.
        Browser.Answer detached = admin.post("XAMFilterQuestion", "target", "detach", "FILTER_ID_F", filter, "FILTER_F", scores.get(0));
        assertEquals("cheyenne?cddid=XAMFilterQuestion&P_FILTER_ID=" + filter + "&MSG=", detached.location());
        assertEquals(200, admin.follow(detached).status());
        assertEquals(List.of("2"), rows("SELECT count(*) FROM xam_filter_score WHERE filter_id = ?", filter));

        // rename, then delete with its rows
        assertTrue(admin.get("cddid=XAMFilterEdit&P_FILTER_ID=" + filter).body().contains("Fi " + tag));
        // The rename posts the id with the new name and description, and the row below must hold
        // both.
        assertEquals("cheyenne?cddid=XAMFilterOverview&FEEDBACK_OK=Filter+opgeslagen&", admin.post("XAMFilterEdit", "target", "save",
            "FILTER_ID_F", filter, "FILTER_NAME_F", "Fi2 " + tag, "DESCRIPTION_F", "d2").location());
        assertEquals(List.of("Fi2 " + tag + "|d2"), rows("SELECT filter_name || '|' || filter_description FROM xam_filter WHERE filter_id = ?", filter));
        // The delete confirmation lists the filter's questions before anything is removed.
        assertTrue(admin.get("cddid=XAMFilterDelete&P_FILTER_ID=" + filter).body().contains("Leeftijd " + tag));
        assertTrue(admin.post("XAMFilterDelete", "target", "delete", "FILTER_ID_F", filter).location()
            .startsWith("cheyenne?cddid=XAMFilterOverview&FEEDBACK_OK="));
        // Deleting the filter also removed its score rows.
        assertEquals(List.of("0"), rows("SELECT count(*) FROM xam_filter_score WHERE filter_id = ?", filter));
    }

    /**
     * Builds filters three ways: from a form, from an intake, and as a copy of another filter,
     * then compares their score rows.
     */
    @Test
    void filtersFromFilterFormAndIntake()
    {
        String colour = question(5, "Kleur " + tag, null, "Rood", "Blauw");
        String age = question(2, "Leeftijd " + tag, null);
        String form = form("Vl " + tag, colour, age);
        String subject = subject("user", "s" + tag);
        // The subject answers Blauw and 25, and these answers decide the scores the intake-based
        // filter gets.
        intake(form, subject, colour, option(colour, "Blauw"), age, "25");

        // ITEMS_PER_PAGE is set high so the new form lands on the one page however many rows
        // earlier runs left.
        assertTrue(admin.get("cddid=XAMFilterFromForm&ITEMS_PER_PAGE=100000").body().contains("Vl " + tag));
        assertEquals("cheyenne?cddid=XAMFilterFromForm&FEEDBACK_OK=Filter+opgeslagen&", admin.post("XAMFilterFromForm", "target", "save",
            "FILTER_NAME_F", "Ff " + tag, "DESCRIPTION_F", "", "FORM_ID_F", form).location());
        String fromForm = one("SELECT filter_id FROM xam_filter WHERE filter_name = ?", "Ff " + tag);
        // From a form, every option and each open question get a row scored 0, and the open
        // question has no primary answer.
        assertEquals(List.of(colour + ":Rood:0", colour + ":Blauw:0", age + "::0"), scoreRows(fromForm));

        String intake = one("SELECT intake_id FROM xam_intake WHERE subject_id = ?", subject);
        // The intake list prints the id as a cell's whole text, hence the '>' and '<' around it.
        assertTrue(admin.get("cddid=XAMFilterFromIntake&ITEMS_PER_PAGE=100000").body().contains(">" + intake + "<"));
        admin.post("XAMFilterFromIntake", "target", "save", "FILTER_NAME_F", "Fa " + tag, "DESCRIPTION_F", "", "INTAKE_ID_F", intake);
        String fromIntake = one("SELECT filter_id FROM xam_filter WHERE filter_name = ?", "Fa " + tag);
        // From an intake, the rows the subject's answers match score 1: Blauw but not Rood, and
        // the age row takes the answer 25 as its primary answer.
        assertEquals(List.of(colour + ":Rood:0", colour + ":Blauw:1", age + ":25:1"), scoreRows(fromIntake));

        assertTrue(admin.get("cddid=XAMFilterFromFilter&ITEMS_PER_PAGE=100000").body().contains("Fa " + tag));
        admin.post("XAMFilterFromFilter", "target", "save", "FILTER_NAME_F", "Fc " + tag, "DESCRIPTION_F", "", "FILTER_ID_F", fromIntake);
        // The copy repeats the source's rows, with the same questions, answers and scores in the
        // same order.
        assertEquals(scoreRows(fromIntake), scoreRows(one("SELECT filter_id FROM xam_filter WHERE filter_name = ?", "Fc " + tag)));
    }

    /**
     * Each refused save redirects back to its own screen, with the typed name and description as
     * P_ parameters and a FEEDBACK_ERROR text, and writes nothing.
     */
    @Test
    void emptyNamesAndMissingFiltersAreRefused()
    {
        assertEquals("cheyenne?cddid=XAMFilterAdd&P_FILTER_NAME=&P_DESCRIPTION=d&FEEDBACK_ERROR=Fout%21+form+niet+opgeslagen.&",
            admin.post("XAMFilterAdd", "target", "save", "F_FILTER_NAME", "", "F_DESCRIPTION", "d").location());
        // the copy screens reopen with what was typed
        assertEquals("cheyenne?cddid=XAMFilterFromForm&P_FILTER_NAME=&P_DESCRIPTION=x+" + tag + "&FEEDBACK_ERROR=Fout%21+Filter+niet+opgeslagen&",
            admin.post("XAMFilterFromForm", "target", "save", "FILTER_NAME_F", "", "DESCRIPTION_F", "x " + tag, "FORM_ID_F", "").location());
        assertEquals("cheyenne?cddid=XAMFilterFromFilter&P_FILTER_NAME=n" + tag + "&P_DESCRIPTION=&FEEDBACK_ERROR=Fout%21+Filter+niet+opgeslagen&",
            admin.post("XAMFilterFromFilter", "target", "save", "FILTER_NAME_F", "n" + tag, "DESCRIPTION_F", "", "FILTER_ID_F", "").location());
        // An intake id of -1 matches no intake; only the start of the location is compared.
        assertTrue(admin.post("XAMFilterFromIntake", "target", "save", "FILTER_NAME_F", "n" + tag, "INTAKE_ID_F", "-1").location()
            .startsWith("cheyenne?cddid=XAMFilterFromIntake&P_FILTER_NAME=n" + tag + "&P_DESCRIPTION=&FEEDBACK_ERROR="));
        // None of the refused copies under the name n plus tag made a filter.
        assertEquals(List.of("0"), rows("SELECT count(*) FROM xam_filter WHERE filter_name = ?", "n" + tag));

        // xam_filteradd makes a filter directly, with NULL passed as its description, and returns
        // its id as p_new_id.
        String filter = one("SELECT p_new_id FROM xam_filteradd(?, NULL)", "Keep " + tag);
        // An empty name on edit is refused, and the filter keeps its old name.
        assertEquals("cheyenne?cddid=XAMFilterEdit&P_FILTER_ID=" + filter + "&FEEDBACK_ERROR=Fout%21+Doelgroep+niet+opgeslagen&",
            admin.post("XAMFilterEdit", "target", "save", "FILTER_ID_F", filter, "FILTER_NAME_F", "").location());
        assertEquals(List.of("Keep " + tag), rows("SELECT filter_name FROM xam_filter WHERE filter_id = ?", filter));
        // Deleting a missing id returns to the overview with a message code as the error, its '@'
        // form-encoded.
        assertEquals("cheyenne?cddid=XAMFilterOverview&FEEDBACK_ERROR=%40XAM_MES_017",
            admin.post("XAMFilterDelete", "target", "delete", "FILTER_ID_F", "-1").location());
    }

    /**
     * Scores two subjects against one filter, then reads the result on the docent's search
     * screens, the chart, the PDF and a user's own popup.
     */
    @Test
    void matchJob()
    {
        // Type 6 takes several options, so ann's answer joins two option ids with a comma.
        String colour = question(6, "Kleuren " + tag, null, "Rood", "Blauw", "Groen");
        String age = question(2, "Leeftijd " + tag, null);
        String form = form("Vl " + tag, colour, age);
        String ann = subject("user", "ann" + tag);
        String bob = subject("user", "bob" + tag);
        intake(form, ann, colour, option(colour, "Rood") + "," + option(colour, "Blauw"), age, "25");
        intake(form, bob, colour, option(colour, "Groen"), age, "40");
        // Rood 2 + Blauw 3 (multiple choice: summed), age 18..30 worth 5: maximum 10; ann 10, bob 0
        String filter = one("SELECT p_new_id FROM xam_filteradd(?, 'beschrijving')", "Match " + tag);
        // The UPDATEs below rely on the choice question having one row per option, with the option
        // as its primary answer.
        rows("SELECT xam_filter_score_add(?, ?), xam_filter_score_add(?, ?)", filter, colour, filter, age);
        // Groen falls through to the ELSE branch and keeps 0, so bob's colour answer earns
        // nothing.
        rows("UPDATE xam_filter_score SET score = CASE primary_answer WHEN 'Rood' THEN 2 WHEN 'Blauw' THEN 3 ELSE 0 END WHERE filter_id = ?", filter);
        rows("UPDATE xam_filter_score SET primary_answer = '18', secondary_answer = '30', score = 5, condition_id = 7 "
            + "WHERE filter_id = ? AND question_id = ?", filter, age);

        // as a docent: subjects for a filter, best first, each linking its detail
        Browser docent = new Browser(user("docent", "doc" + tag), "pw");
        // user returns the name, which is the login, and every user made here has the password pw.
        String subjects = docent.get("cddid=XAMMatchSearchSubject&P_FILTER_ID=" + filter).body();
        int annAt = subjects.indexOf("ann" + tag);
        // Labels read score(maximum): ann with 10(10) comes before bob with 0(10), and ann's row
        // links to her detail.
        assertTrue(annAt > 0 && annAt < subjects.indexOf("bob" + tag) && subjects.contains("<label>10(10)</label>")
            && subjects.contains("<label>0(10)</label>")
            && subjects.contains("XAMMatchSearchSubjectDetail&amp;P_SUBJECT_ID=" + ann + "&amp;P_FILTER_ID=" + filter), subjects);
        // The search post only redirects to the same screen for the chosen filter.
        assertEquals("cheyenne?cddid=XAMMatchSearchSubject&P_FILTER_ID=" + filter,
            docent.post("XAMMatchSearchSubject", "target", "search", "FILTER_ID_F", filter).location());
        String detail = docent.get("cddid=XAMMatchSearchSubjectDetail&P_SUBJECT_ID=" + bob + "&P_FILTER_ID=" + filter).body();
        assertTrue(detail.contains("XAMMatchSearchSubjectDetailChart&amp;P_FILTER_ID=" + filter + "&amp;P_SUBJECT_ID=" + bob), detail);
        // the chart: one slice per question, and what the subject misses of the maximum
        String chart = docent.get("cddid=XAMMatchSearchSubjectDetailChart&P_FILTER_ID=" + filter + "&P_SUBJECT_ID=" + ann + "&cmode=chart").body();
        // ann's chart names the question together with both of her answers.
        assertTrue(chart.contains("Kleuren " + tag + " : Rood, Blauw") && chart.contains("<header>Voldoet niet</header>"
            + "<item value=\"\"><label>5</label><label>5</label><label>0</label></item>"), chart);
        // bob's chart shows him missing all 10 points of the maximum.
        assertTrue(docent.get("cddid=XAMMatchSearchSubjectDetailChart&P_FILTER_ID=" + filter + "&P_SUBJECT_ID=" + bob)
            .body().contains("<label>10</label></item>"));

        // the docent chooses a subject and sees its filters; the detail prints
        String form1 = docent.get("cddid=XAMMatchSearchForm").body();
        // The subject picker lists ann by id and name.
        assertTrue(form1.contains("value=\"" + ann + "\" label=\"ann" + tag + "\""), form1);
        Browser.Answer searched = docent.post("XAMMatchSearchForm", "target", "search", "SUBJECT_ID_F", ann);
        assertEquals("cheyenne?cddid=XAMMatchSearchForm&P_SUBJECT_ID=" + ann, searched.location());
        String found = docent.follow(searched).body();
        // The filter is shown with its description in brackets, and its bar is at 100% because ann
        // earns 10 of 10.
        assertTrue(found.contains("Match " + tag + " (beschrijving)") && found.contains("width: 100%"), found);
        String formDetail = docent.get("cddid=XAMMatchSearchFormDetail&P_SUBJECT_ID=" + ann + "&P_FILTER_ID=" + filter).body();
        // The age answer 25 is printed next to the 5 points it earned.
        assertTrue(formDetail.contains("<label>25</label><label>5</label>"), formDetail);
        Browser.Answer print = docent.post("XAMMatchSearchFormDetail", "target", "printen", "FILTER_ID_S", filter);
        // Printing redirects to the PDF screen in the functielijstpdf mode, and following it
        // prints the answered option Blauw.
        assertEquals("cheyenne?cddid=XAMMatchSearchFormDetailPDF&P_FILTER_ID=" + filter + "&cmode=functielijstpdf", print.location());
        assertTrue(docent.follow(print).body().contains("Blauw"));

        // a user sees the filters matched by their own answers
        String popup = new Browser("bob" + tag, "pw").get("cddid=XAMMatchSearchFormPopup&S_FILTER_ID=" + filter).body();
        // bob signs in himself, and his bar is 0% because his answers earn none of the 10 points.
        assertTrue(popup.contains("XAMMatchSearchFormDetail&amp;P_SUBJECT_ID=" + bob + "&amp;P_FILTER_ID=" + filter)
            && popup.contains("Match " + tag) && popup.contains("width: 0%"), popup);
    }

    @Test
    void conditionsCompareNumbersDatesTextAndOptions()
    {
        String born = question(3, "Geboren " + tag, null);
        String city = question(4, "Stad " + tag, null);
        String pick = question(5, "Keuze " + tag, null, "Ja", "Nee");
        String form = form("C " + tag, born, city, pick);
        String s = subject("user", "c" + tag);
        // Dates are written as DD-MM-YYYY, the format intake passes to save_intake; the option is
        // answered in a second intake call.
        intake(form, s, born, "15-03-1990", city, "Utrecht");
        intake(form, s, pick, option(pick, "Nee"));
        String filter = one("SELECT p_new_id FROM xam_filteradd(?, NULL)", "C " + tag);
        // condition ids: 1 =, 2 <>, 3 <, 5 >, 6 >=, 7 between
        String[][] rules = { { born, "3", "01-01-2000", "1" }, { born, "5", "01-01-2000", "2" }, { city, "1", "utrecht", "4" },
            { city, "2", "Utrecht", "8" }, { pick, "2", "", "16" } };
        // Each rule is question, condition id, primary answer and score; the scores are distinct
        // powers of two, so every total shows which rules matched.
        for (String[] r : rules)
            rows("INSERT INTO xam_filter_score (filter_id, question_id, condition_id, primary_answer, score) VALUES (?, ?, ?, ?, ?)",
                filter, r[0], r[1], r[2], r[3]);
        // The option rule compares by answer_id, so its primary answer stays empty and the Ja
        // option's id is set afterwards.
        rows("UPDATE xam_filter_score SET answer_id = ? WHERE question_id = ?", option(pick, "Ja"), pick);
        // born before 2000 (1, not after: 2), the city without regard to case (4, not 8), not "Ja" (16)
        assertEquals(List.of("1/2", "4/8", "16/16"), rows("SELECT score || '/' || maxscore FROM xam_get_matchdetail(?, ?) ORDER BY question_id", s, filter));
        // The maxima 2 and 8 are each question's highest rule score, not the sum of its rules; in
        // total 1+4+16 = 21 of 2+8+16 = 26, and 21/26 ≈ 80.8 gives 81 percent.
        assertEquals(List.of("21|26|81"), rows("SELECT score || '|' || maxscore || '|' || percentage FROM xam_get_matches_bysubject(?) "
            + "WHERE filter_id = ?", s, filter));
    }

    /**
     * Gives one question:primary answer:score string per score row, in insertion order, so two
     * filters can be compared row for row; a missing primary answer shows as empty.
     */
    private List<String> scoreRows(String filter)
    {
        return rows("SELECT question_id || ':' || coalesce(primary_answer, '') || ':' || score FROM xam_filter_score WHERE filter_id = ? "
            + "ORDER BY filter_score_id", filter);
    }

    /** A question of a type, with a keyword when given and its options in order. */
    private String question(int type, String text, String keyword, String... options)
    {
        // The text serves as both the question's name and its text, and the new id is read from
        // RETURNING.
        String q = one("INSERT INTO xam_question (questiontype_id, question_name, question_text) VALUES (?, ?, ?) RETURNING question_id",
            type, text, text);
        if (keyword != null) rows("INSERT INTO xam_question_keyword (question_id, keyword_id) VALUES (?, ?)", q, keyword);
        // Orders start at 1, so the options list in the order given.
        for (int i = 0; i < options.length; i++)
            rows("INSERT INTO xam_questionanswer (question_id, questionanswer_value, questionanswer_order) VALUES (?, ?, ?)", q, options[i], i + 1);
        return q;
    }

    private String option(String question, String value)
    {
        // Finds an option's id by question and value, so the value must be one the question was
        // made with.
        return one("SELECT questionanswer_id FROM xam_questionanswer WHERE question_id = ? AND questionanswer_value = ?", question, value);
    }

    private String form(String name, String... questions)
    {
        // The form's context id is read back from xam_form below, joining each question to that
        // context.
        String form = one("SELECT p_form_id FROM xam_forms.formaddedit(NULL, ?, 'f', 0, NULL)", name);
        // Questions get display orders 1, 2, ... in the order given.
        for (int i = 0; i < questions.length; i++)
            rows("INSERT INTO xam_context_question (context_id, question_id, display_order) "
                + "SELECT context_id, ?, ? FROM xam_form WHERE form_id = ?", questions[i], i + 1, form);
        return form;
    }

    /** A user of a role (password pw); their questionnaire subject's id. */
    private String subject(String role, String name)
    {
        user(role, name);
        // The test relies on a new user having a USER subject described by the user's name, which
        // this query finds.
        return one("SELECT subject_id FROM xam_subject WHERE type = 'USER' AND subject_description = ?", name);
    }

    private String user(String role, String name)
    {
        // useraddedit must answer 0; the role id is looked up from its code, and the name is also
        // passed as the fifth argument.
        assertEquals("0", one("SELECT p_result FROM dmo_authorization.useraddedit(NULL, ?, 'pw', "
            + "(SELECT role_id FROM dmo_roles WHERE role_code = ?), ?, 1)", name, role, name));
        return name;
    }

    /** An intake of the form's context about the subject with answers: question, value, question, value ... */
    private void intake(String form, String subject, String... answers)
    {
        // The intake is made for the context of the form with the given id, found by joining
        // xam_form.
        String intake = one("SELECT i.p_intake_id FROM xam_form f, xam_intakes.intakeaddedit(NULL, f.context_id, ?, NULL, NULL) i "
            + "WHERE f.form_id = ?", subject, form);
        // Answers come in pairs, question then value, and an odd count reads past the array end.
        // Each pair is saved as one dialog_answer_t row with dates read as DD-MM-YYYY, and the
        // save must answer 0.
        for (int i = 0; i < answers.length; i += 2)
            assertEquals("0", one("SELECT p_result FROM xam_intakes.save_intake(ARRAY[ROW(?, ?, NULL, NULL, ?)::xam_intakes.dialog_answer_t], "
                + "'DD-MM-YYYY')", intake, answers[i + 1], answers[i]));
    }


}
