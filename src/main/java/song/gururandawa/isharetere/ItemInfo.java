package song.gururandawa.isharetere;

import java.util.Locale;

/**
 * A live stream's stats, as its SHOUTcast server's 7.html page gives them.
 */
public class ItemInfo {
    private static final ItemInfo EMPTY = new ItemInfo();
    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    public static ItemInfo empty() {
        return EMPTY;
    }

    /**
     * The stats of a 7.html page, whose body is
     * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle"
     * (the title may hold commas); null for a page that can't be read.
     */
    static ItemInfo parse(String page) {
        if (page == null) {
            return null;
        }
        String lowerPage = page.toLowerCase(Locale.US);
        int start = lowerPage.indexOf("<body>");
        int end = lowerPage.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            return null;
        }
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ItemInfo info = new ItemInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.streamStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = fields[6].trim();
        return info;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
