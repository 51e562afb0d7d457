/*
 * Drives a chart's data animation with a ValueAnimator running from 0 to 1. Each frame's animated
 * fraction goes to the chart's updateDataAnimation. When the animation ends, the chart's
 * finishDataAnimation runs first and then the callback's onEnd, so the callback sees the finished
 * state. Android also reports a cancelled animator as ended, so cancelling still finishes the
 * data.
 */
package app.chart.animation;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;

import app.chart.ChartView;

@SuppressLint("NewApi")
public class ChartAnimator implements CallbackReceiver, Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {
	private ValueAnimator animator;
	private final ChartView chart;
	private AnimationCallback callback = new EmptyAnimationCallback();
	
	public ChartAnimator(ChartView chart) {
		this.chart = chart;
		this.animator = ValueAnimator.ofFloat(0.f, 1.f);
		this.animator.addListener(this);
		this.animator.addUpdateListener(this);
	}
	
	/**
	 * A null callback is replaced with a no-op one, so the listener methods can call it without
	 * null checks.
	 */
	@Override
	public void setCallback(AnimationCallback callback) {
		if(callback == null) {
			this.callback = new EmptyAnimationCallback();
		} else {
			this.callback = callback;
		}
	}

	public void onAnimationCancel(Animator animator) {
	}

	public void onAnimationEnd(Animator animator) {
		chart.finishDataAnimation();
		callback.onEnd();
	}

	public void onAnimationRepeat(Animator animator) {
	}

	public void onAnimationStart(Animator animator) {
		callback.onStart();
	}

	public void onAnimationUpdate(ValueAnimator animation) {
		chart.updateDataAnimation(animation.getAnimatedFraction());
	}
}
