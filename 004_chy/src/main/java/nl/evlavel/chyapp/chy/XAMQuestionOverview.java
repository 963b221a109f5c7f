/*
 * Renders a paged list of questions as dialog markup. The list can be filtered by keyword, and
 * each row links to screens that add, edit, copy, delete, tag with keywords or define a set.
 * loadSection does the database work: it looks up question type ids and the keyword list, fetches
 * one page of matching questions, computes pager figures in a PL/SQL block, and creates text files
 * for the comment-type questions on that page. dialogSection prints markup from the result sets
 * and variables that loadSection leaves behind, so names used in its resolve calls must match the
 * ids and column aliases set there. Every section repeats the same role check and language lookup,
 * and submitSection does nothing more.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.evlavel.cheyenne.engine.components.Textfile;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Dialog: XAMQuestionOverview
 */
public class XAMQuestionOverview extends Dialog
{
  /**
   * Index into cLanguages for the current request. It is recomputed at the start of every section
   * and picks the column read from each cTranslations row.
   */
  private int iLanguageIdx;
  /**
   * Comma-separated role list read from the dialog's "role" annotation. It is reassigned at the
   * start of each section, and when it is null no role check is made.
   */
  private String iAuthRoles;
  
  /**
   * Used only to record the current and required roles during the role checks.
   */
  private static Logger log4j = Log4jUtil.createLogger();

  /**
   * {@inheritDoc}
   * 
   * @see nl.evlavel.cheyenne.engine.Dialog#initialize()
   */
  @Override
  protected void initialize()
  {
    this.setLegacyMode(false);
  }

  /**
   * Load section (dialog logic, database IO).
   */
  @Override
  protected void loadSection()
  {
    // additional role security check
    iAuthRoles = this.getAnnotation("role");
    // A null annotation leaves the dialog open to any role. Otherwise the current role must be
    // present and must appear in the list.
    if (iAuthRoles != null)
    {
      String lRole = this.getRole();
      log4j.info("Current role: " + this.getRole());
      log4j.info("Required roles: " + iAuthRoles);
      // A missing or empty role is rejected with its own message before the list is searched.
      if (lRole == null || lRole.equals("")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      // Wrapping both the list and the role in commas turns this into an exact entry match. With
      // roles "admin,editor", role "editor" finds ",editor,", but role "edit" does not find
      // ",edit,", so prefixes and fragments of other roles are refused.
      if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
    }
    // Computed here as in the other sections, although loadSection itself prints no translated
    // text.
    iLanguageIdx = getLanguageIdx(cLanguages);
    // Assign Presets
    Assign lAssign1 = this.newAssign();
    // Both lock flags get a default of "true" and are copied from LOCK_LIB and
    // EXTERNAL_USERMANAGEMENT into the names LOCK_LIB and LOCK_USERMANAGEMENT.
    lAssign1.setDefault("true");
    lAssign1.start();
    lAssign1.assign("LOCK_LIB", "" + this.resolve("%LOCK_LIB%", ESCAPING.NONE) + "");
    lAssign1.assign("LOCK_USERMANAGEMENT", "" + this.resolve("%EXTERNAL_USERMANAGEMENT%", ESCAPING.NONE) + "");
    lAssign1.finish();

    // SQL questiontypes_l
    Sql lSql2 = this.newSql();
    // Each of the twelve questiontypes_l queries looks up one type id by a fixed QUESTIONTYPE_NAME
    // and exposes it under a QT_ alias. This file reads only QT_COMMENT, in the comments query and
    // when choosing how to print a row's text. The name literals must match the XAM_QUESTIONTYPE
    // rows exactly, including the mixed case of 'DynamicLabel'.
    lSql2.setId("questiontypes_l");
    lSql2.start();
    lSql2.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
    lSql2.finish();
    // SQL questiontypes_l
    Sql lSql3 = this.newSql();
    lSql3.setId("questiontypes_l");
    lSql3.start();
    lSql3.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
    lSql3.finish();
    // SQL questiontypes_l
    Sql lSql4 = this.newSql();
    lSql4.setId("questiontypes_l");
    lSql4.start();
    lSql4.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
    lSql4.finish();
    // SQL questiontypes_l
    Sql lSql5 = this.newSql();
    lSql5.setId("questiontypes_l");
    lSql5.start();
    lSql5.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
    lSql5.finish();
    // SQL questiontypes_l
    Sql lSql6 = this.newSql();
    lSql6.setId("questiontypes_l");
    lSql6.start();
    lSql6.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
    lSql6.finish();
    // SQL questiontypes_l
    Sql lSql7 = this.newSql();
    lSql7.setId("questiontypes_l");
    lSql7.start();
    lSql7.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
    lSql7.finish();
    // SQL questiontypes_l
    Sql lSql8 = this.newSql();
    lSql8.setId("questiontypes_l");
    lSql8.start();
    lSql8.append("SELECT QUESTIONTYPE_ID  \"QT_ASSESSMENT\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'assessment'\n");
    lSql8.finish();
    // SQL questiontypes_l
    Sql lSql9 = this.newSql();
    lSql9.setId("questiontypes_l");
    lSql9.start();
    lSql9.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
    lSql9.finish();
    // SQL questiontypes_l
    Sql lSql10 = this.newSql();
    lSql10.setId("questiontypes_l");
    lSql10.start();
    lSql10.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
    lSql10.finish();
    // SQL questiontypes_l
    Sql lSql11 = this.newSql();
    lSql11.setId("questiontypes_l");
    lSql11.start();
    lSql11.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
    lSql11.finish();
    // SQL questiontypes_l
    Sql lSql12 = this.newSql();
    lSql12.setId("questiontypes_l");
    lSql12.start();
    lSql12.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
    lSql12.finish();
    // SQL questiontypes_l
    Sql lSql13 = this.newSql();
    lSql13.setId("questiontypes_l");
    lSql13.start();
    lSql13.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
    lSql13.finish();
    // Assign P_KEYWORD_ID
    Assign lAssign15 = this.newAssign();
    lAssign15.start();
    // P_KEYWORD_ID is the keyword filter taken from the request. Empty means all questions, -1
    // means questions without any keyword link, and any other value is a keyword id. The questions
    // query and the pager link both read it.
    lAssign15.assign("P_KEYWORD_ID", "" + this.resolve("%P_KEYWORD_ID%", ESCAPING.NONE) + "");
    lAssign15.finish();
    // Assign ITEMS_PER_PAGE
    Assign lAssign16 = this.newAssign();
    // The default of 10 matches the first choice offered by the page size selector at the end of
    // dialogSection.
    lAssign16.setDefault("10");
    lAssign16.start();
    lAssign16.assign("ITEMS_PER_PAGE", "" + this.resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE) + "");
    lAssign16.finish();
    // Assign PAGE_INDEX
    Assign lAssign17 = this.newAssign();
    // Pages are numbered from 1, and both the row range formula and the pager block depend on
    // that.
    lAssign17.setDefault("1");
    lAssign17.start();
    lAssign17.assign("PAGE_INDEX", "" + this.resolve("%PAGE_INDEX%", ESCAPING.NONE) + "");
    lAssign17.finish();

    // SQL stmt_6
    Sql lSql18 = this.newSql();
    lSql18.setId("stmt_6");
    lSql18.start();
    // Keyword rows for the filter popup, sorted by name. The _S aliases are the names that
    // dialogSection resolves inside its popup loop.
    lSql18.append("SELECT\n");
    lSql18.append("KEYWORD_ID KEYWORD_ID_S,\n");
    lSql18.append("KEYWORD_NAME KEYWORD_NAME_S,\n");
    lSql18.append("KEYWORD_DESCRIPTION KEYWORD_DESCRIPTION_S\n");
    lSql18.append("FROM XAM_KEYWORD ORDER BY KEYWORD_NAME\n");
    lSql18.finish();
    // SQL questions
    Sql lSql19 = this.newSql();
    lSql19.setId("questions");
    lSql19.start();
    // Three nested selects page the results. The innermost one filters and orders, the middle one
    // numbers the ordered rows with ROWNUM as RNUM, and the outer one keeps one page of RNUM
    // values. Numbering happens outside the ORDER BY because ROWNUM in the same select as the
    // ordering would be assigned before sorting.
    lSql19.append("SELECT * FROM (\n");
    lSql19.append("SELECT TABLESEL.*, ROWNUM RNUM FROM (\n");
    lSql19.append("SELECT\n");
    lSql19.append("q.QUESTION_ID QUESTION_ID_S,\n");
    lSql19.append("q.QUESTIONTYPE_ID,\n");
    lSql19.append("qt.QUESTIONTYPE_NAME QUESTIONTYPE_S,\n");
    lSql19.append("q.QUESTION_TEXT QUESTION_TEXT_S,\n");
    lSql19.append("q.QUESTION_NAME QUESTION_NAME_S,\n");
    // READONLY is the string 'false' for questions with no library organisation or one equal to
    // XAM_ORGANISATION, and 'true' otherwise. dialogSection uses it as the lock value on the edit
    // and delete links.
    lSql19.append("CASE\n");
    // Each addParameters call binds the next ? in statement order, so it sits just before the text
    // holding its placeholder. Adding, removing or moving a placeholder means moving its
    // addParameters call with it.
    lSql19.addParameters(this.resolve("%XAM_ORGANISATION%", ESCAPING.NONE), Sql.InOutType.IN);
    lSql19.append("WHEN q.LIB_ORGANISATION IS NULL OR q.LIB_ORGANISATION = ? then\n");
    lSql19.append("'false'\n");
    lSql19.append("else 'true'\n");
    lSql19.append("END \"READONLY\",\n");
    // COUNT(*) OVER () gives every row the total number of matches before the page cut. The pager
    // block later reads that total through COUNTALL.
    lSql19.append("COUNT (*) OVER () countall\n");
    lSql19.append("FROM XAM_QUESTION q, XAM_QUESTIONTYPE qt\n");
    lSql19.append("WHERE q.QUESTIONTYPE_ID = qt.QUESTIONTYPE_ID\n");
    // Keyword filter with three cases driven by P_KEYWORD_ID. When it is null every question
    // passes. When it is set, questions linked to that keyword pass. When it is -1, questions with
    // no keyword link also pass. P_KEYWORD_ID is bound four times because each ? needs its own
    // value.
    lSql19.append("AND (\n");
    lSql19.addParameters(this.resolve("%P_KEYWORD_ID%", ESCAPING.NONE), Sql.InOutType.IN);
    lSql19.append("? IS NULL\n");
    lSql19.append("or\n");
    lSql19.addParameters(this.resolve("%P_KEYWORD_ID%", ESCAPING.NONE), Sql.InOutType.IN);
    lSql19.addParameters(this.resolve("%P_KEYWORD_ID%", ESCAPING.NONE), Sql.InOutType.IN);
    lSql19.append("(? IS not NULL and EXISTS (SELECT 1 FROM XAM_QUESTION_KEYWORD qk  WHERE qk.QUESTION_ID = q.QUESTION_ID  AND qk.KEYWORD_ID = ? ))\n");
    lSql19.append("or\n");
    lSql19.addParameters(this.resolve("%P_KEYWORD_ID%", ESCAPING.NONE), Sql.InOutType.IN);
    lSql19.append("(? = -1 and not EXISTS (SELECT 1 FROM XAM_QUESTION_KEYWORD qk  WHERE qk.QUESTION_ID = q.QUESTION_ID ))\n");
    lSql19.append(")\n");
    lSql19.addParameters(this.resolve("%XAM_ORGANISATION%", ESCAPING.NONE), Sql.InOutType.IN);
    // Keeps only questions with no library organisation and those of the current XAM_ORGANISATION.
    lSql19.append("AND (q.LIB_ORGANISATION IS NULL OR q.LIB_ORGANISATION = ?)\n");
    lSql19.addParameters(this.resolve("%SESS_LIB_DOMAIN_ID%", ESCAPING.NONE), Sql.InOutType.IN);
    lSql19.addParameters(this.resolve("%SESS_LIB_DOMAIN_ID%", ESCAPING.NONE), Sql.InOutType.IN);
    // An empty SESS_LIB_DOMAIN_ID switches the domain filter off. The same value is bound to both
    // placeholders.
    lSql19.append("AND (? IS NULL OR LIB_DOMAIN_ID = ?)\n");
    lSql19.append("ORDER BY q.QUESTION_ID )  TABLESEL ) TABLEROW\n");
    lSql19.addParameters(this.resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
    lSql19.addParameters(this.resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), Sql.InOutType.IN);
    lSql19.addParameters(this.resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
    lSql19.addParameters(this.resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), Sql.InOutType.IN);
    // Page bounds, traced: with PAGE_INDEX 3 and ITEMS_PER_PAGE 10 this keeps RNUM 21 through 30.
    // A last page that is not full simply returns fewer rows.
    lSql19.append("WHERE TABLEROW.RNUM >= ((? - 1)*?+1) AND TABLEROW.RNUM <= (?*?)\n");
    lSql19.finish();
    // SQL pager calculation
    Sql lSql20 = this.newSql();
    // Anonymous PL/SQL block with no id. It reports results only through the OUT parameters
    // TOTAL_ITEMS, CURRENTFIRST, CURRENTLAST, TOTAL_PAGES, PREV_PAGE, NEXT_PAGE, FIRST_PAGE and
    // LAST_PAGE, which dialogSection resolves to print the pager. It reads COUNTALL, so it has to
    // come after the questions query.
    lSql20.start();
    lSql20.append("DECLARE\n");
    lSql20.append("nextpage number;\n");
    lSql20.append("prevpage number;\n");
    lSql20.append("totalpages number;\n");
    lSql20.append("totalitems number;\n");
    lSql20.append("pagerstart number;\n");
    lSql20.append("pagerend number;\n");
    lSql20.append("currentlast number;\n");
    lSql20.append("currentfirst number;\n");
    lSql20.append("BEGIN\n");
    lSql20.addParameters(this.resolve("%COUNTALL%", ESCAPING.NONE), Sql.InOutType.IN);
    // COUNTALL goes through LIST_ELEMENT with position 1 and a comma separator, then through
    // TO_NUMBER. When that yields null, as when no row matched, nvl sets totalitems to 0.
    lSql20.append("totalitems := nvl(TO_NUMBER(LIST_ELEMENT(?, 1, ',')),0);\n");
    lSql20.addParameters(this.resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), Sql.InOutType.IN);
    // The result is at least one page. With 0 items, CEIL(0) is 0 and GREATEST raises it to 1.
    // With 37 items at 10 per page, CEIL(3.7) gives 4.
    lSql20.append("totalpages := nvl(GREATEST(CEIL(totalitems/?),1),1);\n");
    lSql20.addParameters(this.resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
    lSql20.addParameters(this.resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
    // Previous is 1 when PAGE_INDEX is 1 or less. Next stays at totalpages when the current page
    // is already the last one, so neither link leaves the page range.
    lSql20.append("if(? > 1) then prevpage := ?-1; else prevpage := 1; end if;\n");
    lSql20.addParameters(this.resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
    lSql20.addParameters(this.resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
    lSql20.append("if(? < totalpages) then nextpage := ?+1; else nextpage := totalpages; end if;\n");
    lSql20.addParameters("TOTAL_ITEMS", Sql.InOutType.OUT);
    lSql20.append("? := totalitems;\n");
    lSql20.addParameters(this.resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
    lSql20.addParameters(this.resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), Sql.InOutType.IN);
    // Trace: with 37 items, 10 per page and PAGE_INDEX 4, currentfirst is 31 and currentlast is 40
    // cut down to 37, so the label reads 31-37. With no items, both become 0.
    lSql20.append("currentfirst := (? - 1)*?+1;\n");
    lSql20.append("if totalitems = 0 then\n");
    lSql20.append("currentfirst := totalitems;\n");
    lSql20.append("end if;\n");
    lSql20.addParameters("CURRENTFIRST", Sql.InOutType.OUT);
    lSql20.append("? := currentfirst;\n");
    lSql20.addParameters(this.resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
    lSql20.addParameters(this.resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), Sql.InOutType.IN);
    lSql20.append("currentlast := (?*?);\n");
    lSql20.append("if totalitems < currentlast  then\n");
    lSql20.append("currentlast := totalitems;\n");
    lSql20.append("end if;\n");
    lSql20.addParameters("CURRENTLAST", Sql.InOutType.OUT);
    lSql20.append("? := currentlast;\n");
    lSql20.addParameters("TOTAL_PAGES", Sql.InOutType.OUT);
    lSql20.append("? := totalpages;\n");
    lSql20.addParameters("PREV_PAGE", Sql.InOutType.OUT);
    lSql20.append("? := prevpage;\n");
    lSql20.addParameters("NEXT_PAGE", Sql.InOutType.OUT);
    lSql20.append("? := nextpage;\n");
    // Chooses a window of page numbers, at most five wide. If there are five pages or fewer, all
    // are shown. Otherwise the window is 1..5 near the start, the last five near the end, and two
    // on each side of the current page in between. With 12 pages, page 2 gives 1..5, page 7 gives
    // 5..9 and page 11 gives 8..12.
    lSql20.append("if (totalpages <= 5) then\n");
    lSql20.append("pagerstart := 1;\n");
    lSql20.append("pagerend := totalpages;\n");
    lSql20.addParameters(this.resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
    lSql20.append("elsif(? <= 2) then\n");
    lSql20.append("pagerstart := 1;\n");
    lSql20.append("pagerend := 5;\n");
    lSql20.addParameters(this.resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
    lSql20.append("elsif (? >= (totalpages-1)) then\n");
    lSql20.append("pagerstart := totalpages-4;\n");
    lSql20.append("pagerend := totalpages;\n");
    lSql20.append("else\n");
    lSql20.addParameters(this.resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
    lSql20.append("pagerstart := ?-2;\n");
    lSql20.addParameters(this.resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
    lSql20.append("pagerend := ?+2;\n");
    lSql20.append("end if;\n");
    lSql20.addParameters("FIRST_PAGE", Sql.InOutType.OUT);
    lSql20.append("? := pagerstart;\n");
    lSql20.addParameters("LAST_PAGE", Sql.InOutType.OUT);
    lSql20.append("? := pagerend;\n");
    lSql20.append("END;\n");
    lSql20.finish();
    // SQL listpagenumber
    Sql lSql21 = this.newSql();
    // FIRST_PAGE and LAST_PAGE from the pager block are passed to LIST_NUMBER. Each COLUMN_VALUE
    // it returns becomes a PAGER row, which dialogSection prints as one numbered page link.
    lSql21.setId("listpagenumber");
    lSql21.start();
    lSql21.append("SELECT\n");
    lSql21.append("COLUMN_VALUE	PAGER\n");
    lSql21.addParameters(this.resolve("%FIRST_PAGE%", ESCAPING.NONE), Sql.InOutType.IN);
    lSql21.addParameters(this.resolve("%LAST_PAGE%", ESCAPING.NONE), Sql.InOutType.IN);
    lSql21.append("FROM TABLE(LIST_NUMBER(?, ?))\n");
    lSql21.finish();
    // SQL comments
    Sql lSql22 = this.newSql();
    // Finds which questions on the current page are of the comment type. Text files are then
    // created only for rows that will actually be shown.
    lSql22.setId("comments");
    lSql22.start();
    lSql22.append("SELECT\n");
    lSql22.append("q.QUESTION_ID COMMENT_ID\n");
    lSql22.append("FROM XAM_QUESTION q\n");
    lSql22.addParameters(this.resolve("%QT_COMMENT%", ESCAPING.NONE), Sql.InOutType.IN);
    lSql22.append("WHERE q.QUESTIONTYPE_ID = ?\n");
    // The clause starts with 1=0 so each loop pass can append "or question_id = ?" the same way,
    // and an empty page yields no rows. A page holding questions 5 and 6 builds "(1=0 or
    // question_id = ? or question_id = ?)" with two bound ids.
    lSql22.append("AND (1=0\n");
    // Walks the questions result for the current page and binds each QUESTION_ID_S in the same
    // order as the placeholders it appends.
    Loop lSqlLoop109Loop = this.newLoop();
    lSqlLoop109Loop.setOver("questions");
    lSqlLoop109Loop.start();
    while (lSqlLoop109Loop.isTrue())
    {
      lSql22.addParameters(this.resolve("%QUESTION_ID_S%", ESCAPING.NONE), Sql.InOutType.IN);
      lSql22.append("or question_id = ?\n");
    }
    lSql22.append(")\n");
    lSql22.finish();
    // For each comment question, a Textfile is created whose id and filename are both "comment_"
    // plus the question id. dialogSection loops over that same id to print CONTENT, so the two
    // naming patterns must stay identical.
    Loop lLoop24 = this.newLoop();
    lLoop24.setOver("comments");
    lLoop24.start();
    // Textfile comment_<COMMENT_ID>
    while (lLoop24.isTrue())
    {
      Textfile lTextfile23 = this.newTextfile();
      lTextfile23.setId("comment_" + this.resolve("%COMMENT_ID%", ESCAPING.NONE) + "");
      lTextfile23.setFilename("comment_" + this.resolve("%COMMENT_ID%", ESCAPING.NONE) + "");
      lTextfile23.start();
      lTextfile23.finish();
    }
    lLoop24.finish();
  }

  /**
   * Dialog section (gui).
   */
  @Override
  protected void dialogSection()
  {
    // additional role security check
    iAuthRoles = this.getAnnotation("role");
    // Same exact-entry role check as in loadSection; each section performs it on its own.
    if (iAuthRoles != null)
    {
      String lRole = this.getRole();
      log4j.info("Current role: " + this.getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if (lRole == null || lRole.equals("")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
    }
    iLanguageIdx = getLanguageIdx(cLanguages);
    // Opens the dialog element. Translated text is taken from cTranslations by row number and by
    // the current language column.
    print("<diag revision=\"$Revision: 1.3 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" klantlogo=\""); // Vragen overzicht
    print(this.resolve("%COMM_LOGO%"));
    print("\" id=\"");
    print(this.resolve("%cddid%"));
    print("\" css=\"");
    // Two-step resolve: the value of cmode forms the name of the CSS variable, so a cmode of web
    // would read %web_CSS%.
    print(this.resolve("%" + this.resolve("%cmode%") + "_CSS%"));
    print("\" user=\"");
    print(this.resolve("%cusername%"));
    print("\" base=\"");
    print(this.resolve("%DD_PUB_BASE_URL%"));
    print("/\" sub_base=\"");
    print(this.resolve("%DD_SUB_NAME%"));
    print("\">");
    print("<attrset>");
    // The button content is a URL to the question add dialog, built from DD_URL, "=" and
    // COREPREFIX. Every detail link below follows the same pattern.
    print("<attr fieldtype=\"hard_url_button\" id=\"add\" fspan=\"1\" button_label=\"" + cTranslations[1][iLanguageIdx] + "\">"); // Toevoegen
    // Toevoegen
    print("<content>");
    print(this.resolve("%DD_URL%"));
    print("=");
    print(this.resolve("%COREPREFIX%"));
    print("XAMQuestionAdd");
    print("</content>");
    print("</attr>");
    // Keyword popup whose onchange reloads this dialog with the chosen keyword as P_KEYWORD_ID.
    // The Java escapes emit a backslash before each percent sign of the KEYWORD_ID_F placeholder.
    print("<attr id=\"KEYWORD_ID_F\" fieldtype=\"popup\" lalign=\"right\" label=\"" + cTranslations[2][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" onchange=\""); // Trefwoord
    // Trefwoord
    print(this.resolve("%DD_URL%"));
    print("=");
    print(this.resolve("%COREPREFIX%"));
    print("XAMQuestionOverview&amp;P_KEYWORD_ID=\\%KEYWORD_ID_F\\%\">");
    // The empty value and -1 match the no-filter case and the no-keyword case of the questions
    // query.
    print("<item value=\"\" label=\"" + cTranslations[3][iLanguageIdx] + "\">"); // -kies trefwoord-
    // -kies trefwoord-
    print("</item>");
    print("<item value=\"-1\" label=\"" + cTranslations[4][iLanguageIdx] + "\">"); // XAMNoAttachedKeyword.sn
    // XAMNoAttachedKeyword.sn
    print("</item>");
    // One popup item per stmt_6 row, labelled with the keyword name followed by its description in
    // parentheses.
    Loop lLoop34 = this.newLoop();
    lLoop34.setOver("stmt_6");
    lLoop34.start();
    while (lLoop34.isTrue())
    {
      print("<item value=\"");
      print(this.resolve("%KEYWORD_ID_S%"));
      print("\" label=\"");
      print(this.resolve("%KEYWORD_NAME_S%"));
      print(" (");
      print(this.resolve("%KEYWORD_DESCRIPTION_S%"));
      print(")\">");
      print("</item>");
    }
    lLoop34.finish();
    print("<content>");
    print(this.resolve("%P_KEYWORD_ID%"));
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr fieldtype=\"thinstripe\" id=\"streep\" fspan=\"3\">");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    // Nine headers, four labelled and five empty, line up with the nine labels each item prints:
    // id, type, text, name, set link or blank, keyword, copy, edit and delete.
    print("<attr fieldtype=\"table_list\" id=\"question_overview\" fspan=\"3\">");
    print("<header>");
    print("" + cTranslations[5][iLanguageIdx] + ""); // XAMQuestionId.sn
    // XAMQuestionId.sn
    print("</header>");
    print("<header>");
    print("" + cTranslations[6][iLanguageIdx] + ""); // XAMQuestiontype.sn
    // XAMQuestiontype.sn
    print("</header>");
    print("<header>");
    print("" + cTranslations[7][iLanguageIdx] + ""); // XAMQuestiontext.sn
    // XAMQuestiontext.sn
    print("</header>");
    print("<header>");
    print("" + cTranslations[8][iLanguageIdx] + ""); // Name.sn
    // Name.sn
    print("</header>");
    print("<header>");
    print("</header>");
    print("<header>");
    print("</header>");
    print("<header>");
    print("</header>");
    print("<header>");
    print("</header>");
    print("<header>");
    print("</header>");
    Loop lLoop76 = this.newLoop();
    lLoop76.setOver("questions");
    lLoop76.start();
    // One item per question on the current page, valued by its id.
    while (lLoop76.isTrue())
    {
      print("<item value=\"");
      print(this.resolve("%QUESTION_ID_S%"));
      print("\">");
      print("<label>");
      print(this.resolve("%QUESTION_ID_S%"));
      print("</label>");
      print("<label>");
      print(this.resolve("%QUESTIONTYPE_S%"));
      print("</label>");
      print("<label>");
      // The two ids are compared as resolved strings. Comment questions print the CONTENT of their
      // comment_<id> text file from loadSection instead of QUESTION_TEXT_S.
      if (this.resolve("%QUESTIONTYPE_ID%").equals(this.resolve("%QT_COMMENT%")))
      {
        Loop lLoop61 = this.newLoop();
        lLoop61.setOver("comment_" + this.resolve("%QUESTION_ID_S%") + "");
        lLoop61.start();
        // comment text loaded per COMMENT_ID
        while (lLoop61.isTrue())
        {
          print(this.resolve("%CONTENT%"));
        }
        lLoop61.finish();
      }
      else
        print(this.resolve("%QUESTION_TEXT_S%"));
      print("</label>");
      print("<label>");
      print(this.resolve("%QUESTION_NAME_S%"));
      print("</label>");
      // Only a type name of exactly "set" gets a define-set link. Other types print an empty label
      // so each item still has nine labels.
      if (this.resolve("%QUESTIONTYPE_S%").equals("set"))
      {
        print("<label target=\"kpwindowoverlay\" detailscall=\"");
        print(this.resolve("%DD_URL%"));
        print("=");
        print(this.resolve("%COREPREFIX%"));
        print("XAMQuestionDefineSet&amp;P_QUESTION_ID=");
        print(this.resolve("%QUESTION_ID_S%"));
        print("\">");
        print("" + cTranslations[9][iLanguageIdx] + ""); // XAMQuestionDefineSet.sn
        // XAMQuestionDefineSet.sn
        print("</label>");
      }
      else
      {
        print("<label>");
        print("</label>");
      }
      // The keyword link opens in the kpwindowoverlay target, as the define-set link does. The
      // copy, edit and delete links set no target.
      print("<label target=\"kpwindowoverlay\" detailscall=\"");
      print(this.resolve("%DD_URL%"));
      print("=");
      print(this.resolve("%COREPREFIX%"));
      print("XAMQuestionKeyword&amp;P_QUESTION_ID=");
      print(this.resolve("%QUESTION_ID_S%"));
      print("\">");
      print("" + cTranslations[10][iLanguageIdx] + ""); // XAMQuestionKeyword.sn
      // XAMQuestionKeyword.sn
      print("</label>");
      print("<label image=\"images/icons/page_copy.png\" detailscall=\"");
      print(this.resolve("%DD_URL%"));
      print("=");
      print(this.resolve("%COREPREFIX%"));
      print("XAMQuestionCopy&amp;P_QUESTION_ID=");
      print(this.resolve("%QUESTION_ID_S%"));
      print("\">");
      print("" + cTranslations[11][iLanguageIdx] + ""); // Copy.cmd
      // Copy.cmd
      print("</label>");
      // READONLY from the questions query sets the lock value on the edit and delete labels only.
      // The copy and keyword links carry no lock attribute.
      print("<label lock=\"");
      print(this.resolve("%READONLY%"));
      print("\" image=\"images/icons/edit.png\" detailscall=\"");
      print(this.resolve("%DD_URL%"));
      print("=");
      print(this.resolve("%COREPREFIX%"));
      print("XAMQuestionEdit&amp;P_QUESTION_ID=");
      print(this.resolve("%QUESTION_ID_S%"));
      print("\">");
      print("" + cTranslations[12][iLanguageIdx] + ""); // Edit.cmd
      // Edit.cmd
      print("</label>");
      print("<label lock=\"");
      print(this.resolve("%READONLY%"));
      print("\" image=\"images/icons/delete.png\" detailscall=\"");
      print(this.resolve("%DD_URL%"));
      print("=");
      print(this.resolve("%COREPREFIX%"));
      print("XAMQuestionDelete&amp;P_QUESTION_ID=");
      print(this.resolve("%QUESTION_ID_S%"));
      print("\">");
      print("" + cTranslations[13][iLanguageIdx] + ""); // Delete.cmd
      // Delete.cmd
      print("</label>");
      print("</item>");
    }
    lLoop76.finish();
    // Pager links reload this dialog through cddid and keep the keyword filter by passing
    // P_KEYWORD_ID both as a parameter and as setCTX_KEYWORD_ID.
    print("<pager index=\"PAGE_INDEX\" position=\"bottom\" pagecall=\"");
    print(this.resolve("%DD_URL%"));
    print("=");
    print(this.resolve("%cddid%"));
    print("&amp;P_KEYWORD_ID=");
    print(this.resolve("%P_KEYWORD_ID%"));
    print("&amp;setCTX_KEYWORD_ID=");
    print(this.resolve("%P_KEYWORD_ID%"));
    print("\" pageindex=\"PAGE_INDEX\" current=\"");
    print(this.resolve("%PAGE_INDEX%"));
    // The label reads first-last, then the word for "of", the total, then the word for "total".
    // For example, it prints "31-37 of 37 total" in English.
    print("\" pagesize=\"ITEMS_PER_PAGE\" pagerlabel=\"");
    print(this.resolve("%CURRENTFIRST%"));
    print("-");
    print(this.resolve("%CURRENTLAST%"));
    print(" " + cTranslations[14][iLanguageIdx] + " "); // van
    // van
    print(this.resolve("%TOTAL_ITEMS%"));
    print(" " + cTranslations[15][iLanguageIdx] + "\">"); // totaal
    // totaal
    print("<page page_index=\"1\" label=\"" + cTranslations[16][iLanguageIdx] + "\">"); // &lt;&lt;
    // &lt;&lt;
    print("</page>");
    // The previous link targets PREV_PAGE from the pager block, while the first-page link just
    // above is fixed at page 1.
    print("<page page_index=\"");
    print(this.resolve("%PREV_PAGE%"));
    print("\" label=\"" + cTranslations[17][iLanguageIdx] + "\">"); // &lt;
    // &lt;
    print("</page>");
    // Numbered links for the FIRST_PAGE..LAST_PAGE window, one per PAGER row of listpagenumber.
    Loop lLoop81 = this.newLoop();
    lLoop81.setOver("listpagenumber");
    lLoop81.start();
    while (lLoop81.isTrue())
    {
      print("<page page_index=\"");
      print(this.resolve("%PAGER%"));
      print("\" label=\"");
      print(this.resolve("%PAGER%"));
      print("\">");
      print("</page>");
    }
    lLoop81.finish();
    // The next link uses NEXT_PAGE, which never exceeds TOTAL_PAGES. The last link below jumps to
    // TOTAL_PAGES itself.
    print("<page page_index=\"");
    print(this.resolve("%NEXT_PAGE%"));
    print("\" label=\"" + cTranslations[18][iLanguageIdx] + "\">"); // &gt;
    // &gt;
    print("</page>");
    print("<page page_index=\"");
    print(this.resolve("%TOTAL_PAGES%"));
    print("\" label=\"" + cTranslations[19][iLanguageIdx] + "\">"); // &gt;&gt;
    // &gt;&gt;
    print("</page>");
    // Fixed page size choices; the ITEMS_PER_PAGE default in loadSection is the first of them, 10.
    print("<pagesize prefix=\"" + cTranslations[20][iLanguageIdx] + "\">"); // Aantal items per pagina:
    // Aantal items per pagina:
    print("<item value=\"10\">");
    print("10");
    print("</item>");
    print("<item value=\"25\">");
    print("25");
    print("</item>");
    print("<item value=\"50\">");
    print("50");
    print("</item>");
    print("<item value=\"100\">");
    print("100");
    print("</item>");
    print("</pagesize>");
    print("</pager>");
    print("</attr>");
    print("</attrset>");
    print("</diag>");
  }

  /**
   * Submit section (dialog input).
   */
  @Override
  protected void submitSection()
  {
    // additional role security check
    iAuthRoles = this.getAnnotation("role");
    // On submit only the role check and the language index run; this dialog reads and stores no
    // input.
    if (iAuthRoles != null)
    {
      String lRole = this.getRole();
      log4j.info("Current role: " + this.getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if (lRole == null || lRole.equals("")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
    }
    // Kept for symmetry with the other sections; nothing in submitSection reads it afterwards.
    iLanguageIdx = getLanguageIdx(cLanguages);
  }

  // language enum and array name/value pair symbolic constants for gettext use:
  // @formatter:off
  private static final String[]   cLanguages        = {null, "nl", "en"};          
                                                                                  
  /**
   * Each row is one translatable text: position 0 holds a key, then Dutch and English follow.
   * These positions line up with the null, nl and en entries of cLanguages, and dialogSection
   * picks a cell by row number and iLanguageIdx. Row 4 holds its key in all three positions, so
   * that popup item prints the key text itself.
   */
  private static final String[][] cTranslations     = {{                           
 /*  0 */                             "XAMQuestionOverview.cap"                    
 /*  0 */                           , "Vragen overzicht"                           
 /*  0 */                           , "Questions overview"                         
 /*  1 */                           },{                                            
 /*  1 */                             "Add.cmd"                                    
 /*  1 */                           , "Toevoegen"                                  
 /*  1 */                           , "Add"                                        
 /*  2 */                           },{                                            
 /*  2 */                             "XAMKeyword.sn"                              
 /*  2 */                           , "Trefwoord"                                  
 /*  2 */                           , "Keyword"                                    
 /*  3 */                           },{                                            
 /*  3 */                             "XAMChooseKeyword.sn"                        
 /*  3 */                           , "-kies trefwoord-"                           
 /*  3 */                           , "-choose keyword-"                           
 /*  4 */                           },{                                            
 /*  4 */                             "XAMNoAttachedKeyword.sn"                    
 /*  4 */                           , "XAMNoAttachedKeyword.sn"                    
 /*  4 */                           , "XAMNoAttachedKeyword.sn"                    
 /*  5 */                           },{                                            
 /*  5 */                             "XAMQuestionId.sn"                           
 /*  5 */                           , "Vraag id"                                   
 /*  5 */                           , "Question id"                                
 /*  6 */                           },{                                            
 /*  6 */                             "XAMQuestiontype.sn"                         
 /*  6 */                           , "type vraag"                                 
 /*  6 */                           , "Type of question"                           
 /*  7 */                           },{                                            
 /*  7 */                             "XAMQuestiontext.sn"                         
 /*  7 */                           , "Formulering van de vraag"                   
 /*  7 */                           , "Formulate question"                         
 /*  8 */                           },{                                            
 /*  8 */                             "Name.sn"                                    
 /*  8 */                           , "Naam"                                       
 /*  8 */                           , "Name"                                       
 /*  9 */                           },{                                            
 /*  9 */                             "XAMQuestionDefineSet.sn"                    
 /*  9 */                           , "Set samenstellen"                           
 /*  9 */                           , "Define set"                                 
 /* 10 */                           },{                                            
 /* 10 */                             "XAMQuestionKeyword.sn"                      
 /* 10 */                           , "Trefwoord"                                  
 /* 10 */                           , "Keyword"                                    
 /* 11 */                           },{                                            
 /* 11 */                             "Copy.cmd"                                   
 /* 11 */                           , "Kopieer"                                    
 /* 11 */                           , "Copy"                                       
 /* 12 */                           },{                                            
 /* 12 */                             "Edit.cmd"                                   
 /* 12 */                           , "Wijzig"                                     
 /* 12 */                           , "Edit"                                       
 /* 13 */                           },{                                            
 /* 13 */                             "Delete.cmd"                                 
 /* 13 */                           , "Verwijder"                                  
 /* 13 */                           , "Delete"                                     
 /* 14 */                           },{                                            
 /* 14 */                             "PageFrom" // van                            
 /* 14 */                           , "van"                                        
 /* 14 */                           , "of"                                         
 /* 15 */                           },{                                            
 /* 15 */                             "PageTotal" // totaal                        
 /* 15 */                           , "totaal"                                     
 /* 15 */                           , "total"                                      
 /* 16 */                           },{                                            
 /* 16 */                             "PageFirst.cmd"                              
 /* 16 */                           , "&lt;&lt;"                                
 /* 16 */                           , "&lt;&lt;"                                
 /* 17 */                           },{                                            
 /* 17 */                             "PagePrevious.cmd"                           
 /* 17 */                           , "&lt;"                                        
 /* 17 */                           , "&lt;"                                        
 /* 18 */                           },{                                            
 /* 18 */                             "PageNext.cmd"                               
 /* 18 */                           , "&gt;"                                        
 /* 18 */                           , "&gt;"                                        
 /* 19 */                           },{                                            
 /* 19 */                             "PageLast.cmd"                               
 /* 19 */                           , "&gt;&gt;"                                
 /* 19 */                           , "&gt;&gt;"                                
 /* 20 */                           },{                                            
 /* 20 */                             "PageSize"  // Aantal items per pagina:      
 /* 20 */                           , "Aantal items per pagina:"                   
 /* 20 */                           , "Number of entries per page:"                
 /* 21 */                           }                                              
                                  };                                              
  // @formatter:on
}
