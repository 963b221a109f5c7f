/*
 * Shows one question looked up by its number, as an XML dialog description. loadSection checks the
 * caller's role against the "role" annotation, sets two lock variables and defines two SQL
 * statements. stmt_4 fetches the question with its type name and a READONLY flag. stmt_8 yields a
 * translated error text when the lookup found nothing for a non-zero ID. dialogSection repeats the
 * role check and writes the XML: the feedback text, an ID field with a search button, and, when
 * VRG_ID is non-empty, a table of the stmt_4 rows with links to the keyword, copy, edit and delete
 * dialogs. submitSection sends the search back to this same dialog with the entered ID.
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

/** <b>Title:</b> XAMQuestionById
 *  <p><b>Description:</b> Questions by ID
 */
public class XAMQuestionById extends Dialog {
  // --- [ private variables ] -----------------------------------------------
  /** the language index */
  private int iLanguageIdx;

  /** Roles */
  private String iAuthRoles;

  // --- [ static variables ] ------------------------------------------------
  /** the logger */
  private static Logger log4j = Log4jUtil.createLogger();

  // --- [ overriden API methods ] -------------------------------------------
  /** Dialog initialization. */
  protected void initialize() {
    // start in non-legacy mode
    setLegacyMode(false);
  } // initialize()

  /** Initial load. */
  protected void loadSection() {
    // initialize variables: fill authorized roles (for pages and / or components)
    iAuthRoles = getAnnotation("role");

    // check if user has correct roles (for pages and / or components)
    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      // The annotation is a comma-separated role list, and wrapping both sides in commas makes
      // contains match whole entries only. For example, with roles "admin,editor", the role "edit"
      // gives ",edit," and is not found in ",admin,editor,", so it is rejected, while "editor"
      // passes. A null annotation skips the check entirely.
      if (lRole == null || lRole.equals(""))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      else if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
    } // if

    // initialize variables: fill language index
    iLanguageIdx = getLanguageIdx(cLanguages);

    Assign lAssign1 = newAssign();
    lAssign1.setDefault("true");
    lAssign1.start();
    // LOCK_USERMANAGEMENT takes the value of EXTERNAL_USERMANAGEMENT, so the same setting becomes
    // available under a second name.
    lAssign1.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE) + "");
    lAssign1.assign("LOCK_USERMANAGEMENT", "" + resolve("%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE) + "");
    lAssign1.finish();

    Sql lSql2 = newSql();
    lSql2.setId("stmt_4");
    lSql2.start();
    lSql2.append("SELECT\n");
    lSql2.append("VRG.QUESTION_ID VRG_ID,\n");
    lSql2.append("VRG.QUESTION_TEXT VRG_TEXT,\n");
    lSql2.append("T.QUESTIONTYPE_NAME VRG_QUESTIONTYPE,\n");
    // Each parameter is added just before the line holding its placeholder, so the binding order
    // matches the ? order in the statement: organisation, question ID, domain, domain.
    lSql2.addParameters(resolve("%XAM_ORGANISATION%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    // READONLY becomes 'false' when the question has no library organisation or belongs to the
    // session's organisation, and 'true' otherwise. The edit and delete links later use this value
    // as their lock.
    lSql2.append("CASE WHEN LIB_ORGANISATION IS NULL OR LIB_ORGANISATION = ?\n");
    lSql2.append("then 'false' else 'true' END \"READONLY\"\n");
    lSql2.append("FROM XAM_QUESTION VRG, XAM_QUESTIONTYPE T\n");
    lSql2.append("WHERE VRG.QUESTIONTYPE_ID = T.QUESTIONTYPE_ID\n");
    lSql2.addParameters(resolve("%P_QUESTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql2.append("AND QUESTION_ID = ?\n");
    lSql2.addParameters(resolve("%SESS_LIB_DOMAIN_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql2.addParameters(resolve("%SESS_LIB_DOMAIN_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql2.append("AND (? IS NULL OR LIB_DOMAIN_ID = ?)\n");
    lSql2.finish();



    Sql lSql3 = newSql();
    lSql3.setId("stmt_8");
    lSql3.start();
    lSql3.append("SELECT\n");
    // The first placeholder reads VRG_ID, the column alias of stmt_4. For example, VRG_ID 0 with
    // P_QUESTION_ID 17 yields the "no question found" text. If P_QUESTION_ID is 0, FEEDBACK_ERROR
    // stays NULL.
    lSql3.addParameters(resolve("%VRG_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql3.addParameters(resolve("%P_QUESTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql3.append("CASE WHEN ? = 0 AND ? != 0\n");
    // The message is put into the SQL text as a literal in the current language, not bound as a
    // parameter.
    lSql3.append("THEN '" + (cTranslations[0][iLanguageIdx]) + "' END FEEDBACK_ERROR\n");
    lSql3.append("FROM DUAL\n");
    lSql3.finish();
  } // loadSection()

  /** Displaying dialog section output. */
  protected void dialogSection() {
    // initialize variables: fill authorized roles (for pages and / or components)
    iAuthRoles = getAnnotation("role");

    // check if user has correct roles (for pages and / or components)
    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if (lRole == null || lRole.equals(""))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      else if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
    } // if

    // initialize variables: fill language index
    iLanguageIdx = getLanguageIdx(cLanguages);

    print("<diag revision=\"$Revision: 1.2 $\" klantlogo=\"");
    print(resolve("%COMM_LOGO%"));
    print("\" id=\"");
    print(resolve("%cddid%"));
    print("\" css=\"");
    // The stylesheet variable name is built in two steps: the value of cmode forms the name, so
    // cmode "X" makes this resolve %X_CSS%.
    print(resolve("%" + resolve("%cmode%") + "_CSS%"));
    print("\" user=\"");
    print(resolve("%cusername%"));
    print("\" name=\"" + (cTranslations[1][iLanguageIdx]) + "\" base=\"");
    print(resolve("%DD_PUB_BASE_URL%"));
    print("/\" sub_base=\"");
    print(resolve("%DD_SUB_NAME%"));
    print("\">");
    print("<attrset>");
    print("<attr id=\"FDBACK_ERROR\" fieldtype=\"feedbackerrortext\" fspan=\"1\" align=\"center\">");
    print("<content>");
    // This holds the FEEDBACK_ERROR column of stmt_8.
    print(resolve("%FEEDBACK_ERROR%"));
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print(
        "<attr id=\"P_QUESTION_ID\" fieldtype=\"text\" lalign=\"right\" label=\""
    + (cTranslations[2][iLanguageIdx]) + "\" lspan=\"1\" fspan=\"1\">");
    print("</attr>");
    print(
        "<attr fieldtype=\"submit_button\" id=\"search\" button_label=\"" + (cTranslations[3][iLanguageIdx])
    + "\" fspan=\"1\">");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr fieldtype=\"thinstripe\" id=\"streep\" fspan=\"3\">");
    print("</attr>");
    print("</attrset>");
    // The result table is written only when VRG_ID resolves to non-empty text; otherwise only the
    // search form appears.
    if (!resolve("%VRG_ID%").equals("")) {
      print("<attrset>");
      print("<attr id=\"QUESTION_ID\" fieldtype=\"table_list\" fspan=\"3\">");
      print("<header>");
      print("" + (cTranslations[2][iLanguageIdx]) + "");
      print("</header>");
      print("<header>");
      print("" + (cTranslations[4][iLanguageIdx]) + "");
      print("</header>");
      print("<header>");
      print("" + (cTranslations[5][iLanguageIdx]) + "");
      print("</header>");
      // The four blank headers are the columns for the four link labels that each item writes
      // after its three data labels, giving seven columns per row.
      print("<header>");
      print("</header>");
      print("<header>");
      print("</header>");
      print("<header>");
      print("</header>");
      print("<header>");
      print("</header>");
      // Each pass of the loop is one row of stmt_4. Inside the loop, VRG_ID, VRG_TEXT,
      // VRG_QUESTIONTYPE and READONLY resolve to that row's columns.
      Loop lLoop41 = newLoop();
      lLoop41.setOver("stmt_4");
      lLoop41.start();
      while (lLoop41.isTrue()) {
        print("<item value=\"");
        print(resolve("%VRG_ID%"));
        print("\">");
        print("<label>");
        print(resolve("%VRG_ID%"));
        print("</label>");
        print("<label>");
        print(resolve("%VRG_QUESTIONTYPE%"));
        print("</label>");
        print("<label>");
        print(resolve("%VRG_TEXT%"));
        print("</label>");
        // Each link has the form DD_URL=COREPREFIX followed by the target dialog name and the
        // row's question ID.
        print("<label detailscall=\"");
        print(resolve("%DD_URL%"));
        print("=");
        print(resolve("%COREPREFIX%"));
        // "&amp;" is needed because the URL sits inside an XML attribute.
        print("XAMQuestionKeyword&amp;P_QUESTION_ID=");
        print(resolve("%VRG_ID%"));
        print("\">");
        print("" + (cTranslations[6][iLanguageIdx]) + "");
        print("</label>");
        print("<label detailscall=\"");
        print(resolve("%DD_URL%"));
        print("=");
        print(resolve("%COREPREFIX%"));
        print("XAMQuestionCopy&amp;P_QUESTION_ID=");
        print(resolve("%VRG_ID%"));
        print("\">");
        print("" + (cTranslations[7][iLanguageIdx]) + "");
        print("</label>");
        // Only the edit and delete links carry the lock. Keyword and copy stay available even for
        // read-only questions.
        print("<label lock=\"");
        print(resolve("%READONLY%"));
        print("\" detailscall=\"");
        print(resolve("%DD_URL%"));
        print("=");
        print(resolve("%COREPREFIX%"));
        print("XAMQuestionEdit&amp;P_QUESTION_ID=");
        print(resolve("%VRG_ID%"));
        print("\">");
        print("" + (cTranslations[8][iLanguageIdx]) + "");
        print("</label>");
        print("<label lock=\"");
        print(resolve("%READONLY%"));
        print("\" detailscall=\"");
        print(resolve("%DD_URL%"));
        print("=");
        print(resolve("%COREPREFIX%"));
        print("XAMQuestionDelete&amp;P_QUESTION_ID=");
        print(resolve("%VRG_ID%"));
        print("\">");
        print("" + (cTranslations[9][iLanguageIdx]) + "");
        print("</label>");
        print("</item>");
      }
      // The loop must be closed before the enclosing attr and attrset elements are closed.
      lLoop41.finish();
      print("</attr>");
      print("</attrset>");
    }
    print("</diag>");
  } // dialogSection()

  /** Submit processing. */
  protected void submitSection() {
    // initialize variables: fill authorized roles (for pages and / or components)
    iAuthRoles = getAnnotation("role");

    // check if user has correct roles (for pages and / or components)
    if (iAuthRoles != null) {
      // This is the same role check as in loadSection; each section runs it again before doing its
      // work.
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if (lRole == null || lRole.equals(""))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      else if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
    } // if

    // initialize variables: fill language index
    iLanguageIdx = getLanguageIdx(cLanguages);

    // The target is matched as a whole comma-separated entry; "search" is the id of the submit
    // button written in dialogSection. Any other target leaves this method without action.
    if (",search,Submit,".contains("," + getTarget() + ",")) {
      Redirect lRedirect42 = newRedirect();
      lRedirect42.start();
      lRedirect42
          .append(
              "cddid=XAMQuestionById&P_QUESTION_ID="
                  + resolve("%P_QUESTION_ID%", Dialog.ESCAPING.URL) + "");
      lRedirect42.finish();
      return;
    }
  } // submitSection()

  // --- [ static constants ] ------------------------------------------------
  /** Language codes. */
  private static final String[] cLanguages = {null, "nl", "en"};

  /** Vector containing user texts per required language. */
  private static final String[][] cTranslations = {
      {"XAM_MES_001", "Geen vraag gevonden", "No question found"},
      {"XAMQuestionOpNummer.sn", "Vraag op nummer", "Question by ID"},
      {"XAMQuestionId.sn", "Vraag id", "Question id"}, {"Search.cmd", "Zoek", "Search"},
      {"XAMQuestiontype.sn", "type vraag", "Type of question"},
      {"XAMQuestiontext.sn", "Formulering van de vraag", "Formulate question"},
      {"XAMQuestionKeyword.sn", "Trefwoord", "Keyword"}, {"Copy.cmd", "Kopieer", "Copy"},
      {"Edit.cmd", "Wijzig", "Edit"}, {"Delete.cmd", "Verwijder", "Delete"}};
} // [XAMQuestionById.java]
