/*
 * Keeps a process-wide record of loaded image uris in a concurrent map. contains hashes the uri's
 * string with toKey, so put must be given a key made the same way.
 */
package app.main.util;

import android.net.Uri;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Records the image uris that have loaded once (keyed by toKey of the uri string), so lists can
 * tell which images are already at hand.
 */
public class UriUtils {
    private static final Map<String, String> loaded = new ConcurrentHashMap<>();

    public static boolean contains(Uri uri) {
        return uri != null && loaded.containsKey(toKey(uri.toString()));
    }

    /** The MD5 of the string in hex. */
    public static String toKey(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
            // The 16 digest bytes are read as a positive number and zero-padded to 32 hex digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception ex) {
            // Falls back to the string's hash code in hex if MD5 cannot be obtained.
            return Integer.toHexString(value.hashCode());
        }
    }

    public static void put(String key, String uri) {
        loaded.put(key, uri);
    }
}
