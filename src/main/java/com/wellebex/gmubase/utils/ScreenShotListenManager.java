package com.wellebex.gmubase.utils;

/**
 * Watcher of screenshots taken while a mini-app page shows. The page only keeps a field of this
 * type (nothing starts a watch), so the class has no members.
 */
public class ScreenShotListenManager {
}
