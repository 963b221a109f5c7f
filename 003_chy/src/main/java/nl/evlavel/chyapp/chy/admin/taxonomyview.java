/*
 * Shows one taxonomy entry read-only to users holding the admin, beheerder or sysadm role.
 * loadSection takes the taxonomy type code from the request or, when it is absent, from the
 * session value stored on an earlier visit, and reads that type's row. When P_TXN_ID is given, it
 * loads the entry through one of two database functions, chosen by the type's TXNT_HIERARCHICAL
 * flag. dialogSection prints the entry's name and description with a close button. submitSection
 * only repeats the role check and does nothing more.
 */
package nl.evlavel.chyapp.chy.admin;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class taxonomyview extends Dialog
{

	/**
	 * Column into every cTranslations row, recomputed from cLanguages at the start of each
	 * section.
	 */
	private int iLanguageIdx;
	/**
	 * Comma-separated list of allowed roles, re-read from the annotation in each section.
	 */
	private String iAuthRoles;

	private static Logger log4j = Log4jUtil.createLogger();

	protected void initialize()
        {
		setLegacyMode(false);
		// Any one of the three roles passes; the check matches whole comma-separated entries, so a
		// role such as "admin2" is refused.
		setAnnotation("role", "admin,beheerder,sysadm");
	}

	protected void loadSection()
        {
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
		    String lRole = getRole();
		    log4j.info("Current role: " + getRole());
		    log4j.info("Required roles: " + iAuthRoles);
		    if (lRole == null || lRole.equals("")) {
			throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
		    }
		    if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
			throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		    }
		}
		iLanguageIdx = getLanguageIdx(cLanguages);
		// A code in the request is kept for this request and also saved in the session as
		// ctxP_TXNT_CODE. Without one, the saved code is reused: a first visit with code X saves
		// X, and a later request with no code shows X again.
		if (!resolve("%P_TXNT_CODE%").equals("")) {
			{
				Assign lAssign1 = newAssign();
				lAssign1.start();
		lAssign1.assign("P_TXNT_CODE", "" + resolve("%P_TXNT_CODE%", Dialog.ESCAPING.NONE) + "");
				lAssign1.finish();
			}
			{
				Assign lAssign2 = newAssign();
				lAssign2.setScope("session");
				lAssign2.start();
		lAssign2.assign("ctxP_TXNT_CODE", "" + resolve("%P_TXNT_CODE%", Dialog.ESCAPING.NONE) + "");
				lAssign2.finish();
			}
		} else {
			{
				Assign lAssign3 = newAssign();
				lAssign3.start();
		lAssign3.assign("P_TXNT_CODE", "" + resolve("%ctxP_TXNT_CODE%", Dialog.ESCAPING.NONE) + "");
				lAssign3.finish();
			}
		}
		{
			// The type row is looked up by its code as text, with no numeric sanitizing.
			Sql lSql4 = newSql();
			lSql4.start();
			lSql4.append("select *\n");
			lSql4.append("from gen_taxonomy_type\n");
lSql4.addParameters(resolve("%P_TXNT_CODE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			lSql4.append("where TXNT_CODE=?\n");
			lSql4.finish();
		}
		{
			// Copies the current P_TXN_ID into flash scope.
			Assign lAssign5 = newAssign();
			lAssign5.setScope("flash");
			lAssign5.start();
		lAssign5.assign("P_TXN_ID", "" + resolve("%P_TXN_ID%", Dialog.ESCAPING.NONE) + "");
			lAssign5.finish();
		}
		// With no entry id, no entry query runs and the name and description fields stay as
		// resolved without it.
		if (!resolve("%P_TXN_ID%").equals("")) {
			// "1" is the value the checkbox in the add/edit form stores for a hierarchical type.
			if (resolve("%TXNT_HIERARCHICAL%").equals("1")) {
				{
					Sql lSql6 = newSql();
					lSql6.start();
					lSql6.append("SELECT\n");
					lSql6.append("txn_id,\n");
					lSql6.append("txn_name,\n");
					lSql6.append("txn_desc,\n");
					lSql6.append("path\n");
// Binding order is code, language and then id, matching the two "?" in the function call followed
// by the one in the where clause.
lSql6.addParameters(resolve("%P_TXNT_CODE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
lSql6.addParameters(resolve("%clanguage%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
					lSql6.append("FROM gen_admin.taxonomy_list(?, '',?)\n");
lSql6.addParameters(resolve("%P_TXN_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
					lSql6.append("where txn_id = kp_util.sanatizenumber(?)\n");
					lSql6.finish();
				}
			} else {
				{
					// A flat type has no path, so txn_name is aliased as PATH to keep %PATH%
					// filled in the caption.
					Sql lSql7 = newSql();
					lSql7.start();
					lSql7.append("SELECT\n");
					lSql7.append("txn_id,\n");
					lSql7.append("txn_name ,\n");
					lSql7.append("txn_desc,\n");
					lSql7.append("txn_name PATH\n");
// Binding order here is code, id and language, the order of the function's three placeholders.
lSql7.addParameters(resolve("%P_TXNT_CODE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
lSql7.addParameters(resolve("%P_TXN_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
lSql7.addParameters(resolve("%clanguage%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
					lSql7.append("FROM gen_admin.taxonomy_byid(?, kp_util.sanatizenumber(?),?)\n");
					lSql7.finish();
				}
			}
		}
	}

	protected void dialogSection()
        {
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
		    String lRole = getRole();
		    log4j.info("Current role: " + getRole());
		    log4j.info("Required roles: " + iAuthRoles);
		    if (lRole == null || lRole.equals("")) {
			throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
		    }
		    if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
			throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		    }
		}
		iLanguageIdx = getLanguageIdx(cLanguages);
		// The caption joins the type name and the entry path, with a space between them.
		print("<diag revision=\"$Revision: 1.3 $\" name=\"" + resolve("%TXNT_NAME%") + " " + resolve("%PATH%") + "\" klantlogo=\"" + resolve("%COMM_LOGO%") + "\" id=\"" + resolve("%cddid%") + "\" debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
		print("<attrset>");
		print("<attr id=\"TXN_NAME\" fieldtype=\"labelfield\" label=\"" + cTranslations[0][iLanguageIdx] + "\">");
print("<content>");
print("" + resolve("%TXN_NAME%") + "");
print("</content>");
print("</attr>");
		print("</attrset>");
		print("<attrset>");
		print("<attr id=\"TXN_DESC\" fieldtype=\"labelfield\" label=\"" + cTranslations[1][iLanguageIdx] + "\">");
print("<content>");
print("" + resolve("%TXN_DESC%") + "");
print("</content>");
print("</attr>");
		print("</attrset>");
		print("<attrset>");
		print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" + cTranslations[2][iLanguageIdx] + "\" fspan=\"1\" mode=\"" + resolve("%BUTTON_MODE%") + "\">");
print("<content>");
print("" + resolve("%DD_URL%") + "=endstream&amp;cmode=" + resolve("%cmode%") + "");
print("</content>");
print("</attr>");
		print("</attrset>");
		print("</diag>");
	}

	protected void submitSection()
        {
		// No commands are handled on submit; only the role check runs.
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
		    String lRole = getRole();
		    log4j.info("Current role: " + getRole());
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

    private static final String[] cLanguages = {null, "nl", "en", };
    /**
     * Rows 0 to 2 hold the labels and the close button text used in dialogSection.
     */
    private static final String[][] cTranslations = {{"TaxonomyName.lbl", "Naam", "Name", }
    ,{"TaxonomyDescription.lbl", "Beschrijving", "Description", }
    ,{"Close.cmd", "Afsluiten", "Close", }
};

}
