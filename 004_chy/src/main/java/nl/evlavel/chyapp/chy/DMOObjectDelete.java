/*
 * Shows one object's details, forms, relations and documents, and asks the user to confirm before
 * the object is deleted. loadSection runs queries and assignments that fill variables read back as
 * %NAME% and named result sets such as "listforms" and "<MODELFORM_ID>_formvalues". dialogSection
 * prints an XML dialog by looping over those sets, so it relies on loadSection having built them
 * first. submitSection reads the posted CONFIRM field and the clicked target, calls the delete
 * procedure, and redirects. Each section first checks the active role against the "role"
 * annotation and picks a translation column from the shared language tables.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.evlavel.cheyenne.engine.components.Sql.InOutType;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class DMOObjectDelete extends Dialog {

  /* (non-Javadoc)
   * @see nl.evlavel.cheyenne.engine.Dialog#initialize()
   */
  protected void initialize() {
    setLegacyMode(false);
  }
  /**
   * Column index into cTranslations, recomputed from cLanguages at the start of every section
   * before any translated text is printed.
   */
  private int iLanguageIdx;
  /**
   * Comma-separated role list from the "role" annotation, reloaded in each section; null means no
   * role check is made.
   */
  private String iAuthRoles;
  private static Logger log4j = Log4jUtil.createLogger();

  /**
   * Gathers every value the dialog needs, one step after another, because later steps resolve
   * variables that earlier queries set: DEFAULT_DOCUMENT_ID gates the default-document query, and
   * each listforms or listrelations row drives its own per-row query.
   */
  protected void loadSection() {
    // The role is matched by wrapping both sides in commas so only whole entries count: roles
    // "admin,editor" with role "editor" gives ",admin,editor," containing ",editor,", which
    // passes, while role "edit" looks for ",edit," and is refused. An empty or null role is
    // refused before the list is checked.
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if (lRole == null || lRole.equals("")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      } else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }
    iLanguageIdx = getLanguageIdx(cLanguages);
    {
      // ctxP_OBJ_ID is given as the default for P_OBJ_ID. This must run before lAssign2, which
      // overwrites ctxP_OBJ_ID with the current P_OBJ_ID.
      Assign lAssign1 = newAssign();
      lAssign1.setDefault("" + resolve("%ctxP_OBJ_ID%", ESCAPING.NONE) + "");
      lAssign1.start();
      lAssign1.assign("P_OBJ_ID", "" + resolve("%P_OBJ_ID%", ESCAPING.NONE) + "");
      lAssign1.finish();
    }
    {
      // Copies the object ID into session scope as ctxP_OBJ_ID, which is the same variable
      // lAssign1 reads as its default.
      Assign lAssign2 = newAssign();
      lAssign2.setScope("session");
      lAssign2.start();
      lAssign2.assign("ctxP_OBJ_ID", "" + resolve("%P_OBJ_ID%", ESCAPING.NONE) + "");
      lAssign2.finish();
    }
    {
      // P_MOD_ID is assigned in flash scope, with ctxP_MOD_ID as its default value.
      Assign lAssign3 = newAssign();
      lAssign3.setScope("flash");
      lAssign3.setDefault("" + resolve("%ctxP_MOD_ID%", ESCAPING.NONE) + "");
      lAssign3.start();
      lAssign3.assign("P_MOD_ID", "" + resolve("%P_MOD_ID%", ESCAPING.NONE) + "");
      lAssign3.finish();
    }
    // LOCK_JOBKAART becomes "true" for every model ID except "1268", compared as exact text.
    if (!resolve("%P_MOD_ID%").equals("1268")) {
      Assign lAssign4 = newAssign();
      lAssign4.start();
      lAssign4.assign("LOCK_JOBKAART", "true");
      lAssign4.finish();
    }

    {
      // One row from objectbyid for this object and user. Each DECODE turns a permission count of
      // 0 into the lock flag 'true' and any other value into 'false'; perm_edit 0, for example,
      // gives acl_lock_edit 'true'. The two parameters bind to the two "?" in order: object ID
      // first, then user ID.
      Sql lSql5 = newSql();
      lSql5.start();
      lSql5.append("SELECT\n");
      lSql5.append("OBJECT_NAME,\n");
      lSql5.append("DEFAULT_DOCUMENT_ID,\n");
      lSql5.append("DECODE (perm_view, 0, 'true', 'false') acl_lock_view,\n");
      lSql5.append("DECODE (perm_add, 0, 'true', 'false') acl_lock_add,\n");
      lSql5.append("DECODE (perm_edit, 0, 'true', 'false') acl_lock_edit,\n");
      lSql5.append("DECODE (perm_delete, 0, 'true', 'false') acl_lock_delete,\n");
      lSql5.append("DECODE (perm_copy, 0, 'true', 'false') acl_lock_copy,\n");
      lSql5.append("DECODE (perm_move, 0, 'true', 'false') acl_lock_move,\n");
      lSql5.append("DECODE (perm_permission, 0, 'true', 'false') acl_lock_permission,\n");
      lSql5.append("DECODE (perm_document, 0, 'true', 'false') acl_lock_document\n");
      lSql5.addParameters(resolve("%P_OBJ_ID%", ESCAPING.NONE), InOutType.IN);
      lSql5.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), InOutType.IN);
      lSql5.append("FROM TABLE(DMO_OBJECTS.objectbyid(?, ?))\n");
      lSql5.finish();
    }

    {
      // Runs only when the previous query returned a default document ID. Its columns get DEFAULT_
      // aliases, which keep them apart from the DOC_ID, NAME, CONTENTTYPE, WIDTH and HEIGHT
      // columns that listdocuments later returns.
      if (!resolve("%DEFAULT_DOCUMENT_ID%").equals("")) {
        Sql lSql6 = newSql();
        lSql6.start();
        lSql6.append("SELECT\n");
        lSql6.append("DOC_ID DEFAULT_DOC_ID,\n");
        lSql6.append("NAME DEFAULT_NAME,\n");
        lSql6.append("CONTENTTYPE DEFAULT_CONTENTTYPE,\n");
        lSql6.append("WIDTH DEFAULT_WIDTH,\n");
        lSql6.append("HEIGHT DEFAULT_HEIGHT\n");
        lSql6.addParameters(resolve("%DEFAULT_DOCUMENT_ID%", ESCAPING.NONE), InOutType.IN);
        lSql6.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), InOutType.IN);
        lSql6.append("FROM TABLE(DMO_DOCUMENTS.documentbyid(?, ?))\n");
        lSql6.finish();

        // The default document ID is copied into flash scope, but only when one was found.
        Assign lAssign7 = newAssign();
        lAssign7.setScope("flash");
        lAssign7.start();
        lAssign7.assign("DEFAULT_DOCUMENT_ID", "" + resolve("%DEFAULT_DOCUMENT_ID%", ESCAPING.NONE) + "");
        lAssign7.finish();
      }
    }
    {
      // MODEL_NAME fetched here becomes the first part of the dialog title.
      Sql lSql8 = newSql();
      lSql8.start();
      lSql8.append("SELECT\n");
      lSql8.append("MODEL_ID,\n");
      lSql8.append("MODEL_NAME\n");
      lSql8.addParameters(resolve("%P_MOD_ID%", ESCAPING.NONE), InOutType.IN);
      lSql8.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), InOutType.IN);
      lSql8.append("FROM TABLE(DMO_MODELS.MODELBYID(?, ?))\n");
      lSql8.finish();
    }

    {
      // The id "listattrs" names this result set so the label loop in dialogSection can iterate
      // it.
      Sql lSql9 = newSql();
      lSql9.setId("listattrs");
      lSql9.start();
      lSql9.addParameters(resolve("%P_OBJ_ID%", ESCAPING.NONE), InOutType.IN);
      lSql9.append("select question_id, attr_label, attr_value from table(dmo_objects.objectattrs(?))\n");
      lSql9.finish();
    }

    {
      // rownum=1 keeps only the first attribute row, so M_OBJ_NAME holds the first attribute value
      // and is used in the dialog title after the model name; if the object has no attributes, no
      // row is returned.
      Sql lSql10 = newSql();
      lSql10.start();
      lSql10.addParameters(resolve("%P_OBJ_ID%", ESCAPING.NONE), InOutType.IN);
      lSql10
              .append("select m_obj_name, rnum from (select attr_value m_obj_name, rownum rnum from table(dmo_objects.objectattrs(?))) where rownum=1\n");
      lSql10.finish();
    }
    {
      // listforms is ordered by MODELFORM_ORDER. The same order drives both the lock loop below
      // and the form tables printed in dialogSection.
      Sql lSql11 = newSql();
      lSql11.setId("listforms");
      lSql11.start();
      lSql11.append("SELECT\n");
      lSql11.append("MODELFORM_ID,\n");
      lSql11.append("MODELFORM_ORDER,\n");
      lSql11.append("FORM_ID,\n");
      lSql11.append("FORM_NAME,\n");
      lSql11.append("MODELFORM_NAME,\n");
      lSql11.append("MAX_OCCURRENCES,\n");
      lSql11.append("ATTR1_VALUE,\n");
      lSql11.append("ATTR2_VALUE,\n");
      lSql11.append("ATTR3_VALUE,\n");
      lSql11.append("ATTR4_VALUE,\n");
      lSql11.append("ATTR5_VALUE\n");
      lSql11.addParameters(resolve("%P_MOD_ID%", ESCAPING.NONE), InOutType.IN);
      lSql11.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), InOutType.IN);
      lSql11.append("FROM TABLE(DMO_MODELS.LISTFORMS(?, ?))\n");
      lSql11.append("ORDER BY MODELFORM_ORDER\n");
      lSql11.finish();
    }

    {
      // For each form row, this loop runs a per-form data query and then works out whether the
      // form has reached its maximum number of entries. Inside the loop, %MODELFORM_ID%, %FORM_ID%
      // and %MAX_OCCURRENCES% resolve to the current row's values.
      Loop lLoop15 = newLoop();
      lLoop15.setOver("listforms");
      lLoop15.start();
      while (lLoop15.isTrue()) {
        Sql lSql12 = newSql();
        // Each result set gets an id built from the row's MODELFORM_ID; ID 42, for example, gives
        // "42_formvalues". This keeps every form's rows separate, so dialogSection can find them
        // again with the same expression.
        lSql12.setId("" + resolve("%MODELFORM_ID%", ESCAPING.NONE) + "_formvalues");
        lSql12.start();
        lSql12.append("SELECT\n");
        lSql12.append("FORM_ID\tOF_FORM_ID,\n");
        lSql12.append("INTAKE_ID,\n");
        lSql12.append("INTAKE_DATE,\n");
        lSql12.append("ATTR1_VALUE OF_VALUE1,\n");
        lSql12.append("ATTR2_VALUE OF_VALUE2,\n");
        lSql12.append("ATTR3_VALUE OF_VALUE3,\n");
        lSql12.append("ATTR4_VALUE OF_VALUE4,\n");
        lSql12.append("ATTR5_VALUE OF_VALUE5,\n");
        // COUNT(*) OVER () puts the total row count for this form on every row, so COUNTALLFORMS
        // can be read from any row.
        lSql12.append("COUNT (*) OVER () COUNTALLFORMS\n");
        lSql12.addParameters(resolve("%P_OBJ_ID%", ESCAPING.NONE), InOutType.IN);
        lSql12.addParameters(resolve("%FORM_ID%", ESCAPING.NONE), InOutType.IN);
        lSql12.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), InOutType.IN);
        lSql12.append("FROM table(dmo_objects.objectformdata(?,?,?))\n");
        lSql12.finish();

        // Sets the lock flag to 'true' when the entry count reaches MAX_OCCURRENCES. LIST_ELEMENT
        // takes the first comma-separated element of the count, and nvl turns an empty value into
        // 0. With 3 entries and a maximum of 3 the result is 'true'. With an empty maximum the
        // limit becomes 0, so any count gives 'true'. The result comes back through the OUT
        // parameter LCK_FORM.
        Sql lSql13 = newSql();
        lSql13.start();
        lSql13.append("DECLARE\n");
        lSql13.append("lckform varchar2(10);\n");
        lSql13.append("BEGIN\n");
        lSql13.addParameters(resolve("%COUNTALLFORMS%", ESCAPING.NONE), InOutType.IN);
        lSql13.addParameters(resolve("%MAX_OCCURRENCES%", ESCAPING.NONE), InOutType.IN);
        lSql13.append("if nvl(TO_NUMBER(LIST_ELEMENT(?, 1, ',')),0) >= nvl(to_number(?),0) then\n");
        lSql13.append("lckform := 'true';\n");
        lSql13.append("else\n");
        lSql13.append("lckform := 'false';\n");
        lSql13.append("end if;\n");
        lSql13.addParameters("LCK_FORM", InOutType.OUT);
        lSql13.append("? := lckform;\n");
        lSql13.append("END;\n");
        lSql13.finish();

        // Stores the flag under a per-form name, for example "42_LCK_FORM". This stops the next
        // loop pass from overwriting it.
        Assign lAssign14 = newAssign();
        lAssign14.start();
        lAssign14.assign("" + resolve("%MODELFORM_ID%", ESCAPING.NONE) + "_LCK_FORM", ""
                + resolve("%LCK_FORM%", ESCAPING.NONE) + "");
        lAssign14.finish();
      }
      lLoop15.finish();
    }
    {
      // listrelations is ordered by relation_order. The relation loop below and the relation
      // tables in dialogSection both use this order.
      Sql lSql16 = newSql();
      lSql16.setId("listrelations");
      lSql16.start();
      lSql16.append("SELECT\n");
      lSql16.append("mr.relation_id,\n");
      lSql16.append("mr.model_related_id,\n");
      lSql16.append("mr.relation_name,\n");
      lSql16.append("mr.form_id,\n");
      lSql16.append("mr.model_occurrences,\n");
      lSql16.append("mr.related_occurrences,\n");
      lSql16.append("mr.reversed,\n");
      lSql16.append("mr.attr1_value HEADER1,\n");
      lSql16.append("mr.attr2_value HEADER2,\n");
      lSql16.append("mr.attr3_value HEADER3,\n");
      lSql16.append("mr.attr4_value HEADER4,\n");
      lSql16.append("mr.attr5_value HEADER5\n");
      lSql16.addParameters(resolve("%P_MOD_ID%", ESCAPING.NONE), InOutType.IN);
      lSql16.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), InOutType.IN);
      lSql16.append("FROM TABLE(DMO_MODELS.listrelations(?, ?)) mr\n");
      lSql16.append("order by mr.relation_order\n");
      lSql16.finish();
    }

    {
      Loop lLoop20 = newLoop();
      lLoop20.setOver("listrelations");
      lLoop20.start();
      while (lLoop20.isTrue()) {
        {
          // Collects the objects linked through the current relation in both directions. The first
          // half finds rows where this object is OBJ_ID and shows the obj_rel_id side; the second
          // half finds rows where it is obj_rel_id and shows the OBJ_ID side. UNION removes
          // duplicate rows, and ORDER BY 3 sorts on ATTR1_VALUE, which falls back to OBJECT_NAME
          // when it is null.
          Sql lSql17 = newSql();
          lSql17.setId("" + resolve("%RELATION_ID%", ESCAPING.NONE) + "_relationvalues");
          lSql17.start();
          lSql17.append("SELECT\n");
          lSql17.append("o.OBJECT_ID,\n");
          lSql17.append("oo.oo_id,\n");
          lSql17.append("nvl(ATTR1_VALUE,OBJECT_NAME) ATTR1_VALUE,\n");
          lSql17.append("ATTR2_VALUE,\n");
          lSql17.append("ATTR3_VALUE,\n");
          lSql17.append("ATTR4_VALUE,\n");
          lSql17.append("ATTR5_VALUE,\n");
          // Each addParameters call comes just before the text that holds its "?". In each half
          // the binding order is therefore form ID, user ID, object ID, relation ID.
          lSql17.addParameters(resolve("%FORM_ID%", ESCAPING.NONE), InOutType.IN);
          // INTAKE_ID is the highest intake whose subject has type 'OBJECTRELATION' and whose
          // ext_id is this relation row's oo_id, limited to the relation's form.
          lSql17
                  .append("(SELECT max(INTAKE_ID) FROM XAM_INTAKE i, XAM_SUBJECT s, XAM_FORM f WHERE i.context_id = f.context_id and i.SUBJECT_ID = s.subject_id and s.ext_id = oo.oo_id and s.type = 'OBJECTRELATION' and f.form_id = ?) INTAKE_ID,\n");
          // The analytic count is worked out inside this half of the union only, not across both
          // halves.
          lSql17.append("COUNT (*) OVER () COUNTALLRELATIONS\n");
          lSql17.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), InOutType.IN);
          lSql17
                  .append("FROM DMO_OBJECTOBJECT oo, TABLE(DMO_OBJECTS.objectbyid(oo.obj_rel_id, cast(? as number))) o\n");
          lSql17.addParameters(resolve("%P_OBJ_ID%", ESCAPING.NONE), InOutType.IN);
          lSql17.append("WHERE oo.OBJ_ID = ?\n");
          lSql17.addParameters(resolve("%RELATION_ID%", ESCAPING.NONE), InOutType.IN);
          lSql17.append("and oo.mm_id = ?\n");
          lSql17.append("union\n");
          lSql17.append("SELECT\n");
          lSql17.append("o.OBJECT_ID,\n");
          lSql17.append("oo.oo_id,\n");
          lSql17.append("nvl(ATTR1_VALUE,OBJECT_NAME) ATTR1_VALUE,\n");
          lSql17.append("ATTR2_VALUE,\n");
          lSql17.append("ATTR3_VALUE,\n");
          lSql17.append("ATTR4_VALUE,\n");
          lSql17.append("ATTR5_VALUE,\n");
          lSql17.addParameters(resolve("%FORM_ID%", ESCAPING.NONE), InOutType.IN);
          lSql17
                  .append("(SELECT max(INTAKE_ID) FROM XAM_INTAKE i, XAM_SUBJECT s, XAM_FORM f WHERE i.context_id = f.context_id and i.SUBJECT_ID = s.subject_id and s.ext_id = oo.oo_id and s.type = 'OBJECTRELATION' and f.form_id = ?) INTAKE_ID,\n");
          lSql17.append("COUNT (*) OVER () COUNTALLRELATIONS\n");
          lSql17.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), InOutType.IN);
          lSql17.append("FROM DMO_OBJECTOBJECT oo, TABLE(DMO_OBJECTS.objectbyid(oo.OBJ_ID, cast(? as number))) o\n");
          lSql17.addParameters(resolve("%P_OBJ_ID%", ESCAPING.NONE), InOutType.IN);
          lSql17.append("WHERE oo.obj_rel_id = ?\n");
          lSql17.addParameters(resolve("%RELATION_ID%", ESCAPING.NONE), InOutType.IN);
          lSql17.append("and oo.mm_id = ?\n");
          lSql17.append("ORDER BY 3\n");
          lSql17.finish();
        }
        {
          // The relation is locked only when MODEL_OCCURRENCES is above 0 and the relation count
          // has reached it. With 2 relations and a limit of 2 the result is 'true'. A limit of 0
          // or an empty limit always gives 'false', which differs from the form lock, where an
          // empty maximum locks.
          Sql lSql18 = newSql();
          lSql18.start();
          lSql18.append("DECLARE\n");
          lSql18.append("lckrelation varchar2(10);\n");
          lSql18.append("numrelations number;\n");
          lSql18.append("maxoccurrences number;\n");
          lSql18.append("BEGIN\n");
          lSql18.addParameters(resolve("%COUNTALLRELATIONS%", ESCAPING.NONE), InOutType.IN);
          lSql18.append("numrelations := to_number(nvl(TO_NUMBER(LIST_ELEMENT(?, 1, ',')),0));\n");
          lSql18.addParameters(resolve("%MODEL_OCCURRENCES%", ESCAPING.NONE), InOutType.IN);
          lSql18.append("maxoccurrences := to_number(nvl(to_number(?),0));\n");
          lSql18.append("if maxoccurrences > 0 and numrelations >= maxoccurrences then\n");
          lSql18.append("lckrelation := 'true';\n");
          lSql18.append("else\n");
          lSql18.append("lckrelation := 'false';\n");
          lSql18.append("end if;\n");
          lSql18.addParameters("LCK_RELATION", InOutType.OUT);
          lSql18.append("? := lckrelation;\n");
          lSql18.append("END;\n");
          lSql18.finish();
        }

        {
          // Stored per relation, for example "7_LCK_RELATION" for relation ID 7. This is needed
          // because LCK_RELATION itself is overwritten on every loop pass.
          Assign lAssign19 = newAssign();
          lAssign19.start();
          lAssign19.assign("" + resolve("%RELATION_ID%", ESCAPING.NONE) + "_LCK_RELATION", ""
                  + resolve("%LCK_RELATION%", ESCAPING.NONE) + "");
          lAssign19.finish();
        }
      }
      lLoop20.finish();
    }
    {
      // The documents attached to this object are listed newest first by CREATE_DATE and read by
      // the document table in dialogSection.
      Sql lSql21 = newSql();
      lSql21.setId("listdocuments");
      lSql21.start();
      lSql21.append("SELECT\n");
      lSql21.append("DOC_ID,\n");
      lSql21.append("TITLE,\n");
      lSql21.append("NAME,\n");
      lSql21.append("CONTENTTYPE,\n");
      lSql21.append("WIDTH,\n");
      lSql21.append("HEIGHT\n");
      lSql21.addParameters(resolve("%P_OBJ_ID%", ESCAPING.NONE), InOutType.IN);
      lSql21.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), InOutType.IN);
      lSql21.append("FROM TABLE(DMO_DOCUMENTS.documentsbyentity(?, ?))\n");
      lSql21.append("ORDER BY CREATE_DATE DESC\n");
      lSql21.finish();
    }
  }// closing block loadSection

  /**
   * Writes the confirmation dialog as XML from the variables and named result sets built by
   * loadSection. It runs the same role check before anything is printed.
   */
  protected void dialogSection() {
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if (lRole == null || lRole.equals("")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      } else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }
    iLanguageIdx = getLanguageIdx(cLanguages);
    print("<diag revision=\"$Revision: 1.4 $\" name=\"");
    print(resolve("%MODEL_NAME%"));
    print(": ");
    print(resolve("%M_OBJ_NAME%"));
    print("\" klantlogo=\"");
    print(resolve("%COMM_LOGO%"));
    print("\" id=\"");
    print(resolve("%cddid%"));
    print("\" debug=\"");
    print(resolve("%DD_DIAG_DEBUG%"));
    print("\" css=\"");
    // Two-level lookup: the current cmode value picks which stylesheet variable is used. With
    // cmode "edit", for example, this resolves %edit_CSS%.
    print(resolve("%" + resolve("%cmode%") + "_CSS%"));
    print("\" user=\"");
    print(resolve("%cusername%"));
    print("\" base=\"");
    print(resolve("%DD_PUB_BASE_URL%"));
    print("/\" sub_base=\"");
    print(resolve("%DD_SUB_NAME%"));
    print("\">");

    print("<attrset>");
    // CMD_DELETE is the submit target that submitSection compares against before it calls the
    // delete procedure.
    print("<attr id=\"CMD_DELETE\" fieldtype=\"submit_button\" button_label=\"" + cTranslations[0][iLanguageIdx]
            + "\" fspan=\"1\" class=\"inline\">");
    print("</attr>");

    print("<attr id=\"CMD_UP\" fieldtype=\"hard_url_button\" class=\"inline\" button_label=\""
            + cTranslations[1][iLanguageIdx] + " ");
    print(resolve("%ROOT_MOD_NAME%"));
    print("\" fspan=\"1\">");
    print("<content>");
    // The back button's URL is the DD_URL value followed by "=endstream".
    print(resolve("%DD_URL%"));
    print("=endstream");
    print("</content>");
    print("</attr>");
    print("</attrset>");

    print("<attrset>");

    // These hidden fields post the object, model and process IDs back with the form, so
    // submitSection can resolve them.
    print("<attr fieldtype=\"hidden\" id=\"P_OBJ_ID\">");
    print("<content>");
    print(resolve("%P_OBJ_ID%"));
    print("</content>");
    print("</attr>");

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

    print("</attrset>");
    // DEFAULT_NAME is set only by the default-document query, so the picture box appears only when
    // the object has a default document that the query returned.
    if (!resolve("%DEFAULT_NAME%").equals("")) {
      print("<attrset>");
      print("<attr label=\"" + cTranslations[2][iLanguageIdx]
              + "\" lalign=\"right\" fieldtype=\"picturebox\" width=\"");
      print(resolve("%DEFAULT_WIDTH%"));
      print("\" height=\"");
      print(resolve("%DEFAULT_HEIGHT%"));
      print("\">");
      print("<item>");
      // The image URL is the document folder, the file name, the session ID and the document ID.
      print(resolve("%DOCSTORE_FOLDER%"));
      print(resolve("%DEFAULT_NAME%"));
      print("?sid=");
      print(resolve("%SESSIONID%"));
      // "&amp;" because the URL sits inside XML text.
      print("&amp;P_DOC_ID=");
      print(resolve("%DEFAULT_DOC_ID%"));
      print("</item>");
      print("</attr>");
      print("</attrset>");
    }

    {
      // Prints one read-only label per attribute row, using the label both as the field id and as
      // its caption.
      Loop lLoop49 = newLoop();
      lLoop49.setOver("listattrs");
      lLoop49.start();
      while (lLoop49.isTrue()) {
        print("<attrset>");
        print("<attr fieldtype=\"labelfield\" id=\"");
        print(resolve("%ATTR_LABEL%"));
        print("\" label=\"");
        print(resolve("%ATTR_LABEL%"));
        print(":\">");
        print("<content>");
        print(resolve("%ATTR_VALUE%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");
      }
      lLoop49.finish();
    }
    print("<attrset>");
    print("<attr fieldtype=\"thinstripe\" fspan=\"3\">");
    print("</attr>");
    print("</attrset>");

    print("<attrset>");

    // The checkbox posts the value "1" when ticked. submitSection deletes only when CONFIRM
    // resolves to exactly "1".
    print("<attr fieldtype=\"checkbox\" id=\"CONFIRM\" label=\"" + cTranslations[3][iLanguageIdx] + "\">");
    print("<item value=\"1\" label=\"\">");
    print("</item>");
    print("</attr>");
    print("</attrset>");

    print("<attrset>");

    print("<attr fieldtype=\"whitespace\" lspan=\"3\">");
    print("</attr>");
    print("</attrset>");

    print("<attrset>");
    print("<attr fieldtype=\"thinstripe\" fspan=\"3\">");
    print("</attr>");
    print("</attrset>");

    print("<attrset>");
    print("<attr fieldtype=\"label\" id=\"formlabel\" class=\"header\" lspan=\"3\" label=\""
            + cTranslations[4][iLanguageIdx] + "\">");
    print("</attr>");
    print("</attrset>");

    {
      // One table per form, printed in listforms order. Each table's headers come from the form's
      // ATTR1 to ATTR5 values.
      Loop lLoop89 = newLoop();
      lLoop89.setOver("listforms");
      lLoop89.start();
      while (lLoop89.isTrue()) {
        print("<attrset>");
        print("<attr fieldtype=\"label\" id=\"");
        print(resolve("%FORM_NAME%"));
        print("\" class=\"subheader\" lspan=\"3\" label=\"");
        print(resolve("%FORM_NAME%"));
        print("\">");
        print("</attr>");
        print("</attrset>");

        print("<attrset>");

        print("<attr fieldtype=\"table_list\" id=\"F_FORM_ID\" fspan=\"3\">");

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
        {
          Loop lLoop86 = newLoop();
          // Rebuilds the id "<MODELFORM_ID>_formvalues" that loadSection used, so each table lists
          // only that form's entries. Every item's value is its INTAKE_ID.
          lLoop86.setOver("" + resolve("%MODELFORM_ID%") + "_formvalues");
          lLoop86.start();
          while (lLoop86.isTrue()) {
            print("<item value=\"");
            print(resolve("%INTAKE_ID%"));
            print("\">");
            print("<label>");
            print(resolve("%OF_VALUE1%"));
            print("</label>");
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
            print("</item>");
          }
          lLoop86.finish();
        }
        print("</attr>");
        print("</attrset>");

        print("<attrset>");
        print("<attr fieldtype=\"thinstripe\" fspan=\"3\">");
        print("</attr>");
        print("</attrset>");
      }
      lLoop89.finish();
    }
    print("<attrset>");
    print("<attr fieldtype=\"whitespace\" fspan=\"3\">");
    print("</attr>");
    print("</attrset>");

    print("<attrset>");
    print("<attr fieldtype=\"label\" id=\"relationlabel\" class=\"header\" lspan=\"3\" label=\""
            + cTranslations[5][iLanguageIdx] + "\">");
    print("</attr>");
    print("</attrset>");

    {
      // One table per relation, printed in listrelations order, with the HEADER1 to HEADER5
      // columns as headers.
      Loop lLoop122 = newLoop();
      lLoop122.setOver("listrelations");
      lLoop122.start();
      while (lLoop122.isTrue()) {
        print("<attrset>");
        print("<attr fieldtype=\"label\" id=\"");
        print(resolve("%RELATION_NAME%"));
        print("\" class=\"subheader\" lspan=\"2\" label=\"");
        print(resolve("%RELATION_NAME%"));
        print("\">");
        print("</attr>");
        print("</attrset>");

        print("<attrset>");

        print("<attr fieldtype=\"table_list\" id=\"F_REL_ID\" fspan=\"3\">");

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
        {
          Loop lLoop119 = newLoop();
          // Picks up the "<RELATION_ID>_relationvalues" set built in loadSection. Every item's
          // value is the oo_id of the link row.
          lLoop119.setOver("" + resolve("%RELATION_ID%") + "_relationvalues");
          lLoop119.start();
          while (lLoop119.isTrue()) {
            print("<item value=\"");
            print(resolve("%OO_ID%"));
            print("\">");

            print("<label>");
            print(resolve("%ATTR1_VALUE%"));
            print("</label>");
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
            print("</item>");
          }
          lLoop119.finish();
        }
        print("</attr>");
        print("</attrset>");

        print("<attrset>");
        print("<attr fieldtype=\"thinstripe\" fspan=\"3\">");
        print("</attr>");
        print("</attrset>");
      }
      lLoop122.finish();
    }
    // The document table is printed only when %DOC_ID% resolves to a non-empty value.
    if (!resolve("%DOC_ID%").equals("")) {
      print("<attrset>");
      print("<attr fieldtype=\"table_list\" fspan=\"3\" id=\"DOC_ID\">");
      print("<header>");
      print("" + cTranslations[6][iLanguageIdx] + "");
      print("</header>");
      print("<header>");
      print("" + cTranslations[7][iLanguageIdx] + "");
      print("</header>");
      {
        Loop lLoop134 = newLoop();
        lLoop134.setOver("listdocuments");
        lLoop134.start();
        while (lLoop134.isTrue()) {
          print("<item value=\"");
          print(resolve("%DOC_ID%"));
          print("\">");
          // Each title links to the stored file, opens in a new window, and carries the session ID
          // and document ID as query parameters.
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
          print("</item>");
        }
        lLoop134.finish();
      }
      print("</attr>");
      print("</attrset>");
    }
    print("</diag>");
  }// closing block dialogSection

  /**
   * Handles the posted form after the same role check. It deletes only when the box is ticked and
   * the delete button was pressed, and otherwise sends the user back to this dialog.
   */
  protected void submitSection() {
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if (lRole == null || lRole.equals("")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      } else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }
    iLanguageIdx = getLanguageIdx(cLanguages);
    if (resolve("%CONFIRM%").equals("1")) {
      // Uses the same comma-wrapping match as the role check, so only a target of exactly
      // "CMD_DELETE" matches. A null target becomes ",null," and does not match.
      if (",CMD_DELETE,".contains("," + getTarget() + ",")) {
        // Calls objectdelete with the object ID, the user ID and a literal 0, and binds the
        // procedure's fourth argument to the OUT variable P_RESULT.
        Sql lSql135 = newSql();
        lSql135.start();
        lSql135.append("BEGIN\n");
        lSql135.addParameters(resolve("%P_OBJ_ID%", ESCAPING.NONE), InOutType.IN);
        lSql135.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), InOutType.IN);
        lSql135.addParameters("P_RESULT", InOutType.OUT);
        lSql135.append("DMO_OBJECTS.objectdelete(?,?,0,?);\n");
        lSql135.append("END;\n");
        lSql135.finish();
      }
      // When CONFIRM is "1", the redirect to "cddid=endstream" happens whether or not the target
      // matched.
      Redirect lRedirect136 = newRedirect();
      lRedirect136.start();
      lRedirect136.append("cddid=endstream");
      lRedirect136.finish();
    } else {
      // Without confirmation, the redirect reopens this dialog. cddid, P_MOD_ID, P_OBJ_ID and
      // cmode are URL-escaped into the query string.
      Redirect lRedirect137 = newRedirect();
      lRedirect137.start();
      lRedirect137.append("cddid=" + resolve("%cddid%", ESCAPING.URL) + "&P_MOD_ID="
              + resolve("%P_MOD_ID%", ESCAPING.URL) + "&P_OBJ_ID=" + resolve("%P_OBJ_ID%", ESCAPING.URL)
              + "&cmode=" + resolve("%cmode%", ESCAPING.URL) + "");
      lRedirect137.finish();
    }
  }// closing block submitSection

  /**
   * Positions match the columns of cTranslations: position 1 "nl" selects the Dutch text and
   * position 2 "en" the English text. Position 0 pairs null with the key column.
   */
  private static final String[] cLanguages = { null, "nl", "en" };

  /**
   * Each row is one text: column 0 holds its key, and columns 1 and 2 hold the Dutch and English
   * wording. The row number is the first index in the dialog code; row 3, for example, is the
   * delete confirmation question.
   */
  private static final String[][] cTranslations = {
          { "DMODelete.btn", "Verwijderen", "Delete", },
          { "DMOOverview.btn", "Overzicht", "List", },
          { "DMOModelImage.lbl", "Model afbeelding", "Model image", },
          { "DMObjectConfirmDelete.lbl", "Weet u zeker dat u dit object wilt verwijderen",
                  "Are you sure you want to delete this object", },
          { "DMOFormLst.lbl", "Formulieren", "Forms", },
          { "DMORelationLst.lbl", "Relaties", "Relations", },
          { "DocumentTitle.lbl", "Titel", "Title", },
          { "DocumentType.lbl", "Type", "Type", }
              };

}// closing class
