package com.lorroto.suara.knalpot.motor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Adapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The jobs of a list screen, run through the screen as the app joins it: the real playlist
 * manager, player and cache services, driven by AppHost. A screen's test is a subclass that names
 * the screen class; its arrays and playlist file follow from the class name.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenJobsTest<T extends Activity> {
   private final Class<T> screenClass;
   protected AppHost host;
   protected final List<ActivityController<T>> screens = new ArrayList<>();
   protected String[] titles;
   protected String[] descriptions;
   protected T screen;

   protected ScreenJobsTest(Class<T> screenClass) {
      this.screenClass = screenClass;
   }

   protected int array(String suffix) {
      return this.host.app.getResources().getIdentifier(this.screenClass.getSimpleName() + suffix, "array", this.host.app.getPackageName());
   }

   protected String string(int id, Object... args) {
      return this.host.app.getString(id, args);
   }

   @Before
   public void startHost() {
      this.host = new AppHost();
      this.titles = this.host.app.getResources().getStringArray(this.array("_track_titles"));
      this.descriptions = this.host.app.getResources().getStringArray(this.array("_track_descriptions"));
   }

   @After
   public void close() {
      for(ActivityController<T> controller : this.screens) {
         controller.pause().stop().destroy();
      }
      this.host.close();
   }

   /** Starts the screen with the intent and waits for its rows. */
   protected T start(Intent intent, int rows) {
      ActivityController<T> controller = Robolectric.buildActivity(this.screenClass, intent.setClass(this.host.app, this.screenClass)).setup();
      this.screens.add(controller);
      this.screen = controller.get();
      this.host.runUntil("the rows", () -> AppHost.rows(this.screen).size() == rows);
      return this.screen;
   }

   protected AudioService player() {
      return this.host.service(AudioService.class);
   }

   protected View row(int index) {
      AppHost.rows(this.screen);
      return ((android.view.ViewGroup)this.screen.findViewById(R.id.recycler)).getChildAt(index);
   }

   protected void playRow(int index) {
      this.row(index).performClick();
      this.host.runUntil("playing", () -> this.player().isPlaying());
   }

   /** Long-presses the row and reads its context menu, which stays open. */
   protected List<String> menuEntries(int rowIndex) {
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
      int index = this.menuEntries(rowIndex).indexOf(this.string(titleId));
      assertTrue(this.string(titleId) + " in the menu", index >= 0);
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
         assertEquals(this.titles[i] + " | " + this.descriptions[i] + " | ", rows.get(i));
      }
      assertEquals(this.string(R.string.no_track) + "  0:00 / 0:00  [play]", AppHost.bar(this.screen));
   }

   @Test
   public void tappingARowPlaysIt() {
      this.start(new Intent(), this.titles.length);
      this.playRow(1);
      assertEquals(this.titles[1], this.player().getTrackTitle());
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
      for(int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
         seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, seekBar.getWidth() / 2f, seekBar.getHeight() / 2f, 0));
      }
      this.host.drain();
      assertTrue(seekBar.getProgress() > 0);
      assertEquals(seekBar.getProgress(), this.player().getPosition());
      assertEquals(TimeFormat.format(seekBar.getProgress()), AppHost.text(this.screen.findViewById(R.id.music_controls), R.id.time_current));
      this.menu(R.id.stop);
      assertEquals(AudioService.PlaybackState.Stopped, this.player().getState());
      assertEquals("  0:00 / 1:00  [play]", AppHost.bar(this.screen));
   }

   @Test
   public void theAutoPlayTrackExtraPlaysThatTrack() {
      // The player is paused on another list, as another screen leaves it.
      String[] files = this.host.app.getResources().getStringArray(this.array("_track_files"));
      String[] types = this.host.app.getResources().getStringArray(this.array("_track_types"));
      this.player().setPlaylist(new Playlist.PlaylistBuilder("another screen", "another list").addTracks(files, this.titles, this.descriptions, types).build());
      this.host.app.startService(new Intent(this.player().getPlayAction()).setClass(this.host.app, AudioService.class));
      this.host.runUntil("playing", () -> this.player().isPlaying());
      this.host.app.startService(new Intent(this.player().getPauseAction()).setClass(this.host.app, AudioService.class));
      this.host.drain();

      this.start(new Intent().putExtra("AutoPlayTrack", 2), this.titles.length);
      this.host.runUntil("track 2 playing", () -> this.player().isPlaying() && this.player().getPlaylist().currentIndex() == 2);
      assertEquals(this.screenClass.getName(), this.player().getPlaylist().id);
      assertEquals(this.titles[2] + "  0:00 / 1:00  [pause]", AppHost.bar(this.screen));
   }
}
