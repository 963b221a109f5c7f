// Stand-in: Oracle dialect to PostgreSQL adapter, part of the engine stand-in. Part 004 was
// written for Oracle; its given SQL stays as written and is rewritten here, construct by
// construct, for PostgreSQL 15 with orafce and stubs/oracle_compat.sql: TABLE(f(..)), seq.NEXTVAL,
// SYSDATE, ROWNUM, (+) joins, CONNECT BY, '' as NULL, || that skips NULLs, derived tables without
// alias. A PL/SQL block becomes a PL/pgSQL DO block run by oracle_block() (oracle_compat.sql) with
// its IN values as literals, so they take their type from where they stand as in Oracle; its OUT
// values come back as one row.
package nl.evlavel.cheyenne.engine.components;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class OracleAdapter
{
    static final class Adapted
    {
        /** The PostgreSQL statement. */
        final String sql;
        /** True when executing sql returns one row whose columns are the OUT binds' values, in order. */
        final boolean outsAsRow;
        /** For each '?' of sql, in order, the index of the original parameter it takes. */
        final int[] params;

        Adapted(String sql, boolean outsAsRow, int[] params)
        {
            this.sql = sql;
            this.outsAsRow = outsAsRow;
            this.params = params;
        }
    }

    /** Words that end an operand of ||. */
    private static final Set<String> STOP = Set.of("SELECT", "FROM", "WHERE", "AND", "OR", "NOT", "CASE", "WHEN", "THEN",
            "ELSE", "END", "AS", "IS", "IN", "LIKE", "BETWEEN", "INTO", "ON", "ORDER", "GROUP", "BY", "HAVING", "UNION",
            "ALL", "DISTINCT", "SET", "VALUES", "RETURN", "LOOP", "IF", "ELSIF", "BEGIN", "DECLARE", "ESCAPE", "FOR", "USING",
            "JOIN", "LEFT", "INNER", "OUTER", "CROSS", "LIMIT", "EXCEPT", "INTERSECT", "MINUS", "PRIOR", "CONNECT", "START",
            "WITH", "ASC", "DESC", "NULLS", "EXISTS", "OVER");
    private static final Set<String> CLAUSES = Set.of("INTO", "FROM", "WHERE", "GROUP", "HAVING", "START", "CONNECT", "ORDER");
    private static final Set<String> ARITH = Set.of("+", "-", "*", "/");
    private static final String ROW_NUMBER = "row_number() over ()";

    /** What one adaptation knows: binds, the block's collections and records, the catalog. */
    private static final class Ctx
    {
        final Connection c;
        final boolean[] out;
        final Set<String> collections = new HashSet<>();
        final Set<String> cursorTypes = new HashSet<>();
        final Set<String> records = new HashSet<>();
        boolean rowcount;
        boolean dummy;
        int aliases;

        Ctx(Connection c, boolean[] out)
        {
            this.c = c;
            this.out = out;
        }

        boolean isOut(String t)
        {
            return isBind(t) && bind(t) < out.length && out[bind(t)];
        }
    }

    private OracleAdapter()
    {
    }

    /**
     * text = the Oracle statement as the dialog built it; values[i] = the i-th parameter, out[i] =
     * true when it was registered OUT. A '?' inside quotes takes its value as text (the engine
     * fills a quoted alias so). The connection (may be null) tells the arguments of a called routine.
     */
    static Adapted adapt(Connection c, String text, String[] values, boolean[] out) throws SQLException
    {
        Ctx x = new Ctx(c, out);
        // An odd number of quotes: the quote closing a literal right after its '?' was lost (the
        // dialogs' '*? = '*' tests '*?' = '*', "is the value empty"); it is put back.
        int q = -1;
        if (text.chars().filter(ch -> ch == '\'').count() % 2 == 1)
            for (int i = 0, n = 0; q < 0 && i < text.length(); i++)
                if (text.charAt(i) == '\'') n++;
                else if (text.charAt(i) == '?' && n % 2 == 1) q = i;
        if (q >= 0) text = text.substring(0, q + 1) + "'" + text.substring(q + 1);
        List<String> t = tokenize(text, values);
        while (!t.isEmpty() && t.get(t.size() - 1).equals(";") && !up(t.get(0)).equals("BEGIN") && !up(t.get(0)).equals("DECLARE"))
            t.remove(t.size() - 1);
        List<Integer> params = new ArrayList<>();
        if (!t.isEmpty() && (up(t.get(0)).equals("BEGIN") || up(t.get(0)).equals("DECLARE")))
        {
            List<Integer> outs = new ArrayList<>();
            for (String s : t)
                if (isBind(s)) (x.isOut(s) ? outs : params).add(bind(s));
            String body = block(x, t, params, outs);
            String binds = params.isEmpty() ? "'{}'::text[]" : "ARRAY[" + String.join(", ", Collections.nCopies(params.size(), "?")) + "]::text[]";
            String call = "oracle_block('" + body.replace("'", "''") + "', " + binds + ")";
            if (outs.isEmpty()) return new Adapted("SELECT FROM " + call + " b", false, ints(params));
            StringBuilder cols = new StringBuilder();
            for (int i = 1; i <= outs.size(); i++) cols.append(i > 1 ? ", " : "").append("b.o[").append(i).append("] o").append(i);
            return new Adapted("SELECT " + cols + " FROM " + call + " b(o)", true, ints(params));
        }
        StringBuilder sql = new StringBuilder();
        for (List<String> part : split(t, ";"))
        {
            List<String> r = sql(x, part);
            for (int i = 0; i < r.size(); i++)
                if (isBind(r.get(i)))
                {
                    params.add(bind(r.get(i)));
                    // IN (?) given a comma list of numbers (a variable of several values): each of them.
                    boolean list = is(r, i - 2, "IN") && is(r, i + 1, ")") && values[bind(r.get(i))] != null
                            && values[bind(r.get(i))].matches("\\d+(\\s*,\\s*\\d+)+");
                    r.set(i, list ? "SELECT unnest(string_to_array(CAST(? AS text), ','))::numeric"
                            : numericBind(r, i) ? "CAST(? AS numeric)" : is(r, i + 1, "IS") ? "CAST(? AS text)" : "?");
                }
            sql.append(sql.length() > 0 ? "; " : "").append(join(r));
        }
        return new Adapted(sql.toString(), false, ints(params));
    }

    // ---- tokens ---------------------------------------------------------------------------------

    /** Tokens without blanks and comments; a '?' becomes "?n", n counting every '?' of the text. A '?' in quotes becomes its value. */
    static List<String> tokenize(String s, String[] values)
    {
        List<String> t = new ArrayList<>();
        int n = s.length();
        int binds = 0;
        for (int i = 0; i < n;)
        {
            char ch = s.charAt(i);
            int j = i + 1;
            if (Character.isWhitespace(ch))
            {
                i = j;
                continue;
            }
            if (s.startsWith("--", i) || s.startsWith("/*", i))
            {
                int e = s.startsWith("--", i) ? s.indexOf('\n', i) : s.indexOf("*/", i + 2);
                i = e < 0 ? n : e + (s.charAt(i) == '-' ? 1 : 2);
                continue;
            }
            if (ch == '\'' || ch == '"')
            {
                while (j < n && (s.charAt(j) != ch || (j + 1 < n && s.charAt(j + 1) == ch && j++ >= 0))) j++;
                j = Math.min(j + 1, n);
                StringBuilder lit = new StringBuilder();
                for (char k : s.substring(i, j).toCharArray())
                {
                    String v = k != '?' ? null : binds < values.length && values[binds] != null ? values[binds] : "";
                    binds += k == '?' ? 1 : 0;
                    lit.append(v == null ? String.valueOf(k) : v.replace(String.valueOf(ch), String.valueOf(ch) + ch));
                }
                t.add(lit.toString());
            }
            else if (ch == '?')
            {
                t.add("?" + binds++);
                if (j < n && s.charAt(j) == '#') j++;
            }
            else if (Character.isLetter(ch) || ch == '_')
            {
                while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || "_$#".indexOf(s.charAt(j)) >= 0)) j++;
                t.add(s.substring(i, j));
            }
            else if (Character.isDigit(ch))
            {
                while (j < n && (Character.isDigit(s.charAt(j))
                        || (s.charAt(j) == '.' && j + 1 < n && Character.isDigit(s.charAt(j + 1))))) j++;
                t.add(s.substring(i, j));
            }
            else if (s.startsWith("(+)", i))
            {
                t.add("(+)");
                j = i + 3;
            }
            else
            {
                String two = i + 1 < n ? s.substring(i, i + 2) : "";
                if (List.of(":=", "=>", "||", "<=", ">=", "<>", "!=", "..", "::").contains(two)) j = i + 2;
                t.add(s.substring(i, j));
            }
            i = j;
        }
        return t;
    }

    private static String join(List<String> t)
    {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < t.size(); i++)
        {
            String s = t.get(i);
            boolean tight = i == 0 || s.equals(".") || s.equals("%") || t.get(i - 1).equals(".") || t.get(i - 1).equals("%");
            b.append(tight ? "" : " ").append(s);
        }
        return b.toString();
    }

    private static String up(String s)
    {
        return s.toUpperCase(Locale.ROOT);
    }

    private static boolean isBind(String s)
    {
        return s.length() > 1 && s.charAt(0) == '?';
    }

    private static int bind(String s)
    {
        return Integer.parseInt(s.substring(1));
    }

    private static boolean isIdent(String s)
    {
        return Character.isLetter(s.charAt(0)) || s.charAt(0) == '_';
    }

    private static boolean is(List<String> t, int i, String w)
    {
        return i >= 0 && i < t.size() && up(t.get(i)).equals(w);
    }

    private static int[] ints(List<Integer> l)
    {
        return l.stream().mapToInt(Integer::intValue).toArray();
    }

    /** Index of the parenthesis closing the one at i. */
    private static int close(List<String> t, int i)
    {
        int d = 0;
        for (int j = i; j < t.size(); j++)
        {
            if (t.get(j).equals("(")) d++;
            else if (t.get(j).equals(")") && --d == 0) return j;
        }
        return t.size() - 1;
    }

    /** First index from i at parenthesis and CASE depth 0 holding one of words, else t.size(). */
    private static int find(List<String> t, int i, Set<String> words)
    {
        int cases = 0;
        for (int j = i; j < t.size(); j++)
        {
            String w = up(t.get(j));
            if (w.equals("(")) j = close(t, j);
            else if (w.equals("CASE")) cases++;
            else if (w.equals("END") && cases > 0) cases--;
            else if (cases == 0 && words.contains(w)) return j;
        }
        return t.size();
    }

    /** The pieces of t between separators at depth 0. */
    private static List<List<String>> split(List<String> t, String sep)
    {
        List<List<String>> r = new ArrayList<>();
        int s = 0;
        for (int j = find(t, 0, Set.of(sep)); ; j = find(t, j + 1, Set.of(sep)))
        {
            if (j > s || j < t.size()) r.add(new ArrayList<>(t.subList(s, j)));
            if (j >= t.size()) return r;
            s = j + 1;
        }
    }

    /** A bind that is an operand of + - * /: Oracle takes it as a number. */
    private static boolean numericBind(List<String> t, int i)
    {
        return (i > 0 && ARITH.contains(t.get(i - 1)) && i > 1 && !t.get(i - 2).equals("(") && !t.get(i - 2).equals(","))
                || (i + 1 < t.size() && ARITH.contains(t.get(i + 1)));
    }

    // ---- SQL statements and expressions ----------------------------------------------------------

    /** The word before the '(' whose argument list t ends in (REPLACE(a, b, '') is Oracle's REPLACE(a, b)). */
    private static String opener(List<String> t)
    {
        for (int k = t.size() - 1, depth = 0; k > 0; k--)
            if (t.get(k).equals(")")) depth++;
            else if (t.get(k).equals("(") && depth-- == 0) return t.get(k - 1);
        return "";
    }

    /** One SQL statement or expression, rewritten. */
    private static List<String> sql(Ctx x, List<String> given)
    {
        List<String> in = new ArrayList<>(given);
        List<String> t = new ArrayList<>();
        for (int i = 0; i < in.size(); i++)
        {
            String s = in.get(i);
            String w = up(s);
            if (s.equals("''") && is(in, i + 1, ")") && is(t, t.size() - 1, ",") && up(opener(t)).equals("REPLACE")) t.remove(t.size() - 1);
            else if (s.equals("''")) t.add("NULL");
            else if (s.matches("\"[A-Z_][A-Z0-9_$#]*\"")) t.add(s.toLowerCase(Locale.ROOT));
            else if ((w.equals("NEXTVAL") || w.equals("CURRVAL")) && is(t, t.size() - 1, "."))
            {
                t.remove(t.size() - 1);
                StringBuilder seq = new StringBuilder(t.remove(t.size() - 1));
                while (t.size() > 1 && t.get(t.size() - 1).equals("."))
                {
                    t.remove(t.size() - 1);
                    seq.insert(0, t.remove(t.size() - 1) + ".");
                }
                t.add(w.toLowerCase(Locale.ROOT) + "('" + seq + "')");
            }
            else if (w.equals("SYSDATE") && !is(in, i + 1, "(") && !is(in, i - 1, ".")) t.add("date_trunc('second', localtimestamp)");
            else if (w.equals("TABLE") && is(in, i + 1, "(") && (is(in, i - 1, "FROM") || is(in, i - 1, ",") || is(in, i - 1, "JOIN")))
            {
                in.remove(close(in, i + 1));
                in.remove(i + 1);
            }
            else if (w.equals("SQL") && is(in, i + 1, "%") && is(in, i + 2, "ROWCOUNT"))
            {
                t.add("rc_");
                x.rowcount = true;
                i += 2;
            }
            else if (w.equals("MINUS")) t.add("EXCEPT");
            else if (w.equals("DECODE") && is(in, i + 1, "("))
            {
                int e = close(in, i + 1);
                t.addAll(decode(x, split(in.subList(i + 2, e), ",")));
                i = e;
            }
            else if (x.collections.contains(w) && is(in, i + 1, "("))
            {
                int e = close(in, i + 1);
                t.add(s + "[" + join(sql(x, in.subList(i + 2, e))) + "]");
                i = e;
            }
            else if (x.collections.contains(w) && is(in, i + 1, ".") && i + 2 < in.size()
                    && Set.of("LAST", "COUNT", "FIRST").contains(up(in.get(i + 2))))
            {
                // For an empty collection, FIRST gives 1 and LAST gives 0 here, while Oracle gives
                // NULL for both; COUNT gives 0 in both.
                t.add(up(in.get(i + 2)).equals("FIRST") ? "1" : "coalesce(cardinality(" + s + "), 0)");
                i += 2;
            }
            else t.add(s);
        }
        return concat(query(x, t));
    }

    /** DECODE(e, s1, r1, .., d) as a CASE that, like Oracle, lets NULL match NULL. */
    private static List<String> decode(Ctx x, List<List<String>> a)
    {
        List<String> e = concatLists(concatLists(List.of("("), sql(x, a.get(0))), List.of(")"));
        List<String> r = new ArrayList<>(List.of("CASE"));
        int i = 1;
        for (; i + 1 < a.size(); i += 2)
        {
            r.add("WHEN");
            r.addAll(e);
            r.add("IS NOT DISTINCT FROM");
            r.addAll(sql(x, a.get(i)));
            r.add("THEN");
            r.addAll(sql(x, a.get(i + 1)));
        }
        if (i < a.size())
        {
            r.add("ELSE");
            r.addAll(sql(x, a.get(i)));
        }
        r.add("END");
        return r;
    }

    /** Query blocks of t (and of its parentheses): ROWNUM, (+), CONNECT BY, derived-table aliases. */
    private static List<String> query(Ctx x, List<String> in)
    {
        List<String> t = new ArrayList<>();
        for (int i = 0; i < in.size(); i++)
        {
            t.add(in.get(i));
            if (in.get(i).equals("("))
            {
                int e = close(in, i);
                t.addAll(query(x, in.subList(i + 1, e)));
                if (e < in.size()) t.add(")");
                i = e;
            }
        }
        int s = find(t, 0, Set.of("SELECT"));
        if (s >= t.size()) return t;
        List<String> r = new ArrayList<>(t.subList(0, s));
        while (s < t.size())
        {
            int e = find(t, s + 1, Set.of("UNION", "INTERSECT", "EXCEPT"));
            r.addAll(select(x, t.subList(s, e)));
            s = find(t, e, Set.of("SELECT"));
            r.addAll(t.subList(e, s));
        }
        return r;
    }

    /** One SELECT .. [FROM ..] [WHERE ..] ... at depth 0. */
    private static List<String> select(Ctx x, List<String> t)
    {
        Map<String, List<String>> c = new LinkedHashMap<>();
        String key = "SELECT";
        int s = 1;
        for (int j = find(t, 1, CLAUSES); ; j = find(t, j + 1, CLAUSES))
        {
            c.put(key, new ArrayList<>(t.subList(s, j)));
            if (j >= t.size()) break;
            key = up(t.get(j));
            s = j + 1;
            if (is(t, s, "BY") || is(t, s, "WITH")) s++;
            if (key.equals("ORDER") && is(t, s, "SIBLINGS"))
            {
                key = "SIBLINGS";
                s += 2;
            }
        }
        List<String> limit = null;
        List<String> list = new ArrayList<>();
        for (List<String> item : split(c.get("SELECT"), ","))
        {
            if (!list.isEmpty()) list.add(",");
            if (item.size() == 1 && is(item, 0, "ROWNUM")) item.add("rownum");
            item.set(0, is(item, 0, "ROWNUM") ? ROW_NUMBER : item.get(0));
            list.addAll(item);
        }
        c.put("SELECT", list);
        if (c.containsKey("ORDER")) c.put("ORDER", orderBy(c.get("SELECT"), c.get("ORDER")));
        Map<String, List<String>> joins = new LinkedHashMap<>();
        if (c.containsKey("WHERE"))
        {
            List<String> where = new ArrayList<>();
            for (List<String> cond : conjuncts(c.get("WHERE")))
            {
                int p = cond.indexOf("(+)");
                if (p >= 2 && cond.get(p - 2).equals("."))
                {
                    cond.removeIf(w -> w.equals("(+)"));
                    List<String> on = joins.computeIfAbsent(up(cond.get(p - 3)), k -> new ArrayList<>());
                    if (!on.isEmpty()) on.add("AND");
                    on.addAll(cond);
                    continue;
                }
                if (cond.size() > 2 && is(cond, 0, "ROWNUM"))
                {
                    String op = cond.get(1);
                    int or = find(cond, 2, Set.of("OR"));
                    List<String> e = concatLists(concatLists(List.of("("), cond.subList(2, or)), List.of(")"));
                    if (or < cond.size() && (op.equals("<=") || op.equals("<")))
                    {
                        // ROWNUM <= e OR c: every row when c holds (c not depending on the row)
                        limit = concatLists(concatLists(List.of("CASE WHEN"), cond.subList(or + 1, cond.size())),
                                concatLists(concatLists(List.of("THEN NULL ELSE"), e), List.of(op.equals("<") ? "- 1 END" : "END")));
                        continue;
                    }
                    if (op.equals(">=") || op.equals(">"))
                        cond = concatLists(List.of("1", op), e);
                    else
                    {
                        limit = op.equals("<=") ? e : op.equals("<") ? concatLists(e, List.of("- 1"))
                                : cond.size() == 3 && cond.get(2).equals("1") ? List.of("1")
                                : concatLists(concatLists(List.of("CASE WHEN"), e), List.of("= 1 THEN 1 ELSE 0 END"));
                        continue;
                    }
                }
                if (!where.isEmpty()) where.add("AND");
                where.addAll(cond);
            }
            if (where.isEmpty()) c.remove("WHERE");
            else c.put("WHERE", where);
        }
        if (c.containsKey("FROM"))
        {
            List<List<String>> items = split(c.get("FROM"), ",");
            List<String> from = new ArrayList<>();
            List<String> outer = new ArrayList<>();
            for (List<String> item : items)
            {
                if (is(item, 0, "(") && close(item, 0) == item.size() - 1) item.add("sq_" + ++x.aliases);
                String alias = up(item.get(item.size() - 1));
                List<String> on = joins.get(alias);
                List<String> to = on == null ? from : outer;
                if (on != null)
                {
                    to.add("LEFT JOIN");
                    to.addAll(item);
                    to.add("ON");
                    to.addAll(on);
                    continue;
                }
                if (!to.isEmpty()) to.add(joins.isEmpty() ? "," : "CROSS JOIN");
                to.addAll(item);
            }
            from.addAll(outer);
            c.put("FROM", from);
        }
        if (c.containsKey("CONNECT")) return connectBy(x, c);
        List<String> r = new ArrayList<>(List.of("SELECT"));
        for (Map.Entry<String, List<String>> e : c.entrySet())
        {
            if (!e.getKey().equals("SELECT")) r.add(Set.of("GROUP", "ORDER").contains(e.getKey()) ? e.getKey() + " BY" : e.getKey());
            r.addAll(e.getValue());
        }
        if (limit != null)
        {
            r.add("LIMIT");
            r.addAll(limit);
        }
        return r;
    }

    /** ORDER BY items; an alias of the select list inside an expression stands for its expression, as in Oracle. */
    private static List<String> orderBy(List<String> select, List<String> order)
    {
        Map<String, List<String>> alias = new HashMap<>();
        for (List<String> item : split(select, ","))
        {
            int n = item.size();
            if (n > 1 && isIdent(item.get(n - 1)) && !item.get(n - 2).equals("."))
                alias.put(up(item.get(n - 1)), item.subList(0, is(item, n - 2, "AS") ? n - 2 : n - 1));
        }
        List<String> r = new ArrayList<>();
        for (List<String> item : split(order, ","))
        {
            if (!r.isEmpty()) r.add(",");
            boolean bare = item.size() == 1 || !is(item, 1, "(") && !is(item, 1, ".") && Set.of("ASC", "DESC", "NULLS").contains(up(item.get(1)));
            for (int i = 0; i < item.size(); i++)
            {
                String w = item.get(i);
                List<String> e = alias.get(up(w));
                if (up(w).equals("ROWNUM")) r.add(ROW_NUMBER);
                else if (!bare && e != null && !is(item, i - 1, ".") && !is(item, i + 1, "(") && !is(item, i + 1, "."))
                    r.addAll(concatLists(concatLists(List.of("("), e), List.of(")")));
                else r.add(w);
            }
        }
        return r;
    }

    /** The conditions of a WHERE joined by AND at depth 0 (the AND of BETWEEN stays). */
    private static List<List<String>> conjuncts(List<String> t)
    {
        List<List<String>> r = new ArrayList<>();
        int s = 0;
        boolean between = false;
        for (int j = find(t, 0, Set.of("AND", "BETWEEN")); ; j = find(t, j + 1, Set.of("AND", "BETWEEN")))
        {
            if (j < t.size() && up(t.get(j)).equals("BETWEEN"))
            {
                between = true;
                continue;
            }
            if (j < t.size() && between)
            {
                between = false;
                continue;
            }
            r.add(new ArrayList<>(t.subList(s, j)));
            if (j >= t.size()) return r;
            s = j + 1;
        }
    }

    /**
     * START WITH s CONNECT BY c [ORDER SIBLINGS BY o] as a recursive CTE: each row carries the path
     * of its sibling ranks from the root, and the rows come in path order.
     */
    private static List<String> connectBy(Ctx x, Map<String, List<String>> c)
    {
        List<String> src = concatLists(concatLists(List.of("(SELECT * FROM"), c.get("FROM")), List.of(") x_"));
        List<String> cond = new ArrayList<>();
        List<String> by = c.getOrDefault("SIBLINGS", List.of("1"));
        for (int i = 0; i < c.get("CONNECT").size(); i++)
        {
            String w = c.get("CONNECT").get(i);
            if (up(w).equals("PRIOR")) cond.add("p_." + c.get("CONNECT").get(++i));
            else cond.add(isIdent(w) && !STOP.contains(up(w)) && !is(c.get("CONNECT"), i + 1, "(") ? "x_." + w : w);
        }
        List<String> order = new ArrayList<>();
        for (String w : by) order.add(isIdent(w) && !STOP.contains(up(w)) ? "x_." + w : w);
        List<String> r = new ArrayList<>(List.of("SELECT"));
        r.addAll(c.get("SELECT"));
        r.add("FROM (WITH RECURSIVE cb_ AS (SELECT x_.*, ARRAY[row_number() over (ORDER BY");
        r.addAll(order);
        r.add(")] AS path_ FROM");
        r.addAll(src);
        if (c.containsKey("START"))
        {
            r.add("WHERE");
            r.addAll(c.get("START"));
        }
        r.add("UNION ALL SELECT x_.*, p_.path_ || row_number() over (ORDER BY");
        r.addAll(order);
        r.add(") FROM");
        r.addAll(src);
        r.add("JOIN cb_ p_ ON");
        r.addAll(cond);
        r.add(") SELECT * FROM cb_) cb_");
        if (c.containsKey("WHERE"))
        {
            r.add("WHERE");
            r.addAll(c.get("WHERE"));
        }
        r.add("ORDER BY");
        if (c.containsKey("ORDER")) r.addAll(concatLists(c.get("ORDER"), List.of(",")));
        r.add("path_");
        return r;
    }

    /** a || b || c as one concat() that, like Oracle's ||, skips NULLs (and gives NULL for ''). */
    private static List<String> concat(List<String> in)
    {
        List<String> t = new ArrayList<>();
        for (int i = 0; i < in.size(); i++)
        {
            t.add(in.get(i));
            if (in.get(i).equals("("))
            {
                int e = close(in, i);
                t.addAll(concat(in.subList(i + 1, e)));
                if (e < in.size()) t.add(")");
                i = e;
            }
        }
        List<String> r = new ArrayList<>();
        for (int i = 0; i < t.size();)
        {
            int e = operand(t, i);
            if (e > i && is(t, e, "||"))
            {
                r.add("nullif(concat(");
                r.addAll(text(t.subList(i, e)));
                for (int n; is(t, e, "||") && (n = operand(t, e + 1)) > e + 1; e = n)
                {
                    r.add(",");
                    r.addAll(text(t.subList(e + 1, n)));
                }
                r.add("), '')");
                i = e;
            }
            else if (e > i)
            {
                r.addAll(t.subList(i, e));
                i = e;
            }
            else r.add(t.get(i++));
        }
        return r;
    }

    /** An operand of concat(): a bare bind gets the type text, which concat() cannot infer. */
    private static List<String> text(List<String> t)
    {
        return t.size() == 1 && isBind(t.get(0)) ? List.of("CAST(", t.get(0), "AS text)") : t;
    }

    /** End of the operand starting at i (terms joined by + - * /), or i when none starts there. */
    private static int operand(List<String> t, int i)
    {
        int j = primary(t, i < t.size() && (t.get(i).equals("-") || t.get(i).equals("+")) ? i + 1 : i);
        if (j < 0) return i;
        for (int k; j < t.size() && ARITH.contains(t.get(j)) && (k = primary(t, j + 1)) > 0; ) j = k;
        return j;
    }

    private static int primary(List<String> t, int i)
    {
        if (i >= t.size()) return -1;
        String s = t.get(i);
        if (s.equals("(")) return close(t, i) + 1;
        if (s.startsWith("'") || s.startsWith("\"") || isBind(s) || Character.isDigit(s.charAt(0))) return i + 1;
        if (!isIdent(s) || STOP.contains(up(s))) return -1;
        int j = i + 1;
        while (is(t, j, ".") && j + 1 < t.size()) j += 2;
        if (is(t, j, "(")) j = close(t, j) + 1;
        return j;
    }

    // ---- PL/SQL blocks ----------------------------------------------------------------------------

    /** The block as a DO statement whose IN binds are format() arguments (%n$L) and OUT binds o_n. */
    private static String block(Ctx x, List<String> t, List<Integer> ins, List<Integer> outs) throws SQLException
    {
        List<String> decl = new ArrayList<>();
        int i = 0;
        if (is(t, 0, "DECLARE"))
        {
            int b = find(t, 1, Set.of("BEGIN"));
            for (List<String> d : split(t.subList(1, b), ";"))
                if (!d.isEmpty()) decl.addAll(declaration(x, d));
            i = b;
        }
        int end = t.size();
        if (end > i + 1 && t.get(end - 1).equals(";")) end--;
        if (!is(t, end - 1, "END") && is(t, end - 2, "END")) end--;
        if (is(t, end - 1, "END")) end--;
        x.rowcount = join(t).toUpperCase(Locale.ROOT).contains("SQL%ROWCOUNT");
        List<String> body = new ArrayList<>(List.of("BEGIN"));
        body.addAll(statements(x, t.subList(i + 1, end)));
        body.add("END b_ ;");
        StringBuilder vars = new StringBuilder();
        for (int o : outs) vars.append(" o_").append(o).append(" text;");
        if (x.dummy) vars.append(" x_ text;");
        if (x.rowcount) vars.append(" rc_ bigint;");
        for (String r : x.records) vars.append(" ").append(r).append(" record;");
        StringBuilder b = new StringBuilder("#variable_conflict use_column\n");
        b.append(vars.length() > 0 ? "DECLARE" + vars + "\n" : "").append("BEGIN\n<<b_>>\n");
        if (!decl.isEmpty()) b.append("DECLARE ").append(text(x, decl, ins)).append("\n");
        b.append(text(x, body, ins)).append("\n");
        if (!outs.isEmpty())
        {
            StringBuilder a = new StringBuilder();
            for (int o : outs) a.append(a.length() > 0 ? ", o_" : "o_").append(o);
            b.append("PERFORM set_config('oracle_block.out', ARRAY[").append(a).append("]::text, true);\n");
        }
        b.append("END");
        String tag = "$b_$";
        while (b.indexOf(tag) >= 0) tag = tag.replace("_$", "_0$");
        return "DO " + tag + "\n" + b + "\n" + tag;
    }

    /** Final text of block tokens: binds as %n$L (or o_n), every other '%' doubled for format(). */
    private static String text(Ctx x, List<String> t, List<Integer> ins)
    {
        List<String> r = new ArrayList<>();
        for (int i = 0; i < t.size(); i++)
        {
            String s = t.get(i);
            if (x.isOut(s)) r.add("o_" + bind(s));
            else if (isBind(s)) r.add("%" + (ins.indexOf(bind(s)) + 1) + "$L" + (numericBind(t, i) ? "::numeric" : ""));
            else r.add(s.replace("%", "%%"));
        }
        return join(r);
    }

    /** name type [:= v]; with Oracle's package collections as arrays and REF CURSOR types as refcursor. */
    private static List<String> declaration(Ctx x, List<String> d)
    {
        if (is(d, 0, "TYPE"))
        {
            if (is(d, 2, "IS") && is(d, 3, "REF")) x.cursorTypes.add(up(d.get(1)));
            return List.of();
        }
        List<String> r = new ArrayList<>(d);
        if (r.size() > 1 && x.cursorTypes.contains(up(r.get(1))))
            r = new ArrayList<>(List.of(r.get(0), "refcursor"));
        else if (r.size() > 3 && r.get(2).equals(".") && !is(r, 4, "%"))
        {
            x.collections.add(up(r.get(0)));
            int a = r.indexOf(":=");
            r = new ArrayList<>(r.subList(0, 4));
            r.set(3, r.get(3) + "[]");
            if (a > 0) r.addAll(List.of(":=", "'{}'"));
        }
        else
        {
            int a = r.indexOf(":=");
            if (a > 0) r = concatLists(r.subList(0, a + 1), sql(x, r.subList(a + 1, r.size())));
        }
        r.add(";");
        return r;
    }

    private static List<String> concatLists(List<String> a, List<String> b)
    {
        List<String> r = new ArrayList<>(a);
        r.addAll(b);
        return r;
    }

    /** The statements of a block body, structure kept, each simple statement rewritten. */
    private static List<String> statements(Ctx x, List<String> t) throws SQLException
    {
        List<String> r = new ArrayList<>();
        for (int i = 0; i < t.size();)
        {
            String w = up(t.get(i));
            if (w.equals("IF") || w.equals("ELSIF") || w.equals("WHILE") || w.equals("WHEN"))
            {
                int j = find(t, i + 1, Set.of("THEN", "LOOP"));
                r.add(w);
                r.addAll(w.equals("WHEN") ? t.subList(i + 1, j) : sql(x, t.subList(i + 1, j)));
                r.add(j < t.size() ? t.get(j) : "THEN");
                i = j + 1;
            }
            else if (Set.of("ELSE", "BEGIN", "LOOP", "EXCEPTION", "THEN").contains(w))
            {
                r.add(w);
                i++;
            }
            else if (w.equals("END"))
            {
                int j = find(t, i, Set.of(";"));
                r.addAll(t.subList(i, Math.min(j + 1, t.size())));
                i = j + 1;
            }
            else if (w.equals("DECLARE"))
            {
                int j = find(t, i + 1, Set.of("BEGIN"));
                r.add(w);
                for (List<String> d : split(t.subList(i + 1, j), ";"))
                    if (!d.isEmpty()) r.addAll(declaration(x, d));
                i = j;
            }
            else if (w.equals("FOR") && is(t, i + 2, "IN"))
            {
                int j = find(t, i + 3, Set.of("LOOP"));
                List<String> range = t.subList(i + 3, j);
                r.addAll(List.of("FOR", t.get(i + 1), "IN"));
                if (is(range, 0, "(") && close(range, 0) == range.size() - 1)
                {
                    x.records.add(t.get(i + 1));
                    r.addAll(sql(x, range.subList(1, range.size() - 1)));
                }
                else r.addAll(sql(x, range));
                r.add("LOOP");
                i = j + 1;
            }
            else
            {
                int j = find(t, i, Set.of(";"));
                r.addAll(simple(x, t.subList(i, j)));
                r.add(";");
                i = j + 1;
            }
        }
        return r;
    }

    private static List<String> simple(Ctx x, List<String> s) throws SQLException
    {
        String w = up(s.get(0));
        int a = find(s, 0, Set.of(":="));
        if (Set.of("SELECT", "WITH", "INSERT", "UPDATE", "DELETE", "MERGE").contains(w))
        {
            List<String> r = sql(x, s);
            int into = w.equals("SELECT") ? find(r, 0, Set.of("INTO")) : r.size();
            if (into < r.size())
            {
                r.add(into + 1, "STRICT");
                for (int i = into + 2, f = find(r, into, Set.of("FROM")); i < f; i++)
                    if (isBind(r.get(i)) && !x.isOut(r.get(i)))
                    {
                        r.set(i, "x_");
                        x.dummy = true;
                    }
            }
            if (x.rowcount) r.addAll(List.of(";", "GET DIAGNOSTICS rc_ = ROW_COUNT"));
            return r;
        }
        // COMMIT and ROLLBACK become a null statement, so nothing is committed or rolled back
        // inside the block, unlike Oracle, where either one ends the transaction at that point.
        if (w.equals("COMMIT") || w.equals("ROLLBACK") || w.equals("NULL")) return List.of("NULL");
        if (w.equals("RETURN")) return List.of("EXIT b_");
        if (w.equals("OPEN") && is(s, 2, "FOR"))
            return concatLists(List.of("OPEN", s.get(1), "FOR EXECUTE"), sql(x, s.subList(3, s.size())));
        if (w.equals("FETCH") || w.equals("CLOSE") || w.equals("EXIT")) return s;
        if (a == 1 && isBind(s.get(0)) && !x.isOut(s.get(0)))
        {
            x.dummy = true;
            return concatLists(List.of("x_", ":="), sql(x, s.subList(a + 1, s.size())));
        }
        if (a < s.size()) return concatLists(concatLists(sql(x, s.subList(0, a)), List.of(":=")), sql(x, s.subList(a + 1, s.size())));
        if (s.size() == 3 && x.collections.contains(w) && is(s, 2, "EXTEND"))
            return List.of(s.get(0), ":=", "array_append(" + s.get(0) + ", NULL)");
        return call(x, s);
    }

    /**
     * A procedure call: PERFORM f(ins), or SELECT * INTO outs FROM f(ins) when the PostgreSQL function
     * (found in the catalog by name and argument count) declares OUT or INOUT parameters; the IN
     * arguments are cast to the declared types, as Oracle converts them.
     */
    private static List<String> call(Ctx x, List<String> s) throws SQLException
    {
        int p = s.indexOf("(");
        if (p < 0) p = s.size();
        String name = String.join("", s.subList(0, p));
        List<List<String>> args = p < s.size() ? split(s.subList(p + 1, close(s, p)), ",") : new ArrayList<>();
        if (args.size() == 1 && args.get(0).isEmpty()) args.clear();
        String[] sig = signature(x, name, args);
        List<String> r = new ArrayList<>();
        List<String> targets = new ArrayList<>();
        for (int i = 0; i < args.size(); i++)
        {
            List<String> arg = sql(x, args.get(i));
            boolean outBind = arg.size() == 1 && x.isOut(arg.get(0));
            char mode = sig[i].charAt(0);
            String type = sig[i].substring(1);
            if (mode != 'o')
            {
                r.add(r.isEmpty() ? "" : ",");
                if (!type.isEmpty() && !type.startsWith("any") && !type.contains("\"any\"")) r.add("CAST(");
                r.addAll(outBind ? List.of("NULL") : arg);
                if (!type.isEmpty() && !type.startsWith("any") && !type.contains("\"any\"")) r.add("AS " + type + ")");
            }
            if (mode == 'o' || mode == 'b')
            {
                boolean var = arg.size() == 1 && (outBind || isIdent(arg.get(0)) && !up(arg.get(0)).equals("NULL"));
                x.dummy |= !var;
                targets.add(var ? arg.get(0) : "x_");
            }
        }
        r.add(0, name + "(");
        r.add(")");
        if (targets.isEmpty()) return concatLists(List.of("PERFORM"), r);
        List<String> q = new ArrayList<>(List.of("SELECT * INTO"));
        for (String target : targets) q.addAll(q.size() > 1 ? List.of(",", target) : List.of(target));
        q.add("FROM");
        q.addAll(r);
        return q;
    }

    /**
     * Per argument its mode ('i', 'o' or 'b' for INOUT) followed by its PostgreSQL type, from
     * pg_proc; without a match the OUT binds are 'o', the rest 'i', types unknown.
     */
    private static String[] signature(Ctx x, String name, List<List<String>> args) throws SQLException
    {
        String[] m = new String[args.size()];
        for (int i = 0; i < m.length; i++) m[i] = args.get(i).size() == 1 && x.isOut(args.get(i).get(0)) ? "o" : "i";
        if (x.c == null || args.stream().anyMatch(a -> a.contains("=>"))) return m;
        int dot = name.lastIndexOf('.');
        String q = "SELECT coalesce(p.proargmodes::text[], array_fill('i'::text, ARRAY[p.pronargs::int])),"
                + " ARRAY(SELECT format_type(a, NULL) FROM unnest(coalesce(p.proallargtypes, p.proargtypes::oid[])) WITH ORDINALITY u(a, k) ORDER BY k)"
                + " FROM pg_proc p JOIN pg_namespace n ON n.oid = p.pronamespace WHERE p.proname = lower(?) AND "
                + (dot < 0 ? "n.nspname = ANY (current_schemas(true)) AND ? = ''" : "n.nspname = lower(?)")
                + " ORDER BY array_position(current_schemas(true), n.nspname)";
        try (PreparedStatement ps = x.c.prepareStatement(q))
        {
            ps.setString(1, name.substring(dot + 1));
            ps.setString(2, dot < 0 ? "" : name.substring(0, dot));
            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    String[] modes = (String[]) rs.getArray(1).getArray();
                    String[] types = (String[]) rs.getArray(2).getArray();
                    List<String> sig = new ArrayList<>();
                    for (int i = 0; i < modes.length; i++)
                        if (!modes[i].equals("t")) sig.add(modes[i].replace('v', 'i') + types[i]);
                    if (sig.size() == m.length) return sig.toArray(new String[0]);
                }
            }
        }
        return m;
    }
}
