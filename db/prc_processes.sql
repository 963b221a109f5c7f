-- Package PRC_PROCESSES: process design. A process (PRC_PROCESS, its row in DMO_ENTITY with
-- ENTITYTYPE_ID 3) runs steps (PRC_STEP, shared between processes through PRC_PROCESS_STEP), each
-- step takes and gives deliverables (PRC_DELIVERABLE, a questionnaire context; PRC_STEP_DELIVERABLE
-- INOUT 0 input, 1 output) and has actors (PRC_STEP_ACTOR). Publishing gives the process a
-- workflow sequence (XAM_SEQUENCE); only published processes start cases (PRC_CASES).
-- P_RESULT: 0 ok, 1 error (empty name, unknown row, no right), 2 value too long, 3 in use.
CREATE SCHEMA IF NOT EXISTS prc_processes;

-- Processes the user may view (owner, admin or a view right in DMO_ENTITY_ACL).
CREATE OR REPLACE FUNCTION prc_processes.processlist(p_user_id numeric)
RETURNS TABLE (process_id numeric, process_name varchar, process_description varchar, owner varchar,
               create_date timestamp, modify_date timestamp, sequence_id numeric)
LANGUAGE sql STABLE AS $$
    SELECT p.process_id, p.process_name, p.process_description, coalesce(u.displayname, u.ug_name),
           e.created_date, e.modified_date, p.sequence_id
    FROM prc_process p
    JOIN dmo_entity e ON e.entity_id = p.process_id
    LEFT JOIN dmo_ug u ON u.ug_id = e.owner
    WHERE EXISTS (SELECT 1 FROM dmo_entities.get_right(p.process_id, p_user_id) r WHERE r.perm_view <> 0)
    ORDER BY lower(p.process_name)
$$;

-- One process with the user's rights on it (PERM_x 0 = not granted); none without a view right.
CREATE OR REPLACE FUNCTION prc_processes.processbyid(p_prc_id numeric, p_user_id numeric)
RETURNS TABLE (process_id numeric, process_name varchar, process_description varchar, sequence_id numeric,
               perm_view numeric, perm_add numeric, perm_edit numeric, perm_delete numeric, perm_copy numeric,
               perm_move numeric, perm_permission numeric, perm_document numeric)
LANGUAGE sql STABLE AS $$
    SELECT p.process_id, p.process_name, p.process_description, p.sequence_id,
           r.perm_view, r.perm_add, r.perm_edit, r.perm_delete, r.perm_copy, r.perm_move, r.perm_permission,
           r.perm_document
    FROM prc_process p
    CROSS JOIN dmo_entities.get_right(p.process_id, p_user_id) r
    WHERE p.process_id = p_prc_id AND r.perm_view <> 0
$$;

-- Creates (P_PRC_ID empty; the user becomes the owner) or updates a process.
CREATE OR REPLACE FUNCTION prc_processes.processaddedit(
    INOUT p_prc_id numeric, p_name text, p_description text, p_user_id numeric, OUT p_result numeric)
LANGUAGE plpgsql AS $$
DECLARE
    v_name text := nullif(trim(p_name), '');
BEGIN
    IF v_name IS NULL THEN
        p_result := 1;
        RETURN;
    END IF;
    IF length(v_name) > 256 OR length(p_description) > 4000 THEN
        p_result := 2;
        RETURN;
    END IF;
    IF p_prc_id IS NULL THEN
        INSERT INTO dmo_entity (entitytype_id, entity_name, owner, org_id, created_by, modified_by)
        VALUES (3, v_name, p_user_id, (SELECT u.org_id FROM dmo_ug u WHERE u.ug_id = p_user_id), p_user_id, p_user_id)
        RETURNING entity_id INTO p_prc_id;
        INSERT INTO prc_process (process_id, process_name, process_description)
        VALUES (p_prc_id, v_name, p_description);
    ELSE
        IF NOT EXISTS (SELECT 1 FROM prc_process p WHERE p.process_id = p_prc_id)
           OR NOT EXISTS (SELECT 1 FROM dmo_entities.get_right(p_prc_id, p_user_id) r WHERE r.perm_edit <> 0) THEN
            p_result := 1;
            RETURN;
        END IF;
        UPDATE prc_process p SET process_name = v_name, process_description = p_description
        WHERE p.process_id = p_prc_id;
        UPDATE dmo_entity e SET entity_name = v_name, modified_by = p_user_id, modified_date = localtimestamp
        WHERE e.entity_id = p_prc_id;
    END IF;
    p_result := 0;
END;
$$;

-- Deletes a process with its steps, deliverable links and actors (the step and deliverable
-- definitions stay). Refused (3) once it is published or has cases; 1 without a delete right.
CREATE OR REPLACE FUNCTION prc_processes.processdelete(p_prc_id numeric, p_user_id numeric, OUT p_result numeric)
LANGUAGE plpgsql AS $$
BEGIN
    IF NOT EXISTS (SELECT 1 FROM prc_process p WHERE p.process_id = p_prc_id)
       OR NOT EXISTS (SELECT 1 FROM dmo_entities.get_right(p_prc_id, p_user_id) r WHERE r.perm_delete <> 0) THEN
        p_result := 1;
        RETURN;
    END IF;
    IF EXISTS (SELECT 1 FROM prc_process p WHERE p.process_id = p_prc_id AND p.sequence_id IS NOT NULL)
       OR EXISTS (SELECT 1 FROM prc_case c WHERE c.process_id = p_prc_id) THEN
        p_result := 3;
        RETURN;
    END IF;
    DELETE FROM dmo_entity e WHERE e.entity_id = p_prc_id;     -- cascades to the process rows
    p_result := 0;
END;
$$;

-- The deadline unit of a step as its label.
CREATE OR REPLACE FUNCTION prc_processes.reference_label(p_ref_id numeric, p_lang text)
RETURNS varchar
LANGUAGE sql STABLE AS $$
    SELECT r.ref_value FROM prc_reference r WHERE r.ref_id = p_ref_id
$$;

-- One step definition.
CREATE OR REPLACE FUNCTION prc_processes.stepbyid(p_step_id numeric, p_lang text)
RETURNS TABLE (step_id numeric, step_name varchar, step_description varchar, step_deadlinetype numeric,
               step_deadlinetype_l varchar, step_deadline numeric)
LANGUAGE sql STABLE AS $$
    SELECT s.step_id, s.step_name, s.step_description, s.step_deadlinetype,
           prc_processes.reference_label(s.step_deadlinetype, p_lang), s.step_deadline
    FROM prc_step s
    WHERE s.step_id = p_step_id
$$;

-- Creates (P_STEP_ID empty) or updates a step definition: name, description, deadline unit
-- (PRC_REFERENCE 'DEADLINE_UNIT') and the number of units.
CREATE OR REPLACE FUNCTION prc_processes.stepaddedit(
    INOUT p_step_id numeric, p_name text, p_description text, p_deadlinetype numeric, p_deadline numeric,
    OUT p_result numeric)
LANGUAGE plpgsql AS $$
DECLARE
    v_name text := nullif(trim(p_name), '');
BEGIN
    IF v_name IS NULL
       OR (p_deadlinetype IS NOT NULL AND NOT EXISTS (SELECT 1 FROM prc_reference r
                                                     WHERE r.ref_id = p_deadlinetype AND r.ref_type = 'DEADLINE_UNIT')) THEN
        p_result := 1;
        RETURN;
    END IF;
    IF length(v_name) > 256 OR length(p_description) > 4000 THEN
        p_result := 2;
        RETURN;
    END IF;
    IF p_step_id IS NULL THEN
        INSERT INTO prc_step (step_name, step_description, step_deadlinetype, step_deadline)
        VALUES (v_name, p_description, p_deadlinetype, p_deadline)
        RETURNING step_id INTO p_step_id;
    ELSE
        UPDATE prc_step s
        SET step_name = v_name, step_description = p_description, step_deadlinetype = p_deadlinetype,
            step_deadline = p_deadline
        WHERE s.step_id = p_step_id;
        IF NOT FOUND THEN
            p_result := 1;
            RETURN;
        END IF;
    END IF;
    p_result := 0;
END;
$$;

-- Adds a step at the end of a process (once).
CREATE OR REPLACE FUNCTION prc_processes.process_addstep(p_prc_id numeric, p_step_id numeric, OUT p_result numeric)
LANGUAGE plpgsql AS $$
BEGIN
    IF NOT EXISTS (SELECT 1 FROM prc_process p WHERE p.process_id = p_prc_id)
       OR NOT EXISTS (SELECT 1 FROM prc_step s WHERE s.step_id = p_step_id) THEN
        p_result := 1;
        RETURN;
    END IF;
    INSERT INTO prc_process_step (process_id, step_id, step_order)
    SELECT p_prc_id, p_step_id, coalesce(max(ps.step_order), 0) + 1
    FROM prc_process_step ps WHERE ps.process_id = p_prc_id
    ON CONFLICT DO NOTHING;
    p_result := 0;
END;
$$;

-- Removes a step from a process, with its deliverable links and actors there.
CREATE OR REPLACE FUNCTION prc_processes.process_deletestep(p_prc_id numeric, p_step_id numeric, OUT p_result numeric)
LANGUAGE plpgsql AS $$
BEGIN
    DELETE FROM prc_process_step ps WHERE ps.process_id = p_prc_id AND ps.step_id = p_step_id;
    p_result := CASE WHEN FOUND THEN 0 ELSE 1 END;
END;
$$;

-- All step definitions, with the number of processes using each.
CREATE OR REPLACE FUNCTION prc_processes.liststep(p_lang text)
RETURNS TABLE (step_id numeric, step_name varchar, step_description varchar, step_deadlinetype numeric,
               step_deadlinetype_l varchar, step_deadline numeric, step_amount_process numeric)
LANGUAGE sql STABLE AS $$
    SELECT s.step_id, s.step_name, s.step_description, s.step_deadlinetype,
           prc_processes.reference_label(s.step_deadlinetype, p_lang), s.step_deadline,
           (SELECT count(*) FROM prc_process_step ps WHERE ps.step_id = s.step_id)::numeric
    FROM prc_step s
    ORDER BY lower(s.step_name)
$$;

-- The steps of a process in their order.
CREATE OR REPLACE FUNCTION prc_processes.liststepbyprocess(p_prc_id numeric, p_lang text)
RETURNS TABLE (step_id numeric, step_name varchar, step_description varchar, step_deadlinetype numeric,
               step_deadlinetype_l varchar, step_deadline numeric, step_amount_process numeric, step_order numeric)
LANGUAGE sql STABLE AS $$
    SELECT l.step_id, l.step_name, l.step_description, l.step_deadlinetype, l.step_deadlinetype_l,
           l.step_deadline, l.step_amount_process, ps.step_order
    FROM prc_process_step ps
    JOIN prc_processes.liststep(p_lang) l ON l.step_id = ps.step_id
    WHERE ps.process_id = p_prc_id
    ORDER BY ps.step_order
$$;

-- Rows of PRC_REFERENCE of one type (e.g. 'DEADLINE_UNIT'): id, label and its order as value.
CREATE OR REPLACE FUNCTION prc_processes.referencelist(p_type text, p_lang text)
RETURNS TABLE (reference_id numeric, reference_label varchar, reference_value numeric)
LANGUAGE sql STABLE AS $$
    SELECT r.ref_id, r.ref_value, r.ref_order
    FROM prc_reference r
    WHERE r.ref_type = p_type
    ORDER BY r.ref_order
$$;

-- One deliverable with its questionnaire context. The second argument (a user id or a language,
-- as the callers pass it) does not narrow the result.
CREATE OR REPLACE FUNCTION prc_processes.deliverablebyid(p_deliverable_id numeric, p_user_or_lang text)
RETURNS TABLE (deliverable_id numeric, deliverable_name varchar, deliverable_description varchar, context_id numeric)
LANGUAGE sql STABLE AS $$
    SELECT d.deliverable_id, d.deliverable_name, d.deliverable_description, d.context_id
    FROM prc_deliverable d
    WHERE d.deliverable_id = p_deliverable_id
$$;

-- Creates (P_DELIVERABLE_ID empty, with a new questionnaire context for its questions) or updates
-- a deliverable.
CREATE OR REPLACE FUNCTION prc_processes.deliverableaddedit(
    INOUT p_deliverable_id numeric, p_name text, p_description text, OUT p_result numeric)
LANGUAGE plpgsql AS $$
DECLARE
    v_name text := nullif(trim(p_name), '');
    v_context_id numeric;
BEGIN
    IF v_name IS NULL THEN
        p_result := 1;
        RETURN;
    END IF;
    IF length(v_name) > 256 OR length(p_description) > 4000 THEN
        p_result := 2;
        RETURN;
    END IF;
    IF p_deliverable_id IS NULL THEN
        INSERT INTO xam_context (context_name) VALUES (v_name) RETURNING context_id INTO v_context_id;
        INSERT INTO prc_deliverable (deliverable_name, deliverable_description, context_id)
        VALUES (v_name, p_description, v_context_id)
        RETURNING deliverable_id INTO p_deliverable_id;
    ELSE
        UPDATE prc_deliverable d SET deliverable_name = v_name, deliverable_description = p_description
        WHERE d.deliverable_id = p_deliverable_id
        RETURNING d.context_id INTO v_context_id;
        IF NOT FOUND THEN
            p_result := 1;
            RETURN;
        END IF;
        UPDATE xam_context c SET context_name = v_name WHERE c.context_id = v_context_id;
    END IF;
    p_result := 0;
END;
$$;

-- All deliverables.
CREATE OR REPLACE FUNCTION prc_processes.listdeliverable(p_lang text)
RETURNS TABLE (deliverable_id numeric, deliverable_name varchar, deliverable_description varchar, context_id numeric)
LANGUAGE sql STABLE AS $$
    SELECT d.deliverable_id, d.deliverable_name, d.deliverable_description, d.context_id
    FROM prc_deliverable d
    ORDER BY lower(d.deliverable_name)
$$;

-- The deliverables of one step of a process, once each.
CREATE OR REPLACE FUNCTION prc_processes.listdeliverablebystep(p_prc_id numeric, p_step_id numeric, p_lang text)
RETURNS TABLE (deliverable_id numeric, deliverable_name varchar, deliverable_description varchar, context_id numeric)
LANGUAGE sql STABLE AS $$
    SELECT d.deliverable_id, d.deliverable_name, d.deliverable_description, d.context_id
    FROM prc_deliverable d
    WHERE d.deliverable_id IN (SELECT sd.deliverable_id FROM prc_step_deliverable sd
                               WHERE sd.process_id = p_prc_id AND sd.step_id = p_step_id)
    ORDER BY lower(d.deliverable_name)
$$;

-- Links a deliverable to a process step as input (P_INOUT 0) or output (1), mandatory or not.
CREATE OR REPLACE FUNCTION prc_processes.step_adddeliverable(
    p_prc_id numeric, p_step_id numeric, p_deliverable_id numeric, p_mandatory numeric, p_inout numeric,
    OUT p_result numeric)
LANGUAGE plpgsql AS $$
BEGIN
    IF NOT EXISTS (SELECT 1 FROM prc_process_step ps WHERE ps.process_id = p_prc_id AND ps.step_id = p_step_id)
       OR NOT EXISTS (SELECT 1 FROM prc_deliverable d WHERE d.deliverable_id = p_deliverable_id)
       OR coalesce(p_inout, 0) NOT IN (0, 1) THEN
        p_result := 1;
        RETURN;
    END IF;
    INSERT INTO prc_step_deliverable (process_id, step_id, deliverable_id, mandatory, inout)
    VALUES (p_prc_id, p_step_id, p_deliverable_id, CASE WHEN p_mandatory = 1 THEN 1 ELSE 0 END, coalesce(p_inout, 0))
    ON CONFLICT (process_id, step_id, deliverable_id, inout) DO UPDATE SET mandatory = excluded.mandatory;
    p_result := 0;
END;
$$;

-- Unlinks a deliverable from a process step (as input and as output).
CREATE OR REPLACE FUNCTION prc_processes.step_deletedeliverable(
    p_prc_id numeric, p_step_id numeric, p_deliverable_id numeric, OUT p_result numeric)
LANGUAGE plpgsql AS $$
BEGIN
    DELETE FROM prc_step_deliverable sd
    WHERE sd.process_id = p_prc_id AND sd.step_id = p_step_id AND sd.deliverable_id = p_deliverable_id;
    p_result := CASE WHEN FOUND THEN 0 ELSE 1 END;
END;
$$;

-- The users, groups and organisations that act in a process step.
CREATE OR REPLACE FUNCTION prc_processes.liststepactors(p_prc_id numeric, p_step_id numeric)
RETURNS TABLE (ug_id numeric, ug_name varchar, displayname varchar, ug_type_id numeric, ug_type_name varchar,
               ug_icon varchar)
LANGUAGE sql STABLE AS $$
    SELECT u.ug_id, u.ug_name, u.displayname, u.type, t.ug_type_name, t.ug_icon
    FROM prc_step_actor a
    JOIN dmo_ug u ON u.ug_id = a.ug_id
    JOIN dmo_ug_type t ON t.ug_type_id = u.type
    WHERE a.process_id = p_prc_id AND a.step_id = p_step_id
    ORDER BY u.type DESC, lower(u.ug_name)
$$;

-- Makes a user, group or organisation an actor of a process step (once).
CREATE OR REPLACE FUNCTION prc_processes.step_addactor(p_prc_id numeric, p_step_id numeric, p_ug_id numeric,
                                                       OUT p_result numeric)
LANGUAGE plpgsql AS $$
BEGIN
    IF NOT EXISTS (SELECT 1 FROM prc_process_step ps WHERE ps.process_id = p_prc_id AND ps.step_id = p_step_id)
       OR NOT EXISTS (SELECT 1 FROM dmo_ug u WHERE u.ug_id = p_ug_id) THEN
        p_result := 1;
        RETURN;
    END IF;
    INSERT INTO prc_step_actor (process_id, step_id, ug_id) VALUES (p_prc_id, p_step_id, p_ug_id)
    ON CONFLICT DO NOTHING;
    p_result := 0;
END;
$$;

CREATE OR REPLACE FUNCTION prc_processes.step_deleteactor(p_prc_id numeric, p_step_id numeric, p_ug_id numeric,
                                                          OUT p_result numeric)
LANGUAGE plpgsql AS $$
BEGIN
    DELETE FROM prc_step_actor a WHERE a.process_id = p_prc_id AND a.step_id = p_step_id AND a.ug_id = p_ug_id;
    p_result := CASE WHEN FOUND THEN 0 ELSE 1 END;
END;
$$;

-- Publishes a process: gives it its workflow sequence (kept on later publishes, renamed with the
-- process), so that cases can start. A process without steps is not published (1).
CREATE OR REPLACE FUNCTION prc_processes.publish(p_prc_id numeric, OUT p_sequence_id numeric, OUT p_result numeric)
LANGUAGE plpgsql AS $$
DECLARE
    v_name varchar;
BEGIN
    SELECT p.process_name, p.sequence_id INTO v_name, p_sequence_id FROM prc_process p WHERE p.process_id = p_prc_id;
    IF NOT FOUND OR NOT EXISTS (SELECT 1 FROM prc_process_step ps WHERE ps.process_id = p_prc_id) THEN
        p_result := 1;
        RETURN;
    END IF;
    IF p_sequence_id IS NULL THEN
        INSERT INTO xam_sequence (sequence_name, start_date) VALUES (v_name, localtimestamp)
        RETURNING sequence_id INTO p_sequence_id;
        UPDATE prc_process p SET sequence_id = p_sequence_id WHERE p.process_id = p_prc_id;
    ELSE
        UPDATE xam_sequence s SET sequence_name = v_name WHERE s.sequence_id = p_sequence_id;
    END IF;
    p_result := 0;
END;
$$;
