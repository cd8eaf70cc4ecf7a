package song.gururandawa.isharetere;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/**
 * SKELETON, to be written: downloads a URL into a file.
 */
final class Downloader {
    interface ProgressListener {
        int getProgressInterval();

        void setTotalBytes(long totalBytes);

        boolean onProgress(long progress);
    }

    private Downloader() {
    }

    static void download(String uri, File file, String accept, Collection<String> unacceptableMimeTypes,
                         ProgressListener listener) throws IOException {
    }
}
