/*
 * Shows and edits the group memberships of the user group passed as P_UG_ID, inside a Cheyenne
 * dialog engine. loadSection puts P_UG_ID into flash scope and registers two queries by id:
 * "listgroups" for the groups linked to P_UG_ID, with a default flag, and "listallgroups" for the
 * full group list. dialogSection loops over those ids to print an XML dialog with two
 * drag-and-drop areas, a default-group radio per row, and save and back buttons. submitSection
 * writes the chosen default, calls the add and remove procedures for dropped items, turns P_RESULT
 * into a RES_n target and redirects back. Each section first repeats the same role check against
 * the "role" annotation.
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

public class DMOUserGroups extends nl.evlavel.cheyenne.engine.Dialog {
    /**
     * Column index into cTranslations for the current language, set again at the start of each
     * section. Positions match cLanguages, so "nl" gives 1 and "en" gives 2.
     */
    private int iLanguageIdx;
    /**
     * Comma-separated role list read from the "role" annotation. When it is null the role check is
     * skipped and the section runs for anyone.
     */
    private String iAuthRoles;
    
	/**
	 * Used only to log the current and required roles during the role check.
	 */
	private static Logger log4j = Log4jUtil.createLogger();

    protected void initialize() {
		    setLegacyMode(false);
    }
    
    protected void loadSection() {
        // Get annotation (security)
        iAuthRoles = this.getAnnotation("role");
        // Wrapping both the list and the role in commas matches whole entries only. With roles
        // "admin,editor", the role "editor" passes because ",admin,editor," contains ",editor,",
        // while "edit" fails. A null or empty role is rejected before the list is tested.
        if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + this.getRole());		
			log4j.info("Required roles: " + iAuthRoles);		
			if (lRole == null || lRole.equals("")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");	
			if (! ("," + iAuthRoles + ",").contains("," + lRole + ",")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
        }
		    // The same index later picks the caption, button labels and error text from
		    // cTranslations.
		    iLanguageIdx = getLanguageIdx(cLanguages);
        Assign assignFlash = newAssign();
        assignFlash.setScope("flash");
        assignFlash.start();
        // resolve with ESCAPING.NONE copies the raw P_UG_ID value into flash scope.
        assignFlash.assign("P_UG_ID", "" + resolve("%P_UG_ID%", ESCAPING.NONE) + "");

        assignFlash.finish();
        // Registered under the id "listgroups", which dialogSection's first loop iterates by name.
        // Renaming the id on one side breaks the loop.
        Sql listGroupsSql = newSql();
        listGroupsSql.setId("listgroups");
        listGroupsSql.start();
        listGroupsSql.append("SELECT\n");
        listGroupsSql.append("UG_ID\t\t\tGROUP_ID,\n");
        listGroupsSql.append("UG_NAME\t\t\tGROUP_NAME,\n");
        listGroupsSql.append("DISPLAYNAME\t\tGROUP_DISPLAYNAME,\n");
		// decode gives the group's own id for the default group and 0 otherwise. For example,
		// group 42 with is_default 1 yields 42, which equals that row's radio item value printed
		// in dialogSection.
		listGroupsSql.append("decode(is_default,1,UG_ID,0)\tGROUP_ISDEFAULT\n");
        // Parameters bind in the order they are added: THIS_USER_ID fills the first placeholder of
        // GROUPSBYUSER and P_UG_ID the second, whatever the position of the surrounding append
        // calls.
        listGroupsSql.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
        listGroupsSql.addParameters(resolve("%P_UG_ID%", ESCAPING.NONE), Sql.InOutType.IN);
        listGroupsSql.append("FROM TABLE(DMO_AUTHORIZATION.GROUPSBYUSER(?,?)) U\n");
        listGroupsSql.append("ORDER BY GROUP_NAME\n");
        listGroupsSql.finish();
        // Has no default column, so the second loop in dialogSection prints no radio for these
        // rows.
        Sql listAllGroupsSql = newSql();
        listAllGroupsSql.setId("listallgroups");
        listAllGroupsSql.start();
        listAllGroupsSql.append("SELECT\n");
        listAllGroupsSql.append("UG_ID\t\t\tGROUP_ID,\n");
        listAllGroupsSql.append("UG_NAME\t\t\tGROUP_NAME,\n");
        listAllGroupsSql.append("DISPLAYNAME\t\tGROUP_DISPLAYNAME\n");
        // The single placeholder in GROUPLIST receives THIS_USER_ID.
        listAllGroupsSql.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
        listAllGroupsSql.append("FROM TABLE(DMO_AUTHORIZATION.GROUPLIST(?)) U\n");
        listAllGroupsSql.append("ORDER BY GROUP_NAME\n");
        listAllGroupsSql.finish();
    }

    protected void dialogSection() {
        // Get annotation (security)
        iAuthRoles = this.getAnnotation("role");
        if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + this.getRole());		
			log4j.info("Required roles: " + iAuthRoles);		
			if (lRole == null || lRole.equals("")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");	
			if (! ("," + iAuthRoles + ",").contains("," + lRole + ",")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
        }
		iLanguageIdx = getLanguageIdx(cLanguages);
        // Row 0 is the caption. For English, column 2 is an empty string, so the name attribute is
        // empty.
        print("<diag revision=\"$Revision: 1.8 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" klantlogo=\"");
        print(resolve("%COMM_LOGO%"));
        print("\" id=\"");
        print(resolve("%cddid%"));
        print("\" debug=\"");
        print(resolve("%DD_DIAG_DEBUG%"));
        print("\" css=\"");
        // Nested resolve: the cmode value builds the variable name, so cmode "edit" reads
        // %edit_CSS%.
        print(resolve("%" + resolve("%cmode%") + "_CSS%"));
        print("\" user=\"");
        print(resolve("%cusername%"));
        print("\" base=\"");
        print(resolve("%DD_PUB_BASE_URL%"));
        print("/\" sub_base=\"");
        print(resolve("%DD_SUB_NAME%"));
        print("\">");
        //Gaan de feedback blokken
        print("<attrset>");
        // FEEDBACK_ERROR is filled when submitSection redirects with an error. FEEDBACK_OK is not
        // set by any redirect in this class.
        print("<attr id=\"FDBACK_OK\" fieldtype=\"label\" subtype=\"feedbackoktext\" fspan=\"1\" align=\"center\">");
        print("<content>");
        print(resolve("%FEEDBACK_OK%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr id=\"FDBACK_ERROR\" fieldtype=\"label\" subtype=\"feedbackerrortext\" fspan=\"1\" align=\"center\">");
        print("<content>");
        print(resolve("%FEEDBACK_ERROR%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr fieldtype=\"whitespace\" lspan=\"1\">");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        //Input Attr
        print("<attr width=\"50%\" id=\"group\" fieldtype=\"dragabletext\" dragdrop=\"true\" allowdropfrom=\"allgroup\" class=\"droparea_small\" containertext=\"No items. Drop search results here.\" fspan=\"2\" ondroppedon=\"handleOnDroppedOn2\">");
        //Loopdef group
        Loop groupLoop = newLoop();
        // Iterates the rows of the "listgroups" query, making GROUP_ID, GROUP_NAME,
        // GROUP_DISPLAYNAME and GROUP_ISDEFAULT resolvable for each row.
        groupLoop.setOver("listgroups");
        groupLoop.start();
        while (groupLoop.isTrue()) {
            // The "group_" and "allgroup_" prefixes keep item ids distinct when the same group id
            // appears in both lists.
            print("<dragitem itemid=\"group_");
            print(resolve("%GROUP_ID%"));
            print("\" ondrop=\"handleDropEvent1\">");
            print("<attrset>");
            // Field group_id
            print("<attr fieldtype=\"hidden\" id=\"GROUP_ID\">");
            print("<content>");
            print(resolve("%GROUP_ID%"));
            print("</content>");
            print("</attr>");
            print("<attr width=\"30%\" fieldtype=\"labelfield\" nowrap=\"false\">");
            print("<content>");
            print(resolve("%GROUP_NAME%"));
            print("</content>");
            print("</attr>");
            print("<attr width=\"30%\" fieldtype=\"labelfield\" nowrap=\"false\">");
            print("<content>");
            print(resolve("%GROUP_DISPLAYNAME%"));
            print("</content>");
            print("</attr>");
            // All rows share the id DEFAULT_GROUP, and each item value is that row's GROUP_ID. The
            // chosen value is read back as %DEFAULT_GROUP% by the set-default update.
            print("<attr width=\"10%\" fieldtype=\"radio\" id=\"DEFAULT_GROUP\" validate=\"radio\">");
            print("<item value=\"");
            print(resolve("%GROUP_ID%"));
            print("\" label=\"\">");
            print("</item>");
            print("<content>");
            print(resolve("%GROUP_ISDEFAULT%"));
            print("</content>");
            print("</attr>");
            print("</attrset>");
            print("</dragitem>");
        }
        groupLoop.finish();
        print("</attr>");
        //Input Attr
        print("<attr width=\"50%\" id=\"allgroup\" fieldtype=\"dragabletext\" dragdrop=\"true\" allowdropfrom=\"group\" class=\"droparea_small\" containertext=\"No items. Drop search results here.\" fspan=\"2\" ondroppedon=\"handleOnDroppedOn2\">");
        //Loopdef allgroup
        Loop allGroupLoop = newLoop();
        // Iterates the "listallgroups" query registered in loadSection.
        allGroupLoop.setOver("listallgroups");
        allGroupLoop.start();
        while (allGroupLoop.isTrue()) {
            print("<dragitem itemid=\"allgroup_");
            print(resolve("%GROUP_ID%"));
            print("\" ondrop=\"handleDropEvent1\">");
            print("<attrset>");
            // Field group_id
            print("<attr fieldtype=\"hidden\" id=\"GROUP_ID\">");
            print("<content>");
            print(resolve("%GROUP_ID%"));
            print("</content>");
            print("</attr>");
            print("<attr width=\"30%\" fieldtype=\"labelfield\" nowrap=\"false\">");
            print("<content>");
            print(resolve("%GROUP_NAME%"));
            print("</content>");
            print("</attr>");
            print("<attr width=\"30%\" fieldtype=\"labelfield\" nowrap=\"false\">");
            print("<content>");
            print(resolve("%GROUP_DISPLAYNAME%"));
            print("</content>");
            print("</attr>");
            print("</attrset>");
            print("</dragitem>");
        }
        allGroupLoop.finish();
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        //submitbutton
        print("<attr fieldtype=\"submit_button\" id=\"savedefault\" button_label=\"" + cTranslations[1][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">");
         print("</attr>");
        //hard url button
        print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" + cTranslations[2][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">");
        print("<content>");
        // The back button's URL is DD_URL followed by "=endstream".
        print(resolve("%DD_URL%"));
        print("=endstream");
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("</diag>");
    }

    protected void submitSection() {
        // Get annotation (security)
        iAuthRoles = this.getAnnotation("role");
        if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + this.getRole());		
			log4j.info("Required roles: " + iAuthRoles);		
			if (lRole == null || lRole.equals("")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");	
			if (! ("," + iAuthRoles + ",").contains("," + lRole + ",")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
        }
		    	iLanguageIdx = getLanguageIdx(cLanguages);
            Sql modeSql = newSql();
            modeSql.start();
            modeSql.addParameters(resolve("%cmode%", ESCAPING.NONE), Sql.InOutType.IN);
            modeSql.append("select ? from dual\n");
            modeSql.finish();
            // Clearing comes first so that, after the next update, only the selected row keeps
            // IS_DEFAULT = 1. In the reverse order the clear would also wipe the new default.
            if (",savedefault,".contains("," + getTarget() + ",")) {
                Sql clearDefaultSql = newSql();
                clearDefaultSql.start();
                clearDefaultSql.append("UPDATE DMO_UG_CHILDS\n");
                clearDefaultSql.append("SET IS_DEFAULT = 0\n");
                clearDefaultSql.addParameters(resolve("%P_UG_ID%", ESCAPING.NONE), Sql.InOutType.IN);
                clearDefaultSql.append("WHERE CHILD_UG_ID = ?\n");
                clearDefaultSql.finish();
            }
            // Sets the flag on the row whose UG_ID is the radio value and whose CHILD_UG_ID is
            // P_UG_ID. The parameter order matches the two placeholders in the WHERE and AND
            // lines.
            if (",savedefault,".contains("," + getTarget() + ",")) {
                Sql setDefaultSql = newSql();
                setDefaultSql.start();
                setDefaultSql.append("UPDATE DMO_UG_CHILDS\n");
                setDefaultSql.append("SET IS_DEFAULT = 1\n");
                setDefaultSql.addParameters(resolve("%DEFAULT_GROUP%", ESCAPING.NONE), Sql.InOutType.IN);
                setDefaultSql.append("WHERE UG_ID = ?\n");
                setDefaultSql.addParameters(resolve("%P_UG_ID%", ESCAPING.NONE), Sql.InOutType.IN);
                setDefaultSql.append("AND CHILD_UG_ID = ?\n");
                setDefaultSql.finish();
            }
				// The procedure runs only when the "group" area submitted a non-empty value. Its
				// third placeholder is an OUT parameter named P_RESULT, which is read when
				// building the target.
				if (!resolve("%group%").equals("")) {
                Sql addToGroupSql = newSql();
                addToGroupSql.start();
                addToGroupSql.append("BEGIN\n");
                addToGroupSql.addParameters(resolve("%P_UG_ID%", ESCAPING.NONE), Sql.InOutType.IN);
                addToGroupSql.addParameters(resolve("%group%", ESCAPING.NONE), Sql.InOutType.IN);
                addToGroupSql.addParameters("P_RESULT", Sql.InOutType.OUT);
                addToGroupSql.append("DMO_AUTHORIZATION.addusertogroup(?, ?, ?);\n");
                addToGroupSql.append("END;\n");
                addToGroupSql.finish();
            }
				// Mirror of the add step: runs only when the "allgroup" area submitted a value,
				// and also writes P_RESULT.
				if (!resolve("%allgroup%").equals("")) {
                Sql removeFromGroupSql = newSql();
                removeFromGroupSql.start();
                removeFromGroupSql.append("BEGIN\n");
                removeFromGroupSql.addParameters(resolve("%P_UG_ID%", ESCAPING.NONE), Sql.InOutType.IN);
                removeFromGroupSql.addParameters(resolve("%allgroup%", ESCAPING.NONE), Sql.InOutType.IN);
                removeFromGroupSql.addParameters("P_RESULT", Sql.InOutType.OUT);
                removeFromGroupSql.append("DMO_AUTHORIZATION.removeuserfromgroup(?, ?, ?);\n");
                removeFromGroupSql.append("END;\n");
                removeFromGroupSql.finish();
            }
			Assign targetAssign = newAssign();
            targetAssign.setDefault("RES_1");
            targetAssign.start();
			// Builds the target from the procedure result, so a P_RESULT of 2 gives "RES_2". RES_1
			// is given as the default.
			targetAssign.assign("target","RES_" + resolve("%P_RESULT%", ESCAPING.NONE) + "");
			targetAssign.finish();
        // RES_0 and savedefault go back to the dialog with no error. RES_1 to RES_3 add the
        // translated error text as FEEDBACK_ERROR. Any other target redirects without feedback.
        if (",RES_0,savedefault,".contains("," + getTarget() + ",")) {
            Redirect redirectOk = newRedirect();
            redirectOk.start();
            // Sends cddid, P_UG_ID and cmode back, so the dialog reloads for the same group in the
            // same mode.
            redirectOk.append("cddid=" + resolve("%cddid%", ESCAPING.URL) + "&P_UG_ID=" + resolve("%P_UG_ID%", ESCAPING.URL) + "&cmode=" + resolve("%cmode%", ESCAPING.URL) + "");
            redirectOk.finish();
        } else if (",RES_1,RES_2,RES_3,".contains("," + getTarget() + ",")) {
            Redirect redirectError = newRedirect();
            redirectError.start();
            // Row 3 of cTranslations supplies the error text shown in the FEEDBACK_ERROR block.
            redirectError.append("cddid=" + resolve("%cddid%", ESCAPING.URL) + "&P_UG_ID=" + resolve("%P_UG_ID%", ESCAPING.URL) + "&FEEDBACK_ERROR=" + cTranslations[3][iLanguageIdx] + "&cmode=" + resolve("%cmode%", ESCAPING.URL) + "");
            redirectError.finish();
        } else {
            Redirect redirectDefault = newRedirect();
            redirectDefault.start();
            redirectDefault.append("cddid=" + resolve("%cddid%", ESCAPING.URL) + "&P_UG_ID=" + resolve("%P_UG_ID%", ESCAPING.URL) + "&cmode=" + resolve("%cmode%", ESCAPING.URL) + "");
            redirectDefault.finish();
        }
    }

	  /**
	   * Index 0 is null so that the positions of "nl" and "en" line up with columns 1 and 2 of
	   * cTranslations, where column 0 holds the field text key. Rows of cTranslations are used as
	   * 0 caption, 1 save label, 2 back label and 3 error message.
	   */
	  private final static String[] cLanguages = {
		    	  null,
				  "nl",
				  "en",
	};

	// 0 = FIELDTEXT
	// 1 = MAPPING NL
	// 2 = MAPPING EN
	private final static String[][] cTranslations = {
		    {"DMOUsermanagement.cap", "Gebruikersbeheer", ""},
		    {"SaveDefault.cmd", "SaveDefault.cmd", "SaveDefault.cmd"},
		    {"Close.cmd", "Afsluiten", "Close"},
		    {"DMOUserGroupsError.msg", "DMOUserGroupsError.msg", "DMOUserGroupsError.msg"},
    };
}
