/*
 * Edits the name and description of one row of XAM_TARGETGROUP as a Cheyenne dialog. loadSection
 * checks the caller's role and queries the row chosen by P_TARGETGROUP_ID. dialogSection prints
 * the XML form from the result variables and the translation table. On the save target,
 * submitSection calls XAM_TARGETGROUPMODIFY, turns its P_RESULT into a RES_n target, picks a
 * message and redirects. Each section recomputes the same role check and language index itself, so
 * none depends on fields set by another.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class XAMTargetgroupEdit extends Dialog {

	/**
	 * Column index into cTranslations. Column 0 of each row holds the text key, 1 the Dutch text
	 * and 2 the English text, matching the positions "nl" and "en" hold in cLanguages.
	 */
	private int iLanguageIdx;
	/**
	 * Comma-separated list of allowed roles from the "role" annotation, reread at the start of
	 * every section; null means the dialog skips the role check.
	 */
	private String iAuthRoles;
	private static Logger log4j = Log4jUtil.createLogger();

	/**
	 * Initialize the Cheyenne dialog before first use.
	 */
	protected void initialize() {
		setLegacyMode(false);
	}

	/**
	 * Prepare data required to show dialog section.
	 */
	protected void loadSection() {
		
		
		
		//Autorisatie controle
		iAuthRoles = getAnnotation("role");
		// Wrapping both sides in commas forces a whole-entry match: with roles "admin,editor",
		// role "edit" is rejected because ",admin,editor," lacks ",edit,", while "editor" passes.
		if(iAuthRoles!=null) {
			String lRole = getRole();
			log4j.info("Current role: "+getRole());
			log4j.info("Required roles: "+iAuthRoles);
			// A missing or empty role is rejected before the list test, so an empty role can never
			// match an empty entry such as the one in "admin,,editor".
			if(lRole==null||lRole.equals(""))throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			if(!("," + iAuthRoles + ",").contains("," + lRole + ","))throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		}
		
		
		//Taal-index bepalen (voor vertalingen)
		iLanguageIdx = getLanguageIdx(cLanguages);
		{
			Assign lAssign1 = newAssign();
			lAssign1.setDefault("true");
			lAssign1.start();
			// LOCK_USERMANAGEMENT takes the value of EXTERNAL_USERMANAGEMENT, a different name,
			// while LOCK_LIB keeps its own.
			lAssign1.assign(
				"LOCK_LIB", 
				"" +  	resolve("%LOCK_LIB%",ESCAPING.NONE) +
				""
			);
			lAssign1.assign(
				"LOCK_USERMANAGEMENT", 
				"" +  	resolve("%EXTERNAL_USERMANAGEMENT%",ESCAPING.NONE) +
				""
			);			
			lAssign1.finish();
		}
		{
			Sql lSql2 = newSql();
			lSql2.setId("stmt_2");
			lSql2.start();
			// The column list is split across appends; the newline between TARGETGROUP_NAME and
			// its alias is whitespace, so the SQL stays valid. The _S aliases match the names
			// dialogSection resolves.
			lSql2.append("SELECT TARGETGROUP_ID TARGETGROUP_ID_S, TARGETGROUP_NAME\n");
			lSql2.append("TARGETGROUP_NAME_S, TARGETGROUP_DESCRIPTION TARGETGROUP_DESC_S\n");
			// The id is bound to the single ? in the WHERE clause rather than pasted into the SQL
			// text, so it needs no escaping here.
			lSql2.addParameters( resolve("%P_TARGETGROUP_ID%",ESCAPING.NONE), Sql.InOutType.IN);
			lSql2.append("FROM XAM_TARGETGROUP WHERE TARGETGROUP_ID = ?\n");
			lSql2.finish();
		}
	}

	/**
	 * Produce XML dialog definition.
	 */
	protected void dialogSection() {
		
		//Autorisatie controle
		iAuthRoles = getAnnotation("role");
		if(iAuthRoles!=null) {
			String lRole = getRole();
			log4j.info("Current role: "+getRole());
			log4j.info("Required roles: "+iAuthRoles);
			if(lRole==null||lRole.equals(""))throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			if(!("," + iAuthRoles + ",").contains("," + lRole + ","))throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		}
		
		
		//Taal-index bepalen (voor vertalingen)
		iLanguageIdx = getLanguageIdx(cLanguages);
		print("<diag" +
			" revision=\"$Revision: 1.2 $\"" +
			" klantlogo=\"");
		print(resolve("%COMM_LOGO%"));
		print("\"" +
			" id=\"");
		print(resolve("%cddid%"));
		print("\"" +
			" css=\"");
		// The inner resolve builds the variable name: if cmode resolves to "print", the stylesheet
		// comes from %print_CSS%.
		print(resolve("%"+resolve("%cmode%")+"_CSS%"));
		print("\"" +
			" user=\"");
		print(resolve("%cusername%"));
		print("\"" +
			" name=\"" + cTranslations[0][iLanguageIdx] + "\"" +
			" base=\"");
		print(resolve("%DD_PUB_BASE_URL%"));
		// A slash is appended after DD_PUB_BASE_URL, so that value is expected without a trailing
		// one.
		print("/\"" +
			" sub_base=\"");
		print(resolve("%DD_SUB_NAME%"));
		print("\">");
		print("<attrset>");
		print("" + //Button
			"<attr " +
			"fieldtype=\"submit_button\" " +
			"id=\"save\" " +
			"button_label=\"" + cTranslations[1][iLanguageIdx] + "\" " +
			"fspan=\"1\" " +
			"mode=\"bottom\"" +
			">");
		print("</attr>");
		print("" + //Button
			"<attr " +
			"fieldtype=\"hard_url_button\" " +
			"id=\"back\" " +
			"button_label=\"" + cTranslations[2][iLanguageIdx] + "\" " +
			"fspan=\"1\" " +
			"mode=\"bottom\"" +
			">");
		// The back button's link is the resolved DD_URL followed by "=XAMTargetgroupOverview",
		// leading to the overview dialog.
		print("<content>");
		print(resolve("%DD_URL%"));
		print("=XAMTargetgroupOverview");
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		print("" + //FeedbackField
			"<attr " +
			"id=\"FDBACK_OK\" " +
			"fieldtype=\"feedbackoktext\" " +
			"fspan=\"2\" " +
			"align=\"center\"" +
			">");
		// FEEDBACK_OK and FEEDBACK_ERROR arrive as URL parameters from the redirects at the end of
		// submitSection.
		print("<content>");
		print(resolve("%FEEDBACK_OK%"));
		print("</content>");
		print("</attr>");
		print("" + //FeedbackField
			"<attr " +
			"id=\"FDBACK_ERROR\" " +
			"fieldtype=\"feedbackerrortext\" " +
			"fspan=\"2\" " +
			"align=\"center\"" +
			">");
		print("<content>");
		print(resolve("%FEEDBACK_ERROR%"));
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		print("" + //Field
			"<attr " +
			"fieldtype=\"text\" " +
			"id=\"F_TARGETGROUP_NAME\" " +
			"label=\"" + cTranslations[3][iLanguageIdx] + "\" " +
			"lspan=\"1\" " +
			"fspan=\"1\" " +
			"lalign=\"right\"" +
			">");
		print("<content>");
		print(resolve("%TARGETGROUP_NAME_S%"));
		print("</content>");
		print("</attr>");
		// The hidden id round-trips as F_TARGETGROUP_ID, which submitSection passes to the
		// procedure and puts into the redirect on error.
		print("" + //Field
			"<attr " +
			"fieldtype=\"hidden\" " +
			"id=\"F_TARGETGROUP_ID\"" +
			">");
		print("<content>");
		print(resolve("%TARGETGROUP_ID_S%"));
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		print("" + //Field
			"<attr " +
			"fieldtype=\"textarea\" " +
			"cols=\"45\" " +
			"rows=\"4\" " +
			"id=\"F_TARGETGROUP_DESC\" " +
			"label=\"" + cTranslations[4][iLanguageIdx] + "\" " +
			"lspan=\"1\" " +
			"fspan=\"1\" " +
			"lalign=\"right\" " +
			"size=\"50\"" +
			">");
		print("<content>");
		print(resolve("%TARGETGROUP_DESC_S%"));
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("</diag>");
	}

	/**
	 * Perform Cheyenne target based action after submit.
	 */
	protected void submitSection() {
		
		
		//Autorisatie controle
		iAuthRoles = getAnnotation("role");
		if(iAuthRoles!=null) {
			String lRole = getRole();
			log4j.info("Current role: "+getRole());
			log4j.info("Required roles: "+iAuthRoles);
			if(lRole==null||lRole.equals(""))throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			if(!("," + iAuthRoles + ",").contains("," + lRole + ","))throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		}
		//Taal-index bepalen (voor vertalingen)
		iLanguageIdx = getLanguageIdx(cLanguages);
		// The target is matched as a whole comma-delimited entry, as in the role check.
		if(",save,".contains("," + getTarget() + ",")){
			Sql lSql27 = newSql();
			lSql27.start();
			// Parameters are added in the same order as the four placeholders: id, name,
			// description, then the OUT value stored under P_RESULT.
			lSql27.append("BEGIN /*Sla vraag op*/ XAM_TARGETGROUPMODIFY(\n");
			lSql27.addParameters(resolve("%F_TARGETGROUP_ID%",ESCAPING.NONE),	Sql.InOutType.IN);
			lSql27.addParameters(resolve("%F_TARGETGROUP_NAME%",ESCAPING.NONE),	Sql.InOutType.IN);
			lSql27.append("?, ?,\n");
			lSql27.addParameters(resolve("%F_TARGETGROUP_DESC%",ESCAPING.NONE),	Sql.InOutType.IN);	
			lSql27.addParameters("P_RESULT",	Sql.InOutType.OUT);
			lSql27.append("?, ? );"+
			" END;\n"
			);
			lSql27.finish();
		}
		if(",save,".contains("," + getTarget() + ",")){
			Assign lAssign28 = newAssign();
			// Rewrites target to "RES_" plus the procedure result, with RES_1 given as the
			// default; P_RESULT 2 yields RES_2. The blocks below test these RES_n values, so this
			// assignment must come after the call and before them.
			lAssign28.setDefault("RES_1");
			lAssign28.start();
			lAssign28.assign(
				"target", 
				"RES_" +  	resolve("%P_RESULT%",ESCAPING.NONE) +
				""
			);
			lAssign28.finish();
		}
		// RES_0 selects the saved message (row 5). RES_1 selects not saved (row 6), RES_2 values
		// too long (row 7) and RES_3 still in use (row 8). Any other result sets no MSG and
		// triggers neither redirect.
		if(",RES_0,".contains("," + getTarget() + ",")){
			Assign lAssign29 = newAssign();
			lAssign29.start();
			lAssign29.assign(
				"MSG", 
				"" +  	cTranslations[5][iLanguageIdx] + 	"" 
			);
			lAssign29.finish();
		}
		if(",RES_1,".contains("," + getTarget() + ",")){
			Assign lAssign30 = newAssign();
			lAssign30.start();
			lAssign30.assign(
				"MSG", 
				"" + cTranslations[6][iLanguageIdx] + "" 
			);
			lAssign30.finish();
		}
	
		if(",RES_2,".contains("," + getTarget() + ",")){
			Assign lAssign31 = newAssign();
			lAssign31.start();
			lAssign31.assign(
				"MSG", 
				"" +  	cTranslations[7][iLanguageIdx] + 	"" 
			);
			lAssign31.finish();
		}
		if(",RES_3,".contains("," + getTarget() + ",")){
			Assign lAssign32 = newAssign();
			lAssign32.start();
			lAssign32.assign(
				"MSG", 
				"" +  	cTranslations[8][iLanguageIdx] + 	"" 
			);
			lAssign32.finish();
		}
		// Error results reopen this dialog for the same id with the message URL-escaped. The
		// return keeps the success block from also running.
		if(",RES_1,RES_2,RES_3,".contains("," + getTarget() + ",")){
			Redirect lRedirect33 = newRedirect();
			lRedirect33.start();
			lRedirect33.append("cddid=XAMTargetgroupEdit&"+
					"P_TARGETGROUP_ID="+	resolve("%F_TARGETGROUP_ID%",ESCAPING.URL)+	"&"+
					"FEEDBACK_ERROR="+	resolve("%MSG%",ESCAPING.URL)+	"&"+
							""
			);
		
			lRedirect33.finish();
		return;
		}

		// Success goes back to the overview dialog, which receives the message as FEEDBACK_OK.
		if(",RES_0,".contains("," + getTarget() + ",")){
			Redirect lRedirect34 = newRedirect();
			lRedirect34.start();
			lRedirect34.append("cddid=XAMTargetgroupOverview&"+
					"FEEDBACK_OK="+	resolve("%MSG%",ESCAPING.URL)+	"&"+
							""
			);
			lRedirect34.finish();
			return;
		}
	}

	/** Available languages in translation table */
	private static final String[] cLanguages = {
		null, 
		"nl", 
		"en"
	};

	/** Translations for texts and components */
	private static final String[][] cTranslations = {
		{
			"XAMTargetgroupEdit.cap", 
			"Doelgroep wijzigen"
			,
			"Edit targetgroup"
		},
		{
			"Save.cmd", 
 			"Opslaan"
			, 
			"Save"
		},
		{
			"Cancel.cmd", 
			"Annuleer"
			, 
			"Cancel"
		},
		{
			"Name.sn", 
			"Naam"
			, 
			"Name"
		},
		{
			"Description.sn", 
			"Omschrijving"
			, 
			"Description"
		},
		{
			"XAM_MES_017", 
			"Doelgroep opgeslagen"
			, 
			"Doelgroep opgeslagen"
		},
		{
			"XAM_MES_018", 
 			"Fout! Doelgroep niet opgeslagen" 
			, 
			"Fout! Doelgroep niet opgeslagen"
		},
		{
			"XAM_MES_004", 
 			"Fout! Ingevoerde waarden te lang." 
			, 
			"Fout! Ingevoerde waarden te lang."
		},
		{
			"XAM_MES_019", 
  			"Fout! Doelgroep nog in gebruik" 
			, 
			"Fout! Doelgroep nog in gebruik"
		}

	};

}
