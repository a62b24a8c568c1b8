package com.renromex.buyuangstudio;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Reads an AudioCacheMap from the app's private file FILENAME (as AudioCacheSaver wrote it) on
 * a worker thread and broadcasts LOADED with FILENAME and the map as AUDIO_CACHE.
 *
 * A missing file is a first start (or a screen that never saved): LOADED is sent with a new,
 * empty map, so the caller adopts that file name and has a usable cache that its next save
 * creates. An unreadable or damaged file sends ERROR (the caller keeps its current cache).
 * A load that another load request queued behind it makes pointless (the caller only takes the
 * newest) is not read and sends CANCELLED.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_SEQUENCE = "com.renromex.buyuangstudio.extra.LOAD_SEQUENCE";

    //  requests counts the load requests received, so a worker can tell whether a newer one waits
    private final AtomicInteger requests = new AtomicInteger();

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            intent.putExtra(EXTRA_SEQUENCE, this.requests.incrementAndGet());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String name = intent.getStringExtra("com.renromex.buyuangstudio.extra.FILENAME");
        if (name == null || name.length() == 0) {
            broadcast("com.renromex.buyuangstudio.AudioCacheLoader.broadcast.ERROR", "", null);
            return;
        }
        if (intent.getIntExtra(EXTRA_SEQUENCE, 0) != this.requests.get()) {
            broadcast("com.renromex.buyuangstudio.AudioCacheLoader.broadcast.CANCELLED", name, null);
            return;
        }
        AudioCacheMap map;
        try {
            AtomicFile file = new AtomicFile(getFileStreamPath(name));
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(file.openRead()))) {
                map = AudioCacheMap.read(in);
            }
        } catch (FileNotFoundException e) {
            //  no cache file yet
            map = new AudioCacheMap();
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException: a name holding a path separator.
            broadcast("com.renromex.buyuangstudio.AudioCacheLoader.broadcast.ERROR", name, null);
            return;
        }
        broadcast("com.renromex.buyuangstudio.AudioCacheLoader.broadcast.LOADED", name, map);
    }

    private void broadcast(String action, String name, AudioCacheMap map) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(action);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.renromex.buyuangstudio.extra.FILENAME", name);
        if (map != null) {
            resultIntent.putExtra("com.renromex.buyuangstudio.extra.AUDIO_CACHE", map);
        }
        sendBroadcast(resultIntent);
    }
}
