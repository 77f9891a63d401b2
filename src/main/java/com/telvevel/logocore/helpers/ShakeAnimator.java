/*
 * Attaches a custom Animation that moves a view along a decaying sine wave. Each ShakeParams adds
 * a scale, move or turn to the same transformation, frame by frame. shake reads the oscillation
 * count and repeat count from the values array; the other entry points are fixed settings of it.
 * reset clears the view's animation.
 */
package com.telvevel.logocore.helpers;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.telvevel.logocore.models.Config;

/**
 * Wobble animations for attention: a view oscillates (scale, move or turn, per {@link ShakeParams})
 * a number of times over the duration. values[0] / 10 is the number of oscillations, values[1]
 * (optional) how many times the whole shake repeats. The animation is attached at once, so
 * view.getAnimation() finds it.
 */
public class ShakeAnimator {

    /**
     * PULSE acts like SCALE; ROTATE, ROTATE_SHAKE and any unlisted kind go to the rotation branch.
     */
    public static final int SCALE = 0;
    public static final int TRANSLATE_Y = 1;
    public static final int ROTATE = 2;
    public static final int TRANSLATE_X = 3;
    public static final int PULSE = 4;
    public static final int ROTATE_SHAKE = 6;

    /** What moves and how far: kind, magnitude (percent, px or tenths of a degree), optional range. */
    public static class ShakeParams {
        final int kind;
        final int magnitude;
        final float[] range;

        public ShakeParams(int kind) {
            // Default magnitude 16: a 16 % scale, 16 px move or 1.6 degree turn.
            this(kind, 16);
        }

        public ShakeParams(int kind, int magnitude) {
            this(kind, magnitude, null);
        }

        public ShakeParams(int kind, int magnitude, float[] range) {
            this.kind = kind;
            this.magnitude = magnitude;
            this.range = range;
        }
    }

    private static class ShakeAnimation extends Animation {
        private final int oscillations;
        private final ShakeParams[] params;
        private int width, height;

        ShakeAnimation(int oscillations, ShakeParams[] params) {
            // At least one oscillation, so values[0] below 10 still shakes.
            this.oscillations = Math.max(1, oscillations);
            this.params = params;
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            // Width and height are kept for the pivot of scale and rotation.
            this.width = width;
            this.height = height;
        }

        @Override
        protected void applyTransformation(float t, Transformation transformation) {
            // A sine wave that fades out towards the end.
            float wave = (float) Math.sin(t * oscillations * 2 * Math.PI) * (1 - t);
            // Effects stack in params order on the same matrix.
            for (ShakeParams p : params) {
                switch (p.kind) {
                    case SCALE:
                    case PULSE: {
                        // Example: magnitude 16 peaks at scale 1.16 and dips to 0.84.
                        float s = 1 + wave * p.magnitude / 100f;
                        transformation.getMatrix().postScale(s, s, width / 2f, height / 2f);
                        break;
                    }
                    case TRANSLATE_Y: {
                        float dy = wave * p.magnitude;
                        // A range (e.g. {0, view height}) bounds the move.
                        if (p.range != null && p.range.length == 2)
                            dy = Math.max(-p.range[1], Math.min(p.range[1], dy));
                        transformation.getMatrix().postTranslate(0, dy);
                        break;
                    }
                    case TRANSLATE_X:
                        transformation.getMatrix().postTranslate(wave * p.magnitude, 0);
                        break;
                    default:
                        // Magnitude is in tenths of a degree. Example: 18 gives at most 1.8
                        // degrees.
                        transformation.getMatrix().postRotate(wave * p.magnitude / 10f, width / 2f, height / 2f);
                }
            }
        }
    }

    public static void shake(View view, int durationMs, int[] values, ShakeParams... params) {
        shake(view, durationMs, 0, false, values, params);
    }

    /**
     * @param startDelayMs wait before it starts
     * @param repeatForever keep shaking until reset
     */
    public static void shake(View view, int durationMs, int startDelayMs, boolean repeatForever, int[] values, ShakeParams... params) {
        if (view == null) return;
        // values[0] = 30 gives 3 oscillations; an empty array also gives 3.
        ShakeAnimation animation = new ShakeAnimation(values.length > 0 ? values[0] / 10 : 3, params);
        animation.setDuration(durationMs);
        animation.setStartOffset(startDelayMs);
        // A repeat count of values[1] plays the shake values[1] + 1 times in all.
        if (repeatForever) animation.setRepeatCount(Animation.INFINITE);
        else if (values.length > 1) animation.setRepeatCount(values[1]);
        // startAnimation replaces any animation already on the view.
        view.startAnimation(animation);
    }

    /** The names PackPromoDialog uses: a shake now, and one after startDelayMs. */
    public static void animate(View view, int durationMs, int[] values, ShakeParams... params) {
        shake(view, durationMs, values, params);
    }

    public static void animateDelayed(View view, int durationMs, int startDelayMs, int[] values, ShakeParams... params) {
        shake(view, durationMs, startDelayMs, false, values, params);
    }

    /** The slow background wobble. */
    public static void animateView(View view) {
        // 12.5 s per cycle with 3 oscillations of at most 1.8 degrees, repeated until reset.
        shake(view, 12500, 0, true, new int[]{30}, new ShakeParams(ROTATE, 18));
    }

    public static void reset(View view) {
        if (view != null) view.clearAnimation();
    }

    public static int getScreenWidth() {
        return Config.getScreenWidth();
    }

    public static int getScreenHeight() {
        return Config.getScreenHeight();
    }
}
