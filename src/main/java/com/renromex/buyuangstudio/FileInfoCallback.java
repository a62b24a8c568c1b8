package com.renromex.buyuangstudio;

/**
 * Receives the tags read by FileInfoTask or AssetInfoTask, on the main thread. Each value is
 * null when the file has no such tag or could not be read.
 */
public interface FileInfoCallback {
    void done(String album, String artist, String year);
}
