/*
 * Shared constants and small helpers: a list of screen identifiers, vehicle types parsed from text
 * labels, message type codes, and point-of-interest categories tied to icon and title resources.
 * encodeJson and encodeWithType build outgoing frames made of one type byte followed by the
 * payload. The class also holds a preference file name, two preference keys and two help document
 * addresses.
 */
package analytics;

import org.json.JSONObject;

import misarex.com.machremote.R;

public class AppConstants {
    /**
     * One average month in milliseconds: 365.25 days / 12 = 30.4375 days, times 86,400,000 ms per
     * day = 2,629,800,000.
     */
    public static long monthMillis = 2629800000L;
    public static enum Screen {
        SCREEN_MACH_REGISTERED_DEVICES,
        SCREEN_MACH_REGISTER_NEW_DEVICE,
        SCREEN_USER_LOGIN,
        SCREEN_USER_REGISTRATION,
        SCREEN_USER_PASSWORD_RESET,
        SCREEN_LEGAL_PRIVACY_POLICY,
        SCREEN_LEGAL_TERMS_OF_USE,
        SCREEN_LOADING,
        SCREEN_MAIN_HOME,
        SCREEN_LIGHTS,
        SCREEN_ENERGY,
        SCREEN_ENERGY_CAR_BATTERY,
        SCREEN_ENERGY_LIVING_BATTERY,
        SCREEN_WATER,
        SCREEN_HEATER,
        SCREEN_AIR_CONDITION,
        SCREEN_FRIDGE,
        SCREEN_INFORMATION,
        SCREEN_AUX,
        SCREEN_MAIN_VEHICLE, 
        SCREEN_VEHICLE_LEVELLING, 
        SCREEN_VEHICLE_TPMS,
        SCREEN_MAIN_USER_MANUAL, 
        SCREEN_MAIN_NOTIFICATIONS, 
        SCREEN_MAIN_POI,
        SCREEN_MAIN_SETTINGS,
        SCREEN_SETTINGS_VEHICLE_CONFIGURATION,
        SCREEN_SETTINGS_VEHICLE_DIAGNOSTICS_CONFIGURATION,
        SCREEN_SETTINGS_LTE_SETTINGS,
        SCREEN_SETTINGS_WIFI_SETTINGS,
        SCREEN_SETTINGS_ACCOUNT_SETTINGS,
        SCREEN_SETTINGS_CONSENT_SETTINGS,
        SCREEN_SETTINGS_RENAME_SETTINGS,
        SCREEN_SETTINGS_TPMS_SETTINGS,
        SCREEN_SETTINGS_ENERGY_SAVING_SETTINGS
    }

    public enum VehicleType {
        CARAVAN("Caravan"),
        MOTORHOME("Motorhome"),
        VAN("Van");

        private final String label;

        VehicleType(String label) {
            this.label = label;
        }

        /**
         * Matches the label without regard to case, so "van" or "VAN" gives VAN. Any label that
         * matches nothing, including null (equalsIgnoreCase(null) is false), falls back to
         * MOTORHOME instead of throwing.
         */
        public static VehicleType fromLabel(String label) {
            for (VehicleType vehicleType : VehicleType.values()) {
                if (vehicleType.label.equalsIgnoreCase(label)) {
                    return vehicleType;
                }
            }

            return MOTORHOME;
        }

        /**
         * Returns the label, so fromLabel(type.toString()) gives back the same constant.
         */
        @Override
        public String toString() {
            return label;
        }
    }

    public enum MessageType {
        AUTH1((byte) 0),
        AUTH2((byte) 1),
        CLIENT_REQUEST((byte) 0x10),
        SYSTEM_REQUEST((byte) 0x20),
        PUT_CREDENTIALS((byte) 0x30),
        BACKEND_SIGNED_REQUEST((byte) 0x40);

        /**
         * Becomes the first byte of every frame built by encodeWithType, so codes must stay
         * distinct for the receiver to tell messages apart.
         */
        public final byte code;

        MessageType(byte code) {
            this.code = code;
        }
    }

    public enum PoiCategory {
        CAMP("camp", R.drawable.ic_camping_pin, R.string.poi_search_filter_camp, false, true),
        SERVICE("service", R.drawable.ic_gas_station_pin, R.string.poi_search_filter_service_areas, false, true),
        PARKING("parking", R.drawable.ic_parking_lot_pin, R.string.poi_search_filter_parking_lot, false, true),
        DEALERS("dealers", R.drawable.ic_mechanic_pin, R.string.poi_search_filter_mechanic, false, true),

        RESTAURANTS("restaurant", R.drawable.ic_restaurants, R.string.poi_search_filter_restaurants, true, false),
        BAR("bar", R.drawable.ic_bars, R.string.poi_search_filter_bars, true, false),
        LANDMARKS("landmarks", R.drawable.ic_lanmarks, R.string.poi_search_filter_landmarks, false, false),
        PEAK("peak", R.drawable.ic_peaks, R.string.poi_search_filter_peak, false, false),

        BEACH("beach", R.drawable.ic_beaches, R.string.poi_search_filter_beach, false, false),
        ALPINE_HUT("alpine_hut", R.drawable.ic_huts, R.string.poi_search_filter_alpine_hut, false, false)
        ;

        private final String label;
        private final int iconRes;
        private final int titleRes;
        /**
         * The first four categories are flagged as road service, restaurants and bars as
         * hospitality, and the other four as neither.
         */
        private final boolean isHospitality;
        private final boolean isRoadService;

        PoiCategory(String label, int iconRes, int titleRes, boolean isHospitality, boolean isRoadService) {
            this.label = label;
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            this.isHospitality = isHospitality;
            this.isRoadService = isRoadService;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * The JSON text is turned into bytes with the platform default charset and then framed with
     * the type byte.
     */
    static public byte[] encodeJson(MessageType messageType, JSONObject object) {
        final byte[] bytes = object.toString().getBytes();

        return encodeWithType(messageType, bytes);
    }

    static public byte[] encodeWithType(MessageType messageType, byte[] message) {
        // The frame is one byte longer than the payload. For example, CLIENT_REQUEST with a 3-byte
        // payload gives 4 bytes starting with 0x10, and an empty payload gives the single type
        // byte.
        final byte[] encoded = new byte[1 + message.length];
        encoded[0] = messageType.code;
        System.arraycopy(message, 0, encoded, 1, message.length);

        return encoded;
    }

    /**
     * Name of the shared preferences file used for configuration.
     */
    public static String configPrefName = "config";

    /**
     * Preference keys that record whether the upgrade dialog was shown and whether the upgrade was
     * confirmed.
     */
    public static String upgradeDialogShownPref = "upgrade_mach_basic_dialog_shown";
    public static String upgradeConfirmedPref = "upgrade_mach_basic_confirmed";

    public static String faqUrl = "https://www.vehicle-maker.example/mach-faq";
    public static String docsUrl = "https://docs.google.com/document/d/DOCUMENT_ID";
}
