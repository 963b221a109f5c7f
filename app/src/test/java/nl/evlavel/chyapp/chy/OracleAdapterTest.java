package nl.evlavel.chyapp.chy;

import static nl.evlavel.chyapp.chy.Browser.body;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Part 004's Oracle-dialect statements run through their dialogs on PostgreSQL, one construct family a test. */
class OracleAdapterTest
{
    private static final String RUN = Long.toString(System.nanoTime() % 2176782336L, 36);

    private final Browser admin = Browser.admin();


    /** Plain SELECT with correlated counts: the organisations screen lists the seeded organisation. */
    @Test
    void selectListsOrganisations()
    {
        String list = body(admin.get("cddid=DMOOrgLst"));
        for (String org : Browser.rows("SELECT ug_name FROM dmo_ug WHERE type = 3 AND is_active = 1"))
            assertTrue(list.contains(org), list);
    }

    /** (+) outer joins, ROWNUM RNUM paging, an ORDER BY on an alias, and the pager block's IF/ELSIF and OUT binds. */
    @Test
    void outerJoinsRownumPagingAndPagerBlock()
    {
        for (char c = 'a'; c <= 'l'; c++)
            Browser.rows("INSERT INTO xam_targetgroup (targetgroup_name) VALUES (?)", "tg" + RUN + c);
        String page = body(admin.get("cddid=XAMTargetgroupOverview&P_SEARCH=tg" + RUN + "%25&ITEMS_PER_PAGE=5&PAGE_INDEX=3"));
        assertTrue(page.contains("tg" + RUN + "k") && page.contains("tg" + RUN + "l") && !page.contains("tg" + RUN + "j"), page);
        assertTrue(page.matches("(?s).*label=\"[^\"]* 3 [^\"]* 3\" id=\"table info\".*"), page);
        assertTrue(page.contains("(0)"), page);
    }

    /** DECLARE, SELECT INTO, IF and INSERT in one block: a keyword dropped twice on a question is linked once. */
    @Test
    void blockLinksKeywordOnce()
    {
        String q = Browser.rows("INSERT INTO xam_question (question_name, question_text) VALUES (?, ?) RETURNING question_id",
                "q" + RUN, "Question " + RUN).get(0);
        String k = Browser.rows("INSERT INTO xam_keyword (keyword_name) VALUES (?) RETURNING keyword_id", "kw" + RUN).get(0);
        for (int i = 0; i < 2; i++)
        {
            Browser.Answer a = admin.post("XAMQuestionKeyword", "P_QUESTION_ID", q, "KEYWORDS", k, "target", "AddNode");
            assertEquals(303, a.status(), a.body());
        }
        assertEquals(List.of("1"), Browser.rows("SELECT count(*) FROM xam_question_keyword WHERE question_id = ? AND keyword_id = ?", q, k));
        assertTrue(body(admin.get("cddid=XAMQuestionKeyword&P_QUESTION_ID=" + q)).contains("kw" + RUN));
    }

    /** SYSDATE in TO_CHAR(SYSDATE, fmt) FROM DUAL: asked for no day, the month report opens on today. */
    @Test
    void sysdateGivesTheMonthReportsDay()
    {
        LocalDate today = LocalDate.now();
        String report = body(admin.get("cddid=NGKGeRpt03"));
        assertTrue(report.contains("id=\"F_PEILDATUM\"><content>" + today.format(DateTimeFormatter.ofPattern("dd-MM-yyyy")) + "<"), report);
    }

    /** CONNECT BY PRIOR, START WITH and ORDER SIBLINGS BY over TABLE(f(CAST(? AS NUMBER))): the model tree is depth first, siblings by name. */
    @Test
    void connectByListsModelTreeDepthFirst()
    {
        String top = model("Sib" + RUN, "0");
        String y = model("Sib" + RUN + "y", top);
        String x = model("Sib" + RUN + "x", top);
        String a = model("Sib" + RUN + "a", y);
        String tree = body(admin.get("cddid=DMOModelMenu&P_MOD_ID=0"));
        assertTrue(tree.matches("(?s).*<item id=\"" + top + "\" parent_id=\"0\".*<item id=\"" + x + "\" parent_id=\"" + top
            + "\".*<item id=\"" + y + "\" parent_id=\"" + top + "\".*<item id=\"" + a + "\" parent_id=\"" + y + "\".*"), tree);
    }

    private static String model(String name, String parent)
    {
        return Browser.rows("SELECT p_mod_id FROM dmo_models.modeladdedit(NULL, ?, (SELECT ug_id FROM dmo_ug WHERE ug_name = 'admin'), "
            + "(SELECT ug_id FROM dmo_ug WHERE ug_name = 'admin'), NULL, NULL, ?)", name, parent).get(0);
    }

    /**
     * ELSIF building a text with '' and ||, nvl2, UPDATE then SQL%ROWCOUNT = 0 INSERT, OPEN a REF CURSOR FOR a text, and
     * EXCEPTION WHEN OTHERS setting an OUT: a deliverable's condition is built and test-run; a broken one is reported.
     */
    @Test
    void conditionBlocksRowcountRefCursorAndException()
    {
        String prc = Browser.rows("SELECT p_prc_id FROM prc_processes.processaddedit(NULL, ?, 'd', (SELECT ug_id FROM dmo_ug "
            + "WHERE ug_name = 'admin'))", "prc" + RUN).get(0);
        String step = Browser.rows("INSERT INTO prc_step (step_name) VALUES (?) RETURNING step_id", "step" + RUN).get(0);
        Browser.rows("INSERT INTO prc_process_step (process_id, step_id) VALUES (?, ?)", prc, step);
        String dlv = Browser.rows("SELECT p_deliverable_id FROM prc_processes.deliverableaddedit(NULL, ?, 'd')", "dlv" + RUN).get(0);
        Browser.rows("SELECT prc_processes.step_adddeliverable(?, ?, ?, 0, 0)", prc, step, dlv);
        String context = Browser.rows("SELECT context_id FROM prc_deliverable WHERE deliverable_id = ?", dlv).get(0);
        String back = "cheyenne?cddid=PRCStepAddEditDeliverable&P_DELIVERABLE_ID=" + dlv + "&P_PRC_ID=" + prc + "&P_STEP_ID=" + step
            + "&FEEDBACK_ERROR=";

        assertEquals(back + "&cmode=", condition(prc, step, dlv, "CMD_ADDAND", "CHECK", "notnull", "ATTRIBUTE", "7"));
        assertEquals(back + "&cmode=", condition(prc, step, dlv, "CMD_ADDOR", "CHECK", "compare", "ATTRIBUTE", "7",
            "OPERATOR", "=", "COMPAREVAL1", "x", "COMPAREVAL2", ""));
        String rule = "xam_rules.notnull('{SUBJECT_ID}',7, null)=1 OR xam_rules.compare('{SUBJECT_ID}',7, '=', 'x','',null)=1";
        assertEquals(List.of(rule), Browser.rows("SELECT validation FROM xam_context_validation WHERE context_id = ?", context));

        assertEquals(back + "PRCDeliverableValidationError.msg&cmode=", condition(prc, step, dlv, "CMD_SAVE", "VALIDATION", "no_such(1) = 1"));
        assertEquals(List.of("no_such(1) = 1"), Browser.rows("SELECT validation FROM xam_context_validation WHERE context_id = ?", context));
    }

    /** Opens the deliverable's screen (it keeps the context for the next request) and posts its form with target and fields. */
    private String condition(String prc, String step, String dlv, String target, String... fields)
    {
        body(admin.get("cddid=PRCStepAddEditDeliverable&P_PRC_ID=" + prc + "&P_STEP_ID=" + step + "&P_DELIVERABLE_ID=" + dlv));
        List<String> form = new ArrayList<>(List.of("target", target, "P_PRC_ID", prc, "P_STEP_ID", step,
            "P_DELIVERABLE_ID", dlv, "NAME", "dlv" + RUN));
        form.addAll(List.of(fields));
        Browser.Answer a = admin.post("PRCStepAddEditDeliverable", form.toArray(new String[0]));
        assertEquals(303, a.status(), a.body());
        return a.location();
    }
}
