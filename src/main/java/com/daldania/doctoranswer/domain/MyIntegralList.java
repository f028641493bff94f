/*
 * Holds a list of MyIntegralItem entries. The list stays null until setList runs, so callers
 * should check it before iterating.
 */
package com.daldania.doctoranswer.domain;

import java.util.List;

/**
 * 
 * 
 * @ClassName: MyIntegralList
 * @Description: (My integral item list class)
 * 
 */
public class MyIntegralList {
    private List<MyIntegralItem> list;

    public List<MyIntegralItem> getList() {
        return list;
    }

    public void setList(List<MyIntegralItem> list) {
        this.list = list;
    }
}
