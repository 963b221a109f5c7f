/*
 * Builds an XML screen listing the steps and deliverables of one case, narrowed by the case and
 * step ids passed in. The load phase checks the caller's role against the dialog's "role"
 * annotation. It then builds SQL components for the process status reference ids, the case, its
 * steps and its deliverables, and copies the case and step ids into flash scope. The dialog phase
 * repeats the role check and prints the markup, looping over the result sets named "list_steps"
 * and "list_deliverables". It reads status ids such as STATE_PROGRESS under the column aliases the
 * load queries give them. Labels come from the static translation table, chosen by the language
 * index that each phase computes again.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class PRCCaseStepInfo extends nl.evlavel.cheyenne.engine.Dialog {

	/**
	 * Column index into the second dimension of cTranslations, taken from getLanguageIdx over
	 * cLanguages. Column 0 holds the label key, 1 the Dutch text and 2 the English text, matching
	 * the positions in cLanguages.
	 */
	private int iLanguageIdx;
	/**
	 * Comma-separated list of allowed roles from the "role" annotation; each section reloads it
	 * before checking.
	 */
	private String iAuthRoles;
	private static Logger log4j = Log4jUtil.createLogger();
	
    protected void initialize()
	{
		setLegacyMode(false);
	}

	protected void loadSection()
	{
		//Authorization
		iAuthRoles = getAnnotation("role");
		// A missing annotation means the section runs for any role.
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			// An empty or absent role is rejected before the membership test, with its own
			// message.
			if (lRole == null || lRole.equals(""))
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			// Wrapping both the list and the role in commas makes contains match whole entries
			// only. With roles "admin,beheerder" the list becomes ",admin,beheerder,", so role
			// "admin" (",admin,") passes while "adm" (",adm,") fails.
			if ( !("," + iAuthRoles + ",").contains("," + lRole + ",") )
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		}
		
		iLanguageIdx = getLanguageIdx(cLanguages);

		Sql stateNewSql = newSql();
		// All five status queries use the same id, and each selects one column under its own alias
		// (STATE_NEW, STATE_IGNORE, STATE_ENDED, STATE_HOLD, STATE_PROGRESS).
		stateNewSql.setId("process_states_l");
		stateNewSql.start();
		stateNewSql.append("SELECT ref_id \"STATE_NEW\" FROM prc_reference WHERE ref_type = \'PRC_STATUS\' AND ref_abbr = \'NEW\'\n");
		stateNewSql.finish();

		Sql stateIgnoreSql = newSql();
		stateIgnoreSql.setId("process_states_l");
		stateIgnoreSql.start();
		stateIgnoreSql.append("SELECT ref_id \"STATE_IGNORE\" FROM prc_reference WHERE ref_type = \'PRC_STATUS\' AND ref_abbr = \'IGNORE\'\n");
		stateIgnoreSql.finish();

		Sql stateEndedSql = newSql();
		stateEndedSql.setId("process_states_l");
		stateEndedSql.start();
		stateEndedSql.append("SELECT ref_id \"STATE_ENDED\" FROM prc_reference WHERE ref_type = \'PRC_STATUS\' AND ref_abbr = \'ENDED\'\n");
		stateEndedSql.finish();

		Sql stateHoldSql = newSql();
		stateHoldSql.setId("process_states_l");
		stateHoldSql.start();
		stateHoldSql.append("SELECT ref_id \"STATE_HOLD\" FROM prc_reference WHERE ref_type = \'PRC_STATUS\' AND ref_abbr = \'IN_HOLD\'\n");
		stateHoldSql.finish();

		Sql stateProgressSql = newSql();
		stateProgressSql.setId("process_states_l");
		stateProgressSql.start();
		stateProgressSql.append("SELECT ref_id \"STATE_PROGRESS\" FROM prc_reference WHERE ref_type = \'PRC_STATUS\' AND ref_abbr = \'IN_PROCESS\'\n");
		stateProgressSql.finish();

		Assign flashAssign = newAssign();
		// The case and step ids are written in flash scope, unlike the error value below, which is
		// assigned without a scope.
		flashAssign.setScope("flash");
		flashAssign.start();
		// Concatenating with empty strings makes the resolved value a String before it is
		// assigned.
		flashAssign.assign("P_CASE_ID", "" + resolve("%P_CASE_ID%", ESCAPING.NONE) + "");
		flashAssign.assign("P_STEP_ID", "" + resolve("%P_STEP_ID%", ESCAPING.NONE) + "");
		flashAssign.finish();
		
		Assign lErrorAssign = newAssign();
		lErrorAssign.start();
		lErrorAssign.assign("error", "" + resolve("%error%", ESCAPING.NONE) + "");
		lErrorAssign.finish();

		Sql casesSql = newSql();
		casesSql.start();
		casesSql.append("SELECT\n");
		casesSql.append("CASE_ID,\n");
		casesSql.append("CASE_NAME,\n");
		casesSql.append("decode(CASE_STATE,\n");
		// decode turns state codes 200 to 204 into labels from translation rows 0 to 4, embedded
		// as quoted literals. For example, with English selected, 201 becomes 'In Process'.
		casesSql.append("200, \'" + cTranslations[0][iLanguageIdx] + "\',\n");
		casesSql.append("201, \'" + cTranslations[1][iLanguageIdx] + "\',\n");
		casesSql.append("202, \'" + cTranslations[2][iLanguageIdx] + "\',\n");
		casesSql.append("203, \'" + cTranslations[3][iLanguageIdx] + "\',\n");
		casesSql.append("204, \'" + cTranslations[4][iLanguageIdx] + "\') CASE_STATE,\n");
		casesSql.append("PROCESS_ID,\n");
		casesSql.append("PROGRESS\n");
		// Parameters bind by the order of the ? placeholders in the FROM clause appended after
		// them: the user id goes first, and the case id third after the literal null.
		casesSql.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
		casesSql.addParameters(resolve("%P_CASE_ID%", ESCAPING.NONE), Sql.InOutType.IN);
		casesSql.append("FROM TABLE(PRC_CASES.get_cases(?, null,? ))\n");
		casesSql.finish();

		Sql stepsSql = newSql();
		// This id is the name stepsLoop iterates over in dialogSection.
		stepsSql.setId("list_steps");
		stepsSql.start();
		stepsSql.append("SELECT\n");
		stepsSql.append("step_id,\n");
		stepsSql.append("step_name,\n");
		stepsSql.append("decode(step_state,\n");
		stepsSql.append("200, \'" + cTranslations[0][iLanguageIdx] + "\',\n");
		stepsSql.append("201, \'" + cTranslations[1][iLanguageIdx] + "\',\n");
		stepsSql.append("202, \'" + cTranslations[2][iLanguageIdx] + "\',\n");
		stepsSql.append("203, \'" + cTranslations[3][iLanguageIdx] + "\',\n");
		stepsSql.append("204, \'" + cTranslations[4][iLanguageIdx] + "\') step_state,\n");
		stepsSql.append("to_char(deadline, 'DD-MM-YYYY HH24:MI') deadline,\n");
		// expired is 'true' only when the deadline has passed; otherwise it is null.
		stepsSql.append("case when deadline < sysdate then 'true' end expired\n");
		stepsSql.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
		stepsSql.addParameters(resolve("%P_CASE_ID%", ESCAPING.NONE), Sql.InOutType.IN);
		// The three values fill the first, third and fourth arguments of get_steps; the second is
		// a literal null.
		stepsSql.addParameters(resolve("%P_STEP_ID%", ESCAPING.NONE), Sql.InOutType.IN);
		stepsSql.append("FROM TABLE(prc_cases.get_steps(?,null,?, ?))\n");
		stepsSql.finish();

		Sql deliverablesSql = newSql();
		deliverablesSql.setId("list_deliverables");
		deliverablesSql.start();
		deliverablesSql.append("SELECT\n");
		deliverablesSql.append("distinct deliverable_id,\n");
		deliverablesSql.append("deliverable_name,\n");
		deliverablesSql.append("decode(deliverable_state,\n");
		deliverablesSql.append("200, \'" + cTranslations[0][iLanguageIdx] + "\',\n");
		deliverablesSql.append("201, \'" + cTranslations[1][iLanguageIdx] + "\',\n");
		deliverablesSql.append("202, \'" + cTranslations[2][iLanguageIdx] + "\',\n");
		deliverablesSql.append("203, \'" + cTranslations[3][iLanguageIdx] + "\',\n");
		deliverablesSql.append("204, \'" + cTranslations[4][iLanguageIdx] + "\') deliverable_state,\n");
		deliverablesSql.append("mandatory,\n");
		// The raw numeric state is also kept, because deliverable_state now holds a label.
		// dialogSection compares this id with the STATE_PROGRESS and STATE_ENDED reference ids.
		deliverablesSql.append("deliverable_state deliverable_state_id\n");
		deliverablesSql.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
		deliverablesSql.addParameters(resolve("%P_CASE_ID%", ESCAPING.NONE), Sql.InOutType.IN);
		deliverablesSql.addParameters(resolve("%P_STEP_ID%", ESCAPING.NONE), Sql.InOutType.IN);
		deliverablesSql.append("FROM TABLE(prc_cases.get_deliverables(?, null, ?, ?, null))\n");
		deliverablesSql.finish();

	}

 	protected void dialogSection()
	{
		//Authorization
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals(""))
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			if ( !("," + iAuthRoles + ",").contains("," + lRole + ",") )
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		}
		
		iLanguageIdx = getLanguageIdx(cLanguages);
		
		// The dialog name joins caption row 5 with the case name, e.g. "Case: " followed by
		// CASE_NAME in English.
		print("<diag revision=\"$Revision: 1.6 $\" name=\"" + cTranslations[5][iLanguageIdx] + " ");
		print(resolve("%CASE_NAME%"));
		print("\" klantlogo=\"");
		print(resolve("%COMM_LOGO%"));
		print("\" id=\"");
		print(resolve("%cddid%"));
		print("\" css=\"");
		// Two-step lookup: cmode is resolved first to build a variable name, so a cmode of X
		// resolves %X_CSS%.
		print(resolve(new StringBuffer().append("%").append(resolve("%cmode%")).append("_CSS%").toString()));
		print("\" user=\"");
		print(resolve("%cusername%"));
		print("\" base=\"");
		print(resolve("%DD_PUB_BASE_URL%"));
		// A slash is appended after the base URL before the sub_base attribute.
		print("/\" sub_base=\"");
		print(resolve("%DD_SUB_NAME%"));
		print("\">");
		
		print("<attrset>");
		// The back button links to the PRCCaseInfo dialog for the same P_CASE_ID.
		print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" + cTranslations[6][iLanguageIdx] + "\" fspan=\"1\">");
		print("<content>");
		print(resolve("%DD_URL%"));
		// The output is XML, so query-string separators must be written as &amp;.
		print("=PRCCaseInfo&amp;P_CASE_ID=");
		print(resolve("%P_CASE_ID%"));
		print("</content>");
		print("</attr>");
		print("</attrset>");

		print("<attrset>");
		print("<attr fieldtype=\"table_list\" id=\"STEPS\">");
		print("<header>");
		// Headers come from rows 7 to 9 (step, progress, deadline). Row 9 holds its key in both
		// languages.
		print(new StringBuffer().append(cTranslations[7][iLanguageIdx]).append("").toString());
		print("</header>");
		print("<header>");
		print(new StringBuffer().append(cTranslations[8][iLanguageIdx]).append("").toString());
		print("</header>");
		print("<header>");
		print(new StringBuffer().append(cTranslations[9][iLanguageIdx]).append("").toString());
		print("</header>");
		Loop stepsLoop = newLoop();
		stepsLoop.setOver("list_steps");
		stepsLoop.start();
		// One item is printed per row of list_steps. Inside the loop, %STEP_ID% and the other
		// column variables refer to the current row.
		while (stepsLoop.isTrue()) {
			print("<item value=\"");
			print(resolve("%STEP_ID%"));
			print("\">");
    		print("<label>");
			print(resolve("%STEP_NAME%"));
			print("</label>");
    		print("<label>");
			print(resolve("%STEP_STATE%"));
			print("</label>");
			print("<label>");
			print(resolve("%DEADLINE%"));
			print("</label>");
			// The override link is added only for roles beheerder or admin, using the same
			// comma-wrapped whole-entry match. It passes %CASE_ID% rather than P_CASE_ID, and its
			// text is the label key @PRCCaseStepOverride.lbl.
			if (",beheerder,admin,".contains("," + getRole() + ",")){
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
		stepsLoop.finish();
		print("</attr>");
		print("</attrset>");
		
		print("<attrset>");
		print("<attr fieldtype=\"table_list\" id=\"DELIVERABLES\">");
		print("<header>");
		print(new StringBuffer().append(cTranslations[10][iLanguageIdx]).append("").toString());
		print("</header>");
		print("<header>");
		print(new StringBuffer().append(cTranslations[11][iLanguageIdx]).append("").toString());
		print("</header>");
		Loop deliverablesLoop = newLoop();
		deliverablesLoop.setOver("list_deliverables");
		deliverablesLoop.start();
		while (deliverablesLoop.isTrue()) {
			print("<item value=\"");
			print(resolve("%DELIVERABLE_ID%"));
			print("\">");
			// Three cases decide the name cell. An in-progress deliverable that is not expired
			// gets an edit link, an ended one gets a link with P_READONLY=true, and any other
			// state shows plain text. The expiry test is string equality, so any value other than
			// "true" counts as not expired.
			if (resolve("%DELIVERABLE_STATE_ID%").equals(resolve("%STATE_PROGRESS%")) && !resolve("%EXPIRED%").equals("true") ) {
				print("<label target=\"kpwindowoverlay\" detailscall=\"");
				print(resolve("%DD_URL%"));
				print("=PRCCaseDeliverableAddEdit&amp;P_CASE_ID=");
				print(resolve("%CASE_ID%"));
				print("&amp;P_DELIVERABLE_ID=");
				print(resolve("%DELIVERABLE_ID%"));
				print("\">");
				print(resolve("%DELIVERABLE_NAME%"));
				print("</label>");			
			}
			else if (resolve("%DELIVERABLE_STATE_ID%").equals(resolve("%STATE_ENDED%"))) {
				print("<label target=\"kpwindowoverlay\" detailscall=\"");
				print(resolve("%DD_URL%"));
				print("=PRCCaseDeliverableAddEdit&amp;P_CASE_ID=");
				print(resolve("%CASE_ID%"));
				print("&amp;P_DELIVERABLE_ID=");
				print(resolve("%DELIVERABLE_ID%"));
				print("&amp;P_READONLY=true\">");
				print(resolve("%DELIVERABLE_NAME%"));
				print("</label>");			
			}
			else{
				print("<label>");
				print(resolve("%DELIVERABLE_NAME%"));
				print("</label>");
			}
			// The second column shows the translated state label produced by the query's decode.
			print("<label>");
			print(resolve("%DELIVERABLE_STATE%"));
			print("</label>");
			print("</item>");
		}
		deliverablesLoop.finish();
		print("</attr>");
		print("</attrset>");
		
		print("</diag>");
	}

 	/**
 	 * The submit phase produces no output and changes no data; it only repeats the authorization
 	 * check and the language lookup.
 	 */
 	protected void submitSection()
	{
		//Authorization
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals(""))
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			if ( !("," + iAuthRoles + ",").contains("," + lRole + ",") )
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		}
		
		iLanguageIdx = getLanguageIdx(cLanguages);
		
	}

	// Static Resources

    private static final String[] cLanguages = new String[] {null,
            "nl", "en"};
    
    /**
     * Each row holds the label key at column 0, then Dutch and English text. Rows 0 to 4 follow
     * codes 200 to 204 in the decode clauses, so reordering them changes the state labels shown in
     * every query.
     */
    private static final String[][] cTranslations = new String[][] {
    		//0
    		{
                "PRCCaseNew.lbl",
    			"Nieuw", // [1] (NL)
    			"New" // [2] (EN)
    		},
    		{
                "PRCCaseInProcess.lbl",
    			"In behandeling", // [1] (NL)
    			"In Process" // [2] (EN)
    		},
    		{
                "PRCCaseOnHold.lbl",
    			"Pauze", // [1] (NL)
    			"On hold" // [2] (EN)
    		},
    		{
                "PRCCaseEnded.lbl",
    			"Klaar", // [1] (NL)
    			"Done" // [2] (EN)
    		},
    		{
                "PRCCaseIgnore.lbl",
    			"Negeren", // [1] (NL)
    			"Ignore" // [2] (EN)
    		},
    		//5
    		{
                "PRCCaseInfo.cap",
    			"Casus:", // [1] (NL)
    			"Case:" // [2] (EN)
    		},
    		{
                "Back.cmd",
    			"Terug", // [1] (NL)
    			"Back" // [2] (EN)
    		},
    		{
                "PRCCaseStepName.lbl",
    			"Stap", // [1] (NL)
    			"Step" // [2] (EN)
    		},
    		{
                "PRCCaseProgress.lbl",
    			"Voortgang", // [1] (NL)
    			"Progress" // [2] (EN)
    		},
    		{
                "PRCCaseDeadline.lbl",
    			"PRCCaseDeadline.lbl", // [1] (NL)
    			"PRCCaseDeadline.lbl" // [2] (EN)
    		},
    		//10
    		{
                "PRCCaseDeliverableName.lbl",
    			"In/uitvoor", // [1] (NL)
    			"Deliverable" // [2] (EN)
    		},
    		{
                "PRCCaseDeliverableState.lbl",
    			"Status", // [1] (NL)
    			"State" // [2] (EN)
    		}
    };
}
