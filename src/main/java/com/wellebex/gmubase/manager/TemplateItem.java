/*
 * Holds one immutable page class name, set at construction and only read afterwards.
 */
package com.wellebex.gmubase.manager;

/**
 * A GMU template: the class of the GMU's page.
 */
public class TemplateItem {

    private final String mClassname;

    public TemplateItem(String classname) {
        mClassname = classname;
    }

    public String getClassname() {
        return mClassname;
    }
}
