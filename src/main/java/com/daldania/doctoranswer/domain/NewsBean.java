/*
 * Serves as both the message response and each message in it: the outer object uses messageList
 * and maxTime, while each listed item uses messageId, type, content and addTime.
 */
package com.daldania.doctoranswer.domain;

import java.util.List;

/**
 * 消息Bean（外层带消息列表和最新时间）
 */
public class NewsBean {
    private List<NewsBean> messageList;

    private long maxTime;

    private String messageId;

    /** 消息类型 */
    private int type;

    private String content;

    private long addTime;

    public List<NewsBean> getMessageList() {
        return messageList;
    }

    public long getMaxTime() {
        return maxTime;
    }

    public String getMessageId() {
        return messageId;
    }

    public int getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public long getAddTime() {
        return addTime;
    }
}
