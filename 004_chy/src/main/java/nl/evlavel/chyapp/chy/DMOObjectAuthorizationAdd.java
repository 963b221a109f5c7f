/*
 * Shows a dialog for granting user groups access to one object and applies the groups the user
 * picks. Each of the three sections reads the role annotation, checks the active role against it,
 * and sets the language index itself, so none depends on another having run first. A CMD_SEARCH
 * submit redirects back with target=SEARCH; loadSection then runs the ug_list query, and
 * dialogSection renders its rows as a multi-select table. A CMD_ADD submit calls the permission
 * procedure once for each selected D_USER_ID and then redirects to the DMOObjectAuthorization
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

public class DMOObjectAuthorizationAdd extends Dialog

{
	protected void initialize ()
	{
		setLegacyMode(false); 
	}

	protected void loadSection()
	{
		// A null annotation skips the role check entirely, while an empty or null active role is
		// rejected. Both lists are wrapped in commas before the contains test: with roles
		// "admin,editor", role "edit" becomes ",edit,", which is not found in ",admin,editor,", so
		// partial names do not pass.
		iAuthRoles = getAnnotation("role");

		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);

			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}

		// The index picks a column of cTranslations, where column 0 holds the keys that match the
		// null entry of cLanguages.
		iLanguageIdx = getLanguageIdx(cLanguages);		
		{
			Assign lAssign1 = newAssign();
			lAssign1.setDefault("true");
			lAssign1.start();
			lAssign1.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%", ESCAPING.NONE) + "");
			lAssign1.assign("LOCK_USERMANAGEMENT", "" + resolve("%EXTERNAL_USERMANAGEMENT%", ESCAPING.NONE) + "");
			lAssign1.finish();
		}

		{
			Assign lAssign2 = newAssign();
			// The default follows the "number!column" format that the query splits on '!'. For
			// example, "1!UG_NAME" passes 1 and "UG_NAME" as the second and third search
			// arguments.
			lAssign2.setDefault("0!UG_NAME");
			lAssign2.start();
			lAssign2.assign("SEARCHMODE", "" + resolve("%SEARCHMODE%", ESCAPING.NONE) + "");
			lAssign2.finish();
		}

		// The query runs only for target SEARCH, which is the same case in which dialogSection
		// loops over ug_list.
		if (",SEARCH,".contains("," + getTarget() + ","))
		{
			Sql lSql3 = newSql();
			lSql3.setId("ug_list");
			lSql3.start();
			lSql3.append("select *\n");
			// Each parameter is added just before the text holding its "?". Six are bound in
			// placeholder order: user id, search mode twice, search term, and object id twice.
			lSql3.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
			lSql3.append("from table(dmo_authorization.search(CAST(? AS NUMBER),\n");
			lSql3.addParameters(resolve("%SEARCHMODE%", ESCAPING.NONE), Sql.InOutType.IN);
			lSql3.append("TO_NUMBER(LIST_ELEMENT(CAST(? AS VARCHAR2(30)),1,'!')),\n");
			lSql3.addParameters(resolve("%SEARCHMODE%", ESCAPING.NONE), Sql.InOutType.IN);
			lSql3.append("LIST_ELEMENT(CAST(? AS VARCHAR2(30)),2,'!'),\n");
			lSql3.addParameters(resolve("%SEARCHTERM%", ESCAPING.NONE), Sql.InOutType.IN);
			lSql3.append("CAST(? AS VARCHAR2(256))\n");
			lSql3.append(")) u\n");
			// Groups that already have an ACL row for the object, and the group that owns the
			// object, are left out, so only groups without access are offered.
			lSql3.append("WHERE ( NOT EXISTS (SELECT 1\n");
			lSql3.append("FROM dmo_entity_acl a\n");
			lSql3.addParameters(resolve("%P_OBJECT_ID%", ESCAPING.NONE), Sql.InOutType.IN);
			lSql3.append("WHERE a.ug_id = u.ug_id AND a.entity_id = ?)\n");
			lSql3.append("AND NOT EXISTS (SELECT 1\n");
			lSql3.append("FROM dmo_entity e\n");
			lSql3.addParameters(resolve("%P_OBJECT_ID%", ESCAPING.NONE), Sql.InOutType.IN);
			lSql3.append("WHERE e.owner = u.ug_id AND e.entity_id = ?)\n");
			lSql3.append(")\n");
			lSql3.append("order by ug_name\n");
			lSql3.finish();
		}

	}

	protected void dialogSection()
	{
		iAuthRoles = getAnnotation("role");

		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);

			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}

		iLanguageIdx = getLanguageIdx(cLanguages);
		// Row 0 of cTranslations supplies the dialog caption in the chosen language.
		print("<diag revision=\"$Revision: 1.1 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" klantlogo=\"");
		print(resolve("%COMM_LOGO%"));
		print("\" id=\"");
		print(resolve("%cddid%"));
		print("\" debug=\"");
		print(resolve("%DD_DIAG_DEBUG%"));
		print("\" css=\"");
		// The inner resolve picks the variable name: a cmode value of "X" makes this resolve
		// %X_CSS%.
		print(resolve("%" + resolve("%cmode%") + "_CSS%"));
		print("\" user=\"");
		print(resolve("%cusername%"));
		print("\" base=\"");
		print(resolve("%DD_PUB_BASE_URL%"));
		print("/\" sub_base=\"");
		print(resolve("%DD_SUB_NAME%"));
		print("\">");
		{
			print("<attrset>");
			print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" + cTranslations[1][iLanguageIdx] + "\" fspan=\"1\">");
			print("<content>");
			print(resolve("%DD_URL%"));
			print("=DMOObjectAuthorization&amp;P_MOD_ID=");
			print(resolve("%P_MOD_ID%"));
			print("&amp;P_OBJECT_ID=");
			print(resolve("%P_OBJECT_ID%"));
			print("</content>");
			print("</attr>");
			print("</attrset>");
		}

		{
			print("<attrset>");
			// These hidden fields carry the module and object ids into the submit, where both
			// redirects read them back.
			print("<attr fieldtype=\"hidden\" id=\"P_MOD_ID\">");
			print("<content>");
			print(resolve("%P_MOD_ID%"));
			print("</content>");
			print("</attr>");
			print("<attr fieldtype=\"hidden\" id=\"P_OBJECT_ID\">");
			print("<content>");
			print(resolve("%P_OBJECT_ID%"));
			print("</content>");
			print("</attr>");
			print("</attrset>");
		}

		{
			print("<attrset>");
			print("<attr fieldtype=\"popup\" id=\"SEARCHMODE\">");
			// Each item value uses the number!column form that the ug_list query splits.
			print("<item value=\"0!UG_NAME\" label=\"" + cTranslations[2][iLanguageIdx] + "\">");
			print("</item>");
			print("<item value=\"0!DISPLAYNAME\" label=\"" + cTranslations[3][iLanguageIdx] + "\">");
			print("</item>");
			print("<item value=\"1!UG_NAME\" label=\"" + cTranslations[4][iLanguageIdx] + "\">");
			print("</item>");
			print("<item value=\"3!UG_NAME\" label=\"" + cTranslations[5][iLanguageIdx] + "\">");
			print("</item>");
			print("<content>");
			print(resolve("%SEARCHMODE%"));
			print("</content>");
			print("</attr>");
			print("<attr fieldtype=\"text\" id=\"SEARCHTERM\" label=\"" + cTranslations[6][iLanguageIdx] + "\">");
			print("<content>");
			print(resolve("%SEARCHTERM%"));
			print("</content>");
			print("</attr>");
			// The id CMD_SEARCH is the target that submitSection matches to run the search
			// redirect.
			print("<attr fieldtype=\"graph_submit_button\" id=\"CMD_SEARCH\" href=\"");
			print(resolve("%DD_PUB_BASE_URL%"));
			print("/images/icons/magnifier.png\" fspan=\"1\" align=\"right\">");
			print("</attr>");
			print("</attrset>");
		}

		if (getTarget().equals("SEARCH"))
		{
			{
				print("<attrset>");
				print("<attr fieldtype=\"whitespace\" lspan=\"2\">");
				print("</attr>");
				print("</attrset>");
			}

			{
				print("<attrset>");
				print("<attr fieldtype=\"thinstripe\" fspan=\"3\">");
				print("</attr>");
				print("</attrset>");
			}

			{
				print("<attrset>");
				// The selected item values, which are UG_ID values, come back under D_USER_ID and
				// drive the loop in submitSection.
				print("<attr fieldtype=\"table_multi_sel\" id=\"D_USER_ID\" fspan=\"3\">");
				print("<header>");
				print("" + cTranslations[7][iLanguageIdx] + "");
				print("</header>");
				print("<header>");
				print("" + cTranslations[8][iLanguageIdx] + "");
				print("</header>");
				// Each pass over ug_list resolves the current row's UG_ID, UG_ICON, DISPLAYNAME
				// and UG_NAME.
				Loop lLoop43 = newLoop();
				lLoop43.setOver("ug_list");
				lLoop43.start(); 
				while (lLoop43.isTrue())
				{
					print("<item value=\"");
					print(resolve("%UG_ID%"));
					print("\">");
					print("<label image=\"images/icons/");
					print(resolve("%UG_ICON%"));
					print("\">");
					print(resolve("%DISPLAYNAME%"));
					print("</label>");
					print("<label>");
					print(resolve("%UG_NAME%"));
					print("</label>");
					print("</item>");
				}
				lLoop43.finish();
				print("</attr>");
				print("</attrset>");
			}

			{
				print("<attrset>");
				// The id CMD_ADD is the target that makes submitSection grant permissions and
				// return to the overview.
				print("<attr fieldtype=\"submit_button\" id=\"CMD_ADD\" button_label=\"" + cTranslations[9][iLanguageIdx] + "\" fspan=\"1\">");
				print("</attr>");
				print("</attrset>");
			}

		}

		print("</diag>");
	}

	protected void submitSection()
	{
		iAuthRoles = getAnnotation("role");

		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);

			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}

		iLanguageIdx = getLanguageIdx(cLanguages);		
		if (",CMD_ADD,".contains("," + getTarget() + ","))
		{
			// The loop is set over the D_USER_ID selection, and %D_USER_ID% is resolved inside
			// each pass, so there is one procedure call per selected group. An empty selection
			// makes no calls.
			Loop lLoop47 = newLoop();
			lLoop47.setOver("D_USER_ID");
			lLoop47.start(); 
			while (lLoop47.isTrue())
			{
				Sql lSql46 = newSql();
				lSql46.start();
				lSql46.append("BEGIN\n");
				lSql46.addParameters(resolve("%P_OBJECT_ID%", ESCAPING.NONE), Sql.InOutType.IN);
				lSql46.addParameters(resolve("%D_USER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
				// P_RESULT is bound as the OUT parameter for the fourth "?"; the constant 1 is
				// passed as the third argument.
				lSql46.addParameters("P_RESULT", Sql.InOutType.OUT);
				lSql46.append("dmo_entities.set_permission(?,?,1,?);\n");
				lSql46.append("END;\n");
				lSql46.finish();
			}
			lLoop47.finish();
		}

		// This is checked again after the loop, so the redirect happens only once every permission
		// call has finished; the return keeps the search branch from also running.
		if (",CMD_ADD,".contains("," + getTarget() + ","))
		{
			Redirect lRedirect48 = newRedirect();
			lRedirect48.start();
			lRedirect48.append("cddid=DMOObjectAuthorization&P_MOD_ID=" + resolve("%P_MOD_ID%", ESCAPING.URL) + "&P_OBJECT_ID=" + resolve("%P_OBJECT_ID%", ESCAPING.URL) + "");
			lRedirect48.finish();
			return;
		}

		if (",CMD_SEARCH,".contains("," + getTarget() + ","))
		{
			Redirect lRedirect49 = newRedirect();
			lRedirect49.start();
			// The dialog reloads itself with the search fields and target=SEARCH, which makes
			// loadSection run the query and dialogSection render the results. Every value is
			// URL-escaped.
			lRedirect49.append("cddid=" + resolve("%cddid%", ESCAPING.URL) + "&P_OBJECT_ID=" + resolve("%P_OBJECT_ID%", ESCAPING.URL) + "&P_MOD_ID=" + resolve("%P_MOD_ID%", ESCAPING.URL) + "&SEARCHMODE=" + resolve("%SEARCHMODE%", ESCAPING.URL) + "&SEARCHTERM=" + resolve("%SEARCHTERM%", ESCAPING.URL) + "&target=SEARCH");
			lRedirect49.finish();
			return;
		}

	}
	/**
	 * Entry 0 is null so that column 0 of each translation row can hold the key.
	 */
	private static final String [] cLanguages = new String[]{null, "nl", "en"};
	/**
	 * Rows are read by position in dialogSection, for example row 9 for the add button, so
	 * reordering rows changes the labels shown.
	 */
	private static final String [][] cTranslations = new String[][]{
		{"DMOObjectAuthorizationAdd.cap", "DMOObjectAuthorizationAdd.cap", "DMOObjectAuthorizationAdd.cap"},
		{"DMOBack.btn", "Terug", "Back"},
		{"DMOName.lbl", "Naam", "Name"},
		{"DMONickname.lbl", "Verkorte naam", "Nickname"},
		{"DMOGroup.lbl", "Groep", "Group"},
		{"DMOOrganization.lbl", "Organisatie", "Organization"},
		{"DMOStartsWith.lbl", "begint met", "starts with"},
		{"DMODisplayName.lbl", "DMODisplayName.lbl", "DMODisplayName.lbl"},
		{"DMOLogin.lbl", "DMOLogin.lbl", "DMOLogin.lbl"},
		{"DMOAdd.btn", "Toevoegen", "Add"},
	};

	private int iLanguageIdx;
	/**
	 * Holds a comma-separated role list, or null when the dialog has no role annotation.
	 */
	private String iAuthRoles;
	private static Logger log4j = Log4jUtil.createLogger();

}
