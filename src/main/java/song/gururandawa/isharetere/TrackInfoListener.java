package song.gururandawa.isharetere;

/**
 * Receives a track's info once a TrackInfoTask has read it; null when it could not be read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
