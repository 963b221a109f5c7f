/*
 * Shows and saves one questionnaire (intake) for a case deliverable, in three phases that share
 * state through resolved variables and named result sets. loadSection finds the intake, context
 * and subject for the case and deliverable, then loads the visible questions with their option
 * lists, stored answers and text files, each under a named data set. dialogSection loops over
 * those data sets to print the form as XML, including hidden fields for the current subject,
 * intake id and next URL. submitSection reads those posted fields back when the target is save: it
 * creates or updates the intake, stages every posted answer in a temporary table, saves them in
 * one call and writes text and assessment answers to files. It then runs rule evaluation, removes
 * the task and redirects.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;

import org.apache.log4j.Logger;

/**
 * Engine dialog whose three section methods each repeat the same role check before doing anything
 * else; dialogSection depends on the data sets named in loadSection ("questions", "comment_<id>",
 * "<id>_questionanswers", "<id>_queryanswers", "<id>_answers", "<id>_content",
 * "<id>_diffcontent").
 */
public class PRCCaseDeliverableAddEdit extends nl.evlavel.cheyenne.engine.Dialog {

  /**
   * Only switches legacy mode off; every other setup is done in the section methods.
   */
  protected void initialize() {
    this.setLegacyMode(false);
  }

  /**
   * Builds every variable and data set that dialogSection prints, so a renamed set id or result
   * column here must be renamed in dialogSection as well.
   */
  protected void loadSection() {
    // A null annotation skips the role check entirely; when it is set it holds a comma-separated
    // list of allowed roles.
    iAuthRoles = this.getAnnotation("role");
    if (iAuthRoles != null) {
      String lRole = this.getRole();
      log4j.info("Current role: " + this.getRole());
      log4j.info("Required roles: " + iAuthRoles );
      if (lRole == null || lRole.equals("")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      } else {
        // Wrapping both sides in commas makes the test match whole list entries only: with roles
        // "admin,editor" and role "edit", ",admin,editor," does not contain ",edit,", so the
        // dialog is refused, while role "editor" passes.
        if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
          throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
        }
      }
    }
    // The returned index selects the column in cTranslations, so it must stay in range 0 to 2 to
    // match the three entries of cLanguages.
    iLanguageIdx = this.getLanguageIdx(cLanguages);
    // Copies the four request parameters into flash scope so that later requests of the same
    // dialog, such as the submit, can still resolve them.
    nl.evlavel.cheyenne.engine.components.Assign lAssign1 = this.newAssign();
    lAssign1.setScope("flash");
    lAssign1.start();
    lAssign1.assign("P_CASE_ID", "" + this.resolve("%P_CASE_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "");
    lAssign1.assign("P_DELIVERABLE_ID", "" + this.resolve("%P_DELIVERABLE_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "");
    lAssign1.assign("P_STEP_ID", "" + this.resolve("%P_STEP_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "");
    lAssign1.assign("P_READONLY", "" + this.resolve("%P_READONLY%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "");
    lAssign1.finish();
    // Finds the intake belonging to this case and deliverable; its INTAKE_ID column is read by the
    // next assign.
    nl.evlavel.cheyenne.engine.components.Sql lSql2 = this.newSql();
    lSql2.start();
    lSql2.append("SELECT\n");
    lSql2.append("INTAKE_ID\n");
    lSql2.append("FROM PRC_CASE_DELIVERABLE\n");
    // addParameters is called just before the line holding its "?", so the order of these calls
    // must match the order of placeholders in the finished statement; moving an append without its
    // bind shifts every later value.
    lSql2.addParameters(this.resolve("%P_CASE_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
    lSql2.append("WHERE CASE_ID = ?\n");
    lSql2.addParameters(this.resolve("%P_DELIVERABLE_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
    lSql2.append("AND DELIVERABLE_ID = ?\n");
    lSql2.finish();
    // Copies INTAKE_ID into P_INTAKE_ID, which the questions query, the multiple-answer query and
    // the hidden INTAKE_ID form field all use.
    nl.evlavel.cheyenne.engine.components.Assign lAssign3 = this.newAssign();
    lAssign3.start();
    lAssign3.assign("P_INTAKE_ID", "" + this.resolve("%INTAKE_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "");
    lAssign3.finish();
    // Reads the deliverable name and its context through a table function, bound with the
    // deliverable id and the current user id in that order.
    nl.evlavel.cheyenne.engine.components.Sql lSql4 = this.newSql();
    lSql4.start();
    lSql4.append("SELECT\n");
    lSql4.append("DELIVERABLE_NAME,CONTEXT_ID\n");
    lSql4.addParameters(this.resolve("%P_DELIVERABLE_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
    lSql4.addParameters(this.resolve("%THIS_USER_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
    lSql4.append("FROM TABLE(PRC_PROCESSES.DELIVERABLEBYID(?, ?))\n");
    lSql4.finish();
    // P_CONTEXT_ID is kept in flash scope because submitSection binds it again when it calls
    // INTAKEADDEDIT.
    nl.evlavel.cheyenne.engine.components.Assign lAssign5 = this.newAssign();
    lAssign5.setScope("flash");
    lAssign5.start();
    lAssign5.assign("P_CONTEXT_ID", "" + this.resolve("%CONTEXT_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "");
    lAssign5.finish();
    // Joins the subject to the case through s.ext_id = c.case_id and keeps only subjects of type
    // 'CASE', giving the subject id and the case sequence.
    nl.evlavel.cheyenne.engine.components.Sql lSql6 = this.newSql();
    lSql6.start();
    lSql6.append("SELECT\n");
    lSql6.append("s.SUBJECT_ID, c.sequence_id case_sequence_id\n");
    lSql6.append("FROM XAM_SUBJECT s, PRC_CASE c\n");
    lSql6.append("WHERE s.ext_id = c.case_id\n");
    lSql6.addParameters(this.resolve("%P_CASE_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
    lSql6.append("and c.case_id = ?\n");
    lSql6.append("and s.TYPE= 'CASE'\n");
    lSql6.finish();
    // SEQUENCE_ID is stored in flash scope because submitSection passes it to XAM_RULES.evaluate
    // and XAM_GET_TASKS.
    nl.evlavel.cheyenne.engine.components.Assign lAssign7 = this.newAssign();
    lAssign7.setScope("flash");
    lAssign7.start();
    lAssign7.assign("P_SUBJECT_ID", "" + this.resolve("%SUBJECT_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "");
    lAssign7.assign("SEQUENCE_ID", "" + this.resolve("%CASE_SEQUENCE_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "");
    lAssign7.finish();
    // Both lock values fall back to the default "true" passed to setDefault.
    nl.evlavel.cheyenne.engine.components.Assign lAssign8 = this.newAssign();
    lAssign8.setDefault("true");
    lAssign8.start();
    lAssign8.assign("LOCK_LIB", "" + this.resolve("%LOCK_LIB%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "");
    lAssign8.assign("LOCK_USERMANAGEMENT", "" + this.resolve("%EXTERNAL_USERMANAGEMENT%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "");
    lAssign8.finish();
    // Each of the following twelve queries returns one column named after a question type, all
    // under the shared id "questiontypes_l"; the code after them resolves these ids as %QT_...% to
    // pick the behaviour per question.
    nl.evlavel.cheyenne.engine.components.Sql lSql9 = this.newSql();
    lSql9.setId("questiontypes_l");
    lSql9.start();
    lSql9.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
    lSql9.finish();
    nl.evlavel.cheyenne.engine.components.Sql lSql10 = this.newSql();
    lSql10.setId("questiontypes_l");
    lSql10.start();
    lSql10.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
    lSql10.finish();
    nl.evlavel.cheyenne.engine.components.Sql lSql11 = this.newSql();
    lSql11.setId("questiontypes_l");
    lSql11.start();
    lSql11.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
    lSql11.finish();
    nl.evlavel.cheyenne.engine.components.Sql lSql12 = this.newSql();
    lSql12.setId("questiontypes_l");
    lSql12.start();
    lSql12.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
    lSql12.finish();
    nl.evlavel.cheyenne.engine.components.Sql lSql13 = this.newSql();
    lSql13.setId("questiontypes_l");
    lSql13.start();
    lSql13.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
    lSql13.finish();
    nl.evlavel.cheyenne.engine.components.Sql lSql14 = this.newSql();
    lSql14.setId("questiontypes_l");
    lSql14.start();
    lSql14.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
    lSql14.finish();
    nl.evlavel.cheyenne.engine.components.Sql lSql15 = this.newSql();
    lSql15.setId("questiontypes_l");
    lSql15.start();
    lSql15.append("SELECT QUESTIONTYPE_ID  \"QT_ASSESSMENT\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'assessment'\n");
    lSql15.finish();
    nl.evlavel.cheyenne.engine.components.Sql lSql16 = this.newSql();
    lSql16.setId("questiontypes_l");
    lSql16.start();
    lSql16.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
    lSql16.finish();
    nl.evlavel.cheyenne.engine.components.Sql lSql17 = this.newSql();
    lSql17.setId("questiontypes_l");
    lSql17.start();
    lSql17.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
    lSql17.finish();
    nl.evlavel.cheyenne.engine.components.Sql lSql18 = this.newSql();
    lSql18.setId("questiontypes_l");
    lSql18.start();
    lSql18.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
    lSql18.finish();
    nl.evlavel.cheyenne.engine.components.Sql lSql19 = this.newSql();
    lSql19.setId("questiontypes_l");
    lSql19.start();
    lSql19.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
    lSql19.finish();
    nl.evlavel.cheyenne.engine.components.Sql lSql20 = this.newSql();
    lSql20.setId("questiontypes_l");
    lSql20.start();
    lSql20.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
    lSql20.finish();
    // Looks up the subject id of the logged-in user by matching SUBJECT_DESCRIPTION to the user
    // name.
    nl.evlavel.cheyenne.engine.components.Sql lSql22 = this.newSql();
    lSql22.setId("stmt_10");
    lSql22.start();
    lSql22.append("/*Haal huidige gebruiker*/\n");
    lSql22.append("SELECT\n");
    lSql22.append("SUBJECT_ID CURR_SUBJECT_ID_S\n");
    lSql22.append("FROM XAM_SUBJECT_USER\n");
    lSql22.addParameters(this.resolve("%cusername%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
    lSql22.append("WHERE SUBJECT_DESCRIPTION = ?\n");
    lSql22.finish();
    // CURR_SUBJECT_ID_S is kept in flash scope so the form and the submit can refer to the same
    // current subject.
    nl.evlavel.cheyenne.engine.components.Assign lAssign23 = this.newAssign();
    lAssign23.setScope("flash");
    lAssign23.start();
    lAssign23.assign("CURR_SUBJECT_ID_S", "" + this.resolve("%CURR_SUBJECT_ID_S%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "");
    lAssign23.finish();
    // Copies NEXTURL into a variable; dialogSection prints it into the hidden NEXTURL_F field,
    // which submitSection reads back.
    nl.evlavel.cheyenne.engine.components.Assign lAssign24 = this.newAssign();
    lAssign24.start();
    lAssign24.assign("NEXTURL", "" + this.resolve("%NEXTURL%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "");
    lAssign24.finish();
    // Loads the task named by P_TASK_ID; its SRC_INTAKE_ID and SRC_INTAKE_ANSWER_ID feed the label
    // lookups in the questions query, and its P_SUBJECT_ID_S can replace the subject.
    nl.evlavel.cheyenne.engine.components.Sql lSql25 = this.newSql();
    lSql25.setId("stmt_14");
    lSql25.start();
    lSql25.append("/*Haal task gegevens*/\n");
    lSql25.append("SELECT\n");
    lSql25.append("TASK_ID \"TASK_ID_S\",\n");
    lSql25.append("SEQUENCE_ID \"SEQUENCE_ID_S\",\n");
    lSql25.append("SUBJECT_ID \"P_SUBJECT_ID_S\",\n");
    lSql25.append("LABEL \"LABEL_S\",\n");
    lSql25.append("INTAKE_ID \"SRC_INTAKE_ID\",\n");
    lSql25.append("INTAKE_ANSWER_ID \"SRC_INTAKE_ANSWER_ID\",\n");
    lSql25.append("OWNER_ID \"OWNER_ID_S\"\n");
    lSql25.append("FROM XAM_TASK\n");
    lSql25.addParameters(this.resolve("%P_TASK_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
    lSql25.append("WHERE TASK_ID = ?\n");
    lSql25.finish();
    // When the task names a subject, that subject wins; otherwise P_SUBJECT_ID keeps the value
    // resolved earlier. In both branches the current user's subject is passed to setDefault as the
    // fallback.
    if (!this.resolve("%P_SUBJECT_ID_S%").equals("")) {
      nl.evlavel.cheyenne.engine.components.Assign lAssign26 = this.newAssign();
      lAssign26.setDefault("" + this.resolve("%CURR_SUBJECT_ID_S%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "");
      lAssign26.start();
      lAssign26.assign("P_SUBJECT_ID", "" + this.resolve("%P_SUBJECT_ID_S%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "");
      lAssign26.finish();
    } else {
      nl.evlavel.cheyenne.engine.components.Assign lAssign27 = this.newAssign();
      lAssign27.setDefault("" + this.resolve("%CURR_SUBJECT_ID_S%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "");
      lAssign27.start();
      lAssign27.assign("P_SUBJECT_ID", "" + this.resolve("%P_SUBJECT_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "");
      lAssign27.finish();
    }
    // Gets the position of the role that the current user has towards the subject; the position
    // selects one bit in the rights masks of the questions query.
    nl.evlavel.cheyenne.engine.components.Sql lSql28 = this.newSql();
    lSql28.setId("roleposition");
    lSql28.start();
    lSql28.append("SELECT\n");
    lSql28.append("P.POSITION \"ROLE_POS\"\n");
    lSql28.append("FROM XAM_ROLE_POSITION P\n");
    lSql28.addParameters(this.resolve("%CURR_SUBJECT_ID_S%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
    lSql28.addParameters(this.resolve("%P_SUBJECT_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
    lSql28.append("WHERE P.ROLE_ID = XAM_GET_ROLE_ID(?,?)\n");
    lSql28.finish();
    // Falls back to the default "0" for ROLE_POS when it resolves empty.
    nl.evlavel.cheyenne.engine.components.Assign lAssign29 = this.newAssign();
    lAssign29.setDefault("0");
    lAssign29.start();
    lAssign29.assign("ROLE_POS", "" + this.resolve("%ROLE_POS%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "");
    lAssign29.finish();
    // Main question query: one row per question of the context, with label, display type,
    // validation format, read-only flag and default value already worked out for the role
    // position. dialogSection prints one item per row in the ORDER BY order.
    nl.evlavel.cheyenne.engine.components.Sql lSql30 = this.newSql();
    lSql30.setId("questions");
    lSql30.start();
    lSql30.append("select\n");
    lSql30.append("/*First part get from information*/\n");
    lSql30.append("mq.QUESTION_ID,\n");
    lSql30.append("mq.QUESTIONTYPE_ID,\n");
    lSql30.append("mq.MULTIPLE QUESTION_MULTIPLE,\n");
    lSql30.append("mq.SET_ID,\n");
    // Label choice in order: a dynamic-label question gets its text from XAM_GETDYNAMICLABEL;
    // otherwise a task parameter label, with {SUBJECT_ID} replaced by the subject id, is filled
    // through XAM_GRID; otherwise the stored question text is used.
    lSql30.append("CASE\n");
    lSql30.addParameters(this.resolve("%QT_DYNAMICLABEL%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
    lSql30.append("WHEN mq.QUESTIONTYPE_ID = ? then\n");
    lSql30.addParameters(this.resolve("%P_SUBJECT_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
    lSql30.addParameters(this.resolve("%P_TASK_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
    lSql30.append("XAM_GETDYNAMICLABEL(mq.QUESTION_TEXT, ?, ?)\n");
    lSql30.append("WHEN T.LABEL IS NOT NULL then\n");
    lSql30.addParameters(this.resolve("%P_SUBJECT_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
    lSql30.addParameters(this.resolve("%SRC_INTAKE_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
    lSql30.addParameters(this.resolve("%SRC_INTAKE_ANSWER_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
    lSql30.append("XAM_GRID.get_answer_by_grid(replace(T.LABEL,'{SUBJECT_ID}',?),?, ?, ',', 'dd-mm-yyyy')\n");
    lSql30.append("else\n");
    lSql30.append("mq.QUESTION_TEXT END \"QUESTION_TEXT\",\n");
    lSql30.append("/*Second general display*/\n");
    // The mask is power(2, ROLE_POS - 1), so role position 3 tests bit value 4: with RIGHTS_VIEW 5
    // (binary 101) the bitand gives 4 and the help text is shown; with RIGHTS_VIEW 3 (binary 011)
    // it gives 0 and the help becomes empty.
    lSql30.addParameters(this.resolve("%ROLE_POS%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
    lSql30.append("decode(bitand(mq.RIGHTS_VIEW,power(2,? -1)),0, '', mq.QUESTION_HELP) \"QUESTION_HELP\",\n");
    // Same bit test as the help text: a cleared view bit turns the display type into 'hidden',
    // otherwise the display type code is used.
    lSql30.addParameters(this.resolve("%ROLE_POS%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
    lSql30.append("decode(bitand(mq.RIGHTS_VIEW,power(2,? -1)), 0,'hidden', d.DISPLAYTYPE_CODE) \"QUESTION_DISPLAY\",\n");
    lSql30.append("d.DISPLAYTYPE_MULTISELECT \"QUESTION_MULTISELECT\",\n");
    lSql30.append("d.DISPLAYTYPE_MAXLENGTH \"QUESTION_MAXLENGTH\",\n");
    // Mandatory questions lose a trailing '|bok' and optional ones gain it: mandatory 1 with
    // format 'number|bok' gives 'number', mandatory 0 with 'number' gives 'number|bok'. Mandatory
    // questions with no format get a value by display code (checkbox 'checkbox|1', radio 'radio',
    // date picker 'date|dd/mm/yyyy|-', popup 'select', else 'blank'); optional ones with no format
    // get ''.
    lSql30.append("case\n");
    lSql30.append("when mq.MANDATORY=1 and d.DISPLAYTYPE_FORMAT like '%|bok' then\n");
    lSql30.append("replace(d.DISPLAYTYPE_FORMAT, '|bok')\n");
    lSql30.append("when mq.MANDATORY=1 and d.DISPLAYTYPE_FORMAT is null and d.DISPLAYTYPE_CODE like 'checkbox%' then 'checkbox|1'\n");
    lSql30.append("when mq.MANDATORY=1 and d.DISPLAYTYPE_FORMAT is null and d.DISPLAYTYPE_CODE like 'radio%' then 'radio'\n");
    lSql30.append("when mq.MANDATORY=1 and d.DISPLAYTYPE_FORMAT is null and d.DISPLAYTYPE_CODE = 'date_picker' then 'date|dd/mm/yyyy|-'\n");
    lSql30.append("when mq.MANDATORY=1 and d.DISPLAYTYPE_FORMAT is null and d.DISPLAYTYPE_CODE = 'popup' then 'select'\n");
    lSql30.append("when mq.MANDATORY=1 and d.DISPLAYTYPE_FORMAT is null then 'blank'\n");
    lSql30.append("when mq.MANDATORY=0 and (d.DISPLAYTYPE_FORMAT is not null and d.DISPLAYTYPE_FORMAT not like '%|bok') then\n");
    lSql30.append("d.DISPLAYTYPE_FORMAT || '|bok'\n");
    lSql30.append("when mq.MANDATORY=0 and d.DISPLAYTYPE_FORMAT is null then\n");
    lSql30.append("''\n");
    lSql30.append("else\n");
    lSql30.append("d.DISPLAYTYPE_FORMAT\n");
    lSql30.append("end \"QUESTION_FORMAT\",\n");
    lSql30.append("d.DISPLAYTYPE_ROWS \"QUESTION_ROWS\",\n");
    lSql30.append("d.DISPLAYTYPE_COLS \"QUESTION_COLS\",\n");
    lSql30.append("decode(d.DISPLAYTYPE_LINEBREAK, 1, 'true', 'false')\n");
    lSql30.append("QUESTION_LINEBREAK,\n");
    // A question is read-only only when the role bit is clear in both RIGHTS_CREATE and
    // RIGHTS_EDIT; a set bit in either one makes it editable.
    lSql30.append("CASE\n");
    lSql30.addParameters(this.resolve("%ROLE_POS%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
    lSql30.addParameters(this.resolve("%ROLE_POS%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
    lSql30.append("WHEN bitand(mq.RIGHTS_CREATE,power(2,? -1)) = 0 AND bitand(mq.RIGHTS_EDIT,power(2,? -1)) = 0 then\n");
    lSql30.append("'true'\n");
    lSql30.append("else\n");
    lSql30.append("'false'\n");
    lSql30.append("END \"READONLY\",\n");
    lSql30.append("/*Third part additional display*/\n");
    // Default value: task parameter labels are filled through XAM_GRID, the two branches differing
    // only in the separator string passed; without a label the stored default goes through
    // GETDEFAULTVALUE and every '#' becomes '%'.
    lSql30.append("CASE\n");
    lSql30.addParameters(this.resolve("%QT_DYNAMICLABEL%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
    lSql30.append("WHEN mq.QUESTIONTYPE_ID = ? AND T.LABEL IS NOT NULL then\n");
    lSql30.addParameters(this.resolve("%P_SUBJECT_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
    lSql30.addParameters(this.resolve("%SRC_INTAKE_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
    lSql30.addParameters(this.resolve("%SRC_INTAKE_ANSWER_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
    lSql30.append("XAM_GRID.get_answer_by_grid(replace(T.LABEL,'{SUBJECT_ID}',?),?, ?, '_LT_br/_GT_','dd-mm-yyyy')\n");
    lSql30.append("WHEN T.LABEL IS NOT NULL THEN\n");
    lSql30.addParameters(this.resolve("%P_SUBJECT_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
    lSql30.addParameters(this.resolve("%SRC_INTAKE_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
    lSql30.addParameters(this.resolve("%SRC_INTAKE_ANSWER_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
    lSql30.append("XAM_GRID.get_answer_by_grid(replace(T.LABEL,'{SUBJECT_ID}',?),?, ?, ',', 'dd-mm-yyyy')\n");
    lSql30.append("ELSE\n");
    lSql30.append("replace(xam_intakes.GETDEFAULTVALUE(mq.DEFAULT_VALUE), '#', '%')\n");
    lSql30.append("END \"DEFAULT_VALUE\",\n");
    // Comment questions get a label span of 2, all other types 1.
    lSql30.addParameters(this.resolve("%QT_COMMENT%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
    lSql30.append("decode(mq.QUESTIONTYPE_ID, ?, 2, 1) \"QUESTION_LSPAN\"\n");
    lSql30.append("from\n");
    // Four binds for context_questions, in order: context, intake, subject, current user subject.
    lSql30.addParameters(this.resolve("%P_CONTEXT_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
    lSql30.addParameters(this.resolve("%P_INTAKE_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
    lSql30.addParameters(this.resolve("%P_SUBJECT_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
    lSql30.addParameters(this.resolve("%CURR_SUBJECT_ID_S%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
    lSql30.append("table(xam_intakes.context_questions(?,?,?,?)) mq,\n");
    lSql30.append("xam_displaytype d,\n");
    lSql30.append("XAM_TASK_PARAM T\n");
    // The (+) marks make XAM_TASK_PARAM an outer join, so questions without a task parameter still
    // appear, with T.LABEL null, which selects the plain question text above.
    lSql30.append("WHERE T.QUESTION_ID (+)= mq.QUESTION_ID\n");
    lSql30.addParameters(this.resolve("%P_TASK_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
    lSql30.append("AND T.TASK_ID (+)= ?\n");
    lSql30.append("and mq.displaytype_id = d.DISPLAYTYPE_ID\n");
    // Within equal display order, rows with no SET_ORDER come first.
    lSql30.append("ORDER BY mq.DISPLAY_ORDER, mq.SET_ORDER NULLS FIRST\n");
    lSql30.finish();
    // Finds which loaded questions are comments. The WHERE starts as (1=0 and gains one "or
    // q.QUESTION_ID = ?" per question row: for questions 11 and 12 it reads (1=0 or q.QUESTION_ID
    // = ? or q.QUESTION_ID = ?). With no questions it stays (1=0), so no rows are returned.
    nl.evlavel.cheyenne.engine.components.Sql lSql31 = this.newSql();
    lSql31.setId("comments");
    lSql31.start();
    lSql31.append("SELECT\n");
    lSql31.append("q.QUESTION_ID COMMENT_ID\n");
    lSql31.append("FROM XAM_QUESTION q\n");
    lSql31.append("WHERE (1=0\n");
    nl.evlavel.cheyenne.engine.components.Loop lSqlLoop138Loop = this.newLoop();
    lSqlLoop138Loop.setOver("questions");
    lSqlLoop138Loop.start();
    while (lSqlLoop138Loop.isTrue()) {
      lSql31.addParameters(this.resolve("%QUESTION_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
      lSql31.append("or q.QUESTION_ID = ?\n");
    }
    // Closes the OR group before the type filter, so the type test applies to every matched
    // question and not only to the last one.
    lSql31.append(")\n");
    lSql31.addParameters(this.resolve("%QT_COMMENT%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
    lSql31.append("AND q.QUESTIONTYPE_ID = ?\n");
    lSql31.finish();
    // Loads one text file per comment question under the id "comment_<COMMENT_ID>"; dialogSection
    // loops over that id to print the comment text as the label.
    nl.evlavel.cheyenne.engine.components.Loop lLoop33 = this.newLoop();
    lLoop33.setOver("comments");
    lLoop33.start();
    while (lLoop33.isTrue()) {
      nl.evlavel.cheyenne.engine.components.Textfile lTextfile32 = this.newTextfile();
      lTextfile32.setId("comment_" + this.resolve("%COMMENT_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "");
      lTextfile32.setFilename("comment_" + this.resolve("%COMMENT_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "");
      lTextfile32.start();
      lTextfile32.finish();
    }
    lLoop33.finish();
    // Same OR-list pattern as the comment query, keeping the single- and multi-select questions
    // among those loaded.
    nl.evlavel.cheyenne.engine.components.Sql lSql34 = this.newSql();
    lSql34.setId("sel_questions");
    lSql34.start();
    lSql34.append("SELECT\n");
    lSql34.append("q.QUESTION_ID SELECTION_ID\n");
    lSql34.append("FROM XAM_QUESTION q\n");
    lSql34.append("WHERE (1=0\n");
    nl.evlavel.cheyenne.engine.components.Loop lSqlLoop140Loop = this.newLoop();
    lSqlLoop140Loop.setOver("questions");
    lSqlLoop140Loop.start();
    while (lSqlLoop140Loop.isTrue()) {
      lSql34.addParameters(this.resolve("%QUESTION_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
      lSql34.append("or q.QUESTION_ID = ?\n");
    }
    lSql34.append(")\n");
    lSql34.addParameters(this.resolve("%QT_SINGLE_SEL%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
    lSql34.addParameters(this.resolve("%QT_MULTI_SEL%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
    lSql34.append("AND q.QUESTIONTYPE_ID IN (?, ?)\n");
    lSql34.finish();
    // Loads the fixed options of each select question into a set named "<question
    // id>_questionanswers", ordered by their configured answer order.
    nl.evlavel.cheyenne.engine.components.Loop lLoop36 = this.newLoop();
    lLoop36.setOver("sel_questions");
    lLoop36.start();
    while (lLoop36.isTrue()) {
      nl.evlavel.cheyenne.engine.components.Sql lSql35 = this.newSql();
      lSql35.setId("" + this.resolve("%SELECTION_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "_questionanswers");
      lSql35.start();
      lSql35.append("SELECT\n");
      lSql35.append("QUESTIONANSWER_ID \"ANSWER_ID_S\",\n");
      lSql35.append("QUESTIONANSWER_VALUE \"ANSWER_VALUE_S\",\n");
      lSql35.append("CASE WHEN\n");
      // Maps the numeric flag to 'true' or 'false', which dialogSection prints as the option's
      // elseItem attribute.
      lSql35.append("QUESTIONANSWER_HASMANUALINPUT = 1 then 'true' else 'false'\n");
      lSql35.append("END \"ANSWER_HASMANUALINPUT_S\"\n");
      lSql35.append("FROM XAM_QUESTIONANSWER\n");
      lSql35.addParameters(this.resolve("%SELECTION_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
      lSql35.append("WHERE QUESTION_ID = ?\n");
      lSql35.append("ORDER BY QUESTION_ID,QUESTIONANSWER_ORDER, QUESTIONANSWER_ID, QUESTIONANSWER_VALUE\n");
      lSql35.finish();
    }
    lLoop36.finish();
    // Same OR-list pattern again, keeping only query-driven single-select questions.
    nl.evlavel.cheyenne.engine.components.Sql lSql37 = this.newSql();
    lSql37.setId("sel_queries");
    lSql37.start();
    lSql37.append("SELECT\n");
    lSql37.append("q.QUESTION_ID SELECTION_ID\n");
    lSql37.append("FROM XAM_QUESTION q\n");
    lSql37.append("WHERE (1=0\n");
    nl.evlavel.cheyenne.engine.components.Loop lSqlLoop143Loop = this.newLoop();
    lSqlLoop143Loop.setOver("questions");
    lSqlLoop143Loop.start();
    while (lSqlLoop143Loop.isTrue()) {
      lSql37.addParameters(this.resolve("%QUESTION_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
      lSql37.append("or q.QUESTION_ID = ?\n");
    }
    lSql37.append(")\n");
    lSql37.addParameters(this.resolve("%QT_SINGLE_SEL_Q%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
    lSql37.append("AND q.QUESTIONTYPE_ID IN (?)\n");
    lSql37.finish();
    // Loads options for each query-driven question into "<question id>_queryanswers" from
    // xam_queries.getvalues, bound with question, subject and user.
    nl.evlavel.cheyenne.engine.components.Loop lLoop39 = this.newLoop();
    lLoop39.setOver("sel_queries");
    lLoop39.start();
    while (lLoop39.isTrue()) {
      nl.evlavel.cheyenne.engine.components.Sql lSql38 = this.newSql();
      lSql38.setId("" + this.resolve("%SELECTION_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "_queryanswers");
      lSql38.start();
      lSql38.append("SELECT\n");
      // Option value is id and value joined by '^^': RES_ID 7 and RES_VALUE 'Red' give '7^^Red'.
      // On submit that value is cut at '^^' into ANSWER and ANSWER_ELSE.
      lSql38.append("RES_ID ||'^^'||RES_VALUE \"ANSWER_ID_S\",\n");
      lSql38.append("RES_VALUE \"ANSWER_VALUE_S\",\n");
      lSql38.append("'false' \"ANSWER_HASMANUALINPUT_S\" FROM\n");
      lSql38.addParameters(this.resolve("%SELECTION_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
      lSql38.addParameters(this.resolve("%P_SUBJECT_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
      lSql38.addParameters(this.resolve("%THIS_USER_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
      lSql38.append("table(xam_queries.getvalues(?,?,?))\n");
      lSql38.finish();
    }
    lLoop39.finish();
    // For every question loads its stored answers into "<question id>_answers" and loads the text
    // files that hold long text and assessment answers.
    nl.evlavel.cheyenne.engine.components.Loop lLoop45 = this.newLoop();
    lLoop45.setOver("questions");
    lLoop45.start();
    while (lLoop45.isTrue()) {
      // Questions whose multiple flag is not "1" read the latest answers from XAM_GRID.GET_ANSWERS
      // for the subject; the else branch reads the rows stored for this intake in
      // XAM_INTAKE_ANSWER.
      if (!this.resolve("%QUESTION_MULTIPLE%").equals("1")) {
        nl.evlavel.cheyenne.engine.components.Sql lSql40 = this.newSql();
        lSql40.setId("" + this.resolve("%QUESTION_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "_answers");
        lSql40.start();
        lSql40.append("SELECT\n");
        lSql40.append("INTAKE_ANSWER_ID\t\t\"INTAKE_ANSWER_ID_S\",\n");
        // CONTENT_S takes the first value that applies: number and text joined by '^^' for
        // query-driven selects, so they match the option values built above, then the chosen
        // option id, the number, the date as DD-MM-YYYY, and finally the text.
        lSql40.append("CASE\n");
        lSql40.addParameters(this.resolve("%QT_SINGLE_SEL_Q%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
        lSql40.append("WHEN QUESTIONTYPE_ID = ? THEN ANSWER_NUMBER ||'^^'|| ANSWER_TEXT\n");
        lSql40.append("WHEN QUESTIONANSWER_ID IS NOT NULL THEN TO_CHAR(QUESTIONANSWER_ID)\n");
        lSql40.append("WHEN ANSWER_NUMBER IS NOT NULL THEN TO_CHAR(ANSWER_NUMBER)\n");
        lSql40.append("WHEN ANSWER_DATE IS NOT NULL THEN TO_CHAR(ANSWER_DATE, 'DD-MM-YYYY')\n");
        lSql40.append("ELSE ANSWER_TEXT\n");
        lSql40.append("END\t\t\t\t\t\t\"CONTENT_S\",\n");
        lSql40.append("ANSWER_TEXT\t\t\t\t\"TEXT_S\",\n");
        lSql40.append("NVL(SET_SEQUENCE,1) \t\t\t\"CONTENT_SEQ_S\",\n");
        // For text and assessment answers FILECONTENT_S holds '<intake answer
        // id>_xam_intake_answer', the same file name the Textfile steps below use.
        lSql40.append("CASE\n");
        lSql40.addParameters(this.resolve("%QT_TEXT%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
        lSql40.addParameters(this.resolve("%QT_ASSESSMENT%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
        lSql40.append("WHEN ia.QUESTIONTYPE_ID = ? OR ia.QUESTIONTYPE_ID = ? THEN TO_CHAR(ia.INTAKE_ANSWER_ID || '_xam_intake_answer')\n");
        lSql40.append("END \t\t\t\t\t\"FILECONTENT_S\",\n");
        // Only assessment answers get DIFFCONTENT_S, pointing at the '_clean' file name.
        lSql40.append("CASE\n");
        lSql40.addParameters(this.resolve("%QT_ASSESSMENT%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
        lSql40.append("WHEN ia.QUESTIONTYPE_ID = ? THEN TO_CHAR(ia.INTAKE_ANSWER_ID || '_xam_intake_answer_clean')\n");
        lSql40.append("END \t\t\t\t\t\"DIFFCONTENT_S\"\n");
        lSql40.addParameters(this.resolve("%P_SUBJECT_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
        lSql40.addParameters(this.resolve("%QUESTION_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
        lSql40.append("FROM table(XAM_GRID.GET_ANSWERS(?,?,'last')) ia\n");
        lSql40.finish();
      } else {
        // Same columns as the single-answer branch, so dialogSection can print either result the
        // same way.
        nl.evlavel.cheyenne.engine.components.Sql lSql41 = this.newSql();
        lSql41.setId("" + this.resolve("%QUESTION_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "_answers");
        lSql41.start();
        lSql41.append("SELECT\n");
        lSql41.append("INTAKE_ANSWER_ID\t\t\"INTAKE_ANSWER_ID_S\",\n");
        lSql41.append("CASE\n");
        lSql41.addParameters(this.resolve("%QT_SINGLE_SEL_Q%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
        lSql41.append("WHEN QUESTIONTYPE_ID = ? THEN ANSWER_NUMBER ||'^^'|| ANSWER_TEXT\n");
        lSql41.append("WHEN QUESTIONANSWER_ID IS NOT NULL THEN TO_CHAR(QUESTIONANSWER_ID)\n");
        lSql41.append("WHEN ANSWER_NUMBER IS NOT NULL THEN TO_CHAR(ANSWER_NUMBER)\n");
        lSql41.append("WHEN ANSWER_DATE IS NOT NULL THEN TO_CHAR(ANSWER_DATE, 'DD-MM-YYYY')\n");
        lSql41.append("ELSE ANSWER_TEXT\n");
        lSql41.append("END\t\t\t\t\t\t\"CONTENT_S\",\n");
        lSql41.append("ANSWER_TEXT\t\t\t\t\"TEXT_S\",\n");
        lSql41.append("NVL(SET_SEQUENCE,1) \t\t\t\"CONTENT_SEQ_S\",\n");
        lSql41.append("CASE\n");
        lSql41.addParameters(this.resolve("%QT_TEXT%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
        lSql41.addParameters(this.resolve("%QT_ASSESSMENT%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
        lSql41.append("WHEN ia.QUESTIONTYPE_ID = ? OR ia.QUESTIONTYPE_ID = ? THEN TO_CHAR(ia.INTAKE_ANSWER_ID || '_xam_intake_answer')\n");
        lSql41.append("END \t\t\t\t\t\"FILECONTENT_S\",\n");
        lSql41.append("CASE\n");
        lSql41.addParameters(this.resolve("%QT_ASSESSMENT%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
        lSql41.append("WHEN ia.QUESTIONTYPE_ID = ? THEN TO_CHAR(ia.INTAKE_ANSWER_ID || '_xam_intake_answer_clean')\n");
        lSql41.append("END \t\t\t\t\t\"DIFFCONTENT_S\"\n");
        lSql41.append("FROM XAM_INTAKE_ANSWER ia\n");
        lSql41.addParameters(this.resolve("%P_INTAKE_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
        lSql41.append("WHERE ia.INTAKE_ID = ?\n");
        lSql41.addParameters(this.resolve("%QUESTION_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
        lSql41.append("AND ia.QUESTION_ID = ?\n");
        lSql41.finish();
      }
      // The id "files" is reused on every pass of the question loop, so each pass replaces the
      // previous question's list before the loop just below reads it.
      nl.evlavel.cheyenne.engine.components.Sql lSql42 = this.newSql();
      lSql42.setId("files");
      lSql42.start();
      lSql42.append("SELECT\n");
      lSql42.append("INTAKE_ANSWER_ID\n");
      lSql42.addParameters(this.resolve("%P_SUBJECT_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
      lSql42.addParameters(this.resolve("%QUESTION_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
      lSql42.append("FROM TABLE(XAM_GRID.GET_ANSWERS(?, ?, 'last'))\n");
      lSql42.addParameters(this.resolve("%QT_TEXT%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
      lSql42.addParameters(this.resolve("%QT_ASSESSMENT%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
      lSql42.append("WHERE  (QUESTIONTYPE_ID = ? OR QUESTIONTYPE_ID = ?)\n");
      lSql42.finish();
      // For each text or assessment answer, loads its file as "<intake answer id>_content";
      // dialogSection prints that set in place of CONTENT_S.
      nl.evlavel.cheyenne.engine.components.Loop lLoop44 = this.newLoop();
      lLoop44.setOver("files");
      lLoop44.start();
      while (lLoop44.isTrue()) {
        nl.evlavel.cheyenne.engine.components.Textfile lTextfile43 = this.newTextfile();
        lTextfile43.setId("" + this.resolve("%INTAKE_ANSWER_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "_content");
        lTextfile43.setFilename("" + this.resolve("%INTAKE_ANSWER_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "_xam_intake_answer");
        lTextfile43.start();
        lTextfile43.finish();
        // Assessment answers also get their '_clean' file loaded as "<intake answer
        // id>_diffcontent", printed after the content element.
        if (this.resolve("%QUESTIONTYPE_ID%").equals(this.resolve("%QT_ASSESSMENT%"))) {
          nl.evlavel.cheyenne.engine.components.Textfile lTextfile46 = this.newTextfile();
          lTextfile46.setId("" + this.resolve("%INTAKE_ANSWER_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "_diffcontent");
          lTextfile46.setFilename("" + this.resolve("%INTAKE_ANSWER_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "_xam_intake_answer_clean");
          lTextfile46.start();
          lTextfile46.finish();
        }
      }
      lLoop44.finish();
    }
    lLoop45.finish();
  }

  /**
   * Writes the form as XML from the variables and data sets of loadSection; the hidden fields it
   * writes (INTAKE_ID, NEXTURL_F) and the FORM_F questionnaire are what submitSection reads back.
   */
  protected void dialogSection() {
    iAuthRoles = this.getAnnotation("role");
    if (iAuthRoles != null) {
      String lRole = this.getRole();
      log4j.info("Current role: " + this.getRole());
      log4j.info("Required roles: " + iAuthRoles );
      if (lRole == null || lRole.equals("")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      } else {
        if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
          throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
        }
      }
    }
    iLanguageIdx = this.getLanguageIdx(cLanguages);
    // Row 0 of cTranslations holds the dialog caption, looked up in the column for the current
    // language.
    this.print("<diag revision=\"$Revision: 1.6 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" klantlogo=\"");
    this.print(this.resolve("%COMM_LOGO%"));
    this.print("\" id=\"");
    this.print(this.resolve("%cddid%"));
    this.print("\" css=\"");
    // Nested lookup: the value of cmode picks which CSS variable is used, so a cmode of X resolves
    // %X_CSS%.
    this.print(this.resolve("%" + this.resolve("%cmode%") + "_CSS%"));
    this.print("\" user=\"");
    this.print(this.resolve("%cusername%"));
    this.print("\" base=\"");
    this.print(this.resolve("%DD_PUB_BASE_URL%"));
    this.print("/\" sub_base=\"");
    this.print(this.resolve("%DD_SUB_NAME%"));
    this.print("\">");
    this.print("<attrset>");
    // The save button's lock attribute joins LCK_XAM_SAVE and P_READONLY with a comma, so either
    // value can lock saving.
    this.print("<attr fieldtype=\"submit_button\" id=\"save\" button_label=\"" + cTranslations[1][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\" lock=\"");
    this.print(this.resolve("%LCK_XAM_SAVE%"));
    this.print(",");
    this.print(this.resolve("%P_READONLY%"));
    this.print("\">");
    this.print("</attr>");
    this.print("</attrset>");
    this.print("<attrset>");
    // All questions are printed inside this one questionnaire field; its id FORM_F is the name
    // submitSection loops over, and orderid "ordergroup" names the suffix it reads for the set
    // sequence.
    this.print("<attr fieldtype=\"questionnaire\" fspan=\"1\" id=\"FORM_F\" orderid=\"ordergroup\" readonly=\"");
    this.print(this.resolve("%P_READONLY%"));
    this.print("\">");
    // One item element per row of "questions", in the query's display order.
    nl.evlavel.cheyenne.engine.components.Loop lLoop70 = this.newLoop();
    lLoop70.setOver("questions");
    lLoop70.start();
    while (lLoop70.isTrue()) {
      this.print("<item helpText=\"");
      this.print(this.resolve("%QUESTION_HELP%"));
      this.print("\" img=\"");
      this.print(this.resolve("%QUESTION_IMAGE%"));
      this.print("\" group_id=\"");
      this.print(this.resolve("%SET_ID%"));
      this.print("\" id=\"");
      this.print(this.resolve("%QUESTION_ID%"));
      this.print("\" fieldtype=\"q_");
      this.print(this.resolve("%QUESTION_DISPLAY%"));
      this.print("\" lalign=\"left\" lvalign=\"top\" lwidth=\"");
      this.print(this.resolve("%QUESTION_LWIDTH%"));
      this.print("\" lspan=\"");
      this.print(this.resolve("%QUESTION_LSPAN%"));
      this.print("\" wrap=\"true\" align=\"left\" validate=\"");
      this.print(this.resolve("%QUESTION_FORMAT%"));
      this.print("\" linebreak=\"");
      this.print(this.resolve("%QUESTION_LINEBREAK%"));
      this.print("\" maxlength=\"");
      this.print(this.resolve("%QUESTION_MAXLENGTH%"));
      this.print("\" repeatable=\"");
      this.print(this.resolve("%QUESTION_MULTISELECT%"));
      this.print("\" rows=\"");
      this.print(this.resolve("%QUESTION_ROWS%"));
      this.print("\" cols=\"");
      this.print(this.resolve("%QUESTION_COLS%"));
      this.print("\" size=\"");
      this.print(this.resolve("%QUESTION_COLS%"));
      this.print("\" showValue=\"false\" minvalue=\"0\" maxvalue=\"100\" default=\"");
      this.print(this.resolve("%DEFAULT_VALUE%"));
      this.print("\" lock=\"");
      this.print(this.resolve("%HIDE%"));
      this.print("\" readonly=\"");
      this.print(this.resolve("%READONLY%"));
      this.print("\" elseItemId=\"_else\">");
      this.print("<label>");
      // Comment questions take their label from the loaded "comment_<id>" file instead of
      // QUESTION_TEXT.
      if (this.resolve("%QUESTIONTYPE_ID%").equals(this.resolve("%QT_COMMENT%"))) {
        nl.evlavel.cheyenne.engine.components.Loop lLoop54 = this.newLoop();
        lLoop54.setOver("comment_" + this.resolve("%QUESTION_ID%") + "");
        lLoop54.start();
        while (lLoop54.isTrue()) {
          this.print(this.resolve("%CONTENT%"));
        }
        lLoop54.finish();
      } else {
        this.print(this.resolve("%QUESTION_TEXT%"));
      }
      this.print("</label>");
      // Fixed single- and multi-select questions list their options from "<id>_questionanswers".
      if (this.resolve("%QUESTIONTYPE_ID%").equals(this.resolve("%QT_SINGLE_SEL%")) || this.resolve("%QUESTIONTYPE_ID%").equals(this.resolve("%QT_MULTI_SEL%"))) {
        nl.evlavel.cheyenne.engine.components.Loop lLoop57 = this.newLoop();
        lLoop57.setOver("" + this.resolve("%QUESTION_ID%") + "_questionanswers");
        lLoop57.start();
        while (lLoop57.isTrue()) {
          this.print("<option value=\"");
          this.print(this.resolve("%ANSWER_ID_S%"));
          this.print("\" label=\"");
          this.print(this.resolve("%ANSWER_VALUE_S%"));
          this.print("\" elseItem=\"");
          this.print(this.resolve("%ANSWER_HASMANUALINPUT_S%"));
          this.print("\">");
          this.print("</option>");
        }
        lLoop57.finish();
      }
      // Query-driven selects first get one empty option, then the options from "<id>_queryanswers"
      // follow.
      if (this.resolve("%QUESTIONTYPE_ID%").equals(this.resolve("%QT_SINGLE_SEL_Q%"))) {
        this.print("<option value=\"\" label=\"\" elseItem=\"false\">");
        this.print("</option>");
      }
      if (this.resolve("%QUESTIONTYPE_ID%").equals(this.resolve("%QT_SINGLE_SEL_Q%"))) {
        nl.evlavel.cheyenne.engine.components.Loop lLoop60 = this.newLoop();
        lLoop60.setOver("" + this.resolve("%QUESTION_ID%") + "_queryanswers");
        lLoop60.start();
        while (lLoop60.isTrue()) {
          this.print("<option value=\"");
          this.print(this.resolve("%ANSWER_ID_S%"));
          this.print("\" label=\"");
          this.print(this.resolve("%ANSWER_VALUE_S%"));
          this.print("\" elseItem=\"");
          this.print(this.resolve("%ANSWER_HASMANUALINPUT_S%"));
          this.print("\">");
          this.print("</option>");
        }
        lLoop60.finish();
      }
      // Prints one content element per stored answer, with CONTENT_SEQ_S (set sequence, defaulting
      // to 1) as its group order.
      nl.evlavel.cheyenne.engine.components.Loop lLoop69 = this.newLoop();
      lLoop69.setOver("" + this.resolve("%QUESTION_ID%") + "_answers");
      lLoop69.start();
      while (lLoop69.isTrue()) {
        this.print("<content group_order=\"");
        this.print(this.resolve("%CONTENT_SEQ_S%"));
        this.print("\">");
        // Text and assessment answers print the loaded file content; all other types print
        // CONTENT_S directly.
        if (!this.resolve("%QUESTIONTYPE_ID%").equals(this.resolve("%QT_TEXT%")) && !this.resolve("%QUESTIONTYPE_ID%").equals(this.resolve("%QT_ASSESSMENT%"))) {
          this.print(this.resolve("%CONTENT_S%"));
        } else {
          nl.evlavel.cheyenne.engine.components.Loop lLoop63 = this.newLoop();
          lLoop63.setOver("" + this.resolve("%INTAKE_ANSWER_ID_S%") + "_content");
          lLoop63.start();
          while (lLoop63.isTrue()) {
            this.print(this.resolve("%CONTENT%"));
          }
          lLoop63.finish();
        }
        this.print("</content>");
        // Assessment answers also print the '_clean' file after the content element.
        if (this.resolve("%QUESTIONTYPE_ID%").equals(this.resolve("%QT_ASSESSMENT%"))) {
          nl.evlavel.cheyenne.engine.components.Loop lLoop66 = this.newLoop();
          lLoop66.setOver("" + this.resolve("%INTAKE_ANSWER_ID_S%") + "_diffcontent");
          lLoop66.start();
          while (lLoop66.isTrue()) {
            this.print(this.resolve("%CONTENT%"));
          }
          lLoop66.finish();
        }
        // The else element carries the answer value as its id and the free text as its body, so
        // manually typed text for an option is shown again.
        this.print("<elseContent id=\"");
        this.print(this.resolve("%CONTENT_S%"));
        this.print("\">");
        this.print(this.resolve("%TEXT_S%"));
        this.print("</elseContent>");
      }
      lLoop69.finish();
      this.print("</item>");
    }
    lLoop70.finish();
    this.print("</attr>");
    // Hidden fields carry the current subject, the intake id and the next URL into the submit
    // request; submitSection binds %INTAKE_ID% and %NEXTURL_F% from them.
    this.print("<attr id=\"CURR_SUBJECT_ID_F\" fieldtype=\"hidden\">");
    this.print("<content>");
    this.print(this.resolve("%CURR_SUBJECT_ID_S%"));
    this.print("</content>");
    this.print("</attr>");
    this.print("<attr id=\"INTAKE_ID\" fieldtype=\"hidden\">");
    this.print("<content>");
    this.print(this.resolve("%P_INTAKE_ID%"));
    this.print("</content>");
    this.print("</attr>");
    this.print("<attr id=\"NEXTURL_F\" fieldtype=\"hidden\">");
    this.print("<content>");
    this.print(this.resolve("%NEXTURL%"));
    this.print("</content>");
    this.print("</attr>");
    this.print("</attrset>");
    this.print("<attrset>");
    // Row 2 of cTranslations labels the back button, which links to the dialog URL with
    // "=endstream" appended.
    this.print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" + cTranslations[2][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">");
    this.print("<content>");
    this.print(this.resolve("%DD_URL%"));
    this.print("=endstream");
    this.print("</content>");
    this.print("</attr>");
    this.print("</attrset>");
    this.print("</diag>");
  }

  /**
   * Handles the two targets: back redirects at once, save runs the whole save chain; the steps
   * below are guarded by the save test one by one, so any other target skips the writes and ends
   * at the final redirect.
   */
  protected void submitSection() {
    iAuthRoles = this.getAnnotation("role");
    if (iAuthRoles != null) {
      String lRole = this.getRole();
      log4j.info("Current role: " + this.getRole());
      log4j.info("Required roles: " + iAuthRoles );
      if (lRole == null || lRole.equals("")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      } else {
        if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
          throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
        }
      }
    }
    iLanguageIdx = this.getLanguageIdx(cLanguages);
    // Back leaves without touching the database.
    if (",back,".contains("," + this.getTarget() + ",")) {
      nl.evlavel.cheyenne.engine.components.Redirect lRedirect84 = this.newRedirect();
      lRedirect84.start();
      lRedirect84.append("cddid=endstream");
      lRedirect84.finish();
      return;
    }
    // Reloads the question type ids under "questiontypes_s"; the save steps below bind QT_TEXT and
    // QT_ASSESSMENT from them.
    nl.evlavel.cheyenne.engine.components.Sql lSql85 = this.newSql();
    lSql85.setId("questiontypes_s");
    lSql85.start();
    lSql85.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
    lSql85.finish();
    nl.evlavel.cheyenne.engine.components.Sql lSql86 = this.newSql();
    lSql86.setId("questiontypes_s");
    lSql86.start();
    lSql86.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
    lSql86.finish();
    nl.evlavel.cheyenne.engine.components.Sql lSql87 = this.newSql();
    lSql87.setId("questiontypes_s");
    lSql87.start();
    lSql87.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
    lSql87.finish();
    nl.evlavel.cheyenne.engine.components.Sql lSql88 = this.newSql();
    lSql88.setId("questiontypes_s");
    lSql88.start();
    lSql88.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
    lSql88.finish();
    nl.evlavel.cheyenne.engine.components.Sql lSql89 = this.newSql();
    lSql89.setId("questiontypes_s");
    lSql89.start();
    lSql89.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
    lSql89.finish();
    nl.evlavel.cheyenne.engine.components.Sql lSql90 = this.newSql();
    lSql90.setId("questiontypes_s");
    lSql90.start();
    lSql90.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
    lSql90.finish();
    nl.evlavel.cheyenne.engine.components.Sql lSql91 = this.newSql();
    lSql91.setId("questiontypes_s");
    lSql91.start();
    lSql91.append("SELECT QUESTIONTYPE_ID  \"QT_ASSESSMENT\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'assessment'\n");
    lSql91.finish();
    nl.evlavel.cheyenne.engine.components.Sql lSql92 = this.newSql();
    lSql92.setId("questiontypes_s");
    lSql92.start();
    lSql92.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
    lSql92.finish();
    nl.evlavel.cheyenne.engine.components.Sql lSql93 = this.newSql();
    lSql93.setId("questiontypes_s");
    lSql93.start();
    lSql93.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
    lSql93.finish();
    nl.evlavel.cheyenne.engine.components.Sql lSql94 = this.newSql();
    lSql94.setId("questiontypes_s");
    lSql94.start();
    lSql94.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
    lSql94.finish();
    nl.evlavel.cheyenne.engine.components.Sql lSql95 = this.newSql();
    lSql95.setId("questiontypes_s");
    lSql95.start();
    lSql95.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
    lSql95.finish();
    nl.evlavel.cheyenne.engine.components.Sql lSql96 = this.newSql();
    lSql96.setId("questiontypes_s");
    lSql96.start();
    lSql96.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
    lSql96.finish();
    // Finds the current user's subject again from the user name and stores it as CURR_SUBJECT_ID
    // for INTAKEADDEDIT and XAM_GET_TASKS.
    if (",save,".contains("," + this.getTarget() + ",")) {
      nl.evlavel.cheyenne.engine.components.Sql lSql97 = this.newSql();
      lSql97.setId("stmt_10");
      lSql97.start();
      lSql97.append("/*Haal huidige gebruiker*/\n");
      lSql97.append("SELECT\n");
      lSql97.append("SUBJECT_ID CURR_SUBJECT_ID_S\n");
      lSql97.append("FROM XAM_SUBJECT_USER\n");
      lSql97.addParameters(this.resolve("%cusername%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
      lSql97.append("WHERE SUBJECT_DESCRIPTION = ?\n");
      lSql97.finish();
      nl.evlavel.cheyenne.engine.components.Assign lAssign98 = this.newAssign();
      lAssign98.start();
      lAssign98.assign("CURR_SUBJECT_ID", "" + this.resolve("%CURR_SUBJECT_ID_S%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "");
      lAssign98.assign("FORM_ID", "" + this.resolve("%FORM_ID_F%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "");
      lAssign98.finish();
    }
    // Creates or updates the intake; the intake id from the hidden INTAKE_ID field goes in, and
    // the resulting id comes back in the OUT bind P_INTAKE_ID.
    if (",save,".contains("," + this.getTarget() + ",")) {
      nl.evlavel.cheyenne.engine.components.Sql lSql99 = this.newSql();
      lSql99.start();
      lSql99.append("DECLARE\n");
        lSql99.append("p_intake_id number;\n");
      lSql99.append("BEGIN\n");
        lSql99.addParameters(this.resolve("%INTAKE_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
        lSql99.append("p_intake_id := ?;\n");
        lSql99.addParameters(this.resolve("%P_CONTEXT_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
        lSql99.addParameters(this.resolve("%P_SUBJECT_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
        lSql99.addParameters(this.resolve("%CURR_SUBJECT_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
        // OUT binds name the variable that receives the value; here P_RESULT gets the procedure's
        // result.
        lSql99.addParameters("P_RESULT",nl.evlavel.cheyenne.engine.components.Sql.InOutType.OUT);
      lSql99.append("xam_intakes.INTAKEADDEDIT(p_intake_id,?, ?, ?, NULL,?);\n");
      // P_INTAKE_ID is overwritten with the id returned by the procedure, and every later step in
      // this method binds that value.
      lSql99.addParameters("P_INTAKE_ID",nl.evlavel.cheyenne.engine.components.Sql.InOutType.OUT);
      lSql99.append("? := p_intake_id;\n");
      lSql99.append("END;\n");
      lSql99.finish();
    }
    // Empties the staging table so that only the answers posted in this request are collected and
    // saved below.
    if (",save,".contains("," + this.getTarget() + ",")) {
      nl.evlavel.cheyenne.engine.components.Sql lSql100 = this.newSql();
      lSql100.start();
      lSql100.append("TRUNCATE TABLE XAM_TMP_ANSWER\n");
      lSql100.finish();
    }
    // Stages one row per posted questionnaire entry in XAM_TMP_ANSWER, tying it to the intake id
    // from the step above.
    nl.evlavel.cheyenne.engine.components.Loop lLoop102 = this.newLoop();
    lLoop102.setOver("FORM_F");
    lLoop102.start();
    while (lLoop102.isTrue()) {
      if (",save,".contains("," + this.getTarget() + ",")) {
        nl.evlavel.cheyenne.engine.components.Sql lSql101 = this.newSql();
        lSql101.start();
        lSql101.append("INSERT INTO XAM_TMP_ANSWER\n");
        lSql101.append("(INTAKE_ID, ANSWER, ANSWER_ELSE, SET_SEQUENCE, QUESTION_ID)\n");
        lSql101.append("(SELECT\n");
        lSql101.addParameters(this.resolve("%P_INTAKE_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
        lSql101.append("?,\n");
        // The posted value is cut to 256 characters and passed with position 1 and separator '^^'
        // to list_element for ANSWER, the separator used when building query option values such as
        // '7^^Red'.
        lSql101.addParameters(this.resolve("%%FORM_F%%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
        lSql101.append("list_element(substr(?,1,256), 1,'^^'),\n");
        // ANSWER_ELSE takes the typed else text when there is one, otherwise the second '^^'
        // element of the posted value.
        lSql101.addParameters(this.resolve("%%FORM_F%_else%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
        lSql101.append("nvl(substr(?,1,256),\n");
        lSql101.addParameters(this.resolve("%%FORM_F%%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
        lSql101.append("list_element(substr(?,1,256), 2,'^^')),\n");
        // The ordergroup value posted for the entry becomes SET_SEQUENCE.
        lSql101.addParameters(this.resolve("%%FORM_F%_ordergroup%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
        lSql101.append("?,\n");
        // The question id is the part of the entry key before the first '_': key '42_3' gives 42
        // and key '42' gives 42.
        lSql101.append("CASE\n");
        lSql101.addParameters(this.resolve("%FORM_F%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
        lSql101.append("WHEN INSTR(?, '_') != 0 then\n");
        lSql101.addParameters(this.resolve("%FORM_F%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
        lSql101.addParameters(this.resolve("%FORM_F%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
        lSql101.append("TO_NUMBER(SUBSTR(?, 1, INSTR(?, '_')-1))\n");
        lSql101.append("else\n");
        lSql101.addParameters(this.resolve("%FORM_F%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
        lSql101.append("TO_NUMBER(?)\n");
        lSql101.append("END\n");
        // Entries whose key contains '#templateid' produce no row, because the SELECT FROM DUAL
        // returns nothing for them.
        lSql101.addParameters(this.resolve("%FORM_F%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
        lSql101.append("FROM DUAL WHERE INSTR(?,'#templateid') = 0 )\n");
        lSql101.finish();
      }
    }
    lLoop102.finish();
    // Copies the staged rows into a DIALOG_ANSWER_T collection and saves them in one save_intake
    // call. A result above 0 rolls back and returns 'error'; a null intake id skips the save,
    // leaves p_result null, and since null > 0 is not true it returns ''.
    if (",save,".contains("," + this.getTarget() + ",")) {
      nl.evlavel.cheyenne.engine.components.Sql lSql103 = this.newSql();
      lSql103.setId("IntakeShow_05");
      lSql103.start();
      lSql103.append("DECLARE\n");
      lSql103.append("p_answer XAM_intakes.DIALOG_ANSWER_T := XAM_intakes.DIALOG_ANSWER_T();\n");
      lSql103.append("p_result NUMBER;\n");
      lSql103.append("p_intake_id NUMBER;\n");
      lSql103.append("p_return varchar2(100);\n");
      lSql103.append("BEGIN\n");
        lSql103.addParameters(this.resolve("%P_INTAKE_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
        lSql103.append("p_intake_id := to_number(?);\n");
      lSql103.append("if p_intake_id is not null then\n");
      lSql103.append("for qa in (select intake_id, answer, answer_else, set_sequence,question_id from xam_tmp_answer) loop\n");
      lSql103.append("p_answer.EXTEND;\n");
      lSql103.append("p_answer(p_answer.LAST).INTAKE_ID := qa.intake_id;\n");
      lSql103.append("p_answer(p_answer.LAST).ANSWER := qa.answer;\n");
      lSql103.append("p_answer(p_answer.LAST).ANSWER_ELSE := qa.answer_else;\n");
      lSql103.append("p_answer(p_answer.LAST).SET_SEQUENCE := qa.set_sequence;\n");
      lSql103.append("p_answer(p_answer.LAST).QUESTION_ID := qa.question_id;\n");
      lSql103.append("end loop;\n");
      lSql103.append("xam_intakes.save_intake(p_answer, 'DD-MM-YYYY', p_result);\n");
      lSql103.append("end if;\n");
      lSql103.append("IF p_result > 0 then\n");
      lSql103.append("ROLLBACK;\n");
        lSql103.append("p_return := 'error';\n");
      lSql103.append("else\n");
        lSql103.append("p_return := '';\n");
      lSql103.append("END IF;\n");
      lSql103.addParameters("P_RETURN",nl.evlavel.cheyenne.engine.components.Sql.InOutType.OUT);
      lSql103.append("? := p_return;\n");
      lSql103.append("COMMIT;\n");
      lSql103.append("END;\n");
      lSql103.finish();
    }
    // Lists this intake's text and assessment answers with the form key of each: question 42 in
    // set sequence 3 gives '42_3', and without a sequence just '42', the same key format parsed
    // above.
    if (",save,".contains("," + this.getTarget() + ",")) {
      nl.evlavel.cheyenne.engine.components.Sql lSql104 = this.newSql();
      lSql104.setId("files");
      lSql104.start();
      lSql104.append("SELECT\n");
      lSql104.append("INTAKE_ANSWER_ID \"FILE_NAME\",\n");
      lSql104.append("NVL2(SET_SEQUENCE, QUESTION_ID || '_' || SET_SEQUENCE, QUESTION_ID) \"TEXT_FIELD\"\n");
      lSql104.append("FROM XAM_INTAKE_ANSWER\n");
      lSql104.addParameters(this.resolve("%P_INTAKE_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
      lSql104.append("WHERE INTAKE_ID = ?\n");
      lSql104.addParameters(this.resolve("%QT_TEXT%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
      lSql104.addParameters(this.resolve("%QT_ASSESSMENT%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
      lSql104.append("AND (QUESTIONTYPE_ID = ? OR QUESTIONTYPE_ID = ?)\n");
      lSql104.finish();
    }
    // Saves each text or assessment answer to '<intake answer id>_xam_intake_answer', taking the
    // posted value of the field named by TEXT_FIELD.
    nl.evlavel.cheyenne.engine.components.Loop lLoop106 = this.newLoop();
    lLoop106.setOver("files");
    lLoop106.start();
    while (lLoop106.isTrue()) {
      if (",save,".contains("," + this.getTarget() + ",")) {
        nl.evlavel.cheyenne.engine.components.Textfile lTextfile105 = this.newTextfile();
        lTextfile105.setFilename("" + this.resolve("%FILE_NAME%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "_xam_intake_answer");
        lTextfile105.setAction("save");
        lTextfile105.start();
        lTextfile105.setData("" + this.resolve("%%TEXT_FIELD%%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "");
        lTextfile105.finish();
      }
    }
    lLoop106.finish();
    // Lists only the assessment answers, for the '_clean' and '_comment' files below.
    if (",save,".contains("," + this.getTarget() + ",")) {
      nl.evlavel.cheyenne.engine.components.Sql lSql107 = this.newSql();
      lSql107.setId("assess");
      lSql107.start();
      lSql107.append("SELECT\n");
      lSql107.append("INTAKE_ANSWER_ID \"ASSESS_FILENAME\",\n");
      lSql107.append("NVL2(SET_SEQUENCE,QUESTION_ID || '_' || SET_SEQUENCE, QUESTION_ID) \"ASSESS_TEXT_FIELD\"\n");
      lSql107.append("FROM XAM_INTAKE_ANSWER\n");
      lSql107.addParameters(this.resolve("%P_INTAKE_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
      lSql107.append("WHERE INTAKE_ID = ?\n");
      lSql107.addParameters(this.resolve("%QT_ASSESSMENT%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
      lSql107.append("AND QUESTIONTYPE_ID = ?\n");
      lSql107.finish();
    }
    nl.evlavel.cheyenne.engine.components.Loop lLoop109 = this.newLoop();
    lLoop109.setOver("assess");
    lLoop109.start();
    while (lLoop109.isTrue()) {
      if (",save,".contains("," + this.getTarget() + ",")) {
        nl.evlavel.cheyenne.engine.components.Textfile lTextfile108 = this.newTextfile();
        lTextfile108.setFilename("" + this.resolve("%ASSESS_FILENAME%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "_xam_intake_answer_clean");
        lTextfile108.setAction("save");
        lTextfile108.start();
        lTextfile108.setData("" + this.resolve("%%ASSESS_TEXT_FIELD%%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "");
        lTextfile108.finish();
      }
    }
    lLoop109.finish();
    // Writes the comment file of each assessment answer with the value resolved from %empty%.
    nl.evlavel.cheyenne.engine.components.Loop lLoop111 = this.newLoop();
    lLoop111.setOver("assess");
    lLoop111.start();
    while (lLoop111.isTrue()) {
      if (",save,".contains("," + this.getTarget() + ",")) {
        nl.evlavel.cheyenne.engine.components.Textfile lTextfile110 = this.newTextfile();
        lTextfile110.setFilename("" + this.resolve("%ASSESS_FILENAME%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "_xam_intake_answer_comment");
        lTextfile110.setAction("save");
        lTextfile110.start();
        lTextfile110.setData("" + this.resolve("%empty%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "");
        lTextfile110.finish();
      }
    }
    lLoop111.finish();
    // Sets target to P_RETURN from the save block, with the current target passed as the default
    // for when it resolves empty.
    nl.evlavel.cheyenne.engine.components.Assign lAssign112 = this.newAssign();
    lAssign112.setDefault("" + this.resolve("%target%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "");
    lAssign112.start();
    lAssign112.assign("target", "" + this.resolve("%P_RETURN%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "");
    lAssign112.finish();
    // A failed save ('error') redirects back to this dialog with the subject and next URL
    // URL-escaped, skipping the rule, task and redirect steps below.
    if (",error,".contains("," + this.getTarget() + ",")) {
      nl.evlavel.cheyenne.engine.components.Redirect lRedirect113 = this.newRedirect();
      lRedirect113.start();
      lRedirect113.append("cddid=" + this.resolve("%cddid%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.URL) + "&P_OBJ_ID=" + this.resolve("%P_SUBJECT_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.URL) + "&NEXTURL=" + this.resolve("%NEXTURL_F%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.URL) + "");
      lRedirect113.finish();
      return;
    }
    // Evaluates the rules for the saved intake with intake, subject, sequence and task ids; the
    // result comes back in P_RESULT.
    if (",save,".contains("," + this.getTarget() + ",")) {
      nl.evlavel.cheyenne.engine.components.Sql lSql114 = this.newSql();
      lSql114.setId("IntakeShow_06");
      lSql114.start();
      lSql114.append("BEGIN\n");
      lSql114.addParameters(this.resolve("%P_INTAKE_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
      lSql114.addParameters(this.resolve("%P_SUBJECT_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
      lSql114.addParameters(this.resolve("%SEQUENCE_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
      lSql114.addParameters(this.resolve("%TASK_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
      lSql114.addParameters("P_RESULT",nl.evlavel.cheyenne.engine.components.Sql.InOutType.OUT);
      lSql114.append("XAM_RULES.evaluate(?,?,?, ?, ?);\n");
      lSql114.append("END;\n");
      lSql114.finish();
    }
    // With a task id set, removes the task's parameters before the task itself inside one block.
    if (!this.resolve("%TASK_ID%").equals("") && ",save,".contains("," + this.getTarget() + ",")) {
      nl.evlavel.cheyenne.engine.components.Sql lSql115 = this.newSql();
      lSql115.setId("IntakeShow_07");
      lSql115.start();
      lSql115.addParameters(this.resolve("%TASK_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
      lSql115.append("BEGIN DELETE FROM XAM_TASK_PARAM WHERE TASK_ID = ?; DELETE\n");
      lSql115.addParameters(this.resolve("%TASK_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
      lSql115.append("FROM XAM_TASK WHERE TASK_ID = ?;\n");
      lSql115.append("END;\n");
      lSql115.finish();
    }
    // Picks where to go next: any open task from XAM_GET_TASKS gives 'LOAD_SPLIT', none with a
    // next URL gives 'LOAD_CUSTOM_URL', and otherwise 'LOAD_XAM_URL'.
    if (",save,".contains("," + this.getTarget() + ",")) {
      nl.evlavel.cheyenne.engine.components.Sql lSql116 = this.newSql();
      lSql116.start();
      lSql116.append("/*set lock for redirect */\n");
      lSql116.append("SELECT\n");
      lSql116.append("CASE\n");
      lSql116.append("WHEN COUNT(*) > 0 then 'LOAD_SPLIT'\n");
      lSql116.addParameters(this.resolve("%NEXTURL_F%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
      lSql116.append("WHEN COUNT(*) = 0 AND ? IS NOT NULL then 'LOAD_CUSTOM_URL'\n");
      lSql116.append("else 'LOAD_XAM_URL'\n");
      lSql116.append("END \"NEXT_TARGET\"\n");
      lSql116.addParameters(this.resolve("%SUBJECT_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
      lSql116.addParameters(this.resolve("%CURR_SUBJECT_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
      lSql116.addParameters(this.resolve("%SEQUENCE_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
      lSql116.addParameters(this.resolve("%P_INTAKE_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE),nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
      lSql116.append("FROM TABLE(XAM_GET_TASKS(?,?,?,?))\n");
      lSql116.finish();
    }
    // Stores the chosen next step as target, with 'LOAD_XAM_URL' passed as the default.
    if (",save,".contains("," + this.getTarget() + ",")) {
      nl.evlavel.cheyenne.engine.components.Assign lAssign117 = this.newAssign();
      lAssign117.setDefault("LOAD_XAM_URL");
      lAssign117.start();
      lAssign117.assign("target", "" + this.resolve("%NEXT_TARGET%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "");
      lAssign117.finish();
    }
    // Reached after back, error and save paths have been handled above; ends the dialog stream.
    nl.evlavel.cheyenne.engine.components.Redirect lRedirect118 = this.newRedirect();
    lRedirect118.start();
    lRedirect118.append("cddid=endstream");
    lRedirect118.finish();
  }

  /**
   * Column index into cTranslations, set at the start of each section.
   */
  private int iLanguageIdx;
  /**
   * Role list from the "role" annotation, read again in each section before the role check.
   */
  private String iAuthRoles;

  private static Logger log4j = nl.zenvaro.util.Log4jUtil.createLogger();
  /**
   * Language codes whose positions line up with the columns of cTranslations; position 0 is null.
   */
  private static final String[] cLanguages = new String[] {
    null,
    "nl",
    "en"
  }
  ;
  /**
   * One row per text: caption, save label, back label. Column 0 holds a key and columns 1 and 2
   * the texts for the codes at the same positions in cLanguages.
   */
  private static final String[][] cTranslations = new String[][] {
    {
      "XAMIntakeForm.cap",
      "Vragenlijst",
      "Intake"
    },
    {
      "Save.cmd",
      "Opslaan",
      "Save"
    },
    {
      "Cancel.cmd",
      "Annuleer",
      "Cancel"
    }
  }
  ;
}
