/*
 * Logs each uncaught exception as two debug-log entries: first the thread name with the exception
 * message, then the full stack trace as one string.
 */
package app.rentator;

import com.dravevik.dravevik_flutter.WireGuardVpnService;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

import debuglog.DebugLog;

/**
 * Writes uncaught exceptions and their stack traces to the debug log.
 */
public final class CrashLogger implements Thread.UncaughtExceptionHandler {
    @Override
    public final void uncaughtException(Thread t, Throwable e) {
        File debugFile = WireGuardVpnService.debugLogFile;
        DebugLog.log("💥 UNCAUGHT EXCEPTION in " + t.getName() + ": " + e.getMessage());
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // Printing into a StringWriter captures the whole trace, including any cause chain, as
        // text.
        e.printStackTrace(pw);
        pw.flush();
        String trace = sw.toString();
        DebugLog.log("💥 StackTrace: " + trace);
    }
}
