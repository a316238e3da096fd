/*
 * Checks the server for challenges posted since the last one seen and raises at most one
 * notification about them; it is started by an alarm and runs off the main thread. It does nothing
 * without an active connection. Otherwise it sends the serial stored under "sn" in the
 * "challengesdata" preferences as a query parameter, parses the JSON reply, and saves the serial
 * of the last array element so the next run asks only for later ones. TalraNix reads that same key
 * to decide whether to schedule this service. One new challenge yields a message naming it, and
 * several yield a count.
 */
package com.talranix.www.talranix;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.NotificationCompat;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChallengeNotify extends IntentService {

    public ChallengeNotify() {
        super("ChallengeNotify");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Stays empty whenever the request fails, because it is assigned only after the whole body
        // has been read; the empty check further down then skips parsing and notifying.
        String ChallengeContent = "";
        int lastsn = 0;

        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {


            InputStream inputStream = null;

            try {

                // Retrive the stored serial number of the last challenge posted
                SharedPreferences prefs = this.getSharedPreferences("challengesdata", Context.MODE_PRIVATE);
                // A missing key gives 0, so the first run asks with lastsn=0.
                lastsn = prefs.getInt("sn",0);

                String url = "http://www.triviaserver.example/challengesdata.php?lastsn=" + lastsn;

                URL urlconnect = new URL(url);

                URLConnection urlConnection = urlconnect.openConnection();
                inputStream = new BufferedInputStream(urlConnection.getInputStream());

                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

                StringBuilder stringBuilder = new StringBuilder();

                String line;
                String newLine = System.getProperty("line.separator");

                while ((line = bufferedReader.readLine()) != null) {
                    // readLine strips line endings, so the platform separator is appended again
                    // after each line.
                    stringBuilder.append(line + newLine);
                }
                ChallengeContent = stringBuilder.toString();

                inputStream.close();

            } catch (Exception e) {
                // Any failure, such as no route to the host or a read error, is only printed, and
                // the run ends quietly with ChallengeContent still empty.
                System.out.println("Exception" + e);
            }



            if (!ChallengeContent.equals(""))
            {
                // Process Response received from Host
                int newlastsn = lastsn;
                int challengescount = 0;
                String notimessage = "";
                String message1part = "\"";

                String message2part = "\" posted. Do not miss out.";
                String message3part = " New challenges posted. Do not miss out.";

                try {
                    JSONObject jObject = new JSONObject(ChallengeContent);
                    JSONArray jsonArray = jObject.getJSONArray("challenges");
                    // Taken before the loop so a summary can replace the single-name text when
                    // more than one challenge arrives.
                    challengescount = jsonArray.length();

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);

                        String sn = obj.getString("sn");
                        String name = obj.getString("name");

                        // Each pass overwrites the text, so only the last challenge's name
                        // survives into the notification.
                        notimessage = message1part + name + message2part;

                        // The last element's "sn" is the one kept, whatever order the array is in;
                        // a reply with an empty array leaves newlastsn equal to lastsn, so nothing
                        // is saved.
                        newlastsn = Integer.parseInt(sn);
                    }


                } catch (JSONException e) {
                    // A malformed reply keeps whatever the loop had set before the error, so a
                    // partly read array can still move the stored serial.
                    e.printStackTrace();
                }

                // Save only if we have got new challenges posted
                if (newlastsn != lastsn) {
                    // Store the serial number of the last challenge for the next check
                    SharedPreferences.Editor editor = this.getSharedPreferences("challengesdata", Context.MODE_PRIVATE).edit();
                    editor.putInt("sn", newlastsn);
                    editor.commit();
                }

                // For example, three entries give "3 New challenges posted. Do not miss out.",
                // while one entry keeps the quoted-name text built in the loop.
                if (challengescount > 1 && newlastsn != lastsn )
                {
                    // Multiple challenges posted. Summarise them in one message
                    notimessage = challengescount + message3part;
                }

                // Notification formatting
                if (notimessage != "")
                {
                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(this)
                                    .setSmallIcon(R.drawable.ic_launcher)
                                    .setContentTitle("New Challenge posted")
                                    .setContentText(notimessage);

                    // Tapping the notification removes it.
                    mBuilder.setAutoCancel(true);
                    Intent resultIntent = new Intent(this, TalraNix.class);
                    // FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent and updates
                    // its extras instead of creating another.
                    PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    mBuilder.setContentIntent(resultPendingIntent);

                    // A fixed id makes each new notification replace the previous one instead of
                    // stacking.
                    int mNotificationId = 1;

                    NotificationManager mNotifyMgr = (NotificationManager)
                            getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotifyMgr.notify(mNotificationId, mBuilder.build());

                }
            } // Response from web service

        } // Network connection check

    }
}
