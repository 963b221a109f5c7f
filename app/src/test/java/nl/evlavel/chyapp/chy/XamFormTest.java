/*
 * End-to-end tests that drive the questionnaire screens through `Browser` and check each redirect
 * `location()` and the database rows behind it. Forms, templates, questions and users are built
 * per test by the helpers at the bottom, some through posts and some directly in SQL. Several
 * screens read state from the GET made just before their post, so a GET of the question list
 * always comes before an `addNode` or a save. Every name carries `tag`, which keeps rows of
 * different runs apart in a shared database.
 */
package nl.evlavel.chyapp.chy;

import static nl.evlavel.chyapp.chy.Browser.one;
import static nl.evlavel.chyapp.chy.Browser.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Questionnaires and form templates, and the result codes their routines give. */
class XamFormTest
{
    /**
     * A logged-in admin session; every post and GET in this class goes through it except the
     * English preview user's.
     */
    private final Browser browser = Browser.admin();
    /**
     * Base-36 text of `System.nanoTime()`, appended to every name so searches and lookups by name
     * hit only this test's rows; JUnit makes a new instance, and so a new tag, per test method.
     */
    private final String tag = Long.toString(System.nanoTime(), 36);

    @Test
    void questionnaireJob()
    {
        // The menu must link to the form overview before any form is made.
        assertTrue(browser.get("cddid=XAMMenu").body().contains("=XAMFormOverview"));
        // `question` answers the new question's id as text; it is reused below as a form field
        // name prefix and in SQL.
        String q1 = question(1, "Naam " + tag);
        String q2 = question(5, "Kleur " + tag);
        String form = addForm("Form " + tag);
        Browser.Answer screen = browser.get("cddid=XAMFormQuestion&P_FORM_ID=" + form);
        assertTrue(screen.body().contains("Form " + tag) && screen.body().contains("=XAMQuestionSearch"), screen.body());
        // The form's context holds its questions in `xam_context_question`; it is read from the
        // database because no redirect carries it.
        String context = one("SELECT context_id FROM xam_form WHERE form_id = ?", form);

        // two questions dropped in, the second on top
        addNode(form, context, q1, q1);
        // The order list names `q2` first, so `q2` gets display order 1 and `q1` moves to 2, as
        // the next assertion expects.
        addNode(form, context, q2, q2 + "," + q1);
        // Each row is rendered as `question:order`, so a single list comparison checks both
        // membership and order.
        assertEquals(List.of(q2 + ":1", q1 + ":2"), rows("SELECT question_id || ':' || display_order FROM xam_context_question "
            + "WHERE context_id = ? ORDER BY display_order", context));
        // save: q1 on top, mandatory, tagged; q2 removed from the list
        Browser.Answer saved = browser.post("XAMFormQuestion", "target", "save", "P_CONTEXT_ID", context, "QUESTIONS_order", q1,
            "QUESTION_ID", q1, q1 + "_DISPLAYTYPE", "1", q1 + "_DEFAULT_VALUE", "x", q1 + "_MANDATORY", "1", q1 + "_TAG", "naam" + tag);
        // A successful save redirects back to the question list with `POST=true` appended.
        assertEquals("cheyenne?cddid=XAMFormQuestion&P_FORM_ID=" + form + "&POST=true", saved.location());
        // Only `q1` is left: order 1, mandatory 1, default `x`; `upper` on the stored tag makes
        // the check independent of the case it was kept in.
        assertEquals(List.of(q1 + ":1:1:x:NAAM" + tag.toUpperCase()), rows("SELECT cq.question_id || ':' || display_order || ':' || mandatory "
            + "|| ':' || default_value || ':' || upper(t.tag) FROM xam_context_question cq JOIN xam_tag t ON t.tag_id = cq.tag_id "
            + "WHERE context_id = ?", context));
        // Following the redirect shows the saved question's text on the list.
        assertTrue(browser.follow(saved).body().contains("Naam " + tag));

        // edit, find it in the overview, delete it
        assertTrue(browser.get("cddid=XAMFormEdit&P_FORM_ID=" + form).body().contains("Form " + tag));
        // The edit post sends no `ISMULTIPLE` field, so the flag set to 1 by `addForm` comes back
        // as 0 in the row below.
        assertEquals("cheyenne?cddid=XAMFormOverview&FEEDBACK_OK=form+succesvol+opgeslagen.&", browser.post("XAMFormEdit",
            "target", "save", "FORM_ID_F", form, "FORM_NAME_F", "Edited " + tag, "DESCRIPTION_F", "d2").location());
        // Name, description and multiple flag are joined with `|` so one string checks all three.
        assertEquals(List.of("Edited " + tag + "|d2|0"), rows("SELECT form_name || '|' || form_description || '|' || form_ismultiple "
            + "FROM xam_form WHERE form_id = ?", form));
        // The search term is lower-case while the name is `Edited`, so the overview search matches
        // regardless of case; the delete link proves the row is actionable.
        String overview = browser.get("cddid=XAMFormOverview&P_SEARCH=" + Browser.enc("edited " + tag)).body();
        assertTrue(overview.contains("Edited " + tag) && overview.contains("XAMFormDelete&amp;P_FORM_ID=" + form), overview);
        // page 2 of all forms, asked for as the README says
        String pager = browser.get("cddid=XAMFormOverview").body().replaceFirst("(?s).*pagecall=\"[^?]*\\?([^\"]*)\".*", "$1");
        // `&amp;` is unescaped back to `&`, and each `%` is re-encoded as `%25` before the page
        // index is appended.
        Browser.Answer page2 = browser.get(pager.replace("&amp;", "&").replace("%", "%25") + "&PAGE_INDEX=2");
        // The pager reports `current="2"` when page 2 was served.
        assertTrue(page2.status() == 200 && page2.body().contains("current=\"2\""), pager + page2.body());
        // The delete confirmation lists the form's questions, here `q1` by its text.
        assertTrue(browser.get("cddid=XAMFormDelete&P_FORM_ID=" + form).body().contains("Naam " + tag));
        assertTrue(browser.post("XAMFormDelete", "target", "delete", "FORM_ID_F", form).location()
            .startsWith("cheyenne?cddid=XAMFormOverview&FEEDBACK_OK="));
        // Deleting the form also removes its context's question rows, then the form row itself.
        assertEquals(List.of("0"), rows("SELECT count(*) FROM xam_context_question WHERE context_id = ?", context));
        assertEquals(List.of("0"), rows("SELECT count(*) FROM xam_form WHERE form_id = ?", form));
    }

    @Test
    void questionnaireSettingsTranslationPreviewAndCloneJob()
    {
        // Question types are passed as plain ids here; the tests only need them to exist.
        String q1 = question(4, "Straat " + tag);
        String q2 = question(2, "Nummer " + tag);
        String form = addForm("Adres " + tag);
        // This GET of the question list has to come before `addNode`, which posts without a form
        // id.
        browser.get("cddid=XAMFormQuestion&P_FORM_ID=" + form);
        String context = one("SELECT context_id FROM xam_form WHERE form_id = ?", form);
        addNode(form, context, q1, q1);
        // The order `q1,q2` keeps `q1` at display order 1 and `q2` at 2.
        addNode(form, context, q2, q1 + "," + q2);

        // rights: view for roles 1 and 2 (bits 1 and 2), edit for role 1
        assertTrue(browser.get("cddid=XAMFormQuestionRights&P_FORM_ID=" + form).body().contains("Straat " + tag));
        // The rights save redirects back to the same rights screen, with a trailing `&`.
        assertEquals("cheyenne?cddid=XAMFormQuestionRights&P_FORM_ID=" + form + "&", browser.post("XAMFormQuestionRights",
            "target", "save", "FORM_ID_F", form, "FORM_F", q1, "FORM_F", q2, q1 + "_RIGHTS_VIEW", "1", q1 + "_RIGHTS_VIEW", "2",
            q1 + "_RIGHTS_EDIT", "1", q2 + "_RIGHTS_VIEW", "4").location());
        // Two view values posted for `q1`, 1 and 2, are stored combined as 3; `q2` gets 4; only
        // `q1` has edit right 1, and no create right was posted, so it stays 0.
        assertEquals(List.of(q1 + ":3:0:1", q2 + ":4:0:0"), rows("SELECT question_id || ':' || rights_view || ':' || rights_create "
            + "|| ':' || rights_edit FROM xam_context_question WHERE context_id = ? ORDER BY display_order", context));

        // display order and settings through the form's question list
        assertTrue(browser.get("cddid=XAMFormQuestionOrder&P_FORM_ID=" + form).body().contains("Nummer " + tag));
        // The posted display orders swap the two questions: `q2` gets 1, `q1` gets 2; only `q1` is
        // mandatory.
        browser.post("XAMFormQuestionOrder", "target", "order", "FORM_ID_F", form, "FORM_F", q1, "FORM_F", q2,
            q1 + "_DISPLAYORDER_F", "2", q1 + "_DISPLAYTYPE_F", "4", q1 + "_MANDATORY_F", "1", q1 + "_MULTIPLE_F", "0",
            q2 + "_DISPLAYORDER_F", "1", q2 + "_DISPLAYTYPE_F", "2", q2 + "_MANDATORY_F", "0", q2 + "_MULTIPLE_F", "0");
        // This check reads `xam_form_question`, not the context table, ordered by the new display
        // order: `q2:0` then `q1:1`.
        assertEquals(List.of(q2 + ":0", q1 + ":1"), rows("SELECT question_id || ':' || mandatory FROM xam_form_question "
            + "WHERE form_id = ? ORDER BY display_order", form));

        // detach q2 through the list with intake counts (nothing selected: only a message)
        assertTrue(browser.get("cddid=XAMFormQuestionIntakes&P_FORM_ID=" + form).body().contains("Nummer " + tag));
        // With no `FORM_F` posted, the detach only redirects with the encoded message (`%21` is
        // `!`) and changes nothing.
        assertEquals("cheyenne?cddid=XAMFormQuestion&P_FORM_ID=" + form + "&MSG=Niks+geselecteerd%21",
            browser.post("XAMFormQuestionIntakes", "target", "detach", "FORM_ID_F", form).location());
        // A real detach redirects with an empty `MSG`.
        assertEquals("cheyenne?cddid=XAMFormQuestion&P_FORM_ID=" + form + "&MSG=",
            browser.post("XAMFormQuestionIntakes", "target", "detach", "FORM_ID_F", form, "FORM_F", q2).location());
        // After detaching `q2`, only `q1` is left on the form.
        assertEquals(List.of(q1), rows("SELECT question_id FROM xam_form_question WHERE form_id = ?", form));

        // translations; the default language also renames the form
        assertTrue(browser.get("cddid=XAMFormLang&P_FORM_ID=" + form).body().contains("Adres " + tag));
        // The translation save posts no form id, so the form comes from the preceding GET; it
        // redirects to the overview with the same message as an edit.
        assertEquals("cheyenne?cddid=XAMFormOverview&FEEDBACK_OK=form+succesvol+opgeslagen.&", browser.post("XAMFormLang",
            "target", "save", "nl_NAME", "Adres " + tag, "nl_DESC", "Waar", "en_NAME", "Address " + tag, "en_DESC", "Where").location());
        // One row per language, sorted so `en` comes before `nl`.
        assertEquals(List.of("en:Address " + tag, "nl:Adres " + tag), rows("SELECT lang || ':' || form_name FROM xam_form_lang "
            + "WHERE form_id = ? ORDER BY lang", form));

        // the preview of a user who reads English; its clone copies questions, rights and translations
        rows("INSERT INTO xam_question_lang (question_id, lang, question_text) VALUES (?, 'en', ?)", q1, "Street " + tag);
        // This user's session is separate from `browser`, so the preview and the clone below act
        // from that user's own screen state.
        Browser english = userWithLanguage("en");
        String preview = english.get("cddid=XAMFormPreview&P_FORM_ID=" + form).body();
        // The preview shows the English text between tags and offers a Clone button.
        assertTrue(preview.contains(">Street " + tag + "<") && preview.contains("button_label=\"Clone\""), preview);
        // The clone post carries no form id; it uses the form the preview GET just showed, and
        // ends with the `endstream` redirect.
        assertEquals("cheyenne?cddid=endstream", english.post("XAMFormPreview", "target", "clone").location());
        // The clone is found by its copied name with ` (kopie)` appended; `max` picks the highest
        // id if more than one matches.
        String clone = one("SELECT max(form_id) FROM xam_form WHERE form_name = ?", "Adres " + tag + " (kopie)");
        // Both sides are sorted by the same rendered string, so the original and the clone must
        // have the same questions, view rights and display orders.
        assertEquals(rows("SELECT question_id || ':' || rights_view || ':' || display_order FROM xam_form_question WHERE form_id = ? "
            + "ORDER BY 1", form), rows("SELECT question_id || ':' || rights_view || ':' || display_order FROM xam_form_question "
            + "WHERE form_id = ? ORDER BY 1", clone));
        // Both translations, `en` and `nl`, are copied to the clone.
        assertEquals(List.of("2"), rows("SELECT count(*) FROM xam_form_lang WHERE form_id = ?", clone));
    }

    @Test
    void formTemplateJob()
    {
        String menu = browser.get("cddid=XAMFormMenu").body();
        // The form menu links both to the template list and to adding a template.
        assertTrue(menu.contains("=XAMFormTemplateOverview") && menu.contains("=XAMFormTemplateAdd"), menu);
        String q1 = question(1, "Hobby " + tag);
        String q2 = question(3, "Geboren " + tag);
        String q3 = question(4, "Eerste " + tag);
        Browser.Answer added = browser.post("XAMFormTemplateAdd", "target", "save", "FORM_NAME_F", "Tpl " + tag, "DESCRIPTION_F", "t");
        // The new template's id is only available from the redirect to its question screen.
        String template = id(added.location(), "cheyenne?cddid=XAMFormTemplateQuestion&P_FORM_ID=");
        assertEquals(List.of("Tpl " + tag + "|t"), rows("SELECT form_template_name || '|' || form_template_description "
            + "FROM xam_form_template WHERE form_template_id = ?", template));

        // one question dropped in, one attached from the list, then ordered
        assertTrue(browser.follow(added).body().contains("=XAMQuestionSearch"));
        // The drop posts no template id; the redirect still carries it, taken from the GET of the
        // template's question screen just before.
        Browser.Answer dropped = browser.post("XAMFormTemplateQuestion", "target", "AddNode", "QUESTIONS", q1, "QUESTIONS_order", q1);
        assertEquals("cheyenne?cddid=XAMFormTemplateQuestion&P_FORM_ID=" + template, dropped.location());
        assertTrue(browser.follow(dropped).body().contains("Hobby " + tag));
        assertTrue(browser.get("cddid=XAMFormTemplateQuestionAttach&P_FORM_ID=" + template).body().contains("Tpl " + tag));
        // `q2` is attached with display type 3; its `_SET` field is posted empty.
        assertEquals("cheyenne?cddid=XAMFormTemplateQuestion&P_FORM_ID=" + template, browser.post("XAMFormTemplateQuestionAttach",
            "target", "attach", "FORM_ID_F", template, "FORM_F", q2, q2 + "_DISPLAYTYPE", "3", q2 + "_SET", "").location());
        // each question offers its own type's display types, its own one chosen
        String order = browser.get("cddid=XAMFormTemplateQuestionOrder&P_FORM_ID=" + template).body();
        // The markup is matched literally: `q2`'s list holds item 3 labelled `Datum` with 3 as its
        // chosen content, while `q1`'s list starts at item 1.
        assertTrue(order.contains("Geboren " + tag) && order.contains("id=\"" + q2 + "_DISPLAYTYPE_F\" lock=\"\"><item value=\"3\" label=\"Datum\">"
            + "</item><content>3</content>") && order.contains("id=\"" + q1 + "_DISPLAYTYPE_F\" lock=\"\"><item value=\"1\""), order);
        // The posted orders put `q2` first (1) and `q1` second (2), each keeping its display type.
        browser.post("XAMFormTemplateQuestionOrder", "target", "order", "FORM_ID_F", template, "FORM_F", q1, "FORM_F", q2,
            q1 + "_DISPLAYORDER_F", "2", q1 + "_DISPLAYTYPE_F", "1", q2 + "_DISPLAYORDER_F", "1", q2 + "_DISPLAYTYPE_F", "3");
        // Each row is rendered as `question:order:display type`, ordered by display order.
        assertEquals(List.of(q2 + ":1:3", q1 + ":2:1"), rows("SELECT question_id || ':' || display_order || ':' || displaytype_id "
            + "FROM xam_form_template_question WHERE form_template_id = ? ORDER BY display_order", template));

        // edit (its way back is the template list), then the list shows it
        assertTrue(browser.get("cddid=XAMFormTemplateEdit&P_FORM_ID=" + template).body().contains("=XAMFormTemplateOverview<"));
        assertTrue(browser.post("XAMFormTemplateEdit", "target", "save", "FORM_ID_F", template, "FORM_NAME_F", "Tpl2 " + tag,
            "DESCRIPTION_F", "t2").location().startsWith("cheyenne?cddid=XAMFormTemplateOverview&FEEDBACK_OK="));
        String list = browser.get("cddid=XAMFormTemplateOverview&P_SEARCH=" + Browser.enc("tpl2 " + tag)).body();
        assertTrue(list.contains("Tpl2 " + tag) && list.contains("XAMFormTemplateQuestion&amp;P_FORM_ID=" + template), list);
        // A search for `tpl3` must not return the template now named `Tpl2`.
        assertTrue(!browser.get("cddid=XAMFormTemplateOverview&P_SEARCH=" + Browser.enc("tpl3 " + tag)).body().contains("Tpl2 " + tag));

        // import into a form after its first question
        String form = addForm("Import " + tag);
        browser.get("cddid=XAMFormQuestion&P_FORM_ID=" + form);
        String context = one("SELECT context_id FROM xam_form WHERE form_id = ?", form);
        // `q3` is the form's first and only question before the import.
        addNode(form, context, q3, q3);
        assertTrue(browser.get("cddid=XAMFormImportTemplate&P_FORM_ID=" + form).body().contains("Tpl2 " + tag));
        // `QUESTION_F` names the question after which the template's questions go in.
        Browser.Answer imported = browser.post("XAMFormImportTemplate", "target", "import", "FORM_ID_F", form, "P_FORM_ID", form,
            "QUESTION_F", q3, "TEMPLATE_F", template);
        // The feedback is put into the redirect with raw spaces, and the count matches the
        // template's two questions.
        assertEquals("cheyenne?cddid=XAMFormImportTemplate&P_FORM_ID=" + form + "&FEEDBACKOK=Import gelukt 2 vragen geimporteerd",
            imported.location());
        // `substring(9)` drops the 9 characters of `cheyenne?`; the raw spaces are encoded as
        // `%20` before the GET.
        assertTrue(browser.get(imported.location().substring(9).replace(" ", "%20")).body().contains("Import gelukt 2 vragen geimporteerd"));
        // `q3` keeps order 1, and the template's order (`q2` then `q1`) follows as 2 and 3.
        assertEquals(List.of(q3 + ":1", q2 + ":2", q1 + ":3"), rows("SELECT question_id || ':' || display_order FROM xam_form_question "
            + "WHERE form_id = ? ORDER BY display_order", form));

        assertTrue(browser.post("XAMFormTemplateDelete", "target", "delete", "FORM_ID_F", template).location()
            .startsWith("cheyenne?cddid=XAMFormTemplateOverview&FEEDBACK_OK="));
        // Deleting the template also removes its question rows.
        assertEquals(List.of("0"), rows("SELECT count(*) FROM xam_form_template_question WHERE form_template_id = ?", template));
    }

    @Test
    void emptyNamesAreRefusedAndTheScreenComesBackWithTheError()
    {
        // With an empty name the add screen comes back with the posted values echoed,
        // `P_ISMULTIPLE` empty, and the error.
        assertEquals("cheyenne?cddid=XAMFormAdd&P_NAME=&P_DESCRIPTION=d&P_ISMULTIPLE=&FEEDBACK_ERROR=Fout%21+form+niet+opgeslagen.&",
            browser.post("XAMFormAdd", "target", "save", "FORM_NAME_F", "", "DESCRIPTION_F", "d").location());
        String form = addForm("Keep " + tag);
        // A failed edit returns to the edit screen of the same form.
        assertEquals("cheyenne?cddid=XAMFormEdit&P_FORM_ID=" + form + "&FEEDBACK_ERROR=Fout%21+form+niet+opgeslagen.&",
            browser.post("XAMFormEdit", "target", "save", "FORM_ID_F", form, "FORM_NAME_F", "").location());
        // The stored name is unchanged by the refused edit.
        assertEquals(List.of("Keep " + tag), rows("SELECT form_name FROM xam_form WHERE form_id = ?", form));
        assertTrue(browser.post("XAMFormTemplateAdd", "target", "save", "FORM_NAME_F", "", "DESCRIPTION_F", "x").location()
            .startsWith("cheyenne?cddid=XAMFormTemplateAdd&P_NAME=&P_DESCRIPTION=x&FEEDBACK_ERROR="));
    }

    @Test
    void aFormWithIntakesIsInUseAndATagNamesOneQuestionOfAForm()
    {
        String q1 = question(4, "Een " + tag);
        String q2 = question(4, "Twee " + tag);
        String form = addForm("Used " + tag);
        browser.get("cddid=XAMFormQuestion&P_FORM_ID=" + form);
        String context = one("SELECT context_id FROM xam_form WHERE form_id = ?", form);
        addNode(form, context, q1, q1);
        addNode(form, context, q2, q1 + "," + q2);
        // Both questions get tags that differ only in case.
        browser.post("XAMFormQuestion", "target", "save", "P_CONTEXT_ID", context, "QUESTIONS_order", q1 + "," + q2,
            "QUESTION_ID", q1, "QUESTION_ID", q2, q1 + "_DISPLAYTYPE", "4", q2 + "_DISPLAYTYPE", "4",
            q1 + "_TAG", "dubbel" + tag, q2 + "_TAG", "DUBBEL" + tag);
        // Only `q1` keeps a tag, so a tag that differs from another on the same form only by case
        // is not linked a second time.
        assertEquals(List.of(q1), rows("SELECT question_id FROM xam_context_question WHERE context_id = ? AND tag_id IS NOT NULL", context));

        // One intake row pointing at the form is enough for the delete below to treat the form as
        // in use.
        rows("INSERT INTO xam_intake (context_id, form_id) VALUES (?, ?)", context, form);
        // The refused delete redirects to the overview with an error instead of an ok message.
        assertEquals("cheyenne?cddid=XAMFormOverview&FEEDBACK_ERROR=Fout%21+form+nog+in+gebruik.&",
            browser.post("XAMFormDelete", "target", "delete", "FORM_ID_F", form).location());
        assertEquals(List.of("1"), rows("SELECT count(*) FROM xam_form WHERE form_id = ?", form));
    }

    /**
     * Three data-modifying CTEs insert the question, a keyword with the same text, and the link
     * between them; PostgreSQL runs `l` even though the final `SELECT` never reads it. Parameters
     * are type, name, text and keyword, the last three all `text`.
     */
    private String question(int type, String text)
    {
        return one("WITH q AS (INSERT INTO xam_question (questiontype_id, question_name, question_text) VALUES (?, ?, ?) RETURNING question_id), "
            + "k AS (INSERT INTO xam_keyword (keyword_name) VALUES (?) RETURNING keyword_id), "
            + "l AS (INSERT INTO xam_question_keyword SELECT q.question_id, k.keyword_id FROM q, k) SELECT question_id FROM q",
            type, text, text, text);
    }

    private String addForm(String name)
    {
        // `ISMULTIPLE_F` 1 and an empty domain are posted; the test at the top relies on the flag
        // being 1.
        Browser.Answer a = browser.post("XAMFormAdd", "target", "save", "FORM_NAME_F", name, "DESCRIPTION_F", "first",
            "ISMULTIPLE_F", "1", "F_DOMAIN_ID", "");
        // The new form's id is taken from the redirect to its question screen.
        String form = id(a.location(), "cheyenne?cddid=XAMFormQuestion&P_FORM_ID=");
        assertEquals(List.of(name + "|first|1"), rows("SELECT form_name || '|' || form_description || '|' || form_ismultiple "
            + "FROM xam_form WHERE form_id = ?", form));
        return form;
    }

    /** Drops a question on the form's question list (after a GET of it, whose flash carries P_FORM_ID). */
    private void addNode(String form, String context, String question, String order)
    {
        // The question list named in `QUESTIONS_order` sets the display order of all questions in
        // the context, not only the new one.
        Browser.Answer a = browser.post("XAMFormQuestion", "target", "AddNode", "P_CONTEXT_ID", context, "QUESTIONS", question,
            "QUESTIONS_order", order);
        assertEquals("cheyenne?cddid=XAMFormQuestion&P_FORM_ID=" + form + "&POST=true", a.location());
        // Following the redirect leaves the session on the question list again, the same state the
        // next `addNode` or save starts from.
        browser.follow(a);
    }

    private Browser userWithLanguage(String lang)
    {
        // A fixed prefix plus `tag`; one such user per test instance.
        String name = "xam2" + tag;
        // `useraddedit` reports success as `p_result` 0; the name serves as both login and display
        // name, and the password is `pw`.
        assertEquals("0", one("SELECT p_result FROM dmo_authorization.useraddedit(NULL, ?, 'pw', 1, ?, 1)", name, name));
        // The language is set directly in `dmo_ug`, after the user exists.
        rows("UPDATE dmo_ug SET lang = ? WHERE ug_name = ?", lang, name);
        return new Browser(name, "pw");
    }

    private static String id(String location, String prefix)
    {
        // The prefix is quoted so `?` and `&` match literally; `find` searches anywhere in the
        // location, and only the digits directly after the prefix are captured.
        Matcher m = Pattern.compile(Pattern.quote(prefix) + "(\\d+)").matcher(location);
        // A location without the prefix fails the test, with the location as the message.
        assertTrue(m.find(), location);
        return m.group(1);
    }


}
