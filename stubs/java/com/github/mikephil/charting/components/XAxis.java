// Stand-in for MPAndroidChart v2.0 (com.github.mikephil.charting.components): the x axis (the labels of the bars).
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.Typeface;

public class XAxis {

    public enum XAxisPosition { BOTTOM }

    Typeface typeface;
    int textColor = Color.BLACK;
    boolean drawAxisLine = true;
    boolean drawGridLines = true;
    float gridLineWidth = 1f;

    /**
     * The position is ignored here, whereas MPAndroidChart stores it and draws the labels there.
     */
    public void setPosition(XAxisPosition position) {
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setDrawAxisLine(boolean drawAxisLine) {
        this.drawAxisLine = drawAxisLine;
    }

    public void setDrawGridLines(boolean drawGridLines) {
        this.drawGridLines = drawGridLines;
    }

    public void setGridLineWidth(float gridLineWidth) {
        this.gridLineWidth = gridLineWidth;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public int getTextColor() {
        return textColor;
    }

    public boolean isDrawAxisLineEnabled() {
        return drawAxisLine;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public float getGridLineWidth() {
        return gridLineWidth;
    }
}
