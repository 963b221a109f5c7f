/*
 * Builds a screen for copying a template's questions into an existing form after a chosen
 * question, and runs that import. loadSection defines the named statements stmt_4, stmt_6, stmt_8,
 * stmt_10 and stmt_14, and an unnamed PL/SQL block whose output variables drive paging.
 * dialogSection prints XML that loops over stmt_6, stmt_8 and stmt_14 by id and resolves their
 * column aliases, so those ids and aliases must stay in step across both methods. submitSection
 * calls a stored procedure for the "import" target, turns its result code into a RES_n target and
 * redirects back with feedback. Each of the three sections repeats the same role check before
 * doing anything.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.evlavel.cheyenne.engine.components.Sql.InOutType;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Each protected section follows the same pattern: check the role, then read the language index,
 * then do its own work.
 */
public class XAMFormImportTemplate extends Dialog {
	/**
	 * Column index into each cTranslations row; set from cLanguages at the start of every section
	 * before any translated text is read.
	 */
	private int iLanguageIdx;
	/**
	 * Comma-separated role list taken from the "role" annotation; re-read in each section, and
	 * null means no role check is done.
	 */
	private String iAuthRoles;

	private static Logger log4j = Log4jUtil.createLogger();

	protected void initialize() {
		setLegacyMode(false);
	}

	protected void loadSection() {
		//Do authorization check only if annotation contains role attribute.
		iAuthRoles = getAnnotation("role");
		// Without a role annotation, any caller passes, including one with no active role.
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			// A missing or empty role is rejected here with its own message, before the list
			// lookup runs.
			if (lRole == null || lRole.equals("")){
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			// Commas are wrapped around both sides so only whole entries match: with roles
			// "admin,editor", the role "edit" is checked as ",edit," against ",admin,editor," and
			// is refused.
			if (!(("," + iAuthRoles + ",").contains("," + lRole + ","))) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		// collect some preliminary stuff
		iLanguageIdx = getLanguageIdx(cLanguages);
		// Variables are grouped by shared default: both lock flags default to "true", page size to
		// "10" and page index to "1". Each Assign is started, filled and finished before the next
		// one is created.
		Assign assign = newAssign();
		assign.setDefault("true");
		assign.start();
		assign.assign("LOCK_LIB", ""+resolve("%LOCK_LIB%", ESCAPING.NONE)+"");
		assign.assign("LOCK_USERMANAGEMENT", ""+resolve("%EXTERNAL_USERMANAGEMENT%", ESCAPING.NONE)+"");
		assign.finish();
		assign = newAssign();
		assign.setDefault("10");
		assign.start();
		assign.assign("ITEMS_PER_PAGE", ""+resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE)+"");
		assign.finish();
		assign = newAssign();
		assign.setDefault("1");
		assign.start();
		assign.assign("PAGE_INDEX", ""+resolve("%PAGE_INDEX%", ESCAPING.NONE)+"");
		assign.finish();
		// Parameters are bound in the order they are added, so each addParameters call must sit in
		// step with the "?" it fills. This query gives the form's id and name as FORM_ID_S and
		// FORM_NAME_S, which dialogSection prints.
		Sql sql = newSql();
		sql.setId("stmt_4");
		sql.start();
		sql.append("/*get form*/ SELECT FORM_ID FORM_ID_S, FORM_NAME FORM_NAME_S\n");
		sql.addParameters(resolve("%P_FORM_ID%", ESCAPING.NONE), InOutType.IN);
		sql.append("FROM XAM_FORM WHERE FORM_ID = ?\n");
		sql.finish();
		// Lists the form's current questions for the "import after" popup. Questions in a set get
		// a ' - ' prefix, and NULLS FIRST puts rows without a set order ahead of the others that
		// share a display order.
		sql = newSql();
		sql.setId("stmt_6");
		sql.start();
		sql.append("SELECT F_Q.QUESTION_ID \"QUESTION_ID_A\", CASE WHEN F_Q.SET_ID IS\n");
		sql.append("NOT NULL THEN ' - ' || Q.QUESTION_TEXT else Q.QUESTION_TEXT END\n");
		sql.append("\"QUESTION_TEXT_A\", F_Q.DISPLAY_ORDER \"QUESTION_DISPLAY_ORDER_A\"\n");
		sql.append("FROM XAM_FORM_QUESTION F_Q, XAM_QUESTION Q WHERE F_Q.QUESTION_ID\n");
		sql.addParameters(resolve("%P_FORM_ID%", ESCAPING.NONE), InOutType.IN);
		sql.append("= Q.QUESTION_ID AND F_Q.FORM_ID = ? ORDER BY\n");
		sql.append("F_Q.DISPLAY_ORDER, F_Q.SET_ORDER NULLS FIRST\n");
		sql.finish();
		// Offers only templates with at least one question that has no organisation or belongs to
		// the current XAM_ORGANISATION.
		sql = newSql();
		sql.setId("stmt_8");
		sql.start();
		sql.append("SELECT FORM_TEMPLATE_ID \"TEMPLATE_ID_S\", FORM_TEMPLATE_NAME\n");
		sql.append("\"TEMPLATE_NAME_S\" FROM XAM_FORM_TEMPLATE WHERE FORM_TEMPLATE_ID\n");
		sql.append("IN (SELECT FORM_TEMPLATE_ID FROM XAM_FORM_TEMPLATE_QUESTION fq,\n");
		sql.append("XAM_QUESTION q WHERE fq.QUESTION_ID = q.QUESTION_ID AND\n");
		sql.append("(q.LIB_ORGANISATION IS NULL OR q.LIB_ORGANISATION =\n");
		sql.addParameters(resolve("%XAM_ORGANISATION%", ESCAPING.NONE), InOutType.IN);
		sql.append("?)) ORDER BY TEMPLATE_NAME_S\n");
		sql.finish();
		// Splits the resolved TEMPLATE_ID_S on commas and keeps the first row as DEFAULT_TEMPLATE,
		// which the next Assign uses as its fallback.
		sql = newSql();
		sql.setId("stmt_10");
		sql.start();
		sql.append("SELECT COLUMN_VALUE \"DEFAULT_TEMPLATE\" FROM\n");
		sql.addParameters(resolve("%TEMPLATE_ID_S%", ESCAPING.NONE), InOutType.IN);
		sql.append("TABLE(SPLIT(?,',')) WHERE ROWNUM =1\n");
		sql.finish();
		// P_TEMPLATE_ID falls back to DEFAULT_TEMPLATE, so stmt_14 has a template to show even
		// when the request names none.
		assign = newAssign();
		assign.setDefault(""+resolve("%DEFAULT_TEMPLATE%", ESCAPING.NONE)+"");
		assign.start();
		assign.assign("P_TEMPLATE_ID", ""+resolve("%P_TEMPLATE_ID%", ESCAPING.NONE)+"");
		assign.finish();
		// Classic ROWNUM paging: the inner query orders the rows, the middle one cuts at
		// PAGE_INDEX*ITEMS_PER_PAGE, and the outer one keeps rn from
		// (PAGE_INDEX-1)*ITEMS_PER_PAGE+1. Page 3 with 10 items keeps rows 21 to 30. COUNT(*) OVER
		// () puts the total row count on every row as countall.
		sql = newSql();
		sql.setId("stmt_14");
		sql.start();
		sql.append("SELECT * FROM ( SELECT x.*, ROWNUM rn FROM ( SELECT F_Q.QUESTION_ID \"QUESTION_ID_S\", CASE\n");
		sql.append("WHEN F_Q.SET_ID IS NOT NULL THEN ' - ' || Q.QUESTION_TEXT else\n");
		sql.append("Q.QUESTION_TEXT END \"QUESTION_TEXT_S\", Q.QUESTION_NAME\n");
		sql.append("\"QUESTION_NAME_S\", D.DISPLAYTYPE_NAME \"QUESTION_DISPLAY_S\",\n");
		sql.append("F_Q.DISPLAY_ORDER \"QUESTION_DISPLAY_ORDER_S\",COUNT (*) OVER () countall FROM\n");
		sql.append("XAM_FORM_TEMPLATE_QUESTION F_Q, XAM_QUESTION Q, XAM_DISPLAYTYPE\n");
		sql.append("D WHERE F_Q.QUESTION_ID = Q.QUESTION_ID AND D.DISPLAYTYPE_ID =\n");
		sql.addParameters(resolve("%P_TEMPLATE_ID%", ESCAPING.NONE), InOutType.IN);
		sql.append("F_Q.DISPLAYTYPE_ID AND F_Q.FORM_TEMPLATE_ID = ? ORDER\n");
		sql.append("BY F_Q.DISPLAY_ORDER, F_Q.SET_ORDER NULLS FIRST ) x WHERE ROWNUM\n");
		sql.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
		sql.addParameters(resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), InOutType.IN);
		sql.append("<= (?*?) ) WHERE rn >=\n");
		sql.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
		sql.addParameters(resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), InOutType.IN);
		sql.append("((? - 1)*?+1)\n");
		sql.finish();
		// Unnamed PL/SQL block that works out pager values from COUNTALL, ITEMS_PER_PAGE and
		// PAGE_INDEX and writes them to dialog variables through OUT parameters.
		sql = newSql();
		sql.start();
		sql.append("DECLARE\n");
		sql.append("nextpage number;\n");
		sql.append("prevpage number;\n");
		sql.append("totalpages number;\n");
		sql.append("pagerstart number;\n");
		sql.append("pagerend number;\n");
		sql.append("BEGIN\n");
		sql.addParameters(resolve("%COUNTALL%", ESCAPING.NONE), InOutType.IN);
		sql.addParameters(resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), InOutType.IN);
		// LIST_ELEMENT takes the first comma-separated entry of COUNTALL; for example, 23 rows at
		// 10 per page gives CEIL(2.3) = 3 pages. A null count gives null, which nvl turns into 1.
		sql.append("totalpages := nvl(CEIL(TO_NUMBER(LIST_ELEMENT(?, 1, ','))/?),1);\n");
		sql.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
		sql.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
		// Previous page never drops below 1: page 1 gives 1, page 4 gives 3.
		sql.append("if(? > 1) then prevpage := ?-1; else prevpage := 1; end if;\n");
		sql.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
		sql.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
		// Next page is capped at the last page: page 3 of 3 stays 3.
		sql.append("if(? < totalpages) then nextpage := ?+1; else nextpage := totalpages; end if;\n");
		sql.addParameters(resolve("%COUNTALL%", ESCAPING.NONE), InOutType.IN);
		// A null COUNTALL means stmt_14 returned no rows, so LOCK_DATA and LOCK_NODATA get
		// opposite values for the two cases.
		sql.append("if(? is null) then\n");
		sql.addParameters("LOCK_DATA", InOutType.OUT);
		sql.append("? := 'true';\n");
		sql.addParameters("LOCK_NODATA", InOutType.OUT);
		sql.append("? := 'false';\n");
		sql.append("else\n");
		sql.addParameters("LOCK_DATA", InOutType.OUT);
		sql.append("? := 'false';\n");
		sql.addParameters("LOCK_NODATA", InOutType.OUT);
		sql.append("? := 'true';\n");
		sql.append("end if;\n");
		sql.addParameters("TOTAL_PAGES", InOutType.OUT);
		sql.append("? := totalpages;\n");
		sql.addParameters("PREV_PAGE", InOutType.OUT);
		sql.append("? := prevpage;\n");
		sql.addParameters("NEXT_PAGE", InOutType.OUT);
		sql.append("? := nextpage;\n");
		// Picks a window of up to five page numbers around the current page. With 12 pages: page 2
		// gives 1..5, page 11 gives 8..12, and page 7 gives 5..9. With 4 pages it is 1..4.
		sql.append("if (totalpages <= 5) then\n");
		sql.append("pagerstart := 1;\n");
		sql.append("pagerend := totalpages;\n");
		sql.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
		sql.append("elsif(? <= 2) then\n");
		sql.append("pagerstart := 1;\n");
		sql.append("pagerend := 5;\n");
		sql.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
		sql.append("elsif (? >= (totalpages-1)) then\n");
		sql.append("pagerstart := totalpages-4;\n");
		sql.append("pagerend := totalpages;\n");
		sql.append("else\n");
		sql.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
		sql.append("pagerstart := ?-2;\n");
		sql.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
		sql.append("pagerend := ?+2;\n");
		sql.append("end if;\n");
		sql.addParameters("FIRST_PAGE", InOutType.OUT);
		sql.append("? := pagerstart;\n");
		sql.addParameters("LAST_PAGE", InOutType.OUT);
		sql.append("? := pagerend;\n");
		sql.append("END;\n");
		sql.finish();
	}

	/**
	 * Prints the dialog as XML in a fixed order: header attributes, buttons, feedback, form
	 * details, the two popups, page text, and the paged question table with its pager.
	 */
	protected void dialogSection() {
		//Do authorization check only if annotation contains role attribute.
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals("")){
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			if (!(("," + iAuthRoles + ",").contains("," + lRole + ","))) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		// collect some preliminary stuff
		iLanguageIdx = getLanguageIdx(cLanguages);
		// begin writing output
		print("<diag revision=\"$Revision: 1.2 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" klantlogo=\"");
		print(resolve("%COMM_LOGO%"));
		print("\" id=\"");
		print(resolve("%cddid%"));
		print("\" css=\"");
		// Two-step lookup: the value of cmode picks which stylesheet variable is read, so cmode
		// "X" resolves "%X_CSS%".
		print(resolve("%" + resolve("%cmode%") + "_CSS%"));
		print("\" user=\"");
		print(resolve("%cusername%"));
		print("\" base=\"");
		print(resolve("%DD_PUB_BASE_URL%"));
		print("/\" sub_base=\"");
		print(resolve("%DD_SUB_NAME%"));
		print("\">");
		// buttons
		print("<attrset>");
		print("<attr fieldtype=\"submit_button\" id=\"import\" button_label=\"" + cTranslations[1][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">");
		print("</attr>");
		// The back button's URL is DD_URL followed by "=XAMFormOverview".
		print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" + cTranslations[2][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">");
		print("<content>");
		print(resolve("%DD_URL%"));
		print("=XAMFormOverview");
		print("</content>");
		print("</attr>");
		print("</attrset>");
		// ok feedback
		print("<attrset>");
		print("<attr fieldtype=\"feedbackoktext\" id=\"err\" fspan=\"1\">");
		print("<content>");
		print(resolve("%FEEDBACKOK%"));
		print("</content>");
		print("</attr>");
		print("</attrset>");
		// error feedback
		print("<attrset>");
		print("<attr fieldtype=\"feedbackerrortext\" id=\"err\" fspan=\"1\">");
		print("<content>");
		print(resolve("%FEEDBACKERROR%"));
		print("</content>");
		print("</attr>");
		print("</attrset>");
		// attrset with form
		print("<attrset>");
		print("<attr id=\"FORM_NAME_F\" fieldtype=\"labelfield\" lalign=\"right\" label=\"" + cTranslations[3][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\">");
		print("<content>");
		// Shows the id and name loaded by stmt_4, while the labelfield and hidden field below
		// carry the raw P_FORM_ID. The hidden one is presumably what submitSection reads as
		// FORM_ID_F.
		print(resolve("%FORM_ID_S%"));
		print(" - ");
		print(resolve("%FORM_NAME_S%"));
		print("</content>");
		print("</attr>");
		// readonly form id
		print("<attr fieldtype=\"labelfield\" id=\"FORM_ID_F\">");
		print("<content>");
		print(resolve("%P_FORM_ID%"));
		print("</content>");
		print("</attr>");
		// hidden form id
		print("<attr fieldtype=\"hidden\" id=\"P_FORM_ID\">");
		print("<content>");
		print(resolve("%P_FORM_ID%"));
		print("</content>");
		print("</attr>");
		print("</attrset>");
		// selectbox from questions
		print("<attrset>");
		print("<attr id=\"QUESTION_F\" fieldtype=\"popup\" lalign=\"right\" label=\"" + cTranslations[4][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\">");
		// Each pass of the loop exposes the current stmt_6 row, so resolve returns that row's
		// QUESTION_ID_A and QUESTION_TEXT_A.
		Loop loop = newLoop();
		loop.setOver("stmt_6");
		loop.start();
		while (loop.isTrue()) {
			print("<item value=\"");
			print(resolve("%QUESTION_ID_A%"));
			print("\" label=\"");
			print(resolve("%QUESTION_TEXT_A%"));
			print(" [");
			print(resolve("%QUESTION_ID_A%"));
			print("]\">");
			print("</item>");
		}
		loop.finish();
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		// line
		print("<attr fieldtype=\"stripe\" id=\"streep\" lspan=\"2\">");
		print("</attr>");
		print("</attrset>");
		// selectbox from templates
		print("<attrset>");
		// Changing the template reloads this same dialog with the form id and the chosen template
		// in P_TEMPLATE_ID, which in turn drives stmt_14.
		print("<attr id=\"TEMPLATE_F\" fieldtype=\"popup\" lalign=\"right\" label=\"" + cTranslations[5][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" onchange=\"");
		print(resolve("%DD_URL%"));
		print("=");
		print(resolve("%COREPREFIX%"));
		print("XAMFormImportTemplate&amp;P_FORM_ID=");
		print(resolve("%FORM_ID_S%"));
		print("&amp;P_TEMPLATE_ID=\\%TEMPLATE_F\\%\">");
		Loop loop2 = newLoop();
		loop2.setOver("stmt_8");
		loop2.start();
		while (loop2.isTrue()) {
			print("<item value=\"");
			print(resolve("%TEMPLATE_ID_S%"));
			print("\" label=\"");
			print(resolve("%TEMPLATE_NAME_S%"));
			print(" [");
			print(resolve("%TEMPLATE_ID_S%"));
			print("]\">");
			print("</item>");
		}
		loop2.finish();
		// The popup's content is the current P_TEMPLATE_ID, which may be the DEFAULT_TEMPLATE
		// fallback set in loadSection.
		print("<content>");
		print(resolve("%P_TEMPLATE_ID%"));
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		// line
		print("<attr fieldtype=\"stripe\" id=\"streep\" lspan=\"2\">");
		print("</attr>");
		print("</attrset>");
		// text Page
		print("<attrset>");
		print("<attr fieldtype=\"labelfield\" label=\"" + cTranslations[6][iLanguageIdx] + " ");
		print(resolve("%PAGE_INDEX%"));
		print(" " + cTranslations[7][iLanguageIdx] + " ");
		print(resolve("%TOTAL_PAGES%"));
		print("\" id=\"table info\">");
		print("</attr>");
		print("</attrset>");
		// table with the questions of the chosen template
		print("<attrset>");
		// Paging links reuse this URL with the same form and template, and page_index names
		// PAGE_INDEX as the variable that carries the page number back into loadSection.
		print("<attr fieldtype=\"table_list\" id=\"FORM_F\" page_call=\"");
		print(resolve("%DD_URL%"));
		print("=");
		print(resolve("%COREPREFIX%"));
		print("XAMFormImportTemplate&amp;P_FORM_ID=");
		print(resolve("%P_FORM_ID%"));
		print("&amp;P_TEMPLATE_ID=");
		print(resolve("%P_TEMPLATE_ID%"));
		print("\" page_index=\"PAGE_INDEX\" fspan=\"2\">");
		print("<header>");
		print("" + cTranslations[8][iLanguageIdx] + "");
		print("</header>");
		print("<header>");
		print("" + cTranslations[9][iLanguageIdx] + "");
		print("</header>");
		print("<header>");
		print("" + cTranslations[10][iLanguageIdx] + "");
		print("</header>");
		print("<header>");
		print("" + cTranslations[11][iLanguageIdx] + "");
		print("</header>");
		print("<header>");
		print("</header>");
		Loop loop3 = newLoop();
		loop3.setOver("stmt_14");
		loop3.start();
		// One row per question on the current page of stmt_14, with four labels matching the first
		// four headers.
		while (loop3.isTrue()) {
			print("<item value=\"");
			print(resolve("%QUESTION_ID_S%"));
			print("\">");
			print("<label>");
			print(resolve("%QUESTION_ID_S%"));
			print("</label>");
			print("<label>");
			print(resolve("%QUESTION_TEXT_S%"));
			print("</label>");
			print("<label>");
			print(resolve("%QUESTION_NAME_S%"));
			print("</label>");
			print("<label>");
			print(resolve("%QUESTION_DISPLAY_S%"));
			print("</label>");
			print("</item>");
		}
		loop3.finish();
		// First, previous, next and last links take their targets from 1, PREV_PAGE, NEXT_PAGE and
		// TOTAL_PAGES, as set by the PL/SQL block.
		print("<pager index=\"PAGE_INDEX\" position=\"both\">");
		print("<page page_index=\"1\" label=\"" + cTranslations[12][iLanguageIdx] + "\">");
		print("</page>");
		print("<page page_index=\"");
		print(resolve("%PREV_PAGE%"));
		print("\" label=\"" + cTranslations[13][iLanguageIdx] + "\">");
		print("</page>");
		print("<page page_index=\"");
		print(resolve("%NEXT_PAGE%"));
		print("\" label=\"" + cTranslations[14][iLanguageIdx] + "\">");
		print("</page>");
		print("<page page_index=\"");
		print(resolve("%TOTAL_PAGES%"));
		print("\" label=\"" + cTranslations[15][iLanguageIdx] + "\">");
		print("</page>");
		print("</pager>");
		print("</attr>");
		print("</attrset>");
		print("</diag>");
	}

	/**
	 * Handles the form post: it runs the import, maps the result code to a target, then redirects
	 * back here with a success or error message.
	 */
	protected void submitSection() {
		//Do authorization check only if annotation contains role attribute.
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals("")){
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			if (!(("," + iAuthRoles + ",").contains("," + lRole + ","))) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		// collect some preliminary stuff
		iLanguageIdx = getLanguageIdx(cLanguages);
		// Targets are matched as whole comma-separated entries, just like the role check. Only
		// "import" runs the procedure.
		if(",import,".contains("," + getTarget() + ",")) {
			Sql sql = newSql();
			sql.start();
			// Five placeholders in this order: form id, question to import after and template go
			// in, and P_RESULT and P_NUMQUESTIONS come out.
			sql.addParameters(resolve("%FORM_ID_F%", ESCAPING.NONE), InOutType.IN);
			sql.addParameters(resolve("%QUESTION_F%", ESCAPING.NONE), InOutType.IN);
			sql.append("BEGIN XAM_FORM_IMPORT_TEMPLATE(?, ?,\n");
			sql.addParameters(resolve("%TEMPLATE_F%", ESCAPING.NONE), InOutType.IN);
			sql.addParameters("P_RESULT", InOutType.OUT);
			sql.addParameters("P_NUMQUESTIONS", InOutType.OUT);
			sql.append("?, ?, ?); END;\n");
			sql.finish();
		}
		// Turns the procedure's result into a target such as "RES_0"; if no result comes back, the
		// default is "RES_1". The checks below then compare getTarget() against these RES_ values.
		if(",import,".contains("," + getTarget() + ",")) {
			Assign assign = newAssign();
			assign.setDefault("RES_1");
			assign.start();
			assign.assign("target", "RES_"+resolve("%P_RESULT%", ESCAPING.NONE)+"");
			assign.finish();
		}
		// Result 0 redirects back with a success message built from two translations around the
		// imported question count, for example "Import success! 7 questions imported".
		if(",RES_0,".contains("," + getTarget() + ",")) {
			Redirect rd = newRedirect();
			rd.start();
			// Request values are URL-escaped here, while the translation texts are appended as
			// they are.
			rd.append("cddid=XAMFormImportTemplate&P_FORM_ID=" + resolve("%FORM_ID_F%", ESCAPING.URL) + "");
			rd.append("&FEEDBACKOK=" + cTranslations[16][iLanguageIdx] + ""); 
			rd.append(" " + resolve("%P_NUMQUESTIONS%", ESCAPING.URL) + "");
			rd.append(" " + cTranslations[17][iLanguageIdx] + "");
			rd.finish();
			return;
		}
		// Results 1 to 3 redirect with the error text followed by the code. Any other target ends
		// the method without a redirect.
		if(",RES_1,RES_2,RES_3,".contains("," + getTarget() + ",")) {
			Redirect rd = newRedirect();
			rd.start();
			rd.append("cddid=XAMFormImportTemplate&P_FORM_ID=" + resolve("%FORM_ID_F%", ESCAPING.URL) + "");
			rd.append("&FEEDBACKERROR=" + cTranslations[18][iLanguageIdx] + ""); 
			rd.append(" " + resolve("%P_RESULT%", ESCAPING.URL) + "");
			rd.finish();
			return;
		}
	}

	/**
	 * Three entries, matching the three columns of every cTranslations row.
	 */
	private static final String[] cLanguages = new String[] {
		null,
		"nl",
		"en"
	};
	/**
	 * Rows are used by position, from 0 to 18, in dialogSection and submitSection, so inserting or
	 * reordering rows shifts every later index. Column 0 holds a key, followed by the Dutch and
	 * English texts. The pager labels are already XML-escaped because they are printed straight
	 * into attributes.
	 */
	private static final String[][] cTranslations = new String[][] {
		new String[] {
			"XAMFormImportTemplate.cap",
			"Formulier template import",
			"Form template import"
		},
		new String[] {
			"Import.cmd",
			"Importeer",
			"Import"
		},
		new String[] {
			"Cancel.cmd",
			"Annuleer",
			"Cancel"
		},
		new String[] {
			"XAMForm.sn",
			"Formulieren",
			"Forms"
		},
		new String[] {
			"XAMImportAfterQuestion.sn",
			"Importeer template na",
			"Import template after"
		},
		new String[] {
			"XAMFormTemplate.sn",
			"Template voor formulier",
			"Template form"
		},
		new String[] {
			"Page",
			"Pagina",
			"Page"
		},
		new String[] {
			"PageFrom",
			"van",
			"of"
		},
		new String[] {
			"XAMQuestionId.sn",
			"Vraag id",
			"Question id"
		},
		new String[] {
			"XAMQuestiontext.sn",
			"Formulering van de vraag",
			"Formulate question"
		},
		new String[] {
			"Name.sn",
			"Naam",
			"Name"
		},
		new String[] {
			"XAMDislaytype.sn",
			"Type weergave",
			"Display type"
		},
		new String[] {
			"PageFirst.cmd",
			"&lt;&lt;",
			"&lt;&lt;"
		},
		new String[] {
			"PagePrevious.cmd",
			"&lt;",
			"&lt;"
		},
		new String[] {
			"PageNext.cmd",
			"&gt;",
			"&gt;"
		},
		new String[] {
			"PageLast.cmd",
			"&gt;&gt;",
			"&gt;&gt;"
		},
		new String[] {
			"XAM_MES_026",
			"Import gelukt",
			"Import success!"
		},
		new String[] {
			"XAM_MES_026_1",
			"vragen geimporteerd",
			"questions imported"
		},
		new String[] {
			"XAM_MES_027",
			"Fout tijdens importeren! Foutcode",
			"Error while importing! Errorcode"
		}
	};
}
