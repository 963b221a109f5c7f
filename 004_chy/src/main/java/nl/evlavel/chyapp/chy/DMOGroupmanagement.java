/*
 * Lists the groups visible to the current user as a sortable table and deletes a group on request.
 * loadSection fixes the SORT value and defines the listgroup query, whose column aliases GROUP_ID,
 * GROUP_NAME, GROUP_DISPLAYNAME and GROUP_ORG_NAME are the names dialogSection resolves while
 * looping over that query to print each row. dialogSection writes the page as diag XML: two
 * feedback labels, an add button, and the table whose headers and sortcall send SORT back to this
 * dialog. submitSection runs the delete, turns the database result code into a RES_n target and
 * redirects back here. All three section methods first repeat the same role check and language
 * lookup.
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
 * Groepbeheer
 *
 * @chy.version $Revision: 1.6 $
 *
 */
@SuppressWarnings("serial")
public class DMOGroupmanagement
   extends Dialog
{
   private static Logger log4j = Log4jUtil.createLogger();
   /**
    * Column index into cTranslations, recomputed at the start of every section method and used by
    * dialogSection and submitSection to pick the label text.
    */
   private int iLanguageIdx;
   /**
    * Comma-separated list of roles read from the "role" annotation; when it is null no role check
    * is done at all.
    */
   private String iAuthRoles;

   @Override
   protected void initialize () {
      // Legacy mode off
      setLegacyMode(false);
   }

   /**
    * Sets SORT and defines the listgroup statement that dialogSection loops over by its id.
    */
   @Override
   protected void loadSection () {
      // Retrieve role annotation
      iAuthRoles = getAnnotation("role");
      if (iAuthRoles != null) {
         String lRole = getRole();
         log4j.info("Current role: "+ getRole());
         log4j.info("Required roles: "+ iAuthRoles);
         // A null or empty role is rejected with its own message before the membership test, so an
         // empty role can never match an empty entry in the list.
         if (lRole == null || lRole.equals("")) {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
         }
         else if (! ("," + iAuthRoles + ",").contains
                              ("," + lRole + ",")) {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
         }
      }
      // compute language index
      iLanguageIdx = this.getLanguageIdx(cLanguages);
      {
         // GROUP_NAME is the default for SORT, so the list is ordered by group name when no sort
         // was chosen; the header sort values below use the same column aliases.
         Assign sortAssign = newAssign();
         sortAssign.setDefault("GROUP_NAME");
         sortAssign.start();
         sortAssign.assign("SORT", "" + this.resolve("%SORT%", ESCAPING.NONE) + "");
         sortAssign.finish();
      }
      {
         Sql groupListSql = newSql();
         groupListSql.setId("listgroup");
         groupListSql.start();
         groupListSql.append("SELECT\n");
         groupListSql.append("UG_ID\t\t\tGROUP_ID,\n");
         groupListSql.append("UG_NAME\t\t\tGROUP_NAME,\n");
         groupListSql.append("DISPLAYNAME\t\tGROUP_DISPLAYNAME,\n");
         groupListSql.append("ORG_ID\t\t\tGROUP_ORG_ID,\n");
         groupListSql.append("ORG_NAME \t\tGROUP_ORG_NAME\n");
         // The parameter is added before the FROM line holding its "?", and it is bound to that
         // placeholder.
         groupListSql.addParameters(this.resolve("%THIS_USER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
         groupListSql.append("FROM TABLE(DMO_AUTHORIZATION.GROUPLIST(?)) U\n");
         // ORDER BY takes the SORT value through resolveColumnName rather than pasting %SORT%
         // straight into the SQL text.
         groupListSql.append("ORDER BY "+this.resolveColumnName("SORT")+"\n");
         groupListSql.finish();
      }

   }

   /**
    * Prints the page; the table rows come from the listgroup statement, and its column aliases are
    * the names resolved inside the loop.
    */
   @Override
   protected void dialogSection () {
      // Retrieve role annotation
      iAuthRoles = getAnnotation("role");
      if (iAuthRoles != null) {
         String lRole = getRole();
         log4j.info("Current role: "+ getRole());
         log4j.info("Required roles: "+ iAuthRoles);
         if (lRole == null || lRole.equals("")) {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
         }
         else if (! ("," + iAuthRoles + ",").contains
                              ("," + lRole + ",")) {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
         }
      }
      // compute language index
      iLanguageIdx = this.getLanguageIdx(cLanguages);
      // open dialog
      print("<diag revision=\"");print("$Revision: 1.6 $");print("\"");
      // Row 0 of cTranslations is the dialog caption; with iLanguageIdx 2 this prints
      // "Groupmanagement", with 1 "Groepbeheer".
      print(" name=\"");print(cTranslations[0][iLanguageIdx]); print("\""); // lbl.dialog
      print(" klantlogo=\""); print(this.resolve("%COMM_LOGO%"));
      print("\""); // COMM_LOGO
      print(" id=\""); print(this.resolve("%cddid%"));
      print("\""); // co_id
      print(" debug=\""); print(this.resolve("%DD_DIAG_DEBUG%"));
      print("\""); // DD_DIAG_DEBUG
      // The stylesheet name is looked up in two steps: the inner resolve gives the cmode value,
      // which builds the outer variable name, so cmode "kpwindow" resolves %kpwindow_CSS%.
      print(" css=\""); print(this.resolve("%" + this.resolve("%cmode%") + "_CSS%"));
      print("\""); // cmode_CSS
      print(" user=\""); print(this.resolve("%cusername%"));
      print("\""); // cusername
      print(" base=\""); print(this.resolve("%DD_PUB_BASE_URL%") + "/");
      print("\""); // base
      print(" sub_base=\""); print(this.resolve("%DD_SUB_NAME%"));
      print("\""); // sub_base
      print(">");
      {
         // Feedback OK div
         print("<attrset>");
            print("<attr id=\""); print("FDBACK_OK");
               print("\""); // id
               print(" fieldtype=\""); print("label");
               print("\""); // fieldtype
               print(" subtype=\""); print("feedbackoktext");
               print("\""); // subtype
               print(" fspan=\""); print("1");
               print("\""); // fspan
               print(" align=\""); print("center");
               print("\""); // align
            print(">");
               {
                  // content FDBACK_OK value
                  print("<content>");
                  // FEEDBACK_OK and FEEDBACK_ERROR are printed in their own labels; FEEDBACK_ERROR
                  // is the parameter the error redirect in submitSection sends back.
                  print(this.resolve("%FEEDBACK_OK%"));
                  print("</content>");
               }
            print("</attr>");
         print("</attrset>");
      }
      {
         // Feedback ERROR div
         print("<attrset>");
            print("<attr id=\""); print("FDBACK_ERROR");
               print("\""); // id
               print(" fieldtype=\""); print("label");
               print("\""); // fieldtype
               print(" subtype=\""); print("feedbackerrortext");
               print("\""); // subtype
               print(" fspan=\""); print("1");
               print("\""); // fspan
               print(" align=\""); print("center");
               print("\""); // align
            print(">");
               {
                  // content FDBACK_ERROR value
                  print("<content>");
                  print(this.resolve("%FEEDBACK_ERROR%"));
                  print("</content>");
               }
            print("</attr>");
         print("</attrset>");
      }
      {
         // Commands
         print("<attrset>");
            print("<attr id=\""); print("CMD_NEW");
               print("\""); // id
               print(" fieldtype=\""); print("hard_url_button");
               print("\""); // fieldtype
               print(" button_label=\"");print(cTranslations[1][iLanguageIdx]); print("\"");
               print(" fspan=\""); print("1");
               print("\""); // fspan
            print(">");
               {
                  // content URL ref
                  print("<content target=\""); print("kpwindowoverlay");
                  print("\">");
                  // Opens DMOGroupAddEdit without P_UG_ID, unlike the row links below, which pass
                  // the group id.
                  print(this.resolve("%DD_URL%")); print("=");
                  print("DMOGroupAddEdit");
                  print("</content>");
               }
            print("</attr>");
         print("</attrset>");
      }
      {
         // Whitespace
         print("<attrset>");
            print("<attr"); // id
               print(" fieldtype=\"");print("whitespace");
               print("\""); // fieldtype
               // An empty attr with lspan 4 adds spacing only; it prints no id and no content.
               print(" lspan=\""); print("4");
               print("\""); // lspan
            print(">");
            print("</attr>");
         print("</attrset>");
      }
      {
         // field F_GROUPS
         print("<attrset>");
            print("<attr"); // id
               print(" fieldtype=\"");print("table_list");
               print("\""); // fieldtype
               print(" id=\"");print("F_GROUPS");
               print("\""); // id
               // Sorting calls DD_URL=cddid, that is back to this same dialog, and the current
               // SORT is printed so the table can show the active column.
               print(" sortcall=\"");print(this.resolve("%DD_URL%")); print("="); print(this.resolve("%cddid%"));print("\"");
               print(" sort=\"");print(this.resolve("%SORT%"));print("\"");
               print(" fspan=\""); print("1");
               print("\""); // fspan
            print(">");
            // header
            print("<header");
               // These sort values must be the aliases of the listgroup query, because SORT ends
               // up in its ORDER BY.
               print(" sort=\"GROUP_NAME\"");
            print(">");print(cTranslations[2][iLanguageIdx]); // hdr.DMOGroupname.lbl
            print("</header>");
            print("<header");
               print(" sort=\"GROUP_DISPLAYNAME\"");
            print(">");print(cTranslations[3][iLanguageIdx]); // hdr.DMOGroupDisplayname.lbl
            print("</header>");
            print("<header");
               print(" sort=\"GROUP_ORG_NAME\"");
            print(">");print(cTranslations[4][iLanguageIdx]); // hdr.DMOOrganizationName.lbl
            print("</header>");
            // A header with no text and no sort heads the delete column that each item ends with.
            print("<header");
            print(">"); // START header
            print("</header>");
            {
               // Loop part for 'listgroup'
               Loop groupLoop = newLoop();
               groupLoop.setOver("listgroup");
               groupLoop.start();
	            // Each pass prints one item per row of listgroup, so GROUP_ID, GROUP_NAME and the
	            // other names resolve to the current row's columns; with no rows the table has
	            // headers only.
	            while (groupLoop.isTrue()) {
	               // item GROUP_ID
	               print("<item value=\""); print(this.resolve("%GROUP_ID%"));print("\">");
	               {
	                  // Label 0
	                  
	                  print("<label");
	                  	print(" target=\""); print("kpwindowoverlay"); print("\""); // target 0
	                  	// Inside an XML attribute the query separator is written as &amp;.
	                  	print(" detailscall=\""); print(this.resolve("%DD_URL%")); print("="); print("DMOGroupAddEdit"); print("&amp;"); print("P_UG_ID"); print("="); print(this.resolve("%GROUP_ID%"));  print("\""); // detailscall 0
	                  	print(">");
	                  		{
					            // Label content
                                print(this.resolve("%GROUP_NAME%"));
			                 }
	                  print("</label>");
	               }
	               {
	                  // Label 1
	                  
	                  print("<label");
	                  	print(">");
	                  		{
					            // Label content
                                print(this.resolve("%GROUP_DISPLAYNAME%"));
			                 }
	                  print("</label>");
	               }
	               {
	                  // Label 2
	                  
	                  print("<label");
	                  	print(">");
	                  		{
					            // Label content
                                print(this.resolve("%GROUP_ORG_NAME%"));
			                 }
	                  print("</label>");
	               }
	               {
	                  // Label 3
	                  
	                  print("<label");
	                  	print(" image=\"");print("images/icons/delete.png"); print("\"");
	                  	// DELETE is the target string that submitSection checks for, which ties
	                  	// this icon to the delete branch there.
	                  	print(" details_sub_call=\""); print("DELETE"); print("\"");
	                  	print(">");
	                  		{
	                  		// Label content
                                print("Delete");
                           }
	                  print("</label>");
	               }
            	   print("</item>");
               }
               groupLoop.finish();
            }
            print("</attr>");
         print("</attrset>");
      }
      print("</diag>");
   }

   /**
    * Handles DELETE, the RES_n codes and SORT, each in its own comma-list check against
    * getTarget().
    */
   @Override
   protected void submitSection () {
      // Retrieve role annotation
      iAuthRoles = getAnnotation("role");
      if (iAuthRoles != null) {
         String lRole = getRole();
         log4j.info("Current role: "+ getRole());
         log4j.info("Required roles: "+ iAuthRoles);
         if (lRole == null || lRole.equals("")) {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
         }
         else if (! ("," + iAuthRoles + ",").contains
                              ("," + lRole + ",")) {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
         }
      }
      // compute language index
      iLanguageIdx = this.getLanguageIdx(cLanguages);
      {
         // Wrapping getTarget() in commas means only the exact target DELETE runs the procedure.
         if (",DELETE,".contains("," + getTarget() + ",")) {
            // Delete the selected group; P_RESULT receives the outcome
            Sql deleteSql = newSql();
            deleteSql.start();
            deleteSql.append("BEGIN\n");
            // The first IN value is the F_GROUPS selection, bound to the first "?" of GROUPDELETE;
            // the OUT parameter named P_RESULT is bound to the second.
            deleteSql.addParameters(this.resolve("%F_GROUPS%", ESCAPING.NONE), Sql.InOutType.IN);
            deleteSql.addParameters("P_RESULT", Sql.InOutType.OUT);
            deleteSql.append("DMO_AUTHORIZATION.GROUPDELETE(?,?);\n");
            deleteSql.append("END;\n");
            deleteSql.finish();
         }
      }
      
      // This assign must come after the delete so that %P_RESULT% already holds the procedure's
      // result; with result 2 the target becomes RES_2.
      if (",DELETE,".contains("," + getTarget() + ",")) {
         // Map the result code to a target
         Assign targetAssign = newAssign();
         targetAssign.start();
         targetAssign.assign("target", "RES_"+this.resolve("%P_RESULT%", ESCAPING.NONE)+"");
         targetAssign.finish();
   	}
      
      // Result codes 1, 2 and 3 come back here with SORT kept and the row 5 text in
      // FEEDBACK_ERROR; a code other than 0 to 3 matches neither this check nor the next one, so
      // no redirect is built.
      if (",RES_1,RES_2,RES_3,".contains("," + getTarget() + ",")) {
         // Redirect with error feedback
         Redirect errorRedirect = newRedirect();
         errorRedirect.start();
         errorRedirect.
            append("cddid=" + this.resolve("%cddid%", ESCAPING.URL) +  "&" +
            "SORT=" + this.resolve("%SORT%", ESCAPING.URL) +  "&" +
            "FEEDBACK_ERROR=" +cTranslations[5][iLanguageIdx]+ "");
         errorRedirect.finish();
         // Returning here keeps the following SORT/RES_0 check from also running.
         return;
      }
      // A successful delete (RES_0) and a sort request lead to the same redirect, which reloads
      // this dialog with cddid and SORT and no feedback text.
      if (",SORT,RES_0,".contains("," + getTarget() + ",")) {
         // Redirect RES_0
         Redirect sortRedirect = newRedirect();
         sortRedirect.start();
         sortRedirect.
            append("cddid=" + this.resolve("%cddid%", ESCAPING.URL) +  "&" +
            "SORT=" + this.resolve("%SORT%", ESCAPING.URL) + "");
         sortRedirect.finish();
         return;
      }
   }

   // define language constants

   private static final String[] cLanguages = new String[] {
      null, "nl", "en"
   };

   // define translation

   private static final String[][] cTranslations = new String[][] {
      { "DMOGroupmanagement.cap", "Groepbeheer", "Groupmanagement" },

      // Commands
      { "Add.cmd", "Toevoegen", "Add" },
      // Columns
      { "DMOGroupname.lbl", "Groep", "Group" },
      { "DMOGroupDisplayname.lbl", "Weergave naam", "Displayname" },
      { "DMOOrganizationName.lbl", "Organisatie", "Organization" },
      { "DMOGroupCannotBeDeleted", "DMOGroupCannotBeDeleted", "DMOGroupCannotBeDeleted" },
   };

}
