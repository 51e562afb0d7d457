/*
 * Supplies drawables for image tags in a user-manual chapter's HTML. Each source name is resolved
 * under user_manuals, loaded as a bitmap and scaled to the chapter title view's measured width,
 * keeping its aspect ratio. When the activity is gone or finishing, or the bitmap does not load,
 * it returns null.
 */
package app.ui.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;

import codec.RetryPolicy;

import app.utils.AndroidUtils;

class ChapterImageGetter implements Html.ImageGetter {
    final UserManualChapterFragment fragment;

    ChapterImageGetter(UserManualChapterFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public Drawable getDrawable(String s) {
        Activity activity = fragment.getActivity();
        if(activity == null || activity.isFinishing()) {
            return null;
        }

        String imageFileName = RetryPolicy.joinPath("user_manuals", s);

        Bitmap bitmap = AndroidUtils.loadBitmap(activity, imageFileName);
        if(bitmap == null){
            return null;
        }

        BitmapDrawable drawable = new BitmapDrawable(fragment.getResources(), bitmap);
        // Example: a 400×200 bitmap in a 1000px-wide view gives a ratio of 0.5 and bounds of
        // 1000×500. Before layout, the measured width is 0, which gives empty bounds.
        double aspectRatio = drawable.getIntrinsicHeight() / (double) drawable.getIntrinsicWidth();
        int vieww = fragment.chapterTitleView.getMeasuredWidth();

        int height = (int) (vieww * aspectRatio);

        drawable.setBounds(0, 0, vieww, height);
        return drawable;
    }
}
