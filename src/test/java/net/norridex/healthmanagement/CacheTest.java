/*
 * Robolectric tests of the article and category cache, the schema upgrades and the content
 * provider's URIs. The first test feeds DataCacher articles that share a unique_id and checks when
 * a cached row is kept or replaced, that texts fill in later, and that a new category list
 * replaces the old one. The second builds each older schema and opens it through JournalDBHelper.
 * The third addresses single rows by _id and checks that unknown paths throw.
 */
package net.norridex.healthmanagement;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.norridex.healthmanagement.database.DataCacher;
import net.norridex.healthmanagement.database.JournalDBHelper;
import net.norridex.healthmanagement.database.JournalProvider;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CacheTest extends AppTestBase {

	private final Context ctx = RuntimeEnvironment.getApplication();
	private final ContentResolver cr = ctx.getContentResolver();

	private static ArticleObject article(String uid, String title, long datetime) {
		Date d = new Date(datetime);
		// Each article here has id 1 and the same Date in every date slot, so only unique_id and
		// title tell the rows apart.
		return new ArticleObject(1, title, d, 1, "img", "descr", null, null, uid, d, d);
	}

	/** _id, title, favourite, short_text, full_text of the rows with this unique_id. */
	private List<String> rows(String uid) {
		List<String> out = new ArrayList<>();
		// Each row is joined with | so whole rows can be compared as strings.
		try (Cursor c = cr.query(JournalProvider.CONTENT_URI_ARTICLE, new String[] {"_id", "title", "favourite", "short_text", "full_text"},
				"unique_id = '" + uid + "'", null, null)) {
			while (c.moveToNext())
				out.add(c.getLong(0) + "|" + c.getString(1) + "|" + c.getInt(2) + "|" + c.getString(3) + "|" + c.getString(4));
		}
		return out;
	}

	@Test
	public void articlesTextsAndCategoriesAreCachedByTheRules() throws Exception {
		long t = 1600000000000L;
		DataCacher.cacheArticleList(ctx, Arrays.asList(article("u1", "A", t), article("u2", "B", t)));
		String first = rows("u1").get(0);
		// A list entry is stored with neither short nor full text, and favourite starts at 0.
		assertTrue(first.endsWith("|A|0|null|null"));
		ContentValues fav = new ContentValues();
		fav.put("favourite", 1);
		cr.update(JournalProvider.CONTENT_URI_ARTICLE, fav, "unique_id = 'u1'", null);
		// not newer: row unchanged
		DataCacher.cacheArticleList(ctx, Arrays.asList(article("u1", "A2", t)));
		// An equal date keeps the old row as it was, with its old title and the favourite flag set
		// just before.
		assertEquals(Arrays.asList(first.replace("|A|0|", "|A|1|")), rows("u1"));
		// newer, from a plain thread without a Looper: the row is replaced
		Throwable[] error = new Throwable[1];
		// The newer copy is cached from a thread without a Looper; any throwable is kept so the
		// test can fail on it afterwards.
		Thread th = new Thread(() -> {
			try {
				DataCacher.cacheArticleList(ctx, Arrays.asList(article("u1", "A3", t + 60000)));
			} catch (Throwable e) {
				error[0] = e;
			}
		});
		th.start();
		th.join(10000);
		assertFalse(th.isAlive());
		assertNull(error[0]);
		List<String> replaced = rows("u1");
		assertEquals(1, replaced.size());
		assertTrue(replaced.get(0).endsWith("|A3|0|null|null"));
		// Replacement deletes and reinserts: the _id changes, favourite goes back to 0, and the
		// other article stays.
		assertNotEquals(first.split("\\|")[0], replaced.get(0).split("\\|")[0]);
		assertEquals(1, rows("u2").size());
		// edited later, published at the same time: the row is replaced
		DataCacher.cacheArticleList(ctx, Arrays.asList(article("u3", "C", t)));
		ArticleObject edited = article("u3", "C2", t);
		edited.edit_date = new Date(t + 60000);
		// A later edit date also causes replacement, even though the publication date is the same.
		DataCacher.cacheArticleList(ctx, Arrays.asList(edited));
		assertTrue(rows("u3").get(0).contains("|C2|"));
		ArticleObject texts = article("u2", "B", t);
		texts.short_text = "short";
		texts.full_text = "<p>full</p>";
		// cacheArticleTexts fills both texts into the existing row for that unique_id and leaves
		// the other fields as they were.
		DataCacher.cacheArticleTexts(ctx, texts);
		assertTrue(rows("u2").get(0).endsWith("|B|0|short|<p>full</p>"));
		DataCacher.cacheCategoriesList(ctx, new ArrayList<>(Arrays.asList(new CategoryObject(1, "a", 3), new CategoryObject(2, "b", 4), new CategoryObject(3, "c", 5))));
		assertEquals(3, JournalApp.getCategories(ctx).size());
		// The new list replaces the whole table: categories 1 and 3 go, and category 2 takes the
		// new name and count.
		DataCacher.cacheCategoriesList(ctx, new ArrayList<>(Arrays.asList(new CategoryObject(2, "b2", 6))));
		ArrayList<CategoryObject> cats = JournalApp.getCategories(ctx);
		assertEquals(1, cats.size());
		assertEquals(2, cats.get(0).id);
		assertEquals("b2", cats.get(0).name);
		assertEquals(6, cats.get(0).count);
	}

	private static Set<String> columns(SQLiteDatabase db, String table) {
		Set<String> out = new TreeSet<>();
		try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
			while (c.moveToNext())
				out.add(c.getString(c.getColumnIndexOrThrow("name")));
		}
		return out;
	}

	@Test
	public void upgradeFromEveryOlderVersionReachesCurrentSchema() throws Exception {
		// The expected column sets come from running the current CREATE statements on an in-memory
		// database.
		SQLiteDatabase fresh = SQLiteDatabase.create(null);
		fresh.execSQL(JournalDBHelper.CREATE_TABLE_1);
		fresh.execSQL(JournalDBHelper.CREATE_TABLE_2);
		Set<String> articles = columns(fresh, "articles"), categories = columns(fresh, "categories");
		fresh.close();
		// schema steps of versions 1..6, each applied on top of the previous ones
		String[] steps = {
				"create table articles (_id integer primary key autoincrement, id integer, title text, datetime text, short_text text, full_text text, category_id integer, favourite integer default 0)",
				"create table categories (_id integer primary key autoincrement, id integer, name text)",
				"alter table articles add column short_img text; alter table articles add column short_descr text",
				"alter table categories add column count integer",
				"alter table articles add column ad_article_url text",
				"alter table articles add column article_url text; alter table articles add column unique_id text"};
		File path = ctx.getDatabasePath("journal");
		// For each old version v, the file is rebuilt with steps 1 to v, given one row and version
		// v, and then opened through JournalDBHelper, which must bring it to 7.
		for (int v = 1; v <= 6; v++) {
			// Closing the helper and clearing its singleton makes the next getInstance open the
			// newly written file.
			JournalDBHelper.getInstance(ctx).close();
			setStatic(JournalDBHelper.class, "instance", null);
			SQLiteDatabase.deleteDatabase(path);
			path.getParentFile().mkdirs();
			SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
			// Steps with two statements are split on "; " because execSQL runs a single statement.
			for (int s = 0; s < v; s++)
				for (String sql : steps[s].split("; "))
					old.execSQL(sql);
			old.execSQL("insert into articles (title) values ('old')");
			old.setVersion(v);
			old.close();
			SQLiteDatabase db = JournalDBHelper.getInstance(ctx).getWritableDatabase();
			assertEquals("from " + v, 7, db.getVersion());
			assertEquals("from " + v, articles, columns(db, "articles"));
			assertEquals("from " + v, categories, columns(db, "categories"));
			// The upgrade leaves no rows, so old cached data is dropped, not carried over.
			try (Cursor c = db.rawQuery("select * from articles", null)) {
				assertEquals("from " + v, 0, c.getCount());
			}
		}
	}

	@Test
	public void providerRowUrisAndUnknownUris() throws Exception {
		DataCacher.cacheArticleList(ctx, Arrays.asList(article("u1", "A", 0), article("u2", "B", 0)));
		// The _id is the first field of the row string.
		long id = Long.parseLong(rows("u2").get(0).split("\\|")[0]);
		Uri row = Uri.withAppendedPath(JournalProvider.CONTENT_URI_ARTICLE, String.valueOf(id));
		assertEquals("content://net.norridex.healthmanagement.JournalProvider/articles/" + id, row.toString());
		try (Cursor c = cr.query(row, new String[] {"unique_id"}, null, null, null)) {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals("u2", c.getString(0));
		}
		// Deleting by row URI removes only that article.
		cr.delete(row, null, null);
		assertTrue(rows("u2").isEmpty());
		assertEquals(1, rows("u1").size());
		Uri unknown = Uri.parse("content://" + JournalProvider.PROVIDER_NAME + "/unknown");
		ContentValues cv = new ContentValues();
		cv.put("title", "x");
		Runnable[] calls = {() -> cr.query(unknown, null, null, null, null), () -> cr.insert(unknown, cv),
				() -> cr.delete(unknown, null, null), () -> cr.update(unknown, cv, null, null)};
		// Query, insert, delete and update all reject an unmatched URI with
		// IllegalArgumentException.
		for (Runnable call : calls)
			assertThrows(IllegalArgumentException.class, call::run);
	}
}
