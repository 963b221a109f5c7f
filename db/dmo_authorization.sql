-- Package DMO_AUTHORIZATION: users, groups and organisations (rows of DMO_UG).
CREATE SCHEMA IF NOT EXISTS dmo_authorization;

-- The signed-in user as xam_init reads it: user, role, organisation and language.
CREATE OR REPLACE FUNCTION dmo_authorization.userbyusername(p_user_name varchar)
RETURNS TABLE (ug_id numeric, ug_name varchar, displayname varchar, role_id numeric,
               role_description varchar, role_code varchar, org_id numeric, org_name varchar,
               lang varchar)
LANGUAGE sql STABLE AS $$
    SELECT u.ug_id, u.ug_name, coalesce(u.displayname, u.ug_name), u.role_id,
           r.role_description, r.role_code, u.org_id, o.org_name, u.lang
    FROM dmo_ug u
    LEFT JOIN dmo_roles r ON r.role_id = u.role_id
    LEFT JOIN dmo_organization o ON o.org_id = u.org_id
    WHERE upper(u.ug_name) = upper(p_user_name)
      AND u.type = 0
      AND u.is_active = 1
$$;

-- Creates (P_USER_ID empty) or updates a login user. The password is stored as
-- crypt(password, gen_salt('bf')); an empty password on update keeps the stored one.
-- P_RESULT: 0 ok, 1 name empty, 2 name taken by another user, 3 no password for a new user or no
-- such user.
CREATE OR REPLACE FUNCTION dmo_authorization.useraddedit(
    p_user_id numeric, p_user_name varchar, p_password varchar, p_role_id numeric,
    p_displayname varchar, p_org_id numeric, OUT p_result numeric)
LANGUAGE plpgsql AS $$
DECLARE
    v_name varchar := nullif(trim(p_user_name), '');
    v_id   numeric;
BEGIN
    IF v_name IS NULL THEN
        p_result := 1;
        RETURN;
    END IF;
    IF EXISTS (SELECT 1 FROM dmo_ug u
               WHERE upper(u.ug_name) = upper(v_name) AND u.type = 0
                 AND u.ug_id IS DISTINCT FROM p_user_id) THEN
        p_result := 2;
        RETURN;
    END IF;

    IF p_user_id IS NULL THEN
        IF coalesce(p_password, '') = '' THEN
            p_result := 3;
            RETURN;
        END IF;
        INSERT INTO dmo_ug (ug_name, displayname, type, role_id, org_id, is_active, password, lang)
        VALUES (v_name, nullif(p_displayname, ''), 0, p_role_id, p_org_id, 1,
                crypt(p_password, gen_salt('bf')), 'nl')
        RETURNING ug_id INTO v_id;
    ELSE
        UPDATE dmo_ug u
        SET ug_name = v_name,
            displayname = nullif(p_displayname, ''),
            role_id = p_role_id,
            org_id = p_org_id,
            password = CASE WHEN coalesce(p_password, '') = '' THEN u.password
                            ELSE crypt(p_password, gen_salt('bf')) END,
            modified = localtimestamp
        WHERE u.ug_id = p_user_id AND u.type = 0
        RETURNING u.ug_id INTO v_id;
        IF v_id IS NULL THEN
            p_result := 3;
            RETURN;
        END IF;
    END IF;

    -- the user's questionnaire subject (XAM_SUBJECT_USER)
    UPDATE xam_subject s
    SET subject_description = v_name,
        subject_fullname = coalesce(nullif(p_displayname, ''), v_name),
        subject_role_name = (SELECT r.role_code FROM dmo_roles r WHERE r.role_id = p_role_id)
    WHERE s.type = 'USER' AND s.ext_id = v_id;
    IF NOT FOUND THEN
        INSERT INTO xam_subject (type, ext_id, subject_description, subject_fullname, subject_role_name)
        VALUES ('USER', v_id, v_name, coalesce(nullif(p_displayname, ''), v_name),
                (SELECT r.role_code FROM dmo_roles r WHERE r.role_id = p_role_id));
    END IF;
    p_result := 0;
END;
$$;

-- True when the user P_THIS_USER may see the rows of organisation P_ORG_ID: roles admin and
-- sysadm see every organisation, any other user only their own.
CREATE OR REPLACE FUNCTION dmo_authorization.mayseeorg(p_this_user numeric, p_org_id numeric)
RETURNS boolean
LANGUAGE sql STABLE AS $$
    SELECT EXISTS (SELECT 1 FROM dmo_ug u
                   LEFT JOIN dmo_roles r ON r.role_id = u.role_id
                   WHERE u.ug_id = p_this_user AND u.type = 0
                     AND (r.role_code IN ('admin', 'sysadm') OR u.org_id = p_org_id))
$$;

-- Stores the user's language (nl/en) for the next sign-in. P_RESULT: 0 ok, 1 no such user,
-- 2 not a language of XAM_LANGUAGE.
CREATE OR REPLACE FUNCTION dmo_authorization.userchangelang(
    p_user_id numeric, p_lang varchar, OUT p_result numeric)
LANGUAGE plpgsql AS $$
BEGIN
    IF NOT EXISTS (SELECT 1 FROM xam_language l WHERE l.lang = p_lang) THEN
        p_result := 2;
        RETURN;
    END IF;
    UPDATE dmo_ug u SET lang = p_lang, modified = localtimestamp
    WHERE u.ug_id = p_user_id AND u.type = 0;
    p_result := CASE WHEN FOUND THEN 0 ELSE 1 END;
END;
$$;

-- The users (TYPE 0) the caller may see, with role and organisation.
CREATE OR REPLACE FUNCTION dmo_authorization.userlist(p_this_user numeric)
RETURNS TABLE (ug_id numeric, ug_name varchar, displayname varchar, role_id numeric,
               role_description varchar, org_id numeric, org_name varchar)
LANGUAGE sql STABLE AS $$
    SELECT u.ug_id, u.ug_name, u.displayname, u.role_id, r.role_description, u.org_id, o.org_name
    FROM dmo_ug u
    LEFT JOIN dmo_roles r ON r.role_id = u.role_id
    LEFT JOIN dmo_organization o ON o.org_id = u.org_id
    WHERE u.type = 0
      AND dmo_authorization.mayseeorg(p_this_user, u.org_id)
$$;

-- One user, group or organisation (an entity owner may be any of them) as the caller may see it.
CREATE OR REPLACE FUNCTION dmo_authorization.userbyid(p_this_user numeric, p_ug_id numeric)
RETURNS TABLE (ug_id numeric, ug_name varchar, displayname varchar, role_id numeric,
               role_description varchar, org_id numeric, org_name varchar)
LANGUAGE sql STABLE AS $$
    SELECT u.ug_id, u.ug_name, u.displayname, u.role_id, r.role_description, u.org_id, o.org_name
    FROM dmo_ug u
    LEFT JOIN dmo_roles r ON r.role_id = u.role_id
    LEFT JOIN dmo_organization o ON o.org_id = u.org_id
    WHERE u.ug_id = p_ug_id
      AND dmo_authorization.mayseeorg(p_this_user, coalesce(u.org_id, u.ug_id))
$$;

-- Deletes the users of the comma list P_USERS, all or none, with their memberships and rights.
-- P_RESULT: 0 ok, 1 an id is no user, 3 a user still owns models, objects or processes.
CREATE OR REPLACE FUNCTION dmo_authorization.userdelete(p_users text, OUT p_result numeric)
LANGUAGE plpgsql AS $$
DECLARE
    v_ids numeric[] := ARRAY(SELECT kp_util.sanatizenumber(x)
                             FROM unnest(string_to_array(p_users, ',')) x);
BEGIN
    IF cardinality(v_ids) = 0
       OR EXISTS (SELECT 1 FROM unnest(v_ids) i
                  WHERE NOT EXISTS (SELECT 1 FROM dmo_ug u WHERE u.ug_id = i AND u.type = 0)) THEN
        p_result := 1;
        RETURN;
    END IF;
    IF EXISTS (SELECT 1 FROM dmo_entity e WHERE e.owner = ANY (v_ids)) THEN
        p_result := 3;
        RETURN;
    END IF;
    DELETE FROM dmo_entity_acl a WHERE a.ug_id = ANY (v_ids);
    DELETE FROM dmo_ug u WHERE u.ug_id = ANY (v_ids);
    p_result := 0;
END;
$$;

-- The organisations (TYPE 3) the caller may assign; DISPLAYNAME falls back to the name.
CREATE OR REPLACE FUNCTION dmo_authorization.organizationlist(p_this_user numeric)
RETURNS TABLE (ug_id numeric, ug_name varchar, displayname varchar)
LANGUAGE sql STABLE AS $$
    SELECT o.ug_id, o.ug_name, coalesce(o.displayname, o.ug_name)::varchar
    FROM dmo_ug o
    WHERE o.type = 3 AND o.is_active = 1
      AND dmo_authorization.mayseeorg(p_this_user, o.ug_id)
    ORDER BY lower(coalesce(o.displayname, o.ug_name))
$$;

-- One organisation as the caller may see it.
CREATE OR REPLACE FUNCTION dmo_authorization.organizationbyid(p_this_user numeric, p_ug_id numeric)
RETURNS TABLE (ug_id numeric, ug_name varchar, displayname varchar)
LANGUAGE sql STABLE AS $$
    SELECT o.ug_id, o.ug_name, o.displayname
    FROM dmo_ug o
    WHERE o.ug_id = p_ug_id AND o.type = 3
      AND dmo_authorization.mayseeorg(p_this_user, o.ug_id)
$$;

-- Creates (P_ORG_ID empty) or updates an organisation. P_RESULT: 0 ok, 1 name empty, 2 name taken
-- by another organisation, 3 no such organisation.
CREATE OR REPLACE FUNCTION dmo_authorization.organizationaddedit(
    p_org_id numeric, p_org_name varchar, p_displayname varchar, OUT p_result numeric)
LANGUAGE plpgsql AS $$
DECLARE
    v_name varchar := nullif(trim(p_org_name), '');
BEGIN
    IF v_name IS NULL THEN
        p_result := 1;
        RETURN;
    END IF;
    IF EXISTS (SELECT 1 FROM dmo_ug o
               WHERE upper(o.ug_name) = upper(v_name) AND o.type = 3
                 AND o.ug_id IS DISTINCT FROM p_org_id) THEN
        p_result := 2;
        RETURN;
    END IF;
    IF p_org_id IS NULL THEN
        INSERT INTO dmo_ug (ug_name, displayname, type, is_active)
        VALUES (v_name, nullif(p_displayname, ''), 3, 1);
    ELSE
        UPDATE dmo_ug o SET ug_name = v_name, displayname = nullif(p_displayname, ''),
                            modified = localtimestamp
        WHERE o.ug_id = p_org_id AND o.type = 3;
        IF NOT FOUND THEN
            p_result := 3;
            RETURN;
        END IF;
    END IF;
    p_result := 0;
END;
$$;

-- Deletes an organisation. P_RESULT: 0 ok, 1 no such organisation, 2 it still has users or
-- groups, 3 it still has rights on models, objects or processes, or owns one.
CREATE OR REPLACE FUNCTION dmo_authorization.organizationdelete(p_org_id numeric, OUT p_result numeric)
LANGUAGE plpgsql AS $$
BEGIN
    IF NOT EXISTS (SELECT 1 FROM dmo_ug o WHERE o.ug_id = p_org_id AND o.type = 3) THEN
        p_result := 1;
    ELSIF EXISTS (SELECT 1 FROM dmo_ug u WHERE u.org_id = p_org_id) THEN
        p_result := 2;
    ELSIF EXISTS (SELECT 1 FROM dmo_entity_acl a WHERE a.ug_id = p_org_id)
          OR EXISTS (SELECT 1 FROM dmo_entity e WHERE e.owner = p_org_id) THEN
        p_result := 3;
    ELSE
        DELETE FROM dmo_ug o WHERE o.ug_id = p_org_id;
        p_result := 0;
    END IF;
END;
$$;

-- The groups (TYPE 1) the caller may see, with their organisation.
CREATE OR REPLACE FUNCTION dmo_authorization.grouplist(p_this_user numeric)
RETURNS TABLE (ug_id numeric, ug_name varchar, displayname varchar, org_id numeric, org_name varchar)
LANGUAGE sql STABLE AS $$
    SELECT g.ug_id, g.ug_name, g.displayname, g.org_id, o.org_name
    FROM dmo_ug g
    LEFT JOIN dmo_organization o ON o.org_id = g.org_id
    WHERE g.type = 1
      AND dmo_authorization.mayseeorg(p_this_user, g.org_id)
$$;

-- One group as the caller may see it. P_UG_ID is text: DMOGroupDropItem passes a piece of an
-- item id (LIST_ELEMENT(ITEMID, 3, '_')).
CREATE OR REPLACE FUNCTION dmo_authorization.groupbyid(p_this_user numeric, p_ug_id text)
RETURNS TABLE (ug_id numeric, ug_name varchar, displayname varchar, org_id numeric)
LANGUAGE sql STABLE AS $$
    SELECT g.ug_id, g.ug_name, g.displayname, g.org_id
    FROM dmo_ug g
    WHERE g.ug_id = kp_util.sanatizenumber(p_ug_id) AND g.type = 1
      AND dmo_authorization.mayseeorg(p_this_user, g.org_id)
$$;

-- Creates (P_GROUP_ID empty) or updates a group of an organisation. P_RESULT: 0 ok, 1 name empty,
-- 2 name taken by another group, 3 no such group or P_ORG_ID is no organisation.
CREATE OR REPLACE FUNCTION dmo_authorization.groupaddedit(
    p_group_id numeric, p_group_name varchar, p_displayname varchar, p_org_id numeric,
    OUT p_result numeric)
LANGUAGE plpgsql AS $$
DECLARE
    v_name varchar := nullif(trim(p_group_name), '');
BEGIN
    IF v_name IS NULL THEN
        p_result := 1;
        RETURN;
    END IF;
    IF EXISTS (SELECT 1 FROM dmo_ug g
               WHERE upper(g.ug_name) = upper(v_name) AND g.type = 1
                 AND g.ug_id IS DISTINCT FROM p_group_id) THEN
        p_result := 2;
        RETURN;
    END IF;
    IF p_org_id IS NOT NULL AND NOT EXISTS (SELECT 1 FROM dmo_ug o WHERE o.ug_id = p_org_id AND o.type = 3) THEN
        p_result := 3;
        RETURN;
    END IF;
    IF p_group_id IS NULL THEN
        INSERT INTO dmo_ug (ug_name, displayname, type, org_id, is_active)
        VALUES (v_name, nullif(p_displayname, ''), 1, p_org_id, 1);
    ELSE
        UPDATE dmo_ug g SET ug_name = v_name, displayname = nullif(p_displayname, ''),
                            org_id = p_org_id, modified = localtimestamp
        WHERE g.ug_id = p_group_id AND g.type = 1;
        IF NOT FOUND THEN
            p_result := 3;
            RETURN;
        END IF;
    END IF;
    p_result := 0;
END;
$$;

-- Deletes the groups of the comma list P_GROUPS, all or none. P_RESULT: 0 ok, 1 an id is no
-- group, 2 a group still has members, 3 a group still has rights on models, objects or processes,
-- or owns one.
CREATE OR REPLACE FUNCTION dmo_authorization.groupdelete(p_groups text, OUT p_result numeric)
LANGUAGE plpgsql AS $$
DECLARE
    v_ids numeric[] := ARRAY(SELECT kp_util.sanatizenumber(x)
                             FROM unnest(string_to_array(p_groups, ',')) x);
BEGIN
    IF cardinality(v_ids) = 0
       OR EXISTS (SELECT 1 FROM unnest(v_ids) i
                  WHERE NOT EXISTS (SELECT 1 FROM dmo_ug g WHERE g.ug_id = i AND g.type = 1)) THEN
        p_result := 1;
    ELSIF EXISTS (SELECT 1 FROM dmo_ug_childs c WHERE c.ug_id = ANY (v_ids)) THEN
        p_result := 2;
    ELSIF EXISTS (SELECT 1 FROM dmo_entity_acl a WHERE a.ug_id = ANY (v_ids))
          OR EXISTS (SELECT 1 FROM dmo_entity e WHERE e.owner = ANY (v_ids)) THEN
        p_result := 3;
    ELSE
        DELETE FROM dmo_ug g WHERE g.ug_id = ANY (v_ids);
        p_result := 0;
    END IF;
END;
$$;

-- The groups user (or group) P_UG_ID belongs to; IS_DEFAULT 1 marks its default group.
CREATE OR REPLACE FUNCTION dmo_authorization.groupsbyuser(p_this_user numeric, p_ug_id numeric)
RETURNS TABLE (ug_id numeric, ug_name varchar, displayname varchar, org_id numeric, is_default numeric)
LANGUAGE sql STABLE AS $$
    SELECT g.ug_id, g.ug_name, g.displayname, g.org_id, c.is_default
    FROM dmo_ug_childs c
    JOIN dmo_ug g ON g.ug_id = c.ug_id AND g.type = 1
    WHERE c.child_ug_id = p_ug_id
$$;

-- Makes user (or group) P_UG_ID a member of the groups of P_GROUPS: a comma list of group ids or
-- of drag item ids ending in _<group id>. P_RESULT: 0 ok (also when already a member), 1 P_UG_ID
-- is no user or group, 2 an item is no group, 3 a group would contain itself.
CREATE OR REPLACE FUNCTION dmo_authorization.addusertogroup(
    p_ug_id numeric, p_groups text, OUT p_result numeric)
LANGUAGE plpgsql AS $$
DECLARE
    v_ids numeric[] := ARRAY(SELECT kp_util.sanatizenumber(regexp_replace(x, '^.*_', ''))
                             FROM unnest(string_to_array(p_groups, ',')) x);
BEGIN
    IF NOT EXISTS (SELECT 1 FROM dmo_ug u WHERE u.ug_id = p_ug_id AND u.type IN (0, 1)) THEN
        p_result := 1;
    ELSIF cardinality(v_ids) = 0
          OR EXISTS (SELECT 1 FROM unnest(v_ids) i
                     WHERE NOT EXISTS (SELECT 1 FROM dmo_ug g WHERE g.ug_id = i AND g.type = 1)) THEN
        p_result := 2;
    ELSIF p_ug_id = ANY (v_ids) THEN
        p_result := 3;
    ELSE
        INSERT INTO dmo_ug_childs (ug_id, child_ug_id, is_default)
        SELECT DISTINCT i, p_ug_id, 0 FROM unnest(v_ids) i
        ON CONFLICT DO NOTHING;
        p_result := 0;
    END IF;
END;
$$;

-- Ends the membership of user (or group) P_UG_ID in the groups of P_GROUPS (ids or drag item ids
-- as for addusertogroup). P_RESULT: 0 ok, 1 P_UG_ID is no user or group, 2 it is a member of none
-- of them.
CREATE OR REPLACE FUNCTION dmo_authorization.removeuserfromgroup(
    p_ug_id numeric, p_groups text, OUT p_result numeric)
LANGUAGE plpgsql AS $$
BEGIN
    IF NOT EXISTS (SELECT 1 FROM dmo_ug u WHERE u.ug_id = p_ug_id AND u.type IN (0, 1)) THEN
        p_result := 1;
        RETURN;
    END IF;
    DELETE FROM dmo_ug_childs c
    WHERE c.child_ug_id = p_ug_id
      AND c.ug_id IN (SELECT kp_util.sanatizenumber(regexp_replace(x, '^.*_', ''))
                      FROM unnest(string_to_array(p_groups, ',')) x);
    p_result := CASE WHEN FOUND THEN 0 ELSE 2 END;
END;
$$;

-- Active users (P_TYPE 0), groups (1) or organisations (3) the caller may see whose UG_NAME, or
-- DISPLAYNAME when P_COLUMN says so, contains P_TERM (any case; empty matches all).
CREATE OR REPLACE FUNCTION dmo_authorization.search(
    p_this_user numeric, p_type numeric, p_column varchar, p_term varchar)
RETURNS TABLE (ug_id numeric, ug_name varchar, displayname varchar, type numeric, ug_icon varchar,
               org_id numeric, org_name varchar)
LANGUAGE sql STABLE AS $$
    SELECT u.ug_id, u.ug_name, coalesce(u.displayname, u.ug_name)::varchar, u.type, t.ug_icon,
           u.org_id, o.org_name
    FROM dmo_ug u
    JOIN dmo_ug_type t ON t.ug_type_id = u.type
    LEFT JOIN dmo_organization o ON o.org_id = u.org_id
    WHERE u.type = p_type AND u.is_active = 1
      AND dmo_authorization.mayseeorg(p_this_user, coalesce(u.org_id, u.ug_id))
      AND strpos(upper(CASE WHEN upper(p_column) = 'DISPLAYNAME' THEN coalesce(u.displayname, u.ug_name)
                            ELSE u.ug_name END),
                 upper(coalesce(p_term, ''))) > 0
$$;
