/*
 * Builds the management page for one model: its sub-models, forms, relations and optional default
 * document, plus action buttons whose lock flags come from the user's permissions on that model.
 * loadSection settles which model ID to show (request parameter, then the session value, then a
 * parent-0 root lookup), stores it back in session scope and runs the queries. dialogSection
 * prints one diag element from those results, looping over the named result sets listchild, listmf
 * and listmr and reading the single-row values directly by name. Each section starts with the same
 * check of the dialog's "role" annotation against the current role and then recomputes the
 * language index. The sections share data only through resolvable variables, so the values
 * dialogSection prints are the ones set by loadSection's assigns and queries.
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
 * Every section method starts with the role check, so a role mismatch throws
 * CheyenneAuthorizationException before any query runs or any output is printed.
 */
public class DMOModelManagement extends Dialog {
    /**
     * Column index into each cTranslations row; it is recomputed at the start of every section
     * rather than kept between them.
     */
    private int iLanguageIdx;
    /**
     * Comma-separated role list from the dialog's "role" annotation; null means the dialog has no
     * role restriction and the check is skipped.
     */
    private String iAuthRoles;

    /**
     * Shared by all instances; used here only to log the current and the required roles.
     */
    private static Logger log4j = Log4jUtil.createLogger();

    /**
     * Switches legacy mode off; no other setup is done here.
     */
    @Override
    protected void initialize() {
        setLegacyMode(false);
    }

    /**
     * Decides which model to show and loads its data into resolvable variables. The order matters:
     * P_MOD_ID is settled before any query binds it, and the detail query runs before the
     * default-document query because that query's condition reads DEFAULT_DOCUMENT_ID from it.
     */
    protected void loadSection() {
        /* authorisation check */
        iAuthRoles = getAnnotation("role");
        // Without a role annotation any caller passes.
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            // Null and empty roles are rejected first and separately, so the message can say that
            // no role is active.
            if (lRole == null || lRole.equals(""))
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            // Both sides are wrapped in commas so only whole entries match. Example: annotation
            // "admin,editor" becomes ",admin,editor,"; role "editor" passes, role "edit" fails
            // because ",edit," is not in it. Spaces are not trimmed, so a list written as "admin,
            // editor" does not match role "editor".
            if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
        }

        /* resolve language */
        iLanguageIdx = getLanguageIdx(cLanguages);
        // Feedback variabelen
        Assign lAssign1 = newAssign();
        // FEEDBACK_OK and FEEDBACK_ERROR are printed by dialogSection only when non-empty.
        lAssign1.start();
        lAssign1.assign("FEEDBACK_OK", "" + resolve("%FEEDBACK_OK%", (Dialog.ESCAPING.NONE)) + "");
        lAssign1.assign("FEEDBACK_ERROR", "" + resolve("%FEEDBACK_ERROR%", (Dialog.ESCAPING.NONE)) + "");
        lAssign1.finish();
        // Lock variabelen
        Assign lAssign2 = newAssign();
        // This block gets "true" as its default; like every Assign and Sql in this class it is
        // configured before start(), filled between start() and finish().
        lAssign2.setDefault("true");
        lAssign2.start();
        lAssign2.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%", (Dialog.ESCAPING.NONE)) + "");
        // LOCK_USERMANAGEMENT is taken from EXTERNAL_USERMANAGEMENT, not from a variable of its
        // own name.
        lAssign2.assign("LOCK_USERMANAGEMENT", "" + resolve("%EXTERNAL_USERMANAGEMENT%",
            (Dialog.ESCAPING.NONE)) + "");
        lAssign2.finish();
        // Meegegeven model_id oppakken, anders model_id uit de sessie
        Assign lAssign3 = newAssign();
        // The default is the session value ctxP_MOD_ID, which the next block writes; this round
        // trip lets a later request without P_MOD_ID reopen the same model.
        lAssign3.setDefault("" + resolve("%ctxP_MOD_ID%", (Dialog.ESCAPING.NONE)) + "");
        lAssign3.start();
        lAssign3.assign("P_MOD_ID", "" + resolve("%P_MOD_ID%", (Dialog.ESCAPING.NONE)) + "");
        lAssign3.finish();
        // Assign naar sessie scope
        Assign lAssign4 = newAssign();
        // Session scope keeps the chosen ID for later requests. If P_MOD_ID is still empty here,
        // the session briefly holds an empty value until the root branch below overwrites it.
        lAssign4.setScope("session");
        lAssign4.start();
        lAssign4.assign("ctxP_MOD_ID", "" + resolve("%P_MOD_ID%", (Dialog.ESCAPING.NONE)) + "");
        lAssign4.finish();
        // Als p_mod_id nog leeg is dan root zoeken
        if (resolve("%P_MOD_ID%").equals("")) {
            // Root opvragen
            Sql lSql5 = newSql();
            // Passes 0 as the parent and the user ID as the second argument to list top-level
            // models; ROOT_ID and ROOT_NAME become resolvable for the assign that follows.
            lSql5.start();
            lSql5.append("SELECT\n");
            lSql5.append("MODEL_ID\tROOT_ID,\n");
            lSql5.append("MODEL_NAME\tROOT_NAME\n");
            // Parameters are bound in the order of the ? markers in the final text; this value is
            // added before the FROM line that holds its single marker.
            lSql5.addParameters((resolve("%THIS_USER_ID%", (Dialog.ESCAPING.NONE))), Sql.InOutType.IN);
            lSql5.append("FROM TABLE(DMO_MODELS.MODELSBYPARENT(0, ?))\n");
            lSql5.finish();
            // Root set p_mod_id
            Assign lAssign6 = newAssign();
            lAssign6.start();
            // P_MOD_ID now takes the root ID, so every later query and the page itself work on the
            // root model.
            lAssign6.assign("P_MOD_ID", "" + resolve("%ROOT_ID%", (Dialog.ESCAPING.NONE)) + "");
            lAssign6.finish();
            // session scope ook updaten
            Assign lAssign7 = newAssign();
            lAssign7.setScope("session");
            lAssign7.start();
            // Overwrites the session value that the earlier block set from the still-empty
            // P_MOD_ID.
            lAssign7.assign("ctxP_MOD_ID", "" + resolve("%P_MOD_ID%", (Dialog.ESCAPING.NONE)) + "");
            lAssign7.finish();
        }
        // Unieke details opvragen
        Sql lSql8 = newSql();
        // No id is set on this query. Its columns are read later as single values:
        // %PARENT_MOD_NAME%, %PARENT_MOD_ID%, %DEFAULT_DOCUMENT_ID% and the %ACL_LOCK_*% flags.
        lSql8.start();
        // MODEL_NAME is aliased PARENT_MOD_NAME although it is the current model's own name, which
        // dialogSection prints in the page title; PARENT_ID becomes PARENT_MOD_ID for the level-up
        // link.
        lSql8.append("SELECT\n");
        lSql8.append("MODEL_NAME \"PARENT_MOD_NAME\",\n");
        lSql8.append("PARENT_ID \"PARENT_MOD_ID\",\n");
        lSql8.append("DEFAULT_DOCUMENT_ID,\n");
        // DECODE turns each permission into a lock flag: 0 gives 'true' (locked), any other value,
        // null included, gives 'false'. Example: perm_edit = 0 yields acl_lock_edit 'true', which
        // sets lock="true" on the edit buttons and hides the per-row edit and delete options.
        lSql8.append("DECODE (perm_view, 0, 'true', 'false') acl_lock_view,\n");
        lSql8.append("DECODE (perm_add, 0, 'true', 'false') acl_lock_add,\n");
        lSql8.append("DECODE (perm_edit, 0, 'true', 'false') acl_lock_edit,\n");
        lSql8.append("DECODE (perm_delete, 0, 'true', 'false') acl_lock_delete,\n");
        lSql8.append("DECODE (perm_copy, 0, 'true', 'false') acl_lock_copy,\n");
        lSql8.append("DECODE (perm_move, 0, 'true', 'false') acl_lock_move,\n");
        lSql8.append("DECODE (perm_permission, 0, 'true', 'false') acl_lock_permission,\n");
        lSql8.append("DECODE (perm_document, 0, 'true', 'false') acl_lock_document\n");
        // P_MOD_ID is resolved here, after the root branch may have changed it; model ID then user
        // ID match the two ? markers of MODELBYID in order, and swapping the calls would swap the
        // arguments.
        lSql8.addParameters((resolve("%P_MOD_ID%", (Dialog.ESCAPING.NONE))), Sql.InOutType.IN);
        lSql8.addParameters((resolve("%THIS_USER_ID%", (Dialog.ESCAPING.NONE))), Sql.InOutType.IN);
        lSql8.append("FROM TABLE(DMO_MODELS.MODELBYID(?, ?))\n");
        lSql8.finish();
        // Sub-objecten opvragen
        Sql lSql9 = newSql();
        // The id lets dialogSection loop over these rows by name; listmf and listmr below work the
        // same way.
        lSql9.setId("listchild");
        lSql9.start();
        lSql9.append("SELECT\n");
        lSql9.append("MODEL_ID\tCHILD_ID,\n");
        lSql9.append("MODEL_NAME\tCHILD_NAME\n");
        lSql9.addParameters((resolve("%P_MOD_ID%", (Dialog.ESCAPING.NONE))), Sql.InOutType.IN);
        lSql9.addParameters((resolve("%THIS_USER_ID%", (Dialog.ESCAPING.NONE))), Sql.InOutType.IN);
        lSql9.append("FROM TABLE(DMO_MODELS.MODELSBYPARENT(?, ?))\n");
        // Children are sorted by name, which is the order the sub-object list shows them in.
        lSql9.append("ORDER BY CHILD_NAME\n");
        lSql9.finish();
        // Formulieren opvragen
        Sql lSql10 = newSql();
        lSql10.setId("listmf");
        lSql10.start();
        lSql10.append("SELECT\n");
        lSql10.append("MODELFORM_ID,\n");
        lSql10.append("MODELFORM_ORDER,\n");
        lSql10.append("FORM_ID,\n");
        lSql10.append("FORM_NAME,\n");
        lSql10.append("MODELFORM_NAME,\n");
        lSql10.append("MAX_OCCURRENCES,\n");
        lSql10.append("ATTR1_VALUE,\n");
        lSql10.append("ATTR2_VALUE,\n");
        lSql10.append("ATTR3_VALUE,\n");
        lSql10.append("ATTR4_VALUE,\n");
        lSql10.append("ATTR5_VALUE\n");
        lSql10.addParameters((resolve("%P_MOD_ID%", (Dialog.ESCAPING.NONE))), Sql.InOutType.IN);
        lSql10.addParameters((resolve("%THIS_USER_ID%", (Dialog.ESCAPING.NONE))), Sql.InOutType.IN);
        lSql10.append("FROM TABLE(DMO_MODELS.LISTFORMS(?, ?))\n");
        // Sorted by MODELFORM_ORDER, the value shown in the sequence column of the form list.
        lSql10.append("ORDER BY MODELFORM_ORDER\n");
        lSql10.finish();
        // Relaties naar andere modellen opvragen
        Sql lSql11 = newSql();
        lSql11.setId("listmr");
        lSql11.start();
        lSql11.append("SELECT\n");
        lSql11.append("r.RELATION_ID,\n");
        lSql11.append("r.MODEL_RELATED_ID,\n");
        lSql11.append("r.MODEL_RELATED_NAME,\n");
        lSql11.append("r.RELATION_NAME,\n");
        lSql11.append("r.RELATION_ORDER,\n");
        lSql11.append("f.FORM_ID,\n");
        lSql11.append("f.form_name,\n");
        lSql11.append("r.model_occurrences\n");
        lSql11.addParameters((resolve("%P_MOD_ID%", (Dialog.ESCAPING.NONE))), Sql.InOutType.IN);
        lSql11.addParameters((resolve("%THIS_USER_ID%", (Dialog.ESCAPING.NONE))), Sql.InOutType.IN);
        // The (+) outer-join marker on the xam_form side keeps relations that have no matching
        // form, with empty form columns.
        lSql11.append("FROM TABLE(DMO_MODELS.LISTRELATIONS(?, ?)) r, xam_form f\n");
        lSql11.append("where f.form_id (+)= r.form_id\n");
        lSql11.append("ORDER BY RELATION_ORDER\n");
        lSql11.finish();

        // Selecteer standaard document aan de hand van default document ID
        if (!resolve("%DEFAULT_DOCUMENT_ID%").equals("")) {
            // Runs only when the detail query gave a default document ID. DEFAULT_NAME, which
            // dialogSection tests to choose between the picture and the add button, is selected
            // only by this query.
            Sql lSql12 = newSql();
            lSql12.start();
            lSql12.append("SELECT\n");
            lSql12.append("DOC_ID DEFAULT_DOC_ID,\n");
            lSql12.append("NAME DEFAULT_NAME,\n");
            lSql12.append("CONTENTTYPE DEFAULT_CONTENTTYPE,\n");
            lSql12.append("WIDTH DEFAULT_WIDTH,\n");
            lSql12.append("HEIGHT DEFAULT_HEIGHT\n");
            // Document ID then user ID, in the order of the two ? markers.
            lSql12.addParameters((resolve("%DEFAULT_DOCUMENT_ID%", (Dialog.ESCAPING.NONE))), Sql.InOutType.IN);
            lSql12.addParameters((resolve("%THIS_USER_ID%", (Dialog.ESCAPING.NONE))), Sql.InOutType.IN);
            lSql12.append("FROM TABLE(DMO_DOCUMENTS.documentbyid(?, ?))\n");
            lSql12.finish();
        }
    }

    /**
     * Renders the page as one diag element. Every opening print needs its closing print on every
     * branch to keep the output well formed, and ampersands inside URLs are written as &amp;.
     */
    protected void dialogSection() {
        /* authorisation check */
        iAuthRoles = getAnnotation("role");
        // Same comma-wrapped role check as in loadSection; it runs again here before anything is
        // printed.
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole == null || lRole.equals(""))
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
        }

        /* resolve language */
        iLanguageIdx = getLanguageIdx(cLanguages);
        // The name attribute is the caption for the current language, a space, and the model name.
        // Example: with iLanguageIdx 2 and a model named "Root" it reads "Model Management Root".
        print("<diag revision=" + "\"" + "$Revision: 1.14 $" + "\"" + " name=" + "\"" + cTranslations[0][iLanguageIdx]
            + " ");
        print(resolve("%PARENT_MOD_NAME%"));
        print("\"");
        print(" klantlogo=" + "\"");
        print(resolve("%COMM_LOGO%"));
        print("\"" + " id=" + "\"");
        // The same cddid value is used by the level-up button to link back to this dialog.
        print(resolve("%cddid%"));
        print("\"" + " debug=" + "\"");
        print(resolve("%DD_DIAG_DEBUG%"));
        print("\"" + " css=" + "\"");
        // The CSS value is found in two steps: cmode is resolved first and its value is wrapped as
        // a new placeholder. Example: cmode "web" makes the second lookup %web_CSS%.
        print(resolve("%" + resolve("%cmode%") + "_CSS%"));
        print("\"" + " user=" + "\"");
        print(resolve("%cusername%"));
        print("\"");
        print(" base=\"");
        print(resolve("%DD_PUB_BASE_URL%"));
        // A slash is always appended to DD_PUB_BASE_URL in the base attribute.
        print("/\"");
        print(" sub_base=\"");
        print(resolve("%DD_SUB_NAME%"));
        print("\"" + ">");
        // Feedback attributen
        print("<attrset id=\"DMOFeedback\"" + " base=\"file:///D:/kp/rubr_src/dmoChy1.0/dialogs/dmo_incl.xml\">");
        // Ok feedback
        if (!resolve("%FEEDBACK_OK%").equals("")) {
            // Each feedback attr is printed only when its text is non-empty, so with no feedback
            // the DMOFeedback attrset is printed empty.
            print("<attr id=\"FDBACK_OK\"" + " fieldtype=\"label\"" + " subtype=\"feedbackoktext\"" + " fspan=\"1\"" + ">");
            print("<content>");
            print(resolve("%FEEDBACK_OK%"));
            print("</content>");
            print("</attr>");
        }
        // Error feedback
        if (!resolve("%FEEDBACK_ERROR%").equals("")) {
            print("<attr id=\"FDBACK_ERROR\"" + " fieldtype=\"label\"" + " subtype=\"feedbackerrortext\"" + " fspan=\"1\""
                + ">");
            print("<content>");
            print(resolve("%FEEDBACK_ERROR%"));
            print("</content>");
            print("</attr>");
        }
        print("</attrset>");
        // Opties en buttons voor dit scherm
        print("<attrset>");
        // Nieuwe submodel toevoegen button
        print("<attr id=\"CMD_NEWMOD\"" + " fieldtype=\"hard_url_button\"" + " button_label=\""
            + cTranslations[1][iLanguageIdx] + "\"" + " fspan=\"1\"" + " class=\"inline\"" + " lock=\"");
        // The lock attribute carries the ACL_LOCK_ADD flag from the detail query; the button opens
        // DMOModelAddEdit with the current model as parent.
        print(resolve("%ACL_LOCK_ADD%"));
        print("\"" + ">");
        print("<content target=\"kpwindowoverlay\">");
        print(resolve("%DD_URL%"));
        // DD_URL is followed directly by "=" and a dialog name, so it must end with the parameter
        // that selects the dialog; further parameters are joined with the escaped &amp;.
        print("=DMOModelAddEdit&amp;P_PARENT_ID=");
        print(resolve("%P_MOD_ID%"));
        print("</content>");
        print("</attr>");
        // Authoriseer model button
        print("<attr id=\"CMD_AUTHORIZE\"" + " fieldtype=\"hard_url_button\"" + " button_label=\""
            + cTranslations[2][iLanguageIdx] + "\"" + " fspan=\"1\"" + " class=\"inline\""
            + " lock=\"");
        // Authorization has its own flag, ACL_LOCK_PERMISSION.
        print(resolve("%ACL_LOCK_PERMISSION%"));
        print("\"" + ">");
        print("<content>");
        print(resolve("%DD_URL%"));
        print("=DMOModelAuthorization&amp;P_MOD_ID=");
        print(resolve("%P_MOD_ID%"));
        print("</content>");
        print("</attr>");
        // Als niveau 0 dan up-button en edit en delete niet tekenen
        if (!resolve("%P_MOD_ID%").equals("0")) {
            // Level up button
            print("<attr id=\"CMD_UP\"" + " fieldtype=\"hard_url_button\"" + " button_label=\"" + cTranslations[3][iLanguageIdx]
                + "\"" + " fspan=\"1\"" + " class=\"inline\"" + ">");
            print("<content>");
            print(resolve("%DD_URL%"));
            print("=");
            print(resolve("%cddid%"));
            print("&amp;P_MOD_ID=");
            // PARENT_MOD_ID makes this link reopen this dialog one level up; the button has no
            // lock attribute, so no permission flag affects it.
            print(resolve("%PARENT_MOD_ID%"));
            print("</content>");
            print("</attr>");
            // Model details
            print("<attr id=\"CMD_DETAIL\"" + " fieldtype=\"hard_url_button\"" + " button_label=\""
                + cTranslations[4][iLanguageIdx] + "\"" + " fspan=\"1\"" + " class=\"inline\""
                + " lock=\"");
            // CMD_DETAIL, CMD_DETAILRIGHTS and CMD_CHANGE all take their lock from ACL_LOCK_EDIT,
            // so one permission gates all three.
            print(resolve("%ACL_LOCK_EDIT%"));
            print("\"" + ">");
            print("<content>");
            print(resolve("%DD_URL%"));
            print("=DMOModelQuestion&amp;P_MOD_ID=");
            print(resolve("%P_MOD_ID%"));
            print("</content>");
            print("</attr>");
            // Model details rights
            print("<attr id=\"CMD_DETAILRIGHTS\"" + " fieldtype=\"hard_url_button\"" + " button_label=\""
                + cTranslations[5][iLanguageIdx] + "\"" + " fspan=\"1\"" + " class=\"inline\""
                + " lock=\"");
            print(resolve("%ACL_LOCK_EDIT%"));
            print("\"" + ">");
            print("<content>");
            print(resolve("%DD_URL%"));
            print("=DMOModelQuestionRights&amp;P_MOD_ID=");
            print(resolve("%P_MOD_ID%"));
            print("</content>");
            print("</attr>");
            // Model wijzigen button
            print("<attr id=\"CMD_CHANGE\"" + " fieldtype=\"hard_url_button\"" + " button_label=\""
                + cTranslations[6][iLanguageIdx] + "\"" + " fspan=\"1\"" + " class=\"inline\""
                + " lock=\"");
            print(resolve("%ACL_LOCK_EDIT%"));
            print("\"" + ">");
            print("<content target=\"kpwindowoverlay\">");
            print(resolve("%DD_URL%"));
            print("=DMOModelAddEdit&amp;P_MOD_ID=");
            print(resolve("%P_MOD_ID%"));
            print("</content>");
            print("</attr>");
            // Verwijder model button
            print("<attr id=\"CMD_DELETE\"" + " fieldtype=\"hard_url_button\"" + " button_label=\""
                + cTranslations[7][iLanguageIdx] + "\"" + " fspan=\"1\"" + " class=\"inline\""
                + " lock=\"");
            // Delete is gated by its own flag, ACL_LOCK_DELETE.
            print(resolve("%ACL_LOCK_DELETE%"));
            print("\"" + ">");
            print("<content>");
            print(resolve("%DD_URL%"));
            print("=DMOModelDelete&amp;P_MOD_ID=");
            print(resolve("%P_MOD_ID%"));
            print("</content>");
            print("</attr>");
        }
        print("</attrset>");
        // Scheiding
        print("<attrset>");
        print("<attr" + " fieldtype=\"whitespace\"" + " lspan=\"2\"" + ">");
        print("</attr>");
        print("</attrset>");
        // Submodels van dit model
        print("<attrset>");
        print("<attr" + " fieldtype=\"label\"" + " width=\"100%\"" + ">");
        print("<content>");
        print("" + cTranslations[8][iLanguageIdx] + "");
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        // One item per child row, each carrying the child ID as its value.
        print("<attr" + " fieldtype=\"table_list\"" + " id=\"F_MOD_ID\"" + " width=\"100%\"" + ">");
        print("<header>");
        print("" + cTranslations[9][iLanguageIdx] + "");
        print("</header>");
        // Iterates the rows of the query with id listchild; CHILD_ID and CHILD_NAME are read
        // inside the loop for each row until isTrue() turns false.
        Loop lLoop56 = newLoop();
        lLoop56.setOver("listchild");
        lLoop56.start();
        while (lLoop56.isTrue()) {
            print("<item" + " value=\"");
            print(resolve("%CHILD_ID%"));
            print("\"" + ">");
            print("<label" + " nowrap=\"nowrap\"" + " detailscall=\"");
            print(resolve("%DD_URL%"));
            // Each child links back to DMOModelManagement with its own ID, so clicking moves one
            // level down, and the up button moves back through PARENT_MOD_ID.
            print("=DMOModelManagement&amp;P_MOD_ID=");
            print(resolve("%CHILD_ID%"));
            print("\"" + ">");
            print(resolve("%CHILD_NAME%"));
            print("</label>");
            print("</item>");
        }
        lLoop56.finish();
        print("</attr>");
        print("</attrset>");
        // Scheiding
        print("<attrset>");
        print("<attr" + " fieldtype=\"whitespace\"" + " lspan=\"2\"" + ">");
        print("</attr>");
        print("</attrset>");
        // Forms van dit model
        print("<attrset>");
        print("<attr" + " fieldtype=\"label\"" + " lspan=\"1\"" + ">");
        print("<content>");
        print("" + cTranslations[10][iLanguageIdx] + "");
        print("</content>");
        print("</attr>");
        // The add-form button is locked by ACL_LOCK_EDIT, the same flag that hides the row options
        // further down.
        print("<attr id=\"newmodelform\"" + " fieldtype=\"hard_url_button\"" + " button_label=\""
            + cTranslations[11][iLanguageIdx] + "\"" + " fspan=\"1\"" + " lock=\"");
        print(resolve("%ACL_LOCK_EDIT%"));
        print("\"" + ">");
        print("<content target=\"kpwindowoverlay\">");
        print(resolve("%DD_URL%"));
        print("=DMOModelFormAddEdit&amp;P_MOD_ID=");
        print(resolve("%P_MOD_ID%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");
        // Formlijst
        print("<attrset>");
        // Five captioned headers here; each item row below prints five labels before the optional
        // options.
        print("<attr" + " fieldtype=\"table_list\"" + " id=\"LIST_FORMS\"" + " width=\"100%\"" + ">");
        print("<header>");
        print("" + cTranslations[12][iLanguageIdx] + "");
        print("</header>");
        print("<header>");
        print("" + cTranslations[13][iLanguageIdx] + "");
        print("</header>");
        print("<header>");
        print("" + cTranslations[14][iLanguageIdx] + "");
        print("</header>");
        print("<header" + " lalign=\"right\"" + ">");
        print("" + cTranslations[15][iLanguageIdx] + "");
        print("</header>");
        print("<header" + " lalign=\"center\"" + ">");
        print("" + cTranslations[16][iLanguageIdx] + "");
        print("</header>");
        // Lege koppen voor de opties als acl_lock_edit niet true is
        if (!resolve("%ACL_LOCK_EDIT%").equals("true")) {
            // These two empty headers use the same test as the edit and delete labels in each row,
            // so header and cell counts stay equal: seven each when editing is allowed, five each
            // when ACL_LOCK_EDIT is "true". Changing one test without the other shifts the
            // columns.
            print("<header>");
            print("</header>");
            print("<header>");
            print("</header>");
        }
        Loop lLoop95 = newLoop();
        // Iterates the rows of the query with id listmf, one item per model form.
        lLoop95.setOver("listmf");
        lLoop95.start();
        while (lLoop95.isTrue()) {
            print("<item" + " value=\"");
            print(resolve("%MODELFORM_ID%"));
            print("\"" + ">");
            print("<label" + ">");
            // A fixed "F" fills the Type column; the relation list puts "R" there.
            print("F");
            print("</label>");
            print("<label" + " nowrap=\"nowrap\"" + ">");
            print(resolve("%FORM_NAME%"));
            print("</label>");
            print("<label" + " nowrap=\"nowrap\"" + ">");
            print(resolve("%MODELFORM_NAME%"));
            print("</label>");
            print("<label" + " align=\"right\"" + ">");
            print(resolve("%MODELFORM_ORDER%"));
            print("</label>");
            print("<label" + " align=\"center\"" + ">");
            print(resolve("%MAX_OCCURRENCES%"));
            print("</label>");
            // Opties weergeven als acl_lock_edit = false
            if (!resolve("%ACL_LOCK_EDIT%").equals("true")) {
                // The edit and delete links pass both the model ID and this row's MODELFORM_ID,
                // and reuse the Change and Delete captions of rows 6 and 7.
                print("<label" + " target=\"kpwindowoverlay\"" + " image=\"images/icons/edit.png\"" + " detailscall=\"");
                print(resolve("%DD_URL%"));
                print("=DMOModelFormAddEdit&amp;P_MOD_ID=");
                print(resolve("%P_MOD_ID%"));
                print("&amp;P_MODELFORM_ID=");
                print(resolve("%MODELFORM_ID%"));
                print("\"" + ">");
                print("" + cTranslations[6][iLanguageIdx] + "");
                print("</label>");
                print("<label" + " target=\"kpwindowoverlay\"" + " image=\"images/icons/delete.png\"" + " detailscall=\"");
                print(resolve("%DD_URL%"));
                print("=DMOModelFormDelete&amp;P_MOD_ID=");
                print(resolve("%P_MOD_ID%"));
                print("&amp;P_MODELFORM_ID=");
                print(resolve("%MODELFORM_ID%"));
                print("\"" + ">");
                print("" + cTranslations[7][iLanguageIdx] + "");
                print("</label>");
            }
            print("</item>");
        }
        lLoop95.finish();
        print("</attr>");
        print("</attrset>");
        // Relaties van dit model
        print("<attrset>");
        print("<attr" + " fieldtype=\"label\"" + " lspan=\"1\"" + ">");
        print("<content>");
        print("" + cTranslations[17][iLanguageIdx] + "");
        print("</content>");
        print("</attr>");
        print("<attr id=\"newmodelrelation\"" + " fieldtype=\"hard_url_button\"" + " button_label=\""
            + cTranslations[18][iLanguageIdx] + "\"" + " fspan=\"1\"" + " lock=\"");
        // The add-relation button is also gated by ACL_LOCK_EDIT.
        print(resolve("%ACL_LOCK_EDIT%"));
        print("\"" + ">");
        print("<content target=\"kpwindowoverlay\">");
        print(resolve("%DD_URL%"));
        print("=DMOModelRelationAddEdit&amp;P_MOD_ID=");
        print(resolve("%P_MOD_ID%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");
        // Relatielijst
        print("<attrset>");
        // Six captioned headers, one more than the form list for the form column; in English that
        // column's header is empty, because row 19 has no English text.
        print("<attr" + " fieldtype=\"table_list\"" + " id=\"LIST_RELATIONS\"" + " width=\"100%\"" + ">");
        print("<header>");
        print("" + cTranslations[12][iLanguageIdx] + "");
        print("</header>");
        print("<header>");
        print("" + cTranslations[13][iLanguageIdx] + "");
        print("</header>");
        print("<header>");
        print("" + cTranslations[14][iLanguageIdx] + "");
        print("</header>");
        // Formulier kolom
        print("<header>");
        print("" + cTranslations[19][iLanguageIdx] + "");
        print("</header>");
        print("<header" + " lalign=\"right\"" + ">");
        print("" + cTranslations[15][iLanguageIdx] + "");
        print("</header>");
        print("<header" + " lalign=\"center\"" + ">");
        print("" + cTranslations[16][iLanguageIdx] + "");
        print("</header>");
        // Lege koppen voor de opties als acl_lock_edit niet true is
        if (!resolve("%ACL_LOCK_EDIT%").equals("true")) {
            // Same rule as in the form list: eight headers and eight cells per row when editing is
            // allowed, six when ACL_LOCK_EDIT is "true".
            print("<header>");
            print("</header>");
            print("<header>");
            print("</header>");
        }
        Loop lLoop136 = newLoop();
        // Iterates the rows of the query with id listmr, already sorted by RELATION_ORDER.
        lLoop136.setOver("listmr");
        lLoop136.start();
        while (lLoop136.isTrue()) {
            print("<item" + " value=\"");
            print(resolve("%RELATION_ID%"));
            print("\"" + ">");
            print("<label" + ">");
            print("R");
            print("</label>");
            print("<label" + " nowrap=\"nowrap\"" + ">");
            print(resolve("%MODEL_RELATED_NAME%"));
            print("</label>");
            print("<label" + " nowrap=\"nowrap\"" + ">");
            print(resolve("%RELATION_NAME%"));
            print("</label>");
            print("<label" + " align=\"center\"" + ">");
            print(resolve("%FORM_NAME%"));
            print("</label>");
            print("<label" + " align=\"right\"" + ">");
            print(resolve("%RELATION_ORDER%"));
            print("</label>");
            print("<label" + " align=\"center\"" + ">");
            print(resolve("%MODEL_OCCURRENCES%"));
            print("</label>");
            // Opties weergeven als acl_lock_edit = false
            if (!resolve("%ACL_LOCK_EDIT%").equals("true")) {
                // Relation options pass P_RELATION_ID next to P_MOD_ID, mirroring the form-row
                // options.
                print("<label" + " target=\"kpwindowoverlay\"" + " image=\"images/icons/edit.png\"" + " detailscall=\"");
                print(resolve("%DD_URL%"));
                print("=DMOModelRelationAddEdit&amp;P_MOD_ID=");
                print(resolve("%P_MOD_ID%"));
                print("&amp;P_RELATION_ID=");
                print(resolve("%RELATION_ID%"));
                print("\"" + ">");
                print("" + cTranslations[6][iLanguageIdx] + "");
                print("</label>");
                print("<label" + " target=\"kpwindowoverlay\"" + " image=\"images/icons/delete.png\"" + " detailscall=\"");
                print(resolve("%DD_URL%"));
                print("=DMOModelRelationDelete&amp;P_MOD_ID=");
                print(resolve("%P_MOD_ID%"));
                print("&amp;P_RELATION_ID=");
                print(resolve("%RELATION_ID%"));
                print("\"" + ">");
                print("" + cTranslations[7][iLanguageIdx] + "");
                print("</label>");
            }
            print("</item>");
        }
        lLoop136.finish();
        print("</attr>");
        print("</attrset>");
        // Standaard document aan dit model toevoegen
        if (!resolve("%ACL_LOCK_DOCUMENT%").equals("true")) {
            // The whole document block is printed only when ACL_LOCK_DOCUMENT is not "true", that
            // is when perm_document is not 0.
            print("<attrset>");
            // DEFAULT_NAME comes only from the default-document query in loadSection; when it is
            // non-empty the picture and an edit button are shown, otherwise only an add button.
            if (!resolve("%DEFAULT_NAME%").equals("")) {
                // Aanwezig document tekenen
                print("<attr" + " label=" + "\"" + cTranslations[20][iLanguageIdx] + "\""
                    + " lalign=\"right\"" + " fieldtype=\"picturebox\"" + " id=\"");
                // The document ID serves as the picturebox id, and width and height come from the
                // same query row.
                print(resolve("%DEFAULT_DOC_ID%"));
                print("\"" + " width=" + "\"");
                print(resolve("%DEFAULT_WIDTH%"));
                print("\"" + " height=" + "\"");
                print(resolve("%DEFAULT_HEIGHT%"));
                print("\"" + ">");
                print("<item>");
                // Folder and name are joined with no separator, so DOCSTORE_FOLDER must end in
                // one. Example: "docs/" and "a.png" give "docs/a.png?sid=...&amp;P_DOC_ID=...".
                print(resolve("%DOCSTORE_FOLDER%"));
                print(resolve("%DEFAULT_NAME%"));
                print("?sid=");
                print(resolve("%SESSIONID%"));
                print("&amp;P_DOC_ID=");
                print(resolve("%DEFAULT_DOC_ID%"));
                print("</item>");
                print("</attr>");
                print("<attr" + " fieldtype=\"hard_url_button\"" + " button_label=\"" + cTranslations[21][iLanguageIdx] + "\""
                    + " fspan=\"1\"" + ">");
                print("<content target=\"kpwindowoverlay\">");
                print(resolve("%DD_URL%"));
                // Editing goes through DMOContainer, with DIALOG naming the document dialog and
                // P_DOC_ID the existing document.
                print("=DMOContainer&amp;DIALOG=DMOModelDocumentAddEdit&amp;P_DOC_ID=");
                print(resolve("%DEFAULT_DOC_ID%"));
                print("</content>");
                print("</attr>");
            } else {
                // Document toevoegen knop
                print("<attr" + " fieldtype=\"hard_url_button\"" + " button_label=\"" + cTranslations[22][iLanguageIdx] + "\""
                    + " fspan=\"1\"" + ">");
                print("<content target=\"kpwindowoverlay\">");
                print(resolve("%DD_URL%"));
                // The add variant passes neither a document ID nor P_MOD_ID.
                print("=DMOContainer&amp;DIALOG=DMOModelDocumentAddEdit");
                print("</content>");
                print("</attr>");
            }
            print("</attrset>");
        }
        // Closes the diag element opened at the top; every branch above has already closed its own
        // attrset.
        print("</diag>");
    }

    /**
     * Performs only the role check and the language lookup; it reads no request values, writes no
     * variables and prints nothing.
     */
    protected void submitSection() {
        /* authorisation check */
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole == null || lRole.equals(""))
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            // Same whole-entry comma match as the other two sections.
            if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
        }

        /* resolve language */
        iLanguageIdx = getLanguageIdx(cLanguages);
    }

    /**
     * Positions line up with the cTranslations columns: 1 is "nl", 2 is "en", and the null at 0
     * pairs with the key column, so an index of 0 would print the translation key itself.
     */
    private static final String[] cLanguages = {null, "nl", "en"};

    /**
     * Rows are addressed by the number in their comment; some serve several places, such as rows 6
     * and 7 for both the model buttons and the per-row options, and rows 12 to 16 for the headers
     * of both lists.
     */
    private static final String[][] cTranslations = new String[][] {
        // 0. <diag> (DMOModelManagement.cap)
        { "DMOModelManagement.cap", "Modelmanagement", "Model Management", },

        // 1. <attr>(DMONewSubModel.btn)
        { "DMONewSubModel.btn", "Sub-object toevoegen", "New Sub Object", },

        // 2. <attr>(DMOAuthorization.btn)
        { "DMOAuthorization.btn", "Autoriseer", "Authorize", },

        // 3. <attr>(DMOLevelUp.btn)
        { "DMOLevelUp.btn", "Niveau omhoog", "Level up", },

        // 4. <attr>(DMOModeldetails.btn)
        { "DMOModeldetails.btn", "Attributen", "Attributes", },

        // 5. <attr>(DMOModeldetailsRights.btn)
        { "DMOModeldetailsRights.btn", "Rechten", "Rights", },

        // 6. <attr>(DMOChange.btn)
        { "DMOChange.btn", "Wijzigen", "Change", },

        // 7. <attr>(DMODelete.btn)
        { "DMODelete.btn", "Verwijderen", "Delete", },

        // 8. <attr>(DMOModelChilds.lbl)
        { "DMOModelChilds.lbl", "Sub objecten", "Child objects", },

        // 9. <column>(DMOChildName.lbl)
        { "DMOChildName.lbl", "Sub-object", "Child", },

        // 10. <attr>(DMOModelForms.lbl)
        { "DMOModelForms.lbl", "Formulieren", "Forms", },

        // 11. <attr>(DMOModelFormAdd.btn)
        { "DMOModelFormAdd.btn", "Formulier toevoegen", "Add form", },

        // 12. <column>(DMOType.lbl)
        { "DMOType.lbl", "Type", "Type", },

        // 13. <column>(DMOFormName.lbl)
        { "DMOFormName.lbl", "Formulier", "Form", },

        // 14. <column>(DMOModelFormName.lbl)
        { "DMOModelFormName.lbl", "Modelformulier naam", "Name", },

        // 15. <column>(DMOSequence.lbl)
        { "DMOSequence.lbl", "Vlg", "Seq", },

        // 16. <column>(DMOMultiple.lbl)
        { "DMOMultiple.lbl", "Aantal", "Number of occurrences", },

        // 17. <attr>(DMOModelRelations.lbl)
        { "DMOModelRelations.lbl", "Relaties", "Relations", },

        // 18. <attr>(DMOModelRelationAdd.btn)
        { "DMOModelRelationAdd.btn", "Relatie toevoegen", "Add relation", },

        // 19. <column>(DMOIdForm.lbl)
        { "DMOIdForm.lbl", "ID formulier", "", },

        // 20. <attr> (DMOModelImage.lbl)
        { "DMOModelImage.lbl", "Model afbeelding", "Model image", },

        // 21. <attr>(DMOEditDocument.btn)
        { "DMOEditDocument.btn", "DMOEditDocument.btn", "DMOEditDocument.btn", },

        // 22. <attr>(DMOAddDocument.btn)
        { "DMOAddDocument.btn", "Document toevoegen", "Add document", },

    };
}
