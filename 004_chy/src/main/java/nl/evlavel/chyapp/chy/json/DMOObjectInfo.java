/*
 * Serves a role-checked, searchable, paged list of a model's objects as tagged text, in three
 * request phases that share request and session values. The load phase copies feedback messages,
 * reads question type ids, settles the model id, search column, sort and page size (several kept
 * in the session so later requests reuse them), queries the model header and one page of objects,
 * reads per-attribute content for each listed object and computes pager numbers. The dialog phase
 * walks the same object list and prints each row's id and five labels with their content. The
 * submit phase redirects back to the search with the entered criteria, or back with an error
 * message for add targets. Each phase runs the same role check first, and later queries in the
 * load phase read values that earlier ones produce, so their order matters.
 */
package nl.evlavel.chyapp.chy.json;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.evlavel.cheyenne.engine.components.Sql.InOutType;
import nl.evlavel.cheyenne.engine.components.Textfile;
import nl.zenvaro.util.Log4jUtil;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

public class DMOObjectInfo extends Dialog
{
	/**
	 * Both fields are set again at the start of each section, so no section depends on values
	 * another section left behind.
	 */
	private int		iLanguageIdx;
	private String	iAuthRoles;
	private static Logger log4j = Log4jUtil.createLogger();

	
	
	protected void initialize()
	{
		setLegacyMode(false);

	}	

	@SuppressWarnings("unchecked")
	protected void loadSection()
	{
		// Without a "role" annotation the dialog is open to any caller; with one, the current role
		// must be non-empty and appear as a whole entry in the comma-separated list.
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: "+getRole()); 
			log4j.info("Required roles: "+iAuthRoles);
			// The comma wrapping forces whole-entry matches: role "admin" against "admin,editor"
			// tests ",admin,editor," for ",admin," and passes, while role "adm" looks for ",adm,"
			// and fails.
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			else if (!("," + iAuthRoles + ",").contains(","+lRole +",")) { 
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		
		iLanguageIdx = getLanguageIdx(cLanguages);

		Assign lAssign1 = newAssign();

		//
		//	User feedback messages
		//
		//

		lAssign1.start();
		// The submit phase passes FEEDBACK_ERROR in its redirect query string; copying it here
		// makes any such message available to this request.
		lAssign1.assign("FEEDBACK_OK"         , "" + resolve("%FEEDBACK_OK%"         , ESCAPING.NONE)      + "");
		lAssign1.assign("FEEDBACK_ERROR"      , "" + resolve("%FEEDBACK_ERROR%"      , ESCAPING.NONE)      + "");
		lAssign1.finish();

		// Each of the twelve queries that follow selects one question type id under its own alias,
		// such as QT_OPEN for the name 'open', and all of them use the id questiontypes_l.
		Sql lSql2 = newSql();

		lSql2.setId("questiontypes_l");

		lSql2.start();

		lSql2.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");

		lSql2.finish();

		Sql lSql3 = newSql();

		lSql3.setId("questiontypes_l");

		lSql3.start();

		lSql3.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");

		lSql3.finish();

		Sql lSql4 = newSql();

		lSql4.setId("questiontypes_l");

		lSql4.start();

		lSql4.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");

		lSql4.finish();

		Sql lSql5 = newSql();

		lSql5.setId("questiontypes_l");

		lSql5.start();

		lSql5.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");

		lSql5.finish();

		Sql lSql6 = newSql();

		lSql6.setId("questiontypes_l");

		lSql6.start();

		lSql6.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");

		lSql6.finish();

		Sql lSql7 = newSql();

		lSql7.setId("questiontypes_l");

		lSql7.start();

		lSql7.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");

		lSql7.finish();

		Sql lSql8 = newSql();

		lSql8.setId("questiontypes_l");

		lSql8.start();

		lSql8.append("SELECT QUESTIONTYPE_ID  \"QT_ASSESSMENT\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'assessment'\n");

		lSql8.finish();

		Sql lSql9 = newSql();

		lSql9.setId("questiontypes_l");

		lSql9.start();

		lSql9.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");

		lSql9.finish();

		Sql lSql10 = newSql();

		lSql10.setId("questiontypes_l");

		lSql10.start();

		lSql10.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");

		lSql10.finish();

		Sql lSql11 = newSql();

		lSql11.setId("questiontypes_l");

		lSql11.start();

		lSql11.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");

		lSql11.finish();

		Sql lSql12 = newSql();

		lSql12.setId("questiontypes_l");

		lSql12.start();

		lSql12.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");

		lSql12.finish();

		Sql lSql13 = newSql();

		lSql13.setId("questiontypes_l");

		lSql13.start();

		lSql13.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");

		lSql13.finish();

		Assign lAssign15 = newAssign();

		// The session value ctxP_MOD_ID is the fallback, so a request without P_MOD_ID keeps the
		// model chosen earlier in the session.
		lAssign15.setDefault("" + resolve("%ctxP_MOD_ID%"         , ESCAPING.NONE)      + "");

		lAssign15.start();
		lAssign15.assign("P_MOD_ID"         , "" + resolve("%P_MOD_ID%"         , ESCAPING.NONE)      + "");
		lAssign15.finish();

		Assign lAssign16 = newAssign();

		lAssign16.setScope("session");

		lAssign16.start();
		// Stores the settled model id in the session, which the previous assignment uses as its
		// fallback on the next request.
		lAssign16.assign("ctxP_MOD_ID"         , "" + resolve("%P_MOD_ID%"         , ESCAPING.NONE)      + "");
		lAssign16.finish();

		Assign lAssign17 = newAssign();

		// SEARCH_COL is later passed to resolveColumnName inside the WHERE clause; without a
		// P_SEARCH_COL value, searching falls back to ATTR1_VALUE.
		lAssign17.setDefault("ATTR1_VALUE");

		lAssign17.start();
		lAssign17.assign("SEARCH_COL"         , "" + resolve("%P_SEARCH_COL%"         , ESCAPING.NONE)      + "");
		lAssign17.finish();

		Assign lAssign18 = newAssign();

		// An empty search makes the first branch of the object query's WHERE clause true, so every
		// object is listed.
		lAssign18.setDefault("");

		lAssign18.start();
		lAssign18.assign("P_OO_SEARCH"         , "" + resolve("%P_OO_SEARCH%"         , ESCAPING.NONE)      + "");
		lAssign18.finish();

		Sql lSql19 = newSql();

		//
		//	Get header from model
		//	
		//

		lSql19.start();

		lSql19.append("SELECT\n");
		// decode maps 0 to 'true' and every other value to 'false', so a perm_view of 0 yields
		// PERM_VIEW 'true'.
		lSql19.append("decode(perm_view, 0, 'true', 'false')	PERM_VIEW,\n");
		lSql19.append("decode(perm_add, 0, 'true', 'false')	PERM_ADD,\n");
		lSql19.append("model_name,\n");
		lSql19.append("context_id model_context,\n");
		lSql19.append("attr1_value HEADER1,\n");
		// Each subquery takes the max display type name among matching rows, so several matches
		// still give one value per header; header2_type to header5_type feed the Valuta test in
		// the object query.
		lSql19.append("(select max(d.displaytype_name) from xam_displaytype d, xam_context_question c, dmo_model m\n");
		lSql19.append("where m.context_id = c.context_id and d.displaytype_id = c.displaytype_id\n");
		lSql19.append("and c.question_id = attr1_id) header1_type,\n");
		lSql19.append("attr2_value HEADER2,\n");
		lSql19.append("(select max(d.displaytype_name) from xam_displaytype d, xam_context_question c, dmo_model m\n");
		lSql19.append("where m.context_id = c.context_id and d.displaytype_id = c.displaytype_id\n");
		lSql19.append("and c.question_id = attr2_id) header2_type,\n");
		lSql19.append("attr3_value HEADER3,\n");
		lSql19.append("(select max(d.displaytype_name) from xam_displaytype d, xam_context_question c, dmo_model m\n");
		lSql19.append("where m.context_id = c.context_id and d.displaytype_id = c.displaytype_id\n");
		lSql19.append("and c.question_id = attr3_id) header3_type,\n");
		lSql19.append("attr4_value HEADER4,\n");
		lSql19.append("(select max(d.displaytype_name) from xam_displaytype d, xam_context_question c, dmo_model m\n");
		lSql19.append("where m.context_id = c.context_id and d.displaytype_id = c.displaytype_id\n");
		lSql19.append("and c.question_id = attr4_id) header4_type,\n");
		lSql19.append("attr5_value HEADER5,\n");
		lSql19.append("(select max(d.displaytype_name) from xam_displaytype d, xam_context_question c, dmo_model m\n");
		lSql19.append("where m.context_id = c.context_id and d.displaytype_id = c.displaytype_id\n");
		lSql19.append("and c.question_id = attr5_id) header5_type\n");

		// Parameters bind in the order they are added, so P_MOD_ID must come before THIS_USER_ID
		// to match the two placeholders in the FROM line.
		lSql19.addParameters(resolve("%P_MOD_ID%"         , ESCAPING.NONE)      , InOutType.IN);
		lSql19.addParameters(resolve("%THIS_USER_ID%"         , ESCAPING.NONE)      , InOutType.IN);
		lSql19.append("FROM DMO_MODELS.modeldetailsbyid(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?))\n");

		lSql19.finish();

		// Seeds the session sort once, so the first request sorts case-insensitively on the first
		// attribute.
		if(resolve("%ctxSORT%").equals(""))
		{
			Assign lAssign20 = newAssign();

			lAssign20.setScope("session");

			lAssign20.start();
			lAssign20.assign("ctxSORT"         , "UPPER(ATTR1_VALUE)"         );
			lAssign20.finish();

		}

		Assign lAssign21 = newAssign();

		// SORT takes the request value if given, otherwise the sort stored in the session; the
		// next assignment saves the result back, so a chosen sort sticks across requests.
		lAssign21.setDefault("" + resolve("%ctxSORT%"         , ESCAPING.NONE)      + "");

		lAssign21.start();
		lAssign21.assign("SORT"         , "" + resolve("%SORT%"         , ESCAPING.NONE)      + "");
		lAssign21.finish();

		Assign lAssign22 = newAssign();

		lAssign22.setScope("session");

		lAssign22.start();
		lAssign22.assign("ctxSORT"         , "" + resolve("%SORT%"         , ESCAPING.NONE)      + "");
		lAssign22.finish();

		Assign lAssign23 = newAssign();

		lAssign23.setDefault("1");

		lAssign23.start();
		lAssign23.assign("PAGE_INDEX"         , "" + resolve("%PAGE_INDEX%"         , ESCAPING.NONE)      + "");
		lAssign23.finish();

		Assign lAssign24 = newAssign();

		// Same pattern for page size: with no P_ITEMS_PER_PAGE, the session's ITEMS_PER_PAGE is
		// reused, and the session value falls back to 25 when neither is set.
		lAssign24.setDefault("" + resolve("%ITEMS_PER_PAGE%"         , ESCAPING.NONE)      + "");

		lAssign24.start();
		lAssign24.assign("P_ITEMS_PER_PAGE"         , "" + resolve("%P_ITEMS_PER_PAGE%"         , ESCAPING.NONE)      + "");
		lAssign24.finish();

		Assign lAssign25 = newAssign();

		lAssign25.setScope("session");

		lAssign25.setDefault("25");

		lAssign25.start();
		lAssign25.assign("ITEMS_PER_PAGE"         , "" + resolve("%P_ITEMS_PER_PAGE%"         , ESCAPING.NONE)      + "");
		lAssign25.finish();

		Sql lSql26 = newSql();

		//
		//	Get a list of objects
		//

		lSql26.setId("listobject");

		lSql26.start();

		lSql26.append("SELECT\n");
		lSql26.append("OBJECT_ID,\n");
		lSql26.append("OBJECT_NAME,\n");
		lSql26.append("OWNER,\n");

		lSql26.append("decode(perm_edit, 0, 'true', 'false')	PERM_EDIT,\n");
		lSql26.append("decode(perm_delete, 0, 'true', 'false')	PERM_DELETE,\n");
		lSql26.append("decode(perm_permission, 0, 'true', 'false')	PERM_PERMISSION,\n");

		// Objects without a first attribute value show their name instead, which also gives the
		// default sort and search column a value.
		lSql26.append("nvl(ATTR1_VALUE,OBJECT_NAME) ATTR1_VALUE,\n");
		lSql26.append("ATTR1_ID,\n");

		lSql26.append("ATTR2_ID,\n");

		lSql26.append("ATTR3_ID,\n");

		lSql26.append("ATTR4_ID,\n");

		lSql26.append("ATTR5_ID,\n");

		// Each parameter answers one placeholder in the line that follows it; for a 'Valuta'
		// header the value is formatted with two decimals, so 1234.5 becomes 1234.50, while other
		// types pass through unchanged.
		lSql26.addParameters(resolve("%HEADER2_TYPE%"         , ESCAPING.NONE)      , InOutType.IN);
		lSql26.append("case when ? = 'Valuta' then trim(to_char(to_number(ATTR2_VALUE),'99999999999.99')) else attr2_value end ATTR2_VALUE,\n");

		lSql26.addParameters(resolve("%HEADER3_TYPE%"         , ESCAPING.NONE)      , InOutType.IN);
		lSql26.append("case when ? = 'Valuta' then trim(to_char(to_number(ATTR3_VALUE),'99999999999.99')) else attr3_value end ATTR3_VALUE,\n");

		lSql26.addParameters(resolve("%HEADER4_TYPE%"         , ESCAPING.NONE)      , InOutType.IN);
		lSql26.append("case when ? = 'Valuta'then trim(to_char(to_number(ATTR4_VALUE),'99999999999.99')) else attr4_value end ATTR4_VALUE,\n");

		lSql26.addParameters(resolve("%HEADER5_TYPE%"         , ESCAPING.NONE)      , InOutType.IN);
		lSql26.append("case when ? = 'Valuta' then trim(to_char(to_number(ATTR5_VALUE),'99999999999.99')) else attr5_value end ATTR5_VALUE,\n");

		lSql26.append("CREATED_BY,\n");
		lSql26.append("CREATED_DATE,\n");
		lSql26.append("MODIFIED_DATE,\n");
		lSql26.append("ORG_ID,\n");
		lSql26.append("DEFAULT_DOCUMENT_ID,\n");

		// MODEL_CONTEXT comes from the header query's model_context column, so that query must run
		// first; the two subqueries give the highest indicator value and all indicator
		// descriptions joined with <BR/>, highest first.
		lSql26.addParameters(resolve("%MODEL_CONTEXT%"         , ESCAPING.NONE)      , InOutType.IN);
		lSql26.append("(select max(indicator_value) from xam_intakes.check_indicator(kp_util.sanatizenumber(?),NULL,subject_id)) MAX_IND,\n");
		lSql26.addParameters(resolve("%MODEL_CONTEXT%"         , ESCAPING.NONE)      , InOutType.IN);
		lSql26.append("(select STRING_AGG(indicator_desc, '<BR/>' ORDER BY indicator_value desc) from xam_intakes.check_indicator(kp_util.sanatizenumber(?),NULL,subject_id)) IND_TEXT,\n");
		// The window count is taken before LIMIT, so countall holds the number of matching objects
		// across all pages, not just this one.
		lSql26.append("COUNT (*) OVER () countall\n");

		lSql26.addParameters(resolve("%P_MOD_ID%"         , ESCAPING.NONE)      , InOutType.IN);
		lSql26.addParameters(resolve("%THIS_USER_ID%"         , ESCAPING.NONE)      , InOutType.IN);
		lSql26.append("FROM DMO_OBJECTS.OBJECTLIST(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?))\n");
		lSql26.append("WHERE (\n");
		
		// The search text is bound three times, once per placeholder: the two emptiness tests and
		// the prefix match, which is case-insensitive and skips rows whose search column is null.
		lSql26.addParameters(resolve("%P_OO_SEARCH%"         , ESCAPING.NONE)      , InOutType.IN);
		lSql26.append("(kp_util.is_empty(?) =1) OR\n");

		lSql26.addParameters(resolve("%P_OO_SEARCH%" ,ESCAPING.NONE)      , InOutType.IN);
		lSql26.addParameters(resolve("%P_OO_SEARCH%",ESCAPING.NONE)          , InOutType.IN);
		lSql26.append("(kp_util.is_empty(?)=0 and  " + resolveColumnName("SEARCH_COL") + " is NOT null and UPPER(" + resolveColumnName("SEARCH_COL") + ") LIKE UPPER(? || '%'))\n");
		
		lSql26.append(")\n");
		// The sort expression comes from SORT as resolved through resolveColumnName, by default
		// UPPER(ATTR1_VALUE).
		lSql26.append("ORDER BY " + resolveColumnName("SORT") + "\n");

		lSql26.addParameters(resolve("%ITEMS_PER_PAGE%"         , ESCAPING.NONE), InOutType.IN);
		lSql26.addParameters(resolve("%PAGE_INDEX%"         , ESCAPING.NONE)   , InOutType.IN);
		lSql26.addParameters(resolve("%ITEMS_PER_PAGE%"         , ESCAPING.NONE), InOutType.IN);
		// Page numbers start at 1: with ITEMS_PER_PAGE 25 and PAGE_INDEX 3 the offset is (3 - 1) *
		// 25 = 50, so rows 51 to 75 are returned.
		lSql26.append("LIMIT kp_util.sanatizenumber(?) offset ((kp_util.sanatizenumber(?) - 1)*kp_util.sanatizenumber(?))\n");

		lSql26.finish();

		// For each listed object, reads the text for each of its five attribute ids; the dialog
		// phase finds it again through the same "<id>_content" names.
		Loop lLoop32 = newLoop();

		lLoop32.setOver("listobject");

		lLoop32.start();
		while(lLoop32.isTrue())
		{
			Textfile lTextfile27 = newTextfile();

			// The id "<ATTR1_ID>_content" must match the name the dialog phase loops over, or the
			// label content is not printed.
			lTextfile27.setId(""+ resolve("%ATTR1_ID%"         , ESCAPING.NONE)      + "" + "_content");
			lTextfile27.setFilename(""+ resolve("%ATTR1_ID%"         , ESCAPING.NONE)      + "" + "_xam_intake_answer");

			lTextfile27.start();
			lTextfile27.finish();

			Textfile lTextfile28 = newTextfile();

			lTextfile28.setId(""+ resolve("%ATTR2_ID%"         , ESCAPING.NONE)      + "" + "_content");
			lTextfile28.setFilename(""+ resolve("%ATTR2_ID%"         , ESCAPING.NONE)      + "" + "_xam_intake_answer");

			lTextfile28.start();
			lTextfile28.finish();

			Textfile lTextfile29 = newTextfile();

			lTextfile29.setId(""+ resolve("%ATTR3_ID%"         , ESCAPING.NONE)      + "" + "_content");
			lTextfile29.setFilename(""+ resolve("%ATTR3_ID%"         , ESCAPING.NONE)      + "" + "_xam_intake_answer");

			lTextfile29.start();
			lTextfile29.finish();

			Textfile lTextfile30 = newTextfile();

			lTextfile30.setId(""+ resolve("%ATTR4_ID%"         , ESCAPING.NONE)      + "" + "_content");
			lTextfile30.setFilename(""+ resolve("%ATTR4_ID%"         , ESCAPING.NONE)      + "" + "_xam_intake_answer");

			lTextfile30.start();
			lTextfile30.finish();

			Textfile lTextfile31 = newTextfile();

			lTextfile31.setId(""+ resolve("%ATTR5_ID%"         , ESCAPING.NONE)      + "" + "_content");
			lTextfile31.setFilename(""+ resolve("%ATTR5_ID%"         , ESCAPING.NONE)      + "" + "_xam_intake_answer");

			lTextfile31.start();
			lTextfile31.finish();

		}
		lLoop32.finish();

		Sql lSql33 = newSql();

		//
		//	Create pager
		//	
		//

		lSql33.start();

		lSql33.append("select\n");
		
		// COUNTALL is cut to its first comma-separated element before use, and it is bound again
		// for the page calculation below.
		lSql33.addParameters(resolve("%COUNTALL%"         , ESCAPING.NONE), InOutType.IN);
		lSql33.append("kp_util.sanatizenumber(kp_util.LIST_ELEMENT(?, 1, ',')) TOTAL_ITEMS,\n");

		lSql33.append("current_first	CURRENTFIRST,\n");		
		lSql33.append("current_last	CURRENTLAST,\n");		
	
		lSql33.append("total_pages		TOTAL_PAGES,\n");		
		lSql33.append("next_page		NEXT_PAGE,\n");		
		lSql33.append("prev_page		PREV_PAGE,\n");		
		lSql33.append("pagerstart		FIRST_PAGE,\n");		
		lSql33.append("pagerend		LAST_PAGE\n");		

		// These three parameters answer the three placeholders of calculate_pages in order: page
		// index, page size, then total count.
		lSql33.addParameters(resolve("%PAGE_INDEX%"         , ESCAPING.NONE), InOutType.IN);
		lSql33.addParameters(resolve("%ITEMS_PER_PAGE%"         , ESCAPING.NONE), InOutType.IN);
		
		lSql33.addParameters(resolve("%COUNTALL%"         , ESCAPING.NONE), InOutType.IN);
		lSql33.append("from kp_util.calculate_pages(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), kp_util.sanatizenumber(kp_util.LIST_ELEMENT(?, 1, ',')))\n");

		lSql33.finish();

		Sql lSql34 = newSql();

		//
		//	Create pager
		//	
		//

		lSql34.setId("listpagenumber");

		lSql34.start();

		lSql34.append("SELECT\n");		
		lSql34.append("list_number	PAGER\n");		
	
		// Lists each page number from FIRST_PAGE to LAST_PAGE, both taken from the pager query
		// above, so that query must run first.
		lSql34.addParameters(resolve("%FIRST_PAGE%"         , ESCAPING.NONE), InOutType.IN);
		lSql34.addParameters(resolve("%LAST_PAGE%"         , ESCAPING.NONE), InOutType.IN);
		lSql34.append("FROM kp_util.LIST_NUMBER(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?))\n");

		lSql34.finish();

	}	

	@SuppressWarnings("unchecked")
	protected void dialogSection()
	{
		// Same role check as in the load phase, since each section can be reached on its own.
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: "+getRole()); 
			log4j.info("Required roles: "+iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			else if (!("," + iAuthRoles + ",").contains(","+lRole +",")) { 
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		
		iLanguageIdx = getLanguageIdx(cLanguages);

		//
		//	Writing the json result set
		//
		//

		print("<json revision=\"$Revision: 1.1 $\" name=\"" + cTranslations[0][iLanguageIdx] + " ");
		
		// The name attribute is the language's caption from row 0 of cTranslations, a space, then
		// the model name from the header query.
		print(resolve("%MODEL_NAME%"));
		
		print("\" klantlogo=\"");		

		print(resolve("%COMM_LOGO%"      ));		

		print("\" id=\"");		

		print(resolve("%cddid%"                ));		

		print("\" debug=\"");		

		print(resolve("%DD_DIAG_DEBUG%"));		

		print("\" css=\"");		

		// Resolves twice: cmode is resolved first and its value builds the placeholder name, so a
		// cmode of "x" reads %x_CSS%.
		print(resolve("%" + resolve("%cmode%") + "_CSS%"));		

		print("\" user=\"");		

		print(resolve("%cusername%"            ));		

		print("\" base=\"");		

		print(resolve("%DD_PUB_BASE_URL%"      ));		

		// The closing quote of base is preceded by a slash, so base always ends in "/" in the
		// output.
		print("/\" sub_base=\"");		

		print(resolve("%DD_SUB_NAME%"          ));		

		print("\">");		

		Loop lLoop59 = newLoop();

		lLoop59.setOver("listobject");

		lLoop59.start();
		// Prints one item per listed object, in the query's sort and page order.
		while(lLoop59.isTrue())
		{
			print("<item>");

			print("<id>");

			print(resolve("%OBJECT_ID%"));

			print("</id>");

			print("<label1>");

			print(resolve("%ATTR1_VALUE%"));

			// Appends the content the load phase read under this attribute's "<id>_content" name;
			// when there is none the label holds only the attribute value.
			Loop lLoop42 = newLoop();

			lLoop42.setOver("" + resolve("%ATTR1_ID%")      + "" + "_content");

			lLoop42.start();
			while(lLoop42.isTrue())
			{
				print(resolve("%CONTENT%"         ));

			}
			lLoop42.finish();

			print("</label1>");

			print("<label2>");

			print(resolve("%ATTR2_VALUE%"));

			Loop lLoop46 = newLoop();

			lLoop46.setOver("" + resolve("%ATTR2_ID%")      + "" + "_content");

			lLoop46.start();
			while(lLoop46.isTrue())
			{
				print(resolve("%CONTENT%"         ));

			}
			lLoop46.finish();

			print("</label2>");

			print("<label3>");

			print(resolve("%ATTR3_VALUE%"));

			Loop lLoop50 = newLoop();

			lLoop50.setOver("" + resolve("%ATTR3_ID%")      + "" + "_content");

			lLoop50.start();
			while(lLoop50.isTrue())
			{
				print(resolve("%CONTENT%"         ));

			}
			lLoop50.finish();

			print("</label3>");

			print("<label4>");

			print(resolve("%ATTR4_VALUE%"));

			Loop lLoop54 = newLoop();

			lLoop54.setOver("" + resolve("%ATTR4_ID%")      + "" + "_content");

			lLoop54.start();
			while(lLoop54.isTrue())
			{
				print(resolve("%CONTENT%"         ));

			}
			lLoop54.finish();

			print("</label4>");

			print("<label5>");

			print(resolve("%ATTR5_VALUE%"));

			Loop lLoop58 = newLoop();

			lLoop58.setOver("" + resolve("%ATTR5_ID%")      + "" + "_content");

			lLoop58.start();
			while(lLoop58.isTrue())
			{
				print(resolve("%CONTENT%"         ));

			}
			lLoop58.finish();

			print("</label5>");

			print("</item>");

		}
		lLoop59.finish();

		print("</json>");
	}	
	
	@SuppressWarnings("unchecked")
	protected void submitSection()
	{
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: "+getRole()); 
			log4j.info("Required roles: "+iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			else if (!("," + iAuthRoles + ",").contains(","+lRole +",")) { 
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		
		iLanguageIdx = getLanguageIdx(cLanguages);

		//
		//	Back to search criteria
		//
		//

		if(",search,Submit,".contains("," + getTarget() + ","))
		{
			// Targets are matched as whole entries with the same comma wrapping as the role check,
			// so only "search" or "Submit" redirect here.
			Redirect lRedirect60 = newRedirect();

			lRedirect60.start();
			// The form fields F_SEARCH and F_DMOSEARCHKEY are passed as P_OO_SEARCH and
			// P_SEARCH_COL, which the load phase reads for the search clause; every value is
			// URL-escaped.
			lRedirect60.append("cddid="+ resolve("%cddid%"      ,ESCAPING.URL)   + "&P_OO_SEARCH="+ resolve("%F_SEARCH%"      ,ESCAPING.URL)   + "&MODE="                + resolve("%MODE%"      ,ESCAPING.URL)   + "&P_SEARCH_COL="      + resolve("%F_DMOSEARCHKEY%"      ,ESCAPING.URL)   + "");
			lRedirect60.finish();

			return;
		}

		//
		//	Adding an object is not possible here; redirect with an error message
		//
		//

		if(",NMD_1,NMD_3,COP_1,COP_3,".contains("," + getTarget() + ","))
		{
			// Add targets are turned away with the translated message from row 1 of cTranslations,
			// passed as FEEDBACK_ERROR so the load phase can copy it.
			Redirect lRedirect61 = newRedirect();

			lRedirect61.start();
			// The message is URL-encoded as UTF-8 so spaces and non-ASCII characters survive the
			// query string.
			lRedirect61.append("cddid="+ resolve("%cddid%"      ,ESCAPING.URL)   + "&MODE="                + resolve("%MODE%"      ,ESCAPING.URL)   + "&FEEDBACK_ERROR="                + URLEncoder.encode(cTranslations[1][iLanguageIdx], StandardCharsets.UTF_8) + "");
			lRedirect61.finish();

			return;
		}

	}	

	/**
	 * Positions line up with the columns of cTranslations: index 1 picks the Dutch text, index 2
	 * the English, and index 0 the key column.
	 */
	private static final String[] cLanguages  ={ null, "nl", "en" };
	/**
	 * Row 0 is the caption used in the output header and row 1 the add error; the English caption
	 * is empty, so English output shows only the model name after the space.
	 */
	private static final String[][] cTranslations = 
	{
	//	Key												NL											EN
	//
    	{ "DMOObjectInfo.cap"                     , "Info"                     , ""                           }, 
		{ "DMOCouldNotAddObject.msg"              , "Dit object kan niet toegevoegd worden"   , "Cannot add this object"       }
	
	};

}
