/*
 * Full detail of one question: text, time asked, audit status, reply count, attached images, a web
 * link, the current answer id and the list of answers.
 */
package com.daldania.doctoranswer.domain;

import java.util.List;

/**
 * 问题详情Bean
 */
public class Question {
    private String content;

    /** 提问时间（秒） */
    private long time;

    /** 审核状态："2" 已删除 */
    private String auditStatus;

    private int replyCount;

    /**
     * Despite the field name, this is a list of ImageBean entries rather than one URL.
     */
    private List<ImageBean> imageUrl;

    private String pcUrl;

    private String answerId;

    private List<AnswerBean> answerList;

    public String getContent() {
        return content;
    }

    public long getTime() {
        return time;
    }

    public String getAuditStatus() {
        return auditStatus;
    }

    public int getReplyCount() {
        return replyCount;
    }

    public List<ImageBean> getImageUrl() {
        return imageUrl;
    }

    public String getPcUrl() {
        return pcUrl;
    }

    public String getAnswerId() {
        return answerId;
    }

    public List<AnswerBean> getAnswerList() {
        return answerList;
    }
}
