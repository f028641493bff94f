/*
 * A selectable department or title option with an id, a name and a selected flag. It is
 * Serializable so lists of it can pass between activities, as in the "select_list" extra that
 * RegisterActivity receives.
 */
package com.daldania.doctoranswer.domain;

import java.io.Serializable;

/**
 * 科室/职称选项
 */
public class Section implements Serializable {
    private int id;

    private String name;

    /** 是否选中 */
    private boolean select;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
