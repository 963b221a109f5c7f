/*
 * Shows one process as a dialog: a header, a row of action buttons, and a table of the process
 * steps with each step's deliverables. loadSection runs the queries and stores the results as
 * named result sets: "liststeps" for the steps and "<step id>_listdeliverables" for each step. It
 * also sets the process name and the ACL_LOCK_* flags. dialogSection then loops over those same
 * result sets by name to print the XML markup, so it depends on what loadSection has registered.
 * submitSection runs the delete-step or publish procedure chosen by the submit target and
 * redirects back to this dialog with the same process id. Each of the three sections starts with
 * the same role check and language lookup.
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

public class PRCProcessInfo extends Dialog {
  
  // Dialog revision
  //$Revision: 1.15 $
  
  private int iLanguageIdx;
  /**
   * Comma-separated list of roles read from the "role" annotation; it is read again at the start
   * of every section.
   */
  private String iAuthRoles;

  // Logging
  private static Logger log4j = Log4jUtil.createLogger();

  @Override
  protected void initialize() {
    setLegacyMode(false);
  }

  @Override
  protected void loadSection() {
    
    // Check role of user
    //////////////////////
    iAuthRoles = getAnnotation("role");
    // A null annotation means no role restriction. Otherwise an empty role is rejected, and both
    // the list and the role are wrapped in commas before the contains test, so only whole entries
    // match. For example, roles "admin,editor" become ",admin,editor,"; role "edit" becomes
    // ",edit," and is rejected.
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
    // The returned index picks the column of cTranslations. With cLanguages {null,"nl","en"},
    // column 1 holds the Dutch texts, column 2 the English texts, and column 0 only the keys.
    iLanguageIdx = getLanguageIdx(cLanguages);

    Assign feedbackAssign = newAssign();
    feedbackAssign.start();
    // Copies both feedback values without escaping, so later references see the raw text.
    feedbackAssign.assign("FEEDBACK_OK", "" + resolve("%FEEDBACK_OK%", ESCAPING.NONE) + "");
    feedbackAssign.assign("FEEDBACK_ERROR", "" + resolve("%FEEDBACK_ERROR%", ESCAPING.NONE) + "");
    feedbackAssign.finish();

    Assign lockAssign = newAssign();
    lockAssign.setDefault("true");
    lockAssign.start();
    lockAssign.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%", ESCAPING.NONE) + "");
    // LOCK_USERMANAGEMENT takes its value from EXTERNAL_USERMANAGEMENT, not from a variable of its
    // own name.
    lockAssign.assign("LOCK_USERMANAGEMENT", "" + resolve("%EXTERNAL_USERMANAGEMENT%", ESCAPING.NONE) + "");
    lockAssign.finish();

    Assign prcIdAssign = newAssign();
    // The default for P_PRC_ID is the session copy ctxP_PRC_ID. That copy is written by the next
    // assign, which must run after this one so that the session receives the resolved id.
    prcIdAssign.setDefault("" + resolve("%ctxP_PRC_ID%", ESCAPING.NONE) + "");
    prcIdAssign.start();
    prcIdAssign.assign("P_PRC_ID", "" + resolve("%P_PRC_ID%", ESCAPING.NONE) + "");
    prcIdAssign.finish();

    Assign sessionAssign = newAssign();
    sessionAssign.setScope("session");
    sessionAssign.start();
    sessionAssign.assign("ctxP_PRC_ID", "" + resolve("%P_PRC_ID%", ESCAPING.NONE) + "");
    sessionAssign.finish();

    // Without a process id no query runs at all. dialogSection tests the same condition before
    // printing anything that needs these results.
    if (!resolve("%P_PRC_ID%").equals("")) {

      Sql processSql = newSql();
      processSql.start();
      processSql.append("SELECT\n");
      processSql.append("PROCESS_NAME,\n");
      // Each DECODE turns a permission value of 0 into the lock flag 'true' and any other value
      // into 'false'. The column aliases become variables such as ACL_LOCK_EDIT, which
      // dialogSection reads. Delete is also locked whenever sequence_id is not null.
      processSql.append("DECODE (perm_view, 0, 'true', 'false') acl_lock_view,\n");
      processSql.append("DECODE (perm_add, 0, 'true', 'false') acl_lock_add,\n");
      processSql.append("DECODE (perm_edit, 0, 'true', 'false') acl_lock_edit,\n");
      processSql.append("case\n");
      processSql.append("when perm_delete = 0 then 'true'\n");
      processSql.append("when sequence_id is not null then 'true'\n");
      processSql.append("else 'false' end acl_lock_delete,\n");
      processSql.append("DECODE (perm_copy, 0, 'true', 'false') acl_lock_copy,\n");
      processSql.append("DECODE (perm_move, 0, 'true', 'false') acl_lock_move,\n");
      processSql.append("DECODE (perm_permission, 0, 'true', 'false') acl_lock_permission,\n");
      processSql.append("DECODE (perm_document, 0, 'true', 'false') acl_lock_document\n");
      // Parameters bind in the order they are added to the question marks. Both go to the two
      // placeholders of PROCESSBYID in the FROM line: process id first, then user id.
      processSql.addParameters(resolve("%P_PRC_ID%", ESCAPING.NONE), InOutType.IN);
      processSql.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), InOutType.IN);
      processSql.append("FROM TABLE(PRC_PROCESSES.PROCESSBYID(?, ?))\n");
      processSql.finish();

      Sql stepsSql = newSql();
      // "liststeps" is the name under which the rows are stored; both step loops find them by this
      // name.
      stepsSql.setId("liststeps");
      stepsSql.start();
      stepsSql.append("select\n");
      stepsSql.append("step_id \t\t\tlst_step_id,\n");
      stepsSql.append("step_name \t\t\tlst_step_name,\n");
      stepsSql.append("step_deadlinetype_l lst_deadlinetype,\n");
      stepsSql.append("step_deadline \t\tlst_deadline,\n");
      stepsSql.append("step_amount_process lst_step_inuse,\n");
      // COUNT(*) OVER () puts the total row count on every row, for example 3 on each of three
      // steps. The value is exposed as COUNTTRACED and tested right after this query.
      stepsSql.append("COUNT (*) OVER () counttraced\n");
      stepsSql.addParameters(resolve("%P_PRC_ID%", ESCAPING.NONE), InOutType.IN);
      stepsSql.addParameters(resolve("%clanguage%", ESCAPING.NONE), InOutType.IN);
      stepsSql.append("from table(prc_processes.liststepbyprocess(?,?))\n");
      stepsSql.finish();

      // When COUNTTRACED resolves to empty, a second query registers "liststeps" again, reading
      // the steps straight from the tables. It binds only the process id and has no lst_step_inuse
      // column. It also reads step_deadlinetype where the function query reads
      // step_deadlinetype_l.
      if (resolve("%COUNTTRACED%").equals("")) {
        Sql stepsFallbackSql = newSql();
        stepsFallbackSql.setId("liststeps");
        stepsFallbackSql.start();
        stepsFallbackSql.append("select\n");
        stepsFallbackSql.append("s.step_id \t\t\tlst_step_id,\n");
        stepsFallbackSql.append("s.step_name \t\t\tlst_step_name,\n");
        stepsFallbackSql.append("s.step_deadlinetype \tlst_deadlinetype,\n");
        stepsFallbackSql.append("s.step_deadline \t\tlst_deadline\n");
        stepsFallbackSql.append("from prc_process_step ps, prc_step s\n");
        stepsFallbackSql.append("where ps.step_id = s.step_id\n");
        stepsFallbackSql.addParameters(resolve("%P_PRC_ID%", ESCAPING.NONE), InOutType.IN);
        stepsFallbackSql.append("and ps.process_id = ?\n");
        stepsFallbackSql.finish();
      }

      // Inside the loop the current row's columns resolve as LST_* variables, so each pass works
      // on one step.
      Loop stepsLoop = newLoop();
      stepsLoop.setOver("liststeps");
      stepsLoop.start();
      while (stepsLoop.isTrue()) {

        Sql deliverablesSql = newSql();
        // The result set name is built from the current step id, for example step 42 gives
        // "42_listdeliverables". dialogSection rebuilds this name to loop over the same rows.
        deliverablesSql
            .setId("" + resolve("%LST_STEP_ID%", ESCAPING.NONE) + "_listdeliverables");
        deliverablesSql.start();
        deliverablesSql.append("select\n");
        deliverablesSql.append("d.deliverable_id,\n");
        deliverablesSql.append("d.DELIVERABLE_NAME,\n");
        deliverablesSql.append("d.DELIVERABLE_DESCRIPTION,\n");
        deliverablesSql
            .append("decode(ds.MANDATORY,1,'images/icons/tick.png','images/empty.gif') DELIVERABLE_MANDATORY,\n");
        deliverablesSql
            .append("decode(ds.inout,0,'images/icons/door_in.png','images/icons/door_out.png') DELIVERABLE_INOUT\n");
        // Five parameters bind in order: the first three fill listdeliverablebystep(process, step,
        // language), and the last two fill the step_id and process_id conditions below.
        deliverablesSql.addParameters(resolve("%P_PRC_ID%", ESCAPING.NONE), InOutType.IN);
        deliverablesSql.addParameters(resolve("%LST_STEP_ID%", ESCAPING.NONE), InOutType.IN);
        deliverablesSql.addParameters(resolve("%clanguage%", ESCAPING.NONE), InOutType.IN);
        deliverablesSql.append("from table(prc_processes.listdeliverablebystep(?,?,?)) d, prc_step_deliverable ds\n");
        deliverablesSql.append("where d.deliverable_id = ds.deliverable_id\n");
        deliverablesSql.addParameters(resolve("%LST_STEP_ID%", ESCAPING.NONE), InOutType.IN);
        deliverablesSql.append("and ds.step_id = ?\n");
        deliverablesSql.addParameters(resolve("%P_PRC_ID%", ESCAPING.NONE), InOutType.IN);
        deliverablesSql.append("and ds.process_id = ?\n");
        deliverablesSql.finish();

        // end loop steps
      }
      stepsLoop.finish();
      // end has process
    }

    // end loadSection
  }

  @Override
  protected void dialogSection() {
    
    // Check role of user
    //////////////////////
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
    iLanguageIdx = getLanguageIdx(cLanguages);

    // The caption in column 0 of cTranslations' first row is followed by the process name loaded
    // by PROCESSBYID, together forming the name attribute of the root diag element.
    print("<diag revision=\"$Revision: 1.15 $\" name=\"" + 
    cTranslations[0][iLanguageIdx] + " ");
    print(resolve("%PROCESS_NAME%"));
    print("\" klantlogo=\"");
    print(resolve("%COMM_LOGO%"));
    print("\" id=\"");
    print(resolve("%cddid%"));
    print("\" debug=\"");
    print(resolve("%DD_DIAG_DEBUG%"));
    print("\" css=\"");
    // Nested resolve: the inner call yields the mode, and the outer call reads the CSS variable
    // for that mode. For example, if cmode resolves to "X", it reads %X_CSS%.
    print(resolve("%" + resolve("%cmode%") + "_CSS%"));
    print("\" user=\"");
    print(resolve("%cusername%"));
    print("\" base=\"");
    print(resolve("%DD_PUB_BASE_URL%"));
    // A slash is added after the base URL, so DD_PUB_BASE_URL is expected without a trailing
    // slash.
    print("/\" sub_base=\"");
    print(resolve("%DD_SUB_NAME%"));
    print("\">");
    if (!resolve("%P_PRC_ID%").equals("")) {

      print("<attrset>");
      // Each button's lock attribute comes from a flag loaded by PROCESSBYID. Publish and Change
      // use the edit lock, Authorization and Step actors the permission lock, and Delete the
      // delete lock.
      print("<attr id=\"CMD_PUBLISH\" fieldtype=\"submit_button\" button_label=\"" + 
      	cTranslations[1][iLanguageIdx] + 
      	"\" fspan=\"1\" class=\"inline\" lock=\"");
      print(resolve("%ACL_LOCK_EDIT%"));
      print("\">");
      print("</attr>");
      print("<attr id=\"CMD_AUTHORIZE\" fieldtype=\"hard_url_button\" button_label=\"" + 
      	cTranslations[2][iLanguageIdx] + 
      	"\" class=\"inline\" fspan=\"1\" lock=\"");
      print(resolve("%ACL_LOCK_PERMISSION%"));
      print("\">");
      print("<content>");
      // Each link is DD_URL followed by "=<dialog name>", so DD_URL must end with the parameter
      // that takes the dialog name. The "&amp;" keeps the ampersand valid inside the XML.
      print(resolve("%DD_URL%"));
      print("=PRCProcessAuthorization&amp;P_PRC_ID=");
      print(resolve("%P_PRC_ID%"));
      print("</content>");
      print("</attr>");
      print("<attr id=\"CMD_CHANGE\" fieldtype=\"hard_url_button\" button_label=\"" + 
      	cTranslations[3][iLanguageIdx] + 
      	"\" fspan=\"1\" class=\"inline\" lock=\"");
      print(resolve("%ACL_LOCK_EDIT%"));
      print("\">");
      print("<content target=\"kpwindowoverlay\">");
      print(resolve("%DD_URL%"));
      print("=PRCProcessAddEdit&amp;P_PRC_ID=");
      print(resolve("%P_PRC_ID%"));
      print("</content>");
      print("</attr>");
      print("<attr id=\"CMD_DELETE\" fieldtype=\"hard_url_button\" button_label=\"" +
            cTranslations[4][iLanguageIdx] + 
            "\" fspan=\"1\" class=\"inline\" lock=\"");
      print(resolve("%ACL_LOCK_DELETE%"));
      print("\">");
      print("<content target=\"kpwindowoverlay\">");
      print(resolve("%DD_URL%"));
      print("=PRCProcessDelete&amp;P_PRC_ID=");
      print(resolve("%P_PRC_ID%"));
      print("</content>");
      print("</attr>");
      print("<attr id=\"CMD_ACTORS\" fieldtype=\"hard_url_button\" button_label=\"" + 
      	cTranslations[5][iLanguageIdx] + 
      	"\" fspan=\"1\" class=\"inline\" lock=\"");
      print(resolve("%ACL_LOCK_PERMISSION%"));
      print("\">");
      print("<content target=\"kpwindowoverlay\">");
      print(resolve("%DD_URL%"));
      print("=PRCProcessActors&amp;P_PRC_ID=");
      print(resolve("%P_PRC_ID%"));
      print("</content>");
      print("</attr>");
      print("</attrset>");

      print("<attrset>");
      // An empty whitespace row spanning two columns separates the buttons from the step section.
      print("<attr fieldtype=\"whitespace\" fspan=\"2\">");
      print("</attr>");
      print("</attrset>");

      print("<attrset>");
      print("<attr fieldtype=\"label\" lspan=\"1\">");
      print("<content>");
      print("" + 
      	cTranslations[6][iLanguageIdx] + 
      	"" + 
      	"");
      print("</content>");
      print("</attr>");
      // Adds a step through the same dialog used for editing a step, but without P_STEP_ID.
      print("<attr id=\"CMD_ADDSTEP\" fieldtype=\"hard_url_button\" button_label=\"" + 
      	cTranslations[7][iLanguageIdx] + 
      	"\" fspan=\"1\" lock=\"");
      print(resolve("%ACL_LOCK_EDIT%"));
      print("\">");
      print("<content target=\"kpwindowoverlay\">");
      print(resolve("%DD_URL%"));
      print("=PRCProcessAddEditStep&amp;P_PRC_ID=");
      print(resolve("%P_PRC_ID%"));
      print("</content>");
      print("</attr>");
      print("</attrset>");

      print("<attrset>");
      // Each step and deliverable becomes an item of this table. Because the step item's value is
      // LST_STEP_ID, the selected step reaches submitSection as SELECT_STEP_ID.
      print("<attr fieldtype=\"table_list\" id=\"SELECT_STEP_ID\" fspan=\"5\" width=\"100%\">");
      Loop stepsLoop = newLoop();
      stepsLoop.setOver("liststeps");
      stepsLoop.start();
      while (stepsLoop.isTrue()) {

        // Every step prints, in order: a stripe row, the step row, a thin stripe row, a
        // deliverable column header row and then its deliverable rows. The filler rows carry five
        // labels to match the five columns.
        print("<item value=\"header\">");
        print("<label attrset=\"true\">");
        print("<attr fieldtype=\"stripe\">");
        print("</attr>");
        print("</label>");
        print("<label attrset=\"true\">");
        print("<attr fieldtype=\"stripe\">");
        print("</attr>");
        print("</label>");
        print("<label attrset=\"true\">");
        print("<attr fieldtype=\"stripe\">");
        print("</attr>");
        print("</label>");
        print("<label attrset=\"true\">");
        print("<attr fieldtype=\"stripe\">");
        print("</attr>");
        print("</label>");
        print("<label attrset=\"true\">");
        print("<attr fieldtype=\"stripe\">");
        print("</attr>");
        print("</label>");
        print("</item>");
        print("<item value=\"");
        print(resolve("%LST_STEP_ID%"));
        print("\">");
        print("<label attrset=\"true\">");
        print("<attr fieldtype=\"label\" subtype=\"subheader\">");
        print("<content>");
        print(resolve("%LST_STEP_NAME%"));
        print("</content>");
        print("</attr>");
        print("</label>");
        print("<label attrset=\"true\">");
        print("<attr fieldtype=\"label\" subtype=\"subheader\">");
        print("</attr>");
        print(resolve("%LST_DEADLINETYPE%"));
        print("</label>");
        print("<label attrset=\"true\">");
        print("<attr fieldtype=\"label\" subtype=\"subheader\">");
        print("</attr>");
        print(resolve("%LST_DEADLINE%"));
        print("</label>");
        print("<label attrset=\"true\">");
        print("<attr fieldtype=\"label\" subtype=\"subheader\">");
        print("</attr>");
        // LST_STEP_INUSE only exists when the rows come from the function query; the fallback
        // query has no such column.
        print(resolve("%LST_STEP_INUSE%"));
        print("</label>");
        // The edit link appears only while ACL_LOCK_EDIT is not "true", so a locked step row has
        // four labels instead of five.
        if (!resolve("%ACL_LOCK_EDIT%").equals(
            "true")) {
          print("<label target=\"kpwindowoverlay\" image=\"images/icons/edit.png\" detailscall=\"");
          print(resolve("%DD_URL%"));
          print("=PRCProcessAddEditStep&amp;P_PRC_ID=");
          print(resolve("%P_PRC_ID%"));
          print("&amp;P_STEP_ID=");
          print(resolve("%LST_STEP_ID%"));
          print("\">");
          print("" + 
          	cTranslations[8][iLanguageIdx] + 
          	"" + 
          	"");
          print("</label>");
        }

        print("</item>");
        print("<item value=\"stripe\">");
        print("<label attrset=\"true\">");
        print("<attr fieldtype=\"thinstripe\">");
        print("</attr>");
        print("</label>");
        print("<label attrset=\"true\">");
        print("<attr fieldtype=\"thinstripe\">");
        print("</attr>");
        print("</label>");
        print("<label attrset=\"true\">");
        print("<attr fieldtype=\"thinstripe\">");
        print("</attr>");
        print("</label>");
        print("<label attrset=\"true\">");
        print("<attr fieldtype=\"thinstripe\">");
        print("</attr>");
        print("</label>");
        print("<label attrset=\"true\">");
        print("<attr fieldtype=\"thinstripe\">");
        print("</attr>");
        print("</label>");
        print("</item>");
        // Column headers for the deliverable rows: name, description, mandatory, in/out, and an
        // empty fifth column for the details link.
        print("<item value=\"deliverableheader\">");
        print("<label attrset=\"true\">");
        print("<attr fieldtype=\"label\" subtype=\"columnheader\">");
        print("<content>");
        print("" + 
        	cTranslations[9][iLanguageIdx] + 
        	"" + 
        	"");
        print("</content>");
        print("</attr>");
        print("</label>");
        print("<label attrset=\"true\">");
        print("<attr fieldtype=\"label\" subtype=\"columnheader\">");
        print("<content>");
        print("" + 
        	cTranslations[10][iLanguageIdx] + 
        	"" + 
        	"");
        print("</content>");
        print("</attr>");
        print("</label>");
        print("<label attrset=\"true\">");
        print("<attr fieldtype=\"label\" subtype=\"columnheader\">");
        print("<content>");
        print("" + 
        	cTranslations[11][iLanguageIdx] + 
        	"" + 
        	"");
        print("</content>");
        print("</attr>");
        print("</label>");
        print("<label attrset=\"true\">");
        print("<attr fieldtype=\"label\" subtype=\"columnheader\">");
        print("<content>");
        print("" + 
        	cTranslations[12][iLanguageIdx] + 
        	"" + 
        	"");
        print("</content>");
        print("</attr>");
        print("</label>");
        print("<label attrset=\"true\">");
        print("<attr fieldtype=\"label\" subtype=\"columnheader\">");
        print("<content>");
        print("</content>");
        print("</attr>");
        print("</label>");
        print("</item>");

        // Loops over the result set stored by loadSection for this step, rebuilding its name from
        // the step id in the same "<id>_listdeliverables" form.
        Loop deliverablesLoop = newLoop();
        deliverablesLoop
            .setOver("" + resolve("%LST_STEP_ID%") + "_listdeliverables");
        deliverablesLoop.start();
        while (deliverablesLoop.isTrue()) {

          print("<item value=\"");
          print(resolve("%DELIVERABLE_ID%"));
          print("\">");
          // The deliverable name links to the deliverable edit dialog and passes step, process and
          // deliverable ids, so that the edit stays tied to this step of this process.
          print("<label target=\"kpwindowoverlay\" detailscall=\"");
          print(resolve("%DD_URL%"));
          print("=PRCStepAddEditDeliverable&amp;P_STEP_ID=");
          print(resolve("%LST_STEP_ID%"));
          print("&amp;P_PRC_ID=");
          print(resolve("%P_PRC_ID%"));
          print("&amp;P_DELIVERABLE_ID=");
          print(resolve("%DELIVERABLE_ID%"));
          print("\">");
          print(resolve("%DELIVERABLE_NAME%"));
          print("</label>");
          print("<label>");
          print(resolve("%DELIVERABLE_DESCRIPTION%"));
          print("</label>");
          print("<label image=\"");
          print(resolve("%DELIVERABLE_MANDATORY%"));
          print("\">");
          print("</label>");
          print("<label image=\"");
          print(resolve("%DELIVERABLE_INOUT%"));
          print("\">");
          print("</label>");
          // The last column opens the question dialog for the deliverable and passes only the
          // deliverable id.
          print("<label image=\"images/icons/table_multiple.png\" detailscall=\"");
          print(resolve("%DD_URL%"));
          print("=PRCDeliverableQuestion&amp;P_DELIVERABLE_ID=");
          print(resolve("%DELIVERABLE_ID%"));
          print("\">");
          print("" + 
          	cTranslations[13][iLanguageIdx] + 
          	"" + 
          	"");
          print("</label>");
          print("</item>");

          // end loop deliverables
        }
        deliverablesLoop.finish();

        // end loop step
      }
      stepsLoop.finish();

      // Closes the table_list attribute and its attrset, both opened before the step loop.
      print("</attr>");
      print("</attrset>");

      // end has process
    }

    // end data section
    print("</diag>");
  }

  @Override
  protected void submitSection() {
    
    // Check role of user
    //////////////////////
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
    iLanguageIdx = getLanguageIdx(cLanguages);

    // The target is wrapped in commas and matched against a one-entry list, so only the exact name
    // "delete_step" runs the deletion.
    if (",delete_step,".contains("," + getTarget() + ",")) {
      Sql deleteStepSql = newSql();
      deleteStepSql.start();
      deleteStepSql.append("BEGIN\n");
      deleteStepSql.addParameters(resolve("%P_PRC_ID%", ESCAPING.NONE), InOutType.IN);
      // The selected step id is passed through sanatizenumber inside the SQL before it reaches
      // process_deletestep. The outcome comes back in the P_RESULT out parameter.
      deleteStepSql.addParameters(resolve("%SELECT_STEP_ID%", ESCAPING.NONE), InOutType.IN);
      deleteStepSql.addParameters("P_RESULT", InOutType.OUT);
      deleteStepSql.append("PRC_PROCESSES.process_deletestep(?,sanatizenumber(?),?);\n");
      deleteStepSql.append("END;\n");
      deleteStepSql.finish();
    }
    if (",CMD_PUBLISH,".contains("," + getTarget() + ",")) {
      Sql publishSql = newSql();
      publishSql.start();
      publishSql.append("BEGIN\n");
      publishSql.addParameters(resolve("%P_PRC_ID%", ESCAPING.NONE), InOutType.IN);
      // publish returns two out values, SEQUENCE_ID and P_RESULT, in the order of the question
      // marks after the process id.
      publishSql.addParameters("SEQUENCE_ID", InOutType.OUT);
      publishSql.addParameters("P_RESULT", InOutType.OUT);
      publishSql.append("PRC_PROCESSES.publish(?,?,?);\n");
      publishSql.append("END;\n");
      publishSql.finish();
    }

    // Every submit ends with this redirect back to the same dialog, whether or not a target
    // matched. The dialog id and process id are URL-escaped so the query string stays well-formed.
    Redirect redirect = newRedirect();
    redirect.start();
    redirect.append("cddid=" + resolve("%cddid%", ESCAPING.URL) + 
    		"&P_PRC_ID=" + resolve("%P_PRC_ID%", ESCAPING.URL) + "");
    redirect.finish();
  }

  /**
   * Position in this array is the column of cTranslations. Index 0 is null and lines up with the
   * key column.
   */
  private static final String[] cLanguages = {null, "nl", "en"};

  /**
   * Rows are referenced by their position, 0 to 13, throughout dialogSection. Inserting a row in
   * the middle shifts every later index, so new rows belong at the end.
   */
  private static final String[][] cTranslations = {
    {"PRCProcessInfo.cap", "Proces:", "Process:"},
    {"PRCPublish.btn", "Vrijgeven", "Publish"},
    {"PRCAuthorization.btn", "Rechten", "Authorization"},
    {"PRCChange.btn", "Wijzig", "Edit"},
    {"PRCDelete.btn", "Wissen", "Delete"},
    {"PRCActors.btn", "Stap gebruikers", "Step actors"},
    {"PRCProcessSteps.lbl", "Processtappen", "Processsteps"},
    {"PRCProcessAddStep.btn", "Nieuwe stap", "New step"},
    {"Edit.cmd", "Wijzig", "Edit"},
    {"PRCDeliverableName.lbl", "In/uitvoer", "Deliverable"},
    {"PRCDeliverableDescription.lbl", "Beschrijving", "Description"},
    {"PRCDeliverableMandatory.lbl", "Verplicht", "Mandatory"},
    {"PRCDeliverableInOut.lbl", "in/uit", "in/out"},
    {"PRCDeliverableDetails.lbl", "details", "details"}};

  // end PRCProcessInfo
}
