/*
 * Plays the bundled three-track playlist through taps, menu items and row clicks, and checks both
 * the audio service's state and what the screen shows. Every action goes through a helper that
 * calls host.run() afterwards, so the screen has caught up before anything is asserted. Time
 * passes only through advance, which idles the main looper, so track ends, the seek bar's progress
 * and the paused time's blinking happen exactly when a test asks. Playlist, TimeFormatter and the
 * service's PLAY_IF_PAUSED and error paths are also tested directly. The media info provider must
 * be set before the activity starts.
 */
package com.ixtero.aghani.halaturk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

/** Playback from the playlist screen, with Robolectric's MediaPlayer playing 65 s tracks. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private AppHost host;
    private Audio74269 activity;

    @Before
    public void setUp() throws Exception {
        // Every source reports 65000 ms, so each track lasts 1:05 and track ends fall at known
        // times.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        host = new AppHost();
        activity = host.start();
    }

    @Test
    public void rowTapPlaysTrack() {
        // With no current track, play starts the first one, index 0.
        tap(R.id.play); // no track chosen yet: the first one
        assertEquals("Morning Tone", text(R.id.track_title));
        row(1);
        assertEquals("Evening Tone", text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        // The seek bar is enabled once a track plays, and its maximum is the track's duration in
        // milliseconds.
        assertTrue(bar().isEnabled());
        assertEquals(65000, bar().getMax());
        assertEquals("1:05", text(R.id.time_total));
    }

    @Test
    public void pauseBlinksResumeAndStopReset() {
        row(0);
        // Two seconds of play give a known position that the resume check below relies on.
        advance(2000);
        tap(R.id.pause);
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        final View time = view(R.id.time_current);
        // While paused, the current time view blinks on a 500 ms step: hidden at 500 ms, shown
        // again at 1000 ms.
        advance(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        advance(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        advance(500);
        // Resuming at 1500 ms, while the view is shown, also stops the blinking, so it stays
        // visible 500 ms later.
        tap(R.id.play); // resumes where it paused, the time shown again
        assertEquals(PlayerState.Playing, host.audioService.getState());
        assertEquals(View.VISIBLE, time.getVisibility());
        advance(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        // The progress is at least the 2000 ms played before the pause.
        assertTrue(bar().getProgress() >= 2000);
        menu(R.id.stop);
        assertEquals(PlayerState.Stopped, host.audioService.getState());
        // Stop resets the progress and the time text to zero.
        assertEquals(0, bar().getProgress());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void prevNextThroughServiceElseCursor() {
        row(1);
        // From row 1, next goes to index 2, and two prev taps walk back to index 0.
        tap(R.id.next);
        assertEquals("Night Tone", host.audioService.getCurrentItem().getTitle());
        assertEquals("Night Tone", text(R.id.track_title));
        tap(R.id.prev);
        tap(R.id.prev);
        assertEquals("Morning Tone", host.audioService.getCurrentItem().getTitle());
        // the service plays another playlist: only this list's cursor moves
        host.audioService.setPlaylist(new Playlist("other/list", null, PlaylistUpdatePolicy.AUTOMATIC));
        // The service no longer plays this list, so next and prev move only activity.playlist's
        // cursor: 0 → 2 → 1, while the service keeps Morning Tone.
        tap(R.id.next);
        tap(R.id.next);
        assertEquals(2, activity.playlist.getCurrentIndex());
        tap(R.id.prev);
        assertEquals(1, activity.playlist.getCurrentIndex());
        assertEquals("Morning Tone", host.audioService.getCurrentItem().getTitle());
    }

    @Test
    public void dragSeeksAndPositionFollows() {
        row(0);
        final SeekBar bar = bar();
        // ProgressBar's setProgressInternal is called with fromUser true, so the seek bar listener
        // takes it as a drag to 30000 ms; the last argument turns animation off.
        ReflectionHelpers.callInstanceMethod(android.widget.ProgressBar.class, bar, "setProgressInternal",
                ClassParameter.from(int.class, 30000), ClassParameter.from(boolean.class, true),
                ClassParameter.from(boolean.class, false));
        AppHost.idle();
        assertEquals(30000, host.audioService.getPosition());
        assertEquals("0:30", text(R.id.time_current));
        // After one more second the bar has moved past the seek point, so progress follows the
        // player.
        advance(1000);
        final int progress = bar.getProgress();
        assertTrue(progress > 30000);
        advance(1000);
        // A further second adds 1000 ms to the progress, within 30 ms of it.
        assertEquals(progress + 1000, bar.getProgress(), 30);
    }

    @Test
    public void trackEndHonoursRepeatMode() {
        // ONE_TRACK: at the end of Night Tone (index 2), the same track plays again.
        menu(R.id.repeat_mode_single);
        row(2);
        advance(65000);
        assertEquals("Night Tone", host.audioService.getCurrentItem().getTitle());
        assertEquals(PlayerState.Playing, host.audioService.getState());
        // ALL_TRACKS: the end of the last track wraps to index 0, Morning Tone.
        menu(R.id.repeat_mode_all);
        advance(65000);
        assertEquals("Morning Tone", host.audioService.getCurrentItem().getTitle());
        // OFF: the end of index 0 moves on to index 1; the end of the last track then stops
        // playback.
        menu(R.id.repeat_mode_off);
        advance(65000);
        assertEquals("Evening Tone", host.audioService.getCurrentItem().getTitle());
        row(2);
        advance(65000);
        assertEquals(PlayerState.Stopped, host.audioService.getState());
    }

    @Test
    public void gotoCurrentTrack() {
        // With nothing played yet, the menu item only shows the no_current_track toast.
        menu(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        row(2);
        // Scrolling the selection away first shows that the menu item moves it back to the playing
        // row, 2.
        activity.getListView().setSelection(0);
        menu(R.id.goto_current_track);
        assertEquals(2, activity.getListView().getSelectedItemPosition());
    }

    @Test
    public void refreshWithShuffleOnPlaysANewOrderFromTheCurrentTrack() {
        row(1);
        // Shuffle on, then refresh: the new playlist's order starts with the current index 1, and
        // next plays whatever sits at order position 1.
        tap(R.id.indicator_shuffle_box); // on
        menu(R.id.refresh);
        final Playlist refreshed = activity.playlist;
        assertEquals(1, (int) refreshed.getOrder().get(0));
        tap(R.id.next);
        assertEquals(refreshed.getItem(refreshed.getOrder().get(1)), host.audioService.getCurrentItem());
        tap(R.id.indicator_shuffle_box); // off
        // With shuffle off, refresh gives back the plain order 0, 1, 2.
        menu(R.id.refresh);
        assertEquals(Arrays.asList(0, 1, 2), activity.playlist.getOrder());
    }

    @Test
    public void shareButtonFollowsTheTrackPlaying() throws Exception {
        // With no track, the share text uses the app's title; after that it names the track
        // playing and survives a recreate.
        assertEquals("Listening to Aghani Halat Turk", shareButtonText());
        row(1);
        assertEquals("Listening to Evening Tone", shareButtonText());
        tap(R.id.next);
        assertEquals("Listening to Night Tone", shareButtonText());
        host.controller.recreate();
        host.run();
        activity = host.controller.get();
        assertEquals("Listening to Night Tone", shareButtonText());
    }

    @Test
    public void playlistOrderRules() {
        // Two playlists with the same name and the same items match; two with an empty name do
        // not.
        final Playlist list = new Playlist("Audio74269/list", null, PlaylistUpdatePolicy.AUTOMATIC);
        final Playlist copy = new Playlist("Audio74269/list", null, PlaylistUpdatePolicy.AUTOMATIC);
        for (String name : new String[] {"a", "b", "c"}) {
            list.add(new AudioItem(name, name, null, null, null, null, AudioSource.FILE));
            copy.add(new AudioItem(name, name, null, null, null, null, AudioSource.FILE));
        }
        assertTrue(list.matches(copy));
        assertFalse(new Playlist("", null, null).matches(new Playlist("", null, null)));
        // A playlist is not different from itself or from its copy until its cursor or order
        // changes.
        assertFalse(list.isDifferentFrom(list) || list.isDifferentFrom(copy));
        final TrackAdvanceReason manual = TrackAdvanceReason.MANUAL;
        // With no current track, next goes to index 0 and the lists now differ; previous at index
        // 0 fails.
        assertTrue(list.next(manual) && list.getCurrentIndex() == 0);
        assertTrue(list.isDifferentFrom(copy));
        assertFalse(list.previous());
        list.setCurrentIndex(2);
        // With repeat off, a manual next at the last index fails and the cursor stays at 2.
        assertFalse(list.next(manual) || list.getCurrentIndex() != 2);
        list.setRepeatMode(RepeatMode.ONE_TRACK);
        // ONE_TRACK repeats index 2 on a track end, but a manual next at the end still fails.
        assertTrue(list.next(TrackAdvanceReason.TRACK_ENDED) && list.getCurrentIndex() == 2);
        assertFalse(list.next(manual));
        list.setRepeatMode(RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps both ways: next from 2 goes to 0, previous from 0 goes to 2.
        assertTrue(list.next(manual) && list.getCurrentIndex() == 0);
        assertTrue(list.previous() && list.getCurrentIndex() == 2);
        list.setPlaylistMode(PlaylistMode.SHUFFLE);
        list.setCurrentIndex(1);
        // Shuffling puts the current index 1 first and keeps every index.
        list.shuffle();
        assertEquals(1, (int) list.getOrder().get(0));
        assertTrue(list.getOrder().containsAll(Arrays.asList(0, 1, 2)));
        list.getOrder().clear();
        // getOrder returns the list the playlist walks, so it can be set by hand; with order [2,
        // 1, 0], the playlists differ even at the same index.
        Collections.addAll(list.getOrder(), 2, 1, 0);
        list.setCurrentIndex(2);
        copy.setCurrentIndex(2);
        assertTrue(list.isDifferentFrom(copy));
        // In order [2, 1, 0]: next from 2 gives 1, then 0, then wraps to 2; previous from 2 wraps
        // to 0.
        assertTrue(list.next(manual) && list.getCurrentIndex() == 1);
        assertTrue(list.next(manual) && list.next(manual) && list.getCurrentIndex() == 2);
        assertTrue(list.previous() && list.getCurrentIndex() == 0);
        list.setRepeatMode(RepeatMode.OFF);
        // With repeat off, index 0 is last in this order, so next fails; index 2 is first, so
        // previous fails.
        assertFalse(list.next(manual) || list.getCurrentIndex() != 0);
        list.setCurrentIndex(2);
        assertFalse(list.previous() || list.getCurrentIndex() != 2);
    }

    @Test
    public void timeFormat() {
        // Negative times and times under one second show 0:00; seconds are truncated, so 3599999
        // ms is 59:59.
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("0:05", TimeFormatter.format(5000));
        assertEquals("59:59", TimeFormatter.format(3599999));
        // Hours appear only from one hour up: 3725000 ms is 1 h 2 min 5 s, shown as 1:02:05.
        assertEquals("1:02:05", TimeFormatter.format(3725000));
    }

    @Test
    public void playIfPausedAndPlaybackErrors() throws IOException {
        row(0);
        tap(R.id.pause);
        final Intent resume = new Intent("com.ixtero.aghani.halaturk.audio.action.PLAY_IF_PAUSED");
        final String extra = "com.ixtero.aghani.halaturk.extra.AUDIO_ITEM";
        // The copy carries item 1 while item 0 is paused, so the item differs and the audio stays
        // paused; resume itself still has no extra.
        host.audioService.onStartCommand(new Intent(resume).putExtra(extra, activity.playlist.getItem(1)), 0, 1);
        assertEquals(PlayerState.Paused, host.audioService.getState());
        // putExtra changes resume itself, so it carries item 0 from here on; a matching item
        // resumes play.
        host.audioService.onStartCommand(resume.putExtra(extra, activity.playlist.getItem(0)), 0, 1);
        assertEquals(PlayerState.Playing, host.audioService.getState());
        menu(R.id.stop);
        // After stop, PLAY_IF_PAUSED does nothing, even with the matching item.
        host.audioService.onStartCommand(resume, 0, 1);
        assertEquals(PlayerState.Stopped, host.audioService.getState());

        // an unplayable track, then a player that reports an error while it plays
        try (AssetFileDescriptor track = activity.getAssets().openFd("Audio74269/track_02.mp3")) {
            // The shadow player throws on this track's source, so row 1 fails at once and shows
            // the error text as the title.
            ShadowMediaPlayer.addException(DataSource.toDataSource(track), new IOException());
        }
        row(1);
        assertEquals(PlayerState.Stopped, host.audioService.getState());
        assertEquals(activity.getString(R.string.error_playback), text(R.id.track_title));
        row(2);
        // The player field is private, so it is read by reflection to fire its error listener
        // while row 2 plays.
        shadowOf((MediaPlayer) ReflectionHelpers.getField(host.audioService, "player"))
                .invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        AppHost.idle();
        assertEquals(PlayerState.Stopped, host.audioService.getState());
        int errors = 0;
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if ("com.ixtero.aghani.halaturk.broadcast.ERROR".equals(intent.getAction())) {
                assertEquals(activity.getString(R.string.error_playback),
                        intent.getStringExtra("com.ixtero.aghani.halaturk.extra.ERROR_MESSAGE"));
                errors++;
            }
        }
        // Each failure, the throwing source and the listener error, sends one ERROR broadcast with
        // the error_playback text.
        assertEquals(2, errors);
    }

    private void row(int position) {
        shadowOf(activity.getListView()).performItemClick(position);
        host.run();
    }

    private void tap(int id) {
        view(id).performClick();
        host.run();
    }

    private void menu(int id) {
        // performIdentifierAction returns false when no handler took the item, so the assert
        // catches a wrong id.
        assertTrue(host.optionsMenu().performIdentifierAction(id, 0));
        host.run();
    }

    private View view(int id) {
        return (View) activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private SeekBar bar() {
        return (SeekBar) view(R.id.seekbar);
    }

    /**
     * The text that the action bar's share button sends, from ActionBarSherlock's share model.
     */
    private String shareButtonText() throws ClassNotFoundException {
        // ActivityChooserModel.get keys the model by history file name, so this gets the same
        // model the share button uses, and reads the text of its intent.
        final Object model = ReflectionHelpers.callStaticMethod(
                Class.forName("com.actionbarsherlock.widget.ActivityChooserModel"), "get",
                ClassParameter.from(Context.class, activity),
                ClassParameter.from(String.class, "share_history.xml"));
        return ReflectionHelpers.<Intent>callInstanceMethod(model, "getIntent")
                .getStringExtra(Intent.EXTRA_TEXT);
    }

    private void advance(long millis) {
        // Runs everything posted on the main looper that falls due within the given time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
