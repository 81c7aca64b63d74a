/*
 * Wrappers around org.json that never throw to the caller. Each getter returns its default when
 * the key is missing, holds JSON null, cannot be converted, or the input object itself is null,
 * because isNull or the typed read throws and the catch keeps the default. Each setter swallows
 * failures and returns the same object, so calls can be chained.
 */
package com.ralmevel.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {

	/**
	 * Null or empty input gives an empty object, while malformed JSON gives null, so callers must
	 * still handle a null result.
	 */
	public static JSONObject CreatJSONObject(String inputStream){
		JSONObject result =null;
		try {
			if(inputStream!=null && inputStream.length()!=0){
				result = new JSONObject(inputStream);
			}else{
				result=new JSONObject();
			}
		} catch (JSONException e) {
		}
		return result;
	}
	
	
	/**
	 * Wraps one item in a new array; a null item gives an empty array rather than one holding
	 * null.
	 */
	public static JSONArray CreatJSONArray(Object pitem){
		JSONArray  jsonArray = new JSONArray();
		if(pitem!=null) jsonArray.put(pitem);
		return jsonArray;
	}
	
	/**
	 * isNull is true both for an absent key and for an explicit JSON null, so both cases return
	 * the default.
	 */
	public static String getString(JSONObject inputJSONObj,String key,String defaults){
		String result =defaults;
		try{	
			if(!inputJSONObj.isNull(key)){
				result =inputJSONObj.getString(key);
			}
		}catch(Exception e){}
		return result;
	}

	/**
	 * Android's org.json converts numeric values, so a stored 3.9 comes back as 3, and a
	 * non-numeric value leaves the default.
	 */
	public static int getInt(JSONObject inputJSONObj,String key,int defaults){
		int result =defaults;
		try{	
			if(!inputJSONObj.isNull(key)){
				result =inputJSONObj.getInt(key);
			}
		}catch(Exception e){}
		return result;
	}
	
	public static long getLong(JSONObject inputJSONObj,String key,long defaults){
		long result =defaults;
		try{	
			if(!inputJSONObj.isNull(key)){
				result =inputJSONObj.getLong(key);
			}
		}catch(Exception e){}
		return result;
	}
	
	public static double getDouble(JSONObject inputJSONObj,String key,double defaults){
		double result =defaults;
		try{	
			if(!inputJSONObj.isNull(key)){
				result =inputJSONObj.getDouble(key);
			}
		}catch(Exception e){}
		return result;
	}
	
	
	public static boolean getBoolean(JSONObject inputJSONObj,String key,boolean defaults){
		boolean result =defaults;
		try{	
			if(!inputJSONObj.isNull(key)){
				result =inputJSONObj.getBoolean(key);
			}
		}catch(Exception e){}
		return result;
	}
	
	public static JSONArray  getJSONArray(JSONObject inputObj,String key,JSONArray  defaults){
		JSONArray result =defaults;
		try{	
			if(!inputObj.isNull(key)){
				result =inputObj.getJSONArray(key);
			}
		}catch(Exception e){}
		return result;
	}
	
	/**
	 * An index past the end counts as null for isNull, so out-of-range reads return the default
	 * instead of throwing.
	 */
	public static JSONObject get(JSONArray inputObj,int  key,JSONObject defaults){
		JSONObject result =defaults;
		try{	
			if(!inputObj.isNull(key)){
				result =inputObj.getJSONObject(key);
			}
		}catch(Exception e){}
		return result;
	}
	
	public static JSONObject getJSONObject(JSONObject inputObj,String key,JSONObject defaults){
		JSONObject result =defaults;
		try{	
			if(!inputObj.isNull(key)){
				result =inputObj.getJSONObject(key);
			}
		}catch(Exception e){}
		return result;
	}
	
	/**
	 * Returns the raw stored value, which may be a String, Number, Boolean, JSONObject or
	 * JSONArray, so callers must check its type.
	 */
	public static  Object get(JSONObject inputObj,String key,Object defaults){
		Object result =defaults;
		try{	
			if(!inputObj.isNull(key)){
				result =inputObj.get(key);
			}
		}catch(Exception e){}
		return result;
	}
	
	/**
	 * On Android, putting a null value removes the key instead of storing JSON null.
	 */
	public static JSONObject setString(JSONObject inputJSONObj,String key,String defaults){
		try{	
			inputJSONObj.put(key, defaults);
		}catch(Exception e){}
		return inputJSONObj;
	}
	
	/**
	 * A null value removes the key here as well.
	 */
	public static JSONObject setObject(JSONObject inputJSONObj,String key,Object defaults){
		try{	
			inputJSONObj.put(key, defaults);
		}catch(Exception e){}
		return inputJSONObj;
	}
	
	public static JSONObject setInt(JSONObject inputJSONObj,String key,int defaults){
		try{	
			inputJSONObj.put(key, defaults);
		}catch(Exception e){}
		return inputJSONObj;
	}
	
	public static JSONObject setLong(JSONObject inputJSONObj,String key,long defaults){
		try{	
			inputJSONObj.put(key, defaults);
		}catch(Exception e){}
		return inputJSONObj;
	}
	
	/**
	 * NaN or infinite values make put throw, so the object is returned unchanged.
	 */
	public static JSONObject setDouble(JSONObject inputJSONObj,String key,double defaults){
		try{	
			inputJSONObj.put(key, defaults);
		}catch(Exception e){}
		return inputJSONObj;
	}
	
	
	public static JSONObject setBool(JSONObject inputJSONObj,String key,boolean defaults){
		try{	
			inputJSONObj.put(key, defaults);
		}catch(Exception e){}
		return inputJSONObj;
	}
	
	
}
