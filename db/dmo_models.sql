-- Package DMO_MODELS: models (DMO_ENTITY type 1 + DMO_MODEL), the tree they form (PARENT_ID, 0 =
-- top level), the forms attached to them (DMO_MODELFORM), the relations between them
-- (DMO_MODELMODEL) and their image (DMO_OBJDOC). A model's attributes are the questions of its own
-- XAM_CONTEXT (CONTEXT_ID); DASHBOARD_ORDER 1..5 marks the ones shown as list columns. The user's
-- rights on a model come from DMO_ENTITIES.GET_RIGHT.
CREATE SCHEMA IF NOT EXISTS dmo_models;

-- The models the user may view, with their parent (0 = top level).
CREATE OR REPLACE FUNCTION dmo_models.modellist(p_user_id numeric)
RETURNS TABLE (model_id numeric, model_name varchar, parent_id numeric)
LANGUAGE sql STABLE AS $$
    SELECT e.entity_id, e.entity_name, coalesce(m.parent_id, 0)
    FROM dmo_entity e
    JOIN dmo_model m ON m.entity_id = e.entity_id
    WHERE (SELECT r.perm_view FROM dmo_entities.get_right(e.entity_id, p_user_id) r) > 0
$$;

-- The viewable models directly under a parent (0 = the top level).
CREATE OR REPLACE FUNCTION dmo_models.modelsbyparent(p_parent_id numeric, p_user_id numeric)
RETURNS TABLE (model_id numeric, model_name varchar)
LANGUAGE sql STABLE AS $$
    SELECT l.model_id, l.model_name
    FROM dmo_models.modellist(p_user_id) l
    WHERE l.parent_id = p_parent_id
$$;

-- One model with its audit columns and the user's rights on it (PERM_x 0 = not granted).
CREATE OR REPLACE FUNCTION dmo_models.modelbyid(p_mod_id numeric, p_user_id numeric)
RETURNS TABLE (model_id numeric, model_name varchar, parent_id numeric, owner numeric, created_by numeric,
               created_date timestamp, modified_date timestamp, org_id numeric, description varchar,
               default_document_id numeric, context_id numeric,
               perm_view numeric, perm_add numeric, perm_edit numeric, perm_delete numeric,
               perm_copy numeric, perm_move numeric, perm_permission numeric, perm_document numeric)
LANGUAGE sql STABLE AS $$
    SELECT e.entity_id, e.entity_name, coalesce(m.parent_id, 0), e.owner, e.created_by, e.created_date,
           e.modified_date, e.org_id, m.description, m.default_doc_id, m.context_id,
           r.perm_view, r.perm_add, r.perm_edit, r.perm_delete, r.perm_copy, r.perm_move,
           r.perm_permission, r.perm_document
    FROM dmo_entity e
    JOIN dmo_model m ON m.entity_id = e.entity_id
    CROSS JOIN dmo_entities.get_right(e.entity_id, p_user_id) r
    WHERE e.entity_id = p_mod_id
$$;

-- A model's header for its object lists: name, context, the user's rights to view it and add
-- objects, and the questions shown as list columns (DASHBOARD_ORDER 1..5) with their labels.
CREATE OR REPLACE FUNCTION dmo_models.modeldetailsbyid(p_mod_id numeric, p_user_id numeric)
RETURNS TABLE (model_name varchar, context_id numeric, perm_view numeric, perm_add numeric,
               attr1_id numeric, attr2_id numeric, attr3_id numeric, attr4_id numeric, attr5_id numeric,
               attr1_value varchar, attr2_value varchar, attr3_value varchar, attr4_value varchar,
               attr5_value varchar)
LANGUAGE sql STABLE AS $$
    WITH a AS (
        SELECT cq.dashboard_order AS n, q.question_id AS id,
               coalesce(q.question_name, q.question_text)::varchar AS label
        FROM dmo_model m
        JOIN xam_context_question cq ON cq.context_id = m.context_id
        JOIN xam_question q ON q.question_id = cq.question_id
        WHERE m.entity_id = p_mod_id AND cq.dashboard_order BETWEEN 1 AND 5)
    SELECT e.entity_name, m.context_id,
           (SELECT r.perm_view FROM dmo_entities.get_right(e.entity_id, p_user_id) r),
           (SELECT r.perm_add FROM dmo_entities.get_right(e.entity_id, p_user_id) r),
           (SELECT id FROM a WHERE n = 1), (SELECT id FROM a WHERE n = 2), (SELECT id FROM a WHERE n = 3),
           (SELECT id FROM a WHERE n = 4), (SELECT id FROM a WHERE n = 5),
           (SELECT label FROM a WHERE n = 1), (SELECT label FROM a WHERE n = 2), (SELECT label FROM a WHERE n = 3),
           (SELECT label FROM a WHERE n = 4), (SELECT label FROM a WHERE n = 5)
    FROM dmo_entity e
    JOIN dmo_model m ON m.entity_id = e.entity_id
    WHERE e.entity_id = p_mod_id
$$;

-- Creates (P_MOD_ID empty: the new id comes back in it) or updates a model: name, owner, creator,
-- description, default document and parent (empty or 0 = top level). A new model gets its own
-- context for its attributes. P_RESULT: 0 ok, 1 name empty or no such model, 2 name too long,
-- 3 the parent does not exist or lies below the model itself.
CREATE OR REPLACE FUNCTION dmo_models.modeladdedit(
    INOUT p_mod_id numeric, p_model_name text, p_owner numeric, p_created_by numeric, p_description text,
    p_default_doc_id numeric, p_parent_id numeric, OUT p_result numeric)
LANGUAGE plpgsql AS $$
DECLARE
    v_name    text := nullif(trim(p_model_name), '');
    v_parent  numeric := coalesce(p_parent_id, 0);
    v_context numeric;
BEGIN
    IF v_name IS NULL THEN
        p_result := 1;
        RETURN;
    END IF;
    IF length(v_name) > 256 THEN
        p_result := 2;
        RETURN;
    END IF;
    IF v_parent <> 0 AND (NOT EXISTS (SELECT 1 FROM dmo_model m WHERE m.entity_id = v_parent)
                          OR v_parent IN (WITH RECURSIVE below(id) AS (
                                              SELECT p_mod_id
                                              UNION
                                              SELECT m.entity_id FROM dmo_model m JOIN below b ON m.parent_id = b.id)
                                          SELECT id FROM below WHERE id IS NOT NULL)) THEN
        p_result := 3;
        RETURN;
    END IF;

    IF p_mod_id IS NULL THEN
        INSERT INTO xam_context (context_name) VALUES (v_name) RETURNING context_id INTO v_context;
        INSERT INTO dmo_entity (entitytype_id, entity_name, owner, org_id, created_by, modified_by)
        VALUES (1, v_name, p_owner, (SELECT u.org_id FROM dmo_ug u WHERE u.ug_id = p_owner), p_created_by, p_created_by)
        RETURNING entity_id INTO p_mod_id;
        INSERT INTO dmo_model (entity_id, parent_id, context_id, description, default_doc_id)
        VALUES (p_mod_id, v_parent, v_context, nullif(p_description, ''), p_default_doc_id);
    ELSE
        UPDATE dmo_entity e
        SET entity_name = v_name,
            owner = coalesce(p_owner, e.owner),
            modified_date = localtimestamp
        WHERE e.entity_id = p_mod_id AND e.entitytype_id = 1;
        IF NOT FOUND THEN
            p_result := 1;
            RETURN;
        END IF;
        UPDATE dmo_model m
        SET parent_id = v_parent,
            description = nullif(p_description, ''),
            default_doc_id = p_default_doc_id
        WHERE m.entity_id = p_mod_id;
        UPDATE xam_context c SET context_name = v_name
        WHERE c.context_id = (SELECT m.context_id FROM dmo_model m WHERE m.entity_id = p_mod_id);
    END IF;
    p_result := 0;
END;
$$;

-- Deletes a model with its access list, attributes context and image, and with P_CASCADE 1 also
-- its forms and relations. Returns 0 ok, 1 no such model, 2 the user may not delete it, 3 it still
-- has objects or sub-models (or, without P_CASCADE, forms or relations).
CREATE OR REPLACE FUNCTION dmo_models.modeldelete(p_mod_id numeric, p_user_id numeric, p_cascade numeric)
RETURNS numeric
LANGUAGE plpgsql AS $$
DECLARE
    v_context numeric;
BEGIN
    SELECT m.context_id INTO v_context FROM dmo_model m WHERE m.entity_id = p_mod_id;
    IF NOT FOUND THEN
        RETURN 1;
    END IF;
    IF (SELECT r.perm_delete FROM dmo_entities.get_right(p_mod_id, p_user_id) r) = 0 THEN
        RETURN 2;
    END IF;
    IF EXISTS (SELECT 1 FROM dmo_object o WHERE o.model_id = p_mod_id)
       OR EXISTS (SELECT 1 FROM dmo_model m WHERE m.parent_id = p_mod_id)
       OR (coalesce(p_cascade, 0) <> 1
           AND (EXISTS (SELECT 1 FROM dmo_modelform f WHERE f.mod_id = p_mod_id)
                OR EXISTS (SELECT 1 FROM dmo_modelmodel r WHERE p_mod_id IN (r.mod_id, r.mod_rel_id)))) THEN
        RETURN 3;
    END IF;
    DELETE FROM dmo_modelmodel r WHERE p_mod_id IN (r.mod_id, r.mod_rel_id);
    DELETE FROM dmo_modelform f WHERE f.mod_id = p_mod_id;
    DELETE FROM dmo_objdoc d WHERE d.mod_id = p_mod_id
        OR d.doc_id = (SELECT m.default_doc_id FROM dmo_model m WHERE m.entity_id = p_mod_id);
    DELETE FROM dmo_model m WHERE m.entity_id = p_mod_id;
    DELETE FROM dmo_entity e WHERE e.entity_id = p_mod_id;
    DELETE FROM xam_context c WHERE c.context_id = v_context;
    RETURN 0;
END;
$$;

-- The forms attached to a model, with the labels of the questions shown as their list columns.
CREATE OR REPLACE FUNCTION dmo_models.listforms(p_mod_id numeric, p_user_id numeric)
RETURNS TABLE (modelform_id numeric, modelform_order numeric, form_id numeric, form_name varchar,
               modelform_name varchar, max_occurrences numeric,
               attr1_value varchar, attr2_value varchar, attr3_value varchar, attr4_value varchar,
               attr5_value varchar)
LANGUAGE sql STABLE AS $$
    SELECT mf.mf_id, mf.modelform_order, mf.form_id, f.form_name, mf.modelform_name, mf.max_occurrences,
           (SELECT coalesce(q.question_name, q.question_text)::varchar FROM xam_question q WHERE q.question_id = mf.attr1),
           (SELECT coalesce(q.question_name, q.question_text)::varchar FROM xam_question q WHERE q.question_id = mf.attr2),
           (SELECT coalesce(q.question_name, q.question_text)::varchar FROM xam_question q WHERE q.question_id = mf.attr3),
           (SELECT coalesce(q.question_name, q.question_text)::varchar FROM xam_question q WHERE q.question_id = mf.attr4),
           (SELECT coalesce(q.question_name, q.question_text)::varchar FROM xam_question q WHERE q.question_id = mf.attr5)
    FROM dmo_modelform mf
    LEFT JOIN xam_form f ON f.form_id = mf.form_id
    WHERE mf.mod_id = p_mod_id
$$;

-- One form attached to a model.
CREATE OR REPLACE FUNCTION dmo_models.modelformbyid(p_modelform_id numeric, p_user_id numeric)
RETURNS TABLE (modelform_id numeric, model_id numeric, model_name varchar, modelform_order numeric,
               form_id numeric, form_name varchar, modelform_name varchar, max_occurrences numeric,
               attr1_id numeric, attr2_id numeric, attr3_id numeric, attr4_id numeric, attr5_id numeric)
LANGUAGE sql STABLE AS $$
    SELECT mf.mf_id, mf.mod_id, e.entity_name, mf.modelform_order, mf.form_id, f.form_name, mf.modelform_name,
           mf.max_occurrences, mf.attr1, mf.attr2, mf.attr3, mf.attr4, mf.attr5
    FROM dmo_modelform mf
    JOIN dmo_entity e ON e.entity_id = mf.mod_id
    LEFT JOIN xam_form f ON f.form_id = mf.form_id
    WHERE mf.mf_id = p_modelform_id
$$;

-- Attaches a form to a model (P_MODELFORM_ID empty: the new id comes back in it) or updates the
-- attachment: name (empty = the form's name), order, maximum number of occurrences (empty = 1 for
-- a form that is not multiple, else 0 = any), form and the questions shown as list columns (0 or
-- empty = none). P_RESULT: 0 ok, 1 no such model, form or attachment, 2 name too long.
CREATE OR REPLACE FUNCTION dmo_models.modelformaddedit(
    INOUT p_modelform_id numeric, p_mod_id numeric, p_modelform_name text, p_modelform_order numeric,
    p_max_occurrences numeric, p_form_id numeric, p_attr1 numeric, p_attr2 numeric, p_attr3 numeric,
    p_attr4 numeric, p_attr5 numeric, p_user_id numeric, OUT p_result numeric)
LANGUAGE plpgsql AS $$
DECLARE
    v_form xam_form%ROWTYPE;
    v_name text;
BEGIN
    SELECT * INTO v_form FROM xam_form f WHERE f.form_id = p_form_id;
    IF NOT FOUND OR NOT EXISTS (SELECT 1 FROM dmo_model m WHERE m.entity_id = p_mod_id) THEN
        p_result := 1;
        RETURN;
    END IF;
    v_name := coalesce(nullif(trim(p_modelform_name), ''), v_form.form_name);
    IF length(v_name) > 256 THEN
        p_result := 2;
        RETURN;
    END IF;
    IF p_modelform_id IS NULL THEN
        INSERT INTO dmo_modelform (mod_id, form_id, modelform_name, modelform_order, max_occurrences,
                                   attr1, attr2, attr3, attr4, attr5, created_by)
        VALUES (p_mod_id, p_form_id, v_name, p_modelform_order,
                coalesce(p_max_occurrences, CASE WHEN v_form.form_ismultiple = 0 THEN 1 ELSE 0 END),
                nullif(p_attr1, 0), nullif(p_attr2, 0), nullif(p_attr3, 0), nullif(p_attr4, 0), nullif(p_attr5, 0),
                p_user_id)
        RETURNING mf_id INTO p_modelform_id;
    ELSE
        UPDATE dmo_modelform mf
        SET form_id = p_form_id,
            modelform_name = v_name,
            modelform_order = p_modelform_order,
            max_occurrences = coalesce(p_max_occurrences, CASE WHEN v_form.form_ismultiple = 0 THEN 1 ELSE 0 END),
            attr1 = nullif(p_attr1, 0), attr2 = nullif(p_attr2, 0), attr3 = nullif(p_attr3, 0),
            attr4 = nullif(p_attr4, 0), attr5 = nullif(p_attr5, 0)
        WHERE mf.mf_id = p_modelform_id;
        IF NOT FOUND THEN
            p_result := 1;
            RETURN;
        END IF;
    END IF;
    p_result := 0;
END;
$$;

-- Detaches a form from a model. P_RESULT: 0 ok, 1 no such attachment, 3 objects of the model
-- have intakes or tasks of the form.
CREATE OR REPLACE FUNCTION dmo_models.modelformdelete(p_modelform_id numeric, p_user_id numeric,
                                                      OUT p_result numeric)
LANGUAGE plpgsql AS $$
DECLARE
    v_mf dmo_modelform%ROWTYPE;
BEGIN
    SELECT * INTO v_mf FROM dmo_modelform mf WHERE mf.mf_id = p_modelform_id;
    IF NOT FOUND THEN
        p_result := 1;
        RETURN;
    END IF;
    IF EXISTS (SELECT 1
               FROM dmo_object o
               JOIN xam_subject s ON s.type = 'OBJECT' AND s.ext_id = o.entity_id
               WHERE o.model_id = v_mf.mod_id
                 AND (EXISTS (SELECT 1 FROM xam_intake i JOIN xam_form f ON f.context_id = i.context_id
                              WHERE f.form_id = v_mf.form_id AND i.subject_id = s.subject_id)
                      OR EXISTS (SELECT 1 FROM xam_task t WHERE t.form_id = v_mf.form_id AND t.subject_id = s.subject_id))) THEN
        p_result := 3;
        RETURN;
    END IF;
    DELETE FROM dmo_modelform mf WHERE mf.mf_id = p_modelform_id;
    p_result := 0;
END;
$$;

-- The relations of a model in both directions: those it has to other models (REVERSED 0) and,
-- where directional (bidirectional), those other models have to it (REVERSED 1, under the reverse name with
-- the occurrences swapped). The ATTRn_VALUE labels are the relation form's list columns.
CREATE OR REPLACE FUNCTION dmo_models.listrelations(p_mod_id numeric, p_user_id numeric)
RETURNS TABLE (relation_id numeric, relation_code varchar, relation_name varchar, relation_order numeric,
               model_related_id numeric, model_related_name varchar, model_occurrences numeric,
               related_occurrences numeric, reversed numeric, form_id numeric,
               attr1_value varchar, attr2_value varchar, attr3_value varchar, attr4_value varchar,
               attr5_value varchar)
LANGUAGE sql STABLE AS $$
    SELECT r.mm_id, (r.mm_id || CASE WHEN r.rev = 1 THEN 'R' ELSE '' END)::varchar, r.name, r.relation_order,
           r.other, e.entity_name, r.occ, r.rel_occ, r.rev, r.form_id,
           (SELECT coalesce(q.question_name, q.question_text)::varchar FROM xam_question q WHERE q.question_id = r.attr1),
           (SELECT coalesce(q.question_name, q.question_text)::varchar FROM xam_question q WHERE q.question_id = r.attr2),
           (SELECT coalesce(q.question_name, q.question_text)::varchar FROM xam_question q WHERE q.question_id = r.attr3),
           (SELECT coalesce(q.question_name, q.question_text)::varchar FROM xam_question q WHERE q.question_id = r.attr4),
           (SELECT coalesce(q.question_name, q.question_text)::varchar FROM xam_question q WHERE q.question_id = r.attr5)
    FROM (SELECT mm.*, mm.relation_name AS name, mm.mod_rel_id AS other, mm.model_occurrences AS occ,
                 mm.related_occurrences AS rel_occ, 0 AS rev
          FROM dmo_modelmodel mm WHERE mm.mod_id = p_mod_id
          UNION ALL
          SELECT mm.*, coalesce(mm.reverse_name, mm.relation_name), mm.mod_id, mm.related_occurrences,
                 mm.model_occurrences, 1
          FROM dmo_modelmodel mm WHERE mm.mod_rel_id = p_mod_id AND mm.directional = 1) r
    JOIN dmo_entity e ON e.entity_id = r.other
$$;

-- One relation between two models as stored (from MODEL_ID to MODEL_RELATED_ID = MM_REL_ID).
CREATE OR REPLACE FUNCTION dmo_models.modelrelationbyid(p_relation_id numeric, p_user_id numeric)
RETURNS TABLE (relation_id numeric, model_id numeric, model_name varchar, model_related_id numeric,
               model_related_name varchar, mm_rel_id numeric, relation_name varchar, reverse_name varchar,
               relation_order numeric, relation_condition varchar, relation_mode varchar, reverse_mode varchar,
               model_occurrences numeric, related_occurrences numeric, max_occurrences numeric,
               directional numeric, form_id numeric, form_name varchar,
               attr1_value varchar, attr2_value varchar, attr3_value varchar, attr4_value varchar,
               attr5_value varchar)
LANGUAGE sql STABLE AS $$
    SELECT mm.mm_id, mm.mod_id, e.entity_name, mm.mod_rel_id, er.entity_name, mm.mod_rel_id, mm.relation_name,
           mm.reverse_name, mm.relation_order, mm.relation_condition, mm.relation_mode, mm.reverse_mode,
           mm.model_occurrences, mm.related_occurrences, mm.model_occurrences, coalesce(mm.directional, 0),
           mm.form_id, f.form_name,
           (SELECT coalesce(q.question_name, q.question_text)::varchar FROM xam_question q WHERE q.question_id = mm.attr1),
           (SELECT coalesce(q.question_name, q.question_text)::varchar FROM xam_question q WHERE q.question_id = mm.attr2),
           (SELECT coalesce(q.question_name, q.question_text)::varchar FROM xam_question q WHERE q.question_id = mm.attr3),
           (SELECT coalesce(q.question_name, q.question_text)::varchar FROM xam_question q WHERE q.question_id = mm.attr4),
           (SELECT coalesce(q.question_name, q.question_text)::varchar FROM xam_question q WHERE q.question_id = mm.attr5)
    FROM dmo_modelmodel mm
    JOIN dmo_entity e ON e.entity_id = mm.mod_id
    JOIN dmo_entity er ON er.entity_id = mm.mod_rel_id
    LEFT JOIN xam_form f ON f.form_id = mm.form_id
    WHERE mm.mm_id = p_relation_id
$$;

-- Creates (P_RELATION_ID empty: the new id comes back in it) or updates a relation from model
-- P_MOD_ID to P_MODEL_RELATED_ID: names both ways, order, condition, display modes, occurrences
-- (empty = 0, any number), directional (1 = listed on the related model too), form and its list-column
-- questions (0 or empty = none). An update keeps the two models. P_RESULT: 0 ok, 1 name empty or no such model or relation,
-- 2 a name too long.
CREATE OR REPLACE FUNCTION dmo_models.modelrelationaddedit(
    INOUT p_relation_id numeric, p_mod_id numeric, p_model_related_id numeric, p_relation_name text,
    p_reverse_name text, p_relation_order numeric, p_relation_condition text, p_relation_mode text,
    p_reverse_mode text, p_model_occurrences numeric, p_related_occurrences numeric, p_directional numeric,
    p_form_id numeric, p_attr1 numeric, p_attr2 numeric, p_attr3 numeric, p_attr4 numeric, p_attr5 numeric,
    p_user_id numeric, OUT p_result numeric)
LANGUAGE plpgsql AS $$
DECLARE
    v_name text := nullif(trim(p_relation_name), '');
BEGIN
    IF v_name IS NULL THEN
        p_result := 1;
        RETURN;
    END IF;
    IF length(v_name) > 256 OR length(p_reverse_name) > 256 THEN
        p_result := 2;
        RETURN;
    END IF;
    IF p_relation_id IS NULL THEN
        IF NOT EXISTS (SELECT 1 FROM dmo_model m WHERE m.entity_id = p_mod_id)
           OR NOT EXISTS (SELECT 1 FROM dmo_model m WHERE m.entity_id = p_model_related_id) THEN
            p_result := 1;
            RETURN;
        END IF;
        INSERT INTO dmo_modelmodel (mod_id, mod_rel_id, relation_name, reverse_name, relation_order,
                                    relation_condition, relation_mode, reverse_mode, model_occurrences,
                                    related_occurrences, directional, form_id, attr1, attr2, attr3, attr4, attr5,
                                    created_by)
        VALUES (p_mod_id, p_model_related_id, v_name, nullif(p_reverse_name, ''), p_relation_order,
                nullif(p_relation_condition, ''), nullif(p_relation_mode, ''), nullif(p_reverse_mode, ''),
                coalesce(p_model_occurrences, 0), coalesce(p_related_occurrences, 0), coalesce(p_directional, 0),
                nullif(p_form_id, 0),
                nullif(p_attr1, 0), nullif(p_attr2, 0), nullif(p_attr3, 0), nullif(p_attr4, 0), nullif(p_attr5, 0),
                p_user_id)
        RETURNING mm_id INTO p_relation_id;
    ELSE
        UPDATE dmo_modelmodel mm
        SET relation_name = v_name,
            reverse_name = nullif(p_reverse_name, ''),
            relation_order = p_relation_order,
            relation_condition = nullif(p_relation_condition, ''),
            relation_mode = nullif(p_relation_mode, ''),
            reverse_mode = nullif(p_reverse_mode, ''),
            model_occurrences = coalesce(p_model_occurrences, 0),
            related_occurrences = coalesce(p_related_occurrences, 0),
            directional = coalesce(p_directional, 0),
            form_id = nullif(p_form_id, 0),
            attr1 = nullif(p_attr1, 0), attr2 = nullif(p_attr2, 0), attr3 = nullif(p_attr3, 0),
            attr4 = nullif(p_attr4, 0), attr5 = nullif(p_attr5, 0)
        WHERE mm.mm_id = p_relation_id;
        IF NOT FOUND THEN
            p_result := 1;
            RETURN;
        END IF;
    END IF;
    p_result := 0;
END;
$$;

-- Deletes a relation between two models. P_RESULT: 0 ok, 1 no such relation, 3 objects are
-- related through it.
CREATE OR REPLACE FUNCTION dmo_models.modelrelationdelete(p_relation_id numeric, p_user_id numeric,
                                                          OUT p_result numeric)
LANGUAGE plpgsql AS $$
BEGIN
    IF EXISTS (SELECT 1 FROM dmo_objectobject oo WHERE oo.mm_id = p_relation_id) THEN
        p_result := 3;
        RETURN;
    END IF;
    DELETE FROM dmo_modelmodel mm WHERE mm.mm_id = p_relation_id;
    p_result := CASE WHEN FOUND THEN 0 ELSE 1 END;
END;
$$;

-- Makes a reserved document the model's image, with its title and display size (the file comes
-- through the document store). P_RESULT: 0 ok, 1 no such model, no document id or no title.
CREATE OR REPLACE FUNCTION dmo_models.modeldocumentaddedit(
    p_mod_id numeric, p_doc_id numeric, p_title text, p_width numeric, p_height numeric,
    OUT p_result numeric)
LANGUAGE plpgsql AS $$
BEGIN
    IF p_doc_id IS NULL OR nullif(trim(p_title), '') IS NULL
       OR NOT EXISTS (SELECT 1 FROM dmo_model m WHERE m.entity_id = p_mod_id) THEN
        p_result := 1;
        RETURN;
    END IF;
    INSERT INTO dmo_objdoc (doc_id, mod_id, doc_title, doc_width, doc_height)
    VALUES (p_doc_id, p_mod_id, p_title, p_width, p_height)
    ON CONFLICT (doc_id) DO UPDATE
    SET mod_id = excluded.mod_id, doc_title = excluded.doc_title,
        doc_width = excluded.doc_width, doc_height = excluded.doc_height;
    UPDATE dmo_model m SET default_doc_id = p_doc_id WHERE m.entity_id = p_mod_id;
    p_result := 0;
END;
$$;
