/*
 * Builds a JSON-style description of one context for a client, gated by a role check. loadSection
 * runs a chain of queries: the context name, the parent path of an instance, the current user's
 * subject id, and from that the user's role position. It then runs the context's ordered question
 * list, which carries a view-rights flag computed from that role position. It also joins the
 * parent path and the context name into CONTEXT_LABEL. dialogSection repeats the role check and
 * prints one attrs element per row of the ext_header result that loadSection built. submitSection
 * only repeats the role check and the language lookup.
 */
package nl.evlavel.chyapp.chy.xam.json;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class context_info_full
  extends Dialog
{

  /**
   * Column index into cTranslations rows, recomputed from cLanguages at the start of each section.
   */
  private int iLanguageIdx;
  /**
   * Comma-separated list of allowed roles read from the "role" annotation; when it is null no role
   * check runs.
   */
  private String iAuthRoles;


  protected void initialize()
  {
    setLegacyMode(false);
  }


  protected void loadSection()
  {
    // Role check: the required list and the current role are both wrapped in commas, so only a
    // whole entry matches. With required "admin,editor", role "editor" passes because
    // ",admin,editor," contains ",editor,", while role "edit" fails. Entries must be listed
    // without spaces to match. A null or empty current role is rejected before the list is tested.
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
    // Looks up the current language's position in cLanguages, the same way in every section.
    iLanguageIdx = getLanguageIdx(cLanguages);

    // Sql component
    {
      // Fetches the context's name; later steps read %CONTEXT_NAME%, which matches the column this
      // query selects.
      Sql contextNameSql = newSql();
      contextNameSql.start();

      contextNameSql.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    contextNameSql.append(
"select context_name from xam_context where context_id = kp_util.sanatizenumber(?)\n");
      contextNameSql.finish();
    }

    // Sql component
    {
      // Builds the instance's ancestor path as one string. Each row of get_instance_path_as_table
      // takes the answer to the question shown first (display_order 1) in that row's context. Rows
      // are ordered by the length of parent_path, nulls first, and joined with " / ". Levels with
      // answers "A" and "B" give "A / B". Because of the outer joins, a level with no such answer
      // adds a null, which string_agg leaves out.
      Sql parentPathSql = newSql();
      parentPathSql.start();

    parentPathSql.append(
"select string_agg(x.answer_text, ' / ') PARENT_PATH\n");
      parentPathSql.append(
"from (\n");
      parentPathSql.append(
"select /*string_agg(ia.answer_text, ' / ') PARENT_PATH*/\n");
      parentPathSql.append(
"array_length(ii.parent_path, 1) lst_order,\n");
      parentPathSql.append(
"ia.answer_text\n");
      // The single ? of this statement is in the FROM line appended next, so its parameter is
      // added just before it.
      parentPathSql.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    parentPathSql.append(
"from xam_instances.get_instance_path_as_table(kp_util.sanatizenumber(?)) i\n");
      parentPathSql.append(
"join xam_instance ii on i.instance_id = ii.instance_id\n");
      parentPathSql.append(
"left outer join xam_context_question cq on cq.context_id =\n");
      parentPathSql.append(
"i.context_id and cq.display_order = 1\n");
      parentPathSql.append(
"left outer join xam_intake_answer_actual ia on ia.instance_id =\n");
      parentPathSql.append(
"i.instance_id and ia.question_id = cq.question_id\n");
      parentPathSql.append(
"order by lst_order nulls first\n");
      parentPathSql.append(
") x\n");
      parentPathSql.finish();
    }

    //if parent path is not empty, include
    if (resolve("%PARENT_PATH%").equals("")) {
    // Assign component
    {

      // No parent path: the label is the context name alone.
      Assign labelAssign = newAssign();
      labelAssign.start();

      labelAssign.assign("CONTEXT_LABEL", "" + (resolve("%CONTEXT_NAME%", Dialog.ESCAPING.NONE)) + "");
      labelAssign.finish();
    }
    } else {
      // Assign component
      {

      // With a parent path "A / B" and context name "C", the label becomes "A / B / C".
      Assign labelWithPathAssign = newAssign();
      labelWithPathAssign.start();

      labelWithPathAssign.assign("CONTEXT_LABEL", "" + (resolve("%PARENT_PATH%", Dialog.ESCAPING.NONE)) + " / " + (resolve("%CONTEXT_NAME%", Dialog.ESCAPING.NONE)) + "");
      labelWithPathAssign.finish();
      }

    }


    // Sql component
    {
      // Gets the logged-in user's subject id as CURR_SUBJECT_ID_S. The role-position query below
      // binds that value, so this step has to run first.
      Sql currentUserSql = newSql();
      currentUserSql.setId("stmt_10");
      currentUserSql.start();

    currentUserSql.append(
"/*Haal huidige gebruiker*/\n");
      currentUserSql.append(
"SELECT\n");
      currentUserSql.append(
"SUBJECT_ID CURR_SUBJECT_ID_S\n");
      currentUserSql.append(
"FROM XAM_SUBJECT_USER\n");
      currentUserSql.addParameters(resolve("%cusername%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    currentUserSql.append(
"WHERE SUBJECT_DESCRIPTION = ?\n");
      currentUserSql.finish();
    }

    // Sql component
    {
      Sql rolePositionSql = newSql();
      rolePositionSql.setId("roleposition");
      rolePositionSql.start();

    rolePositionSql.append(
"SELECT\n");
      rolePositionSql.append(
"P.POSITION \"ROLE_POS\"\n");
      rolePositionSql.append(
"FROM XAM_ROLE_POSITION P\n");
      // Parameters follow the order of the ? markers: the current user's subject first, then
      // P_SUBJECT_ID, as the two arguments of XAM_GET_ROLE_ID.
      rolePositionSql.addParameters(resolve("%CURR_SUBJECT_ID_S%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      rolePositionSql.addParameters(resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    rolePositionSql.append(
"WHERE P.ROLE_ID = XAM_GET_ROLE_ID(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?))\n");
      rolePositionSql.finish();
    }

    // Assign component
    {

      Assign rolePosAssign = newAssign();
      // Sets "0" as the default before ROLE_POS is assigned from its own resolved value; the
      // header query below binds ROLE_POS.
      rolePosAssign.setDefault("0");
      rolePosAssign.start();

      rolePosAssign.assign("ROLE_POS", "" + (resolve("%ROLE_POS%", Dialog.ESCAPING.NONE)) + "");
      rolePosAssign.finish();
    }

    // Sql component
    {
      // Lists the context's questions in display order under the id ext_header, which the loop in
      // dialogSection iterates. The field-name columns are derived from display_order: order 2
      // gives "c2_val varchar", "c2_val" and "c2".
      Sql headerSql = newSql();
      headerSql.setId("ext_header");
      headerSql.start();

      headerSql.append(
"select cq.question_id,\n");
      headerSql.append(
"q.question_text,\n");
      headerSql.append(
"q.lib_guid,\n");
      headerSql.append(
"dt.displaytype_code,\n");
      headerSql.append(
"dt.displaytype_maxlength,\n");
      headerSql.append(
"dt.displaytype_format,\n");
      headerSql.append(
"'c' || to_char(cq.display_order) || '_val varchar' fieldname,\n");
      headerSql.append(
"'c' || to_char(cq.display_order) || '_val' fieldname2,\n");
      headerSql.append(
"'c' || to_char(cq.display_order) display_order,\n");
      headerSql.append(
"qt.questiontype_name questiontype,\n");
      // auth_view tests one bit of RIGHTS_VIEW, namely bit ROLE_POS minus one. With ROLE_POS 3 the
      // mask is 4, so RIGHTS_VIEW 5 (binary 101) gives 4 and "true", while RIGHTS_VIEW 3 gives 0
      // and "false". This ? comes before the context id's ?, so the parameters are added in that
      // order.
      headerSql.addParameters(resolve("%ROLE_POS%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    headerSql.append(
"case when bitand(cast(cq.RIGHTS_VIEW as bigint),cast(power(2,kp_util.sanatizenumber(?) -1) as bigint)) = 0 then 'false' else 'true' end auth_view\n");
      headerSql.append(
"from xam_context c\n");
      headerSql.append(
"join xam_context_question cq on c.context_id = cq.context_id\n");
      headerSql.append(
"join xam_displaytype dt on cq.displaytype_id = dt.displaytype_id\n");
      headerSql.append(
"join xam_question q on q.question_id = cq.question_id\n");
      headerSql.append(
"join xam_questiontype qt on qt.questiontype_id = q.questiontype_id\n");
      headerSql.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    headerSql.append(
"where c.context_id = kp_util.sanatizenumber(?)\n");
      headerSql.append(
"order by cq.display_order\n");
      headerSql.finish();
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

    print("<json revision=\"$Revision: 1.1 $\" name=\"" + (resolve("%P_DATA_LABEL%")) + "\" klantlogo=\"" + (resolve("%COMM_LOGO%")) + "\" id=\"" + (resolve("%cddid%")) + "\" css=\"" + (resolve("%%cmode%_CSS%")) + "\" user=\"" + (resolve("%cusername%")) + "\" base=\"" + (resolve("%DD_PUB_BASE_URL%")) + "/\" sub_base=\"" + (resolve("%DD_SUB_NAME%")) + "\">");
    print("<context context_id=\"" + (resolve("%P_CONTEXT_ID%")) + "\" name=\"" + (resolve("%CONTEXT_NAME%")) + "\">");

      // Loop component
      {
      Loop headerLoop = newLoop();

      // Walks the rows of ext_header from loadSection; inside the loop, %question_id% and the
      // other names read the current row's columns.
      headerLoop.setOver("ext_header");
      headerLoop.start();
      while (headerLoop.isTrue()) {

        print("<attrs question_id=\"" + (resolve("%question_id%")) + "\" question_text=\"" + (resolve("%question_text%")) + "\" question_type=\"" + (resolve("%questiontype%")) + "\" lib_guid=\"" + (resolve("%lib_guid%")) + "\" force-array=\"1\">");
        print("<display_type code=\"" + (resolve("%displaytype_code%")) + "\" validation=\"" + (resolve("%displaytype_format%")) + "\" maxlength=\"" + (resolve("%displaytype_maxlength%")) + "\">");
        print("</display_type>");
        print("</attrs>");

      }
      headerLoop.finish();
    }
    print("</context>");
    print("</json>");
  }


  protected void submitSection()
  {
    // Submitting does nothing beyond the role check and the language lookup.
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
   * Index 0 stands for the default language; the others are language codes.
   */
  private static final String[] cLanguages = new String[]
  {
    null,    // default language
    "nl",    // Nederlands
    "en"     // Engels
  };
  private static final String[][] cTranslations = new String[][]
  
  {
  
  };}
