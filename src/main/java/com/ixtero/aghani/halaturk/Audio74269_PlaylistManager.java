/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: LOAD reads a saved
 * JSON playlist, EXPAND appends tracks built from four string-array resources, and SAVE writes the
 * parked playlist. The playlist, the status and the running flag are static volatile fields, so
 * screens on the main thread can poll them while a job runs. Callers must park a playlist with
 * setPlaylist before EXPAND or SAVE, since both work on that field. Each job sets a busy status
 * first and a final status before its broadcast, so a receiver that checks the status sees the
 * outcome.
 */
package com.ixtero.aghani.halaturk;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Loads, expands and saves Audio74269's playlist. The playlist to work on is parked with
 * setPlaylist before an action starts, and the result is parked for getPlaylist before the
 * broadcast that tells of it. A saved playlist is a JSON file in the app's files.
 */
public class Audio74269_PlaylistManager extends IntentService {
    /**
     * True from onCreate to onDestroy, so it stays set across every queued job the one service
     * instance handles.
     */
    private static volatile boolean running;
    /**
     * Starts at NONE, and each action writes a busy value and then one final value, either a
     * success or an error.
     */
    private static volatile PlaylistStatus status = PlaylistStatus.NONE;
    private static volatile Playlist playlist;

    public Audio74269_PlaylistManager() {
        super("Audio74269_PlaylistManager");
    }

    public static boolean isRunning(Context context) {
        return running;
    }

    /**
     * Only the three in-progress values count, so this turns false as soon as a job ends, whether
     * it succeeded or failed.
     */
    public static boolean isBusy(Context context) {
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING ||
                status == PlaylistStatus.SAVING;
    }

    public static boolean isSaving(Context context) {
        return status == PlaylistStatus.SAVING;
    }

    public static PlaylistStatus getStatus(Context context) {
        return status;
    }

    public static void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
    }

    public static Playlist getPlaylist() {
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent, or one with no action, is dropped without any status change or broadcast.
        final String action = intent != null ? intent.getAction() : null;
        if (action == null) return;
        // Every action resolves the same FILENAME extra inside the app's files folder.
        final File file = new File(getFilesDir(),
                intent.getStringExtra("com.ixtero.aghani.halaturk.PlaylistManager.extra.FILENAME"));
        if (action.equals("com.ixtero.aghani.halaturk.Audio74269.PlaylistManager.action.LOAD")) {
            // A maximum age of 0 takes the saved playlist however old it is.
            final long maxAge = intent.getLongExtra(
                    "com.ixtero.aghani.halaturk.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
            status = PlaylistStatus.LOADING;
            try {
                // && binds tighter than ||, so a missing file always fails; otherwise, with a
                // maximum age of 3600000 and a file written 7200000 ms ago, the age exceeds the
                // limit and nothing is read.
                if (!file.exists() ||
                        maxAge > 0 && System.currentTimeMillis() - file.lastModified() > maxAge) {
                    status = PlaylistStatus.NOT_LOADED;
                    broadcast("com.ixtero.aghani.halaturk.Audio74269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                } else {
                    // A successful read replaces whatever playlist was parked before.
                    playlist = read(file);
                    status = PlaylistStatus.LOADED;
                    broadcast("com.ixtero.aghani.halaturk.Audio74269.PlaylistManager.broadcast.PLAYLIST_LOADED");
                }
            } catch (IOException | JSONException | IllegalArgumentException e) {
                // An unreadable file counts as none: the screen expands a new playlist
                status = PlaylistStatus.NOT_LOADED;
                broadcast("com.ixtero.aghani.halaturk.Audio74269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            }
        } else if (action.equals("com.ixtero.aghani.halaturk.Audio74269.PlaylistManager.action.EXPAND")) {
            status = PlaylistStatus.EXPANDING;
            try {
                // Tracks are appended to the parked playlist without clearing it first.
                expand(intent);
                if (intent.getBooleanExtra(
                        "com.ixtero.aghani.halaturk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                    // The write happens before EXPANDED is set, so a failed write turns the whole
                    // job into ERROR_EXPANDING even though the tracks were already added.
                    write(file);
                }
                status = PlaylistStatus.EXPANDED;
                broadcast("com.ixtero.aghani.halaturk.Audio74269.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            } catch (IOException | JSONException | RuntimeException e) {
                // The RuntimeException branch covers a missing parked playlist, a missing resource
                // id (the default 0 makes getStringArray throw), track arrays shorter than the
                // file array, and an unknown track type.
                status = PlaylistStatus.ERROR_EXPANDING;
                // The status must be set first because broadcastError copies its name into the
                // broadcast.
                broadcastError();
            }
        } else if (action.equals("com.ixtero.aghani.halaturk.Audio74269.PlaylistManager.action.SAVE")) {
            status = PlaylistStatus.SAVING;
            try {
                write(file);
                status = PlaylistStatus.SAVED;
                broadcast("com.ixtero.aghani.halaturk.Audio74269.PlaylistManager.broadcast.PLAYLIST_SAVED");
            } catch (IOException | JSONException | RuntimeException e) {
                status = PlaylistStatus.ERROR_SAVING;
                broadcastError();
            }
        }
    }

    /**
     * Fills the parked playlist from the four track arrays, one item per file.
     */
    private void expand(final Intent intent) {
        final Resources res = getResources();
        // Index i in each of the four arrays describes the same track.
        final String[] files = res.getStringArray(intent.getIntExtra(
                "com.ixtero.aghani.halaturk.PlaylistManager.extra.FILES_RES_ID", 0));
        final String[] titles = res.getStringArray(intent.getIntExtra(
                "com.ixtero.aghani.halaturk.PlaylistManager.extra.TITLES_RES_ID", 0));
        final String[] descriptions = res.getStringArray(intent.getIntExtra(
                "com.ixtero.aghani.halaturk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0));
        final String[] types = res.getStringArray(intent.getIntExtra(
                "com.ixtero.aghani.halaturk.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0));
        // The file array sets the count: 5 files and 4 titles fail at i = 4, while extra titles,
        // descriptions or types are ignored.
        for (int i = 0; i < files.length; i++) {
            // The description becomes the subtitle, and album, author and narrator stay null; the
            // type is upper-cased so that a lower-case entry matches an AudioSource constant's
            // name.
            playlist.add(new AudioItem(files[i], titles[i], descriptions[i], null, null, null,
                    AudioSource.valueOf(types[i].toUpperCase())));
        }
    }

    private void write(final File file) throws IOException, JSONException {
        // The volatile field is read once, so a setPlaylist call during the write can't mix two
        // playlists in one file.
        final Playlist saved = playlist;
        final JSONObject json = new JSONObject();
        // JSONObject.put with a null value stores no key, and read's optString fallback of null
        // turns the missing key back into null.
        json.put("source", saved.getSource());
        json.put("ownerClass", saved.getOwnerClass());
        json.put("playlistMode", saved.getPlaylistMode().name());
        json.put("repeatMode", saved.getRepeatMode().name());
        json.put("currentIndex", saved.getCurrentIndex());
        final JSONArray items = new JSONArray();
        for (int i = 0; i < saved.size(); i++) {
            final AudioItem item = saved.getItem(i);
            items.put(new JSONObject()
                    .put("uri", item.getUri())
                    .put("title", item.getTitle())
                    .put("subtitle", item.getSubtitle())
                    .put("album", item.getAlbum())
                    .put("author", item.getAuthor())
                    .put("narrator", item.getNarrator())
                    .put("source", item.getSource().name()));
        }
        json.put("items", items);
        // The play order is stored as a plain array of item indexes beside the items.
        json.put("order", new JSONArray(saved.getOrder()));
        // FileOutputStream truncates an existing file, so each save fully replaces the previous
        // one.
        final FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    private static Playlist read(final File file) throws IOException, JSONException {
        // The buffer is sized to the whole file, and the loop keeps reading because one read call
        // may return fewer bytes than asked.
        final byte[] data = new byte[(int) file.length()];
        final FileInputStream in = new FileInputStream(file);
        try {
            int read = 0;
            while (read < data.length) {
                final int n = in.read(data, read, data.length - read);
                // A negative count means the file ended before the size it reported, e.g. because
                // it shrank while being read.
                if (n < 0) throw new IOException("Unexpected end of " + file);
                read += n;
            }
        } finally {
            in.close();
        }
        final JSONObject json = new JSONObject(new String(data, "UTF-8"));
        // The update policy isn't stored in the file, so every loaded playlist gets AUTOMATIC; a
        // missing source key throws and the load counts as not loaded.
        final Playlist loaded = new Playlist(json.getString("source"),
                json.optString("ownerClass", null), PlaylistUpdatePolicy.AUTOMATIC);
        loaded.setPlaylistMode(PlaylistMode.valueOf(json.getString("playlistMode")));
        loaded.setRepeatMode(RepeatMode.valueOf(json.getString("repeatMode")));
        final JSONArray items = json.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            final JSONObject item = items.getJSONObject(i);
            loaded.add(new AudioItem(item.optString("uri", null), item.optString("title", null),
                    item.optString("subtitle", null), item.optString("album", null),
                    item.optString("author", null), item.optString("narrator", null),
                    AudioSource.valueOf(item.getString("source"))));
        }
        final JSONArray order = json.getJSONArray("order");
        // Whatever the order list holds after the adds is replaced by the saved order.
        loaded.getOrder().clear();
        for (int i = 0; i < order.length(); i++) {
            loaded.getOrder().add(order.getInt(i));
        }
        // The current index is restored last, once the items and order it points into are in
        // place.
        loaded.setCurrentIndex(json.getInt("currentIndex"));
        return loaded;
    }

    private void broadcast(final String action) {
        final Intent intent = new Intent(action);
        // A broadcast only reaches receivers whose filters list every category the intent carries,
        // so they must include the default category.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    private void broadcastError() {
        final Intent intent = new Intent(
                "com.ixtero.aghani.halaturk.Audio74269.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixtero.aghani.halaturk.PlaylistManager.extra.STATUS", status.name());
        sendBroadcast(intent);
    }
}
