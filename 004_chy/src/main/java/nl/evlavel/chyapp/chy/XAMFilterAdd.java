/*
 * Serves a form for creating a filter from a name and a description, in three sections:
 * loadSection, dialogSection and submitSection. Each section repeats the same role check and picks
 * the language column of cTranslations before doing anything else. dialogSection prints the form
 * as an XML diag document, prefilling the fields from P_FILTER_NAME and P_DESCRIPTION.
 * submitSection calls the XAM_FILTERADD procedure and turns its numeric result into a RES_n
 * target. It then sets a message for that target and redirects either onward to
 * XAMFilterQuestionAttach with the new id, or back to this dialog with the entered values and the
 * error text.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * <p>Dialog class for XAMFilterAdd</p>
 */
public class XAMFilterAdd extends Dialog {
   /** Logging facility. */
   private static Logger log4j;

   /**
    * Column of cTranslations used for every label and message; each section recomputes it from
    * cLanguages at its start.
    */
   private int           iLanguageIdx;

   /**
    * Comma-separated role list read from the role annotation; when it is null, no role check is
    * made.
    */
   private String        iAuthRoles;

   static {
      log4j = Log4jUtil.createLogger();
   }

   /**
    * Only turns legacy mode off; no other setup happens here.
    */
   protected void initialize() {
      setLegacyMode(false);
   }

   protected void loadSection() {
      //
      // Some authentication code
      //
      iAuthRoles = getAnnotation("role");
      if (iAuthRoles != null) {
         String lRole = getRole();
         log4j.info("Current role: " + getRole());
         log4j.info("Required roles: " + iAuthRoles);

         // A missing or empty role fails outright. Otherwise both sides are wrapped in commas so
         // that only a whole entry matches. For roles "admin,editor", the role "edit" looks for
         // ",edit," in ",admin,editor," and is refused, while "editor" passes.
         if ((lRole == null) || (lRole.equals(""))) {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
         } else if (! ("," + iAuthRoles + ",").contains("," + lRole + ",")) {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
         }
      }
      
      //
      // Calculate language index
      //
      iLanguageIdx = getLanguageIdx(cLanguages);

   }

   protected void dialogSection() {
      //
      // Some authentication code
      //
      iAuthRoles = getAnnotation("role");
      if (iAuthRoles != null) {
         String lRole = getRole();
         log4j.info("Current role: " + getRole());
         log4j.info("Required roles: " + iAuthRoles);
         
         if ((lRole == null) || (lRole.equals(""))) {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
         } else if (! ("," + iAuthRoles + ",").contains("," + lRole + ",")) {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
         }
      }
      
      //
      // Calculate language index
      //
      iLanguageIdx = getLanguageIdx(cLanguages);
      
      // The diag root is built in pieces: each attribute value is closed by the quote that starts
      // the next print, so these prints must stay in this order.
      print("<diag revision=\"$Revision: 1.2 $\"");
      print(" name=\"" + cTranslations[0][iLanguageIdx]);
      print("\" klantlogo=\"");
      print(resolve("%COMM_LOGO%"));
      print("\" id=\"");
      print(resolve("%cddid%"));
      print("\" css=\"");
      // Two-step resolve: the mode value picks which stylesheet variable is read, e.g. a mode "x"
      // resolves "%x_CSS%".
      print(resolve("%" + resolve("%cmode%") + "_CSS%"));
      print("\" user=\"");
      print(resolve("%cusername%"));
      print("\" base=\"");
      print(resolve("%DD_PUB_BASE_URL%"));
      print("/\" sub_base=\"");
      print(resolve("%DD_SUB_NAME%"));
      print("\">");
      print("<attrset>");
      print("<attr fieldtype=\"submit_button\"");
      // The id "save" is the target that submitSection tests for, so renaming it means changing
      // the ",save," checks there too.
      print(" id=\"save\"");
      print(" button_label=\"" + cTranslations[1][iLanguageIdx]);
      print("\" fspan=\"1\" mode=\"bottom\">");
      print("</attr>");
      print("<attr fieldtype=\"hard_url_button\"");
      print(" id=\"back\"");
      print(" button_label=\"" + cTranslations[2][iLanguageIdx]);
      print("\" fspan=\"1\" mode=\"bottom\">");
      print("<content>");
      // The back button's link is the DD_URL value with "=XAMFilterBank" appended.
      print(resolve("%DD_URL%"));
      print("=XAMFilterBank");
      print("</content>");
      print("</attr>");
      print("</attrset>");
      print("<attrset>");
      print("<attr id=\"FDBACK_OK\"");
      print(" fieldtype=\"feedbackoktext\"");
      print(" fspan=\"2\" align=\"center\">");
      print("<content>");
      // Shows the FEEDBACK_OK and FEEDBACK_ERROR values carried on redirect URLs; this dialog's
      // own error redirect fills FEEDBACK_ERROR.
      print(resolve("%FEEDBACK_OK%"));
      print("</content>");
      print("</attr>");
      print("<attr id=\"FDBACK_ERROR\"");
      print(" fieldtype=\"feedbackerrortext\"");
      print(" fspan=\"2\" align=\"center\">");
      print("<content>");
      print(resolve("%FEEDBACK_ERROR%"));
      print("</content>");
      print("</attr>");
      print("</attrset>");
      print("<attrset>");
      print("<attr fieldtype=\"text\"");
      print(" id=\"F_FILTER_NAME\"");
      print(" label=\"" + cTranslations[3][iLanguageIdx]);
      print("\" lspan=\"1\" fspan=\"1\" lalign=\"right\"");
      // Requires 1 to 50 characters; row 4 of cTranslations holds the text shown when the rule
      // fails.
      print(" validate=\"length|1|50\"");
      print(" errortext=\"" + cTranslations[4][iLanguageIdx]);
      print("\">");
      print("<content>");
      // Prefilled from P_FILTER_NAME, which the error redirect in submitSection sets from the
      // submitted F_FILTER_NAME, so the input survives a failed save.
      print(resolve("%P_FILTER_NAME%"));
      print("</content>");
      print("</attr>");
      print("</attrset>");
      print("<attrset>");
      print("<attr fieldtype=\"textarea\"");
      print(" cols=\"45\" rows=\"4\"");
      print(" id=\"F_DESCRIPTION\"");
      print(" label=\"" + cTranslations[5][iLanguageIdx]);
      print("\" lspan=\"1\" fspan=\"1\" lalign=\"right\" size=\"50\">");
      print("<content>");
      // Refilled from P_DESCRIPTION the same way the name is.
      print(resolve("%P_DESCRIPTION%"));
      print("</content>");
      print("</attr>");
      print("</attrset>");
      print("</diag>");
   }

   protected void submitSection() {
      //
      // Some authentication code
      //
      iAuthRoles = getAnnotation("role");
      if (iAuthRoles != null) {
         String lRole = getRole();
         log4j.info("Current role: " + getRole());
         log4j.info("Required roles: " + iAuthRoles);
         
         if ((lRole == null) || (lRole.equals(""))) {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
         } else if (! ("," + iAuthRoles + ",").contains("," + lRole + ",")) {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
         }
      }
      
      //
      // Calculate language index
      //
      iLanguageIdx = getLanguageIdx(cLanguages);
      
      // Matches only the exact target "save", since the commas stop a value such as "saveas" from
      // matching. The two inputs are bound to the first two question marks, and the OUT parameters
      // P_RESULT and P_NEW_ID to the last two.
      if (",save,".contains("," + getTarget() + ",")) {
         Sql lSql22 = newSql();
         lSql22.start();
         lSql22.addParameters(resolve("%F_FILTER_NAME%", ESCAPING.NONE), Sql.InOutType.IN);
         lSql22.addParameters(resolve("%F_DESCRIPTION%", ESCAPING.NONE), Sql.InOutType.IN);
         lSql22.append("BEGIN XAM_FILTERADD( ?, ?,\n");
         // The OUT parameters are named here; their values are read further down as %P_RESULT% and
         // %P_NEW_ID%.
         lSql22.addParameters("P_RESULT", Sql.InOutType.OUT);
         lSql22.addParameters("P_NEW_ID", Sql.InOutType.OUT);
         lSql22.append("?, ? ); END;\n");
         lSql22.finish();
      }
      if (",save,".contains("," + getTarget() + ",")) {
         // Rewrites target as RES_ plus the procedure result, with RES_1 given as the default. For
         // example, a result of 2 makes the target RES_2, which selects message row 8 and the
         // error redirect below.
         Assign lAssign23 = newAssign();
         lAssign23.setDefault("RES_1");
         lAssign23.start();
         lAssign23.assign("target", "RES_" + resolve("%P_RESULT%", ESCAPING.NONE) + "");
         lAssign23.finish();
      }
      // At most one MSG branch fires for a given target. MSG has to be set before the redirects
      // because they read it.
      if (",RES_0,".contains("," + getTarget() + ",")) {
         Assign lAssign24 = newAssign();
         lAssign24.start();
         lAssign24.assign("MSG", "" + cTranslations[6][iLanguageIdx] + "");
         lAssign24.finish();
      }
      if (",RES_1,".contains("," + getTarget() + ",")) {
         Assign lAssign25 = newAssign();
         lAssign25.start();
         lAssign25.assign("MSG", "" + cTranslations[7][iLanguageIdx] + "");
         lAssign25.finish();
      }
      if (",RES_2,".contains("," + getTarget() + ",")) {
         Assign lAssign26 = newAssign();
         lAssign26.start();
         lAssign26.assign("MSG", "" + cTranslations[8][iLanguageIdx] + "");
         lAssign26.finish();
      }
      if (",RES_3,".contains("," + getTarget() + ",")) {
         Assign lAssign27 = newAssign();
         lAssign27.start();
         lAssign27.assign("MSG", "" + cTranslations[9][iLanguageIdx] + "");
         lAssign27.finish();
      }
      // Any failure result sends the user back to this dialog. The entered name, description and
      // message are URL-escaped into P_FILTER_NAME, P_DESCRIPTION and FEEDBACK_ERROR so that
      // dialogSection refills the form.
      if (",RES_1,RES_2,RES_3,".contains("," + getTarget() + ",")) {
         Redirect lRedirect28 = newRedirect();
         lRedirect28.start();
         lRedirect28.append("cddid=XAMFilterAdd&P_FILTER_NAME=");
         lRedirect28.append(resolve("%F_FILTER_NAME%", ESCAPING.URL));
         lRedirect28.append("&P_DESCRIPTION=");
         lRedirect28.append(resolve("%F_DESCRIPTION%", ESCAPING.URL));
         lRedirect28.append("&FEEDBACK_ERROR=");
         lRedirect28.append(resolve("%MSG%", ESCAPING.URL));
         lRedirect28.append("&");
         lRedirect28.finish();
         // Returning here skips the success redirect below.
         return;
      }
      // On success, continues to XAMFilterQuestionAttach with the new filter id taken from
      // P_NEW_ID.
      if (",RES_0,".contains("," + getTarget() + ",")) {
         Redirect lRedirect29 = newRedirect();
         lRedirect29.start();
         lRedirect29.append("cddid=XAMFilterQuestionAttach&P_FILTER_ID=");
         lRedirect29.append(resolve("%P_NEW_ID%", ESCAPING.URL));
         lRedirect29.append("&FEEDBACK_OK=");
         lRedirect29.append(resolve("%MSG%", ESCAPING.URL));
         lRedirect29.append("&");
         lRedirect29.finish();
         return;
      }
   }

   /**
    * Language codes in the same order as the cTranslations columns; index 0 has no code, and its
    * column holds the text keys.
    */
   private static final String[]   cLanguages    = {
   /* 0 */                              null,
   /* 1 */                              "nl",
   /* 2 */                              "en"
                                                };

   /**
    * Rows are addressed by fixed number throughout the class, so add rows only at the end or
    * renumber every use.
    */
   private static final String[][] cTranslations = {
   /*                              0             1             2            */
   /* 0 */                       { "XAMFilterAdd.cap"
                                                 , "Filter toevoegen"
                                                                , "Add filter"
                                                                               },
   /* 1 */                       { "Add.cmd"        , "Toevoegen"   , "Add"   },
   /* 2 */                       { "Cancel.cmd"      , "Annuleer"     , "Cancel"  },
   /* 3 */                       { "Name.sn"           , "Naam", "Name"                  },
   /* 4 */                       { "XAM_MES_006", "form Name moet ingevuld worden, maximaal 50 karakters"
                                                                , "form Name moet ingevuld worden, maximaal 50 karakters"
                                                                               },
   /* 5 */                       { "Description.sn"           , "Omschrijving", "Description"                  },
   /* 6 */                       { "XAM_MES_014", "Filter succesvol opgeslagen"
                                                                , "Filter succesvol opgeslagen"
                                                                               },
   /* 7 */                       { "XAM_MES_008", "Fout! form niet opgeslagen."

                                                                , "Fout! form niet opgeslagen."
                                                                               },
   /* 8 */                       { "XAM_MES_004", "Fout! Ingevoerde waarden te lang."

                                                                , "Fout! Ingevoerde waarden te lang."
                                                                               },
   /* 9 */                       { "XAM_MES_009", "Fout! form nog in gebruik."

                                                                , "Fout! form nog in gebruik."
                                                                               }
                                               };
}
