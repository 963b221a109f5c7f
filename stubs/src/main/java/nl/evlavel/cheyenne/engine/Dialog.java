// Stand-in for the engine's dialog base class (the engine cannot be had). A dialog runs
// initialize, loadSection and dialogSection to print its screen, or initialize and submitSection
// for a posted form; the host drives it. resolve() substitutes %NAME% references, innermost first.
package nl.evlavel.cheyenne.engine;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.evlavel.cheyenne.engine.components.Textfile;

public abstract class Dialog
{
    public enum ESCAPING { NONE, URL }

    private final Map<String, String> annotations = new HashMap<>();
    private Context context;

    void attach(Context context)
    {
        this.context = context;
    }

    protected void initialize() { }

    protected void loadSection() { }

    protected void dialogSection() { }

    protected void submitSection() { }

    /** Dialogs declare no variables, so legacy mode (undeclared variables visible) changes nothing here. */
    protected void setLegacyMode(boolean legacyMode) { }

    protected String getAnnotation(String name)
    {
        return annotations.get(name);
    }

    protected void setAnnotation(String name, String value)
    {
        annotations.put(name, value);
    }

    /** The active role of the session user, "" when none. */
    protected String getRole()
    {
        String role = context.session.vars.get("CUSERROLE");
        return role == null ? "" : role;
    }

    protected String getTarget()
    {
        return resolve("%target%", ESCAPING.NONE);
    }

    /** The index in langs of the session language, 0 when it is not there. */
    protected int getLanguageIdx(String[] langs)
    {
        String lang = context.get("clanguage");
        for (int i = 0; i < langs.length; i++)
        {
            if (langs[i] != null && langs[i].equals(lang)) return i;
        }
        return 0;
    }

    /** Resolves the template and XML-escapes what it substitutes. */
    protected String resolve(String template)
    {
        return resolve(template, null, context);
    }

    protected String resolve(String template, ESCAPING escaping)
    {
        return resolve(template, escaping, context);
    }

    /** The value of a variable for splicing into SQL where no bind can stand (ORDER BY, paging). */
    protected String resolveColumnName(String name)
    {
        String v = context.get(name);
        if (v == null) return "";
        if (!v.matches("[A-Za-z0-9_.,() ]*")) throw new IllegalArgumentException("Not a column expression: " + v);
        return v;
    }

    /** 2: the database is PostgreSQL. */
    protected int getDatabaseType()
    {
        return 2;
    }

    protected void print(String text)
    {
        context.out.append(text);
    }

    protected Sql newSql()
    {
        return new Sql(context);
    }

    protected Assign newAssign()
    {
        return new Assign(context);
    }

    protected Loop newLoop()
    {
        return new Loop(context);
    }

    protected Redirect newRedirect()
    {
        return new Redirect(context);
    }

    protected Textfile newTextfile()
    {
        return new Textfile(context);
    }

    /**
     * Substitutes every %NAME% of the template; a reference may hold references (%%cmode%_CSS%),
     * which resolve first and become part of the outer name. Substituted values are not scanned
     * again; unknown names give "". Text that is no reference stays as it is.
     */
    static String resolve(String template, ESCAPING escaping, Context context)
    {
        if (template == null) return "";
        StringBuilder top = new StringBuilder();
        java.util.ArrayDeque<StringBuilder> open = new java.util.ArrayDeque<>();
        java.util.ArrayDeque<Boolean> hasValue = new java.util.ArrayDeque<>();
        int n = template.length();
        for (int i = 0; i < n; i++)
        {
            char c = template.charAt(i);
            if (c != '%')
            {
                (open.isEmpty() ? top : open.peek()).append(c);
                continue;
            }
            if (open.isEmpty())
            {
                open.push(new StringBuilder());
                hasValue.push(false);
                continue;
            }
            StringBuilder name = open.peek();
            boolean nested = hasValue.peek() && i + 1 < n && isNameChar(template.charAt(i + 1));
            if (name.length() == 0 || nested)
            {
                open.push(new StringBuilder());
                hasValue.push(false);
            }
            else if (!isName(name))
            {
                // the '%' that opened this was plain text; this one may open a reference
                open.pop();
                hasValue.pop();
                (open.isEmpty() ? top : open.peek()).append('%').append(name);
                open.push(new StringBuilder());
                hasValue.push(false);
            }
            else
            {
                open.pop();
                hasValue.pop();
                String value = context.get(name.toString());
                if (value == null) value = "";
                if (open.isEmpty())
                {
                    top.append(escape(value, escaping));
                }
                else
                {
                    open.peek().append(value);
                    hasValue.pop();
                    hasValue.push(true);
                }
            }
        }
        // references never closed are plain text
        StringBuilder rest = new StringBuilder();
        while (!open.isEmpty()) rest.insert(0, "%" + open.pop());
        return top.append(rest).toString();
    }

    private static boolean isNameChar(char c)
    {
        return Character.isLetterOrDigit(c) || c == '_' || c == '#' || c == '.' || c == '-';
    }

    private static boolean isName(CharSequence s)
    {
        for (int i = 0; i < s.length(); i++)
        {
            if (!isNameChar(s.charAt(i))) return false;
        }
        return true;
    }

    static String escape(String value, ESCAPING escaping)
    {
        if (escaping == ESCAPING.NONE) return value;
        if (escaping == ESCAPING.URL) return URLEncoder.encode(value, StandardCharsets.UTF_8);
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }
}
