/*
 * Shows a clear icon in the left or right compound-drawable slot whenever the field holds text,
 * and empties the field on a tap there. A TextWatcher calls updateIcon after every edit, and
 * setClearIconLocation moves the icon. onTouchEvent tests a lifted finger against the icon's edge
 * zone before it lets normal handling run.
 */
package com.appyet.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An EditText with a clear icon at its LEFT or RIGHT end while it holds text. Tapping the icon
 * empties the field and tells the Listener.
 */
public class ClearableEditText extends AppCompatEditText {

    public enum Location {
        LEFT, RIGHT
    }

    public interface Listener {
        void didClearText();
    }

    private final Drawable clearIcon;
    private Location location = Location.RIGHT;
    private Listener listener;

    public ClearableEditText(Context context) {
        this(context, null);
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        // Delegating with editTextStyle keeps an inflated field styled like a plain EditText.
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // mutate gives this view its own drawable, so setting its bounds does not change the
        // shared platform icon.
        clearIcon = context.getDrawable(android.R.drawable.ic_menu_close_clear_cancel).mutate();
        // The icon is scaled to 1.5 times the text size, so 16 px text gives a 24 px square.
        int size = Math.round(getTextSize() * 1.5f);
        clearIcon.setBounds(0, 0, size, size);
        addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                updateIcon();
            }
        });
        updateIcon();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setClearIconLocation(Location location) {
        this.location = location;
        updateIcon();
    }

    private void updateIcon() {
        Drawable icon = length() > 0 ? clearIcon : null;
        Drawable[] d = getCompoundDrawables();
        // Top and bottom drawables are kept; both side slots are always rewritten, with null on
        // the side without the icon.
        setCompoundDrawables(location == Location.LEFT ? icon : null, d[1], location == Location.RIGHT ? icon : null, d[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a lifted finger on a non-empty field is checked, so drags and taps on an empty
        // field reach the normal handling.
        if (event.getAction() == MotionEvent.ACTION_UP && length() > 0) {
            // The hit zone spans the icon width plus the drawable padding, measured from the
            // padded edge: width 500, right padding 10, icon 24 and padding 8 give x from 458.
            int reach = clearIcon.getBounds().width() + getCompoundDrawablePadding();
            boolean onIcon = location == Location.LEFT ? event.getX() <= getPaddingLeft() + reach
                    : event.getX() >= getWidth() - getPaddingRight() - reach;
            if (onIcon) {
                // setText triggers the watcher, which hides the icon before the listener runs; the
                // event is then consumed.
                setText("");
                if (listener != null) {
                    listener.didClearText();
                }
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
