/*
 * Lets a user see and set which roles may view, create and edit each question of one form.
 * loadSection reads the form named by P_FORM_ID and copies its CONTEXT_ID into P_CONTEXT_ID. It
 * then lists the context's questions, runs one rights query per question, and loads the role list.
 * dialogSection walks those result sets by their ids and prints a table with three checkbox
 * columns of role bits. submitSection sums the ticked bits back into RIGHTS_VIEW, RIGHTS_CREATE
 * and RIGHTS_EDIT, then redirects to this dialog. Every section first runs the same role check,
 * driven by the "role" annotation.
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

public class XAMFormQuestionRights extends Dialog {
    /**
     * Column into cTranslations for the current language, recomputed at the start of every
     * section.
     */
    private int iLanguageIdx;
    /**
     * Comma-separated role list from the "role" annotation, or null when the dialog has none.
     */
    private String iAuthRoles;

    private static Logger log4j = Log4jUtil.createLogger();    

    public XAMFormQuestionRights() {

    }

    /*
    * Disable legacy mode
    */ 
    protected void initialize()
    {
        setLegacyMode(false);
    }

	protected void loadSection()
	{
        /* 
         * Authorization rule by role.
         * Forbid access when no active role is found, or wrong role is found
         */
        iAuthRoles = getAnnotation("role");
        // A null annotation lets any role in. Otherwise the active role must be non-empty and
        // match a whole list entry. Both sides are wrapped in commas, so with roles "ADMIN,EDITOR"
        // the role "EDITOR" matches ",EDITOR," but "EDIT" does not. Entries must have no spaces
        // around the commas, or they never match.
        if (iAuthRoles!=null) {
            String lRole = this.getRole();
            log4j.info("Current role: " + this.getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole==null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

        // Gives the index of the current language in cLanguages, which also selects the matching
        // column of cTranslations.
        iLanguageIdx = getLanguageIdx(cLanguages);
        Assign lockAssign=newAssign();
        lockAssign.setDefault("true");
        lockAssign.start();
        // LOCK_LIB and LOCK_USERMANAGEMENT are filled from resolved placeholders.
        // setDefault("true") is configured before start(), as every component here is set up
        // before start and closed with finish.
        lockAssign.assign("LOCK_LIB",""+resolve("%LOCK_LIB%",Dialog.ESCAPING.NONE)+"");
        lockAssign.assign("LOCK_USERMANAGEMENT",""+resolve("%EXTERNAL_USERMANAGEMENT%",Dialog.ESCAPING.NONE)+"");
        lockAssign.finish();
        Assign formAssign=newAssign();
        formAssign.start();
        formAssign.assign("P_FORM_ID",""+resolve("%P_FORM_ID%",Dialog.ESCAPING.NONE)+"");
        formAssign.finish();
        // The result set gets the id FORM_F, and its columns use _S suffixes, so dialogSection can
        // print them as %FORM_ID_S% and %FORM_NAME_S%. CONTEXT_ID keeps its name because the next
        // assign reads it.
        Sql formSql=newSql();
        formSql.setId("FORM_F");
        formSql.start();
        formSql.append("/*get form*/\n");
        formSql.append("SELECT\n");
        formSql.append("FORM_ID FORM_ID_S,\n");
        formSql.append("FORM_NAME FORM_NAME_S,\n");
        formSql.append("CONTEXT_ID\n");
        formSql.append("FROM XAM_FORM\n");
        // Each parameter is added just before the text line holding its ? marker, so parameters
        // and markers stay in the same order.
        formSql.addParameters(resolve("%P_FORM_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
        formSql.append("WHERE FORM_ID = ?\n");
        formSql.finish();
        Assign contextAssign=newAssign();
        contextAssign.setScope("flash");
        contextAssign.start();
        // %CONTEXT_ID% comes from the FORM_F row, so this assign must follow formSql.finish().
        // Everything keyed on P_CONTEXT_ID below depends on it, including the update in
        // submitSection.
        contextAssign.assign("P_CONTEXT_ID",""+resolve("%CONTEXT_ID%",Dialog.ESCAPING.NONE)+"");
        contextAssign.assign("P_FORM_ID",""+resolve("%P_FORM_ID%",Dialog.ESCAPING.NONE)+"");
        contextAssign.finish();
        // One row per question linked to the form's context. The id "questions" is looped over
        // again in dialogSection.
        Sql questionsSql=newSql();
        questionsSql.setId("questions");
        questionsSql.start();
        questionsSql.append("SELECT\n");
        questionsSql.append("F_Q.QUESTION_ID QUESTION_ID_S,\n");
        questionsSql.append("CASE\n");
        // Questions that belong to a set get a " - " prefix, which marks them as set members in
        // the list.
        questionsSql.append("WHEN F_Q.SET_ID IS NOT NULL THEN ' - ' || Q.QUESTION_TEXT\n");
        questionsSql.append("else Q.QUESTION_TEXT\n");
        questionsSql.append("END QUESTION_TEXT_S,\n");
        questionsSql.append("Q.QUESTION_NAME QUESTION_NAME_S,\n");
        questionsSql.append("F_Q.DISPLAY_ORDER QUESTION_DISPLAY_ORDER_S\n");
        questionsSql.append("FROM XAM_CONTEXT_QUESTION F_Q, XAM_QUESTION Q\n");
        questionsSql.append("WHERE F_Q.QUESTION_ID = Q.QUESTION_ID\n");
        questionsSql.addParameters(resolve("%P_CONTEXT_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
        questionsSql.append("AND F_Q.CONTEXT_ID = ?\n");
        // Questions are sorted by display order. Within one display order, the row whose SET_ORDER
        // is null comes first, followed by set members in SET_ORDER.
        questionsSql.append("ORDER BY F_Q.DISPLAY_ORDER, F_Q.SET_ORDER NULLS FIRST\n");
        questionsSql.finish();
        Loop questionsLoop=newLoop();
        questionsLoop.setOver("questions");
        questionsLoop.start();
        while(questionsLoop.isTrue()) {
            Sql rightsSql=newSql();
            // Each question gets its own result set, named by its id. Question 42 gives
            // "42_rights", the name dialogSection rebuilds from %QUESTION_ID_S% to loop over it.
            rightsSql.setId(""+resolve("%QUESTION_ID_S%",Dialog.ESCAPING.NONE)+"_rights");
            rightsSql.start();
            rightsSql.append("SELECT\n");
            // Each role position becomes one bit: position 1 gives 1, position 3 gives 4.
            rightsSql.append("power(2,p.position -1) \"VALUE\",\n");
            rightsSql.append("CASE\n");
            // A role's bit is returned when it is set in the stored mask, and null when it is
            // clear. With RIGHTS_VIEW = 5 (binary 101), positions 1, 2 and 3 give 1, null and 4.
            // When the mask itself is null, bitand is null, nvl turns it into 1, and every role
            // counts as allowed.
            rightsSql.append("WHEN nvl(bitand(fq.RIGHTS_VIEW,power(2,p.position -1)),1) > 0 THEN power(2,p.position -1) END \"RIGHTS_VIEW\",\n");
            rightsSql.append("CASE WHEN nvl(bitand(fq.RIGHTS_CREATE,power(2,p.position -1)),1) > 0 THEN power(2,p.position -1) END \"RIGHTS_CREATE\",\n");
            rightsSql.append("CASE WHEN nvl(bitand(fq.RIGHTS_EDIT,power(2,p.position -1)),1) > 0 THEN power(2,p.position -1) END \"RIGHTS_EDIT\"\n");
            // The one context-question row is joined with every role position, giving one row per
            // role. Rows are sorted by ROLE_ID, as in stmt_10, so the checkboxes line up under the
            // role initials in the header row.
            rightsSql.append("FROM XAM_CONTEXT_QUESTION fq, XAM_ROLE_POSITION p\n");
            rightsSql.addParameters(resolve("%QUESTION_ID_S%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
            rightsSql.append("WHERE fq.QUESTION_ID = ?\n");
            rightsSql.addParameters(resolve("%P_CONTEXT_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
            rightsSql.append("AND fq.CONTEXT_ID = ?\n");
            rightsSql.append("ORDER BY p.ROLE_ID\n");
            rightsSql.finish();
        }
        questionsLoop.finish();
        // Lists the roles that have a position, each with its first letter as a short column
        // label. It is ordered like the per-question rights queries.
        Sql roleSql=newSql();
        roleSql.setId("stmt_10");
        roleSql.start();
        roleSql.append("SELECT\n");
        roleSql.append("R.ROLE_ID, SUBSTR(R.ROLE_NAME, 1,1) \"ROLE_NAME_SHORT\",\n");
        roleSql.append("R.ROLE_NAME FROM XAM_ROLES R, XAM_ROLE_POSITION P WHERE\n");
        roleSql.append("R.ROLE_ID = P.ROLE_ID ORDER BY p.ROLE_ID\n");
        roleSql.finish();
    }

	protected void dialogSection() {

        /** 
         * Authorization rule by role.
         * Forbid access when no active role is found, or wrong role is found
         */
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles!=null) {
            String lRole = this.getRole();
            log4j.info("Current role: " + this.getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole==null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

        iLanguageIdx = getLanguageIdx(cLanguages);
        
        // The css attribute resolves twice: if cmode is "X", the inner call yields "%X_CSS%",
        // which is then resolved.
        print("<diag revision=\"$Revision: 1.4 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" klantlogo=\"");
        print(resolve("%COMM_LOGO%"));
        print("\" id=\"");
        print(resolve("%cddid%"));
        print("\" css=\"");
        print(resolve("%"+resolve("%cmode%")+"_CSS%"));
        print("\" user=\"");
        print(resolve("%cusername%"));
        print("\" base=\"");
        print(resolve("%DD_PUB_BASE_URL%"));
        print("/\" sub_base=\"");
        print(resolve("%DD_SUB_NAME%"));
        print("\">");
        print("<attrset>");
        print("<attr fieldtype=\"submit_button\" id=\"save\" button_label=\"" + cTranslations[1][iLanguageIdx] +"\" fspan=\"1\" mode=\"bottom\">");
        print("</attr>");
        // The back button's URL is DD_URL followed by "=XAMFormOverview".
        print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" + cTranslations[2][iLanguageIdx] +"\" fspan=\"1\" mode=\"bottom\">");
        print("<content>");
        print(resolve("%DD_URL%"));
        print("=XAMFormOverview");
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        // The form id travels with the page as a hidden field.
        print("<attr id=\"FORM_ID_F\" fieldtype=\"hidden\">");
        print("<content>");
        print(resolve("%FORM_ID_S%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr id=\"FORM_NAME_F\" fieldtype=\"labelfield\" lalign=\"right\" label=\"" + cTranslations[3][iLanguageIdx]+"\" lspan=\"1\" fspan=\"1\">");
        print("<content>");
        print(resolve("%FORM_NAME_S%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr fieldtype=\"thinstripe\" id=\"streep\" fspan=\"2\">");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        // The table_list has the same id, FORM_F, as the form query. Its item values are question
        // ids, and submitSection loops over FORM_F.
        print("<attr fieldtype=\"table_list\" id=\"FORM_F\" fspan=\"2\">");
        print("<header>");
        // Five headers: question text, name, then the view, create and edit columns.
        print("" + cTranslations[4][iLanguageIdx] +"");
        print("</header>");
        print("<header>");
        print("" + cTranslations[3][iLanguageIdx] +"");
        print("</header>");
        print("<header>");
        print("" + cTranslations[5][iLanguageIdx] +"");
        print("</header>");
        print("<header>");
        print("" + cTranslations[6][iLanguageIdx] +"");
        print("</header>");
        print("<header>");
        print("" + cTranslations[7][iLanguageIdx] +"");
        print("</header>");
        // Header row with value -1. The two empty labels sit over the text and name columns, and
        // each of the three other labels repeats the role initials.
        print("<item value=\"-1\">");
        print("<label>");
        print("</label>");
        print("<label>");
        print("</label>");
        print("<label>");
        // One span per role, showing the initial with the full name as tooltip. The same pass is
        // repeated for the create and edit columns.
        Loop roleLoopView=newLoop();
        roleLoopView.setOver("stmt_10");
        roleLoopView.start();
        while(roleLoopView.isTrue()) {
            print("<span style=\"width: 15px;\" title=\"");
            print(resolve("%ROLE_NAME%"));
            print("\">");
            print(resolve("%ROLE_NAME_SHORT%"));
            print("</span>");
        }
        roleLoopView.finish();
        print("</label>");
        print("<label>");
        Loop roleLoopCreate=newLoop();
        roleLoopCreate.setOver("stmt_10");
        roleLoopCreate.start();
        while(roleLoopCreate.isTrue()) {
            print("<span style=\"width: 15px;\" title=\"");
            print(resolve("%ROLE_NAME%"));
            print("\">");
            print(resolve("%ROLE_NAME_SHORT%"));
            print("</span>");
        }
        roleLoopCreate.finish();
        print("</label>");
        print("<label>");
        Loop roleLoopEdit=newLoop();
        roleLoopEdit.setOver("stmt_10");
        roleLoopEdit.start();
        while(roleLoopEdit.isTrue()) {
            print("<span style=\"width: 15px;\" title=\"");
            print(resolve("%ROLE_NAME%"));
            print("\">");
            print(resolve("%ROLE_NAME_SHORT%"));
            print("</span>");
        }
        roleLoopEdit.finish();
        print("</label>");
        print("</item>");
        // One table row per question from the "questions" result set, in the same order as loaded.
        Loop questionLoop=newLoop();
        questionLoop.setOver("questions");
        questionLoop.start();
        while(questionLoop.isTrue()) {
            print("<item value=\"");
            print(resolve("%QUESTION_ID_S%"));
            print("\">");
            print("<label>");
            print(resolve("%QUESTION_TEXT_S%"));
            print("</label>");
            print("<label nowrap=\"nowrap\">");
            print(resolve("%QUESTION_NAME_S%"));
            print("</label>");
            print("<label attrset=\"true\">");
            // The checkbox id is the question id plus _RIGHTS_VIEW, such as "42_RIGHTS_VIEW".
            // submitSection reads the ticked values under that name.
            print("<attr fieldtype=\"checkbox\" id=\"");
            print(resolve("%QUESTION_ID_S%"));
            print("_RIGHTS_VIEW\">");
            // The first pass over the question's rights rows prints one option per role, whose
            // value is that role's bit.
            Loop viewValuesLoop=newLoop();
            viewValuesLoop.setOver(""+resolve("%QUESTION_ID_S%")+"_rights");
            viewValuesLoop.start();
            while(viewValuesLoop.isTrue()) {
                print("<item value=\"");
                print(resolve("%VALUE%"));
                print("\" label=\"\">");
                print("</item>");
            }
            viewValuesLoop.finish();
            // The second pass prints the checked values. Roles whose bit is clear have a null
            // RIGHTS_VIEW.
            Loop viewContentLoop=newLoop();
            viewContentLoop.setOver(""+resolve("%QUESTION_ID_S%")+"_rights");
            viewContentLoop.start();
            while(viewContentLoop.isTrue()) {
                print("<content>");
                print(resolve("%RIGHTS_VIEW%"));
                print("</content>");
            }
            viewContentLoop.finish();
            print("</attr>");
            print("</label>");
            print("<label attrset=\"true\">");
            print("<attr fieldtype=\"checkbox\" id=\"");
            print(resolve("%QUESTION_ID_S%"));
            print("_RIGHTS_CREATE\">");
            // Same two passes for create rights, reading RIGHTS_CREATE.
            Loop createValuesLoop=newLoop();
            createValuesLoop.setOver(""+resolve("%QUESTION_ID_S%")+"_rights");
            createValuesLoop.start();
            while(createValuesLoop.isTrue()) {
                print("<item value=\"");
                print(resolve("%VALUE%"));
                print("\" label=\"\">");
                print("</item>");
            }
            createValuesLoop.finish();
            Loop createContentLoop=newLoop();
            createContentLoop.setOver(""+resolve("%QUESTION_ID_S%")+"_rights");
            createContentLoop.start();
            while(createContentLoop.isTrue()) {
                print("<content>");
                print(resolve("%RIGHTS_CREATE%"));
                print("</content>");
            }
            createContentLoop.finish();
            print("</attr>");
            print("</label>");
            print("<label attrset=\"true\">");
            print("<attr fieldtype=\"checkbox\" id=\"");
            print(resolve("%QUESTION_ID_S%"));
            print("_RIGHTS_EDIT\">");
            // Same two passes for edit rights, reading RIGHTS_EDIT.
            Loop editValuesLoop=newLoop();
            editValuesLoop.setOver(""+resolve("%QUESTION_ID_S%")+"_rights");
            editValuesLoop.start();
            while(editValuesLoop.isTrue()) {
                print("<item value=\"");
                print(resolve("%VALUE%"));
                print("\" label=\"\">");
                print("</item>");
            }
            editValuesLoop.finish();
            Loop editContentLoop=newLoop();
            editContentLoop.setOver(""+resolve("%QUESTION_ID_S%")+"_rights");
            editContentLoop.start();
            while(editContentLoop.isTrue()) {
                print("<content>");
                print(resolve("%RIGHTS_EDIT%"));
                print("</content>");
            }
            editContentLoop.finish();
            print("</attr>");
            print("</label>");
            print("</item>");
        }
        questionLoop.finish();
        print("</attr>");
        print("</attrset>");
        print("</diag>");
	}

	protected void submitSection() {
            /* 
             * Authorization rule by role.
             * Forbid access when no active role is found, or wrong role is found
             */
            iAuthRoles = getAnnotation("role");
            if (iAuthRoles!=null) {
                String lRole = this.getRole();
                log4j.info("Current role: " + this.getRole());
                log4j.info("Required roles: " + iAuthRoles);
                if (lRole==null || lRole.equals("")) {
                    throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
                }
                else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
                }
            }

          iLanguageIdx = getLanguageIdx(cLanguages);
          // Walks FORM_F and writes one update per question.
          Loop formLoop=newLoop();
          formLoop.setOver("FORM_F");
          formLoop.start();
          while(formLoop.isTrue()) {
              // The target is wrapped in commas so only the exact target "save" matches. Any other
              // target leaves the loop without updates.
              if (",save,".contains("," + getTarget() + ",")) {
                  Sql updateSql=newSql();
                  updateSql.start();
                  updateSql.append("UPDATE xam_context_question SET\n");
                  // The name nests %FORM_F% inside, so for question 42 it reads %42_RIGHTS_VIEW%.
                  // That is the checkbox id printed in dialogSection.
                  updateSql.addParameters(resolve("%%FORM_F%_RIGHTS_VIEW%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
                  // The ticked values are passed to SPLIT as one comma-separated string and
                  // summed. Ticking bits 1 and 4 stores 5. With nothing ticked, SUM is null and
                  // nvl stores 0.
                  updateSql.append("RIGHTS_VIEW = (SELECT nvl(SUM(COLUMN_VALUE),0) FROM TABLE(SPLIT(cast(? as varchar2(4000)), ','))),\n");
                  updateSql.addParameters(resolve("%%FORM_F%_RIGHTS_CREATE%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
                  updateSql.append("RIGHTS_CREATE = (SELECT nvl(SUM(COLUMN_VALUE),0) FROM TABLE(SPLIT(cast(? as varchar2(4000)), ','))),\n");
                  updateSql.addParameters(resolve("%%FORM_F%_RIGHTS_EDIT%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
                  updateSql.append("RIGHTS_EDIT = (SELECT nvl(SUM(COLUMN_VALUE),0) FROM TABLE(SPLIT(cast(? as varchar2(4000)), ',')))\n");
                  // The update touches only the row for this context and the question in the
                  // current loop step.
                  updateSql.addParameters(resolve("%P_CONTEXT_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
                  updateSql.append("WHERE CONTEXT_ID = ?\n");
                  updateSql.addParameters(resolve("%FORM_F%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
                  updateSql.append("AND QUESTION_ID=?\n");
                  updateSql.finish();
              }
          }
          formLoop.finish();
          // After a save, the dialog reloads itself with the same form id, URL-escaped, so the
          // page shows the stored rights.
          if (",save,".contains("," + getTarget() + ",")) {
              Redirect redirect=newRedirect();
              redirect.start();
              redirect.append("cddid=XAMFormQuestionRights&P_FORM_ID=" + resolve("%P_FORM_ID%",Dialog.ESCAPING.URL) + "&");   
              redirect.finish();   
              return;
          }
	}

   
    /**
     * Index 0 is null, 1 is "nl" and 2 is "en". These match the columns of each cTranslations row.
     */
    private final static String[] cLanguages = { null, "nl" , "en"};
    /**
     * Each row holds a key, the Dutch text and the English text. The trailing number is the index
     * used in dialogSection.
     */
    private final static String cTranslations[][] = {
                                                    {"XAMFormOverview.cap","Vragenlijsten","Forms"}, //0
                                                    {"Save.cmd","Opslaan","Save"}, //1
                                                    {"Cancel.cmd","Annuleer","Cancel"}, //2
                                                    {"Name.sn","Naam","Name"}, //3
                                                    {"XAMQuestiontext.sn","Formulering van de vraag","Formulate question"}, //4
                                                    {"XAMRightsView","Tonen","View"}, //5
                                                    {"XAMRightsCreate","Maken","Create"}, //6
                                                    {"XAMRightsEdit","Wijzigen","Edit"} //7
                                                 };
}
