/*
 * Slide-in animator for a plain View. After the base constructor has resolved the interpolator and
 * durations, it reads its start and end offsets once from dimension resources into final fields.
 */
package animation;

import android.content.res.Resources;
import android.view.View;

/**
 * Reads the slide-in offsets from the dimension resources.
 */
public class SlideInAnimator extends BaseViewAnimator<View> {
    private final float startOffset;
    private final float endOffset;

    public SlideInAnimator(View view) {
        super(view);

        final Resources res = view.getResources();
        startOffset = res.getDimension(n4.d_2.n);
        endOffset = res.getDimension(n4.d_2.o);
    }
}
