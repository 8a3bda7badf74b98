/*
 * Holds the shared settings behind every request: app credentials, base URL, Android context and
 * one async and one sync HTTP client. initialize must run first, because the clients and the
 * context stay null until then. The request helpers pick a client from the async flag, so object
 * saves, queries and user calls share one path and one set of credential headers. deviceId hashes
 * build properties, the serial and the Android ID once, then caches the result.
 */
package com.obbelix.me;

import android.content.Context;
import android.provider.Settings;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpEntity;

public class MeCloud {
	
	public final static String CONTENT_TYPE_JSON = "application/json";
	public final static String CONTENT_TYPE_FORM = "application/x-www-form-urlencoded";
	
	protected static String mAppId;
	protected static String mAppKey;
	
	private static String deviceId = null;
	
	private static String restUrl = "https://api.cloud.example/";
	private static String version = "1.0";
	
	public static Context context; // 上下文
	
	/**
	 * When false, post, put and get use syncHttp, which blocks the calling thread until the
	 * handler has run.
	 */
	public static boolean async = true;
	
	// 加载异步http客户端
	public static AsyncHttpClient asyncHttp;
	// 加载同步http客户端
	public static SyncHttpClient syncHttp;
	 
	/**
	 * Builds new clients on every call, so a second call replaces the old headers rather than
	 * doubling them; both clients carry the same credential headers.
	 */
	public static void initialize(Context context, String appId, String appKey){
		
		asyncHttp = new AsyncHttpClient(); // 异步客户端
		syncHttp = new SyncHttpClient(); // 同步客户端
		
		MeCloud.context = context;
		
		MeCloud.mAppId = appId;
		MeCloud.mAppKey = appKey;
		
		asyncHttp.addHeader("Content-Type", CONTENT_TYPE_JSON);
		asyncHttp.addHeader("X-MeCloud-AppID", appId);
		asyncHttp.addHeader("X-MeCloud-AppKey", appKey);
		
		asyncHttp.setURLEncodingEnabled(true);
		
		syncHttp.addHeader("Content-Type", CONTENT_TYPE_JSON);
		syncHttp.addHeader("X-MeCloud-AppID", appId);
		syncHttp.addHeader("X-MeCloud-AppKey", appKey);
		
		syncHttp.setURLEncodingEnabled(true);
		
	}
	
	public static void setDebug(boolean debug){
		if (debug){
			restUrl = "http://192.168.31.221:8888/";
		} else {
			restUrl = "https://api.cloud.example/";
		}
	}
	
	public static void setRestUrl(String url){
		restUrl = url;
	}
	
	/**
	 * version is appended straight to restUrl, so a URL passed to setRestUrl needs its own
	 * trailing slash; the default yields a base ending in "/1.0/".
	 */
	public static String getRestUrl(){
		return restUrl + version + "/";
	}
	
	public static String getClassUrl(){
		return getRestUrl() + "classes/";
	}
	
	public static String getUserUrl(){
		return getRestUrl() + "user/";
	}
	
	/**
	 * The body is always labelled JSON; the null first argument ties no Context to the request.
	 */
	public static void post(String url, HttpEntity entity, AsyncHttpResponseHandler responseHandler){
		if (async)
			asyncHttp.post(null, url, entity, CONTENT_TYPE_JSON, responseHandler);
		else 
			syncHttp.post(null, url, entity, CONTENT_TYPE_JSON, responseHandler);
	}
	
	public static void put(String url, HttpEntity entity, AsyncHttpResponseHandler responseHandler){
		if (async)
			asyncHttp.put(null, url, entity, CONTENT_TYPE_JSON, responseHandler);
		else 
			syncHttp.put(null, url, entity, CONTENT_TYPE_JSON, responseHandler);
	}
	
	public static void get(String url, AsyncHttpResponseHandler responseHandler){
		if (async)
			asyncHttp.get(null, url, responseHandler);
		else 
			syncHttp.get(null, url, responseHandler);
	}
	
	public static void get(String url, RequestParams params,
			AsyncHttpResponseHandler responseHandler){
		if (async)
			asyncHttp.get(null, url, params, responseHandler);
		else 
			syncHttp.get(null, url, params, responseHandler);
	}
	
	/**
	 * After the first call the cached value is returned, so it stays fixed for the life of the
	 * process.
	 */
	public static String deviceId() {
		if (deviceId != null) {
			return deviceId;
		}
		
		String serial = android.os.Build.SERIAL;

		// Each term adds one digit from 0 to 9: a BOARD of length 12 adds 2.
		String deviceInfo = "35" +
				android.os.Build.BOARD.length() % 10
				+ android.os.Build.BRAND.length() % 10
				+ android.os.Build.CPU_ABI.length() % 10
				+ android.os.Build.DEVICE.length() % 10
				+ android.os.Build.DISPLAY.length() % 10
				+ android.os.Build.HOST.length() % 10
				+ android.os.Build.ID.length() % 10
				+ android.os.Build.MANUFACTURER.length() % 10
				+ android.os.Build.MODEL.length() % 10
				+ android.os.Build.PRODUCT.length() % 10
				+ android.os.Build.TAGS.length() % 10
				+ android.os.Build.TYPE.length() % 10
				+ android.os.Build.USER.length() % 10; // 13 digits

		// 这里得到硬件信息，因为是拼装，所以不需要做非空判断
		deviceInfo = serial + deviceInfo;

		// Android ID
		String androidId = Settings.Secure.getString(
				context.getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);
		deviceInfo += androidId;
		
		MessageDigest digestMD5 = null;
		try {
			digestMD5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		digestMD5.update(deviceInfo.getBytes(), 0, deviceInfo.length());
		byte md5Data[] = digestMD5.digest();

		String uniqueId = new String();
		int i;
		// Every digest byte becomes two hex characters: the mask turns byte -1 into 255, giving
		// "ff", and 10 is padded to "0a", so the 16-byte digest gives 32 characters.
		for (int offset = 0; offset < md5Data.length; offset++) {
			i = 0xFF & md5Data[offset];
			if (i <= 0xf)
				uniqueId += "0";
			uniqueId += Integer.toHexString(i);
		}
		deviceId = uniqueId.toUpperCase();
		
		return deviceId;
	}
	
	public static void delete(String url){
		// Goes through asyncHttp whatever async is set to, and the empty handler does nothing with
		// the reply.
		asyncHttp.delete(null, url, new JsonHttpResponseHandler(){});
	}
	
	

}
