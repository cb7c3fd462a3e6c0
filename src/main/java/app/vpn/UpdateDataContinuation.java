/*
 * Keeps four values, among them a DataStoreFileWriter, for DataStoreUpdater.updateData between
 * entries: l stores the given value, sets label's top bit and calls updateData again with a null
 * first argument.
 */
package app.vpn;

public final class UpdateDataContinuation extends e2.c_2 {
    public DataStoreUpdater L$0;
    public Object L$1;
    public Object L$2;
    public DataStoreFileWriter L$3;
    public Object result;
    public int label;
    public final DataStoreUpdater this$0;

    public UpdateDataContinuation(DataStoreUpdater dataStoreUpdater, e2.c_2 continuation) {
        super(continuation);
        this.this$0 = dataStoreUpdater;
    }

    @Override
    public final Object l(Object param) {
        this.result = param;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.updateData(null, this);
    }
}
