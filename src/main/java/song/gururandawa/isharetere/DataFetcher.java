package song.gururandawa.isharetere;

/**
 * SKELETON, to be written: fetches a page over HTTP.
 */
public class DataFetcher {
    public interface Listener {
        void onError(String reason, int reasonCode);

        void onDataLoaded(FetchedData data);
    }
}
