/*
 * Shows a header and a web page of coupons, and when the page navigates to a URL with a non-empty
 * fragment it runs the actions for that coupon. onPageFinished starts CouponActionTask, which
 * downloads the coupon's action list and either runs a single action at once or offers a dialog of
 * buttons. Each action first reports the click through SendClickTask; order-call actions open a
 * form that SendFormTask submits, and share actions download an image in ShareAsyncTask. The
 * isClickedCoupon flag is shared by the page client, the task and the dialog, so one coupon lookup
 * runs at a time.
 */
package net.norridex.healthmanagement.utility;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import net.norridex.healthmanagement.R;
import net.norridex.healthmanagement.network.StringUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UtilityFragment extends SherlockFragment {

	public static UtilityFragment newInstance() {
		return new UtilityFragment();
	}
	/**
	 * Name of the shared image in the external cache dir; every share writes to this same file.
	 */
	private static final String FILENAME = "coupon.jpg";
	/**
	 * Values of ca_action_type handled by the switches below; any other value runs nothing beyond
	 * the click report.
	 */
	private static final int ACTION_TYPE_MORE = 1;
	private static final int ACTION_TYPE_CALL = 3;
	private static final int ACTION_TYPE_ORDER_CALL = 4;
	private static final int ACTION_TYPE_EMAIL = 5;
	private static final int ACTION_TYPE_SMS = 6;
	private static final int ACTION_TYPE_SHARE = 8;
	
	/**
	 * Set when a coupon lookup starts and cleared when its result is handled or its action dialog
	 * closes; while it is true, further fragment URLs are ignored.
	 */
	private boolean isClickedCoupon;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		LinearLayout mLinearLayout = new LinearLayout(getSherlockActivity());
		mLinearLayout.setOrientation(LinearLayout.VERTICAL);
		// Display metrics convert dp to pixels: at density 1.5 the header is 48 × 1.5 = 72 px tall
		// with 15 px of left padding.
		WindowManager win = getSherlockActivity().getWindowManager();
		Display disp = win.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		disp.getMetrics(metrics);
		
		TextView mTextView = new TextView(getSherlockActivity());
		mTextView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,(int)(48 * metrics.density)));
		mTextView.setBackgroundResource(R.drawable.head_bg);
		mTextView.setGravity(Gravity.CENTER_VERTICAL);
		mTextView.setPadding((int)(10 * metrics.density), 0, 0, 0);
		mTextView.setText("Полезности");
		mTextView.setTextAppearance(getSherlockActivity(),android.R.style.TextAppearance_Medium);
		mTextView.setTextColor(getSherlockActivity().getResources().getColor(android.R.color.white));
		
		WebView mWebView = new WebView(getSherlockActivity());
		mWebView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		// The page URL carries the device UUID, OS, platform release, device name, package name
		// and API version, each passed through StringUtils.myUrlEncode.
		String pageUrl = DeviceUtils.API_COUPONS_HTTP + "?action=getCouponsPage&user_uuid="
				+ StringUtils.myUrlEncode(new DeviceUuidFactory(
					getSherlockActivity()).getDeviceUuid().toString()) + "&user_os="
				+ StringUtils.myUrlEncode(DeviceUtils.getOs()) + "&user_platform="
				+ StringUtils.myUrlEncode(DeviceUtils.getPlatform()) + "&user_device="
				+ StringUtils.myUrlEncode(DeviceUtils.getDevice()) + "&program_key="
				+ StringUtils.myUrlEncode(DeviceUtils.getProgramKey(getSherlockActivity())) + "&api_version="
				+ StringUtils.myUrlEncode(DeviceUtils.API_VERSION);
		// Clearing the cache, disk files included, makes each view creation fetch the coupon page
		// again.
		mWebView.clearCache(true);
		mWebView.setWebViewClient(new WebViewClient() {
				
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view,url,favicon);
			}
			
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view,url);
				// The clicked coupon id comes in the URL fragment
				if (url.contains("#")){
					// For a URL ending in "...#42", afterSharp is "42"; a bare trailing "#" gives
					// an empty string and is skipped.
					String afterSharp = url.substring(url.indexOf("#")+1);
					if (!afterSharp.equals("")){
						if (!isClickedCoupon){
							isClickedCoupon = true;
							CouponActionTask task = new CouponActionTask(afterSharp);
							task.execute();
						}
					}
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading every link in this same WebView keeps navigation, fragment links
				// included, inside it, so onPageFinished sees them.
				view.loadUrl(url);
				return true;
			}
		});
		
		mLinearLayout.addView(mTextView);
		mLinearLayout.addView(mWebView);
		
		// Loading starts only after the client is set, so the first page's callbacks reach it.
		mWebView.loadUrl(pageUrl);

		return mLinearLayout;
	}
	
	/**
	 * Fetches the action list for one coupon id off the UI thread and acts on it on the UI thread;
	 * each list item maps ca_id, ca_action_type, ca_content, ca_extras and ca_action_label to
	 * strings.
	 */
	public class CouponActionTask extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {
		
		String mCoupon;
		Drawable img;
		/**
		 * Read when the task is built, so the task must be created while the fragment is attached;
		 * the application context is used for the error toast.
		 */
		Context mContext = getSherlockActivity().getApplicationContext();
		
		public CouponActionTask(String coupon){
			mCoupon = coupon;
		}
		
		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(
				Void... params) {
			// Stays null on any network, status or parse failure, which makes the loop below yield
			// an empty list.
			JSONArray result = null;
			DefaultHttpClient mHttpClient = new DefaultHttpClient();

			String url = DeviceUtils.API_COUPONS_HTTP+"?action=getCouponActions&coupon_id="+StringUtils.myUrlEncode(mCoupon)+"&api_version="+StringUtils.myUrlEncode(DeviceUtils.API_VERSION);

			HttpGet mHttpGet = new HttpGet(url);

			try {
				HttpResponse mHttpResponse = mHttpClient.execute(mHttpGet);
				final int statusCode = mHttpResponse.getStatusLine().getStatusCode();
				if (statusCode == HttpStatus.SC_OK) {
					HttpEntity mHttpEntity = mHttpResponse.getEntity();
					if (mHttpEntity != null) {
						InputStream mInputStream = null;
						try {
							mInputStream = mHttpEntity.getContent();
							if (mInputStream != null) {
								// The reply is expected as a JSON object whose "data" array holds
								// the actions.
								result = (new JSONObject(StringUtils.getStringFromStream(mInputStream))).getJSONArray("data");
							}
						} finally {
							if (mInputStream != null) {
								mInputStream.close();
							}
							// Runs whether or not reading succeeded, so the entity is consumed in
							// every case.
							mHttpEntity.consumeContent();
						}
					}
				}
			} catch (Exception e) {
				// Any failure, including a malformed reply, aborts the request and is only logged.
				mHttpGet.abort();
				e.printStackTrace();
			}

			ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
			try {
				// An item missing a field throws out of the loop, so the list keeps only the items
				// before it.
				for (int i = 0; result != null && i < result.length(); i++) {
					JSONObject object = result.getJSONObject(i);
					HashMap<String, String> tmp = new HashMap<String, String>();
					tmp.put("ca_id", object.getString("ca_id"));
					tmp.put("ca_action_type", object.getString("ca_action_type"));
					tmp.put("ca_content", object.getString("ca_content"));
					tmp.put("ca_extras", object.getString("ca_extras"));
					tmp.put("ca_action_label", object.getString("ca_action_label"));
					data.add(tmp);
				}
			} catch (final JSONException e) {
				// doInBackground runs on a worker thread, so the toast is posted to the main
				// looper.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						Toast.makeText(mContext, "Ошибка при получении купонов \n" + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
					}
				});
				e.printStackTrace();
			}
			return data;
		}
		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
			super.onPostExecute(result);
			// Only the dialog of several actions keeps the tap blocked until it is dismissed.
			isClickedCoupon = result.size() > 1 && getSherlockActivity() != null;
			// An empty list or a detached fragment shows nothing; two or more actions get a dialog
			// of buttons, and exactly one runs straight away.
			if (result.size() > 0 && getSherlockActivity() != null){
				if (result.size() != 1){
					final Dialog dialog = new Dialog(getSherlockActivity());
					
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					
					ScrollView scroll = new ScrollView(getSherlockActivity());
					scroll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
					
					LinearLayout layout = new LinearLayout(getSherlockActivity());
					layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					layout.setOrientation(LinearLayout.VERTICAL);
					
					// One full-width button per action, labeled with ca_action_label.
					for (int i = 0; i < result.size(); i++) {
						final HashMap<String, String> action = result.get(i);
						Button btnAction = new Button(getSherlockActivity());
						btnAction.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						btnAction.setText(action.get("ca_action_label"));
						btnAction.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								int type = Integer.valueOf(action.get("ca_action_type"));
								// The click is reported before the switch, so it is sent even for
								// a type that no case handles.
								new SendClickTask(action.get("ca_id")).execute();
								switch (type) {
								case ACTION_TYPE_MORE:
									// ca_content is opened as a URI with ACTION_VIEW.
									Intent moreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(action.get("ca_content")));
									moreIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(moreIntent);
									break;
								case ACTION_TYPE_CALL:
									// ca_content is a phone number; ACTION_DIAL only fills in the
									// dialer and does not place the call.
									Intent dialIntent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+action.get("ca_content")));
									startActivity(dialIntent);
									break;
								case ACTION_TYPE_ORDER_CALL:
									// ca_extras holds the form layout JSON and ca_content becomes
									// the dialog title.
									showOrderCallDialog(action.get("ca_extras"), action.get("ca_content"), mCoupon);
									break;
								case ACTION_TYPE_EMAIL:
									Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
									emailIntent.setType("plain/text");
									// The recipients are a fixed coupon address plus ca_content,
									// and ca_extras becomes the body.
									emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "coupons@mail.example" , action.get("ca_content")});
									emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Купон-кнопка в "+DeviceUtils.getProgramKey(getSherlockActivity()));
									emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, action.get("ca_extras"));
									startActivity(emailIntent);
									break;
								case ACTION_TYPE_SMS:
									Intent smsIntent = new Intent(Intent.ACTION_VIEW);
									// ca_content is the number without its plus sign, which is
									// prepended here.
									smsIntent.putExtra("address", "+"+action.get("ca_content"));
									smsIntent.setType("vnd.android-dir/mms-sms");
									smsIntent.putExtra("sms_body", action.get("ca_extras")); 
									startActivity(smsIntent);
									break;
								case ACTION_TYPE_SHARE:
									ShareAsyncTask loader = new ShareAsyncTask(action);
									loader.execute();
									break;
								}
							}
						});
						layout.addView(btnAction);
					}
					scroll.addView(layout);
					dialog.setContentView(scroll);
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface dialog) {
							// Dismissal lifts the block that onPostExecute left in place, letting
							// the page start another lookup.
							isClickedCoupon = false;
						}
					});
					dialog.show();
				} else {
					// Same handling as the dialog buttons above, applied to the only action.
					int type = Integer.valueOf(result.get(0).get("ca_action_type"));
					new SendClickTask(result.get(0).get("ca_id")).execute();
					switch (type) {
					case ACTION_TYPE_MORE:
						Intent moreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(result.get(0).get("ca_content")));
						moreIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(moreIntent);
						break;
					case ACTION_TYPE_CALL:
						Intent dialIntent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+result.get(0).get("ca_content")));
						startActivity(dialIntent);
						break;
					case ACTION_TYPE_ORDER_CALL:
						showOrderCallDialog(result.get(0).get("ca_extras"), result.get(0).get("ca_content"), mCoupon);
						break;
					case ACTION_TYPE_EMAIL:
						Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
						emailIntent.setType("plain/text");
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "coupons@mail.example" , result.get(0).get("ca_content")});
						emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Купон-кнопка в "+DeviceUtils.getProgramKey(getSherlockActivity()));
						emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, result.get(0).get("ca_extras"));
						startActivity(emailIntent);
						break;
					case ACTION_TYPE_SMS:
						Intent smsIntent = new Intent(Intent.ACTION_VIEW);
						smsIntent.putExtra("address", "+"+result.get(0).get("ca_content"));
						smsIntent.setType("vnd.android-dir/mms-sms");
						smsIntent.putExtra("sms_body", result.get(0).get("ca_extras")); 
						startActivity(smsIntent);
						break;
					case ACTION_TYPE_SHARE:
						ShareAsyncTask loader = new ShareAsyncTask(result.get(0));
						loader.execute();
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Submits the order-call form answers for a coupon and toasts the server's verdict.
	 */
	private class SendFormTask extends AsyncTask<Void, Void, String>{
		String mData;
		String mCoupon_id;
		Context mContext = getSherlockActivity().getApplicationContext();
		
		public SendFormTask(String user_data, String coupon_id){
			// The form JSON is URL-encoded once here and then placed into the request URL as it
			// is.
			mData = StringUtils.myUrlEncode(user_data);
			mCoupon_id = coupon_id;
		}
		
		@Override
		protected String doInBackground(Void... params) {
			// Holds the raw reply body, or null if the request failed or the status was not 200.
			String result = null;
			DefaultHttpClient mHttpClient = new DefaultHttpClient();

			String url = DeviceUtils.API_COUPONS_HTTP+"?action=sendCallRequest"
							+"&coupon_id="+StringUtils.myUrlEncode(mCoupon_id)
							+"&user_uuid="+StringUtils.myUrlEncode(new DeviceUuidFactory(mContext).getDeviceUuid().toString())
							+"&user_data="+mData
							+"&program_key="+DeviceUtils.getProgramKey(mContext)
							+"&api_version="+StringUtils.myUrlEncode(DeviceUtils.API_VERSION);

			HttpGet mHttpGet = new HttpGet(url);

			try {
				HttpResponse mHttpResponse = mHttpClient.execute(mHttpGet);
				final int statusCode = mHttpResponse.getStatusLine().getStatusCode();
				if (statusCode == HttpStatus.SC_OK) {
					HttpEntity mHttpEntity = mHttpResponse.getEntity();
					if (mHttpEntity != null) {
						InputStream mInputStream = null;
						try {
							mInputStream = mHttpEntity.getContent();
							if (mInputStream != null) {
								result = StringUtils.getStringFromStream(mInputStream);
							}
						} finally {
							if (mInputStream != null) {
								mInputStream.close();
							}
							mHttpEntity.consumeContent();
						}
					}
				}
			} catch (Exception e) {
				mHttpGet.abort();
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// Only a reply object whose "result" is "ok" counts as sent; any other value gets
				// the error toast, and an unparsable reply shows the exception message.
				if (new JSONObject(result).getString("result").equals("ok")){
					Toast.makeText(mContext, "Отправлено", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(mContext, "Ошибка при отправке запроса", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				Toast.makeText(mContext, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
		
	}
	
	/**
	 * Reports one action click by its ca_id; the reply content is opened and discarded without
	 * being read.
	 */
	private class SendClickTask extends AsyncTask<Void, Void, Void>{
		String mCa_id;
		Context mContext = getSherlockActivity().getApplicationContext();
		public SendClickTask(String ca_id){
			mCa_id = ca_id;
		}

		@Override
		protected Void doInBackground(Void... params) {
			DefaultHttpClient mHttpClient = new DefaultHttpClient();

			String url = DeviceUtils.API_COUPONS_HTTP+"?action=couponActionClicked&ca_id="+StringUtils.myUrlEncode(mCa_id)
							+"&user_uuid="+StringUtils.myUrlEncode(new DeviceUuidFactory(mContext).getDeviceUuid().toString())
							+"&program_key="+DeviceUtils.getProgramKey(mContext)
							+"&api_version="+StringUtils.myUrlEncode(DeviceUtils.API_VERSION);

			HttpGet mHttpGet = new HttpGet(url);

			try {
				HttpResponse mHttpResponse = mHttpClient.execute(mHttpGet);
				final int statusCode = mHttpResponse.getStatusLine().getStatusCode();
				if (statusCode == HttpStatus.SC_OK) {
					HttpEntity mHttpEntity = mHttpResponse.getEntity();
					if (mHttpEntity != null) {
						InputStream mInputStream = null;
						try {
							mInputStream = mHttpEntity.getContent();
						} finally {
							if (mInputStream != null) {
								mInputStream.close();
							}
							// The entity is consumed even though nothing is read from it.
							mHttpEntity.consumeContent();
						}
					}
				}
			} catch (Exception e) {
				mHttpGet.abort();
				e.printStackTrace();
			}
			return null;
		}
		
	}

	/**
	 * Builds an order-call form from a layout JSON object whose "data" array lists fields by
	 * ccl_type, ccl_text and ccl_name: TextView entries show text, and EditText entries become
	 * inputs with ccl_text as the hint. If the layout fails to parse, the exception is only logged
	 * and no dialog appears.
	 */
	private void showOrderCallDialog(String jsonlay, String title, final String coupon_id){

		AlertDialog.Builder adb=new AlertDialog.Builder(getSherlockActivity());

		adb.setTitle(title);

		try {
			final JSONArray array = (new JSONObject(jsonlay)).getJSONArray("data");
			
			ScrollView scrollView = new ScrollView(getSherlockActivity());
			scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			
			final LinearLayout content = new LinearLayout(getSherlockActivity());
			content.setOrientation(LinearLayout.VERTICAL);
			content.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			for (int i = 0; i < array.length(); i++) {
				JSONObject field = array.getJSONObject(i);

				String field_type = field.getString("ccl_type");
				if (field_type.equals("TextView")) {
					TextView text = new TextView(getSherlockActivity());
					text.setText(field.getString("ccl_text"));
					content.addView(text, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				}
				if (field_type.equals("EditText")) {
					EditText et = new EditText(getSherlockActivity());
					et.setHint(field.getString("ccl_text"));
					// The tag lets the OK handler find this input again by its ccl_name.
					et.setTag(field.getString("ccl_name"));
					content.addView(et, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				}
			}
			scrollView.addView(content);
			
			// Cancel does nothing beyond the dialog's own dismissal.
			adb.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			// OK walks the same layout array, collects the text of each EditText by its tag into
			// {"data":[{"ccl_name":...,"ccl_text":...}]}, then sends it with SendFormTask.
			adb.setPositiveButton("Ок", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						JSONObject result = new JSONObject();
						JSONArray data = new JSONArray();
						for (int i = 0; i < array.length(); i++) {
							JSONObject field = array.getJSONObject(i);
							String tag = field.getString("ccl_name");
							if (field.getString("ccl_type").equals("EditText")) {
								JSONObject tmpObj = new JSONObject();
								tmpObj.put("ccl_name", tag);
								tmpObj.put("ccl_text", ((EditText) content.findViewWithTag(tag)).getText().toString() );
								data.put(tmpObj);
							}
						}
						result.put("data", data);
						SendFormTask task = new SendFormTask(result.toString(), coupon_id);
						task.execute();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			
			adb.setView(scrollView);
			adb.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Downloads the image at the action's ca_extras URL in the background, then shares it with
	 * ca_content as both text and subject.
	 */
	private class ShareAsyncTask extends AsyncTask<Void, Void, Drawable> {

		HashMap<String, String> action;

		public ShareAsyncTask(HashMap<String, String> couponAction){
			action = couponAction;
		}

		@Override
		protected Drawable doInBackground(Void... params) {
			Drawable img = null;
			try {
				InputStream in = (InputStream) new URL(action.get("ca_extras")).getContent();
				// A malformed URL or an IO error leaves img null, which the UI step turns into the
				// error toast.
				img = Drawable.createFromStream(in, "src");
				in.close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return img;
		}

		@Override
		protected void onPostExecute(Drawable result) {
			// The download may finish after the fragment is detached; in that case nothing is
			// shared.
			if (getSherlockActivity() == null)
				return;
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("*/*");
			share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			share.putExtra(android.content.Intent.EXTRA_TEXT, action.get("ca_content"));
			share.putExtra(android.content.Intent.EXTRA_SUBJECT, action.get("ca_content"));

			// The cast relies on Drawable.createFromStream having produced a BitmapDrawable.
			Bitmap bitmap = result != null ? ((BitmapDrawable)result).getBitmap() : null;
			FileOutputStream out;
			if (getSherlockActivity().getExternalCacheDir() != null && bitmap != null){
				try {
					// The image is re-encoded as JPEG at quality 90 under FILENAME, replacing any
					// earlier share.
					out = new FileOutputStream(getSherlockActivity().getExternalCacheDir()+"/"+FILENAME);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				File cacheFile = new File(getSherlockActivity().getExternalCacheDir()+"/"+FILENAME);
				cacheFile.deleteOnExit();
				if (cacheFile != null){
					share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(cacheFile));
					// The file URI is attached and a chooser lets the user pick the target app.
					startActivity(Intent.createChooser(share, "Поделиться купоном!"));
				}
			} else {
				// Reached when there is no external cache dir or no downloaded image.
				Toast.makeText(getSherlockActivity(), "Share error", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
}
