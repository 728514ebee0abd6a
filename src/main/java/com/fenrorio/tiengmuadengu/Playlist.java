/*
 * Holds a playlist's id, name, optional tags and an unmodifiable track list. PlaylistLoader reads
 * a file's whole text into memory with read, and parse then builds a Playlist from it; write
 * serialises the playlist the loader was given. PlaylistExpander gathers tracks from parallel
 * arrays and build makes the Playlist. Both helpers keep volatile started, finished and cancel
 * flags, so another thread can poll whether the work is pending, running or cancelled while it
 * runs.
 */
package com.fenrorio.tiengmuadengu;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist of sound tracks. It is saved in the app's private files as one JSON object.
 */
final class Playlist {
    final String id;
    final String name;
    String artist;
    String imageUrl;
    String album;
    String genre;
    /**
     * An unmodifiable view of the list it wraps; callers cannot add or remove tracks through it.
     */
    final List<AudioItem> tracks;

    Playlist(String id, String name) {
        this(id, name, Collections.<AudioItem>emptyList());
    }

    private Playlist(String id, String name, List<AudioItem> tracks) {
        this.id = id;
        this.name = name;
        // unmodifiableList wraps rather than copies, so each caller here passes a list nobody else
        // keeps: parse builds a fresh one and build copies its own.
        this.tracks = Collections.unmodifiableList(tracks);
    }

    /**
     * Reads a playlist file and parses it, or writes a playlist to one. Setting cancelMode stops a
     * read that is running.
     */
    static final class PlaylistLoader {
        /**
         * Any mode other than NONE counts as cancelled, so SILENT is the only way to stop a read.
         */
        enum CancelMode { NONE, SILENT }

        /**
         * Volatile so a cancel set on another thread is seen by the read loop on its next pass.
         */
        volatile CancelMode cancelMode = CancelMode.NONE;
        /**
         * When the file read was last saved, in milliseconds since the epoch.
         */
        long lastModified;

        private final Playlist playlist;
        /**
         * Together with finished this gives three states: pending before read or write, running
         * between, and done afterwards.
         */
        private volatile boolean started;
        private volatile boolean finished;
        /**
         * Starts empty, so isEmpty is true before any read, and parse on empty text fails as JSON
         * and throws the wrapped IOException.
         */
        private String text = "";

        PlaylistLoader() {
            this(null);
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return cancelMode != CancelMode.NONE;
        }

        boolean isPending() {
            return !started;
        }

        boolean isRunning() {
            return started && !finished;
        }

        boolean isEmpty() {
            return text.isEmpty();
        }

        /**
         * A missing file throws FileNotFoundException.
         */
        void read(Context context, String filename) throws IOException {
            started = true;
            try (InputStream in = context.openFileInput(filename)) {
                // Taken only after the file opened, so a missing file throws before lastModified
                // changes.
                lastModified = context.getFileStreamPath(filename).lastModified();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                // The cancel flag is checked before every read, so a cancel stops the copy at the
                // next 4096-byte boundary. For example, a 10000-byte file takes reads of 4096,
                // 4096 and 1808 bytes, and a fourth read returns -1.
                while (!isCancelled() && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                // Decoding once at the end, instead of per buffer, keeps a multi-byte UTF-8
                // character that straddles two buffers intact; after a cancel, only the bytes read
                // so far are decoded.
                text = out.toString("UTF-8");
            } finally {
                // Set in finally, so a read that throws still leaves isRunning false.
                finished = true;
            }
        }

        /**
         * The keys id, name and tracks, and the four strings of each track, are required: a
         * missing one raises JSONException, which is rethrown as an IOException.
         */
        Playlist parse(Context context) throws IOException {
            try {
                JSONObject json = new JSONObject(text);
                List<AudioItem> tracks = new ArrayList<>();
                JSONArray array = json.getJSONArray("tracks");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject track = array.getJSONObject(i);
                    tracks.add(new AudioItem(track.getString("file"), track.getString("title"),
                        track.getString("description"), track.getString("trackType")));
                }
                Playlist parsed = new Playlist(json.getString("id"), json.getString("name"), tracks);
                // A tag key missing from the file leaves the tag null.
                parsed.artist = json.optString("artist", null);
                parsed.imageUrl = json.optString("imageUrl", null);
                parsed.album = json.optString("album", null);
                parsed.genre = json.optString("genre", null);
                return parsed;
            } catch (JSONException exp) {
                throw new IOException("Not a playlist file", exp);
            }
        }

        /**
         * Writes the playlist passed to the constructor. put with a null value stores no key, so
         * null tags are left out of the file and parse maps the absent keys back to null.
         */
        void write(Context context, String filename) throws IOException {
            started = true;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject()
                        .put("file", item.file)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("trackType", item.trackType));
                }
                JSONObject json = new JSONObject()
                    .put("id", playlist.id)
                    .put("name", playlist.name)
                    .put("artist", playlist.artist)
                    .put("imageUrl", playlist.imageUrl)
                    .put("album", playlist.album)
                    .put("genre", playlist.genre)
                    .put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier contents of the file rather than appending to
                // them.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
            } catch (JSONException exp) {
                // Wrapping keeps IOException the only checked exception callers of read, parse and
                // write must handle.
                throw new IOException("Unable to write the playlist", exp);
            } finally {
                finished = true;
            }
        }
    }

    /**
     * Builds a playlist from the four track arrays, one track per index. A cancel makes build()
     * return null.
     */
    static final class PlaylistExpander {
        /**
         * Copied into the playlist by build; set them before calling build.
         */
        String artist;
        String imageUrl;
        String album;
        String genre;

        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile boolean cancelled;
        private volatile boolean started;
        private volatile boolean finished;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * The arrays are read in parallel by index up to files.length, so the other three must be
         * at least that long. Repeated calls append, the cancel flag is checked before each track,
         * and returning this allows chaining into build.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * Copies the gathered tracks, so a later addTracks call cannot change a playlist already
         * built. finished is set even when the expander is cancelled and null is returned.
         */
        Playlist build() {
            Playlist playlist = null;
            if (!cancelled) {
                playlist = new Playlist(id, name, new ArrayList<>(tracks));
                playlist.artist = artist;
                playlist.imageUrl = imageUrl;
                playlist.album = album;
                playlist.genre = genre;
            }
            finished = true;
            return playlist;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isPending() {
            return !started;
        }

        boolean isRunning() {
            return started && !finished;
        }
    }
}
