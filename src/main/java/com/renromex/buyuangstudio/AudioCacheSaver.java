package com.renromex.buyuangstudio;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Writes the AudioCacheMap AUDIO_CACHE to the app's private file FILENAME on a worker thread
 * and broadcasts SAVED, or ERROR when it cannot be written. The file is replaced atomically
 * (AtomicFile), so a failed save leaves the previous one readable. A save of a file name for
 * which a newer save is already queued is skipped (the newer one holds the later state) and
 * sends CANCELLED.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_SEQUENCE = "com.renromex.buyuangstudio.extra.SAVE_SEQUENCE";

    //  requests counts the save requests received; latestByName holds the newest one per file name
    private final AtomicInteger requests = new AtomicInteger();
    private final Map<String, Integer> latestByName = new HashMap<>();

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String name = intent.getStringExtra("com.renromex.buyuangstudio.extra.FILENAME");
            int sequence = this.requests.incrementAndGet();
            intent.putExtra(EXTRA_SEQUENCE, sequence);
            if (name != null) {
                synchronized (this.latestByName) {
                    this.latestByName.put(name, sequence);
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        intent.setExtrasClassLoader(getClassLoader());
        String name = intent.getStringExtra("com.renromex.buyuangstudio.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.renromex.buyuangstudio.extra.AUDIO_CACHE");
        if (name == null || name.length() == 0 || map == null) {
            broadcast("com.renromex.buyuangstudio.AudioCacheSaver.broadcast.ERROR",
                    (name != null) ? name : "");
            return;
        }
        Integer latest;
        synchronized (this.latestByName) {
            latest = this.latestByName.get(name);
        }
        if (latest != null && latest != intent.getIntExtra(EXTRA_SEQUENCE, 0)) {
            broadcast("com.renromex.buyuangstudio.AudioCacheSaver.broadcast.CANCELLED", name);
            return;
        }
        AtomicFile file;
        try {
            file = new AtomicFile(getFileStreamPath(name));
        } catch (IllegalArgumentException e) {
            //  a name holding a path separator
            broadcast("com.renromex.buyuangstudio.AudioCacheSaver.broadcast.ERROR", name);
            return;
        }
        FileOutputStream stream = null;
        try {
            stream = file.startWrite();
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
            map.write(out);
            out.flush();
            // finishWrite syncs and closes the stream, then puts the new file in place.
            file.finishWrite(stream);
        } catch (IOException e) {
            if (stream != null) {
                file.failWrite(stream);
            }
            broadcast("com.renromex.buyuangstudio.AudioCacheSaver.broadcast.ERROR", name);
            return;
        }
        broadcast("com.renromex.buyuangstudio.AudioCacheSaver.broadcast.SAVED", name);
    }

    private void broadcast(String action, String name) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(action);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.renromex.buyuangstudio.extra.FILENAME", name);
        sendBroadcast(resultIntent);
    }
}
