/*
 * Department option holding a name, readable through getName, and a selection flag set through
 * setSelect.
 */
package com.daldania.doctoranswer.domain;

/**
 * 科室选项
 */
public class KeShi {
    private String name;

    /** 是否选中 */
    private boolean select;

    public String getName() {
        return name;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
