/*
 * Shows the subjects linked to one target group, one page at a time with a name search, and lets
 * the user detach the selected ones. loadSection checks the role and fills defaults. It then loads
 * the group (stmt_6) and one page of subjects (stmt_8), and runs a PL/SQL block that turns
 * COUNTALL, PAGE_INDEX and ITEMS_PER_PAGE into page-navigation variables. dialogSection prints the
 * screen as diag XML from those variables and loops over stmt_8's rows. submitSection deletes the
 * links of the selected subjects and redirects back to this dialog. Every section repeats the same
 * role check and language lookup first.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.evlavel.cheyenne.engine.components.Sql.InOutType;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Cheyenne dialog definition XAMTargetgroupSubject
 **/
public class XAMTargetgroupSubject extends Dialog {

   /**
    * Column index into each cTranslations row, set at the start of every section from cLanguages.
    */
   private int iLanguageIdx;
   /**
    * Comma-separated role list from the "role" annotation; when it is null the role check is
    * skipped.
    */
   private String iAuthRoles;
   private static Logger log4j = Log4jUtil.createLogger();

   protected void initialize() {
      setLegacyMode(false);
   }

   protected void loadSection() {
      // The current role must be non-empty and match one whole entry of the list. Wrapping both
      // sides in commas stops partial matches: with required "admin,viewer" and role "view",
      // ",admin,viewer," does not contain ",view,", so a CheyenneAuthorizationException is thrown.
      iAuthRoles = getAnnotation("role");
      if (iAuthRoles!=null) {
         String lRole = getRole();
         log4j.info("Current role: "+getRole());
         log4j.info("Required roles: "+iAuthRoles);
         if ((lRole==null)||(lRole.equals(""))) {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
         }
         else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
         }
      }
      // Picks the cTranslations column used for every label printed in dialogSection.
      iLanguageIdx = getLanguageIdx(cLanguages);
      Assign lAssign1 = newAssign();
      // Each Assign pairs a variable with a default through setDefault. When P_SEARCH takes its
      // default "%", the LIKE in stmt_8 matches every name.
      lAssign1.setDefault("true");
      lAssign1.start();
      lAssign1.assign("LOCK_LIB",""+resolve("%LOCK_LIB%", ESCAPING.NONE)+"");
      lAssign1.assign("LOCK_USERMANAGEMENT",""+resolve("%EXTERNAL_USERMANAGEMENT%", ESCAPING.NONE)+"");
      lAssign1.finish();
      Assign lAssign2 = newAssign();
      lAssign2.setDefault("%");
      lAssign2.start();
      lAssign2.assign("P_SEARCH",""+resolve("%P_SEARCH%", ESCAPING.NONE)+"");
      lAssign2.finish();
      Assign lAssign3 = newAssign();
      lAssign3.setDefault("10");
      lAssign3.start();
      lAssign3.assign("ITEMS_PER_PAGE",""+resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE)+"");
      lAssign3.finish();
      Assign lAssign4 = newAssign();
      lAssign4.setDefault("1");
      lAssign4.start();
      lAssign4.assign("PAGE_INDEX",""+resolve("%PAGE_INDEX%", ESCAPING.NONE)+"");
      lAssign4.finish();
      // stmt_6 fills TARGETGROUP_ID_S and TARGETGROUP_NAME_S, which dialogSection prints and
      // submitSection uses as the group id for deletes and redirects.
      Sql lSql5 = newSql();
      lSql5.setId("stmt_6");
      lSql5.start();
      lSql5.append("SELECT TARGETGROUP_ID TARGETGROUP_ID_S, TARGETGROUP_NAME\n");
      lSql5.append("TARGETGROUP_NAME_S, TARGETGROUP_DESCRIPTION TARGETGROUP_DESC_S\n");
      // Parameters are added in the same order as the ? placeholders they fill. Moving an
      // addParameters call relative to the text shifts every later binding.
      lSql5.addParameters(resolve("%P_TARGETGROUP_ID%", ESCAPING.NONE),InOutType.IN);
      lSql5.append("FROM XAM_TARGETGROUP WHERE TARGETGROUP_ID = ?\n");
      lSql5.finish();
      // stmt_8 joins subjects to the group through XAM_SUBJECT_TARGETGROUP and uses the full name,
      // falling back to the description. It filters case-insensitively with UPPER on both sides
      // and puts the total match count in every row through COUNT(*) OVER (). Its id is what the
      // loop in dialogSection iterates.
      Sql lSql6 = newSql();
      lSql6.setId("stmt_8");
      lSql6.start();
      lSql6.append("SELECT * FROM ( SELECT SUB.SUBJECT_ID SUBJECT_ID_S,\n");
      lSql6.append("NVL(SUB.SUBJECT_FULLNAME,SUB.SUBJECT_DESCRIPTION)\n");
      lSql6.append("SUBJECT_DESC_S, SUB.SUBJECT_ROLE_NAME SUBJECT_ROLE_S, ROWNUM\n");
      lSql6.append("RNUM,COUNT (*) OVER () countall FROM XAM_SUBJECT SUB, XAM_SUBJECT_TARGETGROUP GRP WHERE\n");
      lSql6.append("SUB.SUBJECT_ID = GRP.SUBJECT_ID AND GRP.TARGETGROUP_ID =\n");
      lSql6.addParameters(resolve("%P_TARGETGROUP_ID%", ESCAPING.NONE),InOutType.IN);
      lSql6.append("? AND\n");
      lSql6.append("UPPER(NVL(SUB.SUBJECT_FULLNAME,SUB.SUBJECT_DESCRIPTION)) LIKE\n");
      lSql6.addParameters(resolve("%P_SEARCH%", ESCAPING.NONE),InOutType.IN);
      lSql6.append("UPPER(?) ORDER BY SUBJECT_DESC_S ) TABLESEL WHERE\n");
      // PAGE_INDEX and ITEMS_PER_PAGE are bound twice because each bound has its own pair of
      // placeholders. With page 3 and 10 per page, RNUM runs from (3-1)*10+1=21 to 3*10=30.
      lSql6.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE),InOutType.IN);
      lSql6.addParameters(resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE),InOutType.IN);
      lSql6.append("TABLESEL.RNUM >= ((? - 1)*?+1)\n");
      lSql6.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE),InOutType.IN);
      lSql6.addParameters(resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE),InOutType.IN);
      lSql6.append("AND TABLESEL.RNUM <= (?*?)\n");
      lSql6.finish();
      // This PL/SQL block has no id; its results come back through OUT parameters named after
      // dialog variables.
      Sql lSql7 = newSql();
      lSql7.start();
      lSql7.append("DECLARE\n");
      lSql7.append("nextpage number;\n");
      lSql7.append("prevpage number;\n");
      lSql7.append("totalpages number;\n");
      lSql7.append("pagerstart number;\n");
      lSql7.append("pagerend number;\n");
      lSql7.append("BEGIN\n");
      lSql7.addParameters(resolve("%COUNTALL%", ESCAPING.NONE),InOutType.IN);
      lSql7.addParameters(resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE),InOutType.IN);
      // With COUNTALL 23 and 10 per page, totalpages is CEIL(2.3)=3. nvl turns a null count into
      // 1, so an empty list still reports one page.
      lSql7.append("totalpages := nvl(CEIL(TO_NUMBER(LIST_ELEMENT(?, 1, ','))/?),1);\n");
      lSql7.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE),InOutType.IN);
      lSql7.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE),InOutType.IN);
      // PAGE_INDEX fills both placeholders here and both on the next line. prev never drops below
      // 1 and next never passes totalpages: on page 3 of 3, prev is 2 and next is 3.
      lSql7.append("if(? > 1) then prevpage := ?-1; else prevpage := 1; end if;\n");
      lSql7.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE),InOutType.IN);
      lSql7.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE),InOutType.IN);
      lSql7.append("if(? < totalpages) then nextpage := ?+1; else nextpage := totalpages; end if;\n");
      lSql7.addParameters(resolve("%COUNTALL%", ESCAPING.NONE),InOutType.IN);
      // A null COUNTALL sets LOCK_DATA to 'true' and LOCK_NODATA to 'false'; any other value swaps
      // them.
      lSql7.append("if(? is null) then\n");
      lSql7.addParameters("LOCK_DATA",InOutType.OUT);
      lSql7.append("? := 'true';\n");
      lSql7.addParameters("LOCK_NODATA",InOutType.OUT);
      lSql7.append("? := 'false';\n");
      lSql7.append("else\n");
      lSql7.addParameters("LOCK_DATA",InOutType.OUT);
      lSql7.append("? := 'false';\n");
      lSql7.addParameters("LOCK_NODATA",InOutType.OUT);
      lSql7.append("? := 'true';\n");
      lSql7.append("end if;\n");
      lSql7.addParameters("TOTAL_PAGES",InOutType.OUT);
      lSql7.append("? := totalpages;\n");
      lSql7.addParameters("PREV_PAGE",InOutType.OUT);
      lSql7.append("? := prevpage;\n");
      lSql7.addParameters("NEXT_PAGE",InOutType.OUT);
      lSql7.append("? := nextpage;\n");
      // Builds a window of up to five page numbers around PAGE_INDEX. With 12 pages: page 2 gives
      // 1..5, page 7 gives 5..9 and page 12 gives 8..12; with 4 pages it gives 1..4. The first
      // branch guarantees totalpages is at least 6 in the third, so totalpages-4 is at least 2.
      lSql7.append("if (totalpages <= 5) then\n");
      lSql7.append("pagerstart := 1;\n");
      lSql7.append("pagerend := totalpages;\n");
      lSql7.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE),InOutType.IN);
      lSql7.append("elsif(? <= 2) then\n");
      lSql7.append("pagerstart := 1;\n");
      lSql7.append("pagerend := 5;\n");
      lSql7.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE),InOutType.IN);
      lSql7.append("elsif (? >= (totalpages-1)) then\n");
      lSql7.append("pagerstart := totalpages-4;\n");
      lSql7.append("pagerend := totalpages;\n");
      lSql7.append("else\n");
      lSql7.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE),InOutType.IN);
      lSql7.append("pagerstart := ?-2;\n");
      lSql7.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE),InOutType.IN);
      lSql7.append("pagerend := ?+2;\n");
      lSql7.append("end if;\n");
      lSql7.addParameters("FIRST_PAGE",InOutType.OUT);
      lSql7.append("? := pagerstart;\n");
      lSql7.addParameters("LAST_PAGE",InOutType.OUT);
      lSql7.append("? := pagerend;\n");
      lSql7.append("END;\n");
      lSql7.finish();
   }

   /**
    * Writes one diag element whose values come from loadSection's variables, the request and the
    * stmt_6/stmt_8 rows.
    */
   protected void dialogSection() {
      iAuthRoles = getAnnotation("role");
      if (iAuthRoles!=null) {
         String lRole = getRole();
         log4j.info("Current role: "+getRole());
         log4j.info("Required roles: "+iAuthRoles);
         if ((lRole==null)||(lRole.equals(""))) {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
         }
         else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
         }
      }
      iLanguageIdx = getLanguageIdx(cLanguages);
      print("<diag revision=\"$Revision: 1.2 $\" klantlogo=\"");
      print(resolve("%COMM_LOGO%"));
      print("\" id=\"");
      print(resolve("%cddid%"));
      print("\" css=\"");
      // The inner resolve builds a variable name: if cmode resolves to PRINT, the css attribute
      // takes the value of %PRINT_CSS%.
      print(resolve("%"+resolve("%cmode%")+"_CSS%"));
      print("\" user=\"");
      print(resolve("%cusername%"));
      print("\" name=\""+cTranslations[0][iLanguageIdx]+"\" base=\"");
      print(resolve("%DD_PUB_BASE_URL%"));
      print("/\" sub_base=\"");
      print(resolve("%DD_SUB_NAME%"));
      print("\">");
      print("<attrset>");
      // The ids detach and search are the target names submitSection tests for.
      print("<attr fieldtype=\"submit_button\" id=\"detach\" button_label=\""+cTranslations[1][iLanguageIdx]+"\" fspan=\"1\" mode=\"bottom\">");
      print("</attr>");
      // Attach opens XAMTargetgroupSubjectAttach for the same group. Back returns to
      // XAMTargetgroupOverview without a group id.
      print("<attr fieldtype=\"hard_url_button\" id=\"attach\" button_label=\""+cTranslations[2][iLanguageIdx]+"\" fspan=\"1\" mode=\"bottom\">");
      print("<content>");
      print(resolve("%DD_URL%"));
      print("=XAMTargetgroupSubjectAttach&amp;P_TARGETGROUP_ID=");
      print(resolve("%TARGETGROUP_ID_S%"));
      print("</content>");
      print("</attr>");
      print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\""+cTranslations[3][iLanguageIdx]+"\" fspan=\"1\" mode=\"bottom\">");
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
      // FEEDBACK_ERROR is filled by the redirect in submitSection when detach was pressed with
      // nothing selected.
      print("<attr id=\"FDBACK_ERROR\" fieldtype=\"feedbackerrortext\" fspan=\"3\" align=\"center\">");
      print("<content>");
      print(resolve("%FEEDBACK_ERROR%"));
      print("</content>");
      print("</attr>");
      print("</attrset>");
      print("<attrset>");
      print("<attr id=\"TARGETGROUP_ID_S\" fieldtype=\"labelfield\" label=\""+cTranslations[4][iLanguageIdx]+"\" lspan=\"1\" fspan=\"1\" lalign=\"right\">");
      print("<content>");
      print(resolve("%TARGETGROUP_ID_S%"));
      print("</content>");
      print("</attr>");
      print("</attrset>");
      print("<attrset>");
      print("<attr id=\"TARGETGROUP_NAME_S\" fieldtype=\"labelfield\" label=\""+cTranslations[5][iLanguageIdx]+"\" lspan=\"1\" fspan=\"2\" lalign=\"right\">");
      print("<content>");
      print(resolve("%TARGETGROUP_NAME_S%"));
      print("</content>");
      print("</attr>");
      print("</attrset>");
      print("<attrset>");
      // Shows the current P_SEARCH; on submit, the redirect sends F_SEARCH back as P_SEARCH, so
      // the filter survives.
      print("<attr fieldtype=\"text\" id=\"F_SEARCH\" label=\""+cTranslations[6][iLanguageIdx]+"\" lspan=\"1\" fspan=\"1\" lalign=\"right\">");
      print("<content>");
      print(resolve("%P_SEARCH%"));
      print("</content>");
      print("</attr>");
      print("<attr fieldtype=\"submit_button\" id=\"search\" button_label=\""+cTranslations[7][iLanguageIdx]+"\" fspan=\"1\">");
      print("</attr>");
      print("</attrset>");
      print("<attrset>");
      print("<attr fieldtype=\"stripe\" id=\"streep\" lspan=\"3\">");
      print("</attr>");
      print("</attrset>");
      print("<attrset>");
      print("<attr fieldtype=\"labelfield\" label=\""+cTranslations[8][iLanguageIdx]+" ");
      print(resolve("%PAGE_INDEX%"));
      print(" "+cTranslations[9][iLanguageIdx]+" ");
      // TOTAL_PAGES is the full page count, not the end of the pager window. With 12 pages and
      // PAGE_INDEX 1, this label reads "1 of 12".
      print(resolve("%TOTAL_PAGES%"));
      print("\" id=\"table info\">");
      print("</attr>");
      print("</attrset>");
      print("<attrset>");
      // page_call rebuilds this dialog's URL with the URL-escaped search and the group id, so page
      // changes keep the filter. page_index names PAGE_INDEX as the variable the pager sets.
      print("<attr fieldtype=\"table_multi_sel\" id=\"F_SUBJECT\" page_call=\"");
      print(resolve("%DD_URL%"));
      print("=");
      print(resolve("%COREPREFIX%"));
      print("XAMTargetgroupSubject&amp;P_SEARCH=");
      print(resolve("%P_SEARCH%", ESCAPING.URL));
      print("&amp;P_TARGETGROUP_ID=");
      print(resolve("%TARGETGROUP_ID_S%"));
      print("\" page_index=\"PAGE_INDEX\" fspan=\"3\">");
      print("<header>");
      // Row 5 serves both as the group name label and as the subject column header.
      print(""+cTranslations[5][iLanguageIdx]+"");
      print("</header>");
      print("<header>");
      print(""+cTranslations[10][iLanguageIdx]+"");
      print("</header>");
      // Emits one item per row of the current page. The item value SUBJECT_ID_S is the id that
      // selected rows send as F_SUBJECT.
      Loop lLoop52 = newLoop();
      lLoop52.setOver("stmt_8");
      lLoop52.start();
      while (lLoop52.isTrue()) {
         print("<item value=\"");
         print(resolve("%SUBJECT_ID_S%"));
         print("\">");
         print("<label>");
         print(resolve("%SUBJECT_DESC_S%"));
         print("</label>");
         print("<label>");
         print(resolve("%SUBJECT_ROLE_S%"));
         print("</label>");
         print("</item>");
      }
      lLoop52.finish();
      // The first-page link is fixed at 1; previous, next and last come from the PL/SQL block in
      // loadSection.
      print("<pager index=\"PAGE_INDEX\" position=\"both\">");
      print("<page page_index=\"1\" label=\""+cTranslations[11][iLanguageIdx]+"\">");
      print("</page>");
      print("<page page_index=\"");
      print(resolve("%PREV_PAGE%"));
      print("\" label=\""+cTranslations[12][iLanguageIdx]+"\">");
      print("</page>");
      print("<page page_index=\"");
      print(resolve("%NEXT_PAGE%"));
      print("\" label=\""+cTranslations[13][iLanguageIdx]+"\">");
      print("</page>");
      print("<page page_index=\"");
      print(resolve("%TOTAL_PAGES%"));
      print("\" label=\""+cTranslations[14][iLanguageIdx]+"\">");
      print("</page>");
      print("</pager>");
      print("</attr>");
      print("</attrset>");
      print("</diag>");
   }

   /**
    * Runs on submit and branches on getTarget(). At most one redirect is issued, because each
    * redirect is followed by return.
    */
   protected void submitSection() {
      iAuthRoles = getAnnotation("role");
      if (iAuthRoles!=null) {
         String lRole = getRole();
         log4j.info("Current role: "+getRole());
         log4j.info("Required roles: "+iAuthRoles);
         if ((lRole==null)||(lRole.equals(""))) {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
         }
         else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
         }
      }
      iLanguageIdx = getLanguageIdx(cLanguages);
      // '*' || ? equals '*' only when F_SUBJECT is null or empty, since Oracle treats an empty
      // string as null and concatenation ignores it. The resulting target column is then
      // 'nothing_selected', otherwise 'detach'.
      if (",detach,".contains("," + getTarget() + ",")) {
         Sql lSql58 = newSql();
         lSql58.start();
         lSql58.addParameters(resolve("%F_SUBJECT%", ESCAPING.NONE),InOutType.IN);
         lSql58.append("SELECT CASE WHEN '*' || ? = '*' then 'nothing_selected'\n");
         lSql58.append("else 'detach' END target FROM DUAL\n");
         lSql58.finish();
      }
      // Loops over the selected F_SUBJECT values and removes each link row between that subject
      // and the group while the target is detach. The subject records themselves are not deleted.
      Loop lLoop60 = newLoop();
      lLoop60.setOver("F_SUBJECT");
      lLoop60.start();
      while (lLoop60.isTrue()) {
         if (",detach,".contains("," + getTarget() + ",")) {
            Sql lSql59 = newSql();
            lSql59.start();
            lSql59.append("DELETE FROM XAM_SUBJECT_TARGETGROUP WHERE TARGETGROUP_ID =\n");
            lSql59.addParameters(resolve("%TARGETGROUP_ID_S%", ESCAPING.NONE),InOutType.IN);
            lSql59.addParameters(resolve("%F_SUBJECT%", ESCAPING.NONE),InOutType.IN);
            lSql59.append("? AND SUBJECT_ID = ?\n");
            lSql59.finish();
         }
      }
      lLoop60.finish();
      if (",nothing_selected,".contains("," + getTarget() + ",")) {
         // MSG must be set before the redirect below, which copies it URL-escaped into
         // FEEDBACK_ERROR.
         Assign lAssign61 = newAssign();
         lAssign61.start();
         lAssign61.assign("MSG",""+cTranslations[15][iLanguageIdx]+"");
         lAssign61.finish();
      }
      if (",nothing_selected,".contains("," + getTarget() + ",")) {
         Redirect lRedirect62 = newRedirect();
         lRedirect62.start();
         // Returning here keeps the generic redirect below from also running for nothing_selected.
         lRedirect62.append("cddid=XAMTargetgroupSubject&P_TARGETGROUP_ID="+resolve("%TARGETGROUP_ID_S%", ESCAPING.URL)+"&P_SEARCH="+resolve("%F_SEARCH%", ESCAPING.URL)+"&FEEDBACK_ERROR="+resolve("%MSG%", ESCAPING.URL)+"");
         lRedirect62.finish();
         return ;
      }
      // Search, Submit and detach all reload this dialog with the group and search term. No
      // PAGE_INDEX is passed, so the page falls to the default assigned in loadSection.
      if (",search,Submit,detach,".contains("," + getTarget() + ",")) {
         Redirect lRedirect63 = newRedirect();
         lRedirect63.start();
         lRedirect63.append("cddid=XAMTargetgroupSubject&P_TARGETGROUP_ID="+resolve("%TARGETGROUP_ID_S%", ESCAPING.URL)+"&P_SEARCH="+resolve("%F_SEARCH%", ESCAPING.URL)+"&");
         lRedirect63.finish();
         return ;
      }
   }

   /**
    * Position n matches column n of every cTranslations row. The null in position 0 pairs with the
    * key column.
    */
   private static final String[] cLanguages = {null,"nl","en"};
   /**
    * Each row holds a key followed by Dutch and English text. dialogSection and submitSection
    * address rows by index, such as 15 for the nothing-selected message, so rows must keep their
    * order.
    */
   private static final String[][] cTranslations = {
      {
         "XAMTargetgroupSubject.sn",
         "Personen",
         "Subjects"
      },
      {
         "Dettach.cmd",
         "Ontkoppel",
         "Dettach"
      },
      {
         "Attach.cmd",
         "Koppel",
         "Attach"
      },
      {
         "Cancel.cmd",
         "Annuleer",
         "Cancel"
      },
      {
         "XAMTargetgroupId.sn",
         "Doelgroepnr.",
         "Targetgroupno."
      },
      {
         "Name.sn",
         "Naam",
         "Name"
      },
      {
         "Keyword.sn",
         "Zoekterm",
         "Search"
      },
      {
         "Search.cmd",
         "Zoek",
         "Search"
      },
      {
         "Page",
         "Pagina",
         "Page"
      },
      {
         "PageFrom",
         "van",
         "of"
      },
      {
         "Role.sn",
         "Rol",
         "Role"
      },
      {
         "PageFirst.cmd",
         "&lt;&lt;",
         "&lt;&lt;"
      },
      {
         "PagePrevious.cmd",
         "&lt;",
         "&lt;"
      },
      {
         "PageNext.cmd",
         "&gt;",
         "&gt;"
      },
      {
         "PageLast.cmd",
         "&gt;&gt;",
         "&gt;&gt;"
      },
      {
         "XAM_MES_022",
         "Niks geselecteerd!",
         "Nothing selected!"
      }
   };
}
