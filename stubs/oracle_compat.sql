-- Stand-in: what orafce lacks for part 004's Oracle-dialect SQL, part of the engine stand-in
-- (see stubs/src/main/java/nl/evlavel/cheyenne/engine/components/OracleAdapter.java). Loaded after
-- orafce and before db/schema.sql, into schema public.

-- Oracle's NUMBER as a type name (CAST(? AS NUMBER), declarations "v number").
DO $$
BEGIN
    IF to_regtype('public.number') IS NULL THEN
        CREATE DOMAIN public.number AS numeric;
    END IF;
END
$$;

-- TO_CHAR of an untyped value (a bind): orafce has only typed one-argument variants.
CREATE OR REPLACE FUNCTION public.to_char(text) RETURNS text
    LANGUAGE sql IMMUTABLE AS 'SELECT $1';

-- NVL of an untyped value: orafce's variants leave nvl(unknown, integer) and
-- nvl(unknown, unknown) ambiguous. Oracle takes the first as a number, the second as text.
CREATE OR REPLACE FUNCTION public.nvl(double precision, integer) RETURNS double precision
    LANGUAGE sql IMMUTABLE AS 'SELECT coalesce($1, $2)';
CREATE OR REPLACE FUNCTION public.nvl(text, text) RETURNS text
    LANGUAGE sql IMMUTABLE AS 'SELECT coalesce($1, $2)';

-- BITAND over numeric columns and POWER() results (orafce has only bigint).
CREATE OR REPLACE FUNCTION public.bitand(numeric, numeric) RETURNS numeric
    LANGUAGE sql IMMUTABLE AS 'SELECT ($1::bigint & $2::bigint)::numeric';
CREATE OR REPLACE FUNCTION public.bitand(double precision, double precision) RETURNS numeric
    LANGUAGE sql IMMUTABLE AS 'SELECT ($1::bigint & $2::bigint)::numeric';

-- REPLACE with two arguments removes the search string.
CREATE OR REPLACE FUNCTION public.replace(text, text) RETURNS text
    LANGUAGE sql IMMUTABLE AS 'SELECT replace($1, $2, '''')';

-- STRINGAGG: the comma list aggregate of the Oracle schema.
CREATE OR REPLACE FUNCTION public.stringagg_step(text, text) RETURNS text
    LANGUAGE sql IMMUTABLE AS 'SELECT CASE WHEN $2 IS NULL THEN $1 WHEN $1 IS NULL THEN $2 ELSE $1 || '','' || $2 END';
DROP AGGREGATE IF EXISTS public.stringagg(text);
CREATE AGGREGATE public.stringagg(text) (SFUNC = public.stringagg_step, STYPE = text);

-- Runs an adapted PL/SQL block: body is a DO statement whose IN values stand as %n$L, filled
-- from binds as literals (so each takes its type from where it stands, as Oracle converts). The
-- block leaves its OUT values in oracle_block.out; they come back as an array.
CREATE OR REPLACE FUNCTION public.oracle_block(body text, binds text[]) RETURNS text[]
    LANGUAGE plpgsql AS $$
BEGIN
    PERFORM set_config('oracle_block.out', '', true);
    EXECUTE format(body, VARIADIC binds);
    RETURN nullif(current_setting('oracle_block.out'), '')::text[];
END
$$;

-- NVL2 with a text and a number result: Oracle gives the type of the second argument.
CREATE OR REPLACE FUNCTION public.nvl2(anyelement, text, numeric) RETURNS text
    LANGUAGE sql IMMUTABLE AS 'SELECT CASE WHEN $1 IS NOT NULL THEN $2 ELSE $3::text END';

-- REPLACE by a number (replace(v, '{SUBJECT_ID}', 0)): Oracle converts it to text.
CREATE OR REPLACE FUNCTION public.replace(text, text, numeric) RETURNS text
    LANGUAGE sql IMMUTABLE AS 'SELECT replace($1, $2, $3::text)';

-- SUM over text (SUM(COLUMN_VALUE) of SPLIT): Oracle converts each value to a number.
CREATE OR REPLACE FUNCTION public.sum_text(numeric, text) RETURNS numeric
    LANGUAGE sql IMMUTABLE AS 'SELECT CASE WHEN $2 IS NULL THEN $1 ELSE coalesce($1, 0) + trim($2)::numeric END';
DROP AGGREGATE IF EXISTS public.sum(text);
CREATE AGGREGATE public.sum(text) (SFUNC = public.sum_text, STYPE = numeric);

-- Multiplying text values (ATTR3_VALUE * ATTR5_VALUE): Oracle converts both to numbers.
CREATE OR REPLACE FUNCTION public.text_mul(text, text) RETURNS numeric
    LANGUAGE sql IMMUTABLE AS 'SELECT trim($1)::numeric * trim($2)::numeric';
DROP OPERATOR IF EXISTS public.* (text, text);
CREATE OPERATOR public.* (LEFTARG = text, RIGHTARG = text, FUNCTION = public.text_mul);
