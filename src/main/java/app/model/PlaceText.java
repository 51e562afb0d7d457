package app.model;

/**
 * Bean for one text entry of a place. PlaceExporter reads only name, description and letter, while
 * placeId and sortOrder can be set but have no getter here.
 */
public class PlaceText {

    private Long placeId;
    private String name;
    private String description;
    private String letter;
    private Long sortOrder;
    public String getDescription() {return description;}
    public String getLetter() {return letter;}
    public String getName() {return name;}
    public void setSortOrder(Long sortOrder) {this.sortOrder = sortOrder;}
    public void setDescription(String description) {this.description = description;}
    public void setPlaceId(Long id) {
        this.placeId = id;
    }
    public void setLetter(String letter) {this.letter = letter;}
    public void setName(String name) {this.name = name;}
}
