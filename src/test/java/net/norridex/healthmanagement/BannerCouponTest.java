/*
 * Robolectric tests of the banner fragment and the coupons page. A hosted banner reports its
 * display and, when tapped, opens its URL and reports the click. The coupons page is a WebView
 * whose finished URL ends in #id to pick a coupon. A coupon with one action runs it at once; with
 * several, a dialog offers buttons for view, dial, call-request form, mail, SMS and share. The
 * last part queues background tasks, leaves the page, then runs them, and checks which results
 * still reach the screen.
 */
package net.norridex.healthmanagement;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.File;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.norridex.healthmanagement.activities.MainActivity;
import net.norridex.healthmanagement.fragments.BannerFragment;
import net.norridex.healthmanagement.network.BannerObject;
import net.norridex.healthmanagement.utility.UtilityFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class BannerCouponTest extends AppTestBase {

	static void host(MainActivity main, Fragment f) {
		// Idling the main looper runs the commit and brings the fragment up.
		main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The fragment's own view (the support library wraps it in a frame). */
	static android.view.View root(Fragment f) {
		return ((ViewGroup) f.getView()).getChildAt(0);
	}

	/** The next activity the main screen starts, waiting for background tasks. */
	static Intent next(MainActivity main) throws Exception {
		Intent[] i = new Intent[1];
		// Polls with the looper running, because the start may follow a background task.
		until(() -> (i[0] = shadowOf(main).getNextStartedActivity()) != null);
		return i[0];
	}

	@Test
	public void bannerReportsShowAndOpensUrlOnTap() throws Exception {
		MainActivity main = startApp();
		BannerObject b = new BannerObject();
		b.id = 7;
		b.image = server.base() + "/img/b1.png";
		b.url = "http://clinic.example/offer";
		BannerFragment f = BannerFragment.newInstance(b);
		host(main, f);
		// Showing the banner sends bannerShow with its id; no click is reported before the tap.
		until(() -> server.count("bannerShow") == 1);
		assertEquals("7", server.requests("bannerShow").get(0).get("banner_id"));
		assertEquals(0, server.count("userClicked"));
		// One tap both starts a view intent for the banner URL and sends userClicked with the same
		// id.
		root(f).performClick();
		Intent view = next(main);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse(b.url), view.getData());
		until(() -> server.count("userClicked") == 1);
		assertEquals("7", server.requests("userClicked").get(0).get("banner_id"));
	}

	static WebView couponsPage(MainActivity main) {
		try { // URL.getContent() gives a stream for images as on Android, not the desktop JDK's image source
			// The factory can be set only once per JVM, so the Error from later calls is ignored
			// and every test can call this.
			URLConnection.setContentHandlerFactory(type -> type.startsWith("image/") ? new ContentHandler() {
				public Object getContent(URLConnection c) throws java.io.IOException {
					return c.getInputStream();
				}
			} : null);
		} catch (Error alreadySet) {
		}
		UtilityFragment f = UtilityFragment.newInstance();
		host(main, f);
		// The page's WebView is the second child of the fragment's own view.
		return (WebView) ((ViewGroup) root(f)).getChildAt(1);
	}

	@Test
	public void couponWithOneActionRunsItAtOnce() throws Exception {
		MainActivity main = startApp();
		WebView w = couponsPage(main);
		String url = shadowOf(w).getLastLoadedUrl();
		// The page URL carries the device uuid, program key and API version as query parameters.
		assertTrue(url, url.startsWith(server.base() + "/apis/api_coupons.php?action=getCouponsPage&user_uuid="));
		assertTrue(url, url.contains("&program_key=net.norridex.healthmanagement&api_version=2.2"));
		// Coupon 1 has a single action, so finishing its URL dials the number at once and shows no
		// dialog.
		shadowOf(w).getWebViewClient().onPageFinished(w, url + "#1");
		Intent dial = next(main);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse("tel:+74950000002"), dial.getData());
		// Actions are fetched per coupon, and the action that runs is reported by its ca_id.
		assertEquals("1", server.requests("getCouponActions").get(0).get("coupon_id"));
		until(() -> server.count("couponActionClicked") == 1);
		assertEquals("11", server.requests("couponActionClicked").get(0).get("ca_id"));
		assertNull(ShadowDialog.getLatestDialog());
		// an action that lacks a field: the error shows
		server.data().getJSONArray("coupons").getJSONObject(0).getJSONArray("actions").getJSONObject(0).remove("ca_action_label");
		shadowOf(w).getWebViewClient().onPageFinished(w, url + "#1");
		until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Ошибка при получении купонов"));
		// the page takes the next coupon tap again
		shadowOf(w).getWebViewClient().onPageFinished(w, url + "#2");
		until(() -> ShadowDialog.getLatestDialog() != null);
	}

	@Test
	public void couponWithSeveralActionsOffersButtons() throws Exception {
		MainActivity main = startApp();
		WebView w = couponsPage(main);
		shadowOf(w).getWebViewClient().onPageFinished(w, shadowOf(w).getLastLoadedUrl() + "#2");
		until(() -> ShadowDialog.getLatestDialog() != null);
		Dialog d = ShadowDialog.getLatestDialog();
		// The buttons sit two levels inside the dialog's content view, one per action; coupon 2
		// has six.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		assertEquals(6, buttons.getChildCount());
		Intent more = click(main, buttons, 0), dial = click(main, buttons, 1);
		assertEquals(Intent.ACTION_VIEW, more.getAction());
		assertEquals(Uri.parse(server.base() + "/pages/advices.html"), more.getData());
		assertEquals(Uri.parse("tel:+74950000003"), dial.getData());

		// Button 2 opens a form. Its fields are found by tag, and OK sends them with
		// sendCallRequest as a JSON list of name and text pairs.
		buttons.getChildAt(2).performClick();
		AlertDialog form = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) form.getWindow().getDecorView().findViewWithTag("name")).setText("Иван");
		((EditText) form.getWindow().getDecorView().findViewWithTag("phone")).setText("+79990001122");
		form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(() -> "Отправлено".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("2", server.requests("sendCallRequest").get(0).get("coupon_id"));
		JSONObject data = new JSONObject(server.requests("sendCallRequest").get(0).get("user_data"));
		assertEquals("{\"data\":[{\"ccl_name\":\"name\",\"ccl_text\":\"Иван\"},{\"ccl_name\":\"phone\",\"ccl_text\":\"+79990001122\"}]}", data.toString());

		Intent mail = click(main, buttons, 3), sms = click(main, buttons, 4);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// Mail uses ACTION_SEND with the address in EXTRA_EMAIL; SMS uses ACTION_VIEW with the
		// MMS/SMS type and an address extra.
		assertTrue(Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)).contains("clinic@journal.example"));
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals("+74950000001", sms.getStringExtra("address"));

		Intent share = click(main, buttons, 5);
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Бесплатная консультация в клинике — попробуйте!", send.getStringExtra(Intent.EXTRA_TEXT));
		// The share carries the coupon text and an image saved as coupon.jpg in the external cache
		// directory, non-empty once downloaded.
		File image = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(new File(main.getExternalCacheDir(), "coupon.jpg"), image);
		assertTrue(image.length() > 0);
		// The six buttons each report their own action id, 12 to 17; the order is not fixed, hence
		// the set.
		until(() -> server.count("couponActionClicked") == 6);
		Set<String> ids = new HashSet<>();
		for (Map<String, String> q : server.requests("couponActionClicked"))
			ids.add(q.get("ca_id"));
		assertEquals(new HashSet<>(Arrays.asList("12", "13", "14", "15", "16", "17")), ids);

		// the page is left while a share, a form and another coupon's actions load: the form's toast alone shows
		d.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		// From here, background tasks wait on a paused executor, so the share, the form send and
		// coupon 2's action load are all pending when the fragment is removed.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		buttons.getChildAt(5).performClick();
		buttons.getChildAt(2).performClick();
		AlertDialog emptyForm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The empty form is submitted anyway; its send is the one result still expected to show.
		emptyForm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(w).getWebViewClient().onPageFinished(w, shadowOf(w).getLastLoadedUrl() + "#2");
		shadowOf(Looper.getMainLooper()).idle();
		main.getSupportFragmentManager().beginTransaction().remove(main.getSupportFragmentManager().findFragmentById(android.R.id.content)).commit();
		main.getSupportFragmentManager().executePendingTransactions();
		// Toasts are cleared so that only those raised by the queued tasks remain.
		ShadowToast.reset();
		// After the queued tasks run, no activity starts, and the latest dialog is still the form,
		// so the coupon reload opened no dialog.
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Отправлено", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(emptyForm, ShadowDialog.getLatestDialog());
	}

	static Intent click(MainActivity main, ViewGroup buttons, int i) throws Exception {
		// Clicks button i and waits for the activity it starts.
		buttons.getChildAt(i).performClick();
		return next(main);
	}
}
