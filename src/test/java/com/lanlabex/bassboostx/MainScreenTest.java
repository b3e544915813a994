/*
 * Holds the helpers the other screen tests share, then tests the main screen. These cover launch,
 * consent ordering, the interstitial in front of the controls, the notification left on pause, the
 * rate prompt, the bass knob and the paid-version button. The ad, consent and interstitial code
 * these screens call posts its callbacks to the main looper, so most steps idle that looper before
 * asserting. setUp starts and registers the service before each test, so every screen built
 * afterwards binds to it.
 */
package com.lanlabex.bassboostx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Set in setUp before each test and used to read started activities, services and
     * notifications.
     */
    private Application app;

    /** Does the phone's part: creates and starts the service, and hands its binder to bindService. */
    static BassBoostXService startService() {
        // create() then startCommand(flags 0, start id 1). Its onBind binder is then registered
        // for the service's component, so every later bindService for it gets this binder. Screens
        // must be built after this call to reach it.
        BassBoostXService service = Robolectric.buildService(BassBoostXService.class).create().startCommand(0, 1).get();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BassBoostXService.class), service.onBind(null));
        return service;
    }

    static void idle() {
        // Runs everything queued on the main looper. Without it, posted ad loads, consent updates
        // and dialog listeners would not have run yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags a knob to its right-hand side, 5/6 of the way through its range. */
    static void turnRight(View knob) {
        // Only ACTION_DOWN is sent, at the right edge and mid height. Knob turns that into
        // atan2(w/2, 0) = 90° from the top, and (90 + 135) / 270 = 5/6 of the states; for 3000
        // states that is 2500.
        knob.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, knob.getWidth(), knob.getHeight() / 2f, 0));
    }

    static void answerConsentForm() {
        // Assumes the latest dialog is the consent form; its positive button stores a consenting
        // answer.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Dialog dismiss listeners are delivered as messages on the main looper, so the form's
        // listener only runs after this idle.
        idle();
    }

    /** Starts a screen and lets it run what it posted. */
    static <T extends Activity> ActivityController<T> start(Class<T> screen) {
        // setup() takes the screen through create, start, resume and visible. The idle after it
        // then runs what those steps posted.
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        idle();
        return controller;
    }

    /** Destroys the screen and checks that the banner in the container went with it. */
    static void destroyAndCheckTheBannerIsGone(ActivityController<?> controller, int container) {
        // The banner is taken before destroy because the screen may drop its children. The AdView
        // used here measures 0×0 unless loaded and not yet destroyed, so zero height shows that
        // destroy() reached it.
        View banner = ((FrameLayout) controller.get().findViewById(container)).getChildAt(0);
        controller.pause().stop().destroy();
        banner.measure(0, 0);
        assertEquals(0, banner.getMeasuredHeight());
    }

    private static ActivityController<BassBoostXMainActivity> start() {
        return start(BassBoostXMainActivity.class);
    }

    private Intent tapGetControls(BassBoostXMainActivity activity) {
        activity.findViewById(R.id.btnGetControls).performClick();
        idle();
        // Returns null when the tap started nothing.
        return shadowOf(app).getNextStartedActivity();
    }

    private static boolean opens(Intent intent, Class<?> activity) {
        // Compares class names only, and a null intent counts as not opening anything.
        return intent != null && intent.getComponent().getClassName().equals(activity.getName());
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        startService();
    }

    @Test
    public void launcherActivityShowsMainScreenAndStartsTheService() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Builds whatever activity the launcher entry resolves to. asSubclass throws if that is
        // not the main screen.
        BassBoostXMainActivity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(BassBoostXMainActivity.class), launch).setup().get();

        assertTrue(activity.findViewById(R.id.bs) instanceof Knob);
        assertTrue(activity.findViewById(R.id.btnGetControls) instanceof Button);
        assertTrue(activity.findViewById(R.id.paidVersionBtn) instanceof Button);
        assertTrue(activity.findViewById(R.id.consentButton) instanceof ImageButton);
        assertTrue(activity.findViewById(R.id.adMob) instanceof FrameLayout);
        assertTrue(opens(shadowOf(app).getNextStartedService(), BassBoostXService.class));
    }

    @Test
    public void consentFormComesBeforeControlsAndAds() {
        // Preferences are fresh, so no consent answer exists and the form must be showing.
        BassBoostXMainActivity first = start().get();
        FrameLayout banner = first.findViewById(R.id.adMob);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(0, banner.getChildCount());
        // Before an answer, tapping for the controls must start nothing.
        assertNull(tapGetControls(first));

        answerConsentForm();
        assertTrue(opens(tapGetControls(first), BassBoostXControlActivity.class));

        // The dialog count is taken before a second start. Once an answer is stored the form must
        // not show again, and the banner now holds an AdView.
        int dialogs = ShadowDialog.getShownDialogs().size();
        ActivityController<BassBoostXMainActivity> controller = start();
        BassBoostXMainActivity next = controller.get();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertTrue(((FrameLayout) next.findViewById(R.id.adMob)).getChildAt(0) instanceof AdView);

        View consentButton = next.findViewById(R.id.consentButton);
        // The consent button is expected to be visible because the consent info reports privacy
        // options as REQUIRED.
        assertEquals(View.VISIBLE, consentButton.getVisibility());
        consentButton.performClick();
        AlertDialog manage = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Manage Consent", shadowOf(manage).getTitle());
        // The negative answer to "Manage Consent" must close that dialog without opening the
        // privacy form.
        manage.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(manage.isShowing());

        consentButton.performClick();
        // The positive answer must open a new dialog, the privacy form, which differs from the
        // manage dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog privacyForm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(privacyForm != manage && privacyForm.isShowing());
        destroyAndCheckTheBannerIsGone(controller, R.id.adMob);
    }

    @Test
    public void controlsOpenThroughALoadedInterstitialAndANewOneLoadsAfterThreeTaps() {
        // The first start answers the consent form. The second start's idle then completes the
        // interstitial load it posted, which is why the field is non-null.
        start();
        answerConsentForm();
        ActivityController<BassBoostXMainActivity> controller = start();
        BassBoostXMainActivity activity = controller.get();
        assertNotNull(ReflectionHelpers.getField(activity, "interstitialAd"));

        // Each of the three taps must still open the controls and leaves the field null, so no new
        // ad is loaded between the taps.
        for (int tap = 0; tap < 3; tap++) {
            assertTrue(opens(tapGetControls(activity), BassBoostXControlActivity.class));
            assertNull(ReflectionHelpers.getField(activity, "interstitialAd"));
        }
        // A pause and resume followed by an idle must bring a fresh interstitial.
        controller.pause().resume();
        idle();
        assertNotNull(ReflectionHelpers.getField(activity, "interstitialAd"));

        // Advancing the clock two hours passes the one-hour expiry of the InterstitialAd used
        // here, so show() reports a failure instead. The controls must still open and the field
        // must still be cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2));
        assertTrue(opens(tapGetControls(activity), BassBoostXControlActivity.class));
        assertNull(ReflectionHelpers.getField(activity, "interstitialAd"));
    }

    @Test
    public void leavingPostsTheNotificationThatReopensTheMainScreen() {
        // Only a pause is needed for the notification to be posted.
        start().pause();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.bass_str), shadowOf(notification).getContentTitle());
        assertEquals(app.getString(R.string.applied_msg), shadowOf(notification).getContentText());
        // The notification's PendingIntent must lead back to the main screen.
        assertTrue(opens(shadowOf(notification.contentIntent).getSavedIntent(), BassBoostXMainActivity.class));
    }

    @Test
    public void rateDialogShowsOnTheTenthStartUntilTheUserSaysNoThanks() {
        ActivityController<BassBoostXMainActivity> controller = start();
        // The consent answer closes the first dialog before the baseline count is taken.
        answerConsentForm();
        int dialogs = ShadowDialog.getShownDialogs().size();
        // The loop restarts the screen for starts 2 to 9, so nine starts in all must show no new
        // dialog.
        for (int starts = 2; starts < 10; starts++) {
            controller.pause().stop().restart().resume();
        }
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // The tenth start reaches the rate prompt's ten-start threshold, and exactly one dialog
        // appears.
        controller.pause().stop().restart().resume();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        // "No, thanks" stores an opt-out, so the next start must show nothing.
        rate.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();

        controller.pause().stop().restart().resume();
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void bassKnobStoresAndAppliesTheStrengthAndShowsTheSavedValue() {
        // Registers a bass-boost effect with Robolectric's audio-effect shadow before the screen
        // starts.
        ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_BASS_BOOST.toString(),
                "0634f220-ddd4-11db-a0fc-0002a5d5c51c", AudioEffect.EFFECT_INSERT, "Bass Boost", "test"));
        ActivityController<BassBoostXMainActivity> controller = start();
        turnRight(controller.get().findViewById(R.id.bs));

        // 833 is round(1000 × 5/6). It is stored as a String under "bs" and must also be the
        // strength of the service's BassBoost.
        assertEquals("833", PreferenceManager.getDefaultSharedPreferences(app).getString("bs", null));
        BassBoost bassBoost = ReflectionHelpers.getStaticField(BassBoostXService.class, "bassBoost");
        assertEquals(833, bassBoost.getRoundedStrength());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("bs", "200").commit();
        // Resume must reload "bs" into the knob, which is why it shows 200 rather than the dragged
        // 833.
        controller.pause().resume();
        assertEquals(200, (int) ReflectionHelpers.getField(controller.get().findViewById(R.id.bs), "state"));
    }

    @Test
    public void paidVersionOpensTheStoreOrElseTheWebPage() {
        View paid = start().get().findViewById(R.id.paidVersionBtn);
        // Robolectric starts any intent by default, so the first tap is expected to open the
        // market URI.
        paid.performClick();
        assertEquals(Uri.parse("market://details?id=com.example.bassboostxpaid"), shadowOf(app).getNextStartedActivity().getData());

        Uri web = Uri.parse("http://play.google.com/store/apps/details?id=com.example.bassboostxpaid");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the web URI gets a resolving activity. checkActivities(true) makes startActivity
        // throw ActivityNotFoundException for anything unresolved, so the second tap must end on
        // the web page.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
        shadowOf(app).checkActivities(true);
        paid.performClick();
        assertEquals(web, shadowOf(app).getNextStartedActivity().getData());
    }
}
