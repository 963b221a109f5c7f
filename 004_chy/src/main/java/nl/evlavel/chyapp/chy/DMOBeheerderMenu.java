/*
 * Builds a role-dependent XML menu of links and model buttons. loadSection checks the "role"
 * annotation, picks the language column and defines the "modellist" query for the current user.
 * dialogSection repeats the check and prints a diag element. It then loops twice over rows found
 * through that same "modellist" id: admin and modman get buttons to model management, and
 * beheerder and user get buttons to object info. submitSection only repeats the check and the
 * language lookup.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class DMOBeheerderMenu extends Dialog
{
	/**
	 * Column index into cTranslations. Each row lines up with cLanguages, so 1 gives the "nl"
	 * text, 2 the "en" text and 0 the key; it is recomputed at the start of every section.
	 */
	private int iLanguageIdx;
	/**
	 * Comma-separated list of roles read from the "role" annotation; when it is null the role
	 * check is skipped entirely.
	 */
	private String iAuthRoles;

	// Log4J logger
	private static Logger log4j = Log4jUtil.createLogger();

	protected void initialize()
	{
		setLegacyMode(false);
	}

	protected void loadSection()
	{
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null)
		{
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			// A null or empty role fails here with its own message, before the list test.
			if (lRole == null || lRole.equals("")) { throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found..."); }

			// Wrapping both sides in commas makes this a whole-entry match: with roles
			// "admin,modman", role "man" looks for ",man," in ",admin,modman,", finds nothing and
			// throws, while "modman" passes.
			if (!(("," + iAuthRoles + ",")).contains("," + lRole + ",")) { throw new CheyenneAuthorizationException("Unauthorized for this dialogue"); }
		}

		iLanguageIdx = getLanguageIdx(cLanguages);

		Sql lSql1 = newSql();
		lSql1.setId("modellist");
		lSql1.start();
		lSql1.append("SELECT\n");
		lSql1.append("MODEL_ID,\n");
		lSql1.append("MODEL_NAME\n");
		// Binds the current user id to the single ? in the FROM line that follows; unlike the
		// print calls, it is resolved with ESCAPING.NONE.
		lSql1.addParameters(resolve("%THIS_USER_ID%",ESCAPING.NONE), Sql.InOutType.IN);
		// Each row's MODEL_ID and MODEL_NAME are read back as %MODEL_ID% and %MODEL_NAME% inside
		// the loops of dialogSection.
		lSql1.append("FROM TABLE(DMO_MODELS.modellist(?))\n");
		lSql1.finish();
	}

	protected void dialogSection()
	{
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null)
		{
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals("")) { throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found..."); }

			if (!(("," + iAuthRoles + ",").contains("," + lRole + ",")))
				{ throw new CheyenneAuthorizationException("Unauthorized for this dialogue"); }
		}

		iLanguageIdx = getLanguageIdx(cLanguages);

		// The name attribute is the translated caption followed by the root model name, for
		// example "Overview " plus %ROOT_MOD_NAME% when the language index is 2.
		print("<diag revision=\"$Revision: 1.8 $\" name=\"" +cTranslations[0][iLanguageIdx] +" ");
		print(resolve("%ROOT_MOD_NAME%"));
		print("\" klantlogo=\"");
		print(resolve("%COMM_LOGO%"));
		print("\" id=\"");
		print(resolve("%cddid%"));
		print("\" debug=\"");
		print(resolve("%DD_DIAG_DEBUG%"));
		print("\" css=\"");
		// Two-step lookup: %cmode% is resolved first and its value names the stylesheet variable,
		// so cmode "kpwindow_framecontent" reads %kpwindow_framecontent_CSS%.
		print(resolve("%"+resolve("%cmode%")+"_CSS%"));
		print("\" user=\"");
		print(resolve("%cusername%"));
		print("\" base=\"");
		print(resolve("%DD_PUB_BASE_URL%"));
		print("/\" sub_base=\"");
		print(resolve("%DD_SUB_NAME%"));
		print("\">");
		// Role tests use the same comma wrapping on a fixed list; a null role becomes the text
		// ",null," through concatenation, so it matches nothing rather than throwing.
		if (("," + "user" + ",").contains("," + getRole() + ","))
		{
			print("<attrset role=\"user\">");
			if (("," + "user" + ",").contains("," + getRole() + ","))
			{
			print("<attr fieldtype=\"hard_url_button\" class=\"dashboardlink\" button_label=\"" +cTranslations[1][iLanguageIdx] +"\" id=\"prc_startcase\" role=\"user\">");
			print("<content target=\"kpwindowb2\">");
			print(resolve("%DD_URL%"));
			print("=PRCCaseOverview");
			print("</content>");
			print("</attr>");
			}
			print("</attrset>");
		}
		// The attrset tags are printed for every role and only the attr inside is conditional, so
		// other roles get an empty attrset.
		print("<attrset>");
		if (("," + "beheerder" + ",").contains("," + getRole() + ","))
		{
			print("<attr fieldtype=\"hard_url_button\" id=\"UserManagement\" class=\"linkbutton\" button_label=\"" +cTranslations[2][iLanguageIdx] +"\" lspan=\"1\" fspan=\"2\" role=\"beheerder\">");
			print("<content target=\"kpwindowb2\">");
			print(resolve("%DD_URL%"));
			print("=DMOUsermanagement");
			print("</content>");
			print("</attr>");
		}
		print("</attrset>");
		if (("," + "user" + ",").contains("," + getRole() + ","))
		{
			print("<attrset role=\"user\">");
			if (("," + "user,beheerder" + ",").contains("," + getRole() + ","))
			{
			print("<attr fieldtype=\"thinstripe\" role=\"user,beheerder\" width=\"100%\">");
			print("</attr>");
			}
			print("</attrset>");
		}
		print("<attrset>");
		if (("," + "admin,modman" + ",").contains("," + getRole() + ","))
		{
			print("<attr fieldtype=\"whitespace\" role=\"admin,modman\">");
			print("</attr>");
		}
		print("</attrset>");
		print("<attrset>");
		if (("," + "admin,modman" + ",").contains("," + getRole() + ","))
		{
			print("<attr fieldtype=\"label\" subtype=\"subheader\" label=\"" +cTranslations[3][iLanguageIdx] +"\" role=\"admin,modman\">");
			print("</attr>");
		}
		print("</attrset>");
		print("<attrset>");
		if (("," + "admin,beheerder,modman" + ",").contains("," + getRole() + ","))
		{
			print("<attr fieldtype=\"thinstripe\" width=\"100%\" role=\"admin,beheerder,modman\">");
			print("</attr>");
		}
		print("</attrset>");
		// One attrset per model row, with id "model_<MODEL_ID>" and a content URL carrying the
		// same id as P_MOD_ID; for MODEL_ID 7 this ends in "=DMOModelManagement&amp;P_MOD_ID=7".
		if (("," + "admin,modman" + ",").contains("," + getRole() + ","))
		{
			Loop lLoop23 = newLoop();
			lLoop23.setOver("modellist");
			lLoop23.start();
			while (lLoop23.isTrue())
			{
				print("<attrset>");
				print("<attr fieldtype=\"hard_url_button\" button_label=\"");
				print(resolve("%MODEL_NAME%"));
				print("\" id=\"model_");
				print(resolve("%MODEL_ID%"));
				print("\">");
				print("<content target=\"kpwindowb2\">");
				print(resolve("%DD_URL%"));
				// The ampersand is written as &amp; because the URL sits inside XML content.
				print("=DMOModelManagement&amp;P_MOD_ID=");
				print(resolve("%MODEL_ID%"));
				print("</content>");
				print("</attr>");
				print("</attrset>");
			}
			lLoop23.finish();
		}
		// Second pass over the same "modellist" rows, linking to DMOObjectInfo instead. A role in
		// neither list gets no model buttons.
		if (("," + "beheerder,user" + ",").contains("," + getRole() + ","))
		{
			Loop lLoop28 = newLoop();
			lLoop28.setOver("modellist");
			lLoop28.start();
			while (lLoop28.isTrue())
			{
				print("<attrset>");
				print("<attr fieldtype=\"hard_url_button\" class=\"dashboardlink\" button_label=\"");
				print(resolve("%MODEL_NAME%"));
				print("\" id=\"model_");
				print(resolve("%MODEL_ID%"));
				print("\">");
				print("<content target=\"kpwindowb2\">");
				print(resolve("%DD_URL%"));
				print("=DMOObjectInfo&amp;P_MOD_ID=");
				print(resolve("%MODEL_ID%"));
				print("</content>");
				print("</attr>");
				print("</attrset>");
			}
			lLoop28.finish();
		}
		print("</diag>");
	}

	/**
	 * Only the role check and language lookup run on submit; nothing is stored or printed.
	 */
	protected void submitSection()
	{
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null)
		{
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals("")) { throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found..."); }

			if (!(("," + iAuthRoles + ",").contains("," + lRole + ",")))
				{ throw new CheyenneAuthorizationException("Unauthorized for this dialogue"); }
		}

		iLanguageIdx = getLanguageIdx(cLanguages);
	}

	/**
	 * Position 0 is null so that the language codes line up with columns 1 and 2 of cTranslations,
	 * whose column 0 holds keys.
	 */
	private static final String[] cLanguages =
	{ null, "nl","en" };
	/**
	 * Rows 0 to 3 feed the caption, the process button, the user management button and the model
	 * subheader, in that order.
	 */
	private static final String[][] cTranslations =
	{
	{"DMOBeheerderMenu.cap","Overzicht","Overview" },
	{"PRCCaseOverviewMenu.lbl","Processen","Processes" },
	{"DMOUserManagement.lbl","Gebruikersbeheer","User management" },
	{"DMOOrganizationModel.lbl","Modelbeheer","Model management" },
	};
}
