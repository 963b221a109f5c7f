/*
 * Builds an organization overview screen as XML: active organizations with member, admin, group
 * and model counts, an add button and a delete action per row. loadSection sets the variables and
 * runs two queries. dialogSection prints the screen from those results, using the query id
 * "listorg" to loop over the rows. submitSection runs the delete procedure, turns its result into
 * a target and redirects back to this dialog by cddid. Each section starts with the same role
 * check and language lookup before doing anything else.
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

public class DMOOrgLst extends Dialog{
    /**
     * Column index into cTranslations, worked out again at the start of every section from
     * cLanguages.
     */
    private int iLanguageIdx;
    /**
     * Comma-separated role list from the "role" annotation; when it is null the role checks in
     * every section are skipped.
     */
    private String iAuthRoles;
    private static Logger log4j = Log4jUtil.createLogger();

    protected void initialize(){
        setLegacyMode(false);
    }



    protected void loadSection(){
// Both sides are wrapped in commas so only whole entries match: with roles "admin,modman" and role
// "mod", ",admin,modman," does not contain ",mod,", so access is refused.
iAuthRoles = getAnnotation("role");
    
    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      // A null or empty role is refused before the list test, so any dialog with a required role
      // needs an active role.
      if (lRole == null || (lRole.equals(""))) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      }
      if (false == ("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }

// Every cTranslations[row][iLanguageIdx] lookup in this class depends on this index.
iLanguageIdx = getLanguageIdx(cLanguages);

Assign lAssign1 = newAssign();
lAssign1.start();
// Copies the feedback texts into named variables that dialogSection prints inside the two feedback
// labels.
lAssign1.assign("FEEDBACK_OK",""+resolve("%FEEDBACK_OK%",ESCAPING.NONE) + "");
lAssign1.assign("FEEDBACK_ERROR",""+resolve("%FEEDBACK_ERROR%",ESCAPING.NONE) + "");
lAssign1.finish();
Assign lAssign2 = newAssign();
lAssign2.start();
// Both take %MODE%, but only DD_DIAG_MODE gets a trailing semicolon, so MODE "EDIT" gives target
// "EDIT" and mode "EDIT;".
lAssign2.assign("DD_DIAG_TARGET",""+resolve("%MODE%",ESCAPING.NONE) + "");
lAssign2.assign("DD_DIAG_MODE",""+resolve("%MODE%",ESCAPING.NONE) + ";");
lAssign2.finish();
Assign lAssign3 = newAssign();
// The default is the same text as the sort value of the first table header, so the list and the
// header agree when no SORT is given.
lAssign3.setDefault("lower(UG_NAME)");
lAssign3.start();
lAssign3.assign("SORT",""+resolve("%SORT%",ESCAPING.NONE) + "");
lAssign3.finish();
// Selects the role id under the alias ORG_ADMIN_ROLE, which the next query resolves as
// %ORG_ADMIN_ROLE%; this query has to stay ahead of it.
Sql lSql4 = newSql();
lSql4.start();
lSql4.append("SELECT INI_INT_VALUE ORG_ADMIN_ROLE\n");
lSql4.append("FROM DMO_INI\n");
lSql4.append("WHERE INI_KEYWORD='ORGANIZATION_BYPASS_ROLE'\n");
lSql4.finish();
Sql lSql5 = newSql();
// The Loop in dialogSection iterates over this id; renaming it on one side leaves the table empty
// or broken.
lSql5.setId("listorg");
lSql5.start();
// Each row is one active TYPE 3 entry with four correlated counts: TYPE 0 entries in it, those
// with the admin role, TYPE 1 entries in it, and ACL entities that are models.
lSql5.append("SELECT ug_id, ug_name, displayname,\n");
lSql5.append("(SELECT COUNT (c.ug_id) cnt\n");
lSql5.append("FROM dmo_ug c\n");
lSql5.append("WHERE c.TYPE = 0 AND c.org_id = u.ug_id) cnt_user,\n");
lSql5.append("(SELECT COUNT (c.ug_id) cnt\n");
lSql5.append("FROM dmo_ug c\n");
// Added right before the text with the only ? placeholder, so the role id binds into the
// cnt_org_admin count.
lSql5.addParameters(resolve("%ORG_ADMIN_ROLE%",ESCAPING.NONE),Sql.InOutType.IN);
lSql5.append("WHERE c.TYPE = 0 AND c.org_id = u.ug_id and c.role_id=?) cnt_org_admin,\n");
lSql5.append("(SELECT COUNT (c.ug_id) cnt\n");
lSql5.append("FROM dmo_ug c\n");
lSql5.append("WHERE c.TYPE = 1 AND c.org_id = u.ug_id) cnt_group,\n");
lSql5.append("(SELECT COUNT (c.entity_id) cnt\n");
lSql5.append("FROM dmo_entity_acl c, dmo_model m\n");
lSql5.append("WHERE c.ug_id = u.ug_id AND m.entity_id = c.entity_id) cnt_model\n");
lSql5.append("FROM dmo_ug u\n");
lSql5.append("WHERE u.TYPE = 3\n");
lSql5.append("AND u.is_active=1\n");
// SORT goes into ORDER BY as text through resolveColumnName, because a bind parameter there would
// sort by a constant instead of a column.
lSql5.append("ORDER BY " + resolveColumnName("SORT") + "\n");
lSql5.finish();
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
// The name attribute takes the caption from row 0 of cTranslations in the chosen language.
print("<diag revision=\"$Revision: 1.7 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" klantlogo=\"");
print(resolve("%COMM_LOGO%"));
print("\" id=\"");
print(resolve("%cddid%"));
print("\" debug=\"");
print(resolve("%DD_DIAG_DEBUG%"));
print("\" css=\"");
// Two-step lookup: cmode is resolved first and used to build the variable name, so a cmode of
// "ADMIN" prints %ADMIN_CSS%.
print(resolve("%" + resolve("%cmode%") + "_CSS%"));
print("\" user=\"");
print(resolve("%cusername%"));
print("\" base=\"");
print(resolve("%DD_PUB_BASE_URL%"));
print("/\" sub_base=\"");
print(resolve("%DD_SUB_NAME%"));
print("\">");
print("<inclAttrset id=\"DMOEnvVariables\" href=\"dmo_incl.xml\">");
print("</inclAttrset>");
print("<attrset>");
print("<attr id=\"FDBACK_OK\" fieldtype=\"label\" subtype=\"feedbackoktext\" fspan=\"3\" align=\"center\">");
print("<content>");
print(resolve("%FEEDBACK_OK%"));
print("</content>");
print("</attr>");
print("<attr id=\"FDBACK_ERROR\" fieldtype=\"label\" subtype=\"feedbackerrortext\" fspan=\"3\" align=\"center\">");
print("<content>");
print(resolve("%FEEDBACK_ERROR%"));
print("</content>");
print("</attr>");
print("</attrset>");
print("<attrset>");
print("<attr fieldtype=\"hard_url_button\" id=\"CMD_ORG_ADD\" button_label=\"" + cTranslations[1][iLanguageIdx] + "\" fspan=\"1\">");
print("<content target=\"kpwindowoverlay\">");
print(resolve("%DD_URL%"));
print("=DMOOrgAddEdit");
print("</content>");
print("</attr>");
print("</attrset>");

print("<attrset>");
// sortcall points back at this same dialog by cddid; the header sort values below are the texts
// that can come back as SORT.
print("<attr fieldtype=\"table_list\" id=\"F_ORG_ID\" fspan=\"5\" sortcall=\"");
print(resolve("%DD_URL%"));
print("=");
print(resolve("%cddid%"));
print("\" sort=\"");
print(resolve("%SORT%"));
print("\">");
print("<header sort=\"lower(UG_NAME)\">");
print("" + cTranslations[2][iLanguageIdx] + "");
print("</header>");
print("<header sort=\"lower(DISPLAYNAME)\">");
print("" + cTranslations[3][iLanguageIdx] + "");
print("</header>");
print("<header align=\"right\">");
print("" + cTranslations[4][iLanguageIdx] + "");
print("</header>");
print("<header align=\"right\">");
print("" + cTranslations[5][iLanguageIdx] + "");
print("</header>");
print("<header align=\"right\">");
print("" + cTranslations[6][iLanguageIdx] + "");
print("</header>");
print("<header>");
print("</header>");
// Prints one item per row of "listorg", resolving each row's columns through %UG_ID%, %UG_NAME%
// and the count aliases.
Loop lLoop45 = newLoop();
lLoop45.setOver("listorg");
lLoop45.start();
while (lLoop45.isTrue()) {
print("<item value=\"");
print(resolve("%UG_ID%"));
print("\">");
print("<label detailscall=\"");
print(resolve("%DD_URL%"));
// The & is written as &amp; because the URL sits inside an XML attribute.
print("=DMOOrgAddEdit&amp;P_UG_ID=");
print(resolve("%UG_ID%"));
print("\" target=\"kpwindowoverlay\">");
print(resolve("%UG_NAME%"));
print("</label>");
print("<label>");
print(resolve("%DISPLAYNAME%"));
print("</label>");
print("<label align=\"right\">");
print(resolve("%CNT_USER%"));
// Users and org admins share one cell, for example "12 / 2".
print(" / ");
print(resolve("%CNT_ORG_ADMIN%"));
print("</label>");
print("<label align=\"right\">");
print(resolve("%CNT_GROUP%"));
print("</label>");
print("<label align=\"right\">");
print(resolve("%CNT_MODEL%"));
print("</label>");
// The DELETE sub call matches the DELETE target handled in submitSection; lock joins two values
// with a comma.
print("<label image=\"images/icons/delete.png\" details_sub_call=\"DELETE\" lock=\"");
print(resolve("%ORG_LOCK%"));
print(",");
print(resolve("%ORG_ADMIN_LOCK%"));
print("\">");
print("" + cTranslations[7][iLanguageIdx] + "");
print("</label>");
print("</item>");
}
lLoop45.finish();
print("</attr>");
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

iLanguageIdx = getLanguageIdx(cLanguages);
// Passes the chosen F_ORG_ID to a stored procedure whose result comes back in the OUT parameter
// P_RESULT.
if(",DELETE,".contains(","+getTarget()+",")){
Sql lSql46 = newSql();
lSql46.start();
lSql46.append("BEGIN\n");
lSql46.addParameters(resolve("%F_ORG_ID%",ESCAPING.NONE),Sql.InOutType.IN);
lSql46.addParameters("P_RESULT",Sql.InOutType.OUT);
lSql46.append("DMO_AUTHORIZATION.ORGANIZATIONDELETE(?,?);\n");
lSql46.append("END;\n");
lSql46.finish();
}
// The target is still DELETE here because the block above leaves it alone; this block rewrites it
// to RES_ plus the result, so P_RESULT 2 becomes RES_2.
if(",DELETE,".contains(","+getTarget()+",")){
Assign lAssign47 = newAssign();
lAssign47.start();
lAssign47.assign("target","RES_" + resolve("%P_RESULT%",ESCAPING.NONE) + "");
lAssign47.finish();
}
// RES_1 to RES_3 redirect with the cannot-be-deleted text in FEEDBACK_ERROR; RES_0 and SORT
// redirect with only cddid and SORT, so the chosen order is kept. Any other target gets no
// redirect.
if(",RES_1,RES_2,RES_3,".contains(","+getTarget()+",")){
Redirect lRedirect48 = newRedirect();
lRedirect48.start();
lRedirect48.append("cddid=" + resolve("%cddid%",ESCAPING.URL) + "&SORT=" + resolve("%SORT%",ESCAPING.URL) + "&FEEDBACK_ERROR=" + cTranslations[8][iLanguageIdx] + "");
lRedirect48.finish();
}
else if(",SORT,RES_0,".contains(","+getTarget()+",")){
Redirect lRedirect49 = newRedirect();
lRedirect49.start();
lRedirect49.append("cddid=" + resolve("%cddid%",ESCAPING.URL) + "&SORT=" + resolve("%SORT%",ESCAPING.URL) + "");
lRedirect49.finish();
}
    }


    /**
     * The position of each entry here is its column in cTranslations, whose rows each hold three
     * texts in this same order.
     */
    private static final String[] cLanguages = {null, "nl", "en",};
    private static final String[][] cTranslations = {{"DMOOrganizationLst.cap", "Overzicht organisaties", "List organizations",},{"DMOAdd.btn", "Toevoegen", "Add",},{"DMOOrganizationName.lbl", "Organisatie", "Organization",},{"DMONickname.lbl", "Verkorte naam", "Nickname",},{"DMOUsers.lbl", "# Gebruikers / Beheerders", "# Users / Admin",},{"DMOGroups.lbl", "# Groepen", "# Groups",},{"DMOModels.lbl", "# Modellen", "# Models",},{"DMODelete.btn", "Verwijderen", "Delete",},{"DMOOrganizationCannotBeDeleted", "DMOOrganizationCannotBeDeleted", "DMOOrganizationCannotBeDeleted",},};
}
