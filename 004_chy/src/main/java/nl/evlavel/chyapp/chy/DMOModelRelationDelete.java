/*
 * Runs a confirm-then-delete dialog for one model relation on the Dialog base class. loadSection
 * checks the caller's role and copies P_MOD_ID and P_RELATION_ID into dialog variables. It then
 * selects the relation's details, counts the DMO_OBJECTOBJECT rows whose MM_ID equals the relation
 * id, and sets FEEDBACK_ERROR according to that count. dialogSection prints the XML form from
 * those resolved values, and offers CMD_DELETE only when the count read back as %MM_CNT% is "0".
 * submitSection calls the stored delete procedure when CMD_DELETE was the target, and redirects to
 * endstream on every path that passes the role check.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class DMOModelRelationDelete extends Dialog {

    /**
     * Column index into cTranslations, recomputed at the start of each handler from cLanguages.
     * Column 0 pairs with the null entry and holds keys such as DMOBack.btn, while columns 1 and 2
     * pair with "nl" and "en".
     */
    private int iLanguageIdx;

    //
    // BEGIN: Custom fields
    //

    private String iAuthRoles;
    /**
     * Static, so one logger serves every instance of this dialog.
     */
    private static Logger log4j = Log4jUtil.createLogger();

    //
    // END: Custom fields
    //

    protected void initialize ()
    {
        //
        // BEGIN: Custom initialization
        //
        setLegacyMode(false);
        //
        // END: Custom initialization
        //
    }

// load event handler

    protected void loadSection()
    {
        // cheyenne:getRole()
        iAuthRoles = getAnnotation("role");
        // A missing "role" annotation means the dialog has no role restriction and this whole
        // check is skipped.
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: "+getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            } else {
                // Wrapping both sides in commas makes only whole entries match. With roles
                // "admin,modman", the role "modman" finds ",modman," and passes, while "mod" finds
                // no ",mod," and is rejected.
                if (!(","+iAuthRoles+",").contains(","+lRole+",")) {
                    throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
                }
            }
        }
        // Must run before any cTranslations lookup below.
        iLanguageIdx = getLanguageIdx(cLanguages);
        // Copies the incoming request values into dialog variables without escaping. The leading
        // and trailing "" turn each resolved value into a String.
        Assign lAssign1 = newAssign();
        lAssign1.start();
        lAssign1.assign("P_MOD_ID", ""+resolve("%P_MOD_ID%", Dialog.ESCAPING.NONE)+"");
        lAssign1.assign("P_RELATION_ID", ""+resolve("%P_RELATION_ID%", Dialog.ESCAPING.NONE)+"");
        lAssign1.finish();
        // Reads one relation's details through the table function MODELRELATIONBYID. The two
        // parameters fill its two placeholders in the order they are added: relation id first,
        // then the current user id.
        Sql lSql2 = newSql();
        lSql2.start();
        lSql2.append("SELECT\n");
        lSql2.append("RELATION_ID,\n");
        lSql2.append("MODEL_ID,\n");
        lSql2.append("MODEL_NAME,\n");
        lSql2.append("MODEL_RELATED_ID,\n");
        lSql2.append("MODEL_RELATED_NAME,\n");
        lSql2.append("RELATION_NAME,\n");
        lSql2.append("RELATION_ORDER,\n");
        lSql2.append("MM_REL_ID,\n");
        lSql2.append("RELATION_CONDITION,\n");
        lSql2.append("MAX_OCCURRENCES,\n");
        lSql2.append("RELATION_MODE,\n");
        lSql2.append("FORM_ID,\n");
        lSql2.append("FORM_NAME\n");
        lSql2.addParameters(resolve("%P_RELATION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql2.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql2.append("FROM TABLE(DMO_MODELS.MODELRELATIONBYID(?, ?))\n");
        lSql2.finish();
        // Counts the DMO_OBJECTOBJECT rows that reference this relation. The count is aliased
        // MM_CNT so the code below can read it back as %MM_CNT%.
        Sql lSql3 = newSql();
        lSql3.start();
        lSql3.append("SELECT\n");
        lSql3.append("COUNT(*) MM_CNT\n");
        lSql3.append("FROM DMO_OBJECTOBJECT\n");
        lSql3.addParameters(resolve("%P_RELATION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql3.append("WHERE MM_ID = ?\n");
        lSql3.finish();
        // This is a string comparison, so only the exact text "0" takes this branch. Row 0 of
        // cTranslations holds the same key in all three columns, so the language never changes
        // which message is set here.
        if (resolve("%MM_CNT%").equals("0")) {
            Assign lAssign4 = newAssign();
            lAssign4.start();
            lAssign4.assign("FEEDBACK_ERROR", ""+cTranslations[0][iLanguageIdx]+"");
            lAssign4.finish();
        } else {
            Assign lAssign5 = newAssign();
            lAssign5.start();
            lAssign5.assign("FEEDBACK_ERROR", "@DMODeleterelationNr.msg");
            lAssign5.finish();
        }
    }

// dialog event handler

    protected void dialogSection()
    {
        // cheyenne:getRole()
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: "+getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            } else {
                if (!(","+iAuthRoles+",").contains(","+lRole+",")) {
                    throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
                }
            }
        }
        iLanguageIdx = getLanguageIdx(cLanguages);
        // Opens the diag element. Its name attribute is the translated caption, followed by a
        // space and ROOT_MOD_NAME.
        print("<diag revision=\"$Revision: 1.3 $\" name=\""+cTranslations[1][iLanguageIdx]+" ");
        print(resolve("%ROOT_MOD_NAME%"));
        print("\" klantlogo=\"");
        print(resolve("%COMM_LOGO%"));
        print("\" id=\"");
        print(resolve("%cddid%"));
        print("\" debug=\"");
        print(resolve("%DD_DIAG_DEBUG%"));
        print("\" css=\"");
        // The inner resolve builds a variable name from the mode. For example, if cmode resolves
        // to "X", the css attribute takes the value of %X_CSS%.
        print(resolve("%"+resolve("%cmode%")+"_CSS%"));
        print("\" user=\"");
        print(resolve("%cusername%"));
        print("\" base=\"");
        print(resolve("%DD_PUB_BASE_URL%"));
        print("/\" sub_base=\"");
        print(resolve("%DD_SUB_NAME%"));
        print("\">");
        print("<attrset>");
        // The back button's URL is DD_URL followed by "=endstream", which is the same destination
        // submitSection redirects to.
        print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\""+cTranslations[2][iLanguageIdx]+"\" fspan=\"1\">");
        print("<content>");
        print(resolve("%DD_URL%"));
        print("=endstream");
        print("</content>");
        print("</attr>");
        // Uses the same "0" test as loadSection, so the delete button appears only when
        // loadSection chose the row-0 message.
        if (resolve("%MM_CNT%").equals("0")) {
            print("<attr id=\"CMD_DELETE\" fieldtype=\"submit_button\" button_label=\""+cTranslations[3][iLanguageIdx]+"\" fspan=\"1\">");
            print("</attr>");
        }
        print("</attrset>");
        print("<attrset>");
        print("<attr fieldtype=\"thinstripe\" lspan=\"2\">");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr fieldtype=\"labelfield\" label=\""+cTranslations[4][iLanguageIdx]+"\" id=\"F_ROOT_NAME\" lalign=\"right\">");
        print("<content>");
        print(resolve("%MODEL_RELATED_NAME%"));
        print("</content>");
        print("</attr>");
        // Writes both ids as hidden fields. These are the values submitSection resolves when it
        // calls the delete procedure.
        print("<attr fieldtype=\"hidden\" id=\"P_RELATION_ID\">");
        print("<content>");
        print(resolve("%P_RELATION_ID%"));
        print("</content>");
        print("</attr>");
        print("<attr fieldtype=\"hidden\" id=\"P_MOD_ID\">");
        print("<content>");
        print(resolve("%P_MOD_ID%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr fieldtype=\"labelfield\" label=\""+cTranslations[5][iLanguageIdx]+"\" id=\"F_MM_NAME\" lalign=\"right\">");
        print("<content>");
        print(resolve("%RELATION_NAME%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr fieldtype=\"labelfield\" label=\""+cTranslations[6][iLanguageIdx]+"\" id=\"F_MM_ORDER\" lalign=\"right\">");
        print("<content>");
        print(resolve("%RELATION_ORDER%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr fieldtype=\"labelfield\" label=\""+cTranslations[7][iLanguageIdx]+"\" id=\"F_MM_MULTIPLE\" lalign=\"right\">");
        print("<content>");
        print(resolve("%MAX_OCCURRENCES%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr fieldtype=\"labelfield\" label=\""+cTranslations[8][iLanguageIdx]+"\" id=\"F_MM_CONDITION\" lalign=\"right\">");
        print("<content>");
        print(resolve("%RELATION_CONDITION%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        // This label and the form label below have no id attribute, unlike the other label fields.
        print("<attr fieldtype=\"labelfield\" lalign=\"right\" label=\""+cTranslations[9][iLanguageIdx]+"\">");
        print("<content>");
        print(resolve("%RELATION_MODE%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr fieldtype=\"labelfield\" lalign=\"right\" label=\""+cTranslations[10][iLanguageIdx]+"\">");
        print("<content>");
        print(resolve("%FORM_NAME%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("</diag>");
    }

// submit event handler

    protected void submitSection()
    {
        // cheyenne:getRole()
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: "+getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            } else {
                if (!(","+iAuthRoles+",").contains(","+lRole+",")) {
                    throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
                }
            }
        }
        iLanguageIdx = getLanguageIdx(cLanguages);
        // The comma wrapping matches the target name exactly, so only CMD_DELETE triggers the
        // delete.
        if (",CMD_DELETE,".contains(","+getTarget()+",")) {
            Sql lSql48 = newSql();
            lSql48.start();
            lSql48.append("BEGIN\n");
            // Calls the procedure in an anonymous PL/SQL block with three placeholders: the
            // relation id and the user id as IN, and the third as an OUT parameter named P_RESULT.
            lSql48.append("DMO_MODELS.MODELRELATIONDELETE(\n");
            lSql48.addParameters(resolve("%P_RELATION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql48.append("?,\n");
            lSql48.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql48.append("?,\n");
            lSql48.addParameters("P_RESULT", Sql.InOutType.OUT);
            lSql48.append("?\n");
            lSql48.append(");\n");
            lSql48.append("END;\n");
            lSql48.finish();
        }
        // Runs whether or not a delete happened, so every submit that passes the role check ends
        // at cddid=endstream.
        Redirect lRedirect49 = newRedirect();
        lRedirect49.start();
        lRedirect49.append("cddid=endstream");
        lRedirect49.finish();
    }

    /**
     * Entry order sets the cTranslations column each language uses, so this array and the table's
     * columns must stay aligned.
     */
    private static final String[] cLanguages = {
        null, "nl", "en"};

    /**
     * The handlers index rows by fixed numbers (0 to 10), so inserting or reordering a row shifts
     * every label after it.
     */
    private static final String[][] cTranslations = {
        {"DMODeleterelation.msg", "DMODeleterelation.msg", "DMODeleterelation.msg"},
        {"DMORelationChange.cap", "Relatie wijzigen", ""},
        {"DMOBack.btn", "Terug", "Back"},
        {"DMODelete.btn", "Verwijderen", "Delete"},
        {"DMORelatedObject.lbl", "Relaties", "Relations"},
        {"DMORelationName.lbl", "Relatie naam", "Relation name"},
        {"DMORelationOrder.lbl", "Volgorde", "Order"},
        {"DMOMultiple.lbl", "Aantal", "Number of occurrences"},
        {"DMOCondition.lbl", "Conditie", "Condition"},
        {"DMOSelPresentation.lbl", "Weergave:", "Display:"},
        {"DMOFormName.lbl", "Formulier", "Form"}    };
}
