-- Package XAM_NAMED_SETS: named value lists (XAM_NAMED_SET) offered as options.
CREATE SCHEMA IF NOT EXISTS xam_named_sets;

-- The values (RES_ID, RES_VALUE) of named set P_NDS_ID whose value contains P_NAME (null or '':
-- all), ordered by value. NDS_QUERY is the set's stored SQL; it must return RES_ID and RES_VALUE
-- and may use $1 (subject id), $2 (user id) and $3 (language).
CREATE OR REPLACE FUNCTION xam_named_sets.getresult(
    p_nds_id numeric, p_subject_id numeric, p_user_id numeric, p_lang text, p_name text)
RETURNS TABLE(res_id numeric, res_value text)
LANGUAGE plpgsql STABLE AS $$
DECLARE
    v_query text := (SELECT s.nds_query FROM xam_named_set s WHERE s.nds_id = p_nds_id);
BEGIN
    IF nullif(trim(v_query), '') IS NULL THEN
        RETURN;
    END IF;
    -- the set's own SQL text is the statement: dynamic SQL cannot be avoided here
    RETURN QUERY EXECUTE
        'SELECT q.res_id::numeric, q.res_value::text FROM (' || rtrim(trim(v_query), ';') || ') q '
        || 'WHERE coalesce($4, '''') = '''' OR q.res_value::text ILIKE ''%'' || $4 || ''%'' ORDER BY 2'
        USING p_subject_id, p_user_id, p_lang, p_name;
END;
$$;
