/*
 * Lets a caller holding the "mailer" role save the request's %content% text to a file named by
 * %content_id%. initialize sets the role annotation, and loadSection, dialogSection and
 * submitSection each re-read it and check the role first. loadSection and submitSection then run
 * the same steps: a parameterised select that builds a message from the id, then a Textfile save.
 * That save runs only when the id is non-empty and isRelativeFilename accepts it. dialogSection
 * only prints a diag element holding one empty label field whose id is the content id.
 */
package nl.evlavel.chyapp.chy.mailarchive;

import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class mailforward_store extends nl.evlavel.cheyenne.engine.Dialog {

	private int iLanguageIdx;
	private String iAuthRoles;
	private static Logger log4j = Log4jUtil.createLogger();

	protected void initialize() {
		setLegacyMode(false);
		setAnnotation("role", "mailer");
	}	

	protected void loadSection() {
		// A null annotation skips the role check entirely; an empty or missing current role always
		// fails.
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			// Both lists are wrapped in commas so a role matches only a whole entry: required
			// "mailer,admin" becomes ",mailer,admin,", which contains ",mailer," but not ",mail,".
			// Spaces count too, so "mailer, admin" does not match role "admin".
			if ((lRole == null) || (lRole.equals("")))
						throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			else if (!(("," + iAuthRoles +",").contains("," + lRole +",")))
						throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue");
		}

		iLanguageIdx = getLanguageIdx(cLanguages);


		{
			nl.evlavel.cheyenne.engine.components.Sql lSql1 = newSql();
			lSql1.start();
			// The id is passed as the IN value for the single ? rather than joined into the SQL
			// text.
			lSql1.addParameters(resolve("%content_id%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
			lSql1.append("select 'Process content ' || ? MSG from dual\n");
			lSql1.finish();
		}
		// The emptiness test uses the default escaping, while the path test and the filename use
		// the unescaped value.
		if (resolve("%content_id%").equals("") == false && isRelativeFilename(resolve("%content_id%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE))) {
			{
				nl.evlavel.cheyenne.engine.components.Textfile lTextfile2 = newTextfile();
				lTextfile2.setFilename("" + resolve("%content_id%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "");
				lTextfile2.setAction("save");
				lTextfile2.start();
				// The content is written unescaped, exactly as resolved.
				lTextfile2.setData("" + resolve("%content%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "");
				lTextfile2.finish();
			}
		}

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

		// The name attribute is left empty here, unlike the other dialogs, which fill it.
		print("<diag revision=\"$Revision: 1.1 $\" name=\"\" id=\"" + resolve("%cddid%") + "\" debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
		print("<attrset>");
		// The label field's id carries the content id back to the page; its content element is
		// left empty.
		print("<attr fieldtype=\"labelfield\" id=\"" + resolve("%content_id%") + "\">");
		print("<content>");
		print("</content>");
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


		{
			// Same steps as loadSection, so a change to the save rules must be made in both
			// sections.
			nl.evlavel.cheyenne.engine.components.Sql lSql7 = newSql();
			lSql7.start();
			lSql7.addParameters(resolve("%content_id%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
			lSql7.append("select 'Process content ' || ? MSG from dual\n");
			lSql7.finish();
		}
		if (resolve("%content_id%").equals("") == false && isRelativeFilename(resolve("%content_id%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE))) {
			{
				nl.evlavel.cheyenne.engine.components.Textfile lTextfile8 = newTextfile();
				lTextfile8.setFilename("" + resolve("%content_id%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "");
				lTextfile8.setAction("save");
				lTextfile8.start();
				lTextfile8.setData("" + resolve("%content%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "");
				lTextfile8.finish();
			}
		}


	}

	/**
	 * Normalizes the name first, so "a/../../x" becomes "../x" and is rejected, while
	 * "sub/file.txt" passes. An absolute path such as "/tmp/x" also fails. The getRoot test
	 * additionally catches rooted but non-absolute forms such as "\x" on Windows.
	 */
	private static boolean isRelativeFilename(String aFilename) {
		try {
			java.nio.file.Path lPath = java.nio.file.Paths.get(aFilename).normalize();
			// Path.startsWith compares whole name elements, so "../x" is refused but a name like
			// "..notes.txt" is accepted.
			if (lPath.isAbsolute() || lPath.getRoot() != null || lPath.startsWith("..")) {
				log4j.warn("Rejected filename outside of base folder: " + aFilename);
				return false;
			}
			return true;
		} catch (java.nio.file.InvalidPathException e) {
			log4j.warn("Rejected invalid filename: " + aFilename);
			return false;
		}
	}

	/**
	 * Slot 0 is null, followed by "nl" and "en"; this array is what getLanguageIdx receives in
	 * every section.
	 */
	private final static String[]		cLanguages		= new String[] { null, "nl", "en" };
	/**
	 * Holds no rows.
	 */
	private final static String[][] cTranslations = new String[][] { 	};
}
