// Stand-in for the engine's Loop component (the engine cannot be had): one pass per row of a
// result set kept under the id, or per value of a variable with several values; inside a pass
// the row's columns (or the current value) shadow other variables.
package nl.evlavel.cheyenne.engine.components;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nl.evlavel.cheyenne.engine.Context;

public class Loop
{
    private final Context context;
    private String over;
    private List<Map<String, String>> passes = List.of();
    private int next;
    private Map<String, String> current;

    public Loop(Context context)
    {
        this.context = context;
    }

    public Loop setOver(String over)
    {
        this.over = over;
        return this;
    }

    public Loop start()
    {
        List<Map<String, String>> set = context.getSet(over);
        if (set == null)
        {
            set = new ArrayList<>();
            List<String> values = context.values(over);
            if (values != null)
            {
                for (String v : values)
                {
                    if (values.size() > 1 || !v.isEmpty()) set.add(Map.of(Context.key(over), v));
                }
            }
        }
        passes = set;
        next = 0;
        return this;
    }

    /** Moves to the next pass; false after the last, when the row no longer shadows anything. */
    public boolean isTrue()
    {
        if (current != null) context.popRow(current);
        current = null;
        if (next >= passes.size()) return false;
        current = passes.get(next++);
        context.pushRow(current);
        return true;
    }

    public Loop finish()
    {
        if (current != null) context.popRow(current);
        current = null;
        return this;
    }
}
