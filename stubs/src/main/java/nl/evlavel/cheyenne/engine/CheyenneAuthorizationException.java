// Stand-in for the engine's access-denied exception (the engine itself cannot be had): a section
// throws it when the session role is not allowed; the host answers 403.
package nl.evlavel.cheyenne.engine;

public class CheyenneAuthorizationException extends RuntimeException
{
    public CheyenneAuthorizationException(String message)
    {
        super(message);
    }
}
