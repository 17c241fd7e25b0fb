/*
 * Draws a round-capped ring arc with a gap at the bottom: a grey track first, then a colored sweep
 * proportional to progress, then an optional OnCenterDraw callback on top. setProgress jumps to a
 * value and redraws. postProgress runs a one-second ValueAnimator that feeds setProgress on each
 * frame. The arc is sized to the smaller side of the padded area and centered in it.
 */
package com.fast.view.arc;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A 270-degree open arc showing a progress of 0..100 over a grey track.
 */
public class ArcProgress extends View {

    /**
     * Canvas angles run clockwise from 3 o'clock, so 135 starts at bottom left and a 270 sweep
     * ends at bottom right; e.g. progress 50 sweeps 135 and ends at the top.
     */
    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;

    /** Called on each draw so the caller can draw or show something in the arc's centre. */
    public interface OnCenterDraw {
        void draw(Canvas canvas, RectF rectF, float fixedY, float y, float foregroundStrokeWidth, int progress);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rectF = new RectF();
    private int backgroundColor = 0xff9e9e9e;
    private int progressColor = 0xff2096ee;
    private int progress;
    private OnCenterDraw onCenterDraw;
    private ValueAnimator animator;

    public ArcProgress(Context context) {
        this(context, null);
    }

    public ArcProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArcProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /** Shows the given progress (clamped to 0..100) at once. */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    /** Animates the shown progress from its current value to the given one. */
    public void postProgress(int progress) {
        if (animator != null) {
            animator.cancel();
        }
        // Starts from the value shown now, which a cancelled run left part-way, so a new target
        // continues without a jump; ValueAnimator needs a Looper thread, normally the UI thread.
        animator = ValueAnimator.ofInt(this.progress, Math.max(0, Math.min(100, progress)));
        animator.setDuration(1000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setProgress((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    public void setProgressColor(int color) {
        progressColor = color;
        invalidate();
    }

    public void setOnCenterDraw(OnCenterDraw onCenterDraw) {
        this.onCenterDraw = onCenterDraw;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(width, height);
        // Nothing is drawn until layout gives the view a size.
        if (size <= 0) {
            return;
        }
        // E.g. a 300x200 view with no padding: size 200, stroke 12, left 56, top 6, oval 56..244
        // by 6..194; the half-stroke inset keeps the stroke inside the square.
        float strokeWidth = size * 0.06f;
        float left = getPaddingLeft() + (width - size) / 2f + strokeWidth / 2f;
        float top = getPaddingTop() + (height - size) / 2f + strokeWidth / 2f;
        rectF.set(left, top, left + size - strokeWidth, top + size - strokeWidth);

        paint.setStrokeWidth(strokeWidth);
        paint.setColor(backgroundColor);
        canvas.drawArc(rectF, START_ANGLE, SWEEP_ANGLE, false, paint);
        if (progress > 0) {
            paint.setColor(progressColor);
            canvas.drawArc(rectF, START_ANGLE, SWEEP_ANGLE * progress / 100f, false, paint);
        }

        if (onCenterDraw != null) {
            float fixedY = rectF.centerY();
            // fixedY is the oval's centre and y sits a sixth of its height lower, two reference
            // heights the callback can use.
            float y = fixedY + rectF.height() / 6f;
            onCenterDraw.draw(canvas, rectF, fixedY, y, strokeWidth, progress);
        }
    }
}
