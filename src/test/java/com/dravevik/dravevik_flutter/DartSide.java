/*
 * Runs the Host session under Robolectric from a plain main method. Each line on standard input
 * becomes a channel call, and each reply becomes one line of output. The exit code reports whether
 * the session test passed.
 */
package com.dravevik.dravevik_flutter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Flutter's Dart side as a stand-in. It reads one call a line from standard input,
 * "<channel> <method> [JSON arguments]", delivers it to the handler MainActivity registered, and
 * prints the reply: "success <value>", "error <code> <message>" or "notImplemented".
 */
@RunWith(RobolectricTestRunner.class)
public class DartSide {
    public static void main(String[] args) {
        // JUnitCore runs only the session method, so RobolectricTestRunner supplies the Android
        // environment that Host.start needs; calling session directly would not have it.
        Result result = new JUnitCore().run(Request.method(DartSide.class, "session"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        Host host = Host.start();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            // Blank lines and lines starting with # are skipped and print nothing, so an input
            // script can carry its own comments.
            if (!line.isBlank() && !line.startsWith("#")) {
                System.out.println(host.run(line));
                // Flushing after each reply lets a process on the other end of the pipe read it
                // before it sends the next line.
                System.out.flush();
            }
        }
    }
}
