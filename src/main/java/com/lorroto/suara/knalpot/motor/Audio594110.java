/*
 * Shows a playlist of audio tracks with a playback control bar and drives playback by sending
 * intents to a bound AudioService, while a bound AudioCacheService keeps per-track download and
 * play state. onStart binds both services and registers three local broadcast receivers, and
 * onStop unbinds and unregisters them, so service updates reach the screen only between those two
 * calls. The playlist field is built from resource arrays in onCreate, or replaced later by
 * whatever Audio594110_PlaylistManager loads or expands and broadcasts back. Shuffle and repeat
 * modes live in shared preferences and are copied onto both the local and the service playlist.
 * Track context menu entries set ringtones after a settings and storage permission round trip,
 * share tracks, manage cached downloads and open a track info dialog filled by a background task.
 */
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
import android.text.format.DateUtils;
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
 * The activity is its own click listener for the control bar and its own item-click and
 * context-menu listener for the PlaylistAdapter rows; refreshList passes this instance to the
 * adapter for those roles.
 */
public class Audio594110 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
   private static boolean ready = true;
   /**
    * A single static resolver shared by every instance; isParentReachable asks it whether the
    * parent screen can be reached.
    */
   private static AndromoActivity.ParentNavigation parentResolver = new AndromoActivity.ParentNavigation();
   /**
    * The list view and its layout manager; onCreate looks the list view up without a null check,
    * so the audio_main layout must contain R.id.recycler.
    */
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Views of the control bar are looked up lazily and cached; onStop clears seekBar and
    * trackTitleView so they are found again after a restart.
    */
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Set in onCreateOptionsMenu only when the refresh action is kept; null otherwise, which makes
    * updateRefreshMenu defer the animation.
    */
   private MenuItem refreshMenuItem;
   /**
    * True while the track info dialog (id 2) is on screen; both of its buttons and a cancel set it
    * back to false, and onSaveInstanceState only captures the scroll offset while it is true.
    */
   boolean showingTrackInfo;
   int trackInfoScrollY;
   /**
    * Text shown by the track info dialog; fillTrackInfo writes these, onPrepareDialog reads them,
    * and they are saved and restored under matching bundle keys so the dialog can be rebuilt after
    * recreation.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * The item whose info is being fetched while the progress dialog (id 3) is up; onPrepareDialog
    * picks the fetch task from it, and a restored non-null value makes onCreate treat the dialog
    * as in progress.
    */
   AudioItem gettingTrackInfo;
   InfoTask trackInfoTask;
   /**
    * URI of a live stream whose metadata could not be read; canQueryStream refuses that URI so the
    * info dialog falls back to empty info instead of querying it again. Volatile because task
    * callbacks write it.
    */
   volatile String failedStreamUri;
   /**
    * When true, the next service connection or refreshList starts track 0, unless an auto-play
    * track takes precedence; both paths reset it to false afterwards.
    */
   private boolean refreshPending;
   /**
    * True when the track resource arrays describe tracks that Audio594110_PlaylistManager must
    * load or expand, instead of a playlist built directly from resources.
    */
   private boolean playlistExpandable;
   private boolean needRefreshAction;
   /**
    * Records that the refresh animation was asked for before the refresh menu item existed;
    * onCreateOptionsMenu replays it, and it is saved across recreation.
    */
   private boolean progressRunning;
   private boolean retainingConfig;
   private int toolbarColor;
   private Playlist playlist;
   private AudioCacheApi cacheLoader;
   int accentColorId;
   private AudioService audioService;
   private AudioCacheService cacheService;
   private boolean cacheBound;
   private AudioServiceReceiver audioReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private LocalBroadcastManager broadcastManager;
   private String statusText;
   /**
    * The background task that reconciles cache entries with the current playlist; started when the
    * cache service connects and cancelled in onStop.
    */
   private CacheSyncTask cacheTask;
   /**
    * A ringtone request kept alive across the permission dialogs: the code is 1 for ringtone, 2
    * for notification and 3 for alarm, the index is the track position, and -1 in either means
    * nothing is pending.
    */
   private int pendingRequestCode;
   private int pendingItemIndex;
   private PlayerType playerType;
   private Toast toast;
   private View trackInfoView;
   private int defaultColor;
   private int themeColor;
   /**
    * serviceBound is set only once the player connection arrives; bindRequested covers the gap
    * between bindService and that callback, and onStop unbinds when either is set.
    */
   private boolean serviceBound;
   private boolean bindRequested;
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   private boolean shareMenuEnabled = true;
   private boolean showTimeNext;
   /**
    * Created on the thread that constructs the activity, so its posted runnables run there;
    * background task callbacks use it to reach dialog and view code.
    */
   private final Handler handler;
   private int displayRotation;
   /**
    * Track index from the launching intent's AutoPlayTrack extra; it is played once the service
    * connects or the list refreshes, then reset to -1.
    */
   private int autoPlayTrack;
   private ServiceConnection playerConnection;
   private ServiceConnection cacheConnection;
   private BlinkTimer blinkTimer;
   private Runnable progressUpdater;

   /**
    * -1 marks "not set" for accentColorId, the pending ringtone request, display rotation and
    * auto-play track.
    */
   public Audio594110() {
      // defaultColor and themeColor start from the same fixed value until applyThemeColors, called
      // at the end of onCreate, replaces them.
      this.accentColorId = -1;
      this.pendingRequestCode = -1;
      this.pendingItemIndex = -1;
      this.playerType = PlayerType.STREAM;
      this.toast = null;
      this.defaultColor = -536870913;
      this.themeColor = -536870913;
      this.serviceBound = false;
      this.bindRequested = false;
      this.showTimeNext = false;
      this.handler = new Handler();
      this.displayRotation = -1;
      this.autoPlayTrack = -1;
      this.playerConnection = new ServiceConnection() {
         // The service instance comes from the binder's serviceRef, which may yield null; the
         // later steps check audioService before using it.
         @Override
         public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio594110.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            Audio594110.this.serviceBound = true;
            Audio594110.this.updatePlayerUi();
            if(Audio594110.this.audioService != null && Audio594110.this.isPlayingThisPlaylist() && Audio594110.this.audioService.getState() == AudioService.PlaybackState.Paused) {
               Audio594110.this.startBlink();
            }

            // Reconciles playlists: if the service already holds a non-empty playlist that
            // isSameAs the local one, the local field adopts the service's instance so its current
            // index and state match playback; if the service holds none or an empty one, it
            // receives the local playlist; a different non-empty playlist in the service is left
            // untouched.
            if(Audio594110.this.playlist != null && Audio594110.this.audioService != null) {
               Playlist servicePlaylist = Audio594110.this.audioService.getPlaylist();
               if(servicePlaylist != null && servicePlaylist.size() != 0) {
                  if(Audio594110.this.playlist.isSameAs(servicePlaylist)) {
                     Audio594110.this.playlist = servicePlaylist;
                     Audio594110.this.audioService.startIndex = 0;
                     Audio594110.this.audioService.setPlayWhenReady(false);
                     PlaylistAdapter adapter = (PlaylistAdapter)Audio594110.this.recyclerView.getAdapter();
                     if(adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                     }
                  }
               } else {
                  Audio594110.this.audioService.setPlaylist(Audio594110.this.playlist);
                  Audio594110.this.audioService.startIndex = 0;
                  Audio594110.this.audioService.setPlayWhenReady(false);
               }

               // An auto-play index from the launching intent wins over a pending refresh; either
               // way refreshPending is cleared so the start happens only once. For example
               // AutoPlayTrack 3 plays track 3 and sets autoPlayTrack back to -1.
               if(Audio594110.this.autoPlayTrack >= 0) {
                  Audio594110.this.playTrack(Audio594110.this.autoPlayTrack);
                  Audio594110.this.autoPlayTrack = -1;
                  Audio594110.this.refreshPending = false;
               } else if(Audio594110.this.refreshPending) {
                  Audio594110.this.playTrack(0);
                  Audio594110.this.refreshPending = false;
               }
            }

            // Shuffle and repeat indicators are redrawn last, after the service may have supplied
            // the playlist whose modes getShuffleMode and getRepeatMode fall back to.
            Audio594110.this.updateModeIndicators();
         }

         @Override
         public final void onServiceDisconnected(ComponentName name) {
            Audio594110.this.serviceBound = false;
         }
      };
      this.cacheConnection = new ServiceConnection() {
         // The cache service first switches to the shared audio_cache.dat and then merges this
         // screen's own cache file into it, and only then starts CacheSyncTask, so the sync reads
         // the merged entries.
         @Override
         public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio594110.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            Audio594110.this.cacheBound = true;
            Audio594110.this.cacheService.switchTo("audio_cache.dat");
            Audio594110.this.cacheService.loadAndMerge("Audio594110_cache.dat");
            // The task reads its owning activity from the activity field, which must be assigned
            // before execute.
            Audio594110.this.cacheTask = new CacheSyncTask();
            Audio594110.this.cacheTask.activity = Audio594110.this;
            Audio594110.this.cacheTask.execute();
         }

         @Override
         public final void onServiceDisconnected(ComponentName name) {
            Audio594110.this.cacheBound = false;
            // Losing the cache connection clears cacheBound, so the next onStart binds again.
            Audio594110.this.cacheLoader = null;
         }
      };
      // The runnable passed to BlinkTimer runs on each timer tick; startBlink starts it for a
      // paused track and resetBlink stops it and leaves the time visible.
      this.blinkTimer = new BlinkTimer(new Runnable() {
         @Override
         public final void run() {
            if(Audio594110.this.currentTimeView != null) {
               TextView view;
               int visibility;
               // Each tick flips the current-time text between VISIBLE and INVISIBLE.
               // INVISIBLE keeps the layout from shifting while it blinks.
               if(Audio594110.this.showTimeNext) {
                  view = Audio594110.this.currentTimeView;
                  visibility = View.VISIBLE;
               } else {
                  view = Audio594110.this.currentTimeView;
                  visibility = View.INVISIBLE;
               }

               view.setVisibility(visibility);
               Audio594110.this.showTimeNext = !Audio594110.this.showTimeNext;
            }

         }
      });
      // Reads the service position and shows it on the seek bar and time label; a position of -1
      // means none is known, which shows 0:00 and is clamped by the SeekBar to its minimum. It
      // re-posts itself every 1000 ms only while the service is playing, so pausing ends the loop.
      this.progressUpdater = new Runnable() {
         @Override
         public final void run() {
            if(Audio594110.this.audioService != null) {
               if(Audio594110.this.seekBar != null) {
                  int position = Audio594110.this.audioService.getPosition();
                  if(position != -1) {
                     Audio594110.this.seekBar.setProgress(position);
                     Audio594110.this.setCurrentTime(TimeFormat.format(position));
                  } else {
                     Audio594110.this.seekBar.setProgress(position);
                     Audio594110.this.setCurrentTime("0:00");
                  }

                  if(Audio594110.this.audioService.isPlaying()) {
                     Audio594110.this.seekBar.postDelayed(Audio594110.this.progressUpdater, 1000L);
                  }
               }
            }

         }
      };
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   /**
    * Parent screen class names come from the activity_000_classes string array resource.
    */
   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio594110_activity_title);
   }

   @Override
   protected boolean isParentReachable() {
      return parentResolver.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected void setContentView() {
      // The layout must hold the music_controls view stub and the views with the play, pause,
      // prev, next, indicator, time, title and recycler ids that onCreate and the update methods
      // look up.
      this.setContentView(R.layout.audio_main);
   }

   /**
    * Called by PlaylistAdapter when a row is tapped; negative positions are ignored and any other
    * position is handed to playTrack.
    */
   @Override
   public final void onTrackSelected(int position) {
      if(position >= 0) {
         this.playTrack(position);
         getEventAction();
         this.getActivityTitleForAnalytics();
      }

   }

   /**
    * Each entry's group id encodes the action (6 info, 1 ringtone, 2 notification sound, 3 alarm,
    * 4 share) and its item id is the track position; onContextItemSelected decodes both. No
    * entries are added for an invalid position, and the ringtone entry appears only when hasPhone
    * is true.
    */
   @Override
   public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
      if(this.playlist != null && this.playlist.isValidIndex(position)) {
         AudioItem item = this.playlist.itemAt(position);
         if(item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the item exists; a missing item still gets the other
            // entries under a generic header.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if(this.ringtoneEnabled && this.hasPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }

         if(this.notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if(this.alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if(this.shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }

   }

   /**
    * Dispatches on the group id set when the menu was built, with the item id carrying the track
    * position; an item id of -1 is not a track entry and goes to the superclass. Groups 11 to 19
    * are handled here as well, although onCreateTrackContextMenu adds only 1 to 4 and 6.
    */
   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      int itemId = menuItem.getItemId();
      if(itemId == -1) {
         return super.onContextItemSelected(menuItem);
      } else {
         AudioItem audioItem;
         switch(menuItem.getGroupId()) {
         // Groups 1 to 3 double as the ringtone request code. Without the system write-settings
         // right, requestWriteSettings opens the settings screen and onActivityResult resumes
         // through checkAndSetRingtone; with it, the storage permission check follows directly.
         case 1:
            if(this.ringtoneEnabled) {
               if(this.canWriteSettings()) {
                  this.checkAndSetRingtone(1, itemId);
               } else {
                  this.requestWriteSettings(1, itemId);
               }
            }

            return true;
         case 2:
            if(this.notificationEnabled) {
               if(this.canWriteSettings()) {
                  this.checkAndSetRingtone(2, itemId);
               } else {
                  this.requestWriteSettings(2, itemId);
               }
            }

            return true;
         case 3:
            if(this.alarmEnabled) {
               if(this.canWriteSettings()) {
                  this.checkAndSetRingtone(3, itemId);
               } else {
                  this.requestWriteSettings(3, itemId);
               }
            }

            return true;
         case 4:
            if(this.shareEnabled) {
               Intent shareIntent = null;
               if(this.playlist != null) {
                  audioItem = this.playlist.itemAt(itemId);
                  if(audioItem != null) {
                     String text = this.getListeningText(audioItem);
                     // An empty listening text falls back to the listening_to string filled with
                     // the name that ColorUtils gives for the accent color.
                     String shareText = text.length() == 0 ? this.getString(R.string.listening_to, ColorUtils.getColorName(this, this.accentColorId)) : text;
                     shareIntent = new Intent(Intent.ACTION_SEND);
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                  } else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               if(shareIntent != null) {
                  this.startActivity(shareIntent);
                  return true;
               }
            }

            return true;
         // Stores the item and shows the progress dialog; onPrepareDialog for id 3 starts the
         // fetch, and showTrackInfo later swaps the progress dialog for the info dialog.
         case 6:
            if(this.playlist != null) {
               audioItem = this.playlist.itemAt(itemId);
               if(audioItem != null) {
                  audioItem.source.isLive();
                  this.gettingTrackInfo = audioItem;
                  this.showDialog(3);
               }
            }

            return true;
         // Download and then play: a PLAY intent for AudioService carries the track index, player
         // type 0, playlist id, the manager's action prefix, the title and a PendingIntent that
         // reloads the saved playlist. It is wrapped in a service PendingIntent and handed to the
         // cache service to fire after the download. Live and non-cacheable items are skipped.
         case 11:
            if(this.playlist != null) {
               audioItem = this.playlist.itemAt(itemId);
               if(audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                  int requestCode = RequestCodes.next();
                  Playlist currentPlaylist = this.playlist;
                  String title = audioItem.title;
                  Intent playIntent = new Intent("com.lorroto.suara.knalpot.motor.audio.action.PLAY", null, this, AudioService.class);
                  playIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.TRACK_INDEX", itemId);
                  playIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.PLAYER_TYPE", 0);
                  if(currentPlaylist != null) {
                     playIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.PLAYLIST_ID", currentPlaylist.id);
                  }

                  playIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.PLAYLIST_MANAGER_PREFIX", Audio594110_PlaylistManager.getActionPrefix());
                  if(title != null && !title.isEmpty()) {
                     playIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.TITLE", title);
                  }

                  Intent loadIntent = Audio594110_PlaylistManager.createLoadIntent(this, "Audio594110_playlist.json");
                  // The load intent and the play intent each get their own request code from
                  // RequestCodes.next().
                  playIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                  PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                  if(autoplayIntent != null) {
                     if(this.cacheService != null) {
                        this.cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                     } else {
                        Intent downloadIntent = new Intent("com.lorroto.suara.knalpot.motor.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.AUTOPLAY_INTENT", autoplayIntent);
                        this.startService(downloadIntent);
                     }
                     // Breaking out of the switch leads to the shared event calls below it, then a
                     // true result.
                     break;
                  }

                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  return true;
               }
            }

            return true;
         // Download only: like group 11 but without any autoplay intent, and with the AUTOPLAY
         // extra false on the fallback intent.
         case 12:
            if(this.playlist != null) {
               audioItem = this.playlist.itemAt(itemId);
               if(audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                  if(this.cacheService != null) {
                     this.cacheService.download(audioItem.uri);
                  } else {
                     Intent downloadIntent = new Intent("com.lorroto.suara.knalpot.motor.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.FROM_URI", audioItem.uri);
                     downloadIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.AUTOPLAY", false);
                     this.startService(downloadIntent);
                  }

                  return true;
               }
            }

            return true;
         // Cancelling a download needs the bound cache service; without it nothing is sent.
         case 13:
            if(this.playlist != null && this.cacheService != null) {
               audioItem = this.playlist.itemAt(itemId);
               if(audioItem != null) {
                  this.cacheService.cancelDownload(audioItem.uri);
               }
            }

            return true;
         // Both groups play the chosen track and then continue to the event calls after the
         // switch.
         case 14:
         case 15:
            this.playTrack(itemId);
            break;
         case 16:
            // Pause is sent only when the service plays this playlist and the chosen track is
            // playable; group 17 below applies the same checks to stop.
            if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayableAt(itemId)) {
               this.audioService.startIndex = 0;
               this.audioService.setPlayWhenReady(false);
               this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }

            return true;
         case 17:
            if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayableAt(itemId)) {
               this.audioService.startIndex = 0;
               this.audioService.setPlayWhenReady(false);
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }

            return true;
         // Restart from the beginning: when the service plays this playlist and the track is
         // playable, the service seeks to 0 and the cached position is reset; otherwise only the
         // cached position is reset, if the cache service is bound. Rows are redrawn only when one
         // of those happened.
         case 18:
            if(this.audioService != null && this.playlist != null) {
               boolean changed = false;
               if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayableAt(itemId)) {
                  this.audioService.startIndex = 0;
                  this.audioService.setPlayWhenReady(false);
                  this.audioService.seekTo(0);
                  if(this.cacheService != null) {
                     this.cacheService.setPosition(this.playlist.uriAt(itemId), 0);
                  }

                  changed = true;
               } else if(this.cacheService != null) {
                  this.cacheService.setPosition(this.playlist.uriAt(itemId), 0);
                  changed = true;
               }

               if(changed) {
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.notifyDataSetChanged();
                     return true;
                  }
               }
            }

            return true;
         // Deletes the cached file of the track, directly through the bound service or by starting
         // AudioCacheService with a DELETE intent.
         case 19:
            if(this.playlist != null) {
               audioItem = this.playlist.itemAt(itemId);
               if(audioItem != null) {
                  if(this.cacheService != null) {
                     this.cacheService.deleteFile(audioItem.uri);
                  } else {
                     Intent deleteIntent = new Intent("com.lorroto.suara.knalpot.motor.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                     deleteIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.FROM_URI", audioItem.uri);
                     this.startService(deleteIntent);
                  }

                  return true;
               }
            }

            return true;
         default:
            return super.onContextItemSelected(menuItem);
         }

         // Reached only through the break statements of groups 11, 14 and 15.
         getEventAction();
         this.getActivityTitleForAnalytics();
         return true;
      }
   }

   /**
    * Steps run in order: inflate and wire the control bar, set up the list, restore saved state,
    * read the auto-play extra, then load or build the playlist, and finally apply theme colors to
    * the views found earlier.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Audio594110_activity_title);
      // The control bar is a ViewStub replaced by music_controls; if inflation yields no view the
      // stub is hidden.
      ViewStub stub = this.findViewById(R.id.music_controls);
      if(stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         // With View.NO_ID the inflated root keeps the id from its own layout. Later lookups
         // of R.id.music_controls find it only if that layout gives it this id.
         stub.setInflatedId(View.NO_ID);
         if(stub.inflate() == null) {
            stub.setVisibility(View.GONE);
         }
      }

      // playButton and pauseButton are cached fields; the other control buttons are looked up only
      // to attach this activity as their click listener.
      if(this.playButton == null) {
         this.playButton = this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if(this.pauseButton == null) {
         this.pauseButton = this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton prevButton = this.findViewById(R.id.prev);
      if(prevButton != null) {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = this.findViewById(R.id.next);
      if(nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
      if(shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }

      ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);
      if(repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }

      this.recyclerView = this.findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      // accentColorId is resolved once. -1 means not yet looked up.
      if(this.accentColorId == -1) {
         this.accentColorId = ColorUtils.getAccentColor(this);
      }

      boolean restoringTrackInfo;
      // Keys read here must match those written in onSaveInstanceState; a restored statusText is
      // pushed straight into the title view.
      if(savedInstanceState != null) {
         restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = restoringTrackInfo;
         this.failedStreamUri = savedInstanceState.getString("LastBad7Html");
         this.gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
         if(this.gettingTrackInfo != null) {
            // A fetch that was in progress at save time counts as showing info, which sets the
            // playlist load age to 0 below.
            restoringTrackInfo = true;
         }

         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         if(this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         this.progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         restoringTrackInfo = false;
      }

      Intent intent = this.getIntent();
      if(intent != null) {
         // A missing extra gives -1, meaning no track is auto-played.
         this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      this.refreshPending = false;
      // While the manager is not already loading, an expandable playlist is requested through a
      // LOAD intent with a maximum age of DateUtils.DAY_IN_MILLIS, 86,400,000 ms; otherwise a
      // playlist is built directly from the four track resource arrays with modes from preferences
      // and shown at once.
      if(!Audio594110_PlaylistManager.isLoading(this)) {
         this.playlistExpandable = Playlist.hasTracks(this, R.array.Audio594110_track_types, R.array.Audio594110_track_files);
         if(this.playlistExpandable) {
            this.needRefreshAction = true;
            // The age passed is 0 when the track-info dialog is showing or being restored.
            long maxAge = !this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
            Intent loadIntent = new Intent("com.lorroto.suara.knalpot.motor.Audio594110.PlaylistManager.action.LOAD", null, this, Audio594110_PlaylistManager.class);
            loadIntent.putExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.FILENAME", "Audio594110_playlist.json");
            loadIntent.putExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
            this.startService(loadIntent);
         } else {
            Playlist.Builder builder = new Playlist.Builder(this);
            builder.key = "Audio594110/playlist_1033535_622955_594110";
            Playlist.Builder resourceBuilder = builder.withResources(this, R.array.Audio594110_track_files, R.array.Audio594110_track_titles, R.array.Audio594110_track_descriptions, R.array.Audio594110_track_types);
            resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            resourceBuilder.shuffleMode = this.getShuffleMode();
            resourceBuilder.repeatMode = this.getRepeatMode();
            // The class name serves as the playlist id, the same id expandPlaylist gives the
            // playlist it hands to the manager.
            resourceBuilder.id = this.getClass().getName();
            this.playlist = resourceBuilder.build();
            this.refreshList();
         }
      } else {
         // When a load is already running, the flags are recomputed only on a fresh start, since a
         // restored bundle already carries them.
         if(savedInstanceState == null) {
            this.needRefreshAction = this.playlistExpandable = Playlist.hasTracks(this, R.array.Audio594110_track_types, R.array.Audio594110_track_files);
         }

         // An expansion still running gets its refresh animation; with no menu item yet,
         // updateRefreshMenu records the request in progressRunning for onCreateOptionsMenu.
         if(Audio594110_PlaylistManager.isExpanding(this)) {
            this.updateRefreshMenu();
         }
      }

      // The hardware volume keys control music volume on this screen.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      this.findViewById(R.id.contentAdLayout);
      AdManager.loadContentAd();
      // The current display rotation is recorded; -1 remains if no display is returned.
      Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if(display != null) {
         this.displayRotation = display.getRotation();
      }

      // -1 asks applyThemeColors to derive the foreground color from the toolbar theme.
      this.applyThemeColors(-1);
   }

   /**
    * Managed dialogs: id 2 is the track info view and id 3 a progress spinner. Each is created
    * once and reused, while onPrepareDialog runs before every showing to fill or start it.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      switch(id) {
      case 2:
         this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
               Audio594110.this.showingTrackInfo = false;
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               Audio594110.this.showingTrackInfo = false;
            }
         }).create();
      case 3:
         ProgressDialog progressDialog = new ProgressDialog(this);
         progressDialog.setMessage(this.getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               // Cancelling the spinner cancels the running fetch with interruption and removes
               // the dialog, so the next showDialog(3) creates a fresh one; showTrackInfo is then
               // never reached for that fetch.
               if(Audio594110.this.trackInfoTask != null) {
                  Audio594110.this.trackInfoTask.cancel(true);
                  Audio594110.this.trackInfoTask = null;
                  Audio594110.this.gettingTrackInfo = null;
                  Audio594110.this.removeDialog(3);
               }

            }
         });
         return progressDialog;
      default:
         return super.onCreateDialog(id);
      }
   }

   /**
    * For id 2, each of the artist, album, year, stream details and description sections is shown
    * only when its text is non-empty, with its heading and divider line hidden together otherwise.
    * For id 3, the fetch for gettingTrackInfo is started.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      View headingView;
      View lineView;
      TextView textView;
      switch(id) {
      case 2:
         if(this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleView = this.trackInfoView.findViewById(R.id.title_text);
            if(titleView != null) {
               // A null or empty title falls back to the track_has_no_title string.
               titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }

            headingView = this.trackInfoView.findViewById(R.id.artist_heading);
            lineView = this.trackInfoView.findViewById(R.id.artist_line);
            textView = this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if(headingView != null) {
                  headingView.setVisibility(View.VISIBLE);
               }

               if(lineView != null) {
                  lineView.setVisibility(View.VISIBLE);
               }

               if(textView != null) {
                  textView.setText(this.trackInfoArtist);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if(headingView != null) {
                  headingView.setVisibility(View.GONE);
               }

               if(lineView != null) {
                  lineView.setVisibility(View.GONE);
               }

               if(textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            headingView = this.trackInfoView.findViewById(R.id.album_heading);
            lineView = this.trackInfoView.findViewById(R.id.album_line);
            textView = this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if(headingView != null) {
                  headingView.setVisibility(View.VISIBLE);
               }

               if(lineView != null) {
                  lineView.setVisibility(View.VISIBLE);
               }

               if(textView != null) {
                  textView.setText(this.trackInfoAlbum);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if(headingView != null) {
                  headingView.setVisibility(View.GONE);
               }

               if(lineView != null) {
                  lineView.setVisibility(View.GONE);
               }

               if(textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            headingView = this.trackInfoView.findViewById(R.id.year_heading);
            lineView = this.trackInfoView.findViewById(R.id.year_line);
            textView = this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if(headingView != null) {
                  headingView.setVisibility(View.VISIBLE);
               }

               if(lineView != null) {
                  lineView.setVisibility(View.VISIBLE);
               }

               if(textView != null) {
                  textView.setText(this.trackInfoYear);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if(headingView != null) {
                  headingView.setVisibility(View.GONE);
               }

               if(lineView != null) {
                  lineView.setVisibility(View.GONE);
               }

               if(textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
            textView = this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if(headingView != null) {
                  headingView.setVisibility(View.VISIBLE);
               }

               if(lineView != null) {
                  lineView.setVisibility(View.VISIBLE);
               }

               if(textView != null) {
                  textView.setText(this.trackInfoShoutcast);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if(headingView != null) {
                  headingView.setVisibility(View.GONE);
               }

               if(lineView != null) {
                  lineView.setVisibility(View.GONE);
               }

               if(textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            headingView = this.trackInfoView.findViewById(R.id.description_heading);
            lineView = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionView = this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if(headingView != null) {
                  headingView.setVisibility(View.VISIBLE);
               }

               if(lineView != null) {
                  lineView.setVisibility(View.VISIBLE);
               }

               if(descriptionView != null) {
                  descriptionView.setText(this.trackInfoDescription);
                  descriptionView.setVisibility(View.VISIBLE);
                  // The saved scroll offset is applied in a posted runnable so it runs after the
                  // dialog has laid out its content.
                  final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                  if(scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, Audio594110.this.trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if(headingView != null) {
                  headingView.setVisibility(View.GONE);
               }

               if(lineView != null) {
                  lineView.setVisibility(View.GONE);
               }

               if(descriptionView != null) {
                  descriptionView.setVisibility(View.GONE);
               }
            }
         }
         break;
      // Picks the fetch by item kind: a live stream gets a MetadataTask unless its URI failed
      // before, in which case empty info is shown at once; an asset gets an AssetInfoTask reading
      // an opened file descriptor; any other item gets a BitrateTask on its URI. Every callback
      // ends in showTrackInfo.
      case 3:
         final AudioItem item = this.gettingTrackInfo;
         if(item != null) {
            if(item.source.isLive()) {
               if(this.canQueryStream(item.uri)) {
                  this.gettingTrackInfo = item;
                  InfoTaskCallback metadataListener = new InfoTaskCallback() {
                     @Override
                     public void onGetItemInfo(ItemInfo info) {
                        // A stream whose metadata could not be read is not queried again
                        if(info == null) {
                           // A null result records the stream URI as failed, and showTrackInfo
                           // still runs with the null info, which fillTrackInfo treats like empty
                           // info.
                           Audio594110.this.failedStreamUri = item.uri;
                        }

                        Audio594110.this.showTrackInfo(item, info);
                     }
                  };
                  MetadataTask metadataTask = new MetadataTask(metadataListener);
                  this.trackInfoTask = metadataTask;
                  metadataTask.execute(item.uri);
               } else {
                  this.showTrackInfo(item, ItemInfo.empty());
               }
            } else {
               this.gettingTrackInfo = item;
               InfoTaskCallback infoListener = new InfoTaskCallback() {
                  @Override
                  public void onGetItemInfo(ItemInfo info) {
                     Audio594110.this.showTrackInfo(item, info);
                  }
               };
               if(item.isAsset()) {
                  AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                  this.trackInfoTask = assetTask;

                  try {
                     String url = item.uri;
                     String folder = this.playlist != null ? this.playlist.folder : null;
                     // The playlist folder is prefixed when set: folder "audio" and uri "a.mp3"
                     // give "audio/a.mp3", while a null or empty folder leaves "a.mp3".
                     String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                     assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                  } catch (IOException e) {
                     e.printStackTrace();
                     this.trackInfoTask = null;
                     this.gettingTrackInfo = null;
                     if(this.handler != null) {
                        this.handler.post(new Runnable() {
                           @Override
                           public final void run() {
                              Audio594110.this.removeDialog(3);
                           }
                        });
                     }
                  }
               } else {
                  BitrateTask bitrateTask = new BitrateTask(infoListener);
                  this.trackInfoTask = bitrateTask;
                  bitrateTask.execute(item.uri);
               }
            }
         } else if(this.handler != null) {
            this.handler.post(new Runnable() {
               @Override
               public final void run() {
                  Audio594110.this.removeDialog(3);
               }
            });
         }
      }

   }

   /**
    * The share item is pinned to the toolbar when sharing is on and removed otherwise; the refresh
    * item is kept only when needRefreshAction is set, and a pending animation is replayed on it.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = this.getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);
      if(this.shareMenuEnabled) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if(shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if(shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if(this.needRefreshAction) {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if(this.progressRunning) {
            this.updateRefreshMenu();
         }
      } else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(menuInflater, menu, false);
   }

   /**
    * Runs each time the menu opens, checking the shuffle and repeat submenu entries that match the
    * stored modes; any mode other than ONE_TRACK or ALL_TRACKS checks repeat off.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if(shuffleItem != null) {
         SubMenu subMenu = shuffleItem.getSubMenu();
         if(subMenu != null) {
            MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if(checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if(repeatItem != null) {
         SubMenu subMenu = repeatItem.getSubMenu();
         if(subMenu != null) {
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            int checkedId = R.id.repeat_mode_off;
            switch(repeatMode) {
            case ONE_TRACK:
               checkedId = R.id.repeat_mode_single;
               break;
            case ALL_TRACKS:
               checkedId = R.id.repeat_mode_all;
               break;
            default:
               break;
            }

            MenuItem checkedItem = subMenu.findItem(checkedId);
            if(checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Items that set handled stop here; the shuffle items and the repeat items chosen with no
    * playlist leave it false, so they also reach the superclass, whose result is returned.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;
      switch(item.getItemId()) {
      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         handled = true;
         break;
      case R.id.refresh:
         // The list scroll position is saved before the expansion replaces the playlist, so
         // refreshList can scroll back to it.
         this.savePosition();
         this.expandPlaylist();
         getEventAction();
         this.getActivityTitleForAnalytics();
         handled = true;
         break;
      case R.id.repeat_mode_all:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            handled = true;
         }
         break;
      case R.id.repeat_mode_off:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.OFF, null);
            handled = true;
         }
         break;
      case R.id.repeat_mode_single:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            handled = true;
         }
         break;
      case R.id.share:
         // With a track in the service, the text is listening_to with its title, unless the title
         // is empty or equals no_track, plus a space and the URI for a remote item. Otherwise the
         // local current item's listening text is used, and an empty result falls back to the
         // accent color name.
         String text = "";
         if(this.audioService != null && this.audioService.hasTrack()) {
            String trackTitle = this.audioService.getTrackTitle();
            if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
               text = this.getString(R.string.listening_to, trackTitle);
            }

            AudioItem currentItem = this.audioService.getCurrentItem();
            if(currentItem != null && currentItem.isRemote()) {
               if(text.length() > 0) {
                  text = text + " ";
               }

               text = text + currentItem.uri;
            }
         } else if(this.playlist != null && this.playlist.currentIndex() != -1) {
            text = this.getListeningText(this.playlist.currentItem());
         }

         String shareText = text.length() == 0 ? this.getString(R.string.listening_to, ColorUtils.getColorName(this, this.accentColorId)) : text;
         Intent shareIntent = new Intent(Intent.ACTION_SEND);
         shareIntent.setType("text/plain");
         shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
         this.startActivity(shareIntent);
         handled = true;
         break;
      case R.id.shuffle_mode_off:
         this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         break;
      case R.id.shuffle_mode_on:
         this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
         break;
      case R.id.stop:
         if(this.audioService != null) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
         }

         handled = true;
      }

      if(!handled && super.onOptionsItemSelected(item)) {
         handled = true;
      }

      return handled;
   }

   /**
    * Request code 50 returns from the system write-settings screen started by
    * requestWriteSettings. If the right was granted, the pending ringtone request resumes; if not,
    * it is dropped. Code 50 then also reaches the superclass call, since its case has no break.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch(requestCode) {
      case 50:
         if(this.canWriteSettings()) {
            if(this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
               this.checkAndSetRingtone(this.pendingRequestCode, this.pendingItemIndex);
            }
         } else {
            this.pendingRequestCode = -1;
            this.pendingItemIndex = -1;
         }
      default:
         super.onActivityResult(requestCode, resultCode, data);
      }
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * The permission request code is the ringtone request code, mapped here to RingtoneManager
    * types: 1 ringtone, 2 notification, 3 alarm. The pending request is cleared afterwards
    * whatever the outcome.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch(requestCode) {
      case 1:
         // An empty result array, as on a cancelled request, counts as denied.
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setRingtoneFor(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
         }
         break;
      case 2:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setRingtoneFor(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
         }
         break;
      case 3:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setRingtoneFor(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         break;
      }

      this.pendingRequestCode = -1;
      this.pendingItemIndex = -1;
   }

   /**
    * Next and previous go to the service when it plays this playlist; otherwise they only move the
    * local playlist's current index and redraw rows. The shuffle indicator toggles, and the repeat
    * indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF, each with a toast.
    */
   @Override
   public void onClick(View view) {
      if(view != null) {
         switch(view.getId()) {
         case R.id.next:
            if(this.isPlayingThisPlaylist()) {
               this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if(this.playlist != null) {
               this.playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
         case R.id.prev:
            if(this.isPlayingThisPlaylist()) {
               this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
            } else if(this.playlist != null) {
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
         case R.id.pause:
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
            break;
         case R.id.play:
            if(this.audioService != null) {
               // Play always hands the local playlist to the service first, then starts the
               // current index, or 0 when there is no playlist.
               this.audioService.setPlaylist(this.playlist);
               this.audioService.startIndex = 0;
               Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               playIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.TRACK_INDEX", this.playlist != null ? this.playlist.currentIndex() : 0);
               playIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.PLAYER_TYPE", 0);
               this.startService(playIntent);
               getEventAction();
               this.getActivityTitleForAnalytics();
            }
            break;
         case R.id.stop:
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            break;
         case R.id.indicator_shuffle:
            if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
               this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
            break;
         case R.id.indicator_repeat:
            switch(this.getRepeatMode()) {
            case OFF:
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
               break;
            default:
               break;
            }
            break;
         default:
            break;
         }
      }

   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      this.findViewById(R.id.contentAdLayout);
      AdManager.loadContentAd();
   }

   /**
    * The info fetch is cancelled so its callback does not reach this finished activity, and the
    * service reference is dropped.
    */
   @Override
   protected void onDestroy() {
      if(this.trackInfoTask != null) {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
      }

      this.gettingTrackInfo = null;
      this.audioService = null;
      super.onDestroy();
   }

   @Override
   protected void onPause() {
      // Saving in onPause keeps the list scroll position and playback state for the next
      // refreshList.
      super.onPause();
      this.savePosition();
      this.retainingConfig = false;
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      if(this.playlistExpandable) {
         AdManager.resume();
      }

   }

   /**
    * Order: save the playlist through the manager when it is expandable and not already saving,
    * cancel the cache sync, unbind both services, unregister all three receivers, stop blinking,
    * drop cached views and stop the refresh animation. Unbinding also covers a bind that has not
    * connected yet.
    */
   @Override
   protected void onStop() {
      super.onStop();
      if(this.playlistExpandable && !Audio594110_PlaylistManager.isSaving(this)) {
         this.savePlaylist();
      }

      if(this.cacheTask != null) {
         this.cacheTask.cancel(true);
         this.cacheTask = null;
      }

      if(this.serviceBound || this.bindRequested) {
         this.unbindService(this.playerConnection);
         this.serviceBound = false;
         this.bindRequested = false;
      }

      if(this.cacheBound) {
         this.unbindService(this.cacheConnection);
         this.cacheBound = false;
      }

      if(this.audioReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.audioReceiver);
         this.audioReceiver = null;
      }

      if(this.ringtoneReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }

      if(this.playlistReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.playlistReceiver);
         this.playlistReceiver = null;
      }

      // A paused track's blinking starts again when the player reconnects.
      this.blinkTimer.stop();
      this.trackTitleView = null;
      this.seekBar = null;
      this.stopRefreshAnimation();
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
    * Keys written here are read back in onCreate. The scroll offset is taken from the info dialog
    * only while it is showing; otherwise the last stored value is written.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if(this.gettingTrackInfo != null) {
         outState.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
      }

      outState.putString("LastBad7Html", this.failedStreamUri);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if(this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.progressRunning);
      outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   /**
    * Each start binds the player service with a START intent unless a binding exists or is
    * pending, binds the cache service, registers the three local receivers and refreshes the
    * controls. cacheBound takes bindService's return value, so a failed bind is retried on the
    * next start.
    */
   @Override
   protected void onStart() {
      super.onStart();
      this.playerType = PodcastPreferences.getPlayerType(this);
      // bindRequested blocks a second bind while a connection is still pending.
      if(!this.serviceBound && !this.bindRequested) {
         this.bindRequested = true;
         Intent startIntent = new Intent("com.lorroto.suara.knalpot.motor.audio.action.START", null, this, AudioService.class);
         startIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.PLAYER_TYPE", 0);
         this.bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
      }

      if(!this.cacheBound) {
         this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
      }

      if(this.audioReceiver == null) {
         // The player receiver takes state, now-playing text, position, track change and error
         // broadcasts; all except track change update the view.
         IntentFilter audioFilter = new IntentFilter("com.lorroto.suara.knalpot.motor.broadcast.STATE_CHANGED");
         audioFilter.addAction("com.lorroto.suara.knalpot.motor.broadcast.NOW_PLAYING_TEXT_CHANGED");
         audioFilter.addAction("com.lorroto.suara.knalpot.motor.broadcast.POSITION_CHANGED");
         audioFilter.addAction("com.lorroto.suara.knalpot.motor.broadcast.TRACK_CHANGED");
         audioFilter.addAction("com.lorroto.suara.knalpot.motor.broadcast.ERROR");
         audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
         this.audioReceiver = new AudioServiceReceiver();
         if(this.audioReceiver != null) {
            this.broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
         }
      }

      if(this.ringtoneReceiver == null) {
         IntentFilter ringtoneFilter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
         ringtoneFilter.addAction(SetRingtoneService.ERROR);
         ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
         this.ringtoneReceiver = new SetRingtoneReceiver();
         if(this.ringtoneReceiver != null) {
            this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
         }
      }

      if(this.playlistReceiver == null) {
         // The playlist receiver takes the manager's loaded, not-loaded, saved, expanded and error
         // broadcasts.
         IntentFilter playlistFilter = new IntentFilter("com.lorroto.suara.knalpot.motor.Audio594110.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistFilter.addAction("com.lorroto.suara.knalpot.motor.Audio594110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistFilter.addAction("com.lorroto.suara.knalpot.motor.Audio594110.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistFilter.addAction("com.lorroto.suara.knalpot.motor.Audio594110.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistFilter.addAction("com.lorroto.suara.knalpot.motor.Audio594110.PlaylistManager.broadcast.ERROR");
         playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
         this.playlistReceiver = new PlaylistManagerReceiver();
         if(this.playlistReceiver != null) {
            this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
         }
      }

      // Controls are refreshed even before the service connects; without a service they show the
      // stopped, no-track state.
      this.updatePlayerUi();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Set when the activity is being recreated for a configuration change; onPause sets it back
      // to false.
      this.retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * A background of -1 leaves the control bar color unchanged; the foreground is forwarded to
    * applyThemeColors, where -1 again means derive from the toolbar theme.
    */
   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
      if(backgroundColor != -1) {
         this.toolbarColor = backgroundColor;
         LinearLayout controls = this.findViewById(R.id.music_controls);
         if(controls != null) {
            controls.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyThemeColors(foregroundColor);
   }

   @Override
   protected void onUserLeaveHint() {}

   /**
    * defaultColor tints play, pause, previous, next, title and times; themeColor, a contrast color
    * computed from defaultColor against the toolbar theme, tints the shuffle and repeat
    * indicators. With color -1 and no toolbar theme, defaultColor keeps its earlier value.
    */
   private void applyThemeColors(int color) {
      if(color == -1) {
         int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
         if(toolbarTheme != 0) {
            color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            this.defaultColor = color;
         }
      } else {
         this.defaultColor = color;
      }

      this.themeColor = this.defaultColor;
      int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if(toolbarTheme != 0) {
         this.themeColor = ThemeUtils.getContrastColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.defaultColor);
      }

      ImageView playView = this.findViewById(R.id.play);
      if(playView != null) {
         playView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseView = this.findViewById(R.id.pause);
      if(pauseView != null) {
         pauseView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
      }

      TextView titleView = this.findViewById(R.id.track_title);
      if(titleView != null) {
         titleView.setTextColor(this.defaultColor);
      }

      TextView currentView = this.findViewById(R.id.time_current);
      if(currentView != null) {
         currentView.setTextColor(this.defaultColor);
      }

      ImageView prevView = this.findViewById(R.id.prev);
      if(prevView != null) {
         prevView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView nextView = this.findViewById(R.id.next);
      if(nextView != null) {
         nextView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView shuffleView = this.findViewById(R.id.indicator_shuffle);
      if(shuffleView != null) {
         shuffleView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView repeatView = this.findViewById(R.id.indicator_repeat);
      if(repeatView != null) {
         repeatView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView totalView = this.findViewById(R.id.time_total);
      if(totalView != null) {
         totalView.setTextColor(this.defaultColor);
      }
   }

   /**
    * Stores the request as pending before any dialog, because the permission callbacks read it
    * back. Without storage write permission it asks, through a rationale dialog when the platform
    * says one should be shown, using the request code 1, 2 or 3; with the permission it sets the
    * sound at once and clears the pending request.
    */
   private void checkAndSetRingtone(int requestCode, int itemIndex) {
      this.pendingRequestCode = requestCode;
      this.pendingItemIndex = itemIndex;
      if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch(which) {
                  // Any other button or a cancel drops the pending request.
                  case DialogInterface.BUTTON_POSITIVE:
                     ActivityCompat.requestPermissions(Audio594110.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio594110.this.pendingRequestCode);
                     return;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                     Audio594110.this.pendingRequestCode = -1;
                     Audio594110.this.pendingItemIndex = -1;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Audio594110.this.pendingRequestCode = -1;
                  Audio594110.this.pendingItemIndex = -1;
               }
            });
         } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
         }
      } else {
         switch(requestCode) {
         case 1:
            this.setRingtoneFor(itemIndex, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2:
            this.setRingtoneFor(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3:
            this.setRingtoneFor(itemIndex, RingtoneManager.TYPE_ALARM);
            break;
         default:
            break;
         }

         this.pendingRequestCode = -1;
         this.pendingItemIndex = -1;
      }

   }

   /**
    * Checks in order: mounted external storage, a playlist, a valid index, a non-live item and,
    * for the ringtone type only, a phone. Each failure shows its own toast; success starts
    * SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
    */
   private void setRingtoneFor(int itemIndex, int type) {
      if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         if(this.playlist != null) {
            AudioItem item;
            if(this.playlist.isValidIndex(itemIndex)) {
               item = this.playlist.itemAt(itemIndex);
            } else {
               item = null;
            }

            if(item != null) {
               if(item.source.isLive()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeLabel(type)), Toast.LENGTH_LONG).show();
                  return;
               }

               if(!this.hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }

               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra(SetRingtoneService.AUDIO_ITEM, item);
               intent.putExtra(SetRingtoneService.AUDIO_FOLDER, this.playlist.folder);
               intent.putExtra(SetRingtoneService.RINGTONE_TYPE, type);
               this.startService(intent);
               return;
            }

            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
         }

         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }

      Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(type)), Toast.LENGTH_LONG).show();
   }

   /**
    * One click listener serves both buttons and tells them apart by the which argument; dismissing
    * without a button goes to the cancel listener.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * The request is kept pending while the system settings screen for this package is shown; its
    * result returns to onActivityResult with code 50.
    */
   private void requestWriteSettings(int requestCode, int itemIndex) {
      this.pendingRequestCode = requestCode;
      this.pendingItemIndex = itemIndex;
      this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
            case DialogInterface.BUTTON_POSITIVE:
               Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
               intent.setData(Uri.parse("package:com.lorroto.suara.knalpot.motor"));
               Audio594110.this.startActivityForResult(intent, 50);
               return;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
               Audio594110.this.pendingRequestCode = -1;
               Audio594110.this.pendingItemIndex = -1;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            Audio594110.this.pendingRequestCode = -1;
            Audio594110.this.pendingItemIndex = -1;
         }
      });
   }

   /**
    * Before API level 23 there is no separate write-settings right, so it counts as granted.
    */
   private boolean canWriteSettings() {
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      } else {
         return true;
      }
   }

   private boolean hasPhone() {
      TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
      // A missing TelephonyManager is treated as having a phone.
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Only the ringtone, notification and alarm types have a label; any other value, including 3,
    * throws IllegalArgumentException.
    */
   private String getTypeLabel(int type) {
      int labelId;
      switch(type) {
      case RingtoneManager.TYPE_RINGTONE:
         labelId = R.string.ringtone;
         break;
      case RingtoneManager.TYPE_NOTIFICATION:
         labelId = R.string.notification_sound;
         break;
      case 3:
      default:
         throw new IllegalArgumentException("Invalid type: " + type);
      case RingtoneManager.TYPE_ALARM:
         labelId = R.string.alarm_sound;
      }

      return this.getString(labelId);
   }

   /**
    * Gives "audio_event".
    */
   private static String getEventAction() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * The gate for sending transport commands and accepting player broadcasts: the service must be
    * bound and its playlist must be isSameAs the local one.
    */
   private boolean isPlayingThisPlaylist() {
      return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
   }

   /**
    * Exactly one of play and pause is visible: pause only when the caller says playing and the
    * service is playing this playlist.
    */
   private void updatePlayPauseButtons(boolean playing) {
      boolean showPause;
      if(playing && this.isPlayingThisPlaylist()) {
         showPause = true;
      } else {
         showPause = false;
      }

      if(this.playButton == null) {
         this.playButton = this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         if(showPause) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if(this.pauseButton == null) {
         this.pauseButton = this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         if(showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }

   }

   /**
    * The playlist is handed over through the manager's static current playlist before the SAVE
    * intent starts the service, so the manager finds it when it handles SAVE.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.lorroto.suara.knalpot.motor.Audio594110.PlaylistManager.action.SAVE", null, this, Audio594110_PlaylistManager.class);
      intent.putExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.FILENAME", "Audio594110_playlist.json");
      Audio594110_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
   }

   /**
    * Returns false for a null URI or for the URI recorded in failedStreamUri, and true for any
    * other.
    */
   private boolean canQueryStream(String url) {
      boolean isNew = true;
      if(url != null) {
         if(url.equals(this.failedStreamUri)) {
            isNew = false;
         }
      } else {
         isNew = false;
      }

      return isNew;
   }

   // The track info callback classes (Audio594110_StreamInfoCallback etc.) reach it through these.
   static void showTrackInfo(Audio594110 activity, AudioItem item, ItemInfo info) {
      activity.showTrackInfo(item, info);
   }

   /**
    * Clears the fetch state without touching any dialog.
    */
   static void clearTrackInfoTask(Audio594110 activity) {
      activity.trackInfoTask = null;
      activity.gettingTrackInfo = null;
   }

   static void resetTrackInfoScroll(Audio594110 activity) {
      // A new result opens at the top, as in showTrackInfo.
      activity.trackInfoScrollY = 0;
   }

   /**
    * Reapplies the stored offset only while the info dialog is showing and its view exists.
    */
   static void scrollTrackInfo(Audio594110 activity) {
      if(activity.showingTrackInfo && activity.trackInfoView != null) {
         View scrollView = activity.trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null) {
            scrollView.scrollTo(0, activity.trackInfoScrollY);
         }
      }
   }

   /**
    * Fetch callbacks can arrive from outside the activity's normal flow, so the fetch state is
    * cleared at once and the dialog work is posted to the handler: remove the spinner, fill the
    * fields, reset the scroll, mark the dialog as showing and show it.
    */
   private void showTrackInfo(final AudioItem item, final ItemInfo info) {
      this.trackInfoTask = null;
      this.gettingTrackInfo = null;
      if(this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               Audio594110.this.removeDialog(3);
               Audio594110.this.fillTrackInfo(item, info);
               Audio594110.this.trackInfoScrollY = 0;
               Audio594110.this.showingTrackInfo = true;
               Audio594110.this.showDialog(2);
               Audio594110.this.canQueryStream(item.uri);
            }
         });
      }

   }

   /**
    * With real info the title becomes the item title, a blank line and the stream name, and the
    * stream details list online status, current and unique listeners, peak, maximum and bitrate on
    * separate lines. Null info, or the exact ItemInfo.empty() instance, gives the plain title and
    * no details. Artist, album and year are blanked here, so onPrepareDialog hides those sections.
    */
   private void fillTrackInfo(AudioItem item, ItemInfo info) {
      String streamText;
      if(info != null && info != ItemInfo.empty()) {
         String lineSeparator = System.getProperty("line.separator");
         this.trackInfoTitle = info.getName().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getName() : item.title;
         streamText = new StringBuilder()
               .append(this.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
               .append(this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lineSeparator)
               .append(this.getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator)
               .append(this.getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator)
               .append(this.getString(R.string.metadata_bitrate, info.bitrate)).toString();
      } else {
         this.trackInfoTitle = item.title;
         streamText = "";
      }

      this.trackInfoShoutcast = streamText;
      this.trackInfoArtist = "";
      this.trackInfoAlbum = "";
      this.trackInfoYear = "";
      this.trackInfoDescription = item.description;
   }

   /**
    * True only with a bound cache service and a non-empty path whose cache file exists on disk.
    */
   private boolean cachedFileExists(String path) {
      return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getFilePath(path)).exists();
   }

   /**
    * When the service playlist is neither identical to the local one nor the same as the new one,
    * the method returns without changing the service. When it is the same as the new one, the
    * service's current track is carried over: its own index is kept if it still points at the
    * service's current item, otherwise the new playlist is searched for that item, then for its
    * URI. The playback state is copied and the service receives the new playlist.
    */
   private void syncServicePlaylist(Playlist newPlaylist) {
      if(this.audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if(servicePlaylist != null) {
            Playlist.prepare();
            if(!servicePlaylist.isIdenticalTo(this.playlist)) {
               if(!servicePlaylist.isSameAs(newPlaylist)) {
                  return;
               }

               int index = servicePlaylist.currentIndex();
               if(index == -1 || !AudioItem.areSame(servicePlaylist.itemAt(index), this.audioService.getCurrentItem())) {
                  AudioItem currentItem = this.audioService.getCurrentItem();
                  if(currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if(index == -1) {
                        index = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  } else {
                     index = -1;
                  }
               }

               if(newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            newPlaylist.playbackState = this.audioService.getState();
         }

         this.audioService.setPlaylist(newPlaylist);
         this.audioService.startIndex = 0;
      }
   }

   /**
    * Puts the seek bar and current time back to zero, finding the seek bar again if onStop cleared
    * it.
    */
   private void resetProgress() {
      if(this.seekBar == null) {
         this.seekBar = this.findViewById(R.id.seekbar);
      }

      if(this.seekBar != null) {
         this.seekBar.setProgress(0);
      }

      this.setCurrentTime("0:00");
   }

   private void startBlink() {
      if(this.blinkTimer != null) {
         this.blinkTimer.start();
      }
   }

   private void updateModeIndicators() {
      this.updateShuffleIndicator(this.getShuffleMode());
      this.updateRepeatIndicator(this.getRepeatMode());
   }

   /**
    * Looks up the time label on first use; a missing view just drops the text.
    */
   private void setCurrentTime(String time) {
      if(this.currentTimeView == null) {
         this.currentTimeView = this.findViewById(R.id.time_current);
      }

      if(this.currentTimeView != null) {
         this.currentTimeView.setText(time);
      }

   }

   private void setTotalTime(String time) {
      if(this.totalTimeView == null) {
         this.totalTimeView = this.findViewById(R.id.time_total);
      }

      if(this.totalTimeView != null) {
         this.totalTimeView.setText(time);
      }

   }

   /**
    * statusText mirrors the title bar text even when the view is missing; it is saved across
    * recreation and compared with no_track elsewhere.
    */
   private void setTrackTitle(String title) {
      this.statusText = title;
      if(this.trackTitleView == null) {
         this.trackTitleView = this.findViewById(R.id.track_title);
      }

      if(this.trackTitleView != null) {
         this.trackTitleView.setText(title);
      }

   }

   /**
    * SHUFFLE is drawn in defaultColor, the active look; SEQUENTIAL resets the icon and uses the
    * dimmer themeColor.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
      ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
      if(shuffleButton != null) {
         int color;
         switch(mode) {
         case SEQUENTIAL:
            shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            color = this.themeColor;
            break;
         case SHUFFLE:
            color = this.defaultColor;
            break;
         default:
            shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
            return;
         }

         shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }

   }

   /**
    * Reads PLAYLIST_MODE from the named preferences file with SEQUENTIAL as default; valueOf
    * throws IllegalArgumentException for an unknown stored name. The playlist and service
    * fallbacks apply only when no preferences object is returned.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      SharedPreferences prefs = this.getPrefs();
      Playlist.ShuffleMode mode;
      if(prefs != null) {
         mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      } else {
         mode = null;
      }

      if(mode == null) {
         if(this.playlist != null) {
            return this.playlist.shuffleMode;
         }

         if(this.audioService != null) {
            return this.audioService.getShuffleMode();
         }

         mode = Playlist.ShuffleMode.SEQUENTIAL;
      }

      return mode;
   }

   /**
    * The local playlist is reshuffled whenever SHUFFLE is chosen; the service playlist is
    * reshuffled only when there is no local playlist or it does not hold the same tracks, so a
    * shared track order is shuffled once. The mode is committed synchronously to preferences.
    */
   private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
      if(this.playlist != null) {
         this.playlist.shuffleMode = mode;
         if(mode == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      Playlist servicePlaylist;
      if(this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      } else {
         servicePlaylist = null;
      }

      if(servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
         if(mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.containsSameTracks(this.playlist) : true)) {
            servicePlaylist.shuffle();
         }
      }

      this.updateShuffleIndicator(mode);
      SharedPreferences prefs = this.getPrefs();
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   /**
    * OFF uses themeColor; ONE_TRACK and ALL_TRACKS end with defaultColor applied last, ONE_TRACK
    * with the repeat-one icon.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode) {
      ImageView repeatView = this.findViewById(R.id.indicator_repeat);
      if(repeatView != null) {
         int color;
         switch(mode) {
         case OFF:
            repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            color = this.themeColor;
            break;
         case ONE_TRACK:
            repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            color = this.defaultColor;
            break;
         case ALL_TRACKS:
            repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            color = this.defaultColor;
            break;
         default:
            repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
            return;
         }

         repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }

   }

   /**
    * Reads REPEAT_MODE with OFF as default, with the same valueOf and fallback behavior as
    * getShuffleMode.
    */
   private Playlist.RepeatMode getRepeatMode() {
      SharedPreferences prefs = this.getPrefs();
      Playlist.RepeatMode mode;
      if(prefs != null) {
         mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      } else {
         mode = null;
      }

      if(mode == null) {
         if(this.playlist != null) {
            return this.playlist.repeatMode;
         }

         if(this.audioService != null) {
            return this.audioService.getRepeatMode();
         }

         mode = Playlist.RepeatMode.OFF;
      }

      return mode;
   }

   /**
    * Applies the mode to the service, then the local playlist, then the indicator and preferences,
    * so playback follows it even when the local playlist is missing.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      if(this.audioService != null) {
         this.audioService.setRepeatMode(mode);
      }

      if(this.playlist != null) {
         this.playlist.repeatMode = mode;
      }

      this.updateRepeatIndicator(mode);
      SharedPreferences prefs = this.getPrefs();
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   /**
    * One Toast is reused, so rapid mode changes replace its text instead of queuing several
    * toasts.
    */
   private void showToast(String message) {
      // Empty or null messages show nothing.
      if(message != null && message.length() > 0) {
         if(this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if(this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
         }
      }

   }

   /**
    * The seek bar is looked up again on every call. With the service playing this playlist and a
    * track loaded, it sets the range to the duration, shows position and total time, keeps an
    * existing now-playing title unless the title is unset or no_track, starts the progress loop
    * while playing and listens for drags; otherwise everything returns to the stopped, no-track
    * state and rows are redrawn.
    */
   private void updatePlayerUi() {
      this.seekBar = this.findViewById(R.id.seekbar);
      if(this.seekBar != null) {
         if(this.audioService != null && this.isPlayingThisPlaylist()) {
            this.seekBar.setEnabled(true);
            if(this.audioService.hasTrack()) {
               this.seekBar.setMax(this.audioService.getDuration());
               if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                  this.setTrackTitle(this.audioService.getTrackTitle());
               }

               int position = this.audioService.getPosition();
               String currentTime;
               if(position != -1) {
                  this.seekBar.setProgress(position);
                  currentTime = TimeFormat.format(position);
               } else {
                  this.seekBar.setProgress(0);
                  currentTime = "0:00";
               }

               this.setCurrentTime(currentTime);
               int duration = this.audioService.getDuration();
               // A duration of -1 means unknown and shows 0:00.
               this.setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
               if(this.audioService.isPlaying()) {
                  this.seekBar.postDelayed(this.progressUpdater, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            // Only drags by the user seek, and only when the service plays this playlist; the time
            // label follows the drag either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                  if(fromUser && Audio594110.this.audioService != null) {
                     if(Audio594110.this.isPlayingThisPlaylist()) {
                        Audio594110.this.audioService.seekTo(progress);
                     }

                     Audio594110.this.setCurrentTime(TimeFormat.format(progress));
                  }
               }

               @Override
               public final void onStartTrackingTouch(SeekBar bar) {}

               @Override
               public final void onStopTrackingTouch(SeekBar bar) {}
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
         } else {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.resetBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }

   }

   /**
    * Does nothing until the time label has been looked up; otherwise stops the timer and leaves
    * the label visible whatever phase the blink was in.
    */
   private void resetBlink() {
      if(this.blinkTimer != null && this.currentTimeView != null) {
         this.blinkTimer.stop();
         this.currentTimeView.setVisibility(View.VISIBLE);
      }

   }

   /**
    * Hands the manager an empty playlist with the same key, source, modes and id as the
    * resource-built one, plus the four resource array ids, to fill and save. The result arrives as
    * a PLAYLIST_EXPANDED broadcast, and the refresh animation starts now.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.lorroto.suara.knalpot.motor.Audio594110.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio594110_PlaylistManager.class);
      Playlist.Builder builder = new Playlist.Builder(this);
      builder.key = "Audio594110/playlist_1033535_622955_594110";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = this.getShuffleMode();
      builder.repeatMode = this.getRepeatMode();
      builder.id = this.getClass().getName();
      Audio594110_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.FILES_RES_ID", R.array.Audio594110_track_files);
      intent.putExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio594110_track_titles);
      intent.putExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio594110_track_descriptions);
      intent.putExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio594110_track_types);
      intent.putExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.FILENAME", "Audio594110_playlist.json");
      intent.putExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      this.updateRefreshMenu();
   }

   /**
    * Stores the first fully visible row, or 0 when no row is fully visible, together with the
    * playlist's playback state name and current index, in the activity's own preferences.
    */
   private void savePosition() {
      if(this.layoutManager != null) {
         int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if(position == -1) {
            position = 0;
         }

         // getPreferences gives the activity's own private file. It is separate from the shared
         // file used for shuffle and repeat modes.
         SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
         if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
               editor.putInt("listIndex", position);
               if(this.playlist != null) {
                  editor.putString("playerState", this.playlist.playbackState.name());
                  editor.putInt("currentTrack", this.playlist.currentIndex());
               }

               editor.commit();
            }
         }
      }

   }

   /**
    * Collapses the refresh action view and clears the replay flag, so the animation is not
    * restarted by onCreateOptionsMenu.
    */
   private void stopRefreshAnimation() {
      if(this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
      }

      this.progressRunning = false;
   }

   /**
    * Expands the refresh action view when the item exists; otherwise progressRunning records the
    * request for onCreateOptionsMenu.
    */
   private void updateRefreshMenu() {
      boolean pending;
      if(this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
         pending = false;
      } else {
         pending = true;
      }

      this.progressRunning = pending;
   }

   /**
    * The adapter is created once with the row layout and later only given the new playlist; the
    * scroll position saved by savePosition is restored.
    */
   private void refreshList() {
      if(this.recyclerView != null) {
         if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio594110));
         } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.setPlaylist(this.playlist);
            }
         }

         SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
         if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
               this.layoutManager.scrollToPosition(listIndex);
            }
         }

         if(this.playlist != null && this.audioService != null) {
            // An auto-play or pending refresh starts playback only when the service is preparing,
            // or paused on a different playlist; a service playing something else is not
            // interrupted. The request is consumed either way.
            if(this.autoPlayTrack >= 0) {
               boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
               if(this.audioService.isPreparing() || this.audioService.isPaused() && !samePlaylist) {
                  this.playTrack(this.autoPlayTrack);
               }

               this.autoPlayTrack = -1;
            } else {
               // Without an auto-play index or pending refresh, refreshPending keeps its value and
               // nothing more happens.
               if(!this.refreshPending) {
                  return;
               }

               boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
               if(this.audioService.isPreparing() || this.audioService.isPaused() && !samePlaylist) {
                  this.playTrack(0);
               }
            }

            this.refreshPending = false;
         }
      }

   }

   /**
    * The local current index is set first. Playback starts only when the adapter has an item at
    * that index and the service is bound: the service gets the playlist and a PLAY intent with the
    * index. Clearing trackTitleView lets updatePlayerUi rewrite the title from the service.
    */
   private void playTrack(int index) {
      if(this.playlist != null) {
         this.playlist.setCurrentIndex(index);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.startIndex = 0;
         this.audioService.setPlayWhenReady(false);
         Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         intent.putExtra("com.lorroto.suara.knalpot.motor.extra.TRACK_INDEX", index);
         this.startService(intent);
         this.trackTitleView = null;
         // Binding with the play intent again when not bound; otherwise the controls are refreshed
         // at once.
         if(!this.serviceBound) {
            this.bindRequested = true;
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
         } else {
            this.updatePlayerUi();
         }
      }

   }

   /**
    * A named private preferences file holds the shuffle and repeat modes, separate from the
    * getPreferences file used for the list position.
    */
   private SharedPreferences getPrefs() {
      return this.getSharedPreferences("com.lorroto.suara.knalpot.motor.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * Builds the share line. Title "Song", artist "A" and album "B" give "Song (A, B)". With only
    * album "B" it is "Song (B)". A shareable item gets " " and its URL appended. With no title,
    * the URL alone is used. The result is wrapped in the listening_to string, unless it is empty.
    */
   private String getListeningText(AudioItem item) {
      // Beyond the documented cases, a year alone gives "Song (Y)" and artist with year gives
      // "Song (A, Y)".
      String text = "";
      if(item != null) {
         String title = item.title;
         if(title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if(hasArtist || hasAlbum || hasYear) {
               String details = title + " (";
               if(hasArtist) {
                  details = details + artist;
                  if(hasAlbum) {
                     details = details + ", " + album;
                  }

                  if(hasYear) {
                     details = details + ", " + year;
                  }
               } else if(!hasAlbum) {
                  if(hasYear) {
                     details = details + year;
                  }
               } else {
                  details = details + album;
                  if(hasYear) {
                     details = details + ", " + year;
                  }
               }

               title = details + ")";
            }

            // A remote item adds a space and its URI after the title.
            text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
         } else {
            String url = item.uri;
            if(url != null && url.length() > 0) {
               text = item.uri;
            }
         }
      }

      return text.length() == 0 ? text : this.getString(R.string.listening_to, text);
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!SetRingtoneService.RINGTONE_SET.equals(action)) {
            SetRingtoneService.ERROR.equals(action);
         }
      }
   }

   /**
    * LOADED and EXPANDED replace the local playlist with the manager's, reapply the stored modes,
    * sync it into the service and refresh the list; NOT_LOADED falls back to expanding from
    * resources; an ERROR broadcast with status ERROR_EXPANDING stops the refresh animation.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         boolean attachToService = true;
         if("com.lorroto.suara.knalpot.motor.Audio594110.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Attaching is decided against the old local playlist, before it is replaced: the
            // service must exist and hold either no playlist or one that isSameAs the current one.
            if(Audio594110.this.audioService == null || Audio594110.this.audioService.getPlaylist() != null && !Audio594110.this.audioService.getPlaylist().isSameAs(Audio594110.this.playlist)) {
               attachToService = false;
            }

            Playlist.RepeatMode repeatMode = Audio594110.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio594110.this.getShuffleMode();
            Playlist loadedPlaylist = Audio594110_PlaylistManager.getCurrentPlaylist();
            if(loadedPlaylist != null) {
               Audio594110.this.playlist = loadedPlaylist;
               Audio594110.this.playlist.repeatMode = repeatMode;
               Audio594110.this.playlist.shuffleMode = shuffleMode;
               Audio594110.this.syncServicePlaylist(Audio594110.this.playlist);
               Audio594110.this.refreshList();
               Audio594110.this.updateModeIndicators();
               // A loaded playlist is saved again through the manager right away; the expanded
               // branch does not do this, since expandPlaylist asked the manager to save after
               // expanding.
               Audio594110.this.savePlaylist();
               if(attachToService) {
                  Audio594110.this.audioService.setPlaylist(Audio594110.this.playlist);
                  Audio594110.this.audioService.startIndex = 0;
               }

               Audio594110.this.updatePlayerUi();
               // A paused track of this playlist resumes blinking, since updatePlayerUi does not
               // start the blink.
               if(Audio594110.this.audioService != null && Audio594110.this.isPlayingThisPlaylist() && Audio594110.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                  Audio594110.this.startBlink();
               }
            }

            return;
         }

         if("com.lorroto.suara.knalpot.motor.Audio594110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            Audio594110.this.expandPlaylist();
            return;
         }

         if("com.lorroto.suara.knalpot.motor.Audio594110.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if(Audio594110.this.audioService == null || Audio594110.this.audioService.getPlaylist() != null && !Audio594110.this.audioService.getPlaylist().isSameAs(Audio594110.this.playlist)) {
               attachToService = false;
            }

            Playlist.RepeatMode repeatMode = Audio594110.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio594110.this.getShuffleMode();
            Playlist expandedPlaylist = Audio594110_PlaylistManager.getCurrentPlaylist();
            if(expandedPlaylist != null) {
               Audio594110.this.playlist = expandedPlaylist;
               Audio594110.this.playlist.repeatMode = repeatMode;
               Audio594110.this.playlist.shuffleMode = shuffleMode;
               Audio594110.this.syncServicePlaylist(Audio594110.this.playlist);
               Audio594110.this.refreshList();
               Audio594110.this.updateModeIndicators();
               if(attachToService) {
                  Audio594110.this.audioService.setPlaylist(Audio594110.this.playlist);
                  Audio594110.this.audioService.startIndex = 0;
               }
            }

            // The animation stops even when the manager returned no playlist.
            Audio594110.this.stopRefreshAnimation();
            return;
         }

         if(!"com.lorroto.suara.knalpot.motor.Audio594110.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.lorroto.suara.knalpot.motor.Audio594110.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.STATUS");
            if(status != null) {
               // valueOf throws IllegalArgumentException for a status name the enum does not have.
               switch(PlaylistStatus.valueOf(status)) {
               case ERROR_SAVING:
               case ERROR_LOADING:
                  break;
               case ERROR_EXPANDING:
                  Audio594110.this.stopRefreshAnimation();
                  return;
               default:
                  return;
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Every broadcast is dropped unless the service plays this playlist. Each STATE_CHANGED case
    * updates title, buttons, blink and progress, and all of them end by redrawing the rows.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!Audio594110.this.isPlayingThisPlaylist()) {
            return;
         }

         if("com.lorroto.suara.knalpot.motor.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.lorroto.suara.knalpot.motor.extra.STATE");
            intent.getIntExtra("com.lorroto.suara.knalpot.motor.extra.PLAYER_TYPE", 0);
            // valueOf needs the STATE extra to name a PlaybackState constant; a missing or unknown
            // name throws.
            switch(AudioService.PlaybackState.valueOf(state)) {
            case Preparing:
               if(Audio594110.this.audioService != null) {
                  Audio594110.this.setTrackTitle(Audio594110.this.audioService.getTrackTitle());
               }

               Audio594110.this.updatePlayPauseButtons(true);
               Audio594110.this.resetBlink();
               if(Audio594110.this.seekBar != null) {
                  Audio594110.this.seekBar.setProgress(0);
               }

               Audio594110.this.setCurrentTime("0:00");
               break;
            case Stopped:
               Audio594110.this.resetProgress();
               Audio594110.this.updatePlayPauseButtons(false);
               Audio594110.this.resetBlink();
               // Stopping blanks a real title but keeps the no_track text.
               if(Audio594110.this.statusText != null && !Audio594110.this.statusText.equals(Audio594110.this.getString(R.string.no_track))) {
                  Audio594110.this.setTrackTitle("");
               }
               break;
            case Playing:
               Audio594110.this.updatePlayerUi();
               Audio594110.this.updatePlayPauseButtons(true);
               Audio594110.this.resetBlink();
               break;
            case Paused:
               Audio594110.this.updatePlayPauseButtons(false);
               Audio594110.this.startBlink();
               break;
            default:
               break;
            }

            RecyclerView.Adapter adapter = Audio594110.this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }

            return;
         }

         // The position extra defaults to 0 and is ignored while the seek bar has not been looked
         // up.
         if("com.lorroto.suara.knalpot.motor.broadcast.POSITION_CHANGED".equals(action)) {
            if(Audio594110.this.seekBar != null) {
               int position = intent.getIntExtra("com.lorroto.suara.knalpot.motor.extra.SEEK_POSITION", 0);
               Audio594110.this.seekBar.setProgress(position);
               Audio594110.this.setCurrentTime(TimeFormat.format(position));
            }

            return;
         }

         // Empty text shows no_track; while the service is stopped and a real title is showing,
         // new text is blanked instead.
         if("com.lorroto.suara.knalpot.motor.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text = intent.getStringExtra("com.lorroto.suara.knalpot.motor.extra.NOW_PLAYING_TEXT");
            if(text != null && text.length() != 0) {
               if(Audio594110.this.audioService != null && Audio594110.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio594110.this.statusText != null && !Audio594110.this.statusText.equals(Audio594110.this.getString(R.string.no_track))) {
                  text = "";
               }
            } else {
               text = Audio594110.this.getString(R.string.no_track);
            }

            Audio594110.this.setTrackTitle(text);
            return;
         }

         // An ERROR broadcast with a message replaces the title text; track change broadcasts are
         // ignored.
         if(!"com.lorroto.suara.knalpot.motor.broadcast.TRACK_CHANGED".equals(action) && "com.lorroto.suara.knalpot.motor.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.lorroto.suara.knalpot.motor.extra.ERROR_MESSAGE");
            if(errorMessage != null) {
               Audio594110.this.setTrackTitle(errorMessage);
            }
         }
      }
   }

   /**
    * doInBackground runs on a worker thread and reads the activity's playlist and both services
    * directly; onPostExecute runs on the main thread and redraws rows only when an entry changed.
    */
   final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
      Audio594110 activity;

      @Override
      protected final Boolean doInBackground(Void... params) {
         Playlist currentPlaylist = this.activity.playlist;
         boolean changed = false;
         if(currentPlaylist != null && this.activity.cacheService != null) {
            // keepEnabled decides whether downloaded files stay marked as local;
            // autoDownloadEnabled decides whether queued entries are requested again.
            boolean keepEnabled = CachePrefs.isKeepDownloads();
            boolean autoDownloadEnabled = CachePrefs.isAutoDownload();
            if(this.activity.audioService != null) {
               boolean isServicePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
               // When the service plays a different playlist, currentItem is AudioItem.empty(),
               // which the rows are matched against instead.
               AudioItem currentItem = isServicePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = this.activity.playlist.size();
               changed = false;

               // Reconciles every cache entry of the current playlist with the keep and download
               // preferences and with what the player is doing. The loop checks isCancelled() once
               // per row, so cancelling in onStop ends it after the current row.
               for(int i = 0; i < count && !this.isCancelled(); i++) {
                  AudioItem audioItem = this.activity.playlist.itemAt(i);
                  if(audioItem != null) {
                     String url = audioItem.uri;
                     boolean isCurrent = audioItem.matches(currentItem);
                     if(this.activity.cacheService.isTracked(url)) {
                        CacheItem cacheItem = this.activity.cacheService.getItem(url);
                        // A local entry whose file is no longer kept, because keeping is off or
                        // the file is gone, is marked as not downloaded.
                        if(cacheItem.local) {
                           if(!(keepEnabled && this.activity.cachedFileExists(cacheItem.path))) {
                              this.activity.cacheService.markDownloaded(url, false);
                              changed = true;
                           }
                        } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if(keepEnabled && this.activity.cachedFileExists(cacheItem.path)) {
                              this.activity.cacheService.markDownloaded(url, true);
                           } else {
                              this.activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                           }

                           changed = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // With auto-download on, a QUEUED entry is requested again. This applies
                        // only to remote, non-live items.
                        if(autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                           if(audioItem.isCacheable() && !audioItem.source.isLive()) {
                              this.activity.cacheService.download(audioItem.uri);
                           }
                        } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isServicePlaylist || !isCurrent)) {
                           this.activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The service's current track gets STREAMING or PLAYING while playing, PAUSED
                     // while paused, and no change in any other state.
                     if(isServicePlaylist && isCurrent) {
                        CacheItem.CacheState newState;
                        if(this.activity.audioService.isPlaying()) {
                           if(this.activity.audioService.isStreaming()) {
                              newState = CacheItem.CacheState.STREAMING;
                           } else {
                              newState = CacheItem.CacheState.PLAYING;
                           }
                        } else {
                           if(!this.activity.audioService.isPaused()) {
                              continue;
                           }

                           newState = CacheItem.CacheState.PAUSED;
                        }

                        this.activity.cacheService.setStatus(url, newState);
                        changed = true;
                     }
                  }
               }
            } else {
               // Without a service only the local and downloaded states are reconciled; play
               // states are left as they are.
               int count = this.activity.playlist.size();
               changed = false;

               for(int i = 0; i < count && !this.isCancelled(); i++) {
                  AudioItem audioItem = this.activity.playlist.itemAt(i);
                  if(audioItem != null) {
                     String url = audioItem.uri;
                     if(this.activity.cacheService.isTracked(url)) {
                        CacheItem cacheItem = this.activity.cacheService.getItem(url);
                        if(cacheItem.local) {
                           if(keepEnabled && this.activity.cachedFileExists(cacheItem.path)) {
                              continue;
                           }

                           this.activity.cacheService.markDownloaded(url, false);
                        } else {
                           if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }

                           if(keepEnabled && this.activity.cachedFileExists(cacheItem.path)) {
                              this.activity.cacheService.markDownloaded(url, true);
                           } else {
                              this.activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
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
      protected final void onCancelled() {}

      /**
       * A cancelled task or one that changed nothing leaves the list as it is.
       */
      @Override
      protected final void onPostExecute(Boolean result) {
         if(!this.isCancelled() && result && this.activity.recyclerView != null) {
            RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
