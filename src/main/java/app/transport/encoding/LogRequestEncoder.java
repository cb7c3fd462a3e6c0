/*
 * Encoder that writes a LogRequest as a single field, logRequest, holding its logRequests value
 * through the context's d.
 */
package app.transport.encoding;

import java.io.IOException;

public final class LogRequestEncoder implements b3.d_2 {
    public static final LogRequestEncoder INSTANCE = new LogRequestEncoder();
    public static final b3.c_2 LOG_REQUEST_KEY = b3.c_2.a("logRequest");

    @Override
    public final void a(Object obj, Object obj2) throws IOException {
        ((b3.e) obj2).d(LOG_REQUEST_KEY, ((LogRequest) obj).logRequests);
    }
}
