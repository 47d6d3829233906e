// Stand-in for MPAndroidChart v2.0 (com.github.mikephil.charting.components): the legend below the chart.
package com.github.mikephil.charting.components;

public class Legend {

    public enum LegendPosition { BELOW_CHART_LEFT }

    private boolean enabled = true;
    private float formSize = 8f;
    private float xEntrySpace = 6f;

    /**
     * The position is ignored here, whereas MPAndroidChart stores it for laying out the legend.
     */
    public void setPosition(LegendPosition position) {
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setFormSize(float formSize) {
        this.formSize = formSize;
    }

    public void setXEntrySpace(float xEntrySpace) {
        this.xEntrySpace = xEntrySpace;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public float getFormSize() {
        return formSize;
    }

    public float getXEntrySpace() {
        return xEntrySpace;
    }
}
