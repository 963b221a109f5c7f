/*
 * A dialog for the matching screen. Each engine section first checks the caller's role against the
 * "role" annotation and then picks the language column for cTranslations. When the annotation is
 * present and the role does not match, it throws CheyenneAuthorizationException. loadSection also
 * stores the resolved LOCK_LIB and EXTERNAL_USERMANAGEMENT values through an Assign block.
 * dialogSection prints a diag element holding two label attributes whose texts come from
 * cTranslations. iAuthRoles and iLanguageIdx are rewritten at the start of every section, so no
 * section relies on another having run first.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class XAMMatchStart
    extends Dialog
{
    /** - properties - */
    private int iLanguageIdx;
    private String iAuthRoles;
    /**
     * Static, so one logger is shared by every instance; it records the current and required roles
     * only when a section finds a role annotation.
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

        // A null annotation means no restriction: the role test is skipped and the section goes on
        // for any caller, including one with no role at all.
        if(iAuthRoles != null)
        {
            String lRole = getRole();

            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);

            // Check if there is a role and check if the role is allowed for this dialogue
            if(lRole == null || lRole.equals(""))
            {
                // Null and empty are treated alike here; without this branch a null role would
                // reach the list test as the text ",null," and get only the general message.
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            } else if(!("," + iAuthRoles + ",").contains("," + lRole + ","))
            {
                // Both sides are wrapped in commas so only whole entries match: with annotation
                // "admin,docent", role "docent" finds ",docent," and passes, while role "doc"
                // searches for ",doc," and is rejected.
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

        // The returned index is used directly as the column into every cTranslations row, whose
        // columns line up with cLanguages: column 1 for "nl", column 2 for "en".
        iLanguageIdx = getLanguageIdx(cLanguages);

        // The start, assign and finish calls bracket the two assignments; both values come from
        // resolve with ESCAPING.NONE, and the "" + ... + "" wrapping turns a null result into the
        // text "null".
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

        // The css attribute is resolved in two steps: the value of %cmode% is spliced into a new
        // placeholder, so a cmode of kpwindow would make the lookup %kpwindow_CSS%; the name
        // attribute is row 0 of cTranslations in the chosen language.
        print("<diag revision=\"$Revision: 1.2 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" klantlogo=\""); print(resolve("%COMM_LOGO%")); print("\" id=\""); print(resolve("%cddid%")); print("\" css=\""); print(resolve("%" + resolve("%cmode%") + "_CSS%")); print("\" user=\""); print(resolve("%cusername%")); print("\" base=\""); print(resolve("%DD_PUB_BASE_URL%")); print("/\" sub_base=\""); print(resolve("%DD_SUB_NAME%")); print("\">"); 
            print("<attrset>");
            print("<attr fieldtype=\"labelfield\" id=\"user\" lalign=\"right\">");
                        print("<content>");
                        // Rows 1 and 2 supply the texts of the two labels; in this table both read
                        // "Matchen" in Dutch and "Matching" in English.
                        print("" + cTranslations[1][iLanguageIdx] + "");
                        print("</content>");
                    print("</attr>");
                print("<attr fieldtype=\"labelfield\" id=\"user\" lalign=\"right\">");
                            print("<content>");
                            print("" + cTranslations[2][iLanguageIdx] + "");
                            print("</content>");
                        print("</attr>");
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
     * Column 0 of each row holds a key-like text opposite the null entry of cLanguages, and
     * columns 1 and 2 hold the Dutch and English texts picked by iLanguageIdx.
     */
    private static final String[][] cTranslations = {
        {"XAMMatchen.cap", "Matchen", "Matching"},
        {"XAMMatchStart.sn", "Matchen", "Matching"},
        {"XAMMatchIntro.blk", "Matchen", "Matching"}
    };
}
