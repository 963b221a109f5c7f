/*
 * Runs a dialog that attaches forms to one target group. loadSection checks the caller's role and
 * fills the paging and search variables with defaults. It then runs three statements: one reads
 * the target group's name, one lists a page of forms not yet attached, and a PL/SQL block derives
 * the pager values. dialogSection checks the role again and prints the XML page from those
 * variables, with one table item per row of stmt_6. submitSection checks the role, inserts a row
 * for each selected form on attach, and then redirects. The sections share data only through named
 * variables read with resolve and set by Assign, Sql OUT parameters and Loop.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class XAMTargetgroupFormAttach
extends Dialog
{
	/**
	 * Column index into each cTranslations row, looked up against cLanguages at the start of every
	 * section.
	 */
	private int iLanguageIdx;
	/**
	 * Comma-separated role list from the "role" annotation; when it is null the role check is
	 * skipped.
	 */
	private String iAuthRoles;
	private static Logger log4j = Log4jUtil.createLogger();
protected void initialize()
{
	setLegacyMode(false);
}

protected void loadSection()
{
	// Authorisation?
	iAuthRoles = getAnnotation("role");
	if (iAuthRoles != null)
	{
	    String lRole = getRole();
	    log4j.info("Current role: "+getRole());
	    log4j.info("Required roles: "+iAuthRoles);
	    if (lRole == null || lRole.equals("")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
	    // Wrapping both sides in commas makes only whole entries match: with roles "admin,editor",
	    // role "edit" is refused, because ",admin,editor," does not contain ",edit,", while
	    // "editor" passes.
	    if (!(","+iAuthRoles+",").contains(","+lRole+",")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
	}
	// Set after the role check, so a refused caller never gets a language lookup.
	iLanguageIdx = getLanguageIdx(cLanguages);

{
	Assign lAssign1 = newAssign();
	lAssign1.setDefault("true");
	lAssign1.start();
	// Both lock flags are assigned from their own variables, with "true" set as the default.
	lAssign1.assign("LOCK_LIB","" + resolve("%LOCK_LIB%", ESCAPING.NONE) + "");
	lAssign1.assign("LOCK_USERMANAGEMENT","" + resolve("%EXTERNAL_USERMANAGEMENT%", ESCAPING.NONE) + "");
	lAssign1.finish();
}

{
	Assign lAssign2 = newAssign();
	// The paging defaults (10 items, page 1) and the search pattern "%" feed the statements below;
	// "%" in the LIKE matches every form name.
	lAssign2.setDefault("10");
	lAssign2.start();
	lAssign2.assign("ITEMS_PER_PAGE","" + resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE) + "");
	lAssign2.finish();
}

{
	Assign lAssign3 = newAssign();
	lAssign3.setDefault("1");
	lAssign3.start();
	lAssign3.assign("PAGE_INDEX","" + resolve("%PAGE_INDEX%", ESCAPING.NONE) + "");
	lAssign3.finish();
}

{
	Assign lAssign4 = newAssign();
	lAssign4.setDefault("%");
	lAssign4.start();
	lAssign4.assign("P_SEARCH","" + resolve("%P_SEARCH%", ESCAPING.NONE) + "");
	lAssign4.finish();
}

{
	// Get names
	Sql lSql5 = newSql();
	lSql5.setId("stmt_4");
	lSql5.start();
	lSql5.append("SELECT TARGETGROUP_ID TARGETGROUP_ID_S, TARGETGROUP_NAME\n");
	lSql5.append("TARGETGROUP_NAME_S, TARGETGROUP_DESCRIPTION TARGETGROUP_DESC_S\n");
	// Parameters are added in the same order as their ? markers appear in the appended text, so
	// moving an addParameters call or an append shifts every later bind.
	lSql5.addParameters(resolve("%P_TARGETGROUP_ID%", ESCAPING.NONE), Sql.InOutType.IN);
	lSql5.append("FROM XAM_TARGETGROUP WHERE TARGETGROUP_ID = ?\n");
	lSql5.finish();
}

{
	Sql lSql6 = newSql();
	lSql6.setId("stmt_6");
	lSql6.start();
	// The inner query lists the forms not yet linked to this target group whose name matches
	// P_SEARCH, ignoring case. COUNT(*) OVER () puts the total match count on every row as
	// countall. ROWNUM is taken in the wrapping select, after the ORDER BY, so RNUM follows the
	// sorted order.
	lSql6.append("SELECT * FROM (SELECT TABLESEL.*, ROWNUM RNUM FROM ( SELECT\n");
	lSql6.append("FORM_ID FORM_ID_S, FORM_NAME FORM_NAME_S,COUNT (*) OVER () countall FROM XAM_FORM WHERE\n");
	lSql6.append("FORM_ID NOT IN (SELECT FORM_ID FROM XAM_FORM_TARGETGROUP WHERE\n");
	lSql6.addParameters(resolve("%P_TARGETGROUP_ID%", ESCAPING.NONE), Sql.InOutType.IN);
	lSql6.append("TARGETGROUP_ID = ?) AND UPPER(FORM_NAME) LIKE\n");
	lSql6.addParameters(resolve("%P_SEARCH%", ESCAPING.NONE), Sql.InOutType.IN);
	lSql6.append("UPPER(?) ORDER BY UPPER(FORM_NAME_S) ) TABLESEL )\n");
	// These four binds are PAGE_INDEX, ITEMS_PER_PAGE, PAGE_INDEX and ITEMS_PER_PAGE, for
	// (page-1)*size+1 up to page*size. With page 3 and size 10 that is rows 21 to 30.
	lSql6.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
	lSql6.append("TABLERNUM WHERE TABLERNUM.RNUM BETWEEN ((? -\n");
	lSql6.addParameters(resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), Sql.InOutType.IN);
	lSql6.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
	lSql6.addParameters(resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), Sql.InOutType.IN);
	lSql6.append("1)*?+1) AND (?*?)\n");
	lSql6.finish();
}

{
	// Calculate the paging, using the first element of the COUNTALL list
	Sql lSql7 = newSql();
	lSql7.start();
	lSql7.append("DECLARE\n");
	lSql7.append("nextpage number;\n");
	lSql7.append("prevpage number;\n");
	lSql7.append("totalpages number;\n");
	lSql7.append("pagerstart number;\n");
	lSql7.append("pagerend number;\n");
	lSql7.append("BEGIN\n");
	lSql7.addParameters(resolve("%COUNTALL%", ESCAPING.NONE), Sql.InOutType.IN);
	lSql7.addParameters(resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), Sql.InOutType.IN);
	// Example: countall 23 and 10 items per page give CEIL(2.3) = 3 pages. When no form matched,
	// the value is null and nvl turns it into 1 page.
	lSql7.append("totalpages := nvl(CEIL(TO_NUMBER(LIST_ELEMENT(?, 1, ','))/?),1);\n");
	lSql7.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
	lSql7.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
	// The previous and next pages are clamped to the valid range: page 1 keeps prev at 1, and page
	// 3 of 3 keeps next at 3.
	lSql7.append("if(? > 1) then prevpage := ?-1; else prevpage := 1; end if;\n");
	lSql7.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
	lSql7.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
	lSql7.append("if(? < totalpages) then nextpage := ?+1; else nextpage := totalpages; end if;\n");
	lSql7.addParameters(resolve("%COUNTALL%", ESCAPING.NONE), Sql.InOutType.IN);
	// A null COUNTALL means stmt_6 returned no rows. LOCK_DATA and LOCK_NODATA are then set to
	// 'true' and 'false', and the reverse when rows exist.
	lSql7.append("if(? is null) then\n");
	lSql7.addParameters("LOCK_DATA", Sql.InOutType.OUT);
	lSql7.append("? := 'true';\n");
	lSql7.addParameters("LOCK_NODATA", Sql.InOutType.OUT);
	lSql7.append("? := 'false';\n");
	lSql7.append("else\n");
	lSql7.addParameters("LOCK_DATA", Sql.InOutType.OUT);
	lSql7.append("? := 'false';\n");
	lSql7.addParameters("LOCK_NODATA", Sql.InOutType.OUT);
	lSql7.append("? := 'true';\n");
	lSql7.append("end if;\n");
	lSql7.addParameters("TOTAL_PAGES", Sql.InOutType.OUT);
	lSql7.append("? := totalpages;\n");
	lSql7.addParameters("PREV_PAGE", Sql.InOutType.OUT);
	lSql7.append("? := prevpage;\n");
	lSql7.addParameters("NEXT_PAGE", Sql.InOutType.OUT);
	lSql7.append("? := nextpage;\n");
	// Picks a window of five page numbers around the current page. With 10 pages: page 2 gives
	// 1..5, page 5 gives 3..7, page 9 gives 6..10. With 4 pages in all the window is 1..4.
	lSql7.append("if (totalpages <= 5) then\n");
	lSql7.append("pagerstart := 1;\n");
	lSql7.append("pagerend := totalpages;\n");
	lSql7.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
	lSql7.append("elsif(? <= 2) then\n");
	lSql7.append("pagerstart := 1;\n");
	lSql7.append("pagerend := 5;\n");
	lSql7.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
	lSql7.append("elsif (? >= (totalpages-1)) then\n");
	lSql7.append("pagerstart := totalpages-4;\n");
	lSql7.append("pagerend := totalpages;\n");
	lSql7.append("else\n");
	lSql7.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
	lSql7.append("pagerstart := ?-2;\n");
	lSql7.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
	lSql7.append("pagerend := ?+2;\n");
	lSql7.append("end if;\n");
	lSql7.addParameters("FIRST_PAGE", Sql.InOutType.OUT);
	lSql7.append("? := pagerstart;\n");
	lSql7.addParameters("LAST_PAGE", Sql.InOutType.OUT);
	lSql7.append("? := pagerend;\n");
	lSql7.append("END;\n");
	lSql7.finish();
}
}

/**
 * Prints the dialog as XML; every value comes from variables that loadSection or the request
 * filled.
 */
protected void dialogSection()
{
// Authorisation?
	iAuthRoles = getAnnotation("role");
	if (iAuthRoles != null)
	{
	    String lRole = getRole();
	    log4j.info("Current role: "+getRole());
	    log4j.info("Required roles: "+iAuthRoles);
	    if (lRole == null || lRole.equals("")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
	    if (!(","+iAuthRoles+",").contains(","+lRole+",")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
	}
	iLanguageIdx = getLanguageIdx(cLanguages);

print("<diag revision=\"$Revision: 1.2 $\" klantlogo=\"");
print(resolve("%COMM_LOGO%"));
print("\" id=\"");
print(resolve("%cddid%"));
print("\" css=\"");
// Resolves twice: the value of cmode forms the name of a second variable, for example cmode "X"
// reads %X_CSS%.
print(resolve("%"+resolve("%cmode%")+"_CSS%"));
print("\" user=\"");
print(resolve("%cusername%"));
// Row 0 of cTranslations is the dialog caption in the chosen language.
print("\" name=\"" + cTranslations[0][iLanguageIdx] +"\" base=\"");
print(resolve("%DD_PUB_BASE_URL%"));
print("/\" sub_base=\"");
print(resolve("%DD_SUB_NAME%"));
print("\">");
print("<attrset>");
print("<attr fieldtype=\"submit_button\" id=\"attach\" button_label=\"" + cTranslations[1][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">");
print("</attr>");
print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" + cTranslations[2][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">");
print("<content>");
print(resolve("%DD_URL%"));
// The ampersand is written as &amp; because the query string sits inside XML output.
print("=XAMTargetgroupForm&amp;P_TARGETGROUP_ID=");
print(resolve("%TARGETGROUP_ID_S%"));
print("</content>");
print("</attr>");
print("</attrset>");
print("<attrset>");
print("<attr id=\"FDBACK_OK\" fieldtype=\"feedbackoktext\" fspan=\"3\" align=\"center\">");
print("<content>");
print(resolve("%FEEDBACK_OK%"));
print("</content>");
print("</attr>");
print("<attr id=\"FDBACK_ERROR\" fieldtype=\"feedbackerrortext\" fspan=\"3\" align=\"center\">");
print("<content>");
print(resolve("%FEEDBACK_ERROR%"));
print("</content>");
print("</attr>");
print("</attrset>");
print("<attrset>");
print("<attr id=\"TARGETGROUP_ID_S\" fieldtype=\"labelfield\" label=\"" + cTranslations[3][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" lalign=\"right\">");
print("<content>");
print(resolve("%TARGETGROUP_ID_S%"));
print("</content>");
print("</attr>");
print("</attrset>");
print("<attrset>");
print("<attr id=\"TARGETGROUP_NAME_S\" fieldtype=\"labelfield\" label=\"" + cTranslations[4][iLanguageIdx] + "\" lspan=\"1\" fspan=\"2\" lalign=\"right\">");
print("<content>");
print(resolve("%TARGETGROUP_NAME_S%"));
print("</content>");
print("</attr>");
print("</attrset>");
print("<attrset>");
print("<attr fieldtype=\"text\" id=\"F_SEARCH\" label=\"" + cTranslations[5][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" lalign=\"right\">");
print("<content>");
print(resolve("%P_SEARCH%"));
print("</content>");
print("</attr>");
print("<attr fieldtype=\"submit_button\" id=\"search\" button_label=\"" + cTranslations[6][iLanguageIdx] + "\" fspan=\"1\">");
print("</attr>");
print("</attrset>");
print("<attrset>");
print("<attr fieldtype=\"stripe\" id=\"streep\" lspan=\"3\">");
print("</attr>");
print("</attrset>");
print("<attrset>");
print("<attr fieldtype=\"labelfield\" label=\"" + cTranslations[7][iLanguageIdx] + " ");
print(resolve("%PAGE_INDEX%"));
print(" " + cTranslations[8][iLanguageIdx] +" ");
print(resolve("%TOTAL_PAGES%"));
print("\" id=\"table info\">");
print("</attr>");
print("</attrset>");
print("<attrset>");
// The page_call URL reloads this same dialog. It carries the search term (URL-escaped, then
// written with &amp; for XML) and the target group id.
print("<attr fieldtype=\"table_multi_sel\" id=\"F_FORM\" page_call=\"");
print(resolve("%DD_URL%"));
print("=");
print(resolve("%COREPREFIX%"));
print("XAMTargetgroupFormAttach&amp;P_SEARCH=");
print(resolve("%P_SEARCH%", ESCAPING.URL));
print("&amp;P_TARGETGROUP_ID=");
print(resolve("%TARGETGROUP_ID_S%"));
print("\" page_index=\"PAGE_INDEX\" fspan=\"3\">");
print("<header>");
print("" + cTranslations[4][iLanguageIdx] + "");
print("</header>");
// Walks the rows of stmt_6 from loadSection; on each pass FORM_ID_S and FORM_NAME_S give one
// selectable item.
Loop lLoop45 = newLoop();
lLoop45.setOver("stmt_6");
lLoop45.start();
while (lLoop45.isTrue())
{
print("<item value=\"");
print(resolve("%FORM_ID_S%"));
print("\">");
print("<label>");
print(resolve("%FORM_NAME_S%"));
print("</label>");
print("</item>");
}
lLoop45.finish();
// The four pager links go to page 1, PREV_PAGE, NEXT_PAGE and TOTAL_PAGES, all computed by the
// PL/SQL block in loadSection.
print("<pager index=\"PAGE_INDEX\" position=\"both\">");
print("<page page_index=\"1\" label=\"" + cTranslations[9][iLanguageIdx] + "\">");
print("</page>");
print("<page page_index=\"");
print(resolve("%PREV_PAGE%"));
print("\" label=\"" + cTranslations[10][iLanguageIdx] + "\">");
print("</page>");
print("<page page_index=\"");
print(resolve("%NEXT_PAGE%"));
print("\" label=\"" + cTranslations[11][iLanguageIdx] + "\">");
print("</page>");
print("<page page_index=\"");
print(resolve("%TOTAL_PAGES%"));
print("\" label=\"" + cTranslations[12][iLanguageIdx] + "\">");
print("</page>");
print("</pager>");
print("</attr>");
print("</attrset>");
print("</diag>");
}

// Handles the submitted buttons and decides where to go from here.
protected void submitSection()
{
	// Authorisation?
	iAuthRoles = getAnnotation("role");
	if (iAuthRoles != null)
	{
	    String lRole = getRole();
	    log4j.info("Current role: "+getRole());
	    log4j.info("Required roles: "+iAuthRoles);
	    if (lRole == null || lRole.equals("")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
	    if (!(","+iAuthRoles+",").contains(","+lRole+",")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
	}
	iLanguageIdx = getLanguageIdx(cLanguages);

// Only for the attach button: the query returns a target column. '*'||?||'*' equals '**' only when
// F_FORM resolves empty or null, which yields nothing_selected. The later checks against
// getTarget() then take that branch instead of attach.
if (",attach,".contains(","+getTarget()+","))
{
{
	Sql lSql51 = newSql();
	lSql51.start();
	lSql51.addParameters(resolve("%F_FORM%", ESCAPING.NONE), Sql.InOutType.IN);
	lSql51.append("SELECT CASE WHEN '*' || ? || '*' = '**' then 'nothing_selected' else\n");
	lSql51.append("'attach' END target FROM DUAL\n");
	lSql51.finish();
}
}

{
	// Loops over the selected F_FORM values. While the target is still attach, it inserts one
	// XAM_FORM_TARGETGROUP row per value, with F_FORM resolving to the current selection.
	Loop lLoop53 = newLoop();
	lLoop53.setOver("F_FORM");
	lLoop53.start();
	while (lLoop53.isTrue())
	{
if (",attach,".contains(","+getTarget()+","))
{
	Sql lSql52 = newSql();
	lSql52.start();
	lSql52.append("INSERT INTO XAM_FORM_TARGETGROUP (TARGETGROUP_ID, FORM_ID)\n");
	lSql52.addParameters(resolve("%TARGETGROUP_ID_S%", ESCAPING.NONE), Sql.InOutType.IN);
	lSql52.addParameters(resolve("%F_FORM%", ESCAPING.NONE), Sql.InOutType.IN);
	lSql52.append("VALUES(?,?)\n");
	lSql52.finish();
}
	}
	lLoop53.finish();
}

// MSG takes row 13 of cTranslations, the "nothing selected" text, in the caller's language.
if (",nothing_selected,".contains(","+getTarget()+","))
{
{
	Assign lAssign54 = newAssign();
	lAssign54.start();
	lAssign54.assign("MSG","" + cTranslations[13][iLanguageIdx] + "");
	lAssign54.finish();
}
}

if (",nothing_selected,".contains(","+getTarget()+","))
{
{
	Redirect lRedirect55 = newRedirect();
	lRedirect55.start();
	// Reopens this dialog with the same target group and search term, passing MSG as
	// FEEDBACK_ERROR.
	lRedirect55.append("cddid=XAMTargetgroupFormAttach&P_TARGETGROUP_ID=" + resolve("%TARGETGROUP_ID_S%", ESCAPING.URL) + "&P_SEARCH=" + resolve("%F_SEARCH%", ESCAPING.URL) + "&FEEDBACK_ERROR=" + resolve("%MSG%", ESCAPING.URL) + "");
	lRedirect55.finish();
	// Returning here keeps the later branches from issuing a second redirect.
	return;
}
}

// Search reloads this dialog filtered by the new term.
if (",search,".contains(","+getTarget()+","))
{
	Redirect lRedirect57 = newRedirect();
	lRedirect57.start();
	// The trailing "&" ends the query string after P_SEARCH.
	lRedirect57.append("cddid=XAMTargetgroupFormAttach&P_TARGETGROUP_ID=" + resolve("%TARGETGROUP_ID_S%", ESCAPING.URL) + "&P_SEARCH=" + resolve("%F_SEARCH%", ESCAPING.URL) + "&");
	lRedirect57.finish();
	return;
}
// Submit and attach leave for XAMTargetgroupForm and keep the target group and search term.
if (",Submit,attach,".contains(","+getTarget()+","))
{
{
	Redirect lRedirect56 = newRedirect();
	lRedirect56.start();
	lRedirect56.append("cddid=XAMTargetgroupForm&P_TARGETGROUP_ID=" + resolve("%TARGETGROUP_ID_S%", ESCAPING.URL) + "&P_SEARCH=" + resolve("%F_SEARCH%", ESCAPING.URL) + "&");
	lRedirect56.finish();
	return;
}
}
}

	/**
	 * Each position matches a column of cTranslations. The null entry lines up with column 0,
	 * which holds the key strings; "nl" and "en" line up with columns 1 and 2.
	 */
	private static final String[] cLanguages = new String[] { null, "nl", "en" };
	/**
	 * Each row is used by its index in the sections above: column 0 is a key, then Dutch, then
	 * English. The pager labels are already XML entities because they are printed inside attribute
	 * values.
	 */
	private static final String[][] cTranslations = new String[][] {
		{ "XAMTargetgroupFormAttach.cap", "Doelgroep vragenlijsten toevoegen", "Targetgroup add forms" ,},
		{ "Attach.cmd", "Koppel", "Attach" ,},
		{ "Cancel.cmd", "Annuleer", "Cancel" ,},
		{ "XAMTargetgroupId.sn", "Doelgroepnr.", "Targetgroupno." ,},
		{ "Name.sn", "Naam", "Name" ,},
		{ "Keyword.sn", "Zoekterm", "Search" ,},
		{ "Search.cmd", "Zoek", "Search" ,},
		{ "Page", "Pagina", "Page" ,},
		{ "PageFrom", "van", "of" ,},
		{ "PageFirst.cmd", "&lt;&lt;", "&lt;&lt;" ,},
		{ "PagePrevious.cmd", "&lt;", "&lt;" ,},
		{ "PageNext.cmd", "&gt;", "&gt;" ,},
		{ "PageLast.cmd", "&gt;&gt;", "&gt;&gt;" ,},
		{ "XAM_MES_022", "Niks geselecteerd!", "Nothing selected!" ,},
	};

}
