-- Package XAM_INTAKES: the questionnaire engine. A context holds questions; an intake is one
-- filling-in of a context about a subject by the user's subject; its answers are XAM_INTAKE_ANSWER rows.
CREATE SCHEMA IF NOT EXISTS xam_intakes;

-- One posted answer (Oracle: a record of the collection DIALOG_ANSWER_T, here passed as an array
-- of it): intake, question, value (an option id, a number, a date or a text), the manual input
-- beside an option, and the repetition of a set.
DO $$ BEGIN
    IF NOT EXISTS (SELECT 1 FROM pg_type t JOIN pg_namespace n ON n.oid = t.typnamespace
                   WHERE n.nspname = 'xam_intakes' AND t.typname = 'dialog_answer_t') THEN
        CREATE TYPE xam_intakes.dialog_answer_t AS (intake_id numeric, answer varchar(4000),
                                                    answer_else varchar(4000), set_sequence numeric,
                                                    question_id numeric);
    END IF;
END $$;

-- The questions of a context in display order, each set question followed by its member
-- questions (SET_ID = the set, SET_ORDER their order), with display type (the question type's
-- first one when the context names none), rights and default; texts in p_lang when translated.
-- The intake and the subjects are the callers' (the questions do not depend on them).
CREATE OR REPLACE FUNCTION xam_intakes.context_questions(p_context_id numeric, p_intake_id numeric,
                                                         p_subject_id numeric, p_curr_subject_id numeric,
                                                         p_lang text DEFAULT NULL)
RETURNS TABLE (question_id numeric, questiontype_id numeric, question_name varchar, question_text varchar,
               question_help varchar, question_image varchar, displaytype_id numeric, display_order numeric,
               set_id numeric, set_order numeric, mandatory numeric, multiple numeric, default_value varchar,
               rights_view numeric, rights_create numeric, rights_edit numeric)
LANGUAGE sql STABLE AS $$
    SELECT q.question_id, q.questiontype_id,
           coalesce(ql.question_name, q.question_name), coalesce(ql.question_text, q.question_text),
           coalesce(ql.question_help, q.question_help), q.question_image,
           coalesce(x.displaytype_id, (SELECT min(d.displaytype_id) FROM xam_displaytype d
                                       WHERE d.questiontype_id = q.questiontype_id)),
           x.display_order, x.set_id, x.set_order, x.mandatory, x.multiple, x.default_value,
           x.rights_view, x.rights_create, x.rights_edit
    FROM (SELECT cq.question_id, cq.displaytype_id, cq.display_order, cq.set_id, cq.set_order,
                 coalesce(cq.mandatory, 0) AS mandatory, coalesce(cq.multiple, 0) AS multiple, cq.default_value,
                 cq.rights_view, cq.rights_create, cq.rights_edit
          FROM xam_context_question cq
          WHERE cq.context_id = p_context_id
          UNION ALL
          SELECT m.question_id, NULL, cq.display_order, cq.question_id, m.set_order,
                 0, coalesce(cq.multiple, 0), NULL, cq.rights_view, cq.rights_create, cq.rights_edit
          FROM xam_context_question cq
          JOIN xam_question m ON m.set_id = cq.question_id
          WHERE cq.context_id = p_context_id
            AND NOT EXISTS (SELECT 1 FROM xam_context_question c2
                            WHERE c2.context_id = p_context_id AND c2.question_id = m.question_id)) x
    JOIN xam_question q ON q.question_id = x.question_id
    LEFT JOIN xam_question_lang ql ON ql.question_id = q.question_id AND ql.lang = p_lang
    ORDER BY x.display_order, x.set_order NULLS FIRST, q.question_id
$$;

-- The default of a question as the form shows it: 'sysdate'/'today' gives today (dd-mm-yyyy), a
-- stored SELECT gives its first value, anything else is the default itself.
CREATE OR REPLACE FUNCTION xam_intakes.getdefaultvalue(p_default text)
RETURNS text
LANGUAGE plpgsql AS $$
DECLARE
    l_value text;
BEGIN
    IF p_default IS NULL OR trim(p_default) = '' THEN
        RETURN NULL;
    ELSIF lower(trim(p_default)) IN ('sysdate', 'today') THEN
        RETURN to_char(current_date, 'DD-MM-YYYY');
    ELSIF trim(p_default) ~* '^select\s' THEN
        EXECUTE trim(p_default) INTO l_value;
        RETURN l_value;
    END IF;
    RETURN p_default;
EXCEPTION WHEN others THEN
    RETURN NULL;
END;
$$;

-- Creates an intake of context p_context_id about subject p_subject_id by the user's subject
-- p_curr_subject_id (p_intake_id empty; it becomes the subject's last intake of the context), or
-- takes up intake p_intake_id again. P_RESULT 0 ok, 1 no context/subject or no such intake.
CREATE OR REPLACE FUNCTION xam_intakes.intakeaddedit(INOUT p_intake_id numeric, p_context_id numeric,
                                                     p_subject_id numeric, p_curr_subject_id numeric,
                                                     p_instance_id numeric, OUT p_result numeric)
LANGUAGE plpgsql AS $$
BEGIN
    IF p_intake_id IS NOT NULL THEN
        UPDATE xam_intake i
        SET curr_subject_id = coalesce(p_curr_subject_id, i.curr_subject_id), intake_date = localtimestamp
        WHERE i.intake_id = p_intake_id;
        p_result := CASE WHEN FOUND THEN 0 ELSE 1 END;
        RETURN;
    END IF;
    IF p_context_id IS NULL OR p_subject_id IS NULL
       OR NOT EXISTS (SELECT 1 FROM xam_subject s WHERE s.subject_id = p_subject_id) THEN
        p_result := 1;
        RETURN;
    END IF;
    UPDATE xam_intake i SET intake_islast = 0
    WHERE i.subject_id = p_subject_id AND i.context_id = p_context_id AND i.intake_islast = 1;
    INSERT INTO xam_intake (context_id, form_id, subject_id, curr_subject_id, instance_id, intake_islast)
    VALUES (p_context_id, (SELECT min(f.form_id) FROM xam_form f WHERE f.context_id = p_context_id),
            p_subject_id, p_curr_subject_id, p_instance_id, 1)
    RETURNING intake_id INTO p_intake_id;
    p_result := 0;
END;
$$;

-- Stores the posted answers: for every intake and question among them the old answers are
-- replaced by the new ones. A value is stored by question type: options (single, multi (a comma
-- list), assessment) as QUESTIONANSWER_ID with the manual input as text, numbers, dates in
-- p_date_format, query choices as number and label, the rest as text; empty values clear the
-- question; sets, comments and labels hold no answer. P_RESULT 0 ok, 1 a value does not fit its
-- question (nothing is stored then).
CREATE OR REPLACE FUNCTION xam_intakes.save_intake(p_answer xam_intakes.dialog_answer_t[], p_date_format text,
                                                   OUT p_result numeric)
LANGUAGE plpgsql AS $$
DECLARE
    a       xam_intakes.dialog_answer_t;
    q       record;
    v       text;
    l_rows  xam_intake_answer[] := '{}';
    l_row   xam_intake_answer;
BEGIN
    p_result := 0;
    FOREACH a IN ARRAY coalesce(p_answer, '{}') LOOP
        CONTINUE WHEN a.intake_id IS NULL OR a.question_id IS NULL;
        SELECT qq.question_id, qq.set_id, qt.questiontype_id, qt.questiontype_name INTO q
        FROM xam_question qq JOIN xam_questiontype qt ON qt.questiontype_id = qq.questiontype_id
        WHERE qq.question_id = a.question_id;
        CONTINUE WHEN NOT FOUND OR q.questiontype_name IN ('set', 'comment', 'DynamicLabel');
        FOR v IN SELECT trim(e) FROM unnest(CASE WHEN q.questiontype_name = 'multi_sel'
                                                 THEN string_to_array(a.answer, ',')
                                                 ELSE ARRAY[a.answer] END) e LOOP
            CONTINUE WHEN coalesce(v, '') = '';
            l_row := NULL;
            l_row.intake_id := a.intake_id;
            l_row.question_id := a.question_id;
            l_row.questiontype_id := q.questiontype_id;
            l_row.set_id := q.set_id;
            l_row.set_sequence := a.set_sequence;
            BEGIN
                IF q.questiontype_name IN ('single_sel', 'multi_sel', 'assessment') THEN
                    SELECT qa.questionanswer_id INTO STRICT l_row.questionanswer_id FROM xam_questionanswer qa
                    WHERE qa.question_id = a.question_id AND qa.questionanswer_id = v::numeric;
                    l_row.answer_text := nullif(a.answer_else, '');
                ELSIF q.questiontype_name = 'number' THEN
                    l_row.answer_number := replace(v, ',', '.')::numeric;
                ELSIF q.questiontype_name = 'date' THEN
                    l_row.answer_date := to_date(v, coalesce(p_date_format, 'DD-MM-YYYY'));
                ELSIF q.questiontype_name = 'single_sel_q' THEN
                    l_row.answer_number := kp_util.sanatizenumber(v);
                    l_row.answer_text := coalesce(nullif(a.answer_else, ''), v);
                ELSE
                    l_row.answer_text := v;
                END IF;
            EXCEPTION WHEN others THEN
                p_result := 1;
                RETURN;
            END;
            l_rows := l_rows || l_row;
        END LOOP;
    END LOOP;

    DELETE FROM xam_intake_answer ia
    USING (SELECT DISTINCT x.intake_id, x.question_id FROM unnest(p_answer) x) p
    WHERE ia.intake_id = p.intake_id AND ia.question_id = p.question_id;
    INSERT INTO xam_intake_answer (intake_id, form_id, question_id, questiontype_id, questionanswer_id,
                                   answer_text, answer_number, answer_date, set_id, set_sequence, instance_id)
    SELECT r.intake_id, i.form_id, r.question_id, r.questiontype_id, r.questionanswer_id,
           r.answer_text, r.answer_number, r.answer_date, r.set_id, r.set_sequence, i.instance_id
    FROM unnest(l_rows) r JOIN xam_intake i ON i.intake_id = r.intake_id;
    UPDATE xam_intake i SET intake_date = localtimestamp
    WHERE i.intake_id IN (SELECT x.intake_id FROM unnest(p_answer) x);
    DELETE FROM xam_tmp_answer t WHERE t.intake_id IN (SELECT x.intake_id FROM unnest(p_answer) x);
END;
$$;

-- Stores the answers staged in XAM_TMP_ANSWER for intake p_intake_id (see SAVE_INTAKE).
CREATE OR REPLACE FUNCTION xam_intakes.process_intake(p_intake_id numeric, OUT p_result numeric)
LANGUAGE plpgsql AS $$
BEGIN
    SELECT s.p_result INTO p_result
    FROM xam_intakes.save_intake(
             ARRAY(SELECT ROW(t.intake_id, t.answer, t.answer_else, t.set_sequence, t.question_id)::xam_intakes.dialog_answer_t
                   FROM xam_tmp_answer t WHERE t.intake_id = p_intake_id),
             'DD-MM-YYYY') s;
    DELETE FROM xam_tmp_answer t WHERE t.intake_id = p_intake_id;
END;
$$;

-- Indicators of a subject in a context: the chosen options of its assessment questions in the
-- subject's last intake of the context (p_intake_id: that intake), the option's order as value.
CREATE OR REPLACE FUNCTION xam_intakes.check_indicator(p_context_id numeric, p_intake_id numeric,
                                                       p_subject_id numeric)
RETURNS TABLE (subject_id numeric, indicator_value numeric, indicator_desc varchar)
LANGUAGE sql STABLE AS $$
    SELECT i.subject_id, qa.questionanswer_order, (q.question_text || ': ' || qa.questionanswer_value)::varchar
    FROM xam_intake i
    JOIN xam_intake_answer a ON a.intake_id = i.intake_id
    JOIN xam_question q ON q.question_id = a.question_id
    JOIN xam_questiontype qt ON qt.questiontype_id = q.questiontype_id AND qt.questiontype_name = 'assessment'
    JOIN xam_questionanswer qa ON qa.questionanswer_id = a.questionanswer_id
    WHERE i.subject_id = p_subject_id
      AND i.context_id = p_context_id
      AND (i.intake_id = p_intake_id OR p_intake_id IS NULL AND i.intake_islast = 1)
$$;
