package app.main.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;

import app.util.ErrorLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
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
    private static final int[] TILE_COLORS = {0xFF5C6BC0, 0xFF26A69A, 0xFFEF5350, 0xFFAB47BC, 0xFFFFA726, 0xFF42A5F5, 0xFF8D6E63};

    public static boolean contains(Uri uri) {
        return uri != null && loaded.containsKey(toKey(uri.toString()));
    }

    /** The MD5 of the string in hex. */
    public static String toKey(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception ex) {
            return Integer.toHexString(value.hashCode());
        }
    }

    public static void put(String key, String uri) {
        loaded.put(key, uri);
    }

    /**
     * The image shown when a media item has no picture of its own: a tile in a colour picked by
     * the name with the name's first letter, written once to the cache folder. Returns its file uri.
     */
    public static String fallbackImageUri(Context context, String name) {
        String title = name == null ? "" : name.trim();
        File file = new File(context.getCacheDir(), "fallback/" + toKey(title) + ".png");
        if (!file.exists()) {
            int size = 200;
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(TILE_COLORS[Math.floorMod(title.hashCode(), TILE_COLORS.length)]);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setTextSize(size / 2f);
            paint.setTextAlign(Paint.Align.CENTER);
            String letter = title.isEmpty() ? "?" : title.substring(0, title.offsetByCodePoints(0, 1)).toUpperCase();
            canvas.drawText(letter, size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint);
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
        return Uri.fromFile(file).toString();
    }
}
