/*
 * Builds a monthly birthday-style report: objects whose date answer falls in the month of a
 * reference date (PEILDATUM), shown as a paged table with month navigation. loadSection checks the
 * role, fixes PEILDATUM (default today), derives its month number and Dutch month name, loads
 * column headers and their display types, runs the paged list query, then a PL/SQL block that
 * computes pager values. dialogSection checks the role again and prints the dialog XML from those
 * named values. submitSection turns the previous/next buttons into a redirect with a date moved by
 * 30 days. All data passes between steps as named variables read back with resolve("%NAME%"), so a
 * value must be set before any later step reads it.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class NGKGeRpt03 extends nl.evlavel.cheyenne.engine.Dialog {
	/**
	 * Column index into cTranslations. Every section recomputes it from cLanguages before any
	 * translated text is printed.
	 */
	private int iLanguageIdx;
	/**
	 * Comma-separated role list from the "role" annotation. When it is null, no role check is
	 * made.
	 */
	private String iAuthRoles;
	private static Logger log4j = Log4jUtil.createLogger();
	protected void initialize() {
		setLegacyMode( false );
	}

	/**
	 * Each block stores named values that later blocks read through resolve, so the block order is
	 * the dependency order. PEILDATUM is set before MAAND, the header types before listobject, and
	 * COUNTALL and the page settings before the pager block.
	 */
	protected void loadSection() {
	/*-----------------Role Check---------*/
		iAuthRoles = getAnnotation( "role" );
		// With a role annotation present, a missing or empty current role and a role outside the
		// list both throw CheyenneAuthorizationException, so the section never runs.
		if( iAuthRoles != null )
		{
			String lRole = getRole();
			log4j.info( "Current role: " + getRole() );
			log4j.info( "Required roles: " + iAuthRoles );
			if( lRole == null || lRole.equals( "" ) )
			{
				throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException( "Unauthorized for this dialogue. No active role found..." );
			}
			// Wrapping both sides in commas makes this a whole-name match. Roles "admin,user"
			// become ",admin,user,", which contains ",user," but not ",use,".
			if( !( "," + iAuthRoles + "," ).contains( "," + lRole + "," ) )
			{
				throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException( "Unauthorized for this dialogue" );
			}
		}
		// The index found in cLanguages is used as a column of cTranslations. Both arrays put the
		// key column at position 0 and the languages after it.
		iLanguageIdx = getLanguageIdx( cLanguages );

		Assign lAssign1;
		lAssign1 = newAssign();
		lAssign1.start();
		lAssign1.assign("FEEDBACK_OK", "" + resolve( "%FEEDBACK_OK%", Dialog.ESCAPING.NONE ) + "" );
		lAssign1.assign("FEEDBACK_ERROR", "" + resolve( "%FEEDBACK_ERROR%", Dialog.ESCAPING.NONE ) + "" );
		lAssign1.finish();

		Sql lSql2;
		lSql2 = newSql();
		lSql2.setId( "MAAND" );
		lSql2.start();
		// VANDAAG is today's date in DD-MM-YYYY, the same format that every TO_DATE on PEILDATUM
		// below expects.
		lSql2.append("SELECT TO_CHAR(SYSDATE,'DD-MM-YYYY') \"VANDAAG\" FROM DUAL\n");
		lSql2.finish();

		Assign lAssign3;
		lAssign3 = newAssign();
		// PEILDATUM keeps the value passed in and uses today's date from VANDAAG as its default.
		lAssign3.setDefault( "" + resolve( "%VANDAAG%", Dialog.ESCAPING.NONE ) + "" );
		lAssign3.start();
		lAssign3.assign("PEILDATUM", "" + resolve( "%PEILDATUM%", Dialog.ESCAPING.NONE ) + "" );
		lAssign3.finish();

		Sql lSql4;
		lSql4 = newSql();
		lSql4.setId( "MAAND" );
		lSql4.start();
		// Parameters bind by position, so PEILDATUM is added once for each of the two ? in the
		// query.
		lSql4.addParameters( resolve( "%PEILDATUM%", Dialog.ESCAPING.NONE ), Sql.InOutType.IN );
		lSql4.addParameters( resolve( "%PEILDATUM%", Dialog.ESCAPING.NONE ), Sql.InOutType.IN );
		// Each month name is padded to 9 characters, so month m starts at m*9-8. A PEILDATUM in
		// March gives MAAND '03' and a start of 3*9-8=19, so MAANDTEKST is 'maart' followed by
		// four spaces.
		lSql4.append("SELECT TO_CHAR(TO_DATE(?,'DD-MM-YYYY'), 'MM')  \"MAAND\", SUBSTR('januari  februari maart    april    mei      juni     juli     augustus septemberoktober  november december ',CAST(TO_CHAR(TO_DATE(?,'DD-MM-YYYY'), 'MM') AS NUMBER)*9-8,9) \"MAANDTEKST\" FROM DUAL\n");
		lSql4.finish();

		Assign lAssign5;
		lAssign5 = newAssign();
		lAssign5.start();
		// Fixed ids bound into the model and list queries below.
		lAssign5.assign("P_MOD_ID", "1818" );
		lAssign5.finish();

		Assign lAssign6;
		lAssign6 = newAssign();
		lAssign6.start();
		lAssign6.assign("P_QUESTION_ID_STATUS", "35591" );
		lAssign6.finish();

		Assign lAssign7;
		lAssign7 = newAssign();
		lAssign7.start();
		lAssign7.assign("P_ANSWER_ID_STATUS", "20787" );
		lAssign7.finish();

		Assign lAssign8;
		lAssign8 = newAssign();
		lAssign8.start();
		lAssign8.assign("P_QUESTION_ID_GEBEURTENIS", "35594" );
		lAssign8.finish();

		Assign lAssign9;
		lAssign9 = newAssign();
		lAssign9.start();
		lAssign9.assign("P_ANSWER_ID_GEBEURTENIS", "20498" );
		lAssign9.finish();

		Assign lAssign10;
		lAssign10 = newAssign();
		lAssign10.start();
		lAssign10.assign("P_QUESTION_ID_DATUM", "35598" );
		lAssign10.finish();

		Sql lSql11;
		lSql11 = newSql();
		lSql11.start();
		lSql11.append("SELECT\n");
		// DECODE maps a permission value of 0 to 'true' and any other value to 'false'. The same
		// rule applies to each PERM_ column here and in listobject.
		lSql11.append("decode(perm_view, 0, 'true', 'false')	PERM_VIEW,\n");
		lSql11.append("decode(perm_add, 0, 'true', 'false')	PERM_ADD,\n");
		lSql11.append("model_name,\n");
		lSql11.append("attr1_value HEADER1,\n");
		// Each headerN_type is the largest display type name for the question in attrN_id.
		// listobject checks it against 'Valuta' to decide how to format that column.
		lSql11.append("(select max(d.displaytype_name) from xam_displaytype d, xam_context_question c, dmo_model m\n");
		lSql11.append("where m.context_id = c.context_id and d.displaytype_id = c.displaytype_id\n");
		lSql11.append("and c.question_id = attr1_id) header1_type,\n");
		lSql11.append("attr2_value HEADER2,\n");
		lSql11.append("(select max(d.displaytype_name) from xam_displaytype d, xam_context_question c, dmo_model m\n");
		lSql11.append("where m.context_id = c.context_id and d.displaytype_id = c.displaytype_id\n");
		lSql11.append("and c.question_id = attr2_id) header2_type,\n");
		lSql11.append("attr3_value HEADER3,\n");
		lSql11.append("(select max(d.displaytype_name) from xam_displaytype d, xam_context_question c, dmo_model m\n");
		lSql11.append("where m.context_id = c.context_id and d.displaytype_id = c.displaytype_id\n");
		lSql11.append("and c.question_id = attr3_id) header3_type,\n");
		lSql11.append("attr4_value HEADER4,\n");
		lSql11.append("(select max(d.displaytype_name) from xam_displaytype d, xam_context_question c, dmo_model m\n");
		lSql11.append("where m.context_id = c.context_id and d.displaytype_id = c.displaytype_id\n");
		lSql11.append("and c.question_id = attr4_id) header4_type,\n");
		lSql11.append("attr5_value HEADER5,\n");
		lSql11.append("(select max(d.displaytype_name) from xam_displaytype d, xam_context_question c, dmo_model m\n");
		lSql11.append("where m.context_id = c.context_id and d.displaytype_id = c.displaytype_id\n");
		lSql11.append("and c.question_id = attr5_id) header5_type\n");
		// These binds are added before the FROM line but fill its two ? in order: the model id
		// first, then the current user.
		lSql11.addParameters( resolve( "%P_MOD_ID%", Dialog.ESCAPING.NONE ), Sql.InOutType.IN );
		lSql11.addParameters( resolve( "%THIS_USER_ID%", Dialog.ESCAPING.NONE ), Sql.InOutType.IN );
		lSql11.append("FROM TABLE(DMO_MODELS.modeldetailsbyid(?, ?))\n");
		lSql11.finish();

		Assign lAssign12;
		lAssign12 = newAssign();
		// SORT only feeds the table's sort attribute in the dialog output. The list query orders
		// by GEBOORTEDATUM whatever SORT holds.
		lAssign12.setDefault( "UPPER(ATTR1_VALUE)" );
		lAssign12.start();
		lAssign12.assign("SORT", "" + resolve( "%SORT%", Dialog.ESCAPING.NONE ) + "" );
		lAssign12.finish();

		Assign lAssign13;
		lAssign13 = newAssign();
		lAssign13.setDefault( "1" );
		lAssign13.start();
		// With no PAGE_INDEX given, the first page is shown.
		lAssign13.assign("PAGE_INDEX", "" + resolve( "%PAGE_INDEX%", Dialog.ESCAPING.NONE ) + "" );
		lAssign13.finish();

		Assign lAssign14;
		lAssign14 = newAssign();
		// P_ITEMS_PER_PAGE defaults to the ITEMS_PER_PAGE held so far. The next block then stores
		// it back session-wide, defaulting to 25. The chosen page size therefore carries over to
		// later requests, and this block must run before that one.
		lAssign14.setDefault( "" + resolve( "%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE ) + "" );
		lAssign14.start();
		lAssign14.assign("P_ITEMS_PER_PAGE", "" + resolve( "%P_ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE ) + "" );
		lAssign14.finish();

		Assign lAssign15;
		lAssign15 = newAssign();
		lAssign15.setScope( "session" );
		lAssign15.setDefault( "25" );
		lAssign15.start();
		lAssign15.assign("ITEMS_PER_PAGE", "" + resolve( "%P_ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE ) + "" );
		lAssign15.finish();

		Sql lSql16;
		lSql16 = newSql();
		lSql16.setId( "listobject" );
		lSql16.start();
		// The inner query sorts the rows, the middle one numbers them with ROWNUM after that sort,
		// and the outer one keeps one page. Numbering inside the sorted subquery keeps the page
		// numbers stable.
		lSql16.append("SELECT t.* FROM (\n");
		lSql16.append("SELECT\n");
		lSql16.append("s.*,\n");
		lSql16.append("ROWNUM rnum FROM (\n");
		lSql16.append("SELECT\n");
		lSql16.append("TO_CHAR(grid2.answer_date,'DD-MM-YYYY') \"GEBOORTEDATUM\",\n");
		lSql16.append("obj.OBJECT_ID,\n");
		lSql16.append("obj.OBJECT_NAME,\n");
		lSql16.append("obj.OWNER,\n");
		lSql16.append("decode(obj.perm_edit, 0, 'true', 'false')	PERM_EDIT,\n");
		lSql16.append("decode(obj.perm_delete, 0, 'true', 'false')	PERM_DELETE,\n");
		lSql16.append("decode(obj.perm_permission, 0, 'true', 'false')	PERM_PERMISSION,\n");
		lSql16.append("nvl(obj.ATTR1_VALUE,obj.OBJECT_NAME) ATTR1_VALUE,\n");
		lSql16.addParameters( resolve( "%HEADER2_TYPE%", Dialog.ESCAPING.NONE ), Sql.InOutType.IN );
		// For a 'Valuta' header, the value is shown with two decimals and trimmed, so '1234.5'
		// becomes '1234.50'. Any other type passes the raw value through.
		lSql16.append("decode(?, 'Valuta', trim(to_char(to_number(obj.ATTR2_VALUE),'99999999999.99')),attr2_value) ATTR2_VALUE,\n");
		lSql16.addParameters( resolve( "%HEADER3_TYPE%", Dialog.ESCAPING.NONE ), Sql.InOutType.IN );
		lSql16.append("decode(?, 'Valuta', trim(to_char(to_number(obj.ATTR3_VALUE),'99999999999.99')),attr3_value) ATTR3_VALUE,\n");
		lSql16.addParameters( resolve( "%HEADER4_TYPE%", Dialog.ESCAPING.NONE ), Sql.InOutType.IN );
		lSql16.append("decode(?, 'Valuta', trim(to_char(to_number(obj.ATTR4_VALUE),'99999999999.99')),attr4_value) ATTR4_VALUE,\n");
		lSql16.addParameters( resolve( "%HEADER5_TYPE%", Dialog.ESCAPING.NONE ), Sql.InOutType.IN );
		lSql16.append("decode(?, 'Valuta', trim(to_char(to_number(obj.ATTR5_VALUE),'99999999999.99')),attr5_value) ATTR5_VALUE,\n");
		lSql16.append("obj.CREATED_BY,\n");
		lSql16.append("obj.CREATED_DATE,\n");
		lSql16.append("obj.MODIFIED_DATE,\n");
		lSql16.append("obj.ORG_ID,\n");
		lSql16.append("obj.DEFAULT_DOCUMENT_ID,\n");
		// COUNT(*) OVER () puts the total match count before paging on every row. The pager block
		// reads it as COUNTALL.
		lSql16.append("COUNT (*) OVER () countall\n");
		lSql16.append("FROM\n");
		lSql16.addParameters( resolve( "%P_QUESTION_ID_GEBEURTENIS%", Dialog.ESCAPING.NONE ), Sql.InOutType.IN );
		// Each bind is added just before the line holding its ?, so the bind order follows the SQL
		// text. Moving a line means moving its addParameters with it.
		lSql16.append("TABLE (xam_grid.get_answers ('*', CAST(? AS VARCHAR2(1024)), 'last')) grid1,\n");
		lSql16.addParameters( resolve( "%P_QUESTION_ID_DATUM%", Dialog.ESCAPING.NONE ), Sql.InOutType.IN );
		lSql16.append("TABLE (xam_grid.get_answers ('*', CAST(? AS VARCHAR2(1024)), 'last')) grid2,\n");
		lSql16.addParameters( resolve( "%P_QUESTION_ID_STATUS%", Dialog.ESCAPING.NONE ), Sql.InOutType.IN );
		lSql16.append("TABLE (xam_grid.get_answers ('*', CAST(? AS VARCHAR2(1024)), 'last')) grid3,\n");
		lSql16.addParameters( resolve( "%P_MOD_ID%", Dialog.ESCAPING.NONE ), Sql.InOutType.IN );
		lSql16.addParameters( resolve( "%THIS_USER_ID%", Dialog.ESCAPING.NONE ), Sql.InOutType.IN );
		lSql16.append("xam_subject xs, TABLE(DMO_OBJECTS.OBJECTLIST(CAST(? AS NUMBER), CAST(? AS NUMBER))) obj\n");
		lSql16.addParameters( resolve( "%MAAND%", Dialog.ESCAPING.NONE ), Sql.InOutType.IN );
		lSql16.addParameters( resolve( "%P_ANSWER_ID_GEBEURTENIS%", Dialog.ESCAPING.NONE ), Sql.InOutType.IN );
		lSql16.addParameters( resolve( "%P_ANSWER_ID_STATUS%", Dialog.ESCAPING.NONE ), Sql.InOutType.IN );
		// Binds fill these three ? in order: MAAND for the month of grid2's date, then the answer
		// ids for grid1 and grid3. The remaining conditions tie all three grids to the same
		// subject, grid1 and grid2 to the same set, and the subject to its object.
		lSql16.append("WHERE TO_CHAR(grid2.answer_date,'MM') = ? and grid1.questionanswer_id = ? and grid3.questionanswer_id = ? and grid1.set_sequence = grid2.set_sequence and grid1.intake_id = grid2.intake_id and grid1.intake_id = grid3.intake_id and grid1.subject_id = grid2.subject_id and grid2.subject_id = xs.subject_id and grid1.subject_id = xs.subject_id and grid3.subject_id = xs.subject_id and xs.ext_id = obj.object_id\n");
		lSql16.append("ORDER BY GEBOORTEDATUM\n");
		lSql16.append(") s\n");
		lSql16.append(") t\n");
		lSql16.addParameters( resolve( "%PAGE_INDEX%", Dialog.ESCAPING.NONE ), Sql.InOutType.IN );
		lSql16.addParameters( resolve( "%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE ), Sql.InOutType.IN );
		lSql16.addParameters( resolve( "%PAGE_INDEX%", Dialog.ESCAPING.NONE ), Sql.InOutType.IN );
		lSql16.addParameters( resolve( "%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE ), Sql.InOutType.IN );
		// The page bounds are (PAGE_INDEX-1)*ITEMS_PER_PAGE+1 and PAGE_INDEX*ITEMS_PER_PAGE. Page
		// 2 at 25 per page keeps RNUM 26 to 50. Both values are bound twice because each is used
		// twice.
		lSql16.append("WHERE t.RNUM >= ((CAST(? AS NUMBER) - 1)*CAST(? AS NUMBER)+1) AND t.RNUM <= (CAST(? AS NUMBER)*CAST(? AS NUMBER))\n");
		lSql16.finish();

		Sql lSql17;
		lSql17 = newSql();
		lSql17.start();
		// The block mixes IN and OUT binds by position. Each "? :=" writes a variable back to the
		// named value given in its OUT addParameters, such as TOTAL_ITEMS or FIRST_PAGE.
		lSql17.append("DECLARE\n");
		lSql17.append("nextpage number;\n");
		lSql17.append("prevpage number;\n");
		lSql17.append("totalpages number;\n");
		lSql17.append("totalitems number;\n");
		lSql17.append("pagerstart number;\n");
		lSql17.append("pagerend number;\n");
		lSql17.append("currentlast number;\n");
		lSql17.append("currentfirst number;\n");
		lSql17.append("BEGIN\n");
		lSql17.addParameters( resolve( "%COUNTALL%", Dialog.ESCAPING.NONE ), Sql.InOutType.IN );
		// A missing count becomes 0 through nvl, so an empty result still yields valid pager
		// values.
		lSql17.append("totalitems := nvl(TO_NUMBER(LIST_ELEMENT(?, 1, ',')),0);\n");
		lSql17.addParameters( resolve( "%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE ), Sql.InOutType.IN );
		// With no items, CEIL(0/n) is 0, and GREATEST raises it to 1. For example, 60 items at 25
		// per page gives 3 pages.
		lSql17.append("totalpages := nvl(GREATEST(CEIL(totalitems/?),1),1);\n");
		lSql17.addParameters( resolve( "%PAGE_INDEX%", Dialog.ESCAPING.NONE ), Sql.InOutType.IN );
		lSql17.addParameters( resolve( "%PAGE_INDEX%", Dialog.ESCAPING.NONE ), Sql.InOutType.IN );
		// The previous page never drops below 1, and the next page never exceeds totalpages. On
		// page 3 of 3, prev is 2 and next stays 3.
		lSql17.append("if(? > 1) then prevpage := ?-1; else prevpage := 1; end if;\n");
		lSql17.addParameters( resolve( "%PAGE_INDEX%", Dialog.ESCAPING.NONE ), Sql.InOutType.IN );
		lSql17.addParameters( resolve( "%PAGE_INDEX%", Dialog.ESCAPING.NONE ), Sql.InOutType.IN );
		lSql17.append("if(? < totalpages) then nextpage := ?+1; else nextpage := totalpages; end if;\n");
		lSql17.addParameters( "TOTAL_ITEMS", Sql.InOutType.OUT );
		lSql17.append("? := totalitems;\n");
		lSql17.addParameters( resolve( "%PAGE_INDEX%", Dialog.ESCAPING.NONE ), Sql.InOutType.IN );
		lSql17.addParameters( resolve( "%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE ), Sql.InOutType.IN );
		// Page 2 at 25 per page starts at item 26. With no items, currentfirst is set to 0, so the
		// label reads 0-0.
		lSql17.append("currentfirst := (? - 1)*?+1;\n");
		lSql17.append("if totalitems = 0 then\n");
		lSql17.append("currentfirst := totalitems;\n");
		lSql17.append("end if;\n");
		lSql17.addParameters( "CURRENTFIRST", Sql.InOutType.OUT );
		lSql17.append("? := currentfirst;\n");
		lSql17.addParameters( resolve( "%PAGE_INDEX%", Dialog.ESCAPING.NONE ), Sql.InOutType.IN );
		lSql17.addParameters( resolve( "%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE ), Sql.InOutType.IN );
		// The last item is capped at the total. Page 3 at 25 per page with 60 items gives 75,
		// which is cut to 60.
		lSql17.append("currentlast := (?*?);\n");
		lSql17.append("if totalitems < currentlast  then\n");
		lSql17.append("currentlast := totalitems;\n");
		lSql17.append("end if;\n");
		lSql17.addParameters( "CURRENTLAST", Sql.InOutType.OUT );
		lSql17.append("? := currentlast;\n");
		lSql17.addParameters( "TOTAL_PAGES", Sql.InOutType.OUT );
		lSql17.append("? := totalpages;\n");
		lSql17.addParameters( "PREV_PAGE", Sql.InOutType.OUT );
		lSql17.append("? := prevpage;\n");
		lSql17.addParameters( "NEXT_PAGE", Sql.InOutType.OUT );
		lSql17.append("? := nextpage;\n");
		// The pager shows at most five page numbers. With 10 pages, page 1 or 2 shows 1-5, page 9
		// or 10 shows 6-10, and page 7 shows 5-9. With 5 pages or fewer, all of them are shown.
		lSql17.append("if (totalpages <= 5) then\n");
		lSql17.append("pagerstart := 1;\n");
		lSql17.append("pagerend := totalpages;\n");
		lSql17.addParameters( resolve( "%PAGE_INDEX%", Dialog.ESCAPING.NONE ), Sql.InOutType.IN );
		lSql17.append("elsif(? <= 2) then\n");
		lSql17.append("pagerstart := 1;\n");
		lSql17.append("pagerend := 5;\n");
		lSql17.addParameters( resolve( "%PAGE_INDEX%", Dialog.ESCAPING.NONE ), Sql.InOutType.IN );
		lSql17.append("elsif (? >= (totalpages-1)) then\n");
		lSql17.append("pagerstart := totalpages-4;\n");
		lSql17.append("pagerend := totalpages;\n");
		lSql17.append("else\n");
		lSql17.addParameters( resolve( "%PAGE_INDEX%", Dialog.ESCAPING.NONE ), Sql.InOutType.IN );
		lSql17.append("pagerstart := ?-2;\n");
		lSql17.addParameters( resolve( "%PAGE_INDEX%", Dialog.ESCAPING.NONE ), Sql.InOutType.IN );
		lSql17.append("pagerend := ?+2;\n");
		lSql17.append("end if;\n");
		lSql17.addParameters( "FIRST_PAGE", Sql.InOutType.OUT );
		lSql17.append("? := pagerstart;\n");
		lSql17.addParameters( "LAST_PAGE", Sql.InOutType.OUT );
		lSql17.append("? := pagerend;\n");
		lSql17.append("END;\n");
		lSql17.finish();

		Sql lSql18;
		lSql18 = newSql();
		lSql18.setId( "listpagenumber" );
		lSql18.start();
		lSql18.append("SELECT\n");
		lSql18.append("COLUMN_VALUE	PAGER\n");
		// listpagenumber returns one PAGER row for each number from FIRST_PAGE to LAST_PAGE, and
		// dialogSection prints a link for each row.
		lSql18.addParameters( resolve( "%FIRST_PAGE%", Dialog.ESCAPING.NONE ), Sql.InOutType.IN );
		lSql18.addParameters( resolve( "%LAST_PAGE%", Dialog.ESCAPING.NONE ), Sql.InOutType.IN );
		lSql18.append("FROM TABLE(LIST_NUMBER(?, ?))\n");
		lSql18.finish();
	}

	/**
	 * Prints the dialog XML using the values loadSection stored, so it relies on that section
	 * having run first.
	 */
	protected void dialogSection() {
	/*-----------------Role Check---------*/
		iAuthRoles = getAnnotation( "role" );
		if( iAuthRoles != null )
		{
			String lRole = getRole();
			log4j.info( "Current role: " + getRole() );
			log4j.info( "Required roles: " + iAuthRoles );
			if( lRole == null || lRole.equals( "" ) )
			{
				throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException( "Unauthorized for this dialogue. No active role found..." );
			}
			if( !( "," + iAuthRoles + "," ).contains( "," + lRole + "," ) )
			{
				throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException( "Unauthorized for this dialogue" );
			}
		}
		iLanguageIdx = getLanguageIdx( cLanguages );

		// The dialog title is the translated caption followed by the month name from MAANDTEKST.
		print( "<diag revision=\"$Revision: 1.3 $\" name=\"" + cTranslations[0][iLanguageIdx] + " " );
		print( resolve("%MAANDTEKST%") );
		print( "\" klantlogo=\"" );
		print( resolve("%COMM_LOGO%") );
		print( "\" id=\"" );
		print( resolve("%cddid%") );
		print( "\" debug=\"" );
		print( resolve("%DD_DIAG_DEBUG%") );
		print( "\" css=\"" );
		// The CSS name is resolved in two steps: %cmode% first, then %<value>_CSS%. A cmode of X
		// reads %X_CSS%.
		print( resolve("%" + resolve("%cmode%") + "_CSS%") );
		print( "\" user=\"" );
		print( resolve("%cusername%") );
		print( "\" base=\"" );
		print( resolve("%DD_PUB_BASE_URL%") );
		print( "/\" sub_base=\"" );
		print( resolve("%DD_SUB_NAME%") );
		print( "\">" );
		print( "<attrset>" );
		print( "<attr fieldtype=\"submit_button\" id=\"previous\" button_label=\"" + cTranslations[1][iLanguageIdx] + "\" fspan=\"1\" lspan=\"1\" align=\"right\">" );
		print( "</attr>" );
		print( "<attr fieldtype=\"submit_button\" id=\"next\" button_label=\"" + cTranslations[2][iLanguageIdx] + "\" fspan=\"1\" lspan=\"1\" align=\"left\">" );
		print( "</attr>" );
		print( "<attr fieldtype=\"hidden\" id=\"F_PEILDATUM\">" );
		print( "<content>" );
		print( resolve("%PEILDATUM%") );
		print( "</content>" );
		print( "</attr>" );
		print( "</attrset>" );
		print( "<attrset>" );
		// The sort link carries the current PEILDATUM, so re-sorting stays on the same month.
		print( "<attr fieldtype=\"table_list\" id=\"F_OBJ_ID\" width=\"100%\" sortcall=\"" );
		print( resolve("%DD_URL%") );
		print( "=" );
		print( resolve("%cddid%") );
		print( "&amp;PEILDATUM=" );
		print( resolve("%PEILDATUM%") );
		print( "\" sort=\"" );
		print( resolve("%SORT%") );
		print( "\">" );
		print( "<header>" );
		print( "Geb.datum" );
		print( "</header>" );
		print( "<header sort=\"ATTR1_VALUE\">" );
		print( resolve("%HEADER1%") );
		print( "</header>" );
		print( "<header sort=\"ATTR2_VALUE\">" );
		print( resolve("%HEADER2%") );
		print( "</header>" );
		print( "<header sort=\"ATTR3_VALUE\">" );
		print( resolve("%HEADER3%") );
		print( "</header>" );
		// The row loop runs only when OBJECT_ID resolves non-empty. Inside the loop, each %NAME%
		// resolves to the current listobject row, and only the date and the first three attribute
		// columns are shown.
		if( !resolve("%OBJECT_ID%").equals("") )
		{
			Loop lLoop45;
			lLoop45 = newLoop();
			lLoop45.setOver( "listobject" );
			lLoop45.start();
			while( lLoop45.isTrue() )
			{
				print( "<item value=\"" );
				print( resolve("%OBJECT_ID%") );
				print( "\">" );
				print( "<label>" );
				print( resolve("%GEBOORTEDATUM%") );
				print( "</label>" );
				print( "<label>" );
				print( resolve("%ATTR1_VALUE%") );
				print( "</label>" );
				print( "<label>" );
				print( resolve("%ATTR2_VALUE%") );
				print( "</label>" );
				print( "<label>" );
				print( resolve("%ATTR3_VALUE%") );
				print( "</label>" );
				print( "</item>" );
			}
			lLoop45.finish();
		}
		// The pager's links reuse PAGE_INDEX and P_ITEMS_PER_PAGE, the same names loadSection
		// reads, so a page or size change feeds back into the next load.
		print( "<pager index=\"PAGE_INDEX\" position=\"bottom\" pagecall=\"" );
		print( resolve("%DD_URL%") );
		print( "=" );
		print( resolve("%cddid%") );
		// The Java string prints \%F_PEILDATUM\% literally here: the page call takes the hidden field.
		print( "&amp;PEILDATUM=\\%F_PEILDATUM\\%\" pageindex=\"PAGE_INDEX\" current=\"" );
		print( resolve("%PAGE_INDEX%") );
		print( "\" pagesize=\"P_ITEMS_PER_PAGE\" pagerlabel=\"" );
		print( resolve("%CURRENTFIRST%") );
		print( "-" );
		print( resolve("%CURRENTLAST%") );
		// With 60 items on page 2 in Dutch, the label reads "26-50 van 60 totaal".
		print( " " + cTranslations[3][iLanguageIdx] + " " );
		print( resolve("%TOTAL_ITEMS%") );
		print( " " + cTranslations[4][iLanguageIdx] + "\">" );
		print( "<page page_index=\"1\" label=\"" + cTranslations[5][iLanguageIdx] + "\">" );
		print( "</page>" );
		print( "<page page_index=\"" );
		print( resolve("%PREV_PAGE%") );
		print( "\" label=\"" + cTranslations[6][iLanguageIdx] + "\">" );
		print( "</page>" );
		// The first, previous, next and last links around the numbered pages use the page values
		// that the PL/SQL block produced.
		Loop lLoop50;
		lLoop50 = newLoop();
		lLoop50.setOver( "listpagenumber" );
		lLoop50.start();
		while( lLoop50.isTrue() )
		{
			print( "<page page_index=\"" );
			print( resolve("%PAGER%") );
			print( "\" label=\"" );
			print( resolve("%PAGER%") );
			print( "\">" );
			print( "</page>" );
		}
		lLoop50.finish();
		print( "<page page_index=\"" );
		print( resolve("%NEXT_PAGE%") );
		print( "\" label=\"" + cTranslations[7][iLanguageIdx] + "\">" );
		print( "</page>" );
		print( "<page page_index=\"" );
		print( resolve("%TOTAL_PAGES%") );
		print( "\" label=\"" + cTranslations[8][iLanguageIdx] + "\">" );
		print( "</page>" );
		// Choosing one of these sizes sets P_ITEMS_PER_PAGE, which loadSection stores in the
		// session as ITEMS_PER_PAGE.
		print( "<pagesize prefix=\"" + cTranslations[9][iLanguageIdx] + "\">" );
		print( "<item value=\"10\">" );
		print( "10" );
		print( "</item>" );
		print( "<item value=\"25\">" );
		print( "25" );
		print( "</item>" );
		print( "<item value=\"50\">" );
		print( "50" );
		print( "</item>" );
		print( "<item value=\"100\">" );
		print( "100" );
		print( "</item>" );
		print( "</pagesize>" );
		print( "</pager>" );
		print( "</attr>" );
		print( "</attrset>" );
		print( "</diag>" );
	}

	/**
	 * Handles the buttons: next and previous compute a new PEILDATUM into RESULTAAT, and the last
	 * block redirects with it. Any other target falls through without output.
	 */
	protected void submitSection() {
	/*-----------------Role Check---------*/
		iAuthRoles = getAnnotation( "role" );
		if( iAuthRoles != null )
		{
			String lRole = getRole();
			log4j.info( "Current role: " + getRole() );
			log4j.info( "Required roles: " + iAuthRoles );
			if( lRole == null || lRole.equals( "" ) )
			{
				throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException( "Unauthorized for this dialogue. No active role found..." );
			}
			if( !( "," + iAuthRoles + "," ).contains( "," + lRole + "," ) )
			{
				throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException( "Unauthorized for this dialogue" );
			}
		}
		iLanguageIdx = getLanguageIdx( cLanguages );

		// The target is compared as a whole name in a comma-wrapped list, the same way as the role
		// check.
		if( ( ",next," ).contains( "," + getTarget() + "," ) )
		{
			Sql lSql62;
			lSql62 = newSql();
			lSql62.start();
			lSql62.addParameters( resolve( "%F_PEILDATUM%", Dialog.ESCAPING.NONE ), Sql.InOutType.IN );
			// The step is 30 days, not a calendar month. The first of a 31-day month plus 30 lands
			// on the 31st of that same month, so the report month can stay the same.
			lSql62.append("SELECT TO_CHAR( TO_DATE(?,'DD-MM-YYYY') + 30,'DD-MM-YYYY')  \"RESULTAAT\" FROM DUAL\n");
			lSql62.finish();
		}

		if( ( ",previous," ).contains( "," + getTarget() + "," ) )
		{
			Sql lSql63;
			lSql63 = newSql();
			lSql63.start();
			lSql63.addParameters( resolve( "%F_PEILDATUM%", Dialog.ESCAPING.NONE ), Sql.InOutType.IN );
			lSql63.append("SELECT TO_CHAR( TO_DATE(?,'DD-MM-YYYY') - 30,'DD-MM-YYYY')  \"RESULTAAT\" FROM DUAL\n");
			lSql63.finish();
		}

		// For Submit no RESULTAAT is computed, so the redirect keeps the date shown (F_PEILDATUM).
		// The return ends the section after the redirect.
		if( ( ",next,previous,Submit," ).contains( "," + getTarget() + "," ) )
		{
			nl.evlavel.cheyenne.engine.components.Redirect lRedirect64;
			lRedirect64 = newRedirect();
			lRedirect64.start();
			// cddid and the date are URL-escaped. Submit reuses the shown date F_PEILDATUM, while
			// next and previous use the shifted RESULTAAT.
			lRedirect64.append("cddid=" + resolve( "%cddid%", Dialog.ESCAPING.URL ) + "&PEILDATUM=" + resolve( getTarget().equals("Submit") ? "%F_PEILDATUM%" : "%RESULTAAT%", Dialog.ESCAPING.URL ) + "");
			lRedirect64.finish();
			return;
		}
	}

	/**
	 * Position 0 is null so that the language indexes 1 and 2 line up with the translation
	 * columns.
	 */
	private final static String cLanguages[] = { null, "nl", "en", };
	/**
	 * Each row holds a key followed by its nl and en texts. dialogSection reads rows 0 to 9 by
	 * fixed index, so inserting a row shifts every later label. The texts are already XML-escaped
	 * because they are printed straight into attributes.
	 */
	private final static String cTranslations[][] = 
	{
		{ "NGKVerjaardagen.cap", "Verjaardagen in", "Dates of birth in", },
		{ "DMOPrevious.btn", "Vorige", "Previous", },
		{ "DMONext.btn", "Volgende", "Next", },
		{ "PageFrom", "van", "of", },
		{ "PageTotal", "totaal", "total", },
		{ "PageFirst.cmd", "&lt;&lt;", "&lt;&lt;", },
		{ "PagePrevious.cmd", "&lt;", "&lt;", },
		{ "PageNext.cmd", "&gt;", "&gt;", },
		{ "PageLast.cmd", "&gt;&gt;", "&gt;&gt;", },
		{ "PageSize", "Aantal items per pagina:", "Number of entries per page:", },
	};

}
