package app.widget.sheet.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.graphics.drawable.DrawableCompat;

import com.powerful.magic.spell.casting.R;

import java.util.List;

import app.util.DimenUtils;

/**
 * The content of a bottom sheet: one row per visible item of a menu resource, less the ids the
 * caller disables. A tap on a row hands its MenuItem to the listener.
 */
public class BottomSheetMenu extends LinearLayout {

    public enum Style {
        LIST
    }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    private final OnMenuItemClickListener listener;
    private final boolean dark;

    public BottomSheetMenu(Context context, Style style, CharSequence title, OnMenuItemClickListener listener, boolean dark) {
        super(context);
        this.listener = listener;
        this.dark = dark;
        setOrientation(VERTICAL);
        int pad = DimenUtils.dpToPx(context, 8f);
        setPadding(0, pad, 0, pad);
        if (!TextUtils.isEmpty(title)) {
            TextView header = newRow(title);
            header.setAlpha(0.6f);
            addView(header);
        }
    }

    @SuppressLint("RestrictedApi")
    public void inflate(int menuRes, List<Integer> disabledIds) {
        MenuBuilder menu = new MenuBuilder(getContext());
        new MenuInflater(getContext()).inflate(menuRes, menu);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (!item.isVisible() || (disabledIds != null && disabledIds.contains(item.getItemId()))) {
                continue;
            }
            TextView row = newRow(item.getTitle());
            row.setId(item.getItemId());
            Drawable icon = item.getIcon();
            if (icon != null) {
                icon = DrawableCompat.wrap(icon.mutate());
                DrawableCompat.setTint(icon, row.getCurrentTextColor());
                row.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
                row.setCompoundDrawablePadding(DimenUtils.dpToPx(getContext(), 24f));
            }
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onMenuItemClick(item);
                    }
                }
            });
            addView(row);
        }
    }

    private TextView newRow(CharSequence text) {
        TextView row = new TextView(getContext());
        row.setText(text);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        row.setTextColor(getResources().getColor(dark ? R.color.main_text_dark : R.color.main_text_light));
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinHeight(DimenUtils.dpToPx(getContext(), 48f));
        int pad = DimenUtils.dpToPx(getContext(), 16f);
        row.setPadding(pad, 0, pad, 0);
        row.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return row;
    }
}
