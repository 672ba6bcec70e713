/*
 * Lists the article categories from JournalApp plus one extra favourites entry, and opens an
 * ArticlePreviewFragment for the tapped row inside MainActivity. The adapter is filled in
 * onActivityCreated, where the favourites entry is added last with an id one past the highest
 * category id. getView relies on that id range to decide whether a row shows its article count.
 */
package net.norridex.healthmanagement.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;

import java.util.ArrayList;

import net.norridex.healthmanagement.CategoryObject;
import net.norridex.healthmanagement.Consts;
import net.norridex.healthmanagement.JournalApp;
import net.norridex.healthmanagement.R;
import net.norridex.healthmanagement.activities.MainActivity;

public class CategoryListFragment extends SherlockListFragment implements Consts {

	private CategoryAdapter mAdapter;
	private CategoryObject mFavourite;

	public static CategoryListFragment newInstance() {
		return new CategoryListFragment();
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        return inflater.inflate(R.layout.list_category, null);
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mAdapter = new CategoryAdapter(getSherlockActivity());
		ArrayList<CategoryObject> categories = JournalApp.getCategories(getActivity());
		// Favourites takes max_cat + 1 so its id cannot collide with a real category; with a
		// maximum of 12 it gets 13.
		int max_cat = JournalApp.getMaxCategoryId(getActivity());
		mAdapter.addAll(categories);
		setListAdapter(mAdapter);
		mFavourite = new CategoryObject(max_cat + 1, "Избранное", R.drawable.ic_action_star_yellow, 0);
		mAdapter.add(mFavourite);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Returns quietly while the fragment is detached, but throws if hosted by any activity other
	 * than MainActivity.
	 */
	private void switchFragment(ArticlePreviewFragment fragment, String title) {
		if (getSherlockActivity() == null)
			return;
		if (getSherlockActivity() instanceof MainActivity) {
			MainActivity fca = (MainActivity) getSherlockActivity();
			fca.switchContent(fragment, title);
		}
		else {
			throw new IllegalStateException("getSherlockActivity() must be an instance of MainActivity");
		}
	}

	public class CategoryAdapter extends ArrayAdapter<CategoryObject> {
		
		public CategoryAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_category, null);
			ImageView icon = (ImageView) convertView.findViewById(R.id.item_category_icon);
			// Visibility is reset first because a recycled row may have had its icon hidden; an
			// iconRes of 0 means no icon.
			icon.setVisibility(View.VISIBLE);
			if (getItem(position).iconRes != 0)
				icon.setImageResource(getItem(position).iconRes);
			else
				icon.setVisibility(View.GONE);
			
			final TextView title = (TextView) convertView.findViewById(R.id.item_category_title);
			CategoryObject cat = getItem(position);
			// Only ids from 1 to the maximum category id get a superscript count, so favourites
			// shows just its name; with a maximum of 12, id 13 fails the second test.
			if (cat.id > 0 && cat.id <= JournalApp.getMaxCategoryId(getContext())) {
				title.setText(Html.fromHtml(getItem(position).name + " <sup><small>" + getItem(position).count + "</small></sup>"));
			}
			else {
				title.setText(getItem(position).name);
			}
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The item is looked up again at click time from the captured position, and
					// its name becomes the title.
					ArticlePreviewFragment newContent = ArticlePreviewFragment.newInstance(getItem(position));
					if (newContent != null)
						switchFragment(newContent, getItem(position).name);
				}
			});
			return convertView;
		}
	}
}
