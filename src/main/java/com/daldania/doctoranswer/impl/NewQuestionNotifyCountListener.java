/*
 * Callback through which a question list reports its count text to its host.
 */
package com.daldania.doctoranswer.impl;

/**
 * 问题列表把数量通知给所在的 Activity（tab 0 新问题，1 追问）
 */
public interface NewQuestionNotifyCountListener {
	void notityCount(int tab, String count);
}
