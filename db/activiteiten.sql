-- Package ACTIVITEITEN: activities (instances of context 'ACT') as a calendar edits them.
CREATE SCHEMA IF NOT EXISTS activiteiten;

-- Saves an activity from the calendar: activity P_ID (else the one whose W_CALDAV_ID is P_UID,
-- else a new one named P_NAME) gets, in a new intake by user P_USER_ID, its name, calendar uid,
-- start and end day (the worked days W_WERK_* when the activity has them, else the planned days
-- W_GEPL_*) and times (W_STARTTIJD/W_EINDTIJD as 'THH24:MI:SS'); a new activity also gets P_USER_ID
-- as its owner (W_EIGENAAR). Only tags the ACT context has are written. P_RESULT: 0 ok, 1 no name
-- for a new activity or no start, 3 no right to create or change activities.
CREATE OR REPLACE FUNCTION activiteiten.save_activiteit(
    p_id numeric, p_uid text, p_name text, p_date_from timestamp, p_date_to timestamp, p_user_id numeric)
RETURNS TABLE(p_result numeric, instance_id numeric)
LANGUAGE plpgsql AS $$
DECLARE
    v_ctx    numeric := (SELECT c.context_id FROM xam_context c WHERE c.context_code = 'ACT' ORDER BY c.context_id LIMIT 1);
    v_inst   numeric;
    v_new    boolean;
    v_werk   boolean;
    v_intake numeric;
    v_right  numeric;
BEGIN
    SELECT a.instance_id INTO v_inst FROM bp_act_vw a WHERE a.instance_id = p_id;
    IF v_inst IS NULL AND nullif(p_uid, '') IS NOT NULL THEN
        SELECT a.instance_id INTO v_inst FROM bp_act_vw a WHERE a.w_caldav_id = p_uid ORDER BY a.instance_id LIMIT 1;
    END IF;
    IF p_date_from IS NULL OR (v_inst IS NULL AND nullif(trim(p_name), '') IS NULL) THEN
        RETURN QUERY SELECT 1::numeric, v_inst;
        RETURN;
    END IF;
    SELECT CASE WHEN v_inst IS NULL THEN pm.auth_create ELSE pm.auth_update END INTO v_right
    FROM xam_contexts.get_permissions(p_user_id, v_ctx, v_inst) pm;
    IF coalesce(v_right, 0) <> 1 THEN
        RETURN QUERY SELECT 3::numeric, v_inst;
        RETURN;
    END IF;
    v_new := v_inst IS NULL;
    IF v_new THEN
        INSERT INTO xam_instance (context_id, created_by) VALUES (v_ctx, p_user_id)
        RETURNING xam_instance.instance_id INTO v_inst;
    END IF;
    v_werk := (SELECT a.w_werk_start IS NOT NULL FROM bp_act_vw a WHERE a.instance_id = v_inst);

    INSERT INTO xam_intake (context_id, curr_subject_id, instance_id)
    VALUES (v_ctx, (SELECT s.subject_id FROM xam_subject s WHERE s.type = 'USER' AND s.ext_id = p_user_id LIMIT 1), v_inst)
    RETURNING xam_intake.intake_id INTO v_intake;
    INSERT INTO xam_intake_answer (intake_id, question_id, questiontype_id, answer_text, answer_date, answer_number, instance_id, intake_sequence)
    SELECT v_intake, cq.question_id, q.questiontype_id, v.txt, v.dt, v.num, v_inst, 1
    FROM (VALUES ('W_ACT_NAAM', nullif(trim(p_name), ''), NULL::timestamp, NULL::numeric),
                 ('W_CALDAV_ID', nullif(p_uid, ''), NULL, NULL),
                 (CASE WHEN v_werk THEN 'W_WERK_START' ELSE 'W_GEPL_START' END, NULL, date_trunc('day', p_date_from), NULL),
                 (CASE WHEN v_werk THEN 'W_WERK_EIND' ELSE 'W_GEPL_EIND' END, NULL,
                  date_trunc('day', coalesce(p_date_to, p_date_from)), NULL),
                 ('W_STARTTIJD', to_char(p_date_from, '"T"HH24:MI:SS'), NULL, NULL),
                 ('W_EINDTIJD', to_char(coalesce(p_date_to, p_date_from), '"T"HH24:MI:SS'), NULL, NULL),
                 ('W_EIGENAAR', NULL, NULL, CASE WHEN v_new THEN p_user_id END)) v(tag, txt, dt, num)
    JOIN xam_tag t ON upper(t.tag) = v.tag
    JOIN xam_context_question cq ON cq.context_id = v_ctx AND cq.tag_id = t.tag_id
    JOIN xam_question q ON q.question_id = cq.question_id
    WHERE v.txt IS NOT NULL OR v.dt IS NOT NULL OR v.num IS NOT NULL;
    RETURN QUERY SELECT 0::numeric, v_inst;
END;
$$;
