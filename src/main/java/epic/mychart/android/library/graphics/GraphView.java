/*
 * Draws one or two series of values, evenly spaced across the view's padded width, as dots joined
 * by lines or as bars. Each value is placed between min at the bottom and max at the top. setData
 * and setSecondValues copy the given lists into the view's own lists and invalidate. onDraw then
 * draws the first series and, over it, the second, both with the same type and range.
 */
package epic.mychart.android.library.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A graph of a series of values over time, as a line or as bars, scaled to the range given, with
 * an optional second series of the same times (such as blood pressure's lower value).
 */
public class GraphView extends View {
    public enum GraphType {
        LINE,
        BAR
    }

    /**
     * Paint of the first series; setColor changes only this one.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Paint of the second series, given the same stroke width as the first in init.
     */
    private final Paint secondPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Double> values = new ArrayList<>();
    private final List<Double> secondValues = new ArrayList<>();
    private GraphType type = GraphType.LINE;
    private double min;
    private double max;

    public GraphView(Context context) {
        super(context);
        init();
    }

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Two density-independent pixels, so the line is as thick on every screen density.
        paint.setStrokeWidth(getResources().getDisplayMetrics().density * 2);
        paint.setColor(0xFF1E6FB8);
        secondPaint.setStrokeWidth(paint.getStrokeWidth());
        secondPaint.setColor(0xFFD9822B);
    }

    /**
     * The values in time order, drawn between min (bottom) and max (top).
     */
    public void setData(GraphType type, List<Double> values, double min, double max) {
        this.type = type;
        this.values.clear();
        this.values.addAll(values);
        this.min = min;
        this.max = max;
        invalidate();
    }

    /**
     * The second series, one value for each of the first's; empty for none.
     */
    public void setSecondValues(List<Double> values) {
        secondValues.clear();
        secondValues.addAll(values);
        invalidate();
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The second series is drawn after the first, so where the two meet it lies on top.
        drawSeries(canvas, values, paint);
        drawSeries(canvas, secondValues, secondPaint);
    }

    private void drawSeries(Canvas canvas, List<Double> values, Paint paint) {
        int n = values.size();
        // Nothing is drawn without values or with an empty or reversed range; max equal to min
        // would divide by zero in the y formula.
        if (n == 0 || max <= min) {
            return;
        }
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Each value gets an equal slot of the width; for example, a width of 300 with 3 values
        // gives slots of 100.
        float step = width / Math.max(1, n);
        float previousX = 0;
        float previousY = 0;
        for (int i = 0; i < n; i++) {
            // Values outside the range are drawn at the nearest edge rather than off the view.
            double clamped = Math.max(min, Math.min(max, values.get(i)));
            // Each point sits at the middle of its slot: with a step of 100, the first is at 50
            // past the left padding.
            float x = getPaddingLeft() + step * (i + 0.5f);
            // Screen y grows downward, so the fraction is flipped: with min 0, max 200, value 150
            // and height 100, y is 25 below the top padding.
            float y = getPaddingTop() + (float) (height * (1 - (clamped - min) / (max - min)));
            if (type == GraphType.BAR) {
                // A bar is half a slot wide and reaches down to the bottom of the padded area.
                canvas.drawRect(x - step / 4, y, x + step / 4, getPaddingTop() + height, paint);
            } else {
                canvas.drawCircle(x, y, paint.getStrokeWidth() * 2, paint);
                // The first point has no previous point, so only its dot is drawn.
                if (i > 0) {
                    canvas.drawLine(previousX, previousY, x, y, paint);
                }
            }
            previousX = x;
            previousY = y;
        }
    }
}
