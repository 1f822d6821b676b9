/*
 * Runs one MediaPlayer at a time for the current track of the held playlist. onStartCommand maps
 * actions to play, pause, stop, previous and next. A PLAY that names another playlist fires that
 * playlist's load PendingIntent and waits; the loaded playlist comes back through the static
 * onPlaylistLoaded or onPlaylistExpanded, which post it to the main thread and hand it to the live
 * instance. play builds and prepares a fresh player, onPrepared starts it, and onCompletion moves
 * on through the playlist. Every state change goes through setState, and methods that touch the
 * player first check for Playing or Paused.
 */
package com.lorroto.suara.knalpot.motor;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist handed over with setPlaylist on the music stream. Commands arrive as start
 * intents (see the get...Action methods); every change is told to the screens through local
 * broadcasts. Positions and durations are in milliseconds, -1 when unknown.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from prepareAsync until onPrepared; the constant's name() is what goes out
     * in the STATE extra.
     */
    public enum PlaybackState { Playing, Paused, Stopped, Preparing }

    /**
     * Prefixes for the command actions, the broadcast actions and the extra keys; for example, the
     * play action is the first prefix plus PLAY, and the state extra is the third prefix plus
     * STATE.
     */
    private static final String ACTION = "com.lorroto.suara.knalpot.motor.audio.action.";
    private static final String BROADCAST = "com.lorroto.suara.knalpot.motor.broadcast.";
    private static final String EXTRA = "com.lorroto.suara.knalpot.motor.extra.";

    /** The running service, told of playlists that the playlist managers load. */
    private static AudioService instance;

    /**
     * Track to play once the playlist that a PLAY intent named is loaded; it waits only while
     * playWhenReady is set.
     */
    public int startIndex = 0;
    /**
     * Set together with pendingPlaylistId when a load is started, and cleared when the playlist
     * starts or the load intent turns out to be canceled.
     */
    private boolean playWhenReady = false;
    private String pendingPlaylistId;

    /**
     * Also receives the playback state from setState and holds the repeat and shuffle modes that
     * the getters read.
     */
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Null after releasePlayer; every new track gets a new instance.
     */
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private LocalBroadcastManager broadcaster;

    /** The playlist managers call these two from their worker threads. */
    public static void onPlaylistLoaded(Playlist playlist) {
        deliver(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        deliver(playlist);
    }

    /**
     * Posting to the main looper runs playlistArrived on the thread where onStartCommand runs.
     * instance is read when the post runs, so a playlist that arrives after onDestroy is dropped.
     */
    private static void deliver(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.playlistArrived(playlist);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        // A newer service may already have replaced instance, and that one must stay registered.
        if (instance == this) {
            instance = null;
        }
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // For a null intent no action matches, so nothing happens.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // Without a TRACK_INDEX extra, the held playlist's current index is used, or 0 when no
            // playlist is held.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
            // A PLAY without a playlist id, or with the id of the held playlist, plays within the
            // held playlist.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another playlist: load it, and play once onPlaylistLoaded hands it over.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                // Without a load intent, a PLAY for another playlist has no effect.
                if (loadIntent != null) {
                    pendingPlaylistId = playlistId;
                    startIndex = index;
                    setPlayWhenReady(true);
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // pendingPlaylistId is left set, but with the flag cleared playlistArrived
                        // ignores any arrival.
                        setPlayWhenReady(false);
                    }
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // A pause while Preparing or Stopped is ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            // Plays only when previous() reports true; otherwise the current track keeps going.
            if (playlist != null && playlist.previous()) {
                play(playlist.currentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.currentIndex());
            }
        }
        // The system does not restart the service on its own after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Starts the pending track once its playlist arrives. A playlist without that track leaves the
     * start pending.
     */
    private void playlistArrived(Playlist arrived) {
        // onPlaylistExpanded goes through this same check, so a later delivery of the same id can
        // start a track that an earlier delivery did not.
        if (playWhenReady && arrived != null && arrived.id != null && arrived.id.equals(pendingPlaylistId) && arrived.isValidIndex(startIndex)) {
            setPlayWhenReady(false);
            // play reads this.playlist, so the arrived playlist must be held first.
            setPlaylist(arrived);
            play(startIndex);
            startIndex = 0;
        }
    }

    /** Starts the track at index (the first when none, -1), or resumes it when paused on it. */
    private void play(int index) {
        index = Math.max(index, 0);
        // An index outside the playlist changes nothing and sends no broadcast.
        AudioItem item = playlist != null ? playlist.itemAt(index) : null;
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // A resume needs Paused and the same uri; when paused on a different track, a new player
        // is built.
        if (state == PlaybackState.Paused && AudioItem.areSame(item, currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // For example, folder "sounds" and uri "a.mp3" open "sounds/a.mp3"; a null or
                // empty folder opens the uri as it is.
                AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                // Remote and live tracks are opened straight from their uri.
                player.setDataSource(item.uri);
            }
            // Returns at once; onPrepared starts playback later, or onError stops it.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            setState(PlaybackState.Stopped);
            sendError(e.toString());
            return;
        }
        // Listeners get TRACK_CHANGED, then the new title, then STATE_CHANGED with Preparing.
        broadcaster.sendBroadcast(broadcast("TRACK_CHANGED"));
        broadcaster.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getTrackTitle()));
        setState(PlaybackState.Preparing);
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // advance follows the repeat mode: the same track again, a wrap to the first, or the end.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.currentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true tells MediaPlayer the error was handled, so onCompletion is not called
        // after it.
        stop();
        sendError("MediaPlayer error " + what + " (" + extra + ")");
        return true;
    }

    private Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void sendError(String message) {
        broadcaster.sendBroadcast(broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Anyone holding the playlist object sees the state without asking the service.
            playlist.playbackState = newState;
        }
        // Broadcast even when the state is unchanged.
        broadcaster.sendBroadcast(broadcast("STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name()));
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    /** True while the current track is played from the network rather than from the bundled files. */
    public boolean isStreaming() {
        // Both file downloads and live streams count.
        return currentItem != null && currentItem.isRemote();
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getTrackTitle() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        // A null or empty title falls back to the uri.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public int getPosition() {
        // Also -1 while Preparing, when a player exists but has not been prepared yet.
        return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
            player.seekTo(position);
            // Reports the requested position, not the position the player reaches.
            broadcaster.sendBroadcast(broadcast("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Holds this very playlist from now on; nothing starts playing. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, the defaults are OFF here and SEQUENTIAL for shuffle.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Without a playlist the mode is not kept.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * onStartCommand compares incoming actions against these strings.
     */
    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPrevAction() {
        return ACTION + "PREV";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }
}
