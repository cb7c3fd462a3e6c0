/*
 * Shares one GoBackend through a public static, non-final field.
 */
package backend;

import com.wireguard.android.backend.GoBackend;

/**
 * Holds the program's one GoBackend. MainActivity creates it when the engine is configured.
 */
public final class GoBackendHolder {
    public static GoBackend goBackend;
}
