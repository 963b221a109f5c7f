/*
 * Serves a paged, filterable list of archived mails for one instance. loadSection checks the
 * caller's role, looks up permissions, settles the sort and paging values, and runs the list and
 * pager queries. dialogSection turns their results into dialog XML with filter fields, sortable
 * columns, a delete action and a pager. submitSection marks a chosen message as deleted and
 * redirects back with the filter. The sections pass data only through resolved variables, so
 * dialogSection reads columns set by the queries of loadSection and permissions(), such as
 * AUTH_READ, COUNTALL and FIRST_PAGE.
 */
package nl.evlavel.chyapp.chy.mailarchive;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class mail extends Dialog
{
  /**
   * Sets the role annotation that each section reads back; with the single value "user" only a
   * caller whose role is exactly user gets past the role check.
   */
  protected void initialize()
  {
    setLegacyMode(false);
    setAnnotation("role", "user");

  }

  protected void loadSection()
  {
    // annotate Dialog role security
    iAuthRoles = getAnnotation("role");
    // Both sides are wrapped in commas so that only whole entries match: with required roles
    // "user,admin", role "user" finds ",user," in ",user,admin,", but role "use" does not find
    // ",use,".
    if (iAuthRoles != null)
    {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if (lRole == null || lRole.equals("")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      }
      else
      if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }

    // determine language of the dialogue
    this.iLanguageIdx = getLanguageIdx(this.cLanguages);

    // Must run before the AUTH_READ test below, because AUTH_READ is the auth_read column that
    // permissions() selects.
    permissions();

    // Database-specific code
    switch (getDatabaseType())
    {
      default:

    // SORT falls back on newest-first when the request gives none; the value is later placed in
    // the list query's ORDER BY.
    Assign AssignSORT = newAssign();
    AssignSORT.setDefault("create_date desc");
    AssignSORT.start();
    AssignSORT.assign("SORT", "" + resolve("%SORT%", ESCAPING.NONE) + "");
    AssignSORT.finish();

    // remember a changed page size in the session
    if (!resolve("%ITEMS_PER_PAGE%").equals("") && !resolve("%ITEMS_PER_PAGE%").equals(resolve("%ctxITEMS_PER_PAGE%")))
    {
      // The size is kept with session scope, so a page size chosen once still applies on later
      // requests that leave ITEMS_PER_PAGE empty.
      Assign AssignctxITEMS_PER_PAGE = newAssign();
      AssignctxITEMS_PER_PAGE.setScope("session");
      AssignctxITEMS_PER_PAGE.setDefault("10");
      AssignctxITEMS_PER_PAGE.start();
      AssignctxITEMS_PER_PAGE.assign("ctxITEMS_PER_PAGE", "" + resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE) + "");
      AssignctxITEMS_PER_PAGE.finish();
    }

    // With the session value as default, a request without a page size takes the size stored in
    // ctxITEMS_PER_PAGE.
    Assign AssignITEMS_PER_PAGE = newAssign();
    AssignITEMS_PER_PAGE.setDefault("" + resolve("%ctxITEMS_PER_PAGE%", ESCAPING.NONE) + "");
    AssignITEMS_PER_PAGE.start();
    AssignITEMS_PER_PAGE.assign("ITEMS_PER_PAGE", "" + resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE) + "");
    AssignITEMS_PER_PAGE.finish();

    // Page numbering starts at 1; the offset formulas below subtract 1 from this index.
    Assign AssignPAGE_INDEX = newAssign();
    AssignPAGE_INDEX.setDefault("1");
    AssignPAGE_INDEX.start();
    AssignPAGE_INDEX.assign("PAGE_INDEX", "" + resolve("%PAGE_INDEX%", ESCAPING.NONE) + "");
    AssignPAGE_INDEX.finish();

    Assign AssignLIMIT = newAssign();
    AssignLIMIT.setDefault("10");
    AssignLIMIT.start();
    AssignLIMIT.assign("LIMIT", "" + resolve("%LIMIT%", ESCAPING.NONE) + "");
    AssignLIMIT.finish();

    // calculate page offset
    Sql CalculatePageOffset = newSql();
    // Offset is (page index - 1) * page size; for page 3 with 25 items per page that is (3 - 1) *
    // 25 = 50, so the page starts at row 51.
    CalculatePageOffset.start();
    CalculatePageOffset.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
    CalculatePageOffset.addParameters(resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), Sql.InOutType.IN);
    CalculatePageOffset.append("select (kp_util.sanatizenumber(?) - 1)*kp_util.sanatizenumber(?) PAGE_OFFSET\n");
    CalculatePageOffset.finish();

    // A second assign with default 10 gives a page size of 10 when neither the request nor the
    // session supplied one.
    Assign AssignITEMS_PER_PAGEx1 = newAssign();
    AssignITEMS_PER_PAGEx1.setDefault("10");
    AssignITEMS_PER_PAGEx1.start();
    AssignITEMS_PER_PAGEx1.assign("ITEMS_PER_PAGE", "" + resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE) + "");
    AssignITEMS_PER_PAGEx1.finish();

    // filtered and paged list of archived mails, for a user who may read the instance
    if (resolve("%AUTH_READ%").equals("1"))
    {
    // Runs only when the user may read the instance; dialogSection loops over these rows by the id
    // "list", so with no read right the table stays empty.
    Sql SqlList = newSql();
    SqlList.setId("list");
    SqlList.start();
    SqlList.append("SELECT\n");
    // The id is URL-encoded here, so links and the hidden P_MESSAGE_ID carry the encoded form,
    // which the delete update in submitSection matches by encoding the stored id the same way.
    SqlList.append("kp_util.urlencode(message_id) message_id,\n");
    SqlList.append("mail_subject subject,\n");
    SqlList.append("senton create_date,\n");
    SqlList.append("to_char(senton, 'dd-mm-yyyy hh24:mi') create_date_f,\n");
    // Drops the part between angle brackets and then the double quotes, so a header like "Name"
    // <address> is shown as Name followed by a space.
    SqlList.append("replace(regexp_replace(mail_to,'<.+>',''),'\"','') receiver,\n");
    SqlList.append("replace(regexp_replace(mail_from,'<.+>',''),'\"','') sender,\n");
    SqlList.append("replace(regexp_replace(mail_cc,'<.+>',''),'\"','') cc,\n");
    SqlList.append("replace(regexp_replace(mail_bcc,'<.+>',''),'\"','') bcc,\n");
    // decode turns the attachment count into a flag: 0 when the message has no attachment rows, 1
    // otherwise, whatever the number.
    SqlList.append("(select decode(count(*), 0::bigint, 0, 1) from xam_email_doc a where a.message_id = o.message_id and a.is_attachment = 1) cnt_attachment,\n");
    // A window count over the whole filtered result, so every row carries the same total before
    // LIMIT cuts the page; the pager queries read it back as COUNTALL.
    SqlList.append("COUNT (*) OVER () countall\n");
    SqlList.append("FROM xam_email o\n");
    // Rows are limited to the instance's organisation and to messages with deleted = 0 and status
    // = 1, so rows marked deleted in submitSection vanish from the list.
    SqlList.addParameters(resolve("%P_INSTANCE_ID%", ESCAPING.NONE), Sql.InOutType.IN);
    SqlList.append("WHERE organisation_id = kp_util.sanatizenumber(?)\n");
    SqlList.append("and deleted = 0\n");
    SqlList.append("and status = 1\n");
    SqlList.append("AND (\n");
    // Parameters bind to the ? marks in the order they are added, so P_SEARCH is added six times,
    // once before each marker; an empty search passes the is_empty test and skips the five ILIKE
    // matches.
    SqlList.addParameters(resolve("%P_SEARCH%", ESCAPING.NONE), Sql.InOutType.IN);
    SqlList.append("kp_util.is_empty(?) = 1 OR\n");
    SqlList.addParameters(resolve("%P_SEARCH%", ESCAPING.NONE), Sql.InOutType.IN);
    SqlList.append("mail_subject ILIKE '%' || ? || '%' or\n");
    SqlList.addParameters(resolve("%P_SEARCH%", ESCAPING.NONE), Sql.InOutType.IN);
    SqlList.append("mail_to ILIKE '%' || ? || '%' OR\n");
    SqlList.addParameters(resolve("%P_SEARCH%", ESCAPING.NONE), Sql.InOutType.IN);
    SqlList.append("mail_from ILIKE '%' || ? || '%' OR\n");
    SqlList.addParameters(resolve("%P_SEARCH%", ESCAPING.NONE), Sql.InOutType.IN);
    SqlList.append("mail_cc ILIKE '%' || ? || '%' OR\n");
    SqlList.addParameters(resolve("%P_SEARCH%", ESCAPING.NONE), Sql.InOutType.IN);
    SqlList.append("mail_bcc ILIKE '%' || ? || '%'\n");
    SqlList.append(")\n");
    // Two copies of P_ATTACHMENT fill the is_empty and sanatizenumber markers of the next line;
    // only the value 1 restricts the list to mails with at least one attachment row.
    SqlList.addParameters(resolve("%P_ATTACHMENT%", ESCAPING.NONE), Sql.InOutType.IN);
    SqlList.addParameters(resolve("%P_ATTACHMENT%", ESCAPING.NONE), Sql.InOutType.IN);
    SqlList.append("AND (kp_util.is_empty(?) = 1 or (kp_util.sanatizenumber(?) = 1::numeric and exists (select 1 from xam_email_doc a where  a.message_id = o.message_id and a.is_attachment = 1)))\n");
    // Each date bound is added twice for its two markers; comparing trunc(senton) makes both
    // bounds inclusive of the whole day, and an empty bound drops that side of the range.
    SqlList.addParameters(resolve("%P_DATEFROM%", ESCAPING.NONE), Sql.InOutType.IN);
    SqlList.addParameters(resolve("%P_DATEFROM%", ESCAPING.NONE), Sql.InOutType.IN);
    SqlList.append("AND (trunc(senton) >= kp_util.sanatizedate(?) or  kp_util.is_empty(?) = 1)\n");
    SqlList.addParameters(resolve("%P_DATETO%", ESCAPING.NONE), Sql.InOutType.IN);
    SqlList.addParameters(resolve("%P_DATETO%", ESCAPING.NONE), Sql.InOutType.IN);
    SqlList.append("AND (trunc(senton) <= kp_util.sanatizedate(?) or kp_util.is_empty(?) = 1)\n");
    // SORT comes from the table headers' sort names (subject, sender, receiver, cc, create_date,
    // cnt_attachment), which match the column aliases above.
    SqlList.append("ORDER BY " + resolveColumnName("SORT") + "\n");
    // Adds page size, page index and page size in the order of the three markers in LIMIT ? offset
    // ((? - 1) * ?); with 25 per page on page 3 this returns rows 51 to 75.
    SqlList.addParameters(resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), Sql.InOutType.IN);
    SqlList.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
    SqlList.addParameters(resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), Sql.InOutType.IN);
    SqlList.append("LIMIT kp_util.sanatizenumber(?) offset ((kp_util.sanatizenumber(?) - 1)*kp_util.sanatizenumber(?))\n");
    SqlList.finish();
    }

    // Builds the query string the pager links reuse, so moving between pages keeps the sort,
    // instance and all filter values.
    Assign AssignPAGE_CALL = newAssign();
    AssignPAGE_CALL.start();
    AssignPAGE_CALL.assign("PAGE_CALL", "" + resolve("%cddid%", ESCAPING.NONE) + "&SORT=" + resolve("%SORT%", ESCAPING.NONE) + "&P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%", ESCAPING.NONE) + "&P_SEARCH=" + resolve("%P_SEARCH%", ESCAPING.NONE) + "&P_DATETO=" + resolve("%P_DATETO%", ESCAPING.NONE) + "&P_DATEFROM=" + resolve("%P_DATEFROM%", ESCAPING.NONE) + "&P_ATTACHMENT=" + resolve("%P_ATTACHMENT%", ESCAPING.NONE) + "");
    AssignPAGE_CALL.finish();

    // calculate page numbers
    Sql CalculatePages = newSql();
    // Reads the pager figures (current range, total pages, next, previous and the window of page
    // numbers) from kp_util.calculate_pages for the current index, page size and total.
    CalculatePages.start();
    CalculatePages.append("select\n");
    // Takes the first comma-separated element of COUNTALL; since countall repeats one total on
    // every row, that element is the filtered count, and NVL gives '0' when the expression is
    // null.
    CalculatePages.addParameters(resolve("%COUNTALL%", ESCAPING.NONE), Sql.InOutType.IN);
    CalculatePages.append("NVL(kp_util.sanatizenumber(kp_util.LIST_ELEMENT(?, 1, ',')), '0') TOTAL_ITEMS,\n");
    CalculatePages.append("current_first\tCURRENTFIRST,\n");
    CalculatePages.append("current_last\tCURRENTLAST,\n");
    CalculatePages.append("total_pages\t\tTOTAL_PAGES,\n");
    CalculatePages.append("next_page\t\tNEXT_PAGE,\n");
    CalculatePages.append("prev_page\t\tPREV_PAGE,\n");
    CalculatePages.append("pagerstart\t\tFIRST_PAGE,\n");
    CalculatePages.append("pagerend\t\tLAST_PAGE\n");
    CalculatePages.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
    CalculatePages.addParameters(resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), Sql.InOutType.IN);
    CalculatePages.addParameters(resolve("%COUNTALL%", ESCAPING.NONE), Sql.InOutType.IN);
    CalculatePages.append("from kp_util.calculate_pages(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), NVL(kp_util.sanatizenumber(kp_util.LIST_ELEMENT(?, 1, ',')), '0'))\n");
    CalculatePages.finish();

    // page numbers shown in the pager
    Sql SqlListPageNumber = newSql();
    // Yields one row per page number from FIRST_PAGE to LAST_PAGE, which dialogSection loops over
    // by the id "listpagenumber" to draw numbered page links.
    SqlListPageNumber.setId("listpagenumber");
    SqlListPageNumber.start();
    SqlListPageNumber.append("SELECT\n");
    SqlListPageNumber.append("list_number\tPAGER\n");
    SqlListPageNumber.addParameters(resolve("%FIRST_PAGE%", ESCAPING.NONE), Sql.InOutType.IN);
    SqlListPageNumber.addParameters(resolve("%LAST_PAGE%", ESCAPING.NONE), Sql.InOutType.IN);
    SqlListPageNumber.append("FROM kp_util.LIST_NUMBER(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?))\n");
    SqlListPageNumber.finish();
    }
  }

  protected void dialogSection()
  {
    // annotate Dialog role security
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null)
    {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if (lRole == null || lRole.equals("")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      }
      else
      if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }

    // determine language of the dialogue
    this.iLanguageIdx = getLanguageIdx(this.cLanguages);

    // Opens the dialog document; its name comes from translation row 0 in the column picked by
    // iLanguageIdx.
    print("<diag revision=\"$Revision: 1.3 $\" name=\""+this.cTranslations[0][this.iLanguageIdx]+"\" id=\""+resolve("%cddid%")+"\" debug=\""+resolve("%DD_DIAG_DEBUG%")+"\" css=\""+resolve("%%cmode%_CSS%")+"\" user=\""+resolve("%cusername%")+"\" base=\""+resolve("%DD_PUB_BASE_URL%")+"/\" sub_base=\""+resolve("%DD_SUB_NAME%")+"\">");
    print("<attrset>");
    print("<attr fieldtype=\"table_list\" width=\"100%\">");
    print("<header colspan=\"2\">");
    print("Filter");
    print("</header>");
    print("<header colspan=\"2\">");
    print("Gefilterd op");
    print("</header>");
    print("<item value=\"x\" id=\"rsearcha_name\">");
    print("<label colspan=\"2\">");
    print("Vrij zoeken");
    print("</label>");
    print("<label attrset=\"true\" width=\"215px\" colspan=\"2\">");
    // Filter inputs use F_ ids and show the current P_ values; submitSection copies each F_ field
    // back into its P_ parameter on redirect.
    print("<attr fieldtype=\"text\" id=\"F_SEARCH\">");
    print("<content>");
    print("" + resolve("%P_SEARCH%") + "");
    print("</content>");
    print("</attr>");
    print("</label>");
    print("</item>");
    print("<item value=\"x\" id=\"rperiod\">");
    print("<label colspan=\"2\">");
    print("" + this.cTranslations[1][this.iLanguageIdx] + "");
    print("</label>");
    print("<label attrset=\"true\">");
    print("<attr fieldtype=\"date_picker\" id=\"F_DATEFROM\" class=\"input-small\">");
    print("<content>");
    print("" + resolve("%P_DATEFROM%") + "");
    print("</content>");
    print("</attr>");
    print("</label>");
    print("<label attrset=\"true\">");
    print("<attr fieldtype=\"date_picker\" id=\"F_DATETO\" class=\"input-small\">");
    print("<content>");
    print("" + resolve("%P_DATETO%") + "");
    print("</content>");
    print("</attr>");
    print("</label>");
    print("</item>");
    print("<item value=\"x\" id=\"r_attachment\">");
    print("<label colspan=\"2\">");
    print("Alleen met bijlage");
    print("</label>");
    print("<label attrset=\"true\" width=\"215px\" colspan=\"2\">");
    // The checkbox's only value is 1, the one value the list query's attachment filter tests for.
    print("<attr fieldtype=\"checkbox\" id=\"F_ATTACHMENT\">");
    print("<item value=\"1\" label=\"\">");
    print("</item>");
    print("<content>");
    print("" + resolve("%P_ATTACHMENT%") + "");
    print("</content>");
    print("</attr>");
    print("</label>");
    print("</item>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    // The button id search is one of the targets for which submitSection redirects back to the
    // list.
    print("<attr fieldtype=\"submit_button\" id=\"search\" button_label=\"" + this.cTranslations[2][this.iLanguageIdx] + "\" class=\"btn-primary bottom10\" default=\"true\">");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    // The sort link carries the instance and filter parameters so that re-sorting keeps them, and
    // sort marks the current SORT value.
    print("<attr fieldtype=\"table_list\" id=\"MAIL_ID\" width=\"100%\" sortcall=\"" + resolve("%DD_URL%") + "=" + resolve("%cddid%") + "&amp;P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%") + "&amp;P_SEARCH=" + resolve("%P_SEARCH%") + "&amp;P_DATETO=" + resolve("%P_DATETO%") + "&amp;P_DATEFROM=" + resolve("%P_DATEFROM%") + "&amp;P_ATTACHMENT=" + resolve("%P_ATTACHMENT%") + "\" sort=\"" + resolve("%SORT%") + "\">");
    print("<header sort=\"subject\" width=\"35%\">");
    print("" + this.cTranslations[3][this.iLanguageIdx] + "");
    print("</header>");
    print("<header sort=\"sender\">");
    print("" + this.cTranslations[4][this.iLanguageIdx] + "");
    print("</header>");
    print("<header sort=\"receiver\">");
    print("" + this.cTranslations[5][this.iLanguageIdx] + "");
    print("</header>");
    print("<header sort=\"cc\">");
    print("CC");
    print("</header>");
    print("<header sort=\"create_date\">");
    print("" + this.cTranslations[6][this.iLanguageIdx] + "");
    print("</header>");
    print("<header sort=\"cnt_attachment\">");
    print("" + this.cTranslations[7][this.iLanguageIdx] + "");
    print("</header>");
    print("<header>");
    print("</header>");
    // Emits one table row per row of the "list" query; inside the loop %MESSAGE_ID%, %SUBJECT% and
    // the rest resolve to that row's columns.
    Loop listLoop = newLoop();
    listLoop.setOver("list");
    listLoop.start();
    while(listLoop.isTrue())
    {
    print("<item value=\"" + resolve("%MESSAGE_ID%") + "\">");
    // Clicking the subject opens mailarchive.mail_view for the encoded message id within the same
    // instance.
    print("<label detailscall=\"" + resolve("%DD_URL%") + "=mailarchive.mail_view&amp;P_MESSAGE_ID=" + resolve("%MESSAGE_ID%") + "&amp;P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%") + "\">");
    print("" + resolve("%SUBJECT%") + "");
    print("</label>");
    print("<label>");
    print("" + resolve("%SENDER%") + "");
    print("</label>");
    print("<label>");
    print("" + resolve("%RECEIVER%") + "");
    print("</label>");
    print("<label chopSize=\"20\">");
    print("" + resolve("%CC%") + "");
    print("</label>");
    print("<label nowrap=\"true\">");
    print("" + resolve("%CREATE_DATE_F%") + "");
    print("</label>");
    // The attachment icon appears only when the flag is neither "0" nor empty; an empty cell of
    // the same width keeps the columns aligned.
    if (!resolve("%CNT_ATTACHMENT%").equals("0") && !resolve("%CNT_ATTACHMENT%").equals(""))
    {
      print("<label width=\"16px\" detailscall=\"" + resolve("%DD_URL%") + "=mailarchive.mail_view&amp;P_MESSAGE_ID=" + resolve("%MESSAGE_ID%") + "&amp;P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%") + "\" linkclass=\"icon-ok\" tooltip=\"Een of meerdere bijlagen\">");
      print("</label>");
    }
    else
    {
      print("<label width=\"16px\">");
      print("</label>");
    }
    // The delete icon appears only with AUTH_UPDATE = 1. Its click puts the row's encoded id into
    // the hidden P_MESSAGE_ID field before calling verifyDelete with the delete target.
    if (resolve("%AUTH_UPDATE%").equals("1"))
    {
      print("<label onclick=\"document.getElementById(&apos;P_MESSAGE_ID&apos;).value=&apos;" + resolve("%MESSAGE_ID%") + "&apos;;verifyDelete( &apos;delete&apos;, this );\" width=\"16px\" linkclass=\"icon-trash\" tooltip=\"" + this.cTranslations[8][this.iLanguageIdx] + "\">");
      print("</label>");
    }
    else
    {
      print("<label>");
      print("</label>");
    }
    print("</item>");
    }
    listLoop.finish();
    // The pager label joins range, words and total, so in Dutch page 2 of 120 items at 25 per page
    // reads "26-50 van 120 totaal".
    print("<pager index=\"PAGE_INDEX\" position=\"bottom\" pagecall=\"" + resolve("%DD_URL%") + "=" + resolve("%PAGE_CALL%") + "\" pageindex=\"PAGE_INDEX\" current=\"" + resolve("%PAGE_INDEX%") + "\" pagesize=\"ITEMS_PER_PAGE\" pagerlabel=\"" + resolve("%CURRENTFIRST%") + "-" + resolve("%CURRENTLAST%") + " " + this.cTranslations[9][this.iLanguageIdx] + " " + resolve("%TOTAL_ITEMS%") + " " + this.cTranslations[10][this.iLanguageIdx] + "\">");
    print("<page id=\"first\" page_index=\"1\" label=\"" + this.cTranslations[11][this.iLanguageIdx] + "\">");
    print("</page>");
    print("<page id=\"prev\" page_index=\"" + resolve("%PREV_PAGE%") + "\" label=\"" + this.cTranslations[12][this.iLanguageIdx] + "\">");
    print("</page>");
    // Numbered links come from the listpagenumber rows, placed between the first/previous and
    // next/last links.
    Loop listpagenumberLoop = newLoop();
    listpagenumberLoop.setOver("listpagenumber");
    listpagenumberLoop.start();
    while(listpagenumberLoop.isTrue())
    {
    print("<page page_index=\"" + resolve("%PAGER%") + "\" label=\"" + resolve("%PAGER%") + "\">");
    print("</page>");
    }
    listpagenumberLoop.finish();
    print("<page id=\"next\" page_index=\"" + resolve("%NEXT_PAGE%") + "\" label=\"" + this.cTranslations[13][this.iLanguageIdx] + "\">");
    print("</page>");
    print("<page id=\"last\" page_index=\"" + resolve("%TOTAL_PAGES%") + "\" label=\"" + this.cTranslations[14][this.iLanguageIdx] + "\">");
    print("</page>");
    // Offers the four page sizes; a chosen size arrives as ITEMS_PER_PAGE and is stored in the
    // session by loadSection.
    print("<pagesize prefix=\"" + this.cTranslations[15][this.iLanguageIdx] + "\">");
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
    // Holds the message id that the delete icon's click sets, so submitSection can resolve it as
    // P_MESSAGE_ID.
    print("<attr fieldtype=\"hidden\" id=\"P_MESSAGE_ID\">");
    print("</attr>");
    print("</attrset>");
    print("</diag>");
  }

  /** Looks up the instance's authorisation context and the current user's permissions on it. */
  private void permissions()
  {
    // look up the authorisation context of the instance
    Sql SqlInstance = newSql();
    // Must run before getauth_l, whose second parameter is the P_AUTH_CONTEXT_ID column selected
    // here.
    SqlInstance.start();
    SqlInstance.addParameters(resolve("%P_INSTANCE_ID%", ESCAPING.NONE), Sql.InOutType.IN);
    SqlInstance.append("SELECT context_id P_AUTH_CONTEXT_ID from xam_instance where instance_id = kp_util.sanatizenumber(?)\n");
    SqlInstance.finish();
    // permissions of the current user
    Sql Sqlgetauth_l = newSql();
    // Passes user id, context id and instance id in the order of the three markers of
    // get_permissions; the selected auth_ columns are read later as AUTH_READ and AUTH_UPDATE.
    Sqlgetauth_l.setId("getauth_l");
    Sqlgetauth_l.start();
    Sqlgetauth_l.append("SELECT\n");
    Sqlgetauth_l.append("auth_create,\n");
    Sqlgetauth_l.append("auth_read,\n");
    Sqlgetauth_l.append("auth_update,\n");
    Sqlgetauth_l.append("auth_inactive,\n");
    Sqlgetauth_l.append("auth_delete\n");
    Sqlgetauth_l.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
    Sqlgetauth_l.addParameters(resolve("%P_AUTH_CONTEXT_ID%", ESCAPING.NONE), Sql.InOutType.IN);
    Sqlgetauth_l.addParameters(resolve("%P_INSTANCE_ID%", ESCAPING.NONE), Sql.InOutType.IN);
    Sqlgetauth_l.append("FROM xam_contexts.get_permissions(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), kp_util.sanatizenumber(?))\n");
    Sqlgetauth_l.finish();
  }

  protected void submitSection()
  {
    // annotate Dialog role security
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null)
    {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if (lRole == null || lRole.equals("")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      }
      else
      if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }

    // determine language of the dialogue
    this.iLanguageIdx = getLanguageIdx(this.cLanguages);

    // mark the selected message as deleted
    if (",delete,".contains("," + getTarget() + ","))
    {
      // Runs permissions() here so that AUTH_UPDATE is resolved within this section before it is
      // tested.
      permissions();

      if (resolve("%AUTH_UPDATE%").equals("1"))
      {
        Sql deleteUpdate = newSql();
        deleteUpdate.start();
        deleteUpdate.addParameters(resolve("%P_MESSAGE_ID%", ESCAPING.NONE), Sql.InOutType.IN);
        deleteUpdate.addParameters(resolve("%P_INSTANCE_ID%", ESCAPING.NONE), Sql.InOutType.IN);
        // Only sets deleted to 1, so the row stays in the table and the list query's deleted = 0
        // filter hides it; the organisation_id test keeps the update within the current instance.
        deleteUpdate.append("update xam_email set deleted=1 where kp_util.urlencode(message_id) = ? and organisation_id = kp_util.sanatizenumber(?)\n");
        deleteUpdate.finish();
      }
    }

    // redirect back to the list with the current filter
    if (",search,submit,Submit,delete,".contains("," + getTarget() + ","))
    {
      // Redirects back to the list, copying the submitted F_ filter fields into P_ parameters with
      // URL escaping and keeping page index, sort and instance.
      Redirect listRedirect = newRedirect();
      listRedirect.start();
      listRedirect.append("cddid=" + resolve("%cddid%", ESCAPING.URL) + "&cmode=" + resolve("%cmode%", ESCAPING.URL) + "&SEARCH=true&P_SEARCH=" + resolve("%F_SEARCH%", ESCAPING.URL) + "&P_ATTACHMENT=" + resolve("%F_ATTACHMENT%", ESCAPING.URL) + "&PAGE_INDEX=" + resolve("%PAGE_INDEX%", ESCAPING.URL) + "&SORT=" + resolve("%SORT%", ESCAPING.URL) + "&P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%", ESCAPING.URL) + "&P_DATEFROM=" + resolve("%F_DATEFROM%", ESCAPING.URL) + "&P_DATETO=" + resolve("%F_DATETO%", ESCAPING.URL) + "");
      listRedirect.finish();
    }
  }

  /**
   * Column of cTranslations for the dialog's language, set again at the start of each section by
   * getLanguageIdx.
   */
  private int iLanguageIdx;
  /**
   * Comma-separated list of roles allowed into this dialog, read from the "role" annotation set in
   * initialize.
   */
  private String iAuthRoles;

  /**
   * Positions line up with the columns of each cTranslations row: 0 with a null entry, 1 with
   * "nl", 2 with "en".
   */
  private static final String[] cLanguages = {null, "nl", "en"};

  /**
   * Each row holds a key in column 0 followed by the Dutch and English texts; the row number is
   * the index the dialog XML uses.
   */
  private static final String[][] cTranslations = {
      /* 0 */  {"Mail.lbl", "Correspondentie", "Datum"}
      /* 1 */, {"ReportPeriodSelect.lbl", "ReportPeriodSelect.lbl", "ReportPeriodSelect.lbl"}
      /* 2 */, {"Search.cmd", "Zoek", "Search"}
      /* 3 */, {"MailSubject.lbl", "Onderwerp", "Datum"}
      /* 4 */, {"MailSender.lbl", "Afzender", "Datum"}
      /* 5 */, {"MailReceiver.lbl", "Ontvanger", "Datum"}
      /* 6 */, {"MailDate.lbl", "Datum", "Datum"}
      /* 7 */, {"MailAttachment.lbl", "Bijlagen", "Datum"}
      /* 8 */, {"Delete.cmd", "Verwijder", "Delete"}
      /* 9 */, {"PageFrom", "van", "of"}
      /* 10 */, {"PageTotal", "totaal", "total"}
      /* 11 */, {"PageFirst.cmd", "&lt;&lt;", "&lt;&lt;"}
      /* 12 */, {"PagePrevious.cmd", "&lt;", "&lt;"}
      /* 13 */, {"PageNext.cmd", "&gt;", "&gt;"}
      /* 14 */, {"PageLast.cmd", "&gt;&gt;", "&gt;&gt;"}
      /* 15 */, {"PageSize", "Aantal items per pagina:", "Number of entries per page:"}
    };

  /**
   * Class-wide logger used by the role checks to log the current and required roles.
   */
  private static Logger log4j = Log4jUtil.createLogger();
}
