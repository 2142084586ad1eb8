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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Launching other screens, and the ads around the launcher activity's lifecycle and launches.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private static final String ACTION = "com.ixtero.aghani.halaturk.audio.action.";

    @Test
    public void launchesScreens() throws Exception {
        final Audio74269 activity = new AppHost().start();
        final ShadowActivity screen = shadowOf(activity);
        ActivityLauncher.launchIntent(activity, new Intent(Intent.ACTION_VIEW));
        assertEquals(Intent.ACTION_VIEW, screen.getNextStartedActivity().getAction());
        ActivityLauncher.launchByName(activity, "Audio74269", "Player");
        final Intent byName = screen.getNextStartedActivity();
        assertEquals(Audio74269.class.getName(), byName.getComponent().getClassName());
        assertTrue((byName.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        ActivityLauncher.launchByName(activity, "LaunchTarget", "Target");
        assertSame(activity, LaunchTarget.ran);
        ActivityLauncher.launchByName(activity, "NoSuchScreen", "None");
        assertNull(screen.getNextStartedActivity());
    }

    @Test
    public void adsFollowLifecycleAndHoldAudioAroundLaunch() throws Exception {
        final Field field = AdFallbackManager.class.getDeclaredField("leadBoltNetwork");
        field.setAccessible(true);
        final LeadBoltNetwork network = new LeadBoltNetwork();
        field.set(null, network);
        try {
            final AppHost host = new AppHost();
            final Audio74269 activity = host.start();
            network.owner = new AdFallbackManager();
            network.active = true;
            host.controller.pause();
            assertTrue(network.paused);
            host.controller.resume();
            assertFalse(network.paused);

            final PlayingAudioService audio = playing(activity);
            ActivityLauncher.launchIntent(activity, new Intent(Intent.ACTION_VIEW));
            final List<Intent> sent = shadowOf(host.app).getAllStartedServices();
            assertEquals(2, sent.size());
            assertEquals(ACTION + "PAUSE", sent.get(0).getAction());
            assertEquals(ACTION + "PLAY_IF_PAUSED", sent.get(1).getAction());
            assertSame(audio.item, sent.get(1).getParcelableExtra(
                    "com.ixtero.aghani.halaturk.extra.AUDIO_ITEM"));
            assertEquals(Intent.ACTION_VIEW,
                    shadowOf(activity).getNextStartedActivity().getAction());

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
        final PlayingAudioService audio = playing(activity);
        audio.playing = false;
        ActivityLauncher.launchIntent(activity, new Intent(Intent.ACTION_VIEW));
        assertTrue(shadowOf(host.app).getAllStartedServices().isEmpty());
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        final Field field = LifecycleAnalytics.class.getDeclaredField("interstitialAds");
        field.setAccessible(true);
        ((InterstitialAdController) field.get(null)).currentAd.getAdListener().onAdFailedToLoad(3);
        audio.playing = true;
        ActivityLauncher.launchIntent(activity, new Intent(Intent.ACTION_VIEW));
        assertTrue(shadowOf(host.app).getAllStartedServices().isEmpty());
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * The running AudioService, now one that plays the activity's first track.
     */
    private static PlayingAudioService playing(Audio74269 activity) {
        final PlayingAudioService audio =
                Robolectric.buildService(PlayingAudioService.class).create().get();
        audio.item = activity.playlist.getItem(0);
        return audio;
    }
}
