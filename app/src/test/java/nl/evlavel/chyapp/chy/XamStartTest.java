/*
 * Drives the XAM dialogs over HTTP as signed-in users and checks the results both in the answers
 * and, through Browser.rows, directly in the database. A one-time setup creates three users with
 * different roles. Their sessions check that start screens and menus differ per role. Other tests
 * seed a sequence, rules and a task in SQL and submit the task dialog; run add, rename and delete
 * on each settings code list; attach and detach subject roles; and add and modify lookup queries.
 * Names carry a per-run SUFFIX, so lookups by name find only this run's rows.
 */
package nl.evlavel.chyapp.chy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** XAM start and menus per role, the code lists, subject roles and lookup queries. */
class XamStartTest
{
    /**
     * The admin session, used for every request that does not test a particular role.
     */
    private final Browser admin = Browser.admin();
    /**
     * A per-run tag appended to created names, so a lookup by name finds this run's row and not
     * one left by an earlier run. Milliseconds are taken modulo 100,000,000 and written in base
     * 36, which takes at most six digits. The same tag can recur after 100,000 seconds, about 28
     * hours.
     */
    private static final String SUFFIX = Long.toString(System.currentTimeMillis() % 100000000L, 36);

    /** Users with the roles user (5), docent (6) and sysadm (2), created once through DMO_AUTHORIZATION. */
    @BeforeAll
    static void users()
    {
        // Each pair is a user name and a role id. The name is passed both second and fifth, and
        // every user gets the password 'pw' that the role tests sign in with.
        for (String[] u : new String[][] { { "xam1user", "5" }, { "xam1docent", "6" }, { "xam1sysadm", "2" } })
        {
            Browser.rows("SELECT * FROM dmo_authorization.useraddedit(NULL, ?, 'pw', ?, ?, 1)", u[0], u[1], u[0]);
        }
    }

    private static String subject(String user)
    {
        // Matches the subject's description to the user name and takes the first row; by the List
        // contract, an empty result makes get(0) throw IndexOutOfBoundsException.
        return Browser.rows("SELECT subject_id FROM xam_subject_user WHERE subject_description = ?", user).get(0);
    }

    /**
     * Checks routing per role: XAMStart in kpwindows mode sends each role to its own menu, the top
     * bar shows a role's own entries, and each listed dialog answers 200 to admin.
     */
    @Test
    void x1StartForwardsAndMenusFollowTheRole()
    {
        // Links in the answer are XML-escaped, so the separator between query parameters is
        // matched as &amp;.
        String start = admin.get("cddid=XAMStart&cmode=kpwindows").body();
        assertTrue(start.contains("=XAMMenuTop&amp;cmode=kpwindow_topbar") && start.contains("=XAMSettingsMenu"), start);
        assertTrue(new Browser("xam1user", "pw").get("cddid=XAMStart&cmode=kpwindows").body().contains("=XAMIntakeMenu"));
        assertTrue(new Browser("xam1docent", "pw").get("cddid=XAMStart&cmode=kpwindows").body().contains("=XAMAssessMenu"));
        assertTrue(new Browser("xam1sysadm", "pw").get("cddid=XAMStart&cmode=kpwindows").body().contains("=XAMSettingsMenu"));

        String top = admin.get("cddid=XAMMenuTop&cmode=kpwindow_topbar").body();
        for (String d : new String[] { "=XAMStart", "=XAMQuestionStart", "=XAMQuestionMenu", "=XAMFormStart", "=XAMFilterStart", "=XAMReportStart" })
        {
            assertTrue(top.contains(d), d + " in " + top);
        }
        String userTop = new Browser("xam1user", "pw").get("cddid=XAMMenuTop").body();
        // The user role's top bar must offer intake but not question editing, so both a presence
        // and an absence are checked.
        assertTrue(userTop.contains("=XAMIntakeStart") && !userTop.contains("=XAMQuestionStart"), userTop);
        assertTrue(new Browser("xam1sysadm", "pw").get("cddid=XAMMenuTop").body().contains("=XAMFlowStart"));

        assertTrue(admin.get("cddid=XAMMenu").body().contains("=XAMQuestionOverview"));
        assertTrue(admin.get("cddid=xam_incl").body().contains("=XAMQuestionStart"));
        // A smoke check: each of these dialogs only has to answer 200 for admin, and a failure
        // message carries the body.
        for (String d : new String[] { "XAMQuestionStart", "XAMFormStart", "XAMFilterStart", "XAMFlowStart", "XAMMatchStart",
            "XAMAssessStart", "XAMIntakeStart", "XAMReportStart", "XAMQuestionMenu", "XAMFormMenu", "XAMFilterMenu",
            "XAMFlowMenu", "XAMMatchMenu", "XAMAssessMenu", "XAMIntakeMenu", "XAMReportMenu", "XAMTargetgroupMenu", "xam_init" })
        {
            Browser.Answer a = admin.get("cddid=" + d);
            assertEquals(200, a.status(), d + ": " + a.body());
        }
    }

    /** A task's dialog is submitted: the rule of its sequence for that dialog whose condition holds gives the next task. */
    @Test
    void x1TaskIncludeRunsTheDialogRulesAndEndsTheTask()
    {
        String me = subject("admin");
        String seq = Browser.rows("INSERT INTO xam_sequence (sequence_name) VALUES ('xam1') RETURNING sequence_id").get(0);
        // Ids come back as strings, so each statement casts its bound id with ::numeric.
        String job = Browser.rows("INSERT INTO xam_jobdef (sequence_id, job_name) VALUES (?::numeric, 'volgende') RETURNING jobdef_id", seq).get(0);
        Browser.rows("INSERT INTO xam_job_param (jobdef_id, param_name, param_data) VALUES (?::numeric, 'TASK_LABEL', ?)", job, "Vervolg " + SUFFIX);
        // Both rules lead to the same job, but only one condition can hold for a given RESULT.
        for (String cond : new String[] { "'{RESULT}' = 'ok'", "'{RESULT}' = 'fout'" })
        {
            Browser.rows("INSERT INTO xam_rule (sequence_id, jobdef_id, dialog, rule_condition) VALUES (?::numeric, ?::numeric, 'xam_incl_task', ?)",
                    seq, job, cond);
        }
        String task = Browser.rows("INSERT INTO xam_task (sequence_id, subject_id, label, allow_cancel) VALUES (?::numeric, ?::numeric, 'xam1', 1) "
                + "RETURNING task_id", seq, me).get(0);
        assertEquals(200, admin.get("cddid=xam_incl_task&TASK_ID=" + task).status());
        // Posting P_RESULT=ok submits the dialog. The task row must then be gone, and one new task
        // with the SUFFIX label must exist for the same subject.
        admin.post("xam_incl_task", "TASK_ID", task, "P_RESULT", "ok", "target", "cancel");
        assertEquals(List.of(), Browser.rows("SELECT task_id FROM xam_task WHERE task_id = ?::numeric", task));
        // List.of(me) demands exactly one row; if the 'fout' rule had fired as well, there would
        // be two.
        assertEquals(List.of(me), Browser.rows("SELECT subject_id FROM xam_task WHERE label = ?", "Vervolg " + SUFFIX));
    }

    /** Each code list: add two, rename one, delete one; an empty name is refused. */
    @Test
    void x2CodeListsAddSaveDelete()
    {
        String menu = admin.get("cddid=XAMSettingsMenu").body();
        // Each entry holds the setting type, its table and the column stem that forms the id and
        // name columns (keyword gives keyword_id and keyword_name), then extra form fields as
        // name-value pairs for fields() to append.
        String[][] lists = {
            { "KEYWORD", "xam_keyword", "keyword" },
            { "QUESTIONTYPE", "xam_questiontype", "questiontype", "F_HASANSWERS", "1" },
            { "CONDITION", "xam_condition", "condition", "F_HASSECONDINPUT", "1" },
            { "DISPLAYTYPE", "xam_displaytype", "displaytype", "F_SETTING_CODE", "text", "F_SETTING_TYPE", "1", "F_MAXLENGTH", "20" },
            { "LIB_DOMAIN", "xam_lib_domain", "lib_domain" } };
        for (String[] l : lists)
        {
            String type = l[0];
            assertTrue(menu.contains("XAMSettings&amp;P_SETTING_TYPE=" + type), type);
            String id = l[2] + "_id", name = l[2] + "_name";
            for (String n : new String[] { "A" + SUFFIX, "B" + SUFFIX })
            {
                // A new row has no id yet, so F_SETTING_ID is empty and the redirect carries an
                // empty P_CURR_ID.
                Browser.Answer a = admin.post("XAMSettings", fields(l, "new" + type, "", n));
                assertTrue(a.location().startsWith("cheyenne?cddid=XAMSettings&P_SETTING_TYPE=" + type + "&P_CURR_ID=&FEEDBACK_OK="),
                        type + ": " + a.location());
                assertTrue(admin.follow(a).body().contains(n), type);
            }
            // Row A is renamed to C, so deleting B and C below removes both rows made in this
            // round.
            String rowId = Browser.rows("SELECT " + id + " FROM " + l[1] + " WHERE " + name + " = ?", "A" + SUFFIX).get(0);
            Browser.Answer saved = admin.post("XAMSettings", fields(l, "save" + type, rowId, "C" + SUFFIX));
            assertTrue(saved.location().contains("P_CURR_ID=" + rowId + "&FEEDBACK_OK="), saved.location());
            assertTrue(admin.follow(saved).body().contains("C" + SUFFIX));
            assertEquals(List.of("C" + SUFFIX), Browser.rows("SELECT " + name + " FROM " + l[1] + " WHERE " + id + " = ?::numeric", rowId));
            for (String n : new String[] { "B" + SUFFIX, "C" + SUFFIX })
            {
                String del = Browser.rows("SELECT " + id + " FROM " + l[1] + " WHERE " + name + " = ?", n).get(0);
                admin.post("XAMSettings", fields(l, "delete" + type, del, n));
                assertEquals(List.of(), Browser.rows("SELECT 1 FROM " + l[1] + " WHERE " + id + " = ?::numeric", del));
            }

            Browser.Answer refused = admin.post("XAMSettings", fields(l, "new" + type, "", ""));
            assertTrue(refused.location().contains("FEEDBACK_ERROR=Fout"), type + ": " + refused.location());
        }
        // the library domains made in XAMSettings are listed, a row each
        for (String n : new String[] { "D" + SUFFIX, "E" + SUFFIX }) admin.post("XAMSettings", fields(lists[4], "newLIB_DOMAIN", "", n));
        String domains = admin.get("cddid=XAMDomainOverview").body();
        for (String n : new String[] { "D" + SUFFIX, "E" + SUFFIX })
        {
            assertTrue(domains.contains("<item value=\"" + Browser.rows("SELECT lib_domain_id FROM xam_lib_domain WHERE lib_domain_name = ?", n).get(0)
                + "\"><label>" + n + "</label></item>"), domains);
        }
    }

    private static String[] fields(String[] list, String target, String id, String name)
    {
        // Five fixed name-value pairs fill ten entries, then the list's extras from index 3
        // follow. For QUESTIONTYPE, with five entries, this gives 10 + 5 - 3 = 12 entries, ending
        // F_HASANSWERS, 1; KEYWORD gives just the ten.
        String[] f = new String[10 + list.length - 3];
        String[] base = { "target", target, "SETTING_TYPE", list[0], "F_SETTING_ID", id, "F_SETTING_NAME", name,
            "F_SETTING_DESCRIPTION", "omschrijving" };
        System.arraycopy(base, 0, f, 0, 10);
        System.arraycopy(list, 3, f, 10, list.length - 3);
        return f;
    }

    /**
     * A keyword used by a question must survive a delete: the redirect carries a FEEDBACK_ERROR
     * starting with Code, and the row stays.
     */
    @Test
    void x2KeywordOnAQuestionIsInUse()
    {
        admin.post("XAMSettings", "target", "newKEYWORD", "SETTING_TYPE", "KEYWORD", "F_SETTING_NAME", "U" + SUFFIX);
        String keyword = Browser.rows("SELECT keyword_id FROM xam_keyword WHERE keyword_name = ?", "U" + SUFFIX).get(0);
        admin.post("XAMQuestionAdd", "target", "save", "F_QUESTIONTYPE_ID", "1", "F_QUESTIONTEXT", "Trefwoordvraag",
                "F_QUESTION_NAME", "tw" + SUFFIX, "F_KEYWORD_ID", keyword);
        Browser.Answer a = admin.post("XAMSettings", "target", "deleteKEYWORD", "SETTING_TYPE", "KEYWORD", "F_SETTING_ID", keyword);
        assertTrue(a.location().contains("FEEDBACK_ERROR=Code"), a.location());
        assertEquals(1, Browser.rows("SELECT 1 FROM xam_keyword WHERE keyword_id = ?::numeric", keyword).size());
    }

    @Test
    void x3SubjectRolesAttachAndDetach()
    {
        assertTrue(admin.get("cddid=XAMSettingsMenu").body().contains("XAMSubjectRoleAssign"));
        String me = subject("admin"), user = subject("xam1user"), docent = subject("xam1docent");
        // Clearing the roles related to admin first lets later assertions compare exact lists,
        // whatever earlier runs left.
        Browser.rows("DELETE FROM xam_subject_role WHERE related_subject_id = ?::numeric", me);
        String screen = admin.get("cddid=XAMSubjectRoleAssign&P_SUBJECT_ID=" + me).body();
        // The screen must offer the user as a choice, with a role field whose id is the subject id
        // followed by _ROLE.
        assertTrue(screen.contains("value=\"" + user + "\"") && screen.contains("id=\"" + user + "_ROLE\""), screen);

        // AVAILABLE_SUBJ is repeated to attach two subjects at once, each taking its role from its
        // own _ROLE field: 2 for the user, 3 for the docent.
        Browser.Answer a = admin.post("XAMSubjectRoleAssign", "target", "attach", "SUBJECT_ID_F", me,
                "AVAILABLE_SUBJ", user, "AVAILABLE_SUBJ", docent, user + "_ROLE", "2", docent + "_ROLE", "3");
        assertEquals("cheyenne?cddid=XAMSubjectRoleAssign&P_SUBJECT_ID=" + me, a.location());
        // Ordering by role_id makes the expected list independent of insertion order.
        assertEquals(List.of("2", "3"), Browser.rows("SELECT role_id FROM xam_subject_role WHERE related_subject_id = ?::numeric "
                + "AND subject_id IN (?::numeric, ?::numeric) ORDER BY role_id", me, user, docent));
        assertTrue(admin.follow(a).body().contains("<label>Docent</label>"));

        admin.post("XAMSubjectRoleAssign", "target", "dettach", "SUBJECT_ID_F", me, "ASSIGN_SUBJ", user);
        assertEquals(List.of(docent), Browser.rows("SELECT subject_id FROM xam_subject_role WHERE related_subject_id = ?::numeric", me));
    }

    @Test
    void x4LookupQueriesAddAndModify()
    {
        Browser sysadm = new Browser("xam1sysadm", "pw");
        // XAMQueries is offered to sysadm but not to admin, so both menus are checked.
        assertTrue(sysadm.get("cddid=XAMSettingsMenu").body().contains("XAMQueries"));
        assertFalse(admin.get("cddid=XAMSettingsMenu").body().contains("XAMQueries"));
        String text = "SELECT keyword_id RES_ID, keyword_name RES_VALUE FROM xam_keyword";
        // An empty QUERY_ID saves a new query; its id is then found by the unique name and must
        // appear in the redirect.
        Browser.Answer a = sysadm.post("XAMQueries", "target", "save", "QUERY_ID", "", "QUERY_NAME", "Q" + SUFFIX,
                "QUERY_TEXT", text, "QUERY_TYPE", "1");
        String id = Browser.rows("SELECT query_id FROM xam_query WHERE query_name = ?", "Q" + SUFFIX).get(0);
        assertEquals("cheyenne?cddid=XAMQueries&P_QUERY_ID=" + id, a.location());
        assertTrue(sysadm.follow(a).body().contains("Q" + SUFFIX));

        sysadm.post("XAMQueries", "target", "save", "QUERY_ID", id, "QUERY_NAME", "R" + SUFFIX, "QUERY_TEXT", text, "QUERY_TYPE", "2");
        // The check needs both the new name and type 2 on the same id, so the save changed that
        // row rather than adding one.
        assertEquals(List.of("R" + SUFFIX), Browser.rows("SELECT query_name FROM xam_query WHERE query_id = ?::numeric AND query_type = 2", id));

        Browser.Answer refused = sysadm.post("XAMQueries", "target", "save", "QUERY_ID", "", "QUERY_NAME", "", "QUERY_TEXT", text, "QUERY_TYPE", "1");
        // Only the presence of FEEDBACK_ERROR is checked, not its text.
        assertTrue(refused.location().contains("FEEDBACK_ERROR="), refused.location());
    }
}
