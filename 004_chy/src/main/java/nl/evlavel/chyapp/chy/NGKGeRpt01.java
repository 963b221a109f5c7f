/*
 * Renders a paged report of one model's objects, filtered by a membership code chosen from a popup
 * and by an optional status. loadSection sets fixed ids and request values, then runs the queries
 * whose result sets and OUT values dialogSection later reads by name: the two popup lists, the
 * model's headers and permissions, the page of objects, the paging figures and the pager numbers.
 * dialogSection writes the diag XML from those names. submitSection turns the posted F_ fields
 * back into P_ parameters through a redirect. All three sections first run the same role check and
 * recompute the language index, so none depends on another having set these fields.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Sql.InOutType;

public class NGKGeRpt01 extends Dialog
{
       
	/**
	 * Column index into each cTranslations row. It is set at the start of every section from
	 * cLanguages, before any label is printed.
	 */
	private int iLanguageIdx;
	/**
	 * Comma-separated role names read from the "role" annotation. When it is null, no role check
	 * is made.
	 */
	private String iAuthRoles;

	private static org.apache.log4j.Logger log4j = nl.zenvaro.util.Log4jUtil.createLogger();

	protected void initialize()
	{
		
        this.setLegacyMode(false);
		
	}
    
    protected void loadSection()
    {
	
        // Role check. A null annotation skips it. An empty or missing current role is rejected
        // before the list test.
        iAuthRoles = this.getAnnotation("role");
        if (iAuthRoles != null)
        {
            String iRole = this.getRole();
            log4j.info("Current role: "+this.getRole());
            log4j.info("Required roles: "+iAuthRoles);
            
            if (iRole == null || iRole.equals("") )
            {
                throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }

            // Both sides are wrapped in commas so only whole names match. For roles
            // "admin,editor", role "edit" looks for ",edit," in ",admin,editor," and fails, while
            // "editor" succeeds. Entries are compared exactly, so a space after a comma becomes
            // part of the next name.
            if (!(","+iAuthRoles+",").contains(","+iRole+","))
            {
                throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
		}
	    iLanguageIdx = getLanguageIdx(cLanguages);	

	
		
		//------------------------------------
		// Defaults for this diag
		//------------------------------------

		// feedback definities
	    nl.evlavel.cheyenne.engine.components.Assign assign_feedback = newAssign();
	    assign_feedback.start();
	    assign_feedback.assign("FEEDBACK_OK", 			""+resolve("%FEEDBACK_OK%",ESCAPING.NONE)+"");
		assign_feedback.assign("FEEDBACK_ERROR", 		""+resolve("%FEEDBACK_ERROR%",ESCAPING.NONE)+"");
		assign_feedback.finish();

        // SEARCH model details
	    nl.evlavel.cheyenne.engine.components.Assign p_mod_id = newAssign();
	    p_mod_id.start();
	    // Fixed model id used as the first argument of both model queries below.
	    p_mod_id.assign("P_MOD_ID", 			"1818");
		p_mod_id.finish();
		
		// question id bij lidmaatschap, in XAM bepaald en vastgezet.
		nl.evlavel.cheyenne.engine.components.Assign p_question_id_lid = newAssign();
	    p_question_id_lid.start();
	    // Fixed question ids. They serve as the parameter for the popup option lists, and as the
	    // grid question for the membership answers and status answers in the object list.
	    p_question_id_lid.assign("P_QUESTION_ID_LID", 			"35586");
		p_question_id_lid.finish();

		// question id bij status, in XAM bepaald en vastgezet.
		nl.evlavel.cheyenne.engine.components.Assign p_question_id_stat = newAssign();
	    p_question_id_stat.start();
	    p_question_id_stat.assign("P_QUESTION_ID_STAT", 			"35591");
		p_question_id_stat.finish();

	    nl.evlavel.cheyenne.engine.components.Assign p_ngklid = newAssign();
	    p_ngklid.start();
	    // Current popup selections. They come in as P_NGKLID and P_NGKSTAT through the onchange
	    // and redirect URLs built in dialogSection and submitSection.
	    p_ngklid.assign("P_NGKLID", 			""+resolve("%P_NGKLID%",ESCAPING.NONE)+"");
		p_ngklid.finish();
		
	    nl.evlavel.cheyenne.engine.components.Assign p_ngkstat = newAssign();
	    p_ngkstat.start();
	    p_ngkstat.assign("P_NGKSTAT", 			""+resolve("%P_NGKSTAT%",ESCAPING.NONE)+"");
		p_ngkstat.finish();

		// selecteer de mogelijke lidmaatschappen, opgegeven in XAM
	    nl.evlavel.cheyenne.engine.components.Sql lst_ngklidmaatschap = newSql();
	    lst_ngklidmaatschap.setId("LST_NGKLID");
	    lst_ngklidmaatschap.start();
	    // Options for the membership popup. dialogSection loops over the id LST_NGKLID and prints
	    // LST_NGKLID_ID as the value and LST_NGKLID_VALUE as the label.
	    lst_ngklidmaatschap.addParameters(resolve("%P_QUESTION_ID_LID%",ESCAPING.NONE),InOutType.IN);
	    lst_ngklidmaatschap.append("SELECT QUESTIONANSWER_ID \"LST_NGKLID_ID\", QUESTIONANSWER_VALUE \"LST_NGKLID_VALUE\" FROM XAM_QUESTIONANSWER WHERE QUESTION_ID= ?\n");
		lst_ngklidmaatschap.finish();	

		// selecteer de mogelijke status, opgegeven in XAM
	    nl.evlavel.cheyenne.engine.components.Sql lst_ngkstatus = newSql();
	    lst_ngkstatus.setId("LST_NGKSTAT");
	    lst_ngkstatus.start();
	    lst_ngkstatus.addParameters(resolve("%P_QUESTION_ID_STAT%",ESCAPING.NONE),InOutType.IN);
	    lst_ngkstatus.append("SELECT QUESTIONANSWER_ID \"LST_NGKSTAT_ID\", QUESTIONANSWER_VALUE \"LST_NGKSTAT_VALUE\" FROM XAM_QUESTIONANSWER WHERE QUESTION_ID= ?\n");
		lst_ngkstatus.finish();	

		// retrieve de naam van het model
	    nl.evlavel.cheyenne.engine.components.Sql model_details = newSql();
	    model_details.start();
	    model_details.append("SELECT\n");
	    // A permission value of 0 becomes 'true' and anything else becomes 'false'. The same
	    // mapping is used for the row permissions in the object list.
	    model_details.append("decode(perm_view, 0, 'true', 'false')\tPERM_VIEW,\n");
	    model_details.append("decode(perm_add, 0, 'true', 'false')\tPERM_ADD,\n");
	    model_details.append("model_name,\n");
	    // Each attrN_value becomes a column header, and the matching headerN_type is the largest
	    // display type name of the question attrN_id. listobject reads HEADER2_TYPE to
	    // HEADER5_TYPE, so this query has to run before it.
	    model_details.append("attr1_value HEADER1,\n"
	    		+ "(select max(d.displaytype_name) from xam_displaytype d, xam_context_question c, dmo_model m\n"
	    		+ "where m.context_id = c.context_id and d.displaytype_id = c.displaytype_id\n"
	    		+ "and c.question_id = attr1_id) header1_type,\n");
	    model_details.append("attr2_value HEADER2,\n"
	    		+ "(select max(d.displaytype_name) from xam_displaytype d, xam_context_question c, dmo_model m\n"
	    		+ "where m.context_id = c.context_id and d.displaytype_id = c.displaytype_id\n"
	    		+ "and c.question_id = attr2_id) header2_type,\n");
	    model_details.append("attr3_value HEADER3,\n"
	    		+ "(select max(d.displaytype_name) from xam_displaytype d, xam_context_question c, dmo_model m\n"
	    		+ "where m.context_id = c.context_id and d.displaytype_id = c.displaytype_id\n"
	    		+ "and c.question_id = attr3_id) header3_type,\n");
	    model_details.append("attr4_value HEADER4,\n"
	    		+ "(select max(d.displaytype_name) from xam_displaytype d, xam_context_question c, dmo_model m\n"
	    		+ "where m.context_id = c.context_id and d.displaytype_id = c.displaytype_id\n"
	    		+ "and c.question_id = attr4_id) header4_type,\n");
	    model_details.append("attr5_value HEADER5,\n"
	    		+ "(select max(d.displaytype_name) from xam_displaytype d, xam_context_question c, dmo_model m\n"
	    		+ "where m.context_id = c.context_id and d.displaytype_id = c.displaytype_id\n"
	    		+ "and c.question_id = attr5_id) header5_type\n");
	    // No ? appears in the header text above, so these two parameters bind, in order, to the
	    // model id and user id in the FROM clause below.
	    model_details.addParameters(resolve("%P_MOD_ID%",ESCAPING.NONE),InOutType.IN);
	    model_details.addParameters(resolve("%THIS_USER_ID%",ESCAPING.NONE),InOutType.IN);
	    model_details.append("FROM TABLE(DMO_MODELS.modeldetailsbyid(?, ?))\n");
		model_details.finish();

		// sorteerkolom, standaard op ATTR1_VALUE
	    nl.evlavel.cheyenne.engine.components.Assign assign_sort = newAssign();
		// The sort column falls back to UPPER(ATTR1_VALUE). That value is placed as text into the
		// ORDER BY of listobject.
		assign_sort.setDefault(""+"UPPER(ATTR1_VALUE)"+"");
	    assign_sort.start();
	    assign_sort.assign("SORT", 						""+resolve("%SORT%",ESCAPING.NONE)+"");
		assign_sort.finish();
		
	    nl.evlavel.cheyenne.engine.components.Assign assign_page_index = newAssign();
	    // Page numbering starts at 1. Both the row window and the paging block subtract 1 from
	    // PAGE_INDEX.
	    assign_page_index.setDefault(""+"1"+"");
	    assign_page_index.start();
	    assign_page_index.assign("PAGE_INDEX", 					""+resolve("%PAGE_INDEX%",ESCAPING.NONE)+"");
		assign_page_index.finish();
		
	    nl.evlavel.cheyenne.engine.components.Assign p_items_per_page_default = newAssign();
	    // P_ITEMS_PER_PAGE takes the page size sent by the pager, which names P_ITEMS_PER_PAGE as
	    // its pagesize field. It falls back to the current ITEMS_PER_PAGE.
	    p_items_per_page_default.setDefault(""+resolve("%ITEMS_PER_PAGE%",ESCAPING.NONE)+"");
	    p_items_per_page_default.start();
	    p_items_per_page_default.assign("P_ITEMS_PER_PAGE", ""+resolve("%P_ITEMS_PER_PAGE%",ESCAPING.NONE)+"");
		p_items_per_page_default.finish();
		
	    nl.evlavel.cheyenne.engine.components.Assign p_items_per_page = newAssign();
	    // Session scope keeps the chosen page size across requests, with 25 used when nothing is
	    // set. This assign reads P_ITEMS_PER_PAGE, so it must follow the one above.
	    p_items_per_page.setScope("session");
	    p_items_per_page.setDefault("25");
	    p_items_per_page.start();
	    p_items_per_page.assign("ITEMS_PER_PAGE", ""+resolve("%P_ITEMS_PER_PAGE%",ESCAPING.NONE)+"");
		p_items_per_page.finish();
	
			// alleen als lidmaatschap gevuld is een lijst weergeven
				if (!resolve("%P_NGKLID%").equals("")) 
				{
					/// selecteer de subjects uit xam_grid twee maal

			        nl.evlavel.cheyenne.engine.components.Sql listobject = newSql();
			        listobject.setId("listobject");
			        listobject.start();
			           	////to get the page number
						listobject.append("SELECT t.* FROM ("+"\n");
			        
						listobject.append("SELECT"+"\n");
						listobject.append("s.*,"+"\n");
				           //// to get the rownum which will be page numbers
						listobject.append("ROWNUM rnum FROM ("+"\n");  
				        
						// Oracle numbers ROWNUM before ORDER BY in the same query. The rows are
						// therefore sorted in this innermost select, numbered as rnum in the
						// wrapper, and cut to one page in the outermost select.
						listobject.append("SELECT"+"\n");
						listobject.append("obj.OBJECT_ID,"+"\n");
						listobject.append("obj.OBJECT_NAME,"+"\n");
						listobject.append("obj.OWNER,"+"\n");
						listobject.append("decode(obj.perm_edit, 0, 'true', 'false')\tPERM_EDIT,"+"\n");
						listobject.append("decode(obj.perm_delete, 0, 'true', 'false')\tPERM_DELETE,"+"\n");
						listobject.append("decode(obj.perm_permission, 0, 'true', 'false')\tPERM_PERMISSION,"+"\n");
						// A missing first attribute falls back to the object name, so the
						// clickable first column is not empty.
						listobject.append("nvl(obj.ATTR1_VALUE,obj.OBJECT_NAME) ATTR1_VALUE,"+"\n");

						listobject.addParameters(resolve("%HEADER2_TYPE%",ESCAPING.NONE),InOutType.IN);
						// When the header type bound here is 'Valuta', the value is formatted as a
						// number with two decimals and trimmed: '1234.5' becomes '1234.50'. Any
						// other type passes the raw value through. Each decode takes its own
						// parameter, added just before its text.
						listobject.append("decode(?, 'Valuta', trim(to_char(to_number(obj.ATTR2_VALUE),'99999999999.99')),attr2_value) ATTR2_VALUE,"+"\n");	
						listobject.addParameters(resolve("%HEADER3_TYPE%",ESCAPING.NONE),InOutType.IN);
						listobject.append("decode(?, 'Valuta', trim(to_char(to_number(obj.ATTR3_VALUE),'99999999999.99')),attr3_value) ATTR3_VALUE,"+"\n");
						listobject.addParameters(resolve("%HEADER4_TYPE%",ESCAPING.NONE),InOutType.IN);
						listobject.append("decode(?, 'Valuta', trim(to_char(to_number(obj.ATTR4_VALUE),'99999999999.99')),attr4_value) ATTR4_VALUE,"+"\n");
						listobject.addParameters(resolve("%HEADER5_TYPE%",ESCAPING.NONE),InOutType.IN);					
						listobject.append("decode(?, 'Valuta', trim(to_char(to_number(obj.ATTR5_VALUE),'99999999999.99')),attr5_value) ATTR5_VALUE,"+"\n");

						listobject.append("obj.CREATED_BY,"+"\n");
						listobject.append("obj.CREATED_DATE,"+"\n");
						listobject.append("obj.MODIFIED_DATE,"+"\n");
						listobject.append("obj.ORG_ID,"+"\n");
						listobject.append("obj.DEFAULT_DOCUMENT_ID,"+"\n");
						// The analytic count is taken over all matching rows before the outer page
						// window is applied. It therefore gives the total number of matches, the
						// same on every row, not the size of the page.
						listobject.append("COUNT (*) OVER () countall"+"\n");
			        
						listobject.append("FROM"+"\n");

						listobject.addParameters(resolve("%P_QUESTION_ID_LID%",ESCAPING.NONE),InOutType.IN);						
						// The grid function is called twice, once per question id. The WHERE
						// clause below joins the two on intake_id, so the membership answer and
						// the status answer come from the same intake.
						listobject.append("TABLE (xam_grid.get_answers ('*', CAST(? AS VARCHAR2(1024)), 'last')) grid,"+"\n");

						listobject.addParameters(resolve("%P_QUESTION_ID_STAT%",ESCAPING.NONE),InOutType.IN);						
						listobject.append("TABLE (xam_grid.get_answers ('*', CAST(? AS VARCHAR2(1024)), 'last')) grid1,"+"\n");					
						listobject.addParameters(resolve("%P_MOD_ID%",ESCAPING.NONE),InOutType.IN);
						listobject.addParameters(resolve("%THIS_USER_ID%",ESCAPING.NONE),InOutType.IN);
						// The model id and user id are cast to NUMBER for the object list. Objects
						// are linked to grid subjects through xam_subject.ext_id.
						listobject.append("xam_subject xs, TABLE(DMO_OBJECTS.OBJECTLIST(CAST(? AS NUMBER), CAST(? AS NUMBER))) obj"+"\n");
						
						// een lege status filtert niet
						listobject.addParameters(resolve("%P_NGKLID%",ESCAPING.NONE),InOutType.IN);
						listobject.addParameters(resolve("%P_NGKSTAT%",ESCAPING.NONE),InOutType.IN);
						listobject.addParameters(resolve("%P_NGKSTAT%",ESCAPING.NONE),InOutType.IN);
						listobject.append("WHERE grid.questionanswer_id = ? and (? is null OR grid1.questionanswer_id = ?) and grid.intake_id = grid1.intake_id and grid.subject_id = xs.subject_id and xs.ext_id = obj.object_id" + "\n");

						listobject.append("ORDER BY "+resolveColumnName("SORT")+"\n");
						listobject.append(") s"+"\n");
						// The outer WHERE after this keeps rnum from
						// (PAGE_INDEX-1)*ITEMS_PER_PAGE+1 to PAGE_INDEX*ITEMS_PER_PAGE. Page 3 at
						// 25 per page keeps rows 51 to 75.
						listobject.append(") t"+"\n");
						////end of page number scripts
						listobject.append("WHERE t.RNUM >= (("+resolveColumnName("PAGE_INDEX")+" - 1)*"+resolveColumnName("ITEMS_PER_PAGE")+"+1) AND t.RNUM <= ("+resolveColumnName("PAGE_INDEX")+"*"+resolveColumnName("ITEMS_PER_PAGE") +")\n");
						listobject.finish();		
	
				}
										
			//// to get the totalpages, firstpage, lastpage
			nl.evlavel.cheyenne.engine.components.Sql pagingnum = newSql();
			// An anonymous PL/SQL block turns the total count, page size and page index into the
			// pager figures. Its IN and OUT parameters are added in the same order as the ? in the
			// text, so moving a statement means moving its addParameters calls with it.
			pagingnum.start();
		   		pagingnum.append("DECLARE"+"\n");
		   		pagingnum.append("nextpage number;"+"\n");
		   		pagingnum.append("prevpage number;"+"\n");
		   		pagingnum.append("totalpages number;"+"\n");
		   		pagingnum.append("totalitems number;"+"\n");
		   		pagingnum.append("pagerstart number;"+"\n");
		   		pagingnum.append("pagerend number;"+"\n");
		   		pagingnum.append("currentlast number;"+"\n");
		   		pagingnum.append("currentfirst number;"+"\n");
		   		pagingnum.append("BEGIN"+"\n");
				
				
				
		   		// The total comes from COUNTALL. nvl turns a null result into 0, so when no list
		   		// was built, totalitems is 0 and totalpages is 1.
		   		pagingnum.addParameters(resolve("%COUNTALL%",ESCAPING.NONE),InOutType.IN);
		   		pagingnum.append("totalitems := nvl(TO_NUMBER(LIST_ELEMENT(?, 1, ',')),0);"+"\n");
				
				pagingnum.addParameters(resolve("%ITEMS_PER_PAGE%",ESCAPING.NONE),InOutType.IN);
		   		// Rounds up, so 51 items at 25 per page gives 3 pages, and at least 1.
		   		pagingnum.append("totalpages := nvl(GREATEST(CEIL(totalitems/?),1),1);"+"\n");
		   		
			 	/////logic for prevpage
		   		pagingnum.addParameters(resolve("%PAGE_INDEX%",ESCAPING.NONE),InOutType.IN);
		   		pagingnum.addParameters(resolve("%PAGE_INDEX%",ESCAPING.NONE),InOutType.IN);
		   		// The previous page is one lower but never below 1. Page 1 links to itself.
		   		pagingnum.append("if(? > 1) then prevpage := ?-1; else prevpage := 1; end if;"+"\n");
		   		
		   		/////logic for nextpage
		   		pagingnum.addParameters(resolve("%PAGE_INDEX%",ESCAPING.NONE),InOutType.IN);
		   		pagingnum.addParameters(resolve("%PAGE_INDEX%",ESCAPING.NONE),InOutType.IN);
		   		// The next page is one higher but capped at totalpages. The last page links to
		   		// itself.
		   		pagingnum.append("if(? < totalpages) then nextpage := ?+1; else nextpage := totalpages; end if;"+"\n");
				
		   		// OUT parameters are given by name. The value assigned to the ? becomes
		   		// TOTAL_ITEMS and the like, which the pager label and links resolve.
		   		pagingnum.addParameters("TOTAL_ITEMS", InOutType.OUT);
		   		pagingnum.append("? := totalitems;"+"\n");
		   		
		   		pagingnum.addParameters(resolve("%PAGE_INDEX%",ESCAPING.NONE),InOutType.IN);
		   		pagingnum.addParameters(resolve("%ITEMS_PER_PAGE%",ESCAPING.NONE),InOutType.IN);
		   		// This is the first row number shown. Page 3 at 25 gives 51. With no items it is
		   		// set to 0, so the label reads 0-0.
		   		pagingnum.append("currentfirst := (? - 1)*?+1;"+"\n");
		   		pagingnum.append("if totalitems = 0 then"+"\n");
		   		pagingnum.append("currentfirst := totalitems;"+"\n");
		   		pagingnum.append("end if;"+"\n");
				
		   		pagingnum.addParameters("CURRENTFIRST", InOutType.OUT);
		   		pagingnum.append("? := currentfirst;"+"\n");
		   		
		   		pagingnum.addParameters(resolve("%PAGE_INDEX%",ESCAPING.NONE),InOutType.IN);
		   		pagingnum.addParameters(resolve("%ITEMS_PER_PAGE%",ESCAPING.NONE),InOutType.IN);
		   		// This is the last row number shown, capped by the total. Page 3 at 25 with 60
		   		// items gives 75, capped to 60, and the label reads 51-60.
		   		pagingnum.append("currentlast := (?*?);"+"\n");
		   		
		   		pagingnum.append("if totalitems < currentlast  then"+"\n");
	   			pagingnum.append("currentlast := totalitems;"+"\n");
		   		pagingnum.append("end if;"+"\n");
	   			
		   		pagingnum.addParameters("CURRENTLAST", InOutType.OUT);
		   		pagingnum.append("? := currentlast;"+"\n");
		   		
		   		pagingnum.addParameters("TOTAL_PAGES", InOutType.OUT);
		   		pagingnum.append("? := totalpages;"+"\n");
		   		
		   		pagingnum.addParameters("PREV_PAGE", InOutType.OUT);
		   		pagingnum.append("? := prevpage;"+"\n");

		   		pagingnum.addParameters("NEXT_PAGE", InOutType.OUT);
		   		pagingnum.append("? := nextpage;"+"\n");
		   		
		   		/////to get the range of pages
		   		pagingnum.append("if (totalpages <= 5) then"+"\n");
		   		pagingnum.append("pagerstart := 1;"+"\n");
		   		pagingnum.append("pagerend := totalpages;"+"\n");
		   		///////////////////////////////////////////
		   		pagingnum.addParameters(resolve("%PAGE_INDEX%",ESCAPING.NONE),InOutType.IN);
		   		pagingnum.append("elsif(? <= 2) then"+"\n");
		   		pagingnum.append("pagerstart := 1;"+"\n");
		   		pagingnum.append("pagerend := 5;"+"\n");
		   		///////////////////////////////////////////
		   		pagingnum.addParameters(resolve("%PAGE_INDEX%",ESCAPING.NONE),InOutType.IN);
		   		pagingnum.append("elsif (? >= (totalpages-1)) then"+"\n");
		   		// This branch is reached only when totalpages is above 5, so pagerstart is at
		   		// least 2.
		   		pagingnum.append("pagerstart := totalpages-4;"+"\n");
		   		pagingnum.append("pagerend := totalpages;"+"\n");
		   		///////////////////////////////////////////
		   		pagingnum.append("else"+"\n");
		   		// The else branch's ? come after the elsif ones in the text, so their parameters
		   		// are added last, in the same order.
		   		pagingnum.addParameters(resolve("%PAGE_INDEX%",ESCAPING.NONE),InOutType.IN);
		   		pagingnum.append("pagerstart := ?-2;"+"\n");
		   		pagingnum.addParameters(resolve("%PAGE_INDEX%",ESCAPING.NONE),InOutType.IN);
		   		pagingnum.append("pagerend := ?+2;"+"\n");
		   		pagingnum.append("end if;"+"\n");
		   		///////////////////////////////////////////
		   		
		   		pagingnum.addParameters("FIRST_PAGE", InOutType.OUT);
		   		pagingnum.append("? := pagerstart;"+"\n");
		   		
		   		pagingnum.addParameters("LAST_PAGE", InOutType.OUT);
		   		pagingnum.append("? := pagerend;"+"\n");
		   		pagingnum.append("END;"+"\n");
		   	pagingnum.finish();

		   	/////create the number for the pager(FIRST_PAGE to LAST_PAGE)
		   nl.evlavel.cheyenne.engine.components.Sql pagernum  = newSql();
		   // FIRST_PAGE and LAST_PAGE are OUT values of the block above, so this query must follow
		   // it. Each COLUMN_VALUE row becomes PAGER, which dialogSection prints as a numbered
		   // page link.
		   pagernum.setId("listpagenumber");
		   pagernum.start();
			   pagernum.append("SELECT"+"\n");
			   pagernum.append("COLUMN_VALUE\tPAGER"+"\n");
				pagernum.addParameters(resolve("%FIRST_PAGE%",ESCAPING.NONE),InOutType.IN);
				pagernum.addParameters(resolve("%LAST_PAGE%",ESCAPING.NONE),InOutType.IN);
			   pagernum.append("FROM TABLE(LIST_NUMBER(?, ?))"+"\n");
		   pagernum.finish();
    }

    protected void dialogSection()
    {
        iAuthRoles = this.getAnnotation("role");
        if (iAuthRoles != null)
        {
            String iRole = this.getRole();
            log4j.info("Current role: "+this.getRole());
            log4j.info("Required roles: "+iAuthRoles);
            
            if (iRole == null || iRole.equals("") )
            {
                throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }

            if (!(","+iAuthRoles+",").contains(","+iRole+","))
            {
                throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
	    iLanguageIdx = getLanguageIdx(cLanguages);	

        // The diag title joins two translated strings around the model name. The css attribute
        // resolves a name built from cmode: a mode of X reads %X_CSS%.
        print("<diag revision=\"$Revision: 1.4 $\" name=\"" + cTranslations[0][iLanguageIdx] + " ");print(resolve("%MODEL_NAME%")); print(" " + cTranslations[1][iLanguageIdx] + "\" klantlogo=\"");print(resolve("%COMM_LOGO%"));print("\" id=\"");print(resolve("%cddid%"));print("\" debug=\"");print(resolve("%DD_DIAG_DEBUG%"));print("\" css=\"");print(resolve("%"+resolve("%cmode%")+"_CSS%"));print("\" user=\"");print(resolve("%cusername%"));print("\" base=\"");print(resolve("%DD_PUB_BASE_URL%"));print("/\" sub_base=\"");print(resolve("%DD_SUB_NAME%"));print("\">");
        print("<attrset>");
        print("<attr fieldtype=\"popup\" id=\"F_NGKLID\" label=\"" + cTranslations[2][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" lalign=\"right\" onchange=\"");
            // The doubled backslash in the Java string prints one backslash before each percent
            // sign. The output therefore carries the F_NGKSTAT and F_NGKLID placeholder text as
            // written, instead of resolving it here.
            print(resolve("%DD_URL%"));print("=");print(resolve("%cddid%"));print("&amp;NGKGeRpt01&amp;P_NGKSTAT=\\%F_NGKSTAT\\%&amp;P_NGKLID=\\%F_NGKLID\\%\">");
            // The first option has an empty value. Choosing it sends an empty P_NGKLID, and
            // loadSection then builds no object list.
            print("<item value=\"\" label=\"" + cTranslations[3][iLanguageIdx] + "\">");
            print("</item>");
            nl.evlavel.cheyenne.engine.components.Loop  ngkLidLoop= newLoop();
            ngkLidLoop.setOver("LST_NGKLID");
            ngkLidLoop.start();
            while( ngkLidLoop.isTrue())
            {
                print("<item value=\"");print(resolve("%LST_NGKLID_ID%"));print("\" label=\"");print(resolve("%LST_NGKLID_VALUE%"));print("\">");
                print("</item>");
            }
            ngkLidLoop.finish();
            // The content holds the current selection, so the popup shows what the page was
            // filtered on.
            print("<content>");print(resolve("%P_NGKLID%"));print("</content>");
        print("</attr>");
        print("</attrset>");

        print("<attrset>");
        print("<attr fieldtype=\"popup\" id=\"F_NGKSTAT\" label=\"" + cTranslations[4][iLanguageIdx] + "\" lspan=\"1\" fspan=\"1\" lalign=\"right\" onchange=\"");
            print(resolve("%DD_URL%"));print("=");print(resolve("%cddid%"));print("&amp;NGKGeRpt01&amp;P_NGKSTAT=\\%F_NGKSTAT\\%&amp;P_NGKLID=\\%F_NGKLID\\%\">");
            print("<item value=\"\" label=\"" + cTranslations[5][iLanguageIdx] + "\">");
            print("</item>");
            nl.evlavel.cheyenne.engine.components.Loop  ngkStatLoop= newLoop();
            // The status popup is built like the membership popup from LST_NGKSTAT. Its empty
            // first option leaves the status unfiltered.
            ngkStatLoop.setOver("LST_NGKSTAT");
            ngkStatLoop.start();
            while( ngkStatLoop.isTrue())
            {
                print("<item value=\"");print(resolve("%LST_NGKSTAT_ID%"));print("\" label=\"");print(resolve("%LST_NGKSTAT_VALUE%"));print("\">");
                print("</item>");
            }
            ngkStatLoop.finish();
            print("<content>");print(resolve("%P_NGKSTAT%"));print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr fieldtype=\"thinstripe\" width=\"100%\">");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr fieldtype=\"table_list\" id=\"F_OBJ_ID\" width=\"100%\" sortcall=\"");
            // The sortcall URL carries both filters, so sorting keeps them. The header sort names
            // below match the column aliases of listobject's inner select.
            print(resolve("%DD_URL%"));print("=");print(resolve("%cddid%"));print("&amp;P_NGKSTAT=\\%F_NGKSTAT\\%&amp;P_NGKLID=\\%F_NGKLID\\%\" sort=\"");print(resolve("%SORT%"));print("\">");
            print("<header width=\"16px\">");
            print("</header>");
			print ("<header sort=\"ATTR1_VALUE\">");
			print("" + resolve("%HEADER1%"));
			print ("</header>");
			print ("<header sort=\"ATTR2_VALUE\">");
			print("" + resolve("%HEADER2%"));
        	print ("</header>");
			print ("<header sort=\"ATTR3_VALUE\">");
			print("" + resolve("%HEADER3%"));
			print ("</header>");
			print ("<header sort=\"ATTR4_VALUE\">");
			print("" + resolve("%HEADER4%"));
			print ("</header>");
			print ("<header sort=\"ATTR5_VALUE\">");
			print("" + resolve("%HEADER5%"));
			print ("</header>");			
			// These extra header cells use the same conditions as the edit, delete and lock icons
			// in each row, so the column count stays in step.
			if(!resolve("%PERM_EDIT%").equals("true")){
				print("<header width=\"16px\">");
				print("</header>");
				}				
			if(!resolve("%PERM_DELETE%").equals("true")){
				print("<header width=\"16px\">");
				print("</header>");
				}//if(!resolve("%PERM_DELETE%").equals("true"))
			if(!resolve("%PERM_PERMISSION%").equals("true")){
				print("<header width=\"16px\">");
				print("</header>");
				}

            // Rows are written only when OBJECT_ID resolves to a non-empty value. With no
            // membership chosen, the list query is never built.
            if (!resolve("%OBJECT_ID%").equals("")){

		        Loop  objectLoop = newLoop();
	        	objectLoop.setOver("listobject");
	        	objectLoop.start();
	        	
	 		     while (objectLoop.isTrue())
	 		     {
	 		        print("<item value=\"");print(resolve("%OBJECT_ID%"));print("\">");
	 		        // The magnifier opens the generic object details. The first-column link below
	 		        // opens the report-specific details and carries the filters and current page
	 		        // along with the object id.
	 		        print("<label image=\"images/icons/page_white_magnify.png\" detailscall=\"");print(resolve("%DD_URL%"));print("=DMOObjectDetails&amp;P_MOD_ID=");print(resolve("%P_MOD_ID%"));print("&amp;P_OBJ_ID=");print(resolve("%OBJECT_ID%"));print("\">");
	                print("</label>");

	 		        print("<label detailscall=\"");print(resolve("%DD_URL%"));print("=NGKObjectDetails&amp;P_MOD_ID=");print(resolve("%P_MOD_ID%"));print("&amp;P_OBJ_ID=");print(resolve("%OBJECT_ID%"));print("&amp;RPT=GeRpt01&amp;P_NA=");print(resolve("%P_NA%"));print("&amp;P_VOOR=");print(resolve("%P_VOOR%"));print("&amp;P_NGKSTAT=");print(resolve("%P_NGKSTAT%"));print("&amp;P_NGKLID=");print(resolve("%P_NGKLID%"));print("&amp;PAGE_INDEX=");print(resolve("%PAGE_INDEX%"));print("\">");
	                  print(resolve("%ATTR1_VALUE%"));
	                print("</label>");

		 		    print("<label>");
		 		      print(resolve("%ATTR2_VALUE%"));
		 		    print("</label>");
		 		    
		 		    print("<label>");
		 		      print(resolve("%ATTR3_VALUE%"));
		 		    print("</label>");
		 		      
		 		    print("<label>");
		 		      print(resolve("%ATTR4_VALUE%"));
		 		    print("</label>");
		 		    
		 		    print("<label>");
		 		      print(resolve("%ATTR5_VALUE%"));
		 		    print("</label>");
		 		    
		 		    // The edit, delete and lock icons appear only when the matching PERM_ value is
		 		    // not 'true', that is, when the permission column was non-zero.
		 		    if(!resolve("%PERM_EDIT%").equals("true")){
		 		    	print("<label image=\"images/icons/edit.png\" target=\"kpwindowoverlay\" detailscall=\"");print(resolve("%DD_URL%"));print("=DMOObjectAddEdit&amp;P_MOD_ID=");print(resolve("%P_MOD_ID%"));print("&amp;P_OBJ_ID=");print(resolve("%OBJECT_ID%"));print("\">");
		                	print("</label>");
		 		    }
		 		   
		 		    if(!resolve("%PERM_DELETE%").equals("true")){
		 		    	print("<label image=\"images/icons/delete.png\" target=\"kpwindowoverlay\" detailscall=\"");print(resolve("%DD_URL%"));print("=DMOObjectDelete&amp;P_MOD_ID=");print(resolve("%P_MOD_ID%"));print("&amp;P_OBJ_ID=");print(resolve("%OBJECT_ID%"));print("\">");
		                	print("</label>"); 
		 		    }//if(!resolve("%PERM_DELETE%").equals("true"))
		 		   
		 		    if(!resolve("%PERM_PERMISSION%").equals("true")){
		    	// The permission call passes ATTR1_VALUE, which is the object name when attribute
		    	// 1 is empty, as the object name.
		    	print("<label image=\"images/icons/lock.png\" detailscall=\"");print(resolve("%DD_URL%"));print("=DMOObjectAuthorization&amp;P_MOD_ID=");print(resolve("%P_MOD_ID%"));print("&amp;P_OBJECT_ID=");print(resolve("%OBJECT_ID%"));print("&amp;P_OBJECT_NAME=");print(resolve("%ATTR1_VALUE%"));print("\">");
		                print("</label>");
		     		   }//if(!resolve("%PERM_PERMISSION%").equals("true"))
			        print("</item>");

	 		    }
 		    	objectLoop.finish();
            
	 		}
 		    // The pager label reads first-last, then the translated word for "of", the total, then
 		    // the word for "total". Page links and page-size changes repeat the current filters.
 		    print("<pager index=\"PAGE_INDEX\" position=\"bottom\" pagecall=\"");print(resolve("%DD_URL%"));print("=");print(resolve("%cddid%"));print("&amp;P_NGKSTAT=\\%F_NGKSTAT\\%&amp;P_NGKLID=\\%F_NGKLID\\%\" pageindex=\"PAGE_INDEX\" current=\"");print(resolve("%PAGE_INDEX%"));print("\" pagesize=\"P_ITEMS_PER_PAGE\" pagerlabel=\"");print(resolve("%CURRENTFIRST%"));print("-");print(resolve("%CURRENTLAST%"));print(" " + cTranslations[6][iLanguageIdx] + " ");print(resolve("%TOTAL_ITEMS%"));print(" " + cTranslations[7][iLanguageIdx] + "\">");
	
	    			    		
				/////first
				print("<page page_index=\"1\" label=\"" + cTranslations[8][iLanguageIdx] + "\">");
				print("</page>");
				
				///// prev
				print("<page page_index=\"");print(resolve("%PREV_PAGE%"));print("\" label=\"" + cTranslations[9][iLanguageIdx] + "\">");
				print("</page>");
								
				///indeterminate portion
				nl.evlavel.cheyenne.engine.components.Loop pager_num_col = newLoop();
		    	pager_num_col.setOver("listpagenumber");
		    	pager_num_col.start();
		    	
			     while (pager_num_col.isTrue())
			     {
			    	 print("<page page_index=\"");print(resolve("%PAGER%"));
			    	 print("\" label=\"");
			    	 print(resolve("%PAGER%"));
			    	 print("\">");
				     print("</page>");
	            }
	    		pager_num_col.finish();
	    		
					////next
					print("<page page_index=\"");print(resolve("%NEXT_PAGE%"));print("\" label=\"" + cTranslations[10][iLanguageIdx] + "\">");
					print("</page>");
															
					////last
					print("<page page_index=\"");print(resolve("%TOTAL_PAGES%"));print("\" label=\"" + cTranslations[11][iLanguageIdx] + "\">");
					print("</page>");
								
	    // The offered page sizes include 25, the session default set in loadSection.
	    print("<pagesize prefix=\"" + cTranslations[12][iLanguageIdx] + "\">");
		    print("<item value=\"10\">");print("10");
		    print("</item>");
		    print("<item value=\"25\">");print("25");
		    print("</item>");
		    print("<item value=\"50\">");print("50");
		    print("</item>");
		    print("<item value=\"100\">");print("100");
		    print("</item>");
	    print("</pagesize>");
    print("</pager>");

        print("</attr>");
    print("</attrset>");

        print("</diag>");
    }

//Submit section
	protected void submitSection()
	{	      
    	nl.evlavel.cheyenne.engine.components.Redirect r = null;
        iAuthRoles = this.getAnnotation("role");
        if (iAuthRoles != null)
        {
            String iRole = this.getRole();
            log4j.info("Current role: "+this.getRole());
            log4j.info("Required roles: "+iAuthRoles);
            
            if (iRole == null || iRole.equals("") )
            {
                throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }

            if (!(","+iAuthRoles+",").contains(","+iRole+","))
            {
                throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
	    iLanguageIdx = getLanguageIdx(cLanguages);	
        
		    
		    // Only the targets "search" and "Submit" redirect; any other target leaves the section
		    // without output. The comma wrapping requires an exact match, so "Submits" is not
		    // accepted.
		    if(",search,Submit,".contains(","+getTarget()+",")) {
		    	r= newRedirect();
		        r.start();
		        // The posted field values F_NGKSTAT and F_NGKLID are URL-escaped and renamed to
		        // P_NGKSTAT and P_NGKLID, the names that loadSection reads.
		        r.append("cddid="+resolve("%cddid%",ESCAPING.URL)+"&P_NGKSTAT="+resolve("%F_NGKSTAT%",ESCAPING.URL)+"&P_NGKLID="+resolve("%F_NGKLID%",ESCAPING.URL)+"");
		        r.finish();
		    	return;
		    }    	
	}

    /**
     * Index 0 is null, and 1 and 2 line up with the nl and en columns of cTranslations.
     */
    private static final String[] cLanguages = {null,"nl","en"};
    /**
     * Each row holds a key followed by the Dutch and English text. dialogSection picks rows by
     * position 0 to 12, so reordering rows changes which label appears where. The angle brackets
     * are already written as entities because they are printed into XML attributes.
     */
    private static final String[][] cTranslations = {{"DMOObjectInfo.cap","Info",""},{"NGKLidmaatschap.cap","- leden van een lidmaatschapscode","- members of a membership code"},{"NGKLidmaatschap.sn","Lidmaatschap","Membership code"},{"NGKKiesLidmaatschap.sn","Kies een lidmaatschapscode","Select a membership code"},{"NGKStatus.sn","Status","State"},{"NGKStatusNietRelevant.sn","Niet van belang","Irrelevant"},{"PageFrom","van","of"},{"PageTotal","totaal","total"},{"PageFirst.cmd","&lt;&lt;","&lt;&lt;"},{"PagePrevious.cmd","&lt;","&lt;"},{"PageNext.cmd","&gt;","&gt;"},{"PageLast.cmd","&gt;&gt;","&gt;&gt;"},{"PageSize","Aantal items per pagina:","Number of entries per page:"}};
}
