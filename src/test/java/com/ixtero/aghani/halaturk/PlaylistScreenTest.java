/*
 * Starts the playlist screen through AppHost and checks its rows, controls, indicators and options
 * menu. It also checks what survives a destroy and restart: the saved playlist file and the
 * shuffle and repeat modes. The playlist manager's broadcasts on the application's shadow show
 * whether a start loaded the saved file or expanded the arrays again. Each test gets a fresh
 * activity from setUp; restart tests destroy it through host.controller before host.start() builds
 * the next one.
 */
package com.ixtero.aghani.halaturk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
    private AppHost host;
    private Audio74269 activity;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        activity = host.start();
    }

    /**
     * Returns the resource id that the ImageView's drawable was created from, so each indicator
     * state can be compared with a drawable id.
     */
    private static int shownResource(Audio74269 activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void opensWithTracksControlsIndicatorsAndOptionsMenu() {
        final ListView list = activity.getListView();
        assertEquals(3, list.getCount());
        // Row 1 is built through the adapter, so its texts can be read without a layout pass.
        final View row = list.getAdapter().getView(1, null, list);
        assertEquals("Evening Tone", ((TextView) row.findViewById(R.id.row_title)).getText());
        assertEquals("A short middle tone, good for a ringtone.",
                ((TextView) row.findViewById(R.id.row_description)).getText());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertNotNull(((ImageView) activity.findViewById(R.id.background_image)).getDrawable());
        assertEquals(R.drawable.ic_indicator_shuffle_off, shownResource(activity, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_off, shownResource(activity, R.id.indicator_repeat));
        assertEquals("Aghani Halat Turk", activity.getSupportActionBar().getTitle());

        final Menu menu = host.optionsMenu();
        assertNotNull(menu.findItem(R.id.share).getActionProvider());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
        assertNotNull(menu.findItem(R.id.refresh));
        assertNotNull(menu.findItem(R.id.goto_current_track));
    }

    @Test
    public void firstStartSavesThePlaylistAndALaterStartLoadsItWithin24Hours() throws Exception {
        final File saved = new File(activity.getFilesDir(), "Audio74269_playlist.json");
        // The first start writes the expanded playlist as JSON in the files dir; item 2 keeps only
        // the asset file name as its uri.
        final JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        assertEquals("track_03.mp3", json.getJSONArray("items").getJSONObject(2).getString("uri"));
        assertEquals(PlaylistStatus.EXPANDED, Audio74269_PlaylistManager.getStatus(activity));

        // A later start loads the saved file instead of expanding the arrays again
        host.controller.pause().stop().destroy();
        final Audio74269 later = host.start();
        assertEquals(3, later.getListView().getCount());
        assertEquals("Night Tone", later.playlist.getItem(2).getTitle());
        assertTrue(broadcastSent("PLAYLIST_LOADED"));

        // A file older than 24 h is not loaded: the arrays are expanded again
        host.controller.pause().stop().destroy();
        host.run();
        // 86400000 ms is 24 h; pushing the file one more minute back makes it old enough to be
        // ignored.
        assertTrue(saved.setLastModified(System.currentTimeMillis() - 86400000L - 60000L));
        // Clearing the broadcasts first means the checks below see only the third start's.
        shadowOf(activity.getApplication()).clearBroadcastIntents();
        host.start();
        assertTrue(broadcastSent("PLAYLIST_NOT_LOADED"));
        assertTrue(broadcastSent("PLAYLIST_EXPANDED"));
    }

    private boolean broadcastSent(String name) {
        for (android.content.Intent intent : shadowOf(activity.getApplication()).getBroadcastIntents()) {
            // The manager's broadcast actions share this prefix, and the caller gives only the
            // last part.
            if (("com.ixtero.aghani.halaturk.Audio74269.PlaylistManager.broadcast." + name)
                    .equals(intent.getAction())) return true;
        }
        return false;
    }

    @Test
    public void refreshExpandsAgainWithASpinner() {
        final Menu menu = host.optionsMenu();
        final Playlist before = activity.playlist;
        menu.performIdentifierAction(R.id.refresh, 0);
        // While refresh runs, the menu item shows a spinner as its action view, and the view is
        // removed once it ends.
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        host.run();
        assertNull(menu.findItem(R.id.refresh).getActionView());
        // Refresh builds a new Playlist object instead of changing the old one.
        assertFalse(before == activity.playlist);
        assertEquals(3, activity.getListView().getCount());
    }

    @Test
    public void shuffleAndRepeatModesFollowTheirIndicatorsAndOutliveARestart() {
        activity.findViewById(R.id.indicator_shuffle_box).performClick();
        assertEquals(PlaylistMode.SHUFFLE, activity.playlist.getPlaylistMode());
        assertEquals(R.drawable.ic_indicator_shuffle_on, shownResource(activity, R.id.indicator_shuffle));
        final View repeatBox = activity.findViewById(R.id.indicator_repeat_box);
        // Each tap on the repeat box steps the mode: off, then one track, then all tracks.
        repeatBox.performClick();
        assertEquals(R.drawable.ic_indicator_repeat_one, shownResource(activity, R.id.indicator_repeat));
        repeatBox.performClick();
        assertEquals(RepeatMode.ALL_TRACKS, activity.playlist.getRepeatMode());
        assertEquals(R.drawable.ic_indicator_repeat_all, shownResource(activity, R.id.indicator_repeat));

        // Both modes outlive a full destroy and a new start, in the playlist, the indicators and
        // the checked menu items.
        host.controller.pause().stop().destroy();
        final Audio74269 restarted = host.start();
        assertEquals(PlaylistMode.SHUFFLE, restarted.playlist.getPlaylistMode());
        assertEquals(RepeatMode.ALL_TRACKS, restarted.playlist.getRepeatMode());
        assertEquals(R.drawable.ic_indicator_repeat_all, shownResource(restarted, R.id.indicator_repeat));
        final Menu menu = host.optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        // The submenu's radio items set the modes too
        menu.performIdentifierAction(R.id.repeat_mode_off, 0);
        menu.performIdentifierAction(R.id.shuffle_mode_off, 0);
        assertEquals(RepeatMode.OFF, restarted.playlist.getRepeatMode());
        assertEquals(PlaylistMode.SEQUENTIAL, restarted.getPlaylistMode());
        assertEquals(R.drawable.ic_indicator_shuffle_off, shownResource(restarted, R.id.indicator_shuffle));
    }

    @Test
    public void aRotationKeepsTheListCurrentTrackAndStatusText() {
        // The index and title are set by hand, so the recreate alone has to carry them over.
        activity.playlist.setCurrentIndex(2);
        activity.setTrackTitle("Night Tone");
        host.controller.recreate();
        host.run();
        final Audio74269 rotated = host.controller.get();
        assertEquals(3, rotated.getListView().getCount());
        assertEquals(2, rotated.playlist.getCurrentIndex());
        assertEquals("Night Tone", ((TextView) rotated.findViewById(R.id.track_title)).getText());
    }
}
