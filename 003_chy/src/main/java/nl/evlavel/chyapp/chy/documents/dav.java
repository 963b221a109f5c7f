/*
 * Produces an XML listing of a document-store path, with permission flags for each item and for
 * the path itself. loadSection runs two queries: "lst" over xam_documents.dav_list for the entries
 * under %path%, and an unnamed query over dav_path_auth for the path's own lock and permission
 * flags. It then copies P_AUTH_READ into V_AUTH_READ. dialogSection emits one of three things: a
 * single resource element, a folder element with one child per "lst" row plus at most one marker
 * file describing the path's restrictions, or nothing inside diag. submitSection only repeats the
 * role check and the language lookup.
 */
package nl.evlavel.chyapp.chy.documents;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class dav extends Dialog 
{
    private int iLanguageIdx;
    private String iAuthRoles;
    private static Logger log4j = Log4jUtil.createLogger();

    protected void initialize()
    {
         setLegacyMode( false );
         // Roles user, mailer and admin are allowed. Every section compares the session role
         // against this list before doing anything else.
         setAnnotation("role", "user,mailer,admin" );    
         return;
    }

    protected void loadSection()
    {
         iAuthRoles = getAnnotation("role" );
         if ( iAuthRoles != null ) {
             String l_role = getRole();
             log4j.info("Current role: "+getRole());
             log4j.info("Required roles: "+iAuthRoles);
             if (l_role == null || l_role.equals(""))
                 throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
             // Both sides are padded with commas, so only whole entries match: role "mail" looks
             // for ",mail," in ",user,mailer,admin," and is rejected, while "mailer" passes. A
             // null or empty role fails earlier with its own message.
             if (!("," + iAuthRoles + ",").contains("," + l_role + ","))      
                 throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
         }    
         iLanguageIdx = getLanguageIdx(cLanguages);
         Sql listSql =  newSql();
             listSql.setId( "lst" );
             listSql.start();
             listSql.append("SELECT\n");
             listSql.append("item_name,\n");
             listSql.append("created,\n");
             listSql.append("modified,\n");
             listSql.append("docstore_path,\n");
             listSql.append("docstore_path_newversion,\n");
             listSql.append("doctype_id,\n");
             listSql.append("doc_id ,\n");
             listSql.append("is_folder,\n");
             // locked 0 becomes 'false' and any other value becomes 'true'. This text is what the
             // locked attribute prints.
             listSql.append("decode(locked,0::numeric,'false','true') locked,\n");
             listSql.append("size,\n");
             // A null permission column counts as granted, 1. The same applies to the three
             // columns that follow.
             listSql.append("nvl(auth_create, 1::numeric) auth_create,\n");
             listSql.append("nvl(auth_read, 1::numeric) auth_read,\n");
             listSql.append("nvl(auth_update, 1::numeric) auth_update,\n");
             listSql.append("nvl(auth_delete, 1::numeric) auth_delete\n");
             // Parameters bind to the ? markers in the order they are added: path, then create
             // twice because the case expression tests it twice, then the user id.
             listSql.addParameters(resolve("%path%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
             listSql.addParameters(resolve("%create%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
             listSql.addParameters(resolve("%create%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
             listSql.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
             // create "true" maps to 1 and "folder" maps to 2. Any other value, including empty,
             // maps to 0. The user id passes through kp_util.sanatizenumber first.
             listSql.append("FROM xam_documents.dav_list(?,case when ? = 'true' then 1::numeric when ? = 'folder' then 2::numeric else 0::numeric end, kp_util.sanatizenumber(?))\n");
             listSql.finish();
         // Unlike "lst", this query gets no id and is never looped over. dialogSection reads its
         // p_* columns by name.
         Sql pathAuthSql =  newSql();
             pathAuthSql.start();
             pathAuthSql.append("SELECT\n");
             pathAuthSql.append("locked p_locked,\n");
             // When is_folder is -1, every permission comes out as 0. Otherwise a null permission
             // counts as 1, as in the list query. p_locked is passed through unchanged.
             pathAuthSql.append("case when is_folder = -1 then 0 else nvl((auth_create), 1::numeric) end p_auth_create,\n");
             pathAuthSql.append("case when is_folder = -1 then 0 else nvl((auth_read), 1::numeric)    end p_auth_read,\n");
             pathAuthSql.append("case when is_folder = -1 then 0 else nvl((auth_update), 1::numeric)  end p_auth_update,\n");
             pathAuthSql.append("case when is_folder = -1 then 0 else nvl((auth_delete), 1::numeric)  end p_auth_delete\n");
             pathAuthSql.addParameters(resolve("%path%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
             pathAuthSql.addParameters(resolve("%create%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
             pathAuthSql.addParameters(resolve("%create%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
             pathAuthSql.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
             pathAuthSql.append("FROM xam_documents.dav_path_auth(?,case when ? = 'true' then 1::numeric when ? = 'folder' then 2::numeric else 0::numeric end, kp_util.sanatizenumber(?))\n");
             pathAuthSql.finish();
         Assign readAssign =  newAssign();
              // The outer folder element prints V_AUTH_READ as its auth_read, instead of
              // p_auth_read. "1" is set as this assign's default.
              readAssign.setDefault("1");
              readAssign.start();
              readAssign.assign("V_AUTH_READ",""+resolve("%P_AUTH_READ%", Dialog.ESCAPING.NONE)+"");
              readAssign.finish();
    }

    protected void dialogSection()
    {
         iAuthRoles = getAnnotation("role" );
         if ( iAuthRoles != null ) {
             String l_role = getRole();
             log4j.info("Current role: "+getRole());
             log4j.info("Required roles: "+iAuthRoles);
             if (l_role == null || l_role.equals(""))
                 throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
             if (!("," + iAuthRoles + ",").contains("," + l_role + ","))      
                 throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
         }    
         iLanguageIdx = getLanguageIdx(cLanguages);
         print("<diag revision=\""+"$Revision: 1.2 $"+"\" name=\""+resolve("%cddid%")+"\" klantlogo=\""+resolve("%COMM_LOGO%")+"\" id=\""+resolve("%cddid%")+"\" debug=\""+resolve("%DD_DIAG_DEBUG%")+"\" css=\""+resolve("%%cmode%_CSS%")+"\" user=\""+resolve("%cusername%")+"\" base=\""+resolve("%DD_PUB_BASE_URL%")+"/\" sub_base=\""+resolve("%DD_SUB_NAME%")+"\">");
         // An IS_FOLDER of "-1" leaves the diag element empty.
         if (!resolve("%IS_FOLDER%").equals("-1")){
         // IS_FOLDER "0" combined with a path ending in the item name is treated as a request for
         // that one document. For example, path "/a/b.pdf" with item "b.pdf" prints a single
         // resource. Any other case lists a folder.
         if (resolve("%IS_FOLDER%").equals("0")
                    && resolve("%path%").endsWith(resolve("%ITEM_NAME%"))){
         print("<resource name=\""+resolve("%ITEM_NAME%")+"\" created=\""+resolve("%CREATED%")+"\" modified=\""+resolve("%MODIFIED%")+"\" url=\""+resolve("%DOCSTORE_BASE%%DOCSTORE_PATH%")+"\" doc_id=\""+resolve("%DOC_ID%")+"\" new_version_url=\""+resolve("%DOCSTORE_BASE%%DOCSTORE_PATH_NEWVERSION%")+"\" locked=\""+resolve("%LOCKED%")+"\" size=\""+resolve("%SIZE%")+"\" auth_create=\""+resolve("%auth_create%")+"\" auth_read=\""+resolve("%auth_read%")+"\" auth_update=\""+resolve("%auth_update%")+"\" auth_delete=\""+resolve("%auth_delete%")+"\">");
         print("</resource>");
        }
        else{
         // The containing folder's flags come from the path query, except auth_read, which comes
         // from V_AUTH_READ.
         print("<folder name=\""+resolve("%path%")+"\" auth_create=\""+resolve("%p_auth_create%")+"\" auth_read=\""+resolve("%V_AUTH_READ%")+"\" auth_update=\""+resolve("%p_auth_update%")+"\" auth_delete=\""+resolve("%p_auth_delete%")+"\">");
         Loop listLoop =  newLoop();
         listLoop.setOver( "lst" );
         listLoop.start();
        while ( listLoop.isTrue() ) {
         // Rows with IS_FOLDER "1" become child folders with no url, doc id or size. Every other
         // value becomes a resource.
         if (resolve("%IS_FOLDER%").equals("1")){
         print("<folder name=\""+resolve("%ITEM_NAME%")+"\" created=\""+resolve("%CREATED%")+"\" doctype_id=\""+resolve("%doctype_id%")+"\" modified=\""+resolve("%MODIFIED%")+"\" locked=\""+resolve("%LOCKED%")+"\" auth_create=\""+resolve("%auth_create%")+"\" auth_read=\""+resolve("%auth_read%")+"\" auth_update=\""+resolve("%auth_update%")+"\" auth_delete=\""+resolve("%auth_delete%")+"\">");
         print("</folder>");
        }
        else{
         print("<resource name=\""+resolve("%ITEM_NAME%")+"\" created=\""+resolve("%CREATED%")+"\" modified=\""+resolve("%MODIFIED%")+"\" url=\""+resolve("%DOCSTORE_BASE%%DOCSTORE_PATH%")+"\" doc_id=\""+resolve("%DOC_ID%")+"\" new_version_url=\""+resolve("%DOCSTORE_BASE%%DOCSTORE_PATH_NEWVERSION%")+"\" locked=\""+resolve("%LOCKED%")+"\" size=\""+resolve("%SIZE%")+"\" auth_create=\""+resolve("%auth_create%")+"\" auth_read=\""+resolve("%auth_read%")+"\" auth_update=\""+resolve("%auth_update%")+"\" auth_delete=\""+resolve("%auth_delete%")+"\">");
         print("</resource>");
        }
        }
         listLoop.finish();
         // After the entries, at most one marker resource is added, checked in this order: create
         // 0 with update allowed gives _alleen_wijzigen.txt, create allowed with update 0 gives
         // _alleen_aanmaken.txt, and both 0 gives _alleen_lezen.txt. Only when neither is 0 can
         // p_locked "1" give _locked.txt. With create 1, update 1 and p_locked 0, no marker is
         // printed.
         if (resolve("%P_AUTH_CREATE%").equals("0")
                    && !resolve("%P_AUTH_UPDATE%").equals("0")){
         // Every marker has an empty url and doc id, size 0, locked 1, and only read permission
         // set.
         print("<resource name=\""+"_alleen_wijzigen.txt"+"\" created=\""+""+"\" modified=\""+""+"\" url=\""+""+"\" doc_id=\""+""+"\" locked=\""+"1"+"\" size=\""+"0"+"\" auth_create=\""+"0"+"\" auth_read=\""+"1"+"\" auth_update=\""+"0"+"\" auth_delete=\""+"0"+"\">");
         print("</resource>");
        }
        else{
        if (!resolve("%P_AUTH_CREATE%").equals("0")
                    && resolve("%P_AUTH_UPDATE%").equals("0")){
         print("<resource name=\""+"_alleen_aanmaken.txt"+"\" created=\""+""+"\" modified=\""+""+"\" url=\""+""+"\" doc_id=\""+""+"\" locked=\""+"1"+"\" size=\""+"0"+"\" auth_create=\""+"0"+"\" auth_read=\""+"1"+"\" auth_update=\""+"0"+"\" auth_delete=\""+"0"+"\">");
         print("</resource>");
        }
        else{
        if (resolve("%P_AUTH_CREATE%").equals("0")
                    && resolve("%P_AUTH_UPDATE%").equals("0")){
         print("<resource name=\""+"_alleen_lezen.txt"+"\" created=\""+""+"\" modified=\""+""+"\" url=\""+""+"\" doc_id=\""+""+"\" locked=\""+"1"+"\" size=\""+"0"+"\" auth_create=\""+"0"+"\" auth_read=\""+"1"+"\" auth_update=\""+"0"+"\" auth_delete=\""+"0"+"\">");
         print("</resource>");
        }
        else{
        // Reached only when both P_AUTH_CREATE and P_AUTH_UPDATE are non-zero.
        if (resolve("%p_locked%").equals("1")){
         print("<resource name=\""+"_locked.txt"+"\" created=\""+""+"\" modified=\""+""+"\" url=\""+""+"\" doc_id=\""+""+"\" locked=\""+"1"+"\" size=\""+"0"+"\" auth_create=\""+"0"+"\" auth_read=\""+"1"+"\" auth_update=\""+"0"+"\" auth_delete=\""+"0"+"\">");
         print("</resource>");
        }
         }
         }
         }
         print("</folder>");
        }
        }
         print("</diag>");
    }

    protected void submitSection()
    {
         iAuthRoles = getAnnotation("role" );
         if ( iAuthRoles != null ) {
             String l_role = getRole();
             log4j.info("Current role: "+getRole());
             log4j.info("Required roles: "+iAuthRoles);
             if (l_role == null || l_role.equals(""))
                 throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
             if (!("," + iAuthRoles + ",").contains("," + l_role + ","))      
                 throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
         }    
         // Submit does no further work, but the role check above still rejects unauthorized
         // sessions.
         iLanguageIdx = getLanguageIdx(cLanguages);
    }


    private final static String[] cLanguages = {null, "nl", "en"};

    private final static String[][] cTranslations = {};

} // eof Dialog: dav
