/*
 * Renders and processes a form for adding a new question form within a library domain, built on
 * the Dialog engine's load, dialog and submit sections. loadSection reads the LOCK_LIB and
 * EXTERNAL_USERMANAGEMENT settings and defines the query stmt_8, which lists the organisation's
 * domains and which dialogSection loops over by that id while printing the XML dialog markup.
 * submitSection stores the entered values through a PL/SQL call and turns its numeric result into
 * a RES_n target. It then redirects either back to this dialog with an error message, or on to
 * XAMFormQuestion with the new form id. Each section repeats the same role check and language
 * lookup before doing anything else.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class XAMFormAdd extends nl.evlavel.cheyenne.engine.Dialog {
  //------------------- private member data -----------------------------

  /** Index of the selected language */
  private int iLanguageIdx;

  /** List of authorized roles for this dialogue, comma separated. */
  private String iAuthRoles;

  //------------------- (inherited) abstract method implementations -----

  /** initialization */
  protected void initialize() {
    setLegacyMode(false);
  } // initialize()

  protected void loadSection() {
    // Check the roles
    iAuthRoles=getAnnotation("role");
    // Without a "role" annotation no check happens at all, so any caller, even one with no active
    // role, passes.
    if(iAuthRoles!=null) {
      String lRole=getRole();
      log4j.info("Current role: "+getRole());
      log4j.info("Required roles: "+iAuthRoles);
      if(lRole==null || lRole.equals(""))
        throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      // Wrapping both sides in commas makes this a whole-entry match: roles "admin,editor" give
      // ",admin,editor,", which contains ",editor," but not ",edit,", so a role that is only a
      // prefix of an allowed role is rejected.
      if(!(","+iAuthRoles+",").contains(","+lRole+","))
        throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue");
    }

    // Determine language
    iLanguageIdx=getLanguageIdx(cLanguages);
    // Assignt lock_lib
    Assign lAssign1=newAssign();
    // The assign block is given "true" as its default value before the two settings are copied
    // into LOCK_LIB and LOCK_USERMANAGEMENT.
    lAssign1.setDefault("true");
    lAssign1.start();
    lAssign1.assign("LOCK_LIB",""+resolve("%LOCK_LIB%",Dialog.ESCAPING.NONE)+"");
    lAssign1.assign("LOCK_USERMANAGEMENT",""+resolve("%EXTERNAL_USERMANAGEMENT%",Dialog.ESCAPING.NONE)+"");
    lAssign1.finish();
    // Create stmt_4 sql
    Sql lSql2=newSql();
    lSql2.setId("stmt_4");
    lSql2.start();
    // The single IN parameter binds to the ? below, so this query yields its one row, with TARGET
    // set to 'LIB_DOMAIN', only when LOCK_LIB resolves to the string 'false'; otherwise it returns
    // no rows.
    lSql2.addParameters(resolve("%LOCK_LIB%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    lSql2.append("SELECT 'LIB_DOMAIN' \"TARGET\" FROM DUAL WHERE ? =\n");
    lSql2.append("'false'\n");
    lSql2.finish();
    Assign lAssign3=newAssign();
    lAssign3.start();
    // Copies the TARGET column from stmt_4 into both target and DD_DIAG_MODE, so the dialog's
    // target follows whether the library is locked.
    lAssign3.assign("target",""+resolve("%TARGET%",Dialog.ESCAPING.NONE)+"");
    lAssign3.assign("DD_DIAG_MODE",""+resolve("%TARGET%",Dialog.ESCAPING.NONE)+"");
    lAssign3.finish();
    // Create stmt_8 sql
    Sql lSql4=newSql();
    // The id "stmt_8" is how the domain loop in dialogSection finds this result set, so renaming
    // it here means renaming it there too.
    lSql4.setId("stmt_8");
    lSql4.start();
    lSql4.append("SELECT LIB_DOMAIN_ID DOMAIN_ID_S, LIB_DOMAIN_NAME DOMAIN_NAME_S,\n");
    lSql4.append("LIB_VERSION DOMAIN_VERSION_S FROM XAM_LIB_DOMAIN WHERE\n");
    // Parameters bind to placeholders in the order they are added, so this organisation value
    // fills the one ? in the WHERE clause that follows.
    lSql4.addParameters(resolve("%XAM_ORGANISATION%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    lSql4.append("LIB_ORGANISATION = ? ORDER BY LIB_DOMAIN_NAME\n");
    lSql4.finish();
  } // loadSection()

  protected void dialogSection() {
    // Check the roles
    iAuthRoles=getAnnotation("role");
    if(iAuthRoles!=null) {
      String lRole=getRole();
      log4j.info("Current role: "+getRole());
      log4j.info("Required roles: "+iAuthRoles);
      if(lRole==null || lRole.equals(""))
        throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      if(!(","+iAuthRoles+",").contains(","+lRole+","))
        throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue");
    }

    // Determine language
    iLanguageIdx=getLanguageIdx(cLanguages);

    // cTranslations rows are indexed by message and columns by language index; column 0 holds the
    // translation code itself, while 1 and 2 hold the texts matching "nl" and "en" in cLanguages.
    print("<diag revision=\"$Revision: 1.4 $\" name=\"" +
          cTranslations[0][iLanguageIdx] +
          "\" klantlogo=\"");
    print(resolve("%COMM_LOGO%"));
    print("\" id=\"");
    print(resolve("%cddid%"));
    print("\" css=\"");
    // Resolves in two steps: if %cmode% gives "DARK", the outer lookup becomes %DARK_CSS%, so each
    // mode needs its own *_CSS setting.
    print(resolve("%"+resolve("%cmode%") + "_CSS%"));
    print("\" user=\"");
    print(resolve("%cusername%"));
    print("\" base=\"");
    print(resolve("%DD_PUB_BASE_URL%"));
    print("/\" sub_base=\"");
    print(resolve("%DD_SUB_NAME%"));
    print("\">");
    print("<attrset>");
    print("<attr fieldtype=\"submit_button\" id=\"save\" button_label=\"" +
          cTranslations[1][iLanguageIdx] + "\"" +
          " fspan=\"1\" mode=\"bottom\">");
    print("</attr>");
    print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" +
          cTranslations[2][iLanguageIdx] + "\"" +
          " fspan=\"1\" mode=\"bottom\">");
    print("<content>");
    print(resolve("%DD_URL%"));
    print("=XAMFormStart"   );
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
    print("<attr id=\"F_DOMAIN_ID\" fieldtype=\"popup\" lalign=\"right\" label=\"" +
          cTranslations[3][iLanguageIdx] + "\"" +
          " lspan=\"1\" fspan=\"1\" lock=\"");
    // The popup's lock attribute carries the LOCK_LIB setting assigned in loadSection.
    print(resolve("%LOCK_LIB%"));
    print("\">");
    // Domain_Loop Loop
    Loop lLoop21=newLoop();
    // Iterates the rows of stmt_8, one popup item per domain, in the domain-name order set by that
    // query.
    lLoop21.setOver("stmt_8");
    lLoop21.start();
    while (lLoop21.isTrue()) {
      print("<item value=\"");
      print(resolve("%DOMAIN_ID_S%"));
      print("\" label=\"");
      print(resolve("%DOMAIN_NAME_S%"));
      // Item labels combine name and version, e.g. domain "Intake" at version 3 shows as
      // "Intake(v3)".
      print("(v");
      print(resolve("%DOMAIN_VERSION_S%"));
      print(")\">");
      print("</item>");
    }
    lLoop21.finish();
    print("<content>");
    print(resolve("%P_DOMAIN_ID%"));
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    // The length|1|50 rule requires a name of 1 to 50 characters; errortext row 5 is the message
    // shown when that rule fails.
    print("<attr fieldtype=\"text\" id=\"FORM_NAME_F\" label=\"" +
          cTranslations[4][iLanguageIdx] + "\"" +
          " lspan=\"1\" fspan=\"1\" lalign=\"right\" validate=\"length|1|50\" errortext=\"" +
          cTranslations[5][iLanguageIdx] + "\">");
    print("<content>");
    print(resolve("%P_NAME%"));
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr fieldtype=\"textarea\" cols=\"45\" rows=\"4\" id=\"DESCRIPTION_F\" label=\"" +
          cTranslations[6][iLanguageIdx] + "\"" +
          " lspan=\"1\" fspan=\"1\" lalign=\"right\" size=\"50\">");
    print("<content>");
    print(resolve("%P_DESCRIPTION%"));
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr fieldtype=\"checkbox\" id=\"ISMULTIPLE_F\" label=\"" +
          cTranslations[7][iLanguageIdx] + "\"" +
          " lspan=\"1\" fspan=\"1\" lalign=\"right\">");
    // The checkbox's only item submits "1" when ticked, which becomes ISMULTIPLE_F in
    // submitSection.
    print("<item value=\"1\" label=\"\">");
    print("</item>");
    print("<content>");
    print(resolve("%P_ISMULTIPLE%"));
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("</diag>");
  } // dialogSection()

  protected void submitSection() {
    // Check the roles
    iAuthRoles=getAnnotation("role");
    if(iAuthRoles!=null) {
      String lRole=getRole();
      log4j.info("Current role: "+getRole());
      log4j.info("Required roles: "+iAuthRoles);
      if(lRole==null || lRole.equals(""))
        throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      if(!(","+iAuthRoles+",").contains(","+lRole+","))
        throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue");
    }

    // Determine language
    iLanguageIdx=getLanguageIdx(cLanguages);

    // Use the session domain when set, otherwise the selected one
    if(resolve("%SESS_LIB_DOMAIN_ID%").equals("")) {
      Assign lAssign37=newAssign();
      lAssign37.start();
      lAssign37.assign("X_DOMAIN_ID",""+resolve("%F_DOMAIN_ID%",Dialog.ESCAPING.NONE)+"");
      lAssign37.finish();
    }
    else {
      Assign lAssign38=newAssign();
      lAssign38.start();
      lAssign38.assign("X_DOMAIN_ID",""+resolve("%SESS_LIB_DOMAIN_ID%",Dialog.ESCAPING.NONE)+"");
      lAssign38.finish();
    }
    // Only the "save" target stores anything; any other target skips the call and falls through
    // the RES_n checks below.
    if(",save,".contains(","+getTarget()+",")) {
      Sql lSql39=newSql();
      lSql39.start();
      lSql39.append("BEGIN\n");
      // The OUT and IN parameters are added in exactly the order of the six placeholders in the
      // formaddedit call: new id, name, description, repeatable flag, domain, result code.
      lSql39.addParameters("P_NEW_ID",Sql.InOutType.OUT);
      lSql39.addParameters(resolve("%FORM_NAME_F%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
      lSql39.addParameters(resolve("%DESCRIPTION_F%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
      lSql39.addParameters(resolve("%ISMULTIPLE_F%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
      lSql39.addParameters(resolve("%X_DOMAIN_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
      lSql39.addParameters("P_RESULT",Sql.InOutType.OUT);
      // nvl turns a null flag into 0, so an unticked checkbox is stored as 0 rather than null.
      lSql39.append("XAM_FORMS.formaddedit( ?, ?, ?, nvl(?,0), ?, ? );\n");
      lSql39.append("END;\n");
      lSql39.finish();
    }
    if(",save,".contains(","+getTarget()+",")) {
      Assign lAssign40=newAssign();
      // The new target is built from the procedure's result code: P_RESULT 2 gives "RES_2".
      // "RES_1" is set as the block's default value, which matches the generic not-saved message.
      lAssign40.setDefault("RES_1");
      lAssign40.start();
      lAssign40.assign("target","RES_"+resolve("%P_RESULT%",Dialog.ESCAPING.NONE)+"");
      lAssign40.finish();
    }
    // The RES_n checks that follow compare getTarget() with the value just assigned, so these
    // branches depend on that assignment having taken effect.
    if(",RES_0,".contains(","+getTarget()+",")) {
      Assign lAssign41=newAssign();
      lAssign41.start();
      lAssign41.assign("MSG",""+cTranslations[8][iLanguageIdx]+"");
      lAssign41.finish();
    }
    if(",RES_1,".contains(","+getTarget()+",")) {
      Assign lAssign42=newAssign();
      lAssign42.start();
      lAssign42.assign("MSG",""+cTranslations[9][iLanguageIdx]+"");
      lAssign42.finish();
    }
    if(",RES_2,".contains(","+getTarget()+",")) {
      Assign lAssign43=newAssign();
      lAssign43.start();
      lAssign43.assign("MSG",""+cTranslations[10][iLanguageIdx]+"");
      lAssign43.finish();
    }
    if(",RES_3,".contains(","+getTarget()+",")) {
      Assign lAssign44=newAssign();
      lAssign44.start();
      lAssign44.assign("MSG",""+cTranslations[11][iLanguageIdx]+"");
      lAssign44.finish();
    }
    // Every error result sends the user back to this same dialog and refills name, description and
    // flag from what was submitted, so no input is lost; the domain is not passed back.
    if(",RES_1,RES_2,RES_3,".contains(","+getTarget()+",")) {
      Redirect lRedirect45=newRedirect();
      lRedirect45.start();
      // Values are URL-escaped here because they are placed in a query string, whereas the SQL
      // parameters above use no escaping because they are bound rather than inlined.
      lRedirect45.append("cddid=XAMFormAdd"
        +"&P_NAME="+resolve("%FORM_NAME_F%",Dialog.ESCAPING.URL)
        +"&P_DESCRIPTION="+resolve("%DESCRIPTION_F%",Dialog.ESCAPING.URL)
        +"&P_ISMULTIPLE="+resolve("%ISMULTIPLE_F%",Dialog.ESCAPING.URL)
        +"&FEEDBACK_ERROR="+resolve("%MSG%",Dialog.ESCAPING.URL)
        +"&");
      lRedirect45.finish();
      // Returning right after the redirect keeps the RES_0 branch below from also running.
      return;
    }
    if(",RES_0,".contains(","+getTarget()+",")) {
      Redirect lRedirect46=newRedirect();
      lRedirect46.start();
      // On success the new id returned in P_NEW_ID opens the question editor for the freshly
      // created form, with the success message shown as feedback.
      lRedirect46.append("cddid=XAMFormQuestion"
        +"&P_FORM_ID="+resolve("%P_NEW_ID%",Dialog.ESCAPING.URL)
        +"&FEEDBACK_OK="+resolve("%MSG%",Dialog.ESCAPING.URL)
        +"&");
      lRedirect46.finish();
      return;
    }
  } // submitSection()

  //------------------- private member data -----------------------------

  /** log4j logger */
  private static Logger log4j = Log4jUtil.createLogger();

  /** Language codes */
  private static final String[] cLanguages=
    {null,"nl","en"};

  /** Content translations.
   * Each row holds the translation code followed by the translated strings for each language code.
   */
  private static final String[][] cTranslations=
    {{"XAMFormAdd.sn","Nieuwe vragenlijst","New questionform"},
     {"Save.cmd","Opslaan","Save"},
     {"Cancel.cmd","Annuleer","Cancel"},
     {"XAMDomain.sn","Domein","Domain"},
     {"Name.sn","Naam","Name"},
     {"XAM_MES_006","form Name moet ingevuld worden, maximaal 50 karakters","form Name moet ingevuld worden, maximaal 50 karakters"},
     {"Description.sn","Omschrijving","Description"},
     {"XAMFormIsMultiple.sn","Vragenlijst is herhaalbaar","Form is repeatable"},
     {"XAM_MES_007","form succesvol opgeslagen.","form succesvol opgeslagen."},
     {"XAM_MES_008","Fout! form niet opgeslagen.","Fout! form niet opgeslagen."},
     {"XAM_MES_004","Fout! Ingevoerde waarden te lang.","Fout! Ingevoerde waarden te lang."},
     {"XAM_MES_009","Fout! form nog in gebruik.","Fout! form nog in gebruik."}};

} // class
