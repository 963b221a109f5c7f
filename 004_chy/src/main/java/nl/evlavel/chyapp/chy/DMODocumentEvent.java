/*
 * Records an event for a document through a stored procedure and shows an almost empty dialog.
 * After the role check, loadSection builds an anonymous PL/SQL block that passes the document id,
 * event, file name, original name and content type to DMO_DOCUMENTS.ADDEDIT and takes P_RESULT
 * back. dialogSection then writes a diag element holding a single empty label field, and
 * submitSection does nothing beyond the role check and language index. Every section repeats the
 * role check, so each phase is guarded on its own.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class DMODocumentEvent extends Dialog {
   private int iLanguageIdx;
   private String iAuthRoles;
   private static Logger log4j = Log4jUtil.createLogger();

   protected void initialize() {
      setLegacyMode(false);
   }

   protected void loadSection() {
      iAuthRoles = getAnnotation("role");
      // A null annotation means no role restriction; otherwise the role must be non-empty and
      // appear as a whole entry in the comma list.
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
      // The five values go in as bind parameters, one per ? in the order they are added. For that
      // reason they are resolved with ESCAPING.NONE rather than being escaped into the statement
      // text.
      Sql lSql1 = newSql();
      lSql1.setId("stmt_1");
      lSql1.start();
      // BEGIN and END; wrap the procedure call so it runs as an anonymous block.
      lSql1.append("BEGIN\n");
      lSql1.append("DMO_DOCUMENTS.ADDEDIT(\n");
      lSql1.addParameters(resolve("%P_DOC_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql1.append("?,\n");
      lSql1.addParameters(resolve("%event%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql1.append("?,\n");
      lSql1.addParameters(resolve("%fileName%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql1.append("?,\n");
      lSql1.addParameters(resolve("%originalName%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql1.append("?,\n");
      lSql1.addParameters(resolve("%contentType%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql1.append("?,\n");
      // The sixth and last placeholder is an OUT parameter named P_RESULT, so the parameter count
      // and the ? count both stay at six.
      lSql1.addParameters("P_RESULT", Sql.InOutType.OUT);
      lSql1.append("?\n");
      lSql1.append(");\n");
      lSql1.append("END;\n");
      lSql1.finish();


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
         // Same whole-entry comparison as in loadSection: ",editor," matches inside
         // ",admin,editor," while ",edit," does not.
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
      // The mode selects the stylesheet variable, so a cmode of "popup" reads %popup_CSS%.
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
      // The attrset holds one labelfield with empty content, so the body shows nothing besides the
      // header attributes.
      print("<attrset>");
      print("<attr fieldtype=\"labelfield\" id=\"empty\">");
      print("<content>");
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
   } // submitSection()

   /**
    * Null in slot 0 keeps column 0 of cTranslations for the resource key; columns 1 and 2 match
    * "nl" and "en".
    */
   private static final String[] cLanguages = new String[] {
      null, "nl", "en"
   };

   private static final String[][] cTranslations = new String[][] {
      /* 0 */ new String[] { "DMODocumentEvent.cap", "Document gebeurtenis", "" },
   };
} // end of dialog DMODocumentEvent
