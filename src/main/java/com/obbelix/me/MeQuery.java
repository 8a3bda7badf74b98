/*
 * Builds a filter for one class and sends it to the classes endpoint, turning each reply into
 * MeObject instances handed to a callback. Condition methods only edit query, so they must come
 * before findInBackground; getInBackground ignores query. Replies carry a boolean result and a
 * param holding data on success or an error object otherwise.
 */
package com.obbelix.me;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeQuery {

	String className;
	JSONObject query;

	public MeQuery(String className) {
		this.className = className;
		this.query = new JSONObject();
	}

	/**
	 * Setting the same key again replaces the earlier condition; ("age",3) adds "age":3.
	 */
	public void whereEqualTo(String key, Object value) {
		try {
			query.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Latitude comes first in the array, so ("loc",1.5,2.5) adds "loc":{"$near":[1.5,2.5]}.
	 */
	public void whereNear(String key, double lat, double lon){
		JSONObject near = new JSONObject();
		JSONArray loc = new JSONArray();
		try {
			loc.put(lat);
			loc.put(lon);
			near.put("$near", loc);
			query.put(key, near);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void getInBackground(String objectId, final GetCallback callback) {
		
		MeCloud.get(MeCloud.getClassUrl() + className + "/" + objectId,  new TextHttpResponseHandler(){

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				if (callback != null) callback.done(null, MeException.CONNECTION_SERVER_ERR);
			}
			
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
            	// Without a callback the reply is not parsed at all.
            	if (callback == null) return;
            	
            	com.alibaba.fastjson.JSONObject rObject = com.alibaba.fastjson.JSONObject.parseObject(response);
            	boolean rResult = rObject.getBoolean("result");
            	com.alibaba.fastjson.JSONObject rParam = rObject.getJSONObject("param");
            	if (rResult) {
            		callback.done(new MeObject(className, rParam), null);
            	} else {
            		callback.done(null, new MeException(rParam));
            	}
            }
        });
	}

	public void findInBackground(final FindCallback callback) {
		
		RequestParams params = new RequestParams();
		// The whole filter travels as one URL-encoded "json" query parameter.
		params.put("json", this.query.toString());
		
		MeCloud.get(MeCloud.getClassUrl() + className, params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				
				if(callback == null) return;
				
            	com.alibaba.fastjson.JSONObject rObject = com.alibaba.fastjson.JSONObject.parseObject(response);
            	boolean rResult = rObject.getBoolean("result");
            	if (rResult) {
                	com.alibaba.fastjson.JSONArray rArray = rObject.getJSONArray("param");
					List<MeObject> objects = new ArrayList<MeObject>();
					// An empty array gives an empty list, not null.
					for (int i=0; i<rArray.size(); i++){
						objects.add(new MeObject(className, rArray.getJSONObject(i)));
					}
					
					callback.done(objects, null);
            	} else {
            		callback.done(null, new MeException(rObject.getJSONObject("param")));
	           	}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				if (callback != null) callback.done(null, MeException.CONNECTION_SERVER_ERR);
			}
		});
	}

}
