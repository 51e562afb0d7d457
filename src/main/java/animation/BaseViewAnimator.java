/*
 * Base for view animators: the constructor resolves an easing interpolator and three durations
 * (long, medium and short) through MotionResolver, passing a fixed fallback for each, and keeps
 * the results in final fields. Subclasses read these fields and the target view.
 */
package animation;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.view.View;

import androidx.core.view.animation.PathInterpolatorCompat;

/**
 * Animator for views and view groups.
 */
public abstract class BaseViewAnimator<V extends View> {
    private final TimeInterpolator interpolator;
    protected final V view;

    // cached values
    protected final int durationLong;
    protected final int durationMedium;
    protected final int durationShort;

    public BaseViewAnimator(V view) {
        this.view = view;

        final Context ctx = view.getContext();
        interpolator = MotionResolver.resolveInterpolator(ctx, n4.b_2.N, PathInterpolatorCompat.create(0f, 0f, 0.0f, 1f));

        // The values 300, 150 and 100 are only the fallbacks handed to MotionResolver. The values
        // actually stored depend on what it resolves from the context.
        durationLong = MotionResolver.resolveDuration(ctx, n4.b_2.D, 300);
        durationMedium = MotionResolver.resolveDuration(ctx, n4.b_2.G, 150);
        durationShort = MotionResolver.resolveDuration(ctx, n4.b_2.F, 100);
    }
}
