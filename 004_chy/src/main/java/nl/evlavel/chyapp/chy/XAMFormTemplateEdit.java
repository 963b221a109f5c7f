/*
 * A dialog for editing one form template, built from three section methods of the Dialog base
 * class. loadSection reads the template row for P_FORM_ID and exposes its columns as FORM_ID_S,
 * FORM_NAME_S and FORM_DESCRIPTION_S. dialogSection prints an XML screen that shows those values
 * in editable fields. submitSection passes the edited fields to a stored procedure and turns its
 * numeric result into a message and a redirect. Each section first runs the same role check and
 * recomputes iLanguageIdx, which picks the cTranslations column used for labels and messages.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class XAMFormTemplateEdit extends Dialog
{
	/**
	 * Column index into cTranslations; it is set again at the start of each section, so no section
	 * relies on another having set it.
	 */
	private int iLanguageIdx;
	/**
	 * Comma-separated roles from the "role" annotation; when it is null the role check is skipped.
	 */
	private String iAuthRoles;
	private static Logger log4j = Log4jUtil.createLogger();

	protected void initialize ()
	{
		setLegacyMode(false);	
	}

	protected void loadSection()
	{
 		// An empty or missing current role fails first. Otherwise both sides are wrapped in commas
 		// so only whole entries match: required "admin,editor" accepts "editor" but rejects
 		// "edit", since ",admin,editor," does not contain ",edit,".
 		iAuthRoles = getAnnotation( "role" );
 		
 		if( iAuthRoles != null ){
 		  String lRole = getRole();
 		  log4j.info( "Current role: "+getRole() );
 		  log4j.info( "Required roles: "+iAuthRoles );
 		  if( lRole == null || lRole.equals( "" ))
 		    throw new CheyenneAuthorizationException( "Unauthorized for this dialogue. No active role found..." );
 		  if( !(","+iAuthRoles+",").contains( ","+lRole+",") )
 		    throw new CheyenneAuthorizationException( "Unauthorized for this dialogue" );
 		}

 		iLanguageIdx = getLanguageIdx(cLanguages);
		Assign l1Asn = newAssign();
		l1Asn.setDefault("true");
		l1Asn.start();
		// Stores the resolved values as LOCK_LIB and LOCK_USERMANAGEMENT; no other code in this
		// class reads them.
		l1Asn.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%", ESCAPING.NONE) + "");
		l1Asn.assign("LOCK_USERMANAGEMENT", "" + resolve("%EXTERNAL_USERMANAGEMENT%", ESCAPING.NONE) + "");
		l1Asn.finish();

		Sql l4Sql = newSql();
		l4Sql.setId("stmt_4");
		l4Sql.start();
		// The column aliases become the %FORM_NAME_S%-style variables that dialogSection prints;
		// the single placeholder is bound to P_FORM_ID, the template being edited.
		l4Sql.append("/*Haal vragenlijstgegevens*/ SELECT FORM_TEMPLATE_ID FORM_ID_S,\n");
		l4Sql.append("FORM_TEMPLATE_NAME FORM_NAME_S, FORM_TEMPLATE_DESCRIPTION\n");
		l4Sql.append("FORM_DESCRIPTION_S FROM XAM_FORM_TEMPLATE WHERE FORM_TEMPLATE_ID\n");
		l4Sql.addParameters(resolve("%P_FORM_ID%", ESCAPING.NONE), Sql.InOutType.IN);
		l4Sql.append("= ?\n");
		l4Sql.finish();		
	}

	protected void dialogSection()
	{
 		// Same role check as in loadSection, applied separately in this section.
 		iAuthRoles = getAnnotation( "role" );
 		
 		if( iAuthRoles != null ){
 		  String lRole = getRole();
 		  log4j.info( "Current role: "+getRole() );
 		  log4j.info( "Required roles: "+iAuthRoles );
 		  if( lRole == null || lRole.equals( "" ))
 		    throw new CheyenneAuthorizationException( "Unauthorized for this dialogue. No active role found..." );
 		  if( !(","+iAuthRoles+",").contains( ","+lRole+",") )
 		    throw new CheyenneAuthorizationException( "Unauthorized for this dialogue" );
 		}

 		iLanguageIdx = getLanguageIdx(cLanguages);
		print("<diag revision=\"$Revision: 1.2 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" klantlogo=\"");
		print(resolve("%COMM_LOGO%"));
		print("\" id=\"");
		print(resolve("%cddid%"));
		print("\" css=\"");
		// The CSS variable name is built at runtime: if cmode resolves to ADMIN, this resolves
		// %ADMIN_CSS%.
		print(resolve("%" + resolve("%cmode%") + "_CSS%"));
		print("\" user=\"");
		print(resolve("%cusername%"));
		print("\" base=\"");
		print(resolve("%DD_PUB_BASE_URL%"));
		print("/\" sub_base=\"");
		print(resolve("%DD_SUB_NAME%"));
		print("\">");
		print("<attrset>");
		print("<attr fieldtype=\"submit_button\" id=\"save\" button_label=\"" + cTranslations[1][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">");
		print("</attr>");
		print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" + cTranslations[2][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">");
		print("<content>");
		print(resolve("%DD_URL%"));
		print("=XAMFormTemplateOverview");
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		print("<attr id=\"FDBACK_OK\" fieldtype=\"feedbackoktext\" fspan=\"2\" align=\"center\">");
		print("<content>");
		print(resolve("%FEEDBACK_OK%"));
		print("</content>");
		print("</attr>");
		print("<attr id=\"FDBACK_ERROR\" fieldtype=\"feedbackerrortext\" fspan=\"2\" align=\"center\">");
		print("<content>");
		print(resolve("%FEEDBACK_ERROR%"));
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		// validate length|1|50 enforces the 1 to 50 character limit that the errortext from row 4
		// describes.
		print("<attr fieldtype=\"text\" id=\"FORM_NAME_F\" label=\"" + cTranslations[3][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" lalign=\"right\" validate=\"length|1|50\" errortext=\"" + cTranslations[4][iLanguageIdx] + "\">");
		print("<content>");
		print(resolve("%FORM_NAME_S%"));
		print("</content>");
		print("</attr>");
		// The hidden FORM_ID_F carries P_FORM_ID into the submit, where it is the key passed to
		// the procedure and is put back into the error redirect.
		print("<attr fieldtype=\"hidden\" id=\"FORM_ID_F\">");
		print("<content>");
		print(resolve("%P_FORM_ID%"));
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		print("<attr fieldtype=\"textarea\" cols=\"45\" rows=\"4\" id=\"DESCRIPTION_F\" label=\"" + cTranslations[5][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" lalign=\"right\" size=\"50\">");
		print("<content>");
		print(resolve("%FORM_DESCRIPTION_S%"));
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("</diag>");
	}

	protected void submitSection()
	{
 		iAuthRoles = getAnnotation( "role" );
 		
 		if( iAuthRoles != null ){
 		  String lRole = getRole();
 		  log4j.info( "Current role: "+getRole() );
 		  log4j.info( "Required roles: "+iAuthRoles );
 		  if( lRole == null || lRole.equals( "" ))
 		    throw new CheyenneAuthorizationException( "Unauthorized for this dialogue. No active role found..." );
 		  if( !(","+iAuthRoles+",").contains( ","+lRole+",") )
 		    throw new CheyenneAuthorizationException( "Unauthorized for this dialogue" );
 		}

 		iLanguageIdx = getLanguageIdx(cLanguages);
		// Only the save target runs the update; any other target skips to the RES_ checks, and
		// none of them match.
		if (",save,".contains("," + getTarget() + ","))
		{
			Sql l27Sql = newSql();
			l27Sql.start();
			// The five addParameters calls follow the order of the five placeholders in the call
			// text; the last one receives P_RESULT as an output.
			l27Sql.addParameters(resolve("%FORM_ID_F%", ESCAPING.NONE), Sql.InOutType.IN);
			l27Sql.addParameters(resolve("%FORM_NAME_F%", ESCAPING.NONE), Sql.InOutType.IN);
			l27Sql.append("BEGIN XAM_FORM_TEMPLATEMODIFY( ?, ?,\n");
			l27Sql.addParameters(resolve("%DESCRIPTION_F%", ESCAPING.NONE), Sql.InOutType.IN);
			l27Sql.addParameters(resolve("%ISMULTIPLE_F%", ESCAPING.NONE), Sql.InOutType.IN);
			l27Sql.addParameters("P_RESULT", Sql.InOutType.OUT);
			l27Sql.append("?, ?, ? ); END;\n");
			l27Sql.finish();
		}
		if (",save,".contains("," + getTarget() + ","))
		{
			// Rewrites target to RES_ plus the procedure result, so a result of 2 gives RES_2; the
			// default RES_1 selects the generic not-saved message.
			Assign l28Asn = newAssign();
			l28Asn.setDefault("RES_1");
			l28Asn.start();
			l28Asn.assign("target", "RES_" + resolve("%P_RESULT%", ESCAPING.NONE) + "");
			l28Asn.finish();
		}
		// Each RES_ value picks one translated message: 0 saved, 1 not saved, 2 values too long, 3
		// form still in use.
		if (",RES_0,".contains("," + getTarget() + ","))
		{
			Assign l29Asn = newAssign();
			l29Asn.start();
			l29Asn.assign("MSG", "" + cTranslations[6][iLanguageIdx] + "");
			l29Asn.finish();
		}
		if (",RES_1,".contains("," + getTarget() + ","))
		{
			Assign l30Asn = newAssign();
			l30Asn.start();
			l30Asn.assign("MSG", "" + cTranslations[7][iLanguageIdx] + "");
			l30Asn.finish();
		}
		if (",RES_2,".contains("," + getTarget() + ","))
		{
			Assign l31Asn = newAssign();
			l31Asn.start();
			l31Asn.assign("MSG", "" + cTranslations[8][iLanguageIdx] + "");
			l31Asn.finish();
		}
		if (",RES_3,".contains("," + getTarget() + ","))
		{
			Assign l32Asn = newAssign();
			l32Asn.start();
			l32Asn.assign("MSG", "" + cTranslations[9][iLanguageIdx] + "");
			l32Asn.finish();
		}
		// Failures return to this dialog with the same form id and the message as FEEDBACK_ERROR,
		// which dialogSection shows. URL escaping keeps spaces and punctuation in the message from
		// breaking the query string. A result outside 0 to 3 matches neither redirect, and the
		// method ends without one.
		if (",RES_1,RES_2,RES_3,".contains("," + getTarget() + ","))
		{
			Redirect l33Rdr = newRedirect();
			l33Rdr.start();
			l33Rdr.append("cddid=XAMFormTemplateEdit&P_FORM_ID=" + resolve("%FORM_ID_F%", ESCAPING.URL) + "&FEEDBACK_ERROR=" + resolve("%MSG%", ESCAPING.URL) + "&");
			l33Rdr.finish();
			return;
		}
		if (",RES_0,".contains("," + getTarget() + ","))
		{
			Redirect l34Rdr = newRedirect();
			l34Rdr.start();
			// On success the overview is opened with the message as FEEDBACK_OK.
			l34Rdr.append("cddid=XAMFormTemplateOverview&FEEDBACK_OK=" + resolve("%MSG%", ESCAPING.URL) + "&");
			l34Rdr.finish();
			return;
		}
	}

	/**
	 * Index 0 is null, lining up with the key column of cTranslations, so "nl" selects column 1
	 * and "en" selects column 2.
	 */
	private static final String[] cLanguages = 
	{
		null,
		"nl",
		"en"
	};
	/**
	 * Each row holds one text: a key in column 0, then Dutch, then English. Rows are addressed by
	 * fixed index, so reordering rows changes which text appears where.
	 */
	private static final String[][] cTranslations = 
	{
		{
			"XAMFormEdit.cap",
			"Vragenlijst wijzigen",
			"Edit form"
		},
		{
			"Save.cmd",
			"Opslaan",
			"Save"
		},
		{
			"Cancel.cmd",
			"Annuleer",
			"Cancel"
		},
		{
			"Name.sn",
			"Naam",
			"Name"
		},
		{
			"XAM_MES_006",
			"form Name moet ingevuld worden, maximaal 50 karakters",
			"form Name moet ingevuld worden, maximaal 50 karakters"
		},
		{
			"Description.sn",
			"Omschrijving",
			"Description"
		},
		{
			"XAM_MES_007",
			"form succesvol opgeslagen.",
			"form succesvol opgeslagen."
		},
		{
			"XAM_MES_008",
			"Fout! form niet opgeslagen.",
			"Fout! form niet opgeslagen."
		},
		{
			"XAM_MES_004",
			"Fout! Ingevoerde waarden te lang.",
			"Fout! Ingevoerde waarden te lang."
		},
		{
			"XAM_MES_009",
			"Fout! form nog in gebruik.",
			"Fout! form nog in gebruik."
		}
	};
}
