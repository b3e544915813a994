/*
 * Drives the entry screen. onCreate scans the installed audio effects for the bass boost type and,
 * when one is found, wires the bass knob to save its state as a string under "bs" and ask
 * BassBoostXService to apply it again. It then starts a consent update whose success callback may
 * show the consent form, loads the banner and an interstitial when requests are allowed, and shows
 * or hides the consent button. onResume starts and binds the service and sets the bass knob from
 * preferences. onPause unbinds and posts a notification that leads back here. The controls button
 * opens the control screen, directly or after a preloaded interstitial; a new interstitial is only
 * requested in onResume after three or more taps.
 */
package com.lanlabex.bassboostx;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import com.kobakei.ratethisapp.RateThisApp;

/**
 * Entry screen: it detects bass boost support, sets up the bass knob, handles ad consent, and opens
 * the control screen, sometimes behind an interstitial.
 */
public class BassBoostXMainActivity extends AppCompatActivity {
    /**
     * Set while bound to BassBoostXService and cleared when the connection drops; null before the
     * first connection.
     */
    public BassBoostXService service;
    Button controlsButton;

    /**
     * True only when onCreate finds a bass boost effect; it gates both the knob wiring and
     * updateBassKnob.
     */
    private boolean hasBassBoost;
    private ImageButton consentButton;
    /**
     * Counts taps on the controls button. onResume requests a new interstitial once the count
     * reaches 3 and then resets it to 0.
     */
    int tapCount = 0;

    private ServiceConnection serviceConnection;

    SharedPreferences prefs;

    private AdView bannerAdView;

    private FrameLayout bannerContainer;
    /**
     * Holds a loaded interstitial until it is shown or fails to show; null means the next tap
     * opens the controls directly.
     */
    private InterstitialAd interstitialAd;
    private ConsentInformation consentInformation;

    private static final String AD_UNIT_ID_BANNER = "YOUR_BANNER_AD_UNIT_ID";
    private static final String AD_UNIT_ID_INTERSTITIAL = "YOUR_INTERSTITIAL_AD_UNIT_ID";

    /**
     * Posts a low-importance notification that reopens this screen when tapped. The fixed id makes
     * each call replace the earlier notification instead of adding another one. Any exception
     * while building or posting it is caught and only logged.
     */
    private void showNotification() {
        try {

            NotificationCompat.Builder builder = new NotificationCompat.Builder(BassBoostXMainActivity.this)
                    .setSmallIcon(R.drawable.ic_equalizer_white_24dp).setLargeIcon(BitmapFactory.decodeResource(BassBoostXMainActivity.this.getResources(), R.mipmap.ic_launcher))
                    .setContentTitle(getString(R.string.bass_str))
                    .setContentText(BassBoostXMainActivity.this.getString(R.string.applied_msg))
                    .setOngoing(false);

            PendingIntent resultPendingIntent;

            // From API 31 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is used
            // there; older versions use FLAG_UPDATE_CURRENT.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Code to be executed for Android S (API level 31) and above
                resultPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, BassBoostXMainActivity.class), PendingIntent.FLAG_IMMUTABLE);
            } else {
                // Code to be executed for older versions of Android
                resultPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, BassBoostXMainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

            }

            builder.setContentIntent(resultPendingIntent);

            NotificationManager notificationManager =
                    (NotificationManager) BassBoostXMainActivity.this.getSystemService(Context.NOTIFICATION_SERVICE);

            // Notification channels exist from API 26. Creating a channel with an id that already
            // exists does not add a second one, so repeating this on every pause keeps a single
            // channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channel = "my_channel_bassboostx";
                String description = "Bass Boost X";
                int importance = NotificationManager.IMPORTANCE_LOW;

                NotificationChannel mChannel = new NotificationChannel(channel, description, importance);
                mChannel.enableLights(false);
                mChannel.enableVibration(false);
                notificationManager.createNotificationChannel(mChannel);

                builder.setChannelId(channel);
            }

            notificationManager.notify(125487, builder.build());
        } catch (Exception e) {
            Log.e("bass", "Nullpointer Exception");
        }
    }


    /**
     * Sets the bass knob to the stored strength. The value is saved as a string under "bs", so it
     * is parsed here. On devices without bass boost the knob is left untouched.
     */
    void updateBassKnob() {

        if (hasBassBoost) {
            final Knob bassKnob = findViewById(R.id.bs);
            bassKnob.setState(Integer.valueOf(prefs.getString("bs", "0")));
        }
    }

    /**
     * Loads an interstitial in the background, and the callbacks make it single-use. It is cleared
     * as soon as it shows or fails to show. The controls screen opens after the ad is dismissed or
     * fails, so the user reaches the controls either way.
     */
    private void loadInterstitialAd() {
        InterstitialAd.load(this, AD_UNIT_ID_INTERSTITIAL, new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd ad) {
                        interstitialAd = ad;

                        interstitialAd.setFullScreenContentCallback(
                                new FullScreenContentCallback() {
                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError err) {
                                        interstitialAd = null;
                                        startActivity(new Intent(getApplicationContext(), BassBoostXControlActivity.class));
                                    }

                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                        interstitialAd = null;
                                    }

                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        Intent intent = new Intent(
                                                BassBoostXMainActivity.this.getApplicationContext(),
                                                BassBoostXControlActivity.class);
                                        startActivity(intent);

                                    }
                                });
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError e) {
                        // With nothing loaded, showInterstitialOrControls opens the controls
                        // directly.
                        interstitialAd = null;
                    }
                });
    }

    /**
     * Converts the banner container's width to dp for an anchored adaptive banner. For example,
     * 720 px at density 2.0 gives 360 dp. A width of 0 means the container is not laid out yet,
     * and the window or display width is used instead.
     */
    private AdSize computeAdSize() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Use the maximum width provided.
            Rect bounds = getWindowManager().getCurrentWindowMetrics().getBounds();
            float adWidthPixels = bannerContainer.getWidth();
            if (adWidthPixels == 0) {
                adWidthPixels = bounds.width();
            }
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int) (adWidthPixels / getResources().getDisplayMetrics().density));
        }

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;
        float adWidthPixels = bannerContainer.getWidth();
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }

        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Initializes the Mobile Ads SDK, then builds the banner in a Runnable posted to the
     * container, so sizing runs after the container's pending layout work. Each call replaces any
     * banner already in the container.
     */
    private void loadBannerAd() {
        MobileAds.initialize(BassBoostXMainActivity.this, initializationStatus -> {
        });

        BassBoostXMainActivity.this.bannerContainer = findViewById(R.id.adMob);
        bannerContainer.post(
                new Runnable() {
                    @Override
                    public void run() {
                        bannerAdView = new AdView(getApplicationContext());
                        bannerAdView.setAdUnitId(AD_UNIT_ID_BANNER);
                        bannerContainer.removeAllViews();
                        bannerContainer.addView(bannerAdView);

                        AdSize adSize = computeAdSize();
                        bannerAdView.setAdSize(adSize);
                        AdRequest adRequest = new AdRequest.Builder().build();

                        // Start loading the ad in the background.
                        bannerAdView.loadAd(adRequest);
                    }
                });
    }

    /**
     * Called only from the controls button. Both paths end with the controls screen open, either
     * directly here or through the interstitial's callbacks.
     */
    private void showInterstitialOrControls() {
        if (interstitialAd != null) {
            // Show the ad if it is ready.
            interstitialAd.show(BassBoostXMainActivity.this);
        } else {
            // Otherwise, go ahead and open the controls.
            Intent intent = new Intent(getApplicationContext(), BassBoostXControlActivity.class);
            startActivity(intent);
        }
    }
    /**
     * Opens a dialog that lets the user reopen the privacy options form; "No" only closes the
     * dialog. The consent callback in onCreate decides whether this button is visible.
     */
    private void setupConsentButton() {
        consentButton = findViewById(R.id.consentButton);
        consentButton.setOnClickListener(
                v -> {
                    AlertDialog.Builder builder =
                            new AlertDialog.Builder(BassBoostXMainActivity.this);
                    builder.setMessage("Change or Manage Consent given by you")
                            .setCancelable(true)
                            .setPositiveButton(
                                    "Yes",
                                    (dialog, id) -> {
                                        // Start Consent workflow
                                        UserMessagingPlatform.showPrivacyOptionsForm(
                                                BassBoostXMainActivity.this,
                                                formError -> {
                                                });
                                    })
                            .setNegativeButton(
                                    "No",
                                    (dialog, id) -> {
                                        dialog.cancel();
                                    });
                    AlertDialog consentMessage = builder.create();
                    consentMessage.setTitle("Manage Consent");
                    consentMessage.show();
                });
    }

    public void setupControlsButton() {
        findViewById(R.id.btnGetControls).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tap is always counted. The controls open only when no consent form
                        // is available or consent already allows ads; otherwise the tap does
                        // nothing more.
                        tapCount++;
                        // Check if you can init the google mobile ads sdk, continue
                        // other operations
                        if (!consentInformation.isConsentFormAvailable() || consentInformation.canRequestAds()) {
                            // Display ad.
                            showInterstitialOrControls();
                        }
                    }
                });
    }

    public void setupPaidVersionButton() {
        final Button paidButton = findViewById(R.id.paidVersionBtn);
        paidButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Tries the store app's link first. If no app handles that scheme, the
                        // same page is opened through its web address. NO_HISTORY means the opened
                        // screen is not kept once the user leaves it.
                        Intent intent = new Intent(Intent.ACTION_VIEW,  Uri.parse("market://details?id=com.example.bassboostxpaid"));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.example.bassboostxpaid")));
                        }

                    }
                }
        );

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        controlsButton = findViewById(R.id.btnGetControls);

        // If the audio effect classes cannot be loaded, the error is caught and hasBassBoost stays
        // false.
        try {
            // Checks whether any installed audio effect has the bass boost type UUID; this decides
            // whether the bass knob is wired up.
            AudioEffect.Descriptor[] desc = AudioEffect.queryEffects();
            if (desc != null && desc.length != 0) {
                for (AudioEffect.Descriptor d : desc) {

                    // One matching descriptor is enough. The loop only ever sets the flag from
                    // false to true.
                    if (d.type.equals(AudioEffect.EFFECT_TYPE_BASS_BOOST)) {
                        hasBassBoost = true;
                    }

                }
            }
        } catch (NoClassDefFoundError e) {

        }


        if (hasBassBoost) {
            final Knob bassKnob = findViewById(R.id.bs);

            // The state is saved as a string under "bs", and BassBoostXService parses it with
            // Short.valueOf and passes it to BassBoost.setStrength.
            bassKnob.setNumberOfStates(1000);
            bassKnob.setOnStateChanged(new Knob.OnStateChangedListener() {
                @Override
                public void onStateChanged(int state) {
                    prefs.edit().putString("bs", String.valueOf(state)).apply();
                    BassBoostXService.reapplyEffects();
                }
            });
        }
// Consent Information

        // Set tag for underage of consent. false means
        // users are not underage.
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();


        // In the success callback, the form is shown only if required. Ads load only if consent
        // allows requests at that point. The consent button is shown only when privacy options are
        // required. A failed update is ignored, so no ads are loaded and the button keeps the
        // visibility set by the layout.
        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                () -> {
                    // The consent information state was updated.
                    // You are now ready to check if a form is available.
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                            BassBoostXMainActivity.this,
                            formError -> {
                                // Consent has been gathered.
                            });
                    // You can load banner ad, interestial ad. Or if you want full use of your app,
                    // first query if there are any consent needs
                    if (consentInformation.canRequestAds()) {
                        loadBannerAd();
                        loadInterstitialAd();
                    }

                    // Show the consent button only when privacy options are required.
                    if (consentInformation.getPrivacyOptionsRequirementStatus()
                            == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
                        this.consentButton.setVisibility(View.VISIBLE);
                    } else {
                        this.consentButton.setVisibility(View.GONE);
                    }
                },
                formError -> {
                });

        // Set up the button to manage consent
        setupConsentButton();

        setupPaidVersionButton();
        setupControlsButton();

    }

    /** Called when leaving the activity. */
    @Override
    protected void onPause() {

        // Unbinds the connection bound in onResume and then posts the notification, so leaving
        // this screen leaves a notification that can reopen it.
        unbindService(serviceConnection);
        super.onPause();
        showNotification();
    }

    @Override
    protected void onResume() {
        super.onResume();


        // Starting the service first keeps it running apart from the binding, since bindService
        // with flags 0 does not create the service itself.
        startService(new Intent(getBaseContext(), BassBoostXService.class));
        // The connection is created once and kept, so onPause unbinds the same object that was
        // bound.
        if (serviceConnection == null) {
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder binder) {
                    BassBoostXService.LocalBinder b = (BassBoostXService.LocalBinder) binder;
                    service = b.getService();


                    updateBassKnob();


                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    service = null;
                }
            };
        }

        bindService(new Intent(this, BassBoostXService.class), serviceConnection, 0);
        // Updates the knob at once as well as in onServiceConnected.
        updateBassKnob();

        // After three or more taps, a new interstitial is requested (if consent allows) so a later
        // tap can show it. The count resets either way.
        if (tapCount >= 3) {
            if (consentInformation.canRequestAds()) {
                loadInterstitialAd();
            }
            tapCount = 0;
        }

    }

    @Override
    protected void onDestroy() {
        if (bannerAdView != null) {
            bannerAdView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Records this start with the rating library before asking whether its dialog should be
        // shown.
        RateThisApp.onStart(this);
        RateThisApp.showRateDialogIfNeeded(this);
    }
}
