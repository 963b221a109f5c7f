/*
 * Builds the XML for a 3D pie chart that breaks down how one subject scores against one filter.
 * loadSection first runs an optional role check and sets two lock flags. It then registers queries
 * for question-type ids, the per-question match rows (stmt_2), the maximum and unmet score
 * (stmt_4, built from stmt_2's rows) and the subject's description (stmt_6). dialogSection repeats
 * the role check and prints the chart. It reads the column aliases those queries define, so it
 * depends on them being loaded first. Each section reassigns iAuthRoles and iLanguageIdx itself
 * instead of relying on an earlier section.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class XAMMatchSearchSubjectDetailChart extends Dialog {

	/** Multi-Language support: Index of the session's language */
	private int iLanguageIdx;

	/** Authorization: Authorized roles for this dialog. */
	private String iAuthRoles;

	/** Logging */
	private static Logger log4j = Log4jUtil.createLogger();

	// -----------------------------------------------------------------------
	/**
	 * Initialize dialog.
	 *
	 */
	protected void initialize() {
		setLegacyMode(false);
	}

	// -----------------------------------------------------------------------
	/**
	 * Load the dialog conditions, and perform the load steps.
	 *
	 */
	protected void loadSection() {

		/** Authorization: Extract role information */
		iAuthRoles = getAnnotation("role");
		// The role check runs only when the dialog carries a "role" annotation; without one, every
		// caller gets through.
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			// A missing or empty session role is rejected before the membership test, with its own
			// message.
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			// Wrapping both sides in commas makes this a whole-name match: roles "admin,editor"
			// becomes ",admin,editor,", so "editor" matches but "edit" does not. Spaces are not
			// trimmed, so "admin, editor" would not match "editor".
			if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}

		// Determine user selected language.
		iLanguageIdx = getLanguageIdx(cLanguages);

		// The lock flags get a default of "true" before start(). Note that LOCK_USERMANAGEMENT
		// takes its value from the EXTERNAL_USERMANAGEMENT variable, not from a variable of its
		// own name.
		Assign lockAssign = newAssign();
		lockAssign.setDefault("true");
		lockAssign.start();
		lockAssign.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE) + "");
		lockAssign.assign("LOCK_USERMANAGEMENT", "" + resolve("%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE) + "");
		lockAssign.finish();

		// Twelve single-row lookups turn question-type names into ids, each exposed under its own
		// QT_ alias. The names are matched exactly, including the mixed case of 'DynamicLabel'. Of
		// these aliases, only QT_MULTI_SEL is read in this class, by stmt_4.
		Sql qtOpenSql = newSql();// app statement
		qtOpenSql.setId("questiontypes_l");
		qtOpenSql.start();
		qtOpenSql.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             "+
				"FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
		qtOpenSql.finish();

		Sql qtNumberSql = newSql();// app statement
		qtNumberSql.setId("questiontypes_l");
		qtNumberSql.start();
		qtNumberSql.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           "+
				"FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
		qtNumberSql.finish();

		Sql qtDateSql = newSql();// app statement
		qtDateSql.setId("questiontypes_l");
		qtDateSql.start();
		qtDateSql.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             "+
				"FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
		qtDateSql.finish();

		Sql qtTextSql = newSql();// app statement
		qtTextSql.setId("questiontypes_l");
		qtTextSql.start();
		qtTextSql.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             "+
				"FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
		qtTextSql.finish();

		Sql qtSingleSelSql = newSql();// app statement
		qtSingleSelSql.setId("questiontypes_l");
		qtSingleSelSql.start();
		qtSingleSelSql.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       "+
				"FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
		qtSingleSelSql.finish();

		Sql qtMultiSelSql = newSql();// app statement
		qtMultiSelSql.setId("questiontypes_l");
		qtMultiSelSql.start();
		qtMultiSelSql.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        "+
				"FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
		qtMultiSelSql.finish();

		Sql qtAssessmentSql = newSql();// app statement
		qtAssessmentSql.setId("questiontypes_l");
		qtAssessmentSql.start();
		qtAssessmentSql.append("SELECT QUESTIONTYPE_ID  \"QT_ASSESSMENT\"       "+
				"FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'assessment'\n");
		qtAssessmentSql.finish();

		Sql qtSetSql = newSql();// app statement
		qtSetSql.setId("questiontypes_l");
		qtSetSql.start();
		qtSetSql.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              "+
				"FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
		qtSetSql.finish();

		Sql qtCommentSql = newSql();// app statement
		qtCommentSql.setId("questiontypes_l");
		qtCommentSql.start();
		qtCommentSql.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          "+
				"FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
		qtCommentSql.finish();

		Sql qtDynamicLabelSql = newSql();// app statement
		qtDynamicLabelSql.setId("questiontypes_l");
		qtDynamicLabelSql.start();
		qtDynamicLabelSql.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     "+
				"FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
		qtDynamicLabelSql.finish();

		Sql qtDocumentSql = newSql();// app statement
		qtDocumentSql.setId("questiontypes_l");
		qtDocumentSql.start();
		qtDocumentSql.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         "+
				"FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
		qtDocumentSql.finish();

		Sql qtSingleSelQSql = newSql();// app statement
		qtSingleSelQSql.setId("questiontypes_l");
		qtSingleSelQSql.start();
		qtSingleSelQSql.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     "+
				"FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
		qtSingleSelQSql.finish();

		// stmt_2 yields one row per matched question: text, given answer and score. It is sorted
		// by score, highest first, and that order drives both chart loops and the "- ?" terms of
		// stmt_4.
		Sql matchDetailSql = newSql();// app statement
		matchDetailSql.setId("stmt_2");
		matchDetailSql.start();
		matchDetailSql.append("SELECT\n");
		matchDetailSql.append("QUESTION_ID QUESTION_ID_S,\n");
		matchDetailSql.append("QUESTION_TEXT QUESTION_TEXT_S,\n");
		matchDetailSql.append("QUESTION_ANSWER QUESTION_ANSWER_S,\n");
		matchDetailSql.append("SCORE QUESTION_SCORE_S\n");
		// Parameters bind in the order they are added, so the subject id goes before the filter
		// id, matching the two placeholders of XAM_GET_MATCHDETAIL.
		matchDetailSql.addParameters(resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		matchDetailSql.addParameters(resolve("%P_FILTER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		matchDetailSql.append("FROM TABLE(XAM_GET_MATCHDETAIL(?,?))\n");
		matchDetailSql.append("ORDER BY SCORE DESC\n");
		matchDetailSql.finish();
		
		// stmt_4 returns MAX_SCORE_S, the most a subject can score on this filter, and
		// NOT_SCORE_S, that maximum minus every score in stmt_2. The "- 0" keeps the expression
		// valid when stmt_2 has no rows, and NOT_SCORE_S then equals the maximum.
		Sql maxScoreSql = newSql();// app statement
		maxScoreSql.setId("stmt_4");
		maxScoreSql.start();
		maxScoreSql.append("select\n");
		maxScoreSql.append("sum(score) MAX_SCORE_S,\n");
		maxScoreSql.append("sum(score) - 0\n");
		// This loop runs at load time over the already finished stmt_2, adding one "- ?" term and
		// one bound score per match row. Example: a maximum of 15 with row scores 8 and 4 gives
		// "sum(score) - 0 - ? - ?", which is 15 - 0 - 8 - 4 = 3.
		Loop scoreLoop = newLoop();// Loop for statement
		scoreLoop.setOver("stmt_2");
		scoreLoop.start();// Begin loop over Statement stmt_2
		while (scoreLoop.isTrue()) {
		maxScoreSql.addParameters(resolve("%QUESTION_SCORE_S%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		maxScoreSql.append("- ?\n");
		}// end loop statement
		scoreLoop.finish();
		maxScoreSql.append("NOT_SCORE_S\n");
		maxScoreSql.append("from ( select\n");
		maxScoreSql.append("case\n");
		// This parameter is added after the loop's scores and before the filter id, because
		// binding follows the order in which the placeholders appear in the text.
		maxScoreSql.addParameters(resolve("%QT_MULTI_SEL%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		// Per filter question, a multi_sel question contributes the sum of all its option scores,
		// since several options can be chosen. Any other type contributes only its highest option
		// score. Example: options 2 and 3 give 5 for multi_sel but 3 otherwise.
		maxScoreSql.append("when q.questiontype_id = ? then sum(fs.score)\n");
		maxScoreSql.append("else max(fs.score)\n");
		maxScoreSql.append("end score\n");
		maxScoreSql.append("from xam_filter_score fs, xam_question q\n");
		maxScoreSql.addParameters(resolve("%P_FILTER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		maxScoreSql.append("where fs.question_id = q.question_id and fs.filter_id = ?\n");
		maxScoreSql.append("group by fs.question_id, q.questiontype_id )\n");
		maxScoreSql.finish();

		// stmt_6 supplies SUBJECT_DESC_S, which dialogSection prints as the large rotated text
		// beside the chart.
		Sql subjectDescSql = newSql();// app statement
		subjectDescSql.setId("stmt_6");
		subjectDescSql.start();
		subjectDescSql.append("SELECT\n");
		subjectDescSql.append("SUBJECT_DESCRIPTION SUBJECT_DESC_S\n");
		subjectDescSql.append("FROM XAM_SUBJECT\n");
		subjectDescSql.addParameters(resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		subjectDescSql.append("WHERE SUBJECT_ID = ?\n");
		subjectDescSql.finish();

	}

	// -----------------------------------------------------------------------
	/**
	 * Load the dialog conditions, and perform the dialog steps.
	 *
	 */
	protected void dialogSection() {

		/** Authorization: Extract role information */
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}

		// Determine user selected language.
		iLanguageIdx = getLanguageIdx(cLanguages);

		// The css attribute resolves a variable whose name is built from cmode. The detail
		// dialog's chart URL passes cmode=chart, so this resolves %chart_CSS%.
		print("<diag");
		print(" revision=\""); // $NON-NLS-1$
		print("$Re" + "vision: 1.1 $"); // $NON-NLS-1$
		print("\"");
		print(" klantlogo=\""); // $NON-NLS-1$
		print(resolve("%COMM_LOGO%"));
		print("\"");// End of action statement
		print(" id=\"");
		print(resolve("%cddid%"));
		print("\"");
		print(" css=\"");
		print(resolve("%" + resolve("%cmode%") + "_CSS%"));
		print("\"");
		print(" user=\"");
		print(resolve("%cusername%"));
		print("\"");
		print(" base=\"");
		print(resolve("%DD_PUB_BASE_URL%"));
		print("/\""); // End of action statement
		print(" sub_base=\"");
		print(resolve("%DD_SUB_NAME%"));
		print("\">");
		// The two print calls that follow emit "3d pie" as one chart type value.
		print("<chart>");
		print("<chart_type>");
		print("3d");
		print(" ");
		print("pie");
		print("</chart_type>");

		print("<chart_pref");
		print(" rotation_x=\"60\"");
		print(" point_size=\"8\"");
		print(" fill_shape=\"1\">");// End of action statement

		print("</chart_pref>");

		print("<chart_rect");
		print(" x=\"100\"");
		print(" y=\"10\"");
		print(" width=\"200\"");
		print(" height=\"200\"");
		print(" positive_alpha=\"0\">");// End of action statement

		print("</chart_rect>");

		print("<chart_transition");
		print(" type=\"dissolve\"");
		print(" delay=\"0.1\"");
		print(" duration=\"0.8\"");
		print(" order=\"category\">");// End of action statement

		print("</chart_transition>");

		print("<chart_value");
		print(" as_percentage=\"1\"");
		print(" size=\"9\"");
		print(" color=\"000000\"");
		print(" alpha=\"85\">");// End of action statement

		print("</chart_value>");

		print("<legend_label");
		print(" layout=\"vertical\"");
		print(" bullet=\"square\"");
		print(" size=\"11\"");
		print(" color=\"000000\"");
		print(" alpha=\"85\">");// End of action statement

		print("</legend_label>");

		print("<legend_rect");
		print(" x=\"350\"");
		print(" y=\"15\"");
		print(" width=\"20\"");
		print(" height=\"90\"");
		print(" margin=\"3\"");
		print(" fill_alpha=\"0\">");// End of action statement

		print("</legend_rect>");
		// These nine colours are printed as the series palette in a fixed order.
		print("<series_color>");
		print("<color>");
		print("EAEAEA");
		print("</color>");
		print("<color>");
		print("656E95");
		print("</color>");
		print("<color>");
		print("3D4E99");
		print("</color>");
		print("<color>");
		print("6A6E7C");
		print("</color>");
		print("<color>");
		print("505464");
		print("</color>");
		print("<color>");
		print("ABAEBE");
		print("</color>");
		print("<color>");
		print("98A3D5");
		print("</color>");
		print("<color>");
		print("6777B9");
		print("</color>");
		print("<color>");
		print("3F4767");
		print("</color>");
		print("</series_color>");
		print("<animation>");
		print("</animation>");
		print("<draw>");

		// The rotated text draw shows the subject description from stmt_6; its size and position
		// are fixed.
		print("<text");
		print(" color=\"000000\"");
		print(" alpha=\"65\"");
		print(" font=\"arial\"");
		print(" rotation=\"-90\"");
		print(" bold=\"true\"");
		print(" size=\"75\"");
		print(" x=\"-10\"");
		print(" y=\"450\"");
		print(" width=\"300\"");
		print(" height=\"200\"");
		print(" h_align=\"left\"");
		print(" v_align=\"top\">");// End of action statement

		print(resolve("%SUBJECT_DESC_S%"));
		print("</text>");
		print("</draw>");
		print("<chart_data>");

		// First pass over stmt_2: one header per match row, shaped "question text : answer".
		Loop scoreHeaderLoop = newLoop();// Loop for statement

		scoreHeaderLoop.setOver("stmt_2");// Begin loop over Statement stmt_2
		scoreHeaderLoop.start();
		while (scoreHeaderLoop.isTrue()) {

			print("<header");
			print(" breakChar=\"|\">");// End of action statement

			print(resolve("%QUESTION_TEXT_S%"));
			print(" ");
			print(":");
			print(" ");
			print(resolve("%QUESTION_ANSWER_S%"));
			print("</header>");
		}
		scoreHeaderLoop.finish(); // end loop statement
		// This fixed final header names the extra slice for the score the subject did not reach.
		// Its label is printed after the loop below.
		print("<header>");
		print("Voldoet niet");
		print("</header>");
		// The single item holds one label per header, in the same order. Slice values are
		// therefore matched to headers by position, not by key.
		print("<item");
		print(" value=\"\">");// End of action statement


		// Second pass over stmt_2: it must produce the same rows in the same order as the first
		// pass, or the scores would land under the wrong questions.
		Loop scoreLabelLoop = newLoop();// Loop for statement


		scoreLabelLoop.setOver("stmt_2");// Begin loop over Statement stmt_2
		scoreLabelLoop.start();
		while (scoreLabelLoop.isTrue()) {

			print("<label>");
			print(resolve("%QUESTION_SCORE_S%"));
			print("</label>");
		}
		scoreLabelLoop.finish(); // end loop statement
		// The closing label is NOT_SCORE_S from stmt_4, which pairs with the fixed final header.
		// With as_percentage set, each slice shows its share of the total: given row scores 8 and
		// 4 and an unmet score of 3, the slices read as 8/15, 4/15 and 3/15.
		print("<label>");
		print(resolve("%NOT_SCORE_S%"));
		print("</label>");
		print("</item>");
		print("</chart_data>");
		print("</chart>");
		print("</diag>");

	}

	// -----------------------------------------------------------------------
	/**
	 * Load the dialog conditions, and perform the submit steps.
	 *
	 */
	protected void submitSection() {

		/** Authorization: Extract role information */
		iAuthRoles = getAnnotation("role");
		// submitSection only repeats the role check and the language lookup; it prints and stores
		// nothing else.
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}

		// Determine user selected language.
		iLanguageIdx = getLanguageIdx(cLanguages);
	}

	// -----------------------------------------------------------------------
	// multi-language support
	private static final String[] cLanguages = { null, // legacy index
			"nl", // nederlands
			"en"
	// english
	};

	/**
	 * Nothing in this class indexes this table; unlike the detail dialog, the chart prints no
	 * translated captions.
	 */
	private static final String[][] cTranslations = { // no translations
	};

}
