/*
 * Looks up how well a subject matches each filter and lists the results with a score and a
 * percentage bar. loadSection checks the role annotation, then runs role-specific queries: a
 * docent gets the subject list for a popup, and a user gets their own subject id as P_SUBJECT_ID.
 * A guard query turns P_SUBJECT_ID into SEARCH or NOT_SEARCH, and only on SEARCH is the subject
 * remembered and the match query run. dialogSection prints the popup, the search button and the
 * result table by reading those statement ids. On the search target, submitSection redirects back
 * to this dialog with the chosen subject id.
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

public class XAMMatchSearchForm extends Dialog {

	public XAMMatchSearchForm() {
		super();
	}

	private int iLanguageIdx;
	private String iAuthRoles;	
	private static Logger log4j = Log4jUtil.createLogger();
	
	protected void initialize() {
		setLegacyMode(false);
	}
	
	protected void loadSection() {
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

// <sql>

		if  ( (COMMA + "docent" + COMMA).contains(COMMA + getRole() + COMMA ) )  {    
			// Runs only for the docent role, and dialogSection fills the popup from its
			// SUBJECT_ID_S and SUBJECT_DESCRIPTION_S columns. It lists distinct subjects that have
			// an intake, leaving out the subject whose description equals the current username.
			Sql lSql2 = newSql();
			lSql2.setId( "stmt_6" );  
			lSql2.start();
			lSql2.append("/*Haal alle gebruikers*/ SELECT DISTINCT XAM_SUBJECT.SUBJECT_ID\n");
			lSql2.append("SUBJECT_ID_S, SUBJECT_DESCRIPTION SUBJECT_DESCRIPTION_S FROM\n");
			lSql2.append("XAM_SUBJECT, XAM_INTAKE WHERE XAM_SUBJECT.SUBJECT_ID =\n");
			lSql2.append("XAM_INTAKE.SUBJECT_ID AND XAM_SUBJECT.SUBJECT_DESCRIPTION !=\n");
			// Each addParameters call sits next to the ? it feeds, and the calls follow the order
			// of the placeholders in the statement text.
			lSql2.addParameters(resolve("%cusername%",ESCAPING.NONE), Sql.InOutType.IN );
			lSql2.append("?\n");
			lSql2.finish();
		}

// </sql>

// <sql>

		if  ( (COMMA + "user" + COMMA).contains(COMMA + getRole() + COMMA ) )  {    
			// For the user role, the subject is the one whose description equals the username. Its
			// id is selected under the name P_SUBJECT_ID, the same name the guard query and the
			// match query resolve.
			Sql lSql3 = newSql();
			lSql3.setId( "stmt_8" );  
			lSql3.start();
			lSql3.append("/*Haal alleen eigen gebruikerid*/ SELECT SUBJECT_ID P_SUBJECT_ID\n");
			lSql3.addParameters(resolve("%cusername%",ESCAPING.NONE), Sql.InOutType.IN );
			lSql3.append("FROM XAM_SUBJECT WHERE SUBJECT_DESCRIPTION = ?\n");
			lSql3.finish();
		}

// </sql>

// <sql>

		Sql lSql4 = newSql();
		// Runs for every role. A P_SUBJECT_ID of 0, the value of the popup's empty-choice item,
		// yields NOT_SEARCH in the target column, and any other number, such as 42, yields SEARCH;
		// the two if blocks below compare getTarget() with SEARCH.
		lSql4.setId( "stmt_10" );  
		lSql4.start();
		lSql4.addParameters(resolve("%P_SUBJECT_ID%",ESCAPING.NONE), Sql.InOutType.IN );
		lSql4.append("SELECT CASE WHEN ? != 0 then 'SEARCH' else\n");
		lSql4.append("'NOT_SEARCH' END target FROM DUAL\n");
		lSql4.finish();

// </sql>

// <if>

		if  ( (COMMA + "SEARCH" + COMMA).contains(COMMA + getTarget() + COMMA ) )  {    

// <assign>

		{
			// The chosen id is kept in SELECTEDSUBJECT, which dialogSection prints as the popup
			// content.
			Assign lAssign5 = newAssign();
			lAssign5.start();
			lAssign5.assign("SELECTEDSUBJECT","" + resolve("%P_SUBJECT_ID%",ESCAPING.NONE ) + "");
			lAssign5.finish();
		}

// </assign>

		}

// </if>

// <if>

		if  ( (COMMA + "SEARCH" + COMMA).contains(COMMA + getTarget() + COMMA ) )  {    

// <sql>

		Sql lSql6 = newSql();
		// Joins the rows of the table function XAM_GET_MATCHES_BYSUBJECT for this subject with
		// XAM_FILTER to get filter names, highest percentage first. dialogSection loops over the
		// result by the id stmt_14.
		lSql6.setId( "stmt_14" );  
		lSql6.start();
		lSql6.append("SELECT SUBJECT_ID, SCORE, PERCENTAGE, MAXSCORE,\n");
		lSql6.append("XAM_FILTER.FILTER_ID, XAM_FILTER.FILTER_NAME,\n");
		lSql6.append("XAM_FILTER.FILTER_DESCRIPTION FROM\n");
		lSql6.addParameters(resolve("%P_SUBJECT_ID%",ESCAPING.NONE), Sql.InOutType.IN );
		lSql6.append("TABLE(XAM_GET_MATCHES_BYSUBJECT(?)) M, XAM_FILTER\n");
		lSql6.append("WHERE XAM_FILTER.FILTER_ID = M.FILTER_ID ORDER BY PERCENTAGE\n");
		lSql6.append("DESC\n");
		lSql6.finish();

// </sql>

		}

// </if>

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
		// Same header attributes as the menu dialog in a different order; css uses the two-step
		// cmode lookup.
		print("<diag revision=\"$Revision: 1.2 $\" klantlogo=\"");
		print(resolve("%COMM_LOGO%"));
		print("\" id=\"");
		print(resolve("%cddid%"));
		print("\" css=\"");
		print(resolve("%" + resolve ("%cmode%") + "_CSS%"));
		print("\" user=\"");
		print(resolve("%cusername%"));
		print("\" name=\"");
		print(cTranslations[DD_TITLE][iLanguageIdx]);
		print("\" base=\"");
		print(resolve("%DD_PUB_BASE_URL%"));
		print("/\" sub_base=\"");
		print(resolve("%DD_SUB_NAME%"));
		print("\">");

// <attrset>
		print("<attrset>");

// <attr>
		print("<attr id=\"FDBACK_ERROR\" fieldtype=\"feedbackerrortext\" fspan=\"2\" align=\"center\">");
		print("<content>");
		print(resolve("%FEEDBACK_ERROR%"));
		print("</content>");
		print("</attr>");

// </attr>
		print("</attrset>");

// </attrset>

// <attrset>
		print("<attrset>");
// <attr>
		if  ( (COMMA + "docent" + COMMA).contains(COMMA + getRole() + COMMA ) )  {    
		// The popup is printed only for the docent role. A user gets no choice and is given their
		// own subject by loadSection.
		print("<attr id=\"SUBJECT_ID_F\" fieldtype=\"popup\" lalign=\"right\" label=\"");
		print(cTranslations[POPUP_A][iLanguageIdx]);
		print("\" lspan=\"1\" fspan=\"2\" role=\"docent\">");
		// The first item has value 0, which the guard query treats as no search.
		print("<item value=\"0\" label=\"");
		print(cTranslations[POPUP_B][iLanguageIdx]);
		print("\">");
		print("</item>");

// <loop>

		{
			Loop lLoop16 = newLoop();
			// Iterates the rows of stmt_6, which runs only for the docent role, the same role that
			// guards this block.
			lLoop16.setOver("stmt_6");
			lLoop16.start();
			while(lLoop16.isTrue()){
				print("<item value=\"");
				print(resolve("%SUBJECT_ID_S%"));
				print("\" label=\"");
				print(resolve("%SUBJECT_DESCRIPTION_S%"));
				print("\">");
				print("</item>");
			}
			lLoop16.finish();
		
		}

// </loop>
		print("<content>");
		print(resolve("%SELECTEDSUBJECT%"));
		print("</content>");
		print("</attr>");
		}

// </attr>

// <attr>
		print("<attr fieldtype=\"submit_button\" id=\"search\" button_label=\"");
		// The button id search is the target that submitSection tests for.
		print(cTranslations[SEARCH][iLanguageIdx]);
		print("\" fspan=\"1\">");
		print("</attr>");

// </attr>
		print("</attrset>");

// </attrset>

// <attrset>
		print("<attrset>");

// <attr>
		print("<attr id=\"FUNCTIES\" fieldtype=\"table_list\" fspan=\"3\">");
		// Three headers for the three labels each item prints: the form link, the score and the
		// percentage bar.
		print("<header>");
		print(cTranslations[FORM][iLanguageIdx]);
		print("");
		print("</header>");
		print("<header>");
		print(cTranslations[XAMSCORE][iLanguageIdx]);
		print("");
		print("</header>");
		print("<header>");
		print(cTranslations[XAMPERC][iLanguageIdx]);
		print("");
		print("</header>");

// <loop>

		{
			Loop lLoop42 = newLoop();
			// Each row of stmt_14 becomes one item keyed by FILTER_ID.
			lLoop42.setOver("stmt_14");
			lLoop42.start();
			while(lLoop42.isTrue()){
				print("<item value=\"");
				print(resolve("%FILTER_ID%"));
				print("\">");
				print("<label detailscall=\"");
				print(resolve("%DD_URL%"));
				print("=");
				print(resolve("%COREPREFIX%"));
				// The link carries SUBJECT_ID and FILTER_ID to XAMMatchSearchFormDetail after the
				// COREPREFIX value. Ampersands are written as &amp; because the output is XML.
				print("XAMMatchSearchFormDetail&amp;P_SUBJECT_ID=");
				print(resolve("%SUBJECT_ID%"));
				print("&amp;P_FILTER_ID=");
				print(resolve("%FILTER_ID%"));
				print("\">");
				print(resolve("%FILTER_NAME%"));
				print(" (");
				print(resolve("%FILTER_DESCRIPTION%"));
				print(")");
				print("</label>");

// <label>
				print("<label>");
				// Printed as score(max), for example 7(10).
				print(resolve("%SCORE%"));
				print("(");
				print(resolve("%MAXSCORE%"));
				print(")");
				print("</label>");

// </label>

// <label>
				print("<label attrset=\"true\">");
// <attr>
				print("<attr fieldtype=\"plain\">");
				print("<par>");
				print("<td>");
				print("<style>");
				print(".graph { position: relative; /* IE");
				print("\t\t\t\t\t\t\t\t\tis dumb */ width: 200px; border: 1px");
				print("\t\t\t\t\t\t\t\t\tsolid #B1D632; padding: 2px; }");
				print("\t\t\t\t\t\t\t\t\t.graph .bar { display: block;");
				print("\t\t\t\t\t\t\t\t\tposition: relative; background:");
				print("\t\t\t\t\t\t\t\t\t#B1D632; text-align: center; color:");
				print("\t\t\t\t\t\t\t\t\t#333;");
				print("\t\t\t\t\t\t\t\t\t} .graph .bar span { position:");
				print("\t\t\t\t\t\t\t\t\tabsolute; left: 1em; }");
				print("</style>");
				print("<div class=\"graph\">");
				// The bar width is the percentage itself, so a PERCENTAGE of 75 prints width: 75%
				// and fills three quarters of the 200px graph box.
				print("<strong class=\"bar\" style=\"width: ");
				print(resolve("%PERCENTAGE%"));
				print("%;\">");
				print(resolve("%PERCENTAGE%"));
				print(" %");
				print("</strong>");
				print("</div>");
				print("</td>");
				print("</par>");
				print("</attr>");

// </attr>
				print("</label>");

// </label>
				print("</item>");
			}
			lLoop42.finish();
		
		}

// </loop>
		print("</attr>");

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


// <if>

		if  ( (COMMA + "search" + COMMA).contains(COMMA + getTarget() + COMMA ) )  {    

// <redirect>
		{
			// The popup value is URL-escaped and sent back to this dialog as P_SUBJECT_ID. The
			// next load then runs the guard query and the match query with it.
			Redirect lRedirect43 = newRedirect();
			lRedirect43.start();
			lRedirect43.append("cddid=XAMMatchSearchForm&P_SUBJECT_ID=" + resolve("%SUBJECT_ID_F%",ESCAPING.URL)+"");
			lRedirect43.finish();
		
			// Returns so that nothing after the redirect runs in this section.
			return;
		}

// </redirect>
		}

// </if>

	}	

	private final static String COMMA = ",";
	/**
	 * Position 0 is null so that nl and en match columns 1 and 2 of cTranslations; column 0 holds
	 * the key.
	 */
	private final static String[] cLanguages  = {null, "nl", "en"};
	private final static String[][] cTranslations = {
	{ "XAMMatchFunctie.sn"  , "Match functie" , "Match filter" } , 
	{ "XAMSubject.sn"  , "Persoon" , "Subject" } , 
	{ "XAMSelectSubject.sn"  , "-selecteer persoon-" , "-select subject-" } , 
	{ "Search.cmd" , "Zoek" , "Search" },
	{ "XAMForm.sn" , "Formulieren" , "Forms" },
	{ "XAMScore.sn" , "Score" , "Score" },
	{ "XAMPercentage.sn" , "Percentage" , "Percentage" }
	};
    /**
     * Row indexes into cTranslations: row 0 is the title, POPUP_A the popup label and POPUP_B the
     * empty-choice item.
     */
    private final static byte DD_TITLE = 0;
    private final static byte POPUP_A = 1;
    private final static byte POPUP_B = 2;
	private final static byte SEARCH = 3;
    private final static byte FORM = 4;
    private final static byte XAMSCORE = 5;
    private final static byte XAMPERC = 6;
}
