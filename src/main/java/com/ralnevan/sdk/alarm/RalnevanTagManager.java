/*
 * Adds, removes and fetches device tags through HTTP calls to the push server, using the stored
 * xid and app key. Tags travel as repeated URL-encoded tag query parameters built by getTagString.
 * Adding and removing succeed only on a 204 reply. Removal is refused while the registration queue
 * holds entries. getTags returns an empty list on 204 and null on any failure.
 */
package com.ralnevan.sdk.alarm;

import android.content.Context;

import com.ralnevan.sdk.SdkData;
import com.ralnevan.sdk.queue.RegistrationQueueManger;
import com.ralnevan.sdk.util.HttpHelper;
import com.ralnevan.sdk.util.Logger;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/*package*/ class RalnevanTagManager {
	
	private static final String TAG = "RalnevanTagManager";
	


	public static boolean addTag(Context context, String tag) {
		Logger.i(TAG,"---- adding tag: "+tag);
		String[] tags =  { tag };
		return addTag(context,tags);
	}

	public static boolean addTag(Context context, String[] tags) {
		String xid = SdkData.getXid(context);
		// With no stored xid or an empty array, no request is sent and the result is false.
		if (xid != null && tags.length > 0) {
			String appKey = SdkData.getAppKey(context);
			
			Logger.d(TAG, "Adding tag/s = "+ tags + " with xid = "+ SdkData.getXid(context) + " and appKey "+ appKey);
			
			try {
				String urlString = "https://sdk.api.push-gateway.example/2.0/tags/"+ xid
						+ "/addtag?appKey="+ appKey+getTagString(tags);
				Logger.d(TAG, "Tag query: " + urlString);

				HttpHelper.Response response = HttpHelper.post(urlString);
				Logger.d(TAG,"Response from add tag is : "+response.toString());
				if (response.getHttpResponseCode() == 204) {					
					return true;
				}				
			} catch (MalformedURLException e) {
				Logger.e(TAG, "Tag faild", e);
			} catch (IOException e) {
				Logger.e(TAG, "Tag faild", e);
			}
		}
		return false;
	}
	
	/**
	 * Each tag is appended with a leading ampersand, so the result can follow the appKey parameter
	 * directly. For example, {"a b","c"} gives "&tag=a+b&tag=c", and an empty array gives "".
	 */
	private static String getTagString(String[] tags) {
		String tagString = "";
		for (String tag : tags) {
			tagString += "&tag="+URLEncoder.encode(tag);
		}
		return tagString;
	}
	
	/**
	 * Takes the app key and xid as arguments rather than reading the stored ones, which lets
	 * register fetch tags of an earlier registration.
	 */
	public static ArrayList<String> getTags(Context context,String appKey,String projectXid)
	{
		String urlString = "https://sdk.api.push-gateway.example/2.0/tags/"+ projectXid
				+ "/tags?appKey="+ appKey;
		Logger.d(TAG, "getTags query: " + urlString);
		HttpHelper.Response response = null;
		try {
			response = HttpHelper.get(urlString);
			Logger.i(TAG,"Get Tags response: "+response.toString());
			if (response.getHttpResponseCode() == 200  || response.getHttpResponseCode() == 204) {
				if (response.getHttpResponseCode() == 204) { // no content: no tags
					return new ArrayList<String>();
				}
				String tempTags = response.getResponseMessage();
				JSONObject obj = new JSONObject(tempTags);
				// getString returns the array's JSON text, which is then parsed again. A missing
				// key throws, is caught below, and leads to null.
				JSONArray jsonTags = new JSONArray(obj.getString("tags"));
				ArrayList<String> tags = new ArrayList<String>();
				if(jsonTags!=null) {
					for (int i=0; i<jsonTags.length(); i++) {
						tags.add(jsonTags.get(i).toString());
					}
					return tags;
				}
			} 
		} catch (Exception e) {
			// Any exception, including a parse error or a null response, ends in the null return.
			Logger.e(TAG, "Error: ", e);
		}
		return null;
	}
	
	/**
	 * Helper method to check if the underline queue is empty
	 * @param context
	 * @return true if the queue is empty....
	 */
	static boolean isUpdateQueueEmpty(Context context) {
		return RegistrationQueueManger.getRegistrationQueue(context).elementCount()<1;
	}
	
	public static boolean unTag(Context context, String tag) {
		Logger.i(TAG, "---- unTag: "+tag);
		String[] tags = { tag };
		return unTag(context, tags);
	}
	
	public static boolean unTag(Context context, String[] tags) {
		// A refusal returns false without any request, the same result as a failed request.
		if (!isUpdateQueueEmpty(context)) {
			// we need to wait until finish the update
			Logger.i(TAG, "||||| unTag faild update in progress |||||");
			return false;
		}

		boolean isUntagSucceeded = false;
		
		String xid = SdkData.getXid(context);
		if (xid != null && tags.length > 0) {
			String urlString = "https://sdk.api.push-gateway.example/2.0/tags/" + SdkData.getXid(context)
					+ "/untag?appKey=" + SdkData.getAppKey(context)+getTagString(tags);
			Logger.d(TAG, "unTag query: " + urlString);
			HttpHelper.Response response;

			try {
				response = HttpHelper.post(urlString);				
				if (response.getHttpResponseCode()==204) { // empty response means success
					Logger.d(TAG, "unTag Succeed");
					isUntagSucceeded = true;
				}		
				
			} catch (MalformedURLException e) {
				Logger.e(TAG, "Tag faild", e);
			} catch (IOException e) {
				Logger.e(TAG, "Tag faild", e);
			}
		}
		return isUntagSucceeded;
	}
}
