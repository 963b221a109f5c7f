/*
 * Lets a user pick one form from a paged table of XAM_FORM rows and save it as a named filter with
 * a description. loadSection seeds paging variables, runs the page query stmt_6 and a PL/SQL block
 * that works out total, previous, next and window pages. dialogSection prints the diag XML from
 * those variables and the stmt_6 rows. submitSection, on the save target, calls
 * XAM_FORM_FILTERADD, turns its P_RESULT into a RES_n target, picks a message and redirects back
 * with OK or error feedback. All three sections repeat the same role check and set iLanguageIdx
 * before anything else.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.evlavel.cheyenne.engine.components.Sql.InOutType;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class XAMFilterFromForm extends Dialog {
   /**
    * Column index into each cTranslations row, taken from the position of the user's language in
    * cLanguages, so 1 selects the Dutch text and 2 the English.
    */
   private int iLanguageIdx;
   /**
    * Comma-separated role list from the "role" annotation; when it is null no role check is made.
    */
   private String iAuthRoles;

   protected void initialize() {
      setLegacyMode(false);
   }

   private static Logger log4j = Log4jUtil.createLogger();

   protected void loadSection() { 
   
   iAuthRoles = getAnnotation("role");
   // Both sides are wrapped in commas so only whole entries match: with roles "admin,editor" the
   // test string is ",admin,editor,", which holds ",editor," but not ",edit,". A list written with
   // spaces after commas would not match, since the spaces become part of each entry.
   if (iAuthRoles != null) {
    /* Check if role of user matches required */
    String lRole = getRole();
    log4j.info("Current role: " + getRole());
    log4j.info("Required roles: " + iAuthRoles);
    if (lRole==null || lRole.equals("")) {
        /* Normally when no role is assigned, the index should not have been accessible at all... */
        throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
    } else if (!("," + iAuthRoles+",").contains("," + lRole+",")) {
        /* See if role is in list of assigned roles */
        throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue");
    }
  
  } 
    iLanguageIdx = getLanguageIdx(cLanguages);
// These Assign blocks seed ITEMS_PER_PAGE and PAGE_INDEX from their own current values, with 10
// and 1 handed to setDefault; both statements below resolve these names, so the assigns must run
// first.
Assign lAssign1 = newAssign();
     lAssign1.setDefault("true");
     lAssign1.start();
      lAssign1.assign("LOCK_LIB",""+resolve("%LOCK_LIB%", ESCAPING.NONE)+"");
      lAssign1.assign("LOCK_USERMANAGEMENT",""+resolve("%EXTERNAL_USERMANAGEMENT%", ESCAPING.NONE)+"");
     lAssign1.finish(); 

Assign lAssign2 = newAssign();
     lAssign2.setDefault("10");
     lAssign2.start();
      lAssign2.assign("ITEMS_PER_PAGE",""+resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE)+"");
     lAssign2.finish(); 

Assign lAssign3 = newAssign();
     lAssign3.setDefault("1");
     lAssign3.start();
      lAssign3.assign("PAGE_INDEX",""+resolve("%PAGE_INDEX%", ESCAPING.NONE)+"");
     lAssign3.finish(); 


// The id stmt_6 is what the Loop in dialogSection iterates over, and the _S column aliases are the
// names it resolves per row. COUNT(*) OVER () puts the full row count on every row as countall.
Sql lSql4 = newSql();
     lSql4.setId("stmt_6");
     lSql4.start();
lSql4.append("SELECT * FROM ( SELECT FORM_ID FORM_ID_S, FORM_NAME FORM_NAME_S,\n");
lSql4.append("FORM_DESCRIPTION FORM_DESCRIPTION_S, ROW_NUMBER() OVER (ORDER BY FORM_NAME, FORM_ID) RNUM, COUNT (*) OVER () countall  FROM XAM_FORM\n");
   // Parameters bind to the four ? marks in the WHERE clause in the order added. With PAGE_INDEX 3
   // and ITEMS_PER_PAGE 10 the window is RNUM >= (3-1)*10+1 = 21 and RNUM <= 3*10 = 30.
   lSql4.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
   lSql4.addParameters(resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), InOutType.IN);
   lSql4.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
   lSql4.addParameters(resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), InOutType.IN);
lSql4.append("ORDER BY FORM_NAME_S ) TABLESEL WHERE TABLESEL.RNUM >= ((? - 1)*?+1) AND TABLESEL.RNUM <= (?*?)\n");
     lSql4.finish();

// Anonymous PL/SQL block that derives the pager values; each addParameters call sits just before
// the append holding its ? so the positional binding stays in step with the text.
Sql lSql5 = newSql();
     lSql5.start(); 
lSql5.append("DECLARE\n");
lSql5.append("nextpage number;\n");
lSql5.append("prevpage number;\n");
lSql5.append("totalpages number;\n");
lSql5.append("pagerstart number;\n");
lSql5.append("pagerend number;\n");
lSql5.append("BEGIN\n");
   lSql5.addParameters(resolve("%COUNTALL%", ESCAPING.NONE), InOutType.IN);
   lSql5.addParameters(resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), InOutType.IN);
// Divides the COUNTALL value, passed through LIST_ELEMENT, by ITEMS_PER_PAGE and rounds up: 23
// rows at 10 per page gives CEIL(2.3) = 3. A null count makes CEIL null, and nvl turns that into 1
// page.
lSql5.append("totalpages := nvl(CEIL(TO_NUMBER(LIST_ELEMENT(?, 1, ','))/?),1);\n");
   lSql5.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
   lSql5.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
// Page 1 keeps prevpage at 1; any higher page gives its predecessor.
lSql5.append("if(? > 1) then prevpage := ?-1; else prevpage := 1; end if;\n");
   lSql5.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
   lSql5.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
// nextpage is clamped to the last page, so page 3 of 3 gives 3.
lSql5.append("if(? < totalpages) then nextpage := ?+1; else nextpage := totalpages; end if;\n");
   lSql5.addParameters(resolve("%COUNTALL%", ESCAPING.NONE), InOutType.IN);
// A null COUNTALL means the page query returned no rows; LOCK_DATA becomes 'true' and LOCK_NODATA
// 'false', and otherwise the reverse, so the two flags are always opposite.
lSql5.append("if(? is null) then\n");
    lSql5.addParameters("LOCK_DATA",InOutType.OUT); 
lSql5.append("? := 'true';\n");
    lSql5.addParameters("LOCK_NODATA",InOutType.OUT); 
lSql5.append("? := 'false';\n");
lSql5.append("else\n");
    lSql5.addParameters("LOCK_DATA",InOutType.OUT); 
lSql5.append("? := 'false';\n");
    lSql5.addParameters("LOCK_NODATA",InOutType.OUT); 
lSql5.append("? := 'true';\n");
lSql5.append("end if;\n");
    lSql5.addParameters("TOTAL_PAGES",InOutType.OUT); 
lSql5.append("? := totalpages;\n");
    lSql5.addParameters("PREV_PAGE",InOutType.OUT); 
lSql5.append("? := prevpage;\n");
    lSql5.addParameters("NEXT_PAGE",InOutType.OUT); 
lSql5.append("? := nextpage;\n");
// Chooses a window of at most five page numbers. With 4 pages it is 1..4; with 10 pages, page 2
// gives 1..5, page 9 gives 6..10 and page 5 gives 3..7.
lSql5.append("if (totalpages <= 5) then\n");
lSql5.append("pagerstart := 1;\n");
lSql5.append("pagerend := totalpages;\n");
   lSql5.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
lSql5.append("elsif(? <= 2) then\n");
lSql5.append("pagerstart := 1;\n");
lSql5.append("pagerend := 5;\n");
   lSql5.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
lSql5.append("elsif (? >= (totalpages-1)) then\n");
lSql5.append("pagerstart := totalpages-4;\n");
lSql5.append("pagerend := totalpages;\n");
lSql5.append("else\n");
   lSql5.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
lSql5.append("pagerstart := ?-2;\n");
   lSql5.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
lSql5.append("pagerend := ?+2;\n");
lSql5.append("end if;\n");
    lSql5.addParameters("FIRST_PAGE",InOutType.OUT); 
lSql5.append("? := pagerstart;\n");
    lSql5.addParameters("LAST_PAGE",InOutType.OUT); 
lSql5.append("? := pagerend;\n");
lSql5.append("END;\n");
     lSql5.finish();
   }




   /**
    * Slot 0 is null so that language indices start at 1 and line up with the translation columns.
    */
   private static final String[] cLanguages = {null,"nl","en"};

   /**
    * Each row holds key, Dutch and English text; the code fetches rows by position (0 caption, 1
    * to 13 labels, 14 to 17 submit messages), so inserting a row shifts every later index.
    */
   private static final String[][] cTranslations = {
      {"XAMFilterFromForm.cap","Maak filter van vragenlijst","Create filter from form"},
      {"Save.cmd","Opslaan","Save"},
      {"Cancel.cmd","Annuleer","Cancel"},
      {"Name.sn","Naam","Name"},
      {"XAM_MES_006","form Name moet ingevuld worden, maximaal 50 karakters","form Name moet ingevuld worden, maximaal 50 karakters"},
      {"Description.sn","Omschrijving","Description"},
      {"Page","Pagina","Page"},
      {"PageFrom","van","of"},
      {"XAMFormId.sn","Vragenlijstnr.","Formno."},
      {"XAMFormName.sn","Naam","Name"},
      {"PageFirst.cmd","&lt;&lt;","&lt;&lt;"},
      {"PagePrevious.cmd","&lt;","&lt;"},
      {"PageNext.cmd","&gt;","&gt;"},
      {"PageLast.cmd","&gt;&gt;","&gt;&gt;"},
      {"XAM_MES_010","Filter opgeslagen","Filter opgeslagen"},
      {"XAM_MES_011","Fout! Filter niet opgeslagen","Fout! Filter niet opgeslagen"},
      {"XAM_MES_004","Fout! Ingevoerde waarden te lang.","Fout! Ingevoerde waarden te lang."},
      {"XAM_MES_012","Fout! Filter nog in gebruik","Fout! Filter nog in gebruik"}
   };

   protected void dialogSection() { 
   
   iAuthRoles = getAnnotation("role");
   if (iAuthRoles != null) {
    /* Check if role of user matches required */
    String lRole = getRole();
    log4j.info("Current role: " + getRole());
    log4j.info("Required roles: " + iAuthRoles);
    if (lRole==null || lRole.equals("")) {
        /* Normally when no role is assigned, the index should not have been accessible at all... */
        throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
    } else if (!("," + iAuthRoles+",").contains("," + lRole+",")) {
        /* See if role is in list of assigned roles */
        throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue");
    }
  
  } 
    iLanguageIdx = getLanguageIdx(cLanguages);
      // The dialog name comes from row 0 in the current language.
      print("<diag revision=\"$Revision: 1.2 $\" name=\""+cTranslations[0][iLanguageIdx]+"\" klantlogo=\"");
      print(resolve("%COMM_LOGO%"));
      print("\" id=\"");
      print(resolve("%cddid%"));
      print("\" css=\"");
      // Two-step lookup: if cmode resolves to M, the stylesheet comes from %M_CSS%.
      print(resolve("%"+resolve("%cmode%")+"_CSS%"));
      print("\" user=\"");
      print(resolve("%cusername%"));
      print("\" base=\"");
      print(resolve("%DD_PUB_BASE_URL%"));
      print("/\" sub_base=\"");
      print(resolve("%DD_SUB_NAME%"));
      print("\">");
      print("<attrset>");
      // The id "save" is the target value submitSection tests before saving.
      print("<attr fieldtype=\"submit_button\" id=\"save\" button_label=\""+cTranslations[1][iLanguageIdx]+"\" fspan=\"1\" mode=\"bottom\">");
      print("</attr>");
      // The back button links to the filter overview dialog through DD_URL, without submitting.
      print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\""+cTranslations[2][iLanguageIdx]+"\" fspan=\"1\" mode=\"bottom\">");
      print("<content>");
      print(resolve("%DD_URL%"));
      print("=XAMFilterOverview");
      print("</content>");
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
      print("<attrset>");
      // The filter name must be 1 to 50 characters, with row 4 as the error text; it is prefilled
      // from P_FILTER_NAME, which the error redirect in submitSection sends back.
      print("<attr fieldtype=\"text\" id=\"FILTER_NAME_F\" label=\""+cTranslations[3][iLanguageIdx]+"\" lspan=\"1\" fspan=\"1\" lalign=\"right\" validate=\"length|1|50\" errortext=\""+cTranslations[4][iLanguageIdx]+"\">");
      print("<content>");
      print(resolve("%P_FILTER_NAME%"));
      print("</content>");
      print("</attr>");
      print("</attrset>");
      print("<attrset>");
      // Prefilled from P_DESCRIPTION, also carried back by the error redirect.
      print("<attr fieldtype=\"textarea\" cols=\"45\" rows=\"4\" id=\"DESCRIPTION_F\" label=\""+cTranslations[5][iLanguageIdx]+"\" lspan=\"1\" fspan=\"1\" lalign=\"right\" size=\"50\">");
      print("<content>");
      print(resolve("%P_DESCRIPTION%"));
      print("</content>");
      print("</attr>");
      print("</attrset>");
      print("<attrset>");
      print("<attr fieldtype=\"stripe\" id=\"streep\" lspan=\"2\">");
      print("</attr>");
      print("</attrset>");
      print("<attrset>");
      // Builds a label such as "Page 3 of 5" from PAGE_INDEX and TOTAL_PAGES.
      print("<attr fieldtype=\"labelfield\" label=\""+cTranslations[6][iLanguageIdx]+" ");
      print(resolve("%PAGE_INDEX%"));
      print(" "+cTranslations[7][iLanguageIdx]+" ");
      print(resolve("%TOTAL_PAGES%"));
      print("\" id=\"table info\">");
      print("</attr>");
      print("</attrset>");
      print("<attrset>");
      // Selection table whose chosen item value becomes FORM_ID_F on submit; page_call reloads
      // this same dialog with a new PAGE_INDEX.
      print("<attr fieldtype=\"table_sel\" id=\"FORM_ID_F\" page_call=\"");
      print(resolve("%DD_URL%"));
      print("=");
      print(resolve("%COREPREFIX%"));
      print("XAMFilterFromForm\" page_index=\"PAGE_INDEX\" fspan=\"2\">");
      print("<header>");
      print(""+cTranslations[8][iLanguageIdx]+"");
      print("</header>");
      print("<header>");
      print(""+cTranslations[9][iLanguageIdx]+"");
      print("</header>");
      print("<header>");
      // The description header reuses row 5, the same text as the description field label.
      print(""+cTranslations[5][iLanguageIdx]+"");
      print("</header>");

// Emits one item per stmt_6 row, using FORM_ID_S as the submitted value and showing id, name and
// description as labels.
Loop lLoop46 = newLoop();
     lLoop46.setOver("stmt_6");
     lLoop46.start();
   
    while (  lLoop46.isTrue() ) {
      print("<item value=\"");
      print(resolve("%FORM_ID_S%"));
      print("\">");
      print("<label>");
      print(resolve("%FORM_ID_S%"));
      print("</label>");
      print("<label>");
      print(resolve("%FORM_NAME_S%"));
      print("</label>");
      print("<label>");
      print(resolve("%FORM_DESCRIPTION_S%"));
      print("</label>");
      print("</item>");
    }

    lLoop46.finish(); 

      // First always points to page 1 and last to TOTAL_PAGES; previous and next use the clamped
      // values from the PL/SQL block.
      print("<pager index=\"PAGE_INDEX\" position=\"both\">");
      print("<page page_index=\"1\" label=\""+cTranslations[10][iLanguageIdx]+"\">");
      print("</page>");
      print("<page page_index=\"");
      print(resolve("%PREV_PAGE%"));
      print("\" label=\""+cTranslations[11][iLanguageIdx]+"\">");
      print("</page>");
      print("<page page_index=\"");
      print(resolve("%NEXT_PAGE%"));
      print("\" label=\""+cTranslations[12][iLanguageIdx]+"\">");
      print("</page>");
      print("<page page_index=\"");
      print(resolve("%TOTAL_PAGES%"));
      print("\" label=\""+cTranslations[13][iLanguageIdx]+"\">");
      print("</page>");
      print("</pager>");
      print("</attr>");
      print("</attrset>");
      print("</diag>");
   }




   protected void submitSection() { 
   
   iAuthRoles = getAnnotation("role");
   if (iAuthRoles != null) {
    /* Check if role of user matches required */
    String lRole = getRole();
    log4j.info("Current role: " + getRole());
    log4j.info("Required roles: " + iAuthRoles);
    if (lRole==null || lRole.equals("")) {
        /* Normally when no role is assigned, the index should not have been accessible at all... */
        throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
    } else if (!("," + iAuthRoles+",").contains("," + lRole+",")) {
        /* See if role is in list of assigned roles */
        throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue");
    }
  
  } 
    iLanguageIdx = getLanguageIdx(cLanguages);
// Comma wrapping makes this an exact match on the target "save".
if(",save,".contains(","+getTarget()+",")){

// Binds FILTER_NAME_F, DESCRIPTION_F and FORM_ID_F as inputs and P_RESULT as output, in the order
// of the four ? marks across both appends.
Sql lSql52 = newSql();
     lSql52.start(); 
   lSql52.addParameters(resolve("%FILTER_NAME_F%", ESCAPING.NONE), InOutType.IN);
lSql52.append("BEGIN /*Sla filter op*/ XAM_FORM_FILTERADD( ?,\n");
   lSql52.addParameters(resolve("%DESCRIPTION_F%", ESCAPING.NONE), InOutType.IN);
   lSql52.addParameters(resolve("%FORM_ID_F%", ESCAPING.NONE), InOutType.IN);
    lSql52.addParameters("P_RESULT",InOutType.OUT); 
lSql52.append("?, ?, ? ); END;\n");
     lSql52.finish();
   }




// Turns the procedure result into a target name, so P_RESULT 0 gives RES_0; "RES_1" is the value
// handed to setDefault. The blocks below branch on these RES_ targets.
if(",save,".contains(","+getTarget()+",")){

Assign lAssign53 = newAssign();
     lAssign53.setDefault("RES_1");
     lAssign53.start();
      lAssign53.assign("target","RES_"+resolve("%P_RESULT%", ESCAPING.NONE)+"");
     lAssign53.finish(); 
   }




// Result 0 takes the saved message in row 14; results 1, 2 and 3 below take rows 15, 16 and 17.
if(",RES_0,".contains(","+getTarget()+",")){

Assign lAssign54 = newAssign();
     lAssign54.start();
      lAssign54.assign("MSG",""+cTranslations[14][iLanguageIdx]+"");
     lAssign54.finish(); 
   }




if(",RES_1,".contains(","+getTarget()+",")){

Assign lAssign55 = newAssign();
     lAssign55.start();
      lAssign55.assign("MSG",""+cTranslations[15][iLanguageIdx]+"");
     lAssign55.finish(); 
   }




if(",RES_2,".contains(","+getTarget()+",")){

Assign lAssign56 = newAssign();
     lAssign56.start();
      lAssign56.assign("MSG",""+cTranslations[16][iLanguageIdx]+"");
     lAssign56.finish(); 
   }




if(",RES_3,".contains(","+getTarget()+",")){

Assign lAssign57 = newAssign();
     lAssign57.start();
      lAssign57.assign("MSG",""+cTranslations[17][iLanguageIdx]+"");
     lAssign57.finish(); 
   }




// Every error result returns to this dialog carrying the typed name and description, URL-escaped,
// plus the message as FEEDBACK_ERROR, so the user can correct and resubmit. A P_RESULT outside 0
// to 3 matches none of these blocks, so no message or redirect is produced.
if(",RES_1,RES_2,RES_3,".contains(","+getTarget()+",")){

Redirect lRedirect58 = newRedirect();
     lRedirect58.start();
lRedirect58.append("cddid=XAMFilterFromForm&P_FILTER_NAME="
     + resolve("%FILTER_NAME_F%", ESCAPING.URL) + "&P_DESCRIPTION="
     + resolve("%DESCRIPTION_F%", ESCAPING.URL) + "&FEEDBACK_ERROR="
     + resolve("%MSG%", ESCAPING.URL) + "&");
     lRedirect58.finish();
      return;
   }




// On success only FEEDBACK_OK is passed, so the name and description fields come back empty.
if(",RES_0,".contains(","+getTarget()+",")){

Redirect lRedirect59 = newRedirect();
     lRedirect59.start();
lRedirect59.append("cddid=XAMFilterFromForm&FEEDBACK_OK=" + resolve("%MSG%", ESCAPING.URL) + "&");
     lRedirect59.finish();
      return;
   }




   }

}
