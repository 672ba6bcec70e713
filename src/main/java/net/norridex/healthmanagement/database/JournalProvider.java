/*
 * Exposes the two tables of JournalDBHelper as content URIs under one authority. Each call is
 * routed by matching its URI against four patterns: a whole table, or one row of it by _id. Query
 * and delete accept both forms, while insert and update accept only whole-table URIs and throw
 * IllegalArgumentException for anything else. Every call uses the helper set in onCreate, which
 * the platform runs when it starts the provider. Query cursors are registered for change
 * notifications on the URI they were read from.
 */
package net.norridex.healthmanagement.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class JournalProvider extends ContentProvider
{
	/**
	 * Must equal the authority the provider is registered under, or resolver calls on these URIs
	 * will not reach it.
	 */
	public static final String PROVIDER_NAME = "net.norridex.healthmanagement.JournalProvider";
	public static final Uri CONTENT_URI = Uri.parse("content://" + PROVIDER_NAME);
	
	public static final String URI_ARTICLE = "articles";
	/**
	 * The # segment matches a single number, which is read as the row _id.
	 */
	public static final String URI_ARTICLE_ID = URI_ARTICLE + "/#";
	public static final Uri CONTENT_URI_ARTICLE = Uri.parse(CONTENT_URI + "/" + URI_ARTICLE);
	
	public static final String URI_CATEGORY = "categories";
	public static final String URI_CATEGORY_ID = URI_CATEGORY + "/#";
	public static final Uri CONTENT_URI_CATEGORY = Uri.parse(CONTENT_URI + "/" + URI_CATEGORY);

	/**
	 * Codes returned by the matcher; a URI that fits no pattern yields NO_MATCH and lands in each
	 * method's default branch.
	 */
	private static final int ARTICLE = 1;
	private static final int ARTICLE_ID = 2;
	
	private static final int CATEGORY = 3;
	private static final int CATEGORY_ID = 4;

	private static final UriMatcher mUriMatcher;

	static
	{
		mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		mUriMatcher.addURI(PROVIDER_NAME, URI_ARTICLE, ARTICLE);
		mUriMatcher.addURI(PROVIDER_NAME, URI_ARTICLE_ID, ARTICLE_ID);
		
		mUriMatcher.addURI(PROVIDER_NAME, URI_CATEGORY, CATEGORY);
		mUriMatcher.addURI(PROVIDER_NAME, URI_CATEGORY_ID, CATEGORY_ID);
	}

	private JournalDBHelper mDBHelper;

	/**
	 * selectionArgs is not passed on, so a selection must carry its values inline, as DataCacher
	 * does with sqlEscapeString. The result is 0 however many rows are removed.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		switch (mUriMatcher.match(uri))
		{
			case ARTICLE:
				db.delete(JournalDBHelper.TABLE_1, selection, null);
				break;

			case ARTICLE_ID:
				db.delete(JournalDBHelper.TABLE_1, JournalDBHelper.T1_ROWID + " = " + uri.getPathSegments().get(1), null);
				break;
				
			case CATEGORY:
				db.delete(JournalDBHelper.TABLE_2, selection, null);
				break;

			case CATEGORY_ID:
				db.delete(JournalDBHelper.TABLE_2, JournalDBHelper.T2_ROWID + " = " + uri.getPathSegments().get(1), null);
				break;
				
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return 0;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) throws SQLException
	{
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		Uri resultUri = null;
		long rowId = -1;
		
		switch (mUriMatcher.match(uri))
		{
			case ARTICLE:
				rowId = db.insert(JournalDBHelper.TABLE_1, null, values);
				// SQLiteDatabase.insert returns -1 on failure, so a non-positive id is raised as
				// SQLException. On success, the new _id is appended to the URI, e.g.
				// .../articles/12.
				if (rowId > 0)
				{
					resultUri = ContentUris.withAppendedId(Uri.parse(CONTENT_URI + "/" + URI_ARTICLE), rowId);
				}
				else
				{
					throw new SQLException("Failed to add new item into " + uri);				
				}
				break;
				
			case CATEGORY:
				rowId = db.insert(JournalDBHelper.TABLE_2, null, values);
				if (rowId > 0)
				{
					resultUri = ContentUris.withAppendedId(Uri.parse(CONTENT_URI + "/" + URI_CATEGORY ), rowId);
				}
				else
				{
					throw new SQLException("Failed to add new item into " + uri);				
				}
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return resultUri;
	}

	@Override
	public boolean onCreate()
	{
		// Shares the one helper returned by JournalDBHelper.getInstance.
		mDBHelper = JournalDBHelper.getInstance(getContext());
		// getInstance never returns null, so this path reports success.
		if (mDBHelper == null)	return false;
		else	return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		switch (mUriMatcher.match(uri))
		{
			case ARTICLE:
				qb.setTables(JournalDBHelper.TABLE_1);
				break;

			case ARTICLE_ID:
				qb.setTables(JournalDBHelper.TABLE_1);
				// appendWhere is combined with AND with the caller's selection, so both must hold.
				qb.appendWhere(JournalDBHelper.T1_ROWID + "=" + uri.getPathSegments().get(1));
				break;
				
			case CATEGORY:
				qb.setTables(JournalDBHelper.TABLE_2);
				break;

			case CATEGORY_ID:
				qb.setTables(JournalDBHelper.TABLE_2);
				qb.appendWhere(JournalDBHelper.T2_ROWID + "=" + uri.getPathSegments().get(1));
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// The database is opened only after the URI has been matched, so an unknown URI fails
		// before any database access.
		SQLiteDatabase db = mDBHelper.getReadableDatabase();
		String groupBy = null;
		String having = null;

		Cursor c = qb.query(db, projection, selection, selectionArgs, groupBy, having, sortOrder);
		// Cursors are registered on their URI, but no method here sends notifications, so they are
		// not refreshed by changes made through this provider.
		c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		int res = 0;
		switch (mUriMatcher.match(uri))
		{
			case ARTICLE:
				res = db.update(JournalDBHelper.TABLE_1, values, selection, selectionArgs);
				break;
				
			case CATEGORY:
				res = db.update(JournalDBHelper.TABLE_2, values, selection, selectionArgs);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return res;
	}

}
