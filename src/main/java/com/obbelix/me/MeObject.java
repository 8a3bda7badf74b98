/*
 * Represents one server record of a named class as a JSON map holding current values, while dirty
 * collects changes not yet sent. Before an id is known, put records fields flat in dirty and
 * saveInBackground POSTs them as a create; afterwards changes go under "$set", increase goes under
 * "$inc", and the save is a PUT to the record's URL. A related MeObject is kept in objectMap and
 * stored as a pointer map with its class, id and pending changes. copySelf merges each server
 * reply back, turning timestamp strings into Dates and pointer maps into related objects.
 */
package com.obbelix.me;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;

public class MeObject extends JSONObject implements Parcelable{
	
	public static final int TYPE_INT = 0;
	public static final int TYPE_STRING = 1;
	public static final int TYPE_ARRAY = 2;
	public static final int TYPE_OBJECT = 3;
	
	protected String className;
	/**
	 * Body of the next save; a failed save leaves it intact, so calling save again resends the
	 * same changes.
	 */
	protected JSONObject dirty;
	protected String objectId;
	protected Map<String, MeObject> objectMap; // 关联数据
	
	public MeObject(String class_name){
		dirty = new JSONObject();
		objectMap = new HashMap<String, MeObject>();
		
		className =  class_name;
		// Written with super.put so the timestamps stay out of dirty and are not sent; both keys
		// share one Date.
		super.put("createAt", new Date(System.currentTimeMillis()));
		super.put("updateAt", super.get("createAt"));
	}
	
	public MeObject(String class_name, JSONObject data){
		dirty = new JSONObject();
		objectMap = new HashMap<String, MeObject>();
		
		className = class_name;
		copySelf(data);
	}

	public String getClassName() {
		return className;
	}
	
	public String getObjectId(){
		return this.getString("_id");
	}
	
	
	public void setObjectId(String objectId) {
		super.put("_id", objectId);
		this.objectId = objectId;
	}
	
	public MeObject getMeObject(String key){
		if (objectMap.containsKey(key))
			return objectMap.get(key);
		return null;
	}
	
	@Override
	public Object put(String key, Object value) {

		// Example: put("title","a") on a new object makes dirty {"title":"a"}; once the id is
		// known the same call makes {"$set":{"title":"a"}}.
		if (objectId != null && !dirty.containsKey("$set"))
			dirty.put("$set", new JSONObject());
		
		if (value instanceof MeObject){
			objectMap.put(key, (MeObject)value);
			JSONObject pointer = new JSONObject();
			pointer.put("_type", "pointer");
			pointer.put("_class", ((MeObject)value).className);
			if (((MeObject)value).objectId != null) { // 当前关联对象有id信息
				pointer.put("_id", ((MeObject)value).objectId);
			}
			super.put(key, pointer);
			// _content holds the related object's unsent changes, so saving this object sends them
			// too; _id appears only once the related object has one.
			pointer.put("_content", ((MeObject)value).dirty);
			if (objectId == null)
				dirty.put(key, pointer);
			else
				dirty.getJSONObject("$set").put(key, pointer);
		} else {
			super.put(key, value);
			if (objectId == null)
				dirty.put(key, value);
			else
				dirty.getJSONObject("$set").put(key, value);
		}

		return this;
	}
	
	/**
	 * A missing key counts as 0 locally; the delta, not the new total, goes under "$inc", which is
	 * added even before an id exists.
	 */
	public Object increase(String key, int value){
		super.put(key, super.getIntValue(key) + value);

		if (!dirty.containsKey("$inc"))
			dirty.put("$inc", new JSONObject());
		return dirty.getJSONObject("$inc").put(key, value);
	}
	
	/**
	 * The result has an id and an empty dirty, so its first save is a PUT sending only fields set
	 * afterwards.
	 */
	public static MeObject createWithoutData(String class_name, String objectId){
		MeObject object = new MeObject(class_name);
		object.setObjectId(objectId);
		return object; 
	}
	
	/**
	 * 立即后台保存数据
	 */
	public void saveInBackground() {
		this.saveInBackground(null);
	}
	
	/**
	 * 后台立即保存数据
	 */
	public void saveInBackground(final SaveCallback cb) {
		StringEntity body = null;
		TextHttpResponseHandler responseHandler = new TextHttpResponseHandler(){
			public void onSuccess(int statusCode, Header[] arg1, String response) {
					JSONObject res = JSONObject.parseObject(response);
					if (res.containsKey("errCode")) {
						if (cb != null) {
							cb.onFailure(new MeException(res));
						}
						return;
					}
					
					// Cleared before copySelf so only changes made after this reply stay pending;
					// an errCode reply returns above and keeps dirty.
					dirty.clear();
					copySelf(res);
					if (cb != null)
						cb.onSuccess(MeObject.this);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				if (cb != null) {
					cb.onFailure(MeException.CONNECTION_SERVER_ERR);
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
		
		if (objectId != null) {
			MeCloud.put(MeCloud.getClassUrl() + className + "/" + objectId, body, responseHandler);
		} else {
			MeCloud.post(MeCloud.getClassUrl() + className, body, responseHandler);
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Written in the order createFromParcel reads them back; objectMap is not written, and
		// copySelf in createFromParcel rebuilds it from pointer entries that carry an _id.
		dest.writeString(className);
		dest.writeString(objectId);
		
		dest.writeMap(this);
		dest.writeMap(dirty);
	}
	
	public static final Parcelable.Creator<MeObject> CREATOR = new Parcelable.Creator<MeObject>() {

		@Override
		public MeObject[] newArray(int size) {
			return new MeObject[size];
		}

		@Override
		public MeObject createFromParcel(Parcel source) {
			MeObject meObject = new MeObject(source.readString());
			meObject.objectId = source.readString();
			meObject.copySelf((JSONObject) JSONObject.toJSON(source.readHashMap(JSONObject.class.getClassLoader())));
			source.readMap(meObject.dirty, JSONObject.class.getClassLoader());
			return meObject;
		}
		
	};
	
	protected void copySelf(JSONObject data){
		
		if (data.containsKey("_id")) objectId = data.getString("_id");
		for (Map.Entry<String, Object> entry : data.entrySet()){
			String key = entry.getKey();
			Object value = entry.getValue();
			// A fraction longer than three digits is cut to three, e.g. "12:00:00.123456" becomes
			// "12:00:00.123", which the millisecond pattern parses; a failed parse stores null.
			if ((key.equals("createAt") || key.equals("updateAt")) && entry.getValue() instanceof String){
				super.put(key, MeObject.parseTime(((String) entry.getValue()).replaceFirst("(\\.\\d{3})\\d*$", "$1"), "yyyy-MM-dd HH:mm:ss.SSS"));
			} else {
				if (objectMap.containsKey(key)) { // 如果包含其关联对象，则修改该对象本身
					MeObject meObject = getMeObject(key);
					meObject.dirty.clear();
					meObject.copySelf(data.getJSONObject(key).getJSONObject("_content"));
					if (!getJSONObject(key).containsKey("_id")) getJSONObject(key).put("_id", meObject.objectId);
				}
				else {
					// Only pointers carrying an _id become related objects; any other map,
					// including a pointer without _id, is kept as a plain value.
					if (value instanceof JSONObject
							&& ((JSONObject) value).containsKey("_type") // 如果包含类型字段
							&& "pointer".equals(((JSONObject) value).getString("_type")) // 如果该字段为内嵌对象
							&& (((JSONObject) value).containsKey("_id"))) { // 如果包含"_id"字段

						JSONObject v = (JSONObject) value;
						MeObject meObject = MeObject.createWithoutData(v.getString("_class"), v.getString("_id"));
						if (v.containsKey("_content"))
							meObject.copySelf(v.getJSONObject("_content"));
						objectMap.put(key, meObject);
						super.put(key, v);
						getJSONObject(key).put("_id", v.getString("_id"));
					} else {
						super.put(key, entry.getValue());
					}
				}
			}
		}

	}

	@Override
	public String toString() {
		JSONObject jObject = new JSONObject();
		
		for (Map.Entry<String, Object> entry : this.entrySet()){
			String key = entry.getKey();
			Object value = entry.getValue();
			
			if (value instanceof Date){
				// The literal '000' pads milliseconds to six digits, the reverse of the cut
				// copySelf makes when reading timestamps.
				jObject.put(key, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS'000'").format((Date) value));
			} else if (objectMap.containsKey(key)){
				MeObject _object = getMeObject(key);
				JSONObject _value = new JSONObject();
				_value.put("_type", "pointer");
				_value.put("_class", _object.className);
				// The related object is embedded as its own toString text and this pointer has no
				// _id, so copySelf reading the output back keeps it as a plain map, not a related
				// object.
				_value.put("_content", _object.toString());
				jObject.put(key, _value);
			} else {
				jObject.put(key, value);
			}
		}
		
		return jObject.toJSONString();
	}

	/**
	 * Returns null when the text does not match the pattern.
	 */
	public static Date parseTime(String timeString, String pattern) {

		SimpleDateFormat f = new SimpleDateFormat(pattern);

		try {
			return f.parse(timeString);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return null;
	}

}
