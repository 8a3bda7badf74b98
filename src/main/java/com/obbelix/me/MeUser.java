/*
 * Specialises MeObject for the "_User" class: each instance records package and device details as
 * pending changes, and sign-up and login talk to the user endpoint instead of the classes one.
 * Successful sign-up and login keep the user's toString text in private shared preferences under
 * "info", which getCurrentUser reads back and logout removes. MeCloud.initialize must have run
 * first, because every constructor and the preference helpers use MeCloud.context.
 */
package com.obbelix.me;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;

public class MeUser extends MeObject {

	public MeUser() {
		super("_User");
		initInfo();
	}

	public MeUser(JSONObject data) {
		super("_User", data);
		initInfo();
	}
	
	/**
	 * These go through put, so on a new user they land flat in dirty and go out with the next
	 * sign-up or save; when data already has an _id they go under "$set".
	 */
	private void initInfo(){
		this.put("package", MeCloud.context.getPackageName());
		this.put("device", "Android " + android.os.Build.MODEL);
		this.put("system", android.os.Build.VERSION.RELEASE);
		this.put("manufacturer", android.os.Build.MANUFACTURER);
	}
	
	/**
	 * POSTs the pending fields, device details included, to user/signUp.
	 */
	public void signUp(final SignUpCallback cb) {
		
		StringEntity body = null;
		TextHttpResponseHandler responseHandler = new TextHttpResponseHandler(){
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				if (cb != null) {
					cb.onFailure(MeException.CONNECTION_SERVER_ERR);
				}
			}
			
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
            	
            	JSONObject res = JSONObject.parseObject(response);
            	if (res.containsKey("errCode")) {
            		if (cb != null) {
            			cb.onFailure(new MeException(res));
            		}
            		return;
            	}
            	
            	dirty.clear();
            	copySelf(res);
            	saveUserLocal();

            	if (cb != null) {
            		cb.onSuccess(MeUser.this);
            	}
            }
        };
        
		try {
			body = new StringEntity(dirty.toJSONString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			if (cb != null) {
				cb.onFailure(MeException.LOCAL_INVALID_ERR);
			}
			return;
		}
		
		MeCloud.post(MeCloud.getUserUrl() + "signUp", body, responseHandler);
	}

	public static void login(String username, String password,
			final LoginCallback cb) {
		// These checks only fire when a callback exists; with a null callback a missing username
		// or password is still sent.
		if (username == null && cb != null) {
			cb.onFailure(MeException.USERNAME_MISSING_ERR);
			return;
		}
		if (password == null && cb != null) {
			cb.onFailure(MeException.PASSWORD_MISSING_ERR);
			return;
		}
		
		TextHttpResponseHandler responseHandler = new TextHttpResponseHandler(){
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				if (cb != null) {
					cb.onFailure(MeException.CONNECTION_SERVER_ERR);
				}
			}
			
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
            	
            	JSONObject res = JSONObject.parseObject(response);
            	if (res.containsKey("errCode")) {
            		if (cb != null) {
            			cb.onFailure(new MeException(res));
            		}
            		return;
            	}
            	
            	// A fresh user is built from the reply rather than filling one the caller holds,
            	// and its constructor queues device fields in its dirty.
            	MeUser meUser = new MeUser(res);
            	meUser.saveUserLocal();
            	
            	if (cb != null) {
            		cb.onSuccess(meUser);
            	}
            }
        };
        
        RequestParams params = new RequestParams();
        params.put("username", username);
        params.put("password", password);
        // Credentials go as query parameters of a GET to user/login.
        MeCloud.get(MeCloud.getUserUrl() + "login", params, responseHandler);
	}
	
	/**
	 * Reads the credentials from this object's own fields; unlike signUp, dirty is not cleared on
	 * success, so earlier pending changes remain for a later save.
	 */
	public void login(final LoginCallback cb) {
		String username = this.getString("username");
		String password = this.getString("password");
		if (username == null && cb != null) {
			cb.onFailure(MeException.USERNAME_MISSING_ERR);
			return;
		}
		if (password == null && cb != null) {
			cb.onFailure(MeException.PASSWORD_MISSING_ERR);
			return;
		}
		
		TextHttpResponseHandler responseHandler = new TextHttpResponseHandler(){
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				if (cb != null) {
					cb.onFailure(MeException.CONNECTION_SERVER_ERR);
				}
			}
			
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
            	
            	JSONObject res = JSONObject.parseObject(response);
            	if (res.containsKey("errCode")) {
            		if (cb != null) {
            			cb.onFailure(new MeException(res));
            		}
            		return;
            	}
            	
            	copySelf(res);
	        	saveUserLocal();

	        	if (cb != null) {
	            	cb.onSuccess(MeUser.this);
	            }
            }
        };
        
        RequestParams params = new RequestParams();
        params.put("username", username);
        params.put("password", password);
        MeCloud.get(MeCloud.getUserUrl() + "login", params, responseHandler);
	}
	
	/**
	 * The username goes through put, so it is sent with any other pending fields; unlike signUp,
	 * success does not store the user in preferences.
	 */
	public void loginWithoutPwd(String userName, final SignUpCallback cb){
		this.put("username", userName);
		String url = MeCloud.getUserUrl() + "loginWithoutPwd";
		
		StringEntity body = null;
		TextHttpResponseHandler responseHandler = new TextHttpResponseHandler(){
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				if (cb != null) {
					cb.onFailure(MeException.CONNECTION_SERVER_ERR);
				}
			}
			
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
            	
            	JSONObject res = JSONObject.parseObject(response);
            	if (res.containsKey("errCode")) {
            		if (cb != null) {
            			cb.onFailure(new MeException(res));
            		}
            		return;
            	}
            	
            	dirty.clear();
            	copySelf(res);

            	if (cb != null) {
            		cb.onSuccess(MeUser.this);
            	}
            }
        };
        
		try {
			body = new StringEntity(dirty.toJSONString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			if (cb != null) {
				cb.onFailure(MeException.LOCAL_INVALID_ERR);
			}
			return;
		}
		
		MeCloud.post(url, body, responseHandler);
	}

	public void logout() {
		removeUserLocal();
		
		// Clears only the map entries; objectId and dirty keep their values.
		this.clear();
	}

	public void modPwd() {
		// Sends all pending changes through saveInBackground with no callback, so the outcome is
		// not reported.
		saveInBackground();
	}

	protected void saveUserLocal() {
		SharedPreferences sharedPreferences = MeCloud.context.getSharedPreferences(
				"_user", Context.MODE_PRIVATE);
		// commit writes synchronously on the calling thread; the stored text is toString output,
		// with dates in the six-digit fraction format.
		sharedPreferences.edit().putString("info", this.toString()).commit();
	}
	
	protected void removeUserLocal() {
		SharedPreferences sharedPreferences = MeCloud.context.getSharedPreferences(
				"_user", Context.MODE_PRIVATE);
		sharedPreferences.edit().remove("info").commit();
	}
	
	protected MeUser getCurrentUser(){
		SharedPreferences sharedPreferences = MeCloud.context.getSharedPreferences(
				"_user", Context.MODE_PRIVATE);
		// Returns null when nothing was saved; otherwise the user is rebuilt through copySelf and
		// gains new pending device fields.
		String info = sharedPreferences.getString("info", null);
		if (info != null) {
			return new MeUser(JSONObject.parseObject(info));
		}
		return null;
	}
	
	

}
