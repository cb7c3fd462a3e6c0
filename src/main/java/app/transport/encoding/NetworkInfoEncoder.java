/*
 * Encoder that writes a network info object as two fields, networkType and mobileSubtype, taken
 * from a NetworkInfo. Any other NetworkInfoHolder fails the cast with ClassCastException.
 * networkType is cast to NetworkType before writing, so a value of another type also throws.
 */
package app.transport.encoding;

import java.io.IOException;

public final class NetworkInfoEncoder implements b3.d_2 {
    public static final NetworkInfoEncoder INSTANCE = new NetworkInfoEncoder();
    public static final b3.c_2 NETWORK_TYPE_KEY = b3.c_2.a("networkType");
    public static final b3.c_2 MOBILE_SUBTYPE_KEY = b3.c_2.a("mobileSubtype");

    @Override
    public final void a(Object obj, Object obj2) throws IOException {
        NetworkInfoHolder networkInfoHolder = (NetworkInfoHolder) obj;
        b3.e objectEncoderContext = (b3.e) obj2;
        NetworkInfo networkInfo = (NetworkInfo) networkInfoHolder;
        objectEncoderContext.d(NETWORK_TYPE_KEY, (NetworkType) networkInfo.networkType);
        objectEncoderContext.d(MOBILE_SUBTYPE_KEY, networkInfo.mobileSubtype);
    }
}
