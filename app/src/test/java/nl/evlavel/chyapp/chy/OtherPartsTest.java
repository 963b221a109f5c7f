/*
 * Exercises several screens of the web application end to end through Browser sessions, and seeds
 * or checks rows with SQL against the same database. Each test builds its own data and adds RUN to
 * names, so repeated runs on a shared database do not meet each other's rows. user() creates
 * accounts with a given role, which the access checks need. question() and instance() build
 * answered questionnaire instances, which the data-service test reads back. The assertions compare
 * redirect locations, rendered markup, HTTP status and database rows.
 */
package nl.evlavel.chyapp.chy;

import static nl.evlavel.chyapp.chy.Browser.body;
import static nl.evlavel.chyapp.chy.Browser.one;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Parts 003 and 005: taxonomy types, enumerations, the admin bar, the navigation
 * tree, the workflow choice step, the data services and the document store.
 */
class OtherPartsTest
{
    /** Makes the names of this run's rows unique in a database other runs used too. */
    static final String RUN = Long.toString(System.nanoTime() % 2176782336L, 36);

    /**
     * Built from Browser.admin() for each test instance; JUnit Jupiter by default makes a new
     * instance per test method, so every test gets its own admin session.
     */
    private final Browser admin = Browser.admin();

    /** A user of organisation 1 with the given role, made as the setup of a test. */
    static Browser user(String name, String role)
    {
        // The role id comes from a subquery on role_code. The call must return exactly the single
        // row "0" before any session is made, so a failed creation stops the setup here rather
        // than at sign-in.
        assertEquals(List.of("0"), Browser.rows("SELECT * FROM dmo_authorization.useraddedit(NULL, ?, 'pw', "
            + "(SELECT role_id FROM dmo_roles WHERE role_code = ?), ?, 1)", name + RUN, role, name));
        return new Browser(name + RUN, "pw");
    }



    /** The question of context CONTEXT (by code) tagged TAG, as db/data.sql ships it. */
    static String question(String context, String tag)
    {
        // Finds the question by joining the context's questions to their tag; instance() stores
        // each answer against the id found here.
        return one("SELECT cq.question_id FROM xam_context_question cq JOIN xam_tag t ON t.tag_id = cq.tag_id "
            + "JOIN xam_context c ON c.context_id = cq.context_id WHERE c.context_code = ? AND t.tag = ?", context, tag);
    }

    /** A new instance of context CONTEXT with the answers tag, value, ... in one intake (dates as yyyy-mm-dd). */
    static String instance(String context, String... answers)
    {
        // The instance is made first and the intake second, because the intake row needs the
        // instance id; both ids come back through RETURNING.
        String inst = one("INSERT INTO xam_instance (context_id) SELECT context_id FROM xam_context WHERE context_code = ? "
            + "RETURNING instance_id", context);
        String intake = one("INSERT INTO xam_intake (context_id, instance_id) SELECT context_id, ? FROM xam_context "
            + "WHERE context_code = ? RETURNING intake_id", inst, context);
        // answers is read as tag/value pairs, so i steps by two. The array must have even length,
        // or answers[i + 1] goes out of bounds on the last tag.
        for (int i = 0; i < answers.length; i += 2)
        {
            String q = question(context, answers[i]);
            // The tag picks the answer column. Tags matching W_GEPL_* or W_WERK_* go to
            // answer_date, exactly W_EIGENAAR or W_PROJ go to answer_number, and all others go to
            // answer_text; ORG_NAME, for example, lands in answer_text.
            String column = answers[i].matches("W_(GEPL|WERK)_.*") ? "answer_date" : answers[i].matches("W_(EIGENAAR|PROJ)") ? "answer_number" : "answer_text";
            // The column name is concatenated into the SQL because JDBC cannot bind an identifier.
            // The question type is copied from xam_question, and every answer is stored with
            // intake sequence 1.
            Browser.rows("INSERT INTO xam_intake_answer (intake_id, question_id, questiontype_id, " + column + ", instance_id, intake_sequence) "
                + "SELECT ?, question_id, questiontype_id, ?, ?, 1 FROM xam_question WHERE question_id = ?", intake, answers[i + 1], inst, q);
        }
        // Returns the instance id, not the intake id; the data-service test puts it in URLs and
        // compares it with option values.
        return inst;
    }

    /**
     * A sysadm creates and edits taxonomy types, a duplicate code is refused, the admin is denied
     * the dialog, and the taxonomy view names entries of a hierarchical type and of a flat type.
     */
    @Test
    void o1TaxonomyTypesAreAddedAndEditedByTheSysadmAndTheirEntriesViewed()
    {
        Browser sysadm = user("o1sys", "sysadm");
        // The popup form must render its TXNT_CODE field before anything is posted.
        assertTrue(body(sysadm.get("cddid=admin.taxonomytypeaddedit&cmode=popup")).contains("id=\"TXNT_CODE\""));
        // Two types are made: the code starting with H is saved hierarchical with "1", the other
        // with an empty value.
        for (String code : new String[] { "H" + RUN, "F" + RUN })
        {
            Browser.Answer a = sysadm.post("admin.taxonomytypeaddedit", "target", "CMD_SAVE", "cmode", "popup", "P_TXNT_ID", "",
                "TXNT_CODE", code, "TXNT_NAME", "Soort " + code, "TXNT_DESC", "d", "TXNT_HIERARCHICAL", code.startsWith("H") ? "1" : "");
            // A successful popup save redirects to endstream and keeps cmode=popup.
            assertEquals("cheyenne?cddid=endstream&cmode=popup", a.location());
        }
        String h = one("SELECT txnt_id FROM gen_taxonomy_type WHERE txnt_code = ?", "H" + RUN);
        // Sorting codes descending puts H before F, so the expected list is 1 for the H type and 0
        // for the F type; the empty checkbox value is stored as 0.
        assertEquals(List.of("1", "0"), Browser.rows("SELECT txnt_hierarchical FROM gen_taxonomy_type WHERE txnt_code IN (?, ?) "
            + "ORDER BY txnt_code DESC", "H" + RUN, "F" + RUN));
        assertTrue(body(sysadm.get("cddid=admin.taxonomytypeaddedit&P_TXNT_ID=" + h)).contains("Soort H" + RUN));
        // Posting with P_TXNT_ID set edits the existing row. The apostrophe in the new name is
        // checked raw in the database and appears later as &apos; in the view.
        sysadm.post("admin.taxonomytypeaddedit", "target", "CMD_SAVE", "P_TXNT_ID", h, "TXNT_CODE", "H" + RUN,
            "TXNT_NAME", "Thema's", "TXNT_HIERARCHICAL", "1");
        assertEquals("Thema's", one("SELECT txnt_name FROM gen_taxonomy_type WHERE txnt_id = ?", h));

        // a code another type has is refused (3): the dialog reopens with its error text
        Browser.Answer taken = sysadm.post("admin.taxonomytypeaddedit", "target", "CMD_SAVE", "P_TXNT_ID", "",
            "TXNT_CODE", "h" + RUN, "TXNT_NAME", "x");
        // The code differs from the existing H type only in letter case, yet the save is refused,
        // so the code check ignores case. The redirect reopens the dialog with the error in
        // FEEDBACK_ERROR.
        assertTrue(taken.location().startsWith("cheyenne?cddid=admin.taxonomytypeaddedit&cmode=&FEEDBACK_ERROR="), taken.location());
        // The redirect's query is replayed as a GET, with spaces in the error text written as %20
        // so the URL stays valid.
        String error = body(sysadm.get(taken.location().substring("cheyenne?".length()).replace(" ", "%20")));
        assertTrue(error.contains("subtype=\"feedbackerrortext\"") && error.contains("Er is een fout opgetreden"), error);
        // The admin session gets 403 on the dialog that the sysadm could open.
        assertEquals(403, admin.get("cddid=admin.taxonomytypeaddedit").status());

        // the entries (no dialog here makes them): a hierarchical type shows the path, a flat one the name
        String top = one("INSERT INTO gen_taxonomy (txnt_id, txn_name) VALUES (?, 'Zorg') RETURNING txn_id", h);
        // A child of the top entry, so the view has a two-level path to show.
        String sub = one("INSERT INTO gen_taxonomy (txnt_id, txn_parent_id, txn_name, txn_desc) VALUES (?, ?, 'Thuiszorg', 'aan huis') "
            + "RETURNING txn_id", h, top);
        // P_TXNT_CODE is given here; the next request leaves it out and relies on the session.
        String view = body(admin.get("cddid=admin.taxonomyview&P_TXNT_CODE=H" + RUN + "&P_TXN_ID=" + sub));
        // For a hierarchical type the shown name is the type name followed by the path from the
        // root joined with " / ", which gives Thema's Zorg / Thuiszorg, XML-escaped.
        assertTrue(view.contains("name=\"Thema&apos;s Zorg / Thuiszorg\"") && view.contains("aan huis"), view);
        // the type code stays in the session for the next entry
        assertTrue(body(admin.get("cddid=admin.taxonomyview&P_TXN_ID=" + top)).contains("name=\"Thema&apos;s Zorg\""));
        // The flat type's entry has no parent.
        String flat = one("INSERT INTO gen_taxonomy (txnt_id, txn_name) SELECT txnt_id, 'Los' FROM gen_taxonomy_type "
            + "WHERE txnt_code = ? RETURNING txn_id", "F" + RUN);
        // A flat type shows only the type name and the entry name: Soort F plus RUN, then Los.
        assertTrue(body(admin.get("cddid=admin.taxonomyview&P_TXNT_CODE=F" + RUN + "&P_TXN_ID=" + flat)).contains("name=\"Soort F" + RUN + " Los\""));
    }

    /**
     * Seeds an enum type with a parent value, a child value and an nl translation of the parent.
     * It then deletes the child before the parent through the confirm dialog, checks the soft
     * delete and checks the XML export.
     */
    @Test
    void o2EnumValuesAreDeletedAfterConfirmationAndExported()
    {
        String type = one("INSERT INTO gen_enum_type (enum_type_code, enum_type_name, enum_hierarchical) VALUES (?, 'Kleur', 1) "
            + "RETURNING enum_type_id", "E" + RUN);
        String red = one("INSERT INTO gen_enum (enum_type_id, enum_desc) VALUES (?, 'rood') RETURNING enum_id", type);
        String dark = one("INSERT INTO gen_enum (enum_type_id, enum_parent_id, enum_desc) VALUES (?, ?, 'donkerrood') RETURNING enum_id", type, red);
        // The nl description replaces the parent's own text in displayed names and in the export.
        Browser.rows("INSERT INTO gen_enum_language (enum_id, lang, enum_desc) VALUES (?, 'nl', 'rood (nl)')", red);

        Browser beheerder = user("o2", "beheerder");
        // Each pair holds an enum id and the name its confirm screen must show. The child's name
        // includes the translated parent as its path.
        for (String[] e : new String[][] { { dark, "Kleur rood (nl) / donkerrood" }, { red, "Kleur rood (nl)" } })
        {
            String confirm = body(beheerder.get("cddid=admin.enumdelete&cmode=popup&P_ENUM_TYPE_CODE=E" + RUN + "&P_ENUM_ID=" + e[0]));
            assertTrue(confirm.contains("name=\"" + e[1] + "\"") && confirm.contains("Weet u zeker"), confirm);
            // another button leaves the value; delete (the id carried in flash scope) marks it deleted
            assertEquals("cheyenne?cddid=endstream&cmode=popup", beheerder.post("admin.enumdelete", "target", "back", "cmode", "popup").location());
            // Still 0 after the other button: the row is untouched.
            assertEquals("0", one("SELECT deleted FROM gen_enum WHERE enum_id = ?", e[0]));
            // The delete post below sends no P_ENUM_ID, so the dialog is opened again first. That
            // request has no cmode, and the redirect after the delete ends with an empty cmode.
            body(beheerder.get("cddid=admin.enumdelete&P_ENUM_ID=" + e[0]));
            assertEquals("cheyenne?cddid=endstream&cmode=", beheerder.post("admin.enumdelete", "target", "delete").location());
            // The row stays, with deleted set to 1.
            assertEquals("1", one("SELECT deleted FROM gen_enum WHERE enum_id = ?", e[0]));
        }
        // After the parent is deleted, its confirm screen no longer shows its name.
        assertFalse(body(beheerder.get("cddid=admin.enumdelete&P_ENUM_TYPE_CODE=E" + RUN + "&P_ENUM_ID=" + red)).contains("rood"));

        // Run as admin; the export must hold the new type, the child's link to its parent, and the
        // parent's nl description with its lang.
        String export = body(admin.get("cddid=xam.export_enum"));
        assertTrue(export.startsWith("<xam_export") && export.contains("enum_type_code=\"E" + RUN + "\" enum_type_name=\"Kleur\"")
            && export.contains("<gen_enum enum_id=\"" + dark + "\" enum_parent_id=\"" + red + "\"")
            && export.contains("enum_id=\"" + red + "\" enum_desc=\"rood (nl)\" lang=\"nl\""), export);
    }

    /**
     * Counts menu items in the admin bar: a sysadm sees five, the admin sees one, and role user
     * gets 403.
     */
    @Test
    void o2AdminBarShowsTheSysadmAllItsEntries()
    {
        // Splitting on "<item " gives one piece more than there are items, hence the - 1.
        assertEquals(5, body(user("o2bar", "sysadm").get("cddid=admin.menu_form")).split("<item ").length - 1);
        String bar = body(admin.get("cddid=admin.menu_form"));
        assertEquals(1, bar.split("<item ").length - 1);
        // The admin's only item links to the context list with an absolute URL.
        assertTrue(bar.contains("url=\"http://localhost:8080/cheyenne?cddid=xam.context_list\""), bar);
        assertEquals(403, user("o2baru", "user").get("cddid=admin.menu_form").status());
    }

    /**
     * Builds a tree with root Start: Agenda (order 1) and Bedrijven (order 2, tied to context
     * 1002) sit under the root, and Contacten sits under Bedrijven. It checks the listing, then
     * soft-deletes nodes as a sysadm.
     */
    @Test
    void o3NavigationTreeListsARootsNodesAndSoftDeletes()
    {
        String root = one("INSERT INTO xam_navigation (label, type, nav_order) VALUES (?, 'MENU', 1) RETURNING nav_id", "Start" + RUN);
        String b = one("INSERT INTO xam_navigation (parent_id, label, type, nav_order, context_id) VALUES (?, 'Bedrijven', 'BUTTON', 2, 1002) "
            + "RETURNING nav_id", root);
        String a = one("INSERT INTO xam_navigation (parent_id, label, type, nav_order) VALUES (?, 'Agenda', 'OVBUTTON', 1) RETURNING nav_id", root);
        String c = one("INSERT INTO xam_navigation (parent_id, label, type, nav_order) VALUES (?, 'Contacten', 'BUTTON', 1) RETURNING nav_id", b);

        String list = body(admin.get("cddid=xam.navigation_list&P_ROOT=" + root));
        // The regex fixes the order: siblings follow nav_order, so Agenda comes before Bedrijven
        // although it was inserted later. The indent class grows with depth, paddingleft2 for
        // Agenda and paddingleft3 for Contacten, and the Bedrijven row carries the name of context
        // 1002.
        assertTrue(list.matches("(?s).*<label colspan=\"2\">Start" + RUN + "</label>.*<item value=\"" + root + "\">.*"
            + "<item value=\"" + a + "\"><label class=\"paddingleft2\">Agenda.*<item value=\"" + b + "\">.*Organisaties \\[\\].*"
            + "<item value=\"" + c + "\"><label class=\"paddingleft3\">Contacten.*"), list);
        // the add and edit links carry the chosen root
        assertTrue(list.contains("=xam.navigation_addedit&amp;P_ROOT_ID=" + root + "\"")
            && list.contains("=xam.navigation_addedit&amp;P_NAV_ID=" + c + "&amp;P_ROOT_ID=" + root + "\""), list);
        // Without P_ROOT the screen offers the roots as select items, each label preceded by a
        // non-breaking space.
        assertTrue(body(admin.get("cddid=xam.navigation_list")).contains("<item value=\"" + root + "\" label=\"\u00a0Start" + RUN + "\">"));

        Browser sysadm = user("o3", "sysadm");
        // The grandchild is deleted first, then Agenda. Each redirect keeps the root, the row is
        // marked deleted, and the followed page no longer lists it.
        for (String gone : new String[] { c, a })
        {
            Browser.Answer d = sysadm.post("xam.navigation_list", "target", "delete", "P_NAV_ID", gone, "P_ROOT", root);
            assertEquals("cheyenne?cddid=xam.navigation_list&P_ROOT=" + root, d.location());
            assertEquals("1", one("SELECT deleted FROM xam_navigation WHERE nav_id = ?", gone));
            assertFalse(body(sysadm.follow(d)).contains("<item value=\"" + gone + "\">"));
        }
        // A beheerder is refused this screen, though the admin and the sysadm open it.
        assertEquals(403, user("o3u", "beheerder").get("cddid=xam.navigation_list").status());
    }

    /**
     * Two SELECT-type tasks share one state of the new user. Showing the choice screen marks a
     * task seen; saving stores the choice as state parameter CHOISE and redirects to the other
     * open task; the second save finishes that task too.
     */
    @Test
    void o4TaskChoiceIsStoredOnTheStateAndLeadsToTheNextTask()
    {
        Browser u = user("o4", "user");
        // The new user's subject row is found by its RUN-suffixed name and type USER.
        String subject = one("SELECT subject_id FROM xam_subject WHERE type = 'USER' AND subject_description = ?", "o4" + RUN);
        String state = one("INSERT INTO xam_state (subject_id) VALUES (?) RETURNING state_id", subject);
        String job = one("INSERT INTO xam_jobdef (job_name, job_type) VALUES ('Kies een route', 'SELECT') RETURNING jobdef_id");
        String t1 = one("INSERT INTO xam_task (state_id, jobdef_id, owner_id) VALUES (?, ?, ?) RETURNING task_id", state, job, subject);
        String t2 = one("INSERT INTO xam_task (state_id, jobdef_id, owner_id) VALUES (?, ?, ?) RETURNING task_id", state, job, subject);

        // P_OPTION holds value|label pairs separated by commas and is URL-encoded; 1|Ja,2|Nee
        // gives two items.
        String screen = body(u.get("cddid=xam.task_select&P_TASK_ID=" + t1 + "&P_INTRO=Kies&P_OPTION=" + Browser.enc("1|Ja,2|Nee")));
        assertTrue(screen.contains("name=\"Kies een route\"") && screen.contains("<item value=\"1\" label=\"Ja\">")
            && screen.contains("<item value=\"2\" label=\"Nee\">"), screen);
        // Showing the screen alone sets has_seen to 1.
        assertEquals("1", one("SELECT has_seen FROM xam_task WHERE task_id = ?", t1));

        Browser.Answer next = u.post("xam.task_select", "target", "save", "P_TASK_ID", t1, "P_CHOISE", "2");
        // After the first task, the redirect names the second task as the next one and the first
        // as PREV_TASK_ID.
        assertEquals("cheyenne?cddid=xam.handle_task&P_TASK_ID=" + t2 + "&PREV_TASK_ID=" + t1 + "&skipkpwindowhistory=true", next.location());
        assertEquals("2", one("SELECT param_data FROM xam_state_param WHERE state_id = ? AND param_name = 'CHOISE'", state));
        u.post("xam.task_select", "target", "save", "P_TASK_ID", t2, "P_CHOISE", "1");
        // Two counts come back through UNION ALL: one parameter holding value 1, from the second
        // save, and two finished tasks.
        assertEquals(List.of("1", "2"), Browser.rows("SELECT count(*) FROM xam_state_param WHERE state_id = ? AND param_data = '1' "
            + "UNION ALL SELECT count(*) FROM xam_task WHERE state_id = ? AND done_date IS NOT NULL", state, state));

        // a done task is not done twice (1), another user's task is not his to finish (3)
        assertEquals(List.of("1"), Browser.rows("SELECT p_result FROM xam_handler_chy.mark_done(?, NULL)", t1));
        String other = one("INSERT INTO xam_task (state_id, owner_id) VALUES (?, ?) RETURNING task_id", state, subject);
        assertEquals(List.of("3"), Browser.rows("SELECT p_result FROM xam_handler_chy.mark_done(?, 1)", other));
    }

    /**
     * Seeds two ORG instances with instance(). It then checks both context-info services, the
     * uniqueness check, a named SQL set with its filters, and the popup lookup with a view
     * template.
     */
    @Test
    void o5DataServicesDescribeContextsAndLookUpValues()
    {
        String acme = instance("ORG", "ORG_NAME", "Acme" + RUN + " BV", "ORG_KVK", "123");
        String other = instance("ORG", "ORG_NAME", "Bolt" + RUN);
        String name = question("ORG", "ORG_NAME");

        // Both dialogs must give the context's name and its Naam question as an open textarea.
        for (String dialog : new String[] { "xam.json.context_info", "xam.json.context_info_full" })
        {
            String info = body(admin.get("cddid=" + dialog + "&P_CONTEXT_ID=1002&P_INSTANCE_ID=" + acme));
            assertTrue(info.contains("<context context_id=\"1002\" name=\"Organisaties\">")
                && info.contains("<attrs question_id=\"" + name + "\" question_text=\"Naam\" question_type=\"open\"")
                && info.contains("<display_type code=\"textarea\""), info);
        }
        // FIELDNAME: 4 digits of the instance, 4 of the question
        String unique = "cddid=xam.json.isUnique&FIELDNAME=";
        // Asked from the other instance, the first instance's name is not unique. Asked from the
        // first instance itself it is unique, so its own answer is not counted.
        assertTrue(body(admin.get(unique + other + name + "&VALUE=Acme" + RUN + "%20BV")).contains("<isUnique>false</isUnique>"));
        assertTrue(body(admin.get(unique + acme + name + "&VALUE=Acme" + RUN + "%20BV")).contains("<isUnique>true</isUnique>"));

        // The stored query keeps only names containing RUN, which leaves this run's two
        // organisations. The doubled quotes escape the LIKE pattern inside the SQL string literal.
        String set = one("INSERT INTO xam_named_set (nds_name, nds_type, nds_query) VALUES ('orgs', 'SQL', "
            + "'SELECT instance_id res_id, org_name res_value FROM bp_org_vw WHERE org_name LIKE ''%" + RUN + "%''') RETURNING nds_id");
        // With both option flags, -Selecteer- and a -1 option come before the rows, and the first
        // instance is listed before the other.
        String options = body(admin.get("cddid=xam.json.namedset_data&P_NDS_ID=" + set + "&P_SELECT_OPTION=1&P_EMPTY_OPTION=1"));
        assertTrue(options.matches("(?s).*name=\"-Selecteer-\".*<option value=\"-1\".*<option value=\"" + acme + "\" name=\"Acme"
            + RUN + " BV\".*<option value=\"" + other + "\".*"), options);
        // From here on the local variable one hides the static one() for the rest of the method.
        // The id parameter narrows the set to that single row and leaves out the select option.
        String one = body(admin.get("cddid=xam.json.namedset_data&P_NDS_ID=" + set + "&id=" + other));
        assertTrue(one.contains("value=\"" + other + "\"") && !one.contains("value=\"" + acme + "\"") && !one.contains("Selecteer"), one);
        // A name filter of bolt leaves out the Acme row.
        assertFalse(body(admin.get("cddid=xam.json.namedset_data&P_NDS_ID=" + set + "&name=bolt")).contains("Acme"));

        // The search term is matched against ORG_NAME. The label fills the template from each
        // instance's answers, giving Acme plus RUN, then " BV (123)".
        String popup = body(admin.get("cddid=json.popup&name=acme" + RUN + "&VIEW_TAG=ORG_NAME&VIEW_TEMPLATE="
            + Browser.enc("{ORG_NAME} ({ORG_KVK})")));
        assertTrue(popup.contains("<option value=\"" + acme + "\" name=\"Acme" + RUN + " BV\" label=\"Acme" + RUN + " BV (123)\"")
            && popup.contains("<source>ORG_KVK</source><value>123</value>") && !popup.contains(other), popup);
    }

    /**
     * A plain user creates folders and a file through documents.dav, lists them and sees the lock
     * marker. The test then uploads through docstore and reads the file back both directly and
     * through callDocstore.jsp.
     */
    @Test
    void o6DocumentStoreCreatesAndListsFoldersAndFiles()
    {
        Browser u = user("o6", "user");
        // Paths start with a slash, but item_name is stored without it, hence the substring(1) in
        // the queries below.
        String top = "/d" + RUN;
        assertTrue(body(u.get("cddid=documents.dav&path=" + top + "&create=folder")).contains("<folder name=\"" + top + "\""));
        assertTrue(body(u.get("cddid=documents.dav&path=" + top + "/sub&create=folder")).contains("<folder name=\"" + top + "/sub\""));
        // create=true makes a file resource, whose new_version_url carries the document id,
        // version 1 and the file name.
        String file = body(u.get("cddid=documents.dav&path=" + top + "/brief.txt&create=true"));
        String doc = one("SELECT doc_id FROM xam_document WHERE item_name = 'brief.txt' AND parent_id = "
            + "(SELECT doc_id FROM xam_document WHERE item_name = ?)", top.substring(1));
        assertTrue(file.contains("<resource name=\"brief.txt\"") && file.contains("new_version_url=\"http://localhost:8080/docstore/"
            + doc + "/1/brief.txt\""), file);

        String list = body(u.get("cddid=documents.dav&path=" + top));
        // Listing the top folder nests sub and brief.txt inside the top folder's element.
        assertTrue(list.matches("(?s).*<folder name=\"" + top + "\".*<folder name=\"sub\".*<resource name=\"brief.txt\".*</folder>.*"), list);
        // locked by another user: the folder carries the lock marker
        Browser.rows("UPDATE xam_document SET locked_by = 1 WHERE item_name = ?", top.substring(1));
        assertTrue(body(u.get("cddid=documents.dav&path=" + top)).contains("<resource name=\"_locked.txt\""));
        // a path that names nothing lists nothing and creates nothing
        assertFalse(body(u.get("cddid=documents.dav&path=" + top + "/nix")).contains("<folder"));
        // The count confirms that asking for the missing path added no row.
        assertEquals("0", one("SELECT count(*) FROM xam_document WHERE item_name = 'nix'"));

        String add = body(u.get("cddid=documents.add&path=" + top));
        // The split count is the number of fields plus one: 6 means five inline_file fields, and
        // with is_single=1 a count of 2 means one field.
        assertEquals(6, add.split("<attr fieldtype=\"inline_file\"").length);
        assertEquals(2, body(u.get("cddid=documents.add&is_single=1&path=" + top)).split("<attr fieldtype=\"inline_file\"").length);
        assertTrue(add.contains("<app_path>" + top + "</app_path>") && add.contains("base=\"http://localhost:8080/docstore\""), add);
        // Closing the add dialog just ends the stream.
        assertEquals("cheyenne?cddid=endstream&cmode=", u.post("documents.add", "target", "close").location());
        // the file goes to the document store with its folder, and is listed with a url that answers it
        u.upload("docstore", "file_1", "plan.txt", "the plan", "app_path", top + "/sub");
        list = body(u.get("cddid=documents.dav&path=" + top + "/sub"));
        // size 8 is the byte length of "the plan".
        assertTrue(list.matches("(?s).*<resource name=\"plan.txt\"[^>]* url=\"http://localhost:8080/docstore/\\d+/1/plan.txt\".* size=\"8\".*"), list);
        // Keeps only the part of the URL after the host, so open() can request it as a relative
        // address.
        String url = list.replaceFirst("(?s).*<resource name=\"plan.txt\"[^>]* url=\"http://localhost:8080/([^\"]*)\".*", "$1");
        assertEquals("the plan", u.open(url).body());
        // callDocstore.jsp gets the full URL encoded as a parameter and must answer the same
        // content.
        assertEquals("the plan", u.open("jsp/callDocstore.jsp?url=" + Browser.enc("http://localhost:8080/" + url) + "&downloadAs=plan.txt").body());
    }
}
