package app.model;

import org.json.JSONObject;

import codec.RetryPolicy;
import app.device3.Transport;

/**
 * Record of a registered device, identified for equality and hashing by machId alone. The
 * constructors chain so that token defaults to "" and updateTime to the current epoch
 * milliseconds. The nested converters turn the access-level and connection-type values into
 * strings and back, and toJson exports a subset of fields. clone gives a field-by-field copy.
 */
public class RegisteredDevice implements Cloneable {

    /**
     * Numeric id kept apart from machId and ignored by equals and hashCode.
     */
    public int id;
    private String pairingKey, address, machId, name, model, firmware;
    private RetryPolicy.AccessLevel type;
    private Transport.ConnectionType connectionProtocol;
    private String token;
    private int state;
    private long updateTime;
    /**
     * formatType uses toString and parseType uses valueOf, so a round trip only works while
     * toString returns the constant name. An unknown string makes valueOf throw
     * IllegalArgumentException.
     */
    public static class DeviceTypeConverter {
            public String formatType(RetryPolicy.AccessLevel type) {
                return type.toString();
            }
            public RetryPolicy.AccessLevel parseType(String dto) {
                return RetryPolicy.AccessLevel.valueOf(dto);
            }
        }
    public static class ProtocolConverter {

        public String formatConnectionProtocol(Transport.ConnectionType type) {
                return type.toString();
            }
            public Transport.ConnectionType parseConnectionProtocol(String dto) {
                // Both "REMOTE" and "LTE" map to LTE, so a stored "REMOTE" reads back as LTE. Any
                // other string must match a constant name exactly, and a null dto throws
                // NullPointerException here.
                if (dto.equals("REMOTE") || dto.equals("LTE")) {
                    return Transport.ConnectionType.LTE;
                }
                else {
                    return Transport.ConnectionType.valueOf(dto);
                }
            }
        }

    public RegisteredDevice(String guid, String address, String name, RetryPolicy.AccessLevel type, Transport.ConnectionType connectionProtocol) {
            // The token defaults to the empty string rather than null.
            this(guid, address, name, type, connectionProtocol, "");
    }

    public RegisteredDevice(String guid, String address, String name, RetryPolicy.AccessLevel type, Transport.ConnectionType connectionProtocol, String token) {
        this(guid, address, name, type, connectionProtocol, token, System.currentTimeMillis());
    }

    /**
     * pairingKey, model and firmware start as null, id as 0 and state as 0.
     */
    public RegisteredDevice(String machId, String address, String name, RetryPolicy.AccessLevel type, Transport.ConnectionType connectionProtocol, String token, long updateTime) {
        this.machId = machId;
        this.type = type;
        this.address = address;
        this.state = 0;
        this.name = name;
        this.connectionProtocol = connectionProtocol;
        this.token = token;
        this.updateTime = updateTime;
    }

    public String getAddress() {
        return address;
    }

    public String getPairingKey() {
        return this.pairingKey;
    }

    public Transport.ConnectionType getConnectionProtocol() {
        return connectionProtocol;
    }

    @Override
    public Object clone() {
        try {
            // Declaring Cloneable keeps Object.clone from throwing, and it copies each field's
            // value, so object references are shared with the original.
            return super.clone();
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    public String getFirmware() {
        return firmware;
    }
    public int getId(){
        return this.id;
    }
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RegisteredDevice that = (RegisteredDevice) o;
        // Only machId is compared, so two records with different names or addresses but the same
        // machId are equal. A null machId throws NullPointerException.
        return this.machId.equals(that.getMachId());
    }
    public String getMachId() {
        return machId;
    }
    public String getName() {
        return name;
    }
    public String getModel() {
        return this.model;
    }
    @Override
    public int hashCode() {
        // Uses the same single field as equals so that equal records hash alike in sets and maps.
        return machId.hashCode();
    }
    public int getState() {
        return state;
    }
    public String getToken() {
        return this.token;
    }
    public RetryPolicy.AccessLevel getType() {
        return this.type;
    }
    public long getUpdateTime() {
        return updateTime;
    }
    public void setAddress(String address) {
        this.address = address;
    }
    public void setPairingKey(String pairingKey) {this.pairingKey = pairingKey;}
    public void setConnectionProtocol(Transport.ConnectionType connectionProtocol) {
        this.connectionProtocol = connectionProtocol;
    }
    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }
    public void setId(int id) {
        this.id = id;
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setModel(String model) {
        this.model = model;
    }
    public void setState(int state) {
        this.state = state;
    }
    @Override
    public String toString() {
        // Address, token, pairingKey, state and updateTime are left out of the text.
        return "RegisteredDevice{" +
                "id=" + id +
                ", machId='" + machId + '\'' +
                ", name='" + name + '\'' +
                ", type=" + type +
                ", connectionProtocol=" + connectionProtocol +
                '}';
    }
    public void setToken(String token) {
        this.token = token;
    }
    public void setType(RetryPolicy.AccessLevel type) {
        this.type = type;
    }
    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }
    public JSONObject toJson() {
        try {
            JSONObject jo = new JSONObject();
            jo.put("machId", machId);
            jo.put("name", name);
            jo.put("address", address);
            // A null type throws NullPointerException, which the catch below rethrows unchecked.
            jo.put("type", type.toString());
            // Written as the raw epoch-millisecond value of updateTime.
            jo.put("updateTimeUTC", getUpdateTime());
            return jo;
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }
}
