/*
 * Confirms and then carries out a soft delete of one enumeration value for administrators. The
 * load section settles the enumeration type code: it takes the code from the request and remembers
 * it in the session, or restores it from the session when the request has none. It then reads the
 * type and, when P_ENUM_ID is given, the value's description and path. The dialog section prints a
 * confirmation form with Yes and No buttons. The submit section marks the value deleted only for
 * the "delete" target, then redirects to endstream in every case.
 */
package nl.evlavel.chyapp.chy.admin;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class enumdelete extends Dialog {

  private int iLanguageIdx;
  private String iAuthRoles;
  private static Logger log4j = Log4jUtil.createLogger();

  protected void initialize() {
    setLegacyMode(false);
    // Any one of admin, beheerder or sysadm is accepted, matched as whole entries by the checks in
    // each section.
    setAnnotation("role","admin,beheerder,sysadm");
  }
  protected void loadSection() {
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles!=null){
      String lRole = getRole();
      log4j.info("Current role: "+getRole());
      log4j.info("Required roles: "+iAuthRoles);
      if (lRole==null||lRole.equals(""))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      if (!(","+iAuthRoles+",").contains(","+lRole+","))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
    }
    iLanguageIdx = getLanguageIdx(cLanguages);
    // A code in the request wins and is copied to the session as ctxP_ENUM_TYPE_CODE; without one,
    // the last stored code is reused, so follow-up requests need not repeat it.
    if (!resolve("%P_ENUM_TYPE_CODE%").equals("")) {
      Assign assignEnumCode = newAssign();
      assignEnumCode.start();
      assignEnumCode.assign("P_ENUM_TYPE_CODE", ""+resolve("%P_ENUM_TYPE_CODE%", ESCAPING.NONE)+"");
      assignEnumCode.finish();
      Assign assignSessionEnum = newAssign();
      assignSessionEnum.setScope("session");
      assignSessionEnum.start();
      assignSessionEnum.assign("ctxP_ENUM_TYPE_CODE", ""+resolve("%P_ENUM_TYPE_CODE%", ESCAPING.NONE)+"");
      assignSessionEnum.finish();
    } else {
      Assign assignFromSession = newAssign();
      assignFromSession.start();
      assignFromSession.assign("P_ENUM_TYPE_CODE", ""+resolve("%ctxP_ENUM_TYPE_CODE%", ESCAPING.NONE)+"");
      assignFromSession.finish();
    }
    // The type row is read for the settled code before ENUM_HIERARCHICAL is tested below.
    Sql enumTypeSql = newSql();
    enumTypeSql.start();
    enumTypeSql.append("select *\n");
    enumTypeSql.append("from gen_enum_type\n");
    enumTypeSql.addParameters(resolve("%P_ENUM_TYPE_CODE%", ESCAPING.NONE), Sql.InOutType.IN);
    enumTypeSql.append("where ENUM_TYPE_CODE=?\n");
    enumTypeSql.finish();
    Assign assignEnumId = newAssign();
    assignEnumId.setScope("flash");
    assignEnumId.start();
    assignEnumId.assign("P_ENUM_ID", ""+resolve("%P_ENUM_ID%", ESCAPING.NONE)+"");
    assignEnumId.finish();
    // Without an enum id no value is looked up, so these queries supply no ENUM_DESC or PATH for
    // the form.
    if (!resolve("%P_ENUM_ID%").equals("")) {
      // Hierarchical types filter the full enum_list by id to get a path. Flat types alias
      // enum_desc as PATH, so both branches yield the same three columns.
      if (resolve("%ENUM_HIERARCHICAL%").equals("1")) {
        Sql hierEnumSql = newSql();
        hierEnumSql.start();
        hierEnumSql.append("SELECT\n");
        hierEnumSql.append("enum_id,\n");
        hierEnumSql.append("enum_desc,\n");
        hierEnumSql.append("path\n");
        // The first two parameters fill the two ? in enum_list, with an empty string fixed between
        // them; the third fills the where clause.
        hierEnumSql.addParameters(resolve("%P_ENUM_TYPE_CODE%", ESCAPING.NONE), Sql.InOutType.IN);
        hierEnumSql.addParameters(resolve("%clanguage%", ESCAPING.NONE), Sql.InOutType.IN);
        hierEnumSql.append("FROM gen_admin.enum_list(?, '',?)\n");
        hierEnumSql.addParameters(resolve("%P_ENUM_ID%", ESCAPING.NONE), Sql.InOutType.IN);
        hierEnumSql.append("where enum_id = kp_util.sanatizenumber(?)\n");
        hierEnumSql.finish();
      } else {
        Sql flatEnumSql = newSql();
        flatEnumSql.start();
        flatEnumSql.append("SELECT\n");
        flatEnumSql.append("enum_id,\n");
        flatEnumSql.append("enum_desc,\n");
        flatEnumSql.append("enum_desc PATH\n");
        // The order follows the placeholders of enum_by_id: type code, sanitized id, language.
        flatEnumSql.addParameters(resolve("%P_ENUM_TYPE_CODE%", ESCAPING.NONE), Sql.InOutType.IN);
        flatEnumSql.addParameters(resolve("%P_ENUM_ID%", ESCAPING.NONE), Sql.InOutType.IN);
        flatEnumSql.addParameters(resolve("%clanguage%", ESCAPING.NONE), Sql.InOutType.IN);
        flatEnumSql.append("FROM gen_admin.enum_by_id(?, kp_util.sanatizenumber(?),?)\n");
        flatEnumSql.finish();
      }
    }
  }
  protected void dialogSection() {
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles!=null){
      String lRole = getRole();
      log4j.info("Current role: "+getRole());
      log4j.info("Required roles: "+iAuthRoles);
      if (lRole==null||lRole.equals(""))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      if (!(","+iAuthRoles+",").contains(","+lRole+","))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
    }
    iLanguageIdx = getLanguageIdx(cLanguages);
    // The title joins the type name and the value's PATH, so type "Colour" with path "Red" gives
    // "Colour Red".
    print("<diag revision=\"$Revision: 1.1 $\" name=\""+resolve("%ENUM_TYPE_NAME%")+" "+resolve("%PATH%")+"\" klantlogo=\""+resolve("%COMM_LOGO%")+"\" id=\""+resolve("%cddid%")+"\" debug=\""+resolve("%DD_DIAG_DEBUG%")+"\" css=\""+resolve("%%cmode%_CSS%")+"\" user=\""+resolve("%cusername%")+"\" base=\""+resolve("%DD_PUB_BASE_URL%")+"/\" sub_base=\""+resolve("%DD_SUB_NAME%")+"\">");
    print("<attrset>");
    print("<attr fieldtype=\"labelfield\">");
    print("<content>");
    // cTranslations is indexed [row][language], with row 0 the question, row 1 Yes and row 2 No;
    // with iLanguageIdx 2, for en, this prints the English question.
    print(""+cTranslations[0][iLanguageIdx]+"");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr id=\"ENUM_DESC\" fieldtype=\"labelfield\" label=\"Beschrijving\">");
    print("<content>");
    print(""+resolve("%ENUM_DESC%")+"");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    // The Yes button submits with the id "delete", which is the target submitSection checks for.
    print("<attr id=\"delete\" class=\"btn-primary\" fieldtype=\"submit_button\" button_label=\""+cTranslations[1][iLanguageIdx]+"\" fspan=\"1\" mode=\""+resolve("%BUTTON_MODE%")+"\">");
    print("</attr>");
    print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\""+cTranslations[2][iLanguageIdx]+"\" fspan=\"1\" mode=\"bottom\">");
    print("<content>");
    print(""+resolve("%DD_URL%")+"=endstream&amp;cmode="+resolve("%cmode%")+"");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("</diag>");
  }
  protected void submitSection() {
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles!=null){
      String lRole = getRole();
      log4j.info("Current role: "+getRole());
      log4j.info("Required roles: "+iAuthRoles);
      if (lRole==null||lRole.equals(""))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      if (!(","+iAuthRoles+",").contains(","+lRole+","))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
    }
    iLanguageIdx = getLanguageIdx(cLanguages);
    // Comma wrapping makes this an exact match, so only the target "delete" runs the update; any
    // other target falls through to the redirect alone.
    if (",delete,".contains(","+getTarget()+",")) {
      Sql deleteSql = newSql();
      deleteSql.start();
      // Rows are flagged with deleted = 1 rather than removed.
      deleteSql.append("update gen_enum\n");
      deleteSql.append("set deleted = 1\n");
      deleteSql.addParameters(resolve("%P_ENUM_ID%", ESCAPING.NONE), Sql.InOutType.IN);
      deleteSql.append("where enum_id =  kp_util.sanatizenumber(?)\n");
      deleteSql.finish();
    }
    Redirect redirect = newRedirect();
    redirect.start();
    // cmode is URL-escaped here because it goes into a query string rather than markup.
    redirect.append("cddid=endstream&cmode="+resolve("%cmode%", ESCAPING.URL)+"");
    redirect.finish();
  }
  /**
   * cLanguages and each cTranslations row line up by position: slot 0 pairs null with a label key,
   * 1 is Dutch and 2 is English.
   */
  private static final String cLanguages[] = new String[]{null,"nl","en"};

  private static final String cTranslations[][] = new String[][]{new String[]{"EnumDeleteConfirm.lbl","Weet u zeker dat u dit wilt verwijderen?","Are you sure you want to delete this?"},new String[]{"Yes.cmd","Ja","Yes"},new String[]{"No.cmd","Nee","No"}};

}
