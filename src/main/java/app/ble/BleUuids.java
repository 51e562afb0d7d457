/*
 * Holds the fixed UUIDs of one BLE GATT service and three of its characteristics as shared
 * constants, so callers name the same endpoints by reference.
 */
package app.ble;

import java.util.UUID;

public class BleUuids {
  public static final UUID serviceUuid = UUID.fromString("6E534101-B5A3-F393-E0A9-E50E24DCCA1E");
  public static final UUID txCharUuid = UUID.fromString("6E534102-B5A3-F393-E0A9-E50E24DCCA1E");
  public static final UUID rxCharUuid = UUID.fromString("6E534103-B5A3-F393-E0A9-E50E24DCCA1E");
  public static final UUID notifyCharUuid = UUID.fromString("6E534104-B5A3-F393-E0A9-E50E24DCCA1E");
}
