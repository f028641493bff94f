/*
 * One month's points total, together with the start-of-month time kept as text in seconds.
 */
package com.daldania.doctoranswer.domain;

/**
 * 每月积分Bean
 */
public class MyIntegralItem {
    /** 月初时间（秒） */
    private String addTime;

    /** 当月积分 */
    private int monthCreditsTotal;

    public String getAddTime() {
        return addTime;
    }

    public int getMonthCreditsTotal() {
        return monthCreditsTotal;
    }
}
