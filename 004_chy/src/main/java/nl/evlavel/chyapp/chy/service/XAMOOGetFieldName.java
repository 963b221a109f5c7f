/*
 * Builds an XML diag response that holds one form entry. loadSection checks the caller's role,
 * sets two splitter values, and runs a PL/SQL block that calls XAM_REPORT_GET_TAG with the
 * question id and template file name. That block writes its output parameter P_RESULT.
 * dialogSection repeats the role check and prints the diag element with the resolved %P_RESULT%
 * prefixed by "flnm____". submitSection only repeats the role check and the language lookup.
 */
package nl.evlavel.chyapp.chy.service;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class XAMOOGetFieldName extends Dialog  {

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
		// With no "role" annotation the check is skipped. Otherwise both sides are wrapped in
		// commas so only a whole entry matches: for roles "admin,editor" a role "edit" gives
		// ",admin,editor," against ",edit,", which fails and throws.
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			// A null or empty role is rejected before the list test, so a missing role gets its
			// own message instead of the generic one.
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
		lSql2.append("BEGIN\n");
		// Parameters are added in the order of the ? placeholders in the call text below:
		// questionid first, template file name second, then the OUT parameter named P_RESULT, the
		// same name dialogSection resolves.
		lSql2.addParameters(resolve("%questionid%", ESCAPING.NONE), Sql.InOutType.IN);
		lSql2.addParameters(resolve("%templatefilename%", ESCAPING.NONE), Sql.InOutType.IN);
		lSql2.addParameters("P_RESULT", Sql.InOutType.OUT);
		lSql2.append("XAM_REPORT_GET_TAG(?, ?, ?);\n");
		lSql2.append("END;\n");
		lSql2.finish();
		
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
		// The CSS key is built from the mode, so a %cmode% of "web" makes the outer resolve look
		// up %web_CSS%.
		print(resolve("%" + resolve("%cmode%") + "_CSS%"));
		print("\" user=\"");
		print(resolve("%cusername%"));
		print("\" base=\"");
		print(resolve("%DD_PUB_BASE_URL%"));
		print("/\" sub_base=\"");
		print(resolve("%DD_SUB_NAME%"));
		print("\">");
		print("<formulieren>");
		print("<formulier>");
		// The fixed prefix is printed directly before the value, with no separator between them.
		print("flnm____");
		print(resolve("%P_RESULT%"));
		print("</formulier>");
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
