/*
 * Builds and processes a screen for reordering the questions attached to one form template.
 * loadSection runs the queries: the template row for %P_FORM_ID%, the template's questions as
 * statement stmt_6, and for each question a list of display types stored under the id "<question
 * id>_display". dialogSection prints the screen XML from those results, with one table row per
 * question holding a display type popup and display and set order fields. submitSection writes the
 * submitted values back with two passes of UPDATE statements and then redirects to this same
 * dialog. Each of the three sections first repeats the same role check.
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

public class XAMFormTemplateQuestionOrder extends Dialog {

   /**
    * Column index into cTranslations, recomputed at the start of every section before any
    * translated text is printed.
    */
   private int iLanguageIdx;

   /**
    * Comma-separated role list from the "role" annotation; when it is null the sections skip the
    * role check entirely.
    */
   private String   iAuthRoles;
   private static Logger      log4j = Log4jUtil.createLogger();

   protected void initialize(){

    setLegacyMode( false );

  }

  protected void loadSection(){
   // The role check runs before any query or output, so an unauthorized user gets an exception and
   // no data is loaded.
   iAuthRoles = getAnnotation("role");
   if (iAuthRoles != null) {
     String lRole = getRole();
     log4j.info("Current role: " + getRole());
     log4j.info("Required roles: " + iAuthRoles);
     // Both lists are wrapped in commas so only whole entries match: with required roles
     // "admin,editor" a current role "edit" is rejected, because ",admin,editor," does not contain
     // ",edit,".
     if (lRole==null || lRole.equals(""))
       throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
     else if (!("," + iAuthRoles+ ",").contains("," + lRole + ","))
       throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
   };
  // The returned index is used as the column of cTranslations, whose columns follow the order of
  // cLanguages: key, "nl", "en".
  iLanguageIdx = getLanguageIdx( cLanguages );
// Copies the resolved values of LOCK_LIB and EXTERNAL_USERMANAGEMENT into the dialog variables
// LOCK_LIB and LOCK_USERMANAGEMENT.
Assign    lAssign1 = newAssign();
      lAssign1.setDefault("true");
      lAssign1.start();
      lAssign1.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE) + "") ;
      lAssign1.assign("LOCK_USERMANAGEMENT", "" + resolve("%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE) + "") ;
      lAssign1.finish();

// Each question type lookup runs under the same id "questiontypes_l" and selects one aliased
// column, such as QT_OPEN, keyed by a fixed QUESTIONTYPE_NAME.
Sql   lSql2 = newSql();
      lSql2.setId("questiontypes_l");
      lSql2.start();
      lSql2.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
      lSql2.finish();

Sql   lSql3 = newSql();
      lSql3.setId("questiontypes_l");
      lSql3.start();
      lSql3.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
      lSql3.finish();

Sql   lSql4 = newSql();
      lSql4.setId("questiontypes_l");
      lSql4.start();
      lSql4.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
      lSql4.finish();

Sql   lSql5 = newSql();
      lSql5.setId("questiontypes_l");
      lSql5.start();
      lSql5.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
      lSql5.finish();

Sql   lSql6 = newSql();
      lSql6.setId("questiontypes_l");
      lSql6.start();
      lSql6.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
      lSql6.finish();

Sql   lSql7 = newSql();
      lSql7.setId("questiontypes_l");
      lSql7.start();
      lSql7.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
      lSql7.finish();

Sql   lSql8 = newSql();
      lSql8.setId("questiontypes_l");
      lSql8.start();
      lSql8.append("SELECT QUESTIONTYPE_ID  \"QT_ASSESSMENT\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'assessment'\n");
      lSql8.finish();

Sql   lSql9 = newSql();
      lSql9.setId("questiontypes_l");
      lSql9.start();
      lSql9.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
      lSql9.finish();

Sql   lSql10 = newSql();
      lSql10.setId("questiontypes_l");
      lSql10.start();
      lSql10.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
      lSql10.finish();

Sql   lSql11 = newSql();
      lSql11.setId("questiontypes_l");
      lSql11.start();
      lSql11.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
      lSql11.finish();

Sql   lSql12 = newSql();
      lSql12.setId("questiontypes_l");
      lSql12.start();
      lSql12.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
      lSql12.finish();

Sql   lSql13 = newSql();
      lSql13.setId("questiontypes_l");
      lSql13.start();
      lSql13.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
      lSql13.finish();

// Loads the template row; FORM_ID_S and FORM_NAME_S are printed as the form number and name in
// dialogSection.
Sql   lSql15 = newSql();
      lSql15.setId("stmt_4");
      lSql15.start();
      lSql15.append("/*Haal vragenlijstgegevens*/ SELECT FORM_TEMPLATE_ID FORM_ID_S,\n");
      lSql15.append("FORM_TEMPLATE_NAME FORM_NAME_S FROM XAM_FORM_TEMPLATE WHERE\n");
      // Parameters are added in the same order as the ? placeholders they fill, so the parameter
      // is added just before the line that holds its placeholder.
      lSql15.addParameters(resolve("%P_FORM_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql15.append("FORM_TEMPLATE_ID = ?\n");
      lSql15.finish();

// Lists the template's questions. The two lock columns are opposites: a question with a SET_ID
// gets LOCK_DISPLAYORDER 'true' and LOCK_SETORDER 'false', and a standalone question gets the
// reverse. Set members also get their text prefixed with ' - '.
Sql   lSql16 = newSql();
      lSql16.setId("stmt_6");
      lSql16.start();
      lSql16.append("/*Haal geattachde vragen*/ SELECT F_Q.QUESTION_ID\n");
      lSql16.append("\"QUESTION_ID_S\", CASE WHEN F_Q.SET_ID IS NOT NULL THEN ' - ' ||\n");
      lSql16.append("Q.QUESTION_TEXT else Q.QUESTION_TEXT END \"QUESTION_TEXT_S\",\n");
      lSql16.append("Q.QUESTIONTYPE_ID, F_Q.DISPLAYTYPE_ID \"QUESTION_DISPLAY_S\", CASE WHEN F_Q.SET_ID IS\n");
      lSql16.append("NOT NULL THEN 'true' ELSE 'false' END LOCK_DISPLAYORDER, CASE\n");
      lSql16.append("WHEN F_Q.SET_ID IS NULL THEN 'true' ELSE 'false' END\n");
      lSql16.append("LOCK_SETORDER, F_Q.DISPLAY_ORDER QUESTION_DISPLAY_ORDER_S,\n");
      lSql16.append("F_Q.SET_ORDER QUESTION_SET_ORDER_S FROM\n");
      lSql16.append("XAM_FORM_TEMPLATE_QUESTION F_Q, XAM_QUESTION Q WHERE\n");
      lSql16.addParameters(resolve("%P_FORM_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql16.append("F_Q.FORM_TEMPLATE_ID = ? AND F_Q.QUESTION_ID =\n");
      // Rows sort by display order and then by set order, with NULL set orders first. A standalone
      // question therefore sorts ahead of set members that share its display order.
      lSql16.append("Q.QUESTION_ID ORDER BY F_Q.DISPLAY_ORDER, F_Q.SET_ORDER NULLS\n");
      lSql16.append("FIRST\n");
      lSql16.finish();


// Runs once per stmt_6 row, so %QUESTION_ID_S% and %QUESTIONTYPE_ID% resolve to the current
// question inside the body.
Loop       lLoop18 = newLoop();
      lLoop18.setOver("stmt_6");
      lLoop18.start();
  while( lLoop18.isTrue() )
  {
Sql   lSql17 = newSql();
      // The statement id is built from the question id, for example "17_display" for question 17.
      // dialogSection's inner loop reads it back under the same name.
      lSql17.setId("" + resolve("%QUESTION_ID_S%", Dialog.ESCAPING.NONE) + "_display");
      lSql17.start();
      lSql17.append("/*Haal presentatietypen per vraag*/\n");
      lSql17.append("SELECT\n");
      lSql17.append("DISPLAYTYPE_ID,\n");
      lSql17.append("DISPLAYTYPE_NAME\n");
      lSql17.addParameters(resolve("%QUESTIONTYPE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql17.append("FROM XAM_DISPLAYTYPE WHERE QUESTIONTYPE_ID = ?\n");
      lSql17.finish();

  }
      lLoop18.finish();

  }

  protected void dialogSection(){
   iAuthRoles = getAnnotation("role");
   if (iAuthRoles != null) {
     String lRole = getRole();
     log4j.info("Current role: " + getRole());
     log4j.info("Required roles: " + iAuthRoles);
     if (lRole==null || lRole.equals(""))
       throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
     else if (!("," + iAuthRoles+ ",").contains("," + lRole + ","))
       throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
   };
  iLanguageIdx = getLanguageIdx( cLanguages );
// The opening diag element carries the page caption, logo, dialog id, stylesheet, user and base
// URLs as attributes.
print("<diag revision=\"$Revision: 1.2 $\" name=\"")  ;
print( cTranslations[0][iLanguageIdx] )  ;
print("\" klantlogo=\"")  ;
print( resolve("%COMM_LOGO%") )  ;
print("\" id=\"")  ;
print( resolve("%cddid%") )  ;
print("\" css=\"")  ;
// The stylesheet variable name is itself resolved: when cmode is "web", this prints the value of
// %web_CSS%.
print( resolve("%" + resolve("%cmode%") + "_CSS%") )  ;
print("\" user=\"")  ;
print( resolve("%cusername%") )  ;
print("\" base=\"")  ;
print( resolve("%DD_PUB_BASE_URL%") )  ;
print("/\" sub_base=\"")  ;
print( resolve("%DD_SUB_NAME%") )  ;
print("\">")  ;

 print("<attrset>");
// The id "order" is the target that submitSection checks before running any UPDATE.
print("<attr fieldtype=\"submit_button\" id=\"order\" button_label=\"")  ;
print( cTranslations[1][iLanguageIdx] )  ;
print("\" fspan=\"1\" mode=\"bottom\">")  ;
print("</attr>");
// Leaves without submitting, by linking to %DD_URL% followed by "=XAMFormTemplateOverview".
print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"")  ;
print( cTranslations[2][iLanguageIdx] )  ;
print("\" fspan=\"1\" mode=\"bottom\">")  ;
print("<content>");
print( resolve("%DD_URL%") )  ;
print("=XAMFormTemplateOverview");
print("</content>");
print("</attr>");
 print("</attrset>");
 print("<attrset>");
// FORM_ID_F shows the template id and is read back in submitSection as the FORM_TEMPLATE_ID
// parameter and the redirect's P_FORM_ID.
print("<attr id=\"FORM_ID_F\" fieldtype=\"labelfield\" lalign=\"right\" label=\"")  ;
print( cTranslations[3][iLanguageIdx] )  ;
print("\" lspan=\"1\" fspan=\"1\">")  ;
print("<content>");
print( resolve("%FORM_ID_S%") )  ;
print("</content>");
print("</attr>");
 print("</attrset>");
 print("<attrset>");
print("<attr id=\"FORM_NAME_F\" fieldtype=\"plaintext\" lalign=\"right\" label=\"")  ;

print( cTranslations[4][iLanguageIdx] )  ;
print("\" lspan=\"1\" fspan=\"1\">")  ;
print("<content>");
print( resolve("%FORM_NAME_S%") )  ;
print("</content>");
print("</attr>");

 print("</attrset>");
 print("<attrset>");

print("<attr fieldtype=\"stripe\" id=\"streep\" lspan=\"2\">")  ;
print("</attr>");
 print("</attrset>");

 print("<attrset>");
// FORM_F is the table that submitSection loops over. Each item's value is a question id, and the
// row's input field ids are built from it.
print("<attr fieldtype=\"table_list\" id=\"FORM_F\" fspan=\"2\">")  ;
print("<header>");
print("" + cTranslations[5][iLanguageIdx] + "")  ;
print("</header>");
print("<header>");
print("" + cTranslations[6][iLanguageIdx] + "")  ;
print("</header>");

print("<header>");
print("" + cTranslations[7][iLanguageIdx] + "")  ;
print("</header>");

print("<header>");
print("</header>");
print("<header>");
print("</header>");
print("<header>");
print("</header>");
// Prints one item per stmt_6 row, in the display order and set order sorting of that query.
Loop        lLoop69 = newLoop();
      lLoop69.setOver("stmt_6");
      lLoop69.start();
  while( lLoop69.isTrue() )
  {

print("<item value=\"")  ;
print( resolve("%QUESTION_ID_S%") )  ;
print("\">")  ;

print("<label>");
print( resolve("%QUESTION_ID_S%") )  ;
print("</label>");
print("<label>");
print( resolve("%QUESTION_TEXT_S%") )  ;
print("</label>");
print("<label attrset=\"true\">");
// The popup id is "<question id>_DISPLAYTYPE_F", for example "17_DISPLAYTYPE_F", which
// submitSection resolves to get the chosen display type.
print("<attr fieldtype=\"popup\" id=\"")  ;
print( resolve("%QUESTION_ID_S%") )  ;
print("_DISPLAYTYPE_F\" lock=\"")  ;
print( resolve("%LOCK_QUESTION%") )  ;
print("\">")  ;
// Lists only the display types loaded for this question's type in loadSection. The question's
// current DISPLAYTYPE_ID is printed as the popup content.
Loop        lLoop54 = newLoop();
      lLoop54.setOver("" + resolve("%QUESTION_ID_S%") + "_display");
      lLoop54.start();
  while( lLoop54.isTrue() )
  {

print("<item value=\"")  ;
print( resolve("%DISPLAYTYPE_ID%") )  ;
print("\" label=\"")  ;
print( resolve("%DISPLAYTYPE_NAME%") )  ;
print("\">")  ;

print("</item>");

  }
      lLoop54.finish();
print("<content>");
print( resolve("%QUESTION_DISPLAY_S%") )  ;
print("</content>");
print("</attr>");

print("</label>");
print("<label attrset=\"true\">");
// Display order is editable only for standalone questions. For set members LOCK_DISPLAYORDER is
// 'true', because their display order is derived from their set on submit.
print("<attr fieldtype=\"text\" id=\"")  ;
print( resolve("%QUESTION_ID_S%") )  ;
print("_DISPLAYORDER_F\" lock=\"")  ;
print( resolve("%LOCK_DISPLAYORDER%") )  ;
print("\">")  ;
print("<content>");
print( resolve("%QUESTION_DISPLAY_ORDER_S%") )  ;
print("</content>");
print("</attr>");
// Pairs the order field with an empty hidden2 field that carries the opposite lock flag,
// LOCK_SETORDER.
print("<attr fieldtype=\"hidden2\" id=\"empty\" lock=\"")  ;
print( resolve("%LOCK_SETORDER%") )  ;
print("\">")  ;
print("<content>");
print("</content>");

print("</attr>");
print("</label>");
print("<label attrset=\"true\">");
// Set order is editable only for set members; LOCK_SETORDER is 'true' for standalone questions.
print("<attr fieldtype=\"text\" id=\"")  ;
print( resolve("%QUESTION_ID_S%") )  ;
print("_SETORDER_F\" lock=\"")  ;
print( resolve("%LOCK_SETORDER%") )  ;
print("\">")  ;
print("<content>");
print( resolve("%QUESTION_SET_ORDER_S%") )  ;
print("</content>");
print("</attr>");
print("<attr fieldtype=\"hidden2\" id=\"empty\" lock=\"")  ;
print( resolve("%LOCK_DISPLAYORDER%") )  ;
print("\">")  ;

print("<content>");
print("</content>");
print("</attr>");
print("</label>");
print("</item>");

  }
      lLoop69.finish();
print("</attr>");

 print("</attrset>");

print("</diag>");

  }

  protected void submitSection(){
iAuthRoles = getAnnotation("role");
if (iAuthRoles != null) {
     String lRole = getRole();
     log4j.info("Current role: " + getRole());
     log4j.info("Required roles: " + iAuthRoles);
     if (lRole==null || lRole.equals(""))
       throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
     else if (!("," + iAuthRoles+ ",").contains("," + lRole + ","))
       throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
   };
  iLanguageIdx = getLanguageIdx( cLanguages );
// Iterates the submitted FORM_F rows, so %FORM_F% resolves to each row's question id in turn.
Loop       lLoop71 = newLoop();
     lLoop71.setOver("FORM_F");
     lLoop71.start();
  while( lLoop71.isTrue() )
  {
// Updates run only when the submit came from the "order" button; any other target leaves the table
// unchanged but still redirects.
if (",order,".contains("," + getTarget() + ",")) {
Sql   lSql70 = newSql();
     lSql70.start();
     // Updates standalone questions only (SET_ID IS NULL). It writes their display order and
     // display type and clears SET_ORDER.
     lSql70.append("UPDATE XAM_FORM_TEMPLATE_QUESTION SET DISPLAY_ORDER =\n");
     // The inner %FORM_F% supplies the question id, so for row 17 this reads the field
     // 17_DISPLAYORDER_F.
     lSql70.addParameters(resolve("%%FORM_F%_DISPLAYORDER_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
     lSql70.append("?, SET_ORDER = NULL, DISPLAYTYPE_ID =\n");
     lSql70.addParameters(resolve("%%FORM_F%_DISPLAYTYPE_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
     lSql70.addParameters(resolve("%FORM_ID_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
     lSql70.append("? WHERE FORM_TEMPLATE_ID= ? AND\n");
     lSql70.addParameters(resolve("%FORM_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
     lSql70.append("QUESTION_ID=? AND SET_ID IS NULL\n");
     lSql70.finish();
}

  }
     lLoop71.finish();
// This pass must run after the first one. Its subquery then reads the set's display order already
// written by that pass, so set members follow their set's new position.
Loop       lLoop73 = newLoop();
     lLoop73.setOver("FORM_F");
     lLoop73.start();
  while( lLoop73.isTrue() )
  {
if (",order,".contains("," + getTarget() + ",")) {
Sql   lSql72 = newSql();
     lSql72.start();
     lSql72.append("UPDATE XAM_FORM_TEMPLATE_QUESTION F_Q SET DISPLAY_ORDER =\n");
     // A member's display order is copied from the row whose QUESTION_ID equals the member's
     // SET_ID. For example, a set stored as question 40 at display order 3 gives each member
     // display order 3, and the members then sort by the submitted SET_ORDER. MAX reduces the
     // match to one value, and it is NULL when no such row exists.
     lSql72.append("(SELECT MAX(DISPLAY_ORDER) FROM XAM_FORM_TEMPLATE_QUESTION F_Q2\n");
     lSql72.addParameters(resolve("%FORM_ID_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
     lSql72.append("WHERE F_Q2.FORM_TEMPLATE_ID= ? AND F_Q2.QUESTION_ID =\n");
     lSql72.addParameters(resolve("%%FORM_F%_SETORDER_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
     lSql72.append("F_Q.SET_ID), SET_ORDER = ?, DISPLAYTYPE_ID =\n");
     lSql72.addParameters(resolve("%%FORM_F%_DISPLAYTYPE_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
     lSql72.addParameters(resolve("%FORM_ID_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
     lSql72.append("? WHERE FORM_TEMPLATE_ID= ? AND\n");
     lSql72.addParameters(resolve("%FORM_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
     lSql72.append("QUESTION_ID=? AND SET_ID IS NOT NULL\n");
     lSql72.finish();
}

  }
     lLoop73.finish();
// Reloads this dialog for the same template. FORM_ID_F and MSG are URL-escaped into the query
// string.
Redirect   lRedirect74 = newRedirect();
     lRedirect74.start();
     lRedirect74.append("cddid=XAMFormTemplateQuestionOrder&P_FORM_ID=" + resolve("%FORM_ID_F%", Dialog.ESCAPING.URL) + "&MSG=" + resolve("%MSG%", Dialog.ESCAPING.URL) + "");
     lRedirect74.finish();

  }

/**
 * Entry order defines the columns of cTranslations; index 0 is null and lines up with the key
 * column.
 */
private static final String[] cLanguages = 
{
  null,
  "nl",
  "en"
};

/**
 * Rows are addressed by fixed indexes in dialogSection: 0 caption, 1 save button, 2 cancel button,
 * 3 template number, 4 name, 5 to 7 table headers. Each row holds a key, then the Dutch text, then
 * the English text.
 */
private static final String[][] cTranslations = 
{ 
  {
    "XAMFormTemplateQuestionOrder.cap",
    "Template vragen volgorde",
    "Template question order"
  },

  {
    "Save.cmd",
    "Opslaan",
    "Save"
  },

  {
    "Cancel.cmd",
    "Annuleer",
    "Cancel"
  },

  {
    "XAMFormTemplateId.sn",
    "Templatenr.",
    "Templateno."
  },

  {
    "Name.sn",
    "Naam",
    "Name"
  },

  {
    "XAMQuestionId.sn",
    "Vraag id",
    "Question id"
  },

  {
    "XAMQuestiontext.sn",
    "Formulering van de vraag",
    "Formulate question"
  },

  {
    "XAMDisplaytype.sn",
    "Presentatietypes",
    "Display"
  }
};
}
