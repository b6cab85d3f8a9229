/*
 * Immutable pair of a listener's scope and its JS callback id; EventChannelManager groups these
 * per event key and removes them by scope.
 */
package com.wellebex.gmubase.manager;

/**
 * One listener of an event channel: the page scope (root path of the mini app) it belongs to and
 * the JS callback id it is called back with.
 */
public class EventBean {

    private final String scope;
    private final String callBackId;

    public EventBean(String scope, String callBackId) {
        this.scope = scope;
        this.callBackId = callBackId;
    }

    public String getScope() {
        return scope;
    }

    public String getCallBackId() {
        return callBackId;
    }
}
