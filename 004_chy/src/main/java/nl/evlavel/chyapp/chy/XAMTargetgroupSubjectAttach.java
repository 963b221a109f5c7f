/*
 * Builds the page for attaching subjects to one target group: loadSection gathers the data,
 * dialogSection renders it as XML, and submitSection stores the chosen links and redirects.
 * loadSection sets paging and search defaults, then reads the group row (stmt_6) and one page of
 * subjects not yet in the group (stmt_8). A PL/SQL block then derives the pager values from the
 * COUNTALL total. dialogSection reads all of these back through resolve and loops over stmt_8 to
 * fill a multi-select table. submitSection inserts one XAM_SUBJECT_TARGETGROUP row per selected
 * subject when the target is attach, then redirects. Each section first runs the same role check
 * and language lookup.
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

public class XAMTargetgroupSubjectAttach extends Dialog
{
  /**
   * Column of cTranslations for the current language, recomputed at the start of every section
   * because each section can run on its own request.
   */
  private int      iLanguageIdx;
  /**
   * Comma-separated role list from the "role" annotation; when it is null the role check is
   * skipped entirely.
   */
  private String   iAuthRoles;
 
  private static Logger log4j = Log4jUtil.createLogger();
  
  @Override
  protected void initialize()
  {
    setLegacyMode(false);
  }

  @Override
  protected void loadSection()
  {
    iAuthRoles = getAnnotation("role");
    // Access rule: with an annotation present, an empty or null current role is rejected before
    // the list is searched, so a user with no role never passes.
    if(iAuthRoles != null)
    {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if(lRole == null || lRole.equals(""))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      // Commas are added on both sides so only whole entries match: roles "admin,editor" become
      // ",admin,editor,", which contains ",editor," but not ",edit,".
      if(!(","+iAuthRoles+",").contains(","+lRole+","))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
    }
    // cLanguages supplies the language codes; their positions match the columns of cTranslations.
    iLanguageIdx = getLanguageIdx(cLanguages);
    Assign lAssign1 = newAssign();
    // The first assign block has the default "true" and covers both lock flags; the later blocks
    // have defaults 10 items per page, page 1 and search "%".
    lAssign1.setDefault("true");
    lAssign1.start();
    lAssign1.assign("LOCK_LIB", ""+resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE)+"");
    lAssign1.assign("LOCK_USERMANAGEMENT", ""+resolve("%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE)+"");
    lAssign1.finish();
    Assign lAssign2 = newAssign();
    lAssign2.setDefault("10");
    lAssign2.start();
    lAssign2.assign("ITEMS_PER_PAGE", ""+resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE)+"");
    lAssign2.finish();
    Assign lAssign3 = newAssign();
    lAssign3.setDefault("1");
    lAssign3.start();
    lAssign3.assign("PAGE_INDEX", ""+resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE)+"");
    lAssign3.finish();
    Assign lAssign4 = newAssign();
    // "%" is the LIKE pattern that matches every name, so with no search term the list shows all
    // unattached subjects.
    lAssign4.setDefault("%");
    lAssign4.start();
    lAssign4.assign("P_SEARCH", ""+resolve("%P_SEARCH%", Dialog.ESCAPING.NONE)+"");
    lAssign4.finish();
    Sql lSql5 = newSql();
    // stmt_6 loads the group's id, name and description as TARGETGROUP_*_S, which dialogSection
    // prints and submitSection uses in its insert and redirects.
    lSql5.setId("stmt_6");
    lSql5.start();
    lSql5.append("SELECT TARGETGROUP_ID TARGETGROUP_ID_S, TARGETGROUP_NAME\n");
    lSql5.append("TARGETGROUP_NAME_S, TARGETGROUP_DESCRIPTION TARGETGROUP_DESC_S\n");
    lSql5.addParameters(resolve("%P_TARGETGROUP_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql5.append("FROM XAM_TARGETGROUP WHERE TARGETGROUP_ID = ?\n");
    lSql5.finish();
    Sql lSql6 = newSql();
    // Each addParameters call binds the next "?" in the text built so far, so calls must stay in
    // the same order as the placeholders even when a call sits on a line before its "?".
    lSql6.setId("stmt_8");
    lSql6.start();
    lSql6.append("SELECT * FROM (SELECT TABLESEL.*,ROWNUM RNUM FROM ( SELECT\n");
    lSql6.append("SUBJECT_ID SUBJECT_ID_S,\n");
    lSql6.append("NVL(SUBJECT_FULLNAME,SUBJECT_DESCRIPTION) SUBJECT_DESC_S,\n");
    // COUNT(*) OVER () is computed before the ROWNUM filter, so every row on the page carries the
    // total number of matches as countall.
    lSql6.append("SUBJECT_ROLE_NAME SUBJECT_ROLE_S,COUNT (*) OVER () countall FROM XAM_SUBJECT WHERE\n");
    // The NOT IN subquery leaves out subjects already linked to this group, so the same pair is
    // not offered twice.
    lSql6.append("SUBJECT_ID NOT IN (SELECT SUBJECT_ID FROM\n");
    lSql6.append("XAM_SUBJECT_TARGETGROUP WHERE TARGETGROUP_ID =\n");
    lSql6.addParameters(resolve("%P_TARGETGROUP_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql6.append("?) AND\n");
    // The match is case-insensitive, and the term is used as a raw LIKE pattern: "jan" matches
    // only a name equal to "JAN", while "%jan%" matches any name containing it.
    lSql6.append("UPPER(NVL(SUBJECT_FULLNAME,SUBJECT_DESCRIPTION)) LIKE\n");
    lSql6.addParameters(resolve("%P_SEARCH%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql6.append("UPPER(?) ORDER BY SUBJECT_DESC_S ) TABLESEL )\n");
    lSql6.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    // The page window is ((PAGE_INDEX-1)*ITEMS_PER_PAGE+1) to PAGE_INDEX*ITEMS_PER_PAGE; page 3
    // with 10 items gives rows 21 to 30.
    lSql6.append("TABLERNUM WHERE TABLERNUM.RNUM BETWEEN ((? -\n");
    lSql6.addParameters(resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql6.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql6.addParameters(resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql6.append("1)*?+1) AND (?*?)\n");
    lSql6.finish();
    // compute the pager values (total, previous, next, first and last visible page)
    Sql lSql7 = newSql();
    // This anonymous block takes COUNTALL, ITEMS_PER_PAGE and PAGE_INDEX as inputs and writes
    // LOCK_DATA, LOCK_NODATA, TOTAL_PAGES, PREV_PAGE, NEXT_PAGE, FIRST_PAGE and LAST_PAGE as
    // outputs.
    lSql7.start();
    lSql7.append("DECLARE\n");
    lSql7.append("nextpage number;\n");
    lSql7.append("prevpage number;\n");
    lSql7.append("totalpages number;\n");
    lSql7.append("pagerstart number;\n");
    lSql7.append("pagerend number;\n");
    lSql7.append("BEGIN\n");
    lSql7.addParameters(resolve("%COUNTALL%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql7.addParameters(resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    // The first comma-separated element of COUNTALL is divided by the page size and rounded up: 45
    // rows at 10 per page give CEIL(4.5) = 5 pages, and a null count falls back to 1 page.
    lSql7.append("totalpages := nvl(CEIL(TO_NUMBER(LIST_ELEMENT(?, 1, ','))/?),1);\n");
    lSql7.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql7.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    // Previous page stops at 1: page 3 gives 2, while page 1 stays 1.
    lSql7.append("if(? > 1) then prevpage := ?-1; else prevpage := 1; end if;\n");
    lSql7.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql7.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    // Next page stops at the last page: page 2 of 5 gives 3, while page 5 of 5 stays 5.
    lSql7.append("if(? < totalpages) then nextpage := ?+1; else nextpage := totalpages; end if;\n");
    lSql7.addParameters(resolve("%COUNTALL%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    // A null COUNTALL means stmt_8 returned no row, so LOCK_DATA becomes 'true' and LOCK_NODATA
    // 'false'; any count sets them the other way round.
    lSql7.append("if(? is null) then\n");
    lSql7.addParameters("LOCK_DATA", Sql.InOutType.OUT);
    lSql7.append("? := 'true';\n");
    lSql7.addParameters("LOCK_NODATA", Sql.InOutType.OUT);
    lSql7.append("? := 'false';\n");
    lSql7.append("else\n");
    lSql7.addParameters("LOCK_DATA", Sql.InOutType.OUT);
    lSql7.append("? := 'false';\n");
    lSql7.addParameters("LOCK_NODATA", Sql.InOutType.OUT);
    lSql7.append("? := 'true';\n");
    lSql7.append("end if;\n");
    lSql7.addParameters("TOTAL_PAGES", Sql.InOutType.OUT);
    lSql7.append("? := totalpages;\n");
    lSql7.addParameters("PREV_PAGE", Sql.InOutType.OUT);
    lSql7.append("? := prevpage;\n");
    lSql7.addParameters("NEXT_PAGE", Sql.InOutType.OUT);
    lSql7.append("? := nextpage;\n");
    // The pager shows at most five page links: all pages when there are five or fewer, 1 to 5 near
    // the start, the last five near the end, and otherwise the current page plus or minus 2.
    lSql7.append("if (totalpages <= 5) then\n");
    lSql7.append("pagerstart := 1;\n");
    lSql7.append("pagerend := totalpages;\n");
    lSql7.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql7.append("elsif(? <= 2) then\n");
    lSql7.append("pagerstart := 1;\n");
    lSql7.append("pagerend := 5;\n");
    lSql7.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    // With 12 pages, page 12 or 11 gives 8 to 12, page 7 gives 5 to 9, and page 2 gives 1 to 5.
    lSql7.append("elsif (? >= (totalpages-1)) then\n");
    lSql7.append("pagerstart := totalpages-4;\n");
    lSql7.append("pagerend := totalpages;\n");
    lSql7.append("else\n");
    lSql7.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql7.append("pagerstart := ?-2;\n");
    lSql7.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql7.append("pagerend := ?+2;\n");
    lSql7.append("end if;\n");
    lSql7.addParameters("FIRST_PAGE", Sql.InOutType.OUT);
    lSql7.append("? := pagerstart;\n");
    lSql7.addParameters("LAST_PAGE", Sql.InOutType.OUT);
    lSql7.append("? := pagerend;\n");
    lSql7.append("END;\n");
    lSql7.finish();
  }

  @Override
  protected void dialogSection()
  {
    iAuthRoles = getAnnotation("role");
    if(iAuthRoles != null)
    {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if(lRole == null || lRole.equals("")) 
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      if(!(","+iAuthRoles+",").contains(","+lRole+","))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
    }
    iLanguageIdx = getLanguageIdx(cLanguages);
    // The root diag element carries logo, dialog id, stylesheet, user and base URLs, which are
    // resolved from context variables as it is printed.
    print("<diag revision=\"$Revision: 1.2 $\" klantlogo=\"");
    print(resolve("%COMM_LOGO%"));
    print("\" id=\"");
    print(resolve("%cddid%"));
    print("\" css=\"");
    // The stylesheet name is resolved in two steps: %cmode% is resolved first, so a mode of "web"
    // leads to the variable %web_CSS%.
    print(resolve("%"+resolve("%cmode%")+"_CSS%"));
    print("\" user=\"");
    print(resolve("%cusername%"));
    // cTranslations rows are addressed by fixed index, so adding or reordering rows shifts every
    // label that uses these numbers.
    print("\" name=\""+cTranslations[0][iLanguageIdx]+"\" base=\"");
    print(resolve("%DD_PUB_BASE_URL%"));
    print("/\" sub_base=\"");
    print(resolve("%DD_SUB_NAME%"));
    print("\">");
    print("<attrset>");
    print("<attr fieldtype=\"submit_button\" id=\"attach\" button_label=\""+cTranslations[1][iLanguageIdx]+"\" fspan=\"1\" mode=\"bottom\">");
    print("</attr>");
    print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\""+cTranslations[2][iLanguageIdx]+"\" fspan=\"1\" mode=\"bottom\">");
    print("<content>");
    print(resolve("%DD_URL%"));
    // Cancel goes back to the XAMTargetgroupSubject dialog for the same group without submitting.
    print("=XAMTargetgroupSubject&amp;P_TARGETGROUP_ID=");
    print(resolve("%TARGETGROUP_ID_S%"));
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr id=\"FDBACK_OK\" fieldtype=\"feedbackoktext\" fspan=\"3\" align=\"center\">");
    print("<content>");
    print(resolve("%FEEDBACK_OK%"));
    print("</content>");
    print("</attr>");
    print("<attr id=\"FDBACK_ERROR\" fieldtype=\"feedbackerrortext\" fspan=\"3\" align=\"center\">");
    print("<content>");
    print(resolve("%FEEDBACK_ERROR%"));
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr id=\"TARGETGROUP_ID_S\" fieldtype=\"labelfield\" label=\""+cTranslations[3][iLanguageIdx]+"\" lspan=\"1\" fspan=\"1\" lalign=\"right\">");
    print("<content>");
    print(resolve("%TARGETGROUP_ID_S%"));
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr id=\"TARGETGROUP_NAME_S\" fieldtype=\"labelfield\" label=\""+cTranslations[4][iLanguageIdx]+"\" lspan=\"1\" fspan=\"2\" lalign=\"right\">");
    print("<content>");
    print(resolve("%TARGETGROUP_NAME_S%"));
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr fieldtype=\"text\" id=\"F_SEARCH\" label=\""+cTranslations[5][iLanguageIdx]+"\" lspan=\"1\" fspan=\"1\" lalign=\"right\">");
    print("<content>");
    print(resolve("%P_SEARCH%"));
    print("</content>");
    print("</attr>");
    print("<attr fieldtype=\"submit_button\" id=\"search\" button_label=\""+cTranslations[6][iLanguageIdx]+"\" fspan=\"1\">");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr fieldtype=\"stripe\" id=\"streep\" lspan=\"3\">");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr fieldtype=\"labelfield\" label=\""+cTranslations[7][iLanguageIdx]+" ");
    print(resolve("%PAGE_INDEX%"));
    print(" "+cTranslations[8][iLanguageIdx]+" ");
    print(resolve("%TOTAL_PAGES%"));
    print("\" id=\"table info\">");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    // The page_call link reloads this dialog and keeps the search term and group, so paging does
    // not lose the filter.
    print("<attr fieldtype=\"table_multi_sel\" id=\"F_SUBJECT\" page_call=\"");
    print(resolve("%DD_URL%"));
    print("=");
    print(resolve("%COREPREFIX%"));
    print("XAMTargetgroupSubjectAttach&amp;P_SEARCH=");
    // Only the search term is URL-escaped here, so a "%" or a space in the pattern survives inside
    // the link.
    print(resolve("%P_SEARCH%", Dialog.ESCAPING.URL));
    print("&amp;P_TARGETGROUP_ID=");
    print(resolve("%TARGETGROUP_ID_S%"));
    print("\" page_index=\"PAGE_INDEX\" fspan=\"3\">");
    print("<header>");
    print(""+cTranslations[4][iLanguageIdx]+"");
    print("</header>");
    print("<header>");
    print(""+cTranslations[9][iLanguageIdx]+"");
    print("</header>");
    Loop lLoop49 = newLoop();
    // The loop runs over stmt_8's result set and emits one item per row, with the subject id as
    // the value that is submitted in F_SUBJECT.
    lLoop49.setOver("stmt_8");
    lLoop49.start();
    while(lLoop49.isTrue())
    {
      print("<item value=\"");
      print(resolve("%SUBJECT_ID_S%"));
      print("\">");
      print("<label>");
      print(resolve("%SUBJECT_DESC_S%"));
      print("</label>");
      print("<label>");
      print(resolve("%SUBJECT_ROLE_S%"));
      print("</label>");
      print("</item>");
    }
    lLoop49.finish();
    // The first, previous, next and last links use 1, PREV_PAGE, NEXT_PAGE and TOTAL_PAGES, which
    // the PL/SQL block computed in loadSection.
    print("<pager index=\"PAGE_INDEX\" position=\"both\">");
    print("<page page_index=\"1\" label=\""+cTranslations[10][iLanguageIdx]+"\">");
    print("</page>");
    print("<page page_index=\"");
    print(resolve("%PREV_PAGE%"));
    print("\" label=\""+cTranslations[11][iLanguageIdx]+"\">");
    print("</page>");
    print("<page page_index=\"");
    print(resolve("%NEXT_PAGE%"));
    print("\" label=\""+cTranslations[12][iLanguageIdx]+"\">");
    print("</page>");
    print("<page page_index=\"");
    print(resolve("%TOTAL_PAGES%"));
    print("\" label=\""+cTranslations[13][iLanguageIdx]+"\">");
    print("</page>");
    print("</pager>");
    print("</attr>");
    print("</attrset>");
    print("</diag>");
  }

  @Override
  protected void submitSection()
  {
    // submitSection repeats the role check, so a direct post is refused in the same way as a page
    // view.
    iAuthRoles = getAnnotation("role");
    if(iAuthRoles != null)
    {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if(lRole == null || lRole.equals("")) 
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      if(!(","+iAuthRoles+",").contains(","+lRole+","))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
    }
    iLanguageIdx = getLanguageIdx(cLanguages);
    // Only for the attach button, the query returns a column named target: 'nothing_selected' if
    // F_SUBJECT is empty, otherwise 'attach'; the checks for nothing_selected below test
    // getTarget().
    if(",attach,".contains(","+getTarget()+","))
    {
      Sql lSql55 = newSql();
      lSql55.start();
      lSql55.append("SELECT\n");
      lSql55.addParameters(resolve("%F_SUBJECT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      // Prefixing "*" makes the test hold for both null and empty input: '*'||null is '*' in
      // Oracle, while '*'||'12' is '*12'.
      lSql55.append("CASE WHEN '*'||? = '*' then 'nothing_selected'\n");
      lSql55.append("else 'attach' END target FROM DUAL\n");
      lSql55.finish();
    }
    // Inserts happen once per pass over F_SUBJECT, so choosing three subjects writes three
    // XAM_SUBJECT_TARGETGROUP rows, all for the current group id.
    Loop lLoop57=newLoop();
    lLoop57.setOver("F_SUBJECT");
    lLoop57.start();
    while(lLoop57.isTrue())
    {
      if(",attach,".contains(","+getTarget()+","))
      {
        Sql lSql56 = newSql();
        lSql56.start();
        lSql56.addParameters(resolve("%TARGETGROUP_ID_S%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql56.addParameters(resolve("%F_SUBJECT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql56.append("INSERT INTO XAM_SUBJECT_TARGETGROUP (TARGETGROUP_ID,SUBJECT_ID) VALUES(?,?)\n");
        lSql56.finish();
      }
    }
    lLoop57.finish();
    // MSG must be set before the redirect below, since that redirect copies it into
    // FEEDBACK_ERROR.
    if(",nothing_selected,".contains(","+getTarget()+","))
    {
      Assign lAssign58 = newAssign();
      lAssign58.start();
      lAssign58.assign("MSG", ""+cTranslations[14][iLanguageIdx]+"");
      lAssign58.finish();
    }
    if(",nothing_selected,".contains(","+getTarget()+","))
    {
      Redirect lRedirect59 = newRedirect();
      lRedirect59.start();
      // The redirect reloads this dialog with the same group and search term, and the error text
      // is URL-escaped; the return stops the remaining branches from issuing a second redirect.
      lRedirect59.append("cddid=XAMTargetgroupSubjectAttach&P_TARGETGROUP_ID="+resolve("%TARGETGROUP_ID_S%", Dialog.ESCAPING.URL)+"&P_SEARCH="+resolve("%F_SEARCH%",Dialog.ESCAPING.URL)+"&FEEDBACK_ERROR="+resolve("%MSG%", Dialog.ESCAPING.URL)+"");
      lRedirect59.finish();
      return;
    }
    // Search reloads this dialog filtered by the new term.
    if(",search,".contains(","+getTarget()+","))
    {
      Redirect lRedirect61 = newRedirect();
      lRedirect61.start();
      lRedirect61.append("cddid=XAMTargetgroupSubjectAttach&P_TARGETGROUP_ID="+resolve("%TARGETGROUP_ID_S%", Dialog.ESCAPING.URL)+"&P_SEARCH="+resolve("%F_SEARCH%",Dialog.ESCAPING.URL)+"&");
      lRedirect61.finish();
      return;
    }
    // Submit and attach return to the XAMTargetgroupSubject dialog with the group and search term.
    if(",Submit,attach,".contains(","+getTarget()+","))
    {
      Redirect lRedirect60 = newRedirect();
      lRedirect60.start();
      lRedirect60.append("cddid=XAMTargetgroupSubject&P_TARGETGROUP_ID="+resolve("%TARGETGROUP_ID_S%", Dialog.ESCAPING.URL)+"&P_SEARCH="+resolve("%F_SEARCH%",Dialog.ESCAPING.URL)+"&");
      lRedirect60.finish();
      return;
    }
  }

  /**
   * The null entry at index 0 lines up with the key column of cTranslations, so "nl" maps to
   * column 1 and "en" to column 2.
   */
  private static final String[] cLanguages = {null,"nl","en"};

  /**
   * Each row holds the key, the Dutch text and the English text; the pager arrows are stored
   * already XML-escaped because they are printed inside attribute values.
   */
  private static final String[][] cTranslations = {
    {"XAMTargetgroupSubjectAttach.sn", "Doelgroep personen toevoegen", "Targetgroup add subjects"},
    {"Attach.cmd", "Koppel", "Attach"},
    {"Cancel.cmd", "Annuleer", "Cancel"},
    {"XAMTargetgroupId.sn", "Doelgroepnr.", "Targetgroupno."},
    {"Name.sn", "Naam", "Name"},
    {"Keyword.sn", "Zoekterm", "Search"},
    {"Search.cmd", "Zoek", "Search"},
    {"Page", "Pagina", "Page"},
    {"PageFrom", "van", "of"},
    {"Role.sn", "Rol", "Role"},
    {"PageFirst.cmd", "&lt;&lt;", "&lt;&lt;"},
    {"PagePrevious.cmd", "&lt;", "&lt;"},
    {"PageNext.cmd", "&gt;", "&gt;"},
    {"PageLast.cmd", "&gt;&gt;", "&gt;&gt;"},
    {"XAM_MES_022", "Niks geselecteerd!", "Nothing selected!"},
  };
}
