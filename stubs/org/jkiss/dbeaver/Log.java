// Stand-in for the host application's API: only the members that this project calls.
package org.jkiss.dbeaver;

public final class Log {
    private final System.Logger logger;

    private Log(System.Logger logger) {
        this.logger = logger;
    }

    public static Log getLog(Class<?> type) {
        return new Log(System.getLogger(type.getName()));
    }

    public void debug(String message) {
        logger.log(System.Logger.Level.DEBUG, message);
    }

    public void debug(String message, Throwable error) {
        logger.log(System.Logger.Level.DEBUG, message, error);
    }
}
