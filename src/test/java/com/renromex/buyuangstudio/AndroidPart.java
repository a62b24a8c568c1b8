package com.renromex.buyuangstudio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.renromex.buyuangstudio.standin.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app under Robolectric, and no more: it runs the services that the
 * app starts and binds, idles the main looper, tells the shadow media player and metadata
 * retriever what the device would know of the sources, and brings the stand-in server up.
 */
final class AndroidPart {
    /** The length that the shadow media player gives every source. */
    static final int TRACK_MILLIS = 2000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** Forms that the app only binds with: Robolectric records their binds as starts too. */
    private final List<Intent.FilterComparison> bindOnly = new ArrayList<>();
    private int startId;

    AndroidPart() throws Exception {
        StandInServer.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // An asset is a slice of the app's package: its offset names it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        tagAsset("tone_a.ogg", "Tone A", "Stand-in Tones", "Sample Tones", "2021");
        tagAsset("tone_b.ogg", "Tone B", "Stand-in Tones", "Sample Tones", "2022");
        AudioService audioService = service(AudioService.class);
        bindOnly.add(bindable(new Intent("com.example.musicapp.audio.action.START", null, app, AudioService.class)));
        bindable(new Intent(audioService.getPlayAction(), null, app, AudioService.class));
        bindOnly.add(bindable(new Intent(app, AudioCacheService.class)));
    }

    private void tagAsset(String name, String title, String artist, String album, String year) throws Exception {
        try (AssetFileDescriptor afd = app.getAssets().openFd("Audio275916/playlist_760015_675887_275916/" + name)) {
            DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
        }
    }

    /**
     * Robolectric connects a bind only to a binder registered for an intent of that form, so each
     * form that the app binds with gets its service's real binder.
     */
    private Intent.FilterComparison bindable(Intent intent) {
        Service service = service(classOf(intent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
        return new Intent.FilterComparison(intent);
    }

    /** The one running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        return (T) controller.get();
    }

    /** Launches the app's LAUNCHER activity from its intent and lets it settle. */
    Activity launch() throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        settle(() -> false, 300);
        return controller.get();
    }

    /**
     * Hands each started service its intent and idles the main looper, again and again, until the
     * condition holds (then once more) or the time is up; background threads run meanwhile.
     */
    boolean settle(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (bindOnly.contains(new Intent.FilterComparison(intent))) {
                    continue;
                }
                service(classOf(intent));
                services.get(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) {
                shadowOf(Looper.getMainLooper()).idle();
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> classOf(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
