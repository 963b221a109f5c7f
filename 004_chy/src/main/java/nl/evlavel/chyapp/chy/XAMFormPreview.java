/*
 * Previews a questionnaire form as a dialog and lets the user clone it. loadSection checks the
 * caller's role, then runs a chain of named queries: question type ids, the current subject, the
 * form and its context, the question list, comment texts and answer options. dialogSection prints
 * the dialog XML by looping over those named results, and resolves their column values through
 * %NAME% placeholders. Later queries bind values that earlier ones produced (CONTEXT_ID,
 * CURR_SUBJECT_ID_S, the QT_* ids), so their order matters. submitSection handles the clone button
 * by calling a stored procedure and redirecting. Each section sets the two instance fields afresh
 * before using them.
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

public class XAMFormPreview extends Dialog {

  /**
   * Column index into each cTranslations row, recomputed from cLanguages at the start of every
   * section; column 0 of a row holds a key and columns 1 and 2 hold the nl and en texts, lining up
   * with the entries of cLanguages.
   */
  private int iLanguageIdx;
  /**
   * Comma-separated list of allowed roles, read from the "role" annotation at the start of every
   * section; when it is null the role check is skipped entirely.
   */
  private String iAuthRoles;
  
   
    private static Logger log4j = Log4jUtil.createLogger();

    protected void initialize() {
    	setLegacyMode(false);
    }

    protected void loadSection() {
    	  
      // Every section repeats this same role check, so a change here must be copied to
      // dialogSection and submitSection.
      iAuthRoles = this.getAnnotation("role");
      if (iAuthRoles != null) {
        String lRole = this.getRole();
        log4j.info("Current role: " + this.getRole());
        log4j.info("Required roles: " + iAuthRoles);
        // An active role is required whenever roles are declared; null and the empty string are
        // both rejected before the list match.
        if (lRole == null || lRole.equals("")) {
          throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
        }
        // Both sides are wrapped in commas so only whole entries match: with roles "admin,editor"
        // and role "edit", ",admin,editor," does not contain ",edit,", so this throws. Spaces
        // after the commas in the annotation would stop a match.
        if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
          throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
        }
      }
      iLanguageIdx = getLanguageIdx((cLanguages));
      // Copies the LOCK_LIB and EXTERNAL_USERMANAGEMENT values into LOCK_LIB and
      // LOCK_USERMANAGEMENT, with a default of "true" set on the assign component.
      Assign lAssign1 = this.newAssign();
      lAssign1.setDefault("true");
      lAssign1.start();
      lAssign1.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE) + "");
      lAssign1.assign("LOCK_USERMANAGEMENT", "" + resolve("%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE) + "");
      lAssign1.finish();
      // Twelve queries, lSql2 to lSql13, share the id "questiontypes_l" and each select one
      // QUESTIONTYPE_ID under a QT_* alias. Later queries and dialogSection resolve QT_COMMENT,
      // QT_SINGLE_SEL, QT_MULTI_SEL and QT_SINGLE_SEL_Q from these, so they must run before them.
      Sql lSql2 = this.newSql();
      lSql2.setId("questiontypes_l");
      lSql2.start();
      lSql2.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
      lSql2.finish();
      Sql lSql3 = this.newSql();
      lSql3.setId("questiontypes_l");
      lSql3.start();
      lSql3.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
      lSql3.finish();
      Sql lSql4 = this.newSql();
      lSql4.setId("questiontypes_l");
      lSql4.start();
      lSql4.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
      lSql4.finish();
      Sql lSql5 = this.newSql();
      lSql5.setId("questiontypes_l");
      lSql5.start();
      lSql5.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
      lSql5.finish();
      Sql lSql6 = this.newSql();
      lSql6.setId("questiontypes_l");
      lSql6.start();
      lSql6.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
      lSql6.finish();
      Sql lSql7 = this.newSql();
      lSql7.setId("questiontypes_l");
      lSql7.start();
      lSql7.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
      lSql7.finish();
      Sql lSql8 = this.newSql();
      lSql8.setId("questiontypes_l");
      lSql8.start();
      lSql8.append("SELECT QUESTIONTYPE_ID  \"QT_ASSESSMENT\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'assessment'\n");
      lSql8.finish();
      Sql lSql9 = this.newSql();
      lSql9.setId("questiontypes_l");
      lSql9.start();
      lSql9.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
      lSql9.finish();
      Sql lSql10 = this.newSql();
      lSql10.setId("questiontypes_l");
      lSql10.start();
      lSql10.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
      lSql10.finish();
      Sql lSql11 = this.newSql();
      lSql11.setId("questiontypes_l");
      lSql11.start();
      lSql11.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
      lSql11.finish();
      Sql lSql12 = this.newSql();
      lSql12.setId("questiontypes_l");
      lSql12.start();
      lSql12.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
      lSql12.finish();
      Sql lSql13 = this.newSql();
      lSql13.setId("questiontypes_l");
      lSql13.start();
      lSql13.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
      lSql13.finish();
      // Has no id; it produces CURR_SUBJECT_ID_S, looked up by the user name in cusername, and the
      // questions query binds it twice.
      Sql lSql15 = this.newSql();
      lSql15.start();
      lSql15.append("/*Haal huidige gebruiker*/\n");
      lSql15.append("SELECT\n");
      lSql15.append("SUBJECT_ID CURR_SUBJECT_ID_S\n");
      lSql15.append("FROM XAM_SUBJECT_USER\n");
      // Parameters bind to the ? placeholders in the order addParameters is called, not by where
      // the call sits among the appended text.
      lSql15.addParameters(resolve("%cusername%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql15.append("WHERE SUBJECT_DESCRIPTION = ?\n");
      lSql15.finish();
      // Loads the form for P_FORM_ID; its CONTEXT_ID column feeds the flash assign below, so this
      // query has to run first.
      Sql lSql16 = this.newSql();
      lSql16.setId("FORM_F");
      lSql16.start();
      lSql16.append("/*get form*/\n");
      lSql16.append("SELECT\n");
      lSql16.append("FORM_ID FORM_ID_S,\n");
      lSql16.append("FORM_NAME FORM_NAME_S,\n");
      lSql16.append("CONTEXT_ID\n");
      lSql16.append("FROM XAM_FORM\n");
      lSql16.addParameters(resolve("%P_FORM_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql16.append("WHERE FORM_ID = ?\n");
      lSql16.finish();
      // Flash scope publishes the context and form ids as P_CONTEXT_ID and P_FORM_ID; the
      // comments, sel_questions, sel_queries and questions queries all bind P_CONTEXT_ID.
      Assign lAssign17 = this.newAssign();
      lAssign17.setScope("flash");
      lAssign17.start();
      lAssign17.assign("P_CONTEXT_ID", "" + resolve("%CONTEXT_ID%", Dialog.ESCAPING.NONE) + "");
      lAssign17.assign("P_FORM_ID", "" + resolve("%P_FORM_ID%", Dialog.ESCAPING.NONE) + "");
      lAssign17.finish();
      Sql lSql18 = this.newSql();
      lSql18.setId("questions");
      lSql18.start();
      lSql18.append("select\n");
      lSql18.append("/*First part get from information*/\n");
      lSql18.append("mq.QUESTION_ID,\n");
      lSql18.append("mq.QUESTIONTYPE_ID,\n");
      lSql18.append("mq.MULTIPLE QUESTION_MULTIPLE,\n");
      lSql18.append("mq.SET_ID,\n");
      lSql18.append("mq.QUESTION_TEXT \"QUESTION_TEXT\",\n");
      lSql18.append("/*Second general display*/\n");
      lSql18.append("mq.QUESTION_HELP \"QUESTION_HELP\",\n");
      lSql18.append("d.DISPLAYTYPE_CODE \"QUESTION_DISPLAY\",\n");
      lSql18.append("d.DISPLAYTYPE_MULTISELECT \"QUESTION_MULTISELECT\",\n");
      lSql18.append("d.DISPLAYTYPE_MAXLENGTH \"QUESTION_MAXLENGTH\",\n");
      // QUESTION_FORMAT makes the '|bok' suffix follow the MANDATORY flag. With MANDATORY 1,
      // 'num|bok' becomes 'num' and a null format becomes 'blank'. With MANDATORY 0, 'num' becomes
      // 'num|bok' and a null format becomes ''. Every other case keeps the stored format.
      lSql18.append("case\n");
      lSql18.append("when mq.MANDATORY=1 and d.DISPLAYTYPE_FORMAT like '%|bok' then\n");
      lSql18.append("replace(d.DISPLAYTYPE_FORMAT, '|bok')\n");
      lSql18.append("when mq.MANDATORY=1 and d.DISPLAYTYPE_FORMAT is null\n");
      lSql18.append("then 'blank'\n");
      lSql18.append("when mq.MANDATORY=0 and (d.DISPLAYTYPE_FORMAT is not null and d.DISPLAYTYPE_FORMAT not like '%|bok') then\n");
      lSql18.append("d.DISPLAYTYPE_FORMAT || '|bok'\n");
      lSql18.append("when mq.MANDATORY=0 and d.DISPLAYTYPE_FORMAT is null then\n");
      lSql18.append("''\n");
      lSql18.append("else\n");
      lSql18.append("d.DISPLAYTYPE_FORMAT\n");
      lSql18.append("end \"QUESTION_FORMAT\",\n");
      lSql18.append("d.DISPLAYTYPE_ROWS \"QUESTION_ROWS\",\n");
      lSql18.append("d.DISPLAYTYPE_COLS \"QUESTION_COLS\",\n");
      // Maps DISPLAYTYPE_LINEBREAK 1 to 'true' and any other value, null included, to 'false'.
      lSql18.append("decode(d.DISPLAYTYPE_LINEBREAK, 1, 'true', 'false')\n");
      lSql18.append("QUESTION_LINEBREAK,\n");
      lSql18.append("'false' \"READONLY\",\n");
      lSql18.append("/*Third part additional display*/\n");
      lSql18.append("'' \"DEFAULT_VALUE\",\n");
      // Comment-type questions get a label span of 2 and all others 1; this ? is the first
      // parameter, so it is bound before the three in the from clause.
      lSql18.addParameters(resolve("%QT_COMMENT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql18.append("decode(mq.QUESTIONTYPE_ID, ?, 2, 1) \"QUESTION_LSPAN\"\n");
      lSql18.append("from\n");
      // These three values fill the table function's ?s in order: the context id, then the subject
      // id twice, with '' passed as its second argument.
      lSql18.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql18.addParameters(resolve("%CURR_SUBJECT_ID_S%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql18.addParameters(resolve("%CURR_SUBJECT_ID_S%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql18.append("table(xam_intakes.context_questions(?,'',?,?)) mq,\n");
      lSql18.append("xam_displaytype d\n");
      lSql18.append("WHERE mq.displaytype_id = d.DISPLAYTYPE_ID\n");
      // Rows come in DISPLAY_ORDER, then SET_ORDER with nulls first, and dialogSection prints
      // items in exactly this order.
      lSql18.append("ORDER BY mq.DISPLAY_ORDER, mq.SET_ORDER NULLS FIRST\n");
      lSql18.finish();
      // Lists the ids of comment-type questions in the context, as COMMENT_ID; the loop below uses
      // them.
      Sql lSql19 = this.newSql();
      lSql19.setId("comments");
      lSql19.start();
      lSql19.append("SELECT\n");
      lSql19.append("q.QUESTION_ID COMMENT_ID\n");
      lSql19.append("FROM XAM_QUESTION q, XAM_CONTEXT_QUESTION mq\n");
      lSql19.append("WHERE mq.QUESTION_ID = q.QUESTION_ID\n");
      lSql19.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql19.append("AND mq.CONTEXT_ID = ?\n");
      lSql19.addParameters(resolve("%QT_COMMENT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql19.append("AND q.QUESTIONTYPE_ID = ?\n");
      lSql19.finish();
      // Loads one text file per comment question under the id and filename "comment_<id>", for
      // example comment_42. dialogSection loops over that same name to print its CONTENT as the
      // label.
      Loop lLoop21 = this.newLoop();
      lLoop21.setOver("comments");
      lLoop21.start();
      while(lLoop21.isTrue()) {
        Textfile lTextfile20 = this.newTextfile();
        lTextfile20.setId("comment_" +  resolve("%COMMENT_ID%", Dialog.ESCAPING.NONE) + "");
        lTextfile20.setFilename("comment_" +  resolve("%COMMENT_ID%", Dialog.ESCAPING.NONE) + "");
        lTextfile20.start();
        lTextfile20.finish();
      }
      lLoop21.finish();
      // Lists the single- and multi-select questions of the context; each SELECTION_ID gets its
      // own answer query in the loop below.
      Sql lSql22 = this.newSql();
      lSql22.setId("sel_questions");
      lSql22.start();
      lSql22.append("SELECT\n");
      lSql22.append("q.QUESTION_ID SELECTION_ID\n");
      lSql22.append("FROM XAM_QUESTION q, XAM_CONTEXT_QUESTION mq\n");
      lSql22.append("WHERE mq.QUESTION_ID = q.QUESTION_ID\n");
      lSql22.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql22.append("AND mq.CONTEXT_ID = ?\n");
      lSql22.addParameters(resolve("%QT_SINGLE_SEL%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql22.addParameters(resolve("%QT_MULTI_SEL%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql22.append("AND q.QUESTIONTYPE_ID IN (?, ?)\n");
      lSql22.finish();
      Loop lLoop24 = this.newLoop();
      lLoop24.setOver("sel_questions");
      lLoop24.start();
      // Each pass stores its answers under "<id>_questionanswers", for example
      // "7_questionanswers", the name dialogSection builds from QUESTION_ID to print the options.
      while(lLoop24.isTrue()) {
        Sql lSql23 = this.newSql();
        lSql23.setId("" +  resolve("%SELECTION_ID%", Dialog.ESCAPING.NONE) + "_questionanswers");
        lSql23.start();
        lSql23.append("SELECT\n");
        lSql23.append("QUESTIONANSWER_ID \"ANSWER_ID_S\",\n");
        lSql23.append("QUESTIONANSWER_VALUE \"ANSWER_VALUE_S\",\n");
        lSql23.append("CASE WHEN\n");
        // HASMANUALINPUT 1 becomes 'true' and every other value 'false'; dialogSection prints it
        // as the elseItem flag of an option.
        lSql23.append("QUESTIONANSWER_HASMANUALINPUT = 1 then 'true' else 'false'\n");
        lSql23.append("END \"ANSWER_HASMANUALINPUT_S\"\n");
        lSql23.append("FROM XAM_QUESTIONANSWER\n");
        lSql23.addParameters(resolve("%SELECTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql23.append("WHERE QUESTION_ID = ?\n");
        lSql23.append("ORDER BY QUESTION_ID,QUESTIONANSWER_ORDER, QUESTIONANSWER_ID, QUESTIONANSWER_VALUE\n");
        lSql23.finish();
      }
      lLoop24.finish();
      // Same shape as sel_questions but for the single_sel_q type, whose options come from a query
      // function rather than XAM_QUESTIONANSWER.
      Sql lSql25 = this.newSql();
      lSql25.setId("sel_queries");
      lSql25.start();
      lSql25.append("SELECT\n");
      lSql25.append("q.QUESTION_ID SELECTION_ID\n");
      lSql25.append("FROM XAM_QUESTION q, XAM_CONTEXT_QUESTION mq\n");
      lSql25.append("WHERE mq.QUESTION_ID = q.QUESTION_ID\n");
      lSql25.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql25.append("AND mq.CONTEXT_ID = ?\n");
      lSql25.addParameters(resolve("%QT_SINGLE_SEL_Q%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql25.append("AND q.QUESTIONTYPE_ID IN (?)\n");
      lSql25.finish();
      Loop lLoop27 = this.newLoop();
      lLoop27.setOver("sel_queries");
      lLoop27.start();
      // Each pass stores its values under "<id>_queryanswers". ANSWER_ID_S joins RES_ID and
      // RES_VALUE with '^^', so id 3 with value Utrecht gives "3^^Utrecht". Manual input is always
      // 'false'.
      while(lLoop27.isTrue()) {
        Sql lSql26 = this.newSql();
        lSql26.setId("" +  resolve("%SELECTION_ID%", Dialog.ESCAPING.NONE) + "_queryanswers");
        lSql26.start();
        lSql26.append("SELECT\n");
        lSql26.append("RES_ID ||'^^'||RES_VALUE \"ANSWER_ID_S\",\n");
        lSql26.append("RES_VALUE \"ANSWER_VALUE_S\",\n");
        lSql26.append("'false' \"ANSWER_HASMANUALINPUT_S\" FROM\n");
        lSql26.addParameters(resolve("%SELECTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql26.append("table(xam_queries.getvalues(?,0))\n");
        lSql26.finish();
      }
      lLoop27.finish();
    	
    }

    protected void dialogSection() {
    	  
      iAuthRoles = this.getAnnotation("role");
      if (iAuthRoles != null) {
        String lRole = this.getRole();
        log4j.info("Current role: " + this.getRole());
        log4j.info("Required roles: " + iAuthRoles);
        if (lRole == null || lRole.equals("")) {
          throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
        }
        if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
          throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
        }
      }
      iLanguageIdx = getLanguageIdx((cLanguages));
      // The dialog name comes from row 0 of cTranslations, and the column follows iLanguageIdx.
      print("<diag revision=\"$Revision: 1.4 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" klantlogo=\"");
      print( resolve("%COMM_LOGO%") );
      print("\" id=\"");
      print( resolve("%cddid%") );
      print("\" css=\"");
      // The inner resolve builds the variable name from cmode: a cmode of "edit" looks up
      // %edit_CSS%.
      print( resolve("%" +  resolve("%cmode%")+ "_CSS%") );
      print("\" user=\"");
      print( resolve("%cusername%") );
      print("\" base=\"");
      print( resolve("%DD_PUB_BASE_URL%") );
      print("/\" sub_base=\"");
      print( resolve("%DD_SUB_NAME%") );
      print("\">");
      print("<attrset>");
      // The clone submit button has id "clone", which submitSection matches against the target.
      print("<attr fieldtype=\"submit_button\" id=\"clone\" button_label=\""+cTranslations[1][iLanguageIdx]+"\" fspan=\"1\" mode=\"bottom\">");
      print("</attr>");
      print("</attrset>");
      print("<attrset>");
      // The questionnaire field takes the id FORM_F, the same id as the form query, and its
      // readonly flag comes from P_READONLY.
      print("<attr fieldtype=\"questionnaire\" fspan=\"1\" id=\"FORM_F\" orderid=\"ordergroup\" readonly=\"");
      print( resolve("%P_READONLY%") );
      print("\">");
      Loop lLoop43 = this.newLoop();
      lLoop43.setOver("questions");
      lLoop43.start();
      // Prints one item per row of the questions result; the %...% placeholders inside resolve
      // against the current row.
      while(lLoop43.isTrue()) {
        print("<item helpText=\"");
        print( resolve("%QUESTION_HELP%") );
        print("\" img=\"");
        print( resolve("%QUESTION_IMAGE%") );
        print("\" group_id=\"");
        print( resolve("%SET_ID%") );
        print("\" id=\"");
        print( resolve("%QUESTION_ID%") );
        print("\" fieldtype=\"q_");
        print( resolve("%QUESTION_DISPLAY%") );
        print("\" lalign=\"left\" lvalign=\"top\" lwidth=\"");
        print( resolve("%QUESTION_LWIDTH%") );
        print("\" lspan=\"");
        print( resolve("%QUESTION_LSPAN%") );
        print("\" wrap=\"true\" align=\"left\" validate=\"");
        print( resolve("%QUESTION_FORMAT%") );
        print("\" linebreak=\"");
        print( resolve("%QUESTION_LINEBREAK%") );
        print("\" maxlength=\"");
        print( resolve("%QUESTION_MAXLENGTH%") );
        print("\" repeatable=\"");
        print( resolve("%QUESTION_MULTISELECT%") );
        print("\" rows=\"");
        print( resolve("%QUESTION_ROWS%") );
        print("\" cols=\"");
        print( resolve("%QUESTION_COLS%") );
        // size takes the same QUESTION_COLS value as cols.
        print("\" size=\"");
        print( resolve("%QUESTION_COLS%") );
        print("\" showValue=\"false\" minvalue=\"0\" maxvalue=\"100\" default=\"");
        print( resolve("%DEFAULT_VALUE%") );
        print("\" lock=\"");
        print( resolve("%HIDE%") );
        print("\" readonly=\"");
        print( resolve("%READONLY%") );
        print("\" elseItemId=\"_else\">");
        print("<label>");
        // For comment-type questions the label is the content of the matching
        // comment_<QUESTION_ID> text file, printed line by line; every other type prints
        // QUESTION_TEXT.
        if (  resolve("%QUESTIONTYPE_ID%").equals( resolve("%QT_COMMENT%") )) {
          Loop lLoop36 = this.newLoop();
          lLoop36.setOver("comment_" +  resolve("%QUESTION_ID%") + "");
          lLoop36.start();
          while(lLoop36.isTrue()) {
            print(  resolve("%CONTENT%") );
          }
          lLoop36.finish();
        }
        else {
          print( resolve("%QUESTION_TEXT%") );
        }
        print("</label>");
        // Single- and multi-select questions take their options from the
        // "<QUESTION_ID>_questionanswers" result that loadSection loaded.
        if (  resolve("%QUESTIONTYPE_ID%").equals( resolve("%QT_SINGLE_SEL%") ) ||  resolve("%QUESTIONTYPE_ID%").equals( resolve("%QT_MULTI_SEL%") )) {
          Loop lLoop39 = this.newLoop();
          lLoop39.setOver("" + resolve("%QUESTION_ID%") + "_questionanswers");
          lLoop39.start();
          while(lLoop39.isTrue()) {
            print("<option value=\"");
            print( resolve("%ANSWER_ID_S%") );
            print("\" label=\"");
            print( resolve("%ANSWER_VALUE_S%") );
            print("\" elseItem=\"");
            print( resolve("%ANSWER_HASMANUALINPUT_S%") );
            print("\">");
            print("</option>");
          }
          lLoop39.finish();
        }
        // For query-backed selects an empty option is printed first, so it comes before the query
        // values added by the next block.
        if (  resolve("%QUESTIONTYPE_ID%").equals( resolve("%QT_SINGLE_SEL_Q%") )) {
          print("<option value=\"\" label=\"\" elseItem=\"false\">");
          print("</option>");
        }
        if (  resolve("%QUESTIONTYPE_ID%").equals( resolve("%QT_SINGLE_SEL_Q%") )) {
          Loop lLoop42 = this.newLoop();
          lLoop42.setOver("" + resolve("%QUESTION_ID%") + "_queryanswers");
          lLoop42.start();
          while(lLoop42.isTrue()) {
            print("<option value=\"");
            print( resolve("%ANSWER_ID_S%") );
            print("\" label=\"");
            print( resolve("%ANSWER_VALUE_S%") );
            print("\" elseItem=\"");
            print( resolve("%ANSWER_HASMANUALINPUT_S%") );
            print("\">");
            print("</option>");
          }
          lLoop42.finish();
        }
        print("</item>");
      }
      lLoop43.finish();
      print("</attr>");
      print("</attrset>");
      print("<attrset>");
      // The back button holds a fixed URL: DD_URL followed by "=endstream".
      print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\""+cTranslations[2][iLanguageIdx]+"\" fspan=\"1\" mode=\"bottom\">");
      print("<content>");
      print( resolve("%DD_URL%") );
      print("=endstream");
      print("</content>");
      print("</attr>");
      print("</attrset>");
      print("</diag>");
    	
    }

    protected void submitSection() {
    	  
      iAuthRoles = this.getAnnotation("role");
      if (iAuthRoles != null) {
        String lRole = this.getRole();
        log4j.info("Current role: " + this.getRole());
        log4j.info("Required roles: " + iAuthRoles);
        if (lRole == null || lRole.equals("")) {
          throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
        }
        if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
          throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
        }
      }
      iLanguageIdx = getLanguageIdx((cLanguages));
      // The target is wrapped in commas so only the exact value "clone" matches. An empty target
      // gives ",," and does not match.
      if (",clone,".contains("," + this.getTarget() + ",")) {
        Sql lSql48 = this.newSql();
        lSql48.start();
        // The ?s bind in call order: the form id as input, then P_RESULT and P_NEWFORM_ID as
        // outputs of XAM_FORMS.FORMCLONE.
        lSql48.addParameters(resolve("%P_FORM_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql48.addParameters("P_RESULT", Sql.InOutType.OUT);
        lSql48.addParameters("P_NEWFORM_ID", Sql.InOutType.OUT);
        lSql48.append("BEGIN XAM_FORMS.FORMCLONE( ?, ?, ? );\n");
        lSql48.append("END;\n");
        lSql48.finish();
      }
      // After the clone, redirects with cddid=endstream and returns, so nothing else in this
      // section runs.
      if (",clone,".contains("," + this.getTarget() + ",")) {
        Redirect lRedirect49 = this.newRedirect();
        lRedirect49.start();
        lRedirect49.append("cddid=endstream");
        lRedirect49.finish();
        return;
      }
    	
    }

    /**
     * Language codes whose positions match the translation columns; position 0 is null and lines
     * up with the key column.
     */
    private static final String[] cLanguages = {
        null,
        "nl",
        "en"
    };
    /**
     * Row 0 is the dialog name, row 1 the clone button label and row 2 the back button label. The
     * columns are the key, then Dutch, then English.
     */
    private static final String[][] cTranslations = {
      {
    	"Show.cmd",
        "Tonen",
        "Show"
      },
      {
    	"Clone.cmd",
        "Klonen",
        "Clone"
      },
      {
    	"Back.cmd",
        "Terug",
        "Back"
      }
    };
}
