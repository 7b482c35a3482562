/*
 * Draws a white rounded rectangle with a grey dashed outline across the view's full bounds. The
 * paints and the 16dp corner radius are built lazily on the first onDraw rather than in the
 * constructors. The fill is painted first, then the dashed stroke on top using the same geometry.
 */
package com.brivitra.patientengagement.authentication.login.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.util.AttributeSet;
import android.view.View;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.core.utilities.UiUtil;

public class DashedCardView extends View {
    private float cornerRadius;
    private Paint fillPaint;
    private Paint strokePaint;

    public DashedCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DashedCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The dash and gap lengths come from dimension resources and feed a DashPathEffect with phase
     * 0, so the pattern starts with a dash. For example, a 6px dash and a 4px gap repeat every
     * 10px along the outline.
     */
    private void initPaints() {
        cornerRadius = UiUtil.convertDpToPixels(getContext(), 16);

        fillPaint = new Paint();
        fillPaint.setColor(getResources().getColor(R.color.wp_White));
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        float dash = (float)getResources().getDimensionPixelSize(R.dimen.wp_dashed_length);
        float gap = (float)getResources().getDimensionPixelSize(R.dimen.wp_dashed_space_length);
        float strokeWidth = (float)getResources().getDimensionPixelSize(R.dimen.wp_dashed_width);
        PathEffect dashedEffect = new DashPathEffect(new float[] {dash, gap}, 0);
        strokePaint.setPathEffect(dashedEffect);
        strokePaint.setColor(getResources().getColor(R.color.wp_Grey69));
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Checking fillPaint covers both paints and the radius, because initPaints sets all of
        // them together.
        if (fillPaint == null) {
            initPaints();
        }

        // Drawing the fill before the stroke keeps the dashes visible on top of the white edge.
        canvas.drawRoundRect(0f, 0f, (float) getWidth(), (float) getHeight(), cornerRadius, cornerRadius, fillPaint);
        canvas.drawRoundRect(0f, 0f, (float) getWidth(), (float) getHeight(), cornerRadius, cornerRadius, strokePaint);
    }
}
