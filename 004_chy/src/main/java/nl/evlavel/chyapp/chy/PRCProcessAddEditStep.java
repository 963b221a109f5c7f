/*
 * Serves a dialog for adding a new step to a process or editing an existing one, with an option to
 * search existing steps and attach a chosen one to the process. loadSection runs the queries,
 * dialogSection prints the form as XML from the values and named row sets those queries produce,
 * and submitSection acts on the button that was pressed and then redirects. All three sections
 * first repeat the same role check against the "role" annotation and recompute the language index.
 * Whether P_STEP_ID is empty decides the mode throughout: empty means a new step, with the search
 * block shown and the step created on save; non-empty means an existing step, with its data and
 * deliverables loaded and updated in place.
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

/**
 * Each section re-reads the annotation and re-runs the role check, so a request is refused
 * whichever section it reaches.
 */
public class PRCProcessAddEditStep extends Dialog {

  /**
   * Column into cTranslations for the current language, recomputed at the start of every section
   * instead of being kept between sections.
   */
  private int iLanguageIdx;
  /**
   * Comma-separated role names from the "role" annotation; null means no role restriction, and it
   * is re-read in each section.
   */
  private String iAuthRoles;
  private static Logger log4j = Log4jUtil.createLogger();

  protected void initialize() {
    setLegacyMode(false);
  }

  /**
   * Runs every query the form needs. The unnamed queries supply single values such as PROCESS_NAME
   * and STEP_NAME that dialogSection resolves, while the queries given an id become row sets that
   * dialogSection loops over by that id. Which queries run depends on P_STEP_ID and P_SEARCH, so
   * the dialog's conditions on those same values must stay in step with these.
   */
  protected void loadSection() {

    iAuthRoles = getAnnotation("role");

    // if iAuthRoles == null then allow anyone to execute this dialogue
    if (iAuthRoles != null) {
      // Wrapping both sides in commas makes the check match whole role names only: with roles
      // "admin,editor" and user role "editor", ",admin,editor," contains ",editor," and access is
      // granted, while a user role "edit" gives ",edit,", which is not found, so an exception is
      // thrown.
      String iUserRole = this.getRole();
      log4j.info("Current role: " + this.getRole());
      log4j.info("Required roles: " + iAuthRoles);

      if ((iUserRole == null) || iUserRole.equals("")) // if the user does not have a current active rold, deny access
        throw (new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found..."));

      // add commas to the roles to support both 1 role in the iAuthRoles or comma seperated multiple roles
      if (!("," + iAuthRoles + ",").contains("," + iUserRole + ","))
        throw (new CheyenneAuthorizationException("Unauthorized for this dialogue"));
    }

    // The index chosen from cLanguages doubles as the column in cTranslations; index 0 of
    // cLanguages is null, lining up with the key column of each translation row.
    iLanguageIdx = getLanguageIdx(cLanguages);
    // P_PRC_ID is reassigned from its own value with the context value ctxP_PRC_ID set as the
    // default, and the later queries and redirects read P_PRC_ID, not the context variable.
    Assign lAssign1 = newAssign();
    lAssign1.setDefault("" + resolve("%ctxP_PRC_ID%", ESCAPING.NONE) + "");
    lAssign1.start();
    lAssign1.assign("P_PRC_ID", "" + resolve("%P_PRC_ID%", ESCAPING.NONE) + "");
    lAssign1.finish();
    // Fetches the process name used in the dialog title; parameters are bound in the order they
    // are added, so P_PRC_ID and THIS_USER_ID fill the two placeholders in that order.
    Sql lSql2 = newSql();
    lSql2.start();
    lSql2.append("SELECT\n");
    lSql2.append("PROCESS_NAME,\n");
    lSql2.append("PROCESS_DESCRIPTION\n");
    lSql2.addParameters(resolve("%P_PRC_ID%", ESCAPING.NONE), Sql.InOutType.IN);
    lSql2.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
    lSql2.append("FROM TABLE(PRC_PROCESSES.PROCESSBYID(?, ?))\n");
    lSql2.finish();
    // Only an existing step has data to load: its fields prefill the form, and its deliverables
    // feed the DELIVERABLES list.
    if (!resolve("%P_STEP_ID%").equals("")) {
      Sql lSql3 = newSql();
      lSql3.start();
      lSql3.append("SELECT\n");
      lSql3.append("STEP_NAME,\n");
      lSql3.append("STEP_DESCRIPTION,\n");
      lSql3.append("STEP_DEADLINETYPE,\n");
      lSql3.append("STEP_DEADLINE\n");
      lSql3.addParameters(resolve("%P_STEP_ID%", ESCAPING.NONE), Sql.InOutType.IN);
      lSql3.addParameters(resolve("%clanguage%", ESCAPING.NONE), Sql.InOutType.IN);
      lSql3.append("FROM TABLE(PRC_PROCESSES.STEPBYID(?, ?))\n");
      lSql3.finish();
      // Named listdeliverables so that the loop in dialogSection can iterate its rows; the three
      // bound values fill the three placeholders in order.
      Sql lSql4 = newSql();
      lSql4.setId("listdeliverables");
      lSql4.start();
      lSql4.append("select\n");
      lSql4.append("deliverable_id,\n");
      lSql4.append("deliverable_name,\n");
      lSql4.append("deliverable_description\n");
      lSql4.addParameters(resolve("%P_PRC_ID%", ESCAPING.NONE), Sql.InOutType.IN);
      lSql4.addParameters(resolve("%P_STEP_ID%", ESCAPING.NONE), Sql.InOutType.IN);
      lSql4.addParameters(resolve("%clanguage%", ESCAPING.NONE), Sql.InOutType.IN);
      lSql4.append("from table(prc_processes.listdeliverablebystep(?,?,?))\n");
      lSql4.finish();
    }
    // Runs only after a search was submitted; its rows feed the SELECT_STEP_ID table through the
    // id searched_steps.
    if (!resolve("%P_SEARCH%").equals("")) {
      Sql lSql5 = newSql();
      lSql5.setId("searched_steps");
      lSql5.start();
      lSql5.append("select\n");
      lSql5.append("step_id \t\t\tlst_step_id,\n");
      lSql5.append("step_name \t\t\tlst_step_name,\n");
      lSql5.append("step_deadlinetype_l lst_deadlinetype,\n");
      lSql5.append("step_deadline \t\tlst_deadline,\n");
      lSql5.append("step_amount_process lst_step_inuse\n");
      // The language parameter is added before the FROM text and the search term before the WHERE
      // text, matching the left-to-right order of the two placeholders.
      lSql5.addParameters(resolve("%clanguage%", ESCAPING.NONE), Sql.InOutType.IN);
      lSql5.append("from table(prc_processes.liststep(?))\n");
      lSql5.addParameters(resolve("%P_SEARCH%", ESCAPING.NONE), Sql.InOutType.IN);
      // The term is wrapped in wildcards, so a search for "pay" matches any step name containing
      // "pay" anywhere.
      lSql5.append("where step_name like '%' || ? || '%'\n");
      lSql5.finish();
    }
    // Always runs, since the deadline unit popup is shown for both new and existing steps; rows
    // are ordered by the third column, REFERENCE_VALUE.
    Sql lSql6 = newSql();
    lSql6.setId("listdeadlinetypes");
    lSql6.start();
    lSql6.append("SELECT\n");
    lSql6.append("REFERENCE_ID,\n");
    lSql6.append("REFERENCE_LABEL,\n");
    lSql6.append("REFERENCE_VALUE\n");
    lSql6.addParameters(resolve("%clanguage%", ESCAPING.NONE), Sql.InOutType.IN);
    lSql6.append("FROM table(prc_processes.referencelist('DEADLINE_UNIT', ?))\n");
    lSql6.append("order by 3\n");
    lSql6.finish();
  }

  /**
   * Prints the form as XML. Values come from resolve calls on the request and on the results of
   * loadSection, and translated labels come from cTranslations[row][iLanguageIdx].
   */
  protected void dialogSection() {

    iAuthRoles = getAnnotation("role");

    // if iAuthRoles == null then allow anyone to execute this dialogue
    if (iAuthRoles != null) {
      String iUserRole = this.getRole();
      log4j.info("Current role: " + this.getRole());
      log4j.info("Required roles: " + iAuthRoles);

      if ((iUserRole == null) || iUserRole.equals("")) // if the user does not have a current active rold, deny access
        throw (new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found..."));

      // add commas to the roles to support both 1 role in the iAuthRoles or comma seperated multiple roles
      if (!("," + iAuthRoles + ",").contains("," + iUserRole + ","))
        throw (new CheyenneAuthorizationException("Unauthorized for this dialogue"));
    }

    iLanguageIdx = getLanguageIdx(cLanguages);
    // The dialog name is the translated caption followed by a space and the process name returned
    // by the first query.
    print("<diag revision=\"$Revision: 1.7 $\" name=\"" + cTranslations[0][iLanguageIdx] + " ");
    print(resolve("%PROCESS_NAME%"));
    print("\" klantlogo=\"");
    print(resolve("%COMM_LOGO%"));
    print("\" id=\"");
    print(resolve("%cddid%"));
    print("\" debug=\"");
    print(resolve("%DD_DIAG_DEBUG%"));
    print("\" css=\"");
    // The CSS variable name is built from the mode: a cmode of "X" resolves "%X_CSS%".
    print(resolve("%" + resolve("%cmode%") + "_CSS%"));
    print("\" user=\"");
    print(resolve("%cusername%"));
    print("\" base=\"");
    print(resolve("%DD_PUB_BASE_URL%"));
    print("/\" sub_base=\"");
    print(resolve("%DD_SUB_NAME%"));
    print("\">");
    print("<attrset>");
    print("<attr id=\"FDBACK_OK\" fieldtype=\"label\" subtype=\"feedbackoktext\" fspan=\"2\" align=\"center\">");
    print("<content>");
    print(resolve("%FEEDBACK_OK%"));
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr id=\"FDBACK_ERROR\" fieldtype=\"label\" subtype=\"feedbackerrortext\" fspan=\"2\" align=\"center\">");
    print("<content>");
    print(resolve("%FEEDBACK_ERROR%"));
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    // The back button links to the same endstream target that submitSection redirects to when the
    // dialog closes.
    print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" + cTranslations[1][iLanguageIdx] + "\" fspan=\"1\">");
    print("<content>");
    print(resolve("%DD_URL%"));
    print("=endstream");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    // Searching for an existing step to attach is offered only while adding a new step.
    if (resolve("%P_STEP_ID%").equals("")) {
      print("<attrset>");
      print("<attr fieldtype=\"text\" id=\"P_SEARCH\" label=\"" + cTranslations[2][iLanguageIdx] + "\">");
      print("<content>");
      print(resolve("%P_SEARCH%"));
      print("</content>");
      print("</attr>");
      print("<attr fieldtype=\"graph_submit_button\" id=\"CMD_SEARCH\" href=\"");
      print(resolve("%DD_PUB_BASE_URL%"));
      print("/images/icons/magnifier.png\" fspan=\"1\" align=\"right\">");
      print("</attr>");
      print("</attrset>");
      // The result table needs both a search term and a non-empty LST_STEP_ID; without them
      // neither the table nor its add buttons appear.
      if (!resolve("%P_SEARCH%").equals("") && !resolve("%LST_STEP_ID%").equals("")) {
        print("<attrset>");
        print("<attr fieldtype=\"table_sel\" id=\"SELECT_STEP_ID\" fspan=\"2\">");
        Loop lLoop36 = newLoop();
        lLoop36.setOver("searched_steps");
        lLoop36.start();
        while (lLoop36.isTrue()) {
          print("<item value=\"");
          print(resolve("%LST_STEP_ID%"));
          print("\">");
          print("<label>");
          print(resolve("%LST_STEP_NAME%"));
          print("</label>");
          print("<label>");
          print(resolve("%LST_DEADLINETYPE%"));
          print("</label>");
          print("<label>");
          print(resolve("%LST_DEADLINE%"));
          print("</label>");
          print("<label>");
          print(resolve("%LST_STEP_INUSE%"));
          print("</label>");
          print("</item>");
        }
        lLoop36.finish();
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        // These buttons reuse the Save and Save and close labels but submit their own targets,
        // which submitSection handles by attaching the selected step.
        print("<attr id=\"CMD_ADD_SELECTED\" fieldtype=\"submit_button\" button_label=\"" + cTranslations[3][iLanguageIdx] + "\" fspan=\"1\">");
        print("</attr>");
        print("<attr id=\"CMD_ADD_SELECTED_CLOSE\" fieldtype=\"submit_button\" button_label=\"" + cTranslations[4][iLanguageIdx] + "\" fspan=\"1\">");
        print("</attr>");
        print("</attrset>");
      }
    }
    print("<attrset>");
    print("<attr fieldtype=\"whitespace\" lspan=\"4\">");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr fieldtype=\"thinspace\" lspan=\"4\">");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr fieldtype=\"whitespace\" lspan=\"4\">");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr fieldtype=\"text\" id=\"NAME\" label=\"" + cTranslations[5][iLanguageIdx] + "\" validate=\"blank\">");
    print("<content>");
    print(resolve("%STEP_NAME%"));
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr fieldtype=\"textarea\" id=\"DESCRIPTION\" cols=\"60\" rows=\"4\" max_length=\"250\" validate=\"blank\" label=\"" + cTranslations[6][iLanguageIdx] + "\">");
    print("<content>");
    print(resolve("%STEP_DESCRIPTION%"));
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr fieldtype=\"popup\" id=\"DEADLINETYPE\" label=\"" + cTranslations[7][iLanguageIdx] + "\">");
    // The first item has an empty value so no unit need be chosen; the content element after the
    // loop carries the step's stored deadline type.
    print("<item value=\"\" label=\"" + cTranslations[8][iLanguageIdx] + "\">");
    print("</item>");
    Loop lLoop58 = newLoop();
    lLoop58.setOver("listdeadlinetypes");
    lLoop58.start();
    while (lLoop58.isTrue()) {
      print("<item value=\"");
      print(resolve("%REFERENCE_ID%"));
      print("\" label=\"");
      print(resolve("%REFERENCE_LABEL%"));
      print("\">");
      print("</item>");
    }
    lLoop58.finish();
    print("<content>");
    print(resolve("%STEP_DEADLINETYPE%"));
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr fieldtype=\"text\" id=\"DEADLINE\" label=\"" + cTranslations[9][iLanguageIdx] + "\" validate=\"blank\">");
    print("<content>");
    print(resolve("%STEP_DEADLINE%"));
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr fieldtype=\"whitespace\" lspan=\"4\">");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr fieldtype=\"thinspace\" lspan=\"4\">");
    print("</attr>");
    print("</attrset>");
    // Deliverables belong to an existing step, so this block needs P_STEP_ID; its links pass the
    // step and process ids on to the PRCStepAddEditDeliverable dialog.
    if (!resolve("%P_STEP_ID%").equals("")) {
      print("<attrset>");
      print("<attr fieldtype=\"label\" lspan=\"10\">");
      print("<content>");
      print("" + cTranslations[10][iLanguageIdx] + "");
      print("</content>");
      print("</attr>");
      print("<attr id=\"CMD_ADDDELIVERABLE\" fieldtype=\"hard_url_button\" button_label=\"" + cTranslations[11][iLanguageIdx] + "\" fspan=\"1\">");
      print("<content>");
      print(resolve("%DD_URL%"));
      // &amp; is needed because the URL is printed inside XML content.
      print("=PRCStepAddEditDeliverable&amp;P_STEP_ID=");
      print(resolve("%P_STEP_ID%"));
      print("&amp;P_PRC_ID=");
      print(resolve("%P_PRC_ID%"));
      print("&amp;cmode=");
      print(resolve("%cmode%"));
      print("</content>");
      print("</attr>");
      print("</attrset>");
      print("<attrset>");
      print("<attr fieldtype=\"table_list\" id=\"DELIVERABLES\">");
      Loop lLoop83 = newLoop();
      lLoop83.setOver("listdeliverables");
      lLoop83.start();
      while (lLoop83.isTrue()) {
        print("<item value=\"");
        print(resolve("%DELIVERABLE_ID%"));
        print("\">");
        // Each row's details link adds P_DELIVERABLE_ID to open that deliverable, while the add
        // button above leaves it out.
        print("<label detailscall=\"");
        print(resolve("%DD_URL%"));
        print("=PRCStepAddEditDeliverable&amp;P_STEP_ID=");
        print(resolve("%P_STEP_ID%"));
        print("&amp;P_PRC_ID=");
        print(resolve("%P_PRC_ID%"));
        print("&amp;P_DELIVERABLE_ID=");
        print(resolve("%DELIVERABLE_ID%"));
        print("&amp;cmode=");
        print(resolve("%cmode%"));
        print("\">");
        print(resolve("%DELIVERABLE_NAME%"));
        print("</label>");
        print("<label>");
        print(resolve("%DELIVERABLE_DESCRIPTION%"));
        print("</label>");
        print("</item>");
      }
      lLoop83.finish();
      print("</attr>");
      print("</attrset>");
    }
    print("<attrset>");
    // The save buttons appear in both modes; submitSection decides between creating and updating
    // from P_STEP_ID.
    print("<attr id=\"CMD_SAVE\" fieldtype=\"submit_button\" button_label=\"" + cTranslations[3][iLanguageIdx] + "\" fspan=\"1\">");
    print("</attr>");
    print("<attr id=\"CMD_SAVE_CLOSE\" fieldtype=\"submit_button\" button_label=\"" + cTranslations[4][iLanguageIdx] + "\" fspan=\"1\">");
    print("</attr>");
    print("</attrset>");
    print("</diag>");
  }

  /**
   * Handles the pressed button, read from getTarget(), and ends by redirecting. Targets are tested
   * with commas around them so only whole names match: CMD_SAVE is found in
   * ",CMD_SAVE,CMD_SAVE_CLOSE," but a target CMD_SAVE_X would not be.
   */
  protected void submitSection() {

    iAuthRoles = getAnnotation("role");

    // if iAuthRoles == null then allow anyone to execute this dialogue
    if (iAuthRoles != null) {
      String iUserRole = this.getRole();
      log4j.info("Current role: " + this.getRole());
      log4j.info("Required roles: " + iAuthRoles);

      if ((iUserRole == null) || iUserRole.equals("")) // if the user does not have a current active rold, deny access
        throw (new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found..."));

      // add commas to the roles to support both 1 role in the iAuthRoles or comma seperated multiple roles
      if (!("," + iAuthRoles + ",").contains("," + iUserRole + ","))
        throw (new CheyenneAuthorizationException("Unauthorized for this dialogue"));
    }

    iLanguageIdx = getLanguageIdx(cLanguages);
    // A search just reloads the dialog with the current ids and the term, URL-escaped because they
    // go into a query string, so loadSection then runs the step search.
    if (",CMD_SEARCH,".contains("," + getTarget() + ",")) {
      Redirect lRedirect87 = newRedirect();
      lRedirect87.start();
      lRedirect87.append("cddid=" + resolve("%cddid%", ESCAPING.URL) + "&P_STEP_ID=" + resolve("%P_STEP_ID%", ESCAPING.URL) + "&P_PRC_ID=" + resolve("%P_PRC_ID%", ESCAPING.URL) + "&P_SEARCH=" + resolve("%P_SEARCH%", ESCAPING.URL) + "&cmode=" + resolve("%cmode%", ESCAPING.URL) + "");
      lRedirect87.finish();
      return;
    }
    // Attaching a found step needs a selected row; both add targets attach it, and P_RESULT2
    // receives the procedure's output.
    if (!resolve("%SELECT_STEP_ID%").equals("") && ",CMD_ADD_SELECTED,CMD_ADD_SELECTED_CLOSE,".contains("," + getTarget() + ",")) {
      Sql lSql88 = newSql();
      lSql88.start();
      lSql88.append("BEGIN\n");
      lSql88.addParameters(resolve("%P_PRC_ID%", ESCAPING.NONE), Sql.InOutType.IN);
      lSql88.addParameters(resolve("%SELECT_STEP_ID%", ESCAPING.NONE), Sql.InOutType.IN);
      lSql88.addParameters("P_RESULT2", Sql.InOutType.OUT);
      lSql88.append("PRC_PROCESSES.process_addstep(?,?, ?);\n");
      lSql88.append("END;\n");
      lSql88.finish();
    }
    // Without a step id, saving creates a step. The first call returns the new id into P_STEP_ID,
    // and the second call must come after it because it resolves that id to link the step to the
    // process.
    if (resolve("%P_STEP_ID%").equals("")) {
      if (",CMD_SAVE,CMD_SAVE_CLOSE,".contains("," + getTarget() + ",")) {
        Sql lSql89 = newSql();
        lSql89.start();
        lSql89.append("BEGIN\n");
        lSql89.append("PRC_PROCESSES.STEPADDEDIT(\n");
        lSql89.addParameters("P_STEP_ID", Sql.InOutType.OUT);
        lSql89.append("?,\n");
        lSql89.addParameters(resolve("%NAME%", ESCAPING.NONE), Sql.InOutType.IN);
        lSql89.append("?,\n");
        lSql89.addParameters(resolve("%DESCRIPTION%", ESCAPING.NONE), Sql.InOutType.IN);
        lSql89.append("?,\n");
        lSql89.addParameters(resolve("%DEADLINETYPE%", ESCAPING.NONE), Sql.InOutType.IN);
        lSql89.append("?,\n");
        lSql89.addParameters(resolve("%DEADLINE%", ESCAPING.NONE), Sql.InOutType.IN);
        lSql89.append("?,\n");
        lSql89.addParameters("P_RESULT", Sql.InOutType.OUT);
        lSql89.append("?\n");
        lSql89.append(");\n");
        lSql89.append("END;\n");
        lSql89.finish();
      }
      if (",CMD_SAVE,CMD_SAVE_CLOSE,".contains("," + getTarget() + ",")) {
        Sql lSql90 = newSql();
        lSql90.start();
        lSql90.append("BEGIN\n");
        lSql90.addParameters(resolve("%P_PRC_ID%", ESCAPING.NONE), Sql.InOutType.IN);
        lSql90.addParameters(resolve("%P_STEP_ID%", ESCAPING.NONE), Sql.InOutType.IN);
        lSql90.addParameters("P_RESULT2", Sql.InOutType.OUT);
        lSql90.append("PRC_PROCESSES.process_addstep(?,?, ?);\n");
        lSql90.append("END;\n");
        lSql90.finish();
      }
    } else {
      // With a step id, the same procedure updates that step, taking the id as input instead of
      // returning it.
      if (",CMD_SAVE,CMD_SAVE_CLOSE,".contains("," + getTarget() + ",")) {
        Sql lSql91 = newSql();
        lSql91.start();
        lSql91.append("BEGIN\n");
        lSql91.append("PRC_PROCESSES.STEPADDEDIT(\n");
        lSql91.addParameters(resolve("%P_STEP_ID%", ESCAPING.NONE), Sql.InOutType.IN);
        lSql91.append("?,\n");
        lSql91.addParameters(resolve("%NAME%", ESCAPING.NONE), Sql.InOutType.IN);
        lSql91.append("?,\n");
        lSql91.addParameters(resolve("%DESCRIPTION%", ESCAPING.NONE), Sql.InOutType.IN);
        lSql91.append("?,\n");
        lSql91.addParameters(resolve("%DEADLINETYPE%", ESCAPING.NONE), Sql.InOutType.IN);
        lSql91.append("?,\n");
        lSql91.addParameters(resolve("%DEADLINE%", ESCAPING.NONE), Sql.InOutType.IN);
        lSql91.append("?,\n");
        lSql91.addParameters("P_RESULT", Sql.InOutType.OUT);
        lSql91.append("?\n");
        lSql91.append(");\n");
        lSql91.append("END;\n");
        lSql91.finish();
      }
    }
    // CMD_SAVE and CMD_ADD_SELECTED reopen the dialog with the current ids; after a new-step save,
    // P_STEP_ID resolves to the id from STEPADDEDIT, so the dialog reopens in edit mode.
    if (",CMD_SAVE,CMD_ADD_SELECTED,".contains("," + getTarget() + ",")) {
      Redirect lRedirect92 = newRedirect();
      lRedirect92.start();
      lRedirect92.append("cddid=" + resolve("%cddid%", ESCAPING.URL) + "&P_PRC_ID=" + resolve("%P_PRC_ID%", ESCAPING.URL) + "&P_STEP_ID=" + resolve("%P_STEP_ID%", ESCAPING.URL) + "&cmode=" + resolve("%cmode%", ESCAPING.URL) + "");
      lRedirect92.finish();
      return;
    }
    // Every other target, including the _CLOSE variants and an empty or unknown target, ends the
    // dialog stream.
    Redirect lRedirect93 = newRedirect();
    lRedirect93.start();
    lRedirect93.append("cddid=endstream");
    lRedirect93.finish();
  }

  /**
   * Index 0 is null so that language indexes line up with cTranslations columns, whose column 0
   * holds the key.
   */
  private static final String[] cLanguages = { null, "nl", "en" };

  /**
   * Each row is key, Dutch, English; dialogSection picks rows by fixed index, so reordering rows
   * changes which label appears where.
   */
  private static final String[][] cTranslations = { { "PRCProcessStepAddEdit.cap", "Processtap", "Process step" }, { "DMOCancel.btn", "Annuleer", "Cancel" }, { "PRCStepSearch.lbl", "PRCStepSearch.lbl", "PRCStepSearch.lbl" }, { "DMOSave.btn", "Opslaan", "Save" }, { "DMOSaveAndClose.btn", "Opslaan en sluiten", "Save and close" }, { "PRCStepName.lbl", "Processtap", "Process name" }, { "PRCStepDescr.lbl", "Omschrijving", "Description" }, { "PRCStepDeadlinetype.lbl", "Streeftijd eenheid:", "Deadline unit:" }, { "PRCSelectItem.lbl", "-selecteer-", "-select-" }, { "PRCStepDeadline.lbl", "Streeftijd", "Deadline" }, { "PRCProcessSteps.lbl", "Processtappen", "Processsteps" }, { "PRCProcessAddDeliverables.btn", "PRCProcessAddDeliverables.btn", "PRCProcessAddDeliverables.btn" } };
}
