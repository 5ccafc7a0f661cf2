package app.log;

/**
 * Writes a caught exception to the log table (log_info) as an error row.
 */
public class ErrorReporter {
    public static void report(Throwable e, LogDatabase logDatabase) {
        if (e == null || logDatabase == null) {
            return;
        }
        StackTraceElement[] trace = e.getStackTrace();
        String src = trace.length > 0 ? trace[0].getClassName() + "." + trace[0].getMethodName() : e.getClass().getName();
        logDatabase.logError(src, e.toString());
    }
}
