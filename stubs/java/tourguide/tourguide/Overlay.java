// Stand-in for the overlay of the TourGuide tutorial overlay library (tourguide.tourguide.Overlay,
// in the extended form this app used: hole type, radius, padding, target view and a background
// colour resource). Not served here; TourGuide.playOn draws it.
package tourguide.tourguide;

import android.graphics.Color;
import android.view.View;

public class Overlay {

    public enum Style {
        Circle, Rectangle
    }

    /** TourGuide's default dimming colour. */
    int backgroundColor = Color.parseColor("#55000000");
    int backgroundColorRes = 0;
    Style style = Style.Circle;
    int radius;
    int paddingLeft;
    int paddingTop;
    int paddingRight;
    int paddingBottom;
    View target;

    public Overlay setStyle(Style style) {
        this.style = style;
        return this;
    }

    /** 0 is a circle; any other type a rectangle with corners of the hole radius. */
    public Overlay setHoleType(int type) {
        this.style = type == 0 ? Style.Circle : Style.Rectangle;
        return this;
    }

    public Overlay setHoleRadius(int radius) {
        this.radius = radius;
        return this;
    }

    public Overlay setHolePadding(int left, int top, int right, int bottom) {
        this.paddingLeft = left;
        this.paddingTop = top;
        this.paddingRight = right;
        this.paddingBottom = bottom;
        return this;
    }

    /** The view the hole surrounds; null uses the view the tour plays on. */
    public Overlay setHoleTarget(View target) {
        this.target = target;
        return this;
    }

    /** A colour resource id, resolved when the overlay is shown. */
    public Overlay setBackgroundColorResource(int colorRes) {
        this.backgroundColorRes = colorRes;
        return this;
    }
}
