/*
 * Loads the jobs and rules of one sequence, identified by P_SEQUENCE_ID, and renders them as a
 * diag XML document whose flow attribute feeds a sequencer GUI page; on submit it writes the
 * edited flow back to the scratch tables. loadSection registers two statements under the ids
 * stmt_4 and stmt_8, and dialogSection loops over those same ids, so the ids and the column
 * aliases must stay in step between the two methods. When the target is sequencergui_save,
 * submitSection runs four steps in order: it sets DIRTY_FLAG to 3 on every rule of the sequence,
 * calls XAM_SCRATCH_JOBDEFADDEDIT once per MY_FLOW entry, deletes the rules that still carry flag
 * 3 unless they are init or default rules, and then redirects back to this dialog. Every other
 * target redirects to endstream. Each of the three sections repeats the same role check before
 * doing any other work.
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

public class XAMFlowEdit extends Dialog {

	/**
	 * Recomputed from cLanguages at the start of every section, so no value carries over from an
	 * earlier section.
	 */
	private int  iLanguageIdx;
	/**
	 * Comma-separated list of allowed roles, taken from the "role" annotation; it is read again in
	 * each section, and null means no role check runs.
	 */
	private String iAuthRoles;
    private static Logger log4j = Log4jUtil.createLogger();
 	
	protected void initialize() {		
		setLegacyMode (false);		
	}

	protected void loadSection() {
		// Check annotations. The role annotation 
		// is used for authorization purpose.		
		iAuthRoles = getAnnotation("role");
		// With no "role" annotation the section skips authorization entirely and continues.
		if (iAuthRoles != null) {
			String role = getRole();
		  
		    log4j.info("Current role: " + getRole());

			log4j.info("Required roles: " + iAuthRoles);
											
			// A null or empty role is rejected before any matching. Wrapping both sides in commas
			// makes the test an exact whole-entry match: with roles "admin,editor", role "edit"
			// fails because ",admin,editor," does not contain ",edit,", while "editor" passes.
			// Spaces count as part of a name, so with "admin, editor" the role "editor" fails.
			if (role == null || role.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");	
			}
			else if ( ! (","+iAuthRoles+",").contains(","+role+",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}			
		}
		iLanguageIdx = getLanguageIdx(cLanguages);
		{
			// Copies the values of LOCK_LIB and EXTERNAL_USERMANAGEMENT into the variables
			// LOCK_LIB and LOCK_USERMANAGEMENT without escaping; the empty-string concatenation
			// only turns each result into a String.
			Assign assign = newAssign();
			assign.setDefault("true");
			assign.start();
			assign.assign( "LOCK_LIB" , "" +  ( resolve( "%LOCK_LIB%" , ESCAPING.NONE  ) ) + "");
			assign.assign( "LOCK_USERMANAGEMENT" , "" +  ( resolve( "%EXTERNAL_USERMANAGEMENT%" , ESCAPING.NONE  ) ) + "");
			assign.finish();
		}
		// stmt_4 returns one row per pairing of a job with a rule of the sequence, ordered by
		// JOBDEF_ID, so a job linked by two rules comes out twice. Each PARAM_n column is a scalar
		// subquery that builds name$$data$$type from the parameter whose param_order is n, and it
		// is null when that order is missing. Only orders 1 to 20 are exposed, and only PARAM_1
		// has its double quotes removed from param_data.
		Sql jobSql = newSql();
		jobSql.setId("stmt_4");
		jobSql.start();
		jobSql.append( "SELECT j.JOBDEF_ID, j.JOB_NAME, j.JOB_ACTION, j.JOBDEF_XPOS,\n" );
		jobSql.append( "j.JOBDEF_YPOS, (select jp.param_name || '$$' ||\n" );
		jobSql.append( "replace(jp.param_data, '\"', '') || '$$' || jp.param_type from\n" );
		jobSql.append( "xam_SCRATCH_job_param jp where jp.jobdef_id = j.jobdef_id and\n" );
		jobSql.append( "jp.param_order = 1) \"PARAM_1\", (select jp.param_name || '$$' ||\n" );
		jobSql.append( "jp.param_data || '$$' || jp.param_type from\n" );
		jobSql.append( "xam_SCRATCH_job_param jp where jp.jobdef_id = j.jobdef_id and\n" );
		jobSql.append( "jp.param_order = 2) \"PARAM_2\", (select jp.param_name || '$$' ||\n" );
		jobSql.append( "jp.param_data || '$$' || jp.param_type from\n" );
		jobSql.append( "xam_SCRATCH_job_param jp where jp.jobdef_id = j.jobdef_id and\n" );
		jobSql.append( "jp.param_order = 3) \"PARAM_3\", (select jp.param_name || '$$' ||\n" );
		jobSql.append( "jp.param_data || '$$' || jp.param_type from\n" );
		jobSql.append( "xam_SCRATCH_job_param jp where jp.jobdef_id = j.jobdef_id and\n" );
		jobSql.append( "jp.param_order = 4) \"PARAM_4\", (select jp.param_name || '$$' ||\n" );
		jobSql.append( "jp.param_data || '$$' || jp.param_type from\n" );
		jobSql.append( "xam_SCRATCH_job_param jp where jp.jobdef_id = j.jobdef_id and\n" );
		jobSql.append( "jp.param_order = 5) \"PARAM_5\", (select jp.param_name || '$$' ||\n" );
		jobSql.append( "jp.param_data || '$$' || jp.param_type from\n" );
		jobSql.append( "xam_SCRATCH_job_param jp where jp.jobdef_id = j.jobdef_id and\n" );
		jobSql.append( "jp.param_order = 6) \"PARAM_6\", (select jp.param_name || '$$' ||\n" );
		jobSql.append( "jp.param_data || '$$' || jp.param_type from\n" );
		jobSql.append( "xam_SCRATCH_job_param jp where jp.jobdef_id = j.jobdef_id and\n" );
		jobSql.append( "jp.param_order = 7) \"PARAM_7\", (select jp.param_name || '$$' ||\n" );
		jobSql.append( "jp.param_data || '$$' || jp.param_type from\n" );
		jobSql.append( "xam_SCRATCH_job_param jp where jp.jobdef_id = j.jobdef_id and\n" );
		jobSql.append( "jp.param_order = 8) \"PARAM_8\", (select jp.param_name || '$$' ||\n" );
		jobSql.append( "jp.param_data || '$$' || jp.param_type from\n" );
		jobSql.append( "xam_SCRATCH_job_param jp where jp.jobdef_id = j.jobdef_id and\n" );
		jobSql.append( "jp.param_order = 9) \"PARAM_9\", (select jp.param_name || '$$' ||\n" );
		jobSql.append( "jp.param_data || '$$' || jp.param_type from\n" );
		jobSql.append( "xam_SCRATCH_job_param jp where jp.jobdef_id = j.jobdef_id and\n" );
		jobSql.append( "jp.param_order = 10) \"PARAM_10\", (select jp.param_name || '$$'\n" );
		jobSql.append( "|| jp.param_data || '$$' || jp.param_type from\n" );
		jobSql.append( "xam_SCRATCH_job_param jp where jp.jobdef_id = j.jobdef_id and\n" );
		jobSql.append( "jp.param_order = 11) \"PARAM_11\", (select jp.param_name || '$$'\n" );
		jobSql.append( "|| jp.param_data || '$$' || jp.param_type from\n" );
		jobSql.append( "xam_SCRATCH_job_param jp where jp.jobdef_id = j.jobdef_id and\n" );
		jobSql.append( "jp.param_order = 12) \"PARAM_12\", (select jp.param_name || '$$'\n" );
		jobSql.append( "|| jp.param_data || '$$' || jp.param_type from\n" );
		jobSql.append( "xam_SCRATCH_job_param jp where jp.jobdef_id = j.jobdef_id and\n" );
		jobSql.append( "jp.param_order = 13) \"PARAM_13\", (select jp.param_name || '$$'\n" );
		jobSql.append( "|| jp.param_data || '$$' || jp.param_type from\n" );
		jobSql.append( "xam_SCRATCH_job_param jp where jp.jobdef_id = j.jobdef_id and\n" );
		jobSql.append( "jp.param_order = 14) \"PARAM_14\", (select jp.param_name || '$$'\n" );
		jobSql.append( "|| jp.param_data || '$$' || jp.param_type from\n" );
		jobSql.append( "xam_SCRATCH_job_param jp where jp.jobdef_id = j.jobdef_id and\n" );
		jobSql.append( "jp.param_order = 15) \"PARAM_15\", (select jp.param_name || '$$'\n" );
		jobSql.append( "|| jp.param_data || '$$' || jp.param_type from\n" );
		jobSql.append( "xam_SCRATCH_job_param jp where jp.jobdef_id = j.jobdef_id and\n" );
		jobSql.append( "jp.param_order = 16) \"PARAM_16\", (select jp.param_name || '$$'\n" );
		jobSql.append( "|| jp.param_data || '$$' || jp.param_type from\n" );
		jobSql.append( "xam_SCRATCH_job_param jp where jp.jobdef_id = j.jobdef_id and\n" );
		jobSql.append( "jp.param_order = 17) \"PARAM_17\", (select jp.param_name || '$$'\n" );
		jobSql.append( "|| jp.param_data || '$$' || jp.param_type from\n" );
		jobSql.append( "xam_SCRATCH_job_param jp where jp.jobdef_id = j.jobdef_id and\n" );
		jobSql.append( "jp.param_order = 18) \"PARAM_18\", (select jp.param_name || '$$'\n" );
		jobSql.append( "|| jp.param_data || '$$' || jp.param_type from\n" );
		jobSql.append( "xam_SCRATCH_job_param jp where jp.jobdef_id = j.jobdef_id and\n" );
		jobSql.append( "jp.param_order = 19) \"PARAM_19\", (select jp.param_name || '$$'\n" );
		jobSql.append( "|| jp.param_data || '$$' || jp.param_type from\n" );
		jobSql.append( "xam_SCRATCH_job_param jp where jp.jobdef_id = j.jobdef_id and\n" );
		jobSql.append( "jp.param_order = 20) \"PARAM_20\", s.SEQUENCE_ID \"JOB_SEQUENCE_ID\"\n" );
		jobSql.append( "FROM XAM_SCRATCH_JOBDEF j, XAM_SCRATCH_RULE r,\n" );
		jobSql.append( "XAM_SCRATCH_SEQUENCE s WHERE s.SEQUENCE_ID = r.SEQUENCE_ID AND\n" );
		// Parameters bind in the order of the ? placeholders in the text. This call comes before
		// the line holding "s.SEQUENCE_ID = ?", and that is the statement's only placeholder.
		jobSql.addParameters(  ( resolve( "%P_SEQUENCE_ID%" , ESCAPING.NONE  ) ) , Sql.InOutType.IN);
		jobSql.append( "r.jobdef_id = j.jobdef_id AND s.SEQUENCE_ID = ?\n" );
		jobSql.append( "/*AND ROWNUM < 35 AND j.job_action !=\n" );
		jobSql.append( "'kse_create_log_entry'*/ ORDER BY JOBDEF_ID\n" );
		jobSql.finish();
		// stmt_8 lists all rules of the sequence, ordered by RULE_ID. JOBDEF_ID and SEQUENCE_ID
		// are aliased to RULE_JOBDEF_ID and RULE_SEQUENCE_ID so their names differ from the
		// JOBDEF_ID column that stmt_4 exposes.
		Sql ruleSql = newSql();
		ruleSql.setId("stmt_8");
		ruleSql.start();
		ruleSql.append( "SELECT R.RULE_ID, R.CONTEXT_ID, R.DIALOG, R.JOBDEF_ID\n" );
		ruleSql.append( "\"RULE_JOBDEF_ID\", R.RULE_CONDITION, R.IS_DEFAULT, R.IS_INIT,\n" );
		ruleSql.append( "R.RULE_PRIO, R.SEQUENCE_ID \"RULE_SEQUENCE_ID\" FROM\n" );
		ruleSql.addParameters(  ( resolve( "%P_SEQUENCE_ID%" , ESCAPING.NONE  ) ) , Sql.InOutType.IN);
		ruleSql.append( "XAM_SCRATCH_RULE r WHERE r.SEQUENCE_ID = ?\n" );
		ruleSql.append( "ORDER BY RULE_ID\n" );
		ruleSql.finish();
	}

	protected void dialogSection() {
		// Check annotations. The role annotation 
		// is used for authorization purpose.		
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String role = getRole();
		  
		    log4j.info("Current role: " + getRole());

			log4j.info("Required roles: " + iAuthRoles);
											
			if (role == null || role.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");	
			}
			else if ( ! (","+iAuthRoles+",").contains(","+role+",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}			
		}
		iLanguageIdx = getLanguageIdx(cLanguages);
		// Writes the diag root element. Its attributes come from resolved variables, and each
		// attribute value is opened and closed by the surrounding literal quote fragments, so the
		// print order matters.
		print( "<diag revision=\"" );
		print( "$Revision: 1.3 $" );
		print( "\" klantlogo=\"" );
		print( ( resolve( "%COMM_LOGO%" ) ) );
		print( "\" id=\"" );
		print( ( resolve( "%UCDDID%" ) ) );
		print( "\" css=\"" );
		// The inner resolve picks the name of the outer variable: if cmode is "PRINT", the css
		// attribute gets the value of %PRINT_CSS%.
		print( ( resolve( "%" + ( resolve( "%cmode%" ) ) + "_CSS%" ) ) );
		print( "\" user=\"" );
		print( ( resolve( "%cusername%" ) ) );
		print( "\" name=\"" );
		print( "Sequencer - GUI" );
		print( "\" base=\"" );
		print( ( resolve( "%DD_PUB_BASE_URL%" ) ) );
		print( "/" );
		print( "\" sub_base=\"" );
		print( ( resolve( "%DD_SUB_NAME%" ) ) );
		print( "\">" );
		print( "<attrset>" );
		// Emits the sequence id as a hidden field named P_SEQUENCE_ID, the same name that
		// submitSection resolves for every statement it runs.
		print( "<attr fieldtype=\"hidden\" id=\"P_SEQUENCE_ID\">" );
		print( "<content>" );
		print( ( resolve( "%P_SEQUENCE_ID%" ) ) );
		print( "</content>" );
		print( "</attr>" );
		print( "</attrset>" );
		print( "<attrset>" );
		// The MY_FLOW attribute holds all job elements, then all rule elements, then a content
		// element naming the GUI page; submitSection loops over this same id.
		print( "<attr fieldtype=\"flow\" id=\"MY_FLOW\">" );
		{
			// Loops over the rows of stmt_4. Inside the loop each %NAME% resolves against the
			// current row, so the names must match the column aliases of that statement. Every job
			// element carries all twenty PARAM attributes, even when they are empty.
			Loop jobLoop = newLoop();
			jobLoop.setOver("stmt_4");
			jobLoop.start();
			while( jobLoop.isTrue    ()) {
				print( "<job JOBDEF_ID=\"" );
				print( ( resolve( "%JOBDEF_ID%" ) ) );
				print( "\" JOB_NAME=\"" );
				print( ( resolve( "%JOB_NAME%" ) ) );
				print( "\" JOB_ACTION=\"" );
				print( ( resolve( "%JOB_ACTION%" ) ) );
				print( "\" JOBDEF_XPOS=\"" );
				print( ( resolve( "%JOBDEF_XPOS%" ) ) );
				print( "\" JOBDEF_YPOS=\"" );
				print( ( resolve( "%JOBDEF_YPOS%" ) ) );
				print( "\" PARAM_1=\"" );
				print( ( resolve( "%PARAM_1%" ) ) );
				print( "\" PARAM_2=\"" );
				print( ( resolve( "%PARAM_2%" ) ) );
				print( "\" PARAM_3=\"" );
				print( ( resolve( "%PARAM_3%" ) ) );
				print( "\" PARAM_4=\"" );
				print( ( resolve( "%PARAM_4%" ) ) );
				print( "\" PARAM_5=\"" );
				print( ( resolve( "%PARAM_5%" ) ) );
				print( "\" PARAM_6=\"" );
				print( ( resolve( "%PARAM_6%" ) ) );
				print( "\" PARAM_7=\"" );
				print( ( resolve( "%PARAM_7%" ) ) );
				print( "\" PARAM_8=\"" );
				print( ( resolve( "%PARAM_8%" ) ) );
				print( "\" PARAM_9=\"" );
				print( ( resolve( "%PARAM_9%" ) ) );
				print( "\" PARAM_10=\"" );
				print( ( resolve( "%PARAM_10%" ) ) );
				print( "\" PARAM_11=\"" );
				print( ( resolve( "%PARAM_11%" ) ) );
				print( "\" PARAM_12=\"" );
				print( ( resolve( "%PARAM_12%" ) ) );
				print( "\" PARAM_13=\"" );
				print( ( resolve( "%PARAM_13%" ) ) );
				print( "\" PARAM_14=\"" );
				print( ( resolve( "%PARAM_14%" ) ) );
				print( "\" PARAM_15=\"" );
				print( ( resolve( "%PARAM_15%" ) ) );
				print( "\" PARAM_16=\"" );
				print( ( resolve( "%PARAM_16%" ) ) );
				print( "\" PARAM_17=\"" );
				print( ( resolve( "%PARAM_17%" ) ) );
				print( "\" PARAM_18=\"" );
				print( ( resolve( "%PARAM_18%" ) ) );
				print( "\" PARAM_19=\"" );
				print( ( resolve( "%PARAM_19%" ) ) );
				print( "\" PARAM_20=\"" );
				print( ( resolve( "%PARAM_20%" ) ) );
				print( "\">" );
				print( "</job>" );				
			}
			jobLoop.finish();		
		}
		{
			// Loops over the rows of stmt_8 in RULE_ID order. The JOBDEF_ID attribute is filled
			// from the RULE_JOBDEF_ID alias, so a rule points at a job by the same attribute name
			// that the job elements use.
			Loop ruleLoop = newLoop();
			ruleLoop.setOver("stmt_8");
			ruleLoop.start();
			while( ruleLoop.isTrue    ()) {
				print( "<rule RULE_ID=\"" );
				print( ( resolve( "%RULE_ID%" ) ) );
				print( "\" CONTEXT_ID=\"" );
				print( ( resolve( "%CONTEXT_ID%" ) ) );
				print( "\" DIALOG=\"" );
				print( ( resolve( "%DIALOG%" ) ) );
				print( "\" RULE_CONDITION=\"" );
				print( ( resolve( "%RULE_CONDITION%" ) ) );
				print( "\" IS_DEFAULT=\"" );
				print( ( resolve( "%IS_DEFAULT%" ) ) );
				print( "\" IS_INIT=\"" );
				print( ( resolve( "%IS_INIT%" ) ) );
				print( "\" RULE_PRIO=\"" );
				print( ( resolve( "%RULE_PRIO%" ) ) );
				print( "\" JOBDEF_ID=\"" );
				print( ( resolve( "%RULE_JOBDEF_ID%" ) ) );
				print( "\">" );
				print( "</rule>" );				
			}
			ruleLoop.finish();		
		}
		// The content element comes after the job and rule elements and holds the path of the GUI
		// page.
		print( "<content>" );
		print( "sequencergui/sequencergui.html" );
		print( "</content>" );
		print( "</attr>" );
		print( "</attrset>" );
		print( "</diag>" );
	}

	protected void submitSection() {
		// Check annotations. The role annotation 
		// is used for authorization purpose.		
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String role = getRole();
		  
		    log4j.info("Current role: " + getRole());

			log4j.info("Required roles: " + iAuthRoles);
											
			if (role == null || role.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");	
			}
			else if ( ! (","+iAuthRoles+",").contains(","+role+",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}			
		}
		iLanguageIdx = getLanguageIdx(cLanguages);
		// Since the list contains only "sequencergui_save", the comma-wrapped test passes only
		// when the target equals that name exactly. The same test guards each of the steps below.
		if( (","+"sequencergui_save"+",").contains(","+getTarget()+",") ) {
			// Marks every rule of the sequence with DIRTY_FLAG 3 before the flow is replayed; the
			// delete step further down removes rules by this mark.
			Sql updateSql = newSql();
			updateSql.start();
			updateSql.addParameters(  ( resolve( "%P_SEQUENCE_ID%" , ESCAPING.NONE  ) ) , Sql.InOutType.IN);
			updateSql.append( "UPDATE XAM_SCRATCH_RULE SET DIRTY_FLAG = 3 WHERE SEQUENCE_ID = ?\n" );
			updateSql.finish();
		}
		if( (","+"sequencergui_save"+",").contains(","+getTarget()+",") ) {
			// Iterates over the entries posted back under MY_FLOW; inside the loop %MY_FLOW%
			// resolves to the current entry only.
			Loop flowLoop = newLoop();
			flowLoop.setOver("MY_FLOW");
			flowLoop.start();
			while( flowLoop.isTrue    ()) {
				if( (","+"sequencergui_save"+",").contains(","+getTarget()+",") ) {
					Sql flowSql = newSql();
					flowSql.start();
					// The PL/SQL block binds the current flow entry first and the sequence id
					// second, in the order of the two ? placeholders. The fields of val split on
					// '::::' are passed as field 1 as a number, then fields 2, 3 and 6, then
					// fields 4 and 5 as numbers, then field 7; procedure argument order differs
					// from field order. trim(':' from ...) strips leading and trailing colons, so
					// "::abc:" becomes "abc".
					flowSql.append( "DECLARE\n" );
					flowSql.append( "val varchar2(32767);\n" );
					flowSql.append( "BEGIN\n" );
					flowSql.addParameters(  ( resolve( "%MY_FLOW%" , ESCAPING.NONE  ) ) , Sql.InOutType.IN);
					flowSql.append( "val := ?;\n" );
					flowSql.append( "XAM_SCRATCH_JOBDEFADDEDIT(\n" );
					flowSql.addParameters(  ( resolve( "%P_SEQUENCE_ID%" , ESCAPING.NONE  ) ) , Sql.InOutType.IN);
					flowSql.append( "?,\n" );
					flowSql.append( "TO_NUMBER(LIST_ELEMENT(val, 1,'::::')),\n" );
					flowSql.append( "trim(':' from LIST_ELEMENT(val, 2, '::::')),\n" );
					flowSql.append( "trim(':' from LIST_ELEMENT(val, 3, '::::')),\n" );
					flowSql.append( "trim(':' from LIST_ELEMENT(val, 6, '::::')),\n" );
					flowSql.append( "TO_NUMBER(trim(':' from LIST_ELEMENT(val, 4, '::::'))),\n" );
					flowSql.append( "TO_NUMBER(trim(':' from LIST_ELEMENT(val, 5, '::::'))),\n" );
					flowSql.append( "trim(':' from LIST_ELEMENT(val, 7, '::::')) );\n" );
					flowSql.append( "END;\n" );
					flowSql.finish();
				}				
			}
			flowLoop.finish();		
		}
		if( (","+"sequencergui_save"+",").contains(","+getTarget()+",") ) {
			// Runs only after every flow entry is processed. It removes rules of this sequence
			// that still hold flag 3 and have IS_INIT = 0 and IS_DEFAULT = 0, so init and default
			// rules survive even when the flow no longer lists them.
			Sql deleteSql = newSql();
			deleteSql.start();
			deleteSql.append( "DELETE FROM XAM_SCRATCH_RULE\n" );
			deleteSql.append( "WHERE DIRTY_FLAG = 3\n" );
			deleteSql.append( "AND IS_INIT = 0\n" );
			deleteSql.append( "AND IS_DEFAULT = 0\n" );
			deleteSql.addParameters(  ( resolve( "%P_SEQUENCE_ID%" , ESCAPING.NONE  ) ) , Sql.InOutType.IN);
			deleteSql.append( "AND SEQUENCE_ID = ?\n" );
			deleteSql.finish();
		}
		if( (","+"sequencergui_save"+",").contains(","+getTarget()+",") ) {
			// Reloads this dialog for the same sequence and cmode; both values are URL-escaped
			// because they go into the query string.
			Redirect redirect = newRedirect();
			redirect.start();
			redirect.append("cddid=XAMFlowEdit&P_SEQUENCE_ID=" +(resolve( "%P_SEQUENCE_ID%" , ESCAPING.URL ) ) + "&cmode=" + (resolve( "%cmode%" , ESCAPING.URL ) ) +"");
			redirect.finish();
			return;
		}else {
			// Any target other than sequencergui_save skips every database step and ends at
			// endstream.
			Redirect endRedirect = newRedirect();
			endRedirect.start();
			endRedirect.append("cddid=" + "endstream");
			endRedirect.finish();
			return;
		}
	}

	/**
	 * Language codes passed to getLanguageIdx in each section; null comes first, then "nl" and
	 * "en".
	 */
	private static final String[] cLanguages = new String[]{null,
	"nl","en"
};
	private static final String[][] cTranslations = new String[0][];
 }
