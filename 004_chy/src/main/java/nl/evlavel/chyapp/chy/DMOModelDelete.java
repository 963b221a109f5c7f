/*
 * Shows one model with its child models, forms, relations and optional image, and lets the user
 * delete it through a stored database call. loadSection settles P_MOD_ID from the request, the
 * session key ctxP_MOD_ID or the root model, then runs queries whose selected columns are later
 * read as %NAME% variables, and whose named result sets ("listchild", "listmf", "listmr") are
 * walked by loops. dialogSection prints the page as diag XML and offers the delete button only
 * when the object count CNT_OBJECT is "0". submitSection reads the parent id, calls
 * dmo_models.modeldelete and then either moves to the parent in DMOModelManagement or comes back
 * here with an error message passed as FEEDBACK_ERROR.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Each of the three overridden sections (load, dialog, submit) repeats the same role check and
 * language lookup, so none depends on another having run first in the same request.
 */
public class DMOModelDelete extends Dialog {
  
  /**
   * Column index into cTranslations, set at the start of every section from cLanguages; column 0
   * holds the key, 1 the "nl" text and 2 the "en" text.
   */
  private int    iLanguageIdx;
  /**
   * Comma-separated list of roles taken from the "role" annotation; null means the dialog has no
   * role restriction and the check is skipped.
   */
  private String iAuthRoles;
  
  /**
   * One shared logger for all instances, used only to record the current and required roles during
   * the authorization check.
   */
  private static Logger log4j = Log4jUtil.createLogger();
  
  @Override
  protected void initialize() {
    setLegacyMode(false);
  }
  
  @Override
  protected void loadSection() {
    // The role is matched as a whole comma-delimited token: with roles "admin,editor" and role
    // "editor", ",admin,editor," contains ",editor," and passes. A role of "edit" builds ",edit,",
    // which is not found, so the method throws.
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      // An absent or empty role is rejected with its own message before the list match, so an
      // empty role can never match an empty entry such as in "admin,,editor".
      if (lRole==null||lRole.equals("")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      if (("," + iAuthRoles + ",").indexOf("," + lRole + ",")<0) throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
    }  
    // Must run before any cTranslations lookup in the later sections, which all index columns with
    // iLanguageIdx.
    iLanguageIdx = getLanguageIdx(cLanguages);
    
    // #############################################################################################
    // Default values. P_MOD_ID falls back to the session parameter ctxP_MOD_ID and is stored
    // back in the session.
    // #############################################################################################
    this.newAssign().start().assign( "FEEDBACK_OK", "" + resolve( "%FEEDBACK_OK%", Dialog.ESCAPING.NONE ) + "" ).assign( "FEEDBACK_ERROR", "" + resolve( "%FEEDBACK_ERROR%", Dialog.ESCAPING.NONE ) + "" ).finish();
    // LOCK_USERMANAGEMENT is filled from %EXTERNAL_USERMANAGEMENT%, a differently named variable,
    // and both locks are given "true" as their default.
    this.newAssign().setDefault( "true" ).start().assign( "LOCK_LIB", "" + resolve( "%LOCK_LIB%", Dialog.ESCAPING.NONE ) + "" ).assign( "LOCK_USERMANAGEMENT", "" + resolve( "%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE ) + "" ).finish();
    // P_MOD_ID takes the request value, with the session value ctxP_MOD_ID given as the default;
    // the next assign writes the outcome back so a later request without P_MOD_ID reopens the same
    // model.
    this.newAssign().setDefault( "" + resolve( "%ctxP_MOD_ID%", Dialog.ESCAPING.NONE ) + "" ).start().assign( "P_MOD_ID", "" + resolve( "%P_MOD_ID%", Dialog.ESCAPING.NONE ) + "" ).finish();
    // Reads %P_MOD_ID% after the previous assign, so the session receives the value with the
    // fallback already applied.
    this.newAssign().setScope("session").start().assign( "ctxP_MOD_ID", "" + resolve( "%P_MOD_ID%", Dialog.ESCAPING.NONE ) + "" ).finish();
    // -----------------------------------------------------------------------------------------------
    // If the P_MOD_ID is empty - get the ROOT model so we show the top level
    // -----------------------------------------------------------------------------------------------
    if (resolve("%P_MOD_ID%").equals("")) 
    {
      // Asks MODELSBYPARENT for parent 0 with the current user; the columns are aliased ROOT_ID
      // and ROOT_NAME so they do not overwrite the CHILD_ID/CHILD_NAME columns of the later
      // "listchild" query.
      this.newSql().start()
      .append( "SELECT\n" )
      .append( "MODEL_ID\tROOT_ID,\n" )
      .append( "MODEL_NAME\tROOT_NAME\n" )
      .addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE) , Sql.InOutType.IN)
      .append( "FROM DMO_MODELS.MODELSBYPARENT(0, kp_util.sanatizenumber(?))\n" )
      .finish();
      // Copies the root id into P_MOD_ID, so every query below runs against the root model when no
      // model was requested or remembered.
      this.newAssign().start().assign( "P_MOD_ID", "" + resolve( "%ROOT_ID%", Dialog.ESCAPING.NONE ) + "" ).finish();
      // Overwrites the session value stored a few steps earlier, which was still empty at that
      // point.
      this.newAssign().setScope("session").start().assign( "ctxP_MOD_ID", "" + resolve( "%P_MOD_ID%", Dialog.ESCAPING.NONE ) + "" ).finish();
    }
    
    // #############################################################################################
    // Get the model details
    // #############################################################################################
    this.newSql().start()
    .append( "SELECT\n" )
    .append( "MODEL_NAME \"PARENT_MOD_NAME\",\n" )
    .append( "DEFAULT_DOCUMENT_ID,\n" )
    .append( "DECODE (perm_view, 0, 'true', 'false') acl_lock_view,\n" )
    .append( "DECODE (perm_add, 0, 'true', 'false') acl_lock_add,\n" )
    .append( "DECODE (perm_edit, 0, 'true', 'false') acl_lock_edit,\n" )
    .append( "DECODE (perm_delete, 0, 'true', 'false') acl_lock_delete,\n" )
    .append( "DECODE (perm_copy, 0, 'true', 'false') acl_lock_copy,\n" )
    .append( "DECODE (perm_move, 0, 'true', 'false') acl_lock_move,\n" )
    .append( "DECODE (perm_permission, 0, 'true', 'false') acl_lock_permission,\n" )
    .append( "DECODE (perm_document, 0, 'true', 'false') acl_lock_document\n" )
    .addParameters(resolve("%P_MOD_ID%", Dialog.ESCAPING.NONE) , Sql.InOutType.IN)
    .addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE) , Sql.InOutType.IN)
    .append( "FROM DMO_MODELS.MODELBYID( kp_util.sanatizenumber(?),  kp_util.sanatizenumber(?))\n" )
    .finish();
    
    // #############################################################################################
    // The child models
    // #############################################################################################
    this.newSql().setId("listchild").start()
    .append( "SELECT\n" )
    .append( "MODEL_ID\tCHILD_ID,\n" )
    .append( "MODEL_NAME\tCHILD_NAME\n" )
    .addParameters(resolve("%P_MOD_ID%", Dialog.ESCAPING.NONE) , Sql.InOutType.IN)
    .addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE) , Sql.InOutType.IN)
    .append( "FROM DMO_MODELS.MODELSBYPARENT( kp_util.sanatizenumber(?),  kp_util.sanatizenumber(?))\n" )
    .append( "ORDER BY CHILD_NAME\n" )
    .finish();
    
    // #############################################################################################
    // All forms for a model
    // #############################################################################################
    this.newSql().setId("listmf").start()
    .append( "SELECT\n" )
    .append( "MODELFORM_ID,\n" )
    .append( "MODELFORM_ORDER,\n" )
    .append( "FORM_ID,\n" )
    .append( "FORM_NAME,\n" )
    .append( "MODELFORM_NAME,\n" )
    .append( "MAX_OCCURRENCES,\n" )
    .append( "ATTR1_VALUE,\n" )
    .append( "ATTR2_VALUE,\n" )
    .append( "ATTR3_VALUE,\n" )
    .append( "ATTR4_VALUE,\n" )
    .append( "ATTR5_VALUE\n" )
    .addParameters(resolve("%P_MOD_ID%", Dialog.ESCAPING.NONE) , Sql.InOutType.IN)
    .addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE) , Sql.InOutType.IN)
    .append( "FROM DMO_MODELS.LISTFORMS( kp_util.sanatizenumber(?),  kp_util.sanatizenumber(?))\n" )
    .append( "ORDER BY MODELFORM_ORDER\n" )
    .finish();
    
    // #############################################################################################
    // All relations for a model
    // #############################################################################################
    switch (getDatabaseType()) {
      // Both branches select the same nine columns under the same "listmr" id, so the relations
      // loop in dialogSection works with either query; this one wraps each parameter in
      // kp_util.sanatizenumber and uses an ANSI left outer join.
      case 2 : {
        // PostgreSQL syntax
        this.newSql().setId("listmr").start()
        .append( "SELECT\n" )
        .append( "r.RELATION_ID,\n" )
        .append( "r.MODEL_RELATED_ID,\n" )
        .append( "r.RELATION_CODE,\n" )
        .append( "r.MODEL_RELATED_NAME,\n" )
        .append( "r.RELATION_NAME,\n" )
        .append( "r.RELATION_ORDER,\n" )
        .append( "f.FORM_ID,\n" )
        .append( "f.form_name,\n" )
        .append( "r.model_occurrences\n" )
        .addParameters(resolve("%P_MOD_ID%", Dialog.ESCAPING.NONE) , Sql.InOutType.IN)
        .addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE) , Sql.InOutType.IN)
        .append( "FROM DMO_MODELS.LISTRELATIONS(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?)) r\n" )
        .append( "left outer join xam_form f on f.form_id = r.form_id\n" )
        .append( "ORDER BY RELATION_ORDER\n" )
        .finish();
        // Without this break control would fall into the default branch and register a second
        // "listmr" query.
        break;
      }
      // Every database type other than 2 lands here; it reads the function through TABLE(...) and
      // keeps relations without a form through the (+) outer join on xam_form, binding both
      // parameters unwrapped.
      default : {
        this.newSql().setId("listmr").start()
        .append( "SELECT\n" )
        .append( "r.RELATION_ID,\n" )
        .append( "r.MODEL_RELATED_ID,\n" )
        .append( "r.RELATION_CODE,\n" )
        .append( "r.MODEL_RELATED_NAME,\n" )
        .append( "r.RELATION_NAME,\n" )
        .append( "r.RELATION_ORDER,\n" )
        .append( "f.FORM_ID,\n" )
        .append( "f.form_name,\n" )
        .append( "r.model_occurrences\n" )
        .addParameters(resolve("%P_MOD_ID%", Dialog.ESCAPING.NONE) , Sql.InOutType.IN)
        .addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE) , Sql.InOutType.IN)
        .append( "FROM TABLE(DMO_MODELS.LISTRELATIONS(?, ?)) r, xam_form f\n" )
        .append( "where f.form_id (+)= r.form_id\n" )
        .append( "ORDER BY RELATION_ORDER\n" )
        .finish();
        break;
      }
    }
    
    // #############################################################################################
    // Only fetch the model image when the model has a default document
    // #############################################################################################
    if (!resolve("%DEFAULT_DOCUMENT_ID%").equals(""))
    {
      // DEFAULT_DOCUMENT_ID comes from the model details query above, so that query has to run
      // first; without a document, DEFAULT_NAME is never selected and dialogSection offers the
      // add-document button.
      this.newSql().start()
      .append( "SELECT\n" )
      .append( "DOC_ID DEFAULT_DOC_ID,\n" )
      .append( "NAME DEFAULT_NAME,\n" )
      .append( "CONTENTTYPE DEFAULT_CONTENTTYPE,\n" )
      .append( "WIDTH DEFAULT_WIDTH,\n" )
      .append( "HEIGHT DEFAULT_HEIGHT\n" )
      .addParameters(resolve("%DEFAULT_DOCUMENT_ID%", Dialog.ESCAPING.NONE) , Sql.InOutType.IN)
      .addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE) , Sql.InOutType.IN)
      .append( "FROM DMO_DOCUMENTS.documentbyid(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?))\n" )
      .finish();
    }
    
    // #############################################################################################
    // Check for instantiated objects
    // #############################################################################################
    this.newSql().start()
    .append( "SELECT\n" )
    .append( "COUNT(*) CNT_OBJECT\n" )
    .append( "FROM DMO_OBJECT\n" )
    .addParameters(resolve("%P_MOD_ID%", Dialog.ESCAPING.NONE) , Sql.InOutType.IN)
    .append( "WHERE MODEL_ID = kp_util.sanatizenumber(?)\n" )
    .finish();
    
  }
  
  @Override
  protected void dialogSection() {
    // Same role check as in loadSection, repeated because this section can be entered on its own.
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if (lRole==null||lRole.equals("")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      if (("," + iAuthRoles + ",").indexOf("," + lRole + ",")<0) throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
    }  
    // Refreshed here because the translated labels printed below all depend on it.
    iLanguageIdx = getLanguageIdx(cLanguages);
    
    // The dialog title is translation row 0 followed by the model name that the model details
    // query selected as PARENT_MOD_NAME.
    print( "<diag revision=\"$Revision: 1.1 $\" name=\"" + cTranslations[0][iLanguageIdx] + " " + resolve("%PARENT_MOD_NAME%")+ "\" klantlogo=\"" );
    print( resolve("%COMM_LOGO%"));
    print( "\" id=\"" + resolve("%cddid%") + "\" debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\" css=\"");
    // Resolves in two steps: the inner call gives the mode, and the outer one reads the matching
    // CSS variable, e.g. cmode "PRINT" makes it resolve "%PRINT_CSS%".
    print( resolve("%" + resolve("%cmode%") + "_CSS%"));
    print( "\" user=\"");
    print( resolve("%cusername%"));
    print( "\" base=\"");
    print( resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">" );
    
    print( "<attrset id=\"DMOFeedback\"" ); 
    print( " base=\"file:///D:/kp/rubr_src/xam_postgres/dialogs/dmo_incl.xml\">" ); 
    // FEEDBACK_OK and FEEDBACK_ERROR are copied from the request in loadSection; each label is
    // printed only when its text is non-empty, so a plain first visit shows neither.
    if (!resolve("%FEEDBACK_OK%").equals("")) {
      print( "<attr id=\"FDBACK_OK\" fieldtype=\"label\" subtype=\"feedbackoktext\" fspan=\"1\">" );
      print( "<content>" );
      print( resolve("%FEEDBACK_OK%"));
      print( "</content>" );
      print( "</attr>" );
    }
    // submitSection redirects back to this dialog with the error text in FEEDBACK_ERROR, and this
    // block is where that message reaches the user.
    if (!resolve("%FEEDBACK_ERROR%").equals("")) {
      print( "<attr id=\"FDBACK_ERROR\" fieldtype=\"label\" subtype=\"feedbackerrortext\" fspan=\"1\">" );
      print( "<content>" );
      print( resolve("%FEEDBACK_ERROR%"));
      print( "</content>" );
      print( "</attr>" );
    }
    print( "</attrset>" );
    
    // #############################################################################################
    // Delete and close buttons
    // #############################################################################################
    print( "<attrset>" ); 
    // The delete button exists only when CNT_OBJECT is exactly "0"; any other value, an empty one
    // included, prints nothing here and instead shows the has-instances message below.
    if (!resolve("%CNT_OBJECT%").equals("0")) {
    } else {
      // Its lock attribute carries ACL_LOCK_DELETE, which the model details query sets to 'true'
      // when perm_delete is 0, e.g. perm_delete 0 gives lock="true".
      print( "<attr id=\"CMD_DELETE\" fieldtype=\"submit_button\" button_label=\"" + cTranslations[1][iLanguageIdx] + "\" fspan=\"1\" class=\"inline\" lock=\"" );
      print(resolve("%ACL_LOCK_DELETE%"));
      print( "\">" ); 
      print( "</attr>" ); 
    }
    // The close button needs no permission and is always printed, whatever the object count.
    print( "<attr fieldtype=\"hard_url_button\" button_label=\"" + cTranslations[2][iLanguageIdx] + "\" fspan=\"1\" class=\"inline\">" ); 
    print( "<content>" ); 
    // The close link is the dialog URL with "=endstream" appended.
    print( resolve("%DD_URL%") + "=endstream" ); 
    print( "</content>" ); 
    print( "</attr>" ); 
    print( "</attrset>" ); 
    
    // The model still has instantiated objects
    if (!resolve("%CNT_OBJECT%").equals("0")) {
      print( "<attrset>" ); 
      print( "<attr fieldtype=\"feedbackerrortext\" width=\"100%\">" ); 
      print( "<content>" ); 
      print( "" + cTranslations[3][iLanguageIdx] + "" ); 
      print( "</content>" ); 
      print( "</attr>" ); 
      print( "</attrset>" ); 
    }
    
    
    // Empty attrset used only as vertical spacing between sections.
    print( "<attrset>" ); 
    print( "<attr fieldtype=\"whitespace\" lspan=\"2\">" ); 
    print( "</attr>" ); 
    print( "</attrset>" ); 
    
    // #############################################################################################
    // Table with child models
    // #############################################################################################
    print( "<attrset>" ); 
    print( "<attr fieldtype=\"label\" width=\"100%\">" ); 
    print( "<content>" ); 
    print( "" + cTranslations[4][iLanguageIdx] + "" ); 
    print( "</content>" ); 
    print( "</attr>" ); 
    print( "</attrset>" ); 
    
    print( "<attrset>" ); 
    // Each item's value is a child model id under the field id F_MOD_ID, and its label links to
    // DMOModelManagement for that child.
    print( "<attr fieldtype=\"table_list\" id=\"F_MOD_ID\" width=\"100%\">" ); 
    print( "<header>" ); 
    print( "" + cTranslations[5][iLanguageIdx] + "" ); 
    print( "</header>" ); 
    
    // Walks the rows of the "listchild" query registered in loadSection; inside the loop CHILD_ID
    // and CHILD_NAME resolve to the current row, and finish is called once the loop ends.
    Loop lListChild45 = this.newLoop();
    lListChild45.setOver("listchild");
    lListChild45.start();
    while (lListChild45.isTrue())
    {
      print( "<item value=\"" ); 
      print( resolve("%CHILD_ID%") ); 
      print( "\">" ); 
      print( "<label nowrap=\"nowrap\" detailscall=\"" ); 
      // Query-string separators are written as &amp; because this URL sits inside an XML attribute
      // value.
      print( resolve("%DD_URL%") + "=DMOModelManagement&amp;P_MOD_ID=" + resolve("%CHILD_ID%") + "" ); 
      print( "\">" ); 
      print( resolve("%CHILD_NAME%") ); 
      print( "</label>" ); 
      print( "</item>" ); 
    }
    lListChild45.finish();
    
    print( "</attr>" ); 
    print( "</attrset>" ); 
    
    
    print( "<attrset>" ); 
    print( "<attr fieldtype=\"whitespace\" lspan=\"2\">" ); 
    print( "</attr>" ); 
    print( "</attrset>" ); 
    
    // #############################################################################################
    // Table with model forms
    // #############################################################################################
    print( "<attrset>" ); 
    print( "<attr fieldtype=\"label\" lspan=\"1\">" ); 
    print( "<content>" ); 
    print( "" + cTranslations[6][iLanguageIdx] + "" ); 
    print( "</content>" ); 
    print( "</attr>" ); 
    // The add-form button is locked with the same ACL_LOCK_EDIT flag that hides the edit and
    // delete icons in the rows below.
    print( "<attr id=\"newmodelform\" fieldtype=\"hard_url_button\" button_label=\"" + cTranslations[7][iLanguageIdx] + "\" fspan=\"1\" lock=\"" ); 
    print(resolve("%ACL_LOCK_EDIT%"));
    print( "\">" ); 
    print( "<content target=\"kpwindowoverlay\">" ); 
    print( resolve("%DD_URL%") + "=DMOModelFormAddEdit&amp;P_MOD_ID=" + resolve("%P_MOD_ID%") + "" ); 
    print( "</content>" ); 
    print( "</attr>" ); 
    print( "</attrset>" ); 
    
    print( "<attrset>" ); 
    print( "<attr fieldtype=\"table_list\" id=\"LIST_FORMS\" width=\"100%\">" ); 
    print( "<header>" ); 
    print( "" + cTranslations[8][iLanguageIdx] + "" ); 
    print( "</header>" ); 
    print( "<header>" ); 
    print( "" + cTranslations[9][iLanguageIdx] + "" ); 
    print( "</header>" ); 
    print( "<header>" ); 
    print( "" + cTranslations[10][iLanguageIdx] + "" ); 
    print( "</header>" ); 
    print( "<header lalign=\"right\">" ); 
    print( "" + cTranslations[11][iLanguageIdx] + "" ); 
    print( "</header>" ); 
    print( "<header lalign=\"center\">" ); 
    print( "" + cTranslations[12][iLanguageIdx] + "" ); 
    print( "</header>" ); 
    // The two empty headers match the two icon labels that each row prints under the same
    // condition, giving 5 + 2 = 7 headers for 7 labels per row when editing is allowed, and 5 for
    // 5 when it is not.
    if (!resolve("%ACL_LOCK_EDIT%").equals("true")) {
      print( "<header>" ); 
      print( "</header>" ); 
      print( "<header>" ); 
      print( "</header>" ); 
      
    }
    
    // Iterates the "listmf" result set, which loadSection orders by MODELFORM_ORDER, so rows
    // appear in form order.
    Loop lListmf84 = this.newLoop();
    lListmf84.setOver("listmf");
    lListmf84.start();
    while (lListmf84.isTrue())
    {
      print( "<item value=\"" ); 
      print( resolve("%MODELFORM_ID%") ); 
      print( "\">" ); 
      print( "<label>" ); 
      // The fixed "F" in the type column marks the row as a form, as the relations table marks its
      // rows with "R".
      print( "F" ); 
      print( "</label>" ); 
      print( "<label nowrap=\"nowrap\">" ); 
      print( resolve("%FORM_NAME%") ); 
      print( "</label>" ); 
      print( "<label nowrap=\"nowrap\">" ); 
      print( resolve("%MODELFORM_NAME%") ); 
      print( "</label>" ); 
      print( "<label align=\"right\">" ); 
      print( resolve("%MODELFORM_ORDER%") ); 
      print( "</label>" ); 
      print( "<label align=\"center\">" ); 
      print( resolve("%MAX_OCCURRENCES%") ); 
      print( "</label>" ); 
      // The test runs for every row but its outcome cannot change between rows, since
      // ACL_LOCK_EDIT comes from the single model details query.
      if (!resolve("%ACL_LOCK_EDIT%").equals("true")) {
        print( "<label target=\"kpwindowoverlay\" image=\"images/icons/edit.png\" detailscall=\"" ); 
        // The edit link passes both the model id and the form row id so the overlay dialog can
        // open that exact model form.
        print( resolve("%DD_URL%") + "=DMOModelFormAddEdit&amp;P_MOD_ID=" + resolve("%P_MOD_ID%") + "&amp;P_MODELFORM_ID=" + resolve("%MODELFORM_ID%") + "" ); 
        print( "\">" ); 
        print( "" + cTranslations[13][iLanguageIdx] + "" ); 
        print( "</label>" ); 
        print( "<label target=\"kpwindowoverlay\" image=\"images/icons/delete.png\" detailscall=\"" ); 
        print( resolve("%DD_URL%") + "=DMOModelFormDelete&amp;P_MOD_ID=" + resolve("%P_MOD_ID%") + "&amp;P_MODELFORM_ID=" + resolve("%MODELFORM_ID%") + "" ); 
        print( "\">" ); 
        // Reuses translation row 1, the same text as the delete button above.
        print( "" + cTranslations[1][iLanguageIdx] + "" ); 
        print( "</label>" ); 
      }
      print( "</item>" ); 
    }
    lListmf84.finish();
    
    print( "</attr>" ); 
    print( "</attrset>" ); 
    
    // #############################################################################################
    // Table with model relations
    // #############################################################################################
    print( "<attrset>" ); 
    print( "<attr fieldtype=\"label\" lspan=\"1\">" ); 
    print( "<content>" ); 
    print( "" + cTranslations[14][iLanguageIdx] + "" ); 
    print( "</content>" ); 
    print( "</attr>" ); 
    // Locked by ACL_LOCK_EDIT, the same flag used for the add-form button.
    print( "<attr id=\"newmodelrelation\" fieldtype=\"hard_url_button\" button_label=\"" + cTranslations[15][iLanguageIdx] + "\" fspan=\"1\" lock=\"" ); 
    print(resolve("%ACL_LOCK_EDIT%"));
    print( "\">" ); 
    print( "<content target=\"kpwindowoverlay\">" ); 
    print( resolve("%DD_URL%") + "=DMOModelRelationAddEdit&amp;P_MOD_ID=" + resolve("%P_MOD_ID%") + "" ); 
    print( "</content>" ); 
    print( "</attr>" ); 
    print( "</attrset>" ); 
    
    print( "<attrset>" ); 
    // Eight headers match the eight labels printed per relation row, and the two extra empty
    // headers below match the two icon labels added when editing is allowed.
    print( "<attr fieldtype=\"table_list\" id=\"LIST_RELATIONS\" width=\"100%\">" ); 
    print( "<header>" ); 
    print( "" + cTranslations[8][iLanguageIdx] + "" ); 
    print( "</header>" ); 
    print( "<header>" ); 
    print( "" + cTranslations[16][iLanguageIdx] + "" ); 
    print( "</header>" ); 
    print( "<header>" ); 
    print( "" + cTranslations[17][iLanguageIdx] + "" ); 
    print( "</header>" ); 
    print( "<header>" ); 
    print( "" + cTranslations[18][iLanguageIdx] + "" ); 
    print( "</header>" ); 
    print( "<header>" ); 
    print( "" + cTranslations[10][iLanguageIdx] + "" ); 
    print( "</header>" ); 
    print( "<header>" ); 
    print( "" + cTranslations[19][iLanguageIdx] + "" ); 
    print( "</header>" ); 
    print( "<header lalign=\"right\">" ); 
    print( "" + cTranslations[11][iLanguageIdx] + "" ); 
    print( "</header>" ); 
    print( "<header lalign=\"center\">" ); 
    print( "" + cTranslations[12][iLanguageIdx] + "" ); 
    print( "</header>" ); 
    if (!resolve("%ACL_LOCK_EDIT%").equals("true")) {
      print( "<header>" ); 
      print( "</header>" ); 
      print( "<header>" ); 
      print( "</header>" ); 
      
    }
    
    // Iterates "listmr", whichever of the two database-specific queries registered it; FORM_NAME
    // and FORM_ID can resolve empty for relations without a form because of the outer join.
    Loop lListmr131 = this.newLoop();
    lListmr131.setOver("listmr");
    lListmr131.start();
    while (lListmr131.isTrue())
    {
      print( "<item value=\"" ); 
      print( resolve("%RELATION_ID%") ); 
      print( "\">" ); 
      print( "<label>" ); 
      // The fixed "R" marks relation rows, as "F" marks form rows.
      print( "R" ); 
      print( "</label>" ); 
      print( "<label nowrap=\"nowrap\">" ); 
      print( resolve("%MODEL_RELATED_NAME%") ); 
      print( "</label>" ); 
      print( "<label nowrap=\"nowrap\">" ); 
      print( resolve("%RELATION_NAME%") ); 
      print( "</label>" ); 
      print( "<label nowrap=\"nowrap\">" ); 
      print( resolve("%RELATION_CODE%") ); 
      print( "</label>" ); 
      print( "<label align=\"center\">" ); 
      print( resolve("%FORM_NAME%") ); 
      print( "</label>" ); 
      print( "<label align=\"center\">" ); 
      print( resolve("%FORM_ID%") ); 
      print( "</label>" ); 
      print( "<label align=\"right\">" ); 
      print( resolve("%RELATION_ORDER%") ); 
      print( "</label>" ); 
      print( "<label align=\"center\">" ); 
      print( resolve("%MODEL_OCCURRENCES%") ); 
      print( "</label>" ); 
      if (!resolve("%ACL_LOCK_EDIT%").equals("true")) {
        print( "<label target=\"kpwindowoverlay\" image=\"images/icons/edit.png\" detailscall=\"" ); 
        // Both the model id and the relation id go into the link, with &amp; separators because
        // the value sits inside an attribute.
        print( resolve("%DD_URL%") + "=DMOModelRelationAddEdit&amp;P_MOD_ID=" + resolve("%P_MOD_ID%") + "&amp;P_RELATION_ID=" + resolve("%RELATION_ID%") + "" ); 
        print( "\">" ); 
        print( "" + cTranslations[13][iLanguageIdx] + "" ); 
        print( "</label>" ); 
        print( "<label target=\"kpwindowoverlay\" image=\"images/icons/delete.png\" detailscall=\"" ); 
        print( resolve("%DD_URL%") + "=DMOModelRelationDelete&amp;P_MOD_ID=" + resolve("%P_MOD_ID%") + "&amp;P_RELATION_ID=" + resolve("%RELATION_ID%") + "" ); 
        print( "\">" ); 
        print( "" + cTranslations[1][iLanguageIdx] + "" ); 
        print( "</label>" ); 
      }
      print( "</item>" ); 
    }
    lListmr131.finish();
    
    print( "</attr>" ); 
    print( "</attrset>" ); 
    
    // #############################################################################################
    // Model image with edit button, or a button to add one
    // #############################################################################################
    if (!resolve("%ACL_LOCK_DOCUMENT%").equals("true")) {
      print( "<attrset>" ); 
      // A non-empty DEFAULT_NAME means the image query in loadSection ran and found the document,
      // so the picture and its edit button are shown.
      if (!resolve("%DEFAULT_NAME%").equals("")) {
        print( "<attr label=\"" + cTranslations[20][iLanguageIdx] + "\" lalign=\"right\" fieldtype=\"picturebox\" id=\"" ); 
        print( resolve("%DEFAULT_DOC_ID%") ); 
        print( "\" width=\"" ); 
        print( resolve("%DEFAULT_WIDTH%") ); 
        print( "\" height=\"" ); 
        print( resolve("%DEFAULT_HEIGHT%") ); 
        print( "\">" ); 
        print( "<item>" ); 
        // The image URL is assembled from parts, e.g. folder "docs/", name "m.png", session "abc",
        // id "7" give "docs/m.png?sid=abc&amp;P_DOC_ID=7".
        print( resolve("%DOCSTORE_FOLDER%") ); 
        print( resolve("%DEFAULT_NAME%") ); 
        print( "?sid=" ); 
        print( resolve("%SESSIONID%") ); 
        print( "&amp;P_DOC_ID=" ); 
        print( resolve("%DEFAULT_DOC_ID%") ); 
        print( "</item>" ); 
        print( "</attr>" ); 
        print( "<attr fieldtype=\"hard_url_button\" button_label=\"" + cTranslations[21][iLanguageIdx] + "\" fspan=\"1\">" ); 
        print( "<content target=\"kpwindowoverlay\">" ); 
        // Opens the document dialog inside DMOContainer with the existing document id, so the
        // overlay edits that document.
        print( resolve("%DD_URL%") + "=DMOContainer&amp;DIALOG=DMOModelDocumentAddEdit&amp;P_DOC_ID=" + resolve("%DEFAULT_DOC_ID%") + "" ); 
        print( "</content>" ); 
        print( "</attr>" ); 
        
      } 
      else 
      {
        print( "<attr fieldtype=\"hard_url_button\" button_label=\"" + cTranslations[22][iLanguageIdx] + "\" fspan=\"1\">" ); 
        print( "<content target=\"kpwindowoverlay\">" ); 
        // Same container dialog without P_DOC_ID, which is what separates adding a document from
        // editing one.
        print( resolve("%DD_URL%") + "=DMOContainer&amp;DIALOG=DMOModelDocumentAddEdit" ); 
        print( "</content>" ); 
        print( "</attr>" ); 
        
      }
      
      print( "</attrset>" ); 
    }
    
    print( "</diag>" ); 
  }
  
  @Override
  protected void submitSection() {
    // Same role check as in the other sections, so a submit is refused for roles that could not
    // load the page.
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if (lRole==null||lRole.equals("")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      if (("," + iAuthRoles + ",").indexOf("," + lRole + ",")<0) throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
    }  
    iLanguageIdx = getLanguageIdx(cLanguages);
    
    // Exact token match on the submitted target: "CMD_DELETE" gives ",CMD_DELETE," and matches,
    // while an empty target gives ",," and does not.
    if (",CMD_DELETE,".contains("," + getTarget() + ","))
    {
      // Runs before the delete call so PARENT_ID is read before dmo_models.modeldelete runs; after
      // a result of 0 it becomes the model shown next.
      this.newSql().start()
      .append( "SELECT\n" )
      .append( "PARENT_ID\n" )
      .append( "FROM DMO_MODEL\n" )
      .addParameters(resolve("%P_MOD_ID%", Dialog.ESCAPING.NONE) , Sql.InOutType.IN)
      .append( "WHERE ENTITY_ID = kp_util.sanatizenumber(?)\n" )
      .finish();
    }
    
    if (",CMD_DELETE,".contains("," + getTarget() + ","))
    {
      // The OUT parameter is added first because it binds to the leading "? =" of the call; the
      // two IN parameters then fill the model id and user id placeholders in order.
      this.newSql().start()
      .addParameters("P_RESULT" , Sql.InOutType.OUT, Sql.SqlOutType.NUM)
      .append( "{ ? = call\n" )
      .append( "dmo_models.modeldelete(\n" )
      .addParameters(resolve("%P_MOD_ID%", Dialog.ESCAPING.NONE) , Sql.InOutType.IN)
      .append( "kp_util.sanatizenumber(?),\n" )
      .addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE) , Sql.InOutType.IN)
      .append( "kp_util.sanatizenumber(?),\n" )
      .append( "1) }\n" )
      .finish();
    }
    
    // Only "0" leaves this dialog for the parent model; if no delete ran, P_RESULT matches none of
    // these branches and control reaches the redirect back to this dialog.
    if (resolve("%P_RESULT%").equals("0"))
    {
      // The session value is set to the parent as well, otherwise loadSection's session fallback
      // would bring back the model just handled.
      this.newAssign().setScope("session").start().assign( "ctxP_MOD_ID", "" + resolve( "%PARENT_ID%", Dialog.ESCAPING.NONE ) + "" ).finish();
      this.newAssign().start().assign( "P_MOD_ID", "" + resolve( "%PARENT_ID%", Dialog.ESCAPING.NONE ) + "" ).finish();
      this.newRedirect().start().append( "cddid=DMOModelManagement" ).finish();
      // Returning here skips the final redirect, so only one redirect is issued.
      return;
    }
    else if (resolve("%P_RESULT%").equals("2"))
    {
      // Result "2" selects translation row 23 and result "3" row 24; any other non-zero result
      // leaves MSG unassigned in this method.
      this.newAssign().start().assign( "MSG", "" + cTranslations[23][iLanguageIdx] + "" ).finish();
    } 
    else if (resolve("%P_RESULT%").equals("3"))
    {
      this.newAssign().start().assign( "MSG", "" + cTranslations[24][iLanguageIdx] + "" ).finish();
    }
    
    // The message is URL-escaped because it travels as a query parameter; loadSection copies it
    // into FEEDBACK_ERROR, and dialogSection prints it as the error label.
    this.newRedirect().start().append( "cddid=DMOModelDelete" + "&FEEDBACK_ERROR=" + resolve( "%MSG%" , Dialog.ESCAPING.URL) + "" ).finish();
  }
  
  /**
   * Position in this array gives the column in cTranslations; the null at index 0 lines up with
   * the key column.
   */
  private static final String[] cLanguages = {null,"nl","en"};
  /**
   * Each row is {key, Dutch, English}; rows that repeat the key in every column show the key
   * itself as text, and row 19 has an empty English label.
   */
  private static final String[][] cTranslations = {
    {"DMOModelManagement.cap","Modelmanagement","Model Management"},
    {"DMODelete.btn","Verwijderen","Delete"},
    {"DMOClose.btn","Afsluiten","Close"},
    {"DMOModelHasInstances.msg","DMOModelHasInstances.msg","DMOModelHasInstances.msg"},
    {"DMOModelChilds.lbl","Sub objecten","Child objects"},
    {"DMOChildName.lbl","Sub-object","Child"},
    {"DMOModelForms.lbl","Formulieren","Forms"},
    {"DMOModelFormAdd.btn","Formulier toevoegen","Add form"},
    {"DMOType.lbl","Type","Type"},
    {"DMOFormName.lbl","Formulier","Form"},
    {"DMOModelFormName.lbl","Modelformulier naam","Name"},
    {"DMOSequence.lbl","Vlg","Seq"},
    {"DMOMultiple.lbl","Aantal","Number of occurrences"},
    {"DMOChange.btn","Wijzigen","Change"},
    {"DMOModelRelations.lbl","Relaties","Relations"},
    {"DMOModelRelationAdd.btn","Relatie toevoegen","Add relation"},
    {"DMORelatedModel.lbl","Model","Model"},
    {"DMORelationName.lbl","Relatie naam","Relation name"},
    {"DMORelationCode.lbl","Code","Code"},
    {"DMOIdForm.lbl","ID formulier",""},
    {"DMOModelImage.lbl","Model afbeelding","Model image"},
    {"DMOEditDocument.btn","DMOEditDocument.btn","DMOEditDocument.btn"},
    {"DMOAddDocument.btn","Document toevoegen","Add document"},
    {"DMOModelDeleteNotAllowed.msg","DMOModelDeleteNotAllowed.msg","DMOModelDeleteNotAllowed.msg"},
    {"DMOModelDeleteKeyError.msg","DMOModelDeleteKeyError.msg","DMOModelDeleteKeyError.msg"},
  };
  
}
