-- Package XAM_HANDLER_CHY: the task handler of this user interface (tasks with HANDLER_ID 1).
CREATE SCHEMA IF NOT EXISTS xam_handler_chy;

-- Finishes a task for a user and gives the next task of the same workflow state that is waiting
-- for that user (active, not expired, not done), or null when there is none.
-- P_RESULT: 0 ok, 1 no such open task, 3 the task belongs to another user's subject.
CREATE OR REPLACE FUNCTION xam_handler_chy.mark_done(
    p_task_id numeric, p_user_id numeric, OUT p_result numeric, OUT p_next_task_id numeric)
LANGUAGE plpgsql AS $$
DECLARE
    v_task    xam_task%ROWTYPE;
    v_subject numeric := (SELECT s.subject_id FROM xam_subject s WHERE s.type = 'USER' AND s.ext_id = p_user_id
                          ORDER BY s.subject_id LIMIT 1);
BEGIN
    SELECT * INTO v_task FROM xam_task t WHERE t.task_id = p_task_id AND t.done_date IS NULL;
    IF NOT FOUND THEN
        p_result := 1;
        RETURN;
    END IF;
    IF v_task.owner_id IS NOT NULL AND v_task.owner_id IS DISTINCT FROM v_subject THEN
        p_result := 3;
        RETURN;
    END IF;
    UPDATE xam_task t SET done_date = localtimestamp, has_seen = 1 WHERE t.task_id = p_task_id;
    SELECT t.task_id INTO p_next_task_id
    FROM xam_task t
    WHERE t.state_id = v_task.state_id AND t.task_id <> p_task_id AND t.done_date IS NULL
      AND coalesce(t.handler_id, 1) = 1
      AND (t.owner_id IS NULL OR t.owner_id = v_subject)
      AND coalesce(t.active_date, localtimestamp) <= localtimestamp
      AND (t.expire_date IS NULL OR t.expire_date > localtimestamp)
    ORDER BY t.active_date, t.task_id
    LIMIT 1;
    p_result := 0;
END;
$$;
