/*
 * Drives a dialog that adds or edits a relation between two models, in add mode when P_RELATION_ID
 * resolves to an empty string and in edit mode otherwise. loadSection copies the two incoming ids
 * into flash scope and runs the queries, registering the named row sets listmodels, listform and,
 * when CONTEXT_ID is set, listquestion. dialogSection prints an XML form description whose field
 * ids match the columns those queries select, and it loops over the named row sets to fill the
 * popups. submitSection passes the posted field values to DMO_MODELS.MODELRELATIONADDEDIT when the
 * save button is the target, then redirects with the ids. Every section first repeats the same
 * role check and language lookup, which reset the two shared instance fields.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.Dialog;

/**
 * Each section method sets iAuthRoles and iLanguageIdx itself before using them, so none of the
 * three relies on another section having run first in the same instance.
 */
public class DMOModelRelationAddEdit extends Dialog {
    // integer containing language index
    private int iLanguageIdx;

    /**
     * Comma-separated list read from the "role" annotation; when it is null, every section skips
     * the authorization check.
     */
    private String iAuthRoles;

    private static org.apache.log4j.Logger log4j=nl.zenvaro.util.Log4jUtil.createLogger();


    protected void initialize() {
        setLegacyMode(false);
    }

    /**
     * Checks the role, copies the ids into flash scope, then picks the queries by mode; the row
     * sets given an id here are the ones dialogSection loops over by that id.
     */
    protected void loadSection() {
        iAuthRoles=getAnnotation("role");
        // Without a role annotation the dialog is open to any caller and none of the checks below
        // runs.
        if (iAuthRoles != null) {
            String lRole=getRole();
            log4j.info("Current role: "+getRole());
            log4j.info("Required roles: "+iAuthRoles);
            // A missing or empty current role is rejected before the list match, with a message
            // that says no role was found.
            if (lRole==null || lRole.equals("")) {
                throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            // Wrapping both the list and the role in commas matches whole entries only: with roles
            // "admin,editor", role "edit" gives ",admin,editor," which lacks ",edit,", so it is
            // rejected, while "editor" passes; an entry written with a space after its comma never
            // matches.
            if (!(","+iAuthRoles+",").contains(","+lRole+",")) {
                throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
        // Looked up again in every section because the field is not set anywhere else.
        iLanguageIdx=getLanguageIdx(cLanguages);
        // The two ids are resolved with no escaping and stored in the flash scope, between the
        // start and finish calls the Assign component takes.
        nl.evlavel.cheyenne.engine.components.Assign lAssign1=newAssign();
        lAssign1.setScope("flash");
        lAssign1.start();
        lAssign1.assign("P_MOD_ID","" + resolve("%P_MOD_ID%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "");
        lAssign1.assign("P_RELATION_ID","" + resolve("%P_RELATION_ID%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "");
        lAssign1.finish();
        // start conditional statement
        if (resolve("%P_RELATION_ID%").equals("")) {
            // Unnamed query for the current model's MODEL_NAME, bound in order to the model id and
            // the user id; dialogSection prints MODEL_NAME as the dialog name and as the grid
            // legend.
            nl.evlavel.cheyenne.engine.components.Sql lSql2=newSql();
            lSql2.start();
            lSql2.addParameters(resolve("%P_MOD_ID%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
            lSql2.addParameters(resolve("%THIS_USER_ID%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
            lSql2.append("SELECT MODEL_NAME FROM TABLE(DMO_MODELS.MODELBYID(?, ?))\n");
            lSql2.finish();
            // Named listmodels; the LST_ aliases are the names the related-model popup loop
            // resolves for each item's value and label.
            nl.evlavel.cheyenne.engine.components.Sql lSql3=newSql();
            lSql3.setId("listmodels");
            lSql3.start();
            lSql3.append("SELECT\n");
            lSql3.append("MODEL_ID	LST_MODEL_ID,\n");
            lSql3.append("MODEL_NAME	LST_MODEL_NAME\n");
            // The single user-id parameter fills the one placeholder in MODELLIST; it is added
            // before the FROM text, but only the order among addParameters calls has to match the
            // order of the placeholders.
            lSql3.addParameters(resolve("%THIS_USER_ID%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
            lSql3.append("FROM TABLE(DMO_MODELS.MODELLIST(?))\n");
            lSql3.append("ORDER BY MODEL_NAME\n");
            lSql3.finish();
        } else {
            // Edit mode loads the whole relation in one row, selecting under the same names that
            // dialogSection's fields resolve, such as RELATION_NAME, MODEL_RELATED_NAME and
            // ATTR1_ID to ATTR5_ID.
            nl.evlavel.cheyenne.engine.components.Sql lSql4=newSql();
            lSql4.start();
            lSql4.append("SELECT\n");
            lSql4.append("mr.RELATION_ID,\n");
            lSql4.append("mr.MODEL_ID,\n");
            lSql4.append("mr.MODEL_NAME,\n");
            lSql4.append("mr.REVERSE_NAME,\n");
            lSql4.append("mr.MODEL_RELATED_ID,\n");
            lSql4.append("mr.MODEL_RELATED_NAME,\n");
            lSql4.append("mr.RELATION_NAME,\n");
            lSql4.append("mr.RELATION_ORDER,\n");
            lSql4.append("mr.MODEL_OCCURRENCES,\n");
            lSql4.append("mr.RELATED_OCCURRENCES,\n");
            lSql4.append("mr.RELATION_CONDITION,\n");
            lSql4.append("mr.directional,\n");
            // Turns the stored flag into the text of the disabled attribute on the reverse fields:
            // directional 1 gives 'false', so the reverse name, occurrences and mode stay
            // editable, while 0 or null gives 'true'.
            lSql4.append("decode(mr.directional, 1, 'false', 'true') REVERSE_DISABLED,\n");
            lSql4.append("mr.RELATION_MODE,\n");
            lSql4.append("mr.REVERSE_MODE,\n");
            lSql4.append("mr.FORM_ID,\n");
            // Scalar subquery that yields the form's context_id, or null when the relation has no
            // form; CONTEXT_ID is what decides below whether the question list is loaded.
            lSql4.append("(select context_id from xam_form f where f.form_id = mr.form_id) context_id,\n");
            // The five attribute columns come from DMO_MODELMODEL under the ids of the five
            // attribute popups, so each popup opens on its stored value.
            lSql4.append("mm.ATTR1 ATTR1_ID,\n");
            lSql4.append("mm.ATTR2 ATTR2_ID,\n");
            lSql4.append("mm.ATTR3 ATTR3_ID,\n");
            lSql4.append("mm.ATTR4 ATTR4_ID,\n");
            lSql4.append("mm.ATTR5 ATTR5_ID\n");
            // Added relation id first and user id second, matching the two placeholders of
            // MODELRELATIONBYID in that order.
            lSql4.addParameters(resolve("%P_RELATION_ID%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
            lSql4.addParameters(resolve("%THIS_USER_ID%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
            lSql4.append("FROM TABLE(DMO_MODELS.MODELRELATIONBYID(?, ?)) mr, DMO_MODELMODEL mm\n");
            // Joins the function's row to DMO_MODELMODEL by taking the relation id as its mm_id;
            // if no such row exists, the query returns nothing.
            lSql4.append("WHERE mr.relation_id = mm.mm_id\n");
            lSql4.finish();
        }
        // close conditional statement
        nl.evlavel.cheyenne.engine.components.Sql lSql5=newSql();
        // Loaded in both modes; dialogSection reads this list, every form ordered by name, only
        // inside its edit-mode block, for the FORM_ID popup.
        lSql5.setId("listform");
        lSql5.start();
        lSql5.append("SELECT\n");
        lSql5.append("FORM_ID LST_FORM_ID,\n");
        lSql5.append("FORM_NAME LST_FORM_NAME\n");
        lSql5.append("FROM XAM_FORM\n");
        lSql5.append("ORDER BY FORM_NAME\n");
        lSql5.finish();
        // start conditional statement
        if (!resolve("%CONTEXT_ID%").equals("")) {
            nl.evlavel.cheyenne.engine.components.Sql lSql6=newSql();
            lSql6.setId("listquestion");
            lSql6.start();
            lSql6.append("SELECT\n");
            lSql6.append("q.QUESTION_ID 	LST_QUESTION_ID,\n");
            lSql6.append("q.QUESTION_TEXT	LST_QUESTION_TEXT\n");
            lSql6.append("FROM xam_CONTEXT_question fq, XAM_QUESTION q\n");
            // The single parameter binds the context id to the one placeholder in the WHERE
            // clause.
            lSql6.addParameters(resolve("%CONTEXT_ID%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
            lSql6.append("WHERE fq.CONTEXT_ID = ?\n");
            lSql6.append("AND fq.QUESTION_ID = Q.QUESTION_ID\n");
            lSql6.append("ORDER BY q.QUESTION_TEXT\n");
            lSql6.finish();
        }
        // close conditional statement
    };

    /**
     * Prints the form description as one XML document: a header, a feedback and button grid, the
     * relation grid, the reverse grid and form section in edit mode only, then the options grid
     * and closing buttons.
     */
    protected void dialogSection() {
        iAuthRoles=getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole=getRole();
            log4j.info("Current role: "+getRole());
            log4j.info("Required roles: "+iAuthRoles);
            if (lRole==null || lRole.equals("")) {
                throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            if (!(","+iAuthRoles+",").contains(","+lRole+",")) {
                throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
        iLanguageIdx=getLanguageIdx(cLanguages);
        // The name attribute joins the translated caption, a space, and the model name from
        // loadSection's unnamed query, while the revision attribute is printed literally.
        print("<diag revision=\"$Revision: 1.8 $\" name=\""+cTranslations[0][iLanguageIdx]+" ");
        print(resolve("%MODEL_NAME%"));
        print("\" klantlogo=\"");
        print(resolve("%COMM_LOGO%"));
        print("\" id=\"");
        print(this.resolve("%cddid%"));
        print("\" debug=\"");
        print(this.resolve("%DD_DIAG_DEBUG%"));
        print("\" css=\"");
        // Two-step resolve: cmode is resolved first and its value then builds the name of the
        // variable to resolve, so a cmode of "edit" reads %edit_CSS%.
        print(this.resolve("%"+this.resolve("%cmode%")+"_CSS%"));
        print("\" user=\"");
        print(this.resolve("%cusername%"));
        print("\" base=\"");
        print(this.resolve("%DD_PUB_BASE_URL%"));
        // A slash is printed after the base URL before sub_base starts.
        print("/\" sub_base=\"");
        print(this.resolve("%DD_SUB_NAME%"));
        print("\">"); // end header
        // Top row grid with the OK and error feedback labels, each spanning two columns, and the
        // back and save buttons.
        print("<grid mode=\"row\">");
        print("<attrset>");
        print("<attr id=\"FDBACK_OK\" fieldtype=\"label\" subtype=\"feedbackoktext\" fspan=\"2\" align=\"center\">");
        print("<content>");
        print(this.resolve("%FEEDBACK_OK%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr id=\"FDBACK_ERROR\" fieldtype=\"label\" subtype=\"feedbackerrortext\" fspan=\"2\" align=\"center\">");
        print("<content>");
        print(this.resolve("%FEEDBACK_ERROR%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        // The back button's content is the resolved DD_URL with "=endstream" appended.
        print("<attr fieldtype=\"hard_url_button\" id=\"back\" class=\"inline\" button_label=\""+cTranslations[1][iLanguageIdx]+"\" fspan=\"1\">");
        print("<content>");
        print(resolve("%DD_URL%"));
        print("=endstream");
        print("</content>");
        print("</attr>");
        // Submitting this button makes CMD_SAVE the target that submitSection tests for.
        print("<attr id=\"CMD_SAVE\" fieldtype=\"submit_button\" class=\"inline\" button_label=\""+cTranslations[2][iLanguageIdx]+"\" fspan=\"1\">");
        print("</attr>");
        print("</attrset>");
        print("</grid>");
        print("<grid legend=\"");
        print(resolve("%MODEL_NAME%"));
        print("\" legendclass=\"c2column\">");
        // start conditional statement
        if (resolve("%P_RELATION_ID%").equals("")) {
            print("<attrset>");
            print("<attr id=\"MODEL_RELATED_ID\" fieldtype=\"popup\" lalign=\"right\" label=\""+cTranslations[3][iLanguageIdx]+"\">");
            // First item with an empty value and the translated "Select" label, so leaving the
            // popup untouched posts an empty id; every popup in the form starts with the same row.
            print("<item value=\"\" label=\""+cTranslations[4][iLanguageIdx]+"\">");
            print("</item>");
            // start smartloop listmodels
            nl.evlavel.cheyenne.engine.components.Loop lLoop27=newLoop();
            lLoop27.setOver("listmodels");
            lLoop27.start();
            while (lLoop27.isTrue()) {
                print("<item value=\"");
                print(resolve("%LST_MODEL_ID%"));
                print("\" label=\"");
                print(resolve("%LST_MODEL_NAME%"));
                print("\">");
                print("</item>");
            }
            lLoop27.finish();
            // end of smartloop listmodels
            print("<content>");
            // The content element carries the current MODEL_RELATED_ID so the popup opens on it.
            print(resolve("%MODEL_RELATED_ID%"));
            print("</content>");
            print("</attr>");
            print("</attrset>");
        }
        // close conditional statement
        print("<attrset>");
        print("<attr fieldtype=\"text\" id=\"RELATION_NAME\" lalign=\"right\" label=\""+cTranslations[5][iLanguageIdx]+"\">");
        print("<content>");
        print(resolve("%RELATION_NAME%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        // MODEL_OCCURRENCES is posted back as an input to the save procedure in both modes.
        print("<attr fieldtype=\"text\" id=\"MODEL_OCCURRENCES\" lalign=\"right\" label=\""+cTranslations[6][iLanguageIdx]+"\" validate=\"number|0|0|999999|bok\">");
        print("<content>");
        print(resolve("%MODEL_OCCURRENCES%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        // The three display modes have fixed Dutch labels printed directly, not taken from
        // cTranslations; only the empty first item is translated.
        print("<attr id=\"RELATION_MODE\" fieldtype=\"popup\" lalign=\"right\" label=\""+cTranslations[7][iLanguageIdx]+"\" validate=\"select\">");
        print("<item value=\"\" label=\""+cTranslations[4][iLanguageIdx]+"\">");
        print("</item>");
        print("<item value=\"popup\" label=\"treklijst\">");
        print("</item>");
        print("<item value=\"table_sel\" label=\"lijst, een waarde\">");
        print("</item>");
        print("<item value=\"table_multi_sel\" label=\"lijst, meerdere waarden\">");
        print("</item>");
        print("<content>");
        print(resolve("%RELATION_MODE%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("</grid>");
        // start conditional statement
        if (!resolve("%P_RELATION_ID%").equals("")) {
            print("<grid legend=\"");
            print(resolve("%MODEL_RELATED_NAME%"));
            print("\" legendclass=\"c2column\">");
            print("<attrset>");
            // The disabled attribute is filled from REVERSE_DISABLED, so a directional value of 1
            // in the loaded row leaves this field enabled and anything else disables it.
            print("<attr fieldtype=\"text\" id=\"REVERSE_NAME\" label=\""+cTranslations[8][iLanguageIdx]+"\" disabled=\"");
            print(resolve("%REVERSE_DISABLED%"));
            print("\" lalign=\"right\">");
            print("<content>");
            print(resolve("%REVERSE_NAME%"));
            print("</content>");
            print("</attr>");
            print("</attrset>");
            print("<attrset>");
            print("<attr fieldtype=\"text\" id=\"RELATED_OCCURRENCES\" lalign=\"right\" label=\""+cTranslations[9][iLanguageIdx]+"\" disabled=\"");
            print(resolve("%REVERSE_DISABLED%"));
            print("\" validate=\"number|0|0|999999|bok\">");
            print("<content>");
            print(resolve("%RELATED_OCCURRENCES%"));
            print("</content>");
            print("</attr>");
            print("</attrset>");
            print("<attrset>");
            // The reverse mode popup reuses the display label row and offers the same three fixed
            // modes as the forward popup.
            print("<attr id=\"REVERSE_MODE\" fieldtype=\"popup\" lalign=\"right\" label=\""+cTranslations[7][iLanguageIdx]+"\" disabled=\"");
            print(resolve("%REVERSE_DISABLED%"));
            print("\">");
            print("<item value=\"\" label=\""+cTranslations[4][iLanguageIdx]+"\">");
            print("</item>");
            print("<item value=\"popup\" label=\"treklijst\">");
            print("</item>");
            print("<item value=\"table_sel\" label=\"lijst, een waarde\">");
            print("</item>");
            print("<item value=\"table_multi_sel\" label=\"lijst, meerdere waarden\">");
            print("</item>");
            print("<content>");
            print(resolve("%REVERSE_MODE%"));
            print("</content>");
            print("</attr>");
            print("</attrset>");
            print("</grid>");
        }
        // close conditional statement
        print("<grid mode=\"row\">");
        print("<attrset>");
        print("<attr fieldtype=\"whitespace\">");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr fieldtype=\"thinstripe\" width=\"100%\">");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr fieldtype=\"label\" label=\""+cTranslations[10][iLanguageIdx]+"\">");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr fieldtype=\"thinstripe\" width=\"100%\">");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        // RELATION_ORDER is passed to the save procedure as posted, without conversion.
        print("<attr fieldtype=\"text\" id=\"RELATION_ORDER\" lalign=\"right\" label=\""+cTranslations[11][iLanguageIdx]+"\" validate=\"number|0|0|999999|\">");
        print("<content>");
        print(resolve("%RELATION_ORDER%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        // A condition of "1=1" is the default when no value is resolved.
        print("<attr fieldtype=\"text\" label=\""+cTranslations[12][iLanguageIdx]+"\" id=\"RELATION_CONDITION\" lalign=\"right\" default=\"1=1\">");
        print("<content>");
        print(resolve("%RELATION_CONDITION%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        // Single checkbox item with value 1; when unchecked it is posted empty, which the save
        // call turns into 0 through nvl.
        print("<attr fieldtype=\"checkbox\" id=\"DIRECTIONAL\" lalign=\"right\" label=\""+cTranslations[13][iLanguageIdx]+"\">");
        print("<item value=\"1\" label=\"\">");
        print("</item>");
        print("<content>");
        print(resolve("%DIRECTIONAL%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");
        // start conditional statement
        if (!resolve("%P_RELATION_ID%").equals("")) {
            print("<attrset>");
            print("<attr fieldtype=\"thinstripe\" width=\"100%\">");
            print("</attr>");
            print("</attrset>");
            print("<attrset>");
            print("<attr fieldtype=\"label\" label=\""+cTranslations[14][iLanguageIdx]+"\">");
            print("</attr>");
            print("</attrset>");
            print("<attrset>");
            print("<attr fieldtype=\"thinstripe\" width=\"100%\">");
            print("</attr>");
            print("</attrset>");
            print("<attrset>");
            print("<attr id=\"FORM_ID\" fieldtype=\"popup\" lalign=\"right\" label=\""+cTranslations[15][iLanguageIdx]+"\">");
            print("<item value=\"\" label=\""+cTranslations[4][iLanguageIdx]+"\">");
            print("</item>");
            // start smartloop listform
            nl.evlavel.cheyenne.engine.components.Loop lLoop95=newLoop();
            lLoop95.setOver("listform");
            lLoop95.start();
            while (lLoop95.isTrue()) {
                print("<item value=\"");
                print(resolve("%LST_FORM_ID%"));
                print("\" label=\"");
                print(resolve("%LST_FORM_NAME%"));
                print("\">");
                print("</item>");
            }
            lLoop95.finish();
            // end of smartloop listform
            print("<content>");
            print(resolve("%FORM_ID%"));
            print("</content>");
            print("</attr>");
            print("</attrset>");
            // The attribute popups appear only once the relation already has a form; they draw
            // their choices from the listquestion row set.
            if (!resolve("%FORM_ID%").equals("")) {
                print("<attrset>");
                print("<attr id=\"ATTR1_ID\" fieldtype=\"popup\" lalign=\"right\" label=\""+cTranslations[16][iLanguageIdx]+"\">");
                print("<item value=\"\" label=\""+cTranslations[4][iLanguageIdx]+"\">");
                print("</item>");
                // start smartloop listquestion
                nl.evlavel.cheyenne.engine.components.Loop lLoop102=newLoop();
                lLoop102.setOver("listquestion");
                lLoop102.start();
                while (lLoop102.isTrue()) {
                    print("<item value=\"");
                    print(resolve("%LST_QUESTION_ID%"));
                    print("\" label=\"");
                    print(resolve("%LST_QUESTION_TEXT%"));
                    print("\">");
                    print("</item>");
                }
                lLoop102.finish();
                // end of smartloop listquestion
                print("<content>");
                print(resolve("%ATTR1_ID%"));
                print("</content>");
                print("</attr>");
                print("</attrset>");
                print("<attrset>");
                print("<attr id=\"ATTR2_ID\" fieldtype=\"popup\" lalign=\"right\" label=\""+cTranslations[17][iLanguageIdx]+"\">");
                print("<item value=\"\" label=\""+cTranslations[4][iLanguageIdx]+"\">");
                print("</item>");
                // start smartloop listquestion
                nl.evlavel.cheyenne.engine.components.Loop lLoop109=newLoop();
                lLoop109.setOver("listquestion");
                lLoop109.start();
                while (lLoop109.isTrue()) {
                    print("<item value=\"");
                    print(resolve("%LST_QUESTION_ID%"));
                    print("\" label=\"");
                    print(resolve("%LST_QUESTION_TEXT%"));
                    print("\">");
                    print("</item>");
                }
                lLoop109.finish();
                // end of smartloop listquestion
                print("<content>");
                print(resolve("%ATTR2_ID%"));
                print("</content>");
                print("</attr>");
                print("</attrset>");
                print("<attrset>");
                print("<attr id=\"ATTR3_ID\" fieldtype=\"popup\" lalign=\"right\" label=\""+cTranslations[18][iLanguageIdx]+"\">");
                print("<item value=\"\" label=\""+cTranslations[4][iLanguageIdx]+"\">");
                print("</item>");
                // start smartloop listquestion
                nl.evlavel.cheyenne.engine.components.Loop lLoop116=newLoop();
                lLoop116.setOver("listquestion");
                lLoop116.start();
                while (lLoop116.isTrue()) {
                    print("<item value=\"");
                    print(resolve("%LST_QUESTION_ID%"));
                    print("\" label=\"");
                    print(resolve("%LST_QUESTION_TEXT%"));
                    print("\">");
                    print("</item>");
                }
                lLoop116.finish();
                // end of smartloop listquestion
                print("<content>");
                print(resolve("%ATTR3_ID%"));
                print("</content>");
                print("</attr>");
                print("</attrset>");
                print("<attrset>");
                print("<attr id=\"ATTR4_ID\" fieldtype=\"popup\" lalign=\"right\" label=\""+cTranslations[19][iLanguageIdx]+"\">");
                print("<item value=\"\" label=\""+cTranslations[4][iLanguageIdx]+"\">");
                print("</item>");
                // start smartloop listquestion
                nl.evlavel.cheyenne.engine.components.Loop lLoop123=newLoop();
                lLoop123.setOver("listquestion");
                lLoop123.start();
                while (lLoop123.isTrue()) {
                    print("<item value=\"");
                    print(resolve("%LST_QUESTION_ID%"));
                    print("\" label=\"");
                    print(resolve("%LST_QUESTION_TEXT%"));
                    print("\">");
                    print("</item>");
                }
                lLoop123.finish();
                // end of smartloop listquestion
                print("<content>");
                print(resolve("%ATTR4_ID%"));
                print("</content>");
                print("</attr>");
                print("</attrset>");
                print("<attrset>");
                print("<attr id=\"ATTR5_ID\" fieldtype=\"popup\" lalign=\"right\" label=\""+cTranslations[20][iLanguageIdx]+"\">");
                print("<item value=\"\" label=\""+cTranslations[4][iLanguageIdx]+"\">");
                print("</item>");
                // start smartloop listquestion
                nl.evlavel.cheyenne.engine.components.Loop lLoop130=newLoop();
                lLoop130.setOver("listquestion");
                lLoop130.start();
                while (lLoop130.isTrue()) {
                    print("<item value=\"");
                    print(resolve("%LST_QUESTION_ID%"));
                    print("\" label=\"");
                    print(resolve("%LST_QUESTION_TEXT%"));
                    print("\">");
                    print("</item>");
                }
                lLoop130.finish();
                // end of smartloop listquestion
                print("<content>");
                print(resolve("%ATTR5_ID%"));
                print("</content>");
                print("</attr>");
                print("</attrset>");
            }
        }
        // close conditional statement
        print("<attrset>");
        print("<attr fieldtype=\"hard_url_button\" id=\"back\" class=\"inline\" button_label=\""+cTranslations[1][iLanguageIdx]+"\" fspan=\"1\">");
        print("<content>");
        print(resolve("%DD_URL%"));
        print("=endstream");
        print("</content>");
        print("</attr>");
        print("<attr id=\"CMD_SAVE\" fieldtype=\"submit_button\" class=\"inline\" button_label=\""+cTranslations[2][iLanguageIdx]+"\" fspan=\"1\">");
        print("</attr>");
        print("</attrset>");
        print("</grid>");
        // Closes the diag element opened by the header.
        print("</diag>");
    }

    /**
     * Saves only when the posted target is CMD_SAVE, choosing the call by mode, and always ends
     * with a redirect, even when nothing was saved.
     */
    protected void submitSection() {
        iAuthRoles=getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole=getRole();
            log4j.info("Current role: "+getRole());
            log4j.info("Required roles: "+iAuthRoles);
            if (lRole==null || lRole.equals("")) {
                throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            if (!(","+iAuthRoles+",").contains(","+lRole+",")) {
                throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
        iLanguageIdx=getLanguageIdx(cLanguages);
        // start conditional statement
        if (resolve("%P_RELATION_ID%").equals("")) {
            // start SWITCH ON target="CMD_SAVE"
            if (",CMD_SAVE,".contains(","+getTarget()+",")) {
                // start SWITCH FOR target="CMD_SAVE"
                nl.evlavel.cheyenne.engine.components.Sql lSql138=newSql();
                // The procedure call is built as an anonymous PL/SQL block with one placeholder
                // per bound value, and the parameters must be added in the same order as the
                // placeholders appear.
                lSql138.start();
                lSql138.append("BEGIN\n");
                lSql138.append("DMO_MODELS.MODELRELATIONADDEDIT(\n");
                // Registered as an output under the name P_RELATION_ID, the same name the redirect
                // below resolves.
                lSql138.addParameters("P_RELATION_ID", nl.evlavel.cheyenne.engine.components.Sql.InOutType.OUT);
                lSql138.append("?,\n");
                lSql138.addParameters(resolve("%P_MOD_ID%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
                lSql138.append("?,\n");
                lSql138.addParameters(resolve("%MODEL_RELATED_ID%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
                lSql138.append("?,\n");
                lSql138.addParameters(resolve("%RELATION_NAME%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
                lSql138.append("?,\n");
                lSql138.addParameters(resolve("%REVERSE_NAME%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
                lSql138.append("?,\n");
                lSql138.addParameters(resolve("%RELATION_ORDER%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
                lSql138.append("?,\n");
                lSql138.addParameters(resolve("%RELATION_CONDITION%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
                lSql138.append("?,\n");
                lSql138.addParameters(resolve("%RELATION_MODE%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
                lSql138.append("?,\n");
                lSql138.addParameters(resolve("%REVERSE_MODE%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
                lSql138.append("?,\n");
                lSql138.addParameters(resolve("%MODEL_OCCURRENCES%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
                lSql138.append("?,\n");
                lSql138.addParameters(resolve("%RELATED_OCCURRENCES%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
                lSql138.append("?,\n");
                lSql138.addParameters(resolve("%DIRECTIONAL%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
                // An unchecked box posts an empty string; to_number gives null for it and nvl
                // turns that into 0, while "1" becomes 1.
                lSql138.append("nvl(to_number(?),0),\n");
                lSql138.addParameters(resolve("%FORM_ID%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
                lSql138.append("?,\n");
                // The five attribute slots are passed as null, since the add-mode form prints no
                // attribute popups.
                lSql138.append("null,\n");
                lSql138.append("null,\n");
                lSql138.append("null,\n");
                lSql138.append("null,\n");
                lSql138.append("null,\n");
                lSql138.addParameters(resolve("%THIS_USER_ID%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
                lSql138.append("?,\n");
                // Last argument, registered as an output named P_RESULT.
                lSql138.addParameters("P_RESULT", nl.evlavel.cheyenne.engine.components.Sql.InOutType.OUT);
                lSql138.append("?\n");
                lSql138.append(");\n");
                lSql138.append("END;\n");
                lSql138.finish();
            }
            // end SWITCH FOR target="CMD_SAVE"
        } else {
            // P_RELATION_ID not empty
            // start SWITCH ON target="CMD_SAVE"
            if (",CMD_SAVE,".contains(","+getTarget()+",")) {
                // start SWITCH FOR target="CMD_SAVE"
                nl.evlavel.cheyenne.engine.components.Sql lSql139=newSql();
                lSql139.start();
                lSql139.append("BEGIN\n");
                lSql139.append("DMO_MODELS.MODELRELATIONADDEDIT(\n");
                lSql139.addParameters(resolve("%P_RELATION_ID%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
                lSql139.append("?,\n");
                lSql139.addParameters(resolve("%P_MOD_ID%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
                lSql139.append("?,\n");
                lSql139.addParameters(resolve("%MODEL_RELATED_ID%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
                lSql139.append("?,\n");
                lSql139.addParameters(resolve("%RELATION_NAME%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
                lSql139.append("?,\n");
                lSql139.addParameters(resolve("%REVERSE_NAME%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
                lSql139.append("?,\n");
                lSql139.addParameters(resolve("%RELATION_ORDER%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
                lSql139.append("?,\n");
                lSql139.addParameters(resolve("%RELATION_CONDITION%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
                lSql139.append("?,\n");
                lSql139.addParameters(resolve("%RELATION_MODE%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
                lSql139.append("?,\n");
                lSql139.addParameters(resolve("%REVERSE_MODE%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
                lSql139.append("?,\n");
                lSql139.addParameters(resolve("%MODEL_OCCURRENCES%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
                lSql139.append("?,\n");
                lSql139.addParameters(resolve("%RELATED_OCCURRENCES%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
                lSql139.append("?,\n");
                lSql139.addParameters(resolve("%DIRECTIONAL%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
                // Here the directional value goes straight into nvl without to_number, unlike the
                // add-mode call.
                lSql139.append("nvl(?,0),\n");
                lSql139.addParameters(resolve("%FORM_ID%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
                lSql139.append("?,\n");
                // ATTR1_ID to ATTR5_ID are posted only when the form printed them, that is when
                // FORM_ID was set.
                lSql139.addParameters(resolve("%ATTR1_ID%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
                lSql139.append("?,\n");
                lSql139.addParameters(resolve("%ATTR2_ID%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
                lSql139.append("?,\n");
                lSql139.addParameters(resolve("%ATTR3_ID%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
                lSql139.append("?,\n");
                lSql139.addParameters(resolve("%ATTR4_ID%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
                lSql139.append("?,\n");
                lSql139.addParameters(resolve("%ATTR5_ID%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
                lSql139.append("?,\n");
                lSql139.addParameters(resolve("%THIS_USER_ID%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
                lSql139.append("?,\n");
                // Output registered as P_RESULT, as in the add-mode call.
                lSql139.addParameters("P_RESULT", nl.evlavel.cheyenne.engine.components.Sql.InOutType.OUT);
                lSql139.append("?\n");
                lSql139.append(");\n");
                lSql139.append("END;\n");
                lSql139.finish();
            }
            // end SWITCH FOR target="CMD_SAVE"
        }
        // Runs for every submit whatever the target, sending the browser back to this dialog.
        nl.evlavel.cheyenne.engine.components.Redirect lRedirect140=newRedirect();
        lRedirect140.start();
        // generate parameters for URL
        lRedirect140.append("cddid="+resolve("%cddid%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.URL)+"&P_MOD_ID="+resolve("%P_MOD_ID%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.URL)+"&P_RELATION_ID="+resolve("%P_RELATION_ID%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.URL)+"&cmode="+resolve("%cmode%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.URL)+"");
        lRedirect140.finish();
    };

    // array with languages
    private static final String[] cLanguages={null,"nl","en"};
    /**
     * Rows are addressed by fixed indices 0 to 20 in dialogSection; each row is key, Dutch,
     * English, and row 4 ("Select") serves as the label of every empty first popup item.
     */
    private static final String[][] cTranslations={{"DMOModelRelationAddEdit.cap","Relatie:","Relation:"},{"DMOBack.btn","Terug","Back"},{"DMOSave.btn","Opslaan","Save"},{"DMOModels.lbl","# Modellen","# Models"},{"Select.cmd","Selecteer","Select"},{"DMOModelRelationName.lbl","Relatienaam:","Relationname:"},{"DMOModelOccurences.lbl","Aantal:","Occurences:"},{"DMOSelPresentation.lbl","Weergave:","Display:"},{"DMOModelRelationReverseName.lbl","Relatienaam:","Relationname:"},{"DMORelationOccurences.lbl","Aantal:","Aantal:"},{"DMOModelRelationOptions.lbl","Opties","Options"},{"DMORelationSequence.lbl","Weergave volgorde","Display order"},{"DMOCondition.lbl","Conditie","Condition"},{"DMOModelRelationDirectional.lbl","Bidirectionaal:","Bidirectional:"},{"DMOModelRelationForm.lbl","Details","Details"},{"DMOModelRelationDetails.lbl","Details definitie","Details definition"},{"DMOAttr1.lbl","Kenmerk 1","All"},{"DMOAttr2.lbl","Kenmerk 2","All"},{"DMOAttr3.lbl","Kenmerk 3","All"},{"DMOAttr4.lbl","Kenmerk 4","All"},{"DMOAttr5.lbl","Kenmerk 5","All"}};
}
