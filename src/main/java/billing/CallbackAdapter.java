/*
 * Routes one incoming value to one of several callback shapes, chosen by an integer kind fixed at
 * construction, with target holding whatever that kind needs. Kinds 0 to 2 take a billing response
 * and hand it to purchase callbacks. Kind 3 passes a font result to a load callback. Any other
 * kind treats target as a string key and gives the font result to every consumer queued under that
 * key in a shared map, guarded by a shared lock.
 */
package billing;

import java.util.ArrayList;

import font.FontRequests;
import font.FontResult;

public final class CallbackAdapter implements util.ValueConsumer {
    public final int kind;
    public final Object target;

    /**
     * This constructor always sets kind 1, and the context argument is not stored.
     */
    public CallbackAdapter(RequestParams context, purchase.ResultCallback callback) {
        this.kind = 1;
        this.target = callback;
    }

    @Override
    public final void accept(Object obj) {
        // Each case casts target and obj to the types it expects, so kind and target must be
        // paired correctly at construction or a ClassCastException follows.
        switch (this.kind) {
            case 0:
                BillingResponse result = (BillingResponse) obj;
                // Kind 0 reports the response together with an empty payload built from two empty
                // lists.
                channel.CallPayload emptyResponse = new channel.CallPayload(new ArrayList(), new ArrayList(), 8, false);
                purchase.PurchasesCallback purchasesCallback = (purchase.PurchasesCallback) this.target;
                purchasesCallback.onPurchasesResult(result, emptyResponse);
                break;
            case 1:
                purchase.ResultCallback resultCallback = (purchase.ResultCallback) this.target;
                BillingResponse billingResult = (BillingResponse) obj;
                reply.MethodResult methodResult = resultCallback.result;
                // Kind 1 translates the billing response and completes the method result held by
                // the callback.
                purchase.Replies.success(convert.Translator.fromBillingResponse(billingResult), methodResult);
                break;
            case 2:
                ((purchase.ResultCallback) this.target).onResult((BillingResponse) obj);
                break;
            case 3:
                FontResult remoteAuthUrl = (FontResult) obj;
                // A null result is replaced by a FontResult of -3, so the callback always receives
                // a non-null value.
                if (remoteAuthUrl == null) {
                    remoteAuthUrl = new FontResult(-3);
                }
                ((fontload.FontLoadCallback) this.target).onFontResult(remoteAuthUrl);
                break;
            default:
                // Hand the result to every consumer still waiting on this request key.
                FontResult remoteAuthUrl2 = (FontResult) obj;
                Object lock = FontRequests.lock;
                ArrayList arrayList;
                // The list is looked up and removed under the lock, so each waiting list is
                // delivered at most once; if no list is queued, the method returns without
                // delivering. Consumers are called after the lock is released.
                synchronized (lock) {
                    collection.SimpleMap pendingReplies = FontRequests.pendingReplies;
                    arrayList = (ArrayList) pendingReplies.get((String) this.target);
                    if (arrayList == null) {
                        return;
                    }
                    pendingReplies.remove((String) this.target);
                }
                for (int i = 0; i < arrayList.size(); i++) {
                    ((util.ValueConsumer) arrayList.get(i)).accept(remoteAuthUrl2);
                }
                break;
        }
    }

    public CallbackAdapter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}
