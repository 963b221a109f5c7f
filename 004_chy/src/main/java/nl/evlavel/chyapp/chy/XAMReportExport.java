/*
 * Builds a report view for one subject from stored questionnaire answers. loadSection checks the
 * caller's role, looks up question-type ids, reads the report, template and subject, and queries
 * the report's answers; dialogSection then writes them as one diag XML document with PDF and Word
 * export buttons. Every section starts with the same role check. Data passes between sections
 * through resolved names: query ids and column aliases such as QT_TEXT or REPORT_NAME are read
 * back with resolve("%NAME%"), so each lookup must run before any query or output that uses its
 * name. Text and assessment answers take a separate path through per-answer Textfile blocks keyed
 * by INTAKE_ANSWER_ID.
 */
package nl.evlavel.chyapp.chy;

import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * A Dialog subclass with three section methods. Each one repeats the role check and recomputes the
 * language index. Apart from those two fields, the sections share values only through names that
 * are set in loadSection and resolved later.
 */
public class XAMReportExport extends nl.evlavel.cheyenne.engine.Dialog
{
  /**
   * Column index into each cTranslations row. It is recomputed at the start of every section from
   * cLanguages and is read only when dialogSection picks labels.
   */
  private int iLanguageIdx;
  /**
   * Comma-separated role list from the 'role' annotation. A null value means the dialog has no
   * role restriction, and the check is skipped.
   */
  private String iAuthRoles;
  /**
   * One logger shared by all instances. It records the current and required roles on every section
   * call that has a role annotation.
   */
  private static Logger log4j = Log4jUtil.createLogger();
  protected void initialize()
  {
    setLegacyMode(false);
  }
  protected void loadSection()
  {
    {
      // The same check appears in dialogSection and submitSection, so any change must be copied to
      // both. A missing annotation lets everyone in. Otherwise a null or empty current role is
      // rejected first, with its own message.
      iAuthRoles = getAnnotation("role");
      if (iAuthRoles != null)
      {
        String lRole = getRole();
        log4j.info("Current role: " + getRole());
        log4j.info("Required roles: " + iAuthRoles);
        if (lRole == null || lRole.equals(""))
        {
          throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException(
            "Unauthorized for this dialogue. No active role found...");
        }
        // Wrapping both sides in commas makes this a whole-entry match. With roles 'admin,editor',
        // role 'editor' finds ',editor,' in ',admin,editor,', but role 'edit' does not. Entries
        // are compared exactly as written, so a list 'admin, editor' would not match 'editor'
        // because of the space.
        if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
        {
          throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException(
            "Unauthorized for this dialogue");
        }
      }
    }
    // The index chooses a column in cTranslations. For example, an index of 2 selects 'Report'
    // from the first row.
    iLanguageIdx = getLanguageIdx(cLanguages);
    {
      // Twelve lookups, all under the id questiontypes_l, each fetch one type id and expose it
      // under a QT_ alias. Later queries and dialogSection compare against %QT_SET%, %QT_TEXT% and
      // %QT_ASSESSMENT%, so these lookups must stay ahead of them. A type name not present in
      // XAM_QUESTIONTYPE gives a query with no row.
      nl.evlavel.cheyenne.engine.components.Sql lSql =
        newSql();
      lSql.setId("questiontypes_l");
      lSql.start();
      lSql.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
      lSql.finish();
    }
    {
      nl.evlavel.cheyenne.engine.components.Sql lSql =
        newSql();
      lSql.setId("questiontypes_l");
      lSql.start();
      lSql.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
      lSql.finish();
    }
    {
      nl.evlavel.cheyenne.engine.components.Sql lSql =
        newSql();
      lSql.setId("questiontypes_l");
      lSql.start();
      lSql.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
      lSql.finish();
    }
    {
      nl.evlavel.cheyenne.engine.components.Sql lSql =
        newSql();
      lSql.setId("questiontypes_l");
      lSql.start();
      lSql.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
      lSql.finish();
    }
    {
      nl.evlavel.cheyenne.engine.components.Sql lSql =
        newSql();
      lSql.setId("questiontypes_l");
      lSql.start();
      lSql.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
      lSql.finish();
    }
    {
      nl.evlavel.cheyenne.engine.components.Sql lSql =
        newSql();
      lSql.setId("questiontypes_l");
      lSql.start();
      lSql.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
      lSql.finish();
    }
    {
      nl.evlavel.cheyenne.engine.components.Sql lSql =
        newSql();
      lSql.setId("questiontypes_l");
      lSql.start();
      lSql.append("SELECT QUESTIONTYPE_ID  \"QT_ASSESSMENT\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'assessment'\n");
      lSql.finish();
    }
    {
      nl.evlavel.cheyenne.engine.components.Sql lSql =
        newSql();
      lSql.setId("questiontypes_l");
      lSql.start();
      lSql.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
      lSql.finish();
    }
    {
      nl.evlavel.cheyenne.engine.components.Sql lSql =
        newSql();
      lSql.setId("questiontypes_l");
      lSql.start();
      lSql.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
      lSql.finish();
    }
    {
      nl.evlavel.cheyenne.engine.components.Sql lSql =
        newSql();
      lSql.setId("questiontypes_l");
      lSql.start();
      lSql.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
      lSql.finish();
    }
    {
      nl.evlavel.cheyenne.engine.components.Sql lSql =
        newSql();
      lSql.setId("questiontypes_l");
      lSql.start();
      lSql.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
      lSql.finish();
    }
    {
      nl.evlavel.cheyenne.engine.components.Sql lSql =
        newSql();
      lSql.setId("questiontypes_l");
      lSql.start();
      lSql.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
      lSql.finish();
    }
    {
      // Stores P_REPORT_ID again from its own resolved value, with '1' as this block's default.
      // The report lookup below binds it.
      nl.evlavel.cheyenne.engine.components.Assign lAssign =
        newAssign();
      lAssign.setDefault("1");
      lAssign.start();
      lAssign.assign("P_REPORT_ID", "" + resolve("%P_REPORT_ID%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "");
      lAssign.finish();
    }
    {
      // Loads the report name and description. dialogSection prints both, and also uses
      // REPORT_NAME as the filename in the export links.
      nl.evlavel.cheyenne.engine.components.Sql lSql =
        newSql();
      lSql.setId("stmt_8");
      lSql.start();
      lSql.append("SELECT REPORT_ID, REPORT_NAME, REPORT_DESCRIPTION FROM\n");
      // Each addParameters call sits just before the line holding its '?', so calls and
      // placeholders stay in the same order. Moving one call shifts every later bind. The same
      // pattern holds in every query below.
      lSql.addParameters(resolve("%P_REPORT_ID%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
      lSql.append("XAM_REPORT WHERE REPORT_ID = ?\n");
      lSql.finish();
    }
    {
      nl.evlavel.cheyenne.engine.components.Assign lAssign =
        newAssign();
      lAssign.start();
      // Copies the TEMPLATE value to TEMPLATE_S. dialogSection shows it and passes it as the
      // template parameter of both export links.
      lAssign.assign("TEMPLATE_S", "" + resolve("%TEMPLATE%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "");
      lAssign.finish();
    }
    {
      nl.evlavel.cheyenne.engine.components.Sql lSql =
        newSql();
      lSql.setId("stmt_18");
      lSql.start();
      lSql.append("SELECT\n");
      lSql.append("SUBJECT_ID,\n");
      lSql.append("SUBJECT_DESCRIPTION\n");
      lSql.append("FROM XAM_SUBJECT\n");
      // SUBJECT_DESCRIPTION from this row is shown in the dialog. SUBJECT_ID is sent back as
      // SUBJECT by the export links.
      lSql.addParameters(resolve("%SUBJECT%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
      lSql.append("WHERE SUBJECT_ID = ?\n");
      lSql.finish();
    }
    {
      // Builds the rows that dialogSection prints. It is a union of five selects with the same ten
      // columns in the same order. The subject column comes from resolveColumnName and is spliced
      // into the SQL text rather than bound. Every other variable value is bound as a parameter:
      // QT_SET three times and P_REPORT_ID five times.
      nl.evlavel.cheyenne.engine.components.Sql lSql =
        newSql();
      lSql.setId("questions");
      lSql.start();
      lSql.append("select\n");
      lSql.append("g.intake_answer_id,\n");
      lSql.append("q.questiontype_id,\n");
      lSql.append("g.intake_id,\n");
      lSql.append("g.question_id,\n");
      lSql.append("g.set_id,\n");
      lSql.addParameters(resolve("%QT_SET%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
      // QSET is 'true' only for a directly reported question whose type is the set type. Every
      // other branch hard-codes 'false'.
      lSql.append("DECODE(q.questiontype_id,?,'true','false') QSET,\n");
      lSql.append("g.set_sequence,\n");
      // The answer falls back from date (formatted dd-mm-yyyy) to number to free text. A row that
      // has a date therefore shows the date even if text is also filled.
      lSql.append("nvl(nvl(to_char(g.answer_date, 'dd-mm-yyyy'),to_char(g.answer_number)), g.answer_text) antwoord,\n");
      lSql.append("rr.REPORTRULE_LABEL,\n");
      lSql.append("0 set_order\n");
      lSql.append("from xam_reportrule rr, xam_question q, TABLE(XAM_GRID.GET_ANSWERS("
        + resolveColumnName("SUBJECT_ID")
        + ",rr.question_id, 'last')) g\n");
      lSql.addParameters(resolve("%P_REPORT_ID%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
      lSql.append("where rr.REPORT_ID=?\n");
      // This first branch keeps only answers outside any set. Answers inside sets come from the
      // GET_SET_ANSWERS branches below.
      lSql.append("and g.set_id is null\n");
      lSql.append("and rr.question_id = q.question_id\n");
      lSql.append("and g.question_id = rr.question_id\n");
      lSql.append("/*set headers*/\n");
      lSql.append("union\n");
      // Set header: one row per set, with set_sequence -1 and set_order 0, so it sorts before that
      // set's captions and rows.
      lSql.append("select\n");
      lSql.append("distinct 0,\n");
      lSql.append("g.questiontype_id,\n");
      lSql.append("0,\n");
      lSql.append("0,\n");
      lSql.append("g.SET_ID,\n");
      lSql.append("'false',\n");
      lSql.append("-1,\n");
      lSql.append("'',\n");
      lSql.append("'',\n");
      lSql.append("0 set_order\n");
      lSql.append("from xam_reportrule rr,table(XAM_GRID.GET_SET_ANSWERS("
        + resolveColumnName("SUBJECT_ID")
        + ",rr.QUESTION_ID,'last')) g\n");
      lSql.append("where rr.question_id=g.set_id\n");
      lSql.addParameters(resolve("%P_REPORT_ID%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
      lSql.append("and rr.report_id=?\n");
      lSql.append("UNION\n");
      // Column captions: the question text for each question in a set. They are taken only from
      // row 1 (set_sequence = 1) so each caption appears once. They carry set_sequence -1 and the
      // question's highest set_order from xam_form_question, which fixes the column order.
      lSql.append("select\n");
      lSql.append("distinct 0,\n");
      lSql.append("q.questiontype_id,\n");
      lSql.append("0,\n");
      lSql.append("g.question_id,\n");
      lSql.append("g.set_id,\n");
      lSql.append("'false',\n");
      lSql.append("-1 set_sequence,\n");
      lSql.append("g.question_text,\n");
      lSql.append("'',\n");
      lSql.append("(select max (set_order) from xam_form_question fq where fq.set_id = rr.question_id and fq.question_id = g.question_id) set_order\n");
      lSql.append("from xam_reportrule rr, xam_question q,table (XAM_GRID.get_set_answers ("
        + resolveColumnName("SUBJECT_ID")
        + ",rr.question_id, 'last')) g\n");
      lSql.addParameters(resolve("%P_REPORT_ID%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
      lSql.append("where rr.report_id=?\n");
      lSql.addParameters(resolve("%QT_SET%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
      lSql.append("and q.questiontype_id = ?\n");
      lSql.append("and rr.question_id = q.question_id\n");
      lSql.append("and g.set_sequence = 1\n");
      lSql.append("/*set answer*/\n");
      lSql.append("union\n");
      // Row marker: one per filled set row. It carries that row's set_sequence with set_order 0,
      // so it sorts ahead of the row's answers.
      lSql.append("select\n");
      lSql.append("distinct 0,\n");
      lSql.append("g.questiontype_id,\n");
      lSql.append("0,\n");
      lSql.append("0,\n");
      lSql.append("g.SET_ID,\n");
      lSql.append("'false',\n");
      lSql.append("g.SET_SEQUENCE,\n");
      lSql.append("'',\n");
      lSql.append("'',\n");
      lSql.append("0 set_order\n");
      lSql.append("from xam_reportrule rr, table(XAM_GRID.GET_SET_ANSWERS("
        + resolveColumnName("SUBJECT_ID")
        + ",rr.QUESTION_ID,'last')) g\n");
      lSql.append("where rr.question_id=g.set_id\n");
      lSql.addParameters(resolve("%P_REPORT_ID%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
      lSql.append("and rr.report_id=?\n");
      lSql.append("union\n");
      // Answers inside sets, one per question and row, ordered within the row by set_order. Like
      // the caption branch, it only follows report rules whose question has the set type.
      lSql.append("select\n");
      lSql.append("g.intake_answer_id,\n");
      lSql.append("q.questiontype_id,\n");
      lSql.append("g.intake_id,\n");
      lSql.append("g.question_id,\n");
      lSql.append("g.set_id,\n");
      lSql.append("'false' QSET,\n");
      lSql.append("g.set_sequence,\n");
      lSql.append("nvl(nvl(to_char(g.answer_date, 'dd-mm-yyyy'),to_char(g.answer_number)), g.answer_text) antwoord,\n");
      lSql.append("'' REPORTRULE_LABEL,\n");
      lSql.append("(select max(set_order) from xam_form_question fq where fq.set_id = rr.question_id and fq.question_id = g.question_id) set_order\n");
      lSql.append("from xam_reportrule rr, xam_question q, table(XAM_GRID.GET_SET_ANSWERS("
        + resolveColumnName("SUBJECT_ID")
        + ",rr.QUESTION_ID,'last')) g\n");
      lSql.addParameters(resolve("%P_REPORT_ID%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
      lSql.append("where rr.report_id=?\n");
      lSql.addParameters(resolve("%QT_SET%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
      lSql.append("and q.questiontype_id = ?\n");
      lSql.append("and rr.question_id = q.question_id\n");
      // Example: set 7 with two rows and questions A (order 1) and B (order 2) sorts as header
      // (7,-1,0), A caption (7,-1,1), B caption (7,-1,2), marker (7,1,0), A answer (7,1,1), B
      // answer (7,1,2), marker (7,2,0), and so on. Answers outside sets have a null set_id, which
      // Oracle sorts last by default in ascending order.
      lSql.append("order by set_id,set_sequence, set_order\n");
      lSql.finish();
    }
    {
      // Collects the INTAKE_ANSWER_ID of every text or assessment answer. It first takes questions
      // reported directly, then such questions inside reported sets, where iq is the inner
      // question. These ids drive the Textfile blocks below and the content loops in
      // dialogSection.
      nl.evlavel.cheyenne.engine.components.Sql lSql =
        newSql();
      lSql.setId("content");
      lSql.start();
      lSql.append("select\n");
      lSql.append("INTAKE_ANSWER_ID\n");
      lSql.append("from xam_reportrule rr, xam_question q,table(XAM_GRID.GET_ANSWERS("
        + resolveColumnName("SUBJECT_ID")
        + ",rr.QUESTION_ID,'last')) g\n");
      lSql.addParameters(resolve("%P_REPORT_ID%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
      lSql.append("where rr.report_id=?\n");
      lSql.addParameters(resolve("%QT_TEXT%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
      lSql.addParameters(resolve("%QT_ASSESSMENT%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
      lSql.append("AND (Q.QUESTIONTYPE_ID = ? OR Q.QUESTIONTYPE_ID = ?)\n");
      lSql.append("and rr.question_id = q.question_id\n");
      lSql.append("union\n");
      lSql.append("select\n");
      lSql.append("INTAKE_ANSWER_ID\n");
      lSql.append("from xam_reportrule rr, xam_question q,xam_question iq, table(XAM_GRID.GET_SET_ANSWERS("
        + resolveColumnName("SUBJECT_ID")
        + ",rr.QUESTION_ID,'last')) g\n");
      lSql.addParameters(resolve("%P_REPORT_ID%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
      lSql.append("where rr.report_id=?\n");
      lSql.addParameters(resolve("%QT_SET%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
      lSql.append("and q.questiontype_id = ?\n");
      lSql.append("and iq.question_id = g.question_id\n");
      lSql.addParameters(resolve("%QT_TEXT%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
      lSql.addParameters(resolve("%QT_ASSESSMENT%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
      lSql.append("AND (IQ.QUESTIONTYPE_ID = ? OR IQ.QUESTIONTYPE_ID = ?) and rr.question_id = q.question_id\n");
      lSql.finish();
    }
    {
      // For each id from the content query, a Textfile is set up with id '<id>_content' and
      // filename '<id>_xam_intake_answer'. For example, answer 42 gives 42_content and
      // 42_xam_intake_answer. dialogSection loops over exactly that id, so the two name patterns
      // must stay in step.
      nl.evlavel.cheyenne.engine.components.Loop lLoop =
        newLoop();
      lLoop.setOver("content");
      lLoop.start();
      while (lLoop.isTrue())
      {
        {
          nl.evlavel.cheyenne.engine.components.Textfile lTextfile =
            newTextfile();
          lTextfile.setId(""
            + resolve("%INTAKE_ANSWER_ID%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE)
            + "_content");
          lTextfile.setFilename(""
            + resolve("%INTAKE_ANSWER_ID%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE)
            + "_xam_intake_answer");
          lTextfile.start();
          lTextfile.finish();
        }
      }
      lLoop.finish();
    }
    {
      nl.evlavel.cheyenne.engine.components.Assign lAssign =
        newAssign();
      lAssign.start();
      lAssign.assign("P_REPORT_ID", "" + resolve("%P_REPORT_ID%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "");
      lAssign.assign("P_VAR_ID", "" + resolve("%P_VAR_ID%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "");
      lAssign.finish();
    }
  }
  /**
   * Prints one diag XML element: three labelled fields, two export buttons, then a reportvalue
   * element with one attr per row of the questions query. The names it resolves, such as
   * REPORT_NAME, SUBJECT_DESCRIPTION and TEMPLATE_S, are the ones that loadSection's queries and
   * assigns provide.
   */
  protected void dialogSection()
  {
    {
      iAuthRoles = getAnnotation("role");
      if (iAuthRoles != null)
      {
        String lRole = getRole();
        log4j.info("Current role: " + getRole());
        log4j.info("Required roles: " + iAuthRoles);
        if (lRole == null || lRole.equals(""))
        {
          throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException(
            "Unauthorized for this dialogue. No active role found...");
        }
        if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
        {
          throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException(
            "Unauthorized for this dialogue");
        }
      }
    }
    iLanguageIdx = getLanguageIdx(cLanguages);
    print("<diag revision=\"$Revision: 1.2 $\" name=\"");
    print(resolve("%REPORT_NAME%"));
    print("\" klantlogo=\"");
    print(resolve("%COMM_LOGO%"));
    print("\" id=\"");
    print(resolve("%cddid%"));
    print("\" css=\"");
    // Two-step lookup: the value of cmode picks the stylesheet name. For example, cmode 'edit'
    // resolves %edit_CSS%.
    print(resolve("%" + resolve("%cmode%") + "_CSS%"));
    print("\" user=\"");
    print(resolve("%cusername%"));
    print("\" base=\"");
    print(resolve("%DD_PUB_BASE_URL%"));
    print("/\" sub_base=\"");
    print(resolve("%DD_SUB_NAME%"));
    print("\">");
    print("<attrset>");
    // Label rows are fixed per field: 0 for the report, 1 for the template and 2 for the subject.
    // The column comes from iLanguageIdx.
    print("<attr id=\"REPORT\" fieldtype=\"labelfield\" label=\""
      + cTranslations[0][iLanguageIdx]
      + "\" lspan=\"1\" fspan=\"1\" lalign=\"right\">");
    print("<content>");
    print(resolve("%REPORT_NAME%"));
    print(" - ");
    print(resolve("%REPORT_DESCRIPTION%"));
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr id=\"TEMPLATE\" fieldtype=\"labelfield\" label=\""
      + cTranslations[1][iLanguageIdx]
      + "\" lspan=\"1\" fspan=\"1\" lalign=\"right\">");
    print("<content>");
    print(resolve("%TEMPLATE_S%"));
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr id=\"SUBJECT\" fieldtype=\"labelfield\" label=\""
      + cTranslations[2][iLanguageIdx]
      + "\" lspan=\"1\" fspan=\"1\" lalign=\"right\">");
    print("<content>");
    print(resolve("%SUBJECT_DESCRIPTION%"));
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    // Both buttons build the same link back to this dialog (cddid=XAMReportExport) in cmode
    // ootemplaterender. They differ only in type, PDF or DOC. '&amp;' is the XML-escaped
    // ampersand, needed because the URL sits inside element content. The link carries P_REPORT_ID
    // and SUBJECT, which the new call's loadSection resolves for its own lookups.
    print("<attr id=\"export\" fieldtype=\"popup_win_button\" button_label=\"PDF\" mode=\"bottom\">");
    print("<content>");
    print(resolve("%DD_BASE_URL%"));
    print("/jsp/getFile.jsp?type=PDF&amp;template=");
    print(resolve("%TEMPLATE_S%"));
    print("&amp;runmacro=true&amp;source=");
    print(resolve("%DD_BASE_URL%"));
    print("/dd.exe&amp;cddid=XAMReportExport&amp;P_REPORT_ID=");
    print(resolve("%P_REPORT_ID%"));
    print("&amp;SUBJECT=");
    print(resolve("%SUBJECT_ID%"));
    print("&amp;cmode=ootemplaterender&amp;contenttype=text/xml&amp;filename=");
    print(resolve("%REPORT_NAME%"));
    print("</content>");
    print("</attr>");
    print("<attr id=\"export\" fieldtype=\"popup_win_button\" button_label=\"Word\" mode=\"bottom\">");
    print("<content>");
    print(resolve("%DD_BASE_URL%"));
    print("/jsp/getFile.jsp?type=DOC&amp;template=");
    print(resolve("%TEMPLATE_S%"));
    print("&amp;runmacro=true&amp;source=");
    print(resolve("%DD_BASE_URL%"));
    print("/dd.exe&amp;cddid=XAMReportExport&amp;P_REPORT_ID=");
    print(resolve("%P_REPORT_ID%"));
    print("&amp;SUBJECT=");
    print(resolve("%SUBJECT_ID%"));
    print("&amp;cmode=ootemplaterender&amp;contenttype=text/xml&amp;filename=");
    print(resolve("%REPORT_NAME%"));
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<reportvalue>");
    {
      nl.evlavel.cheyenne.engine.components.Loop lLoop =
        newLoop();
      lLoop.setOver("questions");
      lLoop.start();
      while (lLoop.isTrue())
      {
        // Each questions row becomes an attr whose parent is its SET_ID and whose rownr is its
        // SET_SEQUENCE. So -1 marks header and caption rows, and 1 or higher marks set rows.
        print("<attr id=\"");
        print(resolve("%QUESTION_ID%"));
        print("\" name=\"");
        print(resolve("%REPORTRULE_LABEL%"));
        print("\" parent=\"");
        print(resolve("%SET_ID%"));
        print("\" fieldtype=\"reportvalue\" set=\"");
        print(resolve("%QSET%"));
        print("\">");
        print("<content rownr=\"");
        print(resolve("%SET_SEQUENCE%"));
        print("\">");
        {
          // Text and assessment answers are not printed from ANTWOORD. Instead, a loop runs over
          // the '<INTAKE_ANSWER_ID>_content' Textfile made in loadSection, so answer 42 loops over
          // 42_content.
          if (!resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_TEXT%"))
            && !resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_ASSESSMENT%")))
          {
            print(resolve("%ANTWOORD%"));
          }
          else
          {
            {
              nl.evlavel.cheyenne.engine.components.Loop lContentLoop =
                newLoop();
              lContentLoop.setOver(""
                + resolve("%INTAKE_ANSWER_ID%")
                + "_content");
              lContentLoop.start();
              while (lContentLoop.isTrue())
              {
              }
              lContentLoop.finish();
            }
          }
        }
        print("</content>");
        print("</attr>");
      }
      lLoop.finish();
    }
    print("</reportvalue>");
    print("</diag>");
  }
  /**
   * Runs only the role check and the language lookup; it handles no submitted values.
   */
  protected void submitSection()
  {
    {
      iAuthRoles = getAnnotation("role");
      if (iAuthRoles != null)
      {
        String lRole = getRole();
        log4j.info("Current role: " + getRole());
        log4j.info("Required roles: " + iAuthRoles);
        if (lRole == null || lRole.equals(""))
        {
          throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException(
            "Unauthorized for this dialogue. No active role found...");
        }
        if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
        {
          throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException(
            "Unauthorized for this dialogue");
        }
      }
    }
    iLanguageIdx = getLanguageIdx(cLanguages);
  }
  /**
   * Position 0 is null so that column 0 of each translation row can hold its key. 'nl' and 'en'
   * sit at positions 1 and 2.
   */
  private static final String[] cLanguages =
    {null, "nl", "en",
    };
  /**
   * Rows are picked by the constant in dialogSection and columns by iLanguageIdx, so every row
   * must keep one entry per cLanguages slot. With index 1, the subject label reads 'Persoon'.
   */
  private static final String[][] cTranslations =
    {{"XAMReport.sn", "Rapport", "Report",
    }, {"XAMReportTemplate.sn", "Rapport template", "Report template",
    }, {"XAMSubject.sn", "Persoon", "Subject",
    },
    };
}
