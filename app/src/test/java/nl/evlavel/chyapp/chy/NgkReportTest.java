/*
 * Tests the member and address reports against live data. The setup runs once: it makes a user
 * with rights on both models, gives each model a name question and the tests' options, clears the
 * models' objects and saves three members and two addresses, with one address linked to one
 * member. Each test then signs in as that user, or as a user without rights, and checks which test
 * objects a report shows. It checks them through names, which reads the objects from the answer in
 * a fixed order.
 */
package nl.evlavel.chyapp.chy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The member and address reports. The rows they name by id (member model 1818, address model 1817, their questions
 * and options, relation 2430) ship in db/data.sql; the setup makes a user with rights on both models, gives the models a
 * name column and the choices of the test their options.
 */
class NgkReportTest
{
    /**
     * A per-run suffix in base 36 on user and member names, so that each run's users and members
     * differ from those of earlier runs.
     */
    static final String TAG = Long.toString(System.nanoTime() % 1_000_000_000L, 36);
    static final String MEMBERS = "1818", ADDRESSES = "1817";
    static String name, street, lidA, lidB, oudLid, noord, zuid, kring1;
    static String jan, dorp, kerk;

    /**
     * Runs a statement through Browser.rows and returns its rows as text. Inserts and calls are
     * also sent this way, and their result is ignored.
     */
    static List<String> sql(String sql, Object... params)
    {
        return Browser.rows(sql, params);
    }

    /** The id a select finds, after running the insert when it finds none. */
    static String ensure(String select, String insert, Object... params)
    {
        // The select runs again after the insert, so the id comes from the database either way. If
        // the insert adds no matching row, get(0) throws.
        if (sql(select, params).isEmpty()) sql(insert, params);
        return sql(select, params).get(0);
    }

    /** A text question found by its name (made when missing), attached to the model as list column 1. */
    static String nameQuestion(String qName, String model)
    {
        // HAVING count(*) > 0 turns a miss into zero rows. Without it, min() would return one row
        // holding NULL, ensure would never insert, and the NULL would come back as the id.
        String q = ensure("SELECT min(question_id) FROM xam_question WHERE question_name = ? AND question_text = ? HAVING count(*) > 0",
            "INSERT INTO xam_question (question_name, question_text, questiontype_id) VALUES (?, ?, 4)", qName, qName);
        // The question is attached on every run, also when it was found, so a rerun depends on the
        // attach call accepting a question that is already attached.
        sql("SELECT xam_contexts.context_question_attach((SELECT context_id FROM dmo_model WHERE entity_id = ?), ?, NULL, NULL, NULL, 0, 1, NULL)",
            model, q);
        return q;
    }

    /** An answer option of a question, found by its value (made when missing). */
    static String option(String q, String value)
    {
        return ensure("SELECT questionanswer_id FROM xam_questionanswer WHERE question_id = ? AND questionanswer_value = ?",
            "INSERT INTO xam_questionanswer (question_id, questionanswer_value) VALUES (?, ?)", q, value);
    }

    @BeforeAll
    static void data()
    {
        // A result of "0" means the user was added; any other answer fails the setup before rights
        // are granted.
        assertEquals(List.of("0"), sql("SELECT * FROM dmo_authorization.useraddedit(NULL, ?, 'pw', 5, 'NGK', 1)", "ngk" + TAG));
        // The unnest of the two model ids, joined to the user's own group row, gives one rights
        // row per model.
        sql("INSERT INTO dmo_entity_acl (entity_id, ug_id, permission) SELECT m, ug_id, 15 FROM dmo_ug, unnest(ARRAY[?::numeric, ?::numeric]) m "
            + "WHERE ug_name = ?", MEMBERS, ADDRESSES, "ngk" + TAG);
        name = nameQuestion("NGK naam", MEMBERS);
        street = nameQuestion("NGK adres", ADDRESSES);
        lidA = option("35586", "A-lid");
        lidB = option("35586", "B-lid");
        oudLid = option("35591", "Oud-lid");
        noord = option("35424", "Noord");
        zuid = option("35424", "Zuid");
        kring1 = option("35425", "Kring 1");
        // the objects of earlier runs go, so that the lists hold this run's objects only
        for (String o : sql("SELECT entity_id FROM dmo_object WHERE model_id IN (?, ?)", MEMBERS, ADDRESSES))
        {
            // Deleting every object of both models keeps names() and the report counts from
            // picking up earlier runs, whose street names carry no suffix.
            sql("SELECT * FROM dmo_objects.objectdelete(?, 1000, 0)", o);
        }

        Browser b = user();
        // Jan and Piet share status 20787, while Kees gets the Oud-lid option as his status. The
        // status search and the birthday list therefore leave Kees out, although he shares Jan's
        // membership code.
        jan = member(b, "Jan", lidA, "20787", "15-03-1950", null);
        member(b, "Piet", lidB, "20787", "02-03-1960", "10-06-2020");
        member(b, "Kees", lidA, oudLid, "20-03-1970", null);
        dorp = object(b, ADDRESSES, "FORM_F", street, street, "Dorpsstraat 1", "FORM_F", "35424", "35424", noord, "FORM_F", "35425", "35425", kring1);
        kerk = object(b, ADDRESSES, "FORM_F", street, street, "Kerkstraat 2", "FORM_F", "35424", "35424", zuid, "FORM_F", "35425", "35425", kring1);
        // The relation 2430 ties the Dorpsstraat address to Jan. This leaves Kerkstraat as the one
        // address without a member.
        Browser.Answer related = b.post("DMOObjectRelation", "target", "ADD_RELATION", "P_OBJ_ID", dorp, "P_MM_ID", "2430", "P_MOD_ID", MEMBERS,
            "REVERSED", "0", "F_OBJ_ID", jan);
        assertFalse(related.location().contains("FEEDBACK_ERROR"), related.location());
    }

    static Browser user()
    {
        return new Browser("ngk" + TAG, "pw");
    }

    /** A member filled in through DMOObjectAddEdit: name, membership, status, birth (and death) in the event set. */
    static String member(Browser b, String first, String lid, String status, String born, String died)
    {
        // The list is posted as name/value pairs, so each field is a FORM_F pair naming the field
        // and then the field's own pair with its value. The _1 and _2 suffixes with their
        // ordergroup keep birth and death as separate rows of the event set.
        List<String> f = new ArrayList<>(List.of("FORM_F", name, name, first + TAG, "FORM_F", "35586", "35586", lid,
            "FORM_F", "35591", "35591", status, "FORM_F", "35594_1", "35594_1", "20498", "35594_1_ordergroup", "1",
            "FORM_F", "35598_1", "35598_1", born, "35598_1_ordergroup", "1"));
        if (died != null)
        {
            f.addAll(List.of("FORM_F", "35594_2", "35594_2", "20502", "35594_2_ordergroup", "2",
                "FORM_F", "35598_2", "35598_2", died, "35598_2_ordergroup", "2"));
        }
        return object(b, MEMBERS, f.toArray(new String[0]));
    }

    static String object(Browser b, String model, String... fields)
    {
        // The add-edit screen is opened first, and the newest object of the model is then taken as
        // the one the save fills. An object of that model made in between would be returned
        // instead.
        assertEquals(200, b.get("cddid=DMOObjectAddEdit&P_MOD_ID=" + model).status());
        String obj = sql("SELECT max(entity_id) FROM dmo_object WHERE model_id = ?", model).get(0);
        List<String> post = new ArrayList<>(List.of("target", "save", "INTAKE_ID", ""));
        post.addAll(List.of(fields));
        Browser.Answer saved = b.post("DMOObjectAddEdit", post.toArray(new String[0]));
        // A successful save redirects to endstream. On any other redirect the page body becomes
        // the failure message.
        assertEquals("cheyenne?cddid=endstream", saved.location(), saved.body());
        return obj;
    }

    /** The test objects an answer shows, in the order of the list above (not of the screen). */
    static String names(String xml)
    {
        StringBuilder s = new StringBuilder();
        for (String n : List.of("Jan", "Piet", "Kees", "Dorpsstraat", "Kerkstraat"))
        {
            if (xml.contains(n.endsWith("straat") ? n : n + TAG)) s.append(n).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    void memberReportsListSearchSortAndPage()
    {
        Browser b = user();
        // NGKGeRpt01: membership code, and status within it
        String rpt1 = b.get("cddid=NGKGeRpt01").body();
        // The unfiltered page offers the choices but lists no objects until one is chosen.
        assertTrue(rpt1.contains("A-lid") && rpt1.contains("Oud-lid"), rpt1);
        assertEquals("", names(rpt1));
        Browser.Answer search = b.post("NGKGeRpt01", "target", "search", "F_NGKLID", lidA, "F_NGKSTAT", "");
        assertTrue(search.location().contains("P_NGKLID=" + lidA), search.location());
        // Both A-lid members match. Adding status 20787 in the next line drops Kees, whose status
        // is Oud-lid.
        assertEquals("Jan Kees", names(b.follow(search).body()));
        assertEquals("Jan", names(b.get("cddid=NGKGeRpt01&P_NGKLID=" + lidA + "&P_NGKSTAT=20787").body()));

        // NGKGeRpt02 born, NGKGeRpt04 deceased, in a period
        Browser.Answer born = b.post("NGKGeRpt02", "target", "refresh", "F_NA", "01-01-1955", "F_VOOR", "01-01-1975");
        assertEquals("cheyenne?cddid=NGKGeRpt02&P_NA=01-01-1955&P_VOOR=01-01-1975", born.location());
        // Only Piet and Kees were born within the period; Jan was born before it.
        assertEquals("Piet Kees", names(b.follow(born).body()));
        String died = b.get("cddid=NGKGeRpt04&P_NA=01-01-2020&P_VOOR=31-12-2020").body();
        assertEquals("Piet", names(died));
        assertTrue(died.contains("10-06-2020"), died);

        // NGKGeRpt05: members of a status, sorted and paged
        Browser.Answer stat = b.post("NGKGeRpt05", "target", "search", "F_NGKSTAT", "20787");
        assertEquals("cheyenne?cddid=NGKGeRpt05&P_NGKSTAT=20787", stat.location());
        String rpt5 = b.follow(stat).body();
        assertEquals("Jan Piet", names(rpt5));
        // "1-2 " is the shown range of rows, here both rows on one page.
        assertTrue(rpt5.contains("1-2 "), rpt5);
        String desc = b.get("cddid=NGKGeRpt05&P_NGKSTAT=20787&SORT=UPPER(ATTR1_VALUE)%20DESC&P_ITEMS_PER_PAGE=1").body();
        assertEquals("Piet", names(desc));
        // This request sets no page size, yet page 2 holds one row and shows "2-2 ". The page size
        // of one from the request before is therefore kept between requests.
        String page2 = b.get("cddid=NGKGeRpt05&P_NGKSTAT=20787&SORT=UPPER(ATTR1_VALUE)%20DESC&PAGE_INDEX=2").body();
        assertEquals("Jan", names(page2));
        assertTrue(page2.contains("2-2 "), page2);
    }

    @Test
    void birthdaysOfTheMonthOfTheReferenceDate()
    {
        Browser b = user();
        String march = b.get("cddid=NGKGeRpt03&PEILDATUM=15-03-2020").body();
        // The birthday list is ordered by day of the month, which is why Piet (day 2) comes before
        // Jan (day 15).
        assertEquals("Jan Piet", names(march));   // Kees, born in March too, is no longer a member
        assertTrue(march.contains("maart") && march.indexOf("02-03-1960") < march.indexOf("15-03-1950"), march);
        assertTrue(march.contains("PEILDATUM=15-03-2020"), march);
        Browser.Answer next = b.post("NGKGeRpt03", "target", "next", "F_PEILDATUM", "15-03-2020");
        // "next" moves the reference date 30 days on, landing in the following month, where no
        // test member has a birthday. "previous" takes the same step back.
        assertEquals("cheyenne?cddid=NGKGeRpt03&PEILDATUM=14-04-2020", next.location());
        assertEquals("", names(b.follow(next).body()));
        Browser.Answer back = b.post("NGKGeRpt03", "target", "previous", "F_PEILDATUM", "14-04-2020");
        assertEquals("cheyenne?cddid=NGKGeRpt03&PEILDATUM=15-03-2020", back.location());
        // a change of page size (Submit) stays in the month shown
        assertEquals("cheyenne?cddid=NGKGeRpt03&PEILDATUM=15-03-2020", b.post("NGKGeRpt03", "target", "Submit", "F_PEILDATUM", "15-03-2020").location());
    }

    @Test
    void addressReportsAndTheDetailScreenWithItsWayBack()
    {
        Browser b = user();
        assertEquals("", names(b.get("cddid=NGKPaRpt01").body()));
        Browser.Answer kring = b.post("NGKPaRpt01", "target", "search", "F_KRING", kring1);
        assertEquals("cheyenne?cddid=NGKPaRpt01&P_KRING=" + kring1, kring.location());
        assertEquals("Dorpsstraat Kerkstraat", names(b.follow(kring).body()));
        assertEquals("Dorpsstraat", names(b.get("cddid=NGKPaRpt02&P_WIJK=" + noord).body()));
        // Dorpsstraat is linked to Jan, so only Kerkstraat counts as an address without members.
        String noMembers = b.get("cddid=NGKPaRpt03").body();
        assertEquals("Kerkstraat", names(noMembers));
        assertTrue(noMembers.contains("=NGKObjectDetails&amp;P_MOD_ID=" + ADDRESSES + "&amp;P_OBJ_ID=" + kerk), noMembers);

        String rpt5 = b.get("cddid=NGKGeRpt05&P_NGKSTAT=20787&PAGE_INDEX=1").body();
        String link = "NGKObjectDetails&amp;P_MOD_ID=" + MEMBERS + "&amp;P_OBJ_ID=" + jan + "&amp;RPT=GeRpt05";
        assertTrue(rpt5.contains(link), rpt5);
        // The detail URL carries RPT and the report's own parameters, so the screen can build its
        // back link to the report with the same status filter.
        String details = b.get("cddid=NGKObjectDetails&P_MOD_ID=" + MEMBERS + "&P_OBJ_ID=" + jan + "&RPT=GeRpt05&P_NGKSTAT=20787&PAGE_INDEX=1").body();
        assertTrue(details.contains("A-lid") && details.contains("15-03-1950") && details.contains("Dorpsstraat 1"), details);
        assertTrue(details.contains("=NGKGeRpt05&amp;P_MOD_ID=" + MEMBERS + "&amp;P_NA=&amp;P_VOOR=&amp;P_NGKSTAT=20787"), details);
        // unlinking the address from the detail screen: the address now has no member
        String oo = sql("SELECT oo_id FROM dmo_objectobject WHERE obj_id = ? AND mm_id = 2430", dorp).get(0);
        assertTrue(details.contains("<attr fieldtype=\"hidden\" id=\"RPT\"><content>GeRpt05</content>"), details);
        Browser.Answer unlinked = b.post("NGKObjectDetails", "target", "delete_relation", "P_OBJ_ID", jan, "P_MOD_ID", MEMBERS, "F_REL_ID", oo,
            "RPT", "GeRpt05", "P_NGKSTAT", "20787", "PAGE_INDEX", "1");
        assertTrue(unlinked.location().startsWith("cheyenne?cddid=NGKObjectDetails&P_MOD_ID=" + MEMBERS + "&RPT=GeRpt05&"), unlinked.location());
        assertTrue(b.follow(unlinked).body().contains("=NGKGeRpt05&amp;P_MOD_ID=" + MEMBERS + "&amp;P_NA=&amp;P_VOOR=&amp;P_NGKSTAT=20787"));
        // After the unlink, both addresses are without members. The test leaves the data this way
        // for any test that runs after it.
        assertEquals("Dorpsstraat Kerkstraat", names(b.get("cddid=NGKPaRpt03").body()));
    }

    @Test
    void reportsShowOnlyWhatTheUserMayViewAndNothingWithoutAChoice()
    {
        // no status chosen: no list
        Browser b = user();
        // Without a status or district chosen, these reports list nothing, even for a user with
        // rights.
        assertEquals("", names(b.get("cddid=NGKGeRpt05").body()));
        assertEquals("", names(b.get("cddid=NGKPaRpt02").body()));
        // a user without rights on the models sees none of their objects
        String other = "ngkx" + TAG;
        // The second user gets no rights rows. Any object it could see would therefore mean the
        // reports skip the rights check.
        assertEquals("0", sql("SELECT p_result FROM dmo_authorization.useraddedit(NULL, ?, 'pw', 5, ?, 1)", other, other).get(0));
        Browser stranger = new Browser(other, "pw");
        assertEquals("", names(stranger.get("cddid=NGKGeRpt05&P_NGKSTAT=20787").body()));
        assertFalse(stranger.get("cddid=NGKPaRpt03").body().contains("Kerkstraat"));
    }
}
