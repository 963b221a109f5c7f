// Stand-in for the maker's logging helper nl.zenvaro.util.Log4jUtil, which cannot be had:
// createLogger() gives a log4j 1.2 logger named after the calling class.
package nl.zenvaro.util;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public final class Log4jUtil
{
    static
    {
        if (!Logger.getRootLogger().getAllAppenders().hasMoreElements())
        {
            BasicConfigurator.configure();
            Logger.getRootLogger().setLevel(Level.toLevel(System.getProperty("chy.loglevel"), Level.WARN));
        }
    }

    private Log4jUtil() { }

    public static Logger createLogger()
    {
        return Logger.getLogger(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass());
    }
}
