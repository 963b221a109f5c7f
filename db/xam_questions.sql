-- Package XAM_QUESTIONS: the question library (XAM_QUESTION with its answer options, keywords,
-- translations, value-list query and set members).
-- P_RESULT as the dialogs read it: 0 ok, 1 error (missing name, no such question or type),
-- 2 a value too long; QUESTIONDELETE 3 = in use; QUESTIONMODIFY 2/3/4 = the type cannot change
-- because the question is in intakes / forms / templates.
CREATE SCHEMA IF NOT EXISTS xam_questions;

-- A new question (XAMQuestionAdd). The text is null for a comment question (kept in a file). The
-- question takes the organisation of its library domain.
CREATE OR REPLACE FUNCTION xam_questions.questionadd(
    p_question_text text, p_question_help text, p_question_name text, p_questiontype_id numeric,
    p_question_image text, p_domain_id numeric, OUT p_result numeric, OUT p_new_id numeric)
LANGUAGE plpgsql AS $$
BEGIN
    IF coalesce(trim(p_question_name), '') = ''
       OR NOT EXISTS (SELECT 1 FROM xam_questiontype t WHERE t.questiontype_id = p_questiontype_id) THEN
        p_result := 1;
        RETURN;
    END IF;
    IF length(p_question_text) > 4000 OR length(p_question_help) > 4000 OR length(p_question_name) > 256
       OR length(p_question_image) > 512 THEN
        p_result := 2;
        RETURN;
    END IF;
    INSERT INTO xam_question (questiontype_id, question_name, question_text, question_help, question_image,
                              lib_domain_id, lib_organisation)
    VALUES (p_questiontype_id, p_question_name, p_question_text, nullif(p_question_help, ''),
            nullif(p_question_image, ''), p_domain_id,
            (SELECT d.lib_organisation FROM xam_lib_domain d WHERE d.lib_domain_id = p_domain_id))
    RETURNING question_id INTO p_new_id;
    p_result := 0;
END $$;

-- Saves a question (XAMQuestionEdit): text, help, name, type, image and its value-list query
-- (XAM_QUESTIONQUERY; none when p_query_id is empty). The type stays when the question already has
-- answers in intakes (2), is on a form or model (3) or in a form template (4).
CREATE OR REPLACE FUNCTION xam_questions.questionmodify(
    p_question_id numeric, p_question_text text, p_question_help text, p_question_name text,
    p_questiontype_id numeric, p_question_image text, p_query_id numeric, OUT p_result numeric)
LANGUAGE plpgsql AS $$
DECLARE
    v_type numeric;
BEGIN
    SELECT q.questiontype_id INTO v_type FROM xam_question q WHERE q.question_id = p_question_id;
    IF NOT FOUND OR coalesce(trim(p_question_name), '') = ''
       OR NOT EXISTS (SELECT 1 FROM xam_questiontype t WHERE t.questiontype_id = p_questiontype_id)
       OR length(p_question_text) > 4000 OR length(p_question_help) > 4000 OR length(p_question_name) > 256
       OR length(p_question_image) > 512 THEN
        p_result := 1;
        RETURN;
    END IF;
    IF v_type IS DISTINCT FROM p_questiontype_id THEN
        IF EXISTS (SELECT 1 FROM xam_intake_answer a WHERE a.question_id = p_question_id) THEN
            p_result := 2;
            RETURN;
        ELSIF EXISTS (SELECT 1 FROM xam_context_question c WHERE c.question_id = p_question_id) THEN
            p_result := 3;
            RETURN;
        ELSIF EXISTS (SELECT 1 FROM xam_form_template_question t WHERE t.question_id = p_question_id) THEN
            p_result := 4;
            RETURN;
        END IF;
    END IF;
    UPDATE xam_question
    SET question_text = p_question_text, question_help = nullif(p_question_help, ''),
        question_name = p_question_name, questiontype_id = p_questiontype_id,
        question_image = nullif(p_question_image, '')
    WHERE question_id = p_question_id;
    IF p_query_id IS NULL THEN
        DELETE FROM xam_questionquery WHERE question_id = p_question_id;
    ELSE
        INSERT INTO xam_questionquery (question_id, query_id) VALUES (p_question_id, p_query_id)
        ON CONFLICT (question_id) DO UPDATE SET query_id = excluded.query_id;
    END IF;
    p_result := 0;
END $$;

-- Deletes a question with its answer options, keywords and translations (XAMQuestionDelete).
-- 3 when a form, model, template, filter, report or intake still uses it; its set members become
-- loose questions again.
CREATE OR REPLACE FUNCTION xam_questions.questiondelete(p_question_id numeric, OUT p_result numeric)
LANGUAGE plpgsql AS $$
BEGIN
    IF NOT EXISTS (SELECT 1 FROM xam_question q WHERE q.question_id = p_question_id) THEN
        p_result := 1;
        RETURN;
    END IF;
    IF EXISTS (SELECT 1 FROM xam_context_question c WHERE c.question_id = p_question_id)
       OR EXISTS (SELECT 1 FROM xam_form_template_question t WHERE t.question_id = p_question_id)
       OR EXISTS (SELECT 1 FROM xam_filter_score f WHERE f.question_id = p_question_id)
       OR EXISTS (SELECT 1 FROM xam_reportrule r WHERE r.question_id = p_question_id)
       OR EXISTS (SELECT 1 FROM xam_intake_answer a WHERE a.question_id = p_question_id) THEN
        p_result := 3;
        RETURN;
    END IF;
    UPDATE xam_question SET set_id = NULL, set_order = NULL WHERE set_id = p_question_id;
    DELETE FROM xam_question WHERE question_id = p_question_id;
    p_result := 0;
END $$;

-- Copies a question (XAMQuestionCopy): the question as a loose one, its answer options with their
-- translations, its keywords, translations and value-list query.
CREATE OR REPLACE FUNCTION xam_questions.questioncopy(p_question_id numeric, OUT p_result numeric,
                                                      OUT p_new_id numeric)
LANGUAGE plpgsql AS $$
DECLARE
    a record;
    v_answer numeric;
BEGIN
    INSERT INTO xam_question (questiontype_id, question_name, question_text, question_help, question_image,
                              lib_domain_id, lib_organisation)
    SELECT q.questiontype_id, q.question_name, q.question_text, q.question_help, q.question_image,
           q.lib_domain_id, q.lib_organisation
    FROM xam_question q WHERE q.question_id = p_question_id
    RETURNING question_id INTO p_new_id;
    IF p_new_id IS NULL THEN
        p_result := 1;
        RETURN;
    END IF;
    FOR a IN SELECT * FROM xam_questionanswer qa WHERE qa.question_id = p_question_id
             ORDER BY qa.questionanswer_order, qa.questionanswer_id LOOP
        INSERT INTO xam_questionanswer (question_id, questionanswer_value, questionanswer_order,
                                        questionanswer_hasmanualinput)
        VALUES (p_new_id, a.questionanswer_value, a.questionanswer_order, a.questionanswer_hasmanualinput)
        RETURNING questionanswer_id INTO v_answer;
        INSERT INTO xam_questionanswer_lang (questionanswer_id, lang, questionanswer_value)
        SELECT v_answer, l.lang, l.questionanswer_value
        FROM xam_questionanswer_lang l WHERE l.questionanswer_id = a.questionanswer_id;
    END LOOP;
    INSERT INTO xam_question_keyword (question_id, keyword_id)
    SELECT p_new_id, k.keyword_id FROM xam_question_keyword k WHERE k.question_id = p_question_id;
    INSERT INTO xam_question_lang (question_id, lang, question_name, question_text, question_help)
    SELECT p_new_id, l.lang, l.question_name, l.question_text, l.question_help
    FROM xam_question_lang l WHERE l.question_id = p_question_id;
    INSERT INTO xam_questionquery (question_id, query_id)
    SELECT p_new_id, qq.query_id FROM xam_questionquery qq WHERE qq.question_id = p_question_id;
    p_result := 0;
END $$;

-- Makes question p_question_id a member of set question p_set_id (XAMQuestionDefineSet), last
-- in the set unless an order is given.
CREATE OR REPLACE FUNCTION xam_questions.question_attach_sub(p_question_id numeric, p_set_id numeric,
                                                             p_set_order numeric)
RETURNS void
LANGUAGE sql AS $$
    UPDATE xam_question q
    SET set_id = p_set_id,
        set_order = coalesce(p_set_order,
                             (SELECT coalesce(max(m.set_order), 0) + 1 FROM xam_question m WHERE m.set_id = p_set_id))
    WHERE q.question_id = p_question_id AND p_question_id <> p_set_id
$$;

-- Takes question p_question_id out of set question p_set_id.
CREATE OR REPLACE FUNCTION xam_questions.question_detach_sub(p_question_id numeric, p_set_id numeric)
RETURNS void
LANGUAGE sql AS $$
    UPDATE xam_question SET set_id = NULL, set_order = NULL
    WHERE question_id = p_question_id AND set_id = p_set_id
$$;

-- Stores the translation of a question's text, name and help in a language (XAMQuestionLang).
CREATE OR REPLACE FUNCTION xam_questions.question_savelang(
    p_question_id numeric, p_lang text, p_text text, p_name text, p_help text, OUT p_result numeric)
LANGUAGE plpgsql AS $$
BEGIN
    IF NOT EXISTS (SELECT 1 FROM xam_question q WHERE q.question_id = p_question_id)
       OR NOT EXISTS (SELECT 1 FROM xam_language l WHERE l.lang = p_lang) THEN
        p_result := 1;
        RETURN;
    END IF;
    IF length(p_text) > 4000 OR length(p_name) > 256 OR length(p_help) > 4000 THEN
        p_result := 2;
        RETURN;
    END IF;
    INSERT INTO xam_question_lang (question_id, lang, question_text, question_name, question_help)
    VALUES (p_question_id, p_lang, p_text, p_name, p_help)
    ON CONFLICT (question_id, lang) DO UPDATE
    SET question_text = excluded.question_text, question_name = excluded.question_name,
        question_help = excluded.question_help;
    p_result := 0;
END $$;

-- Stores the translation of an answer option in a language (XAMQuestionLang).
CREATE OR REPLACE FUNCTION xam_questions.questionanswer_savelang(
    p_questionanswer_id numeric, p_lang text, p_value text, OUT p_result numeric)
LANGUAGE plpgsql AS $$
BEGIN
    IF NOT EXISTS (SELECT 1 FROM xam_questionanswer a WHERE a.questionanswer_id = p_questionanswer_id)
       OR NOT EXISTS (SELECT 1 FROM xam_language l WHERE l.lang = p_lang) THEN
        p_result := 1;
        RETURN;
    END IF;
    IF length(p_value) > 4000 THEN
        p_result := 2;
        RETURN;
    END IF;
    INSERT INTO xam_questionanswer_lang (questionanswer_id, lang, questionanswer_value)
    VALUES (p_questionanswer_id, p_lang, p_value)
    ON CONFLICT (questionanswer_id, lang) DO UPDATE SET questionanswer_value = excluded.questionanswer_value;
    p_result := 0;
END $$;
