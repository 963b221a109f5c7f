/*
 * Drives the report, report template, monitoring and flow screens as admin. Helpers build the
 * fixtures: users with a subject through dmo_authorization.useraddedit, forms with one open
 * question through the add screens, and answers saved by logging in as those users. Each step is
 * checked through its redirect location, through substring or regex matches on page bodies, and
 * through SQL via the statically imported one and rows. The tag makes every name unique per test
 * instance, so the LIKE "%" + tag queries only see this test's rows.
 */
package nl.evlavel.chyapp.chy;

import static nl.evlavel.chyapp.chy.Browser.one;
import static nl.evlavel.chyapp.chy.Browser.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Reports, report templates, monitoring and flows. */
class XamReportTest
{
    /**
     * Instance fields, so under JUnit Jupiter's default lifecycle each test method gets a fresh
     * session and a fresh tag.
     */
    private final Browser admin = Browser.admin();
    private final String tag = Long.toString(System.nanoTime(), 36);

    @Test
    void reportJob()
    {
        assertTrue(admin.get("cddid=XAMMenuTop").body().contains("=XAMReportMenu"));
        String menu = admin.get("cddid=XAMReportMenu").body();
        assertTrue(menu.contains("XAMReportAdd") && menu.contains("XAMReportOverview") && menu.contains("XAMReportTemplateOverview")
            && menu.contains("XAMIntakeCompare") && menu.contains("XAMReportTask"), menu);
        // Subject a answers two separate forms, so the report below can draw values from two
        // questions.
        String subject = user("a");
        String form = form("F " + tag);
        String question = question(form);
        answer("a", form, question, "rood");
        String sizes = form("S " + tag);
        String size = question(sizes);
        answer("a", sizes, size, "groot");

        // A new report leads back to the overview with an empty FEEDBACK_OK and a trailing &.
        assertEquals("cheyenne?cddid=XAMReportOverview&FEEDBACK_OK=&", admin.post("XAMReportAdd", "target", "save",
            "NAME_F", "R1 " + tag, "DESCRIPTION_F", "eerste").location());
        admin.post("XAMReportAdd", "target", "save", "NAME_F", "R2 " + tag, "DESCRIPTION_F", "tweede");
        String report = one("SELECT report_id FROM xam_report WHERE report_name = ?", "R1 " + tag);
        // The search value starts with a % and must be URL-encoded; it matches both R1 and R2 by
        // their common tag suffix.
        String overview = admin.get("cddid=XAMReportOverview&P_SEARCH=" + Browser.enc("%" + tag)).body();
        assertTrue(overview.contains("R2 " + tag) && overview.contains("XAMReportRule&amp;P_REPORT_ID=" + report), overview);

        assertTrue(admin.get("cddid=XAMReportEdit&P_REPORT_ID=" + report).body().contains("eerste"));
        admin.post("XAMReportEdit", "target", "save", "REPORT_ID_F", report, "NAME_F", "R1 " + tag, "DESCRIPTION_F", "anders");
        assertEquals(List.of("anders"), rows("SELECT report_description FROM xam_report WHERE report_id = ?", report));

        // two rules by hand and one in bulk, each naming its question
        assertEquals("cheyenne?cddid=XAMReportRule&P_REPORT_ID=" + report + "&", admin.post("XAMReportRule", "target", "add",
            "P_REPORT_ID", report, "F_NAME", "hand", "F_RULE", "[{SUBJECT_ID};" + question + "]").location());
        admin.post("XAMReportRule", "target", "add", "P_REPORT_ID", report, "F_NAME", "maat", "F_RULE", "[{SUBJECT_ID};" + size + "]");
        // A bulk line "label|question;" becomes a rule with that label whose text is the command
        // wrapped around [variable;question], for example GRID[{SUBJECT_ID};q].
        assertEquals("cheyenne?cddid=XAMReportRule&P_REPORT_ID=" + report + "&", admin.post("XAMReportRuleBulk", "target", "add",
            "P_REPORT_ID", report, "F_COMMAND", "GRID", "F_VARIABLE", "{SUBJECT_ID}", "F_CONTENT", "kleur|" + question + ";\n").location());
        // concat keeps the row from turning NULL when question_id is missing, and ORDER BY 1 sorts
        // by label: hand, kleur, maat.
        assertEquals(List.of("hand:" + question + ":[{SUBJECT_ID};" + question + "]", "kleur:" + question + ":GRID[{SUBJECT_ID};" + question + "]",
            "maat:" + size + ":[{SUBJECT_ID};" + size + "]"), rows("SELECT reportrule_label "
            + "|| ':' || concat(question_id, ':' || reportrule_text) FROM xam_reportrule WHERE report_id = ? ORDER BY 1", report));
        assertTrue(admin.get("cddid=XAMReportRule&P_REPORT_ID=" + report).body().contains(">kleur<"));

        // shown for a subject with a template
        String template = "t" + tag + ".odt";
        // A template is registered by file name only, and the show screen offers it as an option
        // value next to the subject.
        admin.post("XAMReportTemplateNew", "target", "save", "NAME_F", "T " + tag, "URL_F", template);
        String show = admin.get("cddid=XAMReportShow&P_REPORT_ID=" + report).body();
        assertTrue(show.contains("value=\"" + template + "\"") && show.contains("value=\"" + subject + "\""), show);
        // Export just redirects to XAMReportExport with the chosen template, report and subject,
        // plus an empty P_VAR_ID.
        Browser.Answer export = admin.post("XAMReportShow", "target", "export", "TEMPLATE", template, "P_REPORT_ID", report,
            "SUBJECT_SEL", subject);
        assertEquals("cheyenne?cddid=XAMReportExport&TEMPLATE=" + template + "&P_REPORT_ID=" + report + "&P_VAR_ID=&SUBJECT=" + subject,
            export.location());
        String values = admin.follow(export).body();
        // Each rule label appears as a name attribute, with the answers rood and groen filled in
        // for subject a.
        assertTrue(values.contains("name=\"kleur\"") && values.contains(">rood<") && values.contains("name=\"hand\"")
            && values.contains("name=\"maat\"") && values.contains(">groot<"), values);

        // the delete takes the rules along
        assertTrue(admin.get("cddid=XAMReportDelete&P_REPORT_ID=" + report).body().contains(">kleur<"));
        assertEquals("cheyenne?cddid=XAMReportOverview", admin.post("XAMReportDelete", "target", "delete", "REPORT_ID_F", report).location());
        assertEquals(List.of("0"), rows("SELECT count(*) FROM xam_reportrule WHERE report_id = ?", report));
        assertEquals(List.of("R2 " + tag), rows("SELECT report_name FROM xam_report WHERE report_name LIKE ?", "%" + tag));
    }

    @Test
    void rulesAreCheckedAndABadBulkStoresNothing()
    {
        admin.post("XAMReportAdd", "target", "save", "NAME_F", "R " + tag, "DESCRIPTION_F", "");
        String report = one("SELECT report_id FROM xam_report WHERE report_name = ?", "R " + tag);
        String question = question(form("F " + tag));
        admin.post("XAMReportRule", "target", "add", "P_REPORT_ID", report, "F_NAME", "goed", "F_RULE", "[{SUBJECT_ID};" + question + "]");
        // A rule missing its closing part is still stored, but the rule list flags it with the
        // red-cross image while the good one gets OK.gif; (?s) lets .* run across lines.
        admin.post("XAMReportRule", "target", "add", "P_REPORT_ID", report, "F_NAME", "fout", "F_RULE", "[{SUBJECT_ID};");
        String rules = admin.get("cddid=XAMReportRule&P_REPORT_ID=" + report).body();
        assertTrue(rules.matches("(?s).*>fout<.*0roodkruis\\.gif.*>goed<.*OK\\.gif.*"), rules);

        // The second entry names "geen" instead of a question id, and the whole bulk is refused,
        // so the count stays at the two rules from above.
        admin.post("XAMReportRuleBulk", "target", "add", "P_REPORT_ID", report, "F_COMMAND", "GRID", "F_VARIABLE", "{SUBJECT_ID}",
            "F_CONTENT", "x|" + question + "; y|geen");
        assertEquals(List.of("2"), rows("SELECT count(*) FROM xam_reportrule WHERE report_id = ?", report));
        // Called directly with a NULL report, the bulk function returns result 1.
        assertEquals(List.of("1"), rows("SELECT p_result FROM xam_reportrule_bulkadd(NULL, 'GRID', 'x', 'a|1', ';', '|')"));

        // the report-template add-in names a field after its report rule, made when missing
        String other = question(form("G " + tag));
        // The template add-in service gets the question ids and a template file name equal to the
        // report name; it answers the field name flnm____VRAAG<id> and adds a rule labelled
        // VRAAG<id> to that report.
        assertTrue(admin.get("cddid=service.XAMOOSaveFieldnames&questionids=" + other + "&templatefilename=" + Browser.enc("R " + tag))
            .body().contains("<formulier>flnm____VRAAG" + other + "</formulier>"));
        String rule = one("SELECT reportrule_id FROM xam_reportrule WHERE report_id = ? AND reportrule_label = 'fout'", report);
        // Deleting the faulty rule leaves the good one and the rule the add-in created.
        admin.post("XAMReportRule", "target", "delete", "P_REPORT_ID", report, "F_REPORT", rule);
        assertEquals(List.of("VRAAG" + other, "goed"), rows("SELECT reportrule_label FROM xam_reportrule WHERE report_id = ? ORDER BY 1",
            report));
    }

    @Test
    void reportTemplateJob()
    {
        assertEquals("cheyenne?cddid=XAMReportTemplateOverview&FEEDBACK_OK=&", admin.post("XAMReportTemplateNew", "target", "save",
            "NAME_F", "A " + tag, "URL_F", "a" + tag + ".odt").location());
        admin.post("XAMReportTemplateNew", "target", "save", "NAME_F", "B " + tag, "URL_F", "b" + tag + ".odt");
        String a = one("SELECT reporttemplate_id FROM xam_reporttemplate WHERE reporttemplate_name = ?", "A " + tag);
        // ITEMS_PER_PAGE=1000 keeps both new templates on the first page of the list.
        String list = admin.get("cddid=XAMReportTemplateOverview&ITEMS_PER_PAGE=1000").body();
        assertTrue(list.contains("B " + tag) && list.contains("XAMReportTemplateEdit&amp;P_REPORTTEMPLATE_ID=" + a), list);

        assertTrue(admin.get("cddid=XAMReportTemplateEdit&P_REPORTTEMPLATE_ID=" + a).body().contains("a" + tag + ".odt"));
        // The edit replaces both the name and the file URL of template A.
        admin.post("XAMReportTemplateEdit", "target", "save", "REPORTTEMPLATE_ID_F", a, "NAME_F", "C " + tag, "URL_F", "c.odt");
        assertEquals(List.of("C " + tag + ":c.odt"), rows("SELECT reporttemplate_name || ':' || reporttemplate_url "
            + "FROM xam_reporttemplate WHERE reporttemplate_id = ?", a));

        assertTrue(admin.get("cddid=XAMReportTemplateDelete&P_REPORTTEMPLATE_ID=" + a).body().contains("C " + tag));
        admin.post("XAMReportTemplateDelete", "target", "delete", "REPORTTEMPLATE_ID_F", a);
        assertEquals(List.of("B " + tag), rows("SELECT reporttemplate_name FROM xam_reporttemplate WHERE reporttemplate_name LIKE ?",
            "%" + tag));
    }

    @Test
    void monitoringJob()
    {
        String s1 = user("p");
        String s2 = user("q");
        String form = form("M " + tag);
        String question = question(form);
        // p and q answer the same question differently, so the compare detail can show ja and nee
        // side by side.
        answer("p", form, question, "ja");
        answer("q", form, question, "nee");

        String pick = admin.get("cddid=XAMIntakeCompare").body();
        assertTrue(pick.contains("M " + tag) && pick.contains("value=\"" + s2 + "\""), pick);
        // SUBJECTS is posted twice; the redirect joins the two subject ids with a URL-encoded
        // comma (%2C).
        Browser.Answer compare = admin.post("XAMIntakeCompare", "target", "COMPARE", "FORM_ID_F", form, "SUBJECTS", s1, "SUBJECTS", s2);
        assertEquals("cheyenne?cddid=XAMIntakeCompareDetail&COMPARE_FORM=" + form + "&COMPARE_SUBJECT=" + s1 + "%2C" + s2,
            compare.location());
        String detail = admin.follow(compare).body();
        // The regex fixes the order: p before q, then the question text, then ja before nee.
        assertTrue(detail.matches("(?s).*>p" + tag + "<.*>q" + tag + "<.*Q M " + tag + ".*>ja<.*>nee<.*"), detail);

        // a task for both through a target group; p fills it in, and so counts as done
        admin.post("XAMTargetgroupAdd", "target", "save", "F_TARGETGROUP_NAME", "G " + tag, "F_TARGETGROUP_DESC", "d");
        String group = one("SELECT targetgroup_id FROM xam_targetgroup WHERE targetgroup_name = ?", "G " + tag);
        admin.post("XAMTargetgroupSubjectAttach", "target", "attach", "TARGETGROUP_ID_S", group, "F_SUBJECT", s1, "F_SUBJECT", s2);
        // A task made for a target group gives each of its subjects a task of its own on the form;
        // the start date is posted as day-month-year.
        admin.post("XAMTargetgroupCreateTask", "target", "save", "F_TARGETGROUP_ID", group, "TASK_NAME", "T " + tag,
            "TASK_FORM", form, "TASK_STARTDATE", "01-01-2020");
        String taskOfP = one("SELECT task_id FROM xam_task WHERE subject_id = ? AND form_id = ?", s1, form);
        String sequence = one("SELECT sequence_id FROM xam_report_task WHERE sequence_name = ?", "T " + tag);
        // Before anyone answers, the run counts 0 filled and 2 open.
        assertEquals("0 2", counts(admin.get("cddid=XAMReportTask").body(), sequence));
        Browser p = new Browser("p" + tag, "pw");
        p.get("cddid=XAMIntakeShow&P_FORM_ID=" + form + "&P_TASK_ID=" + taskOfP);
        // p answers through the task id, which moves the count to 1 filled and 1 open.
        p.post("XAMIntakeShow", "target", "save", "FORM_F", question, question, "ja", "INTAKE_ID", "", "NEXTURL_F", "");
        String task = admin.get("cddid=XAMReportTask").body();
        assertEquals("1 1", counts(task, sequence));
        // Each subject also gets its own item, valued filled_ or notfilled_ with the sequence and
        // subject id, and the filled one links to p's intake.
        assertTrue(task.contains("T " + tag) && task.contains("value=\"filled_" + sequence + "_" + s1 + "\"")
            && task.contains("XAMIntakeShow&amp;P_FORM_ID=" + form + "&amp;P_INTAKE_ID=")
            && task.contains("value=\"notfilled_" + sequence + "_" + s2 + "\""), task);
    }

    @Test
    void flowJob()
    {
        assertTrue(admin.get("cddid=DMOMenuTop").body().contains("=XAMFlowOverview"));
        // The sequence and its initial rule are inserted directly, because the flow screens only
        // edit existing sequences.
        String sequence = one("INSERT INTO xam_scratch_sequence (sequence_name) VALUES (?) RETURNING sequence_id", "S " + tag);
        String init = one("INSERT INTO xam_scratch_rule (sequence_id, is_init) VALUES (?, 1) RETURNING rule_id", sequence);
        assertTrue(admin.get("cddid=XAMFlowOverview").body().contains("XAMFlowEdit&amp;P_SEQUENCE_ID=" + sequence));

        // Each MY_FLOW entry holds fields split by "::::": job id (empty for a new job), name,
        // page, x, y and type, then parameters split by ":::" as name$$data$$type; TASK_LABEL is
        // the second parameter, so its order is 2.
        Browser.Answer saved = admin.post("XAMFlowEdit", "target", "sequencergui_save", "P_SEQUENCE_ID", sequence,
            "MY_FLOW", "::::Start::::XAMIntakeShow::::10::::20::::FORM::::FORM_ID$$7$$NUMBER:::TASK_LABEL$$Vul in$$TEXT",
            "MY_FLOW", "::::Mail::::kse_mail::::50::::60::::MAIL::::");
        assertEquals("cheyenne?cddid=XAMFlowEdit&P_SEQUENCE_ID=" + sequence + "&cmode=", saved.location());
        String start = one("SELECT jobdef_id FROM xam_scratch_jobdef WHERE sequence_id = ? AND job_name = 'Start'", sequence);
        assertEquals(List.of("TASK_LABEL:Vul in:2"), rows("SELECT param_name || ':' || param_data || ':' || param_order "
            + "FROM xam_scratch_job_param WHERE jobdef_id = ? AND param_type = 'TEXT'", start));
        String flow = admin.follow(saved).body();
        assertTrue(flow.contains("JOB_NAME=\"Mail\"") && flow.contains("PARAM_1=\"FORM_ID$$7$$NUMBER\""), flow);

        // the job left out loses its rule; the first one moves
        admin.post("XAMFlowEdit", "target", "sequencergui_save", "P_SEQUENCE_ID", sequence,
            "MY_FLOW", start + "::::Start::::XAMIntakeShow::::15::::25::::FORM::::FORM_ID$$8$$NUMBER");
        // Expected rows: the initial rule, which has no job ("<init id>:"), and one other rule
        // pointing at Start ("x:<start id>").
        assertEquals(List.of(init + ":", "x:" + start), rows("SELECT CASE WHEN is_init = 1 THEN rule_id::text ELSE 'x' END || ':' "
            + "|| concat(jobdef_id, '') FROM xam_scratch_rule WHERE sequence_id = ? ORDER BY 1", sequence));
        // The join yields a single row, so Start's old parameters were replaced by the one posted,
        // with the new x position 15.
        assertEquals(List.of("15:8"), rows("SELECT j.jobdef_xpos || ':' || p.param_data FROM xam_scratch_jobdef j "
            + "JOIN xam_scratch_job_param p ON p.jobdef_id = j.jobdef_id WHERE j.jobdef_id = ?", start));
    }

    @Test
    void flowMappingJob()
    {
        assertTrue(admin.get("cddid=XAMFlowMenu").body().contains("=XAMFlowMapping"));
        String table = one("INSERT INTO xam_ext_table (ext_table_name) VALUES (?) RETURNING ext_table_id", "ext" + tag);
        String key = one("INSERT INTO xam_tag (tag) VALUES (?) RETURNING tag_id", "k" + tag);
        // An existing OUD mapping row, which the save below must replace.
        rows("INSERT INTO xam_ext_table_mapping (ext_table_id, column_name, column_order) VALUES (?, 'OUD', 9)", table);
        assertTrue(admin.get("cddid=XAMFlowMapping&P_EXT_TABLE_ID=" + table).body().contains(">OUD<"));

        // EXT_TABLE_MAPPING lists the posted field names, and each field's _ordergroup value says
        // which mapping row it belongs to; row 2 has an IS_PRIMARYKEY_2 ordergroup but no value,
        // which is stored as 0.
        Browser.Answer saved = admin.post("XAMFlowMapping", "target", "save", "EXT_TABLE_ID_S", table, "EXT_TABLE_NAME_S", "tab" + tag,
            "EXT_TABLE_MAPPING", "COLUMN_NAME", "EXT_TABLE_MAPPING", "COLUMN_NAME_2", "EXT_TABLE_MAPPING", "TAG_ID",
            "EXT_TABLE_MAPPING", "IS_PRIMARYKEY", "EXT_TABLE_MAPPING", "IS_PRIMARYKEY_2", "EXT_TABLE_MAPPING", "DEFAULT_VALUE_2",
            "COLUMN_NAME", "ID", "COLUMN_NAME_ordergroup", "1", "COLUMN_NAME_2", "NAAM", "COLUMN_NAME_2_ordergroup", "2",
            "TAG_ID", key, "TAG_ID_ordergroup", "1", "IS_PRIMARYKEY", "1", "IS_PRIMARYKEY_ordergroup", "1",
            "IS_PRIMARYKEY_2_ordergroup", "2", "DEFAULT_VALUE_2", "onbekend", "DEFAULT_VALUE_2_ordergroup", "2");
        assertEquals("cheyenne?cddid=XAMFlowMapping&P_EXT_TABLE_ID=" + table, saved.location());
        assertEquals(List.of("1:ID:" + key + ":1:", "2:NAAM::0:onbekend"), rows("SELECT column_order || ':' || column_name || ':' "
            + "|| concat(tag_id, ':', is_primarykey, ':', default_value) FROM xam_ext_table_mapping WHERE ext_table_id = ? ORDER BY 1", table));
        assertTrue(admin.follow(saved).body().contains("tab" + tag));

        // no table chosen: nothing changes
        admin.post("XAMFlowMapping", "target", "save", "EXT_TABLE_ID_S", "", "EXT_TABLE_NAME_S", "x",
            "EXT_TABLE_MAPPING", "COLUMN_NAME", "COLUMN_NAME", "X", "COLUMN_NAME_ordergroup", "1");
        assertEquals(List.of("2"), rows("SELECT count(*) FROM xam_ext_table_mapping WHERE ext_table_id = ?", table));
    }

    /** XAMReportTask's "Aantal ingevuld" and "Open" of a task run. */
    private static String counts(String report, String sequence)
    {
        // The regex must match the whole page and captures the numbers after "Aantal ingevuld:" in
        // the item for the whole run and after "Open:" in its notfilled item, giving for example
        // "1 1"; with no match replaceFirst returns the whole page, so the assertion fails and
        // shows it.
        return report.replaceFirst("(?s).*<item value=\"filled_" + sequence + "\".*?Aantal ingevuld: (\\d+)<.*"
            + "<item value=\"notfilled_" + sequence + "\".*?Open: (\\d+)<.*", "$1 $2");
    }

    /** Saves an answer to the form's question as user name+tag through XAMIntakeShow. */
    private void answer(String name, String form, String question, String text)
    {
        // The user logs in as name + tag with the password set in user(); the form is opened with
        // task id 0 before the save is posted.
        Browser user = new Browser(name + tag, "pw");
        user.get("cddid=XAMIntakeShow&P_FORM_ID=" + form + "&P_TASK_ID=0");
        // FORM_F names the question, and a field named after the question id carries the answer; a
        // stored answer redirects to endstream.
        assertEquals("cheyenne?cddid=endstream", user.post("XAMIntakeShow", "target", "save", "FORM_F", question, question, text,
            "INTAKE_ID", "", "NEXTURL_F", "").location());
    }

    /** A user with role user (and so a subject); answers the subject id. */
    private String user(String name)
    {
        // A NULL id makes useraddedit create the user, with the role user; a result of 0 is
        // expected, and the subject is then found through dmo_ug by the same name.
        assertEquals("0", one("SELECT p_result FROM dmo_authorization.useraddedit(NULL, ?, 'pw', "
            + "(SELECT role_id FROM dmo_roles WHERE role_code = 'user'), ?, 1)", name + tag, name + tag));
        return one("SELECT s.subject_id FROM xam_subject s JOIN dmo_ug u ON u.ug_id = s.ext_id AND s.type = 'USER' "
            + "WHERE u.ug_name = ?", name + tag);
    }

    /** A form made through XAMFormAdd with one open question "Q name" made through XAMQuestionAdd. */
    private String form(String name)
    {
        // The open type is looked up by name; each question gets the name "q" + tag, and its id is
        // read back by its text.
        admin.post("XAMQuestionAdd", "target", "save", "F_QUESTIONTYPE_ID", one("SELECT questiontype_id FROM xam_questiontype "
            + "WHERE questiontype_name = 'open'"), "F_QUESTIONTEXT", "Q " + name, "F_QUESTION_NAME", "q" + tag);
        String question = one("SELECT max(question_id) FROM xam_question WHERE question_text = ?", "Q " + name);
        String location = admin.post("XAMFormAdd", "target", "save", "FORM_NAME_F", name, "DESCRIPTION_F", "fd", "ISMULTIPLE_F", "0")
            .location();
        // The new form id is cut out of the redirect location after P_FORM_ID=.
        String form = location.replaceAll(".*P_FORM_ID=(\\d+).*", "$1");
        admin.get("cddid=XAMFormQuestion&P_FORM_ID=" + form);
        // The question is added to the form's context with AddNode, posting its id both as the
        // node and as its order value.
        admin.post("XAMFormQuestion", "target", "AddNode", "P_CONTEXT_ID", one("SELECT context_id FROM xam_form WHERE form_id = ?", form),
            "QUESTIONS", question, "QUESTIONS_order", question);
        return form;
    }

    private static String question(String form)
    {
        // Reads the question linked to the form's context; forms from form() have exactly one.
        return one("SELECT cq.question_id FROM xam_context_question cq JOIN xam_form f ON f.context_id = cq.context_id "
            + "WHERE f.form_id = ?", form);
    }


}
