/*
 * setGradient rebuilds a closed triangular path and a clamped linear shader from the three points,
 * then invalidates; onDraw only fills that path. Until setGradient is called the path is empty and
 * nothing is drawn. Points are in the view's own pixel coordinates.
 */
package com.telvevel.logocore.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * Fills the triangle a-b-c with a linear gradient from startColor (at a) to endColor (halfway
 * between b and c): the two halves of the versus screen's background.
 */
public class DiagonalGradientView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public DiagonalGradientView(Context context) {
        this(context, null);
    }

    public DiagonalGradientView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setGradient(Point a, Point b, Point c, int startColor, int endColor) {
        path.reset();
        path.moveTo(a.x, a.y);
        path.lineTo(b.x, b.y);
        path.lineTo(c.x, c.y);
        path.close();
        // The gradient ends at the midpoint of edge b-c, e.g. b=(0,100) and c=(100,0) give
        // (50,50); float division keeps odd sums exact.
        float endX = (b.x + c.x) / 2f;
        float endY = (b.y + c.y) / 2f;
        // CLAMP holds the end colors beyond the gradient's ends, so triangle parts past the
        // midpoint take endColor.
        paint.setShader(new LinearGradient(a.x, a.y, endX, endY, startColor, endColor, Shader.TileMode.CLAMP));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }
}
