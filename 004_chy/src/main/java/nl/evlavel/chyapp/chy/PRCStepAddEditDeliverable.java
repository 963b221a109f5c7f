/*
 * Drives a three-phase web dialog that attaches a deliverable to one step of a process, or edits
 * one already attached, and builds a validation condition for that deliverable's context.
 * loadSection runs database reads whose columns become %NAME% variables. dialogSection prints an
 * XML form description from those variables and the translation table. submitSection acts on the
 * pressed button, writes through PRC_PROCESSES procedures and XAM_CONTEXT_VALIDATION, and then
 * redirects. Each section repeats the same role check and language lookup, and every Sql, Assign
 * and Redirect follows start, then append/addParameters/assign, then finish; an empty
 * P_DELIVERABLE_ID means add mode and a non-empty one means edit mode.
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
 * Extends the engine's Dialog and fills in its section hooks; the static cTranslations and
 * cLanguages tables at the end of the class supply every visible label and the error text used in
 * submitSection's SQL.
 */
public class PRCStepAddEditDeliverable
   extends Dialog
{

   /**
    * Column index into cTranslations rows for the active language, recomputed at the start of each
    * section; read by every label lookup and by the error message spliced into the condition test.
    */
   private int iLanguageIdx;
   /**
    * Comma-separated role list from the dialog's "role" annotation; null means no role
    * restriction, and the checks that follow are then skipped.
    */
   private String iAuthRoles;
   /**
    * Class-wide logger, used here only to record the current and required roles during the
    * authorization checks.
    */
   private static Logger log4j = Log4jUtil.createLogger();


   protected void initialize()
   {
      setLegacyMode(false);
   }

   protected void loadSection()
   {
      // Authorization runs first, so a refused role throws before any query is prepared. The same
      // block is repeated at the top of dialogSection and submitSection, so any change must be
      // made in all three places.
      iAuthRoles = getAnnotation("role");
      if (iAuthRoles != null)
      {
         String lRole = getRole();
         log4j.info("Current role: " + getRole());
         log4j.info("Required roles: " + iAuthRoles);

         // A missing or empty role is refused even when the annotation lists roles.
         if (lRole == null || lRole.equals(""))
         {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
         }
         // Wrapping both sides in commas makes this a whole-token match: with roles
         // "admin,editor", a role of "edit" gives ",edit,", which is not found, while "editor" is
         // found. Tokens are compared exactly, so a space after a comma in the annotation stops
         // the following role from ever matching.
         if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
         {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
         }
      }

      iLanguageIdx = getLanguageIdx(cLanguages);

       // P_PRC_ID is re-assigned from its own resolved value, and the value of ctxP_PRC_ID is
       // registered as this Assign's default before start; every later query and redirect reads
       // P_PRC_ID after this point.
       Assign prcIdDefaultAssign = newAssign();
       prcIdDefaultAssign.setDefault("" + resolve("%ctxP_PRC_ID%", ESCAPING.NONE) + "");
       prcIdDefaultAssign.start();
       prcIdDefaultAssign.assign("P_PRC_ID", "" + resolve("%P_PRC_ID%", ESCAPING.NONE) + "");
       prcIdDefaultAssign.finish();

       Assign stepIdAssign = newAssign();
       stepIdAssign.start();
       stepIdAssign.assign("P_STEP_ID", "" + resolve("%P_STEP_ID%", ESCAPING.NONE) + "");
       stepIdAssign.finish();

       // Loads the process heading. Binds are positional: the addParameters calls are ordered to
       // match the ? placeholders, here the process id and then THIS_USER_ID for PROCESSBYID(?,
       // ?), so reordering either the calls or the placeholders swaps the arguments. PROCESS_NAME
       // is later printed in the dialog caption.
       Sql processSql = newSql();
       processSql.start();
       processSql.append("SELECT\n");
       processSql.append("PROCESS_NAME,\n");
       processSql.append("PROCESS_DESCRIPTION\n");
       processSql.addParameters(resolve("%P_PRC_ID%", ESCAPING.NONE),
                                Sql.InOutType.IN);
       processSql.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE),
                                Sql.InOutType.IN);
       processSql.append("FROM TABLE(PRC_PROCESSES.PROCESSBYID(?, ?))\n");
       processSql.finish();

       // Same pattern for the step: STEPBYID receives the step id and the clanguage value, and
       // STEP_NAME joins PROCESS_NAME in the caption printed by dialogSection.
       Sql stepSql = newSql();
       stepSql.start();
       stepSql.append("SELECT\n");
       stepSql.append("STEP_NAME,\n");
       stepSql.append("STEP_DESCRIPTION,\n");
       stepSql.append("STEP_DEADLINETYPE,\n");
       stepSql.append("STEP_DEADLINE\n");
       stepSql.addParameters(resolve("%P_STEP_ID%", ESCAPING.NONE),
                             Sql.InOutType.IN);
       stepSql.addParameters(resolve("%clanguage%", ESCAPING.NONE),
                             Sql.InOutType.IN);
       stepSql.append("FROM TABLE(PRC_PROCESSES.STEPBYID(?, ?))\n");
       stepSql.finish();

       // A non-empty P_DELIVERABLE_ID means edit mode: the deliverable, its context's stored
       // validation and the context's questions are loaded only then; the search further down is
       // independent of this branch.
       if (!resolve("%P_DELIVERABLE_ID%").equals("")) {
          // Joins the deliverable to its prc_step_deliverable link row for this step and process,
          // and aliases MANDATORY and INOUT to the DELIVERABLE_ names that the checkbox and radio
          // in dialogSection resolve. The four binds follow placeholder order: deliverable id,
          // language, step id, process id. A deliverable not linked to this step and process
          // yields no row.
          Sql deliverableSql = newSql();
          deliverableSql.start();
          deliverableSql.append("SELECT\n");
          deliverableSql.append("d.DELIVERABLE_NAME,\n");
          deliverableSql.append("d.DELIVERABLE_DESCRIPTION,\n");
          deliverableSql.append("ds.MANDATORY DELIVERABLE_MANDATORY,\n");
          deliverableSql.append("ds.inout DELIVERABLE_INOUT,\n");
          deliverableSql.append("d.context_id\n");
          deliverableSql.addParameters(resolve("%P_DELIVERABLE_ID%",
                                               ESCAPING.NONE), Sql.InOutType.IN);
          deliverableSql.addParameters(resolve("%clanguage%", ESCAPING.NONE),
                                       Sql.InOutType.IN);
          deliverableSql.append("FROM TABLE(PRC_PROCESSES.DELIVERABLEBYID(?, ?)) d, prc_step_deliverable ds\n");
          deliverableSql.append("where d.deliverable_id = ds.deliverable_id\n");
          deliverableSql.addParameters(resolve("%P_STEP_ID%", ESCAPING.NONE),
                                       Sql.InOutType.IN);
          deliverableSql.append("and ds.step_id = ?\n");
          deliverableSql.addParameters(resolve("%P_PRC_ID%", ESCAPING.NONE),
                                       Sql.InOutType.IN);
          deliverableSql.append("and ds.process_id = ?\n");
          deliverableSql.finish();

          // Must come after deliverableSql, because it binds %CONTEXT_ID%, which that query's
          // d.context_id column supplies; the VALIDATION column it returns fills the condition
          // textarea.
          Sql validationSql = newSql();
          validationSql.start();
          validationSql.append("select\n");
          validationSql.append("validation\n");
          validationSql.append("from xam_context_validation\n");
          validationSql.addParameters(resolve("%CONTEXT_ID%", ESCAPING.NONE),
                                      Sql.InOutType.IN);
          validationSql.append("where context_id = ?\n");
          validationSql.finish();

          // Re-assigns CONTEXT_ID with the scope set to flash before start. submitSection binds
          // %CONTEXT_ID% in all its validation statements, so removing this assignment or changing
          // its scope affects which context those statements write to.
          Assign contextAssign = newAssign();
          contextAssign.setScope("flash");
          contextAssign.start();
          contextAssign.assign("CONTEXT_ID",
                               "" + resolve("%CONTEXT_ID%", ESCAPING.NONE) +
                               "");
          contextAssign.finish();

          // Registered under the id list_attributes, which the ATTRIBUTE popup loop in
          // dialogSection iterates. Rows sort by DISPLAY_ORDER first; NULLS FIRST applies only to
          // SET_ORDER, so among rows with equal display order, those without a set order come
          // first.
          Sql attributesSql = newSql();
          attributesSql.setId("list_attributes");
          attributesSql.start();
          attributesSql.append("SELECT\n");
          attributesSql.append("cq.QUESTION_ID \"QUESTION_ID\",\n");
          attributesSql.append("Q.QUESTION_TEXT\n");
          attributesSql.append("FROM XAM_CONTEXT_QUESTION cq, XAM_QUESTION Q\n");
          attributesSql.append("WHERE cq.QUESTION_ID = Q.QUESTION_ID\n");
          attributesSql.addParameters(resolve("%CONTEXT_ID%", ESCAPING.NONE),
                                      Sql.InOutType.IN);
          attributesSql.append("AND cq.CONTEXT_ID = ?\n");
          attributesSql.append("ORDER BY cq.DISPLAY_ORDER, cq.SET_ORDER NULLS FIRST\n");
          attributesSql.finish();

       }

       // Runs the search only when a term was entered; the id searched_deliverables is what the
       // results-table loop in dialogSection iterates.
       if (!resolve("%P_SEARCH%").equals("")) {
          Sql searchSql = newSql();
          searchSql.setId("searched_deliverables");
          searchSql.start();
          searchSql.append("select\n");
          searchSql.append("deliverable_id \t\t\tlst_deliverable_id,\n");
          searchSql.append("deliverable_name \t\t\tlst_deliverable_name,\n");
          searchSql.append("deliverable_description lst_deliverable_description\n");
          searchSql.addParameters(resolve("%clanguage%", ESCAPING.NONE),
                                  Sql.InOutType.IN);
          // The language bind for listdeliverable(?) is added before the term bound in the WHERE
          // clause, matching placeholder order. The term is wrapped in % on both sides, giving a
          // substring match, and a % or _ typed by the user also acts as a LIKE wildcard. Example:
          // the term "plan" matches both "Project plan" and "planning".
          searchSql.append("from table(prc_processes.listdeliverable(?))\n");
          searchSql.addParameters(resolve("%P_SEARCH%", ESCAPING.NONE),
                                  Sql.InOutType.IN);
          searchSql.append("where DELIVERABLE_NAME like '%' || ? || '%'\n");
          searchSql.finish();
       }
      }

   /**
    * Prints the dialog as one XML diag element through a sequence of print calls, so each opening
    * tag needs its matching close further down, including those split across conditional blocks.
    * Which parts appear depends on P_DELIVERABLE_ID, P_SEARCH and LST_DELIVERABLE_ID, which
    * loadSection's queries and the request fill.
    */
   protected void dialogSection()
   {
      // Same role check as in loadSection; a refused role throws before any output is printed.
      iAuthRoles = getAnnotation("role");
      if (iAuthRoles != null)
      {
         String lRole = getRole();
         log4j.info("Current role: " + getRole());
         log4j.info("Required roles: " + iAuthRoles);

         if (lRole == null || lRole.equals(""))
         {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
         }
         if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
         {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
         }
      }

      iLanguageIdx = getLanguageIdx(cLanguages);

       // The caption combines translation row 0 with the PROCESS_NAME and STEP_NAME columns loaded
       // by loadSection.
       print("<diag revision=\"$Revision: 1.11 $\" " +
             "name=\""); //$NON-NLS-1$
    print( cTranslations[0][iLanguageIdx] ); //PRCStepDeliverableAddEdit.cap
    print(" " );
print(resolve( "%PROCESS_NAME%" ) );
print(" - ");
print(resolve( "%STEP_NAME%" ) );
print("\" klantlogo=\"" );
print(resolve( "%COMM_LOGO%" ) );
print("\" id=\"" );
print(resolve( "%cddid%" ) );
print( "\" debug=\"" );
print(resolve( "%DD_DIAG_DEBUG%" ) );
print( "\" css=\"" );
// Two-level lookup: cmode is resolved first, and its value builds the name of a second variable.
// Example: a cmode of X makes this resolve %X_CSS%, and an empty cmode gives %_CSS%.
print(resolve( "%" + resolve( "%cmode%" ) + "_CSS%" ) );
print( "\" user=\"" );
print(resolve( "%cusername%" ) );
print( "\" base=\"" ); //$NON-NLS-1$
print(resolve( "%DD_PUB_BASE_URL%" ) ); //$NON-NLS-1$
print( "/\" sub_base=\"" ); //$NON-NLS-1$
print(resolve( "%DD_SUB_NAME%" ) ); //$NON-NLS-1$
print( "\"" ); //$NON-NLS-1$
print(">" ); //$NON-NLS-1$
// Two feedback labels show FEEDBACK_OK and FEEDBACK_ERROR; submitSection's final redirect fills
// FEEDBACK_ERROR from MESSAGE, which is how a failed condition test is reported back.
print("<attrset>" );
print("<attr id=\"FDBACK_OK\" fieldtype=\"label\" subtype=\"feedbackoktext\" fspan=\"2\" align=\"center\">" );
print("<content>" );
print(resolve( "%FEEDBACK_OK%" ) );
print("</content>" );
print("</attr>" );
print("</attrset>" );
print("<attrset>" );
print("<attr id=\"FDBACK_ERROR\" fieldtype=\"label\" subtype=\"feedbackerrortext\" fspan=\"2\" align=\"center\">" );
print("<content>" );
print(resolve( "%FEEDBACK_ERROR%" ) );
print("</content>" );
print("</attr>" );
print("</attrset>" );
print("<attrset>" ); //$NON-NLS-1$
print("<attr fieldtype=\"hard_url_button\" id=\"back\" " ); //$NON-NLS-1$
    print("button_label=\"" + cTranslations[1][iLanguageIdx] + "\" fspan=\"1\">" ); //DMOCancel.btn $NON-NLS-1$
print("<content>" );
print(resolve( "%DD_URL%" ) );
print("=endstream" );
print("</content>" );
print("</attr>" ); //$NON-NLS-1$
    print("</attrset>" ); //$NON-NLS-1$

// Add mode only: with no deliverable id, the user can search existing deliverables instead of
// typing a new one. CMD_SEARCH makes submitSection redirect back with P_SEARCH in the URL, so
// loadSection runs the search.
if (resolve("%P_DELIVERABLE_ID%").equals("")) {
print("<attrset>" ); //$NON-NLS-1$
    print("<attr fieldtype=\"text\" id=\"P_SEARCH\" label=\"" + cTranslations[2][iLanguageIdx] + "\">" ); //PRCDeliverableSearch.lbl $NON-NLS-1$
print("<content>" );
print(resolve( "%P_SEARCH%" ) );
print("</content>" );
print("</attr>" ); //$NON-NLS-1$
    print("<attr id=\"CMD_SEARCH\" fieldtype=\"submit_button\" " ); //$NON-NLS-1$
    print("button_label=\"" + cTranslations[3][iLanguageIdx] + "\" fspan=\"1\">" ); //DMOSearch.btn $NON-NLS-1$
print("</attr>" ); //$NON-NLS-1$
    print("</attrset>" ); //$NON-NLS-1$

// The results table and the add-selected buttons appear only when a term was given and
// LST_DELIVERABLE_ID resolves non-empty; the second test serves as the check that searchSql
// produced a value for that column. The two closing braces after this block end both this test and
// the add-mode test above.
if (!resolve("%P_SEARCH%").equals("") && !resolve("%LST_DELIVERABLE_ID%").equals("")) {
print("<attrset>" ); //$NON-NLS-1$
    print("<attr fieldtype=\"table_sel\" id=\"SELECT_DELIVERABLE_ID\" fspan=\"3\">" ); //$NON-NLS-1$
    // Iterates the rows of searched_deliverables, resolving the LST_ variables on each pass; each
    // row becomes one selectable item whose value is the deliverable id, submitted as
    // SELECT_DELIVERABLE_ID.
    Loop deliverableLoop = newLoop();
    deliverableLoop.setOver("searched_deliverables" );
    deliverableLoop.start();
    while (deliverableLoop.isTrue()) {
    print("<item value=\"" );
print(resolve( "%LST_DELIVERABLE_ID%" ) );
print("\">" ); //$NON-NLS-1$
    print("<label>" ); //$NON-NLS-1$
    print(resolve( "%LST_DELIVERABLE_NAME%" ) ); //$NON-NLS-1$
print("</label>" ); //$NON-NLS-1$
    print("<label>" ); //$NON-NLS-1$
    print(resolve( "%LST_DELIVERABLE_DESCRIPTION%" ) ); //$NON-NLS-1$
print("</label>" );
print("</item>" ); //$NON-NLS-1$
    }
    deliverableLoop.finish();
    print("</attr>" ); //$NON-NLS-1$
    print("</attrset>" ); //$NON-NLS-1$
// These buttons reuse the Save and Save-and-close labels from rows 4 and 5 but submit different
// targets, which submitSection routes to the add-selected link call rather than to the
// new-deliverable calls.
print("<attrset>" );
    print("<attr id=\"CMD_ADD_SELECTED\" fieldtype=\"submit_button\" " ); //$NON-NLS-1$
    print("button_label=\"" + cTranslations[4][iLanguageIdx] + "\" fspan=\"1\">" ); //DMOSave.btn $NON-NLS-1$
print("</attr>" );
    print("<attr id=\"CMD_ADD_SELECTED_CLOSE\" fieldtype=\"submit_button\" " ); //$NON-NLS-1$
    print("button_label=\"" + cTranslations[5][iLanguageIdx] + "\" fspan=\"1\">" ); //DMOSaveAndClose.btn $NON-NLS-1$
print("</attr>" ); //$NON-NLS-1$
    print("</attrset>" ); //$NON-NLS-1$
}}

// The exact negation of the results test above: the name and description inputs show whenever the
// results table does not. In add mode the user therefore either picks a found deliverable or
// enters a new one, and in edit mode the inputs appear unless both a term and a result are
// present.
if (resolve("%P_SEARCH%").equals("") || resolve("%LST_DELIVERABLE_ID%").equals("")) {
    print("<attrset>" ); //$NON-NLS-1$
    print("<attr fieldtype=\"whitespace\" lspan=\"2\">" ); //$NON-NLS-1$
    print("</attr>" );
    print("</attrset>" );
    print("<attrset>" ); //$NON-NLS-1$
    print("<attr fieldtype=\"thinspace\" lspan=\"2\">" ); //$NON-NLS-1$
    print("</attr>" );
    print("</attrset>" );
    print("<attrset>" ); //$NON-NLS-1$
    print("<attr fieldtype=\"whitespace\" lspan=\"2\">" ); //$NON-NLS-1$
    print("</attr>" );
    print("</attrset>" );
print("<attrset>" ); //$NON-NLS-1$
    print("<attr fieldtype=\"text\" id=\"NAME\" label=\"" + cTranslations[6][iLanguageIdx] + "\" validate=\"length|1|25\">" ); //PRCDeliverableName.lbl $NON-NLS-1$
print("<content>" );
print(resolve( "%DELIVERABLE_NAME%" ) );
print("</content>" );
print("</attr>" ); //$NON-NLS-1$
    print("</attrset>" ); //$NON-NLS-1$
print("<attrset>" ); //$NON-NLS-1$
    print("<attr fieldtype=\"textarea\" id=\"DESCRIPTION\" cols=\"60\" rows=\"4\" max_length=\"250\" validate=\"length|1|256\" label=\"" + cTranslations[7][iLanguageIdx] + "\">" ); //PRCDeliverableDescr.lbl $NON-NLS-1$
print("<content>" );
print(resolve( "%DELIVERABLE_DESCRIPTION%" ) );
print("</content>" );
print("</attr>" ); //$NON-NLS-1$
    print("</attrset>" ); //$NON-NLS-1$
}

// The checkbox has a single item with value 1, and its content is the stored DELIVERABLE_MANDATORY
// in edit mode. submitSection wraps MANDATORY in nvl(?, 0); an empty bind counts as null in
// Oracle, so an empty MANDATORY is stored as 0.
print("<attrset>" ); //$NON-NLS-1$
    print("<attr fieldtype=\"checkbox\" id=\"MANDATORY\" label=\"" + cTranslations[8][iLanguageIdx] + "\">" ); //PRCDeliverableMandatory.lbl $NON-NLS-1$
    print("<item value=\"1\" label=\"\">" ); //$NON-NLS-1$
print("</item>" ); //$NON-NLS-1$
    print("<content>" ); //$NON-NLS-1$
    print(resolve( "%DELIVERABLE_MANDATORY%" ) ); //$NON-NLS-1$
print("</content>" ); //$NON-NLS-1$
    print("</attr>" ); //$NON-NLS-1$
    print("</attrset>" ); //$NON-NLS-1$


print("<attrset>" ); //$NON-NLS-1$
    // Radio values 0 and 1 are what INOUT submits, and DELIVERABLE_INOUT preselects one in edit
    // mode; as with MANDATORY, an empty INOUT is stored as 0 by nvl.
    print("<attr fieldtype=\"radio\" id=\"INOUT\" label=\"" + cTranslations[9][iLanguageIdx] + "\" linebreak=\"true\">" ); //PRCDeliverableInOut.lbl $NON-NLS-1$
    print("<item value=\"0\" label=\"" + cTranslations[10][iLanguageIdx] + "\">" ); //PRCDeliverableIn.lbl $NON-NLS-1$
print("</item>" ); //$NON-NLS-1$
    print("<item value=\"1\" label=\"" + cTranslations[11][iLanguageIdx] + "\">" ); //PRCDeliverableOut.lbl $NON-NLS-1$
print("</item>" ); //$NON-NLS-1$
    print("<content>" ); //$NON-NLS-1$
    print(resolve( "%DELIVERABLE_INOUT%" ) ); //$NON-NLS-1$
print("</content>" ); //$NON-NLS-1$
    print("</attr>" ); //$NON-NLS-1$
    print("</attrset>" ); //$NON-NLS-1$
    print("<attrset>" ); //$NON-NLS-1$
    print("<attr fieldtype=\"whitespace\">" ); //$NON-NLS-1$
    print("</attr>" );
    print("</attrset>" );
    print("<attrset>" ); //$NON-NLS-1$
    print("<attr fieldtype=\"thinstripe\" fspan=\"2\">" ); //$NON-NLS-1$
    print("</attr>" );
    print("</attrset>" );

// The condition builder appears only in edit mode, because it needs the CONTEXT_ID and
// list_attributes rows that loadSection loads only when a deliverable id exists.
if (!resolve("%P_DELIVERABLE_ID%").equals("")) {
print("<attrset>" );
    // The values notnull and compare are the literals that submitSection's PL/SQL tests with if ?
    // = 'notnull' and elsif ? = 'compare', so renaming one here without the other leaves the built
    // clause null.
    print("<attr fieldtype=\"popup\" id=\"CHECK\" label=\"" + cTranslations[12][iLanguageIdx] + "\">" ); // Check (verplicht/vergelijk) $NON-NLS-1$
    print("<item value=\"notnull\" label=\"Verplicht\">" ); //$NON-NLS-1$
print("</item>" );
    print("<item value=\"compare\" label=\"Vergelijk\">" ); //$NON-NLS-1$
print("</item>" ); //$NON-NLS-1$
    print("</attr>" ); //$NON-NLS-1$
    print("</attrset>" ); //$NON-NLS-1$
    print("<attrset>" );
print("<attr fieldtype=\"popup\" id=\"ATTRIBUTE\">" ); // Attribuut (notnull/compare)
    // The first item has an empty value, so no attribute is chosen by default; the remaining items
    // come from list_attributes, with QUESTION_ID as value and QUESTION_TEXT as label for each
    // row.
    print("<item value=\"\" label=\"" + cTranslations[13][iLanguageIdx] + "\">" ); //Select.cmd $NON-NLS-1$
print("</item>" ); //$NON-NLS-1$
    Loop attributeLoop = newLoop();
    attributeLoop.setOver("list_attributes");
    attributeLoop.start();
	 while (attributeLoop.isTrue()) {
print("<item value=\"");
print(resolve( "%QUESTION_ID%" ) );
print("\" label=\"");
print(resolve( "%QUESTION_TEXT%" ) );
print("\">" ); //$NON-NLS-1$
    print("</item>" ); //$NON-NLS-1$
 }
 attributeLoop.finish();
 print("</attr>" ); //$NON-NLS-1$
    print("</attrset>" ); //$NON-NLS-1$

    print("<attrset>" ); //$NON-NLS-1$
    print("<attr fieldtype=\"popup\" id=\"OPERATOR\" label=\"" + cTranslations[14][iLanguageIdx] + "\">" ); // Operator $NON-NLS-1$
    // Whatever text an operator value submits is embedded by submitSection between quotes in the
    // stored condition, as the operator argument of xam_rules.compare.
    print("<item value=\"&amp;lt;\" label=\"&lt;\">" ); //$NON-NLS-1$
print("</item>" ); //$NON-NLS-1$
    print("<item value=\"&amp;lt;=\" label=\"&lt;=\">" ); //$NON-NLS-1$
print("</item>" );
    print("<item value=\"&amp;gt;\" label=\"&gt;\">" ); //$NON-NLS-1$
print("</item>" );
    print("<item value=\"&amp;gt;=\" label=\"&gt;=\">" ); //$NON-NLS-1$
print("</item>" );
    print("<item value=\"=\" label=\"=\">" ); //$NON-NLS-1$
print("</item>" );
    print("<item value=\"!=\" label=\"!=\">" ); //$NON-NLS-1$
print("</item>" );
    print("</attr>" ); //$NON-NLS-1$
    print("</attrset>" ); //$NON-NLS-1$

    // COMPAREVAL1 and COMPAREVAL2 have no content, so they start empty on every display;
    // submitSection doubles any single quotes in them before embedding.
    print("<attrset>" );
print("<attr fieldtype=\"text\" id=\"COMPAREVAL1\" label=\"" + cTranslations[15][iLanguageIdx] + "\">" ); //Vergelijk waarde 1 $NON-NLS-1$
    print("</attr>" ); //$NON-NLS-1$
    print("</attrset>" ); //$NON-NLS-1$

    print("<attrset>" ); //$NON-NLS-1$
    print("<attr fieldtype=\"text\" id=\"COMPAREVAL2\" label=\"" + cTranslations[16][iLanguageIdx] + "\">" ); //Vergelijk waarde 2 $NON-NLS-1$
    print("</attr>" ); //$NON-NLS-1$
    print("</attrset>" ); //$NON-NLS-1$

    // Both buttons append the chosen check to the stored condition and differ only in the
    // SEPARATOR that submitSection assigns, AND or OR, placed between the old text and the new.
    print("<attrset>" ); //$NON-NLS-1$
    print("<attr id=\"CMD_ADDAND\" fieldtype=\"submit_button\" " ); //$NON-NLS-1$
    print("button_label=\"" + cTranslations[17][iLanguageIdx] + "\" fspan=\"1\">" ); //+ EN $NON-NLS-1$
print("</attr>" ); //$NON-NLS-1$
    print("<attr id=\"CMD_ADDOR\" fieldtype=\"submit_button\" " ); //$NON-NLS-1$
    print("button_label=\"" + cTranslations[18][iLanguageIdx] + "\" fspan=\"1\">" ); //+ OF $NON-NLS-1$
print("</attr>" ); //$NON-NLS-1$
    print("</attrset>" ); //$NON-NLS-1$

    // Shows the stored condition loaded by validationSql; CMD_SAVE and CMD_SAVE_CLOSE write this
    // textarea's text back as is, so hand edits here replace the built condition.
    print("<attrset>" ); //$NON-NLS-1$
    print("<attr fieldtype=\"textarea\" id=\"VALIDATION\" label=\"condition\" cols=\"60\" rows=\"4\">" ); //$NON-NLS-1$
print("<content>" );
print(resolve( "%VALIDATION%" ) );
print("</content>" );
print("</attr>" ); //$NON-NLS-1$
    print("</attrset>" ); //$NON-NLS-1$
}
// Shown in every mode; submitSection uses P_DELIVERABLE_ID to choose between creating a
// deliverable and editing one.
print("<attrset>" ); //$NON-NLS-1$
    print("<attr id=\"CMD_SAVE\" fieldtype=\"submit_button\" " ); //$NON-NLS-1$
    print("button_label=\"" + cTranslations[4][iLanguageIdx] + "\" fspan=\"1\">" ); //DMOSave.btn $NON-NLS-1$
print("</attr>" );
    print("<attr id=\"CMD_SAVE_CLOSE\" fieldtype=\"submit_button\" " ); //$NON-NLS-1$
    print("button_label=\"" + cTranslations[5][iLanguageIdx] + "\" fspan=\"1\">" ); //DMOSaveAndClose.btn $NON-NLS-1$
print("</attr>" ); //$NON-NLS-1$
    print("</attrset>" ); //$NON-NLS-1$

    print("</diag>" ); //$NON-NLS-1$
    }


    /**
     * Handles the pressed button, read through getTarget(). Steps run in a fixed order: build a
     * condition, save and test the validation, redirect for search, link a selected deliverable,
     * create or edit, then redirect. Only the search and close redirects return early; every other
     * path ends at the feedback redirect back to this dialog.
     */
    protected void submitSection()
    {
      iAuthRoles = getAnnotation("role");
      if (iAuthRoles != null)
      {
         String lRole = getRole();
         log4j.info("Current role: " + getRole());
         log4j.info("Required roles: " + iAuthRoles);

         if (lRole == null || lRole.equals(""))
         {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
         }
         if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
         {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
         }
      }

      iLanguageIdx = getLanguageIdx(cLanguages);

        // Each target test wraps both the list and the target in commas for an exact match, so
        // CMD_SAVE is not found inside CMD_SAVE_CLOSE. SEPARATOR is assigned before
        // addConditionSql because that statement binds %SEPARATOR%.
        if (",CMD_ADDAND,".contains("," + getTarget() + ",")) {
            Assign andSeparatorAssign = newAssign();
            andSeparatorAssign.start();
            andSeparatorAssign.assign("SEPARATOR", "AND");
            andSeparatorAssign.finish();
        }
        if (",CMD_ADDOR,".contains("," + getTarget() + ",")) {
            Assign orSeparatorAssign = newAssign();
            orSeparatorAssign.start();
            orSeparatorAssign.assign("SEPARATOR", "OR");
            orSeparatorAssign.finish();
        }

           // Builds one clause in PL/SQL and appends it to the context's stored condition. Example
           // with CHECK compare, ATTRIBUTE 12, OPERATOR =, values a and O'Brien: vText becomes
           // xam_rules.compare('{SUBJECT_ID}',12, '=', 'a','O''Brien',null)=1, with replace
           // doubling the quote. With CHECK notnull it becomes
           // xam_rules.notnull('{SUBJECT_ID}',12, null)=1.
           if (",CMD_ADDAND,CMD_ADDOR,".contains("," + getTarget() +
                                                 ",")) {
               Sql addConditionSql = newSql();
                   addConditionSql.start();
                   addConditionSql.append("DECLARE\n");
                   addConditionSql.append("vText varchar2(2000);\n");
                   addConditionSql.append("BEGIN\n");
                   // The binds follow the placeholders in order: CHECK, ATTRIBUTE, CHECK again for
                   // the elsif, then ATTRIBUTE, OPERATOR and the two compare values, then
                   // SEPARATOR and CONTEXT_ID twice. Adding or moving a ? means moving its
                   // addParameters call to the same position.
                   addConditionSql.addParameters(resolve("%CHECK%",
                                                         ESCAPING.NONE),
                                                 Sql.InOutType.IN);
                   addConditionSql.append("if ? = 'notnull' then\n");
                   addConditionSql.addParameters(resolve("%ATTRIBUTE%",
                                                         ESCAPING.NONE),
                                                 Sql.InOutType.IN);
                   addConditionSql.append("vText := 'xam_rules.notnull(''{SUBJECT_ID}'',' || ? || ', null)=1';\n");
                   addConditionSql.addParameters(resolve("%CHECK%",
                                                         ESCAPING.NONE),
                                                 Sql.InOutType.IN);
                   addConditionSql.append("elsif ? = 'compare' then\n");
                   addConditionSql.addParameters(resolve("%ATTRIBUTE%",
                                                         ESCAPING.NONE),
                                                 Sql.InOutType.IN);
                   addConditionSql.addParameters(resolve("%OPERATOR%",
                                                         ESCAPING.NONE),
                                                 Sql.InOutType.IN);
                   addConditionSql.addParameters(resolve("%COMPAREVAL1%",
                                                         ESCAPING.NONE),
                                                 Sql.InOutType.IN);
                   addConditionSql.addParameters(resolve("%COMPAREVAL2%",
                                                         ESCAPING.NONE),
                                                 Sql.InOutType.IN);
                   addConditionSql.append("vText := 'xam_rules.compare(''{SUBJECT_ID}'',' || ? || ', ''' || ? || ''', ''' || " +
                                          " replace(?, '''', '''''') || ''',''' || " +
                                          " replace(?, '''', '''''') || ''',null)=1';\n");
                   addConditionSql.append("end if;\n");
                   addConditionSql.append("UPDATE XAM_CONTEXT_VALIDATION\n");
                   addConditionSql.addParameters(resolve("%SEPARATOR%",
                                                         ESCAPING.NONE),
                                                 Sql.InOutType.IN);
                   // nvl2 adds the old text and the separator only when a condition is already
                   // stored. Example: stored A=1 with SEPARATOR AND and new clause B gives A=1 AND
                   // B; a null stored value gives just B, since Oracle treats '' as null and null
                   // || B is B. A null vText leaves the stored text ending in the separator.
                   addConditionSql.append("set validation = nvl2(validation, validation || ' ' || ? || ' ','') || vText\n");
                   addConditionSql.addParameters(resolve("%CONTEXT_ID%",
                                                         ESCAPING.NONE),
                                                 Sql.InOutType.IN);
                   addConditionSql.append("where context_id = ?;\n");
                   // When the context has no validation row, the UPDATE touches none, so a row
                   // holding just the new clause is inserted.
                   addConditionSql.append("if sql%rowcount = 0 then\n");
                   addConditionSql.append("insert into xam_context_validation\n");
                   addConditionSql.append("(context_id, validation)\n");
                   addConditionSql.append("values\n");
                   addConditionSql.addParameters(resolve("%CONTEXT_ID%",
                                                         ESCAPING.NONE),
                                                 Sql.InOutType.IN);
                   addConditionSql.append("(?,vText);\n");
                   addConditionSql.append("end if;\n");
                   addConditionSql.append("END;\n");
                   addConditionSql.finish();
            }

            // Saving and testing the validation happen only in edit mode, where CONTEXT_ID is
            // known.
            if (!resolve("%P_DELIVERABLE_ID%").equals("")) {
              // Overwrites the stored condition with the VALIDATION textarea text and inserts a
              // row if none exists; it runs before the test below, so the test sees the saved
              // text.
              if (",CMD_SAVE,CMD_SAVE_CLOSE,".contains("," + getTarget() + ",")) {
                  Sql saveValidationSql = newSql();
                  saveValidationSql.start();
                  saveValidationSql.append("BEGIN\n");
                  saveValidationSql.append("UPDATE XAM_CONTEXT_VALIDATION\n");
                  saveValidationSql.addParameters(resolve("%VALIDATION%",
                                          ESCAPING.NONE), Sql.InOutType.IN);
                  saveValidationSql.append("set validation = ?\n");
                  saveValidationSql.addParameters(resolve("%CONTEXT_ID%",
                                              ESCAPING.NONE),Sql.InOutType.IN);
                  saveValidationSql.append("where context_id = ?;\n");
                  saveValidationSql.append("if sql%rowcount = 0 then\n");
                  saveValidationSql.append("insert into xam_context_validation\n");
                  saveValidationSql.append("(context_id, validation)\n");
                  saveValidationSql.append("values\n");
                  saveValidationSql.addParameters(resolve("%CONTEXT_ID%",
                                   ESCAPING.NONE),Sql.InOutType.IN);
                  saveValidationSql.addParameters(resolve("%VALIDATION%",
                                   ESCAPING.NONE),Sql.InOutType.IN);
                  saveValidationSql.append("(?,?);\n");
                  saveValidationSql.append("end if;\n");
                  saveValidationSql.append("END;\n");
                  saveValidationSql.finish();
                }
                // Test-run the stored condition; on failure MESSAGE receives the error text
                if (",CMD_ADDAND,CMD_ADDOR,CMD_SAVE,".contains("," +
                                                  getTarget() + ",")) {
                    // CMD_SAVE_CLOSE is not in this target list, so saving and closing skips the
                    // test.
                    Sql checkRuleSql = newSql();
                      checkRuleSql.start();
                      checkRuleSql.append("DECLARE\n");
                      checkRuleSql.append("vText varchar2(4000);\n");
                      checkRuleSql.append("TYPE refcurtyp IS REF CURSOR;\n");
                      checkRuleSql.append("CV         refcurtyp;\n");
                      checkRuleSql.append("ruletrue   NUMBER;\n");
                      checkRuleSql.append("BEGIN\n");
                      checkRuleSql.addParameters(resolve("%CONTEXT_ID%",
                                                         ESCAPING.NONE),
                                                 Sql.InOutType.IN);
                      checkRuleSql.append("SELECT VALIDATION INTO vText FROM xam_context_validation WHERE " +
                                          "CONTEXT_ID = ?;\n");
                      // Each placeholder is replaced with 0, so the condition can run without a
                      // real subject, intake or deliverable.
                      checkRuleSql.append("vText := replace(vText, '{SUBJECT_ID}', 0);\n");
                      checkRuleSql.append("vText := replace(vText, '{INTAKE_ID}', 0);\n");
                      checkRuleSql.append("vText := replace(vText, '{DELIVERABLE_ID}', 0);\n");


                      // Runs the condition as the WHERE clause of a dynamic SELECT on DUAL, with a
                      // null condition becoming 1=1; any syntax or runtime error in the text jumps
                      // to the EXCEPTION handler.
                      checkRuleSql.append("OPEN CV FOR 'SELECT COUNT(*) FROM DUAL WHERE ' || nvl(vText,'1=1');\n");
                      checkRuleSql.append("FETCH CV\n");
                      checkRuleSql.append("INTO ruletrue;\n");
                      checkRuleSql.append("CLOSE CV;\n");
                      checkRuleSql.append("EXCEPTION\n");
                      checkRuleSql.addParameters("MESSAGE",
                                                 Sql.InOutType.OUT);
                      // The translation text is spliced into a PL/SQL string literal, so the texts
                      // in row 19 must not contain a single quote. The OUT parameter named MESSAGE
                      // is what the final redirect passes as FEEDBACK_ERROR.
                      checkRuleSql.append("WHEN OTHERS THEN ? := '" +
                                          cTranslations[19][iLanguageIdx] +
                                          "';\n"); //PRCDeliverableValidationError.msg
                      checkRuleSql.append("END;\n");
                      checkRuleSql.finish();
                  }
            }
        // Search reloads the dialog with the term in the URL, all values URL-escaped, and returns
        // so none of the save steps below run. P_DELIVERABLE_ID is not passed, so the reloaded
        // dialog is in add mode.
        if (",CMD_SEARCH,".contains("," + getTarget() + ",")) {
           Redirect searchRedirect = newRedirect();
           searchRedirect.start();
            searchRedirect.append("cddid=" + resolve("%cddid%", ESCAPING.URL) +
                                  "&P_STEP_ID=" +
                                  resolve("%P_STEP_ID%", ESCAPING.URL) +
                                  "&P_PRC_ID=" +
                                  resolve("%P_PRC_ID%", ESCAPING.URL) +
                                  "&P_SEARCH=" +
                                  resolve("%P_SEARCH%", ESCAPING.URL) +
                                  "&cmode="+ resolve("%cmode%", ESCAPING.URL) +"");
            searchRedirect.finish();
            return;
        }

        // Links an existing deliverable picked from the search table to this step, using the same
        // step_adddeliverable call as the save paths; nvl(?, 0) turns an empty MANDATORY or INOUT
        // into 0.
        if (!resolve("%SELECT_DELIVERABLE_ID%").equals("")) {
            if (",CMD_ADD_SELECTED,CMD_ADD_SELECTED_CLOSE,".contains("," + getTarget() + ",")) {
                 Sql addSelectedSql = newSql();
                     addSelectedSql.start();
                     addSelectedSql.append("BEGIN\n");
                     addSelectedSql.addParameters(resolve("%P_PRC_ID%",
                                                          ESCAPING.NONE),
                                                  Sql.InOutType.IN);
                     addSelectedSql.addParameters(resolve("%P_STEP_ID%",
                                                          ESCAPING.NONE),
                                                  Sql.InOutType.IN);
                     addSelectedSql.addParameters(resolve("%SELECT_DELIVERABLE_ID%",
                                                          ESCAPING.NONE),
                                                  Sql.InOutType.IN);
                     addSelectedSql.addParameters(resolve("%MANDATORY%",
                                                          ESCAPING.NONE),
                                                  Sql.InOutType.IN);
                     addSelectedSql.addParameters(resolve("%INOUT%",
                                                          ESCAPING.NONE),
                                                  Sql.InOutType.IN);
                     addSelectedSql.addParameters("P_RESULT2",
                                                  Sql.InOutType.OUT);
                     addSelectedSql.append("PRC_PROCESSES." +
                                           "step_adddeliverable(?,?,?, nvl(?, 0), nvl(?, 0), ?);" +
                                           "\n");
                     addSelectedSql.append("END;\n");
                     addSelectedSql.finish();

             }
        }

        // Add mode: DELIVERABLEADDEDIT's first argument is an OUT parameter here, named
        // P_DELIVERABLE_ID, the same name the link call below binds, so the created id feeds
        // step_adddeliverable; in edit mode that same argument is passed in instead.
        if (resolve("%P_DELIVERABLE_ID%").equals("")) {
           if (",CMD_SAVE,CMD_SAVE_CLOSE,".contains("," + getTarget() + ",")) {
               Sql addDeliverableSql = newSql();
                   addDeliverableSql.start();
                   addDeliverableSql.append("BEGIN\n");
                   addDeliverableSql.append("PRC_PROCESSES.DELIVERABLEADDEDIT(\n");
                   addDeliverableSql.addParameters("P_DELIVERABLE_ID",
                                                   Sql.InOutType.OUT);
                   addDeliverableSql.append("?,\n");
                   addDeliverableSql.addParameters(resolve("%NAME%",
                                                           ESCAPING.NONE),
                                                   Sql.InOutType.IN);
                   addDeliverableSql.append("?,\n");
                   addDeliverableSql.addParameters(resolve("%DESCRIPTION%",
                                                           ESCAPING.NONE),
                                                   Sql.InOutType.IN);
                   addDeliverableSql.append("?,\n");
                   addDeliverableSql.addParameters("P_RESULT",
                                                   Sql.InOutType.OUT);
                   addDeliverableSql.append("?\n");
                   addDeliverableSql.append(");\n");
                   addDeliverableSql.append("END;\n");
                   addDeliverableSql.finish();

            }

        // Must follow the create call, since it binds %P_DELIVERABLE_ID%; the feedback redirect
        // also passes that id, so when the OUT value is set, the dialog reopens in edit mode for
        // the new deliverable.
        if (",CMD_SAVE,CMD_SAVE_CLOSE,".contains("," + getTarget() + ",")) {

              Sql addNewDeliverableStepSql = newSql();
               addNewDeliverableStepSql.start();
               addNewDeliverableStepSql.append("BEGIN\n");
               addNewDeliverableStepSql.addParameters(resolve("%P_PRC_ID%",
                                                        ESCAPING.NONE),
                                                Sql.InOutType.IN);
               addNewDeliverableStepSql.addParameters(resolve("%P_STEP_ID%",
                                                        ESCAPING.NONE),
                                                Sql.InOutType.IN);
               addNewDeliverableStepSql.addParameters(resolve("%P_DELIVERABLE_ID%",
                                                        ESCAPING.NONE),
                                                Sql.InOutType.IN);
               addNewDeliverableStepSql.addParameters(resolve("%MANDATORY%",
                                                        ESCAPING.NONE),
                                                Sql.InOutType.IN);
               addNewDeliverableStepSql.addParameters(resolve("%INOUT%",
                                                        ESCAPING.NONE),
                                                Sql.InOutType.IN);
               addNewDeliverableStepSql.addParameters("P_RESULT2",
                                                Sql.InOutType.OUT);
               addNewDeliverableStepSql.append("PRC_PROCESSES." +
                                       "step_adddeliverable(?,?,?, nvl(?, 0), nvl(?, 0), ?);\n");
               addNewDeliverableStepSql.append("END;\n");
               addNewDeliverableStepSql.finish();
           }
        }
        else {
           // Edit mode: the existing id is bound as an IN value to the first argument, while name,
           // description and P_RESULT keep the same positions as in the add call.
           if (",CMD_SAVE,CMD_SAVE_CLOSE,".contains("," + getTarget() + ",")) {
               Sql editDeliverableSql = newSql();
                   editDeliverableSql.start();
                   editDeliverableSql.append("BEGIN\n");
                   editDeliverableSql.append("PRC_PROCESSES.DELIVERABLEADDEDIT(\n");
                   editDeliverableSql.addParameters(resolve("%P_DELIVERABLE_ID%",
                                                            ESCAPING.NONE),
                                                    Sql.InOutType.IN);
                   editDeliverableSql.append("?,\n");
                   editDeliverableSql.addParameters(resolve("%NAME%",
                                                            ESCAPING.NONE),
                                                    Sql.InOutType.IN);
                   editDeliverableSql.append("?,\n");
                   editDeliverableSql.addParameters(resolve("%DESCRIPTION%",
                                                            ESCAPING.NONE),
                                                    Sql.InOutType.IN);
                   editDeliverableSql.append("?,\n");
                   editDeliverableSql.addParameters("P_RESULT",
                                                    Sql.InOutType.OUT);
                   editDeliverableSql.append("?\n");
                   editDeliverableSql.append(");\n");
                   editDeliverableSql.append("END;\n");
                   editDeliverableSql.finish();

            }

        if (",CMD_SAVE,CMD_SAVE_CLOSE,".contains("," + getTarget() + ",")) {

              // Calls step_deletedeliverable and then step_adddeliverable in one anonymous block,
              // so the link is rebuilt with the submitted MANDATORY and INOUT. The binds are added
              // in sequence: the first four belong to the delete call and the next six to the add
              // call.
              Sql replaceStepDeliverableSql = newSql();
               replaceStepDeliverableSql.start();
               replaceStepDeliverableSql.append("BEGIN\n");
               replaceStepDeliverableSql.addParameters(resolve("%P_PRC_ID%",
                                                        ESCAPING.NONE),
                                                Sql.InOutType.IN);
               replaceStepDeliverableSql.addParameters(resolve("%P_STEP_ID%",
                                                        ESCAPING.NONE),
                                                Sql.InOutType.IN);
               replaceStepDeliverableSql.addParameters(resolve("%P_DELIVERABLE_ID%",
                                                        ESCAPING.NONE),
                                                Sql.InOutType.IN);
               replaceStepDeliverableSql.addParameters("P_RESULT1",
                                                Sql.InOutType.OUT);
               replaceStepDeliverableSql.append("PRC_PROCESSES." +
                               "step_deletedeliverable(?,?,?, ?);\n");
               replaceStepDeliverableSql.addParameters(resolve("%P_PRC_ID%",
                                                                ESCAPING.NONE),
                                                       Sql.InOutType.IN);
               replaceStepDeliverableSql.addParameters(resolve("%P_STEP_ID%",
                                                                ESCAPING.NONE),
                                                       Sql.InOutType.IN);
               replaceStepDeliverableSql.addParameters(resolve("%P_DELIVERABLE_ID%",
                                                                ESCAPING.NONE),
                                                       Sql.InOutType.IN);
               replaceStepDeliverableSql.addParameters(resolve("%MANDATORY%",
                                                                ESCAPING.NONE),
                                                       Sql.InOutType.IN);
               replaceStepDeliverableSql.addParameters(resolve("%INOUT%",
                                                                ESCAPING.NONE),
                                                       Sql.InOutType.IN);
               replaceStepDeliverableSql.addParameters("P_RESULT2",
                                                Sql.InOutType.OUT);
               replaceStepDeliverableSql.append("PRC_PROCESSES." +
                                       "step_adddeliverable(?,?,?, nvl(?, 0), nvl(?, 0), ?);\n");
                 replaceStepDeliverableSql.append("END;\n");
               replaceStepDeliverableSql.finish();
             }
        }

        // Close targets go back to the PRCProcessAddEditStep dialog for the same process and step
        // and return, so no feedback is shown and a MESSAGE from the test is not carried along.
        if (",CMD_SAVE_CLOSE,CMD_ADD_SELECTED_CLOSE,".contains("," + getTarget() + ",")) {
            Redirect closeRedirect = newRedirect();
            closeRedirect.start();
             closeRedirect.append("cddid=PRCProcessAddEditStep&P_PRC_ID=" +
                              resolve("%P_PRC_ID%", ESCAPING.URL) +
                              "&P_STEP_ID=" +
                              resolve("%P_STEP_ID%", ESCAPING.URL) +
                              "&cmode="+ resolve("%cmode%", ESCAPING.URL) +"");
             closeRedirect.finish();
            return;
        }
        // Every other target reloads this dialog with its ids, and FEEDBACK_ERROR carries MESSAGE,
        // which the condition test's exception handler sets. P_SEARCH is not carried, so search
        // results do not reappear.
        Redirect feedbackRedirect = newRedirect();
         feedbackRedirect.start();
        feedbackRedirect.append("cddid=" + resolve("%cddid%", ESCAPING.URL) +
                            "&P_DELIVERABLE_ID=" +
                              resolve("%P_DELIVERABLE_ID%", ESCAPING.URL) +
                              "&P_PRC_ID=" +
                              resolve("%P_PRC_ID%", ESCAPING.URL) +
                              "&P_STEP_ID=" +
                              resolve("%P_STEP_ID%", ESCAPING.URL) +
                              "&FEEDBACK_ERROR=" +
                              resolve("%MESSAGE%", ESCAPING.URL) +
                              "&cmode="+ resolve("%cmode%", ESCAPING.URL) +"");
        feedbackRedirect.finish();
    }

    /**
     * Position i in cLanguages names the language of column i in each cTranslations row: null
     * pairs with the key column at 0, then nl and en.
     */
    private static final String[] cLanguages = { null, "nl", "en" }; //$NON-NLS-1$, $NON-NLS-2$
    /**
     * Rows are addressed by the numbers in the trailing comments, which the cTranslations[n]
     * lookups use; each row holds the key, then the Dutch and English texts. Inserting a row
     * shifts every later index, so new rows belong at the end.
     */
    private static final String[][] cTranslations =
    {
       { "PRCStepDeliverableAddEdit.cap", "Stap in/uitvoer", "Step deliverable" },         //0
       { "DMOCancel.btn", "Annuleer",  "Cancel" },          //1
       { "PRCDeliverableSearch.lbl", "PRCDeliverableSearch.lbl", "PRCDeliverableSearch.lbl" },     //2
       { "DMOSearch.btn",  "Zoeken", "Search" },            //3
       { "DMOSave.btn", "Opslaan", "Save" },                //4
       { "DMOSaveAndClose.btn", "Opslaan en sluiten", "Save and close" },    //5
       { "PRCDeliverableName.lbl", "In/uitvoer", "Deliverable" },    //6
       { "PRCDeliverableDescr.lbl", "Beschrijving", "Description" },    //7
       { "PRCDeliverableMandatory.lbl", "Verplicht", "Mandatory" },    //8
       { "PRCDeliverableInOut.lbl", "in/uit", "in/out" },    //9
       { "PRCDeliverableIn.lbl", "in", "in" },    //10
       { "PRCDeliverableOut.lbl", "uit", "out" },    //11
       { "PRCQueryCheck.lbl", "Check:", "Check:" },    //12
       { "Select.cmd", "Selecteer", "Select" },    //13
       { "PRCQueryCompareOperator.lbl", "Operator", "Operator" },    //14
       { "PRCQueryCompareVal1.lbl", "Vergelijking", "Compare" },    //15
       { "PRCQueryCompareVal2.lbl", "Tweede verlijking", "Second compare" },    //16
       { "PRCQueryAddAnd.btn", "+ EN", "add AND" },    //17
       { "PRCQueryAddOr.btn", "+ OF", "add OR" },    //18
       { "PRCDeliverableValidationError.msg", "PRCDeliverableValidationError.msg", "PRCDeliverableValidationError.msg" },    //19

    };
 }
