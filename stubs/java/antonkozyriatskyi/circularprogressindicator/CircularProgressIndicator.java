// A stand-in for antonkozyriatskyi's CircularProgressIndicator (the library is not served): a ring
// whose arc shows progress of max (100), with the percentage in its middle.
package antonkozyriatskyi.circularprogressindicator;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircularProgressIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private double progress;
    private double maxProgress = 100;
    private float sweep;
    private int progressColor = 0xFF3F51B5;
    private boolean animationEnabled = true;
    private ValueAnimator animator;

    public CircularProgressIndicator(Context context) {
        this(context, null);
    }

    public CircularProgressIndicator(Context context, AttributeSet attrs) {
        // The attributes go only to View: the library's own XML attributes for colours, stroke
        // widths and text are not read here, so settings made in a layout are ignored.
        super(context, attrs);
    }

    public double getProgress() {
        return progress;
    }

    public void setCurrentProgress(double current) {
        progress = Math.max(0, Math.min(current, maxProgress));
        float target = (float) (360 * progress / maxProgress);
        if (animator != null) {
            animator.cancel();
        }
        if (animationEnabled) {
            animator = ValueAnimator.ofFloat(sweep, target).setDuration(300);
            animator.addUpdateListener(a -> {
                sweep = (float) a.getAnimatedValue();
                invalidate();
            });
            animator.start();
        } else {
            sweep = target;
            invalidate();
        }
    }

    public void setAnimationEnabled(boolean enabled) {
        animationEnabled = enabled;
    }

    public void setProgressColor(int color) {
        progressColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        RectF ring = new RectF(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor((progressColor & 0xFFFFFF) | 0x33000000);
        canvas.drawOval(ring, paint);
        paint.setColor(progressColor);
        canvas.drawArc(ring, -90, sweep, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(ring.height() / 3);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText((int) progress + "%", ring.centerX(), ring.centerY() - (paint.descent() + paint.ascent()) / 2, paint);
    }
}
