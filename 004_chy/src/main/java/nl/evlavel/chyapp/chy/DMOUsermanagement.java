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
 * Dialog that lists users with sortable columns and opens add, edit, group and delete actions for
 * each user.
 */
public class DMOUsermanagement extends Dialog
{
	/**
	 * Column index into cTranslations, set from cLanguages at the start of each section.
	 */
	private int iLanguageIdx;
	private String iAuthRoles;
	private static Logger log4j = Log4jUtil.createLogger();

	protected void initialize() 
	{
		setLegacyMode(false);
	}

	/**
	 * Checks the role, fixes the SORT column and defines the "listuser" query used when rendering.
	 */
	protected void loadSection() 
	{
		// authorisation code
		iAuthRoles = getAnnotation("role");
		// Without a "role" annotation the dialog is open to any role. The same check is repeated
		// at the start of every section.
		if(iAuthRoles!=null)
		{
			String lRole = this.getRole();
			// The active and required roles are logged before either rejection, so a denied
			// request still leaves both values in the log.
			log4j.info("Current role: " + this.getRole());
			log4j.info("Required roles: " + iAuthRoles);
			
			// An empty role is rejected first. Otherwise ",," would match an annotation with an
			// empty entry such as "A,,B".
			if(lRole==null||lRole.equals(""))
			{
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			
			// Wrapping both sides in commas forces a whole-entry match, so role ADMIN does not
			// pass "SUPERADMIN,USER". Entries are compared verbatim, so "A, B" in the annotation
			// never matches role B.
			if(!("," + iAuthRoles + ",").contains("," + lRole + ","))
			{
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		// end authorization code
		
		// set current language
		iLanguageIdx = getLanguageIdx(cLanguages);
		
		/* {{{ #SECTION LOAD */
		// {{{ #ASSIGN $$$SORT$$$ := $$%SORT%$$
		Assign lAssign1 = this.newAssign();
		
		// USER_NAME is the sort column used when no SORT value is given, so the ORDER BY below
		// always gets a column.
		lAssign1.setDefault("USER_NAME");
			lAssign1.start();
			lAssign1.assign("SORT", ""+resolve("%SORT%", Dialog.ESCAPING.NONE)+"");
		lAssign1.finish();
		// }}}
	
		// {{{ #SQL "listuser"
		Sql lSql2 = this.newSql();
		// The loop in dialogSection reads rows through this id, so both must change together.
		lSql2.setId("listuser");
		
		lSql2.start();
			lSql2.append("SELECT\n");
			lSql2.append("UG_ID			USER_ID,\n");
			lSql2.append("UG_NAME			USER_NAME,\n");
			lSql2.append("DISPLAYNAME		USER_DISPLAYNAME,\n");
			lSql2.append("ROLE_ID			USER_ROLE_ID,\n");
			lSql2.append("ROLE_DESCRIPTION		USER_ROLE_NAME,\n");
			lSql2.append("ORG_ID			USER_ORG_ID,\n");
			lSql2.append("ORG_NAME 		USER_ORG_NAME\n");
			// Bind parameters are matched to '?' marks in the order they are added. This one feeds
			// the single '?' in USERLIST below.
			lSql2.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE),Sql.InOutType.IN);
			lSql2.append("FROM TABLE(DMO_AUTHORIZATION.USERLIST(?)) U\n");
			// ORDER BY cannot take a bind variable, so the column name from SORT is resolved into
			// the SQL text. The table headers send the aliases USER_NAME, USER_DISPLAYNAME,
			// USER_ROLE_NAME and USER_ORG_NAME as sort keys.
			lSql2.append("ORDER BY " + resolveColumnName("SORT") + "\n");
		lSql2.finish();
		// }}}
	
		// }}}
		return;
	}

	/**
	 * Writes the dialog as XML: feedback labels, a new-user button and one item per user row.
	 */
	protected void dialogSection() 
	{
		// authorisation code
		iAuthRoles = getAnnotation("role");
		if(iAuthRoles!=null)
		{
			String lRole = this.getRole();
			log4j.info("Current role: " + this.getRole());
			log4j.info("Required roles: " + iAuthRoles);
			
			if(lRole==null||lRole.equals(""))
			{
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			
			if(!("," + iAuthRoles + ",").contains("," + lRole + ","))
			{
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		// end authorization code
		
		// set current language
		iLanguageIdx = getLanguageIdx(cLanguages);
		
		/* {{{ #SECTION DIALOG */
		// {{{ #PRINT "<diag revision=\"$$$$Revision: 1.6 $$$\" name=\"$$&"
		print("<diag revision=\"$Revision: 1.6 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" klantlogo=\"");print(resolve("%COMM_LOGO%"));print("\" id=\"");print(resolve("%cddid%"));print("\" debug=\"");print(resolve("%DD_DIAG_DEBUG%"));print("\" css=\"");print(resolve("%" + resolve("%cmode%") + "_CSS%"));print("\" user=\"");print(resolve("%cusername%"));print("\" base=\"");print(resolve("%DD_PUB_BASE_URL%"));print("/\" sub_base=\"");print(resolve("%DD_SUB_NAME%"));print("\">");
		// }}}
	
		// {{{ #PRINT "<attrset>"
		print("<attrset>");
		// }}}
	
		// {{{ #PRINT "<attr id=\"FDBACK_OK\" fieldtype=\"label\" subtype=\"feedbackoktext\" fspan=\"1\" align=\"center\">"
		print("<attr id=\"FDBACK_OK\" fieldtype=\"label\" subtype=\"feedbackoktext\" fspan=\"1\" align=\"center\">");
		// }}}
	
		// {{{ #PRINT "<content>"
		print("<content>");
		// }}}
	
		// {{{ #PRINT "$$$FEEDBACK_OK$$$"
		print(resolve("%FEEDBACK_OK%"));
		// }}}
	
		// {{{ #PRINT "</content>"
		print("</content>");
		// }}}
	
		// {{{ #PRINT "</attr>"
		print("</attr>");
		// }}}
	
		// {{{ #PRINT "</attrset>"
		print("</attrset>");
		// }}}
	
		// {{{ #PRINT "<attrset>"
		print("<attrset>");
		// }}}
	
		// {{{ #PRINT "<attr id=\"FDBACK_ERROR\" fieldtype=\"label\" subtype=\"feedbackerrortext\" fspan=\"1\" align=\"center\">"
		print("<attr id=\"FDBACK_ERROR\" fieldtype=\"label\" subtype=\"feedbackerrortext\" fspan=\"1\" align=\"center\">");
		// }}}
	
		// {{{ #PRINT "<content>"
		print("<content>");
		// }}}
	
		// {{{ #PRINT "$$$FEEDBACK_ERROR$$$"
		print(resolve("%FEEDBACK_ERROR%"));
		// }}}
	
		// {{{ #PRINT "</content>"
		print("</content>");
		// }}}
	
		// {{{ #PRINT "</attr>"
		print("</attr>");
		// }}}
	
		// {{{ #PRINT "</attrset>"
		print("</attrset>");
		// }}}
	
		// {{{ #PRINT "<attrset>"
		print("<attrset>");
		// }}}
	
		// {{{ #PRINT "<attr id=\"CMD_NEW\" fieldtype=\"hard_url_button\" button_label=\"$$&DMONewUser.btn\" fspan=\"1\">"
		print("<attr id=\"CMD_NEW\" fieldtype=\"hard_url_button\" button_label=\"" + cTranslations[1][iLanguageIdx] + "\" fspan=\"1\">");
		// }}}
	
		// {{{ #PRINT "<content target=\"kpwindowoverlay\">"
		print("<content target=\"kpwindowoverlay\">");
		// }}}
	
		// {{{ #PRINT "$$$DD_URL$$$=DMOUserAddEdit"
		print(resolve("%DD_URL%"));print("=DMOUserAddEdit");
		// }}}
	
		// {{{ #PRINT "</content>"
		print("</content>");
		// }}}
	
		// {{{ #PRINT "</attr>"
		print("</attr>");
		// }}}
	
		// {{{ #PRINT "</attrset>"
		print("</attrset>");
		// }}}
	
		// {{{ #PRINT "<attrset>"
		print("<attrset>");
		// }}}
	
		// {{{ #PRINT "<attr fieldtype=\"whitespace\" lspan=\"1\">"
		print("<attr fieldtype=\"whitespace\" lspan=\"1\">");
		// }}}
	
		// {{{ #PRINT "</attr>"
		print("</attr>");
		// }}}
	
		// {{{ #PRINT "</attrset>"
		print("</attrset>");
		// }}}
	
		// {{{ #PRINT "<attrset>"
		print("<attrset>");
		// }}}
	
		// {{{ #PRINT "<attr fieldtype=\"table_multi_sel\" id=\"F_USERS\" sortcall=\"$$$DD_URL$$$=$$$cddid$$$\" sort=\"$$$SORT$$$\" fspan=\"1\">"
		print("<attr fieldtype=\"table_multi_sel\" id=\"F_USERS\" sortcall=\"");print(resolve("%DD_URL%"));print("=");print(resolve("%cddid%"));print("\" sort=\"");print(resolve("%SORT%"));print("\" fspan=\"1\">");
		// }}}
	
		// {{{ #PRINT "<header sort=\"USER_NAME\">"
		print("<header sort=\"USER_NAME\">");
		// }}}
	
		// {{{ #PRINT "$$$DMOUsername.lbl$$$"
		print("" + cTranslations[2][iLanguageIdx] + "");
		// }}}
	
		// {{{ #PRINT "</header>"
		print("</header>");
		// }}}
	
		// {{{ #PRINT "<header sort=\"USER_DISPLAYNAME\">"
		print("<header sort=\"USER_DISPLAYNAME\">");
		// }}}
	
		// {{{ #PRINT "$$$DMONickname.lbl$$$"
		print("" + cTranslations[3][iLanguageIdx] + "");
		// }}}
	
		// {{{ #PRINT "</header>"
		print("</header>");
		// }}}
	
		// {{{ #PRINT "<header sort=\"USER_ROLE_NAME\">"
		print("<header sort=\"USER_ROLE_NAME\">");
		// }}}
	
		// {{{ #PRINT "$$$DMORole.lbl$$$"
		print("" + cTranslations[4][iLanguageIdx] + "");
		// }}}
	
		// {{{ #PRINT "</header>"
		print("</header>");
		// }}}
	
		// {{{ #PRINT "<header sort=\"USER_ORG_NAME\">"
		print("<header sort=\"USER_ORG_NAME\">");
		// }}}
	
		// {{{ #PRINT "$$$DMOOrganizationName.lbl$$$"
		print("" + cTranslations[5][iLanguageIdx] + "");
		// }}}
	
		// {{{ #PRINT "</header>"
		print("</header>");
		// }}}
	
		// {{{ #PRINT "<header>"
		print("<header>");
		// }}}
	
		// {{{ #PRINT "</header>"
		print("</header>");
		// }}}
	
		// {{{ #PRINT "<header>"
		print("<header>");
		// }}}
	
		// {{{ #PRINT "</header>"
		print("</header>");
		// }}}
	
		// {{{ #LOOP OVER "listuser"
		Loop lLoop41 = this.newLoop();
		lLoop41.setOver("listuser");
		
		lLoop41.start();
		// Each row of "listuser" becomes one item whose value is USER_ID. Its edit and group links
		// pass the same id as P_UG_ID.
		while(lLoop41.isTrue())
		// {{{ %LOOP
		{
			// {{{ #PRINT "<item value=\"$$$USER_ID$$$\">"
			print("<item value=\"");print(resolve("%USER_ID%"));print("\">");
			// }}}
	
			// {{{ #PRINT "<label target=\"kpwindowoverlay\" detailscall=\"$$$DD_URL$$$=DMOUserAddEdit&amp;P_UG_ID=$$$USER_ID$$$\">"
			print("<label target=\"kpwindowoverlay\" detailscall=\"");print(resolve("%DD_URL%"));print("=DMOUserAddEdit&amp;P_UG_ID=");print(resolve("%USER_ID%"));print("\">");
			// }}}
	
			// {{{ #PRINT "$$$USER_NAME$$$"
			print(resolve("%USER_NAME%"));
			// }}}
	
			// {{{ #PRINT "</label>"
			print("</label>");
			// }}}
	
			// {{{ #PRINT "<label>"
			print("<label>");
			// }}}
	
			// {{{ #PRINT "$$$USER_DISPLAYNAME$$$"
			print(resolve("%USER_DISPLAYNAME%"));
			// }}}
	
			// {{{ #PRINT "</label>"
			print("</label>");
			// }}}
	
			// {{{ #PRINT "<label>"
			print("<label>");
			// }}}
	
			// {{{ #PRINT "$$$USER_ROLE_NAME$$$"
			print(resolve("%USER_ROLE_NAME%"));
			// }}}
	
			// {{{ #PRINT "</label>"
			print("</label>");
			// }}}
	
			// {{{ #PRINT "<label>"
			print("<label>");
			// }}}
	
			// {{{ #PRINT "$$$USER_ORG_NAME$$$"
			print(resolve("%USER_ORG_NAME%"));
			// }}}
	
			// {{{ #PRINT "</label>"
			print("</label>");
			// }}}
	
			// {{{ #PRINT "<label image=\"images/icons/group.png\" target=\"kpwindowoverlay\" detailscall=\"$$$DD_URL$$$=DMOUserGroups&amp;P_UG_ID=$$$USER_ID$$$\">"
			print("<label image=\"images/icons/group.png\" target=\"kpwindowoverlay\" detailscall=\"");print(resolve("%DD_URL%"));print("=DMOUserGroups&amp;P_UG_ID=");print(resolve("%USER_ID%"));print("\">");
			// }}}
	
			// {{{ #PRINT "</label>"
			print("</label>");
			// }}}
	
			// {{{ #PRINT "<label image=\"images/icons/delete.png\" details_sub_call=\"DELETE\">"
			print("<label image=\"images/icons/delete.png\" details_sub_call=\"DELETE\">");
			// }}}
	
			// {{{ #PRINT "</label>"
			print("</label>");
			// }}}
	
			// {{{ #PRINT "</item>"
			print("</item>");
			// }}}
		// }}}
		}
		lLoop41.finish();
		// }}}
	
		// {{{ #PRINT "</attr>"
		print("</attr>");
		// }}}
	
		// {{{ #PRINT "</attrset>"
		print("</attrset>");
		// }}}
	
		// {{{ #PRINT "</diag>"
		print("</diag>");
		// }}}
	
		// }}}
		return;
	}

	/**
	 * Handles delete and sort submits. Every path that matches a target redirects back to this
	 * dialog.
	 */
	protected void submitSection() 
	{
		// authorisation code
		iAuthRoles = getAnnotation("role");
		if(iAuthRoles!=null)
		{
			String lRole = this.getRole();
			log4j.info("Current role: " + this.getRole());
			log4j.info("Required roles: " + iAuthRoles);
			
			if(lRole==null||lRole.equals(""))
			{
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			
			if(!("," + iAuthRoles + ",").contains("," + lRole + ","))
			{
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		// end authorization code
		
		// set current language
		iLanguageIdx = getLanguageIdx(cLanguages);
		
		/* {{{ #SECTION SUBMIT */
		
		// {{{ #IF $$$TARGET$$$ IS ANY "DELETE"
		if(",DELETE,".contains(","+getTarget()+","))
		// {{{ %IF
		{
			// {{{ #SQL
			Sql lSql42 = this.newSql();
			
			lSql42.start();
				lSql42.append("BEGIN\n");
				// F_USERS is the multi-select table field, whose rows carry USER_ID as their
				// value. P_RESULT is filled by the procedure and read in the next step.
				lSql42.addParameters(resolve("%F_USERS%", Dialog.ESCAPING.NONE),Sql.InOutType.IN);
				lSql42.addParameters("P_RESULT", Sql.InOutType.OUT);
				lSql42.append("DMO_AUTHORIZATION.USERDELETE(?,?);\n");
				lSql42.append("END;\n");
			lSql42.finish();
			// }}}
		// }}}
		}
		// }}}
	
		// {{{ #IF $$$TARGET$$$ IS ANY "DELETE"
		if(",DELETE,".contains(","+getTarget()+","))
		// {{{ %IF
		{
			// {{{ #ASSIGN $$$target$$$ := "RES_"$$$P_RESULT$$
			Assign lAssign43 = this.newAssign();
			
				lAssign43.start();
				// The target becomes "RES_" plus the procedure result, for example P_RESULT 2
				// gives "RES_2". The checks below then read it as the new target. Results other
				// than 0 to 3 match no branch and fall through without a redirect.
				lAssign43.assign("target", "RES_"+resolve("%P_RESULT%", Dialog.ESCAPING.NONE)+"");
			lAssign43.finish();
			// }}}
		// }}}
		}
		// }}}
	
		// {{{ #IF $$$TARGET$$ IS ANY "RES_1,RES_2,RES_3"
		if(",RES_1,RES_2,RES_3,".contains(","+getTarget()+","))
		// {{{ %IF
		{
			// {{{ #REDIRECT TO "$$$cddid$$$" ARGUMENTS "cddid=$$%cddid%$$&SORT=$$%SORT%$$&FEEDBACK_ERROR=$$&DMOUserCannotBeDeleted"
			Redirect lRedirect44 = this.newRedirect();
			
			lRedirect44.start();
			// SORT is passed back so the reloaded list keeps its order. FEEDBACK_ERROR carries row
			// 6, whose text equals its key in every language.
			lRedirect44.append("cddid=" + resolve("%cddid%", Dialog.ESCAPING.URL) + "&SORT=" + resolve("%SORT%", Dialog.ESCAPING.URL) + "&FEEDBACK_ERROR=" + cTranslations[6][iLanguageIdx] + "");
			lRedirect44.finish();
			// }}}
			return;
		// }}}
		}
		// }}}
	
		// {{{ #IF $$$TARGET$$ IS ANY "SORT,RES_0"
		if(",SORT,RES_0,".contains(","+getTarget()+","))
		// {{{ %IF
		{
			// {{{ #REDIRECT TO "$$$cddid$$$" ARGUMENTS "cddid=$$%cddid%$$&SORT=$$%SORT%$$"
			Redirect lRedirect45 = this.newRedirect();
			
			lRedirect45.start();
			// A header sort and a delete that returns 0 both reload the same dialog with the
			// chosen sort.
			lRedirect45.append("cddid=" + resolve("%cddid%", Dialog.ESCAPING.URL) + "&SORT=" + resolve("%SORT%", Dialog.ESCAPING.URL) + "");
			lRedirect45.finish();
			// }}}
			return;
		// }}}
		}
		// }}}
	
		// }}}
		return;
	}

	/* {{{ #TRANSLATION DEFINITION */
	// TRANSLATIONS
	private static final String[] cLanguages = {null,"nl","en"};
	/**
	 * Rows are addressed by number (cTranslations[n][iLanguageIdx]), so reordering them changes
	 * the labels shown. Column 0 holds the key and lines up with the null entry in cLanguages. The
	 * English caption in row 0 is empty.
	 */
	private static final String[][] cTranslations = 
	{
		/*0 */{"DMOUsermanagement.cap","Gebruikersbeheer",""},
		/*1 */{"DMONewUser.btn","Nieuwe gebruiker toevoegen","Add new user"},
		/*2 */{"DMOUsername.lbl","Gebruikersnaam","Username"},
		/*3 */{"DMONickname.lbl","Verkorte naam","Nickname"},
		/*4 */{"DMORole.lbl","Rol","Role"},
		/*5 */{"DMOOrganizationName.lbl","Organisatie","Organization"},
		/*6 */{"DMOUserCannotBeDeleted","DMOUserCannotBeDeleted","DMOUserCannotBeDeleted"}
	};
	/* }}} */
}
