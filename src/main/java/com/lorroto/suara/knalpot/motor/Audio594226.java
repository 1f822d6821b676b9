package com.lorroto.suara.knalpot.motor;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.support.v4.content.LocalBroadcastManager;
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

/**
 * The activity is its own click listener and PlaylistAdapter row callback, so onCreate hands this
 * instance to the play, pause, prev, next, shuffle and repeat buttons, and refreshPlaylistAdapter
 * hands it to the adapter for both row taps and row context menus.
 */
public class Audio594226 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultFlag = true;
    /**
     * Static, so one ParentNavigation instance serves every instance of this activity;
     * isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentNavigation activityHelper = new AndromoActivity.ParentNavigation();
    /**
     * Swatch colour from onToolbarSwatchReady, used as the background of the inflated music
     * controls; it stays 0 until a swatch other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * under StatusText, and comparing it with the no_track string decides whether updatePlayerUi,
     * the Stopped state and NOW_PLAYING_TEXT_CHANGED replace the shown title.
     */
    private String statusText;
    /**
     * Service object taken from the binder in playerConnection, so method calls and field writes
     * such as startIndex go straight to the running service. It is null before the connection
     * arrives and after onDestroy, and most callers check for that first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return value in onStart, before the connection exists, and again when
     * it connects; it keeps onStart from binding twice and tells onStop to unbind.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started each time the cache service connects and cancelled in onStop; its background loop
     * checks isCancelled between tracks.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Track info dialog state. The strings are what onPrepareDialog puts into dialog 2, and all of
     * them plus the scroll offset go into the saved-state bundle so a recreated activity can show
     * the same dialog again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is under way; it is cleared when the lookup finishes or is cancelled.
     * While non-null it is saved in the bundle, and onCreate then passes an age limit of 0 if it
     * asks the manager to load the saved playlist.
     */
    AudioItem trackInfoItem;
    /**
     * Running info lookup; cancelled when the progress dialog is cancelled and in onDestroy, and
     * cleared by showTrackInfo once a result is delivered.
     */
    InfoTask trackInfoTask;
    /**
     * A live stream address that canQueryStream refuses, so dialog 3 shows empty info for it
     * instead of starting a metadata lookup. It is volatile and is carried across recreation in
     * the saved-state bundle.
     */
    volatile String failedStreamUri;
    /**
     * True when Playlist.hasTracks finds tracks in the resource arrays. In that case the list
     * comes from the playlist manager instead of being built in onCreate, the list is handed to
     * the manager for saving in onStop, ads resume in onRestart, and the value itself is kept in
     * the bundle.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next point where both the playlist and the service exist starts playback from
     * track 0; an explicit autoPlayTrack index takes precedence over it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action in the options menu; null before the menu is created or when the entry was
     * removed because needRefreshAction is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when progress was requested while refreshMenuItem was null, so onCreateOptionsMenu
     * expands the item once it exists. It survives recreation through the bundle.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps the refresh entry: true when the playlist can be expanded by
     * the manager, or as restored from the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is up; the OK button and cancelling clear it, and onSaveInstanceState
     * reads it to decide whether to capture the scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * The activity's list. It is replaced by the service's own instance when onServiceConnected
     * finds the two are the same list, and by the manager's list when one is loaded or expanded.
     */
    private Playlist playlist;
    private AudioCacheApi pendingCacheTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not resolved yet; onCreate fills in the accent colour. Share text falls back to
     * this colour's name from ColorUtils when no track description is available.
     */
    int themeColor = -1;
    // request code (1..3) and list position of a ringtone request waiting for a permission
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * normalColor tints play, pause, prev, next, the title and the time labels, and marks an
     * active shuffle or repeat mode; tintColor marks inactive modes. applyThemeColors replaces
     * both, except that with -1 and no toolbar theme resource normalColor keeps this start value.
     */
    private int normalColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBound is true only between onServiceConnected and either onServiceDisconnected or
     * onStop; serviceBindRequested records that bindService was called and not yet undone, and
     * onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These gate the ringtone, notification, alarm and share entries both when the context menu is
     * built and when a choice is handled; shareVisible decides whether the toolbar shows a share
     * action. No code in this class changes them after initialisation.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Visibility to apply on the next blink tick; the tick applies it and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread; lookup results use it to swap dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
     * onServiceConnected and refreshPlaylistAdapter first finds both a playlist and a service acts
     * on it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Player connection: it stores the service, refreshes the bar, then reconciles playlists. If
     * the service already holds a non-empty list that isSameAs the activity's, the activity
     * switches to the service's instance; if the service has no list or an empty one, the
     * activity's list is handed over; a different non-empty list on the service is left alone.
     * Pending auto-play is then started.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            Audio594226.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            Audio594226.this.serviceBound = true;
            // Runs before the playlist reconciliation below, so the bar reflects whether the
            // service was already playing this list when the activity reconnected.
            Audio594226.this.updatePlayerUi();
            if (Audio594226.this.audioService != null && Audio594226.this.isPlayingCurrentPlaylist() && Audio594226.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio594226.this.startTitleBlink();
            }
            if (Audio594226.this.playlist != null && Audio594226.this.audioService != null) {
                Playlist serviceList = Audio594226.this.audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (Audio594226.this.playlist.isSameAs(serviceList)) {
                        // From here the activity and the service refer to one Playlist object, and
                        // the adapter is pointed at it as well.
                        Audio594226.this.playlist = serviceList;
                        Audio594226.this.audioService.startIndex = 0;
                        Audio594226.this.audioService.setPlayWhenReady(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Audio594226.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // Handing over only loads the list; setPlayWhenReady(false) keeps the service from
                    // starting playback on its own.
                    Audio594226.this.audioService.setPlaylist(Audio594226.this.playlist);
                    Audio594226.this.audioService.startIndex = 0;
                    Audio594226.this.audioService.setPlayWhenReady(false);
                }
                // An explicit AutoPlayTrack index wins over autoPlayPending, and both are cleared
                // once used. Example: launched with AutoPlayTrack 4 gives playFromPosition(4) and
                // autoPlayTrack back to -1.
                if (Audio594226.this.autoPlayTrack >= 0) {
                    Audio594226.this.playFromPosition(Audio594226.this.autoPlayTrack);
                    Audio594226.this.autoPlayTrack = -1;
                    Audio594226.this.autoPlayPending = false;
                } else if (Audio594226.this.autoPlayPending) {
                    Audio594226.this.playFromPosition(0);
                    Audio594226.this.autoPlayPending = false;
                }
            }
            // Indicators come from saved preferences, not from the service, so they match what
            // onPrepareOptionsMenu checks.
            Audio594226.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio594226.this.serviceBound = false;
        }
    };
    /**
     * Cache connection: after storing the service it switches to the shared cache file, merges
     * this activity's own cache file into it, and then starts CacheSyncTask to bring cache records
     * in line with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            Audio594226.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            Audio594226.this.cacheBound = true;
            Audio594226.this.cacheService.switchTo("audio_cache.dat");
            Audio594226.this.cacheService.loadAndMerge("Audio594226_cache.dat");
            Audio594226.this.cacheSyncTask = new CacheSyncTask();
            // CacheSyncTask takes no constructor argument, so its activity field must be set
            // before execute; doInBackground reads the playlist and both services through it.
            Audio594226.this.cacheSyncTask.activity = Audio594226.this;
            Audio594226.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // A dropped cache connection clears the flag so the next onStart binds again.
            Audio594226.this.cacheBound = false;
            Audio594226.this.pendingCacheTask = null;
        }
    };
    /**
     * Blinks the elapsed-time view. Each tick flips blinkVisible. INVISIBLE rather than GONE keeps
     * the view's space, so the bar does not reflow while it blinks.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio594226.this.currentTimeView != null) {
                if (Audio594226.this.blinkVisible) {
                    Audio594226.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio594226.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio594226.this.blinkVisible = !Audio594226.this.blinkVisible;
            }
        }
    });
    /**
     * Progress poller for the seek bar. Each run reads the service position and, while the service
     * reports playing, reschedules itself one second later on the seek bar; once playback stops or
     * pauses the chain ends until updatePlayerUi starts it again. A position of -1 shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio594226.this.audioService != null) {
                if (Audio594226.this.seekBar != null) {
                    int position = Audio594226.this.audioService.getPosition();
                    if (position != -1) {
                        Audio594226.this.seekBar.setProgress(position);
                        Audio594226.this.setCurrentTime(TimeFormat.format(position));
                    } else {
                        Audio594226.this.seekBar.setProgress(position);
                        Audio594226.this.setCurrentTime("0:00");
                    }
                    if (Audio594226.this.audioService.isPlaying()) {
                        Audio594226.this.seekBar.postDelayed(Audio594226.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the screen in a fixed order: inflate and wire the controls, set up the list, restore
     * saved state, read auto-play from the intent, then choose the playlist source. The manager's
     * replies arrive as broadcasts, and PlaylistManagerReceiver is registered in onStart, which
     * follows this method.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Obtained here because onStart registers and onStop unregisters all three receivers with
        // it.
        Audio594226.this.localBroadcastManager = LocalBroadcastManager.getInstance(Audio594226.this);
        Audio594226.this.setToolbarTitle(R.string.Audio594226_activity_title);
        ViewStub stub = Audio594226.this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id given in its own layout.
            // onToolbarSwatchReady looks it up by R.id.music_controls and casts it to
            // LinearLayout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (Audio594226.this.playButton == null) {
            Audio594226.this.playButton = Audio594226.this.findViewById(R.id.play);
        }
        if (Audio594226.this.playButton != null) {
            Audio594226.this.playButton.setOnClickListener(Audio594226.this);
        }
        if (Audio594226.this.pauseButton == null) {
            Audio594226.this.pauseButton = Audio594226.this.findViewById(R.id.pause);
        }
        if (Audio594226.this.pauseButton != null) {
            Audio594226.this.pauseButton.setOnClickListener(Audio594226.this);
        }
        ImageButton prevButton = Audio594226.this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(Audio594226.this);
        }
        ImageButton nextButton = Audio594226.this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(Audio594226.this);
        }
        ImageButton shuffleMode = Audio594226.this.findViewById(R.id.indicator_shuffle);
        if (shuffleMode != null) {
            shuffleMode.setOnClickListener(Audio594226.this);
        }
        ImageButton repeatMode = Audio594226.this.findViewById(R.id.indicator_repeat);
        if (repeatMode != null) {
            repeatMode.setOnClickListener(Audio594226.this);
        }
        // The layout must contain R.id.recycler: unlike the controls, it is used without a null
        // check. Fixed size tells RecyclerView that item changes don't alter its own size.
        Audio594226.this.recyclerView = Audio594226.this.findViewById(R.id.recycler);
        Audio594226.this.recyclerView.setHasFixedSize(true);
        Audio594226.this.layoutManager = new LinearLayoutManager(Audio594226.this);
        Audio594226.this.recyclerView.setLayoutManager((RecyclerView.LayoutManager)Audio594226.this.layoutManager);
        if (Audio594226.this.themeColor == -1) {
            Audio594226.this.themeColor = ColorUtils.getAccentColor(Audio594226.this);
        }
        boolean shouldStartProgress;
        // Restores state written by onSaveInstanceState. shouldStartProgress becomes true when the
        // track info dialog was showing or a lookup was still running; for example, a rotation
        // during an info fetch restores trackInfoItem, and the load request below then uses 0 as
        // the saved playlist's age limit.
        if (icicle != null) {
            shouldStartProgress = icicle.getBoolean("ShowingTrackInfo");
            Audio594226.this.showingTrackInfo = shouldStartProgress;
            Audio594226.this.failedStreamUri = icicle.getString("LastBad7Html");
            Audio594226.this.trackInfoItem = (AudioItem)icicle.getParcelable("GettingTrackInfo");
            if (Audio594226.this.trackInfoItem != null) {
                shouldStartProgress = true;
            }
            Audio594226.this.trackInfoTitle = icicle.getString("TrackInfoTitle");
            Audio594226.this.trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            Audio594226.this.trackInfoArtist = icicle.getString("TrackInfoArtist");
            Audio594226.this.trackInfoYear = icicle.getString("TrackInfoYear");
            Audio594226.this.trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            Audio594226.this.trackInfoDescription = icicle.getString("TrackInfoDescription");
            Audio594226.this.trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            Audio594226.this.statusText = icicle.getString("StatusText");
            // The restored title is put back into the view right away; updatePlayerUi may replace
            // it later when the service connects.
            if (Audio594226.this.statusText != null) {
                Audio594226.this.setTrackTitle(Audio594226.this.statusText);
            }
            Audio594226.this.refreshInProgress = icicle.getBoolean("StartProgressWhenActionReady");
            Audio594226.this.needRefreshAction = icicle.getBoolean("NeedRefreshAction");
            Audio594226.this.playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        } else {
            shouldStartProgress = false;
        }
        Intent intent = Audio594226.this.getIntent();
        if (intent != null) {
            // -1 when the extra is missing; otherwise the index is played once the playlist and
            // the service are both available.
            Audio594226.this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        Audio594226.this.autoPlayPending = false;
        // Three cases: manager idle and resource tracks found, so ask it to load the saved list;
        // manager idle and no such tracks, so build the list here; manager busy, so wait for its
        // broadcast and only restore the menu flags and progress.
        if (!Audio594226_PlaylistManager.isLoading(Audio594226.this)) {
            Audio594226.this.playlistExpandable = Playlist.hasTracks(Audio594226.this, R.array.Audio594226_track_types, R.array.Audio594226_track_files);
            if (Audio594226.this.playlistExpandable) {
                Audio594226.this.needRefreshAction = true;
                // a saved playlist younger than one day is reused unless track info is being restored
                long maxAge = (!Audio594226.this.showingTrackInfo && !shouldStartProgress) ? 86400000L : 0L;
                // LOAD asks the manager for Audio594226_playlist.json; it answers PLAYLIST_LOADED
                // or PLAYLIST_NOT_LOADED, and the latter makes the receiver request an expansion
                // instead.
                Intent loadIntent = new Intent("com.lorroto.suara.knalpot.motor.Audio594226.PlaylistManager.action.LOAD", null, Audio594226.this, Audio594226_PlaylistManager.class);
                loadIntent.putExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.FILENAME", "Audio594226_playlist.json");
                loadIntent.putExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                Audio594226.this.startService(loadIntent);
            } else {
                // Direct build: the key and id here match the ones expandPlaylist uses, and the
                // modes come from preferences so a rebuilt list keeps the user's shuffle and
                // repeat choice.
                Playlist.Builder builder = new Playlist.Builder(Audio594226.this);
                builder.key = "Audio594226/playlist_1033535_622955_594226";
                Playlist.Builder resourceBuilder = builder.withResources(Audio594226.this, R.array.Audio594226_track_files, R.array.Audio594226_track_titles, R.array.Audio594226_track_descriptions, R.array.Audio594226_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = Audio594226.this.getSavedShuffleMode();
                resourceBuilder.repeatMode = Audio594226.this.getSavedRepeatMode();
                resourceBuilder.id = Audio594226.this.getClass().getName();
                Audio594226.this.playlist = resourceBuilder.build();
                // The adapter is created here; no service is held yet in this new instance, so its
                // auto-play step is skipped and onServiceConnected handles auto-play instead.
                Audio594226.this.refreshPlaylistAdapter();
            }
        } else {
            // Only a fresh start recomputes the flags; after recreation the values restored from
            // the bundle stand.
            if (icicle == null) {
                Audio594226.this.needRefreshAction = Audio594226.this.playlistExpandable = Playlist.hasTracks(Audio594226.this, R.array.Audio594226_track_types, R.array.Audio594226_track_files);
            }
            // refreshMenuItem is still null in this new instance, so showRefreshProgress only
            // marks the progress as pending for onCreateOptionsMenu.
            if (Audio594226_PlaylistManager.isExpanding(Audio594226.this)) {
                Audio594226.this.showRefreshProgress();
            }
        }
        // The hardware volume keys control playback volume on this screen.
        Audio594226.this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        Audio594226.this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
        // displayRotation stays -1 if no display is returned.
        Display display = ((WindowManager)Audio594226.this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            Audio594226.this.displayRotation = display.getRotation();
        }
        // Colours start from the toolbar theme; onToolbarSwatchReady may later call this again
        // with a swatch colour.
        Audio594226.this.applyThemeColors(-1);
    }

    /**
     * Dialogs are created through the managed showDialog mechanism: 2 is the track info view and 3
     * is the indeterminate progress shown while a lookup runs. A created dialog is reused until
     * removeDialog, and onPrepareDialog runs before each showing, which is where dialog 2 is
     * filled and dialog 3 starts the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2: {
                // trackInfoView is replaced whenever dialog 2 is created; onPrepareDialog,
                // onSaveInstanceState and scrollTrackInfo all read views from it.
                Audio594226.this.trackInfoView = LayoutInflater.from(Audio594226.this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio594226.this).setView(Audio594226.this.trackInfoView).setPositiveButton(android.R.string.ok, (DialogInterface.OnClickListener)new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        Audio594226.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener((DialogInterface.OnCancelListener)new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio594226.this.showingTrackInfo = false;
                    }
                });
                return builder.create();
            }
            case 3: {
                ProgressDialog progress = new ProgressDialog(Audio594226.this);
                progress.setMessage(Audio594226.this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener((DialogInterface.OnCancelListener)new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        // Cancelling stops the lookup and removes the dialog, so the next
                        // showDialog(3) creates a fresh one and onPrepareDialog starts a new
                        // lookup. Without a running task the cancel only dismisses it.
                        if (Audio594226.this.trackInfoTask != null) {
                            Audio594226.this.trackInfoTask.cancel(true);
                            Audio594226.this.trackInfoTask = null;
                            Audio594226.this.trackInfoItem = null;
                            Audio594226.this.removeDialog(3);
                        }
                    }
                });
                return progress;
            }
            default: {
                return Audio594226.super.onCreateDialog(id);
            }
        }
    }

    /**
     * Cancels an unfinished lookup and drops the track-info item; the service reference goes too,
     * since onStop has already unbound.
     */
    @Override
    protected void onDestroy() {
        if (Audio594226.this.trackInfoTask != null) {
            Audio594226.this.trackInfoTask.cancel(true);
            Audio594226.this.trackInfoTask = null;
        }
        Audio594226.this.trackInfoItem = null;
        Audio594226.this.audioService = null;
        Audio594226.super.onDestroy();
    }

    /**
     * Checks the submenu entries from saved preferences on every menu preparation. Example: a
     * stored REPEAT_MODE of ONE_TRACK checks repeat_mode_single, while OFF or any other mode
     * checks repeat_mode_off. Shuffle shows as on unless the stored mode is SEQUENTIAL.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int selected;
        boolean handled = false;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                selected = R.id.shuffle_mode_on;
                if (Audio594226.this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    selected = R.id.shuffle_mode_off;
                }
                MenuItem subItem = subMenu.findItem(selected);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = Audio594226.this.getSavedRepeatMode();
                selected = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ONE_TRACK: {
                        selected = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        selected = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem repeatItem = repeatMenu.findItem(selected);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        handled = Audio594226.super.onPrepareOptionsMenu(menu);
        return handled;
    }

    /**
     * Request codes 1, 2 and 3 are the ones checkRingtonePermission passes for ringtone,
     * notification and alarm. An empty result array, as with an interrupted request, counts as
     * denied. Example: code 3 granted gives setRingtoneOfType(pendingItemIndex, TYPE_ALARM). The
     * pending pair is cleared afterwards for every code, including ones handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int ringtoneType;
        int n;
        switch (requestCode) {
            case 1: {
                ringtoneType = RingtoneManager.TYPE_RINGTONE;
                n = 1;
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    n = 0;
                }
                if (n != 0) {
                    Audio594226.this.setRingtoneOfType(Audio594226.this.pendingItemIndex, ringtoneType);
                }
                break;
            }
            case 2: {
                ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                n = 1;
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    n = 0;
                }
                if (n != 0) {
                    Audio594226.this.setRingtoneOfType(Audio594226.this.pendingItemIndex, ringtoneType);
                }
                break;
            }
            case 3: {
                ringtoneType = RingtoneManager.TYPE_ALARM;
                n = 1;
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    n = 0;
                }
                if (n != 0) {
                    Audio594226.this.setRingtoneOfType(Audio594226.this.pendingItemIndex, ringtoneType);
                }
                break;
            }
            default: {
                Audio594226.super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        Audio594226.this.pendingRequestCode = -1;
        Audio594226.this.pendingItemIndex = -1;
    }

    /**
     * Ad resumption is tied to the manager-backed playlist.
     */
    @Override
    protected void onRestart() {
        Audio594226.super.onRestart();
        if (Audio594226.this.playlistExpandable) {
            AdManager.resume();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle icicle) {
        Audio594226.super.onRestoreInstanceState(icicle);
    }

    @Override
    protected void onResume() {
        Audio594226.super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        Audio594226.this.retainingInstance = true;
        Object o = Audio594226.super.onRetainCustomNonConfigurationInstance();
        return o;
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is captured only while dialog 2 is
     * showing; otherwise TrackInfoScrollY is left out and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Audio594226.super.onSaveInstanceState(outState);
        if (Audio594226.this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", Audio594226.this.trackInfoItem);
        }
        outState.putString("LastBad7Html", Audio594226.this.failedStreamUri);
        outState.putBoolean("ShowingTrackInfo", Audio594226.this.showingTrackInfo);
        if (Audio594226.this.showingTrackInfo && Audio594226.this.trackInfoView != null) {
            View scrollView = Audio594226.this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                Audio594226.this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", Audio594226.this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", Audio594226.this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", Audio594226.this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", Audio594226.this.trackInfoArtist);
        outState.putString("TrackInfoYear", Audio594226.this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", Audio594226.this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", Audio594226.this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", Audio594226.this.refreshInProgress);
        outState.putBoolean("NeedRefreshAction", Audio594226.this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", Audio594226.this.playlistExpandable);
        outState.putString("StatusText", Audio594226.this.statusText);
    }

    /**
     * Binds the player and cache services, registers the three local receivers, then refreshes the
     * bar with whatever service reference is already held. Each step has its own flag or
     * null-field guard, so repeating onStart without onStop adds nothing, while onStop clears
     * those guards for the next start. The player connection completes later through
     * playerConnection.
     */
    @Override
    protected void onStart() {
        Audio594226.super.onStart();
        Audio594226.this.playerType = PodcastPreferences.getPlayerType(Audio594226.this);
        // serviceBindRequested blocks a second bind between bindService and onServiceConnected,
        // and onStop clears both flags after unbinding. BIND_AUTO_CREATE creates the service if
        // needed.
        if (!Audio594226.this.serviceBound && !Audio594226.this.serviceBindRequested) {
            Audio594226.this.serviceBindRequested = true;
            Intent startIntent = new Intent("com.lorroto.suara.knalpot.motor.audio.action.START", null, Audio594226.this, AudioService.class);
            startIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.PLAYER_TYPE", 0);
            Audio594226.this.bindService(startIntent, Audio594226.this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!Audio594226.this.cacheBound) {
            // cacheBound holds bindService's result, so a failed bind leaves it false and the next
            // onStart tries again.
            Audio594226.this.cacheBound = Audio594226.this.bindService(new Intent(Audio594226.this, AudioCacheService.class), Audio594226.this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (Audio594226.this.audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.lorroto.suara.knalpot.motor.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.lorroto.suara.knalpot.motor.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.lorroto.suara.knalpot.motor.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.lorroto.suara.knalpot.motor.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.lorroto.suara.knalpot.motor.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            Audio594226.this.audioServiceReceiver = new AudioServiceReceiver();
            if (Audio594226.this.audioServiceReceiver != null) {
                Audio594226.this.localBroadcastManager.registerReceiver(Audio594226.this.audioServiceReceiver, audioFilter);
            }
        }
        if (Audio594226.this.setRingtoneReceiver == null) {
            // Listens for SetRingtoneService's success and error replies.
            IntentFilter ringtoneFilter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
            ringtoneFilter.addAction(SetRingtoneService.ERROR);
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            Audio594226.this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (Audio594226.this.setRingtoneReceiver != null) {
                Audio594226.this.localBroadcastManager.registerReceiver(Audio594226.this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (Audio594226.this.playlistManagerReceiver == null) {
            // All five manager replies share this receiver; PLAYLIST_SAVED produces no change
            // there.
            IntentFilter playlistManagerFilter = new IntentFilter("com.lorroto.suara.knalpot.motor.Audio594226.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.lorroto.suara.knalpot.motor.Audio594226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.lorroto.suara.knalpot.motor.Audio594226.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.lorroto.suara.knalpot.motor.Audio594226.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.lorroto.suara.knalpot.motor.Audio594226.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            Audio594226.this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (Audio594226.this.playlistManagerReceiver != null) {
                Audio594226.this.localBroadcastManager.registerReceiver(Audio594226.this.playlistManagerReceiver, playlistManagerFilter);
            }
        }
        Audio594226.this.updatePlayerUi();
    }

    /**
     * Tears down what onStart set up. A manager-backed list is handed to the manager for saving
     * unless a save is already running. Clearing trackTitleView makes the next updatePlayerUi take
     * the title from the service again, since it refreshes the title whenever that field is null;
     * seekBar is also looked up again there.
     */
    @Override
    protected void onStop() {
        Audio594226.super.onStop();
        if (Audio594226.this.playlistExpandable) {
            if (!Audio594226_PlaylistManager.isSaving(Audio594226.this)) {
                Audio594226.this.savePlaylistService();
            }
        }
        if (Audio594226.this.cacheSyncTask != null) {
            Audio594226.this.cacheSyncTask.cancel(true);
            Audio594226.this.cacheSyncTask = null;
        }
        if (Audio594226.this.serviceBound || Audio594226.this.serviceBindRequested) {
            Audio594226.this.unbindService(Audio594226.this.playerConnection);
            Audio594226.this.serviceBound = false;
            Audio594226.this.serviceBindRequested = false;
        }
        if (Audio594226.this.cacheBound) {
            Audio594226.this.unbindService(Audio594226.this.cacheConnection);
            Audio594226.this.cacheBound = false;
        }
        if (Audio594226.this.audioServiceReceiver != null) {
            Audio594226.this.localBroadcastManager.unregisterReceiver(Audio594226.this.audioServiceReceiver);
            Audio594226.this.audioServiceReceiver = null;
        }
        if (Audio594226.this.setRingtoneReceiver != null) {
            Audio594226.this.localBroadcastManager.unregisterReceiver(Audio594226.this.setRingtoneReceiver);
            Audio594226.this.setRingtoneReceiver = null;
        }
        if (Audio594226.this.playlistManagerReceiver != null) {
            Audio594226.this.localBroadcastManager.unregisterReceiver(Audio594226.this.playlistManagerReceiver);
            Audio594226.this.playlistManagerReceiver = null;
        }
        // A paused track's blinking starts again when the player reconnects.
        Audio594226.this.blinkTimer.stop();
        Audio594226.this.trackTitleView = null;
        Audio594226.this.seekBar = null;
        Audio594226.this.hideRefreshProgress();
    }

    /**
     * A toolbarColor of -1 leaves the controls' background as it was; m goes to applyThemeColors,
     * where -1 means use the toolbar theme's primary colour. Example: (-1, -1) only reapplies the
     * theme-derived colours.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int m) {
        if (toolbarColor != -1) {
            Audio594226.this.toolbarColor = toolbarColor;
            LinearLayout controlsRoot = Audio594226.this.findViewById(R.id.music_controls);
            if (controlsRoot != null) {
                controlsRoot.setBackgroundColor(Audio594226.this.toolbarColor);
            }
        }
        Audio594226.this.applyThemeColors(m);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The menu item's id is the playlist position and its group is the action, as
     * onCreateTrackContextMenu adds them. Group 6 starts the track info lookup by storing the item
     * and showing dialog 3. When a case breaks out of the switch, as with a disabled action or a
     * missing item, control reaches the final return true, so the selection still counts as
     * handled. An id of -1 goes straight to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent shareIntent;
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                switch(groupId) {
                    // Ringtone flow: without write-settings access the user is first sent to the
                    // system screen, whose result onActivityResult turns into the
                    // storage-permission step; the group number travels on as the request code.
                    case 1: {
                        if (!Audio594226.this.ringtoneAllowed) {
                            break;
                        }
                        if (Audio594226.this.canWriteSettings()) {
                            Audio594226.this.checkRingtonePermission(1, position);
                        } else {
                            Audio594226.this.checkWriteSettingsPermission(1, position);
                        }
                        return true;
                    }
                    case 2: {
                        if (!Audio594226.this.notificationAllowed) {
                            break;
                        }
                        if (Audio594226.this.canWriteSettings()) {
                            Audio594226.this.checkRingtonePermission(2, position);
                        } else {
                            Audio594226.this.checkWriteSettingsPermission(2, position);
                        }
                        return true;
                    }
                    case 3: {
                        if (!Audio594226.this.alarmAllowed) {
                            break;
                        }
                        if (Audio594226.this.canWriteSettings()) {
                            Audio594226.this.checkRingtonePermission(3, position);
                        } else {
                            Audio594226.this.checkWriteSettingsPermission(3, position);
                        }
                        return true;
                    }
                    case 4: {
                        if (!Audio594226.this.shareAllowed) {
                            break;
                        }
                        // Share: the text comes from describeItem, or from the themed-colour
                        // fallback when the item has neither title nor uri; a null playlist or
                        // item shows a toast and falls through.
                        shareIntent = null;
                        if (Audio594226.this.playlist != null) {
                            AudioItem audioItem = Audio594226.this.playlist.itemAt(position);
                            if (audioItem != null) {
                                String title = Audio594226.this.describeItem(audioItem);
                                if (title.length() == 0) {
                                    title = Audio594226.this.getString(R.string.listening_to, ColorUtils.getColorName(Audio594226.this, Audio594226.this.themeColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(Audio594226.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio594226.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent == null) {
                            break;
                        }
                        Audio594226.this.startActivity(shareIntent);
                        return true;
                    }
                    // Download and then play: a PLAY intent for this track is wrapped in a
                    // PendingIntent and handed to the cache service, together with a PendingIntent
                    // that reloads the saved playlist. Each PendingIntent gets its own request
                    // code from RequestCodes.next(), so they stay distinct. Live sources and
                    // non-cacheable items are skipped.
                    case 11: {
                        if (Audio594226.this.playlist != null) {
                            AudioItem audioItem = Audio594226.this.playlist.itemAt(position);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                                Intent downloadIntent;
                                int startPlaybackRequestCode = RequestCodes.next();
                                Playlist clonedList = Audio594226.this.playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.lorroto.suara.knalpot.motor.audio.action.PLAY", null, Audio594226.this, AudioService.class);
                                playIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.PLAYER_TYPE", 0);
                                if (clonedList != null) {
                                    playIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.PLAYLIST_ID", clonedList.id);
                                }
                                playIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.PLAYLIST_MANAGER_PREFIX", Audio594226_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio594226_PlaylistManager.createLoadIntent(Audio594226.this, "Audio594226_playlist.json");
                                playIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio594226.this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent servicePlaybackIntent = PendingIntent.getService(Audio594226.this, startPlaybackRequestCode, playIntent, 0);
                                if (servicePlaybackIntent != null) {
                                    // A bound cache service takes the download call directly;
                                    // otherwise a DOWNLOAD intent starts the service with the same
                                    // autoplay data.
                                    if (Audio594226.this.cacheService != null) {
                                        Audio594226.this.cacheService.startDownload(audioItem.uri, false, true, servicePlaybackIntent);
                                    } else {
                                        downloadIntent = new Intent("com.lorroto.suara.knalpot.motor.AudioCache.action.DOWNLOAD", null, Audio594226.this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.AUTOPLAY_INTENT", servicePlaybackIntent);
                                        Audio594226.this.startService(downloadIntent);
                                    }
                                    getEventKey();
                                    Audio594226.this.getActivityTitleForAnalytics();
                                    return true;
                                }
                                Toast.makeText(Audio594226.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break;
                    }
                    // Download only; the started-service path passes AUTOPLAY false and no
                    // playback intent.
                    case 12: {
                        if (Audio594226.this.playlist != null) {
                            AudioItem audioItem = Audio594226.this.playlist.itemAt(position);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                                if (Audio594226.this.cacheService != null) {
                                    Audio594226.this.cacheService.download(audioItem.uri);
                                } else {
                                    Intent downloadIntent = new Intent("com.lorroto.suara.knalpot.motor.AudioCache.action.DOWNLOAD", null, Audio594226.this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.AUTOPLAY", false);
                                    Audio594226.this.startService(downloadIntent);
                                }
                                return true;
                            }
                        }
                        break;
                    }
                    // Cancelling needs the bound cache service; there is no intent fallback here.
                    case 13: {
                        if (Audio594226.this.playlist != null && Audio594226.this.cacheService != null) {
                            AudioItem audioItem = Audio594226.this.playlist.itemAt(position);
                            if (audioItem != null) {
                                Audio594226.this.cacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                        break;
                    }
                    // Both groups play the row through playFromPosition.
                    case 14:
                    case 15: {
                        Audio594226.this.playFromPosition(position);
                        getEventKey();
                        Audio594226.this.getActivityTitleForAnalytics();
                        return true;
                    }
                    // Pause and stop act only when the tapped row belongs to the list the service
                    // holds and is playable there; otherwise the selection falls through to return
                    // true without an action.
                    case 16: {
                        if (Audio594226.this.audioService != null && Audio594226.this.playlist != null && Audio594226.this.playlist.isSameAs(Audio594226.this.audioService.getPlaylist()) && Audio594226.this.playlist.isPlayableAt(position)) {
                            Audio594226.this.audioService.startIndex = 0;
                            Audio594226.this.audioService.setPlayWhenReady(false);
                            Audio594226.this.startService(new Intent(Audio594226.this.audioService.getPauseAction(), null, Audio594226.this, Audio594226.this.audioService.getClass()));
                            return true;
                        }
                        break;
                    }
                    case 17: {
                        if (Audio594226.this.audioService != null && Audio594226.this.playlist != null && Audio594226.this.playlist.isSameAs(Audio594226.this.audioService.getPlaylist()) && Audio594226.this.playlist.isPlayableAt(position)) {
                            Audio594226.this.audioService.startIndex = 0;
                            Audio594226.this.audioService.setPlayWhenReady(false);
                            Audio594226.this.startService(new Intent(Audio594226.this.audioService.getStopAction(), null, Audio594226.this, Audio594226.this.audioService.getClass()));
                            return true;
                        }
                        break;
                    }
                    // Resets the saved position of the row's track to 0: the service seeks to 0
                    // when it holds this list, and the cache service stores 0 for the uri. The
                    // rows are redrawn afterwards.
                    case 18: {
                        boolean serviceHandled = false;
                        if (Audio594226.this.audioService != null && Audio594226.this.playlist != null) {
                            if (Audio594226.this.playlist.isSameAs(Audio594226.this.audioService.getPlaylist()) && Audio594226.this.playlist.isPlayableAt(position)) {
                                Audio594226.this.audioService.startIndex = 0;
                                Audio594226.this.audioService.setPlayWhenReady(false);
                                Audio594226.this.audioService.seekTo(0);
                                if (Audio594226.this.cacheService != null) {
                                    Audio594226.this.cacheService.setPosition(Audio594226.this.playlist.uriAt(position), 0);
                                }
                                serviceHandled = true;
                            } else if (Audio594226.this.cacheService != null) {
                                Audio594226.this.cacheService.setPosition(Audio594226.this.playlist.uriAt(position), 0);
                                serviceHandled = true;
                            }
                            if (serviceHandled) {
                                RecyclerView.Adapter adapter = Audio594226.this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    }
                    // Deletes the cached file, through the bound service or with a DELETE intent
                    // when it isn't bound.
                    case 19: {
                        if (Audio594226.this.playlist != null) {
                            AudioItem audioItem = Audio594226.this.playlist.itemAt(position);
                            if (audioItem != null) {
                                if (Audio594226.this.cacheService != null) {
                                    Audio594226.this.cacheService.deleteFile(audioItem.uri);
                                } else {
                                    Intent deleteIntent = new Intent("com.lorroto.suara.knalpot.motor.AudioCache.action.DELETE", null, Audio594226.this.getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.FROM_URI", audioItem.uri);
                                    Audio594226.this.startService(deleteIntent);
                                }
                                return true;
                            }
                        }
                        break;
                    }
                    default: {
                        return Audio594226.super.onContextItemSelected(item);
                    }
                }
            } else if (Audio594226.this.playlist != null) {
                // Track info: the item is stored for onPrepareDialog, which starts the lookup once
                // dialog 3 is about to show.
                AudioItem audioItem = Audio594226.this.playlist.itemAt(position);
                if (audioItem != null) {
                    audioItem.source.isLive();
                    Audio594226.this.trackInfoItem = audioItem;
                    Audio594226.this.showDialog(3);
                }
            }
            return true;
        }
        return Audio594226.super.onContextItemSelected(item);
    }

    /**
     * Share is pinned to the toolbar when shareVisible is true. The refresh entry exists only with
     * needRefreshAction, and a progress requested before the menu existed is shown now that
     * refreshMenuItem can be found. The base class gets the inflater with a final false argument.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater i = this.getMenuInflater();
        i.inflate(R.menu.audio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean ret = Audio594226.super.onCreateOptionsMenu(i, menu, false);
        return ret;
    }

    /**
     * audio_main must provide the views onCreate looks up, including the music_controls stub and
     * the recycler.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Player bar clicks. Play hands the activity's list to the service and starts it at the list's
     * current index, or 0 without a list; prev and next go to the service only when it holds this
     * list, and otherwise move the list's own index and redraw the rows. Shuffle toggles between
     * SEQUENTIAL and SHUFFLE, and repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
     * each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int i = view.getId();
            if (i == R.id.play) {
                // Without a service, play, pause and stop do nothing.
                if (Audio594226.this.audioService != null) {
                    Audio594226.this.audioService.setPlaylist(Audio594226.this.playlist);
                    Audio594226.this.audioService.startIndex = 0;
                    Intent intent = new Intent(Audio594226.this.audioService.getPlayAction(), null, Audio594226.this, Audio594226.this.audioService.getClass());
                    intent.putExtra("com.lorroto.suara.knalpot.motor.extra.TRACK_INDEX", Audio594226.this.playlist != null ? Audio594226.this.playlist.currentIndex() : 0);
                    intent.putExtra("com.lorroto.suara.knalpot.motor.extra.PLAYER_TYPE", 0);
                    Audio594226.this.startService(intent);
                    getEventKey();
                    Audio594226.this.getActivityTitleForAnalytics();
                    return;
                }
            } else if (i == R.id.pause) {
                if (Audio594226.this.audioService != null) {
                    Audio594226.this.startService(new Intent(Audio594226.this.audioService.getPauseAction(), null, Audio594226.this, Audio594226.this.audioService.getClass()));
                    return;
                }
            } else if (i == R.id.stop) {
                if (Audio594226.this.audioService != null) {
                    Audio594226.this.startService(new Intent(Audio594226.this.audioService.getStopAction(), null, Audio594226.this, Audio594226.this.audioService.getClass()));
                    return;
                }
            } else if (i == R.id.prev) {
                if (Audio594226.this.isPlayingCurrentPlaylist()) {
                    Audio594226.this.startService(new Intent(Audio594226.this.audioService.getPrevAction(), null, Audio594226.this, Audio594226.this.audioService.getClass()));
                    return;
                } else if (Audio594226.this.playlist != null) {
                    Audio594226.this.playlist.previous();
                    RecyclerView.Adapter adapter = Audio594226.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                } else {
                    Toast.makeText(Audio594226.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (i == R.id.next) {
                if (Audio594226.this.isPlayingCurrentPlaylist()) {
                    Audio594226.this.startService(new Intent(Audio594226.this.audioService.getNextAction(), null, Audio594226.this, Audio594226.this.audioService.getClass()));
                    return;
                } else if (Audio594226.this.playlist != null) {
                    Audio594226.this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = Audio594226.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                } else {
                    Toast.makeText(Audio594226.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Playlist.RepeatMode savedRepeatMode;
                if (i == R.id.indicator_shuffle) {
                    if (Audio594226.this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        Audio594226.this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, Audio594226.this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        Audio594226.this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, Audio594226.this.getString(R.string.audio_shuffle_is_off));
                    }
                } else if (i == R.id.indicator_repeat) {
                    savedRepeatMode = Audio594226.this.getSavedRepeatMode();
                    switch(savedRepeatMode) {
                        case OFF: {
                            Audio594226.this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, Audio594226.this.getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            Audio594226.this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, Audio594226.this.getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            Audio594226.this.setRepeatMode(Playlist.RepeatMode.OFF, Audio594226.this.getString(R.string.repeat_is_off));
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Menu actions. The shuffle entries leave handled false, and the repeat entries do so when
     * there is no playlist, so those selections are also passed to the base class. Refresh saves
     * the list position before asking the manager to expand the playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.shuffle_mode_on: {
                Audio594226.this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                Audio594226.this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (Audio594226.this.playlist != null) {
                    Audio594226.this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (Audio594226.this.playlist != null) {
                    Audio594226.this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (Audio594226.this.playlist != null) {
                    Audio594226.this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop: {
                String stopAction;
                if (Audio594226.this.audioService != null) {
                    stopAction = Audio594226.this.audioService.getStopAction();
                    Audio594226.this.startService(new Intent(stopAction, null, Audio594226.this, Audio594226.this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                Audio594226.this.savePlaylistState();
                Audio594226.this.expandPlaylist();
                handled = true;
                getEventKey();
                Audio594226.this.getActivityTitleForAnalytics();
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(Audio594226.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Share text prefers what the service reports: its title through listening_to unless
            // it is the no_track text, plus the uri of a remote item. Example: a remote item
            // titled Intro gives the listening_to text for Intro, a space and the uri. With no
            // service track it describes the list's current item, and an empty result falls back
            // to the theme colour's name.
            case R.id.share: {
                String title = "";
                if (Audio594226.this.audioService != null && Audio594226.this.audioService.hasTrack()) {
                    String serviceTitle = Audio594226.this.audioService.getTrackTitle();
                    if (serviceTitle != null && serviceTitle.length() > 0 && !serviceTitle.equals(Audio594226.this.getString(R.string.no_track))) {
                        title = Audio594226.this.getString(R.string.listening_to, serviceTitle);
                    }
                    AudioItem currentItem = Audio594226.this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (title.length() > 0) {
                            title = title + " ";
                        }
                        title = title + currentItem.uri;
                    }
                } else if (Audio594226.this.playlist != null && Audio594226.this.playlist.currentIndex() != -1) {
                    title = Audio594226.this.describeItem(Audio594226.this.playlist.currentItem());
                }
                if (title.length() == 0) {
                    title = Audio594226.this.getString(R.string.listening_to, ColorUtils.getColorName(Audio594226.this, Audio594226.this.themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                Audio594226.this.startActivity(shareIntent);
                handled = true;
                break;
            }
        }
        if (!handled && super.onOptionsItemSelected(item)) {
            handled = true;
            return handled;
        }
        return handled;
    }

    /**
     * Item ids carry the position and groups carry the action, matching onContextItemSelected. An
     * invalid position adds nothing; the track info entry is added only when the item exists, and
     * the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.itemAt(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = this.getResources();
        String[] names = res.getStringArray(R.array.activity_000_classes);
        return names;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        boolean result = activityHelper.isReachable(this, "material");
        return result;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String result = this.getString(R.string.Audio594226_activity_title);
        return result;
    }

    /**
     * Request code 50 is the write-settings screen opened by checkWriteSettingsPermission. The
     * result code isn't consulted; access is checked again, and if granted the pending ringtone
     * request moves on to the storage-permission step, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        if (requestCode == 50) {
            if (Audio594226.this.canWriteSettings()) {
                if (Audio594226.this.pendingRequestCode != -1 && Audio594226.this.pendingItemIndex != -1) {
                    Audio594226.this.checkRingtonePermission(Audio594226.this.pendingRequestCode, Audio594226.this.pendingItemIndex);
                }
            } else {
                Audio594226.this.pendingRequestCode = -1;
                Audio594226.this.pendingItemIndex = -1;
            }
        }
        Audio594226.super.onActivityResult(requestCode, resultCode, returnIntent);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Runs before each showing of a managed dialog. For 2 it fills the title and the optional
     * sections from the track info fields; for 3 it starts a lookup for trackInfoItem whose
     * callback ends in showTrackInfo, which swaps dialog 3 for dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        Audio594226.super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (Audio594226.this.showingTrackInfo && Audio594226.this.trackInfoView != null) {
                TextView titleText = Audio594226.this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String dialogTitle;
                    // An empty or missing title shows the track_has_no_title text.
                    if (Audio594226.this.trackInfoTitle != null && Audio594226.this.trackInfoTitle.length() > 0) {
                        dialogTitle = Audio594226.this.trackInfoTitle;
                    } else {
                        dialogTitle = Audio594226.this.getString(R.string.track_has_no_title);
                    }
                    titleText.setText(dialogTitle);
                }
                View artistHeading = Audio594226.this.trackInfoView.findViewById(R.id.artist_heading);
                View artistSep = Audio594226.this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = Audio594226.this.trackInfoView.findViewById(R.id.artist_text);
                // Each optional section hides its heading, separator and text together when the
                // value is null or empty. fillTrackInfo sets artist,
                // album and year to empty, so after a fetch only restored values can show those
                // sections.
                if (Audio594226.this.trackInfoArtist != null && Audio594226.this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistSep != null) {
                        artistSep.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(Audio594226.this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistSep != null) {
                        artistSep.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = Audio594226.this.trackInfoView.findViewById(R.id.album_heading);
                View albumSep = Audio594226.this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = Audio594226.this.trackInfoView.findViewById(R.id.album_text);
                if (Audio594226.this.trackInfoAlbum != null && Audio594226.this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumSep != null) {
                        albumSep.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(Audio594226.this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumSep != null) {
                        albumSep.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = Audio594226.this.trackInfoView.findViewById(R.id.year_heading);
                View yearSep = Audio594226.this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = Audio594226.this.trackInfoView.findViewById(R.id.year_text);
                if (Audio594226.this.trackInfoYear != null && Audio594226.this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearSep != null) {
                        yearSep.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(Audio594226.this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearSep != null) {
                        yearSep.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = Audio594226.this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastSep = Audio594226.this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = Audio594226.this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (Audio594226.this.trackInfoShoutcast != null && Audio594226.this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastSep != null) {
                        shoutcastSep.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(Audio594226.this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastSep != null) {
                        shoutcastSep.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = Audio594226.this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionSep = Audio594226.this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = Audio594226.this.trackInfoView.findViewById(R.id.description_text);
                if (Audio594226.this.trackInfoDescription != null && Audio594226.this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionSep != null) {
                        descriptionSep.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(Audio594226.this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved offset is applied through post, so it runs after this
                        // preparation returns; it is restored only when a description is shown.
                        final ScrollView scroll = Audio594226.this.trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, Audio594226.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionSep != null) {
                        descriptionSep.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Lookup choice: live sources get a MetadataTask, assets an AssetInfoTask on an opened
            // asset descriptor, and anything else a BitrateTask on the uri. With no item, dialog 3
            // is removed through the handler.
            final AudioItem itemToQuery = Audio594226.this.trackInfoItem;
            if (itemToQuery != null) {
                if (itemToQuery.source.isLive()) {
                    // A live URL equal to failedStreamUri is not queried again; the dialog opens with
                    // empty info instead.
                    if (Audio594226.this.canQueryStream(itemToQuery.uri)) {
                        Audio594226.this.trackInfoItem = itemToQuery;
                        InfoTaskCallback listener = new InfoTaskCallback() {
                            @Override
                            public final void onGetItemInfo(ItemInfo info) {
                                Audio594226.this.showTrackInfo(itemToQuery, info);
                            }
                        };
                        MetadataTask metadataTask = new MetadataTask(listener);
                        Audio594226.this.trackInfoTask = metadataTask;
                        metadataTask.execute(itemToQuery.uri);
                        return;
                    }
                    Audio594226.this.showTrackInfo(itemToQuery, ItemInfo.empty());
                    return;
                }
                Audio594226.this.trackInfoItem = itemToQuery;
                InfoTaskCallback listener = new InfoTaskCallback() {
                    @Override
                    public final void onGetItemInfo(ItemInfo info) {
                        Audio594226.this.showTrackInfo(itemToQuery, info);
                    }
                };
                if (itemToQuery.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    Audio594226.this.trackInfoTask = assetTask;
                    try {
                        String assetPath = itemToQuery.uri;
                        // Assets in a playlist folder are opened under it; for example, folder
                        // sounds and uri a.mp3 give sounds/a.mp3. A null or empty folder leaves
                        // the uri as the path.
                        String folder = Audio594226.this.playlist != null ? Audio594226.this.playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            assetPath = folder + "/" + assetPath;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{Audio594226.this.getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        Audio594226.this.trackInfoTask = null;
                        Audio594226.this.trackInfoItem = null;
                        if (Audio594226.this.handler != null) {
                            Audio594226.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio594226.this.showTrackInfo(itemToQuery, ItemInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                BitrateTask bitrateTask = new BitrateTask(listener);
                Audio594226.this.trackInfoTask = bitrateTask;
                bitrateTask.execute(itemToQuery.uri);
                return;
            }
            if (Audio594226.this.handler != null) {
                Audio594226.this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio594226.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Returns audio_event: Audio lowercased, then an underscore and event.
     */
    private static String getEventKey() {
        String eventKey;
        eventKey = "Audio";
        return eventKey.toLowerCase() + "_" + "event";
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, in this activity's own
     * preferences, plus the list's playback state and current index; refreshPlaylistAdapter
     * scrolls back to listIndex. commit writes synchronously, before the expansion request that
     * follows in the refresh action.
     */
    private void savePlaylistState() {
        if (Audio594226.this.layoutManager != null) {
            int firstIndex = Audio594226.this.layoutManager.findFirstCompletelyVisibleItemPosition();
            int listIndex = 0;
            if (firstIndex != -1) {
                listIndex = firstIndex;
            }
            SharedPreferences prefs = Audio594226.this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (Audio594226.this.playlist != null) {
                        editor.putString("playerState", Audio594226.this.playlist.playbackState.name());
                        editor.putInt("currentTrack", Audio594226.this.playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies the mode to the service, the list and the indicator, then stores it under
     * REPEAT_MODE in the shared preferences file. The toast appears only for a non-empty message;
     * the menu passes null, the button passes text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String s) {
        if (Audio594226.this.audioService != null) {
            Audio594226.this.audioService.setRepeatMode(repeatMode);
        }
        if (Audio594226.this.playlist != null) {
            Audio594226.this.playlist.repeatMode = repeatMode;
        }
        Audio594226.this.updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = Audio594226.this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0) {
            Audio594226.this.showToast(s);
        }
    }

    /**
     * The stored name wins over the list and the service; OFF is the default when nothing is
     * stored. The fallback chain below runs only if getPrefs returns null. A stored name that
     * isn't a RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = Audio594226.this.getPrefs();
        if (prefs != null) {
            String savedValue = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            Playlist.RepeatMode testMode = Playlist.RepeatMode.valueOf(savedValue);
            mode = testMode;
        }
        if (mode == null) {
            if (Audio594226.this.playlist != null) {
                mode = Audio594226.this.playlist.repeatMode;
            } else if (Audio594226.this.audioService != null) {
                mode = Audio594226.this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * OFF shows the plain icon in tintColor; ONE_TRACK shows the repeat-one icon and ALL_TRACKS
     * the plain icon, both ending in normalColor, so colour is what tells OFF from ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = Audio594226.this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch(repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(Audio594226.this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(Audio594226.this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(Audio594226.this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(Audio594226.this.normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(Audio594226.this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(Audio594226.this, R.attr.colorPrimary));
                    imageView.setColorFilter(Audio594226.this.normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(Audio594226.this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(Audio594226.this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * SHUFFLE only recolours the button and keeps whatever drawable it has; SEQUENTIAL and other
     * values reset the icon and use tintColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = Audio594226.this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch(shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(Audio594226.this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(Audio594226.this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(Audio594226.this.normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(Audio594226.this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(Audio594226.this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Updates the activity's list, the service's list, the indicator and the PLAYLIST_MODE
     * preference in that order. Switching to SHUFFLE reshuffles the activity's list at once;
     * switching to SEQUENTIAL only changes the mode field on both lists.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (Audio594226.this.playlist != null) {
            Audio594226.this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                Audio594226.this.playlist.shuffle();
            }
        }
        Playlist p = null;
        if (Audio594226.this.audioService != null) {
            p = Audio594226.this.audioService.getPlaylist();
        }
        // Shuffling the service's list is skipped when containsSameTracks says it holds the same tracks as
        // the activity's list; with no activity list it is always shuffled.
        if (p != null) {
            p.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needShuffle = false;
                if (Audio594226.this.playlist != null) {
                    if (!p.containsSameTracks(Audio594226.this.playlist)) {
                        needShuffle = true;
                    }
                } else {
                    needShuffle = true;
                }
                if (needShuffle) {
                    p.shuffle();
                }
            }
        }
        Audio594226.this.updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = Audio594226.this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            Audio594226.this.showToast(message);
        }
    }

    /**
     * Same scheme as getSavedRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = Audio594226.this.getPrefs();
        if (prefs != null) {
            String savedValue = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            Playlist.ShuffleMode testMode = Playlist.ShuffleMode.valueOf(savedValue);
            mode = testMode;
        }
        if (mode == null) {
            if (Audio594226.this.playlist != null) {
                mode = Audio594226.this.playlist.shuffleMode;
            } else if (Audio594226.this.audioService != null) {
                mode = Audio594226.this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Any value other than the platform's ringtone, notification and alarm types throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = Audio594226.this.getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeName = Audio594226.this.getString(R.string.alarm_sound);
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = Audio594226.this.getString(R.string.ringtone);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return typeName;
    }

    /**
     * Shuffle and repeat modes live in this named private file, separate from the per-activity
     * preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs;
        prefs = Audio594226.this.getSharedPreferences("com.lorroto.suara.knalpot.motor.AudioActivity", 0);
        return prefs;
    }

    /**
     * Only a phone type of NONE counts as no telephony; a missing TelephonyManager is treated as a
     * phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyService = (TelephonyManager)Audio594226.this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyService == null || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before Android 6.0 write-settings access needs no runtime grant, so it is reported as
     * available.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(Audio594226.this);
        }
        return result;
    }

    /**
     * Only the positive button keeps the pending request, so onActivityResult can resume it.
     */
    private void checkWriteSettingsPermission(int requestCode, int itemIndex) {
        Audio594226.this.pendingRequestCode = requestCode;
        Audio594226.this.pendingItemIndex = itemIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent changeSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens this app's entry in the system write-settings
                        // screen; request code 50 is what onActivityResult waits for.
                        changeSettings.setData(Uri.parse("package:com.lorroto.suara.knalpot.motor"));
                        Audio594226.this.startActivityForResult(changeSettings, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio594226.this.pendingRequestCode = -1;
                        Audio594226.this.pendingItemIndex = -1;
                        break;
                    }
                    default: {
                        Audio594226.this.pendingRequestCode = -1;
                        Audio594226.this.pendingItemIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio594226.this.pendingRequestCode = -1;
                Audio594226.this.pendingItemIndex = -1;
            }
        };
        Audio594226.this.showConfirmDialog(Audio594226.this.getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * When storage access is missing, the request stays pending until onRequestPermissionsResult.
     * When it is granted, the ringtone is set at once and the pending state is cleared.
     */
    private void checkRingtonePermission(int requestCode, int itemIndex) {
        Audio594226.this.pendingRequestCode = requestCode;
        Audio594226.this.pendingItemIndex = itemIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(Audio594226.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // After an earlier refusal the rationale dialog comes first; its OK button requests
            // the permission with pendingRequestCode, so the answer lands in the matching case of
            // onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio594226.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio594226.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio594226.this.pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio594226.this.pendingRequestCode = -1;
                                Audio594226.this.pendingItemIndex = -1;
                                break;
                            }
                            default: {
                                Audio594226.this.pendingRequestCode = -1;
                                Audio594226.this.pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio594226.this.pendingRequestCode = -1;
                        Audio594226.this.pendingItemIndex = -1;
                    }
                };
                Audio594226.this.showConfirmDialog(Audio594226.this.getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // No rationale needed: the request goes out directly with the 1, 2 or 3 code.
                ActivityCompat.requestPermissions(Audio594226.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Same mapping as onRequestPermissionsResult: request codes 1, 2 and 3 give the
            // ringtone, notification and alarm types. Any other code sets nothing.
            switch(requestCode) {
                case 2: {
                    Audio594226.this.setRingtoneOfType(Audio594226.this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    Audio594226.this.setRingtoneOfType(Audio594226.this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                case 1: {
                    Audio594226.this.setRingtoneOfType(Audio594226.this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
            }
            Audio594226.this.pendingRequestCode = -1;
            Audio594226.this.pendingItemIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which value; cancelling, for
     * example with back, goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio594226.this).setMessage(message).setPositiveButton(android.R.string.ok, (DialogInterface.OnClickListener)listener).setNegativeButton(android.R.string.cancel, (DialogInterface.OnClickListener)listener).setOnCancelListener((DialogInterface.OnCancelListener)cancelListener);
        builder.create().show();
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid position, not a live
     * stream, and for the ringtone type a device with telephony; each failure shows a toast.
     * Example: position 2 holding a non-live track with TYPE_ALARM starts SetRingtoneService with
     * the item, the playlist folder and the type. Its RINGTONE_SET or ERROR reply reaches
     * SetRingtoneReceiver.
     */
    private void setRingtoneOfType(int position, int ringtoneType) {
        boolean extSrgReady = false;
        String s = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(s)) {
            extSrgReady = true;
        }
        if (extSrgReady) {
            if (Audio594226.this.playlist != null) {
                AudioItem item = null;
                if (Audio594226.this.playlist.isValidIndex(position)) {
                    item = Audio594226.this.playlist.itemAt(position);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(Audio594226.this, Audio594226.this.getString(R.string.unable_to_set_live_stream, Audio594226.this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!Audio594226.this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio594226.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio594226.this, SetRingtoneService.class);
                        intent.putExtra(SetRingtoneService.AUDIO_ITEM, item);
                        intent.putExtra(SetRingtoneService.AUDIO_FOLDER, Audio594226.this.playlist.folder);
                        intent.putExtra(SetRingtoneService.RINGTONE_TYPE, ringtoneType);
                        Audio594226.this.startService(intent);
                    }
                } else {
                    Toast.makeText(Audio594226.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio594226.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio594226.this, Audio594226.this.getString(R.string.unable_to_set_no_external_storage, Audio594226.this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the manager to rebuild the list from the four resource arrays. A template with the same
     * key, id and saved modes is placed in the manager's static slot first, and the request
     * carries the resource ids and the file to save into afterwards. Progress stays up until
     * PLAYLIST_EXPANDED, an ERROR_EXPANDING reply or onStop.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lorroto.suara.knalpot.motor.Audio594226.PlaylistManager.action.EXPAND", null, Audio594226.this.getApplicationContext(), Audio594226_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(Audio594226.this);
        builder.key = "Audio594226/playlist_1033535_622955_594226";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = Audio594226.this.getSavedShuffleMode();
        builder.repeatMode = Audio594226.this.getSavedRepeatMode();
        builder.id = Audio594226.this.getClass().getName();
        Audio594226_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.FILES_RES_ID", R.array.Audio594226_track_files);
        intent.putExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio594226_track_titles);
        intent.putExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio594226_track_descriptions);
        intent.putExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio594226_track_types);
        intent.putExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.FILENAME", "Audio594226_playlist.json");
        intent.putExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        Audio594226.this.startService(intent);
        Audio594226.this.showRefreshProgress();
    }

    /**
     * The list to save is placed in the manager's static slot before the SAVE request for
     * Audio594226_playlist.json is started.
     */
    private void savePlaylistService() {
        Intent intent = new Intent("com.lorroto.suara.knalpot.motor.Audio594226.PlaylistManager.action.SAVE", null, Audio594226.this, Audio594226_PlaylistManager.class);
        intent.putExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.FILENAME", "Audio594226_playlist.json");
        Audio594226_PlaylistManager.setCurrentPlaylist(Audio594226.this.playlist);
        Audio594226.this.startService(intent);
    }

    /**
     * Refreshes the whole player bar. It looks up the seek bar again on each call, and without one
     * nothing happens. When the service holds this list the bar is enabled, scaled to the track's
     * duration and given a seek listener, and polling starts if audio is playing; otherwise
     * everything resets to the idle state with the no_track title and the rows are redrawn.
     */
    private void updatePlayerUi() {
        Audio594226.this.seekBar = Audio594226.this.findViewById(R.id.seekbar);
        if (Audio594226.this.seekBar != null) {
            if (Audio594226.this.audioService != null && Audio594226.this.isPlayingCurrentPlaylist()) {
                Audio594226.this.seekBar.setEnabled(true);
                if (Audio594226.this.audioService.hasTrack()) {
                    Audio594226.this.seekBar.setMax(Audio594226.this.audioService.getDuration());
                    // The title is taken from the service when there is no cached title view, no
                    // status text yet, or only the no_track placeholder; a title set from
                    // broadcasts is otherwise kept.
                    if (Audio594226.this.trackTitleView == null || Audio594226.this.statusText == null || Audio594226.this.statusText.equals(Audio594226.this.getString(R.string.no_track))) {
                        String trackTitle = audioService.getTrackTitle();
                        Audio594226.this.setTrackTitle(trackTitle);
                    }
                    int audioServicePosition = Audio594226.this.audioService.getPosition();
                    // -1 from the service means no position yet and shows as 0:00; a duration of
                    // -1 is shown the same way.
                    if (audioServicePosition != -1) {
                        Audio594226.this.seekBar.setProgress(audioServicePosition);
                        Audio594226.this.setCurrentTime(TimeFormat.format(audioServicePosition));
                    } else {
                        Audio594226.this.seekBar.setProgress(0);
                        Audio594226.this.setCurrentTime("0:00");
                    }
                    int total = Audio594226.this.audioService.getDuration();
                    if (total != -1) {
                        Audio594226.this.setTotalTime(TimeFormat.format(total));
                    } else {
                        Audio594226.this.setTotalTime("0:00");
                    }
                    if (Audio594226.this.audioService.isPlaying()) {
                        Audio594226.this.seekBar.postDelayed(Audio594226.this.progressUpdater, 1000L);
                    }
                } else {
                    Audio594226.this.seekBar.setProgress(0);
                }
                Audio594226.this.seekBar.setOnSeekBarChangeListener((SeekBar.OnSeekBarChangeListener)new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    // User drags seek the service only while it still holds this list; the time
                    // label follows the thumb either way.
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio594226.this.audioService != null) {
                            if (Audio594226.this.isPlayingCurrentPlaylist()) {
                                Audio594226.this.audioService.seekTo(progress);
                            }
                            Audio594226.this.setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                });
                Audio594226.this.updatePlayPauseButtons(Audio594226.this.audioService.isPlaying());
            } else {
                Audio594226.this.seekBar.setEnabled(false);
                Audio594226.this.seekBar.setProgress(0);
                Audio594226.this.updatePlayPauseButtons(false);
                Audio594226.this.setCurrentTime("0:00");
                Audio594226.this.setTotalTime("0:00");
                Audio594226.this.setTrackTitle(Audio594226.this.getString(R.string.no_track));
                Audio594226.this.stopTitleBlink();
                RecyclerView.Adapter adapter = Audio594226.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setTotalTime(String time) {
        if (Audio594226.this.totalTimeView == null) {
            Audio594226.this.totalTimeView = Audio594226.this.findViewById(R.id.time_total);
        }
        if (Audio594226.this.totalTimeView != null) {
            Audio594226.this.totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (Audio594226.this.currentTimeView == null) {
            Audio594226.this.currentTimeView = Audio594226.this.findViewById(R.id.time_current);
        }
        if (Audio594226.this.currentTimeView != null) {
            Audio594226.this.currentTimeView.setText(time);
        }
    }

    /**
     * True when the service holds a list that isSameAs the activity's; it says nothing about
     * whether audio is actually playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return Audio594226.this.audioService != null && Audio594226.this.playlist != null && Audio594226.this.playlist.isSameAs(Audio594226.this.audioService.getPlaylist());
    }

    /**
     * When both buttons exist, exactly one is visible: pause only while playing this list.
     * Example: the service plays another screen's list, so isPlaying true still shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = false;
        if (isPlaying && Audio594226.this.isPlayingCurrentPlaylist()) {
            playing = true;
        }
        if (Audio594226.this.playButton == null) {
            Audio594226.this.playButton = Audio594226.this.findViewById(R.id.play);
        }
        if (Audio594226.this.playButton != null) {
            if (playing) {
                Audio594226.this.playButton.setVisibility(View.GONE);
            } else {
                Audio594226.this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (Audio594226.this.pauseButton == null) {
            Audio594226.this.pauseButton = Audio594226.this.findViewById(R.id.pause);
        }
        if (Audio594226.this.pauseButton != null) {
            if (playing) {
                Audio594226.this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                Audio594226.this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Row taps; negative positions are ignored.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position >= 0) {
            Audio594226.this.playFromPosition(position);
            getEventKey();
            Audio594226.this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Moves the list to the position, then plays it when the adapter has an item there and a
     * service is held. The service receives the activity's list and a PLAY intent with the index;
     * without a live binding the same intent is used to bind, and the bar refreshes when the
     * connection arrives. With no service only the list's index changes.
     */
    private void playFromPosition(int position) {
        if (Audio594226.this.playlist != null) {
            Audio594226.this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)Audio594226.this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (item != null && Audio594226.this.audioService != null) {
            Audio594226.this.audioService.setPlaylist(Audio594226.this.playlist);
            Audio594226.this.audioService.startIndex = 0;
            Audio594226.this.audioService.setPlayWhenReady(false);
            Intent intent = new Intent(Audio594226.this.audioService.getPlayAction(), null, Audio594226.this, Audio594226.this.audioService.getClass());
            intent.putExtra("com.lorroto.suara.knalpot.motor.extra.TRACK_INDEX", position);
            Audio594226.this.startService(intent);
            // Clearing the cached view makes updatePlayerUi refresh the title from the new track.
            Audio594226.this.trackTitleView = null;
            if (!Audio594226.this.serviceBound) {
                Audio594226.this.serviceBindRequested = true;
                Audio594226.this.bindService(intent, Audio594226.this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                Audio594226.this.updatePlayerUi();
            }
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps its list, then scrolls to the row saved
     * by savePlaylistState and handles auto-play if a service is held. Playback starts only when
     * the service is preparing, or is paused on a different list, since && binds tighter than ||.
     * Example: AutoPlayTrack 3 with the service paused on this same list leaves it paused and
     * still resets autoPlayTrack.
     */
    private void refreshPlaylistAdapter() {
        if (Audio594226.this.recyclerView != null) {
            if (Audio594226.this.recyclerView.getAdapter() == null) {
                final PlaylistAdapter adapter = new PlaylistAdapter(Audio594226.this, (PlaylistAdapter.ContextMenuListener)Audio594226.this, (PlaylistAdapter.ItemClickListener)Audio594226.this, Audio594226.this.playlist, R.layout.audio_list_row_audio594226);
                Audio594226.this.recyclerView.setAdapter((RecyclerView.Adapter)adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)Audio594226.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(Audio594226.this.playlist);
                }
            }
            SharedPreferences prefs = Audio594226.this.getPreferences(0);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (Audio594226.this.layoutManager != null) {
                    Audio594226.this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (Audio594226.this.playlist != null && Audio594226.this.audioService != null) {
                if (Audio594226.this.autoPlayTrack >= 0) {
                    boolean samePlaylist = Audio594226.this.playlist.isSameAs(Audio594226.this.audioService.getPlaylist());
                    if (Audio594226.this.audioService.isPreparing() || Audio594226.this.audioService.isPaused() && !samePlaylist) {
                        Audio594226.this.playFromPosition(Audio594226.this.autoPlayTrack);
                    }
                    Audio594226.this.autoPlayTrack = -1;
                } else {
                    // Nothing pending: return early so autoPlayPending is left as it is.
                    if (!Audio594226.this.autoPlayPending) {
                        return;
                    }
                    boolean samePlaylist = Audio594226.this.playlist.isSameAs(Audio594226.this.audioService.getPlaylist());
                    if (Audio594226.this.audioService.isPreparing() || Audio594226.this.audioService.isPaused() && !samePlaylist) {
                        Audio594226.this.playFromPosition(0);
                    }
                }
                Audio594226.this.autoPlayPending = false;
            }
        }
    }

    /**
     * normalColor comes from baseColor, or with -1 from the toolbar theme's primary colour;
     * tintColor is the theme's contrast colour against it, or equals normalColor without a toolbar
     * theme. Playback buttons, title and times get normalColor, and the mode indicators get
     * tintColor until updateShuffleIndicator or updateRepeatIndicator recolour them.
     */
    private void applyThemeColors(int baseColor) {
        if (baseColor == -1) {
            int themeAttr = ThemeUtils.getThemeResId(Audio594226.this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                Audio594226.this.normalColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(Audio594226.this, themeAttr));
            }
        } else {
            Audio594226.this.normalColor = baseColor;
        }
        Audio594226.this.tintColor = Audio594226.this.normalColor;
        int themeAttr = ThemeUtils.getThemeResId(Audio594226.this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            Audio594226.this.tintColor = ThemeUtils.getContrastColor(ThemeUtils.getThemedContext(Audio594226.this, themeAttr), Audio594226.this.normalColor);
        }
        ImageView target = Audio594226.this.findViewById(R.id.play);
        if (target != null) {
            target.setColorFilter(Audio594226.this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        target = Audio594226.this.findViewById(R.id.pause);
        if (target != null) {
            target.setColorFilter(Audio594226.this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textTarget = Audio594226.this.findViewById(R.id.track_title);
        if (textTarget != null) {
            textTarget.setTextColor(Audio594226.this.normalColor);
        }
        textTarget = Audio594226.this.findViewById(R.id.time_current);
        if (textTarget != null) {
            textTarget.setTextColor(Audio594226.this.normalColor);
        }
        target = Audio594226.this.findViewById(R.id.prev);
        if (target != null) {
            target.setColorFilter(Audio594226.this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        target = Audio594226.this.findViewById(R.id.next);
        if (target != null) {
            target.setColorFilter(Audio594226.this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        target = Audio594226.this.findViewById(R.id.indicator_shuffle);
        if (target != null) {
            target.setColorFilter(Audio594226.this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        target = Audio594226.this.findViewById(R.id.indicator_repeat);
        if (target != null) {
            target.setColorFilter(Audio594226.this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        textTarget = Audio594226.this.findViewById(R.id.time_total);
        if (textTarget != null) {
            textTarget.setTextColor(Audio594226.this.normalColor);
        }
    }

    /**
     * Formats the item through R.string.listening_to. Title T, artist A and year Y give "T (A,
     * Y)"; adding album L gives "T (L, A, Y)"; with details, the uri follows after a space.
     * Without a title the uri alone is used, and an item with neither yields an empty string.
     */
    private String describeItem(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title = title + ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                result = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        result = result.length() == 0 ? result : getString(R.string.listening_to, result);
        return result;
    }

    /**
     * A single Toast is reused, so quick repeated taps replace the text instead of queueing
     * toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Ends the blink and makes the elapsed time visible, since the last tick may have hidden it;
     * skipped while the view isn't cached.
     */
    private void stopTitleBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText changes even when the view isn't found, so saved state and later comparisons see
     * the new title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * False for a null url or for the recorded failed stream address.
     */
    private boolean canQueryStream(String url) {
        boolean result = false;
        if (url != null && !url.equals(failedStreamUri)) {
            result = true;
        }
        return result;
    }

    // The callbacks of the older lookup (Audio594226_StreamInfoCallback, _AssetInfoCallback and
    // _ShowBasicInfo) reach the track info through these.
    static void showTrackInfo(Audio594226 activity, AudioItem item, ItemInfo info) {
        activity.showTrackInfo(item, info);
    }

    /**
     * Same state reset as the first steps of showTrackInfo.
     */
    static void clearTrackInfoTask(Audio594226 activity) {
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
    }

    static void resetTrackInfoScroll(Audio594226 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Applies the stored offset only while dialog 2 is showing and its view exists.
     */
    static void scrollTrackInfo(Audio594226 activity) {
        if (activity.showingTrackInfo && activity.trackInfoView != null) {
            View scrollView = activity.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollView.scrollTo(0, activity.trackInfoScrollY);
            }
        }
    }

    /**
     * Clears the lookup state immediately, then posts the dialog swap to the main thread: dialog 3
     * is removed, the fields are filled, the scroll offset restarts at 0 for the new text, and
     * dialog 2 is shown.
     */
    private void showTrackInfo(final AudioItem item, final ItemInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio594226.this.removeDialog(3);
                    Audio594226.this.fillTrackInfo(item, info);
                    Audio594226.this.trackInfoScrollY = 0;
                    Audio594226.this.showingTrackInfo = true;
                    Audio594226.this.showDialog(2);
                    Audio594226.this.canQueryStream(item.uri);
                }
            });
        }
    }

    /**
     * Info counts only when it is not the ItemInfo.empty() instance, compared by identity. The
     * title then gets two line separators and the info name when that name is non-empty, and the
     * stream section lists status, current and unique listeners, peak, maximum and bitrate, one
     * per line. The description always comes from the item.
     */
    private void fillTrackInfo(AudioItem item, ItemInfo info) {
        String shoutcast;
        if (info != null && info != ItemInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getName().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getName() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Expands the refresh action to show progress, or records it as pending when the menu item
     * isn't available.
     */
    private void showRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // the menu item is not there yet; show progress once the options menu is created
            pending = true;
        }
        refreshInProgress = pending;
    }

    /**
     * Collapses the action and clears any pending progress.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    private void startTitleBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    /**
     * Looks up the seek bar if onStop cleared it, then resets it and the elapsed time.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True only with a bound cache service and a non-empty path whose resolved file exists.
     */
    private boolean isCachedFileExisting(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }

    // hands the new playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // If the service's list is already identical to the activity's, which the callers
                // have just set to newList, index matching is skipped. A service list that isn't
                // the same list returns early and is left alone. Otherwise the service's index is
                // kept when its item there is the service's current item, else the current item is
                // looked up in newList by item and then by uri. Example: a matching index 3 is
                // reused; a mismatch that finds the item at 5 moves newList to 5.
                if (!serviceList.isIdenticalTo(playlist)) {
                    if (!serviceList.isSameAs(newList)) {
                        return;
                    }
                    int index = serviceList.currentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.itemAt(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newList.indexOf(currentItem);
                            if (index == -1) {
                                index = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The service's state is copied onto newList whenever the service already had a
                // list; without one, newList is handed over as it is.
                newList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!SetRingtoneService.RINGTONE_SET.equals(action)) {
                SetRingtoneService.ERROR.equals(action);
            }
        }
    }

    /**
     * Handles player broadcasts only while the service holds this list. STATE_CHANGED updates
     * buttons, progress, title and blinking for the named state and redraws the rows;
     * POSITION_CHANGED moves the bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its
     * message as the title; TRACK_CHANGED leads to no change.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio594226.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.lorroto.suara.knalpot.motor.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.lorroto.suara.knalpot.motor.extra.STATE");
                intent.getIntExtra("com.lorroto.suara.knalpot.motor.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; valueOf throws otherwise.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (Audio594226.this.audioService != null) {
                            Audio594226.this.setTrackTitle(Audio594226.this.audioService.getTrackTitle());
                        }
                        Audio594226.this.updatePlayPauseButtons(true);
                        Audio594226.this.stopTitleBlink();
                        if (Audio594226.this.seekBar != null) {
                            Audio594226.this.seekBar.setProgress(0);
                        }
                        Audio594226.this.setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        Audio594226.this.resetProgress();
                        Audio594226.this.updatePlayPauseButtons(false);
                        Audio594226.this.stopTitleBlink();
                        // A stopped track clears the title unless it already shows the no_track
                        // text.
                        if (Audio594226.this.statusText != null && !Audio594226.this.statusText.equals(Audio594226.this.getString(R.string.no_track))) {
                            Audio594226.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio594226.this.updatePlayerUi();
                        Audio594226.this.updatePlayPauseButtons(true);
                        Audio594226.this.stopTitleBlink();
                        break;
                    }
                    case Paused: {
                        Audio594226.this.updatePlayPauseButtons(false);
                        Audio594226.this.startTitleBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = Audio594226.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.lorroto.suara.knalpot.motor.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio594226.this.seekBar != null) {
                    final int n = intent.getIntExtra("com.lorroto.suara.knalpot.motor.extra.SEEK_POSITION", 0);
                    Audio594226.this.seekBar.setProgress(n);
                    Audio594226.this.setCurrentTime(TimeFormat.format(n));
                }
                return;
            }
            if ("com.lorroto.suara.knalpot.motor.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.lorroto.suara.knalpot.motor.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text is blanked when the service is
                // stopped and the title shows something other than no_track; for example, Stopped
                // with Song A shown and Song A arriving again sets an empty title.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = Audio594226.this.getString(R.string.no_track);
                }
                else if (Audio594226.this.audioService != null && Audio594226.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio594226.this.statusText != null && !Audio594226.this.statusText.equals(Audio594226.this.getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                Audio594226.this.setTrackTitle(nowPlaying);
                return;
            }
            if (!"com.lorroto.suara.knalpot.motor.broadcast.TRACK_CHANGED".equals(action) && "com.lorroto.suara.knalpot.motor.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.lorroto.suara.knalpot.motor.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio594226.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles manager replies. For a loaded or expanded list, autoSwitch is decided before the
     * activity's list is replaced: the service must exist and hold either no list or one that
     * isSameAs the old list. The new list takes the saved modes, is synced to the service and
     * shown; a loaded list is also saved back, while an expanded one is not, since expansion was
     * requested with saving afterwards. NOT_LOADED falls back to an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.lorroto.suara.knalpot.motor.Audio594226.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean autoSwitch = true;
                if (Audio594226.this.audioService == null || Audio594226.this.audioService.getPlaylist() != null && !Audio594226.this.audioService.getPlaylist().isSameAs(Audio594226.this.playlist)) {
                    autoSwitch = false;
                }
                final Playlist.RepeatMode savedRepeatMode = Audio594226.this.getSavedRepeatMode();
                final Playlist.ShuffleMode savedShuffleMode = Audio594226.this.getSavedShuffleMode();
                // The manager hands the list over through its static slot rather than in the
                // broadcast intent.
                final Playlist currentPlaylist = Audio594226_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio594226.this.playlist = currentPlaylist;
                    Audio594226.this.playlist.repeatMode = savedRepeatMode;
                    Audio594226.this.playlist.shuffleMode = savedShuffleMode;
                    Audio594226.this.syncServicePlaylist(Audio594226.this.playlist);
                    Audio594226.this.refreshPlaylistAdapter();
                    Audio594226.this.updateModeIndicators();
                    Audio594226.this.savePlaylistService();
                    if (autoSwitch) {
                        Audio594226.this.audioService.setPlaylist(Audio594226.this.playlist);
                        Audio594226.this.audioService.startIndex = 0;
                    }
                    Audio594226.this.updatePlayerUi();
                    if (Audio594226.this.audioService != null && Audio594226.this.isPlayingCurrentPlaylist() && Audio594226.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio594226.this.startTitleBlink();
                    }
                }
                return;
            }
            if ("com.lorroto.suara.knalpot.motor.Audio594226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio594226.this.expandPlaylist();
                return;
            }
            if ("com.lorroto.suara.knalpot.motor.Audio594226.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoSwitch = true;
                if (Audio594226.this.audioService == null || Audio594226.this.audioService.getPlaylist() != null && !Audio594226.this.audioService.getPlaylist().isSameAs(Audio594226.this.playlist)) {
                    autoSwitch = false;
                }
                final Playlist.RepeatMode savedRepeatMode = Audio594226.this.getSavedRepeatMode();
                final Playlist.ShuffleMode savedShuffleMode = Audio594226.this.getSavedShuffleMode();
                final Playlist currentPlaylist = Audio594226_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio594226.this.playlist = currentPlaylist;
                    Audio594226.this.playlist.repeatMode = savedRepeatMode;
                    Audio594226.this.playlist.shuffleMode = savedShuffleMode;
                    Audio594226.this.syncServicePlaylist(Audio594226.this.playlist);
                    Audio594226.this.refreshPlaylistAdapter();
                    Audio594226.this.updateModeIndicators();
                    if (autoSwitch) {
                        Audio594226.this.audioService.setPlaylist(Audio594226.this.playlist);
                        Audio594226.this.audioService.startIndex = 0;
                    }
                }
                // Progress is hidden even when no list came back.
                Audio594226.this.hideRefreshProgress();
                return;
            }
            // Only an ERROR carrying ERROR_EXPANDING has an effect here: it hides the refresh
            // progress, while saving and loading errors change nothing.
            if (!"com.lorroto.suara.knalpot.motor.Audio594226.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.lorroto.suara.knalpot.motor.Audio594226.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    final PlaylistStatus valueOf = PlaylistStatus.valueOf(stringExtra);
                    switch (valueOf) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio594226.this.hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings cache records in line with the playlist and the player.
     * doInBackground runs on a worker thread and reads the activity's fields and services
     * directly; onPostExecute runs on the UI thread and redraws the rows if any record changed and
     * the task wasn't cancelled. The result is a Boolean.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio594226 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            Playlist currentList = this.activity.playlist;
            boolean changed = false;
            // Nothing happens without both a playlist and a bound cache service.
            if (currentList != null && this.activity.cacheService != null) {
                final boolean autoCacheEnabled = CachePrefs.isKeepDownloads();
                final boolean autoDownloadEnabled = CachePrefs.isAutoDownload();
                if (this.activity.audioService != null) {
                    final boolean isCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service plays another list, the current item is AudioItem.empty(),
                    // so the matches test below compares each track against that empty item.
                    final AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem track = this.activity.playlist.itemAt(i);
                        if (track != null) {
                            final String uri = track.uri;
                            final boolean sameAs = track.matches(currentItem);
                            // Download records: a local record is unmarked when keeping downloads
                            // is off or its file is gone; a DOWNLOADED record that isn't local
                            // becomes local when its file exists and downloads are kept, and
                            // returns to NONE otherwise. Example: keep downloads off and a local
                            // record give markDownloaded(uri, false).
                            if (this.activity.cacheService.isTracked(uri)) {
                                final CacheItem cached = this.activity.cacheService.getItem(uri);
                                if (cached.local) {
                                    if (!(autoCacheEnabled && this.activity.isCachedFileExisting(cached.path))) {
                                        this.activity.cacheService.markDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoCacheEnabled && this.activity.isCachedFileExisting(cached.path)) {
                                        this.activity.cacheService.markDownloaded(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cached.state;
                                // With auto download enabled, QUEUED records for cacheable,
                                // non-live tracks are downloaded now.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.source.isLive()) {
                                        this.activity.cacheService.download(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !sameAs)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The track the service is on gets STREAMING or PLAYING while it
                            // plays, PAUSED while paused, and is left untouched in any other
                            // state.
                            if (isCurrentPlaylist && sameAs) {
                                CacheItem.CacheState playState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.cacheService.setStatus(uri, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int j = 0; j < size && !this.isCancelled(); ++j) {
                        final AudioItem track = this.activity.playlist.itemAt(j);
                        if (track != null) {
                            final String uri = track.uri;
                            if (this.activity.cacheService.isTracked(uri)) {
                                final CacheItem cached = this.activity.cacheService.getItem(uri);
                                if (cached.local) {
                                    if (autoCacheEnabled && this.activity.isCachedFileExisting(cached.path)) {
                                        continue;
                                    }
                                    this.activity.cacheService.markDownloaded(uri, false);
                                } else {
                                    if (cached.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (autoCacheEnabled && this.activity.isCachedFileExisting(cached.path)) {
                                        this.activity.cacheService.markDownloaded(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object o) {
            Boolean changed = (Boolean) o;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
