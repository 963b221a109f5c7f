/*
 * Returns the entries of one named set as a list of option elements, for example to fill a
 * selection list. loadSection checks the caller's role and normalises the request parameters,
 * giving three of them a default of "0". It then queries the set's results, either all of them or
 * only the one whose res_id equals the id parameter. Both branches store the outcome as "result".
 * dialogSection checks the role again and prints an optional translated placeholder option and an
 * optional blank option, then one option per result row. The iAuthRoles and iLanguageIdx fields
 * are reset in each section.
 */
package nl.evlavel.chyapp.chy.xam.json;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class namedset_data extends Dialog
{

  protected void initialize()
  {
    setLegacyMode(false);
  }


  protected void loadSection()
  {
    // Same whole-entry role check as the other sections: required "admin,user" lets role "user"
    // pass but rejects "superuser".
    iAuthRoles = getAnnotation("role");
    if (null != iAuthRoles) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if (null == lRole || lRole.equals("")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      }
      else if (!(("," + iAuthRoles + ",").contains("," + lRole + ","))) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }
    iLanguageIdx = getLanguageIdx(cLanguages);

    // Assign component
    {

      // Writes P_NDS_ID back under its own name, with no default, unlike the three assignments
      // after it.
      Assign ndsIdAssign = newAssign();
      ndsIdAssign.start();

      ndsIdAssign.assign("P_NDS_ID", "" + (resolve("%P_NDS_ID%", Dialog.ESCAPING.NONE)) + "");
      ndsIdAssign.finish();
    }

    // Assign component
    {

      Assign selectOptionAssign = newAssign();
      // P_SELECT_OPTION gets the default "0"; dialogSection prints the placeholder option only
      // when the value is "1".
      selectOptionAssign.setDefault("0");
      selectOptionAssign.start();

      selectOptionAssign.assign("P_SELECT_OPTION", "" + (resolve("%P_SELECT_OPTION%", Dialog.ESCAPING.NONE)) + "");
      selectOptionAssign.finish();
    }

    // Assign component
    {

      Assign emptyOptionAssign = newAssign();
      // Same default for P_EMPTY_OPTION, which controls the blank "-1" option.
      emptyOptionAssign.setDefault("0");
      emptyOptionAssign.start();

      emptyOptionAssign.assign("P_EMPTY_OPTION", "" + (resolve("%P_EMPTY_OPTION%", Dialog.ESCAPING.NONE)) + "");
      emptyOptionAssign.finish();
    }

    // Assign component
    {

      Assign subjectAssign = newAssign();
      // P_SUBJECT_ID defaults to "0" and is bound as the second argument of getresult below.
      subjectAssign.setDefault("0");
      subjectAssign.start();

      subjectAssign.assign("P_SUBJECT_ID", "" + (resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE)) + "");
      subjectAssign.finish();
    }


    // Sql component: all results, or only the one with the requested id
    if (resolve("%id%").equals(""))
      {
      // With no id, the whole set is fetched. The five parameters are added in the order of the ?
      // markers: set, subject, user, language, name.
      Sql resultSqlNoId = newSql();
      resultSqlNoId.setId("result");
      resultSqlNoId.start();

      resultSqlNoId.addParameters(resolve("%P_NDS_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      resultSqlNoId.addParameters(resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      resultSqlNoId.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      resultSqlNoId.addParameters(resolve("%CLANGUAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      resultSqlNoId.addParameters(resolve("%name%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    resultSqlNoId.append(
"SELECT res_id, res_value FROM xam_named_sets.getresult(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), ?, ?);\n");
      resultSqlNoId.finish();
    }

    else
      {
      // With an id, the same call is narrowed to one res_id; the id is bound last because its ?
      // sits in the WHERE clause. Both branches use the id "result", so the loop in dialogSection
      // works in either case.
      Sql resultSqlWithId = newSql();
      resultSqlWithId.setId("result");
      resultSqlWithId.start();

      resultSqlWithId.addParameters(resolve("%P_NDS_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      resultSqlWithId.addParameters(resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      resultSqlWithId.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      resultSqlWithId.addParameters(resolve("%CLANGUAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      resultSqlWithId.addParameters(resolve("%name%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      resultSqlWithId.addParameters(resolve("%id%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    resultSqlWithId.append(
"SELECT res_id, res_value FROM xam_named_sets.getresult(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), ?, ?) WHERE res_id = kp_util.sanatizenumber(?);\n");
      resultSqlWithId.finish();
    }

    // Sql component
    {
      // Reads the set's nds_type, looked up by the same set id.
      Sql typeSql = newSql();
      typeSql.start();

      typeSql.addParameters(resolve("%P_NDS_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    typeSql.append(
"SELECT nds_type FROM xam_named_set WHERE nds_id = kp_util.sanatizenumber(?);\n");
      typeSql.finish();
    }

  }


  protected void dialogSection()
  {
    iAuthRoles = getAnnotation("role");
    if (null != iAuthRoles) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if (null == lRole || lRole.equals("")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      }
      else if (!(("," + iAuthRoles + ",").contains("," + lRole + ","))) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }
    iLanguageIdx = getLanguageIdx(cLanguages);

    print("<json revision=\"$Revision: 1.5 $\" name=\"" + (resolve("%TXNT_NAME%")) + "\" id=\"" + (resolve("%cddid%")) + "\" debug=\"" + (resolve("%DD_DIAG_DEBUG%")) + "\" css=\"" + (resolve("%%cmode%_CSS%")) + "\" user=\"" + (resolve("%cusername%")) + "\" base=\"" + (resolve("%DD_PUB_BASE_URL%")) + "/\" sub_base=\"" + (resolve("%DD_SUB_NAME%")) + "\">");
    // The placeholder takes row 0 of cTranslations at the current language column: index 1 gives
    // "-Selecteer-" and index 2 gives "-Select-". Its value is empty.
    if (resolve("%P_SELECT_OPTION%").equals("1")) {
      print("<option value=\"\" name=\"-" + (cTranslations[0][iLanguageIdx]) + "-\" label=\"-" + (cTranslations[0][iLanguageIdx]) + "-\" force-array=\"1\">");
      print("</option>");
    }
    if (resolve("%P_EMPTY_OPTION%").equals("1")) {
      // Blank entry with value "-1". When both flags are "1", it is printed after the placeholder.
      print("<option value=\"-1\" name=\" \" label=\" \" force-array=\"1\">");
      print("</option>");
    }

      // Loop component
      {
      Loop optionLoop = newLoop();

      // One option per row of "result", with res_id as the value and res_value as both name and
      // label.
      optionLoop.setOver("result");
      optionLoop.start();
      while (optionLoop.isTrue()) {

        print("<option value=\"" + (resolve("%res_id%")) + "\" name=\"" + (resolve("%res_value%")) + "\" label=\"" + (resolve("%res_value%")) + "\" force-array=\"1\">");
        print("</option>");

      }
      optionLoop.finish();
    }
    print("</json>");
  }


  protected void submitSection()
  {
    iAuthRoles = getAnnotation("role");
    if (null != iAuthRoles) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if (null == lRole || lRole.equals("")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      }
      else if (!(("," + iAuthRoles + ",").contains("," + lRole + ","))) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }
    iLanguageIdx = getLanguageIdx(cLanguages);
  }


  private static Logger log4j = Log4jUtil.createLogger();
  /**
   * Column index into cTranslations rows, set from cLanguages at the start of each section.
   */
  private int iLanguageIdx;

  private static final String[] cLanguages = new String[]
  {
    null,    // default language
    "nl",    // Nederlands
    "en"     // Engels
  };
  /**
   * Each row holds a key followed by one text per non-default entry of cLanguages. Column 0 holds
   * the key, so index 0 selects the key string rather than a translation.
   */
  private static final String[][] cTranslations = new String[][]
  
  {


// 0 Selecteer


    { "XAMTargetgroupSelect.sn", 


        // nl
        "Selecteer",

        // en
        "Select" }

  };  
  /**
   * Allowed roles from the "role" annotation, comma-separated; when it is null the role check is
   * skipped.
   */
  private String iAuthRoles;

}
