/*
 * Shows the objects linked to one object through one model relation and lets the user find
 * unlinked candidate objects and attach them. Each of the three sections first checks the caller's
 * role against the "role" annotation and recomputes the language index, so no section relies on
 * field values left by another. loadSection carries request values into the context and declares
 * the queries; the two queries with ids, "relationvalues" and "list_available", are looped over by
 * name in dialogSection. The unnamed queries select columns such as OBJECT_NAME, relation_name,
 * relation_mode and HEADER1 to HEADER5, whose names match placeholders the markup resolves.
 * dialogSection prints the dialog as XML-like markup. submitSection either redirects for a search,
 * or adds one relation per selected object through a PL/SQL block, turns the result code into a
 * target and redirects back with or without an error message.
 */
package nl.evlavel.chyapp.chy;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Dialog for one object and one model relation; request parameters P_OBJ_ID, P_MOD_ID, P_MM_ID,
 * REVERSED and P_SEARCH drive all queries and links.
 */
public class DMOObjectRelation extends Dialog {
    /**
     * Column index into cTranslations, taken from getLanguageIdx(cLanguages); the positions of
     * cLanguages line up with the columns of cTranslations.
     */
    private int iLanguageIdx;
    /**
     * Comma-separated role list from the "role" annotation; when it is null no role check is made.
     */
    private String iAuthRoles;
    private static Logger log4j = Log4jUtil.createLogger();
    protected void initialize() {
        
        setLegacyMode(false); 
    }
    
    /**
     * Runs the role check, then the assigns, then the query declarations; P_OBJ_ID is assigned
     * before any query resolves %P_OBJ_ID%.
     */
    protected void loadSection() {
    
        
        
        // The roles and the current role are wrapped in commas so only whole entries match: with
        // roles "admin,editor", role "edit" gives ",admin,editor," which does not contain
        // ",edit,", so it throws.
        iAuthRoles = getAnnotation("role");
    
        
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            // A missing or empty role fails as soon as any role list is set, before the list is
            // searched.
            if (lRole == null || lRole.equals("") ) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
        
        
        // Index 1 selects the Dutch column and index 2 the English column of cTranslations.
        iLanguageIdx = getLanguageIdx(cLanguages);
        
        
        {
            Assign objIdAssign = newAssign();
            
            // The assign gets %ctxP_OBJ_ID% as its default and then assigns the request value of
            // P_OBJ_ID.
            objIdAssign.setDefault("" + resolve("%ctxP_OBJ_ID%", ESCAPING.NONE) + "");
            objIdAssign.start();
            objIdAssign.assign("P_OBJ_ID", "" + resolve("%P_OBJ_ID%", ESCAPING.NONE) + "");
            objIdAssign.finish();
        }
        
        
        {
            Assign flashAssign = newAssign();
            
            // P_MOD_ID and P_MM_ID are stored with scope "flash", while P_OBJ_ID and P_SEARCH use
            // the assign's default scope.
            flashAssign.setScope("flash");
            flashAssign.start();
            flashAssign.assign("P_MOD_ID", "" + resolve("%P_MOD_ID%", ESCAPING.NONE) + "");
            flashAssign.assign("P_MM_ID", "" + resolve("%P_MM_ID%", ESCAPING.NONE) + "");
            flashAssign.finish();
        }
        
        
        {
            Assign reversedAssign = newAssign();
            
            // REVERSED is also kept in flash scope; in submitSection it decides which side of the
            // stored pair the selected object takes and which occurrence limit applies.
            reversedAssign.setScope("flash");
            reversedAssign.start();
            reversedAssign.assign("REVERSED", "" + resolve("%REVERSED%", ESCAPING.NONE) + "");
            reversedAssign.finish();
        }
        
        
        {
            Assign searchAssign = newAssign();
            
            searchAssign.start();
            // P_SEARCH feeds the name filter of "list_available" and the search field's content.
            searchAssign.assign("P_SEARCH", "" + resolve("%P_SEARCH%", ESCAPING.NONE) + "");
            searchAssign.finish();
        }
        
        
        {
            // Unnamed query for the object's OBJECT_NAME, which the dialog's name attribute
            // prints. Values are bound in the order of the addParameters calls, so they must match
            // the order of the "?" marks: here objectbyid(P_OBJ_ID, THIS_USER_ID).
            Sql objectNameSql = newSql();
            
            objectNameSql.start();
            objectNameSql.append("select\n");
            objectNameSql.append("OBJECT_NAME\n");
            objectNameSql.addParameters(resolve("%P_OBJ_ID%", ESCAPING.NONE), Sql.InOutType.IN);
            objectNameSql.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
            objectNameSql.append("from table(dmo_objects.objectbyid(?, ?))\n");
            objectNameSql.finish();
        }
        
        
        {
            // Reads the model relation P_MM_ID: relation_name for the subheader, relation_mode for
            // the choice of selection widget, model_related_id for the edit links and attr1 to
            // attr5 aliased HEADER1 to HEADER5 for the column headers.
            Sql relationSql = newSql();
            
            relationSql.start();
            relationSql.append("SELECT\n");
            relationSql.append("mr.relation_id,\n");
            relationSql.append("mr.model_related_id,\n");
            relationSql.append("mr.relation_name,\n");
            relationSql.append("mr.relation_mode,\n");
            relationSql.append("mr.form_id,\n");
            relationSql.append("mr.model_occurrences,\n");
            relationSql.append("mr.related_occurrences,\n");
            relationSql.append("mr.attr1_value HEADER1,\n");
            relationSql.append("mr.attr2_value HEADER2,\n");
            relationSql.append("mr.attr3_value HEADER3,\n");
            relationSql.append("mr.attr4_value HEADER4,\n");
            relationSql.append("mr.attr5_value HEADER5\n");
            relationSql.addParameters(resolve("%P_MM_ID%", ESCAPING.NONE), Sql.InOutType.IN);
            relationSql.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
            relationSql.append("FROM TABLE(DMO_MODELS.modelrelationbyid(?, ?)) mr\n");
            relationSql.finish();
        }
        
        
        {
            // Lists the objects already related to this one, from both directions: the first half
            // shows obj_rel_id where this object is OBJ_ID, the second shows obj_id where it is
            // OBJ_REL_ID. Six values are bound, THIS_USER_ID, P_OBJ_ID and P_MM_ID for each half
            // in turn.
            Sql relationValuesSql = newSql();
            
            relationValuesSql.setId("relationvalues");
            relationValuesSql.start();
            relationValuesSql.append("SELECT\n");
            relationValuesSql.append("oo.oo_id,\n");
            relationValuesSql.append("o.OBJECT_ID,\n");
            relationValuesSql.append("nvl(ATTR1_VALUE,OBJECT_NAME) ATTR1_VALUE,\n");
            relationValuesSql.append("ATTR2_VALUE,\n");
            relationValuesSql.append("ATTR3_VALUE,\n");
            relationValuesSql.append("ATTR4_VALUE,\n");
            relationValuesSql.append("ATTR5_VALUE\n");
            relationValuesSql.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
            // The user id is cast to number because it is bound as the second argument of
            // objectbyid.
            relationValuesSql.append("FROM DMO_OBJECTOBJECT oo, TABLE(DMO_OBJECTS.objectbyid(oo.obj_rel_id, cast(? as number))) o\n");
            relationValuesSql.addParameters(resolve("%P_OBJ_ID%", ESCAPING.NONE), Sql.InOutType.IN);
            relationValuesSql.append("WHERE oo.OBJ_ID = ?\n");
            relationValuesSql.addParameters(resolve("%P_MM_ID%", ESCAPING.NONE), Sql.InOutType.IN);
            relationValuesSql.append("and oo.mm_id = ?\n");
            // UNION, unlike UNION ALL, drops identical rows that both halves return.
            relationValuesSql.append("union\n");
            relationValuesSql.append("SELECT\n");
            relationValuesSql.append("oo.oo_id,\n");
            relationValuesSql.append("o.OBJECT_ID,\n");
            relationValuesSql.append("nvl(ATTR1_VALUE,OBJECT_NAME) ATTR1_VALUE,\n");
            relationValuesSql.append("ATTR2_VALUE,\n");
            relationValuesSql.append("ATTR3_VALUE,\n");
            relationValuesSql.append("ATTR4_VALUE,\n");
            relationValuesSql.append("ATTR5_VALUE\n");
            relationValuesSql.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
            relationValuesSql.append("FROM DMO_OBJECTOBJECT oo, TABLE(DMO_OBJECTS.objectbyid(oo.obj_id, cast(? as number))) o\n");
            relationValuesSql.addParameters(resolve("%P_OBJ_ID%", ESCAPING.NONE), Sql.InOutType.IN);
            relationValuesSql.append("WHERE oo.OBJ_REL_ID = ?\n");
            relationValuesSql.addParameters(resolve("%P_MM_ID%", ESCAPING.NONE), Sql.InOutType.IN);
            relationValuesSql.append("and oo.mm_id = ?\n");
            // Column 3 is ATTR1_VALUE, which nvl fills with OBJECT_NAME when empty, so rows sort
            // by the text shown first.
            relationValuesSql.append("ORDER BY 3\n");
            relationValuesSql.finish();
        }
        
        
        {
            // Lists objects of model P_MOD_ID that can still be attached. Only rows with this
            // object as OBJ_ID and the candidate as OBJ_REL_ID under P_MM_ID are excluded.
            Sql listAvailableSql = newSql();
            
            listAvailableSql.setId("list_available");
            listAvailableSql.start();
            listAvailableSql.append("SELECT\n");
            listAvailableSql.append("OBJECT_ID,\n");
            listAvailableSql.append("OBJECT_NAME,\n");
            listAvailableSql.append("OWNER,\n");
            listAvailableSql.append("nvl(ATTR1_VALUE,OBJECT_NAME) ATTR1_VALUE,\n");
            listAvailableSql.append("ATTR2_VALUE,\n");
            listAvailableSql.append("ATTR3_VALUE,\n");
            listAvailableSql.append("ATTR4_VALUE,\n");
            listAvailableSql.append("ATTR5_VALUE,\n");
            listAvailableSql.append("CREATED_BY,\n");
            listAvailableSql.append("CREATED_DATE,\n");
            listAvailableSql.append("MODIFIED_DATE,\n");
            listAvailableSql.append("ORG_ID,\n");
            listAvailableSql.append("DEFAULT_DOCUMENT_ID\n");
            listAvailableSql.addParameters(resolve("%P_MOD_ID%", ESCAPING.NONE), Sql.InOutType.IN);
            listAvailableSql.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
            listAvailableSql.append("FROM TABLE(DMO_OBJECTS.OBJECTLIST(?, ?)) o\n");
            listAvailableSql.addParameters(resolve("%P_MM_ID%", ESCAPING.NONE), Sql.InOutType.IN);
            listAvailableSql.addParameters(resolve("%P_OBJ_ID%", ESCAPING.NONE), Sql.InOutType.IN);
            listAvailableSql.append("WHERE not exists (select 1 from DMO_OBJECTOBJECT oo where oo.obj_rel_id = o.object_id and oo.mm_id = ? and oo.obj_id = ?)\n");
            // Both marks take P_SEARCH. In Oracle an empty string is null, so an empty search
            // keeps every row; "pump" keeps names containing "pump", case-sensitively, and any %
            // or _ typed by the user acts as a wildcard.
            listAvailableSql.addParameters(resolve("%P_SEARCH%", ESCAPING.NONE), Sql.InOutType.IN);
            listAvailableSql.addParameters(resolve("%P_SEARCH%", ESCAPING.NONE), Sql.InOutType.IN);
            listAvailableSql.append("AND (? is null or OBJECT_NAME like '%'||?||'%')\n");
            // UPPER makes the order of candidates case-insensitive.
            listAvailableSql.append("ORDER BY UPPER(ATTR1_VALUE)\n");
            listAvailableSql.finish();
        }
    }
    
    /**
     * Prints the dialog markup: feedback rows, back button, table of current relations, search
     * row, action buttons and the candidate selector.
     */
    protected void dialogSection() {
    
        
        
        // Same role check as in loadSection, made again because each section can run on its own.
        iAuthRoles = getAnnotation("role");
    
        
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole == null || lRole.equals("") ) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
        
        
        iLanguageIdx = getLanguageIdx(cLanguages);
        
        
        // The name combines the translated caption with the object's name, e.g. "Add relation "
        // followed by OBJECT_NAME in English.
        print("<diag revision=\"$Revision: 1.12 $\" name=\"" + cTranslations[0][iLanguageIdx] + " ");
        print(resolve("%OBJECT_NAME%"));
        print("\" klantlogo=\"");
        print(resolve("%COMM_LOGO%"));
        print("\" id=\"");
        print(resolve("%cddid%"));
        print("\" debug=\"");
        print(resolve("%DD_DIAG_DEBUG%"));
        print("\" css=\"");
        // The inner resolve yields the mode, and its value picks the CSS variable: cmode "x"
        // resolves %x_CSS%.
        print(resolve("%" + resolve("%cmode%") + "_CSS%"));
        print("\" user=\"");
        print(resolve("%cusername%"));
        print("\" base=\"");
        print(resolve("%DD_PUB_BASE_URL%"));
        // The base URL gets a trailing "/" here before sub_base follows.
        print("/\" sub_base=\"");
        print(resolve("%DD_SUB_NAME%"));
        print("\">");
        
        print("<attrset>");  
        // Shows FEEDBACK_OK; nothing in this dialog sets it.
        print("<attr id=\"FDBACK_OK\" fieldtype=\"label\" subtype=\"feedbackoktext\" fspan=\"2\" align=\"center\">");  
        
        print("<content>");
        print(resolve("%FEEDBACK_OK%"));
        
        print("</content>");
        
        print("</attr>");  
        
        print("</attrset>");  
        
        print("<attrset>");  
        // Shows FEEDBACK_ERROR, which the error redirect in submitSection passes as a request
        // parameter.
        print("<attr id=\"FDBACK_ERROR\" fieldtype=\"label\" subtype=\"feedbackerrortext\" fspan=\"2\" align=\"center\">");  
        
        print("<content>");
        print(resolve("%FEEDBACK_ERROR%"));
        
        print("</content>");
        
        print("</attr>");  
        
        print("</attrset>");  
        
        print("<attrset>");  
        print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" + cTranslations[1][iLanguageIdx] + "\" fspan=\"1\">");  
        
        print("<content>");
        
        // The back button's URL is DD_URL followed by "=endstream".
        print(resolve("%DD_URL%"));
        print("=endstream");
        
        print("</content>");
        
        print("</attr>");  
        
        print("</attrset>");  
        
        print("<attrset>");  
        // Five-column table; the first four items are decoration and headers, and the loop below
        // adds one item per relation.
        print("<attr fieldtype=\"table_list\" id=\"F_REL_ID\" fspan=\"3\">");  
        
        print("<item value=\"header\">");
        
        print("<label attrset=\"true\">");
        print("<attr fieldtype=\"stripe\">"); print("</attr>");
        print("</label>");
        print("<label attrset=\"true\">");
        print("<attr fieldtype=\"stripe\">"); print("</attr>");
        print("</label>");
        print("<label attrset=\"true\">");
        print("<attr fieldtype=\"stripe\">"); print("</attr>");
        print("</label>");
        print("<label attrset=\"true\">");
        print("<attr fieldtype=\"stripe\">"); print("</attr>");
        print("</label>");
        print("<label attrset=\"true\">");
        print("<attr fieldtype=\"stripe\">"); print("</attr>");
        print("</label>");
        print("</item>");
        
        // Only the first column of the subheader row holds the relation name; the other four are
        // empty labels so the row spans all columns.
        print("<item value=\"subheader\">");
        
        print("<label attrset=\"true\">");
        print("<attr fieldtype=\"label\" subtype=\"subheader\">");
        
        print("<content>");
        print(resolve("%RELATION_NAME%"));
        
        print("</content>");
        
        print("</attr>");
        print("</label>");
        print("<label attrset=\"true\">");
        print("<attr fieldtype=\"label\" subtype=\"subheader\">"); print("</attr>");
        print("</label>");
        print("<label attrset=\"true\">");
        print("<attr fieldtype=\"label\" subtype=\"subheader\">"); print("</attr>");
        print("</label>");
        print("<label attrset=\"true\">");
        print("<attr fieldtype=\"label\" subtype=\"subheader\">"); print("</attr>");
        print("</label>");
        print("<label attrset=\"true\">");
        print("<attr fieldtype=\"label\" subtype=\"subheader\">"); print("</attr>");
        print("</label>");
        print("</item>");
        
        print("<item value=\"header\">");
        
        print("<label attrset=\"true\">");
        print("<attr fieldtype=\"thinstripe\">"); print("</attr>");
        print("</label>");
        print("<label attrset=\"true\">");
        print("<attr fieldtype=\"thinstripe\">"); print("</attr>");
        print("</label>");
        print("<label attrset=\"true\">");
        print("<attr fieldtype=\"thinstripe\">"); print("</attr>");
        print("</label>");
        print("<label attrset=\"true\">");
        print("<attr fieldtype=\"thinstripe\">"); print("</attr>");
        print("</label>");
        print("<label attrset=\"true\">");
        print("<attr fieldtype=\"thinstripe\">"); print("</attr>");
        print("</label>");
        
        print("</item>");
        
        // This item carries the five column headers HEADER1 to HEADER5 from the relation query.
        print("<item value=\"");
        print(resolve("%MODELFORM_ID%"));
        print("\">");
        
        print("<label attrset=\"true\">");
        print("<attr fieldtype=\"label\" subtype=\"columnheader\">");
        
        print("<content>");
        print(resolve("%HEADER1%"));
        
        print("</content>");
        
        print("</attr>");
        print("</label>");
        print("<label attrset=\"true\">");
        print("<attr fieldtype=\"label\" subtype=\"columnheader\">");
        
        print("<content>");
        print(resolve("%HEADER2%"));
        
        print("</content>");
        
        print("</attr>");
        print("</label>");
        print("<label attrset=\"true\">");
        print("<attr fieldtype=\"label\" subtype=\"columnheader\">");
        
        print("<content>");
        print(resolve("%HEADER3%"));
        
        print("</content>");
        
        print("</attr>");
        print("</label>");
        print("<label attrset=\"true\">");
        print("<attr fieldtype=\"label\" subtype=\"columnheader\">");
        
        print("<content>");
        print(resolve("%HEADER4%"));
        
        print("</content>");
        
        print("</attr>");
        print("</label>");
        print("<label attrset=\"true\">");
        print("<attr fieldtype=\"label\" subtype=\"columnheader\">");
        
        print("<content>");
        print(resolve("%HEADER5%"));
        
        print("</content>");
        
        print("</attr>");
        print("</label>");
        print("</item>");
        
        {
            // One item per "relationvalues" row, keyed by OO_ID, so each row stands for one stored
            // object pair.
            Loop relationLoop = newLoop();
            
            relationLoop.setOver("relationvalues");
            relationLoop.start();
            
            while (relationLoop.isTrue()) {
                
                print("<item value=\"");
                print(resolve("%OO_ID%"));
                print("\">");
                
                // The first column links to DMOObjectAddEdit in an overlay for the related object;
                // &amp; is used because the URL sits inside an attribute.
                print("<label target=\"kpwindowoverlay\" detailscall=\"");
                print(resolve("%DD_URL%"));
                print("=DMOObjectAddEdit&amp;P_MOD_ID=");
                print(resolve("%MODEL_RELATED_ID%"));
                print("&amp;P_OBJ_ID=");
                print(resolve("%OBJECT_ID%"));
                print("\">");
                print(resolve("%ATTR1_VALUE%"));
                print("</label>");
                
                print("<label>");
                print(resolve("%ATTR2_VALUE%"));
                print("</label>");
                
                print("<label>");
                print(resolve("%ATTR3_VALUE%"));
                print("</label>");
                
                print("<label>");
                print(resolve("%ATTR4_VALUE%"));
                print("</label>");
                
                print("<label>");
                print(resolve("%ATTR5_VALUE%"));
                print("</label>");
                
                print("</item>");
            }
            relationLoop.finish();
        }
        
        
        print("</attr>");  
        
        print("</attrset>");  
        
        print("<attrset>");  
        // Search field prefilled with P_SEARCH; submitSection copies F_SEARCH back into P_SEARCH
        // on every redirect.
        print("<attr fieldtype=\"text\" id=\"F_SEARCH\" label=\"" + cTranslations[2][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" lalign=\"right\">");  
        
        print("<content>");
        print(resolve("%P_SEARCH%"));
        
        print("</content>");
        
        print("</attr>");  
        // Its id "search" is one of the targets that makes submitSection redirect without adding
        // anything.
        print("<attr fieldtype=\"submit_button\" id=\"search\" button_label=\"" + cTranslations[3][iLanguageIdx] + "\" fspan=\"1\">");  
        
        print("</attr>");  
        
        print("</attrset>");  
        
        print("<attrset>");  
        print("<attr fieldtype=\"thinstripe\" fspan=\"3\">");  
        
        print("</attr>");  
        
        print("</attrset>");  
        
        print("<attrset>");  
        // ADD_RELATION is the target that runs the add block in submitSection.
        print("<attr fieldtype=\"submit_button\" id=\"ADD_RELATION\" button_label=\"" + cTranslations[4][iLanguageIdx] + "\" fspan=\"1\">");  
        
        print("</attr>");  
        // Opens DMOObjectAddEdit for a new object of the related model, passing this object as
        // P_RELATED_OBJ_ID together with P_MM_ID.
        print("<attr fieldtype=\"hard_url_button\" id=\"NEW_RELATION\" button_label=\"" + cTranslations[5][iLanguageIdx] + "\" fspan=\"1\">");  
        
        print("<content target=\"kpwindowoverlay\">");
        print(resolve("%DD_URL%"));
        print("=DMOObjectAddEdit&amp;P_MOD_ID=");
        print(resolve("%MODEL_RELATED_ID%"));
        print("&amp;P_RELATED_OBJ_ID=");
        print(resolve("%P_OBJ_ID%"));
        print("&amp;P_MM_ID=");
        print(resolve("%P_MM_ID%"));
        
        print("</content>");
        
        print("</attr>");  
        
        print("</attrset>");  
        
        print("<attrset>");  
        
        // "popup" gives a popup with the label in an attribute; "table_sel" and "table_multi_sel"
        // become the field type itself with a label element; any other mode leaves this attrset
        // empty, with no F_OBJ_ID field.
        if(resolve("%RELATION_MODE%").equals("popup")) {
            print("<attr fieldtype=\"popup\" id=\"F_OBJ_ID\" fspan=\"3\">");  
            
            {
                // Both selectors loop over the same "list_available" rows and submit the chosen
                // OBJECT_ID values as F_OBJ_ID.
                Loop popupLoop = newLoop();
                
                popupLoop.setOver("list_available");
                popupLoop.start();
                
                while (popupLoop.isTrue()) {
                    
                    print("<item value=\"");
                    print(resolve("%OBJECT_ID%"));
                    print("\" label=\"");
                    print(resolve("%ATTR1_VALUE%"));
                    print("\">");
                    print("</item>");
                }
                popupLoop.finish();
            }
            
            
            print("</attr>");  
            
        } else if(resolve("%RELATION_MODE%").equals("table_sel") || resolve("%RELATION_MODE%").equals("table_multi_sel")) {
            print("<attr fieldtype=\"");
            print(resolve("%RELATION_MODE%"));
            print("\" id=\"F_OBJ_ID\" fspan=\"3\">");  
            
            {
                Loop tableSelLoop = newLoop();
                
                tableSelLoop.setOver("list_available");
                tableSelLoop.start();
                
                while (tableSelLoop.isTrue()) {
                    
                    print("<item value=\"");
                    print(resolve("%OBJECT_ID%"));
                    print("\">");
                    
                    print("<label>");
                    print(resolve("%ATTR1_VALUE%"));
                    print("</label>");
                    print("</item>");
                }
                tableSelLoop.finish();
            }
            
            
            print("</attr>");  
        }
        
        print("</attrset>");  
        print("</diag>");
    }
    
    /**
     * Order matters: a search redirect returns first, then the adds run, then the result becomes
     * the target, and the target picks the final redirect.
     */
    protected void submitSection() {
    
        
        
        // Same role check as in loadSection, repeated for this section.
        iAuthRoles = getAnnotation("role");
    
        
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole == null || lRole.equals("") ) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
        
        
        iLanguageIdx = getLanguageIdx(cLanguages);
        
        
        
        // For "search" or "Submit" the page reloads with F_SEARCH as the new P_SEARCH; no relation
        // is added.
        if (",search,Submit,".contains("," + getTarget() + ",")) {
            Redirect searchRedirect = newRedirect();
            
            searchRedirect.start();
            searchRedirect.append("cddid=" + resolve("%cddid%", ESCAPING.URL) + "&P_MOD_ID=" + resolve("%P_MOD_ID%", ESCAPING.URL) + "&P_OBJ_ID=" + resolve("%P_OBJ_ID%", ESCAPING.URL) + "&P_MM_ID=" + resolve("%P_MM_ID%", ESCAPING.URL) + "&P_SEARCH=" + resolve("%F_SEARCH%", ESCAPING.URL) + "&REVERSED=" + resolve("%REVERSED%", ESCAPING.URL) + "&cmode=" + resolve("%cmode%", ESCAPING.URL) + "");
            searchRedirect.finish();
            return;
            
        }
        
        
        
        // With nothing selected the loop is skipped and P_RESULT gets no new value here.
        if (!resolve("%F_OBJ_ID%").equals("")) {
            Loop objLoop = newLoop();
            
            // One pass per value of F_OBJ_ID, so a multi-select adds each chosen object in turn;
            // the block resolves %F_OBJ_ID% inside each pass.
            objLoop.setOver("F_OBJ_ID");
            objLoop.start();
            
            while (objLoop.isTrue()) {
                
                
                // Only the ADD_RELATION target runs the insert; the result handling below still
                // runs in every pass.
                if (",ADD_RELATION,".contains("," + getTarget() + ",")) {
                    Sql addRelationSql = newSql();
                    
                    addRelationSql.start();
                    // The block counts this object's relations under P_MM_ID in both directions,
                    // takes the limit related_occurrences when REVERSED is '1' and
                    // model_occurrences otherwise, and adds only when the limit is 0 or not yet
                    // reached. Example: limit 2 and 2 existing relations gives 2 < 2 false, so
                    // p_result is 4.
                    addRelationSql.append("DECLARE\n");
                    addRelationSql.append("p_result number;\n");
                    addRelationSql.append("p_relation_id number;\n");
                    addRelationSql.append("p_check number;\n");
                    addRelationSql.append("p_numrelations number;\n");
                    addRelationSql.append("BEGIN\n");
                    addRelationSql.append("SELECT\n");
                    addRelationSql.append("COUNT(*) into p_numrelations\n");
                    addRelationSql.append("FROM DMO_OBJECTOBJECT oo\n");
                    addRelationSql.addParameters(resolve("%P_OBJ_ID%", ESCAPING.NONE), Sql.InOutType.IN);
                    addRelationSql.addParameters(resolve("%P_OBJ_ID%", ESCAPING.NONE), Sql.InOutType.IN);
                    addRelationSql.append("WHERE (oo.obj_rel_id = ? or oo.obj_id = ?)\n");
                    addRelationSql.addParameters(resolve("%P_MM_ID%", ESCAPING.NONE), Sql.InOutType.IN);
                    addRelationSql.append("AND oo.mm_id = ?;\n");
                    addRelationSql.append("SELECT\n");
                    addRelationSql.addParameters(resolve("%REVERSED%", ESCAPING.NONE), Sql.InOutType.IN);
                    addRelationSql.append("decode(?, '1', related_occurrences, MODEL_OCCURRENCES) into p_check\n");
                    addRelationSql.addParameters(resolve("%P_MM_ID%", ESCAPING.NONE), Sql.InOutType.IN);
                    addRelationSql.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
                    addRelationSql.append("FROM TABLE(DMO_MODELS.modelrelationbyid (?, ?));\n");
                    addRelationSql.append("IF p_check = 0 or p_numrelations < p_check then\n");
                    // Values for both branches are bound even though only one runs, because every
                    // "?" in the text needs a value in order: REVERSED, then F_OBJ_ID, P_OBJ_ID,
                    // P_MM_ID, then P_OBJ_ID, F_OBJ_ID, P_MM_ID.
                    addRelationSql.addParameters(resolve("%REVERSED%", ESCAPING.NONE), Sql.InOutType.IN);
                    addRelationSql.append("if ? = '1' then\n");
                    addRelationSql.addParameters(resolve("%F_OBJ_ID%", ESCAPING.NONE), Sql.InOutType.IN);
                    addRelationSql.addParameters(resolve("%P_OBJ_ID%", ESCAPING.NONE), Sql.InOutType.IN);
                    addRelationSql.addParameters(resolve("%P_MM_ID%", ESCAPING.NONE), Sql.InOutType.IN);
                    addRelationSql.append("dmo_objects.objectrelationaddedit(p_relation_id, ?, ?, ?, p_result);\n");
                    addRelationSql.append("else\n");
                    addRelationSql.addParameters(resolve("%P_OBJ_ID%", ESCAPING.NONE), Sql.InOutType.IN);
                    addRelationSql.addParameters(resolve("%F_OBJ_ID%", ESCAPING.NONE), Sql.InOutType.IN);
                    addRelationSql.addParameters(resolve("%P_MM_ID%", ESCAPING.NONE), Sql.InOutType.IN);
                    addRelationSql.append("dmo_objects.objectrelationaddedit(p_relation_id, ?, ?, ?, p_result);\n");
                    addRelationSql.append("end if;\n");
                    addRelationSql.append("else\n");
                    addRelationSql.append("p_result := 4;\n");
                    addRelationSql.append("end if;\n");
                    // The last mark is an OUT value named P_RES, read back below as %P_RES%.
                    addRelationSql.addParameters("P_RES", Sql.InOutType.OUT);
                    addRelationSql.append("? := p_result;\n");
                    addRelationSql.append("END;\n");
                    addRelationSql.finish();
                }
                
                
                // a success does not overwrite an earlier result
                if (!resolve("%P_RESULT%").equals("") && resolve("%P_RES%").equals("0")) {
                    continue;
                }
                Assign resultAssign = newAssign();
                
                resultAssign.start();
                resultAssign.assign("P_RESULT", "" + resolve("%P_RES%", ESCAPING.NONE) + "");
                resultAssign.finish();
            }
            objLoop.finish();
        }
        
        
        
        // The stored code becomes the target: P_RESULT 0 gives "RES_0", 4 gives "RES_4". An empty
        // P_RESULT gives "RES_", and neither that nor the default "RES_1" matches RES_0.
        if (",ADD_RELATION,".contains("," + getTarget() + ",")) {
            Assign targetAssign = newAssign();
            
            targetAssign.setDefault("RES_1");
            targetAssign.start();
            targetAssign.assign("target", "RES_" + resolve("%P_RESULT%", ESCAPING.NONE) + "");
            targetAssign.finish();
        }
        
        
        
        // Only RES_0 counts as success and reloads the dialog with the same parameters and search
        // text, without feedback.
        if (",RES_0,".contains("," + getTarget() + ",")) {
            
            
            Redirect res0Redirect = newRedirect();
            
            res0Redirect.start();
            res0Redirect.append("cddid=" + resolve("%cddid%", ESCAPING.URL) + "&P_MOD_ID=" + resolve("%P_MOD_ID%", ESCAPING.URL) + "&P_OBJ_ID=" + resolve("%P_OBJ_ID%", ESCAPING.URL) + "&P_MM_ID=" + resolve("%P_MM_ID%", ESCAPING.URL) + "&REVERSED=" + resolve("%REVERSED%", ESCAPING.URL) + "&cmode=" + resolve("%cmode%", ESCAPING.URL) + "&P_SEARCH=" + resolve("%F_SEARCH%", ESCAPING.URL) + "");
            res0Redirect.finish();
            return;
            
        } 
        
        {
            // Any other target ends here, including failed adds and an add with no selection. The
            // translated message is URL-encoded as UTF-8 and shown by the FDBACK_ERROR row.
            Redirect errorRedirect = newRedirect();
            
            errorRedirect.start();
            errorRedirect.append("cddid=" + resolve("%cddid%", ESCAPING.URL) + "&P_MOD_ID=" + resolve("%P_MOD_ID%", ESCAPING.URL) + "&P_OBJ_ID=" + resolve("%P_OBJ_ID%", ESCAPING.URL) + "&P_MM_ID=" + resolve("%P_MM_ID%", ESCAPING.URL) + "&REVERSED=" + resolve("%REVERSED%", ESCAPING.URL) + "&cmode=" + resolve("%cmode%", ESCAPING.URL) + "&FEEDBACK_ERROR=" + URLEncoder.encode(cTranslations[6][iLanguageIdx], StandardCharsets.UTF_8) + "&P_SEARCH=" + resolve("%F_SEARCH%", ESCAPING.URL) + "");
            errorRedirect.finish();
            return;
        }
    }
    
    /**
     * Index 0 is null so that the language positions match the translation columns, whose column 0
     * holds the text key.
     */
    private static final String[] cLanguages = {null,"nl","en"};
    
    /**
     * Each row holds a key, the Dutch text and the English text. Code uses rows 0 to 6 by
     * position: caption, back, search label, search button, attach, add and the add-failure
     * message.
     */
    private static final String[][] cTranslations = {
        {"DMOObjectRelAdd.cap","Relatie toevoegen","Add relation"},
        {"DMOBack.btn","Terug","Back"},
        {"Keyword.sn","Zoekterm","Search"},
        {"Search.cmd","Zoek","Search"},
        {"DMOAttach.btn","Koppelen","Attach"},
        {"DMONew.btn","Toevoegen","Add"},
        {"DMOCouldNotAddObjectRelation.msg", "Deze relatie tussen objecten kan niet toegevoegd worden", "Cannot add this object relation"}
    };
}
