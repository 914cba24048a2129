// A stand-in for q.rorbin:badgeview's QBadgeView (the library is not served): like the library it
// wraps its target in a frame and draws its text in a rounded badge over the target's top end corner.
package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class QBadgeView extends View implements Badge {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text;
    private int textColor = Color.WHITE;
    private int backgroundColor = 0xFFE84E40;
    private float textSize, padding, offsetX, offsetY;
    private boolean showShadow = true;

    public QBadgeView(Context context) {
        super(context);
        textSize = px(11, TypedValue.COMPLEX_UNIT_SP);
        padding = px(5, TypedValue.COMPLEX_UNIT_DIP);
        offsetX = offsetY = px(1, TypedValue.COMPLEX_UNIT_DIP);
    }

    private float px(float value, int unit) {
        return TypedValue.applyDimension(unit, value, getResources().getDisplayMetrics());
    }

    @Override
    public Badge bindTarget(View target) {
        if (!(target.getParent() instanceof ViewGroup)) {
            throw new IllegalStateException("Badge target needs a parent ViewGroup");
        }
        ViewGroup parent = (ViewGroup) target.getParent();
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams params = target.getLayoutParams();
        parent.removeView(target);
        FrameLayout container = new FrameLayout(getContext());
        if (parent instanceof RelativeLayout) {
            // Siblings placed relative to the target keep their anchor.
            container.setId(target.getId());
        }
        parent.addView(container, index, params);
        container.addView(target);
        container.addView(this);
        return this;
    }

    @Override
    public Badge setBadgeText(String text) {
        this.text = text;
        invalidate();
        return this;
    }

    @Override
    public String getBadgeText() {
        return text;
    }

    @Override
    public void hide(boolean animate) {
        // The animate flag is ignored here and the badge just stops drawing, while the library's
        // QBadgeView plays a burst animation when animate is true.
        setBadgeText(null);
    }

    @Override
    public Badge setBadgeTextColor(int color) {
        textColor = color;
        invalidate();
        return this;
    }

    @Override
    public Badge setBadgeBackgroundColor(int color) {
        backgroundColor = color;
        invalidate();
        return this;
    }

    @Override
    public Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue) {
        this.offsetX = isDpValue ? px(offsetX, TypedValue.COMPLEX_UNIT_DIP) : offsetX;
        this.offsetY = isDpValue ? px(offsetY, TypedValue.COMPLEX_UNIT_DIP) : offsetY;
        invalidate();
        return this;
    }

    @Override
    public Badge setShowShadow(boolean showShadow) {
        this.showShadow = showShadow;
        invalidate();
        return this;
    }

    @Override
    public Badge setBadgeTextSize(float size, boolean isSpValue) {
        textSize = isSpValue ? px(size, TypedValue.COMPLEX_UNIT_SP) : size;
        invalidate();
        return this;
    }

    @Override
    public Badge setBadgePadding(float padding, boolean isDpValue) {
        this.padding = isDpValue ? px(padding, TypedValue.COMPLEX_UNIT_DIP) : padding;
        invalidate();
        return this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (text == null) {
            return;
        }
        paint.setTextSize(textSize);
        float height = paint.descent() - paint.ascent() + 2 * padding;
        float width = Math.max(height, paint.measureText(text) + 2 * padding);
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        float left = rtl ? offsetX : getWidth() - offsetX - width;
        RectF box = new RectF(left, offsetY, left + width, offsetY + height);
        paint.setColor(backgroundColor);
        if (showShadow) {
            paint.setShadowLayer(padding / 2 + 1, 0, 1, 0x55000000);
        }
        canvas.drawRoundRect(box, height / 2, height / 2, paint);
        paint.clearShadowLayer();
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text, box.centerX(), box.centerY() - (paint.descent() + paint.ascent()) / 2, paint);
    }
}
