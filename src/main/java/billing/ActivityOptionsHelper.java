package billing;

import android.app.ActivityOptions;

/**
 * Holds only static wrappers and is never instantiated.
 */
public abstract class ActivityOptionsHelper {

    /** Sets the pending-intent background activity start mode to 3. */
    public static ActivityOptions allowBackgroundStart(ActivityOptions options) {
        return options.setPendingIntentBackgroundActivityStartMode(3);
    }

    /** Sets the pending-intent background activity start mode to the given value. */
    public static void setBackgroundStartMode(ActivityOptions options, int mode) {
        // Unlike the other wrappers, this one discards the setter's return value.
        options.setPendingIntentBackgroundActivityStartMode(mode);
    }

    /** Sets the pending-intent background activity start mode to 1. */
    public static ActivityOptions allowBackgroundStartIfVisible(ActivityOptions options) {
        return options.setPendingIntentBackgroundActivityStartMode(1);
    }
}
