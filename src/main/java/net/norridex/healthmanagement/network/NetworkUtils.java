/*
 * Fetches journal content from a remote HTTP API and turns the responses into app objects, raw
 * strings or booleans. Each public method builds a fresh client, issues one blocking GET or POST,
 * and on a 200 reply reads the body through StringUtils. JSON bodies are expected to hold a "data"
 * array that is mapped to ArticleObject or CategoryObject. Every method catches all exceptions
 * itself and falls back to an empty list, null or false. The only state kept outside the call is
 * the "actions" string written to default SharedPreferences.
 */
package net.norridex.healthmanagement.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.norridex.healthmanagement.ArticleObject;
import net.norridex.healthmanagement.CategoryObject;
import net.norridex.healthmanagement.Consts;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements Consts so DATE_FORMAT and PARAM_ID can be used unqualified.
 */
public class NetworkUtils implements Consts{
	/**
	 * The host comes from the "journal.content.host" system property when set, otherwise the
	 * default; action names are appended directly after the trailing slash.
	 */
	private static final String URL_API = System.getProperty("journal.content.host", "http://content-api.example") + "/public_api/13/";

	/**
	 * Uses the same system property as URL_API, so setting it moves both bases to one host; only
	 * the defaults differ.
	 */
	private static final String URL_INTERNAL_API = System.getProperty("journal.content.host", "https://content-api.example") + "/internal_api/";

	/**
	 * Sent as "magazineId" in the callback POST body.
	 */
	private static final int id_journal = 13;


	/**
	 * Builds "action?k1=v1&k2=v2" by appending each entry's key and the string form of its value.
	 * Order follows the map's entrySet iteration, which a HashMap leaves unspecified. An empty map
	 * returns the action alone, e.g. "Categories".
	 */
	private static String addParams(String action, Map<String, ?> params){
		StringBuilder result = new StringBuilder();
		result.append(action);

		if (params.size()>0){
			boolean first = true;
			for (Map.Entry<String, ?> param: params.entrySet()){
				// Only the first pair gets "?"; later pairs are joined with "&".
				if (first){
					result.append("?");
				} else {
					result.append("&");
				}
				result.append(param.getKey()+"="+param.getValue());
				first = false;
			}
		}
		return result.toString();
	}

	/**
	 * Returns an empty list on a non-200 reply, a missing body or any early failure. A failure
	 * partway through the "data" array keeps the articles already added, so the list can be
	 * partial.
	 */
	public static List<ArticleObject> getPublicationsFull(Map<String, Integer> params){
		List<ArticleObject> content = new ArrayList<ArticleObject>();
		HttpClient mHttpClient = new DefaultHttpClient();
		String url = URL_API+addParams("PublicationsFull", params);		
		HttpGet mHttpGet = new HttpGet(url);

		try {
			HttpResponse mHttpResponse = mHttpClient.execute(mHttpGet);
			if (mHttpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity mHttpEntity = mHttpResponse.getEntity();
				if (mHttpEntity != null) {
					InputStream mInputStream = null;
					try {
						mInputStream = mHttpEntity.getContent();
						if (mInputStream != null) {
							// Any missing key or wrong JSON type throws, which ends the whole loop
							// through the outer catch.
							JSONObject response = new JSONObject(StringUtils.getStringFromStream(mInputStream));
							if (response != null) {
								JSONArray data = response.getJSONArray("data");
								for (int i=0;i<data.length(); i++){
									JSONObject article = data.getJSONObject(i);
									// Three fields are dates parsed with DATE_FORMAT; an
									// unparsable one becomes the current time rather than failing
									// the article.
									ArticleObject new_article = new ArticleObject(article.getInt("id"),
											article.getString("title"),
											getDateFromString(article.getString("datetime"),DATE_FORMAT),
											article.getInt("category_id"),
											article.getString("short_img"),
											article.getString("short_descr"),
											article.getString("ad_article_url"),
											article.getString("article_url"),
											article.getString("unique_id"),
											getDateFromString(article.getString("edit_date"),DATE_FORMAT),
											getDateFromString(article.getString("created_date"),DATE_FORMAT)); 								
									content.add(new_article);
								}
							} 
						}
					} finally {
						// The finally block closes the stream and then calls consumeContent to
						// release the entity. It runs even when parsing throws.
						if (mInputStream != null) {
							mInputStream.close();
						}
						mHttpEntity.consumeContent();
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return content;
	}

	/**
	 * Returns the body exactly as received, without JSON parsing, or null on any failure or
	 * non-200 status.
	 */
	public static String getArticleFullText(int id){
		String content = null;
		HttpClient mHttpClient = new DefaultHttpClient();
		Map<String,Integer> params = new HashMap<String, Integer>();
		// The id is the only query parameter, so the URL ends in "PublicationFullText?" followed
		// by PARAM_ID and the id.
		params.put(PARAM_ID, id);
		try {
			String url = URL_API+addParams("PublicationFullText", params);		
			HttpGet mHttpGet = new HttpGet(url);			
			HttpResponse mHttpResponse = mHttpClient.execute(mHttpGet);
			if (mHttpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity mHttpEntity = mHttpResponse.getEntity();
				if (mHttpEntity != null) {
					InputStream mInputStream = null;
					try {
						mInputStream = mHttpEntity.getContent();
						if (mInputStream != null) {
							content = StringUtils.getStringFromStream(mInputStream);
						}
					} finally {
						if (mInputStream != null) {
							mInputStream.close();
						}
						mHttpEntity.consumeContent();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return content;
	}


	/**
	 * Works like getPublicationsFull but adds a text query, encoded through
	 * StringUtils.myUrlEncode, after the map parameters.
	 */
	public static List<ArticleObject> getPublicationsFind(Map<String, Integer> params, String query){
		List<ArticleObject> content = new ArrayList<ArticleObject>();
		HttpClient mHttpClient = new DefaultHttpClient();
		String url = URL_API+addParams("PublicationsFind", params);
		// The separator depends on what addParams emitted. Empty params give
		// "PublicationsFind?query=…", while {x=1} gives "PublicationsFind?x=1&query=…".
		url += (params.size() > 0 ? "&" : "?") + "query=" + StringUtils.myUrlEncode(query);
		HttpGet mHttpGet = new HttpGet(url);
		try {
			HttpResponse mHttpResponse = mHttpClient.execute(mHttpGet);
			if (mHttpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity mHttpEntity = mHttpResponse.getEntity();
				if (mHttpEntity != null) {
					InputStream mInputStream = null;
					try {
						mInputStream = mHttpEntity.getContent();
						if (mInputStream != null) {
							JSONObject response = new JSONObject(StringUtils.getStringFromStream(mInputStream));
							if (response != null) {
								JSONArray data = response.getJSONArray("data");
								for (int i=0;i<data.length(); i++){
									JSONObject article = data.getJSONObject(i);
									ArticleObject new_article = new ArticleObject(article.getInt("id"),
											article.getString("title"),
											getDateFromString(article.getString("datetime"),DATE_FORMAT),
											article.getInt("category_id"),
											article.getString("short_img"),
											article.getString("short_descr"),
											article.getString("ad_article_url"),
											article.getString("article_url"),
											article.getString("unique_id"),
											getDateFromString(article.getString("edit_date"),DATE_FORMAT),
											getDateFromString(article.getString("created_date"),DATE_FORMAT)); 								
									content.add(new_article);
								}
							} 
						}
					} finally {
						if (mInputStream != null) {
							mInputStream.close();
						}
						mHttpEntity.consumeContent();
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return content;
	}

	/**
	 * Each "data" element needs "id", "name" and "count". Parsing stops at the first bad element,
	 * keeping the categories read before it.
	 */
	public static ArrayList<CategoryObject> getCategories(){
		ArrayList<CategoryObject> content = new ArrayList<CategoryObject>();
		HttpClient mHttpClient = new DefaultHttpClient();
		// The map is empty, so the URL is just URL_API plus "Categories".
		Map<String,Integer> params = new HashMap<String, Integer>();
		String url = URL_API+addParams("Categories", params);		
		HttpGet mHttpGet = new HttpGet(url);

		try {
			HttpResponse mHttpResponse = mHttpClient.execute(mHttpGet);
			if (mHttpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity mHttpEntity = mHttpResponse.getEntity();
				if (mHttpEntity != null) {
					InputStream mInputStream = null;
					try {
						mInputStream = mHttpEntity.getContent();
						if (mInputStream != null) {
							JSONObject response = new JSONObject(StringUtils.getStringFromStream(mInputStream));
							if (response != null) {
								JSONArray data = response.getJSONArray("data");
								for (int i=0;i<data.length(); i++){
									JSONObject category = data.getJSONObject(i);
									CategoryObject new_category = new CategoryObject(category.getInt("id"),
											category.getString("name"),
											category.getInt("count"));
									content.add(new_category);
								}
							} 
						}
					} finally {
						if (mInputStream != null) {
							mInputStream.close();
						}
						mHttpEntity.consumeContent();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return content;
	}



	/**
	 * Returns true only when the body is exactly "ok"; any other text, a non-200 status or an
	 * exception gives false.
	 */
	public static boolean userClicked(int banner_id){
		Map<String,Integer> params = new HashMap<String, Integer>();
		params.put("banner_id", banner_id);
		HttpClient mHttpClient = new DefaultHttpClient();		
		String url = URL_API + addParams("userClicked", params);
		HttpGet mHttpGet = new HttpGet(url);

		try {
			HttpResponse mHttpResponse = mHttpClient.execute(mHttpGet);
			if (mHttpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity mHttpEntity = mHttpResponse.getEntity();
				if (mHttpEntity != null) {
					InputStream mInputStream = null;
					try {
						mInputStream = mHttpEntity.getContent();
						if (mInputStream != null) {
							String content = StringUtils.getStringFromStream(mInputStream);
							// Returning here still runs the finally block, so the stream is closed
							// and the entity released before the method exits.
							if (content.equals("ok")) return true;
						}
					} finally {
						if (mInputStream != null) {
							mInputStream.close();
						}
						mHttpEntity.consumeContent();
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Works the same way as userClicked with the "bannerShow" action: true only for a 200 reply
	 * whose body equals "ok".
	 */
	public static boolean bannerShow(int banner_id){
		Map<String,Integer> params = new HashMap<String, Integer>();
		params.put("banner_id", banner_id);

		HttpClient mHttpClient = new DefaultHttpClient();		
		String url = URL_API + addParams("bannerShow", params);
		HttpGet mHttpGet = new HttpGet(url);

		try {
			HttpResponse mHttpResponse = mHttpClient.execute(mHttpGet);
			if (mHttpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity mHttpEntity = mHttpResponse.getEntity();
				if (mHttpEntity != null) {
					InputStream mInputStream = null;
					try {
						mInputStream = mHttpEntity.getContent();
						if (mInputStream != null) {
							String content = StringUtils.getStringFromStream(mInputStream);
							if (content.equals("ok")) return true;
						}
					} finally {
						if (mInputStream != null) {
							mInputStream.close();
						}
						mHttpEntity.consumeContent();
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}	

	/**
	 * Takes no parameters, so the action name is appended without addParams. Returns the raw body,
	 * or null when the request fails.
	 */
	public static String getAdvices() {
		String res = null;

		HttpClient mHttpClient = new DefaultHttpClient();
		String url = URL_API+"Advices";		
		HttpGet mHttpGet = new HttpGet(url);

		try {
			HttpResponse mHttpResponse = mHttpClient.execute(mHttpGet);
			if (mHttpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity mHttpEntity = mHttpResponse.getEntity();
				if (mHttpEntity != null) {
					InputStream mInputStream = null;
					try {
						mInputStream = mHttpEntity.getContent();
						if (mInputStream != null) {
							res = StringUtils.getStringFromStream(mInputStream);
						}
					} finally {
						if (mInputStream != null) {
							mInputStream.close();
						}
						mHttpEntity.consumeContent();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Parses with Locale.US so month and day names in the format match English text regardless of
	 * device locale. On a ParseException it returns the moment of the call instead of null. A new
	 * SimpleDateFormat is built each time because the class is not thread-safe to share.
	 */
	public static Date getDateFromString(String datetime, String format){
		Date date = new Date();
		try {
			date = new SimpleDateFormat(format, Locale.US).parse(datetime);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

	/**
	 * Stores the raw "Actions" body under the "actions" key in default SharedPreferences. When the
	 * request fails nothing is written, so any earlier stored value stays.
	 */
	public static void getActions(Context context) {
		HttpClient mHttpClient = new DefaultHttpClient();
		String url = URL_API+"Actions";		
		HttpGet mHttpGet = new HttpGet(url);

		try {
			HttpResponse mHttpResponse = mHttpClient.execute(mHttpGet);
			if (mHttpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity mHttpEntity = mHttpResponse.getEntity();
				if (mHttpEntity != null) {
					InputStream mInputStream = null;
					try {
						mInputStream = mHttpEntity.getContent();
						if (mInputStream != null) {
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
							SharedPreferences.Editor ed = prefs.edit();
							String str = StringUtils.getStringFromStream(mInputStream);
							ed.putString("actions", str);
							// commit writes synchronously and blocks until the preference file is
							// saved.
							ed.commit();
						}
					} finally {
						if (mInputStream != null) {
							mInputStream.close();
						}
						mHttpEntity.consumeContent();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * POSTs a JSON object with magazineId, phoneNumber and senderName to the internal API. Returns
	 * the reply body whatever its status code, or null when an exception is thrown.
	 */
	public static String sendcallback(String name, String phone) {
		HttpClient client = new DefaultHttpClient();
		// Limits only connection setup to 10 seconds; reading the reply has no timeout set here.
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000); //Timeout Limit
		HttpResponse response;
		JSONObject json = new JSONObject();

		try {
			HttpPost post = new HttpPost(URL_INTERNAL_API + "SendCallbackEmail");
			json.put("magazineId", id_journal);
			json.put("phoneNumber", phone);
			json.put("senderName", name);
			// Encodes the JSON text as UTF-8 so non-ASCII names and numbers keep their bytes.
			StringEntity se = new StringEntity(json.toString(), "UTF-8");  
			se.setContentType(new BasicHeader("Content-Type", "application/json"));
			post.setEntity(se);
			response = client.execute(post);
			if(response != null){
				InputStream in = response.getEntity().getContent(); //Get the data in the entity
				try {
					// The finally closes the stream after the body has been read into a string,
					// even though the value is returned from inside the try.
					return StringUtils.getStringFromStream(in);
				} finally {
					in.close();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
