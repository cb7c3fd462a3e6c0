/*
 * Encoder that writes a client info object as two fields: clientType, always
 * ClientType.ANDROID_FIREBASE, and androidClientInfo, taken from the holder's androidInfo.
 */
package app.transport.encoding;

import java.io.IOException;

public final class ClientInfoEncoder implements b3.d_2 {
    public static final ClientInfoEncoder INSTANCE = new ClientInfoEncoder();
    public static final b3.c_2 CLIENT_TYPE_KEY = b3.c_2.a("clientType");
    public static final b3.c_2 ANDROID_CLIENT_INFO_KEY = b3.c_2.a("androidClientInfo");

    @Override
    public final void a(Object obj, Object obj2) throws IOException {
        ClientInfoHolder clientInfoHolder = (ClientInfoHolder) obj;
        b3.e objectEncoderContext = (b3.e) obj2;
        AndroidClientInfo androidClientInfo = (AndroidClientInfo) clientInfoHolder;
        // A null input passes the cast but throws NullPointerException here. Any holder other than
        // AndroidClientInfo fails the cast above.
        androidClientInfo.getClass();
        ClientType clientType = ClientType.ANDROID_FIREBASE;
        objectEncoderContext.d(CLIENT_TYPE_KEY, clientType);
        objectEncoderContext.d(ANDROID_CLIENT_INFO_KEY, androidClientInfo.androidInfo);
    }
}
