// Stand-in for Umeng push's UMessage: a pushed message. A message with a non-empty custom text is
// a custom message; any other one is shown as a notification.
package com.umeng.message.entity;

import java.util.Map;

public class UMessage {

	public String title;
	public String text;
	public String custom;
	public Map<String, String> extra;
}
