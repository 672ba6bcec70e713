/*
 * Runs a text search for articles in the background, caches any hits with DataCacher and hands the
 * list to the handler as a MSG_LIST message. MainActivity's empty-list text shows loading, then
 * either a no-results message naming the query or a no-connection message.
 */
package net.norridex.healthmanagement;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.norridex.healthmanagement.activities.MainActivity;
import net.norridex.healthmanagement.database.DataCacher;
import net.norridex.healthmanagement.network.InternetConnectionChecker;
import net.norridex.healthmanagement.network.NetworkUtils;

/**
 * This class load list of articles from server
 * 
 */
public class SearchLoaderTask extends AsyncTask<Void, Void, List<ArticleObject>>  implements Consts{

	private Context mContext;
    
    private Handler mHandler;
    
    private Map<String, Integer> mParams;
    
    private String mText;
    
	public SearchLoaderTask(Context context, Handler handler, Map<String, Integer> params, String text) {
		this.mContext = context;
		
		this.mHandler = handler;
		
		this.mParams = params;
		
		this.mText = text;
	}
	
	@Override
    protected void onPreExecute() {
		super.onPreExecute();
		
		MainActivity.setEmptyText("Идёт загрузка…");
	}
	
	@Override
	protected List<ArticleObject> doInBackground(Void... params) {
		// Starts empty, so without a connection the handler still gets an empty list rather than
		// null.
		List<ArticleObject> result = new ArrayList<ArticleObject>();
		if(InternetConnectionChecker.hasConnection(mContext)){
			result  = NetworkUtils.getPublicationsFind(mParams, mText);
			if(result.size() > 0)
				DataCacher.cacheArticleList(mContext, result); 
			else{
				// Only the first page (from equal to 0) shows the no-results text; later empty
				// pages change no text. The from key must be present, because its Integer is
				// unboxed.
				if(mParams.get(Consts.PARAM_FROM) == Consts.DEFAULT_FROM)
					MainActivity.setEmptyText("По запросу \"" + mText + "\" ничего не найдено");
			}
		}else{
			MainActivity.setEmptyText("Проверьте подключение к сети!");
		}
		return result;
	}

	@Override
    protected void onPostExecute(List<ArticleObject> result) {
		if(mHandler != null){
			Message msg = new Message();
			msg.what = Consts.MSG_LIST;
			// This is the list returned by doInBackground, which may be empty.
			msg.obj = result;
			mHandler.sendMessage(msg);
		}
	}
	
}
