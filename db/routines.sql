-- Routines without a package (public schema).

-- The XAM role the current user's subject (P_CURR_SUBJECT_ID) has towards a subject: the role of
-- their XAM_SUBJECT_ROLE link, else the default XAM role (XAM_ROLES.IS_DEFAULT = 1).
CREATE OR REPLACE FUNCTION xam_get_role_id(p_curr_subject_id numeric, p_subject_id numeric)
RETURNS numeric
LANGUAGE sql STABLE AS $$
    SELECT coalesce(
        (SELECT sr.role_id FROM xam_subject_role sr
         WHERE sr.subject_id = p_curr_subject_id AND sr.related_subject_id = p_subject_id),
        (SELECT min(r.role_id) FROM xam_roles r WHERE r.is_default = 1))
$$;

-- == objects and the questionnaire engine ==

-- The open follow-up tasks an intake gave (see XAM_RULES.EVALUATE): of subject p_subject_id, for
-- the user's subject p_curr_subject_id (or anyone), in sequence p_sequence_id when given.
CREATE OR REPLACE FUNCTION xam_get_tasks(p_subject_id numeric, p_curr_subject_id numeric,
                                         p_sequence_id numeric, p_intake_id numeric)
RETURNS TABLE (task_id numeric, form_id numeric, label varchar)
LANGUAGE sql STABLE AS $$
    SELECT t.task_id, t.form_id, t.label
    FROM xam_task t
    WHERE t.intake_id = p_intake_id
      AND t.done_date IS NULL
      AND (p_subject_id IS NULL OR t.subject_id = p_subject_id)
      AND (t.owner_id IS NULL OR p_curr_subject_id IS NULL OR t.owner_id = p_curr_subject_id)
      AND (p_sequence_id IS NULL OR t.sequence_id = p_sequence_id)
    ORDER BY t.task_id
$$;

-- The text of a DynamicLabel question: a grid template (see XAM_GRID) about the subject, its
-- references [{SUBJECT_ID};question] filled with the subject's last answers. p_task_id unused.
CREATE OR REPLACE FUNCTION xam_getdynamiclabel(p_text text, p_subject_id numeric, p_task_id numeric)
RETURNS text
LANGUAGE sql STABLE AS $$
    SELECT xam_grid.get_answer_by_grid(replace(p_text, '{SUBJECT_ID}', coalesce(p_subject_id::text, '')),
                                       NULL, NULL, ', ', 'dd-mm-yyyy')
$$;

-- The field name of a question in the office report template p_template (the report of that
-- name): its report rule's label, made (report and rule) when missing: the question's tag in a
-- context, else 'VRAAG<id>'. Null for an unknown question.
CREATE OR REPLACE FUNCTION xam_report_get_tag(p_question_id numeric, p_template text, OUT p_result text)
LANGUAGE plpgsql AS $$
DECLARE
    l_report_id numeric;
BEGIN
    IF NOT EXISTS (SELECT 1 FROM xam_question q WHERE q.question_id = p_question_id) OR coalesce(p_template, '') = '' THEN
        RETURN;
    END IF;
    SELECT max(r.report_id) INTO l_report_id FROM xam_report r WHERE r.report_name = p_template;
    IF l_report_id IS NULL THEN
        INSERT INTO xam_report (report_name) VALUES (p_template) RETURNING report_id INTO l_report_id;
    END IF;
    SELECT min(rr.reportrule_label) INTO p_result FROM xam_reportrule rr
    WHERE rr.report_id = l_report_id AND rr.question_id = p_question_id;
    IF p_result IS NULL THEN
        p_result := coalesce((SELECT min(t.tag) FROM xam_context_question cq JOIN xam_tag t ON t.tag_id = cq.tag_id
                              WHERE cq.question_id = p_question_id), 'VRAAG' || p_question_id);
        INSERT INTO xam_reportrule (report_id, question_id, reportrule_label)
        VALUES (l_report_id, p_question_id, p_result);
    END IF;
END;
$$;

-- == XAM code lists (XAMSettings) ==
-- P_RESULT as XAMSettings shows it: 0 saved, 1 error (empty name, no such row), 2 a value too
-- long for its column, 3 code in use (the name is taken, or rows still refer to the row deleted).

CREATE OR REPLACE FUNCTION xam_keywordadd(p_name text, p_description text, OUT p_result numeric)
LANGUAGE plpgsql AS $$
BEGIN
    IF coalesce(trim(p_name), '') = '' THEN p_result := 1;
    ELSIF length(p_name) > 256 OR length(p_description) > 4000 THEN p_result := 2;
    ELSIF EXISTS (SELECT 1 FROM xam_keyword k WHERE upper(k.keyword_name) = upper(trim(p_name))) THEN p_result := 3;
    ELSE
        INSERT INTO xam_keyword (keyword_name, keyword_description) VALUES (trim(p_name), p_description);
        p_result := 0;
    END IF;
END $$;

CREATE OR REPLACE FUNCTION xam_keywordmodify(p_id numeric, p_name text, p_description text, OUT p_result numeric)
LANGUAGE plpgsql AS $$
BEGIN
    IF coalesce(trim(p_name), '') = '' THEN p_result := 1;
    ELSIF length(p_name) > 256 OR length(p_description) > 4000 THEN p_result := 2;
    ELSIF EXISTS (SELECT 1 FROM xam_keyword k
                  WHERE upper(k.keyword_name) = upper(trim(p_name)) AND k.keyword_id <> p_id) THEN p_result := 3;
    ELSE
        UPDATE xam_keyword SET keyword_name = trim(p_name), keyword_description = p_description
        WHERE keyword_id = p_id;
        p_result := CASE WHEN FOUND THEN 0 ELSE 1 END;
    END IF;
END $$;

-- A keyword still attached to questions stays.
CREATE OR REPLACE FUNCTION xam_keyworddelete(p_id numeric, OUT p_result numeric)
LANGUAGE plpgsql AS $$
BEGIN
    IF EXISTS (SELECT 1 FROM xam_question_keyword qk WHERE qk.keyword_id = p_id) THEN p_result := 3;
    ELSE
        DELETE FROM xam_keyword WHERE keyword_id = p_id;
        p_result := CASE WHEN FOUND THEN 0 ELSE 1 END;
    END IF;
END $$;

CREATE OR REPLACE FUNCTION xam_questiontypeadd(p_name text, p_description text, p_hasanswers numeric,
                                               OUT p_result numeric)
LANGUAGE plpgsql AS $$
BEGIN
    IF coalesce(trim(p_name), '') = '' THEN p_result := 1;
    ELSIF length(trim(p_name)) > 60 OR length(p_description) > 256 THEN p_result := 2;
    ELSIF EXISTS (SELECT 1 FROM xam_questiontype t WHERE t.questiontype_name = trim(p_name)) THEN p_result := 3;
    ELSE
        INSERT INTO xam_questiontype (questiontype_name, questiontype_description, questiontype_hasanswers)
        VALUES (trim(p_name), p_description, coalesce(p_hasanswers, 0));
        p_result := 0;
    END IF;
END $$;

CREATE OR REPLACE FUNCTION xam_questiontypemodify(p_id numeric, p_name text, p_description text,
                                                  p_hasanswers numeric, OUT p_result numeric)
LANGUAGE plpgsql AS $$
BEGIN
    IF coalesce(trim(p_name), '') = '' THEN p_result := 1;
    ELSIF length(trim(p_name)) > 60 OR length(p_description) > 256 THEN p_result := 2;
    ELSIF EXISTS (SELECT 1 FROM xam_questiontype t
                  WHERE t.questiontype_name = trim(p_name) AND t.questiontype_id <> p_id) THEN p_result := 3;
    ELSE
        UPDATE xam_questiontype
        SET questiontype_name = trim(p_name), questiontype_description = p_description,
            questiontype_hasanswers = coalesce(p_hasanswers, 0)
        WHERE questiontype_id = p_id;
        p_result := CASE WHEN FOUND THEN 0 ELSE 1 END;
    END IF;
END $$;

-- A type that questions or display types still have stays.
CREATE OR REPLACE FUNCTION xam_questiontypedelete(p_id numeric, OUT p_result numeric)
LANGUAGE plpgsql AS $$
BEGIN
    IF EXISTS (SELECT 1 FROM xam_question q WHERE q.questiontype_id = p_id)
       OR EXISTS (SELECT 1 FROM xam_displaytype d WHERE d.questiontype_id = p_id) THEN p_result := 3;
    ELSE
        DELETE FROM xam_questiontype WHERE questiontype_id = p_id;
        p_result := CASE WHEN FOUND THEN 0 ELSE 1 END;
    END IF;
END $$;

CREATE OR REPLACE FUNCTION xam_conditionadd(p_name text, p_description text, p_hassecondinput numeric,
                                            OUT p_result numeric)
LANGUAGE plpgsql AS $$
BEGIN
    IF coalesce(trim(p_name), '') = '' THEN p_result := 1;
    ELSIF length(trim(p_name)) > 30 OR length(p_description) > 256 THEN p_result := 2;
    ELSIF EXISTS (SELECT 1 FROM xam_condition c WHERE c.condition_name = trim(p_name)) THEN p_result := 3;
    ELSE
        INSERT INTO xam_condition (condition_name, condition_description, condition_hassecondinput)
        VALUES (trim(p_name), p_description, coalesce(p_hassecondinput, 0));
        p_result := 0;
    END IF;
END $$;

CREATE OR REPLACE FUNCTION xam_conditionmodify(p_id numeric, p_name text, p_description text,
                                               p_hassecondinput numeric, OUT p_result numeric)
LANGUAGE plpgsql AS $$
BEGIN
    IF coalesce(trim(p_name), '') = '' THEN p_result := 1;
    ELSIF length(trim(p_name)) > 30 OR length(p_description) > 256 THEN p_result := 2;
    ELSIF EXISTS (SELECT 1 FROM xam_condition c
                  WHERE c.condition_name = trim(p_name) AND c.condition_id <> p_id) THEN p_result := 3;
    ELSE
        UPDATE xam_condition
        SET condition_name = trim(p_name), condition_description = p_description,
            condition_hassecondinput = coalesce(p_hassecondinput, 0)
        WHERE condition_id = p_id;
        p_result := CASE WHEN FOUND THEN 0 ELSE 1 END;
    END IF;
END $$;

-- A condition that filter rows still use stays.
CREATE OR REPLACE FUNCTION xam_conditiondelete(p_id numeric, OUT p_result numeric)
LANGUAGE plpgsql AS $$
BEGIN
    IF EXISTS (SELECT 1 FROM xam_filter_score f WHERE f.condition_id = p_id) THEN p_result := 3;
    ELSE
        DELETE FROM xam_condition WHERE condition_id = p_id;
        p_result := CASE WHEN FOUND THEN 0 ELSE 1 END;
    END IF;
END $$;

-- A display type of a question type: name, code, description, type, multiselect, line break,
-- maximum length, validation format, rows and columns.
CREATE OR REPLACE FUNCTION xam_displaytypeadd(
    p_name text, p_code text, p_description text, p_questiontype_id numeric, p_multiselect numeric,
    p_linebreak numeric, p_maxlength numeric, p_format text, p_rows numeric, p_cols numeric,
    OUT p_result numeric)
LANGUAGE plpgsql AS $$
BEGIN
    IF coalesce(trim(p_name), '') = ''
       OR NOT EXISTS (SELECT 1 FROM xam_questiontype t WHERE t.questiontype_id = p_questiontype_id) THEN
        p_result := 1;
    ELSIF length(p_name) > 256 OR length(p_code) > 60 OR length(p_description) > 256 OR length(p_format) > 256 THEN
        p_result := 2;
    ELSE
        INSERT INTO xam_displaytype (displaytype_name, displaytype_code, displaytype_description, questiontype_id,
                                     displaytype_multiselect, displaytype_linebreak, displaytype_maxlength,
                                     displaytype_format, displaytype_rows, displaytype_cols)
        VALUES (trim(p_name), p_code, p_description, p_questiontype_id, coalesce(p_multiselect, 0),
                coalesce(p_linebreak, 0), p_maxlength, nullif(p_format, ''), p_rows, p_cols);
        p_result := 0;
    END IF;
END $$;

CREATE OR REPLACE FUNCTION xam_displaytypemodify(
    p_id numeric, p_name text, p_code text, p_description text, p_questiontype_id numeric,
    p_multiselect numeric, p_linebreak numeric, p_maxlength numeric, p_format text, p_rows numeric,
    p_cols numeric, OUT p_result numeric)
LANGUAGE plpgsql AS $$
BEGIN
    IF coalesce(trim(p_name), '') = ''
       OR NOT EXISTS (SELECT 1 FROM xam_questiontype t WHERE t.questiontype_id = p_questiontype_id) THEN
        p_result := 1;
    ELSIF length(p_name) > 256 OR length(p_code) > 60 OR length(p_description) > 256 OR length(p_format) > 256 THEN
        p_result := 2;
    ELSE
        UPDATE xam_displaytype
        SET displaytype_name = trim(p_name), displaytype_code = p_code, displaytype_description = p_description,
            questiontype_id = p_questiontype_id, displaytype_multiselect = coalesce(p_multiselect, 0),
            displaytype_linebreak = coalesce(p_linebreak, 0), displaytype_maxlength = p_maxlength,
            displaytype_format = nullif(p_format, ''), displaytype_rows = p_rows, displaytype_cols = p_cols
        WHERE displaytype_id = p_id;
        p_result := CASE WHEN FOUND THEN 0 ELSE 1 END;
    END IF;
END $$;

-- A display type that questions on forms, models or templates still show with stays.
CREATE OR REPLACE FUNCTION xam_displaytypedelete(p_id numeric, OUT p_result numeric)
LANGUAGE plpgsql AS $$
BEGIN
    IF EXISTS (SELECT 1 FROM xam_context_question c WHERE c.displaytype_id = p_id)
       OR EXISTS (SELECT 1 FROM xam_form_template_question t WHERE t.displaytype_id = p_id) THEN p_result := 3;
    ELSE
        DELETE FROM xam_displaytype WHERE displaytype_id = p_id;
        p_result := CASE WHEN FOUND THEN 0 ELSE 1 END;
    END IF;
END $$;

-- Library domains belong to an organisation (XAM_ORGANISATION); only its own can change.
CREATE OR REPLACE FUNCTION xam_lib_domainadd(p_name text, p_organisation text, OUT p_result numeric)
LANGUAGE plpgsql AS $$
BEGIN
    IF coalesce(trim(p_name), '') = '' THEN p_result := 1;
    ELSIF length(p_name) > 256 OR length(p_organisation) > 256 THEN p_result := 2;
    ELSIF EXISTS (SELECT 1 FROM xam_lib_domain d WHERE upper(d.lib_domain_name) = upper(trim(p_name))
                  AND d.lib_organisation IS NOT DISTINCT FROM p_organisation) THEN p_result := 3;
    ELSE
        INSERT INTO xam_lib_domain (lib_domain_name, lib_organisation) VALUES (trim(p_name), p_organisation);
        p_result := 0;
    END IF;
END $$;

CREATE OR REPLACE FUNCTION xam_lib_domainmodify(p_id numeric, p_name text, p_organisation text,
                                                OUT p_result numeric)
LANGUAGE plpgsql AS $$
BEGIN
    IF coalesce(trim(p_name), '') = '' THEN p_result := 1;
    ELSIF length(p_name) > 256 THEN p_result := 2;
    ELSIF EXISTS (SELECT 1 FROM xam_lib_domain d WHERE upper(d.lib_domain_name) = upper(trim(p_name))
                  AND d.lib_organisation IS NOT DISTINCT FROM p_organisation AND d.lib_domain_id <> p_id) THEN
        p_result := 3;
    ELSE
        UPDATE xam_lib_domain SET lib_domain_name = trim(p_name)
        WHERE lib_domain_id = p_id AND lib_organisation IS NOT DISTINCT FROM p_organisation;
        p_result := CASE WHEN FOUND THEN 0 ELSE 1 END;
    END IF;
END $$;

-- A domain that questions or forms still belong to stays.
CREATE OR REPLACE FUNCTION xam_lib_domaindelete(p_id numeric, p_organisation text, OUT p_result numeric)
LANGUAGE plpgsql AS $$
BEGIN
    IF EXISTS (SELECT 1 FROM xam_question q WHERE q.lib_domain_id = p_id)
       OR EXISTS (SELECT 1 FROM xam_form f WHERE f.lib_domain_id = p_id) THEN p_result := 3;
    ELSE
        DELETE FROM xam_lib_domain WHERE lib_domain_id = p_id AND lib_organisation IS NOT DISTINCT FROM p_organisation;
        p_result := CASE WHEN FOUND THEN 0 ELSE 1 END;
    END IF;
END $$;

-- == questionnaires and form templates ==
-- The elements of a separated list as rows (COLUMN_VALUE, in list order; an empty element is
-- null); a null list gives no rows.
CREATE OR REPLACE FUNCTION split(p_list text, p_separator text)
RETURNS TABLE (column_value text)
LANGUAGE sql IMMUTABLE AS $$
    SELECT nullif(e, '') FROM unnest(string_to_array(p_list, p_separator)) WITH ORDINALITY AS u(e, n) ORDER BY n
$$;

-- P_RESULT of the template routines: 0 ok, 1 error (name empty, no such template), 2 value too long.

-- Creates a form template; its id comes back in P_NEW_ID.
CREATE OR REPLACE FUNCTION xam_form_templateadd(p_form_template_name text, p_form_template_description text,
                                                OUT p_result numeric, OUT p_new_id numeric)
LANGUAGE plpgsql AS $$
DECLARE
    v_name text := nullif(trim(p_form_template_name), '');
BEGIN
    IF v_name IS NULL THEN
        p_result := 1;
    ELSIF length(v_name) > 256 OR length(p_form_template_description) > 4000 THEN
        p_result := 2;
    ELSE
        INSERT INTO xam_form_template (form_template_name, form_template_description)
        VALUES (v_name, nullif(p_form_template_description, ''))
        RETURNING form_template_id INTO p_new_id;
        p_result := 0;
    END IF;
END;
$$;

-- Renames a form template. A template is not repeatable itself: P_ISMULTIPLE is taken and left.
CREATE OR REPLACE FUNCTION xam_form_templatemodify(p_form_template_id numeric, p_form_template_name text,
                                                   p_form_template_description text, p_ismultiple numeric,
                                                   OUT p_result numeric)
LANGUAGE plpgsql AS $$
DECLARE
    v_name text := nullif(trim(p_form_template_name), '');
BEGIN
    IF v_name IS NULL THEN
        p_result := 1;
    ELSIF length(v_name) > 256 OR length(p_form_template_description) > 4000 THEN
        p_result := 2;
    ELSE
        UPDATE xam_form_template t
        SET form_template_name = v_name, form_template_description = nullif(p_form_template_description, '')
        WHERE t.form_template_id = p_form_template_id;
        p_result := CASE WHEN FOUND THEN 0 ELSE 1 END;
    END IF;
END;
$$;

-- Deletes a form template with its questions (forms keep what was imported from it).
CREATE OR REPLACE FUNCTION xam_form_templatedelete(p_form_template_id numeric, OUT p_result numeric)
LANGUAGE plpgsql AS $$
BEGIN
    DELETE FROM xam_form_template t WHERE t.form_template_id = p_form_template_id;
    p_result := CASE WHEN FOUND THEN 0 ELSE 1 END;
END;
$$;

-- Adds a question to a form template: at the end, or into the set P_SET_ID of the template (after
-- its last member), with the first display type of its type when none is given. The members of a
-- set question come along. A question already in the template stays as it is.
CREATE OR REPLACE FUNCTION xam_template_question_attach(p_form_template_id numeric, p_question_id numeric,
                                                        p_displaytype_id numeric, p_set_id numeric)
RETURNS void
LANGUAGE plpgsql AS $$
DECLARE
    v_order     numeric;
    v_set_order numeric;
BEGIN
    IF EXISTS (SELECT 1 FROM xam_form_template_question tq
               WHERE tq.form_template_id = p_form_template_id AND tq.question_id = p_question_id) THEN
        RETURN;
    END IF;
    IF p_set_id IS NOT NULL THEN
        SELECT tq.display_order INTO v_order FROM xam_form_template_question tq
        WHERE tq.form_template_id = p_form_template_id AND tq.question_id = p_set_id;
        SELECT coalesce(max(tq.set_order), 0) + 1 INTO v_set_order FROM xam_form_template_question tq
        WHERE tq.form_template_id = p_form_template_id AND tq.set_id = p_set_id;
    END IF;
    IF v_order IS NULL THEN
        SELECT coalesce(max(tq.display_order), 0) + 1 INTO v_order FROM xam_form_template_question tq
        WHERE tq.form_template_id = p_form_template_id;
        v_set_order := NULL;
    END IF;
    INSERT INTO xam_form_template_question (form_template_id, question_id, displaytype_id, display_order, set_id, set_order)
    SELECT p_form_template_id, q.question_id,
           coalesce(p_displaytype_id, (SELECT min(d.displaytype_id) FROM xam_displaytype d
                                       WHERE d.questiontype_id = q.questiontype_id)),
           v_order, CASE WHEN v_set_order IS NOT NULL THEN p_set_id END, v_set_order
    FROM xam_question q WHERE q.question_id = p_question_id;
    INSERT INTO xam_form_template_question (form_template_id, question_id, displaytype_id, display_order, set_id, set_order)
    SELECT p_form_template_id, m.question_id,
           (SELECT min(d.displaytype_id) FROM xam_displaytype d WHERE d.questiontype_id = m.questiontype_id),
           v_order, p_question_id, m.set_order
    FROM xam_question m
    WHERE m.set_id = p_question_id
      AND NOT EXISTS (SELECT 1 FROM xam_form_template_question tq
                      WHERE tq.form_template_id = p_form_template_id AND tq.question_id = m.question_id);
END;
$$;

-- Copies the questions of a form template into a form, right after question P_QUESTION_ID of the
-- form (at the end when it is empty or not in the form), in the template's order; questions the
-- form has already are skipped. P_RESULT 0 ok, 1 no such form or template; P_NUMQUESTIONS = the
-- number of questions added.
CREATE OR REPLACE FUNCTION xam_form_import_template(p_form_id numeric, p_question_id numeric,
                                                    p_form_template_id numeric,
                                                    OUT p_result numeric, OUT p_numquestions numeric)
LANGUAGE plpgsql AS $$
DECLARE
    v_context numeric;
    v_after   numeric;
    v_new     numeric;
    v_members numeric;
BEGIN
    p_numquestions := 0;
    SELECT f.context_id INTO v_context FROM xam_form f WHERE f.form_id = p_form_id;
    IF v_context IS NULL OR NOT EXISTS (SELECT 1 FROM xam_form_template t WHERE t.form_template_id = p_form_template_id) THEN
        p_result := 1;
        RETURN;
    END IF;
    SELECT cq.display_order INTO v_after FROM xam_context_question cq
    WHERE cq.context_id = v_context AND cq.question_id = p_question_id;
    IF v_after IS NULL THEN
        SELECT coalesce(max(cq.display_order), 0) INTO v_after FROM xam_context_question cq WHERE cq.context_id = v_context;
    END IF;

    SELECT count(*) INTO v_new FROM xam_form_template_question tq
    WHERE tq.form_template_id = p_form_template_id AND tq.set_id IS NULL
      AND NOT EXISTS (SELECT 1 FROM xam_context_question cq
                      WHERE cq.context_id = v_context AND cq.question_id = tq.question_id);
    UPDATE xam_context_question cq SET display_order = cq.display_order + v_new
    WHERE cq.context_id = v_context AND cq.display_order > v_after;
    INSERT INTO xam_context_question (context_id, question_id, displaytype_id, display_order, mandatory)
    SELECT v_context, tq.question_id, tq.displaytype_id,
           v_after + row_number() OVER (ORDER BY tq.display_order, tq.question_id), 0
    FROM xam_form_template_question tq
    WHERE tq.form_template_id = p_form_template_id AND tq.set_id IS NULL
      AND NOT EXISTS (SELECT 1 FROM xam_context_question cq
                      WHERE cq.context_id = v_context AND cq.question_id = tq.question_id);
    -- set members go with their set, wherever it stands in the form
    INSERT INTO xam_context_question (context_id, question_id, displaytype_id, display_order, set_id, set_order, mandatory)
    SELECT v_context, tq.question_id, tq.displaytype_id, s.display_order, tq.set_id, tq.set_order, 0
    FROM xam_form_template_question tq
    JOIN xam_context_question s ON s.context_id = v_context AND s.question_id = tq.set_id
    WHERE tq.form_template_id = p_form_template_id
      AND NOT EXISTS (SELECT 1 FROM xam_context_question cq
                      WHERE cq.context_id = v_context AND cq.question_id = tq.question_id);
    GET DIAGNOSTICS v_members = ROW_COUNT;
    p_numquestions := v_new + v_members;
    p_result := 0;
END;
$$;

-- == target groups and their tasks ==
-- P_RESULT as XAMTargetgroupAdd/Edit/Delete show it: 0 saved, 1 error (empty name, no such
-- group), 2 a value too long, 3 in use (the name is another group's, or the group deleted still
-- has members or forms).

CREATE OR REPLACE FUNCTION xam_targetgroupadd(p_name text, p_description text, OUT p_targetgroup_id numeric,
                                              OUT p_result numeric)
LANGUAGE plpgsql AS $$
BEGIN
    IF coalesce(trim(p_name), '') = '' THEN p_result := 1;
    ELSIF length(trim(p_name)) > 256 OR length(p_description) > 4000 THEN p_result := 2;
    ELSIF EXISTS (SELECT 1 FROM xam_targetgroup g WHERE upper(g.targetgroup_name) = upper(trim(p_name))) THEN
        p_result := 3;
    ELSE
        INSERT INTO xam_targetgroup (targetgroup_name, targetgroup_description) VALUES (trim(p_name), p_description)
        RETURNING targetgroup_id INTO p_targetgroup_id;
        p_result := 0;
    END IF;
END $$;

CREATE OR REPLACE FUNCTION xam_targetgroupmodify(p_targetgroup_id numeric, p_name text, p_description text,
                                                 OUT p_result numeric)
LANGUAGE plpgsql AS $$
BEGIN
    IF coalesce(trim(p_name), '') = '' THEN p_result := 1;
    ELSIF length(trim(p_name)) > 256 OR length(p_description) > 4000 THEN p_result := 2;
    ELSIF EXISTS (SELECT 1 FROM xam_targetgroup g
                  WHERE upper(g.targetgroup_name) = upper(trim(p_name)) AND g.targetgroup_id <> p_targetgroup_id) THEN
        p_result := 3;
    ELSE
        UPDATE xam_targetgroup SET targetgroup_name = trim(p_name), targetgroup_description = p_description
        WHERE targetgroup_id = p_targetgroup_id;
        p_result := CASE WHEN FOUND THEN 0 ELSE 1 END;
    END IF;
END $$;

CREATE OR REPLACE FUNCTION xam_targetgroupdelete(p_targetgroup_id numeric, OUT p_result numeric)
LANGUAGE plpgsql AS $$
BEGIN
    IF EXISTS (SELECT 1 FROM xam_subject_targetgroup st WHERE st.targetgroup_id = p_targetgroup_id)
       OR EXISTS (SELECT 1 FROM xam_form_targetgroup ft WHERE ft.targetgroup_id = p_targetgroup_id) THEN
        p_result := 3;
    ELSE
        DELETE FROM xam_targetgroup WHERE targetgroup_id = p_targetgroup_id;
        p_result := CASE WHEN FOUND THEN 0 ELSE 1 END;
    END IF;
END $$;

-- A task run for a target group: a sequence p_name (from p_start to p_end) whose one job fills in
-- form p_form_id (job parameters FORM_ID and TASK_LABEL, its rule starts nothing by itself), and
-- for every member of the group an open task of that form (handler 0: filled in through
-- XAMIntakeNew/XAMIntakeShow), active from p_start, expiring at p_end; XAM_REPORT_TASK reports the run.
-- p_notify: nothing here sends mail. P_RESULT 0 ok, 1 no such group or form, no name, or the end
-- before the start, 2 a value too long.
CREATE OR REPLACE FUNCTION xam_targetgroup_createtask(p_targetgroup_id numeric, p_name text, p_description text,
                                                      p_form_id numeric, p_start date, p_end date, p_notify text,
                                                      OUT p_sequence_id numeric, OUT p_result numeric)
LANGUAGE plpgsql AS $$
DECLARE
    l_jobdef_id numeric;
    l_rule_id   numeric;
BEGIN
    IF coalesce(trim(p_name), '') = '' OR p_end < p_start
       OR NOT EXISTS (SELECT 1 FROM xam_targetgroup g WHERE g.targetgroup_id = p_targetgroup_id)
       OR NOT EXISTS (SELECT 1 FROM xam_form f WHERE f.form_id = p_form_id) THEN
        p_result := 1;
        RETURN;
    ELSIF length(trim(p_name)) > 256 OR length(p_description) > 4000 THEN
        p_result := 2;
        RETURN;
    END IF;
    INSERT INTO xam_sequence (sequence_name, start_date, end_date) VALUES (trim(p_name), p_start, p_end)
    RETURNING sequence_id INTO p_sequence_id;
    INSERT INTO xam_jobdef (sequence_id, job_name, job_action, job_type)
    VALUES (p_sequence_id, trim(p_name), 'XAMIntakeShow', 'FORM') RETURNING jobdef_id INTO l_jobdef_id;
    INSERT INTO xam_job_param (jobdef_id, param_name, param_data, param_order)
    VALUES (l_jobdef_id, 'FORM_ID', p_form_id::text, 1), (l_jobdef_id, 'TASK_LABEL', trim(p_name), 2);
    INSERT INTO xam_rule (sequence_id, jobdef_id, is_init) VALUES (p_sequence_id, l_jobdef_id, 1)
    RETURNING rule_id INTO l_rule_id;
    INSERT INTO xam_task (sequence_id, rule_id, jobdef_id, subject_id, owner_id, handler_id, form_id, label,
                          description, active_date, expire_date)
    SELECT p_sequence_id, l_rule_id, l_jobdef_id, st.subject_id, st.subject_id, 0, p_form_id, trim(p_name),
           p_description, p_start, p_end
    FROM xam_subject_targetgroup st WHERE st.targetgroup_id = p_targetgroup_id;
    INSERT INTO xam_report_task_run (sequence_id, sequence_name, rule_id, jobdef_id, start_date, end_date)
    VALUES (p_sequence_id, trim(p_name), l_rule_id, l_jobdef_id, p_start, p_end);
    p_result := 0;
END $$;

-- == filters and matching ==
-- A filter (match profile) weighs the answers of subjects: each XAM_FILTER_SCORE row gives SCORE
-- to a subject whose last answer to QUESTION_ID is option ANSWER_ID (condition '<>': is not), or,
-- for a question without options, stands to PRIMARY_ANSWER as CONDITION_ID says ('between':
-- from PRIMARY_ANSWER to SECONDARY_ANSWER). A question earns the highest score of its rows that
-- hold, a multiple choice question the sum; the filter's maximum is counted the same way.
-- P_RESULT as the filter dialogs show it: 0 saved, 1 error (empty name, no such filter, form or
-- intake to start from), 2 a value too long (XAMFilterEdit: any error, "filter not saved").

CREATE OR REPLACE FUNCTION xam_filteradd(p_filter_name text, p_description text,
                                         OUT p_result numeric, OUT p_new_id numeric)
LANGUAGE plpgsql AS $$
BEGIN
    IF coalesce(trim(p_filter_name), '') = '' THEN
        p_result := 1;
    ELSIF length(trim(p_filter_name)) > 256 OR length(p_description) > 4000 THEN
        p_result := 2;
    ELSE
        INSERT INTO xam_filter (filter_name, filter_description)
        VALUES (trim(p_filter_name), nullif(p_description, ''))
        RETURNING filter_id INTO p_new_id;
        p_result := 0;
    END IF;
END $$;

CREATE OR REPLACE FUNCTION xam_filtermodify(p_filter_id numeric, p_filter_name text, p_description text,
                                            OUT p_result numeric)
LANGUAGE plpgsql AS $$
BEGIN
    p_result := 2;
    IF coalesce(trim(p_filter_name), '') <> '' AND length(trim(p_filter_name)) <= 256
       AND coalesce(length(p_description), 0) <= 4000 THEN
        UPDATE xam_filter f SET filter_name = trim(p_filter_name), filter_description = nullif(p_description, '')
        WHERE f.filter_id = p_filter_id;
        p_result := CASE WHEN FOUND THEN 0 ELSE 2 END;
    END IF;
END $$;

-- Deletes a filter with its score rows (XAMFilterDelete lists them); 1 when there is no such filter.
CREATE OR REPLACE FUNCTION xam_filterdelete(p_filter_id numeric, OUT p_result numeric)
LANGUAGE plpgsql AS $$
BEGIN
    DELETE FROM xam_filter f WHERE f.filter_id = p_filter_id;
    p_result := CASE WHEN FOUND THEN 0 ELSE 1 END;
END $$;

-- Attaches a question to a filter: one row per option of a question type with options (the
-- option's text as PRIMARY_ANSWER), else one row whose value XAMFilterShow fills in; weight 0,
-- condition '='.
CREATE OR REPLACE FUNCTION xam_filter_score_add(p_filter_id numeric, p_question_id numeric)
RETURNS void
LANGUAGE sql AS $$
    INSERT INTO xam_filter_score (filter_id, question_id, condition_id, answer_id, primary_answer, score)
    SELECT f.filter_id, q.question_id,
           (SELECT min(c.condition_id) FROM xam_condition c WHERE c.condition_name = '='),
           qa.questionanswer_id, qa.questionanswer_value, 0
    FROM xam_filter f
    JOIN xam_question q ON q.question_id = p_question_id
    JOIN xam_questiontype t ON t.questiontype_id = q.questiontype_id
    LEFT JOIN xam_questionanswer qa ON qa.question_id = q.question_id AND t.questiontype_hasanswers = 1
    WHERE f.filter_id = p_filter_id
    ORDER BY qa.questionanswer_order, qa.questionanswer_id
$$;

-- Stores one row as XAMFilterShow posts it; an option row keeps its option's text.
CREATE OR REPLACE FUNCTION xam_filter_score_store(p_filter_score_id numeric, p_primary_answer text,
                                                  p_secondary_answer text, p_score numeric, p_condition_id numeric)
RETURNS void
LANGUAGE sql AS $$
    UPDATE xam_filter_score s
    SET primary_answer = CASE WHEN s.answer_id IS NULL THEN nullif(p_primary_answer, '') ELSE s.primary_answer END,
        secondary_answer = nullif(p_secondary_answer, ''), score = p_score, condition_id = p_condition_id
    WHERE s.filter_score_id = p_filter_score_id
$$;

-- A new filter with the rows of filter p_filter_id.
CREATE OR REPLACE FUNCTION xam_filter_filteradd(p_filter_name text, p_description text, p_filter_id numeric,
                                                OUT p_result numeric)
LANGUAGE plpgsql AS $$
DECLARE
    v_new numeric;
BEGIN
    p_result := 1;
    IF EXISTS (SELECT 1 FROM xam_filter f WHERE f.filter_id = p_filter_id) THEN
        SELECT a.p_result, a.p_new_id INTO p_result, v_new FROM xam_filteradd(p_filter_name, p_description) a;
        INSERT INTO xam_filter_score (filter_id, question_id, condition_id, answer_id, primary_answer,
                                      secondary_answer, score)
        SELECT v_new, s.question_id, s.condition_id, s.answer_id, s.primary_answer, s.secondary_answer, s.score
        FROM xam_filter_score s
        WHERE s.filter_id = p_filter_id AND v_new IS NOT NULL
        ORDER BY s.filter_score_id;
    END IF;
END $$;

-- A new filter with the questions of form p_form_id that take an answer (see XAM_FILTER_SCORE_ADD).
CREATE OR REPLACE FUNCTION xam_form_filteradd(p_filter_name text, p_description text, p_form_id numeric,
                                              OUT p_result numeric)
LANGUAGE plpgsql AS $$
DECLARE
    v_new numeric;
BEGIN
    p_result := 1;
    IF EXISTS (SELECT 1 FROM xam_form f WHERE f.form_id = p_form_id) THEN
        SELECT a.p_result, a.p_new_id INTO p_result, v_new FROM xam_filteradd(p_filter_name, p_description) a;
        PERFORM xam_filter_score_add(v_new, cq.question_id)
        FROM xam_form f
        JOIN xam_context_question cq ON cq.context_id = f.context_id
        JOIN xam_question q ON q.question_id = cq.question_id
        JOIN xam_questiontype t ON t.questiontype_id = q.questiontype_id
        WHERE f.form_id = p_form_id AND v_new IS NOT NULL
          AND t.questiontype_name NOT IN ('set', 'comment', 'DynamicLabel');
    END IF;
END $$;

-- A new filter with the questions intake p_intake_id answered: the answers given weigh 1 (an
-- option row when that option was chosen, else the row takes the answer as its value).
CREATE OR REPLACE FUNCTION xam_intake_filteradd(p_filter_name text, p_description text, p_intake_id numeric,
                                                OUT p_result numeric)
LANGUAGE plpgsql AS $$
DECLARE
    v_new numeric;
BEGIN
    p_result := 1;
    IF EXISTS (SELECT 1 FROM xam_intake i WHERE i.intake_id = p_intake_id) THEN
        SELECT a.p_result, a.p_new_id INTO p_result, v_new FROM xam_filteradd(p_filter_name, p_description) a;
        PERFORM xam_filter_score_add(v_new, x.question_id)
        FROM (SELECT DISTINCT a.question_id FROM xam_intake_answer a WHERE a.intake_id = p_intake_id) x
        WHERE v_new IS NOT NULL;
        UPDATE xam_filter_score s
        SET score = 1,
            primary_answer = CASE WHEN s.answer_id IS NOT NULL THEN s.primary_answer ELSE
                (SELECT coalesce(a.answer_number::text, to_char(a.answer_date, 'DD-MM-YYYY'), a.answer_text)
                 FROM xam_intake_answer a WHERE a.intake_id = p_intake_id AND a.question_id = s.question_id
                 ORDER BY a.intake_answer_id LIMIT 1) END
        WHERE s.filter_id = v_new
          AND (s.answer_id IS NULL OR EXISTS (SELECT 1 FROM xam_intake_answer a
                                              WHERE a.intake_id = p_intake_id AND a.questionanswer_id = s.answer_id));
    END IF;
END $$;

-- Whether an answer (number, date or text, compared as such; text without regard to case)
-- stands to a filter row's value(s) as its condition says (none: '=').
CREATE OR REPLACE FUNCTION xam_filter_hit(p_condition text, p_primary text, p_secondary text,
                                          p_number numeric, p_date timestamp, p_text text)
RETURNS boolean
LANGUAGE plpgsql IMMUTABLE AS $$
DECLARE
    c numeric[] := '{}';
    v text;
BEGIN
    FOREACH v IN ARRAY ARRAY[p_primary, p_secondary] LOOP
        c := c || CASE WHEN p_number IS NOT NULL THEN sign(p_number - kp_util.sanatizenumber(replace(v, ',', '.')))
                       WHEN p_date IS NOT NULL THEN sign(p_date::date - kp_util.sanatizedate(v))
                       WHEN upper(trim(p_text)) < upper(trim(v)) THEN -1
                       WHEN upper(trim(p_text)) > upper(trim(v)) THEN 1
                       WHEN upper(trim(p_text)) = upper(trim(v)) THEN 0 END;
    END LOOP;
    RETURN coalesce(CASE coalesce(p_condition, '=')
                        WHEN '<>' THEN c[1] <> 0 WHEN '<' THEN c[1] < 0 WHEN '<=' THEN c[1] <= 0
                        WHEN '>' THEN c[1] > 0 WHEN '>=' THEN c[1] >= 0
                        WHEN 'between' THEN c[1] >= 0 AND c[2] <= 0
                        ELSE c[1] = 0 END, false);
END $$;

-- Per question of filter p_filter_id: subject p_subject_id's last answer, the score it earns and
-- the most it could earn.
CREATE OR REPLACE FUNCTION xam_get_matchdetail(p_subject_id numeric, p_filter_id numeric)
RETURNS TABLE (question_id numeric, question_text varchar, question_answer text, score numeric, maxscore numeric)
LANGUAGE sql STABLE AS $$
    WITH ans AS (
        SELECT g.* FROM xam_grid.get_answers(p_subject_id::text,
                                             (SELECT string_agg(DISTINCT s.question_id::text, ',') FROM xam_filter_score s
                                              WHERE s.filter_id = p_filter_id), 'last') g),
    hit AS (
        SELECT s.question_id, coalesce(s.score, 0) AS score,
               EXISTS (SELECT 1 FROM ans a WHERE a.question_id = s.question_id)
               AND CASE WHEN s.answer_id IS NOT NULL
                        THEN EXISTS (SELECT 1 FROM ans a WHERE a.questionanswer_id = s.answer_id)
                             <> (c.condition_name IS NOT DISTINCT FROM '<>')
                        ELSE EXISTS (SELECT 1 FROM ans a WHERE a.question_id = s.question_id
                                     AND xam_filter_hit(c.condition_name, s.primary_answer, s.secondary_answer,
                                                        a.answer_number, a.answer_date, a.answer_text)) END AS hit
        FROM xam_filter_score s
        LEFT JOIN xam_condition c ON c.condition_id = s.condition_id
        WHERE s.filter_id = p_filter_id)
    SELECT q.question_id, q.question_text,
           (SELECT string_agg(xam_grid.answer_value(a.questionanswer_id, a.answer_text, a.answer_number, a.answer_date,
                                                    'dd-mm-yyyy'), ', ' ORDER BY a.questionanswer_id, a.intake_answer_id)
            FROM ans a WHERE a.question_id = q.question_id),
           CASE WHEN t.questiontype_name = 'multi_sel' THEN coalesce(sum(h.score) FILTER (WHERE h.hit), 0)
                ELSE coalesce(max(h.score) FILTER (WHERE h.hit), 0) END,
           CASE WHEN t.questiontype_name = 'multi_sel' THEN sum(h.score) ELSE max(h.score) END
    FROM hit h
    JOIN xam_question q ON q.question_id = h.question_id
    JOIN xam_questiontype t ON t.questiontype_id = q.questiontype_id
    GROUP BY q.question_id, q.question_text, t.questiontype_name
    ORDER BY q.question_id
$$;

-- The subjects who answered a question of filter p_filter_id, with their score, the filter's
-- maximum and the score as a percentage of it.
CREATE OR REPLACE FUNCTION xam_get_matches_byfilter(p_filter_id numeric)
RETURNS TABLE (subject_id numeric, filter_id numeric, score numeric, maxscore numeric, percentage numeric)
LANGUAGE sql STABLE AS $$
    SELECT x.subject_id, p_filter_id, sum(d.score), sum(d.maxscore),
           CASE WHEN sum(d.maxscore) > 0 THEN round(100 * sum(d.score) / sum(d.maxscore)) ELSE 0 END
    FROM (SELECT DISTINCT i.subject_id FROM xam_intake i
          JOIN xam_intake_answer a ON a.intake_id = i.intake_id
          JOIN xam_filter_score s ON s.question_id = a.question_id AND s.filter_id = p_filter_id) x
    CROSS JOIN LATERAL xam_get_matchdetail(x.subject_id, p_filter_id) d
    GROUP BY x.subject_id
$$;

-- The filters with a question subject p_subject_id answered, scored the same way.
CREATE OR REPLACE FUNCTION xam_get_matches_bysubject(p_subject_id numeric)
RETURNS TABLE (subject_id numeric, filter_id numeric, score numeric, maxscore numeric, percentage numeric)
LANGUAGE sql STABLE AS $$
    SELECT p_subject_id, x.filter_id, sum(d.score), sum(d.maxscore),
           CASE WHEN sum(d.maxscore) > 0 THEN round(100 * sum(d.score) / sum(d.maxscore)) ELSE 0 END
    FROM (SELECT DISTINCT s.filter_id FROM xam_intake i
          JOIN xam_intake_answer a ON a.intake_id = i.intake_id
          JOIN xam_filter_score s ON s.question_id = a.question_id
          WHERE i.subject_id = p_subject_id) x
    CROSS JOIN LATERAL xam_get_matchdetail(p_subject_id, x.filter_id) d
    GROUP BY x.filter_id
$$;

-- == reports, report templates, monitoring, flows ==

-- Adds to report p_report_id one rule per entry of p_content: entries split on p_rule_separator,
-- each '<label><p_field_separator><question id>' (e.g. 'naam|1111; naam2|2222;'); the rule text is
-- the command applied to the grid reference of the variable and the question, e.g.
-- GRID[{SUBJECT_ID};1111]. P_RESULT 0 ok, 1 no such report, 2 no entries or an entry without a
-- label or with an unknown question (nothing is stored then).
CREATE OR REPLACE FUNCTION xam_reportrule_bulkadd(p_report_id numeric, p_command text, p_variable text, p_content text,
                                                  p_rule_separator text, p_field_separator text, OUT p_result numeric)
LANGUAGE plpgsql AS $$
DECLARE
    l_rules text[] := ARRAY(SELECT btrim(e, E' \t\r\n') FROM unnest(string_to_array(p_content, p_rule_separator)) e
                            WHERE btrim(e, E' \t\r\n') <> '');
    l_rule  text;
BEGIN
    IF NOT EXISTS (SELECT 1 FROM xam_report r WHERE r.report_id = p_report_id) THEN
        p_result := 1;
        RETURN;
    END IF;
    p_result := CASE WHEN cardinality(l_rules) = 0 THEN 2 ELSE 0 END;
    FOREACH l_rule IN ARRAY l_rules LOOP
        IF trim(split_part(l_rule, p_field_separator, 1)) = ''
           OR trim(split_part(l_rule, p_field_separator, 2)) !~ '^\d+$'
           OR NOT EXISTS (SELECT 1 FROM xam_question q
                          WHERE q.question_id = trim(split_part(l_rule, p_field_separator, 2))::numeric) THEN
            p_result := 2;
        END IF;
    END LOOP;
    IF p_result = 0 THEN
        INSERT INTO xam_reportrule (report_id, question_id, reportrule_label, reportrule_text)
        SELECT p_report_id, trim(split_part(e, p_field_separator, 2))::numeric, trim(split_part(e, p_field_separator, 1)),
               concat(trim(p_command), '[', trim(p_variable), ';', trim(split_part(e, p_field_separator, 2)), ']')
        FROM unnest(l_rules) e;
    END IF;
END;
$$;

-- A rule added without its question (XAMReportRule's INSERT) takes it from its [subject;question]
-- reference, as xam_reportrule_bulkadd stores it, so that XAMReportExport finds its answers.
CREATE OR REPLACE FUNCTION xam_reportrule_question() RETURNS trigger
LANGUAGE plpgsql AS $$
BEGIN
    NEW.question_id := coalesce(NEW.question_id, substring(NEW.reportrule_text from '\[[^;\]]*;\s*(\d+)\s*\]')::numeric);
    RETURN NEW;
END;
$$;

DROP TRIGGER IF EXISTS xam_reportrule_question ON xam_reportrule;
CREATE TRIGGER xam_reportrule_question BEFORE INSERT ON xam_reportrule
    FOR EACH ROW EXECUTE FUNCTION xam_reportrule_question();

-- Stores a job of the flow editor (XAMFlowEdit) in draft sequence p_sequence_id: job p_jobdef_id
-- when the sequence has it, else a new one; its parameters p_params, entries 'name$$data$$type'
-- split on ':::' (as the editor gets them in PARAM_1..20), replace the old ones in that order. The
-- job's rules in the sequence lose their dirty mark (a new job gets one), so the rules of the jobs
-- the editor no longer sends stay marked for the delete after the save. Unknown sequence: nothing.
CREATE OR REPLACE FUNCTION xam_scratch_jobdefaddedit(p_sequence_id numeric, p_jobdef_id numeric, p_job_name text,
                                                     p_job_action text, p_job_type text, p_xpos numeric,
                                                     p_ypos numeric, p_params text)
RETURNS void
LANGUAGE plpgsql AS $fn$
DECLARE
    l_jobdef_id numeric;
BEGIN
    IF NOT EXISTS (SELECT 1 FROM xam_scratch_sequence s WHERE s.sequence_id = p_sequence_id) THEN
        RETURN;
    END IF;
    UPDATE xam_scratch_jobdef j
    SET job_name = p_job_name, job_action = p_job_action, job_type = p_job_type, jobdef_xpos = p_xpos, jobdef_ypos = p_ypos
    WHERE j.jobdef_id = p_jobdef_id AND j.sequence_id = p_sequence_id
    RETURNING j.jobdef_id INTO l_jobdef_id;
    IF l_jobdef_id IS NULL THEN
        INSERT INTO xam_scratch_jobdef (sequence_id, job_name, job_action, job_type, jobdef_xpos, jobdef_ypos)
        VALUES (p_sequence_id, p_job_name, p_job_action, p_job_type, p_xpos, p_ypos)
        RETURNING jobdef_id INTO l_jobdef_id;
    END IF;
    DELETE FROM xam_scratch_job_param p WHERE p.jobdef_id = l_jobdef_id;
    INSERT INTO xam_scratch_job_param (jobdef_id, param_name, param_data, param_type, param_order)
    SELECT l_jobdef_id, split_part(e, '$$', 1), nullif(split_part(e, '$$', 2), ''), nullif(split_part(e, '$$', 3), ''), n
    FROM unnest(string_to_array(p_params, ':::')) WITH ORDINALITY AS x(e, n)
    WHERE split_part(e, '$$', 1) <> '';
    UPDATE xam_scratch_rule r SET dirty_flag = 0 WHERE r.sequence_id = p_sequence_id AND r.jobdef_id = l_jobdef_id;
    IF NOT FOUND THEN
        INSERT INTO xam_scratch_rule (sequence_id, jobdef_id, is_default, is_init, dirty_flag)
        VALUES (p_sequence_id, l_jobdef_id, 0, 0, 0);
    END IF;
END;
$fn$;

-- == parts 003 and 005 ==

-- The domain of an e-mail address (lower case), e.g. 'acme.nl' for 'Jan <jan@Acme.nl>'.
CREATE OR REPLACE FUNCTION domain_from_email(p_email text) RETURNS text
LANGUAGE sql IMMUTABLE AS $$
    SELECT nullif(lower(substring(p_email from '@([^@>\s]+)')), '')
$$;

-- The ids of the question types whose answers json.popup formats by type.
CREATE OR REPLACE FUNCTION qtdateid() RETURNS numeric
LANGUAGE sql STABLE AS $$ SELECT t.questiontype_id FROM xam_questiontype t WHERE t.questiontype_name = 'date' $$;

CREATE OR REPLACE FUNCTION qtnumberid() RETURNS numeric
LANGUAGE sql STABLE AS $$ SELECT t.questiontype_id FROM xam_questiontype t WHERE t.questiontype_name = 'number' $$;

CREATE OR REPLACE FUNCTION qttextid() RETURNS numeric
LANGUAGE sql STABLE AS $$ SELECT t.questiontype_id FROM xam_questiontype t WHERE t.questiontype_name = 'text' $$;

CREATE OR REPLACE FUNCTION qtsingleselquery() RETURNS numeric
LANGUAGE sql STABLE AS $$ SELECT t.questiontype_id FROM xam_questiontype t WHERE t.questiontype_name = 'single_sel_q' $$;
