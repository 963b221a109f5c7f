// Stand-in for the engine's Assign component (the engine cannot be had): stores values under
// names in request (default), flash or session scope; setDefault replaces every empty value.
package nl.evlavel.cheyenne.engine.components;

import nl.evlavel.cheyenne.engine.Context;

public class Assign
{
    private final Context context;
    private String scope;
    private String defaultValue;

    public Assign(Context context)
    {
        this.context = context;
    }

    public Assign setScope(String scope)
    {
        this.scope = scope;
        return this;
    }

    public Assign setDefault(String defaultValue)
    {
        this.defaultValue = defaultValue;
        return this;
    }

    public Assign start()
    {
        return this;
    }

    public Assign assign(String name, String value)
    {
        if ((value == null || value.isEmpty()) && defaultValue != null) value = defaultValue;
        context.set(name, value == null ? "" : value, scope);
        return this;
    }

    public Assign finish()
    {
        return this;
    }
}
