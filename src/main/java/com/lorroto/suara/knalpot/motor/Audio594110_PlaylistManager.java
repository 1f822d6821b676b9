/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action in onHandleIntent, and announces each outcome as a local broadcast
 * whose action starts with getActionPrefix(). Every state change goes through setStatus, which
 * keeps it in a volatile field and also commits it to a private SharedPreferences file; the static
 * isLoading, isSaving and isExpanding helpers read that file from any ContextWrapper. The static
 * currentPlaylist is set after a successful load or expand, and EXPAND and SAVE then work on it. A
 * CANCEL intent is acted on in onStartCommand on the main thread by flagging the running loader or
 * builder.
 */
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
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results through local broadcasts.
 */
public class Audio594110_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance; EXPAND reads it as the template and SAVE saves
     * it, so a LOAD or setCurrentPlaylist must come first or those actions get null.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent and never reset within this instance, so later LOAD or EXPAND
     * intents handled by the same instance report as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the value last written by setStatus; broadcastError and the NOT_LOADED broadcast
     * copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * Puts a max age of 0, which turns off the freshness check in loadPlaylist, so the one-day
     * default in onHandleIntent applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio594110_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio594110_PlaylistManager() {
        super("Audio594110_PlaylistManager");

    }

    /**
     * Returns the parsed playlist only when the store loaded without cancel or failure and the
     * data passed the age check; every other path returns null and leaves the reason in the status
     * field for onHandleIntent to broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        // Local and shadowing the field so STALE, NOT_FOUND and ERROR_LOADING are recorded once,
        // after the try block.
        PlaylistStatus status = null;

        //store a reference to the playlist loader so it can be
        //canceled when service is destroyed.
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                long currentTime = System.currentTimeMillis();

                //attempt to load.
                loader.load(this, filename);

                // A cancelled load is reported by the caller; a failed one is ERROR_LOADING.
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return result;
                }

                // Age of the stored data, for example a timestamp two days old gives 172,800,000
                // ms, which exceeds a one-day max of 86,400,000 ms and marks it STALE; a negative
                // age (timestamp in the future) is also STALE.
                long dtMillis = currentTime - loader.timestamp;
                if (maxAgeMillis > 0 && (dtMillis < 0 || dtMillis > maxAgeMillis)) {
                    //if the max-age is > 0 then ensure the loaded data is fresh.
                    status = PlaylistStatus.STALE;
                } else {
                    // Only fresh data is parsed, and AudioService is told before the LOADED
                    // broadcast goes out in onHandleIntent.
                    result = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException e) {
                //the file doesn't exist.
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();

                //error loading file.
                status = PlaylistStatus.ERROR_LOADING;
            }

            if (status != null) {
                setStatus(status);
            }
        }

        return result;
    }


    private static final String PACKAGE_PREFIX = "com.lorroto.suara.knalpot.motor.";
    private static final String CLASS_PREFIX = "Audio594110.";

    private static final String ACTION_PREFIX = "PlaylistManager.";
    /**
     * All four actions share the package, class and PlaylistManager prefix, so receivers can match
     * them with getActionPrefix().
     */
    private static final String ACTION_LOAD = PACKAGE_PREFIX + CLASS_PREFIX + ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE_PREFIX + CLASS_PREFIX + ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE_PREFIX + CLASS_PREFIX + ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + CLASS_PREFIX + ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = PACKAGE_PREFIX + CLASS_PREFIX + ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";


    //extra keys do not carry the class prefix.
    private static final String EXTRA_PREFIX = PACKAGE_PREFIX + ACTION_PREFIX + "extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Key used in the preference file shared by setStatus and getStatus.
     */
    private static final String PREF_STATUS_KEY = "STATUS";

    public static String getActionPrefix() {
        return PACKAGE_PREFIX + CLASS_PREFIX + ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename up front, which ends in ERROR_SAVING and
     * an error broadcast with the same filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;

        //validate inputs
        if (playlist == null || filename == null || "".equals(filename)) {
            success = false;
        } else {
            //set state to 'saving'.
            setStatus(PlaylistStatus.SAVING);

            // Replacing loader with a store wrapping this playlist means onDestroy sees it, but
            // because status is SAVING at this point onDestroy will not mark it cancelled.
            loader = new Playlist.PlaylistStore(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                success = true;

            } catch (IOException e) {
                e.printStackTrace();

                //error saving set status.
                success = false;
            }
        }

        if (success) {
            //saving was successful, set state to 'saved'.
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);

            broadcastManager.sendBroadcast(intent);

        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // broadcastError reads the status field, so it must run after ERROR_SAVING has been
            // set.
            broadcastError(filename, null);
        }
    }

    /**
     * Uses commit rather than apply, so the status is on disk before this returns and a later
     * getStatus from another component sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // The file name is the package, class and action prefixes with the dots of
        // "PlaylistManager." removed; getStatus must build the identical name.
        SharedPreferences prefs = getSharedPreferences(PACKAGE_PREFIX +
                CLASS_PREFIX + ACTION_PREFIX.replace(".", ""), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }


    /**
     * Sends the current status with whichever of filename and playlist id are non-null; callers
     * pass null for the one they lack.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }


    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Counts EXPANDING as loading as well as LOADING.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as saving as well as SAVING.
     */
    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the preference file or key is missing; otherwise the stored enum name
     * is turned back into a PlaylistStatus.
     */
    private static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs;

        if ((prefs = ctx.getSharedPreferences(
                PACKAGE_PREFIX + CLASS_PREFIX + ACTION_PREFIX.replace(".", ""),
                Context.MODE_PRIVATE)) != null) {
            if (prefs.contains(PREF_STATUS_KEY)) {
                result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS_KEY,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast in onHandleIntent and savePlaylist goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a running or pending load is switched to
        // CANCELLED, and a running or pending expand is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.mode = Playlist.PlaylistStore.LoadMode.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each branch sets the starting status first so isLoading, isSaving and isExpanding report
        // it while the work runs.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                //defaults to one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                //load the playlist
                else {
                    // An empty or null filename never reaches here; it was reported as
                    // ERROR_LOADING above.
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    //if canceled return.
                    if (cancelled || (loader != null && loader.isCancelled()) || (
                            this.expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    //playlist load unsuccessful.
                    else if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status recorded by loadPlaylist (STALE, NOT_FOUND or
                        // ERROR_LOADING).
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcastIntent);

                    } else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before the broadcast is sent so receivers calling
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied once into a local so a concurrent setCurrentPlaylist cannot change the
                // template part way through.
                final Playlist template = currentPlaylist;
                if (template != null) {
                    String playlistId = template.id;
                    // Each resource id defaults to 0 when the extra is missing.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfter = false;
                    // An empty filename disables saving after expansion; otherwise the
                    // EXTRA_SAVE_AFTER_EXPANDING flag decides.
                    if (!"".equals(filename)) {
                        saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist expanded = null;

                    // A CANCEL received before this intent ran stops the expand before any builder
                    // is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, template.id);
                        return;
                    } else if (template != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistBuilder(template.id, template.name);
                            if (this.expander != null) {
                                // The four arrays are handed to addTracks together; the template's
                                // id and name come from the builder constructor and the other
                                // metadata is copied below before build.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);

                                expander.description = template.description;
                                expander.artwork = template.artwork;
                                expander.creator = template.creator;
                                expander.genre = template.genre;

                                expanded = expander.addTracks(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    //if canceled return.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    //failed to expand playlist
                    else if (expanded == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);

                    }
                    //succesfully expanded playlist
                    else {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is notified before currentPlaylist is replaced and the
                        // EXPANDED broadcast is sent.
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            //set the current playlist to the one that got expanded.
                            currentPlaylist = expanded;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saves the expanded playlist, which sends its own SAVED or error
                        // broadcast after the EXPANDED one.
                        if (saveAfter) {
                            savePlaylist(expanded, filename);
                        }
                    }
                } else {
                    // No template: LOAD has not succeeded yet and setCurrentPlaylist has not been
                    // called, so there is nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; savePlaylist reports ERROR_SAVING when it
                // is null.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                //cancel requests are handled in onStartCommand.
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.mode = Playlist.PlaylistStore.LoadMode.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the cancellation checks
                // for any loader or builder still running.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, but onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
