/*
 * Declares only abstract hooks on top of BaseAdapter. A subclass makes rows in generateView, sets
 * each up once with initialize and again on reuse with updateConvertView, and fills it with
 * fillValues. It also answers which rows are open under the current Mode.
 */
package com.wellebex.scanninggmu.candeleterefresh;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Adapter of a list whose rows are swipe rows (SwipeBaseItem): makes a row, hooks its swipe row
 * up once, moves the hooks along when the row is reused, fills it, and keeps which rows are open.
 */
public abstract class SwipeBaseAdapter extends BaseAdapter {

    public abstract View generateView(int position, ViewGroup parent);

    /** Called once for a new row. */
    public abstract void initialize(View target, int position);

    /** Id of the SwipeBaseItem inside the row. */
    public abstract int getSwipeLayoutResourceId(int position);

    /** Called when a row is reused for position. */
    public abstract void updateConvertView(View convertView, int position);

    public abstract void fillValues(int position, View convertView);

    public abstract List<Integer> getOpenItems();

    public abstract Mode getMode();

    public abstract void setMode(Mode mode);

    public abstract boolean isOpen(int position);
}
