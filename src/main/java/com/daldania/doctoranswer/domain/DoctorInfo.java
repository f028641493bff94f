/*
 * Read-only profile of a doctor: name, department, score, avatar, a new-message flag and the reply
 * mode. There are no setters or constructor arguments, so the fields can only be set from outside
 * by reflection.
 */
package com.daldania.doctoranswer.domain;

/**
 * 医生资料Bean
 */
public class DoctorInfo {
    private String realName;

    /** 科室 */
    private String department;

    /** 积分 */
    private int score;

    private String userImage;

    /** 是否有新消息 */
    private int haveNewMessage;

    /** 回复方式：0 仅文字，1 可语音 */
    private int replyMode;

    public String getRealName() {
        return realName;
    }

    public String getDepartment() {
        return department;
    }

    public int getScore() {
        return score;
    }

    public String getUserImage() {
        return userImage;
    }

    public int getHaveNewMessage() {
        return haveNewMessage;
    }

    public int getReplyMode() {
        return replyMode;
    }
}
