-- Package DMO_ENTITIES: the common row of models, objects and processes (DMO_ENTITY: ENTITYTYPE_ID
-- 1 model, 2 object, 3 process), their owner and their access list (DMO_ENTITY_ACL).
-- Permission mask bits: 1 view, 2 add, 4 edit, 8 delete, 16 copy, 32 move, 64 permission,
-- 128 document; ACL row UG_ID -1 = everyone.
CREATE SCHEMA IF NOT EXISTS dmo_entities;

-- Creates (P_ENTITY_ID empty) or updates an entity row: type, name and owner; the authorization
-- dialogs use it to change the owner. P_RESULT: 0 ok, 1 name empty or no such entity, 2 no owner
-- or one that is no active user, group or organisation.
CREATE OR REPLACE FUNCTION dmo_entities.entityaddedit(
    p_entity_id numeric, p_entitytype_id numeric, p_entity_name text, p_owner numeric,
    p_created_by numeric, OUT p_result numeric)
LANGUAGE plpgsql AS $$
BEGIN
    IF nullif(trim(p_entity_name), '') IS NULL THEN
        p_result := 1;
        RETURN;
    END IF;
    IF NOT EXISTS (SELECT 1 FROM dmo_ug u WHERE u.ug_id = p_owner AND u.is_active = 1) THEN
        p_result := 2;
        RETURN;
    END IF;
    IF p_entity_id IS NULL THEN
        INSERT INTO dmo_entity (entitytype_id, entity_name, owner, org_id, created_by, modified_by)
        VALUES (p_entitytype_id, p_entity_name, p_owner,
                (SELECT u.org_id FROM dmo_ug u WHERE u.ug_id = p_owner), p_created_by, p_created_by);
    ELSE
        UPDATE dmo_entity e
        SET entitytype_id = coalesce(p_entitytype_id, e.entitytype_id),
            entity_name = p_entity_name,
            owner = p_owner,
            modified_date = localtimestamp
        WHERE e.entity_id = p_entity_id;
        IF NOT FOUND THEN
            p_result := 1;
            RETURN;
        END IF;
    END IF;
    p_result := 0;
END;
$$;

-- The users, groups and organisations that have an access-list row on the entity (UG_ID -1, type
-- -1: everyone).
CREATE OR REPLACE FUNCTION dmo_entities.get_permissions(p_entity_id numeric, p_user_id numeric)
RETURNS TABLE (ug_id numeric, ug_type numeric)
LANGUAGE sql STABLE AS $$
    SELECT a.ug_id, coalesce(u.type, -1)
    FROM dmo_entity_acl a
    LEFT JOIN dmo_ug u ON u.ug_id = a.ug_id
    WHERE a.entity_id = p_entity_id
$$;

-- The effective rights of a user, group or organisation on an entity: all for the owner and for
-- users of role admin, else the rows of the access list for it, the groups it is a member of, its
-- organisation and everyone, together. Each PERM_x is its bit when granted, else 0.
CREATE OR REPLACE FUNCTION dmo_entities.get_right(p_entity_id numeric, p_ug_id numeric)
RETURNS TABLE (perm_view numeric, perm_add numeric, perm_edit numeric, perm_delete numeric,
               perm_copy numeric, perm_move numeric, perm_permission numeric, perm_document numeric)
LANGUAGE sql STABLE AS $$
    WITH m AS (
        SELECT CASE
                 WHEN EXISTS (SELECT 1 FROM dmo_entity e WHERE e.entity_id = p_entity_id AND e.owner = p_ug_id)
                   OR EXISTS (SELECT 1 FROM dmo_ug u JOIN dmo_roles r ON r.role_id = u.role_id
                              WHERE u.ug_id = p_ug_id AND u.type = 0 AND r.role_code = 'admin')
                 THEN 255
                 ELSE coalesce((SELECT bit_or(a.permission::int)
                                FROM dmo_entity_acl a
                                WHERE a.entity_id = p_entity_id
                                  AND (a.ug_id IN (-1, p_ug_id)
                                       OR a.ug_id IN (SELECT c.ug_id FROM dmo_ug_childs c WHERE c.child_ug_id = p_ug_id)
                                       OR a.ug_id IN (SELECT u.org_id FROM dmo_ug u WHERE u.ug_id = p_ug_id))), 0)
               END AS mask)
    SELECT (mask & 1)::numeric, (mask & 2)::numeric, (mask & 4)::numeric, (mask & 8)::numeric,
           (mask & 16)::numeric, (mask & 32)::numeric, (mask & 64)::numeric, (mask & 128)::numeric
    FROM m
$$;

-- Sets the access-list mask of a user, group or organisation (or -1, everyone) on an entity;
-- mask 0 removes the row. P_RESULT: 0 ok, 1 no such entity or user/group.
CREATE OR REPLACE FUNCTION dmo_entities.set_permission(
    p_entity_id numeric, p_ug_id numeric, p_permission numeric, OUT p_result numeric)
LANGUAGE plpgsql AS $$
BEGIN
    IF NOT EXISTS (SELECT 1 FROM dmo_entity e WHERE e.entity_id = p_entity_id)
       OR p_ug_id IS NULL
       OR (p_ug_id <> -1 AND NOT EXISTS (SELECT 1 FROM dmo_ug u WHERE u.ug_id = p_ug_id)) THEN
        p_result := 1;
        RETURN;
    END IF;
    IF coalesce(p_permission, 0) = 0 THEN
        DELETE FROM dmo_entity_acl a WHERE a.entity_id = p_entity_id AND a.ug_id = p_ug_id;
    ELSE
        INSERT INTO dmo_entity_acl (entity_id, ug_id, permission)
        VALUES (p_entity_id, p_ug_id, p_permission)
        ON CONFLICT (entity_id, ug_id) DO UPDATE SET permission = excluded.permission;
    END IF;
    p_result := 0;
END;
$$;
