/*
 * Array adapter for spinners whose drop-down highlights the currently selected row with the
 * theme's color_active_data text color and a background that matches the row's place in the list.
 * It can also append a fixed suffix to String items.
 */
package spinneradapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.misarex.app.ui.uiviews.UiMessages;

import java.util.ArrayList;
import java.util.List;

import misarex.com.machremote.R;

public class SelectionHighlightAdapter<T> extends ArrayAdapter<T> {

    private List<T> items;
    /**
     * Taken from the first drop-down parent that is a Spinner; the field is package-visible, so it
     * can also be set directly.
     */
    Spinner spinner;
    private String suffix;
    Context context;

    public SelectionHighlightAdapter(Context context, int resource, List<T> items) {
        super(context, resource, items);
        this.context = context;
        this.items = new ArrayList<>();
        this.items = items;
    }

    public SelectionHighlightAdapter(Context context, int textViewResourceId, String suffix) {
        super(context, textViewResourceId);
        this.items = new ArrayList<>();
        this.context = context;
        this.suffix = suffix;
    }

    @Override
    public View getDropDownView(int position, View convertView,
                                ViewGroup parent) {

        if (spinner == null && parent instanceof Spinner) {
            spinner = (Spinner) parent;
        }

        // convertView is ignored so each row is built fresh. Rows only ever receive highlight
        // styling and nothing resets it, so a reused view could keep an earlier selection's
        // colors.
        View view = super.getDropDownView(position, null, parent);

        if (spinner == null) {
            // if not spinner, do not highlight
            return view;
        }

        int selectedItemPosition = spinner.getSelectedItemPosition();
        int lastPosition = spinner.getCount() - 1;

        if (position == selectedItemPosition) {
            if (view instanceof TextView) {
                ((TextView) view).setTextColor(UiMessages.resolveThemeAttr(context, R.attr.color_active_data));
            }
            // With a single item, position 0 is also the last position, and the top background
            // wins.
            if (position == 0) {
                // set top radius
                view.setBackgroundResource(R.drawable.spinner_popup_top_item_bg);
            } else if (position == lastPosition) {
                // set bottom radius
                view.setBackgroundResource(R.drawable.spinner_popup_bottom_item_bg);
            } else {
                view.setBackgroundColor(UiMessages.resolveThemeAttr(context, R.attr.spinner_selected_bg_color));
            }
        }
        return view;
    }

    @Override
    public T getItem(int position) {
        T item = (T) super.getItem(position);
        // For example, item "5" with suffix " km" returns "5 km"; non-String items, and adapters
        // built without a suffix, return the item unchanged.
        if (suffix != null && item instanceof String) {
            return (T) (((String) item) + suffix);
        }
        return item;
    }
}
