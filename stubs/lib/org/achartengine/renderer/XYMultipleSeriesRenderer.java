// Stand-in for achartengine's XYMultipleSeriesRenderer (no registry serves achartengine): the
// settings of a line chart, and the drawing of it: axes scaled to the set range or else to the
// data, labels, ticks, and each series as a line with its colour, points and values.
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;

/**
 * In this stub this class also draws the chart, in drawLineChart. In achartengine the renderer
 * only holds settings, and the chart classes behind GraphicalView do the drawing.
 */
public class XYMultipleSeriesRenderer {
	private final List<XYSeriesRenderer> mSeriesRenderers = new ArrayList<XYSeriesRenderer>();
	private final Map<Double, String> mXTextLabels = new TreeMap<Double, String>();

	private int mMarginsColor = Color.TRANSPARENT;
	private int[] mMargins = { 20, 30, 10, 20 };
	private float mAxisTitleTextSize = 12;
	private float mLabelsTextSize = 10;
	private float mPointSize = 3;
	private float mXLabelsPadding;
	private float mYLabelsPadding;
	private boolean mDisplayValues;
	private boolean mShowTickMarks = true;
	private int mAxesColor = Color.LTGRAY;
	private int mLabelsColor = Color.LTGRAY;
	private int mXLabelsColor = Color.LTGRAY;
	private int mYLabelsColor = Color.LTGRAY;
	private Paint.Align mXLabelsAlign = Paint.Align.CENTER;
	private Paint.Align mYLabelsAlign = Paint.Align.CENTER;
	private boolean mZoomXEnabled = true;
	private boolean mZoomYEnabled = true;
	private boolean mPanEnabled = true;
	private boolean mShowLegend = true;
	private String mXTitle = "";
	private String mYTitle = "";
	private double mXAxisMin = Double.NaN;
	private double mXAxisMax = Double.NaN;
	private double mYAxisMin = Double.NaN;
	private double mYAxisMax = Double.NaN;
	private int mXLabels = 5;
	private int mYLabels = 5;

	public void setMarginsColor(int color) {
		mMarginsColor = color;
	}

	/** Top, left, bottom, right. */
	public void setMargins(int[] margins) {
		mMargins = margins;
	}

	public void setAxisTitleTextSize(float size) {
		mAxisTitleTextSize = size;
	}

	public void setLabelsTextSize(float size) {
		mLabelsTextSize = size;
	}

	public void setPointSize(float size) {
		mPointSize = size;
	}

	public void setXLabelsPadding(float padding) {
		mXLabelsPadding = padding;
	}

	public void setYLabelsPadding(float padding) {
		mYLabelsPadding = padding;
	}

	public void setDisplayValues(boolean display) {
		mDisplayValues = display;
	}

	public void setShowTickMarks(boolean show) {
		mShowTickMarks = show;
	}

	public void setAxesColor(int color) {
		mAxesColor = color;
	}

	public void setLabelsColor(int color) {
		mLabelsColor = color;
	}

	public void setXLabelsColor(int color) {
		mXLabelsColor = color;
	}

	/** There is one Y axis here, so every scale sets its colour. */
	public void setYLabelsColor(int scale, int color) {
		// The scale argument is ignored, and one colour serves all Y labels; achartengine keeps a
		// Y label colour for each scale.
		mYLabelsColor = color;
	}

	public void setXLabelsAlign(Paint.Align align) {
		mXLabelsAlign = align;
	}

	public void setYLabelsAlign(Paint.Align align) {
		mYLabelsAlign = align;
	}

	/**
	 * The zoom, pan and legend settings are only stored and nothing reads them, so this stub never
	 * zooms, pans or draws a legend, as achartengine's chart can.
	 */
	public void setZoomEnabled(boolean xEnabled, boolean yEnabled) {
		mZoomXEnabled = xEnabled;
		mZoomYEnabled = yEnabled;
	}

	public void setPanEnabled(boolean enabled) {
		mPanEnabled = enabled;
	}

	public void setShowLegend(boolean show) {
		mShowLegend = show;
	}

	public void addSeriesRenderer(XYSeriesRenderer renderer) {
		mSeriesRenderers.add(renderer);
	}

	public int getSeriesRendererCount() {
		return mSeriesRenderers.size();
	}

	public XYSeriesRenderer getSeriesRendererAt(int index) {
		return mSeriesRenderers.get(index);
	}

	public void setXTitle(String title) {
		mXTitle = title;
	}

	public void setYTitle(String title) {
		mYTitle = title;
	}

	public void setXAxisMin(double min) {
		mXAxisMin = min;
	}

	public void setXAxisMax(double max) {
		mXAxisMax = max;
	}

	public void setYAxisMin(double min) {
		mYAxisMin = min;
	}

	public void setYAxisMax(double max) {
		mYAxisMax = max;
	}

	/** How many evenly spaced numbers label the X axis; 0 leaves only the text labels. */
	public void setXLabels(int count) {
		mXLabels = count;
	}

	public void setYLabels(int count) {
		mYLabels = count;
	}

	public void addXTextLabel(double x, String text) {
		mXTextLabels.put(x, text);
	}

	/** Draws the chart of dataset on a canvas of width by height. */
	public void drawLineChart(Canvas canvas, XYMultipleSeriesDataset dataset, int width, int height) {
		// In this stub the margins colour fills the whole canvas, plot area included; achartengine
		// paints it only in the margin strips around the plot area.
		canvas.drawColor(mMarginsColor);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		float xLabelsRoom = mXLabels > 0 || !mXTextLabels.isEmpty() ? mLabelsTextSize + mXLabelsPadding : 0;
		float xTitleRoom = mXTitle.length() > 0 ? mAxisTitleTextSize + mXLabelsPadding : 0;
		float left = mMargins[1];
		float top = mMargins[0];
		float right = width - mMargins[3];
		float bottom = height - mMargins[2] - xLabelsRoom - xTitleRoom;
		if (right <= left || bottom <= top) {
			return;
		}

		// The range: what was set, else the data's extent.
		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
		double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (int s = 0; s < dataset.getSeriesCount(); s++) {
			XYSeries series = dataset.getSeriesAt(s);
			for (int i = 0; i < series.getItemCount(); i++) {
				minX = Math.min(minX, series.getX(i));
				maxX = Math.max(maxX, series.getX(i));
				minY = Math.min(minY, series.getY(i));
				maxY = Math.max(maxY, series.getY(i));
			}
		}
		double[] xRange = range(mXAxisMin, mXAxisMax, minX, maxX);
		double[] yRange = range(mYAxisMin, mYAxisMax, minY, maxY);
		float tick = mLabelsTextSize / 3;

		paint.setColor(mAxesColor);
		canvas.drawLine(left, bottom, right, bottom, paint);
		canvas.drawLine(left, top, left, bottom, paint);

		paint.setTextSize(mLabelsTextSize);
		paint.setColor(mYLabelsColor);
		paint.setTextAlign(mYLabelsAlign);
		float yLabelX = mYLabelsAlign == Paint.Align.LEFT ? left + mYLabelsPadding : left - mYLabelsPadding;
		// Labels here are spaced evenly from the range's min to its max, both ends included. For
		// example, 5 labels over 0..10 read 0, 2.5, 5, 7.5 and 10. achartengine instead picks
		// rounded step values near the requested count.
		for (int i = 0; i < mYLabels; i++) {
			double value = mYLabels == 1 ? yRange[0] : yRange[0] + (yRange[1] - yRange[0]) * i / (mYLabels - 1);
			float y = toScreen(value, yRange, bottom, top);
			canvas.drawText(label(value), yLabelX, y + mLabelsTextSize / 3, paint);
			drawTick(canvas, paint, left - tick, y, left, y);
		}

		paint.setColor(mXLabelsColor);
		paint.setTextAlign(mXLabelsAlign);
		float xLabelY = bottom + mXLabelsPadding + mLabelsTextSize;
		for (int i = 0; i < mXLabels; i++) {
			double value = mXLabels == 1 ? xRange[0] : xRange[0] + (xRange[1] - xRange[0]) * i / (mXLabels - 1);
			float x = toScreen(value, xRange, left, right);
			canvas.drawText(label(value), x, xLabelY, paint);
			drawTick(canvas, paint, x, bottom, x, bottom + tick);
		}
		for (Map.Entry<Double, String> entry : mXTextLabels.entrySet()) {
			double value = entry.getKey();
			if (value >= xRange[0] && value <= xRange[1]) {
				float x = toScreen(value, xRange, left, right);
				canvas.drawText(entry.getValue(), x, xLabelY, paint);
				drawTick(canvas, paint, x, bottom, x, bottom + tick);
			}
		}

		paint.setColor(mLabelsColor);
		paint.setTextSize(mAxisTitleTextSize);
		paint.setTextAlign(Paint.Align.CENTER);
		if (mXTitle.length() > 0) {
			canvas.drawText(mXTitle, (left + right) / 2, bottom + xLabelsRoom + xTitleRoom, paint);
		}
		if (mYTitle.length() > 0) {
			float x = mAxisTitleTextSize;
			float y = (top + bottom) / 2;
			canvas.save();
			canvas.rotate(-90, x, y);
			canvas.drawText(mYTitle, x, y, paint);
			canvas.restore();
		}

		paint.setTextSize(mLabelsTextSize);
		for (int s = 0; s < dataset.getSeriesCount() && s < mSeriesRenderers.size(); s++) {
			drawSeries(canvas, paint, dataset.getSeriesAt(s), mSeriesRenderers.get(s), xRange, yRange,
					left, top, right, bottom);
		}
	}

	private void drawSeries(Canvas canvas, Paint paint, XYSeries series, XYSeriesRenderer renderer,
			double[] xRange, double[] yRange, float left, float top, float right, float bottom) {
		int count = series.getItemCount();
		float[] xs = new float[count];
		float[] ys = new float[count];
		Path line = new Path();
		for (int i = 0; i < count; i++) {
			xs[i] = toScreen(series.getX(i), xRange, left, right);
			ys[i] = toScreen(series.getY(i), yRange, bottom, top);
			if (i == 0) {
				line.moveTo(xs[i], ys[i]);
			} else {
				line.lineTo(xs[i], ys[i]);
			}
		}
		paint.setColor(renderer.getColor());
		paint.setStyle(Paint.Style.STROKE);
		// In this stub the line width comes from the point size (half of it, but at least 1).
		// achartengine takes it from the series renderer's own line width setting.
		paint.setStrokeWidth(Math.max(1, mPointSize / 2));
		canvas.drawPath(line, paint);

		for (int i = 0; i < count; i++) {
			if (renderer.getPointStyle() == PointStyle.CIRCLE) {
				paint.setStyle(renderer.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
				canvas.drawCircle(xs[i], ys[i], mPointSize, paint);
			}
			if (mDisplayValues) {
				paint.setStyle(Paint.Style.FILL);
				paint.setTextAlign(Paint.Align.CENTER);
				canvas.drawText(label(series.getY(i)), xs[i], ys[i] - mPointSize - mLabelsTextSize / 3, paint);
			}
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(0);
	}

	private void drawTick(Canvas canvas, Paint paint, float x1, float y1, float x2, float y2) {
		if (mShowTickMarks) {
			int color = paint.getColor();
			paint.setColor(mAxesColor);
			canvas.drawLine(x1, y1, x2, y2, paint);
			paint.setColor(color);
		}
	}

	/** The set min and max where set, else the data's; never an empty range. */
	private static double[] range(double setMin, double setMax, double dataMin, double dataMax) {
		boolean noData = dataMin > dataMax;
		double min = !Double.isNaN(setMin) ? setMin : noData ? 0 : dataMin;
		double max = !Double.isNaN(setMax) ? setMax : noData ? min + 1 : dataMax;
		if (max <= min) {
			max = min + 1;
		}
		return new double[] { min, max };
	}

	/** Maps value in range onto the screen span from 'from' (range start) to 'to' (range end). */
	private static float toScreen(double value, double[] range, float from, float to) {
		return (float) (from + (value - range[0]) / (range[1] - range[0]) * (to - from));
	}

	private static String label(double value) {
		return value == Math.rint(value) ? String.valueOf((long) value) : String.format(Locale.US, "%.1f", value);
	}
}
