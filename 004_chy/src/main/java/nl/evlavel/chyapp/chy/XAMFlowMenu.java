/*
 * Builds a menu dialog with two link buttons, one opening the XAMFlowOverview dialog and one
 * opening XAMFlowMapping. All three section methods start with the same check of the current role
 * against the "role" annotation and then pick the language column of cTranslations. loadSection
 * also stores LOCK_LIB and LOCK_USERMANAGEMENT through an Assign, dialogSection prints the diag
 * markup, and submitSection does nothing beyond the check.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class XAMFlowMenu extends Dialog {
   private int iLanguageIdx;
   private String iAuthRoles;

   private static Logger log4j = Log4jUtil.createLogger();

   protected void initialize() {
      setLegacyMode(false);
   }

   protected void loadSection() {
// The annotation is a comma-separated role list, and both sides are wrapped in commas so only
// whole entries match: for "admin,editor" the text ",admin,editor," contains ",editor," but not
// ",edit,". A space after a comma keeps the next role from matching. With no annotation the check
// is skipped.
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
      // Each section sets this index again before it reads cTranslations.
      iLanguageIdx = getLanguageIdx(cLanguages);
      Assign lAssign1 = newAssign();
      lAssign1.setDefault("true");
      lAssign1.start();
      // These values are resolved with ESCAPING.NONE, unlike the print calls in dialogSection. The
      // second assignment stores the EXTERNAL_USERMANAGEMENT value under the name
      // LOCK_USERMANAGEMENT.
      lAssign1.assign("LOCK_LIB", ""
            + resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE) + "");
      lAssign1.assign("LOCK_USERMANAGEMENT", ""
            + resolve("%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE) + "");
      lAssign1.finish();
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
      // The opening diag tag is spread over several print calls. Each call closes the previous
      // attribute's quote and opens the next one, and only the sub_base call ends the tag with
      // ">", so these calls must stay in this order.
      print("<diag revision=\"$Revision: 1.1 $\""
            + " name=\""
            + cTranslations[0][iLanguageIdx]
            + "\""
            + " klantlogo=\""
            + resolve("%COMM_LOGO%"));
      print("" + "\"" + " id=\"" + resolve("%cddid%"));
      // This is a two-step lookup: if cmode resolves to "dark", the name looked up is
      // "%dark_CSS%".
      print("" + "\"" + " css=\"" + resolve("%" + resolve("%cmode%") + "_CSS%"));
      print("" + "\"" + " user=\"" + resolve("%cusername%"));
      print("" + "\"" + " base=\"" + resolve("%DD_PUB_BASE_URL%"));
      print("" + "/" + "\"" + " sub_base=\"" + resolve("%DD_SUB_NAME%")
            + "\"" + ">");
      print("<attrset>");
      print("<attr" + " fieldtype=\"hard_url_button\"" + " id=\"XAMFlowOverview\""
            + " class=\"linkbutton\"" + " button_label=\""
            + cTranslations[1][iLanguageIdx] +

            "\"" + " lspan=\"1\"" + " fspan=\"2\"" + ">");
      print("<content target=\"kpwindowb2\">");
      // The button content is the resolved DD_URL, then "=", then the dialog name. The second
      // button uses the same pattern for XAMFlowMapping.
      print(resolve("%DD_URL%") + "=" + "XAMFlowOverview");
      print("</content>");
      print("</attr>");
      print("<attr" + " fieldtype=\"hard_url_button\"" + " id=\"XAMFlowMapping\""
                + " class=\"linkbutton\"" + " button_label=\""
                + cTranslations[2][iLanguageIdx] + "\"" + " lspan=\"1\"" + " fspan=\"2\"" + ">");
      print("<content target=\"kpwindowb2\">");
      print(resolve("%DD_URL%") + "=" + "XAMFlowMapping");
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
    * Index 0 is null, which matches column 0 of cTranslations, the key text. Columns 1 and 2 hold
    * the Dutch and English strings for "nl" and "en".
    */
   private static final String cLanguages[] = {null, "nl", "en"};
   private static final String cTranslations[][] = {
         {"XAMSettingsMenu.cap", "Instellingen", "Settings"},
         {"XAMFlowOverview.sn", "Overzicht flow", "Overview flow"},
         {"XAMFlowMapping.sn", "Flow mapping", "Flow mapping"}};
}
