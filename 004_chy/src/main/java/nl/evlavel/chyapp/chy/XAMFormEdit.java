/*
 * Shows and saves the name, description and repeatable flag of one XAM_FORM row, picked by
 * P_FORM_ID. Each section first checks the role annotation and computes the language index.
 * loadSection also copies lock settings and selects the row under the aliases FORM_NAME_S,
 * FORM_DESCRIPTION_S and ISMULTIPLE_S, the same names dialogSection resolves to fill its XML
 * fields. On target save, submitSection calls XAM_FORMS.FORMaddedit and turns the returned code
 * into a target RES_n and a message. It then redirects: RES_0 goes to XAMFormOverview with
 * FEEDBACK_OK, and RES_1 to RES_3 come back here with FEEDBACK_ERROR.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Rows of cTranslations are read by position (0 caption to 10 still-in-use message), so inserting
 * or reordering a row shifts every label and message. Column 0 holds the key and lines up with the
 * null in cLanguages[0], which leaves index 1 for Dutch and 2 for English.
 */
public class XAMFormEdit extends Dialog {
    
  // Ondersteunde talen; de index uit getLanguageIdx is de kolom in cTranslations.
  private static final String[] cLanguages = { null, "nl", "en" };
  
  // Vertalingen per tekst: sleutel, Nederlands, Engels.
  private static final String [][] cTranslations = {
    // caption
    {  "XAMFormEdit.cap",
        "Vragenlijst wijzigen",
        "Edit form"
    },
    // save
    {
        "Save.cmd",
        "Opslaan",
        "Save"
    },
    // cancel
    {  "Cancel.cmd",
        "Annuleer",
        "Cancel"
    },   
    // Name
    {  "Name.sn",
        "Naam",
        "Name"
    },
    // validate form name
    {  "XAM_MES_006",
        "form Name moet ingevuld worden, maximaal 50 karakters",
        "form Name moet ingevuld worden, maximaal 50 karakters"
    },
    // description
    {  "Description.sn",
        "Omschrijving",
        "Description"
    },
    // ISMULTIPLE_F
    {  "XAMFormIsMultiple.sn",
        "Vragenlijst is herhaalbaar",
        "Form is repeatable"
    },
    // result ok
    {  "XAM_MES_007",
        "form succesvol opgeslagen.",
        "form succesvol opgeslagen."
    },
    // result form update error
    {  "XAM_MES_008",
        "Fout! form niet opgeslagen.",
        "Fout! form niet opgeslagen."
    },
    // result value too large error
    {  "XAM_MES_004",
        "Fout! Ingevoerde waarden te lang.",
        "Fout! Ingevoerde waarden te lang."
    },
    // result form still in use error
    {  "XAM_MES_009",
        "Fout! form nog in gebruik.",
        "Fout! form nog in gebruik."
    },      
  };
  
  /* PRIVATE DATA */
  private int iLanguageIdx;
  /**
   * Comma-separated role list from the role annotation, reread at the start of every section; null
   * skips the access check entirely.
   */
  private String iAuthRoles;
  private static Logger log4j = Log4jUtil.createLogger();
  /* INIT METHODS */
  protected void initialize() {
    setLegacyMode(false);
  }
  /* SECTION METHODS */
  protected void loadSection() {
    // Controle toegang
  	iAuthRoles = getAnnotation("role");
    // An empty or null current role is rejected before the list test, since the list test alone
    // would not catch it.
    if (iAuthRoles != null) {
		  String lRole = getRole();
		  log4j.info("Current role: " + getRole());
		  log4j.info("Required roles: " + iAuthRoles);
		  if (lRole == null || lRole.equals(""))
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");		
		  // Both sides are wrapped in commas so that only whole entries match: with roles
		  // "admin,editor", role "editor" finds ",editor," and passes, while "edit" finds no
		  // ",edit," and throws.
		  if(!("," + iAuthRoles + ",").contains("," + lRole + ","))
			  throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
	  }
 
    // Bereken het language index
    iLanguageIdx = getLanguageIdx(cLanguages);
    // Copies LOCK_LIB and EXTERNAL_USERMANAGEMENT into the variables LOCK_LIB and
    // LOCK_USERMANAGEMENT, with "true" passed as the Assign default.
    Assign fnLockAssign = newAssign();
    fnLockAssign.setDefault("true");
    fnLockAssign.start();
    fnLockAssign.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%", ESCAPING.NONE) + "");
    fnLockAssign.assign("LOCK_USERMANAGEMENT", "" + resolve("%EXTERNAL_USERMANAGEMENT%", ESCAPING.NONE) + "");
    fnLockAssign.finish();
    // Statement stmt_4 renames the columns with an _S suffix; dialogSection resolves exactly those
    // names, so renaming an alias here empties the matching field.
    Sql SQL_Sql_4 = newSql();
    SQL_Sql_4.setId("stmt_4");
    SQL_Sql_4.start();
    SQL_Sql_4.append("/*Haal vragenlijstgegevens*/ SELECT FORM_ID" + " " + "FORM_ID_S,"  + " " + "FORM_NAME" + "\n");
    SQL_Sql_4.append("FORM_NAME_S,"  + " " + "FORM_DESCRIPTION" + " " + "FORM_DESCRIPTION_S,"  + "\n");
    SQL_Sql_4.append("FORM_ISMULTIPLE" + " " + "ISMULTIPLE_S FROM XAM_FORM WHERE FORM_ID" + " " + "=" + "\n");
    // The parameter is registered just before its "?" is appended, and it is not escaped because
    // it travels as a bind value rather than as SQL text.
    SQL_Sql_4.addParameters(resolve( "%P_FORM_ID%", ESCAPING.NONE), Sql.InOutType.IN);
    SQL_Sql_4.append("?" + "\n");
    SQL_Sql_4.finish();
  }
  protected void dialogSection() {
    // Controle toegang
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null) {
        String lRole = getRole();
        log4j.info("Current role: " + getRole());
        log4j.info("Required roles: " + iAuthRoles);
        if (lRole == null || lRole.equals(""))
              throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
        if(!("," + iAuthRoles + ",").contains("," + lRole + ","))
              throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
    }
  
    // Bereken het language index
    iLanguageIdx = getLanguageIdx(cLanguages);
    // The caption comes from row 0, and the following prints fill in the remaining header
    // attributes one by one.
    print("<diag revision=\"$Revision: 1.3 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" klantlogo=\"");{
      print(resolve("%COMM_LOGO%"));
      print("\" id=\"");
      print(resolve("%cddid%"));
      print("\" css=\"");
      // Resolves twice: if %cmode% gives "abc", the stylesheet value is taken from %abc_CSS%.
      print(resolve("%" + resolve("%cmode%")+ "_CSS%"));
      print("\" user=\"");
      print(resolve("%cusername%"));
      print("\" base=\"");
      print(resolve("%DD_PUB_BASE_URL%"));
      print("/");
      print("\" sub_base=\"");
      print(resolve("%DD_SUB_NAME%"));
      print("\">");
      print("<attrset>");
      // The id "save" is the target that submitSection tests before calling the procedure.
      print("<attr fieldtype=\"submit_button\"" + " " + "id=\"save\"" + " " + "button_label=\"" + cTranslations[1][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">");
      print("</attr>");
      // The back button links to XAMFormOverview without saving.
      print("<attr fieldtype=\"hard_url_button\"" + " " + "id=\"back\"" + " " + "button_label=\"" + cTranslations[2][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">");
      {
        print("<content>");
        print(resolve("%DD_URL%"));
        print("=XAMFormOverview");
        print("</content>");
      }
      print("</attr>");
      print("</attrset>");
      print("<attrset>");
      // FEEDBACK_OK and FEEDBACK_ERROR arrive as URL parameters from the redirects at the end of
      // submitSection.
      print("<attr id=\"FDBACK_OK\"" + " " + "fieldtype=\"feedbackoktext\" fspan=\"1\" align=\"center\">");
      {
        print("<content>");
        print(resolve("%FEEDBACK_OK%"));
        print("</content>");
      }
      print("</attr>");
      print("<attr id=\"FDBACK_ERROR\"" + " " + "fieldtype=\"feedbackerrortext\" fspan=\"1\" align=\"center\">");
      {
        print("<content>");
        print(resolve("%FEEDBACK_ERROR%"));
        print("</content>");
      }
      print("</attr>");
      print("</attrset>");
      print("<attrset>");
      // The length|1|50 rule matches the wording of message XAM_MES_006 in row 4.
      print("<attr fieldtype=\"text\" id=\"FORM_NAME_F\"" + " " + "label=\"" + cTranslations[3][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" lalign=\"right\" validate=\"length|1|50\"" + " " + "errortext=\"" + cTranslations[4][iLanguageIdx] + "\">");{
        print("<content>");
        print(resolve("%FORM_NAME_S%"));
        print("</content>");
      }
      print("</attr>");
      // Carries P_FORM_ID through the form, because submitSection reads the id only from
      // FORM_ID_F.
      print("<attr fieldtype=\"hidden\" id=\"FORM_ID_F\">");
      {
        print("<content>");
        print(resolve("%P_FORM_ID%"));
        print("</content>");
      }
      print("</attr>");
      print("</attrset>");
      print("<attrset>");
      print("<attr" + " " + "fieldtype=\"textarea\"" + " " + "cols=\"45\" rows=\"4\" id=\"DESCRIPTION_F\"" + " " + "label=\"" + cTranslations[5][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" lalign=\"right\" size=\"50\">");
      {
        print("<content>");
        print(resolve("%FORM_DESCRIPTION_S%"));
        print("</content>");
      }
      print("</attr>");
      print("</attrset>");
      print("<attrset>");
      print("<attr fieldtype=\"checkbox\" id=\"ISMULTIPLE_F\"" + " " + "label=\"" + cTranslations[6][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" lalign=\"right\">");{
        // A checked box submits 1; submitSection wraps the value in nvl(?,0), so an unchecked,
        // null value is stored as 0.
        print("<item value=\"1\" label=\"Herhaalbaar\">");
        print("</item>");
        print("<content>");
        print(resolve("%ISMULTIPLE_S%"));
        print("</content>");
      }
      print("</attr>");
      print("</attrset>");
    }
    print("</diag>");
  }
  /**
   * The save call must run before the result mapping, since the mapping reads P_RESULT, which the
   * procedure fills.
   */
  protected void submitSection() {
    // Controle toegang
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null) {
    	String lRole = getRole();
    	log4j.info("Current role: " + getRole());
    	log4j.info("Required roles: " + iAuthRoles);
    	if (lRole == null || lRole.equals(""))
    		throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
    	if(!("," + iAuthRoles + ",").contains("," + lRole + ","))
    		throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
    }
  
    // Bereken het language index
    iLanguageIdx = getLanguageIdx(cLanguages);
    // Vragenlijst opslaan; resultaatcode komt in P_RESULT
    if (("," + ("save") + ",").contains("," + getTarget() + ","))
    {
      // The binds follow the placeholder order of the PL/SQL call: id, name, description, multiple
      // flag, then the OUT result. The fifth argument is a literal null and has no bind.
      Sql SQL_Sql_2 = newSql();
      SQL_Sql_2.start();
      SQL_Sql_2.addParameters(resolve( "%FORM_ID_F%", ESCAPING.NONE), Sql.InOutType.IN);
      SQL_Sql_2.addParameters(resolve( "%FORM_NAME_F%", ESCAPING.NONE), Sql.InOutType.IN);
      SQL_Sql_2.append("BEGIN XAM_FORMS.FORMaddedit(" + " " + "?,"  + " " + "?," + "\n");
      SQL_Sql_2.addParameters(resolve( "%DESCRIPTION_F%", ESCAPING.NONE), Sql.InOutType.IN);
      SQL_Sql_2.addParameters(resolve( "%ISMULTIPLE_F%", ESCAPING.NONE), Sql.InOutType.IN);
      // The OUT parameter is named P_RESULT, which the next block resolves as %P_RESULT%.
      SQL_Sql_2.addParameters("P_RESULT",Sql.InOutType.OUT);
      SQL_Sql_2.append("?," + " " + "nvl(?," + "0),"  + " " + "null,"  + " " + "?" + " " + ");" + " " + "END;" + "\n");
      SQL_Sql_2.finish();
    }
    // Doel bepalen op basis van de resultaatcode
    if (("," + ("save") + ",").contains("," + getTarget() + ","))
    {
      Assign fnTargetAssign = newAssign();
      // With result 2 the target becomes "RES_2"; "RES_1" is given as the default value.
      fnTargetAssign.setDefault("RES_1");
      fnTargetAssign.start();
      fnTargetAssign.assign("target", "RES_" + resolve("%P_RESULT%", ESCAPING.NONE) + "");
      fnTargetAssign.finish();
    }
    // Each RES_n selects one message row: RES_0 row 7, RES_1 row 8, RES_2 row 9, RES_3 row 10.
    if (("," + ("RES_0") + ",").contains("," + getTarget() + ","))
    {
      Assign fnMsgAssign0 = newAssign();
      fnMsgAssign0.start();
      fnMsgAssign0.assign("MSG", "" + cTranslations[7][iLanguageIdx] + "");
      fnMsgAssign0.finish();
    }
    if (("," + ("RES_1") + ",").contains("," + getTarget() + ","))
    {
      Assign fnMsgAssign1 = newAssign();
      fnMsgAssign1.start();
      fnMsgAssign1.assign("MSG", "" + cTranslations[8][iLanguageIdx] + "");
      fnMsgAssign1.finish();
    }
    if (("," + ("RES_2") + ",").contains("," + getTarget() + ","))
    {
      Assign fnMsgAssign2 = newAssign();
      fnMsgAssign2.start();
      fnMsgAssign2.assign("MSG", "" + cTranslations[9][iLanguageIdx] + "");
      fnMsgAssign2.finish();
    }
    if (("," + ("RES_3") + ",").contains("," + getTarget() + ","))
    {
      Assign fnMsgAssign3 = newAssign();
      fnMsgAssign3.start();
      fnMsgAssign3.assign("MSG", "" + cTranslations[10][iLanguageIdx] + "");
      fnMsgAssign3.finish();
    }
    // Any of the three error targets matches here, because each is tested as a whole
    // comma-delimited entry.
    if (("," + ("RES_1,RES_2,RES_3") + ",").contains("," + getTarget() + ","))
    {
      // terug naar pagina
      Redirect ACTIE_Redirect = newRedirect();
      ACTIE_Redirect.start();
      // URL escaping is needed because MSG contains spaces and punctuation. The form id is passed
      // back so that loadSection reloads the same row.
      ACTIE_Redirect.append("cddid=XAMFormEdit" + "&" + "P_FORM_ID=" + resolve( "%FORM_ID_F%", ESCAPING.URL) + "&" + "FEEDBACK_ERROR=" + resolve( "%MSG%", ESCAPING.URL) + "&");
      ACTIE_Redirect.finish();
      // Returning ends the section, so after an error redirect the RES_0 branch below is never
      // reached.
      return;
    }
    if (("," + ("RES_0") + ",").contains("," + getTarget() + ","))
    {
      Redirect ACTIE_Redirect = newRedirect();
      ACTIE_Redirect.start();
      // A successful save leaves this dialog and puts its message in FEEDBACK_OK of the overview.
      ACTIE_Redirect.append("cddid=XAMFormOverview" + "&" + "FEEDBACK_OK=" + resolve( "%MSG%", ESCAPING.URL) + "&");
      ACTIE_Redirect.finish();
      return;
    }
  }
}
