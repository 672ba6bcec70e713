/*
 * Shows an RSS article by pointing the inherited WebView at its rss_url; the two newInstance
 * overloads delegate to typed factories that set the article and, optionally, the search text.
 */
package net.norridex.healthmanagement.fragments;

import net.norridex.healthmanagement.ArticleObject;

public class RSSArticleFragment extends ArticleFragment {
	
	public static ArticleFragment newInstance(ArticleObject object) {
		return newRSSArticle(object);
	}

	public static ArticleFragment newInstance(ArticleObject object, String text) {
		return newRSSArticleWithText(object, text);
	}

	public static RSSArticleFragment newRSSArticle(ArticleObject articleObject) {
		RSSArticleFragment newFragment = new RSSArticleFragment();
		newFragment.mArticleObject = articleObject;
		return newFragment;
	}

	public static RSSArticleFragment newRSSArticleWithText(ArticleObject articleObject, String text) {
		RSSArticleFragment newFragment = new RSSArticleFragment();
		newFragment.mArticleObject = articleObject;
		newFragment.mText = text;
		return newFragment;
	}

	@Override
	public void loadArticleText(String text) {
		// The page is loaded directly on the calling thread with no caching, and the search text
		// is not highlighted here.
		mWebView.loadUrl(mArticleObject.rss_url);
		loadDataWithFontSize();
		mRequestCount = 0;
		updateNavigationButtons();
	}
}
