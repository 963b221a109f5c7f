package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * This dialog can be used to delete a model form
 * 
 * The initial request requires the following parameters:
 * <ul>
 * <li>P_MODELFORM_ID is the id of the model form</li>
 * <li>P_MOD_ID is the model_id that the model form is part of</li>
 * </ul>
 */
public class DMOModelFormDelete extends Dialog {

	/**
	 * Loads roles defined in this annotation for role-based authorization
	 */
	private String iAuthRoles;

	// use this logger to write log messages.
	private static Logger log4j = Log4jUtil.createLogger();

	// This is the current language as an array index. Initialized by the
	// getLanguageIdx function
	private int iLanguageIdx;

	// These are the legal languages. The zero index is null, i.e. no language
	// code. The first language has index 1. This is used by the getLanguageIdx
	// function.
	private static final String[] cLanguages = { null, "nl", "en" };

	// These are the translations for this dialog. The first index refers to the
	// specific translation. The second index refers to the index in the above
	// given languages. [2][2] = "Back" ([Translation id.][English])
	private static final String[][] cTranslations = {
			{ "DMODeleteForm.msg", "DMODeleteForm.msg", "DMODeleteForm.msg" },/*0*/
			{ "DMORelationChange.cap", "Relatie wijzigen", "" },/*1*/
			{ "DMOBack.btn", "Terug", "Back" },/*2*/
			{ "DMODelete.btn", "Verwijderen", "Delete" },/*3*/
			{ "DMOFormName.lbl", "Formulier", "Form" },/*4*/
			{ "DMOModelFormName.lbl", "Modelformulier naam", "Name" },/*5*/
			{ "DMOSequence.lbl", "Vlg", "Seq" },/*6*/
			{ "DMOMultiple.lbl", "Aantal", "Number of occurrences" } };/*7*/

	/**
	 * Turns legacy mode off for this dialog.
	 */
	@Override
	protected void initialize() {
		setLegacyMode(false);
	}

	/**
	 * Load-time SQL. Called at the moment the dialog is initially loaded.
	 */
	@Override
	protected void loadSection() {
		// The "role" annotation is a comma-separated list of roles. When it is absent, the dialog
		// is open to every role. The same check is repeated in each section because each section
		// can run on its own request.
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);

			if (lRole == null || lRole.equals(""))
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");

			// Both sides are wrapped in commas so that only whole entries match. For example,
			// ",admin,modman," contains ",modman," but not ",man,".
			if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		}

		// This value indexes the second dimension of cTranslations. Every row there needs one
		// column per entry in cLanguages.
		iLanguageIdx = getLanguageIdx(cLanguages);

		// ASSIGN P_MOD_ID AS VARIABLE
		Assign lAsgAssignMODID = newAssign();
		lAsgAssignMODID.start();
		// The hidden P_MOD_ID field printed in dialogSection resolves this value.
		lAsgAssignMODID.assign("P_MOD_ID", "" + resolve("%P_MOD_ID%", Dialog.ESCAPING.NONE) + "");
		lAsgAssignMODID.finish();

		// SQL TO show modelform
		Sql lSelmodel = newSql();
		lSelmodel.start();
		lSelmodel.append("SELECT\n");
		lSelmodel.append("MODELFORM_ID,\n");
		lSelmodel.append("MODEL_ID,\n");
		lSelmodel.append("MODEL_NAME,\n");
		lSelmodel.append("MODELFORM_ORDER,\n");
		lSelmodel.append("FORM_ID,\n");
		lSelmodel.append("FORM_NAME,\n");
		lSelmodel.append("MODELFORM_NAME,\n");
		lSelmodel.append("MAX_OCCURRENCES,\n");
		// The comma is kept inside the SQL comment, so MAX_OCCURRENCES still runs straight into
		// ATTR1_ID without a stray comma.
		lSelmodel.append("/*IDFORM,*/\n");
		lSelmodel.append("ATTR1_ID,\n");
		lSelmodel.append("ATTR2_ID,\n");
		lSelmodel.append("ATTR3_ID,\n");
		lSelmodel.append("ATTR4_ID,\n");
		lSelmodel.append("ATTR5_ID\n");
		// Parameters bind in the order they are added, so the form id must come before the user id
		// to match the two ? of modelformbyid. The selected column names are what dialogSection
		// resolves, for example FORM_NAME and MAX_OCCURRENCES.
		lSelmodel.addParameters(resolve("%P_MODELFORM_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		lSelmodel.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		lSelmodel.append("FROM TABLE(DMO_MODELS.modelformbyid(?, ?))\n");
		lSelmodel.finish();

		// SQL TO calculate number of intakes
		Sql lIntakes = newSql();
		// COUNT(*) always returns exactly one row, so CNTINTAKES is set to "0" even when nothing
		// matches. The alias is the name the checks below and dialogSection resolve.
		lIntakes.start();
		lIntakes.append("SELECT\n");
		lIntakes.append("COUNT(*) CNTINTAKES\n");
		lIntakes.append("FROM xam_intake i, dmo_modelform mf, dmo_object o, xam_form f\n");
		lIntakes.append("WHERE mf.form_id = f.form_id\n");
		lIntakes.append("AND i.context_id = f.context_id\n");
		lIntakes.append("AND i.subject_id = o.entity_id\n");
		lIntakes.append("AND o.model_id = mf.mod_id\n");
		// Adding a parameter before its ? is appended is fine. Only the order of parameters
		// relative to each other must match the placeholders.
		lIntakes.addParameters(resolve("%P_MODELFORM_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		lIntakes.append("AND MF_ID = ?\n");
		lIntakes.finish();

		// SQL TO calculate number of tasks
		Sql lTasks = newSql();
		lTasks.start();
		lTasks.append("SELECT COUNT(*) CNTTASK\n");
		lTasks.append("FROM xam_TASK i, dmo_modelform mf, dmo_object o\n");
		lTasks.append("WHERE mf.form_id = i.form_id\n");
		lTasks.append("AND i.subject_id = o.entity_id\n");
		lTasks.addParameters(resolve("%P_MODELFORM_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		lTasks.append("AND o.model_id = mf.mod_id AND MF_ID = ?\n");
		lTasks.finish();

		// ASSIGN ERROR TO SHOW
		if (!resolve("%CNTINTAKES%").equals("0")) {
			Assign lAsgAssignINTAKE = newAssign();
			lAsgAssignINTAKE.start();
			lAsgAssignINTAKE.assign("FEEDBACK_ERROR", "@DMODeleteFormIntake.msg");
			lAsgAssignINTAKE.finish();
		}/*INTAKES nog in gebruik*/
		else if (!resolve("%CNTTASK%").equals("0")) {
			Assign lAsgAssignTASK = newAssign();
			lAsgAssignTASK.start();
			lAsgAssignTASK.assign("FEEDBACK_ERROR", "@DMODeleteFormIntake.msg");
			lAsgAssignTASK.finish();
		}/*TASKS nog in gebruik*/
		else {
			Assign lAsgAssignTASK = newAssign();
			lAsgAssignTASK.start();
			// Row 0 holds the same key in every language column, so the message key is passed on
			// unchanged.
			lAsgAssignTASK.assign("FEEDBACK_ERROR", "" + cTranslations[0][iLanguageIdx] + "");
			lAsgAssignTASK.finish();
		}/*Gegevens mogen verwijderd worden*/

	}

	/**
	 * Prints the dialog XML.
	 */
	@Override
	protected void dialogSection() {
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);

			if (lRole == null || lRole.equals(""))
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");

			if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		}

		iLanguageIdx = getLanguageIdx(cLanguages);

		// The dialog name is the translated caption, a space, then the root model name.
		print("<diag revision=\"$Revision: 1.3 $\" name=\"" + cTranslations[1][iLanguageIdx] + " ");
		print(resolve("%ROOT_MOD_NAME%"));
		print("\" klantlogo=\"");
		print(resolve("%COMM_LOGO%"));
		print("\" id=\"");
		print(resolve("%cddid%"));
		print("\" debug=\"");
		print(resolve("%DD_DIAG_DEBUG%"));
		print("\" css=\"");
		// This is a two-step lookup. If %cmode% resolves to X, the stylesheet comes from %X_CSS%.
		print(resolve("%" + resolve("%cmode%") + "_CSS%"));
		print("\" user=\"");
		print(resolve("%cusername%"));
		print("\" base=\"");
		print(resolve("%DD_PUB_BASE_URL%"));
		print("/\" sub_base=\"");
		print(resolve("%DD_SUB_NAME%"));
		print("\">");

		print("<inclAttrset id=\"DMOFeedback\" href=\"dmo_incl.xml\">");
		print("</inclAttrset>");

		print("<attrset>");

		print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" + cTranslations[2][iLanguageIdx] + "\" fspan=\"1\">");
		print("<content>");
		print(resolve("%DD_URL%"));
		print("=endstream");
		print("</content>");
		print("</attr>");

		// The delete button is only shown when the form has no intakes and no tasks
		if (resolve("%CNTINTAKES%").equals("0") && resolve("%CNTTASK%").equals("0")) {
			print("<attr id=\"CMD_DELETE\" fieldtype=\"submit_button\" button_label=\"" + cTranslations[3][iLanguageIdx] + "\" fspan=\"1\">");
			print("</attr>");
		}

		print("</attrset>");

		print("<attrset>");
		print("<attr fieldtype=\"thinstripe\" lspan=\"4\">");
		print("</attr>");
		print("</attrset>");

		print("<attrset>");
		print("<attr fieldtype=\"labelfield\" lalign=\"right\" label=\"" + cTranslations[4][iLanguageIdx] + "\">"); // Label FORM
		print("<content>");
		print(resolve("%FORM_NAME%"));
		print("</content>");
		print("</attr>");

		// These hidden fields carry both ids into the submit request, where the delete call reads
		// P_MODELFORM_ID.
		print("<attr fieldtype=\"hidden\" id=\"P_MODELFORM_ID\">");
		print("<content>");
		print(resolve("%P_MODELFORM_ID%"));
		print("</content>");
		print("</attr>");

		print("<attr fieldtype=\"hidden\" id=\"P_MOD_ID\">");
		print("<content>");
		print(resolve("%P_MOD_ID%"));
		print("</content>");
		print("</attr>");
		print("</attrset>");

		print("<attrset>");
		print("<attr fieldtype=\"labelfield\" label=\"" + cTranslations[5][iLanguageIdx] + "\" id=\"F_MM_NAME\" lalign=\"right\">"); //MODELFORM NAME
		print("<content>");
		print(resolve("%MODELFORM_NAME%"));
		print("</content>");
		print("</attr>");
		print("</attrset>");

		print("<attrset>");
		print("<attr fieldtype=\"labelfield\" label=\"" + cTranslations[6][iLanguageIdx] + "\" id=\"F_MM_ORDER\" lalign=\"right\">"); //MODELFORM ORDER
		print("<content>");
		print(resolve("%MODELFORM_ORDER%"));
		print("</content>");
		print("</attr>");
		print("</attrset>");

		print("<attrset>");
		print("<attr fieldtype=\"labelfield\" label=\"" + cTranslations[7][iLanguageIdx] + "\" id=\"F_MM_MULTIPLE\" lalign=\"right\">"); // MAX_OCCURRENCES
		print("<content>");
		print(resolve("%MAX_OCCURRENCES%"));
		print("</content>");
		print("</attr>");
		print("</attrset>");

		print("</diag>");
	}

	/**
	 * Submit-time SQL. Called each time a button is pressed or value is
	 * selected.
	 */
	@Override
	protected void submitSection() {
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);

			if (lRole == null || lRole.equals(""))
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");

			if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		}

		iLanguageIdx = getLanguageIdx(cLanguages);

		// DO COMMAND: DMO_MODELS.modelformdelete (2 in params, 1 out param)
		if (",CMD_DELETE,".contains("," + getTarget() + ",")) {
			Sql lCMDDELETE = newSql();
			lCMDDELETE.start();
			lCMDDELETE.append("BEGIN\n");
			lCMDDELETE.append("DMO_MODELS.modelformdelete(\n");
			lCMDDELETE.addParameters(resolve("%P_MODELFORM_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			lCMDDELETE.append("?,\n");
			lCMDDELETE.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			lCMDDELETE.append("?,\n");
			// P_RESULT is bound as OUT to the third ? in the call.
			lCMDDELETE.addParameters("P_RESULT", Sql.InOutType.OUT);
			lCMDDELETE.append("?\n");
			lCMDDELETE.append(");\n");
			lCMDDELETE.append("END;\n");
			lCMDDELETE.finish();
		}

		// Redirect to endstream
		Redirect redirect = newRedirect();
		redirect.start();
		redirect.append("cddid=endstream");
		redirect.finish();
	}

}
