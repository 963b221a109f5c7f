/*
 * Renders a page with one month-view schedule field that combines two calendars. Each calendar
 * names another dialog, a context code and a CSS class. No role annotation is set in initialize,
 * so the repeated role check in each section applies only when getAnnotation returns a non-null
 * list. loadSection and submitSection do nothing beyond that check and the language lookup.
 */
package nl.evlavel.chyapp.chy.test;

import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class schedule extends nl.evlavel.cheyenne.engine.Dialog {

	private int iLanguageIdx;
	private String iAuthRoles;
	private static Logger log4j = Log4jUtil.createLogger();

	protected void initialize() {
		// Unlike the mail dialogs, no "role" annotation is set here.
		setLegacyMode(false);
	}	

	protected void loadSection() {
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			// When a list is present, an empty role fails, and so does a role not matching a whole
			// comma-separated entry.
			if ((lRole == null) || (lRole.equals("")))
						throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			else if (!(("," + iAuthRoles +",").contains("," + lRole +",")))
						throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue");
		}

		iLanguageIdx = getLanguageIdx(cLanguages);


	}

	protected void dialogSection() { 
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if ((lRole == null) || (lRole.equals("")))
						throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			else if (!(("," + iAuthRoles +",").contains("," + lRole +",")))
						throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue");
		}

		iLanguageIdx = getLanguageIdx(cLanguages);

		// The header fills instance_name from %CONTEXT_NAME% and klantlogo from %COMM_LOGO%.
		print("<diag revision=\"$Revision: 1.3 $\" name=\"Schedule\" instance_name=\"" + resolve("%CONTEXT_NAME%") + "\" klantlogo=\"" + resolve("%COMM_LOGO%") + "\" id=\"" + resolve("%cddid%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
		print("<attrset>");
		// Fixed month view at 825px tall, with an hour size of 60 and context code ACT for the
		// field itself.
		print("<attr fieldtype=\"schedule\" id=\"ScheduleID\" contextcode=\"ACT\" view=\"month\" style=\"position: relative; width: 100%; height:825px;\" hoursize=\"60\">");
		// First calendar, filled by the dialog activiteiten.my_activities with context ACT and
		// class calendar1.
		print("<schedule dialog=\"activiteiten.my_activities\" contextcode=\"ACT\" cssclass=\"calendar1\">");
		print("Mijn Activiteiten");
		print("</schedule>");
		// Second calendar, filled by activiteiten.agenda_activities under context View with class
		// calendar2.
		print("<schedule dialog=\"activiteiten.agenda_activities\" contextcode=\"View\" cssclass=\"calendar2\">");
		print("Agenda Activiteiten");
		print("</schedule>");
		print("</attr>");
		print("</attrset>");
		print("</diag>");
	}

	protected void submitSection() {
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if ((lRole == null) || (lRole.equals("")))
						throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			else if (!(("," + iAuthRoles +",").contains("," + lRole +",")))
						throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue");
		}

		iLanguageIdx = getLanguageIdx(cLanguages);


	}

	/**
	 * Slot 0 is null, then "nl" and "en".
	 */
	private final static String[]		cLanguages		= new String[] { null, "nl", "en" };
	private final static String[][] cTranslations = new String[][] { 	};
}
