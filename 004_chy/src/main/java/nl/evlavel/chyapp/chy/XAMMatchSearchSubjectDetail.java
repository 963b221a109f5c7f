package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class XAMMatchSearchSubjectDetail extends Dialog {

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
		// Without a "role" annotation the dialog has no role restriction.
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			// A missing or empty role is rejected before the list is checked.
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			// The commas around both sides make this a whole-entry match. With roles "ADMIN,USER",
			// role "USER" matches because ",ADMIN,USER," contains ",USER,", while role "ADM" does
			// not match.
			if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}

		// Determine user selected language.
		iLanguageIdx = getLanguageIdx(cLanguages);

		// EXTERNAL_USERMANAGEMENT is stored under the name LOCK_USERMANAGEMENT.
		Assign lockAssign = newAssign();
		lockAssign.setDefault("true");
		lockAssign.start();
		lockAssign.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE) + "");
		lockAssign.assign("LOCK_USERMANAGEMENT", "" + resolve("%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE) + "");
		lockAssign.finish();

		// The request parameters are copied unescaped into dialog variables for the later steps.
		Assign paramAssign = newAssign();
		paramAssign.start();
		paramAssign.assign("chartid", "" + resolve("%chartid%", Dialog.ESCAPING.NONE) + "");
		paramAssign.assign("P_SUBJECT_ID", "" + resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE) + "");
		paramAssign.assign("P_FILTER_ID", "" + resolve("%P_FILTER_ID%", Dialog.ESCAPING.NONE) + "");
		paramAssign.finish();

		Sql subjectSql = newSql();// app statement
		// The subject loop in dialogSection finds this statement by the id "stmt_6". Change both
		// together.
		subjectSql.setId("stmt_6");
		subjectSql.start();
		subjectSql.append("SELECT DISTINCT SUB.SUBJECT_ID SUBJECT_ID_S,\n");
		subjectSql.append("SUB.SUBJECT_DESCRIPTION SUBJECT_DESC_S FROM XAM_SUBJECT SUB,\n");
		// DISTINCT is needed because the intake join repeats a subject once per intake row. Only
		// subjects with at least one intake are listed.
		subjectSql.append("XAM_INTAKE AFN WHERE SUB.SUBJECT_ID = AFN.SUBJECT_ID\n");
		subjectSql.finish();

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

		print("<diag");
		print(" revision=\""); // $NON-NLS-1$
		print("$Revi" + "sion: 1.2 $"); // $NON-NLS-1$
		print("\"");
		print(" klantlogo=\""); // $NON-NLS-1$
		print(resolve("%COMM_LOGO%"));
		print("\"");// End of action statement
		print(" id=\"");
		print(resolve("%cddid%"));
		print("\"");
		print(" css=\"");
		// The CSS variable name is built from cmode. With cmode "chart" this resolves
		// "%chart_CSS%".
		print(resolve("%" + resolve("%cmode%") + "_CSS%"));
		print("\"");
		print(" user=\"");
		print(resolve("%cusername%"));
		print("\"");
		print(" name=\"" + cTranslations[0][iLanguageIdx] + "\"");
		print(" base=\"");
		print(resolve("%DD_PUB_BASE_URL%"));
		print("/\""); // End of action statement
		print(" sub_base=\"");
		print(resolve("%DD_SUB_NAME%"));
		print("\">");
		print("<attrset>");

		print("<attr");
		print(" id=\"F_SUBJECT_ID\""); // BEGIN ATTRIBUTE field:F_SUBJECT_ID
		print(" fieldtype=\"popup\"");
		print(" label=\"" + cTranslations[1][iLanguageIdx] + ": " + "\"");
		print(" lspan=\"1\"");
		print(" fspan=\"1\"");
		print(" lalign=\"right\"");
		// Changing the selection reloads this same dialog with the chosen subject and the current
		// filter. chartid names the chart dialog.
		print(" onchange=\"");
		print(resolve("%DD_URL%"));
		print("=");
		print(resolve("%COREPREFIX%"));
		print("XAMMatchSearchSubjectDetail");
		// The ampersand and "amp;" print back to back as "&amp;", which keeps the query string
		// valid inside the XML attribute.
		print("&");
		print("amp;");
		print("P_SUBJECT_ID=");
		// The field reference is printed as text, not resolved. The URL therefore carries a
		// reference to F_SUBJECT_ID instead of the value it has while the page is built.
		print("\\" + "%" + "F_SUBJECT_ID\\" + "%");
		print("&");
		print("amp;");
		print("P_FILTER_ID=");
		print(resolve("%P_FILTER_ID%"));
		print("&");
		print("amp;");
		print("chartid=XAMMatchSearchSubjectDetailChart");
		print("\">");// End of action statement

		Loop subjectLoop = newLoop();// Loop for statement

		subjectLoop.setOver("stmt_6");// Begin loop over Statement stmt_6
		subjectLoop.start();
		// One popup item is written per subject row. With no rows the popup has no options.
		while (subjectLoop.isTrue()) {

			print("<item");
			print(" value=\"");
			print(resolve("%SUBJECT_ID_S%"));
			print("\"");
			print(" label=\"");
			print(resolve("%SUBJECT_DESC_S%"));
			print("\">");// End of action statement
			print("</item>");
		}
		subjectLoop.finish(); // end loop statement
		// The current P_SUBJECT_ID is printed as the content.
		print("<content>");
		print(resolve("%P_SUBJECT_ID%"));
		print("</content>");
		print("</attr>"); // END ATTRIBUTE field:F_SUBJECT_ID
		print("</attrset>");
		print("<attrset>");

		// The content is the chart dialog's URL. cmode=chart makes that dialog use the
		// "%chart_CSS%" stylesheet.
		print("<attr");
		print(" fieldtype=\"chart\""); // BEGIN ATTRIBUTE field:CHART
		print(" id=\"chart\"");
		print(" height=\"800\"");
		print(" align=\"center\"");
		print(" fspan=\"2\">");// End of action statement
		print("<content>");
		print(resolve("%DD_URL%"));
		print("=");
		print(resolve("%COREPREFIX%"));
		print("XAMMatchSearchSubjectDetailChart");
		print("&");
		print("amp;");
		print("P_FILTER_ID=");
		print(resolve("%P_FILTER_ID%"));
		print("&");
		print("amp;");
		print("P_SUBJECT_ID=");
		print(resolve("%P_SUBJECT_ID%"));
		print("&");
		print("amp;");
		print("cmode=chart");
		print("</content>");
		print("</attr>"); // END ATTRIBUTE field:CHART
		print("</attrset>");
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
	 * Column i of each row belongs to cLanguages[i]. Column 0 holds the key and sits under the
	 * null legacy entry, so a new language needs a column in every row.
	 */
	private static final String[][] cTranslations = { { "XAMMatchSearchSubjectDetail.cap", "Match detail", "Match detail" }, { "XAMSubject.pl", "Personen", "Subjects" }, };

}
