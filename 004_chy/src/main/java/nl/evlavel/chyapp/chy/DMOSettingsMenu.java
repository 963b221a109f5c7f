/*
 * Builds a settings menu as XML: link buttons that open keyword, question type, condition, display
 * type and library domain settings, role assignment, queries, and user, group and organization
 * management in the kpwindowb2 window. loadSection sets two lock flags. dialogSection prints each
 * button in its own attrset, only when the current role passes an inline check, and writes the
 * lock flags into the library domain and user management buttons. submitSection only repeats the
 * annotation-driven role check and language lookup that open every section.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class DMOSettingsMenu extends Dialog{
    private int iLanguageIdx;
    private String iAuthRoles;
    private static Logger log4j = Log4jUtil.createLogger();

    protected void initialize(){
        setLegacyMode(false);
    }



    protected void loadSection(){
// Whole-entry match on comma-wrapped lists: role "admin" passes for roles "admin,modman", role
// "adm" does not.
iAuthRoles = getAnnotation("role");
    
    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      // A null or empty role is refused before the list is tested.
      if (lRole == null || (lRole.equals(""))) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      }
      if (false == ("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }

// Column index used by every cTranslations lookup in dialogSection.
iLanguageIdx = getLanguageIdx(cLanguages);

Assign lAssign1 = newAssign();
// Both flags share the default "true". LOCK_USERMANAGEMENT is copied from EXTERNAL_USERMANAGEMENT,
// not from a variable of its own name.
lAssign1.setDefault("true");
lAssign1.start();
lAssign1.assign("LOCK_LIB",""+resolve("%LOCK_LIB%",ESCAPING.NONE) + "");
lAssign1.assign("LOCK_USERMANAGEMENT",""+resolve("%EXTERNAL_USERMANAGEMENT%",ESCAPING.NONE) + "");
lAssign1.finish();
    }



    protected void dialogSection(){
iAuthRoles = getAnnotation("role");
    
    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if (lRole == null || (lRole.equals(""))) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      }
      if (false == ("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }

iLanguageIdx = getLanguageIdx(cLanguages);
// The caption comes from row 0 of cTranslations in the chosen language.
print("<diag revision=\"$Revision: 1.4 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" klantlogo=\"");
print(resolve("%COMM_LOGO%"));
print("\" id=\"");
print(resolve("%cddid%"));
print("\" debug=\"");
print(resolve("%DD_DIAG_DEBUG%"));
print("\" css=\"");
// cmode is resolved first to build the variable name, so a cmode of "ADMIN" prints %ADMIN_CSS%.
print(resolve("%" + resolve("%cmode%") + "_CSS%"));
print("\" user=\"");
print(resolve("%cusername%"));
print("\" base=\"");
print(resolve("%DD_PUB_BASE_URL%"));
print("/\" sub_base=\"");
print(resolve("%DD_SUB_NAME%"));
print("\">");
// The attrset tags are printed even when the button is left out, so a role without access gets
// empty attrsets in the same order.
print("<attrset>");
// Keyword settings is the only button open to modman as well as admin. If getRole() returns null,
// the concatenation gives ",null,", which matches nothing, so no button is printed.
if(",admin,modman,".contains(","+getRole()+",")){
// The role attribute repeats the list tested in the if; change both together.
print("<attr fieldtype=\"hard_url_button\" id=\"XAMSettingsKeyword\" class=\"linkbutton\" button_label=\"" + cTranslations[1][iLanguageIdx] + "\" lspan=\"1\" fspan=\"2\" role=\"admin,modman\">");
print("<content target=\"kpwindowb2\">");
print(resolve("%DD_URL%"));
// Four buttons open XAMSettings and differ only in this P_SETTING_TYPE value; the & is escaped
// because the URL sits inside XML.
print("=XAMSettings&amp;P_SETTING_TYPE=KEYWORD");
print("</content>");
print("</attr>");
}
print("</attrset>");
print("<attrset>");
if(",admin,".contains(","+getRole()+",")){
print("<attr fieldtype=\"hard_url_button\" id=\"XAMSettingsQuestionType\" class=\"linkbutton\" button_label=\"" + cTranslations[2][iLanguageIdx] + "\" lspan=\"1\" fspan=\"2\" role=\"admin\">");
print("<content target=\"kpwindowb2\">");
print(resolve("%DD_URL%"));
print("=XAMSettings&amp;P_SETTING_TYPE=QUESTIONTYPE");
print("</content>");
print("</attr>");
}
print("</attrset>");
print("<attrset>");
if(",admin,".contains(","+getRole()+",")){
print("<attr fieldtype=\"hard_url_button\" id=\"XAMSettingsCondition\" class=\"linkbutton\" button_label=\"" + cTranslations[3][iLanguageIdx] + "\" lspan=\"1\" fspan=\"2\" role=\"admin\">");
print("<content target=\"kpwindowb2\">");
print(resolve("%DD_URL%"));
print("=XAMSettings&amp;P_SETTING_TYPE=CONDITION");
print("</content>");
print("</attr>");
}
print("</attrset>");
print("<attrset>");
if(",admin,".contains(","+getRole()+",")){
print("<attr fieldtype=\"hard_url_button\" id=\"XAMSettingsDisplayType\" class=\"linkbutton\" button_label=\"" + cTranslations[4][iLanguageIdx] + "\" lspan=\"1\" fspan=\"2\" role=\"admin\">");
print("<content target=\"kpwindowb2\">");
print(resolve("%DD_URL%"));
print("=XAMSettings&amp;P_SETTING_TYPE=DISPLAYTYPE");
print("</content>");
print("</attr>");
}
print("</attrset>");
print("<attrset>");
if(",admin,".contains(","+getRole()+",")){
// lock takes the LOCK_LIB value set in loadSection.
print("<attr fieldtype=\"hard_url_button\" id=\"XAMSettingsLibDomain\" class=\"linkbutton\" button_label=\"" + cTranslations[5][iLanguageIdx] + "\" lspan=\"1\" fspan=\"2\" role=\"admin\" lock=\"");
print(resolve("%LOCK_LIB%"));
print("\">");
print("<content target=\"kpwindowb2\">");
print(resolve("%DD_URL%"));
print("=XAMSettings&amp;P_SETTING_TYPE=LIB_DOMAIN");
print("</content>");
print("</attr>");
}
print("</attrset>");
print("<attrset>");
if(",admin,".contains(","+getRole()+",")){
print("<attr fieldtype=\"hard_url_button\" id=\"XAMSubjectRoleAssign\" class=\"linkbutton\" button_label=\"" + cTranslations[6][iLanguageIdx] + "\" lspan=\"1\" fspan=\"2\" role=\"admin\">");
print("<content target=\"kpwindowb2\">");
print(resolve("%DD_URL%"));
print("=XAMSubjectRoleAssign");
print("</content>");
print("</attr>");
}
print("</attrset>");
print("<attrset>");
if(",admin,".contains(","+getRole()+",")){
// This button has fspan 1 and an empty label, unlike the other buttons, which use fspan 2.
print("<attr fieldtype=\"hard_url_button\" id=\"XAMQueries\" class=\"linkbutton\" button_label=\"" + cTranslations[7][iLanguageIdx] + "\" label=\"\" lspan=\"1\" fspan=\"1\" role=\"admin\">");
print("<content target=\"kpwindowb2\">");
print(resolve("%DD_URL%"));
print("=XAMQueries");
print("</content>");
print("</attr>");
}
print("</attrset>");
print("<attrset>");
if(",admin,".contains(","+getRole()+",")){
// The label is fixed English text rather than a cTranslations entry, so it reads the same in every
// language, as do the next two buttons.
print("<attr fieldtype=\"hard_url_button\" id=\"UserManagement\" class=\"linkbutton\" button_label=\"Usermanagement\" lspan=\"1\" fspan=\"2\" role=\"admin\" lock=\"");
// Takes LOCK_USERMANAGEMENT, which loadSection copied from EXTERNAL_USERMANAGEMENT.
print(resolve("%LOCK_USERMANAGEMENT%"));
print("\">");
print("<content target=\"kpwindowb2\">");
print(resolve("%DD_URL%"));
print("=DMOUsermanagement");
print("</content>");
print("</attr>");
}
print("</attrset>");
print("<attrset>");
if(",admin,".contains(","+getRole()+",")){
print("<attr fieldtype=\"hard_url_button\" id=\"GroupManagement\" class=\"linkbutton\" button_label=\"Groupmanagement\" lspan=\"1\" fspan=\"2\" role=\"admin\">");
print("<content target=\"kpwindowb2\">");
print(resolve("%DD_URL%"));
print("=DMOGroupmanagement");
print("</content>");
print("</attr>");
}
print("</attrset>");
print("<attrset>");
if(",admin,".contains(","+getRole()+",")){
print("<attr fieldtype=\"hard_url_button\" id=\"OrganizationManagement\" class=\"linkbutton\" button_label=\"OrganizationManagement\" lspan=\"1\" fspan=\"2\" role=\"admin\">");
print("<content target=\"kpwindowb2\">");
print(resolve("%DD_URL%"));
// Opens DMOOrgLst, the organization overview dialog.
print("=DMOOrgLst");
print("</content>");
print("</attr>");
}
print("</attrset>");
print("</diag>");
    }



    protected void submitSection(){
iAuthRoles = getAnnotation("role");
    
    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if (lRole == null || (lRole.equals(""))) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      }
      if (false == ("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }

// No submit action follows: this section only checks the role and sets the language index.
iLanguageIdx = getLanguageIdx(cLanguages);
    }


    /**
     * The position of each entry here is its column in cTranslations; the rows used run from 0 to
     * 7.
     */
    private static final String[] cLanguages = {null, "nl", "en",};
    private static final String[][] cTranslations = {{"XAMSettingsMenu.cap", "Instellingen", "Settings",},{"XAMKeyword.sn", "Trefwoord", "Keyword",},{"XAMQuestionType.sn", "Questiontype", "Questiontype",},{"XAMCondition.sn", "Condition", "Condition",},{"XAMDisplaytype.sn", "Presentatietypes", "Display",},{"XAMLibDomain.sn", "Domein", "Domain",},{"XAMSubjectRoleAssign.sn", "Rollen toekenning", "Role assignment",},{"XAMQueries.sn", "Queries", "Queries",},};
}
