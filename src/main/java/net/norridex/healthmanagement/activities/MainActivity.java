/*
 * Hosts an article preview list in the centre, with a category list in the left sliding menu and a
 * web fragment in the right one. The centre fragment lives in the static mContent, which survives
 * activity instances, is saved and restored through the fragment manager, and is reached by the
 * static setEmptyText. onResume rebuilds it when its category id is above the cached maximum and
 * sets the title. That title is either mTitle, filled in from ArticleActivity's result code 1, or
 * the category name. A search query returned with RESULT_OK is forwarded to the same fragment.
 */
package net.norridex.healthmanagement.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import net.norridex.healthmanagement.Consts;
import net.norridex.healthmanagement.JournalApp;
import net.norridex.healthmanagement.R;
import net.norridex.healthmanagement.fragments.ArticlePreviewFragment;
import net.norridex.healthmanagement.fragments.CategoryListFragment;
import net.norridex.healthmanagement.fragments.WebFragment;

public class MainActivity extends SlidingFragmentActivity implements Consts {

    /**
     * Static, so a new instance reuses it when saved state holds none, and setEmptyText reaches it
     * without an activity.
     */
    protected static ArticlePreviewFragment mContent;
    /**
     * Empty means onResume titles the screen with the content's category name. A non-empty value
     * arrives through ArticleActivity's result code 1.
     */
    public String mTitle;
    private static final String KEY_CONTENT = "ArticleFragment:Content";

    /**
     * A boolean extra set by the splash screen. Only false shows the network-failure toast.
     */
    public static final String KEY_CONNECTED = "ArticleActivity:Connected";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTheme(R.style.Theme_Journal);
        setContentView(R.layout.activity_main);

        mTitle = "";
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.head_bg));
        // customize the SlidingMenu
        SlidingMenu sm = getSlidingMenu();
        sm.setMode(SlidingMenu.LEFT_RIGHT);
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        sm.setShadowWidthRes(R.dimen.shadow_width);
        sm.setShadowDrawable(R.drawable.shadow);
        sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        sm.setFadeDegree(0.15f);
        sm.setSecondaryMenu(R.layout.menu_frame_right);
        sm.setSecondaryShadowDrawable(R.drawable.shadowright);

        // Restore order: the fragment saved under KEY_CONTENT first, then a static instance left
        // from before, and only then a new fragment for the first category.
        if (savedInstanceState != null)
            mContent = (ArticlePreviewFragment) getSupportFragmentManager()
                    .getFragment(savedInstanceState, KEY_CONTENT);

        if (mContent == null)
            mContent = ArticlePreviewFragment.newInstance(JournalApp.getFirstCategory(getApplicationContext()));

        // set the Above View
        FragmentTransaction tMain = getSupportFragmentManager().beginTransaction();
        tMain.replace(R.id.content_frame, mContent);
        tMain.commit();

        // set the Behind View
        setBehindContentView(R.layout.menu_frame_left);
        // The left frame holds the category list, and the right frame, set as the secondary menu
        // above, holds the web fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame_left, CategoryListFragment.newInstance()).commit();
        // set the Right View
        getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame_right, WebFragment.newInstance()).commit();

        Intent intent = getIntent();
        Bundle bundle;
        // A missing extras bundle, a missing key or a true value all skip the toast.
        if (intent != null && (bundle = intent.getExtras()) != null)
            if (bundle.containsKey(KEY_CONNECTED))
                if (!bundle.getBoolean(KEY_CONNECTED))
                    Toast.makeText(getApplicationContext(), "Не удалось подключиться к сети.", Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        JournalApp.getCategories(getBaseContext());
        // A content category id above JournalApp.getMaxCategoryId gets a fresh preview fragment
        // for the same category. For example, id 12 with a maximum of 10 is rebuilt, while id 10
        // is kept.
        if (mContent.getCategory().id > JournalApp.getMaxCategoryId(getApplicationContext())) {
            mContent = ArticlePreviewFragment.newInstance(mContent.getCategory());
            FragmentTransaction tMain = getSupportFragmentManager().beginTransaction();
            tMain.replace(R.id.content_frame, mContent);
            tMain.commit();
        }
        // mTitle is not cleared here, so a title from ArticleActivity stays until switchContent
        // resets it.
        if (mTitle.equals(""))
            this.setTitle(mContent.getCategory().name);
        else
            this.setTitle(mTitle);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isProcessed;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home opens or closes the sliding menu instead of navigating up.
                toggle();
                isProcessed = true;
                break;

            default:
                isProcessed = super.onOptionsItemSelected(item);
                break;
        }
        return isProcessed;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the content fragment through the fragment manager, so onCreate can fetch it back
        // with getFragment under the same key.
        getSupportFragmentManager().putFragment(outState, KEY_CONTENT, mContent);

    }

    /**
     * Replaces the content and closes the menu. mTitle is cleared, so the next onResume keeps
     * the category name.
     */
    public void switchContent(ArticlePreviewFragment fragment, String title) {
        mContent = fragment;
        mTitle = "";
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        getSlidingMenu().showContent();
        setTitle(title);
    }

    /**
     * Does nothing when there is no content, no list view or no empty view that is a TextView. The
     * text is posted to the empty view, so setText runs on the UI thread even when the caller is
     * on another thread.
     */
    public static void setEmptyText(final String text) {
        if (mContent != null) {
            ListView lv = mContent.getListView();
            if (lv != null) {
                final View v = lv.getEmptyView();
                if (v != null && (v instanceof TextView)) {
                    v.post(new Runnable() {

                        @Override
                        public void run() {
                            ((TextView) v).setText(text);

                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            if (resultCode == RESULT_OK) {
                mContent.onQueryTextSubmit(data.getStringExtra("query"));
            } else if (resultCode == 1) {
                if (data.hasExtra("title") && data.getStringExtra("title") != null) {
                    mTitle = data.getStringExtra("title");

                }

            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Opens the analytics session that onStop ends, and logs an event named after this class
        // on each start.
        FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
        FlurryAgent.logEvent(this.getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();

        FlurryAgent.onEndSession(this);
    }
}
