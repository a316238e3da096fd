package com.talranix.www.talranix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import java.time.Duration;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import com.google.android.gms.ads.InterstitialAd;

@RunWith(RobolectricTestRunner.class)
public class TalraNixTest {

    private static final String HOME = "http://www.triviaserver.example/";

    private Context context;

    @Before
    public void resetApp() {
        context = RuntimeEnvironment.getApplication();
        TalraNix.firstrun = 0;
        TalraNix.autologin = 0;
        TalraNix.userloggedin = 0;
        TalraNix.premaccount = 0;
        TalraNix.LoginDialog = null;
    }

    private TalraNix launch() {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(TalraNix.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(TalraNix.class, intent).setup().get();
    }

    private static WebView webView(TalraNix activity) {
        return (WebView) activity.getFragmentManager().findFragmentByTag("webviewfragment").getView().findViewById(R.id.wvmain);
    }

    /** Lets the drawer's slide run its course: the frames that a phone would draw. */
    private static void settle(TalraNix activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 3; frame++) {
            activity.getWindow().getDecorView().draw(canvas);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchLoadsHomeWithSessionCookieShowsAdsAndSetsDailyAlarm() {
        context.getSharedPreferences("cookiedata", Context.MODE_PRIVATE).edit().putString("sessionid", "PHPSESSID=abc; path=/").commit();
        TalraNix activity = launch();

        WebView wv = webView(activity);
        assertEquals(HOME, shadowOf(wv).getLastLoadedUrl());
        assertEquals("PHPSESSID=abc; path=/", shadowOf(wv).getLastAdditionalHttpHeaders().get("Cookie"));
        assertEquals("Home", activity.getActionBar().getTitle());
        assertEquals(11, ((ListView) activity.findViewById(R.id.left_drawer)).getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        assertTrue(activity.mInterstitialAd.isLoaded());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(14, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        assertEquals(ChallengeNotify.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void drawerEntryLoadsItsPageAndLinksStayInTheWebView() {
        context.getSharedPreferences("cookiedata", Context.MODE_PRIVATE).edit().putString("sessionid", "PHPSESSID=abc; path=/").commit();
        TalraNix activity = launch();
        shadowOf((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();

        WebView wv = webView(activity);
        assertEquals(HOME + "challenges.php", shadowOf(wv).getLastLoadedUrl());
        assertEquals("Challenges", activity.getActionBar().getTitle());

        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, HOME + "help.php"));
        assertEquals(HOME + "help.php", shadowOf(wv).getLastLoadedUrl());
        assertEquals("PHPSESSID=abc; path=/", shadowOf(wv).getLastAdditionalHttpHeaders().get("Cookie"));

        View progressBar = activity.findViewById(R.id.progressBar);
        shadowOf(wv).getWebChromeClient().onProgressChanged(wv, 50);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        shadowOf(wv).getWebChromeClient().onProgressChanged(wv, 100);
        assertEquals(View.GONE, progressBar.getVisibility());
    }

    @Test
    public void homeButtonTogglesTheDrawerAndBackClosesIt() {
        TalraNix activity = launch();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        View list = activity.findViewById(R.id.left_drawer);

        shadowOf(activity).clickMenuItem(android.R.id.home);
        settle(activity);
        assertTrue(drawer.isDrawerOpen(list));
        assertEquals("TalraNix", activity.getActionBar().getTitle());

        shadowOf(activity).clickMenuItem(android.R.id.home);
        settle(activity);
        assertFalse(drawer.isDrawerOpen(list));
        assertEquals("Home", activity.getActionBar().getTitle());

        shadowOf(activity).clickMenuItem(android.R.id.home);
        settle(activity);
        activity.onBackPressed();
        settle(activity);
        assertFalse(drawer.isDrawerOpen(list));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backGoesBackInTheWebViewThenLeavesTheApp() {
        TalraNix activity = launch();
        WebView wv = webView(activity);
        shadowOf(wv).pushEntryToHistory(HOME);
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, HOME + "help.php");
        shadowOf(wv).pushEntryToHistory(HOME + "help.php");

        activity.onBackPressed();
        assertEquals(HOME, wv.getUrl());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitFinishesAndEndsTheProcess() {
        TalraNix activity = launch();
        SecurityManager system = System.getSecurityManager();
        int[] status = {-1};
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit");
            }
        });
        try {
            shadowOf((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(10);
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(system);
        }
        assertTrue(activity.isFinishing());
        assertEquals(0, status[0]);
    }

    @Test
    public void interstitialShownOnDestroyOnlyToUsersWhoAreNotPremium() {
        ActivityController<TalraNix> free = Robolectric.buildActivity(TalraNix.class).setup();
        InterstitialAd ad = free.get().mInterstitialAd;
        free.destroy();
        assertTrue(ad.shown);

        context.getSharedPreferences("premium", Context.MODE_PRIVATE).edit().putString("premiumvalue", "1").commit();
        ActivityController<TalraNix> premium = Robolectric.buildActivity(TalraNix.class).setup();
        assertEquals(View.GONE, premium.get().findViewById(R.id.adView).getVisibility());
        premium.destroy();
        assertEquals(null, premium.get().mInterstitialAd);
    }
}
