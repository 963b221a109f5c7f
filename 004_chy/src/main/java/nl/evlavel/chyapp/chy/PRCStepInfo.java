/*
 * Builds a paged, sortable list of process steps, each followed by the processes that use it, and
 * answers a submit with a redirect. loadSection checks the caller's role, seeds sort and paging
 * variables, and runs several queries: the paged step query, a PL/SQL block that derives pager
 * values from that query's row count, a page-number query, and one process query per listed step.
 * dialogSection repeats the role check and prints the XML the client renders, looping over result
 * sets by the same ids loadSection gives them, so those id strings must stay in step between the
 * two methods. submitSection only redirects with cddid and P_PRC_ID.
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

/**
 * Dialog subclass whose work is split over the three section hooks below, each starting with the
 * same role check and language lookup.
 */
public class PRCStepInfo extends Dialog
{
    /**
     * Column index into cTranslations, recomputed at the start of each section from cLanguages.
     */
    private int iLanguageIdx;

    /**
     * Comma-separated role names read from the "role" annotation; when it is null no role check is
     * made.
     */
    private String iAuthRoles;

    /**
     * Logs the current and the required roles at info level each time a role check runs.
     */
    private static Logger log4j = Log4jUtil.createLogger();

    /**
     * The dialog's only initialisation step is switching legacy mode off.
     */
    protected void initialize()
    {
        setLegacyMode(false);
    }

    /**
     * Sets up every variable and result set that dialogSection prints. Statement order matters:
     * the pager block reads COUNTALL, which is a column of liststeps, and listpagenumber reads
     * FIRST_PAGE and LAST_PAGE, which are OUT values of the pager block.
     */
    protected void loadSection()
    {
        /*
        Authorization
         */
        this.iAuthRoles = this.getAnnotation("role");
        if(this.iAuthRoles != null)
        {
            String tRole = this.getRole();
            log4j.info("Current role: " + this.getRole());
            log4j.info("Required roles: " + this.iAuthRoles);
            if(tRole == null || tRole.equals(""))
            {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            // Wrapping both sides in commas makes this an exact match on whole names: with roles
            // "admin,editor" the role "edit" is refused, because ",admin,editor," does not contain
            // ",edit,".
            if(!("," + this.iAuthRoles + ",").contains("," + tRole + ","))
            {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

        this.iLanguageIdx = this.getLanguageIdx(cLanguages);

        Assign AssignXCallback = newAssign();
        AssignXCallback.start();
        // Copies the resolved FEEDBACK_OK and FEEDBACK_ERROR values into variables of the same
        // names.
        AssignXCallback.assign("FEEDBACK_OK", "" + this.resolve("%FEEDBACK_OK%", ESCAPING.NONE) + "");
        AssignXCallback.assign("FEEDBACK_ERROR", "" + this.resolve("%FEEDBACK_ERROR%", ESCAPING.NONE) + "");
        AssignXCallback.finish();

        Assign AssignXCallback0 = newAssign();
        // Default "true" for both lock flags; LOCK_USERMANAGEMENT is fed from
        // EXTERNAL_USERMANAGEMENT, not from a variable of its own name.
        AssignXCallback0.setDefault("true");
        AssignXCallback0.start();
        AssignXCallback0.assign("LOCK_LIB", "" + this.resolve("%LOCK_LIB%", ESCAPING.NONE) + "");
        AssignXCallback0.assign("LOCK_USERMANAGEMENT", "" + this.resolve("%EXTERNAL_USERMANAGEMENT%", ESCAPING.NONE) + "");
        AssignXCallback0.finish();

        Assign AssignXCallback1 = newAssign();
        // The default sort is an expression over a column alias of the liststeps query, which is
        // why it is written in lowercase SQL form.
        AssignXCallback1.setDefault("UPPER(lst_step_name)");
        AssignXCallback1.start();
        AssignXCallback1.assign("SORT", "" + this.resolve("%SORT%", ESCAPING.NONE) + "");
        AssignXCallback1.finish();

        Assign AssignXCallback2 = newAssign();
        // With PAGE_INDEX 1 and the ITEMS_PER_PAGE default of 30, the row window in liststeps
        // becomes rows 1 to 30.
        AssignXCallback2.setDefault("1");
        AssignXCallback2.start();
        AssignXCallback2.assign("PAGE_INDEX", "" + this.resolve("%PAGE_INDEX%", ESCAPING.NONE) + "");
        AssignXCallback2.finish();

        Assign AssignXCallback3 = newAssign();
        AssignXCallback3.setDefault("30");
        AssignXCallback3.start();
        AssignXCallback3.assign("ITEMS_PER_PAGE", "" + this.resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE) + "");
        AssignXCallback3.finish();

        // Three nested layers: the inner select sorts, the middle one numbers the sorted rows with
        // ROWNUM, and the outer one filters on that number to cut out one page.
        Sql SqlXCallback = newSql();
        SqlXCallback.setId("liststeps");
        SqlXCallback.start();
        SqlXCallback.append("SELECT t.* FROM (\n");

        SqlXCallback.append("SELECT\n");
        SqlXCallback.append("s.*,\n");
        // ROWNUM is given out in the middle layer, after the inner ORDER BY, so rnum follows the
        // chosen sort; filtering on it one layer up is needed because a test like ROWNUM >= 61 in
        // the same layer would return no rows.
        SqlXCallback.append("ROWNUM rnum FROM (\n");
        SqlXCallback.append("SELECT\n");
        SqlXCallback.append("step_id \t\t\tlst_step_id,\n");
        SqlXCallback.append("step_name \t\t\tlst_step_name,\n");
        SqlXCallback.append("step_deadlinetype_l lst_deadlinetype,\n");
        SqlXCallback.append("step_deadline \t\tlst_deadline,\n");
        SqlXCallback.append("step_amount_process lst_step_inuse,\n");
        // The window count is taken before paging, so every row of the page carries the full
        // number of steps; the pager block reads it back as COUNTALL.
        SqlXCallback.append("COUNT (*) OVER () COUNTALL\n");

        // The parameter is added just before the text holding its "?"; across the whole statement
        // the addParameters calls must follow the order of the "?" marks.
        SqlXCallback.addParameters(this.resolve("%clanguage%", ESCAPING.NONE), InOutType.IN);
        SqlXCallback.append("FROM TABLE(PRC_PROCESSES.liststep(cast(? as varchar2(2))))\n");

        // ORDER BY cannot take a bind parameter, so the SORT value goes through resolveColumnName
        // and is spliced into the text.
        SqlXCallback.append("ORDER BY " + resolveColumnName("SORT") + "\n");

        SqlXCallback.append(") s\n");
        SqlXCallback.append(") t\n");

        // Four values for the four "?" marks in the WHERE line, in order: page, size, page, size.
        // With page 3 and size 30 this keeps rnum 61 to 90.
        SqlXCallback.addParameters(this.resolve("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
        SqlXCallback.addParameters(this.resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), InOutType.IN);
        SqlXCallback.addParameters(this.resolve("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
        SqlXCallback.addParameters(this.resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), InOutType.IN);
        SqlXCallback.append("WHERE t.RNUM >= ((? - 1)*?+1) AND t.RNUM <= (?*?)\n");

        SqlXCallback.finish();
        // Anonymous PL/SQL block with no id that computes the pager values and hands them back as
        // OUT parameters named after the variables the dialog later resolves.
        Sql SqlXCallback0 = newSql();
        SqlXCallback0.start();
        SqlXCallback0.append("DECLARE\n");
        SqlXCallback0.append("nextpage number;\n");
        SqlXCallback0.append("prevpage number;\n");
        SqlXCallback0.append("totalpages number;\n");
        SqlXCallback0.append("totalitems number;\n");
        SqlXCallback0.append("pagerstart number;\n");
        SqlXCallback0.append("pagerend number;\n");
        SqlXCallback0.append("currentlast number;\n");
        SqlXCallback0.append("currentfirst number;\n");
        SqlXCallback0.append("BEGIN\n");

        SqlXCallback0.addParameters(this.resolve("%COUNTALL%", ESCAPING.NONE), InOutType.IN);
        // Takes the resolved COUNTALL value through LIST_ELEMENT with position 1 and separator
        // ','; nvl turns a null result into 0, which the later zero checks rely on.
        SqlXCallback0.append("totalitems := nvl(TO_NUMBER(LIST_ELEMENT(?, 1, ',')),0);\n");

        SqlXCallback0.addParameters(this.resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), InOutType.IN);
        // 61 items at 30 per page gives CEIL(2.03) = 3 pages. With 0 items CEIL returns 0, and
        // GREATEST raises it to 1 so there is always at least one page.
        SqlXCallback0.append("totalpages := nvl(GREATEST(CEIL(totalitems/?),1),1);\n");

        SqlXCallback0.addParameters(this.resolve("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
        SqlXCallback0.addParameters(this.resolve("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
        // Both "?" marks are PAGE_INDEX: page 3 gives a previous page of 2, while page 1 stays at
        // 1.
        SqlXCallback0.append("if(? > 1) then prevpage := ?-1; else prevpage := 1; end if;\n");

        SqlXCallback0.addParameters(this.resolve("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
        SqlXCallback0.addParameters(this.resolve("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
        // Page 2 of 3 gives a next page of 3; on the last page the next page stays at totalpages.
        SqlXCallback0.append("if(? < totalpages) then nextpage := ?+1; else nextpage := totalpages; end if;\n");

        SqlXCallback0.addParameters("TOTAL_ITEMS", InOutType.OUT);
        SqlXCallback0.append("? := totalitems;\n");

        SqlXCallback0.addParameters(this.resolve("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
        SqlXCallback0.addParameters(this.resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), InOutType.IN);
        // Page 3 at 30 per page starts at item 61.
        SqlXCallback0.append("currentfirst := (? - 1)*?+1;\n");

        // With no items the first shown item becomes 0, so the pager label reads "0-0" rather than
        // "1-0".
        SqlXCallback0.append("if totalitems = 0 then\n");
        SqlXCallback0.append("currentfirst := totalitems;\n");
        SqlXCallback0.append("end if;\n");

        SqlXCallback0.addParameters("CURRENTFIRST", InOutType.OUT);
        SqlXCallback0.append("? := currentfirst;\n");

        SqlXCallback0.addParameters(this.resolve("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
        SqlXCallback0.addParameters(this.resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), InOutType.IN);
        // Page 3 at 30 per page would end at 90; with 61 items the check below caps it at 61.
        SqlXCallback0.append("currentlast := (?*?);\n");

        SqlXCallback0.append("if totalitems < currentlast  then\n");
        SqlXCallback0.append("currentlast := totalitems;\n");
        SqlXCallback0.append("end if;\n");

        SqlXCallback0.addParameters("CURRENTLAST", InOutType.OUT);
        SqlXCallback0.append("? := currentlast;\n");

        SqlXCallback0.addParameters("TOTAL_PAGES", InOutType.OUT);
        SqlXCallback0.append("? := totalpages;\n");

        SqlXCallback0.addParameters("PREV_PAGE", InOutType.OUT);
        SqlXCallback0.append("? := prevpage;\n");

        SqlXCallback0.addParameters("NEXT_PAGE", InOutType.OUT);
        SqlXCallback0.append("? := nextpage;\n");

        // Chooses at most five numbered page buttons. With 4 pages all of 1 to 4 show; with 10
        // pages, page 2 shows 1-5, page 9 shows 6-10 and page 6 shows 4-8.
        SqlXCallback0.append("if (totalpages <= 5) then\n");
        SqlXCallback0.append("pagerstart := 1;\n");
        SqlXCallback0.append("pagerend := totalpages;\n");

        SqlXCallback0.addParameters(this.resolve("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
        SqlXCallback0.append("elsif(? <= 2) then\n");
        SqlXCallback0.append("pagerstart := 1;\n");
        SqlXCallback0.append("pagerend := 5;\n");

        SqlXCallback0.addParameters(this.resolve("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
        // Once totalpages is above 5, this branch pins the window to the last five pages, so
        // pagerstart is never below 2 here.
        SqlXCallback0.append("elsif (? >= (totalpages-1)) then\n");
        SqlXCallback0.append("pagerstart := totalpages-4;\n");
        SqlXCallback0.append("pagerend := totalpages;\n");
        SqlXCallback0.append("else\n");

        SqlXCallback0.addParameters(this.resolve("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
        SqlXCallback0.append("pagerstart := ?-2;\n");

        SqlXCallback0.addParameters(this.resolve("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
        SqlXCallback0.append("pagerend := ?+2;\n");
        SqlXCallback0.append("end if;\n");

        SqlXCallback0.addParameters("FIRST_PAGE", InOutType.OUT);
        SqlXCallback0.append("? := pagerstart;\n");

        SqlXCallback0.addParameters("LAST_PAGE", InOutType.OUT);
        SqlXCallback0.append("? := pagerend;\n");

        SqlXCallback0.append("END;\n");
        SqlXCallback0.finish();
        // LIST_NUMBER is called with the FIRST_PAGE and LAST_PAGE values from the block above; its
        // COLUMN_VALUE rows, aliased PAGER, become the numbered page buttons.
        Sql SqlXCallback1 = newSql();
        SqlXCallback1.setId("listpagenumber");
        SqlXCallback1.start();
        SqlXCallback1.append("SELECT\n");

        SqlXCallback1.append("COLUMN_VALUE\tPAGER\n");

        SqlXCallback1.addParameters(this.resolve("%FIRST_PAGE%", ESCAPING.NONE), InOutType.IN);
        SqlXCallback1.addParameters(this.resolve("%LAST_PAGE%", ESCAPING.NONE), InOutType.IN);
        SqlXCallback1.append("FROM TABLE(LIST_NUMBER(?, ?))\n");

        SqlXCallback1.finish();
        Loop LoopXCallback = newLoop();
        LoopXCallback.setOver("liststeps");
        LoopXCallback.start();
        // For each listed step, registers a query whose id is the step id plus "_processes";
        // dialogSection's inner loop builds the same name to find that step's processes.
        while (LoopXCallback.isTrue())
        {
            Sql SqlXCallback2 = newSql();
            SqlXCallback2.setId("" + this.resolve("%LST_STEP_ID%", ESCAPING.NONE) + "_processes");
            SqlXCallback2.start();
            SqlXCallback2.append("select\n");
            SqlXCallback2.append("p.process_id,\n");
            SqlXCallback2.append("p.process_name\n");
            SqlXCallback2.append("from prc_process_step ps, prc_process p\n");
            SqlXCallback2.append("where ps.process_id = p.process_id\n");

            // Binds the current row's step id, so each query returns only the processes linked to
            // that one step through prc_process_step.
            SqlXCallback2.addParameters(this.resolve("%LST_STEP_ID%", ESCAPING.NONE), InOutType.IN);
            SqlXCallback2.append("and ps.step_id = ?\n");

            SqlXCallback2.finish();
        }
        LoopXCallback.finish();
    }

    /**
     * Prints the dialog XML from the result sets and variables that loadSection set up: the step
     * table with its headers, the rows for each step, and the pager below the table.
     */
    protected void dialogSection()
    {
        /*
        Authorization
         */
        this.iAuthRoles = this.getAnnotation("role");
        if(this.iAuthRoles != null)
        {
            String tRole = this.getRole();
            log4j.info("Current role: " + this.getRole());
            log4j.info("Required roles: " + this.iAuthRoles);
            if(tRole == null || tRole.equals(""))
            {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            if(!("," + this.iAuthRoles + ",").contains("," + tRole + ","))
            {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

        this.iLanguageIdx = this.getLanguageIdx(cLanguages);

        // Root element; its caption comes from row 0 of cTranslations in the current language
        // column.
        print("<diag revision=\"$Revision: 1.2 $\" name=\"");
        print(cTranslations[0][this.iLanguageIdx]);
        print("\" klantlogo=\"");
        print(this.resolve("%COMM_LOGO%"));
        print("\" id=\"");
        print(this.resolve("%cddid%"));
        print("\" debug=\"");
        print(this.resolve("%DD_DIAG_DEBUG%"));
        print("\" css=\"");
        // Nested resolve: %cmode% is resolved first and its value is used to build the name of the
        // CSS variable, so a mode value "X" reads %X_CSS%.
        print(this.resolve("%" + this.resolve("%cmode%") + "_CSS%"));
        print("\" user=\"");
        print(this.resolve("%cusername%"));
        print("\" base=\"");
        print(this.resolve("%DD_PUB_BASE_URL%"));
        print("/\" sub_base=\"");
        print(this.resolve("%DD_SUB_NAME%"));
        print("\">");
        print("<attrset>");
        // The list posts sort requests back to this dialog through DD_URL and cddid, and marks the
        // current SORT value as the active sort.
        print("<attr fieldtype=\"table_list\" id=\"SELECT_STEP_ID\" width=\"100%\" sortcall=\"");
        print(this.resolve("%DD_URL%"));
        print("=");
        print(this.resolve("%cddid%"));
        print("\" sort=\"");
        print(this.resolve("%SORT%"));
        print("\">");
        // Sort keys sent back to the list: the query's column aliases.
        print("<header sort=\"LST_STEP_NAME\">");
        print(cTranslations[1][this.iLanguageIdx]);
        print("</header>");
        print("<header sort=\"LST_DEADLINETYPE\">");
        print(cTranslations[2][this.iLanguageIdx]);
        print("</header>");
        print("<header sort=\"LST_DEADLINE\">");
        print(cTranslations[3][this.iLanguageIdx]);
        print("</header>");
        print("<header sort=\"LST_STEP_INUSE\">");
        print(cTranslations[4][this.iLanguageIdx]);
        print("</header>");
        // Two headers without a sort key stand over the edit column and the remaining column.
        print("<header>");
        print("</header>");
        print("<header>");
        print("</header>");
        Loop LoopXDialog = newLoop();
        LoopXDialog.setOver("liststeps");
        LoopXDialog.start();
        while (LoopXDialog.isTrue())
        {
            // Separator row of value 0 holding six thin stripes, one for each header column.
            print("<item value=\"0\">");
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
            print("<label attrset=\"true\">");
            print("<attr fieldtype=\"thinstripe\">");
            print("</attr>");
            print("</label>");
            print("</item>");
            // The step's own row, keyed by its step id, carrying name, deadline type, deadline and
            // in-use count.
            print("<item value=\"");
            print(this.resolve("%LST_STEP_ID%"));
            print("\">");
            print("<label attrset=\"true\">");
            print("<attr fieldtype=\"label\" subtype=\"subheader\">");
            print("<content>");
            print(this.resolve("%LST_STEP_NAME%"));
            print("</content>");
            print("</attr>");
            print("</label>");
            print("<label attrset=\"true\">");
            print("<attr fieldtype=\"label\" subtype=\"subheader\">");
            print("</attr>");
            print(this.resolve("%LST_DEADLINETYPE%"));
            print("</label>");
            print("<label attrset=\"true\">");
            print("<attr fieldtype=\"label\" subtype=\"subheader\">");
            print("</attr>");
            print(this.resolve("%LST_DEADLINE%"));
            print("</label>");
            print("<label attrset=\"true\">");
            print("<attr fieldtype=\"label\" subtype=\"subheader\">");
            print("</attr>");
            print(this.resolve("%LST_STEP_INUSE%"));
            print("</label>");
            // Edit link that opens PRCStepAddEdit in an overlay window for this step id.
            print("<label target=\"kpwindowoverlay\" image=\"images/icons/edit.png\" detailscall=\"");
            print(this.resolve("%DD_URL%"));
            // &amp; because the output is XML; a bare & would break parsing.
            print("=PRCStepAddEdit&amp;P_STEP_ID=");
            print(this.resolve("%LST_STEP_ID%"));
            print("\">");
            print(cTranslations[5][this.iLanguageIdx]);
            print("</label>");
            print("</item>");
            // Value-0 caption row printed above the processes of the step.
            print("<item value=\"0\">");
            print("<label attrset=\"true\">");
            print("<attr fieldtype=\"label\">");
            print("</attr>");
            print(cTranslations[6][this.iLanguageIdx]);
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
            print("<label attrset=\"true\">");
            print("<attr fieldtype=\"thinstripe\">");
            print("</attr>");
            print("</label>");
            print("</item>");
            Loop LoopXDialog0 = newLoop();
            // Same name as the query ids built in loadSection's loop, so this loop walks the
            // processes of the current step.
            LoopXDialog0.setOver("" + this.resolve("%LST_STEP_ID%") + "_processes");
            LoopXDialog0.start();
            while (LoopXDialog0.isTrue())
            {
                // Item value joins step id and process id with "_", so a process linked to two
                // steps gets a distinct value in each.
                print("<item value=\"");
                print(this.resolve("%LST_STEP_ID%"));
                print("_");
                print(this.resolve("%PROCESS_ID%"));
                print("\">");
                print("<label>");
                print(this.resolve("%PROCESS_NAME%"));
                print("</label>");
                print("<label>");
                print("</label>");
                print("<label>");
                print("</label>");
                print("<label>");
                print("</label>");
                print("<label>");
                print("</label>");
                print("<label>");
                print("</label>");
                print("</item>");
            }
            LoopXDialog0.finish();
        }
        LoopXDialog.finish();
        // Pager that calls back to this dialog and names PAGE_INDEX and ITEMS_PER_PAGE as the
        // variables it sets; the label reads, for example, "61-61 of 61 total".
        print("<pager index=\"PAGE_INDEX\" position=\"bottom\" pagecall=\"");
        print(this.resolve("%DD_URL%"));
        print("=");
        print(this.resolve("%cddid%"));
        print("\" pageindex=\"PAGE_INDEX\" current=\"");
        print(this.resolve("%PAGE_INDEX%"));
        print("\" pagesize=\"ITEMS_PER_PAGE\" pagerlabel=\"");
        print(this.resolve("%CURRENTFIRST%"));
        print("-");
        print(this.resolve("%CURRENTLAST%"));
        print(" " + cTranslations[7][this.iLanguageIdx] + " ");
        print(this.resolve("%TOTAL_ITEMS%"));
        print(" " + cTranslations[8][this.iLanguageIdx] + "\">");
        // First-page button is fixed at page 1, followed by the previous-page button from
        // PREV_PAGE.
        print("<page page_index=\"1\" label=\"" + cTranslations[9][this.iLanguageIdx] + "\">");
        print("</page>");
        print("<page page_index=\"");
        print(this.resolve("%PREV_PAGE%"));
        print("\" label=\"" + cTranslations[10][this.iLanguageIdx] + "\">");
        print("</page>");
        // One button per PAGER row, using the page number as both index and label.
        Loop LoopXDialog0 = newLoop();
        LoopXDialog0.setOver("listpagenumber");
        LoopXDialog0.start();
        while (LoopXDialog0.isTrue())
        {
            print("<page page_index=\"");
            print(this.resolve("%PAGER%"));
            print("\" label=\"");
            print(this.resolve("%PAGER%"));
            print("\">");
            print("</page>");
        }
        LoopXDialog0.finish();
        // Next-page and last-page buttons; the last one jumps to TOTAL_PAGES.
        print("<page page_index=\"");
        print(this.resolve("%NEXT_PAGE%"));
        print("\" label=\"" + cTranslations[11][this.iLanguageIdx] + "\">");
        print("</page>");
        print("<page page_index=\"");
        print(this.resolve("%TOTAL_PAGES%"));
        print("\" label=\"" + cTranslations[12][this.iLanguageIdx] + "\">");
        print("</page>");
        // Fixed page-size choices offered to the user.
        print("<pagesize prefix=\"" + cTranslations[13][this.iLanguageIdx] + "\">");
        print("<item value=\"10\">");
        print("10");
        print("</item>");
        print("<item value=\"25\">");
        print("25");
        print("</item>");
        print("<item value=\"50\">");
        print("50");
        print("</item>");
        print("<item value=\"100\">");
        print("100");
        print("</item>");
        print("</pagesize>");
        print("</pager>");
        print("</attr>");
        print("</attrset>");
        print("</diag>");
    }

    /**
     * Handles a submit by redirecting only, after the same role check and language lookup as the
     * other sections.
     */
    protected void submitSection()
    {
        /*
        Authorization
         */
        this.iAuthRoles = this.getAnnotation("role");
        if(this.iAuthRoles != null)
        {
            String tRole = this.getRole();
            log4j.info("Current role: " + this.getRole());
            log4j.info("Required roles: " + this.iAuthRoles);
            if(tRole == null || tRole.equals(""))
            {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            if(!("," + this.iAuthRoles + ",").contains("," + tRole + ","))
            {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

        this.iLanguageIdx = this.getLanguageIdx(cLanguages);

        Redirect RedirectXSubmit = newRedirect();
        RedirectXSubmit.start();
        // Both values are URL-escaped, so an "&" or "=" in them cannot split the query string.
        RedirectXSubmit.append("cddid=" + this.resolve("%cddid%", ESCAPING.URL) + "&P_PRC_ID=" + this.resolve("%P_PRC_ID%", ESCAPING.URL) + "");
        RedirectXSubmit.finish();
    }

    /**
     * Position 0 is null, matching column 0 of each cTranslations row, which holds the translation
     * key text rather than a translated word.
     */
    private static final String[] cLanguages = {null,"nl","en"};
    /**
     * Each row has one entry per cLanguages position; rows are read by fixed index in
     * dialogSection, so reordering them changes which text appears where.
     */
    private static final String[][] cTranslations = {{"PRCStepInfo.cap","PRCStepInfo.cap","PRCStepInfo.cap"},{"PRCStepName.lbl","Processtap","Process name"},{"PRCStepDeadlineType.lbl","PRCStepDeadlineType.lbl","PRCStepDeadlineType.lbl"},{"PRCStepDeadline.lbl","Streeftijd","Deadline"},{"PRCStepInUse.lbl","PRCStepInUse.lbl","PRCStepInUse.lbl"},{"Edit.cmd","Wijzig","Edit"},{"PRCStepProcess.lbl","PRCStepProcess.lbl","PRCStepProcess.lbl"},{"PageFrom","van","of"},{"PageTotal","totaal","total"},{"PageFirst.cmd","&lt;&lt;","&lt;&lt;"},{"PagePrevious.cmd","&lt;","&lt;"},{"PageNext.cmd","&gt;","&gt;"},{"PageLast.cmd","&gt;&gt;","&gt;&gt;"},{"PageSize","Aantal items per pagina:","Number of entries per page:"}};
}
