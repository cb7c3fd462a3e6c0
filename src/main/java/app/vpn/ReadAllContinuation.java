/*
 * Keeps the state of DataStoreCore.collectFlow between entries: l stores the given value in
 * result, sets label's top bit and calls collectFlow again with this object.
 */
package app.vpn;

public final class ReadAllContinuation extends e2.c_2 {
    public DataStoreCore L$0;
    public y2.c_2 L$1;
    public Object result;
    public int label;
    public final DataStoreCore this$0;

    public ReadAllContinuation(DataStoreCore dataStoreCore, e2.c_2 continuation) {
        super(continuation);
        this.this$0 = dataStoreCore;
    }

    @Override
    public final Object l(Object param) {
        this.result = param;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.collectFlow(this);
    }
}
