/*
 * Lets a user grant a process's permission to users or groups found by a search. loadSection fills
 * in default lock flags, process id and search mode. On the SEARCH target it also runs the
 * "ug_list" query, which lists the users and groups that have no ACL row for the process and do
 * not own it. dialogSection prints the dialog markup, and on SEARCH it adds a multi-select table
 * built by looping over ug_list, so the table is only filled when loadSection ran the query in the
 * same request. submitSection either calls dmo_entities.set_permission for each selected D_USER_ID
 * and returns to PRCProcessAuthorization, or redirects back here with target=SEARCH.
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

/**
 * diagram:
 *      Add authoriation [cddid="PRCProcessAuthorizationAdd"]
 *
 * definition:
 *      Configureer authorizatie voor een proces
 *
 */
public class PRCProcessAuthorizationAdd
        extends Dialog
{
    /**
     * Column index into cTranslations, recomputed at the start of every section from cLanguages.
     */
    private int iLanguageIdx;

    /**
     * Comma-separated list of allowed roles from the "role" annotation; when it is null, every
     * section skips the role check.
     */
    private String iAuthRoles;
    private static Logger log4j = Log4jUtil.createLogger();

    protected void initialize()
    {
        setLegacyMode(false);
    } // initialize



    protected void loadSection()
    {
        iAuthRoles = getAnnotation("role");
        if(iAuthRoles!=null)
        {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            // A null or empty role is rejected before the membership test, because an empty role
            // would otherwise search the list for ",,".
            if(lRole==null || lRole.equals("")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            // Wrapping both sides in commas matches whole entries only: with roles "admin,editor",
            // the role "edit" gives ",edit," and is not found in ",admin,editor,", while "editor"
            // is.
            if(!(","+iAuthRoles+",").contains(","+lRole+",")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
        }
        // cLanguages and the columns of cTranslations line up: index 0 is null against the key
        // column, then "nl" and "en" against the Dutch and English texts.
        iLanguageIdx = getLanguageIdx(cLanguages);

        // Both lock flags share the default "true"; LOCK_USERMANAGEMENT takes its value from
        // EXTERNAL_USERMANAGEMENT, not from a placeholder of the same name.
        Assign lAssign1 = newAssign();
        lAssign1.setDefault("true");
        lAssign1.start();
        lAssign1.assign("LOCK_LIB",         "" + resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE) + "");
        lAssign1.assign("LOCK_USERMANAGEMENT",         "" + resolve("%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE) + "");
        lAssign1.finish();

        Assign lAssign2 = newAssign();
        // The session value ctxP_PRC_ID is the default for P_PRC_ID; PRCProcessDelete clears that
        // value after a confirmed delete.
        lAssign2.setDefault("" + resolve("%ctxP_PRC_ID%", Dialog.ESCAPING.NONE) + "");
        lAssign2.start();
        lAssign2.assign("P_PRC_ID",         "" + resolve("%P_PRC_ID%", Dialog.ESCAPING.NONE) + "");
        lAssign2.finish();

        Assign lAssign3 = newAssign();
        // The default matches the first popup item. The format is "<number>!<column>", and the
        // query splits it at "!": for "1!UG_NAME" it passes the number 1 and the text "UG_NAME".
        lAssign3.setDefault("0!UG_NAME");
        lAssign3.start();
        lAssign3.assign("SEARCHMODE",   "" + resolve("%SEARCHMODE%", Dialog.ESCAPING.NONE) + "");
        lAssign3.finish();

        if(",SEARCH,".contains(","+getTarget()+",")) // iff target is SEARCH
        {
            // Each addParameters call sits right before the "?" it binds, so the bind order must
            // follow the SQL text: user id, search mode twice, search term, then process id twice.
            Sql lSql4 = newSql();
            lSql4.setId("ug_list");
            lSql4.start();
            lSql4.append("select *\n");
            lSql4.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE),Sql.InOutType.IN);
            lSql4.append("from table(dmo_authorization.search(CAST(? AS NUMBER),\n");
            lSql4.addParameters(resolve("%SEARCHMODE%", Dialog.ESCAPING.NONE),Sql.InOutType.IN);
            lSql4.append("TO_NUMBER(LIST_ELEMENT(CAST(? AS VARCHAR2(30)),1,'!')),\n");
            lSql4.addParameters(resolve("%SEARCHMODE%", Dialog.ESCAPING.NONE),Sql.InOutType.IN);
            lSql4.append("LIST_ELEMENT(CAST(? AS VARCHAR2(30)),2,'!'),\n");
            lSql4.addParameters(resolve("%SEARCHTERM%", Dialog.ESCAPING.NONE),Sql.InOutType.IN);
            lSql4.append("CAST(? AS VARCHAR2(256))\n");
            lSql4.append(")) u\n");
            // These two NOT EXISTS tests drop any user or group that already has an ACL row for
            // this process, and the process owner, so only new candidates are listed.
            lSql4.append("WHERE ( NOT EXISTS (SELECT 1\n");
            lSql4.append("FROM dmo_entity_acl a\n");
            lSql4.addParameters(resolve("%P_PRC_ID%", Dialog.ESCAPING.NONE),Sql.InOutType.IN);
            lSql4.append("WHERE a.ug_id = u.ug_id AND a.entity_id = ?)\n");
            lSql4.append("AND NOT EXISTS (SELECT 1\n");
            lSql4.append("FROM dmo_entity e\n");
            lSql4.addParameters(resolve("%P_PRC_ID%", Dialog.ESCAPING.NONE),Sql.InOutType.IN);
            lSql4.append("WHERE e.owner = u.ug_id AND e.entity_id = ?)\n");
            lSql4.append(")\n");
            lSql4.append("order by ug_name\n");
            lSql4.finish();
        } // if

    } // loadSection()



    protected void dialogSection()
    {
        iAuthRoles = getAnnotation("role");
        if(iAuthRoles!=null)
        {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if(lRole==null || lRole.equals("")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            if(!(","+iAuthRoles+",").contains(","+lRole+",")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
        }
        iLanguageIdx = getLanguageIdx(cLanguages);
        // Opens the diag element. The css value is resolved in two steps: cmode is resolved first
        // and put into a new placeholder, so a mode M reads "%M_CSS%".
        print("<diag revision=\"$Revision: 1.2 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" klantlogo=\"");
        print(resolve("%COMM_LOGO%"));
        print("\" id=\"");
        print(resolve("%cddid%"));
        print("\" debug=\"");
        print(resolve("%DD_DIAG_DEBUG%"));
        print("\" css=\"");
        print(resolve("%" + resolve("%cmode%") + "_CSS%"));
        print("\" user=\"");
        print(resolve("%cusername%"));
        print("\" base=\"");
        print(resolve("%DD_PUB_BASE_URL%"));
        print("/\" sub_base=\"");
        print(resolve("%DD_SUB_NAME%"));
        print("\">");

        print("<attrset>");
        // The "&amp;" is needed because the link sits inside XML content; the link returns to
        // PRCProcessAuthorization for the same process.
        print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" + cTranslations[1][iLanguageIdx] + "\" fspan=\"1\">");
        print("<content>");
        print(resolve("%DD_URL%"));
        print("=PRCProcessAuthorization&amp;P_PRC_ID=");
        print(resolve("%P_PRC_ID%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");

        print("<attrset>");
        // Hidden field that carries the process id into submitSection and into the redirects.
        print("<attr fieldtype=\"hidden\" id=\"P_PRC_ID\">");
        print("<content>");
        print(resolve("%P_PRC_ID%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");

        print("<attrset>");
        // The item values use the "<number>!<column>" format that the ug_list query splits, and
        // the content preselects the current SEARCHMODE.
        print("<attr fieldtype=\"popup\" id=\"SEARCHMODE\">");
        print("<item value=\"0!UG_NAME\" label=\"" + cTranslations[2][iLanguageIdx] + "\">");
        print("</item>");
        print("<item value=\"0!DISPLAYNAME\" label=\"" + cTranslations[3][iLanguageIdx] + "\">");
        print("</item>");
        print("<item value=\"1!UG_NAME\" label=\"" + cTranslations[4][iLanguageIdx] + "\">");
        print("</item>");
        print("<item value=\"3!UG_NAME\" label=\"" + cTranslations[5][iLanguageIdx] + "\">");
        print("</item>");
        print("<content>");
        print(resolve("%SEARCHMODE%"));
        print("</content>");
        print("</attr>");

        print("<attr fieldtype=\"text\" id=\"SEARCHTERM\" label=\"" + cTranslations[6][iLanguageIdx] + "\">");
        print("<content>");
        print(resolve("%SEARCHTERM%"));
        print("</content>");
        print("</attr>");

        // The button id matches the CMD_SEARCH branch in submitSection, which rebuilds the search
        // URL.
        print("<attr fieldtype=\"graph_submit_button\" id=\"CMD_SEARCH\" href=\"");
        print(resolve("%DD_PUB_BASE_URL%"));
        print("/images/icons/magnifier.png\" fspan=\"1\" align=\"right\">");
        print("</attr>");
        print("</attrset>");

        // The results part is shown only for the SEARCH target, the same condition under which
        // loadSection built ug_list.
        if(getTarget().equals("SEARCH"))
        {
            print("<attrset>");
            print("<attr fieldtype=\"whitespace\" lspan=\"2\">");
            print("</attr>");
            print("</attrset>");

            print("<attrset>");
            print("<attr fieldtype=\"thinstripe\" fspan=\"3\">");
            print("</attr>");
            print("</attrset>");

            print("<attrset>");
            // The table id D_USER_ID is the name that submitSection loops over, and each row's
            // value is the UG_ID of that row.
            print("<attr fieldtype=\"table_multi_sel\" id=\"D_USER_ID\" fspan=\"3\">");
            print("<header>");
            print("" + cTranslations[7][iLanguageIdx] + "");
            print("</header>");
            print("<header>");
            print("" + cTranslations[8][iLanguageIdx] + "");
            print("</header>");
            // Inside the loop, the %UG_ID%, %UG_ICON%, %DISPLAYNAME% and %UG_NAME% placeholders
            // resolve to columns of the current ug_list row.
            Loop lLoop41 = newLoop();
            lLoop41.setOver("ug_list");
            lLoop41.start();
            while (lLoop41.isTrue())
            {
                print("<item value=\"");
                print(resolve("%UG_ID%"));
                print("\">");
                print("<label image=\"images/icons/");
                print(resolve("%UG_ICON%"));
                print("\">");
                print(resolve("%DISPLAYNAME%"));
                print("</label>");
                print("<label>");
                print(resolve("%UG_NAME%"));
                print("</label>");
                print("</item>");
            } // while
            lLoop41.finish();
            print("</attr>");
            print("</attrset>");

            print("<attrset>");
            print("<attr fieldtype=\"submit_button\" id=\"CMD_ADD\" button_label=\"" + cTranslations[9][iLanguageIdx] + "\" fspan=\"1\">");
            print("</attr>");
            print("</attrset>");
        } //if


        print("</diag>");

    } // dialogSection()



    protected void submitSection()
    {
        iAuthRoles = getAnnotation("role");
        if(iAuthRoles!=null)
        {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if(lRole==null || lRole.equals("")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            if(!(","+iAuthRoles+",").contains(","+lRole+",")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
        }
        iLanguageIdx = getLanguageIdx(cLanguages);

        if(",CMD_ADD,".contains(","+getTarget()+",")) // iff target is CMD_ADD
        {
            // Runs one anonymous PL/SQL block per selected D_USER_ID value; inside the loop,
            // %D_USER_ID% resolves to the current value.
            Loop lLoop45 = newLoop();
            lLoop45.setOver("D_USER_ID");
            lLoop45.start();
            while (lLoop45.isTrue())
            {
                Sql lSql44 = newSql();
                lSql44.start();
                lSql44.append("BEGIN\n");
                // The binds fill the placeholders in this order: process id, user or group id,
                // then P_RESULT as the output. The third argument is fixed at 1.
                lSql44.addParameters(resolve("%P_PRC_ID%", Dialog.ESCAPING.NONE),Sql.InOutType.IN);
                lSql44.addParameters(resolve("%D_USER_ID%", Dialog.ESCAPING.NONE),Sql.InOutType.IN);
                lSql44.addParameters("P_RESULT",Sql.InOutType.OUT);
                lSql44.append("dmo_entities.set_permission(?,?,1,?);\n");
                lSql44.append("END;\n");
                lSql44.finish();
            } // while
            lLoop45.finish();
        } // if

        // Checked a second time so that the redirect comes only after every permission has been
        // set; the return keeps control out of the CMD_SEARCH branch.
        if(",CMD_ADD,".contains(","+getTarget()+",")) // iff target is CMD_ADD
        {
            Redirect lRedirect46 = newRedirect();
            lRedirect46.start();
            // Redirect values use URL escaping, while SQL binds take the raw values with
            // ESCAPING.NONE.
            lRedirect46.append("cddid=PRCProcessAuthorization&P_PRC_ID=" + resolve("%P_PRC_ID%", Dialog.ESCAPING.URL) + "");
            lRedirect46.finish();
            return;
        } // if

        if(",CMD_SEARCH,".contains(","+getTarget()+",")) // iff target is CMD_SEARCH
        {
            Redirect lRedirect47 = newRedirect();
            lRedirect47.start();
            // Reopens this same dialog with target=SEARCH, so loadSection runs ug_list with the
            // submitted mode and term, and dialogSection shows the result table.
            lRedirect47.append("cddid=" + resolve("%cddid%", Dialog.ESCAPING.URL) + "&P_PRC_ID=" + resolve("%P_PRC_ID%", Dialog.ESCAPING.URL) + "&SEARCHMODE=" + resolve("%SEARCHMODE%", Dialog.ESCAPING.URL) + "&SEARCHTERM=" + resolve("%SEARCHTERM%", Dialog.ESCAPING.URL) + "&target=SEARCH");
            lRedirect47.finish();
            return;
        } // if

    } // submitSection()




    /**
     * A language's position in this array picks the matching cTranslations column.
     */
    private static final String[] cLanguages =
            {
                    null,
                    "nl",
                    "en",
            }; // cLanguages

    /**
     * Rows are read by position in dialogSection (0 caption, 1 back, 2 to 5 popup items, 6 search
     * label, 7 and 8 headers, 9 add button); column 0 holds the key.
     */
    private static final String cTranslations[][] =
            {
                    {"PRCProcessAuthorizationAdd.cap",                                      "Toevoegen authorizatie",                        "Add authoriation" },
                    {"DMOBack.btn",                                                         "Terug",                        "Back" },
                    {"DMOName.lbl",                                                         "Naam",                        "Name" },
                    {"DMONickname.lbl",                                                         "Verkorte naam",                        "Nickname" },
                    {"DMOGroup.lbl",                                                         "Groep",                        "Group" },
                    {"DMOOrganization.lbl",                                                         "Organisatie",                        "Organization" },
                    {"DMOStartsWith.lbl",                                                         "begint met",                        "starts with" },
                    {"DMODisplayName.lbl",                                                         "DMODisplayName.lbl",                        "DMODisplayName.lbl" },
                    {"DMOLogin.lbl",                                                         "DMOLogin.lbl",                        "DMOLogin.lbl" },
                    {"DMOAdd.btn",                                                         "Toevoegen",                        "Add" }
            }; // cTranslations

} // class PRCProcessAuthorizationAdd
