/*
 * Builds an admin menu dialog with three link buttons. Each request phase first checks the
 * dialog's role annotation against the current role, then picks the language column used for
 * labels. loadSection stores LOCK_LIB and LOCK_USERMANAGEMENT from resolved variables.
 * dialogSection prints a diag XML document whose buttons appear only when the current role is
 * exactly admin, and submitSection only repeats the checks. Labels come from cTranslations, with a
 * row constant and the language index.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class XAMMatchMenu extends Dialog {

	public XAMMatchMenu() {
		super();
	}
	
	/**
	 * Column of cTranslations used for labels, assigned at the start of every section from
	 * cLanguages.
	 */
	private int iLanguageIdx;
	private String iAuthRoles;	
	private static Logger log4j = Log4jUtil.createLogger();
	
	protected void initialize() {
		setLegacyMode(false);
	}
	
	protected void loadSection() {
		iAuthRoles = getAnnotation("role");
		// With no role annotation there is no check at all. Otherwise the role must be non-empty
		// and appear as a whole entry in the comma list. Role docent against annotation
		// admin,docent tests whether ',admin,docent,' contains ',docent,', which matches, while
		// role doc would not. Entries are compared exactly, so spaces around commas stay part of
		// an entry.
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			} else {
				if (!(COMMA + iAuthRoles + COMMA).contains(COMMA + lRole + COMMA)) {
					throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
				}
			}
		}
		// Each section assigns the index itself, so every section has a valid index whichever of
		// them runs.
		iLanguageIdx = getLanguageIdx( cLanguages );


// <assign>

		{
			Assign lAssign1 = newAssign();
			lAssign1.setDefault( "true" );
			lAssign1.start();
			lAssign1.assign("LOCK_LIB","" + resolve("%LOCK_LIB%",ESCAPING.NONE ) + "");
			lAssign1.assign("LOCK_USERMANAGEMENT","" + resolve("%EXTERNAL_USERMANAGEMENT%",ESCAPING.NONE ) + "");
			lAssign1.finish();
		}

// </assign>

	}

	protected void dialogSection(){
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			} else {
				if (!(COMMA + iAuthRoles + COMMA).contains(COMMA + lRole + COMMA)) {
					throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
				}
			}
		}
		iLanguageIdx = getLanguageIdx( cLanguages );
		print("<diag revision=\"$Revision: 1.1 $\" name=\"");
		print(cTranslations[DD_TITLE][iLanguageIdx]);
		print("\" klantlogo=\"");
		print(resolve("%COMM_LOGO%"));
		print("\" id=\"");
		print(resolve("%cddid%"));
		print("\" css=\"");
		// Two-step lookup: cmode is resolved first and wrapped as %<mode>_CSS%, so a mode value of
		// X reads the variable X_CSS.
		print(resolve("%" + resolve ("%cmode%") + "_CSS%"));
		print("\" user=\"");
		print(resolve("%cusername%"));
		print("\" base=\"");
		print(resolve("%DD_PUB_BASE_URL%"));
		print("/\" sub_base=\"");
		print(resolve("%DD_SUB_NAME%"));
		print("\">");

// <attrset>
		print("<attrset>");
// <attr>
		if  ( (COMMA + "admin" + COMMA).contains(COMMA + getRole() + COMMA ) )  {    
		// Printed only when the role string is exactly admin. A null role is concatenated as
		// 'null', so it hides the button too.
		print("<attr fieldtype=\"hard_url_button\" id=\"XAMQuestionAdd\" class=\"linkbutton\" button_label=\"");
		print(cTranslations[XAMMAT_A][iLanguageIdx]);
		print("\" lspan=\"1\" fspan=\"2\" role=\"admin\">");
		print("<content target=\"kpwindowb2\">");
		// The link content is the DD_URL value followed by =XAMQuestionAdd, opened in the window
		// named by the content target.
		print(resolve("%DD_URL%"));
		print("=XAMQuestionAdd");
		print("</content>");
		print("</attr>");
		}

// </attr>
		print("</attrset>");

// </attrset>

// <attrset>
		print("<attrset>");
// <attr>
		if  ( (COMMA + "admin" + COMMA).contains(COMMA + getRole() + COMMA ) )  {    
		print("<attr fieldtype=\"hard_url_button\" id=\"XAMQuestionById\" class=\"linkbutton\" button_label=\"");
		print(cTranslations[XAMMAT_B][iLanguageIdx]);
		print("\" lspan=\"1\" fspan=\"2\" role=\"admin\">");
		print("<content target=\"kpwindowb2\">");
		print(resolve("%DD_URL%"));
		print("=XAMQuestionById");
		print("</content>");
		print("</attr>");
		}

// </attr>
		print("</attrset>");

// </attrset>

// <attrset>
		print("<attrset>");
// <attr>
		if  ( (COMMA + "admin" + COMMA).contains(COMMA + getRole() + COMMA ) )  {    
		print("<attr fieldtype=\"hard_url_button\" id=\"XAMQuestionOverview\" class=\"linkbutton\" button_label=\"");
		print(cTranslations[XAMMAT_C][iLanguageIdx]);
		print("\" lspan=\"1\" fspan=\"2\" role=\"admin\">");
		print("<content target=\"kpwindowb2\">");
		print(resolve("%DD_URL%"));
		print("=XAMQuestionOverview");
		print("</content>");
		print("</attr>");
		}

// </attr>
		print("</attrset>");

// </attrset>
		print("</diag>");

		return;
	};
	
	protected void submitSection() {
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			} else {
				if (!(COMMA + iAuthRoles + COMMA).contains(COMMA + lRole + COMMA)) {
					throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
				}
			}
		}
		iLanguageIdx = getLanguageIdx( cLanguages );


	}	

	private final static String COMMA = ",";
	/**
	 * Position 0 is null so that nl and en line up with columns 1 and 2 of cTranslations, whose
	 * column 0 holds the key.
	 */
	private final static String[] cLanguages  = {null, "nl", "en"};
 	private final static String[][] cTranslations = {
  	{ "XAMSettingsMenu.cap" , "Instellingen" , "Settings" }  	,
  	{ "XAMQuestionAdd.sn" , "Nieuwe vraag" , "New Question" }   ,
  	{ "XAMQuestionById.sn" , "Vraag bij id" , "Question by id" } ,
  	{ "XAMQuestionOverview.sn" , "Vragen overzicht" , "Overview questions" }
	};
	/**
	 * Row numbers into cTranslations: DD_TITLE picks the title row 0, and XAMMAT_A to XAMMAT_C
	 * pick the three button labels.
	 */
	private final static byte XAMMAT_A = 1;
	private final static byte XAMMAT_B = 2;
	private final static byte XAMMAT_C = 3;
	private final static byte DD_TITLE = 0;

}
