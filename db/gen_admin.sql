-- Package GEN_ADMIN: taxonomy types and entries, enumeration values (admin dialogs).
CREATE SCHEMA IF NOT EXISTS gen_admin;

-- The entries of a taxonomy type, each with its PATH (names from the top entry down, joined by
-- ' / ') and LEVEL (1 = top). P_SEARCH filters on name or description ('' or null: all).
-- Taxonomy entries have no translations; P_LANG is taken for the same call form as ENUM_LIST.
CREATE OR REPLACE FUNCTION gen_admin.taxonomy_list(p_txnt_code text, p_search text, p_lang text)
RETURNS TABLE(txn_id numeric, txn_parent_id numeric, txn_name varchar, txn_desc varchar, path text,
              level numeric, txn_order numeric)
LANGUAGE sql STABLE AS $$
    WITH RECURSIVE t AS (
        SELECT x.txn_id, x.txn_parent_id, x.txn_name, x.txn_desc, x.txn_name::text AS path, 1::numeric AS level,
               x.txn_order, ARRAY[coalesce(x.txn_order, 0), x.txn_id] AS srt
        FROM gen_taxonomy x JOIN gen_taxonomy_type tt ON tt.txnt_id = x.txnt_id
        WHERE tt.txnt_code = p_txnt_code AND x.txn_parent_id IS NULL
        UNION ALL
        SELECT x.txn_id, x.txn_parent_id, x.txn_name, x.txn_desc, t.path || ' / ' || x.txn_name, t.level + 1,
               x.txn_order, t.srt || ARRAY[coalesce(x.txn_order, 0), x.txn_id]
        FROM gen_taxonomy x JOIN t ON x.txn_parent_id = t.txn_id)
    SELECT t.txn_id, t.txn_parent_id, t.txn_name, t.txn_desc, t.path, t.level, t.txn_order
    FROM t
    WHERE coalesce(p_search, '') = ''
       OR t.txn_name ILIKE '%' || p_search || '%' OR t.txn_desc ILIKE '%' || p_search || '%'
    ORDER BY t.srt
$$;

-- One entry of a taxonomy type.
CREATE OR REPLACE FUNCTION gen_admin.taxonomy_byid(p_txnt_code text, p_txn_id numeric, p_lang text)
RETURNS TABLE(txn_id numeric, txn_parent_id numeric, txn_name varchar, txn_desc varchar, txn_order numeric)
LANGUAGE sql STABLE AS $$
    SELECT x.txn_id, x.txn_parent_id, x.txn_name, x.txn_desc, x.txn_order
    FROM gen_taxonomy x JOIN gen_taxonomy_type tt ON tt.txnt_id = x.txnt_id
    WHERE tt.txnt_code = p_txnt_code AND x.txn_id = p_txn_id
$$;

-- Adds (P_TXNT_ID null) or edits a taxonomy type; gives back its id.
-- P_RESULT: 0 ok, 1 code or name empty or no such type, 2 a value too long, 3 code used by
-- another type.
CREATE OR REPLACE FUNCTION gen_admin.taxonomytype_addedit(
    INOUT p_txnt_id numeric, p_txnt_code text, p_txnt_name text, p_txnt_desc text,
    p_txnt_hierarchical numeric, p_txnt_active numeric, OUT p_result numeric)
LANGUAGE plpgsql AS $$
DECLARE
    v_code text := nullif(trim(p_txnt_code), '');
    v_name text := nullif(trim(p_txnt_name), '');
BEGIN
    IF v_code IS NULL OR v_name IS NULL THEN
        p_result := 1;
        RETURN;
    END IF;
    IF length(v_code) > 60 OR length(v_name) > 256 OR length(p_txnt_desc) > 4000 THEN
        p_result := 2;
        RETURN;
    END IF;
    IF EXISTS (SELECT 1 FROM gen_taxonomy_type t
               WHERE upper(t.txnt_code) = upper(v_code) AND t.txnt_id IS DISTINCT FROM p_txnt_id) THEN
        p_result := 3;
        RETURN;
    END IF;
    IF p_txnt_id IS NULL THEN
        INSERT INTO gen_taxonomy_type (txnt_code, txnt_name, txnt_desc, txnt_hierarchical, txnt_active)
        VALUES (v_code, v_name, nullif(p_txnt_desc, ''), coalesce(p_txnt_hierarchical, 0), coalesce(p_txnt_active, 1))
        RETURNING txnt_id INTO p_txnt_id;
    ELSE
        UPDATE gen_taxonomy_type t
        SET txnt_code = v_code, txnt_name = v_name, txnt_desc = nullif(p_txnt_desc, ''),
            txnt_hierarchical = coalesce(p_txnt_hierarchical, 0), txnt_active = coalesce(p_txnt_active, 1)
        WHERE t.txnt_id = p_txnt_id;
        IF NOT FOUND THEN
            p_result := 1;
            RETURN;
        END IF;
    END IF;
    p_result := 0;
END;
$$;

-- The values of an enumeration type that are not deleted, in P_LANG where translated, each with
-- its PATH (descriptions from the top value down, joined by ' / ') and LEVEL (1 = top).
-- P_SEARCH filters on the description ('' or null: all).
CREATE OR REPLACE FUNCTION gen_admin.enum_list(p_enum_type_code text, p_search text, p_lang text)
RETURNS TABLE(enum_id numeric, enum_parent_id numeric, enum_desc varchar, path text, level numeric,
              enum_text_val varchar, enum_numeric_val numeric, enum_date_val timestamp, sortorder numeric)
LANGUAGE sql STABLE AS $$
    WITH RECURSIVE e AS (
        SELECT x.enum_id, x.enum_parent_id, x.enum_text_val, x.enum_numeric_val, x.enum_date_val, x.sortorder,
               coalesce(l.enum_desc, x.enum_desc) AS enum_desc
        FROM gen_enum x
        JOIN gen_enum_type et ON et.enum_type_id = x.enum_type_id
        LEFT JOIN gen_enum_language l ON l.enum_id = x.enum_id AND l.lang = p_lang
        WHERE et.enum_type_code = p_enum_type_code AND coalesce(x.deleted, 0) = 0),
    t AS (
        SELECT e.*, e.enum_desc::text AS path, 1::numeric AS level, ARRAY[coalesce(e.sortorder, 0), e.enum_id] AS srt
        FROM e WHERE e.enum_parent_id IS NULL
        UNION ALL
        SELECT e.*, t.path || ' / ' || e.enum_desc, t.level + 1, t.srt || ARRAY[coalesce(e.sortorder, 0), e.enum_id]
        FROM e JOIN t ON e.enum_parent_id = t.enum_id)
    SELECT t.enum_id, t.enum_parent_id, t.enum_desc, t.path, t.level, t.enum_text_val, t.enum_numeric_val,
           t.enum_date_val, t.sortorder
    FROM t
    WHERE coalesce(p_search, '') = '' OR t.enum_desc ILIKE '%' || p_search || '%'
    ORDER BY t.srt
$$;

-- One value of an enumeration type that is not deleted, in P_LANG where translated.
CREATE OR REPLACE FUNCTION gen_admin.enum_by_id(p_enum_type_code text, p_enum_id numeric, p_lang text)
RETURNS TABLE(enum_id numeric, enum_parent_id numeric, enum_desc varchar, enum_text_val varchar,
              enum_numeric_val numeric, enum_date_val timestamp, sortorder numeric)
LANGUAGE sql STABLE AS $$
    SELECT x.enum_id, x.enum_parent_id, coalesce(l.enum_desc, x.enum_desc), x.enum_text_val, x.enum_numeric_val,
           x.enum_date_val, x.sortorder
    FROM gen_enum x
    JOIN gen_enum_type et ON et.enum_type_id = x.enum_type_id
    LEFT JOIN gen_enum_language l ON l.enum_id = x.enum_id AND l.lang = p_lang
    WHERE et.enum_type_code = p_enum_type_code AND x.enum_id = p_enum_id AND coalesce(x.deleted, 0) = 0
$$;
