package com.wellebex.gmubase.manager;

/**
 * One page of a mini app's page route (LmaManager keeps the last route).
 */
public class PageInfoItem {
}
