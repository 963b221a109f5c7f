/*
 * Builds the details screen for one model object in three steps. loadSection runs queries whose
 * result columns and OUT parameters become named values. dialogSection reads those values back
 * through resolve and prints an XML dialog description. submitSection acts on the control named by
 * getTarget and then redirects. loadSection must run first, because dialogSection loops over
 * result sets by the ids given there (listattrs, listforms, listrelations, listdocuments, plus
 * per-form, per-relation and per-comment sets) and reads lock flags stored under names built from
 * form and relation ids. The object id comes from the request with a session default and is
 * written back to the session, and every label comes from the translation table at the bottom,
 * selected by language column.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.evlavel.cheyenne.engine.components.Sql.InOutType;
import nl.evlavel.cheyenne.engine.components.Textfile;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Holds the language column and the role annotation as fields, both reassigned at the start of
 * each of the three sections; the translation rows and language list at the bottom feed every
 * button and header label.
 */
public class DMOObjectDetails extends Dialog {
  /**
   * Column of cTranslations to read labels from, set by getLanguageIdx from cLanguages at the top
   * of each section.
   */
  private int iLanguageIdx;
  /**
   * Comma-separated role list from the role annotation; null means the dialog has no role
   * restriction and the check is skipped.
   */
  private String iAuthRoles;
  private static Logger log4j = Log4jUtil.createLogger();

  
  @Override
  protected void initialize() {
    //Turn SQL legacy mode off
    setLegacyMode(false);
  }
  
  /**
   * Runs every query for the screen in a set order, because later queries bind values that earlier
   * ones produce. The object row supplies DEFAULT_DOCUMENT_ID and the ACL lock flags, listattrs
   * feeds the comment query, and each listforms or listrelations row drives its own value query
   * and lock block. Values come back through resolve under the column alias or OUT parameter name,
   * so renaming an alias breaks every later reference to it.
   */
  protected void loadSection() {
    //Authorization
    iAuthRoles = getAnnotation("role");
    // The current role must appear as a whole entry in the list. With roles "admin,editor", the
    // padded string ",admin,editor," contains ",editor,", so editor passes, while "edit" looks for
    // ",edit," and is refused. A null or empty role is refused before the list is tried.
    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if (lRole == null || lRole.equals("")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      }
      else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }
    
    //Language
    iLanguageIdx = getLanguageIdx(cLanguages);

    //Array of question types
    //open
    Sql qtOpenSql = newSql();
    // All twelve type lookups share this id, and each gives its single column a different alias
    // (QT_OPEN, QT_NUMBER and so on), so each type id is read back by its alias; QT_COMMENT and
    // QT_TEXT are bound later in this method.
    qtOpenSql.setId("questiontypes_l");
    qtOpenSql.start();
    qtOpenSql.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
    qtOpenSql.finish();
    //number
    Sql qtNumberSql = newSql();
    qtNumberSql.setId("questiontypes_l");
    qtNumberSql.start();
    qtNumberSql.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
    qtNumberSql.finish();
    //date
    Sql qtDateSql = newSql();
    qtDateSql.setId("questiontypes_l");
    qtDateSql.start();
    qtDateSql.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
    qtDateSql.finish();
    //text
    Sql qtTextSql = newSql();
    qtTextSql.setId("questiontypes_l");
    qtTextSql.start();
    qtTextSql.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
    qtTextSql.finish();
    //single select
    Sql qtSingleSelSql = newSql();
    qtSingleSelSql.setId("questiontypes_l");
    qtSingleSelSql.start();
    qtSingleSelSql.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
    qtSingleSelSql.finish();
    //multi select
    Sql qtMultiSelSql = newSql();
    qtMultiSelSql.setId("questiontypes_l");
    qtMultiSelSql.start();
    qtMultiSelSql.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
    qtMultiSelSql.finish();
    //assessment
    Sql qtAssessmentSql = newSql();
    qtAssessmentSql.setId("questiontypes_l");
    qtAssessmentSql.start();
    qtAssessmentSql.append("SELECT QUESTIONTYPE_ID  \"QT_ASSESSMENT\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'assessment'\n");
    qtAssessmentSql.finish();
    //set
    Sql qtSetSql = newSql();
    qtSetSql.setId("questiontypes_l");
    qtSetSql.start();
    qtSetSql.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
    qtSetSql.finish();
    //comment
    Sql qtCommentSql = newSql();
    qtCommentSql.setId("questiontypes_l");
    qtCommentSql.start();
    qtCommentSql.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
    qtCommentSql.finish();
    //dynamic label
    Sql qtDynamicLabelSql = newSql();
    qtDynamicLabelSql.setId("questiontypes_l");
    qtDynamicLabelSql.start();
    qtDynamicLabelSql.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
    qtDynamicLabelSql.finish();
    //document
    Sql qtDocumentSql = newSql();
    qtDocumentSql.setId("questiontypes_l");
    qtDocumentSql.start();
    qtDocumentSql.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
    qtDocumentSql.finish();
    //single select q
    Sql qtSingleSelQSql = newSql();
    qtSingleSelQSql.setId("questiontypes_l");
    qtSingleSelQSql.start();
    qtSingleSelQSql.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
    qtSingleSelQSql.finish();

    //Initialize vars
    Assign objIdAssign = newAssign();
    // The request value of P_OBJ_ID is assigned with the session copy ctxP_OBJ_ID as its default,
    // so a reload without the parameter keeps the last object; the session copy is refreshed
    // further down once the final id is known.
    objIdAssign.setDefault("" + resolve("%ctxP_OBJ_ID%", Dialog.ESCAPING.NONE) + "");
    objIdAssign.start();
    objIdAssign.assign("P_OBJ_ID", "" + resolve("%P_OBJ_ID%", Dialog.ESCAPING.NONE) + "");
    objIdAssign.finish();

    // P_MOD_ID gets its session default here, before the owner lookup and the model, forms and
    // relations queries bind it.
    Assign modIdAssign = newAssign();
    modIdAssign.setDefault("" + resolve("%ctxP_MOD_ID%", Dialog.ESCAPING.NONE) + "");
    modIdAssign.start();
    modIdAssign.assign("P_MOD_ID", "" + resolve("%P_MOD_ID%", Dialog.ESCAPING.NONE) + "");
    modIdAssign.finish();

    //If object id is empty and owner name is not, find first match on default model
    if (resolve("%P_OBJ_ID%").equals("") && !resolve("%OWNER%").equals("")) {
      // Runs only when no object id is known but OWNER is given. MIN takes the lowest entity id
      // owned by OWNER in model P_MOD_ID, so with owned entities 41 and 17 the object becomes 17.
      // With no match the aggregate still yields one row with a null NEW_OBJ_ID, and P_OBJ_ID is
      // assigned that empty value.
      Sql newObjIdSql = newSql();
      newObjIdSql.start();
      newObjIdSql.append("SELECT\n");
      newObjIdSql.append("MIN(O.ENTITY_ID) NEW_OBJ_ID\n");
      newObjIdSql.append("FROM DMO_ENTITY E, DMO_OBJECT O\n");
      newObjIdSql.append("WHERE E.ENTITY_ID = O.ENTITY_ID\n");
      // Parameters bind in the order they are added, which must match the order of the ? marks in
      // the text, so each addParameters call sits just before the append that holds its
      // placeholder.
      newObjIdSql.addParameters(resolve("%P_MOD_ID%", Dialog.ESCAPING.NONE), InOutType.IN);
      newObjIdSql.append("AND O.MODEL_ID = ?\n");
      newObjIdSql.addParameters(resolve("%OWNER%", Dialog.ESCAPING.NONE), InOutType.IN);
      newObjIdSql.append("AND E.OWNER = ?\n");
      newObjIdSql.finish();
      
      Assign objIdFromNewAssign = newAssign();
      objIdFromNewAssign.start();
      objIdFromNewAssign.assign("P_OBJ_ID", "" + resolve("%NEW_OBJ_ID%", Dialog.ESCAPING.NONE) + "");
      objIdFromNewAssign.finish();
    }

    // Written after the OWNER fallback so the session keeps the id actually shown, which becomes
    // the default for the next load.
    Assign sessionObjIdAssign = newAssign();
    sessionObjIdAssign.setScope("session");
    sessionObjIdAssign.start();
    sessionObjIdAssign.assign("ctxP_OBJ_ID", "" + resolve("%P_OBJ_ID%", Dialog.ESCAPING.NONE) + "");
    sessionObjIdAssign.finish();

    //Lock button on jobkaart
    if (!resolve("%P_MOD_ID%").equals("1268")) {
      // The flag is set for every model except id 1268 and is read as the lock attribute of the
      // three job card controls in dialogSection; for model 1268 nothing is assigned here.
      Assign lockJobkaartAssign = newAssign();
      lockJobkaartAssign.start();
      lockJobkaartAssign.assign("LOCK_JOBKAART", "true");
      lockJobkaartAssign.finish();
    }

    //SQL for object
    Sql objectSql = newSql();
    objectSql.start();
    objectSql.append("SELECT\n");
    objectSql.append("OBJECT_NAME,\n");
    objectSql.append("DEFAULT_DOCUMENT_ID,\n");
    // Each DECODE turns a permission value into a lock flag: 0 gives 'true' (locked) and any other
    // value 'false'. Oracle reports these unquoted aliases in upper case, as ACL_LOCK_EDIT,
    // ACL_LOCK_DOCUMENT and so on, which dialogSection compares with the string "true".
    objectSql.append("DECODE (perm_view, 0, 'true', 'false') acl_lock_view,\n");
    objectSql.append("DECODE (perm_add, 0, 'true', 'false') acl_lock_add,\n");
    objectSql.append("DECODE (perm_edit, 0, 'true', 'false') acl_lock_edit,\n");
    objectSql.append("DECODE (perm_delete, 0, 'true', 'false') acl_lock_delete,\n");
    objectSql.append("DECODE (perm_copy, 0, 'true', 'false') acl_lock_copy,\n");
    objectSql.append("DECODE (perm_move, 0, 'true', 'false') acl_lock_move,\n");
    objectSql.append("DECODE (perm_permission, 0, 'true', 'false') acl_lock_permission,\n");
    objectSql.append("DECODE (perm_document, 0, 'true', 'false') acl_lock_document\n");
    // objectbyid takes the object id first and THIS_USER_ID second, matching the order of these
    // two calls; the model, attribute, forms and documents queries bind the user id the same way.
    objectSql.addParameters(resolve("%P_OBJ_ID%", Dialog.ESCAPING.NONE), InOutType.IN);
    objectSql.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), InOutType.IN);
    objectSql.append("FROM TABLE(DMO_OBJECTS.objectbyid(?, ?))\n");
    objectSql.finish();

    //If a default document is set, get image
    if (!resolve("%DEFAULT_DOCUMENT_ID%").equals("")) {
      // Only runs when the object has a default document. DEFAULT_NAME, DEFAULT_DOC_ID and the
      // size columns drive the picture box in dialogSection, which is skipped when DEFAULT_NAME
      // resolves empty.
      Sql defaultDocSql = newSql();
      defaultDocSql.start();
      defaultDocSql.append("SELECT\n");
      defaultDocSql.append("DOC_ID DEFAULT_DOC_ID,\n");
      defaultDocSql.append("NAME DEFAULT_NAME,\n");
      defaultDocSql.append("CONTENTTYPE DEFAULT_CONTENTTYPE,\n");
      defaultDocSql.append("WIDTH DEFAULT_WIDTH,\n");
      defaultDocSql.append("HEIGHT DEFAULT_HEIGHT\n");
      defaultDocSql.addParameters(resolve("%DEFAULT_DOCUMENT_ID%", Dialog.ESCAPING.NONE), InOutType.IN);
      defaultDocSql.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), InOutType.IN);
      defaultDocSql.append("FROM TABLE(DMO_DOCUMENTS.documentbyid(?, ?))\n");
      defaultDocSql.finish();
      Assign defaultDocAssign = newAssign();
      // A flash-scoped copy of DEFAULT_DOCUMENT_ID is kept beside the query value; the
      // delete_document branch of submitSection compares the deleted document against
      // DEFAULT_DOCUMENT_ID.
      defaultDocAssign.setScope("flash");
      defaultDocAssign.start();
      defaultDocAssign.assign("DEFAULT_DOCUMENT_ID", "" + resolve("%DEFAULT_DOCUMENT_ID%", Dialog.ESCAPING.NONE) + "");
      defaultDocAssign.finish();
    }

    //SQL for model information
    Sql modelSql = newSql();
    // MODEL_NAME forms the dialog title together with m_obj_name.
    modelSql.start();
    modelSql.append("SELECT\n");
    modelSql.append("MODEL_ID,\n");
    modelSql.append("MODEL_NAME\n");
    modelSql.addParameters(resolve("%P_MOD_ID%", Dialog.ESCAPING.NONE), InOutType.IN);
    modelSql.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), InOutType.IN);
    modelSql.append("FROM TABLE(DMO_MODELS.MODELBYID(?, ?))\n");
    modelSql.finish();

    //SQL for object attributes
    Sql attrsSql = newSql();
    // The listattrs result is walked twice: below, to collect question ids for the comment lookup,
    // and in dialogSection, to print one attrset per attribute.
    attrsSql.setId("listattrs");
    attrsSql.start();
    attrsSql.addParameters(resolve("%P_OBJ_ID%", Dialog.ESCAPING.NONE), InOutType.IN);
    attrsSql.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), InOutType.IN);
    attrsSql.append("select question_id, questiontype_id, attr_label, attr_value, intake_answer_id from table(dmo_objects.objectattrs(?, ?))\n");
    attrsSql.finish();

    //SQL for all comment type questions in the attributes
    Sql commentsSql = newSql();
    commentsSql.setId("comments");
    commentsSql.start();
    commentsSql.append("SELECT\n");
    commentsSql.append("q.QUESTION_ID COMMENT_ID\n");
    commentsSql.append("FROM XAM_QUESTION q\n");
    // The 1=0 seed lets the loop append any number of "or" terms, including none. For attribute
    // questions 5 and 7 the predicate becomes (1=0 or q.QUESTION_ID = ? or q.QUESTION_ID = ?) with
    // 5 and 7 bound; with no attributes it stays (1=0), which matches no row.
    commentsSql.append("WHERE (1=0\n");
    Loop attrsLoop = newLoop();
    attrsLoop.setOver("listattrs");
    attrsLoop.start();
    // Adds one placeholder and one parameter per listattrs row, resolved from that row's
    // QUESTION_ID, so the parameter count grows with the attribute count.
    while (attrsLoop.isTrue()) {
      commentsSql.addParameters(resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE), InOutType.IN);
      commentsSql.append("or q.QUESTION_ID = ?\n");
    }
    commentsSql.append(")\n");
    // Restricts the collected questions to the comment type id read into QT_COMMENT above, bound
    // after the per-attribute ids because its placeholder comes last.
    commentsSql.addParameters(resolve("%QT_COMMENT%", Dialog.ESCAPING.NONE), InOutType.IN);
    commentsSql.append("AND q.QUESTIONTYPE_ID = ?\n");
    commentsSql.finish();

    //Load the text of each comment question
    Loop commentsLoop = newLoop();
    // For each comment question a Textfile result is registered under comment_<COMMENT_ID>, for
    // example comment_42. That is the set name dialogSection loops over for an attribute of
    // question type 10 whose question id is 42.
    commentsLoop.setOver("comments");
    commentsLoop.start();
    while (commentsLoop.isTrue()) {
      Textfile commentTextfile = newTextfile();
      commentTextfile.setId("comment_" + resolve("%COMMENT_ID%", Dialog.ESCAPING.NONE) + "");
      commentTextfile.setFilename("comment_" + resolve("%COMMENT_ID%", Dialog.ESCAPING.NONE) + "");
      commentTextfile.start();
      commentTextfile.finish();
    }
    commentsLoop.finish();

    //SQL for all large text type questions in the attributes
    Sql filesSql = newSql();
    // Uses the same objectattrs source as listattrs, filtered to the QT_TEXT type. Parameters are
    // object id, user id, then type id, in placeholder order.
    filesSql.setId("files");
    filesSql.start();
    filesSql.addParameters(resolve("%P_OBJ_ID%", Dialog.ESCAPING.NONE), InOutType.IN);
    filesSql.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), InOutType.IN);
    filesSql.addParameters(resolve("%QT_TEXT%", Dialog.ESCAPING.NONE), InOutType.IN);
    filesSql.append("select intake_answer_id LARGE_TEXT, attr_label from table(dmo_objects.objectattrs(?, ?)) where questiontype_id=?\n");
    filesSql.finish();

    //Get content field from xam_intake_answer
    Loop filesLoop = newLoop();
    filesLoop.setOver("files");
    filesLoop.start();
    while (filesLoop.isTrue()) {
      Textfile filesTextfile = newTextfile();
      // Each row's intake answer id keys a Textfile result. For example, answer 300 gives set
      // 300_content, read from file name 300_xam_intake_answer. dialogSection reads 300_content
      // for a type 9 attribute whose intake_answer_id is 300 and prints CONTENT from it.
      filesTextfile.setId("" + resolve("%LARGE_TEXT%", Dialog.ESCAPING.NONE) + "_content");
      filesTextfile.setFilename("" + resolve("%LARGE_TEXT%", Dialog.ESCAPING.NONE) + "_xam_intake_answer");
      filesTextfile.start();
      filesTextfile.finish();
    }
    filesLoop.finish();
    
    //Object name from its first attribute value
    Sql objNameSql = newSql();
    objNameSql.start();
    objNameSql.addParameters(resolve("%P_OBJ_ID%", Dialog.ESCAPING.NONE), InOutType.IN);
    // The inner query numbers the attribute rows with rownum and the outer filter keeps only the
    // first, so m_obj_name is the first attribute value returned; it names the object in the
    // dialog title.
    objNameSql.append("select * from (select attr_value m_obj_name, rownum rnum from table(dmo_objects.objectattrs(CAST(? as NUMBER)))) where rownum=1\n");
    objNameSql.finish();

    //SQL for forms
    Sql formsSql = newSql();
    // Each listforms row carries the model form id, the form id, MAX_OCCURRENCES and five ATTR
    // values that dialogSection prints as table headers; ORDER BY MODELFORM_ORDER sets the order
    // both forms loops see.
    formsSql.setId("listforms");
    formsSql.start();
    formsSql.append("SELECT\n");
    formsSql.append("MODELFORM_ID,\n");
    formsSql.append("MODELFORM_ORDER,\n");
    formsSql.append("FORM_ID,\n");
    formsSql.append("FORM_NAME,\n");
    formsSql.append("MODELFORM_NAME,\n");
    formsSql.append("MAX_OCCURRENCES,\n");
    formsSql.append("ATTR1_VALUE,\n");
    formsSql.append("ATTR2_VALUE,\n");
    formsSql.append("ATTR3_VALUE,\n");
    formsSql.append("ATTR4_VALUE,\n");
    formsSql.append("ATTR5_VALUE\n");
    formsSql.addParameters(resolve("%P_MOD_ID%", Dialog.ESCAPING.NONE), InOutType.IN);
    formsSql.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), InOutType.IN);
    formsSql.append("FROM TABLE(DMO_MODELS.LISTFORMS(?, ?))\n");
    formsSql.append("ORDER BY MODELFORM_ORDER\n");
    formsSql.finish();

    //Loop forms
    Loop formsLoop = newLoop();
    formsLoop.setOver("listforms");
    formsLoop.start();
    // Runs once per model form, creating a value set and a lock flag whose names embed
    // MODELFORM_ID, so forms do not overwrite each other's results.
    while (formsLoop.isTrue()) {
      //SQL for making all form values available
      Sql formValuesSql = newSql();
      // For model form 12 the set is named 12_formvalues, the name dialogSection rebuilds from
      // MODELFORM_ID to list that form's rows.
      formValuesSql.setId("" + resolve("%MODELFORM_ID%", Dialog.ESCAPING.NONE) + "_formvalues");
      formValuesSql.start();
      formValuesSql.append("SELECT\n");
      formValuesSql.append("FORM_ID	OF_FORM_ID,\n");
      formValuesSql.append("INTAKE_ID,\n");
      formValuesSql.append("INTAKE_DATE,\n");
      formValuesSql.append("ATTR1_VALUE OF_VALUE1,\n");
      formValuesSql.append("ATTR2_VALUE OF_VALUE2,\n");
      formValuesSql.append("ATTR3_VALUE OF_VALUE3,\n");
      formValuesSql.append("ATTR4_VALUE OF_VALUE4,\n");
      formValuesSql.append("ATTR5_VALUE OF_VALUE5,\n");
      //Count all forms of the same type
      formValuesSql.append("COUNT (*) OVER () COUNTALLFORMS\n");
      formValuesSql.addParameters(resolve("%P_OBJ_ID%", Dialog.ESCAPING.NONE), InOutType.IN);
      formValuesSql.addParameters(resolve("%FORM_ID%", Dialog.ESCAPING.NONE), InOutType.IN);
      formValuesSql.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), InOutType.IN);
      formValuesSql.append("FROM table(dmo_objects.objectformdata(?,?,?))\n");
      formValuesSql.finish();
      
      //Anonymous block to find out if form should be locked
      Sql formLockSql = newSql();
      // Compares COUNTALLFORMS, passed through LIST_ELEMENT(?, 1, ',') with empty turned into 0,
      // against MAX_OCCURRENCES. nullif turns a maximum of 0 into null, so that comparison is
      // never true and the form stays open. Examples: count 3 with maximum 3 gives 'true'; count 2
      // with maximum 3 gives 'false'; count 5 with maximum 0 or empty gives 'false'. The two IN
      // parameters are added in the order of their placeholders.
      formLockSql.start();
      formLockSql.append("DECLARE\n");
      formLockSql.append("lckform varchar2(10);\n");
      formLockSql.append("BEGIN\n");
      //Count the number of occurrences of the same form
      formLockSql.addParameters(resolve("%COUNTALLFORMS%", Dialog.ESCAPING.NONE), InOutType.IN);
      //Use model definition to get max occurrences
      formLockSql.addParameters(resolve("%MAX_OCCURRENCES%", Dialog.ESCAPING.NONE), InOutType.IN);
      //If a positive max occurrences is set and number of occurrences is larger than or equal to it, lock
      formLockSql.append("if nvl(TO_NUMBER(LIST_ELEMENT(?, 1, ',')),0) >= nullif(nvl(to_number(?),0),0) then\n");
      formLockSql.append("lckform := 'true';\n");
      formLockSql.append("else\n");
      formLockSql.append("lckform := 'false';\n");
      formLockSql.append("end if;\n");
      // LCK_FORM is the name under which the block's OUT result is resolved just below.
      formLockSql.addParameters("LCK_FORM", InOutType.OUT);
      formLockSql.append("? := lckform;\n");
      formLockSql.append("END;\n");
      formLockSql.finish();
      //Store lock flag per model form
      Assign formLockAssign = newAssign();
      formLockAssign.start();
      // Copies the shared LCK_FORM value into a per-form name such as 12_LCK_FORM before the next
      // iteration's block replaces it; dialogSection shows the add button only when this name
      // resolves to exactly "false".
      formLockAssign.assign("" + resolve("%MODELFORM_ID%", Dialog.ESCAPING.NONE) + "_LCK_FORM", "" + resolve("%LCK_FORM%", Dialog.ESCAPING.NONE) + "");
      formLockAssign.finish();
    }
    //End forms loop
    formsLoop.finish();

    
    //SQL for relations
    Sql relationsSql = newSql();
    // Each relation's form_id, model_related_id, reversed and model_occurrences feed the value
    // query, the lock block and the links built in dialogSection; ordering by relation_order sets
    // the display order.
    relationsSql.setId("listrelations");
    relationsSql.start();
    relationsSql.append("SELECT\n");
    relationsSql.append("mr.relation_id,\n");
    relationsSql.append("mr.model_related_id,\n");
    relationsSql.append("mr.relation_name,\n");
    //FORM ID of relation
    relationsSql.append("mr.form_id,\n");
    relationsSql.append("mr.model_occurrences,\n");
    relationsSql.append("mr.related_occurrences,\n");
    relationsSql.append("mr.reversed,\n");
    relationsSql.append("mr.attr1_value HEADER1,\n");
    relationsSql.append("mr.attr2_value HEADER2,\n");
    relationsSql.append("mr.attr3_value HEADER3,\n");
    relationsSql.append("mr.attr4_value HEADER4,\n");
    relationsSql.append("mr.attr5_value HEADER5\n");
    relationsSql.addParameters(resolve("%P_MOD_ID%", Dialog.ESCAPING.NONE), InOutType.IN);
    relationsSql.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), InOutType.IN);
    relationsSql.append("FROM TABLE(DMO_MODELS.listrelations(?, ?)) mr\n");
    relationsSql.append("order by mr.relation_order\n");
    relationsSql.finish();

    //Loop over all relations
    Loop relationsLoop = newLoop();
    relationsLoop.setOver("listrelations");
    relationsLoop.start();
    // For each relation, a value set and a lock flag are produced under names that embed
    // RELATION_ID, mirroring the forms loop.
    while (relationsLoop.isTrue()) {
      //SQL for making all relation values available
      Sql relationValuesSql = newSql();
      // For relation 8 the set is 8_relationvalues.
      relationValuesSql.setId("" + resolve("%RELATION_ID%", Dialog.ESCAPING.NONE) + "_relationvalues");
      relationValuesSql.start();
      //Top part of union for relations where the object in question is a source
      relationValuesSql.append("SELECT\n");
      // The first half lists objects this object points to: oo.OBJ_ID is the current object and
      // the partner comes from obj_rel_id. The second half lists objects pointing to it, so each
      // relation shows links in both directions.
      relationValuesSql.append("o.OBJECT_ID,\n");
      //Id of objectobject relation itself, used as item value and in the form URL
      relationValuesSql.append("oo.oo_id,\n");
      //Object name as a label if no attr1 value has been set
      relationValuesSql.append("nvl(ATTR1_VALUE,OBJECT_NAME) ATTR1_VALUE,\n");
      relationValuesSql.append("ATTR2_VALUE,\n");
      relationValuesSql.append("ATTR3_VALUE,\n");
      relationValuesSql.append("ATTR4_VALUE,\n");
      relationValuesSql.append("ATTR5_VALUE,\n");
      //Using the relation form to get the right INTAKE_ID
      relationValuesSql.addParameters(resolve("%FORM_ID%", Dialog.ESCAPING.NONE), InOutType.IN);
      // Picks the highest intake id of the relation's form filed against this object-object link,
      // matching subjects of type OBJECTRELATION whose ext_id is the link id; with no intake the
      // column is null.
      relationValuesSql.append("(SELECT max(INTAKE_ID) FROM XAM_INTAKE i, XAM_SUBJECT s, XAM_FORM f WHERE i.context_id = f.context_id and i.SUBJECT_ID = s.subject_id and s.ext_id = oo.oo_id and s.type = 'OBJECTRELATION' and f.form_id = ?) INTAKE_ID,\n");
      //Count all relations of the same type
      relationValuesSql.append("COUNT (*) OVER () COUNTALLRELATIONS\n");
      relationValuesSql.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), InOutType.IN);
      // objectbyid is called per link for the partner object with THIS_USER_ID cast to number. In
      // this half the binding order is FORM_ID, THIS_USER_ID, P_OBJ_ID, RELATION_ID, and the
      // second half repeats the same four, giving eight parameters in all.
      relationValuesSql.append("FROM DMO_OBJECTOBJECT oo, TABLE(DMO_OBJECTS.objectbyid(oo.obj_rel_id, cast(? as number))) o\n");
      relationValuesSql.addParameters(resolve("%P_OBJ_ID%", Dialog.ESCAPING.NONE), InOutType.IN);
      relationValuesSql.append("WHERE oo.OBJ_ID = ?\n");
      relationValuesSql.addParameters(resolve("%RELATION_ID%", Dialog.ESCAPING.NONE), InOutType.IN);
      relationValuesSql.append("and oo.mm_id = ?\n");
      // UNION also drops rows that come out identical in both halves.
      relationValuesSql.append("union\n");
      //Bottom part of union for relations where the object in question is a related entity
      relationValuesSql.append("SELECT\n");
      relationValuesSql.append("o.OBJECT_ID,\n");
      //Id of objectobject relation itself, used as item value and in the form URL
      relationValuesSql.append("oo.oo_id,\n");
      //Object name as a label if no attr1 value has been set
      relationValuesSql.append("nvl(ATTR1_VALUE,OBJECT_NAME) ATTR1_VALUE,\n");
      relationValuesSql.append("ATTR2_VALUE,\n");
      relationValuesSql.append("ATTR3_VALUE,\n");
      relationValuesSql.append("ATTR4_VALUE,\n");
      relationValuesSql.append("ATTR5_VALUE,\n");
      //Using the relation form to get the right value
      relationValuesSql.addParameters(resolve("%FORM_ID%", Dialog.ESCAPING.NONE), InOutType.IN);
      relationValuesSql.append("(SELECT max(INTAKE_ID) FROM XAM_INTAKE i, XAM_SUBJECT s, XAM_FORM f WHERE i.context_id = f.context_id and i.SUBJECT_ID = s.subject_id and s.ext_id = oo.oo_id and s.type = 'OBJECTRELATION' and f.form_id = ?) INTAKE_ID,\n");
      //Count all relations of the type
      relationValuesSql.append("COUNT (*) OVER () COUNTALLRELATIONS\n");
      relationValuesSql.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), InOutType.IN);
      relationValuesSql.append("FROM DMO_OBJECTOBJECT oo, TABLE(DMO_OBJECTS.objectbyid(oo.OBJ_ID, cast(? as number))) o\n");
      relationValuesSql.addParameters(resolve("%P_OBJ_ID%", Dialog.ESCAPING.NONE), InOutType.IN);
      relationValuesSql.append("WHERE oo.obj_rel_id = ?\n");
      relationValuesSql.addParameters(resolve("%RELATION_ID%", Dialog.ESCAPING.NONE), InOutType.IN);
      relationValuesSql.append("and oo.mm_id = ?\n");
      // ORDER BY 3 sorts the combined rows by their third column, the ATTR1_VALUE label that falls
      // back to OBJECT_NAME.
      relationValuesSql.append("ORDER BY 3\n");
      relationValuesSql.finish();
      
      //Anonymous block to find out if relation should be locked
      Sql relationLockSql = newSql();
      // Same rule as the form lock, with the zero case written out. A maximum of 0 or empty never
      // locks; otherwise 2 links with model_occurrences 2 gives 'true', and 1 with 2 gives
      // 'false'. The count passes through LIST_ELEMENT and nvl as for forms.
      relationLockSql.start();
      relationLockSql.append("DECLARE\n");
      relationLockSql.append("lckrelation varchar2(10);\n");
      relationLockSql.append("numrelations number;\n");
      relationLockSql.append("maxoccurrences number;\n");
      relationLockSql.append("BEGIN\n");
      //Count the number of occurrences of the same relation
      relationLockSql.addParameters(resolve("%COUNTALLRELATIONS%", Dialog.ESCAPING.NONE), InOutType.IN);
      relationLockSql.append("numrelations := to_number(nvl(TO_NUMBER(LIST_ELEMENT(?, 1, ',')),0));\n");
      //Use model definition to get max occurrences
      relationLockSql.addParameters(resolve("%MODEL_OCCURRENCES%", Dialog.ESCAPING.NONE), InOutType.IN);
      relationLockSql.append("maxoccurrences := to_number(nvl(to_number(?),0));\n");
      //If number of occurrences is larger than or equal to max occurrences, lock
      relationLockSql.append("if maxoccurrences > 0 and numrelations >= maxoccurrences then\n");
      relationLockSql.append("lckrelation := 'true';\n");
      relationLockSql.append("else\n");
      relationLockSql.append("lckrelation := 'false';\n");
      relationLockSql.append("end if;\n");
      // The result comes back as LCK_RELATION and is copied to a name such as 8_LCK_RELATION,
      // which dialogSection checks for "false" before offering the add link.
      relationLockSql.addParameters("LCK_RELATION", InOutType.OUT);
      relationLockSql.append("? := lckrelation;\n");
      relationLockSql.append("END;\n");
      relationLockSql.finish();
      //Store lock flag per relation
      Assign relationLockAssign = newAssign();
      relationLockAssign.start();
      relationLockAssign.assign("" + resolve("%RELATION_ID%", Dialog.ESCAPING.NONE) + "_LCK_RELATION", "" + resolve("%LCK_RELATION%", Dialog.ESCAPING.NONE) + "");
      relationLockAssign.finish();
    }
    //End relations loop
    relationsLoop.finish();
    
    //SQL for documents
    Sql documentsSql = newSql();
    // listdocuments supplies the default-document popup options and the documents table, newest
    // first by CREATE_DATE; whether DOC_ID resolves empty also decides whether those parts are
    // printed at all.
    documentsSql.setId("listdocuments");
    documentsSql.start();
    documentsSql.append("SELECT\n");
    documentsSql.append("DOC_ID,\n");
    documentsSql.append("TITLE,\n");
    documentsSql.append("NAME,\n");
    documentsSql.append("CONTENTTYPE,\n");
    documentsSql.append("WIDTH,\n");
    documentsSql.append("HEIGHT\n");
    documentsSql.addParameters(resolve("%P_OBJ_ID%", Dialog.ESCAPING.NONE), InOutType.IN);
    documentsSql.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), InOutType.IN);
    documentsSql.append("FROM TABLE(DMO_DOCUMENTS.documentsbyentity(?, ?))\n");
    documentsSql.append("ORDER BY CREATE_DATE DESC\n");
    documentsSql.finish();

  }

  /**
   * Prints the dialog as XML from the values and result sets left by loadSection, after the same
   * role check and language lookup. Table headers and item labels are guarded by the same
   * conditions, so every row has as many cells as its table has headers.
   */
  @Override
  protected void dialogSection(){
    //Security check 
    iAuthRoles = getAnnotation("role");
    // Uses the same whole-entry role rule as loadSection; a refusal throws before any output is
    // printed.
    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if (lRole == null || lRole.equals("")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      }
      else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }
    
    iLanguageIdx = getLanguageIdx(cLanguages);
    // The root element's name joins MODEL_NAME and m_obj_name. The css attribute uses nested
    // resolution: cmode is resolved first, then its value plus _CSS is resolved, so a cmode of X
    // reads X_CSS.
    print("<diag revision=\"$Revision: 1.22 $\" name=\""); print(resolve("%MODEL_NAME%")); print(": "); print(resolve("%m_obj_name%"));print("\" klantlogo=\""); print(resolve("%COMM_LOGO%")); print("\" id=\""); print(resolve("%cddid%")); print("\" debug=\""); print(resolve("%DD_DIAG_DEBUG%")); print("\" css=\""); print(resolve("%" + resolve("%cmode%") + "_CSS%")); print("\" user=\""); print(resolve("%cusername%")); print("\" base=\"");  print(resolve("%DD_PUB_BASE_URL%")); print("/\" sub_base=\"");  print(resolve("%DD_SUB_NAME%")); print("\">");
    print("<attrset>");
    // Rows of cTranslations are picked by fixed index: 0 for this up button, 1 for the job card
    // link, 2 and 3 for the job submit buttons. Reordering the translation rows changes these
    // labels.
    print("<attr id=\"CMD_UP\" fieldtype=\"hard_url_button\" button_label=\"" + cTranslations[0][iLanguageIdx] + " ");  print(resolve("%ROOT_MOD_NAME%"));  print("\" fspan=\"1\">");
    print("<content>");  print(resolve("%DD_URL%"));  print("=DMOObjectInfo&amp;P_MOD_ID=");  print(resolve("%P_MOD_ID%"));  print("</content>");
    print("</attr>");
    // The lock attribute takes LOCK_JOBKAART, which loadSection sets to "true" for every model
    // except id 1268.
    print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" + cTranslations[1][iLanguageIdx] + "\" fspan=\"1\" lock=\"");  print(resolve("%LOCK_JOBKAART%"));  print("\">");
    print("<content>");  print(resolve("%DD_URL%"));  print("=CMAJobKaart&amp;P_OBJ_ID=");  print(resolve("%P_OBJ_ID%"));  print("</content>");
    print("</attr>");
    // Submit buttons post with their id as the target, which submitSection matches against
    // GEN_JOBFORM and GEN_SCOREKAART.
    print("<attr fieldtype=\"submit_button\" id=\"GEN_JOBFORM\" button_label=\"" + cTranslations[2][iLanguageIdx] + "\" fspan=\"1\" lock=\"");  print(resolve("%LOCK_JOBKAART%"));  print("\">");
    print("</attr>");
    print("<attr fieldtype=\"submit_button\" id=\"GEN_SCOREKAART\" button_label=\"" + cTranslations[3][iLanguageIdx] + "\" fspan=\"0\" lock=\"");  print(resolve("%LOCK_JOBKAART%"));  print("\">");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    // Hidden fields carry the object, model and process ids back with each submit, which lets
    // submitSection's SQL and redirects resolve P_OBJ_ID.
    print("<attr fieldtype=\"hidden\" id=\"P_OBJ_ID\">");
    print("<content>");  print(resolve("%P_OBJ_ID%"));  print("</content>");
    print("</attr>");
    print("<attr fieldtype=\"hidden\" id=\"CURR_OBJ_ID\">");
    print("<content>");  print(resolve("%P_OBJ_ID%"));  print("</content>");
    print("</attr>");
    print("<attr fieldtype=\"hidden\" id=\"P_MOD_ID\">");
    print("<content>");  print(resolve("%P_MOD_ID%"));  print("</content>");
    print("</attr>");
    print("<attr fieldtype=\"hidden\" id=\"P_PRC_ID\">");
    print("<content>");  print(resolve("%P_PRC_ID%"));  print("</content>");
    print("</attr>");
    print("</attrset>");
    //Show model picture
    if (!resolve("%DEFAULT_NAME%").equals("")) {
      // The picture URL is DOCSTORE_FOLDER plus the file name, with the session id and document id
      // as query parameters; the ampersand is written as &amp; because it sits inside XML.
      print("<attrset>");
      print("<attr label=\"" + cTranslations[4][iLanguageIdx] + "\" lalign=\"right\" fieldtype=\"picturebox\" width=\"");  print(resolve("%DEFAULT_WIDTH%"));  print("\" height=\"");  print(resolve("%DEFAULT_HEIGHT%"));  print("\">");
      print("<item>");  print(resolve("%DOCSTORE_FOLDER%"));  print(resolve("%DEFAULT_NAME%"));  print("?sid=");  print(resolve("%SESSIONID%"));  print("&amp;P_DOC_ID=");  print(resolve("%DEFAULT_DOC_ID%"));  print("</item>");
      print("</attr>");
      print("</attrset>");
    }

    //Loop over all object attribute questions and the respective answers
    Loop attrsLoop = newLoop();
    // Each attribute row becomes one attrset, and the question type decides whether it shows
    // comment text, a large text block or a plain label and value.
    attrsLoop.setOver("listattrs");
    attrsLoop.start();
    while (attrsLoop.isTrue()) {
      print("<attrset>");
      // Type 10 reads the comment_<question_id> set registered in loadSection and prints each
      // CONTENT as a label.
      if (resolve("%questiontype_id%").equals("10")) {
        Loop commentLoop = newLoop();
        commentLoop.setOver("comment_" +  resolve("%question_id%") + "");
        commentLoop.start();
        while (commentLoop.isTrue()) {
          print("<attr class=\"label_comment\" fieldtype=\"labelfield\" id=\"\" label=\"");  print(resolve("%CONTENT%"));  print("\">");
          print("<content>");
          print("</content>");
          print("</attr>");
        }
        commentLoop.finish();
      }
      else if (resolve("%questiontype_id%").equals("9")) {
        // Type 9 reads the <intake_answer_id>_content set loaded from the files query and shows
        // its CONTENT under the attribute label.
        Loop largeTextLoop = newLoop();
        largeTextLoop.setOver("" + resolve("%intake_answer_id%") + "_content");
        largeTextLoop.start();
        while (largeTextLoop.isTrue()) {
          print("<attr class=\"label_largetext\" fieldtype=\"labelfield\" id=\"");  print(resolve("%ATTR_LABEL%"));  print("\" label=\"");  print(resolve("%ATTR_LABEL%"));  print(":\">");
          print("<content>");  print(resolve("%CONTENT%"));  print("</content>");
          print("</attr>");
        }
        largeTextLoop.finish();
      }
      else {
        // Any other type prints ATTR_VALUE directly beneath the label.
        print("<attr class=\"label\" fieldtype=\"labelfield\" id=\"");  print(resolve("%ATTR_LABEL%"));  print("\" label=\"");  print(resolve("%ATTR_LABEL%"));  print(":\">");
        print("<content>");  print(resolve("%ATTR_VALUE%"));  print("</content>");
        print("</attr>");
      }
      print("</attrset>");
    }
    attrsLoop.finish();
    //End attributes loop
    print("<attrset>");
    print("<attr fieldtype=\"whitespace\" width=\"100%\">");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr fieldtype=\"thinstripe\" width=\"100%\">");
    print("</attr>");
    print("</attrset>");

    //FORMS SECTION
    if (!resolve("%FORM_ID%").equals("")) {
      // This header depends on FORM_ID resolving non-empty after loadSection's forms loop, so it
      // is shown only when listforms left a form id behind.
      print("<attrset>");
      print("<attr fieldtype=\"label\" id=\"formlabel\" class=\"header\" width=\"100%\" label=\"" + cTranslations[5][iLanguageIdx] + "\">");
      print("</attr>");
      print("</attrset>");
    }

    //FORMS LOOP
    Loop formsLoop = newLoop();
    // For each model form: a subheader, an add button when allowed, and a table of existing
    // instances.
    formsLoop.setOver("listforms");
    formsLoop.start();
    while (formsLoop.isTrue()) {
      print("<attrset>");   
      print("<attr fieldtype=\"label\" id=\"");  print(resolve("%FORM_NAME%"));  print("\" class=\"subheader\" lspan=\"3\" label=\"");  print(resolve("%FORM_NAME%"));  print("\">");
      print("</attr>");
      // The add button needs edit permission and an explicit "false" lock flag. The name resolves
      // in two steps, so MODELFORM_ID 12 gives 12_LCK_FORM; a missing flag hides the button
      // because it does not equal "false".
      if (!resolve("%ACL_LOCK_EDIT%").equals("true") && resolve("%%MODELFORM_ID%_LCK_FORM%").equals("false")) {
        print("<attr fieldtype=\"hard_url_button\" button_label=\"" + cTranslations[6][iLanguageIdx] + "\">");
        print("<content target=\"kpwindowoverlay\">");  print(resolve("%DD_URL%"));  print("=DMOObjectForm&amp;P_OBJ_ID=");  print(resolve("%P_OBJ_ID%"));  print("&amp;P_FORM_ID=");  print(resolve("%FORM_ID%"));  print("</content>");
        print("</attr>");
      }
      print("</attrset>");
      print("<attrset>");
      // Items in this table carry INTAKE_ID as their value, and the submitted F_FORM_ID is what
      // the delete_form branch of submitSection passes to objectformdelete.
      print("<attr fieldtype=\"table_list\" id=\"F_FORM_ID\" width=\"100%\">");
      print("<header>");  print(resolve("%ATTR1_VALUE%"));  print("</header>");
      print("<header>");  print(resolve("%ATTR2_VALUE%"));  print("</header>");
      print("<header>");  print(resolve("%ATTR3_VALUE%"));  print("</header>");
      print("<header>");  print(resolve("%ATTR4_VALUE%"));  print("</header>");
      print("<header>");  print(resolve("%ATTR5_VALUE%"));  print("</header>");
      // This trailing empty header matches the delete icon added to each item under the same
      // condition, keeping column counts equal.
      if (!resolve("%ACL_LOCK_EDIT%").equals("true")) {
        print("<header width=\"16px\">");
        print("</header>");
      }
      
      //FORMVALUES LOOP
      Loop formValuesLoop = newLoop();
      // Reads the set created in loadSection for this model form, for example 12_formvalues.
      formValuesLoop.setOver("" + resolve("%MODELFORM_ID%") + "_formvalues");
      formValuesLoop.start();
      while (formValuesLoop.isTrue()) {
        print("<item value=\"");  print(resolve("%INTAKE_ID%"));  print("\">");
        if (!resolve("%ACL_LOCK_EDIT%").equals("true")) {
          // With edit permission, the first cell opens the form instance in the overlay, passing
          // object, form and intake ids; otherwise it is plain text.
          print("<label target=\"kpwindowoverlay\" detailscall=\"");  print(resolve("%DD_URL%"));  print("=DMOObjectForm&amp;P_OBJ_ID=");  print(resolve("%P_OBJ_ID%"));  print("&amp;P_FORM_ID=");  print(resolve("%OF_FORM_ID%"));  print("&amp;P_INTAKE_ID=");  print(resolve("%INTAKE_ID%"));  print("\">");  print(resolve("%OF_VALUE1%"));  print("</label>");
        }
        else {
          print("<label>");  print(resolve("%OF_VALUE1%"));  print("</label>");
        }
        print("<label>");  print(resolve("%OF_VALUE2%"));  print("</label>");
        print("<label>");  print(resolve("%OF_VALUE3%"));  print("</label>");
        print("<label>");  print(resolve("%OF_VALUE4%"));  print("</label>");
        print("<label>");  print(resolve("%OF_VALUE5%"));  print("</label>");
        if (!resolve("%ACL_LOCK_EDIT%").equals("true")) {
          // The delete icon submits with target delete_form and the row's item value.
          print("<label image=\"images/icons/delete.png\" details_sub_call=\"delete_form\">");
          print("</label>");
        }
        print("</item>");
      }
      formValuesLoop.finish();
      //END FORMVALUES LOOP
      
      print("</attr>");
      print("</attrset>");
      print("<attrset>");
      print("<attr fieldtype=\"thinstripe\" width=\"100%\">");
      print("</attr>");
      print("</attrset>");
    }
    formsLoop.finish();
    //END FORMS LOOP

    //RELATIONS SECTION
    print("<attrset>");
    print("<attr fieldtype=\"whitespace\" width=\"100%\">");
    print("</attr>");
    print("</attrset>");
    if (!resolve("%RELATION_ID%").equals("")) {
      // Like the forms header, this depends on RELATION_ID resolving non-empty after loadSection's
      // relations loop.
      print("<attrset>");
      print("<attr fieldtype=\"label\" id=\"relationlabel\" class=\"header\" lspan=\"3\" label=\"" + cTranslations[7][iLanguageIdx] + "\">");
      print("</attr>");
      print("</attrset>");
    }
    //RELATIONS LOOP
    Loop relationsLoop = newLoop();
    relationsLoop.setOver("listrelations");
    relationsLoop.start();
    while (relationsLoop.isTrue()) {
      print("<attrset>");
      print("<attr fieldtype=\"label\" id=\"");  print(resolve("%RELATION_NAME%"));  print("\" class=\"subheader\" lspan=\"2\" label=\"");  print(resolve("%RELATION_NAME%"));  print("\">");
      print("</attr>");
      // The add link opens DMOObjectRelation for the related model, passing the relation id as
      // P_MM_ID and the REVERSED flag. It needs edit permission and a "false" value in a name such
      // as 8_LCK_RELATION.
      if (!resolve("%ACL_LOCK_EDIT%").equals("true") && resolve("%%RELATION_ID%_LCK_RELATION%").equals("false")) {
        print("<attr fieldtype=\"hard_url_button\" button_label=\"" + cTranslations[6][iLanguageIdx] + "\">");
        print("<content target=\"kpwindowoverlay\">");  print(resolve("%DD_URL%"));  print("=DMOObjectRelation&amp;P_OBJ_ID=");  print(resolve("%P_OBJ_ID%"));  print("&amp;P_MM_ID=");  print(resolve("%RELATION_ID%"));  print("&amp;P_MOD_ID=");  print(resolve("%MODEL_RELATED_ID%"));  print("&amp;REVERSED=");  print(resolve("%REVERSED%"));  print("</content>");
        print("</attr>");
      }
      print("</attrset>");
      print("<attrset>");
      // The leading 16px header belongs to the door icon printed on every item. The optional form
      // header and trailing delete header follow the same conditions, in the same order, as the
      // item labels below.
      print("<attr fieldtype=\"table_list\" id=\"F_REL_ID\" width=\"100%\">");
      print("<header width=\"16px\">");
      print("</header>");
      print("<header>");  print(resolve("%HEADER1%"));  print("</header>");
      print("<header>");  print(resolve("%HEADER2%"));  print("</header>");
      print("<header>");  print(resolve("%HEADER3%"));  print("</header>");
      print("<header>");  print(resolve("%HEADER4%"));  print("</header>");
      print("<header>");  print(resolve("%HEADER5%"));  print("</header>");
      //Only show icon if a form exists
      if (!resolve("%ACL_LOCK_EDIT%").equals("true") && !resolve("%FORM_ID%").equals("")) {
        // Inside this loop FORM_ID comes from the current relation row's form_id column, so
        // relations without a form get no form column.
        print("<header>");
        print("</header>");
      }
      if (!resolve("%ACL_LOCK_EDIT%").equals("true")) {
        print("<header width=\"16px\">");
        print("</header>");
      }

      //RELATIONVALUES LOOP
      Loop relationValuesLoop = newLoop();
      // Reads a set such as 8_relationvalues from loadSection. Item values are OO_ID, the link id
      // that delete_relation later receives as F_REL_ID.
      relationValuesLoop.setOver("" + resolve("%RELATION_ID%") + "_relationvalues");
      relationValuesLoop.start();
      while (relationValuesLoop.isTrue()) {
        print("<item value=\"");  print(resolve("%OO_ID%"));  print("\">");
        // The door icon reopens this same dialog for the partner object in the related model, so
        // relations can be followed from object to object.
        print("<label image=\"images/icons/door_in.png\" detailscall=\"");  print(resolve("%DD_URL%"));  print("=DMOObjectDetails&amp;P_MOD_ID=");  print(resolve("%MODEL_RELATED_ID%"));  print("&amp;P_OBJ_ID=");  print(resolve("%OBJECT_ID%"));  print("\">");
        print("</label>");
        if (!resolve("%ACL_LOCK_EDIT%").equals("true")) {
          print("<label target=\"kpwindowoverlay\" detailscall=\"");  print(resolve("%DD_URL%"));  print("=DMOObjectAddEdit&amp;P_MOD_ID=");  print(resolve("%MODEL_RELATED_ID%"));  print("&amp;P_OBJ_ID=");  print(resolve("%OBJECT_ID%"));  print("\">");  print(resolve("%ATTR1_VALUE%"));  print("</label>");
        }
        else {
          print("<label>");  print(resolve("%ATTR1_VALUE%"));  print("</label>");
        }
        print("<label>");  print(resolve("%ATTR2_VALUE%"));  print("</label>");
        print("<label>");  print(resolve("%ATTR3_VALUE%"));  print("</label>");
        print("<label>");  print(resolve("%ATTR4_VALUE%"));  print("</label>");
        print("<label>");  print(resolve("%ATTR5_VALUE%"));  print("</label>");
        //Only show icon if a form exists
        if (!resolve("%ACL_LOCK_EDIT%").equals("true") && !resolve("%FORM_ID%").equals("")) {
          // Opens the relation's form for this link, using the highest INTAKE_ID found in
          // loadSection; an empty INTAKE_ID is passed as it is.
          print("<label width=\"20px\" target=\"kpwindowoverlay\" image=\"images/icons/org.png\" detailscall=\"");  print(resolve("%DD_URL%"));  print("=DMOObjectForm&amp;P_OO_ID=");  print(resolve("%OO_ID%"));  print("&amp;P_FORM_ID=");  print(resolve("%FORM_ID%"));  print("&amp;P_INTAKE_ID=");  print(resolve("%INTAKE_ID%"));  print("\">");
          print("</label>");
        }
        if (!resolve("%ACL_LOCK_EDIT%").equals("true")) {
          // Submits with target delete_relation, and submitSection reads the row's OO_ID from
          // F_REL_ID.
          print("<label image=\"images/icons/delete.png\" details_sub_call=\"delete_relation\">");
          print("</label>");
        }
        print("</item>");
      }
      relationValuesLoop.finish();
      //END RELATIONVALUES LOOP

      print("</attr>");
      print("</attrset>");
      print("<attrset>"); 
      print("<attr fieldtype=\"thinstripe\" width=\"100%\">");
      print("</attr>");
      print("</attrset>");
    }
    relationsLoop.finish();
    //END RELATIONS LOOP

    //DOCUMENTS SECTION
    //Add document
    if (!resolve("%ACL_LOCK_DOCUMENT%").equals("true")) {
      // Shown unless document permission is locked; the default-document popup inside it also
      // needs DOC_ID to resolve non-empty.
      print("<attrset>");
      print("<attr fieldtype=\"hard_url_button\" button_label=\"" + cTranslations[8][iLanguageIdx] + "\" fspan=\"1\">");
      print("<content target=\"kpwindowoverlay\">");  print(resolve("%DD_URL%"));  print("=DMOContainer&amp;DIALOG=DMOObjectDocumentAddEdit");  print("</content>");
      print("</attr>");
      //Set default document
      if (!resolve("%DOC_ID%").equals("")) {
        // The popup offers an empty "-select" entry plus one item per document and preselects
        // DEFAULT_DOCUMENT_ID. The SET_DEFAULT_DOCUMENT button posts the choice as
        // F_DEFAULT_DOCUMENT.
        print("<attr fieldtype=\"popup\" id=\"F_DEFAULT_DOCUMENT\">");
        print("<item value=\"\" label=\"-select\">");
        print("</item>");
        //DOCUMENT OPTIONS LOOP
        Loop documentOptionsLoop = newLoop();
        documentOptionsLoop.setOver("listdocuments");
        documentOptionsLoop.start();
        while (documentOptionsLoop.isTrue()) {
          print("<item value=\"");  print(resolve("%DOC_ID%"));  print("\" label=\"");  print(resolve("%TITLE%"));  print("\">");
          print("</item>");
        }
        documentOptionsLoop.finish();
        //END DOCUMENT OPTIONS LOOP
        print("<content>");  print(resolve("%DEFAULT_DOCUMENT_ID%"));  print("</content>");
        print("</attr>");
        print("<attr fieldtype=\"submit_button\" id=\"SET_DEFAULT_DOCUMENT\" button_label=\"" + cTranslations[9][iLanguageIdx] + "\" fspan=\"1\">");
        print("</attr>");
      }
      print("</attrset>");
    }
    //Show documents list
    if (!resolve("%DOC_ID%").equals("")) {
      // Because the table id is DOC_ID, the selected row's DOC_ID is what the delete_document
      // branch resolves. The third header exists only when the delete icon column is printed.
      print("<attrset>");
      print("<attr fieldtype=\"table_list\" width=\"100%\" id=\"DOC_ID\">");
      print("<header>"); print("" + cTranslations[10][iLanguageIdx]+ ""); print("</header>");
      print("<header>"); print("" + cTranslations[11][iLanguageIdx]+ ""); print("</header>");
      if (!resolve("%ACL_LOCK_DOCUMENT%").equals("true")) {
        print("<header>");
        print("</header>");
      }
      //DOCUMENTS LOOP
      Loop documentsLoop = newLoop();
      documentsLoop.setOver("listdocuments");
      documentsLoop.start();
      while (documentsLoop.isTrue()) {
        print("<item value=\"");  print(resolve("%DOC_ID%"));  print("\">");
        // Titles link to the stored file in a new window, using the same DOCSTORE_FOLDER, session
        // id and document id pattern as the model picture.
        print("<label target=\"_blank\" jumpto=\"");  print(resolve("%DOCSTORE_FOLDER%"));  print(resolve("%NAME%"));  print("?sid=");  print(resolve("%SESSIONID%"));  print("&amp;P_DOC_ID=");  print(resolve("%DOC_ID%"));  print("\">");  print(resolve("%TITLE%"));  print("</label>");
        print("<label>");  print(resolve("%CONTENTTYPE%"));  print("</label>");
        if (!resolve("%ACL_LOCK_DOCUMENT%").equals("true")) {
          print("<label image=\"images/icons/delete.png\" details_sub_call=\"delete_document\">");
          print("</label>");
        }
        print("</item>");
      }
      documentsLoop.finish();
      //END DOCUMENTS LOOP
      print("</attr>");
      print("</attrset>");
    }
    // Closes the root diag element opened at the start of this method.
    print("</diag>");
  }
  
  /**
   * Acts on the control named by getTarget: it sets the default document, deletes a relation, form
   * instance or document, or generates the job form. It then issues exactly one redirect, to the
   * score page for GEN_SCOREKAART and back to the current dialog for any other target.
   */
  protected void submitSection() {
    //Security check
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if (lRole == null || lRole.equals("")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      }
      else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }

    iLanguageIdx = getLanguageIdx(cLanguages);
    
    //END SECURITY CHECK
    
    //If submit takes place using set default document button
    if (",SET_DEFAULT_DOCUMENT,".contains("," + getTarget() + ",")) {
      // Each target test wraps both sides in commas so only an exact name matches. A target of
      // SET_DEFAULT gives ",SET_DEFAULT,", which is not found, and an empty target gives ",,",
      // which is not found either.
      Sql defaultDocUpdateSql = newSql();
      defaultDocUpdateSql.start();
      defaultDocUpdateSql.append("UPDATE DMO_OBJECT\n");
      // Four parameters in placeholder order: the new document id, the object id for the WHERE,
      // then the object id and user id for objectbyid. The EXISTS clause lets the update change a
      // row only when objectbyid returns a row with perm_document other than 0 for this user.
      defaultDocUpdateSql.addParameters(resolve("%F_DEFAULT_DOCUMENT%", Dialog.ESCAPING.NONE), InOutType.IN);
      defaultDocUpdateSql.append("SET DEFAULT_DOC_ID = ?\n");   
      defaultDocUpdateSql.addParameters(resolve("%P_OBJ_ID%", Dialog.ESCAPING.NONE), InOutType.IN);
      defaultDocUpdateSql.append("WHERE ENTITY_ID = ?\n");   
      defaultDocUpdateSql.addParameters(resolve("%P_OBJ_ID%", Dialog.ESCAPING.NONE), InOutType.IN);
      defaultDocUpdateSql.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), InOutType.IN);
      defaultDocUpdateSql.append("AND EXISTS (SELECT 1 FROM TABLE(DMO_OBJECTS.objectbyid(?, ?)) WHERE perm_document <> 0)\n");
      defaultDocUpdateSql.finish();
    }

    //If submit takes place using delete relation button
    if (",delete_relation,".contains("," + getTarget() + ",")) {
      Sql relationDeleteSql = newSql();
      relationDeleteSql.start();
      relationDeleteSql.append("BEGIN\n");
      // F_REL_ID holds the OO_ID item value of the chosen relation row; it passes through
      // sanatizenumber before objectrelationdelete, and p_result is bound as an OUT parameter.
      relationDeleteSql.addParameters(resolve("%F_REL_ID%", Dialog.ESCAPING.NONE), InOutType.IN);
      relationDeleteSql.addParameters("p_result", Sql.InOutType.OUT);
      relationDeleteSql.append("DMO_OBJECTS.objectrelationdelete(sanatizenumber(?), ?);\n");
      relationDeleteSql.append("END;\n");
      relationDeleteSql.finish();
    }

    //If submit takes place using delete form button
    if (",delete_form,".contains("," + getTarget() + ",")) {
      Sql formDeleteSql = newSql();
      formDeleteSql.start();
      formDeleteSql.append("BEGIN\n");
      // F_FORM_ID holds the INTAKE_ID of the chosen form row and is handed to objectformdelete the
      // same way.
      formDeleteSql.addParameters(resolve("%F_FORM_ID%", Dialog.ESCAPING.NONE), InOutType.IN);
      formDeleteSql.addParameters("p_result", Sql.InOutType.OUT);
      formDeleteSql.append("DMO_OBJECTS.objectformdelete(sanatizenumber(?), ?);\n");
      formDeleteSql.append("END;\n");
      formDeleteSql.finish();
    }

    //If submit takes place using delete document button
    if (",delete_document,".contains("," + getTarget() + ",")) {
      Sql documentDeleteSql = newSql();
      documentDeleteSql.start();
      documentDeleteSql.append("BEGIN\n");
      //If the deleted document is the default one, clear default_doc_id
      documentDeleteSql.addParameters(resolve("%DEFAULT_DOCUMENT_ID%", Dialog.ESCAPING.NONE), InOutType.IN);
      // When the deleted document is the object's default, default_doc_id is cleared first. If
      // either id is null, the PL/SQL comparison is not true and the clear is skipped.
      documentDeleteSql.addParameters(resolve("%DOC_ID%", Dialog.ESCAPING.NONE), InOutType.IN);
      documentDeleteSql.append("if ? = ? then\n");
      documentDeleteSql.addParameters(resolve("%P_OBJ_ID%", Dialog.ESCAPING.NONE), InOutType.IN);
      documentDeleteSql.append("update dmo_object set default_doc_id = null where entity_id = ?;\n");
      documentDeleteSql.append("end if;\n");
      // DOC_ID is bound a second time because deletedocument has its own placeholder; it runs
      // after the clear, within the same block.
      documentDeleteSql.addParameters(resolve("%DOC_ID%", Dialog.ESCAPING.NONE), InOutType.IN);
      documentDeleteSql.addParameters("p_result", Sql.InOutType.OUT);
      documentDeleteSql.append("DMO_DOCUMENTS.deletedocument(?, ?);\n");
      documentDeleteSql.append("END;\n");
      documentDeleteSql.finish();
    }
    
    //If submit takes place using Genereer job-invulkaart button
    if (",GEN_JOBFORM,".contains("," + getTarget() + ",")) {
      // CMA_JOBS.CMA_PROCESS_JOBKAART_FORM receives the object id and returns P_RESULT as an OUT
      // parameter.
      Sql jobFormSql = newSql();
      jobFormSql.start();
      jobFormSql.append("BEGIN CMA_JOBS.CMA_PROCESS_JOBKAART_FORM(\n");
      jobFormSql.addParameters(resolve("%P_OBJ_ID%", Dialog.ESCAPING.NONE), InOutType.IN);
      jobFormSql.append("?,\n");
      jobFormSql.addParameters("P_RESULT", Sql.InOutType.OUT);
      jobFormSql.append("?);\n");
      jobFormSql.append("END;\n");
      jobFormSql.finish();
    }
    
    //If submit takes place using Toon job score button
    if (",GEN_SCOREKAART,".contains("," + getTarget() + ",")) {
      // P_OBJ_ID is resolved with URL escaping here because it is placed in a query string.
      Redirect scoreRedirect = newRedirect();
      scoreRedirect.start();
      scoreRedirect.append("cddid=CMAJobKaartScore&P_OBJ_ID=" + resolve("%P_OBJ_ID%", Dialog.ESCAPING.URL) + "");
      scoreRedirect.finish();
    }
    else {
      // Every other target, including none, reloads the dialog named by cddid.
      Redirect defaultRedirect = newRedirect();
      defaultRedirect.start();
      defaultRedirect.append("cddid=" + resolve("%cddid%", Dialog.ESCAPING.URL) + "");
      defaultRedirect.finish(); 
    }
  }

  /**
   * Position matters: getLanguageIdx receives this list, and the index it returns is used directly
   * as the cTranslations column, where column 0 holds the key and columns 1 and 2 the nl and en
   * texts.
   */
  private static final String[] cLanguages = { null, "nl", "en" };
  /**
   * Rows are addressed by number (0 to 11) in dialogSection, so a new row must not shift existing
   * ones, and every row needs one entry per language position.
   */
  private static final String[][] cTranslations = {
    // Columns: key/nl/en
      { "DMOOverview.btn", "Overzicht", "List" },
      { "CMAShowJobkaart.btn", "Toon jobkaart", "Show job card" },
      { "CMAGenJobForm.btn", "Genereer job-invulkaart", "Generate job form" },
      { "CMAGenJobScore.btn", "Toon job score", "Show job score" },
      { "DMOModelImage.lbl", "Model afbeelding", "Model image" },
      { "DMOFormLst.lbl", "Formulieren", "Forms" },
      { "DMONew.btn", "Toevoegen", "Add" },
      { "DMORelationLst.lbl", "Relaties", "Relations" },
      { "DMOAddDocument.btn", "Document toevoegen", "Add document" },
      { "DMOSetDefaultDocument.btn", "Zet als standaard", "Set as default" },
      { "DocumentTitle.lbl", "Titel", "Title" },
      { "DocumentType.lbl", "Type", "Type" }       };
  

}
