/*
 * Defines the schema of the journal SQLite database, an articles table and a categories table, and
 * hands out one shared helper for it. The column-name constants are what the provider and
 * DataCacher build their SQL from, so renaming one changes every query that uses it. A new install
 * runs the two full CREATE statements. An existing database is instead moved forward one version
 * at a time by migrate. Both paths have to end with the same columns, so a column added to a
 * CREATE string also needs a migration step.
 */
package net.norridex.healthmanagement.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class JournalDBHelper extends SQLiteOpenHelper
{
	private static final String DATABASE_NAME = "journal";
	/**
	 * Raising this makes existing databases run onUpgrade. A version with no case in migrate
	 * changes nothing in the schema.
	 */
	private static int DB_VERSION = 7;
	
	public static final String TABLE_1 = "articles";
		/**
		 * _id is the autoincrement key that the provider's /# URIs address, while id holds the
		 * article object's own id as a separate value.
		 */
		public static final String T1_ROWID 	= "_id";
		public static final String T1_ID 	= "id";
		public static final String T1_TITLE = "title";
		public static final String T1_DATETIME = "datetime";
		public static final String T1_SHORT_TEXT = "short_text"; 
		public static final String T1_FULL_TEXT = "full_text"; 
		public static final String T1_SHORT_TEXT_DESC = "short_descr";
		public static final String T1_SHORT_TEXT_IMG = "short_img";
		public static final String T1_CATEGORY_ID = "category_id";
		public static final String T1_FAVOURITE			= "favourite";
		public static final String T1_AD_URL = "ad_article_url";
		public static final String T1_RSS_URL = "article_url";
		/**
		 * Stored as text; DataCacher matches rows on it with a quoted string.
		 */
		public static final String T1_UNIQUE_ID = "unique_id";
		public static final String T1_CREATED_DATE = "created_date";
		public static final String T1_EDIT_DATE = "edit_date";
	
	/**
	 * favourite is the only column with a default (0), which is what a row gets when an insert
	 * leaves it out.
	 */
	public static final String CREATE_TABLE_1 =
        " create table " + TABLE_1 + " ( " +
        T1_ROWID + " integer primary key autoincrement, " +
        T1_ID + " integer, " +
        T1_TITLE + " text, " +
        T1_DATETIME + " text, " +
        T1_SHORT_TEXT + " text, " +
        T1_FULL_TEXT + " text, " +
        T1_SHORT_TEXT_DESC + " text, " +
        T1_SHORT_TEXT_IMG + " text, " +
        T1_CATEGORY_ID + " integer, " +
        T1_FAVOURITE + " integer default 0, " +
        T1_AD_URL + " text, " +
        T1_RSS_URL + " text, " +
        T1_UNIQUE_ID + " text, " +
        T1_CREATED_DATE + " text, " +
        T1_EDIT_DATE + " text" +
        ");";
	

	public static final String TABLE_2 = "categories";

		public static final String T2_ROWID = "_id";
		public static final String T2_ID = "id";
		public static final String T2_NAME = "name";
		public static final String T2_COUNT = "count";
		
		public static final String CREATE_TABLE_2 =
	        " create table " + TABLE_2 + " ( " +
	        T2_ROWID + " integer primary key autoincrement, " +
	        T2_ID + " integer, " +
	        T2_NAME + " text, " +
	        T2_COUNT + " integer" +
	        ");";
		
	/**
	 * One helper shared by every caller; it keeps the Context from the first getInstance call.
	 */
	private static JournalDBHelper instance;
	
	private JournalDBHelper(Context context) 
	{
		super(context, DATABASE_NAME, null, DB_VERSION);
	}
	
	/**
	 * Creates the helper on the first call and returns that same one afterwards, ignoring any
	 * later context.
	 */
	public static JournalDBHelper getInstance(Context context)
	{
		if(instance == null)
			instance = new JournalDBHelper(context);
		
		return instance;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		db.execSQL(CREATE_TABLE_1);
		db.execSQL(CREATE_TABLE_2);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		// Runs one step per version in order, for example from 4 to 7 it migrates to 5, 6 and then
		// 7. The version is set after each step, so the stored number tracks the last step
		// applied.
		for (int i = oldVersion + 1; i <= newVersion; i++)
		{
			migrate(db, i);
			db.setVersion(i);
				
		}
	}
	
	private void migrate(SQLiteDatabase db, int version)
	{
		switch (version)
		{
			case 2:
				// The table as version 2 had it: case 4 adds the count column.
				db.execSQL(" create table " + TABLE_2 + " ( " + T2_ROWID + " integer primary key autoincrement, " + T2_ID + " integer, " + T2_NAME + " text);");
			break;
			// Case 3 adds its columns before emptying articles, while cases 5 to 7 empty the table
			// first; either way, cached articles are lost on these upgrades.
			case 3:
				db.execSQL("ALTER TABLE articles ADD COLUMN " + T1_SHORT_TEXT_IMG + " text;");
				db.execSQL("ALTER TABLE articles ADD COLUMN " + T1_SHORT_TEXT_DESC + " text;");
				db.execSQL("DELETE FROM " + TABLE_1 + " WHERE 1");
			break;
			case 4:
				db.execSQL("ALTER TABLE " + TABLE_2 + " ADD COLUMN " + T2_COUNT + " integer;");
			break;
			case 5:
				db.execSQL("DELETE FROM " + TABLE_1 + " WHERE 1");
				db.execSQL("ALTER TABLE " + TABLE_1 + " ADD COLUMN " + T1_AD_URL + " text;");
			break;
			case 6:
				db.execSQL("DELETE FROM " + TABLE_1 + " WHERE 1");
				db.execSQL("ALTER TABLE " + TABLE_1 + " ADD COLUMN " + T1_RSS_URL + " text;");
				db.execSQL("ALTER TABLE " + TABLE_1 + " ADD COLUMN " + T1_UNIQUE_ID + " text;");
			break;
			case 7:
				db.execSQL("DELETE FROM " + TABLE_1 + " WHERE 1");
				db.execSQL("ALTER TABLE " + TABLE_1 + " ADD COLUMN " + T1_CREATED_DATE + " text;");
				db.execSQL("ALTER TABLE " + TABLE_1 + " ADD COLUMN " + T1_EDIT_DATE + " text;");
			break;
		}	
	}
}
