// Stand-in for MPAndroidChart v2.0 (com.github.mikephil.charting.charts): draws one horizontal bar per entry.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Highlight;

import java.text.DecimalFormat;
import java.util.List;

public class HorizontalBarChart extends View {

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DecimalFormat format = new DecimalFormat("0.#");
    private final RectF content = new RectF();
    private final float dp = getResources().getDisplayMetrics().density;
    private BarData data;
    private OnChartValueSelectedListener listener;
    private boolean drawBarShadow;
    private boolean drawValueAboveBar = true;
    private boolean drawGridBackground = true;
    private String description = "";
    private int maxVisibleValueCount = 100;
    private float phaseY = 1f;

    public HorizontalBarChart(Context context) {
        super(context);
    }

    public HorizontalBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    public void setDrawBarShadow(boolean enabled) {
        drawBarShadow = enabled;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        drawValueAboveBar = enabled;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setMaxVisibleValueCount(int count) {
        maxVisibleValueCount = count;
    }

    /**
     * The flag is ignored here; in MPAndroidChart it makes a pinch zoom both axes together.
     */
    public void setPinchZoom(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    public BarData getData() {
        return data;
    }

    public void animateY(int durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phaseY = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public RectF getBarBounds(BarEntry e) {
        computeContent();
        for (int i = 0; i < data.getDataSetCount(); i++) {
            if (data.getDataSetByIndex(i).getYVals().contains(e)) {
                return barRect(i, e, 1f);
            }
        }
        return null;
    }

    /**
     * The axis argument is ignored and the point is always the right end of the bar at its
     * vertical centre, whereas MPAndroidChart maps the entry through the transformer of the given
     * axis.
     */
    public PointF getPosition(Entry e, YAxis.AxisDependency axis) {
        RectF bar = getBarBounds((BarEntry) e);
        return new PointF(bar.right, bar.centerY());
    }

    private void computeContent() {
        paint.setTextSize(10 * dp);
        float labelWidth = 0f;
        for (String label : data.getXVals()) {
            labelWidth = Math.max(labelWidth, paint.measureText(label));
        }
        float legendHeight = legend.isEnabled() ? (legend.getFormSize() + 8) * dp : 0f;
        content.set(labelWidth + 16 * dp, 8 * dp, getWidth() - 40 * dp, getHeight() - 8 * dp - legendHeight);
    }

    private RectF barRect(int dataSetIndex, Entry e, float phase) {
        float rowHeight = content.height() / data.getXVals().size();
        float space = rowHeight * data.getDataSetByIndex(dataSetIndex).getBarSpacePercent() / 100f;
        float barHeight = (rowHeight - space) / data.getDataSetCount();
        float top = content.bottom - (e.getXIndex() + 1) * rowHeight + space / 2 + dataSetIndex * barHeight;
        float max = data.getYMax() > 0 ? data.getYMax() : 1f;
        return new RectF(content.left, top, content.left + content.width() * e.getVal() / max * phase, top + barHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null) {
            return;
        }
        computeContent();
        drawAxes(canvas);
        for (int s = 0; s < data.getDataSetCount(); s++) {
            BarDataSet set = data.getDataSetByIndex(s);
            List<BarEntry> entries = set.getYVals();
            for (int i = 0; i < entries.size(); i++) {
                BarEntry e = entries.get(i);
                RectF bar = barRect(s, e, phaseY);
                if (drawBarShadow) {
                    paint.setColor(Color.rgb(215, 215, 215));
                    canvas.drawRect(content.left, bar.top, content.right, bar.bottom, paint);
                }
                paint.setColor(set.getColor(i));
                canvas.drawRect(bar, paint);
                if (data.getYValCount() < maxVisibleValueCount) {
                    paint.setColor(Color.BLACK);
                    paint.setTypeface(data.getValueTypeface());
                    paint.setTextSize(data.getValueTextSize() * dp);
                    paint.setTextAlign(drawValueAboveBar ? Paint.Align.LEFT : Paint.Align.RIGHT);
                    canvas.drawText(format.format(e.getVal()), bar.right + (drawValueAboveBar ? 4 : -4) * dp,
                            bar.centerY() + paint.getTextSize() / 3, paint);
                }
            }
        }
    }

    private void drawAxes(Canvas canvas) {
        if (drawGridBackground) {
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, paint);
        }
        float rowHeight = content.height() / data.getXVals().size();
        paint.setTypeface(xAxis.getTypeface());
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setStrokeWidth(xAxis.getGridLineWidth() * dp);
        for (int i = 0; i < data.getXVals().size(); i++) {
            float y = content.bottom - (i + 0.5f) * rowHeight;
            paint.setColor(xAxis.getTextColor());
            canvas.drawText(data.getXVals().get(i), content.left - 8 * dp, y + paint.getTextSize() / 3, paint);
            if (xAxis.isDrawGridLinesEnabled()) {
                paint.setColor(Color.GRAY);
                canvas.drawLine(content.left, y, content.right, y, paint);
            }
        }
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(dp);
        if (xAxis.isDrawAxisLineEnabled()) {
            canvas.drawLine(content.left, content.top, content.left, content.bottom, paint);
        }
        if (axisLeft.isEnabled()) {
            canvas.drawLine(content.left, content.top, content.right, content.top, paint);
        }
        if (axisRight.isEnabled()) {
            canvas.drawLine(content.left, content.bottom, content.right, content.bottom, paint);
        }
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(description, getWidth() - 8 * dp, getHeight() - 8 * dp, paint);
        if (legend.isEnabled()) {
            float x = 8 * dp;
            float form = legend.getFormSize() * dp;
            paint.setTextAlign(Paint.Align.LEFT);
            for (int s = 0; s < data.getDataSetCount(); s++) {
                BarDataSet set = data.getDataSetByIndex(s);
                paint.setColor(set.getColor(0));
                canvas.drawRect(x, getHeight() - 8 * dp - form, x + form, getHeight() - 8 * dp, paint);
                paint.setColor(xAxis.getTextColor());
                canvas.drawText(set.getLabel(), x + form + 4 * dp, getHeight() - 8 * dp, paint);
                x += form + 4 * dp + paint.measureText(set.getLabel()) + legend.getXEntrySpace() * dp;
            }
        }
    }

    /**
     * Only a finger lift is handled, and only its vertical position is tested against the bars.
     * MPAndroidChart's chart also pans, zooms and draws a highlight on the selected bar. A lift
     * that hits no bar reports onNothingSelected.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP || listener == null || data == null) {
            return true;
        }
        computeContent();
        for (int s = 0; s < data.getDataSetCount(); s++) {
            for (BarEntry e : data.getDataSetByIndex(s).getYVals()) {
                RectF bar = barRect(s, e, 1f);
                if (event.getY() >= bar.top && event.getY() <= bar.bottom) {
                    listener.onValueSelected(e, s, new Highlight(e.getXIndex(), s));
                    return true;
                }
            }
        }
        listener.onNothingSelected();
        return true;
    }
}
