/*
 * Robolectric tests of the splash screen's start. Online, it fetches actions and categories once
 * each, keeps the actions in default shared preferences and the categories through JournalApp,
 * then starts MainActivity with KEY_CONNECTED true. With an empty category list it shows an error
 * and stays put. Offline, it either goes straight to MainActivity with KEY_CONNECTED false, when
 * categories are cached, or waits for connectivity broadcasts until a network is up.
 */
package net.norridex.healthmanagement;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.util.ArrayList;

import net.norridex.healthmanagement.activities.MainActivity;
import net.norridex.healthmanagement.activities.SplashScreenActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTestBase {

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private static void assertMain(Intent next, boolean connected) {
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.hasExtra(MainActivity.KEY_CONNECTED));
		// The default passed is !connected, so only a stored extra equal to the expected value
		// passes.
		assertEquals(connected, next.getBooleanExtra(MainActivity.KEY_CONNECTED, !connected));
	}

	private static String status(Activity splash) {
		return ((TextView) splash.findViewById(R.id.status)).getText().toString();
	}

	@Test
	public void onlineStartSavesActionsCachesCategoriesAndOpensMain() throws Exception {
		// splashUntilNext yields the intent the splash started, which must open MainActivity as
		// connected.
		assertMain(splashUntilNext(), true);
		// Actions are stored as one JSON string under the key "actions"; "{}" stands for nothing
		// stored.
		JSONObject actions = new JSONObject(PreferenceManager.getDefaultSharedPreferences(app()).getString("actions", "{}"));
		assertEquals("+74950000000", actions.getString("CallNumber"));
		assertEquals("editor@journal.example", actions.getString("EmailAddress"));
		ArrayList<CategoryObject> cats = JournalApp.getCategories(app());
		assertEquals(3, cats.size());
		assertEquals(1, cats.get(0).id);
		assertEquals("Здоровье", cats.get(0).name);
		// 7 is the count that the category menu shows next to its name.
		assertEquals(7, cats.get(0).count);
		assertEquals("Спорт", cats.get(2).name);
		assertEquals(1, server.count("Actions"));
		assertEquals(1, server.count("Categories"));
	}

	@Test
	public void noCategoriesFromServerShowsErrorAndStaysOnSplash() throws Exception {
		JSONArray cats = server.data().getJSONArray("categories");
		// Empties the server's category array in place so the category request returns none.
		while (cats.length() > 0)
			cats.remove(0);
		final SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		assertFalse(splash.getSupportActionBar().isShowing());
		// The error text appears, no activity starts, exactly one category request is made and
		// nothing is cached.
		until(() -> status(splash).equals("Что-то пошло не так) \n Попробуйте зайти позже"));
		assertNull(shadowOf(splash).getNextStartedActivity());
		assertEquals(1, server.count("Categories"));
		assertTrue(JournalApp.getCategories(app()).isEmpty());
	}

	@Test
	public void offlineWithCachedCategoriesOpensMainWithToast() throws Exception {
		// The first, online start caches the categories for the offline start that follows.
		splashUntilNext();
		offline();
		Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		// Offline with a cache, the next activity is started during setup without any wait, and no
		// second category request is made.
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertMain(next, false);
		assertTrue(splash.isFinishing());
		assertEquals(1, server.count("Categories"));
		// The "could not connect" toast comes from MainActivity once it is created with
		// KEY_CONNECTED false.
		Robolectric.buildActivity(MainActivity.class, next).setup();
		assertTrue(ShadowToast.showedToast("Не удалось подключиться к сети."));
	}

	@Test
	public void offlineWithoutCacheWaitsForConnectivityBroadcast() throws Exception {
		offline();
		ActivityController<SplashScreenActivity> c = Robolectric.buildActivity(SplashScreenActivity.class).setup();
		Activity splash = c.get();
		// Offline with no cache, the splash shows the connection status, starts nothing and makes
		// no category request.
		assertEquals("Проверьте подключение к сети", status(splash));
		assertNull(shadowOf(splash).getNextStartedActivity());
		assertEquals(0, server.count("Categories"));
		// one receiver while shown, none while paused
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
		// One receiver is registered while the splash is resumed, dropped on pause and registered
		// again on resume.
		assertEquals(1, shadowApp.getReceiversForIntent(change).size());
		c.pause();
		assertEquals(0, shadowApp.getReceiversForIntent(change).size());
		c.resume();
		assertEquals(1, shadowApp.getReceiversForIntent(change).size());
		// no cellular radio and Wi-Fi not available: it goes on waiting
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no mobile network info and Wi-Fi disconnected, the broadcast starts nothing.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
		app().sendBroadcast(change);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(splash).getNextStartedActivity());
		// Wi-Fi is set as connected, both as the active network and as the TYPE_WIFI entry, before
		// the second broadcast; the splash then loads the 3 categories and opens MainActivity as
		// connected.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		app().sendBroadcast(change);
		// One-element array so the lambda can keep the intent it found.
		final Intent[] next = new Intent[1];
		until(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
		assertMain(next[0], true);
		assertEquals(3, JournalApp.getCategories(app()).size());
	}
}
