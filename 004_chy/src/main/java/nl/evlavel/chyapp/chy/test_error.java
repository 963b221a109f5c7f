/*
 * Defines a dialog whose load section registers one Sql statement, id stmt_1, with the text
 * "SELECT error". Its dialog section prints only the diag header and the closing tag, with no
 * attributes in between. All three sections first run the same comma-list role gate as the other
 * dialogs, and the submit section does nothing beyond that gate.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * <diag revision="$Revision: 1.1 $" name="Startpagina" id="%cddid%" css="%cmode%_CSS%" user="%cusername%" base="%DD_PUB_BASE_URL%/" sub_base="%DD_SUB_NAME%">
 * </diag>
 * 
 */
public class test_error extends Dialog
{
  // ===================================================
  // GLOBAL VARIABLES
  // ===================================================

  private int iLanguageIdx;

  /**
   * Re-read from the "role" annotation in each section; a null value leaves the gate open.
   */
  private String iAuthRoles;	

  private static Logger log4j = Log4jUtil.createLogger();

  // ===================================================
  // IMPLEMENTATION - INITIALIZE
  // 
  // ===================================================

  protected void initialize() 
  {

	  setLegacyMode( false );

  }

  // ===================================================
  // IMPLEMENTATION - LOAD SECTION
  // ===================================================

  protected void loadSection()
  {

	  // Get roles which are needed to access this dialog

	  iAuthRoles = getAnnotation("role");

	  // The gate only runs when the annotation exists; otherwise every caller passes.
	  if ( iAuthRoles != null)
	  {
		  // Authorisation on module

		  String lRole = getRole();

		  log4j.info("Current role: " + getRole() );
		  log4j.info("Required roles: " + iAuthRoles );

		  // A null or empty role is refused with its own message, before any list match.
		  if (lRole == null || lRole.equals(""))
		  {
			  throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
		  }

		  // Both the list and the role are wrapped in commas, so only whole entries match: with
		  // roles "viewer", role "viewer" passes and role "view" throws.
		  if(!(","+iAuthRoles + ",").contains(","+lRole + ","))
		  {
			  throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		  }
	  }

	  // Set globals

	  iLanguageIdx = getLanguageIdx(cLanguages);

	  
      {
        // setId comes before start, in the same order the other Sql blocks use.
        Sql lSql = newSql();

        lSql.setId("stmt_1");

		


        lSql.start();

        // The whole statement goes in through one append call, ending in a newline like the other
        // Sql texts.
        lSql.append("SELECT error\n");


        lSql.finish();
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

		if(!(","+iAuthRoles + ",").contains(","+lRole + ","))
		{
		  throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		}
	}

	// Set globals

	iLanguageIdx = getLanguageIdx(cLanguages);

    // Header
  print("<diag revision=\"$Revision: 1.1 $\" name=\"Startpagina\" id=\"");
  // The id attribute takes whatever %cddid% resolves to.
  print(resolve("%cddid%"));
  print("\" css=\"");
  // Only %cmode% is resolved here; the text _CSS% after it is printed as it stands, so cmode
  // "blue" yields css="blue_CSS%".
  print(resolve("%cmode%"));
  print("_CSS%\" user=\"");
  print(resolve("%cusername%"));
  print("\" base=\"");
  print(resolve("%DD_PUB_BASE_URL%"));
  print("/\" sub_base=\"");
  print(resolve("%DD_SUB_NAME%"));
  print("\">");
  // The closing tag follows the header directly, so the page has no attrset.
  print("</diag>");
  }

  // ===================================================
  // IMPLEMENTATION - SUBMIT SECTION
  // ===================================================

  protected void submitSection()
  {

	// Get roles which are needed to access this dialog

	iAuthRoles = getAnnotation("role");

	// Same gate as the other sections. The submit section ends right after it.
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

		if(!(","+iAuthRoles + ",").contains(","+lRole + ","))
		{
		  throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		}
	}

	// Set globals

	iLanguageIdx = getLanguageIdx(cLanguages);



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
