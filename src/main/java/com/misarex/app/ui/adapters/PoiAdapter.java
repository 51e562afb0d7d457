/*
 * Binds a caller-owned list of points of interest to a RecyclerView, with one plain TextView per
 * row built in code and no layout file. Each bind reads the POI at the row's position and measures
 * the great-circle distance from the adapter's current location with Location.distanceBetween. It
 * then writes the name above that distance in kilometres, formatted in the locale built from the
 * constructor's language code. setLocation redraws every row, while indexOfId and getPoiAt let a
 * caller move between POI ids and positions.
 */
package com.misarex.app.ui.adapters;

import android.location.Location;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.misarex.app.poi.Poi;
import com.misarex.app.ui.uiviews.UiMessages;

import java.util.List;
import java.util.Locale;

/**
 * The horizontal list of POIs under the map: each row shows a POI's name and its distance from
 * the current location. The list is the caller's own, so the caller notifies the adapter after
 * changing it.
 */
public class PoiAdapter extends RecyclerView.Adapter<PoiAdapter.PoiViewHolder> {

    /**
     * Not copied: getItemCount and onBindViewHolder read this list at call time.
     */
    private final List<Poi> pois;
    /**
     * Formats the distances, e.g. "12,3 km" for "sl" and "12.3 km" for "en".
     */
    private final Locale locale;
    /**
     * Must be non-null before any row is bound, since onBindViewHolder reads its latitude and
     * longitude without a check.
     */
    private Location location;

    static class PoiViewHolder extends RecyclerView.ViewHolder {
        final TextView text;

        PoiViewHolder(TextView text) {
            super(text);
            this.text = text;
        }
    }

    public PoiAdapter(List<Poi> pois, String languageCode, Location location) {
        this.pois = pois;
        this.locale = new Locale(languageCode);
        this.location = location;
    }

    /**
     * Position of the POI with this id, or -1 when the list does not hold it.
     */
    public int indexOfId(long id) {
        // A linear scan that returns the first match, so when ids repeat the lower position wins.
        for (int i = 0; i < pois.size(); i++) {
            if (pois.get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    public Poi getPoiAt(int position) {
        return pois.get(position);
    }

    /**
     * The distances are measured from this location from now on; the rows are redrawn.
     */
    public void setLocation(Location location) {
        this.location = location;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public PoiViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView text = new TextView(parent.getContext());
        // 16 dp converted to pixels for the screen's density and applied on all four sides.
        int padding = (int) UiMessages.dpToPx(16f);
        text.setPadding(padding, padding, padding, padding);
        // The width follows the text and the height fills the list.
        text.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return new PoiViewHolder(text);
    }

    @Override
    public void onBindViewHolder(@NonNull PoiViewHolder holder, int position) {
        Poi poi = pois.get(position);
        // distanceBetween writes its result, in metres, into the first slot of this array.
        float[] distance = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                poi.getLatitude(), poi.getLongitude(), distance);
        // Metres divided by 1000 give kilometres with one decimal, e.g. 12340 m prints as 12.3 km
        // on the line under the name.
        holder.text.setText(String.format(locale, "%s\n%.1f km", poi.getName(), distance[0] / 1000f));
    }

    @Override
    public int getItemCount() {
        return pois.size();
    }
}
