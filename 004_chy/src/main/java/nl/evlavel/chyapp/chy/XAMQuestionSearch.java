/*
 * Runs a question search dialog: loadSection checks the caller's role, then runs queries whose
 * results are stored under ids. Those results are the question type ids, the questions matching
 * %P_SEARCH% or %P_KEYWORD_ID%, the comment texts of comment-type hits and the keyword list.
 * dialogSection repeats the role check and prints an XML dialog, looping over the "questions",
 * "comment_<id>" and "list_keywords" results by those same ids. submitSection repeats the check
 * and redirects with the entered search text and keyword, so the dialog is loaded again with them.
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

public class XAMQuestionSearch extends Dialog {

	/**
	 * Column index into every row of cTranslations, whose columns line up with cLanguages: 1 for
	 * "nl", 2 for "en", 0 holding the key.
	 */
	@SuppressWarnings("unused")
	private int iLanguageIdx;
	/**
	 * Comma-separated role list read from the "role" annotation; null means no role check is done
	 * at all.
	 */
	private String iAuthRoles;

	private static Logger log4j = Log4jUtil.createLogger();

	protected void initialize() {
		setLegacyMode(false);
	}

	protected void loadSection() {
		// ***************
		// AUTHENTICATION
		// ***************
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);

			// Authorised only when role is active
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}

			// Wrapping both sides in commas matches whole entries only: for roles "admin,editor"
			// the role "edit" fails because ",admin,editor," has no ",edit,", while "editor"
			// passes. A space after a comma in the annotation stops the following role from
			// matching.
			if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		iLanguageIdx = getLanguageIdx(cLanguages);

		// Copies the resolved %LOCK_LIB% and %EXTERNAL_USERMANAGEMENT% into the variables LOCK_LIB
		// and LOCK_USERMANAGEMENT, with "true" set as the Assign's default.
		Assign lockAssign = newAssign();
		lockAssign.setDefault("true");
		lockAssign.start();
		lockAssign.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%", ESCAPING.NONE) + "");
		lockAssign.assign("LOCK_USERMANAGEMENT", "" + resolve("%EXTERNAL_USERMANAGEMENT%", ESCAPING.NONE) + "");
		lockAssign.finish();
		// Twelve one-column queries share the id "questiontypes_l". Each aliases QUESTIONTYPE_ID
		// to a name such as QT_COMMENT, and that alias is what %QT_COMMENT% resolves to further
		// down. The names are compared exactly, so 'DynamicLabel' must keep its case.
		Sql sqlQtOpen = newSql();
		sqlQtOpen.setId("questiontypes_l");
		sqlQtOpen.start();
		sqlQtOpen.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
		sqlQtOpen.finish();
		Sql sqlQtNumber = newSql();
		sqlQtNumber.setId("questiontypes_l");
		sqlQtNumber.start();
		sqlQtNumber.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
		sqlQtNumber.finish();
		Sql sqlQtDate = newSql();
		sqlQtDate.setId("questiontypes_l");
		sqlQtDate.start();
		sqlQtDate.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
		sqlQtDate.finish();
		Sql sqlQtText = newSql();
		sqlQtText.setId("questiontypes_l");
		sqlQtText.start();
		sqlQtText.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
		sqlQtText.finish();
		Sql sqlQtSingleSel = newSql();
		sqlQtSingleSel.setId("questiontypes_l");
		sqlQtSingleSel.start();
		sqlQtSingleSel.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
		sqlQtSingleSel.finish();
		Sql sqlQtMultiSel = newSql();
		sqlQtMultiSel.setId("questiontypes_l");
		sqlQtMultiSel.start();
		sqlQtMultiSel.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
		sqlQtMultiSel.finish();
		Sql sqlQtAssessment = newSql();
		sqlQtAssessment.setId("questiontypes_l");
		sqlQtAssessment.start();
		sqlQtAssessment.append("SELECT QUESTIONTYPE_ID  \"QT_ASSESSMENT\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'assessment'\n");
		sqlQtAssessment.finish();
		Sql sqlQtSet = newSql();
		sqlQtSet.setId("questiontypes_l");
		sqlQtSet.start();
		sqlQtSet.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
		sqlQtSet.finish();
		Sql sqlQtComment = newSql();
		sqlQtComment.setId("questiontypes_l");
		sqlQtComment.start();
		sqlQtComment.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
		sqlQtComment.finish();
		Sql sqlQtDynamicLabel = newSql();
		sqlQtDynamicLabel.setId("questiontypes_l");
		sqlQtDynamicLabel.start();
		sqlQtDynamicLabel.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
		sqlQtDynamicLabel.finish();
		Sql sqlQtDocument = newSql();
		sqlQtDocument.setId("questiontypes_l");
		sqlQtDocument.start();
		sqlQtDocument.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
		sqlQtDocument.finish();
		Sql sqlQtSingleSelQ = newSql();
		sqlQtSingleSelQ.setId("questiontypes_l");
		sqlQtSingleSelQ.start();
		sqlQtSingleSelQ.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
		sqlQtSingleSelQ.finish();
		
		
		// Questions matching the search text or the chosen keyword; limited to 20 rows unless a keyword is chosen
		Sql sqlQuestions = newSql();
		sqlQuestions.setId("questions");
		sqlQuestions.start();
		sqlQuestions.append("SELECT\n");
		sqlQuestions.append("*\n");
		sqlQuestions.append("FROM (\n");
		sqlQuestions.append("SELECT\n");
		sqlQuestions.append("Q.QUESTION_ID,\n");
		sqlQuestions.append("q.questiontype_id,\n");
		sqlQuestions.append("Q.QUESTION_TEXT\n");
		sqlQuestions.append("FROM XAM_QUESTION Q\n");
		sqlQuestions.append("WHERE\n"); 
		sqlQuestions.append("(\n");
		// Bind values are positional, so each addParameters must come just before the append
		// holding its "?"; the search text is bound four times for the four placeholders.
		sqlQuestions.addParameters(resolve("%P_SEARCH%", ESCAPING.NONE), Sql.InOutType.IN);
		sqlQuestions.append("? IS NOT NULL AND\n");
		sqlQuestions.append("(\n");
		sqlQuestions.addParameters(resolve("%P_SEARCH%", ESCAPING.NONE), Sql.InOutType.IN);
		sqlQuestions.append("upper(Q.QUESTION_TEXT) LIKE '%' || upper(?) ||'%'\n");
		sqlQuestions.append("OR\n");
		sqlQuestions.addParameters(resolve("%P_SEARCH%", ESCAPING.NONE), Sql.InOutType.IN);
		sqlQuestions.append("upper(Q.QUESTION_NAME)  LIKE '%' || upper(?) ||'%'\n");
		sqlQuestions.append("or\n");
		sqlQuestions.addParameters(resolve("%P_SEARCH%", ESCAPING.NONE), Sql.InOutType.IN);
		// The search text also matches on id: the question whose id equals sanatizeNumber
		// of it is included.
		sqlQuestions.append("q.question_id = sanatizeNumber(?)\n");
		sqlQuestions.append(")\n");
		sqlQuestions.append(")\n");
		sqlQuestions.append("OR\n");
		sqlQuestions.append("(\n");
		// Two placeholders in the next line, so the keyword id is bound twice, in the same order.
		sqlQuestions.addParameters(resolve("%P_KEYWORD_ID%", ESCAPING.NONE), Sql.InOutType.IN);
		sqlQuestions.addParameters(resolve("%P_KEYWORD_ID%", ESCAPING.NONE), Sql.InOutType.IN);
		sqlQuestions.append("? IS NOT NULL AND EXISTS (SELECT 1 FROM XAM_QUESTION_KEYWORD qk WHERE qk.QUESTION_ID = Q.QUESTION_ID and qk.KEYWORD_ID = ? )\n");
		sqlQuestions.append(")\n");
		// Ordering inside the subquery by QUESTION_ID comes before the outer ROWNUM filter, so the
		// limit keeps the 20 lowest ids rather than an arbitrary 20.
		sqlQuestions.append("order by 1 )\n");
		sqlQuestions.addParameters(resolve("%P_KEYWORD_ID%", ESCAPING.NONE), Sql.InOutType.IN);
		sqlQuestions.addParameters(resolve("%P_KEYWORD_ID%", ESCAPING.NONE), Sql.InOutType.IN);
		// The limit is lifted only for a keyword that is set and not 0; 0 is the "-choose
		// keyword-" popup item. With keyword 0 a search on "abc" shows at most 20 hits, with
		// keyword 7 every hit.
		sqlQuestions.append("WHERE ROWNUM <= 20 or (? is not null and ? != 0)\n");
		sqlQuestions.finish();
	
		
		
		// Only runs when the 'comment' question type was found, since %QT_COMMENT% is then
		// non-empty.
		if(!resolve("%QT_COMMENT%").equals("")){
		
			// Load the text of every comment-type question in the result
			Sql sqlCommentIds = newSql();
			sqlCommentIds.setId("stmt_14");
			sqlCommentIds.start();
			sqlCommentIds.append("SELECT q.QUESTION_ID COMMENT_ID FROM XAM_QUESTION q WHERE\n");
			sqlCommentIds.addParameters(resolve("%QT_COMMENT%", ESCAPING.NONE), Sql.InOutType.IN);
			sqlCommentIds.append("q.QUESTIONTYPE_ID = ?\n");
			// "1=0" seeds the OR chain so each question can append "or question_id = ?" the same
			// way. With no questions found the condition stays false and no rows come back.
			sqlCommentIds.append("AND (1=0\n");
			Loop questionLoop = newLoop();
			questionLoop.setOver("questions");
			questionLoop.start();
			while (questionLoop.isTrue()) {
				sqlCommentIds.addParameters(resolve("%QUESTION_ID%", ESCAPING.NONE), Sql.InOutType.IN);
				sqlCommentIds.append("or question_id = ?\n");
			}
			sqlCommentIds.append(")\n");
			sqlCommentIds.finish();
			// For each comment id a text file named "comment_<id>" is loaded under the same id;
			// dialogSection later loops over it to print that comment's %CONTENT%.
			Loop commentIdLoop = newLoop();
			commentIdLoop.setOver("stmt_14");
			commentIdLoop.start();
			while (commentIdLoop.isTrue()) {
				Textfile commentFile = newTextfile();
				commentFile.setId("comment_" + resolve("%COMMENT_ID%", ESCAPING.NONE) + "");
				commentFile.setFilename("comment_" + resolve("%COMMENT_ID%", ESCAPING.NONE) + "");
				commentFile.start();
				commentFile.finish();
			}
			commentIdLoop.finish();
		}
		
		// Keywords sorted by name, used to fill the keyword popup in dialogSection.
		Sql sqlKeywords = newSql();
		sqlKeywords.setId("list_keywords");
		sqlKeywords.start();
		sqlKeywords.append("SELECT\n");
		sqlKeywords.append("KEYWORD_ID,\n");
		sqlKeywords.append("KEYWORD_NAME,\n");
		sqlKeywords.append("KEYWORD_DESCRIPTION\n");
		sqlKeywords.append("FROM XAM_KEYWORD\n");
		sqlKeywords.append("ORDER BY KEYWORD_NAME\n");
		sqlKeywords.finish();
	}

	/**
	 * Repeats the role check from loadSection, so this section is guarded on its own.
	 */
	protected void dialogSection() {
		//**************** 
		// AUTHENTICATION 
		//**************** 
		iAuthRoles = getAnnotation("role"); 
		if (iAuthRoles != null) { 
			String lRole = getRole(); 
			log4j.info("Current role: "+getRole()); 
			log4j.info("Required roles: "+iAuthRoles); 
			
			//Authorised only when role is active 
			if (lRole==null || lRole.equals("") ) {
				throw new CheyenneAuthorizationException ("Unauthorized for this dialogue. No active role found...");
			}
			
			if (!(","+iAuthRoles+",").contains(","+lRole+",")) {
				throw new CheyenneAuthorizationException ("Unauthorized for this dialogue"); 
			} 	
		}
		
		iLanguageIdx = getLanguageIdx(cLanguages);

		print("<diag revision=\"$Revision: 1.7 $\" klantlogo=\"");
		print(resolve("%COMM_LOGO%"));
		print("\" id=\"");
		print(resolve("%cddid%"));
		print("\" css=\"");
		// Builds a variable name from the mode, e.g. a %cmode% of "web" prints the value of
		// %web_CSS%.
		print(resolve("%" + resolve("%cmode%") + "_CSS%"));
		print("\" user=\"");
		print(resolve("%cusername%"));
		print("\" name=\"" + cTranslations[0][iLanguageIdx] + "\" base=\"");
		print(resolve("%DD_PUB_BASE_URL%"));
		print("/\" sub_base=\"");
		print(resolve("%DD_SUB_NAME%"));
		print("\">");
		print("<attrset>");
		print("<attr id=\"P_SEARCH\" fieldtype=\"text\" label=\"" + cTranslations[1][iLanguageIdx] + "\">");
		print("<content>");
		print(resolve("%P_SEARCH%"));
		print("</content>");
		print("</attr>");
		print("<attr fieldtype=\"graph_submit_button\" id=\"search\" ");
		print("href=\"");
		print(resolve("%DD_PUB_BASE_URL%"));
		print("/images/icons/magnifier.png\" fspan=\"1\" align=\"right\">");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		print("<attr id=\"P_KEYWORD_ID\" fieldtype=\"popup\" label=\"" + cTranslations[2][iLanguageIdx] + "\" lspan=\"1\" fspan=\"2\">");
		// Value 0 stands for no keyword; the questions query keeps its 20-row limit for it.
		print("<item value=\"0\" label=\"" + cTranslations[3][iLanguageIdx] + "\">");
		print("</item>");
		Loop keywordLoop = newLoop();
		keywordLoop.setOver("list_keywords");
		keywordLoop.start();
		while (keywordLoop.isTrue()) {
			print("<item value=\"");
			print(resolve("%KEYWORD_ID%"));
			print("\" label=\"");
			print(resolve("%KEYWORD_NAME%"));
			print("\">");
			print("</item>");
		}
		keywordLoop.finish();
		// Prints the current keyword id so the popup keeps the chosen item after a search.
		print("<content>");
		print(resolve("%P_KEYWORD_ID%"));
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		print("<attr fieldtype=\"thinstripe\" id=\"streep\" fspan=\"3\">");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		print("<attr id=\"SEARCH\" fieldtype=\"dragabletext\" allowdropfrom=\"SEARCH\" dragdrop=\"true\" fspan=\"3\" ");
		print("class=\"droparea_medium\" containertext=\"No search results.\">");
		Loop questionLoop = newLoop();
		questionLoop.setOver("questions");
		questionLoop.start();
		// Each hit becomes a drag item with id "questions_<QUESTION_ID>", showing "<id> -"
		// followed by its text.
		while (questionLoop.isTrue()) {
			print("<dragitem itemid=\"questions_");
			print(resolve("%QUESTION_ID%"));
			print("\" ondrop=\"handleDropEvent1\">");
			print("<content>");
			print(resolve("%QUESTION_ID%"));
			print(" -");
			// Comment-type questions take their text from the "comment_<id>" file loaded in
			// loadSection; all others show QUESTION_TEXT.
			if(resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_COMMENT%"))){
				Loop commentLoop = newLoop();
				commentLoop.setOver("comment_" + resolve("%QUESTION_ID%") + "");
				commentLoop.start();
				while (commentLoop.isTrue()) {
					print(resolve("%CONTENT%"));
				}
				commentLoop.finish();
			}else{
				print(resolve("%QUESTION_TEXT%"));
			}
			print("</content>");
			print("</dragitem>");
		}
		questionLoop.finish();
		print("</attr>");
		print("</attrset>");
		print("</diag>");
	}

	/**
	 * Sends the user back to the same dialog; URL escaping keeps search text with spaces or "&"
	 * from breaking the query string.
	 */
	protected void submitSection() {
		//**************** 
		// AUTHENTICATION 
		//**************** 
		iAuthRoles = getAnnotation("role"); 
		if (iAuthRoles != null) { 
			String lRole = getRole(); 
			log4j.info("Current role: "+getRole()); 
			log4j.info("Required roles: "+iAuthRoles); 
			
			//Authorised only when role is active 
			if (lRole==null || lRole.equals("") ) {
				throw new CheyenneAuthorizationException ("Unauthorized for this dialogue. No active role found...");
			}
			
			if (!(","+iAuthRoles+",").contains(","+lRole+",")) {
				throw new CheyenneAuthorizationException ("Unauthorized for this dialogue"); 
			} 	
		}
		
		iLanguageIdx = getLanguageIdx(cLanguages);

		Redirect redirect = newRedirect();
		redirect.start();
		redirect.append("cddid=" + resolve("%cddid%", ESCAPING.URL) + "&P_SEARCH=" + resolve("%P_SEARCH%", ESCAPING.URL) + "&P_KEYWORD_ID=" + resolve("%P_KEYWORD_ID%", ESCAPING.URL) + "");
		redirect.finish();
	}

	private static final String[] cLanguages = new String[] { null, "nl", "en" };

	/**
	 * Each row holds a key, then the Dutch and English text, in cLanguages order.
	 */
	private static final String[][] cTranslations = new String[][] { { "XAMQuestionSearch.cap", "Zoek een vraag", "Search a question" },
		{ "Search.cmd", "Zoek", "Search" },
		{ "XAMKeyword.sn", "Trefwoord", "Keyword" },
		{ "XAMChooseKeyword.sn", "-kies trefwoord-", "-choose keyword-" } };

}
