/*
 * Builds a dialog that lists the user groups holding permissions on one model, lets the user edit
 * one group's permission bits, and lets the user remove a group. loadSection runs named queries
 * (model, ent_owner, listuser, and, for target UG_RIGHTS, currentuser and sel_ug), and
 * dialogSection prints XML markup that reads their values through %NAME% placeholders.
 * submitSection handles CMD_APPLY by summing the ticked bit values into a mask and storing it. It
 * handles CMD_DELETE by setting the group's permission to 0, and CMD_APPLY, CMD_DELETE and
 * CMD_DONE each end in a redirect back to this dialog. Every section first repeats the same role
 * check against the "role" annotation and resolves the language index.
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
 * <p>
 * Configure authorization for model.
 *</p>
 * <p>
 * Revision $Revision: 1.11 $
 *</p>
 */
public class DMOModelAuthorization extends Dialog {

	//---- Attributes -----------------------------------------------
	/**
	 * Language index.
	 * The cLanguages array contains all supported languages of the dialog. The iLanguageIdx
	 * contains the index for the selected language.
	 */
	private int iLanguageIdx;
	/**
	 * Authorized roles
	 */
	private String iAuthRoles;
	/**
	 * Log4J logger.
	 */
	private static Logger log4j=Log4jUtil.createLogger();

	
	//---- Initialization -------------------------------------------
	protected void initialize() {
		setLegacyMode(false);
	}
	
	//---- Protected methods ----------------------------------------
	protected void loadSection() {
		//Authorization
		iAuthRoles=getAnnotation("role");
		// A null "role" annotation means the dialog has no role restriction. Otherwise the current
		// role must match one entry of the comma-separated list exactly. Both sides are wrapped in
		// commas, so with roles "admin,editor" the role "edit" gives ",edit,", which is not found
		// in ",admin,editor,". Spaces count as well: "admin, editor" does not admit "editor".
		if (iAuthRoles!=null) {
			String lRole=getRole();
			log4j.info("Current role: "+getRole());
			log4j.info("Required roles: "+iAuthRoles);
			// An empty role is rejected before the list test. A list with an empty entry, such as
			// "a,,b", would otherwise contain ",," and let an empty role through.
			if (lRole==null || lRole.equals("")){
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			} else if (!(","+iAuthRoles+",").contains(","+lRole+",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}			
		//Retrieve language index
		iLanguageIdx=getLanguageIdx(cLanguages);
		//Initializing the variables
		{
			Assign lAssign1=newAssign();
			lAssign1.setDefault("true");
			lAssign1.start();
			lAssign1.assign("LOCK_LIB",""+resolve("%LOCK_LIB%",ESCAPING.NONE)+"");
			lAssign1.assign("LOCK_USERMANAGEMENT",""+resolve("%EXTERNAL_USERMANAGEMENT%",ESCAPING.NONE)+"");
			lAssign1.finish();
		}
		{
			Assign lAssign2=newAssign();
			lAssign2.start();
			lAssign2.assign("P_MOD_ID",""+resolve("%P_MOD_ID%",ESCAPING.NONE)+"");
			lAssign2.finish();
		}
		{
			Sql lSql3=newSql();
			lSql3.setId("model");
			lSql3.start();
			// Parameters bind to the ? markers in the order of the addParameters calls, not in the
			// order of the append calls. Each query here must keep those two orders matching.
			lSql3.addParameters(resolve("%P_MOD_ID%",ESCAPING.NONE),InOutType.IN);
			lSql3.append("SELECT e.ENTITY_NAME mod_name, e.owner entity_owner FROM dmo_entity e WHERE entity_id=?\n");
			lSql3.finish();
		}
		{
			// Declared after the model query, whose entity_owner alias matches the %ENTITY_OWNER%
			// placeholder passed here as the second argument. The aliases ent_owner_name,
			// ent_owner_displayname and ent_owner_org match the owner row printed in
			// dialogSection.
			Sql lSql4=newSql();
			lSql4.setId("ent_owner");
			lSql4.start();
			lSql4.addParameters(resolve("%THIS_USER_ID%",ESCAPING.NONE),InOutType.IN);
			lSql4.addParameters(resolve("%ENTITY_OWNER%",ESCAPING.NONE),InOutType.IN);
			lSql4.append("select ug_name ent_owner_name, displayname ent_owner_displayname, org_name ent_owner_org from table(dmo_authorization.USERBYID(?,?))\n");
			lSql4.finish();
		}
		{
			Sql lSql5=newSql();
			lSql5.setId("listuser");
			lSql5.start();
			// The first ? in the FROM clause gets the model id and the second gets the current
			// user id, even though both parameters are added after this SELECT line.
			lSql5.append("SELECT u.ug_name ug_name, u.displayname, o.org_name, u.ug_id ug_id, u.type ug_type, 'images/icons/' || t.ug_icon ug_icon\n");
			lSql5.addParameters(resolve("%P_MOD_ID%",ESCAPING.NONE),InOutType.IN);
			lSql5.addParameters(resolve("%THIS_USER_ID%",ESCAPING.NONE),InOutType.IN);
			lSql5.append("FROM dmo_ug u, dmo_ug_type t, TABLE (dmo_entities.get_permissions (CAST(? as number), CAST(? as NUMBER))) p, dmo_organization o\n");
			// Only active groups are listed. The outer join on org_id keeps groups without an
			// organisation, with an empty ORG_NAME. Rows with ug_id -1 are left out; -1 is the
			// value the dialog uses for its fixed owner row.
			lSql5.append("WHERE u.ug_id = p.ug_id AND u.is_active = 1 AND p.ug_id != -1 and u.org_id=o.org_id(+) and t.ug_type_id=u.type\n");
			lSql5.append("ORDER BY u.type desc, u.ug_name\n");
			lSql5.finish();
		}
		// UG_RIGHTS is the target set by the group link in the list and by the redirect after
		// CMD_APPLY. The rights queries only run when one group has been chosen through SEL_UG_ID.
		if (getTarget().equals("UG_RIGHTS")) {
			{
				Sql lSql6=newSql();
				lSql6.setId("currentuser");
				lSql6.start();
				lSql6.append("SELECT\n");
				lSql6.append("perm_view, perm_add, perm_edit, perm_delete, perm_copy,\n");
				lSql6.append("perm_move, perm_permission, perm_document\n");
				lSql6.addParameters(resolve("%P_MOD_ID%",ESCAPING.NONE),InOutType.IN);
				lSql6.addParameters(resolve("%SEL_UG_ID%",ESCAPING.NONE),InOutType.IN);
				// The perm_* columns feed the eight PERM_* contents of the D_RIGHT_ID table in
				// dialogSection, in the same order as its items.
				lSql6.append("FROM TABLE (dmo_entities.get_right (CAST(? as number), CAST(? as number))) p\n");
				lSql6.finish();
			}
			{
				Sql lSql7=newSql();
				lSql7.setId("sel_ug");
				lSql7.start();
				lSql7.addParameters(resolve("%SEL_UG_ID%",ESCAPING.NONE),InOutType.IN);
				lSql7.append("select ug_name sel_ug_name, displayname sel_ug_displayname from dmo_ug u where u.ug_id=?\n");
				lSql7.finish();
			}
		}
	}
	
	/**
	 * Prints the dialog markup from the query values loaded in loadSection. Translated captions
	 * are picked by iLanguageIdx as the column of cTranslations.
	 */
	protected void dialogSection() {
		//Authorization
		iAuthRoles=getAnnotation("role");
		if (iAuthRoles!=null) {
			String lRole=getRole();
			log4j.info("Current role: "+getRole());
			log4j.info("Required roles: "+iAuthRoles);
			if (lRole==null || lRole.equals("")){
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			} else if (!(","+iAuthRoles+",").contains(","+lRole+",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}			
		//Retrieve language index
		iLanguageIdx=getLanguageIdx(cLanguages);
		
		// The css attribute resolves in two steps: %cmode% is resolved first, so a cmode of X
		// makes it resolve %X_CSS%.
		print("<diag revision=\"$Revision: 1.11 $\" name=\""+cTranslations[0][iLanguageIdx]+": ");print(resolve("%MOD_NAME%"));print("\" klantlogo=\"");print(resolve("%COMM_LOGO%"));print("\" id=\"");print(resolve("%cddid%"));print("\" debug=\"");print(resolve("%DD_DIAG_DEBUG%"));print("\" css=\"");print(resolve("%"+resolve("%cmode%")+"_CSS%"));print("\" user=\"");print(resolve("%cusername%"));print("\" base=\"");print(resolve("%DD_PUB_BASE_URL%"));print("/\" sub_base=\"");print(resolve("%DD_SUB_NAME%"));print("\">");
			print("<attrset>");
				print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\""+cTranslations[1][iLanguageIdx]+"\" fspan=\"1\">");
					// The back button returns to DMOModelManagement for the same model. The
					// separator is written as &amp; because it sits inside XML content.
					print("<content>");print(resolve("%DD_URL%"));print("=DMOModelManagement&amp;P_MOD_ID=");print(resolve("%P_MOD_ID%"));print("</content>");
				print("</attr>");
			print("</attrset>");
			print("<attrset>");
				print("<attr id=\"FDBACK_OK\" fieldtype=\"label\" subtype=\"feedbackoktext\" fspan=\"2\" align=\"center\">");
					print("<content>");print(resolve("%FEEDBACK_OK%"));print("</content>");
				print("</attr>");
			print("</attrset>");
			print("<attrset>");
				print("<attr id=\"FDBACK_ERROR\" fieldtype=\"label\" subtype=\"feedbackerrortext\" fspan=\"2\" align=\"center\">");
					print("<content>");print(resolve("%FEEDBACK_ERROR%"));print("</content>");
				print("</attr>");
			print("</attrset>");
			print("<attrset>");
				print("<attr fieldtype=\"hidden\" id=\"P_OBJ_ID\">");
					print("<content>");print(resolve("%P_OBJ_ID%"));print("</content>");
				print("</attr>");
			print("</attrset>");
			print("<attrset>");
				print("<attr fieldtype=\"hidden\" id=\"P_MM_ID\">");
					print("<content>");print(resolve("%P_MM_ID%"));print("</content>");
				print("</attr>");
			print("</attrset>");
			print("<attrset>");
				print("<attr fieldtype=\"hidden\" id=\"P_MOD_ID\">");
					print("<content>");print(resolve("%P_MOD_ID%"));print("</content>");
				print("</attr>");
				print("<attr fieldtype=\"hidden\" id=\"SEL_UG_ID\">");
					print("<content>");print(resolve("%SEL_UG_ID%"));print("</content>");
				print("</attr>");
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
				print("<attr fieldtype=\"whitespace\" lspan=\"2\">");
				print("</attr>");
			print("</attrset>");
			print("<attrset>");
				print("<attr fieldtype=\"table_list\" id=\"D_USER_ID\" fspan=\"2\">");
					print("<header>");print(cTranslations[2][iLanguageIdx]);print("</header>");
					print("<header>");print(cTranslations[3][iLanguageIdx]);print("</header>");
					print("<header>");print(cTranslations[4][iLanguageIdx]);print("</header>");
					print("<header>");
					print("</header>");
					// The owner is always shown as the first row, with the fixed value -1. Its
					// edit link opens DMOModelSelectOwner instead of the rights panel.
					print("<item value=\"-1\">");
						print("<label image=\"images/icons/user.png\">");print("Owner (");print(resolve("%ENT_OWNER_NAME%"));print(")");print("</label>");
						print("<label>");print(resolve("%ENT_OWNER_DISPLAYNAME%"));print("</label>");
						print("<label>");print(resolve("%ENT_OWNER_ORG%"));print("</label>");
						print("<label image=\"images/icons/edit.png\" detailscall=\"");print(resolve("%DD_URL%"));print("=DMOModelSelectOwner&amp;P_MOD_ID=");print(resolve("%P_MOD_ID%"));print("\">");print(cTranslations[5][iLanguageIdx]);print("</label>");
					print("</item>");
				{
					// Emits one item per listuser row. Each pass exposes that row's columns
					// (UG_ID, UG_NAME, DISPLAYNAME, ORG_NAME, UG_ICON) to resolve.
					Loop lLoop69=newLoop();
					lLoop69.setOver("listuser");
					lLoop69.start();
					while (lLoop69.isTrue()) {
						print("<item value=\"");print(resolve("%UG_ID%"));print("\">");
							// The name link reopens this dialog with SEL_UG_ID set to the row's
							// group and the target UG_RIGHTS, which makes loadSection fetch that
							// group's rights and show the rights panel below.
							print("<label detailscall=\"");print(resolve("%DD_URL%"));print("=DMOModelAuthorization&amp;P_MOD_ID=");print(resolve("%P_MOD_ID%"));print("&amp;SEL_UG_ID=");print(resolve("%UG_ID%"));print("&amp;target=UG_RIGHTS\" image=\"");print(resolve("%UG_ICON%"));print("\">");print(resolve("%UG_NAME%"));print("</label>");
							print("<label>");print(resolve("%DISPLAYNAME%"));print("</label>");
							print("<label>");print(resolve("%ORG_NAME%"));print("</label>");
							// The delete label submits CMD_DELETE. submitSection then reads the
							// selected row's value from D_USER_ID.
							print("<label image=\"images/icons/delete.png\" details_sub_call=\"CMD_DELETE\">");print(cTranslations[6][iLanguageIdx]);print("</label>");
						print("</item>");
					}
					lLoop69.finish();
				}
				print("</attr>");
			print("</attrset>");
			print("<attrset>");
				print("<attr fieldtype=\"hard_url_button\" id=\"CMD_ADD\" button_label=\""+cTranslations[7][iLanguageIdx]+"\" fspan=\"1\">");
					print("<content>");print(resolve("%DD_URL%"));print("=DMOModelAuthorizationAdd&amp;P_MOD_ID=");print(resolve("%P_MOD_ID%"));print("</content>");
				print("</attr>");
			print("</attrset>");
			// The rights panel is printed only for the UG_RIGHTS target, the same condition under
			// which loadSection ran the currentuser and sel_ug queries that it reads.
			if (getTarget().equals("UG_RIGHTS")) {
				print("<attrset>");
					print("<attr fieldtype=\"whitespace\" lspan=\"1\">");
					print("</attr>");
				print("</attrset>");
				print("<attrset>");
					print("<attr fieldtype=\"thinstripe\" fspan=\"2\">");
					print("</attr>");
				print("</attrset>");
				print("<attrset>");
					print("<attr fieldtype=\"label\" fspan=\"2\" label=\""+cTranslations[8][iLanguageIdx]+": ");print(resolve("%SEL_UG_DISPLAYNAME%"));print(" (");print(resolve("%SEL_UG_NAME%"));print(")\" class=\"header\">");
					print("</attr>");
				print("</attrset>");
				print("<attrset>");
					// Each right is a distinct power of two from 1 to 128, so every right is one
					// bit of an eight-bit mask. Ticking View, Edit and Move gives 1 + 4 + 32 = 37.
					print("<attr fieldtype=\"table_multi_sel\" id=\"D_RIGHT_ID\" fspan=\"2\">");
						print("<header>");print(cTranslations[9][iLanguageIdx]);print("</header>");
							print("<item value=\"1\">");
								print("<label>");print("View");print("</label>");
							print("</item>");
							print("<item value=\"2\">");
								print("<label>");print("Add");print("</label>");
							print("</item>");
							print("<item value=\"4\">");
								print("<label>");print("Edit");print("</label>");
							print("</item>");
							print("<item value=\"8\">");
								print("<label>");print("Delete");print("</label>");
							print("</item>");
							print("<item value=\"16\">");
								print("<label>");print("Copy");print("</label>");
							print("</item>");
							print("<item value=\"32\">");
								print("<label>");print("Move");print("</label>");
							print("</item>");
							print("<item value=\"64\">");
								print("<label>");print("Permission");print("</label>");
							print("</item>");
							print("<item value=\"128\">");
								print("<label>");print("Documents");print("</label>");
							print("</item>");
						// The eight contents follow the item order View to Documents, one per
						// perm_* column of the currentuser query.
						print("<content>");print(resolve("%PERM_VIEW%"));print("</content>");
						print("<content>");print(resolve("%PERM_ADD%"));print("</content>");
						print("<content>");print(resolve("%PERM_EDIT%"));print("</content>");
						print("<content>");print(resolve("%PERM_DELETE%"));print("</content>");
						print("<content>");print(resolve("%PERM_COPY%"));print("</content>");
						print("<content>");print(resolve("%PERM_MOVE%"));print("</content>");
						print("<content>");print(resolve("%PERM_PERMISSION%"));print("</content>");
						print("<content>");print(resolve("%PERM_DOCUMENT%"));print("</content>");
					print("</attr>");
				print("</attrset>");
				print("<attrset>");
					// Both buttons are handled in submitSection: Apply stores the mask and stays
					// on this group, while Done returns to the plain list.
					print("<attr id=\"CMD_APPLY\" fieldtype=\"submit_button\" button_label=\"Apply\" fspan=\"1\">");
					print("</attr>");
					print("<attr id=\"CMD_DONE\" fieldtype=\"submit_button\" button_label=\"Done\" fspan=\"1\">");
					print("</attr>");
				print("</attrset>");				
			}
			print("</diag>");	}
	
	/**
	 * Acts on the submitted target after the same role check as the other sections. Apply and
	 * delete each write one call to dmo_entities.set_permission, and each handled target ends with
	 * a redirect.
	 */
	protected void submitSection() {		//Authorization
		iAuthRoles=getAnnotation("role");
		if (iAuthRoles!=null) {
			String lRole=getRole();
			log4j.info("Current role: "+getRole());
			log4j.info("Required roles: "+iAuthRoles);
			if (lRole==null || lRole.equals("")){
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			} else if (!(","+iAuthRoles+",").contains(","+lRole+",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}			
		//Retrieve language index
		iLanguageIdx=getLanguageIdx(cLanguages);
		if (getTarget().equals("CMD_APPLY"))
		{
			// The mask is built in Java and starts at 0. If no right is ticked, the loop adds
			// nothing and 0 is stored.
			long lPermMask=0;
			{
				Loop lLoop128=newLoop();
				lLoop128.setOver("D_RIGHT_ID");
				lLoop128.start();
				while (lLoop128.isTrue()) {
					// Each ticked D_RIGHT_ID value is trimmed, parsed and added. A sum equals the
					// bitwise OR only while each value appears once; a repeated 4 would add up to
					// 8, the Delete bit. A non-numeric value makes parseLong throw
					// NumberFormatException before anything is stored.
					lPermMask+=Long.parseLong(resolve("%D_RIGHT_ID%",ESCAPING.NONE).trim());
					{
						Assign lAssign127=newAssign();
						lAssign127.setDefault("0");
						lAssign127.start();
						lAssign127.assign("permmask",""+resolve("%permmask%",ESCAPING.NONE)+" + "+resolve("%D_RIGHT_ID%",ESCAPING.NONE)+"");
						lAssign127.finish();
					}
				}
				lLoop128.finish();
			}
			// Binds, in ? order, the mask, the model id, the group id, the P_RESULT output and the
			// PERM_DEBUG output. The block first copies the mask into perm, passes perm to
			// set_permission, and finally returns perm through PERM_DEBUG.
			Sql lSql129=newSql();
			lSql129.start();
			lSql129.append("DECLARE\n");
			lSql129.append("perm number;\n");
			lSql129.append("BEGIN\n");
			lSql129.addParameters(String.valueOf(lPermMask),InOutType.IN);
			lSql129.append("perm :=?;\n");
			lSql129.addParameters(resolve("%P_MOD_ID%",ESCAPING.NONE),InOutType.IN);
			lSql129.addParameters(resolve("%SEL_UG_ID%",ESCAPING.NONE),InOutType.IN);
			lSql129.addParameters("P_RESULT",InOutType.OUT);
			lSql129.append("DMO_ENTITIES.set_permission(?,?,perm,?);\n");
			lSql129.addParameters("PERM_DEBUG",InOutType.OUT);
			lSql129.append("?:=perm;\n");
			lSql129.append("END;\n");
			lSql129.finish();
			Redirect lRedirect130=newRedirect();
			lRedirect130.start();
			// Returns to the same group's rights view, with the ids URL-escaped because they go
			// into a query string.
			lRedirect130.append("cddid=DMOModelAuthorization&P_MOD_ID="+resolve("%P_MOD_ID%",ESCAPING.URL)+"&SEL_UG_ID="+resolve("%SEL_UG_ID%",ESCAPING.URL)+"&target=UG_RIGHTS");
			lRedirect130.finish();
			
			return;
		}
		else if (",CMD_DELETE,".contains(","+getTarget()+","))
		{
			// Removes a group by setting its permission to 0 for the row chosen in D_USER_ID.
			// Oracle's replace with no replacement string strips the text "-1", so the owner row's
			// value reaches sanatizenumber as null. There is no return here, so the block below
			// still does the redirect.
			Sql lSql131=newSql();
			lSql131.start();
			lSql131.append("BEGIN\n");
			lSql131.addParameters(resolve("%P_MOD_ID%",ESCAPING.NONE),InOutType.IN);
			lSql131.addParameters(resolve("%D_USER_ID%",ESCAPING.NONE),InOutType.IN);
			lSql131.addParameters("P_RESULT",InOutType.OUT);
			lSql131.append("dmo_entities.set_permission(?,sanatizenumber(replace(?, '-1')),0,?);\n");
			lSql131.append("END;\n");
			lSql131.finish();
		}
		// Delete and Done both go back to the list without SEL_UG_ID, which closes the rights
		// panel. Any other target leaves the section without a redirect.
		if (",CMD_DELETE,CMD_DONE,".contains(","+getTarget()+","))
		{
			Redirect lRedirect132=newRedirect();
			lRedirect132.start();
			lRedirect132.append("cddid=DMOModelAuthorization&P_MOD_ID="+resolve("%P_MOD_ID%",ESCAPING.URL)+"");
			lRedirect132.finish();
			
			return;
		}
	}	private static final String[] cLanguages=new String[]{null,"nl","en"};
	/**
	 * Each row holds a key followed by its Dutch and English text. Column 0 (the key) lines up
	 * with the null first entry of cLanguages, and columns 1 and 2 line up with "nl" and "en", so
	 * iLanguageIdx indexes both arrays alike.
	 */
	private static final String[][] cTranslations={		{"DMOModelAuthorization.cap","Autoriseer model","Authorize model"},
		{"DMOBack.btn","Terug","Back"},
		{"DMOUsername.lbl","Gebruikersnaam","Username"},
		{"DMONickname.lbl","Verkorte naam","Nickname"},
		{"DMOOrganizationName.lbl","Organisatie","Organization"},
		{"DMOChange.btn","Wijzigen","Change"},
		{"DMODelete.btn","Verwijderen","Delete"},
		{"DMOAdd.btn","Toevoegen","Add"},
		{"DMORightsFor.lbl","Rechten voor","Right for"},
		{"DMORightName.lbl","Permissie naam","Permission name"}
	};


}
