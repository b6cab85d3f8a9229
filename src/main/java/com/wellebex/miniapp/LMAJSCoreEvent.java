/*
 * Plain mutable carrier for one event, with a getter and setter per field. Every field is null or
 * false until set; nothing here checks that type or data is present, and the intercepted flag only
 * changes through setIntercepted.
 */
package com.wellebex.miniapp;

/**
 * An event between a mini app's JS core and its pages: type, JSON data, the page context it is
 * for, whether it stays with that page (local) and whether a listener has taken it (intercepted).
 */
public class LMAJSCoreEvent {

    /** Listener of an event type on a page or bridge. */
    public interface IJSCoreEventListener {
        /** True when the listener takes the event; then no listener gets onEvent. */
        boolean interceptEvent(LMAJSCoreEvent event);

        /**
         * Receives the event when no listener has intercepted it.
         */
        void onEvent(LMAJSCoreEvent event);
    }

    private LMAContext context;
    private String type;
    private String data;
    private boolean local;
    /**
     * Starts false for a new event.
     */
    private boolean intercepted;
    /**
     * Typed as Object, so any kind of handle fits and no type is checked here.
     */
    private Object nativeObjectHandles;

    public LMAContext getContext() {
        return context;
    }

    public void setContext(LMAContext context) {
        this.context = context;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public boolean isIntercepted() {
        return intercepted;
    }

    public void setIntercepted(boolean intercepted) {
        this.intercepted = intercepted;
    }

    /** Handles of native objects that travel with the event to each page it is copied to. */
    public Object getNativeObjectHandles() {
        return nativeObjectHandles;
    }

    public void setNativeObjectHandles(Object nativeObjectHandles) {
        this.nativeObjectHandles = nativeObjectHandles;
    }
}
