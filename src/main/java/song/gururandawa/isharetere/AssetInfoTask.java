package song.gururandawa.isharetere;

import android.content.res.AssetFileDescriptor;

/**
 * SKELETON, to be written: reads an asset track's metadata.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    public AssetInfoTask(TrackInfoListener listener) {
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        return null;
    }
}
