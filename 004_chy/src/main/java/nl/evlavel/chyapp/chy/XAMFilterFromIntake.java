/*
 * Builds a paged dialog that lists intake records joined to their forms, lets the user enter a
 * filter name and description and pick one intake, and stores that filter through a database
 * procedure. loadSection sets default paging variables, runs the paged query stmt_6, then runs a
 * PL/SQL block that derives the total pages, previous and next pages and a pager window of up to
 * five pages. dialogSection prints the dialog markup; it reads the stmt_6 rows and the page values
 * that loadSection produces. On the save target, submitSection calls the store procedure, turns
 * its result code into a RES_n target, picks a message and redirects back to this dialog with
 * feedback. All three sections repeat the same role check before doing anything else.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.evlavel.cheyenne.engine.components.Sql.InOutType;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class XAMFilterFromIntake extends Dialog {

  /**
   * Column index into the cTranslations rows, recomputed from cLanguages at the start of every
   * section; column 0 of each row holds the key, so only indexes 1 and 2 pick a translated text.
   */
  private int iLanguageIdx;
	/**
	 * Comma-separated list taken from the "role" annotation; when it is null the role check is
	 * skipped entirely.
	 */
	private String iAuthRoles;
	private static Logger log4j = Log4jUtil.createLogger();

  protected void initialize() {
    setLegacyMode( false );
  }

  protected void loadSection() {
    iAuthRoles= getAnnotation( "role" );
		if ( iAuthRoles!= null ) {
			String lRole = getRole();
			log4j.info( "Current role: " + getRole() );
			log4j.info( "Required roles: " + iAuthRoles );
			if ( (lRole== null) || lRole.equals( "" ) ) {
				throw new CheyenneAuthorizationException( "Unauthorized for this dialogue. No active role found..." );
			}
			else {
				// Both sides are wrapped in commas so only whole entries match: for roles
				// "editor,admin", role "admin" finds ",admin," in ",editor,admin," and passes,
				// while role "adm" finds no ",adm," and is rejected. A null or empty role has
				// already been rejected above.
				if ( ("," + iAuthRoles+ ",").contains( ","+ lRole+ "," )== false ) {
					throw new CheyenneAuthorizationException( "Unauthorized for this dialogue" );
				}
			}
		}
    iLanguageIdx= getLanguageIdx( cLanguages );
    Assign lAssign1= newAssign();
    // The lock flags get "true" as their default before being copied from the configured LOCK_LIB
    // and EXTERNAL_USERMANAGEMENT values.
    lAssign1.setDefault( "true" );
    lAssign1.start();
    lAssign1.assign( "LOCK_LIB", "" +resolve( "%LOCK_LIB%", ESCAPING.NONE )+ "" );
    lAssign1.assign( "LOCK_USERMANAGEMENT", "" +resolve( "%EXTERNAL_USERMANAGEMENT%", ESCAPING.NONE )+ "" );
    lAssign1.finish();
    Assign lAssign2= newAssign();
    // ITEMS_PER_PAGE defaults to 10 and PAGE_INDEX to 1; both feed the row bounds of stmt_6 and
    // the pager arithmetic below.
    lAssign2.setDefault( "10" );
    lAssign2.start();
    lAssign2.assign( "ITEMS_PER_PAGE", "" +resolve( "%ITEMS_PER_PAGE%", ESCAPING.NONE )+ "" );
    lAssign2.finish();
    Assign lAssign3= newAssign();
    lAssign3.setDefault( "1" );
    lAssign3.start();
    lAssign3.assign( "PAGE_INDEX", "" +resolve( "%PAGE_INDEX%", ESCAPING.NONE )+ "" );
    lAssign3.finish();
    Sql lSql4= newSql();
    // The id stmt_6 is what the Loop in dialogSection iterates over, so renaming it here means
    // renaming it there too.
    lSql4.setId( "stmt_6" );
    lSql4.start();
    lSql4.append( "SELECT * FROM ( SELECT A.INTAKE_ID INTAKE_ID_S, V.FORM_NAME\n" );
    lSql4.append( "INTAKE_NAME_S, V.FORM_DESCRIPTION INTAKE_DESCRIPTION_S,\n" );
    // ROW_NUMBER numbers rows by form name, then intake id, and COUNT(*) OVER () repeats the total
    // row count on every row, so paging needs no second count query.
    lSql4.append( "TO_CHAR(A.INTAKE_DATE,'DD-MM-YYYY') INTAKE_DATE_S, ROW_NUMBER() OVER (ORDER BY V.FORM_NAME, A.INTAKE_ID) RNUM,COUNT (*) OVER () countall\n" );
    lSql4.append( "FROM XAM_INTAKE A, XAM_FORM V WHERE A.FORM_ID=V.FORM_ID ORDER BY\n" );
    lSql4.append( "V.FORM_NAME ) TABLESEL WHERE TABLESEL.RNUM >=\n" );
    // Parameters bind to the ? placeholders in the order they are added: PAGE_INDEX,
    // ITEMS_PER_PAGE, PAGE_INDEX, ITEMS_PER_PAGE. For page 3 with 10 per page the bounds become
    // RNUM >= (3-1)*10+1 = 21 and RNUM <= 3*10 = 30.
    lSql4.addParameters( resolve( "%PAGE_INDEX%", ESCAPING.NONE ) , InOutType.IN );
    lSql4.addParameters( resolve( "%ITEMS_PER_PAGE%", ESCAPING.NONE ) , InOutType.IN );
    lSql4.addParameters( resolve( "%PAGE_INDEX%", ESCAPING.NONE ) , InOutType.IN );
    lSql4.addParameters( resolve( "%ITEMS_PER_PAGE%", ESCAPING.NONE ) , InOutType.IN );
    lSql4.append( "((? - 1)*?+1) AND TABLESEL.RNUM <= (?*?) ORDER BY TABLESEL.RNUM\n" );
    lSql4.finish();
    Sql lSql5= newSql();
    // Each addParameters call must come before the append that holds its ?, and IN values and OUT
    // variable names share one ordered list.
    lSql5.start();
    lSql5.append( "DECLARE\n" );
    lSql5.append( "nextpage number;\n" );
    lSql5.append( "prevpage number;\n" );
    lSql5.append( "totalpages number;\n" );
    lSql5.append( "pagerstart number;\n" );
    lSql5.append( "pagerend number;\n" );
    lSql5.append( "BEGIN\n" );
    lSql5.addParameters( resolve( "%COUNTALL%", ESCAPING.NONE ) , InOutType.IN );
    lSql5.addParameters( resolve( "%ITEMS_PER_PAGE%", ESCAPING.NONE ) , InOutType.IN );
    // Total pages is the row count divided by items per page, rounded up: 45 rows at 10 per page
    // gives CEIL(4.5) = 5. nvl turns a null count into 1 page.
    lSql5.append( "totalpages := nvl(CEIL(TO_NUMBER(LIST_ELEMENT(?, 1, ','))/?),1);\n" );
    lSql5.addParameters( resolve( "%PAGE_INDEX%", ESCAPING.NONE ) , InOutType.IN );
    lSql5.addParameters( resolve( "%PAGE_INDEX%", ESCAPING.NONE ) , InOutType.IN );
    // The previous page clamps at 1 and the next page clamps at totalpages, so on page 5 of 5 the
    // next link stays on 5.
    lSql5.append( "if(? > 1) then prevpage := ?-1; else prevpage := 1; end if;\n" );
    lSql5.addParameters( resolve( "%PAGE_INDEX%", ESCAPING.NONE ) , InOutType.IN );
    lSql5.addParameters( resolve( "%PAGE_INDEX%", ESCAPING.NONE ) , InOutType.IN );
    lSql5.append( "if(? < totalpages) then nextpage := ?+1; else nextpage := totalpages; end if;\n" );
    lSql5.addParameters( resolve( "%COUNTALL%", ESCAPING.NONE ) , InOutType.IN );
    // A null COUNTALL sets LOCK_DATA to 'true' and LOCK_NODATA to 'false'; any other value sets
    // them the other way round.
    lSql5.append( "if(? is null) then\n" );
    lSql5.addParameters( "LOCK_DATA" , InOutType.OUT );
    lSql5.append( "? := 'true';\n" );
    lSql5.addParameters( "LOCK_NODATA" , InOutType.OUT );
    lSql5.append( "? := 'false';\n" );
    lSql5.append( "else\n" );
    lSql5.addParameters( "LOCK_DATA" , InOutType.OUT );
    lSql5.append( "? := 'false';\n" );
    lSql5.addParameters( "LOCK_NODATA" , InOutType.OUT );
    lSql5.append( "? := 'true';\n" );
    lSql5.append( "end if;\n" );
    lSql5.addParameters( "TOTAL_PAGES" , InOutType.OUT );
    lSql5.append( "? := totalpages;\n" );
    lSql5.addParameters( "PREV_PAGE" , InOutType.OUT );
    lSql5.append( "? := prevpage;\n" );
    lSql5.addParameters( "NEXT_PAGE" , InOutType.OUT );
    lSql5.append( "? := nextpage;\n" );
    // The pager window spans up to five pages around the current one. With 12 pages: page 2 gives
    // 1..5, page 11 gives 8..12, and page 6 gives 4..8. With 4 pages it is simply 1..4.
    lSql5.append( "if (totalpages <= 5) then\n" );
    lSql5.append( "pagerstart := 1;\n" );
    lSql5.append( "pagerend := totalpages;\n" );
    lSql5.addParameters( resolve( "%PAGE_INDEX%", ESCAPING.NONE ) , InOutType.IN );
    lSql5.append( "elsif(? <= 2) then\n" );
    lSql5.append( "pagerstart := 1;\n" );
    lSql5.append( "pagerend := 5;\n" );
    lSql5.addParameters( resolve( "%PAGE_INDEX%", ESCAPING.NONE ) , InOutType.IN );
    lSql5.append( "elsif (? >= (totalpages-1)) then\n" );
    lSql5.append( "pagerstart := totalpages-4;\n" );
    lSql5.append( "pagerend := totalpages;\n" );
    lSql5.append( "else\n" );
    lSql5.addParameters( resolve( "%PAGE_INDEX%", ESCAPING.NONE ) , InOutType.IN );
    lSql5.append( "pagerstart := ?-2;\n" );
    lSql5.addParameters( resolve( "%PAGE_INDEX%", ESCAPING.NONE ) , InOutType.IN );
    lSql5.append( "pagerend := ?+2;\n" );
    lSql5.append( "end if;\n" );
    lSql5.addParameters( "FIRST_PAGE" , InOutType.OUT );
    lSql5.append( "? := pagerstart;\n" );
    lSql5.addParameters( "LAST_PAGE" , InOutType.OUT );
    lSql5.append( "? := pagerend;\n" );
    lSql5.append( "END;\n" );
    lSql5.finish();
  }

  protected void dialogSection() {
    iAuthRoles= getAnnotation( "role" );
		if ( iAuthRoles!= null ) {
			String lRole = getRole();
			log4j.info( "Current role: " + getRole() );
			log4j.info( "Required roles: " + iAuthRoles );
			if ( (lRole== null) || lRole.equals( "" ) ) {
				throw new CheyenneAuthorizationException( "Unauthorized for this dialogue. No active role found..." );
			}
			else {
				if ( ("," + iAuthRoles+ ",").contains( ","+ lRole+ "," )== false ) {
					throw new CheyenneAuthorizationException( "Unauthorized for this dialogue" );
				}
			}
		}
    iLanguageIdx= getLanguageIdx( cLanguages );
    // Row 0 of cTranslations is the dialog caption. The css attribute resolves in two steps: the
    // value of cmode is put in front of _CSS, so a cmode of "print" reads %print_CSS%.
    print( "<diag revision=\"$Revision: 1.2 $\" name=\"" +cTranslations[0][iLanguageIdx]+ "\" klantlogo=\"" );
    print( resolve( "%COMM_LOGO%" ) );
    print( "\" id=\"" );
    print( resolve( "%cddid%" ) );
    print( "\" css=\"" );
    print( resolve( "%" +resolve( "%cmode%" )+ "_CSS%" ) );
    print( "\" user=\"" );
    print( resolve( "%cusername%" ) );
    print( "\" base=\"" );
    print( resolve( "%DD_PUB_BASE_URL%" ) );
    print( "/\" sub_base=\"" );
    print( resolve( "%DD_SUB_NAME%" ) );
    print( "\">" );
    print( "<attrset>" );
    // The id "save" is the target that submitSection checks before it stores anything.
    print( "<attr fieldtype=\"submit_button\" id=\"save\" button_label=\"" +cTranslations[1][iLanguageIdx]+ "\" fspan=\"1\" mode=\"bottom\">" );
    print( "</attr>" );
    print( "<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" +cTranslations[2][iLanguageIdx]+ "\" fspan=\"1\" mode=\"bottom\">" );
    print( "<content>" );
    print( resolve( "%DD_URL%" ) );
    print( "=XAMFilterStart" );
    print( "</content>" );
    print( "</attr>" );
    print( "</attrset>" );
    print( "<attrset>" );
    print( "<attr id=\"FDBACK_OK\" fieldtype=\"feedbackoktext\" fspan=\"1\" align=\"center\">" );
    print( "<content>" );
    print( resolve( "%FEEDBACK_OK%" ) );
    print( "</content>" );
    print( "</attr>" );
    print( "<attr id=\"FDBACK_ERROR\" fieldtype=\"feedbackerrortext\" fspan=\"1\" align=\"center\">" );
    print( "<content>" );
    print( resolve( "%FEEDBACK_ERROR%" ) );
    print( "</content>" );
    print( "</attr>" );
    print( "</attrset>" );
    print( "<attrset>" );
    // The value of FILTER_NAME_F must be 1 to 50 characters long and comes back as %FILTER_NAME_F%
    // on submit. The prefill from P_FILTER_NAME is filled by the error redirect in submitSection.
    print( "<attr fieldtype=\"text\" id=\"FILTER_NAME_F\" label=\"" +cTranslations[3][iLanguageIdx]+ "\" lspan=\"1\" fspan=\"1\" lalign=\"right\" validate=\"length|1|50\" errortext=\"" +cTranslations[4][iLanguageIdx]+ "\">" );
    print( "<content>" );
    print( resolve( "%P_FILTER_NAME%" ) );
    print( "</content>" );
    print( "</attr>" );
    print( "</attrset>" );
    print( "<attrset>" );
    print( "<attr fieldtype=\"textarea\" cols=\"45\" rows=\"4\" id=\"DESCRIPTION_F\" label=\"" +cTranslations[5][iLanguageIdx]+ "\" lspan=\"1\" fspan=\"1\" lalign=\"right\" size=\"50\">" );
    print( "<content>" );
    print( resolve( "%P_DESCRIPTION%" ) );
    print( "</content>" );
    print( "</attr>" );
    print( "</attrset>" );
    print( "<attrset>" );
    print( "<attr fieldtype=\"stripe\" id=\"streep\" lspan=\"2\">" );
    print( "</attr>" );
    print( "</attrset>" );
    print( "<attrset>" );
    // Shows "Page X of Y", using PAGE_INDEX and the TOTAL_PAGES computed by the PL/SQL block in
    // loadSection.
    print( "<attr fieldtype=\"labelfield\" label=\"" +cTranslations[6][iLanguageIdx]+ " " );
    print( resolve( "%PAGE_INDEX%" ) );
    print( " " +cTranslations[7][iLanguageIdx]+ " " );
    print( resolve( "%TOTAL_PAGES%" ) );
    print( "\" id=\"table info\">" );
    print( "</attr>" );
    print( "</attrset>" );
    print( "<attrset>" );
    // The selected item value is submitted under the id INTAKE_ID_F, and page_call reloads this
    // same dialog with PAGE_INDEX set to the requested page.
    print( "<attr fieldtype=\"table_sel\" id=\"INTAKE_ID_F\" page_call=\"" );
    print( resolve( "%DD_URL%" ) );
    print( "=" );
    print( resolve( "%COREPREFIX%" ) );
    print( "XAMFilterFromIntake\" page_index=\"PAGE_INDEX\" fspan=\"2\">" );
    // The four headers must stay in the same order as the four labels printed for each item:
    // number, name, description, date.
    print( "<header>" );
    print( "" +cTranslations[8][iLanguageIdx]+ "" );
    print( "</header>" );
    print( "<header>" );
    print( "" +cTranslations[3][iLanguageIdx]+ "" );
    print( "</header>" );
    print( "<header>" );
    print( "" +cTranslations[5][iLanguageIdx]+ "" );
    print( "</header>" );
    print( "<header>" );
    print( "" +cTranslations[9][iLanguageIdx]+ "" );
    print( "</header>" );
    Loop lLoop50= newLoop();
    lLoop50.setOver( "stmt_6" );
    lLoop50.start();
    // Inside each pass, the %..._S% names resolve to the column aliases of the current stmt_6 row;
    // the intake id serves as both the item value and the first label.
    while( lLoop50.isTrue() ) {
      print( "<item value=\"" );
      print( resolve( "%INTAKE_ID_S%" ) );
      print( "\">" );
      print( "<label>" );
      print( resolve( "%INTAKE_ID_S%" ) );
      print( "</label>" );
      print( "<label>" );
      print( resolve( "%INTAKE_NAME_S%" ) );
      print( "</label>" );
      print( "<label>" );
      print( resolve( "%INTAKE_DESCRIPTION_S%" ) );
      print( "</label>" );
      print( "<label>" );
      print( resolve( "%INTAKE_DATE_S%" ) );
      print( "</label>" );
      print( "</item>" );
    }
    lLoop50.finish();
    // The four links go to page 1, PREV_PAGE, NEXT_PAGE and TOTAL_PAGES, as computed in
    // loadSection.
    print( "<pager index=\"PAGE_INDEX\" position=\"both\">" );
    print( "<page page_index=\"1\" label=\"" +cTranslations[10][iLanguageIdx]+ "\">" );
    print( "</page>" );
    print( "<page page_index=\"" );
    print( resolve( "%PREV_PAGE%" ) );
    print( "\" label=\"" +cTranslations[11][iLanguageIdx]+ "\">" );
    print( "</page>" );
    print( "<page page_index=\"" );
    print( resolve( "%NEXT_PAGE%" ) );
    print( "\" label=\"" +cTranslations[12][iLanguageIdx]+ "\">" );
    print( "</page>" );
    print( "<page page_index=\"" );
    print( resolve( "%TOTAL_PAGES%" ) );
    print( "\" label=\"" +cTranslations[13][iLanguageIdx]+ "\">" );
    print( "</page>" );
    print( "</pager>" );
    print( "</attr>" );
    print( "</attrset>" );
    print( "</diag>" );
  }

  protected void submitSection() {
    iAuthRoles= getAnnotation( "role" );
		if ( iAuthRoles!= null ) {
			String lRole = getRole();
			log4j.info( "Current role: " + getRole() );
			log4j.info( "Required roles: " + iAuthRoles );
			if ( (lRole== null) || lRole.equals( "" ) ) {
				throw new CheyenneAuthorizationException( "Unauthorized for this dialogue. No active role found..." );
			}
			else {
				if ( ("," + iAuthRoles+ ",").contains( ","+ lRole+ "," )== false ) {
					throw new CheyenneAuthorizationException( "Unauthorized for this dialogue" );
				}
			}
		}
    iLanguageIdx= getLanguageIdx( cLanguages );
    // The store call gets the name, the description and the selected intake id as IN values, and
    // its status comes back in the OUT variable P_RESULT. The four ? marks are split across two
    // appends but bind in the order they are added.
    if ( ",save,".contains( ","+ getTarget()+ "," ) ) {
      Sql lSql56= newSql();
      lSql56.start();
      lSql56.addParameters( resolve( "%FILTER_NAME_F%", ESCAPING.NONE ) , InOutType.IN );
      lSql56.append( "BEGIN /*Store filter*/ XAM_INTAKE_FILTERADD( ?,\n" );
      lSql56.addParameters( resolve( "%DESCRIPTION_F%", ESCAPING.NONE ) , InOutType.IN );
      lSql56.addParameters( resolve( "%INTAKE_ID_F%", ESCAPING.NONE ) , InOutType.IN );
      lSql56.addParameters( "P_RESULT" , InOutType.OUT );
      lSql56.append( "?, ?, ? ); END;\n" );
      lSql56.finish();
    }
    if ( ",save,".contains( ","+ getTarget()+ "," ) ) {
      Assign lAssign57= newAssign();
      lAssign57.setDefault( "RES_1" );
      lAssign57.start();
      // The target is rewritten to "RES_" plus the result code, with RES_1 as the default. The
      // checks below compare getTarget() against RES_n values, so they depend on this assignment
      // taking effect.
      lAssign57.assign( "target", "RES_" +resolve( "%P_RESULT%", ESCAPING.NONE )+ "" );
      lAssign57.finish();
    }
    // Result codes map to messages: 0 gives row 14 (saved), 1 gives row 15 (not saved), 2 gives
    // row 16 (values too long), 3 gives row 17 (still in use).
    if ( ",RES_0,".contains( ","+ getTarget()+ "," ) ) {
      Assign lAssign58= newAssign();
      lAssign58.start();
      lAssign58.assign( "MSG", "" +cTranslations[14][iLanguageIdx]+ "" );
      lAssign58.finish();
    }
    if ( ",RES_1,".contains( ","+ getTarget()+ "," ) ) {
      Assign lAssign59= newAssign();
      lAssign59.start();
      lAssign59.assign( "MSG", "" +cTranslations[15][iLanguageIdx]+ "" );
      lAssign59.finish();
    }
    if ( ",RES_2,".contains( ","+ getTarget()+ "," ) ) {
      Assign lAssign60= newAssign();
      lAssign60.start();
      lAssign60.assign( "MSG", "" +cTranslations[16][iLanguageIdx]+ "" );
      lAssign60.finish();
    }
    if ( ",RES_3,".contains( ","+ getTarget()+ "," ) ) {
      Assign lAssign61= newAssign();
      lAssign61.start();
      lAssign61.assign( "MSG", "" +cTranslations[17][iLanguageIdx]+ "" );
      lAssign61.finish();
    }
    // On a failure code the dialog reopens with the name and description URL-escaped into
    // P_FILTER_NAME and P_DESCRIPTION, so the form comes back filled in, and the message goes into
    // FEEDBACK_ERROR. Success passes only FEEDBACK_OK, so the fields come back empty. Any other
    // target gets no redirect.
    if ( ",RES_1,RES_2,RES_3,".contains( ","+ getTarget()+ "," ) ) {
      Redirect lRedirect62= newRedirect();
      lRedirect62.start();
      lRedirect62.append( "cddid=XAMFilterFromIntake&P_FILTER_NAME="+ resolve( "%FILTER_NAME_F%", ESCAPING.URL )+ "&P_DESCRIPTION="+ resolve( "%DESCRIPTION_F%", ESCAPING.URL )+ "&FEEDBACK_ERROR="+ resolve( "%MSG%", ESCAPING.URL )+ "&" );
      lRedirect62.finish();
    }
    else if ( ",RES_0,".contains( ","+ getTarget()+ "," ) ) {
      Redirect lRedirect63= newRedirect();
      lRedirect63.start();
      lRedirect63.append( "cddid=XAMFilterFromIntake&FEEDBACK_OK="+ resolve( "%MSG%", ESCAPING.URL )+ "&" );
      lRedirect63.finish();
    }
  }
  /**
   * Positions line up with the cTranslations columns: 1 is Dutch and 2 is English, while the null
   * at 0 sits over the key column.
   */
  private static final String[] cLanguages= {null,"nl","en"};
  /**
   * Each row holds a key, a Dutch text and an English text. The code refers to rows by index, so
   * inserting or removing a row shifts every later reference. The pager labels are already written
   * as XML entities because they are printed unescaped into attributes.
   */
  private static final String[][] cTranslations= {{"XAMFilterFromIntake.cap","Maak filter van ingevulde vragenlijst","Create filter from intake"},
      {"Save.cmd","Opslaan","Save"},
      {"Cancel.cmd","Annuleer","Cancel"},
      {"Name.sn","Naam","Name"},
      {"XAM_MES_006","form Name moet ingevuld worden, maximaal 50 karakters","form Name moet ingevuld worden, maximaal 50 karakters"},
      {"Description.sn","Omschrijving","Description"},
      {"Page","Pagina","Page"},
      {"PageFrom","van","of"},
      {"Number.sn","Nummer","Number"},
      {"Date.sn","Datum","Date"},
      {"PageFirst.cmd","&lt;&lt;","&lt;&lt;"},
      {"PagePrevious.cmd","&lt;","&lt;"},
      {"PageNext.cmd","&gt;","&gt;"},
      {"PageLast.cmd","&gt;&gt;","&gt;&gt;"},
      {"XAM_MES_010","Filter opgeslagen","Filter opgeslagen"},
      {"XAM_MES_011","Fout! Filter niet opgeslagen","Fout! Filter niet opgeslagen"},
      {"XAM_MES_004","Fout! Ingevoerde waarden te lang.","Fout! Ingevoerde waarden te lang."},
      {"XAM_MES_012","Fout! Filter nog in gebruik","Fout! Filter nog in gebruik"}
  };
}
