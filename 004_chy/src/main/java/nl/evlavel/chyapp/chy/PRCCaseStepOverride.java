/*
 * Builds an XML dialog that lists the steps of one process case, with a link per step to an
 * override screen. loadSection runs the queries: five status lookups, each selecting one reference
 * id under an alias such as STATE_PROGRESS; one case query and the "list_steps" query. It also
 * copies P_CASE_ID and P_STEP_ID into flash scope. dialogSection then prints the dialog and loops
 * over "list_steps", using the STATE_PROGRESS and CASE_ID aliases. All three sections repeat the
 * same role check against the "role" annotation, and submitSection does nothing beyond that check
 * and picking the language.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class PRCCaseStepOverride extends Dialog
{
	/**
	 * Column index into every cTranslations row, recomputed at the start of each section from
	 * cLanguages.
	 */
	private int iLanguageIdx;
	/**
	 * Comma-separated list of allowed roles from the "role" annotation; when it is null, no role
	 * check is made.
	 */
	private String iAuthRoles;
	
	/** Logging. */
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
		String role = getRole();
		log4j.info("Current role: " + getRole());
		log4j.info("Required roles: " + iAuthRoles);
		// A null or empty role is rejected first. Otherwise both sides are wrapped in commas so
		// only whole entries match: with "admin,beheerder", role "admin" passes but "adm" fails. A
		// space after a comma in the annotation stops the entry after it from matching.
		if (role==null || role.equals(""))
		throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
		else if (!(","+iAuthRoles+",").contains(","+role+","))
		throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
	}
	iLanguageIdx = getLanguageIdx(cLanguages);
	// Method: load
	Sql Sql267 = newSql();
	// All five lookups share the id "process_states_l" and differ only in the ref_abbr they select
	// and the alias they give it.
	Sql267.setId("process_states_l");
	Sql267.start();
	Sql267.append("SELECT ref_id \"STATE_NEW\" FROM prc_reference WHERE ref_type = 'PRC_STATUS' AND ref_abbr = 'NEW'\n");
	Sql267.finish();
	Sql Sql268 = newSql();
	Sql268.setId("process_states_l");
	Sql268.start();
	Sql268.append("SELECT ref_id \"STATE_IGNORE\" FROM prc_reference WHERE ref_type = 'PRC_STATUS' AND ref_abbr = 'IGNORE'\n");
	Sql268.finish();
	Sql Sql269 = newSql();
	Sql269.setId("process_states_l");
	Sql269.start();
	Sql269.append("SELECT ref_id \"STATE_ENDED\" FROM prc_reference WHERE ref_type = 'PRC_STATUS' AND ref_abbr = 'ENDED'\n");
	Sql269.finish();
	Sql Sql270 = newSql();
	Sql270.setId("process_states_l");
	Sql270.start();
	Sql270.append("SELECT ref_id \"STATE_HOLD\" FROM prc_reference WHERE ref_type = 'PRC_STATUS' AND ref_abbr = 'IN_HOLD'\n");
	Sql270.finish();
	Sql Sql271 = newSql();
	Sql271.setId("process_states_l");
	Sql271.start();
	Sql271.append("SELECT ref_id \"STATE_PROGRESS\" FROM prc_reference WHERE ref_type = 'PRC_STATUS' AND ref_abbr = 'IN_PROCESS'\n");
	Sql271.finish();
	Assign Assign272 = newAssign();
	Assign272.setScope("flash");
	Assign272.start();
	// The case and step ids are resolved from their current values and stored again in flash
	// scope.
	Assign272.assign("P_CASE_ID", ""+ resolve("%P_CASE_ID%", Dialog.ESCAPING.NONE)+ "");
	Assign272.assign("P_STEP_ID", ""+ resolve("%P_STEP_ID%", Dialog.ESCAPING.NONE)+ "");
	Assign272.finish();
	Assign Assign273 = newAssign();
	Assign273.start();
	Assign273.assign("error", ""+ resolve("%error%", Dialog.ESCAPING.NONE)+ "");
	Assign273.finish();
	Sql Sql10 = newSql();
	Sql10.start();
	Sql10.append("SELECT\n");
	Sql10.append("CASE_ID,\n");
	Sql10.append("CASE_NAME,\n");
	Sql10.append("PROCESS_ID,\n");
	Sql10.append("PROGRESS\n");
	// Parameters bind to the "?" marks in the order they are added, here THIS_USER_ID then
	// P_CASE_ID for get_cases(?, null, ?), even though the FROM line is appended afterwards.
	Sql10.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
	Sql10.addParameters(resolve("%P_CASE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
	Sql10.append("FROM TABLE(PRC_CASES.get_cases(?, null,? ))\n");
	Sql10.finish();
	Sql Sql11 = newSql();
	Sql11.setId("list_steps");
	Sql11.start();
	Sql11.append("SELECT\n");
	Sql11.append("step_id,\n");
	Sql11.append("step_name,\n");
	Sql11.append("step_state,\n");
	Sql11.append("to_char(deadline, 'DD-MM-YYYY HH24:MI') deadline\n");
	Sql11.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
	Sql11.addParameters(resolve("%P_CASE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
	Sql11.addParameters(resolve("%P_STEP_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
	Sql11.append("FROM TABLE(prc_cases.get_steps(?,null,?, ?))\n");
	// The fourth parameter repeats P_STEP_ID for the WHERE clause. The first three feed
	// get_steps(?, null, ?, ?), so the list is narrowed to the requested step.
	Sql11.addParameters(resolve("%P_STEP_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
	Sql11.append("WHERE STEP_ID = ?\n");
	Sql11.finish();

	}

	protected void dialogSection()
	{
	iAuthRoles = getAnnotation("role");
	if (iAuthRoles != null)
	{
		String role = getRole();
		log4j.info("Current role: " + getRole());
		log4j.info("Required roles: " + iAuthRoles);
		if (role==null || role.equals(""))
		throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
		else if (!(","+iAuthRoles+",").contains(","+role+","))
		throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
	}
	iLanguageIdx = getLanguageIdx(cLanguages);
	// Row 0 gives "Casus:" or "Case:", followed by a space and the case name.
	print("<diag revision=\"$Revision: 1.3 $\" name=\""+cTranslations[0][iLanguageIdx]+" ");
	print(resolve("%CASE_NAME%"));
	print("\" klantlogo=\"");
	print(resolve("%COMM_LOGO%"));
	print("\" id=\"");
	print(resolve("%cddid%"));
	print("\" css=\"");
	// Nested resolve: the value of %cmode% chooses which variable supplies the CSS. If cmode
	// resolves to X, this prints %X_CSS%.
	print(resolve("%"+resolve("%cmode%")+"_CSS%"));
	print("\" user=\"");
	print(resolve("%cusername%"));
	print("\" base=\"");
	print(resolve("%DD_PUB_BASE_URL%"));
	print("/\" sub_base=\"");
	print(resolve("%DD_SUB_NAME%"));
	print("\">");
	// Only the error value "deliv" adds a feedback row. Translation row 1 holds the same message
	// key in every language.
	if (resolve("%error%").equals("deliv"))
	{
		print("<attrset>");
		print("<attr fieldtype=\"feedbackerrortext\">");
		print("<content>");
		print(""+cTranslations[1][iLanguageIdx]+"");
		print("</content>");
		print("</attr>");
		print("</attrset>");
	}
	print("<attrset>");
	print("<attr fieldtype=\"table_list\" id=\"STEPS\">");
	print("<header>");
	print(""+cTranslations[2][iLanguageIdx]+"");
	print("</header>");
	print("<header>");
	print(""+cTranslations[3][iLanguageIdx]+"");
	print("</header>");
	// Each pass of isTrue moves to the next row of the "list_steps" result, so STEP_ID, STEP_NAME,
	// STEP_STATE and DEADLINE resolve per step.
	Loop Loop266 = newLoop();
	Loop266.setOver("list_steps");
	Loop266.start();
	while(Loop266.isTrue())
	{
		print("<item value=\"");
		print(resolve("%STEP_ID%"));
		print("\">");
		// Only a step whose state equals the in-process reference id gets a name that links to
		// PRCCaseStepInfo; other steps show plain text.
		if (resolve("%STEP_STATE%").equals(resolve("%STATE_PROGRESS%")))
		{
			print("<label detailscall=\"");
			print(resolve("%DD_URL%"));
			// "&amp;" keeps the query separator valid inside the XML attribute.
			print("=PRCCaseStepInfo&amp;P_CASE_ID=");
			print(resolve("%CASE_ID%"));
			print("&amp;P_STEP_ID=");
			print(resolve("%STEP_ID%"));
			print("\">");
			print(resolve("%STEP_NAME%"));
			print("</label>");
		}
		else
		{
			print("<label>");
			print(resolve("%STEP_NAME%")); 
			print("</label>");
		}
		print("<label>");
		print(resolve("%STEP_STATE%"));
		print("</label>");
		print("<label>");
		print(resolve("%DEADLINE%"));
		print("</label>");
		// Independent of the annotation check, the override link is printed only when the current
		// role is exactly "beheerder" or "admin". It points back to this same dialog for that
		// step.
		if (",beheerder,admin,".contains(","+getRole()+","))
		{
			print("<label detailscall=\"");
			print(resolve("%DD_URL%"));
			print("=PRCCaseStepOverride&amp;P_CASE_ID=");
			print(resolve("%CASE_ID%"));
			print("&amp;P_STEP_ID=");
			print(resolve("%STEP_ID%"));
			print("\" role=\"beheerder,admin\">");
			print("@PRCCaseStepOverride.lbl");
			print("</label>");
		}
		print("</item>");
	}
	Loop266.finish();
	print("</attr>");
	print("</attrset>");
	print("</diag>");

	}

	protected void submitSection()
	{
	iAuthRoles = getAnnotation("role");
	if (iAuthRoles != null)
	{
		String role = getRole();
		log4j.info("Current role: " + getRole());
		log4j.info("Required roles: " + iAuthRoles);
		if (role==null || role.equals(""))
		throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
		else if (!(","+iAuthRoles+",").contains(","+role+","))
		throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
	}
	// Submitting performs only the role check and language lookup; no data is written here.
	iLanguageIdx = getLanguageIdx(cLanguages);

	}

	/**
	 * Index 0 is the key column; positions 1 and 2 match the NL and EN columns of cTranslations.
	 */
	private static final String[] cLanguages = 
	{
	null, // 0=key
	"nl", // 1
	"en", // 2
	};

	/**
	 * Each row holds a key, then NL, then EN text. The row number is hard-coded where the text is
	 * printed, so reordering rows changes the output.
	 */
	private static final String[][] cTranslations = 
	{ 
	{ // 0
	"PRCCaseInfo.cap", // key
	"Casus:", // NL
	"Case:", // EN
	},
	{ // 1
	"PRCCaseStartErrorNotAllDeliverables.msg", // key
	"PRCCaseStartErrorNotAllDeliverables.msg", // NL
	"PRCCaseStartErrorNotAllDeliverables.msg", // EN
	},
	{ // 2
	"PRCCaseStepName.lbl", // key
	"Stap", // NL
	"Step", // EN
	},
	{ // 3
	"PRCCaseProgress.lbl", // key
	"Voortgang", // NL
	"Progress", // EN
	},
	};
}
