/*
 * Thin subclass that only passes the theme resource to BottomSheetDialog's constructor; the caller
 * picks the style id.
 */
package app.feeditem.dialog;

import android.content.Context;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * BottomSheetDialog in the given light or dark style (R.style.BottomSheetDialogLight/Dark).
 */
public class ThemedBottomSheetDialog extends BottomSheetDialog {

    public ThemedBottomSheetDialog(Context context, int theme) {
        super(context, theme);
    }
}
