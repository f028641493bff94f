package com.daldania.doctoranswer.util;

import android.content.Context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormatUtil {
	
	/**
	 * 判断输入的字符串为邮箱或手机号码格式，如果是，则成立
	 * @param s 输入的字符串
	 * @return whether boolean
	 */
	public static boolean validate(Context context,String s) {
		boolean isValid = false;
		if (s.contains("@")) {
			isValid = isEmail(context,s);
		} else if (isPhoneNumber(context,s)) {
			isValid = true;
        }
		return isValid;
	}
	
	/**
	 * 判断输入的字符串是否为正确的邮箱格式
	 * @param email 字符串
	 * @return whether boolean
	 */
	public static boolean isEmail(Context context,String email){
		String str="^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
		Pattern p = Pattern.compile(str);
		Matcher m = p.matcher(email);
		if(!m.matches()){
			 ToastUtils.show(context, "请输入正确的邮箱");
		}
		return m.matches();
	}
	
	/**
	 * 判断输入的字符串是否为正确的手机号码
	 * @param phoneNumber 手机号码
	 * @return whether boolean
	 */
	public static boolean isPhoneNumber(Context context,String phoneNumber){
		boolean isValid = false;
        //模糊匹配
        if(phoneNumber.length() == 11){
        	Pattern pattern = Pattern.compile("[0-9]*");
        	if(!pattern.matcher(phoneNumber).matches()){
        		ToastUtils.show(context, "请输入正确的手机号码");
        	}
        	isValid =pattern.matcher(phoneNumber).matches();
        }else{
        	ToastUtils.show(context, "请输入正确的手机号码");
        }
        return isValid;
	}
	
	/**
	 * Null gives "". For example, "a<b>c&nbsp;d\r\n" gives "acd". A lone "\n" is only removed at
	 * the ends by trim.
	 */
	public static String replaceBlank(String str) {
		String dest = "";
		if (str != null) {
//			去除<>
			String s = str.replaceAll("\\<\\/?[^>]+\\>", "");
//			去换行
			String s1 = s.replaceAll("\r\n", "");
			
			String s2 = s1.replaceAll("&nbsp;", "");
			// This second pass also removes "<>", which the first pattern skips because it needs
			// at least one character between the brackets.
			dest = s2.replaceAll("<(.|\n)*?>","").trim();
		}
		return dest;
	}
	
	public static String booleanToString(boolean b){
		return b? "1":"0"; 
	}
	
	public static int booleanToInt(boolean b){
		return b? 1:0; 
	}
	
	/**
	 * Any nonzero value, including negatives, gives true.
	 */
	public static boolean intToBoolean(int i){
		return i==0?false:true; 
	}
	
	
}
