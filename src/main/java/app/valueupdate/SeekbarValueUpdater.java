/*
 * Pushes a device property value onto a seekbar. Every value goes to the SeekBarHandler first, and
 * the seekbar moves only when the handler reports no tracking, so an ongoing user drag is not
 * overridden. The value becomes a progress index through the IntegerRangeProperty. The unset
 * marker maps to unsetValue instead, when that is given.
 */
package app.valueupdate;

import app.device3.PropertyValue;
import app.ui.handler.SeekBarHandler;
import com.misarex.app.ui.uiviews.HomeSeekbarView;
import machine.data.IntegerRangeProperty;

/**
 * Handles UI update for a seekbar.
 * Works in conjunction with the {@link SeekBarHandler}.
 */
public class SeekbarValueUpdater implements ValueUpdater {
    private HomeSeekbarView seekbar;
    private SeekBarHandler suppressor;
    private IntegerRangeProperty progressMapper;
    private Integer unsetValue;

    public SeekbarValueUpdater(HomeSeekbarView seekbar, SeekBarHandler suppressor, IntegerRangeProperty progressMapper, Integer unsetValue) {
        this.seekbar = seekbar;
        this.suppressor = suppressor;
        this.progressMapper = progressMapper;
        this.unsetValue = unsetValue;
    }

    @Override
    public void onValueChanged(String id, PropertyValue newValue) {
        long value = newValue.asLong();

        suppressor.syncFromValue(value);

        if (!suppressor.isTracking()) {
            int progress;
            // -9007199254740991 (JavaScript's -MAX_SAFE_INTEGER) marks an unset value.
            if (unsetValue != null && value == -9007199254740991L) {
                progress = unsetValue;
            } else {
                // This branch is also taken for the unset marker when unsetValue is null; the long
                // is narrowed to int before mapping, so values outside int range wrap.
                progress = progressMapper.toIndex((int) value);
            }

            seekbar.setProgress(progress);
        }
    }


}
