// Stand-in for the engine's Redirect component (the engine cannot be had): the appended text is
// the query of the next dialog request; the last finished redirect is the answer to the post.
package nl.evlavel.cheyenne.engine.components;

import nl.evlavel.cheyenne.engine.Context;

public class Redirect
{
    private final Context context;
    private final StringBuilder query = new StringBuilder();

    public Redirect(Context context)
    {
        this.context = context;
    }

    public Redirect start()
    {
        query.setLength(0);
        return this;
    }

    public Redirect append(String text)
    {
        query.append(text);
        return this;
    }

    public Redirect finish()
    {
        context.redirect(query.toString());
        return this;
    }
}
