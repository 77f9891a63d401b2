// Stand-in for TourGuide (tourguide.tourguide.TourGuide), the tutorial overlay library the app
// used. Not served here. playOn adds a full-window layer to the activity's decor view that dims
// the screen except for a hole around the target (Overlay) and draws a round pointer (Pointer);
// touches inside the hole reach the views below, touches elsewhere are swallowed. cleanUp removes
// the layer.
package tourguide.tourguide;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

/**
 * No tool tip can be set, so a tour here shows only the dimmed layer and the pointer, whereas the
 * library's TourGuide also takes a ToolTip through setToolTip to show text beside the target.
 */
public class TourGuide {

    /** How touches inside the hole are treated; in this stand-in both let them through. */
    public enum MotionType {
        AllowAll, ClickOnly
    }

    private final Activity activity;
    private Pointer pointer;
    private Overlay overlay;
    private MotionType motionType = MotionType.AllowAll;
    private HoleView holeView;

    private TourGuide(Activity activity) {
        this.activity = activity;
    }

    public static TourGuide init(Activity activity) {
        return new TourGuide(activity);
    }

    public TourGuide setPointer(Pointer pointer) {
        this.pointer = pointer;
        return this;
    }

    public TourGuide setOverlay(Overlay overlay) {
        this.overlay = overlay;
        return this;
    }

    public TourGuide motionType(MotionType motionType) {
        this.motionType = motionType;
        return this;
    }

    public TourGuide playOn(View target) {
        cleanUp();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        holeView = new HoleView(activity, target, pointer, overlay);
        decor.addView(holeView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return this;
    }

    public void cleanUp() {
        if (holeView != null) {
            if (holeView.getParent() instanceof ViewGroup) {
                ((ViewGroup) holeView.getParent()).removeView(holeView);
            }
            holeView = null;
        }
    }

    @SuppressLint("ViewConstructor")
    private static class HoleView extends View {
        private final View target;
        private final Pointer pointer;
        private final Overlay overlay;
        private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final RectF hole = new RectF();

        HoleView(Context context, View target, Pointer pointer, Overlay overlay) {
            super(context);
            this.target = target;
            this.pointer = pointer;
            this.overlay = overlay;
            setWillNotDraw(false);
            if (overlay != null) {
                dimPaint.setColor(overlay.backgroundColorRes != 0
                        ? ContextCompat.getColor(context, overlay.backgroundColorRes) : overlay.backgroundColor);
            }
            if (pointer != null) {
                pointerPaint.setColor(pointer.color);
                pointerPaint.setAlpha(0xCC);
            }
        }

        /** Bounds of the view in this layer's coordinates (the play-on target for null). */
        private Rect boundsOf(View view) {
            View v = view != null ? view : target;
            int[] own = new int[2];
            int[] other = new int[2];
            getLocationInWindow(own);
            v.getLocationInWindow(other);
            int left = other[0] - own[0];
            int top = other[1] - own[1];
            return new Rect(left, top, left + v.getWidth(), top + v.getHeight());
        }

        private void updateHole() {
            Rect r = boundsOf(overlay.target);
            hole.set(r.left - overlay.paddingLeft, r.top - overlay.paddingTop,
                    r.right + overlay.paddingRight, r.bottom + overlay.paddingBottom);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (overlay != null) {
                updateHole();
                path.reset();
                path.setFillType(Path.FillType.INVERSE_WINDING);
                if (overlay.style == Overlay.Style.Circle) {
                    float radius = overlay.radius > 0 ? overlay.radius
                            : Math.max(hole.width(), hole.height()) / 2f;
                    path.addCircle(hole.centerX(), hole.centerY(), radius, Path.Direction.CW);
                } else {
                    path.addRoundRect(hole, overlay.radius, overlay.radius, Path.Direction.CW);
                }
                canvas.drawPath(path, dimPaint);
            }
            if (pointer != null) {
                Rect p = pointer.bounds(boundsOf(pointer.target));
                canvas.drawOval(new RectF(p), pointerPaint);
            }
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (overlay == null) {
                return false;
            }
            updateHole();
            // Inside the hole the gesture goes on to the views below; elsewhere it stops here.
            return !hole.contains(event.getX(), event.getY());
        }
    }
}
