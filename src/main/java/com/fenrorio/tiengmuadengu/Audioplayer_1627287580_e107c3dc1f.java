/*
 * Drives the player screen. onStart registers for playlist broadcasts, asks the playlist service
 * to load PLAYLIST_FILE, and binds the cache service. A NOT_LOADED reply makes the screen expand
 * the playlist from string and array resources, and any other reply shows the service's loaded
 * playlist in the grid. A tap sends the track through LoadResultRequest to onLoadResult, which
 * hands a file to AudioService. A long press reads tags on a background task while a timer stands
 * by as a fallback. The info fields, infoText and infoDialogPending are state that the helper
 * objects given this screen use to fill dialog 2.
 */
package com.fenrorio.tiengmuadengu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: a grid of the playlist's tracks. A tap plays a track; a long press shows its
 * info (dialog 2) after a loading dialog (dialog 3).
 */
@SuppressWarnings("deprecation")
public class Audioplayer_1627287580_e107c3dc1f extends AppCompatActivity {
    /**
     * The same name is used for loading and as the expand request's save target, so an expanded
     * playlist is saved where the next load looks.
     */
    static final String PLAYLIST_FILE = "playlist.json";
    /**
     * Selected again each time the cache service connects.
     */
    static final String CACHE_FILE = "audio.cache";
    /**
     * How long the tags may take to read before the info dialog shows without them.
     */
    static final long INFO_TIMEOUT_MILLIS = 4000;

    /**
     * onLoadResult sends a track's position in this list as the index that AudioService looks up
     * in its own playlist, so both lists must hold the tracks in the same order.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private TrackAdapter trackAdapter;
    private TextView nowPlayingView;
    /**
     * Created with the activity on the main thread, so posted runnables and the fallback timer run
     * there.
     */
    private final Handler handler = new Handler();

    /**
     * Null until the service connects and again after onStop. play and showTrackInfo pass it on as
     * it is.
     */
    private AudioCacheApi audioCache;
    private AudioItem playingItem;
    /**
     * Shown once as a toast and then cleared by onLoadResult when a result gives nothing to play.
     */
    String lastErrorMessage;

    // The track info dialog's text, and whether dialog 2 has yet to show it
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    /**
     * Starts empty so that dialog 2 can be built before prepareInfoDialog has run.
     */
    private String infoText = "";
    boolean infoDialogPending;
    /**
     * The only pending fallback timer. cancelInfoTimeout removes it and clears the field.
     */
    private Runnable infoTimeout;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            @SuppressWarnings("unchecked")
            ServiceBinder<AudioCacheApi> binder = (ServiceBinder<AudioCacheApi>) service;
            audioCache = binder.getService();
            // Runs on every connect, including a reconnect after the service's process restarts,
            // so the right cache is always selected.
            audioCache.selectCache(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called only when the service's process dies. The binding remains, so
            // onServiceConnected can follow.
            audioCache = null;
        }
    };

    /**
     * A playlist file that is missing or stale is expanded again from the track arrays and saved.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Audioplayer_1627287580_e107c3dc1f_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            }
            else {
                // Both LOADED and EXPANDED show whatever playlist the manager currently holds. A
                // null playlist empties the grid.
                showTracks(Audioplayer_1627287580_e107c3dc1f_PlaylistManager.getLoadedPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        nowPlayingView = findViewById(R.id.now_playing);

        RecyclerView trackGrid = findViewById(R.id.track_grid);
        // The column count comes from an integer resource, so it can vary with the device
        // configuration.
        trackGrid.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.grid_columns)));
        trackAdapter = new TrackAdapter();
        trackGrid.setAdapter(trackAdapter);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The receiver is registered before the load is started so that the reply is not missed.
        IntentFilter filter = new IntentFilter(Audioplayer_1627287580_e107c3dc1f_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1627287580_e107c3dc1f_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1627287580_e107c3dc1f_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // A load starts on every onStart, so returning to the screen reads the playlist file
        // again.
        startService(Audioplayer_1627287580_e107c3dc1f_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        // BIND_AUTO_CREATE creates the cache service if it is not running.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // Unbinding does not call onServiceDisconnected, so audioCache is cleared by hand.
        unbindService(cacheConnection);
        audioCache = null;
        // Otherwise a pending fallback would fire after the screen has stopped.
        cancelInfoTimeout();
        super.onStop();
    }

    private void play(AudioItem item) {
        // Builds a fresh request and callback for each tap, even while audioCache is still null.
        new LoadResultRequest(this, audioCache, item, new ItemLoadCallback(this, item)).start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audioplayer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * With a file, AudioService plays it, unless it had to be downloaded and the settings say not
     * to play such a track; with none, the screen shows why.
     */
    void onLoadResult(AudioItem item, LoadResult result) {
        // The preference is read for each result, so a settings change applies to the next track.
        // It defaults to true when never set.
        boolean autoplay = PreferenceManager.getDefaultSharedPreferences(this)
            .getBoolean(getString(R.string.pref_autoplay_downloaded), true);
        // For example, a track that had to be downloaded, with autoplay off, has a file but is not
        // played. It falls to the else branch, which shows lastErrorMessage only if one is set.
        if (result.file != null && (autoplay || !result.downloaded)) {
            // The file URI travels as the intent's data, which AudioService passes to MediaPlayer.
            Intent intent = new Intent(AudioService.ACTION_PLAY, result.file, this, AudioService.class);
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, tracks.indexOf(item));
            startService(intent);
            // The title is shown as soon as the start request is sent, before AudioService has
            // prepared the file.
            playingItem = item;
            updateViews();
        }
        else if (lastErrorMessage != null) {
            Toast.makeText(this, lastErrorMessage, Toast.LENGTH_LONG).show();
            lastErrorMessage = null;
        }
    }

    void updateViews() {
        nowPlayingView.setText(playingItem != null ? getString(R.string.now_playing, playingItem.title) : "");
    }

    /**
     * The tags are read in the background from the track's local file; a remote track that is not
     * cached yet has none. Each request gets an info dialog of its own.
     */
    private void showTrackInfo(AudioItem item) {
        // removeDialog drops the cached dialog 2, so the next showDialog(2) builds a new one from
        // onCreateDialog.
        removeDialog(2);
        showDialog(3);
        // A null result means there is no local file to read tags from.
        Uri file = LoadResultRequest.localFile(this, audioCache, item);
        if (file == null) {
            // Posted rather than run here, so the notice runs after this method returns.
            handler.post(new TrackInfoErrorNotice(this));
            return;
        }
        // An earlier timer is cancelled first so that only the newest request's fallback can fire.
        // For example, two quick long presses leave one timer, due 4000 ms after the second.
        cancelInfoTimeout();
        infoTimeout = new TrackInfoFallback(this, item);
        handler.postDelayed(infoTimeout, INFO_TIMEOUT_MILLIS);
        // execute runs tasks one at a time on AsyncTask's shared background thread.
        new TrackInfoTask(this, file, new TrackInfoReceiver(this, item)).execute();
    }

    void cancelInfoTimeout() {
        if (infoTimeout != null) {
            handler.removeCallbacks(infoTimeout);
            infoTimeout = null;
        }
    }

    void prepareInfoDialog() {
        // Passes the six fields to the track_info_text format in this order.
        infoText = getString(R.string.track_info_text, infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog builds each id once and then reuses it. Dialog 2 takes infoText as it is at
        // creation, and later text reaches it through onPrepareDialog.
        if (id == 2) {
            return new AlertDialog.Builder(this)
                .setTitle(R.string.track_info)
                .setMessage(infoText)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs before every showing. The flag makes a reused dialog 2 take the newest infoText
        // once and then keep it.
        if (id == 2 && infoDialogPending) {
            ((AlertDialog) dialog).setMessage(infoText);
            infoDialogPending = false;
        }
    }

    /**
     * Reads the tags; a file that can't be read gives TrackInfoErrorNotice instead of the callback.
     */
    private static final class TrackInfoTask extends AsyncTask<Void, Void, TrackInfo> {
        private final Audioplayer_1627287580_e107c3dc1f screen;
        private final Uri file;
        private final TrackInfoCallback callback;
        /**
         * Written on the background thread and read in onPostExecute. AsyncTask makes the write
         * visible to the main thread.
         */
        private boolean failed;

        TrackInfoTask(Audioplayer_1627287580_e107c3dc1f screen, Uri file, TrackInfoCallback callback) {
            this.screen = screen;
            this.file = file;
            this.callback = callback;
        }

        @Override
        protected TrackInfo doInBackground(Void... params) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(screen, file);
                String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                // A file with none of these three tags gives null, which goes to the callback
                // rather than to the error notice.
                if (artist == null && album == null && genre == null) {
                    return null;
                }
                // Missing tags become empty strings. For example, a file with only an artist gives
                // that artist with an empty album and genre.
                return new TrackInfo(tag(artist), tag(album), tag(genre));
            } catch (RuntimeException exp) {
                failed = true;
                return null;
            } finally {
                try {
                    retriever.release();
                } catch (Exception exp) {
                    // nothing was opened
                }
            }
        }

        private static String tag(String value) {
            return value != null ? value : "";
        }

        @Override
        protected void onPostExecute(TrackInfo info) {
            if (failed) {
                // The fallback timer is cancelled so the error notice is the only result of this
                // request.
                screen.cancelInfoTimeout();
                new TrackInfoErrorNotice(screen).run();
            }
            else {
                callback.onTrackInfo(info);
            }
        }
    }

    private void expandPlaylist() {
        // The shell carries only the playlist's metadata from string resources. It is published to
        // the manager before the expand request starts.
        Playlist shell = new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_name));
        shell.artist = getString(R.string.playlist_artist);
        shell.imageUrl = getString(R.string.playlist_image_url);
        shell.album = getString(R.string.playlist_album);
        shell.genre = getString(R.string.playlist_genre);
        Audioplayer_1627287580_e107c3dc1f_PlaylistManager.setLoadedPlaylist(shell);

        Intent intent = new Intent(Audioplayer_1627287580_e107c3dc1f_PlaylistManager.ACTION_EXPAND, null,
            this, Audioplayer_1627287580_e107c3dc1f_PlaylistManager.class);
        // Each array is passed by resource id, and the manager reads them itself.
        intent.putExtra(Audioplayer_1627287580_e107c3dc1f_PlaylistManager.PARAM_FILES_RES_ID, R.array.track_files);
        intent.putExtra(Audioplayer_1627287580_e107c3dc1f_PlaylistManager.PARAM_TITLES_RES_ID, R.array.track_titles);
        intent.putExtra(Audioplayer_1627287580_e107c3dc1f_PlaylistManager.PARAM_DESCRIPTIONS_RES_ID, R.array.track_descriptions);
        intent.putExtra(Audioplayer_1627287580_e107c3dc1f_PlaylistManager.PARAM_TRACK_TYPES_RES_ID, R.array.track_types);
        intent.putExtra(Audioplayer_1627287580_e107c3dc1f_PlaylistManager.PARAM_FILENAME, PLAYLIST_FILE);
        // Asks the manager to save the expanded playlist to PLAYLIST_FILE, so the next load finds
        // it.
        intent.putExtra(Audioplayer_1627287580_e107c3dc1f_PlaylistManager.PARAM_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void showTracks(Playlist playlist) {
        tracks.clear();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
        // Redraws every cell, because the whole list may have changed.
        trackAdapter.notifyDataSetChanged();
    }

    final class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        final TextView titleView;

        TrackViewHolder(TextView titleView) {
            super(titleView);
            this.titleView = titleView;
            titleView.setOnClickListener(this);
            titleView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The holder's current adapter position picks the track, so the tap follows the item
            // even after the list changes.
            play(tracks.get(getAdapterPosition()));
        }

        @Override
        public boolean onLongClick(View view) {
            showTrackInfo(tracks.get(getAdapterPosition()));
            // Returning true consumes the long press, so no tap follows it.
            return true;
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackViewHolder> {
        @Override
        public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackViewHolder((TextView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.track_item, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackViewHolder holder, int position) {
            // Only the title is shown in a cell.
            holder.titleView.setText(tracks.get(position).title);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
