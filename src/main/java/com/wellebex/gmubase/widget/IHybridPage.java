/*
 * Lets the page stack treat page activities and fragment pages alike.
 */
package com.wellebex.gmubase.widget;

import android.view.View;

/**
 * A page of the framework's page stack (PageManager): a page activity or a hosted fragment page.
 */
public interface IHybridPage {
    /**
     * The id the stack knows the page by.
     */
    String getPageId();

    /** The header's back button (or the system back key) was pressed. */
    void onBackButtonClicked(View view);
}
