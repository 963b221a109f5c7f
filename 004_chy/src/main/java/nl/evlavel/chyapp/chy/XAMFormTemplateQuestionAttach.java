/*
 * Builds a dialog that lists questions not yet attached to one form template and attaches the ones
 * the user selects. loadSection sets up the statements: question type ids, keywords, the
 * template's id and name, one page of candidate questions filtered by keyword and organisation,
 * pager values, display types per candidate and the template's sets. dialogSection prints the XML
 * page by looping over those statement ids (stmt_4, stmt_8, stmt_12 and "<question id>_display"),
 * so loadSection must define them first. On the attach target, submitSection calls a stored
 * procedure for each selected table row and redirects. Each section starts with the same role
 * check.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.evlavel.cheyenne.engine.components.Sql.InOutType;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Each section re-reads the role annotation and the language index rather than relying on values
 * left by another section.
 */
public class XAMFormTemplateQuestionAttach extends Dialog {

	/**
	 * Column index into each cTranslations row, set from cLanguages at the start of every section
	 * before any translated text is used.
	 */
	private int iLanguageIdx;
	/**
	 * Comma-separated list of allowed roles taken from the "role" annotation; null means every
	 * role may use the dialog.
	 */
	private String iAuthRoles;

	private static Logger log4j = Log4jUtil.createLogger();

	// This block is executed once for every dialog created; it can be used to assign options to the dialog, etc.
	protected void initialize() {
		// When legacy mode is on all variables which have never been declared are available; see also dialog tags
		// <unset>, <declare> and <declaredif>. Make sure legacy mode is switched off for all dialog in production.
		setLegacyMode(false);
	}
	
	// This block is executed once every time the dialog is called (not at redirect or submit)
	protected void loadSection() {
		// Check whether current role is authorized
		iAuthRoles = getAnnotation("role");
		// Without a role annotation the check is skipped entirely.
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			// Current role not set
			if (lRole == null || lRole.equals(""))
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			// Wrapping both sides in commas forces a whole-entry match: with roles "admin,editor",
			// role "edit" is rejected because ",admin,editor," does not contain ",edit,", while
			// "editor" passes.
			if (! ("," + iAuthRoles + ",").contains("," + lRole + ","))
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		}

		// Determine language index
		iLanguageIdx = getLanguageIdx(cLanguages);
			// SET LOCK
			Assign lAssign1 = newAssign();
			// Both lock variables fall back to "true" when the resolved value is empty.
			lAssign1.setDefault("true");
			lAssign1.start();
			// Copies %EXTERNAL_USERMANAGEMENT% into LOCK_USERMANAGEMENT, so the two lock variables
			// come from differently named sources.
			lAssign1.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%",ESCAPING.NONE) + "");
			lAssign1.assign("LOCK_USERMANAGEMENT", "" + resolve("%EXTERNAL_USERMANAGEMENT%",ESCAPING.NONE) + "");
			lAssign1.finish();
			
			// Each of the twelve statements with id questiontypes_l selects one question type id
			// under an alias such as QT_SET. QT_SET is the one used later, for LOCK_SET in stmt_8
			// and for the set list in stmt_12.
			Sql lSql2 = newSql();
			lSql2.setId("questiontypes_l");
			lSql2.start();
			lSql2.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
			lSql2.finish();
			
			Sql lSql3 = newSql();
			lSql3.setId("questiontypes_l");
			lSql3.start();
			lSql3.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
			lSql3.finish();
			
			Sql lSql4 = newSql();
			lSql4.setId("questiontypes_l");
			lSql4.start();
			lSql4.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
			lSql4.finish();
			
			Sql lSql5 = newSql();
			lSql5.setId("questiontypes_l");
			lSql5.start();
			lSql5.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
			lSql5.finish();
			
			Sql lSql6 = newSql();
			lSql6.setId("questiontypes_l");
			lSql6.start();
			lSql6.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
			lSql6.finish();
			
			Sql lSql7 = newSql();
			lSql7.setId("questiontypes_l");
			lSql7.start();
			lSql7.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
			lSql7.finish();
			
			Sql lSql8 = newSql();
			lSql8.setId("questiontypes_l");
			lSql8.start();
			lSql8.append("SELECT QUESTIONTYPE_ID  \"QT_ASSESSMENT\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'assessment'\n");
			lSql8.finish();
			
			Sql lSql9 = newSql();
			lSql9.setId("questiontypes_l");
			lSql9.start();
			lSql9.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
			lSql9.finish();
			
			Sql lSql10 = newSql();
			lSql10.setId("questiontypes_l");
			lSql10.start();
			lSql10.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
			lSql10.finish();
			
			Sql lSql11 = newSql();
			lSql11.setId("questiontypes_l");
			lSql11.start();
			lSql11.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
			lSql11.finish();
			
			Sql lSql12 = newSql();
			lSql12.setId("questiontypes_l");
			lSql12.start();
			lSql12.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
			lSql12.finish();
			
			Sql lSql13 = newSql();
			lSql13.setId("questiontypes_l");
			lSql13.start();
			lSql13.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
			lSql13.finish();

			// Paging defaults to 10 items per page and page 1 when no value is supplied; stmt_8
			// and the pager block below both depend on these.
			Assign lAssign15 = newAssign();
			lAssign15.setDefault("10");
			lAssign15.start();
			lAssign15.assign("ITEMS_PER_PAGE", "" + resolve("%ITEMS_PER_PAGE%",ESCAPING.NONE) + "");
			lAssign15.finish();
			
			Assign lAssign16 = newAssign();
			lAssign16.setDefault("1");
			lAssign16.start();
			lAssign16.assign("PAGE_INDEX", "" + resolve("%PAGE_INDEX%",ESCAPING.NONE) + "");
			lAssign16.finish();
			// Run statements
			// Haal alle onderwerpen
			Sql lSql17 = newSql();
			// Keyword list for the search popup, ordered by name, with the _S suffix on every
			// column.
			lSql17.setId("stmt_4");
			lSql17.start();
			lSql17.append("/*Haal alle onderwerpen*/ SELECT KEYWORD_ID KEYWORD_ID_S,\n");
			lSql17.append("KEYWORD_NAME KEYWORD_NAME_S, KEYWORD_DESCRIPTION\n");
			lSql17.append("KEYWORD_DESCRIPTION_S FROM XAM_KEYWORD ORDER BY KEYWORD_NAME\n");
			lSql17.finish();

			// Haal vragenlijstgegevens
			Sql lSql19 = newSql();
			// Supplies FORM_ID_S and FORM_NAME_S for the header, the back and paging links, and
			// the FORM_ID_F field that submitSection passes to the attach procedure.
			lSql19.setId("stmt_6");
			lSql19.start();
			lSql19.append("/*Haal vragenlijstgegevens*/ SELECT FORM_TEMPLATE_ID FORM_ID_S,\n");
			lSql19.append("FORM_TEMPLATE_NAME FORM_NAME_S FROM XAM_FORM_TEMPLATE WHERE\n");
			lSql19.addParameters(resolve("%P_FORM_ID%",ESCAPING.NONE),InOutType.IN);
			lSql19.append("FORM_TEMPLATE_ID = ?\n");
			lSql19.finish();

			// Vraag attachable vraag vragen query
			Sql lSql20 = newSql();
			// Candidate questions are those not yet on this template, having at least one keyword,
			// and either without organisation or belonging to XAM_ORGANISATION. COUNT(*) OVER ()
			// gives every row the full match count before paging cuts the result down.
			lSql20.setId("stmt_8");
			lSql20.start();
			lSql20.append("SELECT * FROM ( SELECT T.*, ROWNUM RNUM FROM ( SELECT\n");
			lSql20.append("q.QUESTION_ID QUESTION_ID, q.QUESTION_TEXT QUESTION_TEXT,\n");
			lSql20.append("q.QUESTION_NAME QUESTION_NAME, q.QUESTIONTYPE_ID\n");
			// Each parameter is added just before the text holding its "?", so bind order follows
			// placeholder order; moving an append or addParameters shifts every later binding.
			lSql20.addParameters(resolve("%QT_SET%",ESCAPING.NONE),InOutType.IN);
			lSql20.append("QUESTIONTYPE_ID, CASE WHEN q.QUESTIONTYPE_ID = ? then\n");
			lSql20.append("'true' else 'false' END \"LOCK_SET\",COUNT (*) OVER () countall FROM XAM_QUESTION q WHERE NOT\n");
			lSql20.append("EXISTS (SELECT 1 FROM XAM_FORM_TEMPLATE_QUESTION fq WHERE\n");
			lSql20.addParameters(resolve("%P_FORM_ID%",ESCAPING.NONE),InOutType.IN);
			lSql20.append("QUESTION_ID = q.QUESTION_ID AND FORM_TEMPLATE_ID=?)\n");
			lSql20.append("AND EXISTS (SELECT 1 FROM XAM_QUESTION_KEYWORD qk WHERE\n");
			lSql20.append("qk.QUESTION_ID = q.QUESTION_ID AND (qk.KEYWORD_ID =\n");
			// P_KEYWORD_ID is bound twice for "qk.KEYWORD_ID = ? OR 0 = ?". Value 0, the "-choose
			// keyword-" item, disables the keyword filter, but a question with no keyword at all
			// is still excluded by the EXISTS.
			lSql20.addParameters(resolve("%P_KEYWORD_ID%",ESCAPING.NONE),InOutType.IN);
			lSql20.addParameters(resolve("%P_KEYWORD_ID%",ESCAPING.NONE),InOutType.IN);
			lSql20.append("? OR 0 = ?)) AND (q.LIB_ORGANISATION\n");
			lSql20.addParameters(resolve("%XAM_ORGANISATION%",ESCAPING.NONE),InOutType.IN);
			lSql20.append("IS NULL OR q.LIB_ORGANISATION = ?) ORDER BY\n");
			// The last four binds fill ((PAGE_INDEX - 1) * ITEMS_PER_PAGE + 1) and (PAGE_INDEX *
			// ITEMS_PER_PAGE). Page 3 at 10 per page keeps RNUM 21 to 30.
			lSql20.addParameters(resolve("%PAGE_INDEX%",ESCAPING.NONE),InOutType.IN);
			lSql20.append("q.QUESTION_ID ) T) WHERE RNUM BETWEEN ((? -\n");
			lSql20.addParameters(resolve("%ITEMS_PER_PAGE%",ESCAPING.NONE),InOutType.IN);
			lSql20.addParameters(resolve("%PAGE_INDEX%",ESCAPING.NONE),InOutType.IN);
			lSql20.addParameters(resolve("%ITEMS_PER_PAGE%",ESCAPING.NONE),InOutType.IN);
			lSql20.append("1)*?+1) AND (?*?)\n");
			lSql20.finish();

			// Determine pager values
			Sql lSql21 = newSql();
			// Anonymous PL/SQL block without an id. Its OUT parameters write the named variables
			// LOCK_DATA, LOCK_NODATA, TOTAL_PAGES, PREV_PAGE, NEXT_PAGE, FIRST_PAGE and LAST_PAGE,
			// which dialogSection reads.
			lSql21.start();
			lSql21.append("DECLARE\n");
			lSql21.append("nextpage number;\n");
			lSql21.append("prevpage number;\n");
			lSql21.append("totalpages number;\n");
			lSql21.append("pagerstart number;\n");
			lSql21.append("pagerend number;\n");
			lSql21.append("BEGIN\n");
			lSql21.addParameters(resolve("%COUNTALL%",ESCAPING.NONE),InOutType.IN);
			lSql21.addParameters(resolve("%ITEMS_PER_PAGE%",ESCAPING.NONE),InOutType.IN);
			// COUNTALL goes through LIST_ELEMENT with index 1 and separator ',' before dividing.
			// For example, 95 matches at 10 per page gives CEIL(9.5) = 10 pages. A null count
			// makes the division null and nvl turns it into 1 page.
			lSql21.append("totalpages := nvl(CEIL(TO_NUMBER(LIST_ELEMENT(?, 1, ','))/?),1);\n");
			lSql21.addParameters(resolve("%PAGE_INDEX%",ESCAPING.NONE),InOutType.IN);
			lSql21.addParameters(resolve("%PAGE_INDEX%",ESCAPING.NONE),InOutType.IN);
			// Previous page never drops below 1, so on page 1 it stays 1.
			lSql21.append("if(? > 1) then prevpage := ?-1; else prevpage := 1; end if;\n");
			lSql21.addParameters(resolve("%PAGE_INDEX%",ESCAPING.NONE),InOutType.IN);
			lSql21.addParameters(resolve("%PAGE_INDEX%",ESCAPING.NONE),InOutType.IN);
			// Next page never passes totalpages: on page 10 of 10 it stays 10.
			lSql21.append("if(? < totalpages) then nextpage := ?+1; else nextpage := totalpages; end if;\n");
			lSql21.addParameters(resolve("%COUNTALL%",ESCAPING.NONE),InOutType.IN);
			// A null COUNTALL sets LOCK_DATA to 'true' and LOCK_NODATA to 'false'; any count gives
			// the opposite pair.
			lSql21.append("if(? is null) then\n");
			lSql21.addParameters("LOCK_DATA",InOutType.OUT);
			lSql21.append("? := 'true';\n");
			lSql21.addParameters("LOCK_NODATA",InOutType.OUT);
			lSql21.append("? := 'false';\n");
			lSql21.append("else\n");
			lSql21.addParameters("LOCK_DATA",InOutType.OUT);
			lSql21.append("? := 'false';\n");
			lSql21.addParameters("LOCK_NODATA",InOutType.OUT);
			lSql21.append("? := 'true';\n");
			lSql21.append("end if;\n");
			lSql21.addParameters("TOTAL_PAGES",InOutType.OUT);
			lSql21.append("? := totalpages;\n");
			lSql21.addParameters("PREV_PAGE",InOutType.OUT);
			lSql21.append("? := prevpage;\n");
			lSql21.addParameters("NEXT_PAGE",InOutType.OUT);
			lSql21.append("? := nextpage;\n");
			// The pager window is five pages wide. With 5 or fewer pages it covers all of them;
			// otherwise it is pinned to 1..5 near the start, to the last five near the end, and
			// centred elsewhere.
			lSql21.append("if (totalpages <= 5) then\n");
			lSql21.append("pagerstart := 1;\n");
			lSql21.append("pagerend := totalpages;\n");
			lSql21.addParameters(resolve("%PAGE_INDEX%",ESCAPING.NONE),InOutType.IN);
			lSql21.append("elsif(? <= 2) then\n");
			lSql21.append("pagerstart := 1;\n");
			lSql21.append("pagerend := 5;\n");
			lSql21.addParameters(resolve("%PAGE_INDEX%",ESCAPING.NONE),InOutType.IN);
			// With 10 pages, page 9 satisfies 9 >= 9, so the window is 6..10.
			lSql21.append("elsif (? >= (totalpages-1)) then\n");
			lSql21.append("pagerstart := totalpages-4;\n");
			lSql21.append("pagerend := totalpages;\n");
			lSql21.append("else\n");
			lSql21.addParameters(resolve("%PAGE_INDEX%",ESCAPING.NONE),InOutType.IN);
			// Centred window: page 6 of 10 gives 4..8.
			lSql21.append("pagerstart := ?-2;\n");
			lSql21.addParameters(resolve("%PAGE_INDEX%",ESCAPING.NONE),InOutType.IN);
			lSql21.append("pagerend := ?+2;\n");
			lSql21.append("end if;\n");
			lSql21.addParameters("FIRST_PAGE",InOutType.OUT);
			lSql21.append("? := pagerstart;\n");
			lSql21.addParameters("LAST_PAGE",InOutType.OUT);
			lSql21.append("? := pagerend;\n");
			lSql21.append("END;\n");
			lSql21.finish();
			
			// Runs once for each row of stmt_8, so display types are fetched only for the
			// questions on the current page.
			Loop lLoop23 = newLoop();
			lLoop23.setOver("stmt_8");
			lLoop23.start();
			while (lLoop23.isTrue()) {
			// Haal de presentatietypes per vraag op
				Sql lSql22 = newSql();
				// The id is built from the current question id, e.g. question 42 gives
				// "42_display". dialogSection rebuilds the same id to loop over these rows.
				lSql22.setId("" + resolve("%QUESTION_ID%",ESCAPING.NONE) + "_display");
				lSql22.start();
				lSql22.append("/*Haal presentatietypen per vraag*/\n");
				lSql22.append("SELECT\n");
				lSql22.append("DISPLAYTYPE_ID,\n");
				lSql22.append("DISPLAYTYPE_NAME\n");
				lSql22.addParameters(resolve("%QUESTIONTYPE_ID%",ESCAPING.NONE),InOutType.IN);
				lSql22.append("FROM XAM_DISPLAYTYPE WHERE QUESTIONTYPE_ID = ?\n");
				lSql22.finish();
			}
			lLoop23.finish();

			
			// Haal de sets van dit formulier op
			Sql lSql24 = newSql();
			// Sets already on this template, i.e. attached questions whose type is QT_SET. They
			// fill the set popup of every table row.
			lSql24.setId("stmt_12");
			lSql24.start();
			lSql24.append("SELECT Q.QUESTION_ID \"SET_ID\", Q.QUESTION_NAME \"SET_NAME\" FROM\n");
			lSql24.append("XAM_FORM_TEMPLATE_QUESTION F, XAM_QUESTION Q WHERE F.QUESTION_ID\n");
			lSql24.addParameters(resolve("%P_FORM_ID%",ESCAPING.NONE),InOutType.IN);
			lSql24.append("= Q.QUESTION_ID AND F.FORM_TEMPLATE_ID = ? AND\n");
			lSql24.addParameters(resolve("%QT_SET%",ESCAPING.NONE),InOutType.IN);
			lSql24.append("Q.QUESTIONTYPE_ID = ?\n");
			lSql24.finish();
	}

	// This script is only called if the dialog name is equal to the name mentioned within the <dialog></dialog>-tags.
	protected void dialogSection() {
		// Check whether current role is authorized
		iAuthRoles = getAnnotation("role");
		// Same role check as loadSection; it is repeated because this section can run without it.
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			// Current role not set
			if (lRole == null || lRole.equals(""))
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			if (! ("," + iAuthRoles + ",").contains("," + lRole + ","))
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		}

		// Determine language index
		iLanguageIdx = getLanguageIdx(cLanguages);
		// cTranslations[0] supplies the dialog caption in the current language.
		print("<diag revision=\"$Revision: 1.2 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" klantlogo=\"");
		print(resolve("%COMM_LOGO%"));
		print("\" id=\"");
		print(resolve("%cddid%"));
		print("\" css=\"");
		// Two-step lookup: cmode is resolved first and its value is used in the variable name, so
		// a cmode of X reads %X_CSS%.
		print(resolve("%" + resolve("%cmode%") + "_CSS%"));
		print("\" user=\"");
		print(resolve("%cusername%"));
		print("\" base=\"");
		print(resolve("%DD_PUB_BASE_URL%"));
		print("/\" sub_base=\"");
		print(resolve("%DD_SUB_NAME%"));
		print("\">");
		// Content menu
		print("<attrset>");
		print("<attr fieldtype=\"submit_button\" id=\"attach\" button_label=\"" + cTranslations[1][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">");
		print("</attr>");
		print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" + cTranslations[2][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">");
		print("<content>");
		print(resolve("%DD_URL%"));
		print("=XAMFormTemplateQuestion&amp;P_FORM_ID=");
		print(resolve("%FORM_ID_S%"));
		print("</content>");
		print("</attr>");
		print("</attrset>");
		// Errorfeedback
		print("<attrset>");
		print("<attr fieldtype=\"feedbackerrortext\" id=\"err\" fspan=\"2\">");
		print("<content>");
		print(resolve("%MSG%"));
		print("</content>");
		print("</attr>");
		print("</attrset>");
		// Searchform
		print("<attrset>");
		// Changing the keyword popup reloads this dialog with the same form id and
		// P_ONLY_QUESTIONS plus the chosen keyword.
		print("<attr id=\"KEYWORD_ID_F\" fieldtype=\"popup\" lalign=\"right\" label=\"" + cTranslations[3][iLanguageIdx] + "\"");
		print(" lspan=\"1\" fspan=\"2\" onchange=\"");
		print(resolve("%DD_URL%"));
		print("=");
		print(resolve("%COREPREFIX%"));
		print("XAMFormTemplateQuestionAttach&amp;P_FORM_ID=");
		print(resolve("%FORM_ID_S%"));
		print("&amp;P_ONLY_QUESTIONS=");
		print(resolve("%P_ONLY_QUESTIONS%"));
		// The Java escapes print a backslash before each percent sign, so the text is written out
		// as \%KEYWORD_ID_F\% and never goes through resolve here.
		print("&amp;P_KEYWORD_ID=\\%KEYWORD_ID_F\\%");
		print("\">");
		// Value 0 matches the "0 = ?" branch in stmt_8, so this item shows questions for every
		// keyword.
		print("<item value=\"0\" label=\"" + cTranslations[4][iLanguageIdx] + "\">");
		print("</item>");
		Loop lLoop39 = newLoop();
		lLoop39.setOver("stmt_4");
		lLoop39.start();
		while (lLoop39.isTrue()) {
			print("<item value=\"");
			print(resolve("%KEYWORD_ID_S%"));
			print("\" label=\"");
			print(resolve("%KEYWORD_NAME_S%"));
			print(" (");
			print(resolve("%KEYWORD_DESCRIPTION_S%"));
			print(")\">");
			print("</item>");
		}
		lLoop39.finish();
		print("<content>");
		print(resolve("%P_KEYWORD_ID%"));
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		print("<attr fieldtype=\"stripe\" id=\"streep\" lspan=\"3\">");
		print("</attr>");
		print("</attrset>");
		// Header
		print("<attrset>");
		print("<attr id=\"FORM_ID_F\" fieldtype=\"labelfield\" lalign=\"right\" label=\"" + cTranslations[5][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\">");
		print("<content>");
		print(resolve("%FORM_ID_S%"));
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		print("<attr id=\"FORM_NAME_F\" fieldtype=\"plaintext\" lalign=\"right\" label=\"" + cTranslations[6][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\">");
		print("<content>");
		print(resolve("%FORM_NAME_S%"));
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		print("<attr fieldtype=\"stripe\" id=\"streep\" lspan=\"3\">");
		print("</attr>");
		print("</attrset>");
		// Table info
		print("<attrset>");
		print("<attr fieldtype=\"labelfield\" label=\"" + cTranslations[7][iLanguageIdx] + " ");
		print(resolve("%PAGE_INDEX%"));
		print(" " + cTranslations[8][iLanguageIdx] + " ");
		print(resolve("%TOTAL_PAGES%"));
		print("\" id=\"table info\">");
		print("</attr>");
		print("</attrset>");
		// Table
		print("<attrset>");
		// The page_call carries P_FORM_ID and P_KEYWORD_ID, so paging keeps the current keyword
		// filter.
		print("<attr fieldtype=\"table_multi_sel\" id=\"FORM_F\" page_call=\"");
		print(resolve("%DD_URL%"));
		print("=");
		print(resolve("%COREPREFIX%"));
		print("XAMFormTemplateQuestionAttach&amp;P_FORM_ID=");
		print(resolve("%FORM_ID_S%"));
		print("&amp;P_KEYWORD_ID=");
		print(resolve("%P_KEYWORD_ID%"));
		print("\" page_index=\"PAGE_INDEX\" fspan=\"3\">");
		// Table headers
		print("<header>");
		print("" + cTranslations[9][iLanguageIdx] + "");
		print("</header>");
		print("<header>");
		print("" + cTranslations[10][iLanguageIdx] + "");
		print("</header>");
		print("<header>");
		print("" + cTranslations[6][iLanguageIdx] + "");
		print("</header>");
		print("<header>");
		print("" + cTranslations[11][iLanguageIdx] + "");
		print("</header>");
		print("<header>");
		print("" + cTranslations[12][iLanguageIdx] + "");
		print("</header>");
		// Table rows
		Loop lLoop84 = newLoop();
		// One table item per candidate row of stmt_8. The item value is the question id, which
		// comes back as FORM_F on submit.
		lLoop84.setOver("stmt_8");
		lLoop84.start();
		while (lLoop84.isTrue()) {
			print("<item value=\"");
			print(resolve("%QUESTION_ID%"));
			print("\">");
			print("<label>");
			print(resolve("%QUESTION_ID%"));
			print("</label>");
			print("<label>");
			print(resolve("%QUESTION_TEXT%"));
			print("</label>");
			print("<label>");
			print(resolve("%QUESTION_NAME%"));
			print("</label>");
			print("<label attrset=\"true\">");
			print("<attr fieldtype=\"popup\" id=\"");
			print(resolve("%QUESTION_ID%"));
			print("_DISPLAYTYPE\">");
			// Loops over the "<question id>_display" statement created in loadSection; its popup
			// id "<question id>_DISPLAYTYPE" is the name submitSection reads back.
			Loop lLoop78 = newLoop();
			lLoop78.setOver("" + resolve("%QUESTION_ID%") + "_display");
			lLoop78.start();
			while (lLoop78.isTrue()) {
				print("<item value=\"");
				print(resolve("%DISPLAYTYPE_ID%"));
				print("\" label=\"");
				print(resolve("%DISPLAYTYPE_NAME%"));
				print("\">");
				print("</item>");
			}
			lLoop78.finish();
			print("</attr>");
			print("</label>");
			print("<label attrset=\"true\">");
			print("<attr fieldtype=\"popup\" id=\"");
			print(resolve("%QUESTION_ID%"));
			// LOCK_SET comes from stmt_8 and is 'true' only for rows whose question type equals
			// QT_SET.
			print("_SET\" lock=\"");
			print(resolve("%LOCK_SET%"));
			print("\">");
			// Empty value for the "-geen-" choice, so attaching without a set sends an empty set
			// parameter.
			print("<item value=\"\" label=\"" + cTranslations[13][iLanguageIdx] + "\">");
			print("</item>");
			Loop lLoop83 = newLoop();
			// stmt_12 is not tied to the question, so every row offers the same list of sets.
			lLoop83.setOver("stmt_12");
			lLoop83.start();
			while (lLoop83.isTrue()) {
				print("<item value=\"");
				print(resolve("%SET_ID%"));
				print("\" label=\"");
				print(resolve("%SET_NAME%"));
				print("\">");
				print("</item>");
			}
			lLoop83.finish();
			print("</attr>");
			print("</label>");
			print("</item>");
		}
		lLoop84.finish();
		
		// Pager
		print("<pager index=\"PAGE_INDEX\" position=\"both\">");
		// The first-page link is always page 1, while the others use PREV_PAGE, NEXT_PAGE and
		// TOTAL_PAGES from the pager block. FIRST_PAGE and LAST_PAGE are not printed here.
		print("<page page_index=\"1\" label=\"" + cTranslations[14][iLanguageIdx] + "\">");
		print("</page>");
		print("<page page_index=\"");
		print(resolve("%PREV_PAGE%"));
		print("\" label=\"" + cTranslations[15][iLanguageIdx] + "\">");
		print("</page>");
		print("<page page_index=\"");
		print(resolve("%NEXT_PAGE%"));
		print("\" label=\"" + cTranslations[16][iLanguageIdx] + "\">");
		print("</page>");
		print("<page page_index=\"");
		print(resolve("%TOTAL_PAGES%"));
		print("\" label=\"" + cTranslations[17][iLanguageIdx] + "\">");
		print("</page>");
		print("</pager>");
		
		// Closes the table_multi_sel attr and its attrset opened before the headers; the pager
		// must stay inside it.
		print("</attr>");
		print("</attrset>");
		print("</diag>");
	}

	// This script is only called if the current target(button) is not noSubmit
	protected void submitSection() {
		// Check whether current role is authorized
		iAuthRoles = getAnnotation("role");
		// Same role check as the other sections, so a submit is refused for a role the dialog does
		// not allow.
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			// Current role not set
			if (lRole == null || lRole.equals(""))
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			if (! ("," + iAuthRoles + ",").contains("," + lRole + ","))
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		}

		// Determine language index
		iLanguageIdx = getLanguageIdx(cLanguages);

		// Determine type of sub action
		if (",attach,".contains("," + getTarget() + ",")) {
			// Turns an empty selection into a target. In Oracle '' is null and '*' || null is '*',
			// so with no FORM_F value TARGET becomes 'nothing_selected'; otherwise TARGET is the
			// subButton value.
			Sql lSql90 = newSql();
			lSql90.start();
			lSql90.addParameters(resolve("%FORM_F%",ESCAPING.NONE),InOutType.IN);
			lSql90.append("/*Haal subbutton*/ SELECT CASE WHEN '*' || ? = '*' then\n");
			lSql90.addParameters(resolve("%subButton%",ESCAPING.NONE),InOutType.IN);
			lSql90.append("'nothing_selected' else ? END \"TARGET\" FROM DUAL\n");
			lSql90.finish();
		}
		
		// Copies the computed TARGET into the target variable, but only when the current target is
		// attach.
		if (",attach,".contains("," + getTarget() + ",")) {
			Assign lAssign91 = newAssign();
			lAssign91.start();
			lAssign91.assign("target", "" + resolve("%TARGET%",ESCAPING.NONE) + "");
			lAssign91.finish();
		}
		
		// Loops over the FORM_F values, one per table row checked on submit.
		Loop lLoop93 = newLoop();
		lLoop93.setOver("FORM_F");
		lLoop93.start();
		while (lLoop93.isTrue()) {
			if (",attach,".contains("," + getTarget() + ",")) {
				// Koppel de geselecteerde vraag met presentatietype en set aan het formulier
				Sql lSql92 = newSql();
				lSql92.start();
				// Binds the template id, the selected question id, and that row's display type and
				// set.
				lSql92.addParameters(resolve("%FORM_ID_F%",ESCAPING.NONE),InOutType.IN);
				lSql92.addParameters(resolve("%FORM_F%",ESCAPING.NONE),InOutType.IN);
				// The variable name is built from the current FORM_F value: question 42 reads
				// %42_DISPLAYTYPE% and %42_SET%, matching the popup ids printed in dialogSection.
				lSql92.addParameters(resolve("%%FORM_F%_DISPLAYTYPE%",ESCAPING.NONE),InOutType.IN);
				lSql92.addParameters(resolve("%%FORM_F%_SET%",ESCAPING.NONE),InOutType.IN);
				lSql92.append("BEGIN XAM_TEMPLATE_QUESTION_ATTACH(?,?,?, ?); END;\n");
				lSql92.finish();
			}
		}
		lLoop93.finish();

		// Both message targets store a translated text in MSG, which the redirect below passes
		// back to the feedback field.
		if (",nothing_selected,".contains("," + getTarget() + ",")) {
			Assign lAssign94 = newAssign();
			lAssign94.start();
			lAssign94.assign("MSG", "" + cTranslations[18][iLanguageIdx] + "");
			lAssign94.finish();
		}

		if (",allreadyAttached,".contains("," + getTarget() + ",")) {
			Assign lAssign95 = newAssign();
			lAssign95.start();
			lAssign95.assign("MSG", "" + cTranslations[19][iLanguageIdx] + "");
			lAssign95.finish();
		}

		// The error targets return to this dialog with the form id and MSG, URL-escaped. Every
		// other target, including a completed attach, goes back to XAMFormTemplateQuestion.
		if (",nothing_selected,allreadyAttached,".contains("," + getTarget() + ",")) {
			Redirect lRedirect96 = newRedirect();
			lRedirect96.start();
			lRedirect96.append("cddid=XAMFormTemplateQuestionAttach&P_FORM_ID=" + resolve("%FORM_ID_F%", ESCAPING.URL) + "&MSG=" + resolve("%MSG%", ESCAPING.URL) + "");
			lRedirect96.finish();
		} else {
			Redirect lRedirect97 = newRedirect();
			lRedirect97.start();
			lRedirect97.append("cddid=XAMFormTemplateQuestion&P_FORM_ID=" + resolve("%FORM_ID_F%", ESCAPING.URL) + "");
			lRedirect97.finish();
		}

	}

	// Translations
	private static final String[] cLanguages = new String[]{null, "nl", "en"};
	/**
	 * Column 0 of each row is the key, then Dutch and English, in the same order as cLanguages
	 * (null, "nl", "en"); rows are addressed by position, so inserting a row shifts every later
	 * index used in the sections.
	 */
	private static final String[][] cTranslations = new String[][]{
			{"XAMFormQuestionAttach.cap","Koppel vragen aan formulier","Attach question to form"},
			{"Attach.cmd","Koppel","Attach"},
			{"Cancel.cmd","Annuleer","Cancel"},
			{"XAMKeyword.sn","Trefwoord","Keyword"},
			{"XAMChooseKeyword.sn","-kies trefwoord-","-choose keyword-"},
			{"XAMFormTemplateId.sn","Templatenr.","Templateno."},
			{"Name.sn","Naam","Name"},
			{"Page","Pagina","Page"},
			{"PageFrom","van","of"},
			{"XAMQuestionId.sn","Vraag id", "Question id"},
			{"XAMQuestiontext.sn","Formulering van de vraag","Formulate question"},
			{"XAMDisplaytype.sn","Presentatietypes", "Display"},
			{"XAMSet.sn","Set", "Set"},
			{"XAMSetNone","-geen-", "-geen-"},
			{"PageFirst.cmd","&lt;&lt;", "&lt;&lt;"},
			{"PagePrevious.cmd","&lt;", "&lt;"},
			{"PageNext.cmd","&gt;", "&gt;"},
			{"PageLast.cmd","&gt;&gt;", "&gt;&gt;"},
			{"XAM_MES_022","Niks geselecteerd!","Nothing selected!"},
		{"XAM_MES_025","Vragen uit de groep zijn al gekoppeld, niet mogelijk om opnieuw te koppelen","Questions in group allready attached, not possible to attach" }
		};
}
