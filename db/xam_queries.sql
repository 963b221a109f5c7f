-- Package XAM_QUERIES: stored value-list queries (XAM_QUERY) that fill the choices of questions
-- of type single_sel_q (linked in XAM_QUESTIONQUERY). QUERY_TYPE 1 = an SQL query returning
-- RES_ID, RES_VALUE; 2 = a grid command (see XAM_GRID) whose values, separated by '|', are the
-- choices. {SUBJECT_ID}, {USER_ID} and {LANG} in the text are filled in before it runs.
CREATE SCHEMA IF NOT EXISTS xam_queries;

-- Stores a new query. P_RESULT 0 ok (P_ID the new id), 1 name or text empty, 2 too long,
-- 3 the name is taken.
CREATE OR REPLACE FUNCTION xam_queries.add(p_name text, p_text text, p_type numeric,
                                           OUT p_result numeric, OUT p_id numeric)
LANGUAGE plpgsql AS $$
BEGIN
    IF coalesce(trim(p_name), '') = '' OR coalesce(trim(p_text), '') = '' THEN
        p_result := 1;
    ELSIF length(p_name) > 256 OR length(p_text) > 4000 THEN
        p_result := 2;
    ELSIF EXISTS (SELECT 1 FROM xam_query q WHERE upper(q.query_name) = upper(trim(p_name))) THEN
        p_result := 3;
    ELSE
        INSERT INTO xam_query (query_name, query_text, query_type)
        VALUES (trim(p_name), p_text, coalesce(p_type, 1))
        RETURNING query_id INTO p_id;
        p_result := 0;
    END IF;
END;
$$;

-- Changes query p_id. P_RESULT as ADD; 1 also when there is no such query.
CREATE OR REPLACE FUNCTION xam_queries.modify(p_id numeric, p_name text, p_text text, p_type numeric,
                                              OUT p_result numeric)
LANGUAGE plpgsql AS $$
BEGIN
    IF coalesce(trim(p_name), '') = '' OR coalesce(trim(p_text), '') = '' THEN
        p_result := 1;
    ELSIF length(p_name) > 256 OR length(p_text) > 4000 THEN
        p_result := 2;
    ELSIF EXISTS (SELECT 1 FROM xam_query q WHERE upper(q.query_name) = upper(trim(p_name)) AND q.query_id <> p_id) THEN
        p_result := 3;
    ELSE
        UPDATE xam_query q SET query_name = trim(p_name), query_text = p_text, query_type = coalesce(p_type, q.query_type)
        WHERE q.query_id = p_id;
        p_result := CASE WHEN FOUND THEN 0 ELSE 1 END;
    END IF;
END;
$$;

-- The choices of question p_question_id for subject p_subject_id and user p_user_id, by its query.
CREATE OR REPLACE FUNCTION xam_queries.getvalues(p_question_id numeric, p_subject_id numeric, p_user_id numeric,
                                                 p_lang text DEFAULT NULL)
RETURNS TABLE (res_id text, res_value text)
LANGUAGE plpgsql AS $$
DECLARE
    l_query xam_query;
    l_text  text;
BEGIN
    SELECT q.* INTO l_query FROM xam_questionquery qq JOIN xam_query q ON q.query_id = qq.query_id
    WHERE qq.question_id = p_question_id;
    IF NOT FOUND THEN
        RETURN;
    END IF;
    l_text := replace(replace(replace(l_query.query_text, '{SUBJECT_ID}', quote_nullable(p_subject_id)),
                              '{USER_ID}', quote_nullable(p_user_id)), '{LANG}', quote_nullable(p_lang));
    IF l_query.query_type = 2 THEN
        RETURN QUERY SELECT v, v
                     FROM unnest(string_to_array(xam_grid.get_answer_by_grid(
                              replace(l_query.query_text, '{SUBJECT_ID}', coalesce(p_subject_id::text, '')),
                              NULL, NULL, '|', 'dd-mm-yyyy'), '|')) v
                     WHERE v <> '';
    ELSE
        -- the stored query text is SQL by design (XAMQueries edits it)
        RETURN QUERY EXECUTE 'SELECT q.res_id::text, q.res_value::text FROM (' || l_text || ') q';
    END IF;
END;
$$;

-- The same with a third argument that is the user id (Oracle callers) or the language (the
-- PostgreSQL form preview: getvalues(question, 0, language)).
CREATE OR REPLACE FUNCTION xam_queries.getvalues(p_question_id numeric, p_subject_id numeric, p_user_or_lang text)
RETURNS TABLE (res_id text, res_value text)
LANGUAGE sql AS $$
    SELECT * FROM xam_queries.getvalues(p_question_id, p_subject_id,
                                        CASE WHEN p_user_or_lang ~ '^\s*\d+\s*$' THEN p_user_or_lang::numeric END,
                                        CASE WHEN p_user_or_lang !~ '^\s*\d+\s*$' THEN p_user_or_lang END)
$$;
