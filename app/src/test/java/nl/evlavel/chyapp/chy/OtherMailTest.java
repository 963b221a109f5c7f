/*
 * Tests the mail archive, the mail forwarding calls, the activities calendar, the organisations
 * screen and the component test button. Users, organisation instances and the run suffix come from
 * the OtherPartsTest helpers. A user is created under its prefix plus the run suffix, as the
 * lookups in dmo_ug show. Each test builds its own rows in the database, posts to the screens as a
 * browser would, and then checks the rendered XML or the stored rows. The mail helper inserts the
 * header row directly and then has a separate mailer user post the body, mirroring the two steps
 * of mail processing.
 */
package nl.evlavel.chyapp.chy;

import static nl.evlavel.chyapp.chy.OtherPartsTest.RUN;
import static nl.evlavel.chyapp.chy.Browser.body;
import static nl.evlavel.chyapp.chy.OtherPartsTest.instance;
import static nl.evlavel.chyapp.chy.Browser.one;
import static nl.evlavel.chyapp.chy.OtherPartsTest.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Part 005: the mail archive, the mail forwarding intake, the activities calendar and the
 * organisations screen; and the component test screen's button.
 */
class OtherMailTest
{
    /** A mail of organisation ORG as the mail processor stores it: headers, status 1, body posted by the mailer. */
    private static String mail(Browser mailer, String org, String n, String subject, String from)
    {
        // The message id is built from n and the run suffix, so each mail of a run is unique.
        String id = "<" + n + RUN + "@acme.nl>";
        // n is spliced into the send time after a leading zero, so it must be a single digit from
        // 1 to 9 to give a valid timestamp. A mail with a higher n is also sent later.
        Browser.rows("INSERT INTO xam_email (message_id, organisation_id, mail_from, mail_to, mail_cc, mail_subject, senton, status) "
            + "VALUES (?, ?, ?, '\"Piet\" <piet@bolt.nl>', 'kees@bolt.nl', ?, timestamp '2024-03-0" + n + " 10:30', 1)", id, org, from, subject);
        // The content id is the message id without its angle brackets plus a _txt suffix, which
        // ties the body to the header row. An _html suffix instead stores an html body.
        Browser.Answer stored = mailer.post("mailarchive.mailforward_store", "content_id", n + RUN + "@acme.nl_txt", "content", "Beste " + n);
        assertEquals(200, stored.status(), stored.body());
        return id;
    }

    @Test
    void o7MailArchiveListsSearchesShowsEditsAndDeletes()
    {
        Browser u = user("o7", "user");
        Browser mailer = user("o7m", "mailer");
        String org = instance("ORG", "ORG_NAME", "Mailorg" + RUN);
        String first = mail(mailer, org, "1", "Offerte zonnepanelen", "\"Jan\" <jan@acme.nl>");
        String second = mail(mailer, org, "2", "Factuur maart", "els@acme.nl");
        // The list prints message ids encoded by kp_util.urlencode. This value is used to match
        // the list's items and is what the delete posts.
        String enc = Browser.rows("SELECT kp_util.urlencode(?)", first).get(0);
        // an attachment: a stored document of the message
        String doc = one("INSERT INTO xam_document (item_name) VALUES ('offerte.pdf') RETURNING doc_id");
        String file = one("INSERT INTO gen_document (name, title, docstore_path) VALUES ('/offerte.pdf', 'Offerte', '/x') RETURNING doc_id");
        Browser.rows("INSERT INTO xam_doc_version (doc_id, version_nr, doc_file_id) VALUES (?, 1, ?)", doc, file);
        Browser.rows("INSERT INTO xam_email_doc (doc_id, message_id, is_attachment) VALUES (?, ?, 1)", doc, first);

        String list = body(u.get("cddid=mailarchive.mail&P_INSTANCE_ID=" + org));
        // The pattern requires the second mail, sent a day later, above the first. Each item's
        // detail link must carry the encoded id and the organisation.
        assertTrue(list.matches("(?s).*<item value=\"" + Browser.rows("SELECT kp_util.urlencode(?)", second).get(0) + "\">.*Factuur maart.*"
            + "<item value=\"" + enc + "\"><label detailscall=\"http://localhost:8080/cheyenne\\?cddid=mailarchive.mail_view&amp;P_MESSAGE_ID="
            + enc + "&amp;P_INSTANCE_ID=" + org + "\">Offerte zonnepanelen</label><label>Jan </label>.*icon-ok.*icon-trash.*"), list);

        Browser.Answer search = u.post("mailarchive.mail", "target", "search", "F_SEARCH", "offerte", "P_INSTANCE_ID", org);
        // The search redirect must keep the term, the organisation and the empty date bounds.
        assertTrue(search.location().contains("&P_SEARCH=offerte&") && search.location().endsWith("&P_INSTANCE_ID=" + org
            + "&P_DATEFROM=&P_DATETO="), search.location());
        String found = body(u.follow(search));
        assertTrue(found.contains("Offerte zonnepanelen") && !found.contains("Factuur"), found);

        // the subject link: headers, attachment and the body the mailer stored
        String view = body(u.get("cddid=mailarchive.mail_view&P_MESSAGE_ID=" + Browser.enc(first) + "&P_INSTANCE_ID=" + org));
        // Headers are shown escaped, the text body inside pre, the pdf gets its icon, and the
        // document link points into the docstore.
        assertTrue(view.contains("name=\"Offerte zonnepanelen\"") && view.contains("&quot;Jan&quot; &lt;jan@acme.nl&gt;")
            && view.contains("<pre>Beste 1</pre>") && view.contains("icon-file icon-pdf")
            && view.contains("url=http%3A%2F%2Flocalhost%3A8080%2Fdocstore%2Fofferte.pdf") && view.contains("=mailarchive.mail_edit_subject"), view);
        // an html body is shown in a frame by mail_view_html
        mailer.post("mailarchive.mailforward_store", "content_id", "2" + RUN + "@acme.nl_html", "content", "<p>Hallo</p>");
        assertTrue(body(u.get("cddid=mailarchive.mail_view&P_MESSAGE_ID=" + Browser.enc(second) + "&P_INSTANCE_ID=" + org))
            .contains("=mailarchive.mail_view_html&amp;P_MESSAGE_ID=2" + RUN + "%40acme.nl"));
        String html = "cddid=mailarchive.mail_view_html&P_MESSAGE_ID=2" + RUN + "%40acme.nl&P_INSTANCE_ID=";
        assertTrue(body(u.get(html + org)).contains("&lt;p&gt;Hallo&lt;/p&gt;"));
        // a message shows only with the organisation it belongs to, and only to a user who may read that
        String other = instance("ORG", "ORG_NAME", "Ander" + RUN);
        // The right message opened under another organisation shows nothing, so the view checks
        // that the mail belongs to the organisation given.
        assertFalse(body(u.get("cddid=mailarchive.mail_view&P_MESSAGE_ID=" + Browser.enc(first) + "&P_INSTANCE_ID=" + other)).contains("Beste 1"));
        assertFalse(body(u.get(html + other)).contains("Hallo"));
        one("INSERT INTO xam_context (context_code) VALUES (?) RETURNING context_id", "C" + RUN);
        // A new context with no rights for this user gives an organisation whose mails must stay
        // out of both the list and the view.
        String closed = instance("C" + RUN);
        String third = mail(mailer, closed, "3", "Geheim", "x@acme.nl");
        assertFalse(body(u.get("cddid=mailarchive.mail&P_INSTANCE_ID=" + closed)).contains("Geheim"));
        String hidden = body(u.get("cddid=mailarchive.mail_view&P_MESSAGE_ID=" + Browser.enc(third) + "&P_INSTANCE_ID=" + closed));
        assertFalse(hidden.contains("Geheim") || hidden.contains("Beste 3"), hidden);

        // the pencil: a new subject, saved only with the update right on the organisation
        String edit = "mailarchive.mail_edit_subject&P_MESSAGE_ID=" + Browser.enc(first) + "&P_INSTANCE_ID=";
        assertTrue(body(u.get("cddid=" + edit + org)).contains("<attr id=\"SUBJECT\" fieldtype=\"text\""));
        assertEquals("cheyenne?cddid=endstream&cmode=", u.post(edit + org, "target", "save", "SUBJECT", "Offerte (getekend)").location());
        // These two saves, one with an organisation id of -1 and one with another organisation,
        // must not change the subject, as the check after them shows.
        u.post(edit + "-1", "target", "save", "SUBJECT", "zonder recht");
        u.post(edit + other, "target", "save", "SUBJECT", "elders");
        assertEquals("Offerte (getekend)", one("SELECT mail_subject FROM xam_email WHERE message_id = ?", first));

        // the trash icon posts the id as the list prints it
        Browser.Answer del = u.post("mailarchive.mail", "target", "delete", "P_MESSAGE_ID", enc, "P_INSTANCE_ID", org);
        // Deleting only sets the flag. Ordered by message id, the first mail sorts before the
        // second, so the result reads deleted, then still present.
        assertEquals(List.of("1", "0"), Browser.rows("SELECT deleted FROM xam_email WHERE message_id IN (?, ?) ORDER BY message_id", first, second));
        assertFalse(body(u.follow(del)).contains("Offerte"));
    }

    @Test
    void o8MailForwardingGivesTokensStoresBodiesAndFindsOrganisations()
    {
        Browser u = user("o8", "user");
        String id = Browser.enc("<f" + RUN + "@x.nl>");
        // The token is cut out of the answer. Asking again for the same message must return the
        // same token, and the token is stored with the asking user's group id on the message row.
        String token = body(u.get("cddid=mailarchive.mailforward_token&message_id=" + id)).replaceAll("(?s).*<token>(.*)</token>.*", "$1");
        assertTrue(token.matches("[0-9a-f-]{36}"), token);
        assertTrue(body(u.get("cddid=mailarchive.mailforward_token&message_id=" + id)).contains("<token>" + token + "</token>"));
        assertEquals(List.of(token + " " + one("SELECT ug_id FROM dmo_ug WHERE ug_name = ?", "o8" + RUN)),
            Browser.rows("SELECT sec_token || ' ' || user_id FROM xam_email WHERE message_id = ?", "<f" + RUN + "@x.nl>"));
        // only the mailer stores bodies
        assertEquals(403, u.post("mailarchive.mailforward_store", "content_id", "f" + RUN + "_txt", "content", "x").status());

        String org = instance("ORG", "ORG_NAME", "Fwd" + RUN + " BV", "ORG_EMAIL", "info@fwd" + RUN + ".nl", "ORG_WEB", "www.fwd" + RUN + ".nl");
        String exact = body(u.get("cddid=mailarchive.mailforward_org&EMAIL=info@fwd" + RUN + ".nl"));
        assertTrue(exact.contains("<organisation><org_id>" + org + "</org_id><org_name>Fwd" + RUN + " BV</org_name></organisation>"), exact);
        // another address of the domain: found through the domain
        assertTrue(body(u.get("cddid=mailarchive.mailforward_org&EMAIL=jan@FWD" + RUN + ".nl")).contains("<org_id>" + org + "</org_id>"));
        assertFalse(body(u.get("cddid=mailarchive.mailforward_org&EMAIL=jan@elders" + RUN + ".nl")).contains("<organisation>"));
    }

    @Test
    void o9CalendarListsAndSavesTheEmployeesActivities()
    {
        Browser u = user("o9", "user");
        // the employee whose activities the calendar shows is the signed-in user
        String me = one("SELECT ug_id FROM dmo_ug WHERE ug_name = ?", "o9" + RUN);
        String act = instance("ACT", "W_ACT_NAAM", "Overleg" + RUN, "W_CALDAV_ID", "uid-" + RUN, "W_EIGENAAR", me,
            "W_GEPL_START", "2024-01-08", "W_GEPL_EIND", "2024-01-08", "W_STARTTIJD", "T10:00:00", "W_EINDTIJD", "T11:30:00");
        instance("ACT", "W_ACT_NAAM", "Vrij" + RUN, "W_CALDAV_ID", "uid2-" + RUN, "W_EIGENAAR", me,
            "W_GEPL_START", "2024-01-09", "W_GEPL_EIND", "2024-01-10");

        String cal = body(u.get("cddid=calendars.list_calendars"));
        assertTrue(cal.matches("(?s).*<calendar name=\"Default\" view=\"activiteiten.my_activities\" etag=\"\\d+\" auth_create=\"1\".*"), cal);
        assertTrue(body(u.get("cddid=test.schedule")).contains("activiteiten.my_activities"));
        String feed = body(u.get("cddid=activiteiten.my_activities"));
        // The second activity has no times, so it is shown as all day, with its end as midnight of
        // the day after its last day.
        assertTrue(feed.contains("<id>" + act + "</id><uid>uid-" + RUN + "</uid><parent></parent><name>Overleg" + RUN + "</name><date_from>2024-01-08T10:00:00")
            && feed.contains("<date_to>2024-01-11T00:00:00Z</date_to>") && feed.contains("<all_day>true</all_day>"), feed);

        // dragged in the calendar: saved as a new intake of the activity
        u.post("activiteiten.my_activities", "id", act, "uid", "uid-" + RUN, "name", "Overleg" + RUN + " (verzet)",
            "date_from", "2024-01-09T14:00", "date_to", "2024-01-09T15:00");
        String moved = body(u.get("cddid=activiteiten.my_activities"));
        assertTrue(moved.contains("<name>Overleg" + RUN + " (verzet)</name><date_from>2024-01-09T14:00:00"), moved);
        // a new activity needs a name (1); with one it is made, owned by the user, and shows in the feed with a new etag
        u.post("activiteiten.my_activities", "uid", "n-" + RUN, "name", "", "date_from", "2024-02-01T09:00");
        assertEquals(List.of("0"), Browser.rows("SELECT count(*) FROM bp_act_vw WHERE w_caldav_id = ?", "n-" + RUN));
        u.post("activiteiten.my_activities", "uid", "n-" + RUN, "name", "Nieuw" + RUN, "date_from", "2024-02-01T09:00", "date_to", "2024-02-01T10:00");
        u.post("activiteiten.my_activities", "uid", "m-" + RUN, "name", "Later" + RUN, "date_from", "2024-02-02T09:00", "date_to", "2024-02-02T10:00");
        // The new activity is stored with the user as owner and the start time kept in its
        // T-prefixed form.
        assertEquals(List.of("Nieuw" + RUN + " 2024-02-01 T09:00:00 " + me), Browser.rows("SELECT w_act_naam || ' ' || to_char(w_gepl_start, 'YYYY-MM-DD') || ' ' "
            + "|| w_starttijd || ' ' || w_eigenaar FROM bp_act_vw WHERE w_caldav_id = ?", "n-" + RUN));
        String both = body(u.get("cddid=activiteiten.my_activities"));
        assertTrue(both.contains("<name>Nieuw" + RUN + "</name>") && both.contains("<name>Later" + RUN + "</name>"), both);
        String etag = cal.replaceFirst("(?s).*etag=\"(\\d+)\".*", "$1");
        // The calendar's etag read before the changes must no longer appear, so clients can tell
        // that the feed changed.
        assertFalse(body(u.get("cddid=calendars.list_calendars")).contains("etag=\"" + etag + "\""));
    }

    @Test
    void o10OrganisationsScreenLinksEachOrganisationToItsHome()
    {
        Browser u = user("o10", "user");
        // the user is a member of a group; the navigation buttons whose roles hold that group show
        assertEquals("0", one("SELECT p_result FROM dmo_authorization.groupaddedit(NULL, ?, NULL, 1)", "g10" + RUN));
        String group = one("SELECT ug_id FROM dmo_ug WHERE ug_name = ?", "g10" + RUN);
        assertEquals("0", one("SELECT p_result FROM dmo_authorization.addusertogroup((SELECT ug_id FROM dmo_ug WHERE ug_name = ?), ?)",
            "o10" + RUN, group));
        // All existing instances of context 1002 are marked deleted, so the list holds only the
        // two organisations made here.
        Browser.rows("UPDATE xam_instance SET deleted = 1 WHERE context_id = 1002");
        String a = instance("ORG", "ORG_NAME", "Alfa" + RUN, "ORG_RELATIE", "klant");
        String b = instance("ORG", "ORG_NAME", "Beta" + RUN, "ORG_RELATIE", "leverancier");
        String list = body(u.get("cddid=test.organisaties&P_CONTEXT_ID=1002&P_INSTANCE_ID=" + a));
        assertTrue(list.matches("(?s).*<item value=\"" + a + "\">.*P_INSTANCE_ID=" + a + "\">Alfa" + RUN + "</label><label>klant</label>.*"
            + "<item value=\"" + b + "\">.*P_INSTANCE_ID=" + b + "\">Beta" + RUN + "</label>.*"), list);
        assertTrue(list.contains("instance_name=\"Organisaties\"") && list.contains("P_CONTEXT_ID=1002&amp;"), list);
        // opened from a navigation node: the same list, with the buttons of the user's group
        String nav = one("INSERT INTO xam_navigation (label, type, context_id) VALUES ('Relaties', 'MENU', 1002) RETURNING nav_id");
        // Only the first button's roles hold the user's group. The second holds only -1, so it
        // must stay hidden.
        Browser.rows("INSERT INTO xam_navigation (parent_id, label, url, type, roles) VALUES (?, 'Bellen', 'calls', 'BUTTON', ARRAY[?::numeric]), "
            + "(?, 'Beheer', 'admin', 'BUTTON', ARRAY[-1])", nav, group, nav);
        String buttons = body(u.get("cddid=test.organisaties&P_NAV_ID=" + nav + "&P_INSTANCE_ID=" + a));
        assertTrue(buttons.contains("P_INSTANCE_ID=" + b + "\">Beta") && buttons.contains("label=\"Bellen\"") && !buttons.contains("label=\"Beheer\""), buttons);
    }

    @Test
    void s1ComponentTestButtonReturnsToTheStartPage()
    {
        // The test target of the overlay redirects straight to the start page.
        assertEquals("cheyenne?cddid=main", Browser.admin().post("fromOverlay", "target", "test").location());
    }
}
