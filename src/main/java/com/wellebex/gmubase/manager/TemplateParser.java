/*
 * Builds a fresh template from the named GMU config on every call, without caching.
 */
package com.wellebex.gmubase.manager;

import org.json.JSONObject;

/**
 * The GMU templates, read from the GMU configs (their "page").
 */
public class TemplateParser {

    /** The template of GMU name, or null when there is no such GMU. */
    public TemplateItem getTemplate(String name) {
        JSONObject config = GmuManager.getInstance().loadGmuConfig(name);
        // A config lacking "page" still yields a template, with an empty class name.
        return config == null ? null : new TemplateItem(config.optString("page"));
    }
}
