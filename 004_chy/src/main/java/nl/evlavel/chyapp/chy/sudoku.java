/*
 * Renders a Sudoku page as a diag document and, on submit, redirects to the caltest dialog with
 * the display mode passed along. Each section first runs the same comma-list role gate used by the
 * other dialogs. The load section copies the value of _cmode into cmode through an Assign
 * component, with kpwindow_dialogborder_transformer as its default. The dialog section uses cmode
 * to choose its stylesheet variable and echoes _cmode into a hidden field. The submit section puts
 * cmode into the redirect URL.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * <diag revision="$Revision: 1.1 $" name="Sudoku" klantlogo="%COMM_LOGO%" id="sudoku_game" css="%%cmode%_CSS%" user="%cusername%" base="%DD_PUB_BASE_URL%/" sub_base="%DD_SUB_NAME%">
 *   <attrset>
 *   <attr id="sudoku_holder" fieldtype="sudoku">
 *   </attr>
 *   <attr id="_cmode" fieldtype="hidden">
 *     <content>
 *     %_cmode%
 *     </content>
 *   </attr>
 *   </attrset>
 * </diag>
 * 
 */
public class sudoku extends Dialog
{
  // ===================================================
  // GLOBAL VARIABLES
  // ===================================================

  private int iLanguageIdx;

  private String iAuthRoles;	

  /**
   * Static, so one logger is shared by every instance. In this class it only records the current
   * and required roles during the gate.
   */
  private static Logger log4j = Log4jUtil.createLogger();

  // ===================================================
  // IMPLEMENTATION - INITIALIZE
  // 
  // ===================================================

  protected void initialize() 
  {
	  // set default behaviour
	  setLegacyMode( false );

  }

  // ===================================================
  // IMPLEMENTATION - LOAD SECTION
  // ===================================================

  protected void loadSection()
  {
	  // Get roles which are needed to access this dialog
	  iAuthRoles = getAnnotation("role");
  	
	  // Without a "role" annotation the check is skipped entirely and any caller passes.
	  if ( iAuthRoles != null)
	  {
		  // Authorisation on module
		  String lRole = getRole();
  	
		  log4j.info("Current role: " + getRole() );
		  log4j.info("Required roles: " + iAuthRoles );
  	
		  // A null or empty role fails here, before the list is searched.
		  if (lRole == null || lRole.equals(""))
		  {
			  throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
		  }
  	
		  // Commas on both sides force a whole-entry match: roles "player,admin" with role "admin"
		  // passes, while role "adm" throws.
		  if (!((","+iAuthRoles + ",").contains(","+lRole + ",")))
		  {
			  throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		  }
	  }

	  // Set globals

	  iLanguageIdx = getLanguageIdx(cLanguages);

	  
  {
    // Resolves _cmode with no escaping and stores the result under cmode. The empty strings around
    // the call only force string concatenation, so a null from resolve would be stored as the text
    // "null".
    Assign lAssign = newAssign();
    lAssign.setDefault("kpwindow_dialogborder_transformer");
    lAssign.start();
    lAssign.assign("cmode", "" + resolve("%_cmode%", Dialog.ESCAPING.NONE) + "");
    lAssign.finish();
  }
  	
  }
  
  

  // ===================================================
  // IMPLEMENTATION - DIALOG SECTION
  // ===================================================

  protected void dialogSection()
  {

	// Get roles which are needed to access this dialog

	iAuthRoles = getAnnotation("role");

	if ( iAuthRoles != null)
	{
		// Authorisation on module

		String lRole = getRole();

		log4j.info("Current role: " + getRole() );
		log4j.info("Required roles: " + iAuthRoles );
		 
		if (lRole == null || lRole.equals(""))
		{
		  throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
		}

		if (!((","+iAuthRoles + ",").contains(","+lRole + ",")))
		{
		  throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		}
	}

	// Set globals

	iLanguageIdx = getLanguageIdx(cLanguages);

    // Header
  print("<diag revision=\"$Revision: 1.1 $\" name=\"Sudoku\" klantlogo=\"");
  print(resolve("%COMM_LOGO%"));
  print("\" id=\"sudoku_game\" css=\"");
  // Resolves in two steps: first %cmode%, then the variable name built from it. For example, cmode
  // "blue" selects the value of %blue_CSS%, and an empty cmode looks up %_CSS%.
  print(resolve("%" + resolve("%cmode%") + "_CSS%"));
  print("\" user=\"");
  print(resolve("%cusername%"));
  print("\" base=\"");
  print(resolve("%DD_PUB_BASE_URL%"));
  print("/\" sub_base=\"");
  print(resolve("%DD_SUB_NAME%"));
  print("\">");

  // Set attributes
  print("<attrset>");
  print("<attr fieldtype=\"sudoku\" id=\"sudoku_holder\">");
  print("</attr>");
  // Echoes _cmode into a hidden field with the same id, the name the load section reads it from.
  print("<attr id=\"_cmode\" fieldtype=\"hidden\">");
  print("<content>");
  print(resolve("%_cmode%"));
  print("</content>");
  print("</attr>");
  print("</attrset>");

    // Footer
  print("</diag>");
  }

  // ===================================================
  // IMPLEMENTATION - SUBMIT SECTION
  // ===================================================

  protected void submitSection()
  {

	// Get roles which are needed to access this dialog

	iAuthRoles = getAnnotation("role");

	// Same gate again, run before the redirect is built.
	if ( iAuthRoles != null)
	{
		// Authorisation on module

		String lRole = getRole();

		log4j.info("Current role: " + getRole() );
		log4j.info("Required roles: " + iAuthRoles );
		 
		if (lRole == null || lRole.equals(""))
		{
		  throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
		}

		if (!((","+iAuthRoles + ",").contains(","+lRole + ",")))
		{
		  throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		}
	}

	// Set globals

	iLanguageIdx = getLanguageIdx(cLanguages);

  {
    Redirect lRedirect = newRedirect();
    lRedirect.start();
    // Asks resolve for URL escaping of cmode before joining it to the target. Parameters here are
    // separated by ';', so cmode "blue" gives "cddid=caltest;cmode=blue".
    lRedirect.append("cddid=caltest;cmode=" + resolve("%cmode%", Dialog.ESCAPING.URL) + "");
    lRedirect.finish();
  }
  	
  }
  
  // ===================================================
  // TRANSLATIONS AND LANGUAGE BOOTSTRAPPING
  // ===================================================

  /** The languages to index. */
  private static final String[] cLanguages = new String[]
  {
	null,
	"nl","en",
  };

  /** The translations. */
  private static final String[][] cTranslations = new String[][]
  {
  };
}
