/*
 * Wraps a list of reply templates together with a version string. Each MouldContent carries the
 * same five text fields as the replymould table, without the row id. It is Serializable, so it can
 * travel in an Intent.
 */
package com.daldania.doctoranswer.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 回复模板Bean
 */
public class Mould {
    private String version;

    /**
     * Starts as an empty list, so getData returns non-null unless a parser replaces the list.
     */
    private List<MouldContent> data = new ArrayList<MouldContent>();

    public String getVersion() {
        return version;
    }

    public List<MouldContent> getData() {
        return data;
    }

    public static class MouldContent implements Serializable {
        public String templateId;

        public String userId;

        public String title;

        public String content;

        public String addTime;

        public String getTemplateId() {
            return templateId;
        }

        public String getUserId() {
            return userId;
        }

        public String getTitle() {
            return title;
        }

        public String getContent() {
            return content;
        }

        public String getAddTime() {
            return addTime;
        }
    }
}
