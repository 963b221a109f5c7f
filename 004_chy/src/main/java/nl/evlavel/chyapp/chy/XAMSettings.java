/*
 * Drives one settings screen that lists, shows and edits one kind of setting: keywords, question
 * types, display types, conditions or library domains, chosen by P_SETTING_TYPE. loadSection runs
 * the queries for that type into named values and result sets, dialogSection prints an XML dialog
 * descriptor from those values, and submitSection calls the add, modify or delete database
 * procedure chosen by the pressed button, then redirects back to this dialog with a feedback
 * message. All three sections first repeat the same role check and then pick the language index,
 * which selects a column of cTranslations for every visible text. Branches are chosen by comparing
 * the framework target with comma-wrapped names, so only an exact name matches.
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

public class XAMSettings extends Dialog {
  //-------------------------------------------------------------------------------
//Def: Declare private variables.
//-------------------------------------------------------------------------------
private int iLanguageIdx;                              //Language index

/**
 * Comma-separated role list read from the "role" annotation at the start of each section; when the
 * annotation is null the role check is skipped and everyone gets in.
 */
private String iAuthRoles; // roles allowed in this dialog

  /**
   * Static and shared by all instances; here it only logs the current and required roles during
   * each section's check.
   */
  private static Logger log4j = Log4jUtil.createLogger();
  
/**
 * Only turns the inherited legacy mode off; nothing else is prepared here, so each section does
 * its own role check and language lookup.
 */
protected void initialize() {                          //Initialization
  setLegacyMode(false);
}


//-------------------------------------------------------------------------------
//Load section.
//Code that is executed before the HTML is send to the client
//including authorisation check and retrieving session data.
//-------------------------------------------------------------------------------
protected void loadSection() {

//Security
//The next statement checks whether the user has permissions
//to view this dialogue. When no permissions defined, access is allowed
//for all.
  iAuthRoles = getAnnotation("role");
  // Wrapping both the list and the role in commas turns contains into an exact-item test: with
  // roles "admin,editor" the role "editor" finds ",editor," in ",admin,editor," and passes, while
  // "edit" looks for ",edit," and fails.
  if (iAuthRoles != null) {
    String lRole = getRole();
    log4j.info("Current role: " + getRole());
    log4j.info("Required roles: " + iAuthRoles);
    // A null or empty role is refused before the list test, so an empty role can never match an
    // empty item such as the one in "admin,,editor"; either refusal throws, so no query runs after
    // it.
    if (( lRole == null) || ( lRole.equals("") )) {
      // no active role found.
      throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
    } else if (!("," + iAuthRoles +",").contains("," + lRole + ",")){
      // this active role is not mentioned in the allowed roles.
      throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
    }
  }
//End of security code.

//Check selected language and set language index.
iLanguageIdx = getLanguageIdx(cLanguages);
//-------------------------------------------------------------------------------
//Assign session variables to local variables
//-------------------------------------------------------------------------------
Assign lAssign1 = newAssign();
lAssign1.setDefault("true");
lAssign1.start();
lAssign1.assign ("LOCK_LIB", "" + resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE) +"");
lAssign1.assign ("LOCK_USERMANAGEMENT", "" + resolve("%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE) +"");
lAssign1.finish();

//Set selected setting type
Assign lAssign2 = newAssign();
// SETTING_TYPE comes from the request parameter P_SETTING_TYPE, with KEYWORD as the default given
// to this Assign; every later branch, the button ids and the title query depend on it.
lAssign2.setDefault("KEYWORD");
lAssign2.start();
lAssign2.assign ("SETTING_TYPE", "" + resolve("%P_SETTING_TYPE%", Dialog.ESCAPING.NONE) +"");
lAssign2.finish();

//First reset target so further decisions are based on this
Assign lAssign3 = newAssign();
// target is overwritten with the setting type so the blocks below can reuse the target test to
// pick the type's queries; e.g. P_SETTING_TYPE=DISPLAYTYPE runs only the DISPLAYTYPE blocks, and a
// type outside the five names runs none of them.
lAssign3.start();
lAssign3.assign ("target", "" + resolve("%SETTING_TYPE%", Dialog.ESCAPING.NONE) +"");
lAssign3.finish();

//Get data conditions
if (",CONDITION,".contains("," + getTarget() + ",")) {
  // The question type list is loaded under the id "questiontypes" for every type because
  // dialogSection always prints the F_SETTING_TYPE popup and loops over that id; the id here and
  // the Loop's setOver name must stay equal.
  Sql lSql4 = newSql();
  lSql4.setId("questiontypes");
  lSql4.start();
  lSql4.append("SELECT QUESTIONTYPE_ID\n");
  // The line break between QUESTIONTYPE_ID and QUESTIONTYPE_ID_S acts as whitespace in SQL, so the
  // id column is returned under the alias QUESTIONTYPE_ID_S that the popup loop resolves.
  lSql4.append("QUESTIONTYPE_ID_S, QUESTIONTYPE_NAME QUESTIONTYPE_NAME_S FROM\n");
  lSql4.append("XAM_QUESTIONTYPE ORDER BY QUESTIONTYPE_NAME\n");
  lSql4.finish();
}
if (",CONDITION,".contains("," + getTarget() + ",")) {
  // Result set "stmt_12" feeds the LST_CL_ID popup; each type's version aliases its id and name
  // columns to SETTING_ID_S and SETTING_NAME_S, so one loop in dialogSection serves all five
  // types.
  Sql lSql5 = newSql();
  lSql5.setId("stmt_12");
  lSql5.start();
  lSql5.append("SELECT CONDITION_ID\n");
  lSql5.append("SETTING_ID_S, CONDITION_NAME SETTING_NAME_S,\n");
  lSql5.append("CONDITION_DESCRIPTION SETTING_DESCRIPTION_S,\n");
  lSql5.append("CONDITION_HASSECONDINPUT SETTING_HASSECONDINPUT_S FROM\n");
  lSql5.append("XAM_CONDITION ORDER BY CONDITION_NAME\n");
  lSql5.finish();
}

//Get data for available condition
if (",CONDITION,".contains("," + getTarget() + ",")) {
  // This unnamed query reads the selected row, and its CURR_ aliases are later read as %CURR_ID%,
  // %CURR_NAME% and so on by the lock query and dialogSection; an empty P_CURR_ID is null in
  // Oracle, so the WHERE clause then matches no row.
  Sql lSql6 = newSql();
  lSql6.start();
  lSql6.append("SELECT CONDITION_ID CURR_ID, CONDITION_NAME CURR_NAME,\n");
  lSql6.append("CONDITION_DESCRIPTION CURR_DESCRIPTION, CONDITION_HASSECONDINPUT\n");
  lSql6.append("CURR_HASSECONDINPUT FROM XAM_CONDITION WHERE CONDITION_ID =\n");
  // Values bind in the order of the addParameters calls, not by where those calls sit between the
  // append calls, so keep each call in the same order as the placeholder it fills.
  lSql6.addParameters(resolve("%P_CURR_ID%", Dialog.ESCAPING.NONE),
      Sql.InOutType.IN);
  lSql6.append("?\n");
  lSql6.finish();
}

//Allow saving for conditions
if (",CONDITION,".contains("," + getTarget() + ",")) {
  // The constant 'false' row sets LOCK_CONDITION, which unlocks the F_HASSECONDINPUT checkbox;
  // this only happens when the type is CONDITION.
  Sql lSql7 = newSql();
  lSql7.start();
  lSql7.append("/*codelijst specifiek item wordt zo weergegeven*/\n");
  lSql7.append("SELECT 'false' LOCK_CONDITION FROM DUAL\n");
  lSql7.finish();
}

//Get data keywords
if (",KEYWORD,".contains("," + getTarget() + ",")) {
  Sql lSql8 = newSql();
  lSql8.setId("questiontypes");
  lSql8.start();
  lSql8.append("SELECT QUESTIONTYPE_ID\n");
  lSql8.append("QUESTIONTYPE_ID_S, QUESTIONTYPE_NAME QUESTIONTYPE_NAME_S FROM\n");
  lSql8.append("XAM_QUESTIONTYPE ORDER BY QUESTIONTYPE_NAME\n");
  lSql8.finish();
}
if (",KEYWORD,".contains("," + getTarget() + ",")) {
  // Keywords have no flag column, so only id, name and description are listed under the shared
  // aliases.
  Sql lSql9 = newSql();
  lSql9.setId("stmt_12");
  lSql9.start();
  lSql9.append("SELECT KEYWORD_ID SETTING_ID_S, KEYWORD_NAME SETTING_NAME_S,\n");
  lSql9.append("KEYWORD_DESCRIPTION SETTING_DESCRIPTION_S FROM XAM_KEYWORD ORDER\n");
  lSql9.append("BY KEYWORD_NAME\n");
  lSql9.finish();
}

//Get data for available keyword
if (",KEYWORD,".contains("," + getTarget() + ",")) {
  // The selected keyword yields only CURR_ID, CURR_NAME and CURR_DESCRIPTION; the condition,
  // display type and answers fields in the dialog get no value from this query.
  Sql lSql10 = newSql();
  lSql10.start();
  lSql10.append("SELECT KEYWORD_ID CURR_ID, KEYWORD_NAME CURR_NAME,\n");
  lSql10.append("KEYWORD_DESCRIPTION CURR_DESCRIPTION FROM XAM_KEYWORD WHERE\n");
  lSql10.addParameters(resolve("%P_CURR_ID%", Dialog.ESCAPING.NONE),
      Sql.InOutType.IN);
  lSql10.append("KEYWORD_ID = ?\n");
  lSql10.finish();
}

//Get data questiontypes
if (",QUESTIONTYPE,".contains("," + getTarget() + ",")) {
  Sql lSql11 = newSql();
  lSql11.setId("questiontypes");
  lSql11.start();
  lSql11.append("SELECT QUESTIONTYPE_ID\n");
  lSql11.append("QUESTIONTYPE_ID_S, QUESTIONTYPE_NAME QUESTIONTYPE_NAME_S FROM\n");
  lSql11.append("XAM_QUESTIONTYPE ORDER BY QUESTIONTYPE_NAME\n");
  lSql11.finish();
}
if (",QUESTIONTYPE,".contains("," + getTarget() + ",")) {
  Sql lSql12 = newSql();
  lSql12.setId("stmt_12");
  lSql12.start();
  lSql12.append("SELECT QUESTIONTYPE_ID\n");
  lSql12.append("SETTING_ID_S, QUESTIONTYPE_NAME SETTING_NAME_S,\n");
  lSql12.append("QUESTIONTYPE_DESCRIPTION SETTING_DESCRIPTION_S FROM\n");
  lSql12.append("XAM_QUESTIONTYPE ORDER BY QUESTIONTYPE_NAME\n");
  lSql12.finish();
}

//Get data for available questiontypes
if (",QUESTIONTYPE,".contains("," + getTarget() + ",")) {
  // Adds CURR_HASANSWERS, which fills the F_HASANSWERS checkbox in dialogSection.
  Sql lSql13 = newSql();
  lSql13.start();
  lSql13.append("SELECT QUESTIONTYPE_ID CURR_ID, QUESTIONTYPE_NAME CURR_NAME,\n");
  lSql13.append("QUESTIONTYPE_DESCRIPTION CURR_DESCRIPTION,\n");
  lSql13.append("QUESTIONTYPE_HASANSWERS CURR_HASANSWERS FROM XAM_QUESTIONTYPE\n");
  lSql13.addParameters(resolve("%P_CURR_ID%", Dialog.ESCAPING.NONE),
      Sql.InOutType.IN);
  lSql13.append("WHERE QUESTIONTYPE_ID = ?\n");
  lSql13.finish();
}

//Allow saving for questiontypes
if (",QUESTIONTYPE,".contains("," + getTarget() + ",")) {
  // LOCK_HASANSWERS 'false' unlocks the answers checkbox for question types only.
  Sql lSql14 = newSql();
  lSql14.start();
  lSql14.append("SELECT 'false' LOCK_HASANSWERS FROM DUAL\n");
  lSql14.finish();
}

//Get data displaytypes
if (",DISPLAYTYPE,".contains("," + getTarget() + ",")) {
  Sql lSql15 = newSql();
  lSql15.setId("questiontypes");
  lSql15.start();
  lSql15.append("SELECT QUESTIONTYPE_ID\n");
  lSql15.append("QUESTIONTYPE_ID_S, QUESTIONTYPE_NAME QUESTIONTYPE_NAME_S FROM\n");
  lSql15.append("XAM_QUESTIONTYPE ORDER BY QUESTIONTYPE_NAME\n");
  lSql15.finish();
}
if (",DISPLAYTYPE,".contains("," + getTarget() + ",")) {
  Sql lSql16 = newSql();
  lSql16.setId("stmt_12");
  lSql16.start();
  lSql16.append("SELECT DISPLAYTYPE_ID SETTING_ID_S, DISPLAYTYPE_NAME\n");
  lSql16.append("SETTING_NAME_S, DISPLAYTYPE_DESCRIPTION SETTING_DESCRIPTION_S\n");
  lSql16.append("FROM XAM_DISPLAYTYPE ORDER BY DISPLAYTYPE_NAME\n");
  lSql16.finish();
}

//Get data for available displaytype
if (",DISPLAYTYPE,".contains("," + getTarget() + ",")) {
  // Display types carry the most columns; each one maps through its CURR_ alias to one field in
  // dialogSection, e.g. DISPLAYTYPE_ROWS to CURR_ROWS to F_ROWS, and QUESTIONTYPE_ID to
  // CURR_TYPE_ID, which selects the F_SETTING_TYPE popup value.
  Sql lSql17 = newSql();
  lSql17.start();
  lSql17.append("SELECT DISPLAYTYPE_ID CURR_ID, DISPLAYTYPE_NAME CURR_NAME,\n");
  lSql17.append("DISPLAYTYPE_CODE CURR_CODE, DISPLAYTYPE_DESCRIPTION\n");
  lSql17.append("CURR_DESCRIPTION, QUESTIONTYPE_ID CURR_TYPE_ID,\n");
  lSql17.append("DISPLAYTYPE_MULTISELECT CURR_MULTISELECT, DISPLAYTYPE_MAXLENGTH\n");
  lSql17.append("CURR_MAXLENGTH, DISPLAYTYPE_FORMAT CURR_FORMAT, DISPLAYTYPE_ROWS\n");
  lSql17.append("CURR_ROWS, DISPLAYTYPE_COLS CURR_COLS, DISPLAYTYPE_LINEBREAK\n");
  lSql17.append("CURR_LINEBREAK FROM XAM_DISPLAYTYPE WHERE DISPLAYTYPE_ID =\n");
  lSql17.addParameters(resolve("%P_CURR_ID%", Dialog.ESCAPING.NONE),
      Sql.InOutType.IN);
  lSql17.append("?\n");
  lSql17.finish();
}

//Displaytype fields only editable for displaytypes
if (",DISPLAYTYPE,".contains("," + getTarget() + ",")) {
  // LOCK_DISPLAYTYPE 'false' unlocks the code field, the question type popup and the layout
  // fields, only for display types.
  Sql lSql18 = newSql();
  lSql18.start();
  lSql18.append("/*codelijst specifiek item wordt zo weergegeven*/\n");
  lSql18.append("SELECT 'false' LOCK_DISPLAYTYPE FROM DUAL\n");
  lSql18.finish();
}

//Get data lib domain
if (",LIB_DOMAIN,".contains("," + getTarget() + ",")) {
  Sql lSql19 = newSql();
  lSql19.setId("questiontypes");
  lSql19.start();
  lSql19.append("SELECT QUESTIONTYPE_ID\n");
  lSql19.append("QUESTIONTYPE_ID_S, QUESTIONTYPE_NAME QUESTIONTYPE_NAME_S FROM\n");
  lSql19.append("XAM_QUESTIONTYPE ORDER BY QUESTIONTYPE_NAME\n");
  lSql19.finish();
}
if (",LIB_DOMAIN,".contains("," + getTarget() + ",")) {
  // Library domains are filtered by XAM_ORGANISATION, so the popup lists only the domains of the
  // current organisation.
  Sql lSql20 = newSql();
  lSql20.setId("stmt_12");
  lSql20.start();
  lSql20.append("SELECT LIB_DOMAIN_ID\n");
  lSql20.append("SETTING_ID_S, LIB_DOMAIN_NAME SETTING_NAME_S FROM XAM_LIB_DOMAIN\n");
  lSql20.addParameters(resolve("%XAM_ORGANISATION%", Dialog.ESCAPING.NONE),
      Sql.InOutType.IN);
  lSql20.append("WHERE LIB_ORGANISATION = ? ORDER BY\n");
  lSql20.append("LIB_DOMAIN_NAME\n");
  lSql20.finish();
}
if (",LIB_DOMAIN,".contains("," + getTarget() + ",")) {
  // Two values bind in placeholder order, P_CURR_ID for LIB_DOMAIN_ID and then XAM_ORGANISATION,
  // so an id that belongs to another organisation returns no row.
  Sql lSql21 = newSql();
  lSql21.start();
  lSql21.append("SELECT LIB_DOMAIN_ID CURR_ID, LIB_DOMAIN_NAME CURR_NAME FROM\n");
  lSql21.addParameters(resolve("%P_CURR_ID%", Dialog.ESCAPING.NONE),
      Sql.InOutType.IN);
  lSql21.append("XAM_LIB_DOMAIN WHERE LIB_DOMAIN_ID = ? AND\n");
  lSql21.addParameters(resolve("%XAM_ORGANISATION%", Dialog.ESCAPING.NONE),
      Sql.InOutType.IN);
  lSql21.append("LIB_ORGANISATION = ?\n");
  lSql21.finish();
}

// The three lock flags are re-assigned from their current values with "true" as the default; only
// the 'false' query of the current type gives one of them a value above, so for the other types
// the "true" default given here is the one in play.
Assign lAssign22 = newAssign();
lAssign22.setDefault("true");
lAssign22.start();
lAssign22.assign ("LOCK_DISPLAYTYPE", "" + resolve("%LOCK_DISPLAYTYPE%", Dialog.ESCAPING.NONE) +"");
lAssign22.finish();

Assign lAssign23 = newAssign();
lAssign23.setDefault("true");
lAssign23.start();
lAssign23.assign ("LOCK_HASANSWERS", "" + resolve("%LOCK_HASANSWERS%", Dialog.ESCAPING.NONE) +"");
lAssign23.finish();

Assign lAssign24 = newAssign();
lAssign24.setDefault("true");
lAssign24.start();
lAssign24.assign ("LOCK_CONDITION", "" + resolve("%LOCK_CONDITION%", Dialog.ESCAPING.NONE) +"");
lAssign24.finish();

//Lock save/delete when no item is selected, lock add otherwise
Sql lSql25 = newSql();
// Result set "stmt_32" derives LOCK_STORE and LOCK_NEW from the loaded CURR_ID, so it must run
// after the query that reads the selected row.
lSql25.setId("stmt_32");
lSql25.start();
lSql25.append("SELECT\n");
// CURR_ID is bound twice because each CASE expression has its own placeholder.
lSql25.addParameters(resolve("%CURR_ID%", Dialog.ESCAPING.NONE),
    Sql.InOutType.IN);
// NVL turns a null id into 0, so both no selection and an id of 0 lock Save and Delete and leave
// Add open; e.g. CURR_ID 17 gives LOCK_STORE 'false' and LOCK_NEW 'true', so only Save and Delete
// are usable.
lSql25.append("CASE WHEN NVL(?,0) = 0 then 'true' else 'false' END LOCK_STORE,\n");
lSql25.addParameters(resolve("%CURR_ID%", Dialog.ESCAPING.NONE),
    Sql.InOutType.IN);
lSql25.append("CASE WHEN NVL(?,0) = 0 then 'false' else 'true' END LOCK_NEW\n");
lSql25.append("FROM DUAL\n");
lSql25.finish();

//Convert setting_type to title
Sql lSql26 = newSql();
// SETTING_NAME is built in SQL: each WHEN compares the bound SETTING_TYPE with one type name and
// returns that type's translated title, written into the statement as a quoted literal; e.g.
// QUESTIONTYPE with the Dutch column gives 'type vraag', and an unmatched type gives an empty
// title.
lSql26.setId("stmt_36");
lSql26.start();
lSql26.addParameters(resolve("%SETTING_TYPE%", Dialog.ESCAPING.NONE),
    Sql.InOutType.IN);
lSql26.append("SELECT CASE WHEN ? = 'KEYWORD' then\n");
lSql26.addParameters(resolve("%SETTING_TYPE%", Dialog.ESCAPING.NONE),
    Sql.InOutType.IN);
lSql26.append("'" + cTranslations[0][iLanguageIdx] + "' WHEN ? = 'QUESTIONTYPE'\n");
lSql26.addParameters(resolve("%SETTING_TYPE%", Dialog.ESCAPING.NONE),
    Sql.InOutType.IN);
lSql26.append("then '" + cTranslations[1][iLanguageIdx] + "' WHEN ? =\n");
lSql26.addParameters(resolve("%SETTING_TYPE%", Dialog.ESCAPING.NONE),
    Sql.InOutType.IN);
lSql26.append("'DISPLAYTYPE' then '" + cTranslations[2][iLanguageIdx] + "' WHEN ? =\n");
lSql26.addParameters(resolve("%SETTING_TYPE%", Dialog.ESCAPING.NONE),
    Sql.InOutType.IN);
lSql26.append("'CONDITION' then '" + cTranslations[3][iLanguageIdx] + "' WHEN ? =\n");
lSql26.append("'LIB_DOMAIN' then '" + cTranslations[4][iLanguageIdx] + "' else '' END SETTING_NAME\n");
lSql26.append("FROM DUAL\n");
lSql26.finish();

//End of load section.
}  //end of loadSection.

//-------------------------------------------------------------------------------
//Dialog section.
//Code that is executed when the HTML is send to the client.
//XML-file descriptor for rendering the dialogue.
//-------------------------------------------------------------------------------
protected void dialogSection() {

//Security
//The next statement checks whether the user has permissions
//to view this dialogue. When no permissions defined, access is allowed
//for all.
  iAuthRoles = getAnnotation("role");
  // Same role check as in loadSection, repeated so this section refuses to print anything on its
  // own.
  if (iAuthRoles != null) {
    String lRole = getRole();
    log4j.info("Current role: " + getRole());
    log4j.info("Required roles: " + iAuthRoles);
    if (( lRole == null) || ( lRole.equals("") )) {
      // no active role found.
      throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
    } else if (!("," + iAuthRoles +",").contains("," + lRole + ",")){
      // this active role is not mentioned in the allowed roles.
      throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
    }
  }
//End of security code.

//Check selected language and set language index.
iLanguageIdx = getLanguageIdx(cLanguages);


//Display DIALOG element.
print("<diag revision=\"$Revision: 1.2 $\" name=\"");
// The dialog name is the translated caption followed by SETTING_NAME from the title query, e.g.
// "Setup: Keyword".
print(cTranslations[5][iLanguageIdx] + " ");
print(resolve("%SETTING_NAME%"));
print("\" klantlogo=\"");
print(resolve("%COMM_LOGO%"));
print("\" id=\"");
print(resolve("%cddid%"));
print("\" css=\"");
// The CSS name is resolved in two steps: the inner resolve yields the mode, which forms the outer
// name, e.g. mode X looks up %X_CSS%.
print(resolve("%" + resolve("%cmode%") + "_CSS%"));
print("\" user=\"");
print(resolve("%cusername%"));
print("\" base=\"");
print(resolve("%DD_PUB_BASE_URL%"));
print("/\" sub_base=\"");
print(resolve("%DD_SUB_NAME%"));
print("\">");

//Generated event button.
print("<attrset>");
// Button ids are the action name plus SETTING_TYPE, e.g. saveKEYWORD; submitSection matches
// exactly these ids against the target, so a type name must agree in both sections.
print("<attr fieldtype=\"submit_button\" id=\"save");
print(resolve("%SETTING_TYPE%"));
print("\" button_label=\"" + cTranslations[6][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\"");
// The lock attribute joins LOCK_STORE and LOCK_DATA into one value; Save and Delete follow
// LOCK_STORE and Add follows LOCK_NEW, all from the stmt_32 query.
print(" lock=\"");
print(resolve("%LOCK_STORE%"));
print(resolve("%LOCK_DATA%"));
print("\">");
print("</attr>");
print("<attr fieldtype=\"submit_button\" id=\"new");
print(resolve("%SETTING_TYPE%"));
print("\" button_label=\"" + cTranslations[7][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\"");
print(" lock=\"");
print(resolve("%LOCK_NEW%"));
print(resolve("%LOCK_DATA%"));
print("\">");
print("</attr>");
print("<attr fieldtype=\"submit_button\" id=\"delete");
print(resolve("%SETTING_TYPE%"));
print("\" button_label=\"" + cTranslations[8][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\"");
print(" lock=\"");
print(resolve("%LOCK_STORE%"));
print(resolve("%LOCK_DATA%"));
print("\">");
print("</attr>");
// The cancel button needs no setting type; its content is the DD_URL value followed by
// "=XAMStart".
print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" + cTranslations[9][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">");

print("<content>");
print(resolve("%DD_URL%"));
print("=XAMStart");
print("</content>");
print("</attr>");
print("</attrset>");

//HTML decorator element: render a feedback text if available.
print("<attrset>");
// FEEDBACK_OK and FEEDBACK_ERROR arrive as request parameters from the redirects at the end of
// submitSection, and each redirect sets only one of them.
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

//Selection of the setting to edit
print("<attrset>");
// SETTING_TYPE is echoed as a hidden field so the form carries the type back on submit, where
// submitSection uses it to rebuild the button ids and the redirect.
print("<attr fieldtype=\"hidden\" id=\"SETTING_TYPE\">");
print("<content>");
print(resolve("%SETTING_TYPE%"));
print("</content>");
print("</attr>");
print("<attr fieldtype=\"labelfield\" id=\"DUMMY\" label=\"" + cTranslations[10][iLanguageIdx] + "\" lalign=\"right\"");
print(" lock=\"");
print(resolve("%LOCK_DATA%"));
print("\">");
print("<content>");
print(resolve("%SETTING_NAME%"));
print("</content>");
print("</attr>");
print("</attrset>");
print("<attrset>");
// The onchange URL reopens XAMSettings with the current type and the chosen item as P_CURR_ID;
// &amp; is the XML form of & inside the attribute.
print("<attr id=\"LST_CL_ID\" fieldtype=\"popup\" lalign=\"right\" size=\"5\" label=\"" + cTranslations[11][iLanguageIdx] + "\"");
print(" lock=\"");
print(resolve("%LOCK_DATA%"));
print("\" onchange=\"");
print(resolve("%DD_URL%"));
print("=");
print(resolve("%COREPREFIX%"));
print("XAMSettings&amp;P_SETTING_TYPE=");
print(resolve("%SETTING_TYPE%"));
// The doubled backslash in the Java literal prints \%, so %LST_CL_ID% is written into the URL as
// it stands instead of being resolved here.
print("&amp;P_CURR_ID=\\%LST_CL_ID\\%\">");
// The empty-value first item stands for a new setting: it gives an empty P_CURR_ID, loadSection
// finds no row, and the NVL case then leaves only Add unlocked.
print("<item value=\"\" label=\"" + cTranslations[12][iLanguageIdx] + "\">");
print("</item>");

// Iterates the stmt_12 rows from loadSection; inside the loop %SETTING_ID_S% and %SETTING_NAME_S%
// resolve to the current row, and finish closes the loop after the last item.
Loop lLoop53 = newLoop();
lLoop53.setOver("stmt_12");
lLoop53.start();
while(lLoop53.isTrue()) {
print("<item value=\"");
print(resolve("%SETTING_ID_S%"));
print("\" label=\"");
print(resolve("%SETTING_NAME_S%"));
print("\">");
print("</item>");

}
lLoop53.finish();

print("<content>");
print(resolve("%CURR_ID%"));
print("</content>");
print("</attr>");
print("</attrset>");

//streepje
print("<attrset>");
print("<attr fieldtype=\"thinstripe\" id=\"streep\" fspan=\"2\">");
print("</attr>");
print("</attrset>");

print("<attrset>");
// Hidden F_SETTING_ID carries the selected id back to submitSection, which passes it to the modify
// and delete procedures and to both redirects.
print("<attr fieldtype=\"hidden\" id=\"F_SETTING_ID\">");
print("<content>");
print(resolve("%CURR_ID%"));
print("</content>");
print("</attr>");
// The name accepts 1 to 25 characters; its error text reuses the code message in row 14, as
// F_SETTING_CODE below does.
print("<attr fieldtype=\"text\" id=\"F_SETTING_NAME\" label=\"" + cTranslations[13][iLanguageIdx] + "\" lalign=\"right\" validate=\"length|1|25\"");
print(" errortext=\"" + cTranslations[14][iLanguageIdx] + "\"");
print(" lock=\"");
print(resolve("%LOCK_DATA%"));
print("\">");
print("<content>");
print(resolve("%CURR_NAME%"));
print("</content>");
print("</attr>");
print("</attrset>");

print("<attrset>");
print("<attr fieldtype=\"text\" id=\"F_SETTING_DESCRIPTION\" label=\"" + cTranslations[15][iLanguageIdx] + "\" lalign=\"right\"");
print(" size=\"50\" validate=\"length|0|150\"");
print(" lock=\"");
print(resolve("%LOCK_DATA%"));
print("\">");
print("<content>");
print(resolve("%CURR_DESCRIPTION%"));
print("</content>");
print("</attr>");
print("</attrset>");

print("<attrset>");
// The checkbox item value is 1, and it is editable only when LOCK_CONDITION is 'false'; its value
// reaches the condition add and modify calls as F_HASSECONDINPUT.
print("<attr fieldtype=\"checkbox\" id=\"F_HASSECONDINPUT\" label=\"" + cTranslations[16][iLanguageIdx] + "\" lalign=\"right\"");
print(" lock=\"");
print(resolve("%LOCK_CONDITION%"));
print("\">");
print("<item value=\"1\">");
print("</item>");
print("<content>");
print(resolve("%CURR_HASSECONDINPUT%"));
print("</content>");
print("</attr>");
print("</attrset>");

//Options for selected datatype
print("<attrset>");
// F_SETTING_CODE is unlocked only for display types, and only the display type add and modify
// calls read it.
print("<attr fieldtype=\"text\" id=\"F_SETTING_CODE\" label=\"" + cTranslations[17][iLanguageIdx] + "\" lalign=\"right\" validate=\"length|1|25\"");
print(" errortext=\"" + cTranslations[14][iLanguageIdx] + "\"");
print(" lock=\"");
print(resolve("%LOCK_DISPLAYTYPE%"));
print("\">");
print("<content>");
print(resolve("%CURR_CODE%"));
print("</content>");
print("</attr>");
print("</attrset>");

print("<attrset>");
// The popup label reuses title row 1; its items come from the "questiontypes" set, and
// CURR_TYPE_ID, loaded only for display types, fills its content.
print("<attr fieldtype=\"popup\" id=\"F_SETTING_TYPE\" label=\"" + cTranslations[1][iLanguageIdx] + "\" lalign=\"right\"");
print(" lock=\"");
print(resolve("%LOCK_DISPLAYTYPE%"));
print("\">");

Loop lLoop81 = newLoop();
lLoop81.setOver("questiontypes");
lLoop81.start();
while(lLoop81.isTrue()) {
print("<item value=\"");
print(resolve("%QUESTIONTYPE_ID_S%"));
print("\" label=\"");
print(resolve("%QUESTIONTYPE_NAME_S%"));
print("\">");
print("</item>");

}
lLoop81.finish();

print("<content>");
print(resolve("%CURR_TYPE_ID%"));
print("</content>");
print("</attr>");
print("</attrset>");

print("<attrset>");
print("<attr fieldtype=\"labelfield\" id=\"display_intro\" wrap=\"true\" lwidth=\"600px\" label=\"" + cTranslations[18][iLanguageIdx] + "\" lspan=\"2\" lalign=\"right\"");
print(" lock=\"");
print(resolve("%LOCK_DISPLAYTYPE%"));
print("\">");
print("</attr>");
print("</attrset>");


print("<attrset>");
// Multiselect and linebreak are checkboxes with value 1, both passed to the display type
// procedures as F_MULTISELECT and F_LINEBREAK.
print("<attr fieldtype=\"checkbox\" id=\"F_MULTISELECT\" wrap=\"true\" lwidth=\"300px\" label=\"" + cTranslations[19][iLanguageIdx] + "\"");
print(" lalign=\"right\"");
print(" lock=\"");
print(resolve("%LOCK_DISPLAYTYPE%"));
print("\">");
print("<item value=\"1\">");
print("</item>");
print("<content>");
print(resolve("%CURR_MULTISELECT%"));
print("</content>");
print("</attr>");
print("</attrset>");
print("<attrset>");
print("<attr fieldtype=\"checkbox\" id=\"F_LINEBREAK\" wrap=\"true\" lwidth=\"300px\" label=\"" + cTranslations[20][iLanguageIdx] + "\"");
print(" lalign=\"right\"");
print(" lock=\"");
print(resolve("%LOCK_DISPLAYTYPE%"));
print("\">");
print("<item value=\"1\">");
print("</item>");
print("<content>");
print(resolve("%CURR_LINEBREAK%"));
print("</content>");
print("</attr>");
print("</attrset>");


print("<attrset>");
// Max length, rows and cols declare a default of 0 and are editable only for display types.
print("<attr fieldtype=\"text\" id=\"F_MAXLENGTH\" wrap=\"true\" lwidth=\"300px\" default=\"0\" label=\"" + cTranslations[21][iLanguageIdx] + "\"");
print(" lalign=\"right\"");
print(" lock=\"");
print(resolve("%LOCK_DISPLAYTYPE%"));
print("\">");
print("<content>");
print(resolve("%CURR_MAXLENGTH%"));
print("</content>");
print("</attr>");
print("</attrset>");
print("<attrset>");
print("<attr fieldtype=\"text\" id=\"F_FORMAT\" wrap=\"true\" lwidth=\"300px\" label=\"" + cTranslations[22][iLanguageIdx] + "\" lalign=\"right\"");
print(" lock=\"");
print(resolve("%LOCK_DISPLAYTYPE%"));
print("\">");
print("<content>");
print(resolve("%CURR_FORMAT%"));
print("</content>");
print("</attr>");
print("</attrset>");
print("<attrset>");
print("<attr fieldtype=\"text\" id=\"F_ROWS\" wrap=\"true\" lwidth=\"300px\" default=\"0\" label=\"" + cTranslations[23][iLanguageIdx] + "\"");
print(" lalign=\"right\"");
print(" lock=\"");
print(resolve("%LOCK_DISPLAYTYPE%"));
print("\">");
print("<content>");
print(resolve("%CURR_ROWS%"));
print("</content>");
print("</attr>");
print("</attrset>");
print("<attrset>");
print("<attr fieldtype=\"text\" id=\"F_COLS\" wrap=\"true\" lwidth=\"300px\" default=\"0\" label=\"" + cTranslations[24][iLanguageIdx] + "\"");
print(" lalign=\"right\"");
print(" lock=\"");
print(resolve("%LOCK_DISPLAYTYPE%"));
print("\">");
print("<content>");
print(resolve("%CURR_COLS%"));
print("</content>");
print("</attr>");
print("</attrset>");


print("<attrset>");
// The answers checkbox is governed by LOCK_HASANSWERS, so it is editable only for question types.
print("<attr fieldtype=\"checkbox\" id=\"F_HASANSWERS\" label=\"" + cTranslations[25][iLanguageIdx] + "\" lalign=\"right\"");
print(" lock=\"");
print(resolve("%LOCK_HASANSWERS%"));
print("\">");
print("<item value=\"1\">");
print("</item>");
print("<content>");
print(resolve("%CURR_HASANSWERS%"));
print("</content>");
print("</attr>");
print("</attrset>");


print("</diag>");

}  //end of dialogSection.


//-------------------------------------------------------------------------------
//Submit section.
//Code that is executed after the HTML-form is submitted.
//-------------------------------------------------------------------------------
protected void submitSection() {

//Security
//The next statement checks whether the user has permissions
//to view this dialogue. When no permissions defined, access is allowed
//for all.
  iAuthRoles = getAnnotation("role");
  // Same role check again, so no database procedure runs for a refused role.
  if (iAuthRoles != null) {
    String lRole = getRole();
    log4j.info("Current role: " + getRole());
    log4j.info("Required roles: " + iAuthRoles);
    if (( lRole == null) || ( lRole.equals("") )) {
      // no active role found.
      throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
    } else if (!("," + iAuthRoles +",").contains("," + lRole + ",")){
      // this active role is not mentioned in the allowed roles.
      throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
    }
  }
//End of security code.

//Check selected language and set language index.
iLanguageIdx = getLanguageIdx(cLanguages);

//Codes voor add keyword, questiontype, etc.
if (",newCONDITION,".contains("," + getTarget() + ",")) {
  // Each add call binds its IN values in placeholder order and registers P_RESULT as the OUT value
  // in the last position; the result code is read back later as %P_RESULT%.
  Sql lSql117 = newSql();
  lSql117.start();
  lSql117.addParameters(resolve("%F_SETTING_NAME%", Dialog.ESCAPING.NONE),
      Sql.InOutType.IN);
  lSql117.append("BEGIN XAM_CONDITIONADD( ?,\n");
  lSql117.addParameters(resolve("%F_SETTING_DESCRIPTION%", Dialog.ESCAPING.NONE),
      Sql.InOutType.IN);
  lSql117.addParameters(resolve("%F_HASSECONDINPUT%", Dialog.ESCAPING.NONE),
      Sql.InOutType.IN);
  lSql117.addParameters("P_RESULT",
      Sql.InOutType.OUT);
  lSql117.append("?, ?, ? ); END;\n");
  lSql117.finish();
}
// Keywords have no flag field, so the add call takes only name, description and the result.
if (",newKEYWORD,".contains("," + getTarget() + ",")) {
  Sql lSql118 = newSql();
  lSql118.start();
  lSql118.addParameters(resolve("%F_SETTING_NAME%", Dialog.ESCAPING.NONE),
      Sql.InOutType.IN);
  lSql118.append("BEGIN XAM_KEYWORDADD( ?,\n");
  lSql118.addParameters(resolve("%F_SETTING_DESCRIPTION%", Dialog.ESCAPING.NONE),
      Sql.InOutType.IN);
  lSql118.addParameters("P_RESULT",
      Sql.InOutType.OUT);
  lSql118.append("?, ? ); END;\n");
  lSql118.finish();
}
if (",newQUESTIONTYPE,".contains("," + getTarget() + ",")) {
  Sql lSql119 = newSql();
  lSql119.start();
  lSql119.addParameters(resolve("%F_SETTING_NAME%", Dialog.ESCAPING.NONE),
      Sql.InOutType.IN);
  lSql119.append("BEGIN XAM_QUESTIONTYPEADD( ?,\n");
  lSql119.addParameters(resolve("%F_SETTING_DESCRIPTION%", Dialog.ESCAPING.NONE),
      Sql.InOutType.IN);
  lSql119.addParameters(resolve("%F_HASANSWERS%", Dialog.ESCAPING.NONE),
      Sql.InOutType.IN);
  lSql119.addParameters("P_RESULT",
      Sql.InOutType.OUT);
  lSql119.append("?, ?, ? ); END;\n");
  lSql119.finish();
}
// The display type add binds ten values in order (name, code, description, question type,
// multiselect, linebreak, max length, format, rows, cols) and then P_RESULT, which fills the
// eleven placeholders across the four append calls.
if (",newDISPLAYTYPE,".contains("," + getTarget() + ",")) {
  Sql lSql120 = newSql();
  lSql120.start();
  lSql120.addParameters(resolve("%F_SETTING_NAME%", Dialog.ESCAPING.NONE),
      Sql.InOutType.IN);
  lSql120.append("BEGIN XAM_DISPLAYTYPEADD( ?,\n");
  lSql120.addParameters(resolve("%F_SETTING_CODE%", Dialog.ESCAPING.NONE),
      Sql.InOutType.IN);
  lSql120.addParameters(resolve("%F_SETTING_DESCRIPTION%", Dialog.ESCAPING.NONE),
      Sql.InOutType.IN);
  lSql120.addParameters(resolve("%F_SETTING_TYPE%", Dialog.ESCAPING.NONE),
      Sql.InOutType.IN);
  lSql120.append("?, ?, ?,\n");
  lSql120.addParameters(resolve("%F_MULTISELECT%", Dialog.ESCAPING.NONE),
      Sql.InOutType.IN);
  lSql120.addParameters(resolve("%F_LINEBREAK%", Dialog.ESCAPING.NONE),
      Sql.InOutType.IN);
  lSql120.addParameters(resolve("%F_MAXLENGTH%", Dialog.ESCAPING.NONE),
      Sql.InOutType.IN);
  lSql120.addParameters(resolve("%F_FORMAT%", Dialog.ESCAPING.NONE),
      Sql.InOutType.IN);
  lSql120.append("?, ?, ?, ?,\n");
  lSql120.addParameters(resolve("%F_ROWS%", Dialog.ESCAPING.NONE),
      Sql.InOutType.IN);
  lSql120.addParameters(resolve("%F_COLS%", Dialog.ESCAPING.NONE),
      Sql.InOutType.IN);
  lSql120.addParameters("P_RESULT",
      Sql.InOutType.OUT);
  lSql120.append("?, ?, ? ); END;\n");
  lSql120.finish();
}
// Library domains pass the organisation instead of a description, tying the new domain to
// XAM_ORGANISATION.
if (",newLIB_DOMAIN,".contains("," + getTarget() + ",")) {
  Sql lSql121 = newSql();
  lSql121.start();
  lSql121.addParameters(resolve("%F_SETTING_NAME%", Dialog.ESCAPING.NONE),
      Sql.InOutType.IN);
  lSql121.append("BEGIN XAM_LIB_DOMAINADD( ?,\n");
  lSql121.addParameters(resolve("%XAM_ORGANISATION%", Dialog.ESCAPING.NONE),
      Sql.InOutType.IN);
  lSql121.addParameters("P_RESULT",
      Sql.InOutType.OUT);
  lSql121.append("?, ? ); END;\n");
  lSql121.finish();
}

//Save codes
if (",saveCONDITION,".contains("," + getTarget() + ",")) {
  // Modify calls put F_SETTING_ID first so the procedure knows which row to change; the remaining
  // values match the corresponding add call.
  Sql lSql122 = newSql();
  lSql122.start();
  lSql122.addParameters(resolve("%F_SETTING_ID%", Dialog.ESCAPING.NONE),
      Sql.InOutType.IN);
  lSql122.addParameters(resolve("%F_SETTING_NAME%", Dialog.ESCAPING.NONE),
      Sql.InOutType.IN);
  lSql122.append("BEGIN XAM_CONDITIONMODIFY( ?, ?,\n");
  lSql122.addParameters(resolve("%F_SETTING_DESCRIPTION%", Dialog.ESCAPING.NONE),
      Sql.InOutType.IN);
  lSql122.addParameters(resolve("%F_HASSECONDINPUT%", Dialog.ESCAPING.NONE),
      Sql.InOutType.IN);
  lSql122.addParameters("P_RESULT",
      Sql.InOutType.OUT);
  lSql122.append("?, ?, ? ); END;\n");
  lSql122.finish();
}
if (",saveKEYWORD,".contains("," + getTarget() + ",")) {
  Sql lSql123 = newSql();
  lSql123.start();
  lSql123.addParameters(resolve("%F_SETTING_ID%", Dialog.ESCAPING.NONE),
      Sql.InOutType.IN);
  lSql123.addParameters(resolve("%F_SETTING_NAME%", Dialog.ESCAPING.NONE),
      Sql.InOutType.IN);
  lSql123.append("BEGIN XAM_KEYWORDMODIFY( ?, ?,\n");
  lSql123.addParameters(resolve("%F_SETTING_DESCRIPTION%", Dialog.ESCAPING.NONE),
      Sql.InOutType.IN);
  lSql123.addParameters("P_RESULT",
      Sql.InOutType.OUT);
  lSql123.append("?, ? ); END;\n");
  lSql123.finish();
}
if (",saveQUESTIONTYPE,".contains("," + getTarget() + ",")) {
  Sql lSql124 = newSql();
  // Here the id fills the first placeholder on its own line and P_RESULT the last one on a
  // separate line, but the binding order is still id, name, description, answers flag and result.
  lSql124.start();
  lSql124.addParameters(resolve("%F_SETTING_ID%", Dialog.ESCAPING.NONE),
      Sql.InOutType.IN);
  lSql124.append("BEGIN XAM_QUESTIONTYPEMODIFY( ?,\n");
  lSql124.addParameters(resolve("%F_SETTING_NAME%", Dialog.ESCAPING.NONE),
      Sql.InOutType.IN);
  lSql124.addParameters(resolve("%F_SETTING_DESCRIPTION%", Dialog.ESCAPING.NONE),
      Sql.InOutType.IN);
  lSql124.addParameters(resolve("%F_HASANSWERS%", Dialog.ESCAPING.NONE),
      Sql.InOutType.IN);
  lSql124.append("?, ?, ?,\n");
  lSql124.addParameters("P_RESULT",
      Sql.InOutType.OUT);
  lSql124.append("? ); END;\n");
  lSql124.finish();
}
if (",saveDISPLAYTYPE,".contains("," + getTarget() + ",")) {
  // The display type modify takes the same ten values as its add, with the id in front.
  Sql lSql125 = newSql();
  lSql125.start();
  lSql125.addParameters(resolve("%F_SETTING_ID%", Dialog.ESCAPING.NONE),
      Sql.InOutType.IN);
  lSql125.addParameters(resolve("%F_SETTING_NAME%", Dialog.ESCAPING.NONE),
      Sql.InOutType.IN);
  lSql125.append("BEGIN XAM_DISPLAYTYPEMODIFY( ?, ?,\n");
  lSql125.addParameters(resolve("%F_SETTING_CODE%", Dialog.ESCAPING.NONE),
      Sql.InOutType.IN);
  lSql125.addParameters(resolve("%F_SETTING_DESCRIPTION%", Dialog.ESCAPING.NONE),
      Sql.InOutType.IN);
  lSql125.addParameters(resolve("%F_SETTING_TYPE%", Dialog.ESCAPING.NONE),
      Sql.InOutType.IN);
  lSql125.append("?, ?, ?,\n");
  lSql125.addParameters(resolve("%F_MULTISELECT%", Dialog.ESCAPING.NONE),
      Sql.InOutType.IN);
  lSql125.addParameters(resolve("%F_LINEBREAK%", Dialog.ESCAPING.NONE),
      Sql.InOutType.IN);
  lSql125.addParameters(resolve("%F_MAXLENGTH%", Dialog.ESCAPING.NONE),
      Sql.InOutType.IN);
  lSql125.addParameters(resolve("%F_FORMAT%", Dialog.ESCAPING.NONE),
      Sql.InOutType.IN);
  lSql125.append("?, ?, ?, ?,\n");
  lSql125.addParameters(resolve("%F_ROWS%", Dialog.ESCAPING.NONE),
      Sql.InOutType.IN);
  lSql125.addParameters(resolve("%F_COLS%", Dialog.ESCAPING.NONE),
      Sql.InOutType.IN);
  lSql125.addParameters("P_RESULT",
      Sql.InOutType.OUT);
  lSql125.append("?, ?, ? ); END;\n");
  lSql125.finish();
}
if (",saveLIB_DOMAIN,".contains("," + getTarget() + ",")) {
  // The library domain modify also passes the organisation alongside id and name.
  Sql lSql126 = newSql();
  lSql126.start();
  lSql126.addParameters(resolve("%F_SETTING_ID%", Dialog.ESCAPING.NONE),
      Sql.InOutType.IN);
  lSql126.addParameters(resolve("%F_SETTING_NAME%", Dialog.ESCAPING.NONE),
      Sql.InOutType.IN);
  lSql126.append("BEGIN XAM_LIB_DOMAINMODIFY( ?, ?,\n");
  lSql126.addParameters(resolve("%XAM_ORGANISATION%", Dialog.ESCAPING.NONE),
      Sql.InOutType.IN);
  lSql126.addParameters("P_RESULT",
      Sql.InOutType.OUT);
  lSql126.append("?, ? ); END;\n");
  lSql126.finish();
}

//Delete codes
if (",deleteCONDITION,".contains("," + getTarget() + ",")) {
  // Delete calls take only the id and the result; the library domain delete alone also passes the
  // organisation.
  Sql lSql127 = newSql();
  lSql127.start();
  lSql127.addParameters(resolve("%F_SETTING_ID%", Dialog.ESCAPING.NONE),
      Sql.InOutType.IN);
  lSql127.addParameters("P_RESULT",
      Sql.InOutType.OUT);
  lSql127.append("BEGIN XAM_CONDITIONDELETE( ?, ? ); END;\n");
  lSql127.finish();
}
if (",deleteKEYWORD,".contains("," + getTarget() + ",")) {
  Sql lSql128 = newSql();
  lSql128.start();
  lSql128.addParameters(resolve("%F_SETTING_ID%", Dialog.ESCAPING.NONE),
      Sql.InOutType.IN);
  lSql128.addParameters("P_RESULT",
      Sql.InOutType.OUT);
  lSql128.append("BEGIN XAM_KEYWORDDELETE( ?, ? ); END;\n");
  lSql128.finish();
}
if (",deleteQUESTIONTYPE,".contains("," + getTarget() + ",")) {
  Sql lSql129 = newSql();
  lSql129.start();
  lSql129.addParameters(resolve("%F_SETTING_ID%", Dialog.ESCAPING.NONE),
      Sql.InOutType.IN);
  lSql129.addParameters("P_RESULT",
      Sql.InOutType.OUT);
  lSql129.append("BEGIN XAM_QUESTIONTYPEDELETE( ?, ? ); END;\n");
  lSql129.finish();
}
if (",deleteDISPLAYTYPE,".contains("," + getTarget() + ",")) {
  Sql lSql130 = newSql();
  lSql130.start();
  lSql130.addParameters(resolve("%F_SETTING_ID%", Dialog.ESCAPING.NONE),
      Sql.InOutType.IN);
  lSql130.addParameters("P_RESULT",
      Sql.InOutType.OUT);
  lSql130.append("BEGIN XAM_DISPLAYTYPEDELETE( ?, ? ); END;\n");
  lSql130.finish();
}
if (",deleteLIB_DOMAIN,".contains("," + getTarget() + ",")) {
  Sql lSql131 = newSql();
  lSql131.start();
  lSql131.addParameters(resolve("%F_SETTING_ID%", Dialog.ESCAPING.NONE),
      Sql.InOutType.IN);
  lSql131.append("BEGIN XAM_LIB_DOMAINDELETE( ?,\n");
  lSql131.addParameters(resolve("%XAM_ORGANISATION%", Dialog.ESCAPING.NONE),
      Sql.InOutType.IN);
  lSql131.addParameters("P_RESULT",
      Sql.InOutType.OUT);
  lSql131.append("?, ? ); END;\n");
  lSql131.finish();
}

//RESULT TEST AND FEEDBACK/REDIRECT
if ((",save" + resolve("%SETTING_TYPE%", Dialog.ESCAPING.NONE) + ",new"
    + resolve("%SETTING_TYPE%", Dialog.ESCAPING.NONE) + ",delete"
    + resolve("%SETTING_TYPE%", Dialog.ESCAPING.NONE) + ",").contains("," + getTarget() + ",")) {
  // Only a target that equals save, new or delete joined with the posted SETTING_TYPE gets here,
  // e.g. saveKEYWORD with SETTING_TYPE KEYWORD; any other target skips result handling and both
  // redirects.
  Assign lAssign132 = newAssign();
  lAssign132.setDefault("RES_1");
  lAssign132.start();
  // target becomes the result code, e.g. P_RESULT 0 gives RES_0 and 3 gives RES_3; RES_1 is the
  // default given to this Assign, which leads to the general error message.
  lAssign132.assign ("target", "RES_" + resolve("%P_RESULT%", Dialog.ESCAPING.NONE) +"");
  lAssign132.finish();
}

//Er is iets goed gegaan (al dan niet met waarschuwingen)!
if (",RES_0,".contains("," + getTarget() + ",")) {
  // MSG takes one translated text per result: RES_0 row 26, RES_1 row 27, RES_2 row 28, RES_3 row
  // 29; a code outside 0 to 3 sets no MSG and reaches neither redirect.
  Assign lAssign133 = newAssign();
  lAssign133.start();
  lAssign133.assign ("MSG", "" + cTranslations[26][iLanguageIdx] + "");
  lAssign133.finish();
}

//Er is iets misgegaan
if (",RES_1,".contains("," + getTarget() + ",")) {
  // The general error text is shown when the result is 1.
  Assign lAssign134 = newAssign();
  lAssign134.start();
  lAssign134.assign ("MSG", "" + cTranslations[27][iLanguageIdx] + "");
  lAssign134.finish();
}

//One or more values too big
if (",RES_2,".contains("," + getTarget() + ",")) {
  // Result 2 reports that one or more values were too large.
  Assign lAssign135 = newAssign();
  lAssign135.start();
  lAssign135.assign ("MSG", "" + cTranslations[28][iLanguageIdx] + "");
  lAssign135.finish();
}

//Code in use
if (",RES_3,".contains("," + getTarget() + ",")) {
  // Result 3 reports that the code is in use.
  Assign lAssign136 = newAssign();
  lAssign136.start();
  lAssign136.assign ("MSG", "" + cTranslations[29][iLanguageIdx] + "");
  lAssign136.finish();
}

// Errors redirect back to this dialog with the same type and id and the message as FEEDBACK_ERROR,
// which dialogSection shows in FDBACK_ERROR; each value is URL-escaped because it goes into the
// query string.
if (",RES_1,RES_2,RES_3,".contains("," + getTarget() + ",")) {
  Redirect lRedirect137 = newRedirect();
  lRedirect137.start();
  lRedirect137.append("cddid=XAMSettings&P_SETTING_TYPE="
      + resolve("%SETTING_TYPE%", Dialog.ESCAPING.URL)
      + "&P_CURR_ID="
      + resolve("%F_SETTING_ID%", Dialog.ESCAPING.URL)
      + "&FEEDBACK_ERROR="
      + resolve("%MSG%", Dialog.ESCAPING.URL) + "&");
  lRedirect137.finish();
  // Stops the section once the redirect is set, so the success branch below is never tested.
  return;
}
// Success redirects the same way with FEEDBACK_OK; after an add, F_SETTING_ID is empty or 0,
// because Add is unlocked only for such ids, so the reopened dialog has no item selected.
if (",RES_0,".contains("," + getTarget() + ",")) {
  Redirect lRedirect138 = newRedirect();
  lRedirect138.start();
  lRedirect138.append("cddid=XAMSettings&P_SETTING_TYPE="
      + resolve("%SETTING_TYPE%", Dialog.ESCAPING.URL)
      + "&P_CURR_ID="
      + resolve("%F_SETTING_ID%", Dialog.ESCAPING.URL)
      + "&FEEDBACK_OK="
      + resolve("%MSG%", Dialog.ESCAPING.URL) + "&");
  lRedirect138.finish();
  return;
}


}  //end of submitSection.

/**
 * Language codes line up with the cTranslations columns: index 1 is Dutch and 2 English, while the
 * null at index 0 sits at the key column of each row.
 */
private static final String[] cLanguages = {
   null,
   "nl",
   "en"
};


/**
 * Each row holds a key, then the Dutch and the English text; code picks a row by number and a
 * column by iLanguageIdx, e.g. row 6 with the English index gives "Save". Rows are addressed only
 * by position, so inserting a row shifts every later index used in the sections.
 */
private static final String[][] cTranslations = {
   {
      "XAMQuestionKeyword.sn",
      /*Nl*/ "Trefwoord",
      /*En*/ "Keyword"
   },
   {
      "XAMQuestiontype.sn",
      /*Nl*/ "type vraag",
      /*En*/ "Type of question"
   },
   {
      "XAMDisplaytype.sn",
      /*Nl*/ "Presentatietypes",
      /*En*/ "Display"
   },
   {
      "XAMCondition.sn",
      /*Nl*/ "Condition",
      /*En*/ "Condition"
   },
   {
      "XAMLibDomain.sn",
      /*Nl*/ "Domein",
      /*En*/ "Domain"
   },
   {
      "XAMSettings.cap",
      /*Nl*/ "Instellen:",
      /*En*/ "Setup:"
   },
   {
      "Save.cmd",
      /*Nl*/ "Opslaan",
      /*En*/ "Save"
   },
   {
      "Add.cmd",
      /*Nl*/ "Toevoegen",
      /*En*/ "Add"
   },
   {
      "Delete.cmd",
      /*Nl*/ "Verwijder",
      /*En*/ "Delete"
   },
   {
      "Cancel.cmd",
      /*Nl*/ "Annuleer",
      /*En*/ "Cancel"
   },
   {
      "XAMSetting.sn",
      /*Nl*/ "Instellen:",
      /*En*/ "Setup:"
   },
   {
      "XAMSettingIntro.sn",
      /*Nl*/ "Beschikbare instellingen:",
      /*En*/ "Available settings:"
   },
   {
      "XAMSettingNew.sn",
      /*Nl*/ "-Nieuw-",
      /*En*/ "-New-"
   },
   {
      "Name.sn",
      /*Nl*/ "Naam",
      /*En*/ "Name"
   },
   {
      "CodeListCodeObligate.msg",
      /*Nl*/ "Code moet ingevuld worden, maximaal 25 karakters.",
      /*En*/ "Code has to be entered, max. 25 characters."
   },
   {
      "Description.sn",
      /*Nl*/ "Omschrijving",
      /*En*/ "Description"
   },
   {
      "XAMConditionHasSecondInput.sn",
      /*Nl*/ "Conditie heeft tweede invoer",
      /*En*/ "Condition has second input"
   },
   {
      "XAMSettingCode.sn",
      /*Nl*/ "Code",
      /*En*/ "Code"
   },
   {
      "XAMDisplaytypeIntro.sn",
      /*Nl*/ "Beheer presentatietypes",
      /*En*/ "Manage displaytypes"
   },
   {
      "XAMDisplaytypeMultiSelect.sn",
      /*Nl*/ "Sta multi selectie toe",
      /*En*/ "Allow multiple selection"
   },
   {
      "XAMDisplaytypeLineBreak.sn",
      /*Nl*/ "Gebruik nieuwe regel",
      /*En*/ "Use linebreak"
   },
   {
      "XAMDisplaytypeMaxlength.sn",
      /*Nl*/ "Maximale lengte",
      /*En*/ "Maximum length"
   },
   {
      "XAMDisplaytypeFormat.sn",
      /*Nl*/ "Formaat",
      /*En*/ "Format"
   },
   {
      "XAMDisplaytypeRows.sn",
      /*Nl*/ "Aantal rijen (set + textarea)",
      /*En*/ "Number of rows (set + textarea)"
   },
   {
      "XAMDisplaytypeCols.sn",
      /*Nl*/ "Tekst kolommen (textarea)",
      /*En*/ "Text columns (textarea)"
   },
   {
      "XAMQuestiontypeHasAnswers",
      /*Nl*/ "Vraagtype heeft voorgedefineerde antwoorden",
      /*En*/ "Questiontype has predefined answers"
   },
   {
      "XAMSettingUpdateOk.msg",
      /*Nl*/ "Opgeslagen!",
      /*En*/ "Opgeslagen!"
   },
   {
      "XAMSettingCommonError.msg",
      /*Nl*/ "Fout! Neem contact op met systeembeheer",
      /*En*/ "Error! Contact system admin"
   },
   {
      "XAMSettingValuesToBig.msg",
      /*Nl*/ "Fout! Een of meerdere waarden te groot",
      /*En*/ "Error! One or more values to big"
   },
   {
      "XAMSettingCodeInUse.msg",
      /*Nl*/ "Code in gebruik",
      /*En*/ "Code in gebruik"
   }
};

}
