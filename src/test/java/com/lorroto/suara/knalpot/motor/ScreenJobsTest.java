/*
 * An abstract Robolectric test base runs the shared jobs of a track-list screen against the app's
 * real services, held by an AppHost that startHost creates before each test and close shuts after
 * it. A subclass passes its screen class, and every name-derived lookup starts from that class's
 * simple name: the track arrays, the activity title string and the saved playlist file. The start
 * method launches a screen, records its controller in screens and sets screen, so the row, menu
 * and click helpers act on the newest screen. Each test builds its input, drives the screen
 * through those helpers and checks rows, the control bar text, player state, toasts or sent
 * intents.
 */
package com.lorroto.suara.knalpot.motor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Adapter;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of a list screen, run through the screen as the app joins it: the real playlist
 * manager, player and cache services, driven by AppHost. A screen's test is a subclass that names
 * the screen class; its arrays and playlist file follow from the class name.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenJobsTest<T extends Activity> {
   /**
    * Its simple name prefixes the resource and file names, and its full name is the playlist id
    * the player must report once the screen owns the list.
    */
   private final Class<T> screenClass;
   /**
    * Rebuilt for each test in startHost, and closed in close after the screens are torn down.
    */
   protected AppHost host;
   /**
    * Every controller started and not yet torn down, oldest first; restart removes the last one
    * and the turn test removes the first.
    */
   protected final List<ActivityController<T>> screens = new ArrayList<>();
   /**
    * Index i of files, titles and descriptions describes the same track; the tests read index 2,
    * so each array needs at least three entries.
    */
   protected String[] files;
   protected String[] titles;
   protected String[] descriptions;
   /**
    * The newest started activity; row, click, menu and sharedText all read it.
    */
   protected T screen;

   protected ScreenJobsTest(Class<T> screenClass) {
      this.screenClass = screenClass;
   }

   /**
    * Looks an array up by name, e.g. class FooActivity with "_track_titles" resolves
    * FooActivity_track_titles; getIdentifier yields 0 when no such array exists.
    */
   protected int array(String suffix) {
      return this.host.app.getResources().getIdentifier(this.screenClass.getSimpleName() + suffix, "array", this.host.app.getPackageName());
   }

   /**
    * Formats through getString, so args fill the string's placeholders, e.g. listening_to with a
    * track title.
    */
   protected String string(int id, Object... args) {
      return this.host.app.getString(id, args);
   }

   @Before
   public void startHost() {
      this.host = new AppHost();
      // The arrays come from the host's app resources, so they can only be read after the host
      // exists.
      this.files = this.host.app.getResources().getStringArray(this.array("_track_files"));
      this.titles = this.host.app.getResources().getStringArray(this.array("_track_titles"));
      this.descriptions = this.host.app.getResources().getStringArray(this.array("_track_descriptions"));
   }

   @After
   public void close() {
      // Screens already removed by restart or the turn test were torn down there, so only those
      // still listed are destroyed here, before the host closes.
      for(ActivityController<T> controller : this.screens) {
         controller.pause().stop().destroy();
      }
      this.host.close();
   }

   /** Starts the screen with the intent and waits for its rows. */
   protected T start(Intent intent, int rows) {
      // setClass changes the caller's intent to target this screen; setup carries the activity
      // through create, start and resume.
      ActivityController<T> controller = Robolectric.buildActivity(this.screenClass, intent.setClass(this.host.app, this.screenClass)).setup();
      // Recorded before the wait so that close still tears the screen down if the rows never
      // arrive.
      this.screens.add(controller);
      this.screen = controller.get();
      // The row count must match exactly, not merely reach it.
      this.host.runUntil("the rows", () -> AppHost.rows(this.screen).size() == rows);
      return this.screen;
   }

   /** Leaves the screen as the user does and starts it again. */
   protected T restart(int rows) {
      // Destroys the newest screen and drains pending work before a fresh intent starts a new one,
      // so no extra such as AutoPlayTrack carries over.
      this.screens.remove(this.screens.size() - 1).pause().stop().destroy();
      this.host.drain();
      return this.start(new Intent(), rows);
   }

   /** Writes the playlist file that the screen's next start loads: a track per uri, titled by it. */
   protected void savePlaylist(String[] types, String... uris) throws IOException {
      // The playlist id is the screen's full class name; the uris fill both the file and title
      // slots and the types fill both the type and description slots, so a row reads e.g.
      // "audio/old.wav | asset | ".
      Playlist playlist = new Playlist.PlaylistBuilder(this.screenClass.getName(), "saved").addTracks(uris, uris, types, types).build();
      // The same name that savedTitles loads and that the screen's next start reads.
      new Playlist.PlaylistStore(playlist).save(this.host.app, this.screenClass.getSimpleName() + "_playlist.json");
   }

   protected String sharedText() {
      // getNextStartedActivity hands each started intent over once, so successive calls see
      // successive shares.
      Intent sent = shadowOf(this.screen).getNextStartedActivity();
      assertEquals(Intent.ACTION_SEND, sent.getAction());
      return sent.getStringExtra(Intent.EXTRA_TEXT);
   }

   protected AudioService player() {
      return this.host.service(AudioService.class);
   }

   protected View row(int index) {
      // Called for its effect on the screen before a child is read; the returned list is not used.
      AppHost.rows(this.screen);
      // getChildAt counts the recycler's present children, so index is a position among the rows
      // laid out.
      return ((android.view.ViewGroup)this.screen.findViewById(R.id.recycler)).getChildAt(index);
   }

   protected void playRow(int index) {
      this.row(index).performClick();
      this.host.runUntil("playing", () -> this.player().isPlaying());
   }

   /** Long-presses the row and reads its context menu, which stays open. */
   protected List<String> menuEntries(int rowIndex) {
      // The long press opens an alert dialog; idling the main looper lets it show before its
      // adapter is read.
      this.row(rowIndex).performLongClick();
      ShadowLooper.idleMainLooper();
      Adapter entries = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter();
      List<String> titles = new ArrayList<>();
      for(int i = 0; i < entries.getCount(); i++) {
         titles.add(entries.getItem(i).toString());
      }
      return titles;
   }

   /** Picks the entry from the row's context menu. */
   protected void contextItem(int rowIndex, int titleId) {
      // indexOf gives -1 when the entry is absent, and the assertion message then names the
      // missing entry.
      int index = this.menuEntries(rowIndex).indexOf(this.string(titleId));
      assertTrue(this.string(titleId) + " in the menu", index >= 0);
      // Clicks the same dialog that menuEntries left open.
      shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
      this.host.drain();
   }

   protected void click(int id) {
      this.screen.findViewById(id).performClick();
      this.host.drain();
   }

   protected void menu(int id) {
      shadowOf(this.screen).clickMenuItem(id);
      this.host.drain();
   }

   @Test
   public void opensWithItsTracks() {
      this.start(new Intent(), this.titles.length);
      assertEquals(this.string(this.host.app.getResources().getIdentifier(this.screenClass.getSimpleName() + "_activity_title", "string", this.host.app.getPackageName())), this.screen.getTitle().toString());
      List<String> rows = AppHost.rows(this.screen);
      for(int i = 0; i < this.titles.length; i++) {
         // A row not playing reads "title | description | " with its third column empty.
         assertEquals(this.titles[i] + " | " + this.descriptions[i] + " | ", rows.get(i));
      }
      // Before anything plays, the bar shows the no_track text, zero times and a play button.
      assertEquals(this.string(R.string.no_track) + "  0:00 / 0:00  [play]", AppHost.bar(this.screen));
   }

   @Test
   public void tappingARowPlaysIt() {
      this.start(new Intent(), this.titles.length);
      this.playRow(1);
      assertEquals(this.titles[1], this.player().getTrackTitle());
      // The playing row gains a "> " prefix and the row_playing text in its third column, while
      // the bar shows a one-minute length and a pause button.
      assertEquals("> " + this.titles[1] + " | " + this.descriptions[1] + " | " + this.string(R.string.row_playing), AppHost.rows(this.screen).get(1));
      assertEquals(this.titles[1] + "  0:00 / 1:00  [pause]", AppHost.bar(this.screen));
   }

   @Test
   public void theControlsActOnThePlayer() {
      this.start(new Intent(), this.titles.length);
      this.playRow(0);
      this.click(R.id.pause);
      assertEquals(AudioService.PlaybackState.Paused, this.player().getState());
      assertEquals(this.titles[0] + "  0:00 / 1:00  [play]", AppHost.bar(this.screen));
      this.click(R.id.play);
      this.host.runUntil("playing", () -> this.player().isPlaying());
      this.click(R.id.next);
      this.host.runUntil("the next track", () -> this.player().isPlaying() && this.titles[1].equals(this.player().getTrackTitle()));
      this.click(R.id.prev);
      this.host.runUntil("the previous track", () -> this.player().isPlaying() && this.titles[0].equals(this.player().getTrackTitle()));
      SeekBar seekBar = (SeekBar)this.screen.findViewById(R.id.seekbar);
      long now = SystemClock.uptimeMillis();
      // A down and an up at the same midpoint act as a tap halfway along the bar.
      for(int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
         seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, seekBar.getWidth() / 2f, seekBar.getHeight() / 2f, 0));
      }
      this.host.drain();
      // The player's position must equal the bar's progress, and time_current shows that progress
      // through TimeFormat.
      assertTrue(seekBar.getProgress() > 0);
      assertEquals(seekBar.getProgress(), this.player().getPosition());
      assertEquals(TimeFormat.format(seekBar.getProgress()), AppHost.text(this.screen.findViewById(R.id.music_controls), R.id.time_current));
      this.menu(R.id.stop);
      assertEquals(AudioService.PlaybackState.Stopped, this.player().getState());
      // Stopping clears the title, so the bar starts with two spaces.
      assertEquals("  0:00 / 1:00  [play]", AppHost.bar(this.screen));
   }

   @Test
   public void theAutoPlayTrackExtraPlaysThatTrack() {
      // The player is paused on another list, as another screen leaves it.
      String[] types = this.host.app.getResources().getStringArray(this.array("_track_types"));
      // Another list under another id is loaded first, so the later checks can show that the
      // screen replaced it.
      this.player().setPlaylist(new Playlist.PlaylistBuilder("another screen", "another list").addTracks(this.files, this.titles, this.descriptions, types).build());
      // Play and pause go to the service as start intents carrying the player's own action
      // strings, as a caller outside this screen would send them.
      this.host.app.startService(new Intent(this.player().getPlayAction()).setClass(this.host.app, AudioService.class));
      this.host.runUntil("playing", () -> this.player().isPlaying());
      this.host.app.startService(new Intent(this.player().getPauseAction()).setClass(this.host.app, AudioService.class));
      this.host.drain();

      // The AutoPlayTrack extra picks index 2 of the screen's own list, which must then play and
      // take over the player's playlist id.
      this.start(new Intent().putExtra("AutoPlayTrack", 2), this.titles.length);
      this.host.runUntil("track 2 playing", () -> this.player().isPlaying() && this.player().getPlaylist().currentIndex() == 2);
      assertEquals(this.screenClass.getName(), this.player().getPlaylist().id);
      assertEquals(this.titles[2] + "  0:00 / 1:00  [pause]", AppHost.bar(this.screen));
   }

   @Test
   public void shuffleAndRepeatChangeTheModesAndKeepThem() {
      this.start(new Intent(), this.titles.length);
      this.click(R.id.indicator_shuffle);
      assertEquals(this.string(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
      assertEquals(Playlist.ShuffleMode.SHUFFLE, this.player().getShuffleMode());
      this.click(R.id.indicator_repeat);
      assertEquals(this.string(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
      assertEquals(Playlist.RepeatMode.ONE_TRACK, this.player().getRepeatMode());
      this.menu(R.id.shuffle_mode_off);
      assertEquals(Playlist.ShuffleMode.SEQUENTIAL, this.player().getShuffleMode());
      // Shuffle is turned back on before repeat-all, so the kept state is shuffle with all tracks
      // repeating.
      this.menu(R.id.shuffle_mode_on);
      this.menu(R.id.repeat_mode_all);
      assertEquals(Playlist.RepeatMode.ALL_TRACKS, this.player().getRepeatMode());

      Playlist before = this.player().getPlaylist();
      this.restart(this.titles.length);
      // The new screen holds a different playlist object, yet both modes survive the restart.
      assertTrue(before != this.player().getPlaylist());
      assertEquals(Playlist.ShuffleMode.SHUFFLE, this.player().getShuffleMode());
      assertEquals(Playlist.RepeatMode.ALL_TRACKS, this.player().getRepeatMode());
   }

   @Test
   public void shareSendsTheText() {
      this.start(new Intent(), this.titles.length);
      this.playRow(1);
      // The options-menu share names the playing track, row 1, while the context-menu share on row
      // 2 names that row's title.
      this.menu(R.id.share);
      assertEquals(this.string(R.string.listening_to, this.titles[1]), this.sharedText());
      this.contextItem(2, R.string.audio_context_menu_share);
      assertEquals(this.string(R.string.listening_to, this.titles[2]), this.sharedText());
   }

   @Test
   public void theSoundEntriesSetTheDefaultSoundsOrSayWhyNot() throws IOException {
      // Row 0 is a local asset and row 1 a live stream; the stream is never fetched, only its type
      // is checked.
      this.savePlaylist(new String[] {"asset", "live"}, this.files[0], "http://127.0.0.1:9/live");
      this.start(new Intent(), 2);
      // Storage permission and a mounted state are set before the entries run so that the three
      // defaults can be written.
      shadowOf(this.host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      int[] entries = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
      int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
      for(int i = 0; i < entries.length; i++) {
         int type = types[i];
         this.contextItem(0, entries[i]);
         // Each pass waits until the system default for that sound type is set.
         this.host.runUntil("the default sound " + type, () -> RingtoneManager.getActualDefaultRingtoneUri(this.host.app, type) != null);
      }

      this.contextItem(1, R.string.audio_context_menu_alarm_sound);
      // A live-stream row refuses with a toast naming the sound kind.
      assertEquals(this.string(R.string.unable_to_set_live_stream, this.string(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
      // With storage removed the entry refuses, then storage is mounted again for the next case.
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
      this.contextItem(0, R.string.audio_context_menu_notification_sound);
      assertEquals(this.string(R.string.unable_to_set_no_external_storage, this.string(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      // The phone service goes while the menu is open.
      int index = this.menuEntries(0).indexOf(this.string(R.string.audio_context_menu_ringtone));
      shadowOf((TelephonyManager)this.host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
      shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
      assertEquals(this.string(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
   }

   @Test
   public void trackInfoShowsTheTitleAndDescription() {
      this.start(new Intent(), this.titles.length);
      this.contextItem(1, R.string.audio_context_menu_track_info);
      this.host.runUntil("the info dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
      View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
      assertEquals(this.titles[1], AppHost.text(info, R.id.title_text));
      assertEquals(this.descriptions[1], AppHost.text(info, R.id.description_text));
      assertTrue(AppHost.text(info, R.id.shoutcast_text).startsWith(this.string(R.string.metadata_status_online)));
   }

   @Test
   public void trackInfoAskedForJustBeforeTheScreenTurnsStillShows() {
      this.start(new Intent(), this.titles.length);
      int index = this.menuEntries(1).indexOf(this.string(R.string.audio_context_menu_track_info));
      shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
      Bundle state = new Bundle();
      this.screens.get(0).saveInstanceState(state);
      // Robolectric keeps shown dialogs out of the saved state; Android saves the spinner there.
      Bundle spinner = new Bundle();
      spinner.putBoolean("android:dialogShowing", true);
      Bundle dialogs = new Bundle();
      dialogs.putIntArray("android:savedDialogIds", new int[] {3});
      dialogs.putBundle("android:dialog_3", spinner);
      state.putBundle("android:savedDialogs", dialogs);
      // The old screen is destroyed before the new one is built from the saved state, as happens
      // when the screen turns.
      this.screens.remove(0).pause().stop().destroy();
      ActivityController<T> turned = Robolectric.buildActivity(this.screenClass, new Intent()).setup(state);
      this.screens.add(turned);
      // The new screen must show the info dialog on its own, with no new menu pick.
      this.host.runUntil("the info dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
      assertEquals(this.titles[1], AppHost.text(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview), R.id.title_text));
   }

   private List<String> savedTitles() throws IOException {
      Playlist.PlaylistStore store = new Playlist.PlaylistStore();
      // Loads the same file that savePlaylist writes and collects the titles in list order.
      store.load(this.host.app, this.screenClass.getSimpleName() + "_playlist.json");
      Playlist saved = store.readPlaylist(this.host.app);
      List<String> titles = new ArrayList<>();
      for(int i = 0; i < saved.size(); i++) {
         titles.add(saved.itemAt(i).title);
      }
      return titles;
   }

   @Test
   public void refreshRebuildsAndSavesThePlaylistWhichTheNextStartLoads() throws IOException {
      // Starts from a one-track saved list, so the refresh must be seen to replace it with the
      // screen's full arrays.
      this.savePlaylist(new String[] {"asset"}, "audio/old.wav");
      this.start(new Intent(), 1);
      assertEquals("audio/old.wav | asset | ", AppHost.rows(this.screen).get(0));
      this.menu(R.id.refresh);
      this.host.runUntil("the rebuilt list", () -> AppHost.rows(this.screen).size() == this.titles.length);
      this.host.runUntil("the saved list", () -> {
         try {
            return this.savedTitles().equals(Arrays.asList(this.titles));
         } catch(IOException e) {
            return false;
         }
      });
      this.restart(this.titles.length);
      // After the restart, row 2 carries the rebuilt title and description, which shows the
      // refreshed file was loaded rather than the old one.
      assertEquals(this.titles[2] + " | " + this.descriptions[2] + " | ", AppHost.rows(this.screen).get(2));
   }

   @Test
   public void downloadAndPlayFetchesARemoteTrackThenPlaysIt() throws IOException {
      byte[] tone = Files.readAllBytes(Paths.get("src/main/assets", this.files[0]));
      // Port 0 lets the system pick a free port, which the uri then reads back.
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/tone.wav", exchange -> {
         exchange.getResponseHeaders().set("Content-Type", "audio/wav");
         // The length is sent up front, so the body is exactly the asset's bytes.
         exchange.sendResponseHeaders(200, tone.length);
         try(OutputStream out = exchange.getResponseBody()) {
            out.write(tone);
         }
      });
      server.start();
      try {
         String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/tone.wav";
         this.savePlaylist(new String[] {"asset", "remote"}, this.files[0], uri);
         this.start(new Intent(), 2);
         this.contextItem(1, R.string.audio_context_menu_download_and_play);
         this.host.runUntil("the download playing", () -> this.player().isPlaying() && uri.equals(this.player().getCurrentItem().uri));
         AudioCacheService cache = this.host.service(AudioCacheService.class);
         // The cached file must equal the served bytes exactly.
         assertArrayEquals(tone, Files.readAllBytes(Paths.get(cache.getFilePath(uri))));
         // Coming back, the screen binds the cache again and marks the track as the player streams it.
         this.screens.get(0).pause().stop().restart().resume();
         this.host.runUntil("the cache marks", () -> cache.getItem(uri).state == CacheItem.CacheState.STREAMING);
         List<Integer> entries = Arrays.asList(R.string.audio_context_menu_delete_download, R.string.audio_context_menu_pause, R.string.audio_context_menu_stop, R.string.audio_context_menu_restart);
         List<String> menu = this.menuEntries(1);
         // Only the last four menu entries are compared, in order: delete download, pause, stop
         // and restart.
         assertEquals(entries.stream().map(id -> this.string(id)).collect(Collectors.toList()), menu.subList(menu.size() - entries.size(), menu.size()));
      } finally {
         // Stopped in finally so that the port is released even when an assertion fails.
         server.stop(0);
      }
   }
}
