/*
 * Shows one target group by id, together with the forms and subjects linked to it, and deletes the
 * group when the delete button is submitted. loadSection sets up two variables and three queries
 * under the ids stmt_4, stmt_6 and stmt_8; dialogSection prints the XML screen and loops over
 * stmt_6 and stmt_8 by those ids. submitSection runs a chain on the target value: "delete" calls a
 * stored procedure, its result code becomes a new target RES_n, that target picks a message, and
 * the message is sent to the overview dialog as OK or error feedback. All three sections repeat
 * the same role check before doing anything else.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class XAMTargetgroupDelete extends Dialog
{
	/**
	 * Column index into every cTranslations row; it is recomputed at the start of each section
	 * instead of being kept between them.
	 */
	private int iLanguageIdx;
	/**
	 * Comma-separated role list from the "role" annotation; when it is null no role check is made.
	 */
	private String iAuthRoles;
	private static Logger log4j = Log4jUtil.createLogger();

	protected void initialize()
	{
		setLegacyMode(false);
	}

	protected void loadSection()
	{
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null)
		{
			String lRole = getRole();
			XAMTargetgroupDelete.log4j.info("Current role: " + this.getRole());
			XAMTargetgroupDelete.log4j.info("Required roles: " + iAuthRoles);
			// An empty or missing active role is rejected before the list match, so it can never
			// match an empty entry in the list.
			if (lRole == null || lRole.equals(""))
			{
				throw new CheyenneAuthorizationException(
						"Unauthorized for this dialogue. No active role found...");
			}
			// Wrapping both sides in commas forces whole-entry matches: with roles "admin,editor",
			// the role "edit" looks for ",edit," in ",admin,editor," and is rejected, while
			// "editor" passes.
			if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
			{
				throw new CheyenneAuthorizationException(
						"Unauthorized for this dialogue");
			}
		}
		// The index lines up with the columns of cTranslations, whose column 0 holds the key and
		// columns 1 and 2 hold the nl and en text, matching the positions in cLanguages.
		iLanguageIdx = getLanguageIdx(cLanguages);

		{
			Assign lAssign1 = newAssign();
			lAssign1.setDefault("true");
			lAssign1.start();
			lAssign1.assign("LOCK_LIB", "" + this.resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE) + "");
			lAssign1.assign("LOCK_USERMANAGEMENT", "" + this.resolve("%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE) + "");
			lAssign1.finish();
		}
		{
			// Reads the group row and aliases its columns with an _S suffix; dialogSection prints
			// them through %TARGETGROUP_ID_S%, %TARGETGROUP_NAME_S% and %TARGETGROUP_DESC_S%.
			Sql lSql2 = newSql();
			lSql2.setId("stmt_4");
			lSql2.start();
			lSql2.append("SELECT TARGETGROUP_ID TARGETGROUP_ID_S, TARGETGROUP_NAME\n");
			lSql2.append("TARGETGROUP_NAME_S, TARGETGROUP_DESCRIPTION TARGETGROUP_DESC_S\n");
			// The one ? in this statement is bound to P_TARGETGROUP_ID, passed through without
			// escaping.
			lSql2.addParameters(this.resolve("%P_TARGETGROUP_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			lSql2.append("FROM XAM_TARGETGROUP WHERE TARGETGROUP_ID = ?\n");
			lSql2.finish();
		}

		{
			// Forms joined to the group through XAM_FORM_TARGETGROUP, sorted by name regardless of
			// case; the F_FORM list loops over this id.
			Sql lSql3 = newSql();
			lSql3.setId("stmt_6");
			lSql3.start();
			lSql3.append("SELECT VRGL.FORM_ID FORM_ID_S, VRGL.FORM_NAME FORM_NAME_S FROM\n");
			lSql3.append("XAM_FORM VRGL, XAM_FORM_TARGETGROUP GRP WHERE VRGL.FORM_ID =\n");
			lSql3.addParameters(this.resolve("%P_TARGETGROUP_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			lSql3.append("GRP.FORM_ID AND GRP.TARGETGROUP_ID = ? ORDER BY\n");
			lSql3.append("UPPER(FORM_NAME_S)\n");
			lSql3.finish();
		}

		{
			// Subjects joined to the group through XAM_SUBJECT_TARGETGROUP, sorted by description
			// regardless of case; the F_SUBJECT list loops over this id.
			Sql lSql4 = newSql();
			lSql4.setId("stmt_8");
			lSql4.start();
			lSql4.append("SELECT SUB.SUBJECT_ID SUBJECT_ID_S, SUB.SUBJECT_DESCRIPTION\n");
			lSql4.append("SUBJECT_DESC_S FROM XAM_SUBJECT SUB, XAM_SUBJECT_TARGETGROUP GRP\n");
			lSql4.append("WHERE SUB.SUBJECT_ID = GRP.SUBJECT_ID AND GRP.TARGETGROUP_ID =\n");
			lSql4.addParameters(this.resolve("%P_TARGETGROUP_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			lSql4.append("? ORDER BY UPPER(SUBJECT_DESC_S)\n");
			lSql4.finish();
		}
	}


	protected void dialogSection()
	{
		// The same check as in loadSection, so this section enforces the roles on its own.
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null)
		{
			String lRole = getRole();
			XAMTargetgroupDelete.log4j.info("Current role: " + this.getRole());
			XAMTargetgroupDelete.log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals(""))
			{
				throw new CheyenneAuthorizationException(
						"Unauthorized for this dialogue. No active role found...");
			}
			if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
			{
				throw new CheyenneAuthorizationException(
						"Unauthorized for this dialogue");
			}
		}
		iLanguageIdx = getLanguageIdx(cLanguages);
		print("<diag revision=\"$Revision: 1.2 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" klantlogo=\"");
		print(this.resolve("%COMM_LOGO%"));
		print("\" id=\"");
		print(this.resolve("%cddid%"));
		print("\" css=\"");
		// Two-step lookup: the value of cmode names the variable to read, so a cmode of X resolves
		// %X_CSS%.
		print(this.resolve("%" + this.resolve("%cmode%") + "_CSS%"));
		print("\" user=\"");
		print(this.resolve("%cusername%"));
		print("\" base=\"");
		print(this.resolve("%DD_PUB_BASE_URL%"));
		print("/\" sub_base=\"");
		print(this.resolve("%DD_SUB_NAME%"));
		print("\">");


		print("<attrset>");

		// The button id "delete" is the target value that submitSection compares against to start
		// the deletion.
		print("<attr fieldtype=\"submit_button\" id=\"delete\" button_label=\"" + cTranslations[1][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">");

		print("</attr>");

		// Leaves without submitting by linking to the DD_URL value followed by
		// "=XAMTargetgroupOverview".
		print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" + cTranslations[2][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">");
		print("<content>");
		print(this.resolve("%DD_URL%"));
		print("=XAMTargetgroupOverview");
		print("</content>");
		print("</attr>");

		print("</attrset>");


		print("<attrset>");

		// Shows the FEEDBACK_OK and FEEDBACK_ERROR values, which the redirects in submitSection
		// pass to the overview dialog.
		print("<attr id=\"FDBACK_OK\" fieldtype=\"feedbackoktext\" fspan=\"2\" align=\"center\">");
		print("<content>");
		print(this.resolve("%FEEDBACK_OK%"));
		print("</content>");
		print("</attr>");

		print("<attr id=\"FDBACK_ERROR\" fieldtype=\"feedbackerrortext\" fspan=\"2\" align=\"center\">");
		print("<content>");
		print(this.resolve("%FEEDBACK_ERROR%"));
		print("</content>");
		print("</attr>");

		print("</attrset>");

		print("<attrset>");

		// submitSection reads this field id as %TARGETGROUP_ID_F% to pass the group id to the
		// procedure, so renaming it changes what gets deleted.
		print("<attr fieldtype=\"labelfield\" id=\"TARGETGROUP_ID_F\" label=\"" + cTranslations[3][iLanguageIdx] + "\" align=\"center\">");
		print("<content>");
		print(this.resolve("%TARGETGROUP_ID_S%"));
		print("</content>");
		print("</attr>");

		print("</attrset>");

		print("<attrset>");

		// Declares a 1 to 50 length rule with error text from row 5 on a read-only label field.
		print("<attr fieldtype=\"labelfield\" id=\"TARGETGROUP_NAME_F\" label=\"" + cTranslations[4][iLanguageIdx] + "\" align=\"center\" validate=\"length|1|50\" errortext=\"" + cTranslations[5][iLanguageIdx] + "\">");
		print("<content>");
		print(this.resolve("%TARGETGROUP_NAME_S%"));
		print("</content>");
		print("</attr>");

		print("</attrset>");

		print("<attrset>");

		print("<attr fieldtype=\"labelfield\" cols=\"45\" rows=\"4\" id=\"DESCRIPTION_F\" label=\"" + cTranslations[6][iLanguageIdx] + "\" align=\"center\" size=\"50\">");
		print("<content>");
		print(this.resolve("%TARGETGROUP_DESC_S%"));
		print("</content>");
		print("</attr>");

		print("</attrset>");

		print("<attrset>");


		print("<attr fieldtype=\"table_list\" id=\"F_FORM\" fspan=\"2\">");
		print("<header>");
		print("" + cTranslations[7][iLanguageIdx] + "");
		print("</header>");
		{
			// Each pass of isTrue() moves to the next stmt_6 row, whose FORM_ID_S and FORM_NAME_S
			// values the body then prints.
			Loop lLoop37 = newLoop();
			lLoop37.setOver("stmt_6");
			lLoop37.start();
			while (lLoop37.isTrue())
			{
				print("<item value=\"");
				print(this.resolve("%FORM_ID_S%"));
				print("\">");

				print("<label>");
				print(this.resolve("%FORM_NAME_S%"));
				print("</label>");
				print("</item>");
			}
			lLoop37.finish();
		}
		print("</attr>");

		print("</attrset>");

		print("<attrset>");




		print("<attr fieldtype=\"table_list\" id=\"F_SUBJECT\" fspan=\"2\">");
		print("<header>");
		print("" + cTranslations[8][iLanguageIdx] + "");
		print("</header>");
		{
			// Same pattern over stmt_8, printing one item per linked subject.
			Loop lLoop45 = newLoop();
			lLoop45.setOver("stmt_8");
			lLoop45.start();
			while (lLoop45.isTrue())
			{
				print("<item value=\"");
				print(this.resolve("%SUBJECT_ID_S%"));
				print("\">");

				print("<label>");
				print(this.resolve("%SUBJECT_DESC_S%"));
				print("</label>");
				print("</item>");
			}
			lLoop45.finish();
		}
		print("</attr>");

		print("</attrset>");
		print("</diag>");
	}


	protected void submitSection()
	{
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null)
		{
			String lRole = getRole();
			XAMTargetgroupDelete.log4j.info("Current role: " + this.getRole());
			XAMTargetgroupDelete.log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals(""))
			{
				throw new CheyenneAuthorizationException(
						"Unauthorized for this dialogue. No active role found...");
			}
			if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
			{
				throw new CheyenneAuthorizationException(
						"Unauthorized for this dialogue");
			}
		}
		iLanguageIdx = getLanguageIdx(cLanguages);
		// Runs only for the exact target "delete"; any other value, including a null printed as
		// "null", does not match.
		if (",delete,".contains("," + this.getTarget() + ","))
		{
			Sql lSql46 = newSql();
			lSql46.start();
			// The procedure gets the group id as IN and writes its result code into P_RESULT as
			// OUT.
			lSql46.addParameters(this.resolve("%TARGETGROUP_ID_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			lSql46.addParameters("P_RESULT", Sql.InOutType.OUT);
			lSql46.append("BEGIN XAM_TARGETGROUPDELETE( ?, ? );\n");
			lSql46.append("END;\n");
			lSql46.finish();
		}
		if (",delete,".contains("," + this.getTarget() + ","))
		{
			// Turns the result code into a new target: a P_RESULT of 3 gives RES_3, which selects
			// message row 12 and the error redirect; the default RES_1 is set for when no value is
			// assigned. The checks below read getTarget() and so act on this new value.
			Assign lAssign47 = newAssign();
			lAssign47.setDefault("RES_1");
			lAssign47.start();
			lAssign47.assign("target", "RES_" + this.resolve("%P_RESULT%", Dialog.ESCAPING.NONE) + "");
			lAssign47.finish();
		}
		// RES_0 is the only success code and maps to message row 9.
		if (",RES_0,".contains("," + this.getTarget() + ","))
		{
			Assign lAssign48 = newAssign();
			lAssign48.start();
			lAssign48.assign("MSG", "" + cTranslations[9][iLanguageIdx] + "");
			lAssign48.finish();
		}
		if (",RES_1,".contains("," + this.getTarget() + ","))
		{
			Assign lAssign49 = newAssign();
			lAssign49.start();
			lAssign49.assign("MSG", "" + cTranslations[10][iLanguageIdx] + "");
			lAssign49.finish();
		}
		if (",RES_2,".contains("," + this.getTarget() + ","))
		{
			Assign lAssign50 = newAssign();
			lAssign50.start();
			lAssign50.assign("MSG", "" + cTranslations[11][iLanguageIdx] + "");
			lAssign50.finish();
		}
		if (",RES_3,".contains("," + this.getTarget() + ","))
		{
			Assign lAssign51 = newAssign();
			lAssign51.start();
			lAssign51.assign("MSG", "" + cTranslations[12][iLanguageIdx] + "");
			lAssign51.finish();
		}
		// Codes 1 to 3 send the message as FEEDBACK_ERROR, URL-escaped, and return so no later
		// branch runs.
		if (",RES_1,RES_2,RES_3,".contains("," + this.getTarget() + ","))
		{
			Redirect lRedirect52 = newRedirect();
			lRedirect52.start();
			lRedirect52.append("cddid=XAMTargetgroupOverview&FEEDBACK_ERROR=" + this.resolve("%MSG%", Dialog.ESCAPING.URL) + "&");
			lRedirect52.finish();
			return;
		}
		// RES_0 sends the message as FEEDBACK_OK instead.
		if (",RES_0,".contains("," + this.getTarget() + ","))
		{
			Redirect lRedirect53 = newRedirect();
			lRedirect53.start();
			lRedirect53.append("cddid=XAMTargetgroupOverview&FEEDBACK_OK=" + this.resolve("%MSG%", Dialog.ESCAPING.URL) + "&");
			lRedirect53.finish();
			return;
		}
	}


	/**
	 * The position of each language here is the column it uses in cTranslations.
	 */
	private static final String[] cLanguages = {null, "nl", "en"};
	/**
	 * Rows are read by fixed index across the class, for example row 9 for success and row 12 for
	 * code 3, so inserting or reordering rows shifts every label and message.
	 */
	private static final String[][] cTranslations = {
		{"XAMFormEdit.sn", "Wijzigen", "Edit" }
,		{"Delete.cmd", "Verwijder", "Delete" }
,		{"Cancel.cmd", "Annuleer", "Cancel" }
,		{"XAMTargetgroupId.sn", "Doelgroepnr.", "Targetgroupno." }
,		{"Name.sn", "Naam", "Name" }
,		{"XAM_MES_006", "form Name moet ingevuld worden, maximaal 50 karakters", "form Name moet ingevuld worden, maximaal 50 karakters" }
,		{"Description.sn", "Omschrijving", "Description" }
,		{"XAMForm.sn", "Formulieren", "Forms" }
,		{"XAMSubjects.sn", "Personen", "Persons" }
,		{"XAM_MES_020", "Doelgroep verwijderd", "Doelgroep verwijderd" }
,		{"XAM_MES_021", "Fout! Doelgroep niet verwijderd", "Fout! Doelgroep niet verwijderd" }
,		{"XAM_MES_004", "Fout! Ingevoerde waarden te lang.", "Fout! Ingevoerde waarden te lang." }
,		{"XAM_MES_019", "Fout! Doelgroep nog in gebruik", "Fout! Doelgroep nog in gebruik" }
	};
}
