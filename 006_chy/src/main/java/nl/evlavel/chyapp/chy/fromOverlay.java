/*
 * Builds a component-test dialog as XML-like markup, emitted piece by piece through print calls in
 * dialogSection, and sends a test submit back to the main dialog. The load, dialog and submit
 * sections each repeat the same guard: when the dialog carries a role annotation, the current role
 * must appear in that comma-separated list or a CheyenneAuthorizationException is thrown before
 * any other work. Values such as logo, URLs, user name and dates come from resolve on
 * percent-delimited keys, so the markup reflects whatever those keys hold for the current request.
 * The iAuthRoles field is rewritten by each section rather than carried between them.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Dialog subclass whose section methods are overridden; the guard code in each section reads
 * getAnnotation and getRole from the inherited Dialog state.
 */
public class fromOverlay
  extends Dialog 
{
  private int iLanguageIdx;
  private String iAuthRoles;
  
  /**
   * One shared logger for all instances, used only to record the current and required roles during
   * authorization checks.
   */
  private static Logger log4j = Log4jUtil.createLogger();
  
  protected void initialize()
  {
    setLegacyMode(false);
  }

  protected void loadSection()
  {



    // A null annotation means no restriction, so the checks are skipped. Otherwise a null or empty
    // role fails first, and then both the list and the role are wrapped in commas so only whole
    // entries match: with roles "user,manager", role "manager" finds ",manager," in
    // ",user,manager," and passes, while role "man" looks for ",man," and throws. Spaces after
    // commas in the annotation would make entries fail to match.
    iAuthRoles = getAnnotation("role");
    if(iAuthRoles != null)
    {
      String lRole = getRole();
      // getRole is called again here instead of reusing lRole, so the logged value comes from a
      // second call.
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if(lRole == null || lRole.equals(""))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      if(!(("," + iAuthRoles + ",").contains("," + lRole + ",")))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
    }

  }

  protected void dialogSection()
  {
    // Same role guard as in loadSection, repeated so a direct call to this section is also refused
    // before any markup is printed.
    iAuthRoles = getAnnotation("role");
    if(iAuthRoles != null)
    {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if(lRole == null || lRole.equals(""))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      if(!(("," + iAuthRoles + ",").contains("," + lRole + ",")))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
    }

    print("<diag");
    print(" revision=\"$Revision: 1.1 $\"");
    print(" klantlogo=\"");
    print(resolve("%COMM_LOGO%"));
    print("\"");
    print(" id=\"");
    print(resolve("%UCDDID%"));
    print("\"");
    print(" css=\"");
    // Nested lookup: the inner resolve yields the mode, which becomes part of the outer key. If
    // cmode resolved to "web", the key looked up would be "%web_CSS%".
    print(resolve("%" + resolve("%cmode%") + "_CSS%"));
    print("\"");
    print(" user=\"");
    print(resolve("%cusername%"));
    print("\"");
    print(" name=\"Component test\"");
    print(" base=\"");
    print(resolve("%DD_PUB_BASE_URL%"));
    // The slash is printed after the resolved base URL, so the base value itself is expected
    // without a trailing slash.
    print("/\"");
    print(" sub_base=\"");
    print(resolve("%DD_SUB_NAME%"));
    print("\">");
    // Only when the mode prefix is exactly kpwindows does an extra attrset precede the top menu,
    // pointing the kpwindowa1 target at the table fields page.
    if(resolve("%cmodeprefix%").equals("kpwindows"))
    {
    print("<attrset>");
    print("<attr");
    print(" id=\"component_forward\" fieldtype=\"kpwindow\"");
    print(">");
    print("<content");
    print(" target=\"kpwindowa1\"");
    print(">");
    print(resolve("%DD_URL%"));
    print("=tablefields");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    }
    // Each top menu button's content is the resolved DD_URL followed by "=" and a page name, so
    // changing a page name here changes where that button leads.
    print("<attrset");
    print(" id=\"topmenu\"");
    print(">");
    print("<attr");
    print(" fieldtype=\"hard_url_button\"");
    print(" button_label=\"main\"");
    print(" fspan=\"1\"");
    print(">");
    print("<content");
    print(">");
    print(resolve("%DD_URL%"));
    print("=main");
    print("</content>");
    print("</attr>");
    print("<attr");
    print(" fieldtype=\"hard_url_button\"");
    print(" button_label=\"form fields\"");
    print(" fspan=\"1\"");
    print(">");
    print("<content");
    print(">");
    print(resolve("%DD_URL%"));
    print("=formfields");
    print("</content>");
    print("</attr>");
    print("<attr");
    print(" fieldtype=\"hard_url_button\"");
    print(" button_label=\"label fields\"");
    print(" fspan=\"1\"");
    print(">");
    print("<content");
    print(">");
    print(resolve("%DD_URL%"));
    print("=labelfields");
    print("</content>");
    print("</attr>");
    print("<attr");
    print(" fieldtype=\"hard_url_button\"");
    print(" button_label=\"table fields\"");
    print(" fspan=\"1\"");
    print(">");
    print("<content");
    print(">");
    print(resolve("%DD_URL%"));
    print("=tablefields");
    print("</content>");
    print("</attr>");
    print("</attrset>");




		print("<attrset>");
		print("<attr");
		print(" fieldtype=\"label\"");
		print(" id=\"label\"");
		print(" label=\"Label:\"");
		print(">");


		print("</attr>");
		print("</attrset>");



    print("<attrset>");
    print("<attr");
    print(" fieldtype=\"bigtext\"");
    print(" id=\"lbfld\"");
    print(" label=\"BigText:\"");
    print(">");
    print("<content");
    print(">");
    print("Value");
    print("</content>");
    print("</attr>");
    print("</attrset>");


    print("<attrset>");
    print("<attr");
    print(" fieldtype=\"normaltext\"");
    print(" id=\"lbfld\"");
    print(" label=\"NormalText:\"");
    print(">");
    print("<content");
    print(">");
    print("Value");
    print("</content>");
    print("</attr>");
    print("</attrset>");

    print("<attrset>");
    print("<attr");
    print(" fieldtype=\"smalltext\"");
    print(" id=\"lbfld\"");
    print(" label=\"SmallText:\"");
    print(">");
    print("<content");
    print(">");
    print("Value");
    print("</content>");
    print("</attr>");
    print("</attrset>");



    print("<attrset>");
    print("<attr");
    print(" fieldtype=\"plaintext\"");
    print(" id=\"plaintext\"");
    print(" label=\"PlainText:\"");
    print(">");
    print("<par>");
    print("Paragraph 1");
    print("</par>");
      print("<par>");
      print("Paragraph 2");
      print("</par>");
        print("<par>");
        print("Paragraph 3");
        print("</par>");
    
    print("</attr>");
    print("</attrset>");
    
    
    
    
    print("<attrset>");
    print("<attr");
    print(" fieldtype=\"labelfield\"");
    print(" id=\"lbfld\"");
    print(" label=\"LabelField:\"");
    print(">");
    print("<content");
    print(">");
    print("Value");
    print("</content>");
    print("</attr>");
    print("</attrset>");



    print("<attrset>");
    print("<attr");
    print(" fieldtype=\"text\"");
    print(" id=\"veld\"");
    print(" label=\"Text:\"");
    // The validate value encodes a length rule between 6 and 10 characters, matching the title
    // text shown to the user.
    print(" validate=\"length|6|10\"");
    print(" title=\"Length between 6 and 10 characters!!!\"");
    print(">");
    print("<content");
    print(">");
    print("De tekst is te lang...");
    print("</content>");
    print("</attr>");
    print("</attrset>");

    print("<attrset>");
    print("<attr");
    print(" fieldtype=\"submit_button\"");
    print(" id=\"test\"");
    print(" button_label=\"Knopje\"");
    print(" fspan=\"1\"");
    print(" label=\"Knop:\"");
    print(">");
    print("</attr>");
    print("</attrset>");

    print("<attrset>");
    print("<attr");
    print(" fieldtype=\"date_picker\"");
    print(" id=\"date\"");
    print(" label=\"Date_Picker:\"");
    print(">");
    print("<content");
    print(">");
    print("01-01-2005");
    print("</content>");
    print("</attr>");
    print("</attrset>");

    // This attrset always holds the date picker, but the Register Week button appears only for
    // roles user or manager, tested with the same comma wrapping as the guards. A null role
    // becomes ",null," through string concatenation and an empty role becomes ",,", so neither
    // shows the button.
    print("<attrset>");
     if(",user,manager,".contains("," + getRole() + ","))
     {
         print("<attr");
         print(" id=\"Register Week\"");
         print(" button_label=\"@WeekRegister.sn;\"");
         print(" fieldtype=\"submit_button\"");
         print(" align=\"right\"");
         print(" fspan=\"1\"");
         print(" role=\"user,manager\"");
         print(">");
         print("</attr>");
     };
    
    print("<attr");
    print(" id=\"C_DATE\"");
    print(" fieldtype=\"date_picker\"");
    print(" obligate=\"true\"");
    print(" size=\"10\"");
    print(" fspan=\"1\"");
    print(" format=\"DD-MM-YYYY\"");
    print(" maxlength=\"10\"");
    // The default comes from S_DATE while the field content comes from C_DATE, so the two may
    // differ.
    print(" default=\"");
    print(resolve("%S_DATE%"));
    print("\"");
    print(">");
    print("<content");
    print(">");
    print(resolve("%C_DATE%"));
    print("</content>");
    print("</attr>");


    print("</attrset>");

    print("<attrset>");
    print("<attr");
    print(" fieldtype=\"stripe\"");
    print(" id=\"streep\"");
    print(" label=\"Stripe:\"");
    print(">");
    print("</attr>");
    print("</attrset>");

    print("<attrset>");
    print("<attr");
    print(" fieldtype=\"thinstripe\"");
    print(" id=\"streep\"");
    print(" label=\"ThinStripe:\"");
    print(">");
    print("</attr>");
    print("</attrset>");
    
    print("<attrset>");
    print("<attr");
    print(" fieldtype=\"picturebox\"");
    print(" id=\"picturebox\"");
    print(" label=\"PictureBox:\"");
    print(">");

    
    // The picture path is the resolved public base URL with "/NoPicture.jpg" appended.
    print("<item>");
    print(resolve("%DD_PUB_BASE_URL%"));
    print("/NoPicture.jpg");
    print("</item>");

    print("</attr>");
    print("</attrset>");



    print("<attrset>");
    print("<attr");
    print(" fieldtype=\"frame\"");
    print(" id=\"framepje\"");
    print(" label=\"Frame:\"");
    print(">");
    print("<content");
    print(">");
    print("http://www.google.nl");
    print("</content>");
    print("</attr>");
    print("</attrset>");

    print("<attrset>");
    print("<attr");
    print(" fieldtype=\"htmledit\"");
    print(" id=\"htmledit1\"");
    print(" label=\"HTML Editor:\"");
    print(">");
    print("<content");
    print(">");
    print("content");
    print("</content>");
    print("</attr>");
    print("</attrset>");

    // Closes the diag element opened at the start; every attrset above must be closed before this
    // point for the markup to nest correctly.
    print("</diag>");



  }

  protected void submitSection()
  {
    // Same role guard as the other sections, so a submit is refused under the same conditions as
    // viewing the dialog.
    iAuthRoles = getAnnotation("role");
    if(iAuthRoles != null)
    {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if(lRole == null || lRole.equals(""))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      if(!(("," + iAuthRoles + ",").contains("," + lRole + ",")))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
    }

    // Only a submit whose target is exactly test redirects to main. Any other target falls
    // through without output.
    if(",test,".contains("," + getTarget() + ","))
    {
      // The redirect is built in order: start, then the cddid parameter naming the target dialog,
      // then finish. The return ends the submit handling after the redirect is complete.
      Redirect lRedirect76 = newRedirect();
      lRedirect76.start();
lRedirect76.append("cddid=main");
      lRedirect76.finish();
      return;
    }
  }

  
}
