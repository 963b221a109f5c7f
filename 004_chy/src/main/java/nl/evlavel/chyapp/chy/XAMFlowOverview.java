/*
 * Shows every row of XAM_SCRATCH_SEQUENCE in a two-column table, and the first cell of each row
 * opens XAMFlowEdit for that row in an overlay window. loadSection stores the lock values and
 * prepares the query under the id "stmt_4". dialogSection prints the header, two feedback fields
 * and a divider, then loops over that statement's rows. All three sections begin with the same
 * role check against the "role" annotation, and submitSection does only that check and the
 * language lookup.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class XAMFlowOverview extends Dialog {
   private int iLanguageIdx;
   private String iAuthRoles;

   private static Logger log4j = Log4jUtil.createLogger();

   protected void initialize() {
      setLegacyMode(false);
   }

   protected void loadSection() {
// Role matching uses whole entries: ",a,b," contains ",b," but not ",ab,". A missing or empty
// current role raises the first exception, and a role that is not in the list raises the second.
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
      Assign lAssign1 = newAssign();
      lAssign1.setDefault("true");
      lAssign1.start();
      // Values are resolved with ESCAPING.NONE, and the EXTERNAL_USERMANAGEMENT value is stored
      // under the name LOCK_USERMANAGEMENT.
      lAssign1.assign("LOCK_LIB", ""
            + resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE) + "");
      lAssign1.assign("LOCK_USERMANAGEMENT", ""
            + resolve("%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE) + "");
      lAssign1.finish();
      Sql lSql2 = newSql();
      // The Loop in dialogSection finds this query's rows through the id "stmt_4", so both ids
      // must change together.
      lSql2.setId("stmt_4");
      lSql2.start();
      // The aliases SEQ_ID_S and SEQ_NAME_S are the names that dialogSection resolves for each
      // row, so renaming them breaks the table. Rows are sorted by sequence id.
      lSql2.append("/*Haal alle sequences*/ SELECT SEQUENCE_ID SEQ_ID_S,\n");
      lSql2.append("SEQUENCE_NAME SEQ_NAME_S FROM XAM_SCRATCH_SEQUENCE ORDER BY\n");
      lSql2.append("SEQ_ID_S\n");
      lSql2.finish();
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
      // The diag tag is built across several prints, each closing the previous attribute's quote.
      // Only the sub_base call writes the final ">", so the order must stay as it is.
      print("<diag revision=\"$Revision: 1.2 $\""
            + " name=\""
            + cTranslations[0][iLanguageIdx]
            + "\""
            + " klantlogo=\""
            + resolve("%COMM_LOGO%"));
      print("" + "\"" + " id=\"" + resolve("%cddid%"));
      // This is a nested lookup: if cmode resolves to "dark", the CSS value comes from
      // "%dark_CSS%".
      print("" + "\"" + " css=\"" + resolve("%" + resolve("%cmode%") + "_CSS%"));
      print("" + "\"" + " user=\"" + resolve("%cusername%"));
      print("" + "\"" + " base=\"" + resolve("%DD_PUB_BASE_URL%"));
      print("" + "/" + "\"" + " sub_base=\"" + resolve("%DD_SUB_NAME%")
            + "\"" + ">");
      print("<attrset>");
      print("<attr" + " id=\"FDBACK_OK\"" + " fieldtype=\"feedbackoktext\""
            + " fspan=\"1\"" + " align=\"center\"" + ">");
      print("<content>");

      // The feedback texts are printed exactly as FEEDBACK_OK and FEEDBACK_ERROR resolve when the
      // dialog is drawn.
      print(resolve("%FEEDBACK_OK%"));
      print("</content>");
      print("</attr>");
      print("<attr" + " id=\"FDBACK_ERROR\"" + " fieldtype=\"feedbackerrortext\""
            + " fspan=\"1\"" + " align=\"center\"" + ">");
      print("<content>");
      print(resolve("%FEEDBACK_ERROR%"));
      print("</content>");
      print("</attr>");
      print("</attrset>");

      print("<attrset>");
      print("<attr" + " fieldtype=\"thinstripe\"" + " id=\"streep\""
            + " fspan=\"2\"" + ">");
      print("</attr>");
      print("</attrset>");

      print("<attrset>");
      print("<attr" + " fieldtype=\"table_list\"" + " id=\"FILTER\""
            + " fspan=\"2\"" + ">");
      // There is one header per column, in the same order as the two labels each item prints
      // below.
      print("<header>");
      print("" + cTranslations[1][iLanguageIdx] + "");
      print("</header>");
      print("<header>");
      print("" + cTranslations[2][iLanguageIdx] + "");
      print("</header>");
      Loop lLoop24 = newLoop();
      lLoop24.setOver("stmt_4");
      lLoop24.start();
      // Each pass makes one row of stmt_4 available to resolve(). With no rows, the table has only
      // its headers.
      while (lLoop24.isTrue()) {
         print("<item" + " value=\"" + resolve("%SEQ_ID_S%") + "\"" + ">");
         // "&amp;" is the escaped ampersand inside the attribute value. The row's id is passed to
         // XAMFlowEdit as P_SEQUENCE_ID.
         print("<label detailscall=\""
               + resolve("%DD_URL%")
               + "="
               + resolve("%COREPREFIX%")
               + "XAMFlowEdit&amp;P_SEQUENCE_ID="
               + resolve("%SEQ_ID_S%")
               + "\""
                + " target=\"kpwindowoverlay\"" + ">"
               + resolve("%SEQ_ID_S%") + "</label>");
         // The second cell shows the sequence name as plain text with no link.
         print("<label>");
         print(resolve("%SEQ_NAME_S%"));
         print("</label>");
         print("</item>");
      }
      // The loop is finished before the attr and attrset are closed, so the items stay inside the
      // table_list element.
      lLoop24.finish();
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
    * Column 0 of each cTranslations row is a key text matching the null entry here, and columns 1
    * and 2 are Dutch and English.
    */
   private static final String cLanguages[] = {null, "nl", "en"};
   private static final String cTranslations[][] = {
         {"XAMFlowOverview.cap", "Flow overzicht", "Flow overview"},
         {"XAMFlowId.sn", "Flow Nr", "Flow ID"},
         {"XAMFlowName.sn", "Omschrijving", "Description"}};
}
