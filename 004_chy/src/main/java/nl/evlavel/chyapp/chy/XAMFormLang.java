/*
 * Shows and saves the per-language name and description of one form. loadSection reads the
 * language list into result set "lang" and, for each language, the form's text into a result set
 * named "<LANG>_form". dialogSection prints an XML dialog with one row of input fields per
 * language, and it reads those result sets by the same ids. submitSection saves each language's
 * fields, turns the stored-function result into a target of the form "RES_<n>", and redirects with
 * a message. All three sections first run the same role check and then choose the translation
 * column.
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

/**
 * Dialog whose three sections each repeat the role check and recompute the language index before
 * doing their own work.
 */
public class XAMFormLang extends Dialog {

	/**
	 * Column index into cTranslations, taken from the position of the current language in
	 * cLanguages.
	 */
	private int iLanguageIdx;
	/**
	 * Comma-separated role list read from the "role" annotation. When the annotation is null, no
	 * role check takes place.
	 */
	private String iAuthRoles;
	private static Logger log4j = Log4jUtil.createLogger(  );

	protected void initialize() {
		this.setLegacyMode(false);

	}

	protected void loadSection() {

		iAuthRoles = getAnnotation( "role"  );

		// The list and the role are both wrapped in commas, so only whole entries match. For
		// example, ",admin,editor," contains ",editor," but not ",edit,".
		if( iAuthRoles != null  ) {

			String lRole = getRole(  );

			log4j.info( "Current role: " + getRole(  ) );
			log4j.info( "Required roles: " + iAuthRoles   );

			// A missing or empty role is rejected first. Otherwise an empty role would match any
			// list that holds an empty entry, such as "a,,b".
			if(   lRole == null
			   || lRole.equals( ""  ) ) {
				throw new CheyenneAuthorizationException(
					"Unauthorized for this dialogue. "
					+ "No active role found..."
				);
			}

			if( !( "," + iAuthRoles + "," ).contains( "," + lRole + "," ) ) {
				throw new CheyenneAuthorizationException(
					"Unauthorized for this dialogue"
				);
			}

		}

		// The index picks the column of cTranslations; its three columns line up with the three
		// entries of cLanguages.
		iLanguageIdx = getLanguageIdx( cLanguages );

		// Copies LOCK_LIB and EXTERNAL_USERMANAGEMENT into LOCK_LIB and LOCK_USERMANAGEMENT, with
		// "true" set as the default.
		Assign lAssign1 = newAssign(  );
		lAssign1.setDefault( "true"   );
		lAssign1.start(  );
		lAssign1.assign( "LOCK_LIB", "" + resolve( "%LOCK_LIB%" , ESCAPING.NONE  ) + "");
		lAssign1.assign( "LOCK_USERMANAGEMENT", "" + resolve( "%EXTERNAL_USERMANAGEMENT%" , ESCAPING.NONE  ) + "");
		lAssign1.finish(  );

		Assign lAssign2 = newAssign(  );
		// P_FORM_ID is assigned in flash scope; both the queries and the redirects use it.
		lAssign2.setScope( "flash"   );
		lAssign2.start(  );
		lAssign2.assign( "P_FORM_ID", "" + resolve( "%P_FORM_ID%" , ESCAPING.NONE  ) + "");
		lAssign2.finish(  );

		// Stores the language codes in ascending order under id "lang". Both loops in
		// dialogSection iterate over this set.
		Sql lSql3 = newSql(  );
		lSql3.setId( "lang"  );
		lSql3.start(  );

		lSql3.append(
			"select lang from xam_language order by 1\n" 
		);

		lSql3.finish(  );

		Loop lLoop5 = newLoop(  );
		lLoop5.setOver( "lang"  );
		lLoop5.start(  );

		// For each language, for example "nl", runs a query whose result set id is "nl_form".
		while (  lLoop5.isTrue(  ) ) {

			Sql lSql4 = newSql(  );
			lSql4.setId( "" + resolve( "%LANG%" , ESCAPING.NONE  ) + "_form");
			lSql4.start(  );

			lSql4.append(
				"select\n" 
			);

			// nvl falls back to the base xam_form text when the outer join finds no translation
			// row for this language.
			lSql4.append(
				"nvl(fl.form_name, f.form_name) \"form_name\",\n" 
			);

			lSql4.append(
				"nvl(fl.form_description, f.form_description) \"form_description\"\n" 
			);

			lSql4.append(
				"from xam_form f\n" 
			);

			// Parameters are bound in the order they are added, so they must match the order of
			// the ? marks: the language first, then the form id.
			lSql4.addParameters( 
				resolve( "%LANG%" , ESCAPING.NONE  ) 
				, Sql.InOutType.IN 
			);

			lSql4.append(
				"left outer join xam_form_lang fl on fl.form_id = f.form_id and lang = ?\n" 
			);

			lSql4.addParameters( 
				resolve( "%P_FORM_ID%" , ESCAPING.NONE  ) 
				, Sql.InOutType.IN 
			);

			lSql4.append(
				"where f.form_id = kp_util.sanatizenumber(?)\n" 
			);

			lSql4.finish(  );


		}
		lLoop5.finish(  );

	}

	protected void dialogSection() {

		iAuthRoles = getAnnotation( "role"  );

		if( iAuthRoles != null  ) {

			String lRole = getRole(  );

			log4j.info( "Current role: " + getRole(  ) );
			log4j.info( "Required roles: " + iAuthRoles   );

			if(   lRole == null
			   || lRole.equals( ""  ) ) {
				throw new CheyenneAuthorizationException(
					"Unauthorized for this dialogue. "
					+ "No active role found..."
				);
			}

			if( !( "," + iAuthRoles + "," ).contains( "," + lRole + "," ) ) {
				throw new CheyenneAuthorizationException(
					"Unauthorized for this dialogue"
				);
			}

		}

		iLanguageIdx = getLanguageIdx( cLanguages );

		// Dialog header. Each value is printed between two separate quote prints.
		print( "<diag revision=\"$Revision: 1.1 $\" name="   );
		print( "\""   );
		print( "" + cTranslations[0][iLanguageIdx] +"");
		print( "\" klantlogo="   );
		print( "\""   );
		print( resolve( "%COMM_LOGO%" )  );
		print( "\" id="   );
		print( "\""   );
		print( resolve( "%cddid%" )  );
		print( "\" css="   );
		print( "\""   );
		// Nested resolve: if cmode resolves to "X", the variable "%X_CSS%" is resolved.
		print( resolve( "%" + resolve( "%cmode%" )  + "_CSS%" )  );
		print( "\" user="   );
		print( "\""   );
		print( resolve( "%cusername%" )  );
		print( "\" base="   );
		print( "\""   );
		print( resolve( "%DD_PUB_BASE_URL%" )  );
		print( "/\" sub_base="   );
		print( "\""   );
		print( resolve( "%DD_SUB_NAME%" )  );
		print( "\">"   );

		print( "<attrset>"   );

		// The save button's id "save" becomes the target that submitSection tests for.
		print( "<attr fieldtype="   );
		print( "\""   );
		print( "submit_button" );
		print( "\" id="   );
		print( "\""   );
		print( "save" );
		print( "\" button_label="   );
		print( "\""   );
		print( "" + cTranslations[1][iLanguageIdx] +"");
		print( "\" fspan="   );
		print( "\""   );
		print( "1" );
		print( "\" mode="   );
		print( "\""   );
		print( "bottom" );
		print( "\">"   );

		print( "</attr>"   );

		// The back button links to the XAMFormOverview dialog through DD_URL.
		print( "<attr fieldtype="   );
		print( "\""   );
		print( "hard_url_button" );
		print( "\" id="   );
		print( "\""   );
		print( "back" );
		print( "\" button_label="   );
		print( "\""   );
		print( "" + cTranslations[2][iLanguageIdx] +"");
		print( "\" fspan="   );
		print( "\""   );
		print( "1" );
		print( "\" mode="   );
		print( "\""   );
		print( "bottom" );
		print( "\">"   );

		print( "<content>"   );

		print( resolve( "%DD_URL%" )  );
		print( "=XAMFormOverview"   );

		print( "</content>"   );

		print( "</attr>"   );

		print( "</attrset>"   );

		print( "<attrset>"   );

		// These fields show FEEDBACK_OK and FEEDBACK_ERROR, which the redirects in submitSection
		// pass as URL parameters.
		print( "<attr id="   );
		print( "\""   );
		print( "FDBACK_OK" );
		print( "\" fieldtype="   );
		print( "\""   );
		print( "feedbackoktext" );
		print( "\" fspan="   );
		print( "\""   );
		print( "1" );
		print( "\" align="   );
		print( "\""   );
		print( "center" );
		print( "\">"   );

		print( "<content>"   );

		print( resolve( "%FEEDBACK_OK%" )  );

		print( "</content>"   );

		print( "</attr>"   );

		print( "<attr id="   );
		print( "\""   );
		print( "FDBACK_ERROR" );
		print( "\" fieldtype="   );
		print( "\""   );
		print( "feedbackerrortext" );
		print( "\" fspan="   );
		print( "\""   );
		print( "1" );
		print( "\" align="   );
		print( "\""   );
		print( "center" );
		print( "\">"   );

		print( "<content>"   );

		print( resolve( "%FEEDBACK_ERROR%" )  );

		print( "</content>"   );

		print( "</attr>"   );

		print( "</attrset>"   );

		print( "<attrset>"   );

		print( "<attr fieldtype="   );
		print( "\""   );
		print( "table_list" );
		print( "\">"   );

		// Header row: an empty flag column, then the name and description captions.
		print( "<item value="   );
		print( "\""   );
		print( "labels" );
		print( "\">"   );

		print( "<label width="   );
		print( "\""   );
		print( "20px" );
		print( "\">"   );

		print( "</label>"   );

		print( "<label width="   );
		print( "\"" );
		print( "150px;" );
		print( "\">"   );

		print( "" + cTranslations[3][iLanguageIdx] +"");

		print( "</label>"   );

		print( "<label width="   );
		print( "\"" );
		print( "250px;" );
		print( "\">"   );

		print( "" + cTranslations[4][iLanguageIdx] +"");

		print( "</label>"   );

		print( "</item>"   );

		// One row per language. The field ids "<LANG>_NAME" and "<LANG>_DESC", for example
		// "en_NAME", are the names that submitSection resolves through "%%LANG%_NAME%".
		Loop lLoop39 = newLoop(  );
		lLoop39.setOver( "lang"  );
		lLoop39.start(  );

		while (  lLoop39.isTrue(  ) ) {

			print( "<item value="   );
			print( "\""   );
			print( resolve( "%LANG%" )  );
			print( "\">"   );

			print( "<label image="   );
			print( "\"" );
			print( "images/flags/" );
			print( resolve( "%LANG%" )  );
			print( ".png" );
			print( "\">"   );

			print( "</label>"   );

			print( "<label attrset="   );
			print( "\"" );
			print( "true" );
			print( "\">"   );

			print( "<attr fieldtype="   );
			print( "\""   );
			print( "text" );
			print( "\" id="   );
			print( "\""   );
			print( resolve( "%LANG%" )  );
			print( "_NAME" );
			print( "\" fspan="   );
			print( "\""   );
			print( "1" );
			print( "\" validate="   );
			print( "\""   );
			// The name must be 1 to 50 characters long. Translation row 5 supplies the error text.
			print( "length|1|50" );
			print( "\" errortext="   );
			print( "\""   );
			print( "" + cTranslations[5][iLanguageIdx] +"");
			print( "\" width="   );
			print( "\"" );
			print( "150px;" );
			print( "\">"   );

			// Emits one content element for each row of that language's "<LANG>_form" set,
			// prefilling the name field.
			Loop lLoop33 = newLoop(  );
			lLoop33.setOver( ""+ resolve( "%LANG%" )  + "_form"  );
			lLoop33.start(  );

			while (  lLoop33.isTrue(  ) ) {

				print( "<content>"   );

				print( resolve( "%form_name%" )  );

				print( "</content>"   );

			}
			lLoop33.finish(  );

			print( "</attr>"   );

			print( "</label>"   );

			print( "<label attrset="   );
			print( "\"" );
			print( "true" );
			print( "\">"   );

			print( "<attr fieldtype="   );
			print( "\""   );
			print( "textarea" );
			print( "\" cols="   );
			print( "\"" );
			print( "45" );
			print( "\" rows="   );
			print( "\"" );
			print( "4" );
			print( "\" id="   );
			print( "\""   );
			print( resolve( "%LANG%" )  );
			print( "_DESC" );
			print( "\" fspan="   );
			print( "\""   );
			print( "1" );
			print( "\" size="   );
			print( "\"" );
			print( "50" );
			print( "\" width="   );
			print( "\"" );
			print( "250px;" );
			print( "\">"   );

			// Same lookup as the name field, but it fills the textarea with the description.
			Loop lLoop38 = newLoop(  );
			lLoop38.setOver( ""+ resolve( "%LANG%" )  + "_form"  );
			lLoop38.start(  );

			while (  lLoop38.isTrue(  ) ) {

				print( "<content>"   );

				print( resolve( "%form_description%" )  );

				print( "</content>"   );

			}
			lLoop38.finish(  );

			print( "</attr>"   );

			print( "</label>"   );

			print( "</item>"   );

		}
		lLoop39.finish(  );

		print( "</attr>"   );

		print( "</attrset>"   );

		print( "</diag>"   );

	}

	protected void submitSection() {

		iAuthRoles = getAnnotation( "role"  );

		if( iAuthRoles != null  ) {

			String lRole = getRole(  );

			log4j.info( "Current role: " + getRole(  ) );
			log4j.info( "Required roles: " + iAuthRoles   );

			if(   lRole == null
			   || lRole.equals( ""  ) ) {
				throw new CheyenneAuthorizationException(
					"Unauthorized for this dialogue. "
					+ "No active role found..."
				);
			}

			if( !( "," + iAuthRoles + "," ).contains( "," + lRole + "," ) ) {
				throw new CheyenneAuthorizationException(
					"Unauthorized for this dialogue"
				);
			}

		}

		iLanguageIdx = getLanguageIdx( cLanguages );

		// submitSection queries the language list itself instead of using the one built in
		// loadSection.
		Sql lSql40 = newSql(  );
		lSql40.setId( "lang"  );
		lSql40.start(  );

		lSql40.append(
			"select lang from xam_language order by 1\n" 
		);

		lSql40.finish(  );

		Loop lLoop43 = newLoop(  );
		lLoop43.setOver( "lang"  );
		lLoop43.start(  );

		while (  lLoop43.isTrue(  ) ) {

			// For each language, only when the target is "save": the stored function
			// xam_forms.form_savelang gets the form id, the language, the name and the
			// description. Its return value is written to P_RESULT.
			if( ",save,".contains( "," + getTarget(  ) + "," ) ) {
				Sql lSql41 = newSql(  );
				lSql41.start(  );

				// The out-parameter for the return value is added first, matching the leading "?
				// =".
				lSql41.addParameters( 
					"P_RESULT" 
					, Sql.InOutType.OUT 
					, Sql.SqlOutType.NUM 
				);

				lSql41.append(
					"{ ? = call\n" 
				);

				lSql41.append(
					"xam_forms.form_savelang(\n" 
				);

				lSql41.addParameters( 
					resolve( "%P_FORM_ID%" , ESCAPING.NONE  ) 
					, Sql.InOutType.IN 
				);

				lSql41.append(
					"kp_util.sanatizenumber(?),\n" 
				);

				lSql41.addParameters( 
					resolve( "%LANG%" , ESCAPING.NONE  ) 
					, Sql.InOutType.IN 
				);

				lSql41.append(
					"?,\n" 
				);

				// Double resolve. With LANG "nl", "%%LANG%_NAME%" resolves to the value of the
				// submitted field nl_NAME.
				lSql41.addParameters( 
					resolve( "%%LANG%_NAME%" , ESCAPING.NONE  ) 
					, Sql.InOutType.IN 
				);

				lSql41.append(
					"?,\n" 
				);

				lSql41.addParameters( 
					resolve( "%%LANG%_DESC%" , ESCAPING.NONE  ) 
					, Sql.InOutType.IN 
				);

				lSql41.append(
					"?) }\n" 
				);

				lSql41.finish(  );
			}

			// For the default language, the base xam_form row is also updated. That row is the nvl
			// fallback text that loadSection reads.
			if(   (   resolve( "%LANG%"  ).equals( resolve( "%defaultlanguage%"  )  )  )
			   && (  ",save,".contains( "," + getTarget(  ) + "," )  ) ) {
				Sql lSql42 = newSql(  );
				lSql42.start(  );

				lSql42.append(
					"update xam_form\n" 
				);

				// Both parameters are added before the SET text is appended. Their order still
				// matches the ? marks: name, description, then the form id.
				lSql42.addParameters( 
					resolve( "%%LANG%_NAME%" , ESCAPING.NONE  ) 
					, Sql.InOutType.IN 
				);

				lSql42.addParameters( 
					resolve( "%%LANG%_DESC%" , ESCAPING.NONE  ) 
					, Sql.InOutType.IN 
				);

				lSql42.append(
					"set form_name = ?, form_description = ?\n" 
				);

				lSql42.addParameters( 
					resolve( "%P_FORM_ID%" , ESCAPING.NONE  ) 
					, Sql.InOutType.IN 
				);

				lSql42.append(
					"where form_id = kp_util.sanatizenumber(?)\n" 
				);

				lSql42.finish(  );
			}

		}
		lLoop43.finish(  );

		// Turns the numeric result into a target, with RES_1 as the default. For example, P_RESULT
		// 0 gives target "RES_0".
		if( ",save,".contains( "," + getTarget(  ) + "," ) ) {
			Assign lAssign44 = newAssign(  );
			lAssign44.setDefault( "RES_1"   );
			lAssign44.start(  );
			lAssign44.assign( "target", "RES_" + resolve( "%P_RESULT%" , ESCAPING.NONE  ) + "");
			lAssign44.finish(  );
		}

		// RES_0 through RES_3 map to translation rows 6 through 9 as the message.
		if( ",RES_0,".contains( "," + getTarget(  ) + "," ) ) {
			Assign lAssign45 = newAssign(  );
			lAssign45.start(  );
			lAssign45.assign( "MSG", "" + cTranslations[6][iLanguageIdx] + "");
			lAssign45.finish(  );
		}

		if( ",RES_1,".contains( "," + getTarget(  ) + "," ) ) {
			Assign lAssign46 = newAssign(  );
			lAssign46.start(  );
			lAssign46.assign( "MSG", "" + cTranslations[7][iLanguageIdx] + "");
			lAssign46.finish(  );
		}

		if( ",RES_2,".contains( "," + getTarget(  ) + "," ) ) {
			Assign lAssign47 = newAssign(  );
			lAssign47.start(  );
			lAssign47.assign( "MSG", "" + cTranslations[8][iLanguageIdx] + "");
			lAssign47.finish(  );
		}

		if( ",RES_3,".contains( "," + getTarget(  ) + "," ) ) {
			Assign lAssign48 = newAssign(  );
			lAssign48.start(  );
			lAssign48.assign( "MSG", "" + cTranslations[9][iLanguageIdx] + "");
			lAssign48.finish(  );
		}

		// Error results send the user back to this dialog. The form id and the message are
		// URL-escaped, and the message goes in FEEDBACK_ERROR.
		if( ",RES_1,RES_2,RES_3,".contains( "," + getTarget(  ) + "," ) ) {
			Redirect lRedirect49 = newRedirect(  );
			lRedirect49.start(  );
			lRedirect49.append( "cddid=XAMFormLang&P_FORM_ID="   + resolve( "%P_FORM_ID%" , ESCAPING.URL  )  + "&FEEDBACK_ERROR="   + resolve( "%MSG%" , ESCAPING.URL  )  + "&"  );
			lRedirect49.finish(  );
			return;
		}

		// Success goes to the overview dialog, with the message in FEEDBACK_OK.
		if( ",RES_0,".contains( "," + getTarget(  ) + "," ) ) {
			Redirect lRedirect50 = newRedirect(  );
			lRedirect50.start(  );
			lRedirect50.append( "cddid=XAMFormOverview&FEEDBACK_OK="   + resolve( "%MSG%" , ESCAPING.URL  )  + "&"  );
			lRedirect50.finish(  );
			return;
		}

	}

	/**
	 * Entry 0 is null. It lines up with column 0 of cTranslations, which holds the keys rather
	 * than text.
	 */
	private static final String[] cLanguages = {
		null
		,"nl"
		,"en"
	};

	/**
	 * Rows by index: 0 caption, 1 save, 2 cancel, 3 name, 4 description, 5 name validation text, 6
	 * to 9 the messages for RES_0 to RES_3.
	 */
	private static final String[][] cTranslations = {
		{
			"XAMFormLang.cap"
			, "XAMFormLang.cap"
			, "XAMFormLang.cap"
		}
		,{
			"Save.cmd"
			, "Opslaan"
			, "Save"
		}
		,{
			"Cancel.cmd"
			, "Annuleer"
			, "Cancel"
		}
		,{
			"Name.sn"
			, "Naam"
			, "Name"
		}
		,{
			"Description.sn"
			, "Omschrijving"
			, "Description"
		}
		,{
			"XAM_MES_006"
			, "form Name moet ingevuld worden, maximaal 50 karakters"
			, "form Name moet ingevuld worden, maximaal 50 karakters"
		}
		,{
			"XAM_MES_007"
			, "form succesvol opgeslagen."
			, "form succesvol opgeslagen."
		}
		,{
			"XAM_MES_008"
			, "Fout! form niet opgeslagen."
			, "Fout! form niet opgeslagen."
		}
		,{
			"XAM_MES_004"
			, "Fout! Ingevoerde waarden te lang."
			, "Fout! Ingevoerde waarden te lang."
		}
		,{
			"XAM_MES_009"
			, "Fout! form nog in gebruik."
			, "Fout! form nog in gebruik."
		}
	};

}
