/*
 * Adds or edits one organization. When P_UG_ID is given, loadSection reads that organization into
 * USER_ID, USER_NAME and USER_DISPLAYNAME, and dialogSection prints these as form fields; without
 * P_UG_ID nothing is loaded. On CMD_SAVE, submitSection calls
 * DMO_AUTHORIZATION.ORGANIZATIONADDEDIT and turns its P_RESULT into a target RES_n. It then
 * redirects to endstream on RES_0, or back to this dialog with an error message on RES_1 to RES_3.
 * Each section first repeats the same role check and picks the language column for the translated
 * labels.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.evlavel.cheyenne.engine.components.Sql.InOutType;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class DMOOrgAddEdit extends Dialog {
	/**
	 * Column of cTranslations chosen through cLanguages: 0 for the default text, 1 for nl, 2 for
	 * en.
	 */
	private int iLanguageIdx;
    /**
     * Comma-separated roles from the "role" annotation; null skips the authorization check.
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

            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
           // Commas around both sides make only whole entries match, so role "edit" does not pass
           // against roles "editor,admin".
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
		Assign $feedbackAssign = newAssign();
		// Carries FEEDBACK_OK and FEEDBACK_ERROR from the request into the values printed as the
		// feedback labels; the error redirect in submitSection fills FEEDBACK_ERROR.
		$feedbackAssign.start();
		$feedbackAssign.assign("FEEDBACK_OK", "" + resolve("%FEEDBACK_OK%",ESCAPING.NONE) + "");
		$feedbackAssign.assign("FEEDBACK_ERROR", "" + resolve("%FEEDBACK_ERROR%",ESCAPING.NONE) + "");
		$feedbackAssign.finish();
		// An empty P_UG_ID means a new organization is being added, so no row is loaded.
		if (!(resolve("%P_UG_ID%").equals(""))) {
			Sql $orgSql = newSql();
			$orgSql.start();
		$orgSql.append("SELECT\n");
		// Columns are aliased to USER_ID, USER_NAME and USER_DISPLAYNAME, the names the form
		// fields resolve; renaming either side breaks the prefill.
		$orgSql.append("UG_ID\t\t\tUSER_ID,\n");
		$orgSql.append("UG_NAME\t\t\tUSER_NAME,\n");
		$orgSql.append("DISPLAYNAME\t\tUSER_DISPLAYNAME\n");
		// Parameters bind in the order they are added: first the current user id, then P_UG_ID.
		$orgSql.addParameters(resolve("%THIS_USER_ID%",ESCAPING.NONE),InOutType.IN);
		$orgSql.addParameters(resolve("%P_UG_ID%",ESCAPING.NONE),InOutType.IN);
		$orgSql.append("FROM TABLE(DMO_AUTHORIZATION.organizationbyid(?,?))\n");
		$orgSql.finish();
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
		print("<diag revision=\"$Revision: 1.4 $\" name=\"");
		print(cTranslations[0][iLanguageIdx]);
		// The caption is the translated title followed by a space and the loaded display name.
		print(" "); 
		print(resolve("%USER_DISPLAYNAME%"));
		print("\" klantlogo=\"");
		print(resolve("%COMM_LOGO%"));
		print("\" id=\"");
		print(resolve("%cddid%"));
		print("\" debug=\"");
		print(resolve("%DD_DIAG_DEBUG%"));
		print("\" css=\"");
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
			print("<attr id=\"FDBACK_OK\" fieldtype=\"label\" subtype=\"feedbackoktext\" fspan=\"2\" align=\"center\">");
				print("<content>");	
			print(resolve("%FEEDBACK_OK%"));
				print("</content>");	
			print("</attr>");
			print("<attr id=\"FDBACK_ERROR\" fieldtype=\"label\" subtype=\"feedbackerrortext\" fspan=\"2\" align=\"center\">");
				print("<content>");	
			print(resolve("%FEEDBACK_ERROR%"));
				print("</content>");	
			print("</attr>");
		print("</attrset>");
// -----------------------------------------------------------------
		print("<attrset>");
			print("<attr");
			print(" id=\"USER_NAME\"");
			print(" fieldtype=\"text\"");
			print(" label=\"");
			print(cTranslations[1][iLanguageIdx]);
			print(":\"");
			// The validate rule asks for a USER_NAME of 1 to 50 characters.
			print(" validate=\"length|1|50|bok\"");
			print(">");
				print("<content>");	
			print(resolve("%USER_NAME%"));
				print("</content>");	
			print("</attr>");
			// The hidden USER_ID carries the loaded id back on submit, where ORGANIZATIONADDEDIT
			// and the error redirect read it.
			print("<attr fieldtype=\"hidden\" id=\"USER_ID\">");
				print("<content>");	
			print(resolve("%USER_ID%"));
				print("</content>");	
			print("</attr>");
		print("</attrset>");
// -----------------------------------------------------------------
		print("<attrset>");
			print("<attr");
			print(" id=\"DISPLAYNAME\"");
			print(" fieldtype=\"text\"");
			print(" label=\"");
			print(cTranslations[2][iLanguageIdx]);
			print(":\"");
			print(">");
				print("<content>");	
			// This field is prefilled from USER_DISPLAYNAME but submitted under the id
			// DISPLAYNAME, which is the name submitSection passes on.
			print(resolve("%USER_DISPLAYNAME%"));
				print("</content>");	
			print("</attr>");
		print("</attrset>");
// -----------------------------------------------------------------
		print("<attrset>");
			print("<attr id=\"CMD_SAVE\" fieldtype=\"submit_button\" button_label=\"");
			print(cTranslations[3][iLanguageIdx]);
			print("\" fspan=\"1\" mode=\"bottom\">");
			print("</attr>");
			// Cancel goes to endstream, the same destination as a successful save.
			print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"");
			print(cTranslations[4][iLanguageIdx]);
			print("\" fspan=\"1\" mode=\"bottom\">");
				print("<content>");
			print(resolve("%DD_URL%"));
			print("=endstream");
				print("</content>");	
			print("</attr>");
		print("</attrset>");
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
		if (",CMD_SAVE,".contains(","+getTarget()+",")) {
			Sql $orgAddEditSql = newSql();
			$orgAddEditSql.start();
		$orgAddEditSql.append("BEGIN\n");
		$orgAddEditSql.append("DMO_AUTHORIZATION.ORGANIZATIONADDEDIT(\n");
		// Each parameter is added just before its ?, giving the order USER_ID, USER_NAME,
		// DISPLAYNAME and then the OUT P_RESULT.
		$orgAddEditSql.addParameters(resolve("%USER_ID%",ESCAPING.NONE),InOutType.IN);
			$orgAddEditSql.append("?,\n");
		$orgAddEditSql.addParameters(resolve("%USER_NAME%",ESCAPING.NONE),InOutType.IN);
			$orgAddEditSql.append("?,\n");
		$orgAddEditSql.addParameters(resolve("%DISPLAYNAME%",ESCAPING.NONE),InOutType.IN);
			$orgAddEditSql.append("?,\n");
		$orgAddEditSql.addParameters("P_RESULT",InOutType.OUT);
			$orgAddEditSql.append("?\n");
		$orgAddEditSql.append(");\n");
		$orgAddEditSql.append("END;\n");
			$orgAddEditSql.finish();
		}
		if (",CMD_SAVE,".contains(","+getTarget()+",")) {
			Assign $resultAssign = newAssign();
			// Turns the result into the target: a P_RESULT of 0 gives RES_0 and a P_RESULT of 2
			// gives RES_2; RES_1 is given as this assignment's default.
			$resultAssign.setDefault("RES_1");
			$resultAssign.start();
			$resultAssign.assign("target", "RES_" + resolve("%P_RESULT%",ESCAPING.NONE) + "");
			$resultAssign.finish();
		}
// -----------------------------------------------------------------
// Flow print section.
// -----------------------------------------------------------------
		if (",RES_0,".contains(","+getTarget()+",")) {
			Redirect $okRedirect = newRedirect();
			$okRedirect.start();
			$okRedirect.append("cddid=endstream");
			$okRedirect.finish();
			return;
		}
		// RES_1 to RES_3 redirect back here with P_UG_ID set from USER_ID, so the organization
		// reloads, and with FEEDBACK_ERROR set to row 5 of cTranslations. Any other target matches
		// neither branch, and no redirect is set.
		if (",RES_1,RES_2,RES_3,".contains(","+getTarget()+",")) {
			Redirect $errorRedirect = newRedirect();
			$errorRedirect.start();
			$errorRedirect.append("cddid=DMOOrgAddEdit&P_UG_ID=" + resolve("%USER_ID%",ESCAPING.URL) + "&FEEDBACK_ERROR=" + cTranslations[5][iLanguageIdx] + "");
			$errorRedirect.finish();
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
  "DMOOrganizationAdd.cap" /* Default */
,"Organisatie toevoegen" /* nl */
,"Add organization" /* en */}
, {
  "DMOOrganization.lbl" /* Default */
,"Organisatie" /* nl */
,"Organization" /* en */}
, {
  "DMONickname.lbl" /* Default */
,"Verkorte naam" /* nl */
,"Nickname" /* en */}
, {
  "DMOSave.btn" /* Default */
, "Opslaan" /* nl */
, "Save" /* en */}
, {
  "DMOCancel.btn" /* Default */
, "Annuleer" /* nl */
,"Cancel" /* en */}
, {
  "DMOUserAddEditError" /* Default */
,  "DMOUserAddEditError" /* nl */
,  "DMOUserAddEditError" /* en */}
};
}
