package song.gururandawa.isharetere;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file.
 */
final class Downloader {
    interface ProgressListener {
        int getProgressInterval();

        void setTotalBytes(long totalBytes);

        boolean onProgress(long progress);
    }

    private Downloader() {
    }

    /**
     * Fetches uri with the given Accept header into file. A non-2xx answer or a Content-Type in
     * unacceptableMimeTypes throws IOException. The listener learns the content length (-1 when
     * unknown) and the bytes so far every getProgressInterval() bytes and at the end; when it
     * answers true the download stops and returns. A file not downloaded whole is deleted.
     */
    static void download(String uri, File file, String accept, Collection<String> unacceptableMimeTypes,
                         ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + contentType + ": " + uri);
                }
            }
            listener.setTotalBytes(connection.getContentLength());
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            boolean whole = false;
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long reported = 0;
                boolean stopped = false;
                int n;
                while (!stopped && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (bytes - reported >= listener.getProgressInterval()) {
                        reported = bytes;
                        stopped = listener.onProgress(bytes);
                    }
                }
                whole = !stopped && !listener.onProgress(bytes);
            } finally {
                out.close();
                in.close();
                if (!whole) {
                    file.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
