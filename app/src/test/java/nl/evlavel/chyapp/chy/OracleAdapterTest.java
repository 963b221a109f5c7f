package nl.evlavel.chyapp.chy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Part 004's Oracle-dialect statements run through their dialogs on PostgreSQL, one construct family a test. */
class OracleAdapterTest
{
    private static final String RUN = Long.toString(System.nanoTime() % 2176782336L, 36);

    private final Browser admin = Browser.admin();

    private static String body(Browser.Answer a)
    {
        assertEquals(200, a.status(), a.body());
        return a.body();
    }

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
}
