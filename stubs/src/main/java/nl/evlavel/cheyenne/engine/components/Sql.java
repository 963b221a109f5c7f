// Stand-in for the engine's Sql component (the engine cannot be had), on PostgreSQL. The nth
// addParameters binds the nth '?'; IN values go as text whose type the server infers ("" as
// NULL); OUT parameters become variables of their names. Result columns become variables (values
// of several rows joined by ','), and setId keeps the rows for Loop. Oracle-dialect text (part 004,
// and PL/SQL blocks) goes through OracleAdapter first.
package nl.evlavel.cheyenne.engine.components;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.evlavel.cheyenne.engine.Context;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class Sql
{
    public enum InOutType { IN, OUT }
    public enum SqlOutType { NUM }

    private static final Logger log4j = Log4jUtil.createLogger();

    private final Context context;
    private String id;
    private final StringBuilder text = new StringBuilder();
    private final List<String> values = new ArrayList<>();
    private final List<Boolean> outs = new ArrayList<>();

    public Sql(Context context)
    {
        this.context = context;
    }

    public Sql setId(String id)
    {
        this.id = id;
        return this;
    }

    public Sql start()
    {
        text.setLength(0);
        values.clear();
        outs.clear();
        return this;
    }

    public Sql append(String sql)
    {
        text.append(sql);
        return this;
    }

    public Sql addParameters(String value, InOutType type)
    {
        values.add(value);
        outs.add(type == InOutType.OUT);
        return this;
    }

    public Sql addParameters(String value, InOutType type, SqlOutType outType)
    {
        return addParameters(value, type);
    }

    public Sql finish()
    {
        String sql = text.toString();
        boolean[] out = new boolean[outs.size()];
        List<String> outNames = new ArrayList<>();
        List<String> inValues = new ArrayList<>();
        for (int i = 0; i < out.length; i++)
        {
            out[i] = outs.get(i);
            (out[i] ? outNames : inValues).add(values.get(i));
        }
        try
        {
            Connection c = context.connection();
            boolean outsAsRow = !outNames.isEmpty();
            // part 004's text, and a PL/SQL block wherever it stands, is Oracle dialect
            if ((context.oracleDialect() || sql.trim().matches("(?is)(BEGIN|DECLARE)\\b.*")) && !sql.trim().startsWith("{"))
            {
                OracleAdapter.Adapted a = OracleAdapter.adapt(c, sql, values.toArray(new String[0]), out);
                sql = a.sql;
                outsAsRow = a.outsAsRow;
                inValues.clear();
                for (int p : a.params) inValues.add(values.get(p));
            }
            else if (sql.trim().startsWith("{"))
            {
                sql = callToSelect(sql, out);
            }
            try (PreparedStatement ps = c.prepareStatement(sql))
            {
                for (int i = 0; i < inValues.size(); i++)
                {
                    String v = inValues.get(i);
                    if (v == null || v.isEmpty()) ps.setNull(i + 1, Types.OTHER);
                    else ps.setString(i + 1, v);
                }
                if (ps.execute()) take(ps.getResultSet(), outsAsRow ? outNames : null);
                else if (outsAsRow) take(null, outNames);
            }
        }
        catch (SQLException e)
        {
            log4j.warn("Statement failed: " + e.getMessage() + "\n" + text);
            throw new IllegalStateException("SQL error: " + e.getMessage(), e);
        }
        return this;
    }

    /** The rows become column variables (and the set of id), or the first row the OUT variables. */
    private void take(ResultSet rs, List<String> outNames) throws SQLException
    {
        List<Map<String, String>> rows = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        if (rs != null)
        {
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) labels.add(Context.key(md.getColumnLabel(i)));
            while (rs.next())
            {
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 1; i <= labels.size(); i++)
                {
                    String v = rs.getString(i);
                    row.put(labels.get(i - 1), v == null ? "" : v);
                }
                rows.add(row);
            }
        }
        if (outNames != null)
        {
            for (int i = 0; i < outNames.size(); i++)
            {
                String v = rows.isEmpty() || i >= labels.size() ? "" : rows.get(0).get(labels.get(i));
                context.setValues(outNames.get(i), List.of(v));
            }
            return;
        }
        if (id != null) context.putSet(id, rows);
        if (rows.isEmpty()) return;
        for (String label : labels)
        {
            List<String> column = new ArrayList<>();
            for (Map<String, String> row : rows) column.add(row.get(label));
            context.setValues(label, column);
        }
    }

    /**
     * "{ ? = call f(a, ?, ...) }" as "SELECT * FROM f(a, ...)": the OUT '?'s leave the argument
     * list and come back as the columns of the one row, in order, as JDBC does for PostgreSQL.
     */
    static String callToSelect(String sql, boolean[] out)
    {
        String body = sql.trim();
        body = body.substring(1, body.length() - 1).trim();
        StringBuilder b = new StringBuilder();
        int param = 0;
        boolean quoted = false;
        for (int i = 0; i < body.length(); i++)
        {
            char ch = body.charAt(i);
            if (ch == '\'') quoted = !quoted;
            if (ch == '?' && !quoted)
            {
                if (param < out.length && out[param++])
                {
                    b.append('\u0000');
                    continue;
                }
            }
            b.append(ch);
        }
        String s = b.toString().replaceFirst("^\\u0000\\s*=\\s*", "");
        s = s.replaceAll("\\u0000\\s*,\\s*", "").replaceAll(",\\s*\\u0000", "").replace("\u0000", "");
        s = s.replaceFirst("(?i)^call\\s+", "");
        return "SELECT * FROM " + s;
    }
}
