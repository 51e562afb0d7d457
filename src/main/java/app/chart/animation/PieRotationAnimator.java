/*
 * Spins a pie chart from one angle to another over a default of 200 ms. rotateTo first normalizes
 * both angles into 0 to 360, then starts the animator. Each frame sets a linearly interpolated
 * angle on the chart, and the end sets the exact target. Because cancelling also fires
 * onAnimationEnd, a cancelled rotation jumps to the target.
 */
package app.chart.animation;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;

import lecho.lib.hellocharts.view.PieChartView;

@SuppressLint("NewApi")
public class PieRotationAnimator implements RotationControl, Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {
	private final PieChartView chart;
	private ValueAnimator animator;
	private float startAngle = 0;
	private float endAngle = 0;
	private AnimationCallback callback = new EmptyAnimationCallback();
	
	public PieRotationAnimator(PieChartView pieChart) {
		this(pieChart, 200);
	}

	public PieRotationAnimator(PieChartView pieChart, long duration) {
		this.chart = pieChart;
		this.animator = ValueAnimator.ofFloat(0.f, 1.f);
		this.animator.setDuration(duration);
		this.animator.addListener(this);
		this.animator.addUpdateListener(this);
	}

	public void cancel() {
		animator.cancel();
	}
	
	@Override
	public void rotateTo(float fromAngle, float targetAngle) {
		// Adding 360 before the second modulo keeps negative input positive, so -90 becomes (-90 +
		// 360) % 360 = 270.
		this.startAngle = ((fromAngle % 360) + 360) % 360;
		this.endAngle = ((targetAngle % 360) + 360) % 360;
		animator.start();
	}

	public void onAnimationCancel(Animator arg0) {
	}

	public void onAnimationEnd(Animator arg0) {
		chart.setChartRotation((int) endAngle, false);
		callback.onEnd();
	}

	public void onAnimationRepeat(Animator arg0) {
	}

	public void onAnimationStart(Animator arg0) {
		callback.onStart();
	}

	public void onAnimationUpdate(ValueAnimator animation) {
		float scale = animation.getAnimatedFraction();
		// Interpolation takes the plain difference, not the shortest arc. From 350 to 10 at
		// fraction 0.5 gives 350 + (-340) * 0.5 = 180, so the chart turns backwards through 180
		// rather than 20 degrees forward.
		float newAngle = startAngle + (endAngle - startAngle) * scale;
		newAngle = ((newAngle % 360) + 360) % 360;
		// The int cast truncates the angle, so 179.9 is set as 179.
		chart.setChartRotation((int) newAngle, false);
	}

}
