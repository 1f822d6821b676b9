package com.lorroto.suara.knalpot.motor;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handling LOAD, EXPAND and SAVE requests one at a time on a worker thread. CANCEL
 * is handled on the main thread in onStartCommand, so the fields read by both threads are
 * volatile.
 */
public class Audio593967_PlaylistManager extends IntentService {
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcaster;
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives this service instance. EXPAND and SAVE work on whatever LOAD or
	 * EXPAND last stored here, or on what setLoadedPlaylist set.
	 */
	private static Playlist loadedPlaylist;
	
	public Audio593967_PlaylistManager() {
		super("Audio593967_PlaylistManager");
	}
	
	/**
	 * Retrieve the action prefix for this app.
	 * @return The action prefix.
	 */
	public static String getActionPrefix() {
		return "com.lorroto.suara.knalpot.motor.Audio593967.PlaylistManager.";
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(Intent data) {
		if (data != null) {
			String action = data.getAction();
			
			if ("com.lorroto.suara.knalpot.motor.Audio593967.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
			    String filename = data.getStringExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.FILENAME");
			    // The default is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. createLoadIntent
			    // passes 0, which loadPlaylist treats as no age limit.
			    long maxAgeMillis = data.getLongExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
			    if ((filename != null) && !"".equals(filename)) {
				    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				    
				    // Cancellation is checked before the result, so a cancelled load reports
				    // CANCELLED_LOADING even if a playlist was read.
				    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				        setStatus(PlaylistStatus.CANCELLED_LOADING);
				        broadcastError(filename, null);
				    } else if (playlist != null) {
				        if (playlist != null) {
							Intent intent = new Intent();
							intent.setAction("com.lorroto.suara.knalpot.motor.Audio593967.PlaylistManager.broadcast.PLAYLIST_LOADED");
			    			intent.addCategory(Intent.CATEGORY_DEFAULT);
			    			loadedPlaylist = playlist;
			    			intent.putExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.FILENAME", filename);
			    			intent.putExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			    			broadcaster.sendBroadcast(intent);
						}
				    } else {
		    			Intent intent = new Intent();
		    			intent.setAction("com.lorroto.suara.knalpot.motor.Audio593967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    			intent.addCategory(Intent.CATEGORY_DEFAULT);
		    			intent.putExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.STATUS", status.name());
		    			intent.putExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.FILENAME", filename);
		    			broadcaster.sendBroadcast(intent);
				    }
			    } else {
			        setStatus(PlaylistStatus.ERROR_LOADING);
			        broadcastError(filename, null);
			    }
			    
			} else if ("com.lorroto.suara.knalpot.motor.Audio593967.PlaylistManager.action.EXPAND".equals(action)) {
			    setStatus(PlaylistStatus.EXPANDING);
			    // Read the static once into a local, so a concurrent setLoadedPlaylist cannot swap
			    // the template during expansion.
			    Playlist template = loadedPlaylist;
			    if (template != null) {
				    Playlist playlist = null;
				    String playlistId = template.id;
				    // Each of these extras must name a string-array resource, because all four are
				    // passed to getStringArray.
				    int filesId = data.getIntExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.FILES_RES_ID", 0);
				    int titlesId = data.getIntExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.TITLES_RES_ID", 0);
				    int descriptionsId = data.getIntExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				    int trackTypesId = data.getIntExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				    String filename = data.getStringExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.FILENAME");
				    // Only an empty filename turns saving off here. A null filename passes, and
				    // savePlaylist then reports ERROR_SAVING.
				    boolean shouldSave = (!"".equals(filename) && data.getBooleanExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				    
				    if (cancelled) {
				        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				        broadcastError(null, template.id);
				        return;
				    } else if (template != null) {
				        Resources resources = getResources();
				        if (resources != null) {
				        	// Stored in the field so that onStartCommand and onDestroy can cancel
				        	// this builder.
				        	expander = new Playlist.PlaylistBuilder(template.id, template.name);
				        	if (expander != null) {
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descriptionsId);
								String[] trackTypes = resources.getStringArray(trackTypesId);
								expander.description = template.description;
								expander.genre = template.genre;
								expander.creator = template.creator;
								expander.artwork = template.artwork;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
				        	}
				        }
				    }
				    if ((expander != null) && expander.isCancelled()) {
				        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				        broadcastError(null, playlistId);
				    } else if (playlist != null) {
				        setStatus(PlaylistStatus.EXPANDED);
				        AudioService.onPlaylistExpanded(playlist);
				        if (playlist != null) {
							Intent intent = new Intent();
							intent.setAction("com.lorroto.suara.knalpot.motor.Audio593967.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							intent.putExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(intent);		        		
			        	}
				        // Saving happens after the EXPANDED broadcast, so receivers learn of the
				        // expansion before the file is written.
				        if (shouldSave) {
				            savePlaylist(playlist, filename);
				        }
				    } else {
				        setStatus(PlaylistStatus.ERROR_EXPANDING);
				        broadcastError(null, playlistId);
				    }
			    } else {
			        setStatus(PlaylistStatus.ERROR_EXPANDING);
			        broadcastError(null, null);
			    }
			    
			} else if ("com.lorroto.suara.knalpot.motor.Audio593967.PlaylistManager.action.SAVE".equals(action)) {
			    setStatus(PlaylistStatus.SAVING);
			    Playlist playlist = loadedPlaylist;
			    String filename = data.getStringExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.FILENAME");
			    // With no loaded playlist or no filename, savePlaylist broadcasts ERROR_SAVING.
			    savePlaylist(playlist, filename);
			    
			} else if ("com.lorroto.suara.knalpot.motor.Audio593967.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Set the cancelled flag, cancel any running load or expansion
	 * and stop this service.
	 */
	@Override
	public int onStartCommand(Intent data, int flags, int startId) {
	    // Only an intent with the cancel action sets the cancelled flag.
		if (data != null) {
			String action = data.getAction();
			if ("com.lorroto.suara.knalpot.motor.Audio593967.PlaylistManager.action.CANCEL".equals(action)) {
				// Never cleared in this instance. Once set, every later LOAD or EXPAND handled by
				// the same instance reports cancellation.
				cancelled = true;
				if (loader != null) {
					loader.mode = Playlist.PlaylistStore.LoadMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service drops the intents still waiting in the queue.
				stopSelf();
			}
		}
	    return super.onStartCommand(data, flags, startId);
	}
	
	@Override
	public void onDestroy() {
	    // Cancel a running load or expansion, unless a save is in progress.
	    if ((status != PlaylistStatus.SAVING) && (loader != null) &&
	    		(loader.isRunning() || loader.isPending())) {
			loader.mode = Playlist.PlaylistStore.LoadMode.CANCELLED;
	    }
	    if ((expander != null) && (expander.isRunning() || expander.isPending())) {
	    	expander.cancel();
	    }
		super.onDestroy();
	}
	
	/**
	 * Create an Intent for loading the playlist.
	 * @return Intent The Intent for loading the playlist.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
	    Intent data = new Intent("com.lorroto.suara.knalpot.motor.Audio593967.PlaylistManager.action.LOAD", null,
	            ctx, Audio593967_PlaylistManager.class);
	    data.putExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.FILENAME", filename);
	    data.putExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
	    return data;
	}
    
	/**
	 * Load the playlist.
	 * @param filename The filename containing the store from which the playlist
	 * will be loaded.
	 * @param maxAgeMillis The maximum age (in milliseconds) of the stored
	 * playlist, or zero or less for no limit.
	 * @return The playlist, or null if none was loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
	    Playlist playlist = null;
	    // Replaces any earlier loader so that cancellation reaches this one.
	    loader = new Playlist.PlaylistStore();
	    if (loader == null) {
	        return playlist;
	    }
	    try {
	        // Set the reference time before loading the playlist.
	        long now = System.currentTimeMillis();
	        loader.load(this, filename);
	        // After a cancelled open the caller reports the cancellation; a failed one is
	        // ERROR_LOADING. Both return null.
	        if (!loader.isCancelled()) {
	            if (!loader.isFailed()) {
	                long age = now - loader.timestamp;
	                if ((maxAgeMillis <= 0) ||
	                		((age >= 0) && (age <= maxAgeMillis))) {
	                    playlist = loader.readPlaylist(this);
	                    setStatus(PlaylistStatus.FRESH);
	                    AudioService.onPlaylistLoaded(playlist);
	                } else {
	                    setStatus(PlaylistStatus.STALE);
	                }
	            } else {
	                setStatus(PlaylistStatus.ERROR_LOADING);
	            }
	        }
	    } catch (FileNotFoundException e) {
	        setStatus(PlaylistStatus.NOT_FOUND);
	    } catch (IOException e) {
	        e.printStackTrace();
	        setStatus(PlaylistStatus.ERROR_LOADING);
	    }
	    return playlist;
	}

	/**
	 * Save a playlist to a store file.
	 * @param playlist The playlist to save.
	 * @param filename The filename to which the playlist will be saved.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
	    try {
	        if ((playlist != null) && (filename != null) &&
	                !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				// Overwrites the loader field, so onDestroy checks SAVING before cancelling
				// through it.
				loader = new Playlist.PlaylistStore(playlist);
				if (loader == null) {
					return;
				}
				loader.save(this, filename);
	            setStatus(PlaylistStatus.SAVED);
	    			Intent intent = new Intent();
	    			intent.setAction("com.lorroto.suara.knalpot.motor.Audio593967.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    			intent.addCategory(Intent.CATEGORY_DEFAULT);
	    			intent.putExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.FILENAME", filename);
	    			broadcaster.sendBroadcast(intent);
	    			return;
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	    // Reached for a null playlist, a null or empty filename, or an IOException.
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);
	}
	
	/**
	 * Sets the status property to the given value and
	 * saves the new value to the shared preferences.
	 * @param newStatus The new status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
	    status = newStatus;
	    SharedPreferences preferences =
	        getSharedPreferences("com.lorroto.suara.knalpot.motor.Audio593967.PlaylistManager", Context.MODE_PRIVATE);
	    if (preferences != null) {
	        SharedPreferences.Editor editor = preferences.edit();
	        if (editor != null) {
	            editor.putString("STATUS", newStatus.name());
	            editor.commit();
	        }
	    }
	}
	
	/**
	 * Broadcast an error carrying the current status.
	 * @param filename The file that caused the failure.
	 * @param id The ID of the playlist that was failed to expand.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction("com.lorroto.suara.knalpot.motor.Audio593967.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			intent.putExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		broadcaster.sendBroadcast(intent);
	}
	
    /**
     * Used solely to check if there's an expand playlist operation
     * in progress.
     * @return A value indicating whether a playlist expansion is in progress.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus currentStatus = readStatus(ctx);
        return currentStatus == PlaylistStatus.EXPANDING;
    }
	
	/**
	 * Retrieve the loaded play list.
	 * @return The loaded playlist.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Set the loaded playlist.
	 */
	static void setLoadedPlaylist(Playlist newPlaylist) {
		loadedPlaylist = newPlaylist;
	}
	
    /**
     * Checks whether a playlist load or expansion is in progress.
     * @return A value indicating whether a playlist load or expansion
     * is in progress.
     */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus currentStatus = readStatus(ctx);
	    return (currentStatus == PlaylistStatus.LOADING) ||
	            (currentStatus == PlaylistStatus.EXPANDING);
	}
	
    /**
     * Checks whether a playlist save or expansion is in progress.
     * @return A value indicating whether a playlist save or expansion
     * is in progress.
     */
	static boolean isSaving(ContextWrapper ctx) {
		// EXPANDING counts as saving because an expansion may end with a save.
		PlaylistStatus currentStatus = readStatus(ctx);
	    return (currentStatus == PlaylistStatus.SAVING) ||
	            (currentStatus == PlaylistStatus.EXPANDING);
	}
	
    /**
     * Retrieves the most recently saved status.
     * @return The status.
     */
    private static PlaylistStatus readStatus(ContextWrapper ctx) {
        // UNKNOWN when no status has ever been written.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
            ctx.getSharedPreferences("com.lorroto.suara.knalpot.motor.Audio593967.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                // Values are written only by setStatus as enum names. Renaming a PlaylistStatus
                // constant makes valueOf throw for an older stored value.
                status = PlaylistStatus.valueOf(preferences.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

}
