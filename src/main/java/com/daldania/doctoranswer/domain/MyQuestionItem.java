/*
 * One answered question: its id, department name, text and time asked. MyQuestionAdapter renders
 * it and parses addTime as a number.
 */
package com.daldania.doctoranswer.domain;

/**
 * 我回答过的问题Bean
 */
public class MyQuestionItem {
    private String id;

    private String typeName;

    private String content;

    /** 提问时间（秒） */
    private String addTime;

    public String getId() {
        return id;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getContent() {
        return content;
    }

    public String getAddTime() {
        return addTime;
    }
}
