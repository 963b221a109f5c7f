/*
 * Serves only the html body of one archived e-mail, as the content of the frame that mail_view
 * shows. loadSection counts the messages with the given stripped id in the given instance that the
 * current user may read. It reads the stored html file only when that count is exactly one and the
 * id has no ".." segment. dialogSection prints whatever body_html_content holds inside an html
 * content element. Each section first runs the same comma-wrapped role check and sets the language
 * index.
 */
package nl.evlavel.chyapp.chy.mailarchive;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.evlavel.cheyenne.engine.components.Textfile;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class mail_view_html extends Dialog {

	/**
	 * The "user" annotation is the role list every section checks.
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
		// Wrapping the list and the role in commas lets only whole entries match, e.g. ",user,"
		// inside ",user,admin,".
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

		// the message only for a user who may read the instance it belongs to
		{
			Sql _sql;
			_sql = newSql();
			_sql.start();
			// The three parameters fill the question marks in order: user id for
			// get_read_permission, then the message id, then the instance id.
			_sql.addParameters(resolve("%THIS_USER_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
			_sql.addParameters(resolve("%P_MESSAGE_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
			_sql.addParameters(resolve("%P_INSTANCE_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
			_sql.append("SELECT count(*) MESSAGE_READABLE FROM xam_email e JOIN xam_instance i ON i.instance_id = e.organisation_id\n");
			_sql.append("WHERE xam_contexts.get_read_permission(kp_util.sanatizenumber(?), i.context_id, i.instance_id) = 1\n");
			// The stored id is stripped of < and > before the comparison, so P_MESSAGE_ID must be
			// the stripped form mail_view passes, e.g. "abc@host" for "<abc@host>".
			_sql.append("AND replace(replace(e.message_id,'<',''),'>','') = ? AND e.organisation_id = kp_util.sanatizenumber(?)\n");
			_sql.finish();
		}
		// read the stored html body of the message
		if(resolve("%MESSAGE_READABLE%").equals("1") && isPlainFileName(resolve("%P_MESSAGE_ID%",Dialog.ESCAPING.NONE))){
		{
			Textfile _f;
			_f = newTextfile();
			_f.setId("body_html");
			// The file name is the id plus "_html", e.g. "abc@host_html".
			_f.setFilename(""+resolve("%P_MESSAGE_ID%",Dialog.ESCAPING.NONE)+"_html");
			_f.start();
			_f.finish();
		}
		{
			Loop _loop;
			_loop = newLoop();
			_loop.setOver("body_html");
			_loop.start();
			// Each non-empty CONTENT overwrites body_html_content, so the last non-empty value is
			// kept.
			while(_loop.isTrue()){
				if(!resolve("%CONTENT%").equals("")){
				  {
					Assign a;
					a = newAssign();
					a.start();
					a.assign("body_html_content", ""+resolve("%CONTENT%",Dialog.ESCAPING.NONE)+"");
					a.finish();
				  }}
			}
			_loop.finish();
		}
		}
	}

	/**
	 * Same check as in mail_view: any slash- or backslash-separated segment equal to ".." gives
	 * false, and null gives false.
	 */
	private static boolean isPlainFileName(String aName) {
		if(aName == null) return false;
		for(String lPart : aName.split("[/\\\\]", -1)){
			if(lPart.equals("..")) return false;
		}
		return true;
	}


	//dialog gedeelte
	protected void dialogSection()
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




		print("<diag revision=\"$Revision: 1.1 $\" name=\"" + resolve("%SUBJECT%") + "\" id=\"" + resolve("%cddid%") + "\"" +
			" debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\"" +
			" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
			print("<content type=\"html\">");
			// The body is printed as resolved, inside an element marked as html content.
			print("" + resolve("%body_html_content%") + "");
			print("</content>");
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
