/*
 * Wraps a single picture URL. The no-arg constructor leaves picUrl null until setPicUrl is called.
 */
package com.daldania.doctoranswer.domain;

/**
 * 图片Bean
 */
public class ImageBean {

    private String picUrl;

    public ImageBean(String picUrl) {
        this.picUrl = picUrl;
    }

    public ImageBean() {
        super();
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }
}
