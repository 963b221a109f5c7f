/*
 * Builds a role-checked, paged list of gen_organisaties rows and prints it as dialog XML.
 * loadSection runs the queries and sets the variables that the later sections read through
 * resolve. These cover the navigation buttons, the permission flags, one page of rows, the item
 * total, the breadcrumb label and the add, cancel and page-call links. dialogSection loops over
 * the nav_btns and list results and reads variables such as CONTEXT_NAME, ADD_LINK and AUTH_CREATE
 * that loadSection sets, so it depends on loadSection having run first. submitSection repeats only
 * the role check and the language lookup, and each section resets iAuthRoles and iLanguageIdx for
 * itself.
 */
package nl.evlavel.chyapp.chy.test;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Every section starts with the same check against the "role" annotation. The rows of
 * cTranslations are indexed by iLanguageIdx, and their columns line up with the entries of
 * cLanguages.
 */
public class organisaties extends Dialog {
    // language indexing fields
    private int iLanguageIdx;

    // authorization fields
    private String iAuthRoles;

    // log4j logging
    private static Logger log4j = Log4jUtil.createLogger();

    /**
     * switch the dialog out of legacy mode
     */
    @Override
    protected void initialize() {
        setLegacyMode(false);
    }

    /**
     * section for initializing the dialog
     */
    @Override
    protected void loadSection() {
        // check the authorization status
        iAuthRoles = getAnnotation("role");
        // A dialog with no "role" annotation skips the check entirely and anyone may load it.
        if (iAuthRoles != null) {
            String lRole = getRole();

            log4j.info("Current role: " + this.getRole());
            log4j.info("Required roles: " + iAuthRoles);
            // The role list and the current role are both wrapped in commas, so only whole entries
            // match. With roles "admin,editor", the role "editor" passes because ",admin,editor,"
            // contains ",editor,", but "edit" fails. A list written with spaces, such as "admin,
            // editor", holds ", editor," and so rejects "editor".
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            } else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
        // initialize the language index
        iLanguageIdx = this.getLanguageIdx(cLanguages);

        // lock flags
        Assign lAssign = null;
        // LOCK_LIB and LOCK_USERMANAGEMENT are copied from %LOCK_LIB% and
        // %EXTERNAL_USERMANAGEMENT%, with "true" passed to setDefault before start.
        lAssign = this.newAssign();
        lAssign.setDefault("true");
        lAssign.start();
        lAssign.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE) + "");
        lAssign.assign("LOCK_USERMANAGEMENT", "" + resolve("%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE) + "");
        lAssign.finish();

        Sql lSql = null;
        // Fetches the BUTTON and OVBUTTON children of the current navigation node that the user's
        // groups may see, in nav_order. dialogSection prints one control per row.
        lSql = newSql();
        // This id is the name that Loop.setOver("nav_btns") uses in dialogSection to walk these
        // rows.
        lSql.setId("nav_btns");
        lSql.start();
        lSql.append("select n.nav_id,\n");
        lSql.append("n.label,\n");
        lSql.append("n.context_id,\n");
        lSql.append("n.url,\n");
        lSql.append("ct.dialog,\n");
        // OVBUTTON rows open in kpwindowoverlay and every other row in kpwindowb2. The result,
        // diag_target, becomes the item's target attribute.
        lSql.append("decode(n.type,'OVBUTTON','kpwindowoverlay','kpwindowb2') diag_target\n");
        lSql.append("from xam_navigation n\n");
        lSql.append("left outer join xam_context c on n.context_id = c.context_id\n");
        lSql.append("left outer join xam_contexttype ct on c.contexttype_id = ct.contexttype_id\n");
        // Parameters bind to the ? markers in the order they are added, so each addParameters call
        // sits just before the text holding its marker. Moving one changes which value fills which
        // marker.
        lSql.addParameters(resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql.append("where n.parent_id = kp_util.sanatizenumber(?) and\n");
        lSql.append("n.type in ('BUTTON','OVBUTTON')\n");
        lSql.addParameters(resolve("%THIS_GROUP_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        // The PostgreSQL && operator keeps a row when its roles array shares at least one number
        // with THIS_GROUP_ID split on commas. For example, "3,7" becomes {3,7} and matches a row
        // with roles {7,9}.
        lSql.append("and n.roles && (regexp_split_to_array(?, ',')::numeric[])\n");
        lSql.append("order by n.nav_order\n");
        lSql.finish();

        // In overlay mode all five DEFAULT_TARGET_* variables are forced to kpwindowoverlay, and
        // any OVERWRITE_* values are ignored.
        if (resolve("%cmode%").contains("overlay")) {
            lAssign = this.newAssign();
            lAssign.start();
            lAssign.assign("DEFAULT_TARGET_TOPCONTROLS", "kpwindowoverlay");
            lAssign.finish();
            lAssign = this.newAssign();
            lAssign.start();
            lAssign.assign("DEFAULT_TARGET_DIAGCONTROLS", "kpwindowoverlay");
            lAssign.finish();
            lAssign = this.newAssign();
            lAssign.start();
            lAssign.assign("DEFAULT_TARGET_LISTLINKS", "kpwindowoverlay");
            lAssign.finish();
            lAssign = this.newAssign();
            lAssign.start();
            lAssign.assign("DEFAULT_TARGET_LISTCONTROLS", "kpwindowoverlay");
            lAssign.finish();
            lAssign = this.newAssign();
            lAssign.start();
            lAssign.assign("DEFAULT_TARGET_MOREBUTTONS", "kpwindowoverlay");
            lAssign.finish();
        } else {
            // Outside overlay mode, each DEFAULT_TARGET_* variable gets its current value passed
            // to setDefault and is assigned the matching OVERWRITE_DEFAULT_TARGET_* value.
            lAssign = this.newAssign();
            lAssign.setDefault("" + resolve("%DEFAULT_TARGET_TOPCONTROLS%", Dialog.ESCAPING.NONE) + "");
            lAssign.start();
            lAssign.assign("DEFAULT_TARGET_TOPCONTROLS",
                    "" + resolve("%OVERWRITE_DEFAULT_TARGET_TOPCONTROLS%", Dialog.ESCAPING.NONE) + "");
            lAssign.finish();
            lAssign = this.newAssign();
            lAssign.setDefault("" + resolve("%DEFAULT_TARGET_DIAGCONTROLS%", Dialog.ESCAPING.NONE) + "");
            lAssign.start();
            lAssign.assign("DEFAULT_TARGET_DIAGCONTROLS",
                    "" + resolve("%OVERWRITE_DEFAULT_TARGET_DIAGCONTROLS%", Dialog.ESCAPING.NONE) + "");
            lAssign.finish();
            lAssign = this.newAssign();
            lAssign.setDefault("" + resolve("%DEFAULT_TARGET_LISTLINKS%", Dialog.ESCAPING.NONE) + "");
            lAssign.start();
            lAssign.assign("DEFAULT_TARGET_LISTLINKS",
                    "" + resolve("%OVERWRITE_DEFAULT_TARGET_LISTLINKS%", Dialog.ESCAPING.NONE) + "");
            lAssign.finish();
            lAssign = this.newAssign();
            lAssign.setDefault("" + resolve("%DEFAULT_TARGET_LISTCONTROLS%", Dialog.ESCAPING.NONE) + "");
            lAssign.start();
            lAssign.assign("DEFAULT_TARGET_LISTCONTROLS",
                    "" + resolve("%OVERWRITE_DEFAULT_TARGET_LISTCONTROLS%", Dialog.ESCAPING.NONE) + "");
            lAssign.finish();
            lAssign = this.newAssign();
            lAssign.setDefault("" + resolve("%DEFAULT_TARGET_MOREBUTTONS%", Dialog.ESCAPING.NONE) + "");
            lAssign.start();
            lAssign.assign("DEFAULT_TARGET_MOREBUTTONS",
                    "" + resolve("%OVERWRITE_DEFAULT_TARGET_MOREBUTTONS%", Dialog.ESCAPING.NONE) + "");
            lAssign.finish();
        }

        // The switch has only a default branch, so every database type runs the same queries
        // below.
        switch (getDatabaseType()) {
        default:
            lSql = newSql();
            // The three parameters fill the three ? markers in order: user, auth context, then
            // instance. dialogSection later reads %AUTH_CREATE%, a name that matches the
            // auth_create column selected here.
            lSql.setId("getauth_l");
            lSql.start();
            lSql.append("SELECT\n");
            lSql.append("auth_create,\n");
            lSql.append("auth_read,\n");
            lSql.append("auth_update,\n");
            lSql.append("auth_inactive,\n");
            lSql.append("auth_delete\n");
            lSql.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql.addParameters(resolve("%P_AUTH_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql.append("FROM xam_contexts.get_permissions(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), kp_util.sanatizenumber(?))\n");
            lSql.finish();

            // SORT
            lAssign = this.newAssign();
            // SORT falls back to org_naam, which is also the sort value of the first column header
            // in dialogSection.
            lAssign.setDefault("org_naam");
            lAssign.start();
            lAssign.assign("SORT", "" + resolve("%SORT%", Dialog.ESCAPING.NONE) + "");
            lAssign.finish();

            lAssign = this.newAssign();
            lAssign.start();
            // ITEMS_PER_PAGE is assigned without a default, so every page holds at most 5 rows
            // whatever the request carries.
            lAssign.assign("ITEMS_PER_PAGE", "5");
            lAssign.finish();

            // Selects the rows of gen_organisaties that the current user may read under the ORG
            // context, one page at a time. dialogSection loops over them under the id "list".
            lSql = newSql();
            lSql.setId("list");
            lSql.start();
            lSql.append("SELECT\n");
            lSql.append("instance_id,\n");
            lSql.append("context_id,\n");
            lSql.append("org_naam,\n");
            lSql.append("org_relatie,\n");
            // The window count is taken before LIMIT is applied, so every row on the page carries
            // the total number of matching rows, not the page size.
            lSql.append("COUNT(*) OVER() countall\n");
            lSql.append("FROM gen_organisaties org\n");
            lSql.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql.append("WHERE xam_contexts.get_read_permission(kp_util.sanatizenumber(?), (SELECT context_id FROM xam_context WHERE context_code = 'ORG'), org.instance_id) = 1\n");
            // "nulls last" puts rows whose sort column is null after all the others.
            lSql.append("order by " + resolveColumnName("SORT") + " nulls last\n");
            lSql.addParameters(resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql.addParameters(resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            // The marker order is ITEMS_PER_PAGE, PAGE_INDEX, ITEMS_PER_PAGE, matching the three
            // addParameters calls above. With 5 per page and PAGE_INDEX 3, the query gives LIMIT 5
            // offset 10, which is rows 11 to 15. PAGE_INDEX is treated as starting at 1.
            lSql.append("LIMIT kp_util.sanatizenumber(?) offset ((kp_util.sanatizenumber(?) - 1) * kp_util.sanatizenumber(?))\n");
            lSql.finish();

            // Takes element 1 of the comma-separated COUNTALL value as a number and falls back to
            // '0' through NVL. The result becomes TOTAL_ITEMS for the dashboard button.
            lSql = newSql();
            lSql.start();
            lSql.addParameters(resolve("%COUNTALL%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql.append("select NVL(kp_util.sanatizenumber(kp_util.LIST_ELEMENT(?, 1, ',')), '0') TOTAL_ITEMS\n");
            lSql.finish();

            // Looks up the child of the current navigation node that has is_default = 1 and
            // deleted = 0, and returns its url as nav_url.
            lSql = newSql();
            lSql.start();
            lSql.append("SELECT nav_id, url nav_url\n");
            lSql.append("FROM xam_navigation\n");
            lSql.addParameters(resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql.append("WHERE parent_id = kp_util.sanatizenumber(?)\n");
            lSql.append("AND is_default = 1\n");
            lSql.append("AND deleted = 0\n");
            lSql.finish();

            // With a navigation node, the breadcrumb comes from the navigation path. Without one,
            // it is built from the context name and the instance path in the else branch.
            if (!resolve("%P_NAV_ID%").equals("")) {
                lSql = newSql();
                lSql.start();
                // The row of the current node uses its own label, and every other node on the path
                // uses the answer to its display_order 1 question for the instance on the path.
                // Rows are joined with " / ", deepest level first in the subquery.
                lSql.append("select string_agg(s.context_label, ' / ') context_label\n");
                lSql.append("from (\n");
                lSql.addParameters(resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql.append("SELECT decode(n.nav_id, kp_util.sanatizenumber(?), n.label,\n");
                lSql.append("ia.answer_text) context_label\n");
                lSql.addParameters(resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql.append("from xam_navigations.navigation_reverse_list(kp_util.sanatizenumber(?))\n");
                lSql.append("n\n");
                lSql.append("join xam_data_context dc on n.context_id = dc.context_id\n");
                lSql.append("left outer join xam_instances.get_instance_path_as_table(\n");
                lSql.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql.append("kp_util.sanatizenumber(?)) i on dc.data_context_id = i.context_id\n");
                lSql.append("left outer join xam_context_question cq on cq.context_id =\n");
                lSql.append("n.context_id and cq.display_order = 1\n");
                lSql.append("left outer join xam_intake_answer_actual ia on ia.instance_id =\n");
                lSql.append("i.instance_id and ia.question_id = cq.question_id\n");
                lSql.append("where n.nav_id != - 1::numeric\n");
                lSql.append("order by n.level desc\n");
                lSql.append(") s\n");
                lSql.finish();
            } else {
                // CONTEXT_NAME starts as the name of P_CONTEXT_ID. A task's job name may replace
                // it below.
                lSql = newSql();
                lSql.start();
                lSql.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql.append("select context_name from xam_context where context_id = kp_util.sanatizenumber(?)\n");
                lSql.finish();

                if (!resolve("%P_TASK_ID%").equals("")) {
                    lSql = newSql();
                    lSql.start();
                    lSql.append("select\n");
                    lSql.append("j.job_name\n");
                    lSql.append("from xam_task t\n");
                    lSql.append("join xam_jobdef j on j.jobdef_id = t.jobdef_id\n");
                    lSql.addParameters(resolve("%P_TASK_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                    lSql.append("where t.task_id = kp_util.sanatizenumber(?)\n");
                    lSql.finish();

                    // A non-empty job name replaces CONTEXT_NAME, so a task-driven page is titled
                    // after its job rather than its context.
                    if (!resolve("%JOB_NAME%").equals("")) {
                        lAssign = this.newAssign();
                        lAssign.start();
                        lAssign.assign("CONTEXT_NAME", "" + resolve("%JOB_NAME%", Dialog.ESCAPING.NONE) + "");
                        lAssign.finish();
                    }
                }

                // Collects the first-question answers of the instances on the path of
                // P_INSTANCE_ID and joins them with " / ". The subquery sorts them by the length
                // of each instance's parent_path, with nulls first.
                lSql = newSql();
                lSql.start();
                lSql.append("select string_agg(x.answer_text, ' / ') PARENT_PATH\n");
                lSql.append("from (\n");
                lSql.append("select /*string_agg(ia.answer_text, ' / ') PARENT_PATH*/\n");
                lSql.append("array_length(ii.parent_path, 1) lst_order,\n");
                lSql.append("ia.answer_text\n");
                lSql.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql.append("from xam_instances.get_instance_path_as_table(kp_util.sanatizenumber(?)) i\n");
                lSql.append("join xam_instance ii on i.instance_id = ii.instance_id\n");
                lSql.append("left outer join xam_context_question cq on cq.context_id =\n");
                lSql.append("i.context_id and cq.display_order = 1\n");
                lSql.append("left outer join xam_intake_answer_actual ia on ia.instance_id =\n");
                lSql.append("i.instance_id and ia.question_id = cq.question_id\n");
                lSql.append("order by lst_order nulls first\n");
                lSql.append(") x\n");
                lSql.finish();

                // With no parent path, the label is just CONTEXT_NAME. Otherwise the name is
                // appended, so "North / Site 1" and "Orgs" give "North / Site 1 / Orgs".
                if (resolve("%PARENT_PATH%").equals("")) {
                    lAssign = this.newAssign();
                    lAssign.start();
                    lAssign.assign("CONTEXT_LABEL", "" + resolve("%CONTEXT_NAME%", Dialog.ESCAPING.NONE) + "");
                    lAssign.finish();
                } else {
                    lAssign = this.newAssign();
                    lAssign.start();
                    lAssign.assign("CONTEXT_LABEL", "" + resolve("%PARENT_PATH%", Dialog.ESCAPING.NONE) + " / "
                            + resolve("%CONTEXT_NAME%", Dialog.ESCAPING.NONE) + "");
                    lAssign.finish();
                }
            }

            // ADD_LINK opens xam.instance_addedit in add mode for P_ADD_CONTEXT_ID and passes on
            // the current navigation node and instance. These are joined with a plain "&".
            lAssign = this.newAssign();
            lAssign.start();
            lAssign.assign("ADD_LINK", "" + resolve("%DD_URL%", Dialog.ESCAPING.NONE) + "=xam.instance_addedit&P_CONTEXT_ID=" + resolve("%P_ADD_CONTEXT_ID%", Dialog.ESCAPING.NONE) + "&P_ACTION=add&P_NAV_ID=" + resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE) + "&P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE) + "");
            lAssign.finish();

            // A task id is appended only for task pages that are not in select mode. With
            // P_TASK_ID 42 and P_SELECT not "true", the link gains "&P_TASK_ID=42".
            if (!resolve("%P_TASK_ID%").equals("") && !resolve("%P_SELECT%").equals("true")) {
                lAssign = this.newAssign();
                lAssign.start();
                lAssign.assign("ADD_LINK", "" + resolve("%ADD_LINK%", Dialog.ESCAPING.NONE) + "&P_TASK_ID=" + resolve("%P_TASK_ID%", Dialog.ESCAPING.NONE) + "");
                lAssign.finish();
            }

            // CANCEL_LINK ends the stream and passes cmode and P_HANDLE_TASK_ID back.
            // dialogSection uses it for the close link in overlay mode.
            lAssign = this.newAssign();
            lAssign.start();
            lAssign.assign("CANCEL_LINK", "" + resolve("%DD_URL%", Dialog.ESCAPING.NONE) + "=endstream&cmode=" + resolve("%cmode%", Dialog.ESCAPING.NONE) + "&P_HANDLE_TASK_ID=" + resolve("%P_HANDLE_TASK_ID%", Dialog.ESCAPING.NONE) + "");
            lAssign.finish();

            // PAGE_CALL starts from cddid and repeats the search, navigation, instance, context,
            // task, select and sort parameters.
            lAssign = this.newAssign();
            lAssign.start();
            lAssign.assign("PAGE_CALL", "" + resolve("%cddid%", Dialog.ESCAPING.NONE) + "&P_SEARCH=" + resolve("%P_SEARCH%", Dialog.ESCAPING.NONE) + "&P_NAV_ID=" + resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE) + "&P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE) + "&P_CONTEXT_ID=" + resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE) + "&P_TASK_ID=" + resolve("%P_TASK_ID%", Dialog.ESCAPING.NONE) + "&P_SELECT=" + resolve("%P_SELECT%", Dialog.ESCAPING.NONE) + "&SORT=" + resolve("%SORT%", Dialog.ESCAPING.NONE) + "");
            lAssign.finish();
            // Only one case exists, so this break just ends the default branch.
            break;
        }
    }

    /**
     * section rendering the dialog
     */
    @Override
    protected void dialogSection() {
        // check the authorization status
        iAuthRoles = getAnnotation("role");
        // Repeats the role check from loadSection, so rendering is refused on its own when the
        // role does not match.
        if (iAuthRoles != null) {
            String lRole = getRole();

            log4j.info("Current role: " + this.getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            } else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
        // initialize the language index
        iLanguageIdx = this.getLanguageIdx(cLanguages);

        // The root diag element carries the page title from CONTEXT_NAME, the logo, the dialog id,
        // the user and the base URLs. Every later print nests inside it until the closing tag.
        this.print("<diag"
            + " revision=\"$Revision: 1.2 $\" name=\"Contracten nog niet verstuurd\" instance_name=\"" + resolve("%CONTEXT_NAME%") + "\" klantlogo=\"" + resolve("%COMM_LOGO%") + "\" id=\"" + resolve("%cddid%") + "\" css=\""
                    + resolve("%%cmode%_CSS%") + "\" user=\""
                    + resolve("%cusername%") + "\""
                    + " base=\""
                    + resolve("%DD_PUB_BASE_URL%") + "/\""
                    + " sub_base=\""
                    + resolve("%DD_SUB_NAME%") + "\""
                    + ">");
        this.print("<controls>");
        // The close link appears only in overlay mode. Its tooltip is row 0 of cTranslations, so
        // with language index 2 it reads "Close".
        if (resolve("%cmode%").contains("overlay")) {
            this.print("<close_link tooltip=\"" + cTranslations[0][iLanguageIdx] + "\""
                + " detailscall=\""
                + resolve("%CANCEL_LINK%") + "\">");
            this.print("</close_link>");
        }
        this.print("</controls>");

        this.print("<grid>");
        // && binds tighter than ||, so the add link shows when AUTH_CREATE is "1" and one of two
        // things holds. Either S_ADD_CONTEXT is none of "-1", "0" or empty, or P_NAV_ID is empty
        // and P_ADD_CONTEXT_ID is set. For example, S_ADD_CONTEXT "5" with AUTH_CREATE "1" shows
        // it, while AUTH_CREATE "0" hides it in every case.
        if ((!resolve("%S_ADD_CONTEXT%").equals("-1") && !resolve("%S_ADD_CONTEXT%").equals("0") && !resolve("%S_ADD_CONTEXT%").equals("") || resolve("%P_NAV_ID%").equals("") && !resolve("%P_ADD_CONTEXT_ID%").equals("")) && resolve("%AUTH_CREATE%").equals("1")) {
            this.print("<controls>");
            this.print("<add_link target=\"kpwindowoverlay\" detailscall=\"" + resolve("%ADD_LINK%") + "\">");
            this.print("</add_link>");
            this.print("</controls>");
        }

        // One controls block is printed per nav_btns row. Inside the loop, %LABEL%, %URL%,
        // %CONTEXT_ID% and the other column names resolve to the current row.
        Loop lLoop = null;
        lLoop = this.newLoop();
        lLoop.setOver("nav_btns");
        lLoop.start();
        while (lLoop.isTrue()) {
            this.print("<controls>");
            // A button tied to a context opens that context type's dialog read-only for the
            // current instance.
            if (!resolve("%CONTEXT_ID%").equals("")) {
                this.print("<item detailscall=\""
                    + resolve("%DD_URL%") + "=" + resolve("%DIALOG%") + "&amp;P_CONTEXT_ID=" + resolve("%CONTEXT_ID%")
                            + "&amp;P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%")
                            + "&amp;P_NAV_ID=" + resolve("%NAV_ID%") + "&amp;P_READONLY=true\" target=\"" + resolve("%diag_target%") + "\" label=\"" + resolve("%LABEL%") + "\">");
                this.print("</item>");
            } else {
                // A button without a context opens its own url, passing only the instance and
                // navigation ids.
                this.print("<item detailscall=\""
                        + resolve("%DD_URL%") + "=" + resolve("%URL%")
                            + "&amp;P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%")
                            + "&amp;P_NAV_ID=" + resolve("%NAV_ID%") + "\" target=\"" + resolve("%diag_target%") + "\" label=\"" + resolve("%LABEL%") + "\">");
                this.print("</item>");
            }
            this.print("</controls>");
        }
        lLoop.finish();

        this.print("<attrset>");
        // The forward to xam.menu in kpwindowb1 is printed only for a page that is not a sub-page,
        // not an overlay and not a dashboard view.
        if (!"true".equals(resolve("%P_SUB%")) && !resolve("%cmode%").contains("overlay") && !resolve("%P_DASHBOARD_VIEW%").equals("true")) {
            this.print("<attr id=\"component_forward\" fieldtype=\"kpwindows\">");
            this.print("<content target=\"kpwindowb1\">");
            this.print("" + resolve("%DD_URL%") + "=xam.menu&amp;P_NAV_ID=" + resolve("%P_NAV_ID%") + "&amp;P_CONTEXT_ID=" + resolve("%P_CONTEXT_ID%") + "&amp;P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%") + "");
            this.print("</content>");
            this.print("</attr>");
        }
        // These hidden fields echo the current request values. DEL_INSTANCE_ID is printed empty.
        this.print("<attr fieldtype=\"hidden\" id=\"DEL_INSTANCE_ID\">");
        this.print("</attr>");
        this.print("<attr fieldtype=\"hidden\" id=\"P_NAV_ID\">");
        this.print("<content>");
        this.print("" + resolve("%P_NAV_ID%") + "");
        this.print("</content>");
        this.print("</attr>");
        this.print("<attr fieldtype=\"hidden\" id=\"P_INSTANCE_ID\">");
        this.print("<content>");
        this.print("" + resolve("%P_INSTANCE_ID%") + "");
        this.print("</content>");
        this.print("</attr>");
        this.print("<attr fieldtype=\"hidden\" id=\"P_CONTEXT_ID\">");
        this.print("<content>");
        this.print("" + resolve("%P_CONTEXT_ID%") + "");
        this.print("</content>");
        this.print("</attr>");
        this.print("<attr fieldtype=\"hidden\" id=\"P_DATA_CONTEXT_ID\">");
        this.print("<content>");
        this.print("" + resolve("%P_DATA_CONTEXT_ID%") + "");
        this.print("</content>");
        this.print("</attr>");
        this.print("<attr fieldtype=\"hidden\" id=\"SORT\">");
        this.print("<content>");
        this.print("" + resolve("%SORT%") + "");
        this.print("</content>");
        this.print("</attr>");
        this.print("<attr fieldtype=\"hidden\" id=\"P_TASK_ID\">");
        this.print("<content>");
        this.print("" + resolve("%P_TASK_ID%") + "");
        this.print("</content>");
        this.print("</attr>");
        this.print("<attr fieldtype=\"hidden\" id=\"P_SELECT\">");
        this.print("<content>");
        this.print("" + resolve("%P_SELECT%") + "");
        this.print("</content>");
        this.print("</attr>");
        this.print("</attrset>");

        this.print("<attrset>");

        // <attr id="INSTANCE_ID" fieldtype="table_list">
        this.print("<attr fieldtype=\"table_list\" id=\"INSTANCE_ID\" width=\"100%\" xsortcall=\""
                + resolve("%DD_URL%") + "=" + resolve("%cddid%") + "&amp;P_SEARCH=" + resolve("%P_SEARCH%") + "&amp;P_NAV_ID=" + resolve("%P_NAV_ID%") + "&amp;P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%") + "&amp;P_CONTEXT_ID=" + resolve("%P_CONTEXT_ID%") + "&amp;P_TASK_ID=" + resolve("%P_TASK_ID%") + "&amp;P_SELECT=" + resolve("%P_SELECT%") + "\" sort=\"" + resolve("%SORT%") + "\"" + ">");

        // The header sort values are column names of the list query. Passed back as SORT, they
        // choose the ORDER BY column.
        this.print("<header sort=\"org_naam\">");
        this.print("Naam");
        this.print("</header>");

        this.print("<header sort=\"org_relatie\">");
        this.print("Relatie");
        this.print("</header>");

        lLoop = newLoop();
        lLoop.setOver("list");
        lLoop.start();
        // Each row becomes an item keyed by instance_id. Its name label opens homes.org_home with
        // fixed P_CONTEXT_ID and P_NAV_ID values and the row's instance id, and the relation is
        // printed as a second label.
        while (lLoop.isTrue()) {
            // <item value="?">
            this.print("<item value=\"" + resolve("%instance_id%") + "\">");

            // <label detailscall="?">
            this.print("<label onclick=\"menuBoxSet(&apos;nav1001&apos;);\""
                + " target=\"kpwindowb2\""
                + " detailscall=\"" + resolve("%DD_URL%") + "=homes.org_home&amp;P_CONTEXT_ID=1002&amp;P_NAV_ID=1007&amp;P_INSTANCE_ID=" + resolve("%instance_id%")
                    + "\""
                    + ">");
            this.print("" + resolve("%org_naam%") + "");
            this.print("</label>");

            this.print("<label>");
            this.print("" + resolve("%org_relatie%") + "");
            this.print("</label>");

            // </item>
            this.print("</item>");
        }
        lLoop.finish();

        // </attr>
        this.print("</attr>");

        // </attrset>
        this.print("</attrset>");

        // </grid>
        this.print("</grid>");

        // The dashboard view adds a "more" button labelled with row 1 of cTranslations and
        // TOTAL_ITEMS, for example "All 37" in English.
        if (resolve("%P_DASHBOARD_VIEW%").equals("true")) {
            //<attrset>
            this.print("<attrset>");

            // <attr fieldtype="hard_url_button">
            this.print("<attr fieldtype=\"hard_url_button\" fspan=\"1\" button_label=\""
                    + cTranslations[1][iLanguageIdx] + " "
                    + resolve("%TOTAL_ITEMS%")
                    + "\" mode=\"tab\" class=\"more\">");
            // </attr>
            this.print("</attr>");

            //</attrset>
            this.print("</attrset>");
        }

        // Closes the root element opened at the start of the section.
        this.print("</diag>");
    }

    /**
     * section handling the data submitted by this dialog
     */
    @Override
    protected void submitSection() {
        // check the authorization status
        iAuthRoles = getAnnotation("role");
        // Submitting does nothing beyond this role check and the language lookup.
        if (iAuthRoles != null) {
            String lRole = getRole();

            log4j.info("Current role: " + this.getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            } else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
        // initialize the language index
        iLanguageIdx = this.getLanguageIdx(cLanguages);
    }

    // language configuration
    private static final String[] cLanguages = new String[]{null, "nl", "en"};

    // translations
    private static final String[][] cTranslations = new String[][]{
        // close.cmd
        new String[]{"Close.cmd", "Afsluiten", "Close"},
        // all.cmd
        new String[]{"All.cmd", "Alle", "All"}};
}
