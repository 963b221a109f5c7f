/*
 * Builds a detail page for one model object and handles the actions posted back from it.
 * loadSection checks the role annotation and settles P_OBJ_ID and P_MOD_ID. It then runs queries
 * whose named result sets, lock flags and textfiles (listattrs, listforms, listrelations,
 * listdocuments, per-form and per-relation sets) become variables. dialogSection reads those
 * variables back while printing a diag XML document, so it relies on loadSection having run first.
 * submitSection dispatches on the submit target to update or delete rows or run a job procedure,
 * then issues a redirect. All three methods repeat the same role check and language lookup before
 * doing anything else.
 */
package nl.evlavel.chyapp.chy;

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
 * State passes between the sections only through resolvable variables, not Java fields. Ids set
 * with setId, column aliases and Assign names are the keys the later sections resolve, so renaming
 * one side without the other silently yields empty output.
 */
public class NGKObjectDetails extends Dialog {
  /**
   * Column into cTranslations, recomputed at the start of each section from cLanguages; column 0
   * holds the key string, so an index of 0 would print keys such as "DMONew.btn".
   */
  private int iLanguageIdx;
  /**
   * Comma-separated list of allowed roles from the "role" annotation; null means the dialog
   * carries no role restriction and the check is skipped.
   */
  private String iAuthRoles;

  /**
   * Used only to log the current and required roles each time a section runs its role check.
   */
  private static Logger log4j = Log4jUtil.createLogger();

  protected void initialize() {
    setLegacyMode(false);
  }

  /**
   * Runs every data step in a fixed order: later queries bind variables produced by earlier ones
   * (QT_TEXT, QT_COMMENT, P_OBJ_ID, FORM_ID, COUNTALLFORMS), so moving a block above its source
   * changes the bound value.
   */
  protected void loadSection() {
    // Membership is tested on comma-wrapped strings so only whole entries match; with roles
    // "admin,editor" and role "edit", ",admin,editor," does not contain ",edit,", and the request
    // is refused.
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null) {
      String lRole = getRole();

      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);

      // The empty-role test must come first: with roles "a,,b" an empty role would turn into ",,"
      // and match the empty entry in ",a,,b,".
      if (lRole == null || lRole.equals(""))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");

      if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
    }

    // Picks the translation column once per request from the language list; every cTranslations
    // lookup in dialogSection uses this index.
    iLanguageIdx = getLanguageIdx(cLanguages);

    // Each of the twelve lookups selects one question-type id under a QT_ alias; later steps bind
    // %QT_COMMENT% and %QT_TEXT% from these aliases.
    Sql lSql1 = newSql();
    lSql1.setId("questiontypes_l");
    lSql1.start();
    lSql1.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
    lSql1.finish();
    Sql lSql2 = newSql();
    lSql2.setId("questiontypes_l");
    lSql2.start();
    lSql2.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
    lSql2.finish();
    Sql lSql3 = newSql();
    lSql3.setId("questiontypes_l");
    lSql3.start();
    lSql3.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
    lSql3.finish();
    Sql lSql4 = newSql();
    lSql4.setId("questiontypes_l");
    lSql4.start();
    lSql4.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
    lSql4.finish();
    Sql lSql5 = newSql();
    lSql5.setId("questiontypes_l");
    lSql5.start();
    lSql5.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
    lSql5.finish();
    Sql lSql6 = newSql();
    lSql6.setId("questiontypes_l");
    lSql6.start();
    lSql6.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
    lSql6.finish();
    Sql lSql7 = newSql();
    lSql7.setId("questiontypes_l");
    lSql7.start();
    lSql7.append("SELECT QUESTIONTYPE_ID  \"QT_ASSESSMENT\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'assessment'\n");
    lSql7.finish();
    Sql lSql8 = newSql();
    lSql8.setId("questiontypes_l");
    lSql8.start();
    lSql8.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
    lSql8.finish();
    Sql lSql9 = newSql();
    lSql9.setId("questiontypes_l");
    lSql9.start();
    lSql9.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
    lSql9.finish();
    Sql lSql10 = newSql();
    lSql10.setId("questiontypes_l");
    lSql10.start();
    lSql10.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
    lSql10.finish();
    Sql lSql11 = newSql();
    lSql11.setId("questiontypes_l");
    lSql11.start();
    lSql11.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
    lSql11.finish();
    Sql lSql12 = newSql();
    lSql12.setId("questiontypes_l");
    lSql12.start();
    lSql12.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
    lSql12.finish();
    // P_OBJ_ID is reassigned from the request value, with the session-scoped ctxP_OBJ_ID (stored
    // below) given as the default.
    Assign lAssign14 = newAssign();
    lAssign14.setDefault("" + resolve("%ctxP_OBJ_ID%", Dialog.ESCAPING.NONE) + "");
    lAssign14.start();
    lAssign14.assign("P_OBJ_ID", "" + resolve("%P_OBJ_ID%", Dialog.ESCAPING.NONE) + "");
    lAssign14.finish();
    // Same pattern for the model id, with ctxP_MOD_ID as the default.
    Assign lAssign18 = newAssign();
    lAssign18.setDefault("" + resolve("%ctxP_MOD_ID%", Dialog.ESCAPING.NONE) + "");
    lAssign18.start();
    lAssign18.assign("P_MOD_ID", "" + resolve("%P_MOD_ID%", Dialog.ESCAPING.NONE) + "");
    lAssign18.finish();
    // default to the first object of this model for this owner
    if (resolve("%P_OBJ_ID%").equals("") && !resolve("%OWNER%").equals("")) {
      // Parameters are added in the order their ? markers appear in the text: model id first, then
      // owner. NEW_OBJ_ID is then copied into P_OBJ_ID.
      Sql lSql15 = newSql();
      lSql15.start();
      lSql15.append("SELECT\n");
      lSql15.append("MIN(O.ENTITY_ID) NEW_OBJ_ID\n");
      lSql15.append("FROM DMO_ENTITY E, DMO_OBJECT O\n");
      lSql15.append("WHERE E.ENTITY_ID = O.ENTITY_ID\n");
      // This file binds every ? positionally in addParameters call order, so each call must sit in
      // the same sequence as its marker in the appended SQL.
      lSql15.addParameters(resolve("%P_MOD_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql15.append("AND O.MODEL_ID = ?\n");
      lSql15.addParameters(resolve("%OWNER%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql15.append("AND E.OWNER = ?\n");
      lSql15.finish();
      Assign lAssign16 = newAssign();
      lAssign16.start();
      lAssign16.assign("P_OBJ_ID", "" + resolve("%NEW_OBJ_ID%", Dialog.ESCAPING.NONE) + "");
      lAssign16.finish();
    }
    // Remembers the chosen object in session scope under ctxP_OBJ_ID, which the default on the
    // P_OBJ_ID assignment refers to on later requests.
    Assign lAssign17 = newAssign();
    lAssign17.setScope("session");
    lAssign17.start();
    lAssign17.assign("ctxP_OBJ_ID", "" + resolve("%P_OBJ_ID%", Dialog.ESCAPING.NONE) + "");
    lAssign17.finish();
    // For every model id except the literal "1268" the three job-card buttons in dialogSection get
    // lock="true"; for that id this code assigns nothing to LOCK_JOBKAART.
    if (!resolve("%P_MOD_ID%").equals("1268")) {
      Assign lAssign19 = newAssign();
      lAssign19.start();
      lAssign19.assign("LOCK_JOBKAART", "true");
      lAssign19.finish();
    }
    // Loads the object name, its default document id and one lock flag per permission for the
    // current user; dialogSection reads ACL_LOCK_EDIT and ACL_LOCK_DOCUMENT to hide edit, add and
    // delete controls.
    Sql lSql20 = newSql();
    lSql20.start();
    lSql20.append("SELECT\n");
    lSql20.append("OBJECT_NAME,\n");
    lSql20.append("DEFAULT_DOCUMENT_ID,\n");
    // DECODE inverts each permission into a lock: perm_view 0 gives acl_lock_view 'true', and any
    // other value gives 'false'.
    lSql20.append("DECODE (perm_view, 0, 'true', 'false') acl_lock_view,\n");
    lSql20.append("DECODE (perm_add, 0, 'true', 'false') acl_lock_add,\n");
    lSql20.append("DECODE (perm_edit, 0, 'true', 'false') acl_lock_edit,\n");
    lSql20.append("DECODE (perm_delete, 0, 'true', 'false') acl_lock_delete,\n");
    lSql20.append("DECODE (perm_copy, 0, 'true', 'false') acl_lock_copy,\n");
    lSql20.append("DECODE (perm_move, 0, 'true', 'false') acl_lock_move,\n");
    lSql20.append("DECODE (perm_permission, 0, 'true', 'false') acl_lock_permission,\n");
    lSql20.append("DECODE (perm_document, 0, 'true', 'false') acl_lock_document\n");
    lSql20.addParameters(resolve("%P_OBJ_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql20.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql20.append("FROM TABLE(DMO_OBJECTS.objectbyid(?, ?))\n");
    lSql20.finish();
    // Runs only when the object has a default document; otherwise DEFAULT_NAME stays unset and
    // dialogSection prints no picture box.
    if (!resolve("%DEFAULT_DOCUMENT_ID%").equals("")) {
      // The DEFAULT_ aliases keep this document's values apart from the DOC_ID, NAME, CONTENTTYPE,
      // WIDTH and HEIGHT columns of listdocuments, which dialogSection reads separately.
      Sql lSql21 = newSql();
      lSql21.start();
      lSql21.append("SELECT\n");
      lSql21.append("DOC_ID DEFAULT_DOC_ID,\n");
      lSql21.append("NAME DEFAULT_NAME,\n");
      lSql21.append("CONTENTTYPE DEFAULT_CONTENTTYPE,\n");
      lSql21.append("WIDTH DEFAULT_WIDTH,\n");
      lSql21.append("HEIGHT DEFAULT_HEIGHT\n");
      lSql21.addParameters(resolve("%DEFAULT_DOCUMENT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql21.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql21.append("FROM TABLE(DMO_DOCUMENTS.documentbyid(?, ?))\n");
      lSql21.finish();
      Assign lAssign22 = newAssign();
      // Flash scope carries DEFAULT_DOCUMENT_ID toward the next request, where the delete_document
      // branch of submitSection compares it with the deleted DOC_ID.
      lAssign22.setScope("flash");
      lAssign22.start();
      lAssign22.assign("DEFAULT_DOCUMENT_ID", "" + resolve("%DEFAULT_DOCUMENT_ID%", Dialog.ESCAPING.NONE) + "");
      lAssign22.finish();
    }
    // MODEL_NAME feeds the diag title in dialogSection.
    Sql lSql23 = newSql();
    lSql23.start();
    lSql23.append("SELECT\n");
    lSql23.append("MODEL_ID,\n");
    lSql23.append("MODEL_NAME\n");
    lSql23.addParameters(resolve("%P_MOD_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql23.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql23.append("FROM TABLE(DMO_MODELS.MODELBYID(?, ?))\n");
    lSql23.finish();
    // listattrs drives both the comment query below and the attribute rows printed in
    // dialogSection.
    Sql lSql24 = newSql();
    lSql24.setId("listattrs");
    lSql24.start();
    lSql24.addParameters(resolve("%P_OBJ_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql24.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql24.append("select question_id, questiontype_id, attr_label, attr_value, intake_answer_id from table(dmo_objects.objectattrs(?, ?))\n");
    lSql24.finish();
    // Builds one query with an OR term per attribute question; with question ids 5 and 7 the text
    // becomes "(1=0 or id=? or id=?) AND QUESTIONTYPE_ID=?" bound to 5, 7 and QT_COMMENT.
    Sql lSql25 = newSql();
    lSql25.setId("comments");
    lSql25.start();
    lSql25.append("SELECT\n");
    lSql25.append("q.QUESTION_ID COMMENT_ID\n");
    lSql25.append("FROM XAM_QUESTION q\n");
    // Starting with 1=0 lets every appended term begin with "or", and leaves the condition false,
    // so no rows come back when listattrs is empty.
    lSql25.append("WHERE (1=0\n");
    Loop lSqlLoop217Loop = newLoop();
    lSqlLoop217Loop.setOver("listattrs");
    lSqlLoop217Loop.start();
    while (lSqlLoop217Loop.isTrue()) {
      lSql25.addParameters(resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql25.append("or q.QUESTION_ID = ?\n");
    }
    lSql25.append(")\n");
    // QT_COMMENT is bound after the loop because its ? comes after all the per-question markers.
    lSql25.addParameters(resolve("%QT_COMMENT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql25.append("AND q.QUESTIONTYPE_ID = ?\n");
    lSql25.finish();
    // Loads one textfile per comment row, with both id and filename "comment_<COMMENT_ID>";
    // dialogSection looks these up by "comment_<question_id>".
    Loop lLoop27 = newLoop();
    lLoop27.setOver("comments");
    lLoop27.start();
    while (lLoop27.isTrue()) {
      Textfile lTextfile26 = newTextfile();
      lTextfile26.setId("comment_" + resolve("%COMMENT_ID%", Dialog.ESCAPING.NONE) + "");
      lTextfile26.setFilename("comment_" + resolve("%COMMENT_ID%", Dialog.ESCAPING.NONE) + "");
      lTextfile26.start();
      lTextfile26.finish();
    }
    lLoop27.finish();
    // Selects the answer ids of attributes whose type matches QT_TEXT, aliased LARGE_TEXT for the
    // textfile loop below.
    Sql lSql28 = newSql();
    lSql28.setId("files");
    lSql28.start();
    lSql28.addParameters(resolve("%P_OBJ_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql28.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql28.addParameters(resolve("%QT_TEXT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql28.append("select intake_answer_id LARGE_TEXT, attr_label from table(dmo_objects.objectattrs(?, ?)) where questiontype_id=?\n");
    lSql28.finish();
    Loop lLoop30 = newLoop();
    lLoop30.setOver("files");
    lLoop30.start();
    while (lLoop30.isTrue()) {
      Textfile lTextfile29 = newTextfile();
      // For intake answer 42 this loads file "42_xam_intake_answer" under id "42_content", the
      // name dialogSection loops over for that attribute.
      lTextfile29.setId("" + resolve("%LARGE_TEXT%", Dialog.ESCAPING.NONE) + "_content");
      lTextfile29.setFilename("" + resolve("%LARGE_TEXT%", Dialog.ESCAPING.NONE) + "_xam_intake_answer");
      lTextfile29.start();
      lTextfile29.finish();
    }
    lLoop30.finish();
    // Keeps only the first attribute value (rownum=1) as m_obj_name, which dialogSection prints
    // after the model name in the diag title; this call binds only the object id.
    Sql lSql31 = newSql();
    lSql31.start();
    lSql31.addParameters(resolve("%P_OBJ_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql31.append("select * from (select attr_value m_obj_name, rownum rnum from table(dmo_objects.objectattrs(CAST(? as NUMBER)))) where rownum=1\n");
    lSql31.finish();
    // listforms is ordered by MODELFORM_ORDER, which is both the order of the per-form steps here
    // and the order of form sections on the page.
    Sql lSql32 = newSql();
    lSql32.setId("listforms");
    lSql32.start();
    lSql32.append("SELECT\n");
    lSql32.append("MODELFORM_ID,\n");
    lSql32.append("MODELFORM_ORDER,\n");
    lSql32.append("FORM_ID,\n");
    lSql32.append("FORM_NAME,\n");
    lSql32.append("MODELFORM_NAME,\n");
    lSql32.append("MAX_OCCURRENCES,\n");
    lSql32.append("ATTR1_VALUE,\n");
    lSql32.append("ATTR2_VALUE,\n");
    lSql32.append("ATTR3_VALUE,\n");
    lSql32.append("ATTR4_VALUE,\n");
    lSql32.append("ATTR5_VALUE\n");
    lSql32.addParameters(resolve("%P_MOD_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql32.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql32.append("FROM TABLE(DMO_MODELS.LISTFORMS(?, ?))\n");
    lSql32.append("ORDER BY MODELFORM_ORDER\n");
    lSql32.finish();
    Loop lLoop36 = newLoop();
    lLoop36.setOver("listforms");
    lLoop36.start();
    while (lLoop36.isTrue()) {
      // Each form gets its own result set named "<MODELFORM_ID>_formvalues", so dialogSection can
      // find the rows of the form it is printing.
      Sql lSql33 = newSql();
      lSql33.setId("" + resolve("%MODELFORM_ID%", Dialog.ESCAPING.NONE) + "_formvalues");
      lSql33.start();
      lSql33.append("SELECT\n");
      lSql33.append("FORM_ID\tOF_FORM_ID,\n");
      lSql33.append("INTAKE_ID,\n");
      lSql33.append("INTAKE_DATE,\n");
      lSql33.append("ATTR1_VALUE OF_VALUE1,\n");
      lSql33.append("ATTR2_VALUE OF_VALUE2,\n");
      lSql33.append("ATTR3_VALUE OF_VALUE3,\n");
      lSql33.append("ATTR4_VALUE OF_VALUE4,\n");
      lSql33.append("ATTR5_VALUE OF_VALUE5,\n");
      // COUNT(*) OVER () repeats the total row count on every row, so COUNTALLFORMS is readable
      // without a separate count query.
      lSql33.append("COUNT (*) OVER () COUNTALLFORMS\n");
      lSql33.addParameters(resolve("%P_OBJ_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql33.addParameters(resolve("%FORM_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql33.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql33.append("FROM table(dmo_objects.objectformdata(?,?,?))\n");
      lSql33.finish();
      // Decides whether another entry may be added to this form by comparing the entry count with
      // the model's MAX_OCCURRENCES and returning 'true' or 'false'.
      Sql lSql34 = newSql();
      lSql34.start();
      lSql34.append("DECLARE\n");
      lSql34.append("lckform varchar2(10);\n");
      lSql34.append("BEGIN\n");
      lSql34.addParameters(resolve("%COUNTALLFORMS%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql34.addParameters(resolve("%MAX_OCCURRENCES%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      // Both sides fall back to 0 through nvl: count 3 with limit 3 gives 'true', count 2 with
      // limit 3 gives 'false', and a missing limit becomes 0, which any count meets.
      lSql34.append("if nvl(TO_NUMBER(LIST_ELEMENT(?, 1, ',')),0) >= nvl(to_number(?),0) then\n");
      lSql34.append("lckform := 'true';\n");
      lSql34.append("else\n");
      lSql34.append("lckform := 'false';\n");
      lSql34.append("end if;\n");
      // The OUT parameter name LCK_FORM becomes the variable the next Assign reads.
      lSql34.addParameters("LCK_FORM", Sql.InOutType.OUT);
      lSql34.append("? := lckform;\n");
      lSql34.append("END;\n");
      lSql34.finish();
      // Copies the flag into a per-form name, e.g. MODELFORM_ID 12 gives "12_LCK_FORM", because
      // LCK_FORM itself is overwritten on the next iteration.
      Assign lAssign35 = newAssign();
      lAssign35.start();
      lAssign35.assign("" + resolve("%MODELFORM_ID%", Dialog.ESCAPING.NONE) + "_LCK_FORM", "" + resolve("%LCK_FORM%", Dialog.ESCAPING.NONE) + "");
      lAssign35.finish();
    }
    lLoop36.finish();
    // listrelations lists the model's relation types in relation_order; the loop below loads the
    // linked objects and a lock flag for each.
    Sql lSql37 = newSql();
    lSql37.setId("listrelations");
    lSql37.start();
    lSql37.append("SELECT\n");
    lSql37.append("mr.relation_id,\n");
    lSql37.append("mr.model_related_id,\n");
    lSql37.append("mr.relation_name,\n");
    lSql37.append("mr.form_id,\n");
    lSql37.append("mr.model_occurrences,\n");
    lSql37.append("mr.related_occurrences,\n");
    lSql37.append("mr.reversed,\n");
    lSql37.append("mr.attr1_value HEADER1,\n");
    lSql37.append("mr.attr2_value HEADER2,\n");
    lSql37.append("mr.attr3_value HEADER3,\n");
    lSql37.append("mr.attr4_value HEADER4,\n");
    lSql37.append("mr.attr5_value HEADER5\n");
    lSql37.addParameters(resolve("%P_MOD_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql37.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql37.append("FROM TABLE(DMO_MODELS.listrelations(?, ?)) mr\n");
    lSql37.append("order by mr.relation_order\n");
    lSql37.finish();
    Loop lLoop41 = newLoop();
    lLoop41.setOver("listrelations");
    lLoop41.start();
    while (lLoop41.isTrue()) {
      // Collects related objects in both directions: the first half takes rows where this object
      // is OBJ_ID, the second where it is obj_rel_id. Each half binds FORM_ID, THIS_USER_ID,
      // P_OBJ_ID and RELATION_ID in that order.
      Sql lSql38 = newSql();
      lSql38.setId("" + resolve("%RELATION_ID%", Dialog.ESCAPING.NONE) + "_relationvalues");
      lSql38.start();
      lSql38.append("SELECT\n");
      lSql38.append("o.OBJECT_ID,\n");
      lSql38.append("oo.oo_id,\n");
      lSql38.append("nvl(ATTR1_VALUE,OBJECT_NAME) ATTR1_VALUE,\n");
      lSql38.append("ATTR2_VALUE,\n");
      lSql38.append("ATTR3_VALUE,\n");
      lSql38.append("ATTR4_VALUE,\n");
      lSql38.append("ATTR5_VALUE,\n");
      lSql38.addParameters(resolve("%FORM_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      // The scalar subquery's ? precedes the FROM clause's ?, which is why FORM_ID is added before
      // THIS_USER_ID.
      lSql38.append("(SELECT max(INTAKE_ID) FROM XAM_INTAKE i, XAM_SUBJECT s, XAM_FORM f WHERE i.context_id = f.context_id and i.SUBJECT_ID = s.subject_id and s.ext_id = oo.oo_id and s.type = 'OBJECTRELATION' and f.form_id = ?) INTAKE_ID,\n");
      lSql38.append("COUNT (*) OVER () COUNTALLRELATIONS\n");
      lSql38.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql38.append("FROM DMO_OBJECTOBJECT oo, TABLE(DMO_OBJECTS.objectbyid(oo.obj_rel_id, cast(? as number))) o\n");
      lSql38.addParameters(resolve("%P_OBJ_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql38.append("WHERE oo.OBJ_ID = ?\n");
      lSql38.addParameters(resolve("%RELATION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql38.append("and oo.mm_id = ?\n");
      // UNION merges the two directions into one list per relation and drops rows that are
      // identical in both halves.
      lSql38.append("union\n");
      lSql38.append("SELECT\n");
      lSql38.append("o.OBJECT_ID,\n");
      lSql38.append("oo.oo_id,\n");
      lSql38.append("nvl(ATTR1_VALUE,OBJECT_NAME) ATTR1_VALUE,\n");
      lSql38.append("ATTR2_VALUE,\n");
      lSql38.append("ATTR3_VALUE,\n");
      lSql38.append("ATTR4_VALUE,\n");
      lSql38.append("ATTR5_VALUE,\n");
      lSql38.addParameters(resolve("%FORM_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql38.append("(SELECT max(INTAKE_ID) FROM XAM_INTAKE i, XAM_SUBJECT s, XAM_FORM f WHERE i.context_id = f.context_id and i.SUBJECT_ID = s.subject_id and s.ext_id = oo.oo_id and s.type = 'OBJECTRELATION' and f.form_id = ?) INTAKE_ID,\n");
      lSql38.append("COUNT (*) OVER () COUNTALLRELATIONS\n");
      lSql38.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql38.append("FROM DMO_OBJECTOBJECT oo, TABLE(DMO_OBJECTS.objectbyid(oo.OBJ_ID, cast(? as number))) o\n");
      lSql38.addParameters(resolve("%P_OBJ_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql38.append("WHERE oo.obj_rel_id = ?\n");
      lSql38.addParameters(resolve("%RELATION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql38.append("and oo.mm_id = ?\n");
      // ORDER BY 3 sorts on the third column, ATTR1_VALUE, which already falls back to
      // OBJECT_NAME.
      lSql38.append("ORDER BY 3\n");
      lSql38.finish();
      // Locks adding to a relation only when a positive limit is set and reached; the
      // maxoccurrences > 0 guard means a limit of 0 or none never locks.
      Sql lSql39 = newSql();
      lSql39.start();
      lSql39.append("DECLARE\n");
      lSql39.append("lckrelation varchar2(10);\n");
      lSql39.append("numrelations number;\n");
      lSql39.append("maxoccurrences number;\n");
      lSql39.append("BEGIN\n");
      lSql39.addParameters(resolve("%COUNTALLRELATIONS%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql39.append("numrelations := to_number(nvl(TO_NUMBER(LIST_ELEMENT(?, 1, ',')),0));\n");
      lSql39.addParameters(resolve("%MODEL_OCCURRENCES%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql39.append("maxoccurrences := to_number(nvl(to_number(?),0));\n");
      // With MODEL_OCCURRENCES 1 and one existing relation, lckrelation is 'true'; with
      // MODEL_OCCURRENCES 0 it stays 'false' at any count.
      lSql39.append("if maxoccurrences > 0 and numrelations >= maxoccurrences then\n");
      lSql39.append("lckrelation := 'true';\n");
      lSql39.append("else\n");
      lSql39.append("lckrelation := 'false';\n");
      lSql39.append("end if;\n");
      lSql39.addParameters("LCK_RELATION", Sql.InOutType.OUT);
      lSql39.append("? := lckrelation;\n");
      lSql39.append("END;\n");
      lSql39.finish();
      // Stores the flag as "<RELATION_ID>_LCK_RELATION" so each relation keeps its own value after
      // LCK_RELATION is reused.
      Assign lAssign40 = newAssign();
      lAssign40.start();
      lAssign40.assign("" + resolve("%RELATION_ID%", Dialog.ESCAPING.NONE) + "_LCK_RELATION", "" + resolve("%LCK_RELATION%", Dialog.ESCAPING.NONE) + "");
      lAssign40.finish();
    }
    lLoop41.finish();
    // listdocuments is newest first; dialogSection uses it for both the default-document popup and
    // the document table.
    Sql lSql42 = newSql();
    lSql42.setId("listdocuments");
    lSql42.start();
    lSql42.append("SELECT\n");
    lSql42.append("DOC_ID,\n");
    lSql42.append("TITLE,\n");
    lSql42.append("NAME,\n");
    lSql42.append("CONTENTTYPE,\n");
    lSql42.append("WIDTH,\n");
    lSql42.append("HEIGHT\n");
    lSql42.addParameters(resolve("%P_OBJ_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql42.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql42.append("FROM TABLE(DMO_DOCUMENTS.documentsbyentity(?, ?))\n");
    lSql42.append("ORDER BY CREATE_DATE DESC\n");
    lSql42.finish();
  }

  /**
   * Prints the page as diag XML, one attrset per row. It reads the variables set by loadSection,
   * and each named loop re-walks a result set loaded there.
   */
  protected void dialogSection() {
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null) {
      String lRole = getRole();

      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);

      if (lRole == null || lRole.equals(""))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");

      if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
    }

    iLanguageIdx = getLanguageIdx(cLanguages);

    // Values are printed as resolved, between literal attribute quotes; the title joins MODEL_NAME
    // and m_obj_name with ": ".
    print("<diag revision=\"$Revision: 1.2 $\" name=\"");
    print(resolve("%MODEL_NAME%"));
    print(": ");
    print(resolve("%m_obj_name%"));
    print("\" klantlogo=\"");
    print(resolve("%COMM_LOGO%"));
    print("\" id=\"");
    print(resolve("%cddid%"));
    print("\" debug=\"");
    print(resolve("%DD_DIAG_DEBUG%"));
    print("\" css=\"");
    // Resolves in two steps: cmode names the mode, and its value picks the CSS variable, e.g.
    // cmode "web" reads %web_CSS%.
    print(resolve("%" + resolve("%cmode%") + "_CSS%"));
    print("\" user=\"");
    print(resolve("%cusername%"));
    print("\" base=\"");
    print(resolve("%DD_PUB_BASE_URL%"));
    print("/\" sub_base=\"");
    print(resolve("%DD_SUB_NAME%"));
    print("\">");
    print("<attrset>");
    // Builds the link back to the list: "NGK" plus RPT names the target dialog, followed by the
    // report's filter parameters and PAGE_INDEX so the list reopens where it was.
    print("<attr id=\"CMD_UP\" fieldtype=\"hard_url_button\" button_label=\"" + cTranslations[0][iLanguageIdx] + " ");
    print(resolve("%ROOT_MOD_NAME%"));
    print("\" fspan=\"1\">");
    print("<content>");
    print(resolve("%DD_URL%"));
    print("=NGK");
    print(resolve("%RPT%"));
    print("&amp;P_MOD_ID=");
    print(resolve("%P_MOD_ID%"));
    print("&amp;P_NA=");
    print(resolve("%P_NA%"));
    print("&amp;P_VOOR=");
    print(resolve("%P_VOOR%"));
    print("&amp;P_NGKSTAT=");
    print(resolve("%P_NGKSTAT%"));
    print("&amp;P_NGKLID=");
    print(resolve("%P_NGKLID%"));
    print("&amp;PAGE_INDEX=");
    print(resolve("%PAGE_INDEX%"));
    print("&amp;P_KRING=");
    print(resolve("%P_KRING%"));
    print("&amp;P_WIJK=");
    print(resolve("%P_WIJK%"));
    print("</content>");
    print("</attr>");
    // The job-card link and both job submit buttons take their lock attribute from LOCK_JOBKAART,
    // which loadSection sets to "true" for all but one model id.
    print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" + cTranslations[1][iLanguageIdx] + "\" fspan=\"1\" lock=\"");
    print(resolve("%LOCK_JOBKAART%"));
    print("\">");
    print("<content>");
    print(resolve("%DD_URL%"));
    print("=CMAJobKaart&amp;P_OBJ_ID=");
    print(resolve("%P_OBJ_ID%"));
    print("</content>");
    print("</attr>");
    // GEN_JOBFORM and GEN_SCOREKAART are submit targets handled by name in submitSection.
    print("<attr fieldtype=\"submit_button\" id=\"GEN_JOBFORM\" button_label=\"" + cTranslations[2][iLanguageIdx] + "\" fspan=\"1\" lock=\"");
    print(resolve("%LOCK_JOBKAART%"));
    print("\">");
    print("</attr>");
    print("<attr fieldtype=\"submit_button\" id=\"GEN_SCOREKAART\" button_label=\"" + cTranslations[3][iLanguageIdx] + "\" fspan=\"0\" lock=\"");
    print(resolve("%LOCK_JOBKAART%"));
    print("\">");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    // P_OBJ_ID and P_MOD_ID are posted back so submitSection can bind them in its updates and
    // redirect.
    print("<attr fieldtype=\"hidden\" id=\"P_OBJ_ID\">");
    print("<content>");
    print(resolve("%P_OBJ_ID%"));
    print("</content>");
    print("</attr>");
    // The same object id is also posted under CURR_OBJ_ID.
    print("<attr fieldtype=\"hidden\" id=\"CURR_OBJ_ID\">");
    print("<content>");
    print(resolve("%P_OBJ_ID%"));
    print("</content>");
    print("</attr>");
    print("<attr fieldtype=\"hidden\" id=\"P_MOD_ID\">");
    print("<content>");
    print(resolve("%P_MOD_ID%"));
    print("</content>");
    print("</attr>");
    print("<attr fieldtype=\"hidden\" id=\"P_PRC_ID\">");
    print("<content>");
    print(resolve("%P_PRC_ID%"));
    print("</content>");
    print("</attr>");
    // the report and its choices travel with the form, so the "List" button still leads back after a submit
    for (String lName : cReportParams)
      print("<attr fieldtype=\"hidden\" id=\"" + lName + "\"><content>" + resolve("%" + lName + "%") + "</content></attr>");
    print("</attrset>");
    // DEFAULT_NAME is set only by the default-document query, so this block appears only when the
    // object has a default document.
    if (!resolve("%DEFAULT_NAME%").equals("")) {
      print("<attrset>");
      print("<attr label=\"" + cTranslations[4][iLanguageIdx] + "\" lalign=\"right\" fieldtype=\"picturebox\" width=\"");
      print(resolve("%DEFAULT_WIDTH%"));
      print("\" height=\"");
      print(resolve("%DEFAULT_HEIGHT%"));
      print("\">");
      print("<item>");
      print(resolve("%DOCSTORE_FOLDER%"));
      print(resolve("%DEFAULT_NAME%"));
      print("?sid=");
      print(resolve("%SESSIONID%"));
      print("&amp;P_DOC_ID=");
      print(resolve("%DEFAULT_DOC_ID%"));
      print("</item>");
      print("</attr>");
      print("</attrset>");
    }
    // One attrset per object attribute, in listattrs order; the branch taken depends on the
    // literal questiontype_id value.
    Loop lLoop81 = newLoop();
    lLoop81.setOver("listattrs");
    lLoop81.start();
    while (lLoop81.isTrue()) {
      print("<attrset>");
      // This branch prints every row of the "comment_<question_id>" textfile loaded in loadSection
      // as a label with no content.
      if (resolve("%questiontype_id%").equals("10")) {
        Loop lLoop73 = newLoop();
        lLoop73.setOver("comment_" + resolve("%question_id%") + "");
        lLoop73.start();
        while (lLoop73.isTrue()) {
          print("<attr class=\"label_comment\" fieldtype=\"labelfield\" id=\"\" label=\"");
          print(resolve("%CONTENT%"));
          print("\">");
          print("<content>");
          print("</content>");
          print("</attr>");
        }
        lLoop73.finish();
      }
      else if (resolve("%questiontype_id%").equals("9")) {
        Loop lLoop77 = newLoop();
        lLoop77.setOver("" + resolve("%intake_answer_id%") + "_content");
        lLoop77.start();
        while (lLoop77.isTrue()) {
          print("<attr class=\"label_largetext\" fieldtype=\"labelfield\" id=\"");
          print(resolve("%ATTR_LABEL%"));
          print("\" label=\"");
          print(resolve("%ATTR_LABEL%"));
          print(":\">");
          print("<content>");
          print(resolve("%CONTENT%"));
          print("</content>");
          print("</attr>");
        }
        lLoop77.finish();
      }
      else {
        print("<attr class=\"label\" fieldtype=\"labelfield\" id=\"");
        print(resolve("%ATTR_LABEL%"));
        print("\" label=\"");
        print(resolve("%ATTR_LABEL%"));
        print(":\">");
        print("<content>");
        print(resolve("%ATTR_VALUE%"));
        print("</content>");
        print("</attr>");
      }
      print("</attrset>");
    }
    lLoop81.finish();
    print("<attrset>");
    print("<attr fieldtype=\"whitespace\" width=\"100%\">");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr fieldtype=\"thinstripe\" width=\"100%\">");
    print("</attr>");
    print("</attrset>");
    // The header is printed only when FORM_ID resolves non-empty at this point.
    if (!resolve("%FORM_ID%").equals("")) {
      print("<attrset>");
      print("<attr fieldtype=\"label\" id=\"formlabel\" class=\"header\" width=\"100%\" label=\"" + cTranslations[5][iLanguageIdx] + "\">");
      print("</attr>");
      print("</attrset>");
    }
    Loop lLoop123 = newLoop();
    lLoop123.setOver("listforms");
    lLoop123.start();
    // One section per model form: a subheader with an optional add button, then a table of that
    // form's filled entries.
    while (lLoop123.isTrue()) {
      print("<attrset>");
      print("<attr fieldtype=\"label\" id=\"");
      print(resolve("%FORM_NAME%"));
      print("\" class=\"subheader\" lspan=\"3\" label=\"");
      print(resolve("%FORM_NAME%"));
      print("\">");
      print("</attr>");
      // The add button needs both the object-level edit permission and the per-form flag "false";
      // the nested %MODELFORM_ID% names the flag stored in loadSection, e.g. "12_LCK_FORM".
      if (!resolve("%ACL_LOCK_EDIT%").equals("true")) {
        if (resolve("%%MODELFORM_ID%_LCK_FORM%").equals("false")) {
          print("<attr fieldtype=\"hard_url_button\" button_label=\"" + cTranslations[6][iLanguageIdx] + "\">");
          print("<content target=\"kpwindowoverlay\">");
          print(resolve("%DD_URL%"));
          print("=DMOObjectForm&amp;P_OBJ_ID=");
          print(resolve("%P_OBJ_ID%"));
          print("&amp;P_FORM_ID=");
          print(resolve("%FORM_ID%"));
          print("</content>");
          print("</attr>");
        }
      }
      print("</attrset>");
      print("<attrset>");
      // The five headers are the form's ATTR1_VALUE..ATTR5_VALUE from listforms; each item prints
      // five value labels, plus a delete label when editable.
      print("<attr fieldtype=\"table_list\" id=\"F_FORM_ID\" width=\"100%\">");
      print("<header>");
      print(resolve("%ATTR1_VALUE%"));
      print("</header>");
      print("<header>");
      print(resolve("%ATTR2_VALUE%"));
      print("</header>");
      print("<header>");
      print(resolve("%ATTR3_VALUE%"));
      print("</header>");
      print("<header>");
      print(resolve("%ATTR4_VALUE%"));
      print("</header>");
      print("<header>");
      print(resolve("%ATTR5_VALUE%"));
      print("</header>");
      // The extra narrow header matches the delete label added per item under the same condition,
      // keeping header and label counts equal.
      if (!resolve("%ACL_LOCK_EDIT%").equals("true")) {
        print("<header width=\"16px\">");
        print("</header>");
      }
      Loop lLoop120 = newLoop();
      lLoop120.setOver("" + resolve("%MODELFORM_ID%") + "_formvalues");
      lLoop120.start();
      while (lLoop120.isTrue()) {
        // The item value is the INTAKE_ID, which is what the table field F_FORM_ID carries to the
        // delete_form branch of submitSection.
        print("<item value=\"");
        print(resolve("%INTAKE_ID%"));
        print("\">");
        // When editing is allowed, the first value opens the entry in DMOObjectForm in the overlay
        // window; otherwise it is plain text.
        if (!resolve("%ACL_LOCK_EDIT%").equals("true")) {
          print("<label target=\"kpwindowoverlay\" detailscall=\"");
          print(resolve("%DD_URL%"));
          print("=DMOObjectForm&amp;P_OBJ_ID=");
          print(resolve("%P_OBJ_ID%"));
          print("&amp;P_FORM_ID=");
          print(resolve("%OF_FORM_ID%"));
          print("&amp;P_INTAKE_ID=");
          print(resolve("%INTAKE_ID%"));
          print("\">");
          print(resolve("%OF_VALUE1%"));
          print("</label>");
        }
        else {
          print("<label>");
          print(resolve("%OF_VALUE1%"));
          print("</label>");
        }
        print("<label>");
        print(resolve("%OF_VALUE2%"));
        print("</label>");
        print("<label>");
        print(resolve("%OF_VALUE3%"));
        print("</label>");
        print("<label>");
        print(resolve("%OF_VALUE4%"));
        print("</label>");
        print("<label>");
        print(resolve("%OF_VALUE5%"));
        print("</label>");
        // details_sub_call names the submit target "delete_form" handled in submitSection.
        if (!resolve("%ACL_LOCK_EDIT%").equals("true")) {
          print("<label image=\"images/icons/delete.png\" details_sub_call=\"delete_form\">");
          print("</label>");
        }
        print("</item>");
      }
      lLoop120.finish();
      print("</attr>");
      print("</attrset>");
      print("<attrset>");
      print("<attr fieldtype=\"thinstripe\" width=\"100%\">");
      print("</attr>");
      print("</attrset>");
    }
    lLoop123.finish();
    print("<attrset>");
    print("<attr fieldtype=\"whitespace\" width=\"100%\">");
    print("</attr>");
    print("</attrset>");
    // The heading is printed only when RELATION_ID resolves non-empty at this point.
    if (!resolve("%RELATION_ID%").equals("")) {
      print("<attrset>");
      print("<attr fieldtype=\"label\" id=\"relationlabel\" class=\"header\" lspan=\"3\" label=\""
          + cTranslations[7][iLanguageIdx]
          + "\">");
      print("</attr>");
      print("</attrset>");
    }
    Loop lLoop167 = newLoop();
    lLoop167.setOver("listrelations");
    lLoop167.start();
    // One section per relation type, mirroring the form sections but with links to related
    // objects.
    while (lLoop167.isTrue()) {
      print("<attrset>");
      print("<attr fieldtype=\"label\" id=\"");
      print(resolve("%RELATION_NAME%"));
      print("\" class=\"subheader\" lspan=\"2\" label=\"");
      print(resolve("%RELATION_NAME%"));
      print("\">");
      print("</attr>");
      if (!resolve("%ACL_LOCK_EDIT%").equals("true")) {
        // The nested %RELATION_ID% selects this relation's flag, e.g. "5_LCK_RELATION"; the add
        // link passes the related model and REVERSED to DMOObjectRelation.
        if (resolve("%%RELATION_ID%_LCK_RELATION%").equals("false")) {
          print("<attr fieldtype=\"hard_url_button\" button_label=\"" + cTranslations[6][iLanguageIdx] + "\">");
          print("<content target=\"kpwindowoverlay\">");
          print(resolve("%DD_URL%"));
          print("=DMOObjectRelation&amp;P_OBJ_ID=");
          print(resolve("%P_OBJ_ID%"));
          print("&amp;P_MM_ID=");
          print(resolve("%RELATION_ID%"));
          print("&amp;P_MOD_ID=");
          print(resolve("%MODEL_RELATED_ID%"));
          print("&amp;REVERSED=");
          print(resolve("%REVERSED%"));
          print("</content>");
          print("</attr>");
        }
      }
      print("</attrset>");
      print("<attrset>");
      // Header layout is icon column, five HEADER columns, an optional form column and an optional
      // delete column. Each item prints labels under the same conditions so the counts line up.
      print("<attr fieldtype=\"table_list\" id=\"F_REL_ID\" width=\"100%\">");
      print("<header width=\"16px\">");
      print("</header>");
      print("<header>");
      print(resolve("%HEADER1%"));
      print("</header>");
      print("<header>");
      print(resolve("%HEADER2%"));
      print("</header>");
      print("<header>");
      print(resolve("%HEADER3%"));
      print("</header>");
      print("<header>");
      print(resolve("%HEADER4%"));
      print("</header>");
      print("<header>");
      print(resolve("%HEADER5%"));
      print("</header>");
      if (!resolve("%ACL_LOCK_EDIT%").equals("true")) {
        if (!resolve("%FORM_ID%").equals("")) {
          print("<header>");
          print("</header>");
        }
      }
      if (!resolve("%ACL_LOCK_EDIT%").equals("true")) {
        print("<header width=\"16px\">");
        print("</header>");
      }
      Loop lLoop164 = newLoop();
      lLoop164.setOver("" + resolve("%RELATION_ID%") + "_relationvalues");
      lLoop164.start();
      // The item value is OO_ID, the link row id that the table field F_REL_ID hands to the
      // delete_relation branch of submitSection.
      while (lLoop164.isTrue()) {
        print("<item value=\"");
        print(resolve("%OO_ID%"));
        print("\">");
        // The door icon opens the related object in DMOObjectDetails with the related model id.
        print("<label image=\"images/icons/door_in.png\" detailscall=\"");
        print(resolve("%DD_URL%"));
        print("=DMOObjectDetails&amp;P_MOD_ID=");
        print(resolve("%MODEL_RELATED_ID%"));
        print("&amp;P_OBJ_ID=");
        print(resolve("%OBJECT_ID%"));
        print("\">");
        print("</label>");
        if (!resolve("%ACL_LOCK_EDIT%").equals("true")) {
          print("<label target=\"kpwindowoverlay\" detailscall=\"");
          print(resolve("%DD_URL%"));
          print("=DMOObjectAddEdit&amp;P_MOD_ID=");
          print(resolve("%MODEL_RELATED_ID%"));
          print("&amp;P_OBJ_ID=");
          print(resolve("%OBJECT_ID%"));
          print("\">");
          print(resolve("%ATTR1_VALUE%"));
          print("</label>");
        }
        else {
          print("<label>");
          print(resolve("%ATTR1_VALUE%"));
          print("</label>");
        }
        print("<label>");
        print(resolve("%ATTR2_VALUE%"));
        print("</label>");
        print("<label>");
        print(resolve("%ATTR3_VALUE%"));
        print("</label>");
        print("<label>");
        print(resolve("%ATTR4_VALUE%"));
        print("</label>");
        print("<label>");
        print(resolve("%ATTR5_VALUE%"));
        print("</label>");
        if (!resolve("%ACL_LOCK_EDIT%").equals("true")) {
          // The form icon opens the relation's own form entry, keyed by OO_ID and the latest
          // INTAKE_ID found in loadSection.
          if (!resolve("%FORM_ID%").equals("")) {
            print("<label width=\"20px\" target=\"kpwindowoverlay\" image=\"images/icons/org.png\" detailscall=\"");
            print(resolve("%DD_URL%"));
            print("=DMOObjectForm&amp;P_OO_ID=");
            print(resolve("%OO_ID%"));
            print("&amp;P_FORM_ID=");
            print(resolve("%FORM_ID%"));
            print("&amp;P_INTAKE_ID=");
            print(resolve("%INTAKE_ID%"));
            print("\">");
            print("</label>");
          }
        }
        // Triggers the "delete_relation" target in submitSection.
        if (!resolve("%ACL_LOCK_EDIT%").equals("true")) {
          print("<label image=\"images/icons/delete.png\" details_sub_call=\"delete_relation\">");
          print("</label>");
        }
        print("</item>");
      }
      lLoop164.finish();
      print("</attr>");
      print("</attrset>");
      print("<attrset>");
      print("<attr fieldtype=\"thinstripe\" width=\"100%\">");
      print("</attr>");
      print("</attrset>");
    }
    lLoop167.finish();
    // Document controls need the document permission; the popup and set-default button
    // additionally need at least one document (DOC_ID non-empty).
    if (!resolve("%ACL_LOCK_DOCUMENT%").equals("true")) {
      print("<attrset>");
      print("<attr fieldtype=\"hard_url_button\" button_label=\"" + cTranslations[8][iLanguageIdx] + "\" fspan=\"1\">");
      print("<content target=\"kpwindowoverlay\">");
      print(resolve("%DD_URL%"));
      print("=DMOContainer&amp;DIALOG=DMOObjectDocumentAddEdit");
      print("</content>");
      print("</attr>");
      if (!resolve("%DOC_ID%").equals("")) {
        print("<attr fieldtype=\"popup\" id=\"F_DEFAULT_DOCUMENT\">");
        // The empty-valued first item lets the popup show no choice; submitting it binds that
        // empty value as the new default.
        print("<item value=\"\" label=\"-select\">");
        print("</item>");
        Loop lLoop175 = newLoop();
        lLoop175.setOver("listdocuments");
        lLoop175.start();
        while (lLoop175.isTrue()) {
          print("<item value=\"");
          print(resolve("%DOC_ID%"));
          print("\" label=\"");
          print(resolve("%TITLE%"));
          print("\">");
          print("</item>");
        }
        lLoop175.finish();
        // The popup's content preselects the current default document.
        print("<content>");
        print(resolve("%DEFAULT_DOCUMENT_ID%"));
        print("</content>");
        print("</attr>");
        print("<attr fieldtype=\"submit_button\" id=\"SET_DEFAULT_DOCUMENT\" button_label=\"" + cTranslations[9][iLanguageIdx] + "\" fspan=\"1\">");
        print("</attr>");
      }
      print("</attrset>");
    }
    // The table's id DOC_ID is the field the delete_document branch binds; each item's value is
    // that document's DOC_ID.
    if (!resolve("%DOC_ID%").equals("")) {
      print("<attrset>");
      print("<attr fieldtype=\"table_list\" width=\"100%\" id=\"DOC_ID\">");
      print("<header>");
      print("" + cTranslations[10][iLanguageIdx] + "");
      print("</header>");
      print("<header>");
      print("" + cTranslations[11][iLanguageIdx] + "");
      print("</header>");
      if (!resolve("%ACL_LOCK_DOCUMENT%").equals("true")) {
        print("<header>");
        print("</header>");
      }
      Loop lLoop192 = newLoop();
      lLoop192.setOver("listdocuments");
      lLoop192.start();
      while (lLoop192.isTrue()) {
        print("<item value=\"");
        print(resolve("%DOC_ID%"));
        print("\">");
        // Each title opens the stored file in a new window, with the session id and document id
        // appended.
        print("<label target=\"_blank\" jumpto=\"");
        print(resolve("%DOCSTORE_FOLDER%"));
        print(resolve("%NAME%"));
        print("?sid=");
        print(resolve("%SESSIONID%"));
        print("&amp;P_DOC_ID=");
        print(resolve("%DOC_ID%"));
        print("\">");
        print(resolve("%TITLE%"));
        print("</label>");
        print("<label>");
        print(resolve("%CONTENTTYPE%"));
        print("</label>");
        // Triggers the "delete_document" target in submitSection.
        if (!resolve("%ACL_LOCK_DOCUMENT%").equals("true")) {
          print("<label image=\"images/icons/delete.png\" details_sub_call=\"delete_document\">");
          print("</label>");
        }
        print("</item>");
      }
      lLoop192.finish();
      print("</attr>");
      print("</attrset>");
    }
    print("</diag>");
  }

  /**
   * Runs at most one action branch per target, then redirects; GEN_SCOREKAART returns early with
   * its own redirect.
   */
  protected void submitSection() {
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null) {
      String lRole = getRole();

      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);

      if (lRole == null || lRole.equals(""))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");

      if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
    }

    iLanguageIdx = getLanguageIdx(cLanguages);

    // Wrapping both sides in commas makes the test an exact match: target "delete_form" matches
    // only ",delete_form,", and an empty target gives ",," which matches none.
    if (",SET_DEFAULT_DOCUMENT,".contains("," + getTarget() + ",")) {
      Sql lSql193 = newSql();
      lSql193.start();
      lSql193.append("UPDATE DMO_OBJECT\n");
      lSql193.addParameters(resolve("%F_DEFAULT_DOCUMENT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql193.append("SET DEFAULT_DOC_ID = ?\n");
      lSql193.addParameters(resolve("%P_OBJ_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql193.append("WHERE ENTITY_ID = ?\n");
      lSql193.addParameters(resolve("%P_OBJ_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql193.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      // The EXISTS clause makes the update touch no rows unless this user has a non-zero
      // perm_document on the object; binds are F_DEFAULT_DOCUMENT, P_OBJ_ID, P_OBJ_ID,
      // THIS_USER_ID.
      lSql193.append("AND EXISTS (SELECT 1 FROM TABLE(DMO_OBJECTS.objectbyid(?, ?)) WHERE perm_document <> 0)\n");
      lSql193.finish();
    }
    // Deletes the relation row whose OO_ID was posted in F_REL_ID, passing it through
    // sanatizenumber; p_result is the OUT value.
    if (",delete_relation,".contains("," + getTarget() + ",")) {
      Sql lSql194 = newSql();
      lSql194.start();
      lSql194.append("BEGIN\n");
      lSql194.addParameters(resolve("%F_REL_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql194.addParameters("p_result", Sql.InOutType.OUT);
      lSql194.append("DMO_OBJECTS.objectrelationdelete(sanatizenumber(?), ?);\n");
      lSql194.append("END;\n");
      lSql194.finish();
    }
    // Deletes the form entry whose INTAKE_ID was posted in F_FORM_ID, in the same way.
    if (",delete_form,".contains("," + getTarget() + ",")) {
      Sql lSql195 = newSql();
      lSql195.start();
      lSql195.append("BEGIN\n");
      lSql195.addParameters(resolve("%F_FORM_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql195.addParameters("p_result", Sql.InOutType.OUT);
      lSql195.append("DMO_OBJECTS.objectformdelete(sanatizenumber(?), ?);\n");
      lSql195.append("END;\n");
      lSql195.finish();
    }
    // Clears the object's default first when the deleted document is the default, then deletes the
    // document.
    if (",delete_document,".contains("," + getTarget() + ",")) {
      Sql lSql196 = newSql();
      lSql196.start();
      lSql196.append("BEGIN\n");
      lSql196.addParameters(resolve("%DEFAULT_DOCUMENT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql196.addParameters(resolve("%DOC_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      // With DEFAULT_DOCUMENT_ID 7 and DOC_ID 7, default_doc_id is set to null before
      // deletedocument runs; with 7 and 8 only the delete runs.
      lSql196.append("if ? = ? then\n");
      lSql196.addParameters(resolve("%P_OBJ_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql196.append("update dmo_object set default_doc_id = null where entity_id = ?;\n");
      lSql196.append("end if;\n");
      lSql196.addParameters(resolve("%DOC_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql196.addParameters("p_result", Sql.InOutType.OUT);
      lSql196.append("DMO_DOCUMENTS.deletedocument(?, ?);\n");
      lSql196.append("END;\n");
      lSql196.finish();
    }
    // Runs the job-card procedure for the object and then falls through to the default redirect
    // back to this page.
    if (",GEN_JOBFORM,".contains("," + getTarget() + ",")) {
      Sql lSql197 = newSql();
      lSql197.start();
      lSql197.append("BEGIN CMA_JOBS.CMA_PROCESS_JOBKAART_FORM(\n");
      lSql197.addParameters(resolve("%P_OBJ_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql197.append("?,\n");
      lSql197.addParameters("P_RESULT", Sql.InOutType.OUT);
      lSql197.append("?);\n");
      lSql197.append("END;\n");
      lSql197.finish();
    }
    // The return is needed so the default redirect below is not also issued.
    if (",GEN_SCOREKAART,".contains("," + getTarget() + ",")) {
      Redirect lRedirect198 = newRedirect();
      lRedirect198.start();
      lRedirect198.append("cddid=CMAJobKaartScore&P_OBJ_ID=" + resolve("%P_OBJ_ID%", Dialog.ESCAPING.URL) + "");
      lRedirect198.finish();
      return;
    }
    // Reloads this dialog with the model id and the report parameters, all URL-escaped. P_OBJ_ID
    // is not in the URL, so loadSection falls back to the session-scoped ctxP_OBJ_ID default.
    Redirect lRedirect199 = newRedirect();
    lRedirect199.start();
    lRedirect199.append("cddid=" + resolve("%cddid%", Dialog.ESCAPING.URL) + "&P_MOD_ID=" + resolve("%P_MOD_ID%", Dialog.ESCAPING.URL));
    for (String lName : cReportParams)
      lRedirect199.append("&" + lName + "=" + resolve("%" + lName + "%", Dialog.ESCAPING.URL));
    lRedirect199.finish();
  }

  /**
   * Report state carried through hidden fields and the redirect, so the list link still works
   * after a submit.
   */
  private final static String[] cReportParams = { "RPT", "P_NA", "P_VOOR", "P_NGKSTAT", "P_NGKLID", "PAGE_INDEX", "P_KRING", "P_WIJK" };

  /**
   * Positions match the cTranslations columns: index 1 is "nl", index 2 is "en", and index 0 holds
   * null against the key column.
   */
  private final static String[] cLanguages = { null, "nl", "en" };

  /**
   * Each row is key, Dutch text and English text; rows are addressed by their position in
   * dialogSection (0 for the list button through 11 for the document type header).
   */
  private final static String[][] cTranslations = { { "DMOOverview.btn", "Overzicht", "List" }, { "CMAShowJobkaart.btn", "Toon jobkaart", "Show job card" },
      { "CMAGenJobForm.btn", "Genereer job-invulkaart", "Show job card" }, { "CMAGenJobScore.btn", "Toon job score", "Show job score" },
      { "DMOModelImage.lbl", "Model afbeelding", "Model image" }, { "DMOFormLst.lbl", "Formulieren", "Forms" },
      { "DMONew.btn", "Toevoegen", "Add" }, { "DMORelationLst.lbl", "Relaties", "Relations" },
      { "DMOAddDocument.btn", "Document toevoegen", "Add document" }, { "DMOSetDefaultDocument.btn", "Zet als standaard", "Set as default" },
      { "DocumentTitle.lbl", "Titel", "Title" }, { "DocumentType.lbl", "Type", "Type" } };
}
