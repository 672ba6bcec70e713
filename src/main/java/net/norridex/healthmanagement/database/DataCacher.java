/*
 * Stores articles and categories in the local tables through the content resolver and
 * JournalProvider's URIs, so each call needs a Context whose resolver reaches that provider.
 * Article rows are matched by unique_id. cacheArticleList inserts new articles and replaces a
 * stored row only when the incoming edit date is later. cacheArticleTexts fills in the short and
 * full text of a row that already exists. Dates are written and parsed back as strings in
 * DATE_FORMAT_FOR_BASE with Locale.US, so both sides must keep using that same format.
 */
package net.norridex.healthmanagement.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.norridex.healthmanagement.ArticleObject;
import net.norridex.healthmanagement.CategoryObject;
import net.norridex.healthmanagement.Consts;

/**
 * Implements Consts so DATE_FORMAT_FOR_BASE can be used unqualified; every method is static and
 * keeps no state between calls.
 */
public class DataCacher implements Consts
{
	/**
	 * For each article, decides between insert, delete-and-reinsert, or no write, depending on the
	 * stored row with the same unique_id; an empty list writes nothing.
	 */
	public static void cacheArticleList(Context act, List<ArticleObject> articleList)
	{
		for(int j = 0; j < articleList.size(); j++)
		{
			ArticleObject ao = articleList.get(j);

			// unique_id is turned into a string and quoted with sqlEscapeString because the column
			// is text; only the edit date is needed for the comparison below.
			Cursor c = act.getContentResolver().query(JournalProvider.CONTENT_URI_ARTICLE, new String[] { 
					JournalDBHelper.T1_ID, JournalDBHelper.T1_EDIT_DATE}, JournalDBHelper.T1_UNIQUE_ID + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(ao.unique_id)), null, null);
			
			ContentValues cv = new ContentValues();
			cv.put(JournalDBHelper.T1_ID, 						ao.id);
			cv.put(JournalDBHelper.T1_TITLE, 					ao.title);
			cv.put(JournalDBHelper.T1_DATETIME,  new SimpleDateFormat(DATE_FORMAT_FOR_BASE, Locale.US).format(ao.datetime));
			cv.put(JournalDBHelper.T1_EDIT_DATE, 	new SimpleDateFormat(DATE_FORMAT_FOR_BASE, Locale.US).format(ao.edit_date));
			cv.put(JournalDBHelper.T1_CREATED_DATE, 	new SimpleDateFormat(DATE_FORMAT_FOR_BASE, Locale.US).format(ao.create_date));
			
			cv.put(JournalDBHelper.T1_CATEGORY_ID, 				ao.category_id);
			cv.put(JournalDBHelper.T1_SHORT_TEXT_DESC, 		ao.short_descr);
			cv.put(JournalDBHelper.T1_SHORT_TEXT_IMG, 			ao.short_img);
			cv.put(JournalDBHelper.T1_AD_URL,	 			ao.ad_url);
			cv.put(JournalDBHelper.T1_RSS_URL, 					ao.rss_url);
			cv.put(JournalDBHelper.T1_UNIQUE_ID, ao.unique_id);
			
			// Stays null when the stored edit date cannot be parsed, and in that case the stored
			// row is left as it is.
			Date fromDB = null;
			if (c.moveToFirst())
			{
				String datetime = c.getString(c.getColumnIndexOrThrow(JournalDBHelper.T1_EDIT_DATE));
				try
				{
					fromDB = new SimpleDateFormat(DATE_FORMAT_FOR_BASE, Locale.US).parse(datetime);
				} catch (ParseException e)
				{
					e.printStackTrace();
				}
				
				// Replaces only when the stored edit date is strictly earlier: a stored 10:00
				// against an incoming 11:00 deletes and reinserts, while an equal or later stored
				// date writes nothing. The reinserted row gets a new _id and loses short_text,
				// full_text and favourite, which cv does not carry, so favourite returns to its
				// default of 0.
				if(fromDB != null && fromDB.before(ao.edit_date))
				{
					act.getContentResolver().delete(JournalProvider.CONTENT_URI_ARTICLE, JournalDBHelper.T1_UNIQUE_ID + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(ao.unique_id)), null);
					act.getContentResolver().insert(JournalProvider.CONTENT_URI_ARTICLE, cv);
				}
			}
			else
			{
				// No row has this unique_id yet, so the article is added as new.
				act.getContentResolver().insert(JournalProvider.CONTENT_URI_ARTICLE, cv);
			}

			// Closed inside the loop, so each article's cursor is released before the next query.
			c.close();
		}
	}
	
	/**
	 * Writes only into an existing row; if no row has the object's unique_id, nothing is stored.
	 */
	public static void cacheArticleTexts(Context act, ArticleObject object)
	{
		Cursor c = act.getContentResolver().query(JournalProvider.CONTENT_URI_ARTICLE, new String[] { 
				JournalDBHelper.T1_ID, JournalDBHelper.T1_DATETIME, JournalDBHelper.T1_SHORT_TEXT, JournalDBHelper.T1_FULL_TEXT}, JournalDBHelper.T1_UNIQUE_ID + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(object.unique_id)), null, null);
		
		if (c.moveToFirst())
		{
			String short_text = c.getString(c.getColumnIndexOrThrow(JournalDBHelper.T1_SHORT_TEXT));
			String full_text = c.getString(c.getColumnIndexOrThrow(JournalDBHelper.T1_FULL_TEXT));
			
			String datetime = c.getString(c.getColumnIndexOrThrow(JournalDBHelper.T1_DATETIME));
			
			Date fromDB = null;
			try
			{
				fromDB = new SimpleDateFormat(DATE_FORMAT_FOR_BASE, Locale.US).parse(datetime);
			} 
			catch (ParseException e)
			{
				e.printStackTrace();
			}

			// Writes when either text is still null or the stored datetime is strictly before the
			// object's. For example, a row just added by cacheArticleList, which has no texts, is
			// filled on the first call. An unparseable stored date on its own never causes a
			// write.
			if(short_text == null || full_text == null || (fromDB != null && fromDB.before(object.datetime)))
			{
				ContentValues cv = new ContentValues();
				cv.put(JournalDBHelper.T1_ID, 					object.id);
				cv.put(JournalDBHelper.T1_DATETIME, 			 new SimpleDateFormat(DATE_FORMAT_FOR_BASE, Locale.US).format(object.datetime));
				cv.put(JournalDBHelper.T1_SHORT_TEXT, 			object.short_text);
				cv.put(JournalDBHelper.T1_FULL_TEXT, 			object.full_text);
				
				// An update keeps _id, favourite and the other columns, unlike the
				// delete-and-insert in cacheArticleList, and applies to every row sharing the
				// unique_id.
				act.getContentResolver().update(JournalProvider.CONTENT_URI_ARTICLE, cv, JournalDBHelper.T1_UNIQUE_ID + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(object.unique_id)), null);
			}

		}
		
		c.close();
	}
	
	/**
	 * Rebuilds the category table so it holds the given list.
	 */
	public static void cacheCategoriesList(Context act, ArrayList<CategoryObject> results)
	{
		// The selection " 1 " is always true, so every category row is removed before the inserts.
		act.getContentResolver().delete(JournalProvider.CONTENT_URI_CATEGORY, " 1 ", null);
		
		for(int i = 0; i < results.size(); i++)
		{
			CategoryObject category = results.get(i);
			
			ContentValues cv = new ContentValues();
			cv.put(JournalDBHelper.T2_ID,  category.id);
			cv.put(JournalDBHelper.T2_NAME, category.name);
			cv.put(JournalDBHelper.T2_COUNT, category.count);

			// By this point this can only remove a row inserted earlier in the same call, so a
			// duplicate id in the list keeps just its last entry.
			act.getContentResolver().delete(JournalProvider.CONTENT_URI_CATEGORY, JournalDBHelper.T2_ID + " = " + category.id, null);
			act.getContentResolver().insert(JournalProvider.CONTENT_URI_CATEGORY, cv);
		}
		
	}
}
