/*
 * Main activity: a navigation drawer whose entries load a page of the site into a WebView
 * fragment, show a login form, or close the app. Logins go through CheckLogin, which posts
 * credentials in the background, stores the Set-Cookie value under "cookiedata", and updates
 * static flags (userloggedin, premaccount, autologin) that the fragments read. PlanetFragment
 * copies that stored cookie into the WebView and its request headers, and calls autologin(). Once
 * per start, autologin() signs in with saved credentials when the WebView holds no cookie for the
 * site. onCreate shows or hides ads from the "premium" preference and schedules ChallengeNotify
 * daily while no challenge serial is stored.
 */
package com.talranix.www.talranix;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;

public class TalraNix extends Activity {

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private CharSequence mDrawerTitle;
    private CharSequence mTitle;
    private String[] mPageTitles;
    /**
     * Set in onCreate; autologin() uses it for preferences and for the progress dialog, so it must
     * run after onCreate.
     */
    static Context currentcontext;
    /**
     * Shown by autologin() and dismissed in CheckLogin.onPostExecute.
     */
    static ProgressDialog LoginDialog;
    /**
     * 1 for a premium account: the banner is hidden in PlanetFragment and the interstitial is
     * skipped in onDestroy.
     */
    static int premaccount = 0;
    static AdView mAdView;
    /**
     * 1 while an automatic login is in flight; CheckLogin then skips the text view and remember
     * flag, and afterwards dismisses the dialog and reloads entry 0.
     */
    static int autologin = 0;
    /**
     * Becomes 1 only when the server replies with one of the two success strings.
     */
    static int userloggedin = 0;
    /**
     * Counts autologin() calls since the last onStop; only the call made while it is 0 does any
     * work.
     */
    static int firstrun = 0;

    InterstitialAd mInterstitialAd;

    CheckLogin clogin = new CheckLogin();

    /**
     * Called from each PlanetFragment.onCreateView. Staticness of the flags means the result
     * carries over to later fragments and activity instances in the same process.
     */
    public void autologin() {
        // Check if the webview has a session cookie for the site
        // If not then autologin
        if (firstrun == 0) {
            String cookieval = CookieManager.getInstance().getCookie("http://www.triviaserver.example");

            // If there is no session assume
            // user not logged in
            if (cookieval == null || cookieval.isEmpty()) {
                // A missing cookie overrides an earlier success, because the WebView cannot be
                // signed in without it.
                userloggedin = 0;
            }

            if (userloggedin == 0) {
                // Login user with saved credentials
                autologin = 1;
                SharedPreferences prefs = currentcontext.getSharedPreferences("logindata", MODE_PRIVATE);
                String uid = prefs.getString("userid", "");
                String pwd = prefs.getString("password", "");
                // Both saved values must be non-empty; with no saved login, no request or dialog
                // is started.
                if (!uid.equals("") && !pwd.equals("")) {
                    // Login
                    LoginDialog = ProgressDialog.show(currentcontext, "Logging in.", "  Please wait ... ", true);
                    try {
                        // Argument order matters, because doInBackground reads by index: user id,
                        // password, text view (none here), context, remember flag.
                        new CheckLogin().execute(uid, pwd, null, currentcontext, false);
                    } catch (Exception e) {
                        Toast.makeText(this, "Network Connection not available", Toast.LENGTH_LONG).show();
                    }
                }
            }
            // Later fragments created during the same start see a non-zero count and skip the
            // cookie check.
            firstrun ++;
        } // End of firstrun check
    }


    protected void onStop() {
        super.onStop();
        // Reset so that autologin runs again on the next start
        firstrun = 0;
    }


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_satoshi_quiz);

        // Store the current activity context
        currentcontext = this;

        SharedPreferences prefs = getSharedPreferences("premium", MODE_PRIVATE);
        // When nothing is stored, the default "0" means the account is treated as non-premium and
        // ads are loaded.
        String premiumvalue = prefs.getString("premiumvalue", "0");
        mAdView = (AdView) findViewById(R.id.adView);

        if (premiumvalue.equals("0")) {
            premaccount = 0;
            if (mAdView != null ) {
                mAdView.setVisibility(View.VISIBLE);

            }
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);

            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            AdRequest iadRequest = new
                    AdRequest.Builder().build();
            mInterstitialAd.loadAd(iadRequest);

        }
        else
        {
            premaccount = 1;
            if (mAdView != null ) {
                mAdView.setVisibility(View.GONE);
            }

        }

        // Both start as the activity title; the drawer callbacks switch between them as it opens
        // and closes.
        mTitle = mDrawerTitle = getTitle();
        mPageTitles = getResources().getStringArray(R.array.planets_array);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        mDrawerList.setAdapter(new ArrayAdapter<String>(this, R.layout.drawer_list_item, mPageTitles));
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer,
                R.string.drawer_open, R.string.drawer_close) {

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                getActionBar().setTitle(mTitle);
                invalidateOptionsMenu();
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                getActionBar().setTitle(mDrawerTitle);
                invalidateOptionsMenu();
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // Setup automatic periodic checks for new challenges
        // Retrive the stored serial number of the last challenge posted
        SharedPreferences challenges = this.getSharedPreferences("challengesdata", Context.MODE_PRIVATE);
        int lastsn = challenges.getInt("sn", 0);
        // Scheduling happens only while no serial is stored; once ChallengeNotify saves a non-zero
        // serial, later launches do not register the alarm again.
        if (lastsn == 0) {
            // Start Periodic Service
            AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(this, ChallengeNotify.class);
            PendingIntent alarmIntent = PendingIntent.getService(this, 0, intent, 0);
            // Set the alarm to start at 2PM
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // Sets today's date at 14:00, keeping the current seconds; AlarmManager fires a
            // trigger time that has already passed straight away, then once a day.
            calendar.set(Calendar.HOUR_OF_DAY, 14);
            calendar.set(Calendar.MINUTE, 0);
            alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);
        }

        // On recreation the fragment manager restores the current fragment, so entry 0 is loaded
        // only on a fresh start.
        if (savedInstanceState == null) {
            selectItem(0);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_satoshi_quiz, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        mDrawerLayout.isDrawerOpen(mDrawerList);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle handles the home button that opens the drawer; every item is reported as
        // handled either way.
        if (mDrawerToggle.onOptionsItemSelected(item)) {

        }
        return true;
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectItem(position);
        }
    }

    /**
     * Maps drawer positions: 6 logs out and shows the login form, 10 closes the app, and any other
     * position becomes a WebView page. mPageTitles must have an entry at the position, or setTitle
     * throws.
     */
    private void selectItem(int position) {
        Fragment fragment = null;

        if (position == 6 || position == 10 ) {
            if (position != 10) {
                fragment = new LoginFragment();
                Bundle args = new Bundle();
                fragment.setArguments(args);

                // Logout process
                userloggedin = 0;
                autologin = 0;

                //Clear the cookie
                SharedPreferences settings = getSharedPreferences("cookiedata", MODE_PRIVATE);
                // With the stored cookie gone, the next PlanetFragment falls back to its empty
                // PHPSESSID default.
                settings.edit().remove("sessionid").commit();

                //Clear any premium purchase data
                SharedPreferences premsettings = getSharedPreferences("premium", MODE_PRIVATE);
                // Logging out also drops premium status, so the banner is shown again.
                premsettings.edit().remove("premiumvalue").commit();

                if (mAdView != null ) {
                    mAdView.setVisibility(View.VISIBLE);
                }

                premaccount = 0;
                FragmentManager fragmentManager = getFragmentManager();
                // onBackPressed looks only for "webviewfragment", so Back on the login form leaves
                // the activity.
                fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, "loginfragment").commit();
            }
            else
            {
                finish();
                System.exit(0);
            }

        } else {
            fragment = new PlanetFragment();
            Bundle args = new Bundle();
            args.putInt("URLSelected", position);
            fragment.setArguments(args);

            FragmentManager fragmentManager = getFragmentManager();
            // This tag is what onBackPressed uses to find the WebView for history navigation.
            fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, "webviewfragment").commit();
        }

        mDrawerList.setItemChecked(position, true);
        setTitle(mPageTitles[position]);
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    @Override
    public void setTitle(CharSequence title) {
        mTitle = title;
        getActionBar().setTitle(mTitle);
    }

    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Brings the drawer indicator in line with the drawer's restored open or closed state.
        mDrawerToggle.syncState();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Login form, prefilled from the "logindata" preferences; the button hands the entered values
     * to CheckLogin, which writes the reply into the response text view.
     */
    public static class LoginFragment extends Fragment {

        public LoginFragment() {
        }

        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.activity_login, container, false);

            Button loginbutton = (Button) rootView.findViewById(R.id.loginbutton);
            final EditText userid = (EditText) rootView.findViewById(R.id.editTextid);
            final EditText passwd = (EditText) rootView.findViewById(R.id.editTextpwd);
            final CheckBox remembercheckbox = (CheckBox) rootView.findViewById(R.id.checkBox);
            final TextView responseview = (TextView) rootView.findViewById(R.id.textViewresponse);

            // Preload login information
            SharedPreferences prefs = getActivity().getSharedPreferences("logindata", MODE_PRIVATE);
            String uid = prefs.getString("userid", "");
            String pwd = prefs.getString("password", "");

            userid.setText(uid);
            passwd.setText(pwd);

            loginbutton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(v.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                    responseview.setText("Loggin in ...");
                    String uid = userid.getText().toString();
                    String pwd = passwd.getText().toString();
                    Boolean rememberlogin = remembercheckbox.isChecked();

                    TalraNix sq = (TalraNix) getActivity();
                    try {
                        // CheckLogin is an inner class, so it is created through the hosting
                        // activity; the remember flag is passed boxed and cast back in
                        // doInBackground.
                        sq.new CheckLogin().execute(uid, pwd, responseview, getActivity(), rememberlogin);
                    } catch (Exception e) {
                        Toast.makeText(sq, "Network Connection not available", Toast.LENGTH_LONG).show();
                    }
                }
            });

            return rootView;
        }


    }

    /**
     * Posts the login form in doInBackground and handles the reply in onPostExecute on the main
     * thread, where it stores the session cookie, sets login and premium flags, and may save
     * credentials. Its fields are filled from the execute arguments.
     */
    private class CheckLogin extends AsyncTask {
        TextView responseview = null;
        Context con = null;
        String uid = "";
        String pwd = "";
        Boolean rememberlogin = false;

        protected void onPostExecute (Object response){
            String serverresponse;
            // Null means doInBackground caught a protocol or I/O error.
            if (response == null) {
                Toast.makeText(con, "Network connection not available", Toast.LENGTH_LONG).show();
                if (responseview != null) {
                    responseview.setText("");
                }
                if (LoginDialog != null) {
                    LoginDialog.dismiss();
                }
            } else {
                Header cookieHeader[] = ((HttpResponse) response).getHeaders("Set-Cookie");
                // Only the first Set-Cookie header is kept, and it is stored whole with any
                // attributes, which PlanetFragment later passes straight to the WebView.
                if (cookieHeader.length > 0) {
                    String cookievalue = cookieHeader[0].getValue();
                    // Store the cookie value for future use
                    SharedPreferences.Editor editor = con.getSharedPreferences("cookiedata", MODE_PRIVATE).edit();
                    editor.putString("sessionid", cookievalue);
                    editor.commit();
                }

                BufferedReader reader;
                HttpEntity entity = ((HttpResponse) response).getEntity();
                StringBuilder sb = new StringBuilder();

                try {

                    // 65728 is the reader's buffer size in characters.
                    reader = new BufferedReader(new InputStreamReader(entity.getContent()), 65728);
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        // Lines are joined without separators, so a reply is compared as one
                        // string.
                        sb.append(line);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                serverresponse = sb.toString();
                // Either spelling, with or without the final period, counts as signed in.
                if (serverresponse.equals("Logged in successfully") || serverresponse.equals("Logged in successfully.")) {
                    userloggedin = 1;
                }

                // Check if this loging request is part of an automted login cycle triggered by the app
                // or ia manual setting to not confuse user
                if (autologin == 0) {
                    responseview.setText(sb.toString());

                    // Only the spelling without a period sets premium; for example, "Logged in
                    // successfully." signs in but leaves ads on.
                    if (serverresponse.equals("Logged in successfully") ) {
                        // Update premium flag
                        SharedPreferences.Editor editor = con.getSharedPreferences("premium", MODE_PRIVATE).edit();
                        editor.putString("premiumvalue", "1");
                        editor.commit();
                        premaccount = 1;
                        if (mAdView != null ) {
                            mAdView.setVisibility(View.GONE);
                        }
                    }

                    // If login OK save the details for auto login next time the user visits the app
                    if ((serverresponse.equals("Logged in successfully.") || serverresponse.equals("Logged in successfully") || uid.equals("") && pwd.equals("")) && rememberlogin) {
                        SharedPreferences.Editor editor = con.getSharedPreferences("logindata", MODE_PRIVATE).edit();
                        editor.putString("userid", uid);
                        editor.commit();

                        editor.putString("password", pwd);
                        editor.commit();
                    }
                } else {
                    // Reloading entry 0 builds a new PlanetFragment, which picks up the cookie
                    // just stored.
                    autologin = 0;
                    LoginDialog.dismiss();
                    selectItem(0);
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                uid = params[0].toString();
                pwd = params[1].toString();

                // In the automatic path, the text view and remember flag are not read, so they
                // stay null and false.
                if (autologin == 0) {
                    rememberlogin = (Boolean) params[4];
                    responseview = (TextView) params[2];
                }
                con = (Context) params[3];


                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost("https://www.triviaserver.example/login.php");

                // Adding the user agent to request
                httppost.setHeader("User-Agent", "sqandroidapp");

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);

                // Add your data
                nameValuePairs.add(new BasicNameValuePair("userid", params[0].toString()));
                nameValuePairs.add(new BasicNameValuePair("pass", params[1].toString()));

                // Sent form-encoded as the fields "userid" and "pass".
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                // Setting the user agent to the client
                httpclient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, System.getProperty("sqandroidapp"));

                // The response is returned unread; its body is consumed later in onPostExecute.
                return httpclient.execute(httppost);
            } catch (ClientProtocolException e) {
            } catch (IOException e) {
            }

            return null;
        }
    }

    /**
     * Shows one page of the site, chosen by the "URLSelected" argument. Before loading, it applies
     * the stored session cookie to the WebView's cookie store and request headers.
     */
    public static class PlanetFragment extends Fragment {

        public PlanetFragment() {
        }

        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_webpage, container, false);
            // Indexes 0, 6 and any unmapped value load the site root.
            int i = getArguments().getInt("URLSelected");
            String loadurl = "http://www.triviaserver.example/";

            if ( i == 0) {
                loadurl = "http://www.triviaserver.example/";
            } else if ( i == 1 ) {
                loadurl = "http://www.triviaserver.example/challenges.php";
            } else if ( i == 2 ) {
                loadurl = "http://www.triviaserver.example/?instachallenge=1";
            } else if ( i == 3 ) {
                loadurl = "http://www.triviaserver.example/?solochallenge=1";
            } else if ( i == 4 ) {
                loadurl = "http://www.triviaserver.example/mystats.php";
            } else if ( i == 5 ) {
                loadurl = "http://www.triviaserver.example/?halloffame=1";
            } else if ( i == 6 ) {
                loadurl = "http://www.triviaserver.example/";
            } else if ( i == 7 ) {
                loadurl = "http://www.triviaserver.example/register.php";
            } else if ( i == 8 ) {
                loadurl = "http://www.triviaserver.example/help.php";
            } else if ( i == 9 ) {
                loadurl = "http://www.triviaserver.example/refer.php";
            }

            if ( premaccount == 1 && mAdView != null ) {
                mAdView.setVisibility(View.GONE);
            }

            // Set the cookie to webview
            SharedPreferences prefs = getActivity().getSharedPreferences("cookiedata",MODE_PRIVATE);
            // Without a stored session, an empty PHPSESSID cookie is sent instead.
            String cookievalue = prefs.getString("sessionid", "PHPSESSID=; path=/");


            WebView wvmain = (WebView) rootView.findViewById(R.id.wvmain);

            TalraNix sq = (TalraNix) getActivity();
            // Runs before the cookie is applied; if it starts a login, the result reselects entry
            // 0, so the page is loaded again with the new cookie.
            sq.autologin();

            final ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);


            WebSettings webSettings = wvmain.getSettings();
            // The site uses sessions, so the session cookie has to be passed on
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setCookie("http://www.triviaserver.example", cookievalue);

            final Map<String,String> headers = new HashMap<String, String>();
            headers.put("Cookie", cookievalue);

            webSettings.setJavaScriptEnabled(true);

            // Keep following links inside the webview, sending the cookie header to the site alone
            wvmain.setWebViewClient(new WebViewClient() {
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // The cookie header goes only to links on the site's own host, and other hosts
                    // get no extra headers; returning true keeps every link inside this WebView.
                    view.loadUrl(url, "www.triviaserver.example".equals(Uri.parse(url).getHost()) ? headers : new HashMap<String, String>());
                    return true;
                }
            });

            wvmain.setWebChromeClient(new WebChromeClient() {
                public void onProgressChanged(WebView view, int progress) {
                    // The progress meter will automatically disappear when we reach 100%
                    progressBar.setProgress(progress);
                    // At 100% the bar is hidden and is not shown again for later navigation in
                    // this fragment.
                    if (progress == 100) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            });

            wvmain.getSettings().setUserAgentString("sqandroidapp");
            wvmain.getSettings().setLoadWithOverviewMode(true);
            wvmain.getSettings().setUseWideViewPort(true);

            wvmain.loadUrl(loadurl, headers);

            return rootView;
        }

    }


    /**
     * Shows the interstitial as the activity closes, only for non-premium accounts and only if it
     * finished loading.
     */
    protected void onDestroy() {
        if (mInterstitialAd != null) {
            if (premaccount != 1) {
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }
            }
        }
        super.onDestroy();
    }

    @Override public void onBackPressed() {

        // An open drawer takes the Back press before any page history.
        if(mDrawerLayout.isDrawerOpen(Gravity.LEFT)){
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        }
        else
        {
            Fragment webviewfragment = getFragmentManager().findFragmentByTag("webviewfragment");
            if (webviewfragment == null)
            {
                super.onBackPressed();
            }
            else
            {

                WebView wvmain = (WebView) webviewfragment.getView().findViewById(R.id.wvmain);
                // Steps back through the WebView's own history before leaving the activity.
                if (wvmain.canGoBack())
                {
                    wvmain.goBack();
                }
                else
                {
                    super.onBackPressed();
                }

            }

        }

    }
}
