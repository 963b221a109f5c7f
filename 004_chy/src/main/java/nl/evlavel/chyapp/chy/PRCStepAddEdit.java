/*
 * Builds a form for creating or editing one process step. loadSection queries the step by id when
 * P_STEP_ID is set, and always queries the deadline units under the id "listdeadlinetypes".
 * dialogSection prints the form as XML, filling the fields from those results. submitSection
 * passes the entered values to PRC_PROCESSES.STEPADDEDIT and then redirects. Each section first
 * repeats the same role check and sets the language index used to pick labels from cTranslations.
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

public class PRCStepAddEdit
extends nl.evlavel.cheyenne.engine.Dialog
{
  /**
   * Column of cTranslations to read labels from; it is set again at the start of every section
   * from getLanguageIdx(cLanguages).
   */
  private int iLanguageIdx;
  /**
   * Comma-separated list of allowed roles from the "role" annotation, read again in each section
   * before anything else runs.
   */
  private String iAuthRoles;

  private static Logger log4j = Log4jUtil.createLogger();


  public PRCStepAddEdit()
  {
  }


  protected void initialize()
  {
    this.setLegacyMode(false);
  }


  protected void loadSection()
  {
    // AUTHENTICATION CODE
    // make sure that only people
    // with the given roles are
    // allowed to view this dialogue
    iAuthRoles = this.getAnnotation("role");
    // With no "role" annotation the check is skipped entirely and any caller, even one without a
    // role, gets through.
    if (iAuthRoles != null)
    {
      String lRole = this.getRole();

      log4j.info("Current role: " + this.getRole());
      log4j.info("Required roles: " + iAuthRoles);

      // A missing or empty role is rejected before the membership test, with its own message.
      if (lRole == null || lRole.equals(""))
      {
        throw new  CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      }
      else if (! ("," + iAuthRoles + ",").contains("," + lRole + ","))
      {
        // Both the list and the role are wrapped in commas so only whole entries match: for roles
        // "admin,editor", role "edit" becomes ",edit," and is not found in ",admin,editor,", while
        // "editor" is found.
        throw new  CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }

    // The language index must be set before any label lookup; the brace after this statement only
    // opens a plain block.
    this.iLanguageIdx = getLanguageIdx(cLanguages);{
        
        // Only an existing step (non-empty P_STEP_ID) is queried; for a new step no step query
        // runs, so the STEP_ fields get no values from it.
        if (!resolve("%P_STEP_ID%").equals("")) {
          Assign assign = this.newAssign();
          // Stores the unescaped id under the same name in the flash scope before the step query
          // runs.
          assign.setScope("flash");
          assign.start();
          assign.assign("P_STEP_ID", "" + resolve("%P_STEP_ID%", Dialog.ESCAPING.NONE) + "");
          assign.finish();

          Sql sql = this.newSql();
          sql.start();
          sql.append("SELECT\n");
          sql.append("STEP_NAME,\n");
          sql.append("STEP_DESCRIPTION,\n");
          sql.append("STEP_DEADLINETYPE,\n");
          sql.append("STEP_DEADLINE\n");
          // The two IN parameters are added in the order of the two ? marks in the FROM clause
          // below: step id first, then language.
          sql.addParameters(resolve("%P_STEP_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
          sql.addParameters(resolve("%clanguage%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
          sql.append("FROM TABLE(PRC_PROCESSES.STEPBYID(?, ?))\n");
          sql.finish();
        }

        Sql sql = this.newSql();
        // This id is the name the Loop in dialogSection iterates over with setOver to fill the
        // deadline-unit popup.
        sql.setId("listdeadlinetypes");
        sql.start();
        sql.append("SELECT\n");
        sql.append("REFERENCE_ID,\n");
        sql.append("REFERENCE_LABEL,\n");
        sql.append("REFERENCE_VALUE\n");
        sql.addParameters(resolve("%clanguage%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        sql.append("FROM table(prc_processes.referencelist('DEADLINE_UNIT', ?))\n");
        // Sorts on the third selected column, REFERENCE_VALUE, so the popup shows units in that
        // order rather than by label.
        sql.append("order by 3\n");
        sql.finish();
        
    }

  }


  protected void dialogSection()
  {
    // AUTHENTICATION CODE
    // make sure that only people
    // with the given roles are
    // allowed to view this dialogue
    iAuthRoles = this.getAnnotation("role");
    if (iAuthRoles != null)
    {
      String lRole = this.getRole();

      log4j.info("Current role: " + this.getRole());
      log4j.info("Required roles: " + iAuthRoles);

      if (lRole == null || lRole.equals(""))
      {
        throw new  CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      }
      else if (! ("," + iAuthRoles + ",").contains("," + lRole + ","))
      {
        throw new  CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }

    this.iLanguageIdx = getLanguageIdx(cLanguages);{
        
        // Root element of the form; the caption comes from row 0 of cTranslations for the current
        // language column.
        print("<diag revision=\"$Revision: 1.1 $\" name=\"" + cTranslations[0][this.iLanguageIdx] + "\" klantlogo=\"");
        print(resolve("%COMM_LOGO%"));
        print("\" id=\"");
        print(resolve("%cddid%"));
        print("\" debug=\"");
        print(resolve("%DD_DIAG_DEBUG%"));
        print("\" css=\"");
        // Two-step lookup: cmode is resolved first and used to build the variable name, so if
        // cmode resolved to "EDIT" the stylesheet would come from %EDIT_CSS%.
        print(resolve("%" + resolve("%cmode%") + "_CSS%"));
        print("\" user=\"");
        print(resolve("%cusername%"));
        print("\" base=\"");
        print(resolve("%DD_PUB_BASE_URL%"));
        // A slash is appended after the base URL inside the attribute value.
        print("/\" sub_base=\"");
        print(resolve("%DD_SUB_NAME%"));
        print("\">");

        print("<attrset>");
        print("<attr id=\"FDBACK_OK\" fieldtype=\"label\" subtype=\"feedbackoktext\" fspan=\"2\" align=\"center\">");
        print("<content>");
        print(resolve("%FEEDBACK_OK%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");

        print("<attrset>");
        print("<attr id=\"FDBACK_ERROR\" fieldtype=\"label\" subtype=\"feedbackerrortext\" fspan=\"2\" align=\"center\">");
        print("<content>");
        print(resolve("%FEEDBACK_ERROR%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");

        print("<attrset>");
        print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" + cTranslations[1][this.iLanguageIdx] + "\" fspan=\"1\">");
        print("<content>");
        // The back button's content is DD_URL followed by "=endstream", the same cddid value the
        // close redirect in submitSection uses.
        print(resolve("%DD_URL%"));
        print("=endstream");
        print("</content>");
        print("</attr>");
        print("</attrset>");
        // spacer
        print("<attrset>");
        print("<attr fieldtype=\"whitespace\" lspan=\"4\">");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        // The field ids NAME, DESCRIPTION, DEADLINETYPE and DEADLINE are the names submitSection
        // resolves as input values; each field's content is the step value loaded in loadSection.
        print("<attr fieldtype=\"text\" id=\"NAME\" label=\"" + cTranslations[2][this.iLanguageIdx] + "\" validate=\"blank\">");
        print("<content>");
        print(resolve("%STEP_NAME%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr fieldtype=\"textarea\" id=\"DESCRIPTION\" cols=\"60\" rows=\"4\" max_length=\"250\" validate=\"blank\" label=\"" + cTranslations[3][this.iLanguageIdx] + "\">");
        print("<content>");
        print(resolve("%STEP_DESCRIPTION%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        // The popup starts with an item whose value is empty and whose label is the "select" text,
        // then one item per deadline unit.
        print("<attr fieldtype=\"popup\" id=\"DEADLINETYPE\" label=\"" + cTranslations[4][this.iLanguageIdx] + "\">");
        print("<item value=\"\" label=\"" + cTranslations[5][this.iLanguageIdx] + "\">");
        print("</item>");
        Loop loop = this.newLoop();
        loop.setOver("listdeadlinetypes");
        loop.start();
        // Each pass prints one item from the current row of listdeadlinetypes, with REFERENCE_ID
        // as the value and REFERENCE_LABEL as the label.
        while (loop.isTrue()) {
          print("<item value=\"");
          print(resolve("%REFERENCE_ID%"));
          print("\" label=\"");
          print(resolve("%REFERENCE_LABEL%"));
          print("\">");
          print("</item>");
        }
        loop.finish();
        print("<content>");
        // The content carries the step's stored deadline type, which is empty for a new step.
        print(resolve("%STEP_DEADLINETYPE%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr fieldtype=\"text\" id=\"DEADLINE\" label=\"" + cTranslations[6][this.iLanguageIdx] + "\" validate=\"blank\">");
        print("<content>");
        print(resolve("%STEP_DEADLINE%"));
        print("</content>");
        print("</attr>");
        print("</attrset>");
        // spacer
        print("<attrset>");
        print("<attr fieldtype=\"whitespace\" lspan=\"4\">");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        // These two button ids are the targets submitSection compares against when choosing
        // whether to save and where to redirect.
        print("<attr id=\"CMD_SAVE\" fieldtype=\"submit_button\" button_label=\"" + cTranslations[7][this.iLanguageIdx] + "\" fspan=\"1\">");
        print("</attr>");
        print("<attr id=\"CMD_SAVE_CLOSE\" fieldtype=\"submit_button\" button_label=\"" + cTranslations[8][this.iLanguageIdx] + "\" fspan=\"1\">");
        print("</attr>");
        print("</attrset>");
        
        print("</diag>");
        
    }

  }


  protected void submitSection()
  {
    // AUTHENTICATION CODE
    // make sure that only people
    // with the given roles are
    // allowed to view this dialogue
    iAuthRoles = this.getAnnotation("role");
    if (iAuthRoles != null)
    {
      String lRole = this.getRole();

      log4j.info("Current role: " + this.getRole());
      log4j.info("Required roles: " + iAuthRoles);

      if (lRole == null || lRole.equals(""))
      {
        throw new  CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      }
      else if (! ("," + iAuthRoles + ",").contains("," + lRole + ","))
      {
        throw new  CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }

    this.iLanguageIdx = getLanguageIdx(cLanguages);{
        
        // Empty P_STEP_ID means a new step: the procedure gets P_STEP_ID as an OUT parameter in
        // its first position instead of an input value.
        if (resolve("%P_STEP_ID%").equals("")) {
          // Only the two save buttons run the procedure; the target is wrapped in commas like the
          // role check, so "CMD_SAVE" matches ",CMD_SAVE," but a partial name does not.
          if (",CMD_SAVE,CMD_SAVE_CLOSE,".contains("," + this.getTarget() + ",")) {
            Sql sql = this.newSql();
            sql.start();
            sql.append("BEGIN\n");
            sql.append("PRC_PROCESSES.STEPADDEDIT(\n");
            // Six ? marks are bound in order: step id, name, description, deadline type, deadline,
            // result; the parameters must stay in the order of their placeholders.
            sql.addParameters("P_STEP_ID", Sql.InOutType.OUT);
            sql.append("?,\n");
            sql.addParameters(resolve("%NAME%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            sql.append("?,\n");
            sql.addParameters(resolve("%DESCRIPTION%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            sql.append("?,\n");
            sql.addParameters(resolve("%DEADLINETYPE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            sql.append("?,\n");
            sql.addParameters(resolve("%DEADLINE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            sql.append("?,\n");
            // P_RESULT is the last, output-only argument in both branches.
            sql.addParameters("P_RESULT", Sql.InOutType.OUT);
            sql.append("?\n");
            sql.append(");\n");
            sql.append("END;\n");
            sql.finish();
          }
        } else {
          if (",CMD_SAVE,CMD_SAVE_CLOSE,".contains("," + this.getTarget() + ",")) {
            Sql sql = this.newSql();
            sql.start();
            sql.append("BEGIN\n");
            sql.append("PRC_PROCESSES.STEPADDEDIT(\n");
            // Editing branch: the existing step id is passed in as an IN value, and the other
            // arguments are the same as for a new step.
            sql.addParameters(resolve("%P_STEP_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            sql.append("?,\n");
            sql.addParameters(resolve("%NAME%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            sql.append("?,\n");
            sql.addParameters(resolve("%DESCRIPTION%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            sql.append("?,\n");
            sql.addParameters(resolve("%DEADLINETYPE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            sql.append("?,\n");
            sql.addParameters(resolve("%DEADLINE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            sql.append("?,\n");
            sql.addParameters("P_RESULT", Sql.InOutType.OUT);
            sql.append("?\n");
            sql.append(");\n");
            sql.append("END;\n");
            sql.finish();
          }
        }

        // Save redirects back to this dialog with cddid, the step id and cmode, each URL-escaped;
        // any other target ends the stream, including Save and close and targets that ran no SQL.
        if (",CMD_SAVE,".contains("," + this.getTarget() + ",")) {
          Redirect redirect = this.newRedirect();
          redirect.start();
          redirect.append("cddid=" + resolve("%cddid%", Dialog.ESCAPING.URL) + "&P_STEP_ID=" + resolve("%P_STEP_ID%", Dialog.ESCAPING.URL) + "&cmode=" + resolve("%cmode%", Dialog.ESCAPING.URL) + "");
          redirect.finish();
        } else {
          Redirect redirect = this.newRedirect();
          redirect.start();
          redirect.append("cddid=endstream");
          redirect.finish();
        }
        
    }

  }


  /**
   * Positions line up with the columns of cTranslations: position 0 is null where the rows hold
   * their keys, followed by "nl" and "en".
   */
  private final static String[] cLanguages = 
  {
    null , "nl" , "en"
  };

  /**
   * Each row is one label with three columns (key, Dutch, English); dialogSection reads rows 0 to
   * 8 by fixed index, so rows must not be reordered.
   */
  private final static String[][] cTranslations =
  {
    // CAPTION
    {
      "PRCStepAddEdit.cap",
      "PRCStepAddEdit.cap",
      "PRCStepAddEdit.cap"
    },
    {
      "DMOCancel.btn",
      "Annuleer",
      "Cancel"
    },
    {
      "PRCStepName.lbl",
      "Processtap",
      "Process name"
    },
    {
      "PRCStepDescr.lbl",
      "Omschrijving",
      "Description"
    },
    {
      "PRCStepDeadlinetype.lbl",
      "Streeftijd eenheid:",
      "Deadline unit:"
    },
    {
      "PRCSelectItem.lbl",
      "-selecteer-",
      "-select-"
    },
    {
      "PRCStepDeadline.lbl",
      "Streeftijd",
      "Deadline"
    },
    {
      "DMOSave.btn",
      "Opslaan",
      "Save"
    },
    {
      "DMOSaveAndClose.btn",
      "Opslaan en sluiten",
      "Save and close"
    }
  };
}
