// Stand-in for achartengine's GraphicalView (no registry serves achartengine): a view that draws
// the line chart of a dataset with its renderer.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class GraphicalView extends View {
	private final XYMultipleSeriesDataset mDataset;
	private final XYMultipleSeriesRenderer mRenderer;

	GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		super(context);
		mDataset = dataset;
		mRenderer = renderer;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mRenderer.drawLineChart(canvas, mDataset, getWidth(), getHeight());
	}
}
