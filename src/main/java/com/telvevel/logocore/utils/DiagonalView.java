package com.telvevel.logocore.utils;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws one straight line from (x1, y1) to (x2, y2) that can grow from its start point to its end
 * point (the versus screen's diagonals).
 */
public class DiagonalView extends View {

    public interface OnAnimationEndListener {
        void onAnimationEnd();
    }

    private static final long LINE_DURATION = 600;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int x1, y1, x2, y2;
    /** 0 draws nothing, 1 the whole line. */
    private float progress = 1f;
    private OnAnimationEndListener onAnimationEndListener;
    private ValueAnimator animator;

    public DiagonalView(Context context) {
        this(context, null);
    }

    public DiagonalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        // Multiplying by density turns 4 dp into pixels, e.g. 12 px at density 3.
        paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setLine(int x1, int y1, int x2, int y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        invalidate();
    }

    public void setOnAnimationEndListener(OnAnimationEndListener listener) {
        this.onAnimationEndListener = listener;
    }

    /**
     * Grows the line from its start to its end; the listener is told when the whole line shows.
     */
    public void startLineAnimation() {
        if (animator != null) {
            // Cancelling a running animation keeps two animators from writing progress.
            animator.cancel();
        }
        // Reset before starting so the next draw shows no line.
        progress = 0f;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(LINE_DURATION);
        animator.addUpdateListener(animation -> {
            progress = (float) animation.getAnimatedValue();
            invalidate();
            // The listener is cleared before being called, so it runs once even if more frames
            // report 1, and a listener set inside the callback is kept for the next animation.
            if (progress >= 1f && onAnimationEndListener != null) {
                OnAnimationEndListener listener = onAnimationEndListener;
                onAnimationEndListener = null;
                listener.onAnimationEnd();
            }
        });
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animator != null) {
            // After cancel no further updates arrive, so a pending listener is not called.
            animator.cancel();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // e.g. from (0,0) to (200,100) at progress 0.5 the line ends at (100,50).
        float endX = x1 + (x2 - x1) * progress;
        float endY = y1 + (y2 - y1) * progress;
        canvas.drawLine(x1, y1, endX, endY, paint);
    }
}
