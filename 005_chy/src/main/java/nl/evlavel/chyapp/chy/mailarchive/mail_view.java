/*
 * Builds the read-only view of one archived e-mail for an instance. loadSection runs the lookups
 * and file reads whose columns and assigned values dialogSection later resolves by name. The
 * instance's context id feeds the permission query, and its AUTH_READ flag gates the message
 * query. That query's stripped message id names the stored body files, and the attachment rows
 * feed the attachment list. dialogSection then prints the dialogue XML, showing either the plain
 * text body or a frame that calls mail_view_html for the html body. Each section first runs the
 * same role check and sets the language index used for labels.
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

public class mail_view extends Dialog {

	/**
	 * The "user" annotation is the role list that the check at the top of every section reads.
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
		// The annotation is a comma-separated role list, and wrapping both sides in commas makes
		// only whole entries match. With roles "user,admin", the text ",user,admin," contains
		// ",user," but not ",use,". A null or empty current role is rejected before that test.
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
		// mUserLanguageIdx selects the TRANSLATIONS column used for labels, and LANGS lists the
		// languages at the same column positions.
		mUserLanguageIdx = getLanguageIdx(LANGS);

	{
		Sql _sql;
		_sql = newSql();
		_sql.start();
		_sql.addParameters(resolve("%P_INSTANCE_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
		// The alias P_AUTH_CONTEXT_ID is the name the permission query below resolves, so this
		// lookup has to run before it.
		_sql.append("SELECT context_id P_AUTH_CONTEXT_ID from xam_instance where instance_id = kp_util.sanatizenumber(?)\n");
		_sql.finish();
		// The switch has only a default branch, so the permission query is the same for every
		// database type.
		switch(getDatabaseType()){
		default:
			{
				// permissions of the current user on this instance
				Sql authSql = newSql();
				authSql.setId("getauth_l");
				authSql.start();
				authSql.append("SELECT\n");
				authSql.append("auth_create,\n");
				authSql.append("auth_read,\n");
				authSql.append("auth_update,\n");
				authSql.append("auth_inactive,\n");
				authSql.append("auth_delete\n");
				// Parameters are bound in the order of the question marks: user id, context id,
				// instance id. The returned auth_* columns are what the later %AUTH_READ% and
				// %AUTH_UPDATE% checks resolve.
				authSql.addParameters(resolve("%THIS_USER_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
				authSql.addParameters(resolve("%P_AUTH_CONTEXT_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
				authSql.addParameters(resolve("%P_INSTANCE_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
				authSql.append("FROM xam_contexts.get_permissions(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), kp_util.sanatizenumber(?))\n");
				authSql.finish();

			}
		}
	}

		// the message only for a user who may read the instance it belongs to
		if(resolve("%AUTH_READ%").equals("1")){
				{
				Sql _sql;
				_sql = newSql();
				_sql.setId("list");
				_sql.start();
				_sql.append("SELECT\n");
				_sql.append("kp_util.urlencode(message_id) message_id,\n");
				// The message id comes back url-encoded, stripped of its angle brackets, and
				// stripped then url-encoded. For a stored "<abc@host>" the stripped form is
				// "abc@host", which names the body files and goes into the frame URL for
				// mail_view_html.
				_sql.append("replace(replace(message_id,'<',''),'>','') safe_message_id,\n");
				_sql.append("kp_util.urlencode(replace(replace(message_id,'<',''),'>','')) safe_message_id_urlencoded,\n");
				_sql.append("mail_subject subject,\n");
				_sql.append("senton create_date,\n");
				_sql.append("to_char(senton, 'dd-mm-yyyy hh24:mi') create_date_f,\n");
				_sql.append("mail_to receiver,\n");
				_sql.append("mail_cc cc,\n");
				_sql.append("mail_bcc bcc,\n");
				_sql.append("mail_from sender,\n");
				// countall repeats, on every row, the total number of rows the query returns.
				_sql.append("COUNT (*) OVER () countall\n");
				_sql.append("FROM xam_email\n");
				// P_MESSAGE_ID is compared to message_id unchanged, while P_INSTANCE_ID is matched
				// against organisation_id after sanatizenumber.
				_sql.addParameters(resolve("%P_MESSAGE_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
				_sql.append("where message_id = ?\n");
				_sql.addParameters(resolve("%P_INSTANCE_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
				_sql.append("and organisation_id = kp_util.sanatizenumber(?)\n");
				_sql.finish();
				}

		// read the stored text and html bodies of the message
		if(isPlainFileName(resolve("%SAFE_MESSAGE_ID%",Dialog.ESCAPING.NONE))){
		{
			Textfile _f;
			_f = newTextfile();
			_f.setId("body_txt");
			// File names are the stripped id plus a suffix, e.g. "abc@host_txt" here and
			// "abc@host_html" below.
			_f.setFilename(""+resolve("%SAFE_MESSAGE_ID%",Dialog.ESCAPING.NONE)+"_txt");
			_f.start();
			_f.finish();
		}
		{
			Textfile _f;
			_f = newTextfile();
			_f.setId("body_html");
			_f.setFilename(""+resolve("%SAFE_MESSAGE_ID%",Dialog.ESCAPING.NONE)+"_html");
			_f.start();
			_f.finish();
		}
		{
			Loop _loop;
			_loop = newLoop();
			_loop.setOver("body_txt");
			_loop.start();
			// Each non-empty CONTENT overwrites body_txt_content, so of several non-empty values
			// the last one is kept, and empty ones are skipped.
			while(_loop.isTrue()){
				if(!resolve("%CONTENT%").equals("")){
				  {
					Assign a;
					a = newAssign();
					a.start();
					a.assign("body_txt_content", ""+resolve("%CONTENT%",Dialog.ESCAPING.NONE)+"");
					a.finish();
				  }}
			}
			_loop.finish();
		}
		{
			Loop _loop;
			_loop = newLoop();
			_loop.setOver("body_html");
			_loop.start();
			// Same as for the text body; a non-empty body_html_content later makes dialogSection
			// show the frame instead of the text block.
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
		// attachments of the message, last version of each document
		{
			Sql _sql;
			_sql = newSql();
			_sql.setId("attachment");
			_sql.start();
			_sql.append("select\n");
			_sql.append("d.*,\n");
			// nvl turns a missing file name into an empty string, which dialogSection uses to skip
			// the row.
			_sql.append("nvl(gd.name,'')	doc_name,\n");
			_sql.append("gd.contenttype,\n");
			_sql.append("gd.title DOC_TITLE,\n");
			_sql.append("xam_documents.strip_filename(gd.name) file_ext,\n");
			// This parameter is added here because its question mark is the first one in the
			// statement. doc_path is the docstore base followed by the file name, url-encoded as
			// one value.
			_sql.addParameters(resolve("%DOCSTORE_BASE%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
			_sql.append("kp_util.urlencode(? || gd.name) doc_path\n");
			_sql.append("from xam_email_doc a\n");
			_sql.append("join xam_document d on d.doc_id = a.doc_id\n");
			// Each document is joined only to the version number that getlastversion returns for
			// it.
			_sql.append("join xam_doc_version dv on dv.doc_id = d.doc_id and dv.version_nr = xam_documents.getlastversion(d.doc_id)\n");	
			_sql.append("join gen_document gd on gd.doc_id = dv.doc_file_id\n");
			_sql.addParameters(resolve("%P_MESSAGE_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
			_sql.append("where a.message_id = ? and d.deleted = 0\n");
			_sql.addParameters(resolve("%P_INSTANCE_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
			// The exists clause ties the attachments to a message of this instance; documents
			// whose deleted flag is not 0 are left out.
			_sql.append("and exists (select 1 from xam_email e where e.message_id = a.message_id and e.organisation_id = kp_util.sanatizenumber(?))\n");
			_sql.finish();
		}
		}

	}


	//dialog gedeelte
	protected void dialogSection()
	{
		// check the role required for this dialogue
		String lAuthRoles;
		// dialogSection prints the dialogue XML from the values loaded in loadSection, after the
		// same comma-wrapped role check.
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




		// The dialogue name is the subject column of the message query.
		print("<diag revision=\"$Revision: 1.3 $\" name=\"" + resolve("%SUBJECT%") + "\" id=\"" + resolve("%cddid%") + "\"" +
			" debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\"" +
			" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
		// edit control only with update rights
		if(resolve("%AUTH_UPDATE%").equals("1")){
			print("<controls>");
			// The edit link passes MESSAGE_ID, the url-encoded column, together with P_TYPE and
			// P_INSTANCE_ID. "&amp;" is the XML form of "&" inside the attribute.
			print("<item class=\"icon-pencil\" tooltip=\"" + TRANSLATIONS[0][mUserLanguageIdx]  + "\" detailscall=\""+resolve("%DD_URL%")+"=mailarchive.mail_edit_subject&amp;P_MESSAGE_ID="+resolve("%MESSAGE_ID%")+"&amp;P_TYPE="+resolve("%P_TYPE%")+"&amp;P_INSTANCE_ID="+resolve("%P_INSTANCE_ID%")+"\" target=\"kpwindowoverlay\">");
			print("</item>");
			print("</controls>");
		}
			print("<attrset>");
			print("<attr fieldtype=\"table_list\" class=\"messages\" width=\"100%\">");
			print("<item value=\"subject\">");
			print("<label>");
			// Rows are picked by number and columns by mUserLanguageIdx. For example, row 1 with
			// index 2 (the position of "en" in LANGS) gives "Sender".
			print("" + TRANSLATIONS[1][mUserLanguageIdx]  + "");
			print("</label>");
			print("<label colspan=\"2\">");
			print("" + resolve("%sender%") + "");
			print("</label>");		print("</item>");
			print("<item value=\"sender\">");
			print("<label>");
			print("" + TRANSLATIONS[2][mUserLanguageIdx]  + "");
			print("</label>");
			print("<label colspan=\"2\">");
			print("" + resolve("%receiver%") + "");
			print("</label>");		print("</item>");
			print("<item value=\"cc\">");
			print("<label>");
			// The CC and BCC labels are fixed text, not looked up in TRANSLATIONS.
			print("" + "CC" + "");
			print("</label>");
			print("<label colspan=\"2\">");
			print("" + resolve("%cc%") + "");
			print("</label>");		print("</item>");
			print("<item value=\"bcc\">");
			print("<label>");
			print("" + "BCC" + "");
			print("</label>");
			print("<label colspan=\"2\">");
			print("" + resolve("%bcc%") + "");
			print("</label>");		print("</item>");
			print("<item value=\"date\">");
			print("<label>");
			print("" + TRANSLATIONS[3][mUserLanguageIdx]  + "");
			print("</label>");
			print("<label colspan=\"2\">");
			print("" + resolve("%create_date_f%") + "");
			print("</label>");		print("</item>");
			print("</attr>");
			print("</attrset>");
			print("<attrset>");
			print("<attr fieldtype=\"table_list\" width=\"100%\">");
				{
					Loop _loop;
					_loop = newLoop();
					_loop.setOver("attachment");
					_loop.start();
					while(_loop.isTrue())
					{
						// Rows with an empty DOC_NAME, as produced by the nvl in the attachment
						// query, print nothing.
						if(!resolve("%DOC_NAME%").equals("")){
							print("<item value=\"" + resolve("%DOC_ID%") +"\">");
							print("<label detailscall=\"jsp/callDocstore.jsp?url=" + resolve("%DOC_PATH%") + "&amp;P_DOC_ID=" + resolve("%DOC_ID%") + "&amp;downloadAs=" + resolve("%DOC_TITLE%") + "\" target=\"_new\">");
							print("" + resolve("%DOC_TITLE%") + "");				
							print("</label>");
							// The icon label repeats the title's docstore call, and a FILE_EXT of
							// "pdf" gives the class "icon-file icon-pdf".
							print("<label width=\"16px\" linkclass=\"icon-file icon-" + resolve("%FILE_EXT%") + "\" detailscall=\"jsp/callDocstore.jsp?url=" + resolve("%DOC_PATH%") + "&amp;P_DOC_ID=" + resolve("%DOC_ID%") + "&amp;downloadAs=" + resolve("%DOC_TITLE%") + "\" target=\"_new\" tooltip=\"" + resolve("%DOC_TITLE%") + "\">");
							print("</label>");
							print("</item>");
						}
					}
					_loop.finish();
				}
			print("</attr>");
			print("</attrset>");
			print("<attrset>");
			// plain text body unless there is an html body
			if(resolve("%body_html_content%").equals("")){
				print("<attr fieldtype=\"plain\" class=\"greyed\" width=\"100%\">");
				print("<pre>");
				print("" + resolve("%body_txt_content%") + "");
				print("</pre>");
				print("</attr>");
			}else{
				print("<attr fieldtype=\"frame\" class=\"greyed\" id=\"body\" width=\"100%\" height=\"300px\" scrolling=\"yes\">");
				print("<content>");
				print("" + resolve("%DD_URL%") + "=mailarchive.mail_view_html&amp;P_MESSAGE_ID=" + resolve("%SAFE_MESSAGE_ID_URLENCODED%") + "&amp;cmode=plain&amp;P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%") + "");
				print("</content>");
				print("</attr>");
			}
			print("</attrset>");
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
	 * Splits on slash and backslash, with limit -1 so trailing empty segments are kept. Only a
	 * segment exactly equal to ".." fails: "a/../b" gives false, "a..b" gives true, and null gives
	 * false.
	 */
	private static boolean isPlainFileName(String aName) {
		if(aName == null) return false;
		for(String lPart : aName.split("[/\\\\]", -1)){
			if(lPart.equals("..")) return false;
		}
		return true;
	}

	/**
	 * Positions match TRANSLATIONS columns: column 0 holds the key, 1 the Dutch text and 2 the
	 * English text.
	 */
	final private static String[] LANGS = {null, "nl", "en"};
	final private static String[][] TRANSLATIONS = {
	/*00*/ {"Edit.cmd", "Wijzig", "Edit"},
	/*01*/ {"MailSender.lbl", "Afzender", "Sender"},
	/*02*/ {"MailReceiver.lbl", "Ontvanger", "Receiver"},
	/*03*/ {"MailDate.lbl", "Datum", "Date"},
	};

	/**
	 * Logs the current and required roles on every role check.
	 */
	private static Logger logger = Log4jUtil.createLogger();
	private int mUserLanguageIdx;

}
