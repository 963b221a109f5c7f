/*
 * Shows the forms linked to one target group as a searchable, paged table with a pager, and
 * detaches the forms the user selects. Each of the three sections first checks the active role
 * against the dialog's "role" annotation. loadSection sets default parameters, reads the target
 * group row (stmt_6), reads one page of linked forms with a total count (stmt_8), and then runs a
 * PL/SQL block that derives the pager values. dialogSection writes the dialog XML from those
 * resolved values and loops over stmt_8 to list the forms. submitSection deletes the link for each
 * selected form on detach, then redirects back to this dialog, with an error message if nothing
 * was selected.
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
 * Logical modulename: XAMTargetgroupForm<br>Logical modulecaption: Doelgroep vragenlijsten
 */
public class XAMTargetgroupForm extends Dialog {
   /**
    * Column index into cTranslations for the current language, taken from cLanguages by each
    * section before any text is printed.
    */
   private int iLanguageIdx;
   /**
    * Comma-separated role list from the "role" annotation, read again at the start of every
    * section; when it is null, no role check is done.
    */
   private String iAuthRoles;

   private static Logger log4j = Log4jUtil.createLogger();

   protected void initialize() {
      setLegacyMode(false);
   }

   /**
    * Subsection: loadSection.
    * Load the data
    */
   protected void loadSection() {
      // Start of check authorization
      iAuthRoles = getAnnotation("role");
      // A dialog without a "role" annotation is open to any role.
      if (iAuthRoles != null) {
         String lRole = getRole();
         log4j.info("Current role: " + getRole());
         log4j.info("Required roles: " + iAuthRoles);
         // A missing or empty role is rejected before the list is searched, with its own message.
         if (lRole == null || lRole.equals(""))
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");

         // Wrapping both sides in commas matches whole entries only: with roles "admin,editor",
         // role "edit" fails because ",admin,editor," does not contain ",edit,", while "editor"
         // passes.
         if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue");

      }
      // End of check authorization

      iLanguageIdx = getLanguageIdx(cLanguages);
      // Sets LOCK_LIB and LOCK_USERMANAGEMENT from their configured variables, with "true" as this
      // assign's default.
      Assign lAssign1 = newAssign();
      lAssign1.setDefault("true");
      lAssign1.start();
      lAssign1.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE) + "");
      lAssign1.assign("LOCK_USERMANAGEMENT", "" + resolve("%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE) + "");
      lAssign1.finish();

      Assign lAssign2 = newAssign();
      // The default "%" makes the LIKE in stmt_8 match every form name, so the first visit lists
      // all linked forms.
      lAssign2.setDefault("%");
      lAssign2.start();
      lAssign2.assign("P_SEARCH", "" + resolve("%P_SEARCH%", Dialog.ESCAPING.NONE) + "");
      lAssign2.finish();

      Assign lAssign3 = newAssign();
      // With defaults ITEMS_PER_PAGE 10 and PAGE_INDEX 1, the page query returns rows 1 to 10.
      lAssign3.setDefault("10");
      lAssign3.start();
      lAssign3.assign("ITEMS_PER_PAGE", "" + resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE) + "");
      lAssign3.finish();

      Assign lAssign4 = newAssign();
      lAssign4.setDefault("1");
      lAssign4.start();
      lAssign4.assign("PAGE_INDEX", "" + resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE) + "");
      lAssign4.finish();

      Sql lSql5 = newSql();
      // Under the id stmt_6, the aliased columns TARGETGROUP_ID_S and TARGETGROUP_NAME_S become
      // values that dialogSection and submitSection resolve.
      lSql5.setId("stmt_6");
      lSql5.start();
      lSql5.append("SELECT TARGETGROUP_ID TARGETGROUP_ID_S, TARGETGROUP_NAME\n");
      lSql5.append("TARGETGROUP_NAME_S, TARGETGROUP_DESCRIPTION TARGETGROUP_DESC_S\n");
      // Parameters bind in the order they are added, so each one is added next to the text
      // fragment that holds its "?".
      lSql5.addParameters(resolve("%P_TARGETGROUP_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql5.append("FROM XAM_TARGETGROUP WHERE TARGETGROUP_ID = ?\n");
      lSql5.finish();

      // here begins the page query
      Sql lSql7 = newSql();
      // The id stmt_8 is what the Loop in dialogSection iterates over.
      lSql7.setId("stmt_8");

      lSql7.start();
      lSql7.append("SELECT * FROM ( SELECT FRM_GR.FORM_ID FORM_ID_S,\n");
      // ROW_NUMBER gives a 1-based RNUM in case-insensitive name order. COUNT(*) OVER () repeats
      // the total number of matches on every row, counted before the outer page filter cuts it
      // down.
      lSql7.append("FRM_GR.FORM_NAME FORM_NAME_S, ROW_NUMBER() OVER (ORDER BY UPPER(FRM_GR.FORM_NAME)) RNUM,COUNT (*) OVER () countall FROM XAM_FORM FRM_GR,\n");
      lSql7.append("XAM_FORM_TARGETGROUP GRP WHERE FRM_GR.FORM_ID = GRP.FORM_ID AND\n");
      lSql7.addParameters(resolve("%P_TARGETGROUP_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql7.append("GRP.TARGETGROUP_ID = ? AND\n");
      lSql7.addParameters(resolve("%P_SEARCH%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      // UPPER on both sides makes the search case-insensitive. No wildcards are added, so P_SEARCH
      // must carry its own "%" to match partial names.
      lSql7.append("UPPER(FRM_GR.FORM_NAME) LIKE UPPER(?) ORDER BY\n");
      lSql7.append("UPPER(FORM_NAME_S) ) TABLESEL WHERE TABLESEL.RNUM >=\n");
      // These four bind in the order PAGE_INDEX, ITEMS_PER_PAGE, PAGE_INDEX, ITEMS_PER_PAGE to
      // fill ((?-1)*?+1) and (?*?). For example, page 3 with 10 per page keeps RNUM 21 to 30.
      lSql7.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql7.addParameters(resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql7.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql7.addParameters(resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql7.append("((? - 1)*?+1)AND TABLESEL.RNUM <= (?*?)\n");
      lSql7.finish();

      Sql lSql9 = newSql();
      // An anonymous PL/SQL block with no id. Its OUT parameters are named variables (LOCK_DATA,
      // TOTAL_PAGES, PREV_PAGE, NEXT_PAGE and others) that dialogSection resolves afterwards.
      lSql9.start();

      lSql9.append("DECLARE\n");
      lSql9.append("nextpage number;\n");
      lSql9.append("prevpage number;\n");
      lSql9.append("totalpages number;\n");
      lSql9.append("pagerstart number;\n");
      lSql9.append("pagerend number;\n");
      lSql9.append("BEGIN\n");
      lSql9.addParameters(resolve("%COUNTALL%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql9.addParameters(resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      // totalpages is the ceiling of COUNTALL (the count returned with stmt_8's rows) divided by
      // ITEMS_PER_PAGE. For example, 23 matches at 10 per page gives 3. NVL turns a null result,
      // as when no rows came back, into 1.
      lSql9.append("totalpages := nvl(CEIL(TO_NUMBER(LIST_ELEMENT(?, 1, ','))/?),1);\n");
      lSql9.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql9.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      // prevpage never goes below 1; on page 1 the previous button points at page 1 again.
      lSql9.append("if(? > 1) then prevpage := ?-1; else prevpage := 1; end if;\n");
      lSql9.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql9.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      // nextpage never passes totalpages; on page 3 of 3 it stays 3.
      lSql9.append("if(? < totalpages) then nextpage := ?+1; else nextpage := totalpages; end if;\n");
      lSql9.addParameters(resolve("%COUNTALL%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      // A null COUNTALL means the page query returned no row, so LOCK_DATA and LOCK_NODATA are set
      // as opposite flags for the empty and non-empty cases.
      lSql9.append("if(? is null) then\n");

      lSql9.addParameters("LOCK_DATA", Sql.InOutType.OUT);
      lSql9.append("? := 'true';\n");
      lSql9.addParameters("LOCK_NODATA", Sql.InOutType.OUT);
      lSql9.append("? := 'false';\n");
      lSql9.append("else\n");

      lSql9.addParameters("LOCK_DATA", Sql.InOutType.OUT);
      lSql9.append("? := 'false';\n");
      lSql9.addParameters("LOCK_NODATA", Sql.InOutType.OUT);
      lSql9.append("? := 'true';\n");
      lSql9.append("end if;\n");

      lSql9.addParameters("TOTAL_PAGES", Sql.InOutType.OUT);
      lSql9.append("? := totalpages;\n");

      lSql9.addParameters("PREV_PAGE", Sql.InOutType.OUT);
      lSql9.append("? := prevpage;\n");

      lSql9.addParameters("NEXT_PAGE", Sql.InOutType.OUT);
      lSql9.append("? := nextpage;\n");

      // Picks a window of at most five page numbers around the current page. For example, with 9
      // pages: page 1 or 2 gives 1 to 5, page 5 gives 3 to 7, and page 8 or 9 gives 5 to 9. With 5
      // pages or fewer, the window is simply 1 to totalpages.
      lSql9.append("if (totalpages <= 5) then\n");
      lSql9.append("pagerstart := 1;\n");
      lSql9.append("pagerend := totalpages;\n");
      lSql9.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql9.append("elsif(? <= 2) then\n");
      lSql9.append("pagerstart := 1;\n");
      lSql9.append("pagerend := 5;\n");
      lSql9.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      // This branch runs only when totalpages is above 5, so totalpages-4 is at least 2.
      lSql9.append("elsif (? >= (totalpages-1)) then\n");
      lSql9.append("pagerstart := totalpages-4;\n");
      lSql9.append("pagerend := totalpages;\n");
      lSql9.append("else\n");
      lSql9.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql9.append("pagerstart := ?-2;\n");
      lSql9.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql9.append("pagerend := ?+2;\n");
      lSql9.append("end if;\n");

      lSql9.addParameters("FIRST_PAGE", Sql.InOutType.OUT);
      lSql9.append("? := pagerstart;\n");

      lSql9.addParameters("LAST_PAGE", Sql.InOutType.OUT);
      lSql9.append("? := pagerend;\n");

      lSql9.append("END;\n");

      lSql9.finish();
   }

   /**
    * Subsection: dialogSection.
    * Construct the xml
    */
   protected void dialogSection() {
      // Start of check authorization
      iAuthRoles = getAnnotation("role");
      if (iAuthRoles != null) {
         String lRole = getRole();
         log4j.info("Current role: " + getRole());
         log4j.info("Required roles: " + iAuthRoles);
         if (lRole == null || lRole.equals(""))
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");

         if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue");

      }
      // End of check authorization

      iLanguageIdx = getLanguageIdx(cLanguages);
      // Writes one diag element in this order: the bottom buttons, feedback texts, group id and
      // name, search field, table info, and then the form table with its pager.
      print("<diag revision=\"$Revision: 1.2 $\" klantlogo=\"");
      print(resolve("%COMM_LOGO%"));
      print("\" id=\"");
      print(resolve("%cddid%"));
      print("\" css=\"");
      // A nested resolve: the value of cmode picks which variable supplies the stylesheet. For
      // example, cmode "X" reads %X_CSS%.
      print(resolve("%" + resolve("%cmode%") + "_CSS%"));
      print("\" user=\"");
      print(resolve("%cusername%"));
      print("\" name=\"" + cTranslations[0][iLanguageIdx] + "");
      print("\" base=\"");
      print(resolve("%DD_PUB_BASE_URL%"));
      print("/\" sub_base=\"");
      print(resolve("%DD_SUB_NAME%"));
      print("\">");
      print("<attrset>");
      // The id "detach" is the target that submitSection tests for before deleting links.
      print("<attr fieldtype=\"submit_button\" id=\"detach\" button_label=\"" + cTranslations[1][iLanguageIdx]
            + "\" fspan=\"1\" mode=\"bottom\">");
      print("</attr>");
      print("<attr fieldtype=\"hard_url_button\" id=\"attach\" button_label=\"" + cTranslations[2][iLanguageIdx]
            + "\" fspan=\"1\" mode=\"bottom\">");
      print("<content>");
      print(resolve("%DD_URL%"));
      // The "&amp;" is needed because the URL sits inside XML content.
      print("=XAMTargetgroupFormAttach&amp;P_TARGETGROUP_ID=");
      // TARGETGROUP_ID_S comes from stmt_6, which was read in loadSection.
      print(resolve("%TARGETGROUP_ID_S%"));
      print("</content>");
      print("</attr>");
      print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" + cTranslations[3][iLanguageIdx]
            + "\" fspan=\"1\" mode=\"bottom\">");
      print("<content>");
      print(resolve("%DD_URL%"));
      print("=XAMTargetgroupOverview");
      print("</content>");
      print("</attr>");
      print("</attrset>");
      print("<attrset>");
      print("<attr id=\"FDBACK_OK\" fieldtype=\"feedbackoktext\" fspan=\"3\" align=\"center\">");
      print("<content>");
      print(resolve("%FEEDBACK_OK%"));
      print("</content>");
      print("</attr>");
      print("<attr id=\"FDBACK_ERROR\" fieldtype=\"feedbackerrortext\" fspan=\"3\" align=\"center\">");
      print("<content>");
      print(resolve("%FEEDBACK_ERROR%"));
      print("</content>");
      print("</attr>");
      print("</attrset>");
      print("<attrset>");
      print("<attr id=\"TARGETGROUP_ID_S\" fieldtype=\"labelfield\" label=\"" + cTranslations[4][iLanguageIdx]
            + "\" lspan=\"1\" fspan=\"1\" lalign=\"right\">");
      print("<content>");
      print(resolve("%TARGETGROUP_ID_S%"));
      print("</content>");
      print("</attr>");
      print("</attrset>");
      print("<attrset>");
      print("<attr id=\"TARGETGROUP_NAME_S\" fieldtype=\"labelfield\" label=\"" + cTranslations[5][iLanguageIdx]
            + "\" lspan=\"1\" fspan=\"2\" lalign=\"right\">");
      print("<content>");
      print(resolve("%TARGETGROUP_NAME_S%"));
      print("</content>");
      print("</attr>");
      print("</attrset>");
      print("<attrset>");
      print("<attr fieldtype=\"text\" id=\"F_SEARCH\" label=\"" + cTranslations[6][iLanguageIdx]
            + "\" lspan=\"1\" fspan=\"1\" lalign=\"right\">");
      print("<content>");
      print(resolve("%P_SEARCH%"));
      print("</content>");
      print("</attr>");
      print("<attr fieldtype=\"submit_button\" id=\"search\" button_label=\"" + cTranslations[7][iLanguageIdx]
            + "\" fspan=\"1\">");
      print("</attr>");
      print("</attrset>");
      print("<attrset>");
      print("<attr fieldtype=\"stripe\" id=\"streep\" lspan=\"3\">");
      print("</attr>");
      print("</attrset>");
      print("<attrset>");
      // The label "Page N of M" is built across several prints, and its attribute quote closes
      // only after TOTAL_PAGES.
      print("<attr fieldtype=\"labelfield\" label=\"" + cTranslations[8][iLanguageIdx] + " ");
      print(resolve("%PAGE_INDEX%"));
      print(" " + cTranslations[9][iLanguageIdx] + " ");
      print(resolve("%TOTAL_PAGES%"));
      print("\" id=\"table info\">");
      print("</attr>");
      print("</attrset>");
      print("<attrset>");
      // page_call reloads this dialog with the current search and group. page_index names
      // PAGE_INDEX as the parameter that the table and pager vary.
      print("<attr fieldtype=\"table_multi_sel\" id=\"F_FORM\" page_call=\"");
      print(resolve("%DD_URL%"));
      print("=");
      print(resolve("%COREPREFIX%"));
      print("XAMTargetgroupForm&amp;P_SEARCH=");
      // Only the user-typed search text is URL-escaped in this link.
      print(resolve("%P_SEARCH%", Dialog.ESCAPING.URL));
      print("&amp;P_TARGETGROUP_ID=");
      print(resolve("%TARGETGROUP_ID_S%"));
      print("\" page_index=\"PAGE_INDEX\" fspan=\"3\">");
      print("<header>");
      print("" + cTranslations[5][iLanguageIdx] + "");
      print("</header>");
      Loop lLoop48 = newLoop();
      // Each isTrue step moves to the next stmt_8 row, so FORM_ID_S and FORM_NAME_S resolve to
      // that row's values inside the body.
      lLoop48.setOver("stmt_8");
      lLoop48.start();
      while (lLoop48.isTrue()) {
         print("<item value=\"");
         // The form id is the item value, so the selected ids come back as F_FORM on submit.
         print(resolve("%FORM_ID_S%"));
         print("\">");
         print("<label>");
         print(resolve("%FORM_NAME_S%"));
         print("</label>");
         print("</item>");
      }
      lLoop48.finish();
      // Pager
      print("<pager index=\"PAGE_INDEX\" position=\"both\">");
      // Knop FIRST
      print("<page page_index=\"1\" label=\"" + cTranslations[10][iLanguageIdx] + "\">");
      print("</page>");
      // Knop PREVIOUS PAGE
      print("<page page_index=\"");
      print(resolve("%PREV_PAGE%"));
      print("\" label=\"" + cTranslations[11][iLanguageIdx] + "\">");
      print("</page>");
      // Knop NEXT PAGE
      print("<page page_index=\"");
      print(resolve("%NEXT_PAGE%"));
      print("\" label=\"" + cTranslations[12][iLanguageIdx] + "\">");
      print("</page>");
      // Knop LAST
      print("<page page_index=\"");
      print(resolve("%TOTAL_PAGES%"));
      print("\" label=\"" + cTranslations[13][iLanguageIdx] + "\">");
      print("</page>");
      print("</pager>");
      // Einde pager

      print("</attr>");
      print("</attrset>");
      print("</diag>");
   }

   /**
    * Subsection: submitSection.
    * Update the data
    */
   protected void submitSection() {
      // Start of check authorization
      iAuthRoles = getAnnotation("role");
      if (iAuthRoles != null) {
         String lRole = getRole();
         log4j.info("Current role: " + getRole());
         log4j.info("Required roles: " + iAuthRoles);
         if (lRole == null || lRole.equals(""))
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");

         if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue");

      }
      // End of check authorization

      iLanguageIdx = getLanguageIdx(cLanguages);
      // An empty selection on detach sets the target to nothing_selected, which the checks below
      // turn into an error redirect.
      if (resolve("%F_FORM%").equals("") && ",detach,".contains("," + getTarget() + ",")) {

         // Overriding the target here is what lets the checks further down recognise the
         // empty-selection case.
         Assign lAssign54 = newAssign();
         lAssign54.start();
         lAssign54.assign("target", "nothing_selected");
         lAssign54.finish();
      } else {

         Loop lLoop56 = newLoop();
         // Iterates the submitted F_FORM selection. Inside the body, %F_FORM% supplies the form id
         // bound into each delete.
         lLoop56.setOver("F_FORM");
         lLoop56.start();
         while (lLoop56.isTrue()) {
            // The target is tested per item; for search and other targets the loop runs without
            // deleting anything.
            if (",detach,".contains("," + getTarget() + ",")) {
               Sql lSql55 = newSql();
               lSql55.start();
               // Removes only the link row between the group and the form; the form itself stays
               // in XAM_FORM.
               lSql55.append("DELETE FROM XAM_FORM_TARGETGROUP WHERE TARGETGROUP_ID =\n");
               lSql55.addParameters(resolve("%TARGETGROUP_ID_S%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
               lSql55.addParameters(resolve("%F_FORM%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
               lSql55.append("? AND FORM_ID = ?\n");
               lSql55.finish();
            }
         }
         lLoop56.finish();
         // End loop de selectie in record
      }

      // MSG takes the "nothing selected" text from row 14 in the current language, for the
      // redirect below.
      if (",nothing_selected,".contains("," + getTarget() + ",")) {
         Assign lAssign57 = newAssign();
         lAssign57.start();
         lAssign57.assign("MSG", "" + cTranslations[14][iLanguageIdx] + "");
         lAssign57.finish();
      }

      if (",nothing_selected,".contains("," + getTarget() + ",")) {
         Redirect lRedirect58 = newRedirect();
         lRedirect58.start();
         // Returns to this dialog with the same group, the search text from the F_SEARCH field,
         // and the error message. No PAGE_INDEX is passed in this URL.
         lRedirect58.append("cddid=XAMTargetgroupForm&P_TARGETGROUP_ID="
               + resolve("%TARGETGROUP_ID_S%", Dialog.ESCAPING.URL)
               + "&P_SEARCH=" + resolve("%F_SEARCH%", Dialog.ESCAPING.URL)
               + "&FEEDBACK_ERROR=" + resolve("%MSG%", Dialog.ESCAPING.URL) + "");
         lRedirect58.finish();
         // The return stops the general redirect below from also running.
         return;
      }
      // After a search, a Submit or a detach, reloads the dialog with the new search text and no
      // feedback message.
      if (",search,Submit,detach,".contains("," + getTarget() + ",")) {
         Redirect lRedirect59 = newRedirect();
         lRedirect59.start();
         lRedirect59.append("cddid=XAMTargetgroupForm&P_TARGETGROUP_ID="
               + resolve("%TARGETGROUP_ID_S%", Dialog.ESCAPING.URL)
               + "&P_SEARCH=" + resolve("%F_SEARCH%", Dialog.ESCAPING.URL)
               + "&");
         lRedirect59.finish();
         return;
      }
   }

   /**
    * Entry 0 is null so that language positions line up with cTranslations columns, where column 0
    * holds the key.
    */
   private final static String[] cLanguages = {
         null, "nl", "en"
   };
   /**
    * Each row holds a key, then the Dutch text, then the English text, and the code addresses rows
    * by index. Row 5 serves both as the name label and as the table header, and the pager rows are
    * already XML-escaped because they go into attributes.
    */
   private final static String[][] cTranslations = {
         {
               "XAMTargetgroupForm.cap", "Doelgroep vragenlijsten", "Targetgroup forms"
         },
         {
               "Dettach.cmd", "Ontkoppel", "Dettach"
         },
         {
               "Attach.cmd", "Koppel", "Attach"
         },
         {
               "Cancel.cmd", "Annuleer", "Cancel"
         },
         {
               "XAMTargetgroupId.sn", "Doelgroepnr.", "Targetgroupno."
         },
         {
               "Name.sn", "Naam", "Name"
         },
         {
               "Keyword.sn", "Zoekterm", "Search"
         },
         {
               "Search.cmd", "Zoek", "Search"
         },
         {
               "Page", "Pagina", "Page"
         },
         {
               "PageFrom", "van", "of"
         },
         {
               "PageFirst.cmd", "&lt;&lt;", "&lt;&lt;"
         },
         {
               "PagePrevious.cmd", "&lt;", "&lt;"
         },
         {
               "PageNext.cmd", "&gt;", "&gt;"
         },
         {
               "PageLast.cmd", "&gt;&gt;", "&gt;&gt;"
         },
         {
               "XAM_MES_022", "Niks geselecteerd!", "Nothing selected!"
         }
   };
}
