/*
 * Shows a dialog that lists subjects ranked by score against one chosen filter, with a filter
 * picker and a search button. loadSection registers three queries: stmt_4 for the filter popup,
 * stmt_6 for the SEARCH/NOT_SEARCH decision and stmt_10 for the ranked matches. dialogSection
 * reads them back by id and by the column aliases they define. submitSection turns the search
 * button into a redirect to this same dialog with the picked filter as P_FILTER_ID, which the next
 * load binds into its queries. Each section starts with the same role check.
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

public class XAMMatchSearchSubject extends Dialog {

  /**
   * Column index into cTranslations, set again in every section from cLanguages.
   */
  private int iLanguageIdx;
  /**
   * Comma-separated roles from the "role" annotation; null disables the check.
   */
  private String iAuthRoles;
  protected void initialize() { setLegacyMode(false); }
  /**
   * Unlike the subject popup, no query here depends on the role, and the match query runs whether
   * or not the target is SEARCH.
   */
  protected void loadSection() {
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null) {
      final String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      
      if ((lRole == null) || (lRole.equals(""))) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      }
      // Comma wrapping turns this into an exact element test, so role "use" does not pass a list
      // "docent,user".
      if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException(
            "Unauthorized for this dialogue");
      }
    }
    // Index 0 of cLanguages is null so that language positions match the cTranslations columns,
    // where column 0 holds the keys.
    iLanguageIdx = getLanguageIdx(cLanguages);
    

{
    Assign lLcksglbl = newAssign();
      // The default is set before start; both lock variables are then copied from resolved
      // settings without escaping.
      lLcksglbl.setDefault("true");
    lLcksglbl.start();
    lLcksglbl.assign("LOCK_LIB",""+resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE)+"");
    lLcksglbl.assign("LOCK_USERMANAGEMENT",""+resolve("%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE)+"");
    lLcksglbl.finish();
}
    Sql lSbjctsql = newSql();
      lSbjctsql.setId("stmt_4");
      lSbjctsql.start();

    // Lists every filter; the _S aliases are what the popup loop resolves as %FILTER_ID_S% and
    // %FILTER_NAME_S%.
    lSbjctsql.append("/*Haal alle filters*/ SELECT FILTER_ID FILTER_ID_S, FILTER_NAME\n");
      lSbjctsql.append("FILTER_NAME_S FROM XAM_FILTER\n");
      lSbjctsql.finish();
{
    Sql targetSQL = newSql(); // target
      targetSQL.setId("stmt_6");
      targetSQL.start();

      targetSQL.addParameters(resolve("%P_FILTER_ID%", Dialog.ESCAPING.NONE),
          Sql.InOutType.IN);
    // A nonzero P_FILTER_ID gives SEARCH, and 0, the value of the popup's prompt item, gives
    // NOT_SEARCH. The result column is named target.
    targetSQL.append("SELECT CASE WHEN ? != 0 then 'SEARCH' else\n");
    targetSQL.append("'NOT_SEARCH' END target FROM DUAL\n");
      targetSQL.finish();
    }
    {
    Assign lMtchscr = newAssign();
      lMtchscr.start();
    // SELECTEDFILTER is always set, even when empty, and the popup prints it as its content to
    // keep the choice selected.
    lMtchscr.assign("SELECTEDFILTER",""+resolve("%P_FILTER_ID%", Dialog.ESCAPING.NONE)+"");
      lMtchscr.finish();
    }
    Sql lQ = newSql();
      lQ.setId("stmt_10");
      lQ.start();

      // Every column gets an M_ alias, so the loop can resolve names like %M_SCORE% with no clash
      // with other variables.
      lQ.append(
          "SELECT M.SUBJECT_ID \"M_SUBJECT_ID\", S.SUBJECT_DESCRIPTION\n");
      lQ.append(
          "\"M_SUBJECT_DESCRIPTION\", M.SCORE \"M_SCORE\", M.PERCENTAGE\n");
      lQ.append("\"M_PERCENTAGE\", M.MAXSCORE \"M_MAXSCORE\", M.FILTER_ID\n");
    lQ.append("\"M_FILTER_ID\" FROM\n");
      lQ.addParameters(resolve("%P_FILTER_ID%", Dialog.ESCAPING.NONE),
          Sql.InOutType.IN);
    // Joins the rows of table function XAM_GET_MATCHES_BYFILTER with subject descriptions, highest
    // score first; its single ? takes P_FILTER_ID.
    lQ.append(
          "TABLE(XAM_GET_MATCHES_BYFILTER(?)) M, XAM_SUBJECT S\n");
    lQ.append(
          "WHERE S.SUBJECT_ID = M.SUBJECT_ID ORDER BY M.SCORE DESC\n");
      lQ.finish();
    }
  /**
   * Writes the dialog XML: the filter picker and button, a stripe separator, then one table row
   * per matching subject.
   */
  protected void dialogSection() {
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null) {
      final String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      
      if ((lRole == null) || (lRole.equals(""))) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      }
      if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException(
            "Unauthorized for this dialogue");
      }
    }
    iLanguageIdx = getLanguageIdx(cLanguages);
    print("<diag revision=\""
            + "$Revision: 1.2 $"
            + "\" klantlogo=\"");
print(resolve("%COMM_LOGO%"));
print("\" id=\"");
print(resolve("%cddid%"));
print("\" css=\"");
// Nested resolve builds the stylesheet name from the mode: cmode X becomes a lookup of %X_CSS%.
print(resolve("%" + resolve("%cmode%") + "_CSS%"));
print("\" user=\"");
print(resolve("%cusername%"));
print("\" name=\""
            + cTranslations[0][iLanguageIdx]
            + "\" base=\"");
print(resolve("%DD_PUB_BASE_URL%"));
print("/\" sub_base=\"");
print(resolve("%DD_SUB_NAME%"));
print("\">");
    print("<attrset>");
    print("<attr id=\"FILTER_ID_F\" fieldtype=\"popup\" lalign=\"right\" label=\""
            + cTranslations[1][iLanguageIdx]
            + "\" lspan=\"1\" fspan=\"2\">");
    // The value-0 prompt item comes first, ahead of the filters from stmt_4.
    print("<item value=\"0\" label=\""
            + cTranslations[2][iLanguageIdx]
            + "\">");

    print("</item>");
    {
    Loop filterLoop = newLoop();
      filterLoop.setOver("stmt_4");
      filterLoop.start();
      while (filterLoop.isTrue()) {
    print("<item value=\"");
print(resolve("%FILTER_ID_S%"));
print("\" label=\"");
print(resolve("%FILTER_NAME_S%"));
print("\">");

    print("</item>");
      }
    filterLoop.finish();
  }
    print("<content>");
print(resolve("%SELECTEDFILTER%"));
print("</content>");
    print("</attr>");
    // The id "search" is the lowercase target submitSection checks for.
    print("<attr fieldtype=\"submit_button\" id=\"search\" button_label=\""
            + cTranslations[3][iLanguageIdx]
            + "\" fspan=\"1\">");

    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr fieldtype=\"stripe\" id=\"streep\" lspan=\"3\">");

    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr id=\"SUBJECTS\" fieldtype=\"table_list\" fspan=\"3\">");
    print("<header>");
    // The headers follow the per-row label order: subject, score with maximum, percentage bar.
    print("" + cTranslations[4][iLanguageIdx] + "");
    print("</header>");
    print("<header>");
    print("" + cTranslations[5][iLanguageIdx] + "");
    print("</header>");
    print("<header>");
    print("" + cTranslations[6][iLanguageIdx] + "");
    print("</header>");
    {
    Loop subjectSearchLoop = newLoop();
      subjectSearchLoop.setOver("stmt_10");
      subjectSearchLoop.start();
      while (subjectSearchLoop.isTrue()) {
    print("<item value=\"");
print(resolve("%M_SUBJECT_ID%"));
print("\">");

    // The details link opens XAMMatchSearchSubjectDetail for the subject and filter with a chart
    // id; &amp; is needed inside the XML attribute.
    print("<label detailscall=\"");
print(resolve("%DD_URL%"));
print("=");
print(resolve("%COREPREFIX%"));
print("XAMMatchSearchSubjectDetail&amp;P_SUBJECT_ID=");
print(resolve("%M_SUBJECT_ID%"));
print("&amp;P_FILTER_ID=");
print(resolve("%M_FILTER_ID%"));
print("&amp;chartid=XAMMatchSearchSubjectDetailChart\">");
print(resolve("%M_SUBJECT_DESCRIPTION%"));
print("</label>");
    print("<label>");
// Shows the score followed by the maximum in parentheses, for example 12(20).
print(resolve("%M_SCORE%"));
print("(");
print(resolve("%M_MAXSCORE%"));
print(")");
    print("</label>");
    print("<label attrset=\"true\">");
    print("<attr fieldtype=\"plain\">");
    print("<par>");
    print("<td>");
    // The style block is repeated for every row.
    print("<style>");
    print(".graph { position: relative; /* IE");
    print("\t\t\t\t\t\t\t\t\t\tis dumb */ width: 200px; border: 1px");
    print("\t\t\t\t\t\t\t\t\t\tsolid #B1D632; padding: 2px; }");
    print("\t\t\t\t\t\t\t\t\t\t.graph .bar { display: block;");
    print("\t\t\t\t\t\t\t\t\t\tposition: relative; background:");
    print("\t\t\t\t\t\t\t\t\t\t#B1D632; text-align: center; color:");
    print("\t\t\t\t\t\t\t\t\t\t#333;");
    print("\t");
    print("\t\t\t\t\t\t\t\t\t\t} .graph .bar span { position:");
    print("\t\t\t\t\t\t\t\t\t\tabsolute; left: 1em; }");
    print("</style>");
    print("<div class=\"graph\">");
// M_PERCENTAGE sets the bar's width and its label, so 40 fills 40% of the 200px box and reads "40
// %".
print("<strong class=\"bar\" style=\"width: ");
print(resolve("%M_PERCENTAGE%"));
print("%;\">");
print(resolve("%M_PERCENTAGE%"));
print(" %");
print("</strong>");
    print("</div>");
    print("</td>");
    print("</par>");
    print("</attr>");
    print("</label>");
    print("</item>");
      }
    subjectSearchLoop.finish();
  }
    print("</attr>");
    print("</attrset>");
    print("</diag>");
  }
  /**
   * Only a search target causes a redirect; any other submit returns without action.
   */
  protected void submitSection() {
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null) {
      final String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      
      if ((lRole == null) || (lRole.equals(""))) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      }
      if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException(
            "Unauthorized for this dialogue");
      }
    }
    iLanguageIdx = getLanguageIdx(cLanguages);
    if (",search,".contains("," + getTarget() + ",")) {
    Redirect lRedirect = newRedirect();
      lRedirect.start();
      // URL escaping protects the query string. The picked filter returns as P_FILTER_ID, which
      // the next load binds into the target and match queries.
      lRedirect.append("cddid=XAMMatchSearchSubject&P_FILTER_ID=" +
        resolve("%FILTER_ID_F%", Dialog.ESCAPING.URL) + "");
      lRedirect.finish();
      return;
    }
  }

  private final static String[] cLanguages =
    new String[] {
      null,
      "nl",
      "en"
    };
  /**
   * Rows: 0 caption, 1 popup label, 2 prompt item, 3 button, 4–6 headers; column 0 holds keys and
   * columns 1 and 2 hold the Dutch and English text.
   */
  private final static String[][]
      cTranslations =
          new String[][] {
            new String[] { "XAMMatchSearchSubject.cap", "Match persoon", "Match subject" },
            new String[] { "XAMFilter.sn", "Filters", "Filters" },
            new String[] { "XAMSelectFilter.sn", "-Selecteer filter-", "-Select filter-" },
            new String[] { "Search.cmd", "Zoek", "Search" },
            new String[] { "XAMSubject.sn", "Persoon", "Subject" },
            new String[] { "XAMScore.sn", "Score", "Score" },
            new String[] { "XAMMatchPercentage.sn", "Percentage", "Percentage" }
          };
  private static Logger log4j = Log4jUtil.createLogger();

}
