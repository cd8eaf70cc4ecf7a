package song.gururandawa.isharetere;

/**
 * SKELETON, to be written: fetches a live stream's stats page.
 */
public class ResolveTask extends TrackInfoTask<String, FetchedData> {
    public ResolveTask(DataFetcher.Listener listener) {
    }

    @Override
    protected FetchedData doInBackground(String... urls) {
        return null;
    }
}
