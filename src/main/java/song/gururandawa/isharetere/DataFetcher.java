package song.gururandawa.isharetere;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a page over HTTP on the caller's (worker) thread; report() then tells the listener how it
 * ended, on the thread that calls it.
 */
public class DataFetcher {
    /** The connection or the reading failed. */
    static final int ERROR_IO = -1;
    /** The server answered, but not with the page (e.g. not 200). */
    static final int ERROR_BAD_ANSWER = -3;

    public interface Listener {
        void onError(String reason, int reasonCode);

        void onDataLoaded(FetchedData data);
    }

    private final Listener listener;
    private String errorReason;
    private int errorCode;

    DataFetcher(Listener listener) {
        this.listener = listener;
    }

    /** The page at url, or null when it could not be fetched; the reason is kept for report(). */
    FetchedData fetch(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // SHOUTcast servers send their pages only to browsers; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                return fail("HTTP " + code + " from " + url, ERROR_BAD_ANSWER);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                out.write(buffer, 0, count);
            }
            in.close();
            return new FetchedData(url, out.toString("UTF-8"));
        } catch (IOException e) {
            return fail(e.toString(), ERROR_IO);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private FetchedData fail(String reason, int code) {
        errorReason = reason;
        errorCode = code;
        return null;
    }

    /** Hands the fetched page to the listener, or the reason it could not be fetched. */
    void report(FetchedData data) {
        if (data != null) {
            listener.onDataLoaded(data);
        } else {
            listener.onError(errorReason, errorCode);
        }
    }
}
