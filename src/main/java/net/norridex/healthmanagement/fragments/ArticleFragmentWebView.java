/*
 * Shows an article's full text in a WebView, downloading it in the background when the article
 * object has none and highlighting a search term in it. onCreateView wires the font, back and
 * forward buttons and a WebViewClient, then starts a TextLoader, whose onPostExecute loads the
 * HTML, applies the stored font step and resets mRequestCount. The client's callbacks count page
 * starts, and Back either steps WebView history or runs a new TextLoader when at most one page has
 * been counted.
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
import net.norridex.healthmanagement.database.DataCacher;
import net.norridex.healthmanagement.database.JournalProvider;
import net.norridex.healthmanagement.network.InternetConnectionChecker;
import net.norridex.healthmanagement.network.NetworkUtils;

public final class ArticleFragmentWebView extends SherlockFragment
{

	/**
	 * Search term to highlight in the article text; set only by newInstance and not saved across
	 * recreation.
	 */
	private String mText;
	private WebView mWebView;
	private ProgressBar mProgressBar;
	boolean load = false;
	private Button mNaviBack, mNaviForward;
	private Button mFontMinus, mFontPlus;
	/**
	 * Shared with TextLoader, which may fill in full_text; carried across recreation under
	 * KEY_CONTENT by onSaveInstanceState and onCreate.
	 */
	private ArticleObject mArticleObject;
	/**
	 * Non-blank page starts since the last reset; onPostExecute and an about:blank start set it to
	 * zero.
	 */
	private int mRequestCount;
	private int mFontScale;

	private static final String KEY_CONTENT = "ArticleFragment:Content";
	
	public static ArticleFragmentWebView newInstance(ArticleObject ao)
	{
		ArticleFragmentWebView fragment = new ArticleFragmentWebView();
		fragment.mArticleObject = ao;
		return fragment;
	}
	
	public static ArticleFragmentWebView newInstance(ArticleObject ao, String text)
	{
		ArticleFragmentWebView fragment = new ArticleFragmentWebView();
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

		t.setScreenName(this.getClass().getSimpleName());
		t.send(new HitBuilders.AppViewBuilder().build());
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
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
				// The step never drops below 0 and is committed before the zoom is reapplied.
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
				// Upper bound 5: at step 4 a tap gives 5, and a further tap keeps 5.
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
				// At a count of 0 or 1 there is no earlier linked page, so a new TextLoader
				// rebuilds the article; e.g. at 3 the WebView goes back one page if it can.
				if(mRequestCount <= 1)
				{
					new TextLoader(getActivity()).execute();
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

		// The callbacks use mProgressBar, which is assigned before TextLoader is started below, so
		// it is set by the time any page starts loading.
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
				// False keeps clicked links inside this WebView, so they pass through
				// onPageStarted and raise the count.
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
		
		new TextLoader(getActivity()).execute();
		
		return root;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putSerializable(KEY_CONTENT, mArticleObject);
	}

	/**
	 * Reads the stored flag rather than the in-memory one and writes its inverse back; e.g. a
	 * stored 0 makes the article a favourite and writes 1. Without a matching row nothing changes,
	 * yet the options menu is still invalidated.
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
	
	@SuppressLint("NewApi")
	void loadDataWithFontSize()
	{
		WebSettings ws = mWebView.getSettings();
		// setTextZoom exists from API 14; step 0 gives 100%, step 3 gives 175% and step 5 gives
		// 225%. Older devices only see a short notice.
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
	 * Back is forced off whenever the counter is zero, even if the WebView still has history, so
	 * it only follows counted page loads.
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
	
	/**
	 * As an inner class it reads and writes the fragment's mArticleObject, mText, mWebView and
	 * mRequestCount; the context is used only for the connection check and caching.
	 */
	public class TextLoader extends AsyncTask<Void, Void, String>
	{
		Context mContext;
		
		public TextLoader(Context context)
		{
			mContext = context;
		}
		
		@Override
		protected String doInBackground(Void... params)
		{
			// Uses the article's full text if it is present; otherwise downloads it when online,
			// or falls back to a bold offline notice that is not stored.
			String article_text = mArticleObject.full_text;
			if(article_text == null)
			{
				if(InternetConnectionChecker.hasConnection(mContext))
				{
					//если есть подключение к интернету,то,
					//скачиваем весь текст статьи
				    article_text = NetworkUtils.getArticleFullText(mArticleObject.id);
				    // Stored on the object and cached, so a later TextLoader on this same object
				    // finds full_text set and skips the download.
				    mArticleObject.full_text = article_text;
				    //Сохраняем данные в кеш
					DataCacher.cacheArticleTexts(mContext, mArticleObject);
				}
				else
				{
					article_text = "<b>Проверьте подключение к сети!</b>";
				}
			}
			// String.replace wraps every exact, case-sensitive occurrence; e.g. a term of tea
			// turns each tea into a red bold tea inside a font tag. A null or empty term skips
			// this step.
			if(mText != null && !mText.equals(""))
			{
				//ищем и подсветим искомое слово
				article_text = article_text.replace(mText, "<font color=\"red\"><b>" + mText + "</b></font>");
			}
			return article_text;
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			// Empty base and history URLs; the HTML string is handed over directly rather than
			// fetched.
			mWebView.loadDataWithBaseURL("", result, "text/html", "UTF-8", "");
			loadDataWithFontSize();
			// Reset after loading, so updateNavigationButtons disables Back on the article itself.
			mRequestCount = 0;
			updateNavigationButtons();
		}
	}
}
