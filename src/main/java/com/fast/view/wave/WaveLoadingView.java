/*
 * Draws a round gauge made of a white disc, a blue wave-shaped fill whose height follows the
 * progress value, and a blue ring. onSizeChanged renders one sine period into a bitmap the size of
 * the view and wraps it in a shader that repeats horizontally. onDraw shifts that shader sideways
 * each frame and vertically to the fill level, then paints a circle with it so the fill takes the
 * circle's shape. Each onDraw asks for another draw about 16 ms later, so the wave keeps moving
 * for as long as the view is drawn.
 */
package com.fast.view.wave;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round view filled from the bottom up to a percentage with a moving sine wave.
 */
public class WaveLoadingView extends View {

    private static final int WAVE_COLOR = 0xff2096ee;
    private static final int BACKGROUND_COLOR = 0xffffffff;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();
    /**
     * This is null until the view has a positive size, and onDraw returns without drawing anything
     * while it is null.
     */
    private BitmapShader waveShader;
    private float amplitude;
    private float waveCenter;
    /**
     * Horizontal offset of the wave, kept within 0..width. It grows by width/90 per frame, so the
     * wave moves one full period in 90 frames, about 1.5 s at the 16 ms redraw delay.
     */
    private float shift;
    private int progress;

    public WaveLoadingView(Context context) {
        this(context, null);
    }

    public WaveLoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Sets the fill level, clamped to 0..100. */
    public void setProgressValue(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The old shader is dropped before the size check, so a view resized to zero width or
        // height keeps no stale bitmap and draws nothing.
        waveShader = null;
        wavePaint.setShader(null);
        if (w <= 0 || h <= 0) {
            return;
        }
        // One wave period across the width; everything below the curve is filled. The top
        // rows stay transparent so the clamped edge does not streak upwards.
        amplitude = h * 0.04f;
        // The curve spans waveCenter±amplitude, from 2 to 2*amplitude+2 pixels below the top. For
        // example, h = 200 gives amplitude 8, waveCenter 10 and a curve between y = 2 and y = 18.
        waveCenter = amplitude + 2;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Path path = new Path();
        path.moveTo(0, h);
        for (int x = 0; x <= w; x++) {
            path.lineTo(x, waveCenter + amplitude * (float) Math.sin(2 * Math.PI * x / w));
        }
        path.lineTo(w, h);
        path.close();
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(WAVE_COLOR);
        new Canvas(bitmap).drawPath(path, fill);
        // Vertically, CLAMP repeats the edge rows. The top row is transparent and the bottom row
        // lies below the curve and is fully blue, so the area below the translated bitmap stays
        // filled.
        waveShader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
        wavePaint.setShader(waveShader);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (waveShader == null) {
            return;
        }
        float cx = w / 2f;
        float cy = h / 2f;
        float radius = Math.min(w, h) / 2f;
        float border = radius * 0.03f;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(BACKGROUND_COLOR);
        canvas.drawCircle(cx, cy, radius - border, paint);

        // Level runs from just below the bottom (0%) to just above the top (100%).
        float level = h + amplitude - (h + 2 * amplitude) * progress / 100f;
        shift = (shift + w / 90f) % w;
        // Subtracting waveCenter puts the wave's centre line exactly at level. The x shift slides
        // the repeating pattern, and the REPEAT mode hides the seam.
        matrix.setTranslate(shift, level - waveCenter);
        waveShader.setLocalMatrix(matrix);
        canvas.drawCircle(cx, cy, radius - border, wavePaint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(border);
        paint.setColor(WAVE_COLOR);
        canvas.drawCircle(cx, cy, radius - border / 2f, paint);

        // This keeps the animation running with no timer of its own; each frame requests the next
        // one.
        postInvalidateDelayed(16);
    }
}
