/*
 * Feeds a list of article previews, filled by one of two background loaders. In category mode a
 * CacheLoaderTask replies with MSG_MAP, and the handler then queries the provider for that batch
 * and adds each item. In search mode a SearchLoaderTask replies with MSG_LIST carrying ready items
 * and the activity title is set to the search text. getView draws a preview row with title, date,
 * short description and optional image, and opens ArticleActivity on a tap. With a negative
 * category it shows the full article text in a WebView instead, fetched and cached by TextLoader
 * when not already stored.
 */
package net.norridex.healthmanagement.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.CursorLoader;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.norridex.healthmanagement.ArticleObject;
import net.norridex.healthmanagement.CacheLoaderTask;
import net.norridex.healthmanagement.Consts;
import net.norridex.healthmanagement.JournalApp;
import net.norridex.healthmanagement.R;
import net.norridex.healthmanagement.SearchLoaderTask;
import net.norridex.healthmanagement.activities.ArticleActivity;
import net.norridex.healthmanagement.activities.MainActivity;
import net.norridex.healthmanagement.database.DataCacher;
import net.norridex.healthmanagement.database.JournalProvider;
import net.norridex.healthmanagement.network.InternetConnectionChecker;
import net.norridex.healthmanagement.network.NetworkUtils;

public class ArticlePreviewAdapter extends ArrayAdapter<ArticleObject> implements  Consts{
	
	
	protected final LayoutInflater inflater;
	/**
	 * Holds only the latest batch; the full list lives in the ArrayAdapter through add().
	 */
	protected List<ArticleObject> mArticles;
	/**
	 * 0 in the search and base constructors; a negative value switches getView to the web-text
	 * layout.
	 */
	protected int mCategory;
	protected Handler mHandler;
	private Context mContext;
	/**
	 * Non-null only in search mode, which changes the extras a tap sends to ArticleActivity.
	 */
	private String mText;
	

	/**
	 * Base constructor: starts no load and leaves mHandler null.
	 */
	public ArticlePreviewAdapter(Context context) {
		super(context, 0);
		mContext = context;
		inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Category 0 means all articles; the first batch is requested at once and arrives later
	 * through mHandler.
	 */
	public ArticlePreviewAdapter(Context context, int category) {
		this(context);
		mCategory =category;
		// A message with what == MSG_MAP carries the query map. The rows are read from the provider and
		// appended, and mArticles keeps only the latest batch.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_MAP:
					 Map<String,Integer> obj = (Map<String, Integer>) msg.obj;
					 mArticles = getArticlesList(obj);
					 for ( ArticleObject ao : mArticles) { 
						 add(ao);
					}
					notifyDataSetChanged();
					break;
				default:
					super.handleMessage(msg);
					break;
				}
			};
		};
		
		Map<String, Integer> obj = new HashMap<String, Integer>();
		if (mCategory != 0) {
			obj.put(PARAM_CATEGORY, mCategory);
		}
		// The first batch starts at DEFAULT_FROM with DEFAULT_LIMIT rows, and the task gets the
		// highest category id.
		obj.put(PARAM_FROM, DEFAULT_FROM);
		obj.put(PARAM_LIMIT, DEFAULT_LIMIT);
	    CacheLoaderTask task = new  CacheLoaderTask(getContext(), mHandler, obj);
		task.execute(JournalApp.getMaxCategoryId(mContext));
	}
	
	/**
	 * Search constructor; getContext() must be an Activity, since the reply sets its title and
	 * taps start activities from it.
	 */
	public ArticlePreviewAdapter(Context context, String text) {
		this(context);
		mText = text;
		mContext = context;
		// A message with what == MSG_LIST carries a ready List<ArticleObject>. The Context must be an
		// Activity because its title is set to mText.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_LIST:
					 mArticles = (List<ArticleObject>) msg.obj;
					 for ( ArticleObject ao : mArticles) { 
						 add(ao);
					}
					((Activity)mContext).setTitle(mText);
					notifyDataSetChanged();
					break;
				default:
					super.handleMessage(msg);
					break;
				}
			};
		};
		
		
		Map<String, Integer> obj = new HashMap<String, Integer>();
		// mCategory is still 0 at this point, so no category key is sent to the search.
		if (mCategory != 0) {
			obj.put(PARAM_CATEGORY, mCategory);
		}
		obj.put(PARAM_FROM, DEFAULT_FROM);
		obj.put(PARAM_LIMIT, DEFAULT_LIMIT);
	    SearchLoaderTask task = new  SearchLoaderTask(getContext(), mHandler, obj, mText);
		task.execute();
	}

	
	/**
	 * Reads one batch from the provider; paging goes through the sort string as LIMIT offset,
	 * count, and the query runs on the calling thread.
	 */
	protected List<ArticleObject> getArticlesList(Map<String, Integer> obj) {
		List<ArticleObject> result = new ArrayList<ArticleObject>();
		int from = 0;
		if (obj.containsKey(PARAM_FROM)) {
			from =obj.get(PARAM_FROM);
		}
		int limit = Integer.MAX_VALUE;
		if (obj.containsKey(PARAM_LIMIT)) {
			limit =obj.get(PARAM_LIMIT);
		}
		String where = "";
		if (obj.containsKey(PARAM_CATEGORY)) {
			int category = obj.get(PARAM_CATEGORY);
			int max_cat  = JournalApp.getMaxCategoryId(mContext);
			// Ids above the highest category select favourites: with a max of 5, category 6
			// becomes favourite != 0.
			if (category <= max_cat) {
				where = "category_id="+category;
			}else {
				where = "favourite != 0";
			}
		} else {
			where = "id <> 0";
		}
		String order = "datetime DESC LIMIT "+from+", "+limit;
		CursorLoader cl = new CursorLoader(getContext(), JournalProvider.CONTENT_URI_ARTICLE, null,where, null, order);
		Cursor c = cl.loadInBackground();
		int count = c.getCount();
		for (int i = 0; i < count; i++) {
			  c.moveToPosition(i);
			  ArticleObject ao = new ArticleObject(
					  c.getInt(c.getColumnIndexOrThrow("id")),
					  c.getString(c.getColumnIndexOrThrow("title")),
					  NetworkUtils.getDateFromString(c.getString(c.getColumnIndexOrThrow("datetime")), DATE_FORMAT_FOR_BASE),
					  c.getInt(c.getColumnIndexOrThrow("category_id")),
					  c.getString(c.getColumnIndexOrThrow("short_img")),
					  c.getString(c.getColumnIndexOrThrow("short_descr")),
					  c.getString(c.getColumnIndex("ad_article_url")),
					  c.getString(c.getColumnIndex("article_url")),
					  c.getString(c.getColumnIndex("unique_id")),
					  NetworkUtils.getDateFromString(c.getString(c.getColumnIndexOrThrow("edit_date")), DATE_FORMAT_FOR_BASE),
					  NetworkUtils.getDateFromString(c.getString(c.getColumnIndexOrThrow("created_date")), DATE_FORMAT_FOR_BASE)); 
			  result.add(ao);
		}
		c.close();
		// An empty favourites result also sets the main screen's empty-list text.
		if (count == 0) {
			if (where.equals("favourite != 0")) {
				MainActivity.setEmptyText("В избранном пока пусто!");
			}
		}
		return result;
	}

	
	/**
	 * The layout is chosen by mCategory, so every row of one adapter uses the same layout and
	 * recycled views keep a matching holder.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		if (mCategory > -1) {
			if (convertView == null){
				convertView = inflater.inflate(R.layout.item_list_article_with_text, parent, false);
				final ViewHolder holder = new ViewHolder();
				holder.mName = (TextView) convertView.findViewById(R.id.item_article_name);
				holder.mImage = (ImageView) convertView.findViewById(R.id.item_article_img);
				holder.mText = (TextView) convertView.findViewById(R.id.item_article_text);
				holder.mClick = (LinearLayout) convertView.findViewById(R.id.dummy_for_click);
				holder.mDate = (TextView) convertView.findViewById(R.id.item_article_date);
				
				convertView.setTag(holder);
			}
			final ArticleObject entry = getItem(position);
			if (entry != null) {
				
				final ViewHolder holder = (ViewHolder)convertView.getTag();
				holder.mName.setText(entry.title);
				// The list date is the created date, formatted with DATE_FORMAT_FOR_LIST in the
				// device locale.
				String date = new SimpleDateFormat(DATE_FORMAT_FOR_LIST, Locale.getDefault()).format(entry.create_date);
				holder.mDate.setText(date);
				holder.mText.setText(Html.fromHtml(entry.short_descr));
				// Both branches set visibility, so a recycled row with no image link (null or the
				// text "null") hides the image it showed before.
				if (entry.short_img != null && entry.short_img.equals("null")==false) {
					holder.mImage.setVisibility(View.VISIBLE);
					ImageLoader.getInstance().displayImage(entry.short_img, holder.mImage);
				} else {
					holder.mImage.setVisibility(View.GONE);
				}
				
				
				// A new listener on each bind, so it uses this row's entry and position, not those
				// of the row the view was recycled from.
				holder.mClick.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Search mode opens the article by id with category -1, position 0 and the
						// search text; otherwise it sends the category, list position, id and
						// unique id. Both use request code 1.
						if (mText != null) {
							Intent i = new Intent(getContext(),ArticleActivity.class);
							i.putExtra(EXT_CATEGORY, -1);
							i.putExtra(EXT_POSITION, 0);
							i.putExtra(EXT_ID, entry.id);
							i.putExtra(EXT_TEXT, mText);
							((Activity)mContext).startActivityForResult(i, 1);
						} else 	if (mCategory >-1) {
							Intent i = new Intent(getContext(),ArticleActivity.class);
							i.putExtra(EXT_CATEGORY, mCategory);
							i.putExtra(EXT_POSITION, position);
							i.putExtra(EXT_ID, entry.id);
							i.putExtra(EXT_UNIQUE_ID, entry.unique_id);
							((Activity)mContext).startActivityForResult(i, 1);
						}
					}
				});
			}
			
		}else {
			if (convertView == null){
				convertView = inflater.inflate(R.layout.item_list_article_web, parent, false);
				final ViewHolderForAboutUs holder = new ViewHolderForAboutUs();
				holder.mWebView = (WebView) convertView.findViewById(R.id.item_article_text);
				convertView.setTag(holder);
			}
			final ArticleObject entry = getItem(position);
			if (entry != null) {
				final ViewHolderForAboutUs holder = (ViewHolderForAboutUs)convertView.getTag();
				// Each bind starts its own TextLoader, which hides the WebView until the text is
				// loaded.
				TextLoader tl = new TextLoader(mContext, entry, holder.mWebView);
				tl.execute();
			}
		}
		
		return convertView;
	}
		
	
	public Handler getHandler() {
		return mHandler;
	}

	/**
	 * Gets an article's full text: stored text is used as is; if it is null it is fetched by id
	 * and cached when a connection exists, otherwise a fixed HTML notice is returned.
	 */
	public class TextLoader extends AsyncTask<Void, Void, String>{

		Context mContext;
		WebView mWebView;
		ArticleObject mArticleObject;
		
		
		public TextLoader(Context context, ArticleObject article, WebView wv) {
			mContext = context;
			mWebView = wv;
			mArticleObject = article;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mWebView.setVisibility(View.GONE);
		}
		
		
		@Override
		protected String doInBackground(Void... params) {
			String article_text = mArticleObject.full_text;
			if (article_text == null) {
				if ( InternetConnectionChecker.hasConnection(mContext)) {
					article_text = NetworkUtils.getArticleFullText(mArticleObject.id);
					// Saved on the object, so later binds of the same item skip the network fetch.
					mArticleObject.full_text = article_text;
					DataCacher.cacheArticleTexts(mContext, mArticleObject);
				} else {
					article_text = "<b>Проверьте подключение к сети!</b>"; 
				}
			} 
			return article_text;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The result is shown as UTF-8 HTML with empty base and history URLs.
			mWebView.loadDataWithBaseURL("",result, "text/html", "UTF-8", "");
			mWebView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Views of a preview row, kept in the row's tag so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		LinearLayout mClick;
		TextView mName;
		ImageView mImage;
		TextView mText;
		TextView mDate;
		
	}

	/**
	 * Holder for web-text rows, which have only the WebView.
	 */
	static class ViewHolderForAboutUs {
		WebView mWebView;
		
	}
	
}
