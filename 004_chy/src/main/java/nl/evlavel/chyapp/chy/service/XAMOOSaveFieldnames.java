/*
 * Produces an XML diag that lists one form entry per report rule label of a template. loadSection
 * checks the caller's role and sets two splitter values. It then runs a PL/SQL block that calls
 * XAM_REPORT_GET_TAG once per comma-separated question id, and prepares query stmt_2 for the rule
 * labels of the newest report with the template's name. dialogSection repeats the role check and
 * loops over stmt_2, printing each label prefixed by "flnm____" inside formulieren. submitSection
 * only repeats the role check and the language lookup.
 */
package nl.evlavel.chyapp.chy.service;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class XAMOOSaveFieldnames extends Dialog  {

	private int iLanguageIdx;
	private String iAuthRoles;
	private static Logger log4j = Log4jUtil.createLogger();

	protected void initialize() {
		setLegacyMode(false);
	}

	protected void loadSection() {

		/*
		 * Check if user is authorised for this dialog
		 */
		iAuthRoles = getAnnotation("role");
		// The roles annotation and the current role are compared with surrounding commas, so only
		// an exact list entry passes. An absent annotation skips the check.
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			if (!(("," + iAuthRoles + ",").contains("," + lRole + ","))) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}

		// Get the index of the language for the translations.
		iLanguageIdx = getLanguageIdx(cLanguages);

		// Statement 1
		Assign lAssign1 = newAssign();
		lAssign1.start();
		lAssign1.assign("ITEMSPLITTER", ":::");
		lAssign1.assign("VALUESPLITTER", ":::;");
		lAssign1.finish();


		// Statement 2
		Sql lSql2 = newSql();
		lSql2.setId("stmt_1");
		lSql2.start();
		lSql2.append("DECLARE\n");
		lSql2.append("P_RESULT VARCHAR2(255);\n");
		lSql2.append("BEGIN\n");
		// The whole id list is bound to one placeholder and split on commas inside the database.
		// For "12,15" the loop runs twice, calling XAM_REPORT_GET_TAG for 12 and then for 15.
		lSql2.addParameters(resolve("%questionids%", ESCAPING.NONE), Sql.InOutType.IN);
		lSql2.append("for req in (select column_value from table(split(?, ','))) loop\n");
		// This single placeholder sits inside the loop body, so the same template file name is
		// used on every iteration.
		lSql2.addParameters(resolve("%templatefilename%", ESCAPING.NONE), Sql.InOutType.IN);
		lSql2.append("XAM_REPORT_GET_TAG(req.column_value, ?,P_RESULT);\n");
		lSql2.append("end loop;\n");
		lSql2.addParameters("P_RESULT", Sql.InOutType.OUT);
		// Each call overwrites the local P_RESULT, so only the value from the last iteration
		// reaches the output parameter.
		lSql2.append("?# := P_RESULT;\n");
		lSql2.append("END;\n");
		lSql2.finish();

		// Statement 6
		Sql lSql3 = newSql();
		lSql3.setId("stmt_2");
		lSql3.start();
		lSql3.append("SELECT\n");
		lSql3.append("REPORTRULE_LABEL\n");
		lSql3.addParameters(resolve("%templatefilename%", ESCAPING.NONE), Sql.InOutType.IN);
		// Only rules of the highest REPORT_ID with this name are returned. If no report has the
		// name, MAX yields NULL, the comparison matches nothing, and the query returns no rows.
		lSql3.append("FROM XAM_REPORTRULE WHERE REPORT_ID = (SELECT MAX(REPORT_ID) FROM XAM_REPORT WHERE REPORT_NAME = ?)\n");
		lSql3.finish();


	}

	protected void dialogSection() {

		/*
		 * Check if user is authorised for this dialog
		 */
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			if (!(("," + iAuthRoles + ",").contains("," + lRole + ","))) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}

		// Get the index of the language for the translations.
		iLanguageIdx = getLanguageIdx(cLanguages);

		print("<diag revision=\"$Revision: 1.1 $\" id=\"");
		print(resolve("%cddid%"));
		print("\" css=\"");
		print(resolve("%" + resolve("%cmode%") + "_CSS%"));
		print("\" user=\"");
		print(resolve("%cusername%"));
		print("\" base=\"");
		print(resolve("%DD_PUB_BASE_URL%"));
		print("/\" sub_base=\"");
		print(resolve("%DD_SUB_NAME%"));
		print("\">");

		// Statement 7
		print("<formulieren>");
		// The loop runs once per stmt_2 row, and %REPORTRULE_LABEL% resolves to the current row's
		// label. With no rows an empty formulieren element is printed.
		Loop lLoop8 = newLoop();
		lLoop8.setOver("stmt_2");
		lLoop8.start();
		while (lLoop8.isTrue()) {
			print("<formulier>");
			print("flnm____");
			print(resolve("%REPORTRULE_LABEL%"));
			print("</formulier>");
		}
		lLoop8.finish();
		print("</formulieren>");

		print("</diag>");
	}

	protected void submitSection() {

		/*
		 * Check if user is authorised for this dialog
		 */
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			if (!(("," + iAuthRoles + ",").contains("," + lRole + ","))) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}

		// Get the index of the language for the translations.
		iLanguageIdx = getLanguageIdx(cLanguages);

	}

	// Static constants (needed for internationalisation of the dialogue).
	private static final String[] cLanguages = new String[] { null, "nl", "en" };

	private static final String[][] cTranslations = new String[][] {
	};

}
