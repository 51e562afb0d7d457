/*
 * Wraps one PopupWindow that is built from the anchor's Context with a fixed width and a
 * content-sized height. Callers set the background, outside touch and content, then call showAt,
 * which drops the popup below a view with an offset worked out from that view's width.
 */
package popupwindow;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A fixed-width PopupWindow shown next to an anchor view.
 */
public class PopupWindowHelper {

    /**
     * Where the popup is placed relative to the view it is shown at.
     */
    public enum Placement {
        /**
         * Below the view, centred on it; the window moves above the view when there is no room
         * below.
         */
        AUTO_OFFSET
    }

    private final PopupWindow popupWindow;
    /**
     * Kept beside the window so that showAt can centre the popup without reading the width back.
     */
    private final int widthPx;
    private Placement placement = Placement.AUTO_OFFSET;

    public PopupWindowHelper(View anchor, int widthPx) {
        this.widthPx = widthPx;
        this.popupWindow = new PopupWindow(anchor.getContext());
        popupWindow.setWidth(widthPx);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setBackgroundDrawable(Drawable background) {
        popupWindow.setBackgroundDrawable(background);
    }

    public void setOutsideTouchable(boolean touchable) {
        popupWindow.setOutsideTouchable(touchable);
    }

    public void setContentView(View content) {
        popupWindow.setContentView(content);
    }

    public void setPlacement(Placement placement) {
        this.placement = placement;
    }

    public void showAt(View view) {
        // AUTO_OFFSET is the only placement, so every call reaches this branch.
        if (placement == Placement.AUTO_OFFSET) {
            // The offset is half the difference of the widths. A 300 px view and a 200 px popup
            // give 50. A 100 px view and a 300 px popup give -100, so the popup overhangs both
            // sides equally.
            int xOffset = (view.getWidth() - widthPx) / 2;
            popupWindow.showAsDropDown(view, xOffset, 0);
        }
    }

    public void dismiss() {
        popupWindow.dismiss();
    }
}
