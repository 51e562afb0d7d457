/*
 * Slide-out animator for a plain View. After the base constructor has set the interpolator and
 * durations, it reads start, middle and end offsets once from dimension resources and keeps them
 * in final fields for later use.
 */
package animation;

import android.content.res.Resources;
import android.view.View;

/**
 * Reads the slide-out offsets from the dimension resources.
 */
public class SlideOutAnimator extends BaseViewAnimator<View> {
    private final float startOffset;
    private final float middleOffset;
    private final float endOffset;

    public SlideOutAnimator(View view) {
        super(view);

        final Resources res = view.getResources();
        startOffset = res.getDimension(n4.d_2.q);
        middleOffset = res.getDimension(n4.d_2.p);
        endOffset = res.getDimension(n4.d_2.r);
    }
}
