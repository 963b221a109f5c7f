/*
 * Answers whether a value entered for a question is already used as that question's answer by any
 * other instance. loadSection counts the matching rows in xam_intake_answer_actual. dialogSection
 * turns that count into a true or false isUnique element inside the usual json wrapper. Every
 * section first applies the same comma-list role check taken from the "role" annotation.
 */
package nl.evlavel.chyapp.chy.xam.json;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/****
 * Controleert of een antwoord uniek is voor een vraag binnen de andere
 * instanties. FIELDNAME bevat het instance id (eerste vier tekens) en het
 * question id (laatste vier tekens).
 ****/
public class isUnique extends Dialog {

	private int iLanguageIdx;
	private String iAuthRoles;
	private static Logger log4j = Log4jUtil.createLogger();

	protected void initialize() {
		setLegacyMode(false);
	}

	protected void loadSection() {
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException(
						"Unauthorized for this dialogue. No active role found...");
			}
			// Matches one exact entry of the comma list: required "a,b" with role "b" passes
			// because ",a,b," contains ",b,".
			if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException(
						"Unauthorized for this dialogue");
			}
		}

		iLanguageIdx = getLanguageIdx(cLanguages);

		Sql lSql1 = newSql();
		lSql1.start();
		// Three binds for three placeholders, in statement order: FIELDNAME for the question id,
		// VALUE for the answer text, then FIELDNAME again for the instance id.
		lSql1.addParameters(resolve("%FIELDNAME%", ESCAPING.NONE),
				Sql.InOutType.IN);
		lSql1.addParameters(resolve("%VALUE%", ESCAPING.NONE), Sql.InOutType.IN);
		lSql1.addParameters(resolve("%FIELDNAME%", ESCAPING.NONE),
				Sql.InOutType.IN);
		// The regexes keep the last and the first four characters, so FIELDNAME "01230045" yields
		// question 0045 and instance 0123. Excluding the instance's own answers means a value
		// already saved on this instance still counts as unique.
		lSql1.append("SELECT count(*) COUNT FROM xam_intake_answer_actual WHERE question_id = kp_util.sanatizenumber(substring(? from '....$')) AND answer_text = ? AND instance_id != kp_util.sanatizenumber(substring(? from '^....'))\n");
		lSql1.finish();
	}

	protected void dialogSection() {
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException(
						"Unauthorized for this dialogue. No active role found...");
			}
			if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException(
						"Unauthorized for this dialogue");
			}
		}

		iLanguageIdx = getLanguageIdx(cLanguages);

		print("<json revision=\"$Revision: 1.1 $\" name=\""
				+ resolve("%P_DATA_LABEL%") + "\" klantlogo=\""
				+ resolve("%COMM_LOGO%") + "\" id=\"" + resolve("%cddid%")
				+ "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\""
				+ resolve("%cusername%") + "\" base=\""
				+ resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\""
				+ resolve("%DD_SUB_NAME%") + "\">");
		// COUNT is compared as text, so only the exact string "0" prints true; any other count
		// prints false.
		if (resolve("%COUNT%").equals("0")) {
			print("<isUnique>");
			print("true");
			print("</isUnique>");
		} else {
			print("<isUnique>");
			print("false");
			print("</isUnique>");
		}
		print("</json>");
	}

	/**
	 * Nothing is saved on submit; only the role check and the language lookup run.
	 */
	protected void submitSection() {
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException(
						"Unauthorized for this dialogue. No active role found...");
			}
			if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException(
						"Unauthorized for this dialogue");
			}
		}

		iLanguageIdx = getLanguageIdx(cLanguages);

	}

	private static final String[] cLanguages = { null, "nl", "en" };

	private static final String[][] cTranslations = new String[][] {};

}
