/*
 * Checks that starting the service applies the saved bass strength and loudness gain to the
 * service's shared effect objects, and that a repeated start still returns START_STICKY. It also
 * checks that the main screen and the control screen both end up holding the same service
 * instance. That instance is the one MainScreenTest.startService registers for binding.
 */
package com.lanlabex.bassboostx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Service;
import android.media.audiofx.BassBoost;
import android.media.audiofx.LoudnessEnhancer;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BassBoostXServiceTest {
    @Test
    public void startAppliesTheSavedValuesAndBothScreensReachTheService() {
        // Preferences are written before the service is built so that its start sees them. "bs" is
        // kept as a String and "L" as an int, and SharedPreferences throws ClassCastException when
        // a key is read as the other type.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("bs", "600").putInt("L", 2000).commit();
        BassBoostXService service = MainScreenTest.startService();

        // The effects are static fields read by reflection, so the test sees the one shared
        // instance that every screen drives.
        BassBoost bassBoost = ReflectionHelpers.getStaticField(BassBoostXService.class, "bassBoost");
        LoudnessEnhancer loudness = ReflectionHelpers.getStaticField(BassBoostXService.class, "loudnessEnhancer");
        assertEquals(600, bassBoost.getRoundedStrength());
        assertEquals(2000, (int) loudness.getTargetGain());
        // A second start command with start id 2 must still ask the system to restart the service.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2));

        // Building each screen after startService makes its bindService call receive the
        // registered binder. The screen's service field must therefore be that exact object.
        assertSame(service, Robolectric.buildActivity(BassBoostXMainActivity.class).setup().get().service);
        assertSame(service, Robolectric.buildActivity(BassBoostXControlActivity.class).setup().get().service);
    }
}
