/*
 * Contract for animating a chart viewport between two viewports, with cancel and callbacks.
 */
package app.chart.animation;

import app.chart.ChartViewport;

public interface ViewportAnimationControl {

	public void cancel();

	public void animateTo(ChartViewport startViewport, ChartViewport targetViewport);
	
	public void setCallback(AnimationCallback callback);

}
