/*
 * Shows and saves one modelform record: the link between a model and a form, with a name, an
 * order, a maximum number of occurrences and up to five attribute questions. loadSection checks
 * the role annotation and loads the existing modelform when P_MODELFORM_ID is set. It then loads
 * either the list of all forms or the questions of the form's context, depending on whether
 * FORM_ID is known. dialogSection repeats the role check and prints an XML diag description whose
 * fields are filled from the variables those queries and assigns produce. submitSection, after the
 * same check, calls DMO_MODELS.MODELFORMADDEDIT to insert (empty P_MODELFORM_ID) or update when
 * CMD_SAVE was the target, then redirects back; all three sections recompute iAuthRoles and
 * iLanguageIdx before use.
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
 * Dialogue with which to add or edit a modelform.
 */
public class DMOModelFormAddEdit extends Dialog 
{
  /**
   * Column index into cTranslations for the current language, set from cLanguages at the start of
   * each section; every label lookup uses it as the second index.
   */
  private int iLanguageIdx;
  /**
   * Comma-separated list from the "role" annotation; null means the dialog has no role
   * requirement, and each section overwrites it before checking.
   */
  private String iAuthRoles;
  /**
   * Shared class logger; in this class only the role checks write to it, at info level.
   */
  private static Logger log4j = Log4jUtil.createLogger();
  
  /**
   * Disables legacy mode.
   */
  protected void initialize()
  {
    this.setLegacyMode(false);
  }
  
  /**
   * Load section.
   */
  protected void loadSection()
  {
	// Get the roles required for using this dialog
	iAuthRoles = getAnnotation("role");
	  
	// If roles required for using this dialog (optional TAGVALUE): validate current Role
	if ( iAuthRoles != null )
	{
		// get current role
		String lRole = getRole();
		  
		// Logged before the empty check, so a null role appears in the log as the text "null".
		log4j.info("Current role: " + getRole());
		log4j.info("Required roles: " + iAuthRoles);

		// dialog requires roles but no current roles found
		if ( (lRole == null) || lRole.equals("") )
		{
			throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
		}
		// Both sides are wrapped in commas so only whole entries match: with roles "admin,editor",
		// role "editor" gives ",editor,", which is found in ",admin,editor," and passes, while
		// role "edit" gives ",edit,", which is not found and is rejected.
		if ( !( ( "," + iAuthRoles + "," ).contains( "," + lRole + "," ) ))
		{
			throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		}
	} // end if ( iAuthRoles != null )
	
    // An array translation list was defined for the translations of the output texts. The translations defined in the array are searched to the respective text key of the language.
    iLanguageIdx = getLanguageIdx(cLanguages);
    
    // Assign the resolved value of P_MOD_ID to the variable P_MOD_ID
    Assign modIdAssign = newAssign();
    modIdAssign.start();
    // Stores the model id resolved with ESCAPING.NONE, so the raw value, not an escaped form, is
    // what the hidden field and the save calls read.
    modIdAssign.assign("P_MOD_ID", "" + resolve("%P_MOD_ID%", Dialog.ESCAPING.NONE) + "");
    modIdAssign.finish();
    
    // Only when the modelform already exists.
    if (!resolve("%P_MODELFORM_ID%").equals("")) 
    {
	    // SQL statement that gets the needed information of the selected modelform.
	    Sql modelFormSql = newSql();
	    // Runs only for an existing modelform; its columns carry the same names that later resolve
	    // calls read, such as MODEL_NAME in the caption, CONTEXT_ID for the question list and
	    // ATTR1_ID to ATTR5_ID as selected popup values.
	    modelFormSql.start();
	    modelFormSql.append("SELECT\n");
	    modelFormSql.append("mf.MODELFORM_ID,\n");
	    modelFormSql.append("mf.MODEL_ID,\n");
	    modelFormSql.append("mf.MODEL_NAME,\n");
	    modelFormSql.append("mf.MODELFORM_ORDER,\n");
	    modelFormSql.append("mf.FORM_ID,\n");
	    modelFormSql.append("f.context_id,\n");
	    modelFormSql.append("mf.FORM_NAME,\n");
	    modelFormSql.append("mf.MODELFORM_NAME,\n");
	    modelFormSql.append("mf.MAX_OCCURRENCES,\n");
	    modelFormSql.append("mf.ATTR1_ID,\n");
	    modelFormSql.append("mf.ATTR2_ID,\n");
	    modelFormSql.append("mf.ATTR3_ID,\n");
	    modelFormSql.append("mf.ATTR4_ID,\n");
	    modelFormSql.append("mf.ATTR5_ID,\n");
	    // Per-form default for MAX_OCCURRENCES, same mapping as the form list query.
	    modelFormSql.append("decode(f.FORM_ISMULTIPLE, 0, 1, 0) DEFAULT_MAX_OCC\n");
	    // Parameters are added before the FROM line that holds their placeholders; binding follows
	    // the order of the addParameters calls, so the modelform id must stay first and the user
	    // id second.
	    modelFormSql.addParameters(resolve("%P_MODELFORM_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
	    modelFormSql.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
	    // modelformbyid is a table function taking the modelform id and the user id; the join with
	    // xam_form supplies context_id and FORM_ISMULTIPLE, and as an inner join it yields no row
	    // when no matching form exists.
	    modelFormSql.append("FROM TABLE(DMO_MODELS.modelformbyid(?, ?)) mf, xam_form f\n");
	    modelFormSql.append("where mf.form_id = f.form_id\n");
	    modelFormSql.finish();
    } // end if (!resolve("%P_MODELFORM_ID%").equals("")) 
    
    // When no form is chosen yet, list the forms to choose from.
    if (resolve("%FORM_ID%").equals("")) 
    {
    	// SQL statement that gets a list of forms.
	    Sql listFormSql = newSql();
	    // The id "listform" is the name the form loop in dialogSection passes to setOver, so
	    // renaming one requires renaming the other.
	    listFormSql.setId("listform");
	    listFormSql.start();
	    listFormSql.append("SELECT\n");
	    listFormSql.append("FORM_ID LST_FORM_ID,\n");
	    listFormSql.append("FORM_NAME LST_FORM_NAME,\n");
	    // Same decode as the modelform query: FORM_ISMULTIPLE 0 gives DEFAULT_MAX_OCC 1, and any
	    // other value gives 0.
	    listFormSql.append("decode(FORM_ISMULTIPLE, 0, 1, 0) DEFAULT_MAX_OCC\n");
	    listFormSql.append("FROM XAM_FORM\n");
	    listFormSql.append("ORDER BY FORM_NAME\n");
	    listFormSql.finish();
    }
    else 
    {
    	// SQL statement that gets a list of the questions connected to the context of the form.
        Sql listQuestionSql = newSql();
	    // Named "listquestion"; all five attribute loops in dialogSection iterate this one result.
	    listQuestionSql.setId("listquestion");
	    listQuestionSql.start();
	    listQuestionSql.append("SELECT\n");
	    listQuestionSql.append("q.QUESTION_ID \tLST_QUESTION_ID,\n");
	    listQuestionSql.append("q.QUESTION_TEXT\tLST_QUESTION_TEXT\n");
	    listQuestionSql.append("FROM xam_context_question fq, XAM_QUESTION q\n");
	    // The context parameter precedes the WHERE line holding its placeholder; among this
	    // class's queries only the modelform query selects context_id, so when editing, the list
	    // follows the stored form's context.
	    listQuestionSql.addParameters(resolve("%CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
	    listQuestionSql.append("WHERE fq.context_ID = ?\n");
	    listQuestionSql.append("AND fq.QUESTION_ID = Q.QUESTION_ID\n");
	    listQuestionSql.append("ORDER BY q.QUESTION_TEXT\n");
	    listQuestionSql.finish();
    } // end if (resolve("%FORM_ID%").equals("")) 
    
    // MAX_OCCURRENCES defaults to DEFAULT_MAX_OCC (1 for forms that are not multiple, 0 otherwise).
    Assign maxOccAssign = newAssign();
    // The default is set before start, and MAX_OCCURRENCES is resolved only now, after the queries
    // above; for an existing modelform both it and DEFAULT_MAX_OCC can come from the modelform
    // query.
    maxOccAssign.setDefault("" + resolve("%DEFAULT_MAX_OCC%", Dialog.ESCAPING.NONE) + "");
    maxOccAssign.start();
    maxOccAssign.assign("MAX_OCCURRENCES", "" + resolve("%MAX_OCCURRENCES%", Dialog.ESCAPING.NONE) + "");
    maxOccAssign.finish();
  }

  /**
   * Dialog section.
   */
  protected void dialogSection()
  {
	// Get the roles required for using this dialog
	iAuthRoles = getAnnotation("role");
  
	// If roles required for using this dialog (optional TAGVALUE): validate current Role
	if ( iAuthRoles != null )
	{
		// get current role
		String lRole = getRole();
		  
		log4j.info("Current role: " + getRole());
		log4j.info("Required roles: " + iAuthRoles);

		// dialog requires roles but no current roles found
		if ( (lRole == null) || lRole.equals("") )
		{
			throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
		}
		if ( !( ( "," + iAuthRoles + "," ).contains( "," + lRole + "," ) ))
		{
			throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		}
	} // end if ( iAuthRoles != null )
	
	// An array translation list was defined for the translations of the output texts. The translations defined in the array are searched to the respective text key of the language.
	iLanguageIdx = getLanguageIdx(cLanguages);
    
    // Opens the diag element, whose attributes are all built from resolved variables; the name
    // joins caption row 0 with MODEL_NAME.
    print("<diag revision=\"$Revision: 1.4 $\" name=\"" + cTranslations[0][iLanguageIdx] + " ");
    print(resolve("%MODEL_NAME%"));
    print("\" klantlogo=\"");
    print(resolve("%COMM_LOGO%"));
    print("\" id=\"");
    print(resolve("%cddid%"));
    print("\" debug=\"");
    print(resolve("%DD_DIAG_DEBUG%"));
    print("\" css=\"");
    // Two-step lookup: cmode is resolved first and used to build a variable name, so a cmode of X
    // makes this resolve %X_CSS%.
    print(resolve("%" + resolve("%cmode%") + "_CSS%"));
    print("\" user=\"");
    print(resolve("%cusername%"));
    print("\" base=\"");
    print(resolve("%DD_PUB_BASE_URL%"));
    print("/\" sub_base=\"");
    print(resolve("%DD_SUB_NAME%"));
    print("\">");
	    print("<attrset>");
	      // Feedback rows for the success and error texts, each spanning both columns.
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
		    // Name field with its label from row 1; both the insert and the update send its value
		    // as MODELFORM_NAME.
		    print("<attr fieldtype=\"text\" id=\"MODELFORM_NAME\" lalign=\"right\" label=\"" + cTranslations[1][iLanguageIdx] + "\">");
		        print("<content>");
		        print(resolve("%MODELFORM_NAME%"));
		        print("</content>");
		    print("</attr>");
		    // The hidden fields send P_MODELFORM_ID and P_MOD_ID back with the submit;
		    // submitSection takes an empty P_MODELFORM_ID as the signal to insert rather than
		    // update.
		    print("<attr fieldtype=\"hidden\" id=\"P_MODELFORM_ID\">");
		        print("<content>");
		        print(resolve("%P_MODELFORM_ID%"));
		        print("</content>");
		    print("</attr>");
		    print("<attr fieldtype=\"hidden\" id=\"P_MOD_ID\">");
		        print("<content>");
		        print(resolve("%P_MOD_ID%"));
		        print("</content>");
		    print("</attr>");
	    print("</attrset>");
	    // With no form chosen, only the form popup is shown; once FORM_ID has a value, the form is
	    // fixed and the occurrence and attribute fields appear instead.
	    if (resolve("%FORM_ID%").equals("")) 
	    {
	    	print("<attrset>");
				    print("<attr id=\"FORM_ID\" fieldtype=\"popup\" lalign=\"right\" label=\"" + cTranslations[2][iLanguageIdx] + "\">");
					    // The item with value 0 and the Select label comes first in every popup,
					    // ahead of the query rows.
					    print("<item value=\"0\" label=\"" + cTranslations[3][iLanguageIdx] + "\">");
					    print("</item>");
				    Loop listFormLoop = newLoop();
			        listFormLoop.setOver("listform");
			        // Each isTrue call moves to the next listform row, so LST_FORM_ID and
			        // LST_FORM_NAME resolve to that row's values.
			        listFormLoop.start();
					while (listFormLoop.isTrue())
					{
						print("<item value=\"");
						print(resolve("%LST_FORM_ID%"));
						print("\" label=\"");
						print(resolve("%LST_FORM_NAME%"));
						print("\">");
						print("</item>");
					}
			        listFormLoop.finish();
			        print("</attr>");
			        // DEFAULT_MAX_OCC is resolved after the loop has finished, not per row, and is
			        // written into the label attribute.
			        print("<attr fieldtype=\"hidden\" id=\"DEFAULT_MAX_OCC\" label=\"");
				    print(resolve("%DEFAULT_MAX_OCC%"));
				    print("\">");
				    print("</attr>");
		    print("</attrset>");
	    }
	    else
	    {
	    	print("<attrset>");
		    // Shows the chosen form's FORM_NAME as a subheader in place of the popup.
		    print("<attr fieldtype=\"label\" subtype=\"subheader\" label=\"");
		    print(resolve("%FORM_NAME%"));
		    print("\" fspan=\"2\">");
		    print("</attr>");
		    // Keeps FORM_ID in the submitted data, so the next render stays in this branch and
		    // submitSection can pass it to the procedure.
		    print("<attr fieldtype=\"hidden\" id=\"FORM_ID\">");
	        print("<content>");
	        print(resolve("%FORM_ID%"));
	        print("</content>");
		    print("</attr>");
		    print("</attrset>");
		    print("<attrset>");
		    // Occurrence field, prefilled with MAX_OCCURRENCES as loadSection assigned it,
		    // including its default.
		    print("<attr fieldtype=\"text\" id=\"MAX_OCCURRENCES\" lalign=\"right\" label=\"" + cTranslations[4][iLanguageIdx] + "\" validate=\"number|0|0|999999|\">");
		        print("<content>");
		        print(resolve("%MAX_OCCURRENCES%"));
		        print("</content>");
		    print("</attr>");
		    print("</attrset>");
		    print("<attrset>");
		    print("<attr id=\"ATTR1_ID\" fieldtype=\"popup\" lalign=\"right\" label=\"" + cTranslations[5][iLanguageIdx] + "\">");
		    print("<item value=\"0\" label=\"" + cTranslations[3][iLanguageIdx] + "\">");
		    print("</item>");
		    // Each attribute popup starts a new loop over the same listquestion rows, so all five
		    // offer the same questions.
		    Loop attr1Loop = newLoop();
	        attr1Loop.setOver("listquestion");
	        attr1Loop.start();
			while (attr1Loop.isTrue())
			{
				print("<item value=\"");
				print(resolve("%LST_QUESTION_ID%"));
				print("\" label=\"");
				print(resolve("%LST_QUESTION_TEXT%"));
				print("\">");
				print("</item>");
			}
	        attr1Loop.finish();
		        // The content after the items holds the stored ATTR1_ID, which for an existing
		        // modelform comes from the modelform query.
		        print("<content>");
		        print(resolve("%ATTR1_ID%"));
		        print("</content>");
		    print("</attr>");
		    print("</attrset>");
		    print("<attrset>");
		    print("<attr id=\"ATTR2_ID\" fieldtype=\"popup\" lalign=\"right\" label=\"" + cTranslations[6][iLanguageIdx] + "\">");
		    print("<item value=\"0\" label=\"" + cTranslations[3][iLanguageIdx] + "\">");
		    print("</item>");
		    // Same pattern as the first attribute, with its label from translation row 6.
		    Loop attr2Loop = newLoop();
	        attr2Loop.setOver("listquestion");
	        attr2Loop.start();
			while (attr2Loop.isTrue())
			{
				print("<item value=\"");
				print(resolve("%LST_QUESTION_ID%"));
				print("\" label=\"");
				print(resolve("%LST_QUESTION_TEXT%"));
				print("\">");
				print("</item>");
			}
	        attr2Loop.finish();
		        print("<content>");
		        print(resolve("%ATTR2_ID%"));
		        print("</content>");
		    print("</attr>");
		    print("</attrset>");
		    print("<attrset>");
		    print("<attr id=\"ATTR3_ID\" fieldtype=\"popup\" lalign=\"right\" label=\"" + cTranslations[7][iLanguageIdx] + "\">");
		    print("<item value=\"0\" label=\"" + cTranslations[3][iLanguageIdx] + "\">");
		    print("</item>");
		    // Same pattern, with its label from row 7.
		    Loop attr3Loop = newLoop();
	        attr3Loop.setOver("listquestion");
	        attr3Loop.start();
			while (attr3Loop.isTrue())
			{
				print("<item value=\"");
				print(resolve("%LST_QUESTION_ID%"));
				print("\" label=\"");
				print(resolve("%LST_QUESTION_TEXT%"));
				print("\">");
				print("</item>");
			}
	        attr3Loop.finish();
		        print("<content>");
		        print(resolve("%ATTR3_ID%"));
		        print("</content>");
		    print("</attr>");
		    print("</attrset>");
		    print("<attrset>");
		    print("<attr id=\"ATTR4_ID\" fieldtype=\"popup\" lalign=\"right\" label=\"" + cTranslations[8][iLanguageIdx] + "\">");
		    print("<item value=\"0\" label=\"" + cTranslations[3][iLanguageIdx] + "\">");
		    print("</item>");
		    // Same pattern, with its label from row 8.
		    Loop attr4Loop = newLoop();
	        attr4Loop.setOver("listquestion");
	        attr4Loop.start();
			while (attr4Loop.isTrue())
			{
				print("<item value=\"");
				print(resolve("%LST_QUESTION_ID%"));
				print("\" label=\"");
				print(resolve("%LST_QUESTION_TEXT%"));
				print("\">");
				print("</item>");
			}
	        attr4Loop.finish();
		        print("<content>");
		        print(resolve("%ATTR4_ID%"));
		        print("</content>");
		    print("</attr>");
		    print("</attrset>");
		    print("<attrset>");
		    print("<attr id=\"ATTR5_ID\" fieldtype=\"popup\" lalign=\"right\" label=\"" + cTranslations[9][iLanguageIdx] + "\">");
		    print("<item value=\"0\" label=\"" + cTranslations[3][iLanguageIdx] + "\">");
		    print("</item>");
		    // Same pattern, with its label from row 9.
		    Loop attr5Loop = newLoop();
	        attr5Loop.setOver("listquestion");
	        attr5Loop.start();
			while (attr5Loop.isTrue())
			{
				print("<item value=\"");
				print(resolve("%LST_QUESTION_ID%"));
				print("\" label=\"");
				print(resolve("%LST_QUESTION_TEXT%"));
				print("\">");
				print("</item>");
			}
	        attr5Loop.finish();
		        print("<content>");
		        print(resolve("%ATTR5_ID%"));
		        print("</content>");
		    print("</attr>");
		    print("</attrset>");
	    }
	    print("<attrset>");
	    	// The order field appears in both branches, prefilled with MODELFORM_ORDER.
	    	print("<attr fieldtype=\"text\" id=\"MODELFORM_ORDER\" lalign=\"right\" label=\"" + cTranslations[10][iLanguageIdx] + "\" validate=\"number|0|0|999999|\">");
	        print("<content>");
	        print(resolve("%MODELFORM_ORDER%"));
	        print("</content>");
	    print("</attr>");
	    print("</attrset>");
        print("<attrset>");
	        print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" + cTranslations[11][iLanguageIdx] + "\" fspan=\"1\">");
	            print("<content>");
	                // The back button's URL is DD_URL followed by "=endstream".
	                print(resolve("%DD_URL%") + "=endstream");
	            print("</content>");
	        print("</attr>");
			// CMD_SAVE is the target submitSection compares against; any other target skips the
			// save, but the redirect still runs.
			print("<attr id=\"CMD_SAVE\" fieldtype=\"submit_button\" button_label=\"" + cTranslations[12][iLanguageIdx] + "\" fspan=\"1\">");
			print("</attr>");
		print("</attrset>");
    print("</diag>");
  }

  /**
   * Submit section.
   * 
   * Saves the modelform when the save button is pressed and redirects back to the dialogue.
   */
  protected void submitSection()
  {
	// Get the roles required for using this dialog
	iAuthRoles = getAnnotation("role");
	  
	// If roles required for using this dialog (optional TAGVALUE): validate current Role
	if ( iAuthRoles != null )
	{
		// get current role
		String lRole = getRole();
		  
		log4j.info("Current role: " + getRole());
		log4j.info("Required roles: " + iAuthRoles);

		// dialog requires roles but no current roles found
		if ( (lRole == null) || lRole.equals("") )
		{
			throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
		}
		// Same whole-entry role check as in loadSection.
		if ( !( ( "," + iAuthRoles + "," ).contains( "," + lRole + "," ) ))
		{
			throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		}
	} // end if ( iAuthRoles != null )
	  
	// An array translation list was defined for the translations of the output texts. The translations defined in the array are searched to the respective text key of the language.
	iLanguageIdx = getLanguageIdx(cLanguages);
	
	 // If the form is a new one.
    if (resolve("%P_MODELFORM_ID%").equals("")) 
    {
    	// With the "," the code will only be processed if the list contains the exact target.
    	if (",CMD_SAVE,".contains("," + getTarget() + ","))
		{
    		// SQL statement that creates the modelform in the database
    		Sql insertSql = newSql();
    		// The call has fourteen argument slots, in the same order as the update: id, model,
    		// name, order, max occurrences, form, five attributes, user and result. Here the id is
    		// an OUT value and the max occurrences and the five attributes are literal NULLs, so
    		// only the model, name, order, form and user are bound.
    		insertSql.start();
    		insertSql.append("BEGIN\n");
    		insertSql.append("DMO_MODELS.MODELFORMADDEDIT(\n");
    		// The OUT value is registered under the name P_MODELFORM_ID, the same name the
    		// redirect below resolves.
    		insertSql.addParameters("P_MODELFORM_ID", Sql.InOutType.OUT);
    		insertSql.append("?,\n");
    		insertSql.addParameters(resolve("%P_MOD_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    		insertSql.append("?,\n");
    		insertSql.addParameters(resolve("%MODELFORM_NAME%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    		insertSql.append("?,\n");
    		insertSql.addParameters(resolve("%MODELFORM_ORDER%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    		insertSql.append("?,\n");
    		insertSql.append("NULL,\n");
    		insertSql.addParameters(resolve("%FORM_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    		insertSql.append("?,\n");
    		insertSql.append("null,\n");
    		insertSql.append("null,\n");
    		insertSql.append("null,\n");
    		insertSql.append("null,\n");
    		insertSql.append("null,\n");
    		insertSql.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    		insertSql.append("?,\n");
    		// P_RESULT fills the last OUT slot in both the insert and the update call.
    		insertSql.addParameters("P_RESULT", Sql.InOutType.OUT);
    		insertSql.append("?\n");
    		insertSql.append(");\n");
    		insertSql.append("END;\n");
    		insertSql.finish();
		} // end if (",CMD_SAVE,".contains("," + getTarget() + ","))
    }
    else
    {
    	// With the "," the code will only be processed if the list contains the exact target.
    	if (",CMD_SAVE,".contains("," + getTarget() + ","))
		{
		    // SQL statement that updates the modelform in the database.
		    Sql updateSql = newSql();
		    // Fills all fourteen slots, sending the existing id as IN and the current value of
		    // every field, including the five attributes chosen in the popups.
		    updateSql.start();
		    updateSql.append("BEGIN\n");
		    updateSql.append("DMO_MODELS.MODELFORMADDEDIT(\n");
		    updateSql.addParameters(resolve("%P_MODELFORM_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		    updateSql.append("?,\n");
		    updateSql.addParameters(resolve("%P_MOD_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		    updateSql.append("?,\n");
		    updateSql.addParameters(resolve("%MODELFORM_NAME%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		    updateSql.append("?,\n");
		    updateSql.addParameters(resolve("%MODELFORM_ORDER%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		    updateSql.append("?,\n");
		    updateSql.addParameters(resolve("%MAX_OCCURRENCES%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		    updateSql.append("?,\n");
		    updateSql.addParameters(resolve("%FORM_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		    updateSql.append("?,\n");
		    updateSql.addParameters(resolve("%ATTR1_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		    updateSql.append("?,\n");
		    updateSql.addParameters(resolve("%ATTR2_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		    updateSql.append("?,\n");
		    updateSql.addParameters(resolve("%ATTR3_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		    updateSql.append("?,\n");
		    updateSql.addParameters(resolve("%ATTR4_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		    updateSql.append("?,\n");
		    updateSql.addParameters(resolve("%ATTR5_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		    updateSql.append("?,\n");
		    updateSql.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		    updateSql.append("?,\n");
		    updateSql.addParameters("P_RESULT", Sql.InOutType.OUT);
		    updateSql.append("?\n");
		    updateSql.append(");\n");
		    updateSql.append("END;\n");
		    updateSql.finish();
		} // end if (",CMD_SAVE,".contains("," + getTarget() + ","))
    } // end if (resolve("%P_MODELFORM_ID%").equals("")) 
	    
	// The redirect follows either branch, including when no save ran. Its values are URL-escaped,
	// while the SQL values above use ESCAPING.NONE because they are bound through placeholders,
	// not spliced into the text.
	Redirect redirect = newRedirect();
	redirect.start();
    redirect.append("cddid=" + resolve("%cddid%", Dialog.ESCAPING.URL) + "&"
    		+ "P_MOD_ID=" + resolve("%P_MOD_ID%", Dialog.ESCAPING.URL) + "&"
    		+ "DEFAULT_MAX_OCC=" + resolve("%DEFAULT_MAX_OCC%", Dialog.ESCAPING.URL) + "&"
    		+ "P_MODELFORM_ID=" + resolve("%P_MODELFORM_ID%", Dialog.ESCAPING.URL) + "");
    redirect.finish();
  }
  /**
   * Language codes line up with the cTranslations columns: slot 0 is null, matching the key
   * column, slot 1 "nl" matches the Dutch texts and slot 2 "en" the English ones.
   */
  private static final String[] cLanguages = 
  {
    null,
    "nl",
    "en"
  };

  /**
   * Rows are looked up by position, not by key: row 0 is the caption, 1 the name label, 2 the form
   * label, 3 the Select item, 4 the occurrence count, 5 to 9 the attributes, 10 the order, 11 back
   * and 12 save. Inserting a row shifts every later index.
   */
  private static final String[][] cTranslations = 
  {
    {
      "DMOFormChange.cap",
      "Wijzig formulier",
      ""
    },
	{
	  "DMOModelFormName.lbl",
	  "Modelformulier naam",
	  "Name"
	},
	{
      "DMOModelForm.lbl",
      "Formulier:",
      "Form:"
    },
	{
      "Select.cmd",
      "Selecteer",
      "Select"
    },
	{
      "DMOMultiple.lbl",
      "Aantal",
      "Number of occurrences"
	},
	{
      "DMOAttr1.lbl",
      "Kenmerk 1",
      "Attribute 1"
	},
	{
      "DMOAttr2.lbl",
      "Kenmerk 2",
      "Attribute 2"
	},
	{
      "DMOAttr3.lbl",
      "Kenmerk 3",
      "Attribute 3"
	},
	{
      "DMOAttr4.lbl",
      "Kenmerk 4",
      "Attribute 4"
	},
	{
      "DMOAttr5.lbl",
      "Kenmerk 5",
      "Attribute 5"
	},
	{
      "DMOSequence.lbl",
      "Vlg",
      "Seq"
	},
    {
      "DMOBack.btn",
      "Terug",
      "Back"
    },
	{
	  "DMOSave.btn",
	  "Opslaan",
	  "Save"
	}
  };
}
