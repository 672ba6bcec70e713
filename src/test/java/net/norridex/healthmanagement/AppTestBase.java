package net.norridex.healthmanagement;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Menu;
import android.view.Window;
import android.widget.ListView;

import com.android.internal.view.menu.MenuBuilder;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import net.norridex.healthmanagement.activities.MainActivity;
import net.norridex.healthmanagement.activities.SplashScreenActivity;
import net.norridex.healthmanagement.database.JournalDBHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.JournalServer;

/**
 * Starts the stand-in server, and clears the app's static state that outlives one test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected JournalServer server;

	@Before
	public void startServer() {
		server = JournalServer.get();
		server.reset();
	}

	@After
	public void clearStatics() throws Exception {
		setStatic(JournalDBHelper.class, "instance", null);
		setStatic(MainActivity.class, "mContent", null);
	}

	protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Runs the main looper until the condition holds, while background tasks go on. */
	protected static void until(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** The splash screen as the launcher starts it, run until it starts its next activity. */
	protected static Intent splashUntilNext() throws Exception {
		final Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		final Intent[] next = new Intent[1];
		until(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
		return next[0];
	}

	/** The app from its start to the main screen with its first list loaded. */
	protected static MainActivity startApp() throws Exception {
		Intent intent = splashUntilNext();
		final MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		until(() -> list(main) != null && list(main).getCount() > 0);
		return main;
	}

	/** The article list of the main screen's content. */
	protected static ListView list(Activity main) {
		return (ListView) main.findViewById(android.R.id.list);
	}

	/** The options menu as the window builds it for the action bar. */
	protected static Menu menu(Activity activity) {
		Menu menu = new MenuBuilder(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	/** No active network from now on. */
	protected static void offline() {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}
}
