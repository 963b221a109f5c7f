/*
 * Serves a searchable, paged overview of the rows in xam_form_template as an XML dialog
 * description. loadSection gives the request variables their defaults and runs three Sql steps.
 * The first selects one page of templates. A PL/SQL block then derives the pager numbers from that
 * page and writes them to named variables. The last step lists the page numbers to show.
 * dialogSection prints the XML, looping over the "stmt_10" and "listpagenumber" results and
 * resolving the variables that loadSection produced. submitSection turns a search submit into a
 * redirect back to this dialog carrying the new term, and each of the three sections repeats the
 * same role check first.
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
 * Dialogue XAMFormTemplateOverview
 */
public class XAMFormTemplateOverview extends Dialog {
  /**
   * Column index into each cTranslations row, taken from cLanguages, whose entries line up with
   * those columns.
   */
  private int iLanguageIdx;
  /**
   * Comma-separated roles from the "role" annotation; each section reads it again before its
   * check.
   */
  private String iAuthRoles;

  private static Logger log4j = Log4jUtil.createLogger();

  protected void initialize() {
    setLegacyMode(false);
  }

  /**
   * Sets up the variables and query results that dialogSection reads, so it must run before that
   * section renders.
   */
  protected void loadSection() {
    // Authorization to access the dialogue

    // Get the roles for this dialogue
    // If there are no roles we don't start the authorization check
    iAuthRoles = getAnnotation("role");
    // Wrapping both sides in commas matches whole entries only: with roles "admin,editor" the
    // string ",admin,editor," contains ",editor," but not ",edit,", so role "edit" is rejected.
    // Spaces after the commas would make every check fail.
    if (iAuthRoles != null) {
      String            lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      // If there is no role assigned to current user (no roles are assigned), it is unauthorized
      if (lRole == null || lRole.equals(""))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      // If the current user contains one of the approved roles, it is authorized
      if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
    }

    // Must be set before any cTranslations lookup.
    iLanguageIdx = getLanguageIdx(cLanguages);
    {
    // Each Assign block sets a variable from its own resolved value, with setDefault giving the
    // default. LOCK_USERMANAGEMENT takes the value of EXTERNAL_USERMANAGEMENT, not a variable of
    // its own name.
    Assign lAssign1 = newAssign();
    lAssign1.setDefault("true");
    lAssign1.start();
    lAssign1.assign("LOCK_LIB","" + resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE) + "");
    lAssign1.assign("LOCK_USERMANAGEMENT","" + resolve("%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE) + "");
    lAssign1.finish();
    }
    {
    // "%" as a LIKE pattern matches every name, so with the default search every template is
    // listed.
    Assign lAssign2 = newAssign();
    lAssign2.setDefault("%");
    lAssign2.start();
    lAssign2.assign("P_SEARCH","" + resolve("%P_SEARCH%", Dialog.ESCAPING.NONE) + "");
    lAssign2.finish();
    }
    {
    // Default page size of 10, the first of the pagesize options printed in dialogSection.
    Assign lAssign3 = newAssign();
    lAssign3.setDefault("10");
    lAssign3.start();
    lAssign3.assign("ITEMS_PER_PAGE","" + resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE) + "");
    lAssign3.finish();
    }
    {
    Assign lAssign4 = newAssign();
    lAssign4.setDefault("1");
    lAssign4.start();
    lAssign4.assign("PAGE_INDEX","" + resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE) + "");
    lAssign4.finish();
    }
    // Select one page of form templates
    {
    // Oracle ROWNUM paging: the inner query orders by name, the middle one numbers the rows, and
    // the outer WHERE keeps one page. COUNT(*) OVER () gives the count of all matching rows on
    // every row, before paging. With PAGE_INDEX 3 and ITEMS_PER_PAGE 10 the rows kept are rnum 21
    // to 30.
    Sql lSql5 = newSql();
    lSql5.setId("stmt_10");
    lSql5.start();
    lSql5.append("SELECT tablesel.*\n");
    lSql5.append("FROM (SELECT ordered.*, ROWNUM rnum FROM (SELECT   form_template_id form_id_s, form_template_name form_name_s,\n");
    lSql5.append("form_template_description form_description_s,\n");
    lSql5.append("COUNT (*) OVER () countall\n");
    lSql5.append("FROM xam_form_template\n");
    // Each addParameters call must come in the same order as the "?" it binds in the appended
    // text. Moving an append without its parameters shifts every later binding.
    lSql5.addParameters(resolve("%P_SEARCH%", Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    lSql5.append("WHERE UPPER(form_template_name) LIKE UPPER(?)\n");
    lSql5.append("ORDER BY form_name_s) ordered) tablesel\n");
    lSql5.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    lSql5.addParameters(resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    lSql5.append("WHERE tablesel.rnum >= ((? - 1) * ? + 1)\n");
    lSql5.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    lSql5.addParameters(resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    lSql5.append("AND tablesel.rnum <= (? * ?)\n");
    lSql5.finish();
    }
    {
    // Anonymous block with no id; its OUT parameters write TOTAL_ITEMS, CURRENTFIRST, CURRENTLAST,
    // TOTAL_PAGES, PREV_PAGE, NEXT_PAGE, FIRST_PAGE and LAST_PAGE for dialogSection and the next
    // query.
    Sql lSql6 = newSql();
    lSql6.start();
    lSql6.append("DECLARE\n");
    lSql6.append("nextpage number;\n");
    lSql6.append("prevpage number;\n");
    lSql6.append("totalpages number;\n");
    lSql6.append("totalitems number;\n");
    lSql6.append("pagerstart number;\n");
    lSql6.append("pagerend number;\n");
    lSql6.append("currentlast number;\n");
    lSql6.append("currentfirst number;\n");
    lSql6.append("BEGIN\n");
    // COUNTALL matches the countall column selected by "stmt_10"; nvl turns a null result into 0
    // items.
    lSql6.addParameters(resolve("%COUNTALL%", Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    lSql6.append("totalitems := nvl(TO_NUMBER(LIST_ELEMENT(?, 1, ',')),0);\n");
    lSql6.addParameters(resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    // 23 items at 10 per page give CEIL(2.3) = 3 pages. 0 items give GREATEST(0,1) = 1, so there
    // is always at least one page.
    lSql6.append("totalpages := nvl(GREATEST(CEIL(totalitems/?),1),1);\n");
    lSql6.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    lSql6.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    // The previous page stops at 1 and the next page stops at totalpages, so the arrow links never
    // leave the valid range.
    lSql6.append("if(? > 1) then prevpage := ?-1; else prevpage := 1; end if;\n");
    lSql6.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    lSql6.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    lSql6.append("if(? < totalpages) then nextpage := ?+1; else nextpage := totalpages; end if;\n");
    lSql6.addParameters("TOTAL_ITEMS",Sql.InOutType.OUT);
    lSql6.append("? := totalitems;\n");
    lSql6.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    lSql6.addParameters(resolve("%ITEMS_PER_PAGE%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    // Page 3 of size 10 starts at item 21. With no items it becomes 0, so the label reads "0-0".
    lSql6.append("currentfirst := (? - 1)*?+1;\n");
    lSql6.append("if totalitems = 0 then\n");
    lSql6.append("currentfirst := totalitems;\n");
    lSql6.append("end if;\n");
    lSql6.addParameters("CURRENTFIRST",Sql.InOutType.OUT);
    lSql6.append("? := currentfirst;\n");
    lSql6.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    lSql6.addParameters(resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    // Page 3 of size 10 would end at 30; with 23 items it is capped at 23, giving "21-23".
    lSql6.append("currentlast := (?*?);\n");
    lSql6.append("if totalitems < currentlast  then\n");
    lSql6.append("currentlast := totalitems;\n");
    lSql6.append("end if;\n");
    lSql6.addParameters("CURRENTLAST",Sql.InOutType.OUT);
    lSql6.append("? := currentlast;\n");
    lSql6.addParameters("TOTAL_PAGES",Sql.InOutType.OUT);
    lSql6.append("? := totalpages;\n");
    lSql6.addParameters("PREV_PAGE",Sql.InOutType.OUT);
    lSql6.append("? := prevpage;\n");
    lSql6.addParameters("NEXT_PAGE",Sql.InOutType.OUT);
    lSql6.append("? := nextpage;\n");
    // Chooses a window of up to five page links. With 5 or fewer pages all are shown; pages 1 and
    // 2 show 1 to 5; the last two pages show the final five. Otherwise the current page sits in
    // the middle: with 12 pages, page 7 shows 5 to 9 and page 12 shows 8 to 12.
    lSql6.append("if (totalpages <= 5) then\n");
    lSql6.append("pagerstart := 1;\n");
    lSql6.append("pagerend := totalpages;\n");
    lSql6.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    lSql6.append("elsif(? <= 2) then\n");
    lSql6.append("pagerstart := 1;\n");
    lSql6.append("pagerend := 5;\n");
    lSql6.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    lSql6.append("elsif (? >= (totalpages-1)) then\n");
    lSql6.append("pagerstart := totalpages-4;\n");
    lSql6.append("pagerend := totalpages;\n");
    lSql6.append("else\n");
    lSql6.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    lSql6.append("pagerstart := ?-2;\n");
    lSql6.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    lSql6.append("pagerend := ?+2;\n");
    lSql6.append("end if;\n");
    lSql6.addParameters("FIRST_PAGE",Sql.InOutType.OUT);
    lSql6.append("? := pagerstart;\n");
    lSql6.addParameters("LAST_PAGE",Sql.InOutType.OUT);
    lSql6.append("? := pagerend;\n");
    lSql6.append("END;\n");
    lSql6.finish();
    }
    // Make a list of pages for the pager component
    {
    // Gives one row per page from FIRST_PAGE to LAST_PAGE; the second loop in dialogSection reads
    // each row as PAGER.
    Sql lSql7 = newSql();
    lSql7.setId("listpagenumber");
    lSql7.start();
    lSql7.append("SELECT\n");
    lSql7.append("COLUMN_VALUE\tPAGER\n");
    lSql7.addParameters(resolve("%FIRST_PAGE%", Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    lSql7.addParameters(resolve("%LAST_PAGE%", Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    lSql7.append("FROM TABLE(LIST_NUMBER(?, ?))\n");
    lSql7.finish();
    }
  }

  /**
   * Prints the whole dialog as XML, reading the variables and result sets set up by loadSection.
   */
  protected void dialogSection() {
    // Authorization to access the dialogue

    // Get the roles for this dialogue
    // If there are no roles we don't start the authorization check
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null) {
      String            lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      // If there is no role assigned to current user (no roles are assigned), it is unauthorized
      if (lRole == null || lRole.equals(""))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      // If the current user contains one of the approved roles, it is authorized
      if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
    }


    iLanguageIdx = getLanguageIdx(cLanguages);
    // Row 0 of cTranslations holds the dialog title.
    print("<diag revision=\"$Revision: 1.2 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" klantlogo=\"");
print( resolve("%COMM_LOGO%"));
print("\" id=\"");
print( resolve("%cddid%"));
print("\" css=\"");
// The inner resolve picks the variable name: if cmode resolves to "X", the CSS comes from %X_CSS%.
print( resolve("%" + resolve("%cmode%") + "_CSS%"));
print("\" user=\"");
print( resolve("%cusername%"));
print("\" base=\"");
print( resolve("%DD_PUB_BASE_URL%"));
print("/\" sub_base=\"");
print( resolve("%DD_SUB_NAME%"));
print("\">");
    print("<attrset>");
    // The add button links to the XAMFormTemplateAdd dialog, named with the COREPREFIX value in
    // front.
    print("<attr fieldtype=\"hard_url_button\" id=\"add\" fspan=\"1\" button_label=\"" + cTranslations[1][iLanguageIdx] + "\">");
    print("<content>");
print( resolve("%DD_URL%"));
print("=");
print( resolve("%COREPREFIX%"));
print("XAMFormTemplateAdd");
    print("</content>");
    print("</attr>");
    // The field id F_SEARCH is what submitSection reads back as the new search term.
    print("<attr fieldtype=\"text\" id=\"F_SEARCH\" label=\"" + cTranslations[2][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" lalign=\"right\">");
    print("<content>");
print( resolve("%P_SEARCH%"));
    print("</content>");
    print("</attr>");
    print("<attr fieldtype=\"submit_button\" id=\"search\" button_label=\"" + cTranslations[3][iLanguageIdx] + "\" fspan=\"1\">");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr fieldtype=\"thinstripe\" id=\"streep\" fspan=\"4\">");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    // Five headers for five labels per item: name, description and the questions, edit and delete
    // links. The last three headers are left empty.
    print("<attr fieldtype=\"table_list\" id=\"F_FORM\" fspan=\"4\">");
    print("<header>");
print("" + cTranslations[4][iLanguageIdx] + "");
    print("</header>");
    print("<header>");
print("" + cTranslations[5][iLanguageIdx] + "");
    print("</header>");
    print("<header>");
    print("</header>");
    print("<header>");
    print("</header>");
    print("<header>");
    print("</header>");
    // Runs once per row of "stmt_10"; the column aliases form_id_s, form_name_s and
    // form_description_s resolve as the upper-case variables.
    Loop lLoop39 = newLoop();
    lLoop39.setOver("stmt_10");
    lLoop39.start();
    while (lLoop39.isTrue()) {
      print("<item value=\"");
print( resolve("%FORM_ID_S%"));
print("\">");
      print("<label>");
print( resolve("%FORM_NAME_S%"));
      print("</label>");
      print("<label>");
print( resolve("%FORM_DESCRIPTION_S%"));
      print("</label>");
      // Each of the three link labels passes the row's template id as P_FORM_ID to its target
      // dialog.
      print("<label detailscall=\"");
print( resolve("%DD_URL%"));
print("=");
print( resolve("%COREPREFIX%"));
// "&amp;" is needed because the output is XML; it becomes a plain "&" in the link.
print("XAMFormTemplateQuestion&amp;P_FORM_ID=");
print( resolve("%FORM_ID_S%"));
print("\">");
print("" + cTranslations[6][iLanguageIdx] + "");
      print("</label>");
      print("<label image=\"images/icons/edit.png\" detailscall=\"");
print( resolve("%DD_URL%"));
print("=");
print( resolve("%COREPREFIX%"));
print("XAMFormTemplateEdit&amp;P_FORM_ID=");
print( resolve("%FORM_ID_S%"));
print("\">");
print("" + cTranslations[7][iLanguageIdx] + "");
      print("</label>");
      print("<label image=\"images/icons/delete.png\" detailscall=\"");
print( resolve("%DD_URL%"));
print("=");
print( resolve("%COREPREFIX%"));
print("XAMFormTemplateDelete&amp;P_FORM_ID=");
print( resolve("%FORM_ID_S%"));
print("\">");
print("" + cTranslations[8][iLanguageIdx] + "");
      print("</label>");
      print("</item>");
    }
    lLoop39.finish();
    // Page links call this dialog again with the search term added. The term is URL-escaped
    // because it sits inside a query string, which keeps the filter while paging.
    print("<pager index=\"PAGE_INDEX\" position=\"bottom\" pagecall=\"");
print( resolve("%DD_URL%"));
print("=");
print( resolve("%cddid%"));
print("&amp;P_SEARCH=");
print( resolve("%P_SEARCH%", Dialog.ESCAPING.URL));
print("\" pageindex=\"PAGE_INDEX\" current=\"");
print( resolve("%PAGE_INDEX%"));
print("\" pagesize=\"ITEMS_PER_PAGE\" pagerlabel=\"");
print( resolve("%CURRENTFIRST%"));
print("-");
print( resolve("%CURRENTLAST%"));
// With the values traced above the label reads "21-23 of 23 total".
print(" " + cTranslations[9][iLanguageIdx] + " ");
print( resolve("%TOTAL_ITEMS%"));
print(" " + cTranslations[10][iLanguageIdx] + "\">");
    // Link order is first page, previous, the numbered window, next, then last.
    print("<page page_index=\"1\" label=\"" + cTranslations[11][iLanguageIdx] + "\">");
    print("</page>");
    print("<page page_index=\"");
print( resolve("%PREV_PAGE%"));
print("\" label=\"" + cTranslations[12][iLanguageIdx] + "\">");
    print("</page>");
    // Runs once per row of "listpagenumber", using the same number as both target and label.
    Loop lLoop44 = newLoop();
    lLoop44.setOver("listpagenumber");
    lLoop44.start();
    while (lLoop44.isTrue()) {
      print("<page page_index=\"");
print( resolve("%PAGER%"));
print("\" label=\"");
print( resolve("%PAGER%"));
print("\">");
      print("</page>");
    }
    lLoop44.finish();
    print("<page page_index=\"");
print( resolve("%NEXT_PAGE%"));
print("\" label=\"" + cTranslations[13][iLanguageIdx] + "\">");
    print("</page>");
    print("<page page_index=\"");
print( resolve("%TOTAL_PAGES%"));
print("\" label=\"" + cTranslations[14][iLanguageIdx] + "\">");
    print("</page>");
    // Page size choices; 10 matches the ITEMS_PER_PAGE default.
    print("<pagesize prefix=\"" + cTranslations[15][iLanguageIdx] + "\">");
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
   * Only the "search" and "Submit" targets act; any other target returns with no redirect.
   */
  protected void submitSection() {
    // Authorization to access the dialogue

    // Get the roles for this dialogue
    // If there are no roles we don't start the authorization check
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null) {
      String            lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      // If there is no role assigned to current user (no roles are assigned), it is unauthorized
      if (lRole == null || lRole.equals(""))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      // If the current user contains one of the approved roles, it is authorized
      if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
    }

    iLanguageIdx = getLanguageIdx(cLanguages);
    // The commas around the target list and the target work as in the role check, so only exact
    // target names match.
    if (",search,Submit,".contains("," + getTarget() + ",")) {
      Redirect lRedirect56 = newRedirect();
      lRedirect56.start();
      // Only P_SEARCH is passed, taken from the F_SEARCH field and URL-escaped for the query
      // string.
      lRedirect56.append("cddid=XAMFormTemplateOverview&P_SEARCH=" + resolve("%F_SEARCH%", Dialog.ESCAPING.URL) + "&");
      lRedirect56.finish();
    return;
    }
  }

  /**
   * Entry 0 is null to line up with the key column of each cTranslations row; "nl" and "en" match
   * columns 1 and 2.
   */
  private static final String[] cLanguages = {null, "nl", "en"};
  /**
   * Each row holds a key, then Dutch, then English text. dialogSection refers to rows by position,
   * so adding or reordering rows changes which text appears. The arrow labels are entity-escaped
   * because the text goes straight into XML attributes.
   */
  private static final String[][] cTranslations = {{"XAMFormOverview.cap", "Vragenlijsten", "Forms"},
  {"Add.cmd", "Toevoegen", "Add"},
  {"Keyword.sn", "Zoekterm", "Search"},
  {"Search.cmd", "Zoek", "Search"},
  {"Name.sn", "Naam", "Name"},
  {"Description.sn", "Omschrijving", "Description"},
  {"XAMQuestion.pl", "Vragen", "Questions"},
  {"Edit.cmd", "Wijzig", "Edit"},
  {"Delete.cmd", "Verwijder", "Delete"},
  {"PageFrom", "van", "of"},
  {"PageTotal", "totaal", "total"},
  {"PageFirst.cmd", "&lt;&lt;", "&lt;&lt;"},
  {"PagePrevious.cmd", "&lt;", "&lt;"},
  {"PageNext.cmd", "&gt;", "&gt;"},
  {"PageLast.cmd", "&gt;&gt;", "&gt;&gt;"},
  {"PageSize", "Aantal items per pagina:", "Number of entries per page:"}};
}
