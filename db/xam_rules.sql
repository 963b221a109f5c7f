-- Package XAM_RULES: the workflow rules run when an intake is saved, and the predicates stored
-- rule conditions use.
CREATE SCHEMA IF NOT EXISTS xam_rules;

-- 1 when the subject's last answer to the question exists, else 0 (p_intake unused: last answers).
CREATE OR REPLACE FUNCTION xam_rules.notnull(p_subject text, p_question_id numeric, p_intake_id numeric)
RETURNS numeric
LANGUAGE sql STABLE AS $$
    SELECT CASE WHEN EXISTS (SELECT 1 FROM xam_grid.get_answers(p_subject, p_question_id::text, 'last')) THEN 1 ELSE 0 END
$$;

-- 1 when one of the subject's last answers to the question compares with p_value1 by p_operator
-- ('=', '<>', '<', '<=', '>', '>=', 'between' p_value1 and p_value2); numbers and dates (dd-mm-yyyy)
-- compare as such, options by id or text, the rest as text. Else 0.
CREATE OR REPLACE FUNCTION xam_rules.compare(p_subject text, p_question_id numeric, p_operator text,
                                             p_value1 text, p_value2 text, p_intake_id numeric)
RETURNS numeric
LANGUAGE plpgsql STABLE AS $$
DECLARE
    a   record;
    l_c integer;
    l_d integer;
BEGIN
    FOR a IN SELECT * FROM xam_grid.get_answers(p_subject, p_question_id::text, 'last') LOOP
        BEGIN
            IF a.answer_number IS NOT NULL THEN
                l_c := sign(a.answer_number - p_value1::numeric);
                l_d := sign(a.answer_number - p_value2::numeric);
            ELSIF a.answer_date IS NOT NULL THEN
                l_c := sign(a.answer_date::date - to_date(p_value1, 'DD-MM-YYYY'));
                l_d := sign(a.answer_date::date - to_date(p_value2, 'DD-MM-YYYY'));
            ELSIF a.questionanswer_id IS NOT NULL AND p_value1 ~ '^\s*\d+\s*$' THEN
                l_c := sign(a.questionanswer_id - p_value1::numeric);
                l_d := sign(a.questionanswer_id - p_value2::numeric);
            ELSE
                l_c := CASE WHEN a.answer_text = p_value1 THEN 0 WHEN a.answer_text < p_value1 THEN -1 ELSE 1 END;
                l_d := CASE WHEN a.answer_text = p_value2 THEN 0 WHEN a.answer_text < p_value2 THEN -1 ELSE 1 END;
            END IF;
        EXCEPTION WHEN others THEN
            CONTINUE;
        END;
        IF p_operator = '=' AND l_c = 0 OR p_operator = '<>' AND l_c <> 0 OR p_operator = '<' AND l_c < 0
           OR p_operator = '<=' AND l_c <= 0 OR p_operator = '>' AND l_c > 0 OR p_operator = '>=' AND l_c >= 0
           OR p_operator = 'between' AND l_c >= 0 AND l_d <= 0 THEN
            RETURN 1;
        END IF;
    END LOOP;
    RETURN 0;
END;
$$;

-- After intake p_intake_id about p_subject_id is saved: task p_task_id (the one filled in, if any)
-- is done, and every rule of the intake's context (of sequence p_sequence_id when given) whose
-- condition holds ({SUBJECT_ID}/{INTAKE_ID} filled in; no condition = always) gives its job as a
-- task for the user who filled in the intake, unless that task is open already. The job's
-- parameters FORM_ID and TASK_LABEL give the task's form and label.
-- P_RESULT 0 ok, 1 no such intake.
CREATE OR REPLACE FUNCTION xam_rules.evaluate(p_intake_id numeric, p_subject_id numeric, p_sequence_id numeric,
                                              p_task_id numeric, OUT p_result numeric)
LANGUAGE plpgsql AS $$
DECLARE
    l_intake xam_intake;
    r        record;
    l_cond   text;
    l_count  numeric;
    l_label  numeric;
BEGIN
    SELECT * INTO l_intake FROM xam_intake i WHERE i.intake_id = p_intake_id;
    IF NOT FOUND THEN
        p_result := 1;
        RETURN;
    END IF;
    UPDATE xam_task t SET done_date = localtimestamp WHERE t.task_id = p_task_id AND t.done_date IS NULL;
    -- the intake of a task carries the task's label, by which the task report finds it done
    INSERT INTO xam_label (label_value)
    SELECT jp.param_data FROM xam_task t JOIN xam_job_param jp ON jp.jobdef_id = t.jobdef_id
    WHERE t.task_id = p_task_id AND jp.param_name = 'TASK_LABEL' LIMIT 1
    RETURNING label_id INTO l_label;
    IF l_label IS NOT NULL THEN
        UPDATE xam_intake i SET intake_label = l_label WHERE i.intake_id = p_intake_id;
    END IF;
    FOR r IN SELECT ru.rule_id, ru.sequence_id, ru.jobdef_id, ru.rule_condition, j.job_name
             FROM xam_rule ru JOIN xam_jobdef j ON j.jobdef_id = ru.jobdef_id
             WHERE ru.context_id = l_intake.context_id
               AND (p_sequence_id IS NULL OR ru.sequence_id = p_sequence_id)
             ORDER BY ru.rule_prio NULLS LAST, ru.rule_id LOOP
        l_cond := replace(replace(r.rule_condition, '{SUBJECT_ID}', coalesce(p_subject_id, l_intake.subject_id)::text),
                          '{INTAKE_ID}', p_intake_id::text);
        IF coalesce(trim(l_cond), '') <> '' THEN
            BEGIN
                EXECUTE 'SELECT count(*) FROM dual WHERE ' || l_cond INTO l_count;
            EXCEPTION WHEN others THEN
                l_count := 0;
            END;
            CONTINUE WHEN l_count = 0;
        END IF;
        CONTINUE WHEN EXISTS (SELECT 1 FROM xam_task t
                              WHERE t.jobdef_id = r.jobdef_id AND t.subject_id = l_intake.subject_id
                                AND t.done_date IS NULL);
        INSERT INTO xam_task (sequence_id, rule_id, jobdef_id, subject_id, owner_id, form_id, intake_id, label)
        VALUES (r.sequence_id, r.rule_id, r.jobdef_id, l_intake.subject_id, l_intake.curr_subject_id,
                (SELECT kp_util.sanatizenumber(p.param_data) FROM xam_job_param p
                 WHERE p.jobdef_id = r.jobdef_id AND p.param_name = 'FORM_ID' LIMIT 1),
                p_intake_id,
                coalesce((SELECT p.param_data FROM xam_job_param p
                          WHERE p.jobdef_id = r.jobdef_id AND p.param_name = 'TASK_LABEL' LIMIT 1), r.job_name));
    END LOOP;
    p_result := 0;
END;
$$;

-- (XAMIntakeNew) The dialog request of task p_task_id of job p_jobdef_id, as it follows
-- DD_URL=: the job's dialog (JOB_ACTION, else XAMIntakeShow), P_TASK_ID and the job's parameters as
-- P_<name>, joined by p_separator. Null for an unknown job.
CREATE OR REPLACE FUNCTION xam_rules.geturl(p_jobdef_id numeric, p_task_id numeric, p_separator text)
RETURNS text
LANGUAGE sql STABLE AS $$
    SELECT coalesce(nullif(j.job_action, ''), 'XAMIntakeShow') || p_separator || 'P_TASK_ID=' || p_task_id
           || coalesce((SELECT string_agg(p_separator || 'P_' || p.param_name || '=' || kp_util.urlencode(p.param_data), ''
                                          ORDER BY p.param_order, p.param_name)
                        FROM xam_job_param p WHERE p.jobdef_id = j.jobdef_id), '')
    FROM xam_jobdef j WHERE j.jobdef_id = p_jobdef_id
$$;

-- The open follow-up tasks of an intake (PostgreSQL callers' name of XAM_GET_TASKS).
CREATE OR REPLACE FUNCTION xam_rules.gettasks(p_subject_id numeric, p_curr_subject_id numeric,
                                              p_sequence_id numeric, p_intake_id numeric)
RETURNS TABLE (task_id numeric, form_id numeric, label varchar)
LANGUAGE sql STABLE AS $$
    SELECT * FROM xam_get_tasks(p_subject_id, p_curr_subject_id, p_sequence_id, p_intake_id)
$$;

-- (xam_incl_task) After dialog p_dialog of task p_task_id is submitted with result
-- p_result: every rule of sequence p_sequence_id for that dialog whose condition holds
-- ({SUBJECT_ID}, {TASK_ID}, {RESULT} filled in; none = always) gives its job as a task for the
-- subject, unless that task is open already. EVAL_RESULT: the number of tasks it gave.
CREATE OR REPLACE FUNCTION xam_rules.evaluatedialog(p_dialog text, p_subject_id numeric, p_sequence_id numeric,
                                                    p_task_id numeric, p_result text, OUT eval_result numeric)
LANGUAGE plpgsql AS $$
DECLARE
    r       record;
    l_cond  text;
    l_count numeric;
BEGIN
    eval_result := 0;
    FOR r IN SELECT ru.rule_id, ru.jobdef_id, ru.rule_condition, j.job_name
             FROM xam_rule ru JOIN xam_jobdef j ON j.jobdef_id = ru.jobdef_id
             WHERE ru.sequence_id = p_sequence_id AND upper(ru.dialog) = upper(p_dialog)
             ORDER BY ru.rule_prio NULLS LAST, ru.rule_id LOOP
        l_cond := replace(replace(replace(r.rule_condition, '{SUBJECT_ID}', coalesce(p_subject_id::text, 'NULL')),
                                  '{TASK_ID}', coalesce(p_task_id::text, 'NULL')), '{RESULT}', coalesce(p_result, ''));
        IF coalesce(trim(l_cond), '') <> '' THEN
            BEGIN
                EXECUTE 'SELECT count(*) FROM dual WHERE ' || l_cond INTO l_count;
            EXCEPTION WHEN others THEN
                l_count := 0;
            END;
            CONTINUE WHEN l_count = 0;
        END IF;
        CONTINUE WHEN EXISTS (SELECT 1 FROM xam_task t WHERE t.jobdef_id = r.jobdef_id AND t.subject_id = p_subject_id
                                                        AND t.done_date IS NULL AND t.task_id IS DISTINCT FROM p_task_id);
        INSERT INTO xam_task (sequence_id, rule_id, jobdef_id, subject_id, owner_id, form_id, label)
        VALUES (p_sequence_id, r.rule_id, r.jobdef_id, p_subject_id,
                (SELECT t.owner_id FROM xam_task t WHERE t.task_id = p_task_id),
                (SELECT kp_util.sanatizenumber(p.param_data) FROM xam_job_param p
                 WHERE p.jobdef_id = r.jobdef_id AND p.param_name = 'FORM_ID' LIMIT 1),
                coalesce((SELECT p.param_data FROM xam_job_param p
                          WHERE p.jobdef_id = r.jobdef_id AND p.param_name = 'TASK_LABEL' LIMIT 1), r.job_name));
        eval_result := eval_result + 1;
    END LOOP;
END;
$$;
