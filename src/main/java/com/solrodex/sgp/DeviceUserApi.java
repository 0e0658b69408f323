/*
 * Sends set, get and delete requests for a DeviceUser to a device user endpoint and reports the
 * outcome to a DeviceUserCallback. Each request method stores the callback and the request
 * DeviceUser in fields, builds a form-encoded query with buildQuery, and posts it through a new
 * JsonPostTask that reports to the shared responseListener. responseListener reads "status" from
 * the JSON reply and calls onFinish or onError; for 200 it parses "entry" into a new DeviceUser
 * and requires its androidId and appId to match the request. callback and requestInfo are single
 * fields shared by all three methods, so a request started before an earlier reply arrives
 * replaces the callback and record that reply is reported to and checked against. When the
 * resource is staging and the VM manager reports a VM, each method calls onFinish with the given
 * info at once, with no network call.
 */
package com.solrodex.sgp;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import com.solrodex.sgp.common.GsUrlBuilder;
import com.solrodex.sgp.common.VmManager;
import com.solrodex.sgp.log.Logger;
import com.solrodex.sgp.network.JsonPostTask;

public class DeviceUserApi {
	static final String LOG_TAG = DeviceUserApi.class.getSimpleName();
	
	private SgpApplication app = null;
	private VmManager vmManager = null;
	private GsUrlBuilder urlProvider = null;
    private String requestUrl = null;
	private DeviceUserCallback callback = null;
    /**
     * The DeviceUser of the latest request; responseListener returns it on 201 or 202 and compares
     * a 200 reply against it.
     */
    private DeviceUser requestInfo = null;
	
    
    //APIコール非同期の処理結果を受け取る
    JsonPostTask.JsonCallback responseListener = new JsonPostTask.JsonCallback() {
		
		// A null reply or one without "status" leaves jsonStatus at 0, which falls to default and
		// reports onError(0). A status that is not an Integer makes the cast throw
		// ClassCastException, which the generic handler reports as 900.
		@Override
		public void onResult(JSONObject ret) {
			DeviceUser device = requestInfo;
			try {
				int jsonStatus = 0;
				if(ret != null){
					if(ret.has("status")){
						jsonStatus = (Integer)ret.get("status");
					}
				}
				switch (jsonStatus) {
				// 201 and 202 finish with the request's own DeviceUser, since no entry is read.
				case HttpURLConnection.HTTP_CREATED:
				case HttpURLConnection.HTTP_ACCEPTED:
					callback.onFinish(device);
					break;
				// For 200, an entry, when present, becomes the result; without one, the request's
				// DeviceUser is returned as is.
				case HttpURLConnection.HTTP_OK: {
					//getUrl,setUrlのレスポンスの次の情報はentry要素に格納される
					JSONObject entry = null;
					if(ret != null && ret.has("entry")){
						entry = (JSONObject) ret.get("entry");
					}
					if (entry != null) {
						// Built with status 200; a missing or empty androidId in the entry throws
						// JSONException, which is reported as 600.
						device = new DeviceUser(entry, jsonStatus);
						// Example: request androidId "a1" with appId "", and entry androidId "a1"
						// with appId "x", differ on appId, so onError(999) fires and onFinish is
						// never called.
						if (!device.getAndroidId().equals(requestInfo.getAndroidId())
								|| !device.getAppId().equals(requestInfo.getAppId())) {
								Logger.error(LOG_TAG, "Q:" + requestInfo.getAndroidId()
										+ "," + requestInfo.getAppId() + " A:"
										+ device.getAndroidId() + "," + device.getAppId());
								callback.onError(999);
								return;
						}
                    }
                    callback.onFinish(device);
					break;
                }
				// Any other status, including 0 for a missing one, goes to onError with that
				// value.
				default:
					callback.onError(jsonStatus);
					break;
				}
			} catch (JSONException e) {
				Logger.error(LOG_TAG, e.getMessage());
				// With callback null nothing is reported. A NullPointerException from calling a
				// null callback inside the switch lands in these handlers too.
				if(callback != null) {
					callback.onError(600);
				}
			} catch (Exception e) {
				Logger.error(LOG_TAG, e.getMessage());
				if(callback != null) {
					callback.onError(900);
				}
			}
		}
	};
	
	/**
	 * app must not be null; the VM manager and URL builder are set up once and reused by every
	 * request.
	 */
	public DeviceUserApi(SgpApplication app)
	{
		this.app = app;
		vmManager = app.getVMManager();
		urlProvider = new GsUrlBuilder(this.app.getResource(), vmManager);
	}
	
	/**
	 * Sends androidId, termId, authCode, googleId and facebookId, plus warningDevice and a fixed
	 * marketType, to the device user URL with "set" appended; appId is not sent. An exception
	 * while building or starting the task is only printed, and the callback does not fire in that
	 * case.
	 */
	public void setDevice(DeviceUserCallback callback, DeviceUser info) {
		if(app.getResource().isStaging() && vmManager.isVm()) {
			callback.onFinish(info);
			return;
		}
		
		JsonPostTask task;
		try {
			this.callback = callback;
				
            task = new JsonPostTask(SgpUtility.getUserAgent(app));
			task.setCallback(responseListener);
			requestUrl = urlProvider.getDeviceUserUrl() + "set";
			
			HashMap<String,String> params = new HashMap<>();
			params.put("warningDevice", app.getWarningDevice());
			params.put("marketType", "2");
			params.put("androidId",info.getAndroidId());
			params.put("termId", info.getTermId());
			params.put("authCode", info.getAuthCode());
			params.put("googleId", info.getGoogleId());
			params.put("facebookId", info.getFacebookId());
			String query = buildQuery(params);
			
			Logger.debug(LOG_TAG, "/deviceuser/set mUrl = "+requestUrl);
			// Set just before execute, so the listener compares the reply against this request.
			requestInfo = info;
			//POSTを開始
			task.execute(requestUrl,query);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same flow as setDevice with "get" appended, and androidId is the only device field sent.
	 */
	public void getDevice(DeviceUserCallback callback, DeviceUser info) {
		if(app.getResource().isStaging() && vmManager.isVm()) {
			callback.onFinish(info);
			return;
		}
		
		JsonPostTask task;
		try {
			this.callback = callback;
				
            task = new JsonPostTask(SgpUtility.getUserAgent(app));
			task.setCallback(responseListener);
			requestUrl = urlProvider.getDeviceUserUrl() + "get";
			
			HashMap<String,String> params = new HashMap<>();
			params.put("warningDevice", app.getWarningDevice());
			params.put("marketType", "2");
			params.put("androidId",info.getAndroidId());
			String query = buildQuery(params);
			Logger.debug(LOG_TAG, "/deviceuser/get mUrl = "+requestUrl+" param "+query);
			requestInfo = info;
			//POSTを開始
			task.execute(requestUrl,query);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same flow with "delete" appended; a 200 reply with an entry still hands the parsed record to
	 * onFinish.
	 */
	public void deleteDevice(DeviceUserCallback callback, DeviceUser info) {
		if(app.getResource().isStaging() && vmManager.isVm()) {
			callback.onFinish(info);
			return;
		}
		
		JsonPostTask task;
		try {
			this.callback = callback;
				
            task = new JsonPostTask(SgpUtility.getUserAgent(app));
			task.setCallback(responseListener);
			requestUrl = urlProvider.getDeviceUserUrl() + "delete";
			
			HashMap<String,String> params = new HashMap<>();
			params.put("warningDevice", app.getWarningDevice());
			params.put("marketType", "2");
			params.put("androidId",info.getAndroidId());
			String query = buildQuery(params);
			Logger.debug(LOG_TAG, "/deviceuser/delete mUrl = "+requestUrl+" param "+query);
			requestInfo = info;
			//POSTを開始
			task.execute(requestUrl,query);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Joins URL-encoded key=value pairs with "&" in HashMap iteration order, which is unspecified.
	 * A null value emits the key alone without "=". Example: {androidId: "a b"} gives
	 * "androidId=a+b", and an empty map gives "".
	 */
	public String buildQuery(HashMap<String,String> params) {
		StringBuilder builder = new StringBuilder();
		try {
			boolean first = true;
			for (String key : params.keySet()) {
				if (first) {
					first = false;
				} else {
					builder.append("&");
				}
				builder.append(URLEncoder.encode(key, "UTF-8"));
				if (params.get(key) != null) {
					builder.append("=");
					builder.append(URLEncoder.encode(params.get(key), "UTF-8"));
				}
			}
		} catch (UnsupportedEncodingException e) {
			// Whatever was built before the failure is returned.
			Logger.error(LOG_TAG, "makeQuery UnsupportedEncodingException");
		}
		return builder.toString();
	}
	
    /**
     * onError receives either an HTTP status from the reply or 999, 600 or 900 from
     * responseListener; onFinish receives the request's DeviceUser or the parsed one.
     */
    public interface DeviceUserCallback {
        void onError(int status);
        void onFinish(DeviceUser bean);
    }
}
