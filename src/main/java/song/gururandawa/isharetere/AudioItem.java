package song.gururandawa.isharetere;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its location is an asset path inside the playlist's folder, or a URL
 * for remote files and live streams; the source says which.
 */
public class AudioItem implements Parcelable {

    /** What a track's location points at; the names in lower case are the track types. */
    public enum Source {
        ASSET, REMOTE, LIVE, PLAYLIST;

        public boolean isLive() {
            return this == LIVE;
        }

        /** The source a track type from the resource arrays names; unknown types are assets. */
        static Source fromType(String type) {
            for (Source source : values()) {
                if (source.name().equalsIgnoreCase(type)) {
                    return source;
                }
            }
            return ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String location;
    public Source source;

    public AudioItem(String title, String description, String location, Source source) {
        this.title = title;
        this.description = description;
        this.location = location;
        this.source = source;
    }

    /** The shared item that stands for no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrackAs(b);
    }

    public boolean hasLocation() {
        return location != null && location.length() > 0;
    }

    public boolean isRemote() {
        return source == Source.REMOTE || source == Source.LIVE;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** Two items are the same track when they have the same source and location. */
    public boolean isSameTrackAs(AudioItem other) {
        return other != null && source == other.source && hasLocation() && location.equals(other.location);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(location);
        out.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String description = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            AudioItem item = new AudioItem(title, description, in.readString(), Source.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
