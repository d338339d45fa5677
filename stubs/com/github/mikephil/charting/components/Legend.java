// Stand-in for MPAndroidChart's Legend (com.github.mikephil.charting.components): colour key of a chart's data sets.
package com.github.mikephil.charting.components;

public class Legend {

	private boolean mEnabled = true;
	private float mTextSize = 10f;
	private float mFormSize = 8f;
	private boolean mWordWrap = false;

	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}

	/** Text size in dp. */
	public void setTextSize(float size) {
		mTextSize = size;
	}

	/** Size of the colour square in dp. */
	public void setFormSize(float size) {
		mFormSize = size;
	}

	public void setWordWrapEnabled(boolean enabled) {
		mWordWrap = enabled;
	}

	/** The key is drawn with squares only, so a line width has nothing to change. */
	public void setFormLineWidth(float width) {
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public float getTextSize() {
		return mTextSize;
	}

	public float getFormSize() {
		return mFormSize;
	}

	public boolean isWordWrapEnabled() {
		return mWordWrap;
	}
}
