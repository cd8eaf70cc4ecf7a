package song.gururandawa.isharetere;

/**
 * A page that DataFetcher fetched: where it came from and its text.
 */
public class FetchedData {
    public final String url;
    public final String text;

    public FetchedData(String url, String text) {
        this.url = url;
        this.text = text;
    }
}
