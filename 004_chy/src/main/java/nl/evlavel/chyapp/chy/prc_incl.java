/*
 * Runs the same five lookups twice, once on load under id process_states_l and once on submit
 * under id process_states_s. Each lookup fetches the ref_id of one PRC_STATUS row in prc_reference
 * (NEW, IGNORE, ENDED, IN_HOLD, IN_PROCESS) and returns it in its own named column. Every section
 * (load, dialog and submit) first runs the same role gate. When the dialog carries a "role"
 * annotation, the current role must appear in that comma-separated list, or a
 * CheyenneAuthorizationException ends the section. The dialog section does nothing beyond the gate
 * and prints no output.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Include dialog that looks up the reference ids of the process states
 * (new, ignore, ended, in hold, in process).
 */
public class prc_incl extends Dialog
{
  // ===================================================
  // GLOBAL VARIABLES
  // ===================================================

  private int iLanguageIdx;

  /**
   * Overwritten from the "role" annotation at the start of every section, so it holds whatever the
   * latest section read. A null value means no gate applies.
   */
  private String iAuthRoles;	

  private static Logger log4j = Log4jUtil.createLogger();

  // ===================================================
  // IMPLEMENTATION - INITIALIZE
  // 
  // ===================================================

  protected void initialize() 
  {

	  setLegacyMode( false );

  }

  // ===================================================
  // IMPLEMENTATION - LOAD SECTION
  // ===================================================

  protected void loadSection()
  {

	  // Get roles which are needed to access this dialog

	  iAuthRoles = getAnnotation("role");

	  // A missing annotation skips the whole check, so the section then runs for any caller,
	  // including one with no role at all.
	  if ( iAuthRoles != null)
	  {
		  // Authorisation on module

		  String lRole = getRole();

		  // getRole() is called a second time just for this message; the checks below use lRole.
		  log4j.info("Current role: " + getRole() );
		  log4j.info("Required roles: " + iAuthRoles );

		  // A null or empty role is refused before the list match, with a message that tells this
		  // case apart from a role that is simply not listed.
		  if (lRole == null || lRole.equals(""))
		  {
			  throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
		  }

		  // Wrapping both sides in commas makes this a whole-entry match. With roles "admin,user",
		  // role "user" finds ",user," and passes, while "use" finds nothing and throws. Entries
		  // are compared exactly as written, so "admin, user" (with a space) does not match role
		  // "user".
		  if(!(","+iAuthRoles + ",").contains(","+lRole + ","))
		  {
			  throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		  }
	  }

	  // Set globals

	  iLanguageIdx = getLanguageIdx(cLanguages);

				{
					// Each lookup sits in its own block so its Sql variable stays local. All five
					// blocks call setId, start, append and finish in the same order.
					Sql lSqlNew = newSql();
					lSqlNew.setId("process_states_l");
					lSqlNew.start();

					// Filters on ref_type PRC_STATUS plus one abbreviation and returns ref_id
					// under the quoted alias STATE_NEW. The quotes keep the alias in upper case in
					// SQL.
					lSqlNew.append("SELECT ref_id \"STATE_NEW\" FROM prc_reference WHERE ref_type = 'PRC_STATUS' AND ref_abbr = 'NEW'\n");

					lSqlNew.finish();
				}

				{
					// Same shape as the block above. The five lookups share one id and differ only
					// in the abbreviation and the column alias.
					Sql lSqlIgnore = newSql();
					lSqlIgnore.setId("process_states_l");
					lSqlIgnore.start();

					lSqlIgnore.append("SELECT ref_id \"STATE_IGNORE\" FROM prc_reference WHERE ref_type = 'PRC_STATUS' AND ref_abbr = 'IGNORE'\n");

					lSqlIgnore.finish();
				}

				{
					Sql lSqlEnded = newSql();
					lSqlEnded.setId("process_states_l");
					lSqlEnded.start();

					lSqlEnded.append("SELECT ref_id \"STATE_ENDED\" FROM prc_reference WHERE ref_type = 'PRC_STATUS' AND ref_abbr = 'ENDED'\n");

					lSqlEnded.finish();
				}

				{
					Sql lSqlHold = newSql();
					lSqlHold.setId("process_states_l");
					lSqlHold.start();

					// The abbreviation IN_HOLD and the alias STATE_HOLD differ in wording. The
					// alias is not always the abbreviation with a prefix.
					lSqlHold.append("SELECT ref_id \"STATE_HOLD\" FROM prc_reference WHERE ref_type = 'PRC_STATUS' AND ref_abbr = 'IN_HOLD'\n");

					lSqlHold.finish();
				}

				{
					Sql lSqlProgress = newSql();
					lSqlProgress.setId("process_states_l");
					lSqlProgress.start();

					// IN_PROCESS is returned as STATE_PROGRESS, another alias that does not follow
					// the abbreviation.
					lSqlProgress.append("SELECT ref_id \"STATE_PROGRESS\" FROM prc_reference WHERE ref_type = 'PRC_STATUS' AND ref_abbr = 'IN_PROCESS'\n");

					lSqlProgress.finish();
				}
			
			
	  
  }
  
  

  // ===================================================
  // IMPLEMENTATION - DIALOG SECTION
  // ===================================================

  protected void dialogSection()
  {

	// Get roles which are needed to access this dialog

	iAuthRoles = getAnnotation("role");

	// Same gate as the load section. Here it is the only work done, since nothing is printed.
	if ( iAuthRoles != null)
	{
		// Authorisation on module

		String lRole = getRole();

		log4j.info("Current role: " + getRole() );
		log4j.info("Required roles: " + iAuthRoles );
		 
		if (lRole == null || lRole.equals(""))
		{
		  throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
		}

		if(!(","+iAuthRoles + ",").contains(","+lRole + ","))
		{
		  throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		}
	}

	// Set globals

	iLanguageIdx = getLanguageIdx(cLanguages);
  }
  
  // ===================================================
  // IMPLEMENTATION - SUBMIT SECTION
  // ===================================================

  protected void submitSection()
  {

	// Get roles which are needed to access this dialog

	iAuthRoles = getAnnotation("role");

	if ( iAuthRoles != null)
	{
		// Authorisation on module

		String lRole = getRole();

		log4j.info("Current role: " + getRole() );
		log4j.info("Required roles: " + iAuthRoles );
		 
		if (lRole == null || lRole.equals(""))
		{
		  throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
		}

		if(!(","+iAuthRoles + ",").contains(","+lRole + ","))
		{
		  throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		}
	}

	// Set globals

	iLanguageIdx = getLanguageIdx(cLanguages);



				{
					Sql lSqlNew = newSql();
					// Repeats the load lookups word for word, but under id process_states_s. This
					// keeps the submit statements apart from the load ones by id.
					lSqlNew.setId("process_states_s");
					lSqlNew.start();

					lSqlNew.append("SELECT ref_id \"STATE_NEW\" FROM prc_reference WHERE ref_type = 'PRC_STATUS' AND ref_abbr = 'NEW'\n");

					lSqlNew.finish();
				}

				{
					Sql lSqlIgnore = newSql();
					lSqlIgnore.setId("process_states_s");
					lSqlIgnore.start();

					lSqlIgnore.append("SELECT ref_id \"STATE_IGNORE\" FROM prc_reference WHERE ref_type = 'PRC_STATUS' AND ref_abbr = 'IGNORE'\n");

					lSqlIgnore.finish();
				}

				{
					Sql lSqlEnded = newSql();
					lSqlEnded.setId("process_states_s");
					lSqlEnded.start();

					lSqlEnded.append("SELECT ref_id \"STATE_ENDED\" FROM prc_reference WHERE ref_type = 'PRC_STATUS' AND ref_abbr = 'ENDED'\n");

					lSqlEnded.finish();
				}

				{
					Sql lSqlHold = newSql();
					lSqlHold.setId("process_states_s");
					lSqlHold.start();

					lSqlHold.append("SELECT ref_id \"STATE_HOLD\" FROM prc_reference WHERE ref_type = 'PRC_STATUS' AND ref_abbr = 'IN_HOLD'\n");

					lSqlHold.finish();
				}

				{
					Sql lSqlProgress = newSql();
					lSqlProgress.setId("process_states_s");
					lSqlProgress.start();

					lSqlProgress.append("SELECT ref_id \"STATE_PROGRESS\" FROM prc_reference WHERE ref_type = 'PRC_STATUS' AND ref_abbr = 'IN_PROCESS'\n");

					lSqlProgress.finish();
				}
			
  }
  
  // ===================================================
  // TRANSLATIONS AND LANGUAGE BOOTSTRAPPING
  // ===================================================

  /** The languages to index. */
  private static final String[] cLanguages = new String[]
  {
			null, "nl", "en"
  };

  /** The translations. */
  private static final String[][] cTranslations = new String[][]
  {
		
  };
}
