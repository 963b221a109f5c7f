/*
 * Renders a document-check dialog that only reports whether a document id was passed in. Each of
 * the three section methods repeats the same role check against the "role" annotation and then
 * sets the language index. Only dialogSection produces output: an XML diag element whose
 * attributes come from resolved variables and whose name comes from cTranslations. When %P_DOC_ID%
 * resolves to an empty string the element carries a "no doc" message; otherwise it has no
 * children.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class DMODocumentCheck extends Dialog {
   /**
    * Column used for every cTranslations lookup; each section sets it again before any text is
    * read.
    */
   private int iLanguageIdx;
   /**
    * Comma-separated list of allowed roles from the "role" annotation; when it is null the role
    * check is skipped entirely.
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
         // A missing or empty role is rejected before the list test, so an empty role can never
         // match an empty entry such as the one in "a,,b".
         if (lRole == null || lRole.equals("")) {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
         }
         // Wrapping both sides in commas makes this a whole-entry match. With roles
         // "admin,editor", role "editor" passes via ",editor,", while role "edit" fails because
         // ",edit," is not inside ",admin,editor,".
         if (!(("," + iAuthRoles + ",")
               .contains("," + lRole + ","))) {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
         }
      }

      iLanguageIdx = getLanguageIdx(cLanguages);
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
      // Two-step lookup: the mode picks which stylesheet variable to read, so a cmode of "popup"
      // reads %popup_CSS%.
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
// Only the empty-id case writes a message; a non-empty id leaves the diag element without
// children.
if (resolve("%P_DOC_ID%").equals("")) {
      print("<message>");
      print("no doc");
      print("</message>");

}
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
    * Slot 0 is null so that column 0 of each cTranslations row can hold the resource key, while
    * columns 1 and 2 line up with "nl" and "en".
    */
   private static final String[] cLanguages = new String[] {
      null, "nl", "en"
   };

   private static final String[][] cTranslations = new String[][] {
      /* 0 */ new String[] { "DMODocumentCheck.cap", "Document controle", "" },
   };
} // end of dialog DMODocumentCheck
