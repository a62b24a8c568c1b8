package com.renromex.buyuangstudio;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer. The screen binds it (ServiceBinder) to read
 * its state and starts it with the get*Action() intents to control playback, so playback outlives
 * the binding. Every change is broadcast with category DEFAULT for the screen to follow.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener {

    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PLAY = "com.example.musicapp.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.example.musicapp.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.example.musicapp.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.example.musicapp.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.example.musicapp.audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = "com.example.musicapp.extra.TRACK_INDEX";
    private static final String BROADCAST = "com.example.musicapp.broadcast.";
    private static final String EXTRA = "com.example.musicapp.extra.";

    /** Position in ms the next prepared track starts at. It is used once, then reset to 0. */
    public int startPosition;

    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private State state = State.Stopped;
    private MediaPlayer player;
    private boolean prepared;
    // The item the player holds; the playlist's cursor may move away from it.
    private AudioItem playingItem;
    private boolean hasAudioFocus;
    // Set when a transient loss of audio focus paused playback, so it resumes when focus returns.
    private boolean autoResume;

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    /**
     * Handles the control actions. Any other action (such as START, used only to bind) does
     * nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                playMoved();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceType.MANUAL)) {
                playMoved();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        abandonAudioFocus();
        state = State.Stopped;
        if (playlist != null) {
            playlist.playerState = State.Stopped;
        }
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The playlist takes over the player's current state so its rows show it. Playback itself
     * only changes with the next control intent.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    /** Also kept here so the mode survives while no playlist is set. */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Whether playback should resume by itself when audio focus comes back after a transient
     * loss. The service sets it when such a loss pauses the track; callers clear it so that a
     * pause or stop they ask for sticks.
     */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public State getState() {
        return state;
    }

    /** True while a track is preparing, playing or paused. */
    public boolean isActive() {
        return state != State.Stopped;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** True when the current item is a live stream. */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return item != null && item.trackType != null && item.trackType.isLiveStream();
    }

    /**
     * The item in the player while active, otherwise the playlist's current item (null without
     * one).
     */
    public AudioItem getCurrentItem() {
        if (state != State.Stopped && playingItem != null) {
            return playingItem;
        }
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    /** The current item's title (its url when untitled) while active, else the no_track text. */
    public String getNowPlayingText() {
        AudioItem item = isActive() ? getCurrentItem() : null;
        return item != null ? titleOf(item) : getString(R.string.no_track);
    }

    /** The position in ms, or -1 until the track is prepared. */
    public int getPosition() {
        return prepared && player != null ? player.getCurrentPosition() : -1;
    }

    /** The duration in ms, or -1 until the track is prepared or when the player knows none. */
    public int getDuration() {
        return prepared && player != null ? player.getDuration() : -1;
    }

    /**
     * Seeks the prepared track, or makes ms the start position of the track being prepared. Live
     * streams cannot seek.
     */
    public void seekTo(int ms) {
        if (isStreaming()) {
            return;
        }
        if (prepared && player != null) {
            player.seekTo(ms);
        } else {
            startPosition = ms;
        }
        sendBroadcast(broadcastIntent("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", ms));
    }

    /**
     * A valid index becomes the playlist's current index. The track already in the player (or any
     * when no index is given) keeps playing, or resumes when paused; otherwise the current item
     * starts from the beginning.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = playlist.getCurrentItem();
        if (state != State.Stopped && playingItem != null && (index < 0 || playingItem.equals(item))) {
            if (state == State.Paused) {
                resume();
            }
        } else if (item != null) {
            playCurrent();
        }
    }

    /**
     * After next or previous: while active the new current item plays; while stopped only the
     * cursor has moved, and the state goes out again so the screen redraws its rows.
     */
    private void playMoved() {
        if (isActive()) {
            playCurrent();
        } else {
            setState(State.Stopped);
        }
    }

    /**
     * Prepares the playlist's current item in a new player: an asset under the playlist's folder,
     * or a remote file or stream by its url. onPrepared starts it.
     */
    private void playCurrent() {
        releasePlayer();
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        if (item == null) {
            stop();
            return;
        }
        playingItem = item;
        MediaPlayer mp = new MediaPlayer();
        mp.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        mp.setOnPreparedListener(this);
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
        player = mp;
        try {
            if (item.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.url);
                try {
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                mp.setDataSource(item.url);
            }
        } catch (IOException | RuntimeException e) {
            String reason = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            fail("Cannot open " + titleOf(item) + ": " + reason);
            return;
        }
        requestAudioFocus();
        setState(State.Preparing);
        sendBroadcast(broadcastIntent("TRACK_CHANGED"));
        sendBroadcast(broadcastIntent("NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
        mp.prepareAsync();
    }

    /** A pause that arrives while preparing keeps the track paused once it is prepared. */
    private void pause() {
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        } else if (state == State.Preparing) {
            setState(State.Paused);
        }
    }

    private void resume() {
        if (state != State.Paused || player == null) {
            return;
        }
        autoResume = false;
        requestAudioFocus();
        if (prepared) {
            player.start();
            setState(State.Playing);
        } else {
            setState(State.Preparing);
        }
    }

    /**
     * Releases the player and lets the service end once unbound. The now-playing text that
     * follows is the no_track text, which the screen blanks after a stop.
     */
    private void stop() {
        releasePlayer();
        playingItem = null;
        autoResume = false;
        abandonAudioFocus();
        setState(State.Stopped);
        sendBroadcast(broadcastIntent("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
        stopSelf();
    }

    /** The stop goes out first so the screen's stop handling does not blank the message. */
    private void fail(String message) {
        stop();
        sendBroadcast(broadcastIntent("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        prepared = true;
        if (startPosition > 0 && !isStreaming()) {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        if (state == State.Preparing) {
            mp.start();
            setState(State.Playing);
        }
    }

    /** Playlist.next applies the repeat and shuffle rules; false means the list has ended. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        if (playlist != null && playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail(errorText(what, extra));
        }
        return true;
    }

    /**
     * A transient loss (ducking included) pauses and marks the track for auto-resume; focus
     * coming back resumes it unless a caller cleared the mark. A permanent loss just pauses.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                hasAudioFocus = true;
                if (autoResume) {
                    resume();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (state == State.Playing || state == State.Preparing) {
                    pause();
                    autoResume = true;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                autoResume = false;
                pause();
                abandonAudioFocus();
                break;
            default:
                break;
        }
    }

    /** Playback goes ahead even when focus is refused. */
    @SuppressWarnings("deprecation")
    private void requestAudioFocus() {
        if (!hasAudioFocus) {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            hasAudioFocus = audioManager != null && audioManager.requestAudioFocus(this,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
    }

    @SuppressWarnings("deprecation")
    private void abandonAudioFocus() {
        if (hasAudioFocus) {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.abandonAudioFocus(this);
            }
            hasAudioFocus = false;
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    /** Every state change is recorded in the playlist and broadcast by its name. */
    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        sendBroadcast(broadcastIntent("STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name()));
    }

    private static Intent broadcastIntent(String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private static String titleOf(AudioItem item) {
        if (item.title != null && item.title.length() > 0) {
            return item.title;
        }
        return item.url != null ? item.url : "";
    }

    /** Words for MediaPlayer's error codes, with the raw codes kept for reference. */
    private String errorText(int what, int extra) {
        String reason;
        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_IO:
                reason = "network or file error";
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                reason = "malformed media";
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                reason = "unsupported format";
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                reason = "timed out";
                break;
            default:
                reason = what == MediaPlayer.MEDIA_ERROR_SERVER_DIED ? "media server died" : "unknown error";
                break;
        }
        String title = playingItem != null ? titleOf(playingItem) + ": " : "";
        return title + "playback error, " + reason + " (" + what + ", " + extra + ")";
    }
}
