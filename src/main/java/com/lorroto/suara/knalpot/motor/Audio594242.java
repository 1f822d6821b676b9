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
 * Besides handling its own buttons, the activity is the click listener for the player controls,
 * and it receives row taps and context menu creation from PlaylistAdapter, which refreshAdapter
 * creates with this activity in all three listener roles.
 */
public class Audio594242 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
   private static boolean initialized = true;
   /**
    * Shared by all instances; isParentReachable asks it whether the parent screen can be reached,
    * passing the "material" argument.
    */
   private static AndromoActivity.ParentNavigation helper = new AndromoActivity.ParentNavigation();
   /**
    * -1 marks the accent color as not yet read. onCreate fills it from ColorUtils.getAccentColor,
    * and its color name becomes the share text when no track text can be built.
    */
   int accentColor = -1;
   /**
    * Set in onToolbarSwatchReady, and only when the swatch is not -1; it is painted as the
    * background of the music controls.
    */
   private int toolbarColor;
   /**
    * Last text passed to setTrackTitle, kept even when the title view is missing. Several checks
    * compare it with the no_track string to decide whether service text may replace it, and it is
    * saved under StatusText.
    */
   private String statusText;
   /**
    * Taken from the binder in audioServiceConnection and cleared in onDestroy. Every use checks it
    * for null first, because clicks and broadcasts can arrive before the binding completes.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   private AudioCacheService audioCacheService;
   /**
    * Set from the return value of bindService in onStart and again when the connection arrives;
    * onStop unbinds only while it is true.
    */
   private boolean cacheBound;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager broadcastManager;
   /**
    * Background pass that reconciles cache states with the playlist. It is started each time the
    * cache service connects and is cancelled in onStop.
    */
   private CacheSyncTask cacheTask;
   /**
    * pendingType (setting type 1 ringtone, 2 notification, 3 alarm) and pendingIndex (playlist
    * index) carry one ringtone request across the confirm dialog, the system settings page and the
    * permission result; -1 in either means no request is pending.
    */
   private int pendingType = -1;
   private int pendingIndex = -1;
   /**
    * Read again from PodcastPreferences on every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * One Toast is reused by showToast, so a new shuffle or repeat message replaces the one on
    * screen instead of queueing behind it.
    */
   private Toast toast = null;
   /**
    * Starting value for both control colors. applyToolbarColors, called at the end of onCreate,
    * replaces it with a color from the toolbar theme or the swatch contrast color.
    */
   private int activeColor = -536870913;
   private int inactiveColor = -536870913;
   /**
    * serviceBinding is raised when bindService is called and serviceBound when the connection
    * arrives. onStart binds only when both are false, so a second onStart during a pending bind
    * does not bind twice, and onStop unbinds when either is true, so a pending bind is released as
    * well.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   /**
    * These flags decide which context menu entries are added and whether the matching choice is
    * acted on; showShareOption also decides whether the share action stays in the options menu.
    */
   private boolean allowRingtone = true;
   private boolean allowNotificationSound = true;
   private boolean allowAlarmSound = true;
   private boolean allowShare = true;
   private boolean showShareOption = true;
   /**
    * Flips on each blinker tick; the time view is shown while it is true.
    */
   private boolean blinkVisible = false;
   private View trackInfoView;
   private SeekBar seekBar;
   /**
    * Created along with the activity, so it posts to the main thread's looper; dialog updates from
    * task callbacks go through it.
    */
   private final Handler handler = new Handler();
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Display rotation recorded in onCreate.
    */
   private int lastRotation = -1;
   /**
    * Playlist index from the launching intent's AutoPlayTrack extra, -1 for none. It is played at
    * most once, by whichever of onServiceConnected and refreshAdapter first has both a playlist
    * and a service, and is then reset to -1.
    */
   private int autoPlayTrack = -1;
   /**
    * trackInfoScrollY and the trackInfo strings hold the content of the info dialog (id 2).
    * showTrackInfo fills them, onPrepareDialog writes them into the view, and onSaveInstanceState
    * keeps them so the dialog can be rebuilt after recreation.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose info the progress dialog (id 3) is fetching. onPrepareDialog starts the lookup
    * from it, and it is saved as GettingTrackInfo so that a recreated activity asks for the lookup
    * again. It is cleared when the lookup ends or is cancelled.
    */
   AudioItem pendingTrackItem;
   /**
    * The running lookup. A non-null value means a result is still wanted, which the generic
    * callback in onPrepareDialog checks before it shows anything.
    */
   InfoTask infoTask;
   /**
    * Uri whose metadata lookup is skipped. It is compared in canQueryStream and saved under the
    * LastBad7Html key.
    */
   volatile String failedStreamUri;
   /**
    * True when the resource arrays hold tracks. In that case the playlist comes from
    * Audio594242_PlaylistManager, onStop saves it to the json file, and onRestart resumes ads.
    */
   private boolean playlistExpandable;
   /**
    * When true, the first place that has both a playlist and a service starts track 0, unless
    * autoPlayTrack asks for another track; onCreate resets it to false.
    */
   private boolean refreshPending;
   /**
    * Raised in onRetainCustomNonConfigurationInstance and lowered in onPause.
    */
   private boolean retainingInstance;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Refresh action item from the options menu. It is null before the menu is built or when the
    * action is removed. refreshProgress remembers that the spinner was requested before the item
    * existed, and needRefreshAction decides whether the item is kept.
    */
   private MenuItem refreshMenuItem;
   private boolean refreshProgress;
   private boolean needRefreshAction;
   /**
    * True while the info dialog is up. Its OK button or a cancel clears it, and it is saved across
    * recreation.
    */
   boolean showingTrackInfo;
   /**
    * The list shown on screen. It may be the same object the service holds, adopted in
    * onServiceConnected, or a fresh one from the playlist manager or from the resources that is
    * handed to the service later.
    */
   private Playlist playlist;
   /**
    * Only ever cleared, when the cache service disconnects.
    */
   private AudioCacheApi cacheConnectionHelper;
   /**
    * Links the bound service to the screen. After storing the service it redraws the controls,
    * reconciles the two playlists and starts any pending autoplay, then reapplies the stored
    * shuffle and repeat icons.
    */
   private ServiceConnection audioServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
         // The binder carries a reference to the service; the cast expects the AudioService
         // binder.
         Audio594242.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
         Audio594242.this.serviceBound = true;
         Audio594242.this.refreshControls();
         // A track that is already paused when the screen reconnects gets a blinking time, the
         // same as after a Paused broadcast.
         if(Audio594242.this.audioService != null && Audio594242.this.isPlayingPlaylist() && Audio594242.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio594242.this.blinker != null) {
            Audio594242.this.blinker.start();
         }

         // There are three cases. If the service holds a non-empty playlist that isSameAs ours,
         // the screen adopts the service's object along with its current track. If the service
         // holds nothing or an empty list, it receives ours. If it holds a different non-empty
         // playlist, that list is left alone.
         if(Audio594242.this.playlist != null && Audio594242.this.audioService != null) {
            Playlist servicePlaylist = Audio594242.this.audioService.getPlaylist();
            if(servicePlaylist != null && servicePlaylist.size() != 0) {
               if(Audio594242.this.playlist.isSameAs(servicePlaylist)) {
                  Audio594242.this.playlist = servicePlaylist;
                  // startIndex 0 and setPlayWhenReady(false) are set wherever the screen hands
                  // over or adopts a playlist, so the handover itself does not start playback.
                  Audio594242.this.audioService.startIndex = 0;
                  Audio594242.this.audioService.setPlayWhenReady(false);
                  PlaylistAdapter adapter = (PlaylistAdapter)Audio594242.this.recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            } else {
               Audio594242.this.audioService.setPlaylist(Audio594242.this.playlist);
               Audio594242.this.audioService.startIndex = 0;
               Audio594242.this.audioService.setPlayWhenReady(false);
            }

            // An autoplay index wins over refreshPending. Both are reset afterwards so that a
            // later reconnection does not play the track again.
            if(Audio594242.this.autoPlayTrack >= 0) {
               Audio594242.this.playTrackAt(Audio594242.this.autoPlayTrack);
               Audio594242.this.autoPlayTrack = -1;
               Audio594242.this.refreshPending = false;
            } else if(Audio594242.this.refreshPending) {
               Audio594242.this.playTrackAt(0);
               Audio594242.this.refreshPending = false;
            }
         }

         Audio594242.this.updateShuffleIcon(Audio594242.this.getShuffleMode());
         Audio594242.this.updateRepeatIcon(Audio594242.this.getRepeatMode());
      }

      // Only the flag is cleared here; audioService keeps its reference until onDestroy.
      @Override
      public final void onServiceDisconnected(ComponentName componentName) {
         Audio594242.this.serviceBound = false;
      }
   };
   /**
    * Once the cache service connects, this switches it to the shared cache file, merges this
    * screen's own cache file into it, and runs a CacheSyncTask over the playlist. The task needs
    * activity set before execute because it reads this screen's fields in the background.
    */
   private ServiceConnection cacheServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
         Audio594242.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
         Audio594242.this.cacheBound = true;
         Audio594242.this.audioCacheService.switchTo("audio_cache.dat");
         Audio594242.this.audioCacheService.loadAndMerge("Audio594242_cache.dat");
         Audio594242.this.cacheTask = Audio594242.this.new CacheSyncTask();
         Audio594242.this.cacheTask.activity = Audio594242.this;
         Audio594242.this.cacheTask.execute();
      }

      @Override
      public final void onServiceDisconnected(ComponentName componentName) {
         Audio594242.this.cacheBound = false;
         Audio594242.this.cacheConnectionHelper = null;
      }
   };
   /**
    * Tick action for BlinkTimer that shows or hides the current time on each run. It is started
    * when playback is paused; resetBlink stops it and leaves the view visible.
    */
   private BlinkTimer blinker = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
         if(Audio594242.this.currentTimeView != null) {
            Audio594242.this.currentTimeView.setVisibility(Audio594242.this.blinkVisible?View.VISIBLE:View.INVISIBLE);
            Audio594242.this.blinkVisible = !Audio594242.this.blinkVisible;
         }

      }
   });
   /**
    * Polls the service once a second while it plays. Each run reschedules itself on the seek bar
    * only if isPlaying is still true, so the loop ends on its own once playback pauses or stops,
    * and refreshControls starts it again.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         if(Audio594242.this.audioService != null && Audio594242.this.seekBar != null) {
            int position = Audio594242.this.audioService.getPosition();
            // getPosition returns -1 when there is no position, and the label then shows 0:00.
            if(position != -1) {
               Audio594242.this.seekBar.setProgress(position);
               Audio594242.this.setCurrentTimeText(TimeFormat.format(position));
            } else {
               Audio594242.this.seekBar.setProgress(position);
               Audio594242.this.setCurrentTimeText("0:00");
            }

            if(Audio594242.this.audioService.isPlaying()) {
               Audio594242.this.seekBar.postDelayed(Audio594242.this.progressUpdater, 1000L);
            }

         }
      }
   };

   /**
    * Builds "title (artist, album, year)" and leaves out missing parts. For example, title A with
    * album B and year 2001 gives "A (B, 2001)". Remote items get the uri after a space. Without a
    * title the uri alone is used. With no text at all it is empty, so the caller's fallback is used.
    */
   private String buildNowPlayingText(AudioItem item) {
      String trackInfo = "";
      if(item != null) {
         String title = item.title;
         if(title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // Worked cases: title A with artist X and album B gives "A (X, B)"; title A with only
            // year 1999 gives "A (1999)".
            if(hasArtist || hasAlbum || hasYear) {
               trackInfo = title + " (";
               if(hasArtist) {
                  trackInfo = trackInfo + artist;
                  if(hasAlbum) {
                     trackInfo = trackInfo + ", " + album;
                  }

                  if(hasYear) {
                     trackInfo = trackInfo + ", " + year;
                  }
               } else if(hasAlbum) {
                  trackInfo = trackInfo + album;
                  if(hasYear) {
                     trackInfo = trackInfo + ", " + year;
                  }
               } else if(hasYear) {
                  trackInfo = trackInfo + year;
               }

               trackInfo = trackInfo + ")";
            } else {
               trackInfo = title;
            }

            if(item.isRemote()) {
               if(trackInfo.length() > 0) {
                  trackInfo = trackInfo + " ";
               }

               trackInfo = trackInfo + item.uri;
            }
         } else {
            String uri = item.uri;
            if(uri != null && uri.length() > 0) {
               trackInfo = item.uri;
            }
         }
      }

      return trackInfo.length() == 0 ? trackInfo : this.getString(R.string.listening_to, trackInfo);
   }

   /**
    * First step of setting a track as a system sound once WRITE_SETTINGS is settled. It stores the
    * pending pair, then asks for WRITE_EXTERNAL_STORAGE, explaining why first when Android says a
    * rationale is due. When the permission is already granted, it sets the sound right away.
    */
   private void requestAudioPermission(int settingType, int itemIndex) {
      this.pendingType = settingType;
      this.pendingIndex = itemIndex;
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
         if(showRationale) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch(which) {
                     // Any other button clears the pending request, as cancelling does.
                     case DialogInterface.BUTTON_POSITIVE:
                        // The setting type doubles as the request code, so
                        // onRequestPermissionsResult knows which sound to set; pendingIndex still
                        // holds the item.
                        ActivityCompat.requestPermissions(Audio594242.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio594242.this.pendingType);
                        break;
                     default:
                        Audio594242.this.pendingType = -1;
                        Audio594242.this.pendingIndex = -1;
                  }

               }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Audio594242.this.pendingType = -1;
                  Audio594242.this.pendingIndex = -1;
               }
            };
            String message = this.getString(R.string.file_save_permission_request);
            this.showConfirmDialog(message, listener, cancelListener);
         } else {
            // Same request code scheme as the dialog path: setting type 1, 2 or 3.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, settingType);
         }
      } else {
         // Permission already held: the setting type maps to its RingtoneManager type and the
         // request finishes at once.
         switch (settingType) {
            case 1:
               this.setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               this.setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               this.setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
               break;
         }
         this.pendingType = -1;
         this.pendingIndex = -1;
      }
   }

   /**
    * Called from an info task callback (through the static showTrackInfo from
    * Audio594242_StreamInfoCallback for a live stream). infoTask and pendingTrackItem are cleared
    * first, so the lookup counts as finished before the dialog is shown.
    */
   private void showTrackInfo(AudioItem item, ItemInfo info) {
      this.infoTask = null;
      this.pendingTrackItem = null;
      if(handler != null) {
         // Posting to the handler keeps view and dialog work on the main thread, whichever thread
         // delivered the result.
         handler.post(new Runnable() {
            @Override
            public final void run() {
               // The progress dialog (id 3) is removed, not just dismissed, so the next lookup
               // gets a newly created one.
               Audio594242.this.removeDialog(3);
               String description;
               // Both null and the shared empty ItemInfo, compared by identity, mean there is no
               // stream data; the dialog then shows only the title and the item's description.
               if(info != null && info != ItemInfo.empty()) {
                  String streamName = info.getName();
                  String eol = System.getProperty("line.separator");
                  // A non-empty stream name goes below a blank line: title T with name N gives T,
                  // a blank line, then N, using the platform line separator.
                  if(streamName.length() > 0) {
                     Audio594242.this.trackInfoTitle = item.title + eol + eol + info.getName();
                  } else {
                     Audio594242.this.trackInfoTitle = item.title;
                  }

                  // Five lines, each from its string resource: online or offline status (online !=
                  // 0), current and unique listeners, peak listeners, maximum listeners, and
                  // bitrate.
                  description = Audio594242.this.getString(info.online != 0?R.string.metadata_status_online:R.string.metadata_status_offline) + eol + Audio594242.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol + Audio594242.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + eol + Audio594242.this.getString(R.string.metadata_max_listeners, info.maxListeners) + eol + Audio594242.this.getString(R.string.metadata_bitrate, info.bitrate);
               } else {
                  Audio594242.this.trackInfoTitle = item.title;
                  description = "";
               }

               // The stream figures go in the shoutcast section. Artist, album and year are
               // emptied so that onPrepareDialog hides their sections.
               Audio594242.this.trackInfoShoutcast = description;
               Audio594242.this.trackInfoArtist = "";
               Audio594242.this.trackInfoAlbum = "";
               Audio594242.this.trackInfoYear = "";
               Audio594242.this.trackInfoDescription = item.description;
               // A fresh lookup starts at the top of the scroll view.
               Audio594242.this.trackInfoScrollY = 0;
               Audio594242.this.showingTrackInfo = true;
               // onPrepareDialog for id 2 reads the fields set above, so they must be assigned
               // before showDialog.
               Audio594242.this.showDialog(2);
               Audio594242.this.canQueryStream(item.uri);
            }
         });
      }

   }

   // The track info callbacks Audio594242_StreamInfoCallback, Audio594242_AssetInfoCallback and
   // Audio594242_ShowBasicInfo reach the screen through these.
   static void showTrackInfo(Audio594242 activity, AudioItem item, ItemInfo info) {
      activity.showTrackInfo(item, info);
   }

   /**
    * Marks the lookup as finished without touching either dialog.
    */
   static void clearTrackInfoTask(Audio594242 activity) {
      activity.infoTask = null;
      activity.pendingTrackItem = null;
   }

   static void resetTrackInfoScroll(Audio594242 activity) {
      activity.trackInfoScrollY = 0;
   }

   /**
    * Reapplies the saved offset only while the info dialog is up and its view exists.
    */
   static void scrollTrackInfo(Audio594242 activity) {
      if(activity.showingTrackInfo && activity.trackInfoView != null) {
         View scrollView = activity.trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null) {
            scrollView.scrollTo(0, activity.trackInfoScrollY);
         }
      }
   }

   /**
    * SEQUENTIAL shows the plain shuffle icon in the inactive color. SHUFFLE keeps whatever
    * drawable is set and tints it with the active color. Any other mode gets the inactive look and
    * returns early.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode mode) {
      ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
      if(shuffleButton != null) {
         int color;
         switch(mode) {
         case SEQUENTIAL:
            shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            color = this.inactiveColor;
            break;
         case SHUFFLE:
            color = this.activeColor;
            break;
         default:
            shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            color = this.inactiveColor;
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            return;
         }

         shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }

   }

   /**
    * Sets the mode on both the screen's playlist and the service's playlist, shuffling each when
    * the mode is SHUFFLE, then updates the icon, stores the mode and shows msg if one is given.
    * Menu choices pass null, so they change the mode without a toast.
    */
   private void applyShuffleMode(Playlist.ShuffleMode mode, String msg) {
      Playlist audioServicePlaylist = null;
      if(this.playlist != null) {
         this.playlist.shuffleMode = mode;
         if(mode == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      if(this.audioService != null) {
         audioServicePlaylist = this.audioService.getPlaylist();
      }

      if(audioServicePlaylist != null) {
         audioServicePlaylist.shuffleMode = mode;
         // The service's list is shuffled separately only when it does not hold the same tracks as
         // the screen's list, which was shuffled just above. With no screen playlist it is always
         // shuffled.
         if(mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !audioServicePlaylist.containsSameTracks(this.playlist))) {
            audioServicePlaylist.shuffle();
         }
      }

      this.updateShuffleIcon(mode);
      SharedPreferences prefs = this.getPrefs();
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            // Stored as the enum name under PLAYLIST_MODE in the shared file, and read back by
            // getShuffleMode with valueOf, so renaming a constant makes stored values unreadable.
            // commit writes synchronously.
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if(msg != null && msg.length() > 0) {
         this.showToast(msg);
      }

   }

   /**
    * Picks the icon and tint for each mode: OFF gets the plain icon in the inactive color,
    * ONE_TRACK the repeat-one icon in the active color, and ALL_TRACKS the plain icon in the
    * active color. The colorPrimary filter set for ALL_TRACKS is replaced by the SRC_IN filter
    * applied after the switch.
    */
   private void updateRepeatIcon(Playlist.RepeatMode mode) {
      ImageView repeatButton = this.findViewById(R.id.indicator_repeat);
      if(repeatButton != null) {
         int color;
         switch(mode) {
         case OFF:
            repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            color = this.inactiveColor;
            break;
         case ONE_TRACK:
            repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            color = this.activeColor;
            break;
         case ALL_TRACKS:
            repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            int repeatColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
            repeatButton.setColorFilter(repeatColor);
            color = this.activeColor;
            break;
         default:
            repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            color = this.inactiveColor;
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            return;
         }

         repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }

   }

   /**
    * Pushes the mode to the service first and then to the screen's playlist, updates the icon,
    * stores the mode under REPEAT_MODE and shows the optional toast. The service's copy and the
    * screen's copy are set separately.
    */
   private void applyRepeatMode(Playlist.RepeatMode mode, String msg) {
      if(this.audioService != null) {
         this.audioService.setRepeatMode(mode);
      }

      if(this.playlist != null) {
         this.playlist.repeatMode = mode;
      }

      this.updateRepeatIcon(mode);
      SharedPreferences prefs = this.getPrefs();
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if(msg != null && msg.length() > 0) {
         this.showToast(msg);
      }

   }

   /**
    * The positive and negative buttons share one listener, which tells them apart by its which
    * argument. Back or a touch outside the dialog goes to the cancel listener instead.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
      builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * The pause button shows only while playing and while the service is playing this screen's
    * playlist; every other case shows play. Both button views are found once and cached.
    */
   private void updatePlayPauseButtons(boolean playing) {
      boolean isPlayingPlaylist = playing && this.isPlayingPlaylist();
      if(this.playButton == null) {
         this.playButton = this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         if(isPlayingPlaylist) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if(this.pauseButton == null) {
         this.pauseButton = this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         if(isPlayingPlaylist) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }

   }

   /**
    * True for any non-null uri unless it equals failedStreamUri. With failedStreamUri null, every non-null
    * uri counts as changed.
    */
   private boolean canQueryStream(String uri) {
      return uri != null && !uri.equals(this.failedStreamUri);
   }

   /**
    * Reached only when canWriteSettings is false, which means API 23 or later without the grant.
    * The positive button opens the system write-settings page for this package with request code
    * 50. onActivityResult then checks the grant and continues to requestAudioPermission with the
    * stored pair.
    */
   private void requestWriteSettingsPermission(int settingType, int itemIndex) {
      this.pendingType = settingType;
      this.pendingIndex = itemIndex;
      DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
            // Every answer except the positive one drops the pending request.
            case DialogInterface.BUTTON_NEGATIVE:
               Audio594242.this.pendingType = -1;
               Audio594242.this.pendingIndex = -1;
               break;
            case DialogInterface.BUTTON_POSITIVE:
               Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
               intent.setData(Uri.parse("package:com.lorroto.suara.knalpot.motor"));
               Audio594242.this.startActivityForResult(intent, 50);
               break;
            default:
               Audio594242.this.pendingType = -1;
               Audio594242.this.pendingIndex = -1;
            }

         }
      };
      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            Audio594242.this.pendingType = -1;
            Audio594242.this.pendingIndex = -1;
         }
      };
      String message = this.getString(R.string.write_settings_permission_request);
      this.showConfirmDialog(message, listener, cancelListener);
   }

   // Hands a freshly loaded playlist to the service, keeping the service's current track and state.
   private void syncServicePlaylist(Playlist loadedPlaylist) {
      if(this.audioService != null && loadedPlaylist != null) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if(servicePlaylist != null) {
            Playlist.prepare();
            // Both callers assign loadedPlaylist to this.playlist first, so this test compares the
            // service's list with the loaded one. If the service's list is neither identical to
            // the loaded list nor isSameAs it, the method returns and the service keeps its own
            // playlist.
            if(!servicePlaylist.isIdenticalTo(this.playlist)) {
               if(!servicePlaylist.isSameAs(loadedPlaylist)) {
                  return;
               }

               // The loaded list inherits the service's position. The service's own index is used
               // when it still points at the service's current item; otherwise that item is looked
               // up in the loaded list, by item and then by uri. Example: a service index of -1
               // with current item X found at 2 in the loaded list gives 2.
               int index = servicePlaylist.currentIndex();
               if(index == -1 || !AudioItem.areSame(servicePlaylist.itemAt(index), this.audioService.getCurrentItem())) {
                  AudioItem currentItem = this.audioService.getCurrentItem();
                  if(currentItem != null) {
                     index = loadedPlaylist.indexOf(currentItem);
                     if(index == -1) {
                        index = loadedPlaylist.indexOfUri(currentItem.uri);
                     }
                  } else {
                     index = -1;
                  }
               }

               // An index of -1, or one out of range, leaves the loaded list's own current index
               // in place.
               if(loadedPlaylist.isValidIndex(index)) {
                  loadedPlaylist.setCurrentIndex(index);
               }
            }

            // The loaded list takes on the service's playback state, which savePlaybackState later
            // stores as playerState.
            loadedPlaylist.playbackState = this.audioService.getState();
         }

         // Reached both after a match and when the service held no playlist.
         this.audioService.setPlaylist(loadedPlaylist);
         this.audioService.startIndex = 0;
      }
   }

   private void showToast(String msg) {
      if(msg != null && msg.length() > 0) {
         if(this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if(this.toast != null) {
            this.toast.setText(msg);
            this.toast.show();
         }
      }

   }

   /**
    * A color of -1 means the active color is derived from the primary color of the toolbar theme;
    * any other value is used as given. The inactive color is the theme's contrast color for the
    * active one, or the active color itself when there is no toolbar theme. The play, pause and
    * skip buttons, the title and the times get the active color; shuffle and repeat start out
    * inactive.
    */
   private void applyToolbarColors(int color) {
      if(color == -1) {
         int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
         if(themeResId != 0) {
            // With color -1 and no toolbar theme, activeColor keeps its earlier value.
            color = this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
         }
      } else {
         this.activeColor = color;
      }

      this.inactiveColor = this.activeColor;
      int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if(toolbarThemeId != 0) {
         this.inactiveColor = ThemeUtils.getContrastColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.activeColor);
      }

      ImageView playButton = this.findViewById(R.id.play);
      if(playButton != null) {
         playButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseButton = this.findViewById(R.id.pause);
      if(pauseButton != null) {
         pauseButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView trackTitle = this.findViewById(R.id.track_title);
      if(trackTitle != null) {
         trackTitle.setTextColor(this.activeColor);
      }

      TextView currentTime = this.findViewById(R.id.time_current);
      if(currentTime != null) {
         currentTime.setTextColor(this.activeColor);
      }

      ImageView prevButton = this.findViewById(R.id.prev);
      if(prevButton != null) {
         prevButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView nextButton = this.findViewById(R.id.next);
      if(nextButton != null) {
         nextButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView shuffleIndicator = this.findViewById(R.id.indicator_shuffle);
      if(shuffleIndicator != null) {
         shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView repeatIndicator = this.findViewById(R.id.indicator_repeat);
      if(repeatIndicator != null) {
         repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      TextView totalTime = this.findViewById(R.id.time_total);
      if(totalTime != null) {
         totalTime.setTextColor(this.activeColor);
      }

   }

   /**
    * ringtoneType is a RingtoneManager type (TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM).
    * External storage must be mounted. Live streams are refused with a toast, and so are ringtones
    * without phone service.
    * SetRingtoneService does the work with the item, the playlist folder and the type.
    */
   private void setAsRingtone(int itemIndex, int ringtoneType) {
      String state = Environment.getExternalStorageState();
      if(Environment.MEDIA_MOUNTED.equals(state)) {
         if(this.playlist != null) {
            AudioItem item = null;
            // An invalid index leaves the item null, which leads to the "could not get selected
            // item" toast.
            boolean isValidLocalIndex = this.playlist.isValidIndex(itemIndex);
            if(isValidLocalIndex) {
               item = this.playlist.itemAt(itemIndex);
            }

            if(item != null) {
               if(item.source.isLive()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
               } else if(this.hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra(SetRingtoneService.AUDIO_ITEM, item);
                  intent.putExtra(SetRingtoneService.AUDIO_FOLDER, this.playlist.folder);
                  intent.putExtra(SetRingtoneService.RINGTONE_TYPE, ringtoneType);
                  // SetRingtoneReceiver is registered for this service's RINGTONE_SET and ERROR
                  // broadcasts.
                  this.startService(intent);
               } else {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
      }

   }

   private void setTotalTimeText(String timeText) {
      if(this.totalTimeView == null) {
         this.totalTimeView = this.findViewById(R.id.time_total);
      }

      if(this.totalTimeView != null) {
         this.totalTimeView.setText(timeText);
      }

   }

   /**
    * Marks the row current, hands the playlist to the service and starts the service with a play
    * intent that carries TRACK_INDEX. Starting the service, on top of binding it, keeps it running
    * after the screen unbinds. Without an adapter item or a bound service nothing is sent, but the
    * playlist's index has still moved.
    */
   private void playTrackAt(int itemIndex) {
      if(this.playlist != null) {
         this.playlist.setCurrentIndex(itemIndex);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      AudioItem item = null;
      if(adapter != null) {
         // The adapter position is used as the playlist index.
         item = adapter.getItem(itemIndex);
      }

      if(item != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.startIndex = 0;
         this.audioService.setPlayWhenReady(false);
         Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         intent.putExtra("com.lorroto.suara.knalpot.motor.extra.TRACK_INDEX", itemIndex);
         this.startService(intent);
         // The cached title view is dropped so that the next setTrackTitle finds it again.
         this.trackTitleView = null;
         // If the service is not bound yet, the same intent binds it and onServiceConnected
         // refreshes the controls; otherwise they are refreshed now.
         if(!this.serviceBound) {
            this.serviceBinding = true;
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
         } else {
            this.refreshControls();
         }
      }

   }

   private void setCurrentTimeText(String timeText) {
      if(this.currentTimeView == null) {
         this.currentTimeView = this.findViewById(R.id.time_current);
      }

      if(this.currentTimeView != null) {
         this.currentTimeView.setText(timeText);
      }

   }

   private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM have labels. 3 and any other value throw
    * IllegalArgumentException.
    */
   private String getRingtoneTypeLabel(int ringtoneType) {
      int labelResId;
      switch(ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
         labelResId = R.string.ringtone;
         break;
      case RingtoneManager.TYPE_NOTIFICATION:
         labelResId = R.string.notification_sound;
         break;
      case 3:
      default:
         throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      case RingtoneManager.TYPE_ALARM:
         labelResId = R.string.alarm_sound;
      }

      return this.getString(labelResId);
   }

   private void setTrackTitle(String title) {
      // statusText is updated first, so saved state and the no_track comparisons follow the text
      // even when the view is missing.
      this.statusText = title;
      if(this.trackTitleView == null) {
         this.trackTitleView = this.findViewById(R.id.track_title);
      }

      if(this.trackTitleView != null) {
         this.trackTitleView.setText(title);
      }

   }

   /**
    * Rebuilds the playlist from the resource arrays in the playlist manager service. The empty
    * playlist built here goes through setCurrentPlaylist before the service starts and carries the
    * key, modes and owner name. SAVE_AFTER_EXPANDING asks for the result to be written to the json
    * file.
    */
   private void expandPlaylist() {
      Intent expandIntent = new Intent("com.lorroto.suara.knalpot.motor.Audio594242.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio594242_PlaylistManager.class);
      Playlist.Builder builder = new Playlist.Builder(this);
      // Same key as the playlist that onCreate builds from resources.
      builder.key = "Audio594242/playlist_1033535_622955_594242";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = this.getShuffleMode();
      builder.repeatMode = this.getRepeatMode();
      builder.id = this.getClass().getName();
      // The manager works on its static current playlist, so that playlist must be set before the
      // intent is sent.
      Audio594242_PlaylistManager.setCurrentPlaylist(builder.build());
      expandIntent.putExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.FILES_RES_ID", R.array.Audio594242_track_files);
      expandIntent.putExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio594242_track_titles);
      expandIntent.putExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio594242_track_descriptions);
      expandIntent.putExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio594242_track_types);
      expandIntent.putExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.FILENAME", "Audio594242_playlist.json");
      expandIntent.putExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(expandIntent);
      // The spinner stays until PLAYLIST_EXPANDED, or an ERROR with status ERROR_EXPANDING,
      // arrives.
      this.showRefreshProgress();
   }

   /**
    * Creates the adapter on first use and afterwards only swaps its playlist. It then restores the
    * saved list position and plays any pending autoplay or refresh track.
    */
   private void refreshAdapter() {
      if(this.recyclerView != null) {
         PlaylistAdapter adapter;
         if(this.recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio594242);
            this.recyclerView.setAdapter(adapter);
         } else {
            adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.setPlaylist(this.playlist);
            }
         }

         SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
         if(prefs != null) {
            // listIndex is written by savePlaybackState; it is 0 when nothing has been saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
               this.layoutManager.scrollToPosition(listIndex);
            }
         }

         if(this.playlist != null && this.audioService != null) {
            boolean shouldPlay;
            if(this.autoPlayTrack >= 0) {
               boolean isSame = this.playlist.isSameAs(this.audioService.getPlaylist());
               // Reads as isPreparing() || (isPaused() && !isSame). Example: a service paused on
               // another playlist gives true, so the track plays. A service that is stopped or
               // playing gives false, and the request is dropped, since both flags are cleared
               // either way.
               shouldPlay = this.audioService.isPreparing() || this.audioService.isPaused() && !isSame;
               if(shouldPlay) {
                  this.playTrackAt(this.autoPlayTrack);
               }

               this.autoPlayTrack = -1;
               this.refreshPending = false;
            } else if(this.refreshPending) {
               boolean isSame = this.playlist.isSameAs(this.audioService.getPlaylist());
               shouldPlay = this.audioService.isPreparing() || this.audioService.isPaused() && !isSame;
               if(shouldPlay) {
                  this.playTrackAt(0);
               }

               this.refreshPending = false;
            }
         }
      }

   }

   /**
    * One preferences file, shared by name, for the shuffle and repeat modes. getPreferences is
    * per activity class and holds the list position and player state.
    */
   private SharedPreferences getPrefs() {
      return this.getSharedPreferences("com.lorroto.suara.knalpot.motor.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * Reads REPEAT_MODE, defaulting to OFF. valueOf never returns null and throws for a name that
    * matches no constant, so the fallbacks below apply only when getSharedPreferences returns
    * null.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode mode = null;
      SharedPreferences prefs = this.getPrefs();
      if(prefs != null) {
         mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }

      if(mode == null) {
         if(this.playlist != null) {
            mode = this.playlist.repeatMode;
         } else if(this.audioService != null) {
            mode = this.audioService.getRepeatMode();
         } else {
            mode = Playlist.RepeatMode.OFF;
         }
      }

      return mode;
   }

   /**
    * Same scheme for PLAYLIST_MODE, with SEQUENTIAL as the default.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode mode = null;
      SharedPreferences prefs = this.getPrefs();
      if(prefs != null) {
         mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }

      if(mode == null) {
         if(this.playlist != null) {
            mode = this.playlist.shuffleMode;
         } else if(this.audioService != null) {
            mode = this.audioService.getShuffleMode();
         } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return mode;
   }

   /**
    * Saves the first fully visible row, plus the playlist's playback state and current index, into
    * this activity's own preferences; -1 (no row fully visible) is stored as 0. It runs on every
    * pause and before a refresh, and saves nothing without a layout manager.
    */
   private void savePlaybackState() {
      if(this.layoutManager != null) {
         int firstItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if(firstItem == -1) {
            firstItem = 0;
         }

         SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
         if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
               editor.putInt("listIndex", firstItem);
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
    * Central test for whether the bound service is playing this screen's playlist (isSameAs).
    * Controls, receivers and seeking act on the service only when it holds.
    */
   private boolean isPlayingPlaylist() {
      return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
   }

   /**
    * Before API 23 the WRITE_SETTINGS permission is granted at install time, so there is nothing
    * to check at runtime.
    */
   private boolean canWriteSettings() {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
   }

   private boolean hasPhoneService() {
      TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
      // A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE counts as
      // none.
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * If the refresh item exists, its action view is expanded at once; otherwise refreshProgress is
    * set so that onCreateOptionsMenu shows the spinner later. A call with the item present also
    * clears refreshProgress.
    */
   private void showRefreshProgress() {
      boolean needProgress = true;
      if(this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
         needProgress = false;
      }

      this.refreshProgress = needProgress;
   }

   private void hideRefreshProgress() {
      if(this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
      }

      this.refreshProgress = false;
   }

   /**
    * Brings the player controls in line with the service. When this playlist is playing, it loads
    * duration, position, title and times, starts the progress loop and attaches the seek listener;
    * otherwise it disables and zeroes everything and shows no_track. The seek bar is looked up
    * anew each time because onStop drops it.
    */
   private void refreshControls() {
      this.seekBar = this.findViewById(R.id.seekbar);
      if(this.seekBar != null) {
         if(this.audioService != null && this.isPlayingPlaylist()) {
            this.seekBar.setEnabled(true);
            if(this.audioService.hasTrack()) {
               // Max is the duration in the same units that getPosition returns, so progress maps
               // directly onto the track.
               this.seekBar.setMax(this.audioService.getDuration());
               // The service's title replaces the label only when no label is shown or it reads
               // no_track, so text from NOW_PLAYING_TEXT_CHANGED is kept.
               if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                  this.setTrackTitle(this.audioService.getTrackTitle());
               }

               int currentPosition = this.audioService.getPosition();
               String text;
               if(currentPosition != -1) {
                  this.seekBar.setProgress(currentPosition);
                  text = TimeFormat.format(currentPosition);
               } else {
                  this.seekBar.setProgress(0);
                  text = "0:00";
               }

               this.setCurrentTimeText(text);
               int totalDuration = this.audioService.getDuration();
               if(totalDuration != -1) {
                  text = TimeFormat.format(totalDuration);
               } else {
                  text = "0:00";
               }

               this.setTotalTimeText(text);
               if(this.audioService.isPlaying()) {
                  this.seekBar.postDelayed(this.progressUpdater, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            // A user drag moves playback only while this playlist plays, but the time label
            // follows the thumb either way. setProgress calls from code arrive with fromUser false
            // and are ignored.
            SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  if(fromUser && Audio594242.this.audioService != null) {
                     if(Audio594242.this.isPlayingPlaylist()) {
                        Audio594242.this.audioService.seekTo(progress);
                     }

                     Audio594242.this.setCurrentTimeText(TimeFormat.format(progress));
                  }

               }

               @Override
               public final void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar seekBar) {
               }
            };
            this.seekBar.setOnSeekBarChangeListener(listener);
            this.updatePlayPauseButtons(this.audioService.isPlaying());
         } else {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.resetBlink();
            // Rows are redrawn to match the idle state; recyclerView must already exist.
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }

   }

   /**
    * The playlist goes through setCurrentPlaylist before the SAVE intent is sent. The file name
    * matches the one LOAD reads.
    */
   private void savePlaylist() {
      Intent savePlaylistIntent = new Intent("com.lorroto.suara.knalpot.motor.Audio594242.PlaylistManager.action.SAVE", null, this, Audio594242_PlaylistManager.class);
      savePlaylistIntent.putExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.FILENAME", "Audio594242_playlist.json");
      Audio594242_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(savePlaylistIntent);
   }

   /**
    * Stops the blinker and leaves the time visible, but only once the time view is cached; without
    * a cached view the blinker keeps running.
    */
   private void resetBlink() {
      if(this.blinker != null) {
         if(this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
         }
      }

   }

   /**
    * Row taps arrive here. Negative positions are ignored, such as RecyclerView.NO_POSITION, which
    * is -1.
    */
   @Override
   public final void onTrackSelected(int adapterPosition) {
      if(adapterPosition >= 0) {
         this.playTrackAt(adapterPosition);
         getEventName();
         this.getActivityTitleForAnalytics();
      }

   }

   /**
    * Each entry's group id names the action and its item id carries the playlist index, which
    * onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. A
    * null item still gets the sound and share entries, under a generic header.
    */
   @Override
   public final void onCreateTrackContextMenu(ContextMenu menu, int adapterPosition) {
      if(this.playlist != null) {
         boolean isValidIndex = this.playlist.isValidIndex(adapterPosition);
         if(isValidIndex) {
            AudioItem item = this.playlist.itemAt(adapterPosition);
            if(item != null) {
               menu.setHeaderTitle(item.title);
               menu.add(6, adapterPosition, 0, R.string.audio_context_menu_track_info);
            } else {
               menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.allowRingtone && this.hasPhoneService()) {
               menu.add(1, adapterPosition, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.allowNotificationSound) {
               menu.add(2, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.allowAlarmSound) {
               menu.add(3, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.allowShare) {
               menu.add(4, adapterPosition, 0, R.string.audio_context_menu_share);
            }
         }
      }

   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio594242_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      return helper.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Request code 50 comes back from the write-settings page. The result code is not used; the
    * grant is checked directly. With the grant the pending pair goes on to the storage step, and
    * without it the request is dropped.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch(requestCode) {
         case 50:
            if(this.canWriteSettings()) {
               if(this.pendingType != -1 && this.pendingIndex != -1) {
                  this.requestAudioPermission(this.pendingType, this.pendingIndex);
               }
            } else {
               this.pendingType = -1;
               this.pendingIndex = -1;
            }
         // Case 50 falls through to here, so the superclass sees that result too.
         default:
            super.onActivityResult(requestCode, resultCode, data);
      }
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Handles the player buttons. Play hands this screen's playlist to the service and starts the
    * current track, or index 0 when there is no playlist. Prev and next go through the service
    * when it plays this playlist; otherwise they only move the playlist's current index and redraw
    * the rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each
    * with a toast.
    */
   @Override
   public void onClick(View view) {
      if(view != null) {
         switch(view.getId()) {
         case R.id.play:
            if(this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.startIndex = 0;
               Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               int currentTrackIndex = this.playlist != null?this.playlist.currentIndex():0;
               playIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.TRACK_INDEX", currentTrackIndex);
               playIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.PLAYER_TYPE", 0);
               this.startService(playIntent);
               getEventName();
               this.getActivityTitleForAnalytics();
            }
            break;
         case R.id.pause:
            if(this.audioService != null) {
               Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
               this.startService(pauseIntent);
            }
            break;
         case R.id.stop:
            if(this.audioService != null) {
               Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
               this.startService(stopIntent);
            }
            break;
         case R.id.prev:
            if(this.isPlayingPlaylist()) {
               Intent prevIntent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
               this.startService(prevIntent);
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
         case R.id.next:
            if(this.isPlayingPlaylist()) {
               Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
               this.startService(nextIntent);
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
         case R.id.indicator_shuffle:
            if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               this.applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
               this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
            break;
         case R.id.indicator_repeat:
            Playlist.RepeatMode curMode = this.getRepeatMode();
            switch(curMode) {
            case OFF:
               this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               this.applyRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
               break;
            default:
               break;
            }
         }
      }

   }

   /**
    * The item id is the playlist index and the group id is the action, as set in
    * onCreateTrackContextMenu; an item id of -1 goes to the superclass. Every handled group
    * returns true, even when its allow flag is off or nothing could be done.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int index = item.getItemId();
      if(index == -1) {
         return super.onContextItemSelected(item);
      } else {
         switch(item.getGroupId()) {
         case 1:
            // Sound choices go straight to the storage permission step when WRITE_SETTINGS is
            // already held, and ask for it first otherwise; both paths store the pending pair. The
            // chain ends in setAsRingtone, reached through requestAudioPermission,
            // onActivityResult(50) or onRequestPermissionsResult.
            if(this.allowRingtone) {
               if(this.canWriteSettings()) {
                  this.requestAudioPermission(1, index);
               } else {
                  this.requestWriteSettingsPermission(1, index);
               }

               return true;
            }

            return true;
         case 2:
            if(this.allowNotificationSound) {
               if(this.canWriteSettings()) {
                  this.requestAudioPermission(2, index);
               } else {
                  this.requestWriteSettingsPermission(2, index);
               }

               return true;
            }

            return true;
         case 3:
            if(this.allowAlarmSound) {
               if(this.canWriteSettings()) {
                  this.requestAudioPermission(3, index);
               } else {
                  this.requestWriteSettingsPermission(3, index);
               }

               return true;
            }

            return true;
         case 4:
            if(this.allowShare) {
               int stringResId = 0;
               Intent shareIntent = null;
               if(this.playlist != null) {
                  // The share text comes from buildNowPlayingText; when that is empty, the accent
                  // color's name fills the listening_to template.
                  AudioItem selectedItem = this.playlist.itemAt(index);
                  if(selectedItem != null) {
                     String msg = this.buildNowPlayingText(selectedItem);
                     String shareText = msg;
                     if(msg.length() == 0) {
                        shareText = this.getString(R.string.listening_to, ColorUtils.getColorName(this, this.accentColor));
                     }

                     shareIntent = new Intent(Intent.ACTION_SEND);
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                  } else {
                     stringResId = R.string.error_could_not_get_selected_item;
                  }
               } else {
                  stringResId = R.string.error_no_playlist;
               }

               if(stringResId != 0) {
                  Toast.makeText(this, stringResId, Toast.LENGTH_LONG).show();
               }

               if(shareIntent != null) {
                  this.startActivity(shareIntent);
                  return true;
               }
            }

            return true;
         case 5:
         case 7:
         case 8:
         case 9:
         case 10:
         default:
            return super.onContextItemSelected(item);
         // Only stores the item and shows the progress dialog; onPrepareDialog for id 3 picks the
         // kind of lookup and starts it.
         case 6:
            if(this.playlist != null) {
               AudioItem infoItem = this.playlist.itemAt(index);
               if(infoItem != null) {
                  infoItem.source.isLive();
                  this.pendingTrackItem = infoItem;
                  this.showDialog(3);
               }
            }

            return true;
         // Download, then play. The play intent is wrapped in a PendingIntent with a fresh request
         // code, together with a second PendingIntent that reloads the playlist json, and both go
         // to the cache service as the autoplay action. Only cacheable, non-live items qualify.
         case 11:
            if(this.playlist != null) {
               AudioItem downloadItem = this.playlist.itemAt(index);
               if(downloadItem != null && downloadItem.isCacheable() && !downloadItem.source.isLive()) {
                  int requestCode = RequestCodes.next();
                  Playlist currentPlaylist = this.playlist;
                  String title = downloadItem.title;
                  Intent playIntent = new Intent("com.lorroto.suara.knalpot.motor.audio.action.PLAY", null, this, AudioService.class);
                  playIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.TRACK_INDEX", index);
                  playIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.PLAYER_TYPE", 0);
                  if(currentPlaylist != null) {
                     playIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.PLAYLIST_ID", currentPlaylist.id);
                  }

                  playIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.PLAYLIST_MANAGER_PREFIX", Audio594242_PlaylistManager.getActionPrefix());
                  if(title != null && !title.isEmpty()) {
                     playIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.TITLE", title);
                  }

                  Intent loadIntent = Audio594242_PlaylistManager.createLoadIntent(this, "Audio594242_playlist.json");
                  // Distinct request codes stop PendingIntent.getService from returning one shared
                  // PendingIntent for intents that differ only in their extras.
                  playIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                  PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, 0);
                  if(pending != null) {
                     // Uses the bound cache service directly when it is available; otherwise
                     // starts the service with a DOWNLOAD intent that carries the same uri and
                     // autoplay intent.
                     if(this.audioCacheService != null) {
                        this.audioCacheService.startDownload(downloadItem.uri, false, true, pending);
                     } else {
                        Intent downloadIntent = new Intent("com.lorroto.suara.knalpot.motor.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.FROM_URI", downloadItem.uri);
                        downloadIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.AUTOPLAY_INTENT", pending);
                        this.startService(downloadIntent);
                     }

                     // The break leads to the analytics calls after the switch and then returns
                     // true.
                     break;
                  } else {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }

            return true;
         // Plain download with no autoplay, for cacheable, non-live items.
         case 12:
            if(this.playlist != null) {
               AudioItem downloadItem = this.playlist.itemAt(index);
               if(downloadItem != null && downloadItem.isCacheable() && !downloadItem.source.isLive()) {
                  if(this.audioCacheService != null) {
                     this.audioCacheService.download(downloadItem.uri);
                  } else {
                     Intent downloadIntent = new Intent("com.lorroto.suara.knalpot.motor.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.FROM_URI", downloadItem.uri);
                     downloadIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.AUTOPLAY", false);
                     this.startService(downloadIntent);
                  }
               }
            }

            return true;
         // Cancelling needs the bound cache service; without it nothing happens.
         case 13:
            if(this.playlist != null && this.audioCacheService != null) {
               AudioItem cancelItem = this.playlist.itemAt(index);
               if(cancelItem != null) {
                  this.audioCacheService.cancelDownload(cancelItem.uri);
               }
            }

            return true;
         // Both groups play the item.
         case 14:
         case 15:
            this.playTrackAt(index);
            break;
         // Pause here, and stop in group 17, apply only when the service holds this playlist and
         // the item is playable.
         case 16:
            if(this.audioService != null && this.playlist != null) {
               boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayableAt(index);
               if(isCurrent) {
                  this.audioService.startIndex = 0;
                  this.audioService.setPlayWhenReady(false);
                  Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                  this.startService(pauseIntent);
               }
            }

            return true;
         case 17:
            if(this.audioService != null && this.playlist != null) {
               boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayableAt(index);
               if(isCurrent) {
                  this.audioService.startIndex = 0;
                  this.audioService.setPlayWhenReady(false);
                  Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                  this.startService(stopIntent);
               }
            }

            return true;
         // Rewind. The current item is sought to 0 and its saved cache position reset; any other
         // item only has its cache position reset, which needs the cache service. Rows are redrawn
         // only when something changed.
         case 18:
            if(this.audioService != null && this.playlist != null) {
               boolean changed = false;
               boolean isCurrent;
               if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayableAt(index)) {
                  isCurrent = true;
               } else {
                  isCurrent = false;
               }

               if(isCurrent) {
                  this.audioService.startIndex = 0;
                  this.audioService.setPlayWhenReady(false);
                  this.audioService.seekTo(0);
                  if(this.audioCacheService != null) {
                     this.audioCacheService.setPosition(this.playlist.uriAt(index), 0);
                  }

                  changed = true;
               } else if(this.audioCacheService != null) {
                  this.audioCacheService.setPosition(this.playlist.uriAt(index), 0);
                  changed = true;
               }

               if(changed) {
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }

            return true;
         // Deletes the item's cached file, through the bound service or else through a DELETE
         // intent.
         case 19:
            if(this.playlist != null) {
               AudioItem deleteItem = this.playlist.itemAt(index);
               if(deleteItem != null) {
                  if(this.audioCacheService != null) {
                     this.audioCacheService.deleteFile(deleteItem.uri);
                  } else {
                     Intent deleteIntent = new Intent("com.lorroto.suara.knalpot.motor.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                     deleteIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.FROM_URI", deleteItem.uri);
                     this.startService(deleteIntent);
                  }
               }
            }

            return true;
         }

         getEventName();
         this.getActivityTitleForAnalytics();
         return true;
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      boolean hasPendingDialog = false;
      // Setup order: the controls stub, the button listeners, the list, the restored state, the
      // launch extras, and then the playlist. The playlist comes last because refreshAdapter uses
      // the recycler view set up before it.
      super.onCreate(savedInstanceState);
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Audio594242_activity_title);
      // The music controls live in a ViewStub that is inflated here; if inflation yields nothing,
      // the stub is hidden.
      ViewStub musicControls = this.findViewById(R.id.music_controls);
      if(musicControls != null) {
         musicControls.setLayoutResource(R.layout.music_controls);
         // The inflated layout keeps its own root id.
         musicControls.setInflatedId(View.NO_ID);
         View inflatedView = musicControls.inflate();
         if(inflatedView == null) {
            musicControls.setVisibility(View.GONE);
         }
      }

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
      if(this.accentColor == -1) {
         this.accentColor = ColorUtils.getAccentColor(this);
      }

      // Restores the dialog state, status text and refresh flags saved by onSaveInstanceState; a
      // saved pendingTrackItem means a lookup was running.
      if(savedInstanceState != null) {
         this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.failedStreamUri = savedInstanceState.getString("LastBad7Html");
         this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if(this.pendingTrackItem != null) {
            hasPendingDialog = true;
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

         this.refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = this.getIntent();
      if(intent != null) {
         // -1 when the extra is absent.
         this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      this.refreshPending = false;
      // There are three cases. If the manager is idle and the arrays hold tracks, a LOAD of the
      // json file is requested and the answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. If
      // the manager is idle and there are no tracks to expand, the playlist is built here from
      // resources. If the manager is already loading, the screen waits for its broadcast.
      if(!Audio594242_PlaylistManager.isLoading(this)) {
         this.playlistExpandable = Playlist.hasTracks(this, R.array.Audio594242_track_types, R.array.Audio594242_track_files);
         if(this.playlistExpandable) {
            this.needRefreshAction = true;
            long maxAgeMillis = 0L;
            // Asks for a maximum playlist age of one day. While a track info dialog is being
            // restored, 0 is passed instead.
            if(!this.showingTrackInfo && !hasPendingDialog) {
               maxAgeMillis = DateUtils.DAY_IN_MILLIS;
            }

            // The LOAD answer arrives through PlaylistManagerReceiver, which onStart registers.
            Intent loadPlaylistIntent = new Intent("com.lorroto.suara.knalpot.motor.Audio594242.PlaylistManager.action.LOAD", null, this, Audio594242_PlaylistManager.class);
            loadPlaylistIntent.putExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.FILENAME", "Audio594242_playlist.json");
            loadPlaylistIntent.putExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
            this.startService(loadPlaylistIntent);
         } else {
            // Built in place from the four resource arrays, with the stored modes and this class
            // name as id.
            Playlist.Builder builder = new Playlist.Builder(this);
            builder.key = "Audio594242/playlist_1033535_622955_594242";
            builder = builder.withResources(this, R.array.Audio594242_track_files, R.array.Audio594242_track_titles, R.array.Audio594242_track_descriptions, R.array.Audio594242_track_types);
            builder.source = Playlist.PlaylistSource.AUTOMATIC;
            builder.shuffleMode = this.getShuffleMode();
            builder.repeatMode = this.getRepeatMode();
            builder.id = this.getClass().getName();
            this.playlist = builder.build();
            this.refreshAdapter();
         }
      } else {
         // When restoring, these flags already came from the saved state.
         if(savedInstanceState == null) {
            this.playlistExpandable = Playlist.hasTracks(this, R.array.Audio594242_track_types, R.array.Audio594242_track_files);
            this.needRefreshAction = this.playlistExpandable;
         }

         if(Audio594242_PlaylistManager.isExpanding(this)) {
            this.showRefreshProgress();
         }
      }

      // The hardware volume keys change playback volume on this screen.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      this.findViewById(R.id.contentAdLayout);
      AdManager.loadContentAd();
      // The rotation is recorded once, at creation.
      Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if(display != null) {
         this.lastRotation = display.getRotation();
      }

      // -1 makes applyToolbarColors use the toolbar theme until onToolbarSwatchReady supplies a
      // color.
      this.applyToolbarColors(-1);
   }

   /**
    * Builds the two managed dialogs. Dialog 2 shows track info in an inflated view kept in
    * trackInfoView, and dialog 3 is the indeterminate progress shown during a lookup. Their
    * content is filled each time they are shown, in onPrepareDialog, not here.
    */
   @Override
   protected Dialog onCreateDialog(final int id) {
      switch(id) {
         case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            // OK and cancel both mark the info dialog as closed, so it is not restored after
            // recreation.
            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  Audio594242.this.showingTrackInfo = false;
               }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Audio594242.this.showingTrackInfo = false;
               }
            };
            return (new android.support.v7.app.AlertDialog.Builder(this)).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, okListener).setOnCancelListener(cancelListener).create();
         case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            DialogInterface.OnCancelListener progressCancelListener = new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  // Cancelling the progress dialog interrupts the running task and forgets the
                  // item, so a late callback is ignored and a recreated screen does not restart
                  // the lookup.
                  if(Audio594242.this.infoTask != null) {
                     Audio594242.this.infoTask.cancel(true);
                     Audio594242.this.infoTask = null;
                     Audio594242.this.pendingTrackItem = null;
                     Audio594242.this.removeDialog(3);
                  }

               }
            };
            progressDialog.setOnCancelListener(progressCancelListener);
            return progressDialog;
         default:
            return super.onCreateDialog(id);
      }
   }

   /**
    * When enabled, share is shown as an always-visible action with its icon; otherwise it is
    * removed. The refresh item is kept only when needRefreshAction is set, and a spinner requested
    * earlier is shown now.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if(this.showShareOption) {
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
         if(this.refreshProgress) {
            this.showRefreshProgress();
         }
      } else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      this.findViewById(R.id.contentAdLayout);
      AdManager.loadContentAd();
   }

   /**
    * Cancels a running lookup and drops the item and service references.
    */
   @Override
   protected void onDestroy() {
      if(this.infoTask != null) {
         this.infoTask.cancel(true);
         this.infoTask = null;
      }

      this.pendingTrackItem = null;
      this.audioService = null;
      super.onDestroy();
   }

   /**
    * Repeat choices need a playlist. Shuffle choices apply the mode but report it unhandled, so
    * the superclass receives them too. Refresh saves the list position and then expands the
    * playlist anew from resources.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled;
      switch(item.getItemId()) {
         case R.id.repeat_mode_single:
            if(this.playlist != null) {
               this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            } else {
               handled = false;
            }
            break;
         case R.id.repeat_mode_all:
            if(this.playlist != null) {
               this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            } else {
               handled = false;
            }
            break;
         case R.id.repeat_mode_off:
            if(this.playlist != null) {
               this.applyRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            } else {
               handled = false;
            }
            break;
         case R.id.shuffle_mode_on:
            this.applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
         case R.id.shuffle_mode_off:
            this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         case R.id.stop:
            if(this.audioService != null) {
               Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
               this.startService(stopIntent);
            }
            handled = true;
            break;
         case R.id.refresh:
            this.savePlaybackState();
            this.expandPlaylist();
            getEventName();
            this.getActivityTitleForAnalytics();
            handled = true;
            break;
         case R.id.share:
            // Share text: when the service has a track with a real title, that title is used, with
            // a remote item's uri appended after a space. Otherwise the playlist's current item
            // goes through buildNowPlayingText, and the last fallback is the accent color name in
            // the listening_to template.
            String nowPlaying = "";
            if(this.audioService != null && this.audioService.hasTrack()) {
               String trackTitle = this.audioService.getTrackTitle();
               if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                  nowPlaying = this.getString(R.string.listening_to, trackTitle);
               }

               AudioItem playingItem = this.audioService.getCurrentItem();
               if(playingItem != null && playingItem.isRemote()) {
                  if(nowPlaying.length() > 0) {
                     nowPlaying = nowPlaying + " ";
                  }

                  nowPlaying = nowPlaying + playingItem.uri;
               }
            } else if(this.playlist != null && this.playlist.currentIndex() != -1) {
               AudioItem currentItem = this.playlist.currentItem();
               nowPlaying = this.buildNowPlayingText(currentItem);
            }

            String shareText = nowPlaying;
            if(nowPlaying.length() == 0) {
               shareText = this.getString(R.string.listening_to, ColorUtils.getColorName(this, this.accentColor));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            this.startActivity(shareIntent);
            handled = true;
            break;
         default:
            handled = false;
            break;
      }

      if(!handled) {
         if(!super.onOptionsItemSelected(item)) {
            return false;
         }

         return true;
      }

      return true;
   }

   /**
    * Saves the list position and player state on every pause.
    */
   @Override
   protected void onPause() {
      super.onPause();
      this.savePlaybackState();
      this.retainingInstance = false;
   }

   /**
    * For id 2, fills the title and then the artist, album, year, shoutcast and description
    * sections; each section's heading, line and text are shown only when its value is non-empty,
    * and an empty title shows track_has_no_title. Nothing is filled unless showingTrackInfo is set
    * and the view exists.
    */
   @Override
   protected void onPrepareDialog(final int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if(id == 2) {
         if(!this.showingTrackInfo || this.trackInfoView == null) {
            return;
         }

         TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
         if(titleText != null) {
            titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0?this.trackInfoTitle:this.getString(R.string.track_has_no_title));
         }

         View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
         View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
         TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
         if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
            if(artistHeading != null) {
               artistHeading.setVisibility(View.VISIBLE);
            }

            if(artistLine != null) {
               artistLine.setVisibility(View.VISIBLE);
            }

            if(artistText != null) {
               artistText.setText(this.trackInfoArtist);
               artistText.setVisibility(View.VISIBLE);
            }
         } else {
            if(artistHeading != null) {
               artistHeading.setVisibility(View.GONE);
            }

            if(artistLine != null) {
               artistLine.setVisibility(View.GONE);
            }

            if(artistText != null) {
               artistText.setVisibility(View.GONE);
            }
         }

         View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
         View albumLine = this.trackInfoView.findViewById(R.id.album_line);
         TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
         if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
            if(albumHeading != null) {
               albumHeading.setVisibility(View.VISIBLE);
            }

            if(albumLine != null) {
               albumLine.setVisibility(View.VISIBLE);
            }

            if(albumText != null) {
               albumText.setText(this.trackInfoAlbum);
               albumText.setVisibility(View.VISIBLE);
            }
         } else {
            if(albumHeading != null) {
               albumHeading.setVisibility(View.GONE);
            }

            if(albumLine != null) {
               albumLine.setVisibility(View.GONE);
            }

            if(albumText != null) {
               albumText.setVisibility(View.GONE);
            }
         }

         View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
         View yearLine = this.trackInfoView.findViewById(R.id.year_line);
         TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
         if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
            if(yearHeading != null) {
               yearHeading.setVisibility(View.VISIBLE);
            }

            if(yearLine != null) {
               yearLine.setVisibility(View.VISIBLE);
            }

            if(yearText != null) {
               yearText.setText(this.trackInfoYear);
               yearText.setVisibility(View.VISIBLE);
            }
         } else {
            if(yearHeading != null) {
               yearHeading.setVisibility(View.GONE);
            }

            if(yearLine != null) {
               yearLine.setVisibility(View.GONE);
            }

            if(yearText != null) {
               yearText.setVisibility(View.GONE);
            }
         }

         View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
         View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
         TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
         if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
            if(shoutcastHeading != null) {
               shoutcastHeading.setVisibility(View.VISIBLE);
            }

            if(shoutcastLine != null) {
               shoutcastLine.setVisibility(View.VISIBLE);
            }

            if(shoutcastText != null) {
               shoutcastText.setText(this.trackInfoShoutcast);
               shoutcastText.setVisibility(View.VISIBLE);
            }
         } else {
            if(shoutcastHeading != null) {
               shoutcastHeading.setVisibility(View.GONE);
            }

            if(shoutcastLine != null) {
               shoutcastLine.setVisibility(View.GONE);
            }

            if(shoutcastText != null) {
               shoutcastText.setVisibility(View.GONE);
            }
         }

         View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
         View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
         TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
         if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
            if(descriptionHeading != null) {
               descriptionHeading.setVisibility(View.VISIBLE);
            }

            if(descriptionLine != null) {
               descriptionLine.setVisibility(View.VISIBLE);
            }

            if(descriptionText != null) {
               descriptionText.setText(this.trackInfoDescription);
               descriptionText.setVisibility(View.VISIBLE);
               final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
               if(scrollView != null) {
                  // Posted so that the scroll happens after layout; the restored offset applies
                  // only when a description is shown.
                  scrollView.post(new Runnable() {
                     @Override
                     public final void run() {
                        scrollView.scrollTo(0, Audio594242.this.trackInfoScrollY);
                     }
                  });
               }
            }
         } else {
            if(descriptionHeading != null) {
               descriptionHeading.setVisibility(View.GONE);
            }

            if(descriptionLine != null) {
               descriptionLine.setVisibility(View.GONE);
            }

            if(descriptionText != null) {
               descriptionText.setVisibility(View.GONE);
            }
         }
      } else if(id == 3) {
         AudioItem item;
         if((item = this.pendingTrackItem) != null) {
            if(item.source.isLive()) {
               // A live stream is queried for metadata unless its uri equals failedStreamUri, the
               // uri whose status page could not be read before. Then the dialog opens with the
               // title and description alone.
               if(this.canQueryStream(item.uri)) {
                  MetadataTask task = new MetadataTask(new Audio594242_StreamInfoCallback(this, item));
                  // infoTask is set before execute, so the callback sees the lookup as wanted.
                  this.infoTask = task;
                  task.execute(item.uri);
               } else if(handler != null) {
                  handler.post(new Audio594242_ShowBasicInfo(this, item));
               }
            } else if(item.isAsset()) {
               // A bundled file's tags give its artist, album and year. Assets are opened
               // relative to the playlist folder; an empty or null folder leaves the uri as is.
               try {
                  String path = item.uri;
                  String folder = this.playlist != null ? this.playlist.folder : null;
                  if(folder != null && !"".equals(folder)) {
                     path = folder + "/" + path;
                  }

                  AssetInfoTask task = new AssetInfoTask(new Audio594242_AssetInfoCallback(this, item));
                  this.infoTask = task;
                  task.execute(this.getAssets().openFd(path));
               } catch (IOException e) {
                  // When the asset cannot be opened, the lookup ends and Audio594242_InfoFailed is
                  // posted.
                  e.printStackTrace();
                  this.infoTask = null;
                  this.pendingTrackItem = null;
                  if(handler != null) {
                     handler.post(new Audio594242_InfoFailed(this));
                  }
               }
            } else {
               // An item that is neither live nor an asset gets a BitrateTask on its uri. Its
               // callback shows the result only if infoTask is still set, so a cancelled lookup
               // shows nothing.
               final AudioItem trackItem = item;
               InfoTaskCallback callback = new InfoTaskCallback() {
                  @Override
                  public final void onGetItemInfo(ItemInfo info) {
                     if(Audio594242.this.infoTask != null) {
                        Audio594242.this.showTrackInfo(trackItem, info);
                     }

                  }
               };
               BitrateTask bitrateTask = new BitrateTask(callback);
               this.infoTask = bitrateTask;
               bitrateTask.execute(item.uri);
            }
         } else if(handler != null) {
            // With no item to look up, as when a recreated screen shows the dialog without one,
            // the progress dialog is removed at once.
            handler.post(() -> Audio594242.this.removeDialog(3));
         }
      }
   }

   /**
    * Each time the menu is shown, checks the submenu entries that match the stored shuffle and
    * repeat modes; OFF, and any mode not matched, checks repeat_mode_off.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if(shuffleItem != null) {
         SubMenu shuffleMenu = shuffleItem.getSubMenu();
         if(shuffleMenu != null) {
            int checkedItemId = this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            MenuItem checkedShuffleItem = shuffleMenu.findItem(checkedItemId);
            if(checkedShuffleItem != null) {
               checkedShuffleItem.setChecked(true);
            }
         }
      }

      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if(repeatItem != null) {
         SubMenu repeatMenu = repeatItem.getSubMenu();
         if(repeatMenu != null) {
            int checkedItemId = R.id.repeat_mode_off;
            Playlist.RepeatMode mode = this.getRepeatMode();
            switch(mode) {
               case ALL_TRACKS:
                  checkedItemId = R.id.repeat_mode_all;
                  break;
               case ONE_TRACK:
                  checkedItemId = R.id.repeat_mode_single;
                  break;
               default:
                  break;
            }

            MenuItem checkedRepeatItem = repeatMenu.findItem(checkedItemId);
            if(checkedRepeatItem != null) {
               checkedRepeatItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Request codes are the setting types 1 to 3 from requestAudioPermission, mapped to their
    * RingtoneManager types. An empty grantResults, as from an interrupted request,
    * counts as denied. The pending pair is cleared for every code.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch(requestCode) {
      case 1:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setAsRingtone(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
         }
         break;
      case 2:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setAsRingtone(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
         }
         break;
      case 3:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setAsRingtone(this.pendingIndex, RingtoneManager.TYPE_ALARM);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      this.pendingType = -1;
      this.pendingIndex = -1;
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // Ads resume on restart only for an expandable playlist.
      if(this.playlistExpandable) {
         AdManager.resume();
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

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Saves the dialog and lookup state plus the refresh flags for onCreate. The scroll offset is
    * taken from the live view only while the info dialog is showing; otherwise TrackInfoScrollY is
    * absent and onCreate reads 0.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if(this.pendingTrackItem != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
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
      outState.putBoolean("StartProgressWhenActionReady", this.refreshProgress);
      outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   /**
    * Binds the audio and cache services and registers the three local receivers, each only if not
    * already done, then draws the controls; onStop reverses each step.
    */
   @Override
   protected void onStart() {
      super.onStart();
      this.playerType = PodcastPreferences.getPlayerType(this);
      if(!this.serviceBound && !this.serviceBinding) {
         this.serviceBinding = true;
         // BIND_AUTO_CREATE creates the service if needed. startService is called separately, when
         // a track is played.
         Intent intent = new Intent("com.lorroto.suara.knalpot.motor.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.lorroto.suara.knalpot.motor.extra.PLAYER_TYPE", 0);
         this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
      }

      if(!this.cacheBound) {
         // bindService's return value records whether binding started; the connection callback
         // sets cacheBound again.
         this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
      }

      if(this.audioServiceReceiver == null) {
         // Receivers go through LocalBroadcastManager, so only broadcasts sent within this process
         // reach them.
         IntentFilter audioServiceFilter = new IntentFilter("com.lorroto.suara.knalpot.motor.broadcast.STATE_CHANGED");
         audioServiceFilter.addAction("com.lorroto.suara.knalpot.motor.broadcast.NOW_PLAYING_TEXT_CHANGED");
         audioServiceFilter.addAction("com.lorroto.suara.knalpot.motor.broadcast.POSITION_CHANGED");
         audioServiceFilter.addAction("com.lorroto.suara.knalpot.motor.broadcast.TRACK_CHANGED");
         audioServiceFilter.addAction("com.lorroto.suara.knalpot.motor.broadcast.ERROR");
         audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
         this.audioServiceReceiver = new AudioServiceReceiver();
         if(this.audioServiceReceiver != null) {
            this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
         }
      }

      if(this.setRingtoneReceiver == null) {
         IntentFilter ringtoneFilter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
         ringtoneFilter.addAction(SetRingtoneService.ERROR);
         ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
         this.setRingtoneReceiver = new SetRingtoneReceiver();
         if(this.setRingtoneReceiver != null) {
            this.broadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
         }
      }

      if(this.playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter("com.lorroto.suara.knalpot.motor.Audio594242.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.lorroto.suara.knalpot.motor.Audio594242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.lorroto.suara.knalpot.motor.Audio594242.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.lorroto.suara.knalpot.motor.Audio594242.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.lorroto.suara.knalpot.motor.Audio594242.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.playlistManagerReceiver = new PlaylistManagerReceiver();
         if(this.playlistManagerReceiver != null) {
            this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
         }
      }

      // Until the service connects, this shows the idle controls.
      this.refreshControls();
   }

   /**
    * Saves an expandable playlist unless a save is already underway, cancels the cache pass,
    * unbinds both services and unregisters the receivers. Cached views are dropped so the next
    * start looks them up fresh.
    */
   @Override
   protected void onStop() {
      super.onStop();
      if(this.playlistExpandable && !Audio594242_PlaylistManager.isSaving(this)) {
         this.savePlaylist();
      }

      if(this.cacheTask != null) {
         this.cacheTask.cancel(true);
         this.cacheTask = null;
      }

      if(this.serviceBound || this.serviceBinding) {
         this.unbindService(this.audioServiceConnection);
         this.serviceBound = false;
         this.serviceBinding = false;
      }

      if(this.cacheBound) {
         this.unbindService(this.cacheServiceConnection);
         this.cacheBound = false;
      }

      if(this.audioServiceReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if(this.setRingtoneReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
         this.setRingtoneReceiver = null;
      }

      if(this.playlistManagerReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }

      // A paused track's blinking starts again when the player reconnects.
      this.blinker.stop();
      this.trackTitleView = null;
      this.seekBar = null;
      this.hideRefreshProgress();
   }

   /**
    * A swatchColor of -1 means no swatch. The contrast color becomes the active control color, and
    * a contrast color of -1 falls back to the theme.
    */
   @Override
   protected void onToolbarSwatchReady(int swatchColor, int contrastColor) {
      if(swatchColor != -1) {
         this.toolbarColor = swatchColor;
         LinearLayout musicControls = this.findViewById(R.id.music_controls);
         if(musicControls != null) {
            musicControls.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyToolbarColors(contrastColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   /**
    * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts; its handler only compares
    * the action and changes no state.
    */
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
    * Handles playlist manager results. LOADED and EXPANDED adopt the manager's current playlist
    * with the stored repeat and shuffle modes, sync it to the service, and redraw the list and
    * icons; LOADED also saves it back and refreshes the controls. NOT_LOADED starts an expand from
    * resources, and an ERROR with status ERROR_EXPANDING hides the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if("com.lorroto.suara.knalpot.motor.Audio594242.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Decided before the screen's playlist is replaced, so it compares the service's list
            // with the old one. The service is updated when it has no playlist or holds the same
            // one the screen did; a service holding another screen's playlist gives false.
            boolean updateService;
            if(Audio594242.this.audioService != null) {
               if(Audio594242.this.audioService.getPlaylist() != null && !Audio594242.this.audioService.getPlaylist().isSameAs(Audio594242.this.playlist)) {
                  updateService = false;
               } else {
                  updateService = true;
               }
            } else {
               updateService = false;
            }

            Playlist.RepeatMode repeatMode = Audio594242.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio594242.this.getShuffleMode();
            Playlist playlist = Audio594242_PlaylistManager.getCurrentPlaylist();
            if(playlist != null) {
               Audio594242.this.playlist = playlist;
               Audio594242.this.playlist.repeatMode = repeatMode;
               Audio594242.this.playlist.shuffleMode = shuffleMode;
               Audio594242.this.syncServicePlaylist(Audio594242.this.playlist);
               Audio594242.this.refreshAdapter();
               Audio594242.this.updateShuffleIcon(Audio594242.this.getShuffleMode());
               Audio594242.this.updateRepeatIcon(Audio594242.this.getRepeatMode());
               // Written back to the json file so that the next LOAD finds it.
               Audio594242.this.savePlaylist();
               if(updateService) {
                  Audio594242.this.audioService.setPlaylist(Audio594242.this.playlist);
                  Audio594242.this.audioService.startIndex = 0;
               }

               Audio594242.this.refreshControls();
               // As on reconnection, a paused track of this playlist blinks its time.
               if(Audio594242.this.audioService != null && Audio594242.this.isPlayingPlaylist() && Audio594242.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio594242.this.blinker != null) {
                  Audio594242.this.blinker.start();
               }
            }
         } else if("com.lorroto.suara.knalpot.motor.Audio594242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved playlist qualified, so the playlist is rebuilt from the resource arrays.
            Audio594242.this.expandPlaylist();
         } else if("com.lorroto.suara.knalpot.motor.Audio594242.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean updateService;
            if(Audio594242.this.audioService != null) {
               if(Audio594242.this.audioService.getPlaylist() != null && !Audio594242.this.audioService.getPlaylist().isSameAs(Audio594242.this.playlist)) {
                  updateService = false;
               } else {
                  updateService = true;
               }
            } else {
               updateService = false;
            }

            Playlist.RepeatMode repeatMode = Audio594242.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio594242.this.getShuffleMode();
            Playlist expandedPlaylist = Audio594242_PlaylistManager.getCurrentPlaylist();
            if(expandedPlaylist != null) {
               Audio594242.this.playlist = expandedPlaylist;
               Audio594242.this.playlist.repeatMode = repeatMode;
               Audio594242.this.playlist.shuffleMode = shuffleMode;
               Audio594242.this.syncServicePlaylist(Audio594242.this.playlist);
               Audio594242.this.refreshAdapter();
               Audio594242.this.updateShuffleIcon(Audio594242.this.getShuffleMode());
               Audio594242.this.updateRepeatIcon(Audio594242.this.getRepeatMode());
               if(updateService) {
                  Audio594242.this.audioService.setPlaylist(Audio594242.this.playlist);
                  Audio594242.this.audioService.startIndex = 0;
               }
            }

            // The spinner is hidden even when the manager had no playlist to give.
            Audio594242.this.hideRefreshProgress();
         } else if(!"com.lorroto.suara.knalpot.motor.Audio594242.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                 && "com.lorroto.suara.knalpot.motor.Audio594242.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String statusText = intent.getStringExtra("com.lorroto.suara.knalpot.motor.PlaylistManager.extra.STATUS");
            if(statusText != null)
            {
               // valueOf throws on a status name that matches no constant.
               PlaylistStatus status = PlaylistStatus.valueOf(statusText);
               if (status == PlaylistStatus.ERROR_EXPANDING) {
                  Audio594242.this.hideRefreshProgress();
               }
            }
         }

      }
   }

   /**
    * Mirrors service state in the controls, but only while the service plays this playlist;
    * broadcasts about other playlists are dropped before the action is read.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!Audio594242.this.isPlayingPlaylist()) {
            return;
         }

         RecyclerView.Adapter adapter;
         if("com.lorroto.suara.knalpot.motor.broadcast.STATE_CHANGED".equals(action)) {
            String stateText = intent.getStringExtra("com.lorroto.suara.knalpot.motor.extra.STATE");
            intent.getIntExtra("com.lorroto.suara.knalpot.motor.extra.PLAYER_TYPE", 0);
            // The STATE extra must hold a PlaybackState name, since valueOf throws for null or
            // unknown text. Playing refreshes everything and stops the blinking; Paused swaps the
            // buttons and blinks; Stopped zeroes the time and clears a real title; Preparing shows
            // the service title and a zero time.
            switch(AudioService.PlaybackState.valueOf(stateText)) {
            case Playing:
               Audio594242.this.refreshControls();
               Audio594242.this.updatePlayPauseButtons(true);
               Audio594242.this.resetBlink();
               break;
            case Paused:
               Audio594242.this.updatePlayPauseButtons(false);
               if(Audio594242.this.blinker != null) {
                  Audio594242.this.blinker.start();
               }
               break;
            case Stopped:
               if(Audio594242.this.seekBar == null) {
                  Audio594242.this.seekBar = Audio594242.this.findViewById(R.id.seekbar);
               }

               if(Audio594242.this.seekBar != null) {
                  Audio594242.this.seekBar.setProgress(0);
               }

               Audio594242.this.setCurrentTimeText("0:00");
               Audio594242.this.updatePlayPauseButtons(false);
               Audio594242.this.resetBlink();
               if(Audio594242.this.statusText != null && !Audio594242.this.statusText.equals(Audio594242.this.getString(R.string.no_track))) {
                  Audio594242.this.setTrackTitle("");
               }
               break;
            case Preparing:
               if(Audio594242.this.audioService != null) {
                  Audio594242.this.setTrackTitle(Audio594242.this.audioService.getTrackTitle());
               }

               Audio594242.this.updatePlayPauseButtons(true);
               Audio594242.this.resetBlink();
               if(Audio594242.this.seekBar != null) {
                  Audio594242.this.seekBar.setProgress(0);
               }

               Audio594242.this.setCurrentTimeText("0:00");
               break;
            default:
               break;
            }

            // Rows are redrawn after every state change.
            adapter = Audio594242.this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }

         }
         else if("com.lorroto.suara.knalpot.motor.broadcast.POSITION_CHANGED".equals(action)) {
            // Moves the bar and the label to the broadcast position without polling the service.
            if(Audio594242.this.seekBar != null) {
               int position = intent.getIntExtra("com.lorroto.suara.knalpot.motor.extra.SEEK_POSITION", 0);
               Audio594242.this.seekBar.setProgress(position);
               Audio594242.this.setCurrentTimeText(TimeFormat.format(position));
            }
         }
         else if("com.lorroto.suara.knalpot.motor.broadcast.NOW_PLAYING_TEXT_CHANGED"
                 .equals(action)) {
            // Empty text shows no_track. Non-empty text is blanked while the service is stopped
            // and a real title is showing. Example: stopped, with label "A" and incoming "B",
            // gives an empty label.
            String nowPlayingText = intent.getStringExtra("com.lorroto.suara.knalpot.motor.extra.NOW_PLAYING_TEXT");
            if(nowPlayingText != null && nowPlayingText.length() != 0) {
               if(Audio594242.this.audioService != null && Audio594242.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio594242.this.statusText != null && !Audio594242.this.statusText.equals(Audio594242.this.getString(R.string.no_track))) {
                  nowPlayingText = "";
               }
            } else {
               nowPlayingText = Audio594242.this.getString(R.string.no_track);
            }

            Audio594242.this.setTrackTitle(nowPlayingText);
         } else if(!"com.lorroto.suara.knalpot.motor.broadcast.TRACK_CHANGED".equals(action) && "com.lorroto.suara.knalpot.motor.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.lorroto.suara.knalpot.motor.extra.ERROR_MESSAGE");
            if(errorMessage != null) {
               Audio594242.this.setTrackTitle(errorMessage);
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
    * Background pass over the playlist that brings cache states in line with the files on disk
    * and, when the service is bound, with what it is playing. activity must be set before execute.
    * The result says whether any state changed, and onPostExecute redraws the rows only in that
    * case.
    */
   final class CacheSyncTask extends AsyncTask
   {
      Audio594242 activity;

      @Override
      protected final Object doInBackground(Object[] params)
      {
         boolean changed = false;

         if (activity.playlist != null && activity.audioCacheService != null)
         {
            // Cache preferences are read once per pass.
            boolean keepDownloads = CachePrefs.isKeepDownloads();
            boolean autoDownload = CachePrefs.isAutoDownload();

            if(activity.audioService != null)
            {
               boolean isSame = activity.playlist.isSameAs(activity.audioService.getPlaylist());
               // The current item counts only when the service plays this playlist; otherwise a
               // placeholder from AudioItem.empty is used.
               AudioItem current = isSame? activity.audioService.getCurrentItem(): AudioItem.empty();
               int size = activity.playlist.size();

               // Each turn checks isCancelled, so the cancel in onStop ends the loop early.
               for(int i = 0; i < size && !isCancelled(); ++i)
               {
                  AudioItem trackItem = activity.playlist.itemAt(i);
                  if(trackItem != null)
                  {
                     String uri = trackItem.uri;
                     boolean isThisCurrent = trackItem.matches(current);
                     CacheItem cacheItem;
                     if(activity.audioCacheService.isTracked(uri))
                     {
                        cacheItem = activity.audioCacheService.getItem(uri);
                        // A local entry stays as it is when downloads are kept and its file
                        // exists; otherwise it is marked not downloaded.
                        if(cacheItem.local)
                        {
                           if(!(keepDownloads && activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.path))).exists()))
                           {
                              activity.audioCacheService.markDownloaded(uri, false);
                              changed = true;
                           }
                        }
                        else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           // A non-local DOWNLOADED entry is marked downloaded again when its kept
                           // file exists, and is reset to NONE when it does not; either way
                           // changed is set.
                           if(keepDownloads && activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.path))).exists())
                           {
                              activity.audioCacheService.markDownloaded(uri, true);
                           }
                           else
                           {
                              activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // With auto download on, a queued, cacheable, non-live item starts
                        // downloading. A PLAYING or STREAMING mark on anything but the service's
                        // current item becomes STOPPED.
                        if(autoDownload && state == CacheItem.CacheState.QUEUED)
                        {
                           if(trackItem.isCacheable() && !trackItem.source.isLive())
                           {
                              activity.audioCacheService.download(trackItem.uri);
                           }
                        }
                        else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isSame || !isThisCurrent))
                        {
                           activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The current item takes its state from the service: STREAMING or PLAYING
                     // while playing, PAUSED while paused.
                     if(isSame && isThisCurrent)
                     {
                        if(activity.audioService.isPlaying())
                        {
                           if(activity.audioService.isStreaming())
                           {
                              activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                           }
                           else
                           {
                              activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                           }

                           changed = true;
                        }
                        else if(activity.audioService.isPaused())
                        {
                           activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            }
            else
            {
               // Without a service only file states are reconciled; continue skips entries that
               // need no change, so those leave changed as it is.
               int size = activity.playlist.size();
               for(int i = 0; i < size && !isCancelled(); ++i)
               {
                  AudioItem trackItem = activity.playlist.itemAt(i);
                  String uri;
                  CacheItem cacheItem;
                  if(trackItem != null)
                  {
                     uri = trackItem.uri;
                     if(activity.audioCacheService.isTracked(uri))
                     {
                        cacheItem = activity.audioCacheService.getItem(uri);
                        if(cacheItem.local)
                        {
                           if(keepDownloads && activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.path))).exists())
                           {
                              continue;
                           }

                           activity.audioCacheService.markDownloaded(uri, false);
                        }
                        else
                        {
                           if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                           {
                              continue;
                           }

                           if(keepDownloads && activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.path))).exists())
                           {
                              activity.audioCacheService.markDownloaded(uri, true);
                           }
                           else
                           {
                              activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                           }
                        }

                        changed = true;
                     }
                  }
               }
            }
         }

         // Boxed so that onPostExecute can read it from the Object result.
         return new Boolean(changed);
      }

      @Override
      protected final void onCancelled() {}

      /**
       * Runs on the main thread after the pass; a cancelled task skips the redraw.
       */
      @Override
      protected final void onPostExecute(Object changed)
      {
         Boolean flag = (Boolean)changed;
         if (!isCancelled() && flag.booleanValue() && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
