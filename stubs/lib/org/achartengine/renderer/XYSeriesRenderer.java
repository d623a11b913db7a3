// Stand-in for achartengine's XYSeriesRenderer (no registry serves achartengine): how one series
// is drawn.
package org.achartengine.renderer;

import android.graphics.Color;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer {
	private int mColor = Color.BLUE;
	private PointStyle mPointStyle;
	private boolean mFillPoints;

	public void setColor(int color) {
		mColor = color;
	}

	public void setPointStyle(PointStyle pointStyle) {
		mPointStyle = pointStyle;
	}

	public void setFillPoints(boolean fillPoints) {
		mFillPoints = fillPoints;
	}

	int getColor() {
		return mColor;
	}

	PointStyle getPointStyle() {
		return mPointStyle;
	}

	boolean isFillPoints() {
		return mFillPoints;
	}
}
