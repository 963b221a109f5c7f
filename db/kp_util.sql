-- Package KP_UTIL: small helpers the dialogs wrap around their binds and pagers.
CREATE SCHEMA IF NOT EXISTS kp_util;

-- The number in a text, or null when it is none (every numeric bind goes through it).
CREATE OR REPLACE FUNCTION kp_util.sanatizenumber(p_value text) RETURNS numeric
LANGUAGE plpgsql IMMUTABLE AS $$
BEGIN
    RETURN trim(p_value)::numeric;
EXCEPTION WHEN others THEN
    RETURN NULL;
END $$;

CREATE OR REPLACE FUNCTION kp_util.sanatizenumber(p_value numeric) RETURNS numeric
LANGUAGE sql IMMUTABLE AS $$ SELECT p_value $$;

-- The date in a text (yyyy-mm-dd or dd-mm-yyyy), or null when it is none.
CREATE OR REPLACE FUNCTION kp_util.sanatizedate(p_value text) RETURNS date
LANGUAGE plpgsql IMMUTABLE AS $$
BEGIN
    IF p_value ~ '^\s*\d{1,2}-\d{1,2}-\d{4}' THEN
        RETURN to_date(trim(p_value), 'DD-MM-YYYY');
    END IF;
    RETURN trim(p_value)::date;
EXCEPTION WHEN others THEN
    RETURN NULL;
END $$;

-- 1 when the value is null or blank, else 0.
CREATE OR REPLACE FUNCTION kp_util.is_empty(p_value text) RETURNS integer
LANGUAGE sql IMMUTABLE AS $$
    SELECT CASE WHEN p_value IS NULL OR trim(p_value) = '' THEN 1 ELSE 0 END
$$;

CREATE OR REPLACE FUNCTION kp_util.is_empty(p_value timestamp) RETURNS integer
LANGUAGE sql IMMUTABLE AS $$ SELECT kp_util.is_empty(p_value::text) $$;

-- The p_index-th (1-based) element of a list separated by p_separator, null when there is none.
CREATE OR REPLACE FUNCTION kp_util.list_element(p_list text, p_index numeric, p_separator text) RETURNS text
LANGUAGE sql IMMUTABLE AS $$
    SELECT nullif((string_to_array(p_list, p_separator))[p_index::int], '')
$$;

-- The numbers p_from .. p_to, one row each.
CREATE OR REPLACE FUNCTION kp_util.list_number(p_from numeric, p_to numeric)
RETURNS TABLE(list_number numeric, num numeric, column_value numeric)
LANGUAGE sql IMMUTABLE AS $$
    SELECT n, n, n FROM generate_series(p_from, p_to) n
$$;

-- The value URL-encoded (UTF-8; unreserved characters stay).
CREATE OR REPLACE FUNCTION kp_util.urlencode(p_value text) RETURNS text
LANGUAGE sql IMMUTABLE AS $$
    SELECT string_agg(CASE WHEN b BETWEEN 48 AND 57 OR b BETWEEN 65 AND 90 OR b BETWEEN 97 AND 122 OR b IN (45, 46, 95, 126)
                           THEN chr(b) ELSE '%' || upper(lpad(to_hex(b), 2, '0')) END, '' ORDER BY i)
    FROM (SELECT get_byte(convert_to(p_value, 'UTF8'), i) b, i
          FROM generate_series(0, octet_length(convert_to(p_value, 'UTF8')) - 1) i) t
$$;

-- Pager of a list: items p_total, page p_page of p_per_page items; five page numbers around it.
CREATE OR REPLACE FUNCTION kp_util.calculate_pages(p_page numeric, p_per_page numeric, p_total numeric)
RETURNS TABLE(current_first numeric, current_last numeric, total_pages numeric, next_page numeric,
              prev_page numeric, pagerstart numeric, pagerend numeric)
LANGUAGE plpgsql IMMUTABLE AS $$
DECLARE
    l_page numeric := coalesce(p_page, 1);
    l_total numeric := coalesce(p_total, 0);
BEGIN
    total_pages := greatest(coalesce(ceil(l_total / nullif(p_per_page, 0)), 1), 1);
    prev_page := CASE WHEN l_page > 1 THEN l_page - 1 ELSE 1 END;
    next_page := CASE WHEN l_page < total_pages THEN l_page + 1 ELSE total_pages END;
    current_first := CASE WHEN l_total = 0 THEN 0 ELSE (l_page - 1) * p_per_page + 1 END;
    current_last := least(l_page * p_per_page, l_total);
    IF total_pages <= 5 THEN
        pagerstart := 1; pagerend := total_pages;
    ELSIF l_page <= 2 THEN
        pagerstart := 1; pagerend := 5;
    ELSIF l_page >= total_pages - 1 THEN
        pagerstart := total_pages - 4; pagerend := total_pages;
    ELSE
        pagerstart := l_page - 2; pagerend := l_page + 2;
    END IF;
    RETURN NEXT;
END $$;
