/*
 * A StoreState that also keeps the Throwable passed in.
 */
package app.vpn;

public final class ClosedWithCause extends StoreState {
    public final Throwable cause;

    public ClosedWithCause(Throwable th, int i) {
        super(i);
        this.cause = th;
    }
}
