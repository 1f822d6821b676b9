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
 * Runs load, expand and save requests one at a time on a single worker thread, while cancel is
 * acted on at once on the main thread. The last status is kept in shared preferences so other
 * components can read it without binding to the service.
 */
public class Audio594229_PlaylistManager extends IntentService {

    /**
     * Returns the prefix shared by the actions and broadcasts of this service.
     *
     * @return The prefix other classes can use to filter for this service's intents.
     */
    public static String getActionPrefix() {
        // The extras use a different prefix from the one returned here, so extras cannot be
        // matched against it. Senders and this service must use identical strings.
        return "com.lorroto.suara.knalpot.motor.Audio594229.PlaylistManager.";
    }

    /**
     * Creates an Intent to load a playlist with no maximum age.
     *
     * @param context  A Context reference.
     * @param fileName File name of an internally-stored playlist to load.
     * @return An Intent you can use to tell the playlist manager
     * to load a playlist.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(
                "com.lorroto.suara.knalpot.motor.Audio594229.PlaylistManager.action.LOAD",
                null,
                context,
                Audio594229_PlaylistManager.class);
        intent.putExtra(
                "com.lorroto.suara.knalpot.motor.PlaylistManager.extra.FILENAME",
                fileName);
        // A max age of 0 turns off the age check in loadPlaylist, so a playlist of any age loads.
        // If this extra is left out, the age limit is one day.
        intent.putExtra(
                "com.lorroto.suara.knalpot.motor.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);
        return intent;
    }

    /**
     * Determines from the stored status whether the playlist manager is
     * loading or expanding a playlist.
     *
     * @return True if loading or expanding, false otherwise.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        // EXPANDING counts as loading here and also as saving in isSaving.
        return playlistStatus == PlaylistStatus.LOADING
                || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines from the stored status whether the playlist manager is
     * expanding a playlist.
     *
     * @return True if currently expanding, false otherwise.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines from the stored status whether the playlist manager is
     * saving or expanding a playlist.
     *
     * @return True if saving or expanding, false otherwise.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING
                || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets the last stored status value.
     * The playlist manager stores the last status in shared preferences
     * so you can check on it any time you want.
     *
     * @param contextWrapper A ContextWrapper.
     * @return Returns the playlist manager's latest loading status.
     */
    private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                "com.lorroto.suara.knalpot.motor.Audio594229.PlaylistManager",
                MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(
                    "STATUS")) {
                // valueOf throws IllegalArgumentException for a stored name that is not a
                // constant, so renaming or removing a constant breaks reading values already
                // stored.
                status = PlaylistStatus.valueOf(
                        sharedPreferences.getString(
                                "STATUS",
                                PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Get a reference to the current playlist in memory.
     *
     * @return A reference to the Playlist in memory that is the working playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the current playlist.
     *
     * @param playlistRef Playlist reference to set.
     */
    static void setCurrentPlaylist(Playlist playlistRef) {
        currentPlaylist = playlistRef;
    }

    /**
     * A constructor is required, and must call the superclass constructor.
     */
    public Audio594229_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio594229_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before any intent reaches onHandleIntent, so
        // broadcastManager is always set there.
        broadcastManager = LocalBroadcastManager.getInstance(
                this);
    }

    /**
     * Cancels running work when a cancel action arrives.
     *
     * @param intent   Intent passed to the service.
     * @param flags    Extra flags passed to the service.
     * @param startId Extra command id passed to the service.
     * @return The start mode returned by the superclass.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here because onHandleIntent only sees an intent after the work queued
        // before it has finished. The flags set here are volatile because the worker thread reads
        // them.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.lorroto.suara.knalpot.motor.Audio594229.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelled is never cleared in this class, so any later load or expand handled by
                // this instance ends as cancelled.
                cancelled = true;
                if (loader != null) loader.mode = Playlist.PlaylistStore.LoadMode.CANCELLED;
                if (expander != null) expander.cancel();
                // Stopping the service leads to onDestroy, which also cancels the loader and
                // expander if they are still busy.
                stopSelf();
            }
        }

        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles the load, expand and save requests.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            // Load playlist file from internal storage.
            if ("com.lorroto.suara.knalpot.motor.Audio594229.PlaylistManager.action.LOAD".equals(action)) {

                // The status must be set before any broadcastError call, because that call reports
                // the current status field.
                setStatus(PlaylistStatus.LOADING);

                // Get file name out of intent.
                final String fileName = intent.getStringExtra(
                        "com.lorroto.suara.knalpot.motor.PlaylistManager.extra.FILENAME");

                // Defaults to one day.
                long maxAgeMillis = intent.getLongExtra(
                        "com.lorroto.suara.knalpot.motor.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);

                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(
                            fileName,
                            null);
                    return;
                }

                // Try to load.
                Playlist playlist = loadPlaylist(
                        fileName,
                        maxAgeMillis);

                // Cancellation is checked after loading returns, so a cancelled load never
                // replaces currentPlaylist.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(
                            fileName,
                            null);
                    return;
                }

                if (playlist != null) {
                    // Broadcast the fact that we loaded this playlist.
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                "com.lorroto.suara.knalpot.motor.Audio594229.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(
                                Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast, so receivers calling
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(
                                "com.lorroto.suara.knalpot.motor.PlaylistManager.extra.FILENAME",
                                fileName);
                        broadcastIntent.putExtra(
                                "com.lorroto.suara.knalpot.motor.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    return;
                }

                // If we get here, we didn't get a playlist (i.e. there was an error or 'not found')
                // So tell whoever wants to know.
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(
                        "com.lorroto.suara.knalpot.motor.Audio594229.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(
                        Intent.CATEGORY_DEFAULT);
                // Carries whatever status loadPlaylist left, for example STALE, NOT_FOUND or
                // ERROR_LOADING.
                broadcastIntent.putExtra(
                        "com.lorroto.suara.knalpot.motor.PlaylistManager.extra.STATUS",
                        status.name());
                broadcastIntent.putExtra(
                        "com.lorroto.suara.knalpot.motor.PlaylistManager.extra.FILENAME",
                        fileName);
                broadcastManager.sendBroadcast(broadcastIntent);

                // Done loading playlist file. Return.
                return;
            } // Load playlist file from internal storage.

            // Expand a playlist with several arrays of data.
            else if ("com.lorroto.suara.knalpot.motor.Audio594229.PlaylistManager.action.EXPAND".equals(action)) {

                // Expanding works on currentPlaylist, so a LOAD must have succeeded earlier in
                // this process.
                setStatus(PlaylistStatus.EXPANDING);

                // Stash the current playlist in case the builder fails.
                final Playlist originalCurrentPlaylist = currentPlaylist;

                if (originalCurrentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(
                            null,
                            null);
                    return;
                }

                // Get playlist ID for error broadcast.
                String playlistId = originalCurrentPlaylist.id;

                // Get resources to expand.
                int filesResId = intent.getIntExtra(
                        "com.lorroto.suara.knalpot.motor.PlaylistManager.extra.FILES_RES_ID",
                        0);
                // Every resource id must name a string array. The default of 0 makes
                // getStringArray throw Resources.NotFoundException.
                int titlesResId = intent.getIntExtra(
                        "com.lorroto.suara.knalpot.motor.PlaylistManager.extra.TITLES_RES_ID",
                        0);
                int descriptionsResId = intent.getIntExtra(
                        "com.lorroto.suara.knalpot.motor.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        0);
                int trackTypesResId = intent.getIntExtra(
                        "com.lorroto.suara.knalpot.motor.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        0);

                // If cancelled, return null.
                Playlist playlist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(
                            null,
                            originalCurrentPlaylist.id);
                    return;
                }
                else if (originalCurrentPlaylist != null){
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder starts from the original id and title. The fields copied
                        // below keep play count, position, name and total time across the
                        // expansion.
                        expander = new Playlist.PlaylistBuilder(
                                originalCurrentPlaylist.id,
                                originalCurrentPlaylist.name);
                        if (expander != null) {
                            String[] files =
                                    resources.getStringArray(
                                            filesResId);
                            String[] titles =
                                    resources.getStringArray(
                                            titlesResId);
                            String[] descriptions =
                                    resources.getStringArray(
                                            descriptionsResId);
                            String[] trackTypes =
                                    resources.getStringArray(
                                            trackTypesResId);

                            expander.timesPlayed =
                                    originalCurrentPlaylist.timesPlayed;
                            expander.position =
                                    originalCurrentPlaylist.position;
                            expander.name =
                                    originalCurrentPlaylist.name;
                            expander.totalTime =
                                    originalCurrentPlaylist.totalTime;

                            // The builder is kept in a field so onStartCommand and onDestroy can
                            // cancel it while tracks are being added.
                            playlist = expander.addTracks(
                                    files,
                                    titles,
                                    descriptions,
                                    trackTypes)
                                    .build();
                        }
                    }
                }
                // Done expanding. Returned null indicates cancelled OR error.
                // Result could still have been null if there was an error
                // building the playlist.
                if (expander != null
                        && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(
                            null,
                            playlistId);
                    return;
                }
                else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist, and is told before
                        // currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(
                                playlist);

                        if (playlist != null) {
                            // Broadcast the fact that we expanded this playlist.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.lorroto.suara.knalpot.motor.Audio594229.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers see
                            // the expanded playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(
                                    "com.lorroto.suara.knalpot.motor.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // Playlist didn't get expanded.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(
                                null,
                                playlistId);
                        return;
                    }
                }

                // If requested, save the playlist.
                boolean saveAfterExpanding = intent.getBooleanExtra(
                        "com.lorroto.suara.knalpot.motor.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        false);
                // An empty name skips the save. A missing name still reaches savePlaylist, which
                // reports ERROR_SAVING.
                String fileName = intent.getStringExtra(
                        "com.lorroto.suara.knalpot.motor.PlaylistManager.extra.FILENAME");
                if (playlist == null) saveAfterExpanding = false;
                if ("".equals(fileName)) saveAfterExpanding = false;
                if (saveAfterExpanding) {
                    // The status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    savePlaylist(
                            playlist,
                            fileName);
                }

                return;
            } // Expand a playlist with several arrays of data.

            // Save the playist file.
            else if ("com.lorroto.suara.knalpot.motor.Audio594229.PlaylistManager.action.SAVE".equals(action)) {
                // This saves whatever currentPlaylist holds now. If it is null, the result is
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // Get file name out of intent.
                final String fileName = intent.getStringExtra(
                        "com.lorroto.suara.knalpot.motor.PlaylistManager.extra.FILENAME");

                // Save playlist
                savePlaylist(currentPlaylist, fileName);

            } // Save the playist file.

            // Cancel actions.
            else if ("com.lorroto.suara.knalpot.motor.Audio594229.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand().
            } // Cancel actions.

        } // intent != null
    }

    /**
     * Saves a playlist and broadcasts the result.
     *
     * @param playlist Playlist to save.
     * @param fileName Filename to save the information to.
     */
    private void savePlaylist(Playlist playlist,
            String fileName) {
        // Verify playlist exists and has a filename.
        if (playlist == null
                || fileName == null
                || "".equals(fileName)) {
            // The status must be set before broadcastError, which reads it.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(
                    fileName,
                    null);
            return;
        }

        // Record that we're saving.
        setStatus(PlaylistStatus.SAVING);

        // Create a store for the playlist.
        loader = new Playlist.PlaylistStore(
                playlist);
        if (loader == null) {
            return;
        }
        // Save it.
        try {
            loader.save(this, fileName);
            setStatus(
                    PlaylistStatus.SAVED);

            // Send broadcast to all subscribers.
            Intent intent = new Intent();
            intent.setAction(
                    "com.lorroto.suara.knalpot.motor.Audio594229.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(
                    Intent.CATEGORY_DEFAULT);
            intent.putExtra(
                    "com.lorroto.suara.knalpot.motor.PlaylistManager.extra.FILENAME",
                    fileName);
            broadcastManager.sendBroadcast(intent);

            return;
        } catch (IOException e) {
            // Control falls through to the error status and broadcast below.
            e.printStackTrace();
        }

        // Got here because of an error. Let everyone know.
        setStatus(
                PlaylistStatus.ERROR_SAVING);
        broadcastError(
                fileName,
                null);
    }

    /**
     * Sends the ERROR broadcast carrying the current status. The file name and playlist id are
     * added only when they are not null.
     */
    private void broadcastError(String fileName,
                                String playlistId) {
        Intent intent = new Intent();
        intent.setAction(
                "com.lorroto.suara.knalpot.motor.Audio594229.PlaylistManager.broadcast.ERROR");
        intent.addCategory(
                Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.lorroto.suara.knalpot.motor.PlaylistManager.extra.STATUS",
                status.name());
        if (fileName != null) {
            intent.putExtra(
                    "com.lorroto.suara.knalpot.motor.PlaylistManager.extra.FILENAME",
                    fileName);
        }
        if (playlistId != null) {
            intent.putExtra(
                    "com.lorroto.suara.knalpot.motor.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // Time is taken before reading, so the time spent loading does not count toward
                // the file's age.
                long timeOpened = System.currentTimeMillis();
                loader.load(
                        this,
                        fileName);
                if (loader.isCancelled()
                        || loader.isFailed()) {
                    if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }

                // Playlist file found. Check how old it is.
                long fileAge = timeOpened - loader.timestamp;

                // If too old, set status and return nothing.
                if (maxAgeMillis > 0) {

                    // Playlist file is too old or from the future.
                    if (fileAge < 0 || (fileAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                }

                // Create the playlist.
                playlist = loader.readPlaylist(
                                this);

                // Finishing reading the file. Set status and return the new playlist.
                setStatus(PlaylistStatus.FRESH);

                // AudioService is told here, before onHandleIntent makes this the current
                // playlist.
                AudioService.onPlaylistLoaded(
                        playlist);

                return playlist;

            } catch (FileNotFoundException e) {
                // Set status and return null playlist;
                setStatus(
                        PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * The field is written first so broadcasts report the new status. commit writes synchronously,
     * so readers of the preferences see the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.lorroto.suara.knalpot.motor.Audio594229.PlaylistManager",
                MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(
                        "STATUS",
                        status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onDestroy() {
        // A store that is saving is left alone so a write in progress is not marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null
                    && (loader.isRunning()
                        || loader.isPending())) {
                loader.mode = Playlist.PlaylistStore.LoadMode.CANCELLED;
            }
        }
        if (expander != null
                && (expander.isRunning()
                    || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    //===========================================
    // Attributes
    //===========================================
    private static Playlist currentPlaylist;

    // For loading a playlist.
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistBuilder expander;

    // Current status of playlist.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    private volatile boolean cancelled;

}
