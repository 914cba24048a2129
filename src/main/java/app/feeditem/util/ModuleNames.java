/*
 * Example: "@string/app_name" drops its eight-character prefix and looks up "app_name" in this
 * package. An unknown name (id 0) or plain text comes back unchanged, and null stays null.
 */
package app.feeditem.util;

import android.content.Context;

public class ModuleNames {

    // A module name is either plain text or a reference to a string resource ("@string/name").
    public static String getDisplayName(Context context, String name) {
        if (name != null && name.startsWith("@string/")) {
            int id = context.getResources().getIdentifier(name.substring(8), "string", context.getPackageName());
            if (id != 0) {
                return context.getString(id);
            }
        }
        return name;
    }
}
