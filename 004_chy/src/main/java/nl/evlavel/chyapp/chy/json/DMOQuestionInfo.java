/*
 * Serves the answer options of one question as markup under a json root element, split into the
 * load, dialog and submit sections of a Dialog. Each section first repeats the same role check and
 * language lookup. The load section registers twelve lookups of question type ids and reads the
 * type of the question named by P_QUESTION_ID. It then fills the selvalues set either from a
 * values function, for type single_sel_q, or from the question's own answer rows. The dialog
 * section loops over that selvalues set and prints one item per row with its text, value and
 * manual flag.
 */
package nl.evlavel.chyapp.chy.json;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class DMOQuestionInfo extends Dialog {
	//---------------------------------------------------------------------------
	//-- Constants                                                             --
	//---------------------------------------------------------------------------
	private static final String[] cLanguages = new String[] { null, "nl", "en" };
	/**
	 * Caption table. Row 0 holds a key followed by one caption per language, with its columns
	 * lining up with the positions in cLanguages. Index 1 ("nl") therefore gives "Info", and index
	 * 2 ("en") gives an empty caption.
	 */
	private static final String[][] cTranslations = new String[][] {{ 
			"DMOObjectInfo.cap", "Info", "" }
		};

	//---------------------------------------------------------------------------
	//-- Instance vars                                                         --
	//---------------------------------------------------------------------------
	private int iLanguageIdx;
	/**
	 * Comma-separated list of roles read from the role annotation. It is reread at the start of
	 * every section, and null skips the role check.
	 */
	private String iAuthRoles;
		
	//---------------------------------------------------------------------------
	//-- Logger                                                                --
	//---------------------------------------------------------------------------
	private static Logger log4j = Log4jUtil.createLogger();

	//---------------------------------------------------------------------------
	//-- Methods                                                               --
	//---------------------------------------------------------------------------
	protected void initialize() {
		setLegacyMode( false );
	}
	// Here starts de load section.
	protected void loadSection() {
		// If a user role is set and if a role has been found, then authorize
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			
			// The active role must be non-empty and must appear as a whole entry in the list.
			// Either failure throws and stops the section before any query or output.
			String lRole = getRole();
			log4j.info("Current role: "+ getRole());
			log4j.info("Required roles: "+ iAuthRoles);

			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			
			// Wrapping both sides in commas matches whole entries only. With roles "admin,editor",
			// role "editor" matches through ",editor,", but "edit" does not. An entry written with
			// a space, as in "admin, editor", is not matched by "editor".
			if (! ("," + iAuthRoles + ",").contains("," + lRole+ ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		// The index picks the caption column in cTranslations that the dialog section prints.
		iLanguageIdx = getLanguageIdx( cLanguages );
		{
			// Twelve lookups, all registered under the id questiontypes_l, each select one
			// QUESTIONTYPE_ID under its own alias (QT_OPEN, QT_NUMBER and so on). Of these
			// aliases, only QT_SINGLE_SEL_Q is read in this class.
			Sql lSql0 = newSql();
			lSql0.setId("questiontypes_l");
			lSql0.start();
			lSql0.append( "SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n" );
			lSql0.finish();
			Sql lSql1 = newSql();
			lSql1.setId("questiontypes_l");
			lSql1.start();
			lSql1.append( "SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n" );
			lSql1.finish();
			Sql lSql2 = newSql();
			lSql2.setId("questiontypes_l");
			lSql2.start();
			lSql2.append( "SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n" );
			lSql2.finish();
			Sql lSql3 = newSql();
			lSql3.setId("questiontypes_l");
			lSql3.start();
			lSql3.append( "SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n" );
			lSql3.finish();
			Sql lSql4 = newSql();
			lSql4.setId("questiontypes_l");
			lSql4.start();
			lSql4.append( "SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n" );
			lSql4.finish();
			Sql lSql5 = newSql();
			lSql5.setId("questiontypes_l");
			lSql5.start();
			lSql5.append( "SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n" );
			lSql5.finish();
			Sql lSql6 = newSql();
			lSql6.setId("questiontypes_l");
			lSql6.start();
			lSql6.append( "SELECT QUESTIONTYPE_ID  \"QT_ASSESSMENT\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'assessment'\n" );
			lSql6.finish();
			Sql lSql7 = newSql();
			lSql7.setId("questiontypes_l");
			lSql7.start();
			lSql7.append( "SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n" );
			lSql7.finish();
			Sql lSql8 = newSql();
			lSql8.setId("questiontypes_l");
			lSql8.start();
			lSql8.append( "SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n" );
			lSql8.finish();
			Sql lSql9 = newSql();
			lSql9.setId("questiontypes_l");
			lSql9.start();
			lSql9.append( "SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n" );
			lSql9.finish();
			Sql lSql10 = newSql();
			lSql10.setId("questiontypes_l");
			lSql10.start();
			lSql10.append( "SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n" );
			lSql10.finish();
			Sql lSql11 = newSql();
			lSql11.setId("questiontypes_l");
			lSql11.start();
			lSql11.append( "SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n" );
			lSql11.finish();
		}
		// assign vars
		Assign lAssign14 = newAssign();
		lAssign14.start();
		// Copies the resolved P_QUESTION_ID back under the same name. The surrounding empty-string
		// concatenations turn the result into a String.
		lAssign14.assign( "P_QUESTION_ID", "" + resolve( "%P_QUESTION_ID%", ESCAPING.NONE ) + "" );
		lAssign14.finish();
		{
			Sql lSql15 = newSql();
			lSql15.start();
			lSql15.append( "SELECT\n" );
			lSql15.append( "QUESTIONTYPE_ID\n" );
			lSql15.append( "FROM XAM_QUESTION\n" );
			// addParameters binds values in call order to the ? placeholders. The id passes
			// through kp_util.sanatizenumber in the database before it is compared.
			lSql15.addParameters( resolve( "%P_QUESTION_ID%", ESCAPING.NONE ), Sql.InOutType.IN );
			lSql15.append( "WHERE QUESTION_ID = kp_util.sanatizenumber(?)\n" );
			lSql15.finish();
		}
		// QUESTIONTYPE_ID and QT_SINGLE_SEL_Q are column aliases selected by the queries above.
		// The single_sel_q type takes its options from a values function, and every other type
		// takes them from its stored answer rows.
		if (resolve( "%QUESTIONTYPE_ID%").equals(resolve( "%QT_SINGLE_SEL_Q%") ) ) {
			Sql lSql21 = newSql();
			lSql21.setId("selvalues");
			lSql21.start();
			lSql21.append( "SELECT\n" );
			// Both branches produce the same three columns, so the dialog loop needs no branching.
			// Here the id joins RES_ID and RES_VALUE, so 7 and Blue give "7^^Blue", and manual
			// input is always 'false'.
			lSql21.append( "RES_ID ||'^^'||RES_VALUE \"ANSWER_ID_S\",\n" );
			lSql21.append( "RES_VALUE \"ANSWER_VALUE_S\",\n" );
			lSql21.append( "'false' \"ANSWER_HASMANUALINPUT_S\" FROM\n" );
			// Three bindings, in the order of the three ? below: question id, current user id,
			// language.
			lSql21.addParameters( resolve( "%P_QUESTION_ID%", ESCAPING.NONE ), Sql.InOutType.IN );
			lSql21.addParameters( resolve( "%THIS_USER_ID%", ESCAPING.NONE ), Sql.InOutType.IN );
			lSql21.addParameters( resolve( "%clanguage%", ESCAPING.NONE ), Sql.InOutType.IN );
			lSql21.append( "xam_queries.getvalues(kp_util.sanatizenumber(?),null,kp_util.sanatizenumber(?), ?)\n" );
			// Sorts the values case-insensitively.
			lSql21.append( "order by upper(res_value)\n" );
			lSql21.finish();
		} else {
			Sql lSql24 = newSql();
			lSql24.setId("selvalues");
			lSql24.start();
			lSql24.append( "SELECT\n" );
			lSql24.append( "QUESTIONANSWER_ID \"ANSWER_ID_S\",\n" );
			lSql24.append( "QUESTIONANSWER_VALUE \"ANSWER_VALUE_S\",\n" );
			lSql24.append( "CASE WHEN\n" );
			// Only a stored 1 yields 'true'. A 0 or a NULL falls to the ELSE branch and yields
			// 'false'.
			lSql24.append( "QUESTIONANSWER_HASMANUALINPUT = 1 then 'true' else 'false'\n" );
			lSql24.append( "END \"ANSWER_HASMANUALINPUT_S\"\n" );
			lSql24.append( "FROM XAM_QUESTIONANSWER\n" );
			lSql24.addParameters( resolve( "%P_QUESTION_ID%", ESCAPING.NONE ), Sql.InOutType.IN );
			lSql24.append( "WHERE QUESTION_ID = kp_util.sanatizenumber(?)\n" );
			// Follows the configured answer order, with id and then value breaking ties.
			lSql24.append( "ORDER BY QUESTION_ID,QUESTIONANSWER_ORDER, QUESTIONANSWER_ID, QUESTIONANSWER_VALUE\n" );
			lSql24.finish();
		}
	}
	// Here starts de dialog section.
	protected void dialogSection() {
		// If a user role is set and if a role has been found, then authorize
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: "+ getRole());
			log4j.info("Required roles: "+ iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			
			if (! ("," + iAuthRoles + ",").contains("," + lRole+ ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		iLanguageIdx = getLanguageIdx( cLanguages );
		// The name attribute joins the caption for the language index, a space and the model name,
		// so nl with model Survey prints "Info Survey".
		print( "<json revision=\"$Revision: 1.1 $\" name=\"" + cTranslations[0][iLanguageIdx] + " ");
		print( resolve( "%MODEL_NAME%"));
		print( "\" klantlogo=\"");
		print( resolve( "%COMM_LOGO%"));
		print( "\" id=\"");
		print( resolve( "%cddid%"));
		print( "\" debug=\"");
		print( resolve( "%DD_DIAG_DEBUG%"));
		print( "\" css=\"");
		// Two-step lookup: %cmode% is resolved first and its text forms the next key, so mode
		// "mobile" reads %mobile_CSS%.
		print( resolve( "%" + resolve( "%cmode%") + "_CSS%"));
		print( "\" user=\"");
		print( resolve( "%cusername%"));
		print( "\" base=\"");
		print( resolve( "%DD_PUB_BASE_URL%"));
		// A slash is printed right after the base URL, inside the base attribute.
		print( "/\" sub_base=\"");
		print( resolve( "%DD_SUB_NAME%"));
		print( "\">");
		// Iterates the selvalues set built by whichever branch ran in the load section. The _S
		// names printed inside the loop match that set's column aliases.
		Loop lLoop26 = newLoop();
		lLoop26.setOver( "selvalues" );
		lLoop26.start();
		while ( lLoop26.isTrue() ) {
			print( "<item>");
			print( "<text>");
			print( resolve( "%ANSWER_VALUE_S%"));
			print( "</text>");
			print( "<value>");
			print( resolve( "%ANSWER_ID_S%"));
			print( "</value>");
			print( "<manual>");
			print( resolve( "%ANSWER_HASMANUALINPUT_S%"));
			print( "</manual>");
			print( "</item>");
		}
		lLoop26.finish();
		print( "</json>");
	}
	// Here starts de submit section.
	protected void submitSection() {
		// If a user role is set and if a role has been found, then authorize
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: "+ getRole());
			log4j.info("Required roles: "+ iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			
			if (! ("," + iAuthRoles + ",").contains("," + lRole+ ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		// The submit section only performs the role check and language lookup. It prints nothing
		// and runs no queries.
		iLanguageIdx = getLanguageIdx( cLanguages );
	}
}
