/*
 * Displays an article in a WebView with font-size and back/forward buttons, and toggles the
 * article's favourite flag through the content provider. newInstance hands over the article object
 * and optional text, and onCreate restores the article after recreation. onCreateView wires the
 * buttons and a WebViewClient, then calls loadArticleText with mText. The client's page callbacks
 * keep mRequestCount, which decides whether Back steps WebView history or reloads the text.
 */
package net.norridex.healthmanagement.fragments;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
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

public class ArticleFragment extends SherlockFragment
{

	/**
	 * Set only by newInstance and not written to the saved state, so a fragment rebuilt by the
	 * framework has it null.
	 */
	protected String mText;
	protected WebView mWebView;
	protected ProgressBar mProgressBar;
	protected boolean load = false;
	private Button mNaviBack, mNaviForward;
	private Button mFontMinus, mFontPlus;
	/**
	 * Set by newInstance without going into the arguments; onSaveInstanceState and onCreate carry
	 * it across recreation under KEY_CONTENT.
	 */
	protected ArticleObject mArticleObject;
	/**
	 * Page starts counted since the last reset: about:blank resets it to zero and any other URL
	 * adds one.
	 */
	protected int mRequestCount;
	/**
	 * Font step from 0 to 5, each step adding 25% text zoom.
	 */
	private int mFontScale;

	private static final String KEY_CONTENT = "ArticleFragment:Content";
	
	public static ArticleFragment newInstance(ArticleObject ao)
	{
		ArticleFragment fragment = new ArticleFragment();
		fragment.mArticleObject = ao;
		return fragment;
	}
	
	public static ArticleFragment newInstance(ArticleObject ao, String text)
	{
		ArticleFragment fragment = new ArticleFragment();
		fragment.mArticleObject = ao;
		fragment.mText = text;
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if(savedInstanceState != null && savedInstanceState.containsKey(KEY_CONTENT))
		{
			mArticleObject = (ArticleObject) savedInstanceState.getSerializable(KEY_CONTENT);
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		JournalApp application = (JournalApp) getActivity().getApplication();
		Tracker t = application.getTracker(JournalApp.TrackerName.APP_TRACKER);

		// Sends one screen-view hit, named after the class, each time the view is created.
		t.setScreenName(this.getClass().getSimpleName());
		t.send(new HitBuilders.AppViewBuilder().build());
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Defaults to step 0 when unset; ArticleFragmentWebView uses the same key in the same
		// default preferences, so both share one step.
		mFontScale = prefs.getInt("FONT_SCALE", 0);
		
		mRequestCount = 0;
		
		View root = inflater.inflate(R.layout.fragment_article_web_1, container, false);
		
		mWebView = (WebView) root.findViewById(R.id.fragment_article_text);
		
		mFontMinus = (Button) root.findViewById(R.id.font_minus);
		mFontPlus = (Button) root.findViewById(R.id.font_plus);
		
		//шрифт -
		mFontMinus.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Clamped at 0, so a tap at the lower bound stores the same value and only
				// reapplies the zoom.
				mFontScale = (mFontScale > 0)?(mFontScale-1):mFontScale;
				//сохраняем в настройках
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("FONT_SCALE", mFontScale);
				editor.commit();
				loadDataWithFontSize();				
			}
		});
		//шрифт +
		mFontPlus.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mFontScale = (mFontScale < 5)?(mFontScale+1):mFontScale;
				//сохраняем в настройках
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("FONT_SCALE", mFontScale);
				editor.commit();
				loadDataWithFontSize();
			}
		});

		//навигация назад и вперёд
		mNaviBack = (Button) root.findViewById(R.id.navi_back);
		mNaviForward = (Button) root.findViewById(R.id.navi_forward);
		
		mNaviBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// With at most one counted page load, Back returns to the article by loading its
				// text again instead of stepping WebView history; e.g. at a count of 3 the WebView
				// goes back one page, if it can, and the count drops to 2.
				if(mRequestCount <= 1)
				{
					loadArticleText(mText);
				}
				else
				{
					if(mWebView.canGoBack())
					{
						mWebView.goBack();
					}
				}
				mRequestCount--;
				updateNavigationButtons();
			}
		});
		mNaviForward.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(mWebView.canGoForward())
				{
					mWebView.goForward();
				}
				updateNavigationButtons();
			}
		});
		
		//на старых версиях почти прозрачный фон, с API 11 программная отрисовка webview
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
		{
			mWebView.setBackgroundColor(Color.argb(1, 0, 0, 0));
		}

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			mWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		}

		// The callbacks below use mProgressBar; it is assigned before loadArticleText is called,
		// and that order must be kept so it is set when a page starts.
		mWebView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				super.onPageStarted(view, url, favicon);
				mWebView.setVisibility(View.GONE);
				mProgressBar.setVisibility(View.VISIBLE);
				if(!url.equals("about:blank"))
				{
					//не считаем загрузку пустой страницы
					mRequestCount++;
				}
				else
				{
					//при загрузке пустой страницы сбрасываем счётчик запросов
					mRequestCount = 0;
				}
			}
			
			@Override
			public void onLoadResource(WebView view, String url)
			{
				super.onLoadResource(view, url);
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{				
				// Returning false lets this WebView load every clicked link itself, so each one
				// passes through onPageStarted and is counted.
				return false;
			}
			
			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				mWebView.setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.GONE);
				updateNavigationButtons();
			}
		});
		
		mProgressBar = (ProgressBar) root.findViewById(R.id.fragment_article_progress);
		
		loadArticleText(mText);
		
		return root;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putSerializable(KEY_CONTENT, mArticleObject);
	}

	/**
	 * Toggles using the stored flag rather than the in-memory one: a stored 1 becomes false and 0
	 * is written back under the same id. If no row matches nothing is written, but the options
	 * menu is still invalidated.
	 */
	public void setArticleFavourite()
	{
		Cursor c = getSherlockActivity().getContentResolver().query(JournalProvider.CONTENT_URI_ARTICLE, new String[] {"id", "favourite"}, "id = " + mArticleObject.id, null, null);
		if(c.moveToFirst())
		{
			//если запись в избранном,то
			boolean favourite = (c.getInt(c.getColumnIndexOrThrow("favourite")) != 0);
			mArticleObject.favourite = !favourite;
			ContentValues cv = new ContentValues();
			cv.put("id", mArticleObject.id);
			cv.put("favourite", (mArticleObject.favourite)?1:0);
			getSherlockActivity().getContentResolver().update(JournalProvider.CONTENT_URI_ARTICLE, cv, "id = " + mArticleObject.id, null);
		}
		c.close();
		getSherlockActivity().supportInvalidateOptionsMenu();
	}
	
	public boolean isArticleFavourite()
	{
		return mArticleObject.favourite;
	}
	
	public String getArticleShortText()
	{
		return mArticleObject.short_descr;
	}
	
	public String getArticleName()
	{
		return mArticleObject.title;
	}
	
	public int getArticleId()
	{
		return mArticleObject.id;
	}
	
	public String getArticleUniqueId()
	{
		return mArticleObject.unique_id;
	}
	
	public void loadArticleText(String text)
	{
	}

	@SuppressLint("NewApi")
	void loadDataWithFontSize()
	{
		WebSettings ws = mWebView.getSettings();
		// setTextZoom exists from API 14; e.g. step 2 gives 150 and step 5 gives 225. Older
		// devices only get a short notice and keep their zoom.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			//меняем размер шрифта на +25% за каждый шаг
			ws.setTextZoom(100 + mFontScale*25);			
		}
		else
		{
			Toast.makeText(getActivity(), "Функция доступна для Android 4 и позже", Toast.LENGTH_SHORT).show();
		}		
		//включаем и выключаем кнопки +- для размера шрифта
		mFontMinus.setEnabled(mFontScale > 0);
		mFontPlus.setEnabled(mFontScale < 5);
	}
	
	/**
	 * Enables Forward and Back from the WebView history, but Back is forced off while
	 * mRequestCount is zero, whatever the history holds.
	 */
	void updateNavigationButtons()
	{
		mNaviForward.setEnabled(mWebView.canGoForward());
		mNaviBack.setEnabled(mWebView.canGoBack());
		if(mRequestCount == 0)
		{
			mNaviBack.setEnabled(false);
		}
	}
}
