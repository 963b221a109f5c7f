-- Package XAM_GRID: reading the answers of subjects, and grid templates that quote them.
-- A grid template is a text with references [<subject id>;<question id>] (callers put the subject
-- in by replacing '{SUBJECT_ID}'); each reference is replaced by that subject's answers to that
-- question, joined by a separator, dates in a given format.
CREATE SCHEMA IF NOT EXISTS xam_grid;

-- The answers of subject(s) to question(s): p_subject an id or '*' (every subject), p_questions
-- a comma list of question ids, p_mode 'last' = only the subject's newest intake that answered
-- the question, anything else = every intake.
CREATE OR REPLACE FUNCTION xam_grid.get_answers(p_subject text, p_questions text, p_mode text)
RETURNS TABLE (subject_id numeric, intake_id numeric, intake_answer_id numeric, question_id numeric,
               questiontype_id numeric, questionanswer_id numeric, answer_text varchar, answer_number numeric,
               answer_date timestamp, set_id numeric, set_sequence numeric, intake_date timestamp)
LANGUAGE sql STABLE AS $$
    SELECT x.subject_id, x.intake_id, x.intake_answer_id, x.question_id, x.questiontype_id, x.questionanswer_id,
           x.answer_text, x.answer_number, x.answer_date, x.set_id, x.set_sequence, x.intake_date
    FROM (SELECT i.subject_id, a.*, i.intake_date,
                 dense_rank() OVER (PARTITION BY i.subject_id, a.question_id
                                    ORDER BY i.intake_date DESC, i.intake_id DESC) AS rnk
          FROM xam_intake_answer a
          JOIN xam_intake i ON i.intake_id = a.intake_id
          WHERE a.question_id IN (SELECT kp_util.sanatizenumber(e)
                                  FROM unnest(string_to_array(p_questions, ',')) e)
            AND (trim(p_subject) = '*' OR i.subject_id = kp_util.sanatizenumber(p_subject))) x
    WHERE x.rnk = 1 OR coalesce(p_mode, '') <> 'last'
    ORDER BY x.subject_id, x.question_id, x.set_sequence NULLS FIRST, x.intake_answer_id
$$;

-- The same for callers that pass a subject id and a question id as numbers.
DROP FUNCTION IF EXISTS xam_grid.get_answers(numeric, numeric, text);
CREATE FUNCTION xam_grid.get_answers(p_subject numeric, p_questions numeric, p_mode text)
RETURNS TABLE (subject_id numeric, intake_id numeric, intake_answer_id numeric, question_id numeric,
               questiontype_id numeric, questionanswer_id numeric, answer_text varchar, answer_number numeric,
               answer_date timestamp, set_id numeric, set_sequence numeric, intake_date timestamp)
LANGUAGE sql STABLE AS $$
    SELECT * FROM xam_grid.get_answers(p_subject::text, p_questions::text, p_mode)
$$;

-- The answers to the member questions of a set question, with the member's text.
CREATE OR REPLACE FUNCTION xam_grid.get_set_answers(p_subject text, p_set_question text, p_mode text)
RETURNS TABLE (subject_id numeric, intake_id numeric, intake_answer_id numeric, question_id numeric,
               question_text varchar, questiontype_id numeric, questionanswer_id numeric, answer_text varchar,
               answer_number numeric, answer_date timestamp, set_id numeric, set_sequence numeric)
LANGUAGE sql STABLE AS $$
    SELECT g.subject_id, g.intake_id, g.intake_answer_id, g.question_id, q.question_text, g.questiontype_id,
           g.questionanswer_id, g.answer_text, g.answer_number, g.answer_date,
           kp_util.sanatizenumber(p_set_question), g.set_sequence
    FROM xam_grid.get_answers(p_subject,
                              (SELECT string_agg(m.question_id::text, ',') FROM xam_question m
                               WHERE m.set_id = kp_util.sanatizenumber(p_set_question)), p_mode) g
    JOIN xam_question q ON q.question_id = g.question_id
    ORDER BY g.subject_id, g.set_sequence, q.set_order, g.question_id
$$;

DROP FUNCTION IF EXISTS xam_grid.get_set_answers(numeric, numeric, text);
CREATE FUNCTION xam_grid.get_set_answers(p_subject numeric, p_set_question numeric, p_mode text)
RETURNS TABLE (subject_id numeric, intake_id numeric, intake_answer_id numeric, question_id numeric,
               question_text varchar, questiontype_id numeric, questionanswer_id numeric, answer_text varchar,
               answer_number numeric, answer_date timestamp, set_id numeric, set_sequence numeric)
LANGUAGE sql STABLE AS $$
    SELECT * FROM xam_grid.get_set_answers(p_subject::text, p_set_question::text, p_mode)
$$;

-- One stored answer as text: the chosen option, the number, the date in p_date_format, or the text.
CREATE OR REPLACE FUNCTION xam_grid.answer_value(p_questionanswer_id numeric, p_answer_text text,
                                                 p_answer_number numeric, p_answer_date timestamp,
                                                 p_date_format text)
RETURNS text
LANGUAGE sql STABLE AS $$
    SELECT CASE
               WHEN p_questionanswer_id IS NOT NULL THEN
                   (SELECT qa.questionanswer_value FROM xam_questionanswer qa
                    WHERE qa.questionanswer_id = p_questionanswer_id)
                   || CASE WHEN p_answer_text IS NOT NULL THEN ' ' || p_answer_text ELSE '' END
               WHEN p_answer_text IS NOT NULL THEN p_answer_text
               WHEN p_answer_number IS NOT NULL THEN p_answer_number::text
               WHEN p_answer_date IS NOT NULL THEN to_char(p_answer_date, coalesce(p_date_format, 'dd-mm-yyyy'))
           END
$$;

-- The grid template p_grid with each [subject;question] replaced by the answers: those of intake
-- p_intake_id when given (only answer p_intake_answer_id when that is given too), else the
-- subject's last ones; several answers joined by p_separator. Text without references comes back as is.
CREATE OR REPLACE FUNCTION xam_grid.get_answer_by_grid(p_grid text, p_intake_id numeric,
                                                       p_intake_answer_id numeric, p_separator text,
                                                       p_date_format text)
RETURNS text
LANGUAGE plpgsql STABLE AS $$
DECLARE
    l_result text := p_grid;
    l_ref    text[];
    l_value  text;
BEGIN
    IF p_grid IS NULL THEN
        RETURN NULL;
    END IF;
    FOR l_ref IN SELECT m FROM regexp_matches(p_grid, '\[\s*(\d+)\s*;\s*(\d+)\s*\]', 'g') m LOOP
        IF p_intake_id IS NOT NULL THEN
            SELECT string_agg(xam_grid.answer_value(a.questionanswer_id, a.answer_text, a.answer_number,
                                                    a.answer_date, p_date_format), p_separator
                              ORDER BY a.set_sequence NULLS FIRST, a.intake_answer_id)
            INTO l_value
            FROM xam_intake_answer a
            WHERE a.intake_id = p_intake_id
              AND a.question_id = l_ref[2]::numeric
              AND (p_intake_answer_id IS NULL OR a.intake_answer_id = p_intake_answer_id);
        ELSE
            SELECT string_agg(xam_grid.answer_value(a.questionanswer_id, a.answer_text, a.answer_number,
                                                    a.answer_date, p_date_format), p_separator)
            INTO l_value
            FROM xam_grid.get_answers(l_ref[1], l_ref[2], 'last') a;
        END IF;
        l_result := replace(l_result, '[' || l_ref[1] || ';' || l_ref[2] || ']', coalesce(l_value, ''));
    END LOOP;
    RETURN l_result;
END;
$$;

-- 0 when every bracket of the grid text is a well-formed reference [subject;question] (the
-- subject may still be the placeholder {SUBJECT_ID}), 1 when not; p_strict 1 also wants the
-- referenced questions to exist.
CREATE OR REPLACE FUNCTION xam_grid.isvalid_grid(p_grid text, p_strict numeric)
RETURNS numeric
LANGUAGE plpgsql STABLE AS $$
DECLARE
    l_ref text[];
BEGIN
    IF p_grid IS NULL THEN
        RETURN 0;
    END IF;
    IF (SELECT count(*) FROM regexp_matches(p_grid, '\[', 'g'))
       <> (SELECT count(*) FROM regexp_matches(p_grid, '\[\s*(\d+|\{SUBJECT_ID\})\s*;\s*\d+\s*\]', 'g')) THEN
        RETURN 1;
    END IF;
    IF coalesce(p_strict, 0) = 1 THEN
        FOR l_ref IN SELECT m FROM regexp_matches(p_grid, ';\s*(\d+)\s*\]', 'g') m LOOP
            IF NOT EXISTS (SELECT 1 FROM xam_question q WHERE q.question_id = l_ref[1]::numeric) THEN
                RETURN 1;
            END IF;
        END LOOP;
    END IF;
    RETURN 0;
END;
$$;
