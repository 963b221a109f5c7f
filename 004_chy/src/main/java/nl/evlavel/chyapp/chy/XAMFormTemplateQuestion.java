/*
 * Shows and edits the list of questions linked to one form template, chosen by P_FORM_ID, as a
 * Cheyenne dialog with load, display and submit phases. loadSection runs queries and builds text
 * files under string ids ("questions", "comment_<id>", "<id>_displaytypes", the QT_* type ids).
 * dialogSection prints the dialog as XML by looping over those same ids, so it relies on
 * loadSection having filled them. submitSection attaches a dropped question, rewrites display
 * order and display type, deletes questions that are no longer submitted, then redirects back to
 * this dialog with the same P_FORM_ID. Each of the three sections first repeats the same role
 * check and resets the language index.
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

public class XAMFormTemplateQuestion extends Dialog {
   /**
    * Column index into cTranslations, taken from getLanguageIdx(cLanguages) at the start of every
    * section; with 2, cTranslations[1][2] gives "Save".
    */
   private int iLanguageIdx;
   /**
    * Comma-separated list of allowed roles, read from the "role" annotation; null means the role
    * check is skipped.
    */
   private String iAuthRoles;

   private static Logger log4j = Log4jUtil.createLogger();

   protected void initialize() {
      setLegacyMode( false);
   }

   /**
    * Runs the queries whose result sets dialogSection later reads by id, after the role check.
    */
   protected void loadSection() {
      // With roles "admin,editor" and role "edit", ",admin,editor," does not contain ",edit,", so
      // access is refused; the added commas stop a role matching only part of another role's name.
      iAuthRoles = getAnnotation( "role");
      if( iAuthRoles != null) {
         String role_0 = getRole();
         log4j.info( "Current role: " + getRole());
         log4j.info( "Required roles: " + iAuthRoles);
         // A null or empty current role is refused before the list test, even if the list itself
         // would match.
         if( role_0 == null || role_0.equals( "")) {
            throw new CheyenneAuthorizationException( "Unauthorized for this dialogue. No active role found...");
         } else if( !( "," + iAuthRoles + ",").contains( "," + role_0 + ",")) {
            throw new CheyenneAuthorizationException( "Unauthorized for this dialogue");
         }
      }
      // Must be set before any cTranslations lookup; an index of 0 would pick the key column.
      iLanguageIdx = getLanguageIdx( cLanguages);
      Assign assign_0 = newAssign();
      assign_0.setDefault( "true");
      assign_0.start();
      // Copies the resolved LOCK_LIB and EXTERNAL_USERMANAGEMENT values under the names LOCK_LIB
      // and LOCK_USERMANAGEMENT; the empty-string concatenation makes each value a String.
      assign_0.assign( "LOCK_LIB", "" + resolve( "%LOCK_LIB%", ESCAPING.NONE) + "");
      assign_0.assign( "LOCK_USERMANAGEMENT", "" + resolve( "%EXTERNAL_USERMANAGEMENT%", ESCAPING.NONE) + "");
      assign_0.finish();

      // questiontypes - SQL statements
      Sql sql_0 = newSql();
      // All twelve type queries share the id "questiontypes_l" and each returns one column with
      // its own QT_* alias, which is how %QT_COMMENT% later resolves to the id of the 'comment'
      // question type.
      sql_0.setId( "questiontypes_l");
      sql_0.start();
      sql_0.append( "SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
      sql_0.finish();

      Sql sql_1 = newSql();
      sql_1.setId( "questiontypes_l");
      sql_1.start();
      sql_1.append( "SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
      sql_1.finish();

      Sql sql_2 = newSql();
      sql_2.setId( "questiontypes_l");
      sql_2.start();
      sql_2.append( "SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
      sql_2.finish();

      Sql sql_3 = newSql();
      sql_3.setId( "questiontypes_l");
      sql_3.start();
      sql_3.append( "SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
      sql_3.finish();

      Sql sql_4 = newSql();
      sql_4.setId( "questiontypes_l");
      sql_4.start();
      sql_4.append( "SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
      sql_4.finish();

      Sql sql_5 = newSql();
      sql_5.setId( "questiontypes_l");
      sql_5.start();
      sql_5.append( "SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
      sql_5.finish();

      Sql sql_6 = newSql();
      sql_6.setId( "questiontypes_l");
      sql_6.start();
      sql_6.append( "SELECT QUESTIONTYPE_ID  \"QT_ASSESSMENT\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'assessment'\n");
      sql_6.finish();

      Sql sql_7 = newSql();
      sql_7.setId( "questiontypes_l");
      sql_7.start();
      sql_7.append( "SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
      sql_7.finish();

      Sql sql_8 = newSql();
      sql_8.setId( "questiontypes_l");
      sql_8.start();
      sql_8.append( "SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
      sql_8.finish();

      Sql sql_9 = newSql();
      sql_9.setId( "questiontypes_l");
      sql_9.start();
      sql_9.append( "SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
      sql_9.finish();

      Sql sql_10 = newSql();
      sql_10.setId( "questiontypes_l");
      sql_10.start();
      sql_10.append( "SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
      sql_10.finish();

      Sql sql_11 = newSql();
      sql_11.setId( "questiontypes_l");
      sql_11.start();
      sql_11.append( "SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
      sql_11.finish();


      // flash - ASSIGN assignments
      Assign assign_1 = newAssign();
      // Stores the request's P_FORM_ID again under the same name in the "flash" scope.
      assign_1.setScope( "flash");
      assign_1.start();
      assign_1.assign( "P_FORM_ID", "" + resolve( "%P_FORM_ID%", ESCAPING.NONE) + "");
      assign_1.finish();

      // form - SQL statements
      Sql sql_12 = newSql();
      // addParameters is called just before the text holding its "?", so the order of these calls
      // must match the order of the placeholders.
      sql_12.setId( "stmt_6");
      sql_12.start();
      sql_12.append( "/*get form*/ SELECT FORM_TEMPLATE_ID FORM_ID_S,\n");
      sql_12.append( "FORM_TEMPLATE_NAME FORM_NAME_S FROM XAM_FORM_TEMPLATE WHERE\n");
      sql_12.addParameters( resolve( "%P_FORM_ID%", ESCAPING.NONE), Sql.InOutType.IN);
      sql_12.append( "FORM_TEMPLATE_ID = ?\n");
      sql_12.finish();

      // questions - SQL statements
      Sql sql_13 = newSql();
      // Questions inside a set get " - " before their text; rows are ordered by DISPLAY_ORDER, and
      // within one order value rows with a null SET_ORDER come first.
      sql_13.setId( "questions");
      sql_13.start();
      sql_13.append( "SELECT\n");
      sql_13.append( "F_Q.QUESTION_ID,\n");
      sql_13.append( "Q.QUESTIONTYPE_ID,\n");
      sql_13.append( "CASE\n");
      sql_13.append( "WHEN F_Q.SET_ID IS NOT NULL THEN ' - ' || Q.QUESTION_TEXT\n");
      sql_13.append( "else Q.QUESTION_TEXT\n");
      sql_13.append( "END \"QUESTION_TEXT\",\n");
      sql_13.append( "Q.QUESTION_NAME,\n");
      sql_13.append( "F_Q.DISPLAYTYPE_ID QUESTION_DISPLAY,\n");
      sql_13.append( "F_Q.DISPLAY_ORDER\n");
      sql_13.append( "FROM XAM_FORM_TEMPLATE_QUESTION F_Q, XAM_QUESTION Q\n");
      sql_13.append( "WHERE F_Q.QUESTION_ID = Q.QUESTION_ID\n");
      sql_13.addParameters( resolve( "%P_FORM_ID%", ESCAPING.NONE), Sql.InOutType.IN);
      sql_13.append( "AND F_Q.FORM_TEMPLATE_ID = ?\n");
      sql_13.append( "ORDER BY F_Q.DISPLAY_ORDER, F_Q.SET_ORDER NULLS FIRST\n");
      sql_13.finish();

      // questions - TEXTFILE files
      if( !resolve( "%QT_COMMENT%").equals( "")) {
         Sql sql_14 = newSql();
         sql_14.setId( "stmt_14");
         sql_14.start();
         sql_14.append( "SELECT q.QUESTION_ID COMMENT_ID FROM XAM_QUESTION q WHERE\n");
         sql_14.addParameters( resolve( "%QT_COMMENT%", ESCAPING.NONE), Sql.InOutType.IN);
         sql_14.append( "q.QUESTIONTYPE_ID = ?\n");
         // Starting with 1=0 lets every question add an "or question_id = ?" safely; for questions
         // 5 and 9 the filter becomes "AND (1=0 or question_id = ? or question_id = ?)" with
         // parameters QT_COMMENT, 5, 9, and with no questions it matches no rows.
         sql_14.append( "AND (1=0\n");
         Loop loop_1 = newLoop();
         loop_1.setOver( "questions");
         loop_1.start();
         while( loop_1.isTrue()) {
            sql_14.addParameters( resolve( "%QUESTION_ID%", ESCAPING.NONE), Sql.InOutType.IN);
            sql_14.append( "or question_id = ?\n");
         }
         sql_14.append( ")\n");
         sql_14.finish();
         // For each comment question found, builds a text file with both id and file name
         // "comment_<id>"; dialogSection prints its CONTENT in place of the question text.
         Loop loop_3 = newLoop();
         loop_3.setOver( "stmt_14");
         loop_3.start();
         while( loop_3.isTrue()) {
            Textfile textfile_0 = newTextfile();
            textfile_0.setId( "comment_" + resolve( "%COMMENT_ID%", ESCAPING.NONE) + "");
            textfile_0.setFilename( "comment_" + resolve( "%COMMENT_ID%", ESCAPING.NONE) + "");
            textfile_0.start();
            textfile_0.finish();
         }
         loop_3.finish();
      }
      // One display-type query per question, stored as "<QUESTION_ID>_displaytypes", so question
      // 42 gets "42_displaytypes" for its popup in dialogSection.
      Loop loop_5 = newLoop();
      loop_5.setOver( "questions");
      loop_5.start();
      while( loop_5.isTrue()) {

         // QUESTION_ID - SQL statements
         Sql sql_16 = newSql();
         sql_16.setId( "" + resolve( "%QUESTION_ID%", ESCAPING.NONE) + "_displaytypes");
         sql_16.start();
         sql_16.append( "SELECT\n");
         sql_16.append( "DISPLAYTYPE_ID,\n");
         sql_16.append( "DISPLAYTYPE_NAME\n");
         sql_16.addParameters( resolve( "%QUESTIONTYPE_ID%", ESCAPING.NONE), Sql.InOutType.IN);
         sql_16.append( "FROM XAM_DISPLAYTYPE WHERE QUESTIONTYPE_ID = ?\n");
         sql_16.finish();
      }
      loop_5.finish();
   }

   /**
    * Writes the dialog XML: header attributes, forward, save and cancel buttons, column headers,
    * then one drag item per question from the "questions" result set.
    */
   protected void dialogSection() {
      iAuthRoles = getAnnotation( "role");
      if( iAuthRoles != null) {
         String role_0 = getRole();
         log4j.info( "Current role: " + getRole());
         log4j.info( "Required roles: " + iAuthRoles);
         if( role_0 == null || role_0.equals( "")) {
            throw new CheyenneAuthorizationException( "Unauthorized for this dialogue. No active role found...");
         } else if( !( "," + iAuthRoles + ",").contains( "," + role_0 + ",")) {
            throw new CheyenneAuthorizationException( "Unauthorized for this dialogue");
         }
      }
      iLanguageIdx = getLanguageIdx( cLanguages);
      // Row 0 of cTranslations holds the caption, shown in the language the index selects.
      print( "<diag revision=\"$Revision: 1.3 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" klantlogo=\"");
      print( resolve( "%COMM_LOGO%"));
      print( "\" id=\"");
      print( resolve( "%cddid%"));
      print( "\" css=\"");
      // The stylesheet is found in two steps: if cmode resolves to "m1", the value of %m1_CSS% is
      // printed.
      print( resolve( "%" + resolve( "%cmode%") + "_CSS%"));
      print( "\" user=\"");
      print( resolve( "%cusername%"));
      print( "\" base=\"");
      print( resolve( "%DD_PUB_BASE_URL%"));
      print( "/\" sub_base=\"");
      print( resolve( "%DD_SUB_NAME%"));
      print( "\">");
      print( "<attrset>");

      // component_forward - forward element
      print( "<attr id=\"component_forward\" fieldtype=\"kpwindows\">");
      print( "<content target=\"kpwindowc2\">");
      print( resolve( "%DD_URL%"));
      print( "=XAMQuestionSearch");
      print( "</content>");
      print( "</attr>");
      print( "</attrset>");
      print( "<attrset>");

      // save - visual element
      print( "<attr fieldtype=\"submit_button\" id=\"save\" button_label=\"" + cTranslations[1][iLanguageIdx] + "\" fspan=\"1\">");
      print( "</attr>");

      // cancel - visual element
      print( "<attr fieldtype=\"hard_url_button\" id=\"cancel\" button_label=\"" + cTranslations[2][iLanguageIdx] + "\" fspan=\"1\" onclick=\"KPWindowClearElement(&apos;kpwindowc2&apos;);\">");
      print( "<content>");
      print( resolve( "%DD_URL%"));
      print( "=XAMFormTemplateOverview");
      print( "</content>");
      print( "</attr>");
      print( "</attrset>");
      print( "<attrset>");

      // header - visual element
      print( "<attr fieldtype=\"label\" subtype=\"subheader\" width=\"33%\">");
      print( "<content>");
      print( "Text");
      print( "</content>");
      print( "</attr>");

      // header - visual element
      print( "<attr fieldtype=\"label\" subtype=\"subheader\" width=\"25%\">");
      print( "<content>");
      print( "Display");
      print( "</content>");
      print( "</attr>");

      // delete_header - visual element
      print( "<attr fieldtype=\"label\" subtype=\"subheader\" width=\"12%\">");
      print( "<content>");
      print( "</content>");
      print( "</attr>");
      print( "</attrset>");
      print( "<attrset>");

      // QUESTIONS - visual element
      print( "<attr width=\"100%\" ondroppedon=\"handleOnDroppedOn2\" id=\"QUESTIONS\" fieldtype=\"dragabletext\" dragdrop=\"true\" allowdropfrom=\"SEARCH,QUESTIONS\" class=\"droparea\" containertext=\"No items. Drop search results here.\" fspan=\"5\">");
      Loop loop_1 = newLoop();
      loop_1.setOver( "questions");
      loop_1.start();
      while( loop_1.isTrue()) {
         print( "<dragitem itemid=\"questions_");
         print( resolve( "%QUESTION_ID%"));
         print( "\" ondrop=\"handleDropEvent1\">");
         print( "<attrset>");

         // QUESTION_ID - visual element
         print( "<attr fieldtype=\"hidden\" id=\"QUESTION_ID\">");
         print( "<content>");
         print( resolve( "%QUESTION_ID%"));
         print( "</content>");
         print( "</attr>");

         // questions - visual element
         print( "<attr width=\"33%\" fieldtype=\"labelfield\" nowrap=\"false\">");
         print( "<content>");
         // Comment questions show the text of file comment_<QUESTION_ID> built in loadSection;
         // other types show QUESTION_TEXT.
         if( resolve( "%QUESTIONTYPE_ID%").equals( resolve( "%QT_COMMENT%"))) {
            Loop loop_3 = newLoop();
            loop_3.setOver( "comment_" + resolve( "%QUESTION_ID%") + "");
            loop_3.start();
            while( loop_3.isTrue()) {
               print( resolve( "%CONTENT%"));
            }
            loop_3.finish();
         } else {
            print( resolve( "%QUESTION_TEXT%"));
         }
         print( "</content>");
         print( "</attr>");

         // ftype_select_box - visual element
         print( "<attr width=\"25%\" fieldtype=\"popup\" id=\"");
         print( resolve( "%QUESTION_ID%"));
         print( "_DISPLAYTYPE\">");
         // An empty "-select-" choice comes first, ahead of the display types loaded for this
         // question's type.
         print( "<item value=\"\" label=\"-select-\">");
         print( "</item>");
         Loop loop_5 = newLoop();
         loop_5.setOver( "" + resolve( "%QUESTION_ID%") + "_displaytypes");
         loop_5.start();
         while( loop_5.isTrue()) {
            print( "<item value=\"");
            print( resolve( "%DISPLAYTYPE_ID%"));
            print( "\" label=\"");
            print( resolve( "%DISPLAYTYPE_NAME%"));
            print( "\">");
            print( "</item>");
         }
         loop_5.finish();
         // The content holds the question's current display type, QUESTION_DISPLAY from the
         // "questions" query.
         print( "<content>");
         print( resolve( "%QUESTION_DISPLAY%"));
         print( "</content>");
         print( "</attr>");

         // delete_button - visual element
         print( "<attr width=\"12%\" fieldtype=\"graph_onclick_button\" id=\"delete_button\" href=\"images/icons/delete.png\" lock=\"");
         print( resolve( "%LCK_REMOVE%"));
         print( "\">");
         print( "<content>");
         print( "DragDrop.deleteItem(this);");
         print( "</content>");
         print( "</attr>");
         print( "</attrset>");
         print( "<content>");
         print( "</content>");
         print( "</dragitem>");
      }
      loop_1.finish();
      print( "</attr>");
      print( "</attrset>");
      print( "</diag>");
   }

   /**
    * Writes changes back for the current target and always ends by redirecting to this dialog.
    */
   protected void submitSection() {
      iAuthRoles = getAnnotation( "role");
      if( iAuthRoles != null) {
         String role_0 = getRole();
         log4j.info( "Current role: " + getRole());
         log4j.info( "Required roles: " + iAuthRoles);
         if( role_0 == null || role_0.equals( "")) {
            throw new CheyenneAuthorizationException( "Unauthorized for this dialogue. No active role found...");
         } else if( !( "," + iAuthRoles + ",").contains( "," + role_0 + ",")) {
            throw new CheyenneAuthorizationException( "Unauthorized for this dialogue");
         }
      }
      iLanguageIdx = getLanguageIdx( cLanguages);
      //questions  submit - SQL statements
      if( ",AddNode,".contains( "," + getTarget() + ",")) {
         Sql sql_0 = newSql();
         sql_0.start();
         sql_0.append( "DECLARE\n");
         sql_0.append( "displaytypeid number;\n");
         sql_0.append( "displayorder number;\n");
         sql_0.append( "BEGIN\n");
         // Takes one display type (ROWNUM = 1) that belongs to the question's type, to use as the
         // default when attaching it.
         sql_0.append( "SELECT\n");
         sql_0.append( "D.DISPLAYTYPE_ID into displaytypeid\n");
         sql_0.append( "FROM XAM_DISPLAYTYPE D, XAM_QUESTION Q\n");
         sql_0.append( "WHERE Q.QUESTIONTYPE_ID = D.QUESTIONTYPE_ID\n");
         sql_0.addParameters( resolve( "%QUESTIONS%", ESCAPING.NONE), Sql.InOutType.IN);
         sql_0.append( "AND Q.QUESTION_ID = ?\n");
         sql_0.append( "AND ROWNUM = 1;\n");
         sql_0.addParameters( resolve( "%P_FORM_ID%", ESCAPING.NONE), Sql.InOutType.IN);
         sql_0.addParameters( resolve( "%QUESTIONS%", ESCAPING.NONE), Sql.InOutType.IN);
         sql_0.append( "BEGIN XAM_TEMPLATE_QUESTION_ATTACH(?,?,displaytypeid, null); END;\n");
         sql_0.addParameters( resolve( "%QUESTIONS_order%", ESCAPING.NONE), Sql.InOutType.IN);
         // Renumbers by position in the comma list: with QUESTIONS_order "7,3,12", question 7 gets
         // display_order 1, question 3 gets 2 and question 12 gets 3.
         sql_0.append( "FOR rec IN (SELECT ROWNUM rnum, to_number(TRIM (COLUMN_VALUE)) val FROM TABLE (SPLIT (?, ','))) LOOP\n");
         sql_0.append( "UPDATE xam_form_template_question\n");
         sql_0.append( "SET display_order = rec.rnum\n");
         sql_0.append( "WHERE question_id = rec.val\n");
         sql_0.addParameters( resolve( "%P_FORM_ID%", ESCAPING.NONE), Sql.InOutType.IN);
         sql_0.append( "AND form_template_id = ?;\n");
         sql_0.append( "END LOOP;\n");
         sql_0.append( "END;\n");
         sql_0.finish();
      }
      // Needs both an order list and at least one submitted question; the save target is tested
      // inside the loop, once per question.
      if( !resolve( "%QUESTIONS_order%").equals( "") && !resolve( "%QUESTION_ID%").equals( "")) {
         Loop loop_1 = newLoop();
         loop_1.setOver( "QUESTION_ID");
         loop_1.start();
         while( loop_1.isTrue()) {
            if( ",save,".contains( "," + getTarget() + ",")) {

               // questions submit - SQL statements
               Sql sql_2 = newSql();
               sql_2.start();
               sql_2.append( "DECLARE\n");
               sql_2.append( "displayorder number;\n");
               sql_2.append( "BEGIN\n");
               // Finds the question's position in the order list: with "7,3,12" and QUESTION_ID 3,
               // displayorder becomes 2.
               sql_2.append( "SELECT RNUM into displayorder FROM\n");
               sql_2.addParameters( resolve( "%QUESTIONS_order%", ESCAPING.NONE), Sql.InOutType.IN);
               sql_2.append( "(SELECT ROWNUM RNUM, TRIM(COLUMN_VALUE) VAL FROM TABLE(SPLIT(?, ',')))\n");
               sql_2.addParameters( resolve( "%QUESTION_ID%", ESCAPING.NONE), Sql.InOutType.IN);
               sql_2.append( "WHERE VAL = ?;\n");
               sql_2.append( "UPDATE xam_form_template_question SET\n");
               sql_2.append( "DISPLAY_ORDER = displayorder,\n");
               // Reads the popup value posted for this row, so the selected display type is saved
               // along with the new order.
               sql_2.addParameters( resolve( "%%QUESTION_ID%_DISPLAYTYPE%", ESCAPING.NONE), Sql.InOutType.IN);
               sql_2.append( "DISPLAYTYPE_ID = ?\n");
               sql_2.addParameters( resolve( "%P_FORM_ID%", ESCAPING.NONE), Sql.InOutType.IN);
               sql_2.append( "WHERE form_template_id= ?\n");
               sql_2.addParameters( resolve( "%QUESTION_ID%", ESCAPING.NONE), Sql.InOutType.IN);
               sql_2.append( "AND QUESTION_ID=?;\n");
               sql_2.append( "END;\n");
               sql_2.finish();
            }
         }
         loop_1.finish();
      }
      // On save, deletes this form's rows that were removed from the list in the browser.
      if( !resolve( "%QUESTION_ID%").equals( "")) {
         if( ",save,".contains( "," + getTarget() + ",")) {

            // delete - SQL statements
            Sql sql_4 = newSql();
            sql_4.start();
            sql_4.append( "DELETE FROM xam_form_template_question\n");
            sql_4.addParameters( resolve( "%P_FORM_ID%", ESCAPING.NONE), Sql.InOutType.IN);
            sql_4.append( "WHERE form_template_id = ?\n");
            sql_4.append( "AND (\n");
            // The leading 0 keeps each IN list valid when empty; with submitted ids 3 and 7 it
            // reads "QUESTION_ID NOT IN (0,?,?) OR SET_ID NOT IN (0,?,?)", so a row goes if its
            // question or its set was not submitted.
            sql_4.append( "QUESTION_ID NOT IN (0\n");
            Loop loop_1 = newLoop();
            loop_1.setOver( "QUESTION_ID");
            loop_1.start();
            while( loop_1.isTrue()) {
               sql_4.addParameters( resolve( "%QUESTION_ID%", ESCAPING.NONE), Sql.InOutType.IN);
               sql_4.append( ",?\n");
            }
            sql_4.append( ")\n");
            sql_4.append( "OR\n");
            // A null SET_ID makes this NOT IN test unknown rather than true, so rows outside any
            // set are deleted only by the QUESTION_ID test.
            sql_4.append( "SET_ID NOT IN (0\n");
            Loop loop_3 = newLoop();
            loop_3.setOver( "QUESTION_ID");
            loop_3.start();
            while( loop_3.isTrue()) {
               sql_4.addParameters( resolve( "%QUESTION_ID%", ESCAPING.NONE), Sql.InOutType.IN);
               sql_4.append( ",?\n");
            }
            sql_4.append( ")\n");
            sql_4.append( ")\n");
            sql_4.finish();
         }
      }
      // return
      Redirect redirect_0 = newRedirect();
      redirect_0.start();
      redirect_0.append( "cddid=XAMFormTemplateQuestion&P_FORM_ID=" + resolve( "%P_FORM_ID%", ESCAPING.URL) + "");
      redirect_0.finish();
   }

   /**
    * Index 0 is null, so real language codes start at 1, matching columns 1 and 2 of
    * cTranslations.
    */
   private static final String[] cLanguages = new String[] { null, "nl",
               "en" };
   /**
    * Each row is a key followed by its Dutch and English text: caption, save label, cancel label.
    */
   private static final String[][] cTranslations = new String[][] { {
               "XAMFormTemplateQuestion.cap",
               "Overzicht gekoppelde vragen",
               "Overview template questions" }, { "Save.cmd", "Opslaan",
               "Save" }, { "Cancel.cmd", "Annuleer", "Cancel" } };
}
