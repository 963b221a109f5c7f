/*
 * Shows a form for adding user groups as actors to one step of a process, and handles its two
 * buttons. The three section methods share the fields iLanguageIdx and iAuthRoles, and each one
 * runs the same role check before doing anything else. loadSection stores request values and
 * queries the process and step names; when the target is SEARCH it also builds the ug_list group
 * search. dialogSection prints the diag XML and, for the SEARCH target only, a multi-select table
 * over ug_list. submitSection adds each selected group on CMD_ADD, and on CMD_SEARCH redirects
 * back with target=SEARCH so that the search runs.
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

/**
 * Each section sets iAuthRoles and iLanguageIdx itself, so no section relies on another having set
 * these fields first.
 */
public class PRCProcessActorsAdd extends Dialog {

	/**
	 * Column index into every cTranslations row and position in cLanguages; it must stay within
	 * 0..2, the width of each row.
	 */
	private int iLanguageIdx;
	/**
	 * Comma-separated role list from the "role" annotation; when it is null, no role check is
	 * made.
	 */
	private String iAuthRoles;

	private static Logger log4j = Log4jUtil.createLogger();

	protected void initialize () {
		setLegacyMode(false);
	}

	protected void loadSection () {
		// Wrapping both sides in commas matches whole entries only: with required "admin,editor",
		// role "edit" gives ",admin,editor," which lacks ",edit,", so it is rejected, while
		// "editor" passes. A null or empty role is rejected before that comparison.
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if ((lRole == null) || (lRole.equals(""))) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			} else if (!("," + iAuthRoles + ",").contains(("," + lRole + ","))) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		iLanguageIdx = getLanguageIdx(cLanguages);
		Assign lAssign1 = newAssign();
		lAssign1.start();
			// dialogSection prints each of these feedback texts only when it resolves to a
			// non-empty string.
			lAssign1.assign("FEEDBACK_OK", "" + this.resolve("%FEEDBACK_OK%", Dialog.ESCAPING.NONE) + "");
			lAssign1.assign("FEEDBACK_ERROR", "" + this.resolve("%FEEDBACK_ERROR%", Dialog.ESCAPING.NONE) + "");
		lAssign1.finish();
		Assign lAssign2 = newAssign();
		// The default is set before start, so it applies to both lock flags assigned in this
		// block.
		lAssign2.setDefault("true");
		lAssign2.start();
			lAssign2.assign("LOCK_LIB", "" + this.resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE) + "");
			lAssign2.assign("LOCK_USERMANAGEMENT", "" + this.resolve("%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE) + "");
		lAssign2.finish();
		Assign lAssign3 = newAssign();
		// P_PRC_ID is kept in flash scope, with the context value of ctxP_PRC_ID given as its
		// default.
		lAssign3.setScope("flash");
		lAssign3.setDefault("" + this.resolve("%ctxP_PRC_ID%", Dialog.ESCAPING.NONE) + "");
		lAssign3.start();
			lAssign3.assign("P_PRC_ID", "" + this.resolve("%P_PRC_ID%", Dialog.ESCAPING.NONE) + "");
		lAssign3.finish();
		Assign lAssign4 = newAssign();
		lAssign4.start();
			lAssign4.assign("P_STEP_ID", "" + this.resolve("%P_STEP_ID%", Dialog.ESCAPING.NONE) + "");
		lAssign4.finish();
		// Bind values are added in the order of the ? placeholders, process id then user id. The
		// PROCESS_NAME column matches the %PROCESS_NAME% that dialogSection prints in the title.
		Sql lSql5 = newSql();
		lSql5.start();
			lSql5.append("SELECT\n");
			lSql5.append("PROCESS_NAME\n");
			lSql5.addParameters(this.resolve("%P_PRC_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			lSql5.addParameters(this.resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			lSql5.append("FROM TABLE(PRC_PROCESSES.PROCESSBYID(?, ?))\n");
		lSql5.finish();
		// Binds step id then language code. STEP_NAME is the second part of the dialog title.
		Sql lSql6 = newSql();
		lSql6.start();
			lSql6.append("SELECT\n");
			lSql6.append("STEP_NAME,\n");
			lSql6.append("STEP_DESCRIPTION,\n");
			lSql6.append("STEP_DEADLINETYPE,\n");
			lSql6.append("STEP_DEADLINE\n");
			lSql6.addParameters(this.resolve("%P_STEP_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			lSql6.addParameters(this.resolve("%clanguage%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			lSql6.append("FROM TABLE(PRC_PROCESSES.STEPBYID(?, ?))\n");
		lSql6.finish();
		Assign lAssign7 = newAssign();
		// This default equals the value of the first popup item in dialogSection, so an unset mode
		// starts on that item.
		lAssign7.setDefault("0!UG_NAME");
		lAssign7.start();
			lAssign7.assign("SEARCHMODE", "" + this.resolve("%SEARCHMODE%", Dialog.ESCAPING.NONE) + "");
		lAssign7.finish();
		// PURPOSE: Fill usergroup table according to the search specifications
		if (",SEARCH,".contains("," + getTarget() + ",")) {
			Sql lSql8 = newSql();
			// dialogSection loops over this id to fill the table rows.
			lSql8.setId("ug_list");
			lSql8.start();
				lSql8.append("select *\n");
				// Binding is positional, so each addParameters call sits just before the text that
				// holds its ?. SEARCHMODE is bound twice and split on '!': "3!UG_NAME" gives the
				// number 3 as element 1 and "UG_NAME" as element 2.
				lSql8.addParameters(this.resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				lSql8.append("from table(dmo_authorization.search(CAST(? AS NUMBER),\n");
				lSql8.addParameters(this.resolve("%SEARCHMODE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				lSql8.append("TO_NUMBER(LIST_ELEMENT(CAST(? AS VARCHAR2(30)),1,'!')),\n");
				lSql8.addParameters(this.resolve("%SEARCHMODE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				lSql8.append("LIST_ELEMENT(CAST(? AS VARCHAR2(30)),2,'!'),\n");
				lSql8.addParameters(this.resolve("%SEARCHTERM%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				lSql8.append("CAST(? AS VARCHAR2(256))\n");
				lSql8.append(")) u\n");
				// NOT EXISTS drops groups that already have a prc_step_actor row for this step and
				// process. Its binds come in the order step id, then process id.
				lSql8.append("WHERE ( NOT EXISTS (SELECT 1\n");
				lSql8.append("FROM prc_step_actor a\n");
				lSql8.addParameters(this.resolve("%P_STEP_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				lSql8.addParameters(this.resolve("%P_PRC_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				lSql8.append("WHERE a.ug_id = u.ug_id AND a.step_id = ? and a.process_id = ?)\n");
				lSql8.append(")\n");
				lSql8.append("order by ug_name\n");
			lSql8.finish();
		}
	}

	protected void dialogSection () {
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if ((lRole == null) || (lRole.equals(""))) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			} else if (!("," + iAuthRoles + ",").contains(("," + lRole + ","))) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		iLanguageIdx = getLanguageIdx(cLanguages);
		// The name attribute is the caption text, then the process name, " - " and the step name.
		print("<diag revision=\"$Revision: 1.4 $\" name=\"" + cTranslations[0][iLanguageIdx] + " ");
			print(this.resolve("%PROCESS_NAME%"));
			print(" - ");
			print(this.resolve("%STEP_NAME%"));
		print("\" klantlogo=\"");
			print(this.resolve("%COMM_LOGO%"));
		print("\" id=\"");
			print(this.resolve("%cddid%"));
		print("\" debug=\"");
			print(this.resolve("%DD_DIAG_DEBUG%"));
		print("\" css=\"");
			// The resolve is nested: the value of cmode picks which CSS variable is read, so cmode
			// "X" gives %X_CSS%.
			print(this.resolve("%" + this.resolve("%cmode%") + "_CSS%"));
		print("\" user=\"");
			print(this.resolve("%cusername%"));
		print("\" base=\"");
			print(this.resolve("%DD_PUB_BASE_URL%"));
		print("/\" sub_base=\"");
			print(this.resolve("%DD_SUB_NAME%"));
		print("\">");
		print("<attrset id=\"DMOFeedback\" base=\"file:///D:/kp/rubr_src/dmoChy1.0/dialogs/dmo_incl.xml\">");
			// Each feedback attribute is left out when its text is empty, and both may appear
			// together.
			if (!this.resolve("%FEEDBACK_OK%").equals("")) { 
			print("<attr id=\"FDBACK_OK\" fieldtype=\"label\" subtype=\"feedbackoktext\" fspan=\"1\">");
				print("<content>");
					print(this.resolve("%FEEDBACK_OK%"));
				print("</content>");
			print("</attr>");
			}
			if (!this.resolve("%FEEDBACK_ERROR%").equals("")) { 
			print("<attr id=\"FDBACK_ERROR\" fieldtype=\"label\" subtype=\"feedbackerrortext\" fspan=\"1\">");
				print("<content>");
					print(this.resolve("%FEEDBACK_ERROR%"));
				print("</content>");
			print("</attr>");
			}
		print("</attrset>");
		print("<attrset>");
			// Cancel links to PRCProcessActors and passes only the process id and cmode, not the
			// step.
			print("<attr id=\"CMD_CANCEL\" fieldtype=\"hard_url_button\" button_label=\"" + cTranslations[1][iLanguageIdx] + "\" fspan=\"1\">");
				print("<content>");
					print(this.resolve("%DD_URL%"));
					// Inside XML content the query separators must be written as &amp;.
					print("=PRCProcessActors&amp;P_PRC_ID=");
					print(this.resolve("%P_PRC_ID%"));
					print("&amp;cmode=");
					print(this.resolve("%cmode%"));
				print("</content>");
			print("</attr>");
		print("</attrset>");
		print("<attrset>");
			// Item values use the number!column form that the ug_list query splits. The content
			// marks the current SEARCHMODE.
			print("<attr fieldtype=\"popup\" id=\"SEARCHMODE\">");
				print("<item value=\"0!UG_NAME\" label=\"" + cTranslations[2][iLanguageIdx] + "\">");
				print("</item>");
				print("<item value=\"0!DISPLAYNAME\" label=\"" + cTranslations[3][iLanguageIdx] + "\">");
				print("</item>");
				print("<item value=\"1!UG_NAME\" label=\"" + cTranslations[4][iLanguageIdx] + "\">");
				print("</item>");
				print("<item value=\"3!UG_NAME\" label=\"" + cTranslations[5][iLanguageIdx] + "\">");
				print("</item>");
				print("<content>");
					print(this.resolve("%SEARCHMODE%"));
				print("</content>");
			print("</attr>");
			print("<attr fieldtype=\"text\" id=\"SEARCHTERM\" label=\"" + cTranslations[6][iLanguageIdx] + "\">");
				print("<content>");
					print(this.resolve("%SEARCHTERM%"));
				print("</content>");
			print("</attr>");
			// This button submits the CMD_SEARCH target, which submitSection turns into a redirect
			// with target=SEARCH.
			print("<attr fieldtype=\"graph_submit_button\" id=\"CMD_SEARCH\" href=\"");
				print(this.resolve("%DD_PUB_BASE_URL%"));
			print("/images/icons/magnifier.png\" fspan=\"1\" align=\"right\">");
			print("</attr>");
		print("</attrset>");
		// The results block uses the same exact-match test as the ug_list query in loadSection, so
		// the loop only runs when that query was built.
		if (getTarget().equals("SEARCH")) { 
		print("<attrset>");
			print("<attr fieldtype=\"whitespace\" lspan=\"4\">");
			print("</attr>");
		print("</attrset>");
		print("<attrset>");
			print("<attr fieldtype=\"thinstripe\" lspan=\"4\">");
			print("</attr>");
		print("</attrset>");
		print("<attrset>");
			// The values selected here are UG_ID values, and submitSection loops over them under
			// the same id, D_USER_ID.
			print("<attr fieldtype=\"table_multi_sel\" id=\"D_USER_ID\" fspan=\"4\">");
				print("<header>");
					print("" + cTranslations[7][iLanguageIdx] + "");
				print("</header>");
				print("<header>");
					print("" + cTranslations[8][iLanguageIdx] + "");
				print("</header>");
			Loop lLoop48 = newLoop();
			lLoop48.setOver("ug_list");
			lLoop48.start();
			// While the loop runs, %UG_ID%, %UG_ICON%, %DISPLAYNAME% and %UG_NAME% resolve to the
			// current ug_list row.
			while (lLoop48.isTrue()) {
					print("<item value=\"");
						print(this.resolve("%UG_ID%"));
					print("\">");
						print("<label image=\"images/icons/");
							print(this.resolve("%UG_ICON%"));
						print("\">");
							print(this.resolve("%DISPLAYNAME%"));
						print("</label>");
						print("<label>");
							print(this.resolve("%UG_NAME%"));
						print("</label>");
					print("</item>");
			}
			lLoop48.finish();
			print("</attr>");
		print("</attrset>");
		print("<attrset>");
			// The Add button appears only with the result table, so CMD_ADD can only come from a
			// page rendered for SEARCH.
			print("<attr fieldtype=\"submit_button\" id=\"CMD_ADD\" button_label=\"" + cTranslations[9][iLanguageIdx] + "\" fspan=\"1\">");
			print("</attr>");
		print("</attrset>");
		}
		print("</diag>");
	}

	protected void submitSection () {
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if ((lRole == null) || (lRole.equals(""))) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			} else if (!("," + iAuthRoles + ",").contains(("," + lRole + ","))) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		// The language index is set here as in the other sections, although this section prints no
		// translated text.
		iLanguageIdx = getLanguageIdx(cLanguages);
		// PURPOSE: Add users to step
		if (",CMD_ADD,".contains("," + getTarget() + ",")) {
			Loop lLoop52 = newLoop();
			lLoop52.setOver("D_USER_ID");
			lLoop52.start();
			// Each pass calls step_addactor once for one selected value, which %D_USER_ID%
			// resolves to. The p_result out value is declared in the block and is not read back.
			while (lLoop52.isTrue()) {
				if (",CMD_ADD,".contains("," + getTarget() + ",")) {
					Sql lSql51 = newSql();
					lSql51.start();
						lSql51.append("declare\n");
						lSql51.append("p_result number;\n");
						lSql51.append("begin\n");
						lSql51.addParameters(this.resolve("%P_PRC_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
						lSql51.addParameters(this.resolve("%P_STEP_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
						lSql51.addParameters(this.resolve("%D_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
						lSql51.append("prc_processes.step_addactor(?,?, ?,p_result);\n");
						lSql51.append("end;\n");
					lSql51.finish();
				}
			}
			lLoop52.finish();
		}
		// The Add branch ends with a redirect and return, so the CMD_SEARCH test below is not
		// reached after an add.
		if (",CMD_ADD,".contains("," + getTarget() + ",")) {
			Redirect lRedirect53 = newRedirect();
			lRedirect53.start();
				// After adding, the redirect carries the step but no search fields, so the search
				// state is not kept.
				lRedirect53.append("cddid=" + this.resolve("%cddid%", Dialog.ESCAPING.URL) + "&P_PRC_ID=" + this.resolve("%P_PRC_ID%", Dialog.ESCAPING.URL) + "&P_STEP_ID=" + this.resolve("%P_STEP_ID%", Dialog.ESCAPING.URL) + "&cmode=" + this.resolve("%cmode%", Dialog.ESCAPING.URL) + "");
			lRedirect53.finish();
			return;
		}
		if (",CMD_SEARCH,".contains("," + getTarget() + ",")) {
			Redirect lRedirect54 = newRedirect();
			lRedirect54.start();
				// Carries mode, term and target=SEARCH, so the next load builds ug_list and the
				// next render shows the table. Every value is URL-escaped.
				lRedirect54.append("cddid=" + this.resolve("%cddid%", Dialog.ESCAPING.URL) + "&P_PRC_ID=" + this.resolve("%P_PRC_ID%", Dialog.ESCAPING.URL) + "&P_STEP_ID=" + this.resolve("%P_STEP_ID%", Dialog.ESCAPING.URL) + "&SEARCHMODE=" + this.resolve("%SEARCHMODE%", Dialog.ESCAPING.URL) + "&SEARCHTERM=" + this.resolve("%SEARCHTERM%", Dialog.ESCAPING.URL) + "&target=SEARCH&cmode=" + this.resolve("%cmode%", Dialog.ESCAPING.URL) + "");
			lRedirect54.finish();
			return;
		}
	}

	/**
	 * Index 0 holds null, and indexes 1 and 2 hold the language codes; these positions line up
	 * with the columns of cTranslations.
	 */
	private static final String[] cLanguages = {null, "nl", "en"}; 

	/**
	 * Rows are read as cTranslations[row][iLanguageIdx], where column 0 is the key text and
	 * columns 1 and 2 are its texts for those codes. Row numbers are used directly in
	 * dialogSection, so reordering rows changes which label appears where.
	 */
	private static final String[][] cTranslations = {{"PRCProcessStesActorAdd.cap", "PRCProcessStesActorAdd.cap", "PRCProcessStesActorAdd.cap"}, {"PRCCancel.btn", "PRCCancel.btn", "PRCCancel.btn"}, {"DMOName.lbl", "Naam", "Name"}, {"DMONickname.lbl", "Verkorte naam", "Nickname"}, 
 {"DMOGroup.lbl", "Groep", "Group"}, {"DMOOrganization.lbl", "Organisatie", "Organization"}, {"DMOStartsWith.lbl", "begint met", "starts with"}, {"DMODisplayName.lbl", "DMODisplayName.lbl", "DMODisplayName.lbl"}, {"DMOLogin.lbl", "DMOLogin.lbl", "DMOLogin.lbl"}, {"DMOAdd.btn", "Toevoegen", "Add"}};

}
