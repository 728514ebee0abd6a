package com.fenrorio.tiengmuadengu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: a grid of the playlist's tracks.
 */
public class Audioplayer_1627287580_e107c3dc1f extends AppCompatActivity {
    static final String PLAYLIST_FILE = "playlist.json";

    private final List<AudioItem> tracks = new ArrayList<>();
    private TrackAdapter trackAdapter;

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
                showTracks(Audioplayer_1627287580_e107c3dc1f_PlaylistManager.getLoadedPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);

        RecyclerView trackGrid = (RecyclerView) findViewById(R.id.track_grid);
        trackGrid.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.grid_columns)));
        trackAdapter = new TrackAdapter();
        trackGrid.setAdapter(trackAdapter);
    }

    @Override
    protected void onStart() {
        super.onStart();

        IntentFilter filter = new IntentFilter(Audioplayer_1627287580_e107c3dc1f_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1627287580_e107c3dc1f_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1627287580_e107c3dc1f_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        startService(Audioplayer_1627287580_e107c3dc1f_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onStop();
    }

    private void expandPlaylist() {
        Playlist shell = new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_name));
        shell.artist = getString(R.string.playlist_artist);
        shell.imageUrl = getString(R.string.playlist_image_url);
        shell.album = getString(R.string.playlist_album);
        shell.genre = getString(R.string.playlist_genre);
        Audioplayer_1627287580_e107c3dc1f_PlaylistManager.setLoadedPlaylist(shell);

        Intent intent = new Intent(Audioplayer_1627287580_e107c3dc1f_PlaylistManager.ACTION_EXPAND, null,
            this, Audioplayer_1627287580_e107c3dc1f_PlaylistManager.class);
        intent.putExtra(Audioplayer_1627287580_e107c3dc1f_PlaylistManager.PARAM_FILES_RES_ID, R.array.track_files);
        intent.putExtra(Audioplayer_1627287580_e107c3dc1f_PlaylistManager.PARAM_TITLES_RES_ID, R.array.track_titles);
        intent.putExtra(Audioplayer_1627287580_e107c3dc1f_PlaylistManager.PARAM_DESCRIPTIONS_RES_ID, R.array.track_descriptions);
        intent.putExtra(Audioplayer_1627287580_e107c3dc1f_PlaylistManager.PARAM_TRACK_TYPES_RES_ID, R.array.track_types);
        intent.putExtra(Audioplayer_1627287580_e107c3dc1f_PlaylistManager.PARAM_FILENAME, PLAYLIST_FILE);
        intent.putExtra(Audioplayer_1627287580_e107c3dc1f_PlaylistManager.PARAM_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void showTracks(Playlist playlist) {
        tracks.clear();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
        trackAdapter.notifyDataSetChanged();
    }

    static final class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;

        TrackViewHolder(TextView titleView) {
            super(titleView);
            this.titleView = titleView;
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
            holder.titleView.setText(tracks.get(position).title);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
