package com.lorroto.suara.knalpot.motor;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The playlist of one screen. Rows and track indexes follow the list order; playing follows the
 * play order, which shuffle changes.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    /** Why the player moves on: the user asked, or the track played to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** The owning activity's class name. */
    public String id;
    public String name;
    public String key;
    public PlaylistSource source;
    public String description;
    public String genre;
    public String creator;
    public String artwork;
    public String options;
    public String settings;
    public String extras;
    public int timesPlayed;
    public int position;
    public long totalTime;
    /** Index in list order of the current track, -1 for none. */
    public int currentIndex = -1;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** Asset folder of the bundled files; empty when the files name their asset path. */
    public String folder = "";

    private final List<AudioItem> items;
    /** List indexes in shuffled play order. */
    private int[] order;

    private Playlist(PlaylistBuilder b) {
        id = b.id;
        name = b.name;
        key = b.key;
        source = b.source;
        description = b.description;
        genre = b.genre;
        creator = b.creator;
        artwork = b.artwork;
        options = b.options;
        settings = b.settings;
        extras = b.extras;
        timesPlayed = b.timesPlayed;
        position = b.position;
        totalTime = b.totalTime;
        currentIndex = b.currentIndex;
        repeatMode = b.repeatMode;
        shuffleMode = b.shuffleMode;
        items = b.items;
    }

    /** True when the screen's arrays hold tracks to build its playlist from. */
    public static boolean hasTracks(Context ctx, int typesArrayId, int filesArrayId) {
        Resources resources = ctx.getResources();
        return resources.getStringArray(typesArrayId).length > 0
                && resources.getStringArray(filesArrayId).length > 0;
    }

    /** Called before a playlist is handed to the service; playlists hold no shared state to set up. */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem itemAt(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String uriAt(int index) {
        AudioItem item = itemAt(index);
        return item != null ? item.uri : null;
    }

    public int currentIndex() {
        return currentIndex;
    }

    public AudioItem currentItem() {
        return itemAt(currentIndex);
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    /** True when the index is that of the current track. */
    public boolean isPlayableAt(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** Index of this very item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same screen's playlist, though perhaps another copy of it. */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isIdenticalTo(Playlist other) {
        return this == other;
    }

    /** The same tracks in the same list order. */
    public boolean containsSameTracks(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Draws a new play order that starts with the current track. */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            indexes.add(i);
        }
        Collections.shuffle(indexes);
        if (isValidIndex(currentIndex)) {
            indexes.remove(Integer.valueOf(currentIndex));
            indexes.add(0, currentIndex);
        }
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (order == null || order.length != items.size()) {
                shuffle();
            }
            return order;
        }
        int[] sequence = new int[items.size()];
        for (int i = 0; i < sequence.length; i++) {
            sequence[i] = i;
        }
        return sequence;
    }

    private static int find(int[] playOrder, int index) {
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. A completed track plays again under ONE_TRACK; the
     * end of the list wraps under ALL_TRACKS and otherwise stays put.
     * @return Whether there is a track to play.
     */
    public boolean advance(AdvanceReason reason) {
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int[] playOrder = playOrder();
        int at = find(playOrder, currentIndex) + 1;
        if (at < playOrder.length) {
            currentIndex = playOrder[at];
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS && playOrder.length > 0) {
            currentIndex = playOrder[0];
            return true;
        }
        return false;
    }

    /**
     * Moves to the previous track in play order; the start wraps to the end under ALL_TRACKS and
     * otherwise stays put. With no current track it goes to the first.
     * @return Whether the current track changed.
     */
    public boolean previous() {
        int[] playOrder = playOrder();
        if (playOrder.length == 0) {
            return false;
        }
        int at = find(playOrder, currentIndex);
        if (at > 0 || at == -1) {
            currentIndex = playOrder[Math.max(at - 1, 0)];
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = playOrder[playOrder.length - 1];
            return true;
        }
        return false;
    }

    /** Builds a playlist on a screen, from its track arrays or empty as a manager's template. */
    public static class Builder extends PlaylistBuilder {
        public Builder(Context ctx) {
            super(null, null);
        }

        public Builder withResources(Context ctx, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources resources = ctx.getResources();
            addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
                    resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
            return this;
        }
    }

    /** Builds a playlist from parallel track arrays; another thread may cancel it. */
    public static class PlaylistBuilder {
        public String id;
        public String name;
        public String key;
        public PlaylistSource source;
        public String description;
        public String genre;
        public String creator;
        public String artwork;
        public String options;
        public String settings;
        public String extras;
        public int timesPlayed;
        public int position;
        public long totalTime;
        public int currentIndex = -1;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistStore.LoadMode state = PlaylistStore.LoadMode.PENDING;

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == PlaylistStore.LoadMode.PENDING) {
                state = PlaylistStore.LoadMode.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Source.fromType(types[i])));
            }
            return this;
        }

        /** @return The playlist, or null once cancelled. */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            state = PlaylistStore.LoadMode.DONE;
            return new Playlist(this);
        }

        public void cancel() {
            state = PlaylistStore.LoadMode.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistStore.LoadMode.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistStore.LoadMode.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistStore.LoadMode.PENDING;
        }
    }

    /**
     * Reads and writes a playlist file, JSON in the app's files dir. Another thread stops a load by
     * setting mode to CANCELLED.
     */
    public static class PlaylistStore {
        public enum LoadMode { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoadMode mode = LoadMode.PENDING;
        /** When the loaded file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject stored;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return mode == LoadMode.CANCELLED;
        }

        public boolean isFailed() {
            return mode == LoadMode.FAILED;
        }

        public boolean isRunning() {
            return mode == LoadMode.RUNNING;
        }

        public boolean isPending() {
            return mode == LoadMode.PENDING;
        }

        private void finish(LoadMode result) {
            if (mode != LoadMode.CANCELLED) {
                mode = result;
            }
        }

        /**
         * Reads the file and its save time; a cancel stops the reading. A file that is not a
         * playlist leaves the store failed.
         * @throws java.io.FileNotFoundException When there is no such file.
         */
        public void load(Context ctx, String filename) throws IOException {
            finish(LoadMode.RUNNING);
            StringBuilder text = new StringBuilder();
            try (Reader in = new InputStreamReader(ctx.openFileInput(filename), StandardCharsets.UTF_8)) {
                char[] buffer = new char[4096];
                for (int n; !isCancelled() && (n = in.read(buffer)) != -1; ) {
                    text.append(buffer, 0, n);
                }
            } catch (IOException e) {
                finish(LoadMode.FAILED);
                throw e;
            }
            try {
                stored = new JSONObject(text.toString());
                timestamp = stored.getLong("timestamp");
                finish(LoadMode.DONE);
            } catch (JSONException e) {
                finish(LoadMode.FAILED);
            }
        }

        /** @return The loaded playlist, or null when nothing was loaded. */
        public Playlist readPlaylist(Context ctx) {
            JSONObject json = stored != null ? stored.optJSONObject("playlist") : null;
            if (json == null) {
                return null;
            }
            PlaylistBuilder b = new PlaylistBuilder(json.optString("id", null), json.optString("name", null));
            b.key = json.optString("key", null);
            b.source = toEnum(PlaylistSource.class, json.optString("source", null), null);
            b.description = json.optString("description", null);
            b.genre = json.optString("genre", null);
            b.creator = json.optString("creator", null);
            b.artwork = json.optString("artwork", null);
            b.options = json.optString("options", null);
            b.settings = json.optString("settings", null);
            b.extras = json.optString("extras", null);
            b.timesPlayed = json.optInt("timesPlayed");
            b.position = json.optInt("position");
            b.totalTime = json.optLong("totalTime");
            b.currentIndex = json.optInt("currentIndex", -1);
            b.repeatMode = toEnum(RepeatMode.class, json.optString("repeatMode", null), RepeatMode.OFF);
            b.shuffleMode = toEnum(ShuffleMode.class, json.optString("shuffleMode", null), ShuffleMode.SEQUENTIAL);
            JSONArray tracks = json.optJSONArray("tracks");
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                JSONObject t = tracks.optJSONObject(i);
                if (t != null) {
                    AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
                            t.optString("description", null),
                            toEnum(AudioItem.Source.class, t.optString("source", null), AudioItem.Source.REMOTE));
                    item.artist = t.optString("artist", null);
                    item.album = t.optString("album", null);
                    item.year = t.optString("year", null);
                    b.items.add(item);
                }
            }
            return b.build();
        }

        private static <E extends Enum<E>> E toEnum(Class<E> type, String name, E fallback) {
            try {
                return name != null ? Enum.valueOf(type, name) : fallback;
            } catch (IllegalArgumentException e) {
                return fallback;
            }
        }

        /** Writes the playlist, stamped with the time now. */
        public void save(Context ctx, String filename) throws IOException {
            finish(LoadMode.RUNNING);
            try (OutputStream out = ctx.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(toJson().toString().getBytes(StandardCharsets.UTF_8));
                finish(LoadMode.DONE);
            } catch (IOException e) {
                finish(LoadMode.FAILED);
                throw e;
            }
        }

        private JSONObject toJson() throws IOException {
            Playlist p = playlist;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : p.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("source", item.source.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                JSONObject json = new JSONObject().put("id", p.id).put("name", p.name).put("key", p.key)
                        .put("source", p.source != null ? p.source.name() : null)
                        .put("description", p.description).put("genre", p.genre).put("creator", p.creator)
                        .put("artwork", p.artwork).put("options", p.options).put("settings", p.settings)
                        .put("extras", p.extras).put("timesPlayed", p.timesPlayed).put("position", p.position)
                        .put("totalTime", p.totalTime).put("currentIndex", p.currentIndex)
                        .put("repeatMode", p.repeatMode.name()).put("shuffleMode", p.shuffleMode.name())
                        .put("tracks", tracks);
                return new JSONObject().put("timestamp", System.currentTimeMillis()).put("playlist", json);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
