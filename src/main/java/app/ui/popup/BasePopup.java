/*
 * Shows a short text popup next to a view and closes it automatically after a delay. The
 * constructor builds one PopupWindowHelper per instance, with a fixed width, a shadow background
 * and outside touches enabled, and takes the scheduler from the app's network client. Each call to
 * show puts a new TextView into that same window, shows it at the given view and schedules a close
 * after ALLOWED_TIME_MS. The close and the clearing of the text are posted to the anchor view.
 */
package app.ui.popup;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.misarex.app.MachApp;
import com.misarex.app.ui.uiviews.UiMessages;

import popupwindow.PopupWindowHelper;

import misarex.com.machremote.R;

import task.scheduler.Scheduler;

public abstract class BasePopup {

    final View anchor;
    private final PopupWindowHelper popupWindow;
    private Scheduler scheduler;

    /**
     * Delay passed to the scheduler before the popup is closed.
     */
    private final int ALLOWED_TIME_MS = 2000;

    public BasePopup(MachApp mach,
                     View anchor) {

        this.anchor = anchor;
        this.scheduler = mach.getNetworkClient();

        // The 220 dp width goes through dpToPx, so the popup keeps the same physical size at any
        // screen density.
        int popupWidthPx = (int) UiMessages.dpToPx(220f);

        popupWindow = new PopupWindowHelper(anchor, popupWidthPx);
        popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(anchor.getContext(), R.drawable.popup_shadow));
        popupWindow.setOutsideTouchable(true);
    }

    private static void clearText(TextView popupText2){
        popupText2.setText("");
    }

    /**
     * Both runnables are posted to the anchor's message queue, so they run on the UI thread in
     * order: the window is dismissed first, then the text is cleared.
     */
    private void dismissThen(Runnable onDismiss) {
        anchor.post(popupWindow::dismiss);
        anchor.post(onDismiss);
    }

    public int resolveColor(Context context, int attrRes) {
        TypedValue typedValue = new TypedValue();
        // Reads the one attribute into a TypedArray and falls back to color 0 if it is missing;
        // the array is recycled before returning.
        TypedArray array = context.obtainStyledAttributes(typedValue.data, new int[]{attrRes});
        int color = array.getColor(0, 0);
        array.recycle();
        return color;
    }

    /**
     * The anchor parameter hides the field, so the popup is placed at the view passed in, usually
     * the clicked view.
     */
    public void show(View anchor, String value) {
        TextView popupText = new TextView(anchor.getContext());
        popupText.setGravity(Gravity.LEFT);
        popupText.setTextSize(12);
        popupText.setText(value);
        popupText.setTextColor(resolveColor(anchor.getContext(),R.attr.popup_text));

        var onDismiss = (Runnable) () -> clearText(popupText);
        popupWindow.setContentView(popupText);
        popupWindow.setPlacement(popupwindow.PopupWindowHelper.Placement.AUTO_OFFSET);
        popupWindow.showAt(anchor);

        scheduler.schedule(() -> dismissThen(onDismiss), ALLOWED_TIME_MS);
    }
}
