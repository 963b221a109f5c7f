/*
 * Exports three enumeration tables as one XML document. loadSection registers a named query for
 * each table, and dialogSection walks them by the same ids in a fixed order: types, then values,
 * then per-language descriptions. For each row it prints one element, with every selected column
 * resolved into an attribute, all inside a root element. Each section repeats the same role check
 * and recomputes the language index, so each one enforces access on its own.
 */
package nl.evlavel.chyapp.chy.xam;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class export_enum extends Dialog
{
  /**
   * Position found by getLanguageIdx in cLanguages; reassigned at the start of every section.
   */
  private int iLanguageIdx;
  /**
   * Comma-separated role list read from the "role" annotation; when it is null, no role check
   * runs.
   */
  private String iAuthRoles;
  private static Logger log4j = Log4jUtil.createLogger();

  protected void initialize()
  {
    setLegacyMode(false);
  }

  protected void loadSection()
  {
    iAuthRoles = this.getAnnotation("role");
    
    if (iAuthRoles != null)
    {
      String lRole = this.getRole();
      log4j.info("Current role: " + this.getRole());
      log4j.info("Required roles: " + iAuthRoles);
  
      // An absent or empty role is rejected with its own message. Otherwise both sides are wrapped
      // in commas so only whole entries match. For example, with "admin,editor" the role "edit" is
      // rejected, because ",admin,editor," lacks ",edit,", while "editor" passes.
      if (lRole == null || lRole.equals(""))
      {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      }
      else if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
      {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }

    iLanguageIdx = getLanguageIdx(cLanguages);

    { Sql lSql = newSql();
      // This id is the name the loop in dialogSection passes to setOver. The query has no WHERE,
      // so it selects every row, and its column names are the ones later resolved as %column%
      // placeholders.
      lSql.setId("gen_enum_type");
        lSql.start();
        lSql.append("SELECT\n");
        lSql.append("enum_type_id,\n");
        lSql.append("enum_type_code,\n");
        lSql.append("enum_type_name,\n");
        lSql.append("enum_type_desc,\n");
        lSql.append("enum_hierarchical,\n");
        lSql.append("enum_searchable,\n");
        lSql.append("enum_type_display_id\n");
        lSql.append("FROM\n");
        lSql.append("gen_enum_type\n");
        lSql.finish(); }
    { Sql lSql = newSql();
      // Includes deleted rows as well, since nothing filters on the deleted column.
      lSql.setId("gen_enum");
        lSql.start();
        lSql.append("SELECT\n");
        lSql.append("enum_id,\n");
        lSql.append("enum_parent_id,\n");
        lSql.append("enum_text_val,\n");
        lSql.append("enum_numeric_val,\n");
        lSql.append("enum_date_val,\n");
        lSql.append("enum_desc,\n");
        lSql.append("enum_type_id,\n");
        lSql.append("deleted,\n");
        lSql.append("sortorder\n");
        lSql.append("FROM\n");
        lSql.append("gen_enum\n");
        lSql.finish(); }
    { Sql lSql = newSql();
      // One row per translated description, tied to a value through enum_id.
      lSql.setId("gen_enum_language");
        lSql.start();
        lSql.append("SELECT\n");
        lSql.append("enum_language_id,\n");
        lSql.append("enum_id,\n");
        lSql.append("enum_desc,\n");
        lSql.append("lang\n");
        lSql.append("FROM\n");
        lSql.append("gen_enum_language\n");
        lSql.finish(); }
  }

  protected void dialogSection()
  {
    // Same check as in loadSection, repeated so this section refuses output to an unauthorized
    // role.
    iAuthRoles = this.getAnnotation("role");
    
    if (iAuthRoles != null)
    {
      String lRole = this.getRole();
      log4j.info("Current role: " + this.getRole());
      log4j.info("Required roles: " + iAuthRoles);
  
      if (lRole == null || lRole.equals(""))
      {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      }
      else if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
      {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }

    // Opens the root element, whose timestamp and subjects attributes come from engine
    // placeholders rather than from any query.
    iLanguageIdx = getLanguageIdx(cLanguages); print("<xam_export revision=\"$Revision: 1.1 $\" timestamp=\"" + resolve("%TIMESTAMP%") + "\" subjects=\"" + resolve("%SUBJECTS%") + "\">"); {
      Loop lLoop = newLoop();
      lLoop.setOver("gen_enum_type"); lLoop.start();
      // Each pass resolves the %…% placeholders against the loop's current row and prints one
      // element for it.
      while (lLoop.isTrue())
      {
        print("<gen_enum_type enum_type_id=\"" + resolve("%enum_type_id%") + "\" enum_type_code=\"" + resolve("%enum_type_code%") + "\" enum_type_name=\"" + resolve("%enum_type_name%") + "\" enum_type_desc=\"" + resolve("%enum_type_desc%") + "\" enum_hierarchical=\"" + resolve("%enum_hierarchical%") + "\" enum_searchable=\"" + resolve("%enum_searchable%") + "\" enum_type_display_id=\"" + resolve("%enum_type_display_id%") + "\">");
        // Closed straight away, because each row's data is carried only in attributes.
        print("</gen_enum_type>");
      }
      lLoop.finish(); } {
      Loop lLoop = newLoop();
      lLoop.setOver("gen_enum"); lLoop.start();
      while (lLoop.isTrue())
      {
        // enum_desc and enum_type_id also appear in other queries, but here they resolve from the
        // gen_enum row of this loop.
        print("<gen_enum enum_id=\"" + resolve("%enum_id%") + "\" enum_parent_id=\"" + resolve("%enum_parent_id%") + "\" enum_text_val=\"" + resolve("%enum_text_val%") + "\" enum_numeric_val=\"" + resolve("%enum_numeric_val%") + "\" enum_date_val=\"" + resolve("%enum_date_val%") + "\" enum_desc=\"" + resolve("%enum_desc%") + "\" enum_type_id=\"" + resolve("%enum_type_id%") + "\" deleted=\"" + resolve("%deleted%") + "\" sortorder=\"" + resolve("%sortorder%") + "\">");
        print("</gen_enum>");
      }
      lLoop.finish(); } {
      Loop lLoop = newLoop();
      lLoop.setOver("gen_enum_language"); lLoop.start();
      while (lLoop.isTrue())
      {
        print("<gen_enum_language enum_language_id=\"" + resolve("%enum_language_id%") + "\" enum_id=\"" + resolve("%enum_id%") + "\" enum_desc=\"" + resolve("%enum_desc%") + "\" lang=\"" + resolve("%lang%") + "\">");
        print("</gen_enum_language>");
      }
      // Closes the root element only after all three loops have finished, keeping the nesting
      // intact.
      lLoop.finish(); } print("</xam_export>");
  }

  /**
   * Runs only the role check and the language lookup, and prints nothing.
   */
  protected void submitSection()
  {
    iAuthRoles = this.getAnnotation("role");
    
    if (iAuthRoles != null)
    {
      String lRole = this.getRole();
      log4j.info("Current role: " + this.getRole());
      log4j.info("Required roles: " + iAuthRoles);
  
      if (lRole == null || lRole.equals(""))
      {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      }
      else if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
      {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }

    iLanguageIdx = getLanguageIdx(cLanguages);
  }

  /**
   * Language list handed to getLanguageIdx; slot 0 is null, and "nl" and "en" follow.
   */
  private static final String[] cLanguages =
    { null, "nl", "en" };
  private static final String[][] cTranslations =
    {
    };
}
