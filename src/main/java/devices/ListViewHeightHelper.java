package devices;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;

/**
 * Sets a ListView's height to the sum of its rows, dividers and padding, so every row is shown
 * without the list scrolling.
 */
public class ListViewHeightHelper {
    public static void setListViewHeightBasedOnItems(ListView listView) {
        Adapter adapter = listView.getAdapter();
        if (adapter == null) {
            return; // no adapter, nothing to size
        }
        // items are measured at most 500dp wide
        final int maxItemWidth = (int)(500 * listView.getResources().getDisplayMetrics().density);

        // sum up the measured heights of all items
        int totalHeight = 0;
        // At density 2.0 the width limit is 1000 px. Height is unconstrained, so each row reports
        // its full height.
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for every item.
            View adapterView = adapter.getView(i, null, listView);
            adapterView.measure(
                    View.MeasureSpec.makeMeasureSpec(maxItemWidth, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += adapterView.getMeasuredHeight();
        }

        // add the divider height to the totals
        totalHeight += listView.getDividerHeight() * (adapter.getCount() - 1);

        // also include the parent view's padding
        totalHeight += listView.getPaddingTop() + listView.getPaddingBottom();

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Example: three 48 px rows, 2 px dividers and 8 px padding on each side give 144 + 4 + 16
        // = 164 px.
        params.height = totalHeight;
        listView.setLayoutParams(params);
        listView.requestLayout();
    }
}
