/*
 * A menu dialog that offers up to three admin-only buttons, each opening an overview dialog in the
 * kpwindowb2 target. Every section repeats the annotation role check and the language selection.
 * loadSection also stores LOCK_LIB and LOCK_USERMANAGEMENT through an Assign block. dialogSection
 * prints the diag header and then one attrset per button. The attrset tags are written whether or
 * not the role test passes, so a non-admin receives three empty attrsets. The caption and button
 * labels come from cTranslations by row, with the column chosen from cLanguages.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class XAMMenu
    extends Dialog
{
    /** - properties - */
    private int iLanguageIdx;
    private String iAuthRoles;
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

        // Without a role annotation the section runs for any caller; with one, the caller needs a
        // non-empty role listed in it, or CheyenneAuthorizationException stops the section before
        // the language index is set.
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
                // With annotation "admin" and role "sysadm", the search for ",sysadm," in
                // ",admin," fails and this exception is thrown.
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

        iLanguageIdx = getLanguageIdx(cLanguages);

        // EXTERNAL_USERMANAGEMENT is stored under the different name LOCK_USERMANAGEMENT, so code
        // reading the assigned value must use the new name; a null resolve result becomes the text
        // "null" through the string concatenation.
        Assign lAssign1 = newAssign();
        lAssign1.setDefault("true");
        lAssign1.start();
            lAssign1.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%", ESCAPING.NONE) + "");
            lAssign1.assign("LOCK_USERMANAGEMENT", "" + resolve("%EXTERNAL_USERMANAGEMENT%", ESCAPING.NONE) + "");
        lAssign1.finish();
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

        iLanguageIdx = getLanguageIdx(cLanguages);

        // Same header layout as the other dialogs: the caption is row 0 of cTranslations and the
        // css placeholder is built from the resolved cmode value.
        print("<diag revision=\"$Revision: 1.2 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" klantlogo=\""); print(resolve("%COMM_LOGO%")); print("\" id=\""); print(resolve("%cddid%")); print("\" css=\""); print(resolve("%" + resolve("%cmode%") + "_CSS%")); print("\" user=\""); print(resolve("%cusername%")); print("\" base=\""); print(resolve("%DD_PUB_BASE_URL%")); print("/\" sub_base=\""); print(resolve("%DD_SUB_NAME%")); print("\">"); 
            print("<attrset>");
            // This test uses the fixed list ",admin," rather than the annotation, so it applies
            // even when no annotation is set; a null role becomes ",null," and an empty one ",,",
            // neither is found, and the button is left out.
            if(",admin,".contains("," + getRole() + ","))
                    {
                        // &apos; carries the single quotes of the onclick argument inside the
                        // double-quoted XML attribute.
                        print("<attr fieldtype=\"hard_url_button\" id=\"XAMFormOverview\" class=\"linkbutton\" button_label=\"" + cTranslations[1][iLanguageIdx] + "\" lspan=\"1\" fspan=\"2\" role=\"admin\" onclick=\"KPWindowClearElement(&apos;kpwindowc2&apos;);\">");
                    print("<content target=\"kpwindowb2\">");
                    // The link is printed piece by piece: the resolved DD_URL, an equals sign, the
                    // resolved COREPREFIX, then the dialog name, so a COREPREFIX of p would end
                    // the link in =pXAMFormOverview.
                    print(resolve("%DD_URL%")); print("="); print(resolve("%COREPREFIX%")); print("XAMFormOverview");
                    print("</content>");
                    print("</attr>");
        }
                // Each attrset is closed outside the if, so open and close tags stay paired for
                // every role.
                print("</attrset>");
                    print("<attrset>");
                    if(",admin,".contains("," + getRole() + ","))
                    {
                        // Row 2 of cTranslations supplies this label; the rows follow the table
                        // order, where row 0 is the caption and rows 1 to 3 are the buttons.
                        print("<attr fieldtype=\"hard_url_button\" id=\"XAMQuestionOverview\" class=\"linkbutton\" button_label=\"" + cTranslations[2][iLanguageIdx] + "\" lspan=\"1\" fspan=\"2\" role=\"admin\" onclick=\"KPWindowClearElement(&apos;kpwindowc2&apos;);\">");
                    print("<content target=\"kpwindowb2\">");
                    print(resolve("%DD_URL%")); print("="); print(resolve("%COREPREFIX%")); print("XAMQuestionOverview");
                    print("</content>");
                    print("</attr>");
        }
                print("</attrset>");
                    print("<attrset>");
                    if(",admin,".contains("," + getRole() + ","))
                    {
                        // Row 3 is the last row of cTranslations, so a further button using row 4
                        // needs a new row; otherwise the lookup throws
                        // ArrayIndexOutOfBoundsException.
                        print("<attr fieldtype=\"hard_url_button\" id=\"XAMFormTemplateOverview\" class=\"linkbutton\" button_label=\"" + cTranslations[3][iLanguageIdx] + "\" lspan=\"1\" fspan=\"2\" role=\"admin\" onclick=\"KPWindowClearElement(&apos;kpwindowc2&apos;);\">");
                    print("<content target=\"kpwindowb2\">");
                    print(resolve("%DD_URL%")); print("="); print(resolve("%COREPREFIX%")); print("XAMFormTemplateOverview");
                    print("</content>");
                    print("</attr>");
        }
                print("</attrset>");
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

        iLanguageIdx = getLanguageIdx(cLanguages);
    }

    /** - translations - */
    private static final String[] cLanguages = {null, "nl", "en"};
    /**
     * Each row pairs a key-like text in column 0 with Dutch and English texts in columns 1 and 2,
     * matching the positions in cLanguages.
     */
    private static final String[][] cTranslations = {
        {"XAMMenu.cap", "Vragen en vragenlijsten", "Questions and forms"},
        {"XAMFormOverview.sn", "Overzicht vragenlijst", "Overview questionform"},
        {"XAMQuestionOverview.sn", "Vragen overzicht", "Overview questions"},
        {"XAMFormTemplateOverview.sn", "Overzicht templates", "Overview templates"}
    };
}
