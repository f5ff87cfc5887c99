/*
 * Sends messages to a native logger, tagged with the class name and with the calling method's
 * name, which is found with StackWalker. Messages whose level is below a threshold fixed at ERROR
 * are dropped, and the convenience methods route through one internal helper. The level constants
 * are non-final, but the threshold copies ERROR once at class initialization, so changing the
 * constants later does not move it.
 */
package de.rennevio.util;

import java.util.List;
import java.util.stream.Collectors;

public class PLogger {
    /* Log levels passed to the native logger */
    public static int TRACE = 5000;
    public static int DEBUG = 10000;
    public static int INFO = 20000;
    public static int WARNING = 30000;
    public static int ERROR = 40000;

    /**
     * Read once at class initialization, so later changes to the public ERROR field do not affect
     * it.
     */
    private static final int logLevel = ERROR;

    private final String className;

    /**
     * depth counts frames starting at this method, so depth 1 is getMethodName itself. It returns
     * "" when the stack is shallower than depth.
     */
    private static String getMethodName(int depth) {
        List<StackWalker.StackFrame> stack = StackWalker.getInstance()
                .walk(s -> s.limit(depth).collect(Collectors.toList()));
        if (stack != null && stack.size() >= depth) {
            return stack.get(depth - 1).getMethodName();
        }
        return "";
    }

    private static native void logMessage(int logLevel, String className, String methodName, String message);

    private void logInternal(int level, String message) {
        if (level >= logLevel) {
            // The frames are getMethodName, logInternal, the public wrapper and then the caller,
            // so depth 4 names the caller; adding another wrapper layer would shift this.
            String method = getMethodName(4);
            logMessage(level, className, method, message);
        }
    }

    public PLogger(String className) {
        this.className = className;
    }

    public void log(int level, String message) {
        if (level >= logLevel) {
            // log is called directly, so depth 3 reaches its caller.
            String method = getMethodName(3);
            logMessage(level, className, method, message);
        }
    }

    public void trace(String message) {
        logInternal(TRACE, message);
    }

    public void debug(String message) { logInternal(DEBUG, message); }

    public void info(String message) {
        logInternal(INFO, message);
    }

    public void warn(String message) {
        logInternal(WARNING, message);
    }

    /**
     * Joins e.toString() and every stack frame into one space-separated line, then logs it at
     * ERROR.
     */
    public void error(Throwable e) {
        StackTraceElement[] traceElements = e.getStackTrace();
        StringBuilder sb = null;

        if (traceElements != null) {
            sb = new StringBuilder();
            sb.append(e.toString());
            for (StackTraceElement el : traceElements) {
                if (sb.length() > 0)
                    sb.append(' ');
                sb.append(el.toString());
            }
            logInternal(ERROR, sb.toString());
        }
    }

    public void error(String message) {
        logInternal(ERROR, message);
    }

    /**
     * Uses the same threshold as the log calls, which lets callers skip building costly messages
     * that would be dropped.
     */
    public boolean traceEnabled() {
        return TRACE >= logLevel;
    }

    public boolean debugEnabled() {
        return DEBUG >= logLevel;
    }

    public boolean infoEnabled() {
        return INFO >= logLevel;
    }

    public boolean warningEnabled() {
        return WARNING >= logLevel;
    }

    public boolean errorEnabled() {
        return ERROR >= logLevel;
    }
}
