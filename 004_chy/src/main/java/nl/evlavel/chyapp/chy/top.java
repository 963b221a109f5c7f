/*
 * Renders the top border of a windowed page as XML: a logo header, a settings box with window
 * controls and logout, and a menu of links that open dialogs in the kpwindowa2 window. Each of the
 * three section methods repeats the same role check from the "role" annotation and reads the
 * language index before its own work, so none relies on another having run. dialogSection writes
 * the markup through print and resolve, and submitSection only redirects back to this dialog. The
 * onload script and the Hide Borders button swap this dialog with top_minimal in the
 * kpwindowbordertop window.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class top extends Dialog {
  
  /**
   * Index that getLanguageIdx picks from cLanguages; it is set again at the start of each section
   * method.
   */
  private int iLanguageIdx;
  //role
  private String iAuthRoles;

  /**
   * One logger shared by all instances; it records the current and required roles whenever a role
   * check runs.
   */
  private static Logger log4j = Log4jUtil.createLogger();

	protected void initialize() {
		setLegacyMode(false);
	}

	/**
	 * Runs only the access check and the language lookup; it prints nothing.
	 */
	protected void loadSection() {
		//role
		iAuthRoles = getAnnotation("role");
		// A null annotation means the dialog has no role restriction, and the whole check is
		// skipped. Any non-null value enforces it, and an empty one rejects every role, because
		// ",," never contains a non-empty role between commas.
		if (iAuthRoles != null) {
			final String lRole = getRole();
			
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);

			// A missing or empty role fails here, with its own message, before the list is
			// searched.
			if ((lRole == null) || lRole.equals(""))
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");

			// Wrapping both sides in commas makes this an exact entry match. With roles
			// "admin,clerk" and role "clerk", ",admin,clerk," is searched for ",clerk," and
			// passes; role "adm" looks for ",adm," and fails. Spaces count as part of an entry, so
			// "admin, clerk" does not admit "clerk".
			if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");

		}
    //language parameter
    iLanguageIdx = getLanguageIdx(cLanguages);
	}

	/**
	 * Guards rendering with its own role check, then writes the dialog as one XML text over
	 * successive print calls. An attribute quote opened in one print is closed in a later one, so
	 * the calls must stay in this order.
	 */
	protected void dialogSection() {
		//role
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			final String lRole = getRole();
			
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);

			if ((lRole == null) || lRole.equals(""))
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");

			if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");

		}
    //language parameter
    iLanguageIdx = getLanguageIdx(cLanguages);

		print("<diag revision=\"$Revision: 1.1 $\" name=\"Top\" klantlogo=\"");
		print(resolve("%COMM_LOGO%"));
		print("\" id=\"top\" css=\"");
		// This is a two-step lookup: the current mode is resolved first and used to build the key,
		// so mode "bank_dialogborder_plain" reads %bank_dialogborder_plain_CSS%.
		print(resolve("%" + resolve("%cmode%") + "_CSS%"));
		print("\" user=\"");
		print(resolve("%cusername%"));
		print("\" base=\"");
		print(resolve("%DD_PUB_BASE_URL%"));
		// The slash is written right after the resolved base URL, so the base attribute always
		// ends with "/".
		print("/\" sub_base=\"");
		print(resolve("%DD_SUB_NAME%"));
		print("\">");
		print("<grid mode=\"none\">");
		print("<attrset class=\"header\">");
		
		  // A fixed-size header label spanning four columns, with no content.
		  print("<attr fieldtype=\"label\" label=\"Northwind Trust Company\" fspan=\"4\" width=\"335px\" height=\"138px\" class=\"logo\">");
		
		  print("</attr>");
		print("</attrset>");
		print("<attrset class=\"settingsBox\">");
		
		  print("<attr id=\"component_onload\" fieldtype=\"kpwindows\" width=\"auto\">");
		  
		    print("<content>");
		    
		      // On load, if borders are off, the border window is refilled with top_minimal.
		      // top_minimal does the reverse, so the shown header follows KPWindowRemoveBorders.
		      // "&amp;" is needed because the script sits inside XML output.
		      print("if(KPWindowRemoveBorders){KPWindowLoad(\"cheyenne?cddid=top_minimal&amp;cmode=bank_dialogborder_plain\", \"kpwindowbordertop\");}");
		    
		    print("</content>");
		  print("</attr>");
		
		  print("<attr fieldtype=\"onclick_button\" button_label=\"Reset Windows\" class=\"small\" width=\"auto\">");
		  
		    print("<content>");
		    
		      // This runs only in the browser; the button does not submit the form.
		      print("KPWindowsResetWindows();");
		    
		    print("</content>");
		  print("</attr>");
		
		  print("<attr fieldtype=\"onclick_button\" button_label=\"Hide Borders\" class=\"small\" width=\"auto\">");
		  
		    print("<content>");
		    
		      // Flips the border flag first and then tests the new value: hidden borders load
		      // top_minimal, shown borders load this dialog again, so the header follows the state
		      // just set.
		      print("KPWindowBordersSwitch();if(KPWindowRemoveBorders){KPWindowLoad(\"cheyenne?cddid=top_minimal&amp;cmode=bank_dialogborder_plain\", \"kpwindowbordertop\");}else{KPWindowLoad(\"cheyenne?cddid=top&amp;cmode=bank_dialogborder_plain\", \"kpwindowbordertop\");}");
		    
		    print("</content>");
		  print("</attr>");
		
		  print("<attr fieldtype=\"hard_url_button\" id=\"logout_link\" button_label=\"Logout\" class=\"small\" width=\"auto\">");
		  
		    print("<content target=\"_self\">");
		    
		      // The logout target is the public base URL plus a fixed page path, opened in the
		      // same frame.
		      print(resolve("%DD_PUB_BASE_URL%"));print("/jsp/logout.jsp"); 
		    
		    print("</content>");
		  print("</attr>");
		
		print("</attrset>");
		print("<attrset class=\"menuBox\">");
		
		  print("<attr fieldtype=\"hard_url_button\" id=\"home_link\" button_label=\"HOME\" width=\"auto\" class=\"menuitem\">");
		  
		    print("<content target=\"kpwindowa2\">");
		    
		      // Each menu link appends "=" and a dialog name directly to the resolved %DD_URL%, so
		      // that value has to end with the parameter the name belongs to.
		      print(resolve("%DD_URL%"));print("=home"); 
		    
		    print("</content>");
		  print("</attr>");
		
		  print("<attr fieldtype=\"hard_url_button\" id=\"about_us_link\" button_label=\"ABOUT US\" width=\"auto\" class=\"menuitem\">");
		  
		    print("<content target=\"kpwindowa2\">");
		    
		      print(resolve("%DD_URL%"));print("=about_us"); 
		    
		    print("</content>");
		  print("</attr>");
		
		  print("<attr fieldtype=\"hard_url_button\" id=\"ranking_link\" button_label=\"RANKING\" width=\"auto\" class=\"menuitem\">");
		  
		    print("<content target=\"kpwindowa2\">");
		    
		      print(resolve("%DD_URL%"));print("=ranking"); 
		    
		    print("</content>");
		  print("</attr>");
		
		  print("<attr fieldtype=\"hard_url_button\" id=\"trust_link\" button_label=\"TRUST\" width=\"auto\" class=\"menuitem\">");
		  
		    print("<content target=\"kpwindowa2\">");
		    
		      print(resolve("%DD_URL%"));print("=trust"); 
		    
		    print("</content>");
		  print("</attr>");
		
		  print("<attr fieldtype=\"hard_url_button\" id=\"custody_link\" button_label=\"CUSTODY\" width=\"auto\" class=\"menuitem\">");
		  
		    print("<content target=\"kpwindowa2\">");
		    
		      print(resolve("%DD_URL%"));print("=custody"); 
		    
		    print("</content>");
		  print("</attr>");
		
		  // The extra "last" class marks the final menu item.
		  print("<attr fieldtype=\"hard_url_button\" id=\"principals_link\" button_label=\"PRINCIPALS\" width=\"auto\" class=\"menuitem last\">");
		  
		    print("<content target=\"kpwindowa2\">");
		    
		      print(resolve("%DD_URL%"));print("=principals"); 
		    
		    print("</content>");
		  print("</attr>");
		
		print("</attrset>");
		
		print("</grid>");

		print("</diag>");
	}

	/**
	 * After the role check, sends the browser back to this dialog in the current mode.
	 */
	protected void submitSection() {
		//role
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			final String lRole = getRole();
			
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);

			if ((lRole == null) || lRole.equals(""))
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");

			if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");

		}
    //language parameter
    iLanguageIdx = getLanguageIdx(cLanguages);

		final Redirect redirect = newRedirect();
		// The redirect is built in three steps, start, append and finish, and they run in this
		// order.
		redirect.start();
		// Parameters are joined with ';'. cmode is URL-escaped because its value is inserted into
		// the redirect text.
		redirect.append("cddid=top;cmode=" + resolve("%cmode%",Dialog.ESCAPING.URL) + "");

		redirect.finish();
	}

  /**
   * The language table given to getLanguageIdx: slot 0 holds null and the other slots hold
   * language codes.
   */
  private static final String[] cLanguages = {null, "nl", "en" };
	private static final String[][] cTranslations = {};
}
