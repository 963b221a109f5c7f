/*
 * Builds a paged, searchable list of the objects in one model and prints it as a diag XML
 * document. On load, loadSection checks the caller's role, resolves request and session values,
 * and runs the queries. These fetch model headers, a page of object rows, a text file per
 * attribute per row, the pager figures and the page-number list. dialogSection re-checks the role
 * and prints the search bar, table headers, one item per row and the pager, reading the values and
 * result sets that loadSection registered. submitSection turns the search button and a few error
 * targets into redirects back to this dialog. Field iLanguageIdx is set at the start of each
 * section and selects the column of cTranslations used for every label.
 */
package nl.evlavel.chyapp.chy;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.evlavel.cheyenne.engine.components.Textfile;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * A Dialog whose three overridden sections each start with the same role gate and language lookup,
 * so whichever section runs first has iLanguageIdx set before it prints or redirects.
 */
public class DMOObjectInfo
    extends Dialog
{

   //-----------------------------------------------------------------
   // Variables
   //-----------------------------------------------------------------

   private int iLanguageIdx;
   /**
    * Comma-separated list of allowed roles from the "role" annotation, or null when the dialog has
    * none; iLanguageIdx above is the column index into cTranslations for the current language.
    */
   private String iAuthRoles;

   /**
    * Instantiate Log4j.
    */
   private static Logger log4j =
      Log4jUtil.createLogger();

   //-----------------------------------------------------------------
   // Initialization
   //-----------------------------------------------------------------

   @Override
   protected void initialize()
   {
      setLegacyMode(false);
   }

   //-----------------------------------------------------------------
   // Load section
   //-----------------------------------------------------------------

   @Override
   protected void loadSection()
   {
      // With no "role" annotation the whole check is skipped and any caller may proceed; otherwise
      // an absent or empty role is rejected before the membership test.
      iAuthRoles = getAnnotation("role");
      if (iAuthRoles != null) {
         String lRole = getRole();
         log4j.info("Current role: " + getRole());
         log4j.info("Required roles: " + iAuthRoles);
         if (lRole == null || lRole.equals("")) {
            throw new CheyenneAuthorizationException(
               "Unauthorized for this dialogue. No active role found...");
         }
         // Wrapping both sides in commas makes this an exact token match: with required roles
         // "admin,editor" and role "edit", ",admin,editor," does not contain ",edit," so access is
         // refused, while "editor" passes.
         if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
            throw new CheyenneAuthorizationException(
               "Unauthorized for this dialogue");
         }
      }
      // cLanguages and the columns of cTranslations line up: index 0 (the null entry) sits beside
      // the key column, 1 beside the Dutch text and 2 beside the English text.
      iLanguageIdx = getLanguageIdx(cLanguages);


      {
         // Copies any FEEDBACK_OK and FEEDBACK_ERROR values into named variables unescaped;
         // submitSection's error redirect supplies FEEDBACK_ERROR this way.
         Assign lAssign1 = newAssign();
         lAssign1.start();
         lAssign1.assign("FEEDBACK_OK", "" + resolve("%FEEDBACK_OK%", Dialog.ESCAPING.NONE) + "");
         lAssign1.assign("FEEDBACK_ERROR", "" + resolve("%FEEDBACK_ERROR%", Dialog.ESCAPING.NONE) + "");
         lAssign1.finish();
      }


      {
         Sql lSql2 = newSql();
         lSql2.setId("questiontypes_l");
         lSql2.start();
         // Each of these twelve queries looks up one question type id by name and exposes it under
         // its own alias, such as QT_OPEN, while all of them register under the shared id
         // questiontypes_l.
         lSql2.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
         lSql2.finish();
      }
      {
         Sql lSql3 = newSql();
         lSql3.setId("questiontypes_l");
         lSql3.start();
         lSql3.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
         lSql3.finish();
      }
      {
         Sql lSql4 = newSql();
         lSql4.setId("questiontypes_l");
         lSql4.start();
         lSql4.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
         lSql4.finish();
      }
      {
         Sql lSql5 = newSql();
         lSql5.setId("questiontypes_l");
         lSql5.start();
         lSql5.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
         lSql5.finish();
      }
      {
         Sql lSql6 = newSql();
         lSql6.setId("questiontypes_l");
         lSql6.start();
         lSql6.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
         lSql6.finish();
      }
      {
         Sql lSql7 = newSql();
         lSql7.setId("questiontypes_l");
         lSql7.start();
         lSql7.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
         lSql7.finish();
      }
      {
         Sql lSql8 = newSql();
         lSql8.setId("questiontypes_l");
         lSql8.start();
         lSql8.append("SELECT QUESTIONTYPE_ID  \"QT_ASSESSMENT\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'assessment'\n");
         lSql8.finish();
      }
      {
         Sql lSql9 = newSql();
         lSql9.setId("questiontypes_l");
         lSql9.start();
         lSql9.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
         lSql9.finish();
      }
      {
         Sql lSql10 = newSql();
         lSql10.setId("questiontypes_l");
         lSql10.start();
         lSql10.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
         lSql10.finish();
      }
      {
         Sql lSql11 = newSql();
         lSql11.setId("questiontypes_l");
         lSql11.start();
         lSql11.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
         lSql11.finish();
      }
      {
         Sql lSql12 = newSql();
         lSql12.setId("questiontypes_l");
         lSql12.start();
         lSql12.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
         lSql12.finish();
      }
      {
         Sql lSql13 = newSql();
         lSql13.setId("questiontypes_l");
         lSql13.start();
         lSql13.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
         lSql13.finish();
      }


      {
         // Reads the previous session value ctxP_MOD_ID as the default before the next block
         // overwrites it, so a request without P_MOD_ID keeps working on the model last used in
         // this session.
         Assign lAssign15 = newAssign();
         lAssign15.setDefault("" + resolve("%ctxP_MOD_ID%", Dialog.ESCAPING.NONE) + "");
         lAssign15.start();
         lAssign15.assign("P_MOD_ID", "" + resolve("%P_MOD_ID%", Dialog.ESCAPING.NONE) + "");
         lAssign15.finish();
      }
      {
         // Stores the current P_MOD_ID in session scope so later requests (sorting, paging,
         // searching) can omit it.
         Assign lAssign16 = newAssign();
         lAssign16.setScope("session");
         lAssign16.start();
         lAssign16.assign("ctxP_MOD_ID", "" + resolve("%P_MOD_ID%", Dialog.ESCAPING.NONE) + "");
         lAssign16.finish();
      }
      {
         // Column name that the search condition filters on; without a P_SEARCH_COL the first
         // attribute column is searched.
         Assign lAssign17 = newAssign();
         lAssign17.setDefault("ATTR1_VALUE");
         lAssign17.start();
         lAssign17.assign("SEARCH_COL", "" + resolve("%P_SEARCH_COL%", Dialog.ESCAPING.NONE) + "");
         lAssign17.finish();
      }
      {
         // An empty default keeps P_OO_SEARCH defined, so the "? IS NULL" branch of the list query
         // can apply and return every row.
         Assign lAssign18 = newAssign();
         lAssign18.setDefault("");
         lAssign18.start();
         lAssign18.assign("P_OO_SEARCH", "" + resolve("%P_OO_SEARCH%", Dialog.ESCAPING.NONE) + "");
         lAssign18.finish();
      }
      {
         // Fetches the model name, the add/view permissions and the five header captions, each
         // paired with its display type name; later code reads these values by the column aliases
         // below.
         Sql lSql19 = newSql();
         lSql19.start();
         lSql19.append("SELECT\n");
         // Maps a 0 flag to the text 'true' and anything else to 'false'; PERM_ADD is later
         // printed as the lock attribute of the Add button.
         lSql19.append("decode(perm_view, 0, 'true', 'false')\tPERM_VIEW,\n");
         lSql19.append("decode(perm_add, 0, 'true', 'false')\tPERM_ADD,\n");
         lSql19.append("model_name,\n");
         lSql19.append("attr1_value HEADER1,\n");
         // Each header type is the largest display type name found for that attribute's question
         // id, so one name is returned even when several context rows match.
         lSql19.append("(select max(d.displaytype_name) from xam_displaytype d, xam_context_question c, dmo_model m\n");
         lSql19.append("where m.context_id = c.context_id and d.displaytype_id = c.displaytype_id\n");
         lSql19.append("and c.question_id = attr1_id) header1_type,\n");
         lSql19.append("attr2_value HEADER2,\n");
         lSql19.append("(select max(d.displaytype_name) from xam_displaytype d, xam_context_question c, dmo_model m\n");
         lSql19.append("where m.context_id = c.context_id and d.displaytype_id = c.displaytype_id\n");
         lSql19.append("and c.question_id = attr2_id) header2_type,\n");
         lSql19.append("attr3_value HEADER3,\n");
         lSql19.append("(select max(d.displaytype_name) from xam_displaytype d, xam_context_question c, dmo_model m\n");
         lSql19.append("where m.context_id = c.context_id and d.displaytype_id = c.displaytype_id\n");
         lSql19.append("and c.question_id = attr3_id) header3_type,\n");
         lSql19.append("attr4_value HEADER4,\n");
         lSql19.append("(select max(d.displaytype_name) from xam_displaytype d, xam_context_question c, dmo_model m\n");
         lSql19.append("where m.context_id = c.context_id and d.displaytype_id = c.displaytype_id\n");
         lSql19.append("and c.question_id = attr4_id) header4_type,\n");
         lSql19.append("attr5_value HEADER5,\n");
         lSql19.append("(select max(d.displaytype_name) from xam_displaytype d, xam_context_question c, dmo_model m\n");
         lSql19.append("where m.context_id = c.context_id and d.displaytype_id = c.displaytype_id\n");
         lSql19.append("and c.question_id = attr5_id) header5_type\n");
         // Parameters are added in the same order as the ? markers they fill; here the model id
         // and then the user id feed the two markers in the FROM line.
         lSql19.addParameters(resolve("%P_MOD_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
         lSql19.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
         lSql19.append("FROM TABLE(DMO_MODELS.modeldetailsbyid(?, ?))\n");
         lSql19.finish();
      }
      // Seeds the session sort with UPPER(ATTR1_VALUE) on the first visit, so the ORDER BY built
      // below always has an expression.
      if (resolve("%ctxSORT%").equals("")) {
         {
            Assign lAssign20 = newAssign();
            lAssign20.setScope("session");
            lAssign20.start();
            lAssign20.assign("ctxSORT", "UPPER(ATTR1_VALUE)");
            lAssign20.finish();
         }
      }
      {
         // A SORT from the request wins; without one the session value is used, and the next block
         // writes the result back so the sort order sticks across pages.
         Assign lAssign21 = newAssign();
         lAssign21.setDefault("" + resolve("%ctxSORT%", Dialog.ESCAPING.NONE) + "");
         lAssign21.start();
         lAssign21.assign("SORT", "" + resolve("%SORT%", Dialog.ESCAPING.NONE) + "");
         lAssign21.finish();
      }
      {
         Assign lAssign22 = newAssign();
         lAssign22.setScope("session");
         lAssign22.start();
         lAssign22.assign("ctxSORT", "" + resolve("%SORT%", Dialog.ESCAPING.NONE) + "");
         lAssign22.finish();
      }
      {
         // Pages are numbered from 1; a missing PAGE_INDEX starts on the first page.
         Assign lAssign23 = newAssign();
         lAssign23.setDefault("1");
         lAssign23.start();
         lAssign23.assign("PAGE_INDEX", "" + resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE) + "");
         lAssign23.finish();
      }
      {
         // The page size comes from the request when present, otherwise from the session
         // ITEMS_PER_PAGE; the next block stores it in session with 25 used on a first visit with
         // neither value.
         Assign lAssign24 = newAssign();
         lAssign24.setDefault("" + resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE) + "");
         lAssign24.start();
         lAssign24.assign("P_ITEMS_PER_PAGE", "" + resolve("%P_ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE) + "");
         lAssign24.finish();
      }
      {
         Assign lAssign25 = newAssign();
         lAssign25.setScope("session");
         lAssign25.setDefault("25");
         lAssign25.start();
         lAssign25.assign("ITEMS_PER_PAGE", "" + resolve("%P_ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE) + "");
         lAssign25.finish();
      }
      {
         // Three nested selects: the inner one filters and sorts, the middle one numbers the
         // sorted rows with ROWNUM, and the outer one keeps only the rows of the current page.
         Sql lSql26 = newSql();
         lSql26.setId("listobject");
         lSql26.start();
         lSql26.append("SELECT t.* FROM (\n");
         lSql26.append("SELECT\n");
         lSql26.append("s.*,\n");
         // ROWNUM is taken on the already sorted inner result; taken in the same select as the
         // ORDER BY it would number rows before sorting and pages would hold the wrong rows.
         lSql26.append("ROWNUM rnum FROM (\n");
         lSql26.append("SELECT\n");
         lSql26.append("OBJECT_ID,\n");
         lSql26.append("OBJECT_NAME,\n");
         lSql26.append("OWNER,\n");
         lSql26.append("decode(perm_edit, 0, 'true', 'false')\tPERM_EDIT,\n");
         lSql26.append("decode(perm_delete, 0, 'true', 'false')\tPERM_DELETE,\n");
         lSql26.append("decode(perm_permission, 0, 'true', 'false')\tPERM_PERMISSION,\n");
         lSql26.append("nvl(ATTR1_VALUE,OBJECT_NAME) ATTR1_VALUE,\n");
         lSql26.append("ATTR1_ID,\n");
         lSql26.append("ATTR2_ID,\n");
         lSql26.append("ATTR3_ID,\n");
         lSql26.append("ATTR4_ID,\n");
         lSql26.append("ATTR5_ID,\n");
         // When a header's display type is 'Valuta' the attribute is shown with two decimals, e.g.
         // '1234.5' becomes '1234.50' (trim drops the leading space to_char leaves for the sign);
         // other types pass the raw value through.
         lSql26.addParameters(resolve("%HEADER2_TYPE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
         lSql26.append("decode(?, 'Valuta', trim(to_char(to_number(ATTR2_VALUE),'99999999999.99')),attr2_value) ATTR2_VALUE,\n");
         lSql26.addParameters(resolve("%HEADER3_TYPE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
         lSql26.append("decode(?, 'Valuta', trim(to_char(to_number(ATTR3_VALUE),'99999999999.99')),attr3_value) ATTR3_VALUE,\n");
         lSql26.addParameters(resolve("%HEADER4_TYPE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
         lSql26.append("decode(?, 'Valuta', trim(to_char(to_number(ATTR4_VALUE),'99999999999.99')),attr4_value) ATTR4_VALUE,\n");
         lSql26.addParameters(resolve("%HEADER5_TYPE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
         lSql26.append("decode(?, 'Valuta', trim(to_char(to_number(ATTR5_VALUE),'99999999999.99')),attr5_value) ATTR5_VALUE,\n");
         lSql26.append("CREATED_BY,\n");
         lSql26.append("CREATED_DATE,\n");
         lSql26.append("MODIFIED_DATE,\n");
         lSql26.append("ORG_ID,\n");
         lSql26.append("DEFAULT_DOCUMENT_ID,\n");
         // Repeats the count of all filtered rows on every row, before the page window applies, so
         // the pager can compute totals without a second query.
         lSql26.append("COUNT (*) OVER () countall\n");
         // The model id and user id are bound as the two CAST markers in the FROM line, matching
         // the order of the markers.
         lSql26.addParameters(resolve("%P_MOD_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
         lSql26.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
         lSql26.append("FROM TABLE(DMO_OBJECTS.OBJECTLIST(CAST(? AS NUMBER), CAST(? AS NUMBER)))\n");
         lSql26.append("WHERE (\n");
         // P_OO_SEARCH is bound three times because it fills three separate ? markers: the null
         // test, the not-null test and the LIKE pattern.
         lSql26.addParameters(resolve("%P_OO_SEARCH%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
         lSql26.append("(? IS NULL)\n");
         lSql26.addParameters(resolve("%P_OO_SEARCH%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
         lSql26.addParameters(resolve("%P_OO_SEARCH%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
         // Case-insensitive prefix match on the chosen column: searching "ab" matches "Abacus" but
         // not "Crab", and rows whose search column is null are excluded.
         lSql26.append("OR (? IS NOT NULL and  " + resolveColumnName("SEARCH_COL") + " is NOT null and UPPER(" + resolveColumnName("SEARCH_COL") + ") LIKE UPPER(? || '%'))\n");
         lSql26.append(")\n");
         // SORT is spliced into the SQL text through resolveColumnName rather than bound, since an
         // ORDER BY expression cannot be a bind value.
         lSql26.append("ORDER BY " + resolveColumnName("SORT") + "\n");
         lSql26.append(") s\n");
         lSql26.append(") t\n");
         // Keeps rows (PAGE_INDEX - 1) * ITEMS_PER_PAGE + 1 through PAGE_INDEX * ITEMS_PER_PAGE;
         // page 3 at 25 per page yields rows 51 to 75.
         lSql26.append("WHERE t.RNUM >= ((" + resolveColumnName("PAGE_INDEX") + " - 1)*" + resolveColumnName("ITEMS_PER_PAGE") + "+1) AND t.RNUM <= (" + resolveColumnName("PAGE_INDEX") + "*" + resolveColumnName("ITEMS_PER_PAGE") + ")\n");
         lSql26.finish();
      }
      {
         // For every listed object, loads a text file for each of its five attribute ids; the
         // per-attribute loops in dialogSection read these back by the same "<id>_content" ids.
         Loop lLoop32 = newLoop();
         lLoop32.setOver("listobject");
         lLoop32.start();
         while (lLoop32.isTrue()) {
            {
               Textfile lTextfile27 = newTextfile();
               // The result id and file name are both built from the row's attribute id, so
               // objects that share an attribute id share the same file and id.
               lTextfile27.setId("" + resolve("%ATTR1_ID%", Dialog.ESCAPING.NONE) + "_content");
               lTextfile27.setFilename("" + resolve("%ATTR1_ID%", Dialog.ESCAPING.NONE) + "_xam_intake_answer");
               lTextfile27.start();
               lTextfile27.finish();
            }
            {
               Textfile lTextfile28 = newTextfile();
               lTextfile28.setId("" + resolve("%ATTR2_ID%", Dialog.ESCAPING.NONE) + "_content");
               lTextfile28.setFilename("" + resolve("%ATTR2_ID%", Dialog.ESCAPING.NONE) + "_xam_intake_answer");
               lTextfile28.start();
               lTextfile28.finish();
            }
            {
               Textfile lTextfile29 = newTextfile();
               lTextfile29.setId("" + resolve("%ATTR3_ID%", Dialog.ESCAPING.NONE) + "_content");
               lTextfile29.setFilename("" + resolve("%ATTR3_ID%", Dialog.ESCAPING.NONE) + "_xam_intake_answer");
               lTextfile29.start();
               lTextfile29.finish();
            }
            {
               Textfile lTextfile30 = newTextfile();
               lTextfile30.setId("" + resolve("%ATTR4_ID%", Dialog.ESCAPING.NONE) + "_content");
               lTextfile30.setFilename("" + resolve("%ATTR4_ID%", Dialog.ESCAPING.NONE) + "_xam_intake_answer");
               lTextfile30.start();
               lTextfile30.finish();
            }
            {
               Textfile lTextfile31 = newTextfile();
               lTextfile31.setId("" + resolve("%ATTR5_ID%", Dialog.ESCAPING.NONE) + "_content");
               lTextfile31.setFilename("" + resolve("%ATTR5_ID%", Dialog.ESCAPING.NONE) + "_xam_intake_answer");
               lTextfile31.start();
               lTextfile31.finish();
            }
         }
         lLoop32.finish();
      }

      {
         // Anonymous block that derives every pager value from COUNTALL, PAGE_INDEX and
         // ITEMS_PER_PAGE and returns them through OUT markers named TOTAL_ITEMS, CURRENTFIRST,
         // CURRENTLAST, TOTAL_PAGES, PREV_PAGE, NEXT_PAGE, FIRST_PAGE and LAST_PAGE.
         Sql lSql33 = newSql();
         lSql33.start();
         lSql33.append("DECLARE\n");
         lSql33.append("nextpage number;\n");
         lSql33.append("prevpage number;\n");
         lSql33.append("totalpages number;\n");
         lSql33.append("totalitems number;\n");
         lSql33.append("pagerstart number;\n");
         lSql33.append("pagerend number;\n");
         lSql33.append("currentlast number;\n");
         lSql33.append("currentfirst number;\n");
         lSql33.append("BEGIN\n");
         lSql33.addParameters(resolve("%COUNTALL%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
         // Passes COUNTALL through LIST_ELEMENT with position 1 and a comma separator; a null
         // result, as when no rows matched, becomes 0.
         lSql33.append("totalitems := nvl(TO_NUMBER(LIST_ELEMENT(?, 1, ',')),0);\n");
         lSql33.addParameters(resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
         // Rounds up and never goes below one page: 130 items at 25 per page give CEIL(5.2) = 6
         // pages, and 0 items still give 1.
         lSql33.append("totalpages := nvl(GREATEST(CEIL(totalitems/?),1),1);\n");
         lSql33.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
         lSql33.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
         // Previous page is clamped at 1 and next page at the last page; with 6 pages, page 3
         // gives 2 and 4, while page 6 gives 5 and 6.
         lSql33.append("if(? > 1) then prevpage := ?-1; else prevpage := 1; end if;\n");
         lSql33.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
         lSql33.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
         lSql33.append("if(? < totalpages) then nextpage := ?+1; else nextpage := totalpages; end if;\n");
         lSql33.addParameters("TOTAL_ITEMS", Sql.InOutType.OUT);
         lSql33.append("? := totalitems;\n");
         lSql33.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
         lSql33.addParameters(resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
         // The first shown row is (page - 1) * size + 1, e.g. 51 on page 3 at 25 per page; with no
         // items it is forced to 0 so the label reads 0-0.
         lSql33.append("currentfirst := (? - 1)*?+1;\n");
         lSql33.append("if totalitems = 0 then\n");
         lSql33.append("currentfirst := totalitems;\n");
         lSql33.append("end if;\n");
         lSql33.addParameters("CURRENTFIRST", Sql.InOutType.OUT);
         lSql33.append("? := currentfirst;\n");
         lSql33.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
         lSql33.addParameters(resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
         // The last shown row is page * size, cut down to the total, so page 6 of 130 items shows
         // 126-130 rather than 126-150.
         lSql33.append("currentlast := (?*?);\n");
         lSql33.append("if totalitems < currentlast  then\n");
         lSql33.append("currentlast := totalitems;\n");
         lSql33.append("end if;\n");
         lSql33.addParameters("CURRENTLAST", Sql.InOutType.OUT);
         lSql33.append("? := currentlast;\n");
         lSql33.addParameters("TOTAL_PAGES", Sql.InOutType.OUT);
         lSql33.append("? := totalpages;\n");
         lSql33.addParameters("PREV_PAGE", Sql.InOutType.OUT);
         lSql33.append("? := prevpage;\n");
         lSql33.addParameters("NEXT_PAGE", Sql.InOutType.OUT);
         lSql33.append("? := nextpage;\n");
         // Chooses a window of at most five page numbers: all of them when there are 5 or fewer
         // pages, 1-5 near the start, the last five near the end, otherwise two on each side of
         // the current page.
         lSql33.append("if (totalpages <= 5) then\n");
         lSql33.append("pagerstart := 1;\n");
         lSql33.append("pagerend := totalpages;\n");
         lSql33.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
         lSql33.append("elsif(? <= 2) then\n");
         lSql33.append("pagerstart := 1;\n");
         lSql33.append("pagerend := 5;\n");
         lSql33.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
         // With 6 pages, page 5 or 6 gives the window 2-6, page 1 or 2 gives 1-5, and with 9
         // pages, page 5 gives 3-7.
         lSql33.append("elsif (? >= (totalpages-1)) then\n");
         lSql33.append("pagerstart := totalpages-4;\n");
         lSql33.append("pagerend := totalpages;\n");
         lSql33.append("else\n");
         lSql33.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
         lSql33.append("pagerstart := ?-2;\n");
         lSql33.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
         lSql33.append("pagerend := ?+2;\n");
         lSql33.append("end if;\n");
         lSql33.addParameters("FIRST_PAGE", Sql.InOutType.OUT);
         lSql33.append("? := pagerstart;\n");
         lSql33.addParameters("LAST_PAGE", Sql.InOutType.OUT);
         lSql33.append("? := pagerend;\n");
         lSql33.append("END;\n");
         lSql33.finish();
      }
      {
         // Turns the FIRST_PAGE..LAST_PAGE window into one row per page number, read as PAGER by
         // the pager loop in dialogSection.
         Sql lSql34 = newSql();
         lSql34.setId("listpagenumber");
         lSql34.start();
         lSql34.append("SELECT\n");
         lSql34.append("COLUMN_VALUE\tPAGER\n");
         lSql34.addParameters(resolve("%FIRST_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
         lSql34.addParameters(resolve("%LAST_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
         lSql34.append("FROM TABLE(LIST_NUMBER(?, ?))\n");
         lSql34.finish();
      }
   }

   //-----------------------------------------------------------------
   // Dialog-specific methods
   //-----------------------------------------------------------------

   @Override
   protected void dialogSection()
   {
      // Repeats the role gate and language lookup so rendering also refuses callers whose role is
      // missing or not listed.
      iAuthRoles = getAnnotation("role");
      if (iAuthRoles != null) {
         String lRole = getRole();
         log4j.info("Current role: " + getRole());
         log4j.info("Required roles: " + iAuthRoles);
         if (lRole == null || lRole.equals("")) {
            throw new CheyenneAuthorizationException(
               "Unauthorized for this dialogue. No active role found...");
         }
         if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
            throw new CheyenneAuthorizationException(
               "Unauthorized for this dialogue");
         }
      }
      iLanguageIdx = getLanguageIdx(cLanguages);

      // Row 0 of cTranslations holds the caption; with index 2 its empty English entry leaves only
      // the model name after the space.
      print("<diag revision=\"$Revision: 1.23 $\" name=\"" + cTranslations[0][iLanguageIdx] + " ");
      print(resolve("%MODEL_NAME%"));print("\" klantlogo=\"");
      print(resolve("%COMM_LOGO%"));print("\" id=\"");
      print(resolve("%cddid%"));print("\" debug=\"");
      print(resolve("%DD_DIAG_DEBUG%"));print("\" css=\"");
      // Two-step lookup: cmode is resolved first and used to build the variable name, so a cmode
      // of "dark" prints the value of %dark_CSS%.
      print(resolve("%" + resolve("%cmode%") + "_CSS%"));print("\" user=\"");
      print(resolve("%cusername%"));print("\" base=\"");
      print(resolve("%DD_PUB_BASE_URL%"));print("/\" sub_base=\"");
      print(resolve("%DD_SUB_NAME%"));print("\">");

      print("<attrset>");

      // The Add button's lock attribute carries PERM_ADD, which is 'true' when the model's
      // perm_add flag is 0.
      print("<attr id=\"CMD_NEWMOD\" fieldtype=\"hard_url_button\" button_label=\"" + cTranslations[1][iLanguageIdx] + "\" fspan=\"1\" lock=\"");
      print(resolve("%PERM_ADD%"));print("\" width=\"15%\">");

      print("<content target=\"kpwindowoverlay\">");
      print(resolve("%DD_URL%"));print("=DMOObjectAddEdit&amp;P_MOD_ID=");
      print(resolve("%P_MOD_ID%"));print("</content>");

      print("</attr>");

      print("<attr fieldtype=\"popup\" id=\"F_DMOSEARCHKEY\" label=\"" + cTranslations[2][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" lalign=\"right\" width=\"15%\">");
      // Only attributes whose display type is exactly "Small text" are offered as search columns;
      // the option values are the column names that SEARCH_COL accepts.
      if (resolve("%HEADER1_TYPE%").equals("Small text"))
      {

      print("<item value=\"ATTR1_VALUE\" label=\"");
      print(resolve("%HEADER1%"));print("\">");

      print("</item>");
}
      if (resolve("%HEADER2_TYPE%").equals("Small text"))
      {

      print("<item value=\"ATTR2_VALUE\" label=\"");
      print(resolve("%HEADER2%"));print("\">");

      print("</item>");
}
      if (resolve("%HEADER3_TYPE%").equals("Small text"))
      {

      print("<item value=\"ATTR3_VALUE\" label=\"");
      print(resolve("%HEADER3%"));print("\">");

      print("</item>");
}
      if (resolve("%HEADER4_TYPE%").equals("Small text"))
      {

      print("<item value=\"ATTR4_VALUE\" label=\"");
      print(resolve("%HEADER4%"));print("\">");

      print("</item>");
}
      if (resolve("%HEADER5_TYPE%").equals("Small text"))
      {

      print("<item value=\"ATTR5_VALUE\" label=\"");
      print(resolve("%HEADER5%"));print("\">");

      print("</item>");
}

      print("<content>");
      print(resolve("%P_SEARCH_COL%"));print("</content>");

      print("</attr>");

      print("<attr fieldtype=\"text\" id=\"F_SEARCH\" label=\"" + cTranslations[3][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" lalign=\"right\" width=\"15%\">");

      print("<content>");
      print(resolve("%P_OO_SEARCH%"));print("</content>");

      print("</attr>");

      print("<attr fieldtype=\"graph_submit_button\" id=\"search\" href=\"");
      print(resolve("%DD_PUB_BASE_URL%"));
      print("/images/icons/magnifier.png\" fspan=\"1\" align=\"right\" width=\"10%\">");

      print("</attr>");

      print("</attrset>");

      print("<attrset>");

      print("<attr fieldtype=\"thinstripe\" width=\"100%\">");

      print("</attr>");

      print("</attrset>");

      print("<attrset>");

      // sortcall and pagecall point back to this dialog with the current search field, mode and
      // search column so that sorting or paging keeps the filter.
      print("<attr fieldtype=\"table_list\" id=\"F_OBJ_ID\" width=\"100%\" sortcall=\"");
      print(resolve("%DD_URL%"));print("=");
      // The doubled backslashes in the Java literal print as \%F_SEARCH\%, so these markers reach
      // the output as text and are not resolved on the server.
      print(resolve("%cddid%"));print("&amp;P_OO_SEARCH=\\%F_SEARCH\\%&amp;MODE=\\%MODE\\%&amp;P_SEARCH_COL=\\%F_DMOSEARCHKEY\\%\" sort=\"");
      print(resolve("%SORT%"));print("\">");

      print("<header width=\"16px\">");

      print("</header>");

      print("<header sort=\"ATTR1_VALUE\">");
      print(resolve("%HEADER1%"));print("</header>");

      print("<header sort=\"ATTR2_VALUE\">");
      print(resolve("%HEADER2%"));print("</header>");

      print("<header sort=\"ATTR3_VALUE\">");
      print(resolve("%HEADER3%"));print("</header>");

      print("<header sort=\"ATTR4_VALUE\">");
      print(resolve("%HEADER4%"));print("</header>");

      print("<header sort=\"ATTR5_VALUE\">");
      print(resolve("%HEADER5%"));print("</header>");
      // The three optional header cells follow the same PERM_* tests as the per-row labels, so
      // headers and cells stay in equal count and order; PERM_EDIT is 'true' when perm_edit is 0,
      // and the column appears only when it is not 'true'.
      if (!resolve("%PERM_EDIT%").equals("true"))
      {

      print("<header width=\"16px\">");

      print("</header>");
}
      if (!resolve("%PERM_DELETE%").equals("true"))
      {

      print("<header width=\"16px\">");

      print("</header>");
}
      if (!resolve("%PERM_PERMISSION%").equals("true"))
      {

      print("<header width=\"16px\">");

      print("</header>");
}

      {
         // One table item per row of the page fetched by the listobject query; resolve reads the
         // current row's columns inside this loop.
         Loop lLoop94 = newLoop();
         lLoop94.setOver("listobject");
         lLoop94.start();
         while (lLoop94.isTrue()) {

      print("<item value=\"");
      print(resolve("%OBJECT_ID%"));print("\">");

      print("<label image=\"images/icons/page_white_magnify.png\" detailscall=\"");
      print(resolve("%DD_URL%"));print("=DMOObjectDetails&amp;P_MOD_ID=");
      print(resolve("%P_MOD_ID%"));print("&amp;P_OBJ_ID=");
      print(resolve("%OBJECT_ID%"));print("\">");

      print("</label>");

      print("<label detailscall=\"");
      print(resolve("%DD_URL%"));print("=DMOObjectDetails&amp;P_MOD_ID=");
      print(resolve("%P_MOD_ID%"));print("&amp;P_OBJ_ID=");
      print(resolve("%OBJECT_ID%"));print("\">");
      print(resolve("%ATTR1_VALUE%"));
      {
         // Appends the loaded text file content for this attribute id right after its value,
         // inside the same label.
         Loop lLoop74 = newLoop();
         lLoop74.setOver("" + resolve("%ATTR1_ID%") + "_content");
         lLoop74.start();
         while (lLoop74.isTrue()) {
            print(resolve("%CONTENT%"));
         }
         lLoop74.finish();
      }
      print("</label>");

      print("<label>");
      print(resolve("%ATTR2_VALUE%"));
      {
         Loop lLoop78 = newLoop();
         lLoop78.setOver("" + resolve("%ATTR2_ID%") + "_content");
         lLoop78.start();
         while (lLoop78.isTrue()) {
            print(resolve("%CONTENT%"));
         }
         lLoop78.finish();
      }
      print("</label>");

      print("<label>");
      print(resolve("%ATTR3_VALUE%"));
      {
         Loop lLoop82 = newLoop();
         lLoop82.setOver("" + resolve("%ATTR3_ID%") + "_content");
         lLoop82.start();
         while (lLoop82.isTrue()) {
            print(resolve("%CONTENT%"));
         }
         lLoop82.finish();
      }
      print("</label>");

      print("<label>");
      print(resolve("%ATTR4_VALUE%"));
      {
         Loop lLoop86 = newLoop();
         lLoop86.setOver("" + resolve("%ATTR4_ID%") + "_content");
         lLoop86.start();
         while (lLoop86.isTrue()) {
            print(resolve("%CONTENT%"));
         }
         lLoop86.finish();
      }
      print("</label>");

      print("<label>");
      print(resolve("%ATTR5_VALUE%"));
      {
         Loop lLoop90 = newLoop();
         lLoop90.setOver("" + resolve("%ATTR5_ID%") + "_content");
         lLoop90.start();
         while (lLoop90.isTrue()) {
            print(resolve("%CONTENT%"));
         }
         lLoop90.finish();
      }
      print("</label>");
      // Edit, delete and permission labels each appear only when the matching PERM_* text is not
      // 'true', mirroring the header cells above.
      if (!resolve("%PERM_EDIT%").equals("true"))
      {

      print("<label image=\"images/icons/edit.png\" target=\"kpwindowoverlay\" detailscall=\"");
      print(resolve("%DD_URL%"));print("=DMOObjectAddEdit&amp;P_MOD_ID=");
      print(resolve("%P_MOD_ID%"));print("&amp;P_OBJ_ID=");
      print(resolve("%OBJECT_ID%"));print("\">");

      print("</label>");
}
      if (!resolve("%PERM_DELETE%").equals("true"))
      {

      print("<label image=\"images/icons/delete.png\" target=\"kpwindowoverlay\" detailscall=\"");
      print(resolve("%DD_URL%"));print("=DMOObjectDelete&amp;P_MOD_ID=");
      print(resolve("%P_MOD_ID%"));print("&amp;P_OBJ_ID=");
      print(resolve("%OBJECT_ID%"));print("\">");

      print("</label>");
}
      if (!resolve("%PERM_PERMISSION%").equals("true"))
      {

      // The permission link passes the object id as P_OBJECT_ID (not P_OBJ_ID as the other links
      // do) plus ATTR1_VALUE as the object name.
      print("<label image=\"images/icons/lock.png\" detailscall=\"");
      print(resolve("%DD_URL%"));print("=DMOObjectAuthorization&amp;P_MOD_ID=");
      print(resolve("%P_MOD_ID%"));print("&amp;P_OBJECT_ID=");
      print(resolve("%OBJECT_ID%"));print("&amp;P_OBJECT_NAME=");
      print(resolve("%ATTR1_VALUE%"));print("\">");

      print("</label>");
}

      print("</item>");
         }
         lLoop94.finish();
      }

      // The pager label reads like "51-75 of 130 total", using the CURRENTFIRST, CURRENTLAST and
      // TOTAL_ITEMS values computed in loadSection.
      print("<pager index=\"PAGE_INDEX\" position=\"bottom\" pagecall=\"");
      print(resolve("%DD_URL%"));print("=");
      print(resolve("%cddid%"));print("&amp;P_OO_SEARCH=\\%F_SEARCH\\%&amp;MODE=\\%MODE\\%&amp;P_SEARCH_COL=\\%F_DMOSEARCHKEY\\%\" pageindex=\"PAGE_INDEX\" current=\"");
      print(resolve("%PAGE_INDEX%"));print("\" pagesize=\"P_ITEMS_PER_PAGE\" pagerlabel=\"");
      print(resolve("%CURRENTFIRST%"));print("-");
      print(resolve("%CURRENTLAST%"));print(" " + cTranslations[4][iLanguageIdx] + " ");
      print(resolve("%TOTAL_ITEMS%"));print(" " + cTranslations[5][iLanguageIdx] + "\">");

      // First and previous jumps come before the numbered window, and next and last after it; all
      // targets come from the pager block, so none points outside 1..TOTAL_PAGES.
      print("<page page_index=\"1\" label=\"" + cTranslations[6][iLanguageIdx] + "\">");

      print("</page>");

      print("<page page_index=\"");
      print(resolve("%PREV_PAGE%"));print("\" label=\"" + cTranslations[7][iLanguageIdx] + "\">");

      print("</page>");
      {
         // Prints one numbered page link for each value in the listpagenumber window, using the
         // number both as index and label.
         Loop lLoop99 = newLoop();
         lLoop99.setOver("listpagenumber");
         lLoop99.start();
         while (lLoop99.isTrue()) {

      print("<page page_index=\"");
      print(resolve("%PAGER%"));print("\" label=\"");
      print(resolve("%PAGER%"));print("\">");

      print("</page>");
         }
         lLoop99.finish();
      }

      print("<page page_index=\"");
      print(resolve("%NEXT_PAGE%"));print("\" label=\"" + cTranslations[8][iLanguageIdx] + "\">");

      print("</page>");

      print("<page page_index=\"");
      print(resolve("%TOTAL_PAGES%"));print("\" label=\"" + cTranslations[9][iLanguageIdx] + "\">");

      print("</page>");

      // Fixed page size choices; a chosen value returns as P_ITEMS_PER_PAGE, which loadSection
      // stores in session.
      print("<pagesize prefix=\"" + cTranslations[10][iLanguageIdx] + "\">");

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

   @Override
   protected void submitSection()
   {
      // Same role gate as the other sections; a refused caller gets the authorization exception
      // before any redirect is built.
      iAuthRoles = getAnnotation("role");
      if (iAuthRoles != null) {
         String lRole = getRole();
         log4j.info("Current role: " + getRole());
         log4j.info("Required roles: " + iAuthRoles);
         if (lRole == null || lRole.equals("")) {
            throw new CheyenneAuthorizationException(
               "Unauthorized for this dialogue. No active role found...");
         }
         if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
            throw new CheyenneAuthorizationException(
               "Unauthorized for this dialogue");
         }
      }
      iLanguageIdx = getLanguageIdx(cLanguages);


      // The comma-wrapped list matches only the exact targets "search" and "Submit"; the redirect
      // carries the search text, mode and search column back to this dialog, URL-escaped.
      if (",search,Submit,".contains("," + getTarget() + ","))
      {
         Redirect lRedirect111 = newRedirect();
         lRedirect111.start();
         // F_SEARCH and F_DMOSEARCHKEY are the form fields printed by dialogSection and become
         // P_OO_SEARCH and P_SEARCH_COL on the next load; targets matching neither list produce no
         // redirect.
         lRedirect111.append("cddid=" + resolve("%cddid%", Dialog.ESCAPING.URL) + "&P_OO_SEARCH=" + resolve("%F_SEARCH%", Dialog.ESCAPING.URL) + "&MODE=" + resolve("%MODE%", Dialog.ESCAPING.URL) + "&P_SEARCH_COL=" + resolve("%F_DMOSEARCHKEY%", Dialog.ESCAPING.URL) + "");lRedirect111.finish();

      }
      else
         if (",NMD_1,NMD_3,COP_1,COP_3,".contains("," + getTarget() + ","))
         {
            // For the four listed targets, redirects back with the "cannot add" message from row
            // 11 in the current language as FEEDBACK_ERROR, encoded as UTF-8 for the URL.
            Redirect lRedirect112 = newRedirect();
            lRedirect112.start();
            lRedirect112.append("cddid=" + resolve("%cddid%", Dialog.ESCAPING.URL) + "&MODE=" + resolve("%MODE%", Dialog.ESCAPING.URL) + "&FEEDBACK_ERROR=" + URLEncoder.encode(cTranslations[11][iLanguageIdx], StandardCharsets.UTF_8) + "");lRedirect112.finish();

         }
   }

   //-----------------------------------------------------------------
   // Language tables
   //-----------------------------------------------------------------

   private final static String[] cLanguages =
   {
      null, "nl", "en"
   };

   /**
    * Each row is a key followed by the Dutch and English text, and rows are addressed by index (0
    * caption through 11 error message), so inserting a row shifts every later index; the &lt; and
    * &gt; entries are already escaped because they are printed into XML attributes.
    */
   private final static String[][] cTranslations =
   {
      {
         "DMOObjectInfo.cap","Info",""
      },
      {
         "DMONew.btn","Toevoegen","Add"
      },
      {
         "DMOObjectSearchkKey.sn","Zoekveld","Search field"
      },
      {
         "Keyword.sn","Zoekterm","Search"
      },
      {
         "PageFrom","van","of"
      },
      {
         "PageTotal","totaal","total"
      },
      {
         "PageFirst.cmd","&lt;&lt;","&lt;&lt;"
      },
      {
         "PagePrevious.cmd","&lt;","&lt;"
      },
      {
         "PageNext.cmd","&gt;","&gt;"
      },
      {
         "PageLast.cmd","&gt;&gt;","&gt;&gt;"
      },
      {
         "PageSize","Aantal items per pagina:","Number of entries per page:"
      },
      {
         "DMOCouldNotAddObject.msg","Dit object kan niet toegevoegd worden","Cannot add this object"
      }
   };
}
