/*
 * Renders one column of dashboard items as frames. loadSection checks the role and defines the
 * "dashboard_item" query. That query returns items of dashboard P_DASHBOARD_ID at position MODE,
 * ordered by ITEM_ORDER, and keeps hidden items only when cuserrole is "admin". dialogSection
 * loops over those rows. Each row becomes a divframe whose content is either the item's own LINK
 * or a URL to DMODashboardItem.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class DMODashboardBar extends Dialog
{
	private int iLanguageIdx;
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
			if (lRole == null || lRole.equals("")) { throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found..."); }

			// Whole-entry role match, as in the other dialogs: both the list and the role are
			// wrapped in commas.
			if (!(("," + iAuthRoles + ",").contains("," + lRole + ",")))
				{ throw new CheyenneAuthorizationException("Unauthorized for this dialogue"); }
		}

		iLanguageIdx = getLanguageIdx(cLanguages);

		Sql lSql1 = newSql();
		lSql1.setId("dashboard_item");
		lSql1.start();
		lSql1.append("SELECT\n");
		lSql1.append("i.DASHBOARDITEM_ID,\n");
		lSql1.append("l.LINK,\n");
		lSql1.append("i.VISIBLE\n");
		lSql1.append("FROM DMO_DASHBOARDITEM i,dmo_dashboard_link l\n");
		// Oracle "(+)" outer join: items without a link row are still returned, with LINK null.
		lSql1.append("WHERE l.link_id (+)= i.link_id\n");
		// Parameters bind to the ? marks in the order they are added: dashboard id, position and
		// user role. Each must stay just before the line holding its ?, or the values bind to the
		// wrong conditions.
		lSql1.addParameters(resolve("%P_DASHBOARD_ID%",ESCAPING.NONE), Sql.InOutType.IN);
		lSql1.append("AND i.dashboard_id=?\n");
		lSql1.addParameters(resolve("%MODE%",ESCAPING.NONE), Sql.InOutType.IN);
		lSql1.append("AND i.POSITION = ?\n");
		lSql1.addParameters(resolve("%cuserrole%",ESCAPING.NONE), Sql.InOutType.IN);
		// An item with VISIBLE 0 is dropped for role "user" but kept for "admin", because the
		// second operand then holds.
		lSql1.append("AND (i.VISIBLE > 0 or ? = 'admin')\n");
		lSql1.append("ORDER BY i.ITEM_ORDER\n");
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

		// The caption comes from row 0 of cTranslations, whose "en" column is empty, so English
		// users get an empty name.
		print("<diag revision=\"$Revision: 1.4 $\" name=\"" +cTranslations[0][iLanguageIdx] +"\" klantlogo=\"");
		print(resolve("%COMM_LOGO%"));
		print("\" id=\"");
		print(resolve("%cddid%"));
		print("\" debug=\"");
		print(resolve("%DD_DIAG_DEBUG%"));
		print("\" css=\"");
		print(resolve("%"+resolve("%cmode%")+"_CSS%"));
		print("\" user=\"");
		print(resolve("%cusername%"));
		print("\" base=\"");
		print(resolve("%DD_PUB_BASE_URL%"));
		print("/\" sub_base=\"");
		print(resolve("%DD_SUB_NAME%"));
		print("\">");
		Loop lLoop10 = newLoop();
		lLoop10.setOver("dashboard_item");
		lLoop10.start();
		while (lLoop10.isTrue())
		{
			print("<attrset>");
			// The item's LINK is used directly only when VISIBLE is "2", LINK is non-empty and the
			// user is not admin. For example, VISIBLE "1", or any admin user, falls through to the
			// DMODashboardItem URL.
			if (resolve("%VISIBLE%").equals("2") && ! resolve("%LINK%").equals("") && !resolve("%cuserrole%").equals("admin"))
			{
			// The frame id is "dmosidebar_fr" plus the item id, so item 5 gives "dmosidebar_fr5"
			// in both branches.
			print("<attr fieldtype=\"divframe\" id=\"dmosidebar_fr");
			print(resolve("%DASHBOARDITEM_ID%"));
			print("\" class=\"sidebaritem\">");
			print("<content>");
			print(resolve("%LINK%"));
			print("</content>");
			print("</attr>");
			} else {
			print("<attr fieldtype=\"divframe\" id=\"dmosidebar_fr");
			print(resolve("%DASHBOARDITEM_ID%"));
			print("\" class=\"sidebaritem\">");
			print("<content>");
			print(resolve("%DD_URL%"));
			// The ampersands are written as &amp; because the URL is XML content.
			print("=DMODashboardItem&amp;P_DASHBOARDITEM_ID=");
			print(resolve("%DASHBOARDITEM_ID%"));
			// P_DASHBOARD_ID is passed on so the item dialog receives the same dashboard this
			// column was queried for.
			print("&amp;P_DASHBOARD_ID=");
			print(resolve("%P_DASHBOARD_ID%"));
			print("</content>");
			print("</attr>");
			}
			print("</attrset>");
		}
		lLoop10.finish();
		print("</diag>");
	}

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

	private static final String[] cLanguages =
	{ null, "nl","en" };
	/**
	 * A single row holds the caption key with its "nl" and "en" texts, in cLanguages order.
	 */
	private static final String[][] cTranslations =
	{
	{"DMOSidebar.cap","Info kolom","" },
	};
}
