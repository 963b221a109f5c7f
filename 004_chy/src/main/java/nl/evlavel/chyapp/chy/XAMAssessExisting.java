/*
 * Renders a dialog where the user picks a target group and a subject and then sees the existing
 * intakes for that pair, each row linking to XAMIntakeShow. loadSection, dialogSection and
 * submitSection each start with the same role check and set the language index. loadSection copies
 * two lock settings and registers three queries under the ids stmt_4, stmt_6 and stmt_8.
 * dialogSection then loops over those same ids to fill the two popups and the intake table.
 * Changing either popup reloads this dialog and carries both P_TARGETGROUP_ID and P_SUBJECT_ID in
 * the URL, so the other choice is kept.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class XAMAssessExisting extends Dialog {

  /**
   * Index returned by getLanguageIdx(cLanguages), used as the column into each cTranslations row;
   * it is recomputed at the start of every section.
   */
  private int iLanguageIdx;
  
  /**
   * Raw value of the "role" annotation; when it is null, no role check is done.
   */
  private String iAuthRoles;
  
  private static Logger log4j = Log4jUtil.createLogger();

  protected void initialize() {
    setLegacyMode(false);
  }

  protected void loadSection() {
    // Roles
    iAuthRoles = getAnnotation("role");
    // Wrapping both sides in commas makes the match whole-name only. With roles "docent,admin",
    // the role "doc" gives ",doc,", which is not in ",docent,admin,", while "admin" matches. A
    // null or empty role is refused before that test.
    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if ((lRole == null || lRole.equals("")))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      if (!(("," + iAuthRoles + ",").contains("," + lRole + ",")))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
    }
    iLanguageIdx = getLanguageIdx(cLanguages);
    // component: assign
    Assign lAssign1 = newAssign();
    lAssign1.setDefault("true");
    lAssign1.start();
      // Copies EXTERNAL_USERMANAGEMENT into LOCK_USERMANAGEMENT and LOCK_LIB onto itself, both
      // unescaped.
      lAssign1.assign("LOCK_LIB",
         ""+resolve("%LOCK_LIB%",ESCAPING.NONE)+"");
      lAssign1.assign("LOCK_USERMANAGEMENT",
         ""+resolve("%EXTERNAL_USERMANAGEMENT%",ESCAPING.NONE)+"");
    lAssign1.finish();
    
    // select targetgrouplist
    Sql lSql2 = newSql();
    // Lists target groups linked to a subject whose description equals the current user name. The
    // three parameters are added in the same order as the three ? marks: group id, group id, user
    // name.
    lSql2.setId("stmt_4");
    lSql2.start();
      lSql2.append("SELECT D.TARGETGROUP_ID TARGETGROUP_ID_S, D.TARGETGROUP_NAME\n");
      lSql2.append("TARGETGROUP_NAME_S FROM XAM_TARGETGROUP\n");
      lSql2.append("D,XAM_SUBJECT_TARGETGROUP DS, XAM_SUBJECT S WHERE\n");
      lSql2.append("D.TARGETGROUP_ID = DS.TARGETGROUP_ID AND DS.SUBJECT_ID =\n");
      lSql2.addParameters(resolve("%P_TARGETGROUP_ID%",ESCAPING.NONE),Sql.InOutType.IN); 
      // The "? = 0" branch turns off the group filter. With P_TARGETGROUP_ID=0, as the assessment
      // menu passes it, every matching group is returned; with 7, only group 7 is returned.
      lSql2.append("S.SUBJECT_ID AND (D.TARGETGROUP_ID = ? OR\n");
      lSql2.addParameters(resolve("%P_TARGETGROUP_ID%",ESCAPING.NONE),Sql.InOutType.IN);
      lSql2.addParameters(resolve("%cusername%",ESCAPING.NONE),Sql.InOutType.IN); 
      lSql2.append("?=0) AND S.SUBJECT_DESCRIPTION = ?\n");
    lSql2.finish();
    
    // select subjectlist
    Sql lSql3 = newSql();
    // Lists distinct subjects with role name 'user' in one group, sorted by display name; NVL
    // falls back to SUBJECT_DESCRIPTION when SUBJECT_FULLNAME is null.
    lSql3.setId("stmt_6");
    lSql3.start();
      lSql3.append("SELECT DISTINCT S.SUBJECT_ID SUBJECT_ID_S,\n");
      lSql3.append("NVL(S.SUBJECT_FULLNAME,S.SUBJECT_DESCRIPTION) SUBJECT_DESC_S\n");
      lSql3.append("FROM XAM_SUBJECT_TARGETGROUP D, XAM_SUBJECT S WHERE D.SUBJECT_ID\n");
      // TARGETGROUP_ID_S is resolved when this line runs, so IN (?) compares against that single
      // value.
      lSql3.addParameters(resolve("%TARGETGROUP_ID_S%",ESCAPING.NONE),Sql.InOutType.IN); 
      lSql3.append("= S.SUBJECT_ID AND D.TARGETGROUP_ID IN (?) AND\n");
      lSql3.append("S.SUBJECT_ROLE_NAME = 'user' ORDER BY SUBJECT_DESC_S\n");
    lSql3.finish();
    
    // select existingformlist
    Sql lSql4 = newSql();
    // Lists intakes of the chosen subject whose form and subject are both linked to the chosen
    // target group. Parameters follow the marks: group id, then subject id.
    lSql4.setId("stmt_8");
    lSql4.start();
      lSql4.append("SELECT\n");
      lSql4.append("A.INTAKE_ID INTAKE_ID_S, TO_CHAR(A.INTAKE_DATE,'DD-MM-YYYY')\n");
      lSql4.append("INTAKE_DATE_S, VRL.FORM_ID FORM_ID_S, VRL.FORM_NAME FORM_NAME_S,\n");
      lSql4.append("VRL.FORM_DESCRIPTION FORM_DESCRIPTION_S,\n");
      lSql4.append("NVL(S.SUBJECT_FULLNAME,S.SUBJECT_DESCRIPTION)\n");
      lSql4.append("SUBJECT_DESCRIPTION_S FROM XAM_INTAKE A,XAM_FORM VRL,\n");
      lSql4.append("XAM_SUBJECT S, XAM_FORM_TARGETGROUP DOEL_VRL,\n");
      lSql4.append("XAM_SUBJECT_TARGETGROUP DOEL_S, XAM_TARGETGROUP GRP /*joining*/\n");
      lSql4.append("WHERE A.FORM_ID=VRL.FORM_ID AND S.SUBJECT_ID=A.SUBJECT_ID AND\n");
      lSql4.append("GRP.TARGETGROUP_ID = DOEL_VRL.TARGETGROUP_ID AND\n");
      lSql4.append("GRP.TARGETGROUP_ID = DOEL_S.TARGETGROUP_ID AND DOEL_S.SUBJECT_ID\n");
      lSql4.append("= A.SUBJECT_ID AND DOEL_VRL.FORM_ID = A.FORM_ID AND\n");
      lSql4.addParameters(resolve("%P_TARGETGROUP_ID%",ESCAPING.NONE),Sql.InOutType.IN); 
      lSql4.append("GRP.TARGETGROUP_ID = ? AND A.SUBJECT_ID =\n");
      lSql4.addParameters(resolve("%P_SUBJECT_ID%",ESCAPING.NONE),Sql.InOutType.IN); 
      // Sorting uses the raw INTAKE_DATE, not the DD-MM-YYYY text, so dates order correctly across
      // months and years.
      lSql4.append("? ORDER BY SUBJECT_DESCRIPTION_S, A.INTAKE_DATE\n");
    lSql4.finish();
  }

  protected void dialogSection() {
    // Roles
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if ((lRole == null || lRole.equals("")))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      if (!(("," + iAuthRoles + ",").contains("," + lRole + ",")))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
    }
    iLanguageIdx = getLanguageIdx(cLanguages);
    print("<diag revision=\"$Revision: 1.2 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" klantlogo=\"");
    print(resolve("%COMM_LOGO%"));
    print("\" id=\"");
    print(resolve("%cddid%"));
    print("\" css=\"");
    // Resolves in two steps: if cmode resolves to "X", the key "%X_CSS%" is resolved next.
    print(resolve("%" + resolve("%cmode%") + "_CSS%"));
    print("\" user=\"");
    print(resolve("%cusername%"));
    print("\" base=\"");
    print(resolve("%DD_PUB_BASE_URL%"));
    print("/\" sub_base=\"");
    print(resolve("%DD_SUB_NAME%"));
    print("\">");
    print("<attrset>");
    print("<attr fieldtype=\"popup\" id=\"F_TARGETGROUP_ID\" label=\"" + cTranslations[1][iLanguageIdx]
        + "\" lspan=\"1\" fspan=\"1\" lalign=\"right\" onchange=\"");
    print(resolve("%DD_URL%"));
    print("=");
    print(resolve("%COREPREFIX%"));
    // &amp; is needed because the URL sits inside an XML attribute. The backslashes keep
    // %F_TARGETGROUP_ID% from being resolved here. The current P_SUBJECT_ID is passed along, so
    // picking a group reloads the dialog without losing the chosen subject.
    print("XAMAssessExisting&amp;P_TARGETGROUP_ID=\\%F_TARGETGROUP_ID\\%&amp;P_SUBJECT_ID=");
    print(resolve("%P_SUBJECT_ID%"));
    print("\">");
    // The empty-valued first item gives a blank choice; the content element below holds the
    // currently selected group.
    print("<item value=\"\" label=\"" + cTranslations[2][iLanguageIdx] + "\">");
    print("</item>");
    Loop lLoopGroups = newLoop();
    lLoopGroups.setOver("stmt_4");
    lLoopGroups.start();
    // Each pass prints one item from the current stmt_4 row's aliased columns TARGETGROUP_ID_S and
    // TARGETGROUP_NAME_S.
    while (lLoopGroups.isTrue()) {
      print("<item value=\"" + resolve("%TARGETGROUP_ID_S%") + "\" label=\"" + resolve("%TARGETGROUP_NAME_S%") + "\"></item>");
    }
    lLoopGroups.finish();
    print("<content>");
    print(resolve("%P_TARGETGROUP_ID%"));
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr fieldtype=\"popup\" id=\"F_SUBJECT_ID\" label=\"" + cTranslations[3][iLanguageIdx]
        + "\" lspan=\"1\" fspan=\"1\" lalign=\"right\" onchange=\"");
    print(resolve("%DD_URL%"));
    print("=");
    print(resolve("%COREPREFIX%"));
    // Mirrors the group popup: the escaped %F_SUBJECT_ID% goes into P_SUBJECT_ID, and the current
    // P_TARGETGROUP_ID is kept.
    print("XAMAssessExisting&amp;P_SUBJECT_ID=\\%F_SUBJECT_ID\\%&amp;P_TARGETGROUP_ID=");
    print(resolve("%P_TARGETGROUP_ID%"));
    print("\">");
    print("<item value=\"\" label=\"" + cTranslations[4][iLanguageIdx] + "\">");
    print("</item>");
    Loop lLoopSubjects = newLoop();
    lLoopSubjects.setOver("stmt_6");
    lLoopSubjects.start();
    while (lLoopSubjects.isTrue()) {
      print("<item value=\"" + resolve("%SUBJECT_ID_S%") + "\" label=\"" + resolve("%SUBJECT_DESC_S%") + "\"></item>");
    }
    lLoopSubjects.finish();
    print("<content>");
    print(resolve("%P_SUBJECT_ID%"));
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");

    print("<attr fieldtype=\"stripe\" id=\"streep\" lspan=\"2\">");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    // Five translated headers plus an empty sixth one for the link column; each item below prints
    // six labels in the same order.
    print("<attr fieldtype=\"table_list\" id=\"Formen\" fspan=\"2\">");
    print("<header>");
    print("" + cTranslations[5][iLanguageIdx] + "");
    print("</header>");
    print("<header>");
    print("" + cTranslations[6][iLanguageIdx] + "");
    print("</header>");
    print("<header>");
    print("" + cTranslations[7][iLanguageIdx] + "");
    print("</header>");
    print("<header>");
    print("" + cTranslations[8][iLanguageIdx] + "");
    print("</header>");
    print("<header>");
    print("" + cTranslations[9][iLanguageIdx] + "");
    print("</header>");

    print("<header>");
    print("</header>");
    Loop lLoopIntakes = newLoop();
    lLoopIntakes.setOver("stmt_8");
    lLoopIntakes.start();
    while (lLoopIntakes.isTrue()) {
      // The item value is the intake id. The last label links to XAMIntakeShow with the row's form
      // id and intake id and the current P_SUBJECT_ID, and its text reuses translation row 4.
      print("<item value=\"" + resolve("%INTAKE_ID_S%") + "\">" + "<label>" + resolve("%SUBJECT_DESCRIPTION_S%") + "</label>" + "<label>" + resolve("%INTAKE_ID_S%") + "</label>"
          + "<label>" + resolve("%INTAKE_DATE_S%") + "</label>" + "<label>" + resolve("%FORM_NAME_S%") + "</label>" + "<label>" + resolve("%FORM_DESCRIPTION_S%") + "</label>"
          + "<label detailscall=\"" + resolve("%DD_URL%") + "=" + resolve("%COREPREFIX%") + "XAMIntakeShow&amp;P_FORM_ID=" + resolve("%FORM_ID_S%")
          + "&amp;P_INTAKE_ID=" + resolve("%INTAKE_ID_S%") + "&amp;P_SUBJECT_ID=" + resolve("%P_SUBJECT_ID%") + "\">"
          + cTranslations[4][iLanguageIdx] + "</label></item>");
    }
    lLoopIntakes.finish();
    print("</attr>");
    print("</attrset>");

    print("</diag>");
  }

  /**
   * Does only the role check and the language index; no output is produced here.
   */
  protected void submitSection() {
    // Roles
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if ((lRole == null || lRole.equals("")))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      if (!(("," + iAuthRoles + ",").contains("," + lRole + ",")))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
    }
    iLanguageIdx = getLanguageIdx(cLanguages);
  }

  /**
   * Position 0 is null, matching the key column of each cTranslations row; positions 1 and 2 match
   * the Dutch and English columns.
   */
  private static final String[] cLanguages = new String[]{ 
    null, "nl", "en" 
  };

  /**
   * Each row is key, Dutch, English. dialogSection picks rows by index, so reordering rows changes
   * which label appears where.
   */
  private static final String[][] cTranslations = new String[][]{ 
    {  "XAMAssessExisting.cap","Bestaande beoordeling","Existing assessment" }
	  , {  "XAMTargetgroup.sn","Doelgroep","Target group" }
	  , {  "XAMTargetgroupSelect.sn","Selecteer","Select" }
	  , {  "XAMSubject.sn","Persoon","Subject" }
	  , {  "Select.cmd","Selecteer","Select" }
	  , {  "XAMIntakeSubject.sn","Invuller vragenlijst","Subject" }
	  , {  "Number.sn","Nummer","Number" }
	  , {  "Date.sn","Datum","Date" }
	  , {  "XAMForm.sn","Formulieren","Forms" }
	  , {  "Description.sn","Omschrijving","Description" }
  };

}
