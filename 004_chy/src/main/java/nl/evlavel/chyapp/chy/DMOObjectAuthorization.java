/*
 * Builds a screen that lists which users and groups hold permissions on one dmo entity object and
 * lets the user edit them. loadSection runs Assign and Sql steps whose column aliases come back as
 * upper-case %VARIABLES%, and dialogSection then resolves them into diag XML. When the request
 * target is UG_RIGHTS, both sections also load and show the rights of the group in SEL_UG_ID.
 * submitSection handles CMD_APPLY, CMD_DELETE and CMD_DONE by calling dmo_entities.set_permission
 * and redirecting back to this dialog. All three sections first repeat the same role check and
 * language lookup.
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

public class DMOObjectAuthorization extends Dialog {
	/**
	 * Column index into cTranslations, recomputed at the start of each section before any label is
	 * printed.
	 */
	private int iLanguageIdx;
	/**
	 * Comma separated list of roles taken from the "role" annotation; null means the dialog has no
	 * role restriction.
	 */
	private String iAuthRoles;

	/** Logger */
	private static Logger log4j = Log4jUtil.createLogger();

	@Override
	protected void initialize() {
		setLegacyMode(false);
	}

	protected void loadSection() {
		// Role gate: with no annotation every caller passes, otherwise a missing or empty role, or
		// one not in the list, aborts the section with CheyenneAuthorizationException.
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException(
						"Unauthorized for this dialogue. No active role found...");
			} else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException(
						"Unauthorized for this dialogue");
			}
		}

		// Column 0 of cTranslations holds resource keys and columns 1 and 2 hold Dutch and English
		// text, matching the positions in cLanguages.
		iLanguageIdx = getLanguageIdx(cLanguages);

		//Lock Labels
		Assign lockAssign = newAssign();
		lockAssign.setDefault("true");
		lockAssign.start();
		lockAssign.assign("LOCK_LIB", "" + (resolve("%LOCK_LIB%",
				ESCAPING.NONE)) + "");
		lockAssign.assign("LOCK_USERMANAGEMENT", ""
				+ (resolve("%EXTERNAL_USERMANAGEMENT%", ESCAPING.NONE)) + "");
		lockAssign.finish();

		// The request parameters are copied into dialog variables so later steps and the hidden
		// fields can resolve them by name.
		Assign modAssign = newAssign();
		modAssign.start();

		modAssign.assign("P_MOD_ID", "" + (resolve("%P_MOD_ID%", ESCAPING.NONE))
				+ "");
		modAssign.finish();

		Assign objectIdAssign = newAssign();
		objectIdAssign.start();
		objectIdAssign.assign("P_OBJECT_ID", ""
				+ (resolve("%P_OBJECT_ID%", ESCAPING.NONE)) + "");
		objectIdAssign.finish();

		Assign objectNameAssign = newAssign();
		objectNameAssign.start();
		objectNameAssign.assign("P_OBJECT_NAME", ""
				+ (resolve("%P_OBJECT_NAME%", ESCAPING.NONE)) + "");
		objectNameAssign.finish();
		//Model and Object Name and Owner
		Sql modelSql = newSql();
		modelSql.setId("model");
		modelSql.start();
		modelSql.addParameters(resolve("%P_MOD_ID%", ESCAPING.NONE), Sql.InOutType.IN);
		modelSql.append("SELECT e.ENTITY_NAME mod_name, e.owner entity_owner FROM dmo_entity e WHERE entity_id=?\n");
		modelSql.finish();

		// Supplies OBJECT_NAME and OBJECT_OWNER; it must run before ownerSql, which binds
		// %OBJECT_OWNER% as its second parameter.
		Sql objectSql = newSql();
		objectSql.setId("model");
		objectSql.start();
		objectSql.addParameters(resolve("%P_OBJECT_ID%", ESCAPING.NONE), Sql.InOutType.IN);
		objectSql.append("SELECT e.ENTITY_NAME object_name, e.owner object_owner FROM dmo_entity e WHERE entity_id=?\n");
		objectSql.finish();
		
		//Object Owner
		
		Sql ownerSql = newSql();
		ownerSql.setId("ent_owner");
		ownerSql.start();
		ownerSql
				.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
		ownerSql.addParameters(resolve("%OBJECT_OWNER%", ESCAPING.NONE), Sql.InOutType.IN);
		ownerSql
				.append("select ug_name ent_owner_name, displayname ent_owner_displayname, org_name ent_owner_org from table(dmo_authorization.USERBYID(?,CAST (? AS NUMBER )))\n");
		ownerSql.finish();
		//Users and groups with permissions on the object
		Sql userListSql = newSql();
		userListSql.setId("listuser");
		userListSql.start();
		userListSql
				.append("SELECT u.ug_name ug_name, u.displayname, o.org_name, u.ug_id ug_id, u.type ug_type, 'images/icons/' || t.ug_icon ug_icon\n");
		userListSql
				.addParameters(resolve("%P_OBJECT_ID%", ESCAPING.NONE), Sql.InOutType.IN);
		userListSql.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
		userListSql
				.append("FROM dmo_ug u, dmo_ug_type t, TABLE (dmo_entities.get_permissions (CAST(? as number), CAST(? as NUMBER))) p, dmo_organization o\n");
		// p.ug_id != -1 keeps the owner out of this list, because the dialog prints the owner as
		// its own row with item value -1. The outer join (+) keeps users that have no
		// organisation.
		userListSql
				.append("WHERE u.ug_id = p.ug_id AND u.is_active = 1 AND p.ug_id != -1 and u.org_id=o.org_id(+) and t.ug_type_id=u.type\n");
		userListSql
				.append("ORDER BY u.type desc, u.ug_name\n");
		userListSql.finish();
		// Only reached through a user row link that sets target=UG_RIGHTS and SEL_UG_ID; without
		// that target no rights are queried and dialogSection prints no rights panel.
		if (getTarget().equals("UG_RIGHTS")) {
			//Current user
			Sql currentUserSql = newSql();
			currentUserSql.setId("currentuser");
			currentUserSql.start();
			currentUserSql.append("SELECT\n");
			currentUserSql.append("perm_view, perm_add, perm_edit, perm_delete, perm_copy,\n");
			currentUserSql.append("perm_move, perm_permission, perm_document\n");
			currentUserSql
					.addParameters(resolve("%P_OBJECT_ID%", ESCAPING.NONE), Sql.InOutType.IN);
			currentUserSql.addParameters(resolve("%SEL_UG_ID%", ESCAPING.NONE),
					Sql.InOutType.IN);
			currentUserSql
					.append("FROM TABLE (dmo_entities.get_right (CAST(? as number), CAST(? as number))) p\n");
			currentUserSql.finish();

			// Supplies SEL_UG_NAME and SEL_UG_DISPLAYNAME for the rights panel heading.
			Sql selUgSql = newSql();
			selUgSql.setId("sel_ug");
			selUgSql.start();
			selUgSql.addParameters(resolve("%SEL_UG_ID%", ESCAPING.NONE), Sql.InOutType.IN);
			selUgSql.append("select ug_name sel_ug_name, displayname sel_ug_displayname from dmo_ug u where u.ug_id=?\n");
			selUgSql.finish();
		}
	}

	protected void dialogSection() {
		// Same role gate as loadSection, run again because each section is entered separately.
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException(
						"Unauthorized for this dialogue. No active role found...");
			} else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException(
						"Unauthorized for this dialogue");
			}
		}

		iLanguageIdx = getLanguageIdx(cLanguages);

		// The css attribute uses a nested resolve: the value of %cmode% picks the variable name,
		// so a cmode of "web" reads %web_CSS%.
		print("<diag revision=\"$Revision: 1.3 $\" name=\""+cTranslations[0][iLanguageIdx]+": "); print(resolve("%MOD_NAME%")); print("-"); print(resolve("%P_OBJECT_NAME%")); print("\" klantlogo=\""); print(resolve("%COMM_LOGO%")); print("\" id=\""); print(resolve("%cddid%")); print("\" debug=\""); print(resolve("%DD_DIAG_DEBUG%")); print("\" css=\""); print(resolve("%"+resolve("%cmode%")+"_CSS%")); print("\" user=\""); print(resolve("%cusername%")); print("\" base=\""); print(resolve("%DD_PUB_BASE_URL%")); print("/\" sub_base=\""); print(resolve("%DD_SUB_NAME%")); print("\">");
		print("<attrset>");
		print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\""+cTranslations[1][iLanguageIdx]+"\" fspan=\"1\">");
		// The back button returns to DMOObjectInfo for the same model id.
		print("<content>");print(resolve("%DD_URL%"));print("=DMOObjectInfo&amp;P_MOD_ID=");print(resolve("%P_MOD_ID%"));print("</content>");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		print("<attr id=\"FDBACK_OK\" fieldtype=\"label\" subtype=\"feedbackoktext\" fspan=\"2\" align=\"center\">");
		print("<content>");print(resolve("%FEEDBACK_OK%"));print("</content>");
		print("</attr></attrset>");
		print("<attrset>");
		print("<attr id=\"FDBACK_ERROR\" fieldtype=\"label\" subtype=\"feedbackerrortext\" fspan=\"2\" align=\"center\">");
		print("<content>");print(resolve("%FEEDBACK_ERROR%"));print("</content>");
		print("</attr></attrset>");
		//Hidden fields
		print("<attrset>");
		print("<attr fieldtype=\"hidden\" id=\"P_OBJ_ID\">");print("<content>");print(resolve("%P_OBJ_ID%"));print("</content>");print("</attr>");
		print("</attrset>");
		print("<attrset>");
	    print("<attr fieldtype=\"hidden\" id=\"P_MM_ID\">");print("<content>");print(resolve("%P_MM_ID%"));print("</content>");print("</attr>");
	    print("</attrset>");
		print("<attrset>");
		print("<attr fieldtype=\"hidden\" id=\"P_MOD_ID\">");print("<content>");print(resolve("%P_MOD_ID%"));print("</content>");print("</attr>");
		print("<attr fieldtype=\"hidden\" id=\"P_OBJECT_ID\">");print("<content>");print(resolve("%P_OBJECT_ID%"));print("</content>");print("</attr>");
		print("<attr fieldtype=\"hidden\" id=\"P_OBJECT_NAME\">");print("<content>");print(resolve("%P_OBJECT_NAME%"));print("</content>");print("</attr>");
		print("<attr fieldtype=\"hidden\" id=\"SEL_UG_ID\">");print("<content>");print(resolve("%SEL_UG_ID%"));print("</content>");print("</attr>");
		print("</attrset>");
		
		print("<attrset>");
		print("<attr fieldtype=\"whitespace\" lspan=\"1\">");
		print("</attr>");
		print("</attrset>");
		
   	    print("<attrset>");
   	    print("<attr fieldtype=\"thinstripe\" fspan=\"2\">");
   	    print("</attr>");
   	    print("</attrset>");
		
		print("<attrset>");
		print("<attr fieldtype=\"whitespace\" width=\"100%\">");
		print("</attr>");
		print("</attrset>");
		
		print("<attrset>");
		// Fixed owner row first with value -1, then one row per "listuser" record; the header
		// texts come from cTranslations rows 2 to 4, and the last column has no header.
		print("<attr fieldtype=\"table_list\" id=\"D_USER_ID\" width=\"100%\">");
		print("<header>");print(""+cTranslations[2][iLanguageIdx]+"");print("</header>");
		print("<header>");print(""+cTranslations[3][iLanguageIdx]+"");print("</header>");
		print("<header>");print(""+cTranslations[4][iLanguageIdx]+"");print("</header>");
		print("<header>");print("</header>");
		
		print("<item value=\"-1\">");
		
		print("<label image=\"images/icons/user.png\">");
		print("Owner (");print(resolve("%ENT_OWNER_NAME%"));print(")");
		print("</label>");
		
		print("<label>");print(resolve("%ENT_OWNER_DISPLAYNAME%")); print("</label>");
		print("<label>");print(resolve("%ENT_OWNER_ORG%"));print("</label>");
		// The owner is not changed here; its edit link opens DMOObjectSelectOwner with the object
		// and model ids.
		print("<label image=\"images/icons/edit.png\" detailscall=\""); print(resolve("%DD_URL%"));print("=DMOObjectSelectOwner&amp;P_OBJECT_NAME=");print(resolve("%P_OBJECT_NAME%"));print("&amp;P_OBJECT_ID=");print(resolve("%P_OBJECT_ID%"));print("&amp;P_MOD_ID=");print(resolve("%P_MOD_ID%"));print("\">");print(""+cTranslations[5][iLanguageIdx]+"");print("</label>");
		
		print("</item>");
		
		//User loop
		Loop userLoop = newLoop();
		userLoop.setOver("listuser");
		userLoop.start();
		while(userLoop.isTrue()) {
			  print("<item value=\"");print(resolve("%UG_ID%"));print("\">");

			  // The name link reopens this same dialog with SEL_UG_ID set to the row's group and
			  // target=UG_RIGHTS, which turns on the rights queries and the rights panel.
			  print("<label detailscall=\"");print(resolve("%DD_URL%"));print("=DMOObjectAuthorization&amp;P_OBJECT_NAME=");print(resolve("%P_OBJECT_NAME%"));print("&amp;P_OBJECT_ID=");print(resolve("%P_OBJECT_ID%"));print("&amp;P_MOD_ID=");print(resolve("%P_MOD_ID%"));print("&amp;SEL_UG_ID=");print(resolve("%UG_ID%"));print("&amp;target=UG_RIGHTS\" image=\"");print(resolve("%UG_ICON%"));print("\">");print(resolve("%UG_NAME%"));print("</label>");
			  print("<label>");print(resolve("%DISPLAYNAME%"));print("</label>");
			  print("<label>");print(resolve("%ORG_NAME%"));print("</label>");
			  // details_sub_call CMD_DELETE submits with target CMD_DELETE; submitSection reads
			  // %D_USER_ID% to find which row to clear.
			  print("<label image=\"images/icons/delete.png\" details_sub_call=\"CMD_DELETE\">");print(""+cTranslations[6][iLanguageIdx]+"");print("</label>");
			  print("</item>");
			}
        userLoop.finish();
		
		print("</attr>");
		print("</attrset>");
		
		
		print("<attrset>");
		// Adding a user or group happens in DMOObjectAuthorizationAdd, which receives the object
		// and model ids.
		print("<attr fieldtype=\"hard_url_button\" id=\"CMD_ADD\" button_label=\""+cTranslations[7][iLanguageIdx]+"\" fspan=\"1\">");
		print("<content>");print(resolve("%DD_URL%"));print("=DMOObjectAuthorizationAdd&amp;P_OBJECT_NAME=");print(resolve("%P_OBJECT_NAME%"));print("&amp;P_MOD_ID=");print(resolve("%P_MOD_ID%"));print("&amp;P_OBJECT_ID=");print(resolve("%P_OBJECT_ID%"));print("</content>");
		print("</attr>");
		print("</attrset>");
		
		
		
		// Rights panel for the group chosen in SEL_UG_ID, using the values loaded by the matching
		// UG_RIGHTS branch in loadSection.
		if (getTarget().equals("UG_RIGHTS")) {
			
	   	  	print("<attrset>");
			print("<attr fieldtype=\"whitespace\" width=\"100%\">");
			print("</attr>");
			print("</attrset>");
			
	   	    print("<attrset>");
	   	    print("<attr fieldtype=\"thinstripe\" width=\"100%\">");
	   	    print("</attr>");
	   	    print("</attrset>");
			
	   	    print("<attrset>");
            print("<attr fieldtype=\"label\" width=\"100%\" label=\""+cTranslations[8][iLanguageIdx]+": "); print(resolve("%SEL_UG_DISPLAYNAME%"));print(" ("); print(resolve("%SEL_UG_NAME%")); print(")\" class=\"header\">");
            print("</attr>");
            print("</attrset>");
            
	   	    print("<attrset>");
	   	    // Item values are distinct powers of two, so any selection adds up to a unique bit
	   	    // mask; View plus Edit gives 1 + 4 = 5.
	   	    print("<attr fieldtype=\"table_multi_sel\" id=\"D_RIGHT_ID\" width=\"100%\">");
	   	    print("<header>");print(""+cTranslations[9][iLanguageIdx]+"");print("</header>");
	   	    print("<item value=\"" + "1" + "\">");
	   	    print("<label>"); print("View"); print("</label>");
	   	    print("</item>");
	   	    print("<item value=\"" + "2" + "\">");
	   	    print("<label>"); print("Add"); print("</label>");
	   	    print("</item>");
	   	    print("<item value=\"" + "4" + "\">");
	   	    print("<label>"); print("Edit"); print("</label>");
	   	    print("</item>");
	   	    print("<item value=\"" + "8" + "\">");
	   	    print("<label>"); print("Delete"); print("</label>");
	   	    print("</item>");
	   	    print("<item value=\"" + "16" + "\">");
	   	    print("<label>"); print("Copy"); print("</label>");
	   	    print("</item>");
	   	    print("<item value=\"" + "32" + "\">");
	   	    print("<label>"); print("Move"); print("</label>");
	   	    print("</item>");
	   	    print("<item value=\"" + "64" + "\">");
	   	    print("<label>"); print("Permission"); print("</label>");
	   	    print("</item>");
	   	    print("<item value=\"" + "128" + "\">");
	   	    print("<label>"); print("Documents"); print("</label>");
	   	    print("</item>");
	   	    // The eight content values follow the item order View to Documents, so each PERM_*
	   	    // column sets the selected state of its own item.
	   	    print("<content>"); print(resolve("%PERM_VIEW%")); print("</content>");
	   	    print("<content>"); print(resolve("%PERM_ADD%")); print("</content>");
	   	    print("<content>"); print(resolve("%PERM_EDIT%")); print("</content>");
	   	    print("<content>"); print(resolve("%PERM_DELETE%")); print("</content>");
	   	    print("<content>"); print(resolve("%PERM_COPY%")); print("</content>");
	   	    print("<content>"); print(resolve("%PERM_MOVE%")); print("</content>");
	   	    print("<content>"); print(resolve("%PERM_PERMISSION%")); print("</content>");
	   	    print("<content>"); print(resolve("%PERM_DOCUMENT%")); print("</content>");
	   	    print("</attr>");
	   	    print("</attrset>");
	   	    
	   	    print("<attrset>");
	   	    // Apply stores the mask and redisplays the panel; Done closes the panel without
	   	    // saving.
	   	    print("<attr id=\"CMD_APPLY\" fieldtype=\"submit_button\" button_label=\"Apply\" fspan=\"1\">");
	   	    print("</attr>");
	   	    print("<attr id=\"CMD_DONE\" fieldtype=\"submit_button\" button_label=\"Done\" fspan=\"1\">");
	   	    print("</attr>");
	  	    print("</attrset>");
		}
		
		print("</diag>");
	}
	
	
	protected void submitSection() {
		// Same role gate as the other sections.
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException(
						"Unauthorized for this dialogue. No active role found...");
			} else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException(
						"Unauthorized for this dialogue");
			}
		}
	
		iLanguageIdx = getLanguageIdx(cLanguages);
	
		// Each item checked in D_RIGHT_ID adds its value, so View, Edit and Documents give 1 + 4 +
		// 128 = 133. Nothing checked leaves the mask at 0. A value that is not a number makes
		// parseLong throw NumberFormatException.
		if (getTarget().equals("CMD_APPLY")) {
			// Sum the selected right values into a permission bit mask
			Loop rightLoop = newLoop();
			rightLoop.setOver("D_RIGHT_ID");
			rightLoop.start();
			long lPermMask = 0;
		    while (rightLoop.isTrue()) {
				lPermMask += Long.parseLong(resolve("%D_RIGHT_ID%", ESCAPING.NONE).trim());
				// Stores the running total in permmask on each pass, so after the loop it holds
				// the full mask; with no selection the loop body never runs.
				Assign permAssign = newAssign();
				permAssign.setDefault("0");
				permAssign.start();
				permAssign.assign("permmask", "" + lPermMask);
			    permAssign.finish();
			}
		    rightLoop.finish();
		    
			// PL/SQL block whose binds follow the ? order: the mask is cast into perm, then the
			// object id, the selected group and the OUT P_RESULT go to set_permission, and
			// PERM_DEBUG receives perm afterwards.
			Sql permSql = newSql();
			permSql.start();
			permSql.append("DECLARE\n");
			permSql.append("perm number;\n");
			permSql.append("BEGIN\n");
			permSql.addParameters(String.valueOf(lPermMask), Sql.InOutType.IN);
			permSql.append("perm := CAST(? AS NUMBER);\n");
			permSql.addParameters(resolve("%P_OBJECT_ID%", ESCAPING.NONE), Sql.InOutType.IN);
			permSql.addParameters(resolve("%SEL_UG_ID%", ESCAPING.NONE), Sql.InOutType.IN);
			permSql.addParameters("P_RESULT", Sql.InOutType.OUT);
			permSql.append("DMO_ENTITIES.set_permission(?,?,perm,?);\n");
			permSql.addParameters("PERM_DEBUG", Sql.InOutType.OUT);
			permSql.append("?:=perm;\n");
			permSql.append("END;\n");
			permSql.finish();
		    
			// Redirects back with target=UG_RIGHTS and the same SEL_UG_ID, so the panel reloads
			// with the stored rights; the return stops the delete and done branches from running.
			Redirect applyRedirect = newRedirect();
			applyRedirect.start();
			applyRedirect.append("cddid=DMOObjectAuthorization" + "&" + 
					"P_OBJECT_NAME=" + resolve("%P_OBJECT_NAME%", ESCAPING.URL) + "&" + 
					"P_OBJECT_ID=" + resolve("%P_OBJECT_ID%", ESCAPING.URL) + "&" + 
					"P_MOD_ID=" + resolve("%P_MOD_ID%", ESCAPING.URL) + "&" + 
					"SEL_UG_ID=" + resolve("%SEL_UG_ID%", ESCAPING.URL) + "&" + 
					"target=UG_RIGHTS");
			applyRedirect.finish();
			return;
		}
	
		//DELETE
		if(",CMD_DELETE,".contains(","+getTarget()+",")){
			Sql deleteSql = newSql();
			deleteSql.start();
			deleteSql.append("BEGIN\n");
			deleteSql.addParameters(resolve("%P_OBJECT_ID%", ESCAPING.NONE), Sql.InOutType.IN);
			deleteSql.addParameters(resolve("%D_USER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
			deleteSql.addParameters("P_RESULT", Sql.InOutType.OUT);
			deleteSql.append("dmo_entities.set_permission(?,sanatizenumber(replace(?, '-1')),0,?);\n");
			deleteSql.append("END;\n");
			deleteSql.finish();
		 }
		
		// Shared by delete and done: the redirect leaves out SEL_UG_ID and target, so the dialog
		// comes back with only the list. Any other target falls through and does nothing.
		if(",CMD_DELETE,CMD_DONE,".contains(","+getTarget()+",")){
			Redirect deleteRedirect = newRedirect();
			deleteRedirect.start();
			deleteRedirect.append("cddid=DMOObjectAuthorization" + "&" + 
					"P_OBJECT_NAME=" + resolve("%P_OBJECT_NAME%", ESCAPING.URL) + "&" + 
					"P_MOD_ID=" + resolve("%P_MOD_ID%", ESCAPING.URL) + "&" + 
					"P_OBJECT_ID=" + resolve("%P_OBJECT_ID%", ESCAPING.URL) + "");
			deleteRedirect.finish();
			return;
		 }
		
		
		
	}
	//Translations
	private static final String[] cLanguages = { null, "nl", "en" };

	/**
	 * One row per label and one column per cLanguages entry; dialogSection refers to the rows by
	 * their fixed indexes 0 to 9.
	 */
	private static final String[][] cTranslations = {
	  { "DMOObjectAuthorization.cap", "DMOObjectAuthorization.cap", "DMOObjectAuthorization.cap" },
	  { "DMOBack.btn", "Terug", "Back" },
	  { "DMOUsername.lbl", "Gebruikersnaam", "Username" },
	  { "DMONickname.lbl", "Verkorte naam", "Nickname" },
	  { "DMOOrganizationName.lbl", "Organisatie", "Organization" },
	  { "DMOChange.btn", "Wijzigen", "Change" },
	  { "DMODelete.btn", "Verwijderen", "Delete" },
	  { "DMOAdd.btn", "Toevoegen", "Add" },
	  { "DMORightsFor.lbl","Rechten voor","Right for" },
	  { "DMORightName.lbl","Permissie naam","Permission name" }
	  };	
}
