/*
 * Builds the "new assessment" screen, where the user picks a target group, then a subject in that
 * group, and then sees the forms that subject can still fill in. loadSection checks the role, sets
 * two lock variables and prepares three statements under the ids stmt_2, stmt_4 and stmt_6.
 * dialogSection repeats the role check and prints the XML, looping over those statements by id, so
 * the ids and column aliases must match on both sides. Changing either popup reloads this dialog
 * with P_TARGETGROUP_ID and P_SUBJECT_ID in the URL, and those values feed the statement
 * parameters on the next load.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Dialog declaration
 *
 */
public class XAMAssessNew extends Dialog 
{  
  /**
   * Column to read from each cTranslations row. Every section sets it from cLanguages before using
   * it. Position 0 of cLanguages is null and column 0 of each row holds a key, so the language
   * columns line up.
   */
  private int iLanguageIdx;
  /**
   * Comma-separated role list from the "role" annotation, read again in every section. Null means
   * the dialog has no role restriction.
   */
  private String iAuthRoles;

  /** 
   * Log4j logger instance 
   */
  private static Logger log4j = Log4jUtil.createLogger();

  /**
   * In this method annotations and variables can be initialized
   */
  protected void initialize() {
    setLegacyMode(false);
  }


	/** 
   * code section in which components can be created and statements can be prepared 
   */
	protected void loadSection() {

    // get the Subject roles that may use this subsystem
    // In case of no access, an CheyenneAuthorizationException is thrown
    iAuthRoles = getAnnotation("role");
    // With no "role" annotation the check is skipped, so any caller passes, even one without a
    // role.
    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: "+getRole());
      log4j.info("Required roles: "+iAuthRoles);
      
      if ((lRole == null) || (lRole.equals(""))) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      }
      // Wrapping both sides in commas matches whole entries only. For roles "admin,user", role
      // "user" finds ",user," but "use" finds nothing. Entries written with spaces, as in "admin,
      // user", never match "user".
      if (!(","+iAuthRoles+",").contains(","+lRole+",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      } 
    }

    // Must run before any cTranslations lookup that uses this index.
    iLanguageIdx = getLanguageIdx(cLanguages);

		// Copies the values of LOCK_LIB and EXTERNAL_USERMANAGEMENT into the dialog variables
		// LOCK_LIB and LOCK_USERMANAGEMENT, with "true" set as the default.
		Assign lAssign = newAssign();
		lAssign.setDefault("true");
		lAssign.start();
		lAssign.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%",ESCAPING.NONE) + ""); 
		lAssign.assign("LOCK_USERMANAGEMENT", "" + resolve("%EXTERNAL_USERMANAGEMENT%",ESCAPING.NONE) + ""); 
		lAssign.finish();

		Sql lSqlTargetGroup = newSql();
		lSqlTargetGroup.setId("stmt_2");
		lSqlTargetGroup.start();
		lSqlTargetGroup.append("SELECT D.TARGETGROUP_ID TARGETGROUP_ID_S, D.TARGETGROUP_NAME\n"); 
		lSqlTargetGroup.append("TARGETGROUP_NAME_S FROM XAM_TARGETGROUP\n"); 
		lSqlTargetGroup.append("D,XAM_SUBJECT_TARGETGROUP DS, XAM_SUBJECT S WHERE\n"); 
		lSqlTargetGroup.append("D.TARGETGROUP_ID = DS.TARGETGROUP_ID AND DS.SUBJECT_ID =\n"); 
		// Parameters bind to the "?" marks in the order they are added, not where they sit among
		// the appends: two P_TARGETGROUP_ID values, then cusername. "(D.TARGETGROUP_ID = ? OR
		// ?=0)" makes 0 a wildcard. With P_TARGETGROUP_ID=0 every group linked to the subject
		// described as the current user is listed. With 5, only group 5 is listed, and only if it
		// is linked to that subject.
		lSqlTargetGroup.addParameters(resolve("%P_TARGETGROUP_ID%",ESCAPING.NONE),Sql.InOutType.IN);
		lSqlTargetGroup.append("S.SUBJECT_ID AND (D.TARGETGROUP_ID = ? OR\n"); 
		lSqlTargetGroup.addParameters(resolve("%P_TARGETGROUP_ID%",ESCAPING.NONE),Sql.InOutType.IN);
		lSqlTargetGroup.addParameters(resolve("%cusername%",ESCAPING.NONE),Sql.InOutType.IN);
		lSqlTargetGroup.append("?=0) AND S.SUBJECT_DESCRIPTION = ?\n"); 
		lSqlTargetGroup.finish();

		Sql lSqlSubject = newSql();
		lSqlSubject.setId("stmt_4");
		lSqlSubject.start();
		lSqlSubject.append("SELECT DISTINCT S.SUBJECT_ID SUBJECT_ID_S,\n"); 
		lSqlSubject.append("NVL(S.SUBJECT_FULLNAME,S.SUBJECT_DESCRIPTION) SUBJECT_DESC_S\n"); 
		lSqlSubject.append("FROM XAM_SUBJECT_TARGETGROUP D, XAM_SUBJECT S WHERE D.SUBJECT_ID\n"); 
		// The single "?" inside IN binds one value, so only subjects of the one selected target
		// group are returned. Only rows with role name 'user' are included, sorted by full name,
		// or by description when the full name is null.
		lSqlSubject.addParameters(resolve("%P_TARGETGROUP_ID%",ESCAPING.NONE),Sql.InOutType.IN);
		lSqlSubject.append("= S.SUBJECT_ID AND D.TARGETGROUP_ID IN (?) AND\n"); 
		lSqlSubject.append("S.SUBJECT_ROLE_NAME = 'user' ORDER BY SUBJECT_DESC_S\n"); 
		lSqlSubject.finish();

		Sql lSqlForms = newSql();
		lSqlForms.setId("stmt_6");
		lSqlForms.start();
		lSqlForms.append("SELECT DISTINCT\n"); 
		lSqlForms.append("VRL.FORM_ID FORM_ID_S, VRL.FORM_NAME FORM_NAME_S,\n"); 
		lSqlForms.append("VRL.FORM_DESCRIPTION FORM_DESCRIPTION_S FROM XAM_FORM VRL,\n"); 
		lSqlForms.append("XAM_FORM_TARGETGROUP GRP, XAM_SUBJECT_TARGETGROUP SUBJ WHERE\n"); 
		lSqlForms.append("VRL.FORM_ID = GRP.FORM_ID AND SUBJ.TARGETGROUP_ID =\n"); 
		// Both "?" marks get P_SUBJECT_ID. A form is listed if it reaches the subject through one
		// of its target groups and has no XAM_INTAKE row for that subject yet, unless
		// FORM_ISMULTIPLE is 1. DISTINCT removes repeats when a form is linked through several of
		// the subject's groups.
		lSqlForms.addParameters(resolve("%P_SUBJECT_ID%",ESCAPING.NONE),Sql.InOutType.IN);
		lSqlForms.append("GRP.TARGETGROUP_ID AND SUBJ.SUBJECT_ID = ? AND\n"); 
		lSqlForms.append("(VRL.FORM_ID NOT IN (SELECT A.FORM_ID FROM XAM_INTAKE A WHERE\n"); 
		lSqlForms.addParameters(resolve("%P_SUBJECT_ID%",ESCAPING.NONE),Sql.InOutType.IN);
		lSqlForms.append("A.SUBJECT_ID=? ) OR VRL.FORM_ISMULTIPLE = 1 ) ORDER\n"); 
		lSqlForms.append("BY FORM_NAME_S\n"); 
		lSqlForms.finish();
	}


	/** 
	 * code section from which HTML is created
	 */
	protected void dialogSection() 
	{
		// Same role check as in loadSection and submitSection, so any change to the rule has to be
		// made in all three places.
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
		  String lRole = getRole();
		  log4j.info("Current role: "+getRole());
		  log4j.info("Required roles: "+iAuthRoles);
		  
		  if ((lRole == null) || (lRole.equals(""))) {
		    throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
		  }
		  if (!(","+iAuthRoles+",").contains(","+lRole+",")) {
		    throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		  } 
		}


		iLanguageIdx = getLanguageIdx(cLanguages);


		// begin ID of this diag
		print("<diag revision=\"$Revision: 1.2 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" klantlogo=\"");
		print(resolve("%COMM_LOGO%"));
		print("\" id=\"");
		print(resolve("%cddid%"));
		print("\" css=\"");
		// Resolved in two steps. The inner lookup gives the mode name, and if cmode yields X, the
		// outer lookup reads %X_CSS%.
		print(resolve("%" + resolve("%cmode%") + "_CSS%"));
		print("\" user=\"");
		print(resolve("%cusername%"));
		print("\" base=\"");
		print(resolve("%DD_PUB_BASE_URL%"));
		print("/\" sub_base=\"");
		print(resolve("%DD_SUB_NAME%"));
		print("\">");

		print("<attrset>");
		// input field F_TARGETGROUP_ID Target group
		print("<attr fieldtype=\"popup\" id=\"F_TARGETGROUP_ID\" label=\"" + cTranslations[1][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" lalign=\"right\" onchange=\"");
		// URI of the onchange function
		print(resolve("%DD_URL%"));
		// add equals sign
		print("=");
		// add Prefix
		print(resolve("%COREPREFIX%"));
		// The link reloads this same dialog. The backslash-escaped percent signs are printed as
		// they are, not resolved here. The current subject id is passed along so it survives a
		// change of target group. "&amp;" is needed because the URL sits inside an XML attribute.
		print("XAMAssessNew&amp;P_TARGETGROUP_ID=\\%F_TARGETGROUP_ID\\%&amp;P_SUBJECT_ID=");
		// Passes the current subject along so it is still selected after the page reloads.
		print(resolve("%P_SUBJECT_ID%"));
		print("\">");
		// Leading empty item, so the popup can show that nothing is chosen yet.
		print("<item value=\"\" label=\"" + cTranslations[2][iLanguageIdx] + "\">");
		print("</item>");
		Loop lLoopGroups = newLoop();
		// Must name the id given to the target group statement in loadSection. Each pass of the
		// loop makes the aliases TARGETGROUP_ID_S and TARGETGROUP_NAME_S resolve to the current
		// row.
		lLoopGroups.setOver("stmt_2");
		lLoopGroups.start();
		while (lLoopGroups.isTrue()) {
			print("<item value=\"" + resolve("%TARGETGROUP_ID_S%") + "\" label=\"" + resolve("%TARGETGROUP_NAME_S%") + "\"></item>");
		}
		lLoopGroups.finish();
		// The current P_TARGETGROUP_ID is written as content, so the popup shows the selection
		// carried in the URL.
		print("<content>");print(resolve("%P_TARGETGROUP_ID%"));print("</content>");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		// input field F_SUBJECT_ID Subject
		print("<attr fieldtype=\"popup\" id=\"F_SUBJECT_ID\" label=\"" + cTranslations[3][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" lalign=\"right\" onchange=\"");
		// URI of the onchange function
		print(resolve("%DD_URL%"));
		// add equals sign
		print("=");
		// add Prefix
		print(resolve("%COREPREFIX%"));
		// Mirrors the target group link: a new subject is sent while the chosen target group is
		// kept.
		print("XAMAssessNew&amp;P_SUBJECT_ID=\\%F_SUBJECT_ID\\%&amp;P_TARGETGROUP_ID=");
		print(resolve("%P_TARGETGROUP_ID%"));
		print("\">");
		print("<item value=\"\" label=\"" + cTranslations[4][iLanguageIdx] + "\">");
		print("</item>");
		Loop lLoopSubjects = newLoop();
		// Runs the subject statement, whose only parameter was the target group id bound in
		// loadSection.
		lLoopSubjects.setOver("stmt_4");
		lLoopSubjects.start();
		while (lLoopSubjects.isTrue()) {
			print("<item value=\"" + resolve("%SUBJECT_ID_S%") + "\" label=\"" + resolve("%SUBJECT_DESC_S%") + "\"></item>");
		}
		lLoopSubjects.finish();
		print("<content>");print(resolve("%P_SUBJECT_ID%"));print("</content>");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		// stripe
		print("<attr fieldtype=\"stripe\" id=\"streep\" lspan=\"2\">");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		// table_list id=\"Formen\"
		print("<attr fieldtype=\"table_list\" id=\"Formen\" fspan=\"2\">");
		// table header sequence = 1
		print("<header>");
		print("" + cTranslations[5][iLanguageIdx] + "");
		print("</header>");
		// table header sequence = 2
		print("<header>");
		print("" + cTranslations[6][iLanguageIdx] + "");
		print("</header>");
		// table header sequence = 3
		print("<header>");
		print("" + cTranslations[7][iLanguageIdx] + "");
		print("</header>");
		// table action header sequence = 4
		print("<header>");
		print("</header>");
		Loop lLoopForms = newLoop();
		lLoopForms.setOver("stmt_6");
		lLoopForms.start();
		while (lLoopForms.isTrue()) {
			// Each form row holds its id, name and description, followed by a details link to
			// XAMIntakeShow that carries the form id, the current subject and P_TASK_ID=0. The
			// link text reuses translation row 4, "Select".
			print("<item value=\"" + resolve("%FORM_ID_S%") + "\">" + "<label>" + resolve("%FORM_ID_S%") + "</label>"
				+ "<label>" + resolve("%FORM_NAME_S%") + "</label>" + "<label>" + resolve("%FORM_DESCRIPTION_S%") + "</label>"
				+ "<label detailscall=\"" + resolve("%DD_URL%") + "=" + resolve("%COREPREFIX%") + "XAMIntakeShow&amp;P_FORM_ID="
				+ resolve("%FORM_ID_S%") + "&amp;P_SUBJECT_ID=" + resolve("%P_SUBJECT_ID%") + "&amp;P_TASK_ID=0\">" + cTranslations[4][iLanguageIdx] + "</label></item>");
		}
		lLoopForms.finish();
		print("</attr>");
		print("</attrset>");
		print("</diag>");


	}


	/** 
   * code section run when the dialog is submitted
   */
	protected void submitSection()
	{

    // get the Subject roles that may use this subsystem
    // In case of no access, an CheyenneAuthorizationException is thrown
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: "+getRole());
      log4j.info("Required roles: "+iAuthRoles);
      
      if ((lRole == null) || (lRole.equals(""))) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      }
      if (!(","+iAuthRoles+",").contains(","+lRole+",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      } 
    }

    // On submit only the role check and language lookup run. Nothing is stored or changed here.
    iLanguageIdx = getLanguageIdx(cLanguages);

  	}


  // languages
	private static final String[] cLanguages = { null, "nl", "en" };


  // translations
	private static final String cTranslations[][] = { 
		{ "XAMAssessNew.cap", "Nieuwe beoordeling", "New assessment" }
		,{ "XAMTargetgroup.sn", "Doelgroep", "Target group" }
		,{ "XAMTargetgroupSelect.sn", "Selecteer", "Select" }
		,{ "XAMSubject.sn", "Persoon", "Subject" }
		,{ "Select.cmd", "Selecteer", "Select" }
		,{ "Number.sn", "Nummer", "Number" }
		,{ "Name.sn", "Naam", "Name" }
		,{ "Description.sn", "Omschrijving", "Description" }	};


} // of class
