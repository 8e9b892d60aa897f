/*
 * A pair of strings set once in the constructor, with getters only and no setters, equality or
 * toString of its own.
 */
package com.brameto.views.network.ui;

/**
 * 下拉框选项: key为程序读取的值, value为界面显示的文字
 */
public class ComBoxItemBean {
    private String key;
    private String value;

    public ComBoxItemBean(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
