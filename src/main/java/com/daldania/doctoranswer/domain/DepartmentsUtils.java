/*
 * Holds one department grid entry: the drawable resource id for its icon, its display name and its
 * id. DepartmentAdapter treats a null name as a blank filler cell.
 */
package com.daldania.doctoranswer.domain;

/**
 * 科室筛选项：图标、名称、科室ID
 */
public class DepartmentsUtils {
    private int iconId;

    private String departName;

    private String departId;

    public int getIconId() {
        return iconId;
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
    }

    public String getDepartName() {
        return departName;
    }

    public void setDepartName(String departName) {
        this.departName = departName;
    }

    public String getDepartId() {
        return departId;
    }

    public void setDepartId(String departId) {
        this.departId = departId;
    }
}
