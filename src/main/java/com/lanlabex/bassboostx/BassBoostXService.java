/*
 * Keeps one bass boost, one equalizer and one loudness enhancer on audio session 0 in static
 * fields and applies values from the default shared preferences to them. onCreate releases any
 * earlier effects and creates new ones, and onStartCommand applies the stored settings. The
 * activities call the static reapplyEffects after saving a knob value, without going through the
 * binding. Because the effects and preferences are static and set in onCreate, applying only takes
 * effect once onCreate has run in the process. Each effect is handled in its own try block, so a
 * failure in one does not stop the others.
 */
package com.lanlabex.bassboostx;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

public class BassBoostXService extends Service {

    private static SharedPreferences prefs;

    protected static final String TAG = BassBoostXService.class.getSimpleName();

    private final LocalBinder binder = new LocalBinder();

    private static BassBoost bassBoost = null;
    private static Equalizer equalizer = null;
    private static LoudnessEnhancer loudnessEnhancer = null;

    /**
     * Returned from onBind so a bound activity in the same process can reach the service instance
     * directly.
     */
    public class LocalBinder extends Binder {
        public BassBoostXService getService() {
            return BassBoostXService.this;
        }
    }

    /**
     * Overwritten with the equalizer's real band level range each time applyEffects runs; the
     * initial 100 and 0 hold only until then.
     */
    static int maxBandLevel = 100;
    static int minBandLevel;



    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            // Session 0 attaches the effects to the global output mix; priority 1 is used for the
            // bass boost and the equalizer. Effects left by an earlier instance are released first.
            if (bassBoost != null) bassBoost.release();
            bassBoost = new BassBoost(1, 0);
        } catch (Exception e) {
            Log.e(TAG, "Error Init Bass");
        }
        try {
            if (equalizer != null) equalizer.release();
            equalizer = new Equalizer(1, 0);
        } catch (Exception e) {
            Log.e(TAG, "Error Init Basseq");
        }
        try {
            if (loudnessEnhancer != null) loudnessEnhancer.release();
            // LoudnessEnhancer takes only the session id, here the global output mix.
            loudnessEnhancer = new LoudnessEnhancer(0);
        } catch (Exception e) {
            Log.e(TAG, "Error Init BassVol");
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        applyEffects();
        // START_STICKY asks the system to recreate the service after it is killed, and the stored
        // settings are then applied again here.
        return START_STICKY;
    }

    public static void reapplyEffects() {
        applyEffects();
    }

    /**
     * Synchronized on the class, so calls from onStartCommand and the knob listeners do not
     * interleave.
     */
    public static synchronized void applyEffects() {
        try {
            bassBoost.setEnabled(true);
            bassBoost.setStrength(Short.valueOf(prefs.getString("bs", "0")));
        } catch (Exception e) {
            Log.e(TAG, "Error enabling bassboost");
        }

        try {
            equalizer.setEnabled(true);
            short[] bandLevelRange = equalizer.getBandLevelRange();
            minBandLevel = bandLevelRange[0];
            maxBandLevel = bandLevelRange[1];
            // Each stored value is a percentage of the device's band level range: level = min +
            // (max - min) * pct / 100. For a range of -1500 to 1500, pct 100 gives 1500, 60 gives
            // -1500 + 1800 = 300, and 50 gives 0.
            int b0 = minBandLevel + (maxBandLevel - minBandLevel) * prefs.getInt("b0", 100) / 100;
            int b1 = minBandLevel + (maxBandLevel - minBandLevel) * prefs.getInt("b1", 60) / 100;
            int b2 = minBandLevel + (maxBandLevel - minBandLevel) * prefs.getInt("b2", 50) / 100;
            int b3 = minBandLevel + (maxBandLevel - minBandLevel) * prefs.getInt("b3", 50) / 100;
            int b4 = minBandLevel + (maxBandLevel - minBandLevel) * prefs.getInt("b4", 60) / 100;
            equalizer.setBandLevel((short) 0, (short) b0);
            equalizer.setBandLevel((short) 1, (short) b1);
            equalizer.setBandLevel((short) 2, (short) b2);
            equalizer.setBandLevel((short) 3, (short) b3);
            equalizer.setBandLevel((short) 4, (short) b4);
        } catch (Exception e) {
            Log.e(TAG, "Error enabling basseq");
        }


        try {
            loudnessEnhancer.setEnabled(true);
            // "L" holds the loudness knob state, passed straight through as the target gain, which
            // LoudnessEnhancer takes in millibels.
            loudnessEnhancer.setTargetGain(prefs.getInt("L", 1500));
        } catch (Exception e) {
            Log.e(TAG, "Error enabling bassvol");
        }
    }






}
