/*
 * Each request runs on the IntentService worker thread, one after another. It reads the item,
 * folder and type from the extras, copies the track into the folder chosen by targetDirectory,
 * registers the copy through addToMediaStore, and then sets it as the default through
 * RingtoneManager. Any IOException or RuntimeException along the way turns the reply into ERROR.
 * Both replies carry the requested type back to the receiver.
 */
package com.renromex.buyuangstudio;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Sets a track as the default ringtone, notification or alarm sound. The track (an asset of the
 * playlist folder, a remote file or a local file) is copied into the shared Ringtones,
 * Notifications or Alarms folder, added to MediaStore, and made the default of its type. Replies
 * with RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra and action name starts with this prefix, so receivers have to match these exact
     * strings.
     */
    private static final String PREFIX = "com.example.musicapp.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ACTION_ERROR = PREFIX + "ERROR";
    /**
     * Used as both the connect timeout and the read timeout for remote copies, 15 seconds each.
     */
    private static final int TIMEOUT_MS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With no intent there is nothing to reply about, so no broadcast is sent.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type defaults to TYPE_RINGTONE, which is also the type that targetDirectory
        // falls back to.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The reply starts as success and is replaced only in the catch block, so RINGTONE_SET
        // goes out only when all three steps below have finished.
        Intent reply = new Intent(ACTION_RINGTONE_SET);
        try {
            // A missing or empty url is thrown as an IOException so it takes the same ERROR path
            // as a failed copy.
            if (item == null || item.url == null || item.url.length() == 0) {
                throw new IOException("no track given");
            }
            File file = copyTrack(item, folder, targetDirectory(type));
            Uri uri = addToMediaStore(item, file, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            reply = new Intent(ACTION_ERROR);
            // Uses the exception's message, or its simple class name when the message is null; for
            // example, a NullPointerException with no message gives "NullPointerException".
            reply.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_set_sound,
                    e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
        }
        // Added after either branch, so receivers of both ERROR and RINGTONE_SET know which sound
        // the reply is about.
        reply.putExtra(EXTRA_RINGTONE_TYPE, type);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(reply);
    }

    /** The shared folder for sounds of the given RingtoneManager type, made when missing. */
    private static File targetDirectory(int type) throws IOException {
        // Any type other than notification or alarm, including an unknown int, goes to the
        // Ringtones folder.
        String name = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(name);
        // The isDirectory check comes first because mkdirs returns false for a folder that already
        // exists, which would otherwise throw.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        return dir;
    }

    /**
     * Copies the track into dir under the last segment of its URL. A partial copy is deleted.
     */
    private File copyTrack(AudioItem item, String folder, File dir) throws IOException {
        // The name comes from the last path segment, so "/music/b.mp3" gives "b.mp3"; with no
        // segment the file is called "track". An existing file of the same name is overwritten.
        String name = Uri.parse(item.url).getLastPathSegment();
        File file = new File(dir, name == null || name.length() == 0 ? "track" : name);
        HttpURLConnection connection = null;
        InputStream in;
        // Assets are opened relative to the playlist folder when one is given: folder "songs" with
        // url "x.ogg" opens "songs/x.ogg".
        if (item.isAsset()) {
            in = getAssets().open(folder == null || folder.length() == 0 ? item.url : folder + "/" + item.url);
        } else if (item.isRemote()) {
            connection = (HttpURLConnection) new URL(item.url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int code = connection.getResponseCode();
            // Only 200 is accepted, so other 2xx codes also fail. The connection is closed here
            // because the try block below, whose finally would close it, is not reached.
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + item.url);
            }
            in = connection.getInputStream();
        } else {
            in = new FileInputStream(item.url);
        }
        // Both streams are closed even when the copy fails, and only after that does the finally
        // block disconnect.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // Only an IOException removes the partial file; the exception is then rethrown to
            // onHandleIntent, which turns it into ERROR.
            file.delete();
            throw e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return file;
    }

    /**
     * Adds the copied file to MediaStore as a sound of the given type, replacing an earlier row
     * for the same path, and returns its content URI.
     */
    private Uri addToMediaStore(AudioItem item, File file, int type) throws IOException {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : file.getName());
        if (item.artist != null && item.artist.length() > 0) {
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        }
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(file.getName()));
        // For the three known types exactly one of these flags is true; for any other type all
        // three are false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        // Any earlier row with the same path is removed first, so copying the same file name again
        // leaves a single row.
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri uri = getContentResolver().insert(table, values);
        if (uri == null) {
            throw new IOException("MediaStore refused " + path);
        }
        return uri;
    }

    /** The audio MIME type of a file name's extension; "audio/*" for unknown ones. */
    private static String mimeType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "ogg":
            case "oga":
                return "audio/ogg";
            case "mp3":
                return "audio/mpeg";
            case "m4a":
            case "aac":
                return "audio/mp4";
            case "wav":
                return "audio/x-wav";
            default:
                return "audio/*";
        }
    }
}
