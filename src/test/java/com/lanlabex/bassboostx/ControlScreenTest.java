/*
 * Drives the control screen. Dragging a knob stores its value and applies it, and the loudness
 * value goes to the service's LoudnessEnhancer. The volume knob sets the music stream volume, and
 * on resume the knobs show whatever the preferences hold. A second test checks that the banner
 * container stays empty until the consent form has been answered, gets an AdView afterwards, and
 * that the banner goes away on destroy. Both tests reuse MainScreenTest's helpers and start the
 * service first so the screen can bind to it.
 */
package com.lanlabex.bassboostx;

import static com.lanlabex.bassboostx.MainScreenTest.turnRight;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.audiofx.LoudnessEnhancer;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ControlScreenTest {
    /**
     * The helper also idles the main looper, so work the screen posted during setup has run before
     * the test looks at it.
     */
    private static ActivityController<BassBoostXControlActivity> start() {
        return MainScreenTest.start(BassBoostXControlActivity.class);
    }

    @Test
    public void knobsStoreAndApplyTheirValuesAndShowTheSavedOnes() {
        MainScreenTest.startService();
        ActivityController<BassBoostXControlActivity> controller = start();
        BassBoostXControlActivity activity = controller.get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // turnRight puts each knob at 5/6 of its range. L gives 2500 because round(3000 × 5/6) =
        // 2500.
        turnRight(activity.findViewById(R.id.b0));
        turnRight(activity.findViewById(R.id.L));
        assertEquals(83, prefs.getInt("b0", 0));
        assertEquals(2500, prefs.getInt("L", 0));
        // The same 2500 must reach the service's enhancer as its target gain, which is in
        // millibels.
        LoudnessEnhancer loudness = ReflectionHelpers.getStaticField(BassBoostXService.class, "loudnessEnhancer");
        assertEquals(2500, (int) loudness.getTargetGain());

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        turnRight(activity.findViewById(R.id.volumeKnob));
        // The expected volume repeats the knob's rounding: 5/6 of the stream maximum, rounded to
        // the nearest step.
        assertEquals(Math.round(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 5 / 6f),
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Values are written straight into the preferences, unlike the dragged 83 and 2500. The
        // knobs can only show 40 and 700 if the screen reloads them on resume.
        prefs.edit().putInt("b0", 40).putInt("L", 700).commit();
        controller.pause().resume();
        // Knob has no getter, so its state field is read by reflection.
        assertEquals(40, (int) ReflectionHelpers.getField(activity.findViewById(R.id.b0), "state"));
        assertEquals(700, (int) ReflectionHelpers.getField(activity.findViewById(R.id.L), "state"));
    }

    @Test
    public void bannerShowsOnlyOnceAdsMayBeRequested() {
        MainScreenTest.startService();
        // With fresh preferences no consent answer is stored yet, so the container must stay
        // empty.
        assertEquals(0, ((FrameLayout) start().get().findViewById(R.id.adView)).getChildCount());

        // The main screen shows the consent form, and answering it stores the answer that lets
        // later screens request ads.
        MainScreenTest.start(BassBoostXMainActivity.class);
        MainScreenTest.answerConsentForm();
        ActivityController<BassBoostXControlActivity> controller = start();
        FrameLayout banner = controller.get().findViewById(R.id.adView);
        assertTrue(banner.getChildAt(0) instanceof AdView);
        // The container's AdView must measure zero height once the screen is destroyed.
        MainScreenTest.destroyAndCheckTheBannerIsGone(controller, R.id.adView);
    }
}
