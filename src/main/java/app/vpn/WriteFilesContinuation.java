/*
 * Keeps the state of DataStoreFileWriter.writeFiles between entries, including two
 * FileOutputStreams; l stores the given value in result, sets label's top bit and calls writeFiles
 * again with this object and null.
 */
package app.vpn;

import java.io.FileOutputStream;

public final class WriteFilesContinuation extends e2.c_2 {
    public FileOutputStream L$0;
    public FileOutputStream L$1;
    public Object result;
    public int label;
    public final DataStoreFileWriter this$0;

    public WriteFilesContinuation(DataStoreFileWriter dataStoreFileWriter, e2.c_2 continuation) {
        super(continuation);
        this.this$0 = dataStoreFileWriter;
    }

    @Override
    public final Object l(Object param) {
        this.result = param;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.writeFiles(this, null);
    }
}
