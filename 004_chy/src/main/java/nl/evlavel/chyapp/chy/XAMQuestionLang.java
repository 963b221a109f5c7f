/*
 * Edits a question's text, name and help in every language listed in xam_language, plus each
 * answer option's value when the question is single- or multi-select. loadSection checks the
 * caller's role and looks up the question type ids and the question's own type. It also reads
 * per-language texts that fall back to the base question columns. dialogSection reads those result
 * sets to render one table row per language and one per answer option, with field ids built from
 * the language code. submitSection repeats the lookups, calls a save procedure per language and
 * answer, and updates the base row for the default language. It then turns the first non-zero
 * procedure result into a RES_ target that picks a message and a redirect.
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
 * Dialog with three sections sharing the role check, the language index and the same placeholder
 * names: LANG, P_QUESTION_ID, QUESTIONTYPE_ID, QT_SINGLE_SEL and QT_MULTI_SEL.
 */
public class XAMQuestionLang extends Dialog {

	protected void initialize() {
		setLegacyMode(false);
	}
	
	/**
	 * Position in this array is the column index into cTranslations: position 1 (nl) selects the
	 * Dutch column, position 2 (en) the English one, and position 0 lines up with the key column.
	 */
	static final private String[] cLanguages = new String[] {
		 null	 , "nl"	     , "en"     
	};

	/**
	 * Rows are read by number, e.g. cTranslations[1] for the save button and cTranslations[7] to
	 * [10] for the RES_0 to RES_3 messages. Inserting or reordering rows shifts every lookup after
	 * that point, and each row must keep one column per cLanguages entry.
	 */
	static final private String[][] cTranslations = new String[][] {
		{ "XAMQuestionLang.cap"	, "XAMQuestionLang.cap"	, "XAMQuestionLang.cap"},
		{"Save.cmd"	, "Opslaan"	, "Save"},
		{"Cancel.cmd"	, "Annuleer"	, "Cancel"},
		{"XAMQuestiontext.sn"	, "Formulering van de vraag"	, "Formulate question"},
		{"Name.sn"	, "Naam"	, "Name"},
		{"XAMQuestionHelp.sn"	, "Toelichting op de vraag"	, "Help text question"},
		{"XAMQuestionAnswerValue.sn"	, "Antwoordoptie"	, "Question answer"},
		{"XAM_MES_007"	, "form succesvol opgeslagen."	, "form succesvol opgeslagen."},
		{"XAM_MES_008"	, "Fout! form niet opgeslagen."	, "Fout! form niet opgeslagen."},
		{"XAM_MES_004"	, "Fout! Ingevoerde waarden te lang."	, "Fout! Ingevoerde waarden te lang."},
		{"XAM_MES_009"	, "Fout! form nog in gebruik."	, "Fout! form nog in gebruik."}
	};

	/**
	 * Set at the start of each section from the request's language and used as the column of every
	 * cTranslations lookup in that section.
	 */
	private int iLanguageIdx;
	/**
	 * Comma-separated role list from the dialog's role annotation; when it is null no role check
	 * is made.
	 */
	private String iAuthRoles;
	
	private static Logger log4j = Log4jUtil.createLogger();

	/**
	 * Builds the result sets the form is rendered from: type ids, the question's type, the
	 * language list and, per language, the texts and answer values.
	 */
	protected void loadSection() {

		// Roles are compared as whole comma-delimited entries. With roles "admin,editor", role
		// "editor" finds ",editor," inside ",admin,editor,", while "edit" does not, so a partial
		// name never passes. A null or empty current role is rejected before that test.
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " +  getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals(""))
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			if (!(("," + iAuthRoles + ",").contains("," + lRole + ",")))
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		}

		iLanguageIdx = getLanguageIdx(cLanguages);

		// Copies the LOCK_LIB and EXTERNAL_USERMANAGEMENT settings into LOCK_LIB and
		// LOCK_USERMANAGEMENT, with "true" given as the default of this assign.
		Assign assignLocks = newAssign();
		assignLocks.setDefault("true");
		assignLocks.start();
		assignLocks.assign("LOCK_LIB","" + resolve("%LOCK_LIB%",Dialog.ESCAPING.NONE) + "");
		assignLocks.assign("LOCK_USERMANAGEMENT","" + resolve("%EXTERNAL_USERMANAGEMENT%",Dialog.ESCAPING.NONE) + "");
		assignLocks.finish();

		// Each of the twelve queries under id questiontypes_l returns one QUESTIONTYPE_ID, looked
		// up by type name, under an alias such as QT_OPEN. Of these, QT_SINGLE_SEL and
		// QT_MULTI_SEL are the ones compared in this file, to decide whether answer options are
		// loaded.
		Sql qtOpenSql = newSql();
		qtOpenSql.setId("questiontypes_l");
		qtOpenSql.start();
		// The double-quoted alias keeps the exact upper-case name QT_OPEN, the form in which the
		// other type checks refer to these ids.
		qtOpenSql.append("SELECT QUESTIONTYPE_ID  " + "\"" + "QT_OPEN" + "\""  + "             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
		qtOpenSql.finish();

		Sql qtNumberSql = newSql();
		qtNumberSql.setId("questiontypes_l");
		qtNumberSql.start();
		qtNumberSql.append("SELECT QUESTIONTYPE_ID  " + "\"" + "QT_NUMBER" + "\""  + "           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
		qtNumberSql.finish();

		Sql qtDateSql = newSql();
		qtDateSql.setId("questiontypes_l");
		qtDateSql.start();
		qtDateSql.append("SELECT QUESTIONTYPE_ID  " + "\"" + "QT_DATE" + "\""  + "             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
		qtDateSql.finish();

		Sql qtTextSql = newSql();
		qtTextSql.setId("questiontypes_l");
		qtTextSql.start();
		qtTextSql.append("SELECT QUESTIONTYPE_ID  " + "\"" + "QT_TEXT" + "\""  + "             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
		qtTextSql.finish();

		Sql qtSingleSelSql = newSql();
		qtSingleSelSql.setId("questiontypes_l");
		qtSingleSelSql.start();
		qtSingleSelSql.append("SELECT QUESTIONTYPE_ID  " + "\"" + "QT_SINGLE_SEL" + "\""  + "       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
		qtSingleSelSql.finish();

		Sql qtMultiSelSql = newSql();
		qtMultiSelSql.setId("questiontypes_l");
		qtMultiSelSql.start();
		qtMultiSelSql.append("SELECT QUESTIONTYPE_ID  " + "\"" + "QT_MULTI_SEL" + "\""  + "        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
		qtMultiSelSql.finish();

		Sql qtAssessmentSql = newSql();
		qtAssessmentSql.setId("questiontypes_l");
		qtAssessmentSql.start();
		qtAssessmentSql.append("SELECT QUESTIONTYPE_ID  " + "\"" + "QT_ASSESSMENT" + "\""  + "       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'assessment'\n");
		qtAssessmentSql.finish();

		Sql qtSetSql = newSql();
		qtSetSql.setId("questiontypes_l");
		qtSetSql.start();
		qtSetSql.append("SELECT QUESTIONTYPE_ID  " + "\"" + "QT_SET" + "\""  + "              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
		qtSetSql.finish();

		Sql qtCommentSql = newSql();
		qtCommentSql.setId("questiontypes_l");
		qtCommentSql.start();
		qtCommentSql.append("SELECT QUESTIONTYPE_ID  " + "\"" + "QT_COMMENT" + "\""  + "          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
		qtCommentSql.finish();

		Sql qtDynamicLabelSql = newSql();
		qtDynamicLabelSql.setId("questiontypes_l");
		qtDynamicLabelSql.start();
		// DynamicLabel is matched with its capitals, unlike the other type names, which are all
		// lower case.
		qtDynamicLabelSql.append("SELECT QUESTIONTYPE_ID  " + "\"" + "QT_DYNAMICLABEL" + "\""  + "     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
		qtDynamicLabelSql.finish();

		Sql qtDocumentSql = newSql();
		qtDocumentSql.setId("questiontypes_l");
		qtDocumentSql.start();
		qtDocumentSql.append("SELECT QUESTIONTYPE_ID  " + "\"" + "QT_DOCUMENT" + "\""  + "         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
		qtDocumentSql.finish();

		Sql qtSingleSelQSql = newSql();
		qtSingleSelQSql.setId("questiontypes_l");
		qtSingleSelQSql.start();
		qtSingleSelQSql.append("SELECT QUESTIONTYPE_ID  " + "\"" + "QT_SINGLE_SEL_Q" + "\""  + "     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
		qtSingleSelQSql.finish();

		// keep the question id for the next request
		Assign assignQuestionId = newAssign();
		// Flash scope carries the value only into the following request.
		assignQuestionId.setScope("flash");
		assignQuestionId.start();
		assignQuestionId.assign("P_QUESTION_ID","" + resolve("%P_QUESTION_ID%",Dialog.ESCAPING.NONE) + "");
		assignQuestionId.finish();

		// Returns the question's QUESTIONTYPE_ID, which the select-type checks below compare. The
		// request's question id is bound as a parameter rather than pasted into the SQL text.
		Sql questionTypeLookupSql = newSql();
		questionTypeLookupSql.start();
		questionTypeLookupSql.append("select\n");
		questionTypeLookupSql.append("question_id,\n");
		questionTypeLookupSql.append("QUESTIONTYPE_ID\n");
		questionTypeLookupSql.addParameters(resolve("%" + "P_QUESTION_ID" + "%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		questionTypeLookupSql.append("from xam_question where question_id = kp_util.sanatizenumber(?)\n");
		questionTypeLookupSql.finish();

        //load languages
		Sql languageSql = newSql();
		// The lang rows drive the loop below and the row loop in dialogSection; order by 1 sorts
		// them by language code.
		languageSql.setId("lang");
		languageSql.start();
		languageSql.append("select lang from xam_language order by 1\n");
		languageSql.finish();

		// Inside this loop %LANG% resolves to the current row's code, and the ids of the
		// per-language queries are built from it.
		Loop languageLoop = newLoop();
		languageLoop.setOver("lang");
		languageLoop.start();
		while (languageLoop.isTrue()) {

			Sql questionTextSql = newSql();
			// Id becomes e.g. nl_question, the name dialogSection loops over for that language.
			questionTextSql.setId("" + resolve("%LANG%",Dialog.ESCAPING.NONE) + "_question");
			questionTextSql.start();
			questionTextSql.append( "select\n" );
			// nvl falls back to the base column when no translation row exists, so a language
			// without a translation shows the default text.
			questionTextSql.append( "nvl(ql.question_text, q.question_text) \"question_text\",\n" );
			questionTextSql.append( "nvl(ql.question_name, q.question_name) \"question_name\",\n" );
			questionTextSql.append( "nvl(ql.question_help, q.question_help) \"question_help\"\n" );
			questionTextSql.append( "from xam_question q\n" );
			// Parameters bind in the order they are added. LANG fills the join's ? and
			// P_QUESTION_ID the where's ?, so swapping these two calls would swap the values.
			questionTextSql.addParameters(resolve("%" + "LANG" + "%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			questionTextSql.append( "left outer join xam_question_lang ql on ql.question_id = q.question_id and ql.lang = ?\n" );
			questionTextSql.addParameters(resolve("%" + "P_QUESTION_ID" + "%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			questionTextSql.append( "where q.question_id = kp_util.sanatizenumber(?)\n" );
			questionTextSql.finish();

			// Answer options are loaded only for single- and multi-select questions. The test
			// compares resolved strings, so both sides must resolve to the same text form of the
			// id.
			if (resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_SINGLE_SEL%")) || resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_MULTI_SEL%"))){
				Sql questionAnswerTextSql = newSql();
				// Id becomes e.g. nl_questionanswer; each row carries questionanswer_id and the
				// translated or base value, bound in the same join-then-where order as above.
				questionAnswerTextSql.setId("" + resolve("%LANG%",Dialog.ESCAPING.NONE) + "_questionanswer");
				questionAnswerTextSql.start();
				questionAnswerTextSql.append( "select\n" );
				questionAnswerTextSql.append( "q.questionanswer_id,\n" );
				questionAnswerTextSql.append( "nvl(ql.questionanswer_value, q.questionanswer_value) \"questionanswer_value\"\n" );
				questionAnswerTextSql.append( "from xam_questionanswer q\n" );
				questionAnswerTextSql.addParameters(resolve("%" + "LANG" + "%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				questionAnswerTextSql.append( "left outer join xam_questionanswer_lang ql on ql.questionanswer_id = q.questionanswer_id and ql.lang = ?\n" );
				questionAnswerTextSql.addParameters(resolve("%" + "P_QUESTION_ID" + "%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				questionAnswerTextSql.append( "where q.question_id = kp_util.sanatizenumber(?)\n" );
				questionAnswerTextSql.finish();
			}
		}
		languageLoop.finish();
	}

	/**
	 * Renders the edit form as a diag XML document. It runs no queries: the lang, <LANG>_question
	 * and <LANG>_questionanswer result sets, QUESTIONTYPE_ID and the QT_ ids it reads are those
	 * that loadSection creates.
	 */
	protected void dialogSection() {

		// Same whole-entry role check as in loadSection, so this section also rejects a missing or
		// unlisted role.
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " +  getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals(""))
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			if (!(("," + iAuthRoles + ",").contains("," + lRole + ",")))
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		}

		// Must precede the first cTranslations lookup below; the diag name attribute uses row 0.
		iLanguageIdx = getLanguageIdx(cLanguages);

		print("<diag revision=\"$Revision: 1.1 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" klantlogo=\"");
		print(resolve("%COMM_LOGO%"));
		print("\" id=\"");
		print(resolve("%cddid%"));
		print("\" css=\"");                                                             
		// The stylesheet is chosen by mode: a cmode value M makes this resolve %M_CSS%.
		print(resolve("%" + resolve("%cmode%") + "_CSS%"));
		print("\" user=\"");
		print(resolve("%cusername%"));
		print("\" base=\"");
		print(resolve("%DD_PUB_BASE_URL%"));
		print("/\" sub_base=\"");
		print(resolve("%DD_SUB_NAME%"));
		print("\">");

// command buttons
		print("<attrset>");
		// Its id, save, is the target value submitSection tests before making any save call.
		print("<attr fieldtype=\"submit_button\" id=\"save\" button_label=\"" + cTranslations[1][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">");
		print("</attr>");

		// The cancel button does not submit; its link is DD_URL followed by =XAMQuestionOverview.
		print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" + cTranslations[2][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">");
		print("<content>");
		print(resolve("%DD_URL%"));
		print("=XAMQuestionOverview");
		print("</content>");
		print("</attr>");
		print("</attrset>");

		print("<attrset>");
    /* feedback */
		print("<attr id=\"FDBACK_OK\" fieldtype=\"feedbackoktext\" fspan=\"1\" align=\"center\">");
		print("<content>"); 
		print(resolve("%FEEDBACK_OK%"));
		print("</content>");
		print("</attr>");

		print("<attr id=\"FDBACK_ERROR\" fieldtype=\"feedbackerrortext\" fspan=\"1\" align=\"center\">");
		print("<content>"); 
		// submitSection's error redirect passes its message back here in FEEDBACK_ERROR. The
		// success redirect goes to the overview dialog, so FEEDBACK_OK is filled here only if the
		// request itself brings it.
		print(resolve("%FEEDBACK_ERROR%"));
		print("</content>");
    print("</attr>");
    print("</attrset>");
        
		print("<attrset>");
		// The first item is the header row: an empty flag column and three translated labels.
		// After it comes one item per language and, for select questions, one per answer option.
		print("<attr fieldtype=\"table_list\">");
		print("<item value=\"labels\">");
		print("<label width=\"20px\">"); 
		print("</label>");
		print("<label width=\"150px;\">"); 
		print("" + cTranslations[3][iLanguageIdx] + "");
		print("</label>");
		print("<label width=\"150px;\">"); 
		print("" + cTranslations[4][iLanguageIdx] + "");
		print("</label>");
		print("<label width=\"150px;\">"); 
		print("" + cTranslations[5][iLanguageIdx] + "");
		print("</label>");
		print("</item>");

		Loop languageLoop = newLoop();
		languageLoop.setOver("lang");
		languageLoop.start();
		while (languageLoop.isTrue()) {
			// Item value is the language code, and the flag image path is images/flags/<code>.png.
			print("<item value=\"");
			print(resolve("%LANG%"));
			print("\">");
			print("<label image=\"images/flags/");
			print(resolve("%LANG%"));
			print(".png\">");
			print("</label>");

			print("<label attrset=\"true\">"); 
			// Field id is built from the language code, e.g. nl_TEXT. submitSection reads the
			// posted value back through %%LANG%_TEXT%, so the two naming schemes must stay in
			// step.
			print("<attr fieldtype=\"textarea\" cols=\"25\" rows=\"4\" id=\"");
			print(resolve("%LANG%"));
			print("_TEXT\" fspan=\"1\" validate=\"length|1|500\">");
			// Walks this language's question rows to fill the textarea. If no row comes back, the
			// textarea gets no content element.
			Loop questionTextLoop = newLoop();
			questionTextLoop.setOver("" + resolve("%LANG%") + "_question");
			questionTextLoop.start();
			while (questionTextLoop.isTrue()) {
				print("<content>"); 
				print(resolve("%question_text%"));
				print("</content>");
			}
			questionTextLoop.finish();

			print("</attr>");
			print("</label>"); 

			print("<label attrset=\"true\">"); 
			print("<attr fieldtype=\"textarea\" cols=\"25\" rows=\"4\" id=\"");
			print(resolve("%LANG%"));
			print("_NAME\" fspan=\"1\" validate=\"length|1|500\">");
			// The same result set is read again for the name column; each field opens its own loop
			// over it.
			Loop questionNameLoop = newLoop();
			questionNameLoop.setOver("" + resolve("%LANG%") + "_question");
			questionNameLoop.start();
			while (questionNameLoop.isTrue()) {
				print("<content>"); 
				print(resolve("%question_name%"));
				print("</content>");
			}
			questionNameLoop.finish();
			print("</attr>");
			print("</label>"); 

			print("<label attrset=\"true\">"); 
			print("<attr fieldtype=\"textarea\" cols=\"25\" rows=\"4\" id=\"");
			print(resolve("%LANG%"));
			print("_HELP\" fspan=\"1\" validate=\"length|1|500\">");
			// Third pass over the same rows, for the help text posted back as e.g. nl_HELP.
			Loop questionHelpLoop = newLoop();
			questionHelpLoop.setOver("" + resolve("%LANG%") + "_question");
			questionHelpLoop.start();
			while (questionHelpLoop.isTrue()) {
				print("<content>"); 
				print(resolve("%question_help%"));
				print("</content>");
			}
			questionHelpLoop.finish();
			print("</attr>");
			print("</label>"); 

			print("</item>");

			// Answer rows are emitted right after their language's item, so each language's
			// options sit directly under its texts.
			if (resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_SINGLE_SEL%")) || resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_MULTI_SEL%"))){

				Loop questionAnswerLoop = newLoop();
				questionAnswerLoop.setOver("" + resolve("%LANG%") + "_questionanswer");
				questionAnswerLoop.start();
				while (questionAnswerLoop.isTrue()) {

					// Item value and field id combine language and answer id, e.g. nl_12 and
					// nl_12_value. submitSection rebuilds this name with
					// %%LANG%_%QUESTIONANSWER_ID%_value%.
					print("<item value=\"");
					print(resolve("%LANG%"));
					print("_");
					print(resolve("%QUESTIONANSWER_ID%"));
					print("\">");

					print("<label>");
					print("</label>");

					print("<label>"); 
					print("" + cTranslations[6][iLanguageIdx] + "");
					print("</label>");

					print("<label attrset=\"true\">"); 
					print("<attr fieldtype=\"text\" id=\"");
					print(resolve("%LANG%"));
					print("_");
					print(resolve("%QUESTIONANSWER_ID%"));
					print("_value\" size=\"50\" validate=\"length|1|254|bok\">");
					print("<content>"); 
					print(resolve("%questionanswer_value%"));
					print("</content>");
					print("</attr>");
					print("</label>");

					print("<label>");
					print("</label>");

					print("</item>");   
				}
				questionAnswerLoop.finish();

			}

		}
		languageLoop.finish();
		// Closes the table_list attr and the attrset opened before the header row.
		print("</attr>");
		print("</attrset>");

		print("</diag>");
	}

	/**
	 * Reads P_RESULT, which the preceding save call wrote as its OUT value, and keeps the earlier
	 * result unless that is null or "0". Traced over results 0, 2, 3: null gives "0", "0" gives
	 * "2", then "2" is kept. The first non-zero code wins, and later results cannot hide it.
	 */
	private String keepFirstError(String aResult) {
		String lRes = resolve("%P_RESULT%",Dialog.ESCAPING.NONE);
		return (aResult == null || "0".equals(aResult)) ? lRes : aResult;
	}

	/**
	 * Stores the posted texts and answer values for every language when the target is save, then
	 * maps the combined result to a message and a redirect. lResult holds the running result
	 * across all save calls in both loops.
	 */
	protected void submitSection() {
		String lResult = null;

		// Same role check again, run before any save procedure is called.
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " +  getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals(""))
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			if (!(("," + iAuthRoles + ",").contains("," + lRole + ",")))
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		}

		// Needed for the MSG lookups near the end, which read cTranslations[7] to [10].
		iLanguageIdx = getLanguageIdx(cLanguages);

		// Repeats the twelve type-id lookups under id questiontypes_s, because the select-type
		// check in the loop below needs QT_SINGLE_SEL and QT_MULTI_SEL.
		Sql qtOpenSql = newSql();
		qtOpenSql.setId("questiontypes_s");
		qtOpenSql.start();
		qtOpenSql.append("SELECT QUESTIONTYPE_ID  " + "\"" + "QT_OPEN" + "\""  + "             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
		qtOpenSql.finish();

		Sql qtNumberSql = newSql();
		qtNumberSql.setId("questiontypes_s");
		qtNumberSql.start();
		qtNumberSql.append("SELECT QUESTIONTYPE_ID  " + "\"" + "QT_NUMBER" + "\""  + "           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
		qtNumberSql.finish();

		Sql qtDateSql = newSql();
		qtDateSql.setId("questiontypes_s");
		qtDateSql.start();
		qtDateSql.append("SELECT QUESTIONTYPE_ID  " + "\"" + "QT_DATE" + "\""  + "             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
		qtDateSql.finish();

		Sql qtTextSql = newSql();
		qtTextSql.setId("questiontypes_s");
		qtTextSql.start();
		qtTextSql.append("SELECT QUESTIONTYPE_ID  " + "\"" + "QT_TEXT" + "\""  + "             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
		qtTextSql.finish();

		Sql qtSingleSelSql = newSql();
		qtSingleSelSql.setId("questiontypes_s");
		qtSingleSelSql.start();
		qtSingleSelSql.append("SELECT QUESTIONTYPE_ID  " + "\"" + "QT_SINGLE_SEL" + "\""  + "       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
		qtSingleSelSql.finish();

		Sql qtMultiSelSql = newSql();
		qtMultiSelSql.setId("questiontypes_s");
		qtMultiSelSql.start();
		qtMultiSelSql.append("SELECT QUESTIONTYPE_ID  " + "\"" + "QT_MULTI_SEL" + "\""  + "        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
		qtMultiSelSql.finish();

		Sql qtAssessmentSql = newSql();
		qtAssessmentSql.setId("questiontypes_s");
		qtAssessmentSql.start();
		qtAssessmentSql.append("SELECT QUESTIONTYPE_ID  " + "\"" + "QT_ASSESSMENT" + "\""  + "       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'assessment'\n");
		qtAssessmentSql.finish();

		Sql qtSetSql = newSql();
		qtSetSql.setId("questiontypes_s");
		qtSetSql.start();
		qtSetSql.append("SELECT QUESTIONTYPE_ID  " + "\"" + "QT_SET" + "\""  + "              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
		qtSetSql.finish();

		Sql qtCommentSql = newSql();
		qtCommentSql.setId("questiontypes_s");
		qtCommentSql.start();
		qtCommentSql.append("SELECT QUESTIONTYPE_ID  " + "\"" + "QT_COMMENT" + "\""  + "          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
		qtCommentSql.finish();

		Sql qtDynamicLabelSql = newSql();
		qtDynamicLabelSql.setId("questiontypes_s");
		qtDynamicLabelSql.start();
		qtDynamicLabelSql.append("SELECT QUESTIONTYPE_ID  " + "\"" + "QT_DYNAMICLABEL" + "\""  + "     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
		qtDynamicLabelSql.finish();

		Sql qtDocumentSql = newSql();
		qtDocumentSql.setId("questiontypes_s");
		qtDocumentSql.start();
		qtDocumentSql.append("SELECT QUESTIONTYPE_ID  " + "\"" + "QT_DOCUMENT" + "\""  + "         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
		qtDocumentSql.finish();

		Sql qtSingleSelQSql = newSql();
		qtSingleSelQSql.setId("questiontypes_s");
		qtSingleSelQSql.start();
		qtSingleSelQSql.append("SELECT QUESTIONTYPE_ID  " + "\"" + "QT_SINGLE_SEL_Q" + "\""  + "     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
		qtSingleSelQSql.finish();

		// Supplies QUESTIONTYPE_ID for the select-type check, bound by question id as in
		// loadSection.
		Sql questionTypeLookupSql = newSql();
		questionTypeLookupSql.start();
		questionTypeLookupSql.append("select\n");
		questionTypeLookupSql.append("question_id,\n");
		questionTypeLookupSql.append("QUESTIONTYPE_ID\n");
		questionTypeLookupSql.addParameters(resolve("%" + "P_QUESTION_ID" + "%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		questionTypeLookupSql.append("from xam_question where question_id = kp_util.sanatizenumber(?)\n");
		questionTypeLookupSql.finish();

		// Same language list as loadSection; each row is one pass of the save loop.
		Sql languageSql = newSql();
		languageSql.setId("lang");
		languageSql.start();
		languageSql.append("select lang from xam_language order by 1\n");
		languageSql.finish();

		Loop languageLoop = newLoop();
		languageLoop.setOver("lang");
		languageLoop.start();
		while (languageLoop.isTrue()) {

			// The target is tested for every language. When it is not save, no procedure is called
			// and lResult stays null.
			if (",save,".contains("," + getTarget() + ",")){
				Sql saveLangSql = newSql();
				saveLangSql.start();
				// The OUT parameter is added first because it fills the leading ? of { ? = call
				// ... }. The IN values then follow the remaining ?s in order: question id,
				// language, text, name, help.
				saveLangSql.addParameters("P_RESULT",Sql.InOutType.OUT,Sql.SqlOutType.NUM);
				saveLangSql.append("{ ? = call\n");
				saveLangSql.append("xam_questions.question_savelang(\n");
				saveLangSql.addParameters(resolve("%" + "P_QUESTION_ID" + "%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				saveLangSql.append("kp_util.sanatizenumber(?),\n");
				saveLangSql.addParameters(resolve("%" + "LANG" + "%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				saveLangSql.append("?,\n");
				// %%LANG%_TEXT% nests the language code, so for nl it reads the posted nl_TEXT
				// textarea.
				saveLangSql.addParameters(resolve("%%LANG%_TEXT%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				saveLangSql.append("?,\n");
				saveLangSql.addParameters(resolve("%%LANG%_NAME%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				saveLangSql.append("?,\n");
				saveLangSql.addParameters(resolve("%%LANG%_HELP%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				saveLangSql.append("?) }\n");
				saveLangSql.finish();
				// Placed after finish, so P_RESULT holds this call's result when keepFirstError
				// reads it.
				lResult = keepFirstError(lResult);
			}

			// Only the default language's row also overwrites the base columns of xam_question,
			// which loadSection's nvl fallbacks show for languages without a translation. This
			// update's outcome does not enter lResult.
			if (resolve("%LANG%").equals(resolve("%defaultlanguage%")) && ",save,".contains("," + getTarget() + ",")) {
				Sql updateQuestionSql = newSql();
				updateQuestionSql.start();
				updateQuestionSql.append("update xam_question\n");
				// The three text values are added before the set clause and the id after it,
				// matching the ? order: text, name, help, then the where id.
				updateQuestionSql.addParameters(resolve("%%LANG%_TEXT%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				updateQuestionSql.addParameters(resolve("%%LANG%_NAME%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				updateQuestionSql.addParameters(resolve("%%LANG%_HELP%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				updateQuestionSql.append("set question_text = ?, question_name = ?, question_help = ?\n");
				updateQuestionSql.addParameters(resolve("%" + "P_QUESTION_ID" + "%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				updateQuestionSql.append("where question_id = kp_util.sanatizenumber(?)\n");
				updateQuestionSql.finish();
			}

			// The answer ids are queried again on each language pass under the same id
			// questionanswer, and that language's save loop walks them.
			if (resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_SINGLE_SEL%")) || resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_MULTI_SEL%"))){

				Sql questionAnswerSql = newSql();
				questionAnswerSql.setId("questionanswer");
				questionAnswerSql.start();
				questionAnswerSql.append( "select\n" );
				questionAnswerSql.append( "q.questionanswer_id\n" );
				questionAnswerSql.append( "from xam_questionanswer q\n" );
				questionAnswerSql.addParameters(resolve("%" + "P_QUESTION_ID" + "%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				questionAnswerSql.append( "where q.question_id = kp_util.sanatizenumber(?)\n" );
				questionAnswerSql.finish();
				Loop questionAnswerLoop = newLoop();
				questionAnswerLoop.setOver("questionanswer");
				questionAnswerLoop.start();
				while (questionAnswerLoop.isTrue()) {

					if (",save,".contains("," + getTarget() + ",")){
						Sql saveAnswerLangSql = newSql();
						saveAnswerLangSql.start();
						saveAnswerLangSql.addParameters("P_RESULT",Sql.InOutType.OUT,Sql.SqlOutType.NUM);
						saveAnswerLangSql.append("{ ? = call\n");
						saveAnswerLangSql.append("xam_questions.questionanswer_savelang(\n");
						// %questionanswer_id% is the current answer row's id. The posted field
						// name is rebuilt from the language and this id, e.g. nl_12_value.
						saveAnswerLangSql.addParameters(resolve("%" + "questionanswer_id" + "%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
						saveAnswerLangSql.append("kp_util.sanatizenumber(?),\n");
						saveAnswerLangSql.addParameters(resolve("%" + "LANG" + "%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
						saveAnswerLangSql.append("?,\n");
						saveAnswerLangSql.addParameters(resolve("%%LANG%_%QUESTIONANSWER_ID%_value%",Dialog.ESCAPING.NONE), Sql.InOutType.IN);
						saveAnswerLangSql.append("?) }\n");
						saveAnswerLangSql.finish();
						// Folds this answer's result into the same first-non-zero rule as the
						// question saves.
						lResult = keepFirstError(lResult);
					}

				}
				questionAnswerLoop.finish();
			}

		}
		languageLoop.finish();

		// The assign carries RES_1 as its default, and RES_1 leads to message row 8 and the error
		// redirect.
		if (",save,".contains("," + getTarget() + ",")){
			Assign assignTarget = newAssign();
			assignTarget.setDefault("RES_1");
			assignTarget.start();
			// lResult keeps the first non-zero P_RESULT of the save calls in the loops above, or
			// 0 if every call returned 0. A result of 0 gives target RES_0 and the success redirect.
			// A result of 2 gives RES_2 and the "values too long" message. An empty result gives
			// plain RES_, which only the error redirect below matches.
			assignTarget.assign("target","RES_" + (lResult == null ? resolve("%P_RESULT%",Dialog.ESCAPING.NONE) : lResult) + "");
			assignTarget.finish();
		}

		// Each code picks one message row in the current language column: RES_0 row 7, RES_1 row
		// 8, RES_2 row 9, RES_3 row 10. Any other code, plain RES_ included, sets no MSG here.
		if (",RES_0,".contains("," + getTarget() + ",")){
			Assign assignMsg0 = newAssign();
			assignMsg0.start();
			assignMsg0.assign("MSG","" + cTranslations[7][iLanguageIdx] + "");
			assignMsg0.finish();
		}
		if (",RES_1,".contains("," + getTarget() + ",")){
			Assign assignMsg1 = newAssign();
			assignMsg1.start();
			assignMsg1.assign("MSG","" + cTranslations[8][iLanguageIdx] + "");
			assignMsg1.finish();
		}

		if (",RES_2,".contains("," + getTarget() + ",")){
			Assign assignMsg2 = newAssign();
			assignMsg2.start();
			assignMsg2.assign("MSG","" + cTranslations[9][iLanguageIdx] + "");
			assignMsg2.finish();
		}
		if (",RES_3,".contains("," + getTarget() + ",")){
			Assign assignMsg3 = newAssign();
			assignMsg3.start();
			assignMsg3.assign("MSG","" + cTranslations[10][iLanguageIdx] + "");
			assignMsg3.finish();
		}
		// Error codes, the empty RES_ included, reload this dialog with the question id and the
		// message as URL-escaped parameters, so FEEDBACK_ERROR shows above the form. A code
		// outside RES_ to RES_3 matches neither redirect, and the section ends without one.
		if (",RES_,RES_1,RES_2,RES_3,".contains("," + getTarget() + ",")){
			Redirect redirectError = newRedirect();
			redirectError.start();
			redirectError.append("cddid=XAMQuestionLang" + "&" + "P_QUESTION_ID" + "=" + resolve("%" + "P_QUESTION_ID" + "%",Dialog.ESCAPING.URL) + "&" + "FEEDBACK_ERROR" + "=" + resolve("%" + "MSG" + "%",Dialog.ESCAPING.URL) + "&");
			redirectError.finish();
			return;
		}
		// Success goes to the question overview with the message in FEEDBACK_OK instead of
		// reloading this dialog.
		if (",RES_0,".contains("," + getTarget() + ",")){
			Redirect redirectOk = newRedirect();
			redirectOk.start();
			redirectOk.append("cddid=XAMQuestionOverview" + "&" + "FEEDBACK_OK" + "=" + resolve("%" + "MSG" + "%",Dialog.ESCAPING.URL) + "&");
			redirectOk.finish();
			return;
		}
	}
}
