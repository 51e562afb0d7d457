package comms;

/**
 * Listener interface receiving advertisement data
 */
public interface AdvertisementListener {
    /**
     * Invoked when advertisement data was received
     * @param data Binary advertisement data
     * @param code Code the data belongs to
     */
    void onAdvertisement(byte[] data, String code);
}
