/*
 * Implements the add-question dialog. loadSection checks the caller's role, copies lock and
 * feedback values, and registers the question-type, optional domain and keyword queries under ids.
 * dialogSection renders the form as diag XML, filling popups by looping over those ids and
 * prefilling fields from P_ variables. submitSection calls the xam_questions.questionadd procedure
 * for the save target, links a keyword and writes text files. It then turns the P_RESULT code into
 * a RES_n target that picks a translated message and a redirect. A failed save redirects back here
 * with the entered values, so the form is refilled.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.evlavel.cheyenne.engine.components.Textfile;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class XAMQuestionAdd extends Dialog {
  /**
   * Column index into cTranslations, recomputed at the start of each section from cLanguages.
   */
  private int iLanguageIdx;
  /**
   * Comma-separated list of roles read from the role annotation; null means no role is required
   * and the check is skipped.
   */
  private String iAuthRoles;
  private static Logger log4j = Log4jUtil.createLogger();

  protected void initialize() {

    setLegacyMode(false);
  }

  protected void loadSection() {
    // <arguments>
    // authorization roles per page
    iAuthRoles = getAnnotation("role");
    // The role is enforced only when the annotation is present. The list is wrapped in commas and
    // the role is searched as ,role, so only whole entries match. Example: required roles
    // admin,editor and active role edit give ,admin,editor, which does not contain ,edit, so the
    // second exception is thrown.
    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      // A missing or empty active role fails before the list lookup and gets its own, more
      // specific message.
      if (lRole == null || lRole.equals("")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      }
      else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }
    // </arguments>

    iLanguageIdx = getLanguageIdx(cLanguages);

    // <assigns>
    Assign lockAssign = newAssign();
    // The lock values get a default of true. dialogSection shows the domain popup only when
    // LOCK_LIB resolves to exactly false.
    lockAssign.setDefault("true");
    lockAssign.start();
    lockAssign.assign("LOCK_LIB",
                      "" + resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE) + "");
    // LOCK_USERMANAGEMENT takes its value from EXTERNAL_USERMANAGEMENT, not from a variable of its
    // own name.
    lockAssign.assign("LOCK_USERMANAGEMENT",
                      "" + resolve("%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE) + "");
    lockAssign.finish();

    Assign feedbackAssign = newAssign();
    feedbackAssign.start();
    // Each variable is reassigned its own resolved value unescaped. FEEDBACK_ERROR is what the
    // error attr prints, and submitSection sends it back as a redirect parameter after a failed
    // save.
    feedbackAssign.assign("P_QUESTIONTYPE",
                          "" + resolve("%P_QUESTIONTYPE%", Dialog.ESCAPING.NONE) + "");
    feedbackAssign.assign("FEEDBACK_OK",
                          "" + resolve("%FEEDBACK_OK%", Dialog.ESCAPING.NONE) + "");
    feedbackAssign.assign("FEEDBACK_ERROR",
                          "" + resolve("%FEEDBACK_ERROR%", Dialog.ESCAPING.NONE) + "");
    feedbackAssign.finish();
    // </assigns>

    // <statements>
    // Type Vraag
    Sql questionTypesSql = newSql();
    // The id stmt_4 is the one the question-type loop in dialogSection iterates. The _S aliases
    // are the names it resolves for each row.
    questionTypesSql.setId("stmt_4");
    questionTypesSql.start();
    questionTypesSql.append("/*Haal vraagtypen */ SELECT QUESTIONTYPE_ID QUESTIONTYPE_ID_S,\n");
    questionTypesSql.append("QUESTIONTYPE_NAME QUESTIONTYPE_NAME_S, QUESTIONTYPE_DESCRIPTION\n");
    questionTypesSql.append("QUESTIONTYPE_DESCRIPTION_S FROM XAM_QUESTIONTYPE ORDER BY\n");
    questionTypesSql.append("QUESTIONTYPE_NAME\n");
    questionTypesSql.finish();

    Sql lockDomainSql = newSql();
    lockDomainSql.setId("stmt_8");
    lockDomainSql.start();
    // LOCK_LIB is bound as a parameter rather than concatenated. The query returns one row with
    // TARGET set to LIB_DOMAIN only when that value is the string false, and no row otherwise.
    lockDomainSql.addParameters(resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE),
                                Sql.InOutType.IN);
    lockDomainSql.append("SELECT 'LIB_DOMAIN' \"TARGET\" FROM DUAL WHERE ? =\n");
    lockDomainSql.append("'false'\n");
    lockDomainSql.finish();

    Assign targetAssign = newAssign();
    targetAssign.start();
    targetAssign.assign("target",
                        "" + resolve("%TARGET%", Dialog.ESCAPING.NONE) + "");
    // TARGET is also copied into DD_DIAG_MODE with a trailing semicolon, so LIB_DOMAIN gives
    // LIB_DOMAIN; there.
    targetAssign.assign("DD_DIAG_MODE",
                        "" + resolve("%TARGET%", Dialog.ESCAPING.NONE) + ";");
    targetAssign.finish();

    // This is an exact match: because of the comma wrapping, a target such as LIB_DOMAIN_X does
    // not pass. The domain query therefore runs only when the lock query produced LIB_DOMAIN.
    if (",LIB_DOMAIN,".contains("," + getTarget() + ",")) {
      Sql domainsSql = newSql();
      domainsSql.setId("stmt_12");
      domainsSql.start();
      domainsSql.append("SELECT LIB_DOMAIN_ID DOMAIN_ID_S, LIB_DOMAIN_NAME DOMAIN_NAME_S,\n");
      domainsSql.append("LIB_VERSION DOMAIN_VERSION_S FROM XAM_LIB_DOMAIN WHERE\n");
      // Domains are limited to the organisation in XAM_ORGANISATION, bound as a parameter. This
      // registers stmt_12, which the domain popup loops over under the same LOCK_LIB false
      // condition.
      domainsSql.addParameters(resolve("%XAM_ORGANISATION%", Dialog.ESCAPING.NONE),
                               Sql.InOutType.IN);
      domainsSql.append("LIB_ORGANISATION = ? ORDER BY LIB_DOMAIN_NAME\n");
      domainsSql.finish();
    }

    Sql keywordsSql = newSql();
    // Registered as keywords for the keyword popup loop. KEYWORD_ID and KEYWORD_NAME are read for
    // each row without aliases.
    keywordsSql.setId("keywords");
    keywordsSql.start();
    keywordsSql.append("SELECT\n");
    keywordsSql.append("KEYWORD_ID,\n");
    keywordsSql.append("KEYWORD_NAME\n");
    keywordsSql.append("FROM XAM_KEYWORD\n");
    keywordsSql.append("ORDER BY KEYWORD_NAME\n");
    keywordsSql.finish();
    // </statements>
  }

  protected void dialogSection() {
    // <arguments>
    // authorization roles per page
    iAuthRoles = getAnnotation("role");
    // Same whole-entry role check as in loadSection, repeated before rendering.
    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if (lRole == null || lRole.equals("")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      }
      else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }
    // </arguments>

    iLanguageIdx = getLanguageIdx(cLanguages);

    // <content>
    print("<diag revision=\"$Revision: 1.5 $\" name=\"");
    print(cTranslations[0][iLanguageIdx]);
    print("\" klantlogo=\"");
    print(resolve("%COMM_LOGO%"));
    print("\" id=\"");
    print(resolve("%cddid%"));
    print("\" css=\"");
    // Two-step lookup: cmode is resolved first and its value names the CSS variable. For example,
    // a mode value of EDIT reads %EDIT_CSS%.
    print(resolve("%" + resolve("%cmode%") + "_CSS%"));
    print("\" user=\"");
    print(resolve("%cusername%"));
    print("\" base=\"");
    print(resolve("%DD_PUB_BASE_URL%"));
    print("/\" sub_base=\"");
    print(resolve("%DD_SUB_NAME%"));
    print("\">");
    print("<attrset>");
    // The button id save is the target value that submitSection tests before running the insert.
    print("<attr fieldtype=\"submit_button\" id=\"save\" button_label=\"");
    print(cTranslations[1][iLanguageIdx]);
    print("\" fspan=\"1\" mode=\"bottom\">");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr id=\"FDBACK_OK\" fieldtype=\"feedbackoktext\" fspan=\"2\" align=\"center\">");
    print("<content>");
    print(resolve("%FEEDBACK_OK%"));
    print("</content>");
    print("</attr>");
    print("<attr id=\"FDBACK_ERROR\" fieldtype=\"feedbackerrortext\" fspan=\"2\" align=\"center\">");
    print("<content>");
    print(resolve("%FEEDBACK_ERROR%"));
    print("</content>");
    print("</attr>");
    print("</attrset>");

    // Rendered only when LOCK_LIB is exactly false, the same condition under which loadSection
    // registered stmt_12. With any other value no domain field is sent, and submitSection uses
    // F_DOMAIN_ID or SESS_LIB_DOMAIN_ID as resolved.
    if (resolve("%LOCK_LIB%").equals("false")) {
      print("<attrset>");
      print("<attr id=\"F_DOMAIN_ID\" fieldtype=\"popup\" lalign=\"right\" label=\"");
      print(cTranslations[2][iLanguageIdx]);
      print("\" lspan=\"1\" fspan=\"1\" lock=\"");
      print(resolve("%LOCK_LIB%"));
      print("\">");
      Loop domainLoop = newLoop();
      domainLoop.setOver("stmt_12");
      domainLoop.start();

      // One item per domain row, with the version appended in parentheses. For example, name Basis
      // and version 2 give the label Basis(v2).
      while (domainLoop.isTrue()) {
        print("<item value=\"");
        print(resolve("%DOMAIN_ID_S%"));
        print("\" label=\"");
        print(resolve("%DOMAIN_NAME_S%"));
        print("(v");
        print(resolve("%DOMAIN_VERSION_S%"));
        print(")\">");
        print("</item>");
      }

      domainLoop.finish();
      print("<content>");
      // The popup's current value is P_DOMAIN_ID, which submitSection sends back after a failed
      // save.
      print(resolve("%P_DOMAIN_ID%"));
      print("</content>");
      print("</attr>");
      print("</attrset>");
    }

    print("<attrset>");
    print("<attr fieldtype=\"thinstripe\" id=\"streep\" fspan=\"2\">");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr fieldtype=\"textarea\" cols=\"45\" rows=\"4\" onblur=\"this.value=nl2br(this.value)\" onfocus=\"this.value=br2nl(this.value)\" id=\"F_QUESTIONTEXT\" label=\"");
    print(cTranslations[3][iLanguageIdx]);
    print("\" lspan=\"1\" fspan=\"1\" lalign=\"right\" size=\"50\" validate=\"length|1|156\">");
    print("<content>");
    // P_QUESTIONTEXT prefills the text when a failed save redirects back here. The name, help,
    // image, type and keyword fields below work the same way.
    print(resolve("%P_QUESTIONTEXT%"));
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr fieldtype=\"textarea\" cols=\"45\" rows=\"4\" id=\"F_QUESTION_NAME\" label=\"");
    print(cTranslations[4][iLanguageIdx]);
    print("\" lspan=\"1\" fspan=\"1\" lalign=\"right\" size=\"50\" validate=\"length|1|156\">");
    print("<content>");
    print(resolve("%P_QUESTION_NAME%"));
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr fieldtype=\"textarea\" cols=\"45\" rows=\"4\" id=\"F_QUESTION_HELP\" label=\"");
    print(cTranslations[5][iLanguageIdx]);
    print("\" lspan=\"1\" fspan=\"1\" lalign=\"right\" size=\"50\" validate=\"length|1|156|bok\">");
    print("<content>");
    print(resolve("%P_QUESTION_HELP%"));
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    // The image field is a plain text field and, unlike the three textareas above, has no validate
    // attribute.
    print("<attr fieldtype=\"text\" cols=\"45\" rows=\"4\" id=\"F_QUESTION_IMAGE\" label=\"");
    print(cTranslations[6][iLanguageIdx]);
    print("\" lspan=\"1\" fspan=\"1\" lalign=\"right\" size=\"50\">");
    print("<content>");
    print(resolve("%P_QUESTION_IMAGE%"));
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr id=\"F_QUESTIONTYPE_ID\" fieldtype=\"popup\" lalign=\"right\" label=\"");
    print(cTranslations[7][iLanguageIdx]);
    print("\" lspan=\"1\" fspan=\"1\">");

    Loop questionTypeLoop = newLoop();
    questionTypeLoop.setOver("stmt_4");
    questionTypeLoop.start();

    // Each question type becomes an item labelled name [description]. For example, a row with name
    // open and description Free text gives open [Free text].
    while (questionTypeLoop.isTrue()) {
      print("<item value=\"");
      print(resolve("%QUESTIONTYPE_ID_S%"));
      print("\" label=\"");
      print(resolve("%QUESTIONTYPE_NAME_S%"));
      print(" [");
      print(resolve("%QUESTIONTYPE_DESCRIPTION_S%"));
      print("]\">");
      print("</item>");
    }

    questionTypeLoop.finish();
    print("<content>");
    print(resolve("%P_QUESTIONTYPE_ID%"));
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr id=\"F_KEYWORD_ID\" fieldtype=\"popup\" lalign=\"right\" label=\"");
    print(cTranslations[8][iLanguageIdx]);
    print("\" lspan=\"1\" fspan=\"1\">");

    Loop keywordLoop = newLoop();
    keywordLoop.setOver("keywords");
    keywordLoop.start();

    // Keyword items use the raw KEYWORD_ID and KEYWORD_NAME columns. Leaving the selection empty
    // makes submitSection skip the keyword insert.
    while (keywordLoop.isTrue()) {
      print("<item value=\"");
      print(resolve("%KEYWORD_ID%"));
      print("\" label=\"");
      print(resolve("%KEYWORD_NAME%"));
      print("\">");
      print("</item>");
    }

    keywordLoop.finish();
    print("<content>");
    print(resolve("%P_KEYWORD_ID%"));
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"");
    print(cTranslations[9][iLanguageIdx]);
    print("\" fspan=\"1\" mode=\"bottom\">");
    print("<content>");
    // The back button content is %DD_URL% followed directly by =XAMQuestionStart, with no
    // separator added here.
    print(resolve("%DD_URL%"));
    print("=XAMQuestionStart");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("</diag>");
    // </content>
  }

  /**
   * Submit input
   */
  protected void submitSection() {
    // <arguments>
    // authorization roles per page
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if (lRole == null || lRole.equals("")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      }
      else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }
    // </arguments>

    iLanguageIdx = getLanguageIdx(cLanguages);

    // <statements>
    Sql qtOpenSql = newSql();
    // Each statement in this block looks up one question type id by name and exposes it under a
    // QT_ alias, and all of them share the id questiontypes_s. Of these aliases, QT_COMMENT and
    // QT_SINGLE_SEL_Q are read further down in this method.
    qtOpenSql.setId("questiontypes_s");
    qtOpenSql.start();
    qtOpenSql.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
    qtOpenSql.finish();

    Sql qtNumberSql = newSql();
    qtNumberSql.setId("questiontypes_s");
    qtNumberSql.start();
    qtNumberSql.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
    qtNumberSql.finish();

    Sql qtDateSql = newSql();
    qtDateSql.setId("questiontypes_s");
    qtDateSql.start();
    qtDateSql.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
    qtDateSql.finish();

    Sql qtTextSql = newSql();
    qtTextSql.setId("questiontypes_s");
    qtTextSql.start();
    qtTextSql.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
    qtTextSql.finish();

    Sql qtSingleSelSql = newSql();
    qtSingleSelSql.setId("questiontypes_s");
    qtSingleSelSql.start();
    qtSingleSelSql.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
    qtSingleSelSql.finish();

    Sql qtMultiSelSql = newSql();
    qtMultiSelSql.setId("questiontypes_s");
    qtMultiSelSql.start();
    qtMultiSelSql.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
    qtMultiSelSql.finish();

    Sql qtAssessmentSql = newSql();
    qtAssessmentSql.setId("questiontypes_s");
    qtAssessmentSql.start();
    qtAssessmentSql.append("SELECT QUESTIONTYPE_ID  \"QT_ASSESSMENT\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'assessment'\n");
    qtAssessmentSql.finish();

    Sql qtSetSql = newSql();
    qtSetSql.setId("questiontypes_s");
    qtSetSql.start();
    qtSetSql.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
    qtSetSql.finish();

    Sql qtCommentSql = newSql();
    qtCommentSql.setId("questiontypes_s");
    qtCommentSql.start();
    // QT_COMMENT is compared with the chosen type to decide whether the question text goes into
    // the procedure call or into a comment file.
    qtCommentSql.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
    qtCommentSql.finish();

    Sql qtDynamicLabelSql = newSql();
    qtDynamicLabelSql.setId("questiontypes_s");
    qtDynamicLabelSql.start();
    qtDynamicLabelSql.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
    qtDynamicLabelSql.finish();

    Sql qtDocumentSql = newSql();
    qtDocumentSql.setId("questiontypes_s");
    qtDocumentSql.start();
    qtDocumentSql.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
    qtDocumentSql.finish();

    Sql qtSingleSelQSql = newSql();
    qtSingleSelQSql.setId("questiontypes_s");
    qtSingleSelQSql.start();
    // QT_SINGLE_SEL_Q is bound into the routing query that runs after a successful save.
    qtSingleSelQSql.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
    qtSingleSelQSql.finish();
    // </statements>

    // <assigns>
    if (resolve("%SESS_LIB_DOMAIN_ID%").equals("")) {
      Assign domainAssignDefault = newAssign();
      domainAssignDefault.start();
      domainAssignDefault.assign("F_DOMAIN_ID",
                                 "" + resolve("%F_DOMAIN_ID%", Dialog.ESCAPING.NONE) + "");
      domainAssignDefault.finish();
    }
    else {
      Assign domainAssignSession = newAssign();
      domainAssignSession.start();
      domainAssignSession.assign("F_DOMAIN_ID",
                                 "" + resolve("%SESS_LIB_DOMAIN_ID%", Dialog.ESCAPING.NONE) + "");
      domainAssignSession.finish();
    }
    // </assigns>

    if (",save,".contains("," + getTarget() + ",")) {
      Sql addQuestionSql = newSql();
      addQuestionSql.start();
      addQuestionSql.append("BEGIN\n");
      addQuestionSql.append("xam_questions.questionadd(\n");
      // The first three binds fill case when ? != ? then ? END with the type id, QT_COMMENT and
      // the question text. For a comment type the comparison is false and, with no ELSE, the text
      // argument is NULL; for any other type the text is passed.
      addQuestionSql.addParameters(resolve("%F_QUESTIONTYPE_ID%",
                                           Dialog.ESCAPING.NONE),
                                   Sql.InOutType.IN);
      addQuestionSql.addParameters(resolve("%QT_COMMENT%", Dialog.ESCAPING.NONE),
                                   Sql.InOutType.IN);
      addQuestionSql.addParameters(resolve("%F_QUESTIONTEXT%",
                                           Dialog.ESCAPING.NONE),
                                   Sql.InOutType.IN);
      addQuestionSql.append("case when ? != ? then ? END,\n");
      addQuestionSql.addParameters(resolve("%F_QUESTION_HELP%",
                                           Dialog.ESCAPING.NONE),
                                   Sql.InOutType.IN);
      addQuestionSql.append("?,\n");
      addQuestionSql.addParameters(resolve("%F_QUESTION_NAME%",
                                           Dialog.ESCAPING.NONE),
                                   Sql.InOutType.IN);
      addQuestionSql.append("?,\n");
      addQuestionSql.addParameters(resolve("%F_QUESTIONTYPE_ID%",
                                           Dialog.ESCAPING.NONE),
                                   Sql.InOutType.IN);
      addQuestionSql.append("?,\n");
      addQuestionSql.addParameters(resolve("%F_QUESTION_IMAGE%",
                                           Dialog.ESCAPING.NONE),
                                   Sql.InOutType.IN);
      addQuestionSql.append("?,\n");
      addQuestionSql.addParameters(resolve("%F_DOMAIN_ID%", Dialog.ESCAPING.NONE),
                                   Sql.InOutType.IN);
      addQuestionSql.append("?,\n");
      // The last two binds are OUT parameters. Their values are read afterwards as %P_RESULT% and
      // %P_NEW_ID%.
      addQuestionSql.addParameters("P_RESULT", Sql.InOutType.OUT);
      addQuestionSql.append("?,\n");
      addQuestionSql.addParameters("P_NEW_ID", Sql.InOutType.OUT);
      addQuestionSql.append("? );\n");
      addQuestionSql.append("END;\n");
      addQuestionSql.finish();
    }

    // add keyword to db
    if ((!resolve("%F_KEYWORD_ID%").equals("")) && resolve("%P_RESULT%").equals("0")
        && ",save,".contains("," + getTarget() + ",")) {
      Sql keywordInsertSql = newSql();
      keywordInsertSql.start();
      keywordInsertSql.addParameters(resolve("%F_KEYWORD_ID%", Dialog.ESCAPING.NONE),
                                     Sql.InOutType.IN);
      keywordInsertSql.addParameters(resolve("%P_NEW_ID%", Dialog.ESCAPING.NONE),
                                     Sql.InOutType.IN);
      keywordInsertSql.append("INSERT INTO XAM_QUESTION_KEYWORD(KEYWORD_ID, QUESTION_ID) VALUES(?,?)\n");
      keywordInsertSql.finish();
    }

    // if comment-question, add infofile
    if (resolve("%F_QUESTIONTYPE_ID%").equals(resolve("%QT_COMMENT%"))
        && !resolve("%P_NEW_ID%").equals("")
        && ",save,".contains("," + getTarget() + ",")) {
      Textfile commentFile = newTextfile();
      commentFile.setFilename("comment_" + resolve("%P_NEW_ID%",
                                                   Dialog.ESCAPING.NONE)
                              + "");
      commentFile.setAction("save");
      commentFile.start();
      commentFile.setData("" + resolve("%F_QUESTIONTEXT%", Dialog.ESCAPING.NONE)
                          + "");
      commentFile.finish();
    }

    // Always create a dummy file for the new question
    if (!resolve("%P_NEW_ID%").equals("") && ",save,".contains("," + getTarget() + ",")) {
      Textfile dummyFile = newTextfile();
      dummyFile.setFilename("dummy_" + resolve("%P_NEW_ID%",
                                               Dialog.ESCAPING.NONE)
                            + "");
      dummyFile.setAction("save");
      dummyFile.start();
      dummyFile.setData("" + resolve("%F_QUESTIONTEXT%", Dialog.ESCAPING.NONE)
                        + "");
      dummyFile.finish();
    }

    // Maps the procedure result to a routing target, with RES_1 set as the default. For example, a
    // P_RESULT of 2 gives RES_2.
    if (",save,doorgaan,".contains("," + getTarget() + ",")) {
      Assign resultTargetAssign = newAssign();
      resultTargetAssign.setDefault("RES_1");
      resultTargetAssign.start();
      resultTargetAssign.assign("target",
                                "RES_" + resolve("%P_RESULT%", Dialog.ESCAPING.NONE) + "");
      resultTargetAssign.finish();
    }

    // Result codes 0 to 3 each put one translated message into MSG: 0 saved, 1 a general error, 2
    // a value too large, 3 question in use.
    if (",RES_0,".contains("," + getTarget() + ",")) {
      Assign msgAssign0 = newAssign();
      msgAssign0.start();
      msgAssign0.assign("MSG",
                        "" + cTranslations[10][iLanguageIdx] + "");
      msgAssign0.finish();
    }

    if (",RES_1,".contains("," + getTarget() + ",")) {
      Assign msgAssign1 = newAssign();
      msgAssign1.start();
      msgAssign1.assign("MSG",
                        "" + cTranslations[11][iLanguageIdx] + "");
      msgAssign1.finish();
    }

    if (",RES_2,".contains("," + getTarget() + ",")) {
      Assign msgAssign2 = newAssign();
      msgAssign2.start();
      msgAssign2.assign("MSG",
                        "" + cTranslations[12][iLanguageIdx] + "");
      msgAssign2.finish();
    }

    if (",RES_3,".contains("," + getTarget() + ",")) {
      Assign msgAssign3 = newAssign();
      msgAssign3.start();
      msgAssign3.assign("MSG",
                        "" + cTranslations[13][iLanguageIdx] + "");
      msgAssign3.finish();
    }

    // After a successful save, routing depends on the chosen type. A type without predefined
    // answers gives gotoKeywords; the WHEN for QT_SINGLE_SEL_Q and the ELSE both give gotoAnswers.
    // The first bind feeds that WHEN and the second the WHERE.
    if (",RES_0,".contains("," + getTarget() + ",")) {
      Sql targetSql = newSql();
      targetSql.start();
      targetSql.append("/*Controleer of vraagtype voorgedefineerde antwoord kan hebben*/\n");
      targetSql.append("SELECT\n");
      targetSql.append("CASE\n");
      targetSql.append("WHEN QUESTIONTYPE_HASANSWERS = 0 THEN 'gotoKeywords'\n");
      targetSql.addParameters(resolve("%QT_SINGLE_SEL_Q%", Dialog.ESCAPING.NONE),
                              Sql.InOutType.IN);
      targetSql.append("WHEN QUESTIONTYPE_ID = ? THEN 'gotoAnswers'\n");
      targetSql.append("ELSE 'gotoAnswers'\n");
      targetSql.append("END target\n");
      targetSql.addParameters(resolve("%F_QUESTIONTYPE_ID%", Dialog.ESCAPING.NONE),
                              Sql.InOutType.IN);
      targetSql.append("FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_ID =?\n");
      targetSql.finish();
    }

    // Any error code sends the user back to this dialog. Each F_ value returns URL-escaped under
    // the P_ name that dialogSection prints as field content, and MSG becomes FEEDBACK_ERROR.
    if (",RES_1,RES_2,RES_3,".contains("," + getTarget() + ",")) {
      Redirect addRedirect = newRedirect();
      addRedirect.start();
      addRedirect.append("cddid=XAMQuestionAdd&P_QUESTIONTEXT="
                         + resolve("%F_QUESTIONTEXT%", Dialog.ESCAPING.URL)
                         + "&P_KEYWORD_ID="
                         + resolve("%F_KEYWORD_ID%", Dialog.ESCAPING.URL)
                         + "&P_QUESTION_HELP="
                         + resolve("%F_QUESTION_HELP%", Dialog.ESCAPING.URL)
                         + "&P_QUESTION_NAME="
                         + resolve("%F_QUESTION_NAME%", Dialog.ESCAPING.URL)
                         + "&P_QUESTION_IMAGE="
                         + resolve("%F_QUESTION_IMAGE%", Dialog.ESCAPING.URL)
                         + "&P_QUESTIONTYPE_ID="
                         + resolve("%F_QUESTIONTYPE_ID%", Dialog.ESCAPING.URL)
                         + "&P_DOMAIN_ID="
                         + resolve("%F_DOMAIN_ID%", Dialog.ESCAPING.URL)
                         + "&FEEDBACK_ERROR="
                         + resolve("%MSG%", Dialog.ESCAPING.URL)
                         + "&");
      addRedirect.finish();
      // Each redirect branch returns, so only the first target that matches produces a redirect.
      return;
    }

    // Success leads to the edit dialog for the new question, with MSG passed as FEEDBACK_OK. Both
    // gotoAnswers and save are accepted here.
    if (",gotoAnswers,save,".contains("," + getTarget() + ",")) {
      Redirect editRedirect = newRedirect();
      editRedirect.start();
      editRedirect.append("cddid=XAMQuestionEdit&P_QUESTION_ID="
                          + resolve("%P_NEW_ID%", Dialog.ESCAPING.URL)
                          + "&FEEDBACK_OK="
                          + resolve("%MSG%", Dialog.ESCAPING.URL)
                          + "&");
      editRedirect.finish();
      return;
    }

    // Types without predefined answers go to the question overview instead, with the same id and
    // message.
    if (",gotoKeywords,".contains("," + getTarget() + ",")) {
      Redirect overviewRedirect = newRedirect();
      overviewRedirect.start();
      overviewRedirect.append("cddid=XAMQuestionOverview&P_QUESTION_ID="
                              + resolve("%P_NEW_ID%", Dialog.ESCAPING.URL)
                              + "&FEEDBACK_OK="
                              + resolve("%MSG%", Dialog.ESCAPING.URL)
                              + "&");
      overviewRedirect.finish();
      return;
    }
  }

  /**
   * Positions line up with the columns of cTranslations: 1 is nl, 2 is en, and position 0 is null.
   */
  private static final String[] cLanguages = { null, "nl", "en" };
  /**
   * Each row holds one text: column 0 is its key, and columns 1 and 2 hold the Dutch and English
   * wording. Rows are addressed by fixed index, with rows 10 to 13 holding the messages for
   * results 0 to 3, so reordering rows changes which text appears where.
   */
  private static final String[][] cTranslations = {
      { "XAMQuestionAdd.cap", "Nieuwe vraag", "New question" },
      { "Add.cmd", "Toevoegen", "Add" },
      { "XAMDomain.sn", "Domein", "Domain" },
      { "XAMQuestiontext.sn", "Formulering van de vraag", "Formulate question" },
      { "Name.sn", "Naam", "Name" },
      { "XAMQuestionHelp.sn", "Toelichting op de vraag", "Help text question" },
      { "XAMQuestionImage.sn", "URL plaatje", "URL question image" },
      { "XAMQuestiontype.sn", "type vraag", "Type of question" },
      { "XAMDefaultKeyword.sn", "Standaard trefwoord", "Default keyword" },
      { "Cancel.cmd", "Annuleer", "Cancel" },
      { "XAM_MES_002.result", "Opgeslagen!", "Saved!" },
      { "XAM_MES_003.result", "Fout! Neem contact op met systeembeheer", "Error! Contact system admin" },
      { "XAM_MES_004.result", "Fout! Een of meerdere waarden te groot", "Error! One of more values to big" },
      { "XAM_MES_005.result", "Fout! Vraag in gebruik", "Error! Question in use" } };
}
