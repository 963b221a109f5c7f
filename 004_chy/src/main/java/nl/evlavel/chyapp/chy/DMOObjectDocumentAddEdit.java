/*
 * Runs a dialog for adding or editing a document attached to an object. loadSection either
 * reserves a new document id from a database sequence and sets METHOD to post, or reads the
 * existing document's name, title, width and height and sets METHOD to put. dialogSection writes
 * the form as XML, with hidden fields that carry the ids into the next request. submitSection,
 * when the save_doc button is the target, calls a stored procedure and then redirects with
 * P_RESULT=0, and the next render shows a script that refreshes the parent window. All three
 * sections repeat the same role check and language lookup first.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class DMOObjectDocumentAddEdit extends Dialog
{

  /**
   * Positions line up with the columns of each cTranslations row, with the null slot facing the
   * key column, so the index from getLanguageIdx picks a column directly.
   */
  private static final String[] cLanguages = 
  {
     null
    ,"nl"
    ,"en"
  };

  /**
   * Rows are read by fixed row number in dialogSection, so reordering or inserting rows changes
   * which label appears where. The English caption is empty.
   */
  private static final String[][] cTranslations = 
  {
     {/* cap */"DMODocumentInterface.cap", /* nl */"Document interface", /* en */""}
    ,{/* lbl */"DocumentFile.lbl", /* nl */"Bestand:", /* en */"File:"}
    ,{/* lbl */"DMOTitle.lbl", /* nl */"Titel", /* en */"Title"}
    ,{/* msg */"ErrNoTitle.msg", /* nl */"ErrNoTitle.msg", /* en */"ErrNoTitle.msg"}
    ,{/* lbl */"DMODocWidth.lbl", /* nl */"Breedte", /* en */"Width"}
    ,{/* msg */"ErrNoWidth.msg", /* nl */"ErrNoWidth.msg", /* en */"ErrNoWidth.msg"}
    ,{/* lbl */"DMODocHeight.lbl", /* nl */"Hoogte", /* en */"Height"}
    ,{/* msg */"ErrNoHeight.msg", /* nl */"ErrNoHeight.msg", /* en */"ErrNoHeight.msg"}
    ,{/* btn */"DMOSave.btn", /* nl */"Opslaan", /* en */"Save"}
    ,{/* btn */"DMOCancel.btn", /* nl */"Annuleer", /* en */"Cancel"}
  };

  /**
   * Each section sets this again on entry, because any section may run without the others having
   * run first.
   */
  private int iLanguageIdx;

  private String iAuthRoles;

  private static Logger log4j = Log4jUtil.createLogger();

  protected void initialize()
  {
    setLegacyMode( false);
  }

  
  protected void loadSection()
  {
    // A null role annotation skips the check entirely. Wrapping both sides in commas forces
    // whole-name matches: with roles "admin,editor" and role "edit", ",admin,editor," does not
    // contain ",edit,", so access is refused.
    this.iAuthRoles = this.getAnnotation("role");
    if (this.iAuthRoles != null) {
      String lRole = this.getRole();
       log4j.info("Current role: " + this.getRole() );
       log4j.info("Required roles: " + this.iAuthRoles );
       if ((lRole == null) || (lRole.equals(""))) {
       throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
       }
      if (!(","+this.iAuthRoles+",").contains(","+lRole+",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }
    
    iLanguageIdx = getLanguageIdx(cLanguages);
  
// Copies the request parameter into P_MOD_ID, with the context value ctxP_MOD_ID given as the
// default.
Assign lAssign1 = newAssign();
lAssign1.setDefault("" + resolve("%ctxP_MOD_ID%",ESCAPING.NONE) + "");
lAssign1.start();
lAssign1.assign("P_MOD_ID","" + resolve("%P_MOD_ID%",ESCAPING.NONE) + "");
lAssign1.finish();

Assign lAssign2 = newAssign();
lAssign2.setDefault("" + resolve("%ctxP_OBJ_ID%",ESCAPING.NONE) + "");
lAssign2.start();
lAssign2.assign("P_OBJ_ID","" + resolve("%P_OBJ_ID%",ESCAPING.NONE) + "");
lAssign2.finish();

Assign lAssign3 = newAssign();
// Has no default, so P_RESULT stays empty unless the request carries it. It is only "0" after the
// save redirect.
lAssign3.start();
lAssign3.assign("P_RESULT","" + resolve("%P_RESULT%",ESCAPING.NONE) + "");
lAssign3.finish();

// An empty P_DOC_ID marks a new document. Its id is reserved up front so the hidden P_DOC_ID field
// and the stored procedure both get a real id.
if(resolve("%P_DOC_ID%").equals("")){

Sql lSql4 = newSql();
lSql4.setId("docid");
lSql4.start();
// The quoted alias NEW_DOC_ID is the name that the following Assign resolves.
lSql4.append("SELECT DMO_SEQ_DOCUMENT_ID.NEXTVAL \"NEW_DOC_ID\" FROM DUAL\n");
lSql4.finish();

Assign lAssign5 = newAssign();
lAssign5.start();
lAssign5.assign("P_DOC_ID","" + resolve("%NEW_DOC_ID%",ESCAPING.NONE) + "");
lAssign5.finish();

Assign lAssign6 = newAssign();
lAssign6.start();
// METHOD is passed on in the form's action URL, so the later request can tell a new document from
// an edit.
lAssign6.assign("METHOD","post");
lAssign6.finish();

}
 else {{

// For an existing document, DOC_NAME, TITLE, WIDTH and HEIGHT from this query fill the action URL
// and the form fields in dialogSection.
Sql lSql7 = newSql();
lSql7.setId("docname");
lSql7.start();
lSql7.append("SELECT\n");
lSql7.append("NAME DOC_NAME,\n");
lSql7.append("TITLE,\n");
lSql7.append("WIDTH,\n");
lSql7.append("HEIGHT\n");
// The two parameters bind in the order they are added, matching the two ? placeholders: document
// id first, then the current user id.
lSql7.addParameters(resolve("%P_DOC_ID%",ESCAPING.NONE), Sql.InOutType.IN);
lSql7.addParameters(resolve("%THIS_USER_ID%",ESCAPING.NONE), Sql.InOutType.IN);
lSql7.append("FROM TABLE(DMO_DOCUMENTS.documentbyid(?, ?))\n");
lSql7.finish();

Assign lAssign8 = newAssign();
lAssign8.start();
lAssign8.assign("METHOD","put");
lAssign8.finish();

}
 }}

  protected void dialogSection()
  {
    this.iAuthRoles = this.getAnnotation("role");
    if (this.iAuthRoles != null) {
      String lRole = this.getRole();
       log4j.info("Current role: " + this.getRole() );
       log4j.info("Required roles: " + this.iAuthRoles );
       if ((lRole == null) || (lRole.equals(""))) {
       throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
       }
      if (!(","+this.iAuthRoles+",").contains(","+lRole+",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }
    
    iLanguageIdx = getLanguageIdx(cLanguages);
    
print("<diag revision=\"$Revision: 1.3 $\" klantlogo=\"");

print( resolve("%COMM_LOGO%"));
print("\" enctype=\"multipart/form-data\" id=\"");
print( resolve("%cddid%"));
print("\" debug=\"");
print( resolve("%DD_DIAG_DEBUG%"));
print("\" css=\"");
// Resolves in two steps: a cmode of "X" makes this resolve %X_CSS%.
print( resolve("%" + resolve("%cmode%") + "_CSS%"));
print("\" user=\"");
print( resolve("%cusername%"));
// The literal &amp; is needed because the query string sits inside an XML attribute.
print("\" name=\"" + cTranslations[0][iLanguageIdx] +"\" action=\"cheyenne?P_DOC_NAME=");
print( resolve("%DOC_NAME%"));
print("&amp;METHOD=");
print( resolve("%METHOD%"));
print("\" base=\"");
print( resolve("%DD_PUB_BASE_URL%"));
print("/\" sub_base=\"");
print( resolve("%DD_SUB_NAME%"));
print("\">");

// P_RESULT is "0" only after the redirect in submitSection, so this script closes the overlay and
// refreshes the parent just after a save.
if(resolve("%P_RESULT%").equals("0")){
print("<attrset>");
print("<attr fieldtype=\"plain\">");
print("<script type=\"text/javascript\">");
print("parent.KPWindowRefresh();parent.KPWindowHideOverlay();");
print("</script>");
print("</attr>");
print("</attrset>");
}
print("<attrset>");
print("<attr fieldtype=\"file\" id=\"P_DOC_FILE\" label=\"" + cTranslations[1][iLanguageIdx] +"\">");
print("</attr>");
// These hidden fields return the document, object and module ids in the submit request, where
// submitSection and the redirect read them.
print("<attr fieldtype=\"hidden\" id=\"P_DOC_ID\">");
print("<content>");
print( resolve("%P_DOC_ID%"));
print("</content>");
print("</attr>");
print("<attr fieldtype=\"hidden\" id=\"P_OBJ_ID\">");
print("<content>");
print( resolve("%P_OBJ_ID%"));
print("</content>");
print("</attr>");
print("<attr fieldtype=\"hidden\" id=\"P_MOD_ID\">");
print("<content>");
print( resolve("%P_MOD_ID%"));
print("</content>");
print("</attr>");
print("<attr fieldtype=\"hidden\" id=\"sid\">");
print("<content>");
print( resolve("%SESSIONID%"));
print("</content>");
print("</attr>");
print("</attrset>");
print("<attrset>");
print("<attr id=\"DOC_TITLE\" fieldtype=\"text\" label=\"" + cTranslations[2][iLanguageIdx] +"\" size=\"60\" validate=\"blank\" errortext=\"" + cTranslations[3][iLanguageIdx] +"\">");
print("<content>");
print( resolve("%TITLE%"));
print("</content>");
print("</attr>");
print("</attrset>");
print("<attrset>");
// WIDTH is loaded only for an existing document, and the default attribute offers 300 otherwise.
// The same holds for the height field below.
print("<attr id=\"DOC_WIDTH\" fieldtype=\"text\" label=\"" + cTranslations[4][iLanguageIdx] +"\" size=\"60\" validate=\"blank\" default=\"300\" errortext=\"" + cTranslations[5][iLanguageIdx] +"\">");
print("<content>");
print( resolve("%WIDTH%"));
print("</content>");
print("</attr>");
print("</attrset>");
print("<attrset>");
print("<attr id=\"DOC_HEIGHT\" fieldtype=\"text\" label=\"" + cTranslations[6][iLanguageIdx] +"\" size=\"60\" validate=\"blank\" default=\"300\" errortext=\"" + cTranslations[7][iLanguageIdx] +"\">");
print("<content>");
print( resolve("%HEIGHT%"));
print("</content>");
print("</attr>");
print("</attrset>");
print("<attrset>");
print("<attr fieldtype=\"submit_button\" id=\"save_doc\" button_label=\"" + cTranslations[8][iLanguageIdx] +"\" fspan=\"1\" mode=\"bottom\">");
print("</attr>");
// Cancel runs the same parent refresh and overlay hide as a finished save, without submitting
// anything.
print("<attr fieldtype=\"onclick_button\" id=\"cancel\" button_label=\"" + cTranslations[9][iLanguageIdx] +"\" fspan=\"1\" mode=\"bottom\">");
print("<content>");
print("parent.KPWindowRefresh();parent.KPWindowHideOverlay();");
print("</content>");
print("</attr>");
print("</attrset>");
print("</diag>");
  }

  protected void submitSection()
  {
    this.iAuthRoles = this.getAnnotation("role");
    if (this.iAuthRoles != null) {
      String lRole = this.getRole();
       log4j.info("Current role: " + this.getRole() );
       log4j.info("Required roles: " + this.iAuthRoles );
       if ((lRole == null) || (lRole.equals(""))) {
       throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
       }
      if (!(","+this.iAuthRoles+",").contains(","+lRole+",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }
    
    iLanguageIdx = getLanguageIdx(cLanguages);
    
// The comma wrapping matches only the exact target name save_doc, not a name that merely contains
// it.
if (",save_doc,".contains("," + getTarget() + ",")){

Sql lSql45 = newSql();
lSql45.start();
lSql45.append("BEGIN\n");
lSql45.append("DMO_OBJECTS.objectdocumentaddedit (\n");
// Each addParameters call comes just before its ? placeholder, so binding order follows the
// procedure's argument order: object id, document id, title, width, height, then P_RESULT as an
// OUT parameter.
lSql45.addParameters(resolve("%P_OBJ_ID%",ESCAPING.NONE), Sql.InOutType.IN);
lSql45.append("?,\n");
lSql45.addParameters(resolve("%P_DOC_ID%",ESCAPING.NONE), Sql.InOutType.IN);
lSql45.append("?,\n");
lSql45.addParameters(resolve("%DOC_TITLE%",ESCAPING.NONE), Sql.InOutType.IN);
lSql45.append("?,\n");
lSql45.addParameters(resolve("%DOC_WIDTH%",ESCAPING.NONE), Sql.InOutType.IN);
lSql45.append("?,\n");
lSql45.addParameters(resolve("%DOC_HEIGHT%",ESCAPING.NONE), Sql.InOutType.IN);
lSql45.append("?,\n");
lSql45.addParameters("P_RESULT", Sql.InOutType.OUT);
lSql45.append("?\n");
lSql45.append(");\n");
lSql45.append("END;\n");
lSql45.finish();

}
// This repeats the same target test, so the redirect only follows a save. It runs after the
// procedure call, and it hard-codes P_RESULT=0 rather than passing on the OUT value.
if (",save_doc,".contains("," + getTarget() + ",")){

Redirect lRedirect46 = newRedirect();
lRedirect46.start();
// Each value is URL-escaped because it is placed into a query string.
lRedirect46.append("cddid="+resolve("%cddid%",ESCAPING.URL)+"&P_MOD_ID="+resolve("%P_MOD_ID%",ESCAPING.URL)+"&P_OBJ_ID="+resolve("%P_OBJ_ID%",ESCAPING.URL)+"&P_RESULT=0&cmode="+resolve("%cmode%",ESCAPING.URL)+"");
lRedirect46.finish();

// Returns straight after the redirect, so nothing further runs in this section for a save.
return;}

}

}
