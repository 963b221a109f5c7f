/*
 * Shows a filter together with its scored questions and, on confirmation, deletes it. loadSection
 * checks the role, sets LOCK_LIB and LOCK_USERMANAGEMENT, and runs two queries registered as
 * stmt_4 (the filter's id and name) and stmt_6 (its question scores). dialogSection prints these
 * as an XML diag and loops over stmt_6 for the table rows, reading columns that only those queries
 * produce. submitSection calls XAM_FILTERDELETE with the displayed id and maps its result to a
 * RES_n target. It then redirects to XAMFilterOverview with either an OK or an error message.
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
 * <p>Dialog class for XAMFilterDelete</p>
 */
public class XAMFilterDelete extends Dialog {
   /** Logging facility. */
   private static Logger log4j;

   /**
    * Column of cTranslations used for labels and messages; each section recomputes it at its
    * start.
    */
   private int           iLanguageIdx;

   /**
    * Comma-separated role list from the role annotation; when it is null, no check is made.
    */
   private String        iAuthRoles;

   static {
      log4j = Log4jUtil.createLogger();
   }

   /**
    * Only turns legacy mode off.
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

         // No role throws. Otherwise the role must equal one whole comma-separated entry of the
         // annotation, since the commas on both sides prevent partial matches.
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

      // Copies LOCK_LIB and EXTERNAL_USERMANAGEMENT into LOCK_LIB and LOCK_USERMANAGEMENT, with
      // "true" given as the default.
      Assign lAssign1 = newAssign();
      lAssign1.setDefault("true");
      lAssign1.start();
      lAssign1.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%", ESCAPING.NONE) + "");
      lAssign1.assign("LOCK_USERMANAGEMENT",
                      "" + resolve("%EXTERNAL_USERMANAGEMENT%", ESCAPING.NONE) + "");
      lAssign1.finish();
      Sql lSql2 = newSql();
      // The id stmt_4 names this result. Its aliased columns FILTER_ID_S and FILTER_NAME_S are
      // what dialogSection resolves.
      lSql2.setId("stmt_4");
      lSql2.start();
      lSql2.append("SELECT FILTER_ID FILTER_ID_S,\n");
      lSql2.append("FILTER_NAME FILTER_NAME_S FROM XAM_FILTER WHERE FILTER_ID =\n");
      // The filter id arrives as P_FILTER_ID and is bound as a parameter, not spliced into the SQL
      // text.
      lSql2.addParameters(resolve("%P_FILTER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
      lSql2.append("?\n");
      lSql2.finish();
      Sql lSql3 = newSql();
      // stmt_6 lists the filter's scores joined to their question text. The (+) outer join keeps
      // scores that have no condition, giving an empty CONDITION_S. Rows are sorted by question
      // id, then by highest score first.
      lSql3.setId("stmt_6");
      lSql3.start();
      lSql3.append("SELECT FA.FILTER_SCORE_ID\n");
      lSql3.append("FILTER_SCORE_ID_S, V.QUESTION_ID QUESTION_ID_S, V.QUESTION_TEXT\n");
      lSql3.append("QUESTION_TEXT_S, FA.PRIMARY_ANSWER ANSWER_S, FA.SCORE SCORE_S,\n");
      lSql3.append("CON.CONDITION_DESCRIPTION CONDITION_S FROM XAM_FILTER_SCORE FA,\n");
      lSql3.append("XAM_QUESTION V, XAM_CONDITION CON /*joining*/ WHERE\n");
      lSql3.append("FA.QUESTION_ID = V.QUESTION_ID AND CON.CONDITION_ID (+)=\n");
      // The parameter is registered before the text that holds its placeholder. JDBC binds in
      // placeholder order, and this query has only the one placeholder, in the FILTER_ID test.
      lSql3.addParameters(resolve("%P_FILTER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
      lSql3.append("FA.CONDITION_ID /*filtering*/ AND FA.FILTER_ID = ?\n");
      lSql3.append("ORDER BY V.QUESTION_ID,FA.SCORE DESC\n");
      lSql3.finish();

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

      // Same diag header as the add dialog: each attribute value is closed by the quote that opens
      // the next print.
      print("<diag revision=\"$Revision: 1.2 $\" name=\"" + cTranslations[0][iLanguageIdx]);
      print("\" klantlogo=\"");
      print(resolve("%COMM_LOGO%"));
      print("\" id=\"");
      print(resolve("%cddid%"));
      print("\" css=\"");
      // Two-step resolve: the mode value chooses the stylesheet variable, e.g. a mode "x" reads
      // "%x_CSS%".
      print(resolve("%" + resolve("%cmode%") + "_CSS%"));
      print("\" user=\"");
      print(resolve("%cusername%"));
      print("\" base=\"");
      print(resolve("%DD_PUB_BASE_URL%"));
      print("/\" sub_base=\"");
      print(resolve("%DD_SUB_NAME%"));
      print("\">");
      print("<attrset>");
      // The id "delete" is the target submitSection checks before it calls the delete procedure.
      print("<attr fieldtype=\"submit_button\" id=\"delete\" button_label=\"" + cTranslations[1][iLanguageIdx]);
      print("\" fspan=\"1\" mode=\"bottom\">");
      print("</attr>");
      print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" + cTranslations[2][iLanguageIdx]);
      print("\" fspan=\"1\" mode=\"bottom\">");
      print("<content>");
      print(resolve("%DD_URL%"));
      // Cancelling links back to XAMFilterOverview, the same page both submit redirects lead to.
      print("=XAMFilterOverview");
      print("</content>");
      print("</attr>");
      print("</attrset>");
      print("<attrset>");
      // submitSection reads %FILTER_ID_F% as the id to pass to the delete procedure, and this
      // field shows FILTER_ID_S from stmt_4.
      print("<attr id=\"FILTER_ID_F\" fieldtype=\"labelfield\" lalign=\"right\" label=\"" + cTranslations[3][iLanguageIdx]
                                                                                   + "\" lspan=\"1\" fspan=\"1\">");
      print("<content>");
      print(resolve("%FILTER_ID_S%"));
      print("</content>");
      print("</attr>");
      print("</attrset>");
      print("<attrset>");
      print("<attr id=\"FILTER_NAME_F\" fieldtype=\"plaintext\" lalign=\"right\" label=\"" + cTranslations[4][iLanguageIdx]
                                                                                      + "\" lspan=\"1\" fspan=\"1\">");
      print("<par>");
      print("<p>");
      print(resolve("%FILTER_NAME_S%"));
      print("</p>");
      print("</par>");
      print("</attr>");
      print("</attrset>");
      print("<attrset>");
      print("<attr fieldtype=\"stripe\" id=\"streep\" lspan=\"2\">");
      print("</attr>");
      print("</attrset>");
      print("<attrset>");
      print("<attr fieldtype=\"labelfield\" id=\"plain\" fspan=\"2\">");
      print("<content>");
      print("" + cTranslations[5][iLanguageIdx] + "");
      print("</content>");
      print("</attr>");
      print("</attrset>");
      print("<attrset>");
      // Five headers, one for each label printed in every item below. Adding a column needs both a
      // header and a label in the same position.
      print("<attr fieldtype=\"table_list\" id=\"FILTER_QUESTIONS\" fspan=\"2\">");
      print("<header>");
      print("" + cTranslations[6][iLanguageIdx] + "");
      print("</header>");
      print("<header>");
      print("" + cTranslations[7][iLanguageIdx] + "");
      print("</header>");
      print("<header>");
      print("" + cTranslations[8][iLanguageIdx] + "");
      print("</header>");
      print("<header>");
      print("" + cTranslations[9][iLanguageIdx] + "");
      print("</header>");
      print("<header>");
      print("" + cTranslations[10][iLanguageIdx] + "");
      print("</header>");

      // Iterates over the rows of stmt_6, linked by its id. Each pass prints one item keyed by
      // FILTER_SCORE_ID_S, with the current row's columns as labels in header order.
      Loop lLoop48 = newLoop();
      lLoop48.setOver("stmt_6");
      lLoop48.start();
      while (lLoop48.isTrue()) {
         print("<item value=\"");
         print(resolve("%FILTER_SCORE_ID_S%"));
         print("\">");
         print("<label>");
         print(resolve("%QUESTION_ID_S%"));
         print("</label>");
         print("<label>");
         print(resolve("%QUESTION_TEXT_S%"));
         print("</label>");
         print("<label>");
         print(resolve("%ANSWER_S%"));
         print("</label>");
         print("<label>");
         print(resolve("%SCORE_S%"));
         print("</label>");
         print("<label>");
         print(resolve("%CONDITION_S%"));
         print("</label>");
         print("</item>");
      }
      lLoop48.finish();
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

      // Only the exact target "delete" runs the procedure. It receives the id and returns its
      // result code in the OUT parameter P_RESULT.
      if (",delete,".contains("," + getTarget() + ",")) {
         Sql lSql49 = newSql();
         lSql49.start();
         lSql49.addParameters(resolve("%FILTER_ID_F%", ESCAPING.NONE), Sql.InOutType.IN);
         lSql49.addParameters("P_RESULT", Sql.InOutType.OUT);
         lSql49.append("BEGIN XAM_FILTERDELETE( ?, ? ); END;\n");
         lSql49.finish();
      }
      if (",delete,".contains("," + getTarget() + ",")) {
         // Maps the result to a target, with RES_1 given as the default. A result of 0 becomes
         // RES_0 and leads to the OK redirect, while 3 becomes RES_3 and gets message row 12.
         Assign lAssign50 = newAssign();
         lAssign50.setDefault("RES_1");
         lAssign50.start();
         lAssign50.assign("target", "RES_" + resolve("%P_RESULT%", ESCAPING.NONE) + "");
         lAssign50.finish();
      }
      if (",RES_0,".contains("," + getTarget() + ",")) {
         Assign lAssign51 = newAssign();
         lAssign51.start();
         lAssign51.assign("MSG", "" + cTranslations[11][iLanguageIdx] + "");
         lAssign51.finish();
      }
      // Results 1, 2 and 4 share one MSG value, written as a literal rather than taken from
      // cTranslations.
      if (",RES_1,RES_2,RES_4,".contains("," + getTarget() + ",")) {
         Assign lAssign52 = newAssign();
         lAssign52.start();
         lAssign52.assign("MSG", "@XAM_MES_017");
         lAssign52.finish();
      }
      if (",RES_3,".contains("," + getTarget() + ",")) {
         Assign lAssign53 = newAssign();
         lAssign53.start();
         lAssign53.assign("MSG", "" + cTranslations[12][iLanguageIdx] + "");
         lAssign53.finish();
      }
      // Success and failure both return to XAMFilterOverview; they differ only in the parameter,
      // FEEDBACK_OK or FEEDBACK_ERROR. A target outside RES_0 to RES_4 sets no MSG and makes no
      // redirect here.
      if (",RES_0,".contains("," + getTarget() + ",")) {
         Redirect lRedirect54 = newRedirect();
         lRedirect54.start();
         lRedirect54.append("cddid=XAMFilterOverview&FEEDBACK_OK=");
         lRedirect54.append(resolve("%MSG%", ESCAPING.URL));
         lRedirect54.append("");
         lRedirect54.finish();
         return;
      }
      // Covers every failure code from 1 to 4. RES_3 gets its own message above but takes the same
      // redirect.
      if (",RES_1,RES_2,RES_3,RES_4,".contains("," + getTarget() + ",")) {
         Redirect lRedirect55 = newRedirect();
         lRedirect55.start();
         lRedirect55.append("cddid=XAMFilterOverview&FEEDBACK_ERROR=");
         lRedirect55.append(resolve("%MSG%", ESCAPING.URL));
         lRedirect55.append("");
         lRedirect55.finish();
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
    * Rows are addressed by fixed number: 0 to 10 in dialogSection, and 11 and 12 as submit
    * messages. Add new rows at the end or renumber every use.
    */
   private static final String[][] cTranslations = {
   /*                              0             1             2            */
   /* 0 */                       { "XAMFilterDelete.cap"
                                                 , "Filter verwijderen"
                                                                , "Delete filter"
                                                                               },
   /* 1 */                       { "Delete.cmd"     , "Verwijder", "Delete"     },
   /* 2 */                       { "Cancel.cmd"      , "Annuleer"     , "Cancel"  },
   /* 3 */                       { "XAMFilterId.sn", "Filternummer", "Filterno."     },
   /* 4 */                       { "XAMFilterName.sn", "Filternaam", "Filtername"     },
   /* 5 */                       { "XAMFilter.sn", "Filters", "Filters"     },
   /* 6 */                       { "XAMQuestionId.sn", "Vraag id", "Question id"     },
   /* 7 */                       { "XAMQuestiontext.sn", "Formulering van de vraag", "Formulate question"     },
   /* 8 */                       { "XAMAnswertext.sn", "Antwoordtekst", "Answertext"     },
   /* 9 */                       { "XAMFilterScore.sn", "Weging", "Score"     },
   /*10 */                       { "XAMCondition.sn"      , "Condition", "Condition"},
   /*11 */                       { "XAM_MES_015", "GroepName moet ingevuld worden, maximaal 50 karakters"
                                                                , "GroepName moet ingevuld worden, maximaal 50 karakters"
                                                                               },
   /*12 */                       { "XAM_MES_016", "Geef het aantal rijen op, moet een nummer zijn"
                                                                , "Geef het aantal rijen op, moet een nummer zijn"
                                                                               }
                                               };
}
