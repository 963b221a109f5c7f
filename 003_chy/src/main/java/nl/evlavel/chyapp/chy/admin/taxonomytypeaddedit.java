/*
 * Lets a user holding the sysadm role add or edit one taxonomy type row in gen_taxonomy_type.
 * loadSection reads the row for P_TXNT_ID, and dialogSection prints an XML form with code, name,
 * description and a hierarchical checkbox, plus save and back buttons and a hidden id. On
 * CMD_SAVE, submitSection calls gen_admin.taxonomytype_addedit: it passes null for the id when
 * P_TXNT_ID is empty (add) and the id otherwise (edit). It then turns the returned P_RESULT into a
 * target RES_n that chooses between leaving the dialog and redirecting back with an error message.
 * All three sections repeat the same role check against the "role" annotation set in initialize.
 */
package nl.evlavel.chyapp.chy.admin;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

public class taxonomytypeaddedit extends Dialog
{

	/**
	 * Column into every cTranslations row, recomputed at the start of each section from
	 * cLanguages: index 1 ("nl") picks Dutch, index 2 ("en") English, and index 0 lines up with
	 * the resource-key column.
	 */
	private int iLanguageIdx;
	/**
	 * Comma-separated list of allowed roles, re-read from the "role" annotation at the start of
	 * each section.
	 */
	private String iAuthRoles;

	private static Logger log4j = Log4jUtil.createLogger();

	protected void initialize()
        {
		setLegacyMode(false);
		// A single allowed role; each section matches the caller's role against this list as whole
		// comma-separated entries.
		setAnnotation("role", "sysadm");
	}

	protected void loadSection()
        {
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
		    String lRole = getRole();
		    log4j.info("Current role: " + getRole());
		    log4j.info("Required roles: " + iAuthRoles);
		    // A missing or empty role is rejected before the list check and gets its own message.
		    if (lRole == null || lRole.equals("")) {
			throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
		    }
		    // Wrapping both sides in commas matches whole entries only: ",sysadm," contains
		    // ",sysadm," but not ",sys,", so role "sys" is rejected.
		    if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
			throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		    }
		}
		iLanguageIdx = getLanguageIdx(cLanguages);
		Sql lSql1 = newSql();
		lSql1.start();
		lSql1.append("select *\n");
		lSql1.append("from gen_taxonomy_type\n");
		// Each addParameters call binds the next "?" in the text, so the calls must stay in
		// placeholder order; the raw id is bound unescaped and passed through
		// kp_util.sanatizenumber in SQL.
		lSql1.addParameters(resolve("%P_TXNT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		lSql1.append("where TXNT_ID=kp_util.sanatizenumber(?)\n");
		lSql1.finish();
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
		// Root element of the form; its caption is translation row 0 in the current language, and
		// the css attribute's key is built from the current cmode.
		print("<diag revision=\"$Revision: 1.2 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" klantlogo=\"" + resolve("%COMM_LOGO%") + "\" id=\"" + resolve("%cddid%") + "\" debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
		// Success text is shown only when FEEDBACK_OK is non-empty.
		if (!resolve("%FEEDBACK_OK%").equals("")) {
			print("<attrset>");
			print("<attr id=\"FDBACK_OK\" fieldtype=\"label\" subtype=\"feedbackoktext\" fspan=\"2\" align=\"center\">");
print("<content>");
print("" + resolve("%FEEDBACK_OK%") + "");
print("</content>");
print("</attr>");
			print("</attrset>");
		}
		// FEEDBACK_ERROR is filled by the error redirect at the end of submitSection, so a failed
		// save shows the message here.
		if (!resolve("%FEEDBACK_ERROR%").equals("")) {
			print("<attrset>");
			print("<attr id=\"FDBACK_ERROR\" fieldtype=\"label\" subtype=\"feedbackerrortext\" fspan=\"2\" align=\"center\">");
print("<content>");
print("" + resolve("%FEEDBACK_ERROR%") + "");
print("</content>");
print("</attr>");
			print("</attrset>");
		}
		print("<attrset>");
		// Code and name must each be 1 to 50 characters.
		print("<attr id=\"TXNT_CODE\" fieldtype=\"text\" label=\"" + cTranslations[1][iLanguageIdx] + "\" validate=\"length|1|50\">");
print("<content>");
print("" + resolve("%TXNT_CODE%") + "");
print("</content>");
print("</attr>");
		print("</attrset>");
		print("<attrset>");
		print("<attr id=\"TXNT_NAME\" fieldtype=\"text\" label=\"" + cTranslations[2][iLanguageIdx] + "\" validate=\"length|1|50\">");
print("<content>");
print("" + resolve("%TXNT_NAME%") + "");
print("</content>");
print("</attr>");
		print("</attrset>");
		print("<attrset>");
		print("<attr id=\"TXNT_DESC\" fieldtype=\"text\" label=\"" + cTranslations[3][iLanguageIdx] + "\" validate=\"length|1|256|bok\">");
print("<content>");
print("" + resolve("%TXNT_DESC%") + "");
print("</content>");
print("</attr>");
		print("</attrset>");
		print("<attrset>");
		// The checkbox offers the single value 1; submitSection turns an unchecked (empty) value
		// into 0 through nvl.
		print("<attr id=\"TXNT_HIERARCHICAL\" fieldtype=\"checkbox\" label=\"" + cTranslations[4][iLanguageIdx] + "\">");
print("<item value=\"1\">");
print("</item>");
print("<content>");
print("" + resolve("%TXNT_HIERARCHICAL%") + "");
print("</content>");
print("</attr>");
		print("</attrset>");
		print("<attrset>");
		// CMD_SAVE is the target name that submitSection tests for before it calls the database.
		print("<attr id=\"CMD_SAVE\" class=\"btn-primary\" fieldtype=\"submit_button\" button_label=\"" + cTranslations[5][iLanguageIdx] + "\" fspan=\"1\" mode=\"" + resolve("%BUTTON_MODE%") + "\">");
print("</attr>");
		// The back button leaves to endstream with the current cmode; "&amp;" is needed because
		// the URL sits inside XML.
		print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" + cTranslations[6][iLanguageIdx] + "\" fspan=\"1\" mode=\"" + resolve("%BUTTON_MODE%") + "\">");
print("<content>");
print("" + resolve("%DD_URL%") + "=endstream&amp;cmode=" + resolve("%cmode%") + "");
print("</content>");
print("</attr>");
		// The hidden id carries P_TXNT_ID into the submit, where an empty value means add and any
		// other value means edit.
		print("<attr fieldtype=\"hidden\" id=\"P_TXNT_ID\">");
print("<content>");
print("" + resolve("%P_TXNT_ID%") + "");
print("</content>");
print("</attr>");
		print("</attrset>");
		print("</diag>");
	}

	protected void submitSection()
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
		// Add branch: no id yet, so the procedure receives null as its first argument.
		if (resolve("%P_TXNT_ID%").equals("")) {
			if (",CMD_SAVE,".contains("," + getTarget() + ",")) {
				{
					Sql lSql36 = newSql();
					lSql36.start();
// The function's return value is the first placeholder, so its OUT binding must be registered
// before all the IN values and lands in P_TXNT_ID.
lSql36.addParameters("P_TXNT_ID", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
lSql36.append("{ ? = call gen_admin.taxonomytype_addedit(\n");
					lSql36.append("null,\n");
lSql36.addParameters(resolve("%TXNT_CODE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
					lSql36.append("?,\n");
lSql36.addParameters(resolve("%TXNT_NAME%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
					lSql36.append("?,\n");
lSql36.addParameters(resolve("%TXNT_DESC%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
					lSql36.append("?,\n");
lSql36.addParameters(resolve("%TXNT_HIERARCHICAL%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
					// If sanitizing the checkbox value yields null (unchecked), nvl passes 0
					// instead.
					lSql36.append("nvl(kp_util.sanatizenumber(?),to_number('0')),\n");
					lSql36.append("to_number('1'),\n");
// Second OUT value, P_RESULT, which the target mapping below reads.
lSql36.addParameters("P_RESULT", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
					lSql36.append("?\n");
					lSql36.append(") }\n");
					lSql36.finish();
				}
			}
		} else {
			// Edit branch: same call, but the existing id is bound and sanitized as the first
			// argument.
			if (",CMD_SAVE,".contains("," + getTarget() + ",")) {
				{
					Sql lSql37 = newSql();
					lSql37.start();
lSql37.addParameters("P_TXNT_ID", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
lSql37.append("{ ? = call gen_admin.taxonomytype_addedit(\n");
lSql37.addParameters(resolve("%P_TXNT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
					lSql37.append("kp_util.sanatizenumber(?),\n");
lSql37.addParameters(resolve("%TXNT_CODE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
					lSql37.append("?,\n");
lSql37.addParameters(resolve("%TXNT_NAME%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
					lSql37.append("?,\n");
lSql37.addParameters(resolve("%TXNT_DESC%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
					lSql37.append("?,\n");
lSql37.addParameters(resolve("%TXNT_HIERARCHICAL%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
					lSql37.append("nvl(kp_util.sanatizenumber(?),to_number('0')),\n");
					lSql37.append("to_number('1'),\n");
lSql37.addParameters("P_RESULT", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
					lSql37.append("?\n");
					lSql37.append(") }\n");
					lSql37.finish();
				}
			}
		}
		// After a save the target becomes "RES_" plus P_RESULT, with RES_1 set as the default:
		// P_RESULT 0 gives RES_0 (leave the dialog), 2 gives RES_2 (error redirect), and an
		// unlisted value such as 5 gives RES_5, which matches neither branch below, so the method
		// ends without a redirect.
		if (",CMD_SAVE,".contains("," + getTarget() + ",")) {
			{
				Assign lAssign38 = newAssign();
				lAssign38.setDefault("RES_1");
				lAssign38.start();
		lAssign38.assign("target", "RES_" + resolve("%P_RESULT%", Dialog.ESCAPING.NONE) + "");
				lAssign38.finish();
			}
		}
		if (",RES_0,".contains("," + getTarget() + ",")) {
				{
					Redirect lRedirect39 = newRedirect();
					lRedirect39.start();
				// Success leaves the dialog for endstream, keeping cmode.
				lRedirect39.append("cddid=endstream&cmode=" + resolve("%cmode%", Dialog.ESCAPING.URL) + "");
					lRedirect39.finish();
				}
			return;
		}
		if (",RES_1,RES_2,RES_3,".contains("," + getTarget() + ",")) {
				{
					Redirect lRedirect40 = newRedirect();
					lRedirect40.start();
				// Failure reopens this dialog with the translated error text, URL-encoded as
				// UTF-8, and the id, so the form reloads the same row; after an add, the id is the
				// OUT value from the call.
				lRedirect40.append("cddid=" + resolve("%cddid%", Dialog.ESCAPING.URL) + "&cmode=" + resolve("%cmode%", Dialog.ESCAPING.URL) + "&FEEDBACK_ERROR=" + URLEncoder.encode(cTranslations[7][iLanguageIdx], StandardCharsets.UTF_8) + "&P_TXNT_ID=" + resolve("%P_TXNT_ID%", Dialog.ESCAPING.URL) + "");
					lRedirect40.finish();
				}
			return;
		}
	}

    private static final String[] cLanguages = {null, "nl", "en", };
    /**
     * One row per text, indexed by the numbers used in dialogSection and submitSection; row 7 is
     * the error message used by the failure redirect.
     */
    private static final String[][] cTranslations = {{"TaxonomyType.cap", "Taxonomytype", "Taxonomytype", }
    ,{"TaxonomyTypeCode.lbl", "Code", "Code", }
    ,{"TaxonomyTypeName.lbl", "Naam", "Name", }
    ,{"TaxonomyTypeDescription.lbl", "Beschrijving", "Description", }
    ,{"TaxonomyTypeHierachical.lbl", "Hierachisch", "Hierachical", }
    ,{"Save.cmd", "Opslaan", "Save", }
    ,{"Cancel.cmd", "Annuleer", "Cancel", }
    ,{"TaxonomyTypeAddEditError.msg", "Er is een fout opgetreden", "An error occured", }
};

}
