/*
 * Contract for cancelling, or animating, a chart rotation between two angles.
 */
package app.chart.animation;

public interface RotationControl {
	public void cancel();
	public void rotateTo(float fromAngle, float targetAngle);
}
