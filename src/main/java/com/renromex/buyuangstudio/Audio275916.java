/*
 * Runs a playlist screen for audio tracks: it shows the tracks in a RecyclerView, drives a bound
 * playback service and a bound cache service, and listens for their broadcasts. The playlist comes
 * either straight from resource arrays or, when expandable, from a playlist manager service that
 * loads, expands and saves it and announces the result by broadcast; the receiver then hands the
 * new playlist to the playback service. The playback service reports state, position, now-playing
 * text and errors back through broadcasts that update the seek bar, the play and pause buttons and
 * the title line. Shuffle and repeat choices persist in a shared preferences file and are read
 * back before each use. Services are bound and receivers registered in onStart and released in
 * onStop, and setting a track as a sound walks through the write-settings screen, the storage
 * permission and then a separate service.
 */
package com.renromex.buyuangstudio;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Audio playlist player screen.
 */
public class Audio275916 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
    private static boolean firstRun = true;
    /**
     * Static, so one resolver is shared by every instance of this screen; isParentReachable
     * returns its answer.
     */
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();
    /**
     * Background color taken from the toolbar swatch in onToolbarSwatchReady and painted onto the
     * music controls bar.
     */
    private int toolbarColor;
    /**
     * Text last shown in the track title line. It is saved and restored with the instance state,
     * and the service receiver compares it with the no_track string to decide whether to blank the
     * title on stop.
     */
    private String statusText;
    /**
     * Playback service, set when playbackConnection connects and cleared in onDestroy. It is null
     * before binding completes, which is why nearly every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache service connection until onStop unbinds it, so onStart binds the cache
     * service again only after a stop.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    /**
     * Each receiver reference is non-null only while registered: onStart registers when it is
     * null, and onStop unregisters and nulls it, so a start after a stop registers afresh and a
     * repeated start does not register twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background reconciliation started on each cache service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the track info dialog, inflated once in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /*package*/ int trackInfoScrollY;
	/*package*/ String trackInfoTitle;
	/*package*/ String trackInfoAlbum;
	/*package*/ String trackInfoArtist;
	/*package*/ String trackInfoYear;
	/*package*/ String trackInfoShoutcast;
	/*package*/ String trackInfoDescription;
	/*package*/ AudioItem pendingTrackInfoItem;
    /*package*/ TrackInfoTask trackInfoTask;
    /*package*/ volatile String lastTrackInfoHtml;
    /**
     * Whether the playlist is expandable, decided in onCreate and kept across recreation; when
     * true, onRestart reloads or re-expands the playlist and onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 starts once both the playlist and the service are ready; refreshAdapter
     * and the playback connection each clear it after acting on it.
     */
    private boolean needsAutoStart;
    /**
     * Set when the activity is being retained across a configuration change and reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh entry of the options menu. It stays null until onCreateOptionsMenu keeps the refresh
     * entry, and is set back to null when the menu removes it; showRefreshAction falls back to
     * refreshProgressPending while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh spinner made before the menu existed.
     * onCreateOptionsMenu applies it, and it survives recreation under the
     * StartProgressWhenActionReady key.
     */
    private boolean refreshProgressPending;
    /**
     * Whether the options menu keeps the refresh entry; onCreate sets it for expandable playlists.
     */
    private boolean needRefreshAction;
    /*package*/ boolean showingTrackInfo;
    /**
     * Playlist shown in the list. It may be swapped for the service's own instance when both
     * describe the same playlist, so that changes made on either side then land on one object.
     */
    private Playlist playlist;
    private CacheBinding cacheBinding;
    /**
     * Looked up again in updateSeekBar and cleared in onStop, so the next start fetches the
     * current view.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cleared in onStop and playTrack; updateSeekBar treats a null here as the cue to pull the
     * now-playing text from the service.
     */
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Position of this class in the activity_000_classes array, or -1 when it is not listed;
     * sharing uses it to look up a fallback activity title.
     */
    int activityIndex = -1;
    /**
     * Pending sound request kept across the permission dialogs and the settings screen: type 1 is
     * ringtone, 2 notification, 3 alarm, and -1 means nothing is pending. The type also serves as
     * the permission request code.
     */
    private int pendingPermissionType = -1;
    /**
     * Track index that goes with pendingPermissionType; both are reset together to -1 once the
     * request is done, refused or cancelled.
     */
    private int pendingPermissionTrack = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so each new message from showToast replaces the text of the last one
     * instead of queuing another toast.
     */
    private Toast toast = null;
    /**
     * Control tint and dimmed tint; applyThemeColors recomputes both at the end of onCreate and
     * again when the toolbar swatch is ready.
     */
    private int accentColor = -536870913;
    private int defaultColor = -536870913;
    /**
     * serviceBound turns true in onServiceConnected; serviceBinding turns true at the bind call,
     * so onStart does not start a second bind while one is pending. onStop resets both after
     * unbinding a bound service.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the track context menu; each gates both its entry in
     * onCreateTrackContextMenu and its handling in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share item is pinned to the toolbar, otherwise onCreateOptionsMenu removes it.
     */
    private boolean shareActionEnabled = true;
    /**
     * Phase of the paused-time blink: the next tick shows the time when true and hides it when
     * false, then flips.
     */
    private boolean blinkVisible = false;

    /**
     * Created when the activity is constructed, on the main thread, so work posted through it,
     * such as showing and removing dialogs, runs there.
     */
    private final Handler handler = new Handler();

    /**
     * Builds share text for a track: the title, then a bracket with whichever of artist, album and
     * year exist, then the URL when the item asks for it to be shared. For title "T", artist "A",
     * album "B" and no year the text is "T (A, B)"; with only album "B" and year "Y" it is "T (B,
     * Y)". With no title the URL alone is used, and with neither the result is empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String title = "";

        if (audioItem != null) {
            title = audioItem.title;
            if (title != null && title.length() > 0) {
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                // Null and empty strings both count as missing.
                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;
                // The bracket is added only if at least one part exists, so a bare title stays as
                // it is.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // URL sharing is applied here only when a title exists; the no-title branch below
                // already uses the URL as the whole text.
                if (audioItem.shouldShareUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.url;
                }
            } else {
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    title = audioItem.url;
                } else {
                    title = "";
                }
            }
        }

        // The assembled text is wrapped in the listening_to format string; with none, the text is
        // empty so that callers fall back to the activity title.
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Sets a sound only once storage can be written. With the permission already granted it calls
     * setAsSound at once and clears the pending values; otherwise it asks for the permission, and
     * onRequestPermissionsResult finishes the job using the pending track. The type, 1 to 3, is
     * also the request code, which is how the result handler knows which sound to set.
     */
    private void requestStoragePermissionAndSet(final int type, final int trackIndex) {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(Audio275916.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, an explanatory dialog comes first
            // and the request is made only on OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio275916.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field rather than the
                                        // parameter; both hold the same type at this point.
                                        ActivityCompat.requestPermissions(Audio275916.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    // Cancel and any other button drop the pending request, so a
                                    // later permission result sets nothing.
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog without a button also drops the pending
                                // request.
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio275916.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission already granted: the type maps straight to a RingtoneManager sound type.
            // A type outside 1 to 3 sets nothing but still clears the pending values.
            switch (type) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Handles the case where the app cannot yet change system settings. On OK it opens the system
     * screen for this package with request code 50; onActivityResult checks the grant and, if the
     * pending values are still set, continues with requestStoragePermissionAndSet. The pending
     * fields carry type and track across that screen.
     */
    private void requestWriteSettingsAndSet(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                // The result arrives in onActivityResult under code 50.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the oldest age in
     * milliseconds the caller accepts. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter makes the receiver expand the playlist from
     * resources instead. Callers pass 86400000, which is 24 hours, or 0.
     */
    private void loadPlaylist(long maxAge) {
        // The same file name is used by savePlaylist and expandPlaylist, so all three work on one
        // saved playlist.
        final String FILENAME = "Audio275916_playlist.json";

        Intent intent = new Intent("com.example.musicapp.Audio275916.PlaylistManager.action.LOAD", null, Audio275916.this, Audio275916_PlaylistManager.class);
        intent.putExtra("com.example.musicapp.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("com.example.musicapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Completion path for a live stream's info fetch. It clears the running task and pending item,
     * then posts to the handler so the dialog work runs on the main thread: the progress dialog
     * (id 3) is removed, the track info fields are filled and the info dialog (id 2) is shown,
     * where onPrepareDialog copies the fields into views.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String eol = System.getProperty("line.separator");
                    // A null result or the shared empty value counts as no stream data: only the
                    // item title is shown, and the stream section stays hidden because its text is
                    // empty.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        if (info.getSongTitle().length() > 0) {
                            // The song title from the stream goes below the item title after a
                            // blank line, so "T" and "S" show as "T", an empty line, then "S".
                            trackInfoTitle = item.title + eol + eol + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline by a non-zero status, then current and
                        // unique listeners, peak, maximum and bitrate, each through its own format
                        // string.
                        trackInfoShoutcast = (info.status != 0? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + eol +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream results carry no artist, album or year, so these are emptied and
                    // onPrepareDialog hides their rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts at the top rather than at a scroll position kept from an
                    // earlier one.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasChangedTrackInfoHtml(item.url);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to both the screen's playlist and the service's playlist, then
     * updates the icon, the preference and an optional toast. In shuffle mode the service copies
     * the screen's shuffle order when it fits, so both follow the same order: a 10-entry order is
     * copied to a 10-track service list, but a 12-track list is reshuffled on its own. Switching
     * to sequential leaves both orders in place and changes only the mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist musicPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (musicPlaylist != null) {
            boolean shufflePlaylistOrderInitialized = false;

            musicPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // The copy is allowed when the service list is null or empty or its size
                    // equals the order's size; the order goes into a new list, so later changes to
                    // one list do not alter the other.
                    if (playlist.shuffleOrder != null
                            && (musicPlaylist.items == null
                            || musicPlaylist.items.size() == 0
                            || playlist.shuffleOrder.size() == musicPlaylist.items.size())) {
                        musicPlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        shufflePlaylistOrderInitialized = true;
                    }
                }
                if (!shufflePlaylistOrderInitialized) {
                    musicPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        // The PLAYLIST_MODE value is the enum name, read back by getSavedShuffleMode; commit
        // writes synchronously before returning.
        SharedPreferences sp = getSharedPreferences("com.example.musicapp.AudioActivity", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu selections pass null and so change the mode silently; the toolbar button passes a
        // message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Tints the shuffle button with the accent color while shuffling; in sequential mode it sets
     * the plain shuffle drawable and the dimmed default color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            switch (mode) {
                case SHUFFLE:
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Picks the repeat drawable, the single-track variant for ONE_TRACK, and tints it with the
     * accent color for either repeating mode and the default color when repeat is off.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the screen's playlist, redraws the icon, stores the
     * enum name under REPEAT_MODE and toasts the message if one is given; menu selections pass
     * null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        /* Save the last repeat mode */
        SharedPreferences sp = getSharedPreferences("com.example.musicapp.AudioActivity", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by its which argument; the
     * cancel listener covers back presses and outside touches.
     */
    private void showPermissionDialog(String message,
        DialogInterface.OnClickListener onClickListener,
        DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Audio275916.this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows one of play and pause. Pause shows only when something is playing and it is this
     * playlist; playback of another playlist still shows play here. The buttons are looked up
     * lazily because they live in the inflated controls layout.
     */
    private void updatePlayControls(boolean isPlaying) {
        boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Negative indices, such as -1 for no position, are ignored.
     */
    @Override
    public void onTrackClick(int trackIndex) {
        if (trackIndex >= 0) {
            playTrack(trackIndex);
        }
    }

    /**
     * Dispatches the control bar buttons. Play hands this playlist to the service and starts the
     * current track, or track 0 without a playlist; pause and stop just forward the service's
     * actions. Previous and next go to the service only when it is playing this playlist;
     * otherwise they move the playlist's own selection and redraw the list. Shuffle toggles and
     * repeat cycles, both starting from the saved preference.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    // Playback begins at the start of the chosen track rather than at a stored
                    // position.
                    audioService.startPosition = 0;
                    // The action string comes from the service instance, and the intent names its
                    // class explicitly so it reaches that service.
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio275916.this, audioService.getClass());
                    intent.putExtra("com.example.musicapp.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.example.musicapp.extra.PLAYER_TYPE", 0);
                    startService(intent);

                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio275916.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio275916.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // With another playlist or none in the service, the move only changes which row is
                // current in this list.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio275916.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio275916.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio275916.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio275916.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to
                // OFF, each with its own toast.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * True only when the service and playlist both exist and isSameAs matches the service's
     * playlist; control routing, the service receiver and the seek bar all depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. A fresh expander
     * playlist with the saved modes is published as the manager's current playlist, and the EXPAND
     * intent carries the ids of the file, title, description and type arrays plus the file name to
     * save into. The refresh spinner starts here and is hidden on PLAYLIST_EXPANDED or on an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.example.musicapp.Audio275916.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio275916_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio275916.this);
        expander.rootPath = "Audio275916/playlist_760015_675887_275916";
        expander.orderType = Playlist.OrderType.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.playlistName = getClass().getName();
        // The expander settings are published through the manager's static current playlist, not
        // through the intent, which carries only resource ids and names.
        Audio275916_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.example.musicapp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio275916_track_files);
        intent.putExtra("com.example.musicapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio275916_track_titles);
        intent.putExtra("com.example.musicapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio275916_track_descriptions);
        intent.putExtra("com.example.musicapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio275916_track_types);
        intent.putExtra("com.example.musicapp.PlaylistManager.extra.FILENAME", "Audio275916_playlist.json");
        intent.putExtra("com.example.musicapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio275916_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.canReachParent(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A background of -1 means no swatch color, so the controls bar keeps its layout background;
     * the control color is passed on in any case, and -1 there makes applyThemeColors derive its
     * own.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int controlColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null)
            {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(controlColor);
    }

    /**
     * Computes the two tints and applies them. With -1 the accent becomes the contrast color of
     * the toolbar theme's background, or stays unchanged when no toolbar theme is set; otherwise
     * the given color is used. The default tint is the accent dimmed against that background.
     * Play, pause, previous, next, both time labels and the title get the accent; shuffle and
     * repeat get their mode-dependent tint from the saved preferences.
     */
    private void applyThemeColors(int newColor) {
        if (newColor == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                accentColor = ThemeUtils.getContrastColor(ThemeUtils.getBackgroundColor(this, toolbarThemeId));
            }
        } else {
            accentColor = newColor;
        }

        // The default tint starts equal to the accent so it still has a value when no toolbar
        // theme id exists.
        defaultColor = accentColor;
        int toolbarThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            defaultColor = ThemeUtils.getDimmedColor(ThemeUtils.getBackgroundColor(this, toolbarThemeId), accentColor);
        }

        /* Update the individual controls */
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(accentColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        updateShuffleIcon(getSavedShuffleMode());
        updateRepeatIcon(getSavedRepeatMode());
        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(accentColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Checks each precondition for a sound change and reports each failure by toast: storage must
     * be mounted, the playlist and the item at the index must exist, live streams are refused, and
     * ringtones are refused on devices without a phone. When all pass, SetRingtoneService receives
     * the item, the playlist folder and the sound type, and reports back through the broadcasts
     * SetRingtoneReceiver listens for.
     */
    private void setAsSound(int index, int soundType) {
        // Only MEDIA_MOUNTED counts; a read-only mount is refused.
        boolean isExternalStorageWritable =
                Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (isExternalStorageWritable) {
            if (playlist != null) {
                // An out-of-range index gives a null item and the could-not-get-item toast instead
                // of an exception.
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(Audio275916.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio275916.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio275916.this, SetRingtoneService.class);
                        intent.putExtra("com.example.musicapp.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.example.musicapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.example.musicapp.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio275916.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio275916.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio275916.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Creates the two managed dialogs; the activity calls this once per id until removeDialog
     * drops it, and calls onPrepareDialog before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 3: /* progress while getting track info */
            {
                // Indeterminate spinner shown while track info is fetched. Cancelling it cancels
                // the running task and removes the dialog, so the next showDialog(3) builds it
                // anew and onPrepareDialog starts a new fetch.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            case 2: /* track info */
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated once and kept in trackInfoView so onPrepareDialog can refill the same
                // views each time the dialog is shown.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                // Clearing the flag on OK and on cancel keeps a closed dialog from
                                // being filled or restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * True when the URL is non-null and differs from lastTrackInfoHtml; a null URL always gives
     * false, so a live stream without a URL shows its info without a fetch.
     */
    private boolean hasChangedTrackInfoHtml(String newUrl) {
        return newUrl != null && !newUrl.equals(lastTrackInfoHtml);
    }

    /**
     * Sets up the screen in a fixed order: inflate the controls and wire the buttons, prepare the
     * list, find this screen's activity index, restore saved state, then obtain the playlist,
     * either from the manager service or directly from resource arrays. It ends with volume
     * routing, the content ad, the current rotation and the initial colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio275916_activity_title);

        // The stub id R.id.music_controls is also the id onToolbarSwatchReady looks up after
        // inflation. NO_ID as the inflated id keeps the id declared by the inflated layout.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            View view = controls.inflate();
            if (view == null) {
                controls.setVisibility(View.GONE);
            }
        }
        // Each control button routes to onClick; buttons missing from the layout are skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, which lets RecyclerView skip a full
        // relayout when items change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Finds this class in the activity list by full name: with package "p" and entry "X", the
        // name "p.X" is compared with getClass().getName(). If nothing matches, the loop ends with
        // i equal to the array length, which is turned into -1.
        if (activityIndex == -1) {
            int i = -1;
            String currentClassName = getClass().getName();
            String packagePrefix = getPackageName() + ".";
            String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
            int numActivityClasses = activityClasses.length;
            for (i = 0; i < numActivityClasses; i++) {
                String activityClassName = packagePrefix + activityClasses[i];
                if (currentClassName.equals(activityClassName)) {
                    break;
                }
            }
            if (i >= numActivityClasses) {
                i = -1;
            }
            activityIndex = i;
        }

        // Becomes true when a track info fetch was running at save time; the restored pending item
        // lets onPrepareDialog fetch again when the progress dialog is shown.
        boolean fetchNewHtml = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            fetchNewHtml = pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title line is restored from the saved text before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsAutoStart = false;
        // If the manager is not already loading, an expandable playlist is requested from the
        // saved file, accepting one up to a day old unless a track info fetch or dialog is being
        // restored, in which case 0 is passed.
        if (!Audio275916_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!fetchNewHtml && !showingTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the saved modes and this class's name as the playlist name, and shown at
                // once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.rootPath = "Audio275916/playlist_760015_675887_275916";
                expander.expanderState = Playlist.PlaylistExpander.ExpanderState.NOT_EXPANDABLE;
                Resources res = getResources();
                expander.setTracks(
                        res.getStringArray(R.array.Audio275916_track_files),
                        res.getStringArray(R.array.Audio275916_track_titles),
                        res.getStringArray(R.array.Audio275916_track_descriptions),
                        res.getStringArray(R.array.Audio275916_track_types));
                expander.orderType = Playlist.OrderType.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.playlistName = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) { /* Don't know if playlist has expandable tracks */
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            // A load started earlier is still running, and its result arrives at the receiver
            // registered in onStart; the spinner is shown only while the manager is expanding.
            if (Audio275916_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showContentAd(Audio275916.this,
            adLayout);

        // The rotation at creation is kept in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Initial tint before any toolbar swatch arrives; onToolbarSwatchReady applies the colors
        // again once it does.
        applyThemeColors(-1);
    }

    /**
     * Inflates the options menu. The share item is pinned to the toolbar with its own icon or
     * removed. The refresh item is kept only when needRefreshAction is set, and a spinner
     * requested before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        boolean result = true;

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    /* Provide handling for context menu */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        // Builds the long-press menu for a track. Each entry uses the action as its group id and
        // the track index as its item id, which is how onContextItemSelected recovers both. An
        // invalid index gives an empty menu, and the ringtone entry also needs a phone.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 is track info; groups 1 to 4 below are ringtone, notification, alarm and
                // share.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles the options menu. Repeat items act only with a playlist; shuffle items act in any
     * case but leave hasOption false; the other matched ids return true. Unmatched ids, and items
     * that did nothing, also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean hasOption = false;

        /* Handle item selection */
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    hasOption = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    hasOption = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    hasOption = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Only a toast is shown; no jump to a track happens.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                hasOption = true;
                break;
            // The list position and player state are saved before the playlist is rebuilt, so
            // refreshAdapter can scroll back afterwards.
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                hasOption = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio275916.this, audioService.getClass());
                    startService(intent);
                }
                hasOption = true;
                break;
            // Share text prefers the service's now-playing text while the service is active,
            // skipping the no_track placeholder, and appends the current item's URL when it should
            // be shared. Without an active service it uses the playlist's current item, and when
            // all of that yields nothing the text is listening_to with the activity title.
            // Now-playing "T" and URL "u" give the listening_to text for "T", a space, then "u".
            case R.id.share:
                String title = "";
                String baseText = "";
                if (audioService != null && audioService.isActive()) {
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        baseText = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.shouldShareUrl()) {
                        if (baseText.length() > 0) { /* There is already a title or description */
                            baseText += " ";
                        }
                        baseText += item2.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    baseText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (baseText.length() == 0) {
                    String activityTitle = ActivityNames.getActivityTitle(this, activityIndex);
                    baseText = getString(R.string.listening_to, activityTitle);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, baseText);
                startActivity(intent);
                hasOption = true;
                break;
        }
        return hasOption || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the first fully visible row, 0 when no row is fully visible, in this activity's own
     * preferences, plus the playlist's player state name and current track. refreshAdapter reads
     * listIndex back to restore the scroll.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }
            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor ed = sp.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstVisibleIndex);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the shared preferences file, defaulting to OFF's name, so a fresh
     * install starts with repeat off. The stored name must match a RepeatMode constant, since
     * valueOf throws IllegalArgumentException for any other string. The fallbacks below apply only
     * when no preferences object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences sp = getSharedPreferences("com.example.musicapp.AudioActivity", Context.MODE_PRIVATE);
        if (sp != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same pattern for PLAYLIST_MODE, defaulting to SEQUENTIAL; the toolbar button, the menu
     * checks, the icons and newly loaded playlists all read the shuffle mode through here.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences sp = getSharedPreferences("com.example.musicapp.AudioActivity", Context.MODE_PRIVATE);
        if (sp != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Before each display of the menu, checks the shuffle and repeat radio items that match the
     * saved modes, so the checks follow changes made with the toolbar buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                MenuItem menuItem = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = submenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Settings.System.canWrite exists from API 23; on earlier versions the right is granted at
     * install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return Settings.System.canWrite(Audio275916.this);
        } else {
            return true;
        }
    }

    /**
     * A missing telephony service counts as having a phone; only PHONE_TYPE_NONE counts as none.
     * The ringtone option is hidden and refused on that answer.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyService == null || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsAndSet. With the
     * right now granted and a request still pending, the storage step follows; without the right
     * the pending request is dropped. Every result also reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestStoragePermissionAndSet(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs the long-press action chosen for a track: the item id is the track index and the group
     * id is the action. Ids of -1 and unknown groups go to the superclass; each known group
     * returns true even when its guards stop it from doing anything. Sound groups 1 to 3 pass the
     * write-settings check first, then the storage permission.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean hasOption = false;

        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case 1: /* ringtone */
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(1, trackIndex);
                        } else {
                            requestWriteSettingsAndSet(1, trackIndex);
                        }
                    }
                    break;
                case 2: /* notification sound */
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(2, trackIndex);
                        } else {
                            requestWriteSettingsAndSet(2, trackIndex);
                        }
                    }
                    break;
                case 3: /* alarm sound */
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(3, trackIndex);
                        } else {
                            requestWriteSettingsAndSet(3, trackIndex);
                        }
                    }
                    break;
                // Share builds text for the chosen track only, falling back to listening_to with
                // the activity title when the track yields no text.
                case 4: /* share */
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem itemToShare = playlist.getItem(trackIndex);
                            if (itemToShare != null) {
                                String baseText = buildNowPlayingText(itemToShare);
                                if (baseText.length() == 0) {
                                    String activityTitle = ActivityNames.getActivityTitle(this, activityIndex);
                                    baseText = getString(R.string.listening_to, activityTitle);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, baseText);
                            } else {
                                Toast.makeText(Audio275916.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio275916.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Only the progress dialog is shown here; onPrepareDialog sees the pending item
                // and starts the fetch.
                case 6: /* track info */
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null) {
                            pendingTrackInfoItem = item2;
                            showDialog(3);
                        }
                    }
                    break;
                // Remote, non-live items only. A bound cache service downloads directly; otherwise
                // a DOWNLOAD intent goes to the cache service, with autoplay true here and false
                // in group 12.
                case 11: /* download the whole file and play it */
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null) {
                            boolean isLiveStream = item2.trackType.isLiveStream();
                            if (item2.isRemote() && !isLiveStream) {
                                if (cacheService != null) {
                                    cacheService.download(item2.url, false, true);
                                } else {
                                    Intent intent = new Intent("com.renromex.buyuangstudio.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.renromex.buyuangstudio.extra.FROM_URI", item2.url);
                                    intent.putExtra("com.renromex.buyuangstudio.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 12: /* download without playing */
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null) {
                            boolean isLiveStream = item2.trackType.isLiveStream();
                            if (item2.isRemote() && !isLiveStream) {
                                if (cacheService != null) {
                                    cacheService.download(item2.url, false, false);
                                } else {
                                    Intent intent = new Intent("com.renromex.buyuangstudio.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.renromex.buyuangstudio.extra.FROM_URI", item2.url);
                                    intent.putExtra("com.renromex.buyuangstudio.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // A cancel is sent to the downloader only for an item the cache reports as
                // DOWNLOADING, and it goes out through the cache service's context.
                case 13: /* cancel a running download */
                    if (playlist != null && cacheService != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null) {
                            String uri = item2.url;
                            if (cacheService.cache != null && uri != null && uri.length() > 0) {
                                CacheItem.Status status = cacheService.cache.getStatus(uri);
                                if (status != CacheItem.Status.QUEUED && status == CacheItem.Status.DOWNLOADING) {
                                    Intent intent = new Intent("com.renromex.buyuangstudio.FileDownloader.action.CANCEL",
                                            null,
                                            cacheService.getApplicationContext(),
                                            FileDownloader.class);
                                    intent.putExtra("com.renromex.buyuangstudio.extra.FROM_URI", uri);
                                    cacheService.startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both start the chosen track.
                case 14:
                {
                    playTrack(trackIndex);
                    break;
                }
                case 15:
                {
                    playTrack(trackIndex);
                    break;
                }
                // Acts only on the track the service is currently on in this playlist; the start
                // position is zeroed and auto-resume turned off before the pause is sent.
                case 16: /* pause the current track */
                {
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean isCurrentTrack = isPlayingThisPlaylist && playlist.isCurrentIndex(trackIndex);
                        if (isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, Audio275916.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17: /* stop the current track */
                {
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean isCurrentTrack = isPlayingThisPlaylist && playlist.isCurrentIndex(trackIndex);
                        if (isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, Audio275916.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // For the current track the service seeks to 0 and the cached position is reset
                // too; for any other track only the cached position is reset, which needs the
                // cache service. The list redraws when something was reset.
                case 18: /* reset the playback position */
                {
                    boolean didReset = false;
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean isCurrentTrack = isPlayingThisPlaylist && playlist.isCurrentIndex(trackIndex);
                        if (isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPlaybackPosition(playlist.getCacheEntry(trackIndex), 0);
                            }
                            didReset = true;
                        } else if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getCacheEntry(trackIndex), 0);
                            didReset = true;
                        }
                        if (didReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached copy through the bound service or, without one, through a
                // DELETE intent.
                case 19: /* delete the cached file */
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(item2.url);
                            } else {
                                Intent intent = new Intent("com.renromex.buyuangstudio.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.renromex.buyuangstudio.extra.FROM_URI", item2.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            hasOption = true;
        } else {
            hasOption = super.onContextItemSelected(item);
        }

        return hasOption;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * On return to the screen, an expandable playlist is refreshed according to the manager's
     * state: EXPANDED runs the expansion again, SAVED reloads the file with the one-day limit, and
     * other states do nothing. AdManager hears of the restart only for expandable playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistState state = Audio275916_PlaylistManager.getStatus(this);
            if (state == PlaylistState.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistState.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds both services and registers the three receivers, each only when not already done, then
     * refreshes the seek bar. The seek bar stays disabled until the playback service connects and
     * calls updateSeekBar again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action and player type 0 travel in the bind intent; serviceBinding blocks
            // a second bind until a bound connection is released in onStop.
            Intent intent = new Intent("com.example.musicapp.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.example.musicapp.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.musicapp.broadcast.STATE_CHANGED");
            filter.addAction("com.example.musicapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.musicapp.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.musicapp.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.musicapp.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter, so broadcasts that carry that category
            // still match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.musicapp.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.musicapp.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.musicapp.Audio275916.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.musicapp.Audio275916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.musicapp.Audio275916.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.musicapp.Audio275916.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.musicapp.Audio275916.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause, so it survives leaving the screen by any
        // route.
        savePlaybackPosition();
        retainingInstance = false;
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving, cancels
     * the cache sync, unbinds both services, unregisters the receivers, drops the cached view
     * references and hides the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio275916_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Swaps the refresh item for the progress layout; with no menu item yet the request is only
     * remembered, and onCreateOptionsMenu applies it.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshProgressPending = false;
    }

    /**
     * Request codes 1 to 3 are the pending sound types from requestStoragePermissionAndSet, and a
     * grant sets that sound for pendingPermissionTrack. A denial or an empty result sets nothing,
     * and the pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /* Hands the service's playlist state over to a newly loaded playlist */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Compares the screen's current playlist with the service's, field by field unless they
        // are the same object. If they match, the new playlist only takes the player state. If
        // not, it is handed over only when isSameAs matches the service's playlist; otherwise the
        // method returns and the service keeps its own. Unless that early return happens, the
        // service ends up holding newPlaylist with start position 0.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareCompare();
                Playlist current = playlist;
                boolean unchanged;
                if (current == servicePlaylist) {
                    unchanged = true;
                } else if (current != null) {
                    unchanged = ObjectUtils.equal(servicePlaylist.name, current.name)
                            && ObjectUtils.equal(servicePlaylist.title, current.title)
                            && ObjectUtils.equal(servicePlaylist.sourceType, current.sourceType)
                            && ObjectUtils.equal(servicePlaylist.folder, current.folder)
                            && ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                            && ObjectUtils.equal(servicePlaylist.expandState, current.expandState)
                            && ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                            && ObjectUtils.equal(servicePlaylist.trackIndex, current.trackIndex)
                            && ObjectUtils.equal(servicePlaylist.items, current.items)
                            && ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder);
                } else {
                    unchanged = false;
                }
                if (!unchanged) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Recovers the current index: the service's index is kept when its item is the
                    // item now playing; otherwise the new list is searched for an equal item, then
                    // for a URL equal when case is ignored. Playing "x.MP3" with "x.mp3" at
                    // position 4 of the new list gives 4. Without any match the index stays -1 and
                    // the new playlist keeps its own current index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null && newPlaylist.items != null) {
                            int size = newPlaylist.items.size();
                            for (int n = 0; n < size; n++) {
                                if (currentItem.equals(newPlaylist.items.get(n))) {
                                    index = n;
                                    break;
                                }
                            }
                            if (index == -1 && currentItem.url != null) {
                                for (int n = 0; n < size; n++) {
                                    if (currentItem.url.equalsIgnoreCase(newPlaylist.items.get(n).url)) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's current player state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Cancels the pending blink tick and forces the time label visible, so a stop never leaves it
     * hidden mid-blink. Nothing happens before the label has been looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.handler.removeCallbacks(blinkTimer.tick);
            blinkTimer.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posts the first tick after the timer's interval; the running flag keeps a second call from
     * posting a duplicate.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            if (!blinkTimer.running) {
                blinkTimer.handler.postDelayed(blinkTimer.tick, blinkTimer.interval);
                blinkTimer.running = true;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Listens for the playback service's broadcasts but acts only while the service is playing
     * this playlist, so another playlist's playback never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.example.musicapp.broadcast.STATE_CHANGED".equals(action)) {
                    // Stopped zeroes the bar and time and blanks the title unless it already shows
                    // no_track; Preparing shows the now-playing text; Playing restarts the
                    // progress updates; Paused starts blinking the time. After any state change
                    // the list redraws when an adapter exists.
                    AudioService.State state = AudioService.State.valueOf(intent.getStringExtra("com.example.musicapp.extra.STATE"));
                    switch (state) {
                        case Stopped:
                            // The bar may have been cleared in onStop, so it is looked up again.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayControls(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                /* Clear the track title but keep waiting for the now playing message */
                                setTrackTitle("");
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayControls(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayControls(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayControls(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.example.musicapp.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates apply only when the seek bar is already known.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.example.musicapp.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.example.musicapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.example.musicapp.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track; a real text arriving while the service is
                    // stopped is blanked unless the title already shows no_track.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.example.musicapp.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.example.musicapp.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a missing message leaves the title as
                    // it was.
                    String errorMessage = intent.getStringExtra("com.example.musicapp.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache records with storage and playback off the main thread once the cache
     * service connects. For each track it clears the downloaded flag when the file is gone or
     * storage is unavailable, starts queued remote downloads on a free connection, resets stale
     * PLAYING or STREAMING entries to STOPPED, and copies the service's state onto the current
     * track. It returns whether anything changed, and onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; the task reads the activity's playlist and
         * services through it.
         */
        Audio275916 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null) {
                if (activity.cacheService != null) {
                    String state = Environment.getExternalStorageState();
                    // A read-only mount still allows checking whether cached files exist.
                    boolean extStorageAvailable = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                    boolean isOnFreeConnection = NetworkChecker.isOnWifi();
                    if (activity.audioService != null) {
                        boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                        // When the service is on another playlist, a placeholder item stands in
                        // for the current one, and isPlayingThisPlaylist being false keeps every
                        // track out of the current-track steps.
                        AudioItem currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty(); /* empty */
                        // isCancelled is checked before each track, so onStop's cancel stops the
                        // loop between items.
                        for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                String uri = item.url;
                                // URLs are compared after normalizing and with case ignored.
                                boolean isCurrentTrack = currentItem != null && item.url != null && currentItem.url != null &&
                                        AudioItem.normalizeUrl(item.url).equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.url));
                                if (activity.cacheService.containsItem(uri)) {
                                    CacheItem cacheItem = activity.cacheService.getItem(uri);
                                    if (cacheItem.downloaded) {
                                        boolean isDownloaded = extStorageAvailable && activity.cacheService != null && uri != null && uri.length() > 0 && new File(activity.cacheService.getFilePath(uri)).exists();
                                        if (!isDownloaded) {
                                            activity.cacheService.setDownloaded(uri, false);
                                            changed = true;
                                        }
                                    }
                                    CacheItem.Status status = cacheItem.status;
                                    // Queued entries start downloading only while
                                    // NetworkChecker.isOnWifi reports true, and only for remote,
                                    // non-live items, without autoplay.
                                    if (isOnFreeConnection && status == CacheItem.Status.QUEUED) {
                                        boolean shouldDownload = item.isRemote() && !item.trackType.isLiveStream();
                                        if (shouldDownload) {
                                            activity.cacheService.download(item.url, false, false);
                                        }
                                    } else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                        // An entry left as PLAYING or STREAMING for a track that
                                        // is no longer current is reset to STOPPED.
                                        if (!isPlayingThisPlaylist || !isCurrentTrack) {
                                            activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                                // The current track's entry follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused; other states leave
                                // it unchanged.
                                if (isPlayingThisPlaylist && isCurrentTrack) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                            changed = true;
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                            changed = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    } else {
                        // Without a playback service only the downloaded flags are checked.
                        for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                String uri = item.url;
                                if (activity.cacheService.containsItem(uri)) {
                                    CacheItem cacheItem = activity.cacheService.getItem(uri);
                                    if (cacheItem.downloaded) {
                                        boolean isDownloaded = extStorageAvailable && activity.cacheService != null && uri != null && uri.length() > 0 && new File(activity.cacheService.getFilePath(uri)).exists();
                                        if (!isDownloaded) {
                                            activity.cacheService.setDownloaded(uri, false);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a boxed boolean on every path, so the cast and unboxing hold.
            // A cancelled task or an unchanged cache skips the redraw.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager. A loaded or expanded playlist replaces the screen's
     * playlist, takes the saved modes, is synced with the service and shown; a not-loaded result
     * starts an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.musicapp.Audio275916.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when a service exists and either
                // holds no playlist or holds one that isSameAs the previous screen playlist, so
                // the service moves to the new list only when it was following this screen.
                boolean isActivePlaylist = !(audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio275916_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // After a load the playlist is written back to the file through savePlaylist.
                    savePlaylist();
                    if (isActivePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // The time blink restarts when the reloaded playlist is paused in the service.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.example.musicapp.Audio275916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.example.musicapp.Audio275916.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isActivePlaylist = !(audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio275916_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    if (isActivePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner started by expandPlaylist is hidden whether or not a playlist
                // arrived.
                hideRefreshAction();
            } else if ("com.example.musicapp.Audio275916.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.example.musicapp.Audio275916.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorString = intent.getStringExtra("com.example.musicapp.PlaylistManager.extra.STATUS");
                if (errorString != null) {
                    // The status extra is a PlaylistState name; only ERROR_EXPANDING changes
                    // anything here.
                    PlaylistState errorState = PlaylistState.valueOf(errorString);
                    switch (errorState) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.musicapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.example.musicapp.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Stores the playback service when bound and aligns playlists: an empty service receives this
     * screen's playlist, and a service holding the same playlist has its instance adopted, with
     * the adapter switched to it. In both cases the start position is zeroed and auto-resume
     * turned off. A pending autostart then plays track 0, and the icons are redrawn.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            updateSeekBar();
            // A service already paused when the screen binds starts the time blink at once.
            if (audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist musicPlaylist = audioService.getPlaylist();
                if (musicPlaylist == null || musicPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.isSameAs(musicPlaylist)) {
                        // Adopting the service's object makes later identity checks and changes
                        // refer to a single playlist.
                        playlist = musicPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(musicPlaylist);
                        }
                    }
                }
                if (needsAutoStart) {
                    playTrack(0);
                    needsAutoStart = false;
                }
            }

            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Each screen has its own cache file. If the service already holds a different file, that file
     * is saved and a switch to this one is scheduled through queuedLoadName. If it holds this
     * file, any scheduled switch is cleared. With no file loaded, this screen's file is loaded
     * directly.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheServiceBound = true;
            String cacheFileName = "Audio275916_cache.dat";
            if (cacheFileName.length() > 0) {
                if (cacheService.loadedName != null && cacheService.loadedName.length() != 0) {
                    if (!cacheFileName.equals(cacheService.loadedName)) {
                        cacheService.queuedLoadName = cacheFileName;
                        cacheService.saveCache(cacheService.loadedName);
                    } else {
                        cacheService.queuedLoadName = "";
                    }
                } else {
                    cacheService.loadCache(cacheFileName);
                }
            }
            // A new sync task starts on every connection; onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio275916.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible; with blinkVisible
     * false the first tick hides it and the next shows it. Scheduling lives in BlinkTimer, driven
     * by startBlinking and stopBlinking.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time label to the service's position and reposts itself every 1000 ms
     * while the service is playing; once playback stops it stops reposting until updateSeekBar
     * schedules it again. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Starts a track in the service. The index is set on the screen's playlist and the item read
     * from the adapter's playlist; nothing is sent unless both the item and the service exist. The
     * service gets this playlist, start position 0 and no auto-resume, then a play intent with the
     * index. Clearing titleView makes the next updateSeekBar pull the title from the service, and
     * an unbound service is bound with the same intent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio275916.this, audioService.getClass());
            intent.putExtra("com.example.musicapp.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers pass only ringtone, notification or alarm.
     */
    private String getSoundTypeName(int soundType) {
        String message = null;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                message = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                message = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                message = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return message;
    }

    /**
     * The label is found lazily and cached; stopBlinking acts only once it is set.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved and compared
     * later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Refreshes the seek bar from the service. It is enabled only while the service is playing
     * this playlist; then, if the service is active, the maximum becomes the duration, position
     * and total time are shown with -1 read as 0:00, and progress updates are scheduled while
     * playing. A user drag seeks only when the service is still on this playlist, but the time
     * label follows the drag in any case. The play and pause buttons are updated last.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean isPlayingThisPlaylist = audioService != null &&
                    isPlayingThisPlaylist();
            if (isPlayingThisPlaylist) {
                seekBar.setEnabled(true);
                boolean active = audioService.isActive();
                if (active) {
                    // The bar's range is the duration in the units the service reports positions
                    // in, so a progress value passes straight to seekTo.
                    final int max = audioService.getDuration();
                    seekBar.setMax(max);
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
                            if (isPlayingThisPlaylist) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                boolean isPlaying = audioService.isPlaying();
                updatePlayControls(isPlaying);
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes the playlist as the manager's current one, then asks the manager to save it under
     * the file name loadPlaylist reads.
     */
    private void savePlaylist() {
        final String FILENAME = "Audio275916_playlist.json";

        Intent intent = new Intent("com.example.musicapp.Audio275916.PlaylistManager.action.SAVE", null, Audio275916.this, Audio275916_PlaylistManager.class);
        intent.putExtra("com.example.musicapp.PlaylistManager.extra.FILENAME", FILENAME);
        Audio275916_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Writes the keys onCreate reads back. The dialog scroll position is captured only while the
     * track info dialog is showing; otherwise the last value is saved as it is. The pending item
     * is stored only while a fetch is running, which for an expandable playlist makes onCreate ask
     * for it with age 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastTrackInfoHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        // A running track info task is cancelled, and the pending item and service reference are
        // dropped.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Fills a managed dialog before it shows. For the info dialog each section, from title through
     * artist, album, year and stream status to description, appears only when its text is
     * non-empty, and the title falls back to track_has_no_title. For the progress dialog it starts
     * the fetch that matches the pending track's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				// Heading, divider and text of each section are shown or hidden together; missing
				// views are skipped.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The saved scroll is applied in a post so it runs after layout; it is
						// restored only when a description section exists.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
        } else if (id == 3) {
			// Live streams fetch stream info only when the URL differs from lastTrackInfoHtml,
			// otherwise the dialog shows with empty stream data. Files and assets read album,
			// artist and year through FileInfoCallback, which replaces the progress dialog with
			// the info dialog.
			final AudioItem trackItem = pendingTrackInfoItem;
            if (trackItem != null) {
                boolean isLiveStream = trackItem.trackType.isLiveStream();
                if (isLiveStream) {
                    boolean hasChanged = hasChangedTrackInfoHtml(trackItem.url);
                    if (hasChanged) {
                        pendingTrackInfoItem = trackItem;
                        StreamInfoCallback callback = new StreamInfoCallback() {
                            @Override
                            public void done(ShoutcastInfo info) {
                                showTrackInfo(trackItem, info);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(trackItem.url);
                    } else {
                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = trackItem;
                    final FileInfoCallback callback = new FileInfoCallback() {
                        @Override
                        public void done(String trackAlbum, String trackArtist, String trackYear) {
                            // Same steps as showTrackInfo, but with file tags instead of stream
                            // data; missing tags become empty strings so their rows are hidden.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                            trackInfoTitle = trackItem.title;
                            trackInfoShoutcast = "";
                            trackInfoArtist = (trackArtist != null ? trackArtist : "");
                            trackInfoAlbum = (trackAlbum != null ? trackAlbum : "");
                            trackInfoYear = (trackYear != null ? trackYear : "");
                            trackInfoDescription = trackItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    // Asset paths are prefixed with the playlist folder. For example, folder "f"
                    // and url "a.mp3" give "f/a.mp3". An empty or null folder leaves the URL as it
                    // is. A fetch restored with the screen comes before the playlist has loaded, so
                    // the screen's own asset folder stands in for it then.
                    if (trackItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
							String uri = trackItem.url;
							String subfolder = playlist != null ? playlist.folder : "Audio275916/playlist_760015_675887_275916";
							if (subfolder != null && !"".equals(subfolder)) {
								uri = subfolder + "/" + uri;
							}
                            // An asset that cannot be opened drops the fetch and removes the
                            // progress dialog, so no info dialog follows.
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                // The removal is posted so it runs after the current showDialog
                                // call has finished.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        // Tracks that are not assets are read from their URL.
                        FileInfoTask task = new FileInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(trackItem.url);
                    }
                }
            } else if (handler != null) {
                // With no pending item, the progress dialog is closed again straight away.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Shows the current playlist in the list, creating the adapter the first time with this
     * activity as both click and menu listener and otherwise swapping its playlist. It scrolls
     * back to the saved listIndex and, with autostart pending and a service present, plays track 0
     * if the service is stopped or paused on another playlist; the flag is then cleared.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(Audio275916.this,
                        this,
                        this,
                        playlist));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                int firstVisibleIndex = sp.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisibleIndex);
                }
            }
            if (needsAutoStart && playlist != null && audioService != null) {
                boolean isActivePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist)) {
                    playTrack(0);
                }
                needsAutoStart = false;
            }
        }
    }
}
