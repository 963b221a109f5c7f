/*
 * Builds the JSON-bound XML description of one context, with its questions, for the context
 * information screen. loadSection runs the queries first: the context name, the joined answer path
 * of the instance's parents, the current user's subject id, that user's role position, and the
 * context's questions with a per-question view flag. It also composes CONTEXT_LABEL from the name
 * and the path. dialogSection then prints a json wrapper holding a context element with one attrs
 * element per ext_header row, relying on the rows loaded in loadSection. Each section starts with
 * the same role check.
 */
package nl.evlavel.chyapp.chy.xam.json;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/****
   Verantwoordelijk voor het tonen van de context informatie.
 ****/
public class context_info extends Dialog {

   /**
    * Position of the request language in cLanguages, refreshed at the start of each section.
    */
   private int      iLanguageIdx;
   /**
    * Comma-separated role list from the "role" annotation; when it is null no role check is done.
    */
   private String   iAuthRoles;
	private static		Logger	log4j = Log4jUtil.createLogger ();

   protected void initialize() {
      setLegacyMode(false);
   }

   protected void loadSection() {
      iAuthRoles = getAnnotation("role");
      if (iAuthRoles!=null) {
				String	lRole = getRole ();
				log4j.info ("Current role: "+getRole ());
				log4j.info ("Required roles: "+iAuthRoles);
				// An annotated dialogue with no active role is refused outright, before the list
				// match below.
				if (lRole==null || lRole.equals ("")) {
	           throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
				}
	      // Wrapping both sides in commas makes this an exact match on one list entry: required
	      // "admin,editor" and role "edit" give ",admin,editor,", which does not contain ",edit,",
	      // so the call is refused.
	      if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
	         throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
	      }
      }

      iLanguageIdx = getLanguageIdx(cLanguages);

      Sql lSql1 = newSql();
      lSql1.start();
      // Bind values are added in the order their ? placeholders appear in the statement;
      // %CONTEXT_NAME%, read further on, is this query's column.
      lSql1.addParameters(resolve("%P_CONTEXT_ID%",ESCAPING.NONE),Sql.InOutType.IN);
      lSql1.append("select context_name from xam_context where context_id = kp_util.sanatizenumber(?)\n");
      lSql1.finish();
      Sql lSql2 = newSql();
      lSql2.start();
      // Joins the first-question answer of each instance on the path to P_INSTANCE_ID with " / "
      // into PARENT_PATH. The inner query sorts rows by the length of each instance's parent_path
      // array, rows without one first. The outer joins keep path levels whose context has no first
      // question or no answer.
      lSql2.append("select string_agg(x.answer_text, ' / ') PARENT_PATH\n");
      lSql2.append("from (\n");
      lSql2.append("select /*string_agg(ia.answer_text, ' / ') PARENT_PATH*/\n");
      lSql2.append("array_length(ii.parent_path, 1) lst_order,\n");
      lSql2.append("ia.answer_text\n");
      // Added just before the from line because that line holds the statement's only placeholder.
      lSql2.addParameters(resolve("%P_INSTANCE_ID%",ESCAPING.NONE),Sql.InOutType.IN);
      lSql2.append("from xam_instances.get_instance_path_as_table(kp_util.sanatizenumber(?)) i\n");
      lSql2.append("join xam_instance ii on i.instance_id = ii.instance_id\n");
      lSql2.append("left outer join xam_context_question cq on cq.context_id =\n");
      lSql2.append("i.context_id and cq.display_order = 1\n");
      lSql2.append("left outer join xam_intake_answer_actual ia on ia.instance_id =\n");
      lSql2.append("i.instance_id and ia.question_id = cq.question_id\n");
      lSql2.append("order by lst_order nulls first\n");
      lSql2.append(") x\n");
      lSql2.finish();

      // With an empty path the label is just the context name. Otherwise the path goes in front:
      // PARENT_PATH "A / B" and CONTEXT_NAME "C" give "A / B / C".
      if (resolve("%PARENT_PATH%").equals("")) {
         Assign lAssign3 = newAssign();
         lAssign3.start();
         lAssign3.assign("CONTEXT_LABEL","" + resolve("%CONTEXT_NAME%",ESCAPING.NONE) + "");
         lAssign3.finish();
      }

      else {
         Assign lAssign4 = newAssign();
         lAssign4.start();
         lAssign4.assign("CONTEXT_LABEL","" + resolve("%PARENT_PATH%",ESCAPING.NONE) + " / " + resolve("%CONTEXT_NAME%",ESCAPING.NONE) + "");
         lAssign4.finish();
      }

      // Looks up the logged-in user's subject id by description. Its CURR_SUBJECT_ID_S column is
      // the first argument of the role lookup below, so this query must run first.
      Sql lSql5 = newSql();
      lSql5.setId("stmt_10");
      lSql5.start();
      lSql5.append("/*Haal huidige gebruiker*/\n");
      lSql5.append("SELECT\n");
      lSql5.append("SUBJECT_ID CURR_SUBJECT_ID_S\n");
      lSql5.append("FROM XAM_SUBJECT_USER\n");
      lSql5.addParameters(resolve("%cusername%",ESCAPING.NONE),Sql.InOutType.IN);
      lSql5.append("WHERE SUBJECT_DESCRIPTION = ?\n");
      lSql5.finish();
      Sql lSql6 = newSql();
      lSql6.setId("roleposition");
      lSql6.start();
      lSql6.append("SELECT\n");
      lSql6.append("P.POSITION \"ROLE_POS\"\n");
      lSql6.append("FROM XAM_ROLE_POSITION P\n");
      // The role position is derived from the current user's subject id and the subject in
      // P_SUBJECT_ID, bound in that order.
      lSql6.addParameters(resolve("%CURR_SUBJECT_ID_S%",ESCAPING.NONE),Sql.InOutType.IN);
      lSql6.addParameters(resolve("%P_SUBJECT_ID%",ESCAPING.NONE),Sql.InOutType.IN);
      lSql6.append("WHERE P.ROLE_ID = XAM_GET_ROLE_ID(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?))\n");
      lSql6.finish();
      // Copies ROLE_POS into itself with "0" set as default, before it feeds the view-rights mask
      // in ext_header.
      Assign lAssign7 = newAssign();
      lAssign7.setDefault("0");
      lAssign7.start();
      lAssign7.assign("ROLE_POS","" + resolve("%ROLE_POS%",ESCAPING.NONE) + "");
      lAssign7.finish();
      Sql lSql8 = newSql();
      lSql8.setId("ext_header");
      lSql8.start();
      lSql8.append("select cq.question_id,\n");
      lSql8.append("q.question_text,\n");
      lSql8.append("q.lib_guid,\n");
      lSql8.append("dt.displaytype_code,\n");
      lSql8.append("dt.displaytype_maxlength,\n");
      lSql8.append("dt.displaytype_format,\n");
      // Column names are built from display_order: order 2 gives "c2_val varchar", "c2_val" and
      // "c2".
      lSql8.append("'c' || to_char(cq.display_order) || '_val varchar' fieldname,\n");
      lSql8.append("'c' || to_char(cq.display_order) || '_val' fieldname2,\n");
      lSql8.append("'c' || to_char(cq.display_order) display_order,\n");
      lSql8.append("qt.questiontype_name questiontype,\n");
      lSql8.addParameters(resolve("%ROLE_POS%",ESCAPING.NONE),Sql.InOutType.IN);
      // auth_view tests bit ROLE_POS-1 of RIGHTS_VIEW. With ROLE_POS 3 the mask is 4, so
      // RIGHTS_VIEW 5 (binary 101) gives 'true' and RIGHTS_VIEW 2 gives 'false'.
      lSql8.append("case when bitand(cast(cq.RIGHTS_VIEW as bigint),cast(power(2,kp_util.sanatizenumber(?) -1) as bigint)) = 0 then 'false' else 'true' end auth_view\n");
      lSql8.append("from xam_context c\n");
      lSql8.append("join xam_context_question cq on c.context_id = cq.context_id\n");
      lSql8.append("join xam_displaytype dt on cq.displaytype_id = dt.displaytype_id\n");
      lSql8.append("join xam_question q on q.question_id = cq.question_id\n");
      lSql8.append("join xam_questiontype qt on qt.questiontype_id = q.questiontype_id\n");
      lSql8.addParameters(resolve("%P_CONTEXT_ID%",ESCAPING.NONE),Sql.InOutType.IN);
      lSql8.append("where c.context_id = kp_util.sanatizenumber(?)\n");
      lSql8.append("order by cq.display_order\n");
      lSql8.finish();
   }

   protected void dialogSection() {
      iAuthRoles = getAnnotation("role");
      if (iAuthRoles!=null) {
				String	lRole = getRole ();
				log4j.info ("Current role: "+getRole ());
				log4j.info ("Required roles: "+iAuthRoles);
				if (lRole==null || lRole.equals ("")) {
	           throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
				}
	      if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
	         throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
	      }
      }

      iLanguageIdx = getLanguageIdx(cLanguages);

      print("<json revision=\"$Revision: 1.3 $\" name=\"" + resolve("%P_DATA_LABEL%") + "\" klantlogo=\"" + resolve("%COMM_LOGO%") + "\" id=\"" + resolve("%cddid%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
      print("<context context_id=\"" + resolve("%P_CONTEXT_ID%") + "\" name=\"" + resolve("%CONTEXT_NAME%") + "\">");
      // Inside the loop, the ext_header column names resolve to the row being visited, so one
      // attrs element is printed per question, in display order.
      Loop lLoop13 = newLoop();
      lLoop13.setOver("ext_header");
      lLoop13.start();
      while (lLoop13.isTrue()) {
         print("<attrs question_id=\"" + resolve("%question_id%") + "\" question_text=\"" + resolve("%question_text%") + "\" question_type=\"" + resolve("%questiontype%") + "\" lib_guid=\"" + resolve("%lib_guid%") + "\" force-array=\"1\">");
         print("<display_type code=\"" + resolve("%displaytype_code%") + "\" validation=\"" + resolve("%displaytype_format%") + "\" maxlength=\"" + resolve("%displaytype_maxlength%") + "\">");
         print("</display_type>");
         print("</attrs>");
      }
      lLoop13.finish();
      print("</context>");
      print("</json>");
   }

   /**
    * Submitting only repeats the role check and the language lookup; nothing is written.
    */
   protected void submitSection() {
      iAuthRoles = getAnnotation("role");
      if (iAuthRoles!=null) {
				String	lRole = getRole ();
				log4j.info ("Current role: "+getRole ());
				log4j.info ("Required roles: "+iAuthRoles);
				if (lRole==null || lRole.equals ("")) {
	           throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
				}
	      if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
	         throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
	      }
      }

      iLanguageIdx = getLanguageIdx(cLanguages);


   }

   /**
    * Entry 0 is null, so the known codes sit at indexes 1 and 2.
    */
   private static final String[] cLanguages = { null, "nl", "en" };

   private static final String[][] cTranslations = new String[][] {
   };

}
