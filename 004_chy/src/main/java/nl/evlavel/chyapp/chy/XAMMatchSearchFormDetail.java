/*
 * Builds a detail page for one filter. loadSection registers two parameterised queries: one reads
 * the filter's name and description, the other lists matched questions with their answers and
 * scores, highest score first. dialogSection writes both as diag XML, looping over the second
 * query by its id. submitSection sends the "printen" target on to the PDF dialog with the current
 * filter id, and every section first runs the same role check and language lookup.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;

public class XAMMatchSearchFormDetail extends Dialog {

	private int iLanguageIdx; // internal
	/**
	 * Comma-separated roles from the "role" annotation; null means the dialog runs without a role
	 * check.
	 */
	private java.lang.String iAuthRoles; // internal

	private static org.apache.log4j.Logger log4j = nl.zenvaro.util.Log4jUtil
			.createLogger();

	protected void initialize() {
		setLegacyMode(false);
	}

	protected void loadSection() {

		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if ((lRole == null) || lRole.equals("")) {
				throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException(
						"Unauthorized for this dialogue. No active role found...");
			}
			// Wrapping both sides in commas makes the match whole-entry: with roles
			// "admin,editor", role "edit" looks for ",edit," in ",admin,editor," and is refused,
			// while "editor" passes.
			if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException(
						"Unauthorized for this dialogue");
			}
		}

		// The returned position picks a column in each cTranslations row: 1 gives the Dutch text,
		// 2 the English, and 0 lines up with the key column.
		iLanguageIdx = getLanguageIdx(cLanguages);

		Assign assign = newAssign();
		assign.setDefault("true");
		assign.start();
		assign.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%", ESCAPING.NONE)
				+ "");
		assign.assign("LOCK_USERMANAGEMENT", ""
				+ resolve("%EXTERNAL_USERMANAGEMENT%", ESCAPING.NONE) + "");
		assign.finish();

		Sql filterSql = newSql();
		// The column aliases FILTER_ID_S, FILTER_NAME_S and FILTER_DESC_S are the same names
		// dialogSection resolves as placeholders.
		filterSql.setId("stmt_4");
		filterSql.start();
		filterSql
				.append("/*Haal alle filters*/ SELECT FILTER_ID FILTER_ID_S, FILTER_NAME\n");
		filterSql.append("FILTER_NAME_S, FILTER_DESCRIPTION FILTER_DESC_S FROM XAM_FILTER\n");
		filterSql.addParameters(resolve("%P_FILTER_ID%", ESCAPING.NONE),
				nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
		filterSql.append("WHERE FILTER_ID = ?\n");
		filterSql.finish();

		Sql matchSql = newSql();
		// dialogSection loops over this statement by the id "stmt_6", so the id must stay in step
		// with setOver there.
		matchSql.setId("stmt_6");
		matchSql.start();
		matchSql.append("SELECT QUESTION_ID QUESTION_ID_S, QUESTION_TEXT QUESTION_TEXT_S,\n");
		matchSql.append("QUESTION_ANSWER QUESTION_ANSWER_S, SCORE QUESTION_SCORE_S FROM\n");
		// Parameters bind in the order added, so the first "?" of XAM_GET_MATCHDETAIL gets the
		// subject id and the second the filter id; swapping these two calls swaps the arguments.
		matchSql.addParameters(resolve("%P_SUBJECT_ID%", ESCAPING.NONE),
				nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
		matchSql.addParameters(resolve("%P_FILTER_ID%", ESCAPING.NONE),
				nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
		matchSql.append("TABLE(XAM_GET_MATCHDETAIL(?,?)) ORDER\n");
		matchSql.append("BY SCORE DESC\n");
		matchSql.finish();

	}

	protected void dialogSection() {

		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if ((lRole == null) || lRole.equals("")) {
				throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException(
						"Unauthorized for this dialogue. No active role found...");
			}
			if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException(
						"Unauthorized for this dialogue");
			}
		}

		iLanguageIdx = getLanguageIdx(cLanguages);

		print("<diag revision=\"$Revision: 1.2 $\" klantlogo=\"");
		print(resolve("%COMM_LOGO%"));
		print("\" id=\"");
		print(resolve("%cddid%"));
		print("\" css=\"");
		// The inner resolve yields the mode, which is spliced into a second placeholder, so a
		// cmode of "functielijstpdf" looks up %functielijstpdf_CSS%.
		print(resolve("%" + resolve("%cmode%") + "_CSS%"));
		print("\" user=\"");
		print(resolve("%cusername%"));
		print("\" name=\"" + cTranslations[0][iLanguageIdx] + "\" base=\"");
		print(resolve("%DD_PUB_BASE_URL%"));
		print("/\" sub_base=\"");
		print(resolve("%DD_SUB_NAME%"));
		print("\">");
		print("<attrset>");
		print("<attr id=\"FDBACK_ERROR\" fieldtype=\"feedbackerrortext\" fspan=\"2\" align=\"center\">");
		print("<content>");
		print(resolve("%FEEDBACK_ERROR%"));
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("<attrset id=\"KOP\">");
		// The hidden field carries the name FILTER_ID_S, which submitSection resolves for the
		// print redirect.
		print("<attr fieldtype=\"hidden\" id=\"FILTER_ID_S\">");
		print("<content>");
		print(resolve("%FILTER_ID_S%"));
		print("</content>");
		print("</attr>");
		print("<attr fieldtype=\"labelfield\" label=\"");
		print(resolve("%FILTER_NAME_S%"));
		print("\">");
		print("<content>");
		print(resolve("%FILTER_DESC_S%"));
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		print("<attr fieldtype=\"stripe\" id=\"streep\" lspan=\"2\">");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		print("<attr fieldtype=\"table_list\" id=\"MATCHDETAIL\" fspan=\"2\">");
		print("<header>");
		print(cTranslations[1][iLanguageIdx] + ""); // Question
		print("</header>");
		print("<header>");
		print(cTranslations[2][iLanguageIdx] + ""); // Answer
		print("</header>");
		print("<header>");
		print(cTranslations[3][iLanguageIdx] + ""); // Score
		print("</header>");

		Loop matchLoop = newLoop();
		matchLoop.setOver("stmt_6");
		matchLoop.start();
		// Each pass emits one item whose value is the question id and whose three labels match the
		// three headers; an empty result leaves the table with headers only.
		while (matchLoop.isTrue()) {

			print("<item value=\"");
			print(resolve("%QUESTION_ID_S%"));
			print("\">");
			print("<label>");
			print(resolve("%QUESTION_TEXT_S%"));
			print("</label>");
			print("<label>");
			print(resolve("%QUESTION_ANSWER_S%"));
			print("</label>");
			print("<label>");
			print(resolve("%QUESTION_SCORE_S%"));
			print("</label>");
			print("</item>");

		}
		matchLoop.finish();
		print("</attr>");
		print("</attrset>");

		print("</diag>");

	}

	protected void submitSection() {

		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if ((lRole == null) || lRole.equals("")) {
				throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException(
						"Unauthorized for this dialogue. No active role found...");
			}
			if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException(
						"Unauthorized for this dialogue");
			}
		}

		iLanguageIdx = getLanguageIdx(cLanguages);

		Redirect redirect;
		// Comma-wrapping makes this an exact match on "printen"; a null target becomes ",null,"
		// and falls through with no redirect.
		if (",printen,".contains("," + getTarget() + ",")) {

			redirect = newRedirect();
			redirect.start();
			// FILTER_ID_S is URL-escaped and passed as P_FILTER_ID, the name the PDF dialog's
			// queries resolve, and cmode=functielijstpdf selects its stylesheet through the
			// %cmode%_CSS lookup.
			redirect.append("cddid=XAMMatchSearchFormDetailPDF"
					+ "&P_FILTER_ID=" + resolve("%FILTER_ID_S%", ESCAPING.URL)
					+ "&cmode=functielijstpdf");
			redirect.finish();
			return;

		}
	}

	// Language codes, one per column of cTranslations
	private static final String[] cLanguages = { null, "nl", "en", };
	// Translations: key, Dutch, English
	private static final String[][] cTranslations = {
			{ "XAMMatchSearchFormDetail.sn", // 0 dialog name
					"Details", "Details" },
			{ "XAMQuestion.sn", // 1 header
					"Vraag", "Question" },
			{ "XAMAnswer.sn", // 2 header
					"Antwoord", "Answer" },
			{ "XAMScore.sn", // 3 header
					"Score", "Score" }, };

}
