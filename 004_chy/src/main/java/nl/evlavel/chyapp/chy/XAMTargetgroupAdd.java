/*
 * Renders a form for adding a target group and, on submit, stores the group through a database
 * procedure, then routes the user by the procedure's result code. loadSection, dialogSection and
 * submitSection each repeat the same role check and language lookup, so iLanguageIdx is set before
 * any cTranslations lookup in that section. dialogSection prints the form as XML and prefills its
 * fields from P_TARGETGROUP_NAME and P_TARGETGROUP_DESC. submitSection reads the F_ fields and
 * calls XAM_TARGETGROUPADD. It turns P_RESULT into a target RES_n, picks a message for it, and
 * redirects back here with the entered values and the error text, or on to XAMTargetgroupOverview
 * with the success text.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.evlavel.cheyenne.engine.components.Sql.InOutType;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class XAMTargetgroupAdd extends Dialog {

	/** language indicator */
	private int iLanguageIdx;

	/** required authorization role */
	private String iAuthRoles;

	/** log4j log facility */
	private static Logger log4j = Log4jUtil.createLogger();

	/******************************************************************************************
	Method:         initialize
	******************************************************************************************/
	protected void initialize() {
		setLegacyMode(false);
	}
	/******************************************************************************************
	Method:         loadSection
	******************************************************************************************/
	protected void loadSection() {

		// ************* BEGIN INIT *************

		// authentication info..., default first
		iAuthRoles = getAnnotation("role");
		// A null role annotation means the dialog has no role restriction; otherwise it holds a
		// comma-separated list of allowed roles.
		if (iAuthRoles != null) {
			String lRole = getRole();
			// Both log lines run before the check, so refused requests are logged too; getRole()
			// is called a second time here instead of reusing lRole.
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			// A missing or empty role is refused before the list test, so an empty role can never
			// match an empty entry such as the middle of "a,,b".
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			} else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				// Wrapping both sides in commas makes this a whole-entry match: with required
				// roles "admin,editor", role "edit" becomes ",edit,", which is not found in
				// ",admin,editor,", so it is refused; "editor" passes.
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}

		// initialize language indicators
		iLanguageIdx = getLanguageIdx(cLanguages);

		// ************* END INIT *************

	}
	/******************************************************************************************
	Method:         dialogSection
	******************************************************************************************/
	protected void dialogSection() {

		// ************* BEGIN INIT *************

		// authentication info..., default first
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			} else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}

		// initialize language indicators
		iLanguageIdx = getLanguageIdx(cLanguages);

		// ************* END INIT *************

		print("<diag revision=\"$Revision: 1.2 $\" klantlogo=\"");
		print(resolve("%COMM_LOGO%"));
		print("\" id=\"");
		print(resolve("%cddid%"));
		print("\" css=\"");
		// The inner resolve picks which stylesheet variable is read: if cmode resolves to "X",
		// this prints the value of %X_CSS%.
		print(resolve("%" + resolve("%cmode%") + "_CSS%"));
		print("\" user=\"");
		print(resolve("%cusername%"));
		// Row 0 is the dialog caption and the column is iLanguageIdx. This is why the init block
		// above must run before any print that indexes cTranslations.
		print("\" name=\"" + cTranslations[0][iLanguageIdx] + "\" base=\"");
		print(resolve("%DD_PUB_BASE_URL%"));
		print("/\" sub_base=\"");
		print(resolve("%DD_SUB_NAME%"));
		print("\">");
		print("<attrset>");
		print("<attr fieldtype=\"submit_button\" id=\"save\" button_label=\"" + cTranslations[1][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">");
		// mandatory sub-elements: none
		// optional sub-elements:
		// <dependencies>...<dep.../>...</dependencies>
		// default value: null
		// <translations>...<trans.../>...</translations>
		// default value: null
		print("</attr>");
		// The back button is a fixed link made of DD_URL followed by the text
		// "=XAMTargetgroupOverview"; it does not submit the form, so nothing is saved.
		print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" + cTranslations[2][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">");
		// mandatory sub-elements: none
		// optional sub-elements:
		print("<content>");
		print(resolve("%DD_URL%"));
		print("=XAMTargetgroupOverview");
		print("</content>");
		// <dependencies>...<dep.../>...</dependencies>
		// default value: null
		// optional attributes:
		// <translations>...<trans.../>...</translations>
		// default value: null
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		// These two slots show FEEDBACK_OK and FEEDBACK_ERROR, which arrive as URL parameters set
		// by the redirects in submitSection.
		print("<attr id=\"FDBACK_OK\" fieldtype=\"feedbackoktext\" fspan=\"2\" align=\"center\">");
		// mandatory sub-elements: none
		// optional sub-elements: none
		print("<content>");
		print(resolve("%FEEDBACK_OK%"));
		print("</content>");
		// optional attributes:
		// <translations>...<trans.../>...</translations>
		// default value: null
		print("</attr>");
		print("<attr id=\"FDBACK_ERROR\" fieldtype=\"feedbackerrortext\" fspan=\"2\" align=\"center\">");
		// mandatory sub-elements: none
		// optional sub-elements: none
		print("<content>");
		print(resolve("%FEEDBACK_ERROR%"));
		print("</content>");
		// optional attributes:
		// <translations>...<trans.../>...</translations>
		// default value: null
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		// The field id F_TARGETGROUP_NAME is what submitSection reads, while the content comes
		// from P_TARGETGROUP_NAME. The error redirect fills that parameter with the user's last
		// input, so a failed save redisplays it.
		print("<attr fieldtype=\"text\" id=\"F_TARGETGROUP_NAME\" label=\"" + cTranslations[3][iLanguageIdx] + "\" lspan=\"1\" fspan=\"3\" lalign=\"right\">");
		// mandatory sub-elements: none
		// optional sub-elements: none
		print("<content>");
		print(resolve("%P_TARGETGROUP_NAME%"));
		print("</content>");
		// optional attributes:
		// <translations>...<trans.../>...</translations>
		// default value: null
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		print("<attr fieldtype=\"textarea\" cols=\"45\" rows=\"4\" id=\"F_TARGETGROUP_DESC\" label=\"" + cTranslations[4][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" lalign=\"right\" size=\"50\">");
		// mandatory sub-elements: none
		// optional sub-elements: none
		print("<content>");
		print(resolve("%P_TARGETGROUP_DESC%"));
		print("</content>");
		// optional attributes:
		// <translations>...<trans.../>...</translations>
		// default value: null
		print("</attr>");
		print("</attrset>");

		print("</diag>");
	}
	/******************************************************************************************
	Method:         submitSection
	******************************************************************************************/
	protected void submitSection() {

		// ************* BEGIN INIT *************

		// authentication info..., default first
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			} else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}

		// initialize language indicators
		iLanguageIdx = getLanguageIdx(cLanguages);

		// ************* END INIT *************

		{
			// Only a submit whose target is exactly "save" runs the insert; the comma wrapping
			// prevents partial matches.
			if (",save,".contains("," + getTarget() + ",")) {
				Sql lSql22 = newSql();
				lSql22.start();
				// Parameters are added in the order of the ? placeholders: name, description, then
				// the OUT values TARGETGROUP_ID and P_RESULT. The OUT names are the variables read
				// back afterwards, as %P_RESULT% is below.
				lSql22.append("BEGIN /*Sla vraag op*/ XAM_TARGETGROUPADD(\n");
				// Values go in without escaping because they are bound to placeholders, not pasted
				// into the SQL text.
				lSql22.addParameters(resolve("%F_TARGETGROUP_NAME%", ESCAPING.NONE), InOutType.IN);
				// dependencies: <dep id="save"/>
				lSql22.addParameters(resolve("%F_TARGETGROUP_DESC%", ESCAPING.NONE), InOutType.IN);
				// dependencies: <dep id="save"/>
				lSql22.addParameters("TARGETGROUP_ID", InOutType.OUT);
				lSql22.append("?, ?, ?,\n");
				lSql22.addParameters("P_RESULT", InOutType.OUT);
				lSql22.append("? ); END;\n");
				lSql22.finish();
			}
		}

		if (",save,".contains("," + getTarget() + ",")) {
			Assign lAssign23 = newAssign();
			// RES_1 is given as this assignment's default, and it is also the target that selects
			// the general failure message.
			lAssign23.setDefault("RES_1");
			lAssign23.start();
			// Overwriting target turns the procedure result into the key for the blocks below: a
			// P_RESULT of 2 gives target "RES_2".
			lAssign23.assign("target", "RES_" + resolve("%P_RESULT%", ESCAPING.NONE) + "");
			lAssign23.finish();
		}

		// Each RES_n selects one message row: RES_0 uses row 5, RES_1 row 6, RES_2 row 7 and RES_3
		// row 8. A result outside 0 to 3 sets no MSG and matches neither redirect, so the method
		// ends without redirecting.
		if (",RES_0,".contains("," + getTarget() + ",")) {
			Assign lAssign24 = newAssign();
			lAssign24.start();
			lAssign24.assign("MSG", "" + cTranslations[5][iLanguageIdx] + "");
			lAssign24.finish();
		}

		if (",RES_1,".contains("," + getTarget() + ",")) {
			Assign lAssign25 = newAssign();
			lAssign25.start();
			lAssign25.assign("MSG", "" + cTranslations[6][iLanguageIdx] + "");
			lAssign25.finish();
		}

		if (",RES_2,".contains("," + getTarget() + ",")) {
			Assign lAssign26 = newAssign();
			lAssign26.start();
			lAssign26.assign("MSG", "" + cTranslations[7][iLanguageIdx] + "");
			lAssign26.finish();
		}

		if (",RES_3,".contains("," + getTarget() + ",")) {
			Assign lAssign27 = newAssign();
			lAssign27.start();
			lAssign27.assign("MSG", "" + cTranslations[8][iLanguageIdx] + "");
			lAssign27.finish();
		}

		// Failure codes return to this dialog. The entered name and description are URL-escaped
		// into the P_ parameters that dialogSection prefills from, and the message is passed as
		// FEEDBACK_ERROR.
		if (",RES_1,RES_2,RES_3,".contains("," + getTarget() + ",")) {
			Redirect lRedirect28 = newRedirect();
			lRedirect28.start();
			lRedirect28.append("cddid=XAMTargetgroupAdd" +
					"&P_TARGETGROUP_NAME=" + resolve("%F_TARGETGROUP_NAME%", ESCAPING.URL) +
					"&P_TARGETGROUP_DESC=" + resolve("%F_TARGETGROUP_DESC%", ESCAPING.URL) +
					"&FEEDBACK_ERROR=" + resolve("%MSG%", ESCAPING.URL) +
					"&");

			lRedirect28.finish();
			// Returning here keeps the success check below from being evaluated after a failure
			// redirect has been built.
			return;
		}

		// Success leaves this dialog for the overview and passes the saved message as FEEDBACK_OK.
		if (",RES_0,".contains("," + getTarget() + ",")) {
			Redirect lRedirect29 = newRedirect();
			lRedirect29.start();
			lRedirect29.append("cddid=XAMTargetgroupOverview" +
					"&FEEDBACK_OK=" + resolve("%MSG%", ESCAPING.URL) +
					"&");

			lRedirect29.finish();
			return;
		}

	}

	/******************************************************************************************
	Array:      cLanguages
	Definition: For translations contained in this dialogue
	******************************************************************************************/
	private static final String[] cLanguages = {null, "nl", "en"};

	/******************************************************************************************
	Array:      cTranslations
	Definition: All translations for this dialogue
	******************************************************************************************/
	private static final String[][] cTranslations = {
		{"XAMTargetgroupAdd.cap", "Doelgroep toevoegen", "Add targetgroup"},
		{"Save.cmd", "Opslaan", "Save"},
		{"Cancel.cmd", "Annuleer", "Cancel"},
		{"Name.sn", "Naam", "Name"},
		{"Description.sn", "Omschrijving", "Description"},
		{"XAM_MES_017", "Doelgroep opgeslagen", "Doelgroep opgeslagen"},
		{"XAM_MES_018", "Fout! Doelgroep niet opgeslagen", "Fout! Doelgroep niet opgeslagen"},
		{"XAM_MES_004", "Fout! Ingevoerde waarden te lang.", "Fout! Ingevoerde waarden te lang."},
		{"XAM_MES_019", "Fout! Doelgroep nog in gebruik", "Fout! Doelgroep nog in gebruik"},
	};

}
