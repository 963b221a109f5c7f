/*
 * Builds a screen that lists the intake forms and open tasks for the signed-in user. loadSection
 * first applies the role gate, then registers three SQL statements by id: stmt_4 maps the username
 * to SUBJECT_ID_S, stmt_6 unions open forms with HANDLER_ID 0 tasks, and stmt_8 lists HANDLER_ID 1
 * tasks with a computed URL. dialogSection repeats the gate and writes diag markup, looping over
 * stmt_6 and stmt_8 by id into one table, so those ids must stay in step with loadSection.
 * submitSection only repeats the gate and the language lookup.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class XAMIntakeNew extends Dialog {
    
    /**
     * Column index into cTranslations. Each section recomputes it from cLanguages before reading
     * any label.
     */
    private int iLanguageIdx;
    /**
     * Comma-separated role list from the "role" annotation. When the annotation is null, no role
     * check runs at all.
     */
    private String iAuthRoles;
   
    private static Logger log4j = Log4jUtil.createLogger();
    
    protected void initialize() {
        setLegacyMode(false);
    }
    
    protected void loadSection() {
	
	    // The active role passes only as a whole entry of the list, because both sides are wrapped
	    // in commas. With roles "admin,intake", role "intake" gives ",intake,", which is found in
	    // ",admin,intake,". Role "in" fails, because ",in," is absent. A null or empty role always
	    // throws, and the message then gains the no-active-role suffix.
	    iAuthRoles = getAnnotation("role");
		if (iAuthRoles!=null) {
			String lRole = getRole();
			log4j.info("Current role: "+getRole());
			log4j.info("Required roles: "+iAuthRoles);
			
			if ((lRole!=null && !lRole.equals(""))
				&& (("," + iAuthRoles + ",").contains("," + lRole + ","))
				) {
			// proceed
			} else {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue"+(lRole==null||lRole.equals("")?". No active role found...":""));
			}
		}
		
        // getLanguageIdx receives cLanguages, whose slots line up with the cTranslations columns.
        // Slot 0 is null and pairs with the key column.
        iLanguageIdx = getLanguageIdx(cLanguages);
        // Stores LOCK_LIB and, under the name LOCK_USERMANAGEMENT, the EXTERNAL_USERMANAGEMENT
        // value. Both are resolved without escaping, and the default "true" is set before start().
        Assign lAssign1 = newAssign();
        lAssign1.setDefault("true");
        lAssign1.start();
        lAssign1.assign("LOCK_LIB","" + resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE) + "");
        lAssign1.assign("LOCK_USERMANAGEMENT","" + resolve("%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE) + "");
        lAssign1.finish();
        // stmt_4 finds the subject whose description equals the username and aliases its id as
        // SUBJECT_ID_S, the same name the later statements resolve as %SUBJECT_ID_S%.
        Sql lSql2 = newSql();
        lSql2.setId("stmt_4");
        lSql2.start();
        lSql2.append("SELECT SUBJECT_ID SUBJECT_ID_S FROM\n");
        // The username is bound to the single ? marker rather than pasted into the SQL text.
        lSql2.addParameters(resolve("%cusername%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql2.append("XAM_SUBJECT WHERE SUBJECT_DESCRIPTION=?\n");
        lSql2.finish();
        // First branch of stmt_6 returns forms reachable through the subject's target groups.
        // TASK_ID is fixed at 0 and LABEL at an empty string, so the five columns line up with the
        // task branch of the UNION ALL.
        Sql lSql3 = newSql();
        lSql3.setId("stmt_6");
        lSql3.start();
        lSql3.append("SELECT\n");
        lSql3.append("FRM.FORM_ID \"FORM_ID_S\",\n");
        lSql3.append("0 \"TASK_ID\",\n");
        lSql3.append("FRM.FORM_NAME \"FORM_NAME_S\",\n");
        lSql3.append("'' \"LABEL\",\n");
        lSql3.append("FRM.FORM_DESCRIPTION \"FORM_DESCRIPTION_S\"\n");
        lSql3.append("FROM XAM_FORM_TARGETGROUP GRP, XAM_SUBJECT_TARGETGROUP SUBJ, XAM_FORM FRM\n");
        lSql3.append("WHERE FRM.FORM_ID = GRP.FORM_ID\n");
        lSql3.append("AND SUBJ.TARGETGROUP_ID = GRP.TARGETGROUP_ID\n");
        // Both ? markers of this branch take SUBJECT_ID_S. One parameter is added per marker, in
        // the order the markers appear in the text.
        lSql3.addParameters(resolve("%SUBJECT_ID_S%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql3.append("AND SUBJ.SUBJECT_ID = ?\n");
        lSql3.addParameters(resolve("%SUBJECT_ID_S%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        // A form drops out once the subject has an intake in that form's context. FORM_ISMULTIPLE
        // = 1 keeps it listed regardless.
        lSql3.append("AND (NOT EXISTS (SELECT 1 FROM XAM_INTAKE I WHERE I.SUBJECT_ID=? AND I.CONTEXT_ID = FRM.CONTEXT_ID ) OR FRM.FORM_ISMULTIPLE = 1 )\n");
        // Second branch returns tasks tied to the subject by owner, or by the role that
        // XAM_GET_ROLE_ID returns. It keeps only HANDLER_ID 0 and tasks whose ACTIVE_DATE has
        // passed or is unset. The final ORDER BY FORM_NAME_S sorts the combined rows.
        lSql3.append("UNION ALL\n");
        lSql3.append("SELECT\n");
        lSql3.append("F.FORM_ID \"FORM_ID_S\",\n");
        lSql3.append("T.TASK_ID \"TASK_ID\",\n");
        lSql3.append("F.FORM_NAME \"FORM_NAME_S\",\n");
        lSql3.append("T.LABEL \"LABEL\",\n");
        lSql3.append("F.FORM_DESCRIPTION \"FORM_DESCRIPTION_S\"\n");
        lSql3.append("FROM XAM_TASK T, XAM_FORM F\n");
        // These two parameters are added before the WHERE text but still fill its two markers:
        // first OWNER_ID = ?, then the first argument of XAM_GET_ROLE_ID.
        lSql3.addParameters(resolve("%SUBJECT_ID_S%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql3.addParameters(resolve("%SUBJECT_ID_S%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql3.append("WHERE T.FORM_ID = F.FORM_ID AND ( T.OWNER_ID = ? OR XAM_GET_ROLE_ID(?,T.SUBJECT_ID) = T.ROLE_ID )\n");
        lSql3.append("AND HANDLER_ID = 0\n");
        lSql3.append("AND (ACTIVE_DATE <= SYSDATE OR ACTIVE_DATE IS NULL) ORDER BY FORM_NAME_S\n");
        lSql3.finish();
        // stmt_8 applies the same owner-or-role and active-date filter, but for HANDLER_ID 1. It
        // returns each task id with a URL built by xam_rules.getUrl, which is given '&' as its
        // third argument.
        Sql lSql4 = newSql();
        lSql4.setId("stmt_8");
        lSql4.start();
        lSql4.append("SELECT t.task_id \"CST_TASK_ID\", xam_rules.getUrl(t.jobdef_id,\n");
        lSql4.append("t.task_id, '&') \"CST_URL\" FROM XAM_TASK T WHERE ( T.OWNER_ID\n");
        lSql4.addParameters(resolve("%SUBJECT_ID_S%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql4.addParameters(resolve("%SUBJECT_ID_S%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql4.append("= ? OR XAM_GET_ROLE_ID(?,T.SUBJECT_ID)\n");
        lSql4.append("= T.ROLE_ID ) AND HANDLER_ID = 1 AND (ACTIVE_DATE <= SYSDATE\n");
        lSql4.append("OR ACTIVE_DATE IS NULL)\n");
        lSql4.finish();
    }
    
    /**
     * Repeats the role gate and language lookup, since each section reads them afresh, then writes
     * the diag markup.
     */
    protected void dialogSection() {
	
	    iAuthRoles = getAnnotation("role");
		if (iAuthRoles!=null) {
			String lRole = getRole();
			log4j.info("Current role: "+getRole());
			log4j.info("Required roles: "+iAuthRoles);
			
			if ((lRole!=null && !lRole.equals(""))
				&& (("," + iAuthRoles + ",").contains("," + lRole + ","))
				) {
			// proceed
			} else {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue"+(lRole==null||lRole.equals("")?". No active role found...":""));
			}
		}

        iLanguageIdx = getLanguageIdx(cLanguages);
        print("<diag revision=\"$Revision: 1.2 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" klantlogo=\"");
        print(resolve("%COMM_LOGO%"));
        print("\" id=\"");
        print(resolve("%cddid%"));
        print("\" css=\"");
        // Nested lookup: the inner resolve yields the mode, which names the CSS variable. A mode
        // of web therefore reads %web_CSS%.
        print(resolve("%" + resolve("%cmode%") + "_CSS%"));
        print("\" user=\"");
        print(resolve("%cusername%"));
        print("\" base=\"");
        print(resolve("%DD_PUB_BASE_URL%"));
        print("/\" sub_base=\"");
        print(resolve("%DD_SUB_NAME%"));
        print("\">");
        print("<attrset>");
        print("<attr fieldtype=\"labelfield\" id=\"subject\" label=\"" + cTranslations[1][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\">");
        print("<content>");
        print(resolve("%cusername%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr fieldtype=\"stripe\" id=\"streep\" lspan=\"2\">");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        // One table_list holds rows from both stmt_6 and stmt_8. The fourth header stays empty
        // above the link column.
        print("<attr fieldtype=\"table_list\" id=\"FormTable\" fspan=\"2\">");
        print("<header>");
        print("" + cTranslations[2][iLanguageIdx] + "");
        print("</header>");
        print("<header>");
        print("" + cTranslations[3][iLanguageIdx] + "");
        print("</header>");
        print("<header>");
        print("" + cTranslations[4][iLanguageIdx] + "");
        print("</header>");
        print("<header>");
        print("</header>");
        // Each stmt_6 row becomes one item. Its last label links to XAMIntakeShow with the form id
        // and TASK_ID, which is 0 for rows from the form branch. &amp; keeps the ampersands valid
        // inside the attribute value.
        Loop lLoop30 = newLoop();
        lLoop30.setOver("stmt_6");
        lLoop30.start();
        while (lLoop30.isTrue()) {
            print("<item value=\"");
            print(resolve("%FORM_ID_S%"));
            print("\">");
            print("<label>");
            print(resolve("%FORM_ID_S%"));
            print("</label>");
            print("<label>");
            print(resolve("%FORM_NAME_S%"));
            print("</label>");
            print("<label>");
            print(resolve("%FORM_DESCRIPTION_S%"));
            print("</label>");
            print("<label detailscall=\"");
            print(resolve("%DD_URL%"));
            print("=");
            print(resolve("%COREPREFIX%"));
            print("XAMIntakeShow&amp;P_FORM_ID=");
            print(resolve("%FORM_ID_S%"));
            print("&amp;P_TASK_ID=");
            print(resolve("%TASK_ID%"));
            print("\">");
            print("" + cTranslations[5][iLanguageIdx] + "");
            print("</label>");
            print("</item>");
        }
        lLoop30.finish();
        // stmt_8 rows go into the same table with a single label. Both its link and its text are
        // CST_URL, with the link prefixed by DD_URL= and COREPREFIX.
        Loop lLoop34 = newLoop();
        lLoop34.setOver("stmt_8");
        lLoop34.start();
        while (lLoop34.isTrue()) {
            print("<item value=\"");
            print(resolve("%CST_TASK_ID%"));
            print("\">");
            print("<label detailscall=\"");
            print(resolve("%DD_URL%"));
            print("=");
            print(resolve("%COREPREFIX%"));
            print(resolve("%CST_URL%"));
            print("\">");
            print(resolve("%CST_URL%"));
            print("</label>");
            print("</item>");
        }
        lLoop34.finish();
        // Closes the table, attrset and diag opened above. Both loops finish first, so all their
        // items land inside the table.
        print("</attr>");
        print("</attrset>");
        print("</diag>");
    }
    
    /**
     * Runs only the role gate and the language lookup; nothing is printed or assigned on submit.
     */
    protected void submitSection() {
	
	    iAuthRoles = getAnnotation("role");
		if (iAuthRoles!=null) {
			String lRole = getRole();
			log4j.info("Current role: "+getRole());
			log4j.info("Required roles: "+iAuthRoles);
			
			if ((lRole!=null && !lRole.equals(""))
				&& (("," + iAuthRoles + ",").contains("," + lRole + ","))
				) {
			// proceed
			} else {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue"+(lRole==null||lRole.equals("")?". No active role found...":""));
			}
		}

        iLanguageIdx = getLanguageIdx(cLanguages);
    }
    
    /**
     * Slot order matches the columns of cTranslations: null pairs with column 0, "nl" with 1 and
     * "en" with 2.
     */
    private static final String[] cLanguages = {null, "nl", "en"};
    
    /**
     * Each row holds the key, the Dutch text and the English text. dialogSection reads rows by
     * fixed index: 0 caption, 1 subject label, 2 to 4 headers, 5 link text.
     */
    private static final String[][] cTranslations = {
        {"XAMIntakeNew.cap", "Vragenlijst invullen", "Intake form"},
        {"XAMIntakeSubject.sn", "Invuller vragenlijst", "Subject"},
        {"Number.sn", "Nummer", "Number"},
        {"Name.sn", "Naam", "Name"},
        {"Description.sn", "Omschrijving", "Description"},
        {"XAMIntakeForm.sn", "Invullen vragenlijst", "Fill in form"}
    };
    
}
