/*
 * Shows an article's RSS link in a WebView with text-size and back/forward controls, and toggles
 * the article's favourite flag through the content provider. onCreateView wires the buttons and a
 * WebViewClient that hides the page behind a progress bar while it loads and counts page starts in
 * mRequestCount. TextLoader then loads the URL on the main thread, applies the text zoom and
 * resets the counter. The click handlers, the client and updateNavigationButtons all share
 * mRequestCount and mFontScale, and Back stays disabled while the count is zero. The font step, 0
 * to 5, is kept in default shared preferences under FONT_SCALE.
 */
package net.norridex.healthmanagement.fragments;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import net.norridex.healthmanagement.ArticleObject;
import net.norridex.healthmanagement.JournalApp;
import net.norridex.healthmanagement.R;
import net.norridex.healthmanagement.database.JournalProvider;

public final class ArticleFragmentWebViewRSS extends SherlockFragment  {

	/**
	 * Bundle key under which the article is saved, so it survives fragment recreation.
	 */
	private static final String KEY_CONTENT = "ArticleFragment:Content";
	private ArticleObject mArticleObject;

	private WebView mWebView;
	private Button mFontMinus, mFontPlus;
	private ProgressBar mProgressBar;

	private Button mNaviBack;

	private Button mNaviForward;

	/**
	 * Page starts since the article was loaded: TextLoader and an about:blank start reset it to 0,
	 * and any other start adds one.
	 */
	private int mRequestCount;

	/**
	 * Font step from 0 to 5; each step adds 25 percent of text zoom in loadDataWithFontSize.
	 */
	private int mFontScale;
	
	boolean load = false;

	/**
	 * The article goes straight into a field rather than into arguments, so onSaveInstanceState
	 * and onCreate must carry it across recreation.
	 */
	public static ArticleFragmentWebViewRSS newInstance(ArticleObject article) {
		ArticleFragmentWebViewRSS fragment = new ArticleFragmentWebViewRSS();
		fragment.mArticleObject = article;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On first creation there is no bundle, so the article set by newInstance is kept.
		if ((savedInstanceState != null)
				&& savedInstanceState.containsKey(KEY_CONTENT)) {
			mArticleObject = (ArticleObject) savedInstanceState
					.getSerializable(KEY_CONTENT);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		Tracker t = ((JournalApp) getActivity().getApplication()).getTracker(
			    JournalApp.TrackerName.APP_TRACKER);

			// Set screen name.
			t.setScreenName(this.getClass().getSimpleName());

			// Send a screen view.
			t.send(new HitBuilders.AppViewBuilder().build());
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// A default of 0 gives plain 100 percent zoom.
		mFontScale = prefs.getInt("FONT_SCALE", 0);
		mRequestCount = 0;
		View view = inflater.inflate(R.layout.fragment_article_web_1,
				container, false);
		mWebView = (WebView) view.findViewById(R.id.fragment_article_text);

		mFontMinus = (Button) view.findViewById(R.id.font_minus);
		mFontPlus = (Button) view.findViewById(R.id.font_plus);
		mFontMinus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clamped at 0; commit writes the step synchronously before the zoom is reapplied.
				mFontScale = (mFontScale > 0) ? mFontScale - 1 : mFontScale;
				SharedPreferences.Editor ed = prefs.edit();
				ed.putInt("FONT_SCALE", mFontScale);
				ed.commit();				
				loadDataWithFontSize();
			}
		});
		mFontPlus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clamped at 5, so pressing at 5 keeps 5 and zoom stays at 225.
				mFontScale = (mFontScale < 5) ? mFontScale + 1 : mFontScale;
				SharedPreferences.Editor ed = prefs.edit();
				ed.putInt("FONT_SCALE", mFontScale);
				ed.commit();
				loadDataWithFontSize();
			}
		});

		mNaviBack = (Button) view.findViewById(R.id.navi_back);
		mNaviForward = (Button) view.findViewById(R.id.navi_forward);
		mNaviBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// At the first page, reload the article instead of going back
				if (mRequestCount <= 1) {
					new TextLoader(getActivity()).execute();
				} else {
					if (mWebView.canGoBack())
						mWebView.goBack();
				}

				// The counter drops in both branches; after a reload TextLoader sets it back to 0
				// when it finishes.
				mRequestCount--;
				updateNavigationButtons();
			}
		});

		mNaviForward.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mWebView.canGoForward())
					mWebView.goForward();

				updateNavigationButtons();
			}
		});

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			// Before Jelly Bean the background is black with alpha 1 out of 255, almost fully
			// transparent.
			mWebView.setBackgroundColor(Color.argb(1, 0, 0, 0));
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Defeat HW acceleration
			mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		mWebView.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// The page stays hidden behind the progress bar until onPageFinished swaps them
				// back.
				mWebView.setVisibility(View.GONE);
				mProgressBar.setVisibility(View.VISIBLE);

				// Loading the article gives a count of 1 and a followed link gives 2, so Back then
				// uses goBack instead of reloading.
				if (!url.equals("about:blank")) {
					mRequestCount++;
				} else {
					mRequestCount = 0;
				}
			}
			
			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {	
				 // Returning false lets the WebView load links itself, so each one passes through
				 // onPageStarted and is counted.
				 return false;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				mWebView.setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.GONE);
				updateNavigationButtons();

			}
			

		});
		// Looked up after the client is set; the client's callbacks only run once the load at the
		// end of this method begins.
		mProgressBar = (ProgressBar) view
				.findViewById(R.id.fragment_article_progress);

		new TextLoader(getActivity()).execute();

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(KEY_CONTENT, mArticleObject);
	}


	/**
	 * Reads the current flag from the provider instead of the cached field, writes its inverse,
	 * and refreshes the options menu. If no row matches the id, nothing is written but the menu is
	 * still refreshed.
	 */
	public void setArticleFavourite() {
		Cursor c = this.getSherlockActivity().getContentResolver()		
				.query(JournalProvider.CONTENT_URI_ARTICLE, new String[] {
						"id", "favourite" },
						"id = " + mArticleObject.id, null, null);

		if (c.moveToFirst()) {
			// Any nonzero stored value counts as favourite.
			boolean favourite = (c.getInt(c
					.getColumnIndexOrThrow("favourite")) != 0);

			mArticleObject.favourite = !favourite;
			ContentValues v = new ContentValues();
			v.put("id", mArticleObject.id);
			v.put("favourite", (mArticleObject.favourite) ? 1 : 0);
			this.getSherlockActivity().getContentResolver()
					.update(JournalProvider.CONTENT_URI_ARTICLE, v,
							"id = " + mArticleObject.id, null);
		}

		c.close();

		this.getSherlockActivity().supportInvalidateOptionsMenu();

	}

	public boolean isArticleFavourite() {
		return mArticleObject.favourite;
	}

	public String getArticleShortText() {
		return mArticleObject.short_descr;
	}

	public String getArticleName() {
		return mArticleObject.title;
	}
	public int getArticleId() {
		return mArticleObject.id;
	}

	/**
	 * The background step returns an empty string; all the work runs in onPostExecute on the UI
	 * thread.
	 */
	public class TextLoader extends AsyncTask<Void, Void, String> {
		
		Context mContext;

		public TextLoader(Context context) {
			mContext = context;
		}

		@Override
		protected String doInBackground(Void... params) {
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

				mWebView.loadUrl(mArticleObject.rss_url);				
				loadDataWithFontSize();
				mRequestCount = 0;
				updateNavigationButtons();
		}
	}
	
	/**
	 * Zoom is 100 + 25 × step: step 0 gives 100, 2 gives 150, 5 gives 225. Below Ice Cream
	 * Sandwich a toast is shown instead, and the buttons are disabled at the ends of the range.
	 */
	@SuppressLint("NewApi")
	void loadDataWithFontSize() {

		WebSettings settings = mWebView.getSettings();
		
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			settings.setTextZoom(100 + mFontScale * 25);
		} else {
			Toast.makeText(getActivity(), "Функция доступна для Android 4 и позже", Toast.LENGTH_SHORT).show();
		}
		mFontMinus.setEnabled(mFontScale > 0);
		mFontPlus.setEnabled(mFontScale < 5);
	}



	void updateNavigationButtons() {
		mNaviForward.setEnabled(mWebView.canGoForward());
		mNaviBack.setEnabled(mWebView.canGoBack());	
		// A zero count disables Back even when the WebView holds history.
		if (mRequestCount == 0) {
			mNaviBack.setEnabled(false);
		}
	}

}
