/*
 * Wraps an ArcProgress together with two images, a large icon and an error icon, all inflated from
 * one layout into this view. The large icon comes from the srcCompat attribute. Every progress,
 * range, alarm, error, text-size and gradient call is passed straight to the ArcProgress, while
 * the error icon's drawable, visibility and click listener are set here directly.
 */
package com.misarex.app.ui.uiviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.content.res.AppCompatResources;

import misarex.com.machremote.R;

public class CircleProgressView extends LinearLayout {
    private static final String TAG = CircleProgressView.class.getSimpleName();
    private ImageView progressImage;
    private ImageView errorImage;
    private ArcProgress progressView;

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Log.d(TAG, "inflating CardTitleView");
        layoutInflater.inflate(R.layout.circle_progress_view, this);
        progressImage = findViewById(R.id.arc_progress_image);
        errorImage = findViewById(R.id.arc_progress_error_image);
        progressView = findViewById(R.id.arc_progress_circle);

        TypedArray ta = context.obtainStyledAttributes(attrs, new int[] {
                R.attr.srcCompat // 0
        });

        // -1 marks an absent attribute and leaves the layout's own image. The array is recycled as
        // soon as the id has been read.
        int largeIcon = ta.getResourceId(0, -1);
        ta.recycle();
        if (largeIcon != -1) {
            Drawable imageDrawable = AppCompatResources.getDrawable(getContext(), largeIcon);
            progressImage.setImageDrawable(imageDrawable);
        }
    }

    public int getMax() {
        return progressView.getMax();
    }

    public int getProgress() {
        return progressView.getProgress();
    }

    public void setAlarmLevel(int alarmLevel) {
        // ArcProgress does not redraw on this call, so the change appears with the next redraw,
        // for example after setProgress.
        this.progressView.setAlarmLevel(alarmLevel);
    }

    public void setError(boolean error) {
        // This one redraws at once: ArcProgress.setError invalidates, which shows "?" and the
        // unfinished colour.
        this.progressView.setError(error);
    }

    public void setErrorIcon(Drawable drawable) {
        this.errorImage.setImageDrawable(drawable);
    }

    public void setErrorIconVisibility(int visibility) {
        this.errorImage.setVisibility(visibility);
    }

    public void setMax(int max) {
        this.progressView.setMax(max);
    }

    public void setOnErrorIconClickListener(OnClickListener onClickListener) {
        this.errorImage.setOnClickListener(onClickListener);
    }

    public void setProgress(int progressValue) {
        // Inside ArcProgress, values above the maximum wrap modulo max.
        this.progressView.setProgress(progressValue);
    }

    public void setTextSize(float size) {
        progressView.setTextSize(size);
    }

    public void setUseGradientInverted(boolean inverted) {
        // Like setAlarmLevel, this takes effect on the next redraw.
        progressView.setInvertedGradient(inverted);
    }

}
