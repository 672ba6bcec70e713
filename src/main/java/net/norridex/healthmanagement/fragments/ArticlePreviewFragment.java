/*
 * Lists article previews for one category, with endless scrolling, a search box and a submenu of
 * contact actions built from a JSON string in shared preferences. onActivityCreated installs an
 * adapter for the category. Near the end of the list, EndlessScrollListener starts a
 * CacheLoaderTask for the next page through that adapter's handler, but only while no search query
 * is set. Submitting a search swaps in a query-based adapter and a fresh listener. The menu stores
 * the phone number, callback address and email values in fields that onOptionsItemSelected later
 * reads, so the menu must be built before those items are chosen.
 */
package net.norridex.healthmanagement.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.SearchView;

import java.util.HashMap;
import java.util.Map;

import net.norridex.banners.EmailActivity;
import net.norridex.healthmanagement.CacheLoaderTask;
import net.norridex.healthmanagement.CategoryObject;
import net.norridex.healthmanagement.Consts;
import net.norridex.healthmanagement.JournalApp;
import net.norridex.healthmanagement.R;
import net.norridex.healthmanagement.adapters.ArticlePreviewAdapter;
import net.norridex.healthmanagement.network.NetworkUtils;

import org.json.JSONObject;

public class ArticlePreviewFragment extends SherlockListFragment implements Consts, SearchView.OnQueryTextListener {
	/**
	 * Bundle key under which the category is saved across recreation.
	 */
	private static final String KEY_CATEGORY = "ArticlePreviewFragment:Category";

	private CategoryObject mCategory;
	
	private ArticlePreviewAdapter adapter = null;
	
	private String mQuery;

	public static ArticlePreviewFragment newInstance(CategoryObject category) {
		ArticlePreviewFragment fragment = new ArticlePreviewFragment();
		// The category is set directly on the field; onSaveInstanceState and onCreate carry it
		// across recreation.
		fragment.mCategory = category;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without this, onCreateOptionsMenu is never called for this fragment.
		setHasOptionsMenu(true);

		if ((savedInstanceState != null)
				&& savedInstanceState.containsKey(KEY_CATEGORY)) {
			mCategory = (CategoryObject) savedInstanceState
					.getSerializable(KEY_CATEGORY);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.list_article, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	
		// mCategory must be set by this point; its id selects what the adapter shows.
		adapter = new ArticlePreviewAdapter(getSherlockActivity(), mCategory.id);
		setListAdapter(adapter);
		getListView().setOnScrollListener(new EndlessScrollListener());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(KEY_CATEGORY, mCategory);
	}

	public CategoryObject getCategory() {
		return mCategory;
	}
	
    /**
     * Handles pagination: starts loading the next page of articles
     * when the list is scrolled close to its end.
     */
    public class EndlessScrollListener implements AbsListView.OnScrollListener {
        // how many entries earlier to start loading next page
        private int visibleThreshold = 2;
        /**
         * Item count when the last page arrived; loading stays true until the count grows past it.
         */
        private int previousTotal = 0;
        /**
         * Starts true, so nothing is requested until the first items appear and raise the count
         * above 0.
         */
        private boolean loading = true;
 
        public EndlessScrollListener() {}
        public void onScroll(AbsListView view, 
                         int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        	// Loading clears only when the item count grows, so a page that adds no items stops
        	// all further requests.
        	if(loading) {
                if (totalItemCount > previousTotal) {
                    loading = false;
                    previousTotal = totalItemCount;
                }
            }
            // Example: total 20, visible 8, first 10 gives 12 <= 12, so a request is made with
            // PARAM_FROM 20 and limit DEFAULT_LIMIT.
            if (!loading && (totalItemCount - visibleItemCount)<=(firstVisibleItem + visibleThreshold)) {
            	Map<String, Integer> params= new HashMap<String, Integer>();
            	// A category id of 0 sends no category parameter at all.
            	if (mCategory.id != 0) {
            		params.put(PARAM_CATEGORY, mCategory.id);
            	}
            	params.put(PARAM_FROM,  totalItemCount);
            	params.put(PARAM_LIMIT, DEFAULT_LIMIT);

                // I load the next page of datas
            	if (mQuery == null || mQuery.equals("")) {
	            	// Results come back through the current adapter's handler; the task's argument
	            	// is JournalApp.getMaxCategoryId.
	            	CacheLoaderTask task = new CacheLoaderTask(getSherlockActivity(), ((ArticlePreviewAdapter)(getListAdapter())).getHandler(), params);
	            	task.execute(JournalApp.getMaxCategoryId(getActivity()));
            	}
                // Set even when a query blocks the request, so no new page is asked for until the
                // item count grows.
                loading = true;
            }
        }
 
        public void onScrollStateChanged(AbsListView view, int scrollState) {}
    }
    /**
     * Ids for the added action items, kept apart from id 0, which the submenu uses.
     */
    private static final int ID_CALL = 123;
    private static final int ID_CALLBACK = 124;
    private static final int ID_MAIL = 125;
    /**
     * Filled from the JSON when the menu is built and read when an action item is picked.
     */
    private String CallNumber;
    private String CallbackEmail;
    private String EmailAddress;
    private String EmailSubject;
    
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_fragment_main, menu);

		SearchView searchView = new SearchView((getSherlockActivity()
				.getSupportActionBar()).getThemedContext());
		searchView.setQueryHint("Поиск");

		searchView.setOnQueryTextListener(this);
		// Attach the search view to the menu item
		MenuItem searchItem = menu.findItem(R.id.action_search);
		searchItem.setIcon(R.drawable.ic_action_search);
		searchItem.setActionView(searchView);
		// The search field collapses back into the icon until it is tapped.
		searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
				| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // An empty default means no actions submenu is added.
        String action_items = prefs.getString("actions", "");
        
        if (!action_items.equals("")) {
        	
            // The submenu gets id 0 and order 110; findItem(0) fetches its item so it can be shown
            // always.
            SubMenu subMenu = menu.addSubMenu(0, 0, 110, "Действия").setIcon(android.R.drawable.ic_menu_more);
            MenuItem subMenuItem = menu.findItem(0);
            subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            
			try {
				JSONObject action_file = new JSONObject(action_items);
				
				int actions_count = 0;

				// optString gives "" for a missing key. The text "null" is treated as absent.
				CallNumber = action_file.optString("CallNumber");
				
				// Each of the three actions is added only if its value is non-empty and not the
				// text "null"; actions_count tracks how many were added.
				if (CallNumber != null && !CallNumber.equals("") && !CallNumber.equals("null")) {
					subMenu.add(7, ID_CALL, 1, "Позвонить").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					actions_count++;
				}
	            
				CallbackEmail = action_file.optString("CallbackEmail");
				if (CallbackEmail != null && !CallbackEmail.equals("") && !CallbackEmail.equals("null")) {
					subMenu.add(7, ID_CALLBACK, 2, "Заказать звонок").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					actions_count++;
				}
				
				EmailAddress = action_file.optString("EmailAddress");
				if (EmailAddress != null && !EmailAddress.equals("") && !EmailAddress.equals("null")) {
					subMenu.add(7, ID_MAIL, 3, "Написать письмо").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					actions_count++;
				}
				
				// The subject is not checked and is passed to the mail intent as it is.
				EmailSubject = action_file.optString("EmailSubject");
			    
				// With no qualifying action, for example JSON holding only EmailSubject, the empty
				// submenu is removed.
				if (actions_count == 0) {
					menu.removeItem(0);
				}
			} catch (Exception e) {
				// On malformed JSON the submenu stays, with whatever items were added before the
				// failure.
				e.printStackTrace();
			}
        }
        
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
        // Returns true for each id it handles and false for any other id, leaving those to other
        // handlers.
        switch(item.getItemId()) {
        case android.R.id.home:
			getSherlockActivity().onBackPressed();
        	break;
        case ID_CALL:

		    // ACTION_DIAL only opens the dialer with the number filled in; it does not place the
		    // call.
		    Intent callIntent = new Intent(Intent.ACTION_DIAL);
			callIntent.setData(Uri.parse("tel:"+CallNumber));
            startActivity(callIntent);
        	break;     
        case ID_CALLBACK:
        	
        	// Dialog with name and phone fields; OK sends both texts, even when empty, and Cancel
        	// only closes it.
        	AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        	
        	adb.setTitle("Заказать звонок");
        	//Set Layout Params
        	LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
        	        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        	//Instantiate LinearLayout
        	LinearLayout ll = new LinearLayout(getActivity());
        	ll.setOrientation(LinearLayout.VERTICAL);
        	ll.setLayoutParams(llp);
        	//Instantiate EditText Widget
        	final EditText nameField = new EditText(getActivity());
        	nameField.setHint("Имя");
        	nameField.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        	nameField.setLayoutParams(llp);
        	nameField.setTextColor(getResources().getColor(android.R.color.black));
        	nameField.setSingleLine(true);
        	//Add EditText to LinearLayout
        	ll.addView(nameField);
        	//Instantiate EditText Widget
        	final EditText phoneField = new EditText(getActivity());
        	phoneField.setHint("Номер телефона");
        	phoneField.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        	phoneField.setLayoutParams(llp);
        	phoneField.setTextColor(getResources().getColor(android.R.color.black));
        	phoneField.setSingleLine(true);
        	phoneField.setInputType(InputType.TYPE_CLASS_PHONE);
        	//Add EditText to LinearLayout
        	ll.addView(phoneField);
        	//Add LinearLayout to AlertDialog
        	adb.setView(ll);  
        	adb.setPositiveButton("Ок", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	// The field texts are read when OK is pressed, not when the dialog is
		            	// built.
		            	new SendCallBack(nameField.getText().toString(), phoneField.getText().toString()).execute();
		            }
		        });

		    adb.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            }
		        });
		    
		    adb.show();
            	
        	break;
        case ID_MAIL:
        	// Plain-text send intent with a single recipient and the stored subject.
        	final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        	emailIntent.setType("text/plain");
        	emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {EmailAddress});
        	emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, EmailSubject);
        	startActivity(emailIntent);
        	break;
		case R.id.action_rating:
			EmailActivity.openGooglePlay(getSherlockActivity());
			break;
        default:
        	return false;
        }
	    return true;
	}
	
	/**
	 * Runs the callback request off the main thread; the returned string is ignored and the same
	 * toast shows whatever the result.
	 */
	public class SendCallBack extends AsyncTask<Void, Void, String> {

		
		String mName;
		String mPhone;
		// The application's context: the toast still shows if the fragment is detached meanwhile.
		Context mContext = getActivity().getApplicationContext();

		public SendCallBack(String name, String phone) {
			mName = name;
			mPhone = phone;
		}

		@Override
		protected String doInBackground(Void... params) {
			return NetworkUtils.sendcallback(mName, mPhone);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			Toast.makeText(mContext, "Запрос отправлен, спасибо", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Returning false keeps the search view's default handling, and the list is not filtered
		// while typing.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// A non-empty query stops the new listener from loading category pages; an empty one lets
		// it load them again.
		mQuery = query;
		adapter = new ArticlePreviewAdapter(getSherlockActivity(), mQuery);
		setListAdapter(adapter);
		getListView().setOnScrollListener(new EndlessScrollListener());
		return true;
	}

}
