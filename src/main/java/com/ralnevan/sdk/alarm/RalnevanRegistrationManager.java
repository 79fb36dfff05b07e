/*
 * Builds the JSON bodies for registering and updating a device with the push server, and performs
 * those two HTTP calls. register posts a full device description and reads the returned xid. On
 * the first success, when no xid is stored yet, it may start location updates, queues a
 * notification-state metric and schedules metrics delivery. Every success then stores the xid,
 * broadcasts feedback and requeues tags kept under an old app key and xid. update builds its URL
 * from the stored xid, so it depends on an earlier successful register. Both return false on a
 * non-success status or a caught JSON or I/O error.
 */
package com.ralnevan.sdk.alarm;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ralnevan.sdk.Constants;
import com.ralnevan.sdk.DeliveryChannel;
import com.ralnevan.sdk.SdkData;
import com.ralnevan.sdk.location.LocationManger;
import com.ralnevan.sdk.metrics.MetricAction;
import com.ralnevan.sdk.metrics.RalnevanMetricsManager;
import com.ralnevan.sdk.queue.TagQueueManger;
import com.ralnevan.sdk.util.HttpHelper;
import com.ralnevan.sdk.util.ISO8601;
import com.ralnevan.sdk.util.Logger;
import com.ralnevan.sdk.wi.AlarmScheduler;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/*package*/ class RalnevanRegistrationManager {

	private static final String TAG = "RalnevanRegistrationManager";
	
	/**
	 * Name of the identifier field in the server's registration reply.
	 */
	private static final String XID = "xid";

	/** Gets the registration message to be sent to Ralnevan Server. **/
	
	public static String buildRalnevanRegistrationMsg(Context context) throws JSONException{
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("appKey", SdkData.getAppKey(context));
			jsonObject.put("installID", SdkData.getDeviceId(context));
			jsonObject.put("type", DeliveryChannel.getChannelType());
			jsonObject.put("registrationID", SdkData.getRegistrationId(context));
			// The offset is the default time zone's offset from UTC in milliseconds at this
			// instant, daylight saving included; for example, UTC+2 gives 7200000.
			jsonObject.put("offset", TimeZone.getDefault().getOffset((new Date()).getTime()));
			jsonObject.put("installDate", ISO8601.toString(new Date()));
			jsonObject.put("vOS", android.os.Build.VERSION.SDK_INT);
			jsonObject.put("model", android.os.Build.MODEL);
			jsonObject.put("vSDK", SdkData.SDK_VERSION_NAME);

			TelephonyManager telephonyManager = ((TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE));
			// The operator name can be empty, for example when no cellular network is available.
			final String carrier = telephonyManager.getNetworkOperatorName();
			// the carrier is only added when the network names one
			if (carrier != null && carrier.length() > 0) {
				jsonObject.put("carrier", carrier);
			}
		return jsonObject.toString();

	}

	/**
	 * Carries only values that can change after install, plus the app key when it was replaced.
	 */
	public static String buildRalnevanUpdateMsg(Context context) throws JSONException{
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("vSDK", SdkData.SDK_VERSION_NAME);
		jsonObject.put("vOS", android.os.Build.VERSION.SDK_INT);
		jsonObject.put("registrationID", SdkData.getRegistrationId(context));
		jsonObject.put("offset", TimeZone.getDefault().getOffset((new Date()).getTime()));
		
		// add the appKey if changed
		if(SdkData.getOldAppKey(context)!= null &&
				!SdkData.getOldAppKey(context).equals(SdkData.getAppKey(context))){
			// A null old key means no change was recorded, so the key is left out entirely.
			jsonObject.put("appKey", SdkData.getAppKey(context));
		}
		
		return jsonObject.toString();
	}
	
	/**
	 * Returns null rather than throwing when the body is not JSON or has no xid field; register
	 * then treats the registration as failed.
	 */
	public static String getXidFromResponse(HttpHelper.Response httpResponse, Context context) throws JSONException{
		String xid = null;
		try{
		JSONObject jsonObject = new JSONObject(httpResponse.getResponseMessage());
			xid = jsonObject.getString(XID);
		}catch (JSONException jsonException) {
			Logger.e("RalnevanRegistrationManager"+"JSON Exception in reg response: "+
		"HttpCode:"+httpResponse.getHttpResponseCode()+" ,HttpResponseMsg: "
			+httpResponse.getHttpResponseMessage(),jsonException.getMessage());
		}
		return xid;
	}
	
	/** registering with Ralnevan server **/
	public static boolean register(Context context) {
		Logger.i(TAG,"---- Attempt to register with Ralnevan servers.");
			try {
				String registrationData = buildRalnevanRegistrationMsg(context);
				Logger.d(TAG, "registrationData= " + registrationData);
				HttpHelper.Response httpResponse = HttpHelper.postJson(
						"https://sdk.api.push-gateway.example/2.0/users/register", registrationData);
				Logger.d(TAG, httpResponse.getResponseMessage());
				
				// Only 200 counts as success here; any other code, including other 2xx codes,
				// takes the error branch.
				if (httpResponse.getHttpResponseCode() == 200) {
					String xid = getXidFromResponse(httpResponse, context);
					if(xid != null){
					// A null or empty stored xid marks the first registration, so the one-time
					// setup below is skipped when a device registers again.
					if(SdkData.getXid(context) == null || SdkData.getXid(context).length() == 0 ){
						Logger.d(TAG, "registered successfully with ralnevan servers.");
						Logger.event(Logger.LogEvent.RALNEVAN_REG, "success", registrationData);
						// Start repetitive location updates
						
						if(SdkData.isRepetitiveLocUpdateEnabled(context)){
							LocationManger.startRepeatingUpdate(context);
						}
						
						// Add new metric to metricsQueueManger to let Ralnevan
						// server that we enabled or disabled the notification
						if (SdkData.isNotificationEnabled(context)) {
							// The metric action depends on whether notifications are enabled right
							// now, and it is stamped with the current time.
							RalnevanMetricsManager.addMetric(context,
									MetricAction.AINE,
									ISO8601.toString(new Date(System.currentTimeMillis())));
						} else {
							RalnevanMetricsManager.addMetric(context,
									MetricAction.AIND,
									ISO8601.toString(new Date(System.currentTimeMillis())));
						}
						AlarmScheduler alarmScheduler = new AlarmScheduler(context);
						alarmScheduler.schedule(new MetricsIntentService(), true, true);
					}
					// The xid is stored only after the first-registration check above, because
					// that check must see the previous value.
					SdkData.setXid(context, xid);
					DeliveryChannel.broadcastFeedback(context,Constants.Feedback.SDK_REGISTERED,null, null);
					//Added tags to registration API call
					if(SdkData.getOldAppKeyForTags(context)!=null && SdkData.getOldXIDForTags(context)!=null){
						//Fetch Tags only if APPKey and XID for tags is set.
						ArrayList<String> tags = RalnevanTagManager.getTags(context, SdkData.getOldAppKeyForTags(context), SdkData.getOldXIDForTags(context));
						// A null result means the fetch failed, and nothing is queued. Otherwise
						// each old tag becomes its own ADD_TAG entry on the tag queue, so the tags
						// are added under the new registration. An empty list queues nothing.
						if(tags!=null){
							Logger.i(TAG, "Tags from getTags"+tags.toString());
							TagIntentService intentService;
							HashMap<String, String> dataPackage;
							for(String tag : tags){
								dataPackage = new HashMap<String, String>();
								dataPackage.put("tag", tag);
								dataPackage.put("TAG_ACTION_TYPE", TagIntentService.TagActionType.ADD_TAG.name());
								intentService = new TagIntentService();
								new TagQueueManger(context).add(intentService, dataPackage);
							}
						}else{
							Logger.i(TAG, "No Tags...." );
						}
					}
					SdkData.setLastUpdatedOSVer(context,android.os.Build.VERSION.SDK_INT);
					SdkData.setLastUpdatedSDKVer(context, SdkData.SDK_VERSION_NAME);
					return true;
				}else{
						// A 200 reply without an xid falls through to return false.
						Log.i(TAG,"Error retrieving XID from the response. Recsudule registration retry with backoff.");
					}
				} else {
					Logger.e(TAG, "---- Error Registering with Ralnevan: "+ httpResponse.toString());
					if (httpResponse != null){
						Logger.e(TAG, "HTTP CODE="
								+ httpResponse.getHttpResponseCode()
								+ " ,HTTP Response= "
								+ httpResponse.getHttpResponseMessage());
					}
				}

			} catch (JSONException e) {
				Logger.e(TAG, "Error while registering with Ralnevan", e);
			} catch (MalformedURLException e) {
				Logger.e(TAG,"Error while registering with Ralnevan. Malformed registration URL.", e);
			} catch (IOException e) {
				Logger.e(TAG, "Error while registering with Ralnevan", e);
			}
		return false;
	}

	/** sends a request update to Ralnevan Server. **/
	public static boolean update(Context context) {
		Logger.i(TAG,"---- Attempt to update registration with ralnevan servers.");
			try {

			String updateMsg = buildRalnevanUpdateMsg(context);
			// The URL carries the old key when one is stored, while the body carries the new key.
			// For example, old key A and new key B give ?appKey=A with appKey B in the body.
			String appKey = SdkData.getOldAppKey(context)!= null ? SdkData.getOldAppKey(context) : SdkData.getAppKey(context);
			String updateUrl = "https://sdk.api.push-gateway.example/2.0/users/"+SdkData.getXid(context)+"/update?appKey="+appKey;
			
			Logger.d(TAG, "updateData= " + updateMsg + " ,and the update url is: "+updateUrl);
			HttpHelper.Response httpResponse = HttpHelper.postJson(updateUrl, updateMsg);
				
				// Update success is a 204 reply only.
				if (httpResponse != null && httpResponse.getHttpResponseCode() == 204){ 
				Logger.i(TAG,"---- update successfully");
				Logger.event(Logger.LogEvent.RALNEVAN_REG_UPDATE, "success", updateMsg);
				Logger.d(TAG, "updateData= "+updateMsg);	
				if(SdkData.getOldAppKey(context) !=null){
					// change the old appkey to the new one so we won't retry
					// this when the sdk restarts
					SdkData.setOldAppKey(context, SdkData.getAppKey(context));
				}
					return true;
				}else {
					Logger.e(TAG, "Error Registering with Ralnevan");
					if (httpResponse != null){
						Logger.e(TAG, "HTTP CODE="+httpResponse.getHttpResponseCode()+ " ,HTTP Response= "+httpResponse.getHttpResponseMessage());
					}
				}
			} catch (JSONException e) {
				Logger.e(TAG,"Error while updating registration with Ralnevan. The SDK was not able to create update request",e);
			} catch (MalformedURLException e) {
				Logger.e(TAG,"Error while updating registration with Ralnevan. Malformed update URL.",e);
			} catch (IOException e) {
				Logger.e(TAG, "Error while updating registration with Ralnevan",e);
			}
		return false;
	}
}
