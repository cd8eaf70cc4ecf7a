package song.gururandawa.isharetere;

import android.net.Uri;

/**
 * Fetches a live stream's SHOUTcast stats page, /7.html on the stream's server, and reports it to
 * the listener on the main thread.
 */
public class ResolveTask extends TrackInfoTask<String, FetchedData> {
    private final DataFetcher fetcher;

    public ResolveTask(DataFetcher.Listener listener) {
        this.fetcher = new DataFetcher(listener);
    }

    @Override
    protected FetchedData doInBackground(String... urls) {
        return fetcher.fetch(statsPageUrl(urls[0]));
    }

    @Override
    protected void onPostExecute(FetchedData data) {
        fetcher.report(data);
    }

    /** scheme://host:port/7.html of a stream URL. */
    static String statsPageUrl(String streamUrl) {
        return Uri.parse(streamUrl).buildUpon().encodedPath("/7.html").encodedQuery(null).fragment(null).build().toString();
    }
}
