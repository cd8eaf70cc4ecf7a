/*
 * Deletes the given paths on an AsyncTask worker and reports, on the main thread, to the optional
 * callback.
 */
package song.gururandawa.isharetere;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells its callback whether all of them went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onFinished(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A missing path counts as deleted; only a failed delete of an existing file makes the
            // result false, and later paths are still tried.
            if (file.exists() && !file.delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onFinished(success);
        }
    }
}
