/*
 * Looks up organisations for an e-mail address or a search text and lists their ids and names.
 * loadSection can run a "list" query in up to two of three steps, starting with a case-insensitive
 * match on the whole address. When no SEARCH and no ORG_ID is given, it then sets SEARCH from
 * domain_from_email. A non-empty SEARCH then runs the free search over five organisation fields,
 * again under the id "list", with at most ten rows. dialogSection prints the "list" rows as
 * organisation elements, and every section first runs the same role check.
 */
package nl.evlavel.chyapp.chy.mailarchive;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class mailforward_org extends Dialog {

	/**
	 * The "user" annotation is the role list each section checks.
	 */
	protected void initialize() {
		// indicate that this class contains no legacy code
		setLegacyMode(false);
			
		  // authorisatie...
	  	  setAnnotation("role", "user");
	}

	protected void loadSection() {
		// check the role required for this dialogue
		String lAuthRoles;
		lAuthRoles = getAnnotation("role");
		// Only whole entries of the comma-separated list match, because both sides are wrapped in
		// commas.
		if(lAuthRoles != null){
		String lRole  = getRole();
		logger.info("Current role: " + getRole());
		logger.info("Required roles: " + lAuthRoles);
		if(lRole == null || lRole.equals("")){
		throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
		}		if(!("," + lAuthRoles + ",").contains("," + lRole + ",")){
		  throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		}
		}
		mUserLanguageIdx = getLanguageIdx(LANGS);

		// organisations with exactly this e-mail address
		if(!resolve("%EMAIL%").equals("") && resolve("%SEARCH%").equals("")) {
			Sql _sql;
			_sql = newSql();
			_sql.setId("list");
			_sql.start();
			_sql.append("select instance_id org_id, org_name\n");
			_sql.append("from bp_org_vw\n");
			_sql.addParameters(resolve("%EMAIL%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
			_sql.append("where org_email ilike ?\n");
			_sql.append("order by upper(org_name)\n");
			_sql.finish();
		}
		// no organisation chosen: search on the domain of the e-mail address
		if(!resolve("%EMAIL%").equals("") && resolve("%SEARCH%").equals("") && resolve("%ORG_ID%").equals("")) {
			{
				Sql _sql;
				_sql = newSql();
				_sql.start();
				_sql.addParameters(resolve("%EMAIL%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
				_sql.append("select domain_from_email(?) RES\n");
				_sql.finish();
			}
			{
				Assign a;
				a = newAssign();
				a.start();
				// This assignment must come before the next if, which reads SEARCH again and so
				// runs the free search in the same call.
				a.assign("SEARCH", ""+resolve("%RES%",Dialog.ESCAPING.NONE)+"");
				a.finish();
			}
		}
		// free search over several organisation fields
		if(!resolve("%SEARCH%").equals("")) {
			Sql _sql;
			_sql = newSql();
			_sql.setId("list");
			_sql.start();
			_sql.append("select instance_id org_id, org_name\n");
			_sql.append("from bp_org_vw\n");
			// Each ilike needs its own parameter, added just before its question mark, so all five
			// bind the same SEARCH value in order.
			_sql.addParameters(resolve("%SEARCH%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
			// '%'||?||'%' matches the text anywhere in the field, ignoring case: "abc" matches
			// "xABCx".
			_sql.append("where org_email ilike '%'||?||'%'\n");
			_sql.addParameters(resolve("%SEARCH%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
			_sql.append("or org_name ilike '%'||?||'%'\n");
			_sql.addParameters(resolve("%SEARCH%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
			_sql.append("or org_klnr ilike '%'||?||'%'\n");
			_sql.addParameters(resolve("%SEARCH%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
			_sql.append("or org_web ilike '%'||?||'%'\n");
			_sql.addParameters(resolve("%SEARCH%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
			_sql.append("or org_kvk ilike '%'||?||'%'\n");
			_sql.append("order by upper(org_name)\n");
			// At most ten organisations, ordered by name ignoring case.
			_sql.append("limit 10\n");
			_sql.finish();
		}
	}

	//dialog gedeelte
	protected void dialogSection()
	{
		// check the role required for this dialogue
		String lAuthRoles;
		// dialogSection prints the organisation list after the same role check as loadSection.
		lAuthRoles = getAnnotation("role");
		if(lAuthRoles != null){
		String lRole  = getRole();
		logger.info("Current role: " + getRole());
		logger.info("Required roles: " + lAuthRoles);
		if(lRole == null || lRole.equals("")){
		throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
		}		if(!("," + lAuthRoles + ",").contains("," + lRole + ",")){
		  throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		}
		}
		mUserLanguageIdx = getLanguageIdx(LANGS);



		print("<diag revision=\"$Revision: 1.1 $\" name=\"" + resolve("%TXNT_NAME%") + "\" id=\"" + resolve("%cddid%") + "\"" +
			" debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\"" +
			" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
			print("<organisations>");
			// These are the only conditions under which loadSection can have run a "list" query;
			// otherwise the organisations element stays empty.
			if(!resolve("%EMAIL%").equals("") || !resolve("%SEARCH%").equals("")){
			{
				Loop _loop;
				_loop = newLoop();
				_loop.setOver("list");
				_loop.start();
				while(_loop.isTrue())
				{
					print("<organisation>");
					print("<org_id>");
					// ORG_ID and ORG_NAME resolve from the current row, through the org_id and
					// org_name aliases that both list queries use.
					print("" + resolve("%ORG_ID%") + "");
					print("</org_id>");
					print("<org_name>");
					print("" + resolve("%ORG_NAME%") + "");
					print("</org_name>");
					print("</organisation>");
				}
				_loop.finish();
			}
			}
			print("</organisations>");
		print("</diag>");

	}

	protected void submitSection()
	{
		// check the role required for this dialogue
		String lAuthRoles;
		lAuthRoles = getAnnotation("role");
		if(lAuthRoles != null){
		String lRole  = getRole();
		logger.info("Current role: " + getRole());
		logger.info("Required roles: " + lAuthRoles);
		if(lRole == null || lRole.equals("")){
		throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
		}		if(!("," + lAuthRoles + ",").contains("," + lRole + ",")){
		  throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		}
		}
		mUserLanguageIdx = getLanguageIdx(LANGS);

	}

	/**
	 * TRANSLATIONS has no rows, so this dialogue prints no translated labels.
	 */
	final private static String[] LANGS = {null, "nl", "en"};
	final private static String[][] TRANSLATIONS = {
	};

	private static Logger logger = Log4jUtil.createLogger();
	private int mUserLanguageIdx;

}
