package com.wellebex.gmubase.Interface;

/**
 * Listener a native plugin view (INativePlugin.setEventListener) reports its events to.
 */
public interface INativePluginEvent {
}
