// Stand-in for MPAndroidChart v2.0 (com.github.mikephil.charting.data): the x labels and the bar data sets of a chart.
package com.github.mikephil.charting.data;

import android.graphics.Typeface;

import java.util.List;

public class BarData {

    private final List<String> xVals;
    private final List<BarDataSet> dataSets;
    private float valueTextSize = 10f;
    private Typeface valueTypeface;

    public BarData(List<String> xVals, List<BarDataSet> dataSets) {
        this.xVals = xVals;
        this.dataSets = dataSets;
    }

    /**
     * The size is only kept here, whereas MPAndroidChart passes it on to every data set.
     */
    public void setValueTextSize(float size) {
        valueTextSize = size;
    }

    public void setValueTypeface(Typeface typeface) {
        valueTypeface = typeface;
    }

    public BarDataSet getDataSetByIndex(int index) {
        return dataSets.get(index);
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public List<String> getXVals() {
        return xVals;
    }

    public float getYMax() {
        // Starting from zero means all-negative values give 0 here, whereas MPAndroidChart reports
        // the largest entry even when negative.
        float max = 0f;
        for (BarDataSet set : dataSets) {
            for (BarEntry e : set.getYVals()) {
                max = Math.max(max, e.getVal());
            }
        }
        return max;
    }

    public int getYValCount() {
        int count = 0;
        for (BarDataSet set : dataSets) {
            count += set.getYVals().size();
        }
        return count;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }

    public Typeface getValueTypeface() {
        return valueTypeface;
    }
}
