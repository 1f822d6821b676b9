/*
 * Tests the per-screen playlist managers and Playlist's play order. The managers are
 * IntentServices: handle calls onHandleIntent on the test thread by reflection, idles the main
 * looper and returns the broadcasts sent since, each as its action's last part plus ":STATUS" when
 * a status extra is present. The playlist a manager works on lives in static fields that tests set
 * and read through the managers' static setters and getters. Actions and broadcasts are named per
 * screen through prefix, while extras share one EXTRA prefix. The last tests drive Playlist
 * directly to check shuffle, advance and previous.
 */
package com.lorroto.suara.knalpot.motor;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "com.lorroto.suara.knalpot.motor.PlaylistManager.extra.";
    /**
     * The five screens whose managers are tested.
     */
    private static final List<String> SCREENS = asList("Audio593967", "Audio594110", "Audio594226", "Audio594229", "Audio594242");
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // For example, "…Audio593967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" with
            // STATUS "NOT_FOUND" is stored as "PLAYLIST_NOT_LOADED:NOT_FOUND"; the greedy pattern
            // strips up to the last "broadcast.".
            received.add(intent.getAction().replaceAll(".*broadcast\\.", "") + (status != null ? ":" + status : ""));
        }
    };

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // Five event names for each of five screens, 25 actions, so one receiver hears every
        // manager.
        for (String name : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR")) {
            for (String screen : SCREENS) {
                filter.addAction(prefix(screen) + "broadcast." + name);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(ctx).registerReceiver(receiver, filter);
    }

    @After
    public void stopListening() {
        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(receiver);
    }

    private static Intent intent(String prefix, String action, String filename) {
        // The action is prefix + "action." + name, with the file name as an extra.
        return new Intent(prefix + "action." + action).putExtra(EXTRA + "FILENAME", filename);
    }

    private static Intent expand(String prefix, String screen, String filename) {
        // Adds the ids of the screen's four arrays (files, titles, descriptions, types), found by
        // name.
        return intent(prefix, "EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", resId(screen + "_track_files"))
                .putExtra(EXTRA + "TITLES_RES_ID", resId(screen + "_track_titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", resId(screen + "_track_descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", resId(screen + "_track_types"));
    }

    private static String prefix(String screen) {
        return "com.lorroto.suara.knalpot.motor." + screen + ".PlaylistManager.";
    }

    private static int resId(String name) {
        Context c = RuntimeEnvironment.getApplication();
        // getIdentifier gives 0 when no array has that name.
        return c.getResources().getIdentifier(name, "array", c.getPackageName());
    }

    /** The screen's manager with the playlist as its current one; each names its setter its own way. */
    private static Service manager(String screen, Playlist current) throws Exception {
        // For Audio594229, "…Audio594229.PlaylistManager." becomes "…Audio594229_PlaylistManager",
        // the manager's class name.
        Class<? extends Service> type = Class.forName(prefix(screen).replace(".PlaylistManager.", "_PlaylistManager")).asSubclass(Service.class);
        for (Method setter : type.getDeclaredMethods()) {
            // Any setter named setCurrentPlaylist or setLoadedPlaylist is called as a static
            // method before the service is created.
            if (setter.getName().matches("set(Current|Loaded)Playlist")) {
                setter.setAccessible(true);
                setter.invoke(null, current);
            }
        }
        return Robolectric.buildService(type).create().get();
    }

    /** Handles the intent as the worker thread would and returns the broadcasts it sent. */
    private List<String> handle(Service manager, Intent intent) throws Exception {
        received.clear();
        // getDeclaredMethod finds only methods the manager's own class declares, so that class
        // must declare onHandleIntent.
        Method handler = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        handler.setAccessible(true);
        handler.invoke(manager, intent);
        // Broadcasts pass through the main looper and arrive only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        // A copy, so the next clear leaves the returned list as it is.
        return new ArrayList<>(received);
    }

    private static Playlist tracks(int count) {
        String[] names = new String[count];
        for (int i = 0; i < count; i++) {
            names[i] = "t" + i;
        }
        // Every array holds "t0".."t{count-1}", so the track at index i has URI "ti".
        return new Playlist.PlaylistBuilder("id", "name").addTracks(names, names, names, names).build();
    }

    @Test
    public void expandSavesThePlaylistAndLoadGivesItBack() throws Exception {
        String prefix = Audio593967_PlaylistManager.getActionPrefix();
        Audio593967_PlaylistManager manager = Robolectric.buildService(Audio593967_PlaylistManager.class).create().get();
        Playlist.Builder template = new Playlist.Builder(ctx);
        template.id = "com.lorroto.suara.knalpot.motor.Audio593967";
        template.description = "tones";
        // The template supplies id and description; expansion fills in the tracks from the
        // resources.
        Audio593967_PlaylistManager.setLoadedPlaylist(template.build());

        // Saving after expanding gives both events, expansion first.
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                handle(manager, expand(prefix, "Audio593967", "a.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)));
        Playlist expanded = Audio593967_PlaylistManager.getLoadedPlaylist();
        assertEquals(3, expanded.size());
        assertEquals("audio/audio593967_1.wav", expanded.uriAt(0));
        assertTrue(expanded.itemAt(0).isAsset());

        // Cleared so the LOAD can only fill it from a.json.
        Audio593967_PlaylistManager.setLoadedPlaylist(null);
        assertEquals(asList("PLAYLIST_LOADED"), handle(manager, intent(prefix, "LOAD", "a.json")));
        Playlist loaded = Audio593967_PlaylistManager.getLoadedPlaylist();
        // The loaded list matches the expanded one, tracks included, and keeps the template's
        // description.
        assertTrue(loaded.isSameAs(expanded) && loaded.containsSameTracks(expanded));
        assertEquals("tones", loaded.description);

        // A track kept in an activity's saved state comes back as the same asset track.
        Parcel parcel = Parcel.obtain();
        loaded.itemAt(1).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem back = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(back.matches(loaded.itemAt(1)) && back.isAsset());
        // Empty items never match, not even each other.
        assertFalse(AudioItem.empty().matches(AudioItem.empty()));
    }

    @Test
    public void saveWritesEveryFieldTheManagersCopy() throws Exception {
        String prefix = Audio593967_PlaylistManager.getActionPrefix();
        Audio593967_PlaylistManager manager = Robolectric.buildService(Audio593967_PlaylistManager.class).create().get();
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("id", "name");
        b.description = "d";
        b.genre = "g";
        b.creator = "c";
        b.artwork = "a";
        b.source = Playlist.PlaylistSource.AUTOMATIC;
        b.options = "o";
        b.settings = "s";
        b.extras = "e";
        b.timesPlayed = 4;
        b.position = 5;
        b.totalTime = 6L;
        b.currentIndex = 1;
        b.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        b.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Track Y is typed "live", and with current index 1 it is the current item after the
        // reload.
        Audio593967_PlaylistManager.setLoadedPlaylist(b.addTracks(new String[] {"x.wav", "http://127.0.0.1/y"},
                new String[] {"X", "Y"}, new String[] {"", ""}, new String[] {"asset", "live"}).build());
        assertEquals(asList("PLAYLIST_SAVED"), handle(manager, intent(prefix, "SAVE", "s.json")));

        // createLoadIntent builds a LOAD intent for the file just saved.
        assertEquals(asList("PLAYLIST_LOADED"), handle(manager, Audio593967_PlaylistManager.createLoadIntent(ctx, "s.json")));
        Playlist p = Audio593967_PlaylistManager.getLoadedPlaylist();
        assertEquals(asList("id", "name", "d", "g", "c", "a", Playlist.PlaylistSource.AUTOMATIC, "o", "s", "e", 4, 5, 6L, 1,
                        Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SHUFFLE),
                asList(p.id, p.name, p.description, p.genre, p.creator, p.artwork, p.source, p.options, p.settings, p.extras,
                        p.timesPlayed, p.position, p.totalTime, p.currentIndex(), p.repeatMode, p.shuffleMode));
        assertEquals("Y", p.currentItem().title);
        assertTrue(p.currentItem().source.isLive());
    }

    @Test
    public void missingOrStaleFileIsNotLoaded() throws Exception {
        String prefix = Audio593967_PlaylistManager.getActionPrefix();
        Audio593967_PlaylistManager manager = Robolectric.buildService(Audio593967_PlaylistManager.class).create().get();
        assertEquals(asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), handle(manager, intent(prefix, "LOAD", "none.json")));

        // The file records its save time in "timestamp" as milliseconds; two days back passes the
        // one-day limit.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
        try (OutputStream out = ctx.openFileOutput("old.json", Context.MODE_PRIVATE)) {
            out.write(("{\"timestamp\":" + twoDaysAgo + ",\"playlist\":{\"id\":\"x\"}}").getBytes("UTF-8"));
        }
        // Without a max age the limit is one day.
        assertEquals(asList("PLAYLIST_NOT_LOADED:STALE"), handle(manager, intent(prefix, "LOAD", "old.json")));
    }

    /** Holds a load at the opening of its file until the test has sent CANCEL. */
    public static class HeldManager extends Audio593967_PlaylistManager {
        /**
         * Counted down once the worker has reached the file open.
         */
        final CountDownLatch opening = new CountDownLatch(1);
        /**
         * Counted down by the test after CANCEL, letting the open go on.
         */
        final CountDownLatch release = new CountDownLatch(1);

        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
            opening.countDown();
            try {
                // The ten-second limit keeps a failing test from hanging.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared.
                Thread.currentThread().interrupt();
            }
            return super.openFileInput(name);
        }
    }

    @Test
    public void cancelStopsARunningLoad() throws Exception {
        String prefix = Audio593967_PlaylistManager.getActionPrefix();
        // A two-track list saved as c.json gives the load a real file.
        new Playlist.PlaylistStore(tracks(2)).save(ctx, "c.json");
        Audio593967_PlaylistManager.setLoadedPlaylist(null);
        HeldManager manager = Robolectric.buildService(HeldManager.class).create().get();
        received.clear();

        // The load runs on its own thread because it blocks in openFileInput until released.
        Thread worker = new Thread(() -> manager.onHandleIntent(intent(prefix, "LOAD", "c.json")));
        worker.start();
        assertTrue(manager.opening.await(10, TimeUnit.SECONDS));
        // CANCEL arrives while the load is held at the open.
        manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        manager.release.countDown();
        worker.join(10000);
        shadowOf(Looper.getMainLooper()).idle();

        // The load reports its cancellation and never publishes a playlist.
        assertEquals(asList("ERROR:CANCELLED_LOADING"), received);
        assertNull(Audio593967_PlaylistManager.getLoadedPlaylist());
    }

    @Test
    public void eachManagerHandsTheExpandedListToThePlayerAndReportsAFailureOnce() throws Exception {
        // The player opens the track, so Robolectric needs media info for it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        try (OutputStream out = ctx.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        for (String screen : SCREENS) {
            // The player waits for track 3 of the screen's list, which only the expansion holds.
            ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
            String extra = "com.lorroto.suara.knalpot.motor.extra.";
            // The PendingIntent targets AudioService, not the manager, so only the manager's
            // expansion can supply the list.
            player.withIntent(new Intent(player.get().getPlayAction()).putExtra(extra + "PLAYLIST_ID", screen).putExtra(extra + "TRACK_INDEX", 2)
                    .putExtra(extra + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(ctx, 1, new Intent(ctx, AudioService.class), PendingIntent.FLAG_IMMUTABLE))).startCommand(0, 1);
            // The template's id matches the PLAYLIST_ID the player waits for.
            Service manager = manager(screen, new Playlist.PlaylistBuilder(screen, "template").build());
            assertEquals(asList("PLAYLIST_EXPANDED"), handle(manager, expand(prefix(screen), screen, "")));
            // Index 2 is the third track, so the player's item is "audio/<screen
            // lowercased>_3.wav".
            assertEquals(screen, "audio/" + screen.toLowerCase() + "_3.wav", player.get().getCurrentItem().uri);
            player.destroy();

            // A file that is not a playlist gives ERROR_LOADING.
            assertEquals(screen, asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), handle(manager, intent(prefix(screen), "LOAD", "bad.json")));
            // A CANCEL sent while no work runs still stops the next expansion.
            manager.onStartCommand(new Intent(prefix(screen) + "action.CANCEL"), 0, 1);
            assertEquals(screen, asList("ERROR:CANCELLED_EXPANDING"), handle(manager, expand(prefix(screen), screen, "")));
        }
    }

    @Test
    public void expandIn594242KeepsTheCurrentTrackAndModes() {
        Audio594242_PlaylistManager manager = Robolectric.buildService(Audio594242_PlaylistManager.class).create().get();
        Playlist template = tracks(3);
        template.setCurrentIndex(1);
        template.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        template.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Audio594242_PlaylistManager.setCurrentPlaylist(template);

        // Called directly since the class is in this package; received is still empty from the new
        // test instance.
        manager.onHandleIntent(expand(Audio594242_PlaylistManager.getActionPrefix(), "Audio594242", ""));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList("PLAYLIST_EXPANDED"), received);
        Playlist p = Audio594242_PlaylistManager.getCurrentPlaylist();
        // Template index 1 maps to the second file, audio594242_2.wav.
        assertEquals("audio/audio594242_2.wav", p.currentItem().uri);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, p.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, p.shuffleMode);
    }

    @Test
    public void shuffleChangesThePlayOrderNotTheListOrder() {
        Playlist p = tracks(5);
        // The current track at shuffle time is index 2.
        p.setCurrentIndex(2);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        Set<Integer> played = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            // Four manual advances visit each other index exactly once.
            assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
            played.add(p.currentIndex());
        }
        assertEquals(Set.of(0, 1, 3, 4), played);
        int last = p.currentIndex();
        // At the end of the play order a completion with repeat OFF stops and keeps the index.
        assertFalse(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(last, p.currentIndex());
        // The play order starts with the track that was current when shuffled.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS the order wraps to its first track, index 2.
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.currentIndex());
        // Previous from the first track wraps to the last one played.
        assertTrue(p.previous());
        assertEquals(last, p.currentIndex());
        for (int i = 0; i < 5; i++) {
            // The list order is unchanged: index i still holds "ti".
            assertEquals("t" + i, p.uriAt(i));
        }
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist p = tracks(3);
        // From a new playlist a manual advance lands on index 0, and previous from there returns
        // false.
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.currentIndex());
        assertFalse(p.previous());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats on completion but a manual advance still moves on.
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.currentIndex());
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, p.currentIndex());
        p.setCurrentIndex(2);
        p.repeatMode = Playlist.RepeatMode.OFF;
        // With OFF a completion at the last index returns false and stays put.
        assertFalse(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.currentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from 2 to 0, and previous from 0 wraps back to 2.
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.currentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.currentIndex());
    }
}
