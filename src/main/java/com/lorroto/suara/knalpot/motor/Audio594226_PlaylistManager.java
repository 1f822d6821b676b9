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
 * Background service that loads, expands and saves the shared current playlist. It handles one
 * intent at a time on the IntentService worker thread and publishes progress both in shared
 * preferences and as local broadcasts.
 */
public class Audio594226_PlaylistManager extends IntentService
{
	// background tasks to load or expand playlist...
	private volatile Playlist.PlaylistBuilder expander;
    /**
     * The same field holds the store for reading and for writing, because savePlaylist replaces
     * it. onDestroy checks the status so that a store which is writing is not marked cancelled.
     */
    private volatile Playlist.PlaylistStore loader;
	
	// manager status - the GUI checks the status when it needs to update
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// current playlist...
	private static Playlist currentPlaylist;
	
	// task to load or expand should stop running when this becomes true
	private volatile boolean cancelled;

	// use a local broadcast manager to message the GUI when the list
	// is loaded, expanded, or saved
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Action and broadcast strings start with this prefix. The extra keys use a different prefix,
	 * without "Audio594226.".
	 */
	public static String getActionPrefix()
	{
		return "com.lorroto.suara.knalpot.motor.Audio594226.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist value)
	{
		currentPlaylist = value;
	}

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio594226_PlaylistManager()
	{
		super("Audio594226_PlaylistManager");
	}

	@Override
    public void onCreate() 
	{
        // The service is about to be created.
        super.onCreate();
        // Obtained here because the service Context is only usable once onCreate runs.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is flagged only when the status is not SAVING, so a write in progress is left to
     * finish. The expander is cancelled either way.
     */
    @Override
    public void onDestroy() 
	{
		// The service is no longer used and is being destroyed.
		
		// if we are loading the playlist, it's OK to stop...
		if(status != PlaylistStatus.SAVING && this.loader != null && 
			(this.loader.isRunning() || this.loader.isPending()))
		{
			loader.mode = Playlist.PlaylistStore.LoadMode.CANCELLED;
		}	

		// stop expanding the playlist if that is still going on
		if(this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
		{
			this.expander.cancel();
		}
	    
        super.onDestroy();
    }

    /**
     * A max age of 0 makes loadPlaylist skip the age check. Without this extra, onHandleIntent
     * falls back to 86400000 ms (24 hours).
     */
    static Intent createLoadIntent(Context context, String filename)
	{
        Intent retval = new Intent("com.lorroto.suara.knalpot.motor.Audio594226.PlaylistManager.action.LOAD", null, 
			context, Audio594226_PlaylistManager.class);
        retval.putExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.FILENAME", filename);
        // 0 here just means "load the playlist no matter what it's age is"
        retval.putExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return retval;
    }
    
    /**
     * Reads the header first to get the timestamp, and reads the body only if the file is fresh
     * enough. Returns null when the file is stale, missing, unreadable, cancelled or failed. A
     * cancelled read is reported by the caller; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
        Playlist retval = null;
        this.loader = new Playlist.PlaylistStore();
        if(loader != null)
		{
            try
			{
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (this.loader.isCancelled() || this.loader.isFailed())
				{
                    if (this.loader.isFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
                } 
				else
				{
                    long deltaTimeMillis = currentTimeMillis - this.loader.timestamp;
                    // Example: with maxAge 86400000 and a file written 90000000 ms ago, the result
                    // is STALE. A timestamp in the future gives a negative delta, which is also
                    // STALE unless maxAge <= 0.
                    if(maxAgeMillis <= 0 || (deltaTimeMillis >= 0 && deltaTimeMillis <= maxAgeMillis))
					{
                        retval = this.loader.readPlaylist(this);
                        // FRESH is set and AudioService is told before onHandleIntent checks for
                        // cancellation. A load cancelled after this point has still notified
                        // AudioService.
                        this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(retval);
                    }
					else
					{
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
            }
			catch(FileNotFoundException ex)
			{
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
			catch(IOException ex)
			{
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return retval;
    }
    
	@Override
    protected void onHandleIntent(Intent intent)
	{
        // The framework may pass a null intent; such an intent is ignored.
        if(intent != null)
		{
            String action = intent.getAction();
            if("com.lorroto.suara.knalpot.motor.Audio594226.PlaylistManager.action.LOAD".equals(action))
			{
                
                // update the manager status to indicate we started loading the list
                this.setStatus(PlaylistStatus.LOADING);
                
                // the FILENAME extra specifies the file to load, and the optional
                // MAX_AGE_MILLISECS extra specifies a threshold if we only want to load the
                // list if the "cache" is not too old...
                String filename = intent.getStringExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.FILENAME");
                // 86400000 ms is 24 hours, used when the extra is absent.
                long maxAgeInMillisecs = intent.getLongExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.MAX_AGE_MILLISECS", 
					86400000L);
				
                // A missing or empty filename fails before any file access. The ERROR broadcast
                // then has no FILENAME extra.
                if(null == filename || "".equals(filename))
				{
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                
                // attempt to load the song list...
                Playlist retval = this.loadPlaylist(filename, maxAgeInMillisecs);
				
				// stop here if loading or expanding was cancelled
				if(this.cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
				{
					// Checked after the load, so a cancel wins even over a playlist that was read,
					// and the current playlist is left as it was.
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
					return;
				}
					
                // alert the GUI that it can attempt to expand the playlist.
                if(null != retval)
				{
                    Intent playlistLoadedIntent = new Intent();
                    playlistLoadedIntent.setAction("com.lorroto.suara.knalpot.motor.Audio594226.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before broadcasting so that receivers can read it through
					// getCurrentPlaylist.
					setCurrentPlaylist(retval);
                    playlistLoadedIntent.putExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.FILENAME", filename);
                    playlistLoadedIntent.putExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.PLAYLIST_ID", retval.id);
                    broadcaster.sendBroadcast(playlistLoadedIntent);
                }
				else
				{
                    Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction("com.lorroto.suara.knalpot.motor.Audio594226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Tells receivers why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING.
                    playlistNotLoadedIntent.putExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.STATUS", this.status.name());
                    playlistNotLoadedIntent.putExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(playlistNotLoadedIntent);
                }
			}
			else if("com.lorroto.suara.knalpot.motor.Audio594226.PlaylistManager.action.EXPAND".equals(action))
			{

				// update the manager status to indicate we started expanding the playlist
				this.setStatus(PlaylistStatus.EXPANDING);

				// if the current playlist is set (and legit) ...
				Playlist playlist = getCurrentPlaylist();
				
				// Expanding needs a playlist that was loaded earlier. With none, ERROR_EXPANDING
				// is broadcast with neither filename nor id.
				if(null != playlist)
				{
					// retrieve the items from the intent...
                    String playlistId = playlist.id;
                    // All four arrays must exist. An id of 0 makes getStringArray throw
                    // Resources.NotFoundException, which is not caught here.
                    int filesResId = intent.getIntExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.FILENAME");
					// A null filename still passes this test, but savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)) && 
						intent.getBooleanExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					Playlist expanded = null;
					
					if(this.cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						return;
					}
                    else if(null != playlist)
					{
                        Resources resources = this.getResources();
                        if(null != resources)
						{
                            // The builder takes the id and name; source, options, settings and
                            // extras are copied below so the expanded list keeps them.
                            this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if(null != this.expander)
							{
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);
                                Playlist.PlaylistBuilder builder = this.expander;
                                builder.source = playlist.source;
                                builder.options = playlist.options;
                                builder.settings = playlist.settings;
                                builder.extras = playlist.extras;
                                expanded = builder.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    
                    // A cancelled expander discards the result even if build returned one.
                    if(null != this.expander && this.expander.isCancelled())
					{
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }

					if(null != expanded)
					{
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                    }
					else
					{
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }

					// if we got here, everything was successful...
					if(null != expanded)
					{
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction("com.lorroto.suara.knalpot.motor.Audio594226.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before broadcasting so that receivers see the expanded list.
                        setCurrentPlaylist(expanded);
                        playlistExpandedIntent.putExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        broadcaster.sendBroadcast(playlistExpandedIntent);
					}

					// The save runs in this same call, after the EXPANDED broadcast. The status
					// goes from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
					if(saveAfterExpanding && null != expanded)
					{
						// this will set the status to SAVING, then SAVED or ERROR_SAVING,
						// and broadcast the result of saving
						this.savePlaylist(expanded, filename);
                    }
				} 
				else 
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if("com.lorroto.suara.knalpot.motor.Audio594226.PlaylistManager.action.SAVE".equals(action))
			{
				// update the manager status to indicate we started saving the list
				this.setStatus(PlaylistStatus.SAVING);

				// if the current playlist is set (and legit) ...
				Playlist playlist = getCurrentPlaylist();				
				String filename = intent.getStringExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.FILENAME");

				// Saves the static current playlist. A null playlist or an empty filename ends as
				// ERROR_SAVING.
				this.savePlaylist(playlist, filename);
			}
			else if("com.lorroto.suara.knalpot.motor.Audio594226.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
    }
	
	/**
	 * Needs a non-null playlist and a non-empty filename. Any failure ends with ERROR_SAVING and
	 * an ERROR broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(null != playlist && null != filename && !"".equals(filename))
		{
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistStore(playlist);
			if(this.loader == null)
			{
				return;
			}
			try
			{
				// save the file
				this.loader.save(this, filename);
				
				// alert the GUI the list was saved
				this.setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.lorroto.suara.knalpot.motor.Audio594226.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(intent);
				return;
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL reaches the loader and
	 * expander while another intent is still being handled. The CANCEL intent is queued anyway and
	 * does nothing in onHandleIntent.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, final int startId) 
	{
		if(intent != null && "com.lorroto.suara.knalpot.motor.Audio594226.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{	
			this.cancelled = true;
			// handle cleanup - stop activity on background handler...
			if(null != this.loader)
			{
				this.loader.mode = Playlist.PlaylistStore.LoadMode.CANCELLED;
			}
			
			if(null != this.expander)
			{
				this.expander.cancel();
			}
			
			// stopSelf without an id asks the service to stop even if other intents are pending.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
    }
	
	/**
	 * The status is mirrored in shared prefs so that other components can read it with getStatus.
	 * commit is synchronous, so the value is stored before the next step runs.
	 */
	private void setStatus(PlaylistStatus value)
	{
		this.status = value;
		
		// write the status into shared prefs so the main activity can read
		SharedPreferences prefs = getSharedPreferences("com.lorroto.suara.knalpot.motor.Audio594226.PlaylistManager", 
			MODE_PRIVATE);
		
        if(null != prefs)
		{
            SharedPreferences.Editor editor = prefs.edit();
            if(null != editor)
			{
                editor.putString("STATUS", value.name());
                editor.commit();
            }
        }
	}
	
	static boolean isSaving(ContextWrapper c)
	{
		PlaylistStatus playlistStatus = getStatus(c);
		// EXPANDING counts as saving, and also as loading.
		return(playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper c)
	{
		PlaylistStatus playlistStatus = getStatus(c);
		return(playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper c)
	{
		return(getStatus(c) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns the last status written by any instance, or UNKNOWN if none was ever written.
	 * valueOf throws IllegalArgumentException for a stored name that is not in the enum.
	 */
	private static PlaylistStatus getStatus(ContextWrapper c)
	{
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		final String PLAYLIST_MANAGER_STATUS = "STATUS";
		// read the status the service wrote into shared prefs
        SharedPreferences prefs = c.getSharedPreferences("com.lorroto.suara.knalpot.motor.Audio594226.PlaylistManager", 
			MODE_PRIVATE);
        if(null != prefs && prefs.contains(PLAYLIST_MANAGER_STATUS))
		{
            retval = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_STATUS, 
				PlaylistStatus.UNKNOWN.name()));
        }
		return retval;
	}
	
	/**
	 * filename and playlistId are optional and are left out when null. STATUS always carries the
	 * current status.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.lorroto.suara.knalpot.motor.Audio594226.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.STATUS", this.status.name());
		if(null != filename)
		{
			errorIntent.putExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.FILENAME", filename);
		}
		if(null != playlistId)
		{
			errorIntent.putExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}
}
