/*
 * Renders an admin page that lists navigation entries as an indented tree below a chosen starting
 * entry, with links to add, edit and soft-delete entries. loadSection, dialogSection and
 * submitSection each run the same role check against the "role" annotation set in initialize, then
 * pick the language column. loadSection builds the named result sets fil_root and list and the
 * variables P_ROOT, S_ROOT_NAME and ADD_LINK. dialogSection reads these through resolve while
 * printing the diag XML. submitSection marks an entry deleted for the delete target and, for
 * search, Submit or delete, redirects back here with the current P_ROOT.
 */
package nl.evlavel.chyapp.chy.xam;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class navigation_list
    extends Dialog
{


  /**
   * Column index into cTranslations, recomputed from cLanguages at the start of every section
   * before any caption is printed.
   */
  private int iLanguageIdx;
  /**
   * Comma-separated list of allowed roles, read from the "role" annotation at the start of every
   * section.
   */
  private String iAuthRoles;

  /**
   * One logger shared by all instances of this dialog; it records the current and required roles
   * on each role check.
   */
  private static Logger log4j = Log4jUtil.createLogger();


  protected void initialize()
  {
    // Legacy mode is switched off for this dialog.
    setLegacyMode(false);
    // Allowed roles for the check in each section; a role passes only if it equals one of these
    // comma-separated tokens exactly.
    setAnnotation("role", "sysadm,admin");
  }



  /**
   *<SERVICE name='navigation_list'>
   */
  protected void loadSection()
  {


    // place user code before component execution.
    iAuthRoles = getAnnotation("role");
    // With no "role" annotation the whole check is skipped and the section runs for any user.
    if (iAuthRoles != null)
    {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      // A missing or empty role is rejected before the list match, so an empty string can never
      // match an empty token.
      if ((lRole == null) || (lRole.equals("")))
      {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      }
      // Both sides are wrapped in commas so only whole tokens match: role "admin" finds ",admin,"
      // in ",sysadm,admin,", while role "adm" does not, although "adm" is a substring of both role
      // names.
      if (!(","+iAuthRoles+",").contains(","+lRole+","))           
      {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }

    // The returned index selects the column of cTranslations, where column 0 holds the key, 1
    // Dutch and 2 English, matching the order of cLanguages.
    iLanguageIdx = getLanguageIdx(cLanguages);

      /**
       *<L2_CONNECTOR name='fil_root'>
       */
      Sql lSql1 = newSql();
      // The id lets the popup loop in dialogSection iterate these rows through
      // setOver("fil_root").
      lSql1.setId("fil_root");

        /**
         *<L3_BEAN name='createbean'>
         */
        lSql1.start();
        /**
         *</L3_BEAN name='createbean'>
         */
        lSql1.append("SELECT\n");
        // Aliased root_id, so each row is read as %ROOT_ID% when the popup options are printed.
        lSql1.append("n.nav_id \t\troot_id,\n");
        // Prefixes the label with one no-break space per level, so an entry at level 2 shows two
        // leading spaces and the popup reads as an indented tree.
        lSql1.append("repeat('\u00a0', level) || n.label root_name\n");
        // The function is called with null here, so the popup offers every entry as a possible
        // root, unlike the list query, which passes P_ROOT.
        lSql1.append("FROM xam_navigations.navigation_list(null) n\n");
        // Ordering by srt_path keeps each child directly under its parent in the popup.
        lSql1.append("order by n.srt_path\n");
        /**
         *<L3_BEAN name='finishbean'>
         */
        lSql1.finish();
        /**
         *</L3_BEAN name='finishbean'>
         */
      /**
       *</L2_CONNECTOR name='fil_root'>
       */

      /**
       *<L2_ASSIGN name='set_root'>
       */
      Assign lAssign2 = newAssign();
      // Gives P_ROOT the value -1 as the default for this assignment, so the queries below and the
      // add and edit links have a root id to work with.
      lAssign2.setDefault("-1");
      lAssign2.start();
      // P_ROOT is assigned from its own resolved value, unescaped; this is the value the get_root
      // and list queries and the add link read.
      lAssign2.assign("P_ROOT", ""  +  resolve("%P_ROOT%", Dialog.ESCAPING.NONE) + "" );
      lAssign2.finish();
      /**
       *</L2_ASSIGN name='set_root'>
       */

      /**
       *<L2_CONNECTOR name='get_root'>
       */
      Sql lSql3 = newSql();
        // This query has no id; its column alias s_root_name is what dialogSection later reads as
        // %S_ROOT_NAME%.
        lSql3.start();
        lSql3.append("select\n");
        lSql3.append("label s_root_name\n");
        lSql3.append("from xam_navigation\n");
        // The single ? in the where clause below binds to this P_ROOT value, passed through
        // kp_util.sanatizenumber.
        lSql3.addParameters(resolve("%P_ROOT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql3.append("where nav_id = kp_util.sanatizenumber(?)\n");
        // Skips entries already flagged by the delete action in submitSection, so a deleted root
        // yields no name.
        lSql3.append("AND deleted = 0\n");
        lSql3.finish();
      /**
       *</L2_CONNECTOR name='get_root'>
       */

      /**
       *<L2_CONNECTOR name='an_sql'>
       */
      Sql lSql4 = newSql();
      // Named "list" so the tree loop in dialogSection can iterate these rows.
      lSql4.setId("list");
        lSql4.start();
        lSql4.append("select n.nav_id,\n");
        lSql4.append("n.parent_id,\n");
        lSql4.append("n.type,\n");
        lSql4.append("n.label,\n");
        lSql4.append("n.level,\n");
        lSql4.append("c.context_name,\n");
        lSql4.append("c.contexttype_id,\n");
        lSql4.append("t.contexttype_name\n");
        // Binds P_ROOT to the ? inside the function call below, so only the subtree under the
        // chosen root is listed.
        lSql4.addParameters(resolve("%P_ROOT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql4.append("from xam_navigations.navigation_list(kp_util.sanatizenumber(?)) n\n");
        // Outer joins keep entries that have no linked context; they are still listed, with empty
        // context columns.
        lSql4.append("left outer join xam_context c on n.context_id=c.context_id\n");
        lSql4.append("left outer join xam_contexttype t on c.contexttype_id=t.contexttype_id\n");
        // Same srt_path ordering as the root popup, which keeps each child row right below its
        // parent in the table.
        lSql4.append("order by n.srt_path\n");
        lSql4.finish();
      /**
       *</L2_CONNECTOR name='an_sql'>
       */

      /**
       *<L2_ASSIGN name='set_url'>
       */
      Assign lAssign5 = newAssign();
      lAssign5.start();
      // Builds the add link carrying the current root, e.g. P_ROOT 7 gives DD_URL followed by
      // "=xam.navigation_addedit&P_ROOT_ID=7".
      lAssign5.assign("ADD_LINK", ""  +  resolve("%DD_URL%", Dialog.ESCAPING.NONE) + "=xam.navigation_addedit&P_ROOT_ID=" + resolve("%P_ROOT%", Dialog.ESCAPING.NONE) + "" );
      lAssign5.finish();
      /**
       *</L2_ASSIGN name='set_url'>
       */
    /**
     *</SERVICE name='navigation_list'>
     */


    // place user code after component execution.

  }



  /**
   *<DIAG name='navigation_list'>
   */
  protected void dialogSection()
  {

    // place user code before component execution.
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null)
    {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if ((lRole == null) || (lRole.equals("")))
      {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      }
      if (!(","+iAuthRoles+",").contains(","+lRole+","))           
      {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }

    iLanguageIdx = getLanguageIdx(cLanguages);

      /**
       *<DIAG>
       */
      print("<diag revision=\"$Revision: 1.4 $\"" + " name=\"" + cTranslations[0][iLanguageIdx] + "\" klantlogo=\"" + resolve("%COMM_LOGO%") + "\" id=\"" + resolve("%cddid%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") +"\">");
        /**
         *<CALL_CONVERTER name='closeoverlay'>
         */
        print("<controls>");
        // The close link is only printed when cmode contains "overlay"; in other modes the
        // controls element stays empty.
        if (resolve("%cmode%").contains("overlay"))
        {
          print("<close_link tooltip=\"" + cTranslations[1][iLanguageIdx] + "\" detailscall=\"KPWindowHideOverlay();\" target=\"none\">");
          print("</close_link>");
        }
        print("</controls>");
        /**
         *</CALL_CONVERTER name='closeoverlay'>
         */
          /**
           *<GRID name='addfolder'>
           */
          print("<grid header=\"Navigation\">");
            /**
             *<CONTROLS_CONV name='addfolder'>
             */
            print("<controls>");
            // Uses ADD_LINK from loadSection and opens the add dialog in the overlay window.
            print("<add_link target=\"kpwindowoverlay\" detailscall=\"" + resolve("%ADD_LINK%") + "\">");
            print("</add_link>");
            print("</controls>");
          /**
           *</CONTROLS_CONV name='addfolder'>
           */
          /**
           *<ATTRSET name='root_set'>
           */
          print("<attrset>");
            /**
             *<ATTR name='root_att'>
             */
            print("<attr fieldtype=\"table_list\" width=\"100%\">");
              /**
               *<ITEM name='root_attitem'>
               */
              print("<item value=\"x\">");
                /**
                 *<LABEL name='root_label'>
                 */
                print("<label width=\"150px\">");
                // Row 2, the caption of the starting-point row.
                print("" + cTranslations[2][iLanguageIdx] + "");
                print("</label>");
                /**
                 *</LABEL name='root_label'>
                 */
                /**
                 *<LABEL name='showroots'>
                 */
                print("<label onclick=\"togglerow2(&apos;navstart&apos;,&apos;hidden&apos;,&apos;startswith&apos;);\" linkclass=\"icon-chevron-down\" width=\"16px\">");
                // The chevron label above calls togglerow2 on id "navstart" with class "hidden",
                // which shows or hides the root-selection item that starts out hidden.
                print("</label>");
                /**
                 *</LABEL name='showroots'>
                 */
                /**
                 *<L4_TRIGGER name='checksname'>
                 */
                if (resolve("%S_ROOT_NAME%").equals(""))
                {
                  /**
                   *<LABEL name='sroot_field'>
                   */
                  print("<label colspan=\"2\">");
                  // Shown when the get_root query produced no name, for example for the default
                  // root -1 or a deleted root; row 3 is the "-None-" text.
                  print("" + cTranslations[3][iLanguageIdx] + "");
                  print("</label>");
                  /**
                   *</LABEL name='sroot_field'>
                   */
                }
                else
                {
                  /**
                   *<LABEL name='sroot_field'>
                   */
                  print("<label colspan=\"2\">");
                  // Shows the label of the current root found by the get_root query.
                  print("" + resolve("%S_ROOT_NAME%") + "");
                  print("</label>");
                  /**
                   *</LABEL name='sroot_field'>
                   */
                }
                /**
                 *</L4_TRIGGER name='checksname'>
                 */
              print("</item>");
              /**
               *</ITEM name='root_attitem'>
               */
              /**
               *<ITEM name='rootstart'>
               */
              print("<item value=\"x\" id=\"navstart\" class=\"hidden warning\">");
                /**
                 *<LABEL name='newroot_label'>
                 */
                print("<label colspan=\"2\">");
                // Row 4 holds the prompt for choosing another root.
                print("" + cTranslations[4][iLanguageIdx] + "");
                print("</label>");
                /**
                 *</LABEL name='newroot_label'>
                 */
                /**
                 *<LABEL name='select_root'>
                 */
                print("<label attrset=\"true\" colspan=\"2\">");
                  /**
                   *<ATTR name='select_a_root'>
                   */
                  print("<attr id=\"P_ROOT\" fieldtype=\"popup\">");
                    /**
                     *<LOOP name='empty_loop'>
                     */
                    Loop lLoop28 = newLoop();
                    // Iterates the fil_root rows from loadSection; each row becomes one popup
                    // option.
                    lLoop28.setOver("fil_root");
                    /**
                     *<BEFORELOOP name='empty_option'>

                    */
                    lLoop28.start();
                      /**
                       *</BEFORELOOP name='empty_option'>
                       */
                      /**
                       *<ITEMRENDER name='next_option'>
                       */
                      while (lLoop28.isTrue())
                      {
                        // ROOT_ID and ROOT_NAME come from the aliases in the fil_root query; the
                        // name already carries its indent spaces.
                        print("<item value=\"" + resolve("%ROOT_ID%") + "\" label=\"" + resolve("%ROOT_NAME%") + "\">");
                        print("</item>");
                      }
                      /**
                       *</ITEMRENDER name='next_option'>
                       */
                      /**
                       *<AFTERLOOP name='after_empty'>

                      */
                      lLoop28.finish();
                    /**
                     *</AFTERLOOP>
                     */
                    /**
                     *</LOOP name='empty_loop'>
                     */
                    /**
                     *<CONTENT name='all_roots'>
                     */
                    print("<content>");
                    // The content is the current P_ROOT, which the popup shows as its selected
                    // value.
                    print("" + resolve("%P_ROOT%") + "");
                    print("</content>");
                    /**
                     *</CONTENT name='all_roots'>
                     */
                  print("</attr>");
                  /**
                   *</ATTR name='select_a_root'>
                   */
                print("</label>");
                /**
                 *</LABEL name='select_root'>
                 */
              print("</item>");
              /**
               *</ITEM name='rootstart'>
               */
            print("</attr>");
            /**
             *</ATTR name='root_att'>
             */
          print("</attrset>");
          /**
           *</ATTRSET name='root_set'>
           */
          /**
           *<ATTRSET name='submit_search'>
           */
          print("<attrset>");
            /**
             *<ATTR name='search_bt'>
             */
            print("<attr fieldtype=\"submit_button\" id=\"search\" button_label=\"" + cTranslations[5][iLanguageIdx] + "\" class=\"btn-primary bottom10\">");
            // The button id "search" is the submit target that submitSection matches to redirect
            // back with the chosen P_ROOT.
            print("</attr>");
            /**
             *</ATTR name='search_bt'>
             */
          print("</attrset>");
          /**
           *</ATTRSET name='submit_search'>
           */
          /**
           *<ATTRSET name='tree'>
           */
          print("<attrset>");
            /**
             *<ATTR name='navlist'>
             */
            print("<attr fieldtype=\"table_list\" id=\"NAV_ID\" width=\"100%\">");
              /**
               *<HEADER name='label'>
               */
              print("<header>");
              // Rows 6 to 8 head the label, type and linked-context columns in the same order as
              // the labels printed per row below.
              print("" + cTranslations[6][iLanguageIdx] + "");
              print("</header>");
              /**
               *</HEADER name='label'>
               */
              /**
               *<HEADER name='type'>
               */
              print("<header>");
              print("" + cTranslations[7][iLanguageIdx] + "");
              print("</header>");
              /**
               *</HEADER name='type'>
               */
              /**
               *<HEADER name='linked'>
               */
              print("<header>");
              print("" + cTranslations[8][iLanguageIdx] + "");
              print("</header>");
              /**
               *</HEADER name='linked'>
               */
              /**
               *<LOOP name='navigation_list'>
               */
              Loop lLoop50 = newLoop();
              // Walks the "list" rows in srt_path order; each row's columns resolve as %NAV_ID%,
              // %LEVEL%, %LABEL% and so on while its iteration runs.
              lLoop50.setOver("list");
              lLoop50.start();
              while (lLoop50.isTrue())
              {
                /**
                 *<L4_ITEM name='tree_item'>
                 */
                print("<item value=\"" + resolve("%NAV_ID%") + "\">");
                  /**
                   *<LABEL name='folder_label'>
                   */
                  print("<label class=\"paddingleft" + resolve("%LEVEL%") + "\">");
                  // The CSS class carries the depth, e.g. level 3 gives "paddingleft3", which
                  // indents the label in the table.
                  print("" + resolve("%LABEL%") + "");
                  print("</label>");
                  /**
                   *</LABEL name='folder_label'>
                   */
                  /**
                   *<LABEL name='folder_type'>
                   */
                  print("<label>");
                  print("" + resolve("%TYPE%") + "");
                  print("</label>");
                  /**
                   *</LABEL name='folder_type'>
                   */
                  /**
                   *<LABEL name='linked_to'>
                   */
                  print("<label>");
                  // Prints the context name followed by its type in brackets, so a context X of
                  // type Y shows as "X [Y]".
                  print("" + resolve("%CONTEXT_NAME%") + " [" + resolve("%CONTEXTTYPE_NAME%") + "]");
                  print("</label>");
                  /**
                   *</LABEL name='linked_to'>
                   */
                  /**
                   *<LABEL name='edit_navigation'>
                   */
                  print("<label width=\"16px\" detailscall=\"" + resolve("%DD_URL%") + "=xam.navigation_addedit&amp;P_NAV_ID=" + resolve("%NAV_ID%") + "&amp;P_ROOT_ID=" + resolve("%P_ROOT%") + "\" linkclass=\"icon-pencil\" tooltip=\"" + cTranslations[9][iLanguageIdx] + "\">");
                  // Ampersands are written as &amp; because the URL sits inside an XML attribute;
                  // for NAV_ID 12 and P_ROOT 4 the link ends in "P_NAV_ID=12&amp;P_ROOT_ID=4".
                  print("</label>");
                  /**
                   *</LABEL name='edit_navigation'>
                   */
                  /**
                   *<LABEL name='verwijder'>
                   */
                  print("<label width=\"16px\" onclick=\"document.getElementById(&apos;P_NAV_ID&apos;).value=&apos;" + resolve("%NAV_ID%") + "&apos;;verifyDelete(&apos;delete&apos;, this);\" linkclass=\"icon-trash\" tooltip=\"" + cTranslations[10][iLanguageIdx] + "\">");
                  // The onclick handler above writes this row's NAV_ID into the hidden P_NAV_ID
                  // field, then calls verifyDelete with target "delete", the target submitSection
                  // checks.
                  print("</label>");
                  /**
                   *</LABEL name='verwijder'>
                   */
                print("</item>");
                /**
                 *</L4_ITEM name='tree_item'>
                 */
              }
              /**
               *</LOOP name='navigation_list'>
               */
              lLoop50.finish();
            print("</attr>");
            /**
             *</ATTR name='navlist'>
             */
            /**
             *<HIDDEN name='toverwijder'>
             */
            print("<attr fieldtype=\"hidden\" id=\"P_NAV_ID\">");
            // Hidden field filled by the trash icon's onclick; submitSection reads it as
            // %P_NAV_ID% for the delete.
            print("</attr>");
            /**
             *</HIDDEN name='toverwijder'>
             */
          print("</attrset>");
          /**
           *</ATTRSET name='tree'>
           */
        print("</grid>");
        /**
         *</GRID name='addfolder'>
         */
      print("</diag>");
      /**
       *</DIAG>
       */
    /**
     *</DIAG name='navigation_list'>
     */


    // place user code after component execution.

  }



  /**
   *<SUBMIT name='navigation_list'>
   */
  protected void submitSection()
  {

    // place user code before component execution.
    iAuthRoles = getAnnotation("role");
    // Same role check as in loadSection, repeated so a submit is refused for the wrong role too.
    if (iAuthRoles != null)
    {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if ((lRole == null) || (lRole.equals("")))
      {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      }
      if (!(","+iAuthRoles+",").contains(","+lRole+","))           
      {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }

    iLanguageIdx = getLanguageIdx(cLanguages);

      /**
       *<SUBMITPOINT>
       */
        /**
         *<SWITCHCASE name='do_delete'>
         */
        if (",delete,".contains("," + getTarget() + ","))
        {
          /**
           *<L3_CONNECTOR name='delete_folderc'>
           */
          Sql lSql52 = newSql();
            // Only runs for target "delete"; the id comes from the hidden P_NAV_ID field.
            lSql52.start();
            lSql52.addParameters(resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            // A soft delete: the row stays and the deleted flag hides it from the get_root query.
            lSql52.append("update xam_navigation set deleted = 1 where nav_id = kp_util.sanatizenumber(?)\n");
            lSql52.finish();
          /**
           *</L3_CONNECTOR name='delete_folderc'>
           */
        }
        /**
         *</SWITCHCASE name='do_delete'>
         */
        /**
         *<SWITCHCASE name='back_to_root'>
         */
        if (",search,Submit,delete,".contains("," + getTarget() + ","))
        {
          /**
           *<L3_REDIRECT name='roottorfr007'>
           */
          Redirect lRedirect53 = newRedirect();
          // Reached for search, Submit and delete, so a delete runs the update above first and
          // then also redirects; any other target falls through with no redirect.
          lRedirect53.start();
          // Both values are URL-escaped here, unlike the unescaped values passed as SQL
          // parameters, and the page is reloaded with the same root.
          lRedirect53.append("cddid=" + resolve("%cddid%", Dialog.ESCAPING.URL) + "&P_ROOT=" + resolve("%P_ROOT%", Dialog.ESCAPING.URL) + "");
          lRedirect53.finish();
          /**
           *</L3_REDIRECT name='roottorfr007'>
           */
          return;
        }
        /**
         *</SWITCHCASE name='back_to_root'>
         */
      /**
       *</SUBMITPOINT>
       */
    /**
     *</SUBMIT name='navigation_list'>
     */


    // place user code after component execution.

  }



  // This array translates all captions and labels used in this
  //  dialogue into the supported languages. The first token is the
  //  variable name, the other tokens hold the translations and are
  //  ordered as specified in the array 'cLanguages'.
  private static final String cLanguages[] = { null, "nl", "en" };
  /**
   * Rows are addressed by position in the print calls, so inserting or reordering a row shifts
   * every caption index used above.
   */
  private static final String cTranslations[][] = {
    {"XAMNavigationList.cap", "Navigatie", ""},
    {"Close.cmd", "Afsluiten", "Close"},
    {"XAMContextRootType.lbl", "Begin punt", ""},
    {"lblNone.lbl", "-Geen-", "-None-"},
    {"XAMNavRootSelect.lbl", "Selecteer begin punt", "Select root"},
    {"Search.cmd", "Zoek", "Search"},
    {"XAMNavigationName.lbl", "Naam", ""},
    {"XAMNavigationType.lbl", "Type", ""},
    {"XAMContextName.lbl", "Naam", ""},
    {"Edit.cmd", "Wijzig", "Edit"},
    {"Delete.cmd", "Verwijder", "Delete"} };


}
