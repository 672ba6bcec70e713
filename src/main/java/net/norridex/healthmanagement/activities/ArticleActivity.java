/*
 * Shows a swipeable pager of article pages, either for one category or, when the category is -1,
 * for an id and text pair, with its parameters read from intent extras. Both onCreate and
 * onRestoreInstanceState hand those fields to updateUI, which builds the adapter and picks the
 * shown page by its unique id. The action bar menu reads the current page's ArticleFragment to
 * draw the favourite star and to build share text. Searching and going back both finish the screen
 * with a result for MainActivity: RESULT_OK with a query, or code 1 with the title.
 */
package net.norridex.healthmanagement.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

import net.norridex.healthmanagement.CategoryObject;
import net.norridex.healthmanagement.Consts;
import net.norridex.healthmanagement.JournalApp;
import net.norridex.healthmanagement.R;
import net.norridex.healthmanagement.adapters.ArticleFragmentAdapter;
import net.norridex.healthmanagement.fragments.ArticleFragment;

public class ArticleActivity extends SherlockFragmentActivity implements Consts, SearchView.OnQueryTextListener {

    /**
     * These keys name the saved-state entries and are separate from the EXT_ keys read from the
     * launch intent.
     */
    private static final String KEY_CATEGORY = "ArticleActivity:Category";
    private static final String KEY_POSITION = "ArticleActivity:Position";
    private static final String KEY_ID = "ArticleActivity:Id";
    private static final String KEY_TEXT = "ArticleActivity:Text";
    private static final String KEY_UNIQUE_ID = "ArticleActivity:UniqueId";

    private ViewPager mPager;
    private ArticleFragmentAdapter mAdapter;
    /**
     * mCategory selects the adapter mode: -1 builds it from mId and mText, any other value from
     * the category id. With no category extra it stays 0, so category mode is used.
     */
    private int mCategory, mId;
    private int mPosition;
    private String mText;
    private String mUniqueID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTheme(R.style.Theme_Journal);
        setContentView(R.layout.activity_article);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.head_bg));

        Intent intent = getIntent();
        Bundle bundle = null;
        if (intent != null) {
            bundle = intent.getExtras();
            if (bundle != null) {
                if (bundle.containsKey(EXT_CATEGORY)) {
                    mCategory = bundle.getInt(EXT_CATEGORY);
                }
                if (bundle.containsKey(EXT_POSITION)) {
                    mPosition = bundle.getInt(EXT_POSITION);
                }
                if (bundle.containsKey(EXT_ID)) {
                    mId = bundle.getInt(EXT_ID);
                }
                if (bundle.containsKey(EXT_TEXT)) {
                    mText = bundle.getString(EXT_TEXT);
                }
                if (bundle.containsKey(EXT_UNIQUE_ID)) {
                    mUniqueID = bundle.getString(EXT_UNIQUE_ID);
                }

            }
        }

        // Runs only after every extra has been read, because both the title and the adapter depend
        // on these fields.
        updateUI();

    }

    public void updateUI() {
        CategoryObject current = null;
        ArrayList<CategoryObject> categories = JournalApp.getCategories(getBaseContext());
        // Scans the cached categories for a matching id, and the title changes only if one is
        // found. A negative category takes the passed text as the title instead.
        if (mCategory > -1) {
            for (CategoryObject co : categories)
                if (mCategory == co.id) {
                    current = co;
                    break;
                }
            if (current != null)
                this.setTitle(current.name);
        } else
            this.setTitle(mText);

        mPager = (ViewPager) findViewById(R.id.pager);
        if (mCategory != -1)
            mAdapter = new ArticleFragmentAdapter(this, mCategory);
        else
            mAdapter = new ArticleFragmentAdapter(this, mId, mText);

        mPager.setAdapter(mAdapter);
        // The adapter is also the page-change listener, so it hears each swipe.
        mPager.setOnPageChangeListener(mAdapter);

        // Keeps one page on each side of the current one alive.
        mPager.setOffscreenPageLimit(1);

        // The shown page comes from looking up mUniqueID in the adapter, so it replaces any
        // EXT_POSITION value read in onCreate.
        mPosition = mAdapter.getPositionById(mUniqueID);
        mPager.setCurrentItem(mPosition);
    }

    @Override
    protected void onRestoreInstanceState(Bundle outState) {
        super.onRestoreInstanceState(outState);
        if (outState != null) {
            mCategory = outState.getInt(KEY_CATEGORY);
            mPosition = outState.getInt(KEY_POSITION);
            mId = outState.getInt(KEY_ID);
            mUniqueID = outState.getString(KEY_UNIQUE_ID);
        }
        updateUI();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(KEY_CATEGORY, mCategory);
        outState.putInt(KEY_POSITION, mPosition);
        outState.putInt(KEY_ID, mId);
        outState.putString(KEY_TEXT, mText);
        outState.putString(KEY_UNIQUE_ID, mUniqueID);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.menu_fragment_article, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_favourite);
        ArticleFragment fragment;

        // Favourite and share apply only when the current index is inside the adapter's count and
        // that page is an ArticleFragment. In every other case both items are hidden.
        if (mAdapter.getCount() > mPager.getCurrentItem()) {
            SherlockFragment currentFragment = (SherlockFragment) mAdapter.getItem(mPager.getCurrentItem());
            if (ArticleFragment.class.isAssignableFrom(currentFragment.getClass())) {
                fragment = (ArticleFragment) currentFragment;
                // A yellow star marks a favourite article and the plain star marks any other.
                if (fragment.isArticleFavourite())
                    item.setIcon(R.drawable.ic_action_star_yellow);
                else
                    item.setIcon(R.drawable.ic_action_star);
            } else {
                item.setVisible(false);
                menu.findItem(R.id.action_share).setVisible(false);
            }
        } else {
            item.setVisible(false);
            menu.findItem(R.id.action_share).setVisible(false);
        }

        item = menu.findItem(R.id.action_search);
        // A new SearchView is built each time the menu is prepared. This activity is its query
        // listener, so a submitted search reaches onQueryTextSubmit.
        SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
        searchView.setQueryHint("Поиск");
        searchView.setOnQueryTextListener(this);
        item.setIcon(R.drawable.ic_action_search);
        item.setActionView(searchView);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isProcessed = false;
        ArticleFragment fragment;
        if (item.getItemId() == android.R.id.home) {
            // Up behaves exactly like back, so the caller still gets result code 1 with the title.
            onBackPressed();
            isProcessed = true;
        } else if (item.getItemId() == R.id.action_favourite) {
            // Takes the fragment at the current pager index and asks it to set its article as a
            // favourite.
            fragment = (ArticleFragment) mAdapter.getItem(mPager.getCurrentItem());
            fragment.setArticleFavourite();
            isProcessed = true;
        } else if (item.getItemId() == R.id.action_share) {
            fragment = (ArticleFragment) mAdapter.getItem(mPager.getCurrentItem());

            // The share text is the article name, its short text and a line pointing to the app's
            // store page, built from the package name. It is offered through a system chooser.
            Intent share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("text/plain");
            share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            if (fragment != null) {
                String shareBody = "";
                shareBody += fragment.getArticleName() + "\n";
                shareBody += fragment.getArticleShortText() + "\n";
                shareBody += "Полный текст статьи в приложении " + getString(R.string.app_name) + " на Google Play: ";
                shareBody += "https://play.google.com/store/apps/details?id=";
                shareBody += getPackageName();
                share.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(share, "Поделиться аннотацией"));
            } else
                Toast.makeText(getApplicationContext(), "Произошла ошибка", Toast.LENGTH_SHORT).show();


            isProcessed = true;
        }
        // Items not matched above return false without reaching the superclass.
        return isProcessed;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The analytics session opened here is closed in onStop, and each start logs an event
        // named after this class.
        FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
        FlurryAgent.logEvent(this.getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();

        FlurryAgent.onEndSession(this);
    }

    @Override
    public void onBackPressed() {
        CharSequence title = getTitle();
        Intent result = new Intent();
        if (title != null)
            result.putExtra("title", title);
        setResult(1, result);
        finish();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Intent result = new Intent();
        result.putExtra("query", query);
        setResult(RESULT_OK, result);
        finish();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String text) {
        return false;
    }
}
