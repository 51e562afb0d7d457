/*
 * Backs a list view of detected sensors, one checkbox row per distinct address. addDevice drops
 * any sensor whose address is already listed. The selected flag lives on each DetectedSensor, so
 * checkbox state follows the data when rows are recycled, and getSelected collects the checked
 * sensors in insertion order.
 */
package devices;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.misarex.app.ui.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

import sensors.DetectedSensor;

import misarex.com.machremote.R;

/** 
 * Lists detected devices and lets the user select them.
 */
public class DeviceListAdapter extends BaseAdapter {

    private final MainActivity activity;

    private final List<DetectedSensor> entries = new ArrayList<>();

    public DeviceListAdapter(MainActivity activity) {
        this.activity = activity;
    }

    private void toggleSelection(int pos) {
        final boolean newChecked = !entries.get(pos).isSelected();
        entries.get(pos).setSelected(newChecked);
    }

    /**
     * Clicking the checkbox has already flipped its visual state, so only the model is toggled
     * here.
     */
    private void onCheckClicked(int pos, View clickedView) {
        toggleSelection(pos);
    }

    /**
     * A row click does not touch the checkbox, so the box is set from the model after toggling;
     * clickedView is the row, whose tag is its ViewHolder.
     */
    private void onRowClicked(int pos, View clickedView) {
        toggleSelection(pos);
        ((ViewHolder)clickedView.getTag()).checkBox.setChecked(isSelected(pos));
    }

    /**
     * notifyDataSetChanged fires only when a sensor was actually added.
     */
    public void addDevice(DetectedSensor entry) {
        for (DetectedSensor c: entries) {
            if (c.getAddress().equals(entry.getAddress()))
                return;
        }
        entries.add(entry);
        notifyDataSetChanged();
    }

    public void clear() {
        entries.clear();
        notifyDataSetChanged();
    }

    public List<DetectedSensor> getSelected() {
        // This local shadows the entries field; the loop reads the field through getEntries.
        final List<DetectedSensor> entries = new ArrayList<>();
        for (DetectedSensor entry : getEntries()) {
            if (entry.isSelected()) {
                entries.add(entry);
            }
        }
        return entries;
    }

    /**
     * Returns the live backing list, not a copy; changes through it bypass notifyDataSetChanged.
     */
    public List<DetectedSensor> getEntries() {
        return entries;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        if (view == null) {
            final LayoutInflater inflater = activity.getLayoutInflater();
            view = inflater.inflate(R.layout.detected_device_row, null);
            holder.addressView = (TextView)view.findViewById(R.id.detected_device_address);
            holder.checkBox = (CheckBox)view.findViewById(R.id.detected_device_checkbox);
            view.setTag(holder);
        } else
            holder = (ViewHolder)view.getTag();

        final DetectedSensor entry = entries.get(position);
        // Writes the row's current position into the sensor each time the row is drawn.
        entry.setIndex(position);
        holder.checkBox.setChecked(entry.isSelected());
        holder.addressView.setText(entry.getAddress());

        holder.checkBox.setTag(position);
        // Listeners are rebound on every call because a recycled row may now show a different
        // position.
        holder.checkBox.setOnClickListener((View clickedView) -> {
            onCheckClicked(position, clickedView);
        });

        view.setOnClickListener((View clickedView) -> {
            onRowClicked(position, clickedView);
        });

        holder.checkBox.setChecked(isSelected(position));
        return view;
    }

    boolean isSelected(int position) {
        return entries.get(position).isSelected();
    }

    private static class ViewHolder {
        CheckBox checkBox;
        TextView addressView;
    }
}
