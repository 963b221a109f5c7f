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
