/*
 * Shows the tracks in two columns and wires each row to playing, reading track info, or
 * downloading. At start it registers for the playlist manager's broadcasts and then asks the
 * manager to load the saved file. A NOT_LOADED answer sets up a fresh playlist to expand, while
 * LOADED or EXPANDED copies the manager's current playlist into the list. Track info uses two
 * managed dialogs: 3 is shown while the info is read, and 2 shows the result.
 */
package com.vellalia.animalsounds;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: the playlist's tracks in a grid. A tap on a track plays it; its info button
 * shows its track info, and its save button downloads it into the audio cache. The playlist is
 * loaded from its file, or, when that is not loaded, expanded from the string arrays and saved.
 */
public class AudioplayerActivity extends Activity {

    /** The file that the playlist is saved in. */
    static final String PLAYLIST_FILE = "playlist.json";

    // What dialog 2 shows of a track.
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    String infoDescription;
    String itemType;

    /** Set when dialog 2 is filled and shown; cleared when it is dismissed. */
    boolean showTrackInfo;

    /** The message of the latest download that failed or could not start. */
    String lastErrorMessage;

    /**
     * Built by updateInfoText from the info fields; it is read only when onCreateDialog builds
     * dialog 2.
     */
    private String infoText = "";
    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();
    /**
     * Created in onCreate and closed in onDestroy. play, showInfo and download use it to find a
     * track's cached file or to start a download.
     */
    private DownloadManager downloadManager;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other registered action, LOADED or EXPANDED, replaces the whole track list with
            // the manager's current playlist.
            if (AudioplayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else {
                tracks.clear();
                tracks.addAll(AudioplayerPlaylistManager.getCurrentPlaylist().tracks);
                adapter.notifyDataSetChanged();
            }
        }
    };

    /** Hands a download's result to the screen. */
    static void showTrackSaved(AudioplayerActivity activity, AudioItem item, TrackDetails details) {
        Toast.makeText(activity, activity.getString(R.string.track_saved, item.title, details.path),
                Toast.LENGTH_SHORT).show();
    }

    /** Writes the track info fields into the text of dialog 2. */
    static void updateInfoText(AudioplayerActivity activity) {
        // Fields cleared by clearTrackInfo come out as empty strings. The title is not part of
        // this text; it becomes the dialog's title.
        activity.infoText = activity.getString(R.string.track_info, activity.infoArtist,
                activity.infoAlbum, activity.infoGenre, activity.infoComment, activity.infoPath,
                activity.infoDescription, activity.itemType);
    }

    /** Clears the track info fields, so that nothing of an earlier track is left. */
    static void clearTrackInfo(AudioplayerActivity activity) {
        activity.infoTitle = "";
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoPath = "";
        activity.infoDescription = "";
        activity.itemType = "";
        activity.infoText = "";
    }

    /** Drops dialog 2, so that showing it again builds it from the fields. */
    static void removeInfoDialog(AudioplayerActivity activity) {
        // A managed dialog is built once and then reused, so without this call dialog 2 would keep
        // the title and text of the first track shown.
        activity.removeDialog(2);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        final RecyclerView trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        trackList.setAdapter(adapter);
        downloadManager = new DownloadManager(this);

        final IntentFilter filter = new IntentFilter();
        filter.addAction(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load is started, so an answer that arrives quickly
        // is not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(AudioplayerPlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        downloadManager.close();
        super.onDestroy();
    }

    /** Sets the raw playlist and asks for it to be expanded from the arrays and saved. */
    private void expandPlaylist() {
        // The playlist is set before the EXPAND request is started, because the request carries no
        // playlist and the expansion works on the stored one.
        AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist("animal_sounds", getString(R.string.app_name)));
        // The expanded playlist is saved under PLAYLIST_FILE, the same name that onCreate loads,
        // so a later start can load it instead of expanding it again.
        startService(new Intent(AudioplayerPlaylistManager.getActionPrefix() + "action.EXPAND", null,
                this, AudioplayerPlaylistManager.class)
                .putExtra(AudioplayerPlaylistManager.EXTRA_FILES_RES_ID, R.array.sound_files)
                .putExtra(AudioplayerPlaylistManager.EXTRA_TITLES_RES_ID, R.array.sound_titles)
                .putExtra(AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.sound_descriptions)
                .putExtra(AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.sound_track_types)
                .putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE)
                .putExtra(AudioplayerPlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
    }

    private String trackUri(AudioItem item) {
        // The uri is base_url with the path appended directly. The same string is the key in the
        // download cache, so play, showInfo and download all look up the same entry.
        return getString(R.string.base_url) + item.path;
    }

    void play(AudioItem item) {
        final String uri = trackUri(item);
        // A null cached file makes AudioService stream the track from the uri.
        AudioService.play(this, uri, downloadManager.getCachedFile(uri));
    }

    /** Shows dialog 3 while the track's info is read, then what was read. */
    void showInfo(AudioItem item) {
        showDialog(3);
        final String uri = trackUri(item);
        final String file = downloadManager.getCachedFile(uri);
        // Like play, this reads the cached file when there is one and the remote uri otherwise.
        new TrackInfoReader((file != null) ? file : uri, new AudioplayerActivity$17(this, item),
                new AudioplayerActivity$18(this, item), new AudioplayerActivity$19(this)).start();
    }

    void download(AudioItem item) {
        downloadManager.download(trackUri(item), new AudioplayerActivity$16(this, item));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Any id other than 3 builds the info dialog from infoTitle and infoText as they are at
        // that moment.
        if (id == 3) {
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        final Dialog info = new AlertDialog.Builder(this)
                .setTitle(infoTitle)
                .setMessage(infoText)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        // Dismissing the dialog clears showTrackInfo, so the flag is set only while dialog 2 is
        // shown.
        info.setOnDismissListener(dialog -> showTrackInfo = false);
        return info;
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(getLayoutInflater().inflate(R.layout.track_item, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            // The listeners are set again on every bind, so a recycled holder always acts on the
            // item now at its position.
            final AudioItem item = tracks.get(position);
            holder.title.setText(item.title);
            holder.itemView.setOnClickListener(view -> play(item));
            holder.info.setOnClickListener(view -> showInfo(item));
            holder.save.setOnClickListener(view -> download(item));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    private static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final View info;
        final View save;

        /**
         * The three views are looked up once per holder, not on every bind.
         */
        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_title);
            info = view.findViewById(R.id.info_button);
            save = view.findViewById(R.id.save_button);
        }
    }
}
