/*
 * Robolectric tests of the article reader. Each test starts from the main screen's list, opens
 * ArticleActivity and checks one area: the pager of article and ad pages, text zoom, in-page
 * navigation, paging that fetches older articles, RSS and hosted pages, search highlighting,
 * uncached text when offline, favourites, sharing, and results returned to MainActivity. The
 * static helpers find the pager, a page's fragment, its WebView and its HTML, and read one column
 * of a cached article. html waits because article text arrives from background tasks.
 */
package net.norridex.healthmanagement;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.norridex.healthmanagement.activities.ArticleActivity;
import net.norridex.healthmanagement.activities.MainActivity;
import net.norridex.healthmanagement.adapters.ArticleFragmentAdapter;
import net.norridex.healthmanagement.database.JournalProvider;
import net.norridex.healthmanagement.fragments.AdFragment;
import net.norridex.healthmanagement.fragments.ArticleFragment;
import net.norridex.healthmanagement.fragments.ArticleFragmentWebView;
import net.norridex.healthmanagement.fragments.ArticleFragmentWebViewRSS;
import net.norridex.healthmanagement.fragments.ArticlePreviewFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ArticleTest extends AppTestBase {

	/** Taps the preview in this row and opens the ArticleActivity it starts. */
	static ArticleActivity open(MainActivity main, int row) {
		ListView l = list(main);
		// The row is a list position. Subtracting the first visible position turns it into a child
		// index, because the ListView holds only its visible children.
		l.getChildAt(row - l.getFirstVisiblePosition()).findViewById(R.id.dummy_for_click).performClick();
		// The main screen starts the reader for a result, so the intent comes from the for-result
		// record.
		Intent i = shadowOf(main).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(ArticleActivity.class, i).setup().get();
	}

	static ViewPager pager(Activity a) {
		return (ViewPager) a.findViewById(R.id.pager);
	}

	static Fragment page(Activity a, int i) {
		// Fragments are looked up through the adapter by pager position.
		return ((ArticleFragmentAdapter) pager(a).getAdapter()).getFragment(i);
	}

	static WebView web(Fragment f) {
		return (WebView) f.getView().findViewById(R.id.fragment_article_text);
	}

	static String html(WebView w) throws Exception {
		// Runs the main looper until the WebView has received HTML through loadDataWithBaseURL.
		until(() -> shadowOf(w).getLastLoadDataWithBaseURL() != null);
		return shadowOf(w).getLastLoadDataWithBaseURL().data;
	}

	static String column(Activity a, String column, int id) {
		// Selects by the server id column, not _id; the assertion below fails when no such row is
		// cached.
		Cursor c = a.getContentResolver().query(JournalProvider.CONTENT_URI_ARTICLE, new String[] {column}, "id=" + id, null, null);
		assertTrue(c.moveToFirst());
		String s = c.getString(0);
		c.close();
		return s;
	}

	static ArticlePreviewFragment content(MainActivity main) {
		return (ArticlePreviewFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	@Test
	public void readingPagesTextAdFontAndPaging() throws Exception {
		MainActivity main = startApp();
		until(() -> list(main).getCount() == 7);
		ArticleActivity a = open(main, 2);
		// pages: hm-7, hm-6, ad of hm-6, hm-5 (the 3rd row), ...
		assertEquals(3, pager(a).getCurrentItem());
		Fragment f = page(a, 3);
		assertEquals("hm-5", ((ArticleFragment) f).getArticleUniqueId());
		WebView w = web(f);
		assertTrue(html(w).contains("Каждые двадцать минут смотрите вдаль"));
		// The text that is shown is also stored in the cache, under article id 5.
		assertTrue(column(a, "full_text", 5).contains("Каждые двадцать минут"));
		assertTrue(page(a, 2) instanceof AdFragment);
		// The ad page's first child is a WebView that loads the ad page from the server.
		assertEquals(server.base() + "/pages/ad1.html", shadowOf((WebView) ((ViewGroup) page(a, 2).getView()).getChildAt(0)).getLastLoadedUrl());

		View v = f.getView(), minus = v.findViewById(R.id.font_minus), plus = v.findViewById(R.id.font_plus);
		assertFalse(minus.isEnabled());
		// Six taps, but the stored step stops at 5. The asserted values fit a zoom of 100 + 25 ×
		// step: 5 gives 225, and one minus gives step 4 and 200.
		for (int i = 0; i < 6; i++)
			plus.performClick();
		assertEquals(225, w.getSettings().getTextZoom());
		assertEquals(5, PreferenceManager.getDefaultSharedPreferences(a).getInt("FONT_SCALE", -1));
		assertFalse(plus.isEnabled());
		minus.performClick();
		assertEquals(200, w.getSettings().getTextZoom());
		assertTrue(plus.isEnabled() && minus.isEnabled());

		View back = v.findViewById(R.id.navi_back);
		// Back and forward start disabled and are checked again after the WebViewClient sees a
		// page finish.
		assertFalse(back.isEnabled() || v.findViewById(R.id.navi_forward).isEnabled());
		// The start and finish callbacks are driven by hand around setCanGoBack, so when the page
		// finishes, back reads the WebView's history.
		shadowOf(w).getWebViewClient().onPageStarted(w, "http://x/link", null);
		shadowOf(w).setCanGoBack(true);
		shadowOf(w).getWebViewClient().onPageFinished(w, "http://x/link");
		assertTrue(back.isEnabled());

		// two older articles appear on the server: paging to the end must fetch from 7 articles, not 8 pages
		JSONArray all = server.data().getJSONArray("articles");
		// Each copy clones the first article's JSON with a new id and unique_id and an older day
		// (18 − id), so hm-17 is older than hm-16 and both sort after hm-1.
		for (int id = 16; id <= 17; id++)
			all.put(new JSONObject(all.getJSONObject(0).toString()).put("id", id).put("unique_id", "hm-" + id).put("datetime", "0" + (18 - id) + ".12.2025 10:00:00"));
		// Page 7 is the last of the 8 pages; reaching it loads older articles, and the count grows
		// to 10.
		pager(a).setCurrentItem(7);
		until(() -> pager(a).getAdapter().getCount() == 10);
		Map<String, String> last = server.requests("PublicationsFull").get(server.count("PublicationsFull") - 1);
		assertEquals("7", last.get("from"));
		List<String> ids = new ArrayList<>();
		// Ad pages are recorded as "ad" so the expected list also shows where the ad sits.
		for (int i = 0; i < 10; i++)
			ids.add(page(a, i) instanceof ArticleFragment ? ((ArticleFragment) page(a, i)).getArticleUniqueId() : "ad");
		assertEquals(Arrays.asList("hm-7", "hm-6", "ad", "hm-5", "hm-4", "hm-3", "hm-2", "hm-1", "hm-16", "hm-17"), ids);
	}

	@Test
	public void rssArticleAndHostedArticleFragments() throws Exception {
		MainActivity main = startApp();
		ListFragment cats = (ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.menu_frame_left);
		// Row 1 of the left drawer's category list switches the main list to a category that has 4
		// articles.
		cats.getListAdapter().getView(1, null, cats.getListView()).performClick();
		until(() -> list(main).getCount() == 4);
		// In a category list, row 1 opens at page 1 with the category name as the title; this
		// article's page is loaded from its URL, not as HTML.
		ArticleActivity a = open(main, 1);
		assertEquals("Питание", a.getTitle());
		assertEquals(1, pager(a).getCurrentItem());
		assertEquals(server.base() + "/pages/rss1.html", shadowOf(web(page(a, 1))).getLastLoadedUrl());

		ArticleObject ao = new ArticleObject(3, "Давление под контролем", new Date(), 1);
		ao.unique_id = "hm-3";
		ArticleObject rss = new ArticleObject(10, "Новости диетологии", new Date(), 2);
		rss.rss_url = server.base() + "/pages/rss1.html";
		// The two web-view fragments are added directly, with tags, to test them outside the
		// pager: one cached-text article with a word to highlight, and one RSS article.
		a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, ArticleFragmentWebView.newInstance(ao, "давление"), "text")
			.add(android.R.id.content, ArticleFragmentWebViewRSS.newInstance(rss), "rss").commit();
		shadowOf(Looper.getMainLooper()).idle();
		// The word is wrapped in red bold markup inside text fetched by PublicationFullText for id
		// 3, and that text is then cached.
		assertTrue(html(web(a.getSupportFragmentManager().findFragmentByTag("text"))).startsWith("<p>Повышенное <font color=\"red\"><b>давление</b></font> часто"));
		assertTrue(server.requests("PublicationFullText").stream().anyMatch(q -> "3".equals(q.get("id"))));
		assertTrue(column(a, "full_text", 3).contains("Повышенное давление"));
		Fragment url = a.getSupportFragmentManager().findFragmentByTag("rss");
		// The RSS fragment's view may not exist yet, so the wait checks both the view and the URL
		// it loaded.
		until(() -> url.getView() != null && rss.rss_url.equals(shadowOf(web(url)).getLastLoadedUrl()));
	}

	@Test
	public void searchResultHighlightedAndUncachedTextOffline() throws Exception {
		MainActivity main = startApp();
		// Submitting a query on the content fragment replaces the list with the search results,
		// two of them here.
		content(main).onQueryTextSubmit("витамин");
		until(() -> list(main).getCount() == 2);
		ArticleActivity a = open(main, 0);
		assertEquals("витамин", a.getTitle());
		// A search result opens on its own: the pager holds only that article.
		assertEquals(1, pager(a).getAdapter().getCount());
		// Matches inside longer words are highlighted too.
		assertTrue(html(web(page(a, 0))).contains("а <font color=\"red\"><b>витамин</b></font>ы в них"));
		offline();
		// Once offline, an article whose text was never cached shows the network error message as
		// its HTML.
		assertEquals("<b>Проверьте подключение к сети!</b>", html(web(page(open(main, 1), 0))));
	}

	@Test
	public void favouriteToggleFlipsFlagAndStar() throws Exception {
		MainActivity main = startApp();
		ArticleActivity a = open(main, 1);
		// Two rounds on article id 6: the first tap sets favourite to 1 and shows the yellow star,
		// the second sets 0 and shows the plain star.
		for (int fav = 1; fav >= 0; fav--) {
			// The menu is built before each click so that clickMenuItem can find the item.
			menu(a);
			shadowOf(a).clickMenuItem(R.id.action_favourite);
			assertEquals(String.valueOf(fav), column(a, "favourite", 6));
			assertEquals(fav == 1 ? R.drawable.ic_action_star_yellow : R.drawable.ic_action_star,
				shadowOf(menu(a).findItem(R.id.action_favourite).getIcon()).getCreatedFromResId());
		}
		// Page 2 is an ad page, where both favourite and share are hidden.
		pager(a).setCurrentItem(2);
		Menu m = menu(a);
		assertFalse(m.findItem(R.id.action_favourite).isVisible() || m.findItem(R.id.action_share).isVisible());
	}

	@Test
	public void shareSendsNameTextAndStoreLink() throws Exception {
		ArticleActivity a = open(startApp(), 0);
		menu(a);
		shadowOf(a).clickMenuItem(R.id.action_share);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		// The shared text starts with the title and short description, each on its own line, and
		// ends with the store link for the package.
		assertTrue(text, text.startsWith("Жара и сердце\nКак помочь сердцу в жаркие дни.\n"));
		assertTrue(text, text.endsWith("https://play.google.com/store/apps/details?id=net.norridex.healthmanagement"));
	}

	@Test
	public void backReturnsTitleAndSearchReturnsQuery() throws Exception {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, splashUntilNext()).setup();
		MainActivity main = c.get();
		until(() -> list(main).getCount() > 0);
		content(main).onQueryTextSubmit("витамин");
		until(() -> list(main).getCount() == 2);
		ArticleActivity a = open(main, 0);
		// The main screen is paused and stopped, as it would be behind the reader, before the
		// result comes back.
		c.pause().stop();
		a.onBackPressed();
		assertTrue(a.isFinishing());
		// Back finishes with result code 1 and puts the current title in the "title" extra.
		assertEquals(1, shadowOf(a).getResultCode());
		assertEquals("витамин", shadowOf(a).getResultIntent().getStringExtra("title"));
		// The result is delivered by hand, then the main screen restarts and must keep the search
		// title.
		shadowOf(main).receiveResult(a.getIntent(), 1, shadowOf(a).getResultIntent());
		c.restart().start().resume();
		// without the returned title, resuming shows the category name
		assertEquals("витамин", main.getTitle());

		a = open(main, 1);
		// A new search from the reader finishes it with RESULT_OK. The main screen then runs the
		// query: the second PublicationsFind request carries it, and one article, id 3, is found.
		a.onQueryTextSubmit("давление");
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());
		shadowOf(main).receiveResult(a.getIntent(), Activity.RESULT_OK, shadowOf(a).getResultIntent());
		until(() -> "давление".equals(main.getTitle()) && list(main).getCount() == 1);
		assertEquals("давление", server.requests("PublicationsFind").get(1).get("query"));
		assertEquals(3, ((ArticleObject) list(main).getItemAtPosition(0)).id);
	}
}
