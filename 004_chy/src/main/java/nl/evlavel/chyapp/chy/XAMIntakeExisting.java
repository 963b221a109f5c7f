/*
 * Shows the logged-in user a list of their earlier intakes and forms, with each row linking to a
 * detail dialog, and emits a script that sends the browser to a caller-supplied next URL. The
 * Dialog engine calls the section methods. Each section first runs the same role check against the
 * "role" annotation, then sets the language index that picks a column of cTranslations.
 * loadSection sets lock variables and prepares three statements by id: stmt_4 finds the subject
 * whose description equals the user name, stmt_6 lists that subject's intakes, and stmt_8 yields
 * the next URL and its lock flag. dialogSection prints the XML dialog from those results and loops
 * over stmt_6.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class XAMIntakeExisting extends Dialog {

  /**
   * Column of cTranslations for the current language, recomputed at the start of every section
   * method.
   */
  private int iLanguageIdx;
  /**
   * Comma-separated role list from the "role" annotation; null means the section runs with no role
   * check.
   */
  private String iAuthRoles;
  private static Logger log4j = Log4jUtil.createLogger();

  protected void initialize() {
    setLegacyMode(false);
  }

  protected void loadSection() {
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      // A missing or empty role is refused outright whenever roles are required.
      if ((lRole == null) || lRole.equals("")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      } // if
      // Both sides are wrapped in commas so only whole entries match: with roles "admin,user",
      // role "user" finds ",user," and passes, while role "use" looks for ",use," and is refused.
      if (!(("," + iAuthRoles + ",").contains("," + lRole + ","))) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      } // if
    } // if
    iLanguageIdx = getLanguageIdx(cLanguages);
    Assign lAssign1 = newAssign();
    lAssign1.setDefault("true");
    lAssign1.start();
    // Copies LOCK_LIB and the external user-management setting into dialog variables, with "true"
    // registered as the Assign default.
    lAssign1.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE) + "");
    lAssign1.assign("LOCK_USERMANAGEMENT", "" + resolve("%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE) + "");
    lAssign1.finish();
    Sql lSql2 = newSql();
    lSql2.setId("stmt_4");
    lSql2.start();
    lSql2.append("SELECT\n");
    lSql2.append("SUBJECT_ID SUBJECT_ID_S,\n");
    lSql2.append("SUBJECT_DESCRIPTION SUBJECT_DESCRIPTION_S\n");
    // Binds the user name to the single ? of the WHERE clause, so stmt_4 selects the subject row
    // whose description equals the logged-in user name.
    lSql2.addParameters(resolve("%cusername%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql2.append("FROM XAM_SUBJECT WHERE SUBJECT_DESCRIPTION=?\n");
    lSql2.finish();
    Sql lSql3 = newSql();
    lSql3.setId("stmt_6");
    lSql3.start();
    lSql3.append("SELECT I.INTAKE_ID\n");
    lSql3.append("INTAKE_ID_S, TO_CHAR(I.INTAKE_DATE,'DD-MM-YYYY') INTAKE_DATE_S,\n");
    lSql3.append("I.INTAKE_DATE, I.SUBJECT_ID SUBJECT_ID_S, FRM.FORM_ID FORM_ID_S,\n");
    lSql3.append("FRM.FORM_NAME FORM_NAME_S, FRM.FORM_DESCRIPTION\n");
    lSql3.append("FORM_DESCRIPTION_S FROM XAM_INTAKE I, XAM_FORM FRM /*joining*/\n");
    lSql3.append("WHERE I.context_ID=FRM.context_ID /*filtering*/ AND I.SUBJECT_ID =\n");
    // SUBJECT_ID_S is the column alias stmt_4 selects, and its value is resolved on this line, so
    // stmt_6 has to be built after stmt_4.
    lSql3.addParameters(resolve("%SUBJECT_ID_S%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    // The raw date column orders the rows, while INTAKE_DATE_S holds the DD-MM-YYYY text shown in
    // the list.
    lSql3.append("? ORDER BY I.INTAKE_DATE\n");
    lSql3.finish();
    Sql lSql4 = newSql();
    lSql4.setId("stmt_8");
    lSql4.start();
    // The next URL is filtered once and bound to both placeholders, so the order of the two
    // addParameters calls does not matter.
    String lNextUrl = safeNextUrl(resolve("%P_NEXTURL%", Dialog.ESCAPING.NONE));
    lSql4.addParameters(lNextUrl, Sql.InOutType.IN);
    lSql4.addParameters(lNextUrl, Sql.InOutType.IN);
    // NEXTURL echoes the filtered value, and LOCK_NEXTURL is 'true' only when that bound value is
    // NULL; the dialog later uses it as the lock of the redirect field.
    lSql4.append("SELECT ? \"NEXTURL\", CASE WHEN ? IS NULL\n");
    lSql4.append("then 'true' else 'false' END LOCK_NEXTURL FROM DUAL\n");
    lSql4.finish();
  } // loadSection

  protected void dialogSection() {
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if ((lRole == null) || lRole.equals("")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      } // if
      if (!(("," + iAuthRoles + ",").contains("," + lRole + ","))) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      } // if
    } // if
    iLanguageIdx = getLanguageIdx(cLanguages);
    print("<diag revision=\"$Revision: 1.2 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" klantlogo=\"");
    print(resolve("%COMM_LOGO%"));
    print("\" id=\"");
    print(resolve("%cddid%"));
    print("\" css=\"");
    // Two-level lookup: the inner resolve yields the mode, which becomes part of the key, so mode
    // "print" reads %print_CSS%.
    print(resolve("%" + resolve("%cmode%") + "_CSS%"));
    print("\" user=\"");
    print(resolve("%cusername%"));
    print("\" base=\"");
    print(resolve("%DD_PUB_BASE_URL%"));
    print("/\" sub_base=\"");
    print(resolve("%DD_SUB_NAME%"));
    print("\">");
    print("<attrset>");
    print("<attr fieldtype=\"plain\" lock=\"");
    print(resolve("%LOCK_NEXTURL%"));
    print("\">");
    print("<script language=\"javascript\">");
    print("location.href=(&apos;");
    // The URL is filtered again at output and then escaped, because it sits inside a quoted
    // JavaScript string whose quotes are written as the XML entity &apos;.
    print(escapeJavaScriptString(safeNextUrl(resolve("%NEXTURL%", Dialog.ESCAPING.NONE))));
    print("&apos;);");
    print("</script>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr fieldtype=\"labelfield\" id=\"Iemer\" label=\"" + cTranslations[1][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\">");
    print("<content>");
    print(resolve("%SUBJECT_DESCRIPTION_S%"));
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr fieldtype=\"stripe\" id=\"streep\" lspan=\"2\">");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr fieldtype=\"table_list\" id=\"FORMen\" fspan=\"2\">");
    print("<header>");
    print("" + cTranslations[2][iLanguageIdx] + "");
    print("</header>");
    print("<header>");
    print("" + cTranslations[3][iLanguageIdx] + "");
    print("</header>");
    print("<header>");
    print("" + cTranslations[4][iLanguageIdx] + "");
    print("</header>");
    print("<header>");
    print("" + cTranslations[5][iLanguageIdx] + "");
    print("</header>");
    // The fifth, empty header sits above the column of detail links.
    print("<header>");
    print("</header>");
    Loop lLoop38 = newLoop();
    // Each pass moves to the next stmt_6 row, so the %...% lookups in the body return that row's
    // columns; with no intakes the table has only headers.
    lLoop38.setOver("stmt_6");
    lLoop38.start();
    while (lLoop38.isTrue()) {
      print("<item value=\"" + resolve("%INTAKE_ID_S%") + "\">");
      print("<label>");
      print(resolve("%INTAKE_ID_S%"));
      // The number column shows the intake and form ids together, e.g. 12/3.
      print("/");
      print(resolve("%FORM_ID_S%"));
      print("</label>");
      print("<label>");
      print(resolve("%INTAKE_DATE_S%"));
      print("</label>");
      print("<label>");
      print(resolve("%FORM_NAME_S%"));
      print("</label>");
      print("<label>");
      print(resolve("%FORM_DESCRIPTION_S%"));
      print("</label>");
      print("<label detailscall=\"");
      print(resolve("%DD_URL%"));
      print("=");
      print(resolve("%COREPREFIX%"));
      // Ampersands are written as &amp; because the link is inside an XML attribute; the detail
      // dialog receives this row's form and intake ids.
      print("XAMIntakeShow&amp;P_FORM_ID=");
      print(resolve("%FORM_ID_S%"));
      print("&amp;P_INTAKE_ID=");
      print(resolve("%INTAKE_ID_S%"));
      print("\">");
      print("" + cTranslations[6][iLanguageIdx] + "");
      print("</label>");
      print("</item>");
    } // while
    lLoop38.finish();
    print("</attr>");
    print("</attrset>");
    print("</diag>");
  } // dialogSection



  /**
   * Submit only repeats the role check and language lookup; nothing else happens here.
   */
  protected void submitSection() {
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if ((lRole == null) || lRole.equals("")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      } // if
      if (!(("," + iAuthRoles + ",").contains("," + lRole + ","))) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      } // if
    } // if
    iLanguageIdx = getLanguageIdx(cLanguages);
  } // submitSection

  private static String escapeJavaScriptString(String aValue) {
    if (aValue == null) {
      return "";
    } // if
    StringBuilder lResult = new StringBuilder(aValue.length());
    for (int i = 0; i < aValue.length(); i++) {
      char c = aValue.charAt(i);
      if (Character.isLetterOrDigit(c) && c < 128) {
        lResult.append(c);
      } else if (c < 32 || c > 126 || "\\'\"<>&".indexOf(c) >= 0) {
        lResult.append(String.format("\\u%04x", (int) c));
      } else {
        lResult.append(c);
      } // if
    } // for
    return lResult.toString();
  } // escapeJavaScriptString

  /**
   * Returns the URL unchanged, or "" when it is rejected. Null, and any URL holding a space,
   * control character, DEL or backslash, give "". A URL starting with the non-empty DD_URL base is
   * kept; otherwise a leading "//" is refused.
   */
  private String safeNextUrl(String aUrl) {
    if (aUrl == null) {
      return "";
    } // if
    for (int i = 0; i < aUrl.length(); i++) {
      char c = aUrl.charAt(i);
      if (c <= 32 || c == 127 || c == '\\') {
        return "";
      } // if
    } // for
    String lBase = resolve("%DD_URL%", Dialog.ESCAPING.NONE);
    if (lBase != null && lBase.length() > 0 && aUrl.startsWith(lBase)) {
      return aUrl;
    } // if
    if (aUrl.startsWith("//")) {
      return "";
    } // if
    int lColon = aUrl.indexOf(':');
    if (lColon >= 0) {
      for (int i = 0; i < lColon; i++) {
        if ("/?#".indexOf(aUrl.charAt(i)) >= 0) {
          return aUrl;
        } // if
      } // for
      return "";
    } // if
    return aUrl;
  } // safeNextUrl

  /**
   * Positions line up with the columns of each cTranslations row: 0 is the key-like first column,
   * 1 is Dutch and 2 is English.
   */
  private final static String[] cLanguages = {null, "nl", "en"};
  private final static String[][] cTranslations = {
    // [0]:XAMIntakeRepeat
    {"XAMIntakeRepeat.cap", "Vragenlijst opnieuw invullen", "Re-intake form"},
    // [1]:XAMIntakeSubject
    {"XAMIntakeSubject.sn", "Invuller vragenlijst", "Subject"},
    // [2]:Number
    {"Number.sn", "Nummer", "Number"},
    // [3]:Date
    {"Date.sn", "Datum", "Date"},
    // [4]:XAMForm
    {"XAMForm.sn", "Formulieren", "Forms"},
    // [5]:Description
    {"Description.sn", "Omschrijving", "Description"},
    // [6]:XAMIntakeForm
    {"XAMIntakeForm.sn", "Invullen vragenlijst", "Fill in form"}
  };

} // XAMIntakeExisting
