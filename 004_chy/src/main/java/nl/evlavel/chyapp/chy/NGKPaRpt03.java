/*
 * Builds a paged, sortable list of objects for one fixed model and renders it as dialog XML. The
 * engine is expected to run loadSection before dialogSection: loadSection runs queries whose
 * column values and OUT parameters become the variables that dialogSection resolves by name. Those
 * variables include the headers, the object rows, the paging counters and the pager page numbers.
 * All three sections repeat the same role check and set the language index from cLanguages, which
 * selects a column of cTranslations. submitSection only redirects back to this dialog for the
 * search and Submit targets.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Object-based list
 */
public class NGKPaRpt03 extends Dialog {

  /**
   * Column of cTranslations for the current language, set at the start of every section before any
   * translated text is printed.
   */
  private int iLanguageIdx;
  /**
   * Comma-separated role list from the "role" annotation; null means the dialog has no role
   * restriction.
   */
  private String iAuthRoles;
  private static Logger log4j;

  static {
    // Created once per class, shared by all instances, and used only for the role log lines.
    log4j = Log4jUtil.createLogger();
  }

  /*
   * Set legacy mode to false
   */
  protected void initialize() {
    setLegacyMode(false);
  }

  /**
   * Loading section to load data object
   */
  protected void loadSection() {
    /*
     * Test authorisation
     */
    iAuthRoles = getAnnotation("role");
    // Membership is tested by wrapping both sides in commas, so only whole entries match: with
    // roles "admin,editor" and role "edit", ",admin,editor," does not contain ",edit,", and the
    // exception is thrown.
    if(iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if((lRole == null) || (lRole.equals(""))) throw new CheyenneAuthorizationException("Unauthorized for this "
        + "dialogue. No active role found...");
      if(!("," + iAuthRoles + ",").contains("," + lRole + ",")) throw new CheyenneAuthorizationException(
        "Unauthorized for this dialogue");
    }
    /*
     * Set language indexer
     */
    iLanguageIdx = getLanguageIdx(cLanguages);
    Assign lAssign1 = newAssign();
    lAssign1.start();
    // Each feedback variable is re-assigned from its own current value, resolved with no escaping.
    lAssign1.assign("FEEDBACK_OK", "" + resolve("%FEEDBACK_OK%", Dialog.ESCAPING.NONE) + "");
    lAssign1.assign("FEEDBACK_ERROR", "" + resolve("%FEEDBACK_ERROR%", Dialog.ESCAPING.NONE) + "");
    lAssign1.finish();
    
    Assign lAssign2 = newAssign();
    lAssign2.start();
    lAssign2.assign("P_MOD_ID", "1817");
    lAssign2.finish();
    
    Assign lAssign3 = newAssign();
    lAssign3.start();
    lAssign3.assign("P_RELATIE_ID", "2430");
    lAssign3.finish();
    
    Sql lSql4 = newSql();
    lSql4.start();
    lSql4.append("SELECT\n");
    // decode maps a stored 0 to 'true' and any other value to 'false'; dialogSection later
    // compares these exact strings.
    lSql4.append("decode(perm_view, 0, 'true', 'false')	PERM_VIEW,\n");
    lSql4.append("decode(perm_add, 0, 'true', 'false')	PERM_ADD,\n");
    lSql4.append("model_name,\n");
    lSql4.append("attr1_value HEADER1,\n");
    // max() reduces the display-type lookup to a single value so it can be used as a scalar
    // column; HEADER1_TYPE..HEADER5_TYPE become the display types bound into listobject.
    lSql4.append("(select max(d.displaytype_name) from xam_displaytype d, xam_context_question c, dmo_model m\n");
    lSql4.append("where m.context_id = c.context_id and d.displaytype_id = c.displaytype_id\n");
    lSql4.append("and c.question_id = attr1_id) header1_type,\n");
    lSql4.append("attr2_value HEADER2,\n");
    lSql4.append("(select max(d.displaytype_name) from xam_displaytype d, xam_context_question c, dmo_model m\n");
    lSql4.append("where m.context_id = c.context_id and d.displaytype_id = c.displaytype_id\n");
    lSql4.append("and c.question_id = attr2_id) header2_type,\n");
    lSql4.append("attr3_value HEADER3,\n");
    lSql4.append("(select max(d.displaytype_name) from xam_displaytype d, xam_context_question c, dmo_model m\n");
    lSql4.append("where m.context_id = c.context_id and d.displaytype_id = c.displaytype_id\n");
    lSql4.append("and c.question_id = attr3_id) header3_type,\n");
    lSql4.append("attr4_value HEADER4,\n");
    lSql4.append("(select max(d.displaytype_name) from xam_displaytype d, xam_context_question c, dmo_model m\n");
    lSql4.append("where m.context_id = c.context_id and d.displaytype_id = c.displaytype_id\n");
    lSql4.append("and c.question_id = attr4_id) header4_type,\n");
    lSql4.append("attr5_value HEADER5,\n");
    lSql4.append("(select max(d.displaytype_name) from xam_displaytype d, xam_context_question c, dmo_model m\n");
    lSql4.append("where m.context_id = c.context_id and d.displaytype_id = c.displaytype_id\n");
    lSql4.append("and c.question_id = attr5_id) header5_type\n");
    // Bind values are queued before the text holding their placeholder, and their order must match
    // the order of the "?" marks: here the model id comes first, then the user id.
    lSql4.addParameters(resolve("%P_MOD_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql4.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql4.append("FROM TABLE(DMO_MODELS.modeldetailsbyid(?, ?))\n");
    lSql4.finish();
    
    Assign lAssign5 = newAssign();
    // The sort expression defaults to UPPER(ATTR1_VALUE); the header sort keys printed in
    // dialogSection (ATTR1_VALUE..ATTR5_VALUE) are column aliases of listobject.
    lAssign5.setDefault("UPPER(ATTR1_VALUE)");
    lAssign5.start();
    lAssign5.assign("SORT", "" + resolve("%SORT%", Dialog.ESCAPING.NONE) + "");
    lAssign5.finish();
    
    Assign lAssign6 = newAssign();
    // Paging starts at page 1 with 25 items per page; 25 is one of the page-size choices offered
    // in the pager.
    lAssign6.setDefault("1");
    lAssign6.start();
    lAssign6.assign("PAGE_INDEX", "" + resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE) + "");
    lAssign6.finish();

    Assign lAssign7 = newAssign();
    lAssign7.setDefault("25");
    lAssign7.start();
    lAssign7.assign("ITEMS_PER_PAGE", "" + resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE) + "");
    lAssign7.finish();

    // The id "listobject" is the name that dialogSection loops over to print one item per row.
    Sql lSql8 = newSql();
    lSql8.setId("listobject");
    lSql8.start();
    // Three query levels are needed: the innermost sorts, the middle one numbers the sorted rows
    // with ROWNUM, and the outer one filters on that number. ROWNUM is assigned before ORDER BY
    // within a single level, so filtering on it directly would not follow the sort order.
    lSql8.append("SELECT t.* FROM (\n");
    lSql8.append("SELECT\n");
    lSql8.append("s.*,\n");
    lSql8.append("ROWNUM rnum FROM (\n");
    lSql8.append("SELECT\n");
    lSql8.append("obj.OBJECT_ID,\n");
    lSql8.append("obj.OBJECT_NAME,\n");
    lSql8.append("obj.OWNER,\n");
    lSql8.append("decode(obj.perm_edit, 0, 'true', 'false')	PERM_EDIT,\n");
    lSql8.append("decode(obj.perm_delete, 0, 'true', 'false')	PERM_DELETE,\n");
    lSql8.append("decode(obj.perm_permission, 0, 'true', 'false')	PERM_PERMISSION,\n");
    // Rows with no ATTR1_VALUE fall back to OBJECT_NAME, so the first column and the default sort
    // never see an empty label from a named object.
    lSql8.append("nvl(obj.ATTR1_VALUE,obj.OBJECT_NAME) ATTR1_VALUE,\n");
    // The header display type is bound here; when it is 'Valuta', the value is reformatted with
    // two decimals and trimmed of the sign padding that to_char adds. For example, "1234.5"
    // becomes "1234.50", while any other type passes the raw value through.
    lSql8.addParameters(resolve("%HEADER2_TYPE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql8.append("decode(?, 'Valuta', trim(to_char(to_number(obj.ATTR2_VALUE),'99999999999.99')),attr2_value) ATTR2_VALUE,\n");
    lSql8.addParameters(resolve("%HEADER3_TYPE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql8.append("decode(?, 'Valuta', trim(to_char(to_number(obj.ATTR3_VALUE),'99999999999.99')),attr3_value) ATTR3_VALUE,\n");
    lSql8.addParameters(resolve("%HEADER4_TYPE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql8.append("decode(?, 'Valuta', trim(to_char(to_number(obj.ATTR4_VALUE),'99999999999.99')),attr4_value) ATTR4_VALUE,\n");
    lSql8.addParameters(resolve("%HEADER5_TYPE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql8.append("decode(?, 'Valuta', trim(to_char(to_number(obj.ATTR5_VALUE),'99999999999.99')),attr5_value) ATTR5_VALUE,\n");    
    lSql8.append("obj.CREATED_BY,\n");
    lSql8.append("obj.CREATED_DATE,\n");
    lSql8.append("obj.MODIFIED_DATE,\n");
    lSql8.append("obj.ORG_ID,\n");
    lSql8.append("obj.DEFAULT_DOCUMENT_ID,\n");
    // The analytic count is computed before paging, so every returned row carries the total number
    // of matching objects; this is the COUNTALL value read by the pager block.
    lSql8.append("COUNT (*) OVER () countall\n");
    lSql8.append("FROM\n");
    lSql8.addParameters(resolve("%P_MOD_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql8.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    // The two CASTs receive the model id and the user id, bound in that order on the previous two
    // lines.
    lSql8.append("TABLE (DMO_OBJECTS.OBJECTLIST(CAST(? AS NUMBER), CAST(? AS NUMBER))) obj\n");
    /*
     * Indien ook deze adressen moeten worden, deze regel uitzetten:
     */
    lSql8.append("WHERE OBJECT_ID NOT IN (SELECT a.OBJ_ID FROM DMO_OBJECTOBJECT a, DMO_OBJECT b WHERE MM_ID='2430' AND a.OBJ_REL_ID=b.entity_id and b.obj_active=1)\n");
    // The ORDER BY target is concatenated into the text rather than bound, because a column name
    // cannot be a bind parameter.
    lSql8.append("ORDER BY " + resolveColumnName("SORT") + "\n");
    lSql8.append(") s\n");
    lSql8.append(") t\n");
    // Four binds in the order page, size, page, size fill the range check. Page 3 with 25 per page
    // keeps RNUM 51 through 75.
    lSql8.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql8.addParameters(resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql8.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql8.addParameters(resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql8.append("WHERE t.RNUM >= ((? - 1)*?+1) AND t.RNUM <= (?*?)\n");
    lSql8.finish();
    
    // An anonymous PL/SQL block derives the pager values from COUNTALL, PAGE_INDEX and
    // ITEMS_PER_PAGE. It returns them as OUT parameters whose names match the variables resolved
    // in dialogSection.
    Sql lSql9 = newSql();
    lSql9.start();
    lSql9.append("DECLARE\n");
    lSql9.append("nextpage number;\n");
    lSql9.append("prevpage number;\n");
    lSql9.append("totalpages number;\n");
    lSql9.append("totalitems number;\n");
    lSql9.append("pagerstart number;\n");
    lSql9.append("pagerend number;\n");
    lSql9.append("currentlast number;\n");
    lSql9.append("currentfirst number;\n");
    lSql9.append("BEGIN\n");
    lSql9.addParameters(resolve("%COUNTALL%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    // nvl turns a missing count into 0, so an empty list still yields valid paging values.
    lSql9.append("totalitems := nvl(TO_NUMBER(LIST_ELEMENT(?, 1, ',')),0);\n");
    lSql9.addParameters(resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    // totalpages is the ceiling of items over page size, but never below 1: 60 items at 25 per
    // page gives 3, and 0 items gives 1.
    lSql9.append("totalpages := nvl(GREATEST(CEIL(totalitems/?),1),1);\n");
    lSql9.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql9.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    // The previous and next pages are clamped to the range 1..totalpages: page 1 keeps prevpage 1,
    // and page 3 of 3 keeps nextpage 3.
    lSql9.append("if(? > 1) then prevpage := ?-1; else prevpage := 1; end if;\n");
    lSql9.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql9.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql9.append("if(? < totalpages) then nextpage := ?+1; else nextpage := totalpages; end if;\n");
    lSql9.addParameters("TOTAL_ITEMS", Sql.InOutType.OUT);
    lSql9.append("? := totalitems;\n");
    lSql9.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql9.addParameters(resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    // The first shown item is (page-1)*size+1, forced to 0 when the list is empty, so the label
    // reads "0-0".
    lSql9.append("currentfirst := (? - 1)*?+1;\n");
    lSql9.append("if totalitems = 0 then\n");
    lSql9.append("currentfirst := totalitems;\n");
    lSql9.append("end if;\n");
    lSql9.addParameters("CURRENTFIRST", Sql.InOutType.OUT);
    lSql9.append("? := currentfirst;\n");
    lSql9.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql9.addParameters(resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    // The last shown item is page*size, capped at the total: page 3 of 60 items at 25 per page
    // gives 51 through 60.
    lSql9.append("currentlast := (?*?);\n");
    lSql9.append("if totalitems < currentlast  then\n");
    lSql9.append("currentlast := totalitems;\n");
    lSql9.append("end if;\n");
    lSql9.addParameters("CURRENTLAST", Sql.InOutType.OUT);
    lSql9.append("? := currentlast;\n");
    lSql9.addParameters("TOTAL_PAGES", Sql.InOutType.OUT);
    lSql9.append("? := totalpages;\n");
    lSql9.addParameters("PREV_PAGE", Sql.InOutType.OUT);
    lSql9.append("? := prevpage;\n");
    lSql9.addParameters("NEXT_PAGE", Sql.InOutType.OUT);
    lSql9.append("? := nextpage;\n");
    /* Pager bepalen */
    lSql9.append("if (totalpages <= 5) then\n");
    lSql9.append("pagerstart := 1;\n");
    lSql9.append("pagerend := totalpages;\n");
    lSql9.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql9.append("elsif(? <= 2) then\n");
    lSql9.append("pagerstart := 1;\n");
    lSql9.append("pagerend := 5;\n");
    lSql9.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql9.append("elsif (? >= (totalpages-1)) then\n");
    lSql9.append("pagerstart := totalpages-4;\n");
    lSql9.append("pagerend := totalpages;\n");
    lSql9.append("else\n");
    lSql9.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql9.append("pagerstart := ?-2;\n");
    lSql9.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql9.append("pagerend := ?+2;\n");
    lSql9.append("end if;\n");
    lSql9.addParameters("FIRST_PAGE", Sql.InOutType.OUT);
    lSql9.append("? := pagerstart;\n");
    lSql9.addParameters("LAST_PAGE", Sql.InOutType.OUT);
    lSql9.append("? := pagerend;\n");
    lSql9.append("END;\n");
    lSql9.finish();
    
    Sql lSql10 = newSql();
    lSql10.setId("listpagenumber");
    lSql10.start();
    lSql10.append("SELECT\n");
    lSql10.append("COLUMN_VALUE	PAGER\n");
    // FIRST_PAGE and LAST_PAGE come from the OUT parameters of the block above, so that block has
    // to run first.
    lSql10.addParameters(resolve("%FIRST_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql10.addParameters(resolve("%LAST_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql10.append("FROM TABLE(LIST_NUMBER(?, ?))\n");
    lSql10.finish();
  }

  /**
   * Dialog section
   */
  protected void dialogSection() {
    /*
     * Test authorisation
     */
    iAuthRoles = getAnnotation("role");
    if(iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if((lRole == null) || (lRole.equals(""))) throw new CheyenneAuthorizationException("Unauthorized for this "
        + "dialogue. No active role found...");
      if(!("," + iAuthRoles + ",").contains("," + lRole + ",")) throw new CheyenneAuthorizationException(
        "Unauthorized for this dialogue");
    }
    /*
     * Set language indexer
     */
    iLanguageIdx = getLanguageIdx(cLanguages);
    // The dialog title is translation row 0, the model name and translation row 1, in the language
    // chosen by iLanguageIdx.
    print("<diag revision=\"$Revision: 1.4 $\" name=\"" + cTranslations[0][iLanguageIdx] + " ");
    print(resolve("%MODEL_NAME%"));
    print(" " + cTranslations[1][iLanguageIdx] + "\" klantlogo=\"");
    print(resolve("%COMM_LOGO%"));
    print("\" id=\"");
    print(resolve("%cddid%"));
    print("\" debug=\"");
    print(resolve("%DD_DIAG_DEBUG%"));
    print("\" css=\"");
    // Two-step lookup: %cmode% is resolved first and its value names the CSS variable; a mode
    // value X reads %X_CSS%.
    print(resolve("%" + resolve("%cmode%") + "_CSS%"));
    print("\" user=\"");
    print(resolve("%cusername%"));
    print("\" base=\"");
    print(resolve("%DD_PUB_BASE_URL%"));
    print("/");
    print("\" sub_base=\"");
    print(resolve("%DD_SUB_NAME%"));
    print("\">");
    print("<attrset>");
    print("<attr fieldtype=\"thinstripe\" width=\"100%\">");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    // Sorting calls this same dialog again (DD_URL=cddid) and passes the current SORT value back
    // as its starting value.
    print("<attr fieldtype=\"table_list\" id=\"F_OBJ_ID\" width=\"100%\" sortcall=\"");
    print(resolve("%DD_URL%"));
    print("=");
    print(resolve("%cddid%"));
    print("\" sort=\"");
    print(resolve("%SORT%"));
    print("\">");
    print("<header width=\"16px\">");
    print("</header>");
    print("<header sort=\"ATTR1_VALUE\">");
    print(resolve("%HEADER1%"));
    print("</header>");
    print("<header sort=\"ATTR2_VALUE\">");
    print(resolve("%HEADER2%"));
    print("</header>");
    print("<header sort=\"ATTR3_VALUE\">");
    print(resolve("%HEADER3%"));
    print("</header>");
    print("<header sort=\"ATTR4_VALUE\">");
    print(resolve("%HEADER4%"));
    print("</header>");
    print("<header sort=\"ATTR5_VALUE\">");
    print(resolve("%HEADER5%"));
    print("</header>");
    // These extra header cells are printed under the same PERM_EDIT, PERM_DELETE and
    // PERM_PERMISSION conditions as the per-row icons, which keeps the columns aligned.
    if(!resolve("%PERM_EDIT%").equals("true")) {
      print("<header width=\"16px\">");
      print("</header>");
    }
    if(!resolve("%PERM_DELETE%").equals("true")) {
      print("<header width=\"16px\">");
      print("</header>");
    }
    if(!resolve("%PERM_PERMISSION%").equals("true")) {
      print("<header width=\"16px\">");
      print("</header>");
    }
    // Rows are emitted only when %OBJECT_ID% resolves to non-empty text before the loop starts;
    // otherwise the table has headers and a pager but no items.
    if(!resolve("%OBJECT_ID%").equals("")) {
      Loop lLoop44 = newLoop();
      lLoop44.setOver("listobject");
      lLoop44.start();
      // Inside the loop, every %...% lookup resolves against the current listobject row.
      while(lLoop44.isTrue()) {
        print("<item value=\"");
        print(resolve("%OBJECT_ID%"));
        print("\">");
        print("<label image=\"images/icons/page_white_magnify.png\" detailscall=\"");
        print(resolve("%DD_URL%"));
        print("=DMOObjectDetails&amp;P_MOD_ID=");
        print(resolve("%P_MOD_ID%"));
        print("&amp;P_OBJ_ID=");
        print(resolve("%OBJECT_ID%"));
        print("\">");
        print("</label>");
        print("<label detailscall=\"");
        print(resolve("%DD_URL%"));
        print("=NGKObjectDetails&amp;P_MOD_ID=");
        print(resolve("%P_MOD_ID%"));
        print("&amp;P_OBJ_ID=");
        print(resolve("%OBJECT_ID%"));
        // The details link carries this report's identifier and the current PAGE_INDEX so that the
        // caller's page position travels with the link.
        print("&amp;RPT=PaRpt03&amp;PAGE_INDEX=");
        print(resolve("%PAGE_INDEX%"));
        print("\">");
        print(resolve("%ATTR1_VALUE%"));
        print("</label>");
        print("<label>");
        print(resolve("%ATTR2_VALUE%"));
        print("</label>");
        print("<label>");
        print(resolve("%ATTR3_VALUE%"));
        print("</label>");
        print("<label>");
        print(resolve("%ATTR4_VALUE%"));
        print("</label>");
        print("<label>");
        print(resolve("%ATTR5_VALUE%"));
        print("</label>");
        // The edit, delete and permission icons are printed only when the row's flag is not the
        // string "true". These are the same three conditions that added the extra header cells.
        if(!resolve("%PERM_EDIT%").equals("true")) {
        print("<label image=\"images/icons/edit.png\" target=\"kpwindowoverlay\" detailscall=\"");
        print(resolve("%DD_URL%"));
        print("=DMOObjectAddEdit&amp;P_MOD_ID=");
        print(resolve("%P_MOD_ID%"));
        print("&amp;P_OBJ_ID=");
        print(resolve("%OBJECT_ID%"));
        print("\">");
        print("</label>");
        }             
        if(!resolve("%PERM_DELETE%").equals("true")) {
        print("<label image=\"images/icons/delete.png\" target=\"kpwindowoverlay\" detailscall=\"");
        print(resolve("%DD_URL%"));
        print("=DMOObjectDelete&amp;P_MOD_ID=");
        print(resolve("%P_MOD_ID%"));
        print("&amp;P_OBJ_ID=");
        print(resolve("%OBJECT_ID%"));
        print("\">");
        print("</label>");
        }
        if(!resolve("%PERM_PERMISSION%").equals("true")) {
        print("<label image=\"images/icons/lock.png\" detailscall=\"");
        print(resolve("%DD_URL%"));
        print("=DMOObjectAuthorization&amp;P_MOD_ID=");
        print(resolve("%P_MOD_ID%"));
        print("&amp;P_OBJECT_ID=");
        print(resolve("%OBJECT_ID%"));
        print("&amp;P_OBJECT_NAME=");
        print(resolve("%ATTR1_VALUE%"));
        print("\">");
        print("</label>");
        }             
        print("</item>");
      }
      lLoop44.finish();
    }
    // Page links call this dialog again with PAGE_INDEX set to the chosen page; the label combines
    // CURRENTFIRST, CURRENTLAST and TOTAL_ITEMS from the pager block.
    print("<pager index=\"PAGE_INDEX\" position=\"bottom\" pagecall=\"");
    print(resolve("%DD_URL%"));
    print("=");
    print(resolve("%cddid%"));
    print("\" pageindex=\"PAGE_INDEX\" current=\"");
    print(resolve("%PAGE_INDEX%"));
    print("\" pagesize=\"ITEMS_PER_PAGE\" pagerlabel=\"");
    print(resolve("%CURRENTFIRST%"));
    print("-");
    print(resolve("%CURRENTLAST%"));
    print(" " + cTranslations[2][iLanguageIdx] + " ");
    print(resolve("%TOTAL_ITEMS%"));
    print(" " + cTranslations[3][iLanguageIdx] + "\">");
    // The first-page link is fixed at 1, and the last-page link uses TOTAL_PAGES, which is always
    // at least 1.
    print("<page page_index=\"1\" label=\"" + cTranslations[4][iLanguageIdx] + "\">");
    print("</page>");
    print("<page page_index=\"");
    print(resolve("%PREV_PAGE%"));
    print("\" label=\"" + cTranslations[5][iLanguageIdx] + "\">");
    print("</page>");
    Loop lLoop49 = newLoop();
    lLoop49.setOver("listpagenumber");
    lLoop49.start();
    // One page link is printed per number in FIRST_PAGE..LAST_PAGE, each labelled with its own
    // number.
    while(lLoop49.isTrue()) {
      print("<page page_index=\"");
      print(resolve("%PAGER%"));
      print("\" label=\"");
      print(resolve("%PAGER%"));
      print("\">");
      print("</page>");
    }
    lLoop49.finish();
    print("<page page_index=\"");
    print(resolve("%NEXT_PAGE%"));
    print("\" label=\"" + cTranslations[6][iLanguageIdx] + "\">");
    print("</page>");
    print("<page page_index=\"");
    print(resolve("%TOTAL_PAGES%"));
    print("\" label=\"" + cTranslations[7][iLanguageIdx] + "\">");
    print("</page>");
    // These fixed choices are offered as ITEMS_PER_PAGE values; the default of 25 set in
    // loadSection is one of them.
    print("<pagesize prefix=\"" + cTranslations[8][iLanguageIdx] + "\">");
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
   * Submit section: redirects back to this dialog on the search and Submit targets
   */
  protected void submitSection() {
    /*
     * Test authorisation
     */
    iAuthRoles = getAnnotation("role");
    if(iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if((lRole == null) || (lRole.equals(""))) throw new CheyenneAuthorizationException("Unauthorized for this "
        + "dialogue. No active role found...");
      if(!("," + iAuthRoles + ",").contains("," + lRole + ",")) throw new CheyenneAuthorizationException(
        "Unauthorized for this dialogue");
    }
    /*
     * Set language indexer
     */
    iLanguageIdx = getLanguageIdx(cLanguages);
    // The target must equal "search" or "Submit" exactly, including case; any other target leaves
    // the section without a redirect.
    if(",search,Submit,".contains("," + getTarget() + ",")) {
      Redirect lRedirect61 = newRedirect();
      lRedirect61.start();
      // The dialog id is URL-escaped because it is placed into a query-string parameter.
      lRedirect61.append("cddid=" + resolve("%cddid%", Dialog.ESCAPING.URL) + "");
      lRedirect61.finish();
      return;
    }
  }

  /**
   * Positions match the columns of cTranslations: index 0 lines up with the key column, 1 with
   * Dutch and 2 with English.
   */
  private static final String cLanguages[] = { null, "nl", "en" };

  /**
   * Each row is key, Dutch text, English text, indexed by iLanguageIdx; adding a language means
   * adding one entry here and one column to every row.
   */
  private static final String cTranslations[][] = { { "DMOObjectInfo.cap", "Info", "" },
      { "NGKZonderLeden.cap", "- adressen zonder leden", "- adresses without members" },
      { "PageFrom", "van", "of" }, { "PageTotal", "totaal", "total" }, { "PageFirst.cmd", "&lt;&lt;", "&lt;&lt;" },
      { "PagePrevious.cmd", "&lt;", "&lt;" }, { "PageNext.cmd", "&gt;", "&gt;" },
      { "PageLast.cmd", "&gt;&gt;", "&gt;&gt;" }, { "PageSize", "Aantal items per pagina:", "Number of entries per page:" } };

}
