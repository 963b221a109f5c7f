/*
 * Shows one task as a set of radio options and records the chosen option before marking the task
 * done. loadSection copies P_TASK_ID and P_INTRO, reads the job name, calls mark_task_opened for
 * the task, and splits P_OPTION into the named result set "options". dialogSection prints the job
 * name, the intro text, one radio item per option and a save button. On the save target,
 * submitSection reads the task's state id, stores P_CHOISE as parameter 'CHOISE', calls mark_done
 * and redirects to xam.handle_task with the returned next task id. Each section runs the same
 * annotation-based role check first.
 */
package nl.evlavel.chyapp.chy.xam;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class task_select
    extends Dialog
{


  /**
   * Column index into cTranslations, set at the start of every section.
   */
  private int iLanguageIdx;
  /**
   * Allowed roles read from the "role" annotation; initialize here sets none itself.
   */
  private String iAuthRoles;

  /**
   * Logger shared by all instances, used for the role-check messages.
   */
  private static Logger log4j = Log4jUtil.createLogger();


  protected void initialize()
  {
    // Unlike navigation_list, no role annotation is set here, so the check below applies only if
    // one is supplied elsewhere.
    setLegacyMode(false);
  }



  /**
   *<SERVICE name='task_select'>
   */
  protected void loadSection()
  {


    // place user code before component execution.
    iAuthRoles = getAnnotation("role");
    // A null annotation skips the role check; otherwise an empty role or one that is not a whole
    // comma-separated token of the list throws.
    if (iAuthRoles != null)
    {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if ((lRole == null) || (lRole.equals("")))
      {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      }
      if (!(","+iAuthRoles+",").contains(","+lRole+","))           
      {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }

    // Picks the language column; cTranslations has one row, so only the save button label depends
    // on it.
    iLanguageIdx = getLanguageIdx(cLanguages);

      /**
       *<L2_ASSIGN name='task_assign'>
       */
      Assign lAssign1 = newAssign();
      lAssign1.start();
      // P_TASK_ID and P_INTRO are reassigned from their own resolved values so the queries and the
      // page below can read them.
      lAssign1.assign("P_TASK_ID", ""  +  resolve("%P_TASK_ID%", Dialog.ESCAPING.NONE) + "" );
        /**
         *<L3_ASSIGN name='intro_text'>
         */
        lAssign1.assign("P_INTRO", ""  +  resolve("%P_INTRO%", Dialog.ESCAPING.NONE) + "" );
        /**
         *</L3_ASSIGN name='intro_text'>
         */
      lAssign1.finish();
      /**
       *</L2_ASSIGN name='task_assign'>
       */

      /**
       *<L2_CONNECTOR name='get_task_name'>
       */
      Sql lSql2 = newSql();
        // Single-row lookup; its job_name column is what the diag header reads as %JOB_NAME%.
        lSql2.start();
        lSql2.append("select\n");
        lSql2.append("j.job_name\n");
        lSql2.append("from xam_task t\n");
        lSql2.append("join xam_jobdef j on j.jobdef_id = t.jobdef_id\n");
        lSql2.addParameters(resolve("%P_TASK_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql2.append("where t.task_id = kp_util.sanatizenumber(?)\n");
        lSql2.finish();
      /**
       *</L2_CONNECTOR name='get_task_name'>
       */

      /**
       *<L2_CONNECTOR name='An_sql_13'>
       */
        /**
         *<L3_CONV name='mark_as_opened'>
         */
        Sql lSql3 = newSql();
          // Runs mark_task_opened on every load of the page, not only the first one.
          lSql3.start();
          lSql3.addParameters(resolve("%P_TASK_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
          // The task id is passed through kp_util.sanatizenumber before the function is called.
          lSql3.append("SELECT p_result FROM xam_sequences.mark_task_opened(kp_util.sanatizenumber(?))\n");
          lSql3.finish();
        /**
         *</L3_CONV name='mark_as_opened'>
         */
      /**
       *</L2_CONNECTOR name='An_sql_13'>
       */

      /**
       *<L2_CONNECTOR name='get_options'>
       */
      Sql lSql4 = newSql();
      // Named "options" so the radio loop in dialogSection can iterate the rows.
      lSql4.setId("options");
        lSql4.start();
        lSql4.append("select\n");
        // Each split piece goes to kp_util.list_element with positions 1 and 2 and separator '|'
        // to form OPTION_ID and OPTION_NAME.
        lSql4.append("kp_util.list_element(split, 1,'|') OPTION_ID,\n");
        lSql4.append("kp_util.list_element(split, 2,'|') OPTION_NAME\n");
        lSql4.addParameters(resolve("%P_OPTION%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        // regexp_split_to_table turns the comma-separated P_OPTION text into one row per piece,
        // e.g. three pieces for "a,b,c".
        lSql4.append("from regexp_split_to_table (?, ',') split\n");
        lSql4.finish();
      /**
       *</L2_CONNECTOR name='get_options'>
       */
    /**
     *</SERVICE name='task_select'>
     */


    // place user code after component execution.

  }



  /**
   *<DIAG name='task_select'>
   */
  protected void dialogSection()
  {

    // place user code before component execution.
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null)
    {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if ((lRole == null) || (lRole.equals("")))
      {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      }
      if (!(","+iAuthRoles+",").contains(","+lRole+","))           
      {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }

    // Same language lookup as in loadSection, needed here for the save button label.
    iLanguageIdx = getLanguageIdx(cLanguages);

      /**
       *<DIAG>
       */
      print("<diag revision=\"$Revision: 1.2 $\"" + " name=\"" + resolve("%JOB_NAME%") + "\" klantlogo=\"" + resolve("%COMM_LOGO%") + "\" id=\"" + resolve("%cddid%") + "\" debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") +"\">");
          /**
           *<ATTRSET name='task_id_field'>
           */
          print("<attrset>");
            /**
             *<HIDDEN name='task_id'>
             */
            print("<attr id=\"P_TASK_ID\" fieldtype=\"hidden\">");
              /**
               *<CONTENT name='task_id_content'>
               */
              print("<content>");
              // Carries the task id in a hidden field so submitSection can resolve %P_TASK_ID%
              // again.
              print("" + resolve("%P_TASK_ID%") + "");
              print("</content>");
              /**
               *</CONTENT name='task_id_content'>
               */
            print("</attr>");
            /**
             *</HIDDEN name='task_id'>
             */
          print("</attrset>");
          /**
           *</ATTRSET name='task_id_field'>
           */
          /**
           *<ATTRSET name='desc'>
           */
          print("<attrset>");
            /**
             *<ATTR name='description'>
             */
            print("<attr id=\"INTRO\" fieldtype=\"labelfield\" width=\"100%\">");
              /**
               *<CONTENT name='show_intro'>
               */
              print("<content>");
              // The intro text is printed unchanged from P_INTRO as a label field.
              print("" + resolve("%P_INTRO%") + "");
              print("</content>");
              /**
               *</CONTENT name='show_intro'>
               */
            print("</attr>");
            /**
             *</ATTR name='description'>
             */
          print("</attrset>");
          /**
           *</ATTRSET name='desc'>
           */
          /**
           *<ATTRSET name='task_set'>
           */
          print("<attrset>");
            /**
             *<ATTR name='opt_radio'>
             */
            print("<attr fieldtype=\"radio\" id=\"P_CHOISE\" validate=\"required\" linebreak=\"true\">");
              /**
               *<LOOP name='option_loop'>
               */
              Loop lLoop17 = newLoop();
              // One radio item per "options" row; validate="required" on the attribute makes a
              // choice mandatory.
              lLoop17.setOver("options");
              lLoop17.start();
              while (lLoop17.isTrue())
              {
                /**
                 *<ITEMRENDER name='show_option'>
                 */
                print("<item value=\"" + resolve("%OPTION_ID%") + "\" label=\"" + resolve("%OPTION_NAME%") + "\">");
                // Each item's value is OPTION_ID, so P_CHOISE receives that id on submit.
                print("</item>");
                /**
                 *</ITEMRENDER name='show_option'>
                 */
              }
              /**
               *</LOOP name='option_loop'>
               */
              lLoop17.finish();
            print("</attr>");
            /**
             *</ATTR name='opt_radio'>
             */
          print("</attrset>");
          /**
           *</ATTRSET name='task_set'>
           */
          /**
           *<ATTRSET name='edit_buttons'>
           */
          print("<attrset>");
            /**
             *<ATTR name='save_bt'>
             */
            print("<attr fieldtype=\"submit_button\" id=\"save\" button_label=\"" + cTranslations[0][iLanguageIdx] + "\" fspan=\"1\" mode=\"" + resolve("%BUTTON_MODE%") + "\" lock=\"" + resolve("%P_READONLY%") + "\">");
            // The button id "save" is the only target the submit section acts on.
            print("</attr>");
            /**
             *</ATTR name='save_bt'>
             */
          print("</attrset>");
          /**
           *</ATTRSET name='edit_buttons'>
           */
      print("</diag>");
      /**
       *</DIAG>
       */
    /**
     *</DIAG name='task_select'>
     */


    // place user code after component execution.

  }



  /**
   *<SUBMIT name='task_select'>
   */
  protected void submitSection()
  {

    // place user code before component execution.
    iAuthRoles = getAnnotation("role");
    // Same role check as in the other sections.
    if (iAuthRoles != null)
    {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if ((lRole == null) || (lRole.equals("")))
      {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      }
      if (!(","+iAuthRoles+",").contains(","+lRole+","))           
      {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }

    iLanguageIdx = getLanguageIdx(cLanguages);

      /**
       *<SUBMITPOINT>
       */
        /**
         *<SWITCHCASE name='save_answer'>
         */
        if (",save,".contains("," + getTarget() + ","))
        {
          /**
           *<L3_CONNECTOR name='get_data'>
           */
          Sql lSql20 = newSql();
            // Its alias v_state_id is read by the next query as %V_STATE_ID%, so this lookup must
            // stay before it.
            lSql20.start();
            lSql20.addParameters(resolve("%P_TASK_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql20.append("select t.state_id v_state_id from xam_task t where t.task_id=kp_util.sanatizenumber(?)\n");
            lSql20.finish();
          /**
           *</L3_CONNECTOR name='get_data'>
           */
          /**
           *<L3_CONNECTOR name='store_param'>
           */
          Sql lSql21 = newSql();
            lSql21.start();
            // Parameters bind to the ? marks in call order: first the state id, then the chosen
            // option.
            lSql21.addParameters(resolve("%V_STATE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql21.addParameters(resolve("%P_CHOISE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            // Stores the radio choice under the fixed name 'CHOISE' for the task's state.
            lSql21.append("select p_result from xam_sequences.state_addedit_param(kp_util.sanatizenumber(?),'CHOISE', ?)\n");
            lSql21.finish();
          /**
           *</L3_CONNECTOR name='store_param'>
           */
        }
        /**
         *</SWITCHCASE name='save_answer'>
         */
        /**
         *<SWITCHCASE>
         */
        if (",save,".contains("," + getTarget() + ","))
        {
          /**
           *<L3_CONNECTOR name='do_save'>
           */
          Sql lSql22 = newSql();
            // Same save condition as the block above; running it after storing the choice means
            // mark_done sees the saved parameter.
            lSql22.start();
            lSql22.addParameters(resolve("%P_TASK_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql22.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            // Returns p_next_task_id, which the redirect below reads as %P_NEXT_TASK_ID%.
            lSql22.append("select p_result, p_next_task_id from xam_handler_chy.mark_done(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?))\n");
            lSql22.finish();
          /**
           *</L3_CONNECTOR name='do_save'>
           */
        }
        /**
         *</SWITCHCASE>
         */
        /**
         *<SWITCHCASE name='done'>
         */
        if (",save,".contains("," + getTarget() + ","))
        {
          /**
           *<L3_REDIRECT name='done'>
           */
          Redirect lRedirect23 = newRedirect();
          lRedirect23.start();
          // Sends the user to xam.handle_task for the next task, passing the finished task as
          // PREV_TASK_ID, with both ids URL-escaped.
          lRedirect23.append("cddid=xam.handle_task&P_TASK_ID=" + resolve("%P_NEXT_TASK_ID%", Dialog.ESCAPING.URL) + "&PREV_TASK_ID=" + resolve("%P_TASK_ID%", Dialog.ESCAPING.URL) + "&skipkpwindowhistory=true");
          lRedirect23.finish();
          /**
           *</L3_REDIRECT name='done'>
           */
          return;
        }
        /**
         *</SWITCHCASE name='done'>
         */
      /**
       *</SUBMITPOINT>
       */
    /**
     *</SUBMIT name='task_select'>
     */


    // place user code after component execution.

  }



  // This array translates all captions and labels used in this
  //  dialogue into the supported languages. The first token is the
  //  variable name, the other tokens hold the translations and are
  //  ordered as specified in the array 'cLanguages'.
  private static final String cLanguages[] = { null, "nl", "en" };
  /**
   * A single row, so only index 0 is valid as a row; columns follow cLanguages.
   */
  private static final String cTranslations[][] = { { "Save.cmd", "Opslaan", "Save" } };

}
