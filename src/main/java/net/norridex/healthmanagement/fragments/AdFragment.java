/*
 * Shows one web page filling the fragment. newInstance stores the URL in the arguments bundle, and
 * onCreateView builds a white, JavaScript-enabled WebView each time the view is created and loads
 * that URL into it.
 */
package net.norridex.healthmanagement.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockFragment;

public class AdFragment extends SherlockFragment
{
	
	private WebView mWebView;
	private String mUrl;
	/**
	 * Bundle key under which newInstance stores the page URL.
	 */
	private static final String KEY_URL = "AdFragment:Url";
	
	public static AdFragment newInstance(String url)
	{
		AdFragment fragment = new AdFragment();
		// Kept in the arguments, so a fragment rebuilt after the activity is recreated has it too.
		Bundle args = new Bundle();
		args.putString(KEY_URL, url);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		mWebView = new WebView(getSherlockActivity());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mWebView.setBackgroundColor(getSherlockActivity().getResources().getColor(android.R.color.white));
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// another app.
		mWebView.setWebViewClient(new WebViewClient());
		mUrl = getArguments().getString(KEY_URL);
		mWebView.loadUrl(mUrl);
		return mWebView;
	}
}
