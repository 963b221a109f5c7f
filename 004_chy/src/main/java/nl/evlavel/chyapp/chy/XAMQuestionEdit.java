/*
 * Runs a web dialog for editing one exam question, its answer options and its linked query.
 * loadSection first checks the caller's role. It then runs SQL whose aliased columns are read
 * later as %ALIAS% variables, so order matters: the type ids and the question row must load before
 * the lock and query statements that compare them. dialogSection prints the form as XML markup and
 * fills its popups and answer table by looping over the statements tagged stmt_14, stmt_16 and
 * stmt_20. submitSection acts on the pressed button, then redirects back to this dialog for the
 * same question, adding an error text when the stored procedure reports one.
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

import java.io.File;

import org.apache.log4j.Logger;

public class XAMQuestionEdit extends Dialog {

  /**
   * Column index into every cTranslations row. It is recomputed from cLanguages at the start of
   * each section, so labels and messages follow the current language.
   */
  private int iLanguageIdx;
  /**
   * Read from the "role" annotation at the start of each section; a null annotation skips the role
   * check entirely.
   */
  private String iAuthRoles; // Contains list of allowed roles
  
  /**
   * Static logger shared by all instances; it only records the current and required roles during
   * the check.
   */
  private static Logger log4j = Log4jUtil.createLogger();
  
  public XAMQuestionEdit() {
  }

  protected void initialize() {
    setLegacyMode(false);
  } // initialize

  protected void loadSection() {
      // The allowed roles are a comma-separated list, and the current role must equal one entry
      // exactly.
      iAuthRoles = getAnnotation("role");
      if (iAuthRoles != null)
      {
         String lRole = getRole();
         log4j.info("Current role: " + getRole() );
         log4j.info("Required roles: " + iAuthRoles );
         // An empty role is rejected before the list test. Without this guard, a list with an
         // empty entry such as "a,,b" would contain ",," and accept it.
         if ( lRole == null || lRole.equals(""))
             throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
         
         // Wrapping both sides in commas forces whole-entry matches. With roles "admin,editor",
         // role "editor" finds ",editor," and passes, while "edit" finds no ",edit," and throws.
         if ( !("," + iAuthRoles + ",").contains("," + lRole + ",")) {
              throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
         }
      }
    // The returned index selects the column used in every cTranslations row, so it must be set
    // before any label or translated SQL text is built.
    iLanguageIdx = getLanguageIdx(cLanguages);
    // Stores two lock flags copied from the configuration variables %LOCK_LIB% and
    // %EXTERNAL_USERMANAGEMENT%, with "true" as the default.
    Assign lAssign1 = newAssign();
    lAssign1.setDefault("true");
    lAssign1.start();
    lAssign1.assign("LOCK_LIB", ""+ resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE) +"");
    lAssign1.assign("LOCK_USERMANAGEMENT", ""+ resolve("%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE) +"");
    lAssign1.finish();
    // This statement and the eleven after it each look up one question type id by its exact name
    // and store it under a QT_ alias. QT_COMMENT and QT_SINGLE_SEL_Q are compared against the
    // current type further on.
    Sql lSql2 = newSql();
    lSql2.start();
    lSql2.append("SELECT QUESTIONTYPE_ID \"QT_OPEN\" FROM XAM_QUESTIONTYPE WHERE\n");
    lSql2.append("QUESTIONTYPE_NAME = 'open'\n");
    lSql2.finish();
    Sql lSql3 = newSql();
    lSql3.start();
    lSql3.append("SELECT QUESTIONTYPE_ID \"QT_NUMBER\"\n");
    lSql3.append("FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
    lSql3.finish();
    Sql lSql4 = newSql();
    lSql4.start();
    lSql4.append("SELECT\n");
    lSql4.append("QUESTIONTYPE_ID \"QT_DATE\" FROM XAM_QUESTIONTYPE WHERE\n");
    lSql4.append("QUESTIONTYPE_NAME = 'date'\n");
    lSql4.finish();
    Sql lSql5 = newSql();
    lSql5.start();
    lSql5.append("SELECT QUESTIONTYPE_ID \"QT_TEXT\"\n");
    lSql5.append("FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
    lSql5.finish();
    Sql lSql6 = newSql();
    lSql6.start();
    lSql6.append("SELECT\n");
    lSql6.append("QUESTIONTYPE_ID \"QT_SINGLE_SEL\" FROM XAM_QUESTIONTYPE WHERE\n");
    lSql6.append("QUESTIONTYPE_NAME = 'single_sel'\n");
    lSql6.finish();
    Sql lSql7 = newSql();
    lSql7.start();
    lSql7.append("SELECT QUESTIONTYPE_ID\n");
    lSql7.append("\"QT_MULTI_SEL\" FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME =\n");
    lSql7.append("'multi_sel'\n");
    lSql7.finish();
    Sql lSql8 = newSql();
    lSql8.start();
    lSql8.append("SELECT QUESTIONTYPE_ID \"QT_ASSESSMENT\" FROM\n");
    lSql8.append("XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'assessment'\n");
    lSql8.finish();
    Sql lSql9 = newSql();
    lSql9.start();
    lSql9.append("SELECT\n");
    lSql9.append("QUESTIONTYPE_ID \"QT_SET\" FROM XAM_QUESTIONTYPE WHERE\n");
    lSql9.append("QUESTIONTYPE_NAME = 'set'\n");
    lSql9.finish();
    Sql lSql10 = newSql();
    lSql10.start();
    lSql10.append("SELECT QUESTIONTYPE_ID \"QT_COMMENT\"\n");
    lSql10.append("FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
    lSql10.finish();
    Sql lSql11 = newSql();
    lSql11.start();
    lSql11.append("SELECT QUESTIONTYPE_ID \"QT_DYNAMICLABEL\" FROM XAM_QUESTIONTYPE\n");
    lSql11.append("WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
    lSql11.finish();
    Sql lSql12 = newSql();
    lSql12.start();
    lSql12.append("SELECT QUESTIONTYPE_ID\n");
    lSql12.append("\"QT_DOCUMENT\" FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME =\n");
    lSql12.append("'document'\n");
    lSql12.finish();
    Sql lSql13 = newSql();
    lSql13.start();
    lSql13.append("SELECT QUESTIONTYPE_ID \"QT_SINGLE_SEL_Q\" FROM\n");
    lSql13.append("XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
    lSql13.finish();
    // Loads the edited question, tagged stmt_6. The join supplies HASANSWERS for the lock
    // statements. The scalar subquery yields the linked query id, or null when there is none, and
    // a question may have at most one XAM_QUESTIONQUERY row.
    Sql lSql15 = newSql();
    lSql15.setId("stmt_6");
    lSql15.start();
    lSql15.append("SELECT Q.QUESTION_ID QUESTION_ID,\n");
    lSql15.append("TYP.QUESTIONTYPE_HASANSWERS HASANSWERS, TYP.QUESTIONTYPE_ID\n");
    lSql15.append("QUESTIONTYPE_ID, Q.QUESTION_TEXT QUESTION_TEXT, Q.QUESTION_HELP\n");
    lSql15.append("QUESTION_HELP, Q.QUESTION_NAME QUESTION_NAME, Q.QUESTION_IMAGE\n");
    lSql15.append("QUESTION_IMAGE, (SELECT QUERY_ID FROM XAM_QUESTIONQUERY qq WHERE\n");
    lSql15.append("qq.QUESTION_ID = Q.QUESTION_ID) QUESTIONQUERY_ID FROM\n");
    lSql15.append("XAM_QUESTION Q, XAM_QUESTIONTYPE TYP /*joining*/ WHERE\n");
    lSql15.append("Q.QUESTIONTYPE_ID = TYP.QUESTIONTYPE_ID /*filtering*/ AND\n");
    // This value binds to the single ? appended on the next line; the question id comes from the
    // request variable P_QUESTION_ID.
    lSql15.addParameters(resolve("%P_QUESTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql15.append("Q.QUESTION_ID=?\n");
    lSql15.finish();
    // Only comment-type questions load the text file named comment_<id>. If the id would give a
    // name with path parts, the load is skipped.
    if (resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_COMMENT%")) && isPlainFileName("comment_"+ resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE))){
      Textfile lTextfile16 = newTextfile();
      lTextfile16.setId("comment");
      lTextfile16.setFilename("comment_"+ resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE) +"");
      lTextfile16.start();
      lTextfile16.finish();
    }
    // Tagged stmt_14; this statement lists every question type ordered by name for the type popup
    // in dialogSection.
    Sql lSql17 = newSql();
    lSql17.setId("stmt_14");
    lSql17.start();
    lSql17.append("/*Haal alle vraagtypen*/ SELECT QUESTIONTYPE_ID\n");
    lSql17.append("QUESTIONTYPE_ID_S, QUESTIONTYPE_NAME QUESTIONTYPE_NAME_S,\n");
    lSql17.append("QUESTIONTYPE_DESCRIPTION QUESTIONTYPE_DESCRIPTION_S FROM\n");
    lSql17.append("XAM_QUESTIONTYPE ORDER BY QUESTIONTYPE_NAME\n");
    lSql17.finish();
    // Tagged stmt_16; this statement lists the answers of the question. A HASMANUALINPUT of 1
    // shows row 0 (Yes) and any other value shows row 1 (No), both in the current language; with
    // index 1 these are 'Ja' and 'Nee'. Answers added by saveanswer all get order 0, so this ORDER
    // BY does not fix their order among themselves.
    Sql lSql18 = newSql();
    lSql18.setId("stmt_16");
    lSql18.start();
    lSql18.append("SELECT QUESTIONANSWER_ID\n");
    lSql18.append("QUESTIONANSWER_ID_S, QUESTIONANSWER_VALUE\n");
    lSql18.append("QUESTIONANSWER_VALUE_S, QUESTIONANSWER_ORDER\n");
    lSql18.append("QUESTIONANSWER_ORDER_S, QUESTIONANSWER_HASMANUALINPUT, CASE WHEN\n");
    lSql18.append("QUESTIONANSWER_HASMANUALINPUT = 1 then '"+ cTranslations[0][iLanguageIdx] +"' else\n");
    lSql18.append("'"+ cTranslations[1][iLanguageIdx] +"' END QUESTIONANSWER_MANUALINPUT FROM\n");
    lSql18.addParameters(resolve("%P_QUESTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql18.append("XAM_QUESTIONANSWER WHERE QUESTION_ID = ? ORDER BY\n");
    lSql18.append("QUESTIONANSWER_ORDER\n");
    lSql18.finish();
    // LOCK_VALUES is 'true' when the question type takes no answers (HASANSWERS = 0). It locks the
    // answer value field, its save button, the answer table and the delete button.
    Sql lSql19 = newSql();
    lSql19.setId("stmt_18");
    lSql19.start();
    lSql19.addParameters(resolve("%HASANSWERS%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql19.append("SELECT CASE WHEN ? = 0 THEN 'true'\n");
    lSql19.append("ELSE 'false' END \"LOCK_VALUES\" FROM DUAL\n");
    lSql19.finish();
    // An aggregate without GROUP BY always returns one row. With HASANSWERS 1 and no answers, SUM
    // is NULL, NULL != 0 is not true, and the result is 'false', leaving the checkbox open. Once
    // any answer has manual input, the sum is at least 1 and the result is 'true'.
    Sql lSql20 = newSql();
    lSql20.setId("stmt_18");
    lSql20.start();
    lSql20.append("/*Lock choise for\n");
    lSql20.addParameters(resolve("%HASANSWERS%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql20.append("manual input*/ SELECT CASE WHEN ? = 0 OR\n");
    lSql20.append("SUM(QUESTIONANSWER_HASMANUALINPUT) != 0 THEN 'true' else 'false'\n");
    lSql20.append("END \"LOCK_MANUALINPUT\" FROM XAM_QUESTIONANSWER WHERE QUESTION_ID\n");
    lSql20.addParameters(resolve("%P_QUESTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql20.append("= ?\n");
    lSql20.finish();
    // LCK_QUERY is 'false' only when the question's type id equals the single_sel_q id, so the
    // query popup is editable just for that type.
    Sql lSql21 = newSql();
    lSql21.setId("stmt_18");
    lSql21.start();
    lSql21.append("/*Lock single_sel_querie*/ SELECT CASE WHEN\n");
    lSql21.addParameters(resolve("%QUESTIONTYPE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql21.addParameters(resolve("%QT_SINGLE_SEL_Q%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql21.append("? = ? THEN 'false' ELSE\n");
    lSql21.append("'true' END LCK_QUERY FROM DUAL\n");
    lSql21.finish();
    // WHERE ? = ? compares the two bound values rather than columns. Every query is returned when
    // the type is single_sel_q; otherwise no rows come back and the popup stays empty.
    Sql lSql23 = newSql();
    lSql23.setId("stmt_20");
    lSql23.start();
    lSql23.addParameters(resolve("%QUESTIONTYPE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql23.addParameters(resolve("%QT_SINGLE_SEL_Q%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql23.append("SELECT QUERY_ID, QUERY_NAME FROM XAM_QUERY WHERE ? = ?\n");
    lSql23.finish();
  } // loadSection

  protected void dialogSection() {
      // Same role check as loadSection, repeated so this section also rejects a caller without an
      // allowed role.
      iAuthRoles = getAnnotation("role");
      if (iAuthRoles != null)
      {
         String lRole = getRole();
         log4j.info("Current role: " + getRole() );
         log4j.info("Required roles: " + iAuthRoles );
         if ( lRole == null || lRole.equals(""))
             throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
         
         if ( !("," + iAuthRoles + ",").contains("," + lRole + ",")) {
              throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
         }
      }
    iLanguageIdx = getLanguageIdx(cLanguages);
    // Root element of the form. The title comes from translation row 2, and the attributes are
    // filled from session and configuration variables.
    print("<diag revision=\"$Revision: 1.4 $\" name=\"" + cTranslations[2][iLanguageIdx] + "\" klantlogo=\"");
      print(resolve("%COMM_LOGO%"));
    print("\" id=\"");
      print(resolve("%cddid%"));
    print("\" css=\"");
      // The CSS variable name is built from the mode. If %cmode% resolves to "edit", this prints
      // the value of %edit_CSS%.
      print(resolve("%" + resolve("%cmode%") + "_CSS%"));
    print("\" user=\"");
      print(resolve("%cusername%"));
    print("\" base=\"");
      print(resolve("%DD_PUB_BASE_URL%"));
    print("/\" sub_base=\"");
      print(resolve("%DD_SUB_NAME%"));
    print("\">");
    print("<attrset>");
    print("<attr fieldtype=\"submit_button\" id=\"save\" button_label=\"" + cTranslations[3][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">");
    print("</attr>");
    // Opens the keyword dialog for this question in an overlay. The query separator is written as
    // &amp; because the URL sits inside XML.
    print("<attr fieldtype=\"hard_url_button\" id=\"keyword\" button_label=\"" + cTranslations[4][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">");
    print("<content target=\"kpwindowoverlay\">");
      print(resolve("%DD_URL%"));
    print("=XAMQuestionKeyword&amp;P_QUESTION_ID=");
      print(resolve("%QUESTION_ID%"));
    print("</content>");
    print("</attr>");
    print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" + cTranslations[5][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">");
    print("<content>");
      print(resolve("%DD_URL%"));
    print("=XAMQuestionOverview");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr fieldtype=\"hidden\" id=\"QUESTION_ID_F\">");
    print("<content>");
      print(resolve("%QUESTION_ID%"));
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr fieldtype=\"thinstripe\" id=\"streep\" fspan=\"2\">");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    // The field content is QUESTION_TEXT followed directly by CONTENT, with no separator between
    // them.
    print("<attr fieldtype=\"textarea\" cols=\"45\" rows=\"4\" onblur=\"this.value=nl2br(this.value)\" onfocus=\"this.value=br2nl(this.value)\" id=\"QUESTION_TEXT_F\" label=\"" + cTranslations[6][iLanguageIdx] + "\" lalign=\"right\" size=\"50\">");
    print("<content>");
      print(resolve("%QUESTION_TEXT%"));
      print(resolve("%CONTENT%"));
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr fieldtype=\"textarea\" cols=\"45\" rows=\"4\" id=\"QUESTION_NAME_F\" label=\"" + cTranslations[7][iLanguageIdx] + "\" lalign=\"right\" size=\"50\" validate=\"length|1|500\">");
    print("<content>");
      print(resolve("%QUESTION_NAME%"));
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr fieldtype=\"textarea\" cols=\"45\" rows=\"4\" id=\"QUESTION_HELP_F\" label=\"" + cTranslations[8][iLanguageIdx] + "\" lalign=\"right\" size=\"50\">");
    print("<content>");
      print(resolve("%QUESTION_HELP%"));
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr fieldtype=\"text\" id=\"QUESTION_IMAGE_F\" label=\"" + cTranslations[9][iLanguageIdx] + "\" lalign=\"right\" size=\"50\">");
    print("<content>");
      print(resolve("%QUESTION_IMAGE%"));
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr id=\"QUESTIONTYPE_F\" fieldtype=\"popup\" lalign=\"right\" label=\"" + cTranslations[10][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\">");
    // One popup item per stmt_14 row, each labelled "name description". The content below holds
    // the question's current type id.
    Loop lLoop58 = newLoop();
    lLoop58.setOver("stmt_14");
    lLoop58.start();
    while (lLoop58.isTrue()){
    print("<item value=\"");
      print(resolve("%QUESTIONTYPE_ID_S%"));
    print("\" label=\"");
      print(resolve("%QUESTIONTYPE_NAME_S%"));
    print(" ");
      print(resolve("%QUESTIONTYPE_DESCRIPTION_S%"));
    print("\">");
    print("</item>");
    }
    lLoop58.finish();
    print("<content>");
      print(resolve("%QUESTIONTYPE_ID%"));
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    // The content is left empty, so the new-answer field is blank each time the dialog is shown
    // again after a redirect.
    print("<attr fieldtype=\"text\" id=\"QUESTIONANSWER_VALUE_F\" label=\"" + cTranslations[11][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" lalign=\"right\" size=\"50\" lock=\"");
      print(resolve("%LOCK_VALUES%"));
    print("\" validate=\"length|1|254|bok\">");
    print("<content>");
    print("</content>");
    print("</attr>");
    print("<attr fieldtype=\"submit_button\" id=\"saveanswer\" button_label=\"" + cTranslations[12][iLanguageIdx] + "\" fspan=\"1\" lalign=\"left\" lock=\"");
      print(resolve("%LOCK_VALUES%"));
    print("\">");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    // The single item carries value 1, which saveanswer stores as QUESTIONANSWER_HASMANUALINPUT.
    print("<attr fieldtype=\"checkbox\" id=\"QUESTIONANSWER_HASMANUALINPUT_F\" label=\" \" lspan=\"1\" fspan=\"1\" lalign=\"right\" size=\"512\" lock=\"");
      print(resolve("%LOCK_MANUALINPUT%"));
    print("\">");
    print("<item value=\"1\" label=\"" + cTranslations[13][iLanguageIdx] + "\">");
    print("</item>");
    print("<content>");
      print(resolve("%QUESTIONANSWER_HASMANUALINPUT%"));
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    // The header order (number, value, manual input) matches the label order inside each item. The
    // item value is the answer id, which deleteanswer reads back as %QUESTIONANSWER%.
    print("<attr fieldtype=\"table_sel\" id=\"QUESTIONANSWER\" fspan=\"2\" lock=\"");
      print(resolve("%LOCK_VALUES%"));
    print("\">");
    print("<header>");
    print("" + cTranslations[14][iLanguageIdx] + "");
    print("</header>");
    print("<header>");
    print("" + cTranslations[11][iLanguageIdx] + "");
    print("</header>");
    print("<header>");
    print("" + cTranslations[13][iLanguageIdx] + "");
    print("</header>");
    Loop lLoop85 = newLoop();
    lLoop85.setOver("stmt_16");
    lLoop85.start();
    while (lLoop85.isTrue()){
    print("<item value=\"");
      print(resolve("%QUESTIONANSWER_ID_S%"));
    print("\">");
    print("<label>");
      print(resolve("%QUESTIONANSWER_ID_S%"));
    print("</label>");
    print("<label>");
      print(resolve("%QUESTIONANSWER_VALUE_S%"));
    print("</label>");
    print("<label>");
      print(resolve("%QUESTIONANSWER_MANUALINPUT%"));
    print("</label>");
    print("</item>");
    }
    lLoop85.finish();
    print("</attr>");
    print("<attr fieldtype=\"submit_button\" id=\"deleteanswer\" button_label=\"" + cTranslations[15][iLanguageIdx] + "\" fspan=\"1\" lalign=\"left\" lock=\"");
      print(resolve("%LOCK_VALUES%"));
    print("\">");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    // Linked query popup. It is locked by LCK_QUERY, filled from stmt_20, and shows the stored
    // QUESTIONQUERY_ID as its content.
    print("<attr id=\"QUESTION_QUERY\" fieldtype=\"popup\" lalign=\"right\" label=\"" + cTranslations[16][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" lock=\"");
      print(resolve("%LCK_QUERY%"));
    print("\">");
    Loop lLoop90 = newLoop();
    lLoop90.setOver("stmt_20");
    lLoop90.start();
    while (lLoop90.isTrue()){
    print("<item value=\"");
      print(resolve("%QUERY_ID%"));
    print("\" label=\"");
      print(resolve("%QUERY_NAME%"));
    print("\">");
    print("</item>");
    }
    lLoop90.finish();
    print("<content>");
      print(resolve("%QUESTIONQUERY_ID%"));
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("</diag>");
  } // dialogSection

  protected void submitSection() {
      // Same role check as the other sections, so a submit without an allowed role throws before
      // any write.
      iAuthRoles = getAnnotation("role");
      if (iAuthRoles != null)
      {
         String lRole = getRole();
         log4j.info("Current role: " + getRole() );
         log4j.info("Required roles: " + iAuthRoles );
         if ( lRole == null || lRole.equals(""))
             throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
         
         if ( !("," + iAuthRoles + ",").contains("," + lRole + ",")) {
              throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
         }
      }
    iLanguageIdx = getLanguageIdx(cLanguages);
    // The target is matched as a whole entry of a comma list. "save" matches ",save,", but
    // "saveanswer" does not, because ",saveanswer," is not found in ",save,".
    if (",save,".contains("," + getTarget() + ",")) {
      Sql lSql93 = newSql();
      lSql93.start();
      // The eight ? placeholders line up with the eight addParameters calls in call order. substr
      // cuts the question text to its first 500 characters. P_RESULT is the OUT value that the
      // next statement reads as %P_RESULT%.
      lSql93.addParameters(resolve("%QUESTION_ID_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql93.append("BEGIN xam_questions.questionmodify( ?,\n");
      lSql93.addParameters(resolve("%QUESTION_TEXT_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql93.addParameters(resolve("%QUESTION_HELP_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql93.append("substr(?, 1, 500), ?,\n");
      lSql93.addParameters(resolve("%QUESTION_NAME_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql93.addParameters(resolve("%QUESTIONTYPE_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql93.addParameters(resolve("%QUESTION_IMAGE_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql93.append("?, ?, ?,\n");
      lSql93.addParameters(resolve("%QUESTION_QUERY%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql93.addParameters("P_RESULT", Sql.InOutType.OUT);
      lSql93.append("?, ? ); END;\n");
      lSql93.finish();
    } // if
    // Maps the procedure result to a target name: 0 gives save, 1 error, 2 found_in_intake, 3
    // found_in_form, 4 found_in_template, and any other value error.
    if (",save,".contains("," + getTarget() + ",")) {
      Sql lSql94 = newSql();
      lSql94.start();
      lSql94.addParameters(resolve("%P_RESULT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql94.append("SELECT decode( ?, 0, 'save', 1, 'error', 2,\n");
      lSql94.append("'found_in_intake', 3, 'found_in_form', 4, 'found_in_template',\n");
      lSql94.append("'error' ) \"TARGET2\" FROM DUAL\n");
      lSql94.finish();
    } // if
    if (",save,".contains("," + getTarget() + ",")) {
      // Writes the mapped name into "target" with "save" as the default. The checks below test
      // getTarget() against these same outcome names.
      Assign lAssign95 = newAssign();
      lAssign95.setDefault("save");
      lAssign95.start();
      lAssign95.assign("target", "" + resolve("%TARGET2%", Dialog.ESCAPING.NONE) + "");
      lAssign95.finish();
    } // if
    // For comment-type questions on save, the question text is also written to the file
    // comment_<id>, which loadSection reads back. This target check comes after the reassignment
    // above.
    if (resolve("%QUESTIONTYPE_F%").equals(resolve("%QT_COMMENT%")) && ",save,".contains("," + getTarget() + ",")
        && isPlainFileName("comment_" + resolve("%QUESTION_ID_F%", Dialog.ESCAPING.NONE))) {
      Textfile lTextfile96 = newTextfile();
      lTextfile96.setFilename("comment_" + resolve("%QUESTION_ID_F%", Dialog.ESCAPING.NONE) + "");
      lTextfile96.setAction("save");
      lTextfile96.start();
      lTextfile96.setData("" + resolve("%QUESTION_TEXT_F%", Dialog.ESCAPING.NONE) + "");
      lTextfile96.finish();
    }
    if (",saveanswer,".contains("," + getTarget() + ",")) {
      // Adds one answer with a new id from XAM_SEQ_QUESTIONANSWER_ID and order 0. The manual-input
      // flag comes from the checkbox value.
      Sql lSql97 = newSql();
      lSql97.start();
      lSql97.append("/*save antwoord*/ INSERT INTO XAM_QUESTIONANSWER\n");
      lSql97.append("(QUESTIONANSWER_ID, QUESTION_ID, QUESTIONANSWER_VALUE,\n");
      lSql97.append("QUESTIONANSWER_ORDER, QUESTIONANSWER_HASMANUALINPUT) VALUES\n");
      lSql97.addParameters(resolve("%QUESTION_ID_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql97.addParameters(resolve("%QUESTIONANSWER_VALUE_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql97.append("(XAM_SEQ_QUESTIONANSWER_ID.NEXTVAL,?,?,0,\n");
      lSql97.addParameters(resolve("%QUESTIONANSWER_HASMANUALINPUT_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql97.append("?)\n");
      lSql97.finish();
    }
    if (",deleteanswer,".contains("," + getTarget() + ",")) {
      // Deletes the answer whose id was selected in the table_sel field QUESTIONANSWER.
      Sql lSql98 = newSql();
      lSql98.start();
      lSql98.append("/*Delete antwoord*/ DELETE FROM XAM_QUESTIONANSWER WHERE\n");
      lSql98.addParameters(resolve("%QUESTIONANSWER%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql98.append("QUESTIONANSWER_ID = ?\n");
      lSql98.finish();
    }
    // Successful actions reload this dialog for the same question, with the id URL-escaped. The
    // return stops the outcome checks below.
    if (",save,saveanswer,deleteanswer,".contains("," + getTarget() + ",")) {
      Redirect lRedirect99 = newRedirect();
      lRedirect99.start();
      lRedirect99.append("cddid=XAMQuestionEdit&P_QUESTION_ID="+ resolve("%QUESTION_ID_F%", Dialog.ESCAPING.URL) +"");
      lRedirect99.finish();
      return;
    }
    // This branch and the three after it each reload the dialog with one message from rows 17 to
    // 20, chosen by the outcome name that the decode wrote into the target.
    if (",error,".contains("," + getTarget() + ",")) {
      Redirect lRedirect100 = newRedirect();
      lRedirect100.start();
      lRedirect100.append("cddid=XAMQuestionEdit&P_QUESTION_ID="+ resolve("%QUESTION_ID_F%", Dialog.ESCAPING.URL) +"&FEEDBACKERRORTEXT="+ cTranslations[17][iLanguageIdx] +"");
      lRedirect100.finish();
      return;
    }
    if (",found_in_intake,".contains("," + getTarget() + ",")) {
      Redirect lRedirect101 = newRedirect();
      lRedirect101.start();
      lRedirect101.append("cddid=XAMQuestionEdit&P_QUESTION_ID="+ resolve("%QUESTION_ID_F%", Dialog.ESCAPING.URL) +"&FEEDBACKERRORTEXT="+ cTranslations[18][iLanguageIdx] +"");
      lRedirect101.finish();
      return;
    }
    if (",found_in_form,".contains("," + getTarget() + ",")) {
      Redirect lRedirect102 = newRedirect();
      lRedirect102.start();
      lRedirect102.append("cddid=XAMQuestionEdit&P_QUESTION_ID="+ resolve("%QUESTION_ID_F%", Dialog.ESCAPING.URL) +"&FEEDBACKERRORTEXT="+ cTranslations[19][iLanguageIdx] +"");
      lRedirect102.finish();
      return;
    }
    if (",found_in_template,".contains("," + getTarget() + ",")) {
      Redirect lRedirect103 = newRedirect();
      lRedirect103.start();
      lRedirect103.append("cddid=XAMQuestionEdit&P_QUESTION_ID="+ resolve("%QUESTION_ID_F%", Dialog.ESCAPING.URL) +"&FEEDBACKERRORTEXT="+ cTranslations[20][iLanguageIdx] +"");
      lRedirect103.finish();
      return;
    }
  } // submitSection

  /**
   * Accepts a name only if it has no '/' or '\' and File.getName() returns it unchanged.
   * "comment_12" passes; "comment_../x" fails on the slash.
   */
  private static boolean isPlainFileName(String aName) {
    return aName.indexOf('/') < 0 && aName.indexOf('\\') < 0
        && aName.equals(new File(aName).getName());
  }

  // cLanguages and translations

  private static final String[] cLanguages = { null /*default*/, "nl", "en" };

  /**
   * Each row holds a key, then the Dutch text, then the English text, in the column order of
   * cLanguages. Code refers to rows by fixed index, so inserting a row shifts every later
   * reference. Rows 0 and 1 are placed inside SQL text.
   */
  private static final String[][] cTranslations = {
    { "Yes.cmd", "Ja", "Yes" },
    { "No.cmd", "Nee", "No" },
    { "XAMQuestionEdit.cap", "Wijzig vraag", "Edit question" },
    { "Save.cmd", "Opslaan", "Save" },
    { "XAMKeyword.pl", "Trefwoorden", "Keywords" },
    { "Cancel.cmd", "Annuleer", "Cancel" },
    { "XAMQuestiontext.sn", "Formulering van de vraag", "Formulate question" },
    { "Name.sn", "Naam", "Name" },
    { "XAMQuestionHelp.sn", "Toelichting op de vraag", "Help text question" },
    { "XAMQuestionImage.sn", "URL plaatje", "URL question image" },
    { "XAMQuestiontype.sn", "type vraag", "Type of question" },
    { "XAMQuestionAnswerValue.sn", "Antwoordoptie", "Question answer" },
    { "XAMQuestionAnswerStore.sn", "Antwoordoptie opslaan", "Store answer" },
    { "XAMQuestionAnswerHasManualInput.sn", "Handmatige invoer", "Manual input" },
    { "XAMQuestionAnswerId.sn", "Antwoordnummer", "Answerno." },
    { "Delete.cmd", "Verwijder", "Delete" },
    { "XAMQuestionQuery.sn", "Vraag query", "Vraag query" },
    { "XAM_MES_031", "Fout tijdens wijzigen vraag, neem contact op met systeembeheer", "Error while saving question, contact supports" },
    { "XAM_MES_028", "De vraag komt voor in intakes, het is niet mogelijk het vraagtype te veranderen", "The question is allready in use, it is impossible to change the questiontype" },
    { "XAM_MES_029", "De vraag wordt al gebruikt in een formulier, het is niet mogelijk het vraagtype te veranderen", "The question is allready attached to a form, it is impossible to change the questiontype" },
    { "XAM_MES_030", "De vraag wordt al gebruikt in een template, het is niet mogelijk het vraagtype te veranderen", "The question is allready attached to a template, it is impossible to change the questiontype" }
  };

} // XAMQuestionEdit
