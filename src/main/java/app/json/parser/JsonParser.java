/*
 * Wraps one Gson instance that maps JSON text onto a given class. Malformed JSON surfaces as
 * Gson's exception.
 */
package app.json.parser;

import android.text.TextUtils;

import com.google.gson.Gson;

public class JsonParser {
    private final Gson gson = new Gson();

    // Blank JSON gives null, as a module without JsonData has nothing to read.
    public <T> T fromJson(String json, Class<T> type) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        return gson.fromJson(json, type);
    }
}
