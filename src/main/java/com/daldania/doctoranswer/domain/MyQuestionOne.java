/*
 * Page wrapper for answered questions: the total page count as text and the MyQuestionLists
 * payload.
 */
package com.daldania.doctoranswer.domain;

/**
 * 我的回答列表Bean
 */
public class MyQuestionOne {
    private String totalPage;

    private MyQuestionLists data;

    public String getTotalPage() {
        return totalPage;
    }

    public MyQuestionLists getData() {
        return data;
    }
}
