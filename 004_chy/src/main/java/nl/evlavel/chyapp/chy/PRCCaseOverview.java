/*
 * Builds a case overview screen for a selected process and handles the request that starts a new
 * case. The load, dialog and submit sections each begin with the same role check against the
 * dialog's role annotation. The load section runs its queries in order: reference states, then a
 * default process when none was passed, then the cases of the selected process and the list of
 * processes. Later queries bind values named after the column aliases of earlier ones. The dialog
 * section walks the list_process and list_cases results and prints them as XML attribute sets
 * inside one diag element. The submit section checks the process's deliverables, calls the case
 * start procedure and redirects either to the new case or back to this dialog with an error code.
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

public class PRCCaseOverview extends Dialog {
    /** Language index. */
    private int         iLanguageIdx;

    /**
     * Comma-separated role list, reloaded from the role annotation at the start of every section
     * before it is used, so no section depends on a value left by another.
     */
    private String                      iAuthRoles;
    /**
     * One logger shared by all instances, used only to record the current and required roles
     * during the role check.
     */
    private static Logger log4j = Log4jUtil.createLogger ();

    /**
     * Implements the initialize block.
     */
    @Override
    protected void initialize () {
        // >>> PRE INITIALIZE BLOCK
        // <<< PRE INITIALIZE BLOCK

        // >>> POST INITIALIZE BLOCK
        setLegacyMode (false);
        // <<< POST INITIALIZE BLOCK
    }

    /**
     * Implements the load block.
     */
    @Override
    protected void loadSection () {
        // >>> PRE LOAD BLOCK
        // Role check module
        iAuthRoles = getAnnotation ("role");
        // Without a role annotation the check is skipped and any role may use the dialog.
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info ( "Current role: " + getRole() );
            log4j.info ( "Required roles: " + iAuthRoles );
            // A null or empty role fails before the list match, so the empty string is never
            // tested as a member of the list.
            if (lRole == null || lRole.equals("")) throw new CheyenneAuthorizationException ("Unauthorized for this dialogue. No active role found...");
            // Wrapping both the list and the role in commas matches whole entries only: with roles
            // "admin,user", role "user" matches as ",user," but "use" does not. Entries are
            // compared exactly, so a list written as "admin, user" would not match "user".
            if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) throw new CheyenneAuthorizationException ("Unauthorized for this dialogue");
        }
        // <<< PRE LOAD BLOCK

        // >>> POST LOAD BLOCK
        // Find the correct language index.
        iLanguageIdx = getLanguageIdx (cLanguages);

        //------------------------------------------------------------------
        // Read status 'NEW' for a process
        //------------------------------------------------------------------
        Sql sqlStateNew=newSql();
        // Each reference lookup selects one ref_id under its own column alias, so the results stay
        // apart by name even though the five lookups share this id.
        sqlStateNew.setId("process_states_l");
        sqlStateNew.start();
        sqlStateNew.append("SELECT ref_id \"STATE_NEW\" FROM prc_reference WHERE ref_type = 'PRC_STATUS' AND ref_abbr = 'NEW'"+"\n");
        sqlStateNew.finish();

        //------------------------------------------------------------------
        // Read status 'IGNORE' for a process
        //------------------------------------------------------------------
        Sql sqlStateIgnore=newSql();
        sqlStateIgnore.setId("process_states_l");
        sqlStateIgnore.start();
        sqlStateIgnore.append("SELECT ref_id \"STATE_IGNORE\" FROM prc_reference WHERE ref_type = 'PRC_STATUS' AND ref_abbr = 'IGNORE'"+"\n");
        sqlStateIgnore.finish();


        //------------------------------------------------------------------
        // Read status 'Ended' for a process
        //------------------------------------------------------------------
        Sql sqlStateEnded=newSql();
        sqlStateEnded.setId("process_states_l");
        sqlStateEnded.start();
        sqlStateEnded.append("SELECT ref_id \"STATE_ENDED\" FROM prc_reference WHERE ref_type = 'PRC_STATUS' AND ref_abbr = 'ENDED'"+"\n");
        sqlStateEnded.finish();
        //------------------------------------------------------------------
        // Read status 'In hold' for a process
        //------------------------------------------------------------------
        Sql sqlStateHold=newSql();
        sqlStateHold.setId("process_states_l");
        sqlStateHold.start();
        sqlStateHold.append("SELECT ref_id \"STATE_HOLD\" FROM prc_reference WHERE ref_type = 'PRC_STATUS' AND ref_abbr = 'IN_HOLD'"+"\n");
        sqlStateHold.finish();
        //------------------------------------------------------------------
        // Read status 'In progress' for a process
        //------------------------------------------------------------------
        Sql sqlStateProgress=newSql();
        // STATE_PROGRESS is bound as a parameter in list_cases below, so this lookup has to run
        // before that query.
        sqlStateProgress.setId("process_states_l");
        sqlStateProgress.start();
        sqlStateProgress.append("SELECT ref_id \"STATE_PROGRESS\" FROM prc_reference WHERE ref_type = 'PRC_STATUS' AND ref_abbr = 'IN_PROCESS'"+"\n");
        sqlStateProgress.finish();

        //------------------------------------------------------------------
        // Read default process
        //------------------------------------------------------------------
        if (resolve("%P_PRC_ID%").equals("")) {
            Sql sqlDefaultProcess=newSql();
            sqlDefaultProcess.start();
            sqlDefaultProcess.append("SELECT"+"\n");
            sqlDefaultProcess.append("p.PROCESS_ID DEFAULT_PRC_ID"+"\n");
            sqlDefaultProcess.append("FROM ("+"\n");
            sqlDefaultProcess.append("SELECT"+"\n");
            sqlDefaultProcess.append("p.process_id"+"\n");
            // Parameters are added just before the text holding their placeholder, so bind order
            // follows placeholder order: both ? on the FROM line take the current user id.
            sqlDefaultProcess.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE),Sql.InOutType.IN);
            sqlDefaultProcess.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE),Sql.InOutType.IN);
            // The join with the user's cases limits the default to processes in which the user has
            // at least one case. Repeated rows per case do not matter because only the first row
            // is kept.
            sqlDefaultProcess.append("FROM TABLE(prc_processes.processlist(?)) p, TABLE(PRC_CASES.get_cases(?,null, null)) c"+"\n");
            sqlDefaultProcess.append("where c.process_id = p.process_id"+"\n");
            sqlDefaultProcess.append("order by lower(p.process_name)) p"+"\n");
            // ORDER BY sits in the subquery because Oracle numbers rownum before sorting.
            // Filtering rownum = 1 outside it picks the first process by lower-cased name, so
            // "alpha" comes before "Beta".
            sqlDefaultProcess.append("where rownum = 1"+"\n");
            sqlDefaultProcess.finish();

            Assign assignDefaultPrcId=newAssign();
            assignDefaultPrcId.start();
            // Copies the default into P_PRC_ID so the case query below and the links in the dialog
            // section use it as if it had been passed in.
            assignDefaultPrcId.assign("P_PRC_ID", ""+resolve("%DEFAULT_PRC_ID%", Dialog.ESCAPING.NONE)+"");
            assignDefaultPrcId.finish();
        }

        //------------------------------------------------------------------
        // Read all applicable cases for relevant process
        //------------------------------------------------------------------
        Sql sqlListCases=newSql();
        sqlListCases.setId("list_cases");
        sqlListCases.start();
        sqlListCases.append("SELECT"+"\n");
        sqlListCases.append("c.CASE_ID,"+"\n");
        sqlListCases.append("to_char(c.createdate, 'dd-mm-yyyy hh24:mi') start_date,"+"\n");
        sqlListCases.append("c.CASE_NAME,"+"\n");
        sqlListCases.append("c.PROCESS_ID,"+"\n");
        sqlListCases.append("count(s.step_id) activeitems,"+"\n");
        sqlListCases.append("min(s.deadline),"+"\n");
        sqlListCases.append("to_char(min(s.deadline),'dd-mm-yyyy hh24:mi') nextdeadline,"+"\n");
        // The '999.99' mask gives two decimals with a leading sign position, so 42.5 becomes "
        // 42.50".
        sqlListCases.append("to_char(progress, '999.99') progress"+"\n");
        // Binds in placeholder order: user id, then the in-progress state, then the process id.
        sqlListCases.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE),Sql.InOutType.IN);
        sqlListCases.append("FROM TABLE(PRC_CASES.get_cases(?,null, null)) c, prc_case_step s"+"\n");
        // The (+) marks make prc_case_step the optional side of an Oracle outer join. A case with
        // no matching step still yields one row, with count 0 and a null minimum deadline.
        sqlListCases.append("where s.case_id (+)= c.case_id"+"\n");
        sqlListCases.addParameters(resolve("%STATE_PROGRESS%", Dialog.ESCAPING.NONE),Sql.InOutType.IN);
        // Only steps in the in-progress state whose deadline is still ahead count as active. These
        // filters also carry (+), so they do not drop cases that have no such steps.
        sqlListCases.append("and s.step_state (+)= ?"+"\n");
        sqlListCases.append("and s.deadline (+)> sysdate"+"\n");
        sqlListCases.addParameters(resolve("%P_PRC_ID%", Dialog.ESCAPING.NONE),Sql.InOutType.IN);
        sqlListCases.append("AND c.PROCESS_ID = ?"+"\n");
        // Grouping by every non-aggregated case column gives exactly one row per case.
        sqlListCases.append("group by c.case_id, c.createdate, c.case_name, c.process_id, c.progress"+"\n");
        // Column 6 is min(s.deadline), so cases sort by nearest future deadline. Oracle puts nulls
        // last in ascending order, so cases without a coming deadline end the list.
        sqlListCases.append("order by 6"+"\n");
        sqlListCases.finish();

        //------------------------------------------------------------------
        // Read all applicable processes
        //------------------------------------------------------------------
        Sql sqlListProcess=newSql();
        // The process list is not filtered by the selected process; the dialog section uses it to
        // mark the selected one.
        sqlListProcess.setId("list_process");
        sqlListProcess.start();
        sqlListProcess.append("SELECT"+"\n");
        sqlListProcess.append("process_id,"+"\n");
        sqlListProcess.append("process_name"+"\n");
        sqlListProcess.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE),Sql.InOutType.IN);
        sqlListProcess.append("FROM TABLE(prc_processes.processlist(?)) p"+"\n");
        sqlListProcess.finish();
        // <<< POST LOAD BLOCK
    }

    /**
     * Implements the dialog block.
     */
    @Override
    protected void dialogSection () {
        // >>> PRE DIALOG BLOCK
        // Role check module
        iAuthRoles = getAnnotation ("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info ( "Current role: " + getRole() );
            log4j.info ( "Required roles: " + iAuthRoles );
            if (lRole == null || lRole.equals("")) throw new CheyenneAuthorizationException ("Unauthorized for this dialogue. No active role found...");
            if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) throw new CheyenneAuthorizationException ("Unauthorized for this dialogue");
        }
        // <<< PRE DIALOG BLOCK

        // >>> POST DIALOG BLOCK
        // Find the correct language index.
        iLanguageIdx = getLanguageIdx (cLanguages);

        // Write the opening diag tag.
        print ("<diag revision=\"$Revision: 1.2 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" klantlogo=\"");
        // cTranslations columns line up with cLanguages, with a key in column 0, so a language
        // index of 2 picks "Processes" for the name attribute.
        print (resolve ("%COMM_LOGO%"));
        print ("\" id=\"");
        print (resolve ("%cddid%"));
        print ("\" css=\"");
        // The CSS value is found in two steps: cmode is resolved first and its value names the
        // variable to read, so a mode value X reads %X_CSS%.
        print (resolve ("%" + resolve ("%cmode%") + "_CSS%"));
        print ("\" user=\"");
        print (resolve ("%cusername%"));
        print ("\" base=\"");
        print (resolve ("%DD_PUB_BASE_URL%"));
        print ("/\" sub_base=\"");
        print (resolve ("%DD_SUB_NAME%"));
        print ("\">");

        // Write the new case button.
        print ("<attrset>");
        // Row 1 of cTranslations gives the button label; the link opens PRCCaseStart for the
        // selected process.
        print ("<attr fieldtype=\"hard_url_button\" id=\"new\" class=\"inline\" button_label=\"" + cTranslations[1][iLanguageIdx] + "\" fspan=\"1\">");
        print ("<content>");
        print (resolve ("%DD_URL%"));
        // The ampersand is written as &amp; because the output is XML.
        print ("=PRCCaseStart&amp;P_PRC_ID=");
        // The value here may be the default chosen in the load section rather than one passed in
        // the request.
        print (resolve ("%P_PRC_ID%"));
        print ("</content>");
        print ("</attr>");

        //------------------------------------------------------------------
        // Write all applicable processes
        //------------------------------------------------------------------
        Loop loopProcesses=newLoop();
        // Iterates over the rows of the query given the id list_process in the load section.
        // Inside the loop, PROCESS_ID and PROCESS_NAME resolve to the current row.
        loopProcesses.setOver("list_process");
        loopProcesses.start();
        while(loopProcesses.isTrue()) {
            // Compared as text, so the selected process is recognised only when P_PRC_ID is
            // written exactly like the id returned by processlist.
            if (resolve("%PROCESS_ID%").equals(resolve("%P_PRC_ID%"))) {
                  // Current process: show as plain label
                print ("<attr fieldtype=\"label\" label=\"");
                print (resolve ("%PROCESS_NAME%"));
                print ("\" fspan=\"1\">");
                print ("</attr>");

            } else {
                // Other processes: show as link button
                    print ("<attr fieldtype=\"hard_url_button\" class=\"linkbutton\" button_label=\"");
                    print (resolve ("%PROCESS_NAME%"));
                    print ("\" fspan=\"1\">");
                    print ("<content>");
                    print (resolve ("%DD_URL%"));
                    print ("=");
                    // Each link reloads this same dialog with another process id, which reruns the
                    // load section for that process.
                    print (resolve ("%cddid%"));
                    print ("&amp;P_PRC_ID=");
                    print (resolve ("%PROCESS_ID%"));
                    print ("</content>");
                    print ("</attr>");
            }
        }
        loopProcesses.finish();
        // Closes the attribute set opened before the new case button, so the button and all
        // process entries share one set.
        print ("</attrset>");

        //------------------------------------------------------------------
        // Write all applicable cases
        //------------------------------------------------------------------
        Loop loopCases=newLoop();
        // Each case row prints its own group of attribute sets: title, start date, optional active
        // items and deadline, progress, and a separator.
        loopCases.setOver("list_cases");
        loopCases.start();
        while(loopCases.isTrue()) {
            print ("<attrset>");
            print ("<attr fieldtype=\"image\" id=\"process_image\" class=\"absolute\" width=\"50px\">");
            print ("<content>");
            print ("images/process.png");
            print ("</content>");
            print ("</attr>");
            // The detailscall attribute carries the URL of PRCCaseInfo for this case; the
            // ampersand is escaped for XML as above.
            print ("<attr fieldtype=\"labelfield\" class=\"subheader marginleft75\" detailscall=\"");
            print ( resolve ("%DD_URL%"));
            print ( "=PRCCaseInfo&amp;P_CASE_ID=");
            print ( resolve ("%CASE_ID%"));
            print ( "\">");
            print ( "<content>");
            print ( resolve ("%CASE_NAME%"));
            print ( "</content>");
            print ( "</attr>");
            print ( "</attrset>");

            print ( "<attrset>");
            print ( "<attr fieldtype=\"labelfield\" class=\"marginleft75\">");
            print ( "<content>");
            print ( "Gestart op: ");
            print ( resolve ("%START_DATE%"));
            print ( "</content>");
            print ( "</attr>");
            print ( "</attrset>");

            // Hides the line both when ACTIVEITEMS is empty and when it is 0, which the outer join
            // yields for cases without active steps.
            if (!resolve ("%ACTIVEITEMS%").equals("") && !resolve ("%ACTIVEITEMS%").equals("0")) {
                print ( "<attrset>");
                print ( "<attr fieldtype=\"labelfield\" class=\"marginleft75\">");
                print ( "<content>");
                print ( resolve ("%ACTIVEITEMS%"));
                print ( " actieve items");
                print ( "</content>");
                print ( "</attr>");
                print ( "</attrset>");
            }
            // NEXTDEADLINE is empty when no active step has a future deadline, because the minimum
            // over no rows is null.
            if (!resolve ("%NEXTDEADLINE%").equals("")) {
                print ( "<attrset>");
                print ( "<attr fieldtype=\"labelfield\" class=\"marginleft75\">");
                print ( "<content>");
                print ( "Volgende deadline ");
                print ( resolve ("%NEXTDEADLINE%"));
                print ( "</content>");
                print ( "</attr>");
                print ( "</attrset>");
            }
            print ( "<attrset>");
            print ( "<attr fieldtype=\"labelfield\" class=\"marginleft75\">");
            print ( "<content>");
            print ( resolve ("%PROGRESS%"));
            print ( "% gedaan");
            print ( "</content>");
            print ( "</attr>");
            print ( "</attrset>");
            // Whitespace, thin stripe, whitespace: the visual separator between cases.
            print ( "<attrset>");
            print ( "<attr fieldtype=\"whitespace\" width=\"100%\">");
            print ( "</attr>");
            print ( "</attrset>");
            print ( "<attrset>");
            print ( "<attr fieldtype=\"thinstripe\" width=\"100%\">");
            print ( "</attr>");
            print ( "</attrset>");
            print ( "<attrset>");
            print ( "<attr fieldtype=\"whitespace\" width=\"100%\">");
            print ( "</attr>");
            print ( "</attrset>");
        }
        loopCases.finish();

        // Write the closing diag tag.
        print ("</diag>");
        // <<< POST DIALOG BLOCK
    }

    /**
     * Implements the submit block.
     */
    @Override
    protected void submitSection () {
        // >>> PRE SUBMIT BLOCK
        // Role check module
        iAuthRoles = getAnnotation ("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info ( "Current role: " + getRole() );
            log4j.info ( "Required roles: " + iAuthRoles );
            if (lRole == null || lRole.equals("")) throw new CheyenneAuthorizationException ("Unauthorized for this dialogue. No active role found...");
            if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) throw new CheyenneAuthorizationException ("Unauthorized for this dialogue");
        }
        // <<< PRE SUBMIT BLOCK

        // >>> POST SUBMIT BLOCK
        // Find the correct language index.
        iLanguageIdx = getLanguageIdx (cLanguages);

        // Both branches build the same deliverable check; this branch also leaves out the
        // deliverables listed in REQUIRED_DLV.
        if (!resolve("%REQUIRED_DLV%").equals("")) {
            // The given required deliverables are left out of the check

            if (",save,".contains("," + getTarget() + ",")) {
                // Look for deliverables that no step of the process produces
                Sql sqlRequiredDlv=newSql();
                // The check runs only when the target is exactly "save". An empty target gives
                // ",," and a null one ",null,", and neither is found in ",save,".
                sqlRequiredDlv.start();
                sqlRequiredDlv.append("SELECT c.deliverable_id FROM ("+"\n");
                // Per deliverable of the process, in_cnt counts rows with inout 0 and out_cnt
                // counts rows with inout 1. Keeping out_cnt = 0 returns deliverables that no step
                // of the process has as output.
                sqlRequiredDlv.append("SELECT   sd.deliverable_id, COUNT (CASE"+"\n");
                sqlRequiredDlv.append("WHEN sd.inout = 0"+"\n");
                sqlRequiredDlv.append("THEN 1"+"\n");
                sqlRequiredDlv.append("ELSE NULL"+"\n");
                sqlRequiredDlv.append("END) in_cnt,"+"\n");
                sqlRequiredDlv.append("COUNT (CASE"+"\n");
                sqlRequiredDlv.append("WHEN sd.inout = 1"+"\n");
                sqlRequiredDlv.append("THEN 1"+"\n");
                sqlRequiredDlv.append("ELSE NULL"+"\n");
                sqlRequiredDlv.append("END) out_cnt"+"\n");
                sqlRequiredDlv.append("FROM prc_step_deliverable sd"+"\n");
                sqlRequiredDlv.addParameters(resolve("%P_PRC_ID%", Dialog.ESCAPING.NONE),Sql.InOutType.IN);
                sqlRequiredDlv.append("WHERE sd.process_id=?"+"\n");
                sqlRequiredDlv.append("GROUP BY sd.deliverable_id) c"+"\n");
                sqlRequiredDlv.append("WHERE c.out_cnt=0"+"\n");
                // The list starts with a literal 0 so every added value can be prefixed by a comma
                // and the list is never empty; two required values give "not in (0, ?, ?)".
                sqlRequiredDlv.append("AND c.deliverable_id not in (0"+"\n");
                Loop loopRequiredDlv=newLoop();
                loopRequiredDlv.setOver("REQUIRED_DLV");
                loopRequiredDlv.start();
                while(loopRequiredDlv.isTrue()) {
                    // Each pass over REQUIRED_DLV binds the current value, matching the one
                    // placeholder appended next.
                    sqlRequiredDlv.addParameters(resolve("%REQUIRED_DLV%", Dialog.ESCAPING.NONE),Sql.InOutType.IN);
                    sqlRequiredDlv.append(", ?"+"\n");
                }
                sqlRequiredDlv.append(")"+"\n");
                sqlRequiredDlv.finish();
            }
        } else {

            if (",save,".contains("," + getTarget() + ",")) {
                // Look for deliverables that no step of the process produces
                Sql sqlDeliverableCheck=newSql();
                sqlDeliverableCheck.start();
                sqlDeliverableCheck.append("SELECT c.deliverable_id FROM ("+"\n");
                sqlDeliverableCheck.append("SELECT   sd.deliverable_id, COUNT (CASE"+"\n");
                sqlDeliverableCheck.append("WHEN sd.inout = 0"+"\n");
                sqlDeliverableCheck.append("THEN 1"+"\n");
                sqlDeliverableCheck.append("ELSE NULL"+"\n");
                sqlDeliverableCheck.append("END) in_cnt,"+"\n");
                sqlDeliverableCheck.append("COUNT (CASE"+"\n");
                sqlDeliverableCheck.append("WHEN sd.inout = 1"+"\n");
                sqlDeliverableCheck.append("THEN 1"+"\n");
                sqlDeliverableCheck.append("ELSE NULL"+"\n");
                sqlDeliverableCheck.append("END) out_cnt"+"\n");
                sqlDeliverableCheck.append("FROM prc_step_deliverable sd"+"\n");
                sqlDeliverableCheck.addParameters(resolve("%P_PRC_ID%", Dialog.ESCAPING.NONE),Sql.InOutType.IN);
                sqlDeliverableCheck.append("WHERE sd.process_id=?"+"\n");
                sqlDeliverableCheck.append("GROUP BY sd.deliverable_id) c"+"\n");
                sqlDeliverableCheck.append("WHERE c.out_cnt=0"+"\n");
                sqlDeliverableCheck.finish();
            }
        }
        // A row from either check exposes its deliverable_id as DELIVERABLE_ID. In that case no
        // case is started, and the user returns to this dialog with error=deliv plus the process
        // id and name.
        if (!resolve ("%DELIVERABLE_ID%").equals("") ) {
            Redirect redirectDeliverable=newRedirect();
            redirectDeliverable.start();
            // Redirect values go through URL escaping, whereas the bound SQL parameters use no
            // escaping.
            redirectDeliverable.append("cddid="+resolve("%cddid%",Dialog.ESCAPING.URL)+"&P_PRC_ID="+resolve("%P_PRC_ID%",Dialog.ESCAPING.URL)+"&P_PRC_NAME="+resolve("%PRC_NAME%",Dialog.ESCAPING.URL)+"&error=deliv");
            redirectDeliverable.finish();
        } else {
            //Start case
            if (",save,".contains("," + getTarget() + ",")) {
                Sql sqlStartCase=newSql();
                sqlStartCase.start();
                sqlStartCase.append("BEGIN"+"\n");
                // Binds process id, user id and case name as inputs, then names P_CASE_ID and
                // P_RESULT as outputs, in the order of the procedure's five placeholders.
                sqlStartCase.addParameters(resolve("%P_PRC_ID%", Dialog.ESCAPING.NONE),Sql.InOutType.IN);
                sqlStartCase.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE),Sql.InOutType.IN);
                sqlStartCase.addParameters(resolve("%PRC_NAME%", Dialog.ESCAPING.NONE),Sql.InOutType.IN);
                sqlStartCase.addParameters("P_CASE_ID", Sql.InOutType.OUT);
                sqlStartCase.addParameters("P_RESULT", Sql.InOutType.OUT);
                sqlStartCase.append("PRC_CASES.START_CASE(?,?,?,?,?);"+"\n");
                sqlStartCase.append("END;"+"\n");
                sqlStartCase.finish();
            }

            // A result of "0" leads to the new case's info page. Any other value, including an
            // empty one, returns here with that value as the error code.
            if (resolve("%P_RESULT%").equals("0")) {
                Redirect redirectCaseInfo=newRedirect();
                redirectCaseInfo.start();
                // P_CASE_ID comes from the output parameter of START_CASE above.
                redirectCaseInfo.append("cddid=PRCCaseInfo&P_CASE_ID="+resolve("%P_CASE_ID%",Dialog.ESCAPING.URL)+"");
                redirectCaseInfo.finish();
            } else {
                Redirect redirectError=newRedirect();
                redirectError.start();
                redirectError.append("cddid="+resolve("%cddid%",Dialog.ESCAPING.URL)+"&P_PRC_ID="+resolve("%P_PRC_ID%",Dialog.ESCAPING.URL)+"&P_PRC_NAME="+resolve("%PRC_NAME%",Dialog.ESCAPING.URL)+"&error="+resolve("%P_RESULT%",Dialog.ESCAPING.URL)+"");
                redirectError.finish();
            }
        }
        // <<< POST SUBMIT BLOCK
    }

    /** Supported languages for this module. */
    private static final String[] cLanguages = { null, "nl", "en" };

    /** Map with translations. */
    private static final String[][] cTranslations = {
        { "PRCCaseOverview.cap", "Processen", "Processes" },
        { "PRCStartNewCase.cmd", "Nieuw casus", "New case" }
    };

}
