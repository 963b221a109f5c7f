/*
 * Builds the top menu bar. dialogSection prints a diag header and a topmenuset with one
 * hard_url_button per feature. Each button is shown only when getRole() is in the fixed role list
 * of its guard, and a logout button printed without any role test comes last. Each feature button
 * carries two content elements: one loads a start dialog into kpwindowb2, the other loads a
 * matching menu dialog with a cmode parameter into kpwindowa2. Every section first runs the
 * annotation role check and then sets iLanguageIdx, which selects the cTranslations column for
 * every label. There is no Assign block, so loadSection only checks the role and picks the
 * language.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class XAMMenuTop
    extends Dialog
{
    /** - properties - */
    private int iLanguageIdx;
    private String iAuthRoles;
    /**
     * Shared static logger; each section logs the current role and the required list only when the
     * role annotation is present.
     */
    private static Logger log4j = Log4jUtil.createLogger();

    /** - Section - */
    protected void initialize()
    {
        setLegacyMode(false);
    }
    
    /** - Section - */
    protected void loadSection()
    {
        // Read the allowed role from annotation
        iAuthRoles = this.getAnnotation("role");

        // The check returns nothing: it either lets the section continue or throws
        // CheyenneAuthorizationException, with a separate message when the caller has no role at
        // all.
        if(iAuthRoles != null)
        {
            String lRole = getRole();

            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);

            // Check if there is a role and check if the role is allowed for this dialogue
            if(lRole == null || lRole.equals(""))
            {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            } else if(!("," + iAuthRoles + ",").contains("," + lRole + ","))
            {
                // Matching is on whole comma-separated entries, so spaces count: with annotation
                // "admin, docent", role "docent" searches for ",docent," in ",admin, docent," and
                // is rejected.
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

        iLanguageIdx = getLanguageIdx(cLanguages);
    }

    /** - Section - */
    protected void dialogSection()
    {
        // Read the allowed role from annotation
        iAuthRoles = this.getAnnotation("role");

        if(iAuthRoles != null)
        {
            String lRole = getRole();

            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);

            // Check if there is a role and check if the role is allowed for this dialogue
            if(lRole == null || lRole.equals(""))
            {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            } else if(!("," + iAuthRoles + ",").contains("," + lRole + ","))
            {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

        // The index must be set before the header is printed, since every button label below reads
        // cTranslations with it.
        iLanguageIdx = getLanguageIdx(cLanguages);

        // Unlike XAMMenu, the name attribute here is a fixed literal rather than a cTranslations
        // entry, so it is the same in every language.
        print("<diag revision=\"$Revision: 1.1 $\" name=\"" + "@XAMMenu&amp;cmode=kpwindow_dialogborder_leftTop.cap;" + "\" klantlogo=\""); print(resolve("%COMM_LOGO%")); print("\" id=\""); print(resolve("%cddid%")); print("\" css=\""); print(resolve("%" + resolve("%cmode%") + "_CSS%")); print("\" user=\""); print(resolve("%cusername%")); print("\" base=\""); print(resolve("%DD_PUB_BASE_URL%")); print("/\" sub_base=\""); print(resolve("%DD_SUB_NAME%")); print("\">"); 
            print("<topmenuset>");
            // Each guard wraps the role in commas and looks it up in a fixed list, so
            // ",admin,sysadm," lets admin or sysadm through and nothing else; a null role becomes
            // ",null," and an empty one ",,", and both are rejected.
            if(",admin,sysadm,".contains("," + getRole() + ","))
                    {
                        // The role attribute repeats the guard's list; if one is edited without
                        // the other, the printed attribute no longer matches who actually receives
                        // the button.
                        print("<attr fieldtype=\"hard_url_button\" id=\"XAMStart\" button_label=\"" + cTranslations[0][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" mode=\"top\" role=\"admin,sysadm\">");
                    print("<content target=\"kpwindowb2\">");
                    // Unlike XAMMenu, no COREPREFIX is inserted, so the link is just the resolved
                    // DD_URL followed by =XAMStart.
                    print(resolve("%DD_URL%")); print("=XAMStart");
                    print("</content>");
                                    // The second content element drives a different target,
                                    // kpwindowa2, and loads the settings menu with cmode set to
                                    // kpwindow_dialogborder_left, so one button fills both areas.
                                    print("<content target=\"kpwindowa2\">");
                                    // &amp; is needed because this text goes into XML output; a
                                    // bare & would break the document.
                                    print(resolve("%DD_URL%")); print("=XAMSettingsMenu&amp;cmode=kpwindow_dialogborder_left");
                                    print("</content>");
                    print("</attr>");
        }
                        // Each button has its own independent if rather than an else branch, so a
                        // role can receive several buttons: admin gets Administration, Target
                        // group, Questions, Forms, Filters and Reports.
                        if(",admin,".contains("," + getRole() + ","))
                        {
                            print("<attr fieldtype=\"hard_url_button\" id=\"XAMTargetgroupStart\" button_label=\"" + cTranslations[1][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" mode=\"top\" role=\"admin\">");
                        print("<content target=\"kpwindowb2\">");
                        print(resolve("%DD_URL%")); print("=XAMTargetgroupStart");
                        print("</content>");
                                        print("<content target=\"kpwindowa2\">");
                                        print(resolve("%DD_URL%")); print("=XAMTargetgroupMenu&amp;cmode=kpwindow_dialogborder_left");
                                        print("</content>");
                        print("</attr>");
        }
                            if(",admin,".contains("," + getRole() + ","))
                            {
                                // Rows of cTranslations are used in button order, row 2 here for
                                // Questions; inserting a button means shifting or appending rows
                                // to keep the labels aligned.
                                print("<attr fieldtype=\"hard_url_button\" id=\"XAMQuestionStart\" button_label=\"" + cTranslations[2][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" mode=\"top\" role=\"admin\">");
                            print("<content target=\"kpwindowb2\">");
                            print(resolve("%DD_URL%")); print("=XAMQuestionStart");
                            print("</content>");
                                            print("<content target=\"kpwindowa2\">");
                                            print(resolve("%DD_URL%")); print("=XAMQuestionMenu&amp;cmode=kpwindow_dialogborder_left");
                                            print("</content>");
                            print("</attr>");
        }
                                if(",admin,".contains("," + getRole() + ","))
                                {
                                    print("<attr fieldtype=\"hard_url_button\" id=\"XAMFormStart\" button_label=\"" + cTranslations[3][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" mode=\"top\" role=\"admin\">");
                                print("<content target=\"kpwindowb2\">");
                                print(resolve("%DD_URL%")); print("=XAMFormStart");
                                print("</content>");
                                                print("<content target=\"kpwindowa2\">");
                                                print(resolve("%DD_URL%")); print("=XAMFormMenu&amp;cmode=kpwindow_dialogborder_left");
                                                print("</content>");
                                print("</attr>");
        }
                                    // This is the only sysadm-only button: an admin does not get
                                    // Flows, and a sysadm gets just Administration and Flows
                                    // besides Logout.
                                    if(",sysadm,".contains("," + getRole() + ","))
                                    {
                                        print("<attr fieldtype=\"hard_url_button\" id=\"XAMFlowStart\" button_label=\"" + cTranslations[4][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" mode=\"top\" role=\"sysadm\">");
                                    print("<content target=\"kpwindowb2\">");
                                    print(resolve("%DD_URL%")); print("=XAMFlowStart");
                                    print("</content>");
                                                    print("<content target=\"kpwindowa2\">");
                                                    print(resolve("%DD_URL%")); print("=XAMFlowMenu&amp;cmode=kpwindow_dialogborder_left");
                                                    print("</content>");
                                    print("</attr>");
        }
                                        // Shared by admin and docent; counting all guards, a
                                        // docent sees Filters, Matching and Assessments.
                                        if(",admin,docent,".contains("," + getRole() + ","))
                                        {
                                            print("<attr fieldtype=\"hard_url_button\" id=\"XAMFilterStart\" button_label=\"" + cTranslations[5][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" mode=\"top\" role=\"admin,docent\">");
                                        print("<content target=\"kpwindowb2\">");
                                        print(resolve("%DD_URL%")); print("=XAMFilterStart");
                                        print("</content>");
                                                        print("<content target=\"kpwindowa2\">");
                                                        print(resolve("%DD_URL%")); print("=XAMFilterMenu&amp;cmode=kpwindow_dialogborder_left");
                                                        print("</content>");
                                        print("</attr>");
        }
                                            // Docent and user both receive this button, which
                                            // opens XAMMatchStart in kpwindowb2; that dialog still
                                            // runs its own annotation role check when its sections
                                            // execute.
                                            if(",docent,user,".contains("," + getRole() + ","))
                                            {
                                                print("<attr fieldtype=\"hard_url_button\" id=\"XAMMatchStart\" button_label=\"" + cTranslations[6][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" mode=\"top\" role=\"docent,user\">");
                                            print("<content target=\"kpwindowb2\">");
                                            print(resolve("%DD_URL%")); print("=XAMMatchStart");
                                            print("</content>");
                                                            print("<content target=\"kpwindowa2\">");
                                                            print(resolve("%DD_URL%")); print("=XAMMatchMenu&amp;cmode=kpwindow_dialogborder_left");
                                                            print("</content>");
                                            print("</attr>");
        }
                                                if(",docent,".contains("," + getRole() + ","))
                                                {
                                                    print("<attr fieldtype=\"hard_url_button\" id=\"XAMAssessStart\" button_label=\"" + cTranslations[7][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" mode=\"top\" role=\"docent\">");
                                                print("<content target=\"kpwindowb2\">");
                                                print(resolve("%DD_URL%")); print("=XAMAssessStart");
                                                print("</content>");
                                                                print("<content target=\"kpwindowa2\">");
                                                                print(resolve("%DD_URL%")); print("=XAMAssessMenu&amp;cmode=kpwindow_dialogborder_left");
                                                                print("</content>");
                                                print("</attr>");
        }
                                                    // Counting all guards, a user gets only Matching and
                                                    // this intake button besides Logout.
                                                    if(",user,".contains("," + getRole() + ","))
                                                    {
                                                        print("<attr fieldtype=\"hard_url_button\" id=\"XAMIntakeStart\" button_label=\"" + cTranslations[8][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" mode=\"top\" role=\"user\">");
                                                    print("<content target=\"kpwindowb2\">");
                                                    print(resolve("%DD_URL%")); print("=XAMIntakeStart");
                                                    print("</content>");
                                                                    print("<content target=\"kpwindowa2\">");
                                                                    print(resolve("%DD_URL%")); print("=XAMIntakeMenu&amp;cmode=kpwindow_dialogborder_left");
                                                                    print("</content>");
                                                    print("</attr>");
        }
                                                        // Row 9 labels the reports button, and only admin
                                                        // passes this guard.
                                                        if(",admin,".contains("," + getRole() + ","))
                                                        {
                                                            print("<attr fieldtype=\"hard_url_button\" id=\"XAMReportStart\" button_label=\"" + cTranslations[9][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" mode=\"top\" role=\"admin\">");
                                                        print("<content target=\"kpwindowb2\">");
                                                        print(resolve("%DD_URL%")); print("=XAMReportStart");
                                                        print("</content>");
                                                                        print("<content target=\"kpwindowa2\">");
                                                                        print(resolve("%DD_URL%")); print("=XAMReportMenu&amp;cmode=kpwindow_dialogborder_left");
                                                                        print("</content>");
                                                        print("</attr>");
        }
// This button has no role guard, so every caller that passed the annotation check sees Logout; it
// uses row 10, the last row of the table, and its attr carries no role attribute.
print("<attr fieldtype=\"hard_url_button\" id=\"XAM_LOGOUT\" button_label=\"" + cTranslations[10][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" mode=\"top\">");
            // The _self target replaces the current window instead of a kpwindow area, and the
            // link joins DD_BASE_URL, not DD_URL, to /jsp/logout.jsp.
            print("<content target=\"_self\">");
            print(resolve("%DD_BASE_URL%")); print("/jsp/logout.jsp");
            print("</content>");
    print("</attr>");
// The topmenuset closes right after the logout button, so that button is always the last entry in
// the menu.
print("</topmenuset>");
        print("</diag>");
    }

    /** - Section - */
    protected void submitSection()
    {
        // Read the allowed role from annotation
        iAuthRoles = this.getAnnotation("role");

        if(iAuthRoles != null)
        {
            String lRole = getRole();

            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);

            // Check if there is a role and check if the role is allowed for this dialogue
            if(lRole == null || lRole.equals(""))
            {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            } else if(!("," + iAuthRoles + ",").contains("," + lRole + ","))
            {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

        // After the check, this section only sets the language index; no other submit handling
        // follows.
        iLanguageIdx = getLanguageIdx(cLanguages);
    }

    /** - translations - */
    private static final String[] cLanguages = {null, "nl", "en"};
    /**
     * Eleven rows, one per button in printed order, from Administration at row 0 to Logout at row
     * 10; column 0 holds a key-like text, and columns 1 and 2 hold the Dutch and English labels
     * that line up with cLanguages.
     */
    private static final String[][] cTranslations = {
        {"XAMAdministration.sn", "Instellingen", "Administration"},
        {"XAMTargetgroup.sn", "Doelgroep", "Target group"},
        {"XAMQuestion.pl", "Vragen", "Questions"},
        {"XAMForm.pl", "Vragenlijsten", "Forms"},
        {"XAMFlow.pl", "Flows", "Flows"},
        {"XAMFilter.sn", "Filters", "Filters"},
        {"XAMMatch.pl", "Matchen", "Matching"},
        {"XAMAssess.pl", "Beoordeling vragenlijsten", "Assessments"},
        {"XAMIntakeStart.sn", "Invullen vragenbank", "intakes start"},
        {"XAMReport.pl", "Rapportages", "Reports"},
        {"Logout.cmd", "Afmelden", "Logout"}
    };
}
