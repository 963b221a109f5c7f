-- Package XAM_FORMS: questionnaires (XAM_FORM). The questions of a form live in its own context
-- (XAM_FORM.CONTEXT_ID -> XAM_CONTEXT, rows of XAM_CONTEXT_QUESTION).
-- P_RESULT: 0 ok, 1 error (name empty, no such form), 2 value too long, 3 form in use.
CREATE SCHEMA IF NOT EXISTS xam_forms;

-- Creates (P_FORM_ID empty; the new id comes back in it) or updates a form. A new form gets a
-- context of its own; an update keeps the domain when none is passed (XAMFormEdit passes null).
CREATE OR REPLACE FUNCTION xam_forms.formaddedit(
    INOUT p_form_id numeric, p_form_name text, p_form_description text, p_ismultiple numeric,
    p_lib_domain_id numeric, OUT p_result numeric)
LANGUAGE plpgsql AS $$
DECLARE
    v_name    text := nullif(trim(p_form_name), '');
    v_context numeric;
BEGIN
    IF v_name IS NULL THEN
        p_result := 1;
        RETURN;
    END IF;
    IF length(v_name) > 256 OR length(p_form_description) > 4000 THEN
        p_result := 2;
        RETURN;
    END IF;
    IF p_form_id IS NULL THEN
        INSERT INTO xam_context (context_name) VALUES (v_name) RETURNING context_id INTO v_context;
        INSERT INTO xam_form (context_id, form_name, form_description, form_ismultiple, lib_domain_id)
        VALUES (v_context, v_name, nullif(p_form_description, ''), coalesce(p_ismultiple, 0), p_lib_domain_id)
        RETURNING form_id INTO p_form_id;
    ELSE
        UPDATE xam_form f
        SET form_name = v_name,
            form_description = nullif(p_form_description, ''),
            form_ismultiple = coalesce(p_ismultiple, 0),
            lib_domain_id = coalesce(p_lib_domain_id, f.lib_domain_id)
        WHERE f.form_id = p_form_id;
        IF NOT FOUND THEN
            p_result := 1;
            RETURN;
        END IF;
    END IF;
    p_result := 0;
END;
$$;

-- Deletes a form with its context, questions and translations. A form that has intakes, tasks
-- or is used by a model is in use (3).
CREATE OR REPLACE FUNCTION xam_forms.formdelete(p_form_id numeric, OUT p_result numeric)
LANGUAGE plpgsql AS $$
DECLARE
    v_context numeric;
BEGIN
    SELECT f.context_id INTO v_context FROM xam_form f WHERE f.form_id = p_form_id;
    IF NOT FOUND THEN
        p_result := 1;
        RETURN;
    END IF;
    IF EXISTS (SELECT 1 FROM xam_intake i WHERE i.form_id = p_form_id OR i.context_id = v_context)
       OR EXISTS (SELECT 1 FROM xam_task t WHERE t.form_id = p_form_id)
       OR EXISTS (SELECT 1 FROM dmo_modelform m WHERE m.form_id = p_form_id) THEN
        p_result := 3;
        RETURN;
    END IF;
    DELETE FROM xam_form f WHERE f.form_id = p_form_id;
    IF v_context IS NOT NULL AND NOT EXISTS (SELECT 1 FROM xam_form f WHERE f.context_id = v_context) THEN
        DELETE FROM xam_context c WHERE c.context_id = v_context;
    END IF;
    p_result := 0;
EXCEPTION WHEN foreign_key_violation THEN
    p_result := 3;
END;
$$;

-- Copies a form: a new form "<name> (kopie)" with a new context holding the same questions and
-- settings, and the same translations.
CREATE OR REPLACE FUNCTION xam_forms.formclone(p_form_id numeric, OUT p_result numeric, OUT p_newform_id numeric)
LANGUAGE plpgsql AS $$
DECLARE
    v_form    xam_form%ROWTYPE;
    v_context numeric;
BEGIN
    SELECT * INTO v_form FROM xam_form f WHERE f.form_id = p_form_id;
    IF NOT FOUND THEN
        p_result := 1;
        RETURN;
    END IF;
    INSERT INTO xam_context (contexttype_id, context_name)
    VALUES ((SELECT c.contexttype_id FROM xam_context c WHERE c.context_id = v_form.context_id), v_form.form_name)
    RETURNING context_id INTO v_context;
    INSERT INTO xam_context_question (context_id, question_id, displaytype_id, display_order, dashboard_order,
        set_id, set_order, mandatory, multiple, default_value, tag_id, rights_view, rights_create, rights_edit)
    SELECT v_context, cq.question_id, cq.displaytype_id, cq.display_order, cq.dashboard_order,
        cq.set_id, cq.set_order, cq.mandatory, cq.multiple, cq.default_value, cq.tag_id,
        cq.rights_view, cq.rights_create, cq.rights_edit
    FROM xam_context_question cq WHERE cq.context_id = v_form.context_id;
    INSERT INTO xam_form (context_id, form_name, form_description, form_ismultiple, lib_domain_id, lib_organisation)
    VALUES (v_context, left(v_form.form_name || ' (kopie)', 256), v_form.form_description,
            v_form.form_ismultiple, v_form.lib_domain_id, v_form.lib_organisation)
    RETURNING form_id INTO p_newform_id;
    INSERT INTO xam_form_lang (form_id, lang, form_name, form_description)
    SELECT p_newform_id, l.lang, l.form_name, l.form_description FROM xam_form_lang l WHERE l.form_id = p_form_id;
    p_result := 0;
END;
$$;

-- Stores the name and description of a form in one language (XAM_FORM_LANG); returns P_RESULT.
CREATE OR REPLACE FUNCTION xam_forms.form_savelang(p_form_id numeric, p_lang text, p_form_name text,
                                                   p_form_description text)
RETURNS numeric
LANGUAGE plpgsql AS $$
DECLARE
    v_name text := nullif(trim(p_form_name), '');
BEGIN
    IF v_name IS NULL OR nullif(p_lang, '') IS NULL
       OR NOT EXISTS (SELECT 1 FROM xam_form f WHERE f.form_id = p_form_id) THEN
        RETURN 1;
    END IF;
    IF length(v_name) > 256 OR length(p_form_description) > 4000 OR length(p_lang) > 10 THEN
        RETURN 2;
    END IF;
    INSERT INTO xam_form_lang (form_id, lang, form_name, form_description)
    VALUES (p_form_id, p_lang, v_name, nullif(p_form_description, ''))
    ON CONFLICT (form_id, lang) DO UPDATE
        SET form_name = excluded.form_name, form_description = excluded.form_description;
    RETURN 0;
END;
$$;
