/*
 * A Runnable whose run() does one job chosen by kind, with the three untyped fields meaning
 * different things for each kind. Kinds 0 to 2 pass owner, argument and context to
 * TestingBillingClient handlers. Kind 3 checks a method call's arguments, builds module options
 * and starts a module task, sending any failure to the method result. Other kinds run a font task
 * and post its result through a Handler to a CallbackAdapter.
 */
package billing;

import android.os.Handler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import callback.CallbackTuple;
import callback.MethodChannelResult;
import channel.CallPayload;
import module.ModuleOptions;
import module.ModulePlugin;
import module.ModuleTask;

public final class MethodCallRunner implements Runnable {
    public Object argument;
    public Object owner;
    public Object context;

    /**
     * For kind 3, context is the plugin, owner the call and argument the result channel.
     */
    public MethodCallRunner(ModulePlugin plugin, CallPayload call, MethodChannelResult result) {
        this.kind = 3;
        this.context = plugin;
        this.owner = call;
        this.argument = result;
    }

    /**
     * Only usable when argument is a MethodChannelResult, as in kind 3. The full stack trace goes
     * into the error details, and a null message becomes "Unknown error".
     */
    public void reportException(Exception exception) {
        StringWriter stringWriter = new StringWriter();
        exception.printStackTrace(new PrintWriter(stringWriter));
        String errorMessage =
                exception.getMessage() != null ? exception.getMessage() : "Unknown error";

        ((MethodChannelResult) this.argument)
            .error("Exception encountered", errorMessage, stringWriter.toString());
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                TestingBillingClient.handlePurchasesRequest((TestingBillingClient) this.owner, (PurchasesQuery) this.argument, (purchase.PurchasesCallback) this.context);
                return;
            case 1:
                TestingBillingClient.handleRequest((TestingBillingClient) this.owner, (RequestParams) this.argument, (purchase.ResultCallback) this.context);
                return;
            case 2:
                TestingBillingClient.handleFallbackRequest((TestingBillingClient) this.owner, (RequestParams) this.argument, (purchase.ResultCallback) this.context);
                return;
            case 3:
                ModulePlugin plugin = (ModulePlugin) this.context;
                try {
                    CallPayload call = (CallPayload) this.owner;
                    // Checks run in order: null call or arguments, arguments that are not a Map,
                    // then a plugin without context. Each reports an error and returns before any
                    // task is created.
                    if (call == null || call.arguments == null) {
                        reportException(new IllegalArgumentException("Method call arguments are null"));
                        return;
                    }

                    Object arguments = call.arguments;
                    if (!(arguments instanceof Map)) {
                        IllegalArgumentException exception = new IllegalArgumentException("Method call arguments must be a Map");
                        reportException(exception);
                        return;
                    }

                    if (plugin.context == null) {
                        ((MethodChannelResult) this.argument).error("INIT_FAILED", "Plugin is not attached to an Android context", null);
                        return;
                    }

                    Object options = ((Map<?, ?>) arguments).get("options");
                    // A missing or non-Map options entry becomes an empty map, so the options are
                    // built with no entries rather than failing.
                    Map<String, Object> map = options instanceof Map ? (Map<String, Object>) options : new HashMap<>();
                    ModuleOptions bundleOptions = new ModuleOptions(map);
                    ModuleTask task = ModulePlugin.createTask(plugin, bundleOptions);
                    // The runner passes itself into the callback tuple along with the task and
                    // options.
                    task.start(bundleOptions, new CallbackTuple(this, task, bundleOptions, 12, false));
                    return;
                } catch (Exception e) {
                    reportException(e);
                    return;
                }
            default:
                Object result = null;
                try {
                    // If the task throws, result stays null and null is still posted.
                    result = ((font.FontTask) this.owner).call();
                } catch (Exception exception2) {
                    // A failed task is delivered as a null result.
                }

                CallbackAdapter adapter = (CallbackAdapter) this.argument;
                ((Handler) this.context).post(new com.google.android.gms.internal.play_billing.w0(adapter, 15, result));
        }
    }

    /**
     * The variant picks which TestingBillingClient handler run() calls: 0 purchases, 1 request, 2
     * fallback request.
     */
    public MethodCallRunner(TestingBillingClient callback, Object argument, Object context, int variant) {
        this.kind = variant;
        this.owner = callback;
        this.argument = argument;
        this.context = context;
    }

    /**
     * Kind 4 leaves the other fields null; owner, argument and context must be assigned before
     * run(), since that branch casts all three.
     */
    public MethodCallRunner() {
        this.kind = 4;
    }
    public final int kind;
}
