/*
 * Creates objects of a model through the object screens as a plain user and checks them through
 * the pages and through the database functions. model builds the shared setup once: the user, a
 * Person model with name, age and colour questions, and the user's permission on that model.
 * newObject then fills in a questionnaire as the user would. The later tests add relations to a
 * second model, forms, documents, rights and ownership, and a workflow rule that creates a task.
 * Each save posts no object id, so it relies on the screen that the same Browser opened just
 * before.
 */
package nl.evlavel.chyapp.chy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Objects of a model, their questionnaire, forms, relations, documents and rights. */
class DmoObjectTest
{
    /**
     * nanoTime is cut to nine digits and written in base 36, which gives at most six characters
     * for the tagged names.
     */
    static final String TAG = Long.toString(System.nanoTime() % 1_000_000_000L, 36);
    /**
     * These static fields are shared by every test in the class and are filled in only by model.
     */
    static String user;
    static String userId;
    static String model;
    static String qName;
    static String qAge;
    static String qColour;

    /** A user of role user with rights on a model whose attributes are a name, an age and a colour. */
    @BeforeAll
    static void model()
    {
        // The guard makes a second call reuse the existing user and model instead of creating new
        // ones.
        if (model != null) return;
        user = "obj" + TAG;
        // A p_result of "0" is the result the setup requires from the procedure before it goes on.
        assertEquals("0", Browser.rows("SELECT p_result FROM dmo_authorization.useraddedit(NULL, ?, 'pw', 5, ?, 1)", user, user).get(0));
        userId = Browser.rows("SELECT ug_id FROM dmo_ug WHERE ug_name = ?", user).get(0);
        model = Browser.rows("SELECT p_mod_id FROM dmo_models.modeladdedit(NULL, ?, 1000, 1000, NULL, NULL, 0)", "Person " + TAG).get(0);
        Browser.rows("SELECT * FROM dmo_entities.set_permission(?, ?, 15)", model, userId);
        // The third argument is passed to the attach call; the name gets 1, and the object list
        // then offers ATTR1_VALUE labelled Name as its search field.
        qName = question(4, "Name", 1);
        qAge = question(2, "Age", 2);
        // the age is shown as an amount (display type Valuta)
        Browser.rows("UPDATE xam_context_question SET displaytype_id = (SELECT displaytype_id FROM xam_displaytype WHERE displaytype_name = 'Valuta') "
            + "WHERE question_id = ?", qAge);
        qColour = question(5, "Colour", null);
        // Colour's two answer options, red and blue, are inserted directly with their order.
        Browser.rows("INSERT INTO xam_questionanswer (question_id, questionanswer_value, questionanswer_order) VALUES (?, 'red', 1), (?, 'blue', 2)", qColour, qColour);
    }

    static String question(int type, String text, Integer listColumn)
    {
        // The text is also the question's name once TAG is added, which keeps the name unique. The
        // question is then attached to the model's context, so model must already be set.
        String q = Browser.rows("SELECT p_new_id FROM xam_questions.questionadd(?, NULL, ?, ?, NULL, NULL)", text, text + TAG, type).get(0);
        Browser.rows("SELECT xam_contexts.context_question_attach((SELECT context_id FROM dmo_model WHERE entity_id = ?), ?, NULL, NULL, NULL, 0, ?, NULL)",
            model, q, listColumn);
        return q;
    }

    static Browser userBrowser()
    {
        return new Browser(user, "pw");
    }

    /** Fills in a new object's questionnaire as the user does; returns the object id. */
    static String newObject(Browser b, String name, String age)
    {
        // The GET alone creates an object named "new" plus the model id, before anything has been
        // saved.
        Browser.Answer form = b.get("cddid=DMOObjectAddEdit&P_MOD_ID=" + model);
        assertEquals(200, form.status(), form.body());
        assertTrue(form.body().contains("Age"), form.body());
        // The newest object of the model is taken to be the one just created, which assumes that
        // nothing else adds one in between.
        String obj = Browser.rows("SELECT max(entity_id) FROM dmo_object WHERE model_id = ?", model).get(0);
        assertEquals("new " + model, Browser.rows("SELECT entity_name FROM dmo_entity WHERE entity_id = ?", obj).get(0));
        // Each FORM_F names a question whose answer follows as a parameter named by that
        // question's id. The colour is answered with the id of its "blue" option, not with the
        // text.
        Browser.Answer saved = b.post("DMOObjectAddEdit", "target", "save", "INTAKE_ID", "", "FORM_F", qName, "FORM_F", qAge,
            "FORM_F", qColour, qName, name, qAge, age, qColour,
            Browser.rows("SELECT questionanswer_id FROM xam_questionanswer WHERE question_id = ? AND questionanswer_value = 'blue'", qColour).get(0));
        // The object's name is rebuilt from the answers, as "Jan 42" below shows: the name and age
        // are used, the colour is not.
        assertEquals("cheyenne?cddid=endstream", saved.location(), saved.body());
        return obj;
    }

    @Test
    void objectsAreListedSearchedFilledInAndDeleted()
    {
        Browser b = userBrowser();
        Browser.Answer menu = b.get("cddid=DMOBeheerderMenu");
        assertTrue(menu.body().contains("DMOObjectInfo&amp;P_MOD_ID=" + model), menu.body());
        String jan = newObject(b, "Jan", "42");
        String piet = newObject(b, "Piet", "7");
        assertEquals("Jan 42", Browser.rows("SELECT entity_name FROM dmo_entity WHERE entity_id = ?", jan).get(0));
        // objectattrs gives the colour as its answer text, although the post sent the option id.
        assertEquals(List.of("blue"), Browser.rows("SELECT attr_value FROM dmo_objects.objectattrs(?) WHERE question_id = ?", piet, qColour));

        // the model is shared with DmoDataEndpointTest: one page holds all its objects
        String list = b.get("cddid=DMOObjectInfo&P_MOD_ID=" + model + "&P_ITEMS_PER_PAGE=100").body();
        assertTrue(list.contains("Jan") && list.contains("Piet") && list.contains("42.00"), list);
        // the one-line name is offered as search field, the number is not
        assertTrue(list.contains("<item value=\"ATTR1_VALUE\" label=\"Name") && !list.contains("<item value=\"ATTR2_VALUE\""), list);
        // The search is posted to the list with the key naming the Name column, so "Pi" matches
        // Piet only.
        Browser.Answer searched = b.post("DMOObjectInfo&P_MOD_ID=" + model, "target", "search", "F_SEARCH", "Pi", "F_DMOSEARCHKEY", "ATTR1_VALUE");
        String found = b.follow(searched).body();
        assertTrue(found.contains("Piet") && !found.contains("Jan"), found);
        // one header over each cell of a row, the lock icon's too
        String table = found.substring(found.indexOf("id=\"F_OBJ_ID\""), found.indexOf("</item><pager"));
        assertEquals(table.split("<header").length, table.split("<label").length, table);
        String details = b.get("cddid=DMOObjectDetails&P_MOD_ID=" + model + "&P_OBJ_ID=" + jan).body();
        assertTrue(details.contains("Jan") && details.contains("blue"), details);
        String blue = Browser.rows("SELECT questionanswer_id FROM xam_questionanswer WHERE question_id = ? AND questionanswer_value = 'blue'", qColour).get(0);
        // Searching by question and answer id finds both objects, because both answered blue.
        String search = b.get("cddid=DMOObjectSearch&P_QUESTION_ID=" + qColour + "&P_ANSWER_ID=" + blue).body();
        assertTrue(search.contains("Jan") && search.contains("Piet"), search);

        // cancelling a new object's questionnaire discards the object
        b.get("cddid=DMOObjectAddEdit&P_MOD_ID=" + model);
        String discarded = Browser.rows("SELECT max(entity_id) FROM dmo_object WHERE model_id = ?", model).get(0);
        // The back post carries no id; it discards the object created by the GET just before it.
        assertEquals("cheyenne?cddid=endstream", b.post("DMOObjectAddEdit", "target", "back").location());
        assertEquals(0, Browser.rows("SELECT 1 FROM dmo_object WHERE entity_id = ?", discarded).size());

        // a number question refuses text: nothing is stored, the form comes back
        b.get("cddid=DMOObjectAddEdit&P_MOD_ID=" + model + "&P_OBJ_ID=" + jan);
        // The edit GET leaves a new intake for the object; the object is reached through the
        // subject's ext_id, and the highest id is the newest intake.
        String intake = Browser.rows("SELECT max(intake_id) FROM xam_intake i JOIN xam_subject s ON s.subject_id = i.subject_id WHERE s.ext_id = ?", jan).get(0);
        Browser.Answer refused = b.post("DMOObjectAddEdit", "target", "save", "INTAKE_ID", intake, "FORM_F", qAge, qAge, "old");
        assertTrue(refused.location().startsWith("cheyenne?cddid=DMOObjectAddEdit&P_OBJ_ID=" + jan), refused.location());
        // The stored age is still 42 after the refused save.
        assertEquals(List.of("42"), Browser.rows("SELECT attr_value FROM dmo_objects.objectattrs(?) WHERE question_id = ?", jan, qAge));

        // without the confirmation tick the delete does nothing
        b.get("cddid=DMOObjectDelete&P_MOD_ID=" + model + "&P_OBJ_ID=" + piet);
        b.post("DMOObjectDelete", "target", "CMD_DELETE", "P_OBJ_ID", piet);
        assertEquals(1, Browser.rows("SELECT 1 FROM dmo_object WHERE entity_id = ?", piet).size());
        // Only the post with CONFIRM 1 deletes.
        Browser.Answer deleted = b.post("DMOObjectDelete", "target", "CMD_DELETE", "CONFIRM", "1", "P_OBJ_ID", piet);
        assertEquals("cheyenne?cddid=endstream", deleted.location());
        assertEquals(0, Browser.rows("SELECT 1 FROM dmo_object WHERE entity_id = ?", piet).size());
    }

    @Test
    void relationsFormsAndDocumentsOfAnObject()
    {
        Browser b = userBrowser();
        String jan = newObject(b, "Jan", "30");
        String addresses = Browser.rows("SELECT p_mod_id FROM dmo_models.modeladdedit(NULL, ?, 1000, 1000, NULL, NULL, 0)", "Address " + TAG).get(0);
        Browser.rows("SELECT * FROM dmo_entities.set_permission(?, ?, 15)", addresses, userId);
        String street = Browser.rows("SELECT p_obj_id FROM dmo_objects.objectaddedit(NULL, ?, 'Main Street', ?, ?, NULL)", addresses, userId, userId).get(0);
        String lane = Browser.rows("SELECT p_obj_id FROM dmo_objects.objectaddedit(NULL, ?, 'Lane', ?, ?, NULL)", addresses, userId, userId).get(0);
        // a person has at most one address; the address lists its residents (bidirectional)
        String mm = Browser.rows("SELECT p_relation_id FROM dmo_models.modelrelationaddedit(NULL, ?, ?, 'lives at', 'home of', 1, NULL, 'popup', 'popup', 1, 0, 1, NULL, NULL, NULL, NULL, NULL, NULL, 1000)",
            model, addresses).get(0);

        String pick = b.get("cddid=DMOObjectRelation&P_OBJ_ID=" + jan + "&P_MM_ID=" + mm + "&P_MOD_ID=" + addresses + "&REVERSED=0").body();
        assertTrue(pick.contains("Main Street") && pick.contains("Lane"), pick);
        Browser.Answer added = b.post("DMOObjectRelation", "target", "ADD_RELATION", "P_OBJ_ID", jan, "P_MM_ID", mm, "P_MOD_ID", addresses,
            "REVERSED", "0", "F_OBJ_ID", street);
        assertFalse(added.location().contains("FEEDBACK_ERROR"), added.location());
        // A second address for the same person is refused with an error in the redirect, and no
        // link row is made.
        Browser.Answer refused = b.post("DMOObjectRelation", "target", "ADD_RELATION", "P_OBJ_ID", jan, "P_MM_ID", mm, "P_MOD_ID", addresses,
            "REVERSED", "0", "F_OBJ_ID", lane);
        assertTrue(refused.location().contains("FEEDBACK_ERROR"), refused.location());
        List<String> links = Browser.rows("SELECT oo_id FROM dmo_objectobject WHERE obj_id = ? AND obj_rel_id = ?", jan, street);
        assertEquals(1, links.size());
        assertEquals(0, Browser.rows("SELECT 1 FROM dmo_objectobject WHERE obj_rel_id = ?", lane).size());
        String details = b.get("cddid=DMOObjectDetails&P_MOD_ID=" + model + "&P_OBJ_ID=" + jan).body();
        assertTrue(details.contains("Main Street"), details);
        // The address's details link back to the person, which shows the relation from the other
        // side.
        assertTrue(b.get("cddid=DMOObjectDetails&P_MOD_ID=" + addresses + "&P_OBJ_ID=" + street).body().contains("DMOObjectDetails&amp;P_MOD_ID=" + model + "&amp;P_OBJ_ID=" + jan));
        // A link is removed by its oo_id from dmo_objectobject.
        Browser.Answer unlinked = b.post("DMOObjectDetails", "target", "delete_relation", "P_OBJ_ID", jan, "F_REL_ID", links.get(0));
        assertTrue(unlinked.location().startsWith("cheyenne?cddid=DMOObjectDetails"), unlinked.location());
        assertEquals(0, Browser.rows("SELECT 1 FROM dmo_objectobject WHERE oo_id = ?", links.get(0)).size());

        // a form of the model, filled in about the object and deleted again
        String form = Browser.rows("SELECT p_form_id FROM xam_forms.formaddedit(NULL, ?, NULL, 1, NULL)", "Visit " + TAG).get(0);
        String note = Browser.rows("SELECT p_new_id FROM xam_questions.questionadd('Note', NULL, ?, 4, NULL, NULL)", "Note" + TAG).get(0);
        Browser.rows("SELECT xam_contexts.context_question_attach((SELECT context_id FROM xam_form WHERE form_id = ?), ?, NULL, NULL, NULL, 0, NULL, NULL)", form, note);
        // The form is attached to the model with the note question passed in, so it can be filled
        // in about the object.
        Browser.rows("SELECT * FROM dmo_models.modelformaddedit(NULL, ?, 'Visits', 1, 0, ?, ?, NULL, NULL, NULL, NULL, 1000)", model, form, note);
        assertTrue(b.get("cddid=DMOObjectForm&P_OBJ_ID=" + jan + "&P_FORM_ID=" + form).body().contains("Note"));
        // The save names neither the object nor the form; they come from the form screen opened
        // just before.
        assertEquals("cheyenne?cddid=endstream", b.post("DMOObjectForm", "target", "save", "INTAKE_ID", "", "FORM_F", note, note, "first visit").location());
        assertTrue(b.get("cddid=DMOObjectDetails&P_MOD_ID=" + model + "&P_OBJ_ID=" + jan).body().contains("first visit"));
        String intake = Browser.rows("SELECT intake_id FROM dmo_objects.objectformdata(?, ?, NULL)", jan, form).get(0);
        // F_FORM_ID holds the intake id rather than the form id; the intake row goes.
        b.post("DMOObjectDetails", "target", "delete_form", "P_OBJ_ID", jan, "F_FORM_ID", intake);
        assertEquals(0, Browser.rows("SELECT 1 FROM xam_intake WHERE intake_id = ?", intake).size());

        // a document: reserved, saved with its title, made the default one
        String upload = b.get("cddid=DMOObjectDocumentAddEdit&P_OBJ_ID=" + jan + "&P_MOD_ID=" + model).body();
        // The sequence's last value is the document id that the GET just reserved, provided
        // nothing else drew from the sequence in between.
        String doc = Browser.rows("SELECT last_value FROM dmo_seq_document_id").get(0);
        assertTrue(upload.contains(doc), upload);
        Browser.Answer saved = b.post("DMOObjectDocumentAddEdit", "target", "save_doc", "P_OBJ_ID", jan, "P_MOD_ID", model, "P_DOC_ID", doc,
            "DOC_TITLE", "Photo", "DOC_WIDTH", "300", "DOC_HEIGHT", "200");
        assertTrue(saved.location().contains("P_RESULT=0"), saved.location());
        assertEquals(List.of(jan), Browser.rows("SELECT obj_id FROM dmo_objdoc WHERE doc_id = ? AND doc_title = 'Photo'", doc));
        b.post("DMOObjectDetails", "target", "SET_DEFAULT_DOCUMENT", "P_OBJ_ID", jan, "F_DEFAULT_DOCUMENT", doc);
        assertEquals(List.of(doc), Browser.rows("SELECT default_doc_id FROM dmo_object WHERE entity_id = ?", jan));
        // deleting another document keeps the default one
        b.get("cddid=DMOObjectDocumentAddEdit&P_OBJ_ID=" + jan + "&P_MOD_ID=" + model);
        String other = Browser.rows("SELECT last_value FROM dmo_seq_document_id").get(0);
        // This second save posts no width or height.
        b.post("DMOObjectDocumentAddEdit", "target", "save_doc", "P_OBJ_ID", jan, "P_MOD_ID", model, "P_DOC_ID", other, "DOC_TITLE", "Note");
        b.get("cddid=DMOObjectDetails&P_MOD_ID=" + model + "&P_OBJ_ID=" + jan);
        b.post("DMOObjectDetails", "target", "delete_document", "P_OBJ_ID", jan, "DOC_ID", other);
        assertEquals(List.of(), Browser.rows("SELECT 1 FROM dmo_objdoc WHERE doc_id = ?", other));
        // The default document is unchanged after the other document is deleted.
        assertEquals(List.of(doc), Browser.rows("SELECT default_doc_id FROM dmo_object WHERE entity_id = ?", jan));
    }

    @Test
    void rightsAndOwnerOfAnObject()
    {
        Browser b = userBrowser();
        String jan = newObject(b, "Jan", "50");
        String other = Browser.rows("SELECT ug_id FROM dmo_ug WHERE ug_name = 'admin'").get(0);
        String add = b.get("cddid=DMOObjectAuthorizationAdd&P_MOD_ID=" + model + "&P_OBJECT_ID=" + jan
            + "&SEARCHMODE=0!UG_NAME&SEARCHTERM=adm&target=SEARCH").body();
        // Admin is among the candidates because of the "adm" term.
        assertTrue(add.contains("value=\"" + other + "\""), add);
        Browser.Answer granted = b.post("DMOObjectAuthorizationAdd", "target", "CMD_ADD", "P_MOD_ID", model, "P_OBJECT_ID", jan, "D_USER_ID", other);
        assertTrue(granted.location().startsWith("cheyenne?cddid=DMOObjectAuthorization"), granted.location());
        // Adding a user grants permission 1, as it does for models.
        assertEquals(List.of("1"), Browser.rows("SELECT permission FROM dmo_entity_acl WHERE entity_id = ? AND ug_id = ?", jan, other));
        assertTrue(add.contains("=DMOObjectAuthorization&amp;P_MOD_ID=" + model + "&amp;P_OBJECT_ID=" + jan), add);
        // who has rights already is no candidate any more
        assertFalse(b.get("cddid=DMOObjectAuthorizationAdd&P_MOD_ID=" + model + "&P_OBJECT_ID=" + jan
            + "&SEARCHMODE=0!UG_NAME&SEARCHTERM=adm&target=SEARCH").body().contains("value=\"" + other + "\""));
        b.post("DMOObjectAuthorization", "target", "CMD_APPLY", "P_MOD_ID", model, "P_OBJECT_ID", jan, "SEL_UG_ID", other,
            "D_RIGHT_ID", "1", "D_RIGHT_ID", "4");
        // Rights 1 and 4 become 5, the same combining as for models.
        assertEquals(List.of("5"), Browser.rows("SELECT permission FROM dmo_entity_acl WHERE entity_id = ? AND ug_id = ?", jan, other));
        String page = b.get("cddid=DMOObjectAuthorization&P_MOD_ID=" + model + "&P_OBJECT_ID=" + jan).body();
        assertTrue(page.contains("admin"), page);
        b.post("DMOObjectSelectOwner", "target", "CMD_CHANGE", "P_MOD_ID", model, "P_OBJECT_ID", jan, "D_USER_ID", other);
        // After the change the admin user is the object's owner.
        assertEquals(List.of(other), Browser.rows("SELECT owner FROM dmo_entity WHERE entity_id = ?", jan));
    }

    /** A workflow rule on the model's questions gives a follow-up task; filling it in ends the task. */
    @Test
    void savedAnswersRunTheRulesAndFinishTheTask()
    {
        // A separate model keeps this rule and its answers apart from the shared Person model.
        String tasks = Browser.rows("SELECT p_mod_id FROM dmo_models.modeladdedit(NULL, ?, 1000, 1000, NULL, NULL, 0)", "Todo " + TAG).get(0);
        Browser.rows("SELECT * FROM dmo_entities.set_permission(?, ?, 15)", tasks, userId);
        String state = Browser.rows("SELECT p_new_id FROM xam_questions.questionadd('State', NULL, ?, 4, NULL, NULL)", "State" + TAG).get(0);
        String context = Browser.rows("SELECT context_id FROM dmo_model WHERE entity_id = ?", tasks).get(0);
        // The state question gets list column 1, so the object's name becomes the state answer, as
        // "done" shows at the end.
        Browser.rows("SELECT xam_contexts.context_question_attach(?, ?, NULL, NULL, NULL, 0, 1, NULL)", context, state);
        // Only the grade question is attached with 2 as the fourth argument.
        String grade = Browser.rows("SELECT p_new_id FROM xam_questions.questionadd('Grade', NULL, ?, 7, NULL, NULL)", "Grade" + TAG).get(0);
        Browser.rows("SELECT xam_contexts.context_question_attach(?, ?, NULL, 2, NULL, 0, NULL, NULL)", context, grade);
        String pass = Browser.rows("INSERT INTO xam_questionanswer (question_id, questionanswer_value) VALUES (?, 'pass') "
            + "RETURNING questionanswer_id", grade).get(0);
        String job = Browser.rows("INSERT INTO xam_jobdef (job_name) VALUES ('Finish it') RETURNING jobdef_id").get(0);
        Browser.rows("INSERT INTO xam_rule (context_id, jobdef_id, rule_condition) VALUES (?, ?, ?)", context, job,
            "xam_rules.compare('{SUBJECT_ID}', " + state + ", '=', 'todo', NULL, NULL) = 1");

        Browser b = userBrowser();
        b.get("cddid=DMOObjectAddEdit&P_MOD_ID=" + tasks);
        String obj = Browser.rows("SELECT max(entity_id) FROM dmo_object WHERE model_id = ?", tasks).get(0);
        Browser.Answer split = b.post("DMOObjectAddEdit", "target", "save", "INTAKE_ID", "", "FORM_F", state, "FORM_F", grade,
            state, "todo", grade, pass);
        // The open task is the one with no done_date for this job.
        String task = Browser.rows("SELECT task_id FROM xam_task WHERE jobdef_id = ? AND done_date IS NULL", job).get(0);
        String intake = Browser.rows("SELECT intake_id FROM xam_task WHERE task_id = ?", task).get(0);
        assertTrue(split.location().startsWith("cheyenne?cddid=XAMIntakeSplit&P_SUBJECT_ID=") && split.location().contains("&P_INTAKE_ID=" + intake + "&"),
            split.location());

        // the assessment answer shows with the answer as it was handed in
        String shown = b.get("cddid=DMOObjectAddEdit&P_MOD_ID=" + tasks + "&P_OBJ_ID=" + obj + "&P_TASK_ID=" + task).body();
        // The handed-in option id appears both as the element's content and as the text that
        // follows it.
        assertTrue(shown.contains(">" + pass + "</content>" + pass + "<"), shown);
        // Answering done under the task's intake no longer matches the rule. The save ends the
        // stream, and afterwards no task rows are left for the job.
        Browser.Answer done = b.post("DMOObjectAddEdit", "target", "save", "INTAKE_ID", intake, "FORM_F", state, state, "done");
        assertEquals("cheyenne?cddid=endstream", done.location());
        assertEquals(0, Browser.rows("SELECT 1 FROM xam_task WHERE jobdef_id = ?", job).size());
        assertEquals("done", Browser.rows("SELECT entity_name FROM dmo_entity WHERE entity_id = ?", obj).get(0));
    }
}
