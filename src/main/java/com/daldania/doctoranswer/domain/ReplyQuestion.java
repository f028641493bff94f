/*
 * Response model for a page of follow-up questions, shaped like NewQuestion: paging text fields
 * and a Data block holding the list. Each ReplyQuestionContent pairs the original question with
 * the answer it follows up on, through answerId, and adds the follow-up text and time.
 */
package com.daldania.doctoranswer.domain;

import java.util.List;

/**
 * 追问列表Bean
 */
public class ReplyQuestion {
    private String totalPage;

    private String count;

    private Data data;

    public String getTotalPage() {
        return totalPage;
    }

    public String getCount() {
        return count;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private List<ReplyQuestionContent> questionList;

        public List<ReplyQuestionContent> getQuestionList() {
            return questionList;
        }

        public static class ReplyQuestionContent {
            private String id;

            /**
             * Links this follow-up to the answer it was asked about, unlike the question id above.
             */
            private String answerId;

            private String typeName;

            private String content;

            /**
             * Time of the original question, kept apart from replenishTime; both stay as text.
             */
            private String addTime;

            private String userName;

            /** 追问内容 */
            private String replenishContent;

            /** 追问时间 */
            private String replenishTime;

            public String getId() {
                return id;
            }

            public String getAnswerId() {
                return answerId;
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

            public String getUserName() {
                return userName;
            }

            public String getReplenishContent() {
                return replenishContent;
            }

            public String getReplenishTime() {
                return replenishTime;
            }
        }
    }
}
