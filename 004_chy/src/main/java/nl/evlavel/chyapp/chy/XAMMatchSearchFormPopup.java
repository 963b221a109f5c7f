/*
 * Shows a popup that lists how one subject scores against each filter, ranked by percentage.
 * loadSection checks the role, copies lock settings and registers the queries; dialogSection reads
 * their rows back by statement id (stmt_6 for the subject picker, stmt_14 for the results) and by
 * column alias. A docent picks any subject from a popup, while a user's own subject id comes from
 * a lookup by username. submitSection turns the search button into a redirect to this dialog with
 * the chosen subject as P_SUBJECT_ID, which the next load binds into its queries.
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

public class XAMMatchSearchFormPopup extends Dialog {

  /**
   * Column index into cTranslations, set again at the start of every section from cLanguages.
   */
  private int iLanguageIdx;
  /**
   * Comma-separated role list from the "role" annotation; when it is null the authorization check
   * is skipped entirely.
   */
  private String iAuthRoles;
  protected void initialize() { setLegacyMode(false); }
  /**
   * Runs the role check, then the role-dependent subject query, the SEARCH/NOT_SEARCH decision
   * and, only when searching, the match query.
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
      // Wrapping both sides in commas makes this an exact list-element test: with roles
      // "docent,user", role "user" finds ",user," but role "use" fails, because ",use," does not
      // occur.
      if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException(
            "Unauthorized for this dialogue");
      }
    }
    // cLanguages has null at index 0 so its positions line up with the cTranslations columns: 0
    // holds the key, 1 Dutch, 2 English.
    iLanguageIdx = getLanguageIdx(cLanguages);
    

{
    Assign lLcksglbl = newAssign();
      // The default is set before start, and then both lock variables are copied from resolved
      // settings with no escaping.
      lLcksglbl.setDefault("true");
    lLcksglbl.start();
    lLcksglbl.assign("LOCK_LIB",""+resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE)+"");
    lLcksglbl.assign("LOCK_USERMANAGEMENT",""+resolve("%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE)+"");
    lLcksglbl.finish();
}
    // Only the docent role loads the subject list, and only docent gets the popup that loops over
    // stmt_6.
    if (",docent,".contains("," + getRole() + ",")) {
    Sql subjectSql = newSql();
      subjectSql.setId("stmt_6");
      subjectSql.start();

    // Picks distinct subjects that have an intake row, except the one whose description equals the
    // current username. The _S aliases are the names the popup loop resolves as %SUBJECT_ID_S% and
    // %SUBJECT_DESCRIPTION_S%.
    subjectSql.append("/*Haal alle gebruikers*/ SELECT DISTINCT XAM_SUBJECT.SUBJECT_ID\n");
      subjectSql.append(
          "SUBJECT_ID_S, SUBJECT_DESCRIPTION SUBJECT_DESCRIPTION_S FROM\n");
    subjectSql.append(
          "XAM_SUBJECT, XAM_INTAKE WHERE XAM_SUBJECT.SUBJECT_ID =\n");
    subjectSql.append(
          "XAM_INTAKE.SUBJECT_ID AND XAM_SUBJECT.SUBJECT_DESCRIPTION !=\n");
      // The username binds to the single ? appended on the next line.
      subjectSql.addParameters(resolve("%cusername%", Dialog.ESCAPING.NONE),
          Sql.InOutType.IN);
    subjectSql.append("?\n");
      subjectSql.finish();
    }
    if (",user,".contains("," + getRole() + ",")) {
    Sql subjectSql = newSql();
      subjectSql.setId("stmt_8");
      subjectSql.start();

    // Looks up the user's own subject and aliases it P_SUBJECT_ID, the same name the target query
    // below resolves.
    subjectSql.append("/*Haal alleen eigen gebruikerid*/ SELECT SUBJECT_ID P_SUBJECT_ID\n");
      subjectSql.addParameters(resolve("%cusername%", Dialog.ESCAPING.NONE),
          Sql.InOutType.IN);
    subjectSql.append("FROM XAM_SUBJECT WHERE SUBJECT_DESCRIPTION = ?\n");
      subjectSql.finish();
    }
{
    Sql targetSQL = newSql(); // target
      targetSQL.setId("stmt_10");
      targetSQL.start();

      targetSQL.addParameters(resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE),
          Sql.InOutType.IN);
    // Any nonzero P_SUBJECT_ID gives SEARCH. The popup's first item has value 0, so picking it
    // gives NOT_SEARCH and the match query is skipped. The column is named target, the value
    // getTarget is compared with below.
    targetSQL.append("SELECT CASE WHEN ? != 0 then 'SEARCH' else\n");
    targetSQL.append("'NOT_SEARCH' END target FROM DUAL\n");
      targetSQL.finish();
    }
    // Keeps the chosen subject as SELECTEDSUBJECT, which the popup prints as its content so the
    // same subject stays selected.
    if (",SEARCH,".contains("," + getTarget() + ",")) {
{
    Assign lMtchscr = newAssign();
      lMtchscr.start();
    lMtchscr.assign("SELECTEDSUBJECT",""+resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE)+"");
      lMtchscr.finish();
    }
    }
    if (",SEARCH,".contains("," + getTarget() + ",")) {
    Sql matchSQL = newSql();
      matchSQL.setId("stmt_14");
      matchSQL.start();

      // Joins the per-filter rows of table function XAM_GET_MATCHES_BYSUBJECT with the filter
      // names, highest percentage first.
      matchSQL.append(
          "SELECT SUBJECT_ID, SCORE, PERCENTAGE, MAXSCORE,\n");
    matchSQL.append(
          "XAM_FILTER.FILTER_ID, XAM_FILTER.FILTER_NAME,\n");
    matchSQL.append("XAM_FILTER.FILTER_DESCRIPTION FROM\n");
      matchSQL.addParameters(resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE),
          Sql.InOutType.IN);
    matchSQL.append(
          "TABLE(XAM_GET_MATCHES_BYSUBJECT(?)) M, XAM_FILTER\n");
    matchSQL.append("WHERE XAM_FILTER.FILTER_ID = M.FILTER_ID ORDER BY PERCENTAGE\n");
    matchSQL.append("DESC\n");
      matchSQL.finish();
    }
  }
  /**
   * Writes the dialog as XML: header attributes, the subject popup for docent only, the search
   * button and the results table.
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
// The nested resolve picks a stylesheet per mode: if cmode resolves to X, the outer lookup becomes
// %X_CSS%.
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
    if (",docent,".contains("," + getRole() + ",")) {
    print("<attr id=\"SUBJECT_ID_F\" fieldtype=\"popup\" lalign=\"right\" label=\""
            + cTranslations[1][iLanguageIdx]
            + "\" lspan=\"1\" fspan=\"1\" role=\"docent\">");
    // The value-0 prompt item comes first; submitting it leads to NOT_SEARCH on the next load.
    print("<item value=\"0\" label=\""
            + cTranslations[2][iLanguageIdx]
            + "\">");

    print("</item>");
    {
    Loop subjectLoop = newLoop();
      subjectLoop.setOver("stmt_6");
      subjectLoop.start();
      while (subjectLoop.isTrue()) {
    print("<item value=\"");
print(resolve("%SUBJECT_ID_S%"));
print("\" label=\"");
print(resolve("%SUBJECT_DESCRIPTION_S%"));
print("\">");

    print("</item>");
      }
    subjectLoop.finish();
  }
    print("<content>");
print(resolve("%SELECTEDSUBJECT%"));
print("</content>");
    print("</attr>");
    }
    // The button id "search" is what submitSection compares getTarget with, in lowercase, while
    // loadSection tests uppercase SEARCH.
    print("<attr fieldtype=\"submit_button\" id=\"search\" button_label=\""
            + cTranslations[3][iLanguageIdx]
            + "\" fspan=\"1\">");

    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr id=\"FUNCTIES\" fieldtype=\"table_list\" fspan=\"3\">");
    print("<header>");
    // The three headers match the three labels in each row: filter name, score, percentage bar.
    print("" + cTranslations[4][iLanguageIdx] + "");
    print("</header>");
    print("<header>");
    print("" + cTranslations[5][iLanguageIdx] + "");
    print("</header>");
    print("<header>");
    print("" + cTranslations[6][iLanguageIdx] + "");
    print("</header>");
    {
    Loop resultsLoop = newLoop();
      resultsLoop.setOver("stmt_14");
      resultsLoop.start();
      while (resultsLoop.isTrue()) {
    print("<item value=\"");
print(resolve("%FILTER_ID%"));
print("\">");

    // The details link opens XAMMatchSearchFormDetail for this subject and filter; & is written as
    // &amp; because it sits inside an XML attribute.
    print("<label detailscall=\"");
print(resolve("%DD_URL%"));
print("=");
print(resolve("%COREPREFIX%"));
print("XAMMatchSearchFormDetail&amp;P_SUBJECT_ID=");
print(resolve("%P_SUBJECT_ID%"));
print("&amp;P_FILTER_ID=");
print(resolve("%FILTER_ID%"));
print("\">");
print(resolve("%FILTER_NAME%"));
print(" (");
print(resolve("%FILTER_DESCRIPTION%"));
print(")");
    print("</label>");
    print("<label>");
print(resolve("%SCORE%"));
print("(van ");
print(resolve("%MAXSCORE%"));
print(")");
    print("</label>");
    print("<label attrset=\"true\">");
    print("<attr fieldtype=\"plain\">");
    print("<par>");
    print("<td>");
    // The same style block is printed again for every result row.
    print("<style>");
    print(".graph { position: relative; /* IE");
    print("\t\t\t\t\t\t\t\t\tis dumb */ width: 200px; border: 1px");
    print("\t\t\t\t\t\t\t\t\tsolid #B1D632; padding: 2px; }");
    print("\t\t\t\t\t\t\t\t\t.graph .bar { display: block;");
    print("\t\t\t\t\t\t\t\t\tposition: relative; background:");
    print("\t\t\t\t\t\t\t\t\t#B1D632; text-align: center; color:");
    print("\t\t\t\t\t\t\t\t\t#333;");
    print("\t\t\t\t\t\t\t\t\t} .graph .bar span { position:");
    print("\t\t\t\t\t\t\t\t\tabsolute; left: 1em; }");
    print("</style>");
    print("<div class=\"graph\">");
// PERCENTAGE serves as both the bar's CSS width and its text, so 75 draws a bar filling 75% of the
// 200px box, labelled "75 %".
print("<strong class=\"bar\" style=\"width: ");
print(resolve("%PERCENTAGE%"));
print("%;\">");
print(resolve("%PERCENTAGE%"));
print(" %");
print("</strong>");
    print("</div>");
    print("</td>");
    print("</par>");
    print("</attr>");
    print("</label>");
    print("</item>");
      }
    resultsLoop.finish();
  }
    print("</attr>");
    print("</attrset>");
    print("</diag>");
  }
  /**
   * Handles the search button with a redirect; any other target ends the method without doing
   * anything.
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
      // URL escaping keeps the chosen id from breaking the query string. It comes back as
      // P_SUBJECT_ID, which loadSection binds into the target and match queries.
      lRedirect.append("cddid=XAMMatchSearchFormPopup&P_SUBJECT_ID=" +
        resolve("%SUBJECT_ID_F%", Dialog.ESCAPING.URL) + "");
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
   * Rows by index: 0 caption, 1 popup label, 2 prompt item, 3 button, 4–6 table headers. Column 0
   * is the key, not shown text.
   */
  private final static String[][]
      cTranslations =
          new String[][] {
            new String[] { "XAMMatchSearchFormPopup.cap", "Match filter", "Match filter" },
            new String[] { "XAMSubject.sn", "Persoon", "Subject" },
            new String[] { "XAMSelectSubject.sn", "-selecteer persoon-", "-select subject-" },
            new String[] { "Search.cmd", "Zoek", "Search" },
            new String[] { "XAMFunctie.sn", "Functie", "Function" },
            new String[] { "XAMScore.sn", "Score", "Score" },
            new String[] { "XAMPercentage.sn", "Percentage", "Percentage" }
          };
  private static Logger log4j = Log4jUtil.createLogger();

}
