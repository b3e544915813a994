/*
 * Runs a screen with three knobs. Two of them save effect settings to the default shared
 * preferences and ask BassBoostXService to apply them again, while the third sets the music stream
 * volume through AudioManager. Knob positions are read from the same preference keys the service
 * uses, with the same defaults, on creation, on every resume and again when the binding to the
 * service connects. The service is started and bound in onResume and unbound in onPause, so the
 * binding only exists while the screen is in the foreground. A banner ad is loaded only after a
 * consent update reports that ad requests are allowed.
 */
package com.lanlabex.bassboostx;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

public class BassBoostXControlActivity extends AppCompatActivity {
    /**
     * Set while bound to BassBoostXService and cleared when the connection drops; null before the
     * first connection.
     */
    public BassBoostXService service;
    Knob volumeKnob;

    private AudioManager audioManager = null;


    private ServiceConnection serviceConnection;

    SharedPreferences prefs;
    private AdView adView;
    private FrameLayout adContainer;
    private ConsentInformation consentInformation;



    /**
     * Returns an anchored adaptive banner size for the ad container's width in density-independent
     * pixels. For example, a 1080 px container at density 2.75 gives 1080 / 2.75 = 392.7,
     * truncated to 392 dp. A container that has not been laid out yet reports width 0, so the
     * window width (API 30 and up) or the display width (older) is used instead.
     */
    private AdSize computeAdSize() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Use the maximum width provided.
            Rect bounds = getWindowManager().getCurrentWindowMetrics().getBounds();
            float adWidthPixels = adContainer.getWidth();
            if (adWidthPixels == 0) {
                adWidthPixels = bounds.width();
            }
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int) (adWidthPixels / getResources().getDisplayMetrics().density));
        }

        // Before API 30 the display metrics supply both the fallback width and the density used
        // for the conversion.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;
        float adWidthPixels = adContainer.getWidth();
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }

        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Only refreshes the stored consent state and shows no form on this screen. A failed update is
     * ignored, so onLoadSuccess never runs and no banner is loaded.
     */
    private void requestConsentAndAds(){

        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();


        consentInformation = UserMessagingPlatform.getConsentInformation(this);

        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                this::onLoadSuccess,
                formError -> {
                });
    }


    /**
     * Ads are set up only when the consent state allows requests. Posting loadBanner to the
     * container runs it after the view's pending work, so computeAdSize is more likely to see a
     * real container width than 0.
     */
    private void onLoadSuccess() {
        if (consentInformation.canRequestAds()) {
            MobileAds.initialize(BassBoostXControlActivity.this, initializationStatus -> {
            });


            adContainer = BassBoostXControlActivity.this.findViewById(R.id.adView);
            adContainer.post(BassBoostXControlActivity.this::loadBanner);
        }

    }


    /** Called when leaving the activity. */
    @Override
    protected void onPause() {
        // Paired with bindService in onResume; the same connection object is used for both calls.
        unbindService(serviceConnection);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Builds a new AdView on each call and clears the container first, so only one banner is
     * attached. adView keeps the latest one so onDestroy can release it.
     */
    private void loadBanner() {
        adView = new AdView(getApplicationContext());
        adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");

        adContainer.removeAllViews();
        adContainer.addView(adView);

        AdSize adSize = computeAdSize();
        adView.setAdSize(adSize);
        AdRequest adRequest = new AdRequest.Builder().build();

        // Start loading the ad in the background.
        adView.loadAd(adRequest);
    }

    /**
     * Re-reads knob positions from preferences, which another screen may have changed since this
     * one was created. The defaults 100 and 1500 are the same ones BassBoostXService falls back to
     * for "b0" and "L".
     */
    void restoreKnobStates() {
        Knob bandKnob = findViewById(R.id.b0);
        bandKnob.setState(prefs.getInt("b0", 100));

        Knob loudnessKnob = findViewById(R.id.L);
        loudnessKnob.setState(prefs.getInt("L", 1500));
    }
    

    




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.control);


        final Knob bandKnob = findViewById(R.id.b0);
        final Knob loudnessKnob = findViewById(R.id.L);
        volumeKnob = findViewById(R.id.volumeKnob);

        // Each effect knob writes its state to preferences before calling reapplyEffects, because
        // the service takes its values only from preferences.
        bandKnob.setState(prefs.getInt("b0", 100));
        bandKnob.setOnStateChanged(new Knob.OnStateChangedListener() {
            @Override
            public void onStateChanged(int state) {
                prefs.edit().putInt("b0", state).apply();
                BassBoostXService.reapplyEffects();
            }
        });
        loudnessKnob.setState(prefs.getInt("L", 1500));
        loudnessKnob.setOnStateChanged(new Knob.OnStateChangedListener() {
            @Override
            public void onStateChanged(int state) {
                prefs.edit().putInt("L", state).apply();
                BassBoostXService.reapplyEffects();
            }
        });

        // Hardware volume keys on this screen then change the music stream, the same stream the
        // volume knob controls.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // The knob gets one state per volume step of the music stream, so its state can be passed
        // straight to setStreamVolume. Flags 0 means no system volume panel is shown.
        volumeKnob.setNumberOfStates(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeKnob.setState(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        volumeKnob.setOnStateChanged(new Knob.OnStateChangedListener() {
            @Override
            public void onStateChanged(int state) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, state, 0);
            }
        });

        requestConsentAndAds();



    }

    @Override
    protected void onResume() {
        super.onResume();

        // Starting the service first keeps it running apart from the binding, since bindService
        // with flags 0 does not create the service itself.
        startService(new Intent(getBaseContext(), BassBoostXService.class));
        // The connection is created once and kept, so onPause unbinds the very object that was
        // bound.
        if (serviceConnection == null) {
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder binder) {
                    BassBoostXService.LocalBinder b = (BassBoostXService.LocalBinder) binder;
                    service = b.getService();


                    restoreKnobStates();
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    service = null;
                }
            };
        }

        bindService(new Intent(this, BassBoostXService.class), serviceConnection, 0);

        // Knobs are also restored right away, without waiting for the connection callback.
        restoreKnobStates();
    }
}
