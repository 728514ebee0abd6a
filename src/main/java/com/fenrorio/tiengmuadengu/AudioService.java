/*
 * Keeps one static playlist, replaced whenever the playlist service reports a load or an
 * expansion. Each PLAY start request picks a track by index in that playlist and plays the
 * intent's data URI. A single MediaPlayer is reused across requests and released when the service
 * is destroyed.
 */
package com.fenrorio.tiengmuadengu;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The playback service. It keeps the playlist that the playlist service last loaded or expanded,
 * and plays a track of it, named by its index, from the local file that PLAY gives as its data.
 */
public class AudioService extends Service {
    static final String ACTION_PLAY = "com.fenrorio.tiengmuadengu.AudioService.action.PLAY";
    static final String EXTRA_TRACK_INDEX = "com.fenrorio.tiengmuadengu.extra.TRACK_INDEX";

    /**
     * volatile so that a playlist set on any thread is seen by onStartCommand on the main thread.
     */
    private static volatile Playlist playlist;

    MediaPlayer mediaPlayer;
    AudioItem nowPlaying;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            // Read once into a local so that the bounds check and the get use the same list, even
            // if the playlist is replaced meanwhile.
            Playlist current = playlist;
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            // A missing or out-of-range index, such as the default -1, is ignored without any
            // message.
            if (current != null && index >= 0 && index < current.tracks.size()) {
                play(intent, current.tracks.get(index));
            }
        }
        // The system does not recreate the service after killing it unless start requests are
        // still pending.
        return START_NOT_STICKY;
    }

    private void play(Intent intent, AudioItem track) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        else {
            // reset returns the reused player to its idle state, which setDataSource requires.
            mediaPlayer.reset();
        }
        try {
            mediaPlayer.setDataSource(this, intent.getData());
            // prepare is synchronous, so it blocks the main thread until the source is ready.
            mediaPlayer.prepare();
            mediaPlayer.start();
            nowPlaying = track;
        } catch (IOException exp) {
            exp.printStackTrace();
            // Cleared on failure so that nowPlaying never names a track that did not start.
            nowPlaying = null;
        }
    }

    @Override
    public void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
