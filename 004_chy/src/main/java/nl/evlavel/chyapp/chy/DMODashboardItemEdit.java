/*
 * Edits one dashboard item and its links through the Cheyenne dialog engine in three sections.
 * loadSection registers named queries (dashboard_item, links, one <id>_linkparam query per MODEL
 * link, and newlink) and sets P_VISIBLE. dialogSection reads those result sets by the same ids to
 * print the diag XML. Its layout depends on P_VISIBLE: 1 gives a linkbox with title, description,
 * image and a link table, and 2 gives a single linked dialog. submitSection acts on the submit
 * target: it writes link rows or the item itself, then redirects. Each section starts with the
 * same role check against the role annotation.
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

public class DMODashboardItemEdit extends Dialog {
    /**
     * Language column chosen from cLanguages at the start of each section; it is the second index
     * into cTranslations.
     */
    private int iLanguageIdx;
    /**
     * Comma-separated role list from the dialog's role annotation; when it is null the role check
     * is skipped.
     */
    private String iAuthRoles;
    private static Logger log4j = Log4jUtil.createLogger();
    

    protected void initialize() {
      setLegacyMode(false);
    }


    protected void loadSection() {      
		
        // With no role annotation the dialog is open to any role. Otherwise the current role must
        // be non-empty and appear as a whole entry in the list.
        iAuthRoles = getAnnotation("role");
        if(iAuthRoles != null){
    		String lRole = getRole();
    
	    	log4j.info("Current role: "+getRole());
	    	log4j.info("Required roles: "+iAuthRoles);
	    	
	    	if(lRole == null || lRole.equals("")) {
	    		throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
	    	}
	    	// Wrapping both sides in commas matches whole entries only. With roles "admin,editor",
	    	// role "edit" gives ",admin,editor,", which does not contain ",edit,", so it is
	    	// rejected.
	    	if(!("," + iAuthRoles + ",").contains("," + lRole + ",")){
	    		throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
	    	}
        }
      // Must be set before any cTranslations lookup; the other two sections recompute it the same
      // way.
      iLanguageIdx = getLanguageIdx(cLanguages);


{
// Loads the edited item. Later steps resolve its DASHBOARDITEM_ID, TITLE, VISIBLE and
// CURRENT_LINK_ID columns as %...% values.
Sql lSql1 = newSql();  // default database
lSql1.setId("dashboard_item");

lSql1.start();
   lSql1.append("SELECT\n");
   lSql1.append("i.DASHBOARDITEM_ID,\n");
   lSql1.append("i.TITLE,\n");
   lSql1.append("i.DESCRIPTION,\n");
   lSql1.append("i.IMAGE,\n");
   lSql1.append("i.VISIBLE,\n");
   lSql1.append("i.LINK_ID	CURRENT_LINK_ID\n");
   lSql1.append("FROM DMO_DASHBOARDITEM i\n");
   // Each addParameters call sits next to the text holding its ?, which keeps parameters and
   // placeholders in the same order.
   lSql1.addParameters(resolve("%P_DASHBOARDITEM_ID%",ESCAPING.NONE),InOutType.IN);
   lSql1.append("WHERE i.DASHBOARDITEM_ID = ?\n");
 
lSql1.finish();
}

{
// P_VISIBLE takes the request parameter of that name, with the item's stored VISIBLE set as
// default. This step must follow the dashboard_item query it reads from and precede the newlink
// query and dialogSection, which both branch on P_VISIBLE.
Assign lAssign2 = newAssign();

lAssign2.setDefault("" + resolve("%VISIBLE%",ESCAPING.NONE) + ""); 

lAssign2.start();
lAssign2.assign("P_VISIBLE", "" + resolve("%P_VISIBLE%",ESCAPING.NONE) + "");

lAssign2.finish();
}

{
// Joins the item's links to their definitions. DISPLAY_NAME falls back to the definition's
// description when the item link has none. LINK_VALUE is the item's own stored link, kept apart
// from the definition's LINK.
Sql lSql3 = newSql();  // default database
lSql3.setId("links");

lSql3.start();
   lSql3.append("SELECT\n");
   lSql3.append("il.DASHBOARD_ITEM_LINK_ID,\n");
   lSql3.append("il.LINK_ID,\n");
   lSql3.append("il.LINK LINK_VALUE,\n");
   lSql3.append("dl.LINK,\n");
   lSql3.append("nvl(il.DISPLAY_NAME,dl.link_description) DISPLAY_NAME,\n");
   lSql3.append("dl.LINK_TYPE\n");
   lSql3.append("FROM DMO_DASHBOARDITEM_LINK il, DMO_DASHBOARD_LINK dl\n");
   lSql3.append("WHERE il.LINK_ID = dl.LINK_ID\n");
   lSql3.addParameters(resolve("%P_DASHBOARDITEM_ID%",ESCAPING.NONE),InOutType.IN);
   lSql3.append("AND il.DASHBOARDITEM_ID = ?\n");
   lSql3.append("ORDER BY LINK_ORDER\n");
lSql3.finish();
}

{
// For each MODEL link, registers a query named after the link row; DASHBOARD_ITEM_LINK_ID 42 gives
// "42_linkparam". The MODEL popup in dialogSection loops over that same name.
Loop lLoop5 = newLoop(); 
lLoop5.setOver("links");

lLoop5.start();
   while (lLoop5.isTrue()) {
if(resolve("%LINK_TYPE%").equals("MODEL")){
{
Sql lSql4 = newSql();  // default database
lSql4.setId("" + resolve("%DASHBOARD_ITEM_LINK_ID%",ESCAPING.NONE) + "_linkparam");

lSql4.start();
   lSql4.append("SELECT\n");
   // Two parameters in placeholder order: LINK for the select list, then THIS_USER_ID for
   // modellist. Each option value is LINK with the model id appended as P_MOD_ID, and each label
   // is the first 10 characters of the model name.
   lSql4.addParameters(resolve("%LINK%",ESCAPING.NONE),InOutType.IN);
   lSql4.append("? || '&P_MOD_ID=' || MODEL_ID		PARAM_VALUE,\n");
   lSql4.append("substr(MODEL_NAME, 1, 10)		PARAM_NAME\n");
   lSql4.addParameters(resolve("%THIS_USER_ID%",ESCAPING.NONE),InOutType.IN);
   lSql4.append("FROM TABLE(DMO_MODELS.modellist(?))\n");
lSql4.finish();
}

   }
   }
lLoop5.finish();
}

{
// Lists link definitions to offer. When P_VISIBLE is '2' only STATIC links qualify; for any other
// value all links do. P_VISIBLE is bound twice because the condition has two placeholders.
Sql lSql6 = newSql();  // default database
lSql6.setId("newlink");

lSql6.start();
   lSql6.append("SELECT\n");
   lSql6.append("LINK_ID,\n");
   lSql6.append("LINK_DESCRIPTION\n");
   lSql6.append("FROM DMO_DASHBOARD_LINK dl\n");
   lSql6.addParameters(resolve("%P_VISIBLE%",ESCAPING.NONE),InOutType.IN);
   lSql6.append("WHERE (? = '2' and LINK_TYPE = 'STATIC')\n");
   lSql6.addParameters(resolve("%P_VISIBLE%",ESCAPING.NONE),InOutType.IN);
   lSql6.append("OR ? != '2'\n");
   lSql6.append("ORDER BY LINK_DESCRIPTION\n");
lSql6.finish();
}
}
    

    protected void dialogSection() {
	      
        iAuthRoles = getAnnotation("role");
        if(iAuthRoles != null){
    		String lRole = getRole();
    
	    	log4j.info("Current role: "+getRole());
	    	log4j.info("Required roles: "+iAuthRoles);
	    	
	    	if(lRole == null || lRole.equals("")) {
	    		throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
	    	}
	    	if(!("," + iAuthRoles + ",").contains("," + lRole + ",")){
	    		throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
	    	}
        }
      iLanguageIdx = getLanguageIdx(cLanguages);
print("<diag revision=\"$Revision: 1.6 $\" name=\"");
print(resolve("%TITLE%"));
print("\" klantlogo=\"");
print(resolve("%COMM_LOGO%"));
print("\" id=\"");
print(resolve("%cddid%"));
print("\" debug=\"");
print(resolve("%DD_DIAG_DEBUG%"));
print("\" css=\"");
// Nested lookup: cmode picks the stylesheet variable, so a cmode of X reads %X_CSS%.
print(resolve("%" + resolve("%cmode%") + "_CSS%"));
print("\" user=\"");
print(resolve("%cusername%"));
print("\" base=\"");
print(resolve("%DD_PUB_BASE_URL%"));
print("/\" sub_base=\"");
print(resolve("%DD_SUB_NAME%"));
print("\">");
print("<attrset>");
// Changing the layout popup reloads this dialog for the same item, with the chosen value passed as
// P_VISIBLE, so the form below is rebuilt for that layout.
print("<attr fieldtype=\"popup\" id=\"VISIBLE\" label=\"" + cTranslations[0/* DMODashboardType.lbl */][iLanguageIdx] + "\" onchange=\"");
print(resolve("%DD_URL%"));
print("=");
print(resolve("%cddid%"));
print("&amp;P_DASHBOARDITEM_ID=");
print(resolve("%DASHBOARDITEM_ID%"));
print("&amp;P_VISIBLE=\\%VISIBLE\\%\">");
 // The off option (value 0) is left out when P_DASHBOARDITEM_ID is "0".
 if (!resolve("%P_DASHBOARDITEM_ID%").equals("0")) {
print("<item value=\"0\" label=\"" + cTranslations[1/* DMODashboardOff.lbl */][iLanguageIdx] + "\">");
print("</item>");
 }
print("<item value=\"1\" label=\"" + cTranslations[2/* DMODashboardBox.lbl */][iLanguageIdx] + "\">");
print("</item>");
print("<item value=\"2\" label=\"" + cTranslations[3/* DMODashboardLink.lbl */][iLanguageIdx] + "\">");
print("</item>");
print("<content>");
// Shows P_VISIBLE rather than the stored VISIBLE, so a layout just picked in the popup stays
// selected after the reload.
print(resolve("%P_VISIBLE%"));
print("</content>");
print("</attr>");
// Carries the item id into submitSection, where every statement and redirect filters on
// %DASHBOARDITEM_ID%.
print("<attr fieldtype=\"hidden\" id=\"DASHBOARDITEM_ID\">");
print("<content>");
print(resolve("%DASHBOARDITEM_ID%"));
print("</content>");
print("</attr>");
print("</attrset>");
 // Layout 1 (linkbox) shows title, description and image fields, the table of existing links, and
 // a row for adding a link.
 if (resolve("%P_VISIBLE%").equals("1")) {
print("<attrset>");
print("<attr fieldtype=\"text\" id=\"TITLE\" label=\"" + cTranslations[4/* DMODashboardTitle.lbl */][iLanguageIdx] + "\">");
print("<content>");
print(resolve("%TITLE%"));
print("</content>");
print("</attr>");
print("</attrset>");
print("<attrset>");
print("<attr fieldtype=\"text\" id=\"DESCRIPTION\" label=\"" + cTranslations[5/* DMODashboardDescription.lbl */][iLanguageIdx] + "\">");
print("<content>");
print(resolve("%DESCRIPTION%"));
print("</content>");
print("</attr>");
print("</attrset>");
print("<attrset>");
print("<attr fieldtype=\"text\" id=\"IMAGE\" label=\"" + cTranslations[6/* DMODashboardImage.lbl */][iLanguageIdx] + "\">");
print("<content>");
print(resolve("%IMAGE%"));
print("</content>");
print("</attr>");
print("</attrset>");
print("<attrset>");
print("<attr fieldtype=\"thinstripe\" width=\"100%\">");
print("</attr>");
print("</attrset>");
print("<attrset>");
print("<attr fieldtype=\"label\" label=\"" + cTranslations[7/* DMODashboardLinks.lbl */][iLanguageIdx] + "\" fspan=\"2\">");
print("</attr>");
print("</attrset>");
print("<attrset>");
// Each item's value is its DASHBOARD_ITEM_LINK_ID. submitSection reads this table's id,
// %T_DASHBOARD_ITEM_LINK_ID%, to know which row to update or delete.
print("<attr fieldtype=\"table_list\" id=\"T_DASHBOARD_ITEM_LINK_ID\" width=\"100%\">");
{
Loop lLoop54 = newLoop(); 
lLoop54.setOver("links");

lLoop54.start();
   while (lLoop54.isTrue()) {
print("<item value=\"");
print(resolve("%DASHBOARD_ITEM_LINK_ID%"));
print("\">");
print("<label>");
print(resolve("%DISPLAY_NAME%"));
print("</label>");
 // A MODEL link gets a popup of its per-link query's options, preselected with the stored
 // LINK_VALUE, plus an UPDATE_LINK button. The field is named <row id>_PARAM so UPDATE_LINK can
 // find it.
 if(resolve("%LINK_TYPE%").equals("MODEL")){
print("<label attrset=\"true\">");
print("<attr fieldtype=\"popup\" id=\"");
print(resolve("%DASHBOARD_ITEM_LINK_ID%"));
print("_PARAM\">");
{
Loop lLoop42 = newLoop(); 
lLoop42.setOver("" + resolve("%DASHBOARD_ITEM_LINK_ID%") + "_linkparam");

lLoop42.start();
   while (lLoop42.isTrue()) {
print("<item value=\"");
print(resolve("%PARAM_VALUE%"));
print("\" label=\"");
print(resolve("%PARAM_NAME%"));
print("\">");
print("</item>");
   }
lLoop42.finish();
}
print("<content>");
print(resolve("%LINK_VALUE%"));
print("</content>");
print("</attr>");
print("</label>");
print("<label details_sub_call=\"UPDATE_LINK\" image=\"images/icons/accept.png\">");
print("</label>");
 }
 else if(resolve("%LINK_TYPE%").equals("SEARCH")){
// A SEARCH link gets a text field showing the stored LINK_VALUE, whose default is the definition's
// LINK followed by the QUESTIONID and ANSWERID markers.
print("<label attrset=\"true\">");
print("<attr fieldtype=\"text\" id=\"");
print(resolve("%DASHBOARD_ITEM_LINK_ID%"));
print("_PARAM\" default=\"");
print(resolve("%LINK%"));
print("&amp;P_QUESTION_ID=QUESTIONID&amp;P_ANSWER_ID=ANSWERID\">");
print("<content>");
print(resolve("%LINK_VALUE%"));
print("</content>");
print("</attr>");
print("</label>");
print("<label details_sub_call=\"UPDATE_LINK\" image=\"images/icons/accept.png\">");
print("</label>");
 }
 else{
// Other link types get two empty labels. This gives every row the same number of cells as MODEL
// and SEARCH rows before the delete button.
print("<label>");
print("</label>");
print("<label>");
print("</label>");
 }
print("<label details_sub_call=\"DELETE_LINK\" image=\"images/icons/delete.png\">");
print("</label>");
print("</item>");
   }
lLoop54.finish();
}
print("</attr>");
print("</attrset>");
print("<attrset>");
print("<attr fieldtype=\"thinstripe\" width=\"100%\">");
print("</attr>");
print("</attrset>");
print("<attrset>");
print("<attr fieldtype=\"label\" label=\"" + cTranslations[8/* DMODashboardNewLink.lbl */][iLanguageIdx] + "\" fspan=\"2\">");
print("</attr>");
print("</attrset>");
print("<attrset>");
// A single fixed row with value 0 for adding a link; its NEW_LINK_NAME and NEW_LINK_ID fields are
// what ADD_LINK inserts.
print("<attr fieldtype=\"table_list\" id=\"DASHBOARD_ITEM_LINK_ID\" width=\"100%\">");
print("<item value=\"0\">");
print("<label attrset=\"true\">");
print("<attr fieldtype=\"text\" id=\"NEW_LINK_NAME\" size=\"7\">");
print("</attr>");
print("</label>");
print("<label attrset=\"true\">");
print("<attr fieldtype=\"popup\" id=\"NEW_LINK_ID\">");
{
Loop lLoop67 = newLoop(); 
lLoop67.setOver("newlink");

lLoop67.start();
   while (lLoop67.isTrue()) {
print("<item value=\"");
print(resolve("%LINK_ID%"));
print("\" label=\"");
print(resolve("%LINK_DESCRIPTION%"));
print("\">");
print("</item>");
   }
lLoop67.finish();
}
print("</attr>");
print("</label>");
print("<label details_sub_call=\"ADD_LINK\" image=\"images/icons/add.png\">");
print("</label>");
print("</item>");
print("</attr>");
print("</attrset>");
 }
 else if (resolve("%P_VISIBLE%").equals("2")) {
// Layout 2 shows only a popup of link definitions, preselected with the item's current LINK_ID.
// For P_VISIBLE 2 the newlink query holds only STATIC links.
print("<attrset>");
print("<attr fieldtype=\"popup\" id=\"LINK_ID\" label=\"" + cTranslations[9/* DMODashboardScherm.lbl */][iLanguageIdx] + "\">");
{
Loop lLoop72 = newLoop(); 
lLoop72.setOver("newlink");

lLoop72.start();
   while (lLoop72.isTrue()) {
print("<item value=\"");
print(resolve("%LINK_ID%"));
print("\" label=\"");
print(resolve("%LINK_DESCRIPTION%"));
print("\">");
print("</item>");
   }
lLoop72.finish();
}
print("<content>");
print(resolve("%CURRENT_LINK_ID%"));
print("</content>");
print("</attr>");
print("</attrset>");
 }
	// Only the exact role admin sees the buttons. With no role the test checks ",null,", which
	// fails, so neither ACCEPT nor CANCEL is shown.
	if(",admin,".contains("," + getRole() + ",")) {
print("<attrset role=\"admin\">");
print("<attr fieldtype=\"whitespace\" lspan=\"3\">");
print("</attr>");
print("</attrset>");
}
	if(",admin,".contains("," + getRole() + ",")) {
print("<attrset role=\"admin\">");
print("<attr id=\"ACCEPT\" width=\"20px\" fieldtype=\"graph_submit_button\" href=\"images/icons/accept.png\" fspan=\"1\">");
print("</attr>");
print("<attr id=\"CANCEL\" width=\"20px\" fieldtype=\"graph_submit_button\" href=\"images/icons/cancel.png\" fspan=\"1\">");
print("</attr>");
print("</attrset>");
}
print("</diag>");
    }


    protected void submitSection() {
      
        iAuthRoles = getAnnotation("role");
        if(iAuthRoles != null){
    		String lRole = getRole();
    
	    	log4j.info("Current role: "+getRole());
	    	log4j.info("Required roles: "+iAuthRoles);
	    	
	    	if(lRole == null || lRole.equals("")) {
	    		throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
	    	}
	    	if(!("," + iAuthRoles + ",").contains("," + lRole + ",")){
	    		throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
	    	}
        }
      iLanguageIdx = getLanguageIdx(cLanguages);

	// Runs one PL/SQL block: it looks up the chosen definition's LINK, then inserts an item link
	// with a sequence id, LINK_ORDER 0, that LINK and NEW_LINK_NAME as display name. If
	// NEW_LINK_ID matches no definition, SELECT INTO raises NO_DATA_FOUND and nothing is inserted.
	if(",ADD_LINK,".contains("," + getTarget() + ",")) {
{
Sql lSql80 = newSql();  // default database

lSql80.start();
lSql80.append("declare\n");
lSql80.append("link	varchar2(512);\n");
lSql80.append("begin\n");

   lSql80.append("SELECT\n");
   lSql80.append("LINK into link\n");
   lSql80.append("FROM DMO_DASHBOARD_LINK\n");
   lSql80.addParameters(resolve("%NEW_LINK_ID%",ESCAPING.NONE),InOutType.IN);
   lSql80.append("WHERE LINK_ID = ?;\n");

lSql80.append("INSERT INTO DMO_DASHBOARDITEM_LINK\n");
lSql80.append("(DASHBOARD_ITEM_LINK_ID,LINK_ID, DASHBOARDITEM_ID, LINK_ORDER, LINK, DISPLAY_NAME)\n");
lSql80.append("VALUES\n");
// Bound in VALUES order: link id, item id, display name.
lSql80.addParameters(resolve("%NEW_LINK_ID%",ESCAPING.NONE),InOutType.IN);
lSql80.addParameters(resolve("%DASHBOARDITEM_ID%",ESCAPING.NONE),InOutType.IN);
lSql80.addParameters(resolve("%NEW_LINK_NAME%",ESCAPING.NONE),InOutType.IN);
// Every link added here gets LINK_ORDER 0, so the links query's ORDER BY gives no fixed order
// among them.
lSql80.append("(DMO_SEQ_DASHBOARD_ITEM_LINK_ID.nextval,?,?,0,link,?);\n");

lSql80.append("END;\n");

lSql80.finish();

}

}

	// Saves the field of the selected row. The selected id from T_DASHBOARD_ITEM_LINK_ID plus the
	// _PARAM suffix names the field printed in dialogSection, so row 42 reads field 42_PARAM.
	if(",UPDATE_LINK,".contains("," + getTarget() + ",")) {
{
Sql lSql81 = newSql();  // default database

lSql81.start();
   lSql81.append("UPDATE DMO_DASHBOARDITEM_LINK\n");
   lSql81.addParameters(resolve("%%T_DASHBOARD_ITEM_LINK_ID%_PARAM%",ESCAPING.NONE),InOutType.IN);
   lSql81.append("set link = ?\n");
   lSql81.addParameters(resolve("%DASHBOARDITEM_ID%",ESCAPING.NONE),InOutType.IN);
   lSql81.append("WHERE DASHBOARDITEM_ID = ?\n");
   lSql81.addParameters(resolve("%T_DASHBOARD_ITEM_LINK_ID%",ESCAPING.NONE),InOutType.IN);
   lSql81.append("AND DASHBOARD_ITEM_LINK_ID = ?\n");
lSql81.finish();
}

}

	// Both ids are required, so a link row is deleted only when it belongs to this item.
	if(",DELETE_LINK,".contains("," + getTarget() + ",")) {
{
Sql lSql82 = newSql();  // default database

lSql82.start();
   lSql82.append("DELETE FROM DMO_DASHBOARDITEM_LINK\n");
   lSql82.addParameters(resolve("%DASHBOARDITEM_ID%",ESCAPING.NONE),InOutType.IN);
   lSql82.append("WHERE DASHBOARDITEM_ID = ?\n");
   lSql82.addParameters(resolve("%T_DASHBOARD_ITEM_LINK_ID%",ESCAPING.NONE),InOutType.IN);
   lSql82.append("AND DASHBOARD_ITEM_LINK_ID = ?\n");
lSql82.finish();
}

}

	// Link edits return to this dialog for the same item. The return stops the ACCEPT handling
	// below from running for these targets.
	if(",ADD_LINK,UPDATE_LINK,DELETE_LINK,".contains("," + getTarget() + ",")) {
{
Redirect lRedirect83 = newRedirect();

lRedirect83.start();
lRedirect83.append("cddid=DMODashboardItemEdit&P_DASHBOARDITEM_ID=" + resolve("%DASHBOARDITEM_ID%",ESCAPING.URL) + "");
lRedirect83.finish();

}
return;
}

	// Saves the item itself. Each decode compares the submitted VISIBLE with a layout number and
	// otherwise keeps the stored column.
	if(",ACCEPT,".contains("," + getTarget() + ",")) {
{
Sql lSql84 = newSql();  // default database

lSql84.start();
   lSql84.append("UPDATE DMO_DASHBOARDITEM set\n");
   //update the data only if the dashboarditem is shown as a linkbox (VISIBLE = 1)
   lSql84.addParameters(resolve("%VISIBLE%",ESCAPING.NONE),InOutType.IN);
   lSql84.addParameters(resolve("%TITLE%",ESCAPING.NONE),InOutType.IN);
   // Each decode binds VISIBLE first, then the new value. VISIBLE 2 with LINK_ID 5 keeps title,
   // description and image, sets visible to 2 and LINK_ID to 5. VISIBLE 1 writes the three text
   // fields and keeps LINK_ID.
   lSql84.append("title = decode(?,1,?, title),\n");
   lSql84.addParameters(resolve("%VISIBLE%",ESCAPING.NONE),InOutType.IN);
   lSql84.addParameters(resolve("%DESCRIPTION%",ESCAPING.NONE),InOutType.IN);
   lSql84.append("description = decode(?,1,?, description),\n");
   lSql84.addParameters(resolve("%VISIBLE%",ESCAPING.NONE),InOutType.IN);
   lSql84.addParameters(resolve("%IMAGE%",ESCAPING.NONE),InOutType.IN);
   lSql84.append("image= decode(?,1,?, image),\n");
   lSql84.addParameters(resolve("%VISIBLE%",ESCAPING.NONE),InOutType.IN);
   lSql84.append("visible=?,\n");
   lSql84.addParameters(resolve("%VISIBLE%",ESCAPING.NONE),InOutType.IN);
   lSql84.addParameters(resolve("%LINK_ID%",ESCAPING.NONE),InOutType.IN);
   // LINK_ID changes only for layout 2, the only layout whose form shows the LINK_ID popup.
   lSql84.append("LINK_ID=decode(?,2,?, LINK_ID)\n");
   lSql84.addParameters(resolve("%DASHBOARDITEM_ID%",ESCAPING.NONE),InOutType.IN);
   lSql84.append("WHERE DASHBOARDITEM_ID = ?\n");
lSql84.finish();
}

}

	// ACCEPT and CANCEL both go to the DMODashboardItem dialog for this item; CANCEL writes
	// nothing.
	if(",ACCEPT,CANCEL,".contains("," + getTarget() + ",")) {
{
Redirect lRedirect85 = newRedirect();

lRedirect85.start();
lRedirect85.append("cddid=DMODashboardItem&P_DASHBOARDITEM_ID=" + resolve("%DASHBOARDITEM_ID%",ESCAPING.URL) + "");
lRedirect85.finish();

}
return;
}
    }


    // Language variables
    private static final String[] cLanguages = {null,"nl","en"};
    /**
     * Each row holds a key, then the nl and en text, matching the positions in cLanguages. The
     * numbers used in dialogSection pick rows; row 3, "scherm"/"dialog", labels layout value 2.
     */
    private static final String[][] cTranslations = { 
      {"DMODashboardType.lbl","Weergave:","Weergave:"}
      ,{"DMODashboardOff.lbl","uit","off"}
      ,{"DMODashboardBox.lbl","linkbox","linkbox"}
      ,{"DMODashboardLink.lbl","scherm","dialog"}
      ,{"DMODashboardTitle.lbl","Titel:","Title:"}
      ,{"DMODashboardDescription.lbl","Beschrijving:","Description:"}
      ,{"DMODashboardImage.lbl","Afbeelding:","Image:"}
      ,{"DMODashboardLinks.lbl","Links","Links"}
      ,{"DMODashboardNewLink.lbl","Link toevoegen","Add link"}
      ,{"DMODashboardScherm.lbl","Opent scherm:","Opens dialog:"}
};  
    

}
