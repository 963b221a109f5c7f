/*
 * Renders and saves the score settings of one filter in the engine's dialog XML. loadSection
 * checks the role and declares four queries: the filter row chosen by P_FILTER_ID, its score rows
 * joined to question and question type, the id of the '=' condition, and all conditions. Their
 * result columns are later read through %NAME% placeholders. dialogSection repeats the role check
 * and prints one table row per score, with answer, score, condition popup and second-answer fields
 * whose ids start with the score id. submitSection stores those fields per score through a
 * database procedure when save was pressed, then redirects to the filter overview.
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

public class XAMFilterShow extends Dialog {
	/**
	 * Column of cTranslations used for labels; it is recomputed at the start of every section, so
	 * no value carries from one section to the next.
	 */
	private int iLanguageIdx;
	private String iAuthRoles;
	private static Logger log4j=Log4jUtil.createLogger(); 

	protected void initialize() {
		setLegacyMode(false);
	}

	protected void loadSection() {
		// Roles required by the dialog's role annotation, as a comma list; without the annotation
		// the whole check is skipped.
		iAuthRoles = this.getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = this.getRole();
			log4j.info("Current role: " + this.getRole());
			log4j.info("Required roles: " + iAuthRoles);
			// Wrapping both sides in commas makes the test match whole entries only: with required
			// roles ADMIN,EDITOR a role EDIT searches ",EDIT," in ",ADMIN,EDITOR,", finds nothing
			// and throws; a null or empty role throws first with its own message.
			if ((lRole == null) || (lRole.equals(""))) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			} else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		// Index into the columns of cTranslations; cLanguages lines up with them by position,
		// column 0 holding the key under the null entry.
		iLanguageIdx = getLanguageIdx(cLanguages);
		Assign assignment = newAssign();
		assignment.setDefault("true");
		assignment.start();
		// Copies LOCK_LIB and EXTERNAL_USERMANAGEMENT, unescaped, into the variables LOCK_LIB and
		// LOCK_USERMANAGEMENT.
		assignment.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%", ESCAPING.NONE) + "");
		assignment.assign("LOCK_USERMANAGEMENT", "" + resolve("%EXTERNAL_USERMANAGEMENT%", ESCAPING.NONE) + "");
		assignment.finish();
		Sql filterSql = newSql();
		// Loads the filter header; its FILTER_ID_S column is what dialogSection writes into the
		// hidden FILTER_ID_F field.
		filterSql.setId("stmt_4");
		filterSql.start();
		filterSql.append("/*Haal filter gegevens*/\n");
		filterSql.append("SELECT\n");
		filterSql.append("FILTER_ID FILTER_ID_S,\n");
		filterSql.append("FILTER_NAME FILTER_NAME_S,\n");
		filterSql.append("FILTER_DESCRIPTION FILTER_DESCRIPTION_S\n");
		// Each parameter is added before the text holding its ?, and parameters bind in the order
		// added; the filter id goes in as a bound value, not spliced into the SQL text.
		filterSql.addParameters(resolve("%P_FILTER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
		filterSql.append("FROM XAM_FILTER WHERE FILTER_ID = ?\n");
		filterSql.finish();
		Sql scoreSql = newSql();
		// One row per score of the filter; dialogSection loops over this id, so renaming it means
		// changing setOver there too.
		scoreSql.setId("stmt_10");
		scoreSql.start();
		scoreSql.append("/*Haal voor gedefineerde antwoorden van de vragen*/\n");
		scoreSql.append("SELECT\n");
		scoreSql.append("F_A.FILTER_SCORE_ID FILTER_SCORE_ID_S,\n");
		scoreSql.append("V.QUESTION_ID QUESTION_ID_S,\n");
		scoreSql.append("V.QUESTION_TEXT QUESTION_TEXT_S,\n");
		scoreSql.append("F_A.ANSWER_ID ANSWER_ID_S,\n");
		scoreSql.append("F_A.PRIMARY_ANSWER QUESTION_PRIMARY_ANSWER_S,\n");
		scoreSql.append("F_A.SECONDARY_ANSWER QUESTION_SECONDARY_ANSWER_S,\n");
		scoreSql.append("F_A.SCORE QUESTION_SCORE_S,\n");
		scoreSql.append("F_A.CONDITION_ID QUESTION_CONDITION_S,\n");
		scoreSql.append("CASE\n");
		// LOCK_ANSWER becomes the string 'true' for question types that have answers and is
		// printed as the readonly flag of the primary answer field.
		scoreSql.append("WHEN TYP. QUESTIONTYPE_HASANSWERS = 1 then 'true' else 'false'\n");
		scoreSql.append("END LOCK_ANSWER\n");
		scoreSql.append("FROM XAM_FILTER_SCORE F_A, XAM_QUESTION V, XAM_QUESTIONTYPE TYP\n");
		scoreSql.append("WHERE V.QUESTION_ID = F_A.QUESTION_ID\n");
		scoreSql.append("AND V.QUESTIONTYPE_ID = TYP.QUESTIONTYPE_ID\n");
		scoreSql.addParameters(resolve("%P_FILTER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
		scoreSql.append("AND F_A.FILTER_ID = ?\n");
		scoreSql.finish();
		Sql defaultSql = newSql();
		// Looks up the id of the condition named '=', read in dialogSection as
		// CONDITION_DEFAULT_S, the default of each condition popup.
		defaultSql.setId("stmt_12");
		defaultSql.start();
		defaultSql.append("SELECT\n");
		defaultSql.append("CONDITION_ID CONDITION_DEFAULT_S\n");
		defaultSql.append("FROM XAM_CONDITION WHERE CONDITION_NAME = '='\n");
		defaultSql.finish();
		Sql conditionSql = newSql();
		// All conditions, replayed once per score row to fill each popup.
		conditionSql.setId("stmt_14");
		conditionSql.start();
		conditionSql.append("/*Haal alle condities*/\n");
		conditionSql.append("SELECT\n");
		conditionSql.append("CONDITION_ID CONDITION_ID_S,\n");
		conditionSql.append("CONDITION_DESCRIPTION CONDITION_DESC_S,\n");
		conditionSql.append("CONDITION_NAME CONDITION_NAME_S\n");
		conditionSql.append("FROM XAM_CONDITION\n");
		conditionSql.finish();
	}

	protected void dialogSection() {
		iAuthRoles = this.getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = this.getRole();
			log4j.info("Current role: " + this.getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if ((lRole == null) || (lRole.equals(""))) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			} else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		iLanguageIdx = getLanguageIdx(cLanguages);
		// Row 0 of cTranslations is the dialog caption; the revision text is fixed.
		print("<diag revision=\"$Revision: 1.2 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" klantlogo=\"");
		print(resolve("%COMM_LOGO%"));
		print("\" id=\"");
		print(resolve("%cddid%"));
		print("\" css=\"");
		// The stylesheet placeholder is built from the mode: if cmode resolves to web, the inner
		// call yields %web_CSS%, which is then resolved in turn.
		print(resolve("%" + resolve("%cmode%") + "_CSS%"));
		print("\" user=\"");
		print(resolve("%cusername%"));
		print("\" base=\"");
		print(resolve("%DD_PUB_BASE_URL%"));
		print("/\" sub_base=\"");
		print(resolve("%DD_SUB_NAME%"));
		print("\">");
		print("<attrset>");
		print("<attr fieldtype=\"submit_button\" id=\"save\" button_label=\"" + cTranslations[1][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">");
		print("</attr>");
		print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" + cTranslations[2][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">");
		print("<content>");
		// The back button links to DD_URL followed by =XAMFilterOverview, so leaving does not
		// submit.
		print(resolve("%DD_URL%"));
		print("=XAMFilterOverview");
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		print("<attr id=\"FILTER_ID_F\" fieldtype=\"hidden2\">");
		print("<content>");
		print(resolve("%FILTER_ID_S%"));
		print("</content>");
		print("</attr>");
		print("<attr fieldtype=\"plain\">");
		print("<script type=\"text/javascript\" language=\"javascript\" src=\"../script/dd_xam.js\">");
		print("</script>");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		print("<attr fieldtype=\"stripe\" id=\"streep\" lspan=\"1\">");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		// The table id FILTER_SCORE_ID_S is the name submitSection loops over, and each item value
		// is a score id.
		print("<attr fieldtype=\"table_list\" id=\"FILTER_SCORE_ID_S\">");
		print("<header>");
		print("@XAMQuestion");
		print("</header>");
		print("<header>");
		print("" + cTranslations[3][iLanguageIdx] + "");
		print("</header>");
		print("<header>");
		print("" + cTranslations[4][iLanguageIdx] + "");
		print("</header>");
		print("<header>");
		print("" + cTranslations[5][iLanguageIdx] + "");
		print("</header>");
		print("<header>");
		print("" + cTranslations[6][iLanguageIdx] + "");
		print("</header>");
		// One item per row of stmt_10; inside the loop, %...% placeholders refer to the current
		// row.
		Loop scoreLoop = newLoop();
		scoreLoop.setOver("stmt_10");
		scoreLoop.start();
		while (scoreLoop.isTrue()) {
			print("<item value=\"");
			print(resolve("%FILTER_SCORE_ID_S%"));
			print("\">");
			print("<label>");
			print(resolve("%QUESTION_TEXT_S%"));
			print("</label>");
			print("<label attrset=\"true\">");
			// Field ids are the score id plus a suffix, e.g. 42_PRIMARY_ANSWER for score 42;
			// submitSection rebuilds these names, so the suffixes must match there.
			print("<attr fieldtype=\"text\" id=\"");
			print(resolve("%FILTER_SCORE_ID_S%"));
			print("_PRIMARY_ANSWER\" readonly=\"");
			print(resolve("%LOCK_ANSWER%"));
			print("\">");
			print("<content>");
			print(resolve("%QUESTION_PRIMARY_ANSWER_S%"));
			print("</content>");
			print("</attr>");
			print("</label>");
			print("<label attrset=\"true\">");
			print("<attr fieldtype=\"text\" id=\"");
			print(resolve("%FILTER_SCORE_ID_S%"));
			print("_SCORE\">");
			print("<content>");
			print(resolve("%QUESTION_SCORE_S%"));
			print("</content>");
			print("</attr>");
			print("</label>");
			print("<label attrset=\"true\">");
			print("<attr fieldtype=\"popup\" id=\"");
			print(resolve("%FILTER_SCORE_ID_S%"));
			print("_CONDITION\" default=\"");
			print(resolve("%CONDITION_DEFAULT_S%"));
			print("\">");
			// A new loop over stmt_14 runs for every score, so each popup lists every condition;
			// the stored condition goes in content, and the '=' condition is the default.
			Loop conditionLoop = newLoop();
			conditionLoop.setOver("stmt_14");
			conditionLoop.start();
			while (conditionLoop.isTrue()) {
				print("<item value=\"");
				print(resolve("%CONDITION_ID_S%"));
				print("\" label=\"[");
				print(resolve("%CONDITION_NAME_S%"));
				print("] ");
				print(resolve("%CONDITION_DESC_S%"));
				print("\">");
				print("</item>");
			}
			conditionLoop.finish();
			print("<content>");
			print(resolve("%QUESTION_CONDITION_S%"));
			print("</content>");
			print("</attr>");
			print("</label>");
			print("<label attrset=\"true\">");
			print("<attr fieldtype=\"text\" id=\"");
			print(resolve("%FILTER_SCORE_ID_S%"));
			print("_SECONDARY_ANSWER\">");
			print("<content>");
			print(resolve("%QUESTION_SECONDARY_ANSWER_S%"));
			print("</content>");
			print("</attr>");
			print("</label>");
			print("</item>");
		}
		scoreLoop.finish();
		print("</attr>");
		print("</attrset>");
		print("</diag>");
	}
	protected void submitSection() {
		iAuthRoles = this.getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = this.getRole();
			log4j.info("Current role: " + this.getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if ((lRole == null) || (lRole.equals(""))) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			} else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		iLanguageIdx = getLanguageIdx(cLanguages);
		Loop scoreLoop = newLoop();
		// Iterates the score ids posted under the table_list named FILTER_SCORE_ID_S; inside the
		// loop %FILTER_SCORE_ID_S% is the current id.
		scoreLoop.setOver("FILTER_SCORE_ID_S");
		scoreLoop.start();
		while (scoreLoop.isTrue()) {
			// Only the save target stores anything; any other target still walks the loop but
			// writes nothing, and the comma wrapping matches the whole target name.
			if (",save,".contains("," + getTarget() + ",")) {
				Sql storeSql = newSql();
				storeSql.start();
				storeSql.addParameters(resolve("%FILTER_SCORE_ID_S%", ESCAPING.NONE), Sql.InOutType.IN);
				storeSql.append("BEGIN XAM_FILTER_SCORE_STORE( ?,\n");
				// The doubled percent builds a per-row field name: with current id 42 it names
				// 42_PRIMARY_ANSWER, as printed by dialogSection.
				storeSql.addParameters(resolve("%%FILTER_SCORE_ID_S%_PRIMARY_ANSWER%", ESCAPING.NONE), Sql.InOutType.IN);
				storeSql.append("?,\n");
				storeSql.addParameters(resolve("%%FILTER_SCORE_ID_S%_SECONDARY_ANSWER%", ESCAPING.NONE), Sql.InOutType.IN);
				storeSql.append("?,\n");
				// Score and condition are both added before the final "?, ?", keeping the
				// procedure's argument order: id, primary answer, second answer, score, condition.
				storeSql.addParameters(resolve("%%FILTER_SCORE_ID_S%_SCORE%", ESCAPING.NONE), Sql.InOutType.IN);
				storeSql.addParameters(resolve("%%FILTER_SCORE_ID_S%_CONDITION%", ESCAPING.NONE), Sql.InOutType.IN);
				storeSql.append("?, ?\n");
				storeSql.append("); END;\n");
				storeSql.finish();
			}
		}
		scoreLoop.finish();
		Redirect redirect = newRedirect();
		redirect.start();
		// Returns to the overview with MSG URL-escaped, since it is placed in a query string.
		redirect.append("cddid=XAMFilterOverview&MSG=" + resolve("%MSG%", ESCAPING.URL) + "&");
		redirect.finish();
	}
	private static final String[] cLanguages = {null, "nl", "en"};
	private static final String[][] cTranslations = { 
		{"XAMFilterShow.cap", "Tonen", "Show"}, 
		{"Save.cmd", "Opslaan", "Save"}, 
		{"Cancel.cmd", "Annuleer", "Cancel"}, 
		{"XAMFilterPrimaryAnswer", "Antwoord", "Answer"}, 
		{"XAMFilterScore", "Score", "Score"}, 
		{"XAMCondition", "Conditie", "Condition"}, 
		{"XAMFilterSecondaryAnswer", "Tweede antwoord", "Second answer"}};
}
