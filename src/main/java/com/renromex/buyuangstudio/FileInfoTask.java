package com.renromex.buyuangstudio;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads album, artist and year of a remote (http/https) or local file, given by its URL or path.
 */
public class FileInfoTask extends TrackInfoTask<String, String[]> {
    private final FileInfoCallback callback;

    public FileInfoTask(FileInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String url = urls[0];
            if (url.startsWith("http://") || url.startsWith("https://")) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return new String[3];
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        callback.done(tags[0], tags[1], tags[2]);
    }

    /**
     * Album, artist and year of the retriever's source. The year falls back to the first four
     * characters of the date tag when there is no year tag.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (year == null) {
            String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            year = date != null && date.length() >= 4 ? date.substring(0, 4) : null;
        }
        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                year};
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception ignored) {
            // Nothing left to free.
        }
    }
}
