/*
 * A plain mutable holder of two string lists, a correctStr string, tips, a subject and a selection
 * flag, with no logic beyond getters, setters and toString; every field starts as null or false
 * until a setter runs.
 */
package com.quavonex.gameproject.bean;

import java.util.List;

public class DataBean {

    private boolean selectState;

    /**
     * Lists are stored as passed in and returned as the same reference, so changing a list from
     * outside also changes this bean.
     */
    private List<String> dataList; // 背景集合
    private List<String> itemList;

    public String getCorrectStr() {
        return correctStr;
    }

    public void setCorrectStr(String correctStr) {
        this.correctStr = correctStr;
    }

    private String correctStr; // 记录正确的背景排列组合

    public String getTips() {
        return tips;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    private String tips;

    public List<String> getItemList() {
        return itemList;
    }

    public void setItemList(List<String> itemList) {
        this.itemList = itemList;
    }

    private String subject;

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }


    public List<String> getDataList() {
        return dataList;
    }

    public void setDataList(List<String> dataList) {
        this.dataList = dataList;
    }



    public boolean isSelectState() {
        return selectState;
    }

    public void setSelectState(boolean selectState) {
        this.selectState = selectState;
    }

    /**
     * Prints only dataList, itemList and correctStr; selectState, tips and subject are left out of
     * the text.
     */
    @Override
    public String toString() {
        return "DataBean{" +
                "dataList=" + dataList +
                ", itemList=" + itemList +
                ", correctStr='" + correctStr + '\'' +
                '}';
    }
}
