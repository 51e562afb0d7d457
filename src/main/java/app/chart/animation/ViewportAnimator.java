/*
 * Animates a chart's visible viewport from a start rectangle to a target over 300 ms. animateTo
 * copies both rectangles into its own fields and starts the animator. Each frame writes the
 * interpolated edges into a single reused viewport and hands it to the chart. On end, which
 * Android also fires after a cancel, the chart gets the target viewport and then the callback's
 * onEnd runs.
 */
package app.chart.animation;

import app.chart.ChartViewport;

import app.chart.ChartView;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;

@SuppressLint("NewApi")
public class ViewportAnimator implements ViewportAnimationControl, Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {
	private final ChartView chart;
	private ValueAnimator animator;

	/**
	 * These three viewports are allocated once and overwritten on each animation and frame, so no
	 * rectangle is created per frame.
	 */
	private ChartViewport startViewport = new ChartViewport();
	private ChartViewport endViewport = new ChartViewport();
	private ChartViewport currentViewport = new ChartViewport();

	private AnimationCallback callback = new EmptyAnimationCallback();

	public ViewportAnimator(ChartView chart) {
		this.chart = chart;
		this.animator = ValueAnimator.ofFloat(0.f, 1.f);
		this.animator.addListener(this);
		this.animator.addUpdateListener(this);
		this.animator.setDuration(300);
	}

	public void cancel() {
		animator.cancel();
	}
	
	@Override
	public void setCallback(AnimationCallback callback) {
		if(callback == null) {
			this.callback = new EmptyAnimationCallback();
		} else {
			this.callback = callback;
		}
	}
	
	@Override
	public void animateTo(ChartViewport initialViewport, ChartViewport targetViewport) {
		// Copying with set means later changes to the caller's viewports do not affect a running
		// animation.
		startViewport.set(initialViewport);
		endViewport.set(targetViewport);
		// The duration is reset to 300 on every call, so any other duration set on the animator
		// does not last.
		animator.setDuration(300);
		animator.start();
	}

	public void onAnimationCancel(Animator animator) {
	}

	public void onAnimationEnd(Animator animator) {
		chart.setCurrentViewport(endViewport);
		callback.onEnd();
	}

	public void onAnimationRepeat(Animator animator) {
	}

	public void onAnimationStart(Animator animator) {
		callback.onStart();
	}

	public void onAnimationUpdate(ValueAnimator animation) {
		float scale = animation.getAnimatedFraction();
		// Each edge is written as end + (start - end) * (1 - scale), so scale 0 gives the start
		// and 1 gives the end. For example, a left edge going from 0 to 10 at scale 0.25 is 10 +
		// (-10) * 0.75 = 2.5.
		float newLeft = endViewport.left + (startViewport.left - endViewport.left) * (1 - scale);
		float newTop = endViewport.top + (startViewport.top - endViewport.top) * (1 - scale);
		float newRight = endViewport.right + (startViewport.right - endViewport.right) * (1 - scale);
		float newBottom = endViewport.bottom + (startViewport.bottom - endViewport.bottom) * (1 - scale);
		currentViewport.set(newLeft, newTop, newRight, newBottom);
		chart.setCurrentViewport(currentViewport);
	}

}
