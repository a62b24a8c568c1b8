package com.renromex.buyuangstudio;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Service for downloading and caching audio files.
 * Also loads/saves the cache map.
 */
public class AudioCacheService extends Service implements AudioCacheStore {
    //  downloaderReceiver is the broadcastreceiver for FileDownloader
    private FileDownloaderReceiver downloaderReceiver;

    //  saverReceiver is the broadcastreceiver for AudioCacheSaver
    private AudioCacheSaverReceiver saverReceiver;

    //  loading is true if a cache is loading
    private boolean loading;
    //  loaderReceiver is the broadcastreceiver for AudioCacheLoader
    private AudioCacheLoaderReceiver loaderReceiver;

    //  pendingLoadName is the name of cache that is loading
    private String pendingLoadName;
    //  pendingSaveName is the name of cache that is saving
    private String pendingSaveName;
    //  saving is true if a cache is saving
    private boolean saving;

    //  statusListener gets notified when a status change occurs
    private AudioCacheStore.StatusListener statusListener;

    /**
     * loadedName is the name of cache most recently
     * loaded by this service
     */
    String loadedName = "";

    /**
     * queuedLoadName is the name of a cache that is loaded
     * once the current save finishes
     */
    String queuedLoadName = "";

    //  cache is a reference to the latest instance of the AudioCache from AudioCacheLoader
    AudioCacheStore cache = new AudioCacheMap();

    private final Handler handler = new Handler();

    ////////////////////////public method
    //////////////////////////////////////////////////////////////////

    /**
     * getItem proxies a caller to this.cache
     * @param key is a require url
     *
     * @return CacheItem, a CacheItem which may be empty
     */
    @Override public final CacheItem getItem(String key) {
        // After onDestroy sets this.cache to null, the proxies return empty values instead of
        // delegating.
        return (this.cache != null) ? this.cache.getItem(key) : CacheItem.empty();
    }

    /**
     * getCacheFolder returns the cache folder
     *
     * @return String, returns the cache folder.
     */
    @Override public final String getCacheFolder() {
        return (this.cache != null) ? this.cache.getCacheFolder() : "";
    }

    @Override public final void setStatusListener(AudioCacheStore.StatusListener listener) {
        this.statusListener = listener;
    }

    /**
     * setProgress proxies a caller to this.cache to set the current downloaded progress
     *
     * @param key is a required url
     *
     * @param newProgress
     */
    @Override public final void setProgress(String key, int newProgress) {
        if (this.cache != null) {
            this.cache.setProgress(key, newProgress);
        }
    }

    /**
     * setProgressStatus proxies a caller to this.cache to set the current downloaded progress and status.
     *
     * @param key is a required url
     *
     * @param newProgress
     *
     * @param newStatus
     */
    @Override public final void setProgressStatus(String key, int newProgress,
            CacheItem.Status newStatus) {
        if (this.cache != null) {
            this.cache.setProgressStatus(key, newProgress, newStatus);
        }
    }

    /**
     * setStatus proxies a caller to this.cache to set the CacheItem.Status status.
     *
     * @param key is a required url
     *
     * @param newStatus
     */
    @Override public final void setStatus(String key, CacheItem.Status newStatus) {
        if (this.cache != null) {
            this.cache.setStatus(key, newStatus);
        }
    }

    /**
     * setPath set's this.cache's file path.
     *
     * @param key is a required url
     *
     * @param newFilePath
     */
    @Override public final void setPath(String key, String newFilePath) {
        if (this.cache != null) {
            this.cache.setPath(key, newFilePath);
        }
    }

    /**
     * setDownloaded set's this.cache's downloaded flag.
     *
     * @param key is a required url
     *
     * @param newDownloaded
     */
    @Override public final void setDownloaded(String key, boolean newDownloaded) {
        if (this.cache != null) {
            this.cache.setDownloaded(key, newDownloaded);
        }
    }

    /**
     * setPlaybackPosition set's this.cache's playback position.
     *
     * @param key is a required url
     *
     * @param position is the position to resume at, in milliseconds
     */
    @Override public final void setPlaybackPosition(String key, int position) {
        if (this.cache != null) {
            this.cache.setPlaybackPosition(key, position);
        }
    }

    /**
     * download proxies a caller to FileDownloader to download an audio file to the cache dir
     * @param key is a required url
     *
     * @param autoPlay boolean is an optional parameter
     *
     * @return boolean, returns true if the file is already cached or a download was started.
     */
    public final boolean download(String key, boolean overwrite, boolean autoPlay) {
        boolean fileCached = false;
        if (this.cache != null && key != null && key.length() > 0) {
            // An existing entry is reused only when overwrite is false and the file still exists
            // on disk. A cached entry whose file is gone falls through and is downloaded again.
            if (!overwrite && this.cache.isCached(key)) {
                /** don't make a duplicate */
                String toFile = this.cache.getFilePath(key);
                File checkToFile = new File(toFile);
                if (checkToFile.exists()) {
                    /** don't start a FileDownloader.
                    Just broadcast that the file is already in the cache */
                    this.cache.setStatus(key, CacheItem.Status.READY);
                    // A reuse is reported like a finished download: status READY plus an
                    // ALREADY_IN_CACHE broadcast with the same path and autoplay extras. Returns
                    // true without starting FileDownloader.
                    Intent successIntent = new Intent();
                    successIntent.setAction(
                            "com.renromex.buyuangstudio.AudioCache.broadcast.ALREADY_IN_CACHE");
                    successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    successIntent.putExtra("com.renromex.buyuangstudio.extra.FROM_URI", key);
                    successIntent.putExtra("com.renromex.buyuangstudio.extra.TO_PATH", toFile);
                    successIntent.putExtra("com.renromex.buyuangstudio.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(successIntent);
                    return true;
                }
            }
            // When WifiChecker reports no network, nothing is queued, the item's status is left as
            // it was, and false is returned.
            if (WifiChecker.isAvailable()) {
                this.cache.setStatus(key, CacheItem.Status.QUEUED);
                // The cache directory is created before the path is built so FileDownloader can
                // write into it. A false result from mkdirs when the directory already exists is
                // ignored.
                new File(this.cache.getCacheFolder()).mkdirs();
                String toPath = this.cache.createPath(key);
                this.cache.setPath(key, toPath);
                Intent getFileIntent = new Intent(this, FileDownloader.class);
                getFileIntent.putExtra("com.renromex.buyuangstudio.extra.FROM_URI", key);
                // TO_PATH is read back through getFilePath after setPath, so the downloader writes
                // where the cache will later look.
                getFileIntent.putExtra("com.renromex.buyuangstudio.extra.TO_PATH",
                        this.cache.getFilePath(key));
                getFileIntent.putExtra("com.renromex.buyuangstudio.extra.ACCEPT_HEADER", "audio/*");
                getFileIntent.putExtra("com.renromex.buyuangstudio.extra.AUTOPLAY", autoPlay);
                // FileDownloader always receives OVERWRITE false. The overwrite argument only
                // decides whether the reuse check above runs.
                getFileIntent.putExtra("com.renromex.buyuangstudio.extra.OVERWRITE", false);
                // The list holds text/html and is sent under the UNACCEPTABLE_MIME_TYPES key.
                ArrayList<String> acceptableMimeTypes = new ArrayList<>();
                acceptableMimeTypes.add("text/html");
                getFileIntent.putStringArrayListExtra(
                        "com.renromex.buyuangstudio.extra.UNACCEPTABLE_MIME_TYPES",
                        acceptableMimeTypes);
                startService(getFileIntent);
                // True here means the download was handed to FileDownloader, not that it finished.
                fileCached = true;
            }
        }
        return fileCached;
    }

    /**
     * This ERROR broadcast carries an empty FILE extra, so receivers cannot tell which item or
     * cache it concerns.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.renromex.buyuangstudio.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.renromex.buyuangstudio.extra.FILE", "");
        sendBroadcast(errorIntent);
    }

    /**
     * broadcastStatusChange broadcasts a status change event.
     * @param key is a required url
     *
     * @param status is a required CacheItem status
     */
    final void broadcastStatusChange(String key, CacheItem.Status status) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.renromex.buyuangstudio.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status goes out as the enum constant's name rather than the enum itself.
        statusIntent.putExtra("com.renromex.buyuangstudio.extra.STATUS", status.name());
        statusIntent.putExtra("com.renromex.buyuangstudio.extra.FILE", key);
        sendBroadcast(statusIntent);
    }

    /**
     * containsItem proxies a caller to this.cache
     * @param key is a required url
     *
     * @return boolean, returns true if it contains the requested item.
     */
    @Override public final boolean containsItem(String key) {
        return (this.cache != null) ? this.cache.containsItem(key) : false;
    }

    /**
     * isCached proxies a caller to this.cache
     * @param key is a required url
     *
     * @return boolean, returns true if the requested item is cached.
     */
    @Override public final boolean isCached(String key) {
        return (this.cache != null) ? this.cache.isCached(key) : false;
    }
    @Override public final CacheItem.Status getStatus(String key) {
        return (this.cache != null) ? this.cache.getStatus(key) : CacheItem.Status.NONE;
    }
    /**
     * getFilePath proxies a caller to this.cache
     * @param key is a required url
     *
     * @return String, returns the file path of the item.
     */
    @Override public final String getFilePath(String key) {
        return (this.cache != null) ? this.cache.getFilePath(key) : "";
    }

    /**
     * getTempPath proxies a caller to this.cache
     * @param key is a required url
     *
     * @return String, the path returned by this.cache.
     */
    @Override public final String getTempPath(String key) {
        return (this.cache != null) ? this.cache.getTempPath(key) : "";
    }

    /**
     * createPath proxies a caller to this.cache
     * @param key is a required url
     *
     * @return String, returns the created file path.
     */
    @Override public final String createPath(String key) {
        return (this.cache != null) ? this.cache.createPath(key) : "";
    }

    /**
     * saveCache saves the cache map through AudioCacheSaver
     * @param name is the filename to save to
     */
    final void saveCache(String name) {
        if (name != null && name.length() > 0 && this.cache != null) {
            // A save under the name already pending is skipped. A different name starts another
            // save, and pendingSaveName then follows only the newest one, so the receiver ignores
            // replies for the earlier name.
            if (!name.equals(this.pendingSaveName)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                // The cache is cast to AudioCacheMap to travel as an intent extra, so this.cache
                // must hold an AudioCacheMap whenever a save starts.
                saverIntent.putExtra("com.renromex.buyuangstudio.extra.AUDIO_CACHE",
                        (AudioCacheMap) this.cache);
                saverIntent.putExtra("com.renromex.buyuangstudio.extra.FILENAME", name);
                this.saving = true;
                this.pendingSaveName = name;
                startService(saverIntent);
            }
        }
    }

    /**
     * loadCache refreshes this.cache with a new instance from AudioCacheLoader
     * @param name is the filename to load
     */
    final void loadCache(String name) {
        if (name != null && name.length() > 0 && this.cache != null) {
            // A load under the name already pending is skipped. A different name starts another
            // load, and pendingLoadName then follows only the newest one, so the earlier reply is
            // ignored. A load asked while a save runs is queued and started when that save ends.
            if (this.saving) {
                this.queuedLoadName = name;
            } else if (!name.equals(this.pendingLoadName)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.renromex.buyuangstudio.extra.FILENAME", name);
                this.loading = true;
                this.pendingLoadName = name;
                startService(loaderIntent);
                if (name.equals(this.queuedLoadName)) {
                    //  done queuing
                    this.queuedLoadName = "";
                }
            }
        }
    }

    /**
     * deleteItem deletes the cached file of an item
     * @param key is a required url
     *
     * @return boolean, returns true if the item is cached and the network check passed.
     */
    public final boolean deleteItem(final String key) {
        final boolean itemDeleted;
        // Deletion is refused, returning false, unless the key is non-empty, WifiChecker reports
        // availability and the item is cached.
        if (this.cache != null && key != null && key.length() > 0 && WifiChecker.isAvailable()
                && this.cache.isCached(key)) {
            final String path = this.cache.getFilePath(key);
            if (path != null && path.length() > 0) {
                File theLocalFile = new File(path);
                if (theLocalFile.exists()) {
                    // FileDeleter reports back through the callback. Flags change and DELETED or
                    // ERROR is broadcast only after the delete finishes, and the return value does
                    // not wait for it.
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                                    @Override
                                    public final void onDeleteFinished(boolean result) {
                                        if (result) {
                                            // After a successful delete the item stays in the
                                            // cache, marked not downloaded with status READY.
                                            // this.cache is read when the callback runs, so
                                            // whichever cache is current then is updated; none
                                            // is after onDestroy.
                                            if (AudioCacheService.this.cache != null) {
                                                AudioCacheService.this.cache.setDownloaded(key, false);
                                                AudioCacheService.this.cache.setStatus(key, CacheItem.Status.READY);
                                            }
                                            Intent deletedIntent = new Intent();
                                            deletedIntent.setAction(
                                                    "com.renromex.buyuangstudio.AudioCache.broadcast.DELETED");
                                            deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                            deletedIntent.putExtra(
                                                    "com.renromex.buyuangstudio.extra.FROM_URI", key);
                                            deletedIntent.putExtra(
                                                    "com.renromex.buyuangstudio.extra.TO_PATH", path);
                                            sendBroadcast(deletedIntent);
                                        } else {
                                            // The message names the path while FILE carries the
                                            // key, so listeners can tell which item failed.
                                            String message = getString(
                                                    R.string.unable_to_delete_file, path);
                                            Intent errorIntent = new Intent();
                                            errorIntent.setAction(
                                                    "com.renromex.buyuangstudio.AudioCache.broadcast.ERROR");
                                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                            errorIntent.putExtra(
                                                    "com.renromex.buyuangstudio.extra.ERROR_MESSAGE", message);
                                            errorIntent
                                                    .putExtra("com.renromex.buyuangstudio.extra.FILE", key);
                                            sendBroadcast(errorIntent);
                                        }
                                    }
                                }).execute(path);
                } else {
                    // When the file is already gone, the flags are reset at once and no DELETED
                    // broadcast is sent.
                    this.cache.setDownloaded(key, false);
                    this.cache.setStatus(key, CacheItem.Status.READY);
                }
            }
            // This is also true when the stored path is empty and nothing was touched.
            itemDeleted = true;
        } else {
            itemDeleted = false;
        }
        return itemDeleted;
    }

    /**
     * broadcastCancelled broadcasts a cancelled cache event.
     * @param name is a required cancelled cache
     */
    final void broadcastCancelled(String name) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.renromex.buyuangstudio.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.renromex.buyuangstudio.extra.FILENAME", name);
        sendBroadcast(cancelledIntent);
    }

    //////////////////override method
    //////////////////////////////////////////////////////////////////////


    @Override public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        // The field initializer already creates a map. A new one is made here only when the field
        // is null or holds AudioCacheMap.EMPTY.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            /**
             * create a new cache if there is none yet.
             */
            this.cache = new AudioCacheMap();
        }

        // set a listener
        this.cache.setStatusListener(new AudioCacheStore.StatusListener()
        {
            @Override
            public final void onStatusChanged(String key, CacheItem.Status status)
            {
                broadcastStatusChange(key, status);
                if (statusListener != null) {
                    statusListener.onStatusChanged(key, status);
                }
            }
        });

        /**
         * register a downloader BroadcastReceiver for
         * down loaded data from the web
         * setup the callback intent filter to only
         * receive specific messages from FileDownloader
         */
        if (this.downloaderReceiver == null) {
            IntentFilter downloaderIntentFilter = new IntentFilter(
                    "com.renromex.buyuangstudio.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.renromex.buyuangstudio.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("com.renromex.buyuangstudio.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.renromex.buyuangstudio.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                registerAppReceiver(this.downloaderReceiver, downloaderIntentFilter);
            }
        }

        /**
         * register a saver BroadcastReceiver for saving
         * the cache. setup all the callback intent filters.
         */
        if (this.saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter(
                    "com.renromex.buyuangstudio.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.renromex.buyuangstudio.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.renromex.buyuangstudio.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                registerAppReceiver(this.saverReceiver, saverIntentFilter);
                //  not saving
                this.saving = false;
                this.pendingSaveName = "";
            }
        }

        /**
         * register a loader BroadcastReceiver for loading the cache.
         * setup all the callback intent filters.
         */
        if (this.loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter(
                    "com.renromex.buyuangstudio.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.renromex.buyuangstudio.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.renromex.buyuangstudio.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                registerAppReceiver(this.loaderReceiver, loaderIntentFilter);
                //  not loading
                this.loading = false;
                this.pendingLoadName = "";
            }
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 the not-exported flag keeps broadcasts from other apps away from these
        // receivers. Apps targeting API 34 or higher must pass an export flag here, or
        // registration throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override public void onDestroy() {
        if (this.downloaderReceiver != null) {
            unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.saving = false;
            this.pendingSaveName = "";
        }
        if (this.loaderReceiver != null) {
            unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.pendingLoadName = "";
        }
        // This runs before this.cache is cleared, because saveCache does nothing when the cache is
        // null or the name is empty. If no cache was ever loaded, loadedName is still "" and
        // nothing is saved. The saver receiver is already unregistered here, so this service does
        // not handle the reply to this save.
        saveCache(this.loadedName);
        if (this.cache != null) {
            // Detaching the listener stops later status changes on this instance from broadcasting
            // through the destroyed service.
            this.cache.setStatusListener(null);
        }
        this.cache = null;
    }

    /**
     * {@inheritDoc}
     * onStartCommand()
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START and SET_ITEM only make sure the service is running. Nothing else is done for them.
        if (action.equals("com.renromex.buyuangstudio.AudioCache.action.START")) {
            /**
             * do nothing
             */
        } else if (action.equals("com.renromex.buyuangstudio.AudioCache.action.SAVE_CACHE")) {
            String name = intent.getStringExtra("com.renromex.buyuangstudio.extra.FILENAME");
            if (name == null || name.length() == 0) {
                // Without a FILENAME extra the default cache file name is used. Loading uses the
                // same default, so a plain SAVE_CACHE and LOAD_CACHE pair refers to one file.
                name = "com.renromex.buyuangstudio_cache.dat";
            }
            saveCache(name);
        } else if (action.equals("com.renromex.buyuangstudio.AudioCache.action.LOAD_CACHE")) {
            String name = intent.getStringExtra("com.renromex.buyuangstudio.extra.FILENAME");
            if (name == null || name.length() == 0) {
                name = "com.renromex.buyuangstudio_cache.dat";
            }
            loadCache(name);
        } else if (action.equals("com.renromex.buyuangstudio.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.renromex.buyuangstudio.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.renromex.buyuangstudio.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra(
                    "com.renromex.buyuangstudio.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.renromex.buyuangstudio.extra.AUTOPLAY",
                    false);
            download(key, overwrite, autoPlay);
        } else if (action.equals("com.renromex.buyuangstudio.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.renromex.buyuangstudio.extra.FROM_URI"));
        }
        // With START_NOT_STICKY the system does not restart this service after killing its
        // process. Start intents are not redelivered.
        return Service.START_NOT_STICKY;
    }

    @Override public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renromex.buyuangstudio.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String name = intent.getStringExtra("com.renromex.buyuangstudio.extra.FILENAME");
                // Replies for any name other than pendingLoadName are dropped, so a late reply
                // from an earlier load cannot overwrite the cache chosen by a newer loadCache
                // call.
                if (name == null || !name.equals(AudioCacheService.this.pendingLoadName)) {
                    //  not done loading yet OR done loading a different name
                    return;
                }
                AudioCacheService.this.loadedName = name;
                // The loaded instance replaces this.cache outright, so the status listener
                // attached in onCreate stays on the old instance. That is why the listener is
                // attached again below.
                AudioCacheService.this.cache = (AudioCacheMap) intent.getParcelableExtra(
                        "com.renromex.buyuangstudio.extra.AUDIO_CACHE");
                // A load finishing for the queued name clears the queue, so the saver receiver
                // does not start the same load again.
                if (name.equals(AudioCacheService.this.queuedLoadName)) {//  done queuing
                    AudioCacheService.this.queuedLoadName = "";
                }
                AudioCacheService.this.cache.setStatusListener(new AudioCacheStore.StatusListener()
                {
                    @Override
                    public final void onStatusChanged(String key, CacheItem.Status status)
                    {
                        broadcastStatusChange(key, status);
                        if (statusListener != null) {
                            statusListener.onStatusChanged(key, status);
                        }
                    }
                });
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.renromex.buyuangstudio.AudioCache.broadcast.LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                loadedIntent.putExtra("com.renromex.buyuangstudio.extra.FILENAME", name);
                sendBroadcast(loadedIntent);
                AudioCacheService.this.loading = false;        // done loading
                // pendingLoadName is reset after the LOADED broadcast, so a second reply for the
                // same name is ignored.
                AudioCacheService.this.pendingLoadName = "";
            } else if ("com.renromex.buyuangstudio.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String name = intent.getStringExtra("com.renromex.buyuangstudio.extra.FILENAME");
                if (name != null && name.equals(AudioCacheService.this.pendingLoadName)) {
                    AudioCacheService.this.broadcastCancelled(name);
                    AudioCacheService.this.loading = false;        //  done loading
                    AudioCacheService.this.pendingLoadName = "";
                }
            } else if ("com.renromex.buyuangstudio.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra("com.renromex.buyuangstudio.extra.FILENAME");
                if (name != null && name.equals(AudioCacheService.this.pendingLoadName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loading = false;        //  done loading
                    AudioCacheService.this.pendingLoadName = "";
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renromex.buyuangstudio.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String name = intent.getStringExtra("com.renromex.buyuangstudio.extra.FILENAME");
                if (name != null && name.equals(AudioCacheService.this.pendingSaveName)) {
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.renromex.buyuangstudio.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.renromex.buyuangstudio.extra.FILENAME", name);
                    sendBroadcast(savedIntent);
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.pendingSaveName = "";        //  done saving
                    // A queued load starts once the pending save ends, whether it ended as SAVED,
                    // CANCELLED or ERROR, so the queued load never runs while that save is still
                    // going.
                    if (AudioCacheService.this.queuedLoadName != null
                            && AudioCacheService.this.queuedLoadName.length() > 0) {
                        AudioCacheService.this.loadCache(
                                AudioCacheService.this.queuedLoadName);        //  done queuing
                        // loadCache clears queuedLoadName itself only when it actually starts the
                        // load. This line also clears it when loadCache skipped the name because
                        // that load was already pending.
                        AudioCacheService.this.queuedLoadName = "";
                    }
                }
            } else if ("com.renromex.buyuangstudio.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String name = intent.getStringExtra("com.renromex.buyuangstudio.extra.FILENAME");
                if (name != null && name.equals(AudioCacheService.this.pendingSaveName)) {
                    AudioCacheService.this.broadcastCancelled(name);
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.pendingSaveName = "";        //  done saving
                    if (AudioCacheService.this.queuedLoadName != null
                            && AudioCacheService.this.queuedLoadName.length() > 0) {
                        AudioCacheService.this.loadCache(
                                AudioCacheService.this.queuedLoadName);        //  done queuing
                        AudioCacheService.this.queuedLoadName = "";
                    }
                }
            } else if ("com.renromex.buyuangstudio.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra("com.renromex.buyuangstudio.extra.FILENAME");
                if (name != null && name.equals(AudioCacheService.this.pendingSaveName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.pendingSaveName = "";        //  done saving
                    if (AudioCacheService.this.queuedLoadName != null
                            && AudioCacheService.this.queuedLoadName.length() > 0) {
                        AudioCacheService.this.loadCache(
                                AudioCacheService.this.queuedLoadName);        //  done queuing
                        AudioCacheService.this.queuedLoadName = "";
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * {@inheritDoc}
         * onReceive
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renromex.buyuangstudio.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.renromex.buyuangstudio.extra.FROM_URI");
                // Downloader events for keys not in the current cache are ignored. Once a load has
                // replaced the cache, a download started for an item missing from the new one no
                // longer updates anything.
                if (key != null && key.length() > 0 && AudioCacheService.this.cache.containsItem(key)) {

                    /**
                     * update the cached item's status and broadcast a status change.
                     */
                    String toFile = intent.getStringExtra("com.renromex.buyuangstudio.extra.TO_PATH");
                    AudioCacheService.this.cache.setStatus(key, CacheItem.Status.DOWNLOADING);
                    Intent statusIntent = new Intent();
                    statusIntent.setAction("com.renromex.buyuangstudio.AudioCache.broadcast.DOWNLOADING");
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra("com.renromex.buyuangstudio.extra.FROM_URI", key);
                    statusIntent.putExtra("com.renromex.buyuangstudio.extra.TO_PATH", toFile);
                    sendBroadcast(statusIntent);
                }
            }
            // The item is marked downloaded, then the broadcast is resent with the same path and
            // autoplay flag the downloader sent.
            if ("com.renromex.buyuangstudio.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.renromex.buyuangstudio.extra.FROM_URI");
                if (key != null && key.length() > 0 && AudioCacheService.this.cache.containsItem(key)) {
                    String toFile = intent.getStringExtra("com.renromex.buyuangstudio.extra.TO_PATH");
                    AudioCacheService.this.cache.setDownloaded(key, true);
                    AudioCacheService.this.cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.renromex.buyuangstudio.extra.AUTOPLAY", false);
                    Intent downloadedIntent = new Intent();
                    downloadedIntent.setAction("com.renromex.buyuangstudio.AudioCache.broadcast.DOWNLOADED");
                    downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadedIntent.putExtra("com.renromex.buyuangstudio.extra.FROM_URI", key);
                    downloadedIntent.putExtra("com.renromex.buyuangstudio.extra.TO_PATH", toFile);
                    downloadedIntent.putExtra("com.renromex.buyuangstudio.extra.AUTOPLAY", autoplay);
                    sendBroadcast(downloadedIntent);
                }
            } else if ("com.renromex.buyuangstudio.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.renromex.buyuangstudio.extra.FROM_URI");
                // A cancel only changes the status. Its STATUS_CHANGE broadcast comes from the
                // cache's status listener.
                if (key == null || key.length() <= 0) {
                } else if (!AudioCacheService.this.cache.containsItem(key)) {
                } else {

                    /*
                     * update the cache item's status and broadcast a status change.
                     */
                    AudioCacheService.this.cache.setStatus(key, CacheItem.Status.CANCELLED);
                }
            } else if ("com.renromex.buyuangstudio.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.renromex.buyuangstudio.extra.FROM_URI");
                if (key == null || key.length() <= 0) {
                } else if (!AudioCacheService.this.cache.containsItem(key)) {
                } else {
                    AudioCacheService.this.cache.setStatus(key, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.renromex.buyuangstudio.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.renromex.buyuangstudio.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Without a message, the generic error with an empty FILE is sent instead.
                        errorIntent.putExtra("com.renromex.buyuangstudio.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.renromex.buyuangstudio.extra.FILE", key);
                        sendBroadcast(errorIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                }
            }
        }
    }
}
