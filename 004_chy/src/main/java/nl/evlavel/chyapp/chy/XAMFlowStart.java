/*
 * Prints a start page with two text labels, a heading and an intro line, taken from cTranslations
 * in the chosen language. Each of the three sections runs the same role check against the "role"
 * annotation. It throws CheyenneAuthorizationException when no role is active or the role is not
 * listed, and then sets the language index. loadSection stores no values and prepares no query,
 * and submitSection does only the check.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class XAMFlowStart extends Dialog {
   private int iLanguageIdx;
   private String iAuthRoles;

   private static Logger log4j = Log4jUtil.createLogger();

   protected void initialize() {
      setLegacyMode(false);
   }

   protected void loadSection() {
// Both lists are wrapped in commas so only whole entries match: for "admin,editor", role "editor"
// passes and "edit" throws. A space after a comma keeps the next role from matching.
iAuthRoles = getAnnotation("role");
if (iAuthRoles != null) {
   String lRole = getRole();
   log4j.info("Current role: " + getRole());
   log4j.info("Required roles: " + iAuthRoles);
   if (lRole == null || lRole.equals("")){
       throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
   }else{
       if (!("," + iAuthRoles + ",").contains("," + lRole + ",")){
           throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
       }
   }
}
      iLanguageIdx = getLanguageIdx(cLanguages);
   }

   protected void dialogSection() {
iAuthRoles = getAnnotation("role");
if (iAuthRoles != null) {
   String lRole = getRole();
   log4j.info("Current role: " + getRole());
   log4j.info("Required roles: " + iAuthRoles);
   if (lRole == null || lRole.equals("")){
       throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
   }else{
       if (!("," + iAuthRoles + ",").contains("," + lRole + ",")){
           throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
       }
   }
}
      iLanguageIdx = getLanguageIdx(cLanguages);
      // The opening tag spans several prints, each closing the previous attribute's quote. Only
      // the sub_base call ends the tag with ">", so these prints must stay in this order.
      print("<diag revision=\"$Revision: 1.2 $\""
            + " name=\""
            + cTranslations[0][iLanguageIdx]
            + "\""
            + " klantlogo=\""
            + resolve("%COMM_LOGO%"));
      print("" + "\"" + " id=\"" + resolve("%cddid%"));
      // This is a nested lookup: if cmode resolves to "dark", the CSS value is read from
      // "%dark_CSS%".
      print("" + "\"" + " css=\"" + resolve("%" + resolve("%cmode%") + "_CSS%"));
      print("" + "\"" + " user=\"" + resolve("%cusername%"));
      print("" + "\"" + " base=\"" + resolve("%DD_PUB_BASE_URL%"));
      print("" + "/" + "\"" + " sub_base=\"" + resolve("%DD_SUB_NAME%")
            + "\"" + ">");

      print("<attrset>");
      // The first label shows row 1 of cTranslations and the second shows row 2, both in the
      // column picked by iLanguageIdx.
      print("<attr" + " fieldtype=\"labelfield\"" + " id=\"user\""
            + " lalign=\"right\"" + ">");
      print("<content>");

      print("" + cTranslations[1][iLanguageIdx] + "");
      print("</content>");
      print("</attr>");
      print("<attr" + " fieldtype=\"labelfield\"" + " id=\"user\""
            + " lalign=\"right\"" + ">");
      print("<content>");

      print("" + cTranslations[2][iLanguageIdx] + "");
      print("</content>");
      print("</attr>");

      print("</attrset>");

      print("</diag>");
   }

   protected void submitSection() {
iAuthRoles = getAnnotation("role");
if (iAuthRoles != null) {
   String lRole = getRole();
   log4j.info("Current role: " + getRole());
   log4j.info("Required roles: " + iAuthRoles);
   if (lRole == null || lRole.equals("")){
       throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
   }else{
       if (!("," + iAuthRoles + ",").contains("," + lRole + ",")){
           throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
       }
   }
}
      iLanguageIdx = getLanguageIdx(cLanguages);
   }


   /**
    * Index 0 is null, matching the key text in column 0 of each cTranslations row. Columns 1 and 2
    * are the Dutch and English texts.
    */
   private static final String cLanguages[] = {null, "nl", "en"};
   private static final String cTranslations[][] = {
         {"XAMFormStart.cap", "Startpagina", "Startpage"},
         {"XAMFlowStart.sn", "Flow management", "Flow management"},
         {"XAMFlowIntro.blk", "Wijzigen flows en mapping",
               "Edit flows en mapping"}};
}
