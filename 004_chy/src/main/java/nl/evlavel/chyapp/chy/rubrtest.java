package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * <diag revision="$Revision: 1.1 $" name="Startpagina" id="%cddid%" css="css/kpwindow/%cmodeprefix%.css" user="%cusername%" base="%DD_PUB_BASE_URL%/" sub_base="%DD_SUB_NAME%">
 *   <attrset>
 *   <attr id="component_forward" fieldtype="kpwindows">
 *     <content target="kpwindowa1">%DD_URL%=validatetest</content>
 *     <content target="kpwindowb1">%DD_URL%=validatetest</content>
 *   </attr>
 *   </attrset>
 * </diag>
 * 
 */
public class rubrtest extends Dialog
{
  // ===================================================
  // GLOBAL VARIABLES
  // ===================================================

  private int iLanguageIdx;

  /**
   * Holds the comma-separated "role" annotation. When it is null, the dialog is open to any role.
   */
  private String iAuthRoles;	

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
  	
	  if ( iAuthRoles != null)
	  {
		  // Authorisation on module
		  String lRole = getRole();
  	
		  log4j.info("Current role: " + getRole() );
		  log4j.info("Required roles: " + iAuthRoles );
  	
		  // This must run before the membership test. A null role would become ",null," and an
		  // empty one ",,", and either could match a stray entry.
		  if (lRole == null || lRole.equals(""))
		  {
			  throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
		  }
  	
		  // Only whole entries match. With required roles "admin,editor", role "edit" fails.
		  // Spaces after commas stop entries from matching.
		  if (!((","+iAuthRoles + ",").contains(","+lRole + ",")))
		  {
			  throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		  }
	  }

	  // Set globals

	  iLanguageIdx = getLanguageIdx(cLanguages);

	  
  	
  }
  
  

  // ===================================================
  // IMPLEMENTATION - DIALOG SECTION
  // ===================================================

  protected void dialogSection()
  {

	// Get roles which are needed to access this dialog

	iAuthRoles = getAnnotation("role");

	// The check is repeated here, so a direct dialog request is guarded even without loadSection.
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
  print("<diag revision=\"$Revision: 1.1 $\" name=\"Startpagina\" id=\"");
  // resolve fills each placeholder per request. The printed markup reproduces the XML in the class
  // comment, so change both together.
  print(resolve("%cddid%"));
  print("\" css=\"css/kpwindow/");
  print(resolve("%cmodeprefix%"));
  print(".css\" user=\"");
  print(resolve("%cusername%"));
  print("\" base=\"");
  print(resolve("%DD_PUB_BASE_URL%"));
  // The slash is always appended, so a base resolving to "abc" is emitted as "abc/".
  print("/\" sub_base=\"");
  print(resolve("%DD_SUB_NAME%"));
  print("\">");

  // Set attributes
  print("<attrset>");
  print("<attr id=\"component_forward\" fieldtype=\"kpwindows\">");
  // Both window targets receive the same forward: the resolved DD_URL followed by "=validatetest".
  print("<content target=\"kpwindowa1\">");
  print(resolve("%DD_URL%"));
  print("=validatetest");
  print("</content>");
  print("<content target=\"kpwindowb1\">");
  print(resolve("%DD_URL%"));
  print("=validatetest");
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
