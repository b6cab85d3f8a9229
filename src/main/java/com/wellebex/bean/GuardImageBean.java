/*
 * Holds guide-page data: the image path prefix and the images. Both stay null unless filled from
 * outside, since there are no setters.
 */
package com.wellebex.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 网络引导页：图片地址前缀和图片列表
 */
public class GuardImageBean implements Serializable {

    private String advertpath;
    private List<GuidPageBean> guidPageBeanList;

    public String getAdvertpath() {
        return advertpath;
    }

    public List<GuidPageBean> getGuidPageBeanList() {
        return guidPageBeanList;
    }
}
