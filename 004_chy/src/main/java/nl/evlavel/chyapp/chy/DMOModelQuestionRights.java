/*
 * Serves a page where each question in a model's context gets view, create and edit rights per
 * role position. loadSection checks the role annotation and looks up the model's name and context.
 * It then runs one query for the context's questions and, in a loop over them, one rights query
 * per question named after its id, and finally loads the role positions. dialogSection writes the
 * dialog XML from those named result sets, with one checkbox per role position and right.
 * submitSection sums the checked values of each question into bitmasks, updates the rows and
 * redirects back to this dialog.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.components.Sql;

import org.apache.log4j.Logger;

public class DMOModelQuestionRights extends nl.evlavel.cheyenne.engine.Dialog {

    /**
     * Comma-separated role list from the "role" annotation; when it is null, no role check is done
     * in any section.
     */
    private String iAuthRoles = null;
    /**
     * Column of cTranslations for the current language, recomputed at the start of each section
     * before any label is read.
     */
    private int iLanguageIdx;
    private static Logger log4j = nl.zenvaro.util.Log4jUtil.createLogger();

    @Override
	protected void initialize() {
        setLegacyMode(false);
    }

    @Override
	protected void loadSection() {
        // Same role check as in dialogSection and submitSection, so every entry point rejects a
        // caller before any query runs.
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: "+ getRole());
            log4j.info("Required roles: "+ iAuthRoles);
            if (lRole == null || lRole.equals("")) {
                throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            // Both sides are wrapped in commas so only whole names match; with roles
            // "admin,editor", role "edit" looks for ",edit," in ",admin,editor," and is rejected.
            if (!("," + iAuthRoles + ",").contains("," + lRole +",") ) {
                throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
        iLanguageIdx = getLanguageIdx(cLanguages);
        nl.evlavel.cheyenne.engine.components.Assign assignLocks = newAssign();
        assignLocks.setDefault("true");
        assignLocks.start();
            assignLocks.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%", ESCAPING.NONE)+ "");
        assignLocks.assign("LOCK_USERMANAGEMENT", "" + resolve("%EXTERNAL_USERMANAGEMENT%", ESCAPING.NONE)+ "");
        assignLocks.finish();
        nl.evlavel.cheyenne.engine.components.Assign assignModId = newAssign();
        assignModId.start();
            assignModId.assign("P_MOD_ID", "" + resolve("%P_MOD_ID%", ESCAPING.NONE)+ "");
        assignModId.finish();

        // Yields MODEL_NAME and CONTEXT_ID for later resolve calls; parameters bind to the ? marks
        // in the order addParameters is called, so mod id comes before user id.
        nl.evlavel.cheyenne.engine.components.Sql modelSql = newSql();
        modelSql.start();
            modelSql.append("/*get form*/\n");
            modelSql.append("SELECT\n");
            modelSql.append("MODEL_NAME, CONTEXT_ID\n");
            modelSql.addParameters(resolve("%P_MOD_ID%", ESCAPING.NONE), Sql.InOutType.IN);
            modelSql.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
            modelSql.append("FROM TABLE(DMO_MODELS.MODELBYID(?, ?))\n");
        modelSql.finish();

        nl.evlavel.cheyenne.engine.components.Assign assignContext = newAssign();
        assignContext.setScope("flash");
        assignContext.start();
            // Copies CONTEXT_ID under P_CONTEXT_ID, the name used by the questions query, the
            // rights queries and the submit update.
            assignContext.assign("P_CONTEXT_ID", "" + resolve("%CONTEXT_ID%", ESCAPING.NONE)+ "");
        assignContext.finish();

        nl.evlavel.cheyenne.engine.components.Sql questionsSql = newSql();
        // Both the loop below and the question loop in dialogSection read this result by the id
        // "questions".
        questionsSql.setId("questions");
        questionsSql.start();
            questionsSql.append("SELECT\n");
            questionsSql.append("F_Q.QUESTION_ID QUESTION_ID_S,\n");
            // Questions that belong to a set are prefixed with " - ". NULLS FIRST puts the row
            // without a set order ahead of the set's members at the same display order.
            questionsSql.append("CASE\n");
            questionsSql.append("WHEN F_Q.SET_ID IS NOT NULL THEN ' - ' || Q.QUESTION_TEXT\n");
            questionsSql.append("else Q.QUESTION_TEXT\n");
            questionsSql.append("END QUESTION_TEXT_S,\n");
            questionsSql.append("Q.QUESTION_NAME QUESTION_NAME_S,\n");
            questionsSql.append("F_Q.DISPLAY_ORDER QUESTION_DISPLAY_ORDER_S\n");
            questionsSql.append("FROM XAM_CONTEXT_QUESTION F_Q, XAM_QUESTION Q\n");
            questionsSql.append("WHERE F_Q.QUESTION_ID = Q.QUESTION_ID\n");
            questionsSql.addParameters(resolve("%P_CONTEXT_ID%", ESCAPING.NONE), Sql.InOutType.IN);
            questionsSql.append("AND F_Q.CONTEXT_ID = ?\n");
            questionsSql.append("ORDER BY F_Q.DISPLAY_ORDER, F_Q.SET_ORDER NULLS FIRST\n");
        questionsSql.finish();

        nl.evlavel.cheyenne.engine.components.Loop questionsLoop = newLoop();
        questionsLoop.setOver("questions");
        questionsLoop.start();
        // One rights query per question row, since each needs that question's id as a parameter
        // and as part of its result name.
        while (questionsLoop.isTrue()) {
        
            nl.evlavel.cheyenne.engine.components.Sql rightsSql = newSql();
            // The name "<question id>_rights" is what the six checkbox loops in dialogSection
            // rebuild to find this result.
            rightsSql.setId("" + resolve("%QUESTION_ID_S%", ESCAPING.NONE)+ "_rights");
            rightsSql.start();
                rightsSql.append("SELECT\n");
                // VALUE is the bit for the role position, for example position 3 gives power(2,2)
                // = 4.
                rightsSql.append("power(2,p.position -1) \"VALUE\",\n");
                rightsSql.append("CASE\n");
                // A right column holds VALUE when that bit is set in the mask, otherwise null.
                // With RIGHTS_VIEW = 5, position 1 gives bitand(5,1) = 1 and so 1, position 2
                // gives 0 and so null, position 3 gives 4. A null mask makes bitand null, nvl
                // turns it into 1, so every position counts as granted.
                rightsSql.append("WHEN nvl(bitand(fq.RIGHTS_VIEW,power(2,p.position -1)),1) > 0 THEN power(2,p.position -1) END \"RIGHTS_VIEW\",\n");
                rightsSql.append("CASE WHEN nvl(bitand(fq.RIGHTS_CREATE,power(2,p.position -1)),1) > 0 THEN power(2,p.position -1) END \"RIGHTS_CREATE\",\n");
                rightsSql.append("CASE WHEN nvl(bitand(fq.RIGHTS_EDIT,power(2,p.position -1)),1) > 0 THEN power(2,p.position -1) END \"RIGHTS_EDIT\"\n");
                // The two tables are not joined, so the question's row is paired with every role
                // position, giving one row per position in position order.
                rightsSql.append("FROM XAM_CONTEXT_QUESTION fq, XAM_ROLE_POSITION p\n");
                rightsSql.addParameters(resolve("%QUESTION_ID_S%", ESCAPING.NONE), Sql.InOutType.IN);
                rightsSql.append("WHERE fq.QUESTION_ID = ?\n");
                rightsSql.addParameters(resolve("%P_CONTEXT_ID%", ESCAPING.NONE), Sql.InOutType.IN);
                rightsSql.append("AND fq.CONTEXT_ID = ?\n");
                rightsSql.append("ORDER BY p.position\n");
            rightsSql.finish();
                
        }
        questionsLoop.finish();

        // Read by roleLoop in dialogSection under the id "stmt_10"; its rows are in the same
        // position order as the rights rows.
        nl.evlavel.cheyenne.engine.components.Sql roleSql = newSql();
        roleSql.setId("stmt_10");
        roleSql.start();
            roleSql.append("SELECT\n");
            roleSql.append("R.ROLE_ID, R.ROLE_NAME \"ROLE_NAME\", P.POSITION \"POS\"\n");
            roleSql.append("FROM XAM_ROLES R, XAM_ROLE_POSITION P WHERE\n");
            roleSql.append("R.ROLE_ID = P.ROLE_ID ORDER BY p.POSITION\n");
        roleSql.finish();
    }

    @Override
	protected void dialogSection() {
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: "+ getRole());
            log4j.info("Required roles: "+ iAuthRoles);
            if (lRole == null || lRole.equals("")) {
                throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            if (!("," + iAuthRoles + ",").contains("," + lRole +",") ) {
                throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
        iLanguageIdx = getLanguageIdx(cLanguages);
        // The dialog name joins translation rows 0 and 1 around the model name from the model
        // query.
        print("<diag revision=\"$Revision: 1.1 $\" name=\"" + cTranslations[0][iLanguageIdx] + " ");  
        print(resolve("%MODEL_NAME%"));
        print(" " + cTranslations[1][iLanguageIdx] + "\" klantlogo=\"");  
        print(resolve("%COMM_LOGO%"));
        print("\" id=\"");  
        print(resolve("%cddid%"));
        print("\" css=\"");  
        // The inner resolve gives the current mode, and the outer one looks up the variable
        // "<mode>_CSS".
        print(resolve("%" + resolve("%cmode%") + "_CSS%"));
        print("\" user=\"");  
        print(resolve("%cusername%"));
        print("\" base=\"");  
        print(resolve("%DD_PUB_BASE_URL%"));
        print("/\" sub_base=\"");  
        print(resolve("%DD_SUB_NAME%"));
        print("\">");  
        print("<attrset>");  
        // The submit button's id "save" is the target submitSection checks before it updates
        // anything.
        print("<attr fieldtype=\"submit_button\" id=\"save\" button_label=\"" +  cTranslations[2][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">");  
        print("</attr>");  
        // The back button links to the management dialog for the same P_MOD_ID.
        print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" +  cTranslations[3][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">");  
        print("<content>");  
        print(resolve("%DD_URL%"));
        // The ampersand is written as &amp; because this URL sits inside XML content.
        print("=DMOModelManagement&amp;P_MOD_ID=");  
        print(resolve("%P_MOD_ID%"));
        print("</content>");  
        print("</attr>");  
        print("</attrset>");  
        print("<attrset>");  
        print("<attr id=\"P_MOD_ID\" fieldtype=\"hidden\">");  
        print("<content>");  
        print(resolve("%P_MOD_ID%"));
        print("</content>");  
        print("</attr>");  
        print("</attrset>");  
        print("<attrset>");  
        print("<attr id=\"GROUP_NAME_F\" fieldtype=\"table_list\" lalign=\"right\">");  
        print("<header>");  
        print("" +  cTranslations[4][iLanguageIdx] + "");  
        print("</header>");  
        print("<header>");  
        print("" +  cTranslations[5][iLanguageIdx] + "");  
        print("</header>");  
        // Lists each role with its position, giving the legend for the checkbox columns below.
        nl.evlavel.cheyenne.engine.components.Loop roleLoop = newLoop();
        roleLoop.setOver("stmt_10");
        roleLoop.start();
        while (roleLoop.isTrue()) {
        print("<item value=\"");  
        print(resolve("%ROLE_ID%"));
        print("\">");  
        print("<label>");  
        print(resolve("%POS%"));
        print("</label>");  
        print("<label>");  
        print(resolve("%ROLE_NAME%"));
        print("</label>");  
        print("</item>");  
        }
        roleLoop.finish();
        print("</attr>");  
        print("</attrset>");  
        print("<attrset>");  
        print("<attr fieldtype=\"thinstripe\" id=\"streep\" fspan=\"2\">");  
        print("</attr>");  
        print("</attrset>");  
        print("<attrset>");  
        // The id FORM_F is what submitSection loops over, with each item's value being a question
        // id.
        print("<attr fieldtype=\"table_list\" id=\"FORM_F\" fspan=\"2\">");  
        print("<header>");  
        print("" +  cTranslations[6][iLanguageIdx] + "");  
        print("</header>");  
        print("<header>");  
        print("" +  cTranslations[7][iLanguageIdx] + "");  
        print("</header>");  
        print("<header>");  
        print("" +  cTranslations[8][iLanguageIdx] + "");  
        print("</header>");  
        print("<header>");  
        print("" +  cTranslations[9][iLanguageIdx] + "");  
        print("</header>");  
        // One row per question, with a label and three checkbox columns built from the question's
        // rights result.
        nl.evlavel.cheyenne.engine.components.Loop questionLoop = newLoop();
        questionLoop.setOver("questions");
        questionLoop.start();
        while (questionLoop.isTrue()) {
        print("<item value=\"");  
        print(resolve("%QUESTION_ID_S%"));
        print("\">");  
        print("<label>");  
        print(resolve("%QUESTION_TEXT_S%"));
        print("</label>");  
        print("<label attrset=\"true\">");  
        // The checkbox id "<question id>_RIGHTS_VIEW" is the name submitSection rebuilds to read
        // the checked values.
        print("<attr fieldtype=\"checkbox\" id=\"");  
        print(resolve("%QUESTION_ID_S%"));
        print("_RIGHTS_VIEW\">");  
        // First pass writes one option per role position, with the position's bit as its value.
        nl.evlavel.cheyenne.engine.components.Loop viewValuesLoop = newLoop();
        viewValuesLoop.setOver("" + resolve("%QUESTION_ID_S%")+ "_rights");
        viewValuesLoop.start();
        while (viewValuesLoop.isTrue()) {
        print("<item value=\"");  
        print(resolve("%VALUE%"));
        print("\" label=\"\">");  
        print("</item>");  
        }
        viewValuesLoop.finish();
        // Second pass over the same rows writes the RIGHTS_VIEW column per position, which holds
        // the bit when the right is granted and is null when it is not.
        nl.evlavel.cheyenne.engine.components.Loop viewRightsLoop = newLoop();
        viewRightsLoop.setOver("" + resolve("%QUESTION_ID_S%")+ "_rights");
        viewRightsLoop.start();
        while (viewRightsLoop.isTrue()) {
        print("<content>");  
        print(resolve("%RIGHTS_VIEW%"));
        print("</content>");  
        }
        viewRightsLoop.finish();
        print("</attr>");  
        print("</label>");  
        print("<label attrset=\"true\">");  
        print("<attr fieldtype=\"checkbox\" id=\"");  
        print(resolve("%QUESTION_ID_S%"));
        print("_RIGHTS_CREATE\">");  
        // Same two passes as for view, but for create rights.
        nl.evlavel.cheyenne.engine.components.Loop createValuesLoop = newLoop();
        createValuesLoop.setOver("" + resolve("%QUESTION_ID_S%")+ "_rights");
        createValuesLoop.start();
        while (createValuesLoop.isTrue()) {
        print("<item value=\"");  
        print(resolve("%VALUE%"));
        print("\" label=\"\">");  
        print("</item>");  
        }
        createValuesLoop.finish();
        nl.evlavel.cheyenne.engine.components.Loop createRightsLoop = newLoop();
        createRightsLoop.setOver("" + resolve("%QUESTION_ID_S%")+ "_rights");
        createRightsLoop.start();
        while (createRightsLoop.isTrue()) {
        print("<content>");  
        print(resolve("%RIGHTS_CREATE%"));
        print("</content>");  
        }
        createRightsLoop.finish();
        print("</attr>");  
        print("</label>");  
        print("<label attrset=\"true\">");  
        print("<attr fieldtype=\"checkbox\" id=\"");  
        print(resolve("%QUESTION_ID_S%"));
        print("_RIGHTS_EDIT\">");  
        // Same two passes as for view, but for edit rights.
        nl.evlavel.cheyenne.engine.components.Loop editValuesLoop = newLoop();
        editValuesLoop.setOver("" + resolve("%QUESTION_ID_S%")+ "_rights");
        editValuesLoop.start();
        while (editValuesLoop.isTrue()) {
        print("<item value=\"");  
        print(resolve("%VALUE%"));
        print("\" label=\"\">");  
        print("</item>");  
        }
        editValuesLoop.finish();
        nl.evlavel.cheyenne.engine.components.Loop editRightsLoop = newLoop();
        editRightsLoop.setOver("" + resolve("%QUESTION_ID_S%")+ "_rights");
        editRightsLoop.start();
        while (editRightsLoop.isTrue()) {
        print("<content>");  
        print(resolve("%RIGHTS_EDIT%"));
        print("</content>");  
        }
        editRightsLoop.finish();
        print("</attr>");  
        print("</label>");  
        print("</item>");  
        }
        questionLoop.finish();
        print("</attr>");  
        print("</attrset>");  
        print("</diag>");  
    } 

    @Override
	protected void submitSection() {
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: "+ getRole());
            log4j.info("Required roles: "+ iAuthRoles);
            if (lRole == null || lRole.equals("")) {
                throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            if (!("," + iAuthRoles + ",").contains("," + lRole +",") ) {
                throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
        iLanguageIdx = getLanguageIdx(cLanguages);
        // Runs once per question id listed in FORM_F.
        nl.evlavel.cheyenne.engine.components.Loop formLoop = newLoop();
        formLoop.setOver("FORM_F");
        formLoop.start();
        while (formLoop.isTrue()) {
            // Wrapping both sides in commas means only the exact target "save" matches, so a
            // submit from any other control writes nothing.
            if ( ",save,".contains("," + getTarget() + ",")) {
                nl.evlavel.cheyenne.engine.components.Sql updateSql = newSql();
                updateSql.start();
                    updateSql.append("UPDATE xam_context_question SET\n");
                    // The nested pattern builds the name "<question id>_RIGHTS_VIEW", which
                    // matches the checkbox id written in dialogSection.
                    updateSql.addParameters(resolve("%%FORM_F%_RIGHTS_VIEW%", ESCAPING.NONE),Sql.InOutType.IN);
                    // The checked values are split on commas and summed into a bitmask; checking
                    // positions 1 and 3 sends "1,4", which gives 5. With nothing checked, SUM is
                    // null and nvl stores 0.
                    updateSql.append("RIGHTS_VIEW = (SELECT nvl(SUM(COLUMN_VALUE),0) FROM TABLE(SPLIT(cast(? as varchar2(4000)), ','))),\n");
                    updateSql.addParameters(resolve("%%FORM_F%_RIGHTS_CREATE%", ESCAPING.NONE),Sql.InOutType.IN);
                    updateSql.append("RIGHTS_CREATE = (SELECT nvl(SUM(COLUMN_VALUE),0) FROM TABLE(SPLIT(cast(? as varchar2(4000)), ','))),\n");
                    updateSql.addParameters(resolve("%%FORM_F%_RIGHTS_EDIT%", ESCAPING.NONE),Sql.InOutType.IN);
                    updateSql.append("RIGHTS_EDIT = (SELECT nvl(SUM(COLUMN_VALUE),0) FROM TABLE(SPLIT(cast(? as varchar2(4000)), ',')))\n");
                    // Context and question id together select the one row whose three masks are
                    // replaced.
                    updateSql.addParameters(resolve("%P_CONTEXT_ID%", ESCAPING.NONE),Sql.InOutType.IN);
                    updateSql.append("WHERE CONTEXT_ID = ?\n");
                    updateSql.addParameters(resolve("%FORM_F%", ESCAPING.NONE),Sql.InOutType.IN);
                    updateSql.append("AND QUESTION_ID=?\n");
                updateSql.finish();
            }
        }
        formLoop.finish();
        // After saving, the same dialog is reloaded for the same model; P_MOD_ID is URL-escaped
        // because it goes into the query string.
        if ( ",save,".contains("," + getTarget() + ",")) {
            nl.evlavel.cheyenne.engine.components.Redirect redirect = newRedirect();
            redirect.start();
            redirect.append("cddid=DMOModelQuestionRights&P_MOD_ID=" + resolve("%P_MOD_ID%", ESCAPING.URL) + "&");
            redirect.finish();
            return;
        }
    } 

    /**
     * Entry 0 is null and lines up with the key column 0 of cTranslations; 1 is Dutch and 2 is
     * English.
     */
    private static final String[] cLanguages =
        {
            null
            ,"nl"
            ,"en"
        };

    /**
     * Row order is fixed, because dialogSection reads the rows by index 0 through 9. Some rows
     * repeat their key in place of a translated text.
     */
    private static final String[][] cTranslations =
        {
            {"DMOModelManagement.cap" , "Modelmanagement", "Model Management" }
            ,{"DMOModelQuestionRights.cap" , "DMOModelQuestionRights.cap", "DMOModelQuestionRights.cap" }
            ,{"Save.cmd" , "Opslaan", "Save" }
            ,{"Cancel.cmd" , "Annuleer", "Cancel" }
            ,{"DMOGroupPosition.lbl" , "DMOGroupPosition.lbl", "DMOGroupPosition.lbl" }
            ,{"DMOGroupname.lbl" , "Groep", "Group" }
            ,{"XAMQuestiontext.sn" , "Formulering van de vraag", "Formulate question" }
            ,{"XAMRightsView" , "Tonen", "View" }
            ,{"XAMRightsCreate" , "Maken", "Create" }
            ,{"XAMRightsEdit" , "Wijzigen", "Edit" }
        };
}
