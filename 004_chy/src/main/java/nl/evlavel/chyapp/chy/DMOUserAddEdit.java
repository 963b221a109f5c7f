/*
 * A dialog for adding or editing a user account, split into a load, a dialog and a submit section.
 * Each section first checks the current role against the "role" annotation. loadSection copies the
 * feedback texts, fetches the edited user when P_UG_ID is given, and runs named queries for
 * organizations, roles and content dashboards. dialogSection writes an XML form from those values,
 * looping over the named result sets and picking labels from cTranslations. On CMD_SAVE,
 * submitSection calls a stored procedure, updates the default dashboard, and turns the procedure's
 * result into a target that picks the redirect.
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

public class DMOUserAddEdit extends Dialog {
	/**
	 * Column used to pick a text from each cTranslations row; each section sets it from
	 * getLanguageIdx(cLanguages) before printing or redirecting.
	 */
	private int iLanguageIdx;
	/**
	 * Comma-separated list of roles read from the "role" annotation; when it is null the role
	 * check is skipped entirely.
	 */
	private String iAuthRoles;
	private static Logger log4j = Log4jUtil.createLogger();

	protected void initialize() {
		setLegacyMode ( false );
	}

	protected void loadSection() {
		iAuthRoles = getAnnotation ( "role" );
		if ( iAuthRoles != null ) {
			String lRole = getRole();
			log4j.info ( "Current role: " + getRole() );
			log4j.info ( "Required roles: " + iAuthRoles );
			// A null or empty role is rejected here; otherwise ",," would match a role list that
			// has an empty entry, such as "A,,B".
			if ( ( lRole == null ) || lRole.equals ( "" ) ) {
				throw new CheyenneAuthorizationException ( "Unauthorized for this dialogue. No active role found..." );
			}
			// Wrapping both sides in commas makes this a whole-entry match: with roles
			// "ADMIN,EDITOR", role "ADMIN" matches ",ADMIN,EDITOR," but role "EDIT" does not,
			// since ",EDIT," is not a substring.
			if ( !( "," + iAuthRoles + "," ).contains ( "," + lRole + "," ) ) {
				throw new CheyenneAuthorizationException ( "Unauthorized for this dialogue" );
			}
		}
		iLanguageIdx = getLanguageIdx ( cLanguages );
		Assign lAssign1 = newAssign();
		lAssign1.start();
		// Copies FEEDBACK_OK and FEEDBACK_ERROR unescaped into dialog variables, so dialogSection
		// can print them.
		lAssign1.assign("FEEDBACK_OK", "" + resolve ( "%FEEDBACK_OK%", ESCAPING.NONE ) + "" );
		lAssign1.assign("FEEDBACK_ERROR", "" + resolve ( "%FEEDBACK_ERROR%", ESCAPING.NONE ) + "" );
		lAssign1.finish();

		// Load on edit a single user
		if(!resolve("%P_UG_ID%").equals("")) {
			// Reached only when P_UG_ID is non-empty (editing); when adding, no user row is loaded
			// for the USER_* values the form prints.
			Sql lSql2 = newSql();
			lSql2.start();
			lSql2.append("SELECT\n");
			lSql2.append("i.UG_ID			USER_ID,\n");
			lSql2.append("i.UG_NAME			USER_NAME,\n");
			lSql2.append("i.DISPLAYNAME		USER_DISPLAYNAME,\n");
			lSql2.append("i.ROLE_ID			USER_ROLE_ID,\n");
			lSql2.append("i.ORG_ID			USER_ORG_ID,\n");
			lSql2.append("u.DEFAULT_DASHBOARD USER_DEF_DASH\n");
			// Parameters bind to the ? markers in the order added: the current user id first, then
			// the edited user id, matching userbyid(?,?).
			lSql2.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
			lSql2.addParameters(resolve("%P_UG_ID%", ESCAPING.NONE), Sql.InOutType.IN);
			lSql2.append("FROM TABLE(DMO_AUTHORIZATION.userbyid(?,?))i, DMO_UG u\n");
			// The join on UG_ID adds DMO_UG's DEFAULT_DASHBOARD to the row as USER_DEF_DASH.
			lSql2.append("WHERE i.UG_ID=u.UG_ID\n");
			lSql2.finish();
		}

		// Load all organizations
		Sql lSql3 = newSql();
		// The id lets dialogSection's Loop iterate this result with setOver("listorg"); the
		// aliases LST_ORG_ID and LST_ORG_NAME are the names that loop resolves.
		lSql3.setId("listorg");
		lSql3.start();
		lSql3.append("SELECT\n");
		lSql3.append("UG_ID 		LST_ORG_ID,\n");
		lSql3.append("DISPLAYNAME 	LST_ORG_NAME\n");
		// organizationlist takes the current user's id as its only argument.
		lSql3.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
		lSql3.append("FROM TABLE(DMO_AUTHORIZATION.organizationlist(?))\n");
		lSql3.finish();

		// Load all roles
		Sql lSql4 = newSql();
		// Roles are not filtered by user; the form loop reads ROLE_ID and ROLE_DESCRIPTION, while
		// ROLE_CODE is fetched but not printed.
		lSql4.setId("listrole");
		lSql4.start();
		lSql4.append("SELECT\n");
		lSql4.append("ROLE_ID,\n");
		lSql4.append("ROLE_CODE,\n");
		lSql4.append("ROLE_DESCRIPTION\n");
		lSql4.append("FROM DMO_ROLES\n");
		lSql4.append("ORDER BY ROLE_DESCRIPTION\n");
		lSql4.finish();

		// retrieve the dashboard_ids of content items
		Sql lSql5 = newSql();
		// Only items in the CONTENT position are selected, and without DISTINCT a dashboard with
		// several such items is listed once per item.
		lSql5.setId("dashboards");
		lSql5.start();
		lSql5.append("SELECT i.dashboard_id\n");
		lSql5.append("FROM dmo_dashboarditem i\n");
		lSql5.append("WHERE i.POSITION = 'CONTENT'\n");
		lSql5.finish();
	}

	protected void dialogSection() {
		// The same role check as loadSection, repeated so this section also refuses unauthorized
		// roles.
		iAuthRoles = getAnnotation ( "role" );
		if ( iAuthRoles != null ) {
			String lRole = getRole();
			log4j.info ( "Current role: " + getRole() );
			log4j.info ( "Required roles: " + iAuthRoles );
			if ( ( lRole == null ) || lRole.equals ( "" ) ) {
				throw new CheyenneAuthorizationException ( "Unauthorized for this dialogue. No active role found..." );
			}
			if ( !( "," + iAuthRoles + "," ).contains ( "," + lRole + "," ) ) {
				throw new CheyenneAuthorizationException ( "Unauthorized for this dialogue" );
			}
		}
		iLanguageIdx = getLanguageIdx ( cLanguages );
		// Row 0 supplies the dialog name, so English resolves to the empty string stored in that
		// row.
		print ( "<diag revision=\"$Revision: 1.4 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" klantlogo=\"" );
		print ( resolve ( "%COMM_LOGO%" ) );
		print ( "\" id=\"" );
		print ( resolve ( "%cddid%" ) );
		print ( "\" debug=\"" );
		print ( resolve ( "%DD_DIAG_DEBUG%" ) );
		print ( "\" css=\"" );
		// The inner resolve chooses the variable name: a cmode of "WEB" resolves %WEB_CSS%.
		print ( resolve ( "%" + resolve ( "%cmode%" ) + "_CSS%" ) );
		print ( "\" user=\"" );
		print ( resolve ( "%cusername%" ) );
		print ( "\" base=\"" );
		print ( resolve ( "%DD_PUB_BASE_URL%" ) );
		print ( "/\" sub_base=\"" );
		print ( resolve ( "%DD_SUB_NAME%" ) );
		print ( "\">" );
		print ( "<attrset>" );
		print ( "<attr id=\"FDBACK_OK\" fieldtype=\"label\" subtype=\"feedbackoktext\" fspan=\"2\" align=\"center\">" );
		print ( "<content>" );
		print ( resolve ( "%FEEDBACK_OK%" ) );
		print ( "</content>" );
		print ( "</attr>" );
		print ( "</attrset>" );

		print ( "<attrset>" );
		print ( "<attr id=\"FDBACK_ERROR\" fieldtype=\"label\" subtype=\"feedbackerrortext\" fspan=\"2\" align=\"center\">" );
		print ( "<content>" );
		print ( resolve ( "%FEEDBACK_ERROR%" ) );
		print ( "</content>" );
		print ( "</attr>" );
		print ( "</attrset>" );

		print ( "<attrset>" );
		// The name field carries a length rule of 1 to 50; its content is the loaded USER_NAME.
		print ( "<attr id=\"USER_NAME\" fieldtype=\"text\" label=\""
			+ cTranslations[1][iLanguageIdx] + ":\" validate=\"length|1|50|bok\">" );
		print ( "<content>" );
		print ( resolve ( "%USER_NAME%" ) );
		print ( "</content>" );
		print ( "</attr>" );
		// Hidden USER_ID carries the edited id back to submitSection, which passes it to
		// USERADDEDIT and to the error redirect.
		print ( "<attr fieldtype=\"hidden\" id=\"USER_ID\">" );
		print ( "<content>" );
		print ( resolve ( "%USER_ID%" ) );
		print ( "</content>" );
		print ( "</attr>" );
		print ( "</attrset>" );

		print ( "<attrset>" );
		// The content element is printed empty, so no stored password is written into the form.
		print ( "<attr id=\"PASSWORD\" fieldtype=\"password\" label=\""
			+ cTranslations[2][iLanguageIdx] + ":\" validate=\"length|1|50|bok\">" );
		print ( "<content>" );
		print ( "</content>" );
		print ( "</attr>" );
		print ( "</attrset>" );

		print ( "<attrset>" );
		print ( "<attr id=\"PASSWORD_REPEAT\" fieldtype=\"password\" label=\""
				+  cTranslations[3][iLanguageIdx] + ":\" validate=\"equalto|PASSWORD|bok\" errortext=\"Password are not equal\">" );
		print ( "<content>" );
		print ( "</content>" );
		print ( "</attr>" );
		print ( "</attrset>" );

		print ( "<attrset>" );
		print ( "<attr id=\"ROLE_ID\" fieldtype=\"popup\" label=\""
				+ cTranslations[4][iLanguageIdx] + ":\" validate=\"select\">" );
		// Blank-valued first item labelled from row 5, the same "Select" text used by all three
		// popups.
		print ( "<item value=\"\" label=\"" + cTranslations[5][iLanguageIdx] + "\">" );
		print ( "</item>" );

		// Each pass of the loop resolves the columns of the current listrole row; the content
		// after the loop holds the loaded user's role id.
		Loop lLoop32 = newLoop();
		lLoop32.setOver ( "listrole" );
		lLoop32.start();
		while( lLoop32.isTrue() ) {
			print ( "<item value=\"" );
			print ( resolve ( "%ROLE_ID%" ) );
			print ( "\" label=\"" );
			print ( resolve ( "%ROLE_DESCRIPTION%" ) );
			print ( "\">" );
			print ( "</item>" );
		}
		lLoop32.finish();
		print ( "<content>" );
		print ( resolve ( "%USER_ROLE_ID%" ) );
		print ( "</content>" );
		print ( "</attr>" );
		print ( "</attrset>" );


		print ( "<attrset>" );
		print ( "<attr id=\"ORG_ID\" fieldtype=\"popup\" label=\""
				+ cTranslations[6][iLanguageIdx] + ":\" validate=\"select\">" );
		print ( "<item value=\"\" label=\"" + cTranslations[5][iLanguageIdx] + "\">" );
		print ( "</item>" );

		Loop lLoop39 = newLoop();
		lLoop39.setOver ( "listorg" );
		lLoop39.start();
		while( lLoop39.isTrue() ) {
			print ( "<item value=\"" );
			print ( resolve ( "%LST_ORG_ID%" ) );
			print ( "\" label=\"" );
			print ( resolve ( "%LST_ORG_NAME%" ) );
			print ( "\">" );
			print ( "</item>" );
		}
		lLoop39.finish();
		print ( "<content>" );
		print ( resolve ( "%USER_ORG_ID%" ) );
		print ( "</content>" );
		print ( "</attr>" );
		print ( "</attrset>" );

		print ( "<attrset>" );
		print ( "<attr id=\"DEF_DASH\" fieldtype=\"popup\" label=\""
				+ "@Dashboard.lbl" + "\" validate=\"select\">" );
		print ( "<item value=\"\" label=\"" + cTranslations[5][iLanguageIdx] + "\">" );
		print ( "</item>" );

		Loop lLoop46 = newLoop();
		lLoop46.setOver ( "dashboards" );
		lLoop46.start();
		while( lLoop46.isTrue() ) {
			print ( "<item value=\"" );
			print ( resolve ( "%DASHBOARD_ID%" ) );
			print ( "\" label=\"" );
			// Dashboards have no stored name here, so the label is "Dashboard " plus the id, e.g.
			// "Dashboard 7".
			print ( "Dashboard " + resolve ( "%DASHBOARD_ID%" ) );
			print ( "\">" );
			print ( "</item>" );
		}
		lLoop46.finish();
		print ( "<content>" );
		print ( resolve ( "%USER_DEF_DASH%" ) );
		print ( "</content>" );
		print ( "</attr>" );
		print ( "</attrset>" );

		print ( "<attrset>" );
		print ( "<attr id=\"DISPLAYNAME\" fieldtype=\"text\" label=\""
				+ cTranslations[7][iLanguageIdx] + ":\">" );
		print ( "<content>" );
		print ( resolve ( "%USER_DISPLAYNAME%" ) );
		print ( "</content>" );
		print ( "</attr>" );
		print ( "</attrset>" );

		print ( "<attrset>" );
		// The CMD_SAVE id is the target submitSection tests for before saving.
		print ( "<attr id=\"CMD_SAVE\" fieldtype=\"submit_button\" button_label=\""
				+ cTranslations[8][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">" );
		print ( "</attr>" );
		print ( "<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\""
				+ cTranslations[9][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">" );
		print ( "<content>" );
		// The back link is the DD_URL value followed by "=endstream".
		print ( resolve ( "%DD_URL%" ) );
		print ( "=endstream" );
		print ( "</content>" );
		print ( "</attr>" );
		print ( "</attrset>" );

		print ( "</diag>" );
	}

	protected void submitSection() {
		iAuthRoles = getAnnotation ( "role" );
		if ( iAuthRoles != null ) {
			String lRole = getRole();
			log4j.info ( "Current role: " + getRole() );
			log4j.info ( "Required roles: " + iAuthRoles );
			if ( ( lRole == null ) || lRole.equals ( "" ) ) {
				throw new CheyenneAuthorizationException ( "Unauthorized for this dialogue. No active role found..." );
			}
			if ( !( "," + iAuthRoles + "," ).contains ( "," + lRole + "," ) ) {
				throw new CheyenneAuthorizationException ( "Unauthorized for this dialogue" );
			}
		}
		iLanguageIdx = getLanguageIdx ( cLanguages );
		// The same comma-wrapped match as the role check, here against a one-entry target list.
		if ( ",CMD_SAVE,".contains ( "," + getTarget() + "," ) ) {
			Sql lSql58 = newSql();
			lSql58.start();
			// Anonymous block whose argument order is id, name, password, role, display name,
			// organization, then the OUT result, which differs from the form's field order.
			lSql58.append("BEGIN\n");
			lSql58.append("DMO_AUTHORIZATION.USERADDEDIT(\n");
			lSql58.addParameters(resolve("%USER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
			lSql58.append("?,\n");
			lSql58.addParameters(resolve("%USER_NAME%", ESCAPING.NONE), Sql.InOutType.IN);
			lSql58.append("?,\n");
			lSql58.addParameters(resolve("%PASSWORD%", ESCAPING.NONE), Sql.InOutType.IN);
			lSql58.append("?,\n");
			lSql58.addParameters(resolve("%ROLE_ID%", ESCAPING.NONE), Sql.InOutType.IN);
			lSql58.append("?,\n");
			lSql58.addParameters(resolve("%DISPLAYNAME%", ESCAPING.NONE), Sql.InOutType.IN);
			lSql58.append("?,\n");
			lSql58.addParameters(resolve("%ORG_ID%", ESCAPING.NONE), Sql.InOutType.IN);
			lSql58.append("?,\n");
			lSql58.addParameters("P_RESULT", Sql.InOutType.OUT);
			lSql58.append("?\n");
			lSql58.append(");\n");
			lSql58.append("END;\n");
			lSql58.finish();
		}
		if ( ",CMD_SAVE,".contains ( "," + getTarget() + "," ) ) {
			// Update dashboard id
			Sql lSql59 = newSql();
			lSql59.start();
			// The update matches on UG_NAME, not UG_ID, so it also reaches a user just added,
			// whose USER_ID was empty when submitted.
			lSql59.addParameters(resolve("%DEF_DASH%", ESCAPING.NONE), Sql.InOutType.IN);
			lSql59.addParameters(resolve("%USER_NAME%", ESCAPING.NONE), Sql.InOutType.IN);
			lSql59.append("UPDATE DMO_UG set DEFAULT_DASHBOARD=? WHERE UG_NAME=?\n");
			lSql59.finish();
		}
		if ( ",CMD_SAVE,".contains ( "," + getTarget() + "," ) ) {
			Assign lAssign60 = newAssign();
			lAssign60.setDefault ( "RES_1" );
			lAssign60.start();
			// Builds the next target from the procedure result: 0 gives RES_0 and leaves the
			// dialog, while 1, 2 or 3 give a redirect back to the form.
			lAssign60.assign("target", "RES_" + resolve ( "%P_RESULT%", ESCAPING.NONE ) + "" );
			lAssign60.finish();
		}
		if ( ",RES_0,".contains ( "," + getTarget() + "," ) ) {
			Redirect lRedirect61 = newRedirect();
			lRedirect61.start();
			// Success leaves by redirecting to cddid=endstream; the return skips the checks below.
			lRedirect61.append ( "cddid=endstream" );
			lRedirect61.finish();
			return;
		}
		if ( ",RES_1,RES_2,RES_3,".contains ( "," + getTarget() + "," ) ) {
			Redirect lRedirect62 = newRedirect();
			lRedirect62.start();
			// Reopens this dialog for the same user id, URL-escaped, with the row 10 error text,
			// which holds the same key in all three columns.
			lRedirect62.append ( "cddid=DMOUserAddEdit" + "&P_UG_ID=" + resolve ( "%USER_ID%", ESCAPING.URL ) + "" + "&FEEDBACK_ERROR=" + cTranslations[10][iLanguageIdx] + "" );
			lRedirect62.finish();
			return;
		}
	}

	/**
	 * Indexed in step with the columns of cTranslations: index 0 is null and lines up with the key
	 * column, then "nl" and "en".
	 */
	private static final String[] cLanguages = {
		null
		, "nl"
		, "en"
	};
	/**
	 * One row per text: column 0 is the key, column 1 Dutch, column 2 English; the sections refer
	 * to rows by number, so the row order must not change.
	 */
	private static final String[][] cTranslations = {
		{
			"DMOUserAdd.cap"
			, "Gebruiker toevoegen"
			, ""
		}
		,{
			"DMOUsername.lbl"
			,"Gebruikersnaam"
			,"Username"
		}
		,{
			"DMOPassword.lbl"
			,"Wachtwoord"
			,"Password"
		}
		,{
			"DMORepeatPassword.lbl"
			, "Herhaal wachtwoord"
			, "Repeat password"
		}
		,{
			"DMORole.lbl"
			, "Rol"
			, "Role"
		}
		,{
			"DMOSelect.lbl"
			, "Selekteer"
			, "Select"
		}
		,{
			"DMOOrganizationName.lbl"
			, "Organisatie"
			, "Organization"
		}
		,{
			"DMONickname.lbl"
			, "Verkorte naam"
			, "Nickname"
		}
		,{
			"DMOSave.btn"
			, "Opslaan"
			, "Save"
		}
		,{
			"DMOCancel.btn"
			, "Annuleer"
			, "Cancel"
		}
		,{
			"DMOUserAddEditError"
			, "DMOUserAddEditError"
			, "DMOUserAddEditError"
		}
	};
}
