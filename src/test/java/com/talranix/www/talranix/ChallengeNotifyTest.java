/*
 * Runs the ChallengeNotify service against a local TriviaServer that starts each test holding
 * challenge 1. Each test checks the notification the service posts and the serial number it stores
 * under "sn" in the "challengesdata" preferences. The server is started in the @Before method and
 * stopped in the @After method. check runs the service once, reads notification 1 and then cancels
 * every notification, so a later check in the same test sees only its own run.
 */
package com.talranix.www.talranix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import triviaserver.TriviaServer;

@RunWith(RobolectricTestRunner.class)
public class ChallengeNotifyTest {

    private Application context;
    private TriviaServer server;

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = new TriviaServer();
        // Serial 1 is new to a stored serial of 0, which is the default in lastSerialNumber, and
        // is not new once 1 is stored.
        server.addChallenge(1, "Capitals");
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private Notification check(Intent intent) {
        // handleIntent calls onHandleIntent on this thread, so the fetch and any notification are
        // done before the next line.
        Robolectric.buildIntentService(ChallengeNotify.class, intent).handleIntent();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // This is null when the service posted nothing, which the assertNull checks rely on.
        Notification notification = shadowOf(manager).getNotification(1);
        // Without this, the second check in the summing test would still find the first run's
        // notification.
        manager.cancelAll();
        return notification;
    }

    private int lastSerialNumber() {
        return context.getSharedPreferences("challengesdata", Context.MODE_PRIVATE).getInt("sn", 0);
    }

    @Test
    public void firstLaunchAlarmStartsTheServiceWhichNotifiesOfANewChallenge() throws Exception {
        // With firstrun at 0 the launch is expected to schedule the alarm that the next lines
        // fire.
        TalraNix.firstrun = 0;
        Robolectric.buildActivity(TalraNix.class).setup();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Sending the alarm's PendingIntent does by hand what the alarm would do when it fires;
        // Robolectric records the started service instead of running it.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        Intent started = shadowOf(context).getNextStartedService();
        // A non-null result means the intent names a service that the manifest declares.
        assertNotNull(context.getPackageManager().resolveService(started, 0));

        Notification notification = check(started);
        assertEquals("New Challenge posted", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("\"Capitals\" posted. Do not miss out.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, lastSerialNumber());
        // Tapping the notification must open TalraNix.
        assertEquals(TalraNix.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void severalNewChallengesAreSummedUpAndNothingNewNotifiesNothing() {
        // A stored serial of 1 marks challenge 1 as seen, so only 2 and 3 are new: the text counts
        // 2 and the stored serial moves to the highest, 3.
        context.getSharedPreferences("challengesdata", Context.MODE_PRIVATE).edit().putInt("sn", 1).commit();
        server.addChallenge(2, "Rivers");
        server.addChallenge(3, "Planets");

        assertEquals("2 New challenges posted. Do not miss out.", check(new Intent(context, ChallengeNotify.class)).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(3, lastSerialNumber());

        // Nothing lies above serial 3 on the server, so no notification is posted and the serial
        // stays 3.
        assertNull(check(new Intent(context, ChallengeNotify.class)));
        assertEquals(3, lastSerialNumber());
    }

    @Test
    public void withoutANetworkNothingIsFetched() {
        // A null active network makes the service see no connection, so it posts nothing and
        // leaves the serial at 0 although challenge 1 waits on the server.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        assertNull(check(new Intent(context, ChallengeNotify.class)));
        assertEquals(0, lastSerialNumber());
    }
}
