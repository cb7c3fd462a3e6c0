/*
 * ServiceConnection that serves two owners chosen by kind. Kind 0 stores the billing override
 * service interface in a TestingBillingClient and records its state. Any other kind stores a local
 * VPN service in a MainActivity. Connecting stores the handle and sets a flag, while disconnecting
 * clears both, so the owner's fields follow the binding's lifecycle.
 */
package billing;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.util.Log;

import com.google.android.gms.internal.play_billing.h_2;
import com.google.android.gms.internal.play_billing.i_2;
import com.google.android.gms.internal.play_billing.k_2;
import com.google.android.gms.internal.play_billing.t_2;
import com.dravevik.dravevik_flutter.MainActivity;

import app.rentator.LocalBinder;

public final class ServiceConnectionImpl implements ServiceConnection {
    public final Object requestor;
    public final int kind;

    public ServiceConnectionImpl(int kind, Object requestor) {
        this.kind = kind;
        this.requestor = requestor;
    }

    @Override // android.content.ServiceConnection
    public final void onServiceConnected(ComponentName className, IBinder service) {
        switch (this.kind) {
            case 0:
                t_2.g("BillingClientTesting", "Billing Override Service connected.");
                TestingBillingClient client = (TestingBillingClient) this.requestor;
                int ignored = i_2.b;
                k_2 overrideService = null;
                // queryLocalInterface returns the in-process implementation when there is one;
                // otherwise the binder is wrapped in a proxy. A null binder leaves overrideService
                // null, yet the state is still set to 2.
                if (service != null) {
                    IInterface localInterface = service.queryLocalInterface("com.google.android.apps.play.billingtestcompanion.aidl.IBillingOverrideService");
                    if (localInterface instanceof k_2) {
                        overrideService = (k_2) localInterface;
                    } else {
                        overrideService = new h_2(service, "com.google.android.apps.play.billingtestcompanion.aidl.IBillingOverrideService");
                    }
                }
                client.overrideService = overrideService;
                // The override state is 2 after connecting and is reset to 0 on disconnect.
                client.overrideState = 2;
                client.recordEvent(26);
                break;
            default:
                // The cast assumes a LocalBinder, so any other binder type throws
                // ClassCastException.
                LocalBinder binder = (LocalBinder) service;
                MainActivity activity = (MainActivity) this.requestor;
                activity.vpnService = binder.service;
                activity.serviceBound = true;
                Log.d(activity.logTag, "VPN service bound");
                break;
        }
    }

    @Override // android.content.ServiceConnection
    public final void onServiceDisconnected(ComponentName className) {
        switch (this.kind) {
            case 0:
                t_2.h("BillingClientTesting", "Billing Override Service disconnected.");
                TestingBillingClient client = (TestingBillingClient) this.requestor;
                // Clearing the interface and state marks the override service as unavailable.
                client.overrideService = null;
                client.overrideState = 0;
                break;
            default:
                MainActivity activity = (MainActivity) this.requestor;
                // The bound flag is cleared together with the service reference.
                activity.serviceBound = false;
                activity.vpnService = null;
                Log.d(activity.logTag, "VPN service disconnected");
                break;
        }
    }
}
