/*
 * Keeps the state of a DataStoreActor.collect call between entries: l stores the value it is given
 * in result, sets label's top bit and calls collect again with this object.
 */
package app.vpn;

public final class CollectContinuation extends e2.c_2 {
    public DataStoreActor L$0;
    public y2.c_2 L$1;
    public Object result;
    public int label;
    public final DataStoreActor this$0;

    public CollectContinuation(DataStoreActor dataStoreActor, e2.c_2 continuation) {
        super(continuation);
        this.this$0 = dataStoreActor;
    }

    @Override
    public final Object l(Object param) {
        this.result = param;
        this.label |= Integer.MIN_VALUE;
        return DataStoreActor.collect(this.this$0, this);
    }
}
