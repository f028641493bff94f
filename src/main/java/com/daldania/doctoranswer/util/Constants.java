package com.daldania.doctoranswer.util;

import com.daldania.doctoranswer.domain.User;

/**
 * 全局常量与运行时共享状态
 */
public class Constants {
	// 当前登录的医生
	public static User user;
	// 网络是否可用，由 NetRecevier 更新
	public static boolean networkState = true;
	// 生成 token 用的密钥
	public static final String TOKEN_KEY = "daldania_doctor_answer_key";
}
