package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/** <b>Title:</b> XAMQuestionCopy
 *  <p><b>Description:</b> Copies a question and forwards to editing the copy
 */
public class XAMQuestionCopy extends Dialog {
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
      // Same role rule as the other sections: the active role must match a whole entry of the
      // comma-separated "role" annotation. A missing or empty role throws whenever the annotation
      // exists.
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

    Assign lAssign1 = newAssign();
    lAssign1.setDefault("true");
    lAssign1.start();
    lAssign1.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE) + "");
    lAssign1.assign("LOCK_USERMANAGEMENT", "" + resolve("%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE) + "");
    lAssign1.finish();

    Sql lSql2 = newSql();
    lSql2.setId("stmt_4");
    lSql2.start();
    // Binds the three placeholders of the call in order: the question to copy as input, then
    // P_RESULT and P_NEW_ID as outputs. Reordering these calls changes which procedure argument
    // each one fills.
    lSql2.addParameters(resolve("%P_QUESTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql2.addParameters("P_RESULT", Sql.InOutType.OUT);
    lSql2.addParameters("P_NEW_ID", Sql.InOutType.OUT);
    // The copy is made here during load, before any output is printed; each load of this dialog
    // calls QUESTIONCOPY once.
    lSql2.append("BEGIN XAM_QUESTIONS.QUESTIONCOPY(?, ?, ?);\n");
    lSql2.append("END;\n");
    lSql2.finish();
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

    print("<diag revision=\"$Revision: 1.1 $\" name=\"" + (cTranslations[0][iLanguageIdx]) + "\" klantlogo=\"");
    print(resolve("%COMM_LOGO%"));
    print("\" id=\"");
    print(resolve("%cddid%"));
    print("\" css=\"");
    print(resolve("%" + resolve("%cmode%") + "_CSS%"));
    print("\" user=\"");
    print(resolve("%cusername%"));
    print("\" base=\"");
    print(resolve("%DD_PUB_BASE_URL%"));
    print("/\" sub_base=\"");
    print(resolve("%DD_SUB_NAME%"));
    print("\">");
    print("<attrset>");
    // This page only forwards: its content is a URL that opens XAMQuestionEdit for the new copy in
    // the kpwindowb2 window.
    print("<attr id=\"component_forward\" fieldtype=\"kpwindows\">");
    print("<content target=\"kpwindowb2\">");
    print(resolve("%DD_URL%"));
    print("=");
    print(resolve("%COREPREFIX%"));
    print("XAMQuestionEdit&amp;P_QUESTION_ID=");
    // P_NEW_ID is the output parameter filled by stmt_4 in loadSection, so the edit link points at
    // the copy, not at the source question.
    print(resolve("%P_NEW_ID%"));
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("</diag>");
  } // dialogSection()

  /** Submit processing. */
  protected void submitSection() {
    // initialize variables: fill authorized roles (for pages and / or components)
    iAuthRoles = getAnnotation("role");

    // check if user has correct roles (for pages and / or components)
    if (iAuthRoles != null) {
      // Submit does nothing beyond the role and language checks; there is no redirect.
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

  } // submitSection()

  // --- [ static constants ] ------------------------------------------------
  /** Language codes. */
  private static final String[] cLanguages = {null, "nl", "en"};

  /** Vector containing user texts per required language. */
  private static final String[][] cTranslations = {{"XAMQuestionEdit.cap", "Wijzig vraag", "Edit question"}};
} // [XAMQuestionCopy.java]
