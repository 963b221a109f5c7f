-- Package XAM_NAVIGATIONS: the navigation tree (XAM_NAVIGATION rows linked by PARENT_ID).
CREATE SCHEMA IF NOT EXISTS xam_navigations;

-- The tree below P_ROOT_ID, the root itself included (null: every tree), without deleted nodes.
-- LEVEL 1 is the top; SRT_PATH orders the rows depth-first by NAV_ORDER.
CREATE OR REPLACE FUNCTION xam_navigations.navigation_list(p_root_id numeric)
RETURNS TABLE(nav_id numeric, parent_id numeric, context_id numeric, label varchar, url varchar, type varchar,
              nav_order numeric, is_default numeric, level integer, srt_path text)
LANGUAGE sql STABLE AS $$
    WITH RECURSIVE t AS (
        SELECT n.nav_id, n.parent_id, n.context_id, n.label, n.url, n.type, n.nav_order, n.is_default,
               1 AS level,
               lpad(coalesce(n.nav_order, 0)::text, 10, '0') || lpad(n.nav_id::text, 12, '0') AS srt_path
        FROM xam_navigation n
        WHERE coalesce(n.deleted, 0) = 0
          AND (n.nav_id = p_root_id OR (p_root_id IS NULL AND n.parent_id IS NULL))
        UNION ALL
        SELECT n.nav_id, n.parent_id, n.context_id, n.label, n.url, n.type, n.nav_order, n.is_default,
               t.level + 1,
               t.srt_path || '/' || lpad(coalesce(n.nav_order, 0)::text, 10, '0') || lpad(n.nav_id::text, 12, '0')
        FROM xam_navigation n JOIN t ON n.parent_id = t.nav_id
        WHERE coalesce(n.deleted, 0) = 0)
    SELECT * FROM t
$$;

-- The path from node P_NAV_ID up to its top node: LEVEL 1 is the node itself, the top node has
-- the highest LEVEL.
CREATE OR REPLACE FUNCTION xam_navigations.navigation_reverse_list(p_nav_id numeric)
RETURNS TABLE(nav_id numeric, parent_id numeric, context_id numeric, label varchar, url varchar, type varchar,
              level integer)
LANGUAGE sql STABLE AS $$
    WITH RECURSIVE t AS (
        SELECT n.nav_id, n.parent_id, n.context_id, n.label, n.url, n.type, 1 AS level
        FROM xam_navigation n WHERE n.nav_id = p_nav_id
        UNION ALL
        SELECT n.nav_id, n.parent_id, n.context_id, n.label, n.url, n.type, t.level + 1
        FROM xam_navigation n JOIN t ON n.nav_id = t.parent_id
        WHERE t.level < 100)
    SELECT * FROM t
$$;
