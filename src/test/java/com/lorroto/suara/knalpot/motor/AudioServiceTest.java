/*
 * Tests how AudioService plays the bundled Audio593967 playlist when driven by intents and track
 * completions. setUp makes every MediaPlayer report a one-minute track, keeps each player created,
 * listens for STATE_CHANGED broadcasts and gives a new service the playlist. command sends an
 * action through startCommand and idles the main looper so the state broadcast arrives. assertAt
 * then checks that the last broadcast state, the playlist's state and its current index all agree.
 */
package com.lorroto.suara.knalpot.motor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String ACTION = "com.lorroto.suara.knalpot.motor.audio.action.";
    private static final String EXTRA = "com.lorroto.suara.knalpot.motor.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<MediaPlayer> players = new ArrayList<>();
    private final List<String> states = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            states.add(intent.getStringExtra(EXTRA + "STATE"));
        }
    };
    private ServiceController<AudioService> controller;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every source gets a duration of 60000 ms and no preparation delay, since Robolectric's
        // player needs media info for each source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Players are kept in creation order, so complete() reaches the latest one and a test can
        // count how many were opened.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        IntentFilter filter = new IntentFilter("com.lorroto.suara.knalpot.motor.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        playlist = bundled("Audio593967");
        controller.get().setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
    }

    private Playlist bundled(String id) {
        Playlist.Builder builder = new Playlist.Builder(app);
        // The id is set before the resources are read; the tracks are always Audio593967's arrays,
        // so bundled("Other") differs only in its id.
        builder.id = id;
        return builder.withResources(app, R.array.Audio593967_track_files, R.array.Audio593967_track_titles,
                R.array.Audio593967_track_descriptions, R.array.Audio593967_track_types).build();
    }

    private void command(String action, int index) {
        Intent intent = new Intent(ACTION + action);
        // A negative index leaves out the TRACK_INDEX extra.
        if (index >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", index);
        }
        controller.withIntent(intent).startCommand(0, 1);
        // The state broadcast goes through the main looper and arrives only after this idle.
        ShadowLooper.idleMainLooper();
    }

    private void assertAt(AudioService.PlaybackState state, int index) {
        // Fails with an index error if no broadcast arrived at all.
        assertEquals(state.name(), states.get(states.size() - 1));
        assertEquals(state, playlist.playbackState);
        assertEquals(index, playlist.currentIndex());
    }

    private void complete() {
        // Fires the completion listener of the newest player, as if its track had played to the
        // end.
        shadowOf(players.get(players.size() - 1)).invokeCompletionListener();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void intentsDriveThePlayback() {
        command("PLAY", 1);
        assertAt(AudioService.PlaybackState.Playing, 1);
        command("PAUSE", -1);
        assertAt(AudioService.PlaybackState.Paused, 1);
        command("PLAY", 1);
        assertAt(AudioService.PlaybackState.Playing, 1);
        // Playing the paused index again opens no new player.
        assertEquals("resumed, not reopened", 1, players.size());
        command("NEXT", -1);
        assertAt(AudioService.PlaybackState.Playing, 2);
        command("PREV", -1);
        assertAt(AudioService.PlaybackState.Playing, 1);
        command("STOP", -1);
        assertAt(AudioService.PlaybackState.Stopped, 1);
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        command("PLAY", 2);
        // The mode is read at completion, so it can be set after play starts: ONE_TRACK replays
        // index 2, ALL_TRACKS wraps from 2 to 0, OFF stops at 2.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        complete();
        assertAt(AudioService.PlaybackState.Playing, 2);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        complete();
        assertAt(AudioService.PlaybackState.Playing, 0);
        command("PLAY", 2);
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        complete();
        assertAt(AudioService.PlaybackState.Stopped, 2);
    }

    @Test
    public void playForAnotherPlaylistStartsOnceItIsLoaded() {
        Intent load = Audio593967_PlaylistManager.createLoadIntent(app, "Audio593967_playlist.json");
        // The track is asked for in a playlist other than the loaded one, with a pending intent
        // that loads it.
        Intent play = new Intent(ACTION + "PLAY").putExtra(EXTRA + "TRACK_INDEX", 2).putExtra(EXTRA + "PLAYLIST_ID", "Other")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(play).startCommand(0, 1);
        // The service sends the pending intent instead of playing, so its load intent is the next
        // started service.
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        // Nothing plays until the playlist arrives.
        assertNull(controller.get().getCurrentItem());
        playlist = bundled("Other");
        // Once a playlist with the awaited id is loaded, the service takes it and plays the index
        // from the intent.
        AudioService.onPlaylistLoaded(playlist);
        ShadowLooper.idleMainLooper();
        assertSame(playlist, controller.get().getPlaylist());
        assertAt(AudioService.PlaybackState.Playing, 2);
    }
}
