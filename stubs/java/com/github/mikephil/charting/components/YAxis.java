// Stand-in for MPAndroidChart v2.0 (com.github.mikephil.charting.components): a value axis, drawn as a line when enabled.
package com.github.mikephil.charting.components;

public class YAxis {

    public enum AxisDependency { LEFT, RIGHT }

    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
