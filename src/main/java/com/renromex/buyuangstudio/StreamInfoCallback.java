package com.renromex.buyuangstudio;

/**
 * Receives the status read by StreamInfoTask, on the main thread. ShoutcastInfo.empty() stands
 * for "no status could be had".
 */
public interface StreamInfoCallback {
    void done(ShoutcastInfo info);
}
