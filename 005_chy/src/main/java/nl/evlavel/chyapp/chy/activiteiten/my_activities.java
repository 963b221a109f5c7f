/*
 * Serves the current employee's activities as calendar entries and saves an edited entry back.
 * Each section first repeats the same role check against the "role" annotation set in initialize.
 * The load section builds the "act" query of owned activities with a non-null w_caldav_id, plus a
 * query for the permission flags of the 'ACT' context. The dialog section loops over "act" and
 * writes one item per row inside a json wrapper. The submit section passes the posted fields to a
 * stored save function.
 */
package nl.evlavel.chyapp.chy.activiteiten;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class my_activities extends Dialog {

  private int iLanguageIdx;
  private String iAuthRoles;
  private static Logger log4j = Log4jUtil.createLogger();

  protected void initialize() {
    setLegacyMode(false);
    // Only the role "user" passes the checks below, because roles are matched as whole entries of
    // a comma-separated list.
    setAnnotation("role","user");
  }
  protected void loadSection() {
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles!=null){
      String lRole = getRole();
      log4j.info("Current role: "+getRole());
      log4j.info("Required roles: "+iAuthRoles);
      if (lRole==null||lRole.equals(""))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      // Wrapping both sides in commas makes this an exact entry match rather than a substring
      // match: with required roles "admin,user", a role "use" gives ",use,", which is not found in
      // ",admin,user,", so it is rejected.
      if (!(","+iAuthRoles+",").contains(","+lRole+","))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
    }
    iLanguageIdx = getLanguageIdx(cLanguages);
    Assign assignLock = newAssign();
    assignLock.setDefault("true");
    assignLock.start();
    assignLock.assign("LOCK_LIB", ""+resolve("%LOCK_LIB%", ESCAPING.NONE)+"");
    // LOCK_USERMANAGEMENT takes its value from EXTERNAL_USERMANAGEMENT, not from a variable of the
    // same name.
    assignLock.assign("LOCK_USERMANAGEMENT", ""+resolve("%EXTERNAL_USERMANAGEMENT%", ESCAPING.NONE)+"");
    assignLock.finish();
    Sql actSql = newSql();
    // The id "act" is the name the loop in dialogSection iterates over.
    actSql.setId("act");
    actSql.start();
    actSql.append("select ");
    actSql.append("		a.w_act_naam ACTNAAM,\n");
    actSql.append("a.w_proj PROJ_ID,\n");
    actSql.append("a.w_proj_txt PROJNAAM,\n");
    actSql.append("a.w_status_txt STATUS,\n");
    // When either time of day is missing, the activity is treated as all-day, and the start
    // becomes midnight UTC of the actual start date, or of the planned start when there is no
    // actual one.
    actSql.append("case when (kp_util.is_empty(a.w_starttijd)=1 or kp_util.is_empty(a.w_eindtijd)=1) THEN\n");
    actSql.append("to_char(nvl(a.w_werk_start ,a.w_gepl_start), 'YYYY-MM-DD') || 'T00:00:00Z'\n");
    actSql.append("else\n");
    // Otherwise the time string loses its first character before the cast, so a stored 'T14:30:00'
    // becomes 14:30:00 and is added to the date; the result carries a timezone offset.
    actSql.append("to_char(nvl(a.w_werk_start ,a.w_gepl_start) + substring(case when kp_util.is_empty(a.w_starttijd)=1 then 'T09:00:00' else a.w_starttijd end from 2)::time, 'YYYY-MM-DD\"T\"HH24:MI:SSTZ')\n");
    actSql.append("end START_ACT,\n");
    actSql.append("case when (kp_util.is_empty(a.w_starttijd)=1 or kp_util.is_empty(a.w_eindtijd)=1) THEN\n");
    // For all-day entries the end moves one day forward, so an activity ending on the 5th yields
    // the 6th at 00:00 as an exclusive end.
    actSql.append("to_char(nvl(a.w_werk_eind ,a.w_gepl_eind)+ '1 day'::interval, 'YYYY-MM-DD')  || 'T00:00:00Z'\n");
    actSql.append("else\n");
    actSql.append("to_char(nvl(a.w_werk_eind ,a.w_gepl_eind) + substring(case when kp_util.is_empty(a.w_eindtijd)=1 then 'T09:00:00' else a.w_eindtijd end from 2)::time, 'YYYY-MM-DD\"T\"HH24:MI:SSTZ')\n");
    actSql.append("end EIND_ACT,\n");
    actSql.append("a.instance_id INSTANCE_ID_ACT,\n");
    // moddate is the latest intake answer date recorded for the activity's instance, or null when
    // there is none.
    actSql.append("(select to_char(max(ia.intake_date),'YYYY-MM-DD\"T\"HH24:MI:SS') from xam_intake_answer_actual ia where ia.instance_id=a.instance_id) moddate,\n");
    actSql.append("a.w_caldav_id uid,\n");
    // all_day uses the same missing-time test as START_ACT and EIND_ACT, so the flag always
    // matches the format of those two values.
    actSql.append("case when (kp_util.is_empty(a.w_starttijd)=1 or kp_util.is_empty(a.w_eindtijd)=1) THEN 'true' ELSE 'false' END all_day\n");
    actSql.append("from 		bp_act_vw a\n");
    // Each parameter is added in the same order as the ? placeholders of the statement; here the
    // single ? is the owner filter.
    actSql.addParameters(resolve("%THIS_MEDEWERKER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
    actSql.append("where a.w_eigenaar=kp_util.sanatizenumber(?) and a.w_caldav_id is not null\n");
    actSql.finish();
    Sql permSql = newSql();
    permSql.start();
    permSql.append("select\n");
    permSql.append("auth_create,\n");
    permSql.append("auth_read,\n");
    permSql.append("auth_update,\n");
    permSql.append("auth_delete\n");
    // The flags are fetched for the logged-in user in the context whose code is 'ACT'; unlike
    // "act", this query is given no id.
    permSql.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
    permSql.append("from xam_contexts.get_permissions(kp_util.sanatizenumber(?),(select context_id from xam_context c where c.context_code='ACT'))\n");
    permSql.finish();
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
    print("<json>");
    Loop actLoop = newLoop();
    actLoop.setOver("act");
    actLoop.start();
    while (actLoop.isTrue()) {
      // The four permission flags are written as attributes on every item.
      print("<item auth_create=\""+resolve("%auth_create%")+"\" auth_read=\""+resolve("%auth_read%")+"\" auth_update=\""+resolve("%auth_update%")+"\" auth_delete=\""+resolve("%auth_delete%")+"\">");
      print("<id>");
      print(""+resolve("%INSTANCE_ID_ACT%")+"");
      print("</id>");
      print("<uid>");
      print(""+resolve("%uid%")+"");
      print("</uid>");
      print("<parent>");
      print(""+resolve("%PROJ_ID%")+"");
      print("</parent>");
      print("<name>");
      print(""+resolve("%ACTNAAM%")+"");
      print("</name>");
      print("<date_from>");
      print(""+resolve("%START_ACT%")+"");
      print("</date_from>");
      print("<date_to>");
      print(""+resolve("%EIND_ACT%")+"");
      print("</date_to>");
      print("<desc>");
      print(""+resolve("%STATUS%")+"");
      print("</desc>");
      print("<all_day>");
      print(""+resolve("%all_day%")+"");
      print("</all_day>");
      print("<overlay_url>");
      // The ampersands are written as &amp; because the URL sits inside markup.
      print(""+resolve("%DD_URL%")+"=gantt.dialoog&amp;INSTANCE_ID="+resolve("%INSTANCE_ID_ACT%")+"&amp;P_CONTEXT_ID="+resolve("%P_CONTEXT_ID%")+"");
      print("</overlay_url>");
      // post_url is always written empty.
      print("<post_url>");
      print("</post_url>");
      print("<modified>");
      print(""+resolve("%moddate%")+"");
      print("</modified>");
      print("<readonly>");
      print(""+resolve("%readonly%")+"");
      print("</readonly>");
      print("</item>");
    }
    actLoop.finish();
    print("</json>");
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
    Sql saveSql = newSql();
    saveSql.start();
    // The six parameters match the six placeholders of save_activiteit in order: id, uid, name,
    // start, end and user. The id and the user pass through sanatizenumber and the dates are cast
    // to timestamp, so a date string the database cannot parse makes the statement fail.
    saveSql.addParameters(resolve("%id%", ESCAPING.NONE), Sql.InOutType.IN);
    saveSql.addParameters(resolve("%uid%", ESCAPING.NONE), Sql.InOutType.IN);
    saveSql.addParameters(resolve("%name%", ESCAPING.NONE), Sql.InOutType.IN);
    saveSql.addParameters(resolve("%date_from%", ESCAPING.NONE), Sql.InOutType.IN);
    saveSql.addParameters(resolve("%date_to%", ESCAPING.NONE), Sql.InOutType.IN);
    saveSql.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
    saveSql.append("SELECT * FROM activiteiten.save_activiteit(kp_util.sanatizenumber(?), ?, ?, ?::timestamp, ?::timestamp, kp_util.sanatizenumber(?));\n");
    saveSql.finish();
  }
  private static final String cLanguages[] = new String[]{null,"nl","en"};

  /**
   * Empty, because this dialog prints no translated text; iLanguageIdx is computed but never used
   * to index it.
   */
  private static final String cTranslations[][] = new String[][]{};

}
