/*
 * Builds a paged dialog that lists the scored questions linked to one filter, with a keyword popup
 * to narrow the list, and deletes the rows the user selects when the detach button is pressed.
 * loadSection sets defaults for the lock flags and paging, then runs SQL that fills named values:
 * the keyword list (stmt_4), the filter header (stmt_6), one page of questions (stmt_8), and a
 * PL/SQL block that turns the total row count into pager values. dialogSection prints the XML
 * dialog, resolving %NAME% placeholders from those results and looping over the stmt_4 and stmt_8
 * rows. submitSection deletes the selected rows and redirects back to this dialog. All three
 * sections repeat the same role check and recompute the language index before doing anything else.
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

/**
 * Dialog subclass whose section methods are the hooks the engine calls; values move between them
 * only through the engine's named variables and the two instance fields.
 */
public class XAMFilterQuestion extends Dialog
{

	/**
	 * Column into each cTranslations row. Column 0 holds the text key, and columns 1 and 2 line up
	 * with the "nl" and "en" entries of cLanguages.
	 */
	private int	iLanguageIdx;

	/**
	 * Comma-separated role list from the "role" annotation. Null means the dialog has no role
	 * restriction.
	 */
	private String	iAuthRoles;
	
	private static Logger log4j = Log4jUtil.createLogger();

protected void initialize()
{
  setLegacyMode(false);
}

protected void loadSection()
{
	// Both the list and the role are wrapped in commas so only whole entries match. Roles
	// "admin,editor" with role "edit" test ",admin,editor," for ",edit,", which fails, so the call
	// is rejected. A null or empty role is rejected before that test.
	iAuthRoles = getAnnotation("role");
    if(iAuthRoles!=null) { /* there are active authorization roles specified */
    	String lRole = getRole();
        log4j.info("Current role: " + getRole());
        log4j.info("Required roles: " + iAuthRoles);        
		if (lRole==null || lRole.equals("")){		
			throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");		
		}
		else if (!( "," + iAuthRoles + "," ).contains("," + lRole + ",")){		
			throw new CheyenneAuthorizationException("Unauthorized for this dialogue");		
		}
    }

   iLanguageIdx = getLanguageIdx(cLanguages);

   // LOCK_LIB and LOCK_USERMANAGEMENT are copied from their settings with "true" as the Assign
   // default.
   Assign lAssign1 = newAssign();
   lAssign1.setDefault("true");
   lAssign1.start();
   lAssign1
			.assign(
					"LOCK_LIB",
					""
							+ resolve("%LOCK_LIB%",
									Dialog.ESCAPING.NONE)
							+ "");
   lAssign1
			.assign(
					"LOCK_USERMANAGEMENT",
					""
							+ resolve("%EXTERNAL_USERMANAGEMENT%",
									Dialog.ESCAPING.NONE)
							+ "");
   lAssign1.finish();

   // ITEMS_PER_PAGE (default 10) and PAGE_INDEX (default 1) are read by the paging query and the
   // pager block below, so these assigns must come first.
   Assign lAssign2 = newAssign();
   lAssign2.setDefault("10");
   lAssign2.start();
   lAssign2
			.assign(
					"ITEMS_PER_PAGE",
					""
							+ resolve("%ITEMS_PER_PAGE%",
									Dialog.ESCAPING.NONE)
							+ "");
   lAssign2.finish();

   Assign lAssign3 = newAssign();
   lAssign3.setDefault("1");
   lAssign3.start();
   lAssign3
			.assign(
					"PAGE_INDEX",
					""
							+ resolve("%PAGE_INDEX%",
									Dialog.ESCAPING.NONE)
							+ "");
   lAssign3.finish();

   // The id "stmt_4" is what the keyword Loop in dialogSection iterates over. Each alias ending in
   // _S becomes a %..._S% placeholder for the current row.
   Sql lSql4 = newSql();
   lSql4.setId("stmt_4");
   lSql4.start();
   lSql4
			.append("/*Haal alle onderwerpen*/ SELECT KEYWORD_ID KEYWORD_ID_S,\n");
   lSql4
			.append("KEYWORD_NAME KEYWORD_NAME_S, KEYWORD_DESCRIPTION\n");
   lSql4
			.append("KEYWORD_DESCRIPTION_S FROM XAM_KEYWORD ORDER BY KEYWORD_NAME\n");
   lSql4.finish();

   // The registered id is "stmt_6", whatever the variable is called. Its FILTER_ID_S and
   // FILTER_NAME_S fill the header fields and the attach and back URLs.
   Sql lSql5 = newSql();
   lSql5.setId("stmt_6");
   lSql5.start();
   lSql5
			.append("/*Haal filtergegevens*/ SELECT FILTER_ID FILTER_ID_S,\n");
   lSql5.append("FILTER_NAME FILTER_NAME_S FROM XAM_FILTER WHERE FILTER_ID =\n");
   // Parameters bind to the "?" marks by position, so each addParameters call has to stay in the
   // same order as the "?" it feeds in the appended text.
   lSql5.addParameters(resolve("%P_FILTER_ID%",
			Dialog.ESCAPING.NONE), Sql.InOutType.IN);
   lSql5.append("?\n");
   lSql5.finish();

   // Oracle ROWNUM paging. COUNT(*) OVER () puts the total number of matching rows in countall on
   // every row, and the outer query keeps RNUM from (PAGE_INDEX-1)*ITEMS_PER_PAGE+1 to
   // PAGE_INDEX*ITEMS_PER_PAGE. With page 3 and 10 per page, that is rows 21 to 30.
   Sql lSql6 = newSql();
   lSql6.setId("stmt_8");
   lSql6.start();
   lSql6
			.append("SELECT * FROM ( SELECT T.*, ROWNUM RNUM FROM ( SELECT DISTINCT\n");
   lSql6
			.append("FA.FILTER_SCORE_ID FILTER_SCORE_ID_S, V.QUESTION_ID\n");
   lSql6
			.append("QUESTION_ID_S, V.QUESTION_TEXT QUESTION_TEXT_S, V.QUESTION_NAME\n");
   lSql6
			.append("QUESTION_NAME_S, FA.PRIMARY_ANSWER PRIMARY_ANSWER_S, FA.SCORE\n");
   lSql6
			.append("SCORE_S, CON.CONDITION_DESCRIPTION CONDITION_S,COUNT (*) OVER () countall FROM\n");
   lSql6.append("XAM_FILTER_SCORE FA, XAM_QUESTION V, XAM_CONDITION CON,\n");
   lSql6
			.append("XAM_QUESTION_KEYWORD O /*joining*/ WHERE FA.QUESTION_ID =\n");
   lSql6
			.append("V.QUESTION_ID AND V.QUESTION_ID = O.QUESTION_ID AND\n");
   // The (+) outer join keeps questions that have no condition; their CONDITION_S comes back null.
   lSql6.append("CON.CONDITION_ID (+)= FA.CONDITION_ID /*filtering*/ AND (\n");
   // P_KEYWORD_ID is bound twice for "O.KEYWORD_ID = ? OR ? is null". When the bound value is
   // null, the keyword test passes for every keyword row, and DISTINCT folds a question joined
   // through several keywords into one row.
   lSql6.addParameters(resolve("%P_KEYWORD_ID%",
			Dialog.ESCAPING.NONE), Sql.InOutType.IN);
   lSql6.addParameters(resolve("%P_KEYWORD_ID%",
			Dialog.ESCAPING.NONE), Sql.InOutType.IN);
   lSql6.append("O.KEYWORD_ID = ? OR ? is null) AND\n");
   lSql6.addParameters(resolve("%P_FILTER_ID%",
			Dialog.ESCAPING.NONE), Sql.InOutType.IN);
   lSql6
			.append("FA.FILTER_ID = ? ORDER BY V.QUESTION_ID,FA.SCORE\n");
   lSql6.addParameters(resolve("%PAGE_INDEX%",
			Dialog.ESCAPING.NONE), Sql.InOutType.IN);
   // The leading "DESC" completes the ORDER BY started on the previous append, so scores sort
   // highest first within each question.
   lSql6
			.append("DESC) T ) TABLESEL WHERE TABLESEL.RNUM >= ((? -\n");
   // The four binds fill ((? -1)*?+1) and (?*?) in the order PAGE_INDEX, ITEMS_PER_PAGE,
   // PAGE_INDEX, ITEMS_PER_PAGE.
   lSql6.addParameters(resolve("%ITEMS_PER_PAGE%",
			Dialog.ESCAPING.NONE), Sql.InOutType.IN);
   lSql6.addParameters(resolve("%PAGE_INDEX%",
			Dialog.ESCAPING.NONE), Sql.InOutType.IN);
   lSql6.addParameters(resolve("%ITEMS_PER_PAGE%",
			Dialog.ESCAPING.NONE), Sql.InOutType.IN);
   lSql6
			.append("1)*?+1) AND TABLESEL.RNUM <= (?*?)\n");
   lSql6.finish();

   // Anonymous PL/SQL block with no id. It takes the row count from %COUNTALL% and returns pager
   // values through OUT parameters bound to engine variable names.
   Sql lSql7 = newSql();
   lSql7.start();
   lSql7.append("DECLARE\n");
   lSql7.append("nextpage number;\n");
   lSql7.append("prevpage number;\n");
   lSql7.append("totalpages number;\n");
   lSql7.append("pagerstart number;\n");
   lSql7.append("pagerend number;\n");
   lSql7.append("BEGIN\n");
   lSql7.addParameters(resolve("%COUNTALL%",
			Dialog.ESCAPING.NONE), Sql.InOutType.IN);
   lSql7.addParameters(resolve("%ITEMS_PER_PAGE%",
			Dialog.ESCAPING.NONE), Sql.InOutType.IN);
   // Total pages is the count divided by the page size, rounded up, or 1 when that is null. For
   // example, 23 rows at 10 per page give 3.
   lSql7
			.append("totalpages := nvl(CEIL(TO_NUMBER(LIST_ELEMENT(?, 1, ','))/?),1);\n");
   lSql7.addParameters(resolve("%PAGE_INDEX%",
			Dialog.ESCAPING.NONE), Sql.InOutType.IN);
   lSql7.addParameters(resolve("%PAGE_INDEX%",
			Dialog.ESCAPING.NONE), Sql.InOutType.IN);
   // prevpage is one below the current page but never below 1. nextpage is one above it but never
   // beyond totalpages.
   lSql7
			.append("if(? > 1) then prevpage := ?-1; else prevpage := 1; end if;\n");
   lSql7.addParameters(resolve("%PAGE_INDEX%",
			Dialog.ESCAPING.NONE), Sql.InOutType.IN);
   lSql7.addParameters(resolve("%PAGE_INDEX%",
			Dialog.ESCAPING.NONE), Sql.InOutType.IN);
   lSql7
			.append("if(? < totalpages) then nextpage := ?+1; else nextpage := totalpages; end if;\n");
   // With no count, LOCK_DATA gets 'true' and LOCK_NODATA gets 'false'; with a count the two are
   // reversed.
   lSql7.addParameters(resolve("%COUNTALL%",
			Dialog.ESCAPING.NONE), Sql.InOutType.IN);
   lSql7.append("if(? is null) then\n");
   lSql7.addParameters("LOCK_DATA",
			Sql.InOutType.OUT);
   lSql7.append("? := 'true';\n");
   lSql7.addParameters("LOCK_NODATA",
			Sql.InOutType.OUT);
   lSql7.append("? := 'false';\n");
   lSql7.append("else\n");
   lSql7.addParameters("LOCK_DATA",
			Sql.InOutType.OUT);
   lSql7.append("? := 'false';\n");
   lSql7.addParameters("LOCK_NODATA",
			Sql.InOutType.OUT);
   lSql7.append("? := 'true';\n");
   lSql7.append("end if;\n");
   lSql7.addParameters("TOTAL_PAGES",
			Sql.InOutType.OUT);
   lSql7.append("? := totalpages;\n");
   lSql7.addParameters("PREV_PAGE",
			Sql.InOutType.OUT);
   lSql7.append("? := prevpage;\n");
   lSql7.addParameters("NEXT_PAGE",
			Sql.InOutType.OUT);
   lSql7.append("? := nextpage;\n");
   // Picks a window of at most five page numbers around the current page. With 12 pages, page 7
   // gives 5 to 9, page 1 gives 1 to 5, and page 12 gives 8 to 12. With 3 pages the window is 1 to
   // 3.
   lSql7.append("if (totalpages <= 5) then\n");
   lSql7.append("pagerstart := 1;\n");
   lSql7.append("pagerend := totalpages;\n");
   lSql7.addParameters(resolve("%PAGE_INDEX%",
			Dialog.ESCAPING.NONE), Sql.InOutType.IN);
   lSql7.append("elsif(? <= 2) then\n");
   lSql7.append("pagerstart := 1;\n");
   lSql7.append("pagerend := 5;\n");
   lSql7.addParameters(resolve("%PAGE_INDEX%",
			Dialog.ESCAPING.NONE), Sql.InOutType.IN);
   lSql7.append("elsif (? >= (totalpages-1)) then\n");
   lSql7.append("pagerstart := totalpages-4;\n");
   lSql7.append("pagerend := totalpages;\n");
   lSql7.append("else\n");
   lSql7.addParameters(resolve("%PAGE_INDEX%",
			Dialog.ESCAPING.NONE), Sql.InOutType.IN);
   lSql7.append("pagerstart := ?-2;\n");
   lSql7.addParameters(resolve("%PAGE_INDEX%",
			Dialog.ESCAPING.NONE), Sql.InOutType.IN);
   lSql7.append("pagerend := ?+2;\n");
   lSql7.append("end if;\n");
   lSql7.addParameters("FIRST_PAGE",
			Sql.InOutType.OUT);
   lSql7.append("? := pagerstart;\n");
   lSql7.addParameters("LAST_PAGE",
			Sql.InOutType.OUT);
   lSql7.append("? := pagerend;\n");
   lSql7.append("END;\n");
   lSql7.finish();
}

protected void dialogSection()
{
	// Same role check as in loadSection, repeated so this section rejects the call on its own.
	iAuthRoles = getAnnotation("role");
    if(iAuthRoles!=null) { /* there are active authorization roles specified */
    	String lRole = getRole();
        log4j.info("Current role: " + getRole());
        log4j.info("Required roles: " + iAuthRoles);        
		if (lRole==null || lRole.equals("")){		
			throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");		
		}
		else if (!( "," + iAuthRoles + "," ).contains("," + lRole + ",")){		
			throw new CheyenneAuthorizationException("Unauthorized for this dialogue");		
		}
    }

   iLanguageIdx = getLanguageIdx(cLanguages);

   // Root element of the dialog XML. Every later attribute and element is nested inside it until
   // the closing tag at the end.
   print("<diag revision=\"$Revision: 1.2 $\" name=\""
		+ cTranslations[0][iLanguageIdx] + "\" klantlogo=\"");
   print(resolve("%COMM_LOGO%"));
   print("\" id=\"");
   print(resolve("%cddid%"));
   print("\" css=\"");
   // Nested resolve. The inner call yields the current mode, and the outer call reads the CSS
   // setting named after it, so mode X reads %X_CSS%.
   print(resolve("%" + resolve("%cmode%") + "_CSS%"));
   print("\" user=\"");
   print(resolve("%cusername%"));
   print("\" base=\"");
   print(resolve("%DD_PUB_BASE_URL%"));
   print("/\" sub_base=\"");
   print(resolve("%DD_SUB_NAME%"));
   print("\">");
   print("<attrset>");
   // The id "detach" is the target name submitSection checks before deleting rows. Attach and back
   // are plain links that carry the filter id.
   print("<attr fieldtype=\"submit_button\" id=\"detach\" button_label=\""
			+ cTranslations[1][iLanguageIdx]
			+ "\" fspan=\"1\" mode=\"bottom\">");
   print("</attr>");
   print("<attr fieldtype=\"hard_url_button\" id=\"attach\" button_label=\""
			+ cTranslations[2][iLanguageIdx]
			+ "\" fspan=\"1\" mode=\"bottom\">");
   print("<content>");
   print(resolve("%DD_URL%"));
   print("=XAMFilterQuestionAttach&amp;P_FILTER_ID=");
   print(resolve("%FILTER_ID_S%"));
   print("</content>");
   print("</attr>");
   print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\""
			+ cTranslations[3][iLanguageIdx]
			+ "\" fspan=\"1\" mode=\"bottom\">");
   print("<content>");
   print(resolve("%DD_URL%"));
   print("=XAMFilterQuestion&amp;P_FILTER_ID=");
   print(resolve("%FILTER_ID_S%"));
   print("</content>");
   print("</attr>");
   print("</attrset>");
   print("<attrset>");
   print("<attr id=\"FILTER_ID_F\" fieldtype=\"labelfield\" lalign=\"right\" label=\""
			+ cTranslations[4][iLanguageIdx]
			+ "\" lspan=\"1\" fspan=\"1\">");
   print("<content>");
   print(resolve("%FILTER_ID_S%"));
   print("</content>");
   print("</attr>");
   print("</attrset>");
   print("<attrset>");
   print("<attr id=\"FILTER_NAME_F\" fieldtype=\"labelfield\" lalign=\"right\" label=\""
			+ cTranslations[5][iLanguageIdx]
			+ "\" lspan=\"1\" fspan=\"1\">");
   print("<content>");
   print(resolve("%FILTER_NAME_S%"));
   print("</content>");
   print("</attr>");
   print("</attrset>");
   print("<attrset>");
   // Changing the popup reloads this dialog for the same filter with the chosen keyword. The "\\%"
   // literals print a backslash before each percent sign.
   print("<attr id=\"KEYWORD_ID_F\" fieldtype=\"popup\" lalign=\"right\" label=\""
			+ cTranslations[6][iLanguageIdx]
			+ "\" lspan=\"1\" fspan=\"1\" onchange=\"");
   print(resolve("%DD_URL%"));
   print("=");
   print(resolve("%COREPREFIX%"));
   print("XAMFilterQuestion&amp;P_FILTER_ID=");
   print(resolve("%FILTER_ID_S%"));
   print("&amp;P_KEYWORD_ID=\\%KEYWORD_ID_F\\%\">");
   // The first popup entry has an empty value. Keyword rows from stmt_4 follow it.
   print("<item value=\"\" label=\""
			+ cTranslations[7][iLanguageIdx] + "\">");
   print("</item>");
   // Inside the loop, each %..._S% resolves against the current stmt_4 row, and each option is
   // labelled "name (description)".
   Loop lLoop29 = newLoop();
   lLoop29.setOver("stmt_4");
   lLoop29.start();
   while (lLoop29.isTrue())
   {
  print("<item value=\"");
  print(resolve("%KEYWORD_ID_S%"));
  print("\" label=\"");
  print(resolve("%KEYWORD_NAME_S%"));
  print(" (");
  print(resolve("%KEYWORD_DESCRIPTION_S%"));
  print(")\">");
  print("</item>");
   }
   lLoop29.finish();
   // The current P_KEYWORD_ID is written as the popup's content.
   print("<content>");
   print(resolve("%P_KEYWORD_ID%"));
   print("</content>");
   print("</attr>");
   print("</attrset>");
   print("<attrset>");
   print("<attr fieldtype=\"stripe\" id=\"streep\" lspan=\"2\">");
   print("</attr>");
   print("</attrset>");
   print("<attrset>");
   // Shows "Page X of Y" from PAGE_INDEX and the TOTAL_PAGES value set by the PL/SQL block.
   print("<attr fieldtype=\"labelfield\" label=\""
			+ cTranslations[8][iLanguageIdx] + " ");
   print(resolve("%PAGE_INDEX%"));
   print(" "
			+ cTranslations[9][iLanguageIdx] + " ");
   print(resolve("%TOTAL_PAGES%"));
   print("\" id=\"table info\">");
   print("</attr>");
   print("</attrset>");
   print("<attrset>");
   // page_call repeats the filter and keyword in the URL so that paging keeps the keyword choice.
   // page_index names the PAGE_INDEX variable that the SQL reads.
   print("<attr fieldtype=\"table_multi_sel\" id=\"FILTER_F\" page_call=\"");
   print(resolve("%DD_URL%"));
   print("=");
   print(resolve("%COREPREFIX%"));
   print("XAMFilterQuestion&amp;P_FILTER_ID=");
   print(resolve("%FILTER_ID_S%"));
   print("&amp;P_KEYWORD_ID=");
   print(resolve("%P_KEYWORD_ID%"));
   print("\" page_index=\"PAGE_INDEX\" fspan=\"2\">");
   // The six headers must stay in the same order as the six labels printed for each row.
   print("<header>");
   print(""
			+ cTranslations[10][iLanguageIdx] + "");
   print("</header>");
   print("<header>");
   print(""
			+ cTranslations[11][iLanguageIdx] + "");
   print("</header>");
   print("<header>");
   print(""
			+ cTranslations[12][iLanguageIdx] + "");
   print("</header>");
   print("<header>");
   print(""
			+ cTranslations[13][iLanguageIdx] + "");
   print("</header>");
   print("<header>");
   print(""
			+ cTranslations[14][iLanguageIdx] + "");
   print("</header>");
   print("<header>");
   print(""
			+ cTranslations[15][iLanguageIdx] + "");
   print("</header>");
   Loop lLoop63 = newLoop();
   lLoop63.setOver("stmt_8");
   lLoop63.start();
   while (lLoop63.isTrue())
   {
  // The row value is FILTER_SCORE_ID_S, the key the delete in submitSection matches.
  print("<item value=\"");
  print(resolve("%FILTER_SCORE_ID_S%"));
  print("\">");
  print("<label>");
  print(resolve("%QUESTION_ID_S%"));
  print("</label>");
  print("<label>");
  print(resolve("%QUESTION_TEXT_S%"));
  print("</label>");
  print("<label>");
  print(resolve("%QUESTION_NAME_S%"));
  print("</label>");
  print("<label>");
  print(resolve("%PRIMARY_ANSWER_S%"));
  print("</label>");
  print("<label>");
  print(resolve("%SCORE_S%"));
  print("</label>");
  print("<label>");
  print(resolve("%CONDITION_S%"));
  print("</label>");
  print("</item>");
   }
   lLoop63.finish();
   // First goes to page 1 and last to TOTAL_PAGES. Previous and next use the clamped values from
   // the PL/SQL block.
   print("<pager index=\"PAGE_INDEX\" position=\"both\">");
   print("<page page_index=\"1\" label=\""
			+ cTranslations[16][iLanguageIdx] + "\">");
   print("</page>");
   print("<page page_index=\"");
   print(resolve("%PREV_PAGE%"));
   print("\" label=\""
			+ cTranslations[17][iLanguageIdx] + "\">");
   print("</page>");
   print("<page page_index=\"");
   print(resolve("%NEXT_PAGE%"));
   print("\" label=\""
			+ cTranslations[18][iLanguageIdx] + "\">");
   print("</page>");
   print("<page page_index=\"");
   print(resolve("%TOTAL_PAGES%"));
   print("\" label=\""
			+ cTranslations[19][iLanguageIdx] + "\">");
   print("</page>");
   print("</pager>");
   print("</attr>");
   print("</attrset>");
   print("</diag>");
}

protected void submitSection()
{
	// Same role check again, so a submit is refused under the same rules as loading and display.
	iAuthRoles = getAnnotation("role");
    if(iAuthRoles!=null) { /* there are active authorization roles specified */
    	String lRole = getRole();
        log4j.info("Current role: " + getRole());
        log4j.info("Required roles: " + iAuthRoles);        
		if (lRole==null || lRole.equals("")){		
			throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");		
		}
		else if (!( "," + iAuthRoles + "," ).contains("," + lRole + ",")){		
			throw new CheyenneAuthorizationException("Unauthorized for this dialogue");		
		}
    }

   iLanguageIdx = getLanguageIdx(cLanguages);

   // Iterates over the FILTER_F selection; inside the loop %FILTER_F% resolves to one selected
   // FILTER_SCORE_ID.
   Loop lLoop70 = newLoop();
   lLoop70.setOver("FILTER_F");
   lLoop70.start();
   while (lLoop70.isTrue())
   {
  // Commas on both sides mean only a target of exactly "detach" deletes rows; any other target
  // leaves them in place.
  if (",detach,".contains("," + getTarget() + ","))
  {
 Sql lSql69 = newSql();
 lSql69.start();
 lSql69
			.append("DELETE FROM XAM_FILTER_SCORE WHERE FILTER_SCORE_ID =\n");
 lSql69.addParameters(resolve("%FILTER_F%",
			Dialog.ESCAPING.NONE), Sql.InOutType.IN);
 lSql69.append("?\n");
 lSql69.finish();
  }
   }
   lLoop70.finish();

   Redirect lRedirect71 = newRedirect();
   lRedirect71.start();
   // Values are URL-escaped here because they go into a query string, unlike the unescaped values
   // handed to SQL as bind parameters.
   lRedirect71
			.append("cddid=XAMFilterQuestion&P_FILTER_ID="
					+ resolve("%FILTER_ID_F%", Dialog.ESCAPING.URL)
					+ "&MSG=" + resolve("%MSG%", Dialog.ESCAPING.URL) + "");
   lRedirect71.finish();
}


// ##### Translations

private final static String[] cLanguages =
{ null, "nl", "en" };

/**
 * One row per text. Column 0 is the key and columns 1 and 2 are Dutch and English, matching
 * cLanguages. Row numbers are the trailing comments used as cTranslations[n] above.
 */
private final static String[][] cTranslations =
{
{ "XAMFilterQuestion.cap", // 0
 "Filter vragen", "Filter questions" },
{ "Dettach.cmd", // 1
 "Ontkoppel", "Dettach" },
{ "Attach.cmd", // 2
 "Koppel", "Attach" },
{ "Cancel.cmd", // 3
 "Annuleer", "Cancel" },
{ "XAMFilterNr.sn", // 4
 "Filternr.", "Filterno." },
{ "XAMFilterNaam.sn", // 5
 "Naam", "Name" },
{ "XAMKeyword.sn", // 6
 "Trefwoord", "Keyword" },
{ "XAMChooseKeyword.sn", // 7
 "-kies trefwoord-", "-choose keyword-" },
{ "Page", // 8
 "Pagina", "Page" },
{ "PageFrom", // 9
 "van", "of" },
{ "XAMQuestionId.sn", // 10
 "Vraag id", "Question id" },
{ "XAMQuestiontext.sn", // 11
 "Formulering van de vraag", "Formulate question" },
{ "Name.sn", // 12
 "Naam", "Name" },
{ "XAMFilterAnswertext.sn", // 13
 "Filter antwoord", "Filter answer" },
{ "XAMScore.sn", // 14
 "Score", "Score" },
{ "XAMCondition.sn", // 15
 "Condition", "Condition" },
{ "PageFirst.cmd", // 16
 "&lt;&lt;", "&lt;&lt;" },
{ "PagePrevious.cmd", // 17
 "&lt;", "&lt;" },
{ "PageNext.cmd", // 18
 "&gt;", "&gt;" },
{ "PageLast.cmd", // 19
 "&gt;&gt;", "&gt;&gt;" } };
}
