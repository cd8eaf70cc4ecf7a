package song.gururandawa.isharetere;

/**
 * SKELETON, to be written: a live stream's stats.
 */
public class ItemInfo {
    private static final ItemInfo EMPTY = new ItemInfo();
    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    public static ItemInfo empty() {
        return EMPTY;
    }

    static ItemInfo parse(String page) {
        return null;
    }

    public String getSongTitle() {
        return "";
    }
}
