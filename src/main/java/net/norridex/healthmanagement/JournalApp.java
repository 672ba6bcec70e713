/*
 * Initialises the image loader with its default configuration when the app starts and hands out
 * one Tracker per TrackerName, created on first request. The static helpers read id, name and
 * count of each cached category from the content provider and sort them. getFirstCategory and
 * getMaxCategoryId each run that full query and take the first or last element.
 */
package net.norridex.healthmanagement;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;

import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import net.norridex.healthmanagement.database.JournalDBHelper;
import net.norridex.healthmanagement.database.JournalProvider;

/**
 * Starts the image loader and keeps one analytics tracker per name; the static methods read the
 * cached categories.
 */
public class JournalApp extends Application {

	public enum TrackerName {
		APP_TRACKER
	}

	private HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	@Override
	public void onCreate() {
		super.onCreate();
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	/**
	 * Synchronized so two threads asking for the same name at once cannot create two trackers;
	 * each tracker then lives as long as the app.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId))
			mTrackers.put(trackerId, new Tracker());
		return mTrackers.get(trackerId);
	}

	/**
	 * The cached categories, ordered by id.
	 */
	public static ArrayList<CategoryObject> getCategories(Context context) {
		ArrayList<CategoryObject> categories = new ArrayList<CategoryObject>();
		Cursor c = context.getContentResolver().query(JournalProvider.CONTENT_URI_CATEGORY, new String[] {
				JournalDBHelper.T2_ID, JournalDBHelper.T2_NAME, JournalDBHelper.T2_COUNT}, null, null, null);
		// Columns are read by position, in the projection's order: id, name, count.
		while (c.moveToNext())
			categories.add(new CategoryObject(c.getInt(0), c.getString(1), c.getInt(2)));
		c.close();
		// The first and last elements picked by the two helpers below depend on this sort using
		// CategoryObject's own ordering.
		Collections.sort(categories);
		return categories;
	}

	/**
	 * Null when no category is cached.
	 */
	public static CategoryObject getFirstCategory(Context context) {
		ArrayList<CategoryObject> categories = getCategories(context);
		return categories.isEmpty() ? null : categories.get(0);
	}

	/**
	 * 0 when no category is cached.
	 */
	public static int getMaxCategoryId(Context context) {
		ArrayList<CategoryObject> categories = getCategories(context);
		return categories.isEmpty() ? 0 : categories.get(categories.size() - 1).id;
	}
}
