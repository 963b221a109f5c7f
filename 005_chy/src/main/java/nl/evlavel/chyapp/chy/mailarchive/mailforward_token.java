/*
 * Gives a caller with the "user" role a security token for the mail message named by %message_id%.
 * loadSection assigns MESSAGE_ID, then selects sec_token from xam_email for that id. When
 * %sec_token% resolves empty, it assigns a new UUID to SEC_TOKEN and inserts a row linking
 * message, token and %THIS_USER_ID%. dialogSection prints %SEC_TOKEN% inside a token element, so
 * the printed value depends on what loadSection assigned. submitSection only repeats the role
 * check.
 */
package nl.evlavel.chyapp.chy.mailarchive;

import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class mailforward_token extends nl.evlavel.cheyenne.engine.Dialog {

	private int iLanguageIdx;
	private String iAuthRoles;
	private static Logger log4j = Log4jUtil.createLogger();

	protected void initialize() {
		setLegacyMode(false);
		setAnnotation("role", "user");
	}	

	protected void loadSection() {
		// A null annotation skips the check; otherwise an empty role, or one not listed as a whole
		// comma-separated entry, throws.
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if ((lRole == null) || (lRole.equals("")))
						throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			else if (!(("," + iAuthRoles +",").contains("," + lRole +",")))
						throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue");
		}

		iLanguageIdx = getLanguageIdx(cLanguages);


		{
			nl.evlavel.cheyenne.engine.components.Assign lAssign1 = newAssign();
			lAssign1.start();
			// Copies the unescaped request value into MESSAGE_ID.
			lAssign1.assign("MESSAGE_ID", "" + resolve("%message_id%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "");
			lAssign1.finish();
		}
		{
			nl.evlavel.cheyenne.engine.components.Sql lSql2 = newSql();
			lSql2.start();
			lSql2.addParameters(resolve("%message_id%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
			// Selects the column sec_token, the name the following emptiness test resolves.
			lSql2.append("SELECT sec_token FROM xam_email WHERE message_id = ?\n");
			lSql2.finish();
		}
		// An empty value is taken to mean no token yet, so a fresh one is created and stored.
		if (resolve("%sec_token%").equals("")) {
			{
				// new security token from a cryptographically strong random source
				nl.evlavel.cheyenne.engine.components.Assign lAssign3 = newAssign();
				lAssign3.start();
				// toString gives the 36-character hyphenated form, for example 8-4-4-4-12 hex
				// digits.
				lAssign3.assign("SEC_TOKEN", java.util.UUID.randomUUID().toString());
				lAssign3.finish();
			}
			{
				nl.evlavel.cheyenne.engine.components.Sql lSql4 = newSql();
				lSql4.start();
				lSql4.addParameters(resolve("%message_id%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
				lSql4.addParameters(resolve("%sec_token%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
				lSql4.addParameters(resolve("%THIS_USER_ID%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
				// Stores message id, token and user id; the user id goes through the database
				// function kp_util.sanatizenumber before it is inserted.
				lSql4.append("INSERT INTO xam_email (message_id, sec_token, user_id) VALUES (?, ?, kp_util.sanatizenumber(?))\n");
				lSql4.finish();
			}
		}

	}

	protected void dialogSection() { 
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if ((lRole == null) || (lRole.equals("")))
						throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			else if (!(("," + iAuthRoles +",").contains("," + lRole +",")))
						throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue");
		}

		iLanguageIdx = getLanguageIdx(cLanguages);

		// Unlike mailforward_store, this header fills name from %TXNT_NAME%.
		print("<diag revision=\"$Revision: 1.1 $\" name=\"" + resolve("%TXNT_NAME%") + "\" id=\"" + resolve("%cddid%") + "\" debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
		print("<token>");
		// Prints the token assigned in loadSection when none was found.
		print("" + resolve("%SEC_TOKEN%") + "");
		print("</token>");
		print("</diag>");
	}

	protected void submitSection() {
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if ((lRole == null) || (lRole.equals("")))
						throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			else if (!(("," + iAuthRoles +",").contains("," + lRole +",")))
						throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue");
		}

		// No data work happens on submit; only the role check and language lookup run.
		iLanguageIdx = getLanguageIdx(cLanguages);


	}

	private final static String[]		cLanguages		= new String[] { null, "nl", "en" };
	private final static String[][] cTranslations = new String[][] { 	};
}
