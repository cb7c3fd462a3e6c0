/*
 * Keeps only a result and label for ReadStoreHandler.read: l stores the given value, sets label's
 * top bit and calls read again with a null first argument.
 */
package app.vpn;

public final class ReadStoreContinuation extends e2.c_2 {
    public Object result;
    public int label;
    public final ReadStoreHandler this$0;

    public ReadStoreContinuation(ReadStoreHandler readStoreHandler, e2.c_2 continuation) {
        super(continuation);
        this.this$0 = readStoreHandler;
    }

    @Override
    public final Object l(Object param) {
        this.result = param;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.read(null, this);
    }
}
