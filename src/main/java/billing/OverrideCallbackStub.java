/*
 * Binder stub for the billing override callback interface that forwards the int carried by
 * transaction 1 to a listener.
 */
package billing;

import android.os.Parcel;

import com.google.android.gms.internal.play_billing.f_2;
import com.google.android.gms.internal.play_billing.y4_2;

public final class OverrideCallbackStub extends f_2 {
    public final y4_2 callback;

    public OverrideCallbackStub(y4_2 outputListener) {
        super("com.google.android.apps.play.billingtestcompanion.aidl.IBillingOverrideServiceCallback", 0);
        this.callback = outputListener;
    }

    @Override
    public final boolean d(int code, Parcel data, Parcel reply) {
        // Transaction 1 carries a single int that is forwarded to the callback.
        if (code == 1) {
            int readInt = data.readInt();
            f_2.e(data);
            this.callback.a(readInt);
            return true;
        }
        return false;
    }
}
