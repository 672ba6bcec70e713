/*
 * Turns article rows from the content provider into ViewPager pages, and loads more rows as the
 * user pages near the end. Each row becomes an RSS or stored-text article page, and a row with an
 * ad link also gets an ad page after it. The category constructor queries its first set on the
 * calling thread. Later batches start in onPageSelected through a CacheLoaderTask, whose MSG_MAP
 * reply comes back through mHandler and runs getArticlesFragmentsList again with an offset,
 * appending the new pages. isLoading keeps loads from overlapping, articlesCount tracks rows read
 * and fragmentsCount tracks pages shown.
 */
package net.norridex.healthmanagement.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.CursorLoader;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.norridex.healthmanagement.ArticleObject;
import net.norridex.healthmanagement.CacheLoaderTask;
import net.norridex.healthmanagement.Consts;
import net.norridex.healthmanagement.JournalApp;
import net.norridex.healthmanagement.database.JournalProvider;
import net.norridex.healthmanagement.fragments.AdFragment;
import net.norridex.healthmanagement.fragments.ArticleFragment;
import net.norridex.healthmanagement.fragments.OurArticleFragment;
import net.norridex.healthmanagement.fragments.RSSArticleFragment;
import net.norridex.healthmanagement.network.NetworkUtils;

/**
 * As a page-change listener it only receives onPageSelected once the owning pager registers it,
 * and paging only happens through that call.
 */
public class ArticleFragmentAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener, Consts{

	private Context mContext;
	private List<SherlockFragment> mFragments = new ArrayList<SherlockFragment>();
	/**
	 * Page count reported to the pager, set to mFragments.size() after each add or clear.
	 */
	private int fragmentsCount;
	/**
	 * Rows read so far, used as the offset of the next batch; ad pages are not counted.
	 */
	private int articlesCount;
	/**
	 * 0 or negative means no category filter, -1 also turns off paging, and ids above the highest
	 * category select favourites.
	 */
	private int mCategory;
	/**
	 * Starts true and is cleared once a query's pages are added, so no batch starts before the
	 * first load is done.
	 */
	private boolean isLoading = true;
	private Handler mHandler;
	
	/**
	 * With no PARAM_FROM or PARAM_LIMIT in the map, the first query reads every matching row
	 * (limit Integer.MAX_VALUE) before the constructor returns.
	 */
	public ArticleFragmentAdapter(FragmentActivity c, int category) {
		super(c.getSupportFragmentManager());
		mContext = c;
		mCategory =category;
		// A message with what == MSG_MAP must carry the Map<String,Integer> of query keys; the matching
		// rows are appended as new pages.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_MAP:
					Map<String, Integer> obj=(Map<String, Integer>)msg.obj;
					getArticlesFragmentsList(obj);
					break;
				default:
					super.handleMessage(msg);
					break;
				}
			};
		};
		
	    // Only a positive category adds a filter, so 0 lists all articles.
	    Map<String, Integer> obj = new HashMap<String, Integer>();
	    if (category > 0) {
	    	 obj.put(PARAM_CATEGORY, category);
	    }
		getArticlesFragmentsList(obj);
	}
	
    /**
     * Single-article mode: shows the row with this id and hands text to the stored-text page;
     * mCategory stays 0.
     */
    public ArticleFragmentAdapter(FragmentActivity c, int id, String text) {
		super(c.getSupportFragmentManager());
		mContext = c;
		getArticleFragment(id, text);
	}
    
    
	/**
	 * Queries the provider with the keys in obj, builds one or two pages per row and appends them;
	 * loadInBackground runs on whatever thread calls this.
	 */
	protected void getArticlesFragmentsList(Map<String, Integer> obj) {
		List<SherlockFragment> fragments = new ArrayList<SherlockFragment>();
		int from = 0;
		if (obj.containsKey(PARAM_FROM)) {
			from =obj.get(PARAM_FROM);
		}
		// A missing limit becomes Integer.MAX_VALUE, which in effect takes all rows.
		int limit = Integer.MAX_VALUE;
		if (obj.containsKey(PARAM_LIMIT)) {
			limit =obj.get(PARAM_LIMIT);
		}
		
		// No category key leaves the filter empty, so every row matches.
		String where = "";
		if (obj.containsKey(PARAM_CATEGORY)) {
			int category =obj.get(PARAM_CATEGORY);
			int max_cat = JournalApp.getMaxCategoryId(mContext);
			// Ids above the highest real category stand for favourites: with a max of 5, category
			// 6 gives the filter favourite != 0.
			if (category <= max_cat) {
				where = "category_id="+category;
			}else {
				where = "favourite != 0";
			}
		}
		
		// Paging is carried in the sort string as SQLite's LIMIT offset, count: from 20 and limit
		// 10 give the 21st to 30th newest rows.
		String order = "datetime DESC LIMIT "+from+", "+limit;
		CursorLoader cl = new CursorLoader(mContext, JournalProvider.CONTENT_URI_ARTICLE, null,where, null, order);
		Cursor c = cl.loadInBackground();
		int count = c.getCount();
		for (int i = 0; i < count; i++) {
			c.moveToPosition(i);
			ArticleObject ao = new ArticleObject(c.getInt(c.getColumnIndexOrThrow("id")),
					c.getString(c.getColumnIndexOrThrow("title")),
					NetworkUtils.getDateFromString(c.getString(c.getColumnIndexOrThrow("datetime")), DATE_FORMAT_FOR_BASE),
					c.getInt(c.getColumnIndexOrThrow("category_id")));
			ao.short_text = c.getString(c.getColumnIndexOrThrow("short_text"));
			ao.full_text =  c.getString(c.getColumnIndexOrThrow("full_text"));
			ao.favourite =  c.getInt(c.getColumnIndexOrThrow("favourite")) !=0;
			ao.short_descr = c.getString(c.getColumnIndexOrThrow("short_descr"));
			ao.ad_url =      c.getString(c.getColumnIndexOrThrow("ad_article_url"));
			ao.rss_url =      c.getString(c.getColumnIndexOrThrow("article_url"));
			ao.unique_id = c.getString(c.getColumnIndexOrThrow("unique_id"));
			ao.create_date = NetworkUtils.getDateFromString(c.getString(c.getColumnIndexOrThrow("created_date")), DATE_FORMAT_FOR_BASE);
			ao.edit_date = NetworkUtils.getDateFromString(c.getString(c.getColumnIndexOrThrow("edit_date")), DATE_FORMAT_FOR_BASE);
			// An article link that is neither null, empty nor the text "null" marks an RSS item;
			// any other row is shown from its stored text.
			if ( ao.rss_url!=null && (ao.rss_url.equals("")==false) && (ao.rss_url.equals("null")==false)) {
				fragments.add(RSSArticleFragment.newInstance(ao));
			}else {
				fragments.add(OurArticleFragment.newInstance(ao));
			}
			// An ad page follows its article when an ad link is set, so page indexes can differ
			// from row offsets; the next batch starts at articlesCount.
			if (ao.ad_url != null && ao.ad_url.equals("null")==false  && ao.ad_url.equals("")==false ) {
				fragments.add(AdFragment.newInstance(ao.ad_url));
			}
		}
		c.close();
		// Rows, not pages, are added, so ad pages don't shift the next offset.
		articlesCount += count;
		addFragments(fragments);
		// Cleared only after the pages are in, so onPageSelected may start the next batch from
		// here on.
		isLoading = false;
	}



	/**
	 * Reads the row by id with an explicit column list; unlike the list load it adds no ad pages
	 * and leaves articlesCount unchanged.
	 */
	protected void getArticleFragment(int id,String text) {
		
		List<SherlockFragment> fragments = new ArrayList<SherlockFragment>();
		
		String where = "id="+id;
		String projection[] = {
				"id",
				"title",
				"datetime",
				"category_id",
				"short_text",
				"full_text",
				"favourite",
				"short_descr",
				"ad_article_url",
				"article_url",
				"unique_id",
				"created_date",
				"edit_date"
		};
		
		CursorLoader cl = new CursorLoader(mContext, JournalProvider.CONTENT_URI_ARTICLE, projection,where, null, null);
		Cursor c = cl.loadInBackground();
		int count = c.getCount();
		for (int i = 0; i < count; i++) {
			c.moveToPosition(i);
			ArticleObject ao = new ArticleObject(c.getInt(c.getColumnIndexOrThrow("id")),
					c.getString(c.getColumnIndexOrThrow("title")),
					NetworkUtils.getDateFromString(c.getString(c.getColumnIndexOrThrow("datetime")), DATE_FORMAT_FOR_BASE),
					c.getInt(c.getColumnIndexOrThrow("category_id")));
			ao.short_text = c.getString(c.getColumnIndexOrThrow("short_text"));
			ao.full_text =  c.getString(c.getColumnIndexOrThrow("full_text"));
			ao.favourite =  c.getInt(c.getColumnIndexOrThrow("favourite")) !=0;
			ao.short_descr = c.getString(c.getColumnIndexOrThrow("short_descr"));
			ao.ad_url =      c.getString(c.getColumnIndexOrThrow("ad_article_url"));
			ao.rss_url =      c.getString(c.getColumnIndexOrThrow("article_url"));
			ao.unique_id = c.getString(c.getColumnIndexOrThrow("unique_id"));
			ao.create_date = NetworkUtils.getDateFromString(c.getString(c.getColumnIndexOrThrow("created_date")), DATE_FORMAT_FOR_BASE);
			ao.edit_date = NetworkUtils.getDateFromString(c.getString(c.getColumnIndexOrThrow("edit_date")), DATE_FORMAT_FOR_BASE);
			if ( ao.rss_url!=null && (ao.rss_url.equals("")==false) && (ao.rss_url.equals("null")==false)) {
				fragments.add(RSSArticleFragment.newInstance(ao));
			}else {
				fragments.add(OurArticleFragment.newInstance(ao,text));
			}
			
		}
		c.close();
		addFragments(fragments);
		isLoading = false;
		
	}



	/**
	 * Each page gets setHasOptionsMenu(true); an empty list changes nothing and sends no
	 * notification, and exceptions from notifyDataSetChanged are only printed.
	 */
	public void addFragments(List<SherlockFragment> fragments) {
		if (fragments.size() > 0) {
			for (Fragment frag : fragments) {
				frag.setHasOptionsMenu(true);
			}
			mFragments.addAll(fragments);
			fragmentsCount = mFragments.size();
			try {
				notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	}
	
	
	/**
	 * articlesCount is not reset, so a later batch still starts after the rows already read.
	 */
	public void clearFragments(){
		mFragments.clear();
		fragmentsCount = mFragments.size();
		try {
			notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	
	public Fragment getFragment(int position) {
		return mFragments.get(position);
	}

	@Override
	public Fragment getItem(int position) {
		return mFragments.get(position);
	}

	/**
	 * POSITION_NONE makes the pager drop and re-request every page on each notifyDataSetChanged,
	 * so added or cleared pages show up.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public int getCount() {
		return fragmentsCount;
	}

	@Override
	public void onPageSelected(int page) {
		// Load the next batch when the user nears the end of the list
		if(!isLoading){
		// True only for the last two pages: with 12 pages the test is page > 9, so pages 10 and 11
		// trigger a load.
		if (page > fragmentsCount - 3) {
			// The next batch starts at articlesCount with DEFAULT_LIMIT rows; CacheLoaderTask gets
			// the highest category id and answers through mHandler.
			if (mCategory != -1) {
				Map<String, Integer> obj = new HashMap<String, Integer>();
				if (mCategory > 0) {
					obj.put(PARAM_CATEGORY, mCategory);
				}
				obj.put(PARAM_FROM, articlesCount);
				obj.put(PARAM_LIMIT, DEFAULT_LIMIT);
				CacheLoaderTask  task = new CacheLoaderTask(mContext, mHandler, obj);
				task.execute(JournalApp.getMaxCategoryId(mContext));
				// Set right after starting the task, so page changes do nothing until
				// getArticlesFragmentsList clears it.
				isLoading = true;
			}
		}
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}
	
	/**
	 * Scans only article pages, skipping ad pages, and returns the first index whose unique id
	 * matches; 0 when none does, the same as the first page.
	 */
	public int getPositionById(String unique_id) {
		for (int i =0; i <mFragments.size(); i++) {
			if ( mFragments.get(i) instanceof OurArticleFragment ||  mFragments.get(i) instanceof RSSArticleFragment ) {
				ArticleFragment mFr = (ArticleFragment) mFragments.get(i);
				if (mFr.getArticleUniqueId().equals(unique_id)) {
					return i;
				} 
			}
		}
		
		return 0;
	}

}
