/*
 * Holds one queued update: the transform cast to e2.g_2, the ack that CloseHandler completes with
 * a failure when draining, the caller's StoreState and a context.
 */
package app.vpn;

public final class UpdateMessage {
    public final e2.g_2 action;
    public final q2.k_2 ack;
    public final StoreState callerContext;
    public final c2.h_2 context;

    public UpdateMessage(j2.p_2 transform, q2.k_2 ack, StoreState callerContext, c2.h_2 context) {
        this.action = (e2.g_2) transform;
        this.ack = ack;
        this.callerContext = callerContext;
        this.context = context;
    }
}
