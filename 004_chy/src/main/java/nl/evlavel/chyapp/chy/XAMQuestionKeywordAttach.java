/*
 * Shows one question together with the keywords not yet linked to it, page by page, and links the
 * keywords the user ticks to that question. loadSection checks the role, sets lock flags and
 * paging defaults, then queries the question (stmt_4), the unlinked keywords (stmt_6 in full,
 * stmt_8 one page) and a PL/SQL block that works out the pager values. dialogSection prints the
 * XML form from the values those statements produce, such as QUESTION_ID_S, TOTAL_PAGES and the
 * stmt_8 rows. submitSection inserts one XAM_QUESTION_KEYWORD row for each selected keyword when
 * the attach button was pressed, then redirects to the XAMQuestionKeyword dialog.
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

public class XAMQuestionKeywordAttach extends Dialog {
	/**
	 * Column index into cTranslations for the current language, recomputed at the start of every
	 * section.
	 */
	private int iLanguageIdx;
    /**
     * Comma-separated role list taken from the "role" annotation; when it is null, no role check
     * is done.
     */
    private String iAuthRoles;
    private static Logger log4j = Log4jUtil.createLogger();

	@Override
	protected void initialize() {
        setLegacyMode(false);
	}
	
	@Override
	protected void loadSection() {
        // authorization check
        iAuthRoles = this.getAnnotation("role");
        // Without a role annotation the dialog is open to any role.
        if (iAuthRoles != null) {
            String lRole = this.getRole();
            log4j.info("Current role: " + this.getRole());
            log4j.info("Required roles: " + iAuthRoles);
            // A missing or empty role is rejected before the list match, so an empty role can
            // never match an empty entry in the list.
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            // Wrapping both the list and the role in commas makes the match whole-entry: with
            // roles "admin,editor", the role "edit" looks for ",edit," in ",admin,editor," and
            // fails.
            if (!(","+iAuthRoles+",").contains(","+lRole+",")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

		iLanguageIdx = getLanguageIdx(cLanguages);
        // Each Assign block has its own default, which is why the lock flags, ITEMS_PER_PAGE
        // ("10") and PAGE_INDEX ("1") are assigned in separate blocks.
        Assign lAssign1 = newAssign();
        lAssign1.setDefault("true");
        lAssign1.start();
        lAssign1.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE) + "" );
        lAssign1.assign("LOCK_USERMANAGEMENT", "" + resolve("%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE) + "" );
        lAssign1.finish();
        Assign lAssign2 = newAssign();
        lAssign2.setDefault("10");
        lAssign2.start();
        lAssign2.assign("ITEMS_PER_PAGE", "" + resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE) + "" );
        lAssign2.finish();
        Assign lAssign3 = newAssign();
        lAssign3.setDefault("1");
        lAssign3.start();
        lAssign3.assign("PAGE_INDEX", "" + resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE) + "" );
        lAssign3.finish();

        // Reads the question; the _S aliases are the names dialogSection resolves for the id and
        // text.
        Sql lSql4 = newSql();
        lSql4.setId("stmt_4");
        lSql4.start();
        lSql4.append("/*Haal vraaggegevens*/\n");
        lSql4.append("SELECT\n");
        lSql4.append("QUESTION_ID QUESTION_ID_S,\n");
        lSql4.append("QUESTION_TEXT QUESTION_TEXT_S,\n");
        lSql4.append("QUESTION_HELP QUESTION_HELP_S\n");
        lSql4.append("FROM XAM_QUESTION\n");
        // Parameters bind to the ? marks in the order they are added, so each addParameters call
        // sits just before the text holding its ?.
        lSql4.addParameters( resolve("%P_QUESTION_ID%", Dialog.ESCAPING.NONE) , Sql.InOutType.IN );
        lSql4.append("WHERE QUESTION_ID=?\n");
        lSql4.finish();
        // Full, unpaged list of keywords not yet linked to the question, sorted by name.
        Sql lSql5 = newSql();
        lSql5.setId("stmt_6");
        lSql5.start();
        lSql5.append("/*Haal niet geattachde onderwerpen*/\n");
        lSql5.append("SELECT\n");
        lSql5.append("O.KEYWORD_ID KEYWORD_ID_S,\n");
        lSql5.append("O.KEYWORD_NAME KEYWORD_NAME_S\n");
        lSql5.append("FROM XAM_KEYWORD O\n");
        lSql5.addParameters( resolve("%P_QUESTION_ID%", Dialog.ESCAPING.NONE) , Sql.InOutType.IN );
        lSql5.append("WHERE O.KEYWORD_ID NOT IN (SELECT O.KEYWORD_ID FROM XAM_QUESTION_KEYWORD O WHERE O.QUESTION_ID=?)\n");
        lSql5.append("ORDER BY KEYWORD_NAME_S\n");
        lSql5.finish();
        // Same keyword set as stmt_6 but cut to one page; dialogSection loops over this statement
        // by its id.
        Sql lSql6 = newSql();
        lSql6.setId("stmt_8");
        lSql6.start();
        lSql6.append("SELECT * FROM\n");
        lSql6.append("(SELECT\n");
        lSql6.append("TABLESEL.*,\n");
        lSql6.append("ROWNUM RNUM\n");
        lSql6.append("FROM ( SELECT\n");
        lSql6.append("O.KEYWORD_ID KEYWORD_ID_S,\n");
        lSql6.append("O.KEYWORD_NAME KEYWORD_NAME_S,\n");
        // The window count puts the total number of matching keywords, before paging, on every
        // row.
        lSql6.append("COUNT (*) OVER () countall\n");
        lSql6.append("FROM XAM_KEYWORD O\n");
        lSql6.append("WHERE O.KEYWORD_ID NOT IN (SELECT O.KEYWORD_ID FROM XAM_QUESTION_KEYWORD O\n");
        lSql6.addParameters( resolve("%P_QUESTION_ID%", Dialog.ESCAPING.NONE) , Sql.InOutType.IN );
        lSql6.append("WHERE O.QUESTION_ID=?)\n");
        // ROWNUM is taken in the outer select, after the inner ORDER BY, so row numbers follow
        // name order; the page filter can only sit one level further out.
        lSql6.append("ORDER BY KEYWORD_NAME_S ) TABLESEL\n");
        lSql6.append(") TABLERNUM\n");
        // The four parameters fill the four ? below in order: PAGE_INDEX, ITEMS_PER_PAGE,
        // PAGE_INDEX, ITEMS_PER_PAGE.
        lSql6.addParameters( resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE) , Sql.InOutType.IN );
        lSql6.addParameters( resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE) , Sql.InOutType.IN );
        lSql6.addParameters( resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE) , Sql.InOutType.IN );
        lSql6.addParameters( resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE) , Sql.InOutType.IN );
        // With PAGE_INDEX 3 and ITEMS_PER_PAGE 10 this keeps rows (3-1)*10+1 = 21 through 3*10 =
        // 30.
        lSql6.append("WHERE TABLERNUM.RNUM BETWEEN ((? - 1)*?+1) AND (?*?)\n");
        lSql6.finish();
        // An anonymous PL/SQL block with no id; it returns the pager values through OUT parameters
        // bound to the named variables.
        Sql lSql7 = newSql();
        lSql7.start();
        lSql7.append("DECLARE\n");
        lSql7.append("nextpage number;\n");
        lSql7.append("prevpage number;\n");
        lSql7.append("totalpages number;\n");
        lSql7.append("pagerstart number;\n");
        lSql7.append("pagerend number;\n");
        lSql7.append("BEGIN\n");
        lSql7.addParameters( resolve("%COUNTALL%", Dialog.ESCAPING.NONE) , Sql.InOutType.IN );
        lSql7.addParameters( resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE) , Sql.InOutType.IN );
        // The first comma-separated element of COUNTALL is divided by the page size and rounded
        // up; 23 keywords at 10 per page give CEIL(2.3) = 3. If the result is null, nvl makes it
        // 1.
        lSql7.append("totalpages := nvl(CEIL(TO_NUMBER(LIST_ELEMENT(?, 1, ','))/?),1);\n");
        lSql7.addParameters( resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE) , Sql.InOutType.IN );
        lSql7.addParameters( resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE) , Sql.InOutType.IN );
        // Previous page stops at 1: page 1 gives 1, page 4 gives 3.
        lSql7.append("if(? > 1) then prevpage := ?-1; else prevpage := 1; end if;\n");
        lSql7.addParameters( resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE) , Sql.InOutType.IN );
        lSql7.addParameters( resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE) , Sql.InOutType.IN );
        // Next page stops at totalpages: with 3 pages, page 3 gives 3 and page 2 gives 3.
        lSql7.append("if(? < totalpages) then nextpage := ?+1; else nextpage := totalpages; end if;\n");
        lSql7.addParameters( resolve("%COUNTALL%", Dialog.ESCAPING.NONE) , Sql.InOutType.IN );
        // A null COUNTALL sets LOCK_DATA to 'true' and LOCK_NODATA to 'false'; any other value
        // sets the opposite pair.
        lSql7.append("if(? is null) then\n");
        lSql7.addParameters( "LOCK_DATA" , Sql.InOutType.OUT );
        lSql7.append("? := 'true';\n");
        lSql7.addParameters( "LOCK_NODATA" , Sql.InOutType.OUT );
        lSql7.append("? := 'false';\n");
        lSql7.append("else\n");
        lSql7.addParameters( "LOCK_DATA" , Sql.InOutType.OUT );
        lSql7.append("? := 'false';\n");
        lSql7.addParameters( "LOCK_NODATA" , Sql.InOutType.OUT );
        lSql7.append("? := 'true';\n");
        lSql7.append("end if;\n");
        lSql7.addParameters( "TOTAL_PAGES" , Sql.InOutType.OUT );
        lSql7.append("? := totalpages;\n");
        lSql7.addParameters( "PREV_PAGE" , Sql.InOutType.OUT );
        lSql7.append("? := prevpage;\n");
        lSql7.addParameters( "NEXT_PAGE" , Sql.InOutType.OUT );
        lSql7.append("? := nextpage;\n");
        // Picks a window of at most five page numbers around the current page.
        lSql7.append("if (totalpages <= 5) then\n");
        lSql7.append("pagerstart := 1;\n");
        lSql7.append("pagerend := totalpages;\n");
        lSql7.addParameters( resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE) , Sql.InOutType.IN );
        // On page 1 or 2 of more than five pages the window is fixed at 1 to 5.
        lSql7.append("elsif(? <= 2) then\n");
        lSql7.append("pagerstart := 1;\n");
        lSql7.append("pagerend := 5;\n");
        lSql7.addParameters( resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE) , Sql.InOutType.IN );
        // Near the end the window is the last five pages: with 10 pages, page 9 or 10 gives 6 to
        // 10.
        lSql7.append("elsif (? >= (totalpages-1)) then\n");
        lSql7.append("pagerstart := totalpages-4;\n");
        lSql7.append("pagerend := totalpages;\n");
        // Otherwise the window is centred on the current page: page 6 of 10 gives 4 to 8.
        lSql7.append("else\n");
        lSql7.addParameters( resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE) , Sql.InOutType.IN );
        lSql7.append("pagerstart := ?-2;\n");
        lSql7.addParameters( resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE) , Sql.InOutType.IN );
        lSql7.append("pagerend := ?+2;\n");
        lSql7.append("end if;\n");
        lSql7.addParameters( "FIRST_PAGE" , Sql.InOutType.OUT );
        lSql7.append("? := pagerstart;\n");
        lSql7.addParameters( "LAST_PAGE" , Sql.InOutType.OUT );
        lSql7.append("? := pagerend;\n");
        lSql7.append("END;\n");
        lSql7.finish();

	}

	@Override
	protected void dialogSection() {
        // authorization check
        iAuthRoles = this.getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = this.getRole();
            log4j.info("Current role: " + this.getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            if (!(","+iAuthRoles+",").contains(","+lRole+",")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

		iLanguageIdx = getLanguageIdx(cLanguages);
		// Opens the dialog element. The css attribute uses a nested resolve: the value of cmode is
		// placed inside %..._CSS% and that name is resolved in turn.
		print("<diag revision=\"$Revision: 1.2 $\" name=\""); print(cTranslations[0][iLanguageIdx]); print("\" klantlogo=\""); print(resolve("%COMM_LOGO%")); print("\" id=\""); print(resolve("%cddid%")); print("\" css=\""); print(resolve("%" + resolve("%cmode%") + "_CSS%")); print("\" user=\""); print(resolve("%cusername%")); print("\" base=\""); print(resolve("%DD_PUB_BASE_URL%")); print("/"); print("\" sub_base=\""); print(resolve("%DD_SUB_NAME%")); print("\">");  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$//$NON-NLS-5$//$NON-NLS-6$//$NON-NLS-7$//$NON-NLS-8$//$NON-NLS-9$//$NON-NLS-10$ 
		print("<attrset>"); 
		// The id "attach" is the target name that submitSection tests before inserting links.
		print("<attr fieldtype=\"submit_button\" id=\"attach\" button_label=\""); print(cTranslations[1][iLanguageIdx]);print("\" fspan=\"1\" mode=\"bottom\">"); 
        print("</attr>"); 
        // The back button returns to XAMQuestionKeyword for the same question; the & is written as
        // &amp; because it sits inside XML content.
        print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\""); print(cTranslations[2][iLanguageIdx]); print("\" fspan=\"1\" mode=\"bottom\">"); 
        print("<content>"); 
        print(resolve("%DD_URL%")); 
        print("=XAMQuestionKeyword"); 
        print("&amp;P_QUESTION_ID="); 
        print(resolve("%P_QUESTION_ID%")); 
        print("</content>"); 
        print("</attr>"); 
        print("</attrset>"); 
		print("<attrset>"); 
		// QUESTION_ID_F is the field name that submitSection resolves for the question id in the
		// insert and the redirect.
		print("<attr id=\"QUESTION_ID_F\" fieldtype=\"labelfield\" lalign=\"right\" label=\""); print(cTranslations[3][iLanguageIdx]);print("\" lspan=\"1\" fspan=\"1\">"); 
        print("<content>"); 
        print(resolve("%QUESTION_ID_S%")); 
        print("</content>"); 
        print("</attr>"); 
        print("</attrset>"); 
		print("<attrset>"); 
		print("<attr id=\"QUESTIONTEXT_F\" fieldtype=\"plaintext\" lalign=\"right\" label=\""); print(cTranslations[4][iLanguageIdx]);print("\" lspan=\"1\" fspan=\"1\">"); 
        print("<content>"); 
        print(resolve("%QUESTION_TEXT_S%")); 
        print("</content>"); 
        print("</attr>"); 
        print("</attrset>"); 
		print("<attrset>"); 
		print("<attr fieldtype=\"stripe\" id=\"streep\" lspan=\"2\">"); 
        print("</attr>"); 
        print("</attrset>"); 
		print("<attrset>"); 
		// Prints the "Page X of Y" line from PAGE_INDEX and the TOTAL_PAGES output of the pager
		// block.
		print("<attr fieldtype=\"labelfield\" label=\""); print(cTranslations[5][iLanguageIdx]);print(" "); print(resolve("%PAGE_INDEX%"));print(" "); print(cTranslations[6][iLanguageIdx]);print(" "); print(resolve("%TOTAL_PAGES%")); print("\" id=\"table info\">"); 
        print("</attr>"); 
        print("</attrset>"); 
		print("<attrset>"); 
		// The table's page calls go back to this same dialog with the question id, and page_index
		// names PAGE_INDEX as the variable that carries the requested page.
		print("<attr fieldtype=\"table_multi_sel\" id=\"KEYWORD_F\" page_call=\""); print(resolve("%DD_URL%")); print("="); print(resolve("%COREPREFIX%")); print("XAMQuestionKeywordAttach"); print("&amp;P_QUESTION_ID="); print(resolve("%QUESTION_ID_S%")); print("\" page_index=\""); print("PAGE_INDEX"); print("\" fspan=\"2\">"); 
	    print("<header>");
	    print( "" + cTranslations[7][iLanguageIdx] + "" );
        print("</header>"); 
        // Walks the stmt_8 rows; inside the loop KEYWORD_ID_S and KEYWORD_NAME_S resolve to the
        // current row's values.
        Loop lLoop33 = newLoop();
        lLoop33.setOver("stmt_8");
        lLoop33.start();
		while( lLoop33.isTrue() ) {
		print("<item value=\""); print(resolve("%KEYWORD_ID_S%")); print("\">"); 
		print("<label>"); print(resolve("%KEYWORD_NAME_S%")); print("</label>"); 
        print("</item>"); 
		}
		lLoop33.finish();
        // Pager links go to page 1, PREV_PAGE, NEXT_PAGE and TOTAL_PAGES. FIRST_PAGE and LAST_PAGE
        // from the pager block are not printed here.
        print("<pager index=\""); print("PAGE_INDEX"); print("\" position=\""); print("both"); print("\">"); 
        print("<page page_index=\""); print("1"); print("\" label=\""); print(cTranslations[8][iLanguageIdx]); print("\">");
        print("</page>"); 
        print("<page page_index=\""); print(resolve("%PREV_PAGE%")); print("\" label=\""); print(cTranslations[9][iLanguageIdx]); print("\">");
        print("</page>"); 
        print("<page page_index=\""); print(resolve("%NEXT_PAGE%")); print("\" label=\""); print(cTranslations[10][iLanguageIdx]); print("\">");
        print("</page>"); 
        print("<page page_index=\""); print(resolve("%TOTAL_PAGES%")); print("\" label=\""); print(cTranslations[11][iLanguageIdx]); print("\">");
        print("</page>");
        print("</pager>");
        print("</attr>"); 
        print("</attrset>"); 
		print("</diag>"); 
	}
	
	@Override
	protected void submitSection() {
        // authorization check
        iAuthRoles = this.getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = this.getRole();
            log4j.info("Current role: " + this.getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            if (!(","+iAuthRoles+",").contains(","+lRole+",")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

		iLanguageIdx = getLanguageIdx(cLanguages);
		// Iterates over the keywords selected in the KEYWORD_F table; inside the loop %KEYWORD_F%
		// resolves to the current selection.
		Loop lLoop40 = newLoop();
		lLoop40.setOver("KEYWORD_F");
		lLoop40.start();
		while(lLoop40.isTrue()) {
			// The target is checked for each selection, so nothing is inserted unless the attach
			// button submitted the form.
			if (",attach,".contains("," + getTarget() + ",")) {
				Sql lSql39 = newSql();
				lSql39.start();
				lSql39.append("INSERT INTO XAM_QUESTION_KEYWORD\n");
				// The first parameter fills QUESTION_ID and the second KEYWORD_ID, matching the
				// column order in the VALUES clause.
				lSql39.addParameters( resolve("%QUESTION_ID_F%", Dialog.ESCAPING.NONE) , Sql.InOutType.IN );
				lSql39.addParameters( resolve("%KEYWORD_F%", Dialog.ESCAPING.NONE) , Sql.InOutType.IN );
				lSql39.append("(QUESTION_ID,KEYWORD_ID) VALUES (?,?)\n");
				lSql39.finish();
			}
		}
		lLoop40.finish();
		// The redirect runs whatever the target was, so both attach and any other submit end on
		// XAMQuestionKeyword.
		Redirect lRedirect41 = newRedirect();
		lRedirect41.start();
		// The question id is URL-escaped here, unlike the NONE escaping used for SQL parameters,
		// because it goes into a query string.
		lRedirect41.append("cddid=XAMQuestionKeyword&P_QUESTION_ID="        	+ resolve("%QUESTION_ID_F%", Dialog.ESCAPING.URL)        	 );
		lRedirect41.finish();
	}
	
	// Definities voor meertaligheid
	private static final String[] cLanguages = { null, "nl", "en" };  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
	/**
	 * Each row's index matches a cTranslations[n] use above. Column 0 holds the key and columns 1
	 * and 2 the Dutch and English text, in the same positions as cLanguages.
	 */
	private static final String[][] cTranslations = {
		{ "XAMQuestionKeywordAttach.cap", "Vraag trefwoorden koppelen", "Question attach keywords" },  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
		{ "Attach.cmd", "Koppel", "Attach" },  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
		{ "Cancel.cmd", "Annuleer", "Cancel" },  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
		{ "XAMQuestionId.sn", "Vraag id", "Question id" },  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
		{ "XAMQuestiontext.sn", "Formulering van de vraag", "Formulate question" },  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
		{"Page", "Pagina","Page"},
        {"PageFrom","van","of"},
		{ "XAMKeyword.sn", "Trefwoord", "Keyword" },  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
		{"PageFirst.cmd", "&lt;&lt;", "&lt;&lt;"},
        {"PagePrevious.cmd", "&lt;", "&lt;"},
        {"PageNext.cmd", "&gt;", "&gt;"},
        {"PageLast.cmd", "&gt;&gt;", "&gt;&gt;"}
	};
}
