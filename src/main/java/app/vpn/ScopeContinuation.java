/*
 * Keeps three values for DataStoreActor.readAll between entries: l stores the given value in
 * result, sets label's top bit and calls readAll again with a null second argument.
 */
package app.vpn;

public final class ScopeContinuation extends e2.c_2 {
    public Object L$0;
    public DataStoreActor L$1;
    public q2.k_2 L$2;
    public Object result;
    public int label;
    public final DataStoreActor this$0;

    public ScopeContinuation(DataStoreActor dataStoreActor, e2.c_2 continuation) {
        super(continuation);
        this.this$0 = dataStoreActor;
    }

    @Override
    public final Object l(Object param) {
        this.result = param;
        this.label |= Integer.MIN_VALUE;
        return DataStoreActor.readAll(this.this$0, null, this);
    }
}
