/*
 * Lists every filter from the XAM_FILTER table as an XML table list, each row with links to the
 * show, question, edit and delete dialogs for that filter. The load hook runs the same role gate
 * as the other sections, copies two lock settings, and defines the query under the id "stmt_4".
 * The dialog hook loops over that id and reads each row through the column aliases that end in _S.
 * Above the table it prints OK and error feedback texts taken from dialog variables. The submit
 * hook only runs the gate and sets the language index.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class XAMFilterOverview extends Dialog {

  /**
   * Column index into cTranslations, set again in each section from cLanguages.
   */
  private int iLanguageIdx;
  /**
   * Comma-separated allowed roles from the "role" annotation; null disables the check.
   */
  private String iAuthRoles;

  private static Logger log4j = Log4jUtil.createLogger();

  @Override
  protected void initialize() {
    setLegacyMode(false);
  }

  @Override
  protected void loadSection() {
    iAuthRoles = getAnnotation("role");

    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);

      if (lRole == null || lRole.equals(""))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      // Commas around both sides make only whole entries match, so role "user" does not pass a
      // list of "superuser".
      if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
    }

    iLanguageIdx = getLanguageIdx(cLanguages);
    Assign lAssign1 = newAssign();
    lAssign1.setDefault("true");
    lAssign1.start();
    // Copies the resolved lock settings, unescaped, into LOCK_LIB and LOCK_USERMANAGEMENT.
    lAssign1.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE) + "");
    lAssign1.assign("LOCK_USERMANAGEMENT", "" + resolve("%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE) + "");
    lAssign1.finish();
      // "stmt_4" is the key the loop in dialogSection iterates over, and the _S aliases are the
      // names it resolves per row, so renaming either breaks the table rows.
      Sql lSql2 = newSql();
    lSql2.setId("stmt_4");
    lSql2.start();
    // The newline between FILTER_NAME and FILTER_NAME_S is only whitespace in SQL, so the alias
    // still applies; rows are sorted by filter name.
    lSql2.append("SELECT FILTER_ID FILTER_ID_S, FILTER_NAME\n");
    lSql2.append("FILTER_NAME_S, FILTER_DESCRIPTION FILTER_DESCRIPTION_S FROM\n");
    lSql2.append("XAM_FILTER ORDER BY FILTER_NAME_S\n");
    lSql2.finish();
  }

  @Override
  protected void dialogSection() {
    // Same gate as in loadSection, repeated so this section refuses access on its own.
    iAuthRoles = getAnnotation("role");

    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);

      if (lRole == null || lRole.equals(""))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
    }

      iLanguageIdx = getLanguageIdx(cLanguages);
    print("<diag revision=\"$Revision: 1.2 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" klantlogo=\"");
    print(resolve("%COMM_LOGO%"));
    print("\" id=\"");
    print(resolve("%cddid%"));
    print("\" css=\"");
    // The inner resolve yields the mode, which names the style variable, so a mode of "x" reads
    // %x_CSS%.
    print(resolve("%" + resolve("%cmode%") + "_CSS%"));
    print("\" user=\"");
    print(resolve("%cusername%"));
    print("\" base=\"");
    print(resolve("%DD_PUB_BASE_URL%"));
    print("/\" sub_base=\"");
    print(resolve("%DD_SUB_NAME%"));
    print("\">");
    print("<attrset>");
    // Both feedback attributes are always printed; their text is whatever FEEDBACK_OK and
    // FEEDBACK_ERROR resolve to.
    print("<attr id=\"FDBACK_OK\" fieldtype=\"feedbackoktext\" fspan=\"1\" align=\"center\">");
    print("<content>");
    print(resolve("%FEEDBACK_OK%"));
    print("</content>");
    print("</attr>");
    print("<attr id=\"FDBACK_ERROR\" fieldtype=\"feedbackerrortext\" fspan=\"1\" align=\"center\">");
    print("<content>");
    print(resolve("%FEEDBACK_ERROR%"));
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr fieldtype=\"stripe\" id=\"streep\" lspan=\"2\">");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    // Header cells come before the rows: three carry text from rows 1 to 3, and the remaining ones
    // are blank above the link columns.
    print("<attr fieldtype=\"table_list\" id=\"FILTER\" fspan=\"2\">");
    print("<header>");
    print("" + cTranslations[1][iLanguageIdx] + "");
    print("</header>");
    print("<header>");
    print("" + cTranslations[2][iLanguageIdx] + "");
    print("</header>");
    print("<header>");
    print("" + cTranslations[3][iLanguageIdx] + "");
    print("</header>");
    print("<header>");
    print("</header>");
    print("<header>");
    print("</header>");
    print("<header>");
    print("</header>");
    Loop lLoop40 = newLoop();
    lLoop40.setOver("stmt_4");
    lLoop40.start();
    // On each pass the _S variables resolve to the values of the current result row.
    while (lLoop40.isTrue()) {
      // The item value and the first label both carry the filter id.
      print("<item value=\"");
      print(resolve("%FILTER_ID_S%"));
      print("\">");
      print("<label>");
      print(resolve("%FILTER_ID_S%"));
      print("</label>");
      print("<label>");
      print(resolve("%FILTER_NAME_S%"));
      print("</label>");
      print("<label>");
      print(resolve("%FILTER_DESCRIPTION_S%"));
      print("</label>");
      // Each link is built from DD_URL, "=", COREPREFIX, the target dialog name and P_FILTER_ID.
      // For a filter id of 7, the parsed link ends in "XAMFilterShow&P_FILTER_ID=7".
      print("<label detailscall=\"");
      print(resolve("%DD_URL%"));
      print("=");
      print(resolve("%COREPREFIX%"));
      // "&amp;" keeps the query separator valid inside the XML attribute, so the parsed link
      // carries "&P_FILTER_ID=".
      print("XAMFilterShow&amp;P_FILTER_ID=");
      print(resolve("%FILTER_ID_S%"));
      print("\">");
      print("" + cTranslations[4][iLanguageIdx] + "");
      print("</label>");
      print("<label detailscall=\"");
      print(resolve("%DD_URL%"));
      print("=");
      print(resolve("%COREPREFIX%"));
      // Same link pattern, pointing to the question dialog for this filter.
      print("XAMFilterQuestion&amp;P_FILTER_ID=");
      print(resolve("%FILTER_ID_S%"));
      print("\">");
      print("" + cTranslations[5][iLanguageIdx] + "");
      print("</label>");
      print("<label detailscall=\"");
      print(resolve("%DD_URL%"));
      print("=");
      print(resolve("%COREPREFIX%"));
      // Same pattern again, for the edit dialog and, below it, the delete dialog.
      print("XAMFilterEdit&amp;P_FILTER_ID=");
      print(resolve("%FILTER_ID_S%"));
      print("\">");
      print("" + cTranslations[6][iLanguageIdx] + "");
      print("</label>");
      print("<label detailscall=\"");
      print(resolve("%DD_URL%"));
      print("=");
      print(resolve("%COREPREFIX%"));
      print("XAMFilterDelete&amp;P_FILTER_ID=");
      print(resolve("%FILTER_ID_S%"));
      print("\">");
      print("" + cTranslations[7][iLanguageIdx] + "");
      print("</label>");
      print("</item>");
    }
    // The loop is finished before the table and dialog elements are closed.
    lLoop40.finish();
    print("</attr>");
    print("</attrset>");
    print("</diag>");
  }

  @Override
  protected void submitSection() {
    // Gate repeated for submits; only the language index is refreshed afterwards.
    iAuthRoles = getAnnotation("role");

    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);

      if (lRole == null || lRole.equals(""))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
    }

    iLanguageIdx = getLanguageIdx(cLanguages);
  }

  /**
   * Null at position 0 lines up with the key column of cTranslations; positions 1 and 2 select
   * "nl" and "en".
   */
  private static final String[] cLanguages = { null, "nl", "en" };

  /**
   * Row numbers match dialogSection: 0 is the caption, 1 to 3 are the column headers, and 4 to 7
   * are the link texts in printed order.
   */
  private static final String[][] cTranslations = { { "XAMFilterOverview.cap", "Filter overzicht", "Filter overview" },
      { "XAMFilterId.sn", "Filternummer", "Filterno." }, { "XAMFilterName.sn", "Filternaam", "Filtername" },
      { "Description.sn", "Omschrijving", "Description" }, { "XAMFilterScore.sn", "Weging", "Score" },
      { "XAMFilterQuestions.sn", "Vragen Filter", "Questions for filter" }, { "Edit.cmd", "Wijzig", "Edit" },
      { "Delete.cmd", "Verwijder", "Delete" } };

}
