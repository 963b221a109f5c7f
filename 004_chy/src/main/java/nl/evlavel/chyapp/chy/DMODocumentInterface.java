/*
 * Lets a user attach a document to a module or object. It reserves a new document id, shows a form
 * with an upload popup link plus title, width and height fields, and on save writes those values
 * to DMO_OBJDOC before redirecting back. loadSection copies P_OBJ_ID and P_MOD_ID into dialog
 * variables and fetches the next value of DMO_SEQ_DOCUMENT_ID as P_DOC_ID. dialogSection embeds
 * those three ids in the upload link and in hidden fields. submitSection acts only when the target
 * is save_doc. Every section starts with the same role check.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class DMODocumentInterface extends Dialog {
   private int iLanguageIdx;
   /**
    * Comma-separated allowed roles taken from the "role" annotation; null means no check is made.
    */
   private String iAuthRoles;
   private static Logger log4j = Log4jUtil.createLogger();

   protected void initialize() {
      setLegacyMode(false);
   }

   protected void loadSection() {
      iAuthRoles = getAnnotation("role");
      if (iAuthRoles != null) {
         String lRole = getRole();
         log4j.info("Current role: " + getRole());
         log4j.info("Required roles: " + iAuthRoles);
         if (lRole == null || lRole.equals("")) {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
         }
         // Commas on both sides force a whole-entry match, so "edit" does not pass a list
         // containing only "editor".
         if (!(("," + iAuthRoles + ",")
               .contains("," + lRole + ","))) {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
         }
      }

      iLanguageIdx = getLanguageIdx(cLanguages);
      Assign lAssign1 = newAssign();
      lAssign1.start();
      // Copies the incoming ids into dialog variables of the same name, which the later %P_MOD_ID%
      // and %P_OBJ_ID% lookups read.
      lAssign1.assign("P_OBJ_ID", "" + resolve("%P_OBJ_ID%", Dialog.ESCAPING.NONE) + "");
      lAssign1.finish();
      Assign lAssign2 = newAssign();
      lAssign2.start();
      lAssign2.assign("P_MOD_ID", "" + resolve("%P_MOD_ID%", Dialog.ESCAPING.NONE) + "");
      lAssign2.finish();
      Assign lAssign3 = newAssign();
      lAssign3.start();
      lAssign3.finish();
      Sql lSql4 = newSql();
      lSql4.setId("stmt_1");
      lSql4.start();
      // The column alias P_DOC_ID matches the %P_DOC_ID% variable that dialogSection writes into
      // the upload link and a hidden field. Each run of this load takes one new sequence value.
      lSql4.append("SELECT DMO_SEQ_DOCUMENT_ID.NEXTVAL \"P_DOC_ID\" FROM DUAL\n");
      lSql4.finish();


   } // loadSection()

   protected void dialogSection() {
      iAuthRoles = getAnnotation("role");
      if (iAuthRoles != null) {
         String lRole = getRole();
         log4j.info("Current role: " + getRole());
         log4j.info("Required roles: " + iAuthRoles);
         if (lRole == null || lRole.equals("")) {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
         }
         if (!(("," + iAuthRoles + ",")
               .contains("," + lRole + ","))) {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
         }
      }

      iLanguageIdx = getLanguageIdx(cLanguages);
      print("<diag revision=\"$Revision: 1.2 $\" klantlogo=\"");
      print(resolve("%COMM_LOGO%"));
      print("\"");
      print(" id=\"");
      print(resolve("%cddid%"));
      print("\"");
      print(" debug=\"");
      print(resolve("%DD_DIAG_DEBUG%"));
      print("\"");
      print(" css=\"");
      // Nested lookup: a cmode of "popup" makes this read %popup_CSS%.
      print(resolve("%" + resolve("%cmode%") + "_CSS%"));
      print("\"");
      print(" user=\"");
      print(resolve("%cusername%"));
      print("\"");
      print( 
         " name=\""
         + cTranslations[0][iLanguageIdx]
         + "\""
      );
      print(" base=\"");
      print(resolve("%DD_PUB_BASE_URL%"));
      print("/\"");
      print(" sub_base=\"");
      print(resolve("%DD_SUB_NAME%"));
      print("\"");
      print(">");
      print("<attrset>");
      // The document name field is readonly, so its content is whatever %P_DOC_NAME% resolves to.
      print("<attr fieldtype=\"text\"");
      print(" label=\""
         + cTranslations[1][iLanguageIdx]
         + "\"");
      print(" id=\"P_DOC_NAME\"");
      print(" size=\"60\"");
      print(" readonly=\"true\"");
      print(" validate=\"blank\"");
      print(" errortext=\""
         + cTranslations[2][iLanguageIdx]
         + "\"");
      print(">");
      print("<content>");
      print(resolve("%P_DOC_NAME%"));
      print("</content>");
      print("</attr>");
      // Button that opens the upload dialog as a popup, passing along the ids reserved and copied
      // in loadSection.
      print("<attr fieldtype=\"popup_win_button\"");
      print(" button_label=\""
         + cTranslations[3][iLanguageIdx]
         + "\"");
      print(" fspan=\"1\"");
      print(">");
      print("<content>");
      // Upload popup link carrying the reserved P_DOC_ID plus the module, mode and object ids.
      // Ampersands are written as &amp; because the link sits inside XML content.
      print(resolve("%DD_URL%"));
      print("=DMODocumentUpload");
      print("&amp;cmode=popup");
      print("&amp;P_DOC_ID=");
      print(resolve("%P_DOC_ID%"));
      print("&amp;P_MOD_ID=");
      print(resolve("%P_MOD_ID%"));
      print("&amp;MODE=");
      print(resolve("%MODE%"));
      print("&amp;P_OBJ_ID=");
      print(resolve("%P_OBJ_ID%"));
      print("</content>");
      print("</attr>");
      // Hidden fields carry the three ids and return_url in the form, so those values are posted
      // back for submitSection to resolve.
      print("<attr fieldtype=\"hidden\" id=\"P_DOC_ID\">");
      print("<content>");
      print(resolve("%P_DOC_ID%"));
      print("</content>");
      print("</attr>");
      print("<attr fieldtype=\"hidden\" id=\"P_MOD_ID\">");
      print("<content>");
      print(resolve("%P_MOD_ID%"));
      print("</content>");
      print("</attr>");
      print("<attr fieldtype=\"hidden\" id=\"P_OBJ_ID\">");
      print("<content>");
      print(resolve("%P_OBJ_ID%"));
      print("</content>");
      print("</attr>");
      print("<attr fieldtype=\"hidden\" id=\"return_url\">");
      print("<content>");
      print(resolve("%return_url%"));
      print("</content>");
      print("</attr>");
      print("</attrset>");
      print("<attrset>");
      print("<attr id=\"DOC_TITLE\"");
      print(" fieldtype=\"text\"");
      print(" label=\""
         + cTranslations[4][iLanguageIdx]
         + "\"");
      print(" size=\"60\"");
      print(" validate=\"blank\"");
      print(" errortext=\""
         + cTranslations[5][iLanguageIdx]
         + "\"");
      print(">");
      print("</attr>");
      print("</attrset>");
      print("<attrset>");
      print("<attr id=\"DOC_WIDTH\"");
      print(" fieldtype=\"text\"");
      print(" label=\""
         + cTranslations[6][iLanguageIdx]
         + "\"");
      print(" size=\"60\"");
      print(" validate=\"blank\"");
      print(" errortext=\""
         + cTranslations[7][iLanguageIdx]
         + "\"");
      print(">");
      print("<content>");
      // Default width shown in the form, to be edited before saving.
      print("400");
      print("</content>");
      print("</attr>");
      print("</attrset>");
      print("<attrset>");
      print("<attr id=\"DOC_HEIGHT\"");
      print(" fieldtype=\"text\"");
      print(" label=\""
         + cTranslations[8][iLanguageIdx]
         + "\"");
      print(" size=\"60\"");
      print(" validate=\"blank\"");
      print(" errortext=\""
         + cTranslations[9][iLanguageIdx]
         + "\"");
      print(">");
      print("<content>");
      // Default height shown in the form.
      print("300");
      print("</content>");
      print("</attr>");
      print("</attrset>");
      print("<attrset>");
      // The id save_doc is the target value that each test in submitSection compares against.
      print("<attr fieldtype=\"submit_button\"");
      print(" id=\"save_doc\"");
      print(" button_label=\""
         + cTranslations[10][iLanguageIdx]
         + "\"");
      print(" fspan=\"1\"");
      print(" mode=\"bottom\"");
      print(">");
      print("</attr>");
      // Cancel link in the same "=<dialog>" form as the upload link, naming the return_url dialog
      // and sending P_OBJ_ID and P_MOD_ID back to it.
      print("<attr fieldtype=\"hard_url_button\"");
      print(" id=\"cancel\"");
      print(" button_label=\""
         + cTranslations[11][iLanguageIdx]
         + "\"");
      print(" fspan=\"1\"");
      print(" mode=\"bottom\"");
      print(">");
      print("<content>");
      print(resolve("%DD_URL%"));
      print("=");
      print(resolve("%return_url%"));
      print("&amp;P_OBJ_ID=");
      print(resolve("%P_OBJ_ID%"));
      print("&amp;P_MOD_ID=");
      print(resolve("%P_MOD_ID%"));
      print("</content>");
      print("</attr>");
      print("</attrset>");
      print("</diag>");
   } // dialogSection()

   protected void submitSection() {
      iAuthRoles = getAnnotation("role");
      if (iAuthRoles != null) {
         String lRole = getRole();
         log4j.info("Current role: " + getRole());
         log4j.info("Required roles: " + iAuthRoles);
         if (lRole == null || lRole.equals("")) {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
         }
         if (!(("," + iAuthRoles + ",")
               .contains("," + lRole + ","))) {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
         }
      }

      iLanguageIdx = getLanguageIdx(cLanguages);
      // Only an exact target of save_doc matches. A null target becomes ",null," and an empty one
      // becomes ",,", and neither is inside ",save_doc,".
      if (",save_doc,".contains("," + getTarget() + ",")) { 
         // The six addParameters calls bind, in order, to the six ? marks of "UPDATE DMO_OBJDOC
         // SET DOC_TITLE = ?, MOD_ID = ?, DOC_WIDTH = ?, DOC_HEIGHT = ? WHERE DOC_ID = ? AND ? !=
         // 0". Moving an addParameters call therefore swaps values between columns, even if the
         // append calls stay in place.
         Sql lSql40 = newSql();
         lSql40.start();
         lSql40.addParameters(resolve("%DOC_TITLE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
         lSql40.append("UPDATE DMO_OBJDOC SET DOC_TITLE = ?, MOD_ID =\n");
         lSql40.addParameters(resolve("%P_MOD_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
         lSql40.addParameters(resolve("%DOC_WIDTH%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
         lSql40.append("?, DOC_WIDTH = ?, DOC_HEIGHT =\n");
         lSql40.addParameters(resolve("%DOC_HEIGHT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
         lSql40.addParameters(resolve("%P_DOC_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
         lSql40.addParameters(resolve("%P_MOD_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
         // The trailing ? is bound to P_MOD_ID, so this update changes no rows when the module id
         // is 0: with P_MOD_ID=0 the condition 0 != 0 is false.
         lSql40.append("? WHERE DOC_ID = ? AND ? != 0\n");
         lSql40.finish();
      }
      if (",save_doc,".contains("," + getTarget() + ",")) { 
         // Same update keyed on the object id through the trailing ? != 0 guard. When both ids are
         // non-zero, both statements run and each rewrites title, width and height for the same
         // DOC_ID.
         Sql lSql41 = newSql();
         lSql41.start();
         lSql41.addParameters(resolve("%DOC_TITLE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
         lSql41.append("UPDATE DMO_OBJDOC SET DOC_TITLE = ?, OBJ_ID =\n");
         lSql41.addParameters(resolve("%P_OBJ_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
         lSql41.addParameters(resolve("%DOC_WIDTH%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
         lSql41.append("?, DOC_WIDTH = ?, DOC_HEIGHT =\n");
         lSql41.addParameters(resolve("%DOC_HEIGHT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
         lSql41.addParameters(resolve("%P_DOC_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
         lSql41.addParameters(resolve("%P_OBJ_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
         lSql41.append("? WHERE DOC_ID = ? AND ? != 0\n");
         lSql41.finish();
      }
      if (",save_doc,".contains("," + getTarget() + ",")) { 
      } 
      if (",save_doc,".contains("," + getTarget() + ",")) { 
         Redirect lRedirect43 = newRedirect();
         lRedirect43.start();
         // Values are URL-escaped because they go into a query string, unlike the NONE escaping
         // used for bound SQL values. return_url is sent as the cddid, with the module and object
         // ids appended.
         lRedirect43.append("cddid=" + resolve("%return_url%", Dialog.ESCAPING.URL) + "&P_MOD_ID=" + resolve("%P_MOD_ID%", Dialog.ESCAPING.URL) + "&P_OBJ_ID=" + resolve("%P_OBJ_ID%", Dialog.ESCAPING.URL) + "");
         lRedirect43.finish();
         // Returning right after the redirect ends submit handling, so nothing after this block
         // runs for save_doc.
         return;
      }
   } // submitSection()

   private static final String[] cLanguages = new String[] {
      null, "nl", "en"
   };

   /**
    * Each row holds the key, then the Dutch and English text. The error-message rows carry their
    * key in every column.
    */
   private static final String[][] cTranslations = new String[][] {
      /* 0 */ new String[] { "DMODocumentInterface.cap", "Document interface", "" },
      /* 1 */ new String[] { "DMOFilename.lbl", "Document", "Document" },
      /* 2 */ new String[] { "ErrNoFile.msg", "ErrNoFile.msg", "ErrNoFile.msg" },
      /* 3 */ new String[] { "DMODocumentUpload.btn", "Document upload", "Add document" },
      /* 4 */ new String[] { "DMOTitle.lbl", "Titel", "Title" },
      /* 5 */ new String[] { "ErrNoTitle.msg", "ErrNoTitle.msg", "ErrNoTitle.msg" },
      /* 6 */ new String[] { "DMODocWidth.lbl", "Breedte", "Width" },
      /* 7 */ new String[] { "ErrNoWidth.msg", "ErrNoWidth.msg", "ErrNoWidth.msg" },
      /* 8 */ new String[] { "DMODocHeight.lbl", "Hoogte", "Height" },
      /* 9 */ new String[] { "ErrNoHeight.msg", "ErrNoHeight.msg", "ErrNoHeight.msg" },
      /* 10 */ new String[] { "DMOSave.btn", "Opslaan", "Save" },
      /* 11 */ new String[] { "DMOCancel.btn", "Annuleer", "Cancel" },
   };
} // end of dialog DMODocumentInterface
