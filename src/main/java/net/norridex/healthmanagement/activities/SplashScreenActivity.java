/*
 * Shows a status line while it checks the connection, loads the category list in a background
 * task, caches it and then opens MainActivity. Offline, it opens MainActivity flagged as not
 * connected if categories are already cached. Otherwise it registers a connectivity receiver that
 * reruns the check once Wi-Fi or mobile becomes available. The receiverConnected flag ties
 * registration in check to unregistration in onPause. The task falls back to the cache state it
 * was given when the download returns nothing.
 */
package net.norridex.healthmanagement.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import net.norridex.healthmanagement.CategoryObject;
import net.norridex.healthmanagement.Consts;
import net.norridex.healthmanagement.JournalApp;
import net.norridex.healthmanagement.R;
import net.norridex.healthmanagement.database.DataCacher;
import net.norridex.healthmanagement.network.InternetConnectionChecker;
import net.norridex.healthmanagement.network.NetworkUtils;

public class SplashScreenActivity extends SherlockActivity implements Consts {

    TextView status;
    /**
     * receiverConnected tracks registration, so the receiver is registered at most once and
     * unregistered only when it was registered.
     */
    boolean receiverConnected = false;
    BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        status = (TextView) findViewById(R.id.status);
        getSupportActionBar().hide();

        // Sends one screen-view hit named after this class to the app tracker, with advertising-id
        // collection turned on.
        Tracker t = ((JournalApp) getApplication()).getTracker(JournalApp.TrackerName.APP_TRACKER);
        t.enableAdvertisingIdCollection(true);
        t.setScreenName(getClass().getSimpleName());
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh receiver is built on every resume, and onPause has already unregistered the
        // previous one. It reruns check only when Wi-Fi or mobile reports itself available.
        receiver = new BroadcastReceiver() {// приёмник, вызывающий
            // метод check при
            // изменении состояния
            // подключения
            @Override
            public void onReceive(Context context, Intent intent) {

                ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                if ((wifi != null && wifi.isAvailable()) || (mobile != null && mobile.isAvailable())) {
                    check(SplashScreenActivity.this);
                }
            }
        };
        // The check runs at once on each resume, whatever the receiver later reports.
        check(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (receiverConnected) {
            unregisterReceiver(receiver);
            receiverConnected = false;
        }
    }

    private boolean checkCategoriesLoaded(Context context) {
        // More than one cached category counts as loaded, so a list of one or none does not.
        if (JournalApp.getCategories(context).size() > 1)
            return true;
        return false;
    }

    private void launchMainActivity(Boolean isConnected) {
        Intent intent = new Intent();
        // The main screen is opened with the connection flag, and this screen finishes so it is
        // not returned to.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClass(this, MainActivity.class);
        intent.putExtra(MainActivity.KEY_CONNECTED, isConnected);
        startActivity(intent);
        finish();
    }

    private void check(Context context) {
        status.setText("Проверка соединения...");

        // With a connection, the task is given the current cache state, so a failed download can
        // still open the main screen on cached data.
        if (InternetConnectionChecker.hasConnection(getApplicationContext()))
            new CategoriesLoaderTask(context, checkCategoriesLoaded(getApplicationContext())).execute();
        else {
            status.setText("Проверьте подключение к сети");

            // Offline with cached categories opens the main screen as not connected. Offline with
            // nothing cached waits for a connectivity broadcast.
            if (checkCategoriesLoaded(context))
                launchMainActivity(false);
            else
                // если категории не загружены и нет интернета
                if (!receiverConnected) {
                    // если не зарегистрирован приёмник
                    registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                    receiverConnected = true;
                }

        }
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            // Class.forName loads and initialises AsyncTask here, before any task is created.
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        // Opens the analytics session that onStop ends, and logs an event named after this class.
        FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
        FlurryAgent.logEvent(this.getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();

        FlurryAgent.onEndSession(this);
    }

    /**
     * Downloads and caches categories off the UI thread and reports progress on the status line.
     * Its result decides whether MainActivity opens.
     */
    public class CategoriesLoaderTask extends AsyncTask<Void, String, Boolean> implements Consts {

        Context mContext;
        boolean isLoad;

        public CategoriesLoaderTask(Context context, boolean isLoadedCategories) {
            mContext = context;
            isLoad = isLoadedCategories;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // publishProgress is called from the background thread, and onProgressUpdate shows the
            // message on the UI thread.
            publishProgress("Загружаем список категорий...");
            NetworkUtils.getActions(getApplicationContext());
            ArrayList<CategoryObject> result = NetworkUtils.getCategories();
            // An empty download keeps the flag passed in. For example, cached categories plus zero
            // downloaded ones still return true and open the main screen as connected.
            if (result.size() > 0) {
                DataCacher.cacheCategoriesList(getApplicationContext(), result);
                isLoad = true;
            } else
                publishProgress("Не удалось получить список категорий");
            return isLoad;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            status.setText(values[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // True opens MainActivity as connected. False leaves this screen showing a try-later
            // message.
            if (result)
                launchMainActivity(true);
            else
                status.setText("Что-то пошло не так) \n Попробуйте зайти позже");
        }

    }

}
