/*
 * Response model for a page of new questions: paging fields at the top, then a Data block with the
 * question list and the department filter that applies. Every field is read-only text, so numbers
 * such as totalPage and addTime must be parsed by the caller.
 */
package com.daldania.doctoranswer.domain;

import java.util.List;

/**
 * 最新提问列表Bean
 */
public class NewQuestion {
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
        private List<QuestionContent> questionList;

        /** 当前筛选的科室 */
        private String keshi;

        public List<QuestionContent> getQuestionList() {
            return questionList;
        }

        public String getKeshi() {
            return keshi;
        }

        /**
         * One question in the list; it has the same fields as MyQuestionItem plus the asker's
         * userName.
         */
        public static class QuestionContent {
            private String id;

            private String typeName;

            private String content;

            /** 提问时间（秒） */
            private String addTime;

            private String userName;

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

            public String getUserName() {
                return userName;
            }
        }
    }
}
