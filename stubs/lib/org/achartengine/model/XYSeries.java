// Stand-in for achartengine's XYSeries (no registry serves achartengine): the (x, y) points of
// one line, in the order added. The title and scale are not kept: no legend, one Y axis.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {
	private final List<double[]> mPoints = new ArrayList<double[]>();

	public XYSeries(String title, int scaleNumber) {
	}

	public synchronized void add(double x, double y) {
		mPoints.add(new double[] { x, y });
	}

	public synchronized int getItemCount() {
		return mPoints.size();
	}

	public synchronized double getX(int index) {
		return mPoints.get(index)[0];
	}

	public synchronized double getY(int index) {
		return mPoints.get(index)[1];
	}
}
