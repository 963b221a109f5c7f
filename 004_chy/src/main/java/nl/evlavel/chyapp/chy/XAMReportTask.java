/*
 * Builds a collapsible report of report-task sequences: for each row of XAM_REPORT_TASK it lists
 * the subjects who completed the matching intake and the subjects who still have a task open.
 * loadSection runs the queries. It registers one result named "sequences", plus one
 * "jobsdone_<id>" and one "jobsnotdone_<id>" result per sequence. dialogSection then walks those
 * same names with Loops and prints the dialog markup, so the ids built in the two sections must
 * stay in step. Each of the three sections first repeats the same role check and then picks the
 * language column used for captions.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class XAMReportTask extends Dialog
{
	/**
	 * Column index into cTranslations, set again at the start of every section before any caption
	 * is printed.
	 */
	private int iLanguageIdx;

	/**
	 * Comma-separated list of allowed roles read from the "role" annotation; null leaves the
	 * dialog open to any role.
	 */
	private String iAuthRoles;

	private static Logger log4j = Log4jUtil.createLogger();

	@Override
	protected void initialize()
	{
		setLegacyMode(false);
	}

	@Override
	protected void loadSection()
	{
		iAuthRoles = getAnnotation("role");
		// With no role annotation no check is done; otherwise a missing or empty current role is
		// rejected outright, and any other role must appear as a whole item in the list.
		if (iAuthRoles != null)
		{
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole != null && !lRole.equals(""))
			{
				// Wrapping both sides in commas forces whole-item matches: with roles
				// "admin,user", role "user" finds ",user," in ",admin,user," and passes, while
				// role "use" does not.
				if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
				{
					throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
				}
			}
			else
			{
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
		}
		// cLanguages lists the language codes in the same order as the text columns of
		// cTranslations, so the returned index selects a column; slot 0 is null and lines up with
		// the key column.
		iLanguageIdx = getLanguageIdx(cLanguages);
		Assign assign = newAssign();
		assign.setDefault("true");
		assign.start();
		// Publishes LOCK_LIB under its own name and the value of EXTERNAL_USERMANAGEMENT under the
		// name LOCK_USERMANAGEMENT, each resolved without escaping.
		assign.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE) + "");
		assign.assign("LOCK_USERMANAGEMENT", "" + resolve("%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE)
			+ "");
		assign.finish();
		// The id "sequences" is the name that both Loops below and the main Loop in dialogSection
		// pass to setOver. Its column names, such as SEQUENCE_ID and the preformatted START_DATE_F
		// and END_DATE_F, are the %...% names resolved per row.
		Sql sequencesSql = newSql();
		sequencesSql.setId("sequences");
		sequencesSql.start();
		sequencesSql.append("SELECT SEQUENCE_ID, SEQUENCE_NAME, RULE_ID, JOBDEF_ID,\n");
		sequencesSql.append("START_DATE, TO_CHAR(START_DATE, 'dd-mm-yyyy') START_DATE_F,\n");
		sequencesSql.append("END_DATE, TO_CHAR(END_DATE, 'dd-mm-yyyy') END_DATE_F,\n");
		sequencesSql.append("SUBJECT_FILLED, SUBJECT_NOT_FILLED FROM XAM_REPORT_TASK ORDER BY\n");
		sequencesSql.append("START_DATE\n");
		sequencesSql.finish();
		Loop doneLoop = newLoop();
		doneLoop.setOver("sequences");
		doneLoop.start();
		// For every sequence row a separate query is registered under "jobsdone_" plus its
		// SEQUENCE_ID; for example, sequence 7 gives "jobsdone_7", the name dialogSection's inner
		// loop looks up.
		while (doneLoop.isTrue())
		{
			Sql doneSql = newSql();
			doneSql.setId("jobsdone_" + resolve("%SEQUENCE_ID%", Dialog.ESCAPING.NONE) + "");
			doneSql.start();
			doneSql.append("SELECT\n");
			doneSql.append("s.SUBJECT_ID \"FILLED_SUBJECT_ID\",\n");
			doneSql.append("s.SUBJECT_FULLNAME \"FILLED_SUBJECT_NAME\",\n");
			doneSql.append("i.INTAKE_ID \"FILLED_INTAKE_ID\", i.FORM_ID\n");
			doneSql.append("\"FILLED_FORM_ID\", TO_CHAR(i.INTAKE_DATE,\n");
			doneSql.append("'dd-mm-yyyy hh24:mi') \"FILLED_DATE\" FROM\n");
			// Selects the intakes whose form and label match the FORM_ID and TASK_LABEL parameters
			// stored for the sequence's JOBDEF_ID; the aliases are the FILLED_* names the dialog
			// prints.
			doneSql.append("XAM_INTAKE i, XAM_LABEL l, XAM_SUBJECT s WHERE i.SUBJECT_ID =\n");
			doneSql.append("s.SUBJECT_ID AND i.INTAKE_LABEL = l.LABEL_ID AND EXISTS (SELECT\n");
			// Each addParameters call is made just before the text holding its ?, so the
			// parameters stay in the order of the placeholders; both placeholders take the same
			// JOBDEF_ID.
			doneSql.addParameters(resolve("%JOBDEF_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			doneSql.append("1 FROM XAM_JOB_PARAM jp WHERE jp.JOBDEF_ID = ? AND\n");
			doneSql.append("TO_NUMBER(jp.PARAM_DATA) = i.FORM_ID AND jp.PARAM_NAME =\n");
			doneSql.append("'FORM_ID') AND EXISTS (SELECT 1 FROM XAM_JOB_PARAM jp WHERE\n");
			doneSql.addParameters(resolve("%JOBDEF_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			doneSql.append("jp.JOBDEF_ID = ? AND jp.PARAM_DATA = l.LABEL_VALUE AND\n");
			doneSql.append("jp.PARAM_NAME = 'TASK_LABEL')\n");
			doneSql.finish();
		}

		doneLoop.finish();
		// A second pass over the same "sequences" result registers "jobsnotdone_<id>", which lists
		// the subjects with a task row for the sequence's RULE_ID.
		Loop notDoneLoop = newLoop();
		notDoneLoop.setOver("sequences");
		notDoneLoop.start();
		while (notDoneLoop.isTrue())
		{
			Sql notDoneSql = newSql();
			notDoneSql.setId("jobsnotdone_" + resolve("%SEQUENCE_ID%", Dialog.ESCAPING.NONE) + "");
			notDoneSql.start();
			notDoneSql.append("SELECT s.SUBJECT_ID \"NOTFILLED_SUBJECT_ID\",\n");
			notDoneSql.append("s.SUBJECT_FULLNAME \"NOTFILLED_SUBJECT_NAME\" FROM\n");
			notDoneSql.append("XAM_TASK t,XAM_SUBJECT s WHERE t.SUBJECT_ID = s.SUBJECT_ID AND\n");
			notDoneSql.addParameters(resolve("%RULE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			notDoneSql.append("t.RULE_ID = ?\n");
			notDoneSql.finish();
		}

		notDoneLoop.finish();
	}

	@Override
	protected void dialogSection()
	{
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null)
		{
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole != null && !lRole.equals(""))
			{
				if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
				{
					throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
				}
			}
			else
			{
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
		}
		iLanguageIdx = getLanguageIdx(cLanguages);
		// Captions come from cTranslations row by row: row 0 is the dialog name, rows 1 to 3 are
		// the three column headers, and rows 4 and 5 are the filled and open labels.
		print("<diag revision=\"$Revision: 1.2 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" klantlogo=\"");
		print(resolve("%COMM_LOGO%"));
		print("\" id=\"");
		print(resolve("%cddid%"));
		print("\" css=\"");
		// The stylesheet key is built from cmode, so a cmode of "print" looks up %print_CSS%.
		print(resolve("%" + resolve("%cmode%") + "_CSS%"));
		print("\" user=\"");
		print(resolve("%cusername%"));
		print("\" base=\"");
		print(resolve("%DD_PUB_BASE_URL%"));
		print("/\" sub_base=\"");
		print(resolve("%DD_SUB_NAME%"));
		print("\">");
		print("<attrset>");
		print("<attr fieldtype=\"table_list\" id=\"F_REPORT\" fspan=\"1\">");
		print("<header>");
		print("" + cTranslations[1][iLanguageIdx] + "");
		print("</header>");
		print("<header>");
		print("" + cTranslations[2][iLanguageIdx] + "");
		print("</header>");
		print("<header>");
		print("" + cTranslations[3][iLanguageIdx] + "");
		print("</header>");
		Loop sequenceLoop = newLoop();
		sequenceLoop.setOver("sequences");
		sequenceLoop.start();
		// For each sequence, four kinds of items are printed: a visible summary row, a hidden
		// "filled_<id>" header with its hidden per-subject rows, and then the same pair for
		// "notfilled_<id>".
		while (sequenceLoop.isTrue())
		{
			print("<item value=\"");
			print(resolve("%SEQUENCE_ID%"));
			print("\">");
			// Clicking the sequence name toggles both hidden headers, whose values are
			// "filled_<id>" and "notfilled_<id>".
			print("<label jumpto=\"javascript:togleRow(&apos;filled_");
			print(resolve("%SEQUENCE_ID%"));
			print("&apos;);togleRow(&apos;notfilled_");
			print(resolve("%SEQUENCE_ID%"));
			print("&apos;);\">");
			print(resolve("%SEQUENCE_NAME%"));
			print("</label>");
			print("<label>");
			print(resolve("%START_DATE_F%"));
			print("</label>");
			print("<label>");
			print(resolve("%END_DATE_F%"));
			print("</label>");
			print("</item>");
			print("<item value=\"filled_");
			print(resolve("%SEQUENCE_ID%"));
			print("\" hide=\"true\">");
			// The header's script is wrapped in the DD_ITERATE_OPEN and DD_ITERATE_CLOSE values
			// and names the per-subject column between DD_ESCAPE_TAG values, targeting rows whose
			// values start with "filled_<id>_".
			print("<label jumpto=\"javascript: ");
			print(resolve("%DD_ITERATE_OPEN%"));
			print("togleRow(&apos;filled_");
			print(resolve("%SEQUENCE_ID%"));
			print("_");
			print(resolve("%DD_ESCAPE_TAG%"));
			print(resolve("%SEQUENCE_ID%"));
			print("_FILLED_SUBJECT_ID");
			print(resolve("%DD_ESCAPE_TAG%"));
			print("&apos;);");
			print(resolve("%DD_ITERATE_CLOSE%"));
			print("\">");
			print("\u00a0-\u00a0" + cTranslations[4][iLanguageIdx] + " ");
			print(resolve("%SUBJECT_FILLED%"));
			print("</label>");
			print("<label>");
			print("</label>");
			print("<label>");
			print("</label>");
			print("</item>");
			Loop doneLoop = newLoop();
			// The name must match the id built in loadSection; for sequence 7 and subject 42, the
			// row printed here gets the value "filled_7_42".
			doneLoop.setOver("jobsdone_" + resolve("%SEQUENCE_ID%") + "");
			doneLoop.start();
			while (doneLoop.isTrue())
			{
				print("<item hide=\"true\" value=\"filled_");
				print(resolve("%SEQUENCE_ID%"));
				print("_");
				print(resolve("%FILLED_SUBJECT_ID%"));
				print("\">");
				// The details link opens XAMIntakeShow for the subject's completed form and intake
				// in the kpwindowoverlay target.
				print("<label target=\"kpwindowoverlay\" detailscall=\"");
				print(resolve("%DD_URL%"));
				print("=");
				print(resolve("%COREPREFIX%"));
				print("XAMIntakeShow&amp;P_FORM_ID=");
				print(resolve("%FILLED_FORM_ID%"));
				print("&amp;P_INTAKE_ID=");
				print(resolve("%FILLED_INTAKE_ID%"));
				print("\">");
				print("\u00a0\u00a0\u00a0\u00a0\u00a0-\u00a0");
				print(resolve("%FILLED_SUBJECT_NAME%"));
				print("\u00a0");
				print(resolve("%FILLED_DATE%"));
				print("</label>");
				print("<label>");
				print("</label>");
				print("<label>");
				print("</label>");
				print("</item>");
			}

			doneLoop.finish();
			print("<item value=\"notfilled_");
			print(resolve("%SEQUENCE_ID%"));
			print("\" hide=\"true\">");
			print("<label jumpto=\"javascript: ");
			print(resolve("%DD_ITERATE_OPEN%"));
			print("togleRow(&apos;notfilled_");
			print(resolve("%SEQUENCE_ID%"));
			print("_");
			print(resolve("%DD_ESCAPE_TAG%"));
			print(resolve("%SEQUENCE_ID%"));
			print("_NOTFILLED_SUBJECT_ID");
			print(resolve("%DD_ESCAPE_TAG%"));
			print("&apos;);");
			print(resolve("%DD_ITERATE_CLOSE%"));
			print("\">");
			print("\u00a0-\u00a0" + cTranslations[5][iLanguageIdx] + " ");
			print(resolve("%SUBJECT_NOT_FILLED%"));
			print("</label>");
			print("<label>");
			print("</label>");
			print("<label>");
			print("</label>");
			print("</item>");
			Loop notDoneLoop = newLoop();
			// Reads the "jobsnotdone_<id>" result; its links open XAMIntakeCompare without passing
			// a subject or form.
			notDoneLoop.setOver("jobsnotdone_" + resolve("%SEQUENCE_ID%") + "");
			notDoneLoop.start();
			while (notDoneLoop.isTrue())
			{
				print("<item hide=\"true\" value=\"notfilled_");
				print(resolve("%SEQUENCE_ID%"));
				print("_");
				print(resolve("%NOTFILLED_SUBJECT_ID%"));
				print("\">");
				print("<label target=\"kpwindowoverlay\" detailscall=\"");
				print(resolve("%DD_URL%"));
				print("=");
				print(resolve("%COREPREFIX%"));
				print("XAMIntakeCompare\">");
				print("\u00a0\u00a0\u00a0\u00a0\u00a0-\u00a0");
				print(resolve("%NOTFILLED_SUBJECT_NAME%"));
				print("</label>");
				print("<label>");
				print("</label>");
				print("<label>");
				print("</label>");
				print("</item>");
			}

			notDoneLoop.finish();
		}

		sequenceLoop.finish();
		print("</attr>");
		print("</attrset>");
		print("</diag>");
	}

	@Override
	protected void submitSection()
	{
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null)
		{
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole != null && !lRole.equals(""))
			{
				if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
				{
					throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
				}
			}
			else
			{
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
		}
		// A submission only repeats the role check and the language lookup; nothing is written.
		iLanguageIdx = getLanguageIdx(cLanguages);
	}

	private static final String[] cLanguages = { null, "nl", "en" };

	/**
	 * Column 0 is a resource key, and columns 1 and 2 are the Dutch and English texts.
	 */
	private static final String[][] cTranslations =
	{
		{ "XAMReportOverview.cap", "Rapport overzicht", "Report overview" },
		{ "XAMSequenceName.sn", "Sequence", "Sequence" },
		{ "XAMStartDate.sn", "Start", "Start" }, { "XAMEndDate.sn", "Einde", "End" },
		{ "XAMSubjectsFilled.sn", "Aantal ingevuld:", "Number filled:" },
		{ "XAMSubjectsNotFilled.sn", "Open:", "Running:" }
	};
}
