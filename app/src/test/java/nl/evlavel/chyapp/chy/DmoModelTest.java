/*
 * Drives the data-model screens end to end as a logged-in administrator and checks each result
 * both in the returned pages and in the database rows behind them. Every test builds its own
 * models through newModel, which posts the add form and reads the new id back from the redirect
 * with param. The tests then walk the tree and search, edit and delete, attach forms and
 * relations, set attribute order and rights, grant and revoke access, and upload an image. Names
 * carry a per-instance tag, so rows left behind by earlier runs do not collide with the ones
 * asserted here.
 */
package nl.evlavel.chyapp.chy;

import static nl.evlavel.chyapp.chy.Browser.one;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The model tree and search, models, their forms, relations, attributes, rights, authorization and image. */
class DmoModelTest
{
    /**
     * All requests in a test go through this one admin session, so screens opened with get and the
     * posts that follow them share server-side state.
     */
    private final Browser admin = Browser.admin();
    /**
     * The tag is the current nanoTime in base 36, which has only digits and lowercase letters.
     * Under JUnit's default per-method lifecycle each test gets a fresh instance and therefore its
     * own tag.
     */
    private final String tag = Long.toString(System.nanoTime(), 36);

    /** The value of parameter name in a redirect location. */
    private static String param(Browser.Answer a, String name)
    {
        // The name goes into the pattern unquoted, so it must be plain letters and underscores as
        // it is here. The required ? or & in front keeps, for example, P_MOD_ID from matching
        // inside a longer name. Given cheyenne?cddid=X&P_MOD_ID=12&y=1, group 1 is 12.
        Matcher m = Pattern.compile("[?&]" + name + "=([^&]*)").matcher(a.location());
        assertTrue(m.find(), name + " in " + a.location());
        // The value may be empty, because [^&]* also matches nothing; the empty-name cases below
        // depend on getting "" back rather than a failure.
        return m.group(1);
    }


    /** A new model under parent (0 = top level) through DMOModelAddEdit; its id. */
    private String newModel(String name, String parent)
    {
        // An empty P_MOD_ID asks the handler to create a model rather than edit one. A parent of 0
        // places it at the top of the tree.
        Browser.Answer a = admin.post("DMOModelAddEdit", "target", "CMD_SAVE", "P_MOD_ID", "", "P_PARENT_ID", parent,
            "MODEL_NAME", name, "DESCRIPTION", "about " + name);
        // Only a 303 redirect means the save went through; the body is passed as the message so
        // that a failure shows the error page.
        assertEquals(303, a.status(), a.body());
        String id = param(a, "P_MOD_ID");
        // An empty id in the location would mean the save was refused, for example for an empty
        // name.
        assertFalse(id.isEmpty(), a.location());
        return id;
    }

    @Test
    void modelTreeAndSearch()
    {
        // The top menu must link to the tree at root 0, which is the page read below.
        assertTrue(admin.get("cddid=DMOMenuTop").body().contains("=DMOModelMenu&amp;P_MOD_ID=0"));
        String a = newModel("Tree" + tag, "0");
        String b = newModel("Leaf" + tag, a);
        // The tree comes back as item elements whose parent_id attributes give the nesting. That
        // is how the child's parent is checked here without walking the markup.
        String tree = admin.get("cddid=DMOModelMenu&P_MOD_ID=0").body();
        assertTrue(tree.contains("<item id=\"" + a + "\" parent_id=\"0\" label=\"Tree" + tag + "\""), tree);
        assertTrue(tree.contains("<item id=\"" + b + "\" parent_id=\"" + a + "\" label=\"Leaf" + tag + "\""), tree);
        assertTrue(admin.get("cddid=DMOModelManagement&P_MOD_ID=0").body().contains("Tree" + tag));

        // The term is lowercase while the stored names start with a capital, so a match shows that
        // the search ignores case. The whole tag is part of the term, so only this test's models
        // can match.
        Browser.Answer search = admin.post("DMOModelMenu", "target", "CMD_SEARCH", "P_MOD_ID", "0", "MODEL_NAME_S", "leaf" + tag);
        assertEquals("cheyenne?cddid=DMOModelSearch&P_MOD_ID=0&MODEL_NAME_S=leaf" + tag, search.location());
        String found = admin.follow(search).body();
        assertTrue(found.contains("id=\"model_" + b + "\""), found);
        // The parent's name does not contain "leaf", so it must be missing from the results.
        assertFalse(found.contains("id=\"model_" + a + "\""), found);
        // searching again from the search screen keeps the term
        Browser.Answer again = admin.post("DMOModelSearch", "target", "CMD_SEARCH", "P_MOD_ID", "0", "MODEL_NAME_S", "tree" + tag);
        assertEquals("cheyenne?cddid=DMOModelSearch&P_MOD_ID=0&MODEL_NAME_S=tree" + tag, again.location());
        assertTrue(admin.follow(again).body().contains("id=\"model_" + a + "\""));
        // no term: every model
        String all = admin.get("cddid=DMOModelSearch&P_MOD_ID=0").body();
        assertTrue(all.contains("id=\"model_" + a + "\"") && all.contains("id=\"model_" + b + "\""), all);
    }

    @Test
    void modelsAreAddedEditedAndDeleted()
    {
        String a = newModel("Top" + tag, "0");
        String b = newModel("Sub" + tag, a);
        // Ids travel as strings, so the SQL casts the parameter to numeric before comparing it
        // with entity_id.
        assertEquals(a, one("SELECT parent_id FROM dmo_model WHERE entity_id = ?::numeric", b));
        String node = admin.get("cddid=DMOModelManagement&P_MOD_ID=" + a).body();
        assertTrue(node.contains("Sub" + tag), node);
        // A child's management page links back to its parent's page, which is how a user climbs
        // the tree.
        assertTrue(admin.get("cddid=DMOModelManagement&P_MOD_ID=" + b).body().contains("=DMOModelManagement&amp;P_MOD_ID=" + a));

        // edit: the form shows the model, the save renames it
        assertTrue(admin.get("cddid=DMOModelAddEdit&P_MOD_ID=" + b).body().contains("about Sub" + tag));
        // The posted P_MOD_ID names an existing model, so this save updates it instead of creating
        // a new one. Empty OWNER and DEFAULT_DOCUMENT_ID fields leave the rename as the only
        // change checked.
        admin.post("DMOModelAddEdit", "target", "CMD_SAVE", "P_MOD_ID", b, "P_PARENT_ID", a, "MODEL_NAME", "Sub2" + tag,
            "DESCRIPTION", "changed", "OWNER", "", "DEFAULT_DOCUMENT_ID", "");
        assertEquals("Sub2" + tag, one("SELECT entity_name FROM dmo_entity WHERE entity_id = ?::numeric", b));
        // an empty name makes no model
        Browser.Answer empty = admin.post("DMOModelAddEdit", "target", "CMD_SAVE", "P_PARENT_ID", a, "MODEL_NAME", "");
        assertEquals("", param(empty, "P_MOD_ID"));

        // a model with a sub-model is refused with the key error, then the leaf goes and the parent is shown
        admin.get("cddid=DMOModelDelete&P_MOD_ID=" + a);
        Browser.Answer refused = admin.post("DMOModelDelete", "target", "CMD_DELETE", "P_MOD_ID", a);
        // The refusal's redirect carries only the error key and no P_MOD_ID.
        assertEquals("cheyenne?cddid=DMOModelDelete&FEEDBACK_ERROR=DMOModelDeleteKeyError.msg", refused.location());
        assertTrue(admin.get("cddid=DMOModelDelete&P_MOD_ID=" + b).body().contains("id=\"CMD_DELETE\""));
        Browser.Answer deleted = admin.post("DMOModelDelete", "target", "CMD_DELETE", "P_MOD_ID", b);
        // After a successful delete the redirect drops the id. Following it shows the parent,
        // which is still present.
        assertEquals("cheyenne?cddid=DMOModelManagement", deleted.location());
        assertTrue(admin.follow(deleted).body().contains("Top" + tag));
        assertEquals(List.of(), Browser.rows("SELECT 1 FROM dmo_entity WHERE entity_id = ?::numeric", b));
    }

    @Test
    void formsAndRelationsOfAModel()
    {
        String a = newModel("Person" + tag, "0");
        String b = newModel("Address" + tag, "0");
        // The form row is inserted straight into the table, so the test does not depend on the
        // form editor; RETURNING gives its id.
        String form = one("INSERT INTO xam_form (form_name, form_ismultiple) VALUES (?, 1) RETURNING form_id", "Form" + tag);

        Browser.Answer added = admin.post("DMOModelFormAddEdit", "target", "CMD_SAVE", "P_MOD_ID", a, "P_MODELFORM_ID", "",
            "FORM_ID", form, "MODELFORM_NAME", "Intake", "MODELFORM_ORDER", "1");
        String mf = param(added, "P_MODELFORM_ID");
        // The MAX_OCCURRENCES field only appears once the model form exists, on the edit screen
        // reached by following the redirect.
        assertTrue(admin.follow(added).body().contains("id=\"MAX_OCCURRENCES\""));
        admin.post("DMOModelFormAddEdit", "target", "CMD_SAVE", "P_MOD_ID", a, "P_MODELFORM_ID", mf, "FORM_ID", form,
            "MODELFORM_NAME", "Intake2", "MODELFORM_ORDER", "2", "MAX_OCCURRENCES", "3", "ATTR1_ID", "0");
        // One concatenated value checks the new name and the maximum together: "Intake2 3".
        assertEquals("Intake2 3", one("SELECT modelform_name || ' ' || max_occurrences FROM dmo_modelform WHERE mf_id = ?::numeric", mf));
        // no form chosen: nothing attached
        assertEquals("", param(admin.post("DMOModelFormAddEdit", "target", "CMD_SAVE", "P_MOD_ID", a, "FORM_ID", "0",
            "MODELFORM_NAME", "x"), "P_MODELFORM_ID"));

        // Leaving out DIRECTIONAL makes a one-way relation, which the next check confirms on the
        // related model.
        Browser.Answer rel = admin.post("DMOModelRelationAddEdit", "target", "CMD_SAVE", "P_MOD_ID", a, "MODEL_RELATED_ID", b,
            "RELATION_NAME", "lives at", "MODEL_OCCURRENCES", "0", "RELATION_MODE", "popup", "RELATION_CONDITION", "1=1");
        String r = param(rel, "P_RELATION_ID");
        // not bidirectional: listed on its own model only
        assertFalse(admin.get("cddid=DMOModelManagement&P_MOD_ID=" + b).body().contains("lives at"));
        // Posting DIRECTIONAL 1 with a REVERSE_NAME and REVERSE_MODE turns the same relation into
        // a two-way one.
        admin.post("DMOModelRelationAddEdit", "target", "CMD_SAVE", "P_MOD_ID", a, "P_RELATION_ID", r, "RELATION_NAME", "lives at",
            "REVERSE_NAME", "home of", "RELATION_MODE", "table_sel", "REVERSE_MODE", "popup", "DIRECTIONAL", "1", "FORM_ID", form);
        assertEquals("table_sel popup", one("SELECT relation_mode || ' ' || reverse_mode FROM dmo_modelmodel WHERE mm_id = ?::numeric", r));
        String nodeA = admin.get("cddid=DMOModelManagement&P_MOD_ID=" + a).body();
        assertTrue(nodeA.contains("Intake2") && nodeA.contains("lives at") && nodeA.contains("Form" + tag), nodeA);
        // bidirectional: the related model lists the relation under its reverse name
        assertTrue(admin.get("cddid=DMOModelManagement&P_MOD_ID=" + b).body().contains("home of"));
        // no name: no relation
        assertEquals("", param(admin.post("DMOModelRelationAddEdit", "target", "CMD_SAVE", "P_MOD_ID", a,
            "MODEL_RELATED_ID", b, "RELATION_NAME", ""), "P_RELATION_ID"));

        assertTrue(admin.get("cddid=DMOModelRelationDelete&P_MOD_ID=" + a + "&P_RELATION_ID=" + r).body().contains("CMD_DELETE"));
        // A deleted relation redirects to endstream rather than back to a model screen.
        assertEquals("cheyenne?cddid=endstream", admin.post("DMOModelRelationDelete", "target", "CMD_DELETE", "P_RELATION_ID", r).location());
        assertTrue(admin.get("cddid=DMOModelFormDelete&P_MOD_ID=" + a + "&P_MODELFORM_ID=" + mf).body().contains("CMD_DELETE"));
        admin.post("DMOModelFormDelete", "target", "CMD_DELETE", "P_MODELFORM_ID", mf);
        // UNION ALL checks both deletions in a single query; any row left over would make the list
        // non-empty.
        assertEquals(List.of(), Browser.rows("SELECT 1 FROM dmo_modelmodel WHERE mm_id = ?::numeric UNION ALL "
            + "SELECT 1 FROM dmo_modelform WHERE mf_id = ?::numeric", r, mf));
    }

    @Test
    void attributesAndTheirRights()
    {
        String a = newModel("Attr" + tag, "0");
        // A model's attributes are the questions of its context, so the context id is needed for
        // both the posts and the queries.
        String context = one("SELECT context_id FROM dmo_model WHERE entity_id = ?::numeric", a);
        admin.post("XAMQuestionAdd", "target", "save", "F_QUESTIONTYPE_ID", "4", "F_QUESTIONTEXT", "First", "F_QUESTION_NAME", "n1" + tag);
        admin.post("XAMQuestionAdd", "target", "save", "F_QUESTIONTYPE_ID", "2", "F_QUESTIONTEXT", "Second", "F_QUESTION_NAME", "n2" + tag);
        // The questions are found again through their tagged names, which are unique to this test
        // instance.
        String q1 = one("SELECT question_id FROM xam_question WHERE question_name = ?", "n1" + tag);
        String q2 = one("SELECT question_id FROM xam_question WHERE question_name = ?", "n2" + tag);

        // AddNode redirects back to the same screen with POST=true added.
        assertEquals("cheyenne?cddid=DMOModelQuestion&P_MOD_ID=" + a + "&POST=true", admin.post("DMOModelQuestion", "target", "AddNode",
            "P_MOD_ID", a, "P_CONTEXT_ID", context, "QUESTIONS", q1, "QUESTIONS_order", q1).location());
        admin.post("DMOModelQuestion", "target", "AddNode", "P_MOD_ID", a, "P_CONTEXT_ID", context, "QUESTIONS", q2,
            "QUESTIONS_order", q2 + "," + q1);
        // The stored display order follows the posted QUESTIONS_order list rather than the order
        // in which the questions were added. Posting q2,q1 therefore puts the second question
        // first.
        assertEquals(q2 + " " + q1, String.join(" ", Browser.rows(
            "SELECT question_id FROM xam_context_question WHERE context_id = ?::numeric ORDER BY display_order", context)));
        String screen = admin.get("cddid=DMOModelQuestion&P_MOD_ID=" + a).body();
        assertTrue(screen.contains("First") && screen.contains("Second") && screen.contains("=XAMQuestionSearch<"), screen);
        assertTrue(admin.get("cddid=XAMQuestionSearch&P_SEARCH=n1" + tag).body().contains(q1));

        // save keeps the posted questions with their settings and drops the others
        admin.post("DMOModelQuestion", "target", "save", "P_MOD_ID", a, "P_CONTEXT_ID", context, "QUESTIONS_order", q1,
            "QUESTION_ID", q1, q1 + "_DISPLAYTYPE", "4", q1 + "_DASHBOARDORDER", "1", q1 + "_DEFAULT_VALUE", "x",
            q1 + "_MANDATORY", "1", q1 + "_TAG", "");
        // Only q1 is posted, so q2 is removed from the context and exactly one row remains. The
        // query returns display_order 1, mandatory 1 and default x for it.
        assertEquals(q1 + " 1 1 x", one("SELECT question_id || ' ' || display_order || ' ' || mandatory || ' ' || default_value "
            + "FROM xam_context_question WHERE context_id = ?::numeric", context));

        assertTrue(admin.get("cddid=DMOModelQuestionRights&P_MOD_ID=" + a).body().contains("First"));
        // The posted right ids are combined into one number per kind: view 1,2 becomes 3, create 1
        // stays 1, and an empty edit becomes 0.
        Browser.Answer saved = admin.post("DMOModelQuestionRights", "target", "save", "P_MOD_ID", a, "P_CONTEXT_ID", context,
            "FORM_F", q1, q1 + "_RIGHTS_VIEW", "1,2", q1 + "_RIGHTS_CREATE", "1", q1 + "_RIGHTS_EDIT", "");
        // The location only has to start with this, because the redirect may add further
        // parameters.
        assertTrue(saved.location().startsWith("cheyenne?cddid=DMOModelQuestionRights&P_MOD_ID=" + a), saved.location());
        assertEquals("3 1 0", one("SELECT rights_view || ' ' || rights_create || ' ' || rights_edit FROM xam_context_question "
            + "WHERE context_id = ?::numeric", context));
    }

    @Test
    void authorizationAndOwner()
    {
        String a = newModel("Acl" + tag, "0");
        String user = "acl" + tag;
        // Users are created through the stored procedure; rows in dmo_ug with type 0 are users,
        // and their ids are read by name.
        one("SELECT p_result FROM dmo_authorization.useraddedit(NULL, ?, 'pw', 3, 'Acl user', 1)", user);
        String u = one("SELECT ug_id FROM dmo_ug WHERE ug_name = ? AND type = 0", user);
        one("SELECT p_result FROM dmo_authorization.useraddedit(NULL, ?, 'pw', 3, NULL, 1)", user + "b");
        String u2 = one("SELECT ug_id FROM dmo_ug WHERE ug_name = ? AND type = 0", user + "b");

        // the search screen's form posts to its own address, target=SEARCH included: the pressed add wins
        String screen = "DMOModelAuthorizationAdd&P_MOD_ID=" + a + "&SEARCHMODE=" + Browser.enc("0!UG_NAME")
            + "&SEARCHTERM=" + user + "&target=SEARCH";
        // Both users match the search term, because the second name is the first one followed by
        // "b".
        String found = admin.get("cddid=" + screen).body();
        assertTrue(found.contains(u) && found.contains(u2), found);
        // D_USER_ID is repeated, so one post grants both users at once, each starting with
        // permission 1.
        assertEquals("cheyenne?cddid=DMOModelAuthorization&P_MOD_ID=" + a,
            admin.post(screen, "target", "CMD_ADD", "D_USER_ID", u, "D_USER_ID", u2).location());
        assertEquals(List.of("1", "1"), Browser.rows("SELECT permission FROM dmo_entity_acl WHERE entity_id = ?::numeric "
            + "AND ug_id IN (?::numeric, ?::numeric)", a, u, u2));
        // Each granted entry links to its rights screen through SEL_UG_ID.
        assertTrue(admin.get("cddid=DMOModelAuthorization&P_MOD_ID=" + a).body().contains("SEL_UG_ID=" + u));
        // the new user, a model manager, sees the model and may view but not edit it
        Browser modman = new Browser(user, "pw");
        assertTrue(modman.get("cddid=DMOModelMenu&P_MOD_ID=0").body().contains("label=\"Acl" + tag + "\""));

        // Opening the screen with SEL_UG_ID and target=UG_RIGHTS selects that user's rights; the
        // CMD_APPLY post below goes to the same address.
        String chosen = "DMOModelAuthorization&P_MOD_ID=" + a + "&SEL_UG_ID=" + u + "&target=UG_RIGHTS";
        String rights = admin.get("cddid=" + chosen).body();
        assertTrue(rights.contains("Acl user (" + user + ")"), rights);
        admin.post(chosen, "target", "CMD_APPLY", "D_RIGHT_ID", "1", "D_RIGHT_ID", "4");
        // Rights 1 and 4 are stored as 5, the same combining as with the attribute rights.
        assertEquals("5", one("SELECT permission FROM dmo_entity_acl WHERE entity_id = ?::numeric AND ug_id = ?::numeric", a, u));

        // the owner row (-1) cannot be deleted; the users' rows can
        admin.post("DMOModelAuthorization", "target", "CMD_DELETE", "P_MOD_ID", a, "D_USER_ID", "-1");
        admin.post("DMOModelAuthorization", "target", "CMD_DELETE", "P_MOD_ID", a, "D_USER_ID", u);
        admin.post("DMOModelAuthorization", "target", "CMD_DELETE", "P_MOD_ID", a, "D_USER_ID", u2);
        // No rows are left for the model, so the owner entry (-1) is not stored in dmo_entity_acl
        // at all.
        assertEquals(List.of(), Browser.rows("SELECT 1 FROM dmo_entity_acl WHERE entity_id = ?::numeric", a));
        // With its rows gone the model manager no longer sees the model in the tree.
        assertFalse(modman.get("cddid=DMOModelMenu&P_MOD_ID=0").body().contains("label=\"Acl" + tag + "\""));

        assertTrue(admin.get("cddid=DMOModelSelectOwner&P_MOD_ID=" + a + "&SEARCHMODE=" + Browser.enc("0!UG_NAME")
            + "&SEARCHTERM=" + user + "&target=SEARCH").body().contains(u));
        // no user chosen: the owner stays
        admin.post("DMOModelSelectOwner", "target", "CMD_CHANGE", "P_MOD_ID", a, "D_USER_ID", "");
        // The owner is compared by user name through a join, so the test does not need admin's id.
        assertEquals(List.of("admin"), Browser.rows("SELECT u.ug_name FROM dmo_entity e JOIN dmo_ug u ON u.ug_id = e.owner "
            + "WHERE e.entity_id = ?::numeric", a));
        assertEquals("cheyenne?cddid=DMOModelAuthorization&P_MOD_ID=" + a,
            admin.post("DMOModelSelectOwner", "target", "CMD_CHANGE", "P_MOD_ID", a, "D_USER_ID", u).location());
        assertEquals(u, one("SELECT owner FROM dmo_entity WHERE entity_id = ?::numeric", a));
        // The authorization page labels the owner with the owner's user name.
        assertTrue(admin.get("cddid=DMOModelAuthorization&P_MOD_ID=" + a).body().contains("Owner (" + user + ")"));
    }

    @Test
    void rightsComeThroughTheOrganisationAndWhatIsInUseStays()
    {
        String a = newModel("Rule" + tag, "0");
        String b = newModel("Other" + tag, "0");
        String user = "rule" + tag;
        one("SELECT p_result FROM dmo_authorization.useraddedit(NULL, ?, 'pw', 3, NULL, 1)", user);
        Browser modman = new Browser(user, "pw");
        // The new user starts with no rights on the model, so it must be absent from the tree.
        assertFalse(modman.get("cddid=DMOModelMenu&P_MOD_ID=0").body().contains("label=\"Rule" + tag + "\""));
        // view granted to the user's organisation (ug 1): the model shows, but its delete is not allowed
        admin.post("DMOModelAuthorizationAdd", "target", "CMD_ADD", "P_MOD_ID", a, "D_USER_ID", "1");
        assertTrue(modman.get("cddid=DMOModelMenu&P_MOD_ID=0").body().contains("label=\"Rule" + tag + "\""));
        // Viewing the model does not allow deleting it; the refusal is shown through the
        // NotAllowed message, which differs from the key error.
        assertEquals("cheyenne?cddid=DMOModelDelete&FEEDBACK_ERROR=DMOModelDeleteNotAllowed.msg",
            modman.post("DMOModelDelete", "target", "CMD_DELETE", "P_MOD_ID", a).location());

        // a model with objects, and a relation objects use, stay
        String r = param(admin.post("DMOModelRelationAddEdit", "target", "CMD_SAVE", "P_MOD_ID", a, "MODEL_RELATED_ID", b,
            "RELATION_NAME", "uses", "RELATION_MODE", "popup"), "P_RELATION_ID");
        // The CTE creates the entity and the object in one statement and returns the id shared by
        // both; the placeholder sets the model.
        String insert = "WITH e AS (INSERT INTO dmo_entity (entitytype_id, entity_name) VALUES (2, 'obj') RETURNING entity_id) "
            + "INSERT INTO dmo_object (entity_id, model_id) SELECT entity_id, ?::numeric FROM e RETURNING entity_id";
        // The inner calls run first and create one object per model; the link row then ties them
        // through relation r.
        one("INSERT INTO dmo_objectobject (obj_id, obj_rel_id, mm_id) VALUES (?::numeric, ?::numeric, ?::numeric) RETURNING oo_id",
            one(insert, a), one(insert, b), r);
        // A model that has objects gets a delete screen without the delete button, and a posted
        // delete still fails with the key error.
        assertFalse(admin.get("cddid=DMOModelDelete&P_MOD_ID=" + a).body().contains("id=\"CMD_DELETE\""));
        assertEquals("cheyenne?cddid=DMOModelDelete&FEEDBACK_ERROR=DMOModelDeleteKeyError.msg",
            admin.post("DMOModelDelete", "target", "CMD_DELETE", "P_MOD_ID", a).location());
        assertFalse(admin.get("cddid=DMOModelRelationDelete&P_MOD_ID=" + a + "&P_RELATION_ID=" + r).body().contains("id=\"CMD_DELETE\""));
        admin.post("DMOModelRelationDelete", "target", "CMD_DELETE", "P_RELATION_ID", r);
        // The relation survives the posted delete because an object link uses it.
        assertEquals(List.of("1"), Browser.rows("SELECT 1 FROM dmo_modelmodel WHERE mm_id = ?::numeric", r));
    }

    @Test
    void modelImage()
    {
        String a = newModel("Image" + tag, "0");
        // The image dialog opens inside the DMOContainer overlay.
        assertTrue(admin.get("cddid=DMOModelManagement&P_MOD_ID=" + a).body().contains("=DMOContainer&amp;DIALOG=DMOModelDocumentAddEdit<"));
        assertTrue(admin.get("cddid=DMOContainer&DIALOG=DMOModelDocumentAddEdit").body().contains("=DMOModelDocumentAddEdit&amp;P_DOC_ID=&amp;"));
        String form = admin.get("cddid=DMOModelDocumentAddEdit&P_MOD_ID=" + a).body();
        // Opening the form reserves a document id, shown as the content of P_DOC_ID. METHOD=post
        // marks the document as new.
        Matcher doc = Pattern.compile("id=\"P_DOC_ID\"><content>(\\d+)<").matcher(form);
        assertTrue(doc.find() && form.contains("METHOD=post"), form);

        // no title: refused, the overlay stays open
        assertEquals("1", param(admin.post("DMOModelDocumentAddEdit", "target", "save_doc", "P_MOD_ID", a, "P_DOC_ID", doc.group(1),
            "DOC_TITLE", "", "DOC_WIDTH", "300", "DOC_HEIGHT", "200"), "P_RESULT"));
        // Sent as a multipart upload; the file's content is the text "picture", which is read back
        // below.
        Browser.Answer saved = admin.upload("cheyenne?cddid=DMOModelDocumentAddEdit", "P_DOC_FILE", "logo.png", "picture", "target", "save_doc",
            "P_MOD_ID", a, "P_DOC_ID", doc.group(1), "DOC_TITLE", "Logo", "DOC_WIDTH", "300", "DOC_HEIGHT", "200");
        assertEquals("0", param(saved, "P_RESULT"));
        assertTrue(admin.follow(saved).body().contains("KPWindowHideOverlay();</script>"));
        // Saving the image also makes it the model's default document.
        assertEquals(doc.group(1), one("SELECT default_doc_id FROM dmo_model WHERE entity_id = ?::numeric", a));
        String again = admin.get("cddid=DMOModelDocumentAddEdit&P_MOD_ID=" + a + "&P_DOC_ID=" + doc.group(1)).body();
        // Reopening with the id switches the form to METHOD=put and fills in the saved title and
        // height.
        assertTrue(again.contains("METHOD=put") && again.contains("Logo") && again.contains("200"), again);
        // the file went to the document store, and the model screen shows it from there
        assertTrue(admin.get("cddid=DMOModelManagement&P_MOD_ID=" + a).body().contains("/docstore/" + doc.group(1) + "_logo.png"));
        assertEquals("picture", admin.open("docstore/" + doc.group(1) + "_logo.png").body());
    }
}
