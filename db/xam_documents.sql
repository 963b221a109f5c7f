-- Package XAM_DOCUMENTS: the document store (XAM_DOCUMENT folders and files, each file version a
-- GEN_DOCUMENT) as the WebDAV explorer and the mail archive see it. A path names a document by
-- the ITEM_NAMEs from the top down: '/' is the top, '/a/b' file or folder b in top folder a.
-- Version V of document D is stored at '/D/V/<item name>' of the document store.
CREATE SCHEMA IF NOT EXISTS xam_documents;

-- The number of the latest version of a document.
CREATE OR REPLACE FUNCTION xam_documents.getlastversion(p_doc_id numeric) RETURNS numeric
LANGUAGE sql STABLE AS $$
    SELECT max(v.version_nr) FROM xam_doc_version v WHERE v.doc_id = p_doc_id
$$;

-- The extension of a file name (lower case, '' when none), which names the file's icon.
CREATE OR REPLACE FUNCTION xam_documents.strip_filename(p_name text) RETURNS text
LANGUAGE sql IMMUTABLE AS $$
    SELECT coalesce(lower(substring(p_name from '\.([A-Za-z0-9]+)$')), '')
$$;

-- The document (not deleted) a path names; no row for '/' or a path that names none.
CREATE OR REPLACE FUNCTION xam_documents.doc_by_path(p_path text)
RETURNS TABLE(doc_id numeric, is_folder numeric)
LANGUAGE sql STABLE AS $$
    WITH RECURSIVE p AS (
        SELECT d.doc_id, d.is_folder, '/' || d.item_name AS path
        FROM xam_document d WHERE d.parent_id IS NULL AND coalesce(d.deleted, 0) = 0
        UNION ALL
        SELECT d.doc_id, d.is_folder, p.path || '/' || d.item_name
        FROM xam_document d JOIN p ON d.parent_id = p.doc_id
        WHERE coalesce(d.deleted, 0) = 0 AND p.is_folder = 1
          AND position(p.path || '/' || d.item_name IN '/' || trim(both '/' from p_path)) = 1)
    SELECT p.doc_id, p.is_folder FROM p WHERE p.path = '/' || trim(both '/' from p_path)
$$;

-- What a path holds for user P_USER_ID: the items of a folder (of the top for '/'), or the file
-- itself. P_CREATE 1 first creates a missing file, 2 a missing folder (its folder must exist). A
-- path that names nothing gives one row with IS_FOLDER -1. LOCKED is 1 when another user locked
-- the item. AUTH_* are the user's rights on the instance the item (or the folder) belongs to,
-- null when it belongs to none.
CREATE OR REPLACE FUNCTION xam_documents.dav_list(p_path text, p_create numeric, p_user_id numeric)
RETURNS TABLE(item_name varchar, created timestamp, modified timestamp, docstore_path text,
              docstore_path_newversion text, doctype_id numeric, doc_id numeric, is_folder numeric,
              locked numeric, size numeric, auth_create numeric, auth_read numeric, auth_update numeric,
              auth_delete numeric)
LANGUAGE plpgsql AS $$
DECLARE
    v_path   text := trim(both '/' from coalesce(p_path, ''));
    v_doc    numeric;
    v_folder numeric;
    v_parent numeric;
    v_inst   numeric;
BEGIN
    IF v_path <> '' THEN
        SELECT b.doc_id, b.is_folder INTO v_doc, v_folder FROM xam_documents.doc_by_path(v_path) b;
        IF v_doc IS NULL AND p_create IN (1, 2) THEN
            IF position('/' IN v_path) > 0 THEN
                SELECT b.doc_id INTO v_parent
                FROM xam_documents.doc_by_path(regexp_replace(v_path, '/[^/]*$', '')) b WHERE b.is_folder = 1;
            END IF;
            IF position('/' IN v_path) = 0 OR v_parent IS NOT NULL THEN
                INSERT INTO xam_document (parent_id, item_name, is_folder, instance_id)
                VALUES (v_parent, substring(v_path from '[^/]*$'), CASE WHEN p_create = 2 THEN 1 ELSE 0 END,
                        (SELECT d.instance_id FROM xam_document d WHERE d.doc_id = v_parent))
                RETURNING xam_document.doc_id, xam_document.is_folder INTO v_doc, v_folder;
            END IF;
        END IF;
        IF v_doc IS NULL THEN
            is_folder := -1;
            RETURN NEXT;
            RETURN;
        END IF;
    END IF;
    v_inst := (SELECT d.instance_id FROM xam_document d WHERE d.doc_id = v_doc);
    RETURN QUERY
    SELECT d.item_name, d.created, d.modified, gd.docstore_path::text,
           CASE WHEN d.is_folder = 1 THEN NULL
                ELSE '/' || d.doc_id || '/' || (coalesce(lv.version_nr, 0) + 1) || '/' || d.item_name END,
           d.doctype_id, d.doc_id, d.is_folder,
           CASE WHEN d.locked_by IS NOT NULL AND d.locked_by IS DISTINCT FROM p_user_id THEN 1 ELSE 0 END::numeric,
           gd.doc_size, pm.auth_create, pm.auth_read, pm.auth_update, pm.auth_delete
    FROM xam_document d
    LEFT JOIN LATERAL (SELECT v.version_nr, v.doc_file_id FROM xam_doc_version v WHERE v.doc_id = d.doc_id
                       ORDER BY v.version_nr DESC LIMIT 1) lv ON true
    LEFT JOIN gen_document gd ON gd.doc_id = lv.doc_file_id
    LEFT JOIN xam_instance i ON i.instance_id = coalesce(d.instance_id, v_inst)
    LEFT JOIN LATERAL xam_contexts.get_permissions(p_user_id, i.context_id, i.instance_id) pm ON i.instance_id IS NOT NULL
    WHERE coalesce(d.deleted, 0) = 0
      AND CASE WHEN v_doc IS NULL THEN d.parent_id IS NULL
               WHEN v_folder = 1 THEN d.parent_id = v_doc
               ELSE d.doc_id = v_doc END
    ORDER BY d.is_folder DESC, d.item_name;
END;
$$;

-- The folder or file a path names for user P_USER_ID: IS_FOLDER (-1 when the path names
-- nothing), LOCKED (1 when another user locked it) and the user's AUTH_* rights on the instance
-- it belongs to (null when none). '/' is a folder that belongs to no instance.
CREATE OR REPLACE FUNCTION xam_documents.dav_path_auth(p_path text, p_create numeric, p_user_id numeric)
RETURNS TABLE(is_folder numeric, locked numeric, auth_create numeric, auth_read numeric, auth_update numeric,
              auth_delete numeric)
LANGUAGE sql STABLE AS $$
    SELECT 1::numeric, 0::numeric, NULL::numeric, NULL::numeric, NULL::numeric, NULL::numeric
    WHERE trim(both '/' from coalesce(p_path, '')) = ''
    UNION ALL
    SELECT coalesce(d.is_folder, -1),
           CASE WHEN d.locked_by IS NOT NULL AND d.locked_by IS DISTINCT FROM p_user_id THEN 1 ELSE 0 END::numeric,
           pm.auth_create, pm.auth_read, pm.auth_update, pm.auth_delete
    FROM (SELECT 1) one
    LEFT JOIN xam_documents.doc_by_path(p_path) b ON true
    LEFT JOIN xam_document d ON d.doc_id = b.doc_id
    LEFT JOIN xam_instance i ON i.instance_id = d.instance_id
    LEFT JOIN LATERAL xam_contexts.get_permissions(p_user_id, i.context_id, i.instance_id) pm ON i.instance_id IS NOT NULL
    WHERE trim(both '/' from coalesce(p_path, '')) <> ''
$$;
