/*
 * Renders and updates the permission list of one process entity, identified by P_PRC_ID. Each
 * section first checks the caller's role against the dialog's "role" annotation. loadSection then
 * sets variables and declares the named queries that feed the XML which dialogSection prints. The
 * table lists the entity owner and each user group holding rights. When the target is UG_RIGHTS,
 * an extra query loads one selected group's rights as eight checkboxes. submitSection saves the
 * checked rights as a bit mask, or clears a group's rights, and then redirects back to this
 * dialog.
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

public class PRCProcessAuthorization extends Dialog {

	/**
	 * Column index into cTranslations, set at the start of each section from cLanguages.
	 */
	private int iLanguageIdx;
	/**
	 * Comma-separated role names read from the "role" annotation, or null when the dialog does not
	 * restrict access by role.
	 */
	private String iAuthRoles;

	/**
	 * One logger shared by all instances, used only to trace the role check.
	 */
	private static Logger log4j = Log4jUtil.createLogger();

	@Override
	protected void initialize() {
		this.setLegacyMode(false);
	}

	@Override
	protected void loadSection() {

		// The same role check opens every section, so a request that reaches any of them directly
		// is still refused. The list is wrapped in commas so that only a whole name matches: with
		// roles "admin,editor", the role "edit" looks for ",edit," in ",admin,editor," and fails.
		iAuthRoles = getAnnotation("role"); 
		if (iAuthRoles != null) {
			String lRole = getRole();
			
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			
			// A null or empty role is refused with its own message before the list is searched.
			if ( lRole == null || lRole.equals("") ) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			} else if ( ! ("," + iAuthRoles + ",").contains("," + lRole + ",") ) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		// The index returned here picks the column in every cTranslations row, so the three
		// entries of cLanguages and each row's three strings must stay aligned.
		iLanguageIdx = getLanguageIdx(cLanguages);

		Assign lockAssign = newAssign(); 
		lockAssign.setDefault("true");
		lockAssign.start(); 
		// Both lock variables are copied from configuration variables, with "true" as the default.
		lockAssign.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%",ESCAPING.NONE) + ""); 
		lockAssign.assign("LOCK_USERMANAGEMENT", "" + resolve("%EXTERNAL_USERMANAGEMENT%",ESCAPING.NONE) + ""); 
		lockAssign.finish();

		Assign pidAssign = newAssign(); 
		// P_PRC_ID falls back to the context value ctxP_PRC_ID as its default. It must be set
		// before the queries below bind it.
		pidAssign.setDefault("" + resolve("%ctxP_PRC_ID%",ESCAPING.NONE) + ""); 
		pidAssign.start(); 
		pidAssign.assign("P_PRC_ID", "" + resolve("%P_PRC_ID%",ESCAPING.NONE) + ""); 
		pidAssign.finish();

		// Column aliases become the variables read later, e.g. mod_name as %MOD_NAME% in the
		// dialog title. entity_owner feeds the next query as %ENTITY_OWNER%, so this query has to
		// come first.
		Sql modelSql = newSql(); 
		modelSql.setId("model");
		modelSql.start(); 
		modelSql.addParameters(resolve("%P_PRC_ID%",ESCAPING.NONE), Sql.InOutType.IN);
		modelSql.append("SELECT e.ENTITY_NAME mod_name, e.owner entity_owner FROM dmo_entity e WHERE entity_id=?\n");
		modelSql.finish(); 

		Sql entOwnerSql = newSql(); 
		entOwnerSql.setId("ent_owner");
		entOwnerSql.start(); 
		entOwnerSql.addParameters(resolve("%THIS_USER_ID%",ESCAPING.NONE), Sql.InOutType.IN);
		entOwnerSql.addParameters(resolve("%ENTITY_OWNER%",ESCAPING.NONE), Sql.InOutType.IN);
		// Looks up the owner's name, display name and organisation for the fixed "Owner" row of
		// the table. The current user id is passed as the first argument.
		entOwnerSql.append("select ug_name ent_owner_name, displayname ent_owner_displayname, org_name ent_owner_org from table(dmo_authorization.USERBYID(?,?))\n");
		entOwnerSql.finish(); 

		Sql listUserSql = newSql(); 
		listUserSql.setId("listuser");
		listUserSql.start(); 
		listUserSql.append("SELECT u.ug_name ug_name, u.displayname, o.org_name, u.ug_id ug_id, u.type ug_type, 'images/icons/' || t.ug_icon ug_icon\n");
		// Parameters are bound in the order of the ? marks, so the process id comes before the
		// user id here, matching the get_permissions argument order.
		listUserSql.addParameters(resolve("%P_PRC_ID%",ESCAPING.NONE), Sql.InOutType.IN);
		listUserSql.addParameters(resolve("%THIS_USER_ID%",ESCAPING.NONE), Sql.InOutType.IN);
		listUserSql.append("FROM dmo_ug u, dmo_ug_type t, TABLE (dmo_entities.get_permissions (CAST(? as number), CAST(? as NUMBER))) p, dmo_organization o\n");
		// Rows with ug_id -1 are left out because the owner is printed separately as item -1. The
		// (+) outer join keeps groups that have no organisation, and only active groups are
		// listed.
		listUserSql.append("WHERE u.ug_id = p.ug_id AND u.is_active = 1 AND p.ug_id != -1 and u.org_id=o.org_id(+) and t.ug_type_id=u.type\n");
		listUserSql.append("ORDER BY u.type desc, u.ug_name\n");
		listUserSql.finish(); 
	
		// The UG_RIGHTS target is set by the detail link of a group row. Only then are that
		// group's current rights and name loaded for the rights panel.
		if (getTarget().equals("UG_RIGHTS")) {
	
			Sql currentUserSql = newSql(); 
			currentUserSql.setId("currentuser");
			currentUserSql.start(); 
			currentUserSql.append("SELECT\n");
			currentUserSql.append("perm_view, perm_add, perm_edit, perm_delete, perm_copy,\n");
			currentUserSql.append("perm_move, perm_permission, perm_document\n");
			// The function returns one row whose perm_* columns fill the eight <content> values of
			// the rights checkbox table.
			currentUserSql.addParameters(resolve("%P_PRC_ID%",ESCAPING.NONE), Sql.InOutType.IN);
			currentUserSql.addParameters(resolve("%SEL_UG_ID%",ESCAPING.NONE), Sql.InOutType.IN);
			currentUserSql.append("FROM TABLE (dmo_entities.get_right (CAST(? as number), CAST(? as number))) p\n");
			currentUserSql.finish(); 

			Sql selUgSql = newSql(); 
			selUgSql.setId("sel_ug");
			selUgSql.start(); 
			selUgSql.addParameters(resolve("%SEL_UG_ID%",ESCAPING.NONE), Sql.InOutType.IN);
			selUgSql.append("select ug_name sel_ug_name, displayname sel_ug_displayname from dmo_ug u where u.ug_id=?\n");
			selUgSql.finish(); 
		}
	}

	@Override
	protected void dialogSection() {

		iAuthRoles = getAnnotation("role"); 
		if (iAuthRoles != null) {
			String lRole = getRole();
			
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			
			if ( lRole == null || lRole.equals("") ) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			} else if ( ! ("," + iAuthRoles + ",").contains("," + lRole + ",") ) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		iLanguageIdx=getLanguageIdx(cLanguages);
		// The title joins the translated caption with the model name from the "model" query.
		print( "<diag revision=\"$Revision: 1.3 $\" name=\"" + cTranslations[0][iLanguageIdx] + ": ");
		print(resolve("%MOD_NAME%"));
		print( "\" klantlogo=\"");
		print(resolve("%COMM_LOGO%"));
		print( "\" id=\"");
		print(resolve("%cddid%"));
		print( "\" debug=\"");
		print(resolve("%DD_DIAG_DEBUG%"));
		print( "\" css=\"");
		// Two-step lookup: cmode is resolved first, and its value names the CSS variable. With
		// cmode "X", this prints %X_CSS%.
		print(resolve("%" + resolve("%cmode%") + "_CSS%"));
		print( "\" user=\"");
		print(resolve("%cusername%"));
		print( "\" base=\"");
		print(resolve("%DD_PUB_BASE_URL%"));
		print( "/\" sub_base=\"");
		print(resolve("%DD_SUB_NAME%"));
		print( "\">");
		print( "<attrset>");
		print( "<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" + cTranslations[1][iLanguageIdx] + "\" fspan=\"1\">");
		print( "<content>");
		print(resolve("%DD_URL%"));
		print( "=PRCProcessInfo&amp;P_PRC_ID=");
		print(resolve("%P_PRC_ID%"));
		print( "</content>");
		print( "</attr>");
		print( "</attrset>");
		print( "<attrset>");
		print( "<attr id=\"FDBACK_OK\" fieldtype=\"label\" subtype=\"feedbackoktext\" fspan=\"2\" align=\"center\">");
		print( "<content>");
		print(resolve("%FEEDBACK_OK%"));
		print( "</content>");
		print( "</attr>");
		print( "</attrset>");
		print( "<attrset>");
		print( "<attr id=\"FDBACK_ERROR\" fieldtype=\"label\" subtype=\"feedbackerrortext\" fspan=\"2\" align=\"center\">");
		print( "<content>");
		print(resolve("%FEEDBACK_ERROR%"));
		print( "</content>");
		print( "</attr>");
		print( "</attrset>");
		print( "<attrset>");
		// The hidden fields post P_PRC_ID and SEL_UG_ID back with the form, so submitSection can
		// bind them.
		print( "<attr fieldtype=\"hidden\" id=\"P_PRC_ID\">");
		print( "<content>");
		print(resolve("%P_PRC_ID%"));
		print( "</content>");
		print( "</attr>");
		print( "<attr fieldtype=\"hidden\" id=\"SEL_UG_ID\">");
		print( "<content>");
		print(resolve("%SEL_UG_ID%"));
		print( "</content>");
		print( "</attr>");
		print( "</attrset>");
		print( "<attrset>");
		print( "<attr fieldtype=\"whitespace\" lspan=\"1\">");
		print( "</attr>");
		print( "</attrset>");
		print( "<attrset>");
		print( "<attr fieldtype=\"thinstripe\" fspan=\"2\">");
		print( "</attr>");
		print( "</attrset>");
		print( "<attrset>");
		print( "<attr fieldtype=\"whitespace\" lspan=\"2\">");
		print( "</attr>");
		print( "</attrset>");
		print( "<attrset>");
		print( "<attr fieldtype=\"table_list\" id=\"D_USER_ID\" fspan=\"2\">");
		print( "<header>");
		print(cTranslations[2][iLanguageIdx]);
		print( "</header>");
		print( "<header>");
		print(cTranslations[3][iLanguageIdx]);
		print( "</header>");
		print( "<header>");
		print(cTranslations[4][iLanguageIdx]);
		print( "</header>");
		print( "<header>");
		print( "</header>");
		// Fixed first row for the entity owner. Its value -1 matches the id the list query leaves
		// out, and its edit link opens PRCProcessSelectOwner rather than the rights panel.
		print( "<item value=\"-1\">");
		print( "<label image=\"images/icons/user.png\">");
		print( "Owner (");
		print(resolve("%ENT_OWNER_NAME%"));
		print( ")");
		print( "</label>");
		print( "<label>");
		print(resolve("%ENT_OWNER_DISPLAYNAME%"));
		print( "</label>");
		print( "<label>");
		print(resolve("%ENT_OWNER_ORG%"));
		print( "</label>");
		print( "<label image=\"images/icons/edit.png\" detailscall=\"");
		print(resolve("%DD_URL%"));
		print( "=PRCProcessSelectOwner&amp;P_PRC_ID=");
		print(resolve("%P_PRC_ID%"));
		print( "\">");
		print(cTranslations[5][iLanguageIdx]);
		print( "</label>");
		print( "</item>");

		// One item per row of the "listuser" query. Inside the loop, %UG_ID%, %UG_NAME% and the
		// other variables resolve to the current row's columns.
		Loop listUserLoop = newLoop(); 
		listUserLoop.setOver("listuser");
		listUserLoop.start(); 
		while(listUserLoop.isTrue()) { 
			print( "<item value=\"");
			print(resolve("%UG_ID%"));
			print( "\">");
			// The name link reloads this dialog with target UG_RIGHTS and the row's group as
			// SEL_UG_ID, which opens the rights panel below the list.
			print( "<label detailscall=\"");
			print(resolve("%DD_URL%"));
			print( "=");
			print(resolve("%cddid%"));
			print( "&amp;P_PRC_ID=");
			print(resolve("%P_PRC_ID%"));
			print( "&amp;SEL_UG_ID=");
			print(resolve("%UG_ID%"));
			print( "&amp;target=UG_RIGHTS\" image=\"");
			print(resolve("%UG_ICON%"));
			print( "\">");
			print(resolve("%UG_NAME%"));
			print( "</label>");
			print( "<label>");
			print(resolve("%DISPLAYNAME%"));
			print( "</label>");
			print( "<label>");
			print(resolve("%ORG_NAME%"));
			print( "</label>");
			// The delete label triggers the CMD_DELETE submit. The deleted group is then read back
			// as D_USER_ID, the id of this table, from the item value.
			print( "<label image=\"images/icons/delete.png\" details_sub_call=\"CMD_DELETE\">");
			print(cTranslations[6][iLanguageIdx]);
			print( "</label>");
			print( "</item>");
		}
		listUserLoop.finish(); 
		print( "</attr>");
		print( "</attrset>");
		print( "<attrset>");
		print( "<attr fieldtype=\"hard_url_button\" id=\"CMD_ADD\" button_label=\"" + cTranslations[7][iLanguageIdx] + "\" fspan=\"1\">");
		print( "<content>");
		print(resolve("%DD_URL%"));
		print( "=PRCProcessAuthorizationAdd&amp;P_PRC_ID=");
		print(resolve("%P_PRC_ID%"));
		print( "</content>");
		print( "</attr>");
		print( "</attrset>");

		if (getTarget().equals("UG_RIGHTS")) {

			print( "<attrset>");
			print( "<attr fieldtype=\"whitespace\" lspan=\"1\">");
			print( "</attr>");
			print( "</attrset>");
			print( "<attrset>");
			print( "<attr fieldtype=\"thinstripe\" fspan=\"2\">");
			print( "</attr>");
			print( "</attrset>");
			print( "<attrset>");
			print( "<attr fieldtype=\"label\" fspan=\"2\" label=\"" + cTranslations[8][iLanguageIdx] + ": ");
			print(resolve("%SEL_UG_DISPLAYNAME%"));
			print( " (");
			print(resolve("%SEL_UG_NAME%"));
			print( ")\" class=\"header\">");
			print( "</attr>");
			print( "</attrset>");
			print( "<attrset>");
			// The item values are bit weights 1 to 128, one per right. submitSection adds the
			// checked ones into a single mask.
			print( "<attr fieldtype=\"table_multi_sel\" id=\"D_RIGHT_ID\" fspan=\"2\">");
			print( "<header>");
			print(cTranslations[9][iLanguageIdx]);
			print( "</header>");
			print( "<item value=\"1\">");
			print( "<label>");
			print( "View");
			print( "</label>");
			print( "</item>");
			print( "<item value=\"2\">");
			print( "<label>");
			print( "Add");
			print( "</label>");
			print( "</item>");
			print( "<item value=\"4\">");
			print( "<label>");
			print( "Edit");
			print( "</label>");
			print( "</item>");
			print( "<item value=\"8\">");
			print( "<label>");
			print( "Delete");
			print( "</label>");
			print( "</item>");
			print( "<item value=\"16\">");
			print( "<label>");
			print( "Copy");
			print( "</label>");
			print( "</item>");
			print( "<item value=\"32\">");
			print( "<label>");
			print( "Move");
			print( "</label>");
			print( "</item>");
			print( "<item value=\"64\">");
			print( "<label>");
			print( "Permission");
			print( "</label>");
			print( "</item>");
			print( "<item value=\"128\">");
			print( "<label>");
			print( "Documents");
			print( "</label>");
			print( "</item>");
			// The eight contents follow the item order, View through Documents, and give each
			// checkbox its stored state.
			print( "<content>");
			print(resolve("%PERM_VIEW%"));
			print( "</content>");
			print( "<content>");
			print(resolve("%PERM_ADD%"));
			print( "</content>");
			print( "<content>");
			print(resolve("%PERM_EDIT%"));
			print( "</content>");
			print( "<content>");
			print(resolve("%PERM_DELETE%"));
			print( "</content>");
			print( "<content>");
			print(resolve("%PERM_COPY%"));
			print( "</content>");
			print( "<content>");
			print(resolve("%PERM_MOVE%"));
			print( "</content>");
			print( "<content>");
			print(resolve("%PERM_PERMISSION%"));
			print( "</content>");
			print( "<content>");
			print(resolve("%PERM_DOCUMENT%"));
			print( "</content>");
			print( "</attr>");
			print( "</attrset>");
			print( "<attrset>");
			// Apply saves and returns to the same group's panel. Done returns to the plain list.
			print( "<attr id=\"CMD_APPLY\" fieldtype=\"submit_button\" button_label=\"Apply\" fspan=\"1\">");
			print( "</attr>");
			print( "<attr id=\"CMD_DONE\" fieldtype=\"submit_button\" button_label=\"Done\" fspan=\"1\">");
			print( "</attr>");
			print( "</attrset>");
		}
		print( "</diag>");
	}

	@Override
	protected void submitSection() {

		iAuthRoles = getAnnotation("role"); 
		if (iAuthRoles != null) {
			String lRole = getRole();
			
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			
			if ( lRole == null || lRole.equals("") ) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			} else if ( ! ("," + iAuthRoles + ",").contains("," + lRole + ",") ) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		iLanguageIdx=getLanguageIdx(cLanguages);
		// Sum the checked bit weights. With View, Edit and Delete checked, the mask is 1 + 4 + 8 =
		// 13. With nothing checked the loop never runs, and the mask stays 0, which clears all
		// rights.
		if (getTarget().equals("CMD_APPLY")) {

			// build up the permission mask as the sum of the selected right values
			int lPermMask = 0;
			Loop rightLoop = newLoop(); 
			rightLoop.setOver("D_RIGHT_ID");
			rightLoop.start(); 
			while(rightLoop.isTrue()) { 

				// Each selected value is parsed as an int, so a non-numeric value throws
				// NumberFormatException and nothing is saved.
				lPermMask += Integer.parseInt(resolve("%D_RIGHT_ID%",ESCAPING.NONE).trim());

				// The running total is written to permmask on every pass, so after the loop it
				// holds the full mask.
				Assign permAssign = newAssign(); 
				permAssign.setDefault("0");
				permAssign.start(); 
				permAssign.assign("permmask", "" + lPermMask); 
				permAssign.finish();

			}
			rightLoop.finish(); 

			Sql setPermSql = newSql(); 
			setPermSql.start(); 
			setPermSql.append("DECLARE\n");
			setPermSql.append("perm number;\n");
			setPermSql.append("BEGIN\n");
			// Parameters are added in the order the ? marks appear in the block: mask, process id,
			// group id, the P_RESULT output, and the PERM_DEBUG output that returns the mask
			// passed in.
			setPermSql.addParameters(String.valueOf(lPermMask), Sql.InOutType.IN);
			setPermSql.append("perm :=CAST(? as number);\n");
			setPermSql.addParameters(resolve("%P_PRC_ID%",ESCAPING.NONE), Sql.InOutType.IN);
			setPermSql.addParameters(resolve("%SEL_UG_ID%",ESCAPING.NONE), Sql.InOutType.IN);
			setPermSql.addParameters("P_RESULT", Sql.InOutType.OUT);
			setPermSql.append("DMO_ENTITIES.set_permission(?,?,perm,?);\n");
			setPermSql.addParameters("PERM_DEBUG", Sql.InOutType.OUT);
			setPermSql.append("?:=perm;\n");
			setPermSql.append("END;\n");
			setPermSql.finish(); 

			// Redirect back to this dialog with the same group and target UG_RIGHTS, so the panel
			// shows the rights just stored.
			Redirect applyRedirect = newRedirect(); 
			applyRedirect.start(); 
			applyRedirect.append("cddid=PRCProcessAuthorization&P_PRC_ID=" + resolve("%P_PRC_ID%",ESCAPING.URL) + "&SEL_UG_ID=" + resolve("%SEL_UG_ID%",ESCAPING.URL) + "&target=UG_RIGHTS");
			applyRedirect.finish();

			// Stop here so no later branch runs after the redirect.
			return;
		}
		// Deleting sets the group's mask to 0 through the same procedure used by Apply. D_USER_ID
		// is the group id carried by the clicked row.
		if (",CMD_DELETE,".contains("," + getTarget() + ",")) {
	
			Sql deleteSql = newSql(); 
			deleteSql.start(); 
			deleteSql.append("BEGIN\n");
			deleteSql.addParameters(resolve("%P_PRC_ID%",ESCAPING.NONE), Sql.InOutType.IN);
			deleteSql.addParameters(resolve("%D_USER_ID%",ESCAPING.NONE), Sql.InOutType.IN);
			deleteSql.addParameters("P_RESULT", Sql.InOutType.OUT);
			deleteSql.append("dmo_entities.set_permission(?,?,0,?);\n");
			deleteSql.append("END;\n");
			deleteSql.finish(); 

		}
		// CMD_DELETE appears in both lists, so a delete also falls through to this redirect. A
		// target matching no branch ends the submit without a redirect.
		if (",CMD_DELETE,CMD_DONE,".contains("," + getTarget() + ",")) {
	
			Redirect doneRedirect = newRedirect(); 
			doneRedirect.start(); 
			// Returns to the list view without SEL_UG_ID or a target, which closes the rights
			// panel.
			doneRedirect.append("cddid=PRCProcessAuthorization&P_PRC_ID=" + resolve("%P_PRC_ID%",ESCAPING.URL) + "");
			doneRedirect.finish();

			return;
		}
	}

	/**
	 * Rows are indexed by position in the printing code, from caption (0) to permission-name
	 * header (9). Each row holds three strings in the order used by the language index.
	 */
	private final static String cTranslations[][] = {
		{"PRCProcessAuthorization.cap", "Autoriseer proces", "Authorize process"},
		{"DMOBack.btn", "Terug", "Back"},
		{"DMOUsername.lbl", "Gebruikersnaam", "Username"},
		{"DMONickname.lbl", "Verkorte naam", "Nickname"},
		{"DMOOrganizationName.lbl", "Organisatie", "Organization"},
		{"DMOChange.btn", "Wijzigen", "Change"},
		{"DMODelete.btn", "Verwijderen", "Delete"},
		{"DMOAdd.btn", "Toevoegen", "Add"},
		{"DMORightsFor.lbl", "Rechten voor", "Right for"},
		{"DMORightName.lbl", "Permissie naam", "Permission name"}
	};

	/**
	 * The three entries here match, by position, the three strings in each cTranslations row.
	 */
	private final static String cLanguages[] = { null,"nl","en"};
}
