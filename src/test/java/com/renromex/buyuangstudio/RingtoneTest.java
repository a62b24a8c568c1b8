/*
 * Covers setting a playlist track as the ringtone, notification or alarm sound from its row's
 * context menu. Each test starts with a fresh AndroidPart, a stub provider under the "media"
 * authority, mounted external storage, and the opened screen. choose() sends a menu item whose id
 * is the row and whose group is the sound: 1 ringtone, 2 notification, 3 alarm. The tests then
 * answer the storage and write-settings prompts and check the copied file, the row inserted into
 * the provider and the default sound URI, or that nothing was started.
 */
package com.renromex.buyuangstudio;

import static android.app.AlertDialog.*;
import static android.app.AppOpsManager.*;
import static android.media.RingtoneManager.*;
import static android.os.Environment.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.*;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.renromex.buyuangstudio.standin.StandInServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

import java.nio.file.*;
import java.util.ArrayList;

/** A track as ringtone, notification or alarm sound. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * WRITE and WHY are the exact dialog messages expected for the write-settings prompt and for
     * the storage rationale.
     */
    static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE", SRS = "com.example.musicapp.SetRingtoneService.",
            WRITE = "Permission to modify system settings is needed to change the system sounds.",
            WHY = "Storage access is needed to copy the track for the system sounds.";
    AndroidPart part;
    Audio275916 screen;
    Media media = new Media();

    /** A device's MediaStore as a target-28 app sees it; Robolectric's refuses _data. */
    static class Media extends ContentProvider {
        ContentValues row;
        Uri uri;
        public boolean onCreate() { return true; }
        public Uri insert(Uri t, ContentValues v) { row = v; return uri = ContentUris.withAppendedId(t, 7); }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return "audio/ogg"; }
    }

    @Before
    public void open() throws Exception {
        part = new AndroidPart();
        // Registered under "media" so that MediaStore URIs resolve to this stub.
        ShadowContentResolver.registerProviderInternal("media", media);
        ShadowEnvironment.setExternalStorageState(MEDIA_MOUNTED);
        screen = AppStart.open(part);
    }

    String menu(int row) {
        ContextMenu menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        String text = "";
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // One line per item as "group:id title", so tests can search for exact entries such as
            // "1:1 Set as ringtone".
            text += item.getGroupId() + ":" + item.getItemId() + " " + item.getTitle() + "\n";
        }
        return text;
    }

    void choose(int row, int group) throws Exception {
        // The item id is the row index and the group is the sound type, matching what the row's
        // context menu builds.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        // A condition that never holds makes settle simply run about 100 ms, giving the work
        // started by the choice time to proceed.
        part.settle(() -> false, 100);
    }

    void grant() {
        shadowOf(part.app).grantPermissions(STORAGE);
    }

    void noPhone() {
        shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    }

    void writeSettings(int mode) {
        // Sets the app-op mode for writing system settings for this app's uid, which decides
        // whether the write-settings dialog appears.
        shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
    }

    AlertDialog dialog(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, shadowOf(dialog).getMessage());
        return dialog;
    }

    void click(AlertDialog dialog, int button) throws Exception {
        dialog.getButton(button).performClick();
        part.settle(() -> false, 100);
    }

    /** Answers the storage request put to the user. */
    void answer(int code, boolean granted) throws Exception {
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(STORAGE, asked.requestedPermissions[0]);
        // The request code matches the menu group, for example 2 for a notification sound.
        assertEquals(code, asked.requestCode);
        // The permission is granted before the result is delivered, in case the screen checks it
        // again; a result of 0 means granted and -1 means denied.
        if (granted) grant();
        screen.onRequestPermissionsResult(code, asked.requestedPermissions, new int[]{granted ? 0 : -1});
    }

    /** SetRingtoneService's reply, or null. */
    String reply(long millis) throws Exception {
        String[] found = {null};
        part.settle(() -> {
            // The last matching action wins, and the list is cleared afterwards, so the next call
            // sees only newer replies; null means none arrived within the time given.
            for (Intent i : new ArrayList<>(shadowOf(part.app).getBroadcastIntents())) if (i.getAction().startsWith(SRS)) found[0] = i.getAction();
            return found[0] != null;
        }, millis);
        shadowOf(part.app).clearBroadcastIntents();
        return found[0];
    }

    void assertSet(int type, String path, byte[] track, String flag) throws Exception {
        assertEquals(SRS + "RINGTONE_SET", reply(8000));
        String[] p = path.split("/");
        // "Ringtones/tone_b.ogg" splits into the public directory name and the file name of the
        // expected copy.
        Path copy = getExternalStoragePublicDirectory(p[0]).toPath().resolve(p[1]);
        assertArrayEquals(track, Files.readAllBytes(copy));
        assertEquals(copy.toString(), media.row.getAsString("_data"));
        assertTrue(media.row.getAsBoolean(flag));
        // The default URI for that type must be the one the provider returned for the inserted
        // row.
        assertEquals(media.uri, getActualDefaultRingtoneUri(part.app, type));
    }

    void toast(String text) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    byte[] asset(String name) throws Exception {
        return part.app.getAssets().open("Audio275916/playlist_760015_675887_275916/" + name).readAllBytes();
    }

    @Test
    public void menuOffersRingtoneOnlyOnAPhone() {
        String sounds = "2:1 Set as notification sound\n3:1 Set as alarm sound\n";
        // The ringtone entry appears only when the device has a phone; the notification and alarm
        // entries appear either way.
        assertTrue(menu(1).contains("1:1 Set as ringtone\n" + sounds));
        noPhone();
        assertFalse(menu(1).contains("ringtone"));
        assertTrue(menu(1).contains(sounds));
    }

    @Test
    public void notificationAsksStorageThenSetsAsset() throws Exception {
        choose(0, 2);
        // Without a rationale to show, no dialog appears and the storage permission is requested
        // at once.
        assertNull(ShadowDialog.getLatestDialog());
        answer(2, true);
        assertSet(TYPE_NOTIFICATION, "Notifications/tone_a.ogg", asset("tone_a.ogg"), "is_notification");
    }

    @Test
    public void ringtoneFromAssetAlarmFromRemoteFile() throws Exception {
        grant();
        choose(1, 1);
        assertSet(TYPE_RINGTONE, "Ringtones/tone_b.ogg", asset("tone_b.ogg"), "is_ringtone");
        choose(5, 3);
        assertSet(TYPE_ALARM, "Alarms/remote_3.ogg", Files.readAllBytes(Paths.get("stubs/standin-tracks/remote_3.ogg")), "is_alarm");
    }

    @Test
    public void writeSettingsOpensOwnScreenGoesOnWithGrant() throws Exception {
        writeSettings(MODE_ERRORED);
        choose(0, 3);
        // Confirming the dialog opens the system's write-settings screen for this package. Once
        // the permission is allowed, the returned result moves on to the storage request, with
        // code 3 for the alarm.
        click(dialog(WRITE), BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        assertEquals("package:com.renromex.buyuangstudio", settings.intent.getDataString());
        writeSettings(MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, 0, null);
        answer(3, false);
    }

    @Test
    public void writeSettingsRefusedOrCancelledDrops() throws Exception {
        grant();
        writeSettings(MODE_ERRORED);
        choose(0, 2);
        click(dialog(WRITE), BUTTON_POSITIVE);
        // Returning from settings while the mode is still refused stops the operation, and so do
        // the negative button and cancel; the earlier screen launch has been read, so the null at
        // the end means no second launch.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, 0, null);
        choose(0, 2);
        click(dialog(WRITE), BUTTON_NEGATIVE);
        choose(0, 2);
        dialog(WRITE).cancel();
        assertNull(reply(1000));
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
    }

    @Test
    public void storageExplainsAfterRefusalDropsOnCancelOrDenial() throws Exception {
        // Once a rationale is due, the WHY dialog comes first; the negative button or cancel
        // requests nothing, and a denial after the positive button sets nothing.
        shadowOf(part.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        choose(0, 2);
        click(dialog(WHY), BUTTON_NEGATIVE);
        choose(0, 2);
        dialog(WHY).cancel();
        part.settle(() -> false, 100);
        assertNull(shadowOf(screen).getLastRequestedPermission());
        choose(0, 2);
        click(dialog(WHY), BUTTON_POSITIVE);
        answer(2, false);
        assertNull(reply(1000));
    }

    @Test
    public void refusalsToastAndStartNothing() throws Exception {
        grant();
        // Row 2 is a live stream, a device without a phone has no ringtone, and removed storage
        // blocks any copy; each case only shows a toast.
        choose(2, 2);
        toast("A live stream cannot be set as the notification sound");
        noPhone();
        choose(0, 1);
        toast("This device has no phone, so it has no ringtone");
        ShadowEnvironment.setExternalStorageState(MEDIA_REMOVED);
        choose(0, 3);
        toast("No external storage is mounted to set the alarm sound");
        assertNull(reply(1000));
    }

    @Test
    public void aFailedCopyBroadcastsError() throws Exception {
        grant();
        // With the server stopped the remote copy fails, so the service replies ERROR and no alarm
        // sound is set.
        StandInServer.stop();
        choose(5, 3);
        assertEquals(SRS + "ERROR", reply(8000));
        assertNull(getActualDefaultRingtoneUri(part.app, TYPE_ALARM));
    }
}
