package com.lorroto.suara.knalpot.motor;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService that loads, expands and saves the current Playlist on its worker thread. It
 * records progress in shared preferences and reports results through local broadcast intents.
 */
public class Audio594242_PlaylistManager extends IntentService {
    // Action/extras for Intent containing instruction to load a Playlist
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String EXTRA_FILENAME = "com.lorroto.suara.knalpot.motor.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.lorroto.suara.knalpot.motor.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    // Action/extras for Intent containing instruction to save current Playlist
    private static final String ACTION_SAVE =  getActionPrefix() +"action.SAVE";

    // Action for Intent containing instruction to cancel loading or expanding the Playlist
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Action/extras for Intent containing instruction to expand the cuts within the Playlist by
    // adding supporting metadata that was not cached in the Playlist object
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = "com.lorroto.suara.knalpot.motor.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.lorroto.suara.knalpot.motor.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorroto.suara.knalpot.motor.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorroto.suara.knalpot.motor.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorroto.suara.knalpot.motor.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcast when a Playlist has been loaded
    private static final String BCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    // Broadcast when a Playlist was expected to be loaded but was not
    private static final String BCAST_PLAYLIST_NOT_LOADED = getActionPrefix() +"broadcast.PLAYLIST_NOT_LOADED";

    // Broadcast when an error occurred while trying to load, save or expand a Playlist
    private static final String BCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    // Filename, playlist ID and status extras for reporting the Playlist state to components
    private static final String EXTRA_STATUS = "com.lorroto.suara.knalpot.motor.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.lorroto.suara.knalpot.motor.PlaylistManager.extra.PLAYLIST_ID";

    // Current Playlist instance (there should be one)
    private static Playlist currentPlaylist = null;

    // Current status of the PlaylistManager
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Manager that sends local broadcasts within the application
    private LocalBroadcastManager broadcastManager;

    // Object used to load and save Playlist objects
    private volatile Playlist.PlaylistStore loader;

    // Object used to expand Playlist objects after they have been loaded
    private volatile Playlist.PlaylistBuilder expander;

    // Flag set while cancelling the Intent
    private volatile boolean cancelled;

    public static String getActionPrefix() {
        return "com.lorroto.suara.knalpot.motor.Audio594242.PlaylistManager.";

    }

    /**
     * The name passed to the superclass is used for the worker thread.
     */
    public Audio594242_PlaylistManager() {
        super(Audio594242_PlaylistManager.class.getSimpleName());
    }


    //region Static methods
    //***************************************************************************************************************************
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio594242_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness test in loadPlaylist, because that test runs only
        // when maxAgeMilliseconds > 0. DEFAULT_MAX_AGE_MILLISECS applies only when the extra is
        // missing.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return(result);
    }




    /**
     * Static, so it is shared by every instance of this service for the life of the process.
     */
    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    static Playlist getCurrentPlaylist() {
        return(currentPlaylist);
    }

    /**
     * These queries read the persisted status rather than the instance field, so they work without
     * a reference to a running service.
     */
    static boolean isLoading(ContextWrapper context) {
        // Return a flag indicating whether a playlist is loading or expanding
        PlaylistStatus status = getStatus(context);
        return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return(status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        // Return a flag indicating whether a playlist is saving or expanding
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts here because an expand can end with a save.
        return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    private static PlaylistStatus getStatus(ContextWrapper context) {
        // Return an object indicating the most recent status configured in shared preferences
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences file name is the action prefix without its trailing dot. setStatus must
        // use the same name so that these readers see what it writes.
        SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for a name that is not a constant, so stored
            // values must match the PlaylistStatus constant names exactly.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return(status);
    }
    //***************************************************************************************************************************
    //endregion Static methods


    //region Service overrides
    //***************************************************************************************************************************
    @Override
    public void onCreate() {
        super.onCreate();

        // Create a local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If in process of loading and not saving the playlist, set status to cancelled
        if (status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.mode = Playlist.PlaylistStore.LoadMode.CANCELLED;
        }

        // If in process of expanding, set status to cancelled
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }
    //***************************************************************************************************************************
    //endregion Service overrides


    //region Methods
    //***************************************************************************************************************************
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            // Instruction to load Playlist
            if (ACTION_LOAD.equals(action)) {

                // Set status to loading
                setStatus(PlaylistStatus.LOADING);

                // Get intent data
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // Validate FILENAME extra
                if (filename == null || "".equals(filename)) {

                    // Set status to indicate an error has occurred
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    // Inform user via local broadcast
                    broadcastError(filename, null);

                } else {

                    // Load playlist from file
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

                    // If cancelled or one of the Loader or Expander performed the cancellation, return
                    if (this.cancelled == true || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {

                        // Set status to indicate that it was cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        // Inform user via local broadcast
                        broadcastError(filename, null);
                        return;
                    }

                    // If successfully loaded
                    if (playlist != null) {

                        // Broadcast notification that playlist has been reloaded
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {

                        // Broadcast notification that it was not loaded since it was stale, not found or an error occurred
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries STALE, NOT_FOUND or ERROR_LOADING as set in loadPlaylist.
                        // Receivers can use it to tell these cases apart.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }

            // Instruction to expand the cuts within the Playlist by adding supporting metadata that was not cached in the Playlist object
            else if (ACTION_EXPAND.equals(action)) {

                // Set status to expanding
                setStatus(PlaylistStatus.EXPANDING);

                // Get a reference to the current Playlist
                Playlist playlist = Audio594242_PlaylistManager.getCurrentPlaylist();

                // If a valid Playlist was obtained
                if (playlist != null) {
                    // Captured before expansion so that the error broadcasts below can still name
                    // the playlist.
                    String playlistId = playlist.id;

                    // Get resource IDs for arrays containing supporting metadata
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // Get the filename and flag indicating whether the Playlist object should be
                    // saved once it has been expanded
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving even if the flag is set. A null filename
                    // still reads the flag, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Expand Playlist (to freshen up built-in metadata from external resources)
                    Playlist expandedPlaylist = null;

                    // If already cancelled, report it and do not expand
                    if (this.cancelled == true) {

                        // Set status to indicate that it was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // Inform user via local broadcast
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder takes the existing id and title, so the expanded
                            // playlist keeps the same identity.
                            this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (this.expander != null) {

                                // Get supporting data from external resources
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Expand the Playlist
                                Playlist.PlaylistBuilder builder = this.expander;
                                // Copies the playback state so the expanded playlist resumes at
                                // the same track, position and modes.
                                builder.currentIndex = playlist.currentIndex;
                                builder.repeatMode = playlist.repeatMode;
                                builder.position = playlist.position;
                                builder.shuffleMode = playlist.shuffleMode;
                                expandedPlaylist = builder.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // If cancelled while expanding, return
                    if (this.expander != null && this.expander.isCancelled()) {

                        // Set status to indicate that it was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // Inform user via local broadcast
                        broadcastError(null, playlistId);
                        return;
                    }

                    // If successfully expanded
                    if (expandedPlaylist != null) {

                        // Set status to indicate that it has been expanded
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify the audio service about the expanded Playlist
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Broadcast notification that playlist has been expanded
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Save the expanded Playlist as requested
                        if (saveAfterExpanding == true) {

                            // Save playlist
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {

                        // Set status to indicate that it expanding failed
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        // Inform user via local broadcast
                        broadcastError(null, playlistId);
                    }
                } else {

                    // Set status to indicate that it expanding failed
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    // Inform user via local broadcast
                    broadcastError(null, null);
                }
            }

            // Instruction to save the current Playlist
            else if (ACTION_SAVE.equals(action)) {

                // Set status to saving
                setStatus(PlaylistStatus.SAVING);

                // Get a reference to the current Playlist
                Playlist playlist = Audio594242_PlaylistManager.getCurrentPlaylist();

                // Get filename from intent extra
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Save playlist to file
                savePlaylist(playlist, filename);
            }

            // Instruction to cancel loading or expanding
            else if (ACTION_CANCEL.equals(action)) {
                // Implementation handled via onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread, while onHandleIntent runs queued intents one at a time on the
     * worker thread. Handling CANCEL here lets it reach a load or expand that is still running,
     * instead of waiting behind it in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {

                // Set cancelling flag
                this.cancelled = true;

                // If in process of loading, set status to cancelled
                if (this.loader != null) {
                    this.loader.mode = Playlist.PlaylistStore.LoadMode.CANCELLED;

                }

                // If in process of expanding, set status to cancelled
                if (this.expander != null) {
                    this.expander.cancel();

                }

                // Flag the service to stop as soon as possible
                stopSelf();
            }
        }

        // The CANCEL intent is still queued through the superclass, and onHandleIntent ignores it.
        return(super.onStartCommand(intent, flags, startId));
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Configure shared preference to indicate the new playlist status
        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so the static status queries see the new value as
                // soon as this returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {

        // Inform user via local broadcast
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status field as it is at call time, so callers set the status before calling
        // this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. The
     * status set here tells these cases apart.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;

        // Create an instance of the playlist store for loading playlist data from file
        this.loader = new Playlist.PlaylistStore();
        if (this.loader != null) {
            try {

                // Get current time
                long currentDateTime = System.currentTimeMillis();

                // Load playlist and get its timestamp
                this.loader.load(this, filename);
                // Returns null. A cancelled store is reported by the caller's cancellation check.
                // A failed one sets ERROR_LOADING.
                if (this.loader.isCancelled() || this.loader.isFailed()) {
                    if (this.loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return(playlist);
                }
                long playlistDateTime = this.loader.timestamp;

                // Get elapsed time in milliseconds since the playlist timestamp
                long elapsedMilliseconds = currentDateTime - playlistDateTime;

                // If max age specified and time elapsed exceeds max age
                if (maxAgeMilliseconds > 0l && (elapsedMilliseconds < 0l || elapsedMilliseconds > maxAgeMilliseconds)) {

                    // Set status to indicate that the playlist is no longer current
                    setStatus(PlaylistStatus.STALE);
                } else {

                    // Create playlist
                    playlist = this.loader.readPlaylist(this);

                    // Set status to indicate that it is now fresh
                    setStatus(PlaylistStatus.FRESH);

                    // Notify the audio service about the loaded playlist
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException exception) {

                // Set status to indicate an error has occurred
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException exception) {
                exception.printStackTrace();

                // Set status to indicate an error has occurred
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return(playlist);
    }

    /**
     * Reports ERROR_SAVING for a null playlist or a null or empty filename. Otherwise it ends in
     * SAVED or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Save only if a playlist and a non-empty filename were specified
        if (playlist == null || filename == null || "".equals(filename)) {

            // Set status to indicate an error has occurred
            setStatus(PlaylistStatus.ERROR_SAVING);

            // Inform user via local broadcast
            broadcastError(filename, null);
        } else {

            // Set status to saving
            setStatus(PlaylistStatus.SAVING);

            // Save the playlist to the specified filename
            this.loader = new Playlist.PlaylistStore(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);

                    // Set status to indicate that playlist has been saved
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast notification that playlist has been saved
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);

                } catch (IOException exception) {
                    exception.printStackTrace();

                    // Set status to indicate an error has occurred
                    setStatus(PlaylistStatus.ERROR_SAVING);

                    // Inform user via local broadcast
                    broadcastError(filename, null);
                }
            }
        }
    }
    //***************************************************************************************************************************
    //endregion Methods
}
