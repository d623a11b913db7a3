// Stand-in for achartengine's PointStyle (no registry serves achartengine): how a series marks
// its points. Only the style the app uses.
package org.achartengine.chart;

public enum PointStyle {
	CIRCLE
}
