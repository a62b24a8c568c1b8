/*
 * Points a metadata retriever at one asset's byte range on the task's background step, reads the
 * three tags through FileInfoTask, then passes them to the callback in onPostExecute.
 */
package com.renromex.buyuangstudio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads album, artist and year of a track packed in the app's assets. The descriptor is closed
 * when done.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
    private final FileInfoCallback callback;

    public AssetInfoTask(FileInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... afds) {
        AssetFileDescriptor afd = afds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset descriptor can refer to a larger packed file, so the offset and length pick
            // out just this track's bytes.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return FileInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            // Three null entries keep onPostExecute's indices valid, so the callback still runs,
            // with nulls.
            return new String[3];
        } finally {
            FileInfoTask.release(retriever);
            try {
                afd.close();
            } catch (IOException ignored) {
                // Already closed.
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        callback.done(tags[0], tags[1], tags[2]);
    }
}
