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
* Dialog to start a new case for a selected process.
*/
public class PRCCaseStart
extends Dialog
{
    private int iLanguageIdx;
    private String iAuthRoles;
    private static Logger log4j = Log4jUtil.createLogger();

    /**
     * Method to perform before the actual request processing starts.
     */
    @Override
    protected void initialize()
    {
        // We don't need any legacy style substitutions for now.
        setLegacyMode(false);
    }

    /**
     * Method to perform before the dialog will be build.
     */
    @Override
    protected void loadSection()
    {
        // Each section repeats the role check on its own. A request that reaches only
        // dialogSection or submitSection is still checked.
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null)
        {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole == null || lRole.equals(""))
            {
                throw new CheyenneAuthorizationException(
                        "Unauthorized for this dialogue. No active role found...");
            }
            // The role list is wrapped in commas so only a whole entry matches. For example, role
            // "admin" fails against "sysadmin,user" because ",sysadmin,user," does not contain
            // ",admin,".
            if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
            {
                throw new CheyenneAuthorizationException(
                        "Unauthorized for this dialogue");
            }
        }

        // Determine the language in which the dialog has to be presented.
        iLanguageIdx = getLanguageIdx(cLanguages);

        // Initialize some dialog parameters
        if (resolve("%P_CASE_ID%").equals(""))
        {
            {
                Assign item = newAssign();
                item.setScope("flash");
                item.start();
                {
                    // P_PRC_ID goes into flash scope unescaped, so a value brought back by the
                    // error redirect is kept for this request.
                    item.assign("P_PRC_ID", "" + resolve("%P_PRC_ID%", Dialog.ESCAPING.NONE) + "");
                }
                item.finish();
            }
            {
                Assign item = newAssign();
                item.start();
                {
                    item.assign("error", "" + resolve("%error%", Dialog.ESCAPING.NONE) + "");
                }
                item.finish();
            }
            // Generate a dropdown box with all available processes
            Sql sql = newSql();
            // The id "list_process" is what the loop in dialogSection iterates over. Both names
            // must stay the same.
            sql.setId("list_process");
            sql.start();
            {
                sql.append("SELECT\n");
                sql.append("process_id,\n");
                sql.append("process_name\n");
                // The user id binds to the single ? in the FROM clause below. Parameters bind by
                // position, not by where append puts them.
                sql.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                sql.append("FROM TABLE(prc_processes.processlist(?))\n");
                sql.append("where sequence_id is not null\n");
            }
            sql.finish();
        }
    }

    /**
     * Builds the dialog output.
     */
    @Override
    protected void dialogSection()
    {
        // Verify whether the client has an authenticated role next to authorized role.
        // We do this only when the annotation for this dialog include the
        // authorized role attribute.
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null)
        {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole == null || lRole.equals(""))
            {
                throw new CheyenneAuthorizationException(
                        "Unauthorized for this dialogue. No active role found...");
            }
            // Same whole-entry match as in loadSection: the role must equal one comma-separated
            // entry of the annotation.
            if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
            {
                throw new CheyenneAuthorizationException(
                        "Unauthorized for this dialogue");
            }
        }
        // Determine the language in which the dialog has to be presented.
        iLanguageIdx = getLanguageIdx(cLanguages);
        // Row 0 of cTranslations is the dialog caption.
        print("<diag revision=\"$Revision: 1.7 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" klantlogo=\"");
        print(resolve("%COMM_LOGO%"));
        print("\" id=\"");
        print(resolve("%cddid%"));
        print("\" css=\"");
        // Two-step resolve: the value of cmode becomes part of a variable name. For example, cmode
        // "edit" resolves "%edit_CSS%".
        print(resolve("%" + (resolve("%cmode%") + "_CSS%")));
        print("\" user=\"");
        print(resolve("%cusername%"));
        print("\" base=\"");
        print(resolve("%DD_PUB_BASE_URL%"));
        print("/\" sub_base=\"");
        print(resolve("%DD_SUB_NAME%"));
        print("\">");

        if (!resolve("%P_CASE_ID%").equals(""))
        {
			// If the process has been started set the case id as an attribute to directly open the case info.
			{
                print("<attrset>");
                print("<attr id=\"component_forward\" fieldtype=\"kpwindows\">");
				print("<content target=\"kpwindowb2\">");
				print(resolve("%DD_URL%"));
				// The ampersand is written as &amp; because the output is XML.
				print("=PRCCaseInfo&amp;P_CASE_ID=");
				print(resolve("%P_CASE_ID%"));
				print("</content>");
                print("</attr>");
                print("</attrset>");
            }
        }
        else
        {
			if (!resolve("%error%").equals(""))
			{
				{
					print("<attrset>");
					{
						// Print an unmodifiable attribute of fieldtype "feedbackerrortext".
						print("<attr fieldtype=\"feedbackerrortext\" fspan=\"2\">");
						{
							// Print the value of the attribute content.
							print("<content>");
							// Print a static translation text.
							print("" + cTranslations[1][iLanguageIdx] + "");
							print("</content>");
						}
						print("</attr>");
					}
					print("</attrset>");
				}
			}
			// Only the exact role "beheerder" matches. A null role becomes ",null," and does not
			// match.
			if (",beheerder,".contains("," + getRole() + ","))
			{
				{
					print("<attrset role=\"beheerder\">");
					{
						// Print the popup to choose for whom the case is started, only for beheerders.
						print("<attr fieldtype=\"popup\" id=\"\" label=\"" + cTranslations[2][iLanguageIdx] + "\">");
						{
							print("<item value=\"");
							print(resolve("%THIS_USER_ID%"));
							print("\" label=\"" + cTranslations[3][iLanguageIdx] + "\">");
							print("</item>");
						}
						print("</attr>");
					}
					print("</attrset>");
				}
			}
			{
				{
					print("<attrset>");
					{
                        // Print the attribute "PRC_NAME". User must enter a name for the new process.
                        print("<attr fieldtype=\"text\" id=\"PRC_NAME\" label=\"" + cTranslations[4][iLanguageIdx]
                                + "\">");
                        {
                            // Print the value of the attribute content.
                            print("<content>");
                            // Print the value of a variable.
                            print(resolve("%P_PRC_NAME%"));
                            print("</content>");
                        }
                        print("</attr>");
					}
					print("</attrset>");
				}
				{
					print("<attrset>");
					{
						// Print the attribute "P_PRC_ID". User must select the process he wants the case for.
						print("<attr fieldtype=\"popup\" id=\"P_PRC_ID\" label=\"" + cTranslations[5][iLanguageIdx]
                                + "\">");
						{
                            // Empty selection item
							print("<item value=\"\" label=\"" + cTranslations[6][iLanguageIdx] + "\">");
							// The empty item comes first, so nothing is preselected unless the
							// content below carries P_PRC_ID.
							print("</item>");
						{
							// open the loop which will print all available processes.
                            Loop loop = newLoop();
                            loop.setOver("list_process");
                            loop.start();
                            while (loop.isTrue())
                            {
								print("<item value=\"");
								print(resolve("%PROCESS_ID%"));
								print("\" label=\"");
								print(resolve("%PROCESS_NAME%"));
								print("\">");
								print("</item>");
                            }
                            loop.finish();
						}
						}
						{
							// Print the value of the attribute content.
							print("<content>");
							// Print the value of a variable.
							print(resolve("%P_PRC_ID%"));
							print("</content>");
						}
						print("</attr>");
					}
					print("</attrset>");
				}
				{
					print("<attrset>");
					{
                        // Print the submit button.
                        print("<attr fieldtype=\"submit_button\" id=\"save\" button_label=\""
                                + cTranslations[7][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">");
						print("</attr>");
					}
					{
                        // Print the hard_url_button to return to the calling dialog.
                        print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\""
                                + cTranslations[8][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">");
						{
							// Print the value of the attribute content.
							print("<content>");
							// Print the back url.
							print(resolve("%DD_URL%"));
							// The back link is DD_URL followed by "=" and the current cddid.
							print("=");
							print(resolve("%cddid%"));
							print("</content>");
						}
						print("</attr>");
					}
					print("</attrset>");
				}
			}
        }
        print("</diag>");
    }

    /**
     * Handles the submitted request parameters.
     */
    @Override
    protected void submitSection()
    {
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null)
        {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole == null || lRole.equals(""))
            {
                throw new CheyenneAuthorizationException(
                        "Unauthorized for this dialogue. No active role found...");
            }
            // Same whole-entry match as in loadSection, so a submit is refused for roles outside
            // the annotation list.
            if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
            {
                throw new CheyenneAuthorizationException(
                        "Unauthorized for this dialogue");
            }
        }
        // Determine the language in which the dialog has to be presented.
        iLanguageIdx = getLanguageIdx(cLanguages);
        // The target must be exactly "save", the id of the submit button in dialogSection. Any
        // other target skips the procedure call.
        if (",save,".contains("," + getTarget() + ","))
        {
			// create a new case
            Sql sql = newSql();
            sql.start();
            {
                sql.append("BEGIN\n");
				// IN process id
                sql.addParameters(resolve("%P_PRC_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				// IN user id
                sql.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				// IN case name
                sql.addParameters(resolve("%PRC_NAME%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				// OUT case id
                sql.addParameters("P_CASE_ID", Sql.InOutType.OUT);
				// OUT result
                sql.addParameters("P_RESULT", Sql.InOutType.OUT);
                // The five placeholders bind in the order of addParameters above: process id, user
                // id, case name, then the OUT case id and OUT result.
                sql.append("PRC_CASES.START_CASE(?,?,?,?,?);\n");
                sql.append("END;\n");
            }
            sql.finish();
        }

        // When the procedure returns an error we pass it back to the dialog
        if (!resolve("%P_RESULT%").equals("0"))
        {
			Redirect redirect1 = newRedirect();
            redirect1.start();
            {
                // On failure the entered process id and name are passed back, so the form shows
                // them again. The result code becomes the error parameter that triggers the error
                // text.
                redirect1.append(
						"cddid="
						+ resolve("%cddid%", Dialog.ESCAPING.URL)
						+ "&P_PRC_ID="
						+ resolve("%P_PRC_ID%", Dialog.ESCAPING.URL)
						+ "&P_PRC_NAME="
						+ resolve("%PRC_NAME%", Dialog.ESCAPING.URL)
						+ "&error="
						+ resolve("%P_RESULT%", Dialog.ESCAPING.URL)
						+ "");
            }
            redirect1.finish();
		}
        else
        {
			Redirect redirect1 = newRedirect();
            redirect1.start();
            {
                // Passing P_CASE_ID makes dialogSection skip the form and render the forward to
                // PRCCaseInfo instead.
                redirect1.append("cddid=" 
						+ resolve("%cddid%", Dialog.ESCAPING.URL) 
						+ "&P_CASE_ID=" 
						+ resolve("%P_CASE_ID%", Dialog.ESCAPING.URL)
						+ "");
            }
            redirect1.finish();
        }
    }

	/**
	 * Entry positions line up with the columns of cTranslations. Index 0 is null, matching the key
	 * column, then "nl" and "en".
	 */
	private static final String[] cLanguages =
	{
		null,
		"nl",
		"en"};

	/**
	 * Each row holds a key, then the Dutch text, then the English text. A new language needs a
	 * column in every row and an entry in cLanguages.
	 */
	private static final String[][] cTranslations =
	{
		{"PRCCaseStart.cap", "Nieuwe casus", "New case"},
		{"PRCCaseStartError.msg", "PRCCaseStartError.msg", "PRCCaseStartError.msg"},
		{"PRCCaseStartFor.lbl", "PRCCaseStartFor.lbl", "PRCCaseStartFor.lbl"},
		{"PRCCaseStartMyself.lbl", "PRCCaseStartMyself.lbl", "PRCCaseStartMyself.lbl"},
		{"PRCCaseStartProcessName.lbl", "Casus naam", "Case name"},
		{"PRCCaseStartProcess.lbl", "Te starten proces", "Starting process"},
		{"DMOSelect.lbl", "Selekteer", "Select"},
		{"PRCCaseStartStart.cmd", "Start casus", "Start casus"},
		{"Cancel.cmd", "Annuleer", "Cancel"}};
}
