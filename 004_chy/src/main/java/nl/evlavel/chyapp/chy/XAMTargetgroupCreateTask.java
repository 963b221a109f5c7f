/*
 * Shows one target group with its subject count and a form for a new task, then on submit stores
 * the task through a database procedure. loadSection sets LOCK_LIB and LOCK_USERMANAGEMENT and
 * reads the group selected by P_TARGETGROUP_ID as statement stmt_4. It also lists all forms as
 * stmt_6. dialogSection depends on those results: it prints stmt_4 columns as read-only labels and
 * loops over stmt_6 to fill the form popup. The group id travels in the hidden F_TARGETGROUP_ID
 * field, so submitSection can pass it to XAM_TARGETGROUP_CREATETASK. Every submit redirects back
 * here for the same group, with P_RESULT shown as FEEDBACK_OK.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.evlavel.cheyenne.engine.components.Sql.InOutType;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class XAMTargetgroupCreateTask extends Dialog {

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
		// With no role annotation the dialog is open to any role; otherwise the annotation is a
		// comma-separated list of allowed roles.
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			// An empty or null role is refused outright, so it can never match an empty list entry
			// in the comma test below.
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			} else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				// The comma wrapping makes the test match whole entries only: role "edit" does not
				// pass a list of "admin,editor".
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}

		// initialize language indicators
		iLanguageIdx = getLanguageIdx(cLanguages);

		// ************* END INIT *************

		{
			Assign lAssign1 = newAssign();
			lAssign1.setDefault("true");
			lAssign1.start();
			// LOCK_USERMANAGEMENT takes its value from EXTERNAL_USERMANAGEMENT, not from a
			// variable of its own name, while LOCK_LIB is copied from itself.
			lAssign1.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%", ESCAPING.NONE) + "");
			lAssign1.assign("LOCK_USERMANAGEMENT", "" + resolve("%EXTERNAL_USERMANAGEMENT%", ESCAPING.NONE) + "");
			lAssign1.finish();
		}

		{
			Sql lSql2 = newSql();
			// Naming the statement stmt_4 exposes its column aliases as variables; dialogSection
			// resolves TARGETGROUP_NAME_S, TARGETGROUP_ID_S and CNT_SUBJECT from it.
			lSql2.setId("stmt_4");
			lSql2.start();
			lSql2.append("SELECT t.TARGETGROUP_ID TARGETGROUP_ID_S, t.TARGETGROUP_NAME\n");
			lSql2.append("TARGETGROUP_NAME_S, t.TARGETGROUP_DESCRIPTION\n");
			// The correlated subquery counts the group's rows in XAM_SUBJECT_TARGETGROUP, so a
			// group without subjects shows 0 rather than losing its row.
			lSql2.append("TARGETGROUP_DESC_S, (SELECT COUNT(*) FROM\n");
			lSql2.append("XAM_SUBJECT_TARGETGROUP st WHERE st.TARGETGROUP_ID =\n");
			lSql2.append("t.TARGETGROUP_ID) CNT_SUBJECT FROM XAM_TARGETGROUP t WHERE\n");
			// The parameter is registered just before its ? is appended. Binding follows the order
			// of addParameters calls, so any new placeholder must be registered in the same order.
			lSql2.addParameters(resolve("%P_TARGETGROUP_ID%", ESCAPING.NONE), InOutType.IN);
			lSql2.append("t.TARGETGROUP_ID = ?\n");
			lSql2.finish();
		};

		{
			Sql lSql3 = newSql();
			// stmt_6 is the named result the form popup loops over in dialogSection; ORDER BY
			// makes the options appear alphabetically by form name.
			lSql3.setId("stmt_6");
			lSql3.start();
			lSql3.append("SELECT FORM_ID FORM_ID_S, FORM_NAME FORM_NAME_S FROM XAM_FORM\n");
			lSql3.append("ORDER BY FORM_NAME\n");
			lSql3.finish();
		};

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
		// The value of cmode selects which stylesheet variable is read: a cmode of "X" prints
		// %X_CSS%.
		print(resolve("%" + resolve("%cmode%") + "_CSS%"));
		print("\" user=\"");
		print(resolve("%cusername%"));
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
		// The back button is a plain link of DD_URL followed by "=XAMTargetgroupOverview", so
		// leaving this way stores nothing.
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
		// The group name is shown read-only, as a labelfield, because this dialog adds tasks and
		// does not edit the group.
		print("<attr fieldtype=\"labelfield\" id=\"F_TARGETGROUP_NAME\" label=\"" + cTranslations[3][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" lalign=\"right\">");
		// mandatory sub-elements: none
		// optional sub-elements: none
		print("<content>");
		print(resolve("%TARGETGROUP_NAME_S%"));
		print("</content>");
		// optional attributes:
		// <translations>...<trans.../>...</translations>
		// default value: null
		print("</attr>");
		// The hidden field carries the group id into the submit, where F_TARGETGROUP_ID is both
		// the first procedure argument and the id in the redirect.
		print("<attr fieldtype=\"hidden\" id=\"F_TARGETGROUP_ID\">");
		// mandatory sub-elements: none
		// optional sub-elements: none
		print("<content>");
		print(resolve("%TARGETGROUP_ID_S%"));
		print("</content>");
		// optional attributes:
		// <translations>...<trans.../>...</translations>
		// default value: null
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		// Shows the subject count from the stmt_4 subquery; its label row holds the same key text
		// in every language column.
		print("<attr fieldtype=\"labelfield\" id=\"F_TARGETGROUP_CNT\" label=\"" + cTranslations[4][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" lalign=\"right\">");
		// mandatory sub-elements: none
		// optional sub-elements: none
		print("<content>");
		print(resolve("%CNT_SUBJECT%"));
		print("</content>");
		// optional attributes:
		// <translations>...<trans.../>...</translations>
		// default value: null
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		// The task name reuses row 3, the same caption as the group name above. The length rule is
		// passed to the renderer as written.
		print("<attr id=\"TASK_NAME\" fieldtype=\"text\" label=\"" + cTranslations[3][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" lalign=\"right\" validate=\"length|1|25\">");
		// mandatory sub-elements: none
		// optional sub-elements: none
		print("<content>");
		// The content is empty, so the task fields always start blank; the redirect after submit
		// carries only the group id and feedback, not the entered task values.
		print("</content>");
		// optional attributes:
		// <translations>...<trans.../>...</translations>
		// default value: null
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		print("<attr id=\"TASK_DESC\" fieldtype=\"text\" label=\"" + cTranslations[5][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" lalign=\"right\" validate=\"length|1|256|bok\">");
		// mandatory sub-elements: none
		// optional sub-elements: none
		print("<content>");
		print("</content>");
		// optional attributes:
		// <translations>...<trans.../>...</translations>
		// default value: null
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		print("<attr id=\"TASK_FORM\" fieldtype=\"popup\" label=\"" + cTranslations[6][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" lalign=\"right\">");
		// mandatory sub-elements: none
		// optional sub-elements:
		{
			// Prints one item per stmt_6 row. Each isTrue() pass moves to the next row, so
			// FORM_ID_S and FORM_NAME_S resolve to that row's values. With no forms the popup has
			// no options.
			Loop lLoop37 = newLoop();
			lLoop37.setOver("stmt_6");
			lLoop37.start();
			while (lLoop37.isTrue()) {
				print("<item value=\"");
				print(resolve("%FORM_ID_S%"));
				print("\" label=\"");
				print(resolve("%FORM_NAME_S%"));
				print("\">");
				print("</item>");
			}
			lLoop37.finish();
		}
		// optional attributes:
		// <translations>...<trans.../>...</translations>
		// default value: null
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		// The date picker's rule uses dd/mm/yyyy, while submitSection converts the text with
		// TO_DATE using 'dd-mm-yyyy'.
		print("<attr id=\"TASK_STARTDATE\" fieldtype=\"date_picker\" label=\"" + cTranslations[7][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" lalign=\"right\" validate=\"date|dd/mm/yyyy|-|bok\">");
		// mandatory sub-elements: none
		// optional sub-elements: none
		print("<content>");
		print("</content>");
		// optional attributes:
		// <translations>...<trans.../>...</translations>
		// default value: null
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		// The end-date rule names TASK_STARTDATE, which ties the end date's check to the start
		// field.
		print("<attr id=\"TASK_ENDDATE\" fieldtype=\"date_picker\" label=\"" + cTranslations[8][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" lalign=\"right\" validate=\"date|dd/mm/yyyy|-|3|TASK_STARTDATE|bok\">");
		// mandatory sub-elements: none
		// optional sub-elements: none
		print("<content>");
		print("</content>");
		// optional attributes:
		// <translations>...<trans.../>...</translations>
		// default value: null
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		// The single item gives TASK_NOTIFY the value 1 when ticked; its label is empty, so only
		// the field label describes it.
		print("<attr id=\"TASK_NOTIFY\" fieldtype=\"checkbox\" label=\"" + cTranslations[9][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" lalign=\"right\">");
		// mandatory sub-elements: none
		// optional sub-elements:
		print("<item value=\"1\" label=\"\">");
		print("</item>");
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
			// The procedure runs only when the submit target is exactly "save".
			if (",save,".contains("," + getTarget() + ",")) {
				Sql lSql47 = newSql();
				lSql47.start();
				// Registered before its ? is appended. All nine values are added in placeholder
				// order: group id, name, description, form, start date, end date and notify as IN,
				// then P_SEQUENCE_ID and P_RESULT as OUT.
				lSql47.addParameters(resolve("%F_TARGETGROUP_ID%", ESCAPING.NONE), InOutType.IN);
				lSql47.append("BEGIN XAM_TARGETGROUP_CREATETASK( ?,\n");
				lSql47.addParameters(resolve("%TASK_NAME%", ESCAPING.NONE), InOutType.IN);
				// dependencies: <dep id="save"/>
				lSql47.addParameters(resolve("%TASK_DESC%", ESCAPING.NONE), InOutType.IN);
				// dependencies: <dep id="save"/>
				lSql47.addParameters(resolve("%TASK_FORM%", ESCAPING.NONE), InOutType.IN);
				// dependencies: <dep id="save"/>
				lSql47.append("?, ?, ?,\n");
				// Dates are bound as text and converted inside the SQL by TO_DATE, so an
				// unparsable date fails in the database call, not in Java.
				lSql47.addParameters(resolve("%TASK_STARTDATE%", ESCAPING.NONE), InOutType.IN);
				// dependencies: <dep id="save"/>
				lSql47.append("TO_DATE(?, 'dd-mm-yyyy'),\n");
				// The end date and the notify flag are both added before the line that holds their
				// two placeholders, which keeps the call order matching the text.
				lSql47.addParameters(resolve("%TASK_ENDDATE%", ESCAPING.NONE), InOutType.IN);
				// dependencies: <dep id="save"/>
				lSql47.addParameters(resolve("%TASK_NOTIFY%", ESCAPING.NONE), InOutType.IN);
				// dependencies: <dep id="save"/>
				lSql47.append("TO_DATE(?, 'dd-mm-yyyy'), ?,\n");
				lSql47.addParameters("P_SEQUENCE_ID", InOutType.OUT);
				lSql47.addParameters("P_RESULT", InOutType.OUT);
				lSql47.append("?, ? ); END;\n");
				lSql47.finish();
			}
		}

		{
			// This block runs for every submit target, not only "save", and it shows P_RESULT as
			// is in the FDBACK_OK slot, with no lookup into cTranslations. When the procedure did
			// not run, this method gives P_RESULT no value.
			Redirect lRedirect48 = newRedirect();
			lRedirect48.start();
			lRedirect48.append("cddid=XAMTargetgroupCreateTask&P_TARGETGROUP_ID=" + resolve("%F_TARGETGROUP_ID%", ESCAPING.URL) +
					"&FEEDBACK_OK=" + resolve("%P_RESULT%", ESCAPING.URL) +
					"");

			lRedirect48.finish();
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
		{"XAMTargetgroupCreateTask.cap", "Taak toevoegen", "Add task"},
		{"Save.cmd", "Opslaan", "Save"},
		{"Cancel.cmd", "Annuleer", "Cancel"},
		{"Name.sn", "Naam", "Name"},
		{"Count.sn", "Count.sn", "Count.sn"},
		{"Description.sn", "Omschrijving", "Description"},
		{"XAMForm.sn", "Formulieren", "Forms"},
		{"HAMStartDate.sn", "HAMStartDate.sn", "HAMStartDate.sn"},
		{"HAMEndDate.sn", "HAMEndDate.sn", "HAMEndDate.sn"},
		{"HAMNotify.sn", "HAMNotify.sn", "HAMNotify.sn"},
	};

}
