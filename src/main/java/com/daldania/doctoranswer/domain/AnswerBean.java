/*
 * Holds one answer as plain fields with getters and setters and no validation. It can be filled
 * field by field after the no-arg constructor, or all at once through the full constructor.
 */
package com.daldania.doctoranswer.domain;

/**
 * 答案Bean
 */
public class AnswerBean {
    /**
     * Leaves every String null and every number 0, so readers of image, voiceSrc and the other
     * fields must handle null until setters run.
     */
    public AnswerBean() {
        super();
    }

    /** 答案ID */
    private String id;

    /** 答案 */
    private String content;

    /** 用户名 */
    private String userName;

    /** 回复类型 */
    private int replyType;

    /** 创建时间 */
    private long addTime;

    /** 图片url */
    private String image;

    /** 语音url */
    private String voiceSrc;

    /** 答案类型 */
    private int answerMode;

    /** 是否可以修改 */
    private int canChange;

    /**
     * Stored separately from id; nothing here links or checks the two values.
     */
    private String answerId;

    /** 语音时长 */
    private int playTime;

    /**
     * Parameter order matters: id, content, userName, image, voiceSrc and answerId are all
     * Strings, and replyType, answerMode, canChange and playTime are all ints. Swapping two of the
     * same type, such as id and answerId, still compiles and silently stores the wrong values.
     */
    public AnswerBean(String id, String content, String userName, int replyType, long addTime, String image,
            String voiceSrc, int answerMode, int canChange, String answerId, int playTime) {
        super();
        this.id = id;
        this.content = content;
        this.userName = userName;
        this.replyType = replyType;
        this.addTime = addTime;
        this.image = image;
        this.voiceSrc = voiceSrc;
        this.answerMode = answerMode;
        this.canChange = canChange;
        this.answerId = answerId;
        this.playTime = playTime;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getReplyType() {
        return replyType;
    }

    public void setReplyType(int replyType) {
        this.replyType = replyType;
    }

    public long getAddTime() {
        return addTime;
    }

    public void setAddTime(long addTime) {
        this.addTime = addTime;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getVoiceSrc() {
        return voiceSrc;
    }

    public void setVoiceSrc(String voiceSrc) {
        this.voiceSrc = voiceSrc;
    }

    public int getAnswerMode() {
        return answerMode;
    }

    public void setAnswerMode(int answerMode) {
        this.answerMode = answerMode;
    }

    public int getCanChange() {
        return canChange;
    }

    public void setCanChange(int canChange) {
        this.canChange = canChange;
    }

    public String getAnswerId() {
        return answerId;
    }

    public void setAnswerId(String answerId) {
        this.answerId = answerId;
    }

    public int getPlayTime() {
        return playTime;
    }

    public void setPlayTime(int playTime) {
        this.playTime = playTime;
    }
}
