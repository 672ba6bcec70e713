/*
 * Shows one banner image inside a padded ImageView built in code, and reports views and clicks to
 * the server through NetworkUtils. newInstance stores the BannerObject on the fragment, and
 * onCreateView builds the view and starts BannerLoader. BannerLoader's onPostExecute runs on the
 * UI thread: it loads the image, fires BannerShow and attaches the click handler. Each report runs
 * on its own AsyncTask so its network call stays off the UI thread.
 */
package net.norridex.healthmanagement.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragment;
import com.nostra13.universalimageloader.core.ImageLoader;

import net.norridex.healthmanagement.network.BannerObject;
import net.norridex.healthmanagement.network.NetworkUtils;

public class BannerFragment extends SherlockFragment {

	private ImageView mImageView;
	private BannerObject mBanner;

	public static BannerFragment newInstance(BannerObject banner) {
		BannerFragment fragment = new BannerFragment();
		fragment.mBanner = banner;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mImageView = new ImageView(getSherlockActivity());
		mImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Padding is in pixels, not density-independent units.
		mImageView.setPadding(8, 8, 8, 8);
		mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mImageView.setAdjustViewBounds(true);
		// This runs every time the view is created, so a recreated view reports another show.
		new BannerLoader().execute();
		return mImageView;
	}

	private class BannerClicker extends AsyncTask<BannerObject, Void, Void> {

		@Override
		protected Void doInBackground(BannerObject... params) {
			NetworkUtils.userClicked(params[0].id);
			return null;
		}
	}

	private class BannerShow extends AsyncTask<BannerObject, Void, Void> {

		@Override
		protected Void doInBackground(BannerObject... params) {
			NetworkUtils.bannerShow(params[0].id);
			return null;
		}
	}

	private class BannerLoader extends AsyncTask<Void, Void, BannerObject> {

		@Override
		protected BannerObject doInBackground(Void... params) {
			return mBanner;
		}

		@Override
		protected void onPostExecute(final BannerObject result) {
			// With no banner, or no view, nothing happens: no image is loaded, no show is reported
			// and no click handler is attached.
			if (result != null && mImageView != null) {
				ImageLoader.getInstance().displayImage(result.image, mImageView);
				new BannerShow().execute(result);
				mImageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Any failure to start the viewer, such as no app handling the URL, is
						// only logged, and the click is still reported below.
						try {
							Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(result.url));
							mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getSherlockActivity().startActivity(mIntent);
						} catch (Exception e) {
							e.printStackTrace();
						}
						new BannerClicker().execute(result);
					}
				});
			}
		}
	}
}
