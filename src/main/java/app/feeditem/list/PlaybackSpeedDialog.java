/*
 * Shows a single-choice list of layouts for a module's item list and applies the pick.
 * onCreateDialog preselects the module's current layout. A click runs chooseLayout with the
 * matching value and then dismisses the dialog. chooseLayout stores the value in the database
 * under moduleId and then tells the listener. The caller sets moduleId, module and listener on the
 * instance before it is shown.
 */
package app.feeditem.list;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.powerful.magic.spell.casting.R;

import java.util.Arrays;

import app.util.ErrorLogger;

/**
 * The layout chooser of a module's item list. The chosen layout is stored on the module (so the
 * module keeps it) and handed to the listener, which relays the list out.
 */
public class PlaybackSpeedDialog extends DialogFragment {

    public interface PlaybackSpeedListener {
        void onLayoutChanged(String layout);
    }

    public Long moduleId;
    public Module module;
    public PlaybackSpeedListener listener;
    /**
     * Extra dismiss hook, run after the fragment's own dismissal handling.
     */
    private DialogInterface.OnDismissListener dismissListener;

    public static PlaybackSpeedDialog newInstance() {
        return new PlaybackSpeedDialog();
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The values array and the entries array shown to the user must line up by index, because
        // a click on row which stores values[which].
        final String[] values = getResources().getStringArray(R.array.feeditem_layout_values);
        String current = module != null ? module.getLayout() : null;
        // This is -1 when there is no module, the module has no layout, or the layout is not in
        // values, and -1 leaves no row checked.
        int checked = Arrays.asList(values).indexOf(current);
        return new MaterialAlertDialogBuilder(requireActivity())
                .setTitle(R.string.feeditem_layout)
                .setSingleChoiceItems(R.array.feeditem_layout_entries, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        chooseLayout(values[which]);
                        dialog.dismiss();
                    }
                })
                .create();
    }

    /**
     * Storing comes before the callback, so the listener sees a saved layout. A null moduleId
     * skips storing but still notifies. Any exception is logged and swallowed, so if storing
     * throws, the listener is never called. The module field keeps its old layout.
     */
    public void chooseLayout(String layout) {
        try {
            if (moduleId != null) {
                ApplicationContext app = (ApplicationContext) requireContext().getApplicationContext();
                app.database.setModuleLayout(moduleId, layout);
            }
            if (listener != null) {
                listener.onLayoutChanged(layout);
            }
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
}
