/*
 * Drives ActivityLauncher from a started Audio74269 and checks what Robolectric records: started
 * activities on the activity's shadow, and started services on the application's shadow. The ad
 * tests either swap the static ad network by reflection or fail the interstitial's load. They then
 * check how audio is handled around a launch. A launch while audio plays sends PAUSE to the audio
 * service, then PLAY_IF_PAUSED with the same item. A launch with paused audio or no ad starts the
 * screen with no service intent. The play helper must run first for the audio path to apply.
 */
package com.ixtero.aghani.halaturk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;

/**
 * Launching other screens, and the ads around the launcher activity's lifecycle and launches.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Prefix of the audio service's action strings; the checks append PAUSE or PLAY_IF_PAUSED to
     * it.
     */
    private static final String ACTION = "com.ixtero.aghani.halaturk.audio.action.";

    @Test
    public void launchesScreens() throws Exception {
        final Audio74269 activity = new AppHost().start();
        final ShadowActivity screen = shadowOf(activity);
        // getNextStartedActivity removes the intent it returns, so each check sees only the launch
        // just made.
        ActivityLauncher.launchIntent(activity, new Intent(Intent.ACTION_VIEW));
        assertEquals(Intent.ACTION_VIEW, screen.getNextStartedActivity().getAction());
        // A name of an Activity class in this package is started as an explicit intent with
        // FLAG_ACTIVITY_CLEAR_TOP set.
        ActivityLauncher.launchByName(activity, "Audio74269", "Player");
        final Intent byName = screen.getNextStartedActivity();
        assertEquals(Audio74269.class.getName(), byName.getComponent().getClassName());
        assertTrue((byName.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // LaunchTarget is no Activity, so the launcher calls its runIntent with this activity
        // instead of starting anything; the static field proves the call.
        ActivityLauncher.launchByName(activity, "LaunchTarget", "Target");
        assertSame(activity, LaunchTarget.ran);
        // The null also depends on the earlier intents having been taken off the queue and on
        // LaunchTarget starting no activity.
        ActivityLauncher.launchByName(activity, "NoSuchScreen", "None");
        assertNull(screen.getNextStartedActivity());
    }

    @Test
    public void adsFollowLifecycleAndHoldAudioAroundLaunch() throws Exception {
        // The static network is replaced with a test instance whose flags can be read; the finally
        // block puts null back so later tests never see it.
        final Field field = AdFallbackManager.class.getDeclaredField("leadBoltNetwork");
        field.setAccessible(true);
        final LeadBoltNetwork network = new LeadBoltNetwork();
        field.set(null, network);
        try {
            final AppHost host = new AppHost();
            final Audio74269 activity = host.start();
            network.owner = new AdFallbackManager();
            network.active = true;
            // Pausing and resuming the activity toggle the network's paused flag.
            host.controller.pause();
            assertTrue(network.paused);
            host.controller.resume();
            assertFalse(network.paused);

            // The interstitial before a launch pauses the playing track and plays it again
            final AudioItem item = play(host, activity);
            // The launch comes while the track from play is playing, so the service intents below
            // are queued before the screen starts.
            ActivityLauncher.launchIntent(activity, new Intent(Intent.ACTION_VIEW));
            final Intent pause = shadowOf(host.app).getNextStartedService();
            assertEquals(ACTION + "PAUSE", pause.getAction());
            // The shadow only records started services, so each intent is handed to the service by
            // hand to move its state.
            host.audioService.onStartCommand(pause, 0, 1);
            assertEquals(PlayerState.Paused, host.audioService.getState());
            final Intent replay = shadowOf(host.app).getNextStartedService();
            assertEquals(ACTION + "PLAY_IF_PAUSED", replay.getAction());
            assertSame(item, replay.getParcelableExtra("com.ixtero.aghani.halaturk.extra.AUDIO_ITEM"));
            host.audioService.onStartCommand(replay, 0, 1);
            assertEquals(PlayerState.Playing, host.audioService.getState());
            assertEquals(Intent.ACTION_VIEW,
                    shadowOf(activity).getNextStartedActivity().getAction());

            // Destroying the activity clears the network's active flag and its owner.
            host.controller.pause().stop().destroy();
            assertFalse(network.active);
            assertNull(network.owner);
        } finally {
            field.set(null, null);
        }
    }

    /**
     * Audio the user paused stays paused across the ad; with the ad's load failed, the launch
     * runs at once and leaves playing audio alone.
     */
    @Test
    public void launchLeavesPausedAudioAndRunsAtOnceWithoutAd() throws Exception {
        final AppHost host = new AppHost();
        final Audio74269 activity = host.start();
        play(host, activity);
        // The pause button leaves the audio paused by the user before the launch.
        activity.findViewById(R.id.pause).performClick();
        host.run();
        ActivityLauncher.launchIntent(activity, new Intent(Intent.ACTION_VIEW));
        // No PAUSE intent is sent for audio already paused, and the screen still starts.
        assertNull(shadowOf(host.app).getNextStartedService());
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        // Failing the current interstitial's load through its own listener leaves no ad to show,
        // so the second launch runs at once even with audio playing.
        final Field field = LifecycleAnalytics.class.getDeclaredField("interstitialAds");
        field.setAccessible(true);
        ((InterstitialAdController) field.get(null)).currentAd.getAdListener().onAdFailedToLoad(3);
        activity.findViewById(R.id.play).performClick();
        host.run();
        ActivityLauncher.launchIntent(activity, new Intent(Intent.ACTION_VIEW));
        assertNull(shadowOf(host.app).getNextStartedService());
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * Plays the activity's first track through a row tap, Robolectric's player standing in.
     */
    private static AudioItem play(AppHost host, Audio74269 activity) {
        // Every data source reports a 65000 ms track so the shadow player can prepare and play it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        shadowOf(activity.getListView()).performItemClick(0);
        host.run();
        assertEquals(PlayerState.Playing, host.audioService.getState());
        return host.audioService.getCurrentItem();
    }
}
