/*
 * One page of monthly points entries plus the total page count for paging.
 */
package com.daldania.doctoranswer.domain;

import java.util.List;

/**
 * 我的积分列表Bean
 */
public class MyIntegralOne {
    private int totalPage;

    private List<MyIntegralItem> data;

    public int getTotalPage() {
        return totalPage;
    }

    public List<MyIntegralItem> getData() {
        return data;
    }
}
