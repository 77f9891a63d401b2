// Stand-in for the pointer of the TourGuide tutorial overlay library (tourguide.tourguide.Pointer,
// in the extended form this app used: size, target view and four ways to place it). Not served
// here, so this small version does the drawing TourGuide did: a round pointer over the target.
package tourguide.tourguide;

import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;

public class Pointer {

    /** Pixels from the target's top-left corner to the pointer's top-left corner. */
    static final int FROM_TOP_LEFT = 0;
    /** Pixels from the target's centre to the pointer's centre. */
    static final int FROM_CENTER = 1;
    /** Fractions of the target's size from its top-left corner to the pointer's top-left corner. */
    static final int RELATIVE_TOP_LEFT = 2;
    /** Fractions of the target's size from its top-left corner to the pointer's centre. */
    static final int RELATIVE_CENTER = 3;

    /**
     * No setter changes this colour, so the pointer is always white here, whereas the library's
     * Pointer takes a colour through setColor.
     */
    int color = Color.WHITE;
    int mode = RELATIVE_CENTER;
    float x = 0.5f;
    float y = 0.5f;
    int width;
    int height;
    View target;

    public Pointer setOffset(int x, int y) {
        return position(FROM_TOP_LEFT, x, y);
    }

    public Pointer setCenterOffset(int x, int y) {
        return position(FROM_CENTER, x, y);
    }

    public Pointer setRelativePosition(float x, float y) {
        return position(RELATIVE_TOP_LEFT, x, y);
    }

    public Pointer setRelativeCenter(float x, float y) {
        return position(RELATIVE_CENTER, x, y);
    }

    public Pointer setSize(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    /** The view the pointer points at; null points at the view the tour plays on. */
    public Pointer setTarget(View target) {
        this.target = target;
        return this;
    }

    private Pointer position(int mode, float x, float y) {
        this.mode = mode;
        this.x = x;
        this.y = y;
        return this;
    }

    /** Bounds of the pointer for a target at the given bounds (same coordinates). */
    Rect bounds(Rect t) {
        int w = width > 0 ? width : Math.min(t.width(), t.height()) / 2;
        int h = height > 0 ? height : w;
        int left;
        int top;
        switch (mode) {
            case FROM_TOP_LEFT:
                left = t.left + (int) x;
                top = t.top + (int) y;
                break;
            case FROM_CENTER:
                left = t.centerX() + (int) x - w / 2;
                top = t.centerY() + (int) y - h / 2;
                break;
            case RELATIVE_TOP_LEFT:
                left = t.left + (int) (x * t.width());
                top = t.top + (int) (y * t.height());
                break;
            default:
                left = t.left + (int) (x * t.width()) - w / 2;
                top = t.top + (int) (y * t.height()) - h / 2;
                break;
        }
        return new Rect(left, top, left + w, top + h);
    }
}
