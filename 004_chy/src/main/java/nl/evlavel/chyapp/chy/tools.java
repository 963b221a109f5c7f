package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * <diag revision="$Revision: 1.1 $" name="KPWindows Toolbar" klantlogo="%COMM_LOGO%" id="%cddid%" css="%cmode%_CSS%" user="%cusername%" base="%DD_PUB_BASE_URL%/" sub_base="%DD_SUB_NAME%">
 *   <grid mode="row alignright">
 *   <attrset>
 *   <attr id="kpwindowsrestorebut" fieldtype="kpwindowlist">
 *   </attr>
 *   <attr id="kpwindowbgselectbut" fieldtype="kpwindowbgselect" class="alignright">
 *   </attr>
 *   <attr id="imageclock" fieldtype="imageclock" class="alignright imageclock">
 *   </attr>
 *   </attrset>
 *   </grid>
 * </diag>
 * 
 */
public class tools extends Dialog
{
  // ===================================================
  // GLOBAL VARIABLES
  // ===================================================

  private int iLanguageIdx;

  /**
   * Holds the comma-separated "role" annotation, re-read in every section. Null leaves the toolbar
   * open to every role.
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

	  if ( iAuthRoles != null)
	  {
		  // Authorisation on module

		  String lRole = getRole();

		  log4j.info("Current role: " + getRole() );
		  log4j.info("Required roles: " + iAuthRoles );

		  // This must come before the membership test. A null role would be compared as ",null,"
		  // and an empty role as ",,".
		  if (lRole == null || lRole.equals(""))
		  {
			  throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
		  }

		  // Only whole entries count. With required roles "admin,editor", role "edit" fails, and
		  // "admin, editor" never matches "editor" because of the space.
		  if(!(","+iAuthRoles + ",").contains(","+lRole + ","))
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

	// dialogSection repeats the full check, so it does not depend on loadSection having run.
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
  print("<diag revision=\"$Revision: 1.1 $\" name=\"KPWindows Toolbar\" klantlogo=\"");
  print(resolve("%COMM_LOGO%"));
  print("\" id=\"");
  print(resolve("%cddid%"));
  print("\" css=\"");
  print(resolve("%cmode%"));
  print("_CSS%\" user=\"");
  print(resolve("%cusername%"));
  print("\" base=\"");
  // The slash is always appended, so a base resolving to "abc" becomes "abc/".
  print(resolve("%DD_PUB_BASE_URL%"));
  print("/\" sub_base=\"");
  print(resolve("%DD_SUB_NAME%"));
  print("\">");
  // The grid and attribute markup mirrors the XML in the class comment. Edit both together.
  print("<grid mode=\"row alignright\">");
  print("<attrset>");
  print("<attr id=\"kpwindowsrestorebut\" fieldtype=\"kpwindowlist\">");
  print("</attr>");
  print("<attr id=\"kpwindowbgselectbut\" fieldtype=\"kpwindowbgselect\" class=\"alignright\">");
  print("</attr>");
  print("<attr id=\"imageclock\" fieldtype=\"imageclock\" class=\"alignright imageclock\">");
  print("</attr>");
  print("</attrset>");
  print("</grid>");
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

		if(!(","+iAuthRoles + ",").contains(","+lRole + ","))
		{
		  throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		}
	}

	// Set globals

	iLanguageIdx = getLanguageIdx(cLanguages);

    {
      // After the role check, the submit always redirects to cddid top.
      Redirect lRedirect = newRedirect();
      lRedirect.start();
      // cmode is URL-escaped so its value stays one parameter: "a&b" is sent as "a%26b".
      lRedirect.append("cddid=top&cmode=" + resolve("%cmode%", Dialog.ESCAPING.URL) + "");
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
