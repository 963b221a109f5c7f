/*
 * Tests of the data endpoints, the document store and the demografiek screen, built on
 * DmoObjectTest's setup and static members. The json. and service. variants of a cddid are fetched
 * with the user's Browser, and their bodies are checked for names, values and field tags. Posts
 * are checked by the Location they redirect to and by the rows they leave in the database. The
 * demografiek test builds its own models, questions, objects, intakes and relations in SQL before
 * it reads the chart.
 */
package nl.evlavel.chyapp.chy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The document store, the data endpoints and the demografiek screen, on the model of DmoObjectTest. */
class DmoDataEndpointTest
{
    @BeforeAll
    static void model()
    {
        // Runs DmoObjectTest's setup once before any test of this class, whose static members the
        // tests read.
        DmoObjectTest.model();
    }

    @Test
    void dataEndpointsGiveAndTakeAnObjectsAnswers()
    {
        Browser b = DmoObjectTest.userBrowser();
        assertTrue(b.get("cddid=json.loginTest").body().contains("<json><login>Succes!</login></json>"));

        String json = b.get("cddid=json.DMOObjectAddEdit&P_MOD_ID=" + DmoObjectTest.model).body();
        assertTrue(json.contains("<name>" + DmoObjectTest.qAge + "</name>"), json);
        // The id is read after the form was fetched and before the save; the test expects the
        // saved values on that object.
        String obj = Browser.rows("SELECT max(entity_id) FROM dmo_object WHERE model_id = ?", DmoObjectTest.model).get(0);
        // FORM_F repeats once per question of the form, and each question id then carries its
        // answer.
        Browser.Answer saved = b.post("json.DMOObjectAddEdit", "target", "save", "INTAKE_ID", "", "FORM_F", DmoObjectTest.qName,
            "FORM_F", DmoObjectTest.qAge, DmoObjectTest.qName, "Kees", DmoObjectTest.qAge, "12");
        assertEquals("cheyenne?cddid=endstream", saved.location(), saved.body());
        assertEquals(List.of("Kees", "12"), Browser.rows("SELECT attr_value FROM dmo_objects.objectattrs(?) WHERE attr_value IS NOT NULL", obj));
        // After the save, no temporary answer may remain for an intake of the object's subject.
        assertEquals(0, Browser.rows("SELECT 1 FROM xam_tmp_answer t JOIN xam_intake i ON i.intake_id = t.intake_id "
            + "JOIN xam_subject s ON s.subject_id = i.subject_id WHERE s.ext_id = ?", obj).size());

        String list = b.get("cddid=json.DMOObjectInfo&P_MOD_ID=" + DmoObjectTest.model).body();
        assertTrue(list.contains("Kees"), list);
        assertTrue(b.get("cddid=json.DMOQuestionInfo&P_QUESTION_ID=" + DmoObjectTest.qColour).body().contains("blue"));

        String template = "Report " + DmoObjectTest.TAG;
        // The template name holds a space, so it is encoded before it goes into the query.
        String tag = b.get("cddid=service.XAMOOGetFieldName&questionid=" + DmoObjectTest.qAge + "&templatefilename=" + Browser.enc(template)).body();
        assertTrue(tag.contains("<formulier>flnm____VRAAG" + DmoObjectTest.qAge + "</formulier>"), tag);
        String names = b.get("cddid=service.XAMOOSaveFieldnames&questionids=" + DmoObjectTest.qName + "," + DmoObjectTest.qAge
            + "&templatefilename=" + Browser.enc(template)).body();
        assertTrue(names.contains("flnm____VRAAG" + DmoObjectTest.qName) && names.contains("flnm____VRAAG" + DmoObjectTest.qAge), names);
    }

    @Test
    void documentStoreRegistersAndDescribesADocument()
    {
        Browser b = DmoObjectTest.userBrowser();
        String obj = DmoObjectTest.newObject(b, "Doc", "1");
        String form = b.get("cddid=DMODocumentInterface&P_OBJ_ID=" + obj + "&P_MOD_ID=0&return_url=DMOObjectDetails").body();
        // The id is read after the interface page has drawn a new document id from the sequence,
        // and the page must show that id.
        String doc = Browser.rows("SELECT last_value FROM dmo_seq_document_id").get(0);
        assertTrue(form.contains(doc), form);
        // the upload form posts to the document store, which registers the file and sends the browser on
        String upload = b.get("cddid=DMODocumentUpload&P_DOC_ID=" + doc + "&P_OBJ_ID=" + obj + "&P_MOD_ID=0").body();
        // The form names port 8080, so the test posts to the document store on the host's own port
        // through upload.
        assertTrue(upload.contains("action=\"http://localhost:8080/docstore/\""), upload);
        Browser.Answer stored = b.upload("docstore/", "file", "o.txt", "letter", "P_DOC_ID", doc, "P_OBJ_ID", obj,
            "redirectUrl", "http://localhost:8080/cheyenne?cddid=DMODocumentUploadOk&P_DOC_ID=" + doc);
        // Everything after the first "?" of the redirect is fetched again; the OK page lists the
        // stored file as <doc>_o.txt.
        assertTrue(b.get(stored.location().split("\\?", 2)[1]).body().contains(doc + "_o.txt"));
        assertEquals("letter", b.open("docstore/" + doc + "_o.txt").body());
        Browser.Answer back = b.post("DMODocumentInterface", "target", "save_doc", "P_DOC_ID", doc, "P_OBJ_ID", obj, "P_MOD_ID", "0",
            "DOC_TITLE", "Letter", "DOC_WIDTH", "400", "DOC_HEIGHT", "300", "return_url", "DMOObjectDetails");
        assertEquals("cheyenne?cddid=DMOObjectDetails&P_MOD_ID=0&P_OBJ_ID=" + obj, back.location());
        assertEquals(List.of(obj), Browser.rows("SELECT obj_id FROM dmo_objdoc WHERE doc_id = ? AND doc_title = 'Letter' AND doc_width = 400", doc));
        String view = b.get("cddid=DMODocumentView&P_DOC_ID=" + doc).body();
        assertTrue(view.contains("Letter") && view.contains("<attr fieldtype=\"hidden\" id=\"P_DOC_ID\">" + doc), view);
        assertEquals("letter", b.open(view.replaceFirst("(?s).*fieldtype=\"frame\".*?<content>http://localhost:8080/([^<]*)</content>.*", "$1")
            .replace("&amp;", "&")).body());
        b.post("DMODocumentView", "target", "delete", "P_DOC_ID", doc);
        assertEquals(0, Browser.rows("SELECT 1 FROM dmo_objdoc WHERE doc_id = ?", doc).size());
        assertTrue(b.get("cddid=DMODocumentCheck").body().contains("no doc"));
    }

    @Test
    void demografiekChartsTheValuesOfRelatedObjects()
    {
        String user = DmoObjectTest.userId;
        String portfolio = Browser.rows("SELECT p_mod_id FROM dmo_models.modeladdedit(NULL, ?, ?, ?, NULL, NULL, 0)", "Portfolio " + DmoObjectTest.TAG, user, user).get(0);
        String assets = Browser.rows("SELECT p_mod_id FROM dmo_models.modeladdedit(NULL, ?, ?, ?, NULL, NULL, 0)", "Asset " + DmoObjectTest.TAG, user, user).get(0);
        // Index 0 is left empty, so q[n] holds question n for n from 1 to 5.
        String[] q = new String[6];
        for (int n = 1; n <= 5; n++)
        {
            // Question 1 is made with type 4 and the rest with type 2; each is attached to the
            // Asset model's context in the order n.
            q[n] = Browser.rows("SELECT p_new_id FROM xam_questions.questionadd(?, NULL, ?, ?, NULL, NULL)", "A" + n, "A" + n + DmoObjectTest.TAG, n == 1 ? 4 : 2).get(0);
            Browser.rows("SELECT xam_contexts.context_question_attach((SELECT context_id FROM dmo_model WHERE entity_id = ?), ?, NULL, NULL, NULL, 0, ?, NULL)", assets, q[n], n);
        }
        String me = Browser.rows("SELECT p_obj_id FROM dmo_objects.objectaddedit(NULL, ?, 'Me', ?, ?, NULL)", portfolio, user, user).get(0);
        String[][] holdings = { { "Rekening", "Savings", "1500" }, { "Effecten", "Shares", "0" } };
        for (String[] h : holdings)
        {
            // One relation per holding, named by its first field, from the Portfolio model to the
            // Asset model.
            String mm = Browser.rows("SELECT p_relation_id FROM dmo_models.modelrelationaddedit(NULL, ?, ?, ?, NULL, 1, NULL, 'popup', 'popup', 0, 0, 1, NULL, NULL, NULL, NULL, NULL, NULL, ?)",
                portfolio, assets, h[0], user).get(0);
            String a = Browser.rows("SELECT p_obj_id FROM dmo_objects.objectaddedit(NULL, ?, ?, ?, ?, NULL)", assets, h[1], user, user).get(0);
            String s = Browser.rows("SELECT subject_id FROM xam_subject WHERE type = 'OBJECT' AND ext_id = ?", a).get(0);
            String i = Browser.rows("SELECT p_intake_id FROM xam_intakes.intakeaddedit(NULL, (SELECT context_id FROM dmo_model WHERE entity_id = ?), ?, NULL, NULL)", assets, s).get(0);
            // Each asset's intake answers question 1 with its name, 3 with 4, 4 with its amount
            // and 5 with 2.5. process_intake must then give 0.
            Browser.rows("INSERT INTO xam_tmp_answer (intake_id, question_id, answer) VALUES (?, ?, ?), (?, ?, '4'), (?, ?, ?), (?, ?, '2.5')",
                i, q[1], h[1], i, q[3], i, q[4], h[2], i, q[5]);
            assertEquals("0", Browser.rows("SELECT p_result FROM xam_intakes.process_intake(?)", i).get(0));
            assertEquals("0", Browser.rows("SELECT p_result FROM dmo_objects.objectrelationaddedit(NULL, ?, ?, ?)", me, a, mm).get(0));
        }
        String chart = new Browser(DmoObjectTest.user, "pw").get("cddid=demografiek&P_MOD_ID=" + portfolio + "&P_OBJ_ID=" + me).body();
        assertTrue(chart.contains("<header>Savings</header><header>Shares</header>"), chart);
        // The chart labels Savings 1500 and Shares 10.0, although the Shares answer to question 4
        // is 0.
        assertTrue(chart.contains("<label>1500</label><label>10.0</label>"), chart);
    }
}
