package app.chart.animation;

/**
 * A no-op callback used in place of null so animators can call it unconditionally.
 */
public class EmptyAnimationCallback implements AnimationCallback {
	@Override
	public void onStart() {
		// DO NOTHING
	}
	
	@Override
	public void onEnd() {
		// DO NOTHING
	}
	
}
