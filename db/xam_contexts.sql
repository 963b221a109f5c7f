-- Package XAM_CONTEXTS: the questions of a context (a form, a model or a deliverable) and the
-- rights a user has on a context.
CREATE SCHEMA IF NOT EXISTS xam_contexts;

-- Adds a question to a context, at the end unless an order is given, with the first display type
-- of its question type when none is given. The questions of a set (XAM_QUESTION.SET_ID = the
-- question) come along as its members, in their set order. A question already there stays as it is.
CREATE OR REPLACE FUNCTION xam_contexts.context_question_attach(
    p_context_id numeric, p_question_id numeric, p_displaytype_id numeric, p_display_order numeric,
    p_default_value text, p_mandatory numeric, p_dashboard_order numeric, p_tag_id numeric)
RETURNS void
LANGUAGE plpgsql AS $$
DECLARE
    v_order numeric;
BEGIN
    IF EXISTS (SELECT 1 FROM xam_context_question cq
               WHERE cq.context_id = p_context_id AND cq.question_id = p_question_id) THEN
        RETURN;
    END IF;
    v_order := coalesce(p_display_order,
                        (SELECT max(cq.display_order) FROM xam_context_question cq WHERE cq.context_id = p_context_id) + 1,
                        1);
    INSERT INTO xam_context_question (context_id, question_id, displaytype_id, display_order, dashboard_order,
                                      mandatory, default_value, tag_id)
    SELECT p_context_id, q.question_id,
           coalesce(p_displaytype_id, (SELECT min(d.displaytype_id) FROM xam_displaytype d
                                       WHERE d.questiontype_id = q.questiontype_id)),
           v_order, p_dashboard_order, coalesce(p_mandatory, 0), p_default_value, p_tag_id
    FROM xam_question q WHERE q.question_id = p_question_id;
    INSERT INTO xam_context_question (context_id, question_id, displaytype_id, display_order, set_id, set_order, mandatory)
    SELECT p_context_id, m.question_id,
           (SELECT min(d.displaytype_id) FROM xam_displaytype d WHERE d.questiontype_id = m.questiontype_id),
           v_order, p_question_id, m.set_order, 0
    FROM xam_question m
    WHERE m.set_id = p_question_id
      AND NOT EXISTS (SELECT 1 FROM xam_context_question cq
                      WHERE cq.context_id = p_context_id AND cq.question_id = m.question_id);
END;
$$;

-- Gives a question of a context a tag (XAM_TAG, created when new; compared without case). A tag
-- names one question within a context, so a tag another question of the context has is refused.
-- P_RESULT: 0 ok, 1 question not in the context, 2 tag too long, 3 tag used by another question.
CREATE OR REPLACE FUNCTION xam_contexts.context_question_set_tag(
    p_context_id numeric, p_question_id numeric, p_tag text, OUT p_result numeric)
LANGUAGE plpgsql AS $$
DECLARE
    v_tag    text := nullif(trim(p_tag), '');
    v_tag_id numeric;
BEGIN
    IF length(v_tag) > 60 THEN
        p_result := 2;
        RETURN;
    END IF;
    IF v_tag IS NOT NULL THEN
        SELECT t.tag_id INTO v_tag_id FROM xam_tag t WHERE upper(t.tag) = upper(v_tag);
        IF EXISTS (SELECT 1 FROM xam_context_question cq
                   WHERE cq.context_id = p_context_id AND cq.tag_id = v_tag_id
                     AND cq.question_id <> p_question_id) THEN
            p_result := 3;
            RETURN;
        END IF;
        IF v_tag_id IS NULL THEN
            INSERT INTO xam_tag (tag) VALUES (v_tag) RETURNING tag_id INTO v_tag_id;
        END IF;
    END IF;
    UPDATE xam_context_question cq SET tag_id = v_tag_id
    WHERE cq.context_id = p_context_id AND cq.question_id = p_question_id;
    p_result := CASE WHEN FOUND THEN 0 ELSE 1 END;
END;
$$;

-- The rights of a user on a context, and on one instance of it: the user's XAM role towards the
-- subject of the instance's intakes (else the default role) is a bit, power(2, POSITION - 1), in
-- the RIGHTS_VIEW/CREATE/EDIT masks of the context's questions (a null mask allows every role).
-- Read, create and update: the role may view, create or edit at least one question; delete and
-- inactive (setting an instance aside): it may edit all of them. 1 = allowed, 0 = not; a user
-- that is not an active user has no rights.
CREATE OR REPLACE FUNCTION xam_contexts.get_permissions(p_user_id numeric, p_context_id numeric,
                                                        p_instance_id numeric DEFAULT NULL)
RETURNS TABLE (auth_read numeric, auth_create numeric, auth_update numeric, auth_delete numeric,
               auth_inactive numeric)
LANGUAGE sql STABLE AS $$
    WITH b AS (
        SELECT power(2, p.position - 1)::bigint AS bit
        FROM xam_subject s
        JOIN dmo_ug u ON u.ug_id = s.ext_id AND u.type = 0 AND u.is_active = 1
        JOIN xam_role_position p ON p.role_id = xam_get_role_id(s.subject_id,
            (SELECT i.subject_id FROM xam_intake i WHERE i.instance_id = p_instance_id
             ORDER BY i.intake_date DESC, i.intake_id DESC LIMIT 1))
        WHERE s.type = 'USER' AND s.ext_id = p_user_id
        LIMIT 1),
    r AS (
        SELECT bool_or(cq.rights_view IS NULL OR cq.rights_view::bigint & b.bit <> 0) AS v,
               bool_or(cq.rights_create IS NULL OR cq.rights_create::bigint & b.bit <> 0) AS c,
               bool_or(cq.rights_edit IS NULL OR cq.rights_edit::bigint & b.bit <> 0) AS e,
               bool_and(cq.rights_edit IS NULL OR cq.rights_edit::bigint & b.bit <> 0) AS a
        FROM b JOIN xam_context_question cq ON cq.context_id = p_context_id)
    SELECT CASE WHEN r.v THEN 1 ELSE 0 END::numeric, CASE WHEN r.c THEN 1 ELSE 0 END::numeric,
           CASE WHEN r.e THEN 1 ELSE 0 END::numeric, CASE WHEN r.a THEN 1 ELSE 0 END::numeric,
           CASE WHEN r.a THEN 1 ELSE 0 END::numeric
    FROM r
$$;

-- 1 when the user may read the context (and instance), else 0.
CREATE OR REPLACE FUNCTION xam_contexts.get_read_permission(p_user_id numeric, p_context_id numeric,
                                                            p_instance_id numeric)
RETURNS numeric
LANGUAGE sql STABLE AS $$
    SELECT p.auth_read FROM xam_contexts.get_permissions(p_user_id, p_context_id, p_instance_id) p
$$;
