package app.log;

/**
 * The thumbnail MediaStore holds for a photo or video: its uri, its id (below 0: none) and its file path.
 */
public class ThumbnailInfo {
    public String uri;
    /**
     * Starts at -1 so an unfilled result means no thumbnail.
     */
    public int id = -1;
    public String path;

    public ThumbnailInfo() {
    }
}
