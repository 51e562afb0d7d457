/*
 * Sends app analytics to Firebase Analytics as select-content events, each tagged with the
 * device's Android ID. Both logging methods start from createBaseBundle and use the two static
 * fields, so init must run before any log call: until then mAnalytics is null and logging throws a
 * NullPointerException.
 */
package app.analytics;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;

import com.google.firebase.analytics.FirebaseAnalytics;

public class ContentAnalytics {

    private static FirebaseAnalytics mAnalytics;
    private static String androidId;

    /**
     * Fixed set of app actions. toString returns the lowercase label, which logEvent sends as the
     * content value, so renaming a constant does not change what is logged.
     */
    public enum AnalyticsAction{
        OPEN_APP("open_app"),
        MACH_BASIC_UPGRADE_SHOWN("mach_basic_upgrade_shown"),
        ACTIVITY_POI("activity_poi"), ACTIVITY_MANUAL("activity_manual"), ACTIVITY_NAV_HOME("activity_nav_home"),
        ACTIVITY_VEHICLE("activity_vehicle"), ACTIVITY_NOTIFICATIONS("activity_notification"), NOTIFICATIONS_DISMISS("notifications_dismiss"),

        POI_FAB_SHOW_FILTER("poi_fab_show_filter"), POI_FAB_SHOW_INFO("poi_fab_show_info"),
    POI_FAB_CENTER_ME("poi_fab_center_me"),
    POI_FILTER_RANGE_CHANGE("poi_filter_range_change"),
    POI_FILTER_RADIOGROUP("poi_filter_radio_group"),
    POI_FILTER_LIST_VIEW_FACILITIES_CHANGE("poi_filter_list_view_facilities_change");

        private final String label;
        AnalyticsAction(String label){
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Every event starts from this bundle, whose item ID is the Android ID; that ID is null until
     * init has run.
     */
    private static Bundle createBaseBundle() {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, androidId);
        return bundle;
    }

    /**
     * Repeated calls keep the first FirebaseAnalytics instance but read the Android ID again each
     * time.
     */
    public static void init(Context context) {
        if (mAnalytics == null) {
            mAnalytics = FirebaseAnalytics.getInstance(context);
        }
        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Lowercases both arguments, so ("Menu", "Poi") sends content type "menu" and content
     * "menu_poi". A null argument throws NullPointerException.
     */
    public static void logSelectContent(String contentType, String contentName) {
        Bundle bundle = createBaseBundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType.toLowerCase());
        bundle.putString("content", contentType.toLowerCase() + "_" + contentName.toLowerCase());
        mAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    public static void logEvent(AnalyticsAction action) {
        Bundle bundle = createBaseBundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "app_action");
        bundle.putString("content", action.toString());
        mAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

}
