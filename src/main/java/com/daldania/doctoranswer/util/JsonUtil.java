/*
 * Reads fields from server replies whose envelope carries an integer "code": 1 means success, and
 * getFailedMsg treats 0 as the case that carries a user-facing "tip". Each helper parses the raw
 * text again and swallows JSON errors, returning null, false or "fail" instead of throwing, so
 * callers must handle those values. isRightResult calls getField to fetch the failure description.
 */
package com.daldania.doctoranswer.util;

import com.daldania.doctoranswer.domain.PatientQuestion;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

	//返回数据成功或失败
		public static String isRightResult(String response){
			// Returns "fail" for empty, unparsable or code-less replies, "success" for code 1, and
			// otherwise the reply's "description".
			if ( StringUtil.isEmpty( response ) ) {
				return "fail";
			}
			try {
				JSONObject jsonObj = new JSONObject( response ) ;
				if ( jsonObj.has("code") ) {
					int status = jsonObj.getInt("code") ;
					if ( status == 1 ) {
						return "success";
					}else{
						// getField gives null when "description" is missing. For example,
						// {"code":0,"description":"bad"} gives "bad", but {"code":0} gives null
						// rather than "fail".
						return (String) getField(response, "description", 0);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "fail" ;
		}
		
		/**
		 * JSON获取属性值
		 * @param response
		 * @param key
		 * @param returnType 返回的类型，0：String；1：int
		 * @return
		 */
		public static Object getField(String response,String key, int returnType){
			// A blank response, a blank key or a missing key returns null. returnType 0 gives a
			// String, and any other value gives a boxed Integer.
			if ( ! StringUtil.isBlank( response ) && ! StringUtil.isBlank( key ) ) {
				try {
					JSONObject jsonObj = new JSONObject( response ) ;
					if ( jsonObj.has( key ) ) {
						return returnType == 0 ? jsonObj.getString(key) : Integer.valueOf(jsonObj.getInt(key));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		
		/**
		 * JSON获取属性值
		 * @param response
		 * @param key1
		 * @param key2
		 * @return
		 */
		public static String getCodeString(String response, String key1, String key2) {
			String newResult = null;
			if (!StringUtil.isBlank(response) && !StringUtil.isBlank(key1) ) {
				try {
					JSONObject resultobj = new JSONObject(response);
					// The text under key1 is parsed again as an object. For example,
					// {"data":"{\"id\":\"7\"}"} with "data" and "id" gives "7". A missing key1 or
					// key2 throws, is caught, and leaves null.
					JSONObject result1 = new JSONObject (resultobj.getString(key1));
					newResult = result1.getString(key2);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return newResult;
		}
		
		/**
		 * JSON获取属性值
		 * @param response
		 * @return
		 */
		public static String getValueString(String response) {
			String newResult = null;
			if (!StringUtil.isBlank(response)) {
				try {
					JSONObject resultobj = new JSONObject(response);
					// A reply without "code", or with a code other than 1, leaves null. Only code
					// 1 leads to "result" being opened for verify_number.
					if (resultobj.getInt("code") == 1) {
						JSONObject result = new JSONObject(resultobj.getString("result"));
						newResult = result.getString("verify_number");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return newResult;
		}
		
		/**
		 * JSON获取属性值
		 * @param response
		 * @param key1
		 * @return
		 */
		public static String getValueString(String response, String key1) {
			String newResult = null;
			if (!StringUtil.isBlank(response)) {
				try {
					JSONObject resultobj = new JSONObject(response);
					if (resultobj.getInt("code") == 1) {
						JSONObject result = new JSONObject(resultobj.getString("result"));
						newResult = result.getString(key1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return newResult;
		}

		/**
		 * JSON获取属性值
		 * @param response
		 * @return
		 */
		public static boolean getRequestCode(String response) {
			boolean flag = false;
			if (!StringUtil.isBlank(response)) {
				try {
					JSONObject jo  = new JSONObject(response);
					if (jo.getInt("code") == 1) {
						flag = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return flag;
		}

		/**
		 * JSON获取属性值
		 * @param response
		 * @return
		 */
		public static String getFailedMsg(String response) {
			String msg = null;
			if (!StringUtil.isBlank(response)) {
				try {
					JSONObject jo = new JSONObject(response);
					// Only code 0 yields a tip. Code 1 or any other value returns null even when
					// "tip" is present.
					if (jo.getInt("code") == 0) {
						if (jo.has("tip")) {
							msg = jo.getString("tip");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return msg;
		}
		
		/**
		 * int转化Boolean
		 * @param i
		 * @return
		 */
		public static boolean intToBoolean(int i){
			// Any non-zero value, including negatives such as -1, maps to true.
			return i==0?false:true; 
		}
		
		
		/**
		 * 返回空的问题列表
		 * @param response
		 * @return
		 */
		public static List<PatientQuestion> parseQuestion(String response){
			// The response is ignored, and each call returns a new, empty, modifiable list.
			List<PatientQuestion> questionList = new ArrayList<PatientQuestion>();
			return questionList;
		}
}
