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
