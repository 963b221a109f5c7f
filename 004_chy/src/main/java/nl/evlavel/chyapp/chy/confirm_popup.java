/*
 * Renders a yes/no confirmation popup: a label showing the resolved %msg% value, and two buttons
 * whose JavaScript passes true or false plus the %windowid% value to KpwindowsConfirmDialog and
 * then hides the overlay. Every section repeats the annotation role check before doing anything,
 * and only dialogSection produces output. The two private helpers escape the resolved values for
 * the XML attribute and the JavaScript string they are placed into.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class confirm_popup extends Dialog {
	private int iLanguageIdx;
	private String iAuthRoles;
	private static Logger log4j = Log4jUtil.createLogger();

	protected void initialize () {
		setLegacyMode(false);
	}

	protected void loadSection () {
		// Authorization for this Dialog are specified in Annotations
		iAuthRoles = this.getAnnotation("role");
		// A null annotation skips the check; otherwise the role must be non-empty and equal a
		// whole comma-separated entry: ",a,b," contains ",b," but not ",ab,".
		if (iAuthRoles != null) {
			String lRole = getRole();
				log4j.info("Current role: "+ this.getRole());
				log4j.info("Required roles: "+iAuthRoles);
				if (lRole == null || lRole.equals("")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
				if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		}
		iLanguageIdx = getLanguageIdx(cLanguages);
	}

	protected void dialogSection () {
		// Authorization for this Dialog are specified in Annotations
		iAuthRoles = this.getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
				log4j.info("Current role: "+ this.getRole());
				log4j.info("Required roles: "+iAuthRoles);
				if (lRole == null || lRole.equals("")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
				if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		}
		iLanguageIdx = getLanguageIdx(cLanguages);
        print ("<diag revision=\"" + "$Revision: 1.1 $" + "\" " +
                        "name=\"Confirm Popup\" " +
                        "klantlogo=\"" + resolve ("%COMM_LOGO%") + "\" " +
                        "id=\"" + resolve ("%cddid%") + "\" " +
                        "css=\"" + resolve ("%" + resolve ("%cmode%") + "_CSS%") + "\" " +
                        "user=\"" + resolve ("%cusername%") + "\" " +
                        "base=\"" + resolve ("%DD_PUB_BASE_URL%") + "/\" " +
                        "sub_base=\"" + resolve ("%DD_SUB_NAME%") + "\"" +
                        ">");
        print ("<attrset>");
        // These three prints form one label attribute value. The message is resolved with no
        // escaping and passed through escapeXml exactly once, so quotes or & in it cannot end the
        // attribute.
        print ("<attr fieldtype=\"label\" label=\"");
        print (escapeXml (resolve ("%msg%", Dialog.ESCAPING.NONE)));
        print ("\" fspan=\"2\">");
        print ("</attr>");
        print ("</attrset>");
        print ("<attrset>");
        print ("<attr id=\"yes\" button_label=\"Yes\" fieldtype=\"onclick_button\">");
        print ("<content>");
        // &apos; becomes a single quote when the XML is parsed, so the window id ends up inside a
        // single-quoted JavaScript string.
        print ("javascript:KpwindowsConfirmDialog(true,&apos;");
        // The escaped id holds only letters, digits, _, -, . and backslash-u escapes, so it can
        // neither end the JavaScript string nor form XML markup.
        print (escapeJsString (resolve ("%windowid%", Dialog.ESCAPING.NONE)));
        print ("&apos;);KPWindowHideOverlay();");
        print ("</content>");
        print ("</attr>");
        print ("<attr id=\"no\" button_label=\"No\" fieldtype=\"onclick_button\">");
        print ("<content>");
        print ("javascript:KpwindowsConfirmDialog(false,&apos;");
        print (escapeJsString (resolve ("%windowid%", Dialog.ESCAPING.NONE)));
        print ("&apos;);KPWindowHideOverlay();");
        print ("</content>");
        print ("</attr>");
        print ("</attrset>");
        print ("</diag>");
	}

	/**
	 * Submit does only the role check and the language lookup; it produces no output and no
	 * redirect.
	 */
	protected void submitSection () {
		// Authorization for this Dialog are specified in Annotations
		iAuthRoles = this.getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
				log4j.info("Current role: "+ this.getRole());
				log4j.info("Required roles: "+iAuthRoles);
				if (lRole == null || lRole.equals("")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
				if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		}
		iLanguageIdx = getLanguageIdx(cLanguages);
	}

	/**
	 * Replaces the five XML special characters with entities and copies every other character;
	 * null gives an empty string. For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
	 */
	private static String escapeXml (String aValue) {
		if (aValue == null) return "";
		StringBuilder lResult = new StringBuilder(aValue.length());
		for (char c : aValue.toCharArray()) {
			switch (c) {
				case '&': lResult.append("&amp;"); break;
				case '<': lResult.append("&lt;"); break;
				case '>': lResult.append("&gt;"); break;
				case '"': lResult.append("&quot;"); break;
				case '\'': lResult.append("&apos;"); break;
				default: lResult.append(c);
			}
		}
		return lResult.toString();
	}

	private static String escapeJsString (String aValue) {
		if (aValue == null) return "";
		StringBuilder lResult = new StringBuilder(aValue.length());
		for (char c : aValue.toCharArray()) {
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.') {
				lResult.append(c);
			} else {
				lResult.append(String.format("\\u%04x", (int) c));
			}
		}
		return lResult.toString();
	}

	/**
	 * Has no rows, so this dialog looks up no translated text; its name and button labels are
	 * fixed strings.
	 */
	private static final String cTranslations[][] = {
	};
	private static final String cLanguages[] = {null, "nl", "en"};
}
