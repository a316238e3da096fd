/*
 * Launches the TalraNix activity under Robolectric against a local TriviaServer that holds one
 * ordinary member. The tests check the web view's pages and session cookie, the navigation drawer,
 * back and exit, the ads, the daily alarm and the login form. Static fields of TalraNix are reset
 * before each test because static fields can keep values from an earlier test. The app and the
 * tests share state through the "cookiedata", "logindata" and "premium" preference files. logIn
 * fills the form, clicks the button and polls with waitFor until the answer arrives from the
 * server thread.
 */
package com.talranix.www.talranix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.android.gms.ads.InterstitialAd;

import triviaserver.TriviaServer;

@RunWith(RobolectricTestRunner.class)
public class TalraNixTest {

    /**
     * The app loads this address as its home page, and the drawer pages are paths under it.
     */
    private static final String HOME = "http://www.triviaserver.example/";

    private Context context;
    private TriviaServer server;

    @Before
    public void resetApp() throws Exception {
        server = new TriviaServer();
        // This member is not premium; the premium test adds its own member.
        server.addMember("alice", "secret", false);
        server.start();
        context = RuntimeEnvironment.getApplication();
        TalraNix.firstrun = 0;
        TalraNix.autologin = 0;
        TalraNix.userloggedin = 0;
        TalraNix.premaccount = 0;
        TalraNix.LoginDialog = null;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private TalraNix launch() {
        // Building from the launch intent also checks that the manifest makes TalraNix the
        // launcher activity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(TalraNix.class.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume, so the fragments, ads and alarm exist when this
        // returns.
        return Robolectric.buildActivity(TalraNix.class, intent).setup().get();
    }

    private static WebView webView(TalraNix activity) {
        // This fails with a NullPointerException while the login page is shown, since there is
        // then no fragment with this tag.
        return (WebView) activity.getFragmentManager().findFragmentByTag("webviewfragment").getView().findViewById(R.id.wvmain);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The loop polls at most 500 times with 20 ms sleeps, about ten seconds in all, and idles
        // the main looper each round so work posted from background threads is delivered. On
        // timeout it returns quietly and leaves the failure to the caller's assertion.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static View tapDrawerEntry(TalraNix activity, int position) {
        shadowOf((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
        // Position 6 is the login entry and shows "loginfragment"; every other position is
        // expected to show the web view fragment. The method returns null when no fragment has the
        // tag.
        Fragment page = activity.getFragmentManager().findFragmentByTag(position == 6 ? "loginfragment" : "webviewfragment");
        return page == null ? null : page.getView();
    }

    /** Types the user id and password into the login form and taps the button; returns the answer shown. */
    private static String logIn(TalraNix activity, View form, String userid, String password, boolean remember)
            throws InterruptedException {
        ((EditText) form.findViewById(R.id.editTextid)).setText(userid);
        EditText passwordField = (EditText) form.findViewById(R.id.editTextpwd);
        passwordField.setText(password);
        ((CheckBox) form.findViewById(R.id.checkBox)).setChecked(remember);
        // This gives the activity a focused view, as a user's typing into the field would.
        shadowOf(activity).setCurrentFocus(passwordField);
        TextView response = (TextView) form.findViewById(R.id.textViewresponse);
        // After the reset, the latest toast can only come from this login.
        ShadowToast.reset();
        form.findViewById(R.id.loginbutton).performClick();
        // "Loggin in ..." is the exact interim text shown while the request runs. Any other text
        // ends the wait, including the empty text shown when the server cannot be reached.
        waitFor(() -> !response.getText().toString().equals("Loggin in ..."));
        return response.getText().toString();
    }

    private SharedPreferences prefs(String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Lets the drawer's slide run its course: the frames that a phone would draw. */
    private static void settle(TalraNix activity) {
        // Advancing the main looper clock by a second runs the drawer's timed callbacks before the
        // frames are drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 3; frame++) {
            activity.getWindow().getDecorView().draw(canvas);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchLoadsHomeWithSessionCookieShowsAdsAndSetsDailyAlarm() {
        // The stored cookie is expected to be sent as the Cookie header with the home page load.
        prefs("cookiedata").edit().putString("sessionid", "PHPSESSID=abc; path=/").commit();
        TalraNix activity = launch();

        WebView wv = webView(activity);
        assertEquals(HOME, shadowOf(wv).getLastLoadedUrl());
        assertEquals("PHPSESSID=abc; path=/", shadowOf(wv).getLastAdditionalHttpHeaders().get("Cookie"));
        assertEquals("Home", activity.getActionBar().getTitle());
        // The drawer lists 11 entries at positions 0 to 10. In these tests, 1 opens the challenges
        // page, 6 opens login and 10 exits.
        assertEquals(11, ((ListView) activity.findViewById(R.id.left_drawer)).getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        // The InterstitialAd class on this classpath marks itself loaded in loadAd, so this only
        // checks that the activity asked for an ad.
        assertTrue(activity.mInterstitialAd.isLoaded());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        // The alarm fires at 14:00 local time and repeats every INTERVAL_DAY, starting
        // ChallengeNotify.
        assertEquals(14, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        assertEquals(ChallengeNotify.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void drawerEntryLoadsItsPageAndLinksStayInTheWebView() {
        prefs("cookiedata").edit().putString("sessionid", "PHPSESSID=abc; path=/").commit();
        TalraNix activity = launch();
        tapDrawerEntry(activity, 1);

        WebView wv = webView(activity);
        assertEquals(HOME + "challenges.php", shadowOf(wv).getLastLoadedUrl());
        assertEquals("Challenges", activity.getActionBar().getTitle());

        // A return of true means the app loads the link itself. Links on the home site are loaded
        // with the session cookie, and other sites are loaded without it.
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, HOME + "help.php"));
        assertEquals(HOME + "help.php", shadowOf(wv).getLastLoadedUrl());
        assertEquals("PHPSESSID=abc; path=/", shadowOf(wv).getLastAdditionalHttpHeaders().get("Cookie"));
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://elsewhere.example/"));
        assertEquals("http://elsewhere.example/", shadowOf(wv).getLastLoadedUrl());
        assertNull(shadowOf(wv).getLastAdditionalHttpHeaders().get("Cookie"));

        View progressBar = activity.findViewById(R.id.progressBar);
        // The bar is expected to be visible while progress is below 100 and gone at 100.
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

        // android.R.id.home is the action bar's home button, and each tap toggles the drawer.
        // While the drawer is open the title is "TalraNix"; when it closes, the page's title
        // returns.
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
        // Back while the drawer is open only closes the drawer and keeps the activity running.
        activity.onBackPressed();
        settle(activity);
        assertFalse(drawer.isDrawerOpen(list));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backGoesBackInTheWebViewThenLeavesTheApp() {
        TalraNix activity = launch();
        WebView wv = webView(activity);
        // History is pushed by hand because the shadow web view only records loads. The first back
        // goes to HOME, and the second back, with no earlier page left, finishes the activity.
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
        // The exit entry's System.exit call then records its status and throws instead of ending
        // the test JVM. checkPermission allows everything else, including setting the old manager
        // back.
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
            // The SecurityException thrown by the exit check passes out of the item click and is
            // dropped here.
            tapDrawerEntry(activity, 10);
        } catch (SecurityException expected) {
        } finally {
            // The old manager is restored in finally, so later tests can exit normally whatever
            // this test throws.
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
        // Without a premium flag, destroying the activity is expected to show the interstitial.
        assertTrue(ad.shown);

        // A stored "premiumvalue" of "1" makes the launch hide the banner, and the interstitial
        // field is expected to be null after destroy.
        prefs("premium").edit().putString("premiumvalue", "1").commit();
        ActivityController<TalraNix> premium = Robolectric.buildActivity(TalraNix.class).setup();
        assertEquals(View.GONE, premium.get().findViewById(R.id.adView).getVisibility());
        premium.destroy();
        assertEquals(null, premium.get().mInterstitialAd);
    }

    @Test
    public void ordinaryMemberLogsInAndIsSavedOnlyWithRemember() throws Exception {
        TalraNix activity = launch();
        View form = tapDrawerEntry(activity, 6);

        // Ordinary members get the answer ending in a full stop; the premium answer has none, and
        // only that one is expected to set the premium flag.
        assertEquals("Logged in successfully.", logIn(activity, form, "alice", "secret", false));
        // The cookie is saved from the server's Set-Cookie header in the form PHPSESSID=<hex>;
        // path=/.
        assertTrue(prefs("cookiedata").getString("sessionid", "").matches("PHPSESSID=\\w+; path=/"));
        assertFalse(prefs("logindata").contains("userid"));
        assertFalse(prefs("premium").contains("premiumvalue"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());

        // With remember checked, the id and password are both kept in "logindata".
        logIn(activity, form, "alice", "secret", true);
        assertEquals("alice", prefs("logindata").getString("userid", null));
        assertEquals("secret", prefs("logindata").getString("password", null));
    }

    @Test
    public void premiumLoginHidesTheBannerAndLogoutClearsTheSession() throws Exception {
        server.addMember("bob", "gold", true);
        TalraNix activity = launch();
        View form = tapDrawerEntry(activity, 6);

        assertEquals("Logged in successfully", logIn(activity, form, "bob", "gold", false));
        assertEquals("1", prefs("premium").getString("premiumvalue", null));
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        assertFalse(prefs("logindata").contains("userid"));

        logIn(activity, form, "bob", "gold", true);
        assertEquals("bob", prefs("logindata").getString("userid", null));
        assertTrue(prefs("cookiedata").contains("sessionid"));

        // Tapping the login entry while logged in logs out. It clears the cookie and the premium
        // flag and shows the banner again, and the form is filled from the saved credentials.
        form = tapDrawerEntry(activity, 6);
        assertFalse(prefs("cookiedata").contains("sessionid"));
        assertFalse(prefs("premium").contains("premiumvalue"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        assertEquals("bob", ((EditText) form.findViewById(R.id.editTextid)).getText().toString());
        assertEquals("gold", ((EditText) form.findViewById(R.id.editTextpwd)).getText().toString());
        assertEquals("Login", activity.getActionBar().getTitle());
    }

    @Test
    public void wrongPasswordShowsTheRefusalAndNoServerShowsAToast() throws Exception {
        TalraNix activity = launch();
        View form = tapDrawerEntry(activity, 6);

        assertEquals("Invalid user id or password.", logIn(activity, form, "alice", "guess", true));
        assertFalse(prefs("logindata").contains("userid"));
        assertFalse(prefs("cookiedata").contains("sessionid"));

        // When the server is unreachable, the answer text becomes empty, a toast appears and
        // nothing is saved.
        server.stop();
        assertEquals("", logIn(activity, form, "alice", "secret", true));
        assertEquals("Network connection not available", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs("logindata").contains("userid"));
        // The server is restarted so that the @After method stops a running server.
        server.start();
    }

    @Test
    public void startWithSavedCredentialsLogsInAndReloadsHomeWithTheNewCookie() throws Exception {
        // With saved credentials, the launch logs in by itself behind a "Logging in." dialog. Once
        // the dialog closes, home is expected to reload with the new cookie.
        prefs("logindata").edit().putString("userid", "alice").putString("password", "secret").commit();
        TalraNix activity = launch();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Logging in.", shadowOf((AlertDialog) dialog).getTitle());
        waitFor(() -> !dialog.isShowing());

        String session = prefs("cookiedata").getString("sessionid", "");
        assertTrue(session.matches("PHPSESSID=\\w+; path=/"));
        WebView wv = webView(activity);
        assertEquals(HOME, shadowOf(wv).getLastLoadedUrl());
        assertEquals(session, shadowOf(wv).getLastAdditionalHttpHeaders().get("Cookie"));
    }
}
