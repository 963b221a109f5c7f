/*
 * Builds the printable version of the filter detail. loadSection registers a query for the
 * filter's name and description and another pairing each question text with its primary answer for
 * that filter. dialogSection writes the filter heading and then one labelled attrset per question
 * as diag XML. Both queries take P_FILTER_ID, the parameter the screen dialog's print redirect
 * supplies, and submitSection only repeats the role check and language lookup.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Sql;

public class XAMMatchSearchFormDetailPDF extends Dialog {

	private int iLanguageIdx; // internal
	private java.lang.String iAuthRoles; // internal

	private static org.apache.log4j.Logger log4j = nl.zenvaro.util.Log4jUtil
			.createLogger();

	protected void initialize() {
		setLegacyMode(false);
	}

	protected void loadSection() {

		iAuthRoles = getAnnotation("role");
		// Same role gate as the other sections: no annotation means no check, a null or empty role
		// is refused, and the role must match one whole comma-separated entry.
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

		// Only row 0 exists in this class's cTranslations, so only the dialog name is translated;
		// column 1 is Dutch and 2 English.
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
		// questionLoop in dialogSection iterates this statement through the id "stmt_6".
		matchSql.setId("stmt_6");
		matchSql.start();
		// Pairs each score row with its question text through QUESTION_ID; there is no ORDER BY,
		// so the database decides the order in which the questions print.
		matchSql.append("SELECT VRG.QUESTION_TEXT QUESTION_TEXT_S, F_A.PRIMARY_ANSWER\n");
		matchSql.append("QUESTION_ANSWER_S FROM XAM_FILTER_SCORE F_A, XAM_QUESTION VRG\n");
		matchSql.append("WHERE F_A.QUESTION_ID = VRG.QUESTION_ID AND F_A.FILTER_ID =\n");
		// Added just before the "?" it binds, the filter id is the statement's only parameter.
		matchSql.addParameters(resolve("%P_FILTER_ID%", ESCAPING.NONE),
				nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
		matchSql.append("?\n");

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
		// A request arriving from the print redirect carries cmode=functielijstpdf, so this
		// resolves %functielijstpdf_CSS%.
		print(resolve("%" + resolve("%cmode%") + "_CSS%"));
		print("\" user=\"");
		print(resolve("%cusername%"));
		print("\" name=\"" + cTranslations[0][iLanguageIdx] + "\" base=\"");
		print(resolve("%DD_PUB_BASE_URL%"));
		print("/\" sub_base=\"");
		print(resolve("%DD_SUB_NAME%"));
		print("\">");
		print("<attrset id=\"KOP\">");
		print("<attr id=\"FILTERNAME\" fieldtype=\"labelfield\" label=\"");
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

		Loop questionLoop = newLoop();
		questionLoop.setOver("stmt_6");
		questionLoop.start();
		// Each row writes its own attrset with the question text as label and the primary answer
		// as content; with no rows only the heading and stripe remain.
		while (questionLoop.isTrue()) {

			print("<attrset id=\"VRAGEN\">");
			print("<attr id=\"QUESTION\" fieldtype=\"labelfield\" label=\"");
			print(resolve("%QUESTION_TEXT_S%"));
			print("\">");
			print("<content>");
			print(resolve("%QUESTION_ANSWER_S%"));
			print("</content>");
			print("</attr>");
			print("</attrset>");

		}
		questionLoop.finish();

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

		// No submit handling follows; the section ends after the role check and language lookup.
		iLanguageIdx = getLanguageIdx(cLanguages);
	}

	// Language codes, one per column of cTranslations
	private static final String[] cLanguages = { null, "nl", "en", };
	// Translations: key, Dutch, English
	private static final String[][] cTranslations = { {
			"XAMMatchSearchFormDetail.sn", // 0 dialog name
			"Details", "Details" }, };

}
