-- Package PRC_CASES: cases, the runs of a published process (PRC_PROCESSES). A case copies the
-- process's steps (PRC_CASE_STEP), their deliverable links (PRC_CASE_STEP_DLV) and deliverables
-- (PRC_CASE_DELIVERABLE), and is the questionnaire subject (XAM_SUBJECT TYPE 'CASE') whose intakes
-- fill the deliverables in. States (PRC_REFERENCE 'PRC_STATUS'): 200 new, 201 in process,
-- 202 on hold, 203 ended, 204 ignored.
-- A new case first waits for its start deliverables (inputs no step gives); when the mandatory
-- ones are filled in it runs its steps one after another in their order: a running step opens
-- its deliverables and ends when its mandatory outputs (all outputs when none is mandatory) are
-- filled in; after the last step the case ends.
CREATE SCHEMA IF NOT EXISTS prc_cases;

-- Cases the user may see: the ones they started, the ones of processes where they, one of their
-- groups or their organisation acts in a step, and all of the processes they may edit.
-- P_STATE / P_CASE_ID narrow when given.
-- PROGRESS = percentage of ended or ignored steps.
CREATE OR REPLACE FUNCTION prc_cases.get_cases(p_user_id numeric, p_state numeric, p_case_id numeric)
RETURNS TABLE (case_id numeric, case_name varchar, case_state numeric, process_id numeric, process_name varchar,
               sequence_id numeric, created_by numeric, createdate timestamp, progress numeric)
LANGUAGE sql STABLE AS $$
    SELECT c.case_id, c.case_name, c.case_state, c.process_id, p.process_name, c.sequence_id, c.created_by,
           c.createdate,
           coalesce((SELECT round(100.0 * count(*) FILTER (WHERE s.step_state IN (203, 204)) / nullif(count(*), 0), 2)
                     FROM prc_case_step s WHERE s.case_id = c.case_id),
                    CASE WHEN c.case_state = 203 THEN 100 ELSE 0 END)
    FROM prc_case c
    JOIN prc_process p ON p.process_id = c.process_id
    WHERE (p_case_id IS NULL OR c.case_id = p_case_id)
      AND (p_state IS NULL OR c.case_state = p_state)
      AND (c.created_by = p_user_id
           OR EXISTS (SELECT 1 FROM dmo_entities.get_right(c.process_id, p_user_id) r WHERE r.perm_edit <> 0)
           OR EXISTS (SELECT 1 FROM prc_step_actor a
                      WHERE a.process_id = c.process_id
                        AND (a.ug_id = p_user_id
                             OR a.ug_id IN (SELECT g.ug_id FROM dmo_ug_childs g WHERE g.child_ug_id = p_user_id)
                             OR a.ug_id IN (SELECT u.org_id FROM dmo_ug u WHERE u.ug_id = p_user_id))))
    ORDER BY c.createdate DESC, c.case_id DESC
$$;

-- The steps of a case the user may see, in their order; P_STATE / P_STEP_ID narrow when given.
CREATE OR REPLACE FUNCTION prc_cases.get_steps(p_user_id numeric, p_state numeric, p_case_id numeric,
                                               p_step_id numeric)
RETURNS TABLE (case_id numeric, step_id numeric, step_name varchar, step_state numeric, deadline timestamp,
               step_order numeric)
LANGUAGE sql STABLE AS $$
    SELECT cs.case_id, cs.step_id, s.step_name, cs.step_state, cs.deadline, ps.step_order
    FROM prc_cases.get_cases(p_user_id, NULL, p_case_id) c
    JOIN prc_case_step cs ON cs.case_id = c.case_id
    JOIN prc_step s ON s.step_id = cs.step_id
    LEFT JOIN prc_process_step ps ON ps.process_id = c.process_id AND ps.step_id = cs.step_id
    WHERE (p_state IS NULL OR cs.step_state = p_state)
      AND (p_step_id IS NULL OR cs.step_id = p_step_id)
    ORDER BY ps.step_order, cs.step_id
$$;

-- The deliverables of the steps of a case, one row per step link: of the steps in state
-- P_STEP_STATE, of step P_STEP_ID, as input (P_INOUT 0) or output (1), each when given; DEADLINE is
-- its step's.
DROP FUNCTION IF EXISTS prc_cases.get_deliverables(numeric, numeric, numeric, numeric, numeric);
CREATE OR REPLACE FUNCTION prc_cases.get_deliverables(p_user_id numeric, p_step_state numeric, p_case_id numeric,
                                                      p_step_id numeric, p_inout numeric)
RETURNS TABLE (case_id numeric, step_id numeric, deliverable_id numeric, deliverable_name varchar,
               deliverable_state numeric, mandatory numeric, "inout" numeric, intake_id numeric, deadline timestamp)
LANGUAGE sql STABLE AS $$
    SELECT sd.case_id, sd.step_id, cd.deliverable_id, cd.deliverable_name, cd.deliverable_state, sd.mandatory,
           sd.inout, cd.intake_id, cs.deadline
    FROM prc_cases.get_steps(p_user_id, p_step_state, p_case_id, p_step_id) cs
    JOIN prc_case_step_dlv sd ON sd.case_id = cs.case_id AND sd.step_id = cs.step_id
    JOIN prc_case_deliverable cd ON cd.case_id = sd.case_id AND cd.deliverable_id = sd.deliverable_id
    WHERE (p_inout IS NULL OR sd.inout = p_inout)
    ORDER BY cs.step_order, sd.inout, cd.deliverable_name
$$;

-- Moves a case on as far as its filled-in deliverables allow (see the head of this file).
CREATE OR REPLACE FUNCTION prc_cases.advance(p_case_id numeric) RETURNS void
LANGUAGE plpgsql AS $$
DECLARE
    v_state numeric;
    v_step  record;
BEGIN
    SELECT c.case_state INTO v_state FROM prc_case c WHERE c.case_id = p_case_id;
    IF v_state = 200 THEN
        -- waits while a mandatory start deliverable is open
        IF EXISTS (SELECT 1 FROM prc_case_deliverable cd
                   WHERE cd.case_id = p_case_id AND cd.deliverable_state <> 203
                     AND EXISTS (SELECT 1 FROM prc_case_step_dlv sd
                                 WHERE sd.case_id = p_case_id AND sd.deliverable_id = cd.deliverable_id
                                   AND sd.inout = 0 AND sd.mandatory = 1)
                     AND NOT EXISTS (SELECT 1 FROM prc_case_step_dlv sd
                                     WHERE sd.case_id = p_case_id AND sd.deliverable_id = cd.deliverable_id
                                       AND sd.inout = 1)) THEN
            RETURN;
        END IF;
        UPDATE prc_case c SET case_state = 201 WHERE c.case_id = p_case_id;
        v_state := 201;
    END IF;
    IF v_state <> 201 THEN
        RETURN;
    END IF;
    LOOP
        -- the current step: the first one not ended or ignored
        SELECT cs.step_id, cs.step_state, s.step_deadline, u.ref_abbr INTO v_step
        FROM prc_case_step cs
        JOIN prc_case c ON c.case_id = cs.case_id
        JOIN prc_step s ON s.step_id = cs.step_id
        LEFT JOIN prc_reference u ON u.ref_id = s.step_deadlinetype
        LEFT JOIN prc_process_step ps ON ps.process_id = c.process_id AND ps.step_id = cs.step_id
        WHERE cs.case_id = p_case_id AND cs.step_state NOT IN (203, 204)
        ORDER BY ps.step_order, cs.step_id
        LIMIT 1;
        IF NOT FOUND THEN
            UPDATE prc_case c SET case_state = 203 WHERE c.case_id = p_case_id;
            RETURN;
        END IF;
        IF v_step.step_state = 200 THEN
            UPDATE prc_case_step cs
            SET step_state = 201,
                deadline = localtimestamp + v_step.step_deadline
                           * CASE v_step.ref_abbr WHEN 'HOUR' THEN interval '1 hour' WHEN 'DAY' THEN interval '1 day'
                                                  WHEN 'WEEK' THEN interval '1 week' WHEN 'MONTH' THEN interval '1 month' END
            WHERE cs.case_id = p_case_id AND cs.step_id = v_step.step_id;
            UPDATE prc_case_deliverable cd SET deliverable_state = 201
            WHERE cd.case_id = p_case_id AND cd.deliverable_state = 200
              AND cd.deliverable_id IN (SELECT sd.deliverable_id FROM prc_case_step_dlv sd
                                        WHERE sd.case_id = p_case_id AND sd.step_id = v_step.step_id);
        ELSIF v_step.step_state <> 201 THEN
            RETURN;                                            -- on hold
        END IF;
        -- the step ends when its mandatory outputs (all outputs when none is mandatory) are in
        IF EXISTS (SELECT 1 FROM prc_case_step_dlv sd
                   JOIN prc_case_deliverable cd ON cd.case_id = sd.case_id AND cd.deliverable_id = sd.deliverable_id
                   WHERE sd.case_id = p_case_id AND sd.step_id = v_step.step_id AND sd.inout = 1
                     AND cd.deliverable_state <> 203
                     AND (sd.mandatory = 1
                          OR NOT EXISTS (SELECT 1 FROM prc_case_step_dlv m
                                         WHERE m.case_id = p_case_id AND m.step_id = v_step.step_id
                                           AND m.inout = 1 AND m.mandatory = 1))) THEN
            RETURN;
        END IF;
        UPDATE prc_case_step cs SET step_state = 203 WHERE cs.case_id = p_case_id AND cs.step_id = v_step.step_id;
    END LOOP;
END;
$$;

-- Starts a case named P_NAME of a published process the user may view, as its questionnaire
-- subject; its start deliverables open. P_RESULT: 0 ok, 1 empty name, 2 value too long,
-- 3 the process is unknown, unpublished or not visible to the user.
CREATE OR REPLACE FUNCTION prc_cases.start_case(p_prc_id numeric, p_user_id numeric, p_name text,
                                                OUT p_case_id numeric, OUT p_result numeric)
LANGUAGE plpgsql AS $$
DECLARE
    v_name text := nullif(trim(p_name), '');
    v_sequence_id numeric;
BEGIN
    IF v_name IS NULL THEN
        p_result := 1;
        RETURN;
    END IF;
    IF length(v_name) > 256 THEN
        p_result := 2;
        RETURN;
    END IF;
    SELECT l.sequence_id INTO v_sequence_id
    FROM prc_processes.processlist(p_user_id) l WHERE l.process_id = p_prc_id;
    IF v_sequence_id IS NULL THEN
        p_result := 3;
        RETURN;
    END IF;
    INSERT INTO prc_case (process_id, case_name, case_state, sequence_id, created_by)
    VALUES (p_prc_id, v_name, 200, v_sequence_id, p_user_id)
    RETURNING case_id INTO p_case_id;
    INSERT INTO xam_subject (type, ext_id, subject_description, subject_fullname)
    VALUES ('CASE', p_case_id, v_name, v_name);
    INSERT INTO prc_case_step (case_id, step_id, step_state)
    SELECT p_case_id, ps.step_id, 200 FROM prc_process_step ps WHERE ps.process_id = p_prc_id;
    INSERT INTO prc_case_step_dlv (case_id, step_id, deliverable_id, inout, mandatory)
    SELECT p_case_id, sd.step_id, sd.deliverable_id, sd.inout, sd.mandatory
    FROM prc_step_deliverable sd WHERE sd.process_id = p_prc_id;
    -- start deliverables (no step gives them) open at once, the others with their step
    INSERT INTO prc_case_deliverable (case_id, deliverable_id, deliverable_name, deliverable_state)
    SELECT p_case_id, d.deliverable_id, d.deliverable_name,
           CASE WHEN EXISTS (SELECT 1 FROM prc_case_step_dlv o
                             WHERE o.case_id = p_case_id AND o.deliverable_id = d.deliverable_id AND o.inout = 1)
                THEN 200 ELSE 201 END
    FROM prc_deliverable d
    WHERE d.deliverable_id IN (SELECT sd.deliverable_id FROM prc_case_step_dlv sd WHERE sd.case_id = p_case_id);
    PERFORM prc_cases.advance(p_case_id);
    p_result := 0;
END;
$$;

-- An intake of a case subject fills in the case deliverable of its context, and moves the case on.
CREATE OR REPLACE FUNCTION prc_cases.intake_saved() RETURNS trigger
LANGUAGE plpgsql AS $$
DECLARE
    v_case_id numeric;
BEGIN
    SELECT s.ext_id INTO v_case_id FROM xam_subject s WHERE s.subject_id = NEW.subject_id AND s.type = 'CASE';
    IF v_case_id IS NULL THEN
        RETURN NULL;
    END IF;
    UPDATE prc_case_deliverable cd SET intake_id = NEW.intake_id, deliverable_state = 203
    WHERE cd.case_id = v_case_id
      AND cd.deliverable_id IN (SELECT d.deliverable_id FROM prc_deliverable d WHERE d.context_id = NEW.context_id);
    IF FOUND THEN
        PERFORM prc_cases.advance(v_case_id);
    END IF;
    RETURN NULL;
END;
$$;

DROP TRIGGER IF EXISTS prc_case_intake_saved ON xam_intake;
CREATE TRIGGER prc_case_intake_saved AFTER INSERT ON xam_intake
    FOR EACH ROW EXECUTE FUNCTION prc_cases.intake_saved();
