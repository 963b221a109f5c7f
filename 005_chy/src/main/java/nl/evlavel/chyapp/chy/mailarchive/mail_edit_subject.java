/*
 * Shows and edits the subject of one archived mail, the xam_email row chosen by P_MESSAGE_ID and
 * by organisation_id equal to P_INSTANCE_ID. loadSection resolves the instance's context, then
 * loads the user's permissions and the current subject. dialogSection renders the subject as
 * editable text only when AUTH_UPDATE is "1" and as a label otherwise, followed by save and cancel
 * buttons. submitSection checks update permission again, writes the new subject on save and always
 * redirects to endstream. Each section first enforces the role annotation set in initialize.
 */
package nl.evlavel.chyapp.chy.mailarchive;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class mail_edit_subject extends Dialog {

	private int		iLanguageIdx;
	private String 	iAuthRoles;

	private static Logger log4j = Log4jUtil.createLogger();

	protected void initialize() {
		 setLegacyMode(false);
		 // Because this annotation is set, the role check at the start of every section is active.
		 // A request with no active role, or with a role other than exactly "user", throws
		 // CheyenneAuthorizationException.
		 setAnnotation ("role","user");
	}

	@Override
	protected void loadSection() {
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

		// check permissions
		Sql sql2 = newSql();
		// No id is set here. The alias P_AUTH_CONTEXT_ID is the name sql1 resolves next, so this
		// query has to finish before sql1 binds its parameters.
		sql2.start();
		sql2.addParameters (resolve ("%P_INSTANCE_ID%", ESCAPING.NONE),Sql.InOutType.IN);
		sql2.append("SELECT context_id P_AUTH_CONTEXT_ID from xam_instance where instance_id = kp_util.sanatizenumber(?)\n");
		sql2.finish();

		// The switch has only a default branch, so every database type runs the same queries.
		switch (getDatabaseType()) {
		default:

		Sql sql1 = newSql();
		sql1.setId("getauth_l");
		sql1.start();
		sql1.append("SELECT\n");
		sql1.append("auth_create,\n");
		sql1.append("auth_read,\n");
		sql1.append("auth_update,\n");
		sql1.append("auth_inactive,\n");
		sql1.append("auth_delete\n");
		// The three parameters bind the three ? of get_permissions in order (user, context,
		// instance), and each one passes through kp_util.sanatizenumber.
		sql1.addParameters (resolve ("%THIS_USER_ID%", ESCAPING.NONE),Sql.InOutType.IN);
		sql1.addParameters (resolve ("%P_AUTH_CONTEXT_ID%", ESCAPING.NONE),Sql.InOutType.IN);
		sql1.addParameters (resolve ("%P_INSTANCE_ID%", ESCAPING.NONE),Sql.InOutType.IN);
		sql1.append("FROM xam_contexts.get_permissions(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), kp_util.sanatizenumber(?))\n");
		sql1.finish();

	
		Sql sql = newSql();
		sql.setId("list");
		sql.start();
		sql.append("SELECT\n");
		sql.append("mail_subject subject\n");
		sql.append("FROM xam_email\n");
		// Matches on message id and on organisation_id = P_INSTANCE_ID. The column is aliased to
		// subject, which dialogSection shows through %SUBJECT%.
		sql.addParameters (resolve ("%P_MESSAGE_ID%", ESCAPING.NONE),Sql.InOutType.IN);
		sql.append("where message_id = ?\n");
		sql.addParameters (resolve ("%P_INSTANCE_ID%", ESCAPING.NONE),Sql.InOutType.IN);
		sql.append("and organisation_id = kp_util.sanatizenumber(?)\n");
		sql.finish();

		break;
		}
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

		print("<diag revision=\"$Revision: 1.3 $\" name=\""+resolve ("%SUBJECT%")+"\" id=\""+resolve ("%cddid%")+"\" debug=\""+resolve ("%DD_DIAG_DEBUG%")+"\" css=\""+resolve ("%%cmode%_CSS%")+"\" user=\""+resolve ("%cusername%")+"\" base=\""+resolve ("%DD_PUB_BASE_URL%")+"/\" sub_base=\""+resolve ("%DD_SUB_NAME%")+"\">");

		// Only the exact string "1" makes the field editable; any other value renders the same
		// SUBJECT attribute as a read-only label.
		if (resolve ("%AUTH_UPDATE%").equals("1")) {
			print("<attrset>");
				// cTranslations[row][iLanguageIdx] uses column 0 for the key, 1 for nl and 2 for
				// en, matching cLanguages. If getLanguageIdx returns the position in that array,
				// "en" gives 2 and the label reads "Subject".
				print("<attr id=\"SUBJECT\" fieldtype=\"text\" label=\""+cTranslations[0][iLanguageIdx]+"\">");
				print("<content>");
				print("" + resolve ("%SUBJECT%")+"");
				print("</content>");
				print("</attr>");
			print("</attrset>");
		} else {
			print("<attrset>");
				print("<attr id=\"SUBJECT\" fieldtype=\"label\" label=\""+cTranslations[0][iLanguageIdx]+"\">");
				print("<content>");
				print("" + resolve ("%SUBJECT%")+"");
				print("</content>");
				print("</attr>");
			print("</attrset>");
		}

		print("<attrset>");
			print("<attr fieldtype=\"submit_button\" id=\"save\" button_label=\""+cTranslations[1][iLanguageIdx]+"\" fspan=\"1\" mode=\""+resolve ("%BUTTON_MODE%")+"\">");
			print("</attr>");
			print("<attr fieldtype=\"hard_url_button\" id=\"cancel\" button_label=\""+cTranslations[2][iLanguageIdx]+"\" fspan=\"1\" mode=\""+resolve ("%BUTTON_MODE%")+"\">");
			print("<content>");
			// The separator is written as &amp; because this text sits inside XML content; the
			// redirect in submitSection uses a plain '&'.
			print("" + resolve ("%DD_URL%")+"=endstream&amp;cmode="+resolve ("%cmode%")+"");
			print("</content>");
			print("</attr>");
		print("</attrset>");
		print("</diag>");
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

		// check permissions
		Sql auth_context = newSql();
		auth_context.start();
		auth_context.addParameters (resolve ("%P_INSTANCE_ID%", ESCAPING.NONE),Sql.InOutType.IN);
		auth_context.append("SELECT context_id P_AUTH_CONTEXT_ID from xam_instance where instance_id = kp_util.sanatizenumber(?)\n");
		auth_context.finish();

		// Context and permission are fetched again within this section, selecting only
		// auth_update. The update below tests the resulting %AUTH_UPDATE%.
		Sql auth = newSql();
		auth.start();
		auth.append("SELECT\n");
		auth.append("auth_update\n");
		auth.addParameters (resolve ("%THIS_USER_ID%", ESCAPING.NONE),Sql.InOutType.IN);
		auth.addParameters (resolve ("%P_AUTH_CONTEXT_ID%", ESCAPING.NONE),Sql.InOutType.IN);
		auth.addParameters (resolve ("%P_INSTANCE_ID%", ESCAPING.NONE),Sql.InOutType.IN);
		auth.append("FROM xam_contexts.get_permissions(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), kp_util.sanatizenumber(?))\n");
		auth.finish();

		// Comma wrapping makes the target match exactly: "save" passes and "saved" does not. The
		// update needs both a submit target and AUTH_UPDATE "1", so cancel or a missing permission
		// skips it.
		if (",save,submit,Submit,".contains("," + getTarget() + ",") && resolve ("%AUTH_UPDATE%").equals("1")) {
			Sql submit = newSql();
			submit.start();
			submit.append("UPDATE xam_email\n");
			submit.addParameters (resolve ("%SUBJECT%", ESCAPING.NONE),Sql.InOutType.IN);
			submit.append("SET mail_subject = ?\n");
			submit.addParameters (resolve ("%P_MESSAGE_ID%", ESCAPING.NONE),Sql.InOutType.IN);
			submit.append("WHERE message_id = ?\n");
			submit.addParameters (resolve ("%P_INSTANCE_ID%", ESCAPING.NONE),Sql.InOutType.IN);
			submit.append("AND organisation_id = kp_util.sanatizenumber(?)\n");
			submit.finish();
		}

		// Runs whether or not the update happened. It returns to endstream with the current cmode
		// URL-escaped.
		Redirect submit_redir = newRedirect();
		submit_redir.start();
		submit_redir.append("cddid=endstream&cmode=" + resolve("%cmode%", ESCAPING.URL) + "");
		submit_redir.finish();
	}

	/**
	 * Index 0 is null so each language code lines up with its column in cTranslations, after the
	 * key column.
	 */
	private static final String [] cLanguages = { null,"nl","en"};
	private static final String [][] cTranslations = {
	{ //0
	/*key*/ "MailSubject.lbl",
	/*nl*/ "Onderwerp",
	/*en*/ "Subject"
	},
	{ //1
	/*key*/ "Save.cmd",
	/*nl*/ "Opslaan",
	/*en*/ "Save"
	},
	{ //2
	/*key*/ "Cancel.cmd",
	/*nl*/ "Annuleer",
	/*en*/ "Cancel"
	}
	};

}
