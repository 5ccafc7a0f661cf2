package app.log;

/**
 * The thumbnail MediaStore holds for a photo or video (the fields keep the names the media library reads them by):
 * city = thumbnail uri, district = thumbnail id (below 0: none), street = thumbnail file path.
 */
public class LocationInfo {
    public String city;
    public int district = -1;
    public String street;

    public LocationInfo() {
    }
}
