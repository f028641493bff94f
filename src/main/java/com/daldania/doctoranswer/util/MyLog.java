package com.daldania.doctoranswer.util;

import android.util.Log;

import com.lidroid.xutils.exception.HttpException;

/**
 * 封装Log日志打印方法 方便后续统一控制
 */
public class MyLog {
	// 调试开关,true为开,false为关
	private static final boolean DEBUG = false;
	// 基础的TAG
	private static final String BASE_TAG = "doctor";

	// debug级别方法
	public static void d(String tag, String msg) {
		// While DEBUG is false, every level logs nothing. Set it to true to enable d, v and i
		// together.
		if (DEBUG) {
			Log.d(tag, msg);
		}
	}

	// debug级别方法,省略 tag
	public static void d(String msg) {
		d(BASE_TAG, msg);
	}

	// verbose级别方法
	public static void v(String tag, String msg) {
		if (DEBUG) {
			Log.v(tag, msg);
		}
	}

	// verbose级别方法,省略 tag
	public static void v(String msg) {
		v(BASE_TAG, msg);
	}

	// info级别方法
	public static void i(String tag, String msg) {
		if (DEBUG) {
			Log.i(tag, msg);
		}
	}

	// info级别方法,省略 tag
	public static void i(String msg) {
		i(BASE_TAG, msg);
	}
	
	/**
	 * 打印http请求失败数据. 
	 * @param tag
	 * @param error  异常信息
	 * @param msg    错误信息内容
	 */
	public static void rE(String tag,HttpException error,String msg){
		// Nothing is logged if either argument is null. msg is only checked, not printed. Output
		// goes through i(), so it also follows DEBUG.
		if(error==null||msg==null){
			return;
		}
		i(tag,"失败信息"+error.getExceptionCode()+":"+error.getMessage());
	}
}
