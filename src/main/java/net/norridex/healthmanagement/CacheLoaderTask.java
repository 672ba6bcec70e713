/*
 * Downloads a page of full articles in the background, stores it with DataCacher, then notifies
 * the handler. MainActivity's empty-list text tracks progress: loading first, then an empty-list
 * or no-connection message. The result message carries MSG_MAP and the same parameter map the task
 * was built with, not the articles, and it is sent even when loading was skipped or failed.
 */
package net.norridex.healthmanagement;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.util.List;
import java.util.Map;

import net.norridex.healthmanagement.activities.MainActivity;
import net.norridex.healthmanagement.database.DataCacher;
import net.norridex.healthmanagement.network.InternetConnectionChecker;
import net.norridex.healthmanagement.network.NetworkUtils;

/**
 * This class load list of cache articles from server
 * 
 */
public class CacheLoaderTask extends AsyncTask<Integer, Void, Void>  implements Consts{

	private Context mContext;
    
    private Handler mHandler;
    
    private Map<String, Integer> mParams;
    
	public CacheLoaderTask(Context context, Handler handler, Map<String, Integer> params) {
		this.mContext = context;
		
		this.mHandler = handler;
		
		this.mParams = params;
	}
	
	@Override
    protected void onPreExecute() {
		super.onPreExecute();
		
		MainActivity.setEmptyText("Идёт загрузка…");
		
	}
	
	@Override
	protected Void doInBackground(Integer... params) {
		// skip loading when the requested category is above the given bound
		boolean skip = false;
		if(mParams.containsKey(Consts.PARAM_CATEGORY)){
			int cat = mParams.get(Consts.PARAM_CATEGORY);
			// params[0] is an upper bound for the category: with category 7 and bound 5 nothing is
			// loaded. When the map holds a category, execute must get at least one Integer.
			if(cat > params[0])
				skip = true;
		}
		if(! skip){
			if(InternetConnectionChecker.hasConnection(mContext)){
				List<ArticleObject> result  = NetworkUtils.getPublicationsFull(mParams);
				if(result.size() > 0)
					DataCacher.cacheArticleList(mContext, result); 
				else{
					// Only the first page (from equal to 0) reports an empty list. The map must
					// hold from, since its Integer is unboxed here.
					if(mParams.get(Consts.PARAM_FROM) == Consts.DEFAULT_FROM)
						MainActivity.setEmptyText("Список статей пуст!");
				}
			}else{
				MainActivity.setEmptyText("Проверьте подключение к сети!");
			}
		}
		return null;
	}

	@Override
    protected void onPostExecute(Void result) {
		if(mHandler != null){
			Message msg = new Message();
			msg.what = Consts.MSG_MAP;
			msg.obj = mParams;
			mHandler.sendMessage(msg);
		}
	}
}
