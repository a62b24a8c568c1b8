package com.renromex.buyuangstudio;

/**
 * One entry of the audio cache: where the downloaded file of a url lives, whether it is
 * complete, its download progress, its status and the playback position to resume at.
 */
public class CacheItem {

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED,
        PAUSED
    }

    /** True once the whole file is at path. */
    public boolean downloaded;
    public Status status = Status.NONE;
    /** The local file of the item, "" when none was chosen yet. */
    public String path = "";
    /** Download progress in percent. */
    public int progress;
    /** Playback position in milliseconds. */
    public int position;

    /**
     * empty returns a new item with no file, not downloaded, status NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
