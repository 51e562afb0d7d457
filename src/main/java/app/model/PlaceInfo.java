package app.model;

/**
 * Plain mutable bean for one place: identity, contact details, coordinates, source, category,
 * priority and four amenity values. It has no logic of its own. PlaceExporter reads most fields
 * into JSON but not category or priority.
 */
public class PlaceInfo {

    private long id;
    private String name;
    private String type;
    private String address;
    private String phone;
    private String country;
    /**
     * Primitive doubles default to 0.0, so an unset position reads as 0,0 rather than as absent.
     */
    private double latitude;
    private double longitude;
    /**
     * Source and priority are boxed and may be null, unlike category, which defaults to 0.
     */
    private Integer source;
    private int category;
    /**
     * The four amenity fields are nullable Integers; PlaceExporter treats null, zero and negative
     * values as false and any positive value as true.
     */
    private Integer wasteWaterDischarge;
    private Integer dogsAllowed;
    private Integer freshWater;
    private Integer electricity;
    private String web;
    /**
     * Priority is stored and returned only, without being used elsewhere in this class.
     */
    private Integer priority;

    public void setPhone(String phone) {this.phone = phone;}
    public void setSource(Integer source) {this.source = source;}
    public void setCategory(int category) {this.category = category;}
    public void setType(String type) {this.type = type;}
    public void setWasteWaterDischarge(Integer wasteWaterDischarge) {
        this.wasteWaterDischarge = wasteWaterDischarge;
    }
    public void setWeb(String web) {this.web = web;}
    public String getAddress() {
        return this.address;
    }
    public Integer getPriority() {
        return this.priority;
    }
    public String getCountry() {return this.country;}
    public Integer getDogsAllowed() {return this.dogsAllowed;}
    public Integer getElectricity() {return this.electricity;}
    public Integer getFreshWater() {return this.freshWater;}
    public long getId() {return this.id;}
    public double getLatitude() {return this.latitude;}
    public double getLongitude() {return this.longitude;}
    public String getName() {return this.name;}
    public String getPhone() {return this.phone;}
    public Integer getSource() {return this.source;}
    public int getCategory() {return this.category;}
    public String getType() {return this.type;}
    public Integer getWasteWaterDischarge() {return this.wasteWaterDischarge;}
    public String getWeb() {return this.web;}
    public void setAddress(String address) {
        this.address = address;
    }
    public void setPriority(Integer priority) {
        this.priority = priority;
    }
    public void setCountry(String country) {
        this.country = country;
    }
    public void setDogsAllowed(Integer dogsAllowed) {this.dogsAllowed = dogsAllowed;}
    public void setElectricity(Integer electricity) {this.electricity = electricity;}
    public void setFreshWater(Integer freshWater) {this.freshWater = freshWater;}
    public void setId(long id) {this.id = id;}
    public void setLatitude(double latitude) {this.latitude = latitude;}
    public void setLongitude(double longitude) {this.longitude = longitude;}
    public void setName(String name) {this.name = name;}
}
