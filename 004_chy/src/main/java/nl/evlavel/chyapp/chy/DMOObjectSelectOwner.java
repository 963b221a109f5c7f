/*
 * Lets a user pick a new owner for one entity, identified by P_OBJECT_ID. A request with no target
 * shows only the search form. Pressing CMD_SEARCH makes submitSection redirect back to this same
 * dialog with target=SEARCH, so loadSection runs the ug_list query and dialogSection lists the
 * matching rows as a selectable table. Pressing CMD_CHANGE makes submitSection read the entity,
 * store the chosen D_USER_ID as its owner and redirect to DMOObjectAuthorization with the module
 * and object parameters. Each of the three section methods first repeats the same role check and
 * then picks the language column used for every translated label.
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

public class DMOObjectSelectOwner extends Dialog {
	/**
	 * Column of cTranslations chosen through cLanguages; each row holds one entry per language, so
	 * index 0 gives the key-like default text, 1 the nl text and 2 the en text.
	 */
	private int iLanguageIdx;
    /**
     * Comma-separated role list read from the "role" annotation; when it is null the dialog has no
     * role restriction and the check is skipped.
     */
    private String iAuthRoles;
    private static Logger log4j = Log4jUtil.createLogger();
	
// object construction section

@Override
protected void initialize() {
	setLegacyMode(false);
}
@Override
protected void loadSection() {
// -----------------------------------------------------------------
// Authorization
// -----------------------------------------------------------------
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();

             log4j.info("Current role: " + getRole());
             log4j.info("Required roles: " +iAuthRoles);

            // An absent or empty active role is rejected before the list match; otherwise an empty
            // role would produce ",," and match an empty entry such as the one in "admin,,editor".
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
           // Both sides are wrapped in commas so only whole entries match: with roles
           // "admin,editor", role "editor" finds ",editor," in ",admin,editor,", while role "edit"
           // finds no ",edit," and is rejected.
           if ((","+iAuthRoles+",").contains(","+lRole+",")==false){
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
// -----------------------------------------------------------------
// Preparing for output
// -----------------------------------------------------------------
		iLanguageIdx = getLanguageIdx(cLanguages);
// -----------------------------------------------------------------
// Initializing assignments
// -----------------------------------------------------------------
		Assign $lockAssign = newAssign();
		// Copies LOCK_LIB and EXTERNAL_USERMANAGEMENT into LOCK_LIB and LOCK_USERMANAGEMENT, with
		// "true" given as this assignment's default.
		$lockAssign.setDefault("true");
		$lockAssign.start();
		$lockAssign.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%",ESCAPING.NONE) + "");
		$lockAssign.assign("LOCK_USERMANAGEMENT", "" + resolve("%EXTERNAL_USERMANAGEMENT%",ESCAPING.NONE) + "");
		$lockAssign.finish();
		Assign $searchModeAssign = newAssign();
		// SEARCHMODE holds a number and a column name joined by '!', the same form as the popup
		// values 0!UG_NAME and 0!DISPLAYNAME; 0!UG_NAME is the default here.
		$searchModeAssign.setDefault("0!UG_NAME");
		$searchModeAssign.start();
		$searchModeAssign.assign("SEARCHMODE", "" + resolve("%SEARCHMODE%",ESCAPING.NONE) + "");
		$searchModeAssign.finish();
		// The search runs only on the SEARCH target, which the CMD_SEARCH redirect sets. Its id
		// ug_list is what the loop in dialogSection iterates over, so the two names must stay
		// equal.
		if (",SEARCH,".contains(","+getTarget()+",")) {
			Sql $ugSql = newSql();
			$ugSql.setId("ug_list");
			$ugSql.start();
		$ugSql.append("select *\n");
		// Each parameter is added just before the fragment that holds its ?, so the binding order
		// matches the placeholders: user id, mode number, mode column, search term, object id.
		$ugSql.addParameters(resolve("%THIS_USER_ID%",ESCAPING.NONE),InOutType.IN);
		$ugSql.append("from table(dmo_authorization.search(CAST(? AS NUMBER),\n");	
		$ugSql.addParameters(resolve("%SEARCHMODE%",ESCAPING.NONE),InOutType.IN);
		// SEARCHMODE is bound twice and split on '!': for 0!DISPLAYNAME, element 1 gives the
		// number 0 and element 2 gives the text DISPLAYNAME.
		$ugSql.append("TO_NUMBER(LIST_ELEMENT(CAST(? AS VARCHAR2(30)),1,'!')),\n");
		$ugSql.addParameters(resolve("%SEARCHMODE%",ESCAPING.NONE),InOutType.IN);
		$ugSql.append("LIST_ELEMENT(CAST(? AS VARCHAR2(30)),2,'!'),\n");
		$ugSql.addParameters(resolve("%SEARCHTERM%",ESCAPING.NONE),InOutType.IN);
		$ugSql.append("CAST(? AS VARCHAR2(256))\n");
		$ugSql.append(")) u\n");
		// Rows that already own this entity are left out, so the current owner is not offered as a
		// choice.
		$ugSql.append("WHERE ( NOT EXISTS (SELECT 1\n");
		$ugSql.append("FROM dmo_entity e\n");
		$ugSql.addParameters(resolve("%P_OBJECT_ID%",ESCAPING.NONE),InOutType.IN);
		$ugSql.append("WHERE e.owner = u.ug_id AND e.entity_id = ?)\n");
		$ugSql.append(")\n");
			$ugSql.append("order by ug_name\n");
			$ugSql.finish();
		}
	}
@Override
protected void dialogSection() {
// -----------------------------------------------------------------
// Authorization
// -----------------------------------------------------------------
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();

             log4j.info("Current role: " + getRole());
             log4j.info("Required roles: " +iAuthRoles);

            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
           if ((","+iAuthRoles+",").contains(","+lRole+",")==false){
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
// -----------------------------------------------------------------
// Preparing for output
// -----------------------------------------------------------------
		iLanguageIdx = getLanguageIdx(cLanguages);
// -----------------------------------------------------------------
// Printing diag tag. Introduces all attributes
// -----------------------------------------------------------------
		print("<diag revision=\"$Revision: 1.1 $\" name=\"");
		// Row 0 of cTranslations is the caption.
		print(cTranslations[0][iLanguageIdx]);
		print("\" klantlogo=\"");
		print(resolve("%COMM_LOGO%"));
		print("\" id=\"");
		print(resolve("%cddid%"));
		print("\" debug=\"");
		print(resolve("%DD_DIAG_DEBUG%"));
		print("\" css=\"");
		// The CSS variable name is built from cmode: if cmode resolves to X, the value printed is
		// that of %X_CSS%.
		print(resolve("%"+resolve("%cmode%")+"_CSS%"));
		print("\" user=\"");
		print(resolve("%cusername%"));
		print("\" base=\"");
		print(resolve("%DD_PUB_BASE_URL%"));
		print("/\" sub_base=\"");
		print(resolve("%DD_SUB_NAME%"));
		print("\">");
// -----------------------------------------------------------------
		print("<attrset>");
			// The back button returns to DMOObjectAuthorization for the same module and object
			// without changing anything.
			print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"");
			print(cTranslations[1][iLanguageIdx]);
			print("\" fspan=\"1\">");
				print("<content>");
			print(resolve("%DD_URL%"));
			// Ampersands are written as &amp; because this URL sits inside XML content.
			print("=DMOObjectAuthorization&amp;P_MOD_ID=");
			print(resolve("%P_MOD_ID%"));
			print("&amp;P_OBJECT_ID=");
			print(resolve("%P_OBJECT_ID%"));
			print("&amp;P_OBJECT_NAME=");
			print(resolve("%P_OBJECT_NAME%"));
				print("</content>");	
			print("</attr>");
		print("</attrset>");
// -----------------------------------------------------------------
		print("<attrset>");
			// The three parameters are echoed as hidden fields so they come back on submit, where
			// the update and both redirects read them.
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
			print("<attr fieldtype=\"hidden\" id=\"P_OBJECT_NAME\">");
				print("<content>");
			print(resolve("%P_OBJECT_NAME%"));
				print("</content>");	
			print("</attr>");
		print("</attrset>");
// -----------------------------------------------------------------
		print("<attrset>");
			// The item values are the '!' strings that the ug_list query splits; the content
			// preselects the current SEARCHMODE.
			print("<attr fieldtype=\"popup\" id=\"SEARCHMODE\">");
				print("<item value=\"");
				print("0!UG_NAME");
				print("\" label=\"");
				print(cTranslations[2][iLanguageIdx]);
				print("\">");	
				print("</item>");			
				print("<item value=\"");
				print("0!DISPLAYNAME");
				print("\" label=\"");
				print(cTranslations[3][iLanguageIdx]);
				print("\">");	
				print("</item>");			
				print("<content>");
			print(resolve("%SEARCHMODE%"));
				print("</content>");	
			print("</attr>");
			print("<attr fieldtype=\"text\" id=\"SEARCHTERM\" label=\"");
			print(cTranslations[4][iLanguageIdx]);
			print("\">");	
				print("<content>");
			print(resolve("%SEARCHTERM%"));
				print("</content>");	
			print("</attr>");
			// CMD_SEARCH, like CMD_CHANGE below, is a target that submitSection acts on.
			print("<attr fieldtype=\"submit_button\" id=\"CMD_SEARCH\" button_label=\"");
			print(cTranslations[5][iLanguageIdx]);
			print("\" fspan=\"1\">");
			print("</attr>");
		print("</attrset>");
// -----------------------------------------------------------------
			if (getTarget().equals("SEARCH")) {
			print("<attrset>");
				print("<attr fieldtype=\"whitespace\" lspan=\"4\">");
				print("</attr>");
			print("</attrset>");
			print("<attrset>");
				print("<attr fieldtype=\"thinstripe\" lspan=\"4\">");
				print("</attr>");
			print("</attrset>");
		print("<attrset>");
			print("<attr fieldtype=\"table_sel\"");
			// The value of the selected row is submitted as D_USER_ID, which the update in
			// submitSection passes on as the new owner.
			print(" id=\"D_USER_ID\"");
			print(" fspan=\"4\"");
			print(">");
				print("<header>");
				print(cTranslations[6][iLanguageIdx]);
				print("</header>");
				print("<header>");
				print(cTranslations[7][iLanguageIdx]);
				print("</header>");
				Loop $userGroupLoop = newLoop();
				$userGroupLoop.setOver("ug_list");
				$userGroupLoop.start();
				// For each row, %UG_ID%, %UG_ICON%, %DISPLAYNAME% and %UG_NAME% resolve to that
				// row's columns; an empty result leaves a table with headers only.
				while ($userGroupLoop.isTrue()) {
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
				$userGroupLoop.finish();
			print("</attr>");
		print("</attrset>");
// -----------------------------------------------------------------
		print("<attrset>");
			print("<attr fieldtype=\"submit_button\" id=\"CMD_CHANGE\" button_label=\"");
			print(cTranslations[8][iLanguageIdx]);
			print("\" fspan=\"1\">");
			print("</attr>");
		print("</attrset>");
			}
// -----------------------------------------------------------------
		print("</diag>");
	}
@Override
protected void submitSection() {
// -----------------------------------------------------------------
// Authorization
// -----------------------------------------------------------------
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();

             log4j.info("Current role: " + getRole());
             log4j.info("Required roles: " +iAuthRoles);

            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
           if ((","+iAuthRoles+",").contains(","+lRole+",")==false){
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
// -----------------------------------------------------------------
// Preparing for output
// -----------------------------------------------------------------
		iLanguageIdx = getLanguageIdx(cLanguages);
// -----------------------------------------------------------------
// Calling page code
// -----------------------------------------------------------------
		if (",CMD_CHANGE,".contains(","+getTarget()+",")) {
			// This runs before the update, which reads %ENTITYTYPE_ID%, %ENTITY_NAME% and
			// %CREATED_BY%; none of these is a field of this dialog, so they are expected from
			// this DMO_ENTITY row.
			Sql $selectEntitySql = newSql();
			$selectEntitySql.start();
		$selectEntitySql.addParameters(resolve("%P_OBJECT_ID%",ESCAPING.NONE),InOutType.IN);
		$selectEntitySql.append("SELECT * FROM DMO_ENTITY WHERE entity_id=?\n");
		$selectEntitySql.finish();
		}
		if (",CMD_CHANGE,".contains(","+getTarget()+",")) {
			Sql $entityEditSql = newSql();
			$entityEditSql.start();
		$entityEditSql.append("BEGIN\n");
		$entityEditSql.addParameters(resolve("%P_OBJECT_ID%",ESCAPING.NONE),InOutType.IN);
		$entityEditSql.addParameters(resolve("%ENTITYTYPE_ID%",ESCAPING.NONE),InOutType.IN);
		$entityEditSql.addParameters(resolve("%ENTITY_NAME%",ESCAPING.NONE),InOutType.IN);
		$entityEditSql.addParameters(resolve("%D_USER_ID%",ESCAPING.NONE),InOutType.IN);
		$entityEditSql.addParameters(resolve("%CREATED_BY%",ESCAPING.NONE),InOutType.IN);
		// The sixth parameter is an OUT named P_RESULT; all six are added before the call text,
		// and their order must match the six ? of entityaddedit.
		$entityEditSql.addParameters("P_RESULT",InOutType.OUT);
		$entityEditSql.append("dmo_entities.entityaddedit(?,?,?,?,?,?);\n");
		$entityEditSql.append("END;\n");
			$entityEditSql.finish();
		}
// -----------------------------------------------------------------
// Flow print section.
// -----------------------------------------------------------------
		if (",CMD_CHANGE,".contains(","+getTarget()+",")) {
			// Each value is URL-escaped because it is joined into a query string; the return ends
			// submit handling once the redirect is set.
			Redirect $changeRedirect = newRedirect();
			$changeRedirect.start();
			$changeRedirect.append("cddid=DMOObjectAuthorization&P_MOD_ID=" + resolve("%P_MOD_ID%",ESCAPING.URL) + "&P_OBJECT_ID=" + resolve("%P_OBJECT_ID%",ESCAPING.URL) + "&P_OBJECT_NAME=" + resolve("%P_OBJECT_NAME%",ESCAPING.URL) + "");
			$changeRedirect.finish();
			return;
		}
		if (",CMD_SEARCH,".contains(","+getTarget()+",")) {
			Redirect $searchRedirect = newRedirect();
			$searchRedirect.start();
			// cddid is this dialog's own id, so the redirect reloads it with target=SEARCH, which
			// makes loadSection run ug_list and dialogSection show the results.
			$searchRedirect.append("cddid=" + resolve("%cddid%",ESCAPING.URL) + "&P_MOD_ID=" + resolve("%P_MOD_ID%",ESCAPING.URL) + "&P_OBJECT_ID=" + resolve("%P_OBJECT_ID%",ESCAPING.URL) + "&P_OBJECT_NAME=" + resolve("%P_OBJECT_NAME%",ESCAPING.URL) + "&SEARCHMODE=" + resolve("%SEARCHMODE%",ESCAPING.URL) + "&SEARCHTERM=" + resolve("%SEARCHTERM%",ESCAPING.URL) + "&target=SEARCH");
			$searchRedirect.finish();
			return;
		}
	}
// language & translation data private static storage
private static final String[] cLanguages = {
null /* Default */,
"nl"/* nl */,
"en" /* en */};
// default if no chosen language is available
private static final String[][] cTranslations = {{
  "DMOModelSelectOwner.cap" /* Default */
,  "DMOModelSelectOwner.cap" /* nl */
, "DMOModelSelectOwner.cap" /* en */}
, {
  "DMOBack.btn" /* Default */
,"Terug" /* nl */
,"Back" /* en */}
, {
  "DMOName.lbl" /* Default */
,"Naam" /* nl */
,"Name" /* en */}
, {
  "DMONickname.lbl" /* Default */
,"Verkorte naam" /* nl */
,"Nickname" /* en */}
, {
  "DMOStartsWith.lbl" /* Default */
,"begint met" /* nl */
,"starts with" /* en */}
, {
  "DMOSearch.btn" /* Default */
,"Zoeken" /* nl */
,"Search" /* en */}
, {
  "DMODisplayName.lbl" /* Default */
,  "DMODisplayName.lbl" /* nl */
,  "DMODisplayName.lbl" /* en */}
, {
  "DMOLogin.lbl" /* Default */
,  "DMOLogin.lbl" /* nl */
,  "DMOLogin.lbl" /* en */}
, {
  "DMOChange.btn" /* Default */
,  "Wijzigen" /* nl */
,  "Change" /* en */}
};
}
