/*
 * Shows a web page in a WebView whose address is fetched from the server. onCreateView configures
 * the view and starts UrlLoader, which calls NetworkUtils.getAdvices off the UI thread and loads
 * the returned URL once it arrives.
 */
package net.norridex.healthmanagement.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockFragment;

import net.norridex.healthmanagement.R;
import net.norridex.healthmanagement.network.NetworkUtils;

public class WebFragment extends SherlockFragment{
    
	WebView wview;
	
    public static WebFragment newInstance() {
    	return new WebFragment();
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
    	View root = inflater.inflate(R.layout.fragment_rightmenuweb, container, false);
    	
    	wview = (WebView) root.findViewById(R.id.webview);
		wview.getSettings().setJavaScriptEnabled(true);
		
		wview.setBackgroundColor(getSherlockActivity().getResources().getColor(android.R.color.white));
		
		// Setting a WebViewClient keeps link navigation inside this WebView instead of handing it
		// to a browser app.
		wview.setWebViewClient(new WebViewClient());
		
		WebSettings ws = wview.getSettings();
        ws.setUseWideViewPort(true);
    	
        new UrlLoader().execute();

    	return root;
    }
    
    public class UrlLoader extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			return NetworkUtils.getAdvices();
		}

		@Override
		protected void onPostExecute(String result) {
			// strip the first and last character (the quotes around the URL)
			if (result != null)
			wview.loadUrl(result.substring(1,result.length() - 1));
		}
    }
    
	@Override
	public void onResume() {
		super.onResume();
	}
}
