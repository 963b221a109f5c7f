/*
 * End-to-end tests of target groups, of subjects filling in forms and tasks, of follow-up rules
 * and of assessment by a docent. They go through `Browser` sessions for the admin and for users
 * created per test. `user` makes a login with a role and answers its subject id. `form` builds a
 * form holding one new question of a named type, and `groupWith` ties one subject and one form to
 * a new group. Each flow then checks the redirect `location()` and the `xam_` rows it leaves.
 * `save` posts to the fill-in screen opened last, so every save is preceded by a GET of
 * `XAMIntakeShow`.
 */
package nl.evlavel.chyapp.chy;

import static nl.evlavel.chyapp.chy.Browser.one;
import static nl.evlavel.chyapp.chy.Browser.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Target groups, filling in questionnaires and tasks, and assessment. */
class XamIntakeTest
{
    /**
     * The admin session sets up groups, forms and questions; users fill in forms through their own
     * sessions.
     */
    private final Browser admin = Browser.admin();
    /**
     * A per-instance base-36 time suffix on every user, group and form name, so lookups by name
     * find only this test's rows.
     */
    private final String tag = Long.toString(System.nanoTime(), 36);

    @Test
    void targetGroupJob()
    {
        assertTrue(admin.get("cddid=XAMMenuTop").body().contains("=XAMTargetgroupMenu"));
        assertTrue(admin.get("cddid=XAMTargetgroupMenu").body().contains("=XAMTargetgroupOverview"));
        String s1 = user("user", "a");
        String s2 = user("user", "b");
        // The form holds one question of the `open` type.
        String form = form("F " + tag, "open");

        String group = addGroup("G " + tag);
        String overview = admin.get("cddid=XAMTargetgroupOverview&P_SEARCH=" + Browser.enc("G " + tag)).body();
        assertTrue(overview.contains("G " + tag) && overview.contains("XAMTargetgroupSubject&amp;P_TARGETGROUP_ID=" + group), overview);

        // two members and one form
        String candidates = admin.get("cddid=XAMTargetgroupSubjectAttach&P_TARGETGROUP_ID=" + group + "&P_SEARCH=%25" + tag).body();
        assertTrue(candidates.contains("a" + tag) && candidates.contains("b" + tag), candidates);
        // a search stays in the attach dialog, with its term
        assertEquals("cheyenne?cddid=XAMTargetgroupSubjectAttach&P_TARGETGROUP_ID=" + group + "&P_SEARCH=%25" + tag + "&", admin.post(
            "XAMTargetgroupSubjectAttach", "target", "search", "TARGETGROUP_ID_S", group, "F_SEARCH", "%" + tag).location());
        // Two `F_SUBJECT` values attach both members in one post; the redirect goes to the member
        // list with an empty search.
        assertEquals("cheyenne?cddid=XAMTargetgroupSubject&P_TARGETGROUP_ID=" + group + "&P_SEARCH=&", admin.post("XAMTargetgroupSubjectAttach",
            "target", "attach", "TARGETGROUP_ID_S", group, "F_SUBJECT", s1, "F_SUBJECT", s2).location());
        assertEquals(List.of(s1, s2), rows("SELECT subject_id FROM xam_subject_targetgroup WHERE targetgroup_id = ? ORDER BY 1", group));
        assertTrue(admin.get("cddid=XAMTargetgroupSubject&P_TARGETGROUP_ID=" + group).body().contains("b" + tag));
        assertEquals("cheyenne?cddid=XAMTargetgroupForm&P_TARGETGROUP_ID=" + group + "&P_SEARCH=&", admin.post("XAMTargetgroupFormAttach",
            "target", "attach", "TARGETGROUP_ID_S", group, "F_FORM", form).location());
        assertTrue(admin.get("cddid=XAMTargetgroupForm&P_TARGETGROUP_ID=" + group).body().contains("F " + tag));
        // After two members are attached, the overview row for the group shows `(2)`.
        assertTrue(admin.get("cddid=XAMTargetgroupOverview&P_SEARCH=" + Browser.enc("G " + tag)).body().contains("(2)"));

        // edit
        assertTrue(admin.get("cddid=XAMTargetgroupEdit&P_TARGETGROUP_ID=" + group).body().contains("G " + tag));
        assertTrue(admin.post("XAMTargetgroupEdit", "target", "save", "F_TARGETGROUP_ID", group, "F_TARGETGROUP_NAME", "H " + tag,
            "F_TARGETGROUP_DESC", "d2").location().startsWith("cheyenne?cddid=XAMTargetgroupOverview&FEEDBACK_OK="));
        assertEquals(List.of("H " + tag + "|d2"), rows("SELECT targetgroup_name || '|' || targetgroup_description FROM xam_targetgroup "
            + "WHERE targetgroup_id = ?", group));

        // a task for every member
        assertTrue(admin.get("cddid=XAMTargetgroupCreateTask&P_TARGETGROUP_ID=" + group).body().contains("F " + tag));
        // `FEEDBACK_OK` carries the create routine's result code, 0 here, where a form was given.
        assertEquals("cheyenne?cddid=XAMTargetgroupCreateTask&P_TARGETGROUP_ID=" + group + "&FEEDBACK_OK=0", admin.post(
            "XAMTargetgroupCreateTask", "target", "save", "F_TARGETGROUP_ID", group, "TASK_NAME", "T " + tag, "TASK_DESC", "td",
            "TASK_FORM", form, "TASK_STARTDATE", "01-01-2020", "TASK_ENDDATE", "31-12-2030", "TASK_NOTIFY", "").location());
        // One task per member, each owned by that subject and pointing at the form, found through
        // the sequence named after the task.
        assertEquals(List.of(s1 + ":" + form + ":T " + tag, s2 + ":" + form + ":T " + tag), rows("SELECT t.owner_id || ':' || t.form_id "
            + "|| ':' || t.label FROM xam_task t JOIN xam_sequence s ON s.sequence_id = t.sequence_id WHERE s.sequence_name = ? "
            + "ORDER BY 1", "T " + tag));

        // a group with members is in use; without them it goes
        assertEquals("cheyenne?cddid=XAMTargetgroupOverview&FEEDBACK_ERROR=Fout%21+Doelgroep+nog+in+gebruik&",
            admin.post("XAMTargetgroupDelete", "target", "delete", "TARGETGROUP_ID_F", group).location());
        // The delete confirmation lists the members, here user `a`.
        assertTrue(admin.get("cddid=XAMTargetgroupDelete&P_TARGETGROUP_ID=" + group).body().contains("a" + tag));
        // Both members and then the form are detached, after which the same delete succeeds.
        admin.post("XAMTargetgroupSubject", "target", "detach", "TARGETGROUP_ID_S", group, "F_SUBJECT", s1, "F_SUBJECT", s2);
        admin.post("XAMTargetgroupForm", "target", "detach", "TARGETGROUP_ID_S", group, "F_FORM", form);
        assertTrue(admin.post("XAMTargetgroupDelete", "target", "delete", "TARGETGROUP_ID_F", group).location()
            .startsWith("cheyenne?cddid=XAMTargetgroupOverview&FEEDBACK_OK="));
        assertEquals(List.of("0"), rows("SELECT count(*) FROM xam_targetgroup WHERE targetgroup_id = ?", group));
    }

    @Test
    void anEmptyGroupNameIsRefusedAndKeepsTheInput()
    {
        // The refused add echoes name and description in the redirect, so the screen comes back
        // filled in.
        assertEquals("cheyenne?cddid=XAMTargetgroupAdd&P_TARGETGROUP_NAME=&P_TARGETGROUP_DESC=d" + tag
            + "&FEEDBACK_ERROR=Fout%21+Doelgroep+niet+opgeslagen&", admin.post("XAMTargetgroupAdd", "target", "save",
            "F_TARGETGROUP_NAME", "", "F_TARGETGROUP_DESC", "d" + tag).location());
        // The description is unique to this run, so a count of 0 shows nothing was stored.
        assertEquals(List.of("0"), rows("SELECT count(*) FROM xam_targetgroup WHERE targetgroup_description = ?", "d" + tag));
        String group = addGroup("E " + tag);
        // `e` differs from the existing group's `E` only in case and is still refused as in use,
        // so names are compared regardless of case.
        assertTrue(admin.post("XAMTargetgroupAdd", "target", "save", "F_TARGETGROUP_NAME", "e " + tag).location()
            .contains("FEEDBACK_ERROR=Fout%21+Doelgroep+nog+in+gebruik"));
        // A failed edit returns to the edit screen instead of the overview.
        assertTrue(admin.post("XAMTargetgroupEdit", "target", "save", "F_TARGETGROUP_ID", group, "F_TARGETGROUP_NAME", "")
            .location().startsWith("cheyenne?cddid=XAMTargetgroupEdit&"));
        assertEquals(List.of("E " + tag), rows("SELECT targetgroup_name FROM xam_targetgroup WHERE targetgroup_id = ?", group));
        // Attaching with no subject selected returns to the attach dialog with an error.
        assertTrue(admin.post("XAMTargetgroupSubjectAttach", "target", "attach", "TARGETGROUP_ID_S", group).location()
            .startsWith("cheyenne?cddid=XAMTargetgroupSubjectAttach&P_TARGETGROUP_ID=" + group + "&P_SEARCH=&FEEDBACK_ERROR="));
        // a task without a form: result 1, no sequence
        assertEquals("cheyenne?cddid=XAMTargetgroupCreateTask&P_TARGETGROUP_ID=" + group + "&FEEDBACK_OK=1", admin.post(
            "XAMTargetgroupCreateTask", "target", "save", "F_TARGETGROUP_ID", group, "TASK_NAME", "N " + tag, "TASK_FORM", "").location());
        assertEquals(List.of("0"), rows("SELECT count(*) FROM xam_sequence WHERE sequence_name = ?", "N " + tag));
    }

    @Test
    void fillingInFormsAndTasksJob()
    {
        String subject = user("user", "u");
        // `user` gave this login the password `pw`.
        Browser user = new Browser("u" + tag, "pw");
        String form = form("Open " + tag, "open");
        String taskForm = form("Getal " + tag, "number");
        String group = groupWith(subject, form);
        // The task has only a start date, with no end date or notification.
        admin.post("XAMTargetgroupCreateTask", "target", "save", "F_TARGETGROUP_ID", group, "TASK_NAME", "T " + tag,
            "TASK_FORM", taskForm, "TASK_STARTDATE", "01-01-2020");
        // Exactly one task exists for the subject, made just above.
        String task = one("SELECT task_id FROM xam_task WHERE subject_id = ?", subject);

        assertTrue(user.get("cddid=XAMIntakeMenu").body().contains("=XAMIntakeNew"));
        String open = user.get("cddid=XAMIntakeNew").body();
        // The group's form is offered with task id 0; the task's form is offered with the real
        // task id.
        assertTrue(open.contains("XAMIntakeShow&amp;P_FORM_ID=" + form + "&amp;P_TASK_ID=0")
            && open.contains("XAMIntakeShow&amp;P_FORM_ID=" + taskForm + "&amp;P_TASK_ID=" + task), open);

        // the group's form
        String question = question(form);
        assertTrue(user.get("cddid=XAMIntakeShow&P_FORM_ID=" + form + "&P_TASK_ID=0").body().contains("Q Open " + tag));
        // A successful save ends with the `endstream` redirect.
        assertEquals("cheyenne?cddid=endstream", save(user, question, "mijn antwoord").location());
        // The intake records form and subject, and the answer row holds the text.
        assertEquals(List.of(form + ":" + subject + ":mijn antwoord"), rows("SELECT i.form_id || ':' || i.subject_id || ':' "
            + "|| a.answer_text FROM xam_intake i JOIN xam_intake_answer a ON a.intake_id = i.intake_id WHERE a.question_id = ?", question));
        assertTrue(user.get("cddid=XAMIntakeShow&P_FORM_ID=" + form + "&P_TASK_ID=0").body().contains(">mijn antwoord<"));

        // the task: a number refused, then given; the done task leaves the list
        String number = question(taskForm);
        // This GET sets the form and task that the next save posts to.
        user.get("cddid=XAMIntakeShow&P_FORM_ID=" + taskForm + "&P_TASK_ID=" + task);
        // `veel` is not a number, so the `number` question refuses it and redirects back to the
        // same form and task.
        Browser.Answer refused = save(user, number, "veel");
        assertTrue(refused.location().startsWith("cheyenne?cddid=XAMIntakeShow&P_FORM_ID=" + taskForm + "&P_TASK_ID=" + task + "&"),
            refused.location());
        assertTrue(user.follow(refused).body().contains("Q Getal " + tag));
        // After the refusal, the screen reached by following the redirect accepts `42`.
        assertEquals("cheyenne?cddid=endstream", save(user, number, "42").location());
        assertEquals(List.of("42"), rows("SELECT a.answer_number FROM xam_intake_answer a WHERE a.question_id = ?", number));
        // Completing the task deletes its row.
        assertEquals(List.of("0"), rows("SELECT count(*) FROM xam_task WHERE task_id = ?", task));
        // `form` posts `ISMULTIPLE_F` 0, so a filled-in form is no longer offered.
        assertFalse(user.get("cddid=XAMIntakeNew").body().contains("P_FORM_ID=" + form + "&amp;"), "filled in and not multiple");

        // the user's intakes, each opening again
        String intake = one("SELECT intake_id FROM xam_intake WHERE form_id = ?", form);
        String existing = user.get("cddid=XAMIntakeExisting").body();
        // The intake is both linked for reopening and listed as an item value; the task's form
        // appears too.
        assertTrue(existing.contains("XAMIntakeShow&amp;P_FORM_ID=" + form + "&amp;P_INTAKE_ID=" + intake)
            && existing.contains("<item value=\"" + intake + "\">") && existing.contains("Getal " + tag), existing);
    }

    @Test
    void aRuleOfTheFormGivesAFollowUpTaskChosenInTheSplitScreen()
    {
        String subject = user("user", "r");
        Browser user = new Browser("r" + tag, "pw");
        String form = form("Eerst " + tag, "open");
        String next = form("Daarna " + tag, "open");
        groupWith(subject, form);
        // A sequence, a job that opens `XAMIntakeShow`, and its `FORM_ID` parameter pointing at
        // `next` together make up the follow-up.
        String sequence = one("INSERT INTO xam_sequence (sequence_name) VALUES (?) RETURNING sequence_id", "S " + tag);
        String job = one("INSERT INTO xam_jobdef (sequence_id, job_name, job_action) VALUES (?, 'Vervolg', 'XAMIntakeShow') "
            + "RETURNING jobdef_id", sequence);
        rows("INSERT INTO xam_job_param (jobdef_id, param_name, param_data) VALUES (?, 'FORM_ID', ?)", job, next);
        // The rule is bound to the first form's context; its condition calls `xam_rules.compare`
        // to check the answer to that form's question against `ja`, with `{SUBJECT_ID}` as a
        // placeholder in the text.
        rows("INSERT INTO xam_rule (sequence_id, jobdef_id, context_id, rule_condition) VALUES (?, ?, "
            + "(SELECT context_id FROM xam_form WHERE form_id = ?), ?)", sequence, job, form,
            "xam_rules.compare('{SUBJECT_ID}', " + question(form) + ", '=', 'ja', null, null) = 1");

        // no follow-up for another answer
        user.get("cddid=XAMIntakeShow&P_FORM_ID=" + form + "&P_TASK_ID=0");
        // An answer of `nee` fails the condition and ends normally.
        assertEquals("cheyenne?cddid=endstream", save(user, question(form), "nee").location());
        // A fresh GET is needed before each save, since `save` posts to the screen last shown.
        user.get("cddid=XAMIntakeShow&P_FORM_ID=" + form + "&P_TASK_ID=0");
        Browser.Answer split = save(user, question(form), "ja");
        String intake = one("SELECT max(intake_id) FROM xam_intake WHERE form_id = ?", form);
        // The `ja` answer redirects to the split screen for this subject and intake, with an empty
        // sequence id.
        assertTrue(split.location().startsWith("cheyenne?cddid=XAMIntakeSplit&P_SUBJECT_ID=" + subject + "&P_CURR_SUBJECT_ID=" + subject
            + "&P_SEQUENCE_ID=&P_INTAKE_ID=" + intake + "&"), split.location());
        // The rule's task is linked to the intake that triggered it.
        String task = one("SELECT task_id FROM xam_task WHERE intake_id = ?", intake);
        String choice = user.follow(split).body();
        assertTrue(choice.contains("Daarna " + tag) && choice.contains("XAMIntakeShow&amp;P_FORM_ID=" + next + "&amp;P_TASK_ID=" + task), choice);
        // The new list also offers the task, with its parameters in the order task then form.
        assertTrue(user.get("cddid=XAMIntakeNew").body().contains("XAMIntakeShow&amp;P_TASK_ID=" + task + "&amp;P_FORM_ID=" + next));
    }

    @Test
    void assessmentJob()
    {
        // The docent gets a subject of its own through its role, like the students.
        String docent = user("docent", "d");
        String s1 = user("user", "s");
        String s2 = user("user", "t");
        Browser teacher = new Browser("d" + tag, "pw");
        Browser student = new Browser("s" + tag, "pw");
        String form = form("Beoordeel " + tag, "open");
        String question = question(form);
        String group = groupWith(s1, form);
        // Another student and the docent join the group made by `groupWith`.
        admin.post("XAMTargetgroupSubjectAttach", "target", "attach", "TARGETGROUP_ID_S", group, "F_SUBJECT", s2, "F_SUBJECT", docent);
        student.get("cddid=XAMIntakeShow&P_FORM_ID=" + form + "&P_TASK_ID=0");
        save(student, question, "gedaan");
        // `s1` has only this one intake at this point.
        String intake = one("SELECT intake_id FROM xam_intake WHERE subject_id = ?", s1);

        String menu = teacher.get("cddid=XAMAssessMenu").body();
        // Both assess entries open with group id 0, meaning no group chosen yet.
        assertTrue(menu.contains("=XAMAssessNew&amp;P_TARGETGROUP_ID=0<") && menu.contains("=XAMAssessExisting&amp;P_TARGETGROUP_ID=0<"), menu);
        assertTrue(teacher.get("cddid=XAMAssessNew&P_TARGETGROUP_ID=0").body().contains("<item value=\"" + group + "\" label=\"W " + tag));
        // forms still open for a subject of the group; the docent fills one in about the subject
        String open = teacher.get("cddid=XAMAssessNew&P_TARGETGROUP_ID=" + group + "&P_SUBJECT_ID=" + s2).body();
        // The subject list shows both students and not the docent; the form link opens the fill-in
        // screen about `s2`.
        assertTrue(open.contains("<item value=\"" + group + "\" label=\"W " + tag + "\">") && open.contains("label=\"s" + tag + "\"")
            && open.contains("label=\"t" + tag + "\"") && !open.contains("label=\"d" + tag + "\"")
            && open.contains("XAMIntakeShow&amp;P_FORM_ID=" + form + "&amp;P_SUBJECT_ID=" + s2 + "&amp;P_TASK_ID=0"), open);
        // `s1` has already filled in the non-multiple form, so no form link is offered for it.
        assertFalse(teacher.get("cddid=XAMAssessNew&P_TARGETGROUP_ID=" + group + "&P_SUBJECT_ID=" + s1).body().contains("P_FORM_ID="));
        teacher.get("cddid=XAMIntakeShow&P_FORM_ID=" + form + "&P_SUBJECT_ID=" + s2 + "&P_TASK_ID=0");
        // `save` posts no subject; the subject comes from the GET just before.
        assertEquals("cheyenne?cddid=endstream", save(teacher, question, "beoordeeld").location());
        // The intake belongs to `s2` while `curr_subject_id` records the docent who filled it in.
        assertEquals(List.of(docent + ":beoordeeld"), rows("SELECT i.curr_subject_id || ':' || a.answer_text FROM xam_intake i "
            + "JOIN xam_intake_answer a ON a.intake_id = i.intake_id WHERE i.subject_id = ?", s2));

        // the intakes of a subject, each opening in XAMIntakeShow
        String done = teacher.get("cddid=XAMAssessExisting&P_TARGETGROUP_ID=" + group + "&P_SUBJECT_ID=" + s1).body();
        // The row shows the subject's name and the intake id as labels, and links to reopen the
        // intake.
        assertTrue(done.contains("<label>s" + tag + "</label><label>" + intake + "</label>") && done.contains("Beoordeel " + tag)
            && done.contains("XAMIntakeShow&amp;P_FORM_ID=" + form + "&amp;P_INTAKE_ID=" + intake + "&amp;P_SUBJECT_ID=" + s1), done);
        assertTrue(teacher.get("cddid=XAMIntakeShow&P_FORM_ID=" + form + "&P_INTAKE_ID=" + intake + "&P_SUBJECT_ID=" + s1).body()
            .contains(">gedaan<"));
        // an answer assessed and accepted goes back to its intake
        String answer = one("SELECT intake_answer_id FROM xam_intake_answer WHERE intake_id = ?", intake);
        assertEquals(200, teacher.get("cddid=XAMIntakeAnswerAssess&P_INTAKE_ANSWER_ID=" + answer).status());
        // Accepting redirects to the answer's intake on `XAMIntakeShow`, with an empty `NEXTURL`.
        assertEquals("cheyenne?cddid=XAMIntakeShow&P_FORM_ID=" + form + "&P_INTAKE_ID=" + intake + "&NEXTURL=", teacher.post("XAMIntakeAnswerAssess",
            "target", "accept", "F_INTAKE_ANSWER_ID", answer, "F_ANSWER", "goed", "F_FORM_ID", form, "F_INTAKE_ID", intake).location());

        // an assessment answer shows with the answer as it was handed in
        String essay = form("Essay " + tag, "assessment");
        // An answer option is stored for the essay's question; the student answers with its id.
        String grade = one("INSERT INTO xam_questionanswer (question_id, questionanswer_value) VALUES (?, 'voldoende') "
            + "RETURNING questionanswer_id", question(essay));
        student.get("cddid=XAMIntakeShow&P_FORM_ID=" + essay + "&P_TASK_ID=0");
        save(student, question(essay), grade);
        String handedIn = one("SELECT intake_id FROM xam_intake WHERE subject_id = ? AND form_id = ?", s1, essay);
        String shown = teacher.get("cddid=XAMIntakeShow&P_FORM_ID=" + essay + "&P_INTAKE_ID=" + handedIn + "&P_SUBJECT_ID=" + s1).body();
        // The option id appears both as the field's content and as the shown text after it.
        assertTrue(shown.contains(">" + grade + "</content>" + grade + "<"), shown);
    }

    /** Saves one answer on the XAMIntakeShow screen the browser got last. */
    private static Browser.Answer save(Browser user, String question, String answer)
    {
        // The answer field is named by the question id itself, and `FORM_F` lists that id; empty
        // `INTAKE_ID` and `NEXTURL_F` are sent as they are.
        return user.post("XAMIntakeShow", "target", "save", "FORM_F", question, question, answer, "INTAKE_ID", "", "NEXTURL_F", "");
    }

    private String groupWith(String subject, String form)
    {
        // Every group made here is named `W` plus the tag; the assessment screens show it by that
        // label.
        String group = addGroup("W " + tag);
        admin.post("XAMTargetgroupSubjectAttach", "target", "attach", "TARGETGROUP_ID_S", group, "F_SUBJECT", subject);
        admin.post("XAMTargetgroupFormAttach", "target", "attach", "TARGETGROUP_ID_S", group, "F_FORM", form);
        return group;
    }

    private static String question(String form)
    {
        // Each form built by `form` holds exactly one question, so `one` is given a single row.
        return one("SELECT cq.question_id FROM xam_context_question cq JOIN xam_form f ON f.context_id = cq.context_id "
            + "WHERE f.form_id = ?", form);
    }

    private String addGroup(String name)
    {
        // The redirect carries no id, so success is checked by its message.
        Browser.Answer a = admin.post("XAMTargetgroupAdd", "target", "save", "F_TARGETGROUP_NAME", name, "F_TARGETGROUP_DESC", "d");
        assertTrue(a.location().startsWith("cheyenne?cddid=XAMTargetgroupOverview&FEEDBACK_OK=Doelgroep"), a.location());
        // The id is looked up by name, which the tag keeps unique.
        return one("SELECT targetgroup_id FROM xam_targetgroup WHERE targetgroup_name = ?", name);
    }

    /** A user with a role (and so a subject) and answers its subject id. */
    private String user(String role, String name)
    {
        // The role id is looked up by its code; `p_result` 0 means the user was stored; login and
        // display name are both `name` plus the tag.
        assertEquals("0", one("SELECT p_result FROM dmo_authorization.useraddedit(NULL, ?, 'pw', "
            + "(SELECT role_id FROM dmo_roles WHERE role_code = ?), ?, 1)", name + tag, role, name + tag));
        // The subject is tied to the login through `ext_id`, limited to subjects of type `USER`.
        return one("SELECT s.subject_id FROM xam_subject s JOIN dmo_ug u ON u.ug_id = s.ext_id AND s.type = 'USER' "
            + "WHERE u.ug_name = ?", name + tag);
    }

    /** A form made through XAMFormAdd holding one new question of a type, made through XAMQuestionAdd. */
    private String form(String name, String type)
    {
        // The question text is `Q ` plus the form name; the tests later look for that text on the
        // screens.
        String text = "Q " + name;
        admin.post("XAMQuestionAdd", "target", "save", "F_QUESTIONTYPE_ID", one("SELECT questiontype_id FROM xam_questiontype "
            + "WHERE questiontype_name = ?", type), "F_QUESTIONTEXT", text, "F_QUESTION_NAME", "q" + tag);
        // `max` picks the newest question with this text, the one just posted.
        String question = one("SELECT max(question_id) FROM xam_question WHERE question_text = ?", text);
        // `ISMULTIPLE_F` 0 makes a filled-in form leave the new list.
        Browser.Answer a = admin.post("XAMFormAdd", "target", "save", "FORM_NAME_F", name, "DESCRIPTION_F", "fd", "ISMULTIPLE_F", "0");
        String form = id(a.location(), "P_FORM_ID=");
        // This GET must come before the drop, which posts only the context.
        admin.get("cddid=XAMFormQuestion&P_FORM_ID=" + form);
        admin.post("XAMFormQuestion", "target", "AddNode", "P_CONTEXT_ID", one("SELECT context_id FROM xam_form WHERE form_id = ?", form),
            "QUESTIONS", question, "QUESTIONS_order", question);
        // The form must hold exactly the one new question.
        assertEquals(List.of(question), rows("SELECT cq.question_id FROM xam_context_question cq JOIN xam_form f "
            + "ON f.context_id = cq.context_id WHERE f.form_id = ?", form));
        return form;
    }

    private static String id(String location, String prefix)
    {
        // The prefix is quoted and searched anywhere in the location; only the digits right after
        // it are captured.
        Matcher m = Pattern.compile(Pattern.quote(prefix) + "(\\d+)").matcher(location);
        assertTrue(m.find(), location);
        return m.group(1);
    }


}
