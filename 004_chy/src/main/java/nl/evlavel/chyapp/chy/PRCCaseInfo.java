/*
 * Shows one process case as diag XML after checking the caller's role against the dialog's "role"
 * annotation. loadSection first queries the ids of five case states and the case row. It then
 * branches on whether the case is new, building either the list of start deliverables or the
 * case's steps and deliverables. dialogSection follows the same branch and writes the markup,
 * reading query columns back through %NAME% placeholders in resolve. submitSection only repeats
 * the role check and language lookup, and each section sets the shared iLanguageIdx before using
 * cTranslations.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Each of the three section methods begins with the same role guard, so changing the rule means
 * changing it in all three places.
 */
public class PRCCaseInfo extends nl.evlavel.cheyenne.engine.Dialog {

    protected void initialize(){
    	// Only turns legacy mode off; nothing else is prepared here.
    	setLegacyMode(false);
    }

    /**
     * Query order matters: the state-id queries and the case query must come before the branch,
     * because the branch compares CASE_STATE with STATE_NEW.
     */
    protected void loadSection(){
        // A null annotation means the dialog has no role restriction and the guard is skipped
        // entirely.
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null){
            String lRole = getRole();
            log4j.info("Current role: " + this.getRole());
            log4j.info("Required roles: " + iAuthRoles);
            // Rejecting a null or empty role first matters, because concatenating null would
            // otherwise test the text ",null," against the list.
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            // Wrapping both sides in commas forces a whole-name match: with roles
            // "admin,beheerder", role "admin" finds ",admin," in ",admin,beheerder,", but role
            // "adm" does not.
            if (!(","+iAuthRoles+",").contains(","+lRole+",")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
		// cLanguages lines up with the columns of cTranslations: position 0 (null) with the label
		// key, 1 with the Dutch text and 2 with the English text.
		iLanguageIdx = getLanguageIdx(cLanguages);
		// These five queries share the id "process_states_l" and each selects a single aliased
		// column (STATE_NEW, STATE_IGNORE, and so on); later comparisons read STATE_NEW,
		// STATE_PROGRESS and STATE_ENDED by those names.
		Sql sqlNew_0 = newSql();
		sqlNew_0.setId("process_states_l");
		sqlNew_0.start();
		sqlNew_0.append("SELECT ref_id \"STATE_NEW\" FROM prc_reference WHERE ref_type = 'PRC_STATUS' AND ref_abbr = 'NEW'\n");
		sqlNew_0.finish();
		
		Sql sqlIgnore_0 = newSql();
		sqlIgnore_0.setId("process_states_l");
		sqlIgnore_0.start();
		sqlIgnore_0.append("SELECT ref_id \"STATE_IGNORE\" FROM prc_reference WHERE ref_type = 'PRC_STATUS' AND ref_abbr = 'IGNORE'\n");
		sqlIgnore_0.finish();
		
		Sql sqlEnded_0 = newSql();
		sqlEnded_0.setId("process_states_l");
		sqlEnded_0.start();
		sqlEnded_0.append("SELECT ref_id \"STATE_ENDED\" FROM prc_reference WHERE ref_type = 'PRC_STATUS' AND ref_abbr = 'ENDED'\n");
		sqlEnded_0.finish();
		
		Sql sqlHold_0 = newSql();
		sqlHold_0.setId("process_states_l");
		sqlHold_0.start();
		sqlHold_0.append("SELECT ref_id \"STATE_HOLD\" FROM prc_reference WHERE ref_type = 'PRC_STATUS' AND ref_abbr = 'IN_HOLD'\n");
		sqlHold_0.finish();
		
		Sql sqlProgress_0 = newSql();
		sqlProgress_0.setId("process_states_l");
		sqlProgress_0.start();
		sqlProgress_0.append("SELECT ref_id \"STATE_PROGRESS\" FROM prc_reference WHERE ref_type = 'PRC_STATUS' AND ref_abbr = 'IN_PROCESS'\n");
		sqlProgress_0.finish();
		
		// Re-stores the incoming P_CASE_ID under the "flash" scope, taking the raw value with
		// ESCAPING.NONE.
		Assign assignCaseId_0 = newAssign();
		assignCaseId_0.setScope("flash");
		assignCaseId_0.start();
		assignCaseId_0.assign("P_CASE_ID",""+resolve("%P_CASE_ID%",Dialog.ESCAPING.NONE)+"");
		assignCaseId_0.finish();
		
		// The error value is re-assigned without an explicit scope, so it uses the Assign default.
		Assign assignError_0 = newAssign();
		assignError_0.start();
		assignError_0.assign("error",""+resolve("%error%",Dialog.ESCAPING.NONE)+"");
		assignError_0.finish();
		
		// The case query has no id; its columns, such as CASE_STATE and CASE_NAME, are read back
		// by name further down.
		Sql sqlCase_0 = newSql();
		sqlCase_0.start();
		sqlCase_0.append("SELECT\n");
		sqlCase_0.append("CASE_ID,\n");
		sqlCase_0.append("CASE_NAME,\n");
		sqlCase_0.append("CASE_STATE,\n");
		sqlCase_0.append("PROCESS_ID,\n");
		sqlCase_0.append("PROGRESS\n");
		// Parameters bind by position to the ? marks in the FROM line: user id first, case id
		// second, with a literal null between them.
		sqlCase_0.addParameters(resolve("%THIS_USER_ID%",Dialog.ESCAPING.NONE), Sql.InOutType.IN); // param 0
		sqlCase_0.addParameters(resolve("%P_CASE_ID%",Dialog.ESCAPING.NONE), Sql.InOutType.IN); // param 1
		sqlCase_0.append("FROM TABLE(PRC_CASES.get_cases(?, null,? ))\n");
		sqlCase_0.finish();
		
		// A case whose state equals the NEW id lists only the deliverables needed to start it; any
		// other state lists steps and deliverables.
		if(resolve("%CASE_STATE%").equals(resolve("%STATE_NEW%"))){
			Sql sqlStartDeliverable_1 = newSql();
			sqlStartDeliverable_1.setId("list_startdeliverable");
			sqlStartDeliverable_1.start();
			// For each deliverable of the case, this counts step links with inout 0 and with inout
			// 1 and keeps only those with no inout 1 row. For example, rows 0,0 give in_cnt 2 and
			// out_cnt 0, so the deliverable is kept; rows 0,1 give out_cnt 1, so it is dropped.
			sqlStartDeliverable_1.append("SELECT c.deliverable_id, s.deliverable_name FROM (\n");
			sqlStartDeliverable_1.append("SELECT   sd.deliverable_id,sd.case_id, COUNT (CASE\n");
			sqlStartDeliverable_1.append("WHEN sd.inout = 0\n");
			sqlStartDeliverable_1.append("THEN 1\n");
			sqlStartDeliverable_1.append("ELSE NULL\n");
			sqlStartDeliverable_1.append("END) in_cnt,\n");
			sqlStartDeliverable_1.append("COUNT (CASE\n");
			sqlStartDeliverable_1.append("WHEN sd.inout = 1\n");
			sqlStartDeliverable_1.append("THEN 1\n");
			sqlStartDeliverable_1.append("ELSE NULL\n");
			sqlStartDeliverable_1.append("END) out_cnt\n");
			sqlStartDeliverable_1.append("FROM prc_case_step_dlv sd\n");
			sqlStartDeliverable_1.addParameters(resolve("%P_CASE_ID%",Dialog.ESCAPING.NONE), Sql.InOutType.IN); // param 0
			sqlStartDeliverable_1.append("WHERE sd.case_id=?\n");
			sqlStartDeliverable_1.append("GROUP BY sd.case_id,sd.deliverable_id) c, prc_case_deliverable s\n");
			sqlStartDeliverable_1.append("WHERE c.out_cnt=0\n");
			sqlStartDeliverable_1.append("and s.deliverable_id=c.deliverable_id\n");
			sqlStartDeliverable_1.append("and s.case_id = c.case_id\n");
			sqlStartDeliverable_1.finish();
			
			
		}
		else{
			Sql sqlSteps_1 = newSql();
			sqlSteps_1.setId("list_steps");
			sqlSteps_1.start();
			sqlSteps_1.append("SELECT\n");
			sqlSteps_1.append("step_id,\n");
			sqlSteps_1.append("step_name,\n");
			sqlSteps_1.append("step_state,\n");
			// decode turns state codes 200 to 204 into the translated labels of cTranslations rows
			// 0 to 4; any other code yields a null label. The label text is written into the
			// statement itself as a quoted literal.
			sqlSteps_1.append("decode(step_state,\n");
			sqlSteps_1.append("200, '" + cTranslations[0][iLanguageIdx] + "',\n");
			sqlSteps_1.append("201, '" + cTranslations[1][iLanguageIdx] + "',\n");
			sqlSteps_1.append("202, '" + cTranslations[2][iLanguageIdx] + "',\n");
			sqlSteps_1.append("203, '" + cTranslations[3][iLanguageIdx] + "',\n");
			sqlSteps_1.append("204, '" + cTranslations[4][iLanguageIdx] + "') step_state_lbl,\n");
			sqlSteps_1.append("to_char(deadline, 'DD-MM-YYYY HH24:MI') deadline,\n");
			// expired is 'true' when the deadline has passed; otherwise it is null, never 'false'.
			sqlSteps_1.append("case when deadline < sysdate then 'true' end expired\n");
			sqlSteps_1.addParameters(resolve("%THIS_USER_ID%",Dialog.ESCAPING.NONE), Sql.InOutType.IN); // param 0
			sqlSteps_1.addParameters(resolve("%P_CASE_ID%",Dialog.ESCAPING.NONE), Sql.InOutType.IN); // param 1
			sqlSteps_1.append("FROM TABLE(prc_cases.get_steps(?,null,?, null))\n");
			sqlSteps_1.finish();
			
			Sql sqlDeliverables_1 = newSql();
			sqlDeliverables_1.setId("list_deliverables");
			sqlDeliverables_1.start();
			sqlDeliverables_1.append("SELECT\n");
			// distinct removes repeated deliverable rows returned by get_deliverables.
			sqlDeliverables_1.append("distinct deliverable_id,\n");
			sqlDeliverables_1.append("deliverable_name,\n");
			sqlDeliverables_1.append("deliverable_state,\n");
			sqlDeliverables_1.append("decode(deliverable_state,\n");
			sqlDeliverables_1.append("200, '" + cTranslations[0][iLanguageIdx] + "',\n");
			sqlDeliverables_1.append("201, '" + cTranslations[1][iLanguageIdx] + "',\n");
			sqlDeliverables_1.append("202, '" + cTranslations[2][iLanguageIdx] + "',\n");
			sqlDeliverables_1.append("203, '" + cTranslations[3][iLanguageIdx] + "',\n");
			sqlDeliverables_1.append("204, '" + cTranslations[4][iLanguageIdx] + "') deliverable_state_lbl,\n");
			sqlDeliverables_1.append("mandatory,\n");
			sqlDeliverables_1.append("case when deadline < sysdate then 'true' end expired\n");
			sqlDeliverables_1.addParameters(resolve("%THIS_USER_ID%",Dialog.ESCAPING.NONE), Sql.InOutType.IN); // param 0
			// This query takes three positional parameters: user id, the IN_PROCESS state id and
			// case id.
			sqlDeliverables_1.addParameters(resolve("%STATE_PROGRESS%",Dialog.ESCAPING.NONE), Sql.InOutType.IN); // param 1
			sqlDeliverables_1.addParameters(resolve("%P_CASE_ID%",Dialog.ESCAPING.NONE), Sql.InOutType.IN); // param 2
			sqlDeliverables_1.append("FROM TABLE(prc_cases.get_deliverables(?, ?, ?, null, null))\n");
			sqlDeliverables_1.finish();
			
			
		}
		
	}
    
    /**
     * Builds the page by printing XML fragments in sequence, so every opening element must be
     * matched by a later print of its closing tag.
     */
    protected void dialogSection(){
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null){
            String lRole = getRole();
            log4j.info("Current role: " + this.getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            if (!(","+iAuthRoles+",").contains(","+lRole+",")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
		iLanguageIdx = getLanguageIdx(cLanguages);
		// The dialog title is the localized "Case:" caption followed by the case name.
		print("<diag revision=\"$Revision: 1.10 $\" name=\""+cTranslations[5][iLanguageIdx]+" ");
		print(resolve("%CASE_NAME%"));
		print("\" klantlogo=\"");
		print(resolve("%COMM_LOGO%"));
		print("\" id=\"");
		print(resolve("%cddid%"));
		print("\" css=\"");
		// The inner resolve chooses the stylesheet variable: for example, a cmode of "web"
		// resolves %web_CSS%.
		print(resolve("%"+resolve("%cmode%")+"_CSS%"));
		print("\" user=\"");
		print(resolve("%cusername%"));
		print("\" base=\"");
		print(resolve("%DD_PUB_BASE_URL%"));
		print("/\" sub_base=\"");
		print(resolve("%DD_SUB_NAME%"));
		print("\">");
		// Only the exact error value "deliv" adds the feedback message from cTranslations row 6.
		if(resolve("%error%").equals("deliv")){
			print("<attrset>");
			print("<attr fieldtype=\"feedbackerrortext\">");
			print("<content>");
			print(""+cTranslations[6][iLanguageIdx]+"");
			print("</content>");
			print("</attr>");
			print("</attrset>");
			
		}
		if(resolve("%CASE_STATE%").equals(resolve("%STATE_NEW%"))){
			print("<attrset>");
			print("<attr fieldtype=\"table_list\" id=\"REQUIRED_DLV\">");
			print("<header>");
			print(""+cTranslations[7][iLanguageIdx]+"");
			print("</header>");
			
			// Inside the loop, resolve reads the columns of the current list_startdeliverable row.
			Loop loopStartDeliverable_1 = newLoop();
			loopStartDeliverable_1.setOver("list_startdeliverable");
			loopStartDeliverable_1.start();
			while(loopStartDeliverable_1.isTrue()){
				print("<item value=\"");
				print(resolve("%DELIVERABLE_ID%"));
				print("\">");
				print("<label target=\"kpwindowoverlay\" detailscall=\"");
				print(resolve("%DD_URL%"));
				// Ampersands are written as &amp; because the output is XML markup.
				print("=PRCCaseDeliverableAddEdit&amp;P_CASE_ID=");
				print(resolve("%CASE_ID%"));
				print("&amp;P_DELIVERABLE_ID=");
				print(resolve("%DELIVERABLE_ID%"));
				print("\">");
				print(resolve("%DELIVERABLE_NAME%"));
				print("</label>");
				print("</item>");
				
			}
			loopStartDeliverable_1.finish();
			print("</attr>");
			print("</attrset>");
			
			
		}
		else{
			print("<attrset>");
			print("<attr fieldtype=\"table_list\" id=\"STEPS\">");
			print("<header>");
			print(""+cTranslations[8][iLanguageIdx]+"");
			print("</header>");
			print("<header>");
			print(""+cTranslations[9][iLanguageIdx]+"");
			print("</header>");
			print("<header>");
			print(""+cTranslations[10][iLanguageIdx]+"");
			print("</header>");
			
			Loop loopSteps_1 = newLoop();
			loopSteps_1.setOver("list_steps");
			loopSteps_1.start();
			while(loopSteps_1.isTrue()){
				print("<item value=\"");
				print(resolve("%STEP_ID%"));
				print("\">");
				// Only steps that are in process or ended get a link to PRCCaseStepInfo; a step in
				// any other state shows its name as plain text.
				if(resolve("%STEP_STATE%").equals(resolve("%STATE_PROGRESS%"))){
					print("<label detailscall=\"");
					print(resolve("%DD_URL%"));
					print("=PRCCaseStepInfo&amp;P_CASE_ID=");
					print(resolve("%CASE_ID%"));
					print("&amp;P_STEP_ID=");
					print(resolve("%STEP_ID%"));
					print("\">");
					print(resolve("%STEP_NAME%"));
					print("</label>");
					
				}
				else{
					if(resolve("%STEP_STATE%").equals(resolve("%STATE_ENDED%"))){
						print("<label detailscall=\"");
						print(resolve("%DD_URL%"));
						print("=PRCCaseStepInfo&amp;P_CASE_ID=");
						print(resolve("%CASE_ID%"));
						print("&amp;P_STEP_ID=");
						print(resolve("%STEP_ID%"));
						print("\">");
						print(resolve("%STEP_NAME%"));
						print("</label>");
						
					}
					else{
						print("<label>");
						print(resolve("%STEP_NAME%"));
						print("</label>");
						
					}
					
				}
				print("<label>");
				print(resolve("%STEP_STATE_LBL%"));
				print("</label>");
				print("<label>");
				print(resolve("%DEADLINE%"));
				print("</label>");
				
				// This check uses the same comma wrapping as the guard, so only the exact role
				// names beheerder and admin get the override link.
				if(",beheerder,admin,".contains(","+this.getRole()+",")){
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
			loopSteps_1.finish();
			print("</attr>");
			print("</attrset>");
			
			print("<attrset>");
			print("<attr fieldtype=\"table_list\" id=\"DELIVERABLES\">");
			print("<header>");
			print(""+cTranslations[11][iLanguageIdx]+"");
			print("</header>");
			print("<header>");
			print(""+cTranslations[12][iLanguageIdx]+"");
			print("</header>");
			
			Loop loopDeliverables_1 = newLoop();
			loopDeliverables_1.setOver("list_deliverables");
			loopDeliverables_1.start();
			while(loopDeliverables_1.isTrue()){
				print("<item value=\"");
				print(resolve("%DELIVERABLE_ID%"));
				print("\">");
				
				// A deliverable opens in the editor only when it is in process and its deadline
				// has not passed; expired or other-state deliverables show plain text.
				if(resolve("%DELIVERABLE_STATE%").equals(resolve("%STATE_PROGRESS%")) && !resolve("%EXPIRED%").equals("true")){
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
				else{
					print("<label>");
					print(resolve("%DELIVERABLE_NAME%"));
					print("</label>");
					
				}
				print("<label>");
				print(resolve("%DELIVERABLE_STATE_LBL%"));
				print("</label>");
				print("</item>");
				
			}
			loopDeliverables_1.finish();
			print("</attr>");
			print("</attrset>");
			
		}
		print("</diag>");
		
	}
	
	/**
	 * No data is written here; the method only enforces the role and sets the language index.
	 */
	protected void submitSection(){
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null){
            String lRole = getRole();
            log4j.info("Current role: " + this.getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            if (!(","+iAuthRoles+",").contains(","+lRole+",")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
		iLanguageIdx = getLanguageIdx(cLanguages);
		
		
	}
	
	/**
	 * Each section method sets this on entry before indexing cTranslations.
	 */
	private int iLanguageIdx;
	/**
	 * Holds the comma-separated role list read from the annotation on each call.
	 */
	private String iAuthRoles;
	private static Logger log4j = Log4jUtil.createLogger();
	/**
	 * The order of this array must stay aligned with the columns of cTranslations.
	 */
	private final static String[] cLanguages = {null, "nl", "en"};
	/**
	 * Rows are addressed by position (0 to 12) throughout the class, so inserting or reordering
	 * rows shifts labels. Rows 0 to 4 must also keep matching state codes 200 to 204 in the decode
	 * expressions.
	 */
	private final static String[][] cTranslations = {
{"PRCCaseNew.lbl", "Nieuw", "New"},
{"PRCCaseInProcess.lbl", "In behandeling", "In Process"},
{"PRCCaseOnHold.lbl", "Pauze", "On hold"},
{"PRCCaseEnded.lbl", "Klaar", "Done"},
{"PRCCaseIgnore.lbl", "Negeren", "Ignore"},
{"PRCCaseInfo.cap", "Casus:", "Case:"},
{"PRCCaseStartErrorNotAllDeliverables.msg", "PRCCaseStartErrorNotAllDeliverables.msg", "PRCCaseStartErrorNotAllDeliverables.msg"},
{"PRCStartCaseDeliverable.lbl", "Openstaande activiteiten", "Running actions"},
{"PRCCaseStepName.lbl", "Stap", "Step"},
{"PRCCaseProgress.lbl", "Voortgang", "Progress"},
{"PRCCaseDeadline.lbl", "PRCCaseDeadline.lbl", "PRCCaseDeadline.lbl"},
{"PRCCaseDeliverableName.lbl", "In/uitvoor", "Deliverable"},
{"PRCCaseDeliverableState.lbl", "Status", "State"}}	;
	
}
