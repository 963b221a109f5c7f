-- Package XAM_SEQUENCES: the state of workflow tasks and their parameters.
CREATE SCHEMA IF NOT EXISTS xam_sequences;

-- Marks a task as seen by its user. P_RESULT: 0 ok, 1 no such task.
CREATE OR REPLACE FUNCTION xam_sequences.mark_task_opened(p_task_id numeric, OUT p_result numeric)
LANGUAGE plpgsql AS $$
BEGIN
    UPDATE xam_task t SET has_seen = 1 WHERE t.task_id = p_task_id;
    p_result := CASE WHEN FOUND THEN 0 ELSE 1 END;
END;
$$;

-- Stores (adds or replaces) parameter P_PARAM_NAME of a workflow state, e.g. the CHOISE a task
-- step made. P_RESULT: 0 ok, 1 no such state or no name, 2 value too long.
CREATE OR REPLACE FUNCTION xam_sequences.state_addedit_param(
    p_state_id numeric, p_param_name text, p_param_data text, OUT p_result numeric)
LANGUAGE plpgsql AS $$
BEGIN
    IF nullif(trim(p_param_name), '') IS NULL OR NOT EXISTS (SELECT 1 FROM xam_state s WHERE s.state_id = p_state_id) THEN
        p_result := 1;
        RETURN;
    END IF;
    IF length(p_param_data) > 4000 OR length(p_param_name) > 60 THEN
        p_result := 2;
        RETURN;
    END IF;
    INSERT INTO xam_state_param (state_id, param_name, param_data)
    VALUES (p_state_id, trim(p_param_name), p_param_data)
    ON CONFLICT (state_id, param_name) DO UPDATE SET param_data = excluded.param_data;
    p_result := 0;
END;
$$;
