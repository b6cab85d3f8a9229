/*
 * Serializable, as the elements of GuardImageBean's list must be for that bean to serialize.
 */
package com.wellebex.bean;

import java.io.Serializable;

/**
 * 网络引导页的一张图片
 */
public class GuidPageBean implements Serializable {

    private String img_filename;

    public String getImg_filename() {
        return img_filename;
    }
}
