/*
 * Shows a site article as HTML in the inherited WebView. loadArticleText starts TextLoader, which
 * uses the text already on the ArticleObject or downloads it by id and caches it. It then marks
 * each occurrence of the search text in red bold, loads the HTML on the UI thread and resets the
 * navigation state.
 */
package net.norridex.healthmanagement.fragments;

import android.content.Context;
import android.os.AsyncTask;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.norridex.healthmanagement.ArticleObject;
import net.norridex.healthmanagement.database.DataCacher;
import net.norridex.healthmanagement.network.InternetConnectionChecker;
import net.norridex.healthmanagement.network.NetworkUtils;

public class OurArticleFragment extends ArticleFragment {

	public static ArticleFragment newInstance(ArticleObject object) {
		return newOurArticle(object);
	}

	/**
	 * Both newInstance overloads delegate to the typed factories; this one also stores the search
	 * text used for highlighting.
	 */
	public static ArticleFragment newInstance(ArticleObject object, String text) {
		return newOurArticleWithText(object, text);
	}

	public static OurArticleFragment newOurArticle(ArticleObject articleObject) {
		OurArticleFragment newFragment = new OurArticleFragment();
		newFragment.mArticleObject = articleObject;
		return newFragment;
	}

	public static OurArticleFragment newOurArticleWithText(ArticleObject articleObject, String text) {
		OurArticleFragment newFragment = new OurArticleFragment();
		newFragment.mArticleObject = articleObject;
		newFragment.mText = text;
		return newFragment;
	}
	
	@Override
	public void loadArticleText(String text) {
		new TextLoader(getActivity()).execute();
	}
	
	public class TextLoader extends AsyncTask<Void, Void, String> {

		Context mContext;

		public TextLoader(Context context) {
			mContext = context;
		}

		@Override
		protected String doInBackground(Void... params) {
			String article_text = mArticleObject.full_text;
			// A downloaded text is written back to the object and to DataCacher, so later opens
			// skip the network; without a connection a fixed warning is shown and nothing is
			// cached.
			if (article_text == null) {
				if (InternetConnectionChecker.hasConnection(mContext)) {
					article_text = NetworkUtils.getArticleFullText(mArticleObject.id);
					mArticleObject.full_text = article_text;
					DataCacher.cacheArticleTexts(mContext, mArticleObject);
				}
				else {
					article_text = "<b>Проверьте подключение к сети!</b>";
				}
			}
			// highlight the searched text
			if (mText != null && !mText.equals("")) {
				// Pattern.quote makes the search text match literally, and quoteReplacement stops
				// characters such as $ in it from being read as group references.
				article_text = article_text.replaceAll(Pattern.quote(mText),
						Matcher.quoteReplacement("<font color=\"red\"><b>" + mText + "</b></font>"));
			}
			return article_text;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			mWebView.loadDataWithBaseURL("", result, "text/html", "UTF-8", "");
			loadDataWithFontSize();
			mRequestCount = 0;
			updateNavigationButtons();
		}
	}
}
