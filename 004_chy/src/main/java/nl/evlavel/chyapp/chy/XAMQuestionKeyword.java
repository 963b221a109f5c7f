package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class XAMQuestionKeyword extends Dialog {
  private int iLanguageIdx;
  /**
   * Initialization. Runs important settings for dialogs.
   */
  @Override
  protected void initialize() {
    setLegacyMode(false);
  }
  private static Logger log4j = Log4jUtil.createLogger();
  private String iAuthRoles;
  /**
   * <p>Load handler.</p>
   * <p>This is where the role is checked and the queries for the dialog are initialized.</p>
   */
  @Override
  protected void loadSection() {
	// ROLE BASED AUTHORIZATION
	iAuthRoles = getAnnotation("role");
    // An absent role annotation skips the check entirely. Otherwise both lists are wrapped in
    // commas so only whole entries match: role "adm" fails against "admin,user", because
    // ",admin,user," does not contain ",adm,". An empty or null active role is refused outright.
    if (iAuthRoles != null) {
      // The currently active role id
      String lRole = getRole();
      log4j.info("Current role: "+ getRole());
      log4j.info("Required roles: "+ iAuthRoles);
      // Check to see if the user has a role, and if so if it has authorization playing the dialog
      if (lRole == null || lRole.equals("")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      } else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }    iLanguageIdx = getLanguageIdx(cLanguages);

    Assign lAssign1= newAssign();
    lAssign1.setDefault("true");
    lAssign1.start();
    lAssign1.assign("LOCK_LIB", ""+resolve("%LOCK_LIB%", ESCAPING.NONE)+"");
    lAssign1.assign("LOCK_USERMANAGEMENT", ""+resolve("%EXTERNAL_USERMANAGEMENT%", ESCAPING.NONE)+"");
    lAssign1.finish();

    Assign lAssign2= newAssign();
    // Stores P_QUESTION_ID in flash scope.
    lAssign2.setScope("flash");
    lAssign2.start();
    lAssign2.assign("P_QUESTION_ID", ""+resolve("%P_QUESTION_ID%", ESCAPING.NONE)+"");
    lAssign2.finish();
    Sql lSql3= newSql();
    lSql3.setId("stmt_4");
    lSql3.start();
    lSql3.append("SELECT\n");
    lSql3.append("QUESTION_ID QUESTION_ID_S,\n");
    lSql3.append("QUESTION_TEXT QUESTION_TEXT_S\n");
    lSql3.addParameters(resolve("%P_QUESTION_ID%", ESCAPING.NONE), Sql.InOutType.IN);
    lSql3.append("FROM XAM_QUESTION WHERE QUESTION_ID=?\n");
    lSql3.finish();
    // Keywords linked to the question

    Sql lSql4= newSql();
    // This id must equal the setOver name in dialogSection and submitSection. The column aliases
    // are the names that resolve reads inside those loops.
    lSql4.setId("KEYWORD_ID_S");
    lSql4.start();
    lSql4.append("SELECT\n");
    lSql4.append("O.KEYWORD_ID KEYWORD_ID_S,\n");
    lSql4.append("O.KEYWORD_NAME KEYWORD_NAME_S\n");
    lSql4.append("FROM XAM_KEYWORD O, XAM_QUESTION_KEYWORD V_O\n");
    lSql4.append("WHERE O.KEYWORD_ID= V_O.KEYWORD_ID\n");
    lSql4.addParameters(resolve("%P_QUESTION_ID%", ESCAPING.NONE), Sql.InOutType.IN);
    lSql4.append("AND V_O.QUESTION_ID = ? ORDER BY KEYWORD_NAME_S\n");
    lSql4.finish();
    Sql lSql5= newSql();
    // Lists only keywords not yet linked to the question, so each keyword shows in exactly one of
    // the two lists.
    lSql5.setId("KEYWORD_ID_A");
    lSql5.start();
    lSql5.append("SELECT\n");
    lSql5.append("O.KEYWORD_ID KEYWORD_ID_A,\n");
    lSql5.append("O.KEYWORD_NAME KEYWORD_NAME_A\n");
    lSql5.append("FROM XAM_KEYWORD O\n");
    lSql5.addParameters(resolve("%P_QUESTION_ID%", ESCAPING.NONE), Sql.InOutType.IN);
    lSql5.append("WHERE NOT EXISTS (SELECT 1 FROM XAM_QUESTION_KEYWORD K WHERE O.KEYWORD_ID = K.KEYWORD_ID AND K.QUESTION_ID = ?)\n");
    lSql5.append("ORDER BY KEYWORD_NAME_A\n");
    lSql5.finish();
  }

  /**
   * <p>Dialog handler and display.</p>
   * This is where you can change the layout or the looks of the dialog.
   */
  @Override
  protected void dialogSection() {
	// ROLE BASED AUTHORIZATION
	iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null) {
      // The currently active role id
      String lRole = getRole();
      log4j.info("Current role: "+ getRole());
      log4j.info("Required roles: "+ iAuthRoles);
      // Check to see if the user has a role, and if so if it has authorization playing the dialog
      if (lRole == null || lRole.equals("")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      } else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }    iLanguageIdx = getLanguageIdx(cLanguages);
 print("<diag revision=\"$Revision: 1.4 $\" name=\"");
 print(cTranslations[0][iLanguageIdx]); // 'Vraag trefwoorden'
 print("\" klantlogo=\"");
 print(resolve("%COMM_LOGO%"));
 print("\" id=\"");
 print(resolve("%cddid%"));
 print("\" css=\"");
 // The inner resolve picks the variable name. With cmode "edit", this resolves %edit_CSS%.
 print(resolve("%" + resolve("%cmode%") + "_CSS%"));
 print("\" user=\"");
 print(resolve("%cusername%"));
 print("\" base=\"");
 print(resolve("%DD_PUB_BASE_URL%"));
 print("/\" sub_base=\"");
 print(resolve("%DD_SUB_NAME%"));
 print("\">");
 print("<attrset>");
//    Element 'save-button'  
 print("<attr fieldtype=\"submit_button\" id=\"save\" button_label=\"");
 print(cTranslations[1][iLanguageIdx]); // 'Opslaan'
 print("\" fspan=\"1\">");
 print("</attr>");
//    Element 'close-button'  
 print("<attr fieldtype=\"hard_url_button\" id=\"close\" button_label=\"");
 print(cTranslations[2][iLanguageIdx]); // 'Afsluiten'
 print("\" fspan=\"1\">");
 print("<content>");
 print(resolve("%DD_URL%"));
 print("=endstream");
 print("</content>");
 print("</attr>");
 print("</attrset>");
 print("<attrset>");
//    Element 'QUESTIONTEXT'  
 print("<attr id=\"QUESTIONTEXT_F\" fieldtype=\"labelfield\" lalign=\"right\" label=\"");
 print(cTranslations[3][iLanguageIdx]); // 'Formulering van de vraag'
 print("\" lspan=\"1\" fspan=\"1\">");
 print("<content>");
 print(resolve("%QUESTION_TEXT_S%"));
 print("</content>");
 print("</attr>");
 print("</attrset>");
 print("<attrset>");
//    Element 'streep'  
 print("<attr fieldtype=\"whitespace\" id=\"streep\">");
 print("</attr>");
 print("</attrset>");
 print("<attrset>");
 print("<attr fieldtype=\"label\" class=\"subheader\" width=\"75%\">");
 print("<content>");
 print(cTranslations[4][iLanguageIdx]); // 'Trefwoord'
 print("</content>");
 print("</attr>");
 print("<attr fieldtype=\"label\" class=\"subheader\" width=\"75%\">");
 print("<content>");
 print(cTranslations[5][iLanguageIdx]); // 'Beschikbare trefwoord(en)'
 print("</content>");
 print("</attr>");
 print("</attrset>");   
 print("<attrset>");
 // The linked list accepts drops from both lists, while SEARCH accepts drops only from itself.
 // Both lists use the "keywords_<id>" item ids.
 print("<attr width=\"50%\" ondroppedon=\"handleOnDroppedOn2\" id=\"KEYWORDS\" fieldtype=\"dragabletext\" dragdrop=\"true\" allowdropfrom=\"SEARCH,KEYWORDS\" class=\"droparea_small\" containertext=\"No items. Drop search results here.\">");
  Loop lLoop39= newLoop();
  lLoop39.setOver("KEYWORD_ID_S");
  lLoop39.start();
  while (lLoop39.isTrue()){
	print("<dragitem itemid=\"keywords_");
	print(resolve("%KEYWORD_ID_S%"));
	print("\" ondrop=\"handleDropEvent1\">");
	print("<attrset>");
//        Element 'KEYWORD_ID'  
	print("<attr fieldtype=\"hidden\" id=\"KEYWORD_ID_S\">");
	print("<content>");
	print(resolve("%KEYWORD_ID_S%"));
	print("</content>");
	print("</attr>");
//        Element 'label'  
	print("<attr width=\"75%\" fieldtype=\"labelfield\" nowrap=\"false\">");
	print("<content>");
	print(resolve("%KEYWORD_NAME_S%"));
	print("</content>");
	print("</attr>");
//        Element 'delete-button'  
	print("<attr width=\"24%\" fieldtype=\"graph_onclick_button\" id=\"delete_button\" href=\"images/icons/delete.png\">");
	print("<content>");
	print("DragDrop.deleteItem(this);");
	print("</content>");
	print("</attr>");
	print("</attrset>");
	print("<content>");
	print("</content>");
	print("</dragitem>");
	}
  lLoop39.finish();
 print("</attr>");
 print("<attr width=\"50%\" id=\"SEARCH\" fieldtype=\"dragabletext\" allowdropfrom=\"SEARCH\" dragdrop=\"true\" class=\"droparea_small\" containertext=\"No search results.\">");
  Loop lLoop44= newLoop();
  lLoop44.setOver("KEYWORD_ID_A");
  lLoop44.start();
  while (lLoop44.isTrue()){
	print("<dragitem itemid=\"keywords_");
	print(resolve("%KEYWORD_ID_A%"));
	print("\" ondrop=\"handleDropEvent1\">");
//        Element 'label'  
	print("<content>");
	print(resolve("%KEYWORD_NAME_A%"));
	print("</content>");
	print("</dragitem>");
	}
  lLoop44.finish();
 print("</attr>");
 print("</attrset>");
 print("<attrset>");
//    Element 'save-button'  
 print("<attr fieldtype=\"submit_button\" id=\"save\" button_label=\"");
 print(cTranslations[1][iLanguageIdx]); // 'Opslaan'
 print("\" fspan=\"1\">");
 print("</attr>");
//    Element 'close-button'  
 print("<attr fieldtype=\"hard_url_button\" id=\"close\" button_label=\"");
 print(cTranslations[2][iLanguageIdx]); // 'Afsluiten'
 print("\" fspan=\"1\">");
 print("<content>");
 print(resolve("%DD_URL%"));
 print("=endstream");
 print("</content>");
 print("</attr>");
 print("</attrset>");     
 print("</diag>"); 
  }

  /**
   * <p>The submit-handler: adds a dropped keyword to the question, removes the keywords
   * that are no longer listed on save, and redirects back to this dialog.</p>
   */
  @Override
  protected void submitSection() {
	// ROLE BASED AUTHORIZATION
	iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null) {
      // The currently active role id
      String lRole = getRole();
      log4j.info("Current role: "+ getRole());
      log4j.info("Required roles: "+ iAuthRoles);
      // Check to see if the user has a role, and if so if it has authorization playing the dialog
      if (lRole == null || lRole.equals("")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      } else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }    iLanguageIdx = getLanguageIdx(cLanguages);
// A drop into the linked list arrives as target AddNode with the keyword id in KEYWORDS. The count
// guard inserts the pair only when it is not linked yet, so a repeated drop adds no duplicate row.
if (",AddNode,".contains("," + getTarget() + ",")){ 
  //    Query module 'sql50'  
  Sql lSql50= newSql();
  lSql50.start();
  lSql50.append("declare\n");
  lSql50.append("cntkeyword number;\n");
  lSql50.append("begin\n");
  lSql50.append("select count(*) into cntkeyword from xam_question_keyword\n");
  // Parameters are added in the same order as the ? placeholders they fill. Reordering these calls
  // would bind the question id to keyword_id.
  lSql50.addParameters(resolve("%P_QUESTION_ID%", ESCAPING.NONE), Sql.InOutType.IN);
  lSql50.append("where QUESTION_ID = ?\n");
  lSql50.addParameters(resolve("%KEYWORDS%", ESCAPING.NONE), Sql.InOutType.IN);
  lSql50.append("AND keyword_id = ?;\n");
  lSql50.append("if cntkeyword = 0 then\n");
  lSql50.append("insert into xam_question_keyword\n");
  lSql50.append("(question_id,keyword_id)\n");
  lSql50.append("values\n");
  lSql50.addParameters(resolve("%P_QUESTION_ID%", ESCAPING.NONE), Sql.InOutType.IN);
  lSql50.addParameters(resolve("%KEYWORDS%", ESCAPING.NONE), Sql.InOutType.IN);
  lSql50.append("(?,?);\n");
  lSql50.append("end if;\n");
  lSql50.append("end;\n");
  lSql50.finish();
}

// Links are only pruned on the save target. If no KEYWORD_ID_S value is posted, every link of
// this question is deleted.
if (",save,".contains("," + getTarget() + ",")) {
  //    Query module 'sql51'  
  Sql lSql51= newSql();
  lSql51.start();
  lSql51.append("DELETE FROM XAM_QUESTION_KEYWORD\n");
  lSql51.addParameters(resolve("%P_QUESTION_ID%", ESCAPING.NONE), Sql.InOutType.IN);
  lSql51.append("WHERE QUESTION_ID = ?\n");
  // The leading 0 keeps the IN list valid even if the loop adds no placeholders. With posted ids 5
  // and 7 this becomes NOT IN (0,?,?), which deletes every other link of this question.
  lSql51.append("AND (KEYWORD_ID NOT IN (0\n");
  // Adds one bound parameter and one ",?" per KEYWORD_ID_S value, so the parameter count always
  // matches the placeholder count.
  Loop lSqlLoop57Loop= newLoop();
  lSqlLoop57Loop.setOver("KEYWORD_ID_S");
  lSqlLoop57Loop.start();
  while (lSqlLoop57Loop.isTrue()) {
    lSql51.addParameters(resolve("%KEYWORD_ID_S%", ESCAPING.NONE), Sql.InOutType.IN);
    lSql51.append(",?\n");  }
  lSql51.append(") )\n");
  lSql51.finish();
}
  //    load module 'redir52'  
 Redirect lRedirect52= newRedirect();
 lRedirect52.start();
  // Reloads this dialog for the same question so both lists are queried again. Values are
  // URL-escaped here because they go into a query string. The SQL values above are bound as
  // parameters and use no escaping.
  lRedirect52.append("cddid=XAMQuestionKeyword&P_QUESTION_ID="+resolve("%P_QUESTION_ID%", ESCAPING.URL)+"&cmode="+resolve("%cmode%", ESCAPING.URL)+"");
 lRedirect52.finish();
  }

  // Translated strings: each line holds a lookup key followed by the text
  // for each language listed in cLanguages.
  private static final String[] cLanguages = {
                                               null, // Lookup key column
                                               "nl",
                                               "en"
                                             };
  /**
   * Rows are addressed by fixed index in dialogSection, so inserting or reordering rows changes
   * which label is shown.
   */
  private static final String[][] cTranslations = {
      /*     language data  ,         nl          ,          en           */
                     { "XAMQuestionKeyword.cap", "Vraag trefwoorden", "Question keywords" },
                     { "Save.cmd", "Opslaan", "Save" },
                     { "Close.cmd", "Afsluiten", "Close" },
                     { "XAMQuestiontext.sn", "Formulering van de vraag", "Formulate question" },
                     { "XAMKeyword.sn", "Trefwoord", "Keyword" },
                     { "XAMQuestionAvailableKeyword.lbl", "Beschikbare trefwoord(en)", "Available keywords" }
  };
}
