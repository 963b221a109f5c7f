/*
 * Runs an add-or-edit dialog for one DMO object whose data is kept as answers of an intake.
 * loadSection checks the role, creates a placeholder object when no P_OBJ_ID is given, and fills
 * named query results such as question types, questions, option lists, saved answers and text
 * files; later steps read their columns back through resolve by alias. dialogSection prints those
 * results as tags inside a json element, so it depends on loadSection having built them first.
 * submitSection either deletes the object on 'back', or on 'save' stages the submitted fields,
 * saves and evaluates the intake, writes file answers, renames the object and redirects. The
 * submit steps rely on P_OBJ_ID, P_MOD_ID, P_CONTEXT_ID and P_SUBJECT_ID, which loadSection stores
 * in flash scope.
 */
package nl.evlavel.chyapp.chy.json;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.evlavel.cheyenne.engine.components.Textfile;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Each of the three sections repeats the same role check before any work, so a caller without a
 * matching role gets a CheyenneAuthorizationException whichever section it reaches.
 */
public class DMOObjectAddEdit extends Dialog
{
  /**
   * Index into cLanguages and into the columns of cTranslations, recomputed at the start of every
   * section; only dialogSection reads it, to choose the caption.
   */
  private int iLanguageIdx;
  /**
   * Comma-separated list of allowed roles read from the 'role' annotation; null means the dialog
   * carries no role restriction and the role check is skipped entirely.
   */
  private String iAuthRoles;
  /**
   * Shared by all instances; used here only to log the current and the required roles during the
   * role check.
   */
  private static Logger log4j = Log4jUtil.createLogger();
  
  /**
   * Only switches legacy mode off; nothing else is set up here.
   */
  protected void initialize()
  {
    setLegacyMode(false);
  }
  
  /**
   * Builds everything the page needs in dependency order: object id, intake, model context and
   * subject first, then question type ids, the question list, and per-question option lists,
   * answers and files. Later queries bind values such as %P_CONTEXT_ID%, %ROLE_POS% and %QT_TEXT%
   * that exist only once an earlier query or assignment has run, so these steps cannot be
   * reordered freely.
   */
  protected void loadSection()
  {
    this.iAuthRoles = getAnnotation("role");
    // The role must match a whole item of the list: wrapping both sides in commas prevents partial
    // matches. With roles 'admin,editor', role 'editor' looks for ',editor,' in ',admin,editor,'
    // and passes, while role 'edit' looks for ',edit,' and is rejected.
    if (this.iAuthRoles != null)
    {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + this.iAuthRoles);
      // A null or empty role is rejected on its own first, so the message can say that no role is
      // active before the list test runs.
      if ((lRole == null) || (lRole.equals(""))) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      }
      if (!("," + this.iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }
    // cLanguages is passed in so the returned index lines up with the columns of cTranslations
    // used in dialogSection.
    this.iLanguageIdx = getLanguageIdx(cLanguages);
    // Copies the incoming P_OBJ_ID and P_MOD_ID into flash scope; the surrounding empty strings
    // only force String concatenation.
    Assign lAssign1 = newAssign();
    lAssign1.setScope("flash");
    lAssign1.start();
    lAssign1.assign("P_OBJ_ID", "" + resolve("%P_OBJ_ID%", Dialog.ESCAPING.NONE) + "");
    lAssign1.assign("P_MOD_ID", "" + resolve("%P_MOD_ID%", Dialog.ESCAPING.NONE) + "");
    lAssign1.finish();
    // An empty object id means a new entry: a placeholder object is created first, so the rest of
    // loading and the later intake have an object to attach to.
    if (resolve("%P_OBJ_ID%").equals(""))
    {
      // Two call styles for the same package routine. Database type 2 uses the JDBC '{ ? = call
      // ... }' escape, so P_OBJ_ID is bound first as the returned number. The default branch calls
      // it as a procedure inside BEGIN/END with P_OBJ_ID as the first OUT argument. The
      // placeholder name is 'new ' followed by the model id, so P_MOD_ID 7 gives 'new 7'. The user
      // id fills the two positions after the name.
      switch (getDatabaseType())
      {
      case 2: 
        Sql lSql2 = newSql();
        lSql2.start();
        // The addParameters calls follow the order of the '?' marks in the text; moving one
        // without the other shifts every bound value by one position.
        lSql2.addParameters("P_OBJ_ID", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
        lSql2.append("{ ? = call\n");
        lSql2.append("DMO_OBJECTS.objectaddedit (\n");
        lSql2.append("null,\n");
        lSql2.addParameters(resolve("%P_MOD_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql2.append("kp_util.sanatizenumber(?),\n");
        lSql2.addParameters(resolve("%P_MOD_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql2.append("'new ' || ?,\n");
        lSql2.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql2.append("kp_util.sanatizenumber(?),\n");
        lSql2.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql2.append("kp_util.sanatizenumber(?),\n");
        lSql2.append("null,\n");
        lSql2.addParameters("P_RESULT", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
        lSql2.append("?\n");
        lSql2.append(")\n");
        lSql2.append("}\n");
        lSql2.finish();
        break;
      default: 
        Sql lSql3 = newSql();
        lSql3.start();
        lSql3.append("BEGIN\n");
        lSql3.append("DMO_OBJECTS.objectaddedit (\n");
        lSql3.addParameters("P_OBJ_ID", Sql.InOutType.OUT);
        lSql3.append("?,\n");
        lSql3.addParameters(resolve("%P_MOD_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql3.append("?,\n");
        lSql3.addParameters(resolve("%P_MOD_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql3.append("'new ' || ?,\n");
        lSql3.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql3.append("?,\n");
        lSql3.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql3.append("?,\n");
        lSql3.append("null,\n");
        lSql3.addParameters("P_RESULT", Sql.InOutType.OUT);
        lSql3.append("?\n");
        lSql3.append(");\n");
        lSql3.append("END;\n");
        lSql3.finish();
      }
      // Republishes the P_OBJ_ID filled by the OUT parameter into flash scope, replacing the empty
      // value stored a few lines above.
      Assign lAssign4 = newAssign();
      lAssign4.setScope("flash");
      lAssign4.start();
      lAssign4.assign("P_OBJ_ID", "" + resolve("%P_OBJ_ID%", Dialog.ESCAPING.NONE) + "");
      lAssign4.finish();
    }
    else
    {
      // For an existing object, finds its latest intake (intake_islast = 1) in the model's
      // context, through the OBJECT-type subject whose EXT_ID is the object id.
      Sql lSql5 = newSql();
      lSql5.start();
      lSql5.append("SELECT\n");
      lSql5.append("i.INTAKE_ID\n");
      lSql5.append("FROM XAM_INTAKE i, DMO_MODEL m, DMO_OBJECT o, XAM_SUBJECT s\n");
      lSql5.append("WHERE i.SUBJECT_ID = s.SUBJECT_ID\n");
      lSql5.append("AND m.ENTITY_ID = o.MODEL_ID\n");
      lSql5.append("AND s.TYPE = 'OBJECT'\n");
      lSql5.addParameters(resolve("%P_OBJ_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql5.append("AND o.ENTITY_ID = kp_util.sanatizenumber(?)\n");
      lSql5.append("AND s.EXT_ID = o.ENTITY_ID\n");
      lSql5.append("and i.intake_islast = 1\n");
      lSql5.append("AND i.context_id = m.context_id\n");
      lSql5.finish();
      
      // INTAKE_ID from that query becomes P_INTAKE_ID, the name bound by the questions query and
      // by the answers query for multiple questions; for a new object this assignment is skipped.
      Assign lAssign6 = newAssign();
      lAssign6.start();
      lAssign6.assign("P_INTAKE_ID", "" + resolve("%INTAKE_ID%", Dialog.ESCAPING.NONE) + "");
      lAssign6.finish();
    }
    // Links this object to another one only when both the related object id and P_MM_ID are
    // non-empty; either one empty skips the relation.
    if ((!resolve("%P_RELATED_OBJ_ID%").equals("")) && (!resolve("%P_MM_ID%").equals("")))
    {
      // As with creation, type 2 uses the function-call escape with P_RELATION_ID as the returned
      // value. The default branch declares a local p_relation_id and passes it as the first
      // argument, then binds the related object, this object, P_MM_ID and the P_RES output in that
      // order.
      switch (getDatabaseType())
      {
      case 2: 
        Sql lSql7 = newSql();
        lSql7.start();
        lSql7.addParameters("P_RELATION_ID", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
        lSql7.addParameters(resolve("%P_RELATED_OBJ_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql7.addParameters(resolve("%P_OBJ_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql7.addParameters(resolve("%P_MM_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql7.addParameters("P_RES", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
        lSql7.append("{? = call dmo_objects.objectrelationaddedit(null, kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), ?) }\n");
        lSql7.finish();
        break;
      default: 
        Sql lSql8 = newSql();
        lSql8.start();
        lSql8.append("DECLARE\n");
        lSql8.append("p_result number;\n");
        lSql8.append("p_relation_id number;\n");
        lSql8.append("BEGIN\n");
        lSql8.addParameters(resolve("%P_RELATED_OBJ_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql8.addParameters(resolve("%P_OBJ_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql8.addParameters(resolve("%P_MM_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql8.addParameters("P_RES", Sql.InOutType.OUT);
        lSql8.append("dmo_objects.objectrelationaddedit(p_relation_id, ?,?, ?, ?);\n");
        lSql8.append("END;\n");
        lSql8.finish();
      }
    }
    // MODEL_NAME feeds the caption printed by dialogSection, and CONTEXT_ID becomes P_CONTEXT_ID,
    // which the question list here and the intake save in submitSection bind.
    Sql lSql9 = newSql();
    lSql9.start();
    lSql9.append("SELECT\n");
    lSql9.append("MODEL_NAME,CONTEXT_ID\n");
    lSql9.addParameters(resolve("%P_MOD_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql9.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql9.append("FROM DMO_MODELS.MODELBYID(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?))\n");
    lSql9.finish();
    
    Assign lAssign10 = newAssign();
    lAssign10.setScope("flash");
    lAssign10.start();
    lAssign10.assign("P_CONTEXT_ID", "" + resolve("%CONTEXT_ID%", Dialog.ESCAPING.NONE) + "");
    lAssign10.finish();
    
    // Finds the OBJECT-type subject that stands for this object. Its SUBJECT_ID is stored as
    // P_SUBJECT_ID, which a task's subject may still replace below.
    Sql lSql11 = newSql();
    lSql11.start();
    lSql11.append("SELECT\n");
    lSql11.append("SUBJECT_ID\n");
    lSql11.append("FROM XAM_SUBJECT\n");
    lSql11.append("WHERE TYPE= 'OBJECT'\n");
    lSql11.addParameters(resolve("%P_OBJ_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql11.append("AND EXT_ID = kp_util.sanatizenumber(?)\n");
    lSql11.finish();
    
    Assign lAssign12 = newAssign();
    lAssign12.setScope("flash");
    lAssign12.start();
    lAssign12.assign("P_SUBJECT_ID", "" + resolve("%SUBJECT_ID%", Dialog.ESCAPING.NONE) + "");
    lAssign12.finish();
    
    // setDefault gives LOCK_LIB and LOCK_USERMANAGEMENT the default 'true'; LOCK_USERMANAGEMENT
    // takes its value from EXTERNAL_USERMANAGEMENT rather than from a variable of its own name.
    Assign lAssign13 = newAssign();
    lAssign13.setDefault("true");
    lAssign13.start();
    lAssign13.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE) + "");
    lAssign13.assign("LOCK_USERMANAGEMENT", "" + resolve("%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE) + "");
    lAssign13.finish();
    
    // The twelve single-row queries share the id questiontypes_l and each exposes one id under a
    // QT_ alias. Later code binds them as %QT_TEXT%, %QT_ASSESSMENT% and so on instead of fixed
    // type ids.
    Sql lSql14 = newSql();
    lSql14.setId("questiontypes_l");
    lSql14.start();
    lSql14.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
    lSql14.finish();
    
    Sql lSql15 = newSql();
    lSql15.setId("questiontypes_l");
    lSql15.start();
    lSql15.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
    lSql15.finish();
    
    Sql lSql16 = newSql();
    lSql16.setId("questiontypes_l");
    lSql16.start();
    lSql16.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
    lSql16.finish();
    
    Sql lSql17 = newSql();
    lSql17.setId("questiontypes_l");
    lSql17.start();
    lSql17.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
    lSql17.finish();
    
    Sql lSql18 = newSql();
    lSql18.setId("questiontypes_l");
    lSql18.start();
    lSql18.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
    lSql18.finish();
    
    Sql lSql19 = newSql();
    lSql19.setId("questiontypes_l");
    lSql19.start();
    lSql19.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
    lSql19.finish();
    
    Sql lSql20 = newSql();
    lSql20.setId("questiontypes_l");
    lSql20.start();
    lSql20.append("SELECT QUESTIONTYPE_ID  \"QT_ASSESSMENT\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'assessment'\n");
    lSql20.finish();
    
    Sql lSql21 = newSql();
    lSql21.setId("questiontypes_l");
    lSql21.start();
    lSql21.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
    lSql21.finish();
    
    Sql lSql22 = newSql();
    lSql22.setId("questiontypes_l");
    lSql22.start();
    lSql22.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
    lSql22.finish();
    
    Sql lSql23 = newSql();
    lSql23.setId("questiontypes_l");
    lSql23.start();
    lSql23.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
    lSql23.finish();
    
    Sql lSql24 = newSql();
    lSql24.setId("questiontypes_l");
    lSql24.start();
    lSql24.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
    lSql24.finish();
    
    Sql lSql25 = newSql();
    lSql25.setId("questiontypes_l");
    lSql25.start();
    lSql25.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
    lSql25.finish();
    
    // Looks up the subject of the logged-in user by the name in %cusername%. CURR_SUBJECT_ID_S
    // serves as the fallback subject and as the viewer in the role lookup.
    Sql lSql27 = newSql();
    lSql27.setId("stmt_10");
    lSql27.start();
    lSql27.append("/*Haal huidige gebruiker*/\n");
    lSql27.append("SELECT\n");
    lSql27.append("SUBJECT_ID CURR_SUBJECT_ID_S\n");
    lSql27.append("FROM XAM_SUBJECT_USER\n");
    lSql27.addParameters(resolve("%cusername%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql27.append("WHERE SUBJECT_DESCRIPTION = ?\n");
    lSql27.finish();
    
    Assign lAssign28 = newAssign();
    lAssign28.setScope("flash");
    lAssign28.start();
    lAssign28.assign("CURR_SUBJECT_ID_S", "" + resolve("%CURR_SUBJECT_ID_S%", Dialog.ESCAPING.NONE) + "");
    lAssign28.finish();
    
    Assign lAssign29 = newAssign();
    lAssign29.start();
    lAssign29.assign("NEXTURL", "" + resolve("%NEXTURL%", Dialog.ESCAPING.NONE) + "");
    lAssign29.finish();
    
    // Reads the task named by P_TASK_ID. Its aliased columns (SEQUENCE_ID_S, P_SUBJECT_ID_S,
    // LABEL_S, SRC_INTAKE_ID, SRC_INTAKE_ANSWER_ID, OWNER_ID_S) are read further on, mainly by the
    // subject choice and the grid lookups in the questions query.
    Sql lSql30 = newSql();
    lSql30.setId("stmt_14");
    lSql30.start();
    lSql30.append("/*Haal task gegevens*/\n");
    lSql30.append("SELECT\n");
    lSql30.append("TASK_ID \"TASK_ID_S\",\n");
    lSql30.append("SEQUENCE_ID \"SEQUENCE_ID_S\",\n");
    lSql30.append("SUBJECT_ID \"P_SUBJECT_ID_S\",\n");
    lSql30.append("LABEL \"LABEL_S\",\n");
    lSql30.append("INTAKE_ID \"SRC_INTAKE_ID\",\n");
    lSql30.append("INTAKE_ANSWER_ID \"SRC_INTAKE_ANSWER_ID\",\n");
    lSql30.append("OWNER_ID \"OWNER_ID_S\"\n");
    lSql30.append("FROM XAM_TASK\n");
    lSql30.addParameters(resolve("%P_TASK_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql30.append("WHERE TASK_ID = kp_util.sanatizenumber(?)\n");
    lSql30.finish();
    // A task's subject takes precedence over the object's subject; otherwise P_SUBJECT_ID is
    // reassigned to itself. Both branches give CURR_SUBJECT_ID_S, the user's own subject, as the
    // default.
    if (!resolve("%P_SUBJECT_ID_S%").equals(""))
    {
      Assign lAssign31 = newAssign();
      lAssign31.setDefault("" + resolve("%CURR_SUBJECT_ID_S%", Dialog.ESCAPING.NONE) + "");
      lAssign31.start();
      lAssign31.assign("P_SUBJECT_ID", "" + resolve("%P_SUBJECT_ID_S%", Dialog.ESCAPING.NONE) + "");
      lAssign31.finish();
    }
    else
    {
      Assign lAssign32 = newAssign();
      lAssign32.setDefault("" + resolve("%CURR_SUBJECT_ID_S%", Dialog.ESCAPING.NONE) + "");
      lAssign32.start();
      lAssign32.assign("P_SUBJECT_ID", "" + resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE) + "");
      lAssign32.finish();
    }
    // SEQUENCE_ID is overwritten only when the task carries a sequence. submitSection binds it in
    // xam_rules.evaluate, gettasks and the split redirect.
    if (!resolve("%SEQUENCE_ID_S%").equals(""))
    {
      Assign lAssign33 = newAssign();
      lAssign33.setScope("flash");
      lAssign33.start();
      lAssign33.assign("SEQUENCE_ID", "" + resolve("%SEQUENCE_ID_S%", Dialog.ESCAPING.NONE) + "");
      lAssign33.finish();
    }
    // Finds the position of the role that the current user's subject holds towards P_SUBJECT_ID.
    // ROLE_POS picks which bit of the rights masks applies to this viewer in the questions query.
    Sql lSql34 = newSql();
    lSql34.setId("roleposition");
    lSql34.start();
    lSql34.append("SELECT\n");
    lSql34.append("P.POSITION \"ROLE_POS\"\n");
    lSql34.append("FROM XAM_ROLE_POSITION P\n");
    lSql34.addParameters(resolve("%CURR_SUBJECT_ID_S%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql34.addParameters(resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql34.append("WHERE P.ROLE_ID = XAM_GET_ROLE_ID(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?))\n");
    lSql34.finish();
    
    // ROLE_POS gets '0' as its default, so the questions query always has a value to bind for the
    // rights tests.
    Assign lAssign35 = newAssign();
    lAssign35.setDefault("0");
    lAssign35.start();
    lAssign35.assign("ROLE_POS", "" + resolve("%ROLE_POS%", Dialog.ESCAPING.NONE) + "");
    lAssign35.finish();
    
    // Builds one row per question of the context, with text, help, display, validation format,
    // read-only flag and default value already resolved for this viewer. The loops below and
    // dialogSection iterate over the id 'questions'. Parameters are bound in text order, including
    // the repeats inside each CASE, so a branch added to the SQL needs its own addParameters calls
    // at the same point.
    Sql lSql36 = newSql();
    lSql36.setId("questions");
    lSql36.start();
    lSql36.append("select\n");
    lSql36.append("/*First part get from information*/\n");
    lSql36.append("mq.QUESTION_ID,\n");
    lSql36.append("mq.QUESTIONTYPE_ID,\n");
    lSql36.append("mq.MULTIPLE QUESTION_MULTIPLE,\n");
    lSql36.append("mq.SET_ID,\n");
    // Question text comes from one of three sources. Dynamic-label questions compute it with
    // XAM_GETDYNAMICLABEL. Questions with a task label take the grid answer for that label, after
    // '{SUBJECT_ID}' in the label is replaced by P_SUBJECT_ID. All others use the stored text.
    lSql36.append("CASE\n");
    lSql36.addParameters(resolve("%QT_DYNAMICLABEL%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql36.append("WHEN mq.QUESTIONTYPE_ID = kp_util.sanatizenumber(?) then\n");
    lSql36.addParameters(resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql36.addParameters(resolve("%P_TASK_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql36.append("XAM_GETDYNAMICLABEL(mq.QUESTION_TEXT, kp_util.sanatizenumber(?), kp_util.sanatizenumber(?))\n");
    lSql36.append("WHEN T.LABEL IS NOT NULL then\n");
    lSql36.addParameters(resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql36.addParameters(resolve("%SRC_INTAKE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql36.addParameters(resolve("%SRC_INTAKE_ANSWER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql36.append("XAM_GRID.get_answer_by_grid(replace(T.LABEL,'{SUBJECT_ID}',?),kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), ',', 'dd-mm-yyyy')\n");
    lSql36.append("else\n");
    lSql36.append("mq.QUESTION_TEXT END \"QUESTION_TEXT\",\n");
    lSql36.append("/*Second general display*/\n");
    // Rights are bit masks with one bit per role position: position p tests bit value 2^(p-1). For
    // ROLE_POS 3 the test is bitand(RIGHTS_VIEW, 4). RIGHTS_VIEW 5 (binary 101) gives 4, so the
    // help is shown. RIGHTS_VIEW 3 gives 0, so the help is blank and the display becomes 'hidden'.
    lSql36.addParameters(resolve("%ROLE_POS%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql36.append("case when bitand(cast(mq.RIGHTS_VIEW as bigint),cast(power(2,kp_util.sanatizenumber(?) -1) as bigint)) = 0 then '' else mq.QUESTION_HELP end \"QUESTION_HELP\",\n");
    lSql36.addParameters(resolve("%ROLE_POS%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql36.append("case when bitand(cast(mq.RIGHTS_VIEW as bigint),cast(power(2,kp_util.sanatizenumber(?) -1) as bigint)) = 0 then 'hidden' else d.DISPLAYTYPE_CODE end \"QUESTION_DISPLAY\",\n");
    lSql36.append("d.DISPLAYTYPE_MULTISELECT \"QUESTION_MULTISELECT\",\n");
    lSql36.append("d.DISPLAYTYPE_MAXLENGTH \"QUESTION_MAXLENGTH\",\n");
    // Validation format: a mandatory question whose format ends in '|bok' loses that suffix, so
    // 'number|bok' becomes 'number'. A mandatory question without a format gets 'required', or
    // 'date;required' for a date_picker. An optional one without a format gets an empty string.
    // Any other format passes unchanged, so '|bok' stays on optional questions.
    lSql36.append("case\n");
    lSql36.append("when mq.MANDATORY=1 and d.DISPLAYTYPE_FORMAT like '%|bok' then\n");
    lSql36.append("replace(d.DISPLAYTYPE_FORMAT, '|bok', '')\n");
    lSql36.append("when mq.MANDATORY=1 and d.DISPLAYTYPE_FORMAT is null and d.DISPLAYTYPE_CODE like 'checkbox%' then 'required'\n");
    lSql36.append("when mq.MANDATORY=1 and d.DISPLAYTYPE_FORMAT is null and d.DISPLAYTYPE_CODE like 'radio%' then 'required'\n");
    lSql36.append("when mq.MANDATORY=1 and d.DISPLAYTYPE_FORMAT is null and d.DISPLAYTYPE_CODE = 'date_picker' then 'date;required'\n");
    lSql36.append("when mq.MANDATORY=1 and d.DISPLAYTYPE_FORMAT is null and d.DISPLAYTYPE_CODE = 'popup' then 'required'\n");
    lSql36.append("when mq.MANDATORY=1 and d.DISPLAYTYPE_FORMAT is null then 'required'\n");
    lSql36.append("/*when mq.MANDATORY=0 and (d.DISPLAYTYPE_FORMAT is not null and d.DISPLAYTYPE_FORMAT not like '%;empty') then\n");
    lSql36.append("d.DISPLAYTYPE_FORMAT || '' */\n");
    lSql36.append("when mq.MANDATORY=0 and d.DISPLAYTYPE_FORMAT is null then\n");
    lSql36.append("''\n");
    lSql36.append("else\n");
    lSql36.append("d.DISPLAYTYPE_FORMAT\n");
    lSql36.append("end \"QUESTION_FORMAT\",\n");
    lSql36.append("d.DISPLAYTYPE_ROWS \"QUESTION_ROWS\",\n");
    lSql36.append("d.DISPLAYTYPE_COLS \"QUESTION_COLS\",\n");
    lSql36.append("case when d.DISPLAYTYPE_LINEBREAK = 1 then 'true' else 'false' end QUESTION_LINEBREAK,\n");
    // A question is read-only only when the role has neither the create bit nor the edit bit;
    // either bit alone keeps it editable. With ROLE_POS 2 (bit value 2), RIGHTS_CREATE 1 and
    // RIGHTS_EDIT 2 give 'false'.
    lSql36.append("CASE\n");
    lSql36.addParameters(resolve("%ROLE_POS%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql36.append("WHEN bitand(cast(mq.RIGHTS_CREATE as bigint),cast(power(2,kp_util.sanatizenumber(?) -1) as bigint)) = 0 AND\n");
    lSql36.addParameters(resolve("%ROLE_POS%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql36.append("bitand(cast(mq.RIGHTS_EDIT as bigint),cast(power(2,kp_util.sanatizenumber(?) -1) as bigint)) = 0 then\n");
    lSql36.append("'true'\n");
    lSql36.append("else\n");
    lSql36.append("'false'\n");
    lSql36.append("END \"READONLY\",\n");
    lSql36.append("/*Third part additional display*/\n");
    // Default value: task-labelled dynamic-label questions join grid answers with '_LT_br/_GT_',
    // other task-labelled questions with a comma. The rest use GETDEFAULTVALUE with every '#'
    // turned into '%', so '#X#' becomes '%X%'. The first matching WHEN wins, which is why the
    // dynamic-label case comes before the general label case.
    lSql36.append("CASE\n");
    lSql36.addParameters(resolve("%QT_DYNAMICLABEL%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql36.append("WHEN mq.QUESTIONTYPE_ID = kp_util.sanatizenumber(?) AND T.LABEL IS NOT NULL then\n");
    lSql36.addParameters(resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql36.addParameters(resolve("%SRC_INTAKE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql36.addParameters(resolve("%SRC_INTAKE_ANSWER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql36.append("XAM_GRID.get_answer_by_grid(replace(T.LABEL,'{SUBJECT_ID}',?),kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), '_LT_br/_GT_','dd-mm-yyyy')\n");
    lSql36.append("WHEN T.LABEL IS NOT NULL THEN\n");
    lSql36.addParameters(resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql36.addParameters(resolve("%SRC_INTAKE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql36.addParameters(resolve("%SRC_INTAKE_ANSWER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql36.append("XAM_GRID.get_answer_by_grid(replace(T.LABEL,'{SUBJECT_ID}',?),kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), ',', 'dd-mm-yyyy')\n");
    lSql36.append("ELSE\n");
    lSql36.append("replace(xam_intakes.GETDEFAULTVALUE(mq.DEFAULT_VALUE), '#', '%')\n");
    lSql36.append("END \"DEFAULT_VALUE\",\n");
    // Comment-type questions span two label columns, all others one.
    lSql36.addParameters(resolve("%QT_COMMENT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql36.append("case when mq.QUESTIONTYPE_ID = kp_util.sanatizenumber(?) then 2 else 1 end \"QUESTION_LSPAN\"\n");
    // context_questions receives the context, intake, subject, current user subject and language.
    // The outer join keeps questions without a parameter for this task, with T.LABEL null, which
    // sends them to the plain branches above. Rows sort by display order, then by set order with
    // nulls first.
    lSql36.append("from\n");
    lSql36.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql36.addParameters(resolve("%P_INTAKE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql36.addParameters(resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql36.addParameters(resolve("%CURR_SUBJECT_ID_S%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql36.addParameters(resolve("%clanguage%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql36.append("xam_displaytype d,xam_intakes.context_questions(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?),kp_util.sanatizenumber(?),kp_util.sanatizenumber(?),?) mq\n");
    lSql36.addParameters(resolve("%P_TASK_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql36.append("LEFT OUTER JOIN XAM_TASK_PARAM T ON (mq.QUESTION_ID  = T.QUESTION_ID and T.TASK_ID = kp_util.sanatizenumber(?))\n");
    lSql36.append("where mq.displaytype_id = d.DISPLAYTYPE_ID\n");
    lSql36.append("ORDER BY mq.DISPLAY_ORDER, mq.SET_ORDER NULLS FIRST\n");
    lSql36.finish();
    
    // Narrows the loaded questions to the comment type. The WHERE starts with '1=0' and adds one
    // 'or' per question, so questions 11 and 12 produce (1=0 or id = ? or id = ?) with two bound
    // ids. An empty question list leaves (1=0), which matches nothing instead of producing broken
    // SQL.
    Sql lSql37 = newSql();
    lSql37.setId("comments");
    lSql37.start();
    lSql37.append("SELECT\n");
    lSql37.append("q.QUESTION_ID COMMENT_ID\n");
    lSql37.append("FROM XAM_QUESTION q\n");
    lSql37.append("WHERE (1=0\n");
    // Walks the 'questions' rows; inside the loop %QUESTION_ID% gives the current row's id.
    Loop lSqlLoop140Loop = newLoop();
    lSqlLoop140Loop.setOver("questions");
    lSqlLoop140Loop.start();
    while (lSqlLoop140Loop.isTrue())
    {
      lSql37.addParameters(resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql37.append("or q.QUESTION_ID = kp_util.sanatizenumber(?)\n");
    }
    lSql37.append(")\n");
    lSql37.addParameters(resolve("%QT_COMMENT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql37.append("AND q.QUESTIONTYPE_ID = kp_util.sanatizenumber(?)\n");
    lSql37.finish();
    
    // For every comment question, loads the text file 'comment_<id>' under the same name as its
    // id.
    Loop lLoop39 = newLoop();
    lLoop39.setOver("comments");
    lLoop39.start();
    while (lLoop39.isTrue())
    {
      Textfile lTextfile38 = newTextfile();
      lTextfile38.setId("comment_" + resolve("%COMMENT_ID%", Dialog.ESCAPING.NONE) + "");
      lTextfile38.setFilename("comment_" + resolve("%COMMENT_ID%", Dialog.ESCAPING.NONE) + "");
      lTextfile38.start();
      lTextfile38.finish();
    }
    lLoop39.finish();
    
    // Uses the same OR-list construction but keeps single-select and multi-select questions; each
    // resulting SELECTION_ID gets its option list below.
    Sql lSql40 = newSql();
    lSql40.setId("sel_questions");
    lSql40.start();
    lSql40.append("SELECT\n");
    lSql40.append("q.QUESTION_ID SELECTION_ID\n");
    lSql40.append("FROM XAM_QUESTION q\n");
    lSql40.append("WHERE (1=0\n");
    Loop lSqlLoop142Loop = newLoop();
    lSqlLoop142Loop.setOver("questions");
    lSqlLoop142Loop.start();
    while (lSqlLoop142Loop.isTrue())
    {
      lSql40.addParameters(resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql40.append("or q.QUESTION_ID = kp_util.sanatizenumber(?)\n");
    }
    lSql40.append(")\n");
    lSql40.addParameters(resolve("%QT_SINGLE_SEL%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql40.addParameters(resolve("%QT_MULTI_SEL%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql40.append("AND (q.QUESTIONTYPE_ID = kp_util.sanatizenumber(?) or q.QUESTIONTYPE_ID = kp_util.sanatizenumber(?))\n");
    lSql40.finish();
    
    // Loads each selection question's options as '<id>_questionanswers'. It uses the translation
    // for %clanguage% when one exists and the base value otherwise, and flags options with manual
    // input as 'true'.
    Loop lLoop42 = newLoop();
    lLoop42.setOver("sel_questions");
    lLoop42.start();
    while (lLoop42.isTrue())
    {
      Sql lSql41 = newSql();
      lSql41.setId("" + resolve("%SELECTION_ID%", Dialog.ESCAPING.NONE) + "_questionanswers");
      lSql41.start();
      lSql41.append("select\n");
      lSql41.append("q.questionanswer_id \"ANSWER_ID_S\",\n");
      lSql41.append("nvl(ql.questionanswer_value, q.questionanswer_value) \"ANSWER_VALUE_S\",\n");
      lSql41.append("CASE WHEN\n");
      lSql41.append("q.QUESTIONANSWER_HASMANUALINPUT = 1 then 'true' else 'false'\n");
      lSql41.append("END \"ANSWER_HASMANUALINPUT_S\"\n");
      lSql41.append("from xam_questionanswer q\n");
      lSql41.addParameters(resolve("%clanguage%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql41.append("left outer join xam_questionanswer_lang ql on ql.questionanswer_id = q.questionanswer_id and ql.lang = ?\n");
      lSql41.addParameters(resolve("%SELECTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql41.append("where q.question_id = kp_util.sanatizenumber(?)\n");
      lSql41.append("ORDER BY q.QUESTION_ID,q.QUESTIONANSWER_ORDER, q.QUESTIONANSWER_ID, q.QUESTIONANSWER_VALUE\n");
      lSql41.finish();
    }
    lLoop42.finish();
    
    // single_sel_q questions take their options from a query instead of from stored options, so
    // they are collected separately.
    Sql lSql43 = newSql();
    lSql43.setId("sel_queries");
    lSql43.start();
    lSql43.append("SELECT\n");
    lSql43.append("q.QUESTION_ID SELECTION_ID\n");
    lSql43.append("FROM XAM_QUESTION q\n");
    lSql43.append("WHERE (1=0\n");
    Loop lSqlLoop145Loop = newLoop();
    lSqlLoop145Loop.setOver("questions");
    lSqlLoop145Loop.start();
    while (lSqlLoop145Loop.isTrue())
    {
      lSql43.addParameters(resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql43.append("or q.QUESTION_ID = kp_util.sanatizenumber(?)\n");
    }
    lSql43.append(")\n");
    lSql43.addParameters(resolve("%QT_SINGLE_SEL_Q%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql43.append("AND q.QUESTIONTYPE_ID = kp_util.sanatizenumber(?)\n");
    lSql43.finish();
    
    // Options are loaded as '<id>_queryanswers'. The id column joins RES_ID and RES_VALUE with
    // '^^', the separator the submit split uses, so id 42 with value 'Red' yields '42^^Red'.
    // Sorting ignores case.
    Loop lLoop45 = newLoop();
    lLoop45.setOver("sel_queries");
    lLoop45.start();
    while (lLoop45.isTrue())
    {
      Sql lSql44 = newSql();
      lSql44.setId("" + resolve("%SELECTION_ID%", Dialog.ESCAPING.NONE) + "_queryanswers");
      lSql44.start();
      lSql44.append("SELECT\n");
      lSql44.append("RES_ID ||'^^'||RES_VALUE \"ANSWER_ID_S\",\n");
      lSql44.append("RES_VALUE \"ANSWER_VALUE_S\",\n");
      lSql44.append("'false' \"ANSWER_HASMANUALINPUT_S\"\n");
      lSql44.addParameters(resolve("%SELECTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql44.addParameters(resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql44.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql44.addParameters(resolve("%clanguage%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql44.append("FROM xam_queries.getvalues(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?),kp_util.sanatizenumber(?), ?)\n");
      lSql44.append("order by upper(res_value)\n");
      lSql44.finish();
    }
    lLoop45.finish();
    
    // For every question, loads its saved answers as '<QUESTION_ID>_answers' and the text files of
    // its text and assessment answers; dialogSection reads both.
    Loop lLoop51 = newLoop();
    lLoop51.setOver("questions");
    lLoop51.start();
    while (lLoop51.isTrue())
    {
      // Questions without the multiple flag read the subject's latest answers through
      // XAM_GRID.GET_ANSWERS with 'last'. Multiple questions read every answer of P_INTAKE_ID from
      // XAM_INTAKE_ANSWER. Only the FROM part differs; the columns must stay identical, because
      // dialogSection reads the same names from either list.
      if (!resolve("%QUESTION_MULTIPLE%").equals("1"))
      {
        Sql lSql46 = newSql();
        lSql46.setId("" + resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE) + "_answers");
        lSql46.start();
        lSql46.append("SELECT\n");
        lSql46.append("INTAKE_ANSWER_ID\t\t\"INTAKE_ANSWER_ID_S\",\n");
        // CONTENT_S is the value in the form's own shape: single_sel_q answers as number^^text,
        // chosen options as the option id, numbers as text, dates as DD-MM-YYYY, and otherwise the
        // answer text. The first matching branch wins, so an answer with option id 5 and also a
        // number gives '5'.
        lSql46.append("CASE\n");
        lSql46.addParameters(resolve("%QT_SINGLE_SEL_Q%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql46.append("WHEN QUESTIONTYPE_ID = kp_util.sanatizenumber(?) THEN ANSWER_NUMBER ||'^^'|| ANSWER_TEXT\n");
        lSql46.append("WHEN QUESTIONANSWER_ID IS NOT NULL THEN TO_CHAR(QUESTIONANSWER_ID)\n");
        lSql46.append("WHEN ANSWER_NUMBER IS NOT NULL THEN TO_CHAR(ANSWER_NUMBER)\n");
        lSql46.append("WHEN ANSWER_DATE IS NOT NULL THEN TO_CHAR(ANSWER_DATE, 'DD-MM-YYYY')\n");
        lSql46.append("ELSE ANSWER_TEXT\n");
        lSql46.append("END\t\t\t\t\t\t\"CONTENT_S\",\n");
        lSql46.append("ANSWER_TEXT\t\t\t\t\"TEXT_S\",\n");
        // A missing set sequence counts as 1.
        lSql46.append("NVL(SET_SEQUENCE,to_number('1')) \t\t\t\"CONTENT_SEQ_S\",\n");
        // FILECONTENT_S names the '_xam_intake_answer' file for text and assessment answers.
        // DIFFCONTENT_S names the '_clean' file only for assessment answers and stays null for
        // other types, which the diff check below relies on.
        lSql46.append("CASE\n");
        lSql46.addParameters(resolve("%QT_TEXT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql46.addParameters(resolve("%QT_ASSESSMENT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql46.append("WHEN ia.QUESTIONTYPE_ID = kp_util.sanatizenumber(?) OR ia.QUESTIONTYPE_ID = kp_util.sanatizenumber(?) THEN ia.INTAKE_ANSWER_ID || '_xam_intake_answer'\n");
        lSql46.append("END \t\t\t\t\t\"FILECONTENT_S\",\n");
        lSql46.append("CASE\n");
        lSql46.addParameters(resolve("%QT_ASSESSMENT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql46.append("WHEN ia.QUESTIONTYPE_ID = kp_util.sanatizenumber(?) THEN ia.INTAKE_ANSWER_ID || '_xam_intake_answer_clean'\n");
        lSql46.append("END \t\t\t\t\t\"DIFFCONTENT_S\"\n");
        lSql46.addParameters(resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql46.addParameters(resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql46.append("FROM XAM_GRID.GET_ANSWERS(?,?,'last') ia\n");
        lSql46.finish();
      }
      else
      {
        Sql lSql47 = newSql();
        lSql47.setId("" + resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE) + "_answers");
        lSql47.start();
        lSql47.append("SELECT\n");
        lSql47.append("INTAKE_ANSWER_ID\t\t\"INTAKE_ANSWER_ID_S\",\n");
        lSql47.append("CASE\n");
        lSql47.addParameters(resolve("%QT_SINGLE_SEL_Q%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql47.append("WHEN QUESTIONTYPE_ID = kp_util.sanatizenumber(?) THEN ANSWER_NUMBER ||'^^'|| ANSWER_TEXT\n");
        lSql47.append("WHEN QUESTIONANSWER_ID IS NOT NULL THEN TO_CHAR(QUESTIONANSWER_ID)\n");
        lSql47.append("WHEN ANSWER_NUMBER IS NOT NULL THEN TO_CHAR(ANSWER_NUMBER)\n");
        lSql47.append("WHEN ANSWER_DATE IS NOT NULL THEN TO_CHAR(ANSWER_DATE, 'DD-MM-YYYY')\n");
        lSql47.append("ELSE ANSWER_TEXT\n");
        lSql47.append("END\t\t\t\t\t\t\"CONTENT_S\",\n");
        lSql47.append("ANSWER_TEXT\t\t\t\t\"TEXT_S\",\n");
        lSql47.append("NVL(SET_SEQUENCE,to_number('1')) \t\t\t\"CONTENT_SEQ_S\",\n");
        lSql47.append("CASE\n");
        lSql47.addParameters(resolve("%QT_TEXT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql47.addParameters(resolve("%QT_ASSESSMENT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql47.append("WHEN ia.QUESTIONTYPE_ID = kp_util.sanatizenumber(?) OR ia.QUESTIONTYPE_ID = kp_util.sanatizenumber(?) THEN ia.INTAKE_ANSWER_ID || '_xam_intake_answer'\n");
        lSql47.append("END \t\t\t\t\t\"FILECONTENT_S\",\n");
        lSql47.append("CASE\n");
        lSql47.addParameters(resolve("%QT_ASSESSMENT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql47.append("WHEN ia.QUESTIONTYPE_ID = kp_util.sanatizenumber(?) THEN ia.INTAKE_ANSWER_ID || '_xam_intake_answer_clean'\n");
        lSql47.append("END \t\t\t\t\t\"DIFFCONTENT_S\"\n");
        lSql47.append("FROM XAM_INTAKE_ANSWER ia\n");
        lSql47.addParameters(resolve("%P_INTAKE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql47.append("WHERE ia.INTAKE_ID = kp_util.sanatizenumber(?)\n");
        lSql47.addParameters(resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql47.append("AND ia.QUESTION_ID = kp_util.sanatizenumber(?)\n");
        lSql47.finish();
      }
      // Picks the latest text and assessment answers of this question for the subject; each
      // INTAKE_ANSWER_ID gives a file name. submitSection uses the same id 'files' for its own
      // query.
      Sql lSql48 = newSql();
      lSql48.setId("files");
      lSql48.start();
      lSql48.append("SELECT\n");
      lSql48.append("INTAKE_ANSWER_ID\n");
      lSql48.addParameters(resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql48.addParameters(resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql48.append("FROM XAM_GRID.GET_ANSWERS(?, ?, 'last')\n");
      lSql48.addParameters(resolve("%QT_TEXT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql48.addParameters(resolve("%QT_ASSESSMENT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql48.append("WHERE  (QUESTIONTYPE_ID = kp_util.sanatizenumber(?) OR QUESTIONTYPE_ID = kp_util.sanatizenumber(?))\n");
      lSql48.finish();
      
      Loop lLoop50 = newLoop();
      lLoop50.setOver("files");
      lLoop50.start();
      // Each file is loaded under '<id>_content' from '<id>_xam_intake_answer', the name
      // submitSection saves to. dialogSection reads '<INTAKE_ANSWER_ID_S>_content', so the two
      // naming forms must keep matching.
      while (lLoop50.isTrue())
      {
        Textfile lTextfile49 = newTextfile();
        lTextfile49.setId("" + resolve("%INTAKE_ANSWER_ID%", Dialog.ESCAPING.NONE) + "_content");
        lTextfile49.setFilename("" + resolve("%INTAKE_ANSWER_ID%", Dialog.ESCAPING.NONE) + "_xam_intake_answer");
        lTextfile49.start();
        lTextfile49.finish();
      }
      lLoop50.finish();
      
      // Assessment answers publish their "_clean" file as "<INTAKE_ANSWER_ID_S>_diffcontent".
      Loop lLoop53 = newLoop();
      lLoop53.setOver("" + resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE) + "_answers");
      lLoop53.start();
      while (lLoop53.isTrue())
      {
        // Only assessment answers have DIFFCONTENT_S set, so other answers load no diff file.
        if (!resolve("%DIFFCONTENT_S%").equals(""))
        {
          Textfile lTextfile52 = newTextfile();
          lTextfile52.setId("" + resolve("%INTAKE_ANSWER_ID_S%", Dialog.ESCAPING.NONE) + "_diffcontent");
          lTextfile52.setFilename("" + resolve("%DIFFCONTENT_S%", Dialog.ESCAPING.NONE) + "");
          lTextfile52.start();
          lTextfile52.finish();
        }
      }
      lLoop53.finish();
    }
    lLoop51.finish();
  }
  
  /**
   * Prints the page as nested tags inside a json element: a header with caption, logo, user and
   * base URLs, the intake, model and object ids, then one element per question with one value per
   * saved answer. It reads the results built by loadSection; without them the question and answer
   * loops have nothing to walk.
   */
  protected void dialogSection()
  {
    // Same comma-delimited role test as in loadSection.
    this.iAuthRoles = getAnnotation("role");
    if (this.iAuthRoles != null)
    {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + this.iAuthRoles);
      if ((lRole == null) || (lRole.equals(""))) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      }
      if (!("," + this.iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }
    this.iLanguageIdx = getLanguageIdx(cLanguages);
    // The caption comes from cTranslations through the language index: index 1 ('nl') gives
    // 'Info', index 2 ('en') gives an empty caption. A space and the model name follow it.
    print("<json revision=\"$Revision: 1.1 $\" name=\"" + cTranslations[0][this.iLanguageIdx] + " ");
    print(resolve("%MODEL_NAME%"));
    print("\" klantlogo=\"");
    print(resolve("%COMM_LOGO%"));
    print("\" id=\"");
    print(resolve("%cddid%"));
    print("\" debug=\"");
    print(resolve("%DD_DIAG_DEBUG%"));
    print("\" css=\"");
    // Two-step lookup: the mode names the CSS variable, so a cmode of 'print' reads %print_CSS%.
    print(resolve("%" + resolve("%cmode%") + "_CSS%"));
    print("\" user=\"");
    print(resolve("%cusername%"));
    print("\" base=\"");
    print(resolve("%DD_PUB_BASE_URL%"));
    print("/\" sub_base=\"");
    print(resolve("%DD_SUB_NAME%"));
    print("\">");
    print("<item>");
    print("<p_intake_id>");
    print(resolve("%P_INTAKE_ID%"));
    print("</p_intake_id>");
    print("<p_mod_id>");
    print(resolve("%P_MOD_ID%"));
    print("</p_mod_id>");
    print("<p_obj_id>");
    print(resolve("%P_OBJ_ID%"));
    print("</p_obj_id>");
    // Each element's name is its QUESTION_ID, and its values come from the '<QUESTION_ID>_answers'
    // list that loadSection loaded for it.
    print("<dynamicelements>");
    Loop lLoop71 = newLoop();
    lLoop71.setOver("questions");
    lLoop71.start();
    while (lLoop71.isTrue())
    {
      print("<element>");
      print("<name>");
      print(resolve("%QUESTION_ID%"));
      print("</name>");
      Loop lLoop70 = newLoop();
      lLoop70.setOver("" + resolve("%QUESTION_ID%") + "_answers");
      lLoop70.start();
      while (lLoop70.isTrue())
      {
        print("<value>");
        // Text and assessment values print the loaded file contents; other types print CONTENT_S
        // directly. Assessment values then also print the diff file's content inside the same
        // value tag.
        if ((resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_TEXT%"))) || (resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_ASSESSMENT%"))))
        {
          Loop lLoop66 = newLoop();
          lLoop66.setOver("" + resolve("%INTAKE_ANSWER_ID_S%") + "_content");
          lLoop66.start();
          while (lLoop66.isTrue()) {
            print(resolve("%CONTENT%"));
          }
          lLoop66.finish();
        }
        else
        {
          print(resolve("%CONTENT_S%"));
        }
        if (resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_ASSESSMENT%")))
        {
          Loop lLoop69 = newLoop();
          lLoop69.setOver("" + resolve("%INTAKE_ANSWER_ID_S%") + "_diffcontent");
          lLoop69.start();
          while (lLoop69.isTrue()) {
            print(resolve("%CONTENT%"));
          }
          lLoop69.finish();
        }
        print("</value>");
      }
      lLoop70.finish();
      print("</element>");
    }
    lLoop71.finish();
    print("</dynamicelements>");
    
    print("</item>");
    print("</json>");
  }
  
  /**
   * Handles the form targets. 'back' deletes the object and ends. 'save' stages and saves the
   * intake, writes file answers, evaluates rules and chooses the next page. 'error' redirects back
   * to this dialog. Most steps repeat the ',save,' test, so another target skips them but still
   * reaches the object rename near the end.
   */
  protected void submitSection()
  {
    this.iAuthRoles = getAnnotation("role");
    if (this.iAuthRoles != null)
    {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + this.iAuthRoles);
      if ((lRole == null) || (lRole.equals(""))) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      }
      if (!("," + this.iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }
    this.iLanguageIdx = getLanguageIdx(cLanguages);
    // ',back,'.contains(',' + target + ',') holds only for the exact target 'back': 'backup' gives
    // ',backup,' and fails, and a null target gives ',null,'.
    if (",back,".contains("," + getTarget() + ","))
    {
      // Deletes the object named by P_OBJ_ID for the user, with 1 as the third argument. This also
      // removes a placeholder that loadSection created for a new entry.
      switch (getDatabaseType())
      {
      case 2: 
        Sql lSql72 = newSql();
        lSql72.start();
        lSql72.addParameters("P_RESULT", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
        lSql72.addParameters(resolve("%P_OBJ_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql72.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql72.append("{ ? = call dmo_objects.objectdelete(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), 1 ) }\n");
        lSql72.finish();
        break;
      default: 
        Sql lSql73 = newSql();
        lSql73.start();
        lSql73.append("begin\n");
        lSql73.addParameters(resolve("%P_OBJ_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql73.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql73.addParameters("P_RESULT", Sql.InOutType.OUT);
        lSql73.append("dmo_objects.objectdelete(?, ?, 1, ?);\n");
        lSql73.append("end;\n");
        lSql73.finish();
      }
    }
    // Back always ends here with a redirect to endstream; the return keeps every save step from
    // running.
    if (",back,".contains("," + getTarget() + ","))
    {
      Redirect lRedirect74 = newRedirect();
      lRedirect74.start();
      lRedirect74.append("cddid=endstream");
      lRedirect74.finish();
      return;
    }
    // The question type ids are loaded again under 'questiontypes_s', because the submit steps
    // bind %QT_TEXT% and %QT_ASSESSMENT%.
    Sql lSql75 = newSql();
    lSql75.setId("questiontypes_s");
    lSql75.start();
    lSql75.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
    lSql75.finish();
    
    Sql lSql76 = newSql();
    lSql76.setId("questiontypes_s");
    lSql76.start();
    lSql76.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
    lSql76.finish();
    
    Sql lSql77 = newSql();
    lSql77.setId("questiontypes_s");
    lSql77.start();
    lSql77.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
    lSql77.finish();
    
    Sql lSql78 = newSql();
    lSql78.setId("questiontypes_s");
    lSql78.start();
    lSql78.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
    lSql78.finish();
    
    Sql lSql79 = newSql();
    lSql79.setId("questiontypes_s");
    lSql79.start();
    lSql79.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
    lSql79.finish();
    
    Sql lSql80 = newSql();
    lSql80.setId("questiontypes_s");
    lSql80.start();
    lSql80.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
    lSql80.finish();
    
    Sql lSql81 = newSql();
    lSql81.setId("questiontypes_s");
    lSql81.start();
    lSql81.append("SELECT QUESTIONTYPE_ID  \"QT_ASSESSMENT\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'assessment'\n");
    lSql81.finish();
    
    Sql lSql82 = newSql();
    lSql82.setId("questiontypes_s");
    lSql82.start();
    lSql82.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
    lSql82.finish();
    
    Sql lSql83 = newSql();
    lSql83.setId("questiontypes_s");
    lSql83.start();
    lSql83.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
    lSql83.finish();
    
    Sql lSql84 = newSql();
    lSql84.setId("questiontypes_s");
    lSql84.start();
    lSql84.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
    lSql84.finish();
    
    Sql lSql85 = newSql();
    lSql85.setId("questiontypes_s");
    lSql85.start();
    lSql85.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
    lSql85.finish();
    
    Sql lSql86 = newSql();
    lSql86.setId("questiontypes_s");
    lSql86.start();
    lSql86.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
    lSql86.finish();
    // CURR_SUBJECT_ID and FORM_ID are copied from the submitted fields with the _F suffix;
    // CURR_SUBJECT_ID is then bound by the intake save and the task lookup.
    if (",save,".contains("," + getTarget() + ","))
    {
      Assign lAssign88 = newAssign();
      lAssign88.start();
      lAssign88.assign("CURR_SUBJECT_ID", "" + resolve("%CURR_SUBJECT_ID_F%", Dialog.ESCAPING.NONE) + "");
      lAssign88.assign("FORM_ID", "" + resolve("%FORM_ID_F%", Dialog.ESCAPING.NONE) + "");
      lAssign88.finish();
    }
    // Creates or updates the intake: with an empty %INTAKE_ID% the first argument is null,
    // otherwise the existing id is passed. Either way the returned id lands in P_INTAKE_ID, which
    // every later save step binds.
    if (resolve("%INTAKE_ID%").equals(""))
    {
      if (",save,".contains("," + getTarget() + ","))
      {
        Sql lSql89 = newSql();
        lSql89.start();
        lSql89.addParameters("P_INTAKE_ID", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
        lSql89.append("{ ? = call xam_intakes.INTAKEADDEDIT(null,\n");
        lSql89.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql89.append("kp_util.sanatizenumber(?),\n");
        lSql89.addParameters(resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql89.append("kp_util.sanatizenumber(?),\n");
        lSql89.addParameters(resolve("%CURR_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql89.append("kp_util.sanatizenumber(?),\n");
        lSql89.append("NULL,\n");
        lSql89.addParameters("P_RESULT", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
        lSql89.append("?) }\n");
        lSql89.finish();
      }
    }
    else if (",save,".contains("," + getTarget() + ","))
    {
      Sql lSql90 = newSql();
      lSql90.start();
      lSql90.addParameters("P_INTAKE_ID", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
      lSql90.addParameters(resolve("%INTAKE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql90.append("{ ? = call xam_intakes.INTAKEADDEDIT(kp_util.sanatizenumber(?),\n");
      lSql90.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql90.append("kp_util.sanatizenumber(?),\n");
      lSql90.addParameters(resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql90.append("kp_util.sanatizenumber(?),\n");
      lSql90.addParameters(resolve("%CURR_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql90.append("kp_util.sanatizenumber(?),\n");
      lSql90.append("NULL,\n");
      lSql90.addParameters("P_RESULT", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
      lSql90.append("?) }\n");
      lSql90.finish();
    }
    // Clears earlier staged rows for this intake. The save step reads every XAM_TMP_ANSWER row of
    // the intake, so without this, rows from a previous attempt would be saved again with this
    // submit's answers.
    if (",save,".contains("," + getTarget() + ","))
    {
      Sql lSql91 = newSql();
      lSql91.start();
      lSql91.append("delete from XAM_TMP_ANSWER\n");
      lSql91.addParameters(resolve("%P_INTAKE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql91.append("where intake_id = kp_util.sanatizenumber(?)\n");
      lSql91.finish();
    }
    // One insert per submitted field, skipping names that contain '#templateid'. A value may be
    // 'id^^text': list_element 1 becomes ANSWER. When is_empty returns 0 for the '_else' field,
    // that field's text becomes ANSWER_ELSE; otherwise list_element 2 does, so '42^^Red' stores 42
    // and Red. All values are cut to 256 characters.
    Loop lLoop93 = newLoop();
    lLoop93.setOver("FORM_F");
    lLoop93.start();
    while (lLoop93.isTrue()) {
      if ((!resolve("%FORM_F%").contains("#templateid")) && 
        (",save,".contains("," + getTarget() + ",")))
      {
        Sql lSql92 = newSql();
        lSql92.start();
        lSql92.append("INSERT INTO XAM_TMP_ANSWER\n");
        lSql92.append("(INTAKE_ID, ANSWER, ANSWER_ELSE, SET_SEQUENCE, QUESTION_ID)\n");
        
        lSql92.append("values (\n");
        lSql92.addParameters(resolve("%P_INTAKE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql92.append("kp_util.sanatizenumber(?),\n");
        // The doubled percent signs look up the field whose name FORM_F holds, giving its
        // submitted value; %FORM_F% alone is the field name itself.
        lSql92.addParameters(resolve("%%FORM_F%%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql92.append("kp_util.list_element(substr(?,1,256), 1,'^^'),\n");
        lSql92.addParameters(resolve("%%FORM_F%_else%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql92.append("case when kp_util.is_empty(?) = 0\n");
        lSql92.addParameters(resolve("%%FORM_F%_else%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql92.append("then substr(?,1,256)\n");
        lSql92.addParameters(resolve("%%FORM_F%%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql92.append("else kp_util.list_element(substr(?,1,256), 2,'^^')\n");
        lSql92.append("end,\n");
        lSql92.addParameters(resolve("%%FORM_F%_ordergroup%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql92.append("kp_util.sanatizenumber(?),\n");
        
        // QUESTION_ID is parsed from the field name: '17_2' yields 17 from the part before the
        // underscore, and '17' is converted whole. The ordergroup field supplies SET_SEQUENCE.
        lSql92.append("CASE\n");
        lSql92.addParameters(resolve("%FORM_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql92.append("WHEN INSTR(?, '_') != 0 then\n");
        lSql92.addParameters(resolve("%FORM_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql92.addParameters(resolve("%FORM_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql92.append("TO_NUMBER(SUBSTR(?, 1, INSTR(?, '_')-1))\n");
        lSql92.append("else\n");
        lSql92.addParameters(resolve("%FORM_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql92.append("TO_NUMBER(?)\n");
        lSql92.append("END )\n");
        
        lSql92.finish();
      }
    }
    lLoop93.finish();
    // Commits the staged rows before the save procedure reads them back.
    if (",save,".contains("," + getTarget() + ","))
    {
      Sql lSql94 = newSql();
      lSql94.start();
      lSql94.append("COMMIT\n");
      lSql94.finish();
    }
    // Type 2 hands only the intake id to process_intake. The default block collects the staged
    // rows into a DIALOG_ANSWER_T collection and calls save_intake with the DD-MM-YYYY date
    // format. If the intake id is null there, the whole body is skipped and the P_RESULT
    // placeholder is not assigned inside the block.
    if (",save,".contains("," + getTarget() + ","))
    {
      switch (getDatabaseType())
      {
      case 2: 
        Sql lSql95 = newSql();
        lSql95.setId("IntakeShow_05");
        lSql95.start();
        lSql95.addParameters("P_RESULT", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
        lSql95.addParameters(resolve("%P_INTAKE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql95.append("{ ? = call xam_intakes.process_intake(kp_util.sanatizenumber(?)) }\n");
        lSql95.finish();
        break;
      default: 
        Sql lSql96 = newSql();
        lSql96.setId("IntakeShow_05");
        lSql96.start();
        lSql96.append("DECLARE\n");
        lSql96.append("p_answer XAM_intakes.DIALOG_ANSWER_T := XAM_intakes.DIALOG_ANSWER_T();\n");
        lSql96.append("p_result NUMBER;\n");
        lSql96.append("p_intake_id NUMBER;\n");
        lSql96.append("p_return varchar2(100);\n");
        lSql96.append("BEGIN\n");
        lSql96.addParameters(resolve("%P_INTAKE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql96.append("p_intake_id := kp_util.sanatizenumber(?);\n");
        lSql96.append("if p_intake_id is not null then\n");
        lSql96.append("for qa in (select intake_id, answer, answer_else, set_sequence,question_id from xam_tmp_answer where intake_id = p_intake_id) loop\n");
        lSql96.append("p_answer.EXTEND;\n");
        lSql96.append("p_answer(p_answer.LAST).INTAKE_ID := qa.intake_id;\n");
        lSql96.append("p_answer(p_answer.LAST).ANSWER := qa.answer;\n");
        lSql96.append("p_answer(p_answer.LAST).ANSWER_ELSE := qa.answer_else;\n");
        lSql96.append("p_answer(p_answer.LAST).SET_SEQUENCE := qa.set_sequence;\n");
        lSql96.append("p_answer(p_answer.LAST).QUESTION_ID := qa.question_id;\n");
        lSql96.append("end loop;\n");
        lSql96.append("xam_intakes.save_intake(p_answer, 'DD-MM-YYYY', p_result);\n");
        lSql96.addParameters("P_RESULT", Sql.InOutType.OUT);
        lSql96.append("? := p_result;\n");
        lSql96.append("end if;\n");
        lSql96.append("END;\n");
        lSql96.finish();
      }
    }
    // Lists the saved text and assessment answers. TEXT_FIELD rebuilds the form field name from
    // the question id plus '_' plus the set sequence when one exists, so answer 17 in set 2 maps
    // to field '17_2' and one without a set maps to '17'.
    if (",save,".contains("," + getTarget() + ","))
    {
      Sql lSql97 = newSql();
      lSql97.setId("files");
      lSql97.start();
      lSql97.append("SELECT\n");
      lSql97.append("INTAKE_ANSWER_ID \"FILE_NAME\",\n");
      lSql97.append("NVL2(to_char(SET_SEQUENCE), QUESTION_ID || '_' || SET_SEQUENCE, to_char(QUESTION_ID)) \"TEXT_FIELD\"\n");
      lSql97.append("FROM XAM_INTAKE_ANSWER\n");
      lSql97.addParameters(resolve("%P_INTAKE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql97.append("WHERE INTAKE_ID = kp_util.sanatizenumber(?)\n");
      lSql97.addParameters(resolve("%QT_TEXT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql97.addParameters(resolve("%QT_ASSESSMENT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql97.append("AND (QUESTIONTYPE_ID = kp_util.sanatizenumber(?) OR QUESTIONTYPE_ID = kp_util.sanatizenumber(?))\n");
      lSql97.finish();
    }
    if (",save,".contains("," + getTarget() + ","))
    {
      // Writes each field's submitted text to '<INTAKE_ANSWER_ID>_xam_intake_answer', the file
      // loadSection reads back as content.
      Loop lLoop99 = newLoop();
      lLoop99.setOver("files");
      lLoop99.start();
      while (lLoop99.isTrue()) {
        if (",save,".contains("," + getTarget() + ","))
        {
          Textfile lTextfile98 = newTextfile();
          lTextfile98.setFilename("" + resolve("%FILE_NAME%", Dialog.ESCAPING.NONE) + "_xam_intake_answer");
          lTextfile98.setAction("save");
          lTextfile98.start();
          lTextfile98.setData("" + resolve("%%TEXT_FIELD%%", Dialog.ESCAPING.NONE) + "");
          lTextfile98.finish();
        }
      }
      lLoop99.finish();
    }
    // Assessment answers also get a '_clean' file holding the same field value, which loadSection
    // loads as the diff content.
    if (",save,".contains("," + getTarget() + ","))
    {
      Sql lSql100 = newSql();
      lSql100.setId("assess");
      lSql100.start();
      lSql100.append("SELECT\n");
      lSql100.append("INTAKE_ANSWER_ID \"ASSESS_FILENAME\",\n");
      lSql100.append("NVL2(to_char(SET_SEQUENCE),QUESTION_ID || '_' || SET_SEQUENCE, to_char(QUESTION_ID)) \"ASSESS_TEXT_FIELD\"\n");
      lSql100.append("FROM XAM_INTAKE_ANSWER\n");
      lSql100.addParameters(resolve("%P_INTAKE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql100.append("WHERE INTAKE_ID = kp_util.sanatizenumber(?)\n");
      lSql100.addParameters(resolve("%QT_ASSESSMENT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql100.append("AND QUESTIONTYPE_ID = kp_util.sanatizenumber(?)\n");
      lSql100.finish();
    }
    if (",save,".contains("," + getTarget() + ","))
    {
      Loop lLoop102 = newLoop();
      lLoop102.setOver("assess");
      lLoop102.start();
      while (lLoop102.isTrue()) {
        if (",save,".contains("," + getTarget() + ","))
        {
          Textfile lTextfile101 = newTextfile();
          lTextfile101.setFilename("" + resolve("%ASSESS_FILENAME%", Dialog.ESCAPING.NONE) + "_xam_intake_answer_clean");
          lTextfile101.setAction("save");
          lTextfile101.start();
          lTextfile101.setData("" + resolve("%%ASSESS_TEXT_FIELD%%", Dialog.ESCAPING.NONE) + "");
          lTextfile101.finish();
        }
      }
      lLoop102.finish();
    }
    // Writes the value of %empty% into a '_comment' file for each assessment answer on save.
    Loop lLoop104 = newLoop();
    lLoop104.setOver("assess");
    lLoop104.start();
    while (lLoop104.isTrue()) {
      if (",save,".contains("," + getTarget() + ","))
      {
        Textfile lTextfile103 = newTextfile();
        lTextfile103.setFilename("" + resolve("%ASSESS_FILENAME%", Dialog.ESCAPING.NONE) + "_xam_intake_answer_comment");
        lTextfile103.setAction("save");
        lTextfile103.start();
        lTextfile103.setData("" + resolve("%empty%", Dialog.ESCAPING.NONE) + "");
        lTextfile103.finish();
      }
    }
    lLoop104.finish();
    // Any P_RESULT other than '0' from the save step sets target to 'error'; the save-only steps
    // and the error redirect below test getTarget(). The rule evaluation further down writes
    // P_RESULT again, after this check.
    if (!resolve("%P_RESULT%").equals("0"))
    {
      Assign lAssign105 = newAssign();
      lAssign105.start();
      lAssign105.assign("target", "error");
      lAssign105.finish();
    }
    // Runs the rules for the intake, subject, sequence and task; its result goes into P_RESULT
    // after the error check has already run.
    if (",save,".contains("," + getTarget() + ","))
    {
      Sql lSql106 = newSql();
      lSql106.setId("IntakeShow_06");
      lSql106.start();
      lSql106.addParameters("P_RESULT", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
      lSql106.addParameters(resolve("%P_INTAKE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql106.append("{ ? = call xam_rules.evaluate(kp_util.sanatizenumber(?),\n");
      lSql106.addParameters(resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql106.append("kp_util.sanatizenumber(?),\n");
      lSql106.addParameters(resolve("%SEQUENCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql106.append("kp_util.sanatizenumber(?),\n");
      lSql106.addParameters(resolve("%P_TASK_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql106.append("kp_util.sanatizenumber(?)) }\n");
      lSql106.finish();
    }
    // After a save, removes the task that opened this intake, its parameters first and then the
    // task row.
    if ((!resolve("%P_TASK_ID%").equals("")) && (",save,".contains("," + getTarget() + ",")))
    {
      Sql lSql107 = newSql();
      lSql107.setId("IntakeShow_07");
      lSql107.start();
      lSql107.addParameters(resolve("%P_TASK_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql107.append("DELETE FROM XAM_TASK_PARAM WHERE TASK_ID = kp_util.sanatizenumber(?);\n");
      lSql107.addParameters(resolve("%P_TASK_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql107.append("DELETE FROM XAM_TASK WHERE TASK_ID = kp_util.sanatizenumber(?)\n");
      lSql107.finish();
    }
    // Chooses the next page: any task returned by gettasks gives LOAD_SPLIT; no tasks and is_empty
    // 0 for NEXTURL_F give LOAD_CUSTOM_URL; otherwise LOAD_XAM_URL.
    if (",save,".contains("," + getTarget() + ","))
    {
      Sql lSql108 = newSql();
      lSql108.start();
      lSql108.append("/*set lock for redirect */\n");
      lSql108.append("SELECT\n");
      lSql108.append("CASE\n");
      lSql108.append("WHEN COUNT(*) > 0 then 'LOAD_SPLIT'\n");
      lSql108.addParameters(resolve("%NEXTURL_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql108.append("WHEN COUNT(*) = 0 AND kp_util.is_empty(?) = 0 then 'LOAD_CUSTOM_URL'\n");
      lSql108.append("else 'LOAD_XAM_URL'\n");
      lSql108.append("END \"NEXT_TARGET\"\n");
      lSql108.addParameters(resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql108.addParameters(resolve("%CURR_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql108.addParameters(resolve("%SEQUENCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql108.addParameters(resolve("%P_INTAKE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql108.append("FROM xam_rules.gettasks(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?),kp_util.sanatizenumber(?),kp_util.sanatizenumber(?))\n");
      lSql108.finish();
    }
    // Copies NEXT_TARGET into target with LOAD_XAM_URL as the default; this drives the redirects
    // at the end.
    if (",save,".contains("," + getTarget() + ","))
    {
      Assign lAssign109 = newAssign();
      lAssign109.setDefault("LOAD_XAM_URL");
      lAssign109.start();
      lAssign109.assign("target", "" + resolve("%NEXT_TARGET%", Dialog.ESCAPING.NONE) + "");
      lAssign109.finish();
    }
    // Error goes back to this dialog with the object id and the next URL, each URL-escaped.
    if (",error,".contains("," + getTarget() + ","))
    {
      Redirect lRedirect110 = newRedirect();
      lRedirect110.start();
      lRedirect110.append("cddid=" + resolve("%cddid%", Dialog.ESCAPING.URL) + "&P_OBJ_ID=" + resolve("%P_OBJ_ID%", Dialog.ESCAPING.URL) + "&NEXTURL=" + resolve("%NEXTURL_F%", Dialog.ESCAPING.URL) + "");
      lRedirect110.finish();
      return;
    }
    // Builds the object name from four attributes joined by spaces and cut to 256 characters, and
    // reads the default document, so the name follows the saved answers.
    Sql lSql111 = newSql();
    lSql111.start();
    lSql111.append("SELECT\n");
    lSql111.append("substr(ATTR1_VALUE || ' ' || ATTR2_VALUE || ' ' || ATTR4_VALUE || ' ' || ATTR5_VALUE,1,256) OBJ_NAME,\n");
    lSql111.append("DEFAULT_DOCUMENT_ID\n");
    lSql111.addParameters(resolve("%P_OBJ_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql111.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql111.append("FROM DMO_OBJECTS.objectbyid(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?))\n");
    lSql111.finish();
    // Updates the object with the computed name and default document under the existing P_OBJ_ID,
    // using the same two call styles as the creation in loadSection.
    switch (getDatabaseType())
    {
    case 2: 
      Sql lSql112 = newSql();
      lSql112.start();
      lSql112.addParameters("P_OBJ_ID", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
      lSql112.append("{ ? = call\n");
      lSql112.append("DMO_OBJECTS.objectaddedit (\n");
      lSql112.addParameters(resolve("%P_OBJ_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql112.append("kp_util.sanatizenumber(?),\n");
      lSql112.addParameters(resolve("%P_MOD_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql112.append("kp_util.sanatizenumber(?),\n");
      lSql112.addParameters(resolve("%OBJ_NAME%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql112.append("?,\n");
      lSql112.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql112.append("kp_util.sanatizenumber(?),\n");
      lSql112.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql112.append("kp_util.sanatizenumber(?),\n");
      lSql112.addParameters(resolve("%DEFAULT_DOCUMENT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql112.append("kp_util.sanatizenumber(?),\n");
      lSql112.addParameters("P_RESULT", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
      lSql112.append("?\n");
      lSql112.append(")\n");
      lSql112.append("}\n");
      lSql112.finish();
      break;
    default: 
      Sql lSql113 = newSql();
      lSql113.start();
      lSql113.append("BEGIN\n");
      lSql113.append("DMO_OBJECTS.objectaddedit (\n");
      lSql113.addParameters(resolve("%P_OBJ_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql113.append("?,\n");
      lSql113.addParameters(resolve("%P_MOD_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql113.append("?,\n");
      lSql113.addParameters(resolve("%OBJ_NAME%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql113.append("?,\n");
      lSql113.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql113.append("?,\n");
      lSql113.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql113.append("?,\n");
      lSql113.addParameters(resolve("%DEFAULT_DOCUMENT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql113.append("?,\n");
      lSql113.addParameters("P_RESULT", Sql.InOutType.OUT);
      lSql113.append("?\n");
      lSql113.append(");\n");
      lSql113.append("END;\n");
      lSql113.finish();
    }
    // At most one of the three next-target redirects fires. LOAD_CUSTOM_URL uses NEXTURL_F as the
    // dialog id. LOAD_SPLIT opens XAMIntakeSplit with the subject, current subject, sequence,
    // intake and next URL. A target matching none returns without a redirect.
    if (",LOAD_XAM_URL,".contains("," + getTarget() + ","))
    {
      Redirect lRedirect114 = newRedirect();
      lRedirect114.start();
      lRedirect114.append("cddid=endstream");
      lRedirect114.finish();
      return;
    }
    if (",LOAD_CUSTOM_URL,".contains("," + getTarget() + ","))
    {
      Redirect lRedirect115 = newRedirect();
      lRedirect115.start();
      lRedirect115.append("cddid=" + resolve("%NEXTURL_F%", Dialog.ESCAPING.URL) + "&P_OBJ_ID=" + resolve("%P_OBJ_ID%", Dialog.ESCAPING.URL) + "");
      lRedirect115.finish();
      return;
    }
    if (",LOAD_SPLIT,".contains("," + getTarget() + ","))
    {
      Redirect lRedirect116 = newRedirect();
      lRedirect116.start();
      lRedirect116.append("cddid=XAMIntakeSplit&P_SUBJECT_ID=" + resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.URL) + "&P_CURR_SUBJECT_ID=" + resolve("%CURR_SUBJECT_ID%", Dialog.ESCAPING.URL) + "&P_SEQUENCE_ID=" + resolve("%SEQUENCE_ID%", Dialog.ESCAPING.URL) + "&P_INTAKE_ID=" + resolve("%P_INTAKE_ID%", Dialog.ESCAPING.URL) + "&NEXTURL=" + resolve("%NEXTURL_F%", Dialog.ESCAPING.URL) + "");
      lRedirect116.finish();
      return;
    }
  }
  
  /**
   * Language codes by index; index 0 holds null.
   */
  private static final String[] cLanguages = { null, "nl", "en" };
  /**
   * One caption row, indexed by the language index: column 1 'Info' pairs with 'nl' and column 2
   * with 'en'.
   */
  private static final String[][] cTranslations = { { "DMOObjectInfo.cap", "Info", "" } };
}
