/*
 * Builds an XML document (root element "json") listing intake instances whose answer to a tagged
 * question matches a name filter, with each instance's latest tagged values and, for file answers,
 * the stored file text. loadSection runs every query first: instance_ids finds the matching
 * instances, one instance_values_<id> result per instance holds its tagged values, and a Textfile
 * per file answer is loaded under <id>_instance_files. dialogSection walks those same results by
 * name, so it relies on loadSection having run first. submitSection only repeats the role check.
 */
package nl.evlavel.chyapp.chy.json;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.evlavel.cheyenne.engine.components.Textfile;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class popup extends Dialog {

	/**
	 * Set in every section from getLanguageIdx(cLanguages), after the role check.
	 */
	private int		iLanguageIdx;
	/**
	 * Comma-separated role list from the "role" annotation, read again at the start of each
	 * section.
	 */
	private String 	iAuthRoles;

	private static Logger log4j = Log4jUtil.createLogger();

	protected void initialize() {
		 setLegacyMode(false);
	}

	@Override
	protected void loadSection() {
		// check role
		iAuthRoles = getAnnotation ("role");
		// Without a role annotation the whole check is skipped. Wrapping both sides in commas
		// forces whole-name matches: with roles "admin,user" and role "user", ",admin,user,"
		// contains ",user," and passes, while role "use" fails because ",use," is not found.
		if (iAuthRoles != null) {
			String lRole = (String)getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			} else {
				if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
					throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
				}
			}
		}

		// Used to speed up creation of drop down lists and/or look-up of translations.
		iLanguageIdx = getLanguageIdx(cLanguages);

		// Each Assign sets up P_CONTEXT_ID, VIEW_TAG or VIEW_TEMPLATE from the resolved request
		// variable of the same name, with setDefault given a default ('1002', 'ORG_NAME', a
		// labelled template); the queries below resolve these names.
		Assign assignp_context_id	= newAssign();
		assignp_context_id.setDefault("1002");
		assignp_context_id.start();
		assignp_context_id.assign("P_CONTEXT_ID", ""+resolve ("%P_CONTEXT_ID%", ESCAPING.NONE)+"");
		assignp_context_id.finish();
		Assign assignview_tag	= newAssign();
		assignview_tag.setDefault("ORG_NAME");
		assignview_tag.start();
		assignview_tag.assign("VIEW_TAG", ""+resolve ("%VIEW_TAG%", ESCAPING.NONE)+"");
		assignview_tag.finish();
		Assign assignview_template	= newAssign();
		assignview_template.setDefault("<B>Organisatie {ORG_NAME}</B> met btw {ORG_BTW}");
		assignview_template.start();
		assignview_template.assign("VIEW_TEMPLATE", ""+resolve ("%VIEW_TEMPLATE%", ESCAPING.NONE)+"");
		assignview_template.finish();

		// Get all instance ID`s with a specific tag + a list item name of this instances
		Sql instance_ids = newSql();
		// "instance_ids" is the name the three later loops pass to setOver, both here and in
		// dialogSection.
		instance_ids.setId("instance_ids");
		instance_ids.start();
		instance_ids.append("SELECT DISTINCT\n");
		instance_ids.append("ia.instance_id,\n");
		instance_ids.append("ia.instance_id LIST_ID,\n");
		instance_ids.append("ia.answer_text LIST_NAME,\n");
		// Each addParameters call binds the next ? in the text, so the calls must follow the order
		// of the placeholders: template and context id for LIST_LABEL, the context id again for
		// WHERE, then the name, then the tag. Moving an append without its addParameters shifts
		// every later binding.
		instance_ids.addParameters (resolve ("%VIEW_TEMPLATE%", ESCAPING.NONE),Sql.InOutType.IN);
		instance_ids.addParameters (resolve ("%P_CONTEXT_ID%", ESCAPING.NONE),Sql.InOutType.IN);
		instance_ids.append("xam_instances.instance_tag_template(?,kp_util.sanatizenumber(?),ia.instance_id) LIST_LABEL\n");
		instance_ids.append("FROM xam_context_question cq\n");
		instance_ids.append("JOIN xam_tag t on cq.tag_id = t.tag_id\n");
		instance_ids.append("JOIN xam_intake_answer ia on ia.question_id = cq.question_id\n");
		instance_ids.append("JOIN xam_instance i on i.instance_id = ia.instance_id\n");
		instance_ids.addParameters (resolve ("%P_CONTEXT_ID%", ESCAPING.NONE),Sql.InOutType.IN);
		instance_ids.append("WHERE cq.context_id = kp_util.sanatizenumber(?)\n");
		instance_ids.addParameters (resolve("%name%", ESCAPING.NONE),Sql.InOutType.IN);
		// Case-insensitive name filter in which '*' becomes a wildcard: "de*bv" turns into
		// '%de%bv%' and matches any answer containing "de" followed later by "bv".
		instance_ids.append("AND ia.answer_text iLIKE '%'||replace(?,'*','%')||'%'\n");
		instance_ids.addParameters (resolve ("%VIEW_TAG%", ESCAPING.NONE),Sql.InOutType.IN);
		instance_ids.append("AND t.tag = ?\n");
		// Keeps only the highest intake_sequence per instance and question, so an answer edited
		// several times yields one row rather than one per revision.
		instance_ids.append("AND ia.intake_sequence = (SELECT max(intake_sequence) FROM xam_intake_answer WHERE instance_id = ia.instance_id AND xam_intake_answer.question_id = ia.question_id)\n");
		instance_ids.append("AND i.deleted != 1\n");
		instance_ids.finish();

		// Loop over instance ID`s
		Loop org_loop = newLoop();
		org_loop.setOver("instance_ids");
		org_loop.start();
		// Inside the loop, %instance_id% resolves to the current row, so each instance gets its
		// own result, for example "instance_values_42".
		while (org_loop.isTrue()) {
			Sql instance_values = newSql();
			instance_values.setId("instance_values_" +resolve ("%instance_id%", ESCAPING.NONE) + "");
			instance_values.start();
			instance_values.append("SELECT DISTINCT\n");
			instance_values.append("t.tag,\n");
			// answer_text depends on the question type. Single-select joins number and text with
			// '^^', dates use DD-MM-YYYY, numbers become text, and qttextid rows give the file
			// reference, which is flagged is_file = 1 for the file pass below.
			instance_values.append("case ia.questiontype_id\n");
			instance_values.append("when qtsingleselquery() then  TO_CHAR(ia.answer_number) || '^^' || ia.answer_text\n");
			instance_values.append("when qtdateid() THEN TO_CHAR(ia.answer_date,'DD-MM-YYYY')::varchar\n");
			instance_values.append("when qtnumberid() then TO_CHAR(ia.answer_number)::varchar\n");
			instance_values.append("when qttextid() THEN TO_CHAR(ia.intake_answer_file)\n");
			instance_values.append("else ia.answer_text\n");
			instance_values.append("end answer_text,\n");
			instance_values.append("case ia.questiontype_id\n");
			instance_values.append("when qttextid() THEN 1\n");
			instance_values.append("else 0\n");
			instance_values.append("end is_file\n");
			instance_values.append("FROM xam_context_question cq\n");
			instance_values.append("JOIN xam_tag t on cq.tag_id = t.tag_id\n");
			instance_values.addParameters (resolve ("%instance_id%", ESCAPING.NONE),Sql.InOutType.IN);
			instance_values.append("JOIN xam_instances.get_value_by_tag(kp_util.sanatizenumber(?),t.tag) ia on ia.question_id = cq.question_id\n");
			instance_values.finish();
		}
		org_loop.finish();

		// Loop over instance ID`s
		Loop file_loop1 = newLoop();
		file_loop1.setOver("instance_ids");
		file_loop1.start();
		while (file_loop1.isTrue()) {

				Loop file_loop2 = newLoop();
				file_loop2.setOver("instance_values_" +resolve ("%instance_id%") + "");
				file_loop2.start();
				while (file_loop2.isTrue()) {

					// Load the file content
					if (resolve ("%is_file%").equals("1")) {
						Textfile file_text = newTextfile();
						file_text.setId(""+resolve ("%instance_id%", ESCAPING.NONE)+"_instance_files");
						file_text.setFilename(""+resolve ("%answer_text%", ESCAPING.NONE)+"_xam_intake_answer");
						file_text.start();
						file_text.finish();
					}
				}
				file_loop2.finish();
		}
		file_loop1.finish();
	}

	@Override
	protected void dialogSection() {
		// check role
		iAuthRoles = getAnnotation ("role");
		if (iAuthRoles != null) {
			String lRole = (String)getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			} else {
				if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
					throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
				}
			}
		}

		// Used to speed up creation of drop down lists and/or look-up of translations.
		iLanguageIdx = getLanguageIdx(cLanguages);

		print("<json revision=\"$Revision: 1.8 $\" name=\""+resolve ("%TXNT_NAME%")+"\" id=\""+resolve ("%cddid%")+"\" debug=\""+resolve ("%DD_DIAG_DEBUG%")+"\" css=\""+resolve ("%%cmode%_CSS%")+"\" user=\""+resolve ("%cusername%")+"\" base=\""+resolve ("%DD_PUB_BASE_URL%")+"/\" sub_base=\""+resolve ("%DD_SUB_NAME%")+"\">");


		Loop option_loop = newLoop();
		option_loop.setOver("instance_ids");
		option_loop.start();
		// One option element per instance_ids row, holding one mappingvalues element per tagged
		// value of that instance; the tag goes in source.
		while (option_loop.isTrue()) {
			print("<option value=\""+resolve ("%LIST_ID%")+"\" name=\""+resolve ("%LIST_NAME%")+"\" label=\""+resolve ("%LIST_LABEL%")+"\" force-array=\"1\">");

			Loop value_loop1 = newLoop();
			value_loop1.setOver("instance_values_" +resolve ("%instance_id%") + "");
			value_loop1.start();
			while (value_loop1.isTrue()) {
				print("<mappingvalues force-array=\"1\">");
				print("<source>");
				print("" + resolve ("%tag%")+"");
				print("</source>");

				// No file to print
				if (resolve ("%is_file%").equals("0")) {
					print("<value>");
						print("" + resolve ("%answer_text%")+"");
					print("</value>");
				} else {
					print("<value>");
					Loop value_loop2 = newLoop();
					value_loop2.setOver(""+resolve ("%instance_id%") + "_instance_files");
					value_loop2.start();
					while (value_loop2.isTrue()) {
						print("" + resolve ("%CONTENT%")+"");
					}
					value_loop2.finish();
					print("</value>");
				}
				print("</mappingvalues>");
			}
			value_loop1.finish();
			print("</option>");
		}
		option_loop.finish();
		print("</json>");

	}

	@Override
	protected void submitSection() {
		// check role
		iAuthRoles = getAnnotation ("role");
		if (iAuthRoles != null) {
			String lRole = (String)getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			} else {
				if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
					throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
				}
			}
		}

		// Used to speed up creation of drop down lists and/or look-up of translations.
		iLanguageIdx = getLanguageIdx(cLanguages);
	}

	/**
	 * Index 0 is null so the language codes line up with the cTranslations columns that follow the
	 * key column.
	 */
	private static final String [] cLanguages = { null,"nl","en"};
	private static final String [][] cTranslations = {};
}
