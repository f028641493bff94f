/*
 * Holds a list of MyQuestionItem entries. questionList stays null until setQuestionList is called,
 * so callers must check for null before iterating.
 */
package com.daldania.doctoranswer.domain;

import java.util.List;

/**
 * 
 * 
 * @ClassName: MyQuestionLists
 * @Description: (My question item list class)
 * 
 */
public class MyQuestionLists {
    private List<MyQuestionItem> questionList;

    public List<MyQuestionItem> getQuestionList() {
        return questionList;
    }

    public void setQuestionList(List<MyQuestionItem> questionList) {
        this.questionList = questionList;
    }
}
