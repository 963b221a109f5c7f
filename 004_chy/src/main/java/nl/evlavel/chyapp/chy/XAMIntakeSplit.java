/*
 * Lists the forms for one intake step, taken from a database table function driven by request
 * parameters, and links each form to XAMIntakeShow while passing NEXTURL along. loadSection
 * applies the role gate, copies the lock settings, the P_ parameters and NEXTURL through Assign,
 * then registers stmt_6 over XAM_GET_TASKS. dialogSection repeats the gate and writes diag markup
 * with one table item per stmt_6 row, finding the statement by its id. submitSection only repeats
 * the gate and the language lookup.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class XAMIntakeSplit extends Dialog {
    
    /**
     * Column of cTranslations for the active language, recomputed at the start of each section.
     */
    private int iLanguageIdx;
    private String iAuthRoles;
   
    private static Logger log4j = Log4jUtil.createLogger();
    
    protected void initialize() {
        setLegacyMode(false);
    }
    
    protected void loadSection() {
	
	    // A null annotation skips the check. Otherwise the role must match one whole
	    // comma-separated entry. For example, "intake" passes for "admin,intake", but "take"
	    // fails, because ",take," is not in ",admin,intake,". An empty role always throws.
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
        Assign lAssign1 = newAssign();
        lAssign1.setDefault("true");
        lAssign1.start();
        lAssign1.assign("LOCK_LIB","" + resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE) + "");
        lAssign1.assign("LOCK_USERMANAGEMENT","" + resolve("%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE) + "");
        lAssign1.finish();
        // Re-assigns each request value under its own name, unescaped, so the dialog variables
        // P_SUBJECT_ID, P_CURR_SUBJECT_ID, P_SEQUENCE_ID, P_INTAKE_ID and NEXTURL hold what
        // resolve returned.
        Assign lAssign2 = newAssign();
        lAssign2.start();
        lAssign2.assign("P_SUBJECT_ID","" + resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE) + "");
        lAssign2.assign("P_CURR_SUBJECT_ID","" + resolve("%P_CURR_SUBJECT_ID%", Dialog.ESCAPING.NONE) + "");
        lAssign2.assign("P_SEQUENCE_ID","" + resolve("%P_SEQUENCE_ID%", Dialog.ESCAPING.NONE) + "");
        lAssign2.assign("P_INTAKE_ID","" + resolve("%P_INTAKE_ID%", Dialog.ESCAPING.NONE) + "");
        lAssign2.assign("NEXTURL","" + resolve("%NEXTURL%", Dialog.ESCAPING.NONE) + "");
        lAssign2.finish();
        // stmt_6 reads task rows from the XAM_GET_TASKS table function and joins each to its form,
        // sorted by form name.
        Sql lSql3 = newSql();
        lSql3.setId("stmt_6");
        lSql3.start();
        lSql3.append("SELECT F.FORM_ID \"FORM_ID_S\", T.TASK_ID \"TASK_ID\", F.FORM_NAME\n");
        lSql3.append("\"FORM_NAME_S\", T.LABEL \"LABEL\", F.FORM_DESCRIPTION\n");
        lSql3.append("\"FORM_DESCRIPTION_S\" FROM\n");
        // The four parameters are added in the argument order of XAM_GET_TASKS(?,?,?,?).
        // Reordering these calls would reorder the function's arguments.
        lSql3.addParameters(resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql3.addParameters(resolve("%P_CURR_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql3.addParameters(resolve("%P_SEQUENCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql3.addParameters(resolve("%P_INTAKE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql3.append("TABLE(XAM_GET_TASKS(?,?,?,?))\n");
        lSql3.append("T, XAM_FORM F WHERE T.FORM_ID = F.FORM_ID ORDER BY FORM_NAME_S\n");
        lSql3.finish();
    }
    
    protected void dialogSection() {
	
	    // Same gate as loadSection, checked again because this section can throw on its own before
	    // any markup is printed.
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
        // The inner resolve gives the mode, and the outer one reads the CSS variable named after
        // it. A mode of web reads %web_CSS%.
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
        // The four headers match the four labels of each item. The last header is empty because
        // that column holds the link.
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
        // One item per stmt_6 row. The link passes the form id, TASK_ID and NEXTURL to
        // XAMIntakeShow as query parameters joined by &amp;.
        Loop lLoop29 = newLoop();
        lLoop29.setOver("stmt_6");
        lLoop29.start();
        while (lLoop29.isTrue()) {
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
            print("&amp;NEXTURL=");
            print(resolve("%NEXTURL%"));
            print("\">");
            print("" + cTranslations[5][iLanguageIdx] + "");
            print("</label>");
            print("</item>");
        }
        // stmt_6 is this table's only source. The loop finishes before the closing tags, so every
        // item sits inside the table_list.
        lLoop29.finish();
        print("</attr>");
        print("</attrset>");
        print("</diag>");
    }
    
    /**
     * Only the role gate and the language lookup run; the values assigned in loadSection are not
     * touched here.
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
     * null pairs with the key column 0, "nl" with column 1 and "en" with column 2 of
     * cTranslations.
     */
    private static final String[] cLanguages = {null, "nl", "en"};
    
    /**
     * Rows are key, Dutch and English. dialogSection reads them by fixed index: 0 caption, 1
     * subject label, 2 to 4 headers, 5 link text.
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
