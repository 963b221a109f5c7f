/*
 * Drives the process module's screens as the admin and as new users, checking each post's redirect
 * and the rows it leaves in the prc_, dmo_ and xam_ tables. Helpers create users, processes, steps
 * and deliverables through the screens, then find the new ids by name. unique() keeps those names
 * distinct between calls, so each lookup finds one row. The tests design and publish a process,
 * grant rights and change the owner, run cases through each step's deliverables, and check the
 * rules on names, publishing and deletion.
 */
package nl.evlavel.chyapp.chy;

import static nl.evlavel.chyapp.chy.Browser.one;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Process design, process authorization and owner, cases; and the rules they rest on. */
class PrcTest
{
    /**
     * Built from Browser.admin() for each test instance; JUnit Jupiter makes a new instance per
     * test method by default.
     */
    private final Browser admin = Browser.admin();


    private static void shows(Browser.Answer a, String... parts)
    {
        // Each fragment must be in the body. The message carries the status and the whole body, so
        // a failure shows the page that was returned.
        for (String p : parts) assertTrue(a.body().contains(p), p + " in " + a.status() + " " + a.body());
    }

    private static String unique(String prefix)
    {
        // The nanoTime suffix keeps names from successive calls apart, so the lookups by name in
        // the helpers find only the row just made.
        return prefix + System.nanoTime();
    }

    /** Signs in as a new user with role user (5). */
    private static Browser newUser(String name)
    {
        // p_result must be 0; the same name is used as the login and as the display name.
        assertEquals("0", one("SELECT p_result FROM dmo_authorization.useraddedit(NULL, ?, 'pw', 5, ?, 1)", name, name));
        return new Browser(name, "pw");
    }

    /** A process through PRCProcessAddEdit; its id is the session's ctxP_PRC_ID, which PRCProcessInfo shows. */
    private String newProcess(String name)
    {
        // No P_PRC_ID is sent, so the save creates a process and then redirects to endstream.
        Browser.Answer a = admin.post("PRCProcessAddEdit", "target", "CMD_SAVE", "NAME", name, "DESCRIPTION", "about " + name);
        assertEquals("cheyenne?cddid=endstream", a.location());
        shows(admin.get("cddid=PRCProcessInfo"), name);
        // The id is then read back by name, which unique() makes a single row.
        return one("SELECT process_id FROM prc_process WHERE process_name = ?", name);
    }

    /** A new step at the end of the process through PRCProcessAddEditStep (deadline in days). */
    private String newStep(String prc, String name)
    {
        // Every step here uses deadline type 211 with a deadline of 2.
        Browser.Answer a = admin.post("PRCProcessAddEditStep", "target", "CMD_SAVE", "P_PRC_ID", prc, "NAME", name,
            "DESCRIPTION", "d", "DEADLINETYPE", "211", "DEADLINE", "2");
        String step = one("SELECT step_id FROM prc_step WHERE step_name = ?", name);
        // The save keeps the step dialog open on the new step, so the step id is read back first
        // to build the expected redirect.
        assertEquals("cheyenne?cddid=PRCProcessAddEditStep&P_PRC_ID=" + prc + "&P_STEP_ID=" + step + "&cmode=", a.location());
        return step;
    }

    /** A new deliverable of a step through PRCStepAddEditDeliverable; inout 0 input, 1 output. */
    private String newDeliverable(String prc, String step, String name, String mandatory, String inout)
    {
        // CMD_SAVE_CLOSE returns to the dialog of the step that owns the deliverable.
        Browser.Answer a = admin.post("PRCStepAddEditDeliverable", "target", "CMD_SAVE_CLOSE", "P_PRC_ID", prc,
            "P_STEP_ID", step, "NAME", name, "DESCRIPTION", "d", "MANDATORY", mandatory, "INOUT", inout);
        assertEquals("cheyenne?cddid=PRCProcessAddEditStep&P_PRC_ID=" + prc + "&P_STEP_ID=" + step + "&cmode=", a.location());
        return one("SELECT deliverable_id FROM prc_deliverable WHERE deliverable_name = ?", name);
    }

    /**
     * Designs a process with two steps, their deliverables and actors. It checks the info screens
     * and sorting, publishes the process, and shows that a published process survives a delete
     * while its steps can still be edited or taken out.
     */
    @Test
    void p1DesignsAndPublishesAProcess()
    {
        shows(admin.get("cddid=DMOMenuTop"), "=PRCProcessMenu");
        String name = unique("Intake ");
        String prc = newProcess(name);
        shows(admin.get("cddid=PRCProcessMenu"), "P_PRC_ID=" + prc);
        String s1 = newStep(prc, unique("Check "));
        String s2 = newStep(prc, unique("Decide "));
        String in = newDeliverable(prc, s1, unique("Request "), "1", "0");
        String out = newDeliverable(prc, s1, unique("Advice "), "1", "1");
        newDeliverable(prc, s2, unique("Decision "), "0", "1");
        // Ordering by inout puts the input before the output, giving 0:1 then 1:1, both mandatory.
        assertEquals(List.of("0:1", "1:1"), Browser.rows("SELECT inout || ':' || mandatory FROM prc_step_deliverable"
            + " WHERE process_id = ? AND step_id = ? ORDER BY inout", prc, s1));
        // actors: two found by a search and added from its screen's address, then one removed again
        String adminId = one("SELECT ug_id FROM dmo_ug WHERE ug_name = 'admin' AND type = 0");
        String other = unique("adm");
        newUser(other);
        // The term adm matches both admin and the new user whose name starts with adm.
        Browser.Answer search = admin.post("PRCProcessActorsAdd", "target", "CMD_SEARCH", "P_PRC_ID", prc, "P_STEP_ID", s1,
            "SEARCHMODE", "0!UG_NAME", "SEARCHTERM", "adm");
        shows(admin.follow(search), ">" + other + "<");
        // CMD_ADD is posted to the search result's own dialog, its name cut from the location,
        // with both ids as repeated D_USER_ID values.
        assertEquals("cheyenne?cddid=PRCProcessActorsAdd&P_PRC_ID=" + prc + "&P_STEP_ID=" + s1 + "&cmode=", admin.post(
            search.location().substring("cheyenne?cddid=".length()), "target", "CMD_ADD", "D_USER_ID", adminId,
            "D_USER_ID", one("SELECT ug_id FROM dmo_ug WHERE ug_name = ?", other)).location());
        shows(admin.get("cddid=PRCProcessActors&P_PRC_ID=" + prc), ">admin</label>", ">" + other + "</label>");
        // SELECT_STEP_ID joins the step id and the group id with an underscore to name one actor
        // row; the new user's row is left.
        admin.post("PRCProcessActors", "target", "CMD_DELETE", "P_PRC_ID", prc, "SELECT_STEP_ID", s1 + "_" + adminId);
        assertEquals("1", one("SELECT count(*) FROM prc_step_actor WHERE process_id = ?", prc));

        // Dagen appears for deadline type 211.
        shows(admin.get("cddid=PRCProcessInfo&P_PRC_ID=" + prc), "P_DELIVERABLE_ID=" + in, "P_DELIVERABLE_ID=" + out, "Dagen");
        shows(admin.get("cddid=PRCStepInfo&ITEMS_PER_PAGE=10000"), "P_STEP_ID=" + s2);
        // the steps in the order asked for, and each header's sort key a column of the list
        String steps = admin.get("cddid=PRCStepInfo&ITEMS_PER_PAGE=10000&SORT=LST_STEP_NAME%20DESC").body();
        // Sorting names descending puts Decide before Check, so the second step's link comes
        // first.
        assertTrue(steps.indexOf("P_STEP_ID=" + s2 + "\"") < steps.indexOf("P_STEP_ID=" + s1 + "\""), steps);
        // Every sort key offered by a header must still give a page that lists the steps.
        for (Matcher key = Pattern.compile("<header sort=\"([^\"]*)\"").matcher(steps); key.find(); )
        {
            shows(admin.get("cddid=PRCStepInfo&ITEMS_PER_PAGE=10000&SORT=" + key.group(1)), "P_STEP_ID=" + s2);
        }

        // Publishing redirects back to the info screen and links a sequence to the process.
        assertEquals("cheyenne?cddid=PRCProcessInfo&P_PRC_ID=" + prc,
            admin.post("PRCProcessInfo", "target", "CMD_PUBLISH", "P_PRC_ID", prc).location());
        assertEquals(1, Browser.rows("SELECT 1 FROM prc_process p JOIN xam_sequence s ON s.sequence_id = p.sequence_id"
            + " WHERE p.process_id = ?", prc).size());
        // a published process is not deleted
        assertEquals("cheyenne?cddid=endstream", admin.post("PRCProcessDelete", "target", "CMD_DELETE", "CONFIRM", "1",
            "P_PRC_ID", prc).location());
        // The redirect is the same as for a deletion, so only the row count shows the process was
        // kept.
        assertEquals(1, Browser.rows("SELECT 1 FROM prc_process WHERE process_id = ?", prc).size());
        // a step renamed on its own, another one taken out of the process with its deliverable links
        assertEquals("cheyenne?cddid=endstream", admin.post("PRCStepAddEdit", "target", "CMD_SAVE_CLOSE", "P_STEP_ID", s1,
            "NAME", "Checked", "DESCRIPTION", "d", "DEADLINETYPE", "212", "DEADLINE", "1").location());
        // Editing the step on its own changes both its name and its deadline type, to 212.
        assertEquals("Checked 212", one("SELECT step_name || ' ' || step_deadlinetype FROM prc_step WHERE step_id = ?", s1));
        admin.post("PRCProcessInfo", "target", "delete_step", "P_PRC_ID", prc, "SELECT_STEP_ID", s2);
        // After delete_step, only the first step's deliverable links remain.
        assertEquals(List.of(s1), Browser.rows("SELECT DISTINCT step_id::text FROM prc_step_deliverable WHERE process_id = ?", prc));
    }

    /**
     * Grants two users access to a process, sets rights for one and removes the other. It then
     * checks which buttons that user's screen locks and moves ownership to the removed user.
     */
    @Test
    void p2GrantsRightsAndChangesTheOwner()
    {
        String prc = newProcess(unique("Auth "));
        String stem = unique("pq"), u1 = stem + "a", u2 = stem + "b";
        Browser user1 = newUser(u1);
        newUser(u2);
        String id1 = one("SELECT ug_id FROM dmo_ug WHERE ug_name = ?", u1), id2 = one("SELECT ug_id FROM dmo_ug WHERE ug_name = ?", u2);
        shows(admin.get("cddid=PRCProcessInfo&P_PRC_ID=" + prc), "=PRCProcessAuthorization&amp;P_PRC_ID=" + prc);
        Browser.Answer search = admin.post("PRCProcessAuthorizationAdd", "target", "CMD_SEARCH", "P_PRC_ID", prc,
            "SEARCHMODE", "0!UG_NAME", "SEARCHTERM", stem);
        shows(admin.follow(search), "value=\"" + id1 + "\"", "value=\"" + id2 + "\"");
        // Both users are added in one post and each gets permission 1.
        assertEquals("cheyenne?cddid=PRCProcessAuthorization&P_PRC_ID=" + prc, admin.post("PRCProcessAuthorizationAdd",
            "target", "CMD_ADD", "P_PRC_ID", prc, "D_USER_ID", id1, "D_USER_ID", id2).location());
        assertEquals(List.of(id1 + ":1", id2 + ":1"), Browser.rows("SELECT ug_id || ':' || permission FROM dmo_entity_acl"
            + " WHERE entity_id = ? ORDER BY ug_id", prc));
        // who already has access is no candidate any more
        assertTrue(!admin.follow(search).body().contains("value=\"" + id1 + "\""));
        shows(admin.get("cddid=PRCProcessAuthorization&P_PRC_ID=" + prc), u1, u2);

        // Rights 1 and 4 for the first user end up as permission 5 (1 + 4), and the second user's
        // row is removed.
        admin.post("PRCProcessAuthorization", "target", "CMD_APPLY", "P_PRC_ID", prc, "SEL_UG_ID", id1, "D_RIGHT_ID", "1", "D_RIGHT_ID", "4");
        admin.post("PRCProcessAuthorization", "target", "CMD_DELETE", "P_PRC_ID", prc, "D_USER_ID", id2);
        assertEquals(List.of(id1 + ":5"), Browser.rows("SELECT ug_id || ':' || permission FROM dmo_entity_acl WHERE entity_id = ?", prc));
        // view and edit, no delete: what the process screen locks for this user
        shows(user1.get("cddid=PRCProcessInfo&P_PRC_ID=" + prc), "id=\"CMD_CHANGE\" fieldtype=\"hard_url_button\" button_label=\"Wijzig\" fspan=\"1\" class=\"inline\" lock=\"false\"",
            "id=\"CMD_DELETE\" fieldtype=\"hard_url_button\" button_label=\"Wissen\" fspan=\"1\" class=\"inline\" lock=\"true\"");

        // The new owner is stored in dmo_entity, and the screen returns to the authorization page.
        assertEquals("cheyenne?cddid=PRCProcessAuthorization&P_PRC_ID=" + prc, admin.post("PRCProcessSelectOwner",
            "target", "CMD_CHANGE", "P_PRC_ID", prc, "D_USER_ID", id2).location());
        assertEquals(id2, one("SELECT owner FROM dmo_entity WHERE entity_id = ?", prc));
    }

    /**
     * Designs a published process with a one-question request, lets a granted user start two
     * cases, then carries one case through both steps to 100% progress while the other case waits.
     */
    @Test
    void p3RunsCasesThroughTheirSteps()
    {
        // design: step 1 takes a request (a questionnaire with one question) and gives an advice, step 2 a decision
        String prc = newProcess(unique("Permit "));
        String s1 = newStep(prc, unique("Review ")), s2 = newStep(prc, unique("Decide "));
        String request = newDeliverable(prc, s1, unique("Request "), "1", "0");
        String advice = newDeliverable(prc, s1, unique("Advice "), "1", "1");
        String decision = newDeliverable(prc, s2, unique("Decision "), "1", "1");
        // questionadd returns the new question's id in p_new_id.
        String q = one("SELECT p_new_id FROM xam_questions.questionadd('What is asked?', NULL, ?, 4, NULL, NULL)", unique("q"));
        shows(admin.get("cddid=PRCDeliverableQuestion&P_DELIVERABLE_ID=" + request), "P_CONTEXT_ID");
        // AddNode attaches the question to the request deliverable; QUESTIONS_order gives its
        // position.
        assertEquals("cheyenne?cddid=PRCDeliverableQuestion&P_DELIVERABLE_ID=" + request + "&POST=true",
            admin.post("PRCDeliverableQuestion", "target", "AddNode", "QUESTIONS", q, "QUESTIONS_order", q).location());
        shows(admin.get("cddid=PRCDeliverableQuestion&P_DELIVERABLE_ID=" + request), "What is asked?");
        admin.post("PRCProcessInfo", "target", "CMD_PUBLISH", "P_PRC_ID", prc);
        String name = unique("pc");
        Browser user = newUser(name);
        admin.post("PRCProcessAuthorizationAdd", "target", "CMD_ADD", "P_PRC_ID", prc, "D_USER_ID",
            one("SELECT ug_id FROM dmo_ug WHERE ug_name = ?", name));

        // The granted user sees the case overview in the menu and the published process among the
        // start options.
        shows(user.get("cddid=DMOBeheerderMenu"), "=PRCCaseOverview");
        shows(user.get("cddid=PRCCaseStart"), "value=\"" + prc + "\"");
        // a case needs a name
        Browser.Answer refused = user.post("PRCCaseStart", "target", "save", "P_PRC_ID", prc, "PRC_NAME", " ");
        // A blank name redirects with error=1.
        assertTrue(refused.location().endsWith("&error=1"), refused.location());
        // The Second case is started before the First one; startCase reads the highest case id
        // with the given name.
        String c2 = startCase(user, prc, "Second");
        String c1 = startCase(user, prc, "First");
        shows(user.get("cddid=PRCCaseOverview&P_PRC_ID=" + prc), "P_CASE_ID=" + c1 + "\"", "P_CASE_ID=" + c2 + "\"");

        // the case waits for its request, then runs step 1, then step 2, then ends
        shows(user.get("cddid=PRCCaseInfo&P_CASE_ID=" + c1), "P_DELIVERABLE_ID=" + request + "\"");
        shows(user.get("cddid=PRCCaseDeliverableAddEdit&P_CASE_ID=" + c1 + "&P_DELIVERABLE_ID=" + request), "What is asked?");
        // FORM_F names the question id, and the answer is posted under that id.
        assertEquals("cheyenne?cddid=endstream", user.post("PRCCaseDeliverableAddEdit", "target", "save", "INTAKE_ID", "",
            "FORM_F", q, q, "A new shed").location());
        assertEquals("A new shed", one("SELECT a.answer_text FROM xam_intake_answer a JOIN prc_case_deliverable d"
            + " ON d.intake_id = a.intake_id WHERE d.case_id = ? AND d.deliverable_id = ?", c1, request));
        // Once the request exists, the case and its first step both have state 201.
        assertEquals("201:" + s1, one("SELECT c.case_state || ':' || s.step_id FROM prc_case c JOIN prc_case_step s"
            + " ON s.case_id = c.case_id AND s.step_state = 201 WHERE c.case_id = ?", c1));
        shows(user.get("cddid=PRCCaseInfo&P_CASE_ID=" + c1), "In behandeling", "P_DELIVERABLE_ID=" + advice + "\"");
        shows(user.get("cddid=PRCCaseStepInfo&P_CASE_ID=" + c1 + "&P_STEP_ID=" + s1), ">" + one("SELECT step_name FROM prc_step WHERE step_id = ?", s1) + "<",
            "P_DELIVERABLE_ID=" + advice + "\"");
        fill(user, c1, advice);
        // After the advice, step 1 is at 203 and step 2 at 201.
        assertEquals("203,201", one("SELECT string_agg(step_state::text, ',' ORDER BY step_id) FROM prc_case_step WHERE case_id = ?", c1));
        fill(user, c1, decision);
        // After the decision, get_cases reports the case at 203 with progress 100.00.
        assertEquals("203:100.00", one("SELECT case_state || ':' || progress FROM prc_cases.get_cases(?, NULL, ?)",
            one("SELECT ug_id FROM dmo_ug WHERE ug_name = ?", name), c1));
        // The untouched Second case is still at 200.
        assertEquals("200", one("SELECT case_state FROM prc_case WHERE case_id = ?", c2));
    }

    /**
     * Checks that an empty name adds no process, that a process without steps is not published and
     * starts no case, that a step of another process can be added by search, and that deletion
     * needs confirmation.
     */
    @Test
    void processRulesRefuseEmptyNamesUnpublishedStartsAndKeepDeletesToUnusedProcesses()
    {
        String count = one("SELECT count(*) FROM prc_process");
        // The empty name is refused, which the unchanged row count shows.
        admin.post("PRCProcessAddEdit", "target", "CMD_SAVE", "NAME", "", "DESCRIPTION", "no name");
        assertEquals(count, one("SELECT count(*) FROM prc_process"));

        // without steps a process is not published, and an unpublished process starts no case
        String prc = newProcess(unique("Draft "));
        admin.post("PRCProcessInfo", "target", "CMD_PUBLISH", "P_PRC_ID", prc);
        // No sequence was linked; coalesce turns the NULL into an empty string.
        assertEquals("", one("SELECT coalesce(sequence_id::text, '') FROM prc_process WHERE process_id = ?", prc));
        // Starting a case on the unpublished process redirects with error=3.
        assertTrue(admin.post("PRCCaseStart", "target", "save", "P_PRC_ID", prc, "PRC_NAME", "C").location().endsWith("&error=3"));
        // an existing step found by name and added
        String step = newStep(newProcess(unique("Other ")), unique("Shared "));
        // Searching for Shared finds the step made in another process.
        Browser.Answer search = admin.post("PRCProcessAddEditStep", "target", "CMD_SEARCH", "P_PRC_ID", prc, "P_SEARCH", "Shared");
        shows(admin.follow(search), "value=\"" + step + "\"");
        admin.post("PRCProcessAddEditStep", "target", "CMD_ADD_SELECTED_CLOSE", "P_PRC_ID", prc, "SELECT_STEP_ID", step);
        assertEquals(List.of(step), Browser.rows("SELECT step_id::text FROM prc_process_step WHERE process_id = ?", prc));

        // the delete screen keeps the process id for its submit; unconfirmed nothing goes
        shows(admin.get("cddid=PRCProcessDelete&P_PRC_ID=" + prc), "id=\"CONFIRM\"");
        // The post carries neither the id nor CONFIRM, and the row stays.
        admin.post("PRCProcessDelete", "target", "CMD_DELETE");
        assertEquals(1, Browser.rows("SELECT 1 FROM prc_process WHERE process_id = ?", prc).size());
        admin.get("cddid=PRCProcessDelete&P_PRC_ID=" + prc);
        assertEquals("cheyenne?cddid=endstream", admin.post("PRCProcessDelete", "target", "CMD_DELETE", "CONFIRM", "1").location());
        // The entity row is gone as well.
        assertEquals(0, Browser.rows("SELECT 1 FROM dmo_entity WHERE entity_id = ?", prc).size());
    }

    /**
     * Posts the start form, reads the newest case with that name, checks the redirect, and checks
     * that the followed page links to the case's info screen.
     */
    private static String startCase(Browser user, String prc, String name)
    {
        Browser.Answer a = user.post("PRCCaseStart", "target", "save", "P_PRC_ID", prc, "PRC_NAME", name);
        String c = one("SELECT max(case_id) FROM prc_case WHERE process_id = ? AND case_name = ?", prc, name);
        assertEquals("cheyenne?cddid=PRCCaseStart&P_CASE_ID=" + c, a.location());
        shows(user.follow(a), "=PRCCaseInfo&amp;P_CASE_ID=" + c + "<");
        return c;
    }

    /**
     * Opens the deliverable form, then saves it with an empty INTAKE_ID and no answers; the save
     * must redirect to endstream.
     */
    private static void fill(Browser user, String c, String deliverable)
    {
        user.get("cddid=PRCCaseDeliverableAddEdit&P_CASE_ID=" + c + "&P_DELIVERABLE_ID=" + deliverable);
        assertEquals("cheyenne?cddid=endstream", user.post("PRCCaseDeliverableAddEdit", "target", "save", "INTAKE_ID", "").location());
    }
}
