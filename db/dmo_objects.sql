-- Package DMO_OBJECTS: objects, the instances of a model (DMO_ENTITY type 2 + DMO_OBJECT). An
-- object's attributes are the answers to its model's questions: the object is the XAM_SUBJECT
-- (TYPE 'OBJECT', EXT_ID = object id) of intakes of the model's context, the last such intake
-- holding its current attributes; ATTR1..5 are the answers to the questions the model shows as
-- list columns (DASHBOARD_ORDER 1..5). Forms attached to the model are filled in as intakes of
-- their context about the same subject. Related objects are linked in DMO_OBJECTOBJECT (OBJ_ID ->
-- OBJ_REL_ID along the model relation MM_ID); such a link is subject 'OBJECTRELATION' (EXT_ID =
-- OO_ID) of the relation's form. Rights: those on the object and on its model together
-- (DMO_ENTITIES.GET_RIGHT); PERM_x is its bit when granted, else 0.
CREATE SCHEMA IF NOT EXISTS dmo_objects;

-- The object's current value of its model's list column n (1..5).
CREATE OR REPLACE FUNCTION dmo_objects.attr_value(p_obj_id numeric, p_n numeric)
RETURNS text
LANGUAGE sql STABLE AS $$
    SELECT string_agg(xam_grid.answer_value(a.questionanswer_id, a.answer_text, a.answer_number, a.answer_date,
                                            'DD-MM-YYYY'), ', ' ORDER BY a.set_sequence NULLS FIRST, a.intake_answer_id)
    FROM dmo_object o
    JOIN dmo_model m ON m.entity_id = o.model_id
    JOIN xam_context_question cq ON cq.context_id = m.context_id AND cq.dashboard_order = p_n
    JOIN xam_subject s ON s.type = 'OBJECT' AND s.ext_id = o.entity_id
    JOIN xam_intake i ON i.subject_id = s.subject_id AND i.context_id = m.context_id AND i.intake_islast = 1
    JOIN xam_intake_answer a ON a.intake_id = i.intake_id AND a.question_id = cq.question_id
    WHERE o.entity_id = p_obj_id
$$;

-- One object with its list-column ids and values, audit columns and the user's rights.
CREATE OR REPLACE FUNCTION dmo_objects.objectbyid(p_obj_id numeric, p_user_id numeric)
RETURNS TABLE (object_id numeric, object_name varchar, model_id numeric, owner numeric, created_by numeric,
               created_date timestamp, modified_date timestamp, org_id numeric, default_document_id numeric,
               subject_id numeric,
               attr1_id numeric, attr2_id numeric, attr3_id numeric, attr4_id numeric, attr5_id numeric,
               attr1_value text, attr2_value text, attr3_value text, attr4_value text, attr5_value text,
               perm_view numeric, perm_add numeric, perm_edit numeric, perm_delete numeric,
               perm_copy numeric, perm_move numeric, perm_permission numeric, perm_document numeric)
LANGUAGE sql STABLE AS $$
    SELECT e.entity_id, e.entity_name, o.model_id, e.owner, e.created_by, e.created_date, e.modified_date,
           e.org_id, o.default_doc_id,
           (SELECT min(s.subject_id) FROM xam_subject s WHERE s.type = 'OBJECT' AND s.ext_id = e.entity_id),
           (SELECT min(cq.question_id) FROM xam_context_question cq WHERE cq.context_id = m.context_id AND cq.dashboard_order = 1),
           (SELECT min(cq.question_id) FROM xam_context_question cq WHERE cq.context_id = m.context_id AND cq.dashboard_order = 2),
           (SELECT min(cq.question_id) FROM xam_context_question cq WHERE cq.context_id = m.context_id AND cq.dashboard_order = 3),
           (SELECT min(cq.question_id) FROM xam_context_question cq WHERE cq.context_id = m.context_id AND cq.dashboard_order = 4),
           (SELECT min(cq.question_id) FROM xam_context_question cq WHERE cq.context_id = m.context_id AND cq.dashboard_order = 5),
           dmo_objects.attr_value(e.entity_id, 1), dmo_objects.attr_value(e.entity_id, 2),
           dmo_objects.attr_value(e.entity_id, 3), dmo_objects.attr_value(e.entity_id, 4),
           dmo_objects.attr_value(e.entity_id, 5),
           greatest(ro.perm_view, rm.perm_view),
           greatest(ro.perm_add, rm.perm_add),
           greatest(ro.perm_edit, rm.perm_edit),
           greatest(ro.perm_delete, rm.perm_delete),
           greatest(ro.perm_copy, rm.perm_copy),
           greatest(ro.perm_move, rm.perm_move),
           greatest(ro.perm_permission, rm.perm_permission),
           greatest(ro.perm_document, rm.perm_document)
    FROM dmo_entity e
    JOIN dmo_object o ON o.entity_id = e.entity_id
    JOIN dmo_model m ON m.entity_id = o.model_id
    CROSS JOIN dmo_entities.get_right(e.entity_id, p_user_id) ro
    CROSS JOIN dmo_entities.get_right(o.model_id, p_user_id) rm
    WHERE e.entity_id = p_obj_id
$$;

-- The objects of a model the user may view, by name.
CREATE OR REPLACE FUNCTION dmo_objects.objectlist(p_mod_id numeric, p_user_id numeric)
RETURNS TABLE (object_id numeric, object_name varchar, model_id numeric, owner numeric, created_by numeric,
               created_date timestamp, modified_date timestamp, org_id numeric, default_document_id numeric,
               subject_id numeric,
               attr1_id numeric, attr2_id numeric, attr3_id numeric, attr4_id numeric, attr5_id numeric,
               attr1_value text, attr2_value text, attr3_value text, attr4_value text, attr5_value text,
               perm_view numeric, perm_add numeric, perm_edit numeric, perm_delete numeric,
               perm_copy numeric, perm_move numeric, perm_permission numeric, perm_document numeric)
LANGUAGE sql STABLE AS $$
    SELECT b.*
    FROM dmo_object o
    JOIN dmo_entity e ON e.entity_id = o.entity_id
    CROSS JOIN dmo_objects.objectbyid(o.entity_id, p_user_id) b
    WHERE o.model_id = p_mod_id AND b.perm_view <> 0
    ORDER BY upper(e.entity_name), e.entity_id
$$;

-- The objects (of any model) the user may view whose last answer to question p_question_id is
-- the option p_answer_id.
CREATE OR REPLACE FUNCTION dmo_objects.objectsearch(p_user_id numeric, p_question_id numeric, p_answer_id numeric)
RETURNS TABLE (object_id numeric, object_name varchar, model_id numeric, owner numeric, created_by numeric,
               created_date timestamp, modified_date timestamp, org_id numeric, default_document_id numeric,
               subject_id numeric,
               attr1_id numeric, attr2_id numeric, attr3_id numeric, attr4_id numeric, attr5_id numeric,
               attr1_value text, attr2_value text, attr3_value text, attr4_value text, attr5_value text,
               perm_view numeric, perm_add numeric, perm_edit numeric, perm_delete numeric,
               perm_copy numeric, perm_move numeric, perm_permission numeric, perm_document numeric)
LANGUAGE sql STABLE AS $$
    SELECT b.*
    FROM xam_grid.get_answers('*', p_question_id::text, 'last') g
    JOIN xam_subject s ON s.subject_id = g.subject_id AND s.type = 'OBJECT'
    CROSS JOIN dmo_objects.objectbyid(s.ext_id, p_user_id) b
    WHERE g.questionanswer_id = p_answer_id AND b.perm_view <> 0
    ORDER BY upper(b.object_name), b.object_id
$$;

-- The object's attributes: its model's questions in display order with the answers of its last
-- intake (ATTR_VALUE; INTAKE_ANSWER_ID of the first answer).
CREATE OR REPLACE FUNCTION dmo_objects.objectattrs(p_obj_id numeric, p_user_id numeric DEFAULT NULL)
RETURNS TABLE (question_id numeric, questiontype_id numeric, attr_label varchar, attr_value text,
               intake_answer_id numeric)
LANGUAGE sql STABLE AS $$
    SELECT q.question_id, q.questiontype_id, q.question_text,
           (SELECT string_agg(xam_grid.answer_value(a.questionanswer_id, a.answer_text, a.answer_number,
                                                    a.answer_date, 'DD-MM-YYYY'), ', '
                              ORDER BY a.set_sequence NULLS FIRST, a.intake_answer_id)
            FROM xam_intake_answer a WHERE a.intake_id = i.intake_id AND a.question_id = q.question_id),
           (SELECT min(a.intake_answer_id) FROM xam_intake_answer a
            WHERE a.intake_id = i.intake_id AND a.question_id = q.question_id)
    FROM dmo_object o
    JOIN dmo_model m ON m.entity_id = o.model_id
    JOIN xam_intakes.context_questions(m.context_id, NULL, NULL, NULL) q ON true
    LEFT JOIN xam_subject s ON s.type = 'OBJECT' AND s.ext_id = o.entity_id
    LEFT JOIN xam_intake i ON i.subject_id = s.subject_id AND i.context_id = m.context_id AND i.intake_islast = 1
    WHERE o.entity_id = p_obj_id
    ORDER BY q.display_order, q.set_order NULLS FIRST
$$;

-- The intakes of form p_form_id about the object, newest first, with the answers to the list-column
-- questions the model's attachment of the form names (DMO_MODELFORM.ATTR1..5).
CREATE OR REPLACE FUNCTION dmo_objects.objectformdata(p_obj_id numeric, p_form_id numeric, p_user_id numeric)
RETURNS TABLE (form_id numeric, intake_id numeric, intake_date timestamp,
               attr1_value text, attr2_value text, attr3_value text, attr4_value text, attr5_value text)
LANGUAGE sql STABLE AS $$
    SELECT f.form_id, i.intake_id, i.intake_date,
           xam_grid.get_answer_by_grid('[' || s.subject_id || ';' || mf.attr1 || ']', i.intake_id, NULL, ', ', 'dd-mm-yyyy'),
           xam_grid.get_answer_by_grid('[' || s.subject_id || ';' || mf.attr2 || ']', i.intake_id, NULL, ', ', 'dd-mm-yyyy'),
           xam_grid.get_answer_by_grid('[' || s.subject_id || ';' || mf.attr3 || ']', i.intake_id, NULL, ', ', 'dd-mm-yyyy'),
           xam_grid.get_answer_by_grid('[' || s.subject_id || ';' || mf.attr4 || ']', i.intake_id, NULL, ', ', 'dd-mm-yyyy'),
           xam_grid.get_answer_by_grid('[' || s.subject_id || ';' || mf.attr5 || ']', i.intake_id, NULL, ', ', 'dd-mm-yyyy')
    FROM dmo_object o
    JOIN xam_form f ON f.form_id = p_form_id
    JOIN xam_subject s ON s.type = 'OBJECT' AND s.ext_id = o.entity_id
    JOIN xam_intake i ON i.subject_id = s.subject_id AND i.context_id = f.context_id
    LEFT JOIN LATERAL (SELECT * FROM dmo_modelform x WHERE x.mod_id = o.model_id AND x.form_id = f.form_id
                       ORDER BY x.mf_id LIMIT 1) mf ON true
    WHERE o.entity_id = p_obj_id
    ORDER BY i.intake_date DESC, i.intake_id DESC
$$;

-- Creates (P_OBJ_ID empty: the new id comes back in it) or updates an object of model P_MOD_ID:
-- name, owner (empty: the creator), creator and default document. A new object becomes a
-- questionnaire subject. P_RESULT: 0 ok, 1 name empty, no such model or object, 2 name too long.
CREATE OR REPLACE FUNCTION dmo_objects.objectaddedit(INOUT p_obj_id numeric, p_mod_id numeric, p_name text,
                                                     p_owner numeric, p_created_by numeric, p_doc_id numeric,
                                                     OUT p_result numeric)
LANGUAGE plpgsql AS $$
DECLARE
    l_name  text := nullif(trim(p_name), '');
    l_owner numeric := coalesce(p_owner, p_created_by);
BEGIN
    IF l_name IS NULL THEN
        p_result := 1;
        RETURN;
    ELSIF length(l_name) > 256 THEN
        p_result := 2;
        RETURN;
    END IF;
    IF p_obj_id IS NULL THEN
        IF NOT EXISTS (SELECT 1 FROM dmo_model m WHERE m.entity_id = p_mod_id) THEN
            p_result := 1;
            RETURN;
        END IF;
        INSERT INTO dmo_entity (entity_id, entitytype_id, entity_name, owner, org_id, created_by, modified_by)
        VALUES (nextval('dmo_seq_entity_id'), 2, l_name, l_owner,
                (SELECT u.org_id FROM dmo_ug u WHERE u.ug_id = l_owner), p_created_by, p_created_by)
        RETURNING entity_id INTO p_obj_id;
        INSERT INTO dmo_object (entity_id, model_id, default_doc_id) VALUES (p_obj_id, p_mod_id, p_doc_id);
        INSERT INTO xam_subject (type, ext_id, subject_description, subject_fullname)
        VALUES ('OBJECT', p_obj_id, substr(l_name, 1, 256), l_name);
    ELSE
        UPDATE dmo_entity e
        SET entity_name = l_name, owner = coalesce(p_owner, e.owner), modified_by = p_created_by,
            modified_date = localtimestamp
        WHERE e.entity_id = p_obj_id AND e.entitytype_id = 2;
        IF NOT FOUND THEN
            p_result := 1;
            RETURN;
        END IF;
        UPDATE dmo_object o SET default_doc_id = p_doc_id WHERE o.entity_id = p_obj_id;
        UPDATE xam_subject s SET subject_description = substr(l_name, 1, 256), subject_fullname = l_name
        WHERE s.type = 'OBJECT' AND s.ext_id = p_obj_id;
    END IF;
    p_result := 0;
END;
$$;

-- Deletes an object with its relations, intakes and documents. P_NEW 1: discarding an object just
-- made by DMOObjectAddEdit, only while nothing was filled in about it; 0: the user needs the
-- delete right. P_RESULT: 0 ok, 1 no such object, 2 the user may not delete it, 3 (P_NEW 1) it has
-- intakes.
CREATE OR REPLACE FUNCTION dmo_objects.objectdelete(p_obj_id numeric, p_user_id numeric, p_new numeric,
                                                    OUT p_result numeric)
LANGUAGE plpgsql AS $$
BEGIN
    IF NOT EXISTS (SELECT 1 FROM dmo_object o WHERE o.entity_id = p_obj_id) THEN
        p_result := 1;
        RETURN;
    END IF;
    IF coalesce(p_new, 0) = 1 THEN
        IF EXISTS (SELECT 1 FROM xam_subject s JOIN xam_intake i ON i.subject_id = s.subject_id
                   WHERE s.type = 'OBJECT' AND s.ext_id = p_obj_id) THEN
            p_result := 3;
            RETURN;
        END IF;
    ELSIF (SELECT b.perm_delete FROM dmo_objects.objectbyid(p_obj_id, p_user_id) b) = 0 THEN
        p_result := 2;
        RETURN;
    END IF;
    DELETE FROM xam_subject s
    WHERE s.type = 'OBJECTRELATION'
      AND s.ext_id IN (SELECT oo.oo_id FROM dmo_objectobject oo WHERE p_obj_id IN (oo.obj_id, oo.obj_rel_id));
    DELETE FROM xam_subject s WHERE s.type = 'OBJECT' AND s.ext_id = p_obj_id;
    DELETE FROM dmo_objdoc d WHERE d.obj_id = p_obj_id;
    DELETE FROM dmo_entity e WHERE e.entity_id = p_obj_id;     -- cascades to the object and its links
    p_result := 0;
END;
$$;

-- Relates object P_OBJ_ID to object P_OBJ_REL_ID along model relation P_MM_ID (P_RELATION_ID
-- empty: the new link's id comes back in it; an existing link is kept) and makes the link a
-- questionnaire subject. P_RESULT: 0 ok, 1 no such object or relation, or the objects are not of
-- the relation's models.
CREATE OR REPLACE FUNCTION dmo_objects.objectrelationaddedit(INOUT p_relation_id numeric, p_obj_id numeric,
                                                             p_obj_rel_id numeric, p_mm_id numeric,
                                                             OUT p_result numeric)
LANGUAGE plpgsql AS $$
BEGIN
    IF NOT EXISTS (SELECT 1 FROM dmo_modelmodel mm
                   JOIN dmo_object a ON a.entity_id = p_obj_id AND a.model_id = mm.mod_id
                   JOIN dmo_object b ON b.entity_id = p_obj_rel_id AND b.model_id = mm.mod_rel_id
                   WHERE mm.mm_id = p_mm_id) THEN
        p_result := 1;
        RETURN;
    END IF;
    SELECT oo.oo_id INTO p_relation_id FROM dmo_objectobject oo
    WHERE oo.obj_id = p_obj_id AND oo.obj_rel_id = p_obj_rel_id AND oo.mm_id = p_mm_id;
    IF p_relation_id IS NULL THEN
        INSERT INTO dmo_objectobject (obj_id, obj_rel_id, mm_id) VALUES (p_obj_id, p_obj_rel_id, p_mm_id)
        RETURNING oo_id INTO p_relation_id;
        INSERT INTO xam_subject (type, ext_id, subject_description)
        VALUES ('OBJECTRELATION', p_relation_id, p_obj_id || '-' || p_obj_rel_id);
    END IF;
    p_result := 0;
END;
$$;

-- Removes a link between two objects with what was filled in about it. P_RESULT: 0 ok, 1 none.
CREATE OR REPLACE FUNCTION dmo_objects.objectrelationdelete(p_relation_id numeric, OUT p_result numeric)
LANGUAGE plpgsql AS $$
BEGIN
    DELETE FROM xam_subject s WHERE s.type = 'OBJECTRELATION' AND s.ext_id = p_relation_id;
    DELETE FROM dmo_objectobject oo WHERE oo.oo_id = p_relation_id;
    p_result := CASE WHEN FOUND THEN 0 ELSE 1 END;
END;
$$;

-- Deletes one filled-in form (intake) of an object; when it was the last one, the newest left
-- becomes the last. P_RESULT: 0 ok, 1 no such intake.
CREATE OR REPLACE FUNCTION dmo_objects.objectformdelete(p_intake_id numeric, OUT p_result numeric)
LANGUAGE plpgsql AS $$
DECLARE
    l_intake xam_intake;
BEGIN
    DELETE FROM xam_intake i WHERE i.intake_id = p_intake_id RETURNING * INTO l_intake;
    IF l_intake.intake_id IS NULL THEN
        p_result := 1;
        RETURN;
    END IF;
    IF l_intake.intake_islast = 1 THEN
        UPDATE xam_intake i SET intake_islast = 1
        WHERE i.intake_id = (SELECT max(x.intake_id) FROM xam_intake x
                             WHERE x.subject_id = l_intake.subject_id AND x.context_id = l_intake.context_id);
    END IF;
    p_result := 0;
END;
$$;

-- Attaches a (reserved or uploaded) document to an object with its title and display size.
-- P_RESULT: 0 ok, 1 no such object, no document id or no title.
CREATE OR REPLACE FUNCTION dmo_objects.objectdocumentaddedit(p_obj_id numeric, p_doc_id numeric, p_title text,
                                                             p_width numeric, p_height numeric,
                                                             OUT p_result numeric)
LANGUAGE plpgsql AS $$
BEGIN
    IF p_doc_id IS NULL OR coalesce(trim(p_title), '') = ''
       OR NOT EXISTS (SELECT 1 FROM dmo_object o WHERE o.entity_id = p_obj_id) THEN
        p_result := 1;
        RETURN;
    END IF;
    INSERT INTO dmo_objdoc (doc_id, obj_id, doc_title, doc_width, doc_height)
    VALUES (p_doc_id, p_obj_id, trim(p_title), p_width, p_height)
    ON CONFLICT (doc_id) DO UPDATE
    SET obj_id = excluded.obj_id, doc_title = excluded.doc_title, doc_width = excluded.doc_width,
        doc_height = excluded.doc_height;
    p_result := 0;
END;
$$;
