/*
 * A dashboard dialog that lists the items of one dashboard at one position and renders each as an
 * XML divframe attribute. Every section first checks the active role against the dialog's "role"
 * annotation and then sets the language index. The load section defines a query with id
 * "dashboard_item". The dialog section iterates over that same id, so it depends on that query
 * being defined. Each item either embeds its stored link or points to the DMODashboardItem dialog
 * for that item.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class DMODashboardField extends  Dialog {
	
	/**
	 * Column index into the rows of cTranslations, taken from cLanguages; for example, index 1
	 * selects "Info kolom".
	 */
	private int iLanguageIdx;
	/**
	 * Comma-separated list of roles from the "role" annotation; when it is null, no role check is
	 * made.
	 */
	private String iAuthRoles;
	private static Logger log4j = Log4jUtil.createLogger();
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	// Init section
	/////////////////////////////////////////////////////////////////////////////////////////////
	protected void initialize(){
		setLegacyMode(false);
	}
	
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	// Load logic which can be used for all states
	/////////////////////////////////////////////////////////////////////////////////////////////
	protected void loadSection(){
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " +  getRole());
			log4j.info("Required roles: " + iAuthRoles);

			// A null or empty role is rejected before the list is searched.
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			// Wrapping both sides in commas matches whole entries only: with ",admin,editor,",
			// role "editor" passes and "edit" fails. Spaces in the list are kept as characters, so
			// "admin, editor" does not match "editor".
			if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		iLanguageIdx = getLanguageIdx(cLanguages);
				
		// Start define dashboard item;
		Sql itemSql = newSql();
			// The loop in dialogSection finds these rows through this id.
			itemSql.setId("dashboard_item");
			itemSql.start();
				itemSql.append("SELECT\n");
					itemSql.append("i.DASHBOARDITEM_ID,\n");
					itemSql.append("l.LINK,\n");
					itemSql.append("i.VISIBLE,\n");
					itemSql.append("ROWNUM\n");
				itemSql.append("FROM DMO_DASHBOARDITEM i,dmo_dashboard_link l\n");
				// The Oracle (+) outer join keeps items that have no link row; their LINK is then
				// null.
				itemSql.append("WHERE l.link_id (+)= i.link_id\n");
				// Each parameter is added just before the line holding its placeholder, so the
				// parameters stay in the same order as the three "?" marks.
				itemSql.addParameters(resolve("%P_DASHBOARD_ID%", ESCAPING.NONE),Sql.InOutType.IN);
				itemSql.append("AND i.dashboard_id=?\n");
				itemSql.addParameters(resolve("%MODE%", ESCAPING.NONE),Sql.InOutType.IN);
				itemSql.append("AND i.POSITION = ?\n");
				itemSql.addParameters(resolve("%cuserrole%", ESCAPING.NONE),Sql.InOutType.IN);
				// A role of 'admin' also sees items whose VISIBLE is zero or less.
				itemSql.append("AND (i.VISIBLE > 0 or ? = 'admin')\n");
				itemSql.append("ORDER BY i.ITEM_ORDER\n");
				
			itemSql.finish();
	}
		

	/////////////////////////////////////////////////////////////////////////////////////////////
	// Set all other attributes user role specific
	/////////////////////////////////////////////////////////////////////////////////////////////
	protected void dialogSection(){
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " +  getRole());
			log4j.info("Required roles: " + iAuthRoles);

			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		iLanguageIdx = getLanguageIdx(cLanguages);
				

		// The dialog name is the title column picked by iLanguageIdx.
		print("<diag revision=\"$Revision: 1.1 $\" "
				+ "name=\"" + cTranslations[0][iLanguageIdx] 
				+ "\" klantlogo=\"");
				print(resolve("%COMM_LOGO%"));
		print("\" "
				+ "id=\"");
				print(resolve("%cddid%"));
		print("\" "
				+ "debug=\"");
				print(resolve("%DD_DIAG_DEBUG%"));
		print("\" "
				+ "css=\"");
				// The inner resolve gives the mode, which builds the outer key; for example, mode
				// "X" resolves "%X_CSS%".
				print(resolve("%" + resolve("%cmode%") + "_CSS%"));
		print("\" "
                + "user=\"");
                print(resolve("%cusername%"));
        print("\" "
                + "base=\"");
                print(resolve("%DD_PUB_BASE_URL%"));
        // A "/" is always appended after the base URL.
        print("/\" "
                + "sub_base=\"");
                print(resolve("%DD_SUB_NAME%"));
        print("\">");

        print("<attrset>");
	    // Start repeated dialog items
		Loop itemLoop = newLoop();
			itemLoop.setOver("dashboard_item");
		itemLoop.start();		
		// Emits one divframe attribute for each returned row, in ITEM_ORDER order.
		while (itemLoop.isTrue()) {

				// Only items with VISIBLE "2" and a non-empty LINK embed the link itself. Any
				// other item, including a null LINK or a different VISIBLE value, gets a URL to
				// the item dialog instead.
				if (resolve("%VISIBLE%").equals("2") && !resolve("%LINK%").equals("")) {
					print("<attr ");
						print("fieldtype=\"divframe\" ");
						// The element id is "dmosidebar_fr" followed by the item id.
						print("id=\"dmosidebar_fr");print(resolve("%DASHBOARDITEM_ID%"));print("\" ");
						print("class=\"dashboardfielditem\">");
						print("<content>");
							print(resolve("%LINK%"));
						print("</content>");
					print("</attr>");
				} else {
					print("<attr ");
					print("fieldtype=\"divframe\" ");
					print("id=\"dmosidebar_fr");print(resolve("%DASHBOARDITEM_ID%"));print("\" ");
					print("class=\"dashboardfielditem\">");
					print("<content>");
						// "&amp;" is the escaped ampersand, needed because the URL sits inside XML
						// content.
						print(resolve("%DD_URL%"));print("=DMODashboardItem&amp;P_DASHBOARDITEM_ID=");
						print(resolve("%DASHBOARDITEM_ID%"));
						print("&amp;P_DASHBOARD_ID=");
						print(resolve("%P_DASHBOARD_ID%"));
					print("</content>");
				print("</attr>");
				}
		}
		// Stop repeated dialog items
		itemLoop.finish();		
		print("</attrset>");
		print("</diag>");
	}
	
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	// Execute additional logic
	/////////////////////////////////////////////////////////////////////////////////////////////
			
	protected void submitSection(){
		// Submitting performs the same role check and language lookup and takes no further action.
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " +  getRole());
			log4j.info("Required roles: " + iAuthRoles);

			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		iLanguageIdx = getLanguageIdx(cLanguages);

	}


// Translations
private static final String[] cLanguages = {null, "nl","en"};

/**
 * Each row holds a key followed by its Dutch and English text; the English entry is empty.
 */
private static final String[][] cTranslations = {
	// Dashboard Field
	{"DMOSidebar.cap"	    	// 0 Dialog title
	, "Info kolom" 				// 1 Nl
	, ""} 						// 2 En
	
};


}
