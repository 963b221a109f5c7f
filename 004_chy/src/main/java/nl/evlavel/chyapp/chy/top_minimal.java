/*
 * Renders the reduced top border used while window borders are hidden. It has the same settings
 * box and menu links as top, but no logo header, and its menu box is styled as menuBoxMinimal.
 * Each section method applies the role check from the "role" annotation and reads the language
 * index before its own work. The onload script and the Hide Borders button load top or this dialog
 * into kpwindowbordertop, depending on the border flag. The markup carries the name "Top" and the
 * id "top", the same as top.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class top_minimal extends Dialog {
  
  /**
   * Set from getLanguageIdx with cLanguages each time a section method runs.
   */
  private int iLanguageIdx;
  //role
  private String iAuthRoles;

  private static Logger log4j = Log4jUtil.createLogger();

	protected void initialize() {
		setLegacyMode(false);
	}

	protected void loadSection() {
		//role
		iAuthRoles = getAnnotation("role");
		// With no annotation, the dialog is open to every role. A present annotation is treated as
		// a comma-separated list of allowed roles.
		if (iAuthRoles != null) {
			final String lRole = getRole();
			
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);

			if ((lRole == null) || lRole.equals(""))
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");

			// The match is exact per entry: role "clerk" passes against ",admin,clerk," and fails
			// against ",admin,clerks,".
			if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");

		}
    //language parameter
    iLanguageIdx = getLanguageIdx(cLanguages);
	}

	/**
	 * Repeats the access check, then prints the reduced markup in a fixed order, because attribute
	 * values span several print calls.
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
		// Resolves the mode first and then the stylesheet key built from it, in the same way as
		// top.
		print(resolve("%" + resolve("%cmode%") + "_CSS%"));
		print("\" user=\"");
		print(resolve("%cusername%"));
		print("\" base=\"");
		print(resolve("%DD_PUB_BASE_URL%"));
		print("/\" sub_base=\"");
		print(resolve("%DD_SUB_NAME%"));
		print("\">");
		print("<grid mode=\"none\">");
		
		// The logo header that top prints here is left out; the settings box comes first.
		print("<attrset class=\"settingsBox\">");
		
		  print("<attr id=\"component_onload\" fieldtype=\"kpwindows\" width=\"auto\">");
		  
		    print("<content>");
		    
		      // Inverse of top's onload: once borders are back on, the border window is refilled
		      // with top. "&amp;" is needed because the script is inside XML output.
		      print("if(!KPWindowRemoveBorders){KPWindowLoad(\"cheyenne?cddid=top&amp;cmode=bank_dialogborder_plain\", \"kpwindowbordertop\");}");
		    
		    print("</content>");
		  print("</attr>");
		
		  print("<attr fieldtype=\"onclick_button\" button_label=\"Reset Windows\" class=\"small\" width=\"auto\">");
		  
		    print("<content>");
		    
		      print("KPWindowsResetWindows();");
		    
		    print("</content>");
		  print("</attr>");
		
		  print("<attr fieldtype=\"onclick_button\" button_label=\"Hide Borders\" class=\"small\" width=\"auto\">");
		  
		    print("<content>");
		    
		      // Same toggle as in top: after the flag flips, the border window gets top_minimal if
		      // borders are now hidden, otherwise top.
		      print("KPWindowBordersSwitch();if(KPWindowRemoveBorders){KPWindowLoad(\"cheyenne?cddid=top_minimal&amp;cmode=bank_dialogborder_plain\", \"kpwindowbordertop\");}else{KPWindowLoad(\"cheyenne?cddid=top&amp;cmode=bank_dialogborder_plain\", \"kpwindowbordertop\");}");
		    
		    print("</content>");
		  print("</attr>");
		
		  print("<attr fieldtype=\"hard_url_button\" id=\"logout_link\" button_label=\"Logout\" class=\"small\" width=\"auto\">");
		  
		    print("<content target=\"_self\">");
		    
		      // Logout goes to a fixed page under the public base URL, in the same frame.
		      print(resolve("%DD_PUB_BASE_URL%"));print("/jsp/logout.jsp"); 
		    
		    print("</content>");
		  print("</attr>");
		
		print("</attrset>");
		// The menuBoxMinimal class distinguishes this menu's styling from top's menuBox; the six
		// links and their targets are the same.
		print("<attrset class=\"menuBoxMinimal\">");
		
		  print("<attr fieldtype=\"hard_url_button\" id=\"home_link\" button_label=\"HOME\" width=\"auto\" class=\"menuitem\">");
		  
		    print("<content target=\"kpwindowa2\">");
		    
		      // The dialog name is appended directly after the resolved %DD_URL%, joined by "=".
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
	 * Submitting redirects to the top dialog, not back to top_minimal, after the same role check.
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
		redirect.start();
		// cmode is URL-escaped before it is inserted; parameters are separated by ';'.
		redirect.append("cddid=top;cmode=" + resolve("%cmode%",Dialog.ESCAPING.URL) + "");

		redirect.finish();
	}

  /**
   * Slot 0 holds null and the other slots hold language codes; the array is passed to
   * getLanguageIdx in every section method.
   */
  private static final String[] cLanguages = {null, "nl", "en" };
	private static final String[][] cTranslations = {};
}
