-- Package XAM_INSTANCES: instances (an organisation, an activity, ...) of a context and the
-- answers tagged in it.
CREATE SCHEMA IF NOT EXISTS xam_instances;

-- The instance and its ancestors (through PARENT_ID), LEVEL 1 being the instance itself.
CREATE OR REPLACE FUNCTION xam_instances.get_instance_path_as_table(p_instance_id numeric)
RETURNS TABLE(instance_id numeric, context_id numeric, parent_id numeric, level numeric)
LANGUAGE sql STABLE AS $$
    WITH RECURSIVE t AS (
        SELECT i.instance_id, i.context_id, i.parent_id, 1::numeric AS level
        FROM xam_instance i WHERE i.instance_id = p_instance_id
        UNION ALL
        SELECT i.instance_id, i.context_id, i.parent_id, t.level + 1
        FROM xam_instance i JOIN t ON i.instance_id = t.parent_id
        WHERE t.level < 100)
    SELECT * FROM t
$$;

-- The actual answer of an instance to the question its context tags P_TAG (case-insensitive).
CREATE OR REPLACE FUNCTION xam_instances.get_value_by_tag(p_instance_id numeric, p_tag text)
RETURNS TABLE(question_id numeric, questiontype_id numeric, answer_text varchar, answer_number numeric,
              answer_date timestamp, intake_answer_file varchar, intake_answer_id numeric)
LANGUAGE sql STABLE AS $$
    SELECT ia.question_id, ia.questiontype_id, ia.answer_text, ia.answer_number, ia.answer_date,
           ia.intake_answer_file, ia.intake_answer_id
    FROM xam_instance i
    JOIN xam_context_question cq ON cq.context_id = i.context_id
    JOIN xam_tag t ON t.tag_id = cq.tag_id AND upper(t.tag) = upper(p_tag)
    JOIN xam_intake_answer_actual ia ON ia.instance_id = i.instance_id AND ia.question_id = cq.question_id
    WHERE i.instance_id = p_instance_id
$$;

-- P_TEMPLATE with every {TAG} replaced by the instance's value of the question context
-- P_CONTEXT_ID tags so (dates as DD-MM-YYYY); a tag without a value becomes empty.
CREATE OR REPLACE FUNCTION xam_instances.instance_tag_template(p_template text, p_context_id numeric, p_instance_id numeric)
RETURNS text
LANGUAGE plpgsql STABLE AS $$
DECLARE
    v_result text := p_template;
    v_tag    text;
    v_value  text;
BEGIN
    FOR v_tag IN SELECT DISTINCT m[1] FROM regexp_matches(p_template, '\{([A-Za-z0-9_]+)\}', 'g') m LOOP
        SELECT coalesce(ia.answer_text, to_char(ia.answer_date, 'DD-MM-YYYY'), ia.answer_number::text)
        INTO v_value
        FROM xam_context_question cq
        JOIN xam_tag t ON t.tag_id = cq.tag_id AND upper(t.tag) = upper(v_tag)
        JOIN xam_intake_answer_actual ia ON ia.instance_id = p_instance_id AND ia.question_id = cq.question_id
        WHERE cq.context_id = p_context_id
        ORDER BY ia.set_sequence NULLS FIRST
        LIMIT 1;
        v_result := replace(v_result, '{' || v_tag || '}', coalesce(v_value, ''));
        v_value := NULL;
    END LOOP;
    RETURN v_result;
END;
$$;
