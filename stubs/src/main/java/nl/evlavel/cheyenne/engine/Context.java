// Stand-in, part of the engine stand-in (the engine cannot be had): the variables of one dialog
// request, its session and the settings, the result sets Sql keeps for Loop, the redirect and the
// printed answer. Names are case-insensitive; lookup goes Loop row, request, request parameters,
// flash, session, settings.
package nl.evlavel.cheyenne.engine;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Context
{
    /** Session scope and flash scope of one signed-in browser. */
    public static final class Session
    {
        final String id;
        final Map<String, String> vars = new ConcurrentHashMap<>();
        Map<String, String> flashNow = new ConcurrentHashMap<>();
        Map<String, String> flashNext = new ConcurrentHashMap<>();

        Session(String id)
        {
            this.id = id;
        }

        /** A new request of this session sees what the previous one put in flash scope. */
        void nextRequest()
        {
            flashNow = flashNext;
            flashNext = new ConcurrentHashMap<>();
        }
    }

    private static final Map<String, String> SETTINGS = loadSettings();

    final Session session;
    final Map<String, List<String>> params;
    final Map<String, List<String>> vars;
    final Set<String> assigned;
    final Map<String, List<Map<String, String>>> sets;
    final Deque<Map<String, String>> rows = new ArrayDeque<>();
    final StringBuilder out = new StringBuilder();
    final Connection[] connection;
    String redirect;
    boolean oracle;

    Context(Session session, Map<String, List<String>> params)
    {
        this(session, params, new HashMap<>(), new HashMap<>(), new Connection[1]);
    }

    Context(Session session, Map<String, List<String>> params, Connection[] connection)
    {
        this(session, params, new HashMap<>(), new HashMap<>(), connection);
    }

    private Context(Session session, Map<String, List<String>> params, Map<String, List<String>> vars,
                    Map<String, List<Map<String, String>>> sets, Connection[] connection)
    {
        this.session = session;
        this.params = params;
        this.vars = vars;
        this.sets = sets;
        this.connection = connection;
        this.assigned = new HashSet<>();
    }

    /** A context with the same variables, result sets and connection, printing on its own. */
    Context include()
    {
        Context c = new Context(session, params, vars, sets, connection);
        c.oracle = oracle;
        return c;
    }

    /** A context with the same parameters, session and connection but request variables of its own. */
    Context fresh()
    {
        return new Context(session, params, new HashMap<>(), new HashMap<>(), connection);
    }

    /** The case-insensitive form of a variable name. */
    public static String key(String name)
    {
        return name.toUpperCase(Locale.ROOT);
    }

    public static String setting(String name)
    {
        String v = System.getProperty(name);
        return v != null ? v : SETTINGS.get(key(name));
    }

    /** The value of a variable; several values are joined by ','; null when unknown. */
    public String get(String name)
    {
        List<String> v = values(name);
        if (v != null) return String.join(",", v);
        String k = key(name);
        String s = session.flashNow.get(k);
        if (s == null) s = session.vars.get(k);
        if (s == null) s = setting(name);
        if (s == null)
        {
            switch (k)
            {
                case "SESSIONID": return session.id;
                case "UCDDID": return get("cddid");
                case "SUBBUTTON": return get("target");
                case "CMODEPREFIX":
                    String cmode = get("cmode");
                    return cmode == null ? null : cmode.split("_")[0];
                default: return null;
            }
        }
        return s;
    }

    /** The values of a Loop row, request variable or request parameter; null when it is none of those. */
    public List<String> values(String name)
    {
        String k = key(name);
        for (Map<String, String> row : rows)
        {
            if (row.containsKey(k)) return List.of(row.get(k));
        }
        List<String> v = vars.get(k);
        if (v == null) v = params.get(k);
        return v;
    }

    public void set(String name, String value, String scope)
    {
        String k = key(name);
        if ("session".equalsIgnoreCase(scope))
        {
            session.vars.put(k, value);
        }
        else if ("flash".equalsIgnoreCase(scope))
        {
            session.flashNow.put(k, value);
            session.flashNext.put(k, value);
        }
        else
        {
            assigned.add(k);
        }
        if (scope == null || scope.isEmpty() || vars.containsKey(k)) vars.put(k, List.of(value));
    }

    public void setValues(String name, List<String> values)
    {
        vars.put(key(name), values);
    }

    public void putSet(String id, List<Map<String, String>> rows)
    {
        sets.put(key(id), rows);
    }

    public List<Map<String, String>> getSet(String id)
    {
        return sets.get(key(id));
    }

    public void pushRow(Map<String, String> row)
    {
        rows.push(row);
    }

    public void popRow(Map<String, String> row)
    {
        rows.remove(row);
    }

    public void redirect(String query)
    {
        redirect = query;
    }

    public boolean oracleDialect()
    {
        return oracle;
    }

    /** The request's database connection, opened on first use with the settings' JDBC url. */
    public Connection connection()
    {
        try
        {
            if (connection[0] == null)
            {
                connection[0] = DriverManager.getConnection(setting("jdbc.url"), setting("jdbc.user"), setting("jdbc.password"));
            }
            return connection[0];
        }
        catch (SQLException e)
        {
            throw new IllegalStateException("No database: " + e.getMessage(), e);
        }
    }

    void close()
    {
        try
        {
            if (connection[0] != null) connection[0].close();
        }
        catch (SQLException e)
        {
            // nothing left to do with a connection that fails to close
        }
        connection[0] = null;
    }

    private static Map<String, String> loadSettings()
    {
        Properties p = new Properties();
        try (InputStream in = Context.class.getResourceAsStream("/chy.properties"))
        {
            if (in != null) p.load(in);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        Map<String, String> m = new HashMap<>();
        for (String n : p.stringPropertyNames()) m.put(key(n), p.getProperty(n));
        return m;
    }
}
