/*
 * Robolectric tests of the main screen. Each test may first edit the server's JSON data, then
 * starts the app and drives the left category menu, search, right menu, action menu or banner. It
 * then checks the article list, titles, started intents and the requests the server recorded. The
 * static helpers read views. pick opens the left menu only when it is closed and idles the main
 * looper so the menu rows exist before one is tapped. Tests that start the app a second time call
 * clearStatics first. Tests that check that something did not happen sleep and idle the looper
 * before asserting.
 */
package net.norridex.healthmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Html;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.norridex.banners.AdImageView;
import net.norridex.banners.BegunAdView;
import net.norridex.healthmanagement.activities.ArticleActivity;
import net.norridex.healthmanagement.activities.MainActivity;
import net.norridex.healthmanagement.database.JournalProvider;
import net.norridex.healthmanagement.fragments.ArticlePreviewFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppTestBase {

	/**
	 * Finds the view by id inside v and reads its text; a missing view gives a
	 * NullPointerException and a view that is not a TextView gives a ClassCastException.
	 */
	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * The android.R.id.empty view inside the content frame holds the message the tests expect for
	 * an empty category, an empty favourites list, a search without results or no network.
	 */
	private static String emptyText(Activity main) {
		return text(main.findViewById(R.id.content_frame), android.R.id.empty);
	}

	/**
	 * Walks the adapter's items by position (getCount and getItemAtPosition), not the laid-out
	 * children, so every loaded article counts and the order is the list's order.
	 */
	private static List<Integer> ids(Activity main) {
		List<Integer> ids = new ArrayList<>();
		for (int i = 0; i < list(main).getCount(); i++)
			ids.add(((ArticleObject) list(main).getItemAtPosition(i)).id);
		return ids;
	}

	/**
	 * Its rows only exist as children once the menu has been shown and the main looper idled,
	 * which is why pick idles before calling getChildAt.
	 */
	private static ListView categories(Activity main) {
		return (ListView) main.findViewById(R.id.menu_frame_left).findViewById(android.R.id.list);
	}

	/** Opens the left menu with Home and taps its entry at the position. */
	private static void pick(MainActivity main, int position) {
		// Home toggles the menu (leftMenuSwitchesCategories shows a second click closing it), so
		// it is clicked only when the menu is hidden.
		if (!main.getSlidingMenu().isMenuShowing())
			shadowOf(main).clickMenuItem(android.R.id.home);
		shadowOf(Looper.getMainLooper()).idle();
		categories(main).getChildAt(position).performClick();
	}

	/**
	 * Articles are looked up by position id - 1, so the data must hold article n at index n - 1;
	 * for example article(7) is index 6. The tests edit the returned object before startApp to
	 * shape what the server answers.
	 */
	private JSONObject article(int id) throws Exception {
		return server.data().getJSONArray("articles").getJSONObject(id - 1);
	}

	/** The text a row's WebView shows: null while hidden (its text still loading). */
	private static String webData(Activity main, int row) {
		View v = list(main).getChildAt(row);
		// Every child is cast to WebView, so this helper only suits the about category, whose rows
		// are WebViews; the text is the data of the row's last loadDataWithBaseURL call.
		return v == null || v.getVisibility() != View.VISIBLE || shadowOf((WebView) v).getLastLoadDataWithBaseURL() == null ? null : shadowOf((WebView) v).getLastLoadDataWithBaseURL().data;
	}

	private static boolean logged(String message) {
		// Matches whole messages such as "ad unit journal_main" or "destroy", which AdView logs
		// under the tag "AdView".
		return ShadowLog.getLogsForTag("AdView").stream().anyMatch(l -> l.msg.equals(message));
	}

	@Test
	public void articleListShowsServerPagesAndEmptyTexts() throws Exception {
		// With short_img null, article 7 (first row, newest first) must hide its image while
		// article 6 keeps one. The added category 4 is the empty category that pick(main, 3) opens
		// later in this test.
		article(7).put("short_img", JSONObject.NULL);
		server.data().getJSONArray("categories").put(new JSONObject().put("id", 4).put("name", "Пусто"));
		MainActivity main = startApp();
		// Seven articles with a page size of 5 take two requests for category 1, from 0 and then
		// from 5.
		until(() -> list(main).getCount() == 7);
		assertEquals(Arrays.asList(7, 6, 5, 4, 3, 2, 1), ids(main));
		List<Map<String, String>> req = server.requests("PublicationsFull");
		assertEquals(2, req.size());
		for (int i = 0; i < 2; i++) {
			assertEquals("1", req.get(i).get("category"));
			assertEquals("5", req.get(i).get("limit"));
			assertEquals(i == 0 ? "0" : "5", req.get(i).get("from"));
		}
		View first = list(main).getChildAt(0), second = list(main).getChildAt(1);
		JSONObject a = article(7);
		assertEquals(a.getString("title"), text(first, R.id.item_article_name));
		// The server's date, in dd.MM.yyyy HH:mm:ss form, must show as day, full month name and
		// time in the default locale.
		assertEquals(new SimpleDateFormat("dd MMMM HH:mm", Locale.getDefault()).format(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US).parse(a.getString("created_date"))), text(first, R.id.item_article_date));
		assertEquals(Html.fromHtml(a.getString("short_descr")).toString(), text(first, R.id.item_article_text));
		assertEquals(View.GONE, first.findViewById(R.id.item_article_img).getVisibility());
		assertEquals(View.VISIBLE, second.findViewById(R.id.item_article_img).getVisibility());
		// category 2 fits one page; its empty second page (from 4) does not set the empty text
		pick(main, 1);
		// Overall requests 3 and 4 belong to category 2: the first, from 0, returns its 4
		// articles, and the second asks from 4.
		until(() -> server.count("PublicationsFull") == 4 && list(main).getCount() == 4);
		assertEquals("4", server.requests("PublicationsFull").get(3).get("from"));
		// A plain until on a negative condition could pass before the second page arrives, so the
		// test waits and drains the looper first.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotEquals("Список статей пуст!", emptyText(main));
		// Position 3 is now the added category 4, which has no articles, so the plain empty-list
		// text is expected rather than the favourites text.
		pick(main, 3);
		until(() -> "Список статей пуст!".equals(emptyText(main)));
		assertEquals(0, list(main).getCount());
		// Once the app is offline, opening category 3 shows the connection message and no rows.
		offline();
		pick(main, 2);
		until(() -> "Проверьте подключение к сети!".equals(emptyText(main)));
		assertEquals(0, list(main).getCount());
	}

	@Test
	public void leftMenuSwitchesCategories() throws Exception {
		MainActivity main = startApp();
		// At start, category 1 is open and its name is the title. Menu rows show the name and
		// article count, while favourites has no count.
		assertEquals("Здоровье", main.getTitle().toString());
		assertFalse(main.getSlidingMenu().isMenuShowing());
		shadowOf(main).clickMenuItem(android.R.id.home);
		assertTrue(main.getSlidingMenu().isMenuShowing());
		shadowOf(Looper.getMainLooper()).idle();
		ListView cats = categories(main);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < cats.getChildCount(); i++)
			names.add(text(cats.getChildAt(i), R.id.item_category_title));
		assertEquals(Arrays.asList("Здоровье 7", "Питание 4", "Спорт 2", "Избранное"), names);
		// The click closes the menu and changes the title at once; the rows arrive later, hence
		// the until.
		cats.getChildAt(1).performClick();
		assertFalse(main.getSlidingMenu().isMenuShowing());
		assertEquals("Питание", main.getTitle().toString());
		until(() -> list(main).getCount() == 4);
		assertEquals(Arrays.asList(11, 10, 9, 8), ids(main));
		shadowOf(main).clickMenuItem(android.R.id.home);
		assertTrue(main.getSlidingMenu().isMenuShowing());
		// A second Home click closes the menu again.
		shadowOf(main).clickMenuItem(android.R.id.home);
		assertFalse(main.getSlidingMenu().isMenuShowing());
	}

	@Test
	public void favouritesListOnlyMarkedArticles() throws Exception {
		MainActivity main = startApp();
		pick(main, 3);
		assertEquals("Избранное", main.getTitle().toString());
		shadowOf(Looper.getMainLooper()).idle();
		// Favourites is category id 4 in the content fragment.
		assertEquals(4, ((ArticlePreviewFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getCategory().id);
		until(() -> "В избранном пока пусто!".equals(emptyText(main)));
		assertEquals(0, list(main).getCount());
		ContentValues cv = new ContentValues();
		cv.put("favourite", 1);
		// Sets favourite = 1 for articles 3 and 6 straight in the provider's table; reopening
		// favourites then lists them newest first, 6 then 3.
		for (int id : new int[] {3, 6})
			main.getContentResolver().update(JournalProvider.CONTENT_URI_ARTICLE, cv, "id = " + id, null);
		pick(main, 3);
		until(() -> list(main).getCount() == 2);
		assertEquals(Arrays.asList(6, 3), ids(main));
		// Every list request asks for category 1 only, so opening favourites sent none to the
		// server.
		for (Map<String, String> r : server.requests("PublicationsFull"))
			assertEquals("1", r.get("category"));
	}

	@Test
	public void searchListsResultsAndOpensThem() throws Exception {
		MainActivity main = startApp();
		until(() -> list(main).getCount() == 7);
		// Saved so the test can later show that the search added no PublicationsFull requests.
		int pages = server.count("PublicationsFull");
		ArticlePreviewFragment content = (ArticlePreviewFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// Calls the fragment's query listener directly instead of typing into a search view.
		content.onQueryTextSubmit("zzzz");
		until(() -> "По запросу \"zzzz\" ничего не найдено".equals(emptyText(main)));
		content.onQueryTextSubmit("витамин");
		until(() -> list(main).getCount() == 2);
		// Index 1 is the "витамин" search; index 0 was the "zzzz" search, which found nothing.
		Map<String, String> find = server.requests("PublicationsFind").get(1);
		assertEquals("витамин", find.get("query"));
		assertEquals("0", find.get("from"));
		assertEquals("5", find.get("limit"));
		assertEquals("витамин", main.getTitle().toString());
		assertEquals(Arrays.asList(11, 9), ids(main));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(pages, server.count("PublicationsFull"));
		// The click goes to the row's dummy_for_click view. The opened ArticleActivity gets
		// EXT_CATEGORY -1, the article id (9 for row 1) and the query as EXT_TEXT.
		list(main).getChildAt(1).findViewById(R.id.dummy_for_click).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(ArticleActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(-1, open.getIntExtra("EXT_CATEGORY", 0));
		assertEquals(9, open.getIntExtra("EXT_ID", 0));
		assertEquals("витамин", open.getStringExtra("EXT_TEXT"));
	}

	/** A horizontal swipe across the middle of the window, as a finger gives it. */
	private static void swipe(Activity main, float fromX, float toX) {
		View window = main.getWindow().getDecorView();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < actions.length; i++)
			window.dispatchTouchEvent(MotionEvent.obtain(0, i * 50, actions[i], i == 0 ? fromX : toX, window.getHeight() / 2f, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void rightMenuLoadsTheAdvicePage() throws Exception {
		MainActivity main = startApp();
		View right = main.findViewById(R.id.menu_frame_right);
		WebView web = (WebView) right.findViewById(R.id.webview);
		// A right-to-left swipe shows the right menu, whose WebView loads advices.html from the
		// server base. After Home closes it, a left-to-right swipe shows the category menu and not
		// the right one.
		swipe(main, 250, 50);
		assertTrue(right.isShown());
		until(() -> shadowOf(web).getLastLoadedUrl() != null);
		assertEquals(server.base() + "/pages/advices.html", shadowOf(web).getLastLoadedUrl());
		shadowOf(main).clickMenuItem(android.R.id.home);
		assertFalse(main.getSlidingMenu().isMenuShowing());
		swipe(main, 50, 250);
		assertTrue(categories(main).isShown());
		assertFalse(right.isShown());
	}

	@Test
	public void actionsMenuDialsOrdersCallAndMails() throws Exception {
		MainActivity main = startApp();
		// Item 0 holds the actions submenu. The test expects id 123 to dial, 124 to open the
		// callback form and 125 to start a mail.
		SubMenu sub = menu(main).findItem(0).getSubMenu();
		assertEquals("Действия", sub.getItem().getTitle().toString());
		assertEquals("Позвонить Заказать звонок Написать письмо", sub.getItem(0).getTitle() + " " + sub.getItem(1).getTitle() + " " + sub.getItem(2).getTitle());
		shadowOf(main).clickMenuItem(123);
		Intent dial = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+74950000000", dial.getDataString());

		shadowOf(main).clickMenuItem(125);
		Intent mail = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(Arrays.asList("editor@journal.example"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		assertEquals("Вопрос в редакцию", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		shadowOf(main).clickMenuItem(124);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ViewGroup form = (ViewGroup) shadowOf(dialog).getView();
		// The form holds two EditTexts: the name first, then the phone number.
		assertEquals(2, form.getChildCount());
		((EditText) form.getChildAt(0)).setText("Иван");
		((EditText) form.getChildAt(1)).setText("+79990001122");
		// The paused executor holds the callback request until runAll, so the content fragment is
		// removed while the request is pending; the thank-you toast must still appear.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// the list is left while the request runs
		main.getSupportFragmentManager().beginTransaction().remove(main.getSupportFragmentManager().findFragmentById(R.id.content_frame)).commit();
		main.getSupportFragmentManager().executePendingTransactions();
		background.runAll();
		until(() -> "Запрос отправлен, спасибо".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		// The request body is JSON carrying the phone and name typed into the form.
		JSONObject body = new JSONObject(server.requests("SendCallbackEmail").get(0).get("body"));
		assertEquals("+79990001122", body.getString("phoneNumber"));
		assertEquals("Иван", body.getString("senderName"));
	}

	@Test
	public void actionsMenuHidesMissingValues() throws Exception {
		JSONObject actions = server.data().getJSONObject("actions");
		// A value of the string "null" and an empty value each hide their item, leaving only 124
		// (the callback form).
		actions.put("CallNumber", "null").put("EmailAddress", "");
		SubMenu sub = menu(startApp()).findItem(0).getSubMenu();
		assertEquals(1, sub.size());
		assertEquals(124, sub.getItem(0).getItemId());
		clearStatics();
		// When the callback action is also "null", no item is left and item 0 itself is missing.
		actions.put("CallbackEmail", "null");
		assertNull(menu(startApp()).findItem(0));
	}

	@Test
	public void rateOpensTheStorePage() throws Exception {
		MainActivity main = startApp();
		// Builds the options menu first so that action_rating exists to be clicked.
		menu(main);
		shadowOf(main).clickMenuItem(R.id.action_rating);
		Intent rate = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=net.norridex.healthmanagement", rate.getDataString());
	}

	@Test
	public void aboutCategoryShowsFullTexts() throws Exception {
		// Category -1 becomes the first category, so it opens at start. Its rows show the full
		// texts of articles 15 and 14, each asked for with PublicationFullText.
		server.data().getJSONArray("categories").put(new JSONObject().put("id", -1).put("name", "О журнале"));
		MainActivity main = startApp();
		assertEquals("О журнале", main.getTitle().toString());
		until(() -> list(main).getCount() == 2 && webData(main, 0) != null && webData(main, 1) != null);
		assertEquals(article(15).getString("full_text"), webData(main, 0));
		assertEquals(article(14).getString("full_text"), webData(main, 1));
		List<String> asked = new ArrayList<>();
		for (Map<String, String> r : server.requests("PublicationFullText"))
			asked.add(r.get("id"));
		assertTrue(asked.containsAll(Arrays.asList("14", "15")));

		// offline, with no text cached, a fresh list shows the notice
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		ContentValues cv = new ContentValues();
		cv.putNull("full_text");
		// Removes the stored full texts for category -1 so that, once offline, reopening it
		// through pick(main, 0) has nothing to show and each row gets the bold connection notice.
		main.getContentResolver().update(JournalProvider.CONTENT_URI_ARTICLE, cv, "category_id = -1", null);
		offline();
		pick(main, 0);
		until(() -> list(main).getCount() == 2 && "<b>Проверьте подключение к сети!</b>".equals(webData(main, 0)) && "<b>Проверьте подключение к сети!</b>".equals(webData(main, 1)));
	}

	@Test
	public void bannerFollowsTheServersChoice() throws Exception {
		// The controller keeps hold of the activity so the test can destroy it and see AdView log
		// "destroy" only then.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, splashUntilNext()).setup();
		FrameLayout banner = (FrameLayout) controller.get().findViewById(R.id.banner_frame);
		until(() -> banner.getChildCount() == 1);
		assertTrue(banner.getChildAt(0) instanceof AdView);
		assertTrue(logged("ad unit journal_main"));
		// The banner is asked for with activity_key journal_main and size 1.
		Map<String, String> req = server.requests("getAdvertiser").get(0);
		assertEquals("journal_main", req.get("activity_key"));
		assertEquals("1", req.get("size"));
		assertFalse(logged("destroy"));
		controller.pause().stop().destroy();
		assertTrue(logged("destroy"));

		// The index is the advertiser code the server returns for journal_main: 0 expects
		// AdImageView, 1 BegunAdView, 2 the Mobclix view and 3 no banner.
		Class<?>[] views = {AdImageView.class, BegunAdView.class, MobclixMMABannerXLAdView.class, null};
		for (int code = 0; code < views.length; code++) {
			clearStatics();
			server.data().getJSONObject("advertisers").put("journal_main", code);
			FrameLayout frame = (FrameLayout) startApp().findViewById(R.id.banner_frame);
			// The first request came from the controller run and each loop start adds one, so code
			// 0 waits for 2 requests, code 1 for 3, and so on.
			int asked = code + 2;
			until(() -> server.count("getAdvertiser") == asked);
			// An empty frame can only be checked after waiting, so the test sleeps and drains the
			// looper before asserting.
			if (views[code] == null) {
				Thread.sleep(300);
				shadowOf(Looper.getMainLooper()).idle();
				assertEquals(0, frame.getChildCount());
			} else {
				until(() -> frame.getChildCount() == 1);
				assertEquals(views[code], frame.getChildAt(0).getClass());
				// Every banner except BegunAdView (code 1) must carry journal_main as its tag.
				if (code != 1)
					assertEquals("journal_main", frame.getChildAt(0).getTag());
			}
		}
	}
}
