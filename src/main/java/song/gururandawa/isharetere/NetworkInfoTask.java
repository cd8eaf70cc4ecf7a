package song.gururandawa.isharetere;

/**
 * SKELETON, to be written: reads a remote track's metadata.
 */
public class NetworkInfoTask extends TrackInfoTask<String, TrackInfo> {
    public NetworkInfoTask(TrackInfoListener listener) {
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        return null;
    }
}
